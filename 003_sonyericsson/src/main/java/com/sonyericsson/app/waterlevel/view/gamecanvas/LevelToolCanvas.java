package com.sonyericsson.app.waterlevel.view.gamecanvas;

import com.sonyericsson.app.waterlevel.util.ImageCache;
import com.sonyericsson.app.waterlevel.view.component.CommandBar;
import com.sonyericsson.app.waterlevel.view.component.MenuCarousel;
import com.sonyericsson.app.waterlevel.view.component.ScreenButtons;
import com.sonyericsson.app.waterlevel.view.factory.UiScreen;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base class for tools that display a canvas.
 */
public abstract class LevelToolCanvas extends GameCanvas implements UiScreen {
    /**
     * Default code for the select key.
     */
    protected static int keyThree = Canvas.KEY_NUM3;
    /**
     * Default first key.
     */
    protected static int keyOne = Canvas.KEY_NUM1;
    /**
     * Default code for the reference key.
     */
    protected static int keySeven = Canvas.KEY_NUM7;
    /**
     * Default code for menu key.
     */
    protected static int keyNine = Canvas.KEY_NUM9;
    /**
     * Default zero key.
     */
    protected static int keyZero = Canvas.KEY_NUM0;
    /**
     * Codes matched by no key: a role given one of them is off.
     */
    protected static final int defaultKey = Integer.MIN_VALUE;
    protected static final int disabledKey = Integer.MIN_VALUE;

    /**
     * Static instance of the menu.
     */
    private static MenuCarousel menu = null;
    /**
     * Static instance of the buttons.
     */
    protected static ScreenButtons softButtons = null;

    /**
     * Static instance of the command bar.
     */
    protected static CommandBar commandBar = null;

    /**
     * Indicator showing that the lock command was sent and the select key now unlocks.
     */
    private static boolean lockPending = false;
    /**
     * Indicator showing that hold is on.
     */
    private static boolean holdOn = false;
    /**
     * Shared background Sprite(image).
     */
    protected static Sprite background;

    /**
     * Shared background color,not based on the image.
     */
    protected int backgroundColor;
    /**
     * Command listener receiving the canvas commands.
     */
    private CommandListener commandListener;
    /**
     * Cache Graphics for this Canvas.
     */
    private Graphics cachedGraphics;

    /**
     * Indicator showing that this canvas is currently active.
     */
    protected boolean active = false;

    /**
     * Interactive flag passed on to the displays.
     */
    protected boolean interactive = true;

    /**
     * Skip counter for the slider.
     */
    private int counter = 0;

    /**
     * Default constructor.
     */
    protected LevelToolCanvas() {
        // false keeps key events delivered to keyPressed. GameCanvas suppresses them when this is
        // true.
        super(false);
        setFullScreenMode(true);
        // The background, menu, buttons and command bar are static. The first canvas built creates
        // them and every later canvas shares them.
        if (background == null) {
            background = new Sprite(ImageCache.getImage("/background.jpg"));
        }
        background.setPosition(0, 0);
        if (menu == null) {
            // The menu is started once, bound to the first canvas. applyState rebinds it to
            // whichever canvas is applying state.
            menu = new MenuCarousel(this, getGraphics());
            menu.setCanvas(this, getGraphics());
            menu.start();
        }
        if (softButtons == null) {
            softButtons = new ScreenButtons();
        }
        if (commandBar == null) {
            commandBar = new CommandBar(getWidth(), getHeight());
        }
        // GameCanvas graphics draw into its off-screen buffer. redraw reuses this object and
        // flushGraphics shows it.
        cachedGraphics = getGraphics();
    }

    /**
     * Get the last accelerometer reading to update the display with.
     *
     * @param reading
     *            Reading from the accelerometer.
     */
    public final void onTilt(final int[] reading) {
        // While the menu is active, readings are dropped, not queued. The display catches up on
        // the next reading after the menu closes.
        if (!menu.isActive()) {
            // Order matters: state from the reading, then layout from that state, then painting.
            applyReading(reading);
            updateState();
            redraw();
        }
    }

    /**
     * Logic for redrawing the screen.
     */
    private void redraw() {
        paint(cachedGraphics);
        flushGraphics();
    }

