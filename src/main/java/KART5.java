/*
 * Starts, pauses and ends the game as a MIDlet around one shared GameCanvas. The first STARTAPP
 * creates the canvas, makes it current and runs it on a new thread; later calls reuse it, replay
 * the stored music and resume. pauseApp saves state before pausing, and destroyApp stops the game
 * only when a canvas exists.
 */
import javax.microedition.lcdui.Display;

public final class KART5 extends com.MidletBase
{
    
    public void init(){
        instance = this;
    }
    
    
    
    static KART5 instance;
    static GameCanvas gameCanvas = null;
    static Display display = null;

    public final void STARTAPP()
    {
        if (display == null)
        {
            display = Display.getDisplay(this);
        }
        if (gameCanvas == null)
        {
            gameCanvas = new GameCanvas();
            display.setCurrent(gameCanvas);
            // The thread starts after setCurrent, so the loop begins with the canvas already
            // shown.
            new Thread(gameCanvas).start();
            return;
        }
        else
        {
            display.setCurrent(gameCanvas);
            // Replays the music that pauseApp stopped, then resumes the loop.
            GameCanvas.playMidi(GameCanvas.lastMidi, GameCanvas.lastMidiLoops);
            GameCanvas.resumeGame();
            return;
        }
    }

    public final void pauseApp()
    {
        GameCanvas.saveState();
        GameCanvas.pauseGame();
    }

    public final void destroyApp(boolean flag)
    {
        if (gameCanvas != null)
        {
            GameCanvas.stopGame();
        }
        notifyDestroyed();
    }

    
}
