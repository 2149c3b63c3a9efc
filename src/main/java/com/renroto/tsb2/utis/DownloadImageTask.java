/*
 * Downloads one image off the UI thread, saves it as a PNG at a given file path, then tells a
 * listener whether this worked, passing back the user id and path given to the constructor.
 * doInBackground fetches and decodes the bitmap, and onPostExecute writes the file and makes the
 * callback on the UI thread.
 */
package com.renroto.tsb2.utis;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> 
{
	public interface DownloadImageTaskListener
	{
		public void onImageDownloaded(boolean iSuccess, String iUserId, String iPath);
	};
	
	private DownloadImageTaskListener	mListener;
	private String 						mPath = null;
	private String 						mUserId = null;
		
	public DownloadImageTask(String iUserId, String iPath, DownloadImageTaskListener iListener)
	{
		this.mUserId = iUserId;
		this.mPath = iPath;
		this.mListener = iListener;
	}
	
	/**
	 * mListener must be non-null; the callback runs on the UI thread because only onPostExecute
	 * calls this.
	 */
	private void sendResult(boolean iSuccess)
	{
		this.mListener.onImageDownloaded(iSuccess, this.mUserId, this.mPath);
	}

    /**
     * Only iArg[0] is used, as the image URL. On failure null is returned, and onPostExecute
     * reports it.
     */
    @Override
    protected Bitmap doInBackground(String... iArg) 
    {
        String url = iArg[0];
        Bitmap ret = null;
        try 
        {
             URL imageUrl = new URL(url);
             
    	    HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();

    	    connection.setDoInput(true);
    	    
    	    connection.connect();
    	   
    	    InputStream input = connection.getInputStream();

    	    // decodeStream returns null, rather than throwing, when the data cannot be decoded as
    	    // an image.
    	    ret = BitmapFactory.decodeStream(input);
    	    input.close();
    	    connection.disconnect();
        } 
        catch (Exception e) 
        {  
        }
        
        return ret;
    }

    /**
     * A null bitmap makes compress throw, which the catch reports as false, as it does when the
     * file cannot be opened or written; PNG is lossless, so the quality value of 100 has no
     * effect.
     */
    @Override
    protected void onPostExecute(Bitmap iBmp) 
    {
		File output_file = new File(this.mPath);
		FileOutputStream output;
		try 
		{
			output = new FileOutputStream(output_file);
			iBmp.compress(Bitmap.CompressFormat.PNG, 100, output);
			output.close();
			sendResult(true);
		} 
		catch (Exception e) 
		{
			sendResult(false);
		}
    }
}
