package com.britetia.spcclib;

/**
 * Stand-in for the britetia SPCC library's connection callback (the vendor SDK is served by no
 * registry): told whether the SPCC service could be reached.
 */
public interface ISPCCServiceConnectionListener {
    void onServiceConnectionResult(boolean connected);
}
