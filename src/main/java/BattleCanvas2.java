import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Battle screen against the piece the battle cursor chose. A random two-digit number is shown;
 * typing its two digits is the player's strike, a wrong pair or running out of time is the foe's.
 * Troop types 1, 2, 3 are 步兵, 弓兵, 骑兵 on both sides; elements 1-4 are 风, 土, 水, 火.
 */
class BattleCanvas2 extends FullCanvas implements Runnable {
    String[] elementNames = {"", "风", "土", "水", "火"};
    MainMidlet midlet;
    BattleCanvas gameData;
    SaveData foe;
    /**
     * The foe's 步兵, 弓兵 and 骑兵 units (a soldier piece's hp, attack and defense).
     */
    int[] foeUnits;
    /**
     * A general's strength, its level.
     */
    int foeStrength;
    boolean running;
    Thread thread;
    Random random = new Random();
    int target;
    String typed = "";
    long numberTime;
    /**
     * 0 for the plain attack, else the element of the skill chosen.
     */
    byte skill;
    byte skillHits;
    boolean won;
    boolean lost;
    String message = "";

    BattleCanvas2(MainMidlet midlet, BattleCanvas gameData) {
        this.midlet = midlet;
        this.gameData = gameData;
        foe = gameData.pieces[gameData.cellGrid[gameData.pieceCol][gameData.pieceRow]];
        foeUnits = new int[] {foe.hp, foe.attack, foe.defense};
        foeStrength = foe.level;
        newNumber();
    }

    void startThread() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    // battle thread: times the number shown and repaints about every 60 ms, like BattleCanvas.run
    public void run() {
        while (running) {
            checkTime();
            repaint();
            try {
                Thread.sleep(60L);
            } catch (Exception ex) {
            }
        }
    }

    // (7 - viewX) seconds for one number
    long timeLimit() {
        return (7 - gameData.viewX) * 1000L;
    }

    // a number not typed in time is the foe's strike
    synchronized void checkTime() {
        if (running && !won && !lost && System.currentTimeMillis() - numberTime > timeLimit()) {
            foeStrike();
        }
    }

    void newNumber() {
        target = 10 + random.nextInt(90);
        typed = "";
        numberTime = System.currentTimeMillis();
    }

    /**
     * 步兵 beats 弓兵, 弓兵 beats 骑兵, 骑兵 beats 步兵.
     */
    static boolean typeBeats(int attacker, int defender) {
        return defender == attacker % 3 + 1;
    }

    /**
     * 风 beats 土, 土 beats 水, 水 beats 火, 火 beats 风.
     */
    static boolean elementBeats(int attacker, int defender) {
        return defender == attacker % 4 + 1;
    }

    static boolean hasSkill(int element) {
        switch (element) {
            case 1: return GameFlags.windSkill;
            case 2: return GameFlags.earthSkill;
            case 3: return GameFlags.waterSkill;
            case 4: return GameFlags.fireSkill;
        }
        return false;
    }

    // the type of the foe's front unit, 0 when none is left
    int foeFront() {
        for (int i = 0; i < 3; i++) {
            if (foeUnits[i] > 0) {
                return i + 1;
            }
        }
        return 0;
    }

    void playerStrike() {
        if (skill == 0) {
            hitFoe(typeBeats(gameData.slotTypes[0], foeFront()) ? 2 : 1);
        } else if (++skillHits == 3) {
            skillHits = 0;
            hitFoe(foe.hasElement != 0 && elementBeats(skill, foe.element) ? 6 : 3);
        }
        newNumber();
    }

    void foeStrike() {
        skillHits = 0;
        hitPlayer(foe.hasElement == 0 && typeBeats(foeFront(), gameData.slotTypes[0]) ? 2 : 1);
        newNumber();
    }

    void hitFoe(int count) {
        if (foe.hasElement != 0) {
            foeStrength -= count;
        } else {
            for (int i = 0; i < count && foeFront() != 0; i++) {
                foeUnits[foeFront() - 1]--;
            }
        }
        if (foe.hasElement != 0 ? foeStrength <= 0 : foeFront() == 0) {
            win();
        }
    }

    // the front slot falls; the slots behind move up so the filled ones stay contiguous from 0
    void hitPlayer(int count) {
        byte[] slots = gameData.slotTypes;
        for (int n = 0; n < count && slots[0] != 0; n++) {
            switch (slots[0]) {
                case 1: gameData.typeCountA--; break;
                case 2: gameData.typeCountB--; break;
                case 3: gameData.typeCountC--; break;
            }
            for (int i = 0; i < 11; i++) {
                slots[i] = slots[i + 1];
            }
            slots[11] = 0;
        }
        if (slots[0] == 0) {
            lost = true;
            message = "战斗失败";
        }
    }

