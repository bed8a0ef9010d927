/*
 * roll moves the current file onto the single backup, then creates an empty file at the old path.
 * Failures are logged, never thrown.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

/**
 * Keeps the previous log file as one backup (path + ".1") and starts a new, empty one.
 */
public class LogRoller {

    public static final String TAG = LogRoller.class.getSimpleName();
    private final File file;

    public LogRoller(String path) {
        this.file = new File(path);
    }

    public void roll() {
        File backup = new File(file.getPath() + ".1");
        // The rename runs only when the file exists and any old backup was deleted first. If that
        // delete fails, the old backup stays, and createNewFile then finds the current file still
        // present.
        if (file.exists() && (!backup.exists() || backup.delete()) && !file.renameTo(backup)) {
            Logger.warn(TAG, "Cannot keep the backup of ", file.getPath());
        }
        try {
            if (!file.createNewFile()) {
                Logger.warn(TAG, "Cannot start a new ", file.getPath());
            }
        } catch (IOException e) {
            Logger.error(TAG, e, "Cannot start a new ", file.getPath());
        }
    }
}
