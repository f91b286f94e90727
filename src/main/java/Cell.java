import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A sprite: frames of rectangular pieces, animations of frames and an indexed image (4 bits a pixel).
// The art is missing: each piece is drawn in the Cell's one colour, its first palette entry.
// A Cell also writes text in the phone's font, in the colour of its palette entry for the style.
final class Cell {
    // The size of the text last measured by setText
    static int width;
    static int height;

    private static Font font = Font.getDefaultFont();

    int[][] frames;
    int[][] anims;
    byte[] pixels;
    int[][] palettes;

    private int style;
    private int lineGap;

    // The animation the Cell plays itself, the plays it has left, and where it may draw
    private int anim;
    private int loops;
    private int left;
    private int step;
    private int[] bounds = {0, 0, -1, -1};

    // Entry layout: frames (width, height, then x, y, w, h of each piece), animations,
    // the palette, then the pixels
    Cell(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            frames = readLists(in);
            anims = readLists(in);
            palettes = new int[1][in.readShort()];
            for (int i = 0; i < palettes[0].length; i++)
                palettes[0][i] = in.readInt();
            pixels = new byte[in.available()];
            in.readFully(pixels);
        } catch (IOException ex) {
        }
    }

    private static int[][] readLists(DataInputStream in) throws IOException {
        int[][] lists = new int[in.readShort()][];
        for (int i = 0; i < lists.length; i++) {
            lists[i] = new int[in.readShort()];
            for (int k = 0; k < lists[i].length; k++)
                lists[i][k] = in.readShort();
        }
        return lists;
    }

    int getWidth(int frame) {
        return frames[frame][0];
    }

    int getHeight(int frame) {
        return frames[frame][1];
    }

    int getLength(int frame) {
        return (frames[frame].length - 2) / 4;
    }

    void copyRow(int frame, int piece, int[] dest, int offset) {
        System.arraycopy(frames[frame], 2 + 4 * piece, dest, offset, 4);
    }

    // Piece i counted over all frames in order
    int getPointX(int i) {
        return point(i, 0);
    }

    int getPointY(int i) {
        return point(i, 1);
    }

    private int point(int i, int column) {
        int frame = 0;
        while (i >= getLength(frame))
            i -= getLength(frame++);
        return frames[frame][2 + 4 * i + column];
    }

    void setAnimation(int anim, int loops) {
        this.anim = anim;
        this.loops = loops;
    }

    // -1 for a width or height: to the edge
    void setBounds(int x, int y, int w, int h) {
        bounds = new int[] {x, y, w, h};
    }

    void play() {
        left = loops;
        step = 0;
    }

    // While the Cell plays its animation it shows that instead of the frame asked for
    void draw(Graphics g, int frame, int x, int y, int anchor) {
        if (left != 0) {
            frame = anims[anim][step];
            if (++step == anims[anim].length) {
                step = 0;
                left--;
            }
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(bounds[0], bounds[1], bounds[2] < 0 ? 1000 : bounds[2], bounds[3] < 0 ? 1000 : bounds[3]);
        for (int k = 2; k < frames[frame].length; k += 4) {
            int px = x + frames[frame][k];
            int py = y + frames[frame][k + 1];
            g.setColor(palettes[0][0]);
            g.fillRect(px, py, frames[frame][k + 2], frames[frame][k + 3]);
            g.setColor(0);
            g.drawRect(px, py, frames[frame][k + 2] - 1, frames[frame][k + 3] - 1);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Measures s, whose lines '\n' breaks, into width and height
    void setText(String s) {
        width = 0;
        height = -lineGap;
        write(null, s, 0, 0, 0, 0);
    }

    void setStyle(int style) {
        this.style = style;
    }

    int getStyle() {
        return style;
    }

    int getLineGap() {
        return lineGap;
    }

    void setLineGap(int gap) {
        lineGap = gap;
    }

    int getHeight() {
        return font.getHeight();
    }

    void drawText(Graphics g, String s, int x, int y, int anchor) {
        write(g, s, x, y, anchor, palettes[0][style]);
    }

    void drawOutlined(Graphics g, String s, int x, int y, int anchor) {
        for (int d = -1; d <= 1; d += 2) {
            write(g, s, x + d, y, anchor, 0);
            write(g, s, x, y + d, anchor, 0);
        }
        drawText(g, s, x, y, anchor);
    }

    // Draws each line of s, or only measures them when g is null
    private void write(Graphics g, String s, int x, int y, int anchor, int colour) {
        if (g != null) {
            setText(s);
            y -= (anchor & Graphics.VCENTER) != 0 ? height / 2 : (anchor & Graphics.BOTTOM) != 0 ? height : 0;
            anchor &= Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER;
            g.setColor(colour);
        }
        for (int i = 0; i <= s.length(); y += getHeight() + lineGap) {
            int end = s.indexOf('\n', i) < 0 ? s.length() : s.indexOf('\n', i);
            if (g == null) {
                width = Math.max(width, font.stringWidth(s.substring(i, end)));
                height += getHeight() + lineGap;
            } else {
                g.drawString(s.substring(i, end), x, y, Graphics.TOP | (anchor == 0 ? Graphics.LEFT : anchor));
            }
            i = end + 1;
        }
    }
}
