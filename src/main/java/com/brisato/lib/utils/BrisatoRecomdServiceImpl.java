/*
 * Fetches each game's pushes from the server named in the host app's meta-data and keeps them as
 * PackageUnits in a process-wide map keyed by package. That map answers push queries and backs the
 * stats, dialogs, notifications and downloads. A check runs on a new thread: it saves push images
 * into the unit, stores the unit, then posts onChecked to the main thread, which sets enabled,
 * calls the ready listener and may show an update or the recommend image. DownloadService reports
 * download states back through onDownloadState to UpdateManager and the listener. initialize must
 * run before exit, pause, resume or any download call.
 */
package com.brisato.lib.utils;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.controller.ServiceHelper;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** the push data of the games from the push server: updates, messages, recommendations, their downloads and stats */
final class BrisatoRecomdServiceImpl implements BrisatoRecomdService, RecomdServiceHost
{
    /** stat behaviour of a tap on the recommend image */
    static final int STAT_IMG_CLICKED = 2;

    /** once per process, so the controller service's instance sees what the game's instance fetched */
    private static final Map<String, PackageUnit> units = new ConcurrentHashMap<>();

    private final Context context;
    /**
     * Main-thread handler: check and DownloadService post their results through it, so listeners
     * and dialogs run on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    private DownloadService downloadService = null;
    private UpdateManager updateManager = null;
    private ServiceReadyListener readyListener = null;
    private DownloadProcessListener downloadListener = null;
    /**
     * Becomes true only after a check succeeds; a failed fetch leaves it false, and exit clears
     * it.
     */
    private volatile boolean enabled = false;
    private boolean autoCheckUpdate = false;
    private boolean autoRecomdImg = false;
    private int iconResource = android.R.drawable.sym_def_app_icon;
    /**
     * channelCode and versionId go into every push query, so they must be set before
     * startCheckPushData; a null channel is sent as an empty value.
     */
    private String channelCode = "";
    private int versionId = 0;
    /**
     * The game of the last startCheckPushData; the recommend image, handlePushData and the stat
     * fallback all work on this game only.
     */
    private String gid = null;

    BrisatoRecomdServiceImpl(Context context)
    {
        this.context = context;
    }

    @Override
    public void initialize()
    {
        initialize(false);
    }

    @Override
    public void initialize(boolean isSystem)
    {
        // DownloadService is made first because UpdateManager takes it along with this host.
        downloadService = new DownloadService(this);
        updateManager = new UpdateManager(context, downloadService, this, isSystem);
    }

    @Override
    public void startService()
    {
        BrisatoRecomd.initConfigService(context);
    }

    @Override
    public void exit()
    {
        // The update manager stops first, then downloads; stopAll joins each job thread, so exit
        // blocks until running downloads have ended.
        updateManager.exit();
        downloadService.stopAll();
        enabled = false;
    }

    @Override
    public void startCheckPushData(String srcPkg, String gid)
    {
        // Stored before the request so that later calls use this game even while the fetch is
        // still pending.
        this.gid = gid;
        check(srcPkg, gid);
    }

    /** asks the server for the pushes of the game on a background thread and files them in its unit */
    private void check(String srcPkg, String game)
    {
        new Thread(() ->
        {
            try
            {
                // Example: src a.b, gid c.d, an empty channel and version 3 give
                // /push?src=a.b&gid=c.d&channel=&version=3.
                String query = "/push?src=" + encode(srcPkg) + "&gid=" + encode(game) + "&channel=" + encode(channelCode)
                    + "&version=" + versionId;
                // The body must be a JSON array; anything else throws, and the check is only
                // logged and dropped.
                JSONArray pushes = new JSONArray(fetch(server() + query, null));
                // A new unit on every check, so a repeated check replaces the old pushes
                // wholesale, including their active flags.
                PackageUnit unit = new PackageUnit(context, game);
                for(int i = 0; i < pushes.length(); i++)
                {
                    PushData data = PushData.fromJson(pushes.getJSONObject(i));
                    // Every push is tagged with the checked game, overriding any package_name sent
                    // by the server; getToken and the stats depend on this.
                    data.packageName = game;
                    if(data.img != null && data.img.length() > 0)
                        fetch(data.img, unit.imgFile(data));
                    unit.pushList.add(data);
                }
                // The unit becomes visible only after all of its pushes are added, so readers
                // never see it half filled.
                units.put(game, unit);
                // Also runs for checks that syncCheckComponent starts for other games.
                handler.post(this::onChecked);
            }
            catch(Exception e)
            {
                GlobalLog.e("CHECK PUSH DATA FAILED: " + game + " " + e);
            }
        }).start();
    }

    private void onChecked()
    {
        enabled = true;
        if(readyListener != null)
            readyListener.onServiceReady();

        // An update comes first: the recommend image is shown only when no update dialog is due.
        if(autoCheckUpdate && isExistUpdate())
            installUpdate();
        else if(autoRecomdImg && isExistRecomdImg())
            showRecomdImg();
    }

    /** the push server's address: meta-data brisato.server of the host app */
    private String server() throws PackageManager.NameNotFoundException
    {
        // Read again on every request; the lookup exception and any network failure go to check or
        // addStatItem, which log them.
        return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
            .metaData.getString("brisato.server");
    }

