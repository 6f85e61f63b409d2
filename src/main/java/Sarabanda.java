/*
 * Runs the game as a MIDlet. The first start shows a splash, loads the saved scores and resources,
 * resets the round and starts the canvas on its own thread, while pauseApp only flags the canvas
 * as hidden. Exiting saves the scores and rows before the MIDlet reports itself destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Sarabanda extends MIDlet {

    private Display display;
    private GameCanvas canvas;
    private Thread thread;

    public void startApp() throws MIDletStateChangeException {
        // On resume after pauseApp the game in progress carries on in the same canvas.
        if (canvas != null) {
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.showSplash = true;
        // repaint followed by serviceRepaints forces the splash to be painted now, before the slow
        // loading below blocks this thread.
        canvas.repaint();
        canvas.serviceRepaints();
        
        GameData.saveState(false);
        
        canvas.loadResources();
        display = Display.getDisplay(this);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.resetRound();
        thread = new Thread(canvas);
        thread.start();
        canvas.showSplash = false;        
    }
    
    void noop() {
        
    }

    public void pauseApp() {
        canvas.hidden = true;
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(null);
        GameData.saveState(true);
        notifyDestroyed();
    }

    void exitGame()
    {
        GameData.saveState(true);
        // destroyApp saves again, so the state is written twice on this path.
        try { destroyApp(true); } catch(MIDletStateChangeException mex) {}
    }
}
