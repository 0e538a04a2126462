/*
 * Implementers receive each status line as plain text. The interface sets no rules on threads or
 * call order.
 */
package com.beldario.appid1022.start;

/**
 * A screen with one status line for the data loading. StartDownloadReceiver reports through it
 * while it installs the downloaded database.
 */
public interface StatusDisplay {

    void showStatus(String status);
}
