import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Keeps loaded sounds keyed by a caller-chosen int; loading an id again replaces the earlier
 * sound.
 */
public class SoundManager
{
    public static final int PLAY = 1;
    public static final int STOP = 2;

    //Hashtable to keep the Sound objects with using
    //an integer value as the key
    private Hashtable sounds = null;
    
    private boolean enabled = true;

    //Instantiate the hashtable
    public SoundManager()
    {
        sounds = new Hashtable();
    }
    
    //funciton to load a sound
    //takes an int as the key (could use an enum) and the sound name
    public void loadSound(int sound, String snd_name)
    {
        Sound new_sound = null;

        byte[] sound_data = null;
        
        int count = 0;

        try
        {
            // On a read error or missing resource nothing is stored for this id.
            sound_data = readResource(snd_name);
        }
        catch(Exception e)
        {
            e.printStackTrace();

            return;
        }

        //no such resource
        if(sound_data == null)
        {
            return;
        }

        new_sound = new Sound(sound_data, 5);

        //wait while the sound is still uninitialised (state 3)
        while(new_sound.getState() == 3)
        {
            System.out.print(".");
            count++;
            
            // The wait polls without sleeping or a limit, blocking the caller; dots break onto a
            // new line every 100 polls.
            if(count >= 100)
            {
                System.out.println("");
                
                count = 0;
            }
        }

        //Note the use of the "new Integer()"
        sounds.put(new Integer(sound), new_sound);
    }
    
    //play the specified sound
    public void playSound(int snd, int action)
    {
        if(enabled == false)
        {
            return;
        }
        
        playSoundMode(snd, 1, action);
    }

    //Plays a sound the given number of times.
    public void playSoundMode(int snd, int times, int action)
    {
        if(enabled == false)
        {
            return;
        }
        
        //note the use of "new Integer()" in get(), because it
        //uses the int value put into the hashtable
        Sound new_sound = (Sound)sounds.get(new Integer(snd));

        //If not sound loaded return
        if(new_sound == null)
        {
            // An unknown id is reported and ignored, not thrown.
            System.out.println("Sound not found.");

            return;
        }

        //play the sound
        if(action == PLAY)
        {
            //stop the sound first if it is still playing (state 0)
            if(new_sound.getState() == 0)
            {
                new_sound.stop();
            }

            new_sound.play(times);
        }
        //stop the sound
        else if(action == STOP)
        {
            // Any action other than PLAY or STOP does nothing.
            new_sound.stop();
        }
    }
    
    /**
     * This method reads a binary resource and returns a byte array
     */
    public static byte[] readResource(String resource) throws Exception
    {
        // Names not starting with '/' resolve inside Object's package, so callers pass absolute
        // names.
        Class cls = new Object().getClass();

        // The first pass only counts bytes; buffer contents are discarded.
        byte tmp[] = new byte[4096];
        InputStream in = null;
        int total = 0;
        int read = 0;

        in = cls.getResourceAsStream(resource);

        /*
         * Open resource
          */
        if(in != null)
        {
            do
            {
                read = in.read(tmp);

                if(read > 0)
                {
                    total += read;
                }
            } while(read > 0);

            in.close();

            in = cls.getResourceAsStream(resource);

            byte output [] = new byte[total];

            new DataInputStream(in).readFully(output);

            in.close();

            return(output);
        }

        return(null);
    }        
}
