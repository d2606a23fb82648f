/*
 * Runs one Job thread per push download, keyed by the push's token, so a second start for the same
 * push is ignored. A Job sizes the target file with a HEAD request, splits it into three
 * DownloadTask ranges on their own threads, retries the parts that are unfinished and checks the
 * MD5 at the end. A stop saves each part's bundle in kept, and the next start of that token
 * resumes from those positions. Each state is posted as a copy to the service on the main thread,
 * unless the stop was silent.
 */
package com.brisato.lib.utils;

import android.os.Bundle;

import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** downloads the apks of pushes in resumable parts and reports each state on the main thread */
final class DownloadService
{
    private static final int PARTS = 3;

    private final BrisatoRecomdServiceImpl service;
    /**
     * A token stays here from start until its Job's run ends; its presence is what blocks
     * duplicate starts.
     */
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    /** the parts of stopped downloads, by token */
    private final Map<String, List<Bundle>> kept = new ConcurrentHashMap<>();
    /**
     * Filled by pauseAll and emptied by resumeAll.
     */
    private final List<PushData> paused = new ArrayList<>();

    DownloadService(BrisatoRecomdServiceImpl service)
    {
        this.service = service;
    }

    public void startDownload(PushData data)
    {
        if(jobs.containsKey(data.getToken()))
            return;

        // Needs a unit for the push's game; apkFile picks the target path.
        Job job = new Job(data, service.getPkgUnit(data.packageName).apkFile(data));
        jobs.put(job.token, job);
        job.worker = new Thread(job);
        job.worker.start();
    }

    public void stopDownload(PushData data)
    {
        // An unknown token does nothing; otherwise this blocks until the job's thread ends.
        stop(jobs.get(data.getToken()), false);
    }

    private void stop(Job job, boolean silent)
    {
        if(job != null)
        {
            // silent is set before the stop request so that run sees it when it decides whether to
            // send the final report.
            job.silent = silent;
            job.requestStop();
            try
            {
                // The job itself waits for all its part threads, so this returns only after every
                // thread of the download has ended.
                job.worker.join();
            }
            catch(InterruptedException e) {}
        }
    }

    /** stops the running downloads, keeping their parts, with no report */
    void pauseAll()
    {
        // Finished jobs remove themselves during this loop, which ConcurrentHashMap iteration
        // tolerates.
        for(Job job : jobs.values())
        {
            // The push is remembered so resumeAll restarts it, and kept holds its parts, so the
            // restart continues from them.
            paused.add(job.data);
            stop(job, true);
        }
    }

    void resumeAll()
    {
        for(PushData data : paused)
            startDownload(data);
        paused.clear();
    }

    void stopAll()
    {
        // Not silent, so each stopped job reports -3.
        for(Job job : jobs.values())
            stop(job, false);
    }

    /** the whole-file download of one push */
    private final class Job extends DownloadTaskBase
    {
        final PushData data;
        final List<DownloadTask> parts = new ArrayList<>();
        Thread worker = null;
        volatile boolean silent = false;

        Job(PushData data, File file)
        {
            // fileSize starts as the current length of the target; on a resume the file was
            // already set to its full length, so that length is the size.
            super((int) data.id, data.url, file.getParent(), file.getName(), data.id);
            this.data = data;
            this.token = data.getToken();
            this.taskType = 3;
        }

        @Override
        public void requestStop()
        {
            // Holding parts makes stopping and part creation exclusive: parts made after this see
            // stopRequested, and parts made before are told to stop.
            synchronized(parts)
            {
                super.requestStop();
                for(DownloadTask part : parts)
                    part.requestStop();
            }
        }

        @Override
        public void run()
        {
            running = true;
            // Stays -2 when an exception is thrown, so any error is reported as failed.
            int end = -2;
            report(101);
            try
            {
                // Takes the parts saved by an earlier stop, or null for a fresh download.
                end = download(kept.remove(token));
            }
            catch(Exception e)
            {
                GlobalLog.e("DOWNLOAD FAILED: " + token + " " + e);
            }
            running = false;
            // The token is freed before the final report, so a listener can start the same push
            // again.
            jobs.remove(token);
            if(!silent)
                report(end);
        }

