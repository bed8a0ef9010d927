/*
 * Runs the VPN for one stored profile as an Android VpnService that the system keeps in the
 * foreground. A start intent reaches onStartCommand, which calls startVpn on a worker thread.
 * startVpn writes the config, stops any earlier process, arms a one-minute connect timeout, then
 * starts a management-socket thread and a process thread. While the tunnel comes up, setIfconfig,
 * addIpv4Route, addIpv6Route, addDnsServer and setSearchDomain fill in shared fields.
 * openTunInterface then reads those fields into a VpnService.Builder and clears them. STOP_VPN
 * intents, onRevoke and the timeout all end in a management disconnect and cleanupAndStop, and an
 * always-on profile is connected again instead of stopping the service.
 */
package com.zalrenex.maas360.android.maas360vpn.core;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.zalrenex.maas360.android.maas360vpn.MaaS360SecureVpnApplication;
import com.zalrenex.maas360.android.maas360vpn.ui.model.VpnInfo;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import unnamed.ChannelHelper;
import unnamed.ManagementConnector;
import unnamed.AppResources;
import unnamed.VpnAppsFormatter;
import unnamed.KeyValueStore;
import unnamed.ManagerFactory;
import unnamed.ProfileResources;
import unnamed.Logger;
import unnamed.AlwaysOnChecker;
import unnamed.StatusReceiver;
import unnamed.VpnSwitchDialog;
import unnamed.VpnConnectionManager;
import unnamed.ConfigBuilder;
import unnamed.LogRoller;
import unnamed.IpAddress;
import unnamed.AppInitializer;
import unnamed.ManagementInterface;
import unnamed.ConfigWriter;
import unnamed.OpenVpnProcess;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.Profile;

public class OpenVPNService extends VpnService implements Handler.Callback{
    /**
     * Static accessors that let the anonymous inner classes reach the service's private-looking
     * state through an explicit instance.
     */
    public static StatusReceiver getStatusReceiver(OpenVPNService openVPNService)
    {
        return openVPNService.statusReceiver;
    }

    public static ManagementInterface getManagement(OpenVPNService openVPNService)
    {
        return openVPNService.managementInterface;
    }
    public static void stopProfile(OpenVPNService openVPNService,String id)
    {
        openVPNService.requestStop(id);
    }

    public static void startVpnProcess(OpenVPNService openVPNService,String name,long id)
    {
        openVPNService.startVpn(name,id);
    }
    /**
     * The live service, set in onCreate and cleared in onDestroy; deliverIntent and
     * startOpenVpnService use it to reach a running service without the framework.
     */
    public static final String LOG_TAG = OpenVPNService.class.getSimpleName();
    public static OpenVPNService instance;

    /**
     * Parsed from the profile's JSON in startVpn; openTunInterface reads its VPN type to choose
     * the allowed-app or disallowed-app list, so it must be set first.
     */
    public VpnInfo vpnInfo;
    public Profile profile;

    public static String getLogTag() {
        return LOG_TAG;
    }

    /**
     * DNS servers and routes collected while the tunnel is negotiated; openTunInterface reads them
     * into the builder and then clears them, so each push starts from empty.
     */
    public final Vector<String> dnsServers = new Vector<>();
    public final CidrAggregator ipv4Routes = new CidrAggregator();
    public final CidrAggregator ipv6Routes = new CidrAggregator();
    public final IBinder binder = new LocalBinder();
    /**
     * Set by setIfconfig and not cleared by openTunInterface, so a later tunnel keeps the last MTU
     * unless setIfconfig runs again.
     */
    public int mtu;
    public Thread processThread = null;
    /**
     * Holds the second ifconfig value from setIfconfig; addIpv4Route includes any route whose
     * gateway equals it.
     */
    public String peerAddress;
    public String searchDomain = null;
    public IpAddress localIp = null;
    public String localIpv6 = null;
    public StatusReceiver statusReceiver;
    public ManagementInterface managementInterface;

    /**
     * Signature of the tunnel settings last passed to the builder; getCloseAction compares it with
     * the current settings.
     */
    public String lastConfigSignature;
    public Runnable openvpnProcessRunnable;
    /**
     * While true, cleanupAndStop does not stop the service, so a process that ends during
     * stopOldProcess cannot shut the service down in the middle of a restart.
     */
    public boolean reconnecting = false;

    /**
     * Guards processThread, which startVpn, stopOldProcess, cleanupAndStop and onDestroy each read
     * or replace on different threads.
     */
    public final  Object lock = new Object();

    /**
     * The service is created on the main thread, so this no-argument Handler posts the timeout and
     * always-on tasks to the main looper.
     */
    public Handler handler = new Handler();

