/*
 * Reports progress as an int percentage and whether a popup was closed by the user.
 */
package com.beldario.appid1022.listeners;

public interface ProgressListener {

    void onProgress(int percents);

    void onPopUpClosed(boolean byUser);
}
