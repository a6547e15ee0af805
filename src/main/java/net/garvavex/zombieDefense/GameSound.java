/*
 * Static audio manager. init() loads each raw resource whose name does not start with "music" or
 * "mraid" into a SoundPool, keyed by field name, and playSound() looks sounds up by that name.
 * Background music uses one looping MediaPlayer, which setMusic() replaces and clean() releases. A
 * non-null sound map marks a successful init and gates both sound and music.
 */
package net.garvavex.zombieDefense;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import com.zaldaren.cowboyjed.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class GameSound
{
	private static SoundPool s_soundPool;
	private static Map<String, Integer> s_sounds;
	private static boolean s_isEnabled;
	private static boolean s_musicEnabled;
	private static MediaPlayer s_musicPlayer;
	private static int s_lastMusicResId;
	
	public static boolean isWorking()
	{
		return s_sounds != null;
	}
	
	public static boolean isEnabled()
	{
		return s_isEnabled;
	}
	
	public static boolean isMusicEnabled()
	{
		return s_musicEnabled;
	}
	
	public static int getLastMusicId()
	{
		return s_lastMusicResId;
	}
	
	public static void setEnabled(boolean enable)
	{
		s_isEnabled = enable;
	}
	
	public static void setMusicEnabled(boolean enable)
	{
		s_musicEnabled = enable;
		// Turning music off releases the player; turning it back on does not restart anything by
		// itself.
		if (!enable)
			clean();
	}
	
	/*
	 * Load sound pool.
	 * */
	public static boolean init(Context context)
	{
		// Repeat calls after a successful init return at once.
		if (s_sounds != null)
			return true;
		s_isEnabled = true;
		s_musicEnabled = true;
		s_sounds = new HashMap<String, Integer>();
		// Allows up to 8 sounds to play at the same time.
		s_soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		// Reflection over R.raw's fields lists every raw resource without a hand-kept table.
		for (Field f : R.raw.class.getFields())
		{
			try
			{
				// skip music
				if (f.getName().startsWith("music") || f.getName().startsWith("mraid"))
					continue;
				
				// Load the sound
				int resourceId = f.getInt(null);
				loadFile(context, resourceId, f.getName());
			}
			catch (Exception ex)
			{
				// Any failure discards the name map and disables sound, so isWorking() reports
				// false.
				s_sounds = null;
				ex.printStackTrace();
				s_isEnabled = false;
				return false;
			}
		}
		return true;
	}
	
	private static void loadFile(Context context, int resourceId, String name)
	{
		int soundID = s_soundPool.load(context, resourceId, 0);
		s_sounds.put(name, Integer.valueOf(soundID));
	}
	
	public static void setMusic(Context context, int resourceId)
	{
		Log.d("ZombieDefense", "Asked to set music " + resourceId);
		// Returns early when the requested non-zero track already has a player. Resource id 0
		// falls through, stops the current track, and starts nothing.
		if (s_sounds == null || !s_musicEnabled || 
				(s_lastMusicResId == resourceId && resourceId != 0 && s_musicPlayer != null))
			return;
		Log.d("ZombieDefense", "Playing music " + resourceId);
		
		// Recorded before loading, so getLastMusicId() reports the track even if preparation
		// fails.
		s_lastMusicResId = resourceId;
		if (s_musicPlayer != null)
		{
			s_musicPlayer.stop();
			s_musicPlayer.release();
			s_musicPlayer = null;
		}
		
		if (resourceId != 0)
		{
			s_musicPlayer = new MediaPlayer();
			s_musicPlayer.setLooping(true);
			// The player keeps its own copy of the descriptor, so it is closed once handed on.
			try (AssetFileDescriptor assetFileDescriptor = context.getResources().openRawResourceFd(resourceId))
			{
				// Prepare asynchronously and start playback once ready
				s_musicPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
						assetFileDescriptor.getStartOffset(),
	                    assetFileDescriptor.getLength());
				// Playback starts in the prepared listener, so setMusic returns without waiting
				// for the player to prepare.
				s_musicPlayer.prepareAsync();
				s_musicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					public void onPrepared(MediaPlayer mp)
					{
						mp.start();
					}
				});
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	public static void clean()
	{
		if (s_musicPlayer != null)
		{
			s_musicPlayer.stop();
			s_musicPlayer.release();
			s_musicPlayer = null;
		}
	}
	
	public static void playSound(Context context, String name)
	{
		if (!s_isEnabled || s_sounds == null)
			return;
		
		Integer soundID = s_sounds.get(name);
		if(soundID != null)
		{
			float volume = 1.0f;
			// Full volume on both channels, priority 0, no loop, normal rate.
			s_soundPool.play(soundID.intValue(), volume, volume, 0, 0, 1.0f);
		}
	}
}
