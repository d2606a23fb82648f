/*
 * Robolectric tests that drive the library's recommendation service against a local HTTP push
 * server started for each test. setUp copies a push list, an image and an APK into a temporary
 * folder, serves them, and puts the server's address into the package's 'brisato.server'
 * meta-data. The helpers build a service that logs each download state into states, run a push
 * check and wait for its ready callback, and poll by sleeping and draining the main looper until a
 * condition holds. Each test then checks dialogs, notifications, started activities, recorded stat
 * queries or Range requests. tearDown syncs the checked components to an empty list and stops the
 * server.
 */
package com.brisato.lib.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brisato.lib.controller.ControllerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.PushServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BrisatoRecomdTest
{
    /**
     * Package that most tests check; setUp attaches the server meta-data to its info, and the stat
     * and broadcast helpers send it as gid and game_package.
     */
    private static final String PKG = "com.brisato.lib";
    /**
     * MIME type the tests expect on the install intent of a downloaded APK.
     */
    private static final String APK = "application/vnd.android.package-archive";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Download states in arrival order, appended by the listener that service() sets. The tests
     * wait for 103 where a download should complete, for -2 after the MD5 is made unmatchable, and
     * for -3 after stopDownload or exit.
     */
    private final List<Integer> states = new ArrayList<>();
    private Application app;
    private PushServer server;
    /**
     * Path of the APK the server hands out; midwayDownload overwrites it with a larger random
     * file, and apk keeps the bytes that each downloaded copy is compared against.
     */
    private Path served;
    private byte[] apk;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        Path files = folder.newFolder("files").toPath();
        // The server reads its files from a 'files' folder beside pushes.json, so these copies
        // keep that layout under the temporary root.
        Files.copy(Paths.get("stubs/files/recomd.png"), files.resolve("recomd.png"));
        Files.copy(Paths.get("stubs/files/game.apk"), served = files.resolve("game.apk"));
        Files.copy(Paths.get("stubs/pushes.json"), folder.getRoot().toPath().resolve("pushes.json"));
        apk = Files.readAllBytes(served);
        server = new PushServer(new File(folder.getRoot(), "pushes.json"));
        // The address goes into the package's ApplicationInfo meta-data, which is the only place
        // where setUp hands the server to the library.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PKG).applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putString("brisato.server", server.address);
    }

    @After
    public void tearDown()
    {
        // A sync with an empty list, like the one-item sync in
        // checksFollowInstalledGamesAndActivePushes that drops PKG's unit, removes the units
        // checked during the test before the server stops.
        BrisatoRecomd.getBrisatoRecomdService(app).syncCheckComponent(Collections.emptyList());
        server.stop();
    }

    /**
     * isSystem is passed on to initialize, and every state change of a download task is appended
     * to states.
     */
    private BrisatoRecomdService service(boolean isSystem)
    {
        BrisatoRecomdService service = BrisatoRecomd.getBrisatoRecomdService(app);
        service.initialize(isSystem);
        service.setDownalodProcessListener(task -> states.add(task.state));
        return service;
    }

    /** the game's service beside the controller service that handles its pushes */
    private BrisatoRecomdService controlledGame()
    {
        // Only the create step of Robolectric's service lifecycle runs, and it runs before the
        // game's service is built.
        Robolectric.buildService(ControllerService.class).create();
        return service(false);
    }

    private static void check(BrisatoRecomdService service) throws Exception
    {
        // A one-element array is used because a lambda cannot assign a local variable. The
        // listener is set before startCheckPushData so that a fast answer is not missed.
        boolean[] ready = { false };
        service.setServiceReadyListener(() -> ready[0] = true);
        service.startCheckPushData(PKG, PKG);
        waitFor(() -> ready[0]);
    }

    private static void waitFor(BooleanSupplier condition) throws Exception
    {
        // Polls up to 500 times with 20 ms sleeps, about ten seconds, and drains the main looper
        // in each round so that posted callbacks run. The final assert fails the test if the
        // condition never held.
        for(int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idle()
    {
        // Runs the tasks queued on Robolectric's main looper, so that posted dialogs, broadcast
        // receivers and listeners take effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm()
    {
        // Idles after the click so that the work the click posted runs before the caller checks
        // its result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void stat(long id, int behavior) throws Exception
    {
        // Since contains is used, any channel value may follow; for example stat(2, 9) waits for a
        // query holding 'id=2&behavior=9&gid=com.brisato.lib&channel='.
        waitFor(() -> server.stats.contains("id=" + id + "&behavior=" + behavior + "&gid=" + PKG + "&channel="));
    }

    private Intent started()
    {
        // Consumes the next activity the application started, or gives null when none is queued,
        // so each call checks a single start.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void broadcast(Context sender, Bundle data, String targetPkg)
    {
        // The sender context matters: messageWithoutLinkOpensTheHostsMainActivityOrTheGame sends
        // from another package's context and expects nothing to start.
        sender.sendBroadcast(new Intent("com.brisato.push.notification").putExtra("data", data).putExtra("package", targetPkg)
            .putExtra("game_package", PKG));
        idle();
    }

    private static File updateApk(BrisatoRecomdService service)
    {
        // apkDir is joined by plain concatenation, so the path is apkDir directly followed by
        // '2.apk'.
        return new File(service.getPkgUnit(PKG).apkDir + "2.apk");
    }

    /** a checked service whose update of 6 MB is downloading: its first part has written something */
    private BrisatoRecomdService midwayDownload(boolean isSystem) throws Exception
    {
        // 6 << 20 is 6 MiB. The fixed seed 7 keeps the bytes the same on every run, and byte 0 is
        // forced to 1 so that the read loop below can tell when the first byte has been written.
        apk = new byte[6 << 20];
        new Random(7).nextBytes(apk);
        apk[0] = 1;
        Files.write(served, apk);
        BrisatoRecomdService service = service(isSystem);
        check(service);
        service.startDownload(service.getUpdateInfo(PKG));
        // The file reaching its full length does not by itself mean its data has arrived, so the
        // loop below rereads byte 0 until it is no longer zero.
        while(updateApk(service).length() < apk.length)
            Thread.onSpinWait();
        try(RandomAccessFile raf = new RandomAccessFile(updateApk(service), "r"))
        {
            while(raf.read() == 0)
                raf.seek(0);
        }
        return service;
    }

    @Test
    public void checkFilesTheGamesPushesOfItsChannelUnlessServerIsUnreachable() throws Exception
    {
        BrisatoRecomdService service = service(false);
        // The server returns a push that has a channel only when the query names that channel, so
        // 'forced' selects the required update along with the pushes that have no channel.
        service.setChannelCode("forced");
        check(service);
        assertTrue(service.isServiceEnable());
        assertEquals("Required update", service.getAvailablePushData(PKG).title);
        assertEquals("New version", service.getPushData(2, PKG).title);
        assertNull(service.getPushData(3, PKG));
        assertTrue(service.isExistUpdateForce());
        service.addStatItem(1, 3);
        waitFor(() -> server.stats.contains("id=1&behavior=3&gid=" + PKG + "&channel=forced"));
        // Once the server has stopped, no ready callback is awaited; a fixed half-second sleep
        // plus an idle gives the failed check time to finish before isServiceEnable is read.
        server.stop();
        BrisatoRecomdService unreached = service(false);
        unreached.startCheckPushData(PKG, PKG);
        Thread.sleep(500);
        idle();
        assertFalse(unreached.isServiceEnable());
    }

    @Test
    public void checksFollowInstalledGamesAndActivePushes() throws Exception
    {
        BrisatoRecomdService service = service(false);
        check(service);
        // The service object also implements RecomdServiceHost, whose check methods answer -1 in
        // each rejected case below.
        RecomdServiceHost host = (RecomdServiceHost) service;
        PushData message = service.getPushData(1, PKG), update = service.getUpdateInfo(PKG);
        // A package name that was never added to Robolectric's package manager gives -1.
        assertEquals(-1, host.checkComponent(message, "com.example.missing"));
        host.setPushDataState(1, false);
        assertEquals(-1, host.checkPushData(message, PKG));
        // Raising the installed version code to 2 makes the update answer -1, and a package-added
        // broadcast then clears its active flag.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PKG).setLongVersionCode(2);
        assertEquals(-1, host.checkComponent(update, PKG));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
        idle();
        assertFalse(update.active);
        // A sync with a list that lacks PKG drops PKG's unit at once, but the new package's unit
        // appears only later, hence the wait.
        service.syncCheckComponent(Collections.singletonList("com.example.other"));
        assertNull(service.getPkgUnit(PKG));
        waitFor(() -> service.getPkgUnit("com.example.other") != null);
        service.removeCheckUnit("com.example.other");
        assertNull(service.getPkgUnit("com.example.other"));
    }

    @Test
    public void autoCheckedUpdateDownloadsAndInstalls() throws Exception
    {
        BrisatoRecomdService service = service(false);
        // With automatic checks on, the check itself raises the update dialog. Confirming it shows
        // a progress dialog that reads 100 once 103 arrives, then an install intent for a file
        // equal to the served APK, and a stat of id 2 with behavior 9.
        service.setAutoCheckUpdate(true);
        check(service);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version", shadowOf(dialog).getTitle().toString());
        assertEquals("1. faster\n 2. smaller", shadowOf(dialog).getMessage().toString());
        assertEquals("Update now", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> states.contains(103));
        assertEquals(100, progress.getProgress());
        Intent install = started();
        assertEquals(APK, install.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        stat(2, 9);
    }

    @Test
    public void apkNotMatchingItsMd5IsFetchedAgainOrFailsInChinese() throws Exception
    {
        // The Chinese qualifier changes the expected release-note text and the failure toast.
        RuntimeEnvironment.setQualifiers("zh");
        BrisatoRecomdService service = service(true);
        check(service);
        // A 1000-byte zero file under the update's name does not match the update's MD5, so
        // isApkReady is false and installUpdate asks before fetching it again.
        Files.write(updateApk(service).toPath(), new byte[1000]);
        assertFalse(service.getPkgUnit(PKG).isApkReady(service.getUpdateInfo(PKG)));
        service.installUpdate();
        assertEquals("1.faster\n2.smaller", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        waitFor(() -> states.contains(103));
        // The server sends the MD5 as 32 hex digits, so '0' never equals the digest of the
        // downloaded file; the next fetch ends in -2 and a toast.
        service.getUpdateInfo(PKG).md5 = "0";
        service.installUpdate();
        confirm();
        waitFor(() -> states.contains(-2));
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pausedOrStoppedDownloadResumesItsParts() throws Exception
    {
        BrisatoRecomdService service = midwayDownload(false);
        // Pausing must not stop the running task, so no -3 appears. asked records how many Range
        // requests came before the restart, so only the later ones are checked for starting at 0.
        service.pause();
        idle();
        assertFalse(states.contains(-3));
        int asked = server.ranges.size();
        service.resume();
        service.stopDownload(service.getUpdateInfo(PKG));
        waitFor(() -> states.contains(-3));
        service.startDownload(service.getUpdateInfo(PKG));
        waitFor(() -> states.contains(103));
        assertFalse(server.ranges.subList(asked, server.ranges.size()).stream().anyMatch(r -> r.startsWith("bytes=0-")));
        assertArrayEquals(apk, Files.readAllBytes(updateApk(service).toPath()));
    }

    @Test
    public void exitStopsDownloadsAndService() throws Exception
    {
        // Uses the isSystem variant: exit must stop the running download with -3, disable the
        // service and leave the application with no registered receivers.
        BrisatoRecomdService service = midwayDownload(true);
        service.exit();
        waitFor(() -> states.contains(-3));
        assertFalse(service.isServiceEnable());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void messagePushOpensItsLinkFromItsNotificationOrAtOnce() throws Exception
    {
        BrisatoRecomdService game = controlledGame();
        game.setIconResource(android.R.drawable.star_on);
        check(game);
        // With false, push 7 is only posted as a notification with the icon set above, and nothing
        // starts until its content intent is sent.
        game.handlePushData(7, false);
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(android.R.drawable.star_on, notification.getSmallIcon().getResId());
        assertNull(started());
        notification.contentIntent.send();
        idle();
        assertEquals("brisato://news/1", started().getDataString());
        assertEquals(2, game.getAvailablePushData(PKG).id);
        ((RecomdServiceHost) game).setPushDataState(1, true);
        game.handlePushData(1, true);
        idle();
        assertEquals("brisato://news/1", started().getDataString());
        stat(1, 3);
    }

    @Test
    public void appPushDownloadsThenInstallsWhenReady() throws Exception
    {
        BrisatoRecomdService game = controlledGame();
        game.setChannelCode("apps");
        check(game);
        game.handlePushData(1, true);
        idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // peekNextStartedActivity leaves the start queued, so started() on the next line can still
        // read it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(APK, started().getType());
        ((RecomdServiceHost) game).setPushDataState(3, true);
        game.handlePushData(1, true);
        idle();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals(APK, started().getType());
        // The broadcast carries push 2 as a Bundle sent by the application itself and aimed at
        // PKG; the resulting start names a file ending in /2.apk.
        broadcast(app, game.getPushData(2, PKG).toBundle(), PKG);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(started().getDataString().endsWith("/2.apk"));
    }

    @Test
    public void recommendImageShowsAndItsTapHandlesThePush() throws Exception
    {
        BrisatoRecomdService game = controlledGame();
        game.setAutoRecomdImg(true);
        check(game);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The image is the first child of the dialog's content view, and tapping it closes the
        // dialog and opens push 1's link.
        ImageView image = (ImageView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(image.getDrawable());
        image.performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("brisato://news/1", started().getDataString());
    }

    @Test
    public void messageWithoutLinkOpensTheHostsMainActivityOrTheGame() throws Exception
    {
        BrisatoRecomdService game = controlledGame();
        check(game);
        Bundle message = game.getPushData(1, PKG).toBundle();
        // Without intent_uri the message has no link. The broadcast aimed at another package and
        // the one sent before push 1 is re-activated both start nothing.
        message.remove("intent_uri");
        broadcast(app, message, "com.example.other");
        broadcast(app, message, PKG);
        assertNull(started());
        ((RecomdServiceHost) game).setPushDataState(1, true);
        // PKG gets a launcher activity, and a second package is registered whose broadcast, sent
        // from its own context, starts nothing.
        ComponentName activity = new ComponentName(PKG, "com.example.Game");
        IntentFilter launch = new IntentFilter(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, launch);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.aaa.game", "A"));
        broadcast(app.createPackageContext("com.aaa.game", 0), message, PKG);
        assertNull(started());
        // Sent from the application itself, the same message now starts the launcher's main action
        // and records behavior 5.
        broadcast(app, message, PKG);
        assertEquals(Intent.ACTION_MAIN, started().getAction());
        stat(1, 5);
        // Once PKG's activity also answers 'com.brisato.ui.main', showRecomdUI starts that action.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, new IntentFilter("com.brisato.ui.main"));
        game.showRecomdUI();
        assertEquals("com.brisato.ui.main", started().getAction());
        ((RecomdServiceHost) game).setPushDataState(1, true);
        // The '#'-separated key=value pairs become extras: brisato=2 gives op 2, gameid=7 gives
        // gameId 7 and customid=9 gives customId 9.
        message.putString("release_note", "brisato=2#gameid=7#customid=9");
        broadcast(app, message, PKG);
        Intent ui = started();
        assertEquals(2, ui.getIntExtra("op", 0));
        assertEquals(7, ui.getLongExtra("gameId", 0));
        assertEquals(9, ui.getLongExtra("customId", 0));
    }

    @Test
    public void controllerRunsInTheFirstPackageThatServesIt()
    {
        BrisatoRecomdService service = BrisatoRecomd.getBrisatoRecomdService(app);
        // The first call starts this package's ControllerService. After another package also
        // serves 'com.brisato.controller.service', a second call stops the local service.
        service.startService();
        assertEquals(ControllerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ComponentName other = new ComponentName("com.aaa.game", "com.aaa.game.Controller");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(other);
        shadowOf(app.getPackageManager()).addIntentFilterForService(other, new IntentFilter("com.brisato.controller.service"));
        service.startService();
        assertEquals(ControllerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
