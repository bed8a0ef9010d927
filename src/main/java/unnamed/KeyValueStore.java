/*
 * Settings are read and written as strings by key, for example keyAssignedIp and profileConnected
 * in ManagementConnector.
 */
package unnamed;

import android.content.ContentValues;

/**
 * The app's stored key/value settings (UserProfile table).
 */
public interface KeyValueStore {

    String get(String key);

    void put(String key, String value);

    void saveValues(ContentValues contentValues);

    void remove(String key);

    void clearAll();
}
