/*
 * Looks up and controls the SDK's background service and hands out the recommendation service
 * object. getIntentServiceByName turns an action into an explicit service Intent inside one
 * package. initConfigService calls it with the fixed action for the calling app's own package,
 * stopping that service when ServiceHelper reports the package enabled and starting it otherwise.
 */
package com.brisato.lib.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.brisato.lib.controller.ServiceHelper;

import java.util.List;

public class BrisatoRecomd 
{   
    /**
     * Scans the services that answer to action and takes the first one whose package equals
     * packageName; returns null when nothing matches or the query yields null.
     */
    public static Intent getIntentServiceByName(Context context, String action, String packageName)
    {
        Intent intent = new Intent(action);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfos = pm.queryIntentServices(intent, 0);
        if(resolveInfos != null)
        {
            for(ResolveInfo resolveInfo : resolveInfos)
            {
                if(TextUtils.equals(resolveInfo.serviceInfo.packageName, packageName))
                {
                    // The result carries packageName as its action plus an explicit component, so
                    // start and stop calls reach exactly the matched service class.
                    Intent recomdIntent = new Intent(packageName);
                    ComponentName comp = new ComponentName(packageName, resolveInfo.serviceInfo.name);
                    recomdIntent.setComponent(comp);
                    
                    return recomdIntent;
                }
            }
        }
        return null;
    }
    
    /**
     * Builds a new implementation on each call, so a caller that needs one shared instance must
     * keep the returned object.
     */
    public static BrisatoRecomdService getBrisatoRecomdService(Context context)
    {
        return new BrisatoRecomdServiceImpl(context);
    }
    
    /**
     * Enabled packages get the service stopped and all other cases get it started; either way
     * nothing happens when no matching service is declared.
     */
    public static void initConfigService(Context context)
    {
        if(context != null && ServiceHelper.isEnabledPackage(context))
        {
            Intent intent = getIntentServiceByName(context, "com.brisato.controller.service", context.getPackageName());
            if(intent != null)
            {
                context.stopService(intent);
            }
        }
        else
        {
            Intent intent = getIntentServiceByName(context, "com.brisato.controller.service", context.getPackageName());
            if(intent != null)
            {
                context.startService(intent);
            }
        }
    }
}
