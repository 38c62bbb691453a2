/*
 * Runs the game's menus as a state machine in which the state field decides what is shown, how
 * keys are read and what select and back do. List screens, the score table and the initials grid
 * are painted by hand on the shared GameScreen, while notices, confirmations, login, upload
 * progress and results are LCDUI Forms set on the Display. commandAction only raises request
 * flags. update paints the current screen, then pollInput runs at most every 150 ms, calls the
 * state's key handler and passes pending flags to activate or goBack. Every screen reads localized
 * text from strings, so a language must be applied first.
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

public class GameSettings implements CommandListener
{

  //menu state
  private int state                        = STATE_NONE;
  /**
   * Values for the state field, which starts at STATE_NONE. Each show method sets its own value,
   * and commandAction, update, pollInput, activate and goBack all switch on it, so a new screen
   * needs a value here and cases in those switches.
   */
  private static final int STATE_NONE          = 0;
  private static final int STATE_LANGUAGE      = 1;
  private static final int STATE_MAIN          = 2;
  private static final int STATE_OPTIONS       = 3;
  private static final int STATE_LEVEL_SELECT  = 4;
  private static final int STATE_SOUND         = 5;
  private static final int STATE_MUSIC         = 6;
  private static final int STATE_SCORES        = 7;
  private static final int STATE_NAME_ENTRY    = 8;
  private static final int STATE_LEVEL_PICK    = 9;
  private static final int STATE_CONFIRM      = 10;
  private static final int STATE_NOTICE      = 11;
  private static final int STATE_HELP      = 12;
  private static final int STATE_LOGIN      = 13;
  private static final int STATE_ACCOUNT      = 14;
  private static final int STATE_UPLOAD      = 15;
  private static final int STATE_ABOUT      = 16;
  private static final int STATE_SAVED      = 17;
  private static final int STATE_FAIL      = 18;
  private static final int STATE_CLEAR      = 19;

  // Key codes
  public static final int EVENT_ONE      = -6;
  public static final int EVENT_TWO      = -7;
  /**
   * Only EVENT_BACK is checked in this class: onKeyEvent turns it into a back request.
   */
  public static final int EVENT_BACK     = -11;
  public static final int EVENT_THREE    = -8;

  // Action flags
  private boolean selectRequested  = false;
  /**
   * Request flags are set by commandAction and onKeyEvent and consumed later by pollInput, so a
   * soft-key press is acted on during the next update rather than inside the listener. Select and
   * back are cleared right after activate and goBack run; confirm, login and account are cleared
   * by the methods that act on them.
   */
  private boolean backRequested    = false;
  private boolean confirmRequested = false;
  private boolean loginRequested   = false;
  private boolean accountRequested = false;

  // Language-related fields
  public String languageCode;
  /**
   * Display names of the available languages, copied from the reader's languageNames in the
   * constructor, so a position in this array is also a valid index for applyLanguageAt.
   */
  public String[] languageList;

  private DeepAbyssMIDlet midlet;
  /**
   * Performs the score upload; update polls its state field, and showSaved reads the results it
   * leaves in its public fields.
   */
  private HttpRequestTask loginTask;
  private LanguageFileReader languageReader;

  /**
   * Canvas that list screens and the name grid are drawn on; its key states feed pollInput, and
   * each hand-drawn screen replaces its command set.
   */
  private GameScreen       screen;
  private Display          display;
  /**
   * Taken from screen.graphics in the constructor and again at the start of each update, so
   * drawing done in update uses the canvas's current Graphics.
   */
  private Graphics         graphics;
  /**
   * Small plain system font; its height sets lineHeight, and its glyph widths set charCellWidth
   * and the score column positions.
   */
  private Font             font;

  /**
   * Created anew by each showLogin; handleLoginKeys reads both fields when the login is submitted.
   */
  private TextField        nameField;
  private TextField        passwordField;

  /**
   * Null until a language is applied, then rebuilt with a localized label. commandAction and
   * handleCommand compare it by identity, so a screen must add this exact instance for select to
   * be recognized.
   */
  private Command          selectCommand;
  /**
   * Starts as an unlocalized "Back" command so the listener has something before any language is
   * chosen; replaced by a CANCEL-labelled one once a language is applied.
   */
  private Command          backCommand;

  /**
   * Latest bit mask from screen.getKeyStates, tested by the per-state key handlers.
   */
  private int              keyStates;
  /**
   * Earliest time pollInput will read keys again; a held key therefore repeats about every
   * INPUT_DELAY_MS.
   */
  private long             nextInputTime;

  private static final int INPUT_DELAY_MS = 150;
  /**
   * Second title-bar line drawn by drawScreen under the HEADER string; empty for the main menu and
   * the language list.
   */
  private String           header;
  /**
   * Texts of the visible list in display order; after layoutItems, itemY holds the y position of
   * each item at the same index.
   */
  private Vector           items         = new Vector();
  private int[]            itemY;
  /**
   * Shared cursor whose meaning depends on state: an index into items for list screens, the
   * 1-based rank of the highlighted row on the score table (0 or -1 highlights nothing), and an
   * index into ALPHABET during name entry.
   */
  private int              selected;
  /**
   * Depth shown in the depth picker. 0 means not yet chosen, in which case showLevelPick starts it
   * at midlet.depth; afterwards it keeps the last value between visits.
   */
  private int              selectedDepth = 0;
  /**
   * Color of the most recent list text. The depth picker's arrows reuse it, and because items are
   * drawn from last to first it ends as item 0's color.
   */
  private int              drawColor;
  /**
   * One screen-wide row of 0x88000000 pixels (black with alpha 0x88 in ARGB), blended line by line
   * over the title bar by drawScreen.
   */
  public int[]             gradient;
  /**
   * Font height; every row spacing in this class is a multiple of it.
   */
  private int              lineHeight;
  private static final int ROW_PAD   = 10;
  /**
   * Top of the list area, 2 * lineHeight + 8, just under the two-line title bar; with a 15-pixel
   * font it is 38.
   */
  private int              listTop;
  /**
   * The first item's y, computed by layoutItems starting from listTop + ROW_PAD.
   */
  private int              listStartY;
  private int              screenBottom;
    /**
     * Time at which the depth picker's arrows next toggle; blinkOn says whether they are drawn,
     * and blinkInterval is the toggle period in milliseconds.
     */
    long blinkTime;
    int blinkInterval = 500;
    boolean blinkOn;
    /**
     * X positions where the depth picker draws its < and > markers, set by showLevelPick from the
     * width of the depth text.
     */
    int leftArrowX;
    int rightArrowX;
  // High-score screen layout
  private int              scoreRows = 5;
  /**
   * Horizontal gap between score columns; it is also part of listTop.
   */
  private static final int UNUSED_MARGIN  = 8;
  // X positions for each of the four score columns.
  private int              colRankX;
  private int extraPadding;
  private int              colNameX;
  private int              colHighX;
  private int              colLevelX;
  /**
   * Score rows from midlet.getScores. showScores and drawScreen read the first scoreRows (5) of
   * them, and handleLoginKeys passes the array to the upload task.
   */
  private NamedRange[] entries;

  // Name entry screen (three-letter initials)
  // A 3-character array. Each character represents a cell. Initially, they are set to 'space'.
  private char[]           nameChars     = {' ',' ',' '};
  /**
   * Which of the three nameChars cells the next chosen character goes into, shown underlined in
   * green. The '<' and '>' entries at the end of ALPHABET move it instead of being stored.
   */
  private int              charIndex;	//charcter index 0, 1, or 2
  // Characters that can be selected
  private static final char[] ALPHABET    = {
          'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
          'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
          '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' ', '-', '.', '!', '<', '>'
  };
  //the widthof the alphabet character
  private int              charCellWidth;
  /**
   * Grid geometry for name entry, set by showNameEntry: charsPerRow is screen width /
   * charCellWidth, and rowCount is ALPHABET.length (42) divided by it, rounded up.
   */
  private int              charsPerRow;	//NO. of chars in each row
  //number of rows in the menu.
  //calculated from alphabet_length/no. of chars in each row.
  private int              rowCount;
  // Current language strings
  public String[] strings;

  /**
   * Indices into strings for each localized text, in the order the loaded Vector supplies them.
   * Some methods index slots by literal number instead; for example, showUpload uses 43 and 44,
   * the values of UPLOAD_TITLE and UPLOAD_BODY.
   */
  public static final int CONTINUE_GAME         = 0; 
  public static final int START_LEVEL           = 1;
  public static final int SCORES                = 2;
  public static final int OPTIONS               = 3;
  public static final int HELP                  = 4;
  public static final int BACK                  = 5;
  public static final int LEVEL_SELECT          = 6;
  public static final int SOUND_MENU            = 7;
  public static final int SOUND_ON              = 8;
  public static final int SOUND_OFF             = 9;
  public static final int MUSIC_LOW             = 10;
  public static final int MUSIC_MID             = 11;
  public static final int MUSIC_HIGH            = 12;
  public static final int UNUSED_13             = 13;
  public static final int MUSIC_MENU            = 14;
  public static final int NAME_TITLE            = 15;
  public static final int UNUSED_16             = 16;
  public static final int UNUSED_17             = 17;
  public static final int UNUSED_18             = 18;
  public static final int YES                   = 19;
  public static final int NO                    = 20;
  public static final int SELECT                = 21;
  public static final int LEVELS_TITLE          = 22;
  public static final int UNUSED_23             = 23;
  public static final int SAVE                  = 24;
  public static final int UPLOAD                = 25;
  public static final int CANCEL                = 26;
  public static final int OK                    = 27;
  public static final int CONFIRM_TITLE         = 28;
  public static final int CONFIRM_BODY          = 29;
  public static final int SAVED_BODY            = 30;
  public static final int FAIL_BODY             = 31;
  public static final int UNUSED_32             = 32;
  public static final int LOGIN_TITLE           = 33;
  public static final int LOGIN_EMPTY           = 34;
  public static final int LOGIN_NAME            = 35;
  public static final int LOGIN_PASSWORD        = 36;
  public static final int ACCOUNT_EMPTY         = 37;
  public static final int CLEAR_BODY            = 38;
  public static final int CLOSE                 = 39;
  public static final int SAVED_TITLE           = 40;
  public static final int FAIL_TITLE            = 41;
  public static final int CLEAR_TITLE           = 42;
  public static final int UPLOAD_TITLE          = 43;
  public static final int UPLOAD_BODY           = 44;
  public static final int ABOUT_TITLE           = 45;
  public static final int ABOUT_BODY            = 46;
  public static final int COL_RANK              = 47;
  public static final int COL_NAME              = 48;
  public static final int COL_SCORE             = 49;           //final score
  public static final int COL_LEVEL             = 50;           //level final
  public static final int UNUSED_51             = 51;
  public static final int UNUSED_52             = 52;
  public static final int NOTICE_TITLE          = 53;
  public static final int NOTICE_BODY           = 54;
  public static final int UNUSED_55             = 55;
  public static final int UNUSED_56             = 56;
  public static final int UNUSED_57             = 57;
  public static final int UNUSED_58             = 58;
  public static final int UNUSED_59             = 59;
  public static final int DEPTH_FORMAT          = 60;
  public static final int UNUSED_61             = 61;
  public static final int UNUSED_62             = 62;
  public static final int HELP_BODY             = 63;
  public static final int UNUSED_64             = 64;
  public static final int UNUSED_65             = 65;
  public static final int HEADER                = 66;
  public static final int UNUSED_67             = 67;
  public static final int UNUSED_68             = 68;
  public static final int UNUSED_69             = 69;
  public static final int ENTER_NAME            = 70;
  public static final int DONE                  = 71;
  public static final int UNUSED_72             = 72;
  public static final int UNUSED_73             = 73;
  public static final int UNUSED_74             = 74;

  /**
   * The screen's graphics must already exist, because it is cached here and used by layoutItems
   * before the first update. No localized strings exist yet, so a language must be applied before
   * any screen that reads strings is shown.
   */
  public GameSettings(DeepAbyssMIDlet midlet, GameScreen screen, Display display)
  {
    this.midlet = midlet;
    this.screen = screen;
    this.display = display;
    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.lineHeight = this.font.getHeight();
    // The upload task is given both the MIDlet and this object.
    this.loginTask = new HttpRequestTask(midlet, this);
    // Filled by copyInto when a language is applied; until then every slot is null.
    this.strings = new String[74];
    this.languageReader = new LanguageFileReader();
    this.languageReader.loadLanguageList();
    // Sized from the reader's name Vector and filled with copyInto, so languageList lines up index
    // for index with languageNames.
    this.languageList = new String[this.languageReader.languageNames.size()];
    this.languageReader.languageNames.copyInto(this.languageList);
    // Room for the two text lines of the title bar, plus UNUSED_MARGIN pixels.
    this.listTop = this.lineHeight * 2 + UNUSED_MARGIN;
    this.graphics = screen.graphics;
    int i;
    // Character cell size, includes a fixed 2-pixel margin around each glyph.
    this.charCellWidth = 0;
    // Finds the widest glyph in ALPHABET so every grid cell fits any character; with a widest
    // glyph of 8 pixels, cells become 10 wide after the 2 added below.
    for(i=ALPHABET.length-1; i>=0; i--)
    {
      this.charCellWidth = (this.charCellWidth<this.font.stringWidth(""+ALPHABET[i]))? this.font.stringWidth(""+ALPHABET[i]):this.charCellWidth;
    }
    this.charCellWidth += 2;
    // Disable full screen mode
    screen.setFullScreenMode(false);
    // Semi-transparent black row used for the title bar background
    this.gradient = new int[screen.getWidth()];
    // Every pixel of the row gets the same ARGB value, so the band is a flat semi-transparent
    // black rather than a fade.
    for(i=this.gradient.length-1; i>=0; i--)
    {
      this.gradient[i] = 0x88000000;
    }
    //memory housekeep
    System.gc();
    // Set up the default Back command.
    this.backCommand = new Command("Back", Command.BACK, 0);
    // Registers this object for the canvas's commands; later screens add and remove commands on
    // the canvas.
    screen.setCommandListener(this);
  }

  public boolean hasLanguage(String code)
  {
    return this.languageReader.hasLanguage(code);
  }

  /**
   * Looks the argument up in languageNames (the display names, not the codes) and applies that
   * entry; a value not in the Vector gives indexOf's -1.
   */
  public void selectLanguage(String code)
  {
    this.applyLanguageAt(this.languageReader.languageNames.indexOf(code));
  }

  /**
   * Applies a language chosen by code rather than by list position: strings come from
   * loadTranslations(code), and the MIDlet receives the display name at indexOfLanguage(code).
   * Unlike applyLanguageAt, this creates selectCommand as an ITEM command.
   */
  public void applyLanguage(String languageCode)
  {
    // copyInto writes element i to strings[i], so the loaded Vector must follow the index
    // constants and hold no more than strings.length entries.
    this.languageReader.loadTranslations(languageCode).copyInto(this.strings);
    // Load menu-language strings.
    this.selectCommand = new Command(this.strings[SELECT], Command.ITEM, 0);
    // The next lines keep only the first two characters of the code, so a code shorter than two
    // characters makes substring throw. They then report the matching display name to the MIDlet.
    this.backCommand = new Command(this.strings[CANCEL], Command.BACK, 0);
    // Remember the 2-letter language code.
    this.languageCode = languageCode.substring(0, 2);
    // Pass the selected language entry to the MIDlet.
    this.midlet.setLanguage((String)this.languageReader.languageNames.elementAt(this.languageReader.indexOfLanguage(languageCode)));
  }

  /**
   * Change to specific language.
   * @param index language index
   */
  private void applyLanguageAt(int index)
  {
    // Same copy as in applyLanguage, but by list position, so index must be valid in both
    // languageNames and languageCodes, which are read below.
    this.languageReader.loadStrings(index).copyInto(this.strings);
    // Load menu-language strings.
    this.selectCommand = new Command(this.strings[SELECT], Command.SCREEN, 0);
    // Back is relabelled with the localized CANCEL text.
    this.backCommand = new Command(this.strings[CANCEL], Command.BACK, 0);
    // Remember the 2-letter language code.
    this.languageCode = ((String)this.languageReader.languageCodes.elementAt(index)).substring(0, 2);
    // Pass the selected language entry to the MIDlet.
    this.midlet.setLanguage((String)this.languageReader.languageNames.elementAt(index));
  }

  /**
   * Rebuilds the main menu with the cursor on the entry for the screen being left, which it reads
   * from state before overwriting it. The positions assume a list without CONTINUE and are shifted
   * by one when a saved game puts CONTINUE at index 0.
   */
  public void showMainMenu()
  {
    this.clearItems();
    switch(this.state)
    {
      case STATE_SCORES:
        // Returned from the high-score screen (select "Scores").
        this.selected = 1;
        break;
      case STATE_OPTIONS:
        // Returned from the options root menu (select "Options").
        this.selected = 2;
        break;
      case STATE_NOTICE:
        // Returned from the Help screen (select "HELP").
        this.selected = 3;
        break;
      case STATE_LEVEL_PICK:
        // Returned from level/depth selection (select "Select Start Level" item).
        this.selected = 0;
        break;
      default:
        // Default startup main menu
        // If an in-progress game exists, put the cursor on "CONTINUE".
        if(this.midlet.hasSavedGame())
        {
          // With a saved game, -1 becomes 0 after the increment below, landing on CONTINUE.
          // Returning from scores gives 1, then 2, which is SCORES when CONTINUE comes first.
          this.selected = -1;
          break;
        }
        this.selected = 0;
    }
    // State changes only after the switch, because the switch reads the previous state.
    this.state = STATE_MAIN;
    this.header = "";
    // Build the main-menu items from localized strings.
    if(this.midlet.hasSavedGame())
    {
      // CONTINUE goes first, so every later item's index is one higher than without a saved game.
      this.addItem(this.strings[CONTINUE_GAME]);
      // Have option to Continue the mission
      this.selected++;
    }
      // This order fixes the indices the switch above assumes: START_LEVEL 0, SCORES 1, OPTIONS 2,
      // HELP 3, BACK 4.
      addItem(strings[START_LEVEL]);
      addItem(strings[SCORES]);
      addItem(strings[OPTIONS]);
      addItem(strings[HELP]);
      addItem(strings[BACK]);
      // Install commands for main menu
      screen.clearCommands();
      // This back command carries the BACK label; commandAction in STATE_MAIN tests that label
      // first and exits the game.
      screen.addCommand(new Command(strings[BACK], Command.BACK, 0));
      screen.addCommand(selectCommand);
      screen.setCommandListener(this);
    // Layout
    this.layoutItems();
    //memory housekeep
    System.gc();
  }

  /**
   * Shows the sound, music and level-select entries with the cursor on the submenu just left. Back
   * here goes through commandAction's default branch to goBack, which returns to the main menu.
   */
  public void showOptions()
  {
    this.clearItems();
    // Determine the chosen menu depending on which submenu you return from.
    switch(this.state)
    {
      //if it's from Music Menu
      case STATE_MUSIC:       
        // Returned from music options menu.
        this.selected = 1;
        break;
      case STATE_SOUND:
        // Returned from sound options menu.
        this.selected = 0;
        break;
      //if it's from level select
      case STATE_LEVEL_SELECT:
        // Returned from level-select menu.
        this.selected = 2;
        // Index 2 is LEVEL_SELECT, the third item added below.
        break;
      default:
        // First time entering the options menu default to “Sound Effects.”
        this.selected = 0;
    }
    this.state = STATE_OPTIONS;
    this.screen.clearCommands();
    this.screen.addCommand(this.backCommand);
    this.screen.addCommand(this.selectCommand);
    this.header = this.strings[OPTIONS];
    this.addItem(this.strings[SOUND_MENU]);
    this.addItem(this.strings[MUSIC_MENU]);
    this.addItem(this.strings[LEVEL_SELECT]);
    // Layout the options menu items.
    this.layoutItems();
    //memory housekeep
    System.gc();
  }

  /**
   * Two-item list whose highlight comes from screen.vibrationEnabled; the commands stay as
   * showOptions installed them.
   */
  public void showSoundOptions()
  {
    this.clearItems();
    //游戏状态切换到sound
    this.state = STATE_SOUND;
    //header等于Sound
    this.header = this.strings[SOUND_MENU];
    //增加item 声音On
    this.addItem(this.strings[SOUND_ON]);
    //增加item 声音Off
    this.addItem(this.strings[SOUND_OFF]);
    //显示菜单内容
    this.layoutItems();
    //highlight the current selected item
    if(this.screen.vibrationEnabled)
    {
      // Set after layoutItems, which does not touch selected, so the highlight reflects the
      // current setting: ON at 0, OFF at 1.
      this.selected = 0;
    }
    else
    {
      this.selected = 1;
    }
    //memory housekeep
    System.gc();
  }

  /**
   * Lists four volume levels from high to off. The highlight comes from screen.musicVolume, using
   * the same 3-to-0 mapping that activateMusicItem passes to setMusicFlag.
   */
  public void showMusicOptions()
  {
    this.clearItems();
    this.state = STATE_MUSIC;
    this.header = this.strings[MUSIC_MENU];
    this.addItem(this.strings[MUSIC_HIGH]);
    this.addItem(this.strings[MUSIC_MID]);
    this.addItem(this.strings[MUSIC_LOW]);
    this.addItem(this.strings[SOUND_OFF]);
    this.layoutItems();
    //highlight current music type
    if(this.screen.musicVolume==3)
    {
      // Volume 3 maps to index 0 and volume 0 to index 3; any other value leaves selected as it
      // was.
      this.selected = 0;
    }
    else if(this.screen.musicVolume==2)
    {
      this.selected = 1;
    }
    else if(this.screen.musicVolume==1)
    {
      this.selected = 2;
    }
    else if(this.screen.musicVolume==0)
    {
      this.selected = 3;
    }
    //memory housekeep
    System.gc();
  }

  /**
   * Shows every entry of languageList with an OK-type command. commandAction sends it to
   * handleCommand, which recognizes it by type rather than by identity.
   */
  public void showLanguageList()
  {
    this.clearItems();
    this.state = STATE_LANGUAGE;
    this.header = "";
    for(int i=0; i<this.languageList.length; i++)
    {
      this.addItem(this.languageList[i]);
    }
    this.layoutItems();
    //reset the menu options command to OK
    this.screen.clearCommands();
    // Command.OK is type 4, the value handleCommand tests for.
    this.screen.addCommand(new Command("OK", Command.OK, 0));
    //memory housekeep
    System.gc();
  }

  /**
   * Lists languageList entries under the LEVELS_TITLE header. Selecting one runs applyLanguageAt
   * with its index via handleCommand, then returns to options.
   */
  public void showLevelSelect()
  {
    this.clearItems();
    this.state = STATE_LEVEL_SELECT;
    this.header = this.strings[LEVELS_TITLE];
    for(int i=0; i<this.languageList.length; i++)
    {
      this.addItem(this.languageList[i]);
    }
    this.layoutItems();
    // Preselects the position indexOfLanguage gives for the current two-letter languageCode.
    this.selected = this.languageReader.indexOfLanguage(this.languageCode);
    // Memory cleanup
    System.gc();
  }

  /**
   * Opens the start-depth picker, or starts depth 1 directly when midlet.depth is below 2, since
   * there is nothing to choose then.
   */
  public void showLevelPick()
  {
    this.selected = 0;
    if(this.midlet.depth<2)
    {
      startLevel(1);
      return;
    }
    // 0 marks a first visit; later visits keep the depth last shown.
    if(this.selectedDepth == 0)
    {
      this.selectedDepth = this.midlet.depth;
    }
    this.clearItems();
    this.state = STATE_LEVEL_PICK;
    this.screen.clearCommands();
    this.screen.addCommand(this.backCommand);
    this.screen.addCommand(this.selectCommand);
    // The item text replaces the span from the first '<' (char 60) through the first '>' (char 62)
    // in DEPTH_FORMAT with the depth, padded to two digits. With a format "Depth <n>", depth 7
    // gives "Depth  07" and depth 12 gives "Depth  12". A format lacking either mark makes
    // substring throw.
    this.header = this.strings[START_LEVEL];
    // Depth (level) selector row.
    this.addItem(strings[DEPTH_FORMAT].substring(0, strings[DEPTH_FORMAT].indexOf(60))+((this.selectedDepth<10)? " 0":" ")+this.selectedDepth+strings[DEPTH_FORMAT].substring(strings[DEPTH_FORMAT].indexOf(62)+1));
    // Positions of the blinking < and > arrows around the depth text.
    blinkTime = System.currentTimeMillis();
    // The arrows start hidden; drawScreen toggles them once the current time passes blinkTime.
    blinkOn = false;
    // The left marker sits 5 pixels plus the width of "< " left of the centred text. With a
    // 176-pixel screen, 60-pixel text and an 8-pixel "< ", x = 88 - 30 - 8 - 5 = 45.
    leftArrowX = screen.getWidth() / 2 - font.stringWidth(strings[DEPTH_FORMAT].substring(0, strings[DEPTH_FORMAT].indexOf(60))+((this.selectedDepth<10)? " 0":" ")+this.selectedDepth+strings[DEPTH_FORMAT].substring(strings[DEPTH_FORMAT].indexOf(62)+1)) / 2 - font.stringWidth("< ")-5;
    // The right marker starts 5 pixels past the text's right edge: 88 + 30 + 5 = 123 in the same
    // example.
    rightArrowX = screen.getWidth() / 2 + font.stringWidth(strings[DEPTH_FORMAT].substring(0, strings[DEPTH_FORMAT].indexOf(60))+((this.selectedDepth<10)? " 0":" ")+this.selectedDepth+strings[DEPTH_FORMAT].substring(strings[DEPTH_FORMAT].indexOf(62)+1)) / 2 + 5;
    this.layoutItems();
    // Memory cleanup.
    System.gc();
  }

  /**
   * Shows NOTICE_TITLE and NOTICE_BODY as a Form, reached from the main menu's HELP item; its back
   * command resumes the game through goBack.
   */
  public void showNotice()
  {
    this.clearUi();
    // Cleared so an earlier confirm request does not carry over into this screen.
    this.confirmRequested = false;
    this.state = STATE_NOTICE;
    Form notice = new Form(this.strings[NOTICE_TITLE]);
    notice.append(this.strings[NOTICE_BODY]);
    notice.addCommand(this.backCommand);
    notice.setCommandListener(this);
    this.display.setCurrent(notice);
    System.gc();
  }

  /**
   * Builds the score table and its commands. row is the 1-based rank to highlight, since
   * drawScreen colors row i when selected equals i + 1. A row of -1 or 0 highlights nothing and
   * also gives Back instead of OK as the dismiss command.
   */
  public void showScores(int row)
  {
    int i;
    this.clearItems();
    this.state   = STATE_SCORES;
    this.screen.clearCommands();
    this.screen.addCommand(this.backCommand);
    this.screen.addCommand(this.selectCommand);
    this.header = this.strings[SCORES];
    // A combined heading item is stored, but the STATE_SCORES branch of drawScreen draws the four
    // headings itself from strings.
    this.addItem(new StringBuffer().append(this.strings[COL_RANK]).append(" ").append(this.strings[COL_NAME]).append(" ").append(this.strings[COL_SCORE]).append(" ").append(this.strings[COL_LEVEL]).toString());
    // getScores must return at least scoreRows entries, because the loops here and in drawScreen
    // index 0 to 4.
    this.entries = this.midlet.getScores();
    // Set when any entry has a positive value in its last column.
    boolean showHelp = false;
    // Each column is as wide as its widest value or its heading; scores and levels are measured as
    // their decimal text.
    int widestName = 0;
    int widestScore = 0;
    int widestLevel = 0;
    for(i=0; i<scoreRows; i++)
    {
      widestName    = Math.max(font.stringWidth(entries[i].name), widestName);
      widestName    = Math.max(font.stringWidth(this.strings[COL_NAME]), widestName);
      widestScore   = Math.max(font.stringWidth(""+entries[i].end), widestScore);
      widestScore   = Math.max(font.stringWidth(this.strings[COL_SCORE]), widestScore);
      widestLevel   = Math.max(font.stringWidth(""+entries[i].start), widestLevel);
      widestLevel   = Math.max(font.stringWidth(this.strings[COL_LEVEL]), widestLevel);
      // showHelp ends true if any row has a positive end value; it gates the SAVE and UPLOAD
      // commands below.
      if(entries[i].end>0)
      {
        showHelp = true;
      }
    }
    // 自动计算4栏的居中位置，确保参差不齐时依然保持视觉平衡适配不同屏幕 
    // Distribute the four columns horizontally so the entire table is centered.
    // total = rankWidth + actualWidth + scoerWidth + levelWidth + gaps (3 x UNUSED_MARGIN)
    //colRank_left_margin = (screenWidth - 总宽度) / 2，确保四列内容组成一个居中的整体
    this.colRankX  = (this.screen.getWidth()-(font.stringWidth(this.strings[COL_RANK])+widestName+widestScore+widestLevel+3*UNUSED_MARGIN)) / 2;
    // Worked example with a 176-pixel screen, rank heading 20, name 30, score 40, level 20 and gap
    // 8: the total is 134 and colRankX is 21. Then colNameX = 21 + 20 + 8 + 15 = 64, colHighX = 64
    // + 8 + 15 + 20 = 107, and colLevelX = 107 + 8 + 20 + 10 = 145.
    this.colNameX  = colRankX + font.stringWidth(this.strings[COL_RANK])+UNUSED_MARGIN + widestName/2;
    this.colHighX  = colNameX + UNUSED_MARGIN + widestName/2   + widestScore/2;
    this.colLevelX = colHighX + UNUSED_MARGIN + widestScore/2 + widestLevel/2;
    // Replaces the back and select commands added above, so the score screen ends up with one
    // dismiss command plus optional SAVE and UPLOAD.
    this.screen.clearCommands();
    if(row>0)
      {
        // A row is highlighted: offer OK instead of Back
        screen.addCommand(new Command(strings[OK], Command.SCREEN, 1));
      }
      else
      {
        screen.addCommand(backCommand);
      }
      // Save needs upload enabled, an unsent score and a row with a positive end value.
      if(midlet.isHighScoreUploadEnabled() && midlet.hasUnsentScores() && showHelp)
      {
        // In commandAction the SAVE label sets loginRequested, which handleScoresKeys turns into
        // showLogin.
        screen.addCommand(new Command(strings[SAVE], Command.SCREEN, 1));
      }
      if(showHelp)
      {
        // The UPLOAD label sets confirmRequested, which handleScoresKeys turns into showConfirm.
        screen.addCommand(new Command(strings[UPLOAD], Command.SCREEN, 1));
      }
      // The layout of the items.
      this.layoutItems();
      // Use the current game window.
      this.display.setCurrent(this.screen);
      // Highlight the given row.
      this.selected = row;
      //内存清理
      System.gc();
    }

  /**
   * Asks for confirmation in a Form. YES sets confirmRequested, so handleConfirmKeys flushes the
   * store and reshows the scores. NO sets backRequested, so goBack resumes the game and reshows
   * them.
   */
  public void showConfirm()
  {
    this.clearUi();
    this.confirmRequested = false;
    this.state = STATE_CONFIRM;
    Form confirm = new Form(this.strings[CONFIRM_TITLE]);
    confirm.append(this.strings[CONFIRM_BODY]);
    confirm.addCommand(new Command(this.strings[YES], Command.OK, 0));
    confirm.addCommand(new Command(this.strings[NO], Command.CANCEL, 0));
    confirm.setCommandListener(this);
    this.display.setCurrent(confirm);
    // Simple memory cleanup.
    System.gc();
  }

  /**
   * Builds the login Form. Its OK submits the fields through handleLoginKeys, HELP opens
   * showAccount, and CLOSE returns to the score table through goBack.
   */
  public void showLogin()
  {
    this.clearUi();
    this.confirmRequested = false;
    this.state = STATE_LOGIN;
    Form login = new Form(this.strings[LOGIN_TITLE]);
    // The intro text is whatever readSetting returns for languageCode; null falls back to
    // LOGIN_EMPTY.
    String header = this.midlet.readSetting(this.languageCode);
    if(header!=null)
    {
      login.append(header);
    }
    else
    {
      login.append(this.strings[LOGIN_EMPTY]);
    }
    // Both fields accept up to 40 characters; the name field uses constraint 0, TextField.ANY.
    this.nameField = new TextField(strings[LOGIN_NAME], "", 40, 0);
    this.passwordField = new TextField(this.strings[LOGIN_PASSWORD], "", 40, TextField.PASSWORD);
    login.append(this.nameField);
    login.append(this.passwordField);
    login.addCommand(new Command(strings[OK], Command.OK, 0));
    // commandAction matches this HELP label and opens the account screen rather than help text.
    login.addCommand(new Command(strings[HELP], Command.ITEM, 0));
    login.addCommand(new Command(strings[CLOSE], Command.CANCEL, 0));
    login.setCommandListener(this);
    this.display.setCurrent(login);
    //内存清理
    System.gc();
  }

   /**
    * Shows readAccount's text for the language, or ACCOUNT_EMPTY (index 37) when it returns null;
    * the title uses index 53, the value of NOTICE_TITLE. Back leads to showLogin through goBack.
    */
   public void showAccount()
   {
    this.clearUi();
    this.confirmRequested = false;
    this.state = STATE_ACCOUNT;
    Form account = new Form(this.strings[53]);
    String info = this.midlet.readAccount(this.languageCode);
    if(info!=null)
    {
      account.append(info);
    }
    else
    {
      account.append(this.strings[37]);
    }
    account.addCommand(this.backCommand);
    account.setCommandListener(this);
    this.display.setCurrent(account);
    //内存清理
    System.gc();
  }

  /**
   * Shown while loginTask runs; update watches loginTask.state and replaces this Form with the
   * saved, failed or clear-confirm screen. CLOSE sets backRequested, which goBack turns into
   * loginTask.cancel.
   */
  public void showUpload()
  {
    this.clearUi();
    this.state = STATE_UPLOAD;
    Form upload = new Form(this.strings[43]);
    upload.append(this.strings[44]);
    upload.addCommand(new Command(this.strings[CLOSE], Command.CANCEL, 0));
    upload.setCommandListener(this);
    this.display.setCurrent(upload);
    //内存清理
    System.gc();
  }

  /**
   * Called by update when loginTask.state is 2. Stores the upload results in the MIDlet, then
   * shows SAVED_TITLE (40) with SAVED_BODY (30).
   */
  public void showSaved()
  {
    this.midlet.saveStore();
    this.midlet.setAccount(languageCode, loginTask.loginInfo, loginTask.helpInfo, loginTask.moreInfo);
    this.midlet.setSessionId(loginTask.serial);
    // position must be a decimal integer; otherwise Integer.parseInt throws NumberFormatException
    // before the Form is shown.
    this.midlet.setLastLevel(Integer.parseInt(loginTask.position));
    // The URL is stored only when the task reports a redirect.
    if(loginTask.redirected)
    {
      midlet.setUrl(loginTask.url);
    }
    this.clearUi();
    this.state = STATE_SAVED;
    Form saved = new Form(this.strings[40]);
    // Same '<'...'>' substitution as the depth text: with a body "Rank <r>" and position "3", the
    // result is "Rank 3".
    saved.append(this.strings[30].substring(0, this.strings[30].indexOf(60))+this.loginTask.position+this.strings[30].substring(this.strings[30].indexOf(62)+1));
    // OK sets selectRequested, and activate returns from STATE_SAVED to the score table.
    saved.addCommand(new Command(this.strings[OK], Command.ITEM, 0));
    saved.setCommandListener(this);
    this.display.setCurrent(saved);
    //内存清理
    System.gc();
  }

  /**
   * Called by update when loginTask.state is 3. Shows FAIL_TITLE (41) and FAIL_BODY (31); OK
   * returns to the score table through activate.
   */
  public void showFail()
  {
    this.clearUi();
    this.state = STATE_FAIL;
    Form fail = new Form(this.strings[41]);
    fail.append(this.strings[31]);
    fail.addCommand(new Command(this.strings[OK], Command.ITEM, 0));
    fail.setCommandListener(this);
    this.display.setCurrent(fail);
    //内存清理
    System.gc();
  }

   /**
    * Called by update when loginTask.state is 4; uses CLEAR_TITLE (42) and CLEAR_BODY (38). YES
    * reopens the login Form through activate, and NO returns to the score table through goBack.
    */
   public void showClearConfirm()
   {
    this.clearUi();
    this.state = STATE_CLEAR;
    Form confirm = new Form(this.strings[42]);
    confirm.append(this.strings[38]);
    confirm.addCommand(new Command(this.strings[YES], Command.ITEM, 0));
    confirm.addCommand(new Command(this.strings[NO], Command.ITEM, 0));
    confirm.setCommandListener(this);
    this.display.setCurrent(confirm);
    //System.gc()内存清理
    System.gc();
  }

  /**
   * About Form; its OK returns to the score table through activate.
   */
  public void showAbout()
  {
    this.clearUi();
    this.state = STATE_ABOUT;
    Form about = new Form(this.strings[ABOUT_TITLE]);
    about.append(this.strings[ABOUT_BODY]);
    about.addCommand(new Command(this.strings[OK], Command.ITEM, 0));
    about.setCommandListener(this);
    this.display.setCurrent(about);
    //内存清理
    System.gc();
  }

  //Shows the name entry screen
  public void showNameEntry()
  {
    //游戏状态切换到名字输入状态，输入玩家的姓名缩写（name entry screen, where you enter your three-letter initials）
    this.state = STATE_NAME_ENTRY;
    //screen colleciton重设
    this.screen.clearCommands();
    //计算出每一行里面有多少个字符
    this.charsPerRow = this.screen.getWidth() / this.charCellWidth;
    //计算字符的总行数（ALPHABET字符列表的长度）
    this.rowCount = (ALPHABET.length / this.charsPerRow);        
    // Rounded up so leftover characters get a row: 42 characters at 17 per row give 2 full rows
    // plus 8, so rowCount is 3. charsPerRow must be at least 1, so the screen must be at least
    // charCellWidth wide.
    if(ALPHABET.length % this.charsPerRow!=0)
    {
      //If it doesn't divide evenly, an extra row is needed for the leftover characters.
      this.rowCount += 1;        
    }
    // Initialize from Player name的第一个字符设置为nameChars[0、1 或 2]
    String player_name = this.midlet.getPlayerName();
    // Only the first three characters are copied, so a non-null name needs at least three or
    // charAt throws; with no name, the cells keep their previous contents.
    if(player_name!=null)
    {
      this.nameChars[0] = player_name.charAt(0);
      this.nameChars[1] = player_name.charAt(1);
      this.nameChars[2] = player_name.charAt(2);
    }
    // 选中第一个字母编辑框
    this.charIndex = 0;
    // Add commands that are available at initial level.
    this.screen.addCommand(new Command(this.strings[DONE], Command.SCREEN, 0));
    // Set up the screen command listener
    this.screen.setCommandListener(this);        
  }

  //Creates a help screen
  public void showHelp()
  {
    // The help text is carried as header, the title bar's second line, with an empty item list, so
    // layoutItems allocates an empty itemY.
    this.clearItems();
    this.state = STATE_HELP;
    // Remove previous screen commands
    this.screen.clearCommands();
    // Add commands that are available in the help screen
      this.screen.addCommand(new Command(this.strings[OK], Command.SCREEN, 0));
      // Set up the header string (highlighted at top of the help screen)
      this.header = this.strings[HELP_BODY];
      // Build the menu
      this.layoutItems();
    //内存清理
    System.gc();
  }

  //Stores the entered initials and shows the score table.
  private void submitName()
  {
    //remove the previous menu Item commands
    this.screen.clearCommands();
    //选中的所有角色转换为一个char arraylist字符串
    String nameString = new String(this.nameChars);
    //lookup the initials in the high score list
    int row = this.midlet.lookupScore(nameString);
    //set the current playername
    this.midlet.setPlayerName(nameString);
    // The player name is set before the game resumes. The rank from lookupScore is passed on to be
    // highlighted.
    this.midlet.resumeGame();
    //显示Highscore entry在相应的行
    showScores(row);
  }

  private void clearUi()
  {
  }

  /**
   * Per-frame work: draws the screen for the current state, advances the upload flow, then polls
   * input. The list is drawn only while the canvas is the current Displayable, so Form screens are
   * not painted over.
   */
  public void update()
  {
    this.graphics = screen.graphics;
    switch(this.state)
    {
      case STATE_NAME_ENTRY:
        this.drawNameEntry();
        break;
      case STATE_UPLOAD:
        // Task states 2, 3 and 4 lead to the saved, failed and clear-confirm screens. Each changes
        // state away from STATE_UPLOAD, so the switch happens once; any other value keeps waiting.
        if(this.loginTask.state==2)
        {
          this.showSaved();
          break;
        }
        if(this.loginTask.state==3)
        {
          this.showFail();
          break;
        }
        if(this.loginTask.state==4)
        {
          this.showClearConfirm();
          break;
        }
    }
    // Normal rendering path（Name Entry 状态已被 drawNameEntry 接管，不进来 drawScreen）
    if(this.state!=STATE_NAME_ENTRY && this.display.getCurrent()==this.screen)
    {
      // Name entry already drew itself in the switch above, so it is excluded here.
      this.drawScreen();
    }
    // pollInput处理菜单交互执行业务：按键轮询、状态机驱动、界面逻辑、.char 切换/移动/确认
    this.pollInput();
  }

  /**
   * Draws the initials screen: two title lines, then the three initial cells centred on the screen
   * with the active one underlined in green, then the character grid from y = 70 with the cursor
   * cell boxed.
   */
  private void drawNameEntry()
  {
    // Black background for the menu
    this.graphics.setColor(0);
    // Fills one pixel past the height so the whole canvas is covered.
    this.graphics.fillRect(0, 0, screen.getWidth(), screen.getHeight()+1);
    // Title text
    drawText(graphics, strings[NAME_TITLE], screen.getWidth() / 2, 2, Graphics.HCENTER | Graphics.TOP, 0xFFBB00, 0);
    drawText(graphics, strings[ENTER_NAME], screen.getWidth() / 2, 2 + lineHeight, Graphics.HCENTER | Graphics.TOP, 0xFFBB00, 0);
    // Cell c's letter is centred at screenCentre - charCellWidth * (1 - c), so cell 1 sits on the
    // centre with cells 0 and 2 one cell either side; with centre 88 and width 10, the letters
    // land at 78, 88 and 98.
    for(int currName = 2; currName >= 0; currName--)
		{
    	// The color chosen here affects only the underline, since drawText sets its own colors.
    	if (currName == charIndex) {
    		// 当前正在使用那个Initial Entry Box变绿，其它是白的
    		graphics.setColor(0x00FF00);
    	} else {
    		graphics.setColor(0xFFFFFF);
    	}
    	//画box的中横线
    	graphics.drawLine(((screen.getWidth() / 2) - charCellWidth * (2 - currName)) + 1 + charCellWidth / 2, 2 + 3 * lineHeight + lineHeight / 2, ((screen.getWidth() / 2) - charCellWidth * (2 - currName)) + charCellWidth - 2 + charCellWidth / 2, 2 + 3 * lineHeight + lineHeight / 2);
    	// Letters are bottom-anchored on the underline's y, 2 + 3.5 * lineHeight, so they sit just
    	// above it.
    	drawText(graphics,""+nameChars[currName],(screen.getWidth() / 2) - charCellWidth * (1 - currName),
                 2 + 3 * lineHeight + lineHeight / 2,Graphics.HCENTER | Graphics.BOTTOM,0xFFBB00, 0);
		}
		//绘制的模式
		graphics.setColor(0xFFFFFF);
		// Character grid starts at y=70
		for(int currRow = 0; currRow < rowCount; currRow++)
		{
			// The grid index is row * charsPerRow + cell. With 17 per row and 10-pixel cells,
			// ALPHABET index 20 is row 1, cell 3: box x = 30, text centred at 36, y = 70 +
			// lineHeight.
			for(int currCell = 0; currCell < charsPerRow; currCell++)
			{
				// Ends the short last row once all 42 characters are drawn.
				if (currRow * charsPerRow + currCell > (ALPHABET.length - 1))
                {
					break;
				}
				// The cursor cell gets a charCellWidth by lineHeight box around its character and
				// green text.
				if (currRow * charsPerRow + currCell == selected)
                {
					drawColor = 0x00FF00;
					// 画选定字符的box的线
					graphics.drawRect(charCellWidth * currCell, 70 + currRow * lineHeight,  charCellWidth, lineHeight);
				} else {
					drawColor = 0xFFFFFF;
				}
				drawText(graphics,""+ALPHABET[currRow * charsPerRow + currCell], charCellWidth * currCell + charCellWidth / 2 + 1, 70 + currRow * lineHeight, Graphics.HCENTER | Graphics.TOP, drawColor, 0);
			}
		}
    this.screen.flushGraphics();
  }

  /**
   * Draws a hand-painted screen: the background, a title bar with HEADER and header, then either
   * the item list or, in STATE_SCORES, the four-column table.
   */
  private void drawScreen()
  {
    int i;
    // Background
    if(this.state!=STATE_LANGUAGE)
    {
      // Every state except the language list leaves the background to screen.skipTime(0L); the
      // language list gets a plain black fill instead.
      this.screen.skipTime(0L);
    }
    else
    {
      // Black background for the menu
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, this.screen.getWidth(), this.screen.getHeight());
    }
    // Dark grey glass overlay.
    if(this.state!=STATE_LANGUAGE)
    {
      // Light grey lines.
      graphics.setColor(0xBBBBBB);
      // Title bar（下划线）
      graphics.drawLine(0, 0, screen.getWidth(), 0);
      // 在标题栏区域逐行绘制半透明黑色背景
      for (int currLine = 2 * lineHeight + 5; currLine > 0; currLine--)
          graphics.drawRGB(gradient, 0, 0, 0, currLine, screen.getWidth(), 1, true);
      // 用灰色横线分割标题栏和菜单项
      graphics.drawLine(0, 2 * lineHeight + 5 + 1, screen.getWidth(), 2 * lineHeight + 5 + 1);
      // Title bar text
      drawText(graphics, strings[HEADER], screen.getWidth() / 2, 2, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
      // The title band covers rows 1 to 2 * lineHeight + 5, each blended with the gradient row,
      // between grey lines at y = 0 and y = 2 * lineHeight + 6; HEADER and header sit on its two
      // text lines.
      drawText(graphics, header, screen.getWidth() / 2, 2 + lineHeight, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
    }
    // The score state skips the item list and uses the column positions from showScores instead.
    if(this.state!=STATE_SCORES)
    {
      // Draw each option line
      for(i=this.items.size()-1; i>=0; i--)
      {
        // Items are drawn from last to first with the selected one in green, so drawColor holds
        // item 0's color when the loop ends.
        if(i==this.selected)
        {
          // Selected option 绿色
          this.drawColor = 0x00FF00;
        }
        else
        {
          // Unselected option 白色
          this.drawColor = 0xFFFFFF;
        }
        // 绘制菜单项
        drawText(graphics, (String)this.items.elementAt(i), this.screen.getWidth() / 2, this.itemY[i], Graphics.HCENTER | Graphics.TOP, this.drawColor, 0);
      }    
      // Depth picker only: the arrows around item 0 appear on alternate blink periods, in item 0's
      // color with black outlines.
      if(state == STATE_LEVEL_PICK){
              if (blinkOn) {
                  drawText(graphics, "<", leftArrowX, itemY[0], Graphics.LEFT | Graphics.TOP, drawColor, 0x000000);
                  drawText(graphics, ">", rightArrowX, itemY[0], Graphics.LEFT | Graphics.TOP, drawColor, 0x000000);
              }
              // Each toggle schedules the next one blinkInterval (500 ms) later, so the arrows
              // show and hide every half second while this screen is drawn.
              if (System.currentTimeMillis() > blinkTime) {
                  blinkOn = !blinkOn;
                  if (blinkOn)
                      blinkTime = System.currentTimeMillis() + blinkInterval;
                  else
                      blinkTime = System.currentTimeMillis() + blinkInterval;
              }
      }
    }
    else
    {
      // High score legend ，每个栏目居中显示
      drawText(graphics, strings[COL_RANK], colRankX, listTop + ROW_PAD, Graphics.HCENTER | Graphics.TOP, 0xFFBB00, 0);
      // Headings sit at listTop + ROW_PAD, and row i is lineHeight * (i + 1) below them, all
      // centred on the column x values.
      drawText(graphics, strings[COL_NAME], colNameX, listTop + ROW_PAD, Graphics.HCENTER | Graphics.TOP, 0xFFBB00, 0);
      drawText(graphics, strings[COL_SCORE], colHighX, listTop + ROW_PAD, Graphics.HCENTER | Graphics.TOP, 0xFFBB00, 0);
      drawText(graphics, strings[COL_LEVEL], colLevelX, listTop + ROW_PAD, Graphics.HCENTER | Graphics.TOP, 0xFFBB00, 0);
      // High score entries, 选中的行变绿
      for(i=0; i<scoreRows; i++)
      {
        // selected holds a 1-based rank here, so row i is green when selected equals i + 1.
        if(this.selected==(i+1))
        {
          //green
          this.drawColor = 0x00FF00;
        }
        else
        {
          this.drawColor = 0xFFFFFF;
        }
        drawText(graphics, Integer.toString(i+1), colRankX, listTop + ROW_PAD + lineHeight * (i + 1), (Graphics.HCENTER | Graphics.TOP), drawColor, 0);
        drawText(graphics, entries[i].name, colNameX, listTop + ROW_PAD + lineHeight * (i + 1), (Graphics.HCENTER | Graphics.TOP), drawColor, 0);
        drawText(graphics, Integer.toString(entries[i].end), colHighX, listTop + ROW_PAD + lineHeight * (i + 1), (Graphics.HCENTER | Graphics.TOP), drawColor, 0);
        drawText(graphics, Integer.toString(entries[i].start), colLevelX, listTop + ROW_PAD + lineHeight * (i + 1), (Graphics.HCENTER | Graphics.TOP), drawColor, 0);
      }
    }
    this.screen.flushGraphics();
  }

  private void addItem(String item)
  {
    this.items.addElement(item);
  }

  // 从 listTop 开始连续布局菜单项，每项间隔 lineHeight。
  // 若总高度超出屏幕底部（screenBottom）：
  //   反向移动起始位置（使菜单整体上移，最多移到 listTop）
  private void layoutItems()
  {
    // Sets the menu font on the cached Graphics used for later drawing.
    this.graphics.setFont(this.font);
    this.screenBottom = this.screen.getHeight();
    this.listStartY = this.listTop + ROW_PAD;
    // Moves the list up one pixel at a time while it overflows the screen, stopping once
    // listStartY drops below listTop, so the top never goes above listTop - 1. With lineHeight 15,
    // listTop 38, five items and height 120: the list starts at 48 and ends at 123, beyond 120, so
    // listStartY stops at 45.
    while((listStartY + lineHeight * this.items.size())>this.screenBottom && listStartY>=this.listTop)
    {
      this.listStartY--;
    }
    // Reallocated to match items; handleListKeys uses its length as the item count when wrapping.
    this.itemY = new int[this.items.size()];
    for(int i=0; i<this.itemY.length; i++)
    {
      this.itemY[i] = this.listStartY + i * lineHeight;
    }
  }

  //Clears the menu items and their locations.
  private void clearItems()
  {
    // Drops itemY as well, so layoutItems must run before anything reads itemY again.
    this.items.removeAllElements();
    this.itemY = null;
  }

  //Implements the CommandListenerinterface. Handles menu selection commands.
  public void commandAction(Command c, Displayable s)
  {
    // Turns a soft-key command into a request flag for pollInput, choosing by state and matching
    // by label text or by identity. STATE_LANGUAGE is handled straight away by handleCommand
    // instead.
    switch(this.state)
    {
      case STATE_LANGUAGE:
        this.handleCommand(c);
        break;
      case STATE_SCORES:
        // Labels are compared with equals, so the first branch whose localized text matches wins;
        // the OK dismiss command acts as back.
        if(c.getLabel().equals(this.strings[OK]))
        {
          this.backRequested = true;
          break;
        }
        if(c.getLabel().equals(this.strings[UPLOAD]))
        {
          this.confirmRequested = true;
          break;
        }
        if(c.getLabel().equals(this.strings[SAVE]))
        {
          this.loginRequested = true;
          break;
        }
        if(c==this.backCommand)
        {
          this.backRequested = true;
        }
        break;
        // Any command here, including DONE, submits the initials through activate and submitName.
        // That stores them as the player name, resumes the game and shows the score table at the
        // rank lookupScore returns.
        case STATE_NAME_ENTRY:
          this.selectRequested = true;
          break;
        case STATE_MAIN:
          // The main menu's back command carries the BACK label and exits at once; select goes
          // through the flag.
          if(c.getLabel().equals(this.strings[BACK]))
          {
            this.screen.exitGame();
            break;
          }
          if (c == this.selectCommand)
          {
            this.selectRequested = true;
            break;
          }
          if (c == this.backCommand)
          {
            this.backRequested = true;
            break;
          }
          break;
        case STATE_CONFIRM:
          // Any command other than YES counts as NO.
          if (c.getLabel().equals(this.strings[YES])) {
            this.confirmRequested = true;
          } else
            this.backRequested = true;
          break;
        case STATE_LOGIN:
          if (c.getLabel().equals(this.strings[CLOSE]))
            this.backRequested = true;
          else if (c.getLabel().equals(this.strings[HELP]))
            this.accountRequested = true;
          else if (c.getLabel().equals(this.strings[OK]))
            this.selectRequested = true;
          break;
        // The upload Form has only CLOSE, so any command cancels through goBack.
        case STATE_UPLOAD:
          this.backRequested = true;
          break;
        case STATE_ABOUT:
        case STATE_SAVED:
        case STATE_FAIL:
          if (c.getLabel().equals(this.strings[OK]))
            this.selectRequested = true;
          break;
        case STATE_CLEAR:
          if (c.getLabel().equals(this.strings[YES])) {
            this.selectRequested = true;
          } else if (c.getLabel().equals(this.strings[NO]))
            this.backRequested = true;
          break;
        // The remaining list states, such as options, sound and music, use the shared select and
        // back instances and match them by identity.
        default:
          if (c == this.selectCommand) {
            this.selectRequested = true;
          } else if (c == this.backCommand) {
            this.backRequested = true;
          }
          break;
        }
      }
      //Command 类型是Get the command type can be BACK, CANCEL, EXIT, HELP, ITEM, OK, or SCREEN.
   private void handleCommand(Command c){
    // Select is the selectCommand instance or any command of type 4, Command.OK. From
    // STATE_LANGUAGE it applies the chosen language and clears the commands without showing
    // another screen; from STATE_LEVEL_SELECT it applies it and returns to options.
    if(c==this.selectCommand || c.getCommandType()==4)
    {
      if(this.state==STATE_LANGUAGE)
      {
        // selected is a position in languageList, which lines up with the reader's indices.
        this.applyLanguageAt(this.selected);
        this.clearUi();
        this.screen.clearCommands();
      }
      else
      {
        if(this.state==STATE_LEVEL_SELECT){
          this.applyLanguageAt(this.selected);
          this.clearUi();
          this.screen.clearCommands();
          this.screen.addCommand(this.backCommand);
          this.screen.addCommand(this.selectCommand);
          // showOptions sees STATE_LEVEL_SELECT and puts the cursor back on the LEVEL_SELECT item.
          this.showOptions();
          this.display.setCurrent(this.screen);
        }
      }
    }
    else
      if(c==this.backCommand)
      {
        // Back from the language-choosing list returns to options.
        this.clearUi();
        this.showOptions();
        this.display.setCurrent(this.screen);
      }
  }
  //Handles keyboard events(polling)
  private void pollInput()
  {
    //INPUT_DELAY_MS=150 milliseconds
    if (System.currentTimeMillis() < nextInputTime) {
        // Returns until INPUT_DELAY_MS has passed since the last poll, throttling both key
        // handling and flagged requests.
        return;
    }
    //取得按键状态
    this.keyStates = this.screen.getKeyStates();
	switch(state)
	{
		case STATE_NAME_ENTRY:           
			//处理字符选中（游标移动）
			this.handleNameKeys();		
			break;
		case STATE_CONFIRM:
			this.handleConfirmKeys();
			break;
		case STATE_LOGIN:
			this.handleLoginKeys();
			break;
		case STATE_SCORES:
			this.handleScoresKeys();
			break;
		// The account Form needs no key handling, but its back request is still processed below.
		case STATE_ACCOUNT:
			break;
		case STATE_LEVEL_PICK:
			this.handleDepthKeys();
			break;
		default:
			this.handleListKeys();
			break;
	}            
	// Flags are processed after the state's handler, so a handler such as handleLoginKeys sees
	// selectRequested first. activate or goBack may change state, and the flag is cleared
	// afterwards either way.
	if(this.selectRequested)
	{
		this.activate();
		this.selectRequested = false;
	}
	if(this.backRequested)
	{
		this.goBack();
		this.backRequested = false;
	}	
    this.nextInputTime = System.currentTimeMillis() + INPUT_DELAY_MS;
  }
  //垂直移动初始选中项
  private void handleListKeys()
  {
    // Up moves to the previous item, wrapping from 0 to the last; itemY.length is the item count.
    if((this.keyStates&2)!=0)
    {
      this.selected--;
      if(this.selected<0)
      {
        this.selected = this.itemY.length-1;
      } 
    }
    // Down wraps with modulo: with 5 items, index 4 goes to 0.
    if((this.keyStates&64)!=0)
    { 
      // Next item, wrapping to the top
      this.selected = (this.selected+1) % this.itemY.length;
    }
    // Fire activates at once, without going through selectRequested.
    if((this.keyStates&256)!=0)
    {
      this.activate();
    }
  }
  //Depth Menu
  private void handleDepthKeys()
  {
    // Left and right step the depth through 1..midlet.depth with wraparound, then rebuild the
    // single item text. With depth 5, left from 1 gives 5 and right from 5 gives 1.
    if((this.keyStates&4)!=0)
    { 
      // Previous depth, wrapping to the deepest
      this.selectedDepth--;
      if(this.selectedDepth < 1)
      {
        this.selectedDepth = this.midlet.depth;
      }
      // Only items is rebuilt; itemY keeps its single entry because the list still has one item.
      this.items.removeAllElements();
      this.addItem(strings[DEPTH_FORMAT].substring(0, strings[DEPTH_FORMAT].indexOf(60))+((selectedDepth<10)? " 0":" ")+selectedDepth+strings[DEPTH_FORMAT].substring(strings[DEPTH_FORMAT].indexOf(62)+1));          
    }
    if((this.keyStates&32)!=0)
    { 
      // Next depth, wrapping to 1
      this.selectedDepth++;
      if(this.selectedDepth > this.midlet.depth)
      {
        this.selectedDepth = 1;
      }
      this.items.removeAllElements();
      this.addItem(strings[DEPTH_FORMAT].substring(0, strings[DEPTH_FORMAT].indexOf(60))+((selectedDepth<10)? " 0":" ")+selectedDepth+strings[DEPTH_FORMAT].substring(strings[DEPTH_FORMAT].indexOf(62)+1));                    
    }
    if((this.keyStates&256)!=0)
    {
      this.activate();
    }
  }
  //处理名字输入
  private void handleNameKeys()
  {
    //上一个字母
    if((this.keyStates&4)!=0)
    {
      // Left and right step through ALPHABET in reading order, wrapping between index 0 and 41.
      this.selected--;
      if(this.selected<0)
      {
        this.selected = ALPHABET.length - 1;
      }
    }
    //下一个字母
    if((this.keyStates&32)!=0)
    {
      this.selected++;
      if(this.selected > (ALPHABET.length - 1))
      {
        this.selected = 0;
      }
    }
    //上一行
    if((this.keyStates&2)!=0)
    {
      // Up moves one row; from the top row it jumps to the same column in the last row, or one row
      // above that if the last row is too short. With 17 per row and 3 rows, index 10 gives 10 -
      // 17 < 0, then 34 + 10 = 44, beyond 41, so 27.
      this.selected = this.selected - this.charsPerRow;
      if(selected<0)
        {
        this.selected = this.selected + this.charsPerRow;
        this.selected = (rowCount - 1) * this.charsPerRow + this.selected % this.charsPerRow;
        // The last row may be shorter than the others
        if(this.selected > (ALPHABET.length - 1))
        {
          this.selected -= this.charsPerRow;
        }
      }
    }
    //下一行
    if((this.keyStates&64)!=0)
    {
      // Down moves one row; past the end it returns to the same column in the top row. Index 30
      // gives 47, beyond 41, so 30 % 17 = 13.
      this.selected = this.selected + this.charsPerRow;
      if(this.selected > (ALPHABET.length - 1))
      {
        this.selected -=  this.charsPerRow;
        this.selected %=  this.charsPerRow;
      }
    }
    //选中一个字符
    if((this.keyStates&256)!=0)
    {
      //光标左移
      if(this.ALPHABET[this.selected]=='<')
      {
        // '<' moves the input cell left and '>' moves it right, clamped to 0..2, without changing
        // the stored initials.
        charIndex--;
        if(charIndex < 0)
        {
          charIndex = 0;
        }
      }
      else
        //光标右移
        if(this.ALPHABET[this.selected]=='>')
        {
          charIndex++;
          if(charIndex > 2) 
            {
            charIndex = 2;
          }		
        }
        else
        {
          // 将选中字符赋给当前cell
          nameChars[charIndex] = ALPHABET[this.selected];
          // 光标将自动跳到下一个box，若已是第三个（索引为 2），则不再前进。
          if(charIndex < 2)
          {
            // Any other character is stored in the current cell, which then advances unless it is
            // the last.
            charIndex++;
          }
        }		
    }	
  }
  //处理 High Score Screen按键
  private void handleScoresKeys()
    {
    // Checked in the order confirm, login, fire: a pending UPLOAD confirm wins over a SAVE login,
    // and fire returns to the main menu. showConfirm clears confirmRequested itself.
    if(this.confirmRequested)
    {
      this.showConfirm();
    }
    else
      if(this.loginRequested)
      {
        this.loginRequested = false;
        this.showLogin();
      }
      else
        if((this.keyStates&256)!=0)
        {
          this.showMainMenu();
        }
    }

  /**
   * Runs after YES on the confirm Form: flushStore runs, the canvas becomes current again, and the
   * table is reshown without a highlight.
   */
  private void handleConfirmKeys()
    {
    if(this.confirmRequested)
    {
      this.midlet.flushStore();
      this.confirmRequested = false;
      this.display.setCurrent(this.screen);
      this.showScores(-1);
    }
    }

  /**
   * Submits the login: the task gets the session id, the score entries, the URL, the typed name
   * and password and the language code, then the upload Form is shown. selectRequested is still
   * set here; pollInput clears it afterwards, and activate does nothing for STATE_UPLOAD.
   */
  private void handleLoginKeys()
  {
    if (this.accountRequested)
    {
      this.accountRequested = false;
      this.showAccount();
    }
    else
      if(this.selectRequested){
        loginTask.serial = this.midlet.getSessionId();
        loginTask.start(this.entries, this.midlet.getUrl(), this.nameField.getString(), this.passwordField.getString(), this.languageCode);
        this.showUpload();
      }
    }

  /**
   * Turns the EVENT_BACK key code into a back request for the next pollInput.
   */
  protected void onKeyEvent(int type)
  {
    if(type==EVENT_BACK)
    {
      this.backRequested = true;
    }
  }

  // --- Menu activation ---
  /**
   * Performs the select action for the current state.
   */
  public void activate()
    {
    // States without a case here, including scores, help, login and upload, return without acting.
    switch(this.state)
    {
      case STATE_LANGUAGE:
      case STATE_LEVEL_SELECT:
        this.handleCommand(this.selectCommand);
        break;
      case STATE_MAIN:
        this.activateMainItem();
        break;
      case STATE_OPTIONS:
        this.activateOptionsItem();
        break;
      case STATE_SOUND:
        this.activateSoundItem();
        break;
      case STATE_MUSIC:
        this.activateMusicItem();
        break;
      case STATE_NAME_ENTRY:
        // Stores the initials, resumes the game and shows the score table at the rank found for
        // them.
        this.submitName();
        break;
      case STATE_LEVEL_PICK:
        // Starts the depth the picker currently shows.
        this.startLevel(this.selectedDepth);
        break;
      case STATE_ABOUT:
      case STATE_SAVED:
      case STATE_FAIL:
      //返回高分界面
        showScores(-1);
        break;
      case STATE_CLEAR:
        this.showLogin();
        break;
      default:
        return;
    }
    }

    /**
     * Back action per state. List screens go up one level; notice only resumes the game, confirm
     * resumes it and reshows the scores, upload cancels the task, and the main menu exits. States
     * without a case, such as name entry, help and the result Forms, ignore back.
     */
    public void goBack()
    {
    switch(this.state)
    {
      case STATE_SCORES:
        this.showMainMenu();
        break;
      case STATE_MUSIC:
      case STATE_SOUND:
        this.showOptions();
        break;
      case STATE_OPTIONS:
        this.showMainMenu();
        break;
      case STATE_NOTICE:
        this.midlet.resumeGame();
        break;
      case STATE_CONFIRM:
        this.midlet.resumeGame();
        this.showScores(-1);
        break;
      case STATE_CLEAR:
        this.showScores(-1);
        break;
      case STATE_ACCOUNT:
        this.showLogin();
        break;
      case STATE_LOGIN:
        this.showScores(-1);
        break;
      case STATE_UPLOAD:
        // State stays STATE_UPLOAD, so update keeps polling the task's state.
        this.loginTask.cancel();
        break;
      case STATE_LEVEL_SELECT:
        this.handleCommand(this.backCommand);
        break;
      case STATE_LEVEL_PICK:
        this.showMainMenu();
        break;
      case STATE_MAIN:
        this.screen.exitGame();
        break;
    }
    }

  /**
   * Chooses by comparing the selected item's text with each localized label, so it works with or
   * without CONTINUE; the first matching label wins.
   */
  private void activateMainItem()
  {
    // Continue
    if(this.strings[CONTINUE_GAME].equals((String)this.items.elementAt(this.selected)))
    {
      // CONTINUE hands control to midlet.showMenu through openMenu.
      this.openMenu();
    }
    else
      // Level: Start the level
      if(this.strings[START_LEVEL].equals((String)this.items.elementAt(this.selected)))
      {
        this.showLevelPick();
      }
      else
        // Scores: show score list
        if(this.strings[SCORES].equals((String)this.items.elementAt(this.selected)))
        {
          this.showScores(-1);
        }
        else
          if(this.strings[OPTIONS].equals((String)this.items.elementAt(this.selected)))
          {
            this.showOptions();
          }
          else
            if(this.strings[HELP].equals((String)this.items.elementAt(this.selected)))
            {
              // The HELP item opens the notice Form.
              this.showNotice();
            }
            else
              if(this.strings[BACK].equals((String)this.items.elementAt(this.selected)))
              {
                this.screen.exitGame();
              }
  }

  /**
   * Matches by label like activateMainItem; LEVEL_SELECT opens the language list built by
   * showLevelSelect.
   */
  private void activateOptionsItem()
  {
    // Sound: Sound settings submenu
    if(this.strings[SOUND_MENU].equals((String)this.items.elementAt(this.selected)))
    {
      this.showSoundOptions();
    }
    else
      // Music: Music Settings submenu
      if(this.strings[MUSIC_MENU].equals((String)this.items.elementAt(this.selected)))
      {
        this.showMusicOptions();
      }
      else
            // Level: Select language submenu
            if(this.strings[LEVEL_SELECT].equals((String)this.items.elementAt(this.selected)))
            {
              this.showLevelSelect();
            }  
  }

  /**
   * ON passes 1 and OFF passes 0 to setVibrationFlag, then options reopens with the cursor on the
   * sound item.
   */
  private void activateSoundItem()
  {
    // On
    if(this.strings[SOUND_ON].equals((String)this.items.elementAt(this.selected)))
    {  
      this.midlet.setVibrationFlag(1);
      this.showOptions();
    }
    else
      // Off
      if(this.strings[SOUND_OFF].equals((String)this.items.elementAt(this.selected)))
      {
        this.midlet.setVibrationFlag(0);
        this.showOptions();
      }
  }

  /**
   * Maps HIGH, MID, LOW and OFF to 3, 2, 1 and 0, the reverse of the list order and the same
   * values showMusicOptions reads from screen.musicVolume.
   */
  private void activateMusicItem()
  {
    if(this.strings[MUSIC_HIGH].equals((String)this.items.elementAt(this.selected)))
    {
      this.midlet.setMusicFlag(3);
      this.showOptions();
    }
    else
      if (this.strings[MUSIC_MID].equals((String)this.items.elementAt(this.selected)))
      {
          this.midlet.setMusicFlag(2);
          this.showOptions();
      }
      else
          if(strings[MUSIC_LOW].equals((String)this.items.elementAt(this.selected)))
          {
              this.midlet.setMusicFlag(1);
              this.showOptions();
          }
          else
              if(strings[SOUND_OFF].equals((String)this.items.elementAt(this.selected)))
              {
                  this.midlet.setMusicFlag(0);
                  this.showOptions();
              }
  }

  /**
   * Leaves the menus: state becomes STATE_NONE and the list is emptied before the MIDlet shows the
   * level.
   */
  private void startLevel(int depth)
  {
    this.state = STATE_NONE;
    this.clearItems();
    this.midlet.showLevel(depth);
  }

  /**
   * Same hand-off as startLevel, but to midlet.showMenu.
   */
  private void openMenu()
  {
    this.state = STATE_NONE;
    this.clearItems();
    this.midlet.showMenu();
  }

  // Draws text with a one-pixel outline
  private void drawText(Graphics g, String s, int x, int y, int anchor, int color, int outlineColor)
  {
    // Draws s four times in outlineColor, shifted one pixel left, right, up and down, then once on
    // top in color, giving a one-pixel outline; the Graphics is left set to color.
    g.setColor(outlineColor);
      g.drawString(s, x - 1, y, anchor);
      g.drawString(s, x + 1, y, anchor);
      g.drawString(s, x, y - 1, anchor);
      g.drawString(s, x, y + 1, anchor);
      g.setColor(color);
      g.drawString(s, x, y, anchor);
  }
  
}
