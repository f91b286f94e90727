/*
 * Checks that sound requests take effect over the following frames, and that a pause from the
 * phone calls the scene's onPause and holds the scene still until fire.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundAndPauseTest {
    @Test
    public void requestedTracksPlayAndStop() {
        Phone.start();
        MainScreen.stopSound();
        Phone.frames(1);
        // Frames are run after each request because frame is where MusicPlayer handles them.
        MainScreen.playSfx(3, 1);
        Phone.frames(2);
        assertEquals(3, MusicPlayer.currentTrack());
        // A sound effect is not cut short by another
        MainScreen.playSfx(5, 1);
        Phone.frames(2);
        assertEquals(3, MusicPlayer.currentTrack());
        MainScreen.stopSound();
        Phone.frames(1);
        MainScreen.playSfx(5, 1);
        Phone.frames(2);
        assertEquals(5, MusicPlayer.currentTrack());
    }

    @Test
    public void pauseCallsOnPauseAndHoldsTheSceneUntilFire() {
        Phone.toAiming();
        Phone.throwBall(8, 5, false);
        Phone.frames(3);
        // pause only sets a flag; the next frame stops the music and calls onPause.
        MainScreen.pause();
        Phone.frames(1);
        // GameScene.onPause gives the throws back and sets up a new aim
        assertEquals(8, Phone.scene("lives"));
        int angle = Phone.scene("aimAngle");
        Phone.frames(10);
        // Key 6 does not resume the game, so aimAngle must not move.
        MainScreen.pressKey(6);
        Phone.frames(1);
        assertEquals(angle, Phone.scene("aimAngle"));
        // The frame that reads fire skips the logic, so the aim moves only on the frame after it.
        Phone.press(4);
        Phone.frames(1);
        assertTrue(angle != Phone.scene("aimAngle"));
    }
}
