package unnamed;

import androidx.savedstate.SavedStateRegistry;

/**
 * Owner of a saved state registry.
 */
public interface SavedStateOwner extends ComponentOwner {

    /**
     * Implementations return the registry this owner saves and restores state through.
     */
    SavedStateRegistry getSavedStateRegistry();
}
