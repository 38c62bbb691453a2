/*
 * Runs a 3D climbing game on a MIDP GameCanvas: the player jumps between rock ledges and rising
 * bubbles to collect emeralds and reach the exit while lava rises from below. tick() reads the
 * keys, applies queued commands and splits elapsed wall time into 10 ms step() calls, which
 * advance gameClock and run the update for the current state. render() redraws rock, lava, items,
 * birds and the man through the micro3d Graphics3D and then paints the HUD. Each step,
 * updateControls runs turning, jumping, falling, TerrainLayers collisions via Collider, and item
 * pickups in a fixed order. The lava top, baseHeight + riseOffset + extraHeight, is shared by the
 * death test, bird and bubble culling and the wall cutting in renderScene. saveState and loadState
 * write and read the game in one fixed field order, and the texture, figure, action-table and
 * image loaders end the game on any failure.
 */
package com.sonyericsson.app.game3d.deepabyss;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Game canvas for one level at a time: tick() advances the simulation in 10 ms steps and render()
 * draws the frame. resetLevel sets stateIntro for the level intro, startGame sets
 * stateResumeIntro for the intro of a resumed game, beginPlay sets statePlaying, loseLife sets
 * stateDying, reaching the exit sets stateLevelComplete, the final screen uses stateGameComplete
 * and restartLevel sets stateMenu.
 */
public class GameScreen extends GameCanvas implements CommandListener {

	// MIDlet reference.
	private DeepAbyssMIDlet midlet;
	/**
	 * Supplies every text and command label through its strings array, and the pause menu band
	 * through its gradient array; set by setSettings.
	 */
	private GameSettings stringTable;
	private Display display;
	/**
	 * Set by hideNotify and cleared by showNotify. While true, step() neither advances gameClock
	 * nor runs a state update, but lastFrameTime still moves on, so no backlog builds up.
	 */
	private boolean paused;
	public boolean vibrationEnabled;
	public Graphics graphics;
	private Graphics3D graphics3D;
	/**
	 * Guard flags that make initGame and loadAssets do their loading only once per canvas.
	 */
	private boolean initialized = false;
	private boolean assetsLoaded = false;
	private static final int frameLimit = 3;
	/**
	 * One of the state constants below; step() and render() switch on it. Most writes go through
	 * setState, which also clears restartPending.
	 */
	public int state;

	// Game states.
	public static final int stateIntro = 0;
	public static final int statePlaying = 1;
	public static final int stateDying = 2;
	public static final int stateLevelComplete = 3;
	public static final int stateMenu = 4;
	public static final int stateResumeIntro = 5;
	public static final int stateGameComplete = 6;
	public static final int stateStopped = 7;

	/**
	 * gameClock time of the next timed event in stateDying or stateLevelComplete; each event moves
	 * it further ahead.
	 */
	private long nextEventTime;
	private boolean restartPending = false;
	/**
	 * Milliseconds from reaching the exit to the first countdown tick of updateTimer; drawLevelEnd
	 * runs its fade over the first two thirds of this time.
	 */
	private int levelEndDelay = 4000;
	/**
	 * Edge detector for FIRE in the intro and the pause menu, so an action happens when the key is
	 * released rather than while it is held. openPauseMenu presets it so that a press still held
	 * from before is ignored.
	 */
	private boolean menuWasPressed;
	private boolean inMenu;
	/**
	 * True highlights and selects strings[19], which saves and calls resumeGame on the MIDlet;
	 * false selects strings[20], which closes the menu.
	 */
	private boolean menuSelection;
	/**
	 * Earliest wall-clock time at which UP or DOWN may flip menuSelection again, 300 ms after the
	 * last flip, so a held key toggles about three times a second.
	 */
	private long menuBlinkTime;

	// Terrain data.
	private TerrainLayers level;
	/**
	 * Current level; updateTimer moves to the next one, and going past 15 leads to
	 * showFinalScreen.
	 */
	private int levelNumber;
	/**
	 * False until beginPlay; while false in either intro state, step() only watches FIRE.
	 */
	private boolean started;
	/**
	 * Added to score when the countdown ends, but only if every emerald of the level was
	 * collected.
	 */
	private int perfectBonus = 50;

	// The 3D camera utility class.
	private Camera camera;

	// Collider used to keep the camera out of the rock.
	private Collider cameraCollider;

	// The player's position in view space, and a scratch point for items.
	Vector3D playerViewPoint = new Vector3D();
	Vector3D scratchPoint = new Vector3D();

	/**
	 * Scratch transform reloaded from camera.viewTransform before each object is drawn and then
	 * multiplied by objectTransform to place it.
	 */
	private AffineTrans viewTransform;

	// Rock background data.
	private int rockCount;
	private Texture[] rockTextures;
	public static final int framesNone = 0;
	private Effect3D effect3D;
	private FigureLayout figureLayout;

	// The main 3D lava texture.
	private Texture lavaTexture;

	/**
	 * gameClock times of the next lava rise step and the next wave step; each lava stopper pushes
	 * both later by stopperDuration.
	 */
	private long nextRiseTime = 0L;
	private long nextWaveTime = 0L;

	// Current level of the lava.
	private int baseHeight;
	/**
	 * Progress through the current 256-unit rise, 0 to 240 in steps of 16; the wave is frozen
	 * while this is non-zero.
	 */
	private int riseOffset;
	/**
	 * Wave height on top of the lava, bouncing between 0 and 50 in steps of 8, with waveRising
	 * giving the direction.
	 */
	private int extraHeight = 0;
	private boolean waveRising = true;

	// Lava height, its position within a row and the row index.
	int mapOffsetY;
	int mapFraction;
	int mapRow;

	// Billboard axes facing the camera.
	private Vector3D cameraForward = new Vector3D();
	private Vector3D cameraUp = new Vector3D();
	private Vector3D cameraRight = new Vector3D();

	/**
	 * Primitive flags passed to renderPrimitives for the item and skeleton quads; bubbleFlags
	 * holds the same value for bubbles.
	 */
	private static final int quadFlags = 67121168;
	private static final int[] emptyInts = new int[0];
	private static final int quadHalfSize = 48;
	/**
	 * Four corners of three ints each, forming a 96 by 96 square in the XY plane centred on the
	 * origin (quadHalfSize 48). With the billboard rotation in objectTransform, the square faces
	 * the camera.
	 */
	private static final int[] itemQuad = {-48, 48, 0, 48, 48, 0, 48, -48, 0, -48, -48, 0};
	/**
	 * Texture coordinates in the corner order of itemQuad; smallQuadUv maps the same square onto a
	 * 40 by 40 area for lava stoppers.
	 */
	private static final int[] quadUv = {0, 0, 64, 0, 64, 64, 0, 64};
	private static final int[] smallQuadUv = {0, 0, 40, 0, 40, 40, 0, 40};
	/**
	 * Corners of the bubble being drawn, created in initGame and replaced each frame by the
	 * results of objectTransform.transform; bubbleVertices flattens them for renderPrimitives.
	 */
	Vector3D[] bubbleCorners = new Vector3D[4];
	private static int[] bubbleVertices = new int[12];
	private static int bubbleFlags = 67121168;
	/**
	 * Toggled every flashInterval ms of gameClock during stateDying; while it is on and deathFlag
	 * is still clear, the skeleton quad is drawn instead of the man.
	 */
	private boolean skeletonFlash;
	private long skeletonFlashTime;
	private static final int flashInterval = 100;
	private static Texture skeletonTexture;
	private static final int[] manQuadUv = {0, 0, 57, 0, 57, 127, 0, 127};
	private static final int manQuadHalfWidth = 21;
	private static final int manQuadHalfHeight = 30;
	/**
	 * A 42 by 60 quad (half sizes 21 and 30) for the skeleton; manQuadUv covers a 57 by 127
	 * texture area.
	 */
	private static final int[] manQuad = {-21, 30, 0, 21, 30, 0, 21, -30, 0, -21, -30, 0};

	// Bubbles.
	private int bubbleCount;
	/**
	 * Indexed by the Spark kind constants, so a bubble's type selects its texture directly.
	 */
	private Texture[] bubbleTextures;
	/**
	 * Pool of bubble objects that loadLevel sizes to the sum of every emitter's maxCount; visible
	 * marks the slots in use.
	 */
	private Spark[] bubbles;

	// Emeralds.
	private Figure emeraldFigure;
	/**
	 * Parallel to level.emeralds; the parachute, stopper and life flag arrays below work the same
	 * way. loadLevel recreates all four, but resetLevel clears only the emerald, parachute and
	 * stopper flags, so extra lives stay taken after a lost life.
	 */
	private boolean[] emeraldCollected;
	private static final int emeraldRadius = 90;
	/**
	 * The collect methods test against the literal 8100 and a vertical window of 159 units, so
	 * changing this constant alone does not change the pickup range.
	 */
	private static final int emeraldRadiusSq = 8100;

	// Parachutes.
	private Texture parachuteTexture;
	private boolean[] parachuteCollected;
	private static final int parachuteRadius = 90;
	private static final int parachuteRadiusSq = 8100;

	// Lava stoppers.
	private Texture lavaStopperTexture;
	private boolean[] stopperCollected;
	private static final int stopperRadius = 90;
	private static final int stopperRadiusSq = 8100;
	/**
	 * Milliseconds each lava stopper delays the lava; it is added to both lava timers and to
	 * stopperTime.
	 */
	private int stopperDuration = 7000;
	/**
	 * Stopper time left in ms, counted down in updateGameplay and clamped at 0; while positive,
	 * drawHud shows the stopper icon.
	 */
	private int stopperTime;

	// Extra lives.
	private Texture extraLifeTexture;
	private boolean[] lifeCollected;
	private static final int lifeRadius = 90;
	private static final int lifeRadiusSq = 8100;

	// 3D objects and their associated action tables.
	private Figure birdFigure;
	/**
	 * Shared by every bird: loadLevel hands it to each bird, and rendering poses birdFigure with
	 * each bird's own frame.
	 */
	private ActionTable birdFlyActions;
	private static final int birdFrameRate = 24;

	// Smoke particle effect shown when a life is lost.
	private static boolean smokeActive;
	private static final int smokeDuration = 1000;
	private static final int smokeMaxFrame = 42;
	private static final int smokeGrowth = 128;
	private static final int particleGrowth = 60;
	private static final int particleSpin = 1024;
	private static final int particleCount = 5;
	/**
	 * Size frame of each of the five smoke particles, wrapping from past 42 back to 0.
	 * particlePositions holds one xyz triple per particle and particleRotations one rotation each;
	 * loseLife seeds them and updateEnding animates them.
	 */
	private int[] particleFrames = new int[5];
	private int[] particlePositions = new int[15];
	private int[] particleRotations = new int[5];
	private Texture smokeTexture;
	private static final int pointSpriteFlags = 83890224;
	private static final int[] particleVertex = {0, 0, 0};
	/**
	 * Rewritten for each smoke particle before drawing: entries 0 and 1 take its frame and entry 2
	 * its rotation.
	 */
	private static final int[] spriteUv = {256, 256, 0, 0, 0, 126, 126, 0};
	/**
	 * Scratch model transform. Its rotation part is set per object kind (billboard, bird axes, Y
	 * spin) and its translation m03, m13, m23 per object.
	 */
	private AffineTrans objectTransform;

	// HUD texture images and variables.
	private Image hudStopper;
	private Image hudLives;
	private Image hudBackpack;
	/**
	 * X of the backpack icon; loadAssets starts it at 40 (hudLeftLabelX) and may squeeze it down
	 * to 28 (hudMinLeftX).
	 */
	private int hudLeftX;
	/**
	 * Left X of the five-digit score, centred by loadAssets in the gap between the backpack and
	 * lives icons.
	 */
	public int hudScoreX;
	private Image hudEmerald;
	/**
	 * Blink timer shared by the HUD emerald icon (900 ms) and the intro prompt (400 ms), with
	 * blinkPhase and blinkOn as the two phases; resetLevel zeroes it.
	 */
	private long blinkTime;
	private boolean blinkPhase;
	private Image[] hudDigits;
	private Image[] hudSmallDigits;
	private Image hudColon;
	private static final int hudMinLeftX = 28;
	private static final int hudLeftLabelX = 40;
	private static final int hudBackpackWidth = 25;
	private static final int hudScoreWidth = 45;
	private static final int hudLivesWidth = 22;
	private boolean blinkOn;

	// Sounds.
	public int musicVolume = 2;
	/**
	 * One Player per sound index; a slot stays null if loadMusic fails at or before it.
	 */
	private Player[] music;
	private static final int soundJump = 0;
	private static final int soundEmerald = 1;
	private static final int soundQualified = 2;
	private static final int soundLoseLife = 3;
	private static final int soundLevelComplete = 4;
	private static final int soundParachute = 5;
	private static final int soundLavaStopper = 6;
	private static final int soundExtraLife = 7;
	private static final int soundCount = 8;
	/**
	 * Per sound index, a lower value wins. While a sound's musicDuration window is open, a new
	 * sound with a greater value is dropped: losing a life (0) blocks a jump (7) for 1000 ms,
	 * while an emerald (5) may cut off a jump.
	 */
	private static final int[] musicPriority = {7, 5, 4, 0, 0, 6, 2, 1};
	/**
	 * Index of the last started sound, or -1 after beginPlay.
	 */
	private int currentMusic;
	/**
	 * Milliseconds of gameClock during which a started sound counts as playing for the priority
	 * test.
	 */
	private static final int[] musicDuration = {700, 400, 1000, 1000, 1500, 400, 2000, 400};
	private long musicUntil;

	// General variables.
	private int screenWidth;
	private int screenHeight;
	private Font font;
	private boolean levelEnded;
	/**
	 * GameCanvas key bits read once per tick and used by every step of that tick.
	 */
	private int keyStates;
	/**
	 * True while '*' is held; updateControls treats it like a held FIRE key for jumping.
	 */
	private boolean fireHeld;
	/**
	 * Set by the pause keys in keyPressed and applied by the next tick, which opens or closes the
	 * pause menu.
	 */
	private boolean pauseRequested;
	/**
	 * Commands added through addCommand, kept here so clearCommands can remove them, because a
	 * MIDP Displayable offers no way to list its commands.
	 */
	private Vector commands = new Vector();
	/**
	 * Command received by commandAction; it is handled at the start of the next step and then
	 * cleared.
	 */
	private Command lastCommand;
	private static final int commandType = 1;
	private Texture manTexture;
	/**
	 * Toggled by '#' or the strings[69] command. In this mode the camera sits 100 units above the
	 * player with his heading, UP and DOWN change the elevation instead of walking, the man is not
	 * drawn and the rock list is not cut above the camera.
	 */
	private boolean cameraFreeMode;
	/**
	 * Either narrowCollider or wideCollider, chosen from cameraAngle in updateControls; every
	 * player collision query goes through it.
	 */
	private Collider activeCollider;
	private Collider narrowCollider;
	private Collider wideCollider;
	/**
	 * Flags read from the last collider query. Player and camera checks share this field, so each
	 * check reads it right after its own applyCollision.
	 */
	private int collisionFlags;
	private static final int timeoutMs = 10000;
	private static final int timeoutSec = 30;

	// The man's figures.
	private Figure currentFigure;
	private Figure manWalkFigure;
	private Figure manBackpackFigure;
	private Figure manParachuteFigure;
	/**
	 * Set at the first event of updateEnding; from then on neither the man nor the skeleton is
	 * drawn.
	 */
	private boolean deathFlag;

	// Variables for controlling the movement.
	private float[] playerAxis = new float[3];
	private float[] playerPrevPos = new float[3];
	private static final int axisX = 0;
	private static final int axisY = 1;
	private static final int axisZ = 2;
	private static final int vibrationTime = 200;
	/**
	 * Static integer copy of the player position, reused as collider centre and camera input;
	 * loseLife places the smoke at it.
	 */
	public static Vector3D sharedPoint = new Vector3D();
	/**
	 * Offsets computed each frame from the camera geometry and added to the X and Z of the man,
	 * the skeleton and the smoke.
	 */
	private static int shadowX;
	private static int shadowZ;
	/**
	 * Heading of the player and the camera in 4096ths of a turn, kept between 0 and 4095.
	 */
	private int cameraAngle;
	private Vector3D tempPoint = new Vector3D();
	/**
	 * Forward distance gathered from UP and DOWN in updateControls. updatePlayerPosition runs
	 * before the keys are read, so the distance is applied in the next step; lastMove keeps its
	 * sign for the wall tests.
	 */
	private int moveDistance;
	private int lastMove;
	private static final int parachuteFallSpeed = 200;
	private static final int deadlyFallDistance = 1000;
	private static final int slideSpeed = 300;
	private int jumpIndex;
	/**
	 * Vertical speed in units per second for each jump phase; fallStops holds the end time of each
	 * phase in ms. A full rise is 300 ms at 1000, 175 ms at 600, 50 ms at 300 and 35 ms at 200,
	 * which makes 427 units in 560 ms. Falling walks the table backwards and then stays at 1000.
	 */
	private static final int[] fallSpeeds = {1000, 600, 300, 200};
	private static final int[] fallStops = {300, 475, 525, 560};
	private int jumpTimer;
	private boolean jumping;
	private boolean fireReleased;
	private boolean airborne;
	private boolean parachuteOpen;
	/**
	 * Height dropped since leaving ground or a bubble, or since the parachute opened; landing with
	 * 1000 or more costs a life.
	 */
	private int fallDistance;
	private static final int turnRate = 1000;
	/**
	 * Index into bubbles of the bubble the player stands on, or -1.
	 */
	private int grabbedBubble;
	public static final int bodyOffset = 34;
	private static final int playerHeight = 69;
	private static final int playerHalfHeight = 34;
	public static final int eyeHeight = 220;
	private static int shadowScale;
	public static final int cameraDistance = 100;
	/**
	 * Spare lives: startLevel sets 2, and updateEnding ends the game once a loss leaves the count
	 * below 0.
	 */
	private int lives;
	public int score;
	private int emeraldsCollected;
	private int parachutesCollected;
	private ActionTable currentActions;
	private ActionTable manWalkActions;
	private ActionTable manActionsAlias;
	private ActionTable manParachuteActions;
	/**
	 * Frame passed to setPosture; the constants below are in 90ths of
	 * currentActions.getNumFrames(0), and the parachute frames in tenths.
	 */
	private int animationFrame;

