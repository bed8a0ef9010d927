/*
 * Maps profile URIs onto two tables, "Profiles" and "UserProfile", in a SQLCipher database that
 * DatabaseHelper supplies. ProfileSelectors.uriMatcher picks the case. Code 1 covers all profiles
 * and code 3 the user-profile table. Codes 2 and 4 address one profile by id or by name, taken
 * from the second path segment and added to the caller's selection as a bound argument. Writes to
 * Profiles notify ProfileUris.CONTENT_URI. Writes to UserProfile notify
 * ProfileContract.CONTENT_URI only when the "profileConnected" entry is involved. dbHelper is set
 * in onCreate, so every other method relies on onCreate having run.
 */
package com.zalrenex.maas360.android.maas360vpn.contentproviders;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.zalrenex.maas360.android.maas360vpn.MaaS360SecureVpnApplication;

import net.sqlcipher.database.SQLiteDatabase;

import unnamed.DatabaseHelper;
import unnamed.ProfileUris;
import unnamed.ProfileSelectors;
import unnamed.ProfileContract;

/**
 * Implements {@link ContentProvider} contracts to access database
 *
 */
public class SecureVpnContentProvider extends ContentProvider {

    /**
     * Reference to database helper class.
     */
    public DatabaseHelper dbHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The result starts at -1 and is replaced by the row count that the matched branch's
        // delete returns.
        int deletedRows = -1;
        switch (ProfileSelectors.uriMatcher.match(uri)) {
            case 1: // all profiles
                deletedRows = db.delete("Profiles", selection, selectionArgs);
                // The notification goes to the collection URI, so observers of all profiles and
                // any cursor registered on that URI in query get the change.
                getContext().getContentResolver().notifyChange(ProfileUris.CONTENT_URI, null);
                break;

            case 3: // user profile
                //Notify if profile connected entry is being deleted
                if (selectionArgs != null
                                && selectionArgs.length == 1
                                && "profileConnected".equals(selectionArgs[0])) {
                    getContext().getContentResolver().notifyChange(ProfileContract.CONTENT_URI,
                                    null);
                }
                deletedRows = db.delete("UserProfile", selection,
                                selectionArgs);
                break;

            case 4: { // profile by name
                // The profile name is the second path segment (index 1). It is passed as a bound
                // "?" argument, never spliced into the SQL, so quotes in a name cannot change the
                // statement.
                String profileName = uri.getPathSegments().get(1);
                selection = ProfileSelectors.appendSelection(selection,
                                "NAME = ?");
                selectionArgs = ProfileSelectors.appendSelectionArgs(selectionArgs, profileName);
                deletedRows = db.delete("Profiles", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProfileUris.CONTENT_URI, null);
            }
                break;

            case 2: { // profile by id
                // The id, also the second segment, is bound as a string argument against the _id
                // column.
                String profileId = uri.getPathSegments().get(1);
                selection = ProfileSelectors.appendSelection(selection,
                                "_id = ?");
                selectionArgs = ProfileSelectors.appendSelectionArgs(selectionArgs, profileId);
                deletedRows = db.delete("Profiles", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProfileUris.CONTENT_URI, null);
            }
                break;

            default:
                deletedRows = db.delete(null, selection, selectionArgs);
                break;
        }
        return deletedRows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Uri notificationUri = null;
        // -1 matches what SQLiteDatabase.insert returns on failure, and it also stays -1 for URI
        // codes with no branch, so both cases end in a null return.
        long id = -1;
        switch (ProfileSelectors.uriMatcher.match(uri)) {
            case 1: // all profiles
                id = db.insert("Profiles", null, values);//return id or -1
                if (id != -1) {
                    // The returned URI is the collection URI with the new row id appended: id 7
                    // gives ProfileUris.CONTENT_URI followed by "/7". Observers are notified on
                    // the collection URI itself.
                    notificationUri = ContentUris.withAppendedId(ProfileUris.CONTENT_URI, id);
                    getContext().getContentResolver().notifyChange(ProfileUris.CONTENT_URI, null);
                }
                break;

            case 3: // user profile
                id = db.insert("UserProfile", null, values); //return id or -1
                if (id != -1) {
                    // User-profile rows get their URI from ProfileContract.CONTENT_URI. The
                    // notification below is sent only when the inserted KEY value is
                    // "profileConnected", so inserting a row with another key notifies no one.
                    notificationUri = ContentUris.withAppendedId(ProfileContract.CONTENT_URI, id);
                    //Notify if profile connected entry was inserted
                    if ("profileConnected".equals(values
                                    .get("KEY"))) {
                        getContext().getContentResolver().notifyChange(ProfileContract.CONTENT_URI,
                                        null);
                    }
                }
                break;

        }

