/*
 * Shows the actions and quizzes of the current session day as apple and orange icons, placed at
 * random among ten fixed positions over a background image. Entering the screen reloads the items
 * when the day changed or a reload is pending, advances the stored day when every item is
 * complete, and usually selects the first open item. Arrow keys move the selection to the nearest
 * open icon in that direction, measured as x distance plus y distance. The view command hands an
 * open quiz or action to another scene, with a flag telling whether it is the last open item; back
 * pops the screen.
 */
package com.sonyericsson.app.greenapp.screens;

import com.sonyericsson.app.settings.SettingsStore;
import com.sonyericsson.app.greenapp.action.db.ActionDao;
import com.sonyericsson.app.greenapp.action.Action;
import com.sonyericsson.app.greenapp.action.SessionManager;
import com.sonyericsson.app.greenapp.e.dao.QuizDao;
import com.sonyericsson.app.greenapp.e.c.Quiz;
import com.sonyericsson.app.greenapp.manager.ServiceRegistry;
import com.sonyericsson.app.greenapp.exception.AppException;
import com.sonyericsson.jme.ui.BaseScreen;
import com.sonyericsson.jme.ui.SelectableList;
import com.sonyericsson.i18n.GraphicsUtils;
import com.sonyericsson.i18n.ImageCache;
import com.sonyericsson.i18n.TextResources;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TodaysSessionScreen extends SelectableList implements CommandListener {
    /**
     * Cap on shown items, matching the ten positions in nodes.
     */
    private static final int SIZE = 10;
    /**
     * Ten fixed screen positions for the items. Each loaded item takes one of them at random, and
     * getX and getY are used as its drawing x and y.
     */
    private Slot[] nodes = {new Slot(1, 68, 46), new Slot(2, 16, 74), new Slot(3, 18, 139), new Slot(4, 58, 174), new Slot(5, 123, 178), new Slot(6, 172, 148), new Slot(7, 178, 78), new Slot(8, 128, 45), new Slot(9, 69, 110), new Slot(10, 128, 110)};
    private Random random;
    /**
     * Positions not yet given to an item; loadItems refills it with all ten and addRandomItem
     * removes each one it hands out.
     */
    private Vector freeSlots;
    private Image appleOnImage;
    private Image appleOffImage;
    private Image applePositiveImage;
    private Image appleNegativeImage;
    private Command viewCommand;
    private Image orangeOnImage;
    private Image orangeOffImage;
    private Image orangePositiveImage;
    private Image orangeNegativeImage;
    /**
     * Set when the items must be reloaded on the next entry; loadItems clears it only after a
     * successful fetch.
     */
    private boolean needsRefresh;
    /**
     * The day the shown items were loaded for; it is compared with the session manager's day on
     * entry and drawn in the title.
     */
    private int sessionDay;
    /**
     * Both arrays are filled together by loadItems and become empty arrays after a failed fetch,
     * so the completion checks never see them null once a load has run.
     */
    private Action[] actionItems;
    private Quiz[] quizItems;

    public TodaysSessionScreen() {
        super(TextResources.getText("JAVA_APP_GREEN_TODAYS_SESSION"), 1);
        int[][] objectives = {{2, 1, 8, 7}, {9, 9, 10, 10}, {3, 4, 5, 6}};
        this.needsRefresh = false;
        this.sessionDay = 0;
        this.actionItems = null;
        this.quizItems = null;
        this.persistent = true;
        setCommandBarVisible(true);
        this.viewCommand = new Command(TextResources.getText("JAVA_APP_GREEN_VIEW"), Command.OK, 0);
        addCommand(this.viewCommand);
        setCommandListener(this);
        this.random = new Random();
        this.appleOffImage = ImageCache.getImage("/images/Apple_Off.png");
        this.appleOnImage = ImageCache.getImage("/images/Apple_On.png");
        this.applePositiveImage = ImageCache.getImage("/images/Apple_Positive.png");
        this.appleNegativeImage = ImageCache.getImage("/images/Apple_Negative.png");
        this.orangeNegativeImage = ImageCache.getImage("/images/Orange_Negative.png");
        this.orangeOffImage = ImageCache.getImage("/images/Orange_Off.png");
        this.orangeOnImage = ImageCache.getImage("/images/Orange_On.png");
        this.orangePositiveImage = ImageCache.getImage("/images/Orange_Positive.png");
        // Forces a load on the first entry even if the manager's day happens to equal the initial
        // sessionDay of 0.
        this.needsRefresh = true;
    }

    public final void onEnter(Hashtable parameters) {
        int newday;
        SettingsStore settings;
        Boolean bl;
        super.onEnter(parameters);
        // A change of session day since the last load forces a reload, so items from an earlier
        // day are not kept.
        if (SessionManager.getInstance().getSessionDay() != this.sessionDay) {
            this.needsRefresh = true;
        }
        setTitle(TextResources.getText("JAVA_APP_GREEN_TODAYS_SESSION"));
        if (this.needsRefresh) {
            clear();
            // After a successful load needsRefresh is false; after a failed one it stays true and
            // both arrays are empty.
            loadItems();
            // Actions are checked first, then quizzes; completed turns false at the first action
            // not done or quiz not stored.
            boolean completed = true;
            int i = this.actionItems.length - 1;
            while (true) {
                if (i < 0) {
                    i = this.quizItems.length - 1;
                    while (true) {
                        if (i < 0) {
                            break;
                        } else if (!this.quizItems[i].stored) {
                            completed = false;
                            break;
                        } else {
                            i--;
                        }
                    }
                    break;
                } else if (this.actionItems[i].done) {
                    i--;
                } else {
                    completed = false;
                    break;
                }
            }
            // Every item of the session is done: move on to the next session day
            if (completed && !this.needsRefresh) {
                // The needsRefresh test stops a failed load, whose empty arrays count as
                // completed, from advancing the day; the increment is not saved here.
                settings = SettingsStore.getInstance();
                newday = settings.getInteger("com.sonyericsson.app.greenapp.settings.SettingScreen.DATE_SESSION_DAY");
                settings.setInteger("com.sonyericsson.app.greenapp.settings.SettingScreen.DATE_SESSION_DAY", new Integer(newday + 1));
                clear();
                loadItems();
            }
        }
        bl = null;
        // Returning with the back-from-todays flag set keeps the earlier selection; any other
        // entry, including one with null parameters, selects the first open item.
        if (parameters != null) {
            bl = (Boolean) parameters.get("com.sonyericsson.app.greenapp.util.GreenAppConstants.BACK_FROM_TODAYS");
        }
        if (bl == null || !bl.booleanValue()) {
            this.busy = true;
            selectFirstOpenItem();
            this.busy = false;
        }
    }

    /**
     * Picks the first item in list order whose action is not done or whose quiz is not stored; if
     * every item is complete, the selection is left as it was.
     */
    private void selectFirstOpenItem() {
        int size = getSize();
        for (int i = 0; i < size; i++) {
            Slot slot = (Slot) getItem(i);
            Object obj = Slot.getValue(slot);
            if (!(obj instanceof Action)) {
                if (!((Quiz) obj).stored) {
                    this.selectedIndex = i;
                    return;
                }
            } else if (!((Action) obj).done) {
                this.selectedIndex = i;
                return;
            }
        }
    }

    /**
     * Counts open actions and quizzes together and returns true only for exactly one, for example
     * one open quiz and no open actions; with none open it returns false.
     */
    private boolean hasSingleIncomplete() {
        int incompleteCount = 0;
        int i = this.actionItems.length - 1;
        while (i >= 0) {
            if (!this.actionItems[i].done) {
                incompleteCount++;
            }
            i--;
        }
        int i2 = this.quizItems.length - 1;
        while (i2 >= 0) {
            if (!this.quizItems[i2].stored) {
                incompleteCount++;
            }
            i2--;
        }
        if (incompleteCount == 1) {
            return true;
        }
        return false;
    }

    /**
     * An item counts as complete when its action is done or its quiz is stored; any value that is
     * not an Action is cast to Quiz.
     */
    private static boolean isCompleted(Slot slot) {
        boolean completed = false;
        Object obj = Slot.getValue(slot);
        if (!(obj instanceof Action)) {
            Quiz quiz = (Quiz) obj;
            if (quiz.stored) {
                completed = true;
            }
        } else {
            Action action = (Action) obj;
            if (action.done) {
                completed = true;
            }
        }
        return completed;
    }

    // Moves the selection to the nearest open item in the pressed direction
    public final boolean handleKey(int code) {
        int diff;
        boolean moved = false;
        // LEFT looks for smaller x, RIGHT for larger x, UP for smaller y and DOWN for larger y.
        if (code == Canvas.LEFT || code == Canvas.RIGHT || code == Canvas.UP || code == Canvas.DOWN) {
            Slot currentSlot = (Slot) getItem(this.selectedIndex);
            // 560 is the starting limit on dx + dy, so only slots closer than that can be chosen;
            // if none qualifies, best stays the current index.
            int closest = 560;
            int best = this.selectedIndex;
            int i = getSize() - 1;
            while (true) {
                if (i < 0) {
                    break;
                }
                Slot slot = (Slot) getItem(i);
                // Distance is dx + dy between the stored positions of the two slots, which are
                // also the icons' top-left drawing points.
                int dx = Math.abs(Slot.getX(slot) - Slot.getX(currentSlot));
                int dy = Math.abs(Slot.getY(slot) - Slot.getY(currentSlot));
                if (code == Canvas.LEFT) {
                    diff = Slot.getX(currentSlot) - Slot.getX(slot);
                    // A candidate must lie at least half an apple icon's width to the left, not be
                    // the current slot and be open. Example: from (128,110) to (69,110) the diff
                    // is 59 and the distance is 59; with a 30-pixel icon, 59 >= 15, so it
                    // qualifies.
                    if (dx + dy < closest && diff >= this.appleNegativeImage.getWidth() / 2 && currentSlot != slot && !isCompleted(slot)) {
                        closest = dx + dy;
                        best = i;
                    }
                } else if (code == Canvas.RIGHT) {
                    diff = Slot.getX(slot) - Slot.getX(currentSlot);
                    if (dx + dy < closest && diff >= this.appleNegativeImage.getWidth() / 2 && currentSlot != slot && !isCompleted(slot)) {
                        closest = dx + dy;
                        best = i;
                    }
                } else if (code == Canvas.UP) {
                    // Vertical moves use half the apple icon's height as the minimum offset, for
                    // oranges as well.
                    diff = Slot.getY(currentSlot) - Slot.getY(slot);
                    if (dx + dy < closest && diff >= this.appleNegativeImage.getHeight() / 2 && currentSlot != slot && !isCompleted(slot)) {
                        closest = dx + dy;
                        best = i;
                    }
                } else if (code == Canvas.DOWN) {
                    diff = Slot.getY(slot) - Slot.getY(currentSlot);
                    if (dx + dy < closest && diff >= this.appleNegativeImage.getHeight() / 2 && currentSlot != slot && !isCompleted(slot)) {
                        closest = dx + dy;
                        best = i;
                    }
                }
                i--;
            }
            // Returns true only when the selection changed; other keys and blocked moves return
            // false.
            if (this.selectedIndex == best) {
                moved = false;
            } else {
                this.selectedIndex = best;
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Rebuilds the items for the session manager's current day: all ten positions become free, the
     * day's actions and quizzes are fetched, and each is placed at a random free position. On a
     * fetch error both arrays become empty and needsRefresh stays set, so the next entry tries
     * again.
     */
    private void loadItems() {
        this.freeSlots = new Vector();
        int i = this.nodes.length - 1;
        while (i >= 0) {
            this.freeSlots.addElement(this.nodes[i]);
            i--;
        }
        this.sessionDay = SessionManager.getInstance().getSessionDay();
        ActionDao actionDao = ServiceRegistry.getInstance().getActionDao();
        QuizDao quizDao = ServiceRegistry.getInstance().getQuizDao();
        this.actionItems = null;
        this.quizItems = null;
        try {
            this.actionItems = actionDao.findByLevel(this.sessionDay);
            this.quizItems = quizDao.findByLevel(this.sessionDay);
        } catch (AppException e) {
            e.printStackTrace();
            this.actionItems = new Action[0];
            this.quizItems = new Quiz[0];
            return;
        }
        // Actions are placed before quizzes, each array walked from its last entry to its first;
        // once ten items are placed, addRandomItem drops the rest.
        int i1 = this.actionItems.length - 1;
        while (i1 >= 0) {
            addRandomItem(this.actionItems[i1]);
            i1--;
        }
        int i2 = this.quizItems.length - 1;
        while (i2 >= 0) {
            addRandomItem(this.quizItems[i2]);
            i2--;
        }
        this.needsRefresh = false;
    }

    /**
     * Stores the item in a randomly chosen free slot and adds that slot to the list, returning
     * what addItem returns; it returns 0 without adding when ten items are already shown. Removing
     * the chosen slot from freeSlots keeps two items from sharing a position.
     */
    private synchronized int addRandomItem(Object slot) {
        Slot slot2;
        if (getSize() >= SIZE) {
            return 0;
        }
        // nextInt(n) yields 0 to n-1, so any free slot can be drawn.
        int index = this.random.nextInt(this.freeSlots.size());
        slot2 = (Slot) this.freeSlots.elementAt(index);
        this.freeSlots.removeElement(slot2);
        Slot.setValue(slot2, slot);
        return super.addItem(slot2, null);
    }

    /**
     * The selected item is always drawn "On". Otherwise, complete and correct or rewarded is
     * Positive, still open is Off, and complete but wrong is Negative.
     */
    protected final void paintItem(Graphics g, int x, int y, int width, int height, int index) {
        Slot slot = (Slot) getItem(index);
        Object o = Slot.getValue(slot);
        if (!(o instanceof Action)) {
            Quiz quiz = (Quiz) o;
            if (index == this.selectedIndex) {
                g.drawImage(this.orangeOnImage, Slot.getX(slot), Slot.getY(slot), Graphics.TOP | Graphics.LEFT);
            } else if (quiz.stored && quiz.correct) {
                g.drawImage(this.orangePositiveImage, Slot.getX(slot), Slot.getY(slot), Graphics.TOP | Graphics.LEFT);
            } else if (!quiz.stored || quiz.correct) {
                g.drawImage(this.orangeOffImage, Slot.getX(slot), Slot.getY(slot), Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(this.orangeNegativeImage, Slot.getX(slot), Slot.getY(slot), Graphics.TOP | Graphics.LEFT);
            }
        } else {
            Action action = (Action) o;
            if (index == this.selectedIndex) {
                g.drawImage(this.appleOnImage, Slot.getX(slot), Slot.getY(slot), Graphics.TOP | Graphics.LEFT);
            } else if (action.done && action.rewarded) {
                g.drawImage(this.applePositiveImage, Slot.getX(slot), Slot.getY(slot), Graphics.TOP | Graphics.LEFT);
            } else if (!action.done || action.rewarded) {
                g.drawImage(this.appleOffImage, Slot.getX(slot), Slot.getY(slot), Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(this.appleNegativeImage, Slot.getX(slot), Slot.getY(slot), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Row highlights are not drawn; the selected item shows only through its On icon in paintItem.
     */
    protected final void paintNormalRow(Graphics g, int x, int y, int width, int height) {
    }

    protected final void paintSelectedRow(Graphics g, int x, int y, int width, int height) {
    }

    /**
     * The background image is drawn at the screen origin, whatever bounds are given.
     */
    protected final void drawBackground(Graphics g, int x, int y, int width, int height) {
        g.drawImage(ImageCache.getImage("/images/todaysSessionBg.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The day number is padded to two digits, so day 7 shows as "07" and day 12 as "12", and it is
     * drawn 215 pixels right of the title's x.
     */
    protected final int drawTitle(Graphics g, int x, int y, int width, int height) {
        int titleHeight = super.drawTitle(g, x, y, width, height);
        String toWrite = new StringBuffer().append("").append(this.sessionDay).toString();
        if (toWrite.length() == 1) {
            toWrite = new StringBuffer().append("0").append(toWrite).toString();
        }
        GraphicsUtils.drawWrappedText(g, x + 215, y + 2, width - 215, titleHeight, toWrite, this.titleFont, 18, this.textColor, false);
        return titleHeight;
    }

    public void commandAction(Command c, Displayable s) {
        Slot slot;
        // Complete items do nothing on view; open ones pass the item and the single-open flag to
        // the next scene.
        if (c == this.viewCommand) {
            slot = (Slot) getItem(this.selectedIndex);
            Object obj = Slot.getValue(slot);
            if (!(obj instanceof Action)) {
                Quiz quiz = (Quiz) obj;
                if (!quiz.stored) {
                    Hashtable param = new Hashtable();
                    // A quiz opens scene 6 with the quiz and the hasSingleIncomplete result, which
                    // tells whether it is the last open item.
                    param.put("com.sonyerisson.app.greenapp.quiz.ui.QuizList.QUIZ_SELECTED", quiz);
                    param.put("com.sonyerisson.app.greenapp.action.ui.ActionList.LAST_ACTIVITY", new Boolean(hasSingleIncomplete()));
                    this.canvas.pushScene(6, param, true);
                }
            } else {
                Action action = (Action) Slot.getValue(slot);
                if (!action.done) {
                    // An action opens scene 3 with a vector of actions under the selected-action
                    // key and the same last-activity flag.
                    Hashtable params = new Hashtable();
                    Vector actions = new Vector();
                    int itemCount = getSize();
                    int i = getSelectedIndex();
                    while (i != itemCount) {
                        actions.addElement(action);
                        i++;
                    }
                    params.put("com.sonyerisson.app.greenapp.action.ui.ActionList.LAST_ACTIVITY", new Boolean(hasSingleIncomplete()));
                    params.put("com.sonyerisson.app.greenapp.action.ui.ActionList.SELECTED_ACTION", actions);
                    this.canvas.pushScene(3, params, true);
                }
            }
        } else if (c == BaseScreen.BACK_COMMAND) {
            this.canvas.popScene(null);
        }
    }
}
