/*
 * Stores string values by key in the rows of a content provider at ProfileContract.CONTENT_URI
 * (columns KEY and VALUE) and shares one lazily created instance. put checks its arguments and
 * hands ContentValues to saveValues, which reads the current value through get to choose between
 * insert and update. get serves from a static in-memory map before querying the provider. remove
 * and clearAll clear the map before deleting, and provider exceptions are logged, not thrown.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ProfileKeyStore implements KeyValueStore {
    public static final String TAG = "py";

    public static ProfileKeyStore instance;
    /**
     * Static, so all instances share it; a key present here is returned by get without a provider
     * query, even when its value is null.
     */
    public static Map<String, String> cache = new HashMap<>();
    /**
     * Keys whose saved values saveValues copies into cache; any other key is read from the
     * provider on every get.
     */
    public static Set<String> cachedKeys = new HashSet<>();
    public Context context;
    public static final Object lock = new Object();

    public ProfileKeyStore(Context context) {
        this.context = context;
    }

    /**
     * Double-checked locking on lock; the context from the first call is kept, and contexts passed
     * to later calls are ignored.
     */
    public static ProfileKeyStore getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null)
                    instance = new ProfileKeyStore(context);
            }
        }
        return instance;
    }

    @Override
    public void remove(String key) {
        try {
            // Evicting before the delete means a later get goes to the provider rather than
            // returning a stale cached value.
            cache.remove(key);
            context.getContentResolver().delete(ProfileContract.CONTENT_URI, "KEY = ? ", new String[]{key});
        } catch (Exception e) {
            Logger.error(TAG, e, "Exception while deleting key");
        }
    }

    @Override
    public void saveValues(ContentValues contentValues) {
        if (contentValues == null) {
            Logger.info(TAG, "Empty user profile details while attempting to save in db");
            return;
        }
        // A missing KEY entry becomes the string "null" through String.valueOf, so that literal
        // key is used for the lookup and the update.
        String key = String.valueOf(contentValues.get("KEY"));
        // A null or empty current value, whether not found or a query failure, leads to an insert;
        // any other value leads to an update of the existing row.
        String value = get(key);
        try {
            if (TextUtils.isEmpty(value)) {
                if (context.getContentResolver().insert(ProfileContract.CONTENT_URI, contentValues) != null) {
                    Logger.info(TAG, "Inserting user profile key details successful");
                } else {
                    Logger.info(TAG, "Inserting user profile key details failed");
                }
            } else {
                updateValues(contentValues, key);
            }
            // Only keys registered in cachedKeys are kept in the in-memory cache
            if (cachedKeys.contains(key)) {
                // getAsString returns null when VALUE is absent, and that null is cached and later
                // returned by get.
                cache.put(key, contentValues.getAsString("VALUE"));
            }
        } catch (Exception e) {
            Logger.error(TAG, e, "Exception while inserting user profile key details in db");
        }

    }

    @Override
    public void put(String key, String value) {
        // Null or empty keys and values are dropped without a write, so an empty string can never
        // be stored; use remove instead.
        if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(key)) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("KEY", key);
            contentValues.put("VALUE", value);
            saveValues(contentValues);
        }
    }

    @Override
    public String get(String key) {
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        Cursor cursor = null;
        KeyRecord record = null;
        try {
            cursor = context.getContentResolver().query(ProfileContract.CONTENT_URI, null, "KEY = ? ", new String[]{key}, null);
            // Only exactly one matching row yields a record; zero rows or duplicate rows both fall
            // through to the not-found path.
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                record = KeyRecord.fromCursor(cursor);
            } else {
                Logger.debug(TAG, "Key not found ");
            }
        } catch (Exception e) {
            Logger.error(TAG, e, "Exception while fetching user profile key details");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Null means not found or a failed query; found values are not added to cache here.
        return record != null ? record.getValue() : null;
    }

    @Override
    public void clearAll() {
        Logger.info(TAG, " Deleting all keys from db");
        try {
            // The cache is cleared before the delete, so it is empty even if the provider delete
            // throws.
            cache.clear();
            context.getContentResolver().delete(ProfileContract.CONTENT_URI, null, null);
        } catch (Exception e) {
            Logger.error(TAG, e, "Exception while deleting keys");
        }
    }

    public void updateValues(ContentValues contentValues, String key) {
        if (contentValues == null) {
            Logger.info(TAG, "Empty key details while attempting to save in db");
            return;
        }
        try {
            // update returns the number of changed rows; only -1 is treated as failure below.
            int updateCount = context.getContentResolver().update(ProfileContract.CONTENT_URI, contentValues, "KEY = ? ", new String[]{key});
            if (updateCount != -1) {
                Logger.info(TAG, "Updating key details successful in user profile");
            } else {
                Logger.info(TAG, "Updating key details failed in user profile");
            }
        } catch (Exception e) {
            Logger.error(TAG, e, "Exception while updating key details in db");
        }
    }
}
