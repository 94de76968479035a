import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 *
 * <p>Title: Brutal Fighting</p>
 * <p>Description:
 * Entry point and main MIDlet for the Brutal Fighting game.
 *
 * This class sets up the initial display, timer, and the main FightingCanvas
 * object. The updating/rendering is called from this MIDlet via a TimerTask.</p>
 */
public class BrutalFightingMIDlet extends MIDlet
{
    // the MIDlet's display hanlder
    private Display display = null;

    // handles calling the game loop through the FightingCanvas
    private TimerTask gameTask = null;
    private Timer timer = null;

    // the main game screen
    private FightingCanvas canvas = null;

    /**
     * Constructor
     * Sets the display and sets up the main FightingCanvas.
     */
    public BrutalFightingMIDlet()
    {
        display = Display.getDisplay(this);
        // The canvas is made once here, so game state survives pause and resume; only the timer is
        // rebuilt.
        canvas = new FightingCanvas(this);
    }

    /**
     * called when the MIDlet is used.
     * this also starts the Timer and TimerTask to handle calling
     * the canvas object's periodic update routine.  update is
     * basically the game loop
     */
    public void startApp()
    {
        display.setCurrent(canvas);

        // A cancelled Timer or TimerTask cannot be scheduled again, so each start builds both
        // anew.
        gameTask = new TimerTask()
            {
                public void run()
                {
                    // This runs on the timer's thread, not the UI event thread.
                    canvas.update();
                }
            };

        timer = new Timer();
        // First tick after 1 ms, then every 62 ms, about 16 updates a second; delays are measured
        // from each run, so a slow update pushes later ticks back.
        timer.schedule(gameTask, 1, 62);
    }

    /**
     * Called when the MIDlet is paused
     * Stops the game loop; startApp starts a new one on resume
     */
    public void pauseApp()
    {
        // An update already running finishes, but no further ones start.
        timer.cancel();
    }

    /**
     * Called when the MIDlet is destroyed
     */
    protected void destroyApp(boolean unconditional)
    {
        display.setCurrent(null);
    }

    /**
     * Stops the game loop and exits the MIDlet.
     */
    public void exitGame()
    {
        // Cancelling first means no update is scheduled once the display is cleared.
        timer.cancel();

        destroyApp(true);
        notifyDestroyed();
    }
}
