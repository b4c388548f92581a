package game.sprite;

/**
 * Player character state: actions, animation and movement.
 */
public class Player extends AnimationState{

    // Action codes
    public static final byte ACTION_0 = 0;
    public static final byte ACTION_1 = 1;
    public static final byte ACTION_2 = 2;
    public static final byte ACTION_3 = 3;
    public static final byte ACTION_4 = 4;
    public static final byte ACTION_5 = 5;
    public static final byte ACTION_6 = 6;
    public static final byte ACTION_7 = 7;
    public static final byte ACTION_8 = 8;
    public static final byte ACTION_9 = 9;
    public static final byte ACTION_10 = 10;
    public static final byte ACTION_11 = 11;
    public static final byte ACTION_12 = 12;
    public static final byte ACTION_13 = 13;
    public static final byte ACTION_14 = 14;
    public static final byte ACTION_15 = 15;
    public static final byte ACTION_16 = 16;
    public static final byte ACTION_17 = 17;
    public static final byte ACTION_18 = 18;
    public static final byte ACTION_19 = 19;
    public static final byte ACTION_20 = 20;
    public static final byte ACTION_21 = 21;
    public static final byte ACTION_22 = 22;
    public static final byte ACTION_23 = 23;
    public static final byte ACTION_24 = 24;

    /**
     * Priority of each action used by handleInput().
     * A higher value interrupts an action with a lower one.
     */
    private static byte [] actionPriority = {
        10, 1, 70, 70, 70, 70, 71, 71, 71, 71, 88, 88, 89, 80, 86, 20,
        20, 20, 87, 24, 88, 50, 81, 10
    };

    /**
     * Class of each action, copied to stateClass by setAction().
     */
    private static byte[] stateClasses = {
        1, 0, 0, 0, 0, 0, 2, 0, 0, 0, 2, 2, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0
    };



    public int startHp = 50;
    public int baseHp;
    public short animIndex = -1; // index into the movement tables, -1 if none
    public byte frameCount = 0;      // frames in the movement table entry
    public int spriteIndex = 0;
    public int hp = 0;               // Current HP
    public int maxHp = 0;            // Max HP
    public int level = 0;
    public byte side;
    public byte team;
    public byte element;
    public byte ammo;            // decremented on every step

    public byte mapId = 0;           // character index
    public byte zone = 0;
    public byte unitKind = 0;
    public byte rank = 0;
    public byte slot = 0;    // Player's field slot index
    public byte fx = -1;
    public int tick = 0;                  // Frame counter of the current action
    public int hitX = 0, hitW = 0, hitY = 0, hitH = 0; // Hit box
    public int atkX = 0;
    public int atkW = 0;             // Attack box width
    public int  atkY = 0;
    public int atkH = 0;                  // Attack box height
    public int prevState = 0;     // Previous action
    public int stateId = 0;                 // Current action
    public int dirX;                  // walking direction: 0 left, 1 up, 2 right, 3 down
    public int moveDir = 0;
    /** Index of the current action in the action tables */
    public short actionIndex = 0;
    /**
     * Attack kinds stored in attackType.
     */
    public static final byte ATTACK_KIND_0 = 0;
    public static final byte ATTACK_KIND_1 = 1;
    public static final byte ATTACK_KIND_2 = 2;
    public static final byte ATTACK_KIND_3 = 3;
    /** Times the same action was started in a row */
    public short sameStateCount  = 0;
    public byte attackType = 0;
    /** Hit sound of the current attack, -1 if none */
    public byte hitSound = 0;
    /** Horizontal walking speed */
    public byte moveStep = 0;
    /** Vertical walking speed */
    public byte moveStepY = 0;
    public boolean run = false;
    public boolean paused = false;
    /** Start of the hit range of the current action, -1 if none */
    public int hitStart = -1;
    /** End of the hit range of the current action, -1 if none */
    public int hitEnd = -1;
    /**
     * Hit box sprite when the hit range is not empty, else -1.
     */
    public int spriteIndexHit = -1;
    public byte stun = 0;
    public byte power = 0;
    public byte waitTicks = 0;
    public byte recoil = 0; // horizontal push while in action 12
    public byte recoilY = 0; // vertical push while in action 12
    public byte stateClass = 0;
    /** HP left in percent */
    public byte energyPct = 100;
    public byte direction2 = 0;
    public boolean jumping = false;
    public byte paletteIndex = 0;
    public byte streak = 0;
    public byte holdTicks = 0;
    /** Times action 6 was started */
    public byte chargeLevel = -1;
    public byte lastInput = -1;
    /** Sign of horizontal movement for each facing. */
    public static byte[] directionSign = {
        1, -1
    };

    /**
     * Kind 0 marks a player.
     */
    public Player() {
        kind = 0;
    }

