/*
 * Declares what callers can do with the object from BrisatoRecomd.getBrisatoRecomdService: start,
 * pause, resume and exit the service; track per-package check units; look up push data; detect and
 * install updates; show recommendation UI and images; drive downloads; record statistics; and set
 * configuration such as channel code, version id, icon and auto-check flags. The two
 * handlePushData and the two initialize overloads differ only by the extra argument shown.
 */
package com.brisato.lib.utils;

import java.util.List;

public interface BrisatoRecomdService 
{
    void startService();
    void exit();
    
    /**
     * @param srcPkg        发起检测包
     * @param gid           游戏id
     */
    void startCheckPushData(String srcPkg, String gid);
    void syncCheckComponent(List pkgList);
    void removeCheckUnit(String pkg);
    void setServiceReadyListener(ServiceReadyListener listener);
    boolean isServiceEnable();
    
    PackageUnit getPkgUnit(String pkg);
    String getGid();
    PushData getPushData(long id, String gid);
    PushData getAvailablePushData(String mainPkg);

    boolean isExistUpdate();
    boolean isExistUpdateForce();
    PushData getUpdateInfo(String mainPkg);
    void installUpdate();
    
    boolean isExistRecomdImg();
    void showRecomdUI();
    void showRecomdImg();
    
    void startDownload(PushData data);
    void stopDownload(PushData data);
    
    void handlePushData(int behavior, boolean openUI, String targetPkg);
    void handlePushData(int behavior, boolean openUI);
    
    void addStatItem(long id, int behavior);
    
    void initialize();

    void initialize(boolean isSystem);
    
    void setDownalodProcessListener(DownloadProcessListener listener);
    
    void setAutoCheckUpdate(boolean autoCheckUpdate);

    void setAutoRecomdImg(boolean autoRecomdImg);
    
    void setIconResource(int resId);
    
    void setChannelCode(String channelCode);
    void setVersionId(int versionId);
    
    void pause();
    void resume();
}
