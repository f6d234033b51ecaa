package com.zello.sdk;

/**
 * Stand-in for the Zello SDK's app state (served by no registry), filled by Zello.getAppState;
 * the status is null until the Zello app has reported one.
 */
public class AppState {
    Status status;

    public Status getStatus() {
        return status;
    }
}
