/*
 * Holds the pushes fetched for one game and maps each push to files in a folder for that game
 * under the app's private files directory: an apk and an image, both named by push id. isApkValid
 * accepts a file only when its MD5 hex digest matches the push's md5 field.
 */
package com.brisato.lib.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** the push data of one game package and the folder of its apks and images */
public class PackageUnit
{
    public final String apkDir;
    /**
     * Copy-on-write, so a loop over the list sees a fixed snapshot while another thread changes
     * it.
     */
    final List<PushData> pushList = new CopyOnWriteArrayList<>();

    PackageUnit(Context context, String packageName)
    {
        File dir = new File(context.getFilesDir(), "brisato/" + packageName);
        dir.mkdirs();
        apkDir = dir.getAbsolutePath() + File.separator;
    }

    File apkFile(PushData data)
    {
        // An apkPath of at least three characters overrides the folder; otherwise push 42 maps to
        // <apkDir>42.apk.
        return new File(data.apkPath != null && data.apkPath.length() >= 3 ? data.apkPath : apkDir + data.id + ".apk");
    }

    File imgFile(PushData data)
    {
        return new File(apkDir + data.id + ".img");
    }

    public boolean isApkReady(PushData data)
    {
        File apk = apkFile(data);
        return apk.exists() && isApkValid(data, apk);
    }

    public static boolean isApkValid(PushData data, File file)
    {
        try(InputStream in = new FileInputStream(file))
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[10240];
            for(int n; (n = in.read(buffer)) >= 0; )
                md.update(buffer, 0, n);
            // %032x restores the leading zeros that BigInteger drops; the comparison ignores case,
            // and a read error or a null md5 gives false.
            return String.format("%032x", new BigInteger(1, md.digest())).equalsIgnoreCase(data.md5);
        }
        catch(Exception e)
        {
            return false;
        }
    }
}
