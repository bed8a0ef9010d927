/*
 * Operations on stored profiles: lookup by id or name, a query with SQL-style selection and sort,
 * insert, update by id, and delete by name.
 */
package unnamed;

import android.content.ContentValues;

import java.util.List;

/**
 * The stored VPN profiles (Profiles table).
 */
public interface ProfileStore {

    Profile getProfile(long id);

    Profile findProfile(String profileName);

    List<Profile> queryProfiles(String selection, String[] selectionArgs, String sortOrder);

    void insertProfile(ContentValues values);

    void updateProfile(long profileId, ContentValues profileValues);

    void deleteProfile(String profileName);
}
