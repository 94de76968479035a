/*
 * Stand-in for Sound of Nokia's UI API, which no registry serves.
 * Hands the sound data on to MMAPI. States: 0 playing, 1 stopped,
 * 3 uninitialised. Where the machine has no audio line the sound
 * stays silent and reports stopped.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Sound implements PlayerListener
{
    private byte[] data = null;
    private Player player = null;
    private int state = 1;

    //type 5 is WAV, the only one the game uses
    public Sound(byte[] data, int type)
    {
        this.data = data;
    }

    public int getState()
    {
        return state;
    }

    //plays the sound from its start the given number of times (0 for ever)
    public void play(int loops)
    {
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.addPlayerListener(this);

            if(loops != 1)
            {
                player.setLoopCount(loops == 0 ? -1 : loops);
            }

            state = 0;
            player.start();
        }
        catch(Exception e)
        {
            //no audio line: silent
            state = 1;
        }
    }

    public void stop()
    {
        try
        {
            if(player != null)
            {
                player.stop();
            }
        }
        catch(Exception e)
        {
        }

        state = 1;
    }

    public void playerUpdate(Player p, String event, Object eventData)
    {
        if(p == player && (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.STOPPED.equals(event) || PlayerListener.CLOSED.equals(event)))
        {
            state = 1;
        }
    }
}
