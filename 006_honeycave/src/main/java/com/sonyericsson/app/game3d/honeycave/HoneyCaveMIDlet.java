package com.sonyericsson.app.game3d.honeycave;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * The Mobile 3D Honey Cave MIDlet.
 * Main entrypoint of the game.
 */

public class HoneyCaveMIDlet extends MIDlet implements Runnable {

	/**
	 * Indicates that the MIDlet is paused.
	 */
	public boolean paused;

	/**
	 * The canvas that displays the 3D Honeycave world.
	 */
	private HoneyCaveCanvas canvas;

	/**
	 * The menu screen.
	 */
	private MenuScreen gameController;
	public Display display;

	private SaveData saveData;
	// 1 = game running, 2 = menu, 3 = waiting for a language
	private volatile int state;
	private volatile boolean destroyed;
	private boolean started = false;

	/**
	 * Public constructor.
	 */
	public HoneyCaveMIDlet() {
		canvas = new HoneyCaveCanvas(this);
		canvas.setFullScreenMode(true);
	}

	/**
	 * Called by the system to indicate that a MIDlet has entered the Active state and should start its normal operations. <br />
	 * <br />
	 * The run method of a separate thread is executed for any lengthy operations.
	 */
	public final void startApp() {
		// startApp runs again after every pause. Only the first call creates the game thread;
		// later calls wake it through setPaused(false).
		if (!started) {
			display = Display.getDisplay(this);
			Thread gameThread = new Thread(this);
			started = true;
			gameThread.start();
		} else {
			setPaused(false);
		}
	}

	/**
	 * Called by the system to indicate that the MIDlet has been paused.
	 */
	public final void pauseApp() {
		setPaused(true);
	}

	/**
	 * Called by the system to indicate that the MIDlet has been destroyed.
	 * 
	 * @param unconditional
	 *            True if the MIDlet must be unconditionally destroyed, false otherwise.
	 */
	public final void destroyApp(boolean unconditional) {
		destroyed = true;
	}

