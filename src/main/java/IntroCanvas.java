/*
 * Plays the ending sequence on a full-screen Nokia canvas. A background thread in run() scrolls
 * the tile map and two columns of soldiers down by 3 px every 100 ms and cycles the player's walk
 * frames. When the scroll stops, it sets animating, and paint() then reveals the text one
 * character at a time. After 63 characters, run() waits two seconds and starts the credit, which
 * paint() moves up until it sets finished. The thread and paint() share these fields, and paint()
 * itself advances the text and the credit, so their speed depends on how often paint runs.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class IntroCanvas extends FullCanvas implements Runnable {
    TileMap map;
    /**
     * Map y offset passed to drawMap. It starts at -288 and rises by 3 per step while it is at
     * most -14, so it stops at -12 after 92 steps, roughly 9 s.
     */
    int mapOffsetY;
    Thread thread;
    boolean running;
    /**
     * Set once the credit stops moving; only then does a key press leave the ending.
     */
    boolean finished;

    SpriteImage playerImage;
    SpriteImage soldierImage;
    /**
     * Top of the two soldier columns; it moves 3 px in step with mapOffsetY so the soldiers scroll
     * with the map.
     */
    int soldierY;
    /**
     * Walk frame 0 to 3, mapped to sprite rows 0, 32, 64, 32; it is held at 1 once scrolling ends.
     */
    int frameIndex;
    boolean animating = false;
    /**
     * Characters revealed so far, not counting page turns; reaching 63 triggers the pause.
     */
    int charsShown;
    int offsetX;
    int rowInColumn;
    int columnX;
    int charY;
    /**
     * Characters drawn on the current page, 1 to 16, reset to 0 at a page turn.
     */
    int visibleChars;
    /**
     * Index into the text of the next character to draw; only paint changes it.
     */
    int textStart;
    /**
     * Time of the last reveal step. run() keeps resetting it while scrolling, so the first reveal
     * comes 500 ms after the scroll stops.
     */
    long lastFrameTime;
    /**
     * Index of the first character of the current page, advanced by 16 per page.
     */
    int pageStart;
    /**
     * Set by paint at 63 characters; run() then sleeps 2 s, sets textDone and showCredit, and
     * clears it.
     */
    boolean pendingPause = false;
    boolean textDone = false;
    boolean showCredit;
    /**
     * Top of the credit text. Paint moves it up 1 px per paint from 192 to 50, 142 paints in all,
     * then sets finished.
     */
    int creditY;
    MainMidlet owner;

    IntroCanvas(MainMidlet owner) {
        this.owner = owner;
        creditY = 192;
        showCredit = false;
        pageStart = 0;
        textStart = 0;
        visibleChars = 1;
        columnX = 133;
        charY = 30;
        offsetX = 0;
        rowInColumn = 0;
        charsShown = 0;
        frameIndex = 0;
        map = new TileMap();
        map.loadMap("end.dat");
        map.setTileSize(32);
        mapOffsetY = -288;
        playerImage = new SpriteImage();
        playerImage.loadImage("playerimg.dat");
        soldierImage = new SpriteImage();
        soldierImage.loadImage("soldier.dat");
        soldierY = -64;
    }

    void startThread() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    void stopThread() {
        // Only clears the flag; the loop exits after its current sleep.
        running = false;
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        map.drawMap(g, -24, mapOffsetY);
        int soldierYTemp = soldierY;
        // Eight 32-px soldier sprites per column, 256 px in total, at x 39 and 103, all taken from
        // sprite row 192.
        for (int i = 0; i < 8; i++) {
            soldierImage.drawClipped(g, 39, soldierYTemp, 32, 32, 0, 192);
            soldierImage.drawClipped(g, 103, soldierYTemp, 32, 32, 0, 192);
            soldierYTemp += 32;
        }
        switch (frameIndex) {
            case 0:
                playerImage.drawClipped(g, 71, 128, 32, 32, 0, 0);
                break;
            case 1:
                playerImage.drawClipped(g, 71, 128, 32, 32, 0, 32);
                break;
            case 2:
                playerImage.drawClipped(g, 71, 128, 32, 32, 0, 64);
                break;
            case 3:
                playerImage.drawClipped(g, 71, 128, 32, 32, 0, 32);
                break;
            default:
                break;
        }
        if (animating) {
            // textDone stops the text once the credit starts; the 63 check also stops it in the
            // paints that come before run() reacts.
            if (!textDone && charsShown != 63) {
                columnX = 133;
                charY = 25;
                rowInColumn = 0;
                // Poem text, revealed one character at a time in vertical columns
                for (int i = 0; i < visibleChars; i++) {
                    g.setColor(255, 255, 255);
                    // Each pass draws visibleChars characters from textStart. They go four per
                    // column at y 25, 50, 75, 100, with each column 32 px left of the last,
                    // starting at x 133.
                    g.drawSubstring("东临碣石以观沧海水何澹澹山岛竦峙树木丛生百草丰茂秋风萧瑟洪波涌起日月之行若出其中星汉灿烂若出其里幸甚至哉歌以咏志... ... ", textStart, 1, columnX, charY, Graphics.LEFT | Graphics.TOP);
                    charY += 25;
                    rowInColumn++;
                    textStart++;
                    if (rowInColumn == 4) {
                        rowInColumn = 0;
                        charY = 25;
                        columnX -= 32;
                    }
                }
                // Rewind for the next paint, since the loop advanced textStart by visibleChars.
                textStart = pageStart;
                // One more character every 500 ms, checked only when paint runs. At 17, the 16
                // shown characters (four full columns) are skipped and a new page starts.
                // charsShown counts characters, not page turns, so 63 ends the text.
                if (System.currentTimeMillis() - lastFrameTime > 500L) {
                    visibleChars++;
                    if (visibleChars == 17) {
                        pageStart += 16;
                        visibleChars = 0;
                    } else {
                        charsShown++;
                    }
                    lastFrameTime = System.currentTimeMillis();
                }
                if (charsShown == 63) {
                    pendingPause = true;
                }
            }
        }
        if (showCredit) {
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            g.setColor(255, 255, 255);
            g.drawString("示例工作室", 48, creditY, Graphics.LEFT | Graphics.TOP);
            g.drawString("2005.5", 60, creditY + 15, Graphics.LEFT | Graphics.TOP);
            if (creditY > 50) {
                creditY--;
            } else {
                finished = true;
            }
        }
        // The map and sprite draws reset the clip to the full 176 x 208 screen, so these two black
        // 16-px bands are painted last to frame the view.
        g.setClip(0, 192, 176, 16);
        g.setColor(0);
        g.fillRect(0, 192, 176, 16);
        g.setClip(0, 0, 176, 16);
        g.fillRect(0, 0, 176, 16);
    }

    public void run() {
        synchronized (this) {
            // The monitor is held for the whole loop. repaint() only queues a paint, so the state
            // changed after it is seen by the next paint.
            while (running) {
                if (pendingPause) {
                    try {
                        Thread.sleep(2000L);
                        pendingPause = false;
                        textDone = true;
                        showCredit = true;
                    } catch (Exception e) {
                    }
                }
                repaint();
                try {
                    // Each step moves map and soldiers 3 px together; once stopped, the player
                    // holds frame 1 and the text begins.
                    if (mapOffsetY <= -14) {
                        mapOffsetY += 3;
                        soldierY += 3;
                        if (frameIndex < 3) {
                            frameIndex++;
                        } else {
                            frameIndex = 0;
                        }
                        lastFrameTime = System.currentTimeMillis();
                    } else {
                        frameIndex = 1;
                        animating = true;
                    }
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            }
        }
    }

    public void keyPressed(int keyCode) {
        // Keys pressed before the credit finishes are ignored.
        if (finished) {
            owner.closeEnding();
        }
    }
}
