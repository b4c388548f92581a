/*
 * Drives Player through setup, setAction and handleInput, then checks its state, position, hit
 * range, sound and energy fields after each step. Every player is built at baseX 100, baseY 100
 * with a chosen character, facing and owner. An owner of -1 lets walking input act at once. Owned
 * players are put into states with setAction, and handleInput then steps their frames.
 */
package game.sprite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayerTest {

    private Player player(int character, int facing, int owner) {
        Player player = new Player();
        player.setup(character, facing, 0, 100, 100, 0, owner);
        return player;
    }

    @Test
    public void walksThenAttacksThenStandsAgain() {
        Player p = player(0, 0, -1);
        // The first walk input only starts walking at 100. The next two move 4 each, giving 108.
        // The attack adds 4 more (112), and its last frame ends at 120 when the player stands
        // again.
        p.handleInput(1);
        p.handleInput(1);
        p.handleInput(1);
        assertEquals(1, p.stateId);
        assertEquals(108, p.baseX);
        p.handleInput(2);
        assertEquals(2, p.stateId);
        assertEquals(112, p.baseX);
        assertEquals(0, p.hitStart);
        assertEquals(1, p.hitEnd);
        for (int i = 0; i < 4; i++) {
            p.handleInput(0);
            assertEquals(2, p.stateId);
        }
        p.handleInput(0);
        assertEquals(0, p.stateId);
        assertEquals(120, p.baseX);
    }

    @Test
    public void missingActionFallsBackToActionZero() {
        // Character 5 has no action 4, so it falls back to state 0. It gets actionIndex 120, which
        // is 5 * 24.
        Player p = player(5, 0, -1);
        p.setAction(4);
        assertEquals(0, p.stateId);
        assertEquals(5 * 24, p.actionIndex);
    }

    @Test
    public void onlyHigherPriorityInterrupts() {
        Player p = player(2, 0, 0);
        p.setAction(1);
        p.handleInput(2);
        assertEquals("70 interrupts 1", 2, p.stateId);
        p.handleInput(3);
        assertEquals("equal priority waits", 2, p.stateId);
        p.setAction(6);
        p.handleInput(2);
        assertEquals("70 does not interrupt 71", 6, p.stateId);
    }

    @Test
    public void walkingStartsAtOnceOnlyWithoutOwner() {
        // Starting to walk does not move the player yet. Tick is 0, and one tick is left on the
        // frame.
        Player p = player(0, 0, -1);
        p.handleInput(1);
        assertEquals(1, p.stateId);
        assertEquals(100, p.baseX);
        assertEquals(0, p.tick);
        assertEquals(1, p.frameRemaining);
        Player owned = player(0, 0, 0);
        owned.handleInput(1);
        assertEquals(0, owned.stateId);
    }

    @Test
    public void walkingMovesAlongDirX() {
        // Each row is the {baseX, baseY} after one step for dirX 0 to 3. X moves 4 and y moves 3:
        // left, up, right, down.
        int[][] moves = {{96, 100}, {100, 97}, {104, 100}, {100, 103}};
        for (int dir = 0; dir < 4; dir++) {
            Player p = player(0, 0, -1);
            p.handleInput(1);
            // dirX is set after the first input, which only starts the walk, so the second input
            // makes the single step measured.
            p.dirX = dir;
            p.handleInput(1);
            assertArrayEquals(moves[dir], new int[] {p.baseX, p.baseY});
        }
    }

    @Test
    public void movementTablesMoveByFacing() {
        // Facing 1 sends the lunge toward smaller x. Three frames end at 92, 8 left of the start.
        Player p = player(0, 1, 0);
        p.setAction(2);
        for (int i = 0; i < 3; i++) {
            p.handleInput(2);
        }
        assertEquals("lunge mirrored", 92, p.baseX);

        // Character 6 ends four frames of action 2 at 106, 6 right of the start.
        Player six = player(6, 0, 0);
        six.setAction(2);
        for (int i = 0; i < 4; i++) {
            six.handleInput(2);
        }
        assertEquals("character 6 moves moveStep on non-zero offsets", 106, six.baseX);

        // With recoil 2 and recoilY 1, two frames of action 12 move the player from (100, 100) to
        // (90, 102).
        Player hit = player(0, 0, 0);
        hit.recoil = 2;
        hit.recoilY = 1;
        hit.setAction(12);
        hit.handleInput(12);
        hit.handleInput(12);
        assertArrayEquals(new int[] {90, 102}, new int[] {hit.baseX, hit.baseY});
    }

    @Test
    public void unitKindThreeChargesOnLowEnergy() {
        // At full hp, action 7 starts as asked. Each hp change is followed by setAction(0), the
        // same step energyIsIntegerPercent takes before it reads energyPct. At hp 40, action 7
        // first gives state 6 with chargeLevel 0, and a second request gives 7. At hp 20,
        // chargeLevel is 1.
        Player p = player(7, 0, 0);
        p.setAction(7);
        assertEquals(7, p.stateId);
        p.hp = 40;
        p.setAction(0);
        p.setAction(7);
        assertEquals(6, p.stateId);
        assertEquals(0, p.chargeLevel);
        p.setAction(7);
        assertEquals(7, p.stateId);
        p.hp = 20;
        p.setAction(0);
        p.setAction(7);
        assertEquals(6, p.stateId);
        assertEquals(1, p.chargeLevel);
        p.setAction(7);
        assertEquals(7, p.stateId);
    }

    @Test
    public void attackKindsPickHitSounds() {
        Player p = player(2, 0, 0);
        // Each row is {action, attackType, hitSound}. Actions 3 and 16 share type 3 and sound 6,
        // and action 1 gives type 0 with no sound (-1).
        int[][] cases = {{0, 1, 0}, {3, 3, 6}, {16, 3, 6}, {4, 4, 3}, {15, 2, 5}, {1, 0, -1}};
        for (int i = 0; i < cases.length; i++) {
            p.setAction(cases[i][0]);
            assertEquals(cases[i][1], p.attackType);
            assertEquals(cases[i][2], p.hitSound);
        }
        Player beast = player(6, 0, 0);
        // A hitSound set beforehand must survive setAction for character 6.
        beast.hitSound = 9;
        beast.setAction(2);
        assertEquals("no attack kinds off animation 0", 9, beast.hitSound);
    }

    @Test
    public void energyIsIntegerPercent() {
        Player p = player(0, 0, 0);
        // 30 of 120 hp is 30 * 100 / 120 = 25 percent.
        p.setMaxHp(120);
        p.hp = 30;
        p.setAction(0);
        assertEquals(25, p.energyPct);
    }

    @Test
    public void renderInfoMirrorsTheBoxByFacing() {
        Player p = player(0, 0, 0);
        p.setAction(2);
        // Facing 0 puts the third entry at 110, 10 right of baseX. Facing 1 mirrors it to 90, 10
        // left.
        assertArrayEquals(new int[] {25, 0, 110, 95, 1, 0, 3}, p.getRenderInfo());
        p.facing = 1;
        assertEquals(90, p.getRenderInfo()[2]);
        p.setAction(0);
        assertEquals("an empty range has no box", -1, p.spriteIndexHit);
    }
}
