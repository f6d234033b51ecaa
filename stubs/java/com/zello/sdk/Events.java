package com.zello.sdk;

/**
 * Stand-in for the Zello SDK's event callbacks (served by no registry): the callbacks that the
 * app's ZelloSdk implements.
 */
public interface Events {
    void onMessageStateChanged();
    void onAppStateChanged();
    void onAudioStateChanged();
    void onBluetoothAccessoryStateChanged(BluetoothAccessoryType type, BluetoothAccessoryState state, String name, String description);
    void onContactsChanged();
    void onLastContactsTabChanged(Tab tab);
    void onMicrophonePermissionNotGranted();
    void onSelectedContactChanged();
}
