/*
 * StatusReceiver calls networkChange on each real connectivity change; disconnect returns whether
 * its stop request was sent.
 */
package unnamed;

/**
 * Commands the app sends to a running OpenVPN through its management interface.
 */
public interface ManagementInterface {

    /**
     * Asks OpenVPN to stop. With replacing set, a new connection takes over, so the end of this
     * one leaves the connected state alone. Returns true when the stop was sent.
     */
    boolean disconnect(boolean replacing);

    void setLogLevel(String level);

    void networkChange();
}
