/*
 * Stand-in for FullCanvas of Nokia's UI API, which no registry serves.
 * A Canvas that takes the whole screen, so that the game gets all of it
 * and receives the soft keys as key codes -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's defines KEY_SOFTKEY constants; this stub defines none.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
