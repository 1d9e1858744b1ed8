/**
 * Paints a pixel grid as a vertical gradient: each row's opaque pixels take one color and clear
 * pixels become 0, then every channel moves 8 up or down for the next row, with flag bits choosing
 * the start direction and whether it reverses at one turning row.
 */
final class ColorFader {
    private static int frameCounter = 0;

    /**
     * A step that would leave 0..255 is dropped, so a channel at 250 stays 250 going up.
     */
    private static int shiftChannel(int color, int shift, boolean up) {
        int channel = (color >> shift) & 0xFF;

        if(up) {
            if(channel + 8 <= 0xFF) {
                channel += 8;
            }
        } else if(channel >= 8) {
            channel -= 8;
        }

        return channel << shift;
    }

    private static boolean isFlagSet(int flags, int flag) {
        if((flags & flag) != 0) {
            return true;
        }

        return false;
    }

    public static void fadeColors(int[] pixels, int width, int height, int color, int flags) {
        int rowStart = 0;
        int current = color;
        int targetRow;

        if(isFlagSet(flags, 4096)) {
            // Flag 4096 moves the turn one row further on each call, through a counter shared by
            // all calls.
            targetRow = frameCounter++ % height;
        } else {
            // Without flag 4096 the turn is just above the middle, so height 16 gives row 7.
            targetRow = (height >> 1) - 1;
        }

        // True moves channels up, toward white.
        boolean invert = !isFlagSet(flags, 1) && !isFlagSet(flags, 4);

        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                pixels[rowStart + x] = (pixels[rowStart + x] & 0xFF000000) == 0 ? 0 : current;
            }

            current = (current & 0xFF000000) | shiftChannel(current, 16, invert) | shiftChannel(current, 8, invert) | shiftChannel(current, 0, invert);

            if((isFlagSet(flags, 4096) || isFlagSet(flags, 4) || isFlagSet(flags, 8)) && y == targetRow) {
                invert = !invert;
            }

            rowStart += width;
        }
    }
}