	// Animation speeds and frames, in 90ths of the action length.
	private static final int animLandRate = 100;
	private static final int animWalkRate = 24;
	private static final int animJumpRate = 24;
	private static final int animFallRate = 36;
	private static final int frameIdle = 0;
	private static final int frameWalkFirst = 4;
	private static final int frameWalkLast = 19;
	private static final int frameJumpFirst = 30;
	private static final int frameJumpLast = 46;
	private static final int frameFallRestart = 72;
	private static final int frameLandFirst = 48;
	private static final int frameLandLast = 59;
	private static final int frameFallFirst = 72;
	private static final int frameFallLast = 88;
	private static final int frameCount = 90;
	private static final int frameParachuteStraight = 0;
	private static final int frameParachuteLeft = 5;
	private static final int frameParachuteRight = 10;
	private static final int parachuteFrameSteps = 10;
	private static final int animStepCount = 7;
	private static final int animTotalSpan = 630;

	// States of the man while he's performing animations.
	private int animState;
	private static final int animIdle = 0;
	private static final int animWalk = 1;
	private static final int animForward = 2;
	private static final int animBackward = 3;
	private static final int animJump = 4;
	private static final int animFall = 5;
	private static final int animLand = 6;
	private static final int maxCameraDistance = 400;

	// Level timer.
	private int minutes;
	private int seconds;
	/**
	 * Milliseconds left before the shown time drops by one second; any overshoot carries into the
	 * next second.
	 */
	private int subSecondTimer;
	private static final long stepMillis = 10L;

	// Game time values.
	private long gameClock;
	private long currentTime;
	/**
	 * Wall-clock time up to which the simulation has run; currentTime is the wall clock read at
	 * the start of the tick.
	 */
	private long lastFrameTime;
	/**
	 * Length of the current step in seconds, 0.01 for a full step.
	 */
	private float frameSeconds;

	// Random number generator.
	Random random = new Random();

	// Items close to the player, drawn after the player.
	Vector deferredParachutes = new Vector();
	Vector deferredStoppers = new Vector();
	Vector deferredLives = new Vector();
	Vector deferredEmeralds = new Vector();
	Vector deferredBirds = new Vector();

	// Names of game information text.
	private String levelTitle;
	private String scoreText;
	private String goalText;
	private String timeText;
	private int fontHeight;

	// Load error types.
	private static final int loadErrorNone = 0;
	private static final int loadErrorTexture = 1;
	private static final int loadErrorFigure = 2;
	private static final int loadErrorImage = 4;
	private static final int loadErrorActionTable = 5;

	/**
	 * Switches to full screen, caches the screen size and font and clears the screen to black; the
	 * 3D objects are created later by initGame, which setSettings calls.
	 */
	public GameScreen(DeepAbyssMIDlet midlet, Display display) {
		// Passing false to GameCanvas keeps key events flowing to keyPressed and keyReleased,
		// which the '#', '*' and pause keys rely on.
		super(false);
		this.midlet = midlet;
		this.display = display;
		setFullScreenMode(true);
		graphics = getGraphics();
		graphics3D = new Graphics3D();
		screenWidth = getWidth();
		screenHeight = getHeight();
		font = Font.getFont(0, 0, 8);
		fontHeight = font.getHeight();
		graphics.setFont(font);
		// Clears the screen.
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Overridden so that graphics is refreshed after every mode change, since showFinalScreen,
	 * startLevel and startGame switch modes while drawing goes on.
	 */
	public void setFullScreenMode(boolean mode) {
		super.setFullScreenMode(mode);
		// The host may make a new off-screen buffer here: draw into the current one.
		graphics = getGraphics();
		if (font != null) {
			graphics.setFont(font);
		}
	}

	/**
	 * Drives one frame of simulation: it reads the keys and clock once, applies a queued pause
	 * toggle, runs as many 10 ms steps as the elapsed time allows plus one shorter step for the
	 * rest, and lets UP or DOWN flip the pause menu choice.
	 */
	public void tick() {
		// Gets the currently pressed keys.
		keyStates = getKeyStates();

		// Records the system time.
		currentTime = System.currentTimeMillis();

		// A pause key only sets a flag in keyPressed; the menu is opened or closed here, on the
		// same thread that runs the steps.
		if (pauseRequested) {
			if (!inMenu) {
				openPauseMenu();
				pauseRequested = false;
			} else {
				closePauseMenu();
				pauseRequested = false;
			}
		}

		// Runs fixed 10 ms steps, then the remainder.
		frameSeconds = 0.01F;
		// Example: with lastFrameTime 1000 and currentTime 1035, this loop runs steps ending at
		// 1010, 1020 and 1030. The menu and intro branches of step() set lastFrameTime to
		// currentTime, which also ends this loop after one pass.
		while (lastFrameTime + 10L < currentTime) {
			step(10L);
		}
		// The remaining 0 to 10 ms is simulated with a matching frameSeconds, 0.005 in the example
		// above, so gameClock tracks wall time exactly.
		frameSeconds = (currentTime - lastFrameTime) / 1000.0F;
		step(currentTime - lastFrameTime);

		// Flips between the two menu items at most once every 300 ms while UP or DOWN is held.
		if (inMenu && (keyStates & (GameCanvas.UP_PRESSED | GameCanvas.DOWN_PRESSED)) != 0
				&& System.currentTimeMillis() > menuBlinkTime) {
			menuSelection = !menuSelection;
			menuBlinkTime = System.currentTimeMillis() + 300L;
		}
	}

	/**
	 * Runs one simulation slice of millis ms. Queued commands come first, then the pause menu or
	 * the intro wait take over if active, and otherwise gameClock advances and the update for the
	 * current state runs.
	 */
	private void step(long millis) {
		// Commands from commandAction are applied here, so they run between steps like key input.
		if (lastCommand != null) {
			handleCommand(lastCommand);
		}
		// In the pause menu nothing is simulated; a FIRE press followed by its release either
		// saves and resumes through the MIDlet or closes the menu, according to menuSelection.
		if (inMenu) {
			lastFrameTime = currentTime;
			if ((keyStates & GameCanvas.FIRE_PRESSED) != 0) {
				menuWasPressed = false;
			} else if (!menuWasPressed) {
				if (menuSelection) {
					wipeScreen();
					midlet.saveGame(this);
					midlet.resumeGame();
				} else {
					closePauseMenu();
				}
			}
			return;
		}

		// All keys have to be released before the game starts.
		if (!started && (state == stateIntro || state == stateResumeIntro)) {
			// lastFrameTime follows the wall clock, so the time spent on the intro is not
			// simulated once play begins.
			lastFrameTime = currentTime;
			if ((keyStates & GameCanvas.FIRE_PRESSED) != 0) {
				menuWasPressed = true;
			} else if (menuWasPressed) {
				beginPlay();
			}
			return;
		}

		// stateMenu and stateStopped fall to the default case, so the world stays frozen while
		// gameClock still runs.
		if (!paused) {
			gameClock += millis;
			switch (state) {
				case stateIntro:
				case statePlaying:
				case stateResumeIntro:
					updateGameplay(millis);
					break;
				case stateDying:
					updateEnding();
					break;
				case stateLevelComplete:
					updateTimer();
					break;
				case stateGameComplete:
					updateFinishScreen(millis);
					break;
				default:
					break;
			}
		}
		// Advances even while paused, so after showNotify the next tick has no backlog to catch
		// up.
		lastFrameTime += millis;
	}

	/**
	 * Loads level 1 and leaves it in stateMenu as a backdrop, where render draws the scene without
	 * HUD and without parachutes, stoppers, lives or birds; if already in stateMenu it returns at
	 * once.
	 */
	public void restartLevel() {
		if (state == stateMenu) {
			return;
		}
		initGame();
		loadLevel(1);
		resetLevel();
		setState(stateMenu);
	}

	/**
	 * Blanks the screen with a curtain that closes from both edges toward the centre, flushing
	 * after each pair of columns, screenWidth/2 + 1 flushes in all.
	 */
	public void wipeScreen() {
		graphics.setColor(0);
		for (int counter = 0; counter <= screenWidth / 2; counter++) {
			graphics.drawLine(screenWidth - counter, 0, screenWidth - counter, screenHeight);
			graphics.drawLine(counter, 0, counter, screenHeight);
			flushGraphics();
		}
	}

	/**
	 * Shifts gameClock forward, sets a level camera in free mode and renders one frame.
	 */
	public void skipTime(long millis) {
		camera.elevation = 0;
		gameClock += millis;
		cameraFreeMode = true;
		render();
	}

	// Converts the remaining time into score after the level is completed.
	private void updateTimer() {
		// The first event, levelEndDelay after the exit was reached, also sets levelEnded, which
		// makes drawLevelEnd switch from the fade to a full black screen.
		if (gameClock > nextEventTime) {
			levelEnded = true;
			// Countdown finished: add the perfect bonus, step levelNumber and load the next level,
			// or show the final screen once past level 15.
			if (minutes <= 0 && seconds <= 0) {
				if (emeraldsCollected == level.emeraldCount) {
					score += perfectBonus;
				}
				levelNumber++;
				midlet.setDifficulty(levelNumber);
				if (levelNumber > 15) {
					showFinalScreen();
					return;
				}
				loadLevel(levelNumber);
				resetLevel();
			} else {
				// Borrows a minute when the seconds run out. Example: from 1:02 the ticks show
				// 0:01, 0:00... wait, 1:01, 1:00, 0:59 and so on, adding one point per second
				// left, 62 in total, one every 50 ms.
				if (seconds == 0 && minutes > 0) {
					seconds = 60;
					minutes--;
				}
				seconds--;
				score++;
				// After the last second there is a 1500 ms hold before the next level loads.
				if (minutes == 0 && seconds == 0) {
					nextEventTime = gameClock + 1500L;
				} else {
					nextEventTime = gameClock + 50L;
				}
			}
		}
	}

	// Plays the death sequence after the player has lost a life.
	private void updateEnding() {
		// The skeleton flash toggles every 100 ms of gameClock for the whole death sequence.
		if (gameClock > skeletonFlashTime) {
			skeletonFlash = !skeletonFlash;
			skeletonFlashTime = gameClock + 100L;
		}
		// Updates the particle effect variables.
		if (smokeActive) {
			// Particle 0 grows at 128 frames per second and the others at 60, but each grows by at
			// least 1 per step, so with 10 ms steps (1.28 and 0.6 truncated) all five grow by
			// exactly 1 per step.
			particleFrames[0] += Math.max((int) (frameSeconds * 128.0F), 1);
			particleRotations[0] += (int) (frameSeconds * 1024.0F);
			if (particleFrames[0] > 42) {
				particleFrames[0] = 0;
			}
			for (int counter = 1; counter < 5; counter++) {
				particleFrames[counter] += Math.max((int) (frameSeconds * 60.0F), 1);
				if (particleFrames[counter] > 42) {
					particleFrames[counter] = 0;
				}
				particleRotations[counter] += (int) (frameSeconds * 1024.0F);
			}
		}
		// Timed sequence after loseLife: 290 ms later the smoke starts and deathFlag hides the
		// man, 1000 ms later the smoke stops, and 2000 ms after that the game ends or the level
		// restarts.
		if (gameClock > nextEventTime) {
			if (!deathFlag && !smokeActive) {
				deathFlag = true;
				smokeActive = true;
				nextEventTime = gameClock + 1000L;
			} else if (smokeActive) {
				smokeActive = false;
				nextEventTime = gameClock + 2000L;
			} else if (lives < 0) {
				midlet.setDifficulty(levelNumber);
				midlet.clearStore();
				if (midlet.checkStore(score, levelNumber)) {
					midlet.showPause();
				} else {
					midlet.resumeGame();
				}
			} else {
				// The same level restarts with lava, timer, position and items other than extra
				// lives reset, while score and lives are kept.
				resetLevel();
			}
		}
	}

	private void updateFinishScreen(long millis) {
		drawFinishScreen();
	}

	/**
	 * Advances the world by one step in a fixed order: bubbles move first so a held bubble carries
	 * the player, then the starting Y is recorded for fall and landing tests, then controls, bird
	 * pops, the clock, birds and lava; the lava death test runs last.
	 */
	private void updateGameplay(long millis) {
		updateBubbles(millis);
		// Records the character's Y position prior to doing any updates.
		playerPrevPos[1] = playerAxis[1];
		updateControls(millis);
		popBubbles();
		tickSeconds(millis);
		// A bird at or below the lava top is switched off and is no longer updated, drawn or
		// tested for hits.
		for (int counter = level.birdCount - 1; counter >= 0; counter--) {
			if (level.birds[counter].active) {
				level.birds[counter].update(frameSeconds);
				if (level.birds[counter].position[1] <= baseHeight + riseOffset + extraHeight) {
					level.birds[counter].active = false;
				}
			}
		}
		// Simulates the lava's up & down motion.
		if (gameClock > nextWaveTime && riseOffset == 0) {
			if (waveRising) {
				extraHeight += 8;
				if (extraHeight > 50) {
					extraHeight = 50;
					waveRising = false;
				}
			} else {
				extraHeight -= 8;
				if (extraHeight <= 0) {
					extraHeight = 0;
					waveRising = true;
				}
			}
			// Subtracting the lateness keeps a steady 100 ms cadence: a step due at 1000 and
			// handled at 1004 makes the next one due at 1100.
			nextWaveTime = gameClock + 100L - (gameClock - nextWaveTime);
		}
		// Raises the lava one row (256 units) in steps of 16.
		if (gameClock > nextRiseTime) {
			riseOffset += 16;
			if (riseOffset >= 256) {
				baseHeight += 256;
				riseOffset = 0;
				// After the sixteenth 16-unit step (1.6 s) the row is complete; the lava then
				// waits riseInterval before the next row, and the wave restarts at once.
				nextRiseTime = gameClock + level.riseInterval - (gameClock - nextRiseTime);
				nextWaveTime = gameClock;
			} else {
				nextRiseTime = gameClock + 100L - (gameClock - nextRiseTime);
			}
		}
		if (stopperTime > 0) {
			stopperTime = (int) (stopperTime - millis);
			if (stopperTime < 0) {
				stopperTime = 0;
			}
		}
		// Checked again after every movement of this step, including bubble carrying and falling.
		if (isNearLava()) {
			loseLife();
		}
	}

	// Checks whether the player is near (or below) the lava.
	private boolean isNearLava() {
		// The feet are at y - 34, with one more unit of margin. Example: with the lava top at 500,
		// y = 535 gives 500 <= 500 and a death, while y = 536 is safe.
		return (int) playerAxis[1] - 34 - 1 <= baseHeight + riseOffset + extraHeight;
	}

	// Called when the player loses a life.
	private void loseLife() {
		// Several hazards can fire in the same step; this guard makes them cost only one life.
		if (state == stateDying) {
			return;
		}
		playSound(soundLoseLife);
		if (vibrationEnabled) {
			display.vibrate(200);
		}
		// Sets the particle positions, sizes and rotations.
		particlePositions[0] = sharedPoint.x;
		particlePositions[1] = sharedPoint.y;
		particlePositions[2] = sharedPoint.z;
		particleFrames[0] = 16;
		particleRotations[0] = random.nextInt(4096);
		particlePositions[3] = sharedPoint.x + 0;
		particlePositions[4] = sharedPoint.y + 4;
		particlePositions[5] = sharedPoint.z + 4;
		particleFrames[1] = 1;
		particleRotations[1] = random.nextInt(4096);
		particlePositions[6] = sharedPoint.x - 6;
		particlePositions[7] = sharedPoint.y + 8;
		particlePositions[8] = sharedPoint.z - 6;
		particleFrames[2] = 10;
		particleRotations[2] = random.nextInt(4096);
		particlePositions[9] = sharedPoint.x + 6;
		particlePositions[10] = sharedPoint.y;
		particlePositions[11] = sharedPoint.z + 6;
		particleFrames[3] = 10;
		particleRotations[3] = random.nextInt(4096);
		particlePositions[12] = sharedPoint.x + 1;
		particlePositions[13] = sharedPoint.y + 3;
		particlePositions[14] = sharedPoint.z + 1;
		particleFrames[4] = 4;
		particleRotations[4] = random.nextInt(4096);
		// Subtracts a life.
		lives--;
		// Lives may reach -1 here; updateEnding reads that as game over, and drawHud shows lives +
		// 1 while dying, so the on-screen count only drops after the reset.
		setState(stateDying);
		// First event of the death sequence comes 290 ms from now.
		nextEventTime = gameClock + 290L;
		skeletonFlash = true;
		skeletonFlashTime = gameClock + 100L;
	}

	/**
	 * Ends the run after level 15: clears the MIDlet store, switches to stateGameComplete, where
	 * step() draws the spinning emerald, and leaves full screen so the one strings[27] command can
	 * be shown; handleCommand answers it through checkStore.
	 */
	private void showFinalScreen() {
		midlet.clearStore();
		state = stateGameComplete;
		levelNumber = 15;
		clearCommands();
		addCommand(new Command(stringTable.strings[27], Command.SCREEN, 0));
		setFullScreenMode(false);
	}

	// Updates the timer.
	private void tickSeconds(long millis) {
		// Example: with 5 ms left and a 10 ms step the timer goes to -5, one second is taken off
		// and the timer restarts at 995. At most one second is taken per call.
		subSecondTimer = (int) (subSecondTimer - millis);
		if (subSecondTimer > 0) {
			return;
		}
		seconds--;
		subSecondTimer = 1000 + subSecondTimer;
		if (seconds >= 0) {
			return;
		}
		minutes--;
		seconds = 59;
		// At 0:00 the time is clamped and stays there.
		if (minutes < 0) {
			minutes = 0;
			seconds = 0;
		}
	}

	// Updates based on user input.
	private void updateControls(long millis) {
		// Turns the man.
		if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
			// Turning runs at 1000 units of the 4096 per second, one full turn in about 4.1 s.
			// With the parachute open, left shows frame 5/10 of the parachute action and right
			// 10/10.
			cameraAngle += (int) (1000.0F * frameSeconds);
			if (parachuteOpen) {
				animationFrame = currentActions.getNumFrames(0) / 10 * 5;
			}
		}
		if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
			cameraAngle -= (int) (1000.0F * frameSeconds);
			if (parachuteOpen) {
				animationFrame = currentActions.getNumFrames(0) / 10 * 10;
			}
		}
		// Ensures the correct rotation.
		if (cameraAngle >= 4096) {
			cameraAngle %= 4096;
		} else if (cameraAngle < 0) {
			cameraAngle = 4096 + cameraAngle;
		}
		// Quarter turns centred on 1024 and 3072, where walking moves mostly along X, use
		// wideCollider (extents 2, 24); the other quarters use narrowCollider (extents 24, 2).
		if (cameraAngle > 512 && cameraAngle < 1536 || cameraAngle > 2560 && cameraAngle < 3584) {
			activeCollider = wideCollider;
		} else {
			activeCollider = narrowCollider;
		}

