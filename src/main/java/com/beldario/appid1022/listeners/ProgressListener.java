package com.beldario.appid1022.listeners;

public interface ProgressListener {

    /**
     * Progress is delivered as an int named percents.
     */
    void onProgress(int percents);

    void onPopUpClosed(boolean byUser);
}
