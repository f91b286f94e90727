// Timings shared by the game, in frames: the game runs 12 frames a second
interface GameConfig {
    // Each of "Ready" and "Go!" shows for one second
    int SEGMENT = 12;

    // A caption holds two seconds before the game goes on
    int HOLD_FRAMES = 24;
}
