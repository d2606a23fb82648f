/*
 * Thin wrappers that send messages to the Android log under one shared tag, so all of the
 * library's output can be filtered together.
 */
package com.brisato.lib.controller;

import android.util.Log;

public final class GlobalLog
{
    private static final String TAG = "Brisato";

    public static void v(String msg) { Log.v(TAG, msg); }
    public static void i(String msg) { Log.i(TAG, msg); }
    public static void w(String msg) { Log.w(TAG, msg); }
    public static void e(String msg) { Log.e(TAG, msg); }
}
