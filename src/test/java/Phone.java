import java.lang.reflect.Field;

// Runs the game in MicroEmulator without a display (record stores in memory), a frame at a time
class Phone {
    static {
        // Started the first time Phone is used, before the game creates its Image or RecordStore.
        org.microemu.app.Headless.main(new String[0]);
    }

    static void start() {
        MainScreen.start();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++)
            MainScreen.frame();
    }

    static void press(int key) {
        MainScreen.pressKey(key);
        // The key applies to this frame only, because frame clears keys.
        MainScreen.frame();
    }

    // Starts the game and runs it until the first frame of aiming
    static void toAiming() {
        start();
        // Gives up after 100 frames, even if aiming has not been reached.
        for (int i = 0; i < 100 && MainScreen.currentScreen != 3; i++)
            MainScreen.frame();
    }

    // Throws from the first frame of aiming: fire after the arrow's nth step and the marker's mth,
    // by key or by touch; returns when the throw has ended
    static void throwBall(int angleSteps, int powerSteps, boolean touch) {
        for (int step = 0; step < 2; step++) {
            // After steps - 1 frames, fire lands on the steps-th frame; with 1 step, no frames run
            // first.
            frames((step == 0 ? angleSteps : powerSteps) - 1);
            if (touch)
                MainScreen.touch();
            else
                MainScreen.pressKey(4);
            MainScreen.frame();
        }
        int lives = scene("lives");
        // A throw counts as ended once lives changes, or after 500 frames.
        for (int i = 0; i < 500 && scene("lives") == lives; i++)
            MainScreen.frame();
    }

    static int scene(String name) {
        try {
            Field field = GameScene.class.getDeclaredField(name);
            field.setAccessible(true);
            // Reads a static int field of GameScene, even a private one; a failure is rethrown
            // unchecked.
            return field.getInt(null);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
