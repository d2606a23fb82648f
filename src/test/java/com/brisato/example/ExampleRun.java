/*
 * Drives the library end to end under Robolectric. It starts a local PushServer built from
 * stubs/pushes.json, points the app's brisato.server meta-data at it, launches GameActivity, waits
 * for the update dialog and accepts it, then prints the install intent that follows. Download
 * states are printed through the listener along the way.
 */
package com.brisato.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.brisato.lib.utils.BrisatoRecomdService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.PushServer;

import java.io.File;

/** not a test: runs GameActivity against the push server stand-in and prints what the library did */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun
{
    @Test
    public void run() throws Exception
    {
        PushServer server = new PushServer(new File("stubs/pushes.json"));
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The meta-data must be in place before the activity starts, because the service reads the
        // server address from it on every request.
        ApplicationInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .getInternalMutablePackageInfo(pkg).applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putString("brisato.server", server.address);

        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        BrisatoRecomdService service = game.get().service;
        service.setDownalodProcessListener(task -> System.out.println("download " + task.state + ": " + task.progress + "%"));
        // Pushes arrive on a background thread and are posted to the main looper, so the loop
        // sleeps and drains the looper until a dialog shows.
        while(ShadowAlertDialog.getLatestAlertDialog() == null)
            idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("pushes: " + service.getAvailablePushData(pkg).title + ", " + service.getUpdateInfo(pkg).title
            + "\nupdate dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download runs on worker threads; idling lets their posted state reports run until an
        // activity start is recorded.
        while(shadowOf(game.get()).peekNextStartedActivity() == null)
            idle();
        Intent install = shadowOf(game.get()).getNextStartedActivity();
        System.out.println("install: " + install.getAction() + " " + install.getType() + " " + install.getDataString());
        // The activity is destroyed while the server still answers, then the server is stopped.
        game.pause().stop().destroy();
        server.stop();
    }

    private static void idle() throws InterruptedException
    {
        // The sleep gives background threads time to work; idle then runs whatever they posted to
        // the main looper.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
