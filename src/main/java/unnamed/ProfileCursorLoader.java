/*
 * A CursorLoader preset for one URI; the null projection, selection, arguments and sort order
 * leave all four to the provider.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

/**
 * Loads every row under uri (all columns, the provider's order) and loads again when it changes.
 */
public class ProfileCursorLoader extends CursorLoader {

    public ProfileCursorLoader(Context context, Uri uri) {
        super(context, uri, null, null, null, null);
    }
}
