package unnamed;

import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.SavedStateRegistry;

/**
 * Owner of a saved state registry.
 */
public interface SavedStateOwner extends LifecycleOwner {

    /**
     * Implementations return the registry this owner saves and restores state through.
     */
    SavedStateRegistry getSavedStateRegistry();
}
