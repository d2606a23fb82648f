/*
 * Turns the language of the device's first configured locale into a small code that Strings uses
 * to pick its text table.
 */
package com.brisato.lib;

import android.content.Context;

public final class BTUtil
{
    /** 1 Chinese, 3 English; another language gives 3 with fallback, else 0 */
    public static int getCurrentLangType(Context context, boolean fallback)
    {
        String lang = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        // Only the language part is compared, so a Chinese locale of any region or script gives 1.
        if(lang.equals("zh"))
            return 1;
        if(lang.equals("en") || fallback)
            return 3;
        return 0;
    }
}
