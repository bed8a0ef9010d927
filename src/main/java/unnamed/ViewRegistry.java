/*
 * Holds four final lookup tables, created empty in the constructor: transition values keyed by
 * View, and Views keyed by int id, by long key and by String name. Callers fill and read them
 * directly.
 */
package unnamed;

import android.util.SparseArray;
import android.view.View;

import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;
import androidx.transition.TransitionValues;

public class ViewRegistry {

    public final ArrayMap<View, TransitionValues> viewStates;
    public final SparseArray<View> viewsById;

    public final LongSparseArray<View> orderedViews;
    public final ArrayMap<String, View> viewsByName;

    public ViewRegistry() {
        this.viewStates = new ArrayMap<View, TransitionValues>();
        this.viewsById = new SparseArray<View>();
        this.orderedViews = new LongSparseArray<View>();
        this.viewsByName = new ArrayMap<String, View>();
    }

}
