/*
 * Wraps one MediaPlayer with volume fades driven by a Timer. Play, pause and stop set a start
 * level, then a timer task moves an integer volume one step per tick and maps it to a logarithmic
 * player volume. A load method must run before any other call, since each one touches mediaPlayer
 * directly. The integer volume, the player and the current fade timer are shared between the
 * caller's thread and the timer thread.
 */
package com.renroto.tools;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MusicHandler{
	
	private final static float FLOAT_VOLUME_MAX = 1;
	private final static float FLOAT_VOLUME_MIN = 0;
	private final static int INT_VOLUME_MAX = 100;
	private final static int INT_VOLUME_MIN = 0;
	/**
	 * Integer level from 0 to 100 that the fades step; updateVolume keeps it in range and derives
	 * the player volume from it.
	 */
	private int iVolume;
	private Context context;
	private MediaPlayer mediaPlayer;
	// The running fade, cancelled by the next call so that two fades never move the volume at once.
	private Timer fadeTimer;

	public MusicHandler(Context context)
	{
		this.context = context;
	}
	private void updateVolume(int change)
    {
		iVolume = iVolume + change;
        if (iVolume < INT_VOLUME_MIN)
		{
            iVolume = INT_VOLUME_MIN;
        }
		else if (iVolume > INT_VOLUME_MAX)
		{
            iVolume = INT_VOLUME_MAX;
        }
		
        // Logarithmic curve: level 0 gives 1 - ln100/ln100 = 0, level 50 gives about 0.15, level
        // 90 gives 0.5 and level 99 gives 1. Level 100 takes ln 0, which makes the result
        // infinite, and the clamp below turns that into 1.
        float fVolume = 1 - (float) Math.log(INT_VOLUME_MAX - iVolume) / (float) Math.log(INT_VOLUME_MAX);
		
        if (fVolume < FLOAT_VOLUME_MIN)
		{
            fVolume = FLOAT_VOLUME_MIN;
        }
		else if (fVolume > FLOAT_VOLUME_MAX)
		{
            fVolume = FLOAT_VOLUME_MAX;
        }
		
		mediaPlayer.setVolume(fVolume, fVolume);
    }
	public void load(int resource_id, boolean loop)
	{
		// create returns a player that is already prepared, so play can start it at once.
		mediaPlayer = MediaPlayer.create(context, resource_id);
		mediaPlayer.setLooping(loop);
	}
	
	public void load(String path, boolean loop)
	{
		mediaPlayer = MediaPlayer.create(context, Uri.fromFile(new File(path)));
		mediaPlayer.setLooping(loop);
	}

	public void loadFromAsset(String pathname, boolean loop)
	{
		AssetFileDescriptor assetFileDescriptor;
		try {
			assetFileDescriptor = Manager.getApplicationContext().getAssets().openFd(pathname);
			mediaPlayer = new MediaPlayer();
			try {
				// The player reads the asset's bytes at its offset and length inside the package
				// file. Errors here are only printed and leave an unprepared player; the
				// descriptor can be closed once setDataSource returns.
				mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
				mediaPlayer.prepare();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			assetFileDescriptor.close();
			
			mediaPlayer.setLooping(loop);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	public void pause(int fadingms)
	{
		if (fadeTimer != null) fadeTimer.cancel();

		if (fadingms > 0) // fading
		{
			// A fade always starts from full volume, whatever the current level; a zero or
			// negative fadingms silences the player at once and pauses it.
			iVolume = INT_VOLUME_MAX;
		}
		else // instantaneous
		{
			iVolume = INT_VOLUME_MIN;
		}
		
		updateVolume(0);
		
		if (fadingms > 0)
		{
			final Timer timer = fadeTimer = new Timer(true);
			TimerTask timerTask = new TimerTask()
			{
		        @Override
		        public void run()
				{
		        	updateVolume(-1);
		        	if (iVolume == INT_VOLUME_MIN)
		        	{
		        		if (mediaPlayer.isPlaying())
						{
		        			mediaPlayer.pause();
						}
		        		timer.cancel();
		        		timer.purge();
		        	}
		        }
		    };
		    
		    // A fade takes 100 steps. 2000 ms gives a 20 ms period, while anything under 100 ms
		    // rounds to 0 and becomes 1 ms, so that fade lasts about 100 ms.
		    int delay = fadingms/INT_VOLUME_MAX;
		    if (delay == 0) delay = 1;
		    
		    timer.schedule(timerTask, delay, delay);  
		}
		else if (mediaPlayer.isPlaying())
		{
			mediaPlayer.pause();
		}
	}

	public void play(int fadingms)
	{
		if (fadeTimer != null) fadeTimer.cancel();
		if (fadingms > 0) // fading
		{
			iVolume = INT_VOLUME_MIN;
		}
		else // instantaneous
		{
			iVolume = INT_VOLUME_MAX;
		}
		
		updateVolume(0);
		
		// Playback starts before the fade begins, so the music rises from silence.
		if (mediaPlayer.isPlaying() == false)
		{
			mediaPlayer.start();
		}
		if (fadingms > 0)
		{
			final Timer timer = fadeTimer = new Timer(true);
			TimerTask timerTask = new TimerTask()
			{
		        @Override
		        public void run()
				{
		        	updateVolume(1);
		        	if (iVolume == INT_VOLUME_MAX)
		        	{
		        		timer.cancel();
		        		timer.purge();
		        	}
		        }
		    };
		    
		    int delay = fadingms/INT_VOLUME_MAX;
		    if (delay == 0) delay = 1;
		    
		    timer.schedule(timerTask, delay, delay);  
		}
	}

	public void stop(int fadingms)
	{
		if (fadeTimer != null) fadeTimer.cancel();
		try {
			if (fadingms > 0) // fading
			{
				iVolume = INT_VOLUME_MAX;
			}
			else
			{
				iVolume = INT_VOLUME_MIN;
			}
			updateVolume(0);

			if (fadingms > 0)
			{
				final Timer timer = fadeTimer = new Timer(true);

				TimerTask timerTask = new TimerTask()
				{
					@Override
					public void run()
					{
						updateVolume(-1);
						if (iVolume == INT_VOLUME_MIN)
						{

							// After stop, the player must be prepared again through a new load
							// before play can start it.
							mediaPlayer.stop();

							timer.cancel();
							timer.purge();
						}
					}
				};

				int delay = fadingms/INT_VOLUME_MAX;
				if (delay == 0) delay = 1;

				timer.schedule(timerTask, delay, delay);
			}
			else
			{
				mediaPlayer.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fades out from the current volume, one step each fadingms/100 ms, then stops and releases; a
	 * negative delay throws IllegalArgumentException, caught below.
	 */
	public void stopAndRelease(int fadingms)
	{
		if (fadeTimer != null) fadeTimer.cancel();

		try {

			final Timer timer = fadeTimer = new Timer(true);
			TimerTask timerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					updateVolume(-1);
					if (iVolume == INT_VOLUME_MIN)
					{
						mediaPlayer.stop();
						// After release the player can't be used again, so a load must come before
						// any further call.
						mediaPlayer.release();

						timer.cancel();
						timer.purge();
					}
				}
			};
			int delay = fadingms/INT_VOLUME_MAX;
			if (delay == 0) delay = 1;

			timer.schedule(timerTask, delay, delay);

		} catch (Exception e){

			e.printStackTrace();
		}
	}
}
