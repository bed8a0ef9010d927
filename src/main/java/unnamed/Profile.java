/*
 * Value object for one stored profile. fromCursor fills every field from a Profiles row, and the
 * setters change the editable fields. toContentValues turns the editable fields back into columns
 * for an insert or update through ProfileStore. The column names in both conversions must match
 * the table's.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One row of the Profiles table: a VPN profile pushed by the management agent.
 */
public class Profile {

    /**
     * -1 marks a profile built here rather than read from a row; fromCursor replaces it with the
     * row's _id.
     */
    private long id = -1;
    private String name;
    private String cert;
    private String key;
    private String caCert;
    private String tlsAuth;
    private String vpnInfoJson;
    private long connectedTime;

    /**
     * Reads only the cursor's current row, so the caller must position the cursor first. Every
     * column must be in the projection, because getColumnIndexOrThrow throws
     * IllegalArgumentException for a missing one.
     */
    public static Profile fromCursor(Cursor cursor) {
        Profile profile = new Profile();
        profile.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        profile.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"));
        profile.vpnInfoJson = cursor.getString(cursor.getColumnIndexOrThrow("DATA"));
        profile.cert = cursor.getString(cursor.getColumnIndexOrThrow("CERT"));
        profile.key = cursor.getString(cursor.getColumnIndexOrThrow("KEY"));
        profile.caCert = cursor.getString(cursor.getColumnIndexOrThrow("CA_CERT"));
        profile.tlsAuth = cursor.getString(cursor.getColumnIndexOrThrow("TLS_AUTH"));
        profile.connectedTime = cursor.getLong(cursor.getColumnIndexOrThrow("CONNECTED_TIME"));
        return profile;
    }

    /** The columns written when the profile is saved (the id and connect time are the database's). */
    public ContentValues toContentValues() {
        // put with a null String stores a NULL value, so an update with an unset field clears that
        // column.
        ContentValues values = new ContentValues();
        values.put("NAME", name);
        values.put("DATA", vpnInfoJson);
        values.put("CERT", cert);
        values.put("KEY", key);
        values.put("CA_CERT", caCert);
        values.put("TLS_AUTH", tlsAuth);
        return values;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The method name differs, but it sets name, which toContentValues writes as NAME.
     */
    public void setConnectionName(String name) {
        this.name = name;
    }

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCaCert() {
        return caCert;
    }

    public void setCaCert(String caCert) {
        this.caCert = caCert;
    }

    public String getTlsAuth() {
        return tlsAuth;
    }

    public void setTlsAuth(String tlsAuth) {
        this.tlsAuth = tlsAuth;
    }

    public String getVpnInfoJson() {
        return vpnInfoJson;
    }

    public void setVpnInfoJson(String vpnInfoJson) {
        this.vpnInfoJson = vpnInfoJson;
    }

    public long getConnectedTime() {
        return connectedTime;
    }
}