    // beating a general grants the skill of its element, or its gold as more 步兵 once held
    void win() {
        won = true;
        message = "战斗胜利";
        if (foe.hasElement != 0) {
            if (!hasSkill(foe.element)) {
                switch (foe.element) {
                    case 1: GameFlags.windSkill = true; break;
                    case 2: GameFlags.earthSkill = true; break;
                    case 3: GameFlags.waterSkill = true; break;
                    case 4: GameFlags.fireSkill = true; break;
                }
                message = "获得技能:" + elementNames[foe.element];
            } else {
                gameData.typeCountA += foe.gold;
                message = "步兵+" + foe.gold;
            }
        }
    }

    // '*' and '#' move the choice left and right among the plain attack and the skills held
    void switchSkill(int step) {
        do {
            skill = (byte) ((skill + step + 5) % 5);
        } while (skill != 0 && !hasSkill(skill));
        skillHits = 0;
    }

    public synchronized void keyPressed(int keyCode) {
        if (won) {
            gameData.cellGrid[gameData.pieceCol][gameData.pieceRow] = 100;
            midlet.resumeGameplay();
            return;
        }
        if (lost) {
            midlet.returnToMenu();
            return;
        }
        if (keyCode == KEY_STAR) {
            switchSkill(-1);
        } else if (keyCode == KEY_POUND) {
            switchSkill(1);
        } else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            typed += (char) keyCode;
            if (typed.length() == 2) {
                if (gameData.parseTwoDigits(typed) == target) {
                    playerStrike();
                } else {
                    foeStrike();
                }
            }
        }
        repaint();
    }

    synchronized void releaseResources() {
        thread = null;
        foe = null;
        foeUnits = null;
        gameData = null;
        random = null;
    }

    public void paint(Graphics g) {
        BattleCanvas data = gameData;
        if (data == null) {
            return;
        }
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setFont(data.font);
        data.drawFrame(g, 1, 17, 174, 174);

        // the player's general and troops on the left, the foe on the right, vs between them
        g.drawImage(data.iconImage, 10, 24, Graphics.LEFT | Graphics.TOP);
        data.vsSprite.drawImage(g, 88, 30, Graphics.HCENTER | Graphics.TOP);
        int[] playerUnits = new int[4];
        for (int i = 0; i < 12; i++) {
            playerUnits[data.slotTypes[i]]++;
        }
        g.setColor(0);
        for (int i = 0; i < 3; i++) {
            data.soldierSprite.drawClipped(g, 8, 68 + i * 38, 32, 32, 0, i * 32);
            g.drawString("" + playerUnits[i + 1], 42, 76 + i * 38, Graphics.LEFT | Graphics.TOP);
        }
        if (foe.hasElement != 0) {
            data.portraitSprite.drawImage(g, 132, 24, Graphics.LEFT | Graphics.TOP);
            g.drawString(elementNames[foe.element], 140, 72, Graphics.LEFT | Graphics.TOP);
            g.drawString("" + Math.max(foeStrength, 0), 140, 96, Graphics.LEFT | Graphics.TOP);
        } else {
            for (int i = 0; i < 3; i++) {
                data.soldierSprite.drawClipped(g, 136, 68 + i * 38, 32, 32, 0, (i + 3) * 32);
                g.drawString("" + foeUnits[i], 110, 76 + i * 38, Graphics.LEFT | Graphics.TOP);
            }
        }

        // the number, the digits typed, the attack chosen and the time left
        g.setColor(200, 0, 0);
        g.drawString("" + target, 88, 70, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0, 0, 200);
        g.drawString(typed.length() == 0 ? "__" : typed + "_", 88, 96, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0);
        g.drawString(skill == 0 ? "攻击" : elementNames[skill] + skillHits + "/3", 88, 122, Graphics.HCENTER | Graphics.TOP);
        long left = timeLimit() - (System.currentTimeMillis() - numberTime);
        g.setColor(200, 130, 15);
        g.fillRect(64, 150, (int) Math.max(0, Math.min(48, left * 48 / timeLimit())), 8);

        if (won || lost) {
            data.drawFrame(g, 19, 74, 138, 60);
            g.setColor(0);
            g.drawString(message, 88, 84, Graphics.HCENTER | Graphics.TOP);
            g.drawString("按任意键继续", 88, 106, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
