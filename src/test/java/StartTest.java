/*
 * Follows the opening: screen 0 after start, the two one-second captions on screen 2, then aiming
 * on screen 3 with eight throws and score 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsAndShowsReadyGoThenAiming() {
        Phone.start();
        assertEquals(0, MainScreen.currentScreen);
        Phone.frames(1);
        assertEquals(2, MainScreen.currentScreen);
        // Ready and Go! fill 2 * SEGMENT frames in all.
        Phone.frames(2 * GameConfig.SEGMENT - 1);
        assertEquals(2, MainScreen.currentScreen);
        Phone.frames(1);
        assertEquals(3, MainScreen.currentScreen);
        assertEquals(8, Phone.scene("lives"));
        assertEquals(0, MinigameScreen.values[0]);
        int[] angles = new int[31];
        for (int i = 1; i <= 30; i++) {
            Phone.frames(1);
            angles[i] = Phone.scene("aimAngle") >> 8;
        }
        // The arrow should sweep 3 a frame: 30 after 10 frames, 0 after 20 and -30 after 30.
        assertEquals(30, angles[10]);
        assertEquals(0, angles[20]);
        assertEquals(-30, angles[30]);
    }
}
