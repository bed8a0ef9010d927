/*
 * Every level method leads into write. write builds one line from the caller's tag and message
 * parts and prints it to logcat under the shared tag when the level allows. It then appends the
 * line to the main file, and to the verbose file when verbose is on, opening each writer lazily.
 * Until initLogFiles sets the paths, messages reach logcat only. All file state is guarded by the
 * Logger class lock.
 */
package unnamed;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static facade over android.util.Log that also appends every message to the main log file (and to
 * the verbose log file while verbose logging is on). `log` and the OpenVPN output go to the
 * connection log that the log window shows. Message parts are joined; a Throwable part adds its
 * stack trace.
 */
public class Logger {

    /**
     * SimpleDateFormat is not thread-safe, so it is used only inside the synchronized write.
     */
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * This string is indexed by the android.util.Log priority: VERBOSE (2) gives 'V', and so on up
     * to ASSERT (7), which gives 'A'. Indexes 0 and 1 match no priority.
     */
    private static final String LEVELS = "??VDIWEA";
    /**
     * This is the logcat tag for every message; a caller's own tag appears only in brackets inside
     * the text.
     */
    private static String tag = "Logger";
    private static int logLevel = Log.VERBOSE;
    private static boolean verbose;
    private static String mainPath;
    private static String verbosePath;
    private static String connectionPath;
    private static Writer mainLog;
    private static Writer verboseLog;

    public static void v(String tag, Object... parts) { write(Log.VERBOSE, tag, parts); }
    public static void d(String tag, Object... parts) { write(Log.DEBUG, tag, parts); }
    public static void debug(String tag, Object... parts) { write(Log.DEBUG, tag, parts); }
    public static void i(String tag, Object... parts) { write(Log.INFO, tag, parts); }
    public static void info(String tag, Object... parts) { write(Log.INFO, tag, parts); }
    public static void w(String tag, Object... parts) { write(Log.WARN, tag, parts); }
    public static void warn(String tag, Object... parts) { write(Log.WARN, tag, parts); }
    public static void warning(String tag, Object... parts) { write(Log.WARN, tag, parts); }
    public static void e(String tag, Object... parts) { write(Log.ERROR, tag, parts); }
    /**
     * With no tag argument, the shared tag is also the one put in the brackets.
     */
    public static void e(String message) { write(Log.ERROR, tag, new Object[]{message}); }
    public static void error(String tag, Object... parts) { write(Log.ERROR, tag, parts); }
    public static void exception(String tag, Throwable t) { write(Log.ERROR, tag, new Object[]{t}); }

    /** Writes to the connection log as well as the main log. */
    public static void log(String tag, String message) {
        String line = write(Log.INFO, tag, new Object[]{message});
        // This block shares the class lock with clearLogs and initLogFiles, so a clear or a change
        // of path cannot interleave with this append. The file is opened anew for each call.
        synchronized (Logger.class) {
            if (connectionPath != null) {
                try (Writer out = new FileWriter(connectionPath, true)) {
                    out.write(line);
                } catch (IOException e) {
                    Log.w(Logger.tag, "Cannot write the connection log", e);
                }
            }
        }
    }

    public static synchronized void setTag(String tag) {
        Logger.tag = tag;
    }

    /** Lowest android.util.Log priority sent to logcat while not verbose. */
    public static synchronized void setLogLevel(int level) {
        logLevel = level;
    }

    /** Verbose: every message goes to logcat and to the verbose log file too. */
    public static synchronized void setVerbose(boolean on) {
        verbose = on;
    }

    /** The upgrade log and the fourth file are not written. */
    public static synchronized void initLogFiles(String main, String verboseFile, String upgrade, String unused,
            String connection) {
        // Pending lines are flushed to the old files and the writers are closed, so the next write
        // opens the new paths.
        flush();
        mainPath = main;
        verbosePath = verboseFile;
        connectionPath = connection;
        mainLog = close(mainLog);
        verboseLog = close(verboseLog);
    }

    public static synchronized void flush() {
        try {
            if (mainLog != null) {
                mainLog.flush();
            }
            if (verboseLog != null) {
                verboseLog.flush();
            }
        } catch (IOException e) {
            Log.w(tag, "Cannot flush the logs", e);
        }
    }

    /** Empties the connection log. */
    public static synchronized void clearLogs() {
        if (connectionPath != null) {
            try {
                // Opening the file with append set to false truncates it to zero length.
                new FileWriter(connectionPath, false).close();
            } catch (IOException e) {
                Log.w(tag, "Cannot clear the connection log", e);
            }
        }
    }

    private static synchronized String write(int priority, String from, Object[] parts) {
        StringBuilder message = new StringBuilder();
        StringBuilder traces = new StringBuilder();
        for (Object part : parts) {
            if (part instanceof Throwable) {
                traces.append('\n').append(Log.getStackTraceString((Throwable) part));
            } else {
                // Parts are joined without separators, so ("Updating ", name) gives "Updating
                // name".
                message.append(part);
            }
        }
        String text = "[" + from + "] " + message + traces;
        // For example, with logLevel INFO a DEBUG line skips logcat unless verbose is on, yet it
        // is still written to the main file.
        if (verbose || priority >= logLevel) {
            Log.println(priority, tag, text);
        }
        String line = TIME.format(new Date()) + " " + LEVELS.charAt(priority) + " " + text + "\n";
        mainLog = append(mainLog, mainPath, line);
        if (verbose) {
            verboseLog = append(verboseLog, verbosePath, line);
        }
        return line;
    }

    private static Writer append(Writer out, String path, String line) {
        if (path == null) {
            return out;
        }
        try {
            if (out == null) {
                // Parent folders are created on first use. If opening fails, the writer stays null
                // and the next message tries again.
                new File(path).getParentFile().mkdirs();
                out = new FileWriter(path, true);
            }
            out.write(line);
            // Flushing after every line keeps the file current even if the process dies.
            out.flush();
        } catch (IOException e) {
            Log.w(tag, "Cannot write " + path, e);
        }
        return out;
    }

    private static Writer close(Writer out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            Log.w(tag, "Cannot close a log", e);
        }
        return null;
    }
}
