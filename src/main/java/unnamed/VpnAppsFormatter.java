/*
 * Static helpers for the screens: the log folder path, the app's version from its package info,
 * app labels with a bold heading, a network check, and the texts for connect time and byte counts.
 * The helpers that take no context use the application instance instead.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import androidx.core.content.pm.PackageInfoCompat;

import com.zalrenex.maas360.android.maas360vpn.MaaS360SecureVpnApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Log folder, app version, and the texts shown for apps, connect time and byte counts.
 */
public class VpnAppsFormatter {

    public static final String TAG = VpnAppsFormatter.class.getSimpleName();

    /** The log folder under the app's files dir, created if missing; the path ends in "/". */
    public static String getLogDirectory(Context context) {
        File dir = new File(context.getFilesDir(), "logs");
        // mkdirs runs only when the folder is missing. A failure is only logged and the path is
        // still returned, so callers can get a folder that does not exist.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Logger.warn(TAG, "Cannot create ", dir);
        }
        // The trailing separator lets a caller append a file name directly.
        return dir.getPath() + File.separator;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this case is treated as impossible and
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static long getVersionCode(Context context) {
        // PackageInfoCompat returns the long version code on newer API levels and the int one on
        // older levels.
        return PackageInfoCompat.getLongVersionCode(getPackageInfo(context));
    }

    /** "name (code)", as the help screen shows it. */
    public static String getAppVersion(Context context) {
        // For example, version name "4.2.0" with code 420 gives "4.2.0 (420)".
        return getVersionName(context) + " (" + getVersionCode(context) + ")";
    }

    /** Labels of the installed apps in a comma list of packages, joined by ", "; others are skipped. */
    public static String getAppLabels(Context context, String packages) {
        // A null or empty list, or one naming no installed app, yields "".
        List<String> labels = new ArrayList<>();
        if (!TextUtils.isEmpty(packages)) {
            PackageManager pm = context.getPackageManager();
            // Each entry is trimmed, so "a, b" finds both packages; a package that is not found is
            // logged at verbose level and left out.
            for (String pkg : packages.split(",")) {
                try {
                    labels.add(pm.getApplicationLabel(pm.getApplicationInfo(pkg.trim(), 0)).toString());
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.v(TAG, "package name not found for ", pkg.trim());
                }
            }
        }
        return TextUtils.join(", ", labels);
    }

    /** The text of textId in bold, followed by the labels. */
    public static SpannableStringBuilder buildAppsText(int textId, String labels) {
        SpannableStringBuilder text = new SpannableStringBuilder(MaaS360SecureVpnApplication.getInstance().getString(textId));
        // The span covers only the heading, set before the labels are appended.
        // EXCLUSIVE_EXCLUSIVE keeps the appended text at normal weight.
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text.append(' ').append(labels);
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) MaaS360SecureVpnApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // False when there is no connectivity service, no active network, or the active network is
        // not connected.
        return info != null && info.isConnected();
    }

    /** Time since connectedTime (ms) as hh:mm:ss. */
    public static String formatConnectTime(Context context, long connectedTime) {
        // For example, 3,725,000 ms elapsed gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5
        // seconds, so "01:02:05". Hours are not wrapped, so 100 hours shows "100:...".
        long elapsed = System.currentTimeMillis() - connectedTime;
        return String.format(context.getResources().getConfiguration().locale, "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(elapsed), TimeUnit.MILLISECONDS.toMinutes(elapsed) % 60,
                TimeUnit.MILLISECONDS.toSeconds(elapsed) % 60);
    }

    /** Byte count in human units: "512 B", "1.5 KB", "2.0 MB"... */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        // unit is the integer power of 1024 below the value. For 1536 the log ratio is about 1.06,
        // so unit is 1 and 1536/1024 gives "1.5 KB"; the letter is "KMGTPE" at unit - 1.
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        // Locale.US keeps "." as the decimal point whatever the device language.
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }
}
