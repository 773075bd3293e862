/*
 * Starts MainMidlet through Phone and checks the menu canvas: the splash, logo and intro that lead
 * to it, the cursor, and the settings, help, about and exit pages. Items are reached by index, 0
 * to 5, where UP from 0 wraps to 5; LEFT_SOFT opens an item and RIGHT_SOFT backs out of its page.
 * Pixel checks read Phone.paint's array at y * 176 + x.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 1, 2, 5, 6, 7 and 8: the start and the main menu's pages.
 */
public class MenuTest {

    @Test
    public void startShowsSplashThenLogoByTimeThenIntroUntilAKeyGivesTheMenu() throws Exception {
        MainMidlet midlet = Phone.start(false);
        MainCanvas canvas = midlet.menuCanvas;
        assertSame(canvas, Phone.current());
        assertEquals(0x283C8C, Phone.paint()[100 * 176 + 88]);
        // The splash gives way to the logo, and the logo, after its time, to the intro animation.
        Phone.waitFor(() -> !canvas.showingIntro);
        assertTrue(canvas.showingLogo);
        assertEquals(0xC8A028, Phone.paint()[104 * 176 + 88]);
        Phone.waitFor(() -> !canvas.showingLogo);
        // the pieces move apart and the name slides in to the centre
        Phone.waitFor(() -> canvas.animPhase == 2 && canvas.leftTopX <= -34 && canvas.creditX > 40);
        assertTrue(canvas.animating);
        // Key 53 is MIDP's KEY_NUM5; a key during the animation ends it, stops the thread, drops
        // the title image and leaves the cursor on 0.
        Phone.press(53);
        assertFalse(canvas.animating);
        assertFalse(canvas.running);
        assertNull(canvas.titleImage);
        assertEquals(0, canvas.menuCursor);
    }

    @Test
    public void menuCursorWrapsBothWaysAndLoadIsClosedWithoutASave() throws Exception {
        MainCanvas menu = Phone.toMenu(false).menuCanvas;
        assertTrue(menu.noSave);
        // Six items: UP from 0 wraps to 5, and DOWN from 5 wraps back.
        Phone.press(Phone.UP);
        assertEquals(5, menu.menuCursor);
        Phone.press(Phone.DOWN);
        assertEquals(0, menu.menuCursor);
        // RIGHT and LEFT move the cursor as DOWN and UP do.
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, menu.menuCursor);
        Phone.press(Phone.LEFT);
        assertEquals(1, menu.menuCursor);
        // 读取存档 is drawn grey and does not open
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(menu.inSubPage);
        assertSame(menu, Phone.current());
    }

    @Test
    public void settingsToggleSoundAndKeepItInANewMenu() throws Exception {
        // soundSetting is static and outlives a midlet, so it is first set to a known 1.
        MainCanvas.soundSetting = 1;
        MainCanvas menu = Phone.toMenu(false).menuCanvas;
        // Index 2 is settings, where LEFT_SOFT toggles between 1 and 2.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        assertTrue(menu.inSubPage);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, MainCanvas.soundSetting);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(menu.inSubPage);
        // Reopen, toggle back to 1 and close; the last two keys toggle to 2 again, which a fresh
        // midlet still reads.
        Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(1, MainCanvas.soundSetting);
        Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        assertEquals(2, Phone.toMenu(false).menuCanvas.soundSetting);
    }

    @Test
    public void helpHasFivePagesWithArrowsAndReturnsToPageZero() throws Exception {
        MainCanvas menu = Phone.toMenu(false).menuCanvas;
        // UP three times from 0 goes 5, 4, 3, the help item.
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.LEFT_SOFT);
        assertEquals(3, menu.menuCursor);
        // UP on page 0 stays there, and five DOWN presses stop at page 4.
        Phone.press(Phone.UP);
        assertEquals(0, menu.helpPage);
        int[] first = Phone.paint();
        assertEquals(0x00FF00, first[203 * 176 + 88]);
        assertEquals(0x005078, first[6 * 176 + 88]);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(4, menu.helpPage);
        int[] last = Phone.paint();
        // The colours sampled at the top and bottom of page 0 swap places on page 4.
        assertEquals(0x00FF00, last[6 * 176 + 88]);
        assertEquals(0x005078, last[203 * 176 + 88]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, menu.helpPage);
        assertFalse(menu.inSubPage);
    }

    @Test
    public void aboutScrollsTheCreditsUntilTheLastTwoLinesStopAtTheCentre() throws Exception {
        MainCanvas menu = Phone.toMenu(false).menuCanvas;
        // Index 4 opens the about page, whose thread moves each line's lineY up.
        Phone.press(Phone.UP, Phone.UP, Phone.LEFT_SOFT);
        assertTrue(menu.running);
        int last = menu.credits.length - 1;
        int centre = menu.screenH / 2;
        Phone.waitFor(() -> menu.lineY[0] < centre);
        Phone.waitFor(() -> menu.lineY[last] == centre && menu.lineY[last - 1] == centre - menu.font.getHeight());
        // sync lets any paint already asked for run before the first line is read.
        Phone.sync();
        assertTrue(menu.lineY[0] < 0);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(menu.running);
        assertFalse(menu.inSubPage);
        // Closing stops the thread and puts the first line back at its start, three quarters down
        // the screen plus 15.
        assertEquals(3 * menu.screenH / 4 + 15, menu.lineY[0]);
    }

    @Test
    public void exitThanksThenEndsTheMidletAfterThreeSeconds() throws Exception {
        MainMidlet midlet = Phone.toMenu(false);
        MainCanvas menu = midlet.menuCanvas;
        // Index 5 is exit; its thanks screen records startTime, and the midlet context stays until
        // the midlet ends.
        Phone.press(Phone.UP, Phone.LEFT_SOFT);
        assertTrue(menu.thanksStarted);
        assertTrue(MIDletBridge.getMIDletContext(midlet) != null);
        long start = menu.startTime;
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
        assertTrue(System.currentTimeMillis() - start >= 3000);
    }
}
