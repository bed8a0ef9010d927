/*
 * Wraps SQLCipher's open helper. The first construction generates a random UUID passphrase and
 * keeps it in the db_key preferences, and later constructions read it back. The no-argument
 * get*Database methods always pass that passphrase, and onCreate builds the Profiles and
 * UserProfile tables at schema version 1.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import java.util.UUID;

/**
 * Opens the encrypted profile database with a passphrase created once per install.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper instance;
    private final Context context;
    private final String passphrase;

    private DatabaseHelper(Context context) {
        super(context, "securevpn.db", null, 1);
        this.context = context;
        SharedPreferences prefs = context.getSharedPreferences("db_key", Context.MODE_PRIVATE);
        String key = prefs.getString("passphrase", null);
        if (key == null) {
            key = UUID.randomUUID().toString();
            // commit writes synchronously, so the key is on disk before the database is first
            // created with it. A database created with this passphrase cannot be opened with a
            // different one.
            prefs.edit().putString("passphrase", key).commit();
        }
        passphrase = key;
    }

    /** One helper per Application. */
    public static synchronized DatabaseHelper getInstance(Context context) {
        // While the Application attaches, its application context is not set yet: it is the context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            // A helper for another context is closed before it is replaced, so through this method
            // two helpers never hold the file open at once.
            if (instance != null) {
                instance.close();
            }
            instance = new DatabaseHelper(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // NAME UNIQUE rejects a second profile with the same name, which saveProfile avoids by
        // updating instead. KEY UNIQUE keeps one row per setting in UserProfile.
        db.execSQL("CREATE TABLE Profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT UNIQUE, DATA TEXT,"
                + " CERT TEXT, KEY TEXT, CA_CERT TEXT, TLS_AUTH TEXT, CONNECTED_TIME INTEGER)");
        db.execSQL("CREATE TABLE UserProfile (_id INTEGER PRIMARY KEY AUTOINCREMENT, KEY TEXT UNIQUE, VALUE TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase getWritableDatabase() {
        return getWritableDatabase(passphrase);
    }

    public SQLiteDatabase getReadableDatabase() {
        return getReadableDatabase(passphrase);
    }
}
