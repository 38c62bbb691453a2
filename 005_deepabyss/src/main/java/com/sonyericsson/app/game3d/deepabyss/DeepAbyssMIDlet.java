/*
 * Runs the game's lifecycle on one background thread that startApp launches. The run method loads
 * properties, builds the record store, canvas and menu flow, then polls the volatile state field:
 * state 0 is a startup selection loop, after which a splash shows for at least one second while
 * stored settings are applied. The main loop then sends each frame to menu painting (states 1 and
 * 4) or to gameplay update and render (state 3). Public methods called by the menu and canvas
 * switch state or delegate storage to RecordStoreManager, and destroyApp ends the loop through
 * exiting.
 */
package com.sonyericsson.app.game3d.deepabyss;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class DeepAbyssMIDlet extends MIDlet implements Runnable, CommandListener {
    public String appName;
    public String appVersion;
    /**
     * Only setMaxLevel raises this, and it caps the value at 15.
     */
    public int highestLevel = 0;
    /**
     * Set through setFrameDelay; while true, the loops skip painting when the canvas is the
     * current displayable.
     */
    public boolean paused = false;

    /**
     * Volatile because other threads' callbacks write it while run polls it: 0 is startup
     * selection, 1 is menu, 3 is gameplay, 4 is the screen opened by suspendGame.
     */
    private volatile int state;
    private Display display;
    private boolean started;
    private MenuScreen flow;
    private GameplayCanvas gameScreen;
    private RecordStoreManager recordStore;
    /**
     * Milliseconds each loop iteration sleeps: 2 normally, 1000 while paused.
     */
    private int frameDelay = 2;
    /**
     * Written by destroyApp and read by the main loop, so it is volatile to make the change
     * visible.
     */
    private volatile boolean exiting = false;
    private long startTime;

    public DeepAbyssMIDlet() {
        this.started = false;
        this.state = 1;
    }

    public final void startApp() {
        // startApp can be called again after a pause, so only the first call gets the display and
        // starts the thread.
        if (!this.started) {
            this.display = Display.getDisplay(this);
            new Thread(this).start();
            this.started = true;
        }
    }

    public final void run() {
        this.appName = getAppProperty("MIDlet-1");
        // The MIDlet-1 attribute is a comma-separated name, icon and class, so the text before the
        // first comma is the name.
        this.appName = this.appName.substring(0, this.appName.indexOf(',')).trim();
        this.appVersion = getAppProperty("MIDlet-Version");

        this.recordStore = new RecordStoreManager();

        this.gameScreen = new GameplayCanvas(this, this.display);
        // The canvas is built first because MenuScreen takes it as an argument.
        this.flow = new MenuScreen(this, this.gameScreen, this.display);

        // The loop below runs until some call moves state off 0, such as setSessionToken setting
        // it to 1.
        this.state = 0;

        boolean noStores;
        // noStores is kept because it later decides between default and stored settings.
        if (noStores = RecordStoreManager.hasNoStores()) {
            if (matchesLocale()) {
                String locale = System.getProperty("microedition.locale");
                this.flow.openEntry(locale);
            } else {
                this.flow.showNameList();
            }
        } else {
            // Setting 1 holds the token from an earlier run; null means none was saved.
            String sessionToken = this.recordStore.getSettingString(1);

            if (sessionToken == null) {
                this.flow.showNameList();
            } else {
                this.flow.selectByName(sessionToken);
            }
        }

        this.display.setCurrent(this.gameScreen);

        while (this.state == 0) {
            // Equivalent to painting unless both paused and the canvas is showing.
            if ((!this.paused) || (this.paused && this.display.getCurrent() != this.gameScreen))
                this.flow.paint();

            try {
                Thread.sleep(this.frameDelay);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        Image splash = this.gameScreen.loadImage("/splash.jpg");
        // Command type 4 is Command.OK; commandAction ignores which command fired.
        this.gameScreen.addCommand(new Command(this.flow.labels[27], 4, 0));
        this.gameScreen.setCommandListener(this);

        this.gameScreen.graphics.setColor(0, 0, 0);
        this.gameScreen.graphics.fillRect(0, 0, this.display.getCurrent().getWidth(), this.display.getCurrent().getHeight());
        // Anchor 3 is HCENTER|VCENTER, so the splash is centered.
        this.gameScreen.graphics.drawImage(splash, this.gameScreen.getWidth() / 2, this.gameScreen.getHeight() / 2, 3);
        this.gameScreen.flushGraphics();

        // Measured after the splash is flushed, so the one-second minimum counts from when it
        // appears.
        this.startTime = System.currentTimeMillis();

        // On first run the defaults 2, 1 and 1 are applied; setMaxLevel(1) stores because
        // highestLevel is still 0.
        if (noStores) {
        	setDifficulty(2);
        	setAudioMode(1);
        	setMaxLevel(1);
        } else {
        	setDifficulty(this.recordStore.getSettingInt(2));
        	setAudioMode(this.recordStore.getSettingInt(3));
        	setMaxLevel(this.recordStore.getSettingInt(8));
        }
        
        this.gameScreen.setTexts(this.flow);

        waitMinimumSplash();

        // resumeGame shows the main menu and puts the loop into state 1.
        resumeGame();

        this.state = 1;
        System.gc();
        while (!this.exiting) {
            switch (this.state) {
                case 1:
                    if ((!this.paused) || (this.paused && this.display.getCurrent() != this.gameScreen)) {
                        this.flow.paint();
                    }
                    break;
                case 3:
                    this.gameScreen.update();

                    // state is checked again because update may change it, so a frame is rendered
                    // only if gameplay is still active.
                    if ((!this.paused) && (this.state == 3)) {
                        this.gameScreen.render();
                        this.gameScreen.flushGraphics();
                    }
                    break;
                case 4:
                    // Unlike state 1, this paints only when not paused, whatever is on screen.
                    if (!this.paused)
                        this.flow.paint();
                    break;
            }

            try {
                Thread.sleep(this.frameDelay);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        this.gameScreen.openMenu();
    }

    // Keeps the splash screen visible for at least one second.
    private void waitMinimumSplash() {
        if (System.currentTimeMillis() < this.startTime + 1000L)
            try {
                // Example: 400 ms after startTime this sleeps the remaining 600 ms.
                Thread.sleep(this.startTime + 1000L - System.currentTimeMillis());
            } catch (Exception err) {
                err.printStackTrace();
            }
    }

    public final void showMode(int mode) {
        // Clears any saved game before a fresh level starts.
        this.recordStore.clearSavedGame();

        this.state = 3;
        this.gameScreen.startLevel(mode);
    }

    public final void showPaused() {
        this.state = 3;
        // Enters gameplay and lets the canvas read its starting stage from the record store.
        this.gameScreen.enterStage(this.recordStore);
    }

    public final void saveProgress() {
        this.recordStore.clearSavedGame();
    }

    public final void setFrameDelay(boolean paused) {
        this.paused = paused;
        // A one-second sleep while paused keeps the polling loop mostly idle.
        this.frameDelay = this.paused ? 1000 : 2;
    }

    /**
     * Sets state 1 first so the loop paints the menu while the canvas resets and leaves
     * full-screen mode.
     */
    public final void resumeGame() {
        this.state = 1;
        this.display.setCurrent(this.gameScreen);
        this.gameScreen.restart();

        this.gameScreen.setFullScreenMode(false);
        this.flow.showMainMenu();
    }

    public final void suspendGame() {
        this.gameScreen.setFullScreenMode(false);

        this.state = 4;
        this.flow.showCodeEntry();
    }

    public final int lookupIndex(String playerName) {
        // Stores the canvas's current score and level under the given name and returns the store's
        // int result.
        return this.recordStore.addHighScore(playerName, this.gameScreen.score, 0, this.gameScreen.level);
    }

    public final void releaseResources() {
        RecordStoreManager.deleteHighScores();
    }

    public final ScoreEntry[] getRecords() {
        return this.recordStore.loadHighScores();
    }

    public final boolean isUnlocked(int level, int mask) {
        return this.recordStore.qualifiesForHighScore(level, 0, mask);
    }

    public final boolean hasSavedGame() {
        return this.recordStore.allHighScoresSynced();
    }

    public final boolean isMusicEnabled() {
        return this.recordStore.hasSavedGame();
    }

    public final void bindCanvas(GameplayCanvas gameplayCanvas) {
        this.recordStore.saveGame(gameplayCanvas);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        // Ends the run loop on its next check; openMenu is also called here directly.
        this.exiting = true;
        this.gameScreen.openMenu();
    }

    private boolean matchesLocale() {
        String locale = System.getProperty("microedition.locale");
        return this.flow.hasText(locale);
    }

    public final void setSessionToken(String sessionToken) {
        this.recordStore.setSettingString(1, sessionToken);

        // Only the startup state moves to 1, which ends the selection loop; later calls just store
        // the token.
        if (this.state == 0)
            this.state = 1;
    }

    public final void setAudioMode(int mode) {
        this.recordStore.setSettingInt(3, mode);

        // Vibration is on only for mode 1.
        this.gameScreen.vibrationEnabled = (mode == 1);
    }

    public final void setDifficulty(int difficulty) {
        this.recordStore.setSettingInt(2, difficulty);
        this.gameScreen.setVolume(difficulty);
    }

    public final void setMaxLevel(int maxLevel) {
        // Only raises: with highestLevel 3, setMaxLevel(20) stores 15, while setMaxLevel(2) is
        // ignored.
        if (maxLevel <= this.highestLevel) return;
        if (maxLevel > 15) maxLevel = 15;
        this.highestLevel = maxLevel;
        this.recordStore.setSettingInt(8, maxLevel);
    }

    public final void saveNames(String key, String text0, String text1, String text2) {
        // Writes the three texts to info slots 0 to 2 under the same key.
        this.recordStore.setInfoText(0, key, text0);
        this.recordStore.setInfoText(1, key, text1);
        this.recordStore.setInfoText(2, key, text2);
    }

    public final String getUrl() {
        // Looks up setting 7, then the URL attribute, which is cached into setting 7, then a
        // built-in default that is never stored.
        String url = this.recordStore.getSettingString(7);

        if (url == null) {
            url = getAppProperty("URL");
            if (url == null) {
                url = "http://highscores.example/index.jsp";
            } else {
                this.recordStore.setSettingString(7, url);
            }
        }

        return url;
    }

    public final void setUrl(String url) {
        this.recordStore.setSettingString(7, url);
    }

    public final String getPlayerName() {
        return this.recordStore.getSettingString(4);
    }

    public final void setPlayerName(String name) {
        this.recordStore.setSettingString(4, name);
    }

    public final void setLastScore(int score) {
        this.recordStore.setSettingInt(5, score);
    }

    public final String getStoredValue(String key) {
        return this.recordStore.getInfoText(0, key);
    }

    public final String getPreference(String key) {
        return this.recordStore.getInfoText(1, key);
    }

    public final void clearSettings() {
        this.recordStore.markHighScoresSynced();
    }

    public final String getPlatformId() {
        String platform = System.getProperty("microedition.platform");

        if (platform != null) {
            // Drops a prefix as long as that 12-character literal, then cuts at the first '/': a
            // property of that prefix followed by "M1/2.0" yields "M1".
            String model = platform.substring(new String("SonyEricsson").length());
            return model.substring(0, model.indexOf('/'));
        }

        // The MSID attribute is used only when the platform property is absent.
        return getAppProperty("MSID");
    }

    public final String getUserAgent() {
        String profile = System.getProperty("microedition.profiles");
	    String config = System.getProperty("microedition.configuration");

	    if ((profile != null) && (config != null)) {
            // Example: "MIDP-2.0" and "CLDC-1.1" give "Profile/MIDP-2.0 Configuration/CLDC-1.1".
            return new StringBuffer().append("Profile/").append(profile).append(" Configuration/").append(config).toString();
        } else {
            // If either property is missing, the User-Agent attribute is used instead.
            return getAppProperty("User-Agent");
        }
    }

    public final boolean hasUploadFlag() {
        String flag = getAppProperty("HSUPLOAD");

        try {
            // A missing attribute makes flag null, and the caught exception leads to false, so
            // only an exact "Y" returns true.
            if (flag.equals("Y"))
                return true;
        } catch (NullPointerException err) {
        }

        return false;
    }

    public final String getSavedTheme() {
        return this.recordStore.getSettingString(9);
    }

    public final void setSavedTheme(String theme) {
        this.recordStore.setSettingString(9, theme);
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        // Any command only clears the canvas to black.
        this.gameScreen.graphics.setColor(0, 0, 0);
        this.gameScreen.graphics.fillRect(0, 0, this.display.getCurrent().getWidth(), this.display.getCurrent().getHeight());
        this.gameScreen.flushGraphics();
    }
}
