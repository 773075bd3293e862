/*
 * Runs a ten-stage grid game on a full-screen canvas, where a background thread asks for a repaint
 * about every 60 ms and paint() both draws the frame and moves the game forward. After creation or
 * a stage change, paint runs one loading step per frame while loadStep counts from -1 (or 0) up to
 * 6. Those steps read the saved stage, build state from the stage's resources or from record 1 of
 * the record store, and load sprites and the tile map. Next the stage story is shown and saved,
 * and the player walks a 30x12 cell grid split into ten 6x6 regions: keyPressed queues steps and
 * paint carries each one out 4 pixels per frame. A menu opens cursors that pick an adjacent piece,
 * either for battle (handed to the midlet, and reaching the goal cell shows the ending text) or
 * for scouting (a detail panel).
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class BattleCanvas extends FullCanvas implements Runnable {

    /**
     * Drawn twice by drawScene, at y 0 and y 188, as the top and bottom screen bars around the
     * 176-pixel game panel.
     */
    SpriteImage backgroundSprite;
    /**
     * First 34x40 frame of the portrait sheet, cut in loading step 1; loadPieceDetail cuts frames
     * 1-8 of the same sheet for piece ranks.
     */
    Image iconImage;
    SpriteImage vsSprite;
    MainMidlet midlet;
    /**
     * Set when the ending of stage 10 is dismissed; from then on paint only clears the screen to
     * black and returns.
     */
    boolean gameOver;
    /**
     * Time at which a battle or scout cursor last landed on an occupied cell; paint waits until
     * more than 50 ms have passed before it acts on that choice.
     */
    long cursorMoveTime;
    boolean scoutCursorMoved;
    /**
     * While true, keyPressed ignores every key, so a chosen battle target cannot be changed during
     * the hand-off.
     */
    boolean battleCursorMoved;
    String[] chapterTitles = {
        "第一关", "第二关", "第三关", "第四关", "第五关",
        "第六关", "第七关", "第八关", "第九关", "第十关"
    };
    String[] chapterDescriptions = {
        "平黄巾.曹孟德出世",
        "报父仇.刘曹初见阵",
        "平北寇.曹袁大交兵",
        "战官渡.火计显奇功",
        "攻新野.遇火纵玄德",
        "打荆州.刘表助刘备",
        "三江口.孙刘定联盟",
        "战赤壁.华容走枭雄",
        "破联盟.收取东吴地",
        "取西川.三分归一统"
    };
    boolean moveFlag;
    /**
     * Cell whose piece, once picked as a battle target, marks the stage as cleared; set per stage
     * by loadStageData.
     */
    byte goalCol;
    byte goalRow;
    /**
     * Set per stage by loadStageData and kept in the save record; no drawing in this class reads
     * them.
     */
    byte viewX;
    byte viewY;
    String storyText;   // story text read from resources
    String endingText;  // ending text read from resources
    /**
     * One-shot flag that paint consumes: it frees the stage resources, increments stage and
     * restarts loading at step 0.
     */
    boolean advanceStage;
    boolean showingStory = true;
    boolean stageCleared;
    boolean inputFlag;
    /**
     * When true, loading restores the saved record instead of building a fresh stage; it is
     * cleared after loadGame so that a later stage change loads fresh data.
     */
    boolean continueGame;
    /**
     * Stage number 1-10; chapterTitles and chapterDescriptions are indexed by stage - 1, and
     * loadStage and loadMap switch on it.
     */
    byte stage = 1;
    RecordStore recordStore = null;
    TileMap tileMap;
    /**
     * Draw position of the 192x192 board image. Walking keeps mapOffsetX between -16 and 0 and
     * mapOffsetY between 0 and 16, so the 176x176 panel at y 16 shows the board's left or right
     * edge and its top or bottom edge.
     */
    int mapOffsetX;
    int mapOffsetY;
    /**
     * Screen pixel position of the player sprite's top-left corner, moved by moveStep while the
     * board cannot scroll further.
     */
    int playerX;
    int playerY;
    /**
     * Pixel size of one cell; a region of 6 cells is 192 pixels, which matches the board image
     * size.
     */
    byte tileSize = 32;
    /**
     * Screen coordinate at which the player stops moving and the board starts to scroll instead.
     */
    byte scrollLimitX = 72;
    byte scrollLimitY = 72;
    /**
     * Pixels moved per frame; one cell takes tileSize / moveStep = 32 / 4 = 8 frames.
     */
    byte moveStep = 4;
    /**
     * Vertical offset into the player sheet that picks the pose: 0, 32 and 64 walk up, 96, 128 and
     * 160 walk sideways, 192, 224 and 256 walk down.
     */
    int spriteOffset;
    boolean movingUp;
    boolean movingDown;
    boolean movingLeft;
    boolean movingRight;
    boolean running;
    Thread thread;
    boolean walking;
    /**
     * Queued steps: each arrow press adds one and each release while walking takes one away, so
     * holding a key keeps the count at 1 and the player keeps walking.
     */
    byte pendingSteps;
    /**
     * Tile types the player may stand on, filled with 0-5 by initWalkableTypes.
     */
    byte[] walkableTypes; // used in initBoard() and isWalkable()
    /**
     * Frames left in the current step; paint counts it down and starts the next queued step when
     * it reaches 0.
     */
    byte stepFrames;
    /**
     * True when the next frame of a walk must first move cellX or cellY by one and check that cell
     * for a piece.
     */
    boolean newStep;
    /**
     * Player cell in the grid: cellX 0-29, cellY 0-11; the walking code clamps both to these
     * bounds.
     */
    byte cellX;
    byte cellY;
    /**
     * The one coordinate (row or column) held before the current step, restored when the step is
     * blocked.
     */
    byte previousCell;
    /**
     * Last requested direction, 1 up, 2 down, 3 left, 4 right, 0 none; resumeMove applies it at
     * the start of each queued step.
     */
    byte direction;
    /**
     * Walk animation counter 0-3, giving poses first, middle, last, middle before it wraps.
     */
    byte animFrame;
    /**
     * Stage pieces, indexed by the values that loadMapData stores in cellGrid.
     */
    SaveData[] pieces;
    /**
     * Indexed [column 0-29][row 0-11]; each entry holds the index of the piece on that cell, or
     * 100 when the cell is empty.
     */
    byte[][] cellGrid;
    boolean attackCursor;
    int attackCursorX;
    int attackCursorY;
    /**
     * Grid cell under the battle cursor; it starts at the player's cell and moves by one together
     * with the cursor.
     */
    byte pieceCol;
    byte pieceRow;
    boolean scoutCursor;
    int scoutCursorX;
    int scoutCursorY;
    /**
     * Grid cell under the scout cursor, kept in step with scoutCursorX and scoutCursorY.
     */
    byte scoutCol;
    byte scoutRow;
    String[] commandNames = {"战斗", "侦查", "队形"};
    /**
     * Selected entry of commandNames, 0-2, wrapping at both ends.
     */
    byte menuIndex = 0;
    boolean menuOpen;
    SpriteImage soldierSprite;
    boolean showingDetail;
    /**
     * Off-screen image of the current region's tiles; paint blits it at the map offsets and skips
     * it while it is null.
     */
    Image boardImage;
    Graphics boardGraphics;
    /**
     * Column origin (0-24) of the current region in the tile map; regionRow holds its row
     * origin (0 or 6).
     */
    byte regionCol;
    byte regionRow;
    /**
     * Region number 1-10: regions 1-5 form the top row of regions and 6-10 the bottom row, each 6
     * cells wide.
     */
    byte region;
    SpriteImage playerSprite;
    // tile type layout
    byte[] slotTypes;
    /**
     * How many of the 12 slotTypes entries assignTypes fills with types 1, 2 and 3, in that order.
     */
    byte typeCountA;
    byte typeCountB;
    byte typeCountC;
    /**
     * Portrait of the scouted or attacked piece, built lazily by loadPieceDetail and dropped when
     * the # key closes the detail panel.
     */
    SpriteImage portraitSprite;
    boolean initializing = true;        // controls repeated loading steps
    byte loadStep = -1;                 // loading phase counter (-1 = read saved stage first)
    /**
     * 6x6 corner and edge pieces that drawFrame rotates and repeats to outline dialog boxes.
     */
    SpriteImage cornerSprite;
    SpriteImage edgeSprite;
    /**
     * True while facing left: drawScene then draws the side poses with drawClippedDirect instead
     * of drawClipped.
     */
    boolean flipped;
    byte turnCount;             // 当前回合数
    /**
     * Piece count taken from the first character of the stage's piece file; readPieceNames reads
     * this many names.
     */
    byte recordCount;
    /**
     * Only written to and read from the save record here.
     */
    int playTime;
    Font font;

    BattleCanvas(MainMidlet midlet) {
        initializing = true;
        this.midlet = midlet;
        // drawWrappedText sizes every line from the width of the text's first character, so this
        // needs a face with equal widths.
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }

    // load map, generals, and texts for current stage
    void loadStage() {
        // Arguments per stage: story, ending, piece and name files, counts of slot types 1/2/3,
        // viewX, viewY, starting region, goal column and row, spawn column and row. For example,
        // stage 1 spawns at cell (0,1) in region 1 with the goal at (29,10).
        switch (stage) {
            case 1: loadStageData("s1.s", "e1.s", "p1.s", "n1.s", 6, 0, 0, 1, 1, 1, 29, 10, 0, 1); break;
            case 2: loadStageData("s2.s", "e2.s", "p2.s", "n2.s", 8, 2, 0, 1, 1, 1, 3, 8, 0, 1); break;
            case 3: loadStageData("s3.s", "e3.s", "p3.s", "n3.s", 8, 2, 2, 2, 2, 5, 0, 10, 29, 1); break;
            case 4: loadStageData("s4.s", "e4.s", "p4.s", "n4.s", 8, 4, 2, 2, 2, 6, 29, 1, 0, 10); break;
            case 5: loadStageData("s5.s", "e5.s", "p5.s", "n5.s", 10, 4, 2, 3, 3, 5, 1, 11, 28, 0); break;
            case 6: loadStageData("s6.s", "e6.s", "p6.s", "n6.s", 10, 4, 4, 3, 3, 5, 0, 10, 29, 1); break;
            case 7: loadStageData("s7.s", "e7.s", "p7.s", "n7.s", 8, 8, 4, 3, 3, 6, 29, 1, 0, 10); break;
            case 8: loadStageData("s8.s", "e8.s", "p8.s", "n8.s", 10, 10, 10, 4, 4, 10, 2, 2, 27, 11); break;
            case 9: loadStageData("s9.s", "e9.s", "p9.s", "n9.s", 12, 12, 12, 4, 4, 1, 19, 10, 2, 0); break;
            case 10: loadStageData("s10.s", "e10.s", "p10.s", "n10.s", 14, 14, 14, 5, 5, 5, 0, 10, 29, 1); break;
        }
    }

    // loading step 0: initialize game state (new game or saved game)
    void initGameState() {
        // Both arrays are allocated before loadStage or loadGame, because both fill them;
        // cellGrid's first index is the 30 columns.
        slotTypes = new byte[12];
        cellGrid = new byte[30][12];//按地块场地尺寸新建二维数组

        // new game
        if (!continueGame) {
            // A fresh stage starts with turn 0 and all four skill flags off.
            turnCount = 0;
            GameFlags.fireSkill = false;
            GameFlags.earthSkill = false;
            GameFlags.waterSkill = false;
            GameFlags.windSkill = false;
            loadStage();
            // Closes a menu left open from the previous stage.
            if (menuOpen) {
                menuOpen = false;
            }
        } else {
            // continue from saved game
            try {
                loadGame();
                // Cleared so that the next stage change, which reruns this step, builds the new
                // stage from its resources instead of reloading the save.
                continueGame = false;
            } catch (Exception ex) {
            }
        }

        // Advances even when loadGame throws, so loading never stalls on this step.
        loadStep++;
    }

    // loading step 1: load general portrait icon image
    void loadIconImage() {
        SpriteImage spriteSheet = new SpriteImage();
        spriteSheet.loadImage("/f.dat");
        iconImage = spriteSheet.createFrame(34, 40, 0);

        // A reload never starts with a cursor showing.
        scoutCursor = false;
        attackCursor = false;
        loadStep++;
    }

    // loading step 2: load player sprite, vs image, and background
    void loadSprites() {
        // 224 is the middle down pose, so the player first appears standing and facing down.
        spriteOffset = 224;

        playerSprite = new SpriteImage();
        playerSprite.loadImage("playerimg.dat");

        vsSprite = new SpriteImage();
        vsSprite.loadImage("vs.dat");

        backgroundSprite = new SpriteImage();
        backgroundSprite.loadImage("/bg.dat");

        loadStep++;
    }

    // loading step 3: init walkable tile types, soldier sprite and tile map
    void initBoard() {
        initWalkableTypes();

        showingDetail = false;

        soldierSprite = new SpriteImage();
        soldierSprite.loadImage("soldier.dat");

        loadStep++;
        // The tile map must exist before step 4, which loads the stage map into it.
        tileMap = new TileMap();
        tileMap.setTileSize(tileSize);
    }

    // loading step 4: load world map for current stage
    void loadMap() {
        // 192x192 is 6 cells of 32 pixels, one region; drawBoard then renders the region chosen by
        // setLayoutOrigin during step 0.
        boardImage = Image.createImage(192, 192);
        boardGraphics = boardImage.getGraphics();
        switch (stage) {
            case 1: tileMap.loadMap("m1.s"); break;
            case 2: tileMap.loadMap("m2.s"); break;
            case 3: tileMap.loadMap("m3.s"); break;
            case 4: tileMap.loadMap("m4.s"); break;
            case 5: tileMap.loadMap("m5.s"); break;
            case 6: tileMap.loadMap("m6.s"); break;
            case 7: tileMap.loadMap("m7.s"); break;
            case 8: tileMap.loadMap("m8.s"); break;
            case 9: tileMap.loadMap("m9.s"); break;
            case 10: tileMap.loadMap("m10.s"); break;
        }

        drawBoard();

        loadStep++;
    }

    // loading step 5: load corner/edge border decorations and player sprite
    void loadOutlines() {
        SpriteImage spriteSheet = new SpriteImage();
        spriteSheet.loadImage("outline.dat");
        cornerSprite = new SpriteImage();
        // Frame 0 of the outline sheet is the corner piece and frame 1 the edge piece; the sheet's
        // own image is dropped once both are cut.
        cornerSprite.image = spriteSheet.createFrame(6, 6, 0);
        edgeSprite = new SpriteImage();
        edgeSprite.image = spriteSheet.createFrame(6, 6, 1);
        spriteSheet.image = null;
        spriteSheet = null;

        // Reloads the player sprite after the outline sheet.
        playerSprite = new SpriteImage();
        playerSprite.loadImage("playerimg.dat");

        loadStep++;
    }

    /**
     * Rebuilds the region buffer and draws the current region into it, as loadMap does at
     * start-up.
     */
    void renderBoard() {
        boardImage = Image.createImage(192, 192);
        boardGraphics = boardImage.getGraphics();

        tileMap.drawRegion(boardGraphics, 0, 0, regionCol, regionRow);
    }

    /**
     * Drops the region buffer; paint skips the board blit while boardImage is null.
     */
    void releaseBuffer() {
        boardImage = null;
        boardGraphics = null;
    }

    // draws the border frame used by all popup dialog boxes
    void drawFrame(Graphics g, int x, int y, int width, int height) {
        // top-left corner
        cornerSprite.drawImage(g, x, y, Graphics.LEFT | Graphics.TOP);
        // top-right corner
        cornerSprite.drawClippedDirect(g, (x + width) - 6, y, 6, 6, 0, 0);
        // bottom-right corner
        cornerSprite.drawRotated(g, (x + width) - 6, (y + height) - 6, 180);
        // bottom-left corner
        cornerSprite.drawRotated(g, x, (y + height) - 6, 90);

        // top edge
        for (int i = 1; i <= (width / 6) - 2; i++) {
            // Edges tile in 6-pixel steps between the corners. For width 174, 174 / 6 - 2 = 27
            // pieces at x+6 to x+162, with the corners at x and x+168.
            edgeSprite.drawImage(g, x + (i * 6), y, Graphics.LEFT | Graphics.TOP);
        }
        // bottom edge
        for (int i = 1; i <= (width / 6) - 2; i++) {
            edgeSprite.drawRotated(g, x + (i * 6), (y + height) - 6, 180);
        }
        // right edge
        for (int i = 1; i <= (height / 6) - 2; i++) {
            edgeSprite.drawRotated(g, (x + width) - 6, y + (i * 6), 270);
        }
        // left edge
        for (int i = 1; i <= (height / 6) - 2; i++) {
            edgeSprite.drawRotated(g, x, y + (i * 6), 90);
        }

        // fill border interior and draw inner frame rectangle
        g.setColor(255, 255, 255);
        // Inset by 5 pixels and shrunk by 11, so the white fill covers the inside edge of the
        // border; for width 174 it spans 163 pixels from x+5.
        g.fillRect(x + 5, y + 5, width - 11, height - 11);
        g.drawRect(x + 5, y + 5, width - 11, height - 11);
    }

    // draws the in-game menu (commandNames items)
    void drawMenu(Graphics g) {
        // outer border
        drawFrame(g, 67, 67, 54, 78);
        // Labels step down by 10 then 12 pixels, putting items 0, 1 and 2 at y 77, 99 and 121.
        int textY = 67;

        // draw highlighted orange slot behind the selected item
        g.setColor(200, 130, 15);
        // Highlight y is 67 + (i + 1) * 10 + i * 12, which matches the label positions; for item 1
        // it is 67 + 20 + 12 = 99.
        g.drawRoundRect(70, 67 + ((menuIndex + 1) * 10) + (menuIndex * 12), 48, font.getHeight(), 13, 13);
        g.fillRoundRect(70, 67 + ((menuIndex + 1) * 10) + (menuIndex * 12), 48, font.getHeight(), 10, 10);

        // draw the three commandNames labels
        g.setColor(0);
        for (int item = 0; item < 3; item++) {
            textY += 10;
            g.drawString(commandNames[item], 72 + 6, textY, Graphics.LEFT | Graphics.TOP);
            textY += 12;
        }
    }

    // word-wrap renders a long string into multiple lines within the screen width
    void drawWrappedText(Font fontObj, Graphics g, String text) {
        int startIdx;
        int endIdx;
        int xOffset = 6 + 2;
        int yOffset = 16 + 6;
        g.setColor(0, 0, 0);
        // text must not be empty, because charAt(0) throws on an empty string.
        int charW = fontObj.charWidth(text.charAt(0));
        int lineH = fontObj.getHeight();
        // Lines break after a fixed number of characters, not at words. With 16-pixel characters
        // this gives 176 / 16 - 1 = 10 per line, so 25 characters take 3 lines: 0-10, 10-20 and
        // 20-25.
        int charsPerLine = (176 / charW) - 1;
        int totalLines = text.length() / charsPerLine;
        if (text.length() % charsPerLine != 0) {
            totalLines++;
        }

        startIdx = 0;
        endIdx = charsPerLine;
        for (int line = 0; line < totalLines; line++) {
            g.drawString(text.substring(startIdx, endIdx), xOffset, yOffset, Graphics.LEFT | Graphics.TOP);
            startIdx += charsPerLine;
            endIdx += charsPerLine;
            // Clamps the last slice to the end of the text so substring stays in range.
            if (endIdx > text.length()) {
                endIdx = text.length();
            }
            yOffset += lineH + 2;
        }
    }

    // main rendering method — called every frame by run()->repaint()
    public void paint(Graphics g) {
        // Clip to the whole 176x208 screen, because the previous frame may have left the panel
        // clip in place.
        g.setClip(0, 0, 176, 208);

        // clear entire screen to black
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);

        // game finished, nothing drawn
        if (gameOver) {
            return;
        }

        g.setFont(font);

        // stage cleared — show ending text instead of normal game
        if (stageCleared) {
            // Box from y 17, 174 pixels wide and 174 high, between the screen bars.
            drawFrame(g, 1, 16 + 1, 176 - 2, 208 - 34);
            drawWrappedText(font, g, endingText);
            return;
        }

        // set by a key press on the ending screen — advance to the next stage
        if (advanceStage) {
            advanceStage = false;
            showingStory = true;
            releaseResources();
            stage++;
            initializing = true;
            loadStep = 0;
        }

        // loading screen — draw progress bar
        if (initializing) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xFFFF00);
            switch (loadStep) {
                case -1:
                    loadSaveOnStart();
                    break;
                case 0:
                    initGameState();
                    break;
                case 1:
                    loadIconImage();
                    g.fillRect(29, 160, 18, 15);
                    break;
                case 2:
                    loadSprites();
                    g.fillRect(29, 160, 30, 15);
                    break;
                case 3:
                    initBoard();
                    g.fillRect(29, 160, 44, 15);
                    break;
                case 4:
                    loadMap();
                    g.fillRect(29, 160, 70, 15);
                    break;
                case 5:
                    loadOutlines();
                    g.fillRect(29, 160, 90, 15);
                    break;
                case 6:
                    initializing = false;
                    g.fillRect(29, 160, 118, 15);
                    break;
            }
            g.setColor(0x00FF00);
            g.drawRect(29, 160, 118, 15);
            g.setColor(255, 255, 255);
            // Centres the title assuming 16 pixels per character: a 3-character title gives (176 -
            // 48) / 2 = 64.
            int titleX = (176 - (chapterTitles[this.stage - 1].length() * 16)) / 2;
            g.drawString(chapterTitles[this.stage - 1], titleX, 30, Graphics.LEFT | Graphics.TOP);
            int descX = (176 - (chapterDescriptions[this.stage - 1].length() * 16)) / 2;
            g.drawString(chapterDescriptions[this.stage - 1], descX, 50, Graphics.LEFT | Graphics.TOP);
            return;
        }

        // story text screen — displayed before each stage; saves while shown
        if (showingStory) {
            drawFrame(g, 1, 16 + 1, 176 - 2, 208 - 34);

            drawWrappedText(font, g, storyText);

            try {
                saveGame();
            } catch (Exception ex) {
            }
            return;
        }

        // clear the game panel background to white (map tiles are drawn on top)
        g.setColor(0xFFFFFF);
        // Game panel runs from y 16 to y 192, 176 pixels between the two bars.
        g.fillRect(0, 16, 176, 208 - 32);

        // Keeps the board and the pieces from drawing over the bars; drawScene widens the clip
        // again.
        g.setClip(0, 16, 176, 208 - 32);

        // draw the pre-rendered map region
        if (boardImage != null) {
            g.drawImage(boardImage, mapOffsetX, mapOffsetY, Graphics.LEFT | Graphics.TOP);
        }

        // draw soldiers of the current map region
        switch (region) {
            case 1:
                drawPieces(g, 0, 0, 0, 0);
                break;
            case 2:
                drawPieces(g, 6, 0, 6, 0);
                break;
            case 3:
                drawPieces(g, 12, 0, 12, 0);
                break;
            case 4:
                drawPieces(g, 18, 0, 18, 0);
                break;
            case 5:
                drawPieces(g, 24, 0, 24, 0);
                break;
            case 6:
                drawPieces(g, 0, 6, 0, 6);
                break;
            case 7:
                drawPieces(g, 6, 6, 6, 6);
                break;
            case 8:
                drawPieces(g, 12, 6, 12, 6);
                break;
            case 9:
                drawPieces(g, 18, 6, 18, 6);
                break;
            case 10:
                drawPieces(g, 24, 6, 24, 6);
                break;
        }

        // movement frame counters for sprite animation
        if (stepFrames != 0) {
            stepFrames--;
        } else {
            // With a step still queued, the counter is reloaded to 8, at once decremented because
            // this frame also moves, and the direction is reapplied. With none queued the walk
            // ends and no flag moves the player this frame.
            if (pendingSteps > 0) {
                stepFrames = (byte) (tileSize / moveStep);
                stepFrames--;
                this.newStep = true;
                resumeMove();
            } else {
                walking = false;
                clearDirections();
                this.newStep = true;
            }
        }

        // ---- Walking UP ----
        if (movingUp) {
            // The pose advances only on even counter values, every other frame, in the order 0,
            // 32, 64, 32.
            if (stepFrames % 2 == 0) {
                if (animFrame == 0) {
                    spriteOffset = 0;
                    animFrame++;
                } else if (animFrame == 1) {
                    spriteOffset = 32;
                    animFrame++;
                } else if (animFrame == 2) {
                    spriteOffset = 64;
                    animFrame++;
                } else if (animFrame == 3) {
                    spriteOffset = 32;
                    animFrame = 0;
                }
            }
            // reached the top edge — switch to the map region above
            if (playerY == 16 && region >= 6) {
                regionRow -= 6;
                region -= 5;
                drawBoard();
                playerY = 192;
                mapOffsetY = 0;
            }
            // At the start of each step the cell moves first; if the target cell holds a piece,
            // the move is undone, walking stops, and the frame ends after drawing the scene, so
            // cursors and the menu are not drawn this frame.
            if (this.newStep) {
                previousCell = cellY;
                if (cellY != 0) {
                    cellY--;
                }
                this.newStep = false;
                if (cellGrid[cellX][cellY] != 100) {
                    stepFrames = 0;
                    cellY = previousCell;
                    clearDirections();
                    resetMovement();
                    drawScene(g);
                    return;
                }
            }
            // A target cell whose tile type is not walkable zeroes the counter and restores the
            // row, so this step goes no further.
            if (isWalkable(cellX, cellY)) {
                // Scrolling order: the player walks up to scrollLimitY (72), then the buffer
                // slides until mapOffsetY reaches 16, then the player walks the rest of the way to
                // the panel top at 16.
                if (playerY > scrollLimitY) {
                    playerY -= moveStep;
                } else if (mapOffsetY < 16) {
                    mapOffsetY += moveStep;
                } else if (playerY > 16) {
                    playerY -= moveStep;
                }
            } else {
                stepFrames = 0;
                cellY = previousCell;
            }
        }

        // ---- Walking DOWN ----
        if (movingDown) {
            if (stepFrames % 2 == 0) {
                if (animFrame == 0) {
                    spriteOffset = 192;
                    animFrame++;
                } else if (animFrame == 1) {
                    spriteOffset = 224;
                    animFrame++;
                } else if (animFrame == 2) {
                    spriteOffset = 256;
                    animFrame++;
                } else if (animFrame == 3) {
                    spriteOffset = 224;
                    animFrame = 0;
                }
            }
            // reached the bottom edge — switch to the map region below
            if (playerY == 160 && region < 6) {
                regionRow += 6;
                region += 5;
                drawBoard();
                playerY = -16;
                mapOffsetY = 16;
            }
            if (this.newStep) {
                previousCell = cellY;
                cellY++;
                // Clamps to the last grid row, 11.
                if (cellY > 11) {
                    cellY--;
                }
                this.newStep = false;
                if (cellGrid[cellX][cellY] != 100) {
                    stepFrames = 0;
                    clearDirections();
                    cellY = previousCell;
                    resetMovement();
                    drawScene(g);
                    return;
                }
            }
            if (isWalkable(cellX, cellY)) {
                // Same three-phase order in reverse: walk down to 72, scroll the board up while
                // mapOffsetY is above 0 (192 - mapOffsetY < 192), then walk to 160, the last cell
                // row on the board.
                if (playerY < scrollLimitY) {
                    playerY += moveStep;
                } else if (192 - mapOffsetY < 6 * tileSize) {
                    mapOffsetY -= moveStep;
                } else if (playerY < 192 - tileSize) {
                    playerY += moveStep;
                }
            } else {
                stepFrames = 0;
                cellY = previousCell;
            }
        }

        // ---- Walking LEFT ----
        if (movingLeft) {
            // Left and right share the side poses 96, 128 and 160; flipped mirrors them for left.
            if (stepFrames % 2 == 0) {
                if (animFrame == 0) {
                    spriteOffset = 96;
                    animFrame++;
                } else if (animFrame == 1) {
                    spriteOffset = 128;
                    animFrame++;
                } else if (animFrame == 2) {
                    spriteOffset = 160;
                    animFrame++;
                } else if (animFrame == 3) {
                    spriteOffset = 128;
                    animFrame = 0;
                }
            }
            // reached the left edge — switch to the map region on the left
            if (playerX == 0 && region != 1 && region != 6) {
                this.regionCol -= 6;
                region--;
                drawBoard();
                this.playerX = 176;
                this.mapOffsetX = -16;
            }
            if (this.newStep) {
                previousCell = cellX;
                if (cellX != 0) {
                    cellX--;
                }
                this.newStep = false;
                if (cellGrid[cellX][cellY] != 100) {
                    stepFrames = 0;
                    clearDirections();
                    cellX = previousCell;
                    resetMovement();
                    drawScene(g);
                    return;
                }
            }
            if (isWalkable(cellX, cellY)) {
                // Walk left to 72, scroll the board right until mapOffsetX reaches 0, then walk to
                // the panel's left edge at 0.
                if (playerX > scrollLimitX) {
                    playerX -= moveStep;
                } else if (mapOffsetX < 0) {
                    mapOffsetX += moveStep;
                } else if (playerX > 0) {
                    playerX -= moveStep;
                }
            } else {
                stepFrames = 0;
                cellX = previousCell;
            }
        }

        // ---- Walking RIGHT ----
        if (movingRight) {
            if (stepFrames % 2 == 0) {
                if (animFrame == 0) {
                    spriteOffset = 96;
                    animFrame++;
                } else if (animFrame == 1) {
                    spriteOffset = 128;
                    animFrame++;
                } else if (animFrame == 2) {
                    spriteOffset = 160;
                    animFrame++;
                } else if (animFrame == 3) {
                    spriteOffset = 128;
                    animFrame = 0;
                }
            }
            // reached the right edge — switch to the map region on the right
            if (playerX == 144 && region != 5 && region != 10) {
                this.regionCol += 6;
                this.region++;
                drawBoard();
                this.playerX = -32;
                this.mapOffsetX = 0;
            }
            if (this.newStep) {
                previousCell = cellX;
                cellX++;
                // Clamps to the last grid column, 29.
                if (this.cellX > 29) {
                    this.cellX--;
                }
                this.newStep = false;
                if (this.cellGrid[this.cellX][this.cellY] != 100) {
                    this.stepFrames = 0;
                    clearDirections();
                    this.cellX = this.previousCell;
                    resetMovement();
                    drawScene(g);
                    return;
                }
            }
            if (isWalkable(cellX, cellY)) {
                // Walk right to 72, scroll the board left while mapOffsetX is above -16 (176 -
                // mapOffsetX < 192), then walk to 144.
                if (this.playerX < scrollLimitX) {
                    this.playerX += this.moveStep;
                } else if (176 - this.mapOffsetX < 6 * this.tileSize) {
                    this.mapOffsetX -= this.moveStep;
                } else if (this.playerX < 144) {
                    this.playerX += this.moveStep;
                }
            } else {
                this.stepFrames = 0;
                this.cellX = this.previousCell;
            }
        }

        // draw player sprite and the screen frame
        drawScene(g);

        // ---- battle target cursor ----
        g.setColor(0xFFFFFF);
        if (attackCursor) {
            // One-cell square outline at the cursor position.
            g.drawLine(attackCursorX, attackCursorY, attackCursorX + tileSize, attackCursorY);
            g.drawLine(attackCursorX, attackCursorY, attackCursorX, attackCursorY + tileSize);
            g.drawLine(attackCursorX + tileSize, attackCursorY, attackCursorX + tileSize, attackCursorY + tileSize);
            g.drawLine(attackCursorX, attackCursorY + tileSize, attackCursorX + tileSize, attackCursorY + tileSize);
            // Fires once the cursor has landed on an occupied cell and more than 50 ms have
            // passed. It loads the portrait, stops movement, closes the cursor and menu, and hands
            // control to the midlet's battle. Picking the goal cell also sets stageCleared, so the
            // ending text shows on the next frame.
            if (System.currentTimeMillis() - cursorMoveTime > 50L && battleCursorMoved) {
                loadPieceDetail(pieceCol, pieceRow);
                resetMovement();
                attackCursor = false;
                menuOpen = false;
                midlet.startBattle();
                if (pieceCol == goalCol && pieceRow == goalRow) {
                    stageCleared = true;
                }
                return;
            }
        }

        // ---- scout cursor ----
        if (scoutCursor) {
            g.drawLine(scoutCursorX, scoutCursorY, scoutCursorX + tileSize, scoutCursorY);
            g.drawLine(scoutCursorX, scoutCursorY, scoutCursorX, scoutCursorY + tileSize);
            g.drawLine(scoutCursorX + tileSize, scoutCursorY, scoutCursorX + tileSize, scoutCursorY + tileSize);
            g.drawLine(scoutCursorX, scoutCursorY + tileSize, scoutCursorX + tileSize, scoutCursorY + tileSize);
            // Same delay for scouting; clearing scoutCursorMoved means the detail panel opens once
            // per choice.
            if (System.currentTimeMillis() - cursorMoveTime > 50L && this.scoutCursorMoved) {
                loadPieceDetail(scoutCol, scoutRow);
                resetMovement();
                scoutCursor = false;
                this.scoutCursorMoved = false;
                showingDetail = true;
                return;
            }
        }

        if (showingDetail) {
            // 显示侦查结果面板
            drawFrame(g, 1, 50 + 1, 176 - 2, 208 - 50 - 50);

            // 武将名
            g.setColor(0);
            // scoutCol/scoutRow point at an occupied cell here, because scoutCursorMoved, and
            // with it showingDetail, is set only after the cell was found not to be 100.
            g.drawString(pieces[cellGrid[scoutCol][scoutRow]].name, 76, 61 + 2, Graphics.LEFT | Graphics.TOP);

            drawPieceDetail(g, scoutCol, scoutRow);

            // Three soldier icons from sheet rows 96, 128 and 160, each followed by hp, attack or
            // defense.
            soldierSprite.drawClipped(g, 5, 119, 32, 32, 0, 96);
            soldierSprite.drawClipped(g, 56, 119, 32, 32, 0, 128);
            soldierSprite.drawClipped(g, 107, 119, 32, 32, 0, 160);
            g.drawString("" + pieces[cellGrid[scoutCol][scoutRow]].hp, 43, 126, Graphics.LEFT | Graphics.TOP);
            g.drawString("" + pieces[cellGrid[scoutCol][scoutRow]].attack, 94, 126, Graphics.LEFT | Graphics.TOP);
            g.drawString("" + pieces[cellGrid[scoutCol][scoutRow]].defense, 145, 126, Graphics.LEFT | Graphics.TOP);
            // Only pieces from the second section of the piece file have hasElement set. Element
            // values 1-4 draw a coloured label, and any other value draws the heading alone.
            if (pieces[cellGrid[scoutCol][scoutRow]].hasElement != 0) {
                g.drawString("属性  ", 70, 86, Graphics.LEFT | Graphics.TOP);
                if (pieces[cellGrid[scoutCol][scoutRow]].element == 1) {
                    g.setColor(175, 175, 175); // 风
                    g.drawString("风", 115, 86, Graphics.LEFT | Graphics.TOP);
                } else if (pieces[cellGrid[scoutCol][scoutRow]].element == 2) {
                    g.setColor(161, 105, 16); // 土
                    g.drawString("土", 115, 86, Graphics.LEFT | Graphics.TOP);
                } else if (pieces[cellGrid[scoutCol][scoutRow]].element == 3) {
                    g.setColor(22, 132, 255); // 水
                    g.drawString("水", 115, 86, Graphics.LEFT | Graphics.TOP);
                } else if (pieces[cellGrid[scoutCol][scoutRow]].element == 4) {
                    g.setColor(255, 0, 0); // 火
                    g.drawString("火", 115, 86, Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        // 显示菜单
        if (menuOpen) {
            drawMenu(g);
        }
    }

    // draw player sprite and the top/bottom screen frame
    void drawScene(Graphics g) {
        // Drawn after the board and pieces so the player sits on top of them.
        if (playerSprite != null) {
            if (flipped) {
                playerSprite.drawClippedDirect(g, playerX, playerY, tileSize, tileSize, 0, spriteOffset);
            } else {
                playerSprite.drawClipped(g, playerX, playerY, tileSize, tileSize, 0, spriteOffset);
            }
        }
        // Clip widened so the bottom bar at y 188 can draw; anything drawn after this in paint is
        // not clipped to the panel.
        g.setClip(0, 0, 176, 208 + 12);
        backgroundSprite.drawImage(g, 0, 0, Graphics.LEFT | Graphics.TOP);
        backgroundSprite.drawImage(g, 0, 188, Graphics.LEFT | Graphics.TOP);
    }

    // draw the portrait of the inspected general on the popup
    void drawPieceDetail(Graphics g, int cellX, int cellY) {
        // Draws the portrait that loadPieceDetail cut at (17, 63), on the detail panel; the cell
        // arguments do not change what is drawn.
        portraitSprite.drawImage(g, 1 + 16, 51 + 12, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Builds a portrait only when none is held: it picks the 34x40 frame matching the rank (1-8)
     * of the piece at grid cell (x, y). Other ranks leave the image unset.
     */
    void loadPieceDetail(int x, int y) {
        if (portraitSprite == null) {
            portraitSprite = new SpriteImage();
            SpriteImage spriteSheet = new SpriteImage();
            spriteSheet.loadImage("f.dat");
            switch (pieces[cellGrid[x][y]].rank) {
                case 1:
                    portraitSprite.image = spriteSheet.createFrame(34, 40, 1);
                    break;
                case 2:
                    portraitSprite.image = spriteSheet.createFrame(34, 40, 2);
                    break;
                case 3:
                    portraitSprite.image = spriteSheet.createFrame(34, 40, 3);
                    break;
                case 4:
                    portraitSprite.image = spriteSheet.createFrame(34, 40, 4);
                    break;
                case 5:
                    portraitSprite.image = spriteSheet.createFrame(34, 40, 5);
                    break;
                case 6:
                    portraitSprite.image = spriteSheet.createFrame(34, 40, 6);
                    break;
                case 7:
                    portraitSprite.image = spriteSheet.createFrame(34, 40, 7);
                    break;
                case 8:
                    portraitSprite.image = spriteSheet.createFrame(34, 40, 8);
                    break;
            }
            spriteSheet = null;
        }
    }

    // reset all movement state to idle
    void resetMovement() {
        // Returns to idle with no queued steps, no direction and animation frame 0; newStep is set
        // so the next walk starts by moving a cell.
        pendingSteps = 0;
        walking = false;
        this.newStep = true;
        animFrame = 0;          // animation frame index
        direction = 0;
        previousCell = 0;
        running = true;
        movingUp = false;
        movingDown = false;
        movingLeft = false;
        movingRight = false;
        stepFrames = 0;
    }

    // key released: one pending step less while walking
    public void keyReleased(int keyCode) {
        // Pairs with the increment on press: releasing the held arrow lets the current step end
        // the walk.
        if (walking) {
            pendingSteps--;
        }
    }

    // clear all directional movement flags (call before setting a new one)
    void clearDirections() {
        movingDown = false;
        movingLeft = false;
        movingRight = false;
        movingUp = false;
    }

    // handles all key input
    public void keyPressed(int keyCode) {
        // Checks run in priority order: battle hand-off, loading, story, ending. Each of the last
        // two takes a single key press and stops there.
        if (battleCursorMoved) return;
        if (initializing) return;
        if (this.showingStory) { // story text is shown, any key clears it
            this.showingStory = false;
            this.storyText = "";
            return;
        }

        // ending text is shown, any key advances to the next stage
        if (this.stageCleared) {
            advanceStage = true;
            stageCleared = false;
            // After stage 10 the game ends instead of loading. advanceStage is still set, but
            // paint returns on gameOver before it reads that flag.
            if (stage == 10) {
                gameOver = true;
                midlet.showEnding();
            }
            return;
        }

        inputFlag = false;

        // Soft key, # and * are handled only between steps, when stepFrames is 0.
        if (stepFrames == 0) {
            switch (keyCode) {
                case -6: // left soft key → main menu (only when no detail panel open)
                    if (!showingDetail) {
                        clearDirections();
                        midlet.showMainMenu();
                    }
                    return;
                case KEY_POUND: // # key → back/cancel
                    if (menuOpen) {
                        menuOpen = false; // close menu
                        return;
                    }
                    if (attackCursor) {
                        attackCursor = false;
                        menuOpen = true;
                    }
                    if (scoutCursor) {
                        scoutCursor = false;
                        menuOpen = true;
                    }
                    if (showingDetail) {
                        portraitSprite = null;
                        showingDetail = false;
                        menuOpen = true;
                    }
                    return;

                case KEY_STAR: // * key
                    if (scoutCursor) {
                        return;
                    }
                    if (attackCursor) {
                        return;
                    }
                    if (showingDetail) {
                        return;
                    }
                    // Opens the menu when nothing else is active; with the menu already open, *
                    // falls through to the menu code below as the select key.
                    if (!menuOpen) {
                        menuOpen = true;
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
        // Only # above can close the detail panel; every other key is ignored while it is shown.
        if (showingDetail) {
            return;
        }

        // ---- menu navigation ----
        if (menuOpen) {
            switch (keyCode) {
                case -2: // DOWN arrow
                    if (menuIndex == 2) {
                        menuIndex = 0; // wrap to the first item
                        break;
                    }
                    menuIndex++;
                    break;
                case -1: // UP arrow
                    if (menuIndex == 0) {
                        menuIndex = 2; // wrap to the last item
                        break;
                    }
                    menuIndex--;
                    break;
                case KEY_STAR: // select
                    menuOpen = false;
                    switch (menuIndex) {
                        case 0: // 战斗: choose a target to fight
                            // Both cursors start on the player's own cell and must move one cell
                            // onto an occupied neighbour before anything happens.
                            attackCursor = true;
                            attackCursorX = playerX;
                            attackCursorY = playerY;
                            clearDirections();
                            resetMovement();
                            pieceCol = cellX;
                            pieceRow = cellY;
                            break;
                        case 1: // 侦查: choose a target to inspect
                            scoutCursor = true;
                            scoutCursorX = playerX;
                            scoutCursorY = playerY;
                            clearDirections();
                            resetMovement();
                            scoutCol = cellX;
                            scoutRow = cellY;
                            break;
                        case 2: // 队形: open troop formation screen
                            clearDirections();
                            resetMovement();
                            midlet.showTroopConfig();
                            // Left open so the menu is still shown after the formation screen
                            // returns.
                            menuOpen = true;
                            break;
                    }
                    // Each later menu opening starts on the first command.
                    menuIndex = 0;
                    break;
                default:
                    break;
            }
            return;
        }

        // ---- battle cursor: arrow keys move it to an adjacent occupied cell ----
        if (attackCursor) {
            switch (keyCode) {
                case -4: // RIGHT arrow
                    // Allowed only when the cursor is below the right screen limit (144), on the
                    // player's row, and at most one cell right of the player. From player x 72,
                    // one press moves to 104; a second press fails because 104 - 72 is not below
                    // 32. An empty target cell undoes the move.
                    if (attackCursorX != 176 - tileSize && attackCursorX - playerX < tileSize && attackCursorY == playerY) {
                        attackCursorX += tileSize;
                        pieceCol++;
                        if (cellGrid[pieceCol][pieceRow] == 100) {
                            attackCursorX -= tileSize;
                            pieceCol--;
                            break;
                        }
                        cursorMoveTime = System.currentTimeMillis();
                        battleCursorMoved = true;
                    }
                    break;
                case -3: // LEFT arrow
                    // Mirror of the right-arrow case, bounded by the screen's left edge at 0 and
                    // one cell left of the player.
                    if (attackCursorX != 0 && playerX - attackCursorX < tileSize && attackCursorY == playerY) {
                        attackCursorX -= tileSize;
                        pieceCol--;
                        if (cellGrid[pieceCol][pieceRow] == 100) {
                            attackCursorX += tileSize;
                            pieceCol++;
                            break;
                        }
                        cursorMoveTime = System.currentTimeMillis();
                        battleCursorMoved = true;
                    }
                    break;
                case -2: // DOWN arrow
                    // Vertical case: stays in the player's column, at most one cell below, and not
                    // past y 160, the last cell row.
                    if (attackCursorY != 192 - tileSize && attackCursorY - playerY < tileSize && attackCursorX == playerX) {
                        attackCursorY += tileSize;
                        pieceRow++;
                        if (cellGrid[pieceCol][pieceRow] == 100) {
                            attackCursorY -= tileSize;
                            pieceRow--;
                            break;
                        }
                        cursorMoveTime = System.currentTimeMillis();
                        battleCursorMoved = true;
                    }
                    break;
                case -1: // UP arrow
                    // Upper bound is the panel top at y 16, at most one cell above the player.
                    if (attackCursorY != 16 && playerY - attackCursorY < tileSize && attackCursorX == playerX) {
                        attackCursorY -= tileSize;
                        pieceRow--;
                        if (cellGrid[pieceCol][pieceRow] == 100) {
                            attackCursorY += tileSize;
                            pieceRow++;
                            break;
                        }
                        cursorMoveTime = System.currentTimeMillis();
                        battleCursorMoved = true;
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        // ---- scout cursor: arrow keys move it to an adjacent occupied cell ----
        if (scoutCursor) {
            switch (keyCode) {
                case -4:
                    // Same adjacency and occupancy rules as the battle cursor, applied to the
                    // scout cell.
                    if (scoutCursorX != 176 - tileSize && scoutCursorX - playerX < tileSize && scoutCursorY == playerY) {
                        scoutCursorX += tileSize;
                        scoutCol++;
                        if (cellGrid[scoutCol][scoutRow] == 100) {
                            scoutCursorX -= tileSize;
                            scoutCol--;
                            break;
                        }
                        cursorMoveTime = System.currentTimeMillis();
                        scoutCursorMoved = true;
                    }
                    break;
                case -3:
                    if (scoutCursorX != 0 && playerX - scoutCursorX < tileSize && scoutCursorY == playerY) {
                        scoutCursorX -= tileSize;
                        scoutCol--;
                        if (cellGrid[scoutCol][scoutRow] == 100) {
                            scoutCursorX += tileSize;
                            scoutCol++;
                            break;
                        }
                        cursorMoveTime = System.currentTimeMillis();
                        scoutCursorMoved = true;
                    }
                    break;
                case -2:
                    if (scoutCursorY != 192 - tileSize && scoutCursorY - playerY < tileSize && scoutCursorX == playerX) {
                        scoutCursorY += tileSize;
                        scoutRow++;
                        if (cellGrid[scoutCol][scoutRow] == 100) {
                            scoutCursorY -= tileSize;
                            scoutRow--;
                            break;
                        }
                        cursorMoveTime = System.currentTimeMillis();
                        scoutCursorMoved = true;
                    }
                    break;
                case -1:
                    if (scoutCursorY != 16 && playerY - scoutCursorY < tileSize && scoutCursorX == playerX) {
                        scoutCursorY -= tileSize;
                        scoutRow--;
                        if (cellGrid[scoutCol][scoutRow] == 100) {
                            scoutCursorY += tileSize;
                            scoutRow++;
                            break;
                        }
                        cursorMoveTime = System.currentTimeMillis();
                        scoutCursorMoved = true;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // ---- walking on the map ----
        if (!walking) {
            // Starting a walk sets one direction flag with its pose, queues one step and loads the
            // 8-frame counter.
            moveFlag = false;
            switch (keyCode) {
                case -4: // RIGHT arrow
                    clearDirections();
                    movingRight = true;
                    flipped = false;
                    spriteOffset = 96;
                    direction = 4;
                    pendingSteps++;
                    walking = true;
                    stepFrames = (byte) (tileSize / moveStep);
                    break;
                case -3: // LEFT arrow (mirrored sprite)
                    clearDirections();
                    flipped = true;
                    movingLeft = true;
                    spriteOffset = 96;
                    direction = 3;
                    pendingSteps++;
                    walking = true;
                    stepFrames = (byte) (tileSize / moveStep);
                    break;
                case -2: // DOWN arrow
                    clearDirections();
                    flipped = false;
                    movingDown = true;
                    spriteOffset = 192;
                    direction = 2;
                    pendingSteps++;
                    walking = true;
                    stepFrames = (byte) (tileSize / moveStep);
                    break;
                case -1: // UP arrow
                    clearDirections();
                    movingUp = true;
                    flipped = false;
                    spriteOffset = 0;
                    direction = 1;
                    pendingSteps++;
                    walking = true;
                    stepFrames = (byte) (tileSize / moveStep);
                    break;
                default:
                    break;
            }
        } else {
            // already walking: queue another step in the pressed direction
            switch (keyCode) {
                case -4:
                    pendingSteps++;
                    direction = 4;
                    break;
                case -3:
                    pendingSteps++;
                    direction = 3;
                    break;
                case -2:
                    pendingSteps++;
                    direction = 2;
                    break;
                case -1:
                    pendingSteps++;
                    direction = 1;
                    break;
                default:
                    break;
            }
        }
    }

    // restart the current stage (stage is incremented again on advance)
    void restartStage() {
        // stage is lowered by one because paint's stage change adds one back, so the current stage
        // reloads from step 0.
        advanceStage = true;
        stage--;
        attackCursor = false;
        scoutCursor = false;
        showingDetail = false;
        menuOpen = false;
    }

    // continue walking in the last pressed direction
    void resumeMove() {
        // Direction 0 leaves every flag off, so the step moves nothing.
        clearDirections();
        if (direction == 1) // UP
        {
            spriteOffset = 0;
            flipped = false;
            movingUp = true;
        }
        if (direction == 2) // DOWN
        {
            spriteOffset = 192;
            flipped = false;
            movingDown = true;
        }
        if (direction == 3) // LEFT
        {
            spriteOffset = 96;
            flipped = true;
            movingLeft = true;
        }
        if (direction == 4) // RIGHT
        {
            spriteOffset = 96;
            flipped = false;
            movingRight = true;
        }

    }

    void startThread() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    void stopThread() {
        // The run loop ends after its current pass; nothing here waits for the thread.
        running = false;
    }

    // is the tile type in the walkable set?
    boolean isWalkable(int x, int y) {
        // True when the tile type at (x, y) is one of the six walkable types, 0-5; any other type
        // blocks.
        for (int i = 0; i < 6; i++) {
            if (tileMap.getTile(x, y) == walkableTypes[i]) {
                return true;
            }
        }
        return false;
    }

    // read a whole UTF-8 text resource
    String readTextResource(String fileName) {
        // Returns an empty string when the resource is missing or a read fails; otherwise it
        // copies byte by byte and decodes the whole buffer as UTF-8.
        String result = "";
        InputStream input = this.getClass().getResourceAsStream(fileName);
        if (input != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                int nextByte;
                while ((nextByte = input.read()) != -1) {
                    out.write(nextByte);
                }
                byte[] bytes = out.toByteArray();
                result = new String(bytes, "UTF-8");
                input.close();
                out.close();
                return result;
            } catch (Exception ex) {
            }
        }
        return result;
    }

    // read the piece names, each terminated by '&'
    void readPieceNames(String fileName) {
        InputStream input = this.getClass().getResourceAsStream(fileName);
        if (input != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // Needs recordCount, so loadMapData must run first. Each name is the bytes before
                // the next '&', decoded as UTF-8, and a fresh buffer is used so names do not run
                // together.
                for (int k = 0; k < recordCount; k++) {
                    for (int nextByte = input.read(); nextByte != '&'; nextByte = input.read()) {
                        out.write(nextByte);
                    }

                    byte[] bytes = out.toByteArray();
                    out = new ByteArrayOutputStream();
                    pieces[k].name = new String(bytes, "UTF-8");
                }
                input.close();
                out.close();
                return;
            } catch (Exception ex) {
            }
        }
    }

    // read the pieces of a stage and place them on the grid
    void loadMapData(String fileName) {
        try {
            InputStream input = this.getClass().getResourceAsStream(fileName);
            InputStreamReader inputStreamReader = new InputStreamReader(input, "utf-8");
            // The first decoded character is the piece count and sizes the pieces array.
            recordCount = (byte) inputStreamReader.read(); // 兵种+武将原始数量
            pieces = new SaveData[recordCount];
            for (int i = 0; i < recordCount; i++) {
                pieces[i] = new SaveData();
            }
            // Clears the grid to 100 (empty); the first index runs over the 30 columns and the
            // second over the 12 rows.
            for (int row = 0; row < 30; row++) {
                for (int col = 0; col < 12; col++) {
                    cellGrid[row][col] = 100;
                }
            }

            // First section: 7 values per piece (rank, sprite row, x, y, hp, attack, defense) up
            // to a 127 marker. Second section, up to end of stream: rank, sprite row, x, y,
            // element, level, gold. Each piece's index goes into its grid cell. An exception stops
            // the read and keeps whatever was filled in.
            byte index = 0;
            int value;
            // pieces without element, terminated by 127
            while ((value = inputStreamReader.read()) != 127) {
                pieces[index].rank = (byte) value;
                pieces[index].spriteRow = (byte) inputStreamReader.read();
                pieces[index].gridX = (byte) inputStreamReader.read();
                pieces[index].gridY = (byte) inputStreamReader.read();
                cellGrid[pieces[index].gridX][pieces[index].gridY] = index;
                pieces[index].hp = (byte) inputStreamReader.read();
                pieces[index].attack = (byte) inputStreamReader.read();
                pieces[index].defense = (byte) inputStreamReader.read();
                pieces[index].hasElement = 0;
                index++;
            }
            // pieces with element, up to the end of the file
            while ((value = inputStreamReader.read()) != -1) {
                pieces[index].rank = (byte) value;
                pieces[index].spriteRow = (byte) inputStreamReader.read();
                pieces[index].gridX = (byte) inputStreamReader.read();
                pieces[index].gridY = (byte) inputStreamReader.read();
                cellGrid[pieces[index].gridX][pieces[index].gridY] = index;
                pieces[index].element = (byte) inputStreamReader.read();
                pieces[index].level = (byte) inputStreamReader.read();
                pieces[index].gold = (byte) inputStreamReader.read();
                pieces[index].hasElement = 1;
                index++;
            }
            inputStreamReader.close();
            return;
        } catch (Exception ex) {
        }
    }

    // fill the 12 slots with types 1, 2 and 3 by typeCountA/typeCountB/typeCountC, rest 0
    void assignTypes() {
        // Fills the 12 slots in order: stage 3's counts 8, 2, 2 give slots 0-7 type 1, 8-9 type 2
        // and 10-11 type 3. Stage 1's 6, 0, 0 leaves six zeros, and counts past 12 in total are
        // cut off.
        int countA = typeCountA;
        int countB = typeCountB;
        int countC = typeCountC;
        for (int i = 0; i < 12; i++) {
            if (countA != 0) {
                slotTypes[i] = 1;
                countA--;
            } else if (countB != 0) {
                slotTypes[i] = 2;
                countB--;
            } else if (countC != 0) {
                slotTypes[i] = 3;
                countC--;
            } else {
                slotTypes[i] = 0;
            }
        }
    }

    // set map offset and player screen position for the region origin
    void centerView(int originX, int originY) {
        // A player in the region's first column shows the board's left edge (offset 0), otherwise
        // its right edge (-16). A player in the first row shows the board's top edge (16),
        // otherwise its bottom edge (0).
        if (cellX >= originX + 1 && cellY >= originY + 1) {
            this.mapOffsetX = -16;
            this.mapOffsetY = 0;
        }
        if (cellX < originX + 1 && cellY >= originY + 1) {
            this.mapOffsetX = 0;
            this.mapOffsetY = 0;
        }
        if (cellX < originX + 1 && cellY < originY + 1) {
            this.mapOffsetX = 0;
            this.mapOffsetY = 16;
        }
        if (cellX >= originX + 1 && cellY < originY + 1) {
            this.mapOffsetX = -16;
            this.mapOffsetY = 16;
        }
        // For stage 1's spawn (0,1) in region 1: mapOffsetX 0 and mapOffsetY 0, so the player
        // appears at (0, 32). The % 6 works because region origins are multiples of 6.
        this.playerX = (this.cellX % 6) * this.tileSize + this.mapOffsetX;
        this.playerY = (this.cellY % 6) * this.tileSize + this.mapOffsetY;
    }

    // set the region origin from the map region number
    void setLayoutOrigin() {
        // Region n (1-10) has origin column ((n - 1) % 5) * 6 and origin row ((n - 1) / 5) * 6,
        // e.g. region 7 is at (6, 6). regionCol holds the column origin and regionRow
        // the row origin.
        switch (region) {
            case 1:
                regionCol = 0;
                regionRow = 0;
                centerView(regionCol, regionRow);
                break;
            case 2:
                regionCol = 6;
                regionRow = 0;
                centerView(regionCol, regionRow);
                break;
            case 3:
                regionCol = 12;
                regionRow = 0;
                centerView(regionCol, regionRow);
                break;
            case 4:
                regionCol = 18;
                regionRow = 0;
                centerView(regionCol, regionRow);
                break;
            case 5:
                regionCol = 24;
                regionRow = 0;
                centerView(regionCol, regionRow);
                break;
            case 6:
                regionCol = 0;
                regionRow = 6;
                centerView(regionCol, regionRow);
                break;
            case 7:
                regionCol = 6;
                regionRow = 6;
                centerView(regionCol, regionRow);
                break;
            case 8:
                regionCol = 12;
                regionRow = 6;
                centerView(regionCol, regionRow);
                break;
            case 9:
                regionCol = 18;
                regionRow = 6;
                centerView(regionCol, regionRow);
                break;
            case 10:
                regionCol = 24;
                regionRow = 6;
                centerView(regionCol, regionRow);
                break;
        }
    }

    // load the full stage: story and ending text, pieces, names, slot types, goal and spawn cell
    void loadStageData(String storyFile, String endingFile, String mapFile,
            String namesFile, int countA, int countB, int countC,
            int viewX, int viewY, int region, int goalCol, int goalRow,
            int spawnCol, int spawnRow) {
        // Order matters: loadMapData sets recordCount before readPieceNames uses it, and
        // setLayoutOrigin runs last because centerView reads the spawn cell set just before it.
        storyText = readTextResource(storyFile);
        endingText = readTextResource(endingFile);
        loadMapData(mapFile);
        readPieceNames(namesFile);
        resetMovement();
        typeCountA = (byte) countA;
        typeCountB = (byte) countB;
        typeCountC = (byte) countC;
        assignTypes();
        this.viewX = (byte) viewX;
        this.viewY = (byte) viewY;
        this.region = (byte) region;              // map region (1-10)
        this.goalCol = (byte) goalCol;
        this.goalRow = (byte) goalRow;
        cellX = (byte) spawnCol;
        cellY = (byte) spawnRow;
        setLayoutOrigin();
    }

    // convert a two-digit string to a number (0-99)
    int parseTwoDigits(String twoDigitStr) {
        // For "12" this gives 1 * 10 + 2 = 12; any character other than 0-9 counts as 0.
        char firstDigit = twoDigitStr.charAt(0);
        byte baseVal = (byte) (digitValue(firstDigit) * 10);
        char secondDigit = twoDigitStr.charAt(1);
        baseVal += digitValue(secondDigit);
        return baseVal;
    }

    int digitValue(char digitChar) {
        // Characters outside '0'-'9' fall through the switch and return 0.
        int val = 0;
        switch (digitChar) {
            case '0':
                val = 0;
                break;
            case '1':
                val = 1;
                break;
            case '2':
                val = 2;
                break;
            case '3':
                val = 3;
                break;
            case '4':
                val = 4;
                break;
            case '5':
                val = 5;
                break;
            case '6':
                val = 6;
                break;
            case '7':
                val = 7;
                break;
            case '8':
                val = 8;
                break;
            case '9':
                val = 9;
                break;

        }
        return val;
    }

    // init walkable terrain tile type set
    void initWalkableTypes() {
        // Six types, 0 to 5, matching the loop bound in isWalkable.
        walkableTypes = new byte[6];
        walkableTypes[0] = 0;
        walkableTypes[1] = 1;
        walkableTypes[2] = 2;
        walkableTypes[3] = 3;
        walkableTypes[4] = 4;
        walkableTypes[5] = 5;
    }

    // game thread: repaints at most every 60 ms
    public void run() {
        while (this.running) {
            // Measures only the repaint() call, which in MIDP requests a paint rather than
            // performing it, so the pace comes mostly from sleeping out the rest of 60 ms.
            long millisA = System.currentTimeMillis();
            this.repaint();
            long millisB = System.currentTimeMillis();
            if (millisB - millisA < 60L) {
                try {
                    synchronized (this) {
                        Thread.sleep(60L - (millisB - millisA));
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    // save the game state to record 1 of "STORE"
    void saveGame() {
        // The store is opened (created if missing), written and always closed; every error is
        // swallowed, so a failed save leaves the old record.
        try {
            recordStore = RecordStore.openRecordStore("STORE", true);
            writeRecord(serializeState());
        } catch (Exception rse) {
        }

        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception rse2) {
            }

            recordStore = null;
        }
    }

    void writeRecord(byte[] data) throws Exception {
        try {
            // setRecord fails when record 1 does not exist yet; addRecord then creates it, and in
            // a new store the first record gets id 1.
            recordStore.setRecord(1, data, 0, data.length);
        } catch (Exception rses) {
            recordStore.addRecord(data, 0, data.length);
        }
    }

    // read the saved stage number when continuing a game
    void loadSaveOnStart() {
        // Loading step -1: only a continued game reads the first byte of record 1 as the stage, so
        // the loading titles match. A missing record falls back to stage 1. Step 0's loadGame
        // reads the full record later.
        try {
            if (continueGame) {
                recordStore = RecordStore.openRecordStore("STORE", true);
                byte[] saved = recordStore.getRecord(1);
                ByteArrayInputStream byteBAI = new ByteArrayInputStream(saved);
                stage = new DataInputStream(byteBAI).readByte();
            }
        } catch (Exception rse) {
            stage = 1; // no saved game
        }
        loadStep++;

        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception rse2) {
            }

            recordStore = null;
        }

    }

    // load saved game from record 1, or start the first stage
    void loadGame() throws Exception {
        // A missing or unreadable record starts stage 1 afresh with the same arguments loadStage
        // uses. An error on close propagates to initGameState, which swallows it.
        try {
            recordStore = RecordStore.openRecordStore("STORE", true);
            deserializeState(recordStore.getRecord(1));
        } catch (Exception rse) {
            turnCount = 0;
            GameFlags.fireSkill = false;
            GameFlags.earthSkill = false;
            GameFlags.waterSkill = false;
            GameFlags.windSkill = false;
            loadStageData("s1.s", "e1.s", "p1.s", "n1.s", 6, 0, 0, 1, 1, 1, 29, 10, 0, 1);
        }

        if (recordStore != null) {
            recordStore.closeRecordStore();
            recordStore = null;
        }
    }

    // serialize full game state to byte array
    byte[] serializeState() throws Exception {
        // Field order here is the save format and must match deserializeState exactly: stage,
        // viewX, viewY, spriteOffset (int), flipped, cellX, cellY, regionCol, regionRow,
        // mapOffsetX and mapOffsetY (ints), region, the 30x12 cellGrid, 12 slot types, three
        // type counts, four flags, turnCount and playTime (int). That is 21 + 360 + 12 + 3 + 4 + 1
        // + 4 = 405 bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        dos.writeByte(stage);
        dos.writeByte(viewX);
        dos.writeByte(viewY);
        dos.writeInt(spriteOffset);

        if (flipped) {
            dos.writeByte(1);
        } else {
            dos.writeByte(0);
        }

        dos.writeByte(cellX);
        dos.writeByte(cellY);
        dos.writeByte(regionCol);
        dos.writeByte(regionRow);
        dos.writeInt(mapOffsetX);
        dos.writeInt(mapOffsetY);
        dos.writeByte(region);

        // Column-major: x over the 30 columns outside, y over the 12 rows inside, the same order
        // deserializeState reads.
        for (int x = 0; x < 30; ++x) {
            for (int y = 0; y < 12; ++y) {
                dos.writeByte(cellGrid[x][y]);
            }
        }

        for (int val = 0; val < 12; ++val) {
            dos.writeByte(slotTypes[val]);
        }
        dos.writeByte(typeCountA);
        dos.writeByte(typeCountB);
        dos.writeByte(typeCountC);

        if (GameFlags.windSkill) {
            dos.writeByte(1);
        } else {
            dos.writeByte(0);
        }

        if (GameFlags.earthSkill) {
            dos.writeByte(1);
        } else {
            dos.writeByte(0);
        }

        if (GameFlags.waterSkill) {
            dos.writeByte(1);
        } else {
            dos.writeByte(0);
        }

        if (GameFlags.fireSkill) {
            dos.writeByte(1);
        } else {
            dos.writeByte(0);
        }

        dos.writeByte(turnCount);
        dos.writeInt(playTime);

        dos.flush();
        byte[] result = baos.toByteArray();
        dos.close();
        baos.close();
        return result;
    }

    // deserialize game state from byte array
    void deserializeState(byte[] saveData) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(saveData);
            DataInputStream dis = new DataInputStream(bais);

            stage = dis.readByte();
            // loadStage runs first to rebuild texts, pieces and names for the saved stage; the
            // reads that follow then overwrite its position, region, grid and slot values.
            loadStage();

            viewX = dis.readByte();
            viewY = dis.readByte();
            spriteOffset = dis.readInt();

            if (dis.readByte() == 1) {
                flipped = true;
            } else {
                flipped = false;
            }

            cellX = dis.readByte();
            cellY = dis.readByte();
            regionCol = dis.readByte();
            regionRow = dis.readByte();
            mapOffsetX = dis.readInt();
            mapOffsetY = dis.readInt();

            // Rebuilds the player's screen position from the saved offsets the way centerView
            // does, with 32 as the cell size.
            playerX = mapOffsetX + ((cellX % 6) * 32);
            playerY = mapOffsetY + ((cellY % 6) * 32);

            region = dis.readByte();

            for (int x = 0; x < 30; ++x) {
                for (int y = 0; y < 12; ++y) {
                    cellGrid[x][y] = dis.readByte();
                }
            }

            for (int val = 0; val < 12; ++val) {
                slotTypes[val] = dis.readByte();
            }
            typeCountA = dis.readByte();
            typeCountB = dis.readByte();
            typeCountC = dis.readByte();

            if (dis.readByte() == 1) {
                GameFlags.windSkill = true;
            } else {
                GameFlags.windSkill = false;
            }

            if (dis.readByte() == 1) {
                GameFlags.earthSkill = true;
            } else {
                GameFlags.earthSkill = false;
            }

            if (dis.readByte() == 1) {
                GameFlags.waterSkill = true;
            } else {
                GameFlags.waterSkill = false;
            }

            if (dis.readByte() == 1) {
                GameFlags.fireSkill = true;
            } else {
                GameFlags.fireSkill = false;
            }

            turnCount = dis.readByte();
            playTime = dis.readInt();

            dis.close();
            bais.close();
            return;
        } catch (Exception exc) {
        }
    }

    // render the current map region into boardGraphics
    void drawBoard() {
        // Needs boardGraphics, which loadMap or renderBoard must have created.
        tileMap.drawRegion(boardGraphics, 0, 0, regionCol, regionRow);
    }

    // frees loaded stage resources at end of stage
    void releaseResources() {
        // Called on each stage change; loading steps 2 and 3 load these sprites again.
        playerSprite.image = null;
        playerSprite = null;
        boardGraphics = null;
        boardImage = null;
        soldierSprite.image = null;
        soldierSprite = null;
    }

    // draw the soldiers of a 6x6 region
    void drawPieces(Graphics g, int startX, int startY, int originX, int originY) {
        // Every caller passes the same start and origin, so pieces are placed relative to the
        // region. For region 2, cell (8,3) is drawn at x (8 - 6) * 32 + mapOffsetX and y 3 * 32 +
        // mapOffsetY, using the piece's spriteRow times 32 as the sheet offset.
        for (int gridX = startX; gridX < startX + 6; gridX++) {
            for (int gridY = startY; gridY < startY + 6; gridY++) {
                if (cellGrid[gridX][gridY] != 100) {
                    soldierSprite.drawClipped(g, (gridX - originX) * tileSize + mapOffsetX, (gridY - originY) * tileSize + mapOffsetY, tileSize, tileSize, 0, pieces[cellGrid[gridX][gridY]].spriteRow * tileSize);
                }
            }
        }
    }
}
