import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The phone's screen: runs the frames 12 times a second, shows each one, and hands MainScreen
// its keys, touches and pauses. When the game ends it ends the MIDlet.
final class MainCanvas extends Canvas implements Runnable {
    private MIDlet midlet;

    MainCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    public void run() {
        while (MainScreen.running) {
            long start = System.currentTimeMillis();
            MainScreen.frame();
            repaint();
            serviceRepaints();
            long wait = 1000 / 12 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException ex) {
            }
        }
        midlet.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        g.drawImage(MainScreen.screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        MainScreen.pressKey(keyCode == KEY_NUM5 || action == FIRE ? 4 : keyCode == -6 ? 5 : keyCode == -7 ? 6
                : action == UP || action == LEFT ? 0 : action == DOWN || action == RIGHT ? 1 : -1);
    }

    protected void pointerPressed(int x, int y) {
        MainScreen.touch();
    }

    protected void hideNotify() {
        MainScreen.pause();
    }
}
