package com.brisato.lib.utils;

public interface ServiceReadyListener
{
    /** the push data of the checked game has arrived */
    void onServiceReady();
}
