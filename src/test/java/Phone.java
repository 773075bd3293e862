import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * MicroEmulator booted headless once, on the game's own device file, and MainMidlet started in it
 * the way the emulator starts a MIDlet. Keys go through the emulator's event queue, as the
 * keyboard's do, so they take turns with the paints the game's threads ask for.
 */
class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = 42, POUND = 35;

    static MainMidlet midlet;

    static {
        try {
            Headless headless = new Headless();
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            ((Common) emulator.get(headless)).initParams(
                    new ArrayList<>(Arrays.asList("--rms", "memory", "--device", "phone/device.xml")),
                    new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A new MainMidlet on the splash screen; the save of the last one is deleted unless keepSave.
     */
    static MainMidlet start(boolean keepSave) throws Exception {
        if (midlet != null) {
            // the old screens' threads end, as they would with the emulator closed
            if (midlet.menuCanvas != null) midlet.menuCanvas.stopThread();
            if (midlet.gameCanvas != null) midlet.gameCanvas.stopThread();
            if (midlet.battle != null) midlet.battle.running = false;
            if (midlet.endingCanvas != null) midlet.endingCanvas.running = false;
        }
        if (!keepSave) {
            try {
                RecordStore.deleteRecordStore("STORE");
            } catch (Exception noSave) {
            }
        }
        MIDletContext context = new MIDletContext();
        MIDletBridge.setThreadMIDletContext(context);
        midlet = new MainMidlet();
        context.getMIDletAccess().startApp();
        MIDletBridge.setThreadMIDletContext(null);
        sync();
        return midlet;
    }

    /**
     * A new MainMidlet taken past the splash, logo and intro to the main menu.
     */
    static MainMidlet toMenu(boolean keepSave) throws Exception {
        start(keepSave);
        press(48, 48, 48);
        return midlet;
    }

    /**
     * From the main menu with no save: 新的游戏, past the story, onto stage 1's map.
     */
    static BattleCanvas newGame() throws Exception {
        toMenu(false);
        press(LEFT_SOFT);
        waitFor(() -> midlet.gameCanvas != null && !midlet.gameCanvas.initializing);
        // the story screen is up once it has saved
        waitFor(() -> {
            try {
                return save() != null;
            } catch (Exception none) {
                return false;
            }
        });
        press(48);
        return midlet.gameCanvas;
    }

    /**
     * One step on the map, waited out until the player stands still.
     */
    static void walk(int key) {
        press(key);
        BattleCanvas map = midlet.gameCanvas;
        waitFor(() -> !map.walking && map.stepFrames == 0);
    }

    /**
     * From the map: 战斗, the cursor onto the piece in that direction, and the battle it starts.
     */
    static BattleCanvas2 battle(int direction) {
        press(STAR, STAR, direction);
        waitFor(() -> current() instanceof BattleCanvas2);
        return midlet.battle;
    }

    /**
     * Types the number the battle shows.
     */
    static void typeNumber(BattleCanvas2 battle) {
        press(48 + battle.target / 10, 48 + battle.target % 10);
    }

    static void win(BattleCanvas2 battle) {
        while (!battle.won) {
            typeNumber(battle);
        }
    }

    static byte[] save() throws Exception {
        RecordStore store = RecordStore.openRecordStore("STORE", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    static void press(int... keys) {
        for (int key : keys) {
            DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
            display.keyPressed(key);
            display.keyReleased(key);
            sync();
        }
    }

    /**
     * Waits until the emulator's event queue has run what was put in it so far, the paints that
     * those events asked for, a screen that those paints set current, and its first paint.
     */
    static void sync() {
        // a MIDlet that ended has no event queue left
        for (int round = 0; round < 4 && MIDletBridge.getMIDletContext(midlet) != null; round++) {
            onEventThread(() -> { });
        }
    }

    static void onEventThread(Runnable task) {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        try {
            assertTrue("the event queue is stuck", done.await(3, TimeUnit.SECONDS) || MIDletBridge.getMIDletContext(midlet) == null);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 90000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            sync();
        }
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Paints the current screen into a 176x208 image on the event thread and returns its pixels
     * as 0xRRGGBB, indexed y * 176 + x.
     */
    static int[] paint() {
        Image image = Image.createImage(176, 208);
        Canvas canvas = (Canvas) current();
        onEventThread(() -> {
            try {
                canvas.getClass().getMethod("paint", javax.microedition.lcdui.Graphics.class).invoke(canvas, image.getGraphics());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        int[] rgb = new int[176 * 208];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xFFFFFF;
        return rgb;
    }
}
