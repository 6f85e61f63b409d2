import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class BaseCanvas extends FullCanvas {

    // Soft keys symbolic constants.
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int CLEAR = -8;
    
    // Shared data and resource helper for the derived classes.
    GameData data = new GameData();
    Graphics currentGraphics;
    Vector items = new Vector();
    int width;
    int height;
    
    // When set, the next paint draws the splash image instead of the game.
    boolean showSplash = false;

    /**
     * Canvas size at construction; the centring in paint is measured against these.
     */
    BaseCanvas() {
        this.width = getWidth();
        this.height = getHeight();
    }  

    // Draws the splash screen once, otherwise centres the drawing area and
    // delegates to gPaint. Exceptions are swallowed.
    public final void paint(Graphics g) {
        try {              
            if(showSplash) {
                Image splash = Image.createImage("/start.png");
                g.setColor(0xffffff);
                g.fillRect(0, 0, width, height);
                g.drawImage(splash, (width-splash.getWidth())>>1, (height-splash.getHeight())>>1, 0);
                // Cleared here so the splash is drawn for one paint only and the next repaint
                // draws the game.
                showSplash = false;
                splash = null;
                return;
            }
                    
            this.currentGraphics = g;
            // translate is cumulative, so the current offset is subtracted to set an absolute one.
            // This centres the width x height area: a screen 208 wide with width 176 gives an x
            // offset of 16.
            g.translate(((getWidth() - width) >> 1) - g.getTranslateX(), ((getHeight() - height) >> 1) - g.getTranslateY());
            // Keeps gPaint from drawing outside the centred area.
            g.setClip(0, 0, width, height);
            
            // Calls derived gPaint method
            gPaint(g);
        } catch (Exception ex) {
                
        }  
    }  
    // Use this instead of g.drawImage. It handles null Images
    final void drawImageSafe(Image img, int x, int y, Graphics g) {
        if(img == null) {
            System.out.println("error! image not loaded!");
        } else {
            g.drawImage(img, x, y, 0);
        }
    }
    
    // All derived classes implement this instead of paint.
    abstract void gPaint(Graphics g);
}