    /**
     * Sets up the player with the given character, direction, slot and position.
     */
    public void setup(final int character,final int direction,final int slotIndex,final int x,final int y,final int palette,final int owner) {
        lastInput = -1;
        ownerIndex = owner;
        holdTicks = 0;
        streak = 0;

        baseX = x;
        baseY = y;
        jumping = false;
        slot = (byte) slotIndex;

        facing = (byte) direction;
        mapId = (byte) character;
        // Character 9 gives zone 2; characters below 7 give negative zones.
        zone = (byte) (character - 7);

        // characterInfo holds four entries per character; entries 0, 2 and 3 are used here.
        direction2 = GameData.characterInfo[character * 4];
        // Facing 0 starts walking right (dirX 2); any other facing starts walking left (0).
        dirX = direction == 0 ? 2 : 0;
        animId = GameData.characterInfo[character * 4 + 2];

        // Side is 0 only for characters 3 to 6.
        side = (byte) (character > 2 && character < 7 ? 0 : -1);

        // Start with the first action of this character
        actionIndex = (short) (character * 24);
        prevState = 0;
        stateId = 0;

        moveDir = 0;
        frameCount = 0;
        element = 0;
        // The action tables hold 24 actions per character. This call needs animId, which is set
        // above.
        super.setStep(GameData.actionSteps[actionIndex]);

        baseHp = 50;
        startHp = 50;


        running = true;
        maxHp = 100;
        hp = 100;

        baseX = x;
        baseY = y;

        tick = 0;
        sameStateCount = 0;

        // Entry 3 is the walking speed.
        setSpeed(GameData.characterInfo[character * 4 + 3]);

        unitKind = GameData.characterKinds[character];

        prevState = 0;
        energyPct = 100;

        paletteIndex = (byte) palette;
        frameCount = 0;
        chargeLevel = -1;
        // Must follow stateId, which indexes the class table.
        stateClass = stateClasses[stateId];

    }



    /**
     * Set MaxHP max of the player
     */
    public void setMaxHp(final int maxHp1){
        // Also refills hp to the new maximum.
        maxHp = maxHp1;
        hp = maxHp1;
    };

    /**
     * Set the walking speeds of the player.
     */
    private void setSpeed(final int speed){

        // Speed 4 gives 4 pixels horizontally and 3 vertically; the byte cast wraps values above
        // 127.
        moveStep = (byte) speed;
        moveStepY = (byte) (moveStep - 1);

    }

    /**
     * Advance one animation frame for the player.
     * Calls applyMovement(), updates the counters, then calls super.advance().
     * Returns true if the animation finished.
     */
    private boolean advanceStep(){

        // Movement runs before tick is incremented, so the first call reads movement offset 0.
        applyMovement();

        ammo--;
        tick++;
        return super.advance();

    }

    /**
     * Switch to the given action and load its animation and hit data.
     * @param action Action Code
     */
    public void setAction(int action){
        if (hp < 0)
            hp = -1;
        // Action 14 is never left through setAction; only waitTicks is reset.
        if (stateId == 14) {
            waitTicks = 0;
            return;
        }
        // For unit kind 3, action 7 becomes 6 once energy is at most 50 with chargeLevel -1, and
        // again at most 20 with chargeLevel 0. energyPct comes from the previous call. For
        // example, at 40 percent and -1 the action becomes 6 and chargeLevel becomes 0.
        if (unitKind == 3) {
            if ((hp >= 0) && (action == 7)) {
                if (energyPct <= 50 && chargeLevel < 0)
                    action = 6;

                if (energyPct <= 20 && chargeLevel == 0)
                    action = 6;

            }
            if (action == 6)
                chargeLevel += 1;

        }
        // Setting action
        actionIndex = (short) (mapId * 24 + action);

        // An action with no step (-1) for this character falls back to action 0.
        if (GameData.actionSteps[actionIndex] == -1) {
            action = 0;
            actionIndex = (short) (mapId * 24 + action);
        }

        // Recorded after the fallback, so it holds the action actually run.
        prevState = stateId;

        stateId = (byte) action;
        stateClass = stateClasses[stateId];
        // Counts consecutive starts of the same action and resets on a change.
        if (prevState == stateId) {
            sameStateCount++;
        } else {
            sameStateCount = 0;
        }

        super.setStep(GameData.actionSteps[actionIndex]);

        tick = 0;

        // Attack kind and hit sound
        if (animId == 0) {
            // Attack kinds are set only for animation 0. Action 0 gives 1, actions 2 and 15 give
            // 2, 3 and 16 give 3, and 4 and 17 give 4.
            attackType = ATTACK_KIND_0;
            if (stateId == 0) {
                attackType = ATTACK_KIND_1;
            } else if (stateId == 2 || stateId == 15) {
                attackType = ATTACK_KIND_2;
            } else if (stateId == 3 || stateId == 16) {
                attackType = ATTACK_KIND_3;
            } else if (stateId == 4 || stateId == 17) {
                attackType = 4;
            }
            // Four sounds per character, only for characters 0 to 5. Character 2 with kind 3 reads
            // index 10.
            if (attackType > ATTACK_KIND_0 && mapId < 6)
                hitSound = GameData.hitSounds[4 * mapId + attackType - 1];
            else
                hitSound = -1;
        }

        //Set Animation
        frameCount = 0;

        // -1 means no movement table; frameCount then stays 0 and only walking moves the player.
        animIndex = GameData.moveIndex[actionIndex];

        if (animIndex >= 0)
            frameCount = (byte) GameData.moveOffsets[animIndex].length;

        hitStart = -1;
        hitEnd = -1;
        spriteIndexHit = -1;
        // hitRanges stores a start and end per action; equal values mean no hit boxes. hitBoxes
        // holds five entries per box.
        if (GameData.hitRangeIndex[actionIndex] >= 0) {
            hitStart = GameData.hitRanges[GameData.hitRangeIndex[actionIndex]];
            hitEnd = GameData.hitRanges[GameData.hitRangeIndex[actionIndex] + 1];
            spriteIndexHit = (hitStart != hitEnd ? GameData.hitBoxes[hitStart * 5] : -1);

        }

        waitTicks = 0;

        // Integer percent: hp 30 of 120 gives 25. maxHp must not be 0.
        energyPct = (byte) (hp * 100 / maxHp);
    };