	/**
	 * The main game loop. <br />
	 * <br />
	 * Will handle basic initialization and the state machine that runs the game.
	 */
	public final void run() {

		// MIDlet-1 holds name, icon and class separated by commas. The name is the text before the
		// first comma, so the attribute must contain one.
		this.appName = getAppProperty("MIDlet-1");
		this.appName = this.appName.substring(0, this.appName.indexOf(',')).trim();
		this.appVersion = getAppProperty("MIDlet-Version");

		saveData = new SaveData();
		gameController = new MenuScreen(this, canvas, display);
		canvas.ui = gameController;

		display.setCurrent(canvas);

		// State 3 keeps the language loop below running until setLocale moves it to 2.
		state = 3;

		// Setup languages
		String preferredLocale = null;
		boolean isFirstRun = SaveData.isFirstRun();
		if (isFirstRun) {
			//Application has just been downloaded and no game state has been stored.
			if (isLocaleSupported()) {
				gameController.loadEntry(System.getProperty("microedition.locale"));
			} else {
				gameController.showPageList();
			}
		} else {
			preferredLocale = saveData.readString(1);
			if (preferredLocale == null) {
				// No stored language
				try {
					gameController.showPageList();
				} catch (Exception e) {
				}
			} else if (!gameController.openEntry(preferredLocale)) {
				// The stored language is not available
				gameController.showPageList();
			}
		}

		// Wait until a language has been chosen
		canvas.keysBlocked = true;
		// Ticks the menu every 200 ms so a language can be picked. Only setLocale ends this loop.
		while (state == 3) {
			gameController.update();
			try {
				Thread.sleep(200);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Shows the header centred on white before initResources runs.
		canvas.screenGraphics.setColor(0x00ffffff);
		canvas.screenGraphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		canvas.screenGraphics.drawImage(gameController.header, canvas.getWidth() / 2, canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		canvas.flushGraphics();

		canvas.initResources();

		if (isFirstRun) {
			//No game state has been stored.
			//Set default settings.
			setVolume(2);
			setVibration(1);
			setOrientation(0);
		} else {
			//Read settings from storage.
			setVolume(saveData.readInt(2));
			setVibration(saveData.readInt(3));
			setOrientation(saveData.readInt(10));
		}

		resumeGame();
		// Setting the canvas already shown again would hide it and pause the game.
		if (display.getCurrent() != canvas) display.setCurrent(canvas);
		// Each pass ticks only the active part: the canvas in state 1, the menu in state 2. Any
		// other state just sleeps 10 ms.
		while (!destroyed) {
			//Perform auto-pause logic here
			//If game is running and is paused externally like minimized or system dialog is brought up
			if (paused) {
				waitForResume();
			}

			switch (state) {
				case 1:
					canvas.tick();
					break;
				case 2:
					gameController.update();
					break;
			}

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Enters the menu state with the start menu. keysBlocked is true whenever the state is 2 and
	 * false when it is 1.
	 */
	public final void resumeGame() {
		state = 2;
		canvas.removeMenuCommands();
		canvas.keysBlocked = true;
		gameController.clearBuffer();
		gameController.showStartMenu();
	}

	public final void showNameEntry() {
		state = 2;
		canvas.removeMenuCommands();
		canvas.keysBlocked = true;
		gameController.clearBuffer();
		gameController.showNameEntry();
	}

	/**
	 * From here on the main loop ticks the canvas.
	 */
	public final void startNewGame() {
		state = 1;
		canvas.keysBlocked = false;
		canvas.startGame();
	}

	public final void continueGame() {
		state = 1;
		canvas.keysBlocked = false;
		canvas.enterFrom(saveData);
	}

	public final int addHighScore(String str) {
		return saveData.addHighScore(str, HoneyCaveCanvas.playerState.score, 0, HoneyCaveCanvas.chapter);
	}

	public final void deleteHighScores() {
		SaveData.deleteHighScores();
	}

	public final RankEntry[] getRecords() {
		return saveData.loadRecords();
	}

	public final boolean isHighScore(int id, int value) {
		return saveData.isHighScore(id, 0, value);
	}

	public final boolean hasUnsentScores() {
		return saveData.hasUnsyncedScores();
	}

	public final void markScoresSent() {
		saveData.markScoresSynced();
	}

	/**
	 * Only the exact value Y enables upload. A missing property ends in the caught
	 * NullPointerException and gives false.
	 */
	public final boolean isHsUploadEnabled() {
		String property = getAppProperty("HSUPLOAD");
		try {
			if (property.equals("Y")) return true;
		} catch (NullPointerException e) {
		}
		return false;
	}

	public final String getPlayerName() {
		return saveData.readString(9);
	}

	public final void setPlayerName(String name) {
		saveData.writeString(9, name);
	}

	/**
	 * Synchronized because notifyAll needs this monitor. Resuming wakes the thread blocked in
	 * waitForResume.
	 */
	public final synchronized void setPaused(final boolean toPause) {
		if (toPause) {
			paused = true;
		} else {
			paused = false;
			notifyAll();
		}
	}

	/**
	 * Runs on the game thread. It gives one last canvas tick if a game is running, frees resources
	 * and blocks until setPaused(false).
	 */
	private synchronized void waitForResume() {
		if (state == 1) {
			canvas.tick();
		}

		canvas.releaseResources();
		try {
			// Waits while paused, so a resume that came first is not lost.
			while (paused) wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		canvas.restoreResources();
		// After the wait, lastTick restarts at the current time so it is not measured from before
		// the pause.
		canvas.lastTick = System.currentTimeMillis();
		canvas.syncClock();
		canvas.resetKeys();
	}

	private boolean isLocaleSupported() {
		String preferredLocale = System.getProperty("microedition.locale");
		return gameController.hasEntry(preferredLocale);
	}

	/**
	 * Stored in string slot 1. Only while the state is 3 does it move to 2, which ends the
	 * language wait in run.
	 */
	public final void setLocale(String locale) {
		saveData.writeString(1, locale);
		if (state == 3) state = 2;
	}

	public final void setVolume(int level) {
		saveData.writeInt(2, level);
		canvas.setVolumeLevel(level);
	}

	public final void setVibration(int vibration) {
		saveData.writeInt(3, vibration);
		// Only the value 1 turns vibrateEnabled on; anything else turns it off.
		canvas.vibrateEnabled = (vibration == 1);
	}

	public final void setOrientation(int variant) {
		saveData.writeInt(10, variant);
		// Only the value 1 passes true to setOrientation.
		canvas.setOrientation(variant == 1);
	}

	public final boolean hasSavedGame() {
		return saveData.hasSavedGame();
	}

	/**
	 * The application name.
	 */
	public String appName;

	/**
	 * The application version.
	 */
	public String appVersion;

	/**
	 * The game canvas in the 3D Honeycave world.
	 * 
	 * @param canvas
	 *            The game canvas.
	 */
	public final void saveGame(HoneyCaveCanvas canvas) {
		saveData.saveGame(canvas);
	}

	public final void clearSavedGame() {
		saveData.clearSavedGame();
	}

	public final void saveEntry(String filename, String profileName, String profileEncoding, String profileDomain) {
		saveData.writeString(0, filename, profileName);
		saveData.writeString(1, filename, profileEncoding);
		saveData.writeString(2, filename, profileDomain);
	}

	/**
	 * Tries the stored slot 7 first, then the URL application property, which is cached into slot
	 * 7. Otherwise it returns the built-in default.
	 */
	public final String getServerUrl() {
		String url = saveData.readString(7);
		if (url != null) return url;

		url = getAppProperty("URL");
		if (url != null) {
			saveData.writeString(7, url);
			return url;
		}

		return "http://scores.example/highscore/index.jsp";
	}

	public final void setServerUrl(String newUrl) {
		saveData.writeString(7, newUrl);
	}

	public final String getSessionKey() {
		return saveData.readString(4);
	}

	public final void setSessionKey(String key) {
		saveData.writeString(4, key);
	}

	public final void setLastScore(int score) {
		saveData.writeInt(5, score);
	}

	public final String getLocalizedString(String id) {
		return saveData.readString(0, id);
	}

	public final String getAltString(String id) {
		return saveData.readString(1, id);
	}

	public final String getPlatformId() {
		String platform = System.getProperty("microedition.platform");
		if (platform == null) {
			return getAppProperty("MSID");
		} else {
			// Drops the first 12 characters, the length of "ExampleMaker", and cuts the rest at
			// the first '/'. For example "ExampleMakerAB12/R1" gives "AB12". Without a '/' after
			// the prefix the rest is kept whole.
			int start = "ExampleMaker".length();
			platform = platform.substring(start);
			int end = platform.indexOf('/');
			if (end >= 0) platform = platform.substring(0, end);
			return platform;
		}
	}

	public final String getUserAgent() {
		String profile = System.getProperty("microedition.profiles");
		String conf = System.getProperty("microedition.configuration");
		if (profile != null && conf != null) {
			// For example "Profile/MIDP-2.0 Configuration/CLDC-1.1". If either property is
			// missing, the User-Agent application property is returned instead.
			return new StringBuffer().append("Profile/").append(profile).append(" Configuration/").append(conf).toString();
		} else {
			return getAppProperty("User-Agent");
		}
	}
}
