package com.zello.sdk;

/**
 * Stand-in for the Zello SDK type BluetoothAccessoryState (served by no registry). The app only names it in an
 * Events callback it leaves empty, so it has no values here.
 */
public enum BluetoothAccessoryState {
}
