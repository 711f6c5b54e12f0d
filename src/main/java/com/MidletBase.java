/*
 * Base MIDlet that, on start, stores itself and its Display in static fields, shows a Splash
 * screen, waits the splash's time, then runs the subclass hooks init and STARTAPP in that order.
 */
package com;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class MidletBase extends MIDlet {
    /**
     * Both statics stay null until startApp first runs.
     */
    public static MidletBase instance;
    public static Display display;

    protected void startApp() {
        instance = this;
        display = Display.getDisplay(this);
        Splash splash = new Splash();
        display.setCurrent(splash);
        // Keep the splash screen visible for its configured time before initialising
        try {
          // The sleep blocks the thread that called startApp, so the hooks run only after the
          // splash delay.
          Thread.sleep(splash.time);
        }
        catch (InterruptedException e) {
          e.printStackTrace();
        }
        MidletBase.instance.init();
        MidletBase.instance.STARTAPP();
    }

    protected abstract void init();
    protected abstract void STARTAPP();
}