    private static String encode(String value) throws Exception
    {
        // A null value becomes an empty parameter rather than the text null.
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    /** the body of the url, also written to the file when there is one */
    private static String fetch(String url, File file) throws Exception
    {
        // The whole body is buffered first, so the file is opened only after a complete read; a
        // failed read leaves any earlier file untouched.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Only the connect wait is bounded, at 10 s; no read timeout is set.
        connection.setConnectTimeout(10000);
        try(InputStream in = connection.getInputStream())
        {
            byte[] buffer = new byte[10240];
            for(int n; (n = in.read(buffer)) >= 0; )
                out.write(buffer, 0, n);
        }
        finally
        {
            // Runs even when reading fails.
            connection.disconnect();
        }

        if(file != null)
        {
            try(FileOutputStream fos = new FileOutputStream(file))
            {
                out.writeTo(fos);
            }
        }
        return out.toString("UTF-8");
    }

    @Override
    public void syncCheckComponent(List pkgList)
    {
        // Drops the units of games that are no longer listed, then checks each listed game that
        // has no unit, sending this app's package as the source; the map is shared by every
        // instance in the process.
        units.keySet().retainAll(pkgList);
        for(Object pkg : pkgList)
        {
            // A game whose check is still running has no unit yet, so it is requested again.
            if(!units.containsKey(pkg))
                check(context.getPackageName(), (String) pkg);
        }
    }

    @Override
    public void removeCheckUnit(String pkg)
    {
        units.remove(pkg);
    }

    @Override
    public void setServiceReadyListener(ServiceReadyListener listener)
    {
        this.readyListener = listener;
    }

    @Override
    public boolean isServiceEnable()
    {
        return enabled;
    }

    @Override
    public PackageUnit getPkgUnit(String pkg)
    {
        // ConcurrentHashMap rejects null keys, hence the guard.
        return pkg == null ? null : units.get(pkg);
    }

    @Override
    public String getGid()
    {
        return gid;
    }

    @Override
    public PushData getPushData(long id, String gid)
    {
        for(PushData data : pushes(gid))
        {
            if(data.id == id)
                return data;
        }
        return null;
    }

    private List<PushData> pushes(String pkg)
    {
        PackageUnit unit = getPkgUnit(pkg);
        // An unknown game gives an empty list, so callers iterate without a null check.
        return unit == null ? Collections.emptyList() : unit.pushList;
    }

    private PushData findPush(long id)
    {
        // When an id is found in several games, the first one in the map's iteration order wins,
        // and that order is not fixed.
        for(String pkg : units.keySet())
        {
            PushData data = getPushData(id, pkg);
            if(data != null)
                return data;
        }
        return null;
    }

    @Override
    public PushData getAvailablePushData(String mainPkg)
    {
        return firstPush(mainPkg, false);
    }

    @Override
    public PushData getUpdateInfo(String mainPkg)
    {
        return firstPush(mainPkg, true);
    }

    /** the game's first push, of any type or an update, that passes the checks */
    private PushData firstPush(String pkg, boolean update)
    {
        for(PushData data : pushes(pkg))
        {
            // With update true, only types 4 and 5 qualify; a push must also still be active and
            // be accepted by checkComponent. Example: installed version 10 against a push for 12
            // passes, while an installed 12 fails.
            if((!update || data.type == 4 || data.type == 5) && checkPushData(data, pkg) >= 0 && checkComponent(data, pkg) >= 0)
                return data;
        }
        return null;
    }

    @Override
    public int checkPushData(PushData data, String gid)
    {
        PushData filed = getPushData(data.id, gid);
        // The push is looked up by id in the stored list, so a copy rebuilt from a Bundle is
        // judged by the stored active flag, not by its own.
        return filed != null && filed.active ? 0 : -1;
    }

    @Override
    public int checkComponent(PushData data, String gid)
    {
        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(gid, 0);
            // Non-update pushes pass whenever the game is installed; a game that isn't installed
            // fails every push.
            return (data.type == 4 || data.type == 5) && info.getLongVersionCode() >= data.versionCode ? -1 : 0;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return -1;
        }
    }

    @Override
    public void setPushDataState(long id, boolean active)
    {
        // Changes the stored object, so later firstPush calls see the new flag.
        PushData data = findPush(id);
        if(data != null)
            data.active = active;
    }

    @Override
    public void onPackageChanged(String pkg)
    {
        // Turns off the pushes that the game's current install has made obsolete; a removed game
        // turns off all of them.
        for(PushData data : pushes(pkg))
        {
            if(checkComponent(data, pkg) < 0)
                data.active = false;
        }
    }

    @Override
    public void addStatItem(long id, int behavior)
    {
        PushData data = findPush(id);
        // A stat for an unknown id is still sent, under the current gid.
        String game = data != null ? data.packageName : gid;
        // Fire and forget on its own thread; the response body is discarded and failures are only
        // logged.
        new Thread(() ->
        {
            try
            {
                fetch(server() + "/stat?id=" + id + "&behavior=" + behavior + "&gid=" + encode(game) + "&channel="
                    + encode(channelCode), null);
            }
            catch(Exception e)
            {
                GlobalLog.e("STAT FAILED: " + id + " " + e);
            }
        }).start();
    }

