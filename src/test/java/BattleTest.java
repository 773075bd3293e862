/*
 * Drives real battles through Phone's emulated keypad from stage 1's map and checks
 * BattleCanvas2's damage rules, its rewards and where each outcome leads. Phone.battle opens the
 * fight against the piece in one direction, Phone.typeNumber answers the number shown, and
 * Phone.win repeats that until the battle reports a win. Every expected count is traced from the
 * starting troops stated below, so the numbers depend on stage 1's layout. Skills live in static
 * GameFlags fields that outlast a single test, so they are cleared before each one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 13 and 14, and the battle's rules. On stage 1 the player has six 步兵 and stands between
 * a soldier piece above (2 步兵, 2 弓兵, 1 骑兵) and the general 张宝 below (土, strength 3, gold 3).
 */
public class BattleTest {
    /**
     * Key code 48 is MIDP's KEY_NUM0, so two presses type "00"; the tests rely on that pair never
     * matching a target, which newNumber draws from 10 to 99, so each such pair is the foe's
     * strike.
     */
    static final int WRONG = 48;

    /**
     * GameFlags fields are static and would carry a skill won in one test into the next, changing
     * both what a win grants and which skills '#' and '*' can reach.
     */
    @Before
    public void noSkills() {
        GameFlags.windSkill = GameFlags.earthSkill = GameFlags.waterSkill = GameFlags.fireSkill = false;
    }

    @Test
    public void aWonBattleRemovesThePieceSavesAndGoesBackToTheMap() throws Exception {
        BattleCanvas map = Phone.newGame();
        BattleCanvas2 battle = Phone.battle(Phone.UP);
        assertEquals(2, battle.foeUnits[0]);
        // Plain attack: the player's front slot is 步兵 and so is the foe's front unit, typeBeats(1,
        // 1) is false, and hitFoe(1) takes one 步兵, 2 to 1.
        Phone.typeNumber(battle);
        assertEquals(1, battle.foeUnits[0]);
        Phone.win(battle);
        // A soldier piece has no element, so win grants no skill and no gold, and typeCountA stays
        // 6.
        assertEquals(6, map.typeCountA);
        Phone.press(48);
        assertSame(map, Phone.current());
        assertNull(Phone.midlet.battle);
        // The key after a win writes 100, the value for a cell with no piece, which is why the
        // step up onto (0, 0) succeeds.
        assertEquals(100, map.cellGrid[0][0]);
        assertEquals("the saved grid", 100, Phone.save()[21]);
        assertFalse(map.stageCleared);
        Phone.walk(Phone.UP);
        assertEquals("keys work on the map again", 0, map.cellY);
    }

    @Test
    public void beatingTheGoalPieceShowsTheEndingThenLoadsTheNextStage() throws Exception {
        BattleCanvas map = Phone.newGame();
        // the general below the player stands in for stage 1's goal
        map.goalCol = 0;
        map.goalRow = 2;
        BattleCanvas2 battle = Phone.battle(Phone.DOWN);
        Phone.win(battle);
        Phone.press(48);
        // The first key after the goal falls only marks the stage cleared; the second starts
        // loading stage 2.
        assertTrue(map.stageCleared);
        assertEquals("no save on a cleared stage: the saved grid keeps the general", 3, Phone.save()[21 + 2]);
        Phone.press(48);
        Phone.waitFor(() -> map.stage == 2 && !map.initializing);
        assertTrue(map.showingStory);
        assertEquals("报父仇.刘曹初见阵", map.chapterDescriptions[map.stage - 1]);
        assertEquals(8, map.typeCountA);
    }

    @Test
    public void troopTypesBeatEachOtherInARing() throws Exception {
        // typeBeats checks defender == attacker % 3 + 1: 1 gives 2, 2 gives 3 and 3 wraps to 1, so
        // each type beats exactly one other and never itself.
        assertTrue(BattleCanvas2.typeBeats(1, 2));
        assertTrue(BattleCanvas2.typeBeats(2, 3));
        assertTrue(BattleCanvas2.typeBeats(3, 1));
        assertFalse(BattleCanvas2.typeBeats(2, 1));
        assertFalse(BattleCanvas2.typeBeats(1, 1));
        Phone.newGame();
        BattleCanvas2 battle = Phone.battle(Phone.UP);
        // the player's 步兵 beat the foe's 弓兵: two fall
        battle.foeUnits = new int[] {0, 3, 1};
        Phone.typeNumber(battle);
        // The foe's front is now 弓兵 (type 2); typeBeats(1, 2) doubles the hit, so two fall, 3 to
        // 1.
        assertArrayEquals(new int[] {0, 1, 1}, battle.foeUnits);
        // the foe's 骑兵 beat the player's 步兵: two fall to a wrong pair
        battle.foeUnits = new int[] {0, 0, 1};
        // The foe's front is 骑兵; a soldier has no element and typeBeats(3, 1) holds, so
        // hitPlayer(2) drops two 步兵 slots, 6 to 4.
        Phone.press(WRONG, WRONG);
        assertEquals(4, Phone.midlet.gameCanvas.typeCountA);
    }

