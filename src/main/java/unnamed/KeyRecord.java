/*
 * Reads only the VALUE column of the cursor's current row; getColumnIndexOrThrow fails if the
 * query did not select that column.
 */
package unnamed;

import android.database.Cursor;

/**
 * One row of the UserProfile table.
 */
public class KeyRecord {

    private String value;

    public static KeyRecord fromCursor(Cursor cursor) {
        KeyRecord record = new KeyRecord();
        record.value = cursor.getString(cursor.getColumnIndexOrThrow("VALUE"));
        return record;
    }

    public String getValue() {
        return value;
    }
}
