package com.beldario.appid1022.listeners;

public interface VoiceListener {

    /**
     * Voice input hooks; recognized text arrives through onVoiceResult.
     */
    void onVoiceStart();

    void onVoiceEnd();

    void onVoiceResult(String s);
}
