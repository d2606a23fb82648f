package com.brisato.lib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BrisatoRecomdTest
{
    private static final String PKG = "com.brisato.lib";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Integer> states = new ArrayList<>();
    private Application app;
    private PushServer server;
    private byte[] apk;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        apk = new byte[6 << 20];
        new Random(7).nextBytes(apk);
        apk[0] = 1;
        Files.write(folder.newFile("game.apk").toPath(), apk);
        Files.copy(getClass().getResourceAsStream("/recomd.png"), folder.getRoot().toPath().resolve("recomd.png"));
        File pushes = folder.newFile("pushes.json");
        Files.write(pushes.toPath(), ("[{gid:'" + PKG + "',id:1,type:1,title:'Hi',content:'News',intent_uri:'brisato://news/1',"
            + "image:'recomd.png'},{gid:'" + PKG + "',id:2,type:4,version_code:2,title:'New',release_note:'1. faster; 2. smaller',"
            + "apk:'game.apk'},{gid:'" + PKG + "',id:3,type:6,channel:'other',apk:'game.apk'}]").getBytes());
        server = new PushServer(pushes);
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PKG).applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putString("brisato.server", server.address);
    }

    @After
    public void tearDown()
    {
        BrisatoRecomd.getBrisatoRecomdService(app).syncCheckComponent(Collections.emptyList());
        server.stop();
    }

    private BrisatoRecomdService service(Context context, boolean isSystem)
    {
        BrisatoRecomdService service = BrisatoRecomd.getBrisatoRecomdService(context);
        service.initialize(isSystem);
        service.setDownalodProcessListener(task -> states.add(task.state));
        return service;
    }

    private static void check(BrisatoRecomdService service) throws Exception
    {
        boolean[] ready = { false };
        service.setServiceReadyListener(() -> ready[0] = true);
        service.startCheckPushData(PKG, PKG);
        waitFor(() -> ready[0]);
    }

    private static void waitFor(BooleanSupplier condition) throws Exception
    {
        for(int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** the game's service, checked, beside the controller service that handles its pushes */
    private BrisatoRecomdService controlledGame(boolean autoRecomdImg) throws Exception
    {
        Robolectric.buildService(ControllerService.class).create();
        BrisatoRecomdService game = service(app, false);
        game.setAutoRecomdImg(autoRecomdImg);
        check(game);
        return game;
    }

    /** starts the update's download and waits until its first part has written something */
    private File startAndCatchMidway(BrisatoRecomdService service) throws Exception
    {
        File file = new File(service.getPkgUnit(PKG).apkDir + "2.apk");
        service.startDownload(service.getUpdateInfo(PKG));
        while(file.length() < apk.length)
            Thread.onSpinWait();
        try(RandomAccessFile raf = new RandomAccessFile(file, "r"))
        {
            while(raf.read() == 0)
                raf.seek(0);
        }
        return file;
    }

    @Test
    public void checkFilesTheGamesPushesOfItsChannel() throws Exception
    {
        BrisatoRecomdService service = service(app, false);
        check(service);
        assertTrue(service.isServiceEnable());
        assertEquals("Hi", service.getAvailablePushData(PKG).title);
        assertEquals(server.address + "/files/game.apk", service.getUpdateInfo(PKG).url);
        assertTrue(service.isExistUpdate() && !service.isExistUpdateForce() && service.isExistRecomdImg());
        assertNull(service.getPushData(3, PKG));
    }

    @Test
    public void unreachableServerLeavesServiceDisabled() throws Exception
    {
        BrisatoRecomdService service = service(app, false);
        server.stop();
        service.startCheckPushData(PKG, PKG);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isServiceEnable());
        assertNull(service.getPkgUnit(PKG));
    }

    @Test
    public void autoCheckedUpdateDownloadsAndInstalls() throws Exception
    {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        BrisatoRecomdService service = service(game, false);
        service.setAutoCheckUpdate(true);
        check(service);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("1. faster\n 2. smaller", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> states.contains(103));
        assertEquals(101, (int) states.get(0));
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        waitFor(() -> server.stats.contains("id=2&behavior=9&gid=" + PKG + "&channel="));
    }

    @Test
    public void corruptDownloadFailsWithToast() throws Exception
    {
        BrisatoRecomdService service = service(app, true);
        check(service);
        Files.write(folder.getRoot().toPath().resolve("game.apk"), new byte[1000]);
        service.installUpdate();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> states.contains(-2));
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void stoppedDownloadResumesItsParts() throws Exception
    {
        BrisatoRecomdService service = service(app, false);
        check(service);
        File file = startAndCatchMidway(service);
        service.stopDownload(service.getUpdateInfo(PKG));
        waitFor(() -> states.contains(-3));
        int asked = server.ranges.size();
        service.startDownload(service.getUpdateInfo(PKG));
        waitFor(() -> states.contains(103));
        assertFalse(server.ranges.subList(asked, server.ranges.size()).stream().anyMatch(r -> r.startsWith("bytes=0-")));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void pauseStopsQuietlyAndResumeGoesOn() throws Exception
    {
        BrisatoRecomdService service = service(app, false);
        check(service);
        File file = startAndCatchMidway(service);
        service.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(states.contains(-3));
        service.resume();
        waitFor(() -> states.contains(103));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void exitStopsDownloadsAndService() throws Exception
    {
        BrisatoRecomdService service = service(app, true);
        check(service);
        startAndCatchMidway(service);
        service.exit();
        waitFor(() -> states.contains(-3));
        assertFalse(service.isServiceEnable());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void messagePushOpensDeepLinkInController() throws Exception
    {
        BrisatoRecomdService game = controlledGame(false);
        game.handlePushData(1, true);
        shadowOf(Looper.getMainLooper()).idle();
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals("brisato://news/1", link.getDataString());
        assertEquals(PKG, link.getStringExtra("package"));
        waitFor(() -> server.stats.contains("id=1&behavior=3&gid=" + PKG + "&channel="));
        assertEquals(2, game.getAvailablePushData(PKG).id);
    }

    @Test
    public void notificationSendsPushWhenTapped() throws Exception
    {
        BrisatoRecomdService game = controlledGame(false);
        game.handlePushData(7, false);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNull(shadowOf(app).getNextStartedActivity());
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("brisato://news/1", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void recommendImageShowsAndItsTapHandlesThePush() throws Exception
    {
        controlledGame(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView image = (ImageView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(image.getDrawable());
        image.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("brisato://news/1", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void showRecomdUIOpensTheHostsMainActivity() throws Exception
    {
        ComponentName main = new ComponentName(PKG, "com.example.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, new IntentFilter("com.brisato.ui.main"));
        service(app, false).showRecomdUI();
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void checksFollowInstalledGamesAndActivePushes() throws Exception
    {
        BrisatoRecomdService service = service(app, false);
        check(service);
        RecomdServiceHost host = (RecomdServiceHost) service;
        PushData update = service.getUpdateInfo(PKG);
        assertEquals(-1, host.checkComponent(update, "com.example.missing"));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PKG).setLongVersionCode(2);
        assertNull(service.getUpdateInfo(PKG));
        host.onPackageChanged(PKG);
        assertEquals(-1, host.checkPushData(update, PKG));
        service.syncCheckComponent(Collections.singletonList("com.example.other"));
        assertNull(service.getPkgUnit(PKG));
        waitFor(() -> service.getPkgUnit("com.example.other") != null);
        service.removeCheckUnit("com.example.other");
        assertNull(service.getPkgUnit("com.example.other"));
    }

    @Test
    public void controllerRunsInTheFirstPackageThatServesIt()
    {
        BrisatoRecomdService service = BrisatoRecomd.getBrisatoRecomdService(app);
        service.startService();
        assertEquals(ControllerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ComponentName other = new ComponentName("com.aaa.game", "com.aaa.game.Controller");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(other);
        shadowOf(app.getPackageManager()).addIntentFilterForService(other, new IntentFilter("com.brisato.controller.service"));
        service.startService();
        assertEquals(ControllerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void chineseLocaleDropsSpacesAndTranslates() throws Exception
    {
        RuntimeEnvironment.setQualifiers("zh");
        BrisatoRecomdService service = service(app, true);
        check(service);
        service.installUpdate();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("1.faster\n2.smaller", shadowOf(dialog).getMessage().toString());
        assertEquals("立即更新", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
