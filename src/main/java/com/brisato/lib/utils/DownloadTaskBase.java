package com.brisato.lib.utils;

import android.os.Bundle;

import java.io.File;

/** a download: a whole file or one part of it, and the state that it reports */
public abstract class DownloadTaskBase implements Runnable
{
    public volatile boolean running = false;
    public volatile boolean stopRequested = false;
    /** the length of the file as it stands: the service sizes it to the whole download before it makes parts */
    public long fileSize = 0;
    public String token = null;
    /** 3: an apk */
    public int taskType = 0;
    public int state = 0;
    public int progress = 0;
    public String filePath = null;
    public long packageId = 0;

    public DownloadTaskBase(int id, String url, String dir, String name, long packageId)
    {
        File file = new File(dir, name);
        this.filePath = file.getAbsolutePath();
        this.fileSize = file.length();
        this.packageId = packageId;
    }

    public void requestStop()
    {
        stopRequested = true;
    }

    public Bundle getBundle()
    {
        Bundle bundle = new Bundle();
        bundle.putString("token", token);
        bundle.putInt("task_type", taskType);
        bundle.putInt("state", state);
        bundle.putInt("progress", progress);
        bundle.putString("file_path", filePath);
        bundle.putLong("file_size", fileSize);
        bundle.putLong("package_id", packageId);
        return bundle;
    }

    /** readable by all, for the package installer */
    public static void grantPermission(File file)
    {
        file.setReadable(true, false);
        if(file.isDirectory())
            file.setExecutable(true, false);
    }
}
