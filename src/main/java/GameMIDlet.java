/*
 * Starts the game on the first startApp and shows the canvas on every call; pauses and shutdown go
 * to MainScreen and the music player.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: MicroEmulator is handed this class
public final class GameMIDlet extends MIDlet {
    private MainCanvas canvas;

    protected void startApp() {
        // A resumed app skips this, so no second frame thread starts.
        if (canvas == null) {
            MainScreen.start();
            canvas = new MainCanvas(this);
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        MainScreen.pause();
    }

    protected void destroyApp(boolean unconditional) {
        // This ends MainCanvas's frame loop, which then calls notifyDestroyed.
        MainScreen.running = false;
        MusicPlayer.stopPlayback();
    }
}
