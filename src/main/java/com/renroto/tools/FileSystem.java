package com.renroto.tools;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileSystem {
	
	/**
	 * Get the external storage directory, or the internal files directory if it is not available
	 * @return path to the storage directory
	 */
	public static String getExternalStoragePath()
	{
		// Both directories are looked up first; the internal one is used only when
		// getExternalFilesDir returns null, which happens when shared storage is not mounted.
		File priv_ext_storage_mnt = Manager.getApplicationContext().getExternalFilesDir("");
		File internal = Manager.getApplicationContext().getFilesDir();
		if (priv_ext_storage_mnt == null) {
            if(internal != null){
                return internal.toString();
            }
            else
			{
				throw new RuntimeException("External storage is not available");
			}
						
		}

		return priv_ext_storage_mnt.toString();
	}

	/**
	 * provide the relative path of the folder to retrieve
	 * @param filesInFolderPath folder path inside the assets
	 * @return file list as string Array
	 */
	public static String[] getFileListFromBundle(String filesInFolderPath){
		try {
			// Returns entry names relative to the folder, not full paths; callers must handle
			// null, which is returned on any failure.
			return Manager.getApplicationContext().getAssets().list(filesInFolderPath);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("FileSystem.java","error on getFileListFromBundle :" + e.toString());
			return  null;
		}catch (Exception e){
			e.printStackTrace();
			Log.e("FileSystem.java","error on getFileListFromBundle :" + e.toString());
			return  null;
		}
	}
	
	/**
	 * Unlike getExternalStoragePath this has no internal fallback: a missing external "tmp"
	 * directory throws RuntimeException.
	 */
	public static String getTemporaryStoragePath()
	{
		Log.e("Grub", "[JAVA] getTemporaryStoragePath");
		
		File priv_ext_storage_mnt = Manager.getApplicationContext().getExternalFilesDir("tmp");
		if (priv_ext_storage_mnt == null)
		{
			Log.e("Grub", "[JAVA] [ERROR] [Device.getTemporaryStoragePath()] the external storage is not available !! (game will not be able to launch properly)");
			throw new RuntimeException("External storage is not available");
			
		}
		Log.e("Grub", "[JAVA] getTemporaryStoragePath (" + priv_ext_storage_mnt.toString() + ")");
		return priv_ext_storage_mnt.toString();
	}
	
	public static String readFileFromBundle(String path)
	{
		try (InputStream in = Manager.getApplicationContext().getAssets().open(path))
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return "";
	}
}
