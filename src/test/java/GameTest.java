/*
 * Plays stage 1 through Phone's emulated keys and checks the map screen: starting a game, saving
 * and loading, walking, the command menu with its scouting and formation screens, the in-game
 * menu, and the end of the last stage. Cell positions are what the rules use, and one step right
 * moves playerX by 32 pixels; pixel checks read Phone.paint's array at y * 176 + x. The last test
 * instead builds a BattleCanvas for each of the ten stages and calls its loading steps directly,
 * without the emulator's threads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 3, 4, 9, 10, 11, 12, 15, 16 and 17 on stage 1, and the ten stages' data as the game
 * loads it. Stage 1 starts the player at (0, 1) with a soldier above at (0, 0), a general below
 * at (0, 2) and a wall at column 7, rows 0-3.
 */
public class GameTest {

    @Test
    public void newGameLoadsStageOneAndShowsItsStoryThenTheMap() throws Exception {
        MainMidlet midlet = Phone.toMenu(false);
        // With no save the cursor starts on 新的游戏, and choosing it makes the map current and drops
        // the menu canvas.
        Phone.press(Phone.LEFT_SOFT);
        BattleCanvas map = midlet.gameCanvas;
        assertSame(map, Phone.current());
        assertNull(midlet.menuCanvas);
        Phone.waitFor(() -> !map.initializing);
        assertEquals(1, map.stage);
        assertTrue(map.showingStory);
        assertTrue(map.storyText.length() > 20);
        // Key 48 closes the story screen and shows the map at the start cell.
        Phone.press(48);
        assertFalse(map.showingStory);
        assertEquals(0, map.cellX);
        assertEquals(1, map.cellY);
        assertEquals(6, map.typeCountA);
        // the map region, the player and the two pieces beside it
        int[] screen = Phone.paint();
        assertEquals(0x46A046, screen[100 * 176 + 100]);
        // Offsets of 16 sample the middle of the player's tile, and 48 the middle of the tile
        // below, where the general stands.
        assertEquals(0xE61E1E, screen[(map.playerY + 16) * 176 + map.playerX + 16]);
        assertEquals(0x1E1EC8, screen[(map.playerY + 48) * 176 + map.playerX + 16]);
    }

    @Test
    public void newGameOverASaveAsksFirst() throws Exception {
        Phone.newGame();
        MainCanvas menu = Phone.toMenu(true).menuCanvas;
        // Phone.newGame left a save, so loading is enabled and the cursor starts on it at index 1.
        assertFalse(menu.noSave);
        assertEquals(1, menu.menuCursor);
        // UP moves to 新的游戏; with a save present, choosing it opens a prompt instead of the map.
        Phone.press(Phone.UP, Phone.LEFT_SOFT);
        assertTrue(menu.inSubPage);
        assertSame(menu, Phone.current());
        // RIGHT_SOFT declines the prompt and stays on the menu.
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(menu.inSubPage);
        // LEFT_SOFT twice reopens the prompt and confirms, giving a new game, not a continued one.
        Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        BattleCanvas map = Phone.midlet.gameCanvas;
        assertSame(map, Phone.current());
        assertFalse(map.continueGame);
    }