        if (id != -1) {
            // return the URI which needs to accessed, incase the row was added
            // successfully.
            return notificationUri;
        } else {
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        // The helper comes from the application-wide singleton, not from getContext, so every
        // provider call shares that one database helper.
        dbHelper = DatabaseHelper.getInstance(MaaS360SecureVpnApplication.getInstance());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                    String[] selectionArgs, String sortOrder) {

        Cursor cursor = null;
        // Check the type of URI and find whether its a request for All VPN profiles or
        // specific VPN profile
        int match = ProfileSelectors.uriMatcher.match(uri);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        switch (match) {
            case 4: {
                // If the query is for specific VPN profile then append VPN profile name as
                // additional selection criteria
                String profileName = uri.getPathSegments().get(1);
                selection = ProfileSelectors.appendSelection(selection,
                                "NAME = ?");
                selectionArgs = ProfileSelectors.appendSelectionArgs(selectionArgs, profileName);
                cursor = db.query("Profiles",
                                projection, selection, selectionArgs, null, null, sortOrder);
            }
                break;

            case 2:
                // If the query is for an VPN profile specified by ID, return that row
            {
                String profileId = uri.getPathSegments().get(1);
                selection = ProfileSelectors.appendSelection(selection,
                                "_id = ?");
                selectionArgs = ProfileSelectors.appendSelectionArgs(selectionArgs, profileId);
                cursor = db.query("Profiles",
                                projection, selection, selectionArgs, null, null, sortOrder);
            }
                break;

            case 1:
                // If query is for all VPN profiles
                cursor = db.query("Profiles", projection, selection, selectionArgs,
                                null, null, sortOrder);
                // Only the all-profiles cursor registers for ProfileUris.CONTENT_URI, so it is
                // re-notified after any Profiles write above. Cursors for a single profile or for
                // UserProfile register no notification URI.
                cursor.setNotificationUri(getContext().getContentResolver(),
                                ProfileUris.CONTENT_URI);
                break;

            case 3:
                // UserProfile queries get no extra filter; the caller's selection is passed
                // through unchanged.
                cursor = db.query("UserProfile", projection, selection,
                                selectionArgs,
                                null, null, sortOrder);
                break;
            default:
                cursor = db.query(null, projection, selection, selectionArgs,
                                null, null, sortOrder);
                break;
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                    String[] selectionArgs) {
        SQLiteDatabase db;
        int updated = -1;
        db = dbHelper.getWritableDatabase();
        switch (ProfileSelectors.uriMatcher.match(uri)) {
            case 1: // all profiles
                // update returns a row count of zero or more, so this check passes whenever the
                // call returns, and observers are notified even when no row matched.
                updated = db.update("Profiles", values, selection, selectionArgs);
                if (updated != -1) {
                    getContext().getContentResolver().notifyChange(ProfileUris.CONTENT_URI, null);
                }
                break;

            case 3: // user profile
                updated = db.update("UserProfile", values, selection,
                                selectionArgs);
                if (updated != -1) {
                    // As in insert, a UserProfile update notifies ProfileContract.CONTENT_URI only
                    // when the values carry KEY "profileConnected"; an update whose KEY is "theme"
                    // sends nothing.
                    if ("profileConnected".equals(values
                                    .get("KEY"))) {
                        getContext().getContentResolver().notifyChange(ProfileContract.CONTENT_URI,
                                        null);
                    }
                }
                break;

            case 4: { // profile by name
                // Name and id updates use the same segment-to-bound-argument scheme as query and
                // delete, then notify the collection URI.
                String profileName = uri.getPathSegments().get(1);
                selection = ProfileSelectors.appendSelection(selection,
                                "NAME = ?");
                selectionArgs = ProfileSelectors.appendSelectionArgs(selectionArgs, profileName);
                updated = db.update("Profiles", values, selection,
                                selectionArgs);
                if (updated != -1) {
                    getContext().getContentResolver().notifyChange(ProfileUris.CONTENT_URI, null);
                }
            }
                break;

            case 2: { // profile by id
                String profileId = uri.getPathSegments().get(1);
                selection = ProfileSelectors.appendSelection(selection,
                                "_id = ?");
                selectionArgs = ProfileSelectors.appendSelectionArgs(selectionArgs, profileId);
                updated = db.update("Profiles", values, selection, selectionArgs);
                if (updated != -1) {
                    getContext().getContentResolver().notifyChange(ProfileUris.CONTENT_URI, null);
                }
            }
                break;

            default:
                updated = db.update(null, values, selection, selectionArgs);
                break;

        }
        return updated;
    }

}
