/*
 * Stand-in for Nokia's UI API, which MicroEmulator lacks: FullCanvas is a Canvas that takes the
 * whole screen. The game uses nothing of it beyond Canvas.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