    @Override
    public boolean isExistUpdate()
    {
        // Updates are looked up for this app's own package, not for gid.
        return getUpdateInfo(context.getPackageName()) != null;
    }

    @Override
    public boolean isExistUpdateForce()
    {
        PushData update = getUpdateInfo(context.getPackageName());
        return update != null && update.type == 5;
    }

    @Override
    public void installUpdate()
    {
        PushData update = getUpdateInfo(context.getPackageName());
        if(update != null)
            updateManager.showUpdateDialog(update, true);
    }

    @Override
    public boolean isExistRecomdImg()
    {
        PushData data = getAvailablePushData(gid);
        // A found push implies that gid has a unit, so getPkgUnit isn't null here; the image file
        // must also exist on disk.
        return data != null && getPkgUnit(gid).imgFile(data).exists();
    }

    @Override
    public void showRecomdUI()
    {
        UpdateManager.launchActivity(context, ServiceHelper.getActivityIntent(context, "com.brisato.ui.main"));
    }

    @Override
    public void showRecomdImg()
    {
        PushData data = getAvailablePushData(gid);
        if(data == null)
            return;

        ImageView image = new ImageView(context);
        // Decodes the image file that the check saved.
        image.setImageBitmap(BitmapFactory.decodeFile(getPkgUnit(gid).imgFile(data).getAbsolutePath()));
        Dialog dialog = new Dialog(context);
        dialog.setContentView(image);
        // A tap closes the dialog and handles the push with openUI true, which sends stat 2 and
        // broadcasts.
        image.setOnClickListener(view ->
        {
            dialog.dismiss();
            handlePushData(STAT_IMG_CLICKED, true);
        });
        // In system-window mode the dialog becomes a system alert, which a dialog needs when its
        // context is not an activity.
        if(updateManager.systemWindow)
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    @Override
    public void startDownload(PushData data)
    {
        downloadService.startDownload(data);
    }

    @Override
    public void stopDownload(PushData data)
    {
        downloadService.stopDownload(data);
    }

    void onDownloadState(DownloadTaskBase task)
    {
        // UpdateManager sees each state before the app's listener; both run on the main thread
        // because DownloadService posts through the handler.
        updateManager.handleDownloadState(task);
        if(downloadListener != null)
            downloadListener.onDownloadProcess(task);
    }

    @Override
    public void handlePushData(int behavior, boolean openUI, String targetPkg)
    {
        // Always acts on the first available push of gid; with no such push, nothing is sent or
        // shown.
        PushData data = getAvailablePushData(gid);
        if(data == null)
            return;

        // The stat is sent in both branches below.
        addStatItem(data.id, behavior);
        // The push travels as a Bundle, which PushData(Bundle) can rebuild.
        Intent intent = new Intent("com.brisato.push.notification").putExtra("data", data.toBundle())
            .putExtra("package", targetPkg).putExtra("game_package", gid);
        if(openUI)
        {
            // With openUI the broadcast goes out at once and no notification is posted.
            context.sendBroadcast(intent);
            return;
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists is allowed and only updates it, so this can run
        // on every call.
        nm.createNotificationChannel(new NotificationChannel("brisato", "Brisato", NotificationManager.IMPORTANCE_DEFAULT));
        // The push id serves as both the request code and the notification id, so a later post for
        // the same push replaces the earlier one and, with FLAG_UPDATE_CURRENT, its extras; the
        // int cast keeps only the low 32 bits of the id.
        PendingIntent pi = PendingIntent.getBroadcast(context, (int) data.id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nm.notify((int) data.id, new Notification.Builder(context, "brisato").setSmallIcon(iconResource)
            .setContentTitle(data.title).setContentText(data.content).setContentIntent(pi).setAutoCancel(true).build());
    }

    @Override
    public void handlePushData(int behavior, boolean openUI)
    {
        // By default the target package is this app.
        handlePushData(behavior, openUI, context.getPackageName());
    }

    @Override
    public void setDownalodProcessListener(DownloadProcessListener listener)
    {
        this.downloadListener = listener;
    }

    @Override
    public void setAutoCheckUpdate(boolean autoCheckUpdate)
    {
        this.autoCheckUpdate = autoCheckUpdate;
    }

    @Override
    public void setAutoRecomdImg(boolean autoRecomdImg)
    {
        this.autoRecomdImg = autoRecomdImg;
    }

    @Override
    public void setIconResource(int resId)
    {
        this.iconResource = resId;
    }

    @Override
    public void setChannelCode(String channelCode)
    {
        this.channelCode = channelCode;
    }

    @Override
    public void setVersionId(int versionId)
    {
        this.versionId = versionId;
    }

    @Override
    public void pause()
    {
        // Stops every running download silently; their parts are kept for resume.
        downloadService.pauseAll();
    }

    @Override
    public void resume()
    {
        // Restarts the paused pushes, which continue from their kept parts.
        downloadService.resumeAll();
    }
}
