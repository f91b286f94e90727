/*
 * Holds the game's shared state in statics and drives it. start loads the texts, the widget Cells,
 * the record store and the sound tracks, builds the GameScene and calls its onEnter once per load
 * step; after that, frame runs once per tick. Each frame latches the keys gathered since the last
 * one, lets the music player act, turns a pause request into a pause, then runs the scene's logic
 * and drawing and lays the soft key labels and the message box over it. The scene calls back into
 * the other methods for input, text, the box, the question panel, records and leaving.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The game's main loop and the services its minigames call: keys, texts, captions, the message
// box, the question panel, the wallet and records, sounds and numbers on screen.
final class MainScreen {
    /**
     * The only scene: frame runs its logic and drawing, and pollSelect and startTransition call
     * back into it.
     */
    static MinigameScreen scene;
    /**
     * Set through setNext. frame passes touches to the scene only while it is 3, and the tests
     * read it to follow the game's phases.
     */
    static int currentScreen;
    /**
     * Runs from 0 through 6 in start, with one scene.onEnter call per value, and is left at 7
     * after the loop.
     */
    static int loadStep;
    /**
     * MainCanvas.run loops while this is true, and startTransition clears it.
     */
    static boolean running;

    // The frame shown on the phone's screen
    static Image screen;

    /**
     * The first five entries of archive /0; entries 0 and 1 also serve as titleText and
     * textWidget.
     */
    static Cell[] widgets;
    static Cell titleText;
    static Cell textWidget;

    static boolean captionShown;
    /**
     * frame draws the box only while this is positive, and stepBox moves it toward boxTarget.
     */
    static int boxHeight = -1;
    /**
     * 0 when stepBox found the box at its target, 1 while it moves; the box text is hidden while
     * it is 1.
     */
    static int boxState;
    static int pollResult;

    static int[] wallet = new int[1];
    static int[] bestScores = new int[14];
    static int[] lastScores = new int[14];
    static int[] buildLevelInfo = new int[14];
    /**
     * Null when the store could not be opened; saveRecord's try then ends at the first store call
     * and nothing is saved.
     */
    static RecordStore recordStore;
    static int recordSlot;

    // The results read won; the rest is reached only by other kinds of minigame and by the tutorial
    static boolean won = true;
    static boolean hasExtra;
    static boolean hasBonus;
    static int selectedRow;
    static int selectedCol;
    static int turn;
    static int difficulty;
    static int pending;
    static int counter;
    static int cursorX;
    static int cursorY;
    /**
     * Slots marked by claimSlot and read by busy; nothing in this class clears them.
     */
    private static boolean[][] claimed = new boolean[14][5];

    // Keys (0 up or left, 1 down or right, 4 fire, 5 and 6 the soft keys) pressed since the last frame
    private static int keys;
    /**
     * The keys latched at the start of the current frame; keyPressed reads only this set, so a
     * press counts for exactly one frame.
     */
    private static int keysDown;
    private static boolean touched;
    /**
     * Set from the phone's hideNotify; the next frame turns it into paused.
     */
    private static boolean pauseAsked;
    private static boolean paused;

    /**
     * Strings from resource /2, by their numeric id; an id of 400 or more throws, and the catch in
     * start then ends the loading.
     */
    private static String[] texts = new String[400];
    private static String caption;
    private static Cell captionCell;
    private static int boxY;
    /**
     * The height the box is moving toward; -1 means no box.
     */
    private static int boxTarget = -1;
    private static String boxText = "";
    private static int spacing;
    private static String panelText;
    private static int panelRow;
    /**
     * Text ids of the soft key labels; -1 hides a label.
     */
    private static int hudLeft = -1;
    private static int hudRight = -1;

    static void start() {
        try {
            // Each line of /2 is an id, one space, then the text; the whole resource is read byte
            // by byte and decoded as UTF-8 before it is split.
            InputStream in = MainScreen.class.getResourceAsStream("/2");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int c = in.read(); c != -1; c = in.read())
                bytes.write(c);
            String all = new String(bytes.toByteArray(), "UTF-8");
            for (int i = 0; i < all.length(); ) {
                // The last line may lack a newline; it then runs to the end of the string.
                int end = all.indexOf('\n', i) < 0 ? all.length() : all.indexOf('\n', i);
                int space = all.indexOf(' ', i);
                // A line with no space, or a text that is not a number, throws here, and the catch
                // below ends the loading of all later lines.
                texts[Integer.parseInt(all.substring(i, space))] = all.substring(space + 1, end);
                i = end + 1;
            }
        } catch (Exception ex) {
        }
        widgets = new Cell[5];
        // openArchive reads the whole archive on each call, so the five entries take five full
        // reads.
        for (int i = 0; i < widgets.length; i++)
            widgets[i] = loadWidget("/0", i);
        titleText = widgets[0];
        textWidget = widgets[1];
        try {
            recordStore = RecordStore.openRecordStore("game", true);
        } catch (Exception ex) {
            recordStore = null;
        }
        MusicPlayer.init(0);
        MusicPlayer.loadTracks("/1", 0);
        // A 176 by 220 back buffer; the fixed coordinates below (centre x 88, soft keys at x 2 and
        // 174, bottom y 218) rest on this size.
        screen = Image.createImage(176, 220);
        scene = new GameScene();
        for (loadStep = 0; loadStep <= 6; loadStep++)
            scene.onEnter();
        // Only the screen argument is kept, so currentScreen starts at 0.
        setNext(7, 0);
        paused = false;
        running = true;
    }

    // One frame: keys, the scene's logic, then the scene drawn into screen
    static void frame() {
        // Latch and then clear: presses that arrive during this frame wait for the next one.
        keysDown = keys;
        keys = 0;
        MusicPlayer.processCommand();
        // A pause takes effect once: the music stops and onPause runs only when the game is not
        // already paused, and requests made while paused are dropped by the reset below.
        if (pauseAsked && !paused) {
            paused = true;
            MusicPlayer.stopPlayback();
            scene.onPause();
        }
        pauseAsked = false;
        Graphics g = screen.getGraphics();
        if (paused) {
            // Fire resumes the game. The scene's logic is skipped on the frame of that press, so
            // the fire that resumes is not also used by the scene.
            paused = !keyPressed(4);
        } else {
            scene.updateLogic();
            // A touch counts only on screen 3, where it makes the scene begin; on other screens it
            // is dropped at the end of the frame.
            if (touched && currentScreen == 3)
                scene.onBegin();
            scene.renderScene(g);
            if (hudLeft >= 0)
                textWidget.drawOutlined(g, text(hudLeft), 2, 218, Graphics.BOTTOM | Graphics.LEFT);
            if (hudRight >= 0)
                textWidget.drawOutlined(g, text(hudRight), 174, 218, Graphics.BOTTOM | Graphics.RIGHT);
            if (boxHeight > 0) {
                // The box is 164 wide from x 6 and centred on boxY: a box of height 180 at y 110
                // spans y 20 to 200.
                fillRect(g, 6, boxY - boxHeight / 2, 164, boxHeight, 0x223366, false);
                if (boxState != 1)
                    textWidget.drawText(g, boxText, 88, boxY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        touched = false;
        // The screen image still holds the last scene drawn, and each paused frame draws the
        // overlay and text 2 over it.
        if (paused) {
            scene.drawOverlay(g, 88, 103);
            textWidget.drawOutlined(g, text(2), 88, 170, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    static void pressKey(int key) {
        // Negative values, which MainCanvas sends for keys it does not map, are ignored; key 4
        // sets bit 16.
        if (key >= 0)
            keys |= 1 << key;
    }

    static void touch() {
        touched = true;
    }

    // The phone pauses the game: the next frame shows it paused until fire
    static void pause() {
        pauseAsked = true;
    }

    static boolean keyPressed(int key) {
        return (keysDown & 1 << key) != 0;
    }

    static void setNext(int state, int screen) {
        currentScreen = screen;
    }

    /**
     * Only the track is passed on; frame calls MusicPlayer.processCommand at the start of each
     * frame.
     */
    static void playSfx(int track, int loops) {
        MusicPlayer.requestTrack(track);
    }

    static void stopSound() {
        MusicPlayer.requestStop();
    }

    static String text(int id) {
        // Null for an id that /2 did not define.
        return texts[id];
    }

    // s broken into lines no wider than width; it becomes the text of the message box
    static String wrapText(Cell cell, String s, int width) {
        StringBuffer out = new StringBuffer();
        int line = 0;
        // Words are split on single spaces, so two spaces in a row give an empty word, which is
        // still joined with a space.
        for (int i = 0; i < s.length(); ) {
            int end = s.indexOf(' ', i) < 0 ? s.length() : s.indexOf(' ', i);
            // Measures the current line with the next word added. The first word is appended
            // unchecked because out is empty, so a word wider than width stands alone on its line.
            cell.setText(out.toString().substring(line) + " " + s.substring(i, end));
            if (out.length() > line) {
                // When the line would be too wide, the break goes before the word, and line moves
                // to the start of the new line so that only that line is measured next.
                if (Cell.width > width) {
                    out.append('\n');
                    line = out.length();
                } else {
                    out.append(' ');
                }
            }
            out.append(s.substring(i, end));
            i = end + 1;
        }
        // The caller gets the same string that the box will show; Cell.width and height are left
        // at the last measurement.
        return boxText = out.toString();
    }

    static void showText(String s, Cell cell) {
        caption = s;
        captionCell = cell;
        captionShown = true;
    }

    static void drawCaption(Graphics g, int x, int y, int anchor) {
        // Requires an earlier showText, since captionCell is null until then.
        captionCell.drawOutlined(g, caption, x, y, anchor);
    }

    static void showTitle(String s) {
        showText(s, titleText);
    }

    static void showSubtitle(String s) {
        showText(s, textWidget);
    }

    static void cleanup() {
        // Only the text is emptied; captionCell and captionShown keep their values.
        caption = "";
    }

    // The message box centred at y opens or closes from one height to another (-1: no box)
    static void setBox(int y, int from, int to) {
        boxY = y;
        boxHeight = from;
        boxTarget = to;
    }

    // Steps the box; true when it is still
    static boolean stepBox() {
        int d = boxTarget - boxHeight;
        // Moves at most 20 per call. Growing from 0 to 180, the ninth call reaches 180 with d at
        // 20, so it still returns false, and only a tenth call finds d at 0.
        boxHeight += d > 20 ? 20 : d < -20 ? -20 : d;
        boxState = d == 0 ? 0 : 1;
        return d == 0;
    }

    static void fillRect(Graphics g, int x, int y, int w, int h, int colour, boolean flag) {
        g.setColor(colour);
        g.fillRect(x, y, w, h);
    }

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        fillRect(g, x, y, w, h, 0, false);
    }

    // A number written with the given count of digits, from x
    static void drawNumber(Graphics g, int value, int digits, int x, int y, boolean flag) {
        // The ten leading zeros pad the value and only the last digits characters are drawn: 42
        // with 3 digits writes 0, 4, 2, and longer values lose their leading digits.
        String s = "0000000000" + value;
        for (int i = s.length() - digits; i < s.length(); i++) {
            textWidget.drawText(g, s.substring(i, i + 1), x, y, 0);
            // drawText measures each digit through setText, so Cell.width holds the width of the
            // digit just drawn.
            x += Cell.width + spacing;
        }
    }

    static void setSpacing(int n) {
        spacing = n;
    }

    static boolean inRegion(int[] rect, int x, int y) {
        // rect is x, y, width, height, with the left and top edges inside and the right and bottom
        // edges outside: {10, 10, 5, 5} holds x 10 to 14.
        return x >= rect[0] && x < rect[0] + rect[2] && y >= rect[1] && y < rect[1] + rect[3];
    }

    // len * sin a and len * cos a, a in GameEngine.mapAngle's unit (0 is up)
    static int projectX(int len, int a) {
        // 256 units make a turn, so a times pi over 128 is in radians; at a = 64 projectX gives
        // len and projectY gives 0.
        return (int) (len * Math.sin(a * Math.PI / 128));
    }

    static int projectY(int len, int a) {
        return (int) (len * Math.cos(a * Math.PI / 128));
    }

    static Cell loadWidget(String path, int index) {
        GameEngine.openArchive(path);
        Cell cell = new Cell(GameEngine.readBytes(index));
        GameEngine.closeArchive();
        return cell;
    }

    static Cell loadSprite(String path, int index, boolean flag) {
        return loadWidget(path, index);
    }

    // The question panel: row 0 Yes, row 1 No
    static void openPanel(int textId, boolean yesNo, boolean flag) {
        // drawPanel shows text ids 0 and 1 as the rows, and the selection starts on row 0.
        panelText = text(textId);
        panelRow = 0;
    }

    // True once, when a row is chosen with fire
    static boolean pollSelect() {
        // Up or left picks row 0, and down or right picks row 1; when both arrive in one frame,
        // row 0 wins.
        if (keyPressed(0) || keyPressed(1))
            panelRow = keyPressed(0) ? 0 : 1;
        if (!keyPressed(4))
            return false;
        pollResult = panelRow;
        // Before returning, the chosen row is also handed to the scene's onSelect.
        scene.onSelect(panelRow);
        return true;
    }

    static void drawPanel(Graphics g) {
        // The panel spans y 66 to 154: the question is centred at y 88 and the rows at 114 and
        // 134, with the chosen row in style 1 behind a '>' mark.
        fillRect(g, 6, 66, 164, 88, 0x223366, false);
        textWidget.drawText(g, panelText, 88, 88, Graphics.HCENTER | Graphics.VCENTER);
        for (int i = 0; i < 2; i++) {
            textWidget.setStyle(i == panelRow ? 1 : 0);
            textWidget.drawText(g, (i == panelRow ? "> " : "") + text(i), 88, 114 + 20 * i, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Resets the style so that later text in textWidget draws in style 0.
        textWidget.setStyle(0);
    }

    static void showItem(int item, int count, boolean flag) {
        wallet[item] += count;
    }

    // Record type + 1 holds what the last call of that type was handed
    static void saveRecord(int type, int slot, int world, int[] values, int level, int a, int b, Object extra, int best) {
        try {
            // Layout: slot, world, level, a, b, best, then each element of values, all as 4-byte
            // big-endian ints, so int 6 is values[0]; extra is not written.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(slot);
            out.writeInt(world);
            out.writeInt(level);
            out.writeInt(a);
            out.writeInt(b);
            out.writeInt(best);
            for (int i = 0; values != null && i < values.length; i++)
                out.writeInt(values[i]);
            byte[] data = bytes.toByteArray();
            // Record ids are handed out in order from 1, so empty records are added until id type
            // + 1 exists for setRecord.
            while (recordStore.getNextRecordID() <= type + 1)
                recordStore.addRecord(null, 0, 0);
            recordStore.setRecord(type + 1, data, 0, data.length);
        } catch (Exception ex) {
        }
    }

    // Soft key labels (text ids, -1 none)
    static void setHud(int left, int right) {
        hudLeft = left;
        hudRight = right;
    }

    // Leaves the minigame for another state of the game; this program holds no other, so it ends
    static void startTransition(int state, int screen, int a, int b, boolean flag, boolean fade) {
        // onExit runs first; after this frame MainCanvas.run leaves its loop and ends the MIDlet.
        scene.onExit();
        MusicPlayer.stopPlayback();
        running = false;
    }

    static int findFree(int[] slots, int free) {
        // Returns the index of the first slot that holds the value free, or -1 when no slot does.
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == free)
                return i;
        }
        return -1;
    }

    static boolean busy(int row, int col) {
        return claimed[row][col];
    }

    static void claimSlot(int row, int col) {
        claimed[row][col] = true;
    }

    static void setCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    static void updateCounter(int value, int level) {
        counter = value;
    }

    static boolean isRunning() {
        return false;
    }

    static boolean atEnd() {
        return false;
    }
}
