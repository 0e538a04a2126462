/*
 * Single-method callback fired through onAction when an action happens.
 */
package com.beldario.appid1022.listeners;

public interface ActionListener {

    void onAction();
}