    /**
     * Set the active state indicator.
     *
     * @see LevelToolCanvas#active
     * @param value
     *            New state.
     */
    public final void setActive(final boolean value) {
        active = value;
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.app.waterlevel.view.factory.UiScreen#getState()
     */
    public final Hashtable getState() {
        // No state is kept. Callers get null, and setState ignores its table, so null may be
        // passed.
        return null;
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.app.waterlevel.view.factory.UiScreen#setState(java.util.Hashtable)
     */
    public final void setState(final Hashtable req) {
        menu.setCanvas(this, getGraphics());
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#keyPressed(int)
     */
    @Override
	protected void keyPressed(final int code) {
        // While the menu is active, this key confirms the selection. Otherwise it opens the menu.
        if (-5 == code) {
            if (menu.isActive()) {
                // The sequence is: release hold, send the chosen tool command, lock, then close
                // the menu. An id outside 0..5 sends no tool command but still locks and closes.
                releaseHold();
                int selectedId = menu.getSelectedId();
                if (selectedId == 0) {
                    commandListener.commandAction(UiScreen.horizontalToolCommand, this);
                } else if (selectedId == 1) {
                    commandListener.commandAction(UiScreen.verticalToolCommand, this);
                } else if (selectedId == 2) {
                    commandListener.commandAction(UiScreen.surfaceToolCommand, this);
                } else if (selectedId == 3) {
                    commandListener.commandAction(UiScreen.fortyFiveToolCommand, this);
                } else if (selectedId == 5) {
                    commandListener.commandAction(UiScreen.virtualHorizonCommand, this);
                } else if (selectedId == 4) {
                    commandListener.commandAction(UiScreen.allLevelToolCommand, this);
                }
                lock();
                closeMenu();
                return;
            } else {
                menu.setActive(true);
                commandBar.setHelpMode(false);
                commandListener.commandAction(UiScreen.showMenuCommand, this);
                return;
            }
        }
        // This key does not return. After closeMenu the menu is inactive, so the code goes on to
        // the checks below and to the redraw.
        if (-7 == code) {
            if (menu.isActive()) {
                closeMenu();
            } else {
                commandListener.commandAction(UiScreen.shutdownCommand, this);
            }
        }
        // While the menu is active, every other key is ignored and nothing is redrawn.
        if (menu.isActive()) {
            return;
        }
        if (-6 == code) {
            if (!menu.isActive()) {
                commandListener.commandAction(UiScreen.showHelpCommand, this);
            }
        } else if (code == keyThree) {
            //Select Button.
            if (lockPending && active && !holdOn) {
                lockPending = false;
                softButtons.setLocked(false);
                commandListener.commandAction(UiScreen.unlockCommand, this);
            } else if (!holdOn) {
                lock();
            }
        } else if (code == keyOne) {
            // keyOne toggles hold: it turns hold on here, and releaseHold clears it.
            if (holdOn) {
                releaseHold();
            } else {
                holdOn = true;
                softButtons.setHeld(true);
                //Hold button
                commandListener.commandAction(UiScreen.holdCommand, this);
            }
        } else if (code == keySeven) {
            if (!holdOn) {
                commandListener.commandAction(UiScreen.referenceAngleCommand, this);
            }
        } else if (code == keyNine) {
            commandListener.commandAction(UiScreen.showSettingsCommand, this);
        }
        // Redraws after any key outside the menu, even one that matched nothing.
        if (!menu.isActive()) {
            redraw();
        }
    }

    /**
     * Apply the accelerometer reading to the internal state.
     *
     * @param reading Reading of the accelerometer.
     */
    public abstract void applyReading(final int[] reading);

    /**
     * Set the interactive flag.
     *
     * @param flag New value.
     */
    public final void setInteractive(boolean flag) {
        interactive = flag;
    }

    /**
     * Update the button states with current internal state.
     */
    public abstract void updateState();

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
     */
    @Override
	public void paint(final Graphics g) {
        // The fill comes first, so any area the background image does not cover shows
        // backgroundColor.
        g.setColor(backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        background.setPosition(0, 0);
        background.paint(g);
        commandBar.paint(g);
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#setCommandListener(javax.microedition.lcdui.CommandListener)
     */
    @Override
	public void setCommandListener(final CommandListener l) {
        super.setCommandListener(l);
        // Kept because MIDP has no getter for the listener. Key handling dereferences it, so it
        // must be set before keys arrive.
        commandListener = l;
    }

    /**
     * Mechanism for closing the menu overlay.
     */
    private void closeMenu() {
        menu.setActive(false);
        commandBar.setHelpMode(true);
        commandListener.commandAction(UiScreen.hideMenuCommand, this);
    }

    /**
     * Marks the lock pending and sends the lock command.
     */
    private void lock() {
        lockPending = true;
        softButtons.setLocked(true);
        commandListener.commandAction(UiScreen.lockCommand, this);
    }

    /**
     * Clears the static hold flag and sends the unhold command.
     */
    private void releaseHold() {
        holdOn = false;
        softButtons.setHeld(false);
        commandListener.commandAction(UiScreen.unholdCommand, this);
    }

    /**
     * Compute a scale factor.
     * Calculates the step that should be used for a slider based on the distance
     * between two values.
     *
     * @param rawReading Newly read value.
     * @param offset Current offset.
     * @return The step size that should be taken, 0 means no step.
     */
    protected final int computeStep(final int rawReading, final int offset) {
        // Step by distance: 13 or more gives 3, 7 to 12 gives 2, 2 to 6 gives 1. A distance of 1
        // gives 1 only on every sixth such call, and 0 gives 0.
        int distance = Math.abs(rawReading - offset);
        if (distance > 1) {
            if (distance > 12) {
                return 3;
            } else if (distance > 6) {
                return 2;
            } else {
                return 1;
            }
        } else {
            //If the difference is 1 then only move if it has been a while.
            if (distance == 1) {
                // counter is per canvas and is not reset by larger distances. Calls with distance
                // 1 count up even when other calls come between them.
                counter++;
                if (counter > 5) {
                    counter = 0;
                    return 1;
                }
            }
            return 0;
        }
    }
}
