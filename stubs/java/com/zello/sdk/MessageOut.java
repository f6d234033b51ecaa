package com.zello.sdk;

/**
 * Stand-in for the Zello SDK's outgoing message state (served by no registry), filled by
 * Zello.getMessageOut.
 */
public class MessageOut {
    boolean active;
    boolean connecting;

    public boolean isActive() {
        return active;
    }

    public boolean isConnecting() {
        return connecting;
    }
}
