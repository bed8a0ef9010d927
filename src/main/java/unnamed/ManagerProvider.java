/*
 * Source of the key/value store and the profile store, each looked up per context.
 */
package unnamed;

import android.content.Context;

/**
 * Hands out the stores behind the app's data.
 */
public interface ManagerProvider {

    KeyValueStore getKeyValueStore(Context context);

    ProfileStore getProfileManager(Context context);
}
