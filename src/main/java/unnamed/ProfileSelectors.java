/*
 * Holds the provider's shared UriMatcher, filled once in a static block. Two helpers narrow a
 * caller's selection with an extra clause and keep the ? placeholders and their arguments in step.
 */
package unnamed;

import android.content.UriMatcher;
import android.text.TextUtils;

/**
 * Matches the provider's URIs (1 all profiles, 2 profile by id, 3 user profile, 4 profile by name)
 * and joins selections with their arguments.
 */
public class ProfileSelectors {

    /**
     * Any URI not added below matches NO_MATCH, which is -1.
     */
    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(ProfileUris.AUTHORITY, "profiles", 1);
        // # matches only a numeric segment, so profiles/abc gets no match; * below takes any
        // single segment.
        uriMatcher.addURI(ProfileUris.AUTHORITY, "profiles/#", 2);
        uriMatcher.addURI(ProfileUris.AUTHORITY, "userprofile", 3);
        uriMatcher.addURI(ProfileUris.AUTHORITY, "profilename/*", 4);
    }

    /** The caller's selection and the clause, both must hold. */
    public static String appendSelection(String selection, String clause) {
        // An empty or null selection yields the clause alone. The parentheses stop an OR from
        // binding across: "a=? OR b=?" with "_id=?" gives "(a=? OR b=?) AND (_id=?)".
        if (TextUtils.isEmpty(selection)) {
            return clause;
        }
        return "(" + selection + ") AND (" + clause + ")";
    }

    /** The caller's arguments followed by the clause's. */
    public static String[] appendSelectionArgs(String[] selectionArgs, String arg) {
        if (selectionArgs == null) {
            return new String[]{arg};
        }
        // The new argument goes last because the clause was appended last: {"x"} plus "5" gives
        // {"x", "5"}.
        String[] args = new String[selectionArgs.length + 1];
        System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
        args[selectionArgs.length] = arg;
        return args;
    }
}
