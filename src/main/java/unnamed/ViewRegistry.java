package unnamed;

import android.util.SparseArray;
import android.view.View;

public class ViewRegistry {

    public final o2<View, ViewInfo> viewStates;
    public final SparseArray<View> viewsById;

    public final aj<View> orderedViews;
    public final o2<String, View> viewsByName;

    public ViewRegistry() {
        this.viewStates = new o2<View, ViewInfo>();
        this.viewsById = new SparseArray<View>();
        this.orderedViews = new aj<View>();
        this.viewsByName = new o2<String, View>();
    }

}
