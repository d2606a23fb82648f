/*
 * Runs the app-update and push flow on screen: it shows the update prompt, the download progress
 * dialog and the cancel confirmation, follows download state, and hands finished APKs to the
 * system installer. The constructor registers a receiver for package install and remove
 * broadcasts, plus a push-notification receiver when systemWindow is set; exit() must be called to
 * unregister them. The pushData and optional fields are shared by all dialogs and listeners and
 * hold the item being offered and whether declining it is allowed. StartMsgReceiver turns a push
 * broadcast into a deep link, a UI or game launch, or an install or download.
 */
package com.brisato.lib.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.brisato.lib.BTUtil;
import com.brisato.lib.Strings;
import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.controller.ServiceHelper;

import java.io.File;

final class UpdateManager
{
	Context mContext = null;
	ProgressDialog progressDialog = null;
	Dialog updateDialog = null;
	Dialog cancelDialog = null;
	private StartMsgReceiver startMsgReceiver = null;
	private PackageInstallReceiver packageReceiver = null;
	
	/**
	 * Item currently offered or downloading; the dialogs and handleDownloadState act only on it.
	 */
	PushData pushData = null;
	/**
	 * False means declining a type 5 item ends the process.
	 */
	boolean optional = true;
	
	DownloadService downloadService = null;
	RecomdServiceHost service = null;
	
	/**
	 * When true, every dialog is shown as a system alert window so it can appear without an
	 * Activity window.
	 */
	boolean systemWindow = false;
	
	/**
	 * Last item handed to the installer.
	 */
	PushData pendingInstall = null;
	
