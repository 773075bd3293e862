import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Troop setup screen. It has 12 slots and three soldier types, each type limited to the count
 * taken from gameData.
 */
class TroopConfigCanvas extends FullCanvas {
	byte typeCountC;
    byte typeCountB;
    byte typeCountA;
    byte remainingType1;
    byte remainingType2;
    byte remainingType3;
    SpriteImage soldierImage;
    /**
     * cursorOffset selects the type row. Values 6, 49 and 92 (steps of 43) put the highlight at y
     * 60, 103 and 146, matching the three type icons.
     */
    byte cursorOffset = 6;
    byte cursorIndex = 0;
    boolean showWarning;
    MainMidlet owner;
    BattleCanvas gameData;

    TroopConfigCanvas(MainMidlet owner, BattleCanvas gameData) {
        this.gameData = gameData;
        this.owner = owner;
        // The sprite is shared with gameData, not copied.
        soldierImage = gameData.soldierSprite;
        typeCountA = gameData.typeCountA;
        // Remaining count for a type = its allowed count minus the slots already holding it.
        remainingType1 = typeCountA;
        typeCountB = gameData.typeCountB;
        remainingType2 = typeCountB;
        typeCountC = gameData.typeCountC;
        remainingType3 = typeCountC;
        // Right only fills the slot at cursorIndex, and left only clears the slot before it. So
        // filled slots stay contiguous from slot 0, and cursorIndex ends equal to their count (0
        // if none).
        for (int i = 0; i < 12; i++) {
            if (gameData.slotTypes[i] == 1) {
                remainingType1--;
                // The cursor defaults to be at the position following the
                // last added soldier.
                cursorIndex = (byte) (i+1);
            }
            if (gameData.slotTypes[i] == 2) {
                remainingType2--;
                // The cursor defaults to be at the position following the
                // last added soldier.
                cursorIndex = (byte) (i+1);
            }
            if (gameData.slotTypes[i] == 3) {
                remainingType3--;
                // The cursor defaults to be at the position following the
                // last added soldier.
                cursorIndex = (byte) (i+1);
            }
        }
    }

    public void paint(Graphics g) {
        drawScreen(g);
    }

    public void keyPressed(int keyCode) {
        // Any key clears the warning; # may set it again below.
        showWarning = false;
        switch (keyCode) {
            // Right directional key
            case -4:
            	// Place a soldier of the selected type at the cursor, as long as
            	// soldiers of that type remain and the grid is not full
            	switch (cursorOffset) {
            		// Slot values are 1, 2 and 3 for the three type rows; 0 means empty.
            		case 6:
            			// First character type has been selected
            			if (remainingType1 <= 0 || cursorIndex >= 12) {
            				// Nothing to place: step back so the increment below keeps the cursor in place
            				cursorIndex--;
            			}
            			else { // Use up one soldier of the first type and put it in the slot
            				remainingType1--;
            				// cursorIndex is below 12 here, so the write stays in range.
            				gameData.slotTypes[cursorIndex] = 1;
            			}
            			break;
            		case 49:
            			// Second character type has been selected
            			if (remainingType2 <= 0 || cursorIndex >= 12) {
            				// Nothing to place: step back so the increment below keeps the cursor in place
            				cursorIndex--;
            			}
            			else { // Use up one soldier of the second type and put it in the slot
            				remainingType2--;
            				gameData.slotTypes[cursorIndex] = 2;
            			}
            			break;
            		case 92:
            			// Third character type has been selected
            			if (remainingType3 <= 0 || cursorIndex >= 12) {
            				// Nothing to place: step back so the increment below keeps the cursor in place
            				cursorIndex--;
            			}
            			else { // Use up one soldier of the third type and put it in the slot
            				remainingType3--;
            				gameData.slotTypes[cursorIndex] = 3;
            			}
            			break;
            	}

            	// Increment cursor position
            	if (cursorIndex < 12)
            		cursorIndex++;

                break;
            // Left directional key
            case -3:
            	if (cursorIndex >= 0)
            	{
            		// Find position of character to be deleted
            		// Special case when it is first position in the troop
            		int charToDelete = cursorIndex;
            		if (charToDelete != 0)
            			charToDelete--;

            		// Account for type of character being deleted, by returning this point
            		// to the appropriate character type
            		switch (gameData.slotTypes[charToDelete]) {
            			case 1:		// First character type being deleted, restore one point
            				remainingType1++;
            				break;
            			case 2:		// Second character type being deleted, restore one point
            				remainingType2++;
            				break;
            			case 3:		// Third character type being deleted, restore one point
            				remainingType3++;
            				break;
            		}

            		// At cursor 0, slot 0 is cleared and the cursor stays. Otherwise the cursor
            		// steps back onto the freed slot, e.g. cursor 5 clears slot 4 and ends at 4.
            		if (cursorIndex != 0)
            			cursorIndex--;
            		gameData.slotTypes[cursorIndex] = 0;
            	}
                break;
            // Down directional key
            case -2:
                // Down cycles 6 → 49 → 92 → 6; up runs the reverse.
                if (cursorOffset == 92) {
                    cursorOffset = 6;
                    break;
                }
                cursorOffset += 43;
                break;
            // Up directional key
            case -1:
                if (cursorOffset == 6) {
                    cursorOffset = 92;
                    break;
                }
                cursorOffset -= 43;
                break;
            default:
                break;
        }
        switch (keyCode) {
            case KEY_POUND:
            	// Leaving requires at least one placed soldier, since cursorIndex counts filled
            	// slots. Otherwise the warning is shown.
            	if (cursorIndex != 0)
            		owner.closeTroopConfig();
            	else
            		showWarning = true;
                break;
            default:
                break;
        }
        repaint();
    }