    /**
     * Hands an intent straight to a running instance, with flags and startId both 0, when the
     * framework refuses to start the service; a missing or stopped instance only gets an error in
     * the log.
     */
    public static void deliverIntent(Intent intent){
        if(instance == null || instance.stopped) {
            Logger.e(LOG_TAG,
                    "No running service to deliver the intent, or service has already been stopped");
        } else {
            instance.onStartCommand(intent, 0 , 0);
        }
    }

    /**
     * From Android O on, startForegroundService is used, and if it throws, the intent is posted to
     * the main thread for deliverIntent. On older versions a failure is only logged.
     */
    public static void startOpenVpnService(Context context, Intent intent) {
        Logger.d(LOG_TAG, "Trying to start OpenVPNService intent=" + intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.startForegroundService(intent);
            } catch (Exception e) {
                Logger.error(LOG_TAG,
                        e,
                        "Can't start OpenVPNService as a foreground service. Trying to deliver the intent to a running service directly");
                mainHandler.post(() -> deliverIntent(intent));
            }

        } else {
            try {
                context.startService(intent);
            } catch (Exception e) {
                Logger.error(LOG_TAG, e, "Can't start OpenVPNService as a service");
            }
        }
    }

    /**
     * Armed by startVpn for 60000 ms. If a profile id is still stored as connecting and no profile
     * is stored as connected, it asks the service to stop that profile, clears the connecting
     * marker, shows a timeout toast and broadcasts a status update locally. When an always-on
     * profile exists, alwaysOnTask is rescheduled for 600000 ms (ten minutes) first, so the retry
     * survives the stop.
     */
    public Runnable connectTimeoutTask= new Runnable() {
        @Override
        public void run() {
            Logger.d(getLogTag(), "After  check if connected to VPN");
            KeyValueStore keyValueStore = ManagerFactory.getInstance().getKeyValueStore(MaaS360SecureVpnApplication.getInstance());
            // An empty or missing value counts as not connecting.
            boolean isConnecting = !TextUtils.isEmpty(keyValueStore.get("profileConnecting"));
            Logger.d(getLogTag(), "VPN is still in connecting state");
            if (isConnecting && TextUtils.isEmpty(keyValueStore.get("profileConnected"))) {

                Logger.d(getLogTag(), "Disconnecting as we were not able to connect in 1 min");
                if(AlwaysOnChecker.getAlwaysOnProfile() != null) {
                    Logger.d(getLogTag(), "1 min expired; as its always on ; set the timer");
                    handler.removeCallbacks(alwaysOnTask);
                    handler.postDelayed(alwaysOnTask, 600000L);
                }
                // Sends a STOP_VPN intent through requestStop rather than disconnecting here, so
                // the stop takes the same onStartCommand path as a user stop.
                stopProfile(OpenVPNService.this, keyValueStore.get("profileConnecting"));

                keyValueStore.remove("profileConnecting");

                final Intent toastIntent = new Intent("com.zalrenex.maas360.android.maas360vpn.receivers.SHOW_TOAST");
                Bundle bundle = new Bundle();
                bundle.putString("CONNECTION_ERROR","connection-timeout-error");
                toastIntent.putExtra("BUNDLE_DATA",bundle);
                toastIntent.setPackage(MaaS360SecureVpnApplication.getInstance().getPackageName());
                MaaS360SecureVpnApplication.getInstance().sendBroadcast(toastIntent);

                Intent vpnStateIntent = new Intent("UPDATE_CONNECTION_STATUS_ACTION");
                LocalBroadcastManager.getInstance(MaaS360SecureVpnApplication.getInstance()).sendBroadcast(vpnStateIntent);
            }
        }
    };

    /**
     * Reconnects the always-on profile unless its id, turned into a string, already equals the
     * stored connected-profile value; with no always-on profile it does nothing.
     */
    public Runnable alwaysOnTask = new Runnable() {
        @Override
        public void run() {
            KeyValueStore keyValueStore = ManagerFactory.getInstance().getKeyValueStore(MaaS360SecureVpnApplication.getInstance());
            Profile profile = AlwaysOnChecker.getAlwaysOnProfile();
            if (profile != null) {
                if (String.valueOf(profile.getId()).equals(keyValueStore.get("profileConnected"))) {
                    return;
                }
                Logger.d(getLogTag(), "Connecting to always On profile after 10 min");
                VpnConnectionManager.getInstance().connect(profile);
            }
        }
    };



    /**
     * Reads a comma-separated package list, trims each entry and excludes it from the tunnel. For
     * example "a.b, c.d" becomes "a.b" and "c.d". Unknown packages are logged and skipped, and a
     * null vpnInfo or an empty list leaves the builder unchanged.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void applyDisallowedApps(VpnService.Builder builder) {
        if(vpnInfo == null){
            return;
        }
        String disallowedApps = vpnInfo.getDisAllowedApps();
        if(TextUtils.isEmpty(disallowedApps)){
            return;
        }
        String[] disallowedPackageNames = disallowedApps.split(",");
        List<String> disAllowedPackages = Arrays.asList(disallowedPackageNames);
        for (String disAllowedPackage : disAllowedPackages) {
            try {
                builder.addDisallowedApplication(disAllowedPackage.trim());
            } catch (PackageManager.NameNotFoundException e) {
                Logger.v(LOG_TAG,"package name not found for ",disAllowedPackage.trim());
            }
        }
    }

    /**
     * Shared handler on the main looper, used by startOpenVpnService from any thread to post
     * deliverIntent.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Called on a worker thread from onStartCommand because it writes files and stopOldProcess
     * sleeps. The old process is stopped before the new arguments are used, and the timeout is
     * armed before the profile is loaded. If the profile or its VPN info is missing, the method
     * returns early and the armed timeout still fires later.
     */
    public final void startVpn(String name,long id) {
        Logger.d(LOG_TAG,"Building configuration…");
        ConfigWriter writer = new ConfigWriter(this);
        writer.write(id);
        String nativeLibraryDir = getApplicationInfo().nativeLibraryDir;
        String[] argv = ConfigBuilder.buildArguments(this, name);
        // Held true only around stopOldProcess so that any cleanupAndStop triggered by the dying
        // process leaves the service running.
        reconnecting = true;
        stopOldProcess();
        Logger.d(LOG_TAG,"Rolling the vpn logs file before initiating the connection");
        LogRoller logHelper = new LogRoller(VpnAppsFormatter.getLogDirectory(this) + "openvpnlogs.txt");
        logHelper.roll();

        // Removing first keeps at most one pending timeout when connects are repeated.
        handler.removeCallbacks(connectTimeoutTask);
        handler.postDelayed(connectTimeoutTask, 60000L);
        reconnecting = false;

        profile =  ManagerFactory.getInstance().getProfileManager(MaaS360SecureVpnApplication.getInstance()).getProfile(id);
        if (profile == null) {
           return;
        }

        vpnInfo = VpnInfo.fromJson(profile.getVpnInfoJson());
        if (vpnInfo == null) {
           return;
        }

        ManagementConnector socketManagerRunnable = new ManagementConnector(profile, this);
        // The management interface is replaced only when the socket opens; otherwise the field
        // keeps its previous value.
        if (socketManagerRunnable.openSocket(this)) {
            Thread socketManagerThread = new Thread(socketManagerRunnable, "OpenVPNManagementThread");
            socketManagerThread.start();
            managementInterface = socketManagerRunnable;
            Logger.d(LOG_TAG,"started Socket Thread");
        }

        HashMap<String, String> env = new HashMap<>();
        OpenVpnProcess runnable = new OpenVpnProcess(this, argv, env, nativeLibraryDir);
        this.openvpnProcessRunnable = runnable;

       // processThread is assigned under lock because stopOldProcess and onDestroy read it under
       // the same lock.
       synchronized (lock) {
            this.processThread = new Thread(runnable, "OpenVPNProcessThread");
            this.processThread.start();
        }

        // The receiver is swapped on the main thread, and any earlier receiver is unregistered
        // first so no duplicate registration is left.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(getStatusReceiver(OpenVPNService.this) != null){
                    unregisterStatusReceiver();
                }
                registerStatusReceiver(getManagement(OpenVPNService.this));
            }
        });
    }

    /**
     * Stops the process runnable and asks the management interface to disconnect. When disconnect
     * reports true, it waits one second, then interrupts the old process thread and waits another
     * second while holding the lock. So up to two seconds pass here, which is why it must not run
     * on the main thread.
     */
    public final void stopOldProcess() {
        if(managementInterface != null) {
            Logger.d(LOG_TAG, "Disconnect clicked from stopping old vpn process");

            if(openvpnProcessRunnable!=null){
                ((OpenVpnProcess)openvpnProcessRunnable).stop();
            }

            if (managementInterface.disconnect(true)) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) {
                }
            }
        }

        synchronized (lock) {
            if (this.processThread != null) {
                this.processThread.interrupt();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) {
                }
            }
        }
    }

    /**
     * Unregistering a receiver that was never registered throws IllegalArgumentException, which is
     * swallowed. The field is cleared in every case.
     */
    public synchronized void unregisterStatusReceiver() {

        if (statusReceiver != null) {
            try {
                unregisterReceiver(statusReceiver);
            } catch (IllegalArgumentException ignore){
                // Ignore
            }
        }
        statusReceiver = null;
    }

    public void addDnsServer(String dnsServer) {
        dnsServers.add(dnsServer);
    }

    /**
     * Reads the native interface list as triples of name, address and mask, so its length must be
     * a multiple of three or i + 2 runs past the end. Loopback, tun* and rmnet* entries are
     * ignored. For the others, a missing address or mask is only logged and nothing is changed.
     */
    public final void checkInterfaceRoutes() {
        String[] ifconfig = NativeUtils.getIfconfig();
        for (int i = 0; i < ifconfig.length; i += 3) {
            String iface = ifconfig[i];
            String ip = ifconfig[i + 1];
            String mask = ifconfig[i + 2];
            boolean ignoreInterface = iface == null
                    || iface.equals("lo") || iface.startsWith("tun") || iface.startsWith("rmnet");
            if (!ignoreInterface && (ip == null || mask == null)) {
                    Logger.e(LOG_TAG,"Local routes are broken?! (Report to author) "+TextUtils.join("|", ifconfig));
            }
        }
    }

    /**
     * Runs the Runnable attached to a message and reports it handled; messages without a callback
     * are left to the default handling.
     */
    @Override
    public boolean handleMessage(Message message) {
        if (message.getCallback() != null) {
            message.getCallback().run();
            return true;
        }
        return false;
    }

    /**
     * Adds an IPv4 route that is always included in the tunnel; setIfconfig uses it for the local
     * subnet.
     */
    public void addRoute(IpAddress route) {
        ipv4Routes.addIpv4Address(route, true);
    }

    public void addIpv4Route(String dest, String mask,
                                String gateway, String device) {
        IpAddress route = new IpAddress(dest, mask);
        boolean include = isTunInterface(device);
        CidrAggregator.Cidr destination = new CidrAggregator.Cidr(new IpAddress(gateway, 32), false);
        // Without a local address there is no subnet to test against, so the route is dropped
        // after logging.
        if (localIp == null) {
                Logger.e(LOG_TAG,"Local IP address unset and received. Neither pushed server config nor local config specifies an IP addresses. Opening tun device is most likely going to fail.");
                return;
        }
        CidrAggregator.Cidr local = new CidrAggregator.Cidr(localIp,true);
        if (local.contains(destination))
            include = true;

        if (gateway != null && (gateway.equals("255.255.255.255") || gateway.equals(peerAddress)))
            include = true;

        if (route.prefix == 32 && !mask.equals("255.255.255.255")) {
            Logger.w(LOG_TAG,"Cannot make sense of " + dest + " and" + mask +
                    "as IP route with CIDR netmask, \nusing /32 as netmask.");
        }
        // When normalize reports a change, the corrected address is logged before the route is
        // stored.
        if (route.normalize())
                Logger.w(LOG_TAG, "Corrected route " + dest + "/" + route.prefix + " to" + route.address + "/" + route.prefix);

        ipv4Routes.addIpv4Address(route, include);

    }

    /**
     * Expects the form "address/bits", for example "fd00::/64". The address part is resolved and
     * cast to Inet6Address, and the route is included only for tunnel devices. Only a failed
     * resolution is caught and logged.
     */
    public void addIpv6Route(String v6route, String device) {
        String[] netAndMask = v6route.split("/");

        boolean include = isTunInterface(device);

        try {
            InetAddress[] addresses = InetAddress.getAllByName(netAndMask[0]);
            Inet6Address ipv6Address = (Inet6Address) addresses[0];
            int bits = Integer.parseInt(netAndMask[1]);
            ipv6Routes.addIpv6Address(ipv6Address, bits, include);
        } catch (UnknownHostException e) {
            Logger.exception(LOG_TAG, e);
        }
    }

    /**
     * Turns a profile id string into a STOP_VPN intent sent back to this service, so stopping
     * always goes through onStartCommand. An empty id is ignored, and a non-empty id must parse as
     * a long.
     */
    @TargetApi(Build.VERSION_CODES.P)
    public final void requestStop(String id) {
        if(TextUtils.isEmpty(id)){
            return;
        }
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("STOP_VPN");
        intent.putExtra("VPN_PROFILE_ID",Long.valueOf(id));
        startOpenVpnService(this, intent);
    }

    /**
     * Clears the process thread under lock, drops the status receiver and the process runnable.
     * The service leaves the foreground and stops only when stop is true and no restart is
     * running, and only then is stopped set.
     */
    public final void cleanupAndStop(boolean stop) {
        synchronized (lock)
        {
            processThread = null;
        }

        unregisterStatusReceiver();
        openvpnProcessRunnable = null;
        if(!reconnecting && stop) {
        stopForeground(true);
        stopSelf();

            stopped = true;
        }
    }

    public ManagementInterface getManagementInterface() {
        return managementInterface;
    }

    /**
     * Compares the current tunnel settings with the signature recorded at the last
     * openTunInterface call: identical settings give "NOACTION", anything else gives
     * "OPEN_BEFORE_CLOSE".
     */
    public String getCloseAction() {
        String sig = buildConfigSignature();

        if (sig.equals(lastConfigSignature)) {
            return "NOACTION";
        } else {
            return "OPEN_BEFORE_CLOSE";
        }
    }

    /**
     * Concatenates addresses, included and excluded routes, DNS servers, domain and MTU into one
     * string. A null search domain appears as the text "null", so two unset domains still compare
     * equal.
     */
    public final String buildConfigSignature() {
        String cfg = "TUNCFG UNQIUE STRING ips:";
        if (localIp != null) {
            cfg += localIp.toString();
        }
        if (localIpv6 != null) {
            cfg += localIpv6;
        }
        cfg += "routes: " + TextUtils.join("|", ipv4Routes.getRoutes(true)) +
                TextUtils.join("|", ipv6Routes.getRoutes(true));
        cfg += "excl. routes:" + TextUtils.join("|", ipv4Routes.getRoutes(false)) +
                TextUtils.join("|", ipv6Routes.getRoutes(false));
        cfg += "dns: " + TextUtils.join("|", dnsServers);
        cfg += "domain: " + searchDomain;
        cfg += "mtu: " + mtu;
        return cfg;
    }

    /**
     * Returns the local binder only for the START_SERVICE action; other actions go to VpnService,
     * which returns the system binder for its own service-interface action.
     */
    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        if(action != null && action.equals("com.zalrenex.maas360.android.maas360vpn.START_SERVICE")) {
            return binder;
        } else {
            return super.onBind(intent);
        }
    }

    /**
     * From Android O on, the service must enter the foreground soon after start, so a notification
     * with id 1 is posted in onCreate. If startForeground throws, the same notification is shown
     * as ongoing with the same id, and onDestroy cancels that id.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger.d(LOG_TAG,"BUG: the start service on create");
            ChannelHelper.createNotificationChannels(this);
            Notification notification = new Notification.Builder(getApplicationContext(),ChannelHelper.getChannelId("STARTING"))
                    .setContentTitle(getResources().getString(AppResources.notification_content))
                    .setOngoing(false)
                    .setSmallIcon(ProfileResources.ic_vpn_notification)
                    .setAutoCancel(true)
                    .build();
            try {
                startForeground(1, notification);
            } catch (Exception e){
                Logger.error(LOG_TAG, e, "Failed to elevate to foreground, trying to show notification manually");
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                notificationManager.notify(1,notification);
            }
        }
        AppInitializer.init(this);
        // Published only after initialization, so deliverIntent never reaches an instance that is
        // still half set up.
        instance = this;
        stopped = false;
    }

    @Override
    public void onDestroy() {
        // A process thread that is still set means the process may still be running, so the
        // management interface is told to disconnect before teardown.
        synchronized (OpenVPNService.this.lock) {
            if (this.processThread != null) {
                managementInterface.disconnect(true);
            }
        }
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
        instance = null;
        stopped = true;


    }

    /**
     * Called when the system takes the VPN away. It marks the stored connected profile as
     * disconnected and disconnects the management interface. The service is stopped only when
     * there is no always-on profile; otherwise that profile is connected again.
     * managementInterface must already be set here, since it is used without a null check.
     */
    @Override
    public void onRevoke() {
        Logger.d(LOG_TAG,"VPN permission revoked by OS (e.g. other VPN program started), stopping VPN");
        MaaS360SecureVpnApplication application = MaaS360SecureVpnApplication.getInstance();
        Profile profile = ManagerFactory.getInstance().getProfileManager(application)
                .findProfile(ManagerFactory.getInstance().getKeyValueStore(application).get("profileConnected"));
        if(profile != null){
            VpnSwitchDialog.onProfileDisconnected(profile.getId());
        }

        managementInterface.disconnect(false);
        Profile alwaysOnProfile = AlwaysOnChecker.getAlwaysOnProfile();
        cleanupAndStop(alwaysOnProfile==null);
        if(alwaysOnProfile!=null){
            VpnConnectionManager.getInstance().connect(alwaysOnProfile);
        }

    }

    /**
     * Dispatches on the action. A log-level change is passed to the management interface. STOP_VPN
     * disconnects and may stop the service. Any other non-null intent starts a connection, and a
     * null intent is a sticky restart by the system.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(LOG_TAG,"On Start Command");
        if(intent != null && "CHANGE_VPN_VERBOSE_LOG_LEVEL_ACTION".equals(intent.getAction())) {
            if(getManagementInterface() != null) {
                String loglevel = intent.getStringExtra("LOG_LEVEL");
                getManagementInterface().setLogLevel(loglevel);
            }
            return START_STICKY;
        }
        if(intent != null && "STOP_VPN".equals(intent.getAction())) {
            Logger.d(LOG_TAG, "Stopping the VPN");
            // -1 marks a missing profile id; it is still passed to the switch dialog.
            long id = intent.getLongExtra("VPN_PROFILE_ID", -1);
            if(getManagementInterface() != null){
                handler.removeCallbacks(connectTimeoutTask);
                getManagementInterface().disconnect(false);
            }
            VpnSwitchDialog.onProfileDisconnected(id);
            // With an always-on profile the service stays alive so that profile can be
            // reconnected.
            if(AlwaysOnChecker.getAlwaysOnProfile() == null){
                cleanupAndStop(true);
            }
            return START_NOT_STICKY;
        }

        if(intent != null) {
            Logger.d(LOG_TAG, "intent != null");
            String name = intent.getStringExtra("VPN_PROFILE_NAME");
            long id = intent.getLongExtra("VPN_PROFILE_ID", -1);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                // From Android N on, an intent with a package but no profile id, such as a
                // system-initiated start, is resolved to the only profile when the package is this
                // app and exactly one profile exists. Otherwise the id stays -1.
                if(intent.getPackage() != null && id == -1){
                    MaaS360SecureVpnApplication application = MaaS360SecureVpnApplication.getInstance();
                    AppInitializer.getInstance(application).initialize();
                    if(intent.getPackage().equals("com.zalrenex.maas360.android.maas360vpn") && AlwaysOnChecker.getProfileCount() == 1){
                        List<Profile> profiles = ManagerFactory.getInstance().getProfileManager(application).queryProfiles(null,null,null);
                        id = profiles.get(0).getId();
                        name = profiles.get(0).getName();
                    }
                }

            }
           final String profileName = name;
           final long profileId = id;
            // startVpn sleeps and does file work, so it runs off the main thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.d(getLogTag(),"starting the vpn process with ",profileName);
                    startVpnProcess(OpenVPNService.this,profileName,profileId);
                }
            });
            thread.start();
        }
        // A null intent means the system restarted the sticky service. The always-on profile is
        // reconnected if there is one; otherwise the service stops and asks not to be restarted.
        if(intent == null){
            Logger.d(LOG_TAG, "Service restarted with intent null");
            MaaS360SecureVpnApplication application = MaaS360SecureVpnApplication.getInstance();
            AppInitializer.getInstance(application).initialize();
            try
            {
                Profile profile = AlwaysOnChecker.getAlwaysOnProfile();
                if(profile == null){
                    cleanupAndStop(true);
                    return START_NOT_STICKY;
                }
                Logger.d(LOG_TAG, "always on present");
                VpnConnectionManager.getInstance().connect(profile);
            }
            catch(Exception e)
            {
                Logger.error(LOG_TAG, e,"Exception in accessing libs");
            }

        }
        return START_STICKY;
    }

    /**
     * Starts true so deliverIntent ignores an instance before onCreate; onCreate clears it, and
     * onDestroy and cleanupAndStop set it again.
     */
    public boolean stopped = true;

    /**
     * Treats names starting with "tun", the literal "(null)" and "vpnservice-tun" as the VPN
     * device; a null device is never a tunnel.
     */
    public final boolean isTunInterface(String device) {
        return (device != null && (device.startsWith("tun") || "(null)".equals(device)
                || "vpnservice-tun".equals(device)));
    }

    /**
     * Builds and establishes the tunnel from the collected fields. At least one local address is
     * required. Addresses and MTU are set, then DNS servers, which may be skipped one at a time.
     * Routes follow, then the app filter, session name and search domain. profile and vpnInfo must
     * already be loaded by startVpn, since both are dereferenced without checks.
     */
    public ParcelFileDescriptor openTunInterface() {
        VpnService.Builder builder = new VpnService.Builder();
        Logger.d(LOG_TAG, "Opening tun interface:");
        if (localIp == null && localIpv6 == null) {
            Logger.e(LOG_TAG,"Refusing to open tun device without IP information");
            return null;
        } else if (localIp != null) {
            checkInterfaceRoutes();
            try {
                builder.addAddress(localIp.address, localIp.prefix);
            } catch (IllegalArgumentException iae) {
                Logger.e(LOG_TAG,"Could not add DNS Server "+ localIp +"rejected by the system: " + iae.getLocalizedMessage());
                return null;
            }
        }

        // localIpv6 is kept as "address/prefix", for example "fd00::2/64", and split here.
        if (localIpv6 != null) {
            String[] ipv6parts = localIpv6.split("/");
            try {
                builder.addAddress(ipv6parts[0], Integer.parseInt(ipv6parts[1]));
            } catch (IllegalArgumentException iae) {
                Logger.e(LOG_TAG,"Could not configure IP Address "+ localIpv6 +", rejected by the system: " + iae.getLocalizedMessage());
                return null;
            }
        }

        for (String dns : dnsServers) {
            try {
                builder.addDnsServer(dns);
            } catch (IllegalArgumentException iae) {
                Logger.e(LOG_TAG,"Could not add DNS Server "+ dns +", rejected by the system: " + iae.getLocalizedMessage());
            }
        }

        builder.setMtu(mtu);

        Collection<CidrAggregator.Cidr> positiveV4Routes = ipv4Routes.getInstallableRoutes();
        Collection<CidrAggregator.Cidr> positiveV6Routes = ipv6Routes.getInstallableRoutes();

        // On this brand, when the first DNS server lies outside every included IPv4 route, a /32
        // route to it is added so name resolution still goes through the tunnel. A DNS entry that
        // cannot be parsed as IPv4 only logs an error.
        if ("samsung".equals(Build.BRAND) && dnsServers.size() >= 1) {
            try {
                CidrAggregator.Cidr dns = new CidrAggregator.Cidr(new IpAddress(dnsServers.get(0), 32), true);
                boolean dnsIncluded = false;
                for (CidrAggregator.Cidr route : positiveV4Routes) {
                    if (route.contains(dns)) {
                        dnsIncluded = true;
                    }
                }

                if (!dnsIncluded) {
                    String samsungwarning = String.format(
                            "Warning Samsung Android 5.0+ devices ignore DNS servers outside the VPN range. " +
                                    "To enable DNS resolution a route to your DNS Server (%s) has been added.", dnsServers.get(0));

                    Logger.w(LOG_TAG,samsungwarning);
                    positiveV4Routes.add(dns);
                }
            }
            catch(Exception e) {
                Logger.e(LOG_TAG,"Error parsing DNS Server IP: ", dnsServers.get(0));
            }
        }

        // Routes inside the multicast range are skipped
        CidrAggregator.Cidr multicastRange = new CidrAggregator.Cidr(new IpAddress( "224.0.0.0", 3), true);

        for (CidrAggregator.Cidr route: positiveV4Routes) {
            try {
                if (multicastRange.contains(route)) {
                    Logger.v(LOG_TAG,"Ignoring multicast route: ",route.toString());
                } else {
                    builder.addRoute(route.getIPv4Address(), route.prefixLength);
                }
            } catch (IllegalArgumentException ia) {
                    Logger.e(LOG_TAG,"Route rejected by Android" + route+ " " +ia.getLocalizedMessage());
            }
        }
        for (CidrAggregator.Cidr route6 : positiveV6Routes) {
            try {
                builder.addRoute(route6.getIPv6Address(), route6.prefixLength);
            } catch (IllegalArgumentException ia) {
                Logger.e("Route rejected by Android "+ route6 +" "+ ia.getLocalizedMessage());
            }
        }

        if (searchDomain != null)
            builder.addSearchDomain(searchDomain);

        Logger.d(LOG_TAG, "Local IPv4: " + (localIp != null ? localIp.address + "/" + localIp.prefix : null) +
                "IPv6: " + localIpv6 + "MTU: " + mtu);

        Logger.d(LOG_TAG, "DNS Server: " + TextUtils.join(", ",dnsServers) + "Domain: " + searchDomain);

        Logger.d(LOG_TAG, "Routes: " +TextUtils.join(", ",ipv4Routes.getRoutes(true)) + TextUtils.join(", ",ipv6Routes.getRoutes(true)));

        Logger.d(LOG_TAG, "Routes excluded: " + TextUtils.join(", ",ipv4Routes.getRoutes(false)) +
                TextUtils.join(", ",ipv6Routes.getRoutes(false)));

        Logger.v(LOG_TAG, "VpnService routes installed: " + TextUtils.join(", ",positiveV4Routes) +
               TextUtils.join(", ",positiveV6Routes));
        // Allowed and disallowed app lists cannot both be applied to one VpnService.Builder, so
        // the VPN type picks exactly one of them.
        if(VpnInfo.VPN_TYPE_PER_APP.equals(vpnInfo.getVpnType())){
            applyAllowedApps(builder);
        }
        if(VpnInfo.VPN_TYPE_DEVICE_LEVEL.equals(vpnInfo.getVpnType())){
            applyDisallowedApps(builder);
        }


        String sessionName = profile.getName();
        if (localIp != null && localIpv6 != null) {
            sessionName += "-" + localIp + "," + localIpv6;
        } else if (localIp != null) {
            sessionName += "-" + localIp;
        }

        builder.setSession(sessionName);


        if (dnsServers.size() == 0) {
            Logger.d(LOG_TAG,"No DNS servers being used. Name res\n" +
                    "        olution may not work. Consider setting custom DNS Servers. Please also note that Androi\n" +
                    "        d will keep using your proxy settings specified for your mobile/Wi-Fi connection when no DNS servers are set");
        }

        // Recorded before the reset below, so getCloseAction can later compare fresh settings
        // against what was actually installed.
        lastConfigSignature = buildConfigSignature();

        // Reset information
        dnsServers.clear();
        ipv4Routes.clear();
        ipv6Routes.clear();
        localIp = null;
        localIpv6 = null;
        searchDomain = null;


        // establish returns null when the app lacks VPN permission. That case is turned into an
        // exception so it is logged together with real failures, and the caller gets null either
        // way.
        try {
            ParcelFileDescriptor pfd = builder.establish();
            if (pfd == null) {
                throw new NullPointerException("Android establish() method returned null (Really broken network configuration?)");
            }
            return pfd;
        } catch (Exception e) {
            Logger.e(LOG_TAG,"Failed to open the tun interface");
            Logger.error(LOG_TAG,e,"\"Error: \"" + e.getLocalizedMessage());
        }
        return null;
    }


    /**
     * Cleans up without stopping the service, so it stays ready for another connection.
     */
    public void stopVpn() {
        cleanupAndStop(false);
    }

    /**
     * Watches connectivity changes and screen on/off for the given management interface. It is
     * synchronized with unregisterStatusReceiver so a swap on the main thread cannot interleave.
     */
    public synchronized void registerStatusReceiver(ManagementInterface managementInterface) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        this.statusReceiver = new StatusReceiver(managementInterface);
        registerReceiver(this.statusReceiver, filter);
    }


    /**
     * Same parsing as applyDisallowedApps, but it limits the tunnel to the listed packages. If
     * every package is unknown, no app is added and the builder keeps its default of all apps.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void applyAllowedApps(VpnService.Builder builder) {
        if(vpnInfo == null){
            return;
        }
        String allowedApps = vpnInfo.getAllowedApps();
        if(TextUtils.isEmpty(allowedApps)){
            return;
        }
        String[] allowedPackageNames = allowedApps.split(",");
        List<String> allowedPackages = Arrays.asList(allowedPackageNames);
        for (String allowedPackage : allowedPackages) {
            try {
                builder.addAllowedApplication(allowedPackage.trim());
            } catch (PackageManager.NameNotFoundException e) {
                Logger.v(LOG_TAG,"package name not found for ",allowedPackage.trim());
            }
        }
    }

    /**
     * The first domain pushed wins; later values are ignored until openTunInterface clears the
     * field.
     */
    public void setSearchDomain(String domain) {
        if (this.searchDomain == null) {
            this.searchDomain = domain;
        }
    }

    public void setIfconfig(final String ip, final String netmask, int mtu, String mode) {
        this.localIp = new IpAddress(ip, netmask);
        this.mtu = mtu;
        this.peerAddress = null;
        long netMaskAsInt = IpAddress.netmaskToLong(netmask);
        if (this.localIp.prefix == 32 && !netmask.equals("255.255.255.255")) {
            int cidr = 0;
            long
                    mask;

            if ("net30".equals(mode)) {
                mask = 0xfffffffc;
                cidr = 30;
            } else {
                mask = 0xfffffffe;
                cidr = 31;
            }

           if ((netMaskAsInt & mask) == (this.localIp.toLong() & mask)) {
                // local IP address is consistent with the netmask provided
                this.localIp.prefix = cidr;
            } else {
                // assume the pushed address is the address of the remote peer
                this.localIp.prefix = 32;
                if (!"p2p".equals(mode)) {
                        Logger.w(LOG_TAG,"Got interface information " + ip + "and " + netmask + " assuming second address is peer address of remote. Using 32 netmask for local IP. Mode given is"+ mode);
                }
            }
        }
        // warn if the prefix is smaller than the topology expects
        if (("p2p".equals(mode) && (this.localIp.prefix < 32))
                || ("net30".equals(mode) && (this.localIp.prefix < 30))) {
                Logger.w(LOG_TAG, "Vpn topology " + mode + "specified but ifconfig " + ip + netmask + "looks more like an \n" +
                        "        IP address with a network mask. Assuming \\\"subnet\\\" topology.");
        }
        if (this.localIp.prefix <= 31) {
            IpAddress address = new IpAddress(this.localIp.address, this.localIp.prefix);
            address.normalize();
            addRoute(address);
        }
        this.peerAddress = netmask;
    }

    public void setLocalIpv6(String localipv6) {
        this.localIpv6 = localipv6;
    }

    /**
     * Gives clients bound in the same process direct access to the service object.
     */
    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

}
