package game.sprite;

/**
 * Static tables read by AnimationState, Effect and Player. Characters 0 to 5 use animation 0,
 * characters 6 to 9 animation 1; animations 25 and 26 are effects. Frame and part numbers are
 * indexes for a renderer.
 */
public class GameData {

    /**
     * Per animation, a [frame id, duration] pair per frame. Animations with no entry are unused.
     */
    public static byte[][] frameTable = new byte[27][];

    /** Per animation, two parts (A, B) starting at each frame id. */
    public static byte[][] frameParts = new byte[27][];

    /** Per animation, the first frame of each step; entries val and val + 1 bound step val. */
    public static byte[][] sequenceBounds = new byte[27][];

    static {
        // Animation 0, steps: 0 stand, 1 walk, 2-4 attacks, 5 recoil, 6 charge, 7 special
        frameTable[0] = new byte[] {0, 3, 1, 3, 2, 1, 3, 1, 4, 1, 5, 2, 6, 1, 4, 1, 6, 2, 7, 1,
            5, 1, 7, 2, 8, 1, 9, 2, 0, 1, 8, 2, 9, 2, 6, 1, 7, 1, 8, 2};
        frameParts[0] = new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        sequenceBounds[0] = new byte[] {0, 2, 4, 7, 10, 13, 15, 17, 20};
        // Animation 1, steps: 0 stand, 1 walk, 2 attack, 3 recoil, 4 charge, 5 special
        frameTable[1] = new byte[] {0, 2, 1, 2, 2, 1, 3, 1, 4, 1, 5, 1, 4, 2, 6, 2, 0, 1, 5, 2,
            6, 2, 1, 1, 3, 1, 5, 2};
        frameParts[1] = new byte[] {10, 11, 12, 13, 14, 15, 16, 17};
        sequenceBounds[1] = new byte[] {0, 2, 4, 7, 9, 11, 14};
        // Animation 25, three hit effects
        frameTable[25] = new byte[] {0, 1, 1, 1, 2, 1, 3, 1, 0, 1, 2, 1, 3, 2};
        frameParts[25] = new byte[] {20, 21, 22, 23, 24};
        sequenceBounds[25] = new byte[] {0, 2, 4, 7};
        // Animation 26, two item effects
        frameTable[26] = new byte[] {0, 2, 1, 2, 2, 2, 1, 1, 0, 1};
        frameParts[26] = new byte[] {30, 31, 32, 33};
        sequenceBounds[26] = new byte[] {0, 3, 5};
    }

    /** Per step of animation 25: [type, extra]. */
    public static byte[] effectInfo = {1, 5, 2, 6, 3, 7};

    /** Per step of animation 26: extra. */
    public static byte[] effectItems = {9, 11};

    /** Four entries per character: [direction2, unused, animation, walking speed]. */
    public static byte[] characterInfo = {
        0, 0, 0, 4,  1, 0, 0, 4,  0, 0, 0, 5,  1, 0, 0, 3,  0, 0, 0, 4,
        1, 0, 0, 6,  0, 0, 1, 3,  1, 0, 1, 4,  0, 0, 1, 2,  1, 0, 1, 5
    };

    /** Unit kind of each character. */
    public static byte[] characterKinds = {0, 0, 1, 1, 2, 2, 0, 3, 1, 2};

    /** Four hit sounds per character (attack kinds 1 to 4), characters 0 to 5. */
    public static byte[] hitSounds = {
        0, 1, 2, 3,  0, 1, 2, 4,  0, 5, 6, 3,  1, 2, 6, 4,  0, 7, 8, 9,  1, 7, 8, 3
    };

    /** 24 actions per character: the step of its animation, -1 where it lacks the action. */
    public static byte[] actionSteps = {
        0, 1, 2, 3, 4, -1, -1, -1, -1, -1, -1, -1, 5, -1, -1, 2, 3, 4, -1, -1, -1, -1, -1, -1,
        0, 1, 2, 3, 4, -1, -1, -1, -1, -1, -1, -1, 5, -1, -1, 2, 3, 4, -1, -1, -1, -1, -1, -1,
        0, 1, 2, 3, 4, -1, 6, 7, -1, -1, -1, -1, 5, -1, -1, 2, 3, 4, -1, -1, -1, -1, -1, -1,
        0, 1, 2, 3, 4, -1, 6, 7, -1, -1, -1, -1, 5, -1, -1, 2, 3, 4, -1, -1, -1, -1, -1, -1,
        0, 1, 2, 3, 4, -1, -1, -1, -1, -1, -1, -1, 5, -1, -1, 2, 3, 4, -1, -1, -1, -1, -1, -1,
        0, 1, 2, 3, -1, -1, -1, -1, -1, -1, -1, -1, 5, -1, -1, 2, 3, -1, -1, -1, -1, -1, -1, -1,
        0, 1, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        0, 1, 2, -1, -1, -1, 4, 5, -1, -1, -1, -1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        0, 1, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        0, 1, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };

    /** 24 actions per character: the movement table of the action, -1 for none. */
    public static short[] moveIndex = {
        -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, 0, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };

    /** Forward offset per tick of each movement table; 0 is a lunge, 1 a recoil, 2 on or off. */
    public static byte[][] moveOffsets = {{2, 4, 2}, {-3, -3}, {1, 0, 1, 0}};

    /** 24 actions per character: the position of its [start, end] in hitRanges, -1 for none. */
    public static byte[] hitRangeIndex = {
        0, -1, 2, 4, 6, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 2, 4, 6, -1, -1, -1, -1, -1, -1,
        0, -1, 2, 4, 6, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 2, 4, 6, -1, -1, -1, -1, -1, -1,
        0, -1, 2, 4, 6, -1, -1, 6, -1, -1, -1, -1, -1, -1, -1, 2, 4, 6, -1, -1, -1, -1, -1, -1,
        0, -1, 2, 4, 6, -1, -1, 6, -1, -1, -1, -1, -1, -1, -1, 2, 4, 6, -1, -1, -1, -1, -1, -1,
        0, -1, 2, 4, 6, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 2, 4, 6, -1, -1, -1, -1, -1, -1,
        0, -1, 2, 4, 6, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 2, 4, 6, -1, -1, -1, -1, -1, -1,
        -1, -1, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, 2, -1, -1, -1, -1, 6, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, 4, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, 4, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };

    /** [start, end] pairs of hit boxes; equal values mean no hit boxes. */
    public static byte[] hitRanges = {0, 0, 0, 1, 1, 2, 2, 3};

    /** Five entries per box: [sprite, animation 25 step, repeat, x offset, y offset]. */
    public static byte[] hitBoxes = {3, 0, 1, 10, -5,  4, 1, 1, 14, -8,  5, 2, 2, 8, 0};
}
