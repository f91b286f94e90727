import javax.microedition.lcdui.Graphics;

// The tutorial board that a minigame shows before its first round. This game starts with the
// tutorial already finished (MinigameScreen.initStage), so the board keeps only its plain state.
final class Board {
    static int[] slots = {0};
    private static boolean paused;
    private static int selected = -1;

    static boolean isBusy() {
        return paused;
    }

    static boolean isComplete() {
        return selected == slots[0];
    }

    static void selectIndex(int index) {
        selected = index;
    }

    static void pause() {
        paused = true;
    }

    static void resume() {
        paused = false;
    }

    static void release() {
        selected = -1;
    }

    static void draw(Graphics g) {
    }
}
