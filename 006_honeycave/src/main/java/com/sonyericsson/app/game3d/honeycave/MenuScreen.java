/*
 * Runs the game's menus as a state machine driven by the integer `state`: each show method fills
 * `items`, the title and the soft-key labels and sets `state`, and `update` repaints onto the
 * canvas's graphics and then polls input. Key presses arriving through `onKeyPressed` and
 * `commandAction` only set flags, and `handleInput` turns them into `performSelect` or
 * `performBack` calls that dispatch on `state`. Menu labels come from `texts`, so a language must
 * be loaded through `loadEntry`, `loadEntryAt` or `openEntry` before any menu other than the
 * language list is shown. Score submission switches the display to LCDUI Forms, and
 * `HttpRequestTask` reports back through `onSubmitResult`.
 */
package com.sonyericsson.app.game3d.honeycave;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class MenuScreen implements CommandListener {
	/**
	 * Current screen id. The show methods set it, and paint, handleInput, performSelect,
	 * performBack and commandAction all branch on it; 12 to 18 are Form screens.
	 */
	private int state = 0;
	/**
	 * 1 draws `items` as a centred list and 2 draws them as wrapped lines in a scrolling text box.
	 */
	private int listMode;
	private boolean selectRequested = false;
	/**
	 * Cleared when fire starts a selection and set again once fire is seen up, so holding fire
	 * selects only once.
	 */
	private boolean fireReleased = true;
	private boolean backRequested = false;
	private boolean leftKeyPressed = false;
	private boolean rightKeyPressed = false;
	public String pageCode;
	public String[] entryNames;
	private HoneyCaveMIDlet midlet;
	private HttpRequestTask scoreForm;
	private LanguageLoader pageStore;
	private HoneyCaveCanvas canvas;
	private Display display;
	private Graphics graphics;
	public Font font;
	private TextField nameField;
	private TextField codeField;
	private Command selectCommand;
	private Command backCommand;
	private int keyStates;
	private long nextInputTime;
	private String title;
	private Vector items = new Vector();
	private int[] itemY;
	/**
	 * Its meaning depends on the screen: the list cursor, the first visible line in text mode, the
	 * 1-based highlighted rank on the high-score table, or an index into keyboardChars during name
	 * entry.
	 */
	private int selected;
	private String leftLabel;
	private int leftColor;
	private String rightLabel;
	private int rightColor;
	private int itemColor;
	public int[] shadeRow;
	private Image tile;
	public Image header;
	private Sprite leftArrow;
	private Sprite rightArrow;
	public int lineHeight;
	int menuWidth = 120;
	/**
	 * lineHeight is still 0 while field initializers run, so both gaps start at 2 until
	 * computeLayout sets them from the font.
	 */
	int minItemGap = this.lineHeight + 2;
	int minRowGap = this.lineHeight + 2;

	private int menuTop;
	private int titleY;
	private int subtitleY;
	private int listWidth;
	private int listHeight;
	private int tableY;
	private int rowCount = 5;
	private int column1X;
	private int column2X;
	private int column3X;
	private int column4X;
	private RankEntry[] scoreRows;
	/**
	 * The three-letter name being edited, written over by the keyboard at nameCursor (0 to 2).
	 */
	private char[] nameChars = new char[]{' ', ' ', ' '};
	private int nameCursor;
	/**
	 * 42 keys laid out row by row; '<' and '>' move the name cursor instead of being typed.
	 */
	private static final char[] keyboardChars = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' ', '-', '.', '!', '<', '>'};
	private int keyCellWidth;
	private int keysPerRow;
	private int keyRows;
	/**
	 * Localized strings indexed by fixed numbers; every menu label and form text is read from
	 * here, and items are recognised by comparing them with these entries.
	 */
	public String[] texts;

	public MenuScreen(HoneyCaveMIDlet midlet, HoneyCaveCanvas canvas, Display display) {
		this.midlet = midlet;
		this.canvas = canvas;
		this.display = display;
		// Font constants 0, 0 and 8 select the system face, plain style and small size; lineHeight
		// is the height of one menu row everywhere below.
		this.font = Font.getFont(0, 0, 8);
		this.lineHeight = this.font.getHeight();
		this.scoreForm = new HttpRequestTask(midlet, this);
		this.texts = new String[71];
		this.pageStore = new LanguageLoader();
		this.pageStore.loadLanguages();
		// entryNames is a snapshot of the loaded language names, used to fill both language lists.
		this.entryNames = new String[this.pageStore.names.size()];
		this.pageStore.names.copyInto(this.entryNames);
		this.graphics = canvas.screenGraphics;
		this.tile = canvas.loadImage("/gui/honeycomb.png");
		this.header = canvas.loadImage("/gui/header.png");
		this.leftArrow = new Sprite(canvas.loadImage("/gui/arrow.png"));
		// The right arrow shares the left arrow's image and is mirrored (transform 2), so one
		// picture serves both sides.
		this.rightArrow = new Sprite(this.leftArrow);
		this.rightArrow.setTransform(2);
		this.keyCellWidth = 0;

		// Each key cell is as wide as the widest keyboard character plus 2 px, so characters of
		// different widths sit in an even grid.
		for(int index = keyboardChars.length - 1; index >= 0; --index) {
			this.keyCellWidth = this.keyCellWidth < this.font.stringWidth("" + keyboardChars[index])?this.font.stringWidth("" + keyboardChars[index]):this.keyCellWidth;
		}

		this.keyCellWidth += 2;
		// shadeRow must be sized to the screen width before clearBuffer fills it and before paint
		// blends it one row at a time.
		this.shadeRow = new int[canvas.getWidth()];
		this.clearBuffer();
		this.computeLayout();
		System.gc();
	}

	public final void clearBuffer() {
		// translucent black used behind the title bar
		for(int x = this.shadeRow.length - 1; x >= 0; --x) {
			this.shadeRow[x] = -2013265920;
		}

	}

	/**
	 * Delegates to the loader's check for whether the named language is available.
	 */
	public final boolean hasEntry(String name) {
		return this.pageStore.isSupported(name);
	}

	/**
	 * Returns false and loads nothing when the name is not in the loader's list; otherwise loads
	 * that language by its index.
	 */
	public final boolean openEntry(String name) {
		if(this.pageStore.names.indexOf(name) == -1) {
			return false;
		}
		this.loadEntryAt(this.pageStore.names.indexOf(name));
		return true;
	}

	/**
	 * Loads the strings for a language code. copyInto throws if the loader returns more than the
	 * 71 slots in texts. The select and back commands are rebuilt from the new strings, and
	 * pageCode keeps only the first two characters of the code.
	 */
	public final void loadEntry(String code) {
		Vector strings = this.pageStore.loadStringsFor(code);
		strings.copyInto(this.texts);
		this.selectCommand = new Command(this.texts[66], 1, 0);
		this.backCommand = new Command(this.texts[63], 1, 0);
		this.pageCode = code.substring(0, 2);
		this.midlet.setLocale((String)this.pageStore.names.elementAt(this.pageStore.findLanguageIndex(code)));
	}

	/**
	 * Same as loadEntry but picks the language by its position in the loader's lists, as the
	 * language menus do with their cursor.
	 */
	private void loadEntryAt(int index) {
		Vector strings = this.pageStore.loadStrings(index);
		strings.copyInto(this.texts);
		this.selectCommand = new Command(this.texts[66], 1, 0);
		this.backCommand = new Command(this.texts[63], 1, 0);
		this.pageCode = ((String)this.pageStore.codes.elementAt(index)).substring(0, 2);
		this.midlet.setLocale((String)this.pageStore.names.elementAt(index));
	}

	/**
	 * The first-run language list reads nothing from texts (its label is a literal "OK" and its
	 * title is empty), so it works before any language is loaded.
	 */
	public final void showPageList() {
		this.clearItems();
		this.state = 1;
		this.listMode = 1;
		this.title = "";

		for(int index = 0; index < this.entryNames.length; ++index) {
			this.addItem(this.entryNames[index]);
		}

		this.leftLabel = "OK";
		this.leftColor = '\uff00';
		this.rightLabel = "";
		this.rightColor = 16733525;
		this.layoutItems();
		System.gc();
	}

	/**
	 * The start menu shows one extra entry when a saved game exists.
	 */
	public final void showStartMenu() {
		this.clearBuffer();
		this.clearItems();
		this.listMode = 1;
		byte selection;
		// The cursor returns to the entry that leads to the screen being left (mode menu, high
		// scores or help), counted without the saved-game entry. The default of -1 or 0 becomes 0
		// after the increment below, which lands on the saved-game entry when it exists and on
		// texts[40] otherwise. For example, coming back from high scores gives 1 (texts[33]), or 2
		// when the saved-game entry is added first.
		switch(this.state) {
		case 3:
			selection = 2;
			break;
		case 7:
			selection = 1;
			break;
		case 10:
			selection = 3;
			break;
		default:
			selection = (byte)(this.midlet.hasSavedGame()?-1:0);
		}

		this.selected = selection;
		this.state = 2;
		if(this.midlet.hasSavedGame()) {
			this.addItem(this.texts[46]);
			++this.selected;
		}

		this.title = "";
		this.addItem(this.texts[40]);
		this.addItem(this.texts[33]);
		this.addItem(this.texts[47]);
		this.addItem(this.texts[31]);
		this.addItem(this.texts[54]);
		this.leftLabel = this.texts[66];
		this.leftColor = '\uff00';
		this.rightLabel = this.texts[54];
		this.rightColor = 16733525;
		this.layoutItems();
		System.gc();
	}

	private void showModeMenu() {
		this.clearItems();
		this.listMode = 1;
		this.state = 3;
		this.title = this.texts[47];
		this.addItem(this.texts[36]);
		this.addItem(this.texts[50]);
		this.addItem(this.texts[48]);
		this.addItem(this.texts[44]);
		this.leftLabel = this.texts[66];
		this.leftColor = '\uff00';
		this.rightLabel = this.texts[63];
		this.rightColor = 16733525;
		this.layoutItems();
		System.gc();
	}

	private void showPageSelect() {
		this.clearItems();
		this.state = 4;
		this.listMode = 1;
		this.title = this.texts[24];

		for(int index = 0; index < this.entryNames.length; ++index) {
			this.addItem(this.entryNames[index]);
		}

		this.leftLabel = this.texts[66];
		this.leftColor = '\uff00';
		this.rightLabel = this.texts[63];
		this.rightColor = 16733525;
		// Starts the cursor on the language currently in use.
		this.selected = this.pageStore.findLanguageIndex(this.pageCode);
		this.layoutItems();
		System.gc();
	}

	private void showDifficultyMenu() {
		this.clearItems();
		this.listMode = 1;
		this.state = 6;
		this.title = this.texts[48];
		this.addItem(this.texts[32]);
		this.addItem(this.texts[38]);
		this.addItem(this.texts[37]);
		this.addItem(this.texts[39]);
		this.leftLabel = this.texts[66];
		this.leftColor = 65280;
		this.rightLabel = this.texts[63];
		this.rightColor = 16733525;
		// items are listed from the highest level down
		switch(this.canvas.soundLevel) {
		case 0:
			this.selected = 3;
			break;
		case 1:
			this.selected = 2;
			break;
		case 2:
			this.selected = 1;
			break;
		case 3:
			this.selected = 0;
			break;
		default:
			break;
		}

		this.layoutItems();
		System.gc();
	}

	private void showVibrationMenu() {
		this.clearItems();
		this.listMode = 1;
		this.state = 5;
		this.title = this.texts[50];
		this.addItem(this.texts[43]);
		this.addItem(this.texts[42]);
		this.leftLabel = this.texts[66];
		this.leftColor = 65280;
		this.rightLabel = this.texts[63];
		this.rightColor = 16733525;
		// Entry 0 (texts[43]) turns vibration on in selectVibrationItem, so the cursor starts on
		// the current setting.
		this.selected = this.canvas.vibrateEnabled ? 0 : 1;
		this.layoutItems();
		System.gc();
	}

	private void showLightMenu() {
		this.clearItems();
		this.listMode = 1;
		this.state = 22;
		this.title = this.texts[44];
		this.addItem(this.texts[45]);
		this.addItem(this.texts[35]);
		this.leftLabel = this.texts[66];
		this.leftColor = 65280;
		this.rightLabel = this.texts[63];
		this.rightColor = 16733525;
		// Entry 0 (texts[45]) sets orientation 0 in selectLightItem, so the cursor reflects the
		// current rotated flag.
		this.selected = !this.canvas.rotated ? 0 : 1;
		this.layoutItems();
		System.gc();
	}

	private void showHelpMenu() {
		this.clearItems();
		this.listMode = 1;
		// keep the cursor on the page we are coming back from
		switch(this.state) {
		case 19:
			this.selected = 1;
			break;
		case 20:
			this.selected = 0;
			break;
		case 21:
			this.selected = 2;
			break;
		default:
			break;
		}

		this.state = 10;
		this.title = this.texts[31];
		this.addItem(this.texts[49]);
		this.addItem(this.texts[29]);
		this.addItem(this.texts[41]);
		this.leftLabel = this.texts[66];
		this.leftColor = 65280;
		this.rightLabel = this.texts[63];
		this.rightColor = 16733525;
		this.layoutItems();
		System.gc();
	}

	/**
	 * Each of the three help pages switches to text mode through wrapText and offers only a back
	 * action on the left soft key.
	 */
	private void showFirstHelpPage() {
		this.clearItems();
		this.state = 20;
		this.wrapText(this.texts[15]);
		this.title = this.texts[49];
		this.leftLabel = this.texts[63];
		this.leftColor = 16733525;
		this.rightLabel = "";
		this.layoutItems();
		System.gc();
	}

	private void showSecondHelpPage() {
		this.clearItems();
		this.state = 19;
		this.wrapText(this.texts[12]);
		this.title = this.texts[29];
		this.leftLabel = this.texts[63];
		this.leftColor = 16733525;
		this.rightLabel = "";
		this.layoutItems();
		System.gc();
	}

	private void showThirdHelpPage() {
		this.clearItems();
		this.state = 21;
		this.wrapText(this.texts[14]);
		this.title = this.texts[41];
		this.leftLabel = this.texts[63];
		this.leftColor = 16733525;
		this.rightLabel = "";
		this.layoutItems();
		System.gc();
	}

	/**
	 * rank is the 1-based row to highlight; 0 or a negative value highlights nothing. The single
	 * header item keeps the list code's arrays non-empty.
	 */
	private void showHighscores(int rank) {
		this.clearBuffer();
		this.clearItems();
		this.state = 7;
		this.title = this.texts[17];
		this.addItem(this.texts[20] + " " + this.texts[19] + " " + this.texts[18] + " " + this.texts[21]);
		this.scoreRows = this.midlet.getRecords();
		boolean hasScores = false;
		int nameWidth = 0;
		int levelWidth = 0;
		int scoreWidth = 0;

		// getRecords must return at least rowCount entries, because rows 0 to 4 are indexed
		// directly. Each column width is the widest of its header and its five values.
		for(int row = 0; row < this.rowCount; ++row) {
			int widest = Math.max(this.font.stringWidth(this.scoreRows[row].name), nameWidth);
			nameWidth = Math.max(this.font.stringWidth(this.texts[19]), widest);
			widest = Math.max(this.font.stringWidth("" + this.scoreRows[row].level), levelWidth);
			levelWidth = Math.max(this.font.stringWidth(this.texts[18]), widest);
			widest = Math.max(this.font.stringWidth("" + this.scoreRows[row].score), scoreWidth);
			scoreWidth = Math.max(this.font.stringWidth(this.texts[21]), widest);
			if(this.scoreRows[row].score > 0) {
				hasScores = true;
			}
		}

		// columns are centred on their widest entry
		this.column1X = (this.canvas.getWidth() - (this.font.stringWidth(this.texts[20]) + nameWidth + levelWidth + scoreWidth + 24)) / 2;
		// The columns are 8 px apart, which accounts for the 24 added above. For example, on a 176
		// px screen with widths 20, 30, 20 and 40: total 134, column1X = 21, column2X = 21+20+8+15
		// = 64, column3X = 64+8+15+10 = 97, column4X = 97+8+10+20 = 135.
		this.column2X = this.column1X + this.font.stringWidth(this.texts[20]) + 8 + nameWidth / 2;
		this.column3X = this.column2X + 8 + nameWidth / 2 + levelWidth / 2;
		this.column4X = this.column3X + 8 + levelWidth / 2 + scoreWidth / 2;
		if(rank > 0) {
			this.rightLabel = this.texts[65];
			this.rightColor = 65280;
		} else {
			this.rightLabel = this.texts[63];
			this.rightColor = 16733525;
		}

		// The left label doubles as the action: handleHighscoreSoftKeys compares it with texts[16]
		// (submit) or texts[5] (reset), so an empty label makes the left key do nothing when no
		// score is positive.
		if(this.midlet.hasUnsentScores() && this.midlet.isHsUploadEnabled() && hasScores) {
			this.leftLabel = this.texts[16];
			this.leftColor = 65280;
		} else if(hasScores) {
			this.leftLabel = this.texts[5];
			this.leftColor = 16733525;
		} else {
			this.leftLabel = "";
		}

		this.layoutItems();
		// Set after layoutItems so that clearItems' reset to 0 does not replace the rank.
		this.selected = rank;
		System.gc();
	}

	private void showSubmitMenu() {
		this.clearItems();
		this.listMode = 1;
		this.state = 23;
		this.title = this.texts[34];
		this.addItem(this.texts[61]);
		this.addItem(this.texts[5]);
		this.leftLabel = this.texts[66];
		this.leftColor = 65280;
		this.rightLabel = this.texts[63];
		this.rightColor = 16733525;
		this.layoutItems();
		System.gc();
	}

	private void showResetConfirm() {
		this.clearItems();
		this.listMode = 1;
		this.state = 24;
		this.title = this.texts[4];
		this.addItem(this.texts[52]);
		this.addItem(this.texts[70]);
		this.leftLabel = this.texts[66];
		this.leftColor = 65280;
		this.rightLabel = this.texts[63];
		this.rightColor = 16733525;
		this.layoutItems();
		System.gc();
	}

	/**
	 * Switches the display to an LCDUI Form. commandAction identifies its three commands by label,
	 * because new Command objects are built every time.
	 */
	private void showSubmitForm() {
		this.state = 12;
		Form form = new Form(this.texts[11]);
		String info = this.midlet.getLocalizedString(this.pageCode);
		form.append(info != null ? info : this.texts[27]);
		this.nameField = new TextField(this.texts[69], "", 40, 0);
		// Constraint 65536 is TextField.PASSWORD, so the second field is masked; the name field
		// uses 0 (ANY). Both accept at most 40 characters.
		this.codeField = new TextField(this.texts[53], "", 40, 65536);
		form.append(this.nameField);
		form.append(this.codeField);
		form.addCommand(new Command(this.texts[65], 1, 0));
		form.addCommand(new Command(this.texts[31], 1, 0));
		form.addCommand(new Command(this.texts[64], 1, 0));
		form.setCommandListener(this);
		this.display.setCurrent(form);
		System.gc();
	}

	private void showSubmitHelp() {
		this.state = 13;
		Form form = new Form(this.texts[13]);
		String info = this.midlet.getAltString(this.pageCode);
		form.append(info != null ? info : this.texts[26]);
		form.addCommand(this.backCommand);
		form.setCommandListener(this);
		this.display.setCurrent(form);
		System.gc();
	}

	private void showSendingForm() {
		this.state = 14;
		Form form = new Form(this.texts[59]);
		form.append(this.texts[62]);
		form.addCommand(new Command(this.texts[64], 1, 0));
		form.setCommandListener(this);
		this.display.setCurrent(form);
		System.gc();
	}

	private void showSubmitSuccess() {
		// Stores every value returned by the server in the midlet before the result form is built.
		// parseInt throws if position is not a decimal integer, and in that case state stays
		// unchanged.
		this.midlet.markScoresSent();
		this.midlet.saveEntry(this.pageCode, this.scoreForm.loginInfo, this.scoreForm.helpInfo, this.scoreForm.moreInfo);
		this.midlet.setSessionKey(this.scoreForm.serial);
		this.midlet.setLastScore(Integer.parseInt(this.scoreForm.position));
		if(this.scoreForm.redirected) {
			this.midlet.setServerUrl(this.scoreForm.url);
		}

		this.state = 16;
		Form form = new Form(this.texts[60]);
		// the text holds a <...> placeholder that is replaced by the rank
		form.append(this.texts[23].substring(0, this.texts[23].indexOf('<')) + this.scoreForm.position + this.texts[23].substring(this.texts[23].indexOf('>') + 1));
		form.addCommand(new Command(this.texts[65], 1, 0));
		form.setCommandListener(this);
		this.display.setCurrent(form);
		System.gc();
	}

	private void showSubmitFailed() {
		this.state = 17;
		Form form = new Form(this.texts[57]);
		form.append(this.texts[58]);
		form.addCommand(new Command(this.texts[65], 1, 0));
		form.setCommandListener(this);
		this.display.setCurrent(form);
		System.gc();
	}

	private void showRetryForm() {
		this.state = 18;
		Form form = new Form(this.texts[0]);
		form.append(this.texts[25]);
		form.addCommand(new Command(this.texts[70], 1, 0));
		form.addCommand(new Command(this.texts[52], 1, 0));
		form.setCommandListener(this);
		this.display.setCurrent(form);
		System.gc();
	}

	private void showCancelledForm() {
		this.state = 15;
		Form form = new Form(this.texts[56]);
		form.append(this.texts[55]);
		form.addCommand(new Command(this.texts[65], 1, 0));
		form.setCommandListener(this);
		this.display.setCurrent(form);
		System.gc();
	}

	/**
	 * Screen widths not divisible by the key cell leave a short last row. For example, width 176
	 * with cells of 10 px gives 17 keys per row and 42/17 = 2 rows plus a remainder, so 3 rows.
	 * The key cursor starts on 'A' because clearItems set selected to 0.
	 */
	public final void showNameEntry() {
		this.clearItems();
		this.state = 8;
		this.title = this.texts[51];
		this.leftLabel = this.texts[8];
		this.leftColor = 16733525;
		this.rightLabel = "";
		this.keysPerRow = this.canvas.getWidth() / this.keyCellWidth;
		this.keyRows = keyboardChars.length / this.keysPerRow;
		if(keyboardChars.length % this.keysPerRow != 0) {
			++this.keyRows;
		}

		String lastName;
		// A stored name must have at least three characters, since charAt(2) is read
		// unconditionally.
		if((lastName = this.midlet.getPlayerName()) != null) {
			this.nameChars[0] = lastName.charAt(0);
			this.nameChars[1] = lastName.charAt(1);
			this.nameChars[2] = lastName.charAt(2);
		}

		this.nameCursor = 0;
	}

	/**
	 * addHighScore returns the rank that showHighscores highlights; the name is stored so the next
	 * name entry starts from it.
	 */
	private void confirmName() {
		String name = new String(this.nameChars);
		int rank = this.midlet.addHighScore(name);
		this.midlet.setPlayerName(name);
		this.midlet.resumeGame();
		this.showHighscores(rank);
	}

	/**
	 * Input handled here only shows on screen at the next update, because painting happens first.
	 */
	public final void update() {
		this.paint();
		this.handleInput();
	}

	private void paint() {
		// The language list (state 1) has a plain white background with no header, title or
		// shading; every other screen gets the full frame.
		if(this.state != 1) {
			// Both loops run down to 0 inclusive from size/tile, so an extra partial tile covers
			// the right and bottom edges. For example, width 176 with 40 px tiles draws columns 4
			// to 0, reaching x = 200.
			for(int row = this.canvas.getHeight() / this.tile.getHeight(); row >= 0; --row) {
				for(int col = this.canvas.getWidth() / this.tile.getWidth(); col >= 0; --col) {
					this.graphics.drawImage(this.tile, col * this.tile.getWidth(), row * this.tile.getHeight(), 0);
				}
			}

			this.graphics.drawImage(this.header, this.canvas.getWidth() / 2, this.menuTop, 17);
			// Font style 1 is STYLE_BOLD, so the game title is drawn bold; the normal font is
			// restored before the subtitle.
			this.graphics.setFont(Font.getFont(this.font.getFace(), this.font.getStyle() | 1, this.font.getSize()));
			HoneyCaveCanvas.drawText(this.graphics, this.texts[22], this.canvas.getWidth() / 2, this.titleY, 17, 16777215, 0);
			this.graphics.setColor(255, 255, 255);
			this.graphics.drawLine(0, this.subtitleY - 1, this.canvas.getWidth(), this.subtitleY - 1);

			// drawRGB with processAlpha true blends the single shadeRow line over each pixel row
			// of the subtitle band, lineHeight rows in all.
			for(int y = this.subtitleY; y < this.subtitleY + this.lineHeight; ++y) {
				this.graphics.drawRGB(this.shadeRow, 0, 0, 0, y, this.canvas.getWidth(), 1, true);
			}

			this.graphics.drawLine(0, this.subtitleY + this.lineHeight, this.canvas.getWidth(), this.subtitleY + this.lineHeight);
			this.graphics.setFont(this.font);
			HoneyCaveCanvas.drawText(this.graphics, this.title, this.canvas.getWidth() / 2, this.subtitleY, 17, 16777215, 0);
		} else {
			this.graphics.setColor(16777215);
			this.graphics.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
		}

		switch(this.state) {
		case 7:
			this.paintHighscores();
			break;
		case 8:
			this.paintNameEntry();
			break;
		default:
			if(this.listMode == 1) {
				this.paintList();
			} else if(this.listMode == 2) {
				this.paintTextBox();
			}
			break;
		}

		// Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, so the soft-key labels hang from the
		// bottom screen corners.
		HoneyCaveCanvas.drawText(this.graphics, this.leftLabel, 2, this.canvas.getHeight(), 36, this.leftColor, 0);
		HoneyCaveCanvas.drawText(this.graphics, this.rightLabel, this.canvas.getWidth() - 2, this.canvas.getHeight(), 40, this.rightColor, 0);
		// Nothing is visible until this copies GameCanvas's offscreen buffer to the screen.
		this.canvas.flushGraphics();
	}

	private void paintList() {
		for(int index = this.items.size() - 1; index >= 0; --index) {
			if(index == this.selected) {
				this.itemColor = 65280;
				// The transforms are set again on each paint because paintTextBox rotates the same
				// two sprites.
				this.leftArrow.setTransform(0);
				// The arrows sit 10 px left of and 5 px right of the centred text of the selected
				// item, vertically centred on its row; the right arrow copies the left one's y.
				this.leftArrow.setPosition(this.canvas.getWidth() / 2 - this.font.stringWidth((String)this.items.elementAt(index)) / 2 - 10, this.itemY[index] + this.lineHeight / 2 - this.leftArrow.getHeight() / 2);
				this.leftArrow.paint(this.graphics);
				this.rightArrow.setTransform(2);
				this.rightArrow.setPosition(this.canvas.getWidth() / 2 + this.font.stringWidth((String)this.items.elementAt(index)) / 2 + 5, this.leftArrow.getY());
				this.rightArrow.paint(this.graphics);
			} else {
				this.itemColor = 16777215;
			}

			HoneyCaveCanvas.drawText(this.graphics, (String)this.items.elementAt(index), this.canvas.getWidth() / 2, this.itemY[index], 17, this.itemColor, 0);
		}
	}

	private void paintTextBox() {
		this.graphics.setColor(14540253);
		this.graphics.drawRect((this.canvas.getWidth() - this.listWidth) / 2 - 2, this.tableY - 1, this.listWidth + 2, this.listHeight + 1);
		this.graphics.setColor(0);
		this.graphics.fillRect((this.canvas.getWidth() - this.listWidth) / 2 - 1, this.tableY, this.listWidth + 1, this.listHeight);
		boolean hasMore = false;

		// in text mode the selection is the first visible line
		for(int line = this.selected; line < this.items.size(); ++line) {
			// Stops at the first line whose bottom would pass listHeight. For example, with
			// listHeight 96 and lineHeight 14, lines selected to selected+5 fit (5*14+14 = 84) and
			// the seventh (98) sets hasMore.
			if((line - this.selected) * this.lineHeight + this.lineHeight > this.listHeight) {
				hasMore = true;
				break;
			}

			HoneyCaveCanvas.drawText(this.graphics, (String)this.items.elementAt(line), (this.canvas.getWidth() - this.listWidth) / 2, this.tableY + (line - this.selected) * this.lineHeight, 20, 16777215, 0);
		}

		// The rotated arrow at the box's bottom edge shows that lines remain below; the one at the
		// top edge shows that the text has been scrolled.
		if(hasMore) {
			this.leftArrow.setTransform(4);
			this.leftArrow.setPosition(this.canvas.getWidth() / 2, this.tableY + this.listHeight - this.leftArrow.getHeight() / 2);
			this.leftArrow.paint(this.graphics);
		}

		if(this.selected > 0) {
			this.rightArrow.setTransform(6);
			this.rightArrow.setPosition(this.canvas.getWidth() / 2, this.tableY - this.rightArrow.getHeight() / 2);
			this.rightArrow.paint(this.graphics);
		}
	}

	private void paintHighscores() {
		HoneyCaveCanvas.drawText(this.graphics, this.texts[20], this.column1X, this.tableY, 17, 2667263, 0);
		HoneyCaveCanvas.drawText(this.graphics, this.texts[19], this.column2X, this.tableY, 17, 2667263, 0);
		HoneyCaveCanvas.drawText(this.graphics, this.texts[18], this.column3X, this.tableY, 17, 2667263, 0);
		HoneyCaveCanvas.drawText(this.graphics, this.texts[21], this.column4X, this.tableY, 17, 2667263, 0);

		// Row r is drawn one line below the header at tableY + lineHeight*(r+1), with the rank
		// printed as r+1.
		for(int row = 0; row < this.rowCount; ++row) {
			if(this.selected == row + 1) {
				// pulsing green for the newly entered rank
				this.itemColor = (int)(System.currentTimeMillis() / 4L + 50L & 0xffL) << 8;
			} else {
				this.itemColor = 16777215;
			}

			HoneyCaveCanvas.drawText(this.graphics, Integer.toString(row + 1), this.column1X, this.tableY + this.lineHeight * (row + 1), 17, this.itemColor, 0);
			HoneyCaveCanvas.drawText(this.graphics, this.scoreRows[row].name, this.column2X, this.tableY + this.lineHeight * (row + 1), 17, this.itemColor, 0);
			HoneyCaveCanvas.drawText(this.graphics, Integer.toString(this.scoreRows[row].level), this.column3X, this.tableY + this.lineHeight * (row + 1), 17, this.itemColor, 0);
			HoneyCaveCanvas.drawText(this.graphics, Integer.toString(this.scoreRows[row].score), this.column4X, this.tableY + this.lineHeight * (row + 1), 17, this.itemColor, 0);
		}
	}

	private void paintNameEntry() {
		HoneyCaveCanvas.drawText(this.graphics, this.texts[9], this.canvas.getWidth() / 2, this.tableY, 17, 2667263, 0);

		// Slot s is centred at width/2 + keyCellWidth*(s-1), and its underline spans the same cell
		// minus a pixel or two at each end. The slot under nameCursor is underlined in a different
		// colour.
		for(int slot = 2; slot >= 0; --slot) {
			this.graphics.setColor(slot == this.nameCursor ? 65280 : 16777215);
			this.graphics.drawLine(this.canvas.getWidth() / 2 - this.keyCellWidth * (2 - slot) + 1 + this.keyCellWidth / 2, this.tableY + this.lineHeight * 2, this.canvas.getWidth() / 2 - this.keyCellWidth * (2 - slot) + this.keyCellWidth - 2 + this.keyCellWidth / 2, this.tableY + this.lineHeight * 2);
			HoneyCaveCanvas.drawText(this.graphics, "" + this.nameChars[slot], this.canvas.getWidth() / 2 - this.keyCellWidth * (1 - slot), this.tableY + this.lineHeight, 17, 16759552, 0);
		}

		this.graphics.setColor(16777215);

		for(int row = 0; row < this.keyRows; ++row) {
			for(int col = 0; col < this.keysPerRow; ++col) {
				// Returns once the index passes the last key, which ends the short final row and
				// the whole paint.
				if(row * this.keysPerRow + col > keyboardChars.length - 1) {
					return;
				}

				if(row * this.keysPerRow + col == this.selected) {
					this.itemColor = 65280;
					// Only the selected key gets a frame, of cell size at its grid position.
					this.graphics.drawRect(this.keyCellWidth * col, this.tableY + this.lineHeight * (2 + row), this.keyCellWidth, this.lineHeight);
				} else {
					this.itemColor = 16777215;
				}

				HoneyCaveCanvas.drawText(this.graphics, "" + keyboardChars[row * this.keysPerRow + col], this.keyCellWidth * col + this.keyCellWidth / 2 + 1, this.tableY + this.lineHeight * (2 + row), 17, this.itemColor, 0);
			}
		}
	}

	private void addItem(String item) {
		this.items.addElement(item);
	}

	/**
	 * Resetting itemY to null means layoutItems must run before handleListKeys reads itemY.length;
	 * name entry never calls it and uses handleKeyboardKeys instead.
	 */
	private void clearItems() {
		this.selected = 0;
		this.items.removeAllElements();
		this.itemY = null;
	}

	/**
	 * Breaks text into lines no wider than listWidth and adds each one as an item. Words are split
	 * on spaces, a newline forces a break, and each line keeps a trailing space. For example, "aa
	 * bb\ncc" in a wide box gives "aa bb " then "cc ".
	 */
	private void wrapText(String text) {
		this.listMode = 2;
		int pos = 0;

		do {
			String line = "";
			boolean lineBreak = false;
			int end;
			String word;

			do {
				if((end = text.indexOf(" ", pos)) < 0) {
					end = text.length();
				}

				// A newline inside the next word cuts the word there and ends the line after it.
				// The text after the newline starts the next line, because pos moves past it.
				if((word = text.substring(pos, end)).indexOf("\n") >= 0) {
					end = pos + word.indexOf("\n");
					word = text.substring(pos, end);
					lineBreak = true;
				}

				// A word that does not fit leaves pos at its start, so it begins the next line.
				if(this.font.stringWidth(line + word) > this.listWidth) {
					break;
				}

				line = line + word + " ";
			} while((pos = end + 1) < text.length() && !lineBreak);

			if(line.length() == 0) {
				// a single word wider than the box is split by characters
				int cut = 0;

				// The inner loop grows the prefix until it is wider than listWidth, then steps
				// back one character and adds the prefix that fits as its own line. This repeats
				// on the remainder until the remainder fits, and the remainder becomes the current
				// line.
				while(cut < word.length()) {
					cut = 0;

					while(true) {
						++cut;
						if(cut != word.length()) {
							String part = word.substring(0, cut);
							if(this.font.stringWidth(part) <= this.listWidth) {
								continue;
							}
						}

						if(cut != word.length()) {
							--cut;
							String part = word.substring(0, cut);
							word = word.substring(cut);
							this.addItem(part);
						}
						break;
					}
				}

				line = word;
				pos = end + 1;
			}

			this.addItem(line);
		} while(pos < text.length());
	}

	/**
	 * Rows start at tableY and are one lineHeight apart; the array length also bounds cursor
	 * movement in handleListKeys.
	 */
	private void layoutItems() {
		this.itemY = new int[this.items.size()];

		for(int index = 0; index < this.itemY.length; ++index) {
			this.itemY[index] = this.tableY + index * this.lineHeight;
		}
	}

	/**
	 * Shrinks the layout in a fixed order until title, subtitle band, text box and footer fit the
	 * screen height: spacing from 20 down to 0, listHeight from 96 down to 86, the subtitle gap
	 * down to minRowGap, the title gap down to minItemGap, and finally the header is moved up by
	 * as much as 19 px. For example, height 160 and lineHeight 14 end with spacing 0, listHeight
	 * 86, subtitleGap 16 and titleGap 21, so tableY = 56.
	 */
	private void computeLayout() {
		this.minItemGap = this.lineHeight + 2;
		int titleGap = this.lineHeight + 14;
		// The text box is 70 % of the screen width plus 10 px; for example, 176 px gives 123 + 10
		// = 133.
		this.menuWidth = this.canvas.getWidth() * 70 / 100;
		int boxWidth = this.menuWidth + 10;
		this.minRowGap = this.lineHeight + 2;
		int subtitleGap = this.lineHeight + 8;
		int footerHeight = this.lineHeight + 4;
		this.menuTop = 0;
		this.listWidth = boxWidth;
		this.listHeight = 96;
		int spacing = 20;
		int height = this.canvas.getHeight();
		int used = this.menuTop + 19 + titleGap + subtitleGap + this.listHeight;

		// shrink spacing, text box, gaps and finally the header offset until everything fits
		while(used + spacing + footerHeight > height) {
			if(spacing > 0) {
				--spacing;
			} else if(this.listHeight > 86) {
				--this.listHeight;
			} else if(subtitleGap > this.minRowGap) {
				--subtitleGap;
			} else if(titleGap > this.minItemGap) {
				--titleGap;
			} else {
				if(this.menuTop <= -19) {
					System.out.println("Failed to fit menu");
					break;
				}

				--this.menuTop;
			}

			used = this.menuTop + 19 + titleGap + subtitleGap + this.listHeight;
		}

		this.titleY = this.menuTop + 19;
		this.subtitleY = this.titleY + titleGap;
		this.tableY = this.subtitleY + subtitleGap;
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Tested before the backCommand check, because the help form carries backCommand: here any
		// command returns to the submit form instead of setting backRequested.
		if(this.state == 13) {
			this.showSubmitForm();
			return;
		}

		// These two are compared by identity with the commands built in loadEntry; setting a flag
		// defers the action to the next handleInput.
		if(command == this.selectCommand) {
			this.selectRequested = true;
			return;
		}

		if(command == this.backCommand) {
			this.backRequested = true;
			return;
		}

		switch(this.state) {
		case 12:
			// The form's commands are new objects, so they are matched by their localized labels.
			if(command.getLabel().equals(this.texts[64])) {
				this.showSubmitMenu();
				this.display.setCurrent(this.canvas);
				return;
			}

			if(command.getLabel().equals(this.texts[31])) {
				this.showSubmitHelp();
				return;
			}

			if(command.getLabel().equals(this.texts[65])) {
				// The stored session key is copied into the task before submitting; the reply
				// arrives later through onSubmitResult.
				this.scoreForm.serial = this.midlet.getSessionKey();
				this.scoreForm.submit(this.scoreRows, this.midlet.getServerUrl(), this.nameField.getString(), this.codeField.getString(), this.pageCode);
				this.showSendingForm();
				return;
			}
			break;
		// Any command on the sending form switches to the cancelled screen.
		case 14:
			this.showCancelledForm();
			return;
		case 15:
			this.showSubmitMenu();
			this.display.setCurrent(this.canvas);
			return;
		case 16:
			this.showHighscores(-1);
			this.display.setCurrent(this.canvas);
			break;
		case 17:
			this.showSubmitMenu();
			this.display.setCurrent(this.canvas);
			return;
		case 18:
			if(command.getLabel().equals(this.texts[52])) {
				this.showSubmitMenu();
				this.display.setCurrent(this.canvas);
				return;
			}

			// The other retry choice (texts[70]) is served on the next poll, where performSelect
			// reopens the submit form for state 18.
			this.selectRequested = true;
			return;
		default:
			break;
		}
	}

	private void handleInput() {
		// input is polled at most every 150 ms
		if(System.currentTimeMillis() < this.nextInputTime) {
			return;
		}

		this.keyStates = this.canvas.getKeyStates();
		// Soft keys are handled before the arrow keys, so a soft key that changes screen makes the
		// arrow and fire handling below apply to the new screen.
		if(this.leftKeyPressed || this.rightKeyPressed) {
			switch(this.state) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 10:
			case 22:
			case 23:
			case 24:
				this.handleSoftKeys();
				break;
			case 7:
				this.handleHighscoreSoftKeys();
				break;
			case 8:
				if(this.leftKeyPressed) {
					this.confirmName();
				}
				break;
			case 19:
			case 20:
			case 21:
				this.handleTextSoftKeys();
				break;
			default:
				break;
			}
		}

		switch(this.state) {
		// Name entry has no itemY array, so only the keyboard handler may run there.
		case 8:
			this.handleKeyboardKeys();
			break;
		default:
			this.handleListKeys();
			break;
		}

		if(this.selectRequested) {
			this.performSelect();
			this.selectRequested = false;
		}

		if(this.backRequested) {
			this.performBack();
			this.backRequested = false;
		}

		this.leftKeyPressed = false;
		this.rightKeyPressed = false;
		// Both soft-key flags are cleared every poll whether or not the current state used them.
		this.nextInputTime = System.currentTimeMillis() + 150L;
	}

	private void handleListKeys() {
		if((this.keyStates & GameCanvas.UP_PRESSED) != 0) {
			--this.selected;
			if(this.selected < 0) {
				// Lists wrap around, while text mode clamps the scroll offset. For example, with 3
				// items and selected 0, up gives 2 in a list but stays 0 in text.
				this.selected = this.listMode == 2 ? 0 : this.itemY.length - 1;
			}
		}

		if((this.keyStates & GameCanvas.DOWN_PRESSED) != 0) {
			++this.selected;
			if(this.selected >= this.itemY.length) {
				this.selected = this.listMode == 2 ? this.itemY.length - 1 : 0;
			}
		}

		// fire only selects again after it has been released
		if((this.keyStates & GameCanvas.FIRE_PRESSED) != 0) {
			if(!this.fireReleased) {
				return;
			}

			this.selectRequested = true;
			this.fireReleased = false;
		} else {
			this.fireReleased = true;
		}
	}

	/**
	 * Left and right walk the whole key sequence and wrap. Fire has no release check here, so
	 * holding it types again every polling interval.
	 */
	private void handleKeyboardKeys() {
		if((this.keyStates & GameCanvas.LEFT_PRESSED) != 0) {
			--this.selected;
			if(this.selected < 0) {
				this.selected = keyboardChars.length - 1;
			}
		}

		if((this.keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
			++this.selected;
			if(this.selected > keyboardChars.length - 1) {
				this.selected = 0;
			}
		}

		if((this.keyStates & GameCanvas.UP_PRESSED) != 0) {
			this.selected -= this.keysPerRow;
			// Moving up from the top row jumps to the same column on the bottom row, clamped to
			// the last key when that row is short. For example, 17 per row, 3 rows, key 10: -7,
			// then +17 = 10, then 34+10 = 44, clamped to 41.
			if(this.selected < 0) {
				this.selected += this.keysPerRow;
				this.selected = (this.keyRows - 1) * this.keysPerRow + this.selected % this.keysPerRow;
				if(this.selected > keyboardChars.length - 1) {
					this.selected = keyboardChars.length - 1;
				}
			}
		}

		if((this.keyStates & GameCanvas.DOWN_PRESSED) != 0) {
			this.selected += this.keysPerRow;
			// Moving down past the last key returns to the same column on the top row. For
			// example, key 30 with 17 per row: 47 is too large, so back to 30, and 30 % 17 = 13.
			if(this.selected > keyboardChars.length - 1) {
				this.selected -= this.keysPerRow;
				this.selected %= this.keysPerRow;
			}
		}

		if((this.keyStates & GameCanvas.FIRE_PRESSED) != 0) {
			// '<' and '>' move the cursor, any other key is typed
			if(keyboardChars[this.selected] == '<') {
				--this.nameCursor;
				if(this.nameCursor < 0) {
					this.nameCursor = 0;
				}
			} else if(keyboardChars[this.selected] == '>') {
				++this.nameCursor;
				if(this.nameCursor > 2) {
					this.nameCursor = 2;
				}
			} else {
				// Typing moves the cursor right but never past the third slot, so repeated typing
				// overwrites the last character.
				this.nameChars[this.nameCursor] = keyboardChars[this.selected];
				if(this.nameCursor < 2) {
					++this.nameCursor;
				}
			}
		}
	}

	private void handleSoftKeys() {
		if(this.leftKeyPressed) {
			this.selectRequested = true;
			return;
		}

		if(this.rightKeyPressed) {
			this.backRequested = true;
		}
	}

	private void handleTextSoftKeys() {
		if(this.leftKeyPressed) {
			this.backRequested = true;
		}
	}

	private void handleHighscoreSoftKeys() {
		if(this.rightKeyPressed) {
			this.backRequested = true;
		}

		// The action is chosen by which label showHighscores put on the left key.
		if(this.leftKeyPressed) {
			if(this.leftLabel.equals(this.texts[16])) {
				this.showSubmitMenu();
				return;
			}

			if(this.leftLabel.equals(this.texts[5])) {
				this.showResetConfirm();
			}
		}
	}

	/**
	 * The three key codes only raise flags; the action runs in the next handleInput, and the left
	 * and right flags are dispatched per state there.
	 */
	protected final void onKeyPressed(int keyCode) {
		if(keyCode == -11) {
			this.backRequested = true;
			return;
		}

		if(keyCode == -6) {
			this.leftKeyPressed = true;
			return;
		}

		if(keyCode == -7) {
			this.rightKeyPressed = true;
		}
	}

	private void performSelect() {
		switch(this.state) {
		// Only loads the chosen language; the screen and state stay as they are.
		case 1:
			this.loadEntryAt(this.selected);
			return;
		case 2:
			this.selectStartItem();
			return;
		case 3:
			this.selectModeItem();
			return;
		case 4:
			this.loadEntryAt(this.selected);
			this.showModeMenu();
			return;
		case 5:
			this.selectVibrationItem();
			return;
		case 6:
			this.selectDifficultyItem();
			return;
		case 7:
			this.showStartMenu();
			return;
		case 10:
			this.selectHelpItem();
			return;
		// These states, and the reset confirmation below, finish on the high-score table with no
		// row highlighted.
		case 15:
		case 16:
		case 17:
			break;
		case 18:
			this.showSubmitForm();
			return;
		case 19:
		case 20:
		case 21:
			this.showHelpMenu();
			return;
		case 22:
			this.selectLightItem();
			return;
		case 23:
			if(this.texts[5].equals(this.items.elementAt(this.selected))) {
				this.showResetConfirm();
				return;
			}

			if(this.texts[61].equals(this.items.elementAt(this.selected))) {
				this.showSubmitForm();
				return;
			}
			return;
		case 24:
			// Scores are deleted only when the texts[70] entry is chosen; any other choice still
			// returns to the table.
			if(this.texts[70].equals(this.items.elementAt(this.selected))) {
				this.midlet.deleteHighScores();
			}
			break;
		default:
			return;
		}

		this.showHighscores(-1);
	}

	/**
	 * Items are identified by their label text, not by index, so the optional saved-game entry
	 * does not shift the actions.
	 */
	private void selectStartItem() {
		if(this.texts[46].equals(this.items.elementAt(this.selected))) {
			// The screen is blanked and flushed before the game takes over.
			this.graphics.setColor(0);
			this.graphics.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
			this.canvas.flushGraphics();
			this.midlet.continueGame();
			return;
		}

		if(this.texts[40].equals(this.items.elementAt(this.selected))) {
			this.graphics.setColor(0);
			this.graphics.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
			this.canvas.flushGraphics();
			this.midlet.startNewGame();
			return;
		}

		if(this.texts[33].equals(this.items.elementAt(this.selected))) {
			this.showHighscores(-1);
			return;
		}

		if(this.texts[47].equals(this.items.elementAt(this.selected))) {
			this.showModeMenu();
			return;
		}

		if(this.texts[31].equals(this.items.elementAt(this.selected))) {
			this.showHelpMenu();
			return;
		}

		if(this.texts[54].equals(this.items.elementAt(this.selected))) {
			this.canvas.exitGame();
		}
	}

	private void selectModeItem() {
		if(this.texts[36].equals(this.items.elementAt(this.selected))) {
			this.showPageSelect();
			return;
		}

		if(this.texts[50].equals(this.items.elementAt(this.selected))) {
			this.showVibrationMenu();
			return;
		}

		if(this.texts[48].equals(this.items.elementAt(this.selected))) {
			this.showDifficultyMenu();
			return;
		}

		if(this.texts[44].equals(this.items.elementAt(this.selected))) {
			this.showLightMenu();
		}
	}

	private void selectVibrationItem() {
		int value;
		if(this.texts[43].equals(this.items.elementAt(this.selected))) {
			value = 1;
		} else {
			if(!this.texts[42].equals(this.items.elementAt(this.selected))) {
				return;
			}

			value = 0;
		}

		this.midlet.setVibration(value);
		this.showModeMenu();
	}

	/**
	 * The labels map to volume levels 3, 2, 1 and 0, matching the cursor order set in
	 * showDifficultyMenu.
	 */
	private void selectDifficultyItem() {
		int level;
		if(this.texts[32].equals(this.items.elementAt(this.selected))) {
			level = 3;
		} else if(this.texts[38].equals(this.items.elementAt(this.selected))) {
			level = 2;
		} else if(this.texts[37].equals(this.items.elementAt(this.selected))) {
			level = 1;
		} else {
			if(!this.texts[39].equals(this.items.elementAt(this.selected))) {
				return;
			}

			level = 0;
		}

		this.midlet.setVolume(level);
		this.showModeMenu();
	}

	private void selectLightItem() {
		int value;
		if(this.texts[45].equals(this.items.elementAt(this.selected))) {
			value = 0;
		} else {
			if(!this.texts[35].equals(this.items.elementAt(this.selected))) {
				return;
			}

			value = 1;
		}

		this.midlet.setOrientation(value);
		this.showModeMenu();
	}

	private void selectHelpItem() {
		if(this.texts[49].equals(this.items.elementAt(this.selected))) {
			this.showFirstHelpPage();
			return;
		}

		if(this.texts[29].equals(this.items.elementAt(this.selected))) {
			this.showSecondHelpPage();
			return;
		}

		if(this.texts[41].equals(this.items.elementAt(this.selected))) {
			this.showThirdHelpPage();
		}
	}

	/**
	 * States not listed (including 1, 8 and the Form states other than 18) ignore back; 18 and 24
	 * return to the submit menu.
	 */
	private void performBack() {
		switch(this.state) {
		case 2:
			this.canvas.exitGame();
			return;
		case 3:
		case 10:
			this.showStartMenu();
			return;
		case 4:
		case 5:
		case 6:
		case 22:
			this.showModeMenu();
			return;
		case 7:
			this.showStartMenu();
			return;
		case 18:
			break;
		case 19:
		case 20:
		case 21:
			this.showHelpMenu();
			return;
		case 23:
			this.showHighscores(-1);
			return;
		case 24:
			break;
		default:
			return;
		}

		this.showSubmitMenu();
	}

	/**
	 * Result codes 2, 3 and 4 open the success, failure and retry forms; any other value leaves
	 * the sending form in place.
	 */
	public final void onSubmitResult(int result) {
		if(result == 2) {
			this.showSubmitSuccess();
			return;
		}

		if(result == 3) {
			this.showSubmitFailed();
			return;
		}

		if(result == 4) {
			this.showRetryForm();
		}
	}

}