        private int download(List<Bundle> resumed) throws Exception
        {
            File file = new File(filePath);
            if(resumed == null)
            {
                HttpURLConnection connection = (HttpURLConnection) new URL(data.url).openConnection();
                connection.setConnectTimeout(10000);
                // The HEAD length sizes the file up front so each part can write its own range at
                // the right offset.
                connection.setRequestMethod("HEAD");
                fileSize = connection.getContentLengthLong();
                connection.disconnect();
                try(RandomAccessFile raf = new RandomAccessFile(file, "rw"))
                {
                    raf.setLength(fileSize);
                }
            }

            synchronized(parts)
            {
                // A stop that came before any parts were made returns stopped and puts the resumed
                // parts back, so no progress is lost.
                if(stopRequested)
                {
                    if(resumed != null)
                        kept.put(token, resumed);
                    return -3;
                }
                for(int i = 0; resumed == null && i < PARTS; i++)
                {
                    // Example: fileSize 10 gives ranges 0–2, 3–5 and 6–10; the first parts end at
                    // an inclusive last byte, the last part at fileSize itself.
                    long last = i == PARTS - 1 ? fileSize : fileSize * (i + 1) / PARTS - 1;
                    parts.add(new DownloadTask(i, data.id, data.url, file, fileSize * i / PARTS, last));
                }
                for(int i = 0; resumed != null && i < resumed.size(); i++)
                {
                    Bundle b = resumed.get(i);
                    long last = b.getLong("end_position");
                    // A complete part restarts at its end; otherwise it continues after the bytes
                    // it had written.
                    long start = b.getBoolean("compelte") ? last : b.getLong("start_position") + b.getLong("download_size");
                    parts.add(new DownloadTask(b.getInt("id"), data.id, b.getString("down_url"), file, start, last));
                }
            }

            // Each round starts only the unfinished parts and waits for all of them.
            while(true)
            {
                List<Thread> threads = new ArrayList<>();
                for(DownloadTask part : parts)
                {
                    if(!part.complete)
                    {
                        Thread thread = new Thread(part);
                        thread.start();
                        threads.add(thread);
                    }
                }
                for(Thread thread : threads)
                {
                    do
                    {
                        // Waking every 300 ms sends a progress report (102) while the part thread
                        // runs.
                        thread.join(300);
                        progress = progress();
                        report(102);
                    }
                    while(thread.isAlive());
                }

                if(stopRequested)
                {
                    // After a stop, the bundle of every part, finished or not, is saved under the
                    // token for the next start.
                    List<Bundle> bundles = new ArrayList<>();
                    for(DownloadTask part : parts)
                        bundles.add(part.getBundle());
                    kept.put(token, bundles);
                    return -3;
                }

                boolean done = true;
                for(DownloadTask part : parts)
                {
                    if(!part.complete)
                    {
                        // Each unfinished part spends one retry per round; a single part out of
                        // retries fails the whole download.
                        if(part.retryTimes-- <= 0)
                            return -2;
                        done = false;
                    }
                }
                if(done)
                    return PackageUnit.isApkValid(data, file) ? 103 : -2;
            }
        }

        /** the percent of the file that the parts hold */
        private int progress()
        {
            long left = 0;
            for(DownloadTask part : parts)
            {
                Bundle b = part.getBundle();
                long last = b.getLong("end_position");
                if(!b.getBoolean("compelte"))
                    left += last - b.getLong("start_position") - b.getLong("download_size") + (last == fileSize ? 0 : 1);
            }
            // Math.max avoids dividing by zero for an empty file. Example: size 10 with 4 bytes
            // left gives 60.
            return (int) (100 - 100 * left / Math.max(fileSize, 1));
        }

        /** a copy of this state reaches the service on the main thread */
        private void report(int state)
        {
            // A separate Job carries the state, so the main thread reads fixed values while this
            // job keeps changing; its fileSize is the file's length at this moment.
            Job copy = new Job(data, new File(filePath));
            copy.state = this.state = state;
            copy.progress = progress;
            service.handler.post(() -> service.onDownloadState(copy));
        }
    }
}
