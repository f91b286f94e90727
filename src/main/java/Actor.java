import javax.microedition.lcdui.Graphics;

// One instance of a Cell on screen, playing one of the Cell's animations
final class Actor {
    private Cell cell;
    private int x;
    private int y;
    private int anim;
    private int loops;
    private int step;

    Actor(Cell cell, int x, int y, int n) {
        this.cell = cell;
        this.x = x;
        this.y = y;
    }

    // loops -1: forever
    void setAnim(int anim, int loops, boolean flag) {
        this.anim = anim;
        this.loops = loops;
        step = 0;
    }

    // A counted animation has played out: it holds its last frame
    boolean isFinished() {
        return loops == 0;
    }

    void setPos(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void draw(Graphics g, int dx, int dy) {
        cell.draw(g, cell.anims[anim][step], x + dx, y + dy, 0);
    }

    // One step of the animation, after drawing
    void endFrame() {
        if (loops != 0 && ++step == cell.anims[anim].length) {
            if (--loops == 0)
                step--;
            else
                step = 0;
        }
    }
}
