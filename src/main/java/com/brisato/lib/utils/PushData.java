/*
 * Carries one server push and converts it between three forms: a JSON object from the server, an
 * Android Bundle passed in intents, and public fields. fromJson goes through a Bundle, so both
 * paths share the one constructor. TEXTS lists the string keys once for both conversions.
 */
package com.brisato.lib.utils;

import android.os.Bundle;

import org.json.JSONObject;

/** a push of the server: 1 a message, 4 an update, 5 a forced update, else an app to download */
public class PushData
{
    /**
     * The order must match the texts array in toBundle, since that loop pairs keys and values by
     * index.
     */
    private static final String[] TEXTS = { "title", "content", "release_note", "package_name", "intent_uri", "apk_path",
        "url", "img", "md5" };

    public long id = 0;
    public int type = 0;
    public int versionCode = 0;
    public boolean active = true;
    public String title = null;
    public String content = null;
    public String releaseNote = null;
    /** the game package that the push belongs to */
    public String packageName = null;
    public String intentUri = null;
    public String apkPath = null;
    public String url = null;
    public String img = null;
    public String md5 = null;

    public PushData(Bundle b)
    {
        id = b.getLong("id");
        type = b.getInt("type");
        versionCode = b.getInt("version_code");
        // A Bundle without active counts as active.
        active = b.getBoolean("active", true);
        title = b.getString("title");
        content = b.getString("content");
        releaseNote = b.getString("release_note");
        packageName = b.getString("package_name");
        intentUri = b.getString("intent_uri");
        apkPath = b.getString("apk_path");
        url = b.getString("url");
        img = b.getString("img");
        md5 = b.getString("md5");
    }

    /** a push object of the server, under the keys of the Bundle */
    static PushData fromJson(JSONObject o)
    {
        Bundle b = new Bundle();
        // Missing numbers become 0 through optLong and optInt.
        b.putLong("id", o.optLong("id"));
        b.putInt("type", o.optInt("type"));
        b.putInt("version_code", o.optInt("version_code"));
        b.putBoolean("active", o.optBoolean("active", true));
        for(String key : TEXTS)
            b.putString(key, o.optString(key, null));
        return new PushData(b);
    }

    public Bundle toBundle()
    {
        Bundle b = new Bundle();
        b.putLong("id", id);
        b.putInt("type", type);
        b.putInt("version_code", versionCode);
        b.putBoolean("active", active);
        String[] texts = { title, content, releaseNote, packageName, intentUri, apkPath, url, img, md5 };
        for(int i = 0; i < TEXTS.length; i++)
            b.putString(TEXTS[i], texts[i]);
        return b;
    }

    /** the key of the push's download */
    public String getToken()
    {
        // Example: push 7 of game game.pkg gives game.pkg#7; DownloadService keys its jobs and
        // kept parts by this.
        return packageName + "#" + id;
    }
}
