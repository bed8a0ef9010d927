/*
 * Defines the delegate an Activity or Dialog hands its lifecycle, content view, menu, toolbar,
 * title and theme calls to, with both factories returning an ActivityDelegateImpl. A static
 * registry of weak references tracks live delegates, and every method that changes it holds
 * delegatesLock. Adding a delegate first purges any entry for the same instance, so repeated adds
 * leave a single entry, and each purge also drops entries whose referent has been collected.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public abstract class ActivityDelegate {
    /**
     * Weak references do not keep registered delegates reachable; an entry whose referent was
     * collected stays until the next purge.
     */
    public static final WeakRefList<WeakReference<ActivityDelegate>> activeDelegates = new WeakRefList<>();
    public static final Object delegatesLock = new Object();
    /**
     * Public and mutable; getDefaultNightMode returns it. Its starting value matches what
     * getLocalNightMode returns.
     */
    public static int defaultNightMode = -100;

    public abstract void addContentView(View view, ViewGroup.LayoutParams layoutParams);

    public abstract <T extends View> T findViewById(int i);

    public abstract ToolbarDelegate getActionBarDelegate();

    public int getLocalNightMode() {
        return -100;
    }

    public abstract MenuInflater getMenuInflater();

    public abstract void invalidateOptionsMenu();

    public abstract void onConfigurationChanged(Configuration configuration);

    public abstract void onCreate(Bundle bundle);

    public abstract void onDestroy();

    public abstract void onPause();

    public abstract void onPostCreate(Bundle bundle);

    public abstract void onPostResume();

    public abstract void onSaveInstanceState(Bundle bundle);

    public abstract void onStart();

    public abstract void onStop();

    public abstract boolean requestWindowFeature(int i);

    public abstract void setContentView(View view);

    public abstract void setContentViewWithLayout(View view, ViewGroup.LayoutParams layoutParams);

    public abstract void setSupportActionBar(Toolbar toolbar);

    public abstract void setTheme(int i);

    public abstract void setTitle(CharSequence charSequence);

    /**
     * Purging before adding means calling this twice with one delegate still leaves one entry.
     */
    public static void addActiveDelegate(ActivityDelegate delegate) {
        synchronized (delegatesLock) {
            purgeDelegateReferences(delegate);
            activeDelegates.add(new WeakReference<>(delegate));
        }
    }

    /**
     * Removal is just a purge, so it also clears collected entries.
     */
    public static void removeActiveDelegate(ActivityDelegate delegate) {
        synchronized (delegatesLock) {
            purgeDelegateReferences(delegate);
        }
    }

    // Drops the given delegate as well as any references that have already been cleared.
    public static void purgeDelegateReferences(ActivityDelegate delegate) {
        // Java monitors are reentrant, so add and remove can call this while already holding the
        // lock.
        synchronized (delegatesLock) {
            Iterator<WeakReference<ActivityDelegate>> iterator = activeDelegates.iterator();
            while (iterator.hasNext()) {
                WeakReference<ActivityDelegate> weakReference = iterator.next();
                ActivityDelegate activeDelegate = weakReference.get();
                // The match is by identity, and a null referent means the delegate was collected.
                if (activeDelegate == delegate || activeDelegate == null) {
                    iterator.remove();
                }
            }
        }
    }

    public static ActivityDelegate createForActivity(Activity activity, DelegateCallback callback) {
        return new ActivityDelegateImpl(activity, callback);
    }

    public static ActivityDelegate createForDialog(Dialog dialog, DelegateCallback callback) {
        return new ActivityDelegateImpl(dialog, callback);
    }

    /**
     * Runs the hook and returns the context unchanged; the hook does nothing unless a subclass
     * overrides it.
     */
    public Context attachBaseContext(Context context) {
        onAttachBaseContext(context);
        return context;
    }

    @Deprecated
    public void onAttachBaseContext(Context context) {
    }

    /**
     * No-op by default.
     */
    public void setWindowFeature(int featureId) {
    }

    public static int getDefaultNightMode() {
        return defaultNightMode;
    }
}
