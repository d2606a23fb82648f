/*
 * Wires the library's recommendation service into an activity's lifecycle: onCreate sets the
 * channel, version, notification icon and automatic update checks before initialize, startService
 * and the push check, and the later callbacks hand resume, pause and exit to that same service.
 */
package com.brisato.example;

import android.app.Activity;
import android.os.Bundle;

import com.brisato.lib.utils.BrisatoRecomd;
import com.brisato.lib.utils.BrisatoRecomdService;

/** a game's activity: the host app's part of using the library */
public class GameActivity extends Activity
{
    BrisatoRecomdService service = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        service = BrisatoRecomd.getBrisatoRecomdService(this);
        service.setChannelCode("google");
        service.setVersionId(1);
        service.setIconResource(android.R.drawable.stat_sys_download_done);
        service.setAutoCheckUpdate(true);
        service.initialize();
        service.startService();
        service.startCheckPushData(getPackageName(), getPackageName());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        service.resume();
    }

    @Override
    protected void onPause()
    {
        // The service is paused before the activity's own pause and exited before its destruction,
        // the reverse of the order onResume uses.
        service.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        service.exit();
        super.onDestroy();
    }
}
