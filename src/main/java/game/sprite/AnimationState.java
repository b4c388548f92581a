package game.sprite;

/**
 * Basic animation state shared by effects and player characters.
 */
public class AnimationState {

    /** Current animation ID */
    public int animId = -1;

    /** Current frame ID */
    public int frameStart = -1;

    /** X position */
    public int baseX = 0;

    /** Y position */
    public int baseY = 0;

    /** Facing direction (0 or 1) */
    public byte facing = 0;

    /** Position of the current frame in the frame table */
    public int frameIndex = -1;

    /** First frame position of the current sequence */
    public int seqStart = -1;

    /** Ticks left on the current frame */
    public int frameRemaining = -1;

    /** Sequence started by setStep */
    public int step = 0;

    /** Active flag */
    public boolean running = true;

    public boolean enabled = true;

    public int ownerIndex = -2;

    /** End of the current sequence */
    public int seqEnd = -1;

    /** Animation kind: 0 for a player, 1 for an effect */
    public byte kind = 0;

    /** Render resource tile index A */
    public int partA = -1;

    /** Render resource tile index B */
    public int partB = -1;



    /**
     * Advance animation by one tick.
     * Moves to the next frame in the sequence once the current one runs out.
     * @return true if animation reached the end
     */
    public boolean advance() {
        // Each frame lasts for its table duration in calls. A duration of 3 keeps the frame for
        // three calls before the next one loads.
        if (frameRemaining <= 0) {
            frameIndex++;
            // seqEnd is exclusive. At the end the frame data is left unchanged, and further calls
            // keep returning true until setStep runs.
            if (frameIndex >= seqEnd) {
                return true;
            }
            // frameTable holds a pair per frame, [frame id, duration]. frameParts holds two
            // entries starting at that frame id.
            frameRemaining = GameData.frameTable[animId][frameIndex * 2 + 1];
            frameStart = GameData.frameTable[animId][frameIndex * 2];
            partA = GameData.frameParts[animId][frameStart];
            partB = GameData.frameParts[animId][frameStart + 1];
        }
        frameRemaining--;
        return false;
    }

    /**
     * Set the animation to a specific step/frame index.
     */
    public void setStep(int val) {
        step = val;
        // Entries val and val+1 bound the step. With bounds {0, 4, 7}, step 1 covers frames 4 to
        // 6. animId must already be set.
        frameIndex = GameData.sequenceBounds[animId][val];
        seqStart = GameData.sequenceBounds[animId][val];
        seqEnd = GameData.sequenceBounds[animId][val + 1];
        frameRemaining = GameData.frameTable[animId][frameIndex * 2 + 1];
        frameStart = GameData.frameTable[animId][frameIndex * 2];
        partA = GameData.frameParts[animId][frameStart];
        partB = GameData.frameParts[animId][frameStart + 1];
    }

    /**
     * Get the render data of the current frame, offset by the camera.
     */
    public int[] getRenderData(int camX, int camY) {
        // Order is [animId, partA, partB, x, y, facing]; the camera offset is added to the
        // position.
        return new int[]{animId, partA, partB, baseX + camX, baseY + camY, facing};
    }
}
