/*
 * Background service that owns one push service instance for its whole lifetime: it creates and
 * initializes the instance in system mode on create and shuts it down on destroy. It starts no
 * push check itself and offers no binding.
 */
package com.brisato.lib.controller;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brisato.lib.utils.BrisatoRecomd;
import com.brisato.lib.utils.BrisatoRecomdService;

/** the controller: handles push messages and their downloads with system windows */
public class ControllerService extends Service
{
    private BrisatoRecomdService service = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        service = BrisatoRecomd.getBrisatoRecomdService(this);
        // The true flag goes to UpdateManager as its system flag.
        service.initialize(true);
    }

    @Override
    public void onDestroy()
    {
        // Relies on onCreate having set service; exit stops the update manager and every running
        // download.
        service.exit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