		// Letting go of FIRE, with '*' not held, ends the rise at once, so the jump height depends
		// on how long the key is held.
		if ((keyStates & GameCanvas.FIRE_PRESSED) == 0 && !fireHeld) {
			fireReleased = true;
			jumping = false;
		} else {
			updateJump(millis);
			// The parachute opens from the backpack if the player has let go of FIRE since the
			// jump and has dropped over 100 units, or keeps holding FIRE and has dropped 980, just
			// short of the deadly 1000.
			if (parachutesCollected > 0 && airborne && !parachuteOpen
					&& (fireReleased && fallDistance > 100 || !fireReleased && fallDistance >= 980)) {
				parachuteOpen = true;
				parachutesCollected--;
				fallDistance = 0;
				updateAnimationSet();
			}
		}
		// Applies the new position and then checks collisions.
		updatePlayerPosition();
		checkCeiling();
		updateFall(millis);
		updateAnimation(frameSeconds);
		checkBubbleGrab();
		collectExtraLives();
		collectEmeralds();
		collectParachutes();
		collectLavaStoppers();
		checkBirdCollisions();
		// In free camera mode UP and DOWN tilt the camera instead of walking.
		if (cameraFreeMode) {
			if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
				camera.changeElevation((int) (1000.0F * frameSeconds));
			} else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
				camera.changeElevation((int) (-1000.0F * frameSeconds));
			}
		} else if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
			// Walking speed is 400 units per second; the distance is applied by
			// updatePlayerPosition in the next step.
			moveDistance += (int) (400.0F * frameSeconds);
			if (!jumping && !airborne) {
				animState = animForward;
			}
		} else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
			moveDistance -= (int) (400.0F * frameSeconds);
			if (!jumping && !airborne) {
				animState = animBackward;
			}
		} else if (!jumping && !airborne) {
			animState = animIdle;
		}
	}

	// Updates the animation.
	private void updateAnimation(float seconds) {
		switch (animState) {
			case animForward:
				// Walks frames 4/90 to 20/90 of the action at a rate of 24/90 of the action per
				// second, looping back to 4/90.
				animationFrame = (int) (animationFrame + currentActions.getNumFrames(0) * 24 * seconds / 90.0F);
				if (animationFrame >= currentActions.getNumFrames(0) * 20 / 90) {
					animationFrame = currentActions.getNumFrames(0) * 4 / 90;
				}
				break;
			case animBackward:
				// Walking backwards runs the same frames in reverse, wrapping from below 4/90 up
				// to 19/90.
				animationFrame = (int) (animationFrame - currentActions.getNumFrames(0) * 24 * seconds / 90.0F);
				if (animationFrame < currentActions.getNumFrames(0) / 90 * 4) {
					animationFrame = currentActions.getNumFrames(0) / 90 * 19;
				}
				break;
			case animJump:
				// The jump pose advances and is clamped between 30/90 and 46/90 of the action.
				animationFrame = (int) (animationFrame + currentActions.getNumFrames(0) / 90 * 24 * seconds);
				if (animationFrame < currentActions.getNumFrames(0) / 90 * 30) {
					animationFrame = currentActions.getNumFrames(0) / 90 * 30;
				}
				if (animationFrame > currentActions.getNumFrames(0) / 90 * 46) {
					animationFrame = currentActions.getNumFrames(0) / 90 * 46;
				}
				break;
			case animFall:
				// Without a parachute, a fall over 500 units loops frames 72 to 88 faster; a
				// shorter fall snaps to 72 when outside 30 to 88.
				if (!parachuteOpen) {
					if (fallDistance > 500) {
						animationFrame = (int) (animationFrame + currentActions.getNumFrames(0) / 90 * 36 * seconds);
						if (animationFrame > currentActions.getNumFrames(0) / 90 * 88) {
							animationFrame = currentActions.getNumFrames(0) / 90 * 72;
						}
						break;
					}
					animationFrame = (int) (animationFrame + currentActions.getNumFrames(0) / 90 * 24 * seconds);
					if (animationFrame > currentActions.getNumFrames(0) / 90 * 88) {
						animationFrame = currentActions.getNumFrames(0) / 90 * 72;
						break;
					}
					if (animationFrame < currentActions.getNumFrames(0) / 90 * 30) {
						animationFrame = currentActions.getNumFrames(0) / 90 * 72;
					}
					break;
				}
				// With the parachute open, the pose follows the turn keys: 10/10 right, 5/10 left,
				// 0 straight.
				if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
					animationFrame = currentActions.getNumFrames(0) / 10 * 10;
					break;
				}
				if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
					animationFrame = currentActions.getNumFrames(0) / 10 * 5;
					break;
				}
				animationFrame = currentActions.getNumFrames(0) / 10 * 0;
				break;
			case animLand:
				System.out.println("LANDING");
				// Landing frames run from 48/90 to 59/90 at a rate of 100/90 of the action per
				// second and then return to idle.
				animationFrame = (int) (animationFrame + currentActions.getNumFrames(0) / 90 * 100 * seconds);
				if (animationFrame < currentActions.getNumFrames(0) / 90 * 48) {
					animationFrame = currentActions.getNumFrames(0) / 90 * 48;
					break;
				}
				if (animationFrame >= currentActions.getNumFrames(0) / 90 * 59) {
					animState = animIdle;
					animationFrame = 0;
				}
				break;
			default:
				// Resets the character animation.
				animationFrame = 0;
				break;
		}
	}

	/**
	 * Moves the player along the heading by moveDistance, asks the level which sides of the
	 * collider touch rock, and undoes the X or Z part of the move that went into a wall; touching
	 * the exit with enough emeralds starts the level-end sequence.
	 */
	private void updatePlayerPosition() {
		playerPrevPos[0] = playerAxis[0];
		playerPrevPos[2] = playerAxis[2];
		lastMove = moveDistance;
		// Heading to radians with 3.14 as pi: 1024 gives about a quarter turn, so sin is close to
		// 1 and the move goes along +X.
		float sin = (float) Math.sin(cameraAngle / 4096.0F * 2.0F * 3.14F);
		float cos = (float) Math.cos(cameraAngle / 4096.0F * 2.0F * 3.14F);
		playerAxis[0] += moveDistance * sin;
		playerAxis[2] += moveDistance * cos;
		moveDistance = 0;
		sharedPoint.x = (int) playerAxis[0];
		sharedPoint.y = (int) playerAxis[1];
		sharedPoint.z = (int) playerAxis[2];
		activeCollider.setCenter(sharedPoint);
		// The collider, centred on the new position, reports contacts as flag bits, read just
		// below.
		level.applyCollision(activeCollider);
		collisionFlags = activeCollider.getFlags();

		if (collisionFlags == 0) {
			return;
		}

		// Blocks movement into a wall on the X axis.
		if ((collisionFlags & 1) != 0) {
			// Flag 1 blocks only a move toward -X and flag 2 only a move toward +X; resetting one
			// axis leaves the other, so the player slides along the wall. Flags 0x10 and 0x20 do
			// the same for Z.
			if (lastMove > 0 && sin < 0.0F || lastMove < 0 && sin > 0.0F) {
				playerAxis[0] = playerPrevPos[0];
			}
		} else if ((collisionFlags & 2) != 0 && (lastMove > 0 && sin > 0.0F || lastMove < 0 && sin < 0.0F)) {
			playerAxis[0] = playerPrevPos[0];
		}
		// Blocks movement into a wall on the Z axis.
		if ((collisionFlags & 0x10) != 0) {
			if (lastMove > 0 && cos < 0.0F || lastMove < 0 && cos > 0.0F) {
				playerAxis[2] = playerPrevPos[2];
			}
		} else if ((collisionFlags & 0x20) != 0 && (lastMove > 0 && cos > 0.0F || lastMove < 0 && cos < 0.0F)) {
			playerAxis[2] = playerPrevPos[2];
		}
		// The exit is reached with enough emeralds.
		if ((collisionFlags & 0x100) != 0 && emeraldsCollected >= level.requiredEmeralds) {
			playSound(soundLevelComplete);
			setState(stateLevelComplete);
			nextEventTime = gameClock + levelEndDelay;
			levelEnded = false;
			// Each template is split at '<' and '>' and the number goes in between: for a template
			// A<x>B and 5 required emeralds the text is A5B. goalText keeps only the parts outside
			// the brackets.
			scoreText = stringTable.strings[59].substring(0, stringTable.strings[59].indexOf('<'))
					+ level.requiredEmeralds
					+ stringTable.strings[59].substring(stringTable.strings[59].indexOf('>') + 1);
			timeText = stringTable.strings[58].substring(0, stringTable.strings[58].indexOf('<'))
					+ emeraldsCollected
					+ stringTable.strings[58].substring(stringTable.strings[58].indexOf('>') + 1);
			goalText = stringTable.strings[56].substring(0, stringTable.strings[56].indexOf('<'))
					+ stringTable.strings[56].substring(stringTable.strings[56].indexOf('>') + 1);
			updateTimer();
		}
	}

	/**
	 * Raises the player through the phases of fallSpeeds and fallStops. The first call with FIRE
	 * down starts a jump; later calls move up, splitting a step that crosses a phase boundary. An
	 * airborne player cannot start a jump.
	 */
	private void updateJump(long millis) {
		if (airborne) {
			return;
		}
		// Start of a jump: the clock and phase reset, the jump pose and sound start, and no height
		// is gained until the next call.
		if (!jumping) {
			if (isNearLava()) {
				loseLife();
			}
			jumpTimer = 0;
			jumping = true;
			fireReleased = false;
			jumpIndex = 0;
			animState = animJump;
			playSound(soundJump);
		} else if (jumping && jumpIndex < fallStops.length) {
			if (jumpTimer < fallStops[fallStops.length - 1]) {
				// Moves up through the jump phases, each with its own speed.
				do {
					// Example: at jumpTimer 295 with a 10 ms step, 5 ms stay in phase 0 (5 units
					// at 1000 per second) and 5 ms go to phase 1 (3 units at 600), leaving
					// jumpTimer at 305 in phase 1.
					if (jumpTimer + millis <= fallStops[jumpIndex]) {
						playerAxis[1] += fallSpeeds[jumpIndex] * millis / 1000.0F;
						jumpTimer = (int) (jumpTimer + millis);
						return;
					}
					playerAxis[1] += fallSpeeds[jumpIndex] * (fallStops[jumpIndex] - jumpTimer) / 1000.0F;
					millis -= (long) (fallStops[jumpIndex] - jumpTimer);
					jumpTimer = fallStops[jumpIndex];
					jumpIndex++;
				} while (jumpIndex <= fallStops.length - 1);
				// All phases done after 560 ms; clearing jumping lets updateFall take over in the
				// same step.
				jumping = false;
				return;
			}
			jumping = false;
		} else {
			jumping = false;
		}
	}

	/**
	 * Applies gravity whenever no jump is rising. Each step it marks the player airborne, moves
	 * him down, and then lets the ground flag 0x40 undo the drop, so standing still works the same
	 * way: 2 units down (200 per second for 10 ms), then back to the step's starting height.
	 */
	private void updateFall(long millis) {
		if (jumping) {
			return;
		}
		// A new fall starts at the last, slowest phase: 35 ms at 200, then 50 ms at 300, 175 ms at
		// 600 and then a steady 1000 units per second.
		if (!airborne) {
			airborne = true;
			jumpIndex = fallStops.length - 1;
			jumpTimer = fallStops[jumpIndex];
		}
		if (!parachuteOpen) {
			// Runs the jump phases backwards, speeding up the fall.
			while (jumpIndex > 0 && jumpTimer - millis < fallStops[jumpIndex - 1]) {
				playerAxis[1] -= fallSpeeds[jumpIndex] * (jumpTimer - fallStops[jumpIndex - 1]) / 1000.0F;
				millis -= (long) (jumpTimer - fallStops[jumpIndex - 1]);
				jumpTimer = fallStops[jumpIndex - 1];
				jumpIndex--;
			}
			// At phase 0 the loop stops and jumpTimer keeps going below zero, so the speed stays
			// at 1000.
			playerAxis[1] -= fallSpeeds[jumpIndex] * millis / 1000.0F;
			// Counts the drop against the Y recorded at the start of the step, so one step's drop
			// is added once.
			fallDistance = (int) (fallDistance + (playerPrevPos[1] - playerAxis[1]));
			jumpTimer = (int) (jumpTimer - millis);
		} else {
			// With the parachute the descent is a steady 200 units per second and fallDistance
			// does not grow.
			playerAxis[1] -= 200.0F * frameSeconds;
		}
		sharedPoint.x = (int) playerAxis[0];
		sharedPoint.y = (int) playerAxis[1];
		sharedPoint.z = (int) playerAxis[2];
		if (isNearLava()) {
			loseLife();
		}
		activeCollider.setCenter(sharedPoint);
		level.applyCollision(activeCollider);
		collisionFlags = activeCollider.getFlags();
		if ((collisionFlags & 0x40) != 0) {
			// Lands on the ground.
			if (playerAxis[1] < playerPrevPos[1]) {
				playerAxis[1] = playerPrevPos[1];
				sharedPoint.y = (int) playerAxis[1];
			}
			airborne = false;
			parachuteOpen = false;
			updateAnimationSet();
			// A landing after 1000 or more units costs a life even though the ground was reached.
			if (fallDistance >= 1000) {
				loseLife();
			}
			fallDistance = 0;
		} else {
			// Slides off the rock edges.
			if ((collisionFlags & 1) != 0) {
				playerAxis[0] += 300.0F * frameSeconds;
			}
			if ((collisionFlags & 2) != 0) {
				playerAxis[0] -= 300.0F * frameSeconds;
			}
			if ((collisionFlags & 0x10) != 0) {
				playerAxis[2] += 300.0F * frameSeconds;
			}
			if ((collisionFlags & 0x20) != 0) {
				playerAxis[2] -= 300.0F * frameSeconds;
			}
		}
		// The fall pose starts only after more than 10 units, so the 2-unit drop of each standing
		// step never shows it.
		if (airborne && fallDistance > 10) {
			animState = animFall;
		}
	}

	private void updateBubbles(long millis) {
		// Moves the grown bubbles; the grabbed one carries the player.
		for (int counter = 0; counter < bubbleCount; counter++) {
			if (bubbles[counter].visible) {
				bubbles[counter].grow(frameSeconds);
				// A bubble moves only once it has grown to size 96. A held descending bubble sinks
				// at half speed and takes the player down with it. A held stopping bubble stays put,
				// a held ascending bubble rises at half speed, and free bubbles rise at full speed.
				if (!(bubbles[counter].size < 96.0F)) {
					// A bubble that reaches its emitter's maxHeight disappears and frees a place
					// in that emitter's count.
					if (bubbles[counter].offset[1] < bubbles[counter].maxHeight) {
						if (grabbedBubble == counter && bubbles[counter].type == Spark.KIND_DESCENDING) {
							bubbles[counter].offset[1] -= bubbles[counter].speed * frameSeconds / 2.0F;
							playerAxis[1] -= bubbles[counter].speed * frameSeconds / 2.0F;
						} else if (grabbedBubble != counter || bubbles[counter].type != Spark.KIND_STOPPING) {
							if (grabbedBubble == counter && bubbles[counter].type == Spark.KIND_ASCENDING) {
								bubbles[counter].offset[1] += bubbles[counter].speed / 2.0F * frameSeconds;
							} else {
								bubbles[counter].offset[1] += bubbles[counter].speed * frameSeconds;
							}
						}
						// Each wind volume that contains a drifting bubble pushes it at half the
						// wind's force, and pushes the player too when he holds that bubble.
						if (bubbles[counter].drifts) {
							for (int index = level.windCount - 1; index >= 0; index--) {
								if (level.winds[index].contains(bubbles[counter].offset[0], bubbles[counter].offset[1],
										bubbles[counter].offset[2])) {
									bubbles[counter].offset[0] += level.winds[index].force.x * frameSeconds / 2.0F;
									bubbles[counter].offset[2] += level.winds[index].force.z * frameSeconds / 2.0F;
									if (grabbedBubble == counter) {
										playerAxis[0] += level.winds[index].force.x * frameSeconds / 2.0F;
										playerAxis[2] += level.winds[index].force.z * frameSeconds / 2.0F;
									}
								}
							}
						}
					} else {
						bubbles[counter].visible = false;
						level.emitters[bubbles[counter].emitterIndex].spawned--;
					}
				}
			}
		}
		// Spawns new bubbles from the emitters.
		for (int counter = 0; counter < level.emitterCount; counter++) {
			if (gameClock > level.emitters[counter].nextSpawn
					&& level.emitters[counter].spawned < level.emitters[counter].maxCount) {
				// Takes the first invisible slot of the shared pool; spawn gets the slot and the
				// current gameClock.
				for (int index = 0; index < bubbleCount; index++) {
					if (!bubbles[index].visible) {
						level.emitters[counter].spawn(bubbles[index], gameClock);
						bubbles[index].emitterIndex = counter;
						break;
					}
				}
			}
		}
	}

	// Checks if the player has hit the rock above.
	public void checkCeiling() {
		sharedPoint.y = (int) playerAxis[1];
		activeCollider.setCenter(sharedPoint);
		level.applyCollision(activeCollider);
		collisionFlags = activeCollider.getFlags();
		// Flag 8 means rock above: the rise is cut short, the player starts falling, and any
		// upward move of this step is undone.
		if ((collisionFlags & 8) != 0) {
			jumping = false;
			airborne = true;
			if (playerPrevPos[1] < playerAxis[1]) {
				playerAxis[1] = playerPrevPos[1];
			}
		}
	}

	// Checks if a bubble is grabbed by the character.
	private void checkBubbleGrab() {
		// Jumping drops any held bubble, so the player can jump off a bubble and then land on it
		// again.
		if (jumping) {
			grabbedBubble = -1;
			return;
		}
		// The held bubble is tested first, so among overlapping bubbles the player stays with the
		// one he is on.
		if (grabbedBubble >= 0) {
			int index = grabbedBubble;
			// A bubble holds the player while his feet (y - 34) lie between its base and base +
			// height, and his horizontal distance squared from its centre is below grabRadiusSq.
			if (bubbles[index].visible && playerAxis[1] - 34.0F >= bubbles[index].offset[1]
					&& playerAxis[1] - 34.0F <= bubbles[index].offset[1] + bubbles[index].height
					&& (playerAxis[0] - bubbles[index].offset[0]) * (playerAxis[0] - bubbles[index].offset[0])
					+ (playerAxis[2] - bubbles[index].offset[2]) * (playerAxis[2] - bubbles[index].offset[2])
					< bubbles[index].grabRadiusSq) {
				grabBubble(bubbles[index]);
				return;
			}
			grabbedBubble = -1;
		}
		for (int counter = bubbleCount - 1; counter >= 0; counter--) {
			if (bubbles[counter].visible && playerAxis[1] - 34.0F >= bubbles[counter].offset[1]
					&& playerAxis[1] - 34.0F <= bubbles[counter].offset[1] + bubbles[counter].height
					&& (playerAxis[0] - bubbles[counter].offset[0]) * (playerAxis[0] - bubbles[counter].offset[0])
					+ (playerAxis[2] - bubbles[counter].offset[2]) * (playerAxis[2] - bubbles[counter].offset[2])
					< bubbles[counter].grabRadiusSq) {
				grabBubble(bubbles[counter]);
				grabbedBubble = counter;
				return;
			}
		}
	}

	// Places the character on top of a grabbed bubble.
	private void grabBubble(Spark bubble) {
		airborne = false;
		fallDistance = 0;
		parachuteOpen = false;
		updateAnimationSet();
		// Puts the feet exactly on top, which the grab test above accepts in the next step, so
		// standing on a bubble repeats each step as with rock.
		playerAxis[1] = bubble.offset[1] + bubble.height + 34.0F;
		playerAxis[0] = bubble.offset[0];
		playerAxis[2] = bubble.offset[2];
	}

	// Evaluates if an emerald has been collected.
	private void collectEmeralds() {
		for (int counter = level.emeraldCount - 1; counter >= 0; counter--) {
			// Pickup needs less than 159 units vertically and less than 90 horizontally (8100
			// squared). Example: dx 60 and dz 60 give 7200 and collect; dx 70 and dz 60 give 8500
			// and miss.
			if (!emeraldCollected[counter] && Math.abs(playerAxis[1] - level.emeralds[counter].y) < 159.0F
					&& (playerAxis[0] - level.emeralds[counter].x) * (playerAxis[0] - level.emeralds[counter].x)
					+ (playerAxis[2] - level.emeralds[counter].z) * (playerAxis[2] - level.emeralds[counter].z)
					< 8100.0F) {
				emeraldCollected[counter] = true;
				playSound(soundEmerald);
				emeraldsCollected++;
				score += 10;
				// The qualified sound plays once, at the moment the count reaches
				// requiredEmeralds.
				if (emeraldsCollected == level.requiredEmeralds) {
					playSound(soundQualified);
				}
			}
		}
	}

	// Loses a life when a bird hits the player.
	private void checkBirdCollisions() {
		for (int counter = level.birdCount - 1; counter >= 0; counter--) {
			// Any active bird that reports a hit costs a life; a second hit in the same step is
			// stopped by the guard in loseLife.
			if (level.birds[counter].active && level.birds[counter].collides(30, 119, (int) playerAxis[0],
					(int) playerAxis[1], (int) playerAxis[2])) {
				loseLife();
			}
		}
	}

	// Evaluates if a parachute has been collected.
	private void collectParachutes() {
		for (int counter = level.parachuteCount - 1; counter >= 0; counter--) {
			if (!parachuteCollected[counter] && Math.abs(playerAxis[1] - level.parachutes[counter].y) < 159.0F
					&& (playerAxis[0] - level.parachutes[counter].x) * (playerAxis[0] - level.parachutes[counter].x)
					+ (playerAxis[2] - level.parachutes[counter].z) * (playerAxis[2] - level.parachutes[counter].z)
					< 8100.0F) {
				parachuteCollected[counter] = true;
				playSound(soundParachute);
				parachutesCollected++;
				updateAnimationSet();
			}
		}
	}

	private void collectExtraLives() {
		for (int counter = level.extraLifeCount - 1; counter >= 0; counter--) {
			if (!lifeCollected[counter] && Math.abs(playerAxis[1] - level.extraLives[counter].y) < 159.0F
					&& (playerAxis[0] - level.extraLives[counter].x) * (playerAxis[0] - level.extraLives[counter].x)
					+ (playerAxis[2] - level.extraLives[counter].z) * (playerAxis[2] - level.extraLives[counter].z)
					< 8100.0F) {
				lifeCollected[counter] = true;
				playSound(soundExtraLife);
				lives++;
			}
		}
	}

	// Evaluates if a lava stopper has been collected; it delays the lava.
	private void collectLavaStoppers() {
		for (int counter = level.stopperCount - 1; counter >= 0; counter--) {
			if (!stopperCollected[counter] && Math.abs(playerAxis[1] - level.stoppers[counter].y) < 159.0F
					&& (playerAxis[0] - level.stoppers[counter].x) * (playerAxis[0] - level.stoppers[counter].x)
					+ (playerAxis[2] - level.stoppers[counter].z) * (playerAxis[2] - level.stoppers[counter].z)
					< 8100.0F) {
				stopperCollected[counter] = true;
				playSound(soundLavaStopper);
				// Pushing both lava timers freezes rise and wave for 7000 ms; stoppers collected
				// close together add up.
				nextRiseTime += (long) stopperDuration;
				nextWaveTime += (long) stopperDuration;
				stopperTime += stopperDuration;
			}
		}
	}

	// Pops any bubbles touched by a bird.
	private void popBubbles() {
		for (int counter = level.birdCount - 1; counter >= 0; counter--) {
			if (level.birds[counter].active) {
				for (int index = bubbleCount - 1; index >= 0; index--) {
					// A bubble within a bird's reach disappears and frees its emitter's place.
					if (bubbles[index].visible && level.birds[counter].isWithinRadius((int) bubbles[index].offset[0],
							(int) bubbles[index].offset[1], (int) bubbles[index].offset[2], bubbles[index].radius)) {
						bubbles[index].visible = false;
						level.emitters[bubbles[index].emitterIndex].spawned--;
					}
				}
			}
		}
	}

	// Selects the figure and actions for the man's current state.
	private void updateAnimationSet() {
		if (parachuteOpen) {
			currentFigure = manParachuteFigure;
			currentActions = manParachuteActions;
		} else if (parachutesCollected == 0) {
			currentFigure = manWalkFigure;
			currentActions = manWalkActions;
		} else {
			currentFigure = manBackpackFigure;
			// The backpack figure reuses the walking actions, because loadAssets points
			// manActionsAlias at manWalkActions.
			currentActions = manActionsAlias;
		}
	}

	/**
	 * Draws one frame: the 3D scene unless the level-end overlay is showing, then the pause menu
	 * or the overlay for the current state. stateGameComplete is skipped, since drawFinishScreen
	 * paints that screen from step().
	 */
	public void render() {
		System.gc();
		if (state == stateGameComplete) {
			return;
		}
		// In stateLevelComplete the scene is not redrawn, so the level end overlay is painted over the
		// last 3D frame.
		if (state != stateLevelComplete) {
			renderScene();
		}
		// The pause menu replaces the state overlays but keeps the timer and HUD.
		if (inMenu) {
			drawTime(minutes, seconds);
			drawHud();
			drawPauseMenu();
			return;
		}
		switch (state) {
			case stateIntro:
			case stateResumeIntro:
				drawTime(minutes, seconds);
				drawLevelIntro();
				drawHud();
				break;
			case statePlaying:
				drawTime(minutes, seconds);
				drawHud();
				break;
			case stateDying:
				drawTime(minutes, seconds);
				drawDeathMessage();
				drawHud();
				break;
			case stateLevelComplete:
				drawLevelEnd();
				drawTime(minutes, seconds);
				drawHud();
				break;
			default:
				break;
		}
	}

	/**
	 * Places the camera cameraAngle and camera.distance behind the player and then pulls it out of
	 * the rock.
	 */
	private void updateCameraTarget() {
		sharedPoint.set((int) playerAxis[0], (int) playerAxis[1], (int) playerAxis[2]);
		camera.followTarget(cameraAngle, sharedPoint, camera.distance);
		adjustCamera();
	}

	// Moves the camera closer until it is free of the rock.
	private void adjustCamera() {
		do {
			cameraCollider.setCenter(camera.target);
			level.applyCollision(cameraCollider);
			collisionFlags = cameraCollider.getFlags();
			// Rock contact other than the ceiling flag 8 or the exit flag 256 pulls the camera 10
			// units closer and tests again.
			if (collisionFlags != 0 && collisionFlags != 8 && collisionFlags != 256) {
				camera.distance -= 10;
				camera.followTarget(cameraAngle, sharedPoint, camera.distance);
			} else {
				if (!isCameraBlocked()) {
					// Moves the camera back out at a steady pace.
					camera.distance += 50;
					if (camera.distance > 400) {
						camera.distance = 400;
					}
					// Net growth is 15 per frame. Example: 200 goes to 250 and back to 215. At 400
					// the cap turns 450 into 400 and then 365, so the camera settles at 365.
					camera.distance -= 35;
					camera.followTarget(cameraAngle, sharedPoint, camera.distance);
					cameraCollider.setCenter(camera.target);
					level.applyCollision(cameraCollider);
					collisionFlags = cameraCollider.getFlags();
					if (collisionFlags != 0) {
						camera.distance -= 15;
						camera.followTarget(cameraAngle, sharedPoint, camera.distance);
					}
					if (isCameraBlocked()) {
						camera.distance -= 15;
						camera.followTarget(cameraAngle, sharedPoint, camera.distance);
					}
					break;
				}
				// Rock between player and camera pulls it in by 30 and tests again; the loop ends
				// at distance 0.
				camera.distance = camera.distance - 30;
				if (camera.distance < 0) {
					camera.distance = 0;
				}
				camera.followTarget(cameraAngle, sharedPoint, camera.distance);
			}
		} while (camera.distance > 0);
		if (camera.distance > 400) {
			camera.distance = 400;
		} else if (camera.distance < 0) {
			camera.distance = 0;
		}
		camera.followTarget(cameraAngle, sharedPoint, camera.distance);
	}

	// Checks for rock between the player and the camera, in 10 unit steps.
	private boolean isCameraBlocked() {
		collisionFlags = 0;
		// Samples the line from the player outward at 10-unit steps, stopping short of the camera
		// itself: for distance 35 it tests 0, 10, 20 and 30. Here any flag counts, the ceiling
		// included, and camera.target is left at the last sample, so callers place the camera
		// again afterwards.
		for (int offset = camera.distance; offset > 0; offset -= 10) {
			camera.followTarget(cameraAngle, sharedPoint, camera.distance - offset);
			cameraCollider.setCenter(camera.target);
			level.applyCollision(cameraCollider);
			collisionFlags |= cameraCollider.getFlags();
		}
		return collisionFlags != 0;
	}

	/**
	 * Draws the 3D frame. It places the camera, picks which rock wall faces face it, cuts the
	 * walls of the lava's row at the lava top, rebuilds and draws the lava surface, and draws the
	 * rock, triggers, bubbles, items, birds, smoke, skeleton and man. Items close in front of the
	 * player are held back and drawn after the man. Any exception ends the game through exitGame.
	 */
	private void renderScene() {
		sharedPoint.set((int) playerAxis[0], (int) playerAxis[1], (int) playerAxis[2]);
		// Controls the position of the camera.
		if (!cameraFreeMode) {
			updateCameraTarget();
		} else if (cameraFreeMode) {
			// The camera looks down from above the character.
			camera.yaw = cameraAngle;
			camera.target.x = sharedPoint.x;
			camera.target.y = sharedPoint.y + 100;
			camera.target.z = sharedPoint.z;
		}
		// Below 200 units from the player the man is drawn transparent.
		boolean closeView = camera.distance < 200;
		// Shakes the camera shortly before the lava rises.
		if (gameClock > nextRiseTime - 2000L && state == statePlaying) {
			// random.nextInt() % 20 lies between -19 and 19, so the view jitters for the last 2000
			// ms before each rise.
			camera.yaw += random.nextInt() % 20;
		}
		camera.updateView();
		try {
			graphics3D.bind(graphics);
			// Figures out the lava height and row index.
			mapOffsetY = baseHeight + riseOffset + extraHeight;
			// Example: with originY 0 and the lava top at 600, the lava is in row 2 and 88 units
			// into it.
			mapFraction = (mapOffsetY - level.originY) % 256;
			this.mapRow = (mapOffsetY - level.originY) / 256;
			// The camera's cell in the level grid.
			int relX = camera.target.x - level.originX;
			// Integer division rounds toward zero, so a camera just below the grid origin would
			// count as cell 0; the test maps any negative offset to -1 instead.
			int cellX = relX < 0 ? -1 : relX / 256;
			int relY = camera.target.y - level.originY;
			int cellY = relY < 0 ? -1 : relY / 256;
			int relZ = camera.target.z - level.originZ;
			int cellZ = relZ < 0 ? -1 : relZ / 256;
			level.commandList[1] = level.rowHeaders[this.mapRow];
			// Selects the wall faces that face the camera.
			for (int row = this.mapRow; row < level.rowCount; row++) {
				// Outside free mode the list is cut off at the row above the camera, so rock above
				// the camera is not drawn.
				if (!cameraFreeMode && row == cellY + 1) {
					// Terminates the command list above the camera.
					level.commandList[level.rowOffsets[row]] = Integer.MIN_VALUE;
					break;
				}
				if (level.topOffsets[row] != 0) {
					// Each wall slot gets one of two stored variants, chosen by which side of the
					// face the camera's cell is on; a slot that holds 0 has no face.
					level.commandList[level.topOffsets[row]] = row <= cellY ? level.topLow[row] : level.topHigh[row];
				}
				if (level.bottomOffsets[row] != 0) {
					level.commandList[level.bottomOffsets[row]] = row >= cellY ? level.bottomHigh[row]
							: level.bottomLow[row];
				}
				for (int x = 0; x < level.columnCountX; x++) {
					if (level.leftOffsets[x][row] != 0) {
						level.commandList[level.leftOffsets[x][row]] = x <= cellX ? level.leftNear[x][row]
								: level.leftFar[x][row];
					}
					if (level.rightOffsets[x][row] != 0) {
						level.commandList[level.rightOffsets[x][row]] = x >= cellX ? level.rightNear[x][row]
								: level.rightFar[x][row];
					}
				}
				for (int z = 0; z < level.columnCountZ; z++) {
					if (level.frontOffsets[row][z] != 0) {
						level.commandList[level.frontOffsets[row][z]] = z <= cellZ ? level.frontNear[row][z]
								: level.frontFar[row][z];
					}
					if (level.backOffsets[row][z] != 0) {
						level.commandList[level.backOffsets[row][z]] = z >= cellZ ? level.backNear[row][z]
								: level.backFar[row][z];
					}
				}
			}
			// TileInfo.currentId records the row last prepared for the lava; a different row, or
			// -1 after resetLevel or startGame, means the new row's original data must be saved
			// before it is cut.
			if (TileInfo.currentId != this.mapRow) {
				// Restores the previously cut row.
				if (level.activeRow > -1) {
					for (int counter = 0; counter < level.savedRow.length; counter++) {
						level.commandList[level.rowOffsets[level.activeRow] + counter] = level.savedRow[counter];
					}
				}
				// Saves this row's data.
				// The last row runs to the end of the command list.
				level.savedRow = new int[(this.mapRow + 1 < level.rowCount ? level.rowOffsets[this.mapRow + 1]
						: level.commandList.length) - level.rowOffsets[this.mapRow]];
				for (int counter = 0; counter < level.savedRow.length; counter++) {
					level.savedRow[counter] = level.commandList[level.rowOffsets[this.mapRow] + counter];
				}
				// savedRow now holds the uncut data of the lava row, and every cut below starts
				// from it, so cuts in later frames never build on earlier ones.
				level.activeRow = this.mapRow;
			}
			// Cuts the walls of the lava row at the lava height.
			for (int x = 0; x < level.columnCountX; x++) {
				if (level.leftOffsets[x][this.mapRow] != 0) {
					// A wall's quad data starts one slot after the value written at its offset: 12
					// ints per quad (four xyz corners), then 8 UV ints per quad after all the
					// vertices; src is the same UV position within savedRow.
					int pos = level.leftOffsets[x][this.mapRow] + 1;
					int uv = pos + level.leftQuadCounts[x][this.mapRow] * 12;
					int src = uv - level.rowOffsets[this.mapRow];
					for (int quad = 0; quad < level.leftQuadCounts[x][this.mapRow]; quad++) {
						// Corners 0 and 3 of the quad get the lava top as their Y, so the part of
						// the wall under the lava is not drawn.
						level.commandList[pos + 1] = mapOffsetY;
						level.commandList[pos + 10] = mapOffsetY;
						pos += 12;
						// The UVs of corners 0 and 3 slide toward corners 1 and 2 by
						// mapFraction/256. Example: a saved u of 0, a corner-1 u of 64 and
						// mapFraction 128 give 0 - ((0 - 64) * 128 >> 8) = 32, halfway.
						level.commandList[uv + 0] = level.savedRow[src + 0]
								- ((level.savedRow[src + 0] - level.savedRow[src + 2]) * mapFraction >> 8);
						level.commandList[uv + 1] = level.savedRow[src + 1]
								- ((level.savedRow[src + 1] - level.savedRow[src + 3]) * mapFraction >> 8);
						level.commandList[uv + 6] = level.savedRow[src + 6]
								- ((level.savedRow[src + 6] - level.savedRow[src + 4]) * mapFraction >> 8);
						level.commandList[uv + 7] = level.savedRow[src + 7]
								- ((level.savedRow[src + 7] - level.savedRow[src + 5]) * mapFraction >> 8);
						uv += 8;
						src += 8;
					}
				}
				if (level.rightOffsets[x][this.mapRow] != 0) {
					int pos = level.rightOffsets[x][this.mapRow] + 1;
					int uv = pos + level.rightQuadCounts[x][this.mapRow] * 12;
					int src = uv - level.rowOffsets[this.mapRow];
					for (int quad = 0; quad < level.rightQuadCounts[x][this.mapRow]; quad++) {
						level.commandList[pos + 1] = mapOffsetY;
						level.commandList[pos + 10] = mapOffsetY;
						pos += 12;
						level.commandList[uv + 0] = level.savedRow[src + 0]
								- ((level.savedRow[src + 0] - level.savedRow[src + 2]) * mapFraction >> 8);
						level.commandList[uv + 1] = level.savedRow[src + 1]
								- ((level.savedRow[src + 1] - level.savedRow[src + 3]) * mapFraction >> 8);
						level.commandList[uv + 6] = level.savedRow[src + 6]
								- ((level.savedRow[src + 6] - level.savedRow[src + 4]) * mapFraction >> 8);
						level.commandList[uv + 7] = level.savedRow[src + 7]
								- ((level.savedRow[src + 7] - level.savedRow[src + 5]) * mapFraction >> 8);
						uv += 8;
						src += 8;
					}
				}
			}
			for (int z = 0; z < level.columnCountZ; z++) {
				if (level.frontOffsets[this.mapRow][z] != 0) {
					int pos = level.frontOffsets[this.mapRow][z] + 1;
					int uv = pos + level.frontQuadCounts[this.mapRow][z] * 12;
					int src = uv - level.rowOffsets[this.mapRow];
					for (int quad = 0; quad < level.frontQuadCounts[this.mapRow][z]; quad++) {
						level.commandList[pos + 1] = mapOffsetY;
						level.commandList[pos + 10] = mapOffsetY;
						pos += 12;
						level.commandList[uv + 0] = level.savedRow[src + 0]
								- ((level.savedRow[src + 0] - level.savedRow[src + 2]) * mapFraction >> 8);
						level.commandList[uv + 1] = level.savedRow[src + 1]
								- ((level.savedRow[src + 1] - level.savedRow[src + 3]) * mapFraction >> 8);
						level.commandList[uv + 6] = level.savedRow[src + 6]
								- ((level.savedRow[src + 6] - level.savedRow[src + 4]) * mapFraction >> 8);
						level.commandList[uv + 7] = level.savedRow[src + 7]
								- ((level.savedRow[src + 7] - level.savedRow[src + 5]) * mapFraction >> 8);
						uv += 8;
						src += 8;
					}
				}
				if (level.backOffsets[this.mapRow][z] != 0) {
					int pos = level.backOffsets[this.mapRow][z] + 1;
					int uv = pos + level.backQuadCounts[this.mapRow][z] * 12;
					int src = uv - level.rowOffsets[this.mapRow];
					for (int quad = 0; quad < level.backQuadCounts[this.mapRow][z]; quad++) {
						level.commandList[pos + 1] = mapOffsetY;
						level.commandList[pos + 10] = mapOffsetY;
						pos += 12;
						level.commandList[uv + 0] = level.savedRow[src + 0]
								- ((level.savedRow[src + 0] - level.savedRow[src + 2]) * mapFraction >> 8);
						level.commandList[uv + 1] = level.savedRow[src + 1]
								- ((level.savedRow[src + 1] - level.savedRow[src + 3]) * mapFraction >> 8);
						level.commandList[uv + 6] = level.savedRow[src + 6]
								- ((level.savedRow[src + 6] - level.savedRow[src + 4]) * mapFraction >> 8);
						level.commandList[uv + 7] = level.savedRow[src + 7]
								- ((level.savedRow[src + 7] - level.savedRow[src + 5]) * mapFraction >> 8);
						uv += 8;
						src += 8;
					}
				}
			}
			level.commandList[1] = level.rowHeaders[this.mapRow];
			viewTransform.set(camera.viewTransform);
			objectTransform.setIdentity();
			objectTransform.m03 = 0;
			// Lava vertices are stored relative to their row, so the view transform adds a
			// translation up to the lava top.
			objectTransform.m13 = baseHeight + riseOffset + extraHeight;
			objectTransform.m23 = 0;
			viewTransform.mul(objectTransform);
			int mesh = 0;
			// A lava top past the last row has no mesh; the index error ends the game.
			try {
				mesh = level.rowMeshes[this.mapRow];
			} catch (ArrayIndexOutOfBoundsException e) {
				exitGame();
			}
			// Rebuilds the lava surface when the lava enters a new row.
			if (TileInfo.currentId != this.mapRow) {
				// The lava copy has the size of the source mesh's command array and is filled quad
				// by quad, with vertices from index 2 and UVs after all vertices, as in the rock
				// list.
				TileInfo.tileBytes = new int[level.lavaMeshes[mesh].commands.length];
				TileInfo.tileBytes[0] = -33554431;
				TileInfo.tileBytes[1] = level.lavaMeshes[mesh].commands[1];
				int pos = 2;
				int uv = pos + level.lavaMeshes[mesh].quadCount * 12;
				// World Y of the row's bottom; vertex Y is raised by it only for shadeTriangles
				// and lowered again before drawing.
				int offset = level.originY + this.mapRow * 256;
				for (int quad = 0; quad < level.lavaMeshes[mesh].quadCount; quad++) {
					for (int corner = 0; corner < 4; corner++) {
						TileInfo.tileBytes[pos + corner * 3] = level.lavaMeshes[mesh].commands[pos + corner * 3];
						TileInfo.tileBytes[pos + corner * 3 + 1] = level.lavaMeshes[mesh].commands[pos + corner * 3 + 1]
								+ offset;
						TileInfo.tileBytes[pos + corner * 3 + 2] = level.lavaMeshes[mesh].commands[pos + corner * 3 + 2];
						TileInfo.tileBytes[uv + corner * 2] = level.lavaMeshes[mesh].commands[uv + corner * 2];
						TileInfo.tileBytes[uv + corner * 2 + 1] = level.lavaMeshes[mesh].commands[uv + corner * 2 + 1];
					}
					TerrainLayers.shadeTriangles(TileInfo.tileBytes, pos, 4);
					TileInfo.tileBytes[pos + 1] -= offset;
					TileInfo.tileBytes[pos + 4] -= offset;
					TileInfo.tileBytes[pos + 7] -= offset;
					TileInfo.tileBytes[pos + 10] -= offset;
					pos += 12;
					uv += 8;
				}
				TileInfo.currentId = this.mapRow;
			}
			graphics3D.drawCommandList(lavaTexture, 0, 0, figureLayout, effect3D, TileInfo.tileBytes);
			graphics3D.flush();

			// Renders the rock.
			figureLayout.setAffineTrans(camera.viewTransform);
			graphics3D.drawCommandList(rockTextures[0], 0, 0, figureLayout, effect3D, level.commandList);
			// Each trigger draws with whether enough emeralds are collected and with the lava top.
			for (int index = 0; index < level.triggers.length; index++) {
				level.triggers[index].render(graphics3D, figureLayout, emeraldsCollected >= level.requiredEmeralds,
						baseHeight + riseOffset + extraHeight);
			}

			// Calculates the billboard axes facing the camera.
			cameraForward.set(-camera.direction.x, -camera.direction.y, -camera.direction.z);
			cameraForward.unit();
			cameraRight.set(0, 1, 0);
			// Right is world up crossed with the direction toward the camera, and up is forward
			// crossed with right; as matrix columns they turn XY-plane quads to face the camera.
			cameraRight.outerProduct(cameraForward);
			cameraRight.unit();
			cameraUp.set(cameraForward);
			cameraUp.outerProduct(cameraRight);
			cameraUp.unit();
			objectTransform.set(cameraRight.x, cameraUp.x, cameraForward.x, 0, cameraRight.y, cameraUp.y,
					cameraForward.y, 0, cameraRight.z, cameraUp.z, cameraForward.z, 0);

			// Renders the bubbles.
			for (int counter = bubbleCount - 1; counter >= 0; counter--) {
				if (bubbles[counter].visible) {
					// Keeps the bubble above the lava.
					if (bubbles[counter].offset[1] - bubbles[counter].size < baseHeight + riseOffset + extraHeight) {
						bubbles[counter].offset[1] = baseHeight + riseOffset + extraHeight + bubbles[counter].size;
					}
					objectTransform.m03 = (int) bubbles[counter].offset[0];
					objectTransform.m13 = (int) bubbles[counter].offset[1];
					objectTransform.m23 = (int) bubbles[counter].offset[2];
					viewTransform.set(camera.viewTransform);
					viewTransform.mul(objectTransform);
					figureLayout.setAffineTrans(viewTransform);
					int size = (int) bubbles[counter].size;
					bubbleCorners[0].set(-size, size, 0);
					bubbleCorners[1].set(size, size, 0);
					bubbleCorners[2].set(size, -size, 0);
					bubbleCorners[3].set(-size, -size, 0);
					// The corners are placed in world space with the billboard transform, and the
					// quad is then drawn with the camera view alone.
					bubbleCorners[0] = objectTransform.transform(bubbleCorners[0]);
					bubbleCorners[1] = objectTransform.transform(bubbleCorners[1]);
					bubbleCorners[2] = objectTransform.transform(bubbleCorners[2]);
					bubbleCorners[3] = objectTransform.transform(bubbleCorners[3]);
					viewTransform.set(camera.viewTransform);
					figureLayout.setAffineTrans(viewTransform);
					bubbleVertices[0] = bubbleCorners[0].x;
					bubbleVertices[1] = bubbleCorners[0].y;
					bubbleVertices[2] = bubbleCorners[0].z;
					bubbleVertices[3] = bubbleCorners[1].x;
					bubbleVertices[4] = bubbleCorners[1].y;
					bubbleVertices[5] = bubbleCorners[1].z;
					bubbleVertices[6] = bubbleCorners[2].x;
					bubbleVertices[7] = bubbleCorners[2].y;
					bubbleVertices[8] = bubbleCorners[2].z;
					bubbleVertices[9] = bubbleCorners[3].x;
					bubbleVertices[10] = bubbleCorners[3].y;
					bubbleVertices[11] = bubbleCorners[3].z;
					// A bubble is drawn only while its corner 0 is above the lava top.
					if (bubbleCorners[0].y > baseHeight + riseOffset + extraHeight) {
						graphics3D.renderPrimitives(bubbleTextures[bubbles[counter].type], 0, 0, figureLayout,
								effect3D, bubbleFlags, 1, bubbleVertices, emptyInts, quadUv, emptyInts);
					}
				}
			}

			viewTransform.set(camera.viewTransform);
			// The point 100 units above the player, in view space, is the reference for deferring
			// items.
			playerViewPoint.set((int) playerAxis[0], (int) playerAxis[1] + 100, (int) playerAxis[2]);
			playerViewPoint = viewTransform.transform(playerViewPoint);
			// Items in front of the player are deferred until after the player is drawn.
			if (state != stateMenu) {
				for (int counter = level.parachuteCount - 1; counter >= 0; counter--) {
					// Items below the lava top are not drawn.
					if (!parachuteCollected[counter] && level.parachutes[counter].y >= mapOffsetY) {
						scratchPoint.set(level.parachutes[counter].x, level.parachutes[counter].y,
								level.parachutes[counter].z);
						scratchPoint = camera.viewTransform.transform(scratchPoint);
						// An item within 56 + 20 view-space units of the player on X, and not
						// beyond his view-space Z, is deferred so it is drawn over the man; birds
						// use a margin of 110.
						if (isInView(playerViewPoint, 112, 112, scratchPoint, 20)) {
							deferredParachutes.addElement(new Integer(counter));
						} else {
							// These quads keep the billboard rotation set above; only the
							// translation changes per item.
							objectTransform.m03 = level.parachutes[counter].x;
							objectTransform.m13 = level.parachutes[counter].y;
							objectTransform.m23 = level.parachutes[counter].z;
							viewTransform.set(camera.viewTransform);
							viewTransform.mul(objectTransform);
							figureLayout.setAffineTrans(viewTransform);
							graphics3D.renderPrimitives(parachuteTexture, 0, 0, figureLayout, effect3D, quadFlags, 1,
									itemQuad, emptyInts, quadUv, emptyInts);
						}
					}
				}
				for (int counter = level.stopperCount - 1; counter >= 0; counter--) {
					if (!stopperCollected[counter] && level.stoppers[counter].y >= mapOffsetY) {
						scratchPoint.set(level.stoppers[counter].x, level.stoppers[counter].y,
								level.stoppers[counter].z);
						scratchPoint = camera.viewTransform.transform(scratchPoint);
						if (isInView(playerViewPoint, 112, 112, scratchPoint, 20)) {
							deferredStoppers.addElement(new Integer(counter));
						} else {
							objectTransform.m03 = level.stoppers[counter].x;
							objectTransform.m13 = level.stoppers[counter].y;
							objectTransform.m23 = level.stoppers[counter].z;
							viewTransform.set(camera.viewTransform);
							viewTransform.mul(objectTransform);
							figureLayout.setAffineTrans(viewTransform);
							graphics3D.renderPrimitives(lavaStopperTexture, 0, 0, figureLayout, effect3D, quadFlags,
									1, itemQuad, emptyInts, smallQuadUv, emptyInts);
						}
					}
				}
				for (int counter = level.extraLifeCount - 1; counter >= 0; counter--) {
					if (!lifeCollected[counter] && level.extraLives[counter].y >= mapOffsetY) {
						scratchPoint.set(level.extraLives[counter].x, level.extraLives[counter].y,
								level.extraLives[counter].z);
						scratchPoint = camera.viewTransform.transform(scratchPoint);
						if (isInView(playerViewPoint, 112, 112, scratchPoint, 20)) {
							deferredLives.addElement(new Integer(counter));
						} else {
							objectTransform.m03 = level.extraLives[counter].x;
							objectTransform.m13 = level.extraLives[counter].y;
							objectTransform.m23 = level.extraLives[counter].z;
							viewTransform.set(camera.viewTransform);
							viewTransform.mul(objectTransform);
							figureLayout.setAffineTrans(viewTransform);
							graphics3D.renderPrimitives(extraLifeTexture, 0, 0, figureLayout, effect3D, quadFlags, 1,
									itemQuad, emptyInts, quadUv, emptyInts);
						}
					}
				}
			}
			// Spins the emeralds.
			objectTransform.setRotationY((int) (gameClock / 4L % 4096L));
			// gameClock / 4 gives a full turn every 16384 ms. This replaces the billboard
			// rotation, so renderDeferred sets the billboard again before its quads.
			for (int counter = level.emeraldCount - 1; counter >= 0; counter--) {
				if (!emeraldCollected[counter] && level.emeralds[counter].y >= mapOffsetY) {
					scratchPoint.set(level.emeralds[counter].x, level.emeralds[counter].y, level.emeralds[counter].z);
					scratchPoint = camera.viewTransform.transform(scratchPoint);
					if (isInView(playerViewPoint, 112, 112, scratchPoint, 20)) {
						deferredEmeralds.addElement(new Integer(counter));
					} else {
						objectTransform.m03 = level.emeralds[counter].x;
						objectTransform.m13 = level.emeralds[counter].y;
						objectTransform.m23 = level.emeralds[counter].z;
						viewTransform.set(camera.viewTransform);
						viewTransform.mul(objectTransform);
						figureLayout.setAffineTrans(viewTransform);
						graphics3D.renderFigure(emeraldFigure, 0, 0, figureLayout, effect3D);
					}
				}
			}
			if (state != stateMenu) {
				for (int counter = level.birdCount - 1; counter >= 0; counter--) {
					if (level.birds[counter].active) {
						scratchPoint.set((int) level.birds[counter].position[0], (int) level.birds[counter].position[1],
								(int) level.birds[counter].position[2]);
						scratchPoint = camera.viewTransform.transform(scratchPoint);
						if (isInView(playerViewPoint, 112, 112, scratchPoint, 110)) {
							deferredBirds.addElement(new Integer(counter));
						} else {
							// A bird's right, up and forward vectors form the rotation columns and
							// its position the translation.
							objectTransform.set(level.birds[counter].right.x, level.birds[counter].up.x,
									level.birds[counter].forward.x, (int) level.birds[counter].position[0],
									level.birds[counter].right.y, level.birds[counter].up.y,
									level.birds[counter].forward.y, (int) level.birds[counter].position[1],
									level.birds[counter].right.z, level.birds[counter].up.z,
									level.birds[counter].forward.z, (int) level.birds[counter].position[2]);
							viewTransform.set(camera.viewTransform);
							viewTransform.mul(objectTransform);
							figureLayout.setAffineTrans(viewTransform);
							birdFigure.setPosture(birdFlyActions, 0, level.birds[counter].frame);
							graphics3D.renderFigure(birdFigure, 0, 0, figureLayout, effect3D);
						}
					}
				}
			}

			// Offsets the man's sprites according to the camera's view angle.
			shadowScale = (int) -(220.0F * (float) (Math.sqrt((camera.target.x - sharedPoint.x)
					* (camera.target.x - sharedPoint.x) + (camera.target.z - sharedPoint.z)
					* (camera.target.z - sharedPoint.z)) / (camera.target.y - (sharedPoint.y - 34))));
			// Example: with the camera 300 units from the player horizontally and 300 above his
			// feet, shadowScale is -220; at heading 0, shadowX is 0 and shadowZ is -220 * 4096 >>
			// 12 = -220, so the man is drawn 220 units up and 220 back against his heading.
			shadowX = shadowScale * Util3D.sin(cameraAngle) >> 12;
			shadowZ = shadowScale * Util3D.cos(cameraAngle) >> 12;

			// Renders the smoke particles.
			if (state == stateDying && smokeActive) {
				objectTransform.setIdentity();
				viewTransform.set(camera.viewTransform);
				viewTransform.mul(objectTransform);
				figureLayout.setAffineTrans(viewTransform);
				effect3D.setTransparency(true);
				// Each smoke particle is a point sprite at its seeded spot plus the same offsets
				// as the man.
				for (int counter = 0; counter < 5; counter++) {
					particleVertex[0] = particlePositions[counter * 3 + 0] + shadowX;
					particleVertex[1] = particlePositions[counter * 3 + 1] + 220;
					particleVertex[2] = particlePositions[counter * 3 + 2] + shadowZ;
					spriteUv[0] = spriteUv[1] = particleFrames[counter];
					spriteUv[2] = particleRotations[counter];
					graphics3D.renderPrimitives(smokeTexture, 0, 0, figureLayout, effect3D, pointSpriteFlags, 1,
							particleVertex, emptyInts, spriteUv, emptyInts);
				}
				effect3D.setTransparency(false);
			}

			// Renders the flashing skeleton.
			if (skeletonFlash && !deathFlag) {
				objectTransform.rotationY(cameraAngle);
				objectTransform.m03 = sharedPoint.x + shadowX;
				objectTransform.m13 = sharedPoint.y + 220;
				objectTransform.m23 = sharedPoint.z + shadowZ;
				viewTransform.set(camera.viewTransform);
				viewTransform.mul(objectTransform);
				figureLayout.setAffineTrans(viewTransform);
				graphics3D.renderPrimitives(skeletonTexture, 0, 0, figureLayout, effect3D, quadFlags, 1, manQuad,
						emptyInts, manQuadUv, emptyInts);
			}

			// Renders the man; transparent when the camera is close.
			if (!cameraFreeMode && !deathFlag && !skeletonFlash && camera.distance > 100) {
				viewTransform.set(camera.viewTransform);
				objectTransform.rotationY(cameraAngle);
				objectTransform.m03 = (int) (playerAxis[0] + shadowX);
				objectTransform.m13 = (int) playerAxis[1] + 220;
				objectTransform.m23 = (int) (playerAxis[2] + shadowZ);
				viewTransform.mul(objectTransform);
				figureLayout.setAffineTrans(viewTransform);
				// While dying, the man is shown in frame 0 until deathFlag hides him.
				if (state == stateDying) {
					animationFrame = 0;
				}
				currentFigure.setPosture(currentActions, 0, animationFrame);
				if (closeView) {
					effect3D.setTransparency(true);
				}
				graphics3D.renderFigure(currentFigure, 0, 0, figureLayout, effect3D);
				if (closeView) {
					effect3D.setTransparency(false);
				}
			}
			graphics3D.flush();

			// The billboard rotation is restored because the emerald spin and the bird axes
			// overwrote it.
			objectTransform.set(cameraRight.x, cameraUp.x, cameraForward.x, 0, cameraRight.y, cameraUp.y,
					cameraForward.y, 0, cameraRight.z, cameraUp.z, cameraForward.z, 0);
			renderDeferred(deferredParachutes, deferredStoppers, deferredLives, deferredEmeralds, deferredBirds,
					objectTransform);
			// The deferred lists hold Integer indices for this frame only and are emptied after
			// drawing.
			deferredParachutes.removeAllElements();
			deferredStoppers.removeAllElements();
			deferredLives.removeAllElements();
			deferredEmeralds.removeAllElements();
			deferredBirds.removeAllElements();
		} catch (Throwable e) {
			e.printStackTrace();
			exitGame();
		}
		try {
			graphics3D.release(graphics);
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the items that renderScene held back, after the man, with the same transforms as the
	 * direct path; nothing is drawn in stateMenu.
	 */
	private void renderDeferred(Vector parachuteBuffer, Vector stopperBuffer, Vector lifeBuffer,
			Vector emeraldBuffer, Vector birdBuffer, AffineTrans projTrans) {
		if (state != stateMenu) {
			for (int counter = parachuteBuffer.size() - 1; counter >= 0; counter--) {
				int index = ((Integer) parachuteBuffer.elementAt(counter)).intValue();
				objectTransform.m03 = level.parachutes[index].x;
				objectTransform.m13 = level.parachutes[index].y;
				objectTransform.m23 = level.parachutes[index].z;
				viewTransform.set(camera.viewTransform);
				viewTransform.mul(objectTransform);
				figureLayout.setAffineTrans(viewTransform);
				graphics3D.renderPrimitives(parachuteTexture, 0, 0, figureLayout, effect3D, quadFlags, 1, itemQuad,
						emptyInts, quadUv, emptyInts);
			}
			for (int counter = stopperBuffer.size() - 1; counter >= 0; counter--) {
				int index = ((Integer) stopperBuffer.elementAt(counter)).intValue();
				objectTransform.m03 = level.stoppers[index].x;
				objectTransform.m13 = level.stoppers[index].y;
				objectTransform.m23 = level.stoppers[index].z;
				viewTransform.set(camera.viewTransform);
				viewTransform.mul(objectTransform);
				figureLayout.setAffineTrans(viewTransform);
				graphics3D.renderPrimitives(lavaStopperTexture, 0, 0, figureLayout, effect3D, quadFlags, 1, itemQuad,
						emptyInts, smallQuadUv, emptyInts);
			}
			for (int counter = lifeBuffer.size() - 1; counter >= 0; counter--) {
				int index = ((Integer) lifeBuffer.elementAt(counter)).intValue();
				objectTransform.m03 = level.extraLives[index].x;
				objectTransform.m13 = level.extraLives[index].y;
				objectTransform.m23 = level.extraLives[index].z;
				viewTransform.set(camera.viewTransform);
				viewTransform.mul(objectTransform);
				figureLayout.setAffineTrans(viewTransform);
				graphics3D.renderPrimitives(extraLifeTexture, 0, 0, figureLayout, effect3D, quadFlags, 1, itemQuad,
						emptyInts, quadUv, emptyInts);
			}
			objectTransform.setRotationY((int) (gameClock / 4L % 4096L));
			for (int counter = emeraldBuffer.size() - 1; counter >= 0; counter--) {
				int index = ((Integer) emeraldBuffer.elementAt(counter)).intValue();
				objectTransform.m03 = level.emeralds[index].x;
				objectTransform.m13 = level.emeralds[index].y;
				objectTransform.m23 = level.emeralds[index].z;
				viewTransform.set(camera.viewTransform);
				viewTransform.mul(objectTransform);
				figureLayout.setAffineTrans(viewTransform);
				graphics3D.renderFigure(emeraldFigure, 0, 0, figureLayout, effect3D);
			}
			for (int counter = birdBuffer.size() - 1; counter >= 0; counter--) {
				int index = ((Integer) birdBuffer.elementAt(counter)).intValue();
				objectTransform.set(level.birds[index].right.x, level.birds[index].up.x, level.birds[index].forward.x,
						(int) level.birds[index].position[0], level.birds[index].right.y, level.birds[index].up.y,
						level.birds[index].forward.y, (int) level.birds[index].position[1],
						level.birds[index].right.z, level.birds[index].up.z, level.birds[index].forward.z,
						(int) level.birds[index].position[2]);
				viewTransform.set(camera.viewTransform);
				viewTransform.mul(objectTransform);
				figureLayout.setAffineTrans(viewTransform);
				birdFigure.setPosture(birdFlyActions, 0, level.birds[index].frame);
				graphics3D.renderFigure(birdFigure, 0, 0, figureLayout, effect3D);
			}
			graphics3D.flush();
			return;
		}
	}

	// Checks whether a point is horizontally within the player's area and in front of it.
	private boolean isInView(Vector3D viewPoint, int width, int height, Vector3D point, int margin) {
		// Only view-space X and Z are compared; the point counts as in view when its X band,
		// widened by margin, overlaps the width around viewPoint and its Z is not greater than
		// viewPoint's.
		if (point.x + margin >= viewPoint.x - width / 2 && point.x - margin <= viewPoint.x + width / 2) {
			if (point.z > viewPoint.z) {
				return false;
			}
			return true;
		}
		return false;
	}

	private void drawHud() {
		graphics.setColor(0, 0, 0);
		// Blinks the emerald icon once enough emeralds are collected.
		if (emeraldsCollected >= level.requiredEmeralds && currentTime > blinkTime) {
			blinkPhase = !blinkPhase;
			blinkTime = currentTime + 900L;
		}
		// Outside statePlaying the emerald icon stays on.
		if (blinkPhase || state != statePlaying) {
			graphics.drawImage(hudEmerald, 0, screenHeight - 4, 36);
		}
		// Shows the emeralds still missing, as two digits.
		drawNumber(level.emeraldCount - emeraldsCollected, 2, 14, screenHeight - 14);
		graphics.drawImage(hudBackpack, hudLeftX, screenHeight - 3, 36);
		drawNumber(parachutesCollected, 1, hudLeftX + 16, screenHeight - 14);
		drawNumber(score, 5, hudScoreX, screenHeight - 14);
		graphics.drawImage(hudLives, screenWidth - 13, screenHeight - 3, 40);
		// While dying, lives has already been decremented; adding 1 keeps the old count on screen
		// until the reset.
		if (state == stateDying) {
			drawNumber(lives < 9 ? lives + 1 : 9, 1, screenWidth - 11, screenHeight - 14);
		} else {
			drawNumber(lives < 10 ? lives : 9, 1, screenWidth - 11, screenHeight - 14);
		}
		if (stopperTime > 0) {
			graphics.drawImage(hudStopper, 0, 0, 20);
		}
	}

	// Draws the remaining time.
	private void drawTime(int minutes, int seconds) {
		// The timer sits at the top right: minutes, then a colon image, then seconds, two digits
		// each.
		drawWhiteNumber(minutes, 2, screenWidth - 32, 1);
		graphics.drawImage(hudColon, screenWidth - 15, 4, 24);
		drawWhiteNumber(seconds, 2, screenWidth - 14, 1);
	}

	// Draws the level intro text.
	private void drawLevelIntro() {
		// Heights are percentages with the division done first: on a 320-pixel screen, 320 / 100 *
		// 10 = 30.
		drawText(graphics, levelTitle, screenWidth / 2, screenHeight / 100 * 10, 17);
		// The emerald icon sits 15 pixels left of the centred text, vertically centred on its
		// line.
		graphics.drawImage(hudEmerald, screenWidth / 2 - font.stringWidth(scoreText) / 2 - 15,
				screenHeight / 100 * 30 + fontHeight / 2, 6);
		drawText(graphics, scoreText, screenWidth / 2, screenHeight / 100 * 30, 17);
		graphics.drawImage(hudEmerald, screenWidth / 2 - font.stringWidth(goalText) / 2 - 15,
				screenHeight / 100 * 40 + fontHeight / 2, 6);
		drawText(graphics, goalText, screenWidth / 2, screenHeight / 100 * 40, 17);
		// The start prompt blinks with a 400 ms phase.
		if (currentTime > blinkTime) {
			blinkOn = !blinkOn;
			blinkTime = currentTime + 400L;
		}
		if (blinkOn) {
			drawText(graphics, stringTable.strings[61], screenWidth / 2, screenHeight / 100 * 60, 17);
		}
	}

	private void drawPauseMenu() {
		graphics.setColor(12303291);
		graphics.drawLine(0, screenHeight / 100 * 10, getWidth(), screenHeight / 100 * 10);
		// Draws the band one row at a time from the bottom up; each row copies the same first
		// getWidth() values of gradientRgb, with alpha. The row was sized outside full screen,
		// which the host may make narrower.
		for (int y = screenHeight / 100 * 10 + fontHeight * 5 + 5; y > screenHeight / 100 * 10; y--) {
			graphics.drawRGB(stringTable.gradient, 0, 0, 0, y, Math.min(getWidth(), stringTable.gradient.length), 1, true);
		}
		graphics.drawLine(0, screenHeight / 100 * 10 + fontHeight * 5 + 6, getWidth(),
				screenHeight / 100 * 10 + fontHeight * 5 + 6);
		// The title and the selected item are drawn with colour 65280; the other item uses
		// drawText.
		drawOutlinedText(graphics, stringTable.strings[18], screenWidth / 2, screenHeight / 100 * 10 + 8, 17, 65280,
				0);
		if (menuSelection) {
			drawOutlinedText(graphics, stringTable.strings[19], screenWidth / 2,
					screenHeight / 100 * 10 + 8 + 2 * fontHeight, 17, 65280, 0);
		} else {
			drawText(graphics, stringTable.strings[19], screenWidth / 2, screenHeight / 100 * 10 + 8 + 2 * fontHeight,
					17);
		}
		if (!menuSelection) {
			drawOutlinedText(graphics, stringTable.strings[20], screenWidth / 2,
					screenHeight / 100 * 10 + 8 + 3 * fontHeight, 17, 65280, 0);
		} else {
			drawText(graphics, stringTable.strings[20], screenWidth / 2, screenHeight / 100 * 10 + 8 + 3 * fontHeight,
					17);
		}
	}

	private void drawDeathMessage() {
		drawText(graphics, stringTable.strings[55], screenWidth / 2, screenHeight / 100 * 40, 17);
		if (lives < 0) {
			drawText(graphics, stringTable.strings[16], screenWidth / 2, screenHeight / 100 * 50, 17);
		}
	}

	// Draws the level end fade effect and results.
	private void drawLevelEnd() {
		graphics.setColor(0);
		if (!levelEnded) {
			// The fade runs in the first two thirds of levelEndDelay. With 4000: at 4000 ms left
			// bottom is 0, at about 2667 ms left it is half the screen, and at 1333 ms left the
			// whole screen.
			int bottom = screenHeight - (int) ((nextEventTime - levelEndDelay / 3 - gameClock)
					/ (levelEndDelay * 2.0F / 3.0F) * screenHeight);
			int limit = bottom < screenHeight + 2 ? bottom : screenHeight + 2;
			// The top sweep darkens even rows and the bottom sweep, adjusted for odd or even
			// height, the odd ones; each alone leaves every other row, and together they cover the
			// screen.
			for (int y = 0; y <= limit; y += 2) {
				graphics.drawLine(0, y, screenWidth, y);
				if (screenHeight % 2 != 0) {
					graphics.drawLine(0, screenHeight - y, screenWidth, screenHeight - y);
				} else {
					graphics.drawLine(0, screenHeight - y + 1, screenWidth, screenHeight - y + 1);
				}
			}
		} else {
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}
		drawText(graphics, stringTable.strings[57], screenWidth / 2, screenHeight / 100 * 30, 17);
		graphics.drawImage(hudEmerald, screenWidth / 2 - font.stringWidth(scoreText) / 2 - 15,
				screenHeight / 100 * 45 + fontHeight / 2, 6);
		drawText(graphics, scoreText, screenWidth / 2, screenHeight / 100 * 45, 17);
		graphics.drawImage(hudEmerald, screenWidth / 2 - font.stringWidth(timeText) / 2 - 15,
				screenHeight / 100 * 45 + fontHeight + font.getHeight() / 2, 6);
		drawText(graphics, timeText, screenWidth / 2, screenHeight / 100 * 45 + fontHeight, 17);
		// goalText is shown only for a perfect level, the case in which updateTimer adds the
		// bonus.
		if (emeraldsCollected == level.emeraldCount) {
			drawText(graphics, goalText, screenWidth / 2, screenHeight / 100 * 45 + fontHeight * 2, 17);
		}
	}

	// Draws the spinning emerald shown when the game is completed.
	private void drawFinishScreen() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// Adding 4000 and wrapping turns the yaw back 96 of 4096 units each step. render() returns
		// early in stateGameComplete, so this method paints and flushes the screen itself.
		camera.yaw += 4000;
		camera.yaw = camera.yaw % 4096;
		camera.elevation = -150;
		camera.target.x = 0;
		camera.target.y = 0;
		camera.target.z = 0;
		camera.zoom(-300, true);
		camera.updateView();
		try {
			graphics3D.bind(graphics);
			objectTransform.setIdentity();
			objectTransform.m03 = 0;
			objectTransform.m13 = 0;
			objectTransform.m23 = 0;
			viewTransform.set(camera.viewTransform);
			viewTransform.mul(objectTransform);
			figureLayout.setAffineTrans(viewTransform);
			graphics3D.renderFigure(emeraldFigure, 0, 0, figureLayout, effect3D);
			graphics3D.flush();
			graphics3D.release(graphics);
		} catch (Throwable e) {
			e.printStackTrace();
			exitGame();
		}
		drawText(graphics, stringTable.strings[63], screenWidth / 2, screenHeight / 100 * 30, 17);
		drawText(graphics, stringTable.strings[64], screenWidth / 2, screenHeight / 100 * 50, 17);
		flushGraphics();
	}

	// Draws an outlined string.
	private void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int color, int outlineColor) {
		g.setColor(outlineColor);
		// Four copies offset by one pixel in each direction form the outline behind the main
		// string.
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	// Draws a white string outlined in black.
	private void drawText(Graphics g, String s, int x, int y, int anchor) {
		drawOutlinedText(g, s, x, y, anchor, 16777215, 0);
	}

	// Draws a number using the HUD image font, padded with zeros.
	private void drawNumber(int number, int digits, int x, int y) {
		// Digits are right-aligned, 7 pixels apart, with anchor 20 (TOP|LEFT). Example: 42 in 5
		// digits puts 2 at x+28 and 4 at x+21, then zeros at x+14, x+7 and x. A value of 0 or
		// below draws only zeros.
		int drawX = x + (digits - 1) * 7;
		for (; number >= 1; number /= 10) {
			graphics.drawImage(hudDigits[number % 10], drawX, y, 20);
			drawX -= 7;
		}
		for (; drawX >= x; drawX -= 7) {
			graphics.drawImage(hudDigits[0], drawX, y, 20);
		}
	}

	/**
	 * Same layout as drawNumber, with the white digit images used for the timer.
	 */
	private void drawWhiteNumber(int number, int digits, int x, int y) {
		int drawX = x + (digits - 1) * 7;
		for (; number >= 1; number /= 10) {
			graphics.drawImage(hudSmallDigits[number % 10], drawX, y, 20);
			drawX -= 7;
		}
		for (; drawX >= x; drawX -= 7) {
			graphics.drawImage(hudSmallDigits[0], drawX, y, 20);
		}
	}

	// Plays a sound unless one with higher priority is still playing.
	private void playSound(int index) {
		// Volume setting 0, or a sound that failed to load, skips playback entirely.
		if (musicVolume == 0 || music[index] == null) {
			return;
		}
		try {
			// Blocked only while the current sound's window is open and its priority value is
			// lower. After beginPlay, musicUntil is 0, so this test fails before currentMusic -1
			// is used as an index.
			if (gameClock < musicUntil && musicPriority[currentMusic] < musicPriority[index]) {
				return;
			}
			// Failures of stop, such as index -1, are ignored so the new sound still starts.
			try {
				music[currentMusic].stop();
			} catch (Exception e) {
			}
			currentMusic = index;
			musicUntil = gameClock + musicDuration[index];
			music[index].start();
		} catch (MediaException e) {
			System.out.println(e);
		}
	}

	public void keyPressed(int key) {
		switch (key) {
			// Key code -11 (or a soft key, which full screen leaves without commands) only queues
			// a menu toggle, and only while this canvas is current; tick() applies it.
			case -11:
			case -6:
			case -7:
				if (display.getCurrent() == this) {
					pauseRequested = true;
				}
				break;
			// '#' toggles free camera mode directly in the key callback; the command strings[69]
			// does the same.
			case '#':
				cameraFreeMode = !cameraFreeMode;
				if (cameraFreeMode) {
					camera.elevation = 0;
				}
				break;
			// '*' acts as a held FIRE until keyReleased clears it.
			case '*':
				fireHeld = true;
				break;
			default:
				break;
		}
	}

	public void keyReleased(int key) {
		switch (key) {
			case '*':
				fireHeld = false;
				break;
			default:
				break;
		}
	}

	/**
	 * Stores the text table and creates the level-independent 3D objects; a canvas must have it
	 * before startLevel or startGame, which read stringTable.
	 */
	public void setSettings(GameSettings stringTable) {
		this.stringTable = stringTable;
		initGame();
		flushGraphics();
	}

	// Called before a new game starts.
	public void startLevel(int levelNumber) {
		graphics.setColor(0);
		// Wipes to black from left to right, 2 pixels per frame with a 10 ms sleep.
		for (int counter = 0; counter <= screenWidth + 5; counter += 2) {
			graphics.fillRect(0, 0, counter, screenHeight);
			flushGraphics();
			try {
				Thread.sleep(10L);
			} catch (InterruptedException e) {
			}
		}
		clearCommands();
		setFullScreenMode(true);
		restartPending = false;
		this.levelNumber = levelNumber;
		score = 0;
		// Two spare lives plus the current one; the game ends when a loss takes lives below 0.
		lives = 2;
		loadAssets();
		loadLevel(levelNumber);
		resetLevel();
		setupCommands();
		// Restores the current font.
		graphics.setFont(font);
	}

	// Loads and starts the previously saved game.
	public void startGame(GameStorage gameFile) {
		pauseRequested = false;
		setFullScreenMode(true);
		restartPending = true;
		loadAssets();
		// -1 forces renderScene to save the lava row and rebuild the lava surface for the restored
		// level.
		TileInfo.currentId = -1;
		gameFile.loadGame(this);
		// The clocks start from now, so the time away from the game is not simulated.
		currentTime = lastFrameTime = System.currentTimeMillis();
		levelTitle = stringTable.strings[60].substring(0, stringTable.strings[60].indexOf('<'))
				+ (levelNumber < 10 ? " 0" : " ") + levelNumber
				+ stringTable.strings[60].substring(stringTable.strings[60].indexOf('>') + 1);
		scoreText = stringTable.strings[59].substring(0, stringTable.strings[59].indexOf('<'))
				+ level.requiredEmeralds
				+ stringTable.strings[59].substring(stringTable.strings[59].indexOf('>') + 1);
		goalText = stringTable.strings[56].substring(0, stringTable.strings[56].indexOf('<'))
				+ level.emeraldCount
				+ stringTable.strings[56].substring(stringTable.strings[56].indexOf('>') + 1);
		// A saved game that was in play with lives left comes back on the resume intro and waits
		// for FIRE, like a new level.
		if (state == statePlaying && lives > 0) {
			state = stateResumeIntro;
			menuWasPressed = false;
			nextEventTime = 0L;
			started = false;
		}
		setupCommands();
	}

	/**
	 * Installs the two in-game commands, strings[26] to open the pause menu and strings[69] to
	 * toggle the camera, after removing any others.
	 */
	private void setupCommands() {
		clearCommands();
		addCommand(new Command(stringTable.strings[26], Command.SCREEN, 0));
		addCommand(new Command(stringTable.strings[69], Command.SCREEN, 0));
		setCommandListener(this);
	}

	/**
	 * Records the command so clearCommands can remove it later.
	 */
	public void addCommand(Command cmd) {
		commands.addElement(cmd);
		super.addCommand(cmd);
	}

	public void clearCommands() {
		for (Enumeration e = commands.elements(); e.hasMoreElements();) {
			removeCommand((Command) e.nextElement());
		}
		commands.removeAllElements();
	}

	public void hideNotify() {
		// The host also hides a screen that is set current again while shown.
		if (display.getCurrent() == this) {
			return;
		}
		// Stops gameClock and tells the MIDlet to slow down until showNotify.
		paused = true;
		midlet.setSlowMode(true);
	}

	public void showNotify() {
		paused = false;
		midlet.setSlowMode(false);
	}

	// Loads the HUD images, figures and sounds once.
	private void loadAssets() {
		if (assetsLoaded) {
			return;
		}
		graphics.setColor(255, 255, 255);
		hudEmerald = loadImage("/emerald0.png");
		hudDigits = new Image[10];
		hudSmallDigits = new Image[10];
		for (int counter = 0; counter < 10; counter++) {
			hudDigits[counter] = loadImage("/char_" + counter + ".png");
			hudSmallDigits[counter] = loadImage("/char_white_" + counter + ".png");
		}
		hudColon = loadImage("/char_white_colon.png");
		hudStopper = loadImage("/lavastopper.png");
		hudLives = loadImage("/lives.png");
		hudBackpack = loadImage("/backpack.png");
		hudLeftX = 40;
		boolean completed = false;
		// Centres the score between the backpack's right edge (hudLeftX + 25) and the lives icon
		// (22 wide). Example: a 176-pixel screen gives 65 + (176 - 87 - 45) / 2 = 87, and 87 + 45
		// = 132 fits before 154.
		hudScoreX = hudLeftX + 25 + (screenWidth - (hudLeftX + 25 + 22) - 45) / 2;
		// Squeezes the HUD items until nothing overlaps.
		while (!completed) {
			if (hudScoreX + 45 > screenWidth - 22) {
				// While the score overlaps the lives icon, it moves left as long as its gap to the
				// backpack is larger than the backpack's room above 28; otherwise the backpack
				// moves left, down to 28.
				if (hudScoreX > hudLeftX + 25 && hudScoreX - (hudLeftX + 25) > hudLeftX - 28) {
					hudScoreX--;
				} else if (hudLeftX > 28) {
					hudLeftX--;
				} else {
					completed = true;
				}
			} else {
				completed = true;
			}
		}
		parachuteTexture = loadTexture("/parachute.bmp");
		lavaStopperTexture = loadTexture("/lavastopper.bmp");
		extraLifeTexture = loadTexture("/extra_life.bmp");
		birdFigure = loadFigure("/bird.mbac");
		birdFlyActions = loadActionTable("/bird_fly.mtra");
		manWalkFigure = loadFigure("/man.mbac");
		manWalkActions = loadActionTable("/man_walk.mtra");
		manBackpackFigure = loadFigure("/man_bpk.mbac");
		// The backpack figure shares the walking actions; updateAnimationSet and readPlayerState
		// select it through this alias.
		manActionsAlias = manWalkActions;
		manParachuteFigure = loadFigure("/man_para.mbac");
		manParachuteActions = loadActionTable("/man_fly_para.mtra");
		manTexture = loadTexture("/man.bmp");
		manWalkFigure.setTexture(manTexture);
		manBackpackFigure.setTexture(manTexture);
		manParachuteFigure.setTexture(manTexture);
		smokeTexture = loadTexture("/smokepuff.bmp");
		skeletonTexture = loadTexture("/man_skeleton.bmp");
		loadMusic();
		assetsLoaded = true;
	}

	private void initGame() {
		if (initialized) {
			return;
		}
		level = new TerrainLayers();
		camera = new Camera();
		viewTransform = new AffineTrans();
		objectTransform = new AffineTrans();
		// The camera collider is a 50-unit box that adjustCamera moves along the view line.
		cameraCollider = new Collider(50, 50, 50);
		rockCount = 1;
		rockTextures = new Texture[rockCount];
		rockTextures[0] = loadTexture("/rock.bmp");
		effect3D = new Effect3D();
		effect3D.setShadingType(0);
		figureLayout = new FigureLayout();
		figureLayout.setPerspective(1, 16384, 512);
		figureLayout.setCenter(getWidth() / 2, getHeight() / 2);
		GridMesh.initEffect(0, true);
		lavaTexture = loadTexture("/lava.bmp");
		emeraldFigure = loadFigure("/emerald.mbac");
		bubbleTextures = new Texture[3];
		bubbleTextures[Spark.KIND_ASCENDING] = loadTexture("/bubble_ascending.bmp");
		bubbleTextures[Spark.KIND_DESCENDING] = loadTexture("/bubble_descending.bmp");
		bubbleTextures[Spark.KIND_STOPPING] = loadTexture("/bubble_stopping.bmp");
		bubbleCorners[0] = new Vector3D();
		bubbleCorners[1] = new Vector3D();
		bubbleCorners[2] = new Vector3D();
		bubbleCorners[3] = new Vector3D();
		// Player colliders, narrow along X or along Z depending on the facing.
		narrowCollider = new Collider(96, 34, 96);
		narrowCollider.setExtents(24, 2);
		wideCollider = new Collider(96, 34, 96);
		wideCollider.setExtents(2, 24);
		activeCollider = narrowCollider;
		initialized = true;
	}

	public void loadLevel(int number) {
		if (level != null) {
			level.clearTables();
			level = null;
		}
		System.gc();
		level = new TerrainLayers();
		// Level files are named with two digits: level 7 reads /levels/level07.txt.
		String text = String.valueOf(number);
		if (number < 10) {
			text = "0" + text;
		}
		LevelLoader levelLoader = new LevelLoader();
		levelLoader.loadLevel("/levels/level" + text + ".txt", level);
		// The bubble pool is as large as all emitters together can hold, so an emitter below its
		// maxCount finds a free slot while the spawned counts match the visible bubbles.
		bubbleCount = 0;
		for (int counter = 0; counter < level.emitterCount; counter++) {
			bubbleCount += level.emitters[counter].maxCount;
		}
		bubbles = new Spark[bubbleCount];
		for (int counter = 0; counter < bubbleCount; counter++) {
			bubbles[counter] = new Spark();
		}
		emeraldCollected = new boolean[level.emeraldCount];
		parachuteCollected = new boolean[level.parachuteCount];
		stopperCollected = new boolean[level.stopperCount];
		lifeCollected = new boolean[level.extraLifeCount];
		for (int counter = level.birdCount - 1; counter >= 0; counter--) {
			level.birds[counter].flyActions = birdFlyActions;
		}
		levelLoader = null;
		System.gc();
	}

	/**
	 * Puts the current level back to its start: intro state and texts, items, birds, triggers, the
	 * cut rock row, lava, player, camera and timer. It then simulates 20 s of bubbles so the level
	 * opens populated, and schedules the first rise.
	 */
	private void resetLevel() {
		started = false;
		inMenu = false;
		// Forces the next renderScene to save the lava row again and rebuild the lava surface.
		TileInfo.currentId = -1;
		setState(stateIntro);
		levelTitle = stringTable.strings[60].substring(0, stringTable.strings[60].indexOf('<'))
				+ (levelNumber < 10 ? " 0" : " ") + levelNumber
				+ stringTable.strings[60].substring(stringTable.strings[60].indexOf('>') + 1);
		scoreText = stringTable.strings[59].substring(0, stringTable.strings[59].indexOf('<'))
				+ level.requiredEmeralds
				+ stringTable.strings[59].substring(stringTable.strings[59].indexOf('>') + 1);
		goalText = stringTable.strings[56].substring(0, stringTable.strings[56].indexOf('<'))
				+ level.emeraldCount
				+ stringTable.strings[56].substring(stringTable.strings[56].indexOf('>') + 1);
		nextEventTime = 0L;
		menuWasPressed = false;
		for (int counter = 0; counter < bubbleCount; counter++) {
			bubbles[counter].visible = false;
		}
		for (int counter = level.emeraldCount - 1; counter >= 0; counter--) {
			emeraldCollected[counter] = false;
		}
		blinkPhase = true;
		blinkTime = 0L;
		for (int counter = level.parachuteCount - 1; counter >= 0; counter--) {
			parachuteCollected[counter] = false;
		}
		for (int counter = level.stopperCount - 1; counter >= 0; counter--) {
			stopperCollected[counter] = false;
		}
		stopperTime = 0;
		for (int counter = level.birdCount - 1; counter >= 0; counter--) {
			level.birds[counter].reset();
		}
		for (int counter = level.triggers.length - 1; counter >= 0; counter--) {
			level.triggers[counter].reset();
		}
		// Restores the previously cut row.
		if (level.activeRow > -1) {
			for (int counter = 0; counter < level.savedRow.length; counter++) {
				level.commandList[level.rowOffsets[level.activeRow] + counter] = level.savedRow[counter];
			}
		}
		// With extraHeight 0 and waveRising false, the first wave step clamps at 0 and turns the
		// wave upward.
		waveRising = false;
		extraHeight = 0;
		baseHeight = level.originY;
		riseOffset = 0;
		deathFlag = false;
		skeletonFlash = false;
		smokeActive = false;
		if (manTexture != null) {
			manWalkFigure.setTexture(manTexture);
			manBackpackFigure.setTexture(manTexture);
			manParachuteFigure.setTexture(manTexture);
		}
		moveDistance = 0;
		playerAxis[0] = playerPrevPos[0] = level.startPosition.x;
		playerAxis[1] = playerPrevPos[1] = level.startPosition.y;
		playerAxis[2] = playerPrevPos[2] = level.startPosition.z;
		sharedPoint.set((int) playerAxis[0], (int) playerAxis[1], (int) playerAxis[2]);
		cameraAngle = level.startView.y;
		camera.target.x = level.startPosition.x;
		camera.target.y = level.startPosition.y;
		camera.target.z = level.startPosition.z;
		camera.elevation = level.startView.x;
		camera.yaw = level.startView.y;
		animState = animIdle;
		animationFrame = 0;
		jumpTimer = 0;
		jumpIndex = 0;
		jumping = false;
		airborne = false;
		parachuteOpen = false;
		fallDistance = 0;
		// A zero-length fall sets airborne and collisionFlags for the start position without
		// moving the player.
		updateFall(0L);
		grabbedBubble = -1;
		fireHeld = false;
		pauseRequested = false;
		emeraldsCollected = 0;
		parachutesCollected = 0;
		cameraFreeMode = false;
		currentFigure = manWalkFigure;
		currentActions = manWalkActions;
		minutes = level.timeLimit / 60;
		seconds = level.timeLimit % 60;
		subSecondTimer = 1000;
		frameSeconds = 0.01F;
		for (int counter = 0; counter < level.emitterCount; counter++) {
			level.emitters[counter].reset(0L);
		}
		gameClock = 0L;
		// Simulates 20 seconds of bubbles so the level starts populated.
		while (gameClock < 20000L) {
			updateBubbles(10L);
			gameClock += 10L;
		}
		// gameClock stays at 20000 after the warm-up, so the first rise comes riseInterval later.
		nextRiseTime = gameClock + level.riseInterval;
		nextWaveTime = gameClock;
	}

	/**
	 * Starts play once FIRE is released on the intro. The sound state resets so the first sound
	 * always plays, and lastFrameTime restarts from now so the intro time is not simulated.
	 */
	private void beginPlay() {
		figureLayout.setCenter(getWidth() / 2, getHeight() / 2);
		currentMusic = -1;
		musicUntil = 0L;
		lastFrameTime = System.currentTimeMillis();
		started = true;
		setState(statePlaying);
		inMenu = false;
	}

	/**
	 * Every state change made through here also clears restartPending.
	 */
	public void setState(int state) {
		this.state = state;
		restartPending = false;
	}

	// Loads all game sounds.
	private void loadMusic() {
		System.gc();
		music = new Player[8];
		// A failing sound aborts this block, and the later slots stay null; playSound skips null
		// slots.
		try {
			InputStream in = getClass().getResourceAsStream("/jump.mid");
			music[soundJump] = Manager.createPlayer(in, "audio/midi");
			music[soundJump].setLoopCount(1);
			music[soundJump].prefetch();

			in = getClass().getResourceAsStream("/emerald.mid");
			music[soundEmerald] = Manager.createPlayer(in, "audio/midi");
			music[soundEmerald].setLoopCount(1);
			music[soundEmerald].prefetch();

			in = getClass().getResourceAsStream("/qualified.mid");
			music[soundQualified] = Manager.createPlayer(in, "audio/midi");
			music[soundQualified].setLoopCount(1);
			music[soundQualified].prefetch();

			in = getClass().getResourceAsStream("/loose_life.mid");
			music[soundLoseLife] = Manager.createPlayer(in, "audio/midi");
			music[soundLoseLife].setLoopCount(1);
			music[soundLoseLife].prefetch();

			in = getClass().getResourceAsStream("/level_complete.mid");
			music[soundLevelComplete] = Manager.createPlayer(in, "audio/midi");
			music[soundLevelComplete].setLoopCount(1);
			music[soundLevelComplete].prefetch();

			in = getClass().getResourceAsStream("/parachute.mid");
			music[soundParachute] = Manager.createPlayer(in, "audio/midi");
			music[soundParachute].setLoopCount(1);
			music[soundParachute].prefetch();

			in = getClass().getResourceAsStream("/lava_stopper.mid");
			music[soundLavaStopper] = Manager.createPlayer(in, "audio/midi");
			music[soundLavaStopper].setLoopCount(1);
			music[soundLavaStopper].prefetch();

			in = getClass().getResourceAsStream("/extra_life.mid");
			music[soundExtraLife] = Manager.createPlayer(in, "audio/midi");
			music[soundExtraLife].setLoopCount(1);
			music[soundExtraLife].prefetch();
		} catch (IOException e) {
			System.out.println(e);
		} catch (MediaException e) {
			System.out.println(e);
		}
		setVolume(musicVolume);
	}

	/**
	 * Values outside 0 to 3 are stored but leave the players' volume unchanged.
	 */
	public void setVolume(int volume) {
		musicVolume = volume;
		switch (musicVolume) {
			case 0:
				applyVolume(0);
				break;
			case 1:
				applyVolume(33);
				break;
			case 2:
				applyVolume(67);
				break;
			case 3:
				applyVolume(100);
				break;
			default:
				break;
		}
	}

	/**
	 * Sets the level on every loaded player that offers a VolumeControl.
	 */
	private void applyVolume(int volume) {
		if (music == null) {
			return;
		}
		for (int counter = 7; counter >= 0; counter--) {
			// Finds the volume control of the sound, if any.
			if (music[counter] != null && (VolumeControl) music[counter].getControl("VolumeControl") != null) {
				((VolumeControl) music[counter].getControl("VolumeControl")).setLevel(volume);
			}
		}
	}

	/**
	 * On failure handleLoadError ends the game, and null is returned to the caller.
	 */
	private Texture loadTexture(String filename) {
		Texture texture = null;
		try {
			texture = new Texture(filename, true);
		} catch (IOException e) {
			handleLoadError(loadErrorTexture, e);
			System.out.println(filename);
		}
		return texture;
	}

	private Figure loadFigure(String filename) {
		Figure figure = null;
		try {
			figure = new Figure(filename);
		} catch (IOException e) {
			handleLoadError(loadErrorFigure, e);
		}
		return figure;
	}

	private ActionTable loadActionTable(String filename) {
		ActionTable actionTable = null;
		try {
			actionTable = new ActionTable(filename);
		} catch (IOException e) {
			handleLoadError(loadErrorActionTable, e);
		}
		return actionTable;
	}

	public Image loadImage(String file) {
		try {
			return Image.createImage(file);
		} catch (Exception e) {
			handleLoadError(loadErrorImage, e);
			return null;
		}
	}

	/**
	 * Saves through the MIDlet when in play, dying, finishing a level or on the intro.
	 */
	public void pauseForMenu() {
		if (state == statePlaying || state == stateDying || state == stateLevelComplete || state == stateIntro) {
			midlet.saveGame(this);
		}
	}

	public int getLevelNumber() {
		return levelNumber;
	}

	/**
	 * Only records the command; step() applies it on the game thread.
	 */
	public void commandAction(Command c, Displayable d) {
		lastCommand = c;
	}

	/**
	 * Swaps in the menu's two commands and starts with strings[20] selected; menuWasPressed makes
	 * FIRE count only after a fresh press.
	 */
	private void openPauseMenu() {
		clearCommands();
		addCommand(new Command(stringTable.strings[19], Command.SCREEN, 0));
		addCommand(new Command(stringTable.strings[20], Command.SCREEN, 0));
		inMenu = true;
		menuSelection = false;
		menuWasPressed = true;
		menuBlinkTime = 0L;
	}

	private void closePauseMenu() {
		inMenu = false;
		setupCommands();
	}

	/**
	 * Maps a command label to its action: open the pause menu, toggle the camera, save and resume,
	 * close the menu, or finish the game through checkStore.
	 */
	private void handleCommand(Command c) {
		if (c.getLabel().equals(stringTable.strings[26])) {
			openPauseMenu();
		} else if (c.getLabel().equals(stringTable.strings[69])) {
			cameraFreeMode = !cameraFreeMode;
			if (cameraFreeMode) {
				camera.elevation = 0;
			}
		} else if (c.getLabel().equals(stringTable.strings[19])) {
			midlet.saveGame(this);
			wipeScreen();
			midlet.resumeGame();
		} else if (c.getLabel().equals(stringTable.strings[20])) {
			closePauseMenu();
		} else if (c.getLabel().equals(stringTable.strings[27])) {
			if (midlet.checkStore(score, levelNumber)) {
				midlet.showPause();
			} else {
				midlet.resumeGame();
			}
		}
		// Cleared only if no newer command arrived during handling, so that one still runs at the
		// next step.
		if (lastCommand == c) {
			lastCommand = null;
		}
	}

	/**
	 * Writes the game in a fixed order, which loadState must read back in the same order.
	 */
	public void saveState(DataOutputStream out) throws IOException {
		writeHeader(out);
		writePlayerState(out);
		writeBubbles(out);
		writeBirdStates(out);
		writeCollectedFlags(out);
		writeTimers(out);
	}

	public void loadState(DataInputStream in) throws IOException {
		readHeader(in);
		// The level is loaded after the header gives its number, so the pools and flag arrays
		// exist before the rest is read into them.
		loadLevel(levelNumber);
		readPlayerState(in);
		readBubbles(in);
		readBirdStates(in);
		readCollectedFlags(in);
		readTimers(in);
	}

	/**
	 * Format version 3 comes first; readHeader rejects any other version.
	 */
	private void writeHeader(DataOutputStream out) throws IOException {
		out.writeInt(3);
		out.writeInt(levelNumber);
		out.writeLong(gameClock);
		out.writeInt(state);
		out.writeLong(nextEventTime);
		out.writeInt(minutes);
		out.writeInt(seconds);
		out.writeInt(subSecondTimer);
		out.writeBoolean(levelEnded);
		out.writeInt(camera.distance);
	}

	/**
	 * An IOException for a different version stops the load before any state is changed.
	 */
	private void readHeader(DataInputStream in) throws IOException {
		if (in.readInt() != 3) {
			throw new IOException("Uncompatible save game format.");
		}
		levelNumber = in.readInt();
		gameClock = in.readLong();
		state = in.readInt();
		nextEventTime = in.readLong();
		minutes = in.readInt();
		seconds = in.readInt();
		subSecondTimer = in.readInt();
		levelEnded = in.readBoolean();
		camera.distance = in.readInt();
	}

	/**
	 * Field order must match readPlayerState exactly.
	 */
	private void writePlayerState(DataOutputStream out) throws IOException {
		out.writeBoolean(cameraFreeMode);
		out.writeFloat(playerAxis[0]);
		out.writeFloat(playerAxis[1]);
		out.writeFloat(playerAxis[2]);
		out.writeFloat(playerPrevPos[0]);
		out.writeFloat(playerPrevPos[1]);
		out.writeFloat(playerPrevPos[2]);
		out.writeInt(cameraAngle);
		out.writeInt(camera.elevation);
		out.writeInt(moveDistance);
		out.writeInt(jumpIndex);
		out.writeInt(jumpTimer);
		out.writeBoolean(jumping);
		out.writeBoolean(fireReleased);
		out.writeBoolean(airborne);
		out.writeBoolean(parachuteOpen);
		out.writeInt(fallDistance);
		out.writeInt(grabbedBubble);
		out.writeInt(lives);
		out.writeInt(score);
		out.writeInt(emeraldsCollected);
		out.writeInt(parachutesCollected);
		out.writeInt(animationFrame);
		out.writeInt(animState);
	}

	private void readPlayerState(DataInputStream in) throws IOException {
		cameraFreeMode = in.readBoolean();
		playerAxis[0] = in.readFloat();
		playerAxis[1] = in.readFloat();
		playerAxis[2] = in.readFloat();
		playerPrevPos[0] = in.readFloat();
		playerPrevPos[1] = in.readFloat();
		playerPrevPos[2] = in.readFloat();
		cameraAngle = in.readInt();
		camera.elevation = in.readInt();
		moveDistance = in.readInt();
		jumpIndex = in.readInt();
		jumpTimer = in.readInt();
		jumping = in.readBoolean();
		fireReleased = in.readBoolean();
		airborne = in.readBoolean();
		parachuteOpen = in.readBoolean();
		fallDistance = in.readInt();
		grabbedBubble = in.readInt();
		lives = in.readInt();
		score = in.readInt();
		emeraldsCollected = in.readInt();
		parachutesCollected = in.readInt();
		animationFrame = in.readInt();
		animState = in.readInt();
		// Picks the figure and actions as updateAnimationSet does, from the restored parachute
		// state.
		if (parachuteOpen) {
			currentFigure = manParachuteFigure;
			currentActions = manParachuteActions;
		} else if (parachutesCollected > 0) {
			currentFigure = manBackpackFigure;
			currentActions = manActionsAlias;
		} else {
			currentFigure = manWalkFigure;
			currentActions = manWalkActions;
		}
	}

	/**
	 * Writes each emitter's schedule and count, then each bubble's visible flag with its position,
	 * emitter and size when visible.
	 */
	private void writeBubbles(DataOutputStream out) throws IOException {
		for (int counter = 0; counter < level.emitterCount; counter++) {
			out.writeLong(level.emitters[counter].nextSpawn);
			out.writeInt(level.emitters[counter].spawned);
		}
		for (int counter = 0; counter < bubbleCount; counter++) {
			out.writeBoolean(bubbles[counter].visible);
			if (bubbles[counter].visible) {
				out.writeFloat(bubbles[counter].offset[0]);
				out.writeFloat(bubbles[counter].offset[1]);
				out.writeFloat(bubbles[counter].offset[2]);
				out.writeInt(bubbles[counter].emitterIndex);
				out.writeFloat(bubbles[counter].size);
			}
		}
	}

	private void readBubbles(DataInputStream in) throws IOException {
		for (int counter = 0; counter < level.emitterCount; counter++) {
			level.emitters[counter].nextSpawn = in.readLong();
			level.emitters[counter].spawned = in.readInt();
		}
		for (int counter = 0; counter < bubbleCount; counter++) {
			bubbles[counter].visible = in.readBoolean();
			if (bubbles[counter].visible) {
				bubbles[counter].offset[0] = in.readFloat();
				bubbles[counter].offset[1] = in.readFloat();
				bubbles[counter].offset[2] = in.readFloat();
				bubbles[counter].emitterIndex = in.readInt();
				bubbles[counter].setSize(in.readFloat());
				// Limit, type and drift are not saved and come from the bubble's emitter.
				bubbles[counter].maxHeight = level.emitters[bubbles[counter].emitterIndex].maxHeight;
				bubbles[counter].type = level.emitters[bubbles[counter].emitterIndex].type;
				bubbles[counter].drifts = level.emitters[bubbles[counter].emitterIndex].drifts;
			}
		}
	}

	/**
	 * Writes each bird's position, path progress, direction, frame and active flag.
	 */
	private void writeBirdStates(DataOutputStream out) throws IOException {
		for (int counter = 0; counter < level.birdCount; counter++) {
			out.writeFloat(level.birds[counter].position[0]);
			out.writeFloat(level.birds[counter].position[1]);
			out.writeFloat(level.birds[counter].position[2]);
			out.writeInt(level.birds[counter].pathIndex);
			out.writeBoolean(level.birds[counter].reverse);
			out.writeInt(level.birds[counter].frame);
			out.writeBoolean(level.birds[counter].active);
		}
	}

	private void readBirdStates(DataInputStream in) throws IOException {
		for (int counter = 0; counter < level.birdCount; counter++) {
			level.birds[counter].position[0] = in.readFloat();
			level.birds[counter].position[1] = in.readFloat();
			level.birds[counter].position[2] = in.readFloat();
			level.birds[counter].pathIndex = in.readInt();
			level.birds[counter].reverse = in.readBoolean();
			level.birds[counter].frame = in.readInt();
			level.birds[counter].active = in.readBoolean();
			// Rebuilds the bird's current path segment from the restored path index.
			level.birds[counter].resetSegment();
		}
	}

	// Emerald indices are written without a count; the reader uses emeraldsCollected.
	private void writeCollectedFlags(DataOutputStream out) throws IOException {
		for (int counter = 0; counter < level.emeraldCount; counter++) {
			if (emeraldCollected[counter]) {
				out.writeInt(counter);
			}
		}
		// Parachutes, stoppers and lives are each written as a count followed by the indices.
		int count = 0;
		for (int counter = 0; counter < level.parachuteCount; counter++) {
			if (parachuteCollected[counter]) {
				count++;
			}
		}
		out.writeInt(count);
		for (int counter = 0; counter < level.parachuteCount; counter++) {
			if (parachuteCollected[counter]) {
				out.writeInt(counter);
			}
		}
		int stopperCount = 0;
		for (int counter = 0; counter < level.stopperCount; counter++) {
			if (stopperCollected[counter]) {
				stopperCount++;
			}
		}
		out.writeInt(stopperCount);
		for (int counter = 0; counter < level.stopperCount; counter++) {
			if (stopperCollected[counter]) {
				out.writeInt(counter);
			}
		}
		out.writeInt(stopperTime);
		int lifeCount = 0;
		for (int counter = 0; counter < level.extraLifeCount; counter++) {
			if (lifeCollected[counter]) {
				lifeCount++;
			}
		}
		out.writeInt(lifeCount);
		for (int counter = 0; counter < level.extraLifeCount; counter++) {
			if (lifeCollected[counter]) {
				out.writeInt(counter);
			}
		}
	}

	private void readCollectedFlags(DataInputStream in) throws IOException {
		// Reads as many emerald indices as emeraldsCollected, which readPlayerState has already
		// restored, so the two must stay in step.
		for (int counter = 0; counter < emeraldsCollected; counter++) {
			emeraldCollected[in.readInt()] = true;
		}
		for (int count = in.readInt(); count > 0; count--) {
			parachuteCollected[in.readInt()] = true;
		}
		for (int count = in.readInt(); count > 0; count--) {
			stopperCollected[in.readInt()] = true;
		}
		stopperTime = in.readInt();
		for (int count = in.readInt(); count > 0; count--) {
			lifeCollected[in.readInt()] = true;
		}
	}

	/**
	 * Writes the lava wave and rise state and its timers.
	 */
	private void writeTimers(DataOutputStream out) throws IOException {
		out.writeBoolean(waveRising);
		out.writeInt(extraHeight);
		out.writeInt(riseOffset);
		out.writeLong(nextRiseTime);
		out.writeLong(nextWaveTime);
		out.writeInt(baseHeight);
	}

	private void readTimers(DataInputStream in) throws IOException {
		waveRising = in.readBoolean();
		extraHeight = in.readInt();
		riseOffset = in.readInt();
		nextRiseTime = in.readLong();
		nextWaveTime = in.readLong();
		baseHeight = in.readInt();
	}

	/**
	 * Saves unless in stateMenu or stateStopped, lets pauseForMenu save for play states, and then
	 * shuts the MIDlet down.
	 */
	public void exitGame() {
		if (state != stateMenu && state != stateStopped) {
			midlet.saveGame(this);
		}
		pauseForMenu();
		midlet.destroyApp(false);
		midlet.notifyDestroyed();
	}

	/**
	 * Any load failure ends the game; the type and exception are not used.
	 */
	private void handleLoadError(int fileType, Exception e) {
		exitGame();
	}
}
