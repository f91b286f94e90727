/*
 * Plays a full round of eight throws through the Phone harness and checks what follows it: the
 * pay, the saved records, and the two answers to the play-again prompt. Both tests reach the
 * prompt through playRoundToPrompt, which asserts each screen it passes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class RoundEndTest {
    // Plays eight throws (angle and power steps as in ThrowTest), then runs the results to the prompt
    private static void playRoundToPrompt(int angleSteps, int powerSteps) {
        Phone.toAiming();
        for (int i = 0; i < 8; i++)
            Phone.throwBall(angleSteps, powerSteps, false);
        // After the eighth throw the game is on screen 4, and it moves to screen 5 on its own
        // within 100 frames.
        assertEquals(4, MainScreen.currentScreen);
        for (int i = 0; i < 100 && MainScreen.currentScreen == 4; i++)
            Phone.frames(1);
        assertEquals(5, MainScreen.currentScreen);
        Phone.frames(25);
        Phone.press(4);
        // Ten frames cover the nine steps that stepBox needs, at 20 a frame, to grow the box by
        // 180.
        Phone.frames(10);
        assertEquals(180, MainScreen.boxHeight);
        Phone.press(4);
        Phone.frames(10);
        assertEquals(8, MainScreen.currentScreen);
    }

    @Test
    public void topRankPaysSavesAndYesPlaysAgainFromZero() throws Exception {
        int coins = MainScreen.wallet[0];
        playRoundToPrompt(8, 5);
        assertEquals(coins + 100, MainScreen.wallet[0]);
        assertEquals(400, MainScreen.lastScores[0]);
        // record(1, 6) is the first element of values in the type 0 record, after the six header
        // ints, and record(2, 2) is the level of the type 1 record.
        assertEquals(400, record(1, 6));
        assertEquals(3, record(2, 2));

        // Fire with row 0 selected answers Yes.
        Phone.press(4);
        assertEquals(0, MainScreen.currentScreen);
        Phone.frames(1);
        assertEquals(0, MinigameScreen.values[0]);
        assertEquals(8, Phone.scene("lives"));
    }

    @Test
    public void poorRankPaysLessAndNoEndsTheGame() {
        int coins = MainScreen.wallet[0];
        playRoundToPrompt(9, 18);
        assertEquals(coins + 40, MainScreen.wallet[0]);
        assertEquals(0, MainScreen.lastScores[0]);

        // Key 1 moves the panel to row 1, No, and fire then ends the game.
        Phone.press(1);
        Phone.press(4);
        assertFalse(MainScreen.running);
        assertNull(MinigameScreen.cells[0]);
    }

    // The nth int of a record that setupResults saved
    private static int record(int id, int n) throws Exception {
        // The ints are big-endian and 4 bytes each, so skipping 4 * n bytes lands on the nth.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(MainScreen.recordStore.getRecord(id)));
        in.skipBytes(4 * n);
        return in.readInt();
    }
}
