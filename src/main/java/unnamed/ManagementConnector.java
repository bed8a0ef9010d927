/*
 * Runs on its own thread as a one-shot server for OpenVPN's management interface. openSocket must
 * come first; run then accepts the single connection and passes each line to processLine, while
 * send writes commands back under the object lock. Incoming messages become commands, calls on
 * OpenVPNService, stored profile state and local broadcasts. disconnect ends the session, and the
 * replacing flag decides whether the end of run tears the VPN down.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.system.Os;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrenex.maas360.android.maas360vpn.core.OpenVPNService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Speaks OpenVPN's management protocol over a unix socket in the cache folder, which OpenVPN
 * connects to (management-client). Answers OpenVPN's requests for the tun settings through the
 * service and tells the app about state and traffic.
 */
public class ManagementConnector implements Runnable, ManagementInterface {

    public static final String TAG = "ManagementConnector";
    public final Profile profile;
    public final OpenVPNService service;
    public LocalSocket boundSocket;
    public LocalServerSocket serverSocket;
    /**
     * client and out are set under the lock when OpenVPN connects, and close clears out, so send
     * returns false both before the connection and after it ends.
     */
    public LocalSocket client;
    public OutputStream out;
    /**
     * This is volatile because disconnect sets it on the caller's thread, while run reads it on
     * the connector thread after the connection ends.
     */
    public volatile boolean replacing;

    public ManagementConnector(Profile profile, OpenVPNService service) {
        this.profile = profile;
        this.service = service;
    }

    /** The unix socket OpenVPN's management interface connects to. */
    public static File getSocketFile(Context context) {
        return new File(context.getCacheDir(), "mgmtsocket");
    }

    public boolean openSocket(Context context) {
        File socketFile = getSocketFile(context);
        // A socket file left from an earlier run would make bind fail, so it is removed first. The
        // path is the one that ConfigWriter names in the management line.
        socketFile.delete();
        try {
            boundSocket = new LocalSocket();
            boundSocket.bind(new LocalSocketAddress(socketFile.getPath(), LocalSocketAddress.Namespace.FILESYSTEM));
            serverSocket = new LocalServerSocket(boundSocket.getFileDescriptor());
            return true;
        } catch (IOException e) {
            Logger.error(TAG, e, "Could not open the management socket");
            return false;
        }
    }