    void drawScreen(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        g.setColor(0xFFFFFF);
        g.drawString("\u6309\u4e0a\u4e0b\u9009\u62e9\u914d\u7f6e\u7684\u5175\u79cd", 10, 5, Graphics.LEFT | Graphics.TOP);
        g.drawString("方向键右增加 左减少", 10, 20, Graphics.LEFT | Graphics.TOP);
        g.setColor(0x00FF00);
        // Five horizontal and four vertical lines, 32 px apart, make a grid 3 cells wide and 4
        // tall, from (12,54) to (108,182).
        for (int i = 0; i < 5; i++) {
            g.drawLine(12, 54 + i * 32, 108, 54 + i * 32);
        }
        for (int i = 0; i < 4; i++) {
            g.drawLine(12 + i * 32, 54, 12 + i * 32, 182);
        }
        g.setColor(0xFFFFFF);
        soldierImage.drawClipped(g, 120, 60, 32, 32, 0, 0);
        soldierImage.drawClipped(g, 120, 103, 32, 32, 0, 32);
        soldierImage.drawClipped(g, 120, 146, 32, 32, 0, 64);
        g.drawRect(120, 54 + cursorOffset, 32, 32);
        g.setColor(0xFFFFFF);
        g.drawString("" + remainingType1, 154, 76, Graphics.LEFT | Graphics.TOP);
        g.drawString("" + remainingType2, 154, 119, Graphics.LEFT | Graphics.TOP);
        g.drawString("" + remainingType3, 154, 162, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < 3; i++) {
        	for (int j = 0; j < 4; j++) {
        		// Slot 4*i+j is column i, row j, so slots fill down a column before moving right.
        		if (gameData.slotTypes[4*i + j] != 0) {
            		if (gameData.slotTypes[4*i + j] == 1)
                		soldierImage.drawClipped(g, 12+i*32, 54+j*32, 32, 32, 0, 0);
            		else if (gameData.slotTypes[4*i + j] == 2)
                		soldierImage.drawClipped(g, 12+i*32, 54+j*32, 32, 32, 0, 32);
            		else if (gameData.slotTypes[4*i + j] == 3)
                		soldierImage.drawClipped(g, 12+i*32, 54+j*32, 32, 32, 0, 64);
            	}
        	}
        }
        if (showWarning) {
            g.setColor(0xFF0000);
            g.drawString("\u60a8\u7684\u58eb\u5175\u6570\u4e0d\u80fd\u4e3a0", 10, getHeight() / 2, Graphics.LEFT | Graphics.TOP);
            g.drawString("\u8bf7\u8f93\u5165\u58eb\u5175", 30, getHeight() / 2 + 20, Graphics.LEFT | Graphics.TOP);
        }
    }
}
