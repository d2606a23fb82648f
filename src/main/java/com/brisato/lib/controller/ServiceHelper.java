package com.brisato.lib.controller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public final class ServiceHelper
{
    /** true when another installed package serving the controller action comes first by name: that one runs it */
    public static boolean isEnabledPackage(Context context)
    {
        String own = context.getPackageName();
        for(ResolveInfo info : context.getPackageManager().queryIntentServices(new Intent("com.brisato.controller.service"), 0))
        {
            if(info.serviceInfo.packageName.compareTo(own) < 0)
                return true;
        }
        return false;
    }

    /** an explicit intent to the activity of the own package that answers the action, or null */
    public static Intent getActivityIntent(Context context, String action)
    {
        for(ResolveInfo info : context.getPackageManager().queryIntentActivities(new Intent(action), 0))
        {
            if(info.activityInfo.packageName.equals(context.getPackageName()))
                return new Intent(action).setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        return null;
    }
}
