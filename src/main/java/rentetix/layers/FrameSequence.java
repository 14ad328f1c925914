package rentetix.layers;

/**
 * This class is used to animate cyclic actions taking place at a specific
 * period, by specifying the animation frame number and its duration with
 * respect to the period.
 */
public final class FrameSequence {
    /**
     * This array stores the frame numbers to be displayed from within a
     * sprite's image sheet.
     */
    private int frames[], watches[];
    /**
     * Call restart before nextValue. Otherwise watch starts at 0, falls below zero and the frame
     * never advances.
     */
    private int index = 0;
    private int watch = 0;
    private int period, NOF;

    /**
     * Creates a sequence with the given period and number of frames.
     */
    public FrameSequence(int per, int nof) {
        period = per;
        // Only the magnitude is kept, so -5 becomes 5.
        if (period < 0) {
            period *= -1;
        }

        NOF = nof;
        frames = new int[NOF];
        watches = new int[NOF];
    }

    /**
     * This function is used to specify the sequence of frames to be displayed
     * for a specified amount of time. <br> The index specifies the position of
     * the frame in the array. <br> The frame specifies the number of the image
     * sheet corresponding to the frame to be displayed. <br> The watch
     * specifies how long the frame should be displayed (multiple of frames).
     */
    public final void setFrame(int index, int frame, int watch) {
        // Indices at or above NOF are ignored.
        if (index < NOF) {
            frames[index] = frame;
            // A watch below 1 is raised to 1, so the countdown in nextValue always reaches zero.
            if (watch < 1) {
                watch = 1;
            }
            watches[index] = watch;

        }
    }

    /**
     * This function resets the index and watch.
     */
    public final void restart() {
        index = 0;
        watch = watches[0];
    }

    /**
     * This function is used to retrieve the next frame in the sequence.
     */
    public final int nextValue() {
        // With frames {a,b} and watches {2,1}, successive calls after restart return a, a, b, a,
        // a, b.
        int ret = frames[index];
        watch--;
        if (watch == 0) {
            index = index < NOF - 1 ? index + 1 : 0;
            watch = watches[index];
        }
        return ret;
    }

    /**
     * This function returns the period set.
     */
    public final int getPeriod() {
        return period;
    }
}
