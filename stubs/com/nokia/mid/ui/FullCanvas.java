/*
 * Stand-in for the phone maker's full-screen canvas, which no registry serves: a MIDP Canvas in
 * full-screen mode, so the game draws the whole screen and gets the soft keys (-6, -7) as key codes.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
