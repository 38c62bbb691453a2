/*
 * Runs the game's menus as a state machine on the shared gameplay canvas. Each show method
 * rebuilds the item list, title, soft commands and the integer state, while prompts that need text
 * input or confirmation are shown as LCDUI Forms. Each paint() call draws the current screen into
 * the canvas's buffer graphics and then calls pollKeys. pollKeys reads the GameCanvas key states
 * at most every 150 ms and acts on the pending flags that commandAction sets, so most command
 * callbacks only mark work for the next poll. Almost every screen reads captions from labels, so
 * openEntry or openIndex must fill it first. A score submission starts from the name form, and
 * paint picks up its outcome while state is 15.
 */
package com.sonyericsson.app.game3d.deepabyss;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

public final class MenuScreen
  implements CommandListener {
  /**
   * Current screen: 1 is the list from showNameList, 2 the main menu, 3 settings, 4 the list from
   * showSavedList, 5 and 6 the two option lists, 7 the score table, 8 the code grid and 9 the
   * level picker. States 10, 11, 13, 14, 15, 17, 18 and 19 are Form prompts, and 0 is set by
   * startLevel and startGame. commandAction, pollKeys, activateSelected and goBack all switch on
   * it.
   */
  private int state = 0;
  /**
   * actionPending and backPending are set by commandAction and consumed by pollKeys, which runs
   * activateSelected or goBack and then clears them. exitPending, nameEntryPending and
   * detailPending are read and cleared by the per-state input handlers or the screens they open.
   */
  private boolean actionPending = false;
  private boolean backPending = false;
  private boolean exitPending = false;
  private boolean nameEntryPending = false;
  private boolean detailPending = false;
  /**
   * Two-character prefix of the chosen entry; it is the key for the midlet's stored values and is
   * passed along with a score submission.
   */
  public String selectedId;
  public String[] entryNames;
  private DeepAbyssMIDlet midlet;
  private ScoreSubmitter saveData;
  private LanguageLoader textTable;
  private GameplayCanvas screen;
  private Display display;
  private Graphics graphics;
  private Font font;
  private TextField nameField;
  private TextField passwordField;
  private Command selectCommand;
  private Command backCommand;
  private int keyStates;
  private long nextPollTime;
  private String title;
  /**
   * Captions of the current list. The activate methods compare these strings with labels to decide
   * what a selection means, and layoutItems gives each one a y in itemY.
   */
  private Vector items = new Vector();
  /**
   * Top y of each item. It is null between clearItems and layoutItems, and its length is the wrap
   * bound for up/down movement in handleMenuKeys.
   */
  private int[] itemY;
  private int selectedIndex;
  private int levelNumber = 0;
  private int itemColor;
  /**
   * One screen-wide row holding a single ARGB value; paintMenu draws it once per scan line with
   * alpha processing to shade the header band.
   */
  public int[] background;
  private int lineHeight;
  private int tableTop;
  private int listTop;
  private int screenHeight;
  private int rowCount = 5;
  private int rankColumnX;
  private int nameColumnX;
  private int scoreColumnX;
  private int levelColumnX;
  /**
   * Score rows from the midlet; showHighScores and paintMenu read the first rowCount (5) of them,
   * so the array must hold at least that many.
   */
  private ScoreEntry[] records;
  /**
   * The three characters edited on the code grid; charIndex (0..2) is the slot the next chosen
   * character goes into.
   */
  private char[] nameChars = { ' ', ' ', ' ' };
  private int charIndex;
  /**
   * 42 selectable characters; '<' and '>' are never entered but move the slot cursor in
   * handleCodeKeys.
   */
  private static final char[] ALPHABET = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 
    'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', 
    '6', '7', '8', '9', ' ', '-', '.', '!', '<', '>' };

  private int charCellWidth;
  private int charsPerRow;
  private int charRows;
  /**
   * Localised captions filled by openEntry or openIndex, and screens use fixed indexes into it.
   * labels[30] and labels[60] contain a placeholder between '<' and '>' that is replaced by a
   * number.
   */
  public String[] labels;
  /**
   * Time at which the level picker's arrows next toggle. With blinkPeriod they show for 500 ms and
   * hide for 500 ms, and cursorLeftX/cursorRightX place them beside the centred caption.
   */
  long blinkDeadline;
  int blinkPeriod = 500;
  boolean cursorVisible;
  int cursorLeftX;
  int cursorRightX;

  public MenuScreen(DeepAbyssMIDlet paramDeepAbyssMIDlet, GameplayCanvas paramGameplayCanvas, Display paramDisplay)
  {
    this.midlet = paramDeepAbyssMIDlet;
    this.screen = paramGameplayCanvas;
    this.display = paramDisplay;
    // Font.getFont(0, 0, 8) requests the system face, plain style and small size; its height
    // becomes lineHeight and so sets every row spacing.
    this.font = Font.getFont(0, 0, 8);
    this.lineHeight = this.font.getHeight();
    this.saveData = new ScoreSubmitter(paramDeepAbyssMIDlet, this);
    this.labels = new String[74];
    this.textTable = new LanguageLoader();
    this.textTable.loadLanguageList();
    this.entryNames = new String[this.textTable.languageCodes.size()];
    this.textTable.languageCodes.copyInto(this.entryNames);
    // The header band is two text lines plus 8 pixels; the list and the score table start below
    // it.
    this.tableTop = (this.lineHeight * 2 + 8);
    // All drawing goes into the canvas's buffer graphics and appears only after flushGraphics.
    this.graphics = paramGameplayCanvas.bufferGraphics;
    this.charCellWidth = 0;
    // charCellWidth becomes the widest ALPHABET glyph plus 2, so every grid cell fits any
    // character with a pixel to spare on each side.
    for (int i = ALPHABET.length - 1; i >= 0; i--) {
      this.charCellWidth = (this.charCellWidth < this.font.stringWidth(new StringBuffer().append(ALPHABET[i]).toString()) ? this.font.stringWidth(new StringBuffer().append(ALPHABET[i]).toString()) : this.charCellWidth);
    }
    this.charCellWidth += 2;
    // Non-full-screen mode keeps the soft command labels visible.
    paramGameplayCanvas.setFullScreenMode(false);
    this.background = new int[paramGameplayCanvas.getWidth()];
    for (int j = this.background.length - 1; j >= 0; j--) {
      this.background[j] = -2013265920;
    }
    System.gc();
    // Plain back command used until openEntry or openIndex rebuilds it from labels[26].
    this.backCommand = new Command("Back", 2, 0);
    paramGameplayCanvas.setCommandListener(this);
  }

  public final boolean hasText(String paramString)
  {
    return this.textTable.hasLanguage(paramString);
  }

  public final void selectByName(String paramString) {
    // Vector.indexOf gives -1 for an unknown code, and openIndex passes that on to loadStrings
    // unchanged.
    openIndex(this.textTable.languageCodes.indexOf(paramString));
  }

  public final void openEntry(String paramString) {
    // Loads the captions for a code string and rebuilds select (STOP, type 8) and back (BACK, type
    // 2) with localised labels. It keeps the first two characters as selectedId, so a shorter
    // string throws, and hands the matching code to the midlet.
    Vector localVector = this.textTable.loadLanguageStrings(paramString);
    localVector.copyInto(this.labels);
    this.selectCommand = new Command(this.labels[21], 8, 0);
    this.backCommand = new Command(this.labels[26], 2, 0);
    this.selectedId = paramString.substring(0, 2);
    this.midlet.setSessionToken((String)this.textTable.languageCodes.elementAt(this.textTable.indexOfLanguage(paramString)));
  }

  private void openIndex(int paramInt) {
    // Same work as openEntry but addressed by list position; here the select command has SCREEN
    // type 1 and selectedId comes from languageNames.
    Vector localVector = this.textTable.loadStrings(paramInt);
    localVector.copyInto(this.labels);
    this.selectCommand = new Command(this.labels[21], 1, 0);
    this.backCommand = new Command(this.labels[26], 2, 0);
    this.selectedId = ((String)this.textTable.languageNames.elementAt(paramInt)).substring(0, 2);
    this.midlet.setSessionToken((String)this.textTable.languageCodes.elementAt(paramInt));
  }

  public final void showMainMenu() { clearItems();
    // Puts the cursor back on the entry that led to the previous screen: states 9, 7, 3 and 11
    // select the level, score, settings and about rows. The default -1 becomes 0 after the shift
    // below. Example: back from the score table (7) with labels[0] listed gives 1 + 1 = 2, the
    // labels[2] row.
    switch (this.state) {
    case 9:
      this.selectedIndex = 0;
      break;
    case 7:
      this.selectedIndex = 1;
      break;
    case 11:
      this.selectedIndex = 3;
      break;
    case 3:
      this.selectedIndex = 2;
      break;
    default:
      if (this.midlet.isMusicEnabled())
        this.selectedIndex = -1;
      else
        this.selectedIndex = 0;
      break;
    }
    this.state = 2;
    this.title = "";
    // labels[0] is listed only when isMusicEnabled() is true, and adding it at the top pushes
    // every other row down by one, hence the increment.
    if (this.midlet.isMusicEnabled()) {
      addItem(this.labels[0]);
      this.selectedIndex += 1;
    }
    addItem(this.labels[1]);
    addItem(this.labels[2]);
    addItem(this.labels[3]);
    addItem(this.labels[4]);
    addItem(this.labels[5]);
    this.screen.clearCommands();
    // The exit command is created fresh here, so commandAction recognises it by its label
    // labels[5] rather than by identity.
    this.screen.addCommand(new Command(this.labels[5], 2, 0));
    this.screen.addCommand(this.selectCommand);
    this.screen.setCommandListener(this);
    layoutItems();
    System.gc(); }

  private void showSettings()
  {
    clearItems();
    // Returns the cursor to the row of the list just left: 5 to the labels[7] row, 6 to labels[14]
    // and 4 to labels[6].
    switch (this.state) {
    case 5:
      this.selectedIndex = 0;
      break;
    case 6:
      this.selectedIndex = 1;
      break;
    case 4:
      this.selectedIndex = 2;
      break;
    default:
      this.selectedIndex = 0;
    }
    this.state = 3;
    this.screen.clearCommands();
    this.screen.addCommand(this.backCommand);
    this.screen.addCommand(this.selectCommand);
    this.title = this.labels[3];
    addItem(this.labels[7]);
    addItem(this.labels[14]);
    addItem(this.labels[6]);
    layoutItems();
    System.gc();
  }

  private void showSoundSettings() {
    clearItems();
    this.state = 5;
    this.title = this.labels[7];
    addItem(this.labels[8]);
    addItem(this.labels[9]);
    layoutItems();
    // Pre-selects the current setting: true selects labels[8], which activateSoundItem maps to
    // audio mode 1, and false selects labels[9] (mode 0).
    if (this.screen.vibrationEnabled)
      this.selectedIndex = 0;
    else
      this.selectedIndex = 1;
    System.gc();
  }

  private void showSkillSettings() {
    clearItems();
    this.state = 6;
    this.title = this.labels[14];
    addItem(this.labels[12]);
    addItem(this.labels[11]);
    addItem(this.labels[10]);
    addItem(this.labels[9]);
    layoutItems();
    // Values 3, 2, 1 and 0 select rows 0 to 3, the same order in which activateSkillItem passes 3
    // down to 0 to setDifficulty. Any other value leaves selectedIndex as the previous screen left
    // it.
    if (this.screen.soundVolume == 3)
      this.selectedIndex = 0;
    else if (this.screen.soundVolume == 2)
      this.selectedIndex = 1;
    else if (this.screen.soundVolume == 1)
      this.selectedIndex = 2;
    else if (this.screen.soundVolume == 0)
      this.selectedIndex = 3;
    System.gc();
  }

  public final void showNameList() {
    clearItems();
    this.state = 1;
    this.title = "";
    for (int i = 0; i < this.entryNames.length; i++)
      addItem(this.entryNames[i]);
    layoutItems();
    this.screen.clearCommands();
    // OK-type command (4); handleCommand accepts any OK-type command as a selection, not only
    // selectCommand.
    this.screen.addCommand(new Command("OK", 4, 0));
    System.gc();
  }

  private void showSavedList() {
    clearItems();
    this.state = 4;
    this.title = this.labels[22];
    for (int i = 0; i < this.entryNames.length; i++)
      addItem(this.entryNames[i]);
    layoutItems();
    // Pre-selects the entry currently in use.
    this.selectedIndex = this.textTable.indexOfLanguage(this.selectedId);

    System.gc();
  }

  private void showLevelSelect() {
    this.selectedIndex = 0;
    // With fewer than two levels reached there is nothing to choose, so level 1 starts at once.
    if (this.midlet.highestLevel < 2) {
      startLevel(1);
      return;
    }
    // levelNumber keeps the last choice between visits; only the first visit starts at the highest
    // level reached.
    if (this.levelNumber == 0)
      this.levelNumber = this.midlet.highestLevel;
    clearItems();
    this.state = 9;
    this.screen.clearCommands();
    this.screen.addCommand(this.backCommand);
    this.screen.addCommand(this.selectCommand);
    this.title = this.labels[1];
    // Replaces the '<'..'>' placeholder of labels[60] (char codes 60 and 62) with the level number
    // padded to two digits: level 7 gives " 07" and level 12 gives " 12".
    addItem(new StringBuffer(String.valueOf(this.labels[60].substring(0, this.labels[60].indexOf(60)))).append(this.levelNumber < 10 ? " 0" : " ").append(this.levelNumber).append(this.labels[60].substring(this.labels[60].indexOf(62) + 1)).toString());
    this.blinkDeadline = System.currentTimeMillis();
    this.cursorVisible = false;
    // Each arrow sits 5 pixels beyond half the caption width, and the left one is also moved by
    // the width of "< ". Both positions are computed only here, from the caption as first built.
    this.cursorLeftX = (this.screen.getWidth() / 2 - this.font.stringWidth(new StringBuffer(String.valueOf(this.labels[60].substring(0, this.labels[60].indexOf(60)))).append(this.levelNumber < 10 ? " 0" : " ").append(this.levelNumber).append(this.labels[60].substring(this.labels[60].indexOf(62) + 1)).toString()) / 2 - this.font.stringWidth("< ") - 5);
    this.cursorRightX = (this.screen.getWidth() / 2 + this.font.stringWidth(new StringBuffer(String.valueOf(this.labels[60].substring(0, this.labels[60].indexOf(60)))).append(this.levelNumber < 10 ? " 0" : " ").append(this.levelNumber).append(this.labels[60].substring(this.labels[60].indexOf(62) + 1)).toString()) / 2 + 5);
    layoutItems();
    System.gc();
  }

  private void showAbout() {
    this.exitPending = false;
    this.state = 11;
    Form localForm = new Form(this.labels[53]);
    localForm.append(this.labels[54]);
    localForm.addCommand(this.backCommand);
    localForm.setCommandListener(this);
    this.display.setCurrent(localForm);
    System.gc();
  }

  private void showHighScores(int paramInt) {
    clearItems();
    this.state = 7;
    this.screen.clearCommands();
    this.screen.addCommand(this.backCommand);
    this.screen.addCommand(this.selectCommand);
    this.title = this.labels[2];
    addItem(new StringBuffer(String.valueOf(this.labels[47])).append(" ").append(this.labels[48]).append(" ").append(this.labels[49]).append(" ").append(this.labels[50]).toString());
    this.records = this.midlet.getHighScores();
    // hasScores turns true if any shown row has a level above 0. Only then are labels[25] and,
    // when online submission is allowed, labels[24] offered.
    boolean hasScores = false;
    int nameWidth = 0;
    int scoreWidth = 0;
    int levelWidth = 0;
    for (int i = 0; i < this.rowCount; i++) {
      // Each column width is the widest of its heading and all its cell texts, measured in the
      // current font.
      int widestName = Math.max(this.font.stringWidth(this.records[i].name), nameWidth);
      nameWidth = Math.max(this.font.stringWidth(this.labels[48]), widestName);
      int widestScore = Math.max(this.font.stringWidth(new StringBuffer().append(this.records[i].score).toString()), scoreWidth);
      scoreWidth = Math.max(this.font.stringWidth(this.labels[49]), widestScore);
      int widestLevel = Math.max(this.font.stringWidth(new StringBuffer().append(this.records[i].level).toString()), levelWidth);
      levelWidth = Math.max(this.font.stringWidth(this.labels[50]), widestLevel);
      if (this.records[i].level > 0)
        hasScores = true;
    }
    // centre the four columns on screen, 8 pixels apart
    this.rankColumnX = ((this.screen.getWidth() - (this.font.stringWidth(this.labels[47]) + nameWidth + scoreWidth + levelWidth + 24)) / 2 + this.font.stringWidth(this.labels[47]) / 2);
    // Example: screen 176, rank heading 20, columns 40, 30 and 20 wide gives a total of 134.
    // rankColumnX is 21 + 10 = 31, then 69, 112 and 145; each is an x centre because paintMenu
    // draws with anchor TOP|HCENTER (17).
    this.nameColumnX = (this.rankColumnX + this.font.stringWidth(this.labels[47]) / 2 + 8 + nameWidth / 2);
    this.scoreColumnX = (this.nameColumnX + 8 + nameWidth / 2 + scoreWidth / 2);
    this.levelColumnX = (this.scoreColumnX + 8 + scoreWidth / 2 + levelWidth / 2);
    // The second clearCommands drops the back and select commands added above. A positive paramInt
    // (a 1-based row to highlight) shows labels[27] instead of back, and commandAction treats that
    // command as back.
    this.screen.clearCommands();
    if (paramInt > 0)
      this.screen.addCommand(new Command(this.labels[27], 1, 1));
    else
      this.screen.addCommand(this.backCommand);
    if (this.midlet.isOnlineSupported() && this.midlet.isSubmitAllowed() && hasScores)
      this.screen.addCommand(new Command(this.labels[24], 1, 1));
    if (hasScores)
      this.screen.addCommand(new Command(this.labels[25], 1, 1));
    layoutItems();
    // Makes the canvas current again, since this screen is also reached from Forms.
    this.display.setCurrent(this.screen);
    // Set after layoutItems; paintMenu highlights row selectedIndex - 1, so -1 highlights nothing.
    this.selectedIndex = paramInt;
    System.gc();
  }

  private void showExitPrompt() {
    this.exitPending = false;
    this.state = 10;
    Form localForm = new Form(this.labels[28]);
    localForm.append(this.labels[29]);
    // In commandAction, labels[19] (OK) sets exitPending and labels[20] (CANCEL) sets backPending.
    localForm.addCommand(new Command(this.labels[19], 4, 0));
    localForm.addCommand(new Command(this.labels[20], 3, 0));
    localForm.setCommandListener(this);
    this.display.setCurrent(localForm);
    System.gc();
  }

  private void showNameEntry() {
    this.exitPending = false;
    this.state = 13;
    Form localForm = new Form(this.labels[33]);
    // The text above the fields is the midlet's stored value for selectedId, or labels[34] when
    // there is none.
    String str = this.midlet.getStoredValue(this.selectedId);
    if (str != null)
      localForm.append(str);
    else
      localForm.append(this.labels[34]);
    this.nameField = new TextField(this.labels[35], "", 40, 0);
    // Constraint 65536 is TextField.PASSWORD, so the second field masks its input; both fields
    // take up to 40 characters.
    this.passwordField = new TextField(this.labels[36], "", 40, 65536);
    localForm.append(this.nameField);
    localForm.append(this.passwordField);
    // commandAction tells these three apart by label: labels[27] submits, labels[4] opens
    // showSavedDetail and labels[39] returns to the score table.
    localForm.addCommand(new Command(this.labels[27], 4, 0));
    localForm.addCommand(new Command(this.labels[4], 8, 0));
    localForm.addCommand(new Command(this.labels[39], 3, 0));
    localForm.setCommandListener(this);
    this.display.setCurrent(localForm);
    System.gc();
  }

  private void showSavedDetail() {
    this.exitPending = false;
    this.state = 14;
    Form localForm = new Form(this.labels[53]);
    // The midlet's preference for selectedId, or labels[37] when none is stored.
    String str = this.midlet.getPreference(this.selectedId);
    if (str != null)
      localForm.append(str);
    else
      localForm.append(this.labels[37]);
    localForm.addCommand(this.backCommand);
    localForm.setCommandListener(this);
    this.display.setCurrent(localForm);
    System.gc();
  }

  private void showSaveForm() { this.state = 15;
    // Only a cancel command. While state is 15, paint checks saveData.state on every call and
    // replaces this form with a result screen.
    Form localForm = new Form(this.labels[43]);
    localForm.append(this.labels[44]);
    localForm.addCommand(new Command(this.labels[39], 3, 0));
    localForm.setCommandListener(this);
    this.display.setCurrent(localForm);
    System.gc(); }

  private void commitSave()
  {
    // Copies the submission results into the midlet. Settings are cleared first, then names,
    // saveData.serial, the position and, only when redirected, the new url are stored.
    // Integer.parseInt throws on a non-numeric position.
    this.midlet.clearSettings();
    this.midlet.saveNames(this.selectedId, this.saveData.loginInfo, this.saveData.helpInfo, this.saveData.moreInfo);
    this.midlet.setMaxLevel(this.saveData.serial);
    this.midlet.setLastScore(Integer.parseInt(this.saveData.position));
    if (this.saveData.redirected)
      this.midlet.setUrl(this.saveData.url);
    this.state = 17;
    Form localForm = new Form(this.labels[40]);
    // Replaces the '<'..'>' placeholder of labels[30] with the returned position.
    localForm.append(new StringBuffer(String.valueOf(this.labels[30].substring(0, this.labels[30].indexOf(60)))).append(this.saveData.position).append(this.labels[30].substring(this.labels[30].indexOf(62) + 1)).toString());
    // This STOP command labelled labels[27] goes, via actionPending and activateSelected, back to
    // the score table.
    localForm.addCommand(new Command(this.labels[27], 8, 0));
    localForm.setCommandListener(this);
    this.display.setCurrent(localForm);
    System.gc();
  }

  private void showErrorMessage() {
    this.state = 18;
    Form localForm = new Form(this.labels[41]);
    localForm.append(this.labels[31]);
    localForm.addCommand(new Command(this.labels[27], 8, 0));
    localForm.setCommandListener(this);
    this.display.setCurrent(localForm);
    System.gc();
  }

  private void showRetryPrompt() {
    this.state = 19;
    Form localForm = new Form(this.labels[42]);
    localForm.append(this.labels[38]);
    // Both commands have STOP type, so commandAction separates them by label: labels[19] reopens
    // the name form and labels[20] returns to the score table.
    localForm.addCommand(new Command(this.labels[19], 8, 0));
    localForm.addCommand(new Command(this.labels[20], 8, 0));
    localForm.setCommandListener(this);
    this.display.setCurrent(localForm);
    System.gc();
  }

  public final void showCodeEntry() {
    this.state = 8;
    this.screen.clearCommands();
    // Grid geometry: charsPerRow is how many cells fit across, and charRows is rounded up.
    // Example: width 176 with 10-pixel cells gives 17 per row, and 42 / 17 = 2 remainder 8, so 3
    // rows.
    this.charsPerRow = (this.screen.getWidth() / this.charCellWidth);
    this.charRows = (ALPHABET.length / this.charsPerRow);
    if (ALPHABET.length % this.charsPerRow != 0)
      this.charRows += 1;
    String str;
    // A saved value restores the three slots, so it must be at least three characters long.
    if ((str = this.midlet.getSavedTheme()) != null) {
      this.nameChars[0] = str.charAt(0); this.nameChars[1] = str.charAt(1); this.nameChars[2] = str.charAt(2); }
    this.charIndex = 0;
    // The only command; any command in state 8 sets actionPending, which pollKeys turns into
    // submitCode.
    this.screen.addCommand(new Command(this.labels[71], 1, 0));
    this.screen.setCommandListener(this);
  }

  private void submitCode()
  {
    this.screen.clearCommands();
    // The three slots form the code. It is stored, resumeGame is called, and the index looked up
    // for it becomes the row highlighted in the score table.
    String str = new String(this.nameChars);
    int i = this.midlet.lookupIndex(str);
    this.midlet.setSavedTheme(str);
    this.midlet.resumeGame();
    showHighScores(i);
  }

  public final void paint()
  {
    switch (this.state) {
    case 8:
      paintCodeEntry();
      break;
    case 15:
      // Polls the submission result: saveData.state 2 commits and shows the position, 3 shows an
      // error form and 4 the retry prompt. Any other value keeps the wait form.
      if (this.saveData.state == 2) {
        commitSave();
      }
      else {
        if (this.saveData.state == 3) {
          showErrorMessage();
          break;
        }
        if (this.saveData.state == 4)
          showRetryPrompt();
      }
      break;
    }

    // The menu is drawn only when the canvas is showing and the code grid is not, since the grid
    // paints itself. pollKeys still runs in every state, so flags set from Forms are handled.
    if ((this.state != 8) && (this.display.getCurrent() == this.screen)) paintMenu();
    pollKeys();
  }

  private void paintCodeEntry() {
    this.graphics.setColor(0);
    this.graphics.fillRect(0, 0, this.screen.getWidth(), this.screen.getHeight() + 1);
    drawOutlinedText(this.graphics, this.labels[15], this.screen.getWidth() / 2, 2, 17, 16759552, 0);
    drawOutlinedText(this.graphics, this.labels[70], this.screen.getWidth() / 2, 2 + this.lineHeight, 17, 16759552, 0);
    // Slot i is centred at width/2 + cellWidth * (i - 1), so slot 1 sits in the middle. Its
    // underline spans that cell inset by one pixel on the left and two on the right, in the
    // highlight colour for charIndex. Characters use anchor BOTTOM|HCENTER (33) so they rest on
    // the line.
    for (int i = 2; i >= 0; i--) {
      if (i == this.charIndex)
        this.graphics.setColor(65280);
      else
        this.graphics.setColor(16777215);
      this.graphics.drawLine(this.screen.getWidth() / 2 - this.charCellWidth * (2 - i) + 1 + this.charCellWidth / 2, 2 + 3 * this.lineHeight + this.lineHeight / 2, this.screen.getWidth() / 2 - this.charCellWidth * (2 - i) + this.charCellWidth - 2 + this.charCellWidth / 2, 2 + 3 * this.lineHeight + this.lineHeight / 2);
      drawOutlinedText(this.graphics, new StringBuffer().append(this.nameChars[i]).toString(), this.screen.getWidth() / 2 - this.charCellWidth * (1 - i), 2 + 3 * this.lineHeight + this.lineHeight / 2, 33, 16759552, 0);
    }
    this.graphics.setColor(16777215);
    // The grid starts at y = 53 with one lineHeight per row. The index check ends the last,
    // partial row at ALPHABET's end, and the cell equal to selectedIndex gets a box and the
    // highlight colour.
    for (int i = 0; i < this.charRows; i++) {
      for (int j = 0; j < this.charsPerRow; j++) {
        if (i * this.charsPerRow + j > ALPHABET.length - 1)
          break;
        if (i * this.charsPerRow + j == this.selectedIndex) {
          this.itemColor = 65280;
          this.graphics.drawRect(this.charCellWidth * j, 53 + i * this.lineHeight, this.charCellWidth, this.lineHeight);
        } else {
          this.itemColor = 16777215;
        }
        drawOutlinedText(this.graphics, new StringBuffer().append(ALPHABET[(i * this.charsPerRow + j)]).toString(), this.charCellWidth * j + this.charCellWidth / 2 + 1, 53 + i * this.lineHeight, 17, this.itemColor, 0);
      }
    }

    ((GameCanvas)this.screen).flushGraphics();
  }

  private void paintMenu() {
    // State 1 clears the screen to black. Every other state calls startFreeCamera(0L) on the
    // canvas instead and then draws the header band over it.
    if (this.state != 1)
      this.screen.startFreeCamera(0L);
    else {
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, this.screen.getWidth(), this.screen.getHeight());
    }

    if (this.state != 1) {
      this.graphics.setColor(12303291);
      this.graphics.drawLine(0, 0, this.screen.getWidth(), 0);
      // Draws the background row on each scan line from lineHeight*2+5 down to 1, between the two
      // lines at y 0 and lineHeight*2+6.
      for (int i = this.lineHeight * 2 + 5; i > 0; i--)
        this.graphics.drawRGB(this.background, 0, 0, 0, i, this.screen.getWidth(), 1, true);
      this.graphics.drawLine(0, this.lineHeight * 2 + 6, this.screen.getWidth(), this.lineHeight * 2 + 6);
      drawOutlinedText(this.graphics, this.labels[66], this.screen.getWidth() / 2, 2, 17, 16777215, 0);
      drawOutlinedText(this.graphics, this.title, this.screen.getWidth() / 2, 2 + this.lineHeight, 17, 16777215, 0);
    }

    // In state 7 the score table is drawn from records instead of the item list.
    if (this.state != 7) {
      for (int i = this.items.size() - 1; i >= 0; i--) {
        if (i == this.selectedIndex) {
          this.itemColor = 65280;
        } else {
          this.itemColor = 16777215;
        }
        drawOutlinedText(this.graphics, (String)this.items.elementAt(i), this.screen.getWidth() / 2, this.itemY[i], 17, this.itemColor, 0);
      }
      if (this.state == 9) {
        if (this.cursorVisible) {
          drawOutlinedText(this.graphics, "<", this.cursorLeftX, this.itemY[0], 20, this.itemColor, 0);
          drawOutlinedText(this.graphics, ">", this.cursorRightX, this.itemY[0], 20, this.itemColor, 0);
        }
        // Toggles arrow visibility each time blinkDeadline passes and sets the next deadline
        // blinkPeriod ahead. The arrows therefore show and hide for about 500 ms each, rounded to
        // the paint rate.
        if (System.currentTimeMillis() > this.blinkDeadline) {
          this.cursorVisible = (!this.cursorVisible);
          if (this.cursorVisible) {
            this.blinkDeadline = (System.currentTimeMillis() + this.blinkPeriod);
          }
          else {
            this.blinkDeadline = (System.currentTimeMillis() + this.blinkPeriod);
          }
        }
      }
    } else {
      drawOutlinedText(this.graphics, this.labels[47], this.rankColumnX, this.tableTop, 17, 16759552, 0);
      drawOutlinedText(this.graphics, this.labels[48], this.nameColumnX, this.tableTop, 17, 16759552, 0);
      drawOutlinedText(this.graphics, this.labels[49], this.scoreColumnX, this.tableTop, 17, 16759552, 0);
      drawOutlinedText(this.graphics, this.labels[50], this.levelColumnX, this.tableTop, 17, 16759552, 0);

      for (int i = 0; i < this.rowCount; i++) {
        if (this.selectedIndex == i + 1) {
          // time/4 + 50, masked to 0..255, goes into the green byte, so the highlighted row's
          // colour ramps up and wraps every 256 * 4 = 1024 ms.
          this.itemColor = ((int)(System.currentTimeMillis() / 4L + 50L & 0xFF) << 8);
        } else {
          this.itemColor = 16777215;
        }
        drawOutlinedText(this.graphics, Integer.toString(i + 1), this.rankColumnX, this.tableTop + this.lineHeight * (i + 1), 17, this.itemColor, 0);
        drawOutlinedText(this.graphics, this.records[i].name, this.nameColumnX, this.tableTop + this.lineHeight * (i + 1), 17, this.itemColor, 0);
        drawOutlinedText(this.graphics, Integer.toString(this.records[i].score), this.scoreColumnX, this.tableTop + this.lineHeight * (i + 1), 17, this.itemColor, 0);
        drawOutlinedText(this.graphics, Integer.toString(this.records[i].level), this.levelColumnX, this.tableTop + this.lineHeight * (i + 1), 17, this.itemColor, 0);
      }
    }

    ((GameCanvas)this.screen).flushGraphics(); }

  private void addItem(String paramString) {
    this.items.addElement(paramString);
  }

  private void layoutItems() {
    this.graphics.setFont(this.font);
    this.screenHeight = this.screen.getHeight();
    // Example: lineHeight 14 gives tableTop 36 and listTop 46, and six items end at 46 + 84 = 130,
    // so a 160-pixel screen needs no shift. The loop stops at tableTop - 1 at the highest, after
    // which a long list can still run past the bottom.
    this.listTop = (this.tableTop + 10);
    // move the list up until it fits, but never above the header
    for (; this.listTop + this.lineHeight * this.items.size() > this.screenHeight; this.listTop -= 1) {
      if (this.listTop < this.tableTop)
        break;
    }
    this.itemY = new int[this.items.size()];
    for (int i = 0; i < this.itemY.length; i++)
      this.itemY[i] = (this.listTop + i * this.lineHeight);
  }

  private void clearItems()
  {
    this.items.removeAllElements();
    this.itemY = null;
  }

  public final void commandAction(Command paramCommand, Displayable paramDisplayable)
  {
    // Form commands are built anew each time, so they are matched by label text, while
    // selectCommand and backCommand live in fields and are matched by identity. State 1 calls
    // handleCommand at once, and the main menu's exit command quits the canvas directly.
    switch (this.state) {
    case 1:
      handleCommand(paramCommand);
      break;
    case 2:
      if (paramCommand.getLabel().equals(this.labels[5])) {
        this.screen.quit();
      }
      else if (paramCommand == this.selectCommand) {
        this.actionPending = true;
      }
      else if (paramCommand == this.backCommand) {
        this.backPending = true;
      }
      break;
    case 10:
      if (paramCommand.getLabel().equals(this.labels[19]))
        this.exitPending = true;
      else
        this.backPending = true;
      break;
    case 13:
      if (paramCommand.getLabel().equals(this.labels[39]))
        this.backPending = true;
      else if (paramCommand.getLabel().equals(this.labels[4]))
        this.detailPending = true;
      else if (paramCommand.getLabel().equals(this.labels[27]))
        this.actionPending = true;
      break;
    case 15:
      this.backPending = true;
      break;
    case 16:
    case 17:
    case 18:
      if (paramCommand.getLabel().equals(this.labels[27]))
        this.actionPending = true;
      break;
    case 19:
      if (paramCommand.getLabel().equals(this.labels[19])) {
        this.actionPending = true;
      }
      else if (paramCommand.getLabel().equals(this.labels[20]))
        this.backPending = true;
      break;
    // In the score table, labels[27] acts as back, labels[25] leads to the state 10 prompt via
    // exitPending and labels[24] leads to the name form via nameEntryPending.
    case 7:
      if (paramCommand.getLabel().equals(this.labels[27]))
        this.backPending = true;
      else if (paramCommand.getLabel().equals(this.labels[25]))
        this.exitPending = true;
      else if (paramCommand.getLabel().equals(this.labels[24]))
        this.nameEntryPending = true;
      else if (paramCommand == this.backCommand)
        this.backPending = true;
      break;
    case 8:
      this.actionPending = true;
      break;
    case 3:
    case 4:
    case 5:
    case 6:
    case 9:
    case 12:
    default:
      if (paramCommand == this.selectCommand)
        this.actionPending = true;
      else if (paramCommand == this.backCommand) {
        this.backPending = true;
      }
      break;
    }
  }

  private void handleCommand(Command paramCommand) {
    // A selection in state 1 loads the chosen entry and stops with no commands. In state 4 it
    // loads the entry, restores back and select, and goes on to showSettings, which is also where
    // the back command leads. Other commands and states do nothing.
    if ((paramCommand == this.selectCommand) || (paramCommand.getCommandType() == 4)) {
      if (this.state == 1) {
        openIndex(this.selectedIndex);
        this.screen.clearCommands();
        return;
      }if (this.state == 4) {
        openIndex(this.selectedIndex);
        this.screen.clearCommands();
        this.screen.addCommand(this.backCommand);
        this.screen.addCommand(this.selectCommand);
      } else {
        return;
      }
    } else if (paramCommand != this.backCommand) {
      return;
    }

    showSettings();
    this.display.setCurrent(this.screen);
  }

  private void pollKeys()
  {
    // At most one poll per 150 ms, so a held key moves the cursor about 6 to 7 times a second.
    if (System.currentTimeMillis() < this.nextPollTime) {
      return;
    }
    this.keyStates = ((GameCanvas)this.screen).getKeyStates();
    switch (this.state) {
    case 7:
      handleScoreInput();
      break;
    case 9:
      handleLevelKeys();
      break;
    case 8:
      handleCodeKeys();
      break;
    case 13:
      handleNameEntryInput();
      break;
    case 14:
      break;
    case 10:
      handleExitInput();
      break;
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 11:
    case 12:
    default:
      handleMenuKeys();
    }

    // Flags are handled after the key handler and so see any state it set. After the name form
    // submits, actionPending is still true, and activateSelected runs for state 15, which has no
    // case, before the flag is cleared.
    if (this.actionPending) {
      activateSelected();
      this.actionPending = false;
    }
    if (this.backPending) {
      goBack();
      this.backPending = false;
    }
    this.nextPollTime = (System.currentTimeMillis() + 150L);
  }

  private void handleMenuKeys() {
    // UP_PRESSED (0x2) moves up and wraps to the last item, DOWN_PRESSED (0x40) wraps forward by
    // modulo and FIRE_PRESSED (0x100) activates at once. itemY must already be laid out.
    if ((this.keyStates & 0x2) != 0) {
      this.selectedIndex -= 1;
      if (this.selectedIndex < 0) {
        this.selectedIndex = (this.itemY.length - 1);
      }
    }
    if ((this.keyStates & 0x40) != 0) {
      this.selectedIndex = ((this.selectedIndex + 1) % this.itemY.length);
    }
    if ((this.keyStates & 0x100) != 0) {
      activateSelected();
    }
  }

  private void handleLevelKeys() {
    // LEFT_PRESSED (0x4) and RIGHT_PRESSED (0x20) step through 1..highestLevel with wrap-around:
    // with highestLevel 5, left from 1 gives 5 and right from 5 gives 1. Only the caption is
    // rebuilt; the single itemY entry still applies.
    if ((this.keyStates & 0x4) != 0) {
      this.levelNumber -= 1;
      if (this.levelNumber < 1) {
        this.levelNumber = this.midlet.highestLevel;
      }
      this.items.removeAllElements();
      addItem(new StringBuffer(String.valueOf(this.labels[60].substring(0, this.labels[60].indexOf(60)))).append(this.levelNumber < 10 ? " 0" : " ").append(this.levelNumber).append(this.labels[60].substring(this.labels[60].indexOf(62) + 1)).toString());
    }

    if ((this.keyStates & 0x20) != 0) {
      this.levelNumber += 1;
      if (this.levelNumber > this.midlet.highestLevel) {
        this.levelNumber = 1;
      }
      this.items.removeAllElements();
      addItem(new StringBuffer(String.valueOf(this.labels[60].substring(0, this.labels[60].indexOf(60)))).append(this.levelNumber < 10 ? " 0" : " ").append(this.levelNumber).append(this.labels[60].substring(this.labels[60].indexOf(62) + 1)).toString());
    }

    if ((this.keyStates & 0x100) != 0)
      activateSelected();
  }

  private void handleCodeKeys()
  {
    // Left and right step through ALPHABET in reading order and wrap at both ends.
    if ((this.keyStates & 0x4) != 0) {
      this.selectedIndex -= 1;
      if (this.selectedIndex < 0) {
        this.selectedIndex = (ALPHABET.length - 1);
      }
    }
    if ((this.keyStates & 0x20) != 0) {
      this.selectedIndex += 1;
      if (this.selectedIndex > ALPHABET.length - 1) {
        this.selectedIndex = 0;
      }
    }
    // Up wraps to the same column in the last row, clamped to the last character. With 17 per row,
    // index 3 gives -14, back to 3, then 2*17 + 3 = 37; index 10 gives 44, which is clamped to 41.
    if ((this.keyStates & 0x2) != 0) {
      this.selectedIndex -= this.charsPerRow;
      if (this.selectedIndex < 0) {
        this.selectedIndex += this.charsPerRow;
        this.selectedIndex = ((this.charRows - 1) * this.charsPerRow + this.selectedIndex % this.charsPerRow);
        if (this.selectedIndex > ALPHABET.length - 1)
          this.selectedIndex = (ALPHABET.length - 1);
      }
    }
    // Down past the end wraps to the same column in the top row: 37 + 17 = 54 is too large, so the
    // result is 37 % 17 = 3.
    if ((this.keyStates & 0x40) != 0) {
      this.selectedIndex += this.charsPerRow;
      if (this.selectedIndex > ALPHABET.length - 1) {
        this.selectedIndex -= this.charsPerRow;
        this.selectedIndex %= this.charsPerRow;
      }
    }
    // Fire on '<' or '>' moves the slot cursor within 0..2. Any other character is written into
    // the current slot and the cursor advances; once on slot 2 it stays there, so later picks
    // overwrite the last slot.
    if ((this.keyStates & 0x100) != 0)
      if (ALPHABET[this.selectedIndex] == '<') {
        this.charIndex -= 1;
        if (this.charIndex < 0)
          this.charIndex = 0;
      }
      else if (ALPHABET[this.selectedIndex] == '>') {
        this.charIndex += 1;
        if (this.charIndex > 2)
          this.charIndex = 2;
      }
      else {
        this.nameChars[this.charIndex] = ALPHABET[this.selectedIndex];
        if (this.charIndex < 2)
          this.charIndex += 1;
      }
  }

  private void handleScoreInput() {
    // exitPending here comes from labels[25] and opens the state 10 prompt, which clears it. In
    // that prompt the same flag, now set by labels[19], is handled by handleExitInput.
    if (this.exitPending) {
      showExitPrompt();
    }
    else if (this.nameEntryPending) {
      this.nameEntryPending = false;
      showNameEntry();
    }
    else if ((this.keyStates & 0x100) != 0)
      showMainMenu();
  }

  private void handleExitInput()
  {
    if (this.exitPending) {
      this.midlet.releaseResources();
      this.exitPending = false;
      this.display.setCurrent(this.screen);
      showHighScores(-1);
    }
  }

  private void handleNameEntryInput()
  {
    if (this.detailPending) {
      this.detailPending = false;
      showSavedDetail();
    }
    else if (this.actionPending) {
      // Starts the submission with the records, the midlet's url, both field texts and selectedId,
      // then shows the wait form whose outcome paint watches.
      this.saveData.serial = this.midlet.getPlayerName();
      this.saveData.submitScore(this.records, this.midlet.getUrl(), this.nameField.getString(), this.passwordField.getString(), this.selectedId);
      showSaveForm();
    }
  }

  private void activateSelected() {
    switch (this.state) {
    case 2:
      activateMenuItem();
      break;
    case 3:
      activateSettingItem();
      break;
    case 4:
    case 1:
      handleCommand(this.selectCommand);
      break;
    case 9:
      startLevel(this.levelNumber);
      break;
    case 5:
      activateSoundItem();
      break;
    case 6:
      activateSkillItem();
      break;
    case 8:
      submitCode();
      break;
    case 19:
      showNameEntry();
      break;
    // States 16 to 18 are result screens whose command returns to the score table without a
    // highlight.
    case 16:
    case 17:
    case 18:
      showHighScores(-1);
    }
  }

  private void goBack()
  {
    switch (this.state) {
    case 1:
      break;
    case 2:
      this.screen.quit();
      break;
    case 4:
      handleCommand(this.backCommand);
      break;
    case 3:
      showMainMenu();
      break;
    case 5:
    case 6:
      showSettings();
      break;
    case 7:
      showMainMenu();
      break;
    case 9:
      showMainMenu();
      break;
    case 11:
      this.midlet.resumeGame();
      break;
    // State 10 calls resumeGame and then, having no break, continues into the score-table case
    // shared with 13 and 19.
    case 10:
      this.midlet.resumeGame();
    case 13:
    case 19:
      showHighScores(-1);
      break;
    case 15:
      // State 15 only calls saveData.cancel(). State 14 reopens the name form.
      this.saveData.cancel();
      break;
    case 14:
      showNameEntry();
    case 12:
    }
  }

  private void activateMenuItem() {
    // A selection is matched by caption rather than index because the labels[0] row may be absent,
    // which shifts every position.
    if (this.labels[0].equals(this.items.elementAt(this.selectedIndex)))
      startGame();
    else if (this.labels[1].equals(this.items.elementAt(this.selectedIndex)))
      showLevelSelect();
    else if (this.labels[2].equals(this.items.elementAt(this.selectedIndex)))
      showHighScores(-1);
    else if (this.labels[3].equals(this.items.elementAt(this.selectedIndex)))
      showSettings();
    else if (this.labels[4].equals(this.items.elementAt(this.selectedIndex)))
      showAbout();
    else if (this.labels[5].equals(this.items.elementAt(this.selectedIndex)))
      this.screen.quit();
  }

  private void activateSettingItem()
  {
    if (this.labels[7].equals(this.items.elementAt(this.selectedIndex)))
      showSoundSettings();
    else if (this.labels[14].equals(this.items.elementAt(this.selectedIndex)))
      showSkillSettings();
    else if (this.labels[6].equals(this.items.elementAt(this.selectedIndex))) {
      showSavedList();
    }
  }

  private void activateSoundItem() {
    // An unknown caption returns without leaving the list; a recognised one applies its value and
    // goes back to settings.
    if (this.labels[8].equals(this.items.elementAt(this.selectedIndex)))
      this.midlet.setAudioMode(1);
    else if (this.labels[9].equals(this.items.elementAt(this.selectedIndex)))
      this.midlet.setAudioMode(0);
    else {
      return;
    }
    showSettings();
  }

  private void activateSkillItem()
  {
    if (this.labels[12].equals(this.items.elementAt(this.selectedIndex)))
      this.midlet.setDifficulty(3);
    else if (this.labels[11].equals(this.items.elementAt(this.selectedIndex)))
      this.midlet.setDifficulty(2);
    else if (this.labels[10].equals(this.items.elementAt(this.selectedIndex)))
      this.midlet.setDifficulty(1);
    else if (this.labels[9].equals(this.items.elementAt(this.selectedIndex)))
      this.midlet.setDifficulty(0);
    else {
      return;
    }
    showSettings();
  }

  private void startLevel(int paramInt)
  {
    // Leaves the menus: state 0 and an empty list, after which the midlet handles the chosen
    // level.
    this.state = 0;
    clearItems();
    this.midlet.showMode(paramInt);
  }

  private void startGame() {
    this.state = 0;
    clearItems();
    this.midlet.showPaused();
  }

  // draws the text in the outline colour around the position, then in the fill colour on top
  private static void drawOutlinedText(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5) {
    paramGraphics.setColor(paramInt5);
    // paramInt3 is the LCDUI anchor; callers pass 17 (TOP|HCENTER), 33 (BOTTOM|HCENTER) or 20
    // (TOP|LEFT), and the four offset copies use it too so the outline lines up.
    paramGraphics.drawString(paramString, paramInt1 - 1, paramInt2, paramInt3);
    paramGraphics.drawString(paramString, paramInt1 + 1, paramInt2, paramInt3);
    paramGraphics.drawString(paramString, paramInt1, paramInt2 - 1, paramInt3);
    paramGraphics.drawString(paramString, paramInt1, paramInt2 + 1, paramInt3);
    paramGraphics.setColor(paramInt4);
    paramGraphics.drawString(paramString, paramInt1, paramInt2, paramInt3);
  }
}
