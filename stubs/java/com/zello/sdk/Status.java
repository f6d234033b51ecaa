package com.zello.sdk;

/**
 * Stand-in for the Zello SDK's user status (served by no registry), with the values the app uses.
 */
public enum Status {
    AVAILABLE,
    BUSY
}
