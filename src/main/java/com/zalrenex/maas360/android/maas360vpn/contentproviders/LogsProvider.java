/*
 * Serves files from the log directory to callers that CallerVerifier accepts, through two entry
 * points. query returns the directory's file names when the first path segment is
 * "logfilenamelist", and openFile opens one file read-only. Both entry points check the caller
 * first and answer a rejected caller with null rather than an exception. openFile resolves the
 * requested name against the log folder and refuses any path whose canonical form leaves that
 * folder. Inserts, updates, deletes and type lookups do nothing.
 */
package com.zalrenex.maas360.android.maas360vpn.contentproviders;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import unnamed.CallerVerifier;
import unnamed.VpnAppsFormatter;
import unnamed.Logger;

// Content provider which exposes log files
public class LogsProvider extends ContentProvider {
    public static final String TAG = LogsProvider.class.getSimpleName();

    @Override
    public boolean onCreate() {
        return false;
    }

    /**
     * Returns list of file names in log folder
     */
    public final Cursor listLogFileNames() {
        String logFolderPath = VpnAppsFormatter.getLogDirectory(getContext());
        File[] files = new File(logFolderPath).listFiles();
        // The single row holds the literal "fileNames" in the first column and the joined names in
        // the second, so readers should take column "fileNames" (index 1).
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"filenamelist", "fileNames"}, 2);
        StringBuilder fileNames = new StringBuilder();
        // Each name is preceded by a comma, so the string starts with one: files a.log and b.log
        // give ",a.log,b.log", and an empty folder gives "". Order follows listFiles, which does
        // not sort.
        for (File file : files) {
            fileNames.append(",");
            fileNames.append(file.getName());
        }
        matrixCursor.addRow(new Object[]{"fileNames", fileNames.toString()});
        return matrixCursor;
    }

    /**
     * Open and return file descriptior for log file
     */
    public final ParcelFileDescriptor openLogFile(Uri uri, String fileName)
            throws FileNotFoundException {
        // fileName is treated as a full path; uri is used only in the exception message.
        File file = new File(fileName);
        if (!file.exists()) {
            Logger.error(TAG, "File does not exist");
            throw new FileNotFoundException("Could not find file for URI: " + uri);
        } else {
            // Read-only mode means callers can never write to or truncate the log file through
            // this descriptor.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!CallerVerifier.isCallerValid(getContext())) {
            Logger.warn(TAG, "openFile : Calling App is not MaaS App");
            return null;
        }

        String logFolderPath = VpnAppsFormatter.getLogDirectory(getContext());
        // getPathSegments returns decoded segments, so an encoded "%2F..%2F" arrives as "/../"
        // inside a single segment; the folder check below is what keeps such names from escaping.
        List<String> path = uri.getPathSegments();
        if (path == null || path.isEmpty()) {
            Logger.error(TAG, "Unknown URI " + uri);
            throw new FileNotFoundException("Unknown URI: " + uri);
        }
        // Only the first segment is used, appended with no separator added: for segments
        // ["app.log", "x"], this yields the folder path followed by "app.log", and "x" is ignored.
        String logFilePath = logFolderPath + path.get(0);
        if (!isInLogFolder(logFolderPath, logFilePath)) {
            Logger.error(TAG, "Unknown URI " + uri);
            throw new FileNotFoundException("Unknown URI: " + uri);
        }
        return openLogFile(uri, logFilePath);
    }

    /**
     * Both paths are canonicalized before the prefix test, which resolves "..", "." and symbolic
     * links. A separator is appended to the base, so a sibling such as /data/logs2/x fails against
     * /data/logs/. The folder itself also fails, because its canonical form has no trailing
     * separator. If either path cannot be resolved, the file is treated as outside the folder.
     */
    private static boolean isInLogFolder(String logFolderPath, String logFilePath) {
        try {
            String base = new File(logFolderPath).getCanonicalPath();
            String target = new File(logFilePath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        if (!CallerVerifier.isCallerValid(getContext())) {
            Logger.warn(TAG, "Calling App is not MaaS App");
            return null;
        }

        try {
            List<String> path = uri.getPathSegments();
            // The exception thrown here is caught just below, so an empty path ends as a null
            // result, not as an error to the caller.
            if (path == null || path.isEmpty()) {
                throw new UnsupportedOperationException("Unknown URI: " + uri);
            }

            String id = path.get(0);
            // Every other first segment falls through and returns null.
            if ("logfilenamelist".equals(id)) {
                return listLogFileNames();
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception occured while querying file names");
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

}
