package com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The splash screen MidletBase shows before the game starts; it stays up for {@link #time} ms.
 */
public class Splash extends Canvas {
    public int time = 1000;

    public Splash() {
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