    /**
     * Advance the player by one tick and switch to the given action when the
     * current one has ended or has a lower priority.
     * @param code Action code
     */

    public void handleInput(int code){

        // With a negative ownerIndex and stateClass 1, action 1 starts at once without advancing
        // the current frame.
        if (ownerIndex < 0 && code == 1 && stateClass == 1) {
            setAction(code);
            return;
        }
        // The current action always advances first. A new action replaces it only if the current
        // one has ended or the new one has strictly higher priority. For example, action 2 (70)
        // interrupts action 1 (1) but not action 6 (71).
        if (advanceStep()) {
            setAction(code);
        } else {
            // code must be an index of the priority table.
            if (actionPriority[code] > actionPriority[stateId]) {
                setAction(code);
            }
        }

    };

    /**
     * Render data for the hit box of the current action.
     * @return [25, hit box data, x, y, hit box data, facing, sprite]
     */
    public int[] getRenderInfo() {

        // hitStart must be 0 or more. The box x offset is mirrored by facing: with facing 1,
        // offset 10 and baseX 100, x is 90.
        return new int[] {25, GameData.hitBoxes[hitStart * 5 + 1], directionSign[facing] * GameData.hitBoxes[hitStart * 5 + 3] + baseX, GameData.hitBoxes[hitStart * 5 + 4] + baseY, GameData.hitBoxes[hitStart * 5 + 2], facing, GameData.hitBoxes[hitStart * 5] };
    }

    /**
     * Move the player for the current action.
     * Walking moves in dirX; other actions move by the movement table.
     */
    private void applyMovement() {

        // Movement
        if (stateId == 1) {
            // Walking moves only along dirX, using the horizontal or vertical speed.
            switch (dirX) {
                case 0: // Move left by moveStep
                    baseX -= moveStep;
                    break;
                case 1: // Move up by moveStepY
                    baseY -= moveStepY;
                    break;
                case 2: // Move right by moveStep
                    baseX += moveStep;
                    break;
                case 3: // Move down by moveStepY
                    baseY += moveStepY;
                    break;
                default:
                    break;
            }
        } else {
            if (frameCount == 0)
                return;
            // Character 6 uses its table only as on or off, moving moveStep on each frame with a
            // non-zero offset.
            if (mapId == 6) {
                // Character 6 moves by moveStep on frames with a non-zero offset
                if (tick < frameCount) {
                    if (GameData.moveOffsets[animIndex][tick] != 0)
                        baseX += directionSign[facing] * moveStep;
                }
            } else if (tick < frameCount) {
                // Offsets are forward distances mirrored by facing. In action 12 recoil pushes
                // back against facing and recoilY moves vertically.
                baseX += directionSign[facing] * GameData.moveOffsets[animIndex][tick];
                if (stateId == 12) {
                    baseX -= directionSign[facing] * recoil;

                    baseY += recoilY;
                }
            }
        }
    };

    /**
     * Get the current attack hit box in world coordinates.
     * @return [x, y, w, h]
     */
    public int[] getAttackBox() {
        return new int[] {atkX, atkY, atkW, atkH };
    }

    /**
     * Get the current hurt box in world coordinates.
     * @return [x, y, w, h]
     */
    public int[] getHitBox() {
        return new int[] {hitX, hitY, hitW, hitH };
    }

}
