/*
 * Runnable meant for its own thread. run starts the command in argv with the given environment,
 * logs each output line, and then logs the exit code. stop may be called from another thread. Both
 * sides lock this object around process, so stop sees either null or the started process.
 */
package unnamed;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Map;

/**
 * Runs the OpenVPN executable and copies its output to the connection log until it exits.
 */
public class OpenVpnProcess implements Runnable {

    public static final String TAG = "OpenVpnProcess";
    public final Context context;
    public final String[] argv;
    public final Map<String, String> env;
    public final String nativeLibraryDir;
    /**
     * Assigned once under the lock in run; null until the process has started.
     */
    public Process process;

    public OpenVpnProcess(Context context, String[] argv, Map<String, String> env, String nativeLibraryDir) {
        this.context = context;
        this.argv = argv;
        this.env = env;
        this.nativeLibraryDir = nativeLibraryDir;
    }

    @Override
    public void run() {
        try {
            ProcessBuilder builder = new ProcessBuilder(argv);
            builder.environment().putAll(env);
            // The executable loads its libraries from the app's native library folder.
            builder.environment().put("LD_LIBRARY_PATH", nativeLibraryDir);
            // The child process runs with the app's cache folder as its working directory.
            builder.directory(context.getCacheDir());
            // stderr is merged into stdout, so the single reader below drains both streams.
            builder.redirectErrorStream(true);
            Logger.d(TAG, "Starting ", Arrays.toString(argv));
            synchronized (this) {
                process = builder.start();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // readLine returns null only when the process closes its output; until then this loop
            // blocks the thread.
            while ((line = reader.readLine()) != null) {
                Logger.log(TAG, line);
            }
            // waitFor runs after the output ends. An interrupt here goes to the
            // InterruptedException branch, and no exit code is logged.
            Logger.log(TAG, "OpenVPN exited with code " + process.waitFor());
        } catch (IOException e) {
            Logger.error(TAG, e, "Running OpenVPN failed");
        } catch (InterruptedException e) {
            Logger.d(TAG, "Interrupted while waiting for OpenVPN");
        }
    }

    /**
     * A stop before run has started the process does nothing, and run still starts it afterwards.
     */
    public synchronized void stop() {
        if (process != null) {
            process.destroy();
        }
    }
}
