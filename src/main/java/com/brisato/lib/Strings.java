/*
 * Returns fixed interface texts by index, using the Chinese table when BTUtil reports Chinese and
 * the English table for every other language.
 */
package com.brisato.lib;

import android.content.Context;

public final class Strings
{
    private static final String[] ZH = { "确定取消下载吗？", "下载失败", "正在准备下载…", "正在下载…", "正在下载更新…",
        "", "", "", "立即更新", "", "", "提示" };
    private static final String[] EN = { "Cancel the download?", "Download failed", "Preparing download…", "Downloading…",
        "Downloading update…", "", "", "", "Update now", "", "", "Notice" };

    public static String getString(Context context, int index)
    {
        // Passing true as fallback means a non-Chinese locale never gives 0; both tables hold 12
        // entries, so any index above 11 throws.
        return (BTUtil.getCurrentLangType(context, true) == 1 ? ZH : EN)[index];
    }
}
