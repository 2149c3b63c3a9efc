/*
 * Sound-effect calls only log. Background music gets a new MusicHandler per call, loaded from the
 * assets with looping on, and started.
 */
package com.renroto.tools;

import android.util.Log;

public class SoundInterface
{
	static MusicHandler music;

	public static void playSoundEffect(String pathname)
	{
		Log.e("", "SOUND playSoundEffect " + pathname);
	}

	public static void playSoundEffect(String pathname, boolean loop)
	{
		Log.e("", "SOUND playSoundEffect " + pathname + " / " + loop);
	}
	
	public static void stopSoundEffect(String pathname)
	{
		Log.e("", "SOUND stopSoundEffect " + pathname);
	}

	public static void playBackgroundMusic(String pathname, float volume_multiplicator)
	{
		Log.e("", "SOUND playBackgroundMusic " + pathname);

		MusicHandler m = music = new MusicHandler(Manager.getApplicationContext());
		m.loadFromAsset(pathname, true);
		// The float is truncated and used as a fade time in ms: 0.5 gives 0 and starts at full
		// volume at once, while 1.0 gives 1 ms per step.
		m.play((int)volume_multiplicator);
	}

	public static void stopBackgroundMusic(float duration)
	{
		Log.e("", "SOUND stopBackgroundMusic");
		if (music != null) music.stop((int)duration);
	}
}