	public UpdateManager(Context context, DownloadService downloadService, RecomdServiceHost service, boolean systemWindow)
    {
		this.mContext = context;
		this.downloadService = downloadService;
		this.service = service;
		this.systemWindow = systemWindow;
        
        // This receiver is registered only for system-window use, and only senders holding the
        // named permission can deliver to it.
        if(systemWindow)
        {
            if(startMsgReceiver == null)
            {
                startMsgReceiver = new StartMsgReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.brisato.push.notification");
                mContext.registerReceiver(startMsgReceiver, filter, "com.brisato.permission.PUSH", null);
            }
        }
		
		if(packageReceiver == null)
		{
			packageReceiver = new PackageInstallReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.PACKAGE_ADDED");
			// Package broadcasts carry a "package:" data URI, so the filter needs this scheme to
			// match them at all.
			filter.addDataScheme("package");
			filter.addAction("android.intent.action.PACKAGE_REMOVED");
			mContext.registerReceiver(packageReceiver, filter);
		}
    }	
	
	
    /**
     * NEW_TASK is needed because the context may be a service or application context, not an
     * Activity; setFlags replaces any flags the intent already had.
     */
    public static void launchActivity(Context context, Intent intent)
    {
        if(context != null && intent != null)
        {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
    
    /**
     * Parses '#'-separated name=value pairs. For example, "brisato=2#gameid=100#customid=7" gives
     * op 2, gameId 100 and customId 7. A value that fails to parse, such as " 100" with a leading
     * space, leaves that field at -1. Returns true only if the main UI activity was found and
     * launched.
     */
    public final boolean handleScheme(String scheme)
    {
        boolean handled = false;
        if(scheme.startsWith("brisato="))
        {
            String[] args = scheme.split("#");
            int op = -1;
            long gameId = -1;
            long customId = -1;
            for(String arg : args)
            {
                String[] tag = arg.split("=");
                if(tag.length > 1)
                {
                    String name = tag[0];
                    String value = tag[1];
                    
                    try
                    {
                        if(name.trim().equals("brisato"))
                            op = Integer.parseInt(value);
                        else if(name.trim().equals("gameid"))
                            gameId = Long.parseLong(value);
                        else if(name.trim().equals("customid"))
                            customId = Long.parseLong(value);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }   
                }
            }
            
            Intent activityIntent = ServiceHelper.getActivityIntent(mContext, "com.brisato.ui.main");
            if(activityIntent != null)
            {
                activityIntent.putExtra("op", op);
                activityIntent.putExtra("gameId", gameId);
                activityIntent.putExtra("customId", customId);
                launchActivity(mContext, activityIntent);
                handled = true;
            }
        }
        return handled;
    }
    
    /**
     * The APK is checked and then opened with the package-archive MIME type so the system
     * installer takes over. Statistic 9 is recorded after the installer is launched.
     */
    public final void installApk(PushData data)
    {
		// 安装文件
    	if(data != null && service != null)
    	{	
    		if(mContext == null)
        	{
        		Log.e("UpdateManager", "WHY CONTEXT IS NULL?");
        	}
        	else
        	{	
	        	GlobalLog.v("PREPARE TO INSTALL APK: " + data.apkPath);
	    		
	    		PackageUnit punit = service.getPkgUnit(data.packageName);
				if(punit == null)
				{
					Log.e("MSG","pkg unit is null");
				}
				else
				{
	    		
		    		//make sure apk APK_FILE_PATH is valid
		    		if(data.apkPath == null || data.apkPath.length() < 3)
		    		{
		    			// The path is plain concatenation, so apkDir must end with a separator:
		    			// apkDir "/data/x/" and id 42 give "/data/x/42.apk".
		    			data.apkPath = new File(punit.apkDir + data.id + ".apk").getAbsolutePath();
		    		}
		    		
		    		File apkFile = new File(data.apkPath);
		    		
		    		//double check apk is valid
		    		if(!apkFile.exists() || !PackageUnit.isApkValid(data, apkFile))
		    		{
		    			GlobalLog.e("APK FILE PATH INVALID: " + data.apkPath);
		    			// A missing or invalid file is removed and downloaded again as a
		    			// non-optional item.
		    			apkFile.delete();
		    			this.showDownloadProgress(data, false);
		    			
		    			return;
		    		}
		    		
		            GlobalLog.e("PREPARE INTSLL APK: " + apkFile.getAbsolutePath());
		            
		    		// Both the directory and the file are opened up before their file URI is
		    		// handed to the installer.
		    		DownloadTaskBase.grantPermission(apkFile.getParentFile());
		            DownloadTaskBase.grantPermission(apkFile);
		    		
		            if(data != null)
		    			pendingInstall = data;
		    		
		    		Uri uri = Uri.fromFile(apkFile);  
		    		Intent intent = new Intent(Intent.ACTION_VIEW);  
		    		intent.setDataAndType(uri, "application/vnd.android.package-archive");  
		    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		mContext.startActivity(intent);
		    		
		            if(service != null)
		                service.addStatItem(data.id, 9);
	        	}
            } 	
    	}
    	else
    	{
    		Log.e("UpdateManager","WHY PUSH DATA IS NULL BEFORE INSTALLATION");
    	}
    }
    
    /**
     * If a progress dialog was showing, pushData is cleared first, so sourceData and optional are
     * always taken. Otherwise a call with the item already held keeps the earlier optional flag,
     * which is how the update dialog's non-optional setting survives. The download of the held
     * item starts right after the dialog is shown.
     */
    public final void showDownloadProgress(PushData sourceData, boolean optional)
    {
    	if(progressDialog != null && progressDialog.isShowing())
    	{
    		progressDialog.dismiss();
    		pushData = null;
    	}
    	
    	if(updateDialog != null && updateDialog.isShowing())
    		updateDialog.dismiss();
    	
    	if(cancelDialog != null && cancelDialog.isShowing())
    		cancelDialog.dismiss();
    	
    	ProgressDialog pd = new ProgressDialog(mContext);
    	pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	pd.setMessage(Strings.getString(mContext, 2));
    	pd.setCanceledOnTouchOutside(false);
    	pd.setIndeterminate(false);
    	pd.setCancelable(true);
    	pd.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            // Returns true for every key, so the dialog's own back-key cancel never runs; back
            // instead opens a confirmation.
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
            	// back key asks whether the download should be cancelled
            	if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
                {	
            		if(updateDialog != null && updateDialog.isShowing())
            			updateDialog.dismiss();
                	
                    if(cancelDialog != null && cancelDialog.isShowing())
            			cancelDialog.dismiss();
                    
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(Strings.getString(mContext, 0));
                	builder.setTitle(Strings.getString(mContext, 11));
                	builder.setCancelable(false);
                	
                	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                    {

                		@Override
                		public void onClick(DialogInterface dialog, int which)
                		{
                			dialog.dismiss();
                			
                			// Confirming stops the download (statistic 8) and finishes a hosting
                			// Activity. For a type 5 item that is not optional, it also kills the
                			// process; pushData is read for these checks before it is cleared.
                			if(progressDialog != null)
                			{	
                				progressDialog.dismiss();
                				progressDialog = null;
                			}
                				
                			if(pushData != null)
                			{
                				downloadService.stopDownload(pushData);
                				if(service != null)
                	                 service.addStatItem(pushData.id, 8);
                			}
                			
                			if(mContext != null && mContext instanceof Activity)
                    			((Activity)mContext).finish();
                			
                			if(pushData != null && pushData.type == 5 && !UpdateManager.this.optional)
                			{
                				android.os.Process.killProcess(android.os.Process.myPid());
                			}
                			
                			pushData = null;
                			UpdateManager.this.optional = true;
                		}
                    };
                	
                	DialogInterface.OnClickListener cancelDialogClickListener = new DialogInterface.OnClickListener()
                    {
    
                		@Override
                		public void onClick(DialogInterface dialog, int which)
                		{
                			dialog.dismiss();
                		}
                    };
                	
                    builder.setPositiveButton(android.R.string.yes, dialogClickListener);
            	    builder.setNegativeButton(android.R.string.cancel, cancelDialogClickListener);
            	    
            	    cancelDialog = builder.create();
            	    
            	    if(systemWindow)
            	    {
            	        Window window = cancelDialog.getWindow();
            	        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            	    }
            	    
            	    cancelDialog.show();
                }
                return true;
            }
            
        });
    	
