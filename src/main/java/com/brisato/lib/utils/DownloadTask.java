/*
 * Downloads one byte range of a remote file into a local file by HTTP, as one segment of a
 * resumable download. The constructor fixes the range and the expected byte count. run() requests
 * that range, writes it at the matching file offset and sets complete or failed. requestStop() and
 * cancel() clear the running flag that run() checks between reads. getBundle() exports the task
 * state under fixed keys.
 */
package com.brisato.lib.utils;

import android.os.Bundle;

import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

//断点下载单个任务描述
public final class DownloadTask extends DownloadTaskBase 
{
	/**
	 * Stays null when the constructor's URL is malformed; run() and getBundle() both use it.
	 */
	private URL url = null;
	
	protected boolean complete = false;
	
	private File file = null;
	private long startPosition = 0;
	private long endPosition = 0;
    
    protected long downloadSize = 0;
	
	private InputStream inputStream = null;
	private RandomAccessFile randomAccessFile = null;
	private HttpURLConnection connection = null;

	protected int id = 0;
	
	/**
	 * Number of bytes run() must receive before it sets complete.
	 */
	private long targetSize = 0;
	
	boolean failed = false;
	
	int retryTimes = 3;
	
	/**
	 * startPosition and endPosition are the byte offsets sent in the Range header; the file's
	 * parent directory and name are passed to the base class.
	 */
	public DownloadTask(int id, long packageId, String downUrl, File file, long startPosition, long endPosition)
	{
		super(id, downUrl, file.getParent(), file.getName(), packageId);
	    try 
	    {
	       this.url = new URL(downUrl);
        } 
	    catch (MalformedURLException e) 
	    {
	      e.printStackTrace();
         }
	   
	    this.file = file;
		this.startPosition = startPosition; 
		this.endPosition = endPosition;
        
		this.id = id;
		complete = false;
      // A range whose start equals its end is marked complete at once, and run() then opens no
      // connection. Otherwise targetSize follows the rule below: start 0 with end 1023 below
      // fileSize gives 1024 bytes, and start 4000 with end equal to a fileSize of 5000 gives 1000.
      if(startPosition == endPosition)
      {	
	     complete = true;
      }
      
      // a range ending at the file size is exclusive, any other end is inclusive
      if(this.endPosition == fileSize)
         targetSize = fileSize - startPosition;
      else
         targetSize = (endPosition - startPosition + 1);
	}
	
	/**
	 * Besides clearing running, this disconnects and closes the open streams so that a read
	 * blocked inside run() ends at once instead of waiting for more data.
	 */
	@Override
	public final void requestStop()
	{
		GlobalLog.e("Single Download TASK REQ STOP: " + id);
		this.running = false;
		try
		{
    		if(this.connection != null) 
            {
            	this.connection.disconnect();
            	this.connection = null;
            }
    		
    		if(this.inputStream != null)
            {	
            	try 
            	{
                   inputStream.close();
                } 
            	catch (IOException e) 
            	{
                   e.printStackTrace();
                }
            	this.inputStream = null;
            }
    		
    		if(this.randomAccessFile != null)
            {
            	try 
            	{
                   randomAccessFile.close();
                } 
            	catch (IOException e) 
            	{
                   e.printStackTrace();
                }
            	this.randomAccessFile = null;
            }
		}
		catch(Exception e){}
		
        super.requestStop();
	}
	
	/**
	 * Only clears the flag and notifies the base class; an open connection stays until run()
	 * reaches its next read check.
	 */
	public final void cancel()
	{
		this.running = false;
		super.requestStop();
	}
	
	@Override
	public final Bundle getBundle()
	{
		Bundle bundle = super.getBundle();
		if(bundle == null)
		{
			bundle = new Bundle();
		}
		// Readers of this bundle must use these exact keys, including "compelte" as written.
		bundle.putInt("id", id);
		bundle.putString("down_url", url.toString());
		bundle.putString("file_path", file.getAbsolutePath());
		bundle.putLong("start_position", startPosition);
		bundle.putLong("end_position", endPosition);
		bundle.putLong("download_size", downloadSize);
		bundle.putBoolean("compelte", complete);
		bundle.putBoolean("is_run", running);
		return bundle;
	}
	
	@Override
	public void run()
	{
		try
		{
			// A task stopped before it starts returns at once and changes neither failed nor
			// complete.
			if(stopRequested)
			{
				GlobalLog.w("HAS REQ STOP");
				return;
			}
			
			running = true;
			failed = false;
			// Each run counts from zero and seeks back to startPosition, so a rerun rewrites the
			// whole range rather than resuming inside it.
			downloadSize = 0;
			if(!complete)
			{
			    connection = (HttpURLConnection)url.openConnection();
			    connection.setConnectTimeout(10000);
			    connection.setRequestMethod("GET");
			    // Range bounds are inclusive: start 0 and end 1023 send "bytes=0-1023".
			    connection.setRequestProperty("Range", "bytes=" + startPosition + "-" + endPosition);
			
			    inputStream = connection.getInputStream();
			    // Mode "rwd" writes the content through to storage on each write.
			    randomAccessFile = new RandomAccessFile(file, "rwd");
			    randomAccessFile.seek(startPosition);
			
			    byte[] buffer = new byte[10240];
			    int count = 0;
			    // The read happens before running is checked, so a chunk read just after a stop
			    // request is dropped, not written.
			    while ((count = inputStream.read(buffer)) >= 0 && running) 
			    {
			       randomAccessFile.write(buffer, 0, count);
			       downloadSize += count;
	           }
			
	           GlobalLog.i("S" + id + " DOWNLOAD SIZE: " + downloadSize + " target: " + targetSize);
	           // A stream that ends early leaves complete false while failed also stays false;
	           // only an exception sets failed.
	           if(downloadSize == targetSize)
	               complete = true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			failed = true;
		}
		finally
		{
	           try
	           {
	        	   if(this.connection != null) 
	        	   {
	        		   this.connection.disconnect();
	        		   this.connection = null;
	        	   }
	        	   
	        	   if(this.inputStream != null)
	        	   {	
	        		   inputStream.close();
	        		   this.inputStream = null;
	        	   }
	        	   
	        	   if(this.randomAccessFile != null)
	        	   {
	        		   randomAccessFile.close();
	        		   this.randomAccessFile = null;
	        	   }
	           }
	           catch(Exception e){}
		}
	}
}