    /**
     * Serves the one connection of OpenVPN. When it ends, unless a new connection replaces this
     * one, the profile is marked disconnected and the service cleans up.
     */
    @Override
    public void run() {
        try {
            LocalSocket socket = serverSocket.accept();
            synchronized (this) {
                client = socket;
                out = socket.getOutputStream();
            }
            // Closing the listener right after the first accept means no second client can attach.
            serverSocket.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                processLine(line);
            }
        } catch (IOException e) {
            Logger.d(TAG, "Management connection ended: " + e.getMessage());
        }
        close();
        // This point is reached both when OpenVPN exits and when reading fails. Only a disconnect
        // with replacing set skips marking the profile disconnected and stopping the VPN.
        if (!replacing) {
            VpnSwitchDialog.onProfileDisconnected(profile.getId());
            service.stopVpn();
        }
    }

    public synchronized void close() {
        try {
            if (client != null) {
                client.close();
            }
            serverSocket.close();
            boundSocket.close();
        } catch (IOException ignore) {
        }
        // Once out is cleared, any later send returns false instead of writing to the closed
        // socket.
        out = null;
    }

    public synchronized boolean send(String command) {
        if (out == null) {
            return false;
        }
        try {
            out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            Logger.error(TAG, e, "Sending to OpenVPN failed");
            return false;
        }
    }

    public void processLine(String line) {
        // Real-time messages have the form ">TYPE:argument"; any other line is only written to the
        // connection log.
        if (!line.startsWith(">") || line.indexOf(':') < 0) {
            // Replies to commands: SUCCESS: / ERROR:
            Logger.log(TAG, line);
            return;
        }
        String type = line.substring(1, line.indexOf(':'));
        String argument = line.substring(line.indexOf(':') + 1);
        switch (type) {
            case "INFO":
                // The >INFO greeting arrives first after connecting. These commands turn on state
                // notifications, a byte count every 2 seconds and the log stream.
                send("state on");
                send("bytecount 2");
                send("log on all");
                break;
            case "HOLD":
                // management-hold in the configuration makes OpenVPN wait here; releasing the hold
                // lets it start connecting.
                send("hold release");
                break;
            case "LOG":
                // A log argument has the form time,flags,message. The limit of 3 keeps commas
                // inside the message, so "t,I,a, b" logs "a, b".
                String[] log = argument.split(",", 3);
                Logger.log(TAG, log[log.length - 1]);
                break;
            case "STATE":
                // The -1 limit keeps trailing empty fields, so every field keeps its position.
                processState(argument.split(",", -1));
                break;
            case "BYTECOUNT":
                String[] bytes = argument.split(",");
                Bundle bundle = new Bundle();
                // The argument holds the received and sent byte totals, and both are broadcast
                // under two actions.
                bundle.putString("BYTES_IN", bytes[0]);
                bundle.putString("BYTES_OUT", bytes[1]);
                sendLocal("UPDATE_BYTE_COUNT_ACTION", bundle);
                sendLocal("UPDATE_BYTES_COUNT_LOG_FILE_ACTION", bundle);
                break;
            case "NEED-OK":
                // Need 'IFCONFIG' confirmation MSG:10.8.0.2 255.255.255.0 1500 subnet
                String need = argument.substring(argument.indexOf('\'') + 1, argument.lastIndexOf('\''));
                String message = argument.substring(argument.indexOf("MSG:") + 4);
                processNeedOk(need, message);
                break;
            default:
                Logger.log(TAG, line);
                break;
        }
    }

    /**
     * time, state, reason, local ip, remote ip
     */
    public void processState(String[] state) {
        Logger.log(TAG, "State: " + state[1] + " " + state[2]);
        if ("CONNECTED".equals(state[1])) {
            service.handler.removeCallbacks(service.connectTimeoutTask);
            ContentValues values = new ContentValues();
            values.put("CONNECTED_TIME", System.currentTimeMillis());
            ManagerFactory.getInstance().getProfileManager(service).updateProfile(profile.getId(), values);
            KeyValueStore store = ManagerFactory.getInstance().getKeyValueStore(service);
            AlwaysOnChecker.alwaysOnProfileId = String.valueOf(profile.getId());
            AlwaysOnChecker.currentAssignedIp = state[3];
            store.put("keyAssignedIp", state[3]);
            store.put("profileConnected", String.valueOf(profile.getId()));
            sendLocal("UPDATE_ASSIGNED_IP_ACTION", null);
            sendLocal("UPDATE_CONNECTION_STATUS_ACTION", null);
        } else if ("EXITING".equals(state[1]) && "inactive".equals(state[2])) {
            Bundle bundle = new Bundle();
            bundle.putString("CONNECTION_ERROR", "inactive");
            // An exit for inactivity is sent as an ordinary broadcast limited to this package, not
            // through LocalBroadcastManager, so receivers outside that manager get it.
            Intent toastIntent = new Intent("com.zalrenex.maas360.android.maas360vpn.receivers.SHOW_TOAST");
            toastIntent.putExtra("BUNDLE_DATA", bundle);
            toastIntent.setPackage(service.getPackageName());
            service.sendBroadcast(toastIntent);
        } else if ("tls-error".equals(state[2])) {
            Bundle bundle = new Bundle();
            bundle.putString("CONNECTION_ERROR", "tls-error");
            sendLocal("CONNECTION_ERROR_ACTION", bundle);
        }
    }

    public void processNeedOk(String need, String message) {
        String[] args = message.split(" ");
        String answer = "ok";
        switch (need) {
            case "IFCONFIG":
                service.setIfconfig(args[0], args[1], Integer.parseInt(args[2]), args.length > 3 ? args[3] : null);
                break;
            case "ROUTE":
                // ROUTE passes the network, netmask and gateway, plus the last field when there
                // are more than three.
                service.addIpv4Route(args[0], args[1], args[2], args.length > 3 ? args[args.length - 1] : null);
                break;
            case "ROUTE6":
                service.addIpv6Route(args[0], args.length > 1 ? args[1] : null);
                break;
            case "DNSSERVER":
            case "DNS6SERVER":
                // Both DNS kinds pass the whole message, as do DNSDOMAIN and IFCONFIG6.
                service.addDnsServer(message);
                break;
            case "DNSDOMAIN":
                service.setSearchDomain(message);
                break;
            case "IFCONFIG6":
                service.setLocalIpv6(message);
                break;
            case "PERSIST_TUN_ACTION":
                // The service's getCloseAction string becomes the answer instead of ok.
                answer = service.getCloseAction();
                break;
            case "OPENTUN":
                ParcelFileDescriptor tun = service.openTunInterface();
                if (tun == null) {
                    answer = "cancel";
                    break;
                }
                // The tun descriptor travels with the answer; OpenVPN keeps its own copy.
                client.setFileDescriptorsForSend(new FileDescriptor[]{tun.getFileDescriptor()});
                send("needok 'OPENTUN' ok");
                // The descriptor is cleared right after the send, so later commands do not carry
                // it again.
                client.setFileDescriptorsForSend(null);
                try {
                    tun.close();
                } catch (IOException ignore) {
                }
                // Returns here so that the common reply below is not sent a second time.
                return;
            case "PROTECTFD":
                protectFds();
                break;
            default:
                Logger.e(TAG, "Unknown request from OpenVPN: " + need);
                break;
        }
        // Every other request gets exactly one reply of the form "needok 'NAME' answer", which
        // OpenVPN waits for.
        send("needok '" + need + "' " + answer);
    }

    /**
     * Keeps the sockets OpenVPN hands over out of the tunnel.
     */
    public void protectFds() {
        try {
            // The descriptors arrived as ancillary data together with the PROTECTFD request line.
            FileDescriptor[] fds = client.getAncillaryFileDescriptors();
            if (fds == null) {
                return;
            }
            for (FileDescriptor fd : fds) {
                // protect takes an int, so each descriptor is duplicated into a
                // ParcelFileDescriptor. After protecting, both the copy and the received
                // descriptor are closed, so none stays open in this process.
                ParcelFileDescriptor pfd = ParcelFileDescriptor.dup(fd);
                service.protect(pfd.getFd());
                pfd.close();
                Os.close(fd);
            }
        } catch (Exception e) {
            Logger.error(TAG, e, "Could not protect the socket");
        }
    }

    public void sendLocal(String action, Bundle bundle) {
        Intent intent = new Intent(action);
        if (bundle != null) {
            intent.putExtra("BUNDLE_DATA", bundle);
        }
        // LocalBroadcastManager delivers only to receivers registered in this process, with the
        // bundle under BUNDLE_DATA.
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    @Override
    public boolean disconnect(boolean replacing) {
        // The flag is set before signalling, so run sees it when the connection closes after
        // OpenVPN exits.
        this.replacing = replacing;
        // SIGINT makes OpenVPN shut down, which ends the management connection and so ends the
        // loop in run.
        if (send("signal SIGINT")) {
            return true;
        }
        // OpenVPN never connected: stop waiting for it.
        close();
        return false;
    }

    @Override
    public void setLogLevel(String level) {
        // The verb command changes OpenVPN's log verbosity without restarting it.
        send("verb " + level);
    }

    @Override
    public void networkChange() {
        send("network-change");
    }
}
