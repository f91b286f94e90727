/*
 * Throws the ball through the Phone harness and checks the score, the throws left and the scene
 * state, by key and by touch, then checks the level data that the throws depend on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class ThrowTest {
    // 24 degrees at 75% power lands on the 50 point target
    @Test
    public void straightHitScoresTheTargetAndTakesAThrow() {
        Phone.toAiming();
        Phone.throwBall(8, 5, false);
        assertEquals(50, MinigameScreen.values[0]);
        assertEquals(7, Phone.scene("lives"));
        assertEquals(2, Phone.scene("state"));
    }

    // 27 degrees at 10% power misses the targets; the ball bounces off a limb and falls off the tree
    @Test
    public void throwOffTheTreeScoresNothingAndTakesAThrow() {
        Phone.toAiming();
        Phone.throwBall(9, 18, false);
        assertEquals(0, MinigameScreen.values[0]);
        assertEquals(7, Phone.scene("lives"));
    }

    @Test
    public void touchThrowsAsFireDoes() {
        Phone.toAiming();
        Phone.throwBall(8, 5, true);
        assertEquals(50, MinigameScreen.values[0]);
        assertEquals(7, Phone.scene("lives"));
    }

    // The level data the throws rest on: a bounce always finds a limb, and no slide path ends in a region
    @Test
    public void everyBounceFindsALimbAndEveryPathLeavesTheBranches() throws Exception {
        Phone.toAiming();
        // pixelColor is private to GameScene, so it is called through reflection.
        Method pixelColor = GameScene.class.getDeclaredMethod("pixelColor", Cell.class, int.class, int.class);
        pixelColor.setAccessible(true);
        int[] crown = new int[4];
        // Piece 2 of frame 0 of the tree Cell gives the x, y, w and h of the area to search.
        MinigameScreen.cells[0].copyRow(0, 2, crown, 0);
        for (int y = crown[1]; y < crown[1] + crown[3]; y++) {
            for (int x = crown[0]; x < crown[0] + crown[2]; x++) {
                boolean found = false;
                // Tries up to 400 nearby points: x moves 1 to 10 to alternating sides, and y moves
                // 1 to 10, downward while d / 20 is even; d 0 tests x+1, y+1 and d 21 tests x-1,
                // y-1.
                for (int d = 0; d < 400 && !found; d++) {
                    int tx = x + (d % 2 == 0 ? 1 : -1) * (d / 2 % 10 + 1);
                    int ty = y + (d / 20 % 2 == 0 ? 1 : -1) * (d / 40 + 1);
                    found = MainScreen.inRegion(crown, tx, ty)
                            && 0 != (Integer) pixelColor.invoke(null, MinigameScreen.cells[5], tx, ty);
                }
                assertTrue("no limb near " + x + "," + y, found);
            }
        }
        Cell tree = MinigameScreen.cells[0];
        // For each of frames 8 to 73, the first piece of its last... row gives nothing here; its
        // last piece is the end point, and the first piece of every frame in that range is a
        // region that no end point may lie in.
        for (int path = 8; path < 74; path++) {
            int[] end = new int[4];
            tree.copyRow(path, tree.getLength(path) - 1, end, 0);
            for (int other = 8; other < 74; other++) {
                int[] region = new int[4];
                tree.copyRow(other, 0, region, 0);
                assertTrue("path " + path + " ends in a region", !MainScreen.inRegion(region, end[0], end[1]));
            }
        }
    }
}
