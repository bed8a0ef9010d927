/*
 * One shared provider that hands each store request to ProfileKeyStore or ProfileDbManager, each
 * obtained through its own getInstance with the caller's context.
 */
package unnamed;

import android.content.Context;

/**
 * The app's ManagerProvider: the key/value store and the profile store over the content provider.
 */
public class ManagerFactory implements ManagerProvider {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final ManagerFactory instance = new ManagerFactory();

    public static ManagerFactory getInstance() {
        return instance;
    }

    @Override
    public KeyValueStore getKeyValueStore(Context context) {
        return ProfileKeyStore.getInstance(context);
    }

    @Override
    public ProfileStore getProfileManager(Context context) {
        return ProfileDbManager.getInstance(context);
    }
}
