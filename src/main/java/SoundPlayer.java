import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class SoundPlayer extends SoundManager
{

	public SoundPlayer(MIDlet midlet, int t_midiCount, int t_waveCount)
	{
		super(midlet, t_midiCount, t_waveCount, true);
		// The array is static, so each new instance replaces the players for all instances.
		t_players = new Player[t_midiCount + t_waveCount];
	}


	public final void playRepeated(int index, int loopCount)
	{
		stopSound();
		try
		{
			lastSound = index;
			// A loop count of -1 repeats until stopped; errors such as a missing player are
			// silently ignored.
			t_players[index].setLoopCount(loopCount);
			t_players[index].start();
		}
		catch (Exception ignoreMe)
		{
		}
	}


	public final void stopSound()
	{
		try
		{
			if (lastSound != -1)
			{
				t_players[lastSound].stop();
				// Rewinds so the next start plays from the beginning.
				t_players[lastSound].setMediaTime(0);
			}
		}
		catch (Exception ignoreMe)
		{
		}
		lastSound = -1;
	}


	/**
	 * Load and prefetch a specific sound
	 *
	 * @param i The index of the sound
	 */
	public final void prefetchSound(int i)
	{
		try
		{
			final InputStream l_midStream = getClass().getResourceAsStream("/" + i + fileExtensions[getFormatIndex(i)]);
			t_players[i] = Manager.createPlayer(l_midStream, mimeTypes[getFormatIndex(i)]);
			// Prefetching at load cuts start delay; a failed load leaves the slot null.
			t_players[i].prefetch();
		}
		catch (Exception ignoreException)
		{
		}
	}


	/**
	 * Set the volume of all loaded players
	 *
	 * @param i The value to set audio to
	 */
	public final void setVolume(int i)
	{
		for (int j = 0; j < t_players.length; j++)
		{
			if (t_players[j] != null)
			{
				try
				{
					// Controls are available only once a player is realized. The first player
					// without a VolumeControl ends the loop, leaving later players unchanged.
					t_players[j].realize();
					VolumeControl control;
					if ((control = ((VolumeControl)t_players[j].getControl("VolumeControl"))) != null)
					{
						control.setLevel(i);
					}
					else
					{
						return;
					}
				}
				catch (Exception ignoreExceptions)
				{
				}
			}
		}
	}


	/**
	 * @return The name of the sound library
	 */
	public final String toString()
	{
		return "MMAPI_SoundLib";
	}


	// Player instances for sound
	//
	private static Player[] t_players = null;

}