    @Test
    public void aWrongPairOrTheTimeRunningOutCostsTheFrontSlot() throws Exception {
        BattleCanvas map = Phone.newGame();
        map.slotTypes[1] = 3;
        // Counts are set to match the slots after slot 1 becomes 骑兵.
        map.typeCountA = 5;
        map.typeCountC = 1;
        BattleCanvas2 battle = Phone.battle(Phone.UP);
        int target = battle.target;
        // The foe's 步兵 does not beat the player's front 步兵, so one slot falls and the rest shift
        // up.
        Phone.press(WRONG, WRONG);
        assertArrayEquals(new byte[] {3, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0}, map.slotTypes);
        assertEquals(4, map.typeCountA);
        // A new target can repeat by chance, one in 90, so an emptied typed string also passes.
        assertTrue("a new number", target != battle.target || battle.typed.isEmpty());
        // Moving numberTime back by a full timeLimit makes the battle thread's next checkTime find
        // the limit passed and call foeStrike.
        battle.numberTime -= (7 - map.viewX) * 1000;
        Phone.waitFor(() -> map.slotTypes[0] == 1);
        // typeBeats(1, 3) is false, so the foe's 步兵 takes only the 骑兵 now in front.
        assertEquals(0, map.typeCountC);
        assertEquals(1, map.slotTypes[3]);
        assertEquals(0, map.slotTypes[4]);
    }

    @Test
    public void aSkillTakesThreeRightNumbersAndDoublesOnTheElementItBeats() throws Exception {
        Phone.newGame();
        GameFlags.windSkill = true;
        GameFlags.fireSkill = true;
        BattleCanvas2 battle = Phone.battle(Phone.DOWN);
        battle.foeStrength = 10;
        // '#' calls switchSkill(1), which skips elements not held: from 0 it stops at 1 (风), then
        // passes 2 and 3 to reach 4 (火), then (4 + 1 + 5) % 5 wraps to 0.
        Phone.press(Phone.POUND);
        assertEquals("风", battle.elementNames[battle.skill]);
        Phone.press(Phone.POUND);
        assertEquals("火", battle.elementNames[battle.skill]);
        Phone.press(Phone.POUND);
        assertEquals("back to the plain attack", 0, battle.skill);
        Phone.press(Phone.STAR);
        // '*' from 0 gives (0 - 1 + 5) % 5 = 4.
        assertEquals(4, battle.skill);
        // 火 does not beat 土: three
        Phone.typeNumber(battle);
        Phone.typeNumber(battle);
        // A skill strikes only on every third right number; elementBeats(4, 2) is false since 4 %
        // 4 + 1 = 1, so strength drops by 3, 10 to 7.
        assertEquals(10, battle.foeStrength);
        Phone.typeNumber(battle);
        assertEquals(7, battle.foeStrength);
        // 风 beats 土: six, and a wrong pair starts the three again
        Phone.press(Phone.STAR);
        // '*' from 4 passes 3 and 2, not held, to reach 1; switchSkill also zeroes skillHits.
        assertEquals(1, battle.skill);
        Phone.typeNumber(battle);
        Phone.typeNumber(battle);
        // foeStrike resets skillHits, so the two right numbers before it count for nothing.
        Phone.press(WRONG, WRONG);
        Phone.typeNumber(battle);
        Phone.typeNumber(battle);
        assertEquals(7, battle.foeStrength);
        Phone.typeNumber(battle);
        // elementBeats(1, 2) holds, so the third hit removes 6, 7 to 1, and the general is still
        // standing.
        assertEquals(1, battle.foeStrength);
    }

    @Test
    public void beatingAGeneralGrantsItsSkillOrItsGoldOnceHeld() throws Exception {
        BattleCanvas map = Phone.newGame();
        BattleCanvas2 battle = Phone.battle(Phone.DOWN);
        Phone.win(battle);
        // 张宝 is 土 (element 2) and no skill is held, so win sets earthSkill and adds no 步兵.
        assertTrue("土", GameFlags.earthSkill);
        assertEquals(6, map.typeCountA);

        map = Phone.newGame();
        GameFlags.earthSkill = true;
        battle = Phone.battle(Phone.DOWN);
        Phone.win(battle);
        // With 土 already held, win adds the general's gold of 3 instead.
        assertEquals(6 + 3, map.typeCountA);
    }

    @Test
    public void losingEveryUnitGoesBackToTheMainMenu() throws Exception {
        Phone.newGame();
        BattleCanvas2 battle = Phone.battle(Phone.DOWN);
        // Against a general each wrong pair costs exactly one slot, so the six 步兵 fall in six
        // rounds; the loop waits for lost rather than counting them.
        while (!battle.lost) {
            Phone.press(WRONG, WRONG);
        }
        // Any key after a loss calls returnToMenu, after which the midlet holds neither the map
        // nor the battle.
        Phone.press(48);
        assertNull(Phone.midlet.gameCanvas);
        assertNull(Phone.midlet.battle);
        MainCanvas menu = Phone.midlet.menuCanvas;
        assertSame(menu, Phone.current());
        assertTrue(menu.mainMenu);
    }
}