    	if(systemWindow)
    	{
    	    Window window = pd.getWindow();
    	    window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    	}
    	
    	UpdateManager.this.progressDialog = pd;
    	if(UpdateManager.this.pushData != sourceData)
    	{	
    		UpdateManager.this.pushData = sourceData;
            UpdateManager.this.optional = optional;
    	}
    	pd.show();
    	
    	if(downloadService != null)
    		downloadService.startDownload(UpdateManager.this.pushData);
    }
    	
    /**
     * Sets optional to false, so cancelling a type 5 item from this dialog ends the process.
     */
    final void showUpdateDialog(PushData data, boolean needReleaseNote)
    {
    	if(updateDialog != null && updateDialog.isShowing())
    		updateDialog.dismiss();
    	
    	if(cancelDialog != null && cancelDialog.isShowing())
    		cancelDialog.dismiss();
    	
    	if(progressDialog != null && progressDialog.isShowing())
    		progressDialog.dismiss();
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	
    	//if release note string is valid, it will be used for dialog message
    	String releaseNoteStr = data.releaseNote;
    	// Notes of five characters or fewer fall back to data.content. Longer ones lose their
    	// newlines and get a line break at each ';' and ':'. For example, "Fixes: crash; speed"
    	// becomes "Fixes\ncrash\nspeed" when the language type is not 3, because spaces are also
    	// removed then.
    	if(releaseNoteStr == null || releaseNoteStr.length() <= 5)
    	{
    		releaseNoteStr = data.content;
    	}
    	else
    	{
    	    String replaceStr = releaseNoteStr.replace("\n", "");
    	    replaceStr = replaceStr.replace(";", "\n");
    	    replaceStr = replaceStr.replace(":", "\n");
    	    if(BTUtil.getCurrentLangType(mContext, true) != 3)
    	    {	
    	        replaceStr = replaceStr.replace(" ", "");
    	    }
    		releaseNoteStr = replaceStr;
    	}
    	
    	builder.setMessage(releaseNoteStr);
    	builder.setTitle(data.title);
    	builder.setCancelable(false);
    	
    	this.pushData = data;
    	optional = false;
    	
    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {

    		@Override
    		public void onClick(DialogInterface dialog, int which)
    		{
    	    	dialog.dismiss();
    	    	
    	    	if(pushData != null && service != null)
    	    	{	
    				PackageUnit punit = service.getPkgUnit(pushData.packageName);
    				if(punit == null)
    				{
    					Log.e("MSG","pkg unit is null");
    				}
    				else
    				{	
	    	    		// A ready APK goes straight to install; otherwise the progress dialog
	    	    		// opens and starts the download.
	    	    		if(punit.isApkReady(pushData))
	    	    		{
	    	    			installApk(pushData);
	    	    		}
	    	    		else
	    	    		{	
	    	    	    	showDownloadProgress(pushData, optional);
	    	    		}
    				}
    	    	}
    		}
        };
    	
    	DialogInterface.OnClickListener cancelDialogClickListener = new DialogInterface.OnClickListener()
        {

    		@Override
    		public void onClick(DialogInterface dialog, int which)
    		{
    			dialog.dismiss();
    			downloadService.stopDownload(pushData);
    			
    			if(pushData != null && pushData.type == 5 && !optional)
    			{
    				if(mContext != null && mContext instanceof Activity)
                    	((Activity)mContext).finish();
    				
    				android.os.Process.killProcess(android.os.Process.myPid());
    			}
    			
    			pushData = null;
    			optional = true;
    		}
        };
    	
        builder.setPositiveButton(Strings.getString(mContext, 8), dialogClickListener);
	    builder.setNegativeButton(android.R.string.cancel, cancelDialogClickListener);
	    
	    updateDialog = builder.create();
	    
	    if(systemWindow)
        {
            Window window = updateDialog.getWindow();
            window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
	    
	    updateDialog.show();
    	
    }
    
    /**
     * Acts only while the progress dialog is showing and the task's token matches the held item
     * with taskType 3. Any such task is reported as handled, whatever its state.
     */
    public final boolean handleDownloadState(DownloadTaskBase task)
    {
    	boolean handled = false;
    	if(progressDialog != null && progressDialog.isShowing() && pushData != null && TextUtils.equals(pushData.getToken(), task.token) && task.taskType == 3)
    	{
    		// 101: started, 102: progress, 103: finished, -2/-3: failed or stopped
    		if(task.state == 101)
    		{
    			// Types 5 and 4 get string 4 and every other type gets string 3; the same choice
    			// is repeated for progress updates.
    			if(pushData.type == 5 || pushData.type == 4)
    			{
    				progressDialog.setMessage(Strings.getString(mContext, 4));
    			}
    			else
    			{	
    				progressDialog.setMessage(Strings.getString(mContext, 3));
    			}
    		}
    		else if(task.state == 102)
    		{	
    			if(pushData.type == 5 || pushData.type == 4)
    			{
    				progressDialog.setMessage(Strings.getString(mContext, 4));
    			}
    			else
    			{	
    				progressDialog.setMessage(Strings.getString(mContext, 3));
    			}
    			
    			progressDialog.setProgress(task.progress);
    		}
    		else if(task.state == 103)
    		{
    			progressDialog.dismiss();
    			// The finished task's file path replaces apkPath, so installApk checks the file
    			// that was actually downloaded.
    			pushData.apkPath = task.filePath;
    			installApk(pushData);
    		}
    		else if(task.state == -2 || task.state == -3)
    		{
    			progressDialog.dismiss();
    			pushData = null;
    			Toast.makeText(mContext, Strings.getString(mContext, 1), Toast.LENGTH_LONG).show();
    		}
    		
    		handled = true;
    	}
    	
    	return handled;
    }
    
    /**
     * Dialogs are cleared only if they are showing; a hidden dialog keeps its reference.
     */
    public final void exit()
    {
    	if(this.startMsgReceiver != null)
        {	
    		this.mContext.unregisterReceiver(this.startMsgReceiver);
    		this.startMsgReceiver = null;
        }
    	
    	if(this.packageReceiver != null)
    	{
    		this.mContext.unregisterReceiver(this.packageReceiver);
    		this.packageReceiver = null;
    	}
    	
    	if(updateDialog != null && updateDialog.isShowing())
    	{
    		updateDialog.dismiss();
    		updateDialog = null;
    	}
    	
    	if(cancelDialog != null && cancelDialog.isShowing())
    	{
    		cancelDialog.dismiss();
    		cancelDialog = null;
    	}
    	
    	if(progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    class StartMsgReceiver extends BroadcastReceiver
    {
    	private UpdateManager manager = null;
    	
    	StartMsgReceiver()
    	{
    		manager = UpdateManager.this;
    	}
    	
		/**
		 * Ignores broadcasts without a target package or addressed to another package. A push is
		 * then acted on only if its package unit exists and both service checks return zero or
		 * more. Those early returns also skip the final setPushDataState call.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if(action.equals("com.brisato.push.notification"))
			{
				Bundle b = intent.getBundleExtra("data");
				String targetPkg = intent.getStringExtra("package");
                
				String gid = intent.getStringExtra("game_package");
				GlobalLog.i("REQ START MSG: " + targetPkg + " REV PKG: " + manager.mContext.getPackageName());
				
				if(targetPkg == null)
	    			return;
				
				if(!TextUtils.equals(targetPkg, manager.mContext.getPackageName()))
		        {
					Log.w("UpdateManager","NOT SELF SERVICE MSG: " + targetPkg);
		            return;
		        }
				
				if(b != null)
		        {	
					PushData data = new PushData(b);
					Log.e("UpdateManager","start push data: " + data);
					
					PackageUnit punit = manager.service.getPkgUnit(data.packageName);
					if(punit == null)
					{
						Log.e("MSG","pkg unit is null");
					}
					else
					{
						if(manager.service.checkPushData(data, gid) < 0)
						{
							return;
						}
		    	   
						if(manager.service.checkComponent(data, gid) < 0)
						{
							return;
						}
			    	   
						// Type 1 opens content, trying in order a deep link, a scheme in the
						// release note, this app's main UI when gid is this package, and finally
						// gid's launcher activity. Every other type is installed or downloaded as
						// an optional item.
						if(data.type == 1)
						{
							if(data.intentUri != null && data.intentUri.length() > 5)
							{
								//deep link
								Uri uri = Uri.parse(data.intentUri);
								// Statistic 3 records the deep-link launch, and the gid is passed
								// along as the "package" extra.
								Intent jumpIntent = new Intent(Intent.ACTION_VIEW, uri);
								jumpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								jumpIntent.putExtra("package", gid);
								
								manager.mContext.startActivity(jumpIntent);
								
								if(manager.service != null)
					                manager.service.addStatItem(data.id, 3);
							}
							else
							{
								//recieve original push description
								String desc = data.releaseNote;
								boolean matched = false;
								if(desc != null && desc.length() > 3)
								{
									// The note is lowercased before parsing, so handleScheme's
									// lowercase names match whatever case was sent.
									desc = desc.toLowerCase();
									matched = manager.handleScheme(desc);
								}
								
								if(!matched)
								{
									// scheme is not valid => inner ui startup
								    boolean success = true;
	                                if(gid != null && manager.mContext != null && TextUtils.equals(gid, manager.mContext.getPackageName()))
	                                {
	                                    //current package
	                                    Intent ui_intent = ServiceHelper.getActivityIntent(manager.mContext, "com.brisato.ui.main");
	                                    if(ui_intent != null)
	                                    {
	                                        UpdateManager.launchActivity(manager.mContext, ui_intent);
	                                    }
	                                    else
	                                    {
	                                        success = false;
	                                    }
	                                }
	                                else
	                                {
	                                    success = false;
	                                }
									
									if(!success)
									{
    									//start game activity
    									String fullName = null;
    									try
    	                                {
    	                                    // If gid is not installed, fullName stays null and
    	                                    // nothing is launched.
    	                                    PackageInfo packageInfo = manager.mContext.getPackageManager().getPackageInfo(gid, 0);
    	                                    fullName = packageInfo.applicationInfo.packageName;
    	                                }
    	                                catch(PackageManager.NameNotFoundException exp)
    	                                {
    	                                    // game package is not installed
    	                                }
    	                                
    	                                if(fullName != null)
    	                                {
    	                                    Intent jumpIntent = manager.mContext.getPackageManager().getLaunchIntentForPackage(fullName);
											if(jumpIntent != null)
											{
	                                            jumpIntent.getComponent().getClassName();
	                                            jumpIntent.putExtra("package", gid);
	                                            jumpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                                            manager.mContext.startActivity(jumpIntent);
                                            
		                                        if(manager.service != null)
					                                manager.service.addStatItem(data.id, 5);
											}
    	                                }
									}
								}
							}
						}
						else
						{	
							if(punit.isApkReady(data))
							{
								GlobalLog.e("prepare install apk");
								manager.installApk(data);
							}
							else
							{
								//download a new apk
				        		GlobalLog.e("prepare download apk");
								manager.showDownloadProgress(data, true);
							}
						}
						
						// Types 5 and 4 keep their push state, and every other type has its state
						// set to false after being handled.
						if(data.type != 5 && data.type != 4)
						    manager.service.setPushDataState(data.id, false);
					}
		        }
	    	}
		}
    }
    
    class PackageInstallReceiver extends BroadcastReceiver
    {
    	private UpdateManager manager = null;
    	PackageInstallReceiver()
    	{
    		manager = UpdateManager.this;
    	}
    	
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(manager.mContext == null || manager.service == null)
			{
				return;
			}
			
			// 接受安装和卸载广播
	        if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")
	        		|| intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) 
	        {   
	        	// A data string such as "package:a.b.c" splits at ':' into the bare name "a.b.c";
	        	// names shorter than three characters are ignored.
	        	String pkgName = intent.getDataString();
	        	String[] parts = pkgName.split("\\:");
	        	if(parts.length > 0)
	        	{
	        		pkgName = parts[parts.length - 1];
	        	}
	            
	            if(pkgName == null || pkgName.length() < 3 || manager.service == null)
	            {
	            	return;
	            }
	            
	            manager.service.onPackageChanged(pkgName);
	        }
		}
    }
}
