package com.brisato.lib.utils;

/** what UpdateManager asks of the service that hosts it */
interface RecomdServiceHost
{
    PackageUnit getPkgUnit(String pkg);
    void addStatItem(long id, int behavior);
    int checkPushData(PushData data, String gid);
    int checkComponent(PushData data, String gid);
    void setPushDataState(long id, boolean active);
    void onPackageChanged(String pkg);
}
