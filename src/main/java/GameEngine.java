import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

// The engine's helpers: integer maths, random numbers and the indexed entries of a resource file
final class GameEngine {
    static int lastSize;
    private static byte[][] archive;
    private static Random random = new Random();

    /**
     * Integer square root, built one bit at a time from 2^15 down, so roots run 0 to 65535;
     * sqrt(10) is 3. The square is taken as a long so it cannot overflow. A negative value gives
     * 0.
     */
    static int sqrt(int value) {
        int root = 0;
        for (int bit = 1 << 15; bit > 0; bit >>= 1) {
            if ((long) (root + bit) * (root + bit) <= value)
                root += bit;
        }
        return root;
    }

    static int abs(int value) {
        return value < 0 ? -value : value;
    }

    static int randomInt(int min, int max) {
        // max is exclusive and must exceed min, or nextInt throws IllegalArgumentException.
        return min + random.nextInt(max - min);
    }

    // Degrees to the angle unit of MainScreen.projectX and projectY: 256 to a turn
    static int mapAngle(int degrees) {
        // Truncates toward zero: 90 gives 64, 45 gives 32.
        return degrees * 256 / 360;
    }

    // An archive: the number of entries, then each entry's length and bytes
    static void openArchive(String path) {
        try {
            DataInputStream in = new DataInputStream(GameEngine.class.getResourceAsStream(path));
            archive = new byte[in.readInt()][];
            for (int i = 0; i < archive.length; i++) {
                archive[i] = new byte[in.readInt()];
                in.readFully(archive[i]);
            }
            in.close();
        } catch (IOException ex) {
            archive = null;
        }
    }

    /**
     * Sets lastSize as a side effect; readEntry relies on it.
     */
    static byte[] readBytes(int index) {
        lastSize = archive[index].length;
        return archive[index];
    }

    // A number entry: big-endian ints
    static int[] readEntry(int index) {
        byte[] data = readBytes(index);
        // Trailing bytes past a multiple of four are dropped.
        int[] values = new int[lastSize / 4];
        for (int i = 0; i < values.length; i++) {
            // The top byte is left unmasked so its sign carries: bytes FF FF FF FE give -2.
            values[i] = data[4 * i] << 24 | (data[4 * i + 1] & 255) << 16
                    | (data[4 * i + 2] & 255) << 8 | data[4 * i + 3] & 255;
        }
        return values;
    }

    static void closeArchive() {
        archive = null;
    }
}
