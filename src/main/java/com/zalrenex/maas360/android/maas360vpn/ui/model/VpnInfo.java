/*
 * Holds the settings of one VPN profile as strings plus one boolean flag, and moves them between
 * components in two formats: JSON through Gson, whose keys are the one-letter names in the
 * SerializedName annotations rather than the field names, and an Android Parcel, through
 * writeToParcel and the private Parcel constructor. None of the values is parsed or checked here,
 * so numeric settings such as the port and the minute counts stay text and any string is accepted.
 */
package com.zalrenex.maas360.android.maas360vpn.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.Gson;

/**
 * VpnInfo model class that holds the vpn specific information.
 */
public class VpnInfo implements Parcelable {
    /**
     * Fixed strings for the vpn type and, below, the transport type; nothing in this class
     * compares mVpnType or mTransportType with them, so fromJson and the setters accept other
     * strings too.
     */
    public static final String VPN_TYPE_DEVICE_LEVEL = "Device";
    public static final String VPN_TYPE_PER_APP = "PerApp";

    public static final String TRANSPORT_TYPE_TCP = "TCP";
    public static final String TRANSPORT_TYPE_UDP = "UDP";

    /**
     * The JSON key is the annotation value, so renaming a field leaves its JSON form unchanged,
     * while changing an annotation value stops existing JSON from filling that field.
     */
    @SerializedName("a")
    private String mServerName;
    @SerializedName("b")
    private String mAllowedApps;
    @SerializedName("c")
    private String mDisAllowedApps;
    @SerializedName("d")
    private String mPort;
    @SerializedName("e")
    private String mTransportType;
    @SerializedName("f")
    private boolean mAlwaysOn;
    @SerializedName("g")
    private String mVpnType;
    @SerializedName("h")
    private String mMaxDurationInMins;
    @SerializedName("i")
    private String mFragment;
    @SerializedName("j")
    private String mCompLzo;
    @SerializedName("k")
    private String mInActiveInMins;


    /**
     * Gson builds instances through this no-argument constructor, so a key absent from the JSON
     * leaves its field at the Java default: null for the strings and false for mAlwaysOn.
     */
    public VpnInfo() {
    }

    /**
     * Returns null for null input instead of passing it to Gson; malformed JSON is not caught
     * here, so Gson's exception reaches the caller.
     */
    public static VpnInfo fromJson(String data) {
        if (data != null) {
            return new Gson().fromJson(data, VpnInfo.class);
        }
        return null;
    }

    public String getAllowedApps() {
        return mAllowedApps;
    }

    public String getCompLzo() {
        return mCompLzo;
    }

    public String getDisAllowedApps() {
        return mDisAllowedApps;
    }

    public String getFragment() {
        return mFragment;
    }

    public String getInActiveInMins() {
        return mInActiveInMins;
    }

    public String getMaxDurationInMins() {
        return mMaxDurationInMins;
    }

    public String getPort() {
        return mPort;
    }

    public String getServerName() {
        return mServerName;
    }

    public String getTransportType() {
        return mTransportType;
    }

    public String getVpnType() {
        return mVpnType;
    }

    public boolean isAlwaysOn() {
        return mAlwaysOn;
    }

    public void setAllowedApps(String allowedApps) {
        this.mAllowedApps = allowedApps;
    }

    public void setAlwaysOn(boolean mAlwaysOn) {
        this.mAlwaysOn = mAlwaysOn;
    }

    public void setCompLzo(String compLzo) {
        this.mCompLzo = compLzo;
    }

    public void setDisAllowedApps(String disAllowedApps) {
        this.mDisAllowedApps = disAllowedApps;
    }

    public void setFragment(String fragment) {
        this.mFragment = fragment;
    }

    public void setInActiveInMins(String inActiveInMins) {
        this.mInActiveInMins = inActiveInMins;
    }

    public void setMaxDurationInMins(String maxDurationInMins) {
        this.mMaxDurationInMins = maxDurationInMins;
    }

    public void setPort(String port) {
        this.mPort = port;
    }

    public void setServerName(String serverName) {
        this.mServerName = serverName;
    }

    public void setTransportType(String transportType) {
        this.mTransportType = transportType;
    }

    public void setVpnType(String vpnType) {
        this.mVpnType = vpnType;
    }

    /**
     * Gson's default settings leave out fields that are null, and fromJson on the result restores
     * them as null anyway.
     */
    public String toJson() {
        String toJson = new Gson().toJson(this);
        if (toJson != null) {
            return toJson;
        }
        return "";
    }

    @Override
    public String toString() {
        return "VpnInfo{" +
                "mServerName='" + mServerName + '\'' +
                ", mAllowedApps='" + mAllowedApps + '\'' +
                ", mDisAllowedApps='" + mDisAllowedApps + '\'' +
                ", mPort='" + mPort + '\'' +
                ", mTransportType='" + mTransportType + '\'' +
                ", mAlwaysOn=" + mAlwaysOn +
                ", mVpnType='" + mVpnType + '\'' +
                ", mMaxDurationInMins='" + mMaxDurationInMins + '\'' +
                ", mFragment='" + mFragment + '\'' +
                ", mCompLzo='" + mCompLzo + '\'' +
                ", mInActiveInMins='" + mInActiveInMins + '\'' +
                '}';
    }


    // --------------------------------------------------------------------------------------------------------------

                                    /* PARCEABLE RELATED METHODS */

    // --------------------------------------------------------------------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order must match the read order in the private constructor exactly, because a
        // Parcel keeps no field names; mAlwaysOn sits after mMaxDurationInMins rather than in
        // declaration order, and moving it on only one side would shift every later value by one
        // slot.
        parcel.writeString(mServerName);
        parcel.writeString(mAllowedApps);
        parcel.writeString(mDisAllowedApps);
        parcel.writeString(mPort);
        parcel.writeString(mTransportType);
        parcel.writeString(mVpnType);
        parcel.writeString(mMaxDurationInMins);
        // The boolean travels as an int, 1 for true and 0 for false, and is read back by comparing
        // with 1.
        parcel.writeInt(mAlwaysOn ? 1 : 0);
        parcel.writeString(mFragment);
        parcel.writeString(mCompLzo);
        parcel.writeString(mInActiveInMins);
    }

    /**
     * Android uses this creator to rebuild instances, and arrays of them, from a Parcel written by
     * writeToParcel.
     */
    public static final Creator<VpnInfo> CREATOR = new Creator<VpnInfo>() {
        @Override
        public VpnInfo createFromParcel(Parcel parcel) {
            return new VpnInfo(parcel);
        }

        @Override
        public VpnInfo[] newArray(int i) {
            return new VpnInfo[i];
        }
    };

    /**
     * Reads the eleven values in the order writeToParcel wrote them; being private, code outside
     * this class reaches it only through CREATOR.
     */
    private VpnInfo(Parcel parcel) {
        mServerName = parcel.readString();
        mAllowedApps = parcel.readString();
        mDisAllowedApps = parcel.readString();
        mPort = parcel.readString();
        mTransportType = parcel.readString();
        mVpnType = parcel.readString();
        mMaxDurationInMins = parcel.readString();
        mAlwaysOn = parcel.readInt() == 1;
        mFragment = parcel.readString();
        mCompLzo = parcel.readString();
        mInActiveInMins = parcel.readString();
    }
}
