package com.beldario.appid1022.listeners;

public interface PairListener {

    /**
     * Receives two marker strings together in a single call.
     */
    void onPairReceived(String marker1, String marker2);

}