    @Test
    public void loadGameRestoresTheSavedStage() throws Exception {
        BattleCanvas map = Phone.newGame();
        Phone.walk(Phone.RIGHT);
        // a beaten piece, a lost soldier and a skill, as battles leave them
        map.cellGrid[0][0] = 100;
        map.slotTypes[5] = 0;
        map.typeCountA = 5;
        GameFlags.waterSkill = true;
        map.saveGame();
        // Cleared after saving so that only the load can set it again.
        GameFlags.waterSkill = false;

        MainMidlet midlet = Phone.toMenu(true);
        // The cursor starts on the load item at index 1 when a save exists.
        Phone.press(Phone.LEFT_SOFT);
        BattleCanvas loaded = midlet.gameCanvas;
        Phone.waitFor(() -> !loaded.initializing);
        assertFalse(loaded.continueGame);
        assertEquals(1, loaded.stage);
        assertEquals(1, loaded.cellX);
        assertEquals(1, loaded.cellY);
        assertEquals(map.playerX, loaded.playerX);
        assertEquals(map.mapOffsetY, loaded.mapOffsetY);
        assertEquals(100, loaded.cellGrid[0][0]);
        // The general at (0, 2) was not touched and loads back in place.
        assertEquals(3, loaded.cellGrid[0][2]);
        assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0}, loaded.slotTypes);
        assertEquals(5, loaded.typeCountA);
        assertTrue(GameFlags.waterSkill);
    }

    @Test
    public void walkingStepsATileAndIsStoppedByWallsAndPiecesAcrossRegions() throws Exception {
        BattleCanvas map = Phone.newGame();
        Phone.walk(Phone.RIGHT);
        assertEquals(1, map.cellX);
        assertEquals(32, map.playerX);
        // a held key goes on walking
        org.microemu.MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyPressed(Phone.RIGHT);
        Phone.waitFor(() -> map.cellX == 3);
        org.microemu.MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyReleased(Phone.RIGHT);
        Phone.waitFor(() -> !map.walking && map.stepFrames == 0);
        while (map.cellX < 5) {
            Phone.walk(Phone.RIGHT);
        }
        // cellX 5 still lies in region 1, while the next step to 6 enters region 2.
        assertEquals(1, map.region);
        Phone.walk(Phone.RIGHT);
        assertEquals(6, map.cellX);
        assertEquals(2, map.region);
        assertEquals(6, map.regionCol);
        Phone.walk(Phone.RIGHT);
        // The wall at column 7 keeps the player at 6.
        assertEquals("the wall", 6, map.cellX);
        // Row 0 lets a step left cross back into region 1.
        Phone.walk(Phone.UP);
        Phone.walk(Phone.LEFT);
        assertEquals(5, map.cellX);
        assertEquals(0, map.cellY);
        assertEquals(1, map.region);
        while (map.cellX > 1) {
            Phone.walk(Phone.LEFT);
        }
        Phone.walk(Phone.LEFT);
        // The soldier piece at (0, 0) blocks the step from column 1.
        assertEquals("the soldier at (0, 0)", 1, map.cellX);
    }

    @Test
    public void starOpensTheCommandMenuWhichWrapsAndHashCloses() throws Exception {
        BattleCanvas map = Phone.newGame();
        // UP from index 0 wrapping to 2, and DOWN from 2 back to 0, show three menu items.
        Phone.press(Phone.STAR);
        assertTrue(map.menuOpen);
        Phone.press(Phone.UP);
        assertEquals(2, map.menuIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, map.menuIndex);
        Phone.press(Phone.POUND);
        assertFalse(map.menuOpen);
        // The first STAR opens the menu and the second picks index 0, the attack cursor; POUND
        // from there returns to the menu, not the map.
        Phone.press(Phone.STAR, Phone.STAR);
        assertTrue(map.attackCursor);
        Phone.press(Phone.POUND);
        assertFalse(map.attackCursor);
        assertTrue(map.menuOpen);
    }

    @Test
    public void scoutingShowsASoldiersTroopsAndAGeneralsPortraitAndElement() throws Exception {
        BattleCanvas map = Phone.newGame();
        // Index 1 is scouting, and UP points it at the soldier at (0, 0).
        Phone.press(Phone.STAR, Phone.DOWN, Phone.STAR, Phone.UP);
        Phone.waitFor(() -> map.showingDetail);
        SaveData soldier = map.pieces[map.cellGrid[map.scoutCol][map.scoutRow]];
        assertEquals("黄巾兵", soldier.name);
        assertEquals(0, soldier.hasElement);
        // A soldier gets no portrait image, and closing the detail drops the sprite altogether.
        assertNull(map.portraitSprite.image);
        Phone.press(Phone.POUND);
        assertFalse(map.showingDetail);
        assertNull(map.portraitSprite);
        assertTrue(map.menuOpen);
        // Scouting again, this time pointing DOWN at 张宝 at (0, 2).
        Phone.press(Phone.DOWN, Phone.STAR, Phone.DOWN);
        Phone.waitFor(() -> map.showingDetail);
        SaveData general = map.pieces[map.cellGrid[0][2]];
        assertEquals("张宝", general.name);
        assertEquals(2, general.element);
        assertEquals(1, general.hasElement);
        // The general's portrait covers this pixel.
        assertEquals("portrait", 0xDCB48C, Phone.paint()[70 * 176 + 30]);
    }

    @Test
    public void formationTakesAndPlacesSoldiersAndWarnsWhenNoneIsPlaced() throws Exception {
        BattleCanvas map = Phone.newGame();
        // Index 2 opens the formation screen; the map's thread stops while it is shown.
        Phone.press(Phone.STAR, Phone.UP, Phone.STAR);
        TroopConfigCanvas formation = Phone.midlet.troopConfig;
        assertSame(formation, Phone.current());
        assertFalse(map.running);
        Phone.press(Phone.RIGHT);
        // All six 步兵 already fill slots, so RIGHT has none to place.
        assertEquals("no 步兵 left", 6, formation.cursorIndex);
        // Each LEFT takes one placed 步兵 back, emptying slot 0.
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.LEFT);
        }
        assertEquals(0, map.slotTypes[0]);
        assertEquals(6, formation.remainingType1);
        // POUND with no slot filled shows a warning and keeps the formation screen current.
        Phone.press(Phone.POUND);
        assertTrue(formation.showWarning);
        assertSame(formation, Phone.current());
        // DOWN selects 弓兵; stage 1 gives none, so RIGHT places nothing.
        Phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals("no 弓兵 on stage 1", 0, map.slotTypes[0]);
        // Back on 步兵, two are placed, then POUND returns to the map with its thread running and
        // the menu open.
        Phone.press(Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.POUND);
        assertArrayEquals(new byte[] {1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, map.slotTypes);
        assertSame(map, Phone.current());
        assertTrue(map.running);
        assertTrue(map.menuOpen);
    }

    @Test
    public void inGameMenuGoesBackToTheMapOrRestartsTheStage() throws Exception {
        BattleCanvas map = Phone.newGame();
        Phone.walk(Phone.RIGHT);
        // LEFT_SOFT on the map opens the menu canvas with its in-game items.
        Phone.press(Phone.LEFT_SOFT);
        MainCanvas menu = Phone.midlet.menuCanvas;
        assertSame(menu, Phone.current());
        assertEquals("重玩本关", menu.menuItems[0]);
        assertEquals("回到游戏", menu.menuItems[1]);
        // RIGHT_SOFT goes back to the map and restarts its thread.
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(map, Phone.current());
        assertTrue(map.running);
        Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        assertSame("回到游戏", map, Phone.current());
        // UP selects 重玩本关, which asks before overwriting; the next LEFT_SOFT confirms and reloads
        // stage 1 with its story and start cell.
        Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.LEFT_SOFT);
        assertSame("the overwrite prompt", Phone.midlet.menuCanvas, Phone.current());
        Phone.press(Phone.LEFT_SOFT);
        assertSame(map, Phone.current());
        Phone.waitFor(() -> !map.initializing);
        assertEquals(1, map.stage);
        assertTrue(map.showingStory);
        assertEquals(0, map.cellX);
        assertEquals(1, map.cellY);
    }

    @Test
    public void theStoryScreenAndTheHostClosingTheMidletSave() throws Exception {
        BattleCanvas map = Phone.newGame();
        // The story screen has already written the save, with cellX 0.
        byte[] atStart = Phone.save();
        assertEquals(1, atStart[0]);
        assertEquals("cellX", 0, atStart[8]);
        Phone.walk(Phone.RIGHT);
        // A step alone does not write the save; destroyApp(true) does, recording cellX 1.
        assertEquals(0, Phone.save()[8]);
        Phone.midlet.destroyApp(true);
        assertEquals(1, Phone.save()[8]);
    }

    @Test
    public void clearingStageTenPlaysTheEndingThenReturnsToTheMenu() throws Exception {
        BattleCanvas map = Phone.newGame();
        // the soldier above the player stands in for stage 10's last piece
        map.stage = 10;
        map.goalCol = 0;
        map.goalRow = 0;
        BattleCanvas2 battle = Phone.battle(Phone.UP);
        Phone.win(battle);
        Phone.press(48);
        assertSame(map, Phone.current());
        assertTrue(map.stageCleared);
        Phone.press(48);
        IntroCanvas ending = Phone.midlet.endingCanvas;
        assertSame(ending, Phone.current());
        assertNull(Phone.midlet.gameCanvas);
        Phone.waitFor(() -> ending.animating);
        // A key during the animation is ignored; only after the credit finishes does one return to
        // the main menu.
        Phone.press(48);
        assertSame("keys wait for the credit", ending, Phone.current());
        Phone.waitFor(() -> ending.showCredit);
        Phone.waitFor(() -> ending.finished);
        Phone.press(48);
        MainCanvas menu = Phone.midlet.menuCanvas;
        assertSame(menu, Phone.current());
        assertTrue(menu.mainMenu);
        assertEquals("新的游戏", menu.menuItems[0]);
    }

    @Test
    public void everyStageLoadsWithItsGoalHeldByAGeneralAndAFreeSpawn() throws Exception {
        for (byte stage = 1; stage <= 10; stage++) {
            BattleCanvas map = new BattleCanvas(Phone.midlet);
            map.stage = stage;
            // loadStep is reset so the three loading steps run from the start, in the order the
            // game calls them.
            map.loadStep = 0;
            map.initGameState();
            map.initBoard();
            map.loadMap();
            assertTrue(map.storyText.length() > 15 && map.endingText.length() > 15);
            assertEquals(30, map.tileMap.width);
            assertEquals(12, map.tileMap.height);
            byte goal = map.cellGrid[map.goalCol][map.goalRow];
            // The goal cell must hold a piece, not 100, and that piece must be a general, with
            // hasElement 1.
            assertTrue("stage " + stage, goal != 100 && map.pieces[goal].hasElement == 1);
            // The start cell holds no piece and can be walked on.
            assertEquals(100, map.cellGrid[map.cellX][map.cellY]);
            assertTrue(map.isWalkable(map.cellX, map.cellY));
            assertTrue(map.pieces.length >= 3 && map.pieces.length <= 6);
            for (SaveData piece : map.pieces) {
                assertTrue(piece.name.length() > 0);
            }
        }
    }
}
