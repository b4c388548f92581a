package game.sprite;

/**
 * Visual effect state.
 * Extends AnimationState with source/dest rectangles and repetition.
 */
public class Effect extends AnimationState {

    /** Source rect x position */
    public int srcX = 0;
    /** Source rect width */
    public int srcW = 0;
    /** Source rect y position */
    public int srcY = 0;
    /** Source rect height */
    public int srcH = 0;

    /** Dest rect x position */
    public int dstX = 0;
    /** Dest rect width */
    public int dstW = 0;
    /** Dest rect y position */
    public int dstY = 0;
    /** Dest rect height */
    public int dstH = 0;

    /** Sequence restarted on each repeat */
    public int frame = 0;

    public int act = 0;

    public int tickCount = 0;

    /** Effect speed type */
    public byte type = 0;

    public short variant = 0;

    public boolean looped = false;

    /** Whether the effect is finished and can be removed */
    public boolean finished = false;

    public boolean played = false;

    /** Repeat count: -1 loops forever, >0 plays that many times, 0 stops */
    public int count = 0;

    /** Remaining repeats */
    public int countLeft = 0;

    /** Ticks since the sequence last ended */
    public int waitCounter = 0;

    /** Value from the effect tables, -1 when unset */
    public byte extra = -1;

    /** Constructor — sets kind to 1 (effect) */
    public Effect() {
        // Kind 1 marks an effect; Player uses 0.
        kind = 1;
    }

    /**
     * Sets up the animation with a specific animation ID, frame, position, repeat, and speed.
     * Animations 25 and 26 take extra values from the effect tables.
     */
    public void start(int newAnimId, int newFrame, int newX, int newY, int repeat, int direction, int speed) {
        animId = newAnimId;
        baseX = newX;
        baseY = newY;
        finished = false;
        running = true;
        frame = newFrame;
        facing = (byte) direction;
        type = (byte) speed;
        // Reset before the table lookups, so only animations 25 and 26 keep a value.
        extra = -1;

        if (animId == 25) {
            // effectInfo holds two entries per frame, [type, extra]. For animation 25 the table
            // type replaces the speed argument.
            extra = GameData.effectInfo[newFrame * 2 + 1];
            type = (byte) GameData.effectInfo[newFrame * 2];
        }
        if (animId == 26) {
            extra = GameData.effectItems[newFrame];
        }

        // countLeft counts down while count keeps the original value to tell finite repeats from
        // endless ones.
        count = repeat;
        countLeft = repeat;
        // Must come after animId is set, because setStep indexes the tables by it.
        super.setStep(frame);
        waitCounter = 0;
    }

    /** Convenience: start with speed 2. */
    public void startRepeat(int newAnimId, int newFrame, int newX, int newY, int repeat, int direction) {
        start(newAnimId, newFrame, newX, newY, repeat, direction, 2);
    }

    /**
     * Advances animation frame. Handles repetition and finalization.
     */
    public void update() {
        // A count of 0 stops at once without advancing a frame.
        if (count == 0 || !running || finished) {
            running = false;
            return;
        }

        if (super.advance()) {
            waitCounter = 0;
            // Finite repeats stop on the last pass without restarting. A count of 2 plays the
            // sequence twice, then sets finished.
            if (count > 0) {
                countLeft--;
                if (countLeft == 0) {
                    finished = true;
                    return;
                }
                super.setStep(frame);
            } else if (count == -1) {
                super.setStep(frame);
            }
        } else {
            waitCounter++;
        }
    }


    /** Return source rect as [x, y, w, h]. */
    public int[] getSrc() {
        return new int[]{srcX, srcY, srcW, srcH};
    }

    /** Return dest rect as [x, y, w, h]. */
    public int[] getDest() {
        return new int[]{dstX, dstY, dstW, dstH};
    }
}
