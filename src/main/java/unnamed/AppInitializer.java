/*
 * Sets the app up once: it loads the SQLCipher native libraries and opens the encrypted database
 * through DatabaseHelper, and remembers success so later calls do nothing. getInstance keeps one
 * instance per application context, and init wraps initialize for callers that must not throw.
 */
package unnamed;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Opens the database once; until it has opened the app is not ready.
 */
public class AppInitializer {

    public static final String TAG = AppInitializer.class.getSimpleName();
    private static AppInitializer instance;
    private final Context context;
    private boolean initialized;

    private AppInitializer(Context context) {
        this.context = context;
    }

    /** One initializer per Application. */
    public static synchronized AppInitializer getInstance(Context context) {
        // While the Application attaches, its application context is not set yet: it is the context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A different application context gets a fresh instance, so initialized starts again at
        // false.
        if (instance == null || instance.context != app) {
            instance = new AppInitializer(app);
        }
        return instance;
    }

    /** Throws when the database cannot be opened, which leaves the app not ready. */
    public synchronized void initialize() {
        if (!initialized) {
            // loadLibs must run before any SQLCipher database is opened. initialized is set only
            // after both steps succeed, so if either throws, the next call tries again.
            SQLiteDatabase.loadLibs(context);
            DatabaseHelper.getInstance(context).getWritableDatabase();
            initialized = true;
            Logger.info(TAG, "Database opened");
        }
    }

    /** For components the system starts: a failure is logged, not thrown. */
    public static void init(Context context) {
        try {
            getInstance(context).initialize();
        } catch (Exception e) {
            Logger.error(TAG, e, "Initialization failed");
        }
    }
}
