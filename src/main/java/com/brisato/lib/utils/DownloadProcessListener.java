package com.brisato.lib.utils;

public interface DownloadProcessListener
{
    /** a state of a whole-file download: 101 started, 102 progress, 103 finished, -2 failed, -3 stopped */
    void onDownloadProcess(DownloadTaskBase task);
}
