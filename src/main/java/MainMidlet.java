/*
 * Holds one instance of each screen and switches the display between the menu, the map game
 * (BattleCanvas), the battle (BattleCanvas2), troop setup and the ending. Each switch stops or
 * clears running on the outgoing canvas, releases its images or buffer, drops the reference and
 * calls System.gc before building the next screen. gameCanvas stays alive across the battle, troop
 * setup and in-game menu, so those screens can return to it. returnToMenu and resumeGameplay both
 * need a battle created by startBattle.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
	 TroopConfigCanvas troopConfig;
	 BattleCanvas gameCanvas;
	 BattleCanvas2 battle;
	 MainCanvas menuCanvas = new MainCanvas(this, true, true);
	 IntroCanvas endingCanvas;

	 public void startApp() {
        Display.getDisplay(this).setCurrent(menuCanvas);
    }

	 // Switching between the canvases is done by this class

    void returnToMenu() {
        // Ending the battle this way drops the map game as well, so a later session needs
        // startGame or startNewGame to build a new one.
        gameCanvas = null;
        battle.running = false;
        battle.releaseResources();
        battle = null;
        System.gc();

        menuCanvas = new MainCanvas(this, false, true);
        Display.getDisplay(this).setCurrent(menuCanvas);
    }

    void startGame() {
        menuCanvas = null;
        System.gc();

        gameCanvas = new BattleCanvas( this);
        gameCanvas.resetMovement();
        
        Display.getDisplay(this).setCurrent(gameCanvas);
        gameCanvas.startThread();
    }

    void startBattle() {
        // The map game's thread is stopped but the object is kept, because it is handed to the
        // battle and reused by resumeGameplay.
        gameCanvas.stopThread();
        gameCanvas.releaseBuffer();
        System.gc();

        battle = new BattleCanvas2(this, gameCanvas);
        Display.getDisplay(this).setCurrent(battle);
        battle.startThread();
    }

    void resumeGameplay() {
        battle.running = false;
        battle.releaseResources();
        battle = null;
        System.gc();

        gameCanvas.inputFlag = true;
        gameCanvas.battleCursorMoved = false;
        gameCanvas.portraitSprite = null;
        // Progress is saved only when the stage was not cleared.
        if (!gameCanvas.stageCleared) {
            gameCanvas.saveGame();
        }
        gameCanvas.renderBoard();
        Display.getDisplay(this).setCurrent(gameCanvas);
        gameCanvas.startThread();
    }

    void startNewGame() {
        menuCanvas.releaseImages();
        menuCanvas = null;

        gameCanvas = new BattleCanvas(this);
        gameCanvas.resetMovement();
        // Unlike startGame, this path marks continueGame.
        gameCanvas.continueGame = true;
        Display.getDisplay(this).setCurrent(gameCanvas);
        gameCanvas.startThread();
    }

    void showTroopConfig() {
        // The map game keeps its state while its thread is stopped; closeTroopConfig restarts the
        // thread on the same object.
        gameCanvas.stopThread();
        troopConfig = new TroopConfigCanvas(this, gameCanvas);
        Display.getDisplay(this).setCurrent(troopConfig);
    }

    void showMainMenu() {
        gameCanvas.stopThread();
        // gameCanvas is kept, so backToGame or resumeFromMenu can return to it.
        menuCanvas = new MainCanvas(this, false, false);
        Display.getDisplay(this).setCurrent(menuCanvas);
    }

    void backToGame() {
        menuCanvas.releaseImages();
        menuCanvas = null;
        Display.getDisplay(this).setCurrent(gameCanvas);
        gameCanvas.startThread();
    }

    void closeTroopConfig() {
        troopConfig = null;
        gameCanvas.startThread();
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    void showEnding() {
        gameCanvas.stopThread();
        gameCanvas.releaseBuffer();
        // With gameCanvas null, destroyApp no longer saves.
        gameCanvas = null;

        endingCanvas = new IntroCanvas(this);
        Display.getDisplay(this).setCurrent(endingCanvas);
        endingCanvas.startThread();
    }

    void closeEnding() {
        endingCanvas.running = false;
        endingCanvas = null;
        menuCanvas = new MainCanvas(this, false, true);
        Display.getDisplay(this).setCurrent(menuCanvas);
    }

    void resumeFromMenu() {
        menuCanvas.releaseImages();
        menuCanvas = null;

        Display.getDisplay(this).setCurrent(gameCanvas);
        // restartStage runs before the thread restarts, which backToGame does not do.
        gameCanvas.restartStage();
        gameCanvas.startThread();
    }

        public void pauseApp() {
        // no pause functionality
    }

	public void destroyApp(boolean unconditional) {
    	if (menuCanvas != null && menuCanvas.running) menuCanvas.stopThread();

		// save progress on exit, unless all of these states hold at once
		if (gameCanvas != null
				&& (!gameCanvas.running || !gameCanvas.stageCleared || !gameCanvas.showingStory || menuCanvas != null))
			gameCanvas.saveGame();
	}
}
