/*
 * Turns a stored profile into an OpenVPN client configuration. The endpoints, protocol and timers
 * come from the profile's VpnInfo JSON, and the certificates and keys are inlined as tag blocks.
 * Verbosity and management lines follow, which make OpenVPN connect back to ManagementConnector
 * and wait for it. write must run before ConfigBuilder's arguments are used, since both rely on
 * getConfigFile.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.zalrenex.maas360.android.maas360vpn.ui.model.VpnInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the OpenVPN configuration of a profile to android.conf in the cache folder.
 */
public class ConfigWriter {

    public static final String TAG = "ConfigWriter";
    public final Context context;

    public ConfigWriter(Context context) {
        this.context = context;
    }

    /** The configuration file OpenVPN is started with. */
    public static File getConfigFile(Context context) {
        return new File(context.getCacheDir(), "android.conf");
    }

    public void write(long id) {
        // An unknown id only logs and returns without touching the file, so any android.conf from
        // an earlier write stays in place.
        Profile profile = ManagerFactory.getInstance().getProfileManager(context).getProfile(id);
        if (profile == null) {
            Logger.e(TAG, "No profile to write the configuration for");
            return;
        }
        File file = getConfigFile(context);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(buildConfig(profile));
        } catch (IOException e) {
            Logger.error(TAG, e, "Writing the configuration failed");
        }
    }

    private String buildConfig(Profile profile) {
        VpnInfo vpnInfo = VpnInfo.fromJson(profile.getVpnInfoJson());
        StringBuilder cfg = new StringBuilder("client\ndev tun\n");
        if (vpnInfo != null) {
            // One remote per port of a comma list; OpenVPN tries them in turn.
            String ports = TextUtils.isEmpty(vpnInfo.getPort()) ? "" : vpnInfo.getPort();
            // For example, port "1194, 443" gives "remote host 1194" and "remote host 443". An
            // empty port gives one line with only the server name, because the trailing space is
            // trimmed.
            for (String port : ports.split(",")) {
                cfg.append(("remote " + vpnInfo.getServerName() + " " + port.trim()).trim()).append('\n');
            }
            // Any transport other than TCP falls back to UDP, including a missing one.
            cfg.append(VpnInfo.TRANSPORT_TYPE_TCP.equalsIgnoreCase(vpnInfo.getTransportType())
                    ? "proto tcp-client\n" : "proto udp\n");
            if ("true".equalsIgnoreCase(vpnInfo.getCompLzo())) {
                cfg.append("comp-lzo\n");
            }
            if (!TextUtils.isEmpty(vpnInfo.getFragment())) {
                cfg.append("fragment ").append(vpnInfo.getFragment().trim()).append('\n');
            }
            if (!TextUtils.isEmpty(vpnInfo.getInActiveInMins())) {
                // The profile gives minutes and OpenVPN takes seconds, so "15" becomes inactive
                // 900. A value that is not a whole number throws NumberFormatException, which
                // escapes write because only IOException is caught there.
                cfg.append("inactive ").append(Long.parseLong(vpnInfo.getInActiveInMins().trim()) * 60).append('\n');
            }
            if (!TextUtils.isEmpty(vpnInfo.getMaxDurationInMins())) {
                cfg.append("session-timeout ").append(Long.parseLong(vpnInfo.getMaxDurationInMins().trim()) * 60).append('\n');
            }
        }
        appendInline(cfg, "ca", profile.getCaCert());
        appendInline(cfg, "cert", profile.getCert());
        appendInline(cfg, "key", profile.getKey());
        // key-direction 1 goes with the inline tls-auth key and is added only when that block was
        // written.
        if (appendInline(cfg, "tls-auth", profile.getTlsAuth())) {
            cfg.append("key-direction 1\n");
        }
        KeyValueStore store = ManagerFactory.getInstance().getKeyValueStore(context);
        // Any stored keyVerboseLevel value, whatever it says, selects verb 10; with no value the
        // level is 4.
        cfg.append("verb ").append(TextUtils.isEmpty(store.get("keyVerboseLevel")) ? "4" : "10").append('\n');
        // This is the socket path that ManagementConnector binds. management-client makes OpenVPN
        // connect to it, and management-hold keeps OpenVPN from contacting the server until it
        // receives hold release.
        cfg.append("management ").append(ManagementConnector.getSocketFile(context).getPath()).append(" unix\n");
        cfg.append("management-client\nmanagement-hold\n");
        return cfg.toString();
    }

    private static boolean appendInline(StringBuilder cfg, String tag, String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        // The content is trimmed so that the closing tag always starts its own line.
        cfg.append('<').append(tag).append(">\n").append(content.trim()).append("\n</").append(tag).append(">\n");
        return true;
    }
}
