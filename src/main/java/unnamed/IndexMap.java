/*
 * Holds a single public, mutable HashMap from String keys to Integer values.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class IndexMap {
    public Map<String, Integer> indexByName = new HashMap<>();
}
