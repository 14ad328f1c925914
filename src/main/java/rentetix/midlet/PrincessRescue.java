/*
 * MIDlet entry point. The constructor builds the GameScreen, passing itself, and startApp shows
 * that screen. destroyApp stops the game music and clears the display. exit runs destroyApp before
 * notifyDestroyed, because the platform does not call destroyApp after notifyDestroyed.
 */
package rentetix.midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PrincessRescue extends MIDlet {

    private GameScreen gameCanvas;
    
    Display display = null;

    public PrincessRescue() throws Exception {
        gameCanvas = new GameScreen(this);
      
       display = Display.getDisplay(this);
    }

    public final void startApp() {
        display.setCurrent(gameCanvas);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean uncond) {
        gameCanvas.stopGameMusic();
        clearDisplay();
    }

    final void clearDisplay() {
        try {
            display.setCurrent(null);
        } catch (Exception e) {
        }
    }

    /**
     * notifyDestroyed ends the MIDlet, and the platform does not call destroyApp afterwards, so
     * exit runs it first.
     */
    final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
