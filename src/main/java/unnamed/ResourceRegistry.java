/*
 * Abstract holder of named objects guarded by locking the map; close marks closed, closes each
 * Closeable entry, then runs the onClose hook.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class ResourceRegistry {
	public final Map<String, Object> entries = new HashMap<>();
	public volatile boolean closed = false;
	
	public static void closeQuietly(Object resource) {
		if (resource instanceof Closeable) {
			try {
				((Closeable) resource).close();
			} catch (IOException e) {
				// The unchecked wrapper stops the loop in close, so later entries stay open and
				// onClose is skipped.
				throw new RuntimeException(e);
			}
		}
	}
	
	public final void close() {
		closed = true;
		if (entries != null) {
			synchronized (entries) {
				for (Object obj : entries.values()) {
					closeQuietly(obj);
				}
			}
		}
		
		onClose();
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getEntry(final String key) {
		if (entries == null) {
			return null;
		}
		
		synchronized (entries) {
			return (T) entries.get(key);
		}
	}
	
	public void onClose() {
	}
}
