/*
 * Runs the game on one background thread, which startApp starts, and passes settings, saved games
 * and high scores to GameStorage. The thread picks a language and waits in STATE_INIT until
 * setLanguage moves the state on. It then shows a splash for at least a second while it applies
 * stored or default settings. After that it loops: in STATE_LOADING and STATE_OVER it updates the
 * settings screens, and in STATE_PAUSED it ticks and renders the canvas. showLevel, showMenu,
 * resumeGame and showPause move the loop between these states, and destroyApp ends it.
 */
package com.sonyericsson.app.game3d.deepabyss;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class DeepAbyssMIDlet extends MIDlet implements Runnable, CommandListener {
    public String appName;
    public String appVersion;
    /**
     * Polled by the loops in run; volatile makes writes made on other threads visible there.
     */
    private volatile int state;
    private static final int STATE_INIT = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_RUNNING = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_OVER = 4;
    private Display display;
    private boolean started;
    private GameSettings screenManager;
    private GameScreen gameCanvas;
    private GameStorage dataStore;
    /**
     * Highest depth reached; it stays 0 until setDifficulty raises it.
     */
    public int depth = 0;
    public boolean slowMode = false;
    private static final int MAX_SOUND_LEVEL = 2;
    private static final int FRAME_PERIOD_SLOW = 1000;
    /**
     * Sleep between loop passes: 2 normally and 1000 in slow mode, as set by setSlowMode.
     */
    private int frameDelay = 2;
    private volatile boolean exiting = false;
    private long minFrameTime = 2L;
    public static final int MAX_LEVEL = 15;
    private long startTime;
    private static final boolean DEBUG = false;

    public DeepAbyssMIDlet() {
        started = false;
        state = STATE_LOADING;
    }

    public void startApp() {
        // The started flag turns later startApp calls into no-ops, so only one game thread is ever
        // started.
        if (!started) {
            display = Display.getDisplay(this);
            new Thread(this).start();
            started = true;
        }
    }

    /**
     * Loads the language, then spins in STATE_INIT until setLanguage moves the state on. It then
     * shows the splash, applies the stored settings and loops until destroyApp sets exiting.
     */
    public void run() {
        appName = getAppProperty("MIDlet-1");
        // Keeps the text before the first comma of MIDlet-1 as the name.
        appName = appName.substring(0, appName.indexOf(',')).trim();
        appVersion = getAppProperty("MIDlet-Version");
        dataStore = new GameStorage();
        gameCanvas = new GameScreen(this, display);
        screenManager = new GameSettings(this, gameCanvas, display);
        state = STATE_INIT;
        // With no stores yet, a supported device locale is applied at once and otherwise the
        // language list is shown; with stores, the saved language (setting 1) is reused if
        // present.
        boolean noStores = dataStore.hasNoStores();
        if (noStores) {
            if (isLocaleSupported()) {
                screenManager.applyLanguage(System.getProperty("microedition.locale"));
            } else {
                screenManager.showLanguageList();
            }
        } else {
            String text = dataStore.getSettingText(1);
            if (text == null) {
                screenManager.showLanguageList();
            } else {
                screenManager.selectLanguage(text);
            }
        }
        display.setCurrent(gameCanvas);
        while (state == STATE_INIT) {
            // In slow mode the settings screens update only while some other displayable is
            // current.
            if (!slowMode || (slowMode && display.getCurrent() != gameCanvas)) {
                screenManager.update();
            }
            try {
                Thread.sleep(frameDelay);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Image image = gameCanvas.loadImage("/splash.jpg");
        gameCanvas.addCommand(new Command(screenManager.strings[27], Command.OK, 0));
        gameCanvas.setCommandListener(this);
        gameCanvas.graphics.setColor(0, 0, 0);
        gameCanvas.graphics.fillRect(0, 0, gameCanvas.getWidth(),
                gameCanvas.getHeight());
        gameCanvas.graphics.drawImage(image, gameCanvas.getWidth() / 2,
                gameCanvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        gameCanvas.flushGraphics();
        startTime = System.currentTimeMillis();
        // A first run gets music 2, vibration 1 and depth 1; otherwise settings 2, 3 and 8 are
        // reloaded.
        if (noStores) {
            setMusicFlag(2);
            setVibrationFlag(1);
            setDifficulty(1);
        } else {
            setMusicFlag(dataStore.getSettingValue(2));
            setVibrationFlag(dataStore.getSettingValue(3));
            setDifficulty(dataStore.getSettingValue(8));
        }
        gameCanvas.setSettings(screenManager);
        waitForSplash();
        resumeGame();
        // resumeGame has already set STATE_LOADING; this sets it again before the main loop
        // starts.
        state = STATE_LOADING;
        System.gc();
        while (!exiting) {
            switch (state) {
            case STATE_LOADING:
                if (!slowMode || (slowMode && display.getCurrent() != gameCanvas)) {
                    screenManager.update();
                }
                break;
            case STATE_PAUSED:
                gameCanvas.tick();
                // The state is checked again after tick, so a change made during tick skips this
                // frame's render.
                if (!slowMode && state == STATE_PAUSED) {
                    gameCanvas.render();
                    gameCanvas.flushGraphics();
                }
                break;
            case STATE_OVER:
                if (!slowMode) {
                    screenManager.update();
                }
                break;
            }
            try {
                Thread.sleep(frameDelay);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        gameCanvas.pauseForMenu();
    }

    private void waitForSplash() {
        // Sleeps out the rest of the one-second splash: if 300 ms have passed since startTime it
        // sleeps 700 ms, and past a second it returns at once.
        if (System.currentTimeMillis() < startTime + 1000L) {
            try {
                Thread.sleep(startTime + 1000L - System.currentTimeMillis());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showLevel(int level) {
        // Starting a level discards any saved game first.
        dataStore.clearSavedGame();
        state = STATE_PAUSED;
        gameCanvas.startLevel(level);
    }

    public void showMenu() {
        state = STATE_PAUSED;
        gameCanvas.startGame(dataStore);
    }

    public void clearStore() {
        dataStore.clearSavedGame();
    }

    public void setSlowMode(boolean slow) {
        slowMode = slow;
        if (slowMode) {
            frameDelay = 1000;
        } else {
            frameDelay = 2;
        }
    }

    public void resumeGame() {
        state = STATE_LOADING;
        display.setCurrent(gameCanvas);
        gameCanvas.restartLevel();
        screenManager.showMainMenu();
        gameCanvas.setFullScreenMode(false);
    }

    public void showPause() {
        gameCanvas.setFullScreenMode(false);
        // Moves the loop into STATE_OVER, where only the settings screens update, and in slow mode
        // nothing does.
        state = STATE_OVER;
        screenManager.showNameEntry();
    }

    public int lookupScore(String name) {
        // Records the canvas score under the given name at the current level number and returns
        // what addHighScore returns.
        return dataStore.addHighScore(name, gameCanvas.score, 0,
                gameCanvas.getLevelNumber());
    }

    public void flushStore() {
        dataStore.deleteHighScores();
    }

    public NamedRange[] getScores() {
        return dataStore.getHighScores();
    }

    public boolean checkStore(int score, int level) {
        return dataStore.isHighScore(score, 0, level);
    }

    public boolean hasUnsentScores() {
        return dataStore.verifyHighScores();
    }

    public boolean hasSavedGame() {
        return dataStore.hasSavedGame();
    }

    public void saveGame(GameScreen canvas) {
        dataStore.saveGame(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Stops run's loop after its current sleep; the canvas is paused here as well.
        exiting = true;
        gameCanvas.pauseForMenu();
    }

    private boolean isLocaleSupported() {
        String property = System.getProperty("microedition.locale");
        return screenManager.hasLanguage(property);
    }

    public void setLanguage(String name) {
        dataStore.setSettingText(1, name);
        // Only a choice made during STATE_INIT ends that wait; later choices just save setting 1.
        if (state == STATE_INIT) {
            state = STATE_LOADING;
        }
    }

    public void setVibrationFlag(int flag) {
        dataStore.setSetting(3, flag);
        // Only flag value 1 turns vibration on.
        gameCanvas.vibrationEnabled = flag == 1;
    }

    public void setMusicFlag(int flag) {
        dataStore.setSetting(2, flag);
        gameCanvas.setVolume(flag);
    }

    public void setDifficulty(int depth) {
        // Through this method depth only rises: a value not above the current one is ignored, and
        // larger values are capped at MAX_LEVEL, so 20 becomes 15 and is stored as setting 8.
        if (depth <= this.depth) {
            return;
        }
        if (depth > 15) {
            depth = 15;
        }
        this.depth = depth;
        dataStore.setSetting(8, depth);
    }

    public void setAccount(String account, String user, String secret,
            String token) {
        // Stores user, secret and token under the account key in info slots 0, 1 and 2, the slots
        // that readSetting, readAccount and readToken read back.
        dataStore.setInfoText(0, account, user);
        dataStore.setInfoText(1, account, secret);
        dataStore.setInfoText(2, account, token);
    }

    public String getUrl() {
        // Lookup order: saved setting 7 first, then the JAD URL property (which is then saved),
        // then a fixed default.
        String saved = dataStore.getSettingText(7);
        if (saved != null) {
            return saved;
        }
        String appProperty = getAppProperty("URL");
        if (appProperty != null) {
            dataStore.setSettingText(7, appProperty);
            return appProperty;
        }
        return "http://scores.example/highscore/index.jsp";
    }

    public void setUrl(String url) {
        dataStore.setSettingText(7, url);
    }

    public String getSessionId() {
        return dataStore.getSettingText(4);
    }

    public void setSessionId(String sessionId) {
        dataStore.setSettingText(4, sessionId);
    }

    public void setLastLevel(int level) {
        dataStore.setSetting(5, level);
    }

    public String readSetting(String key) {
        return dataStore.getInfoText(0, key);
    }

    public String readAccount(String key) {
        return dataStore.getInfoText(1, key);
    }

    public String readToken(String key) {
        return dataStore.getInfoText(2, key);
    }

    public void saveStore() {
        dataStore.markHighScoresFlagged();
    }

    public String getPlatform() {
        String property = System.getProperty("microedition.platform");
        String platform;
        // Expects the property to begin with that prefix and contain a '/'. For example,
        // "DeviceVendorX100/R1A" gives "X100". Otherwise (an emulator's platform name, or none),
        // MSID from the JAD is used.
        if (property != null && property.startsWith("DeviceVendor") && property.indexOf('/') > 0) {
            // skips the vendor prefix, then cuts at the first '/'
            String vendorPart = property.substring("DeviceVendor".length());
            platform = vendorPart.substring(0, vendorPart.indexOf('/'));
        } else {
            platform = getAppProperty("MSID");
        }
        return platform;
    }

    public String getUserAgent() {
        String profiles = System.getProperty("microedition.profiles");
        String configuration = System.getProperty("microedition.configuration");
        if (profiles != null && configuration != null) {
            // With both properties present the result reads like "Profile/MIDP-2.0
            // Configuration/CLDC-1.1"; otherwise the JAD User-Agent is returned.
            return new StringBuffer().append("Profile/").append(profiles)
                    .append(" Configuration/").append(configuration)
                    .toString();
        }
        return getAppProperty("User-Agent");
    }

    public boolean isHighScoreUploadEnabled() {
        String appProperty = getAppProperty("HSUPLOAD");
        // A missing HSUPLOAD makes equals throw, which is caught, so absence counts as disabled;
        // only an exact "Y" enables upload.
        try {
            if (appProperty.equals("Y")) {
                return true;
            }
        } catch (NullPointerException e) {
        }
        return false;
    }

    public String getPlayerName() {
        return dataStore.getSettingText(9);
    }

    public void setPlayerName(String key) {
        dataStore.setSettingText(9, key);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Any command just blanks the canvas to black.
        gameCanvas.graphics.setColor(0, 0, 0);
        gameCanvas.graphics.fillRect(0, 0, gameCanvas.getWidth(),
                gameCanvas.getHeight());
        gameCanvas.flushGraphics();
    }
}
