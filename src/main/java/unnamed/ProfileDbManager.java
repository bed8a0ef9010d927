/*
 * Reads and writes profile rows through the ContentResolver, using the URIs from ProfileUris, and
 * turns result rows into Profile objects with Profile.fromCursor. Every method catches any
 * exception, logs it and carries on, so callers see failure only as a null result or, for writes,
 * not at all. One shared instance comes from getInstance.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ProfileDbManager implements ProfileStore {

    public static final String TAG = "a10";
    public Context context;
    public static final Object LOCK = new Object();
    public static ProfileDbManager instance;

    public ProfileDbManager(Context context) {
        this.context = context;
    }

    /**
     * Only the first call creates the instance, so the context passed on later calls is ignored
     * and the first caller's context is kept.
     */
    public static ProfileDbManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new ProfileDbManager(context);
                }
            }
        }
        return instance;
    }

    @Override
    public Profile findProfile(String profileName) {
        // Null or empty names return null without a query.
        if (TextUtils.isEmpty(profileName)) {
            Logger.w(TAG, "The profile name is empty");
            return null;
        }

        Cursor cursor = null;
        Profile profile = null;

        try {
            cursor = context.getContentResolver().query(ProfileUris.forName(profileName), null, null, null, null);
            // Only the first matching row is read; a null cursor, an empty cursor and an exception
            // all give null.
            if (cursor != null && cursor.moveToFirst()) {
                profile = Profile.fromCursor(cursor);
            } else{
                Logger.i(TAG, " No profile found for name : " + profileName);
            }
        } catch (Exception e) {
            Logger.w(TAG, e, "Exception while querying for profile");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return profile;
    }

    @Override
    public List<Profile> queryProfiles(String selection,String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        ArrayList<Profile> profileList = null;

        try {
            cursor = context.getContentResolver().query(ProfileUris.CONTENT_URI, null, selection , selectionArgs , sortOrder);
            // A null cursor or an exception from the query leaves the result null, while a query
            // with no rows gives an empty list; an exception partway through the rows still
            // returns the profiles read so far.
            if (cursor != null) {
                profileList = new ArrayList<Profile>();
                while (cursor.moveToNext()) {
                    Profile profile = Profile.fromCursor(cursor);
                    profileList.add(profile);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e, "Exception while fetching profile details");
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return profileList;
    }

    @Override
    public void deleteProfile(String profileName) {
        try {
            // The number of deleted rows is not checked, so the success message is logged whenever
            // delete does not throw, even if no row had that name.
            context.getContentResolver().delete(ProfileUris.forName(profileName),null,null);
            Logger.i(TAG, "Deleting profile successfully");
        } catch (Exception e) {
            Logger.e(TAG, e, "Exception while deleting profile details");
        }
    }

    @Override
    public void insertProfile(ContentValues values) {
        // A null set of values is ignored silently; the URI returned by insert is not used.
        if(values == null) {
            return;
        }

        try {
            context.getContentResolver().insert(ProfileUris.CONTENT_URI, values);
            Logger.i(TAG, "Inserting profile into DB is successful");
        } catch (Exception e) {
            Logger.e(TAG, e, "Inserting profile in db failed");
        }
    }

    @Override
    public Profile getProfile(long id) {
        // -1 is treated as no id and returns null without a query; any other value, including
        // other negative ones, is looked up.
        if (id == -1) {
            Logger.w(TAG, "The profile ID is -1");
            return null;
        }

        Cursor cursor = null;
        Profile profile = null;

        try {
            cursor = context.getContentResolver().query(ProfileUris.forId(id), null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                profile = Profile.fromCursor(cursor);
            } else{
                Logger.i(TAG, " No profile found for id : " + id);
            }
        } catch (Exception e) {
            Logger.w(TAG, e, "Exception while querying for profile");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return profile;
    }

    @Override
    public void updateProfile(long profileId, ContentValues profileValues) {
        if(profileValues == null) {
            return;
        }
        try {
            // Selects the row by _id on the collection URI, binding the id as a string argument.
            int updateCount = context.getContentResolver().update(ProfileUris.CONTENT_URI, profileValues,
                    "_id = ?", new String[]{String.valueOf(profileId)});
            // Only -1 counts as failure here, so an update that matched no row, returning 0, takes
            // the success branch.
            if(updateCount != -1){
                Logger.i(TAG, "Updating profile successful");
            } else {
                Logger.i(TAG, "Updating profile failed");
            }
        } catch (Exception e) {
            Logger.e(TAG, e, "updating profile in db failed");
        }
    }
}
