/*
 * Two shared sentinel objects, each a distinct DecisionMarker named by its label.
 */
package unnamed;

public final class DecisionConstants {
    public static final Object noDecision = new DecisionMarker("NO_DECISION");
    public static final Object retryAtomic = new DecisionMarker("RETRY_ATOMIC");
}
