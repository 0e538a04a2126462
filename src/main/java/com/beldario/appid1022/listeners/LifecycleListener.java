package com.beldario.appid1022.listeners;

public interface LifecycleListener {

    /**
     * Creation, destruction and initialization hooks, each taking no arguments.
     */
    void onCreated();

    void onDestroyed();

    void onInitialized();
}
