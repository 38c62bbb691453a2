/*
 * Runs the game's main screen: each call of tick handles an exit request, advances the simulation
 * in fixed 10 ms steps plus a remainder, and draws one frame. The integer phase, checked against
 * phaseDeadline in simulated gameTime, moves play through intro, play, a lost life, game over,
 * bonus tally and the final screen, while loadLevel and resetLevel rebuild the level for each
 * chapter. A frame draws a time-of-day sky, sun, moon and ground, then the culled and depth-sorted
 * world through MascotCapsule's Graphics3D, then a 2D HUD and the overlay for the phase. Much of
 * the state (phase, chapter, playerState, currentLevel, the bosses, the key flags) sits in public
 * static fields. initResources must run before play; releaseResources and restoreResources drop
 * and reload media, setOrientation turns the HUD, and saveState and loadState write and read the
 * state in one fixed order.
 */
package com.sonyericsson.app.game3d.honeycave;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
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
 * Owns the loop and the whole screen. A call of tick may run several simulation steps but always
 * draws exactly one frame, unless an exit request ends it first. The 3D scene and the 2D HUD share
 * screenGraphics: renderer3D is bound to it for the 3D passes and released before the HUD is
 * drawn.
 */
public final class HoneyCaveCanvas extends GameCanvas implements CommandListener {
  public static HoneyCaveMIDlet midlet;
  private CollisionWorld sceneBuilder;
  private boolean initialized = false;
  private boolean resourcesLoaded = false;
  public boolean keysBlocked = false;
  /**
   * Snapshot of getKeyStates taken at the start of each tick and passed to the player update in
   * every simulation step of that tick.
   */
  private int keyStates;
  private boolean exitRequested;
  /**
   * Number-key flags set in keyPressed and keyRepeated and cleared in keyReleased or resetKeys;
   * being static, they can be read without a canvas reference.
   */
  public static boolean key1Pressed;
  public static boolean key3Pressed;
  public static boolean key7Pressed;
  public static boolean key9Pressed;
  public static boolean key0Pressed;
  public static boolean keyHashPressed;
  public static boolean keyStarPressed;
  /**
   * Simulated milliseconds, advanced only inside advanceFrame; phase deadlines, sound cooldowns
   * and the spawn timers compare against it, so it stands still while tick is not called, and it
   * is restored from a save.
   */
  private long gameTime;
  /**
   * Level countdown in ms, set from currentLevel.scanStart seconds in resetLevel and drained only
   * during phase 1, never below zero; the HUD shows it as minutes and seconds and beginTally turns
   * its whole seconds into points.
   */
  private long timeLeft;
  private long now;
  /**
   * Wall-clock time up to which the simulation has run; tick steps it forward until it reaches
   * now.
   */
  public long lastTick;
  /**
   * Seconds covered by the current simulation step: 0.01 for full steps, the leftover fraction for
   * the last one.
   */
  private float deltaTime;
  public static Random random = new Random();
  private Image panelImage;
  private int panelAnchor;
  private int panelX;
  private int panelY;
  private Image emptyPanelImage;
  private int emptyPanelAnchor;
  private int emptyPanelX;
  private int emptyPanelY;
  private Image borderImage;
  private int borderAnchor;
  private int borderX;
  private int borderY;
  private int borderRepeats;
  private int borderWidth;
  private int borderHeight;
  private Image bonusJarImage;
  private int bonusJarX;
  private int bonusJarY;
  private int bonusCountX;
  private int bonusCountY;
  private Image timeLabelImage;
  private int timeLabelX;
  private int timeLabelY;
  private Image clockIcon;
  private int clockIconX;
  private int clockIconY;
  private Image jarLabelImage;
  private int jarLabelX;
  private int jarLabelY;
  private Image jarIcon;
  private int jarIconX;
  private int jarIconY;
  private int separatorX;
  private int separatorY;
  private Image gameCompletedImage;
  private Image[] digitImages;
  private int digitWidth;
  private Image[] smallDigitImages;
  private Image colonImage;
  private int livesX;
  private int livesY;
  private int scoreX;
  private int scoreY;
  private int minutesX;
  private int minutesY;
  private int colonX;
  private int colonY;
  private int secondsX;
  private int secondsY;
  private Image[] overlayImages;
  private int[] overlayX;
  private int[] overlayY;
  /**
   * Boss health bar rectangle, set by layoutHud: 102 by 4 along the bottom, or 4 by 102 along the
   * side when rotated, leaving a 100-pixel interior for a fill of 0 to 100.
   */
  private static int barWidth;
  private static int barHeight;
  private static int barX;
  private static int barY;
  private Calendar calendar;
  private int hour;
  private int minute;
  /**
   * Hour of brightest sky in updateSky; the constructor sets it to 14.
   */
  private int noonHour;
  public int skyColor;
  public Graphics screenGraphics;
  private Graphics3D renderer3D;
  /**
   * Alpha of the black full-screen fade, 0 clear to 255 opaque; advanceFrame moves it, and
   * drawFade clamps it to that range and paints it.
   */
  private int introPhase;
  /**
   * True while introPhase falls toward 0, so the scene comes out of black; fadingIn is the reverse
   * and darkens the screen. setFade always sets exactly one of the two.
   */
  private boolean fadingOut;
  private boolean fadingIn;
  private int fadeSpeed;
  public static ItemList currentLevel = null;
  public static int chapter;
  public static PlayerCharacter playerState;
  private static final Vector3D ORIGIN = new Vector3D(0, 0, 0);
  public static final int[] zeroes = new int[] { 0, 0, 0 };
  private Vector3D scratchVector;
  public boolean vibrateEnabled;
  public int soundLevel;
  private Player[] players;
  /**
   * Indexed by sound id, the slot order in loadAudio. A new sound may cut in when its value is no
   * greater than that of the sound playing, so lower numbers win; see playSound.
   */
  private static final int[] soundPriorities = new int[] { 2, 1, 1, 3, 0, 0, 1 };
  private int currentSound;
  /**
   * Game-time ms for which each sound holds off others, subject to the priority rule; also indexed
   * by sound id.
   */
  private static final int[] soundCooldowns = new int[] {
    500,
    100,
    500,
    500,
    1000,
    3000,
    1000
  };
  /**
   * gameTime at which the current sound's cooldown ends; startGame clears it.
   */
  private long soundUntil;
  private int canvasWidth;
  private int canvasHeight;
  private Camera camera;
  /**
   * True when the HUD and camera are turned a quarter turn; in that state every HUD image is held
   * already rotated, so the flag must change only through setOrientation.
   */
  public boolean rotated;
  /**
   * False while the images and layout do not yet match rotated, for instance before loading
   * finishes or after restoreResources reloads unrotated images; setOrientation redoes the
   * rotation whenever it is false.
   */
  private boolean layoutReady;
  /**
   * Frustum angles in degrees used by renderWorld; one is fixed at 45 and the other follows the
   * screen aspect, and setOrientation swaps them when rotated.
   */
  public int horizontalFov;
  public int verticalFov;
  private FigureLayout figureLayout;
  private Effect3D effect;
  private AffineTrans modelTrans;
  private AffineTrans viewTrans;
  public static final int[] emptyInts = new int[0];
  public static Texture smokeTexture;
  public static int[] faceFlags = new int[] {
    64,
    64,
    0,
    0,
    0,
    45,
    44,
    0
  };
  private Texture mountainsTexture;
  private Texture skyGroundTexture;
  /**
   * Static scenery built once in buildMeshes: 12 vertex ints and 8 further ints per quad.
   */
  private static int[] mountainVertices;
  private static int[] mountainColors;
  private static int[] tileVertices;
  private static int[] tileColors;
  private Texture moonTexture;
  private Texture sunTexture;
  private static final int[] sunFlags = new int[] {
    64,
    64,
    0,
    0,
    0,
    64,
    64,
    3
  };
  private int sunY;
  private int sunX;
  private int sunZ;
  /**
   * Wall-clock time at which renderFrame next advances the cached hour and minute by one, so the
   * calendar is read once and the clock is then kept by counting minutes.
   */
  private long nextMinuteTime;
  /**
   * -1 when no horizon blend applies; otherwise the blended colour that updateSky gives the sky
   * points.
   */
  int horizonColor;
  /**
   * tod below which the sky points start blending toward white.
   */
  float horizonThreshold;
  /**
   * 200 points of three ints each, lying on the sides of the sky square built in buildMeshes;
   * particleColors holds one colour per point and updateSky refills it.
   */
  private int[] particlePositions;
  private int[] particleColors;
  /**
   * Fixed pool sizes: five FlyingBee and five SpeedBee objects are made once in initResources and
   * reused by toggling active.
   */
  private int dropletCount;
  private FlyingBee[] droplets;
  private long nextDropletTime;
  /**
   * Spawns so far in this level; updateDroplets stops at currentLevel.gridX and updateEnemies at
   * currentLevel.gridZ. Both counters are reset in resetLevel and written by saveState.
   */
  private static int dropletsSpawned;
  private int enemyCount;
  private SpeedBee[] enemies;
  private long nextEnemyTime;
  private static int enemiesSpawned;
  /**
   * loadLevel nulls all four before building a level; update, rendering and the HUD bar use the
   * first non-null or active one in this order, and saving picks one by chapter 1 to 4.
   */
  public static Boss1Enemy firstBoss;
  public static Boss2 secondBoss;
  public static BossEnemy thirdBoss;
  public static Boss4Enemy finalBoss;
  public MenuScreen ui;
  /**
   * Points already moved into the score during phase 6, and the total to move; both go through
   * writeCoreState so a save keeps the tally position.
   */
  private static int tallyCount;
  private static int tallyTotal;
  /**
   * Game state: 1 play, 2 after a lost life, 3 level intro, 4 no lives left, 5 level-end fade, 6
   * bonus tally, 7 final screen. tick changes it once gameTime passes phaseDeadline.
   */
  public static int phase;
  private long phaseDeadline;
  /**
   * Command stored by commandAction and run at the start of the next simulation step.
   */
  private Command pendingCommand;
  private Command orientationCommand;
  private Command exitCommand;

  /**
   * Only allocates arrays and sets defaults; images, sounds, pools, the camera and the player come
   * later in initResources, which must run before startGame or tick.
   */
  public HoneyCaveCanvas(HoneyCaveMIDlet game) {
    super(false);
    new Zone();
    overlayImages = new Image[2];
    overlayX = new int[2];
    overlayY = new int[2];
    noonHour = 14;
    scratchVector = new Vector3D();
    soundLevel = 2;
    rotated = false;
    layoutReady = true;
    nextMinuteTime = 0;
    horizonColor = -1;
    horizonThreshold = 0.7F;
    particlePositions = new int[600];
    particleColors = new int[200];
    dropletCount = 5;
    droplets = new FlyingBee[dropletCount];
    enemyCount = 5;
    enemies = new SpeedBee[enemyCount];
    midlet = game;
    // Full-screen mode makes a new buffer, so it is set before the Graphics is taken.
    setFullScreenMode(true);
    screenGraphics = getGraphics();
    renderer3D = new Graphics3D();
  }

  /**
   * Pauses the MIDlet whenever the canvas leaves the screen; showNotify unpauses it when the
   * canvas returns.
   */
  public final void hideNotify() {
    midlet.setPaused(true);
  }

  public final void showNotify() {
    midlet.setPaused(false);
  }

  /**
   * Reads the wall clock, recolours the sky for it and restarts the one-minute timer that
   * renderFrame uses to step the clock.
   */
  public final void syncClock() {
    calendar = Calendar.getInstance(TimeZone.getDefault());
    calendar.setTime(new Date());
    hour = calendar.get(Calendar.HOUR_OF_DAY);
    minute = calendar.get(Calendar.MINUTE);
    updateSky(hour, minute);
    nextMinuteTime = System.currentTimeMillis() + 60000L;
  }

  /**
   * Recomputes sky colour, sun position and the colour of the 200 sky points for a time of day.
   * The colour derives from tod, which is 1 at noonHour and falls toward 0 twelve hours away.
   */
  private void updateSky(int h, int m) {
    // Example with noonHour 14: at 14:00 the difference is 0, tod 1, hill 0, sky (185, 206, 255).
    // At 08:00 the difference is 360, tod 0.5, hill 127, sky (58, 79, 128). At 02:00 tod is 0 and
    // every channel clamps to 0. Before 02:00 the difference exceeds 720, so at 00:00 tod is
    // 120/720, not 0.
    float tod = Math.abs(720 - Math.abs((h * 60 + m) - noonHour * 60)) / 720.0F;
    int triangularHill = (int)(255.0F - 255.0F * tod);
    int red = ((185 - triangularHill) < 0) ? 0 : 185 - triangularHill;
    int green = ((206 - triangularHill) < 0) ? 0 : 206 - triangularHill;
    int blue = ((255 - triangularHill) < 0) ? 0 : 255 - triangularHill;
    skyColor = (red << 16) + (green << 8) + blue;
    // The factor is π/720 radians per minute counted from 05:00, so the sun circles once per 24
    // hours: at 05:00 sunX 0, sunY 0, sunZ 700; at 11:00 sunY peaks at 300 with sunX 700; at 17:00
    // sunZ is -700.
    sunY = (int)(300.0D * Math.sin(0.004363323129985824D *
      ((hour - 5) * 60 + minute)));
    sunX = (int)(700.0D * Math.sin(0.004363323129985824D *
      ((hour - 5) * 60 + minute)));
    sunZ = (int)(700.0D * Math.cos(0.004363323129985824D *
      ((hour - 5) * 60 + minute)));
    horizonColor = -1;
    // Below tod 0.7 the points blend toward white: at tod 0.5 the weight is (0.7 - 0.5) / 0.7,
    // about 0.29, so red 58 becomes about 114. Otherwise horizonColor stays -1 and the loop below
    // uses skyColor.
    if (tod < horizonThreshold) {
      float horizonBlend = (horizonThreshold - tod) / horizonThreshold;
      int redBright = 255;
      int greenBright = 255;
      int blueBright = 255;
      redBright = (int)(red * (1.0F - horizonBlend) + redBright * horizonBlend);
      greenBright = (int)(green * (1.0F - horizonBlend) + greenBright * horizonBlend);
      blueBright = (int)(blue * (1.0F - horizonBlend) + blueBright * horizonBlend);
      horizonColor = (redBright << 16) + (greenBright << 8) + blueBright;
    }

    int index = 199;

    while (true) {
      if (index < 0) {
        return;
      }

      if (horizonColor > 0) {
        particleColors[index] = horizonColor;
      } else {
        particleColors[index] = skyColor;
      }

      --index;
    }
  }

  /**
   * One frame: exit handling or simulation, then drawing, then phase changes. The phase changes
   * run after drawing, so the frame that crosses a deadline is still drawn in the old phase.
   */
  public final void tick() {
    this.keyStates = this.getKeyStates();
    this.now = System.currentTimeMillis();

    // Clamp for a gap over 5 s, such as a pause: the lost time is skipped instead of replayed as
    // thousands of steps.
    if (this.now - this.lastTick > 5000L) {
      this.lastTick = this.now;
    }

    // An exit request saves the game unless it is over (phase 4) and hands control back through
    // midlet.resumeGame; that tick neither simulates nor draws.
    if (this.exitRequested) {
      if (phase != 4) {
        midlet.saveGame(this);
      }

      midlet.resumeGame();
      this.exitRequested = false;
    } else {
      this.deltaTime = 0.01F;

      // Example: 37 ms behind gives three 10 ms steps, leaving 7; the next lines run one 7 ms step
      // with deltaTime 0.007, so lastTick ends exactly at now.
      while (this.lastTick + 10L < this.now) {
        this.advanceFrame(10L);
      }

      this.deltaTime = (float) (this.now - this.lastTick) / 1000.0F;
      this.advanceFrame(this.now - this.lastTick);
      this.renderFrame();
      switch (phase) {
        case 2:
          if (this.gameTime > this.phaseDeadline) {
            this.startIntro();
          }
          break;
        // The intro holds the world still, since advanceFrame skips updates in phase 3, for 4000
        // ms; then play starts.
        case 3:
          if (this.gameTime > this.phaseDeadline) {
            phase = 1;
          }
          break;
        case 4:
          if (this.gameTime > this.phaseDeadline) {
            // After game over or the win screen, midlet.isHighScore decides between showNameEntry and
            // resumeGame on the midlet.
            if (midlet.isHighScore(playerState.score, chapter)) {
              midlet.showNameEntry();
            } else {
              midlet.resumeGame();
            }
          }
          break;
        // After the level-end fade, chapter 4 leads to the 10-second final screen; earlier
        // chapters load the next chapter, reset it and play its intro.
        case 5:
          if (this.gameTime > this.phaseDeadline) {
            if (chapter == 4) {
              phase = 7;
              this.phaseDeadline = this.gameTime + 10000L;
              this.setupWinOverlay();
            } else {
              ++chapter;
              this.loadLevel(chapter);
              this.resetLevel();
              this.startIntro();
            }
          }
          break;
        // Tally: after the 3000 ms delay set by beginTally, moves up to 4 points from tallyTotal
        // into the score every 20 ms. Example: a total of 10 pays 4, 4, then 2, and the next step
        // finds the count reached and starts a 3000 ms fade in phase 5.
        case 6:
          if (this.gameTime > this.phaseDeadline) {
            if (tallyCount >= tallyTotal) {
              phase = 5;
              this.setFade(100, false);
              this.phaseDeadline = this.gameTime + 3000L;
            } else {
              if (tallyTotal - tallyCount >= 4) {
                playerState.score += 4;
                tallyCount += 4;
              } else {
                playerState.score += tallyTotal - tallyCount;
                tallyCount = tallyCount + tallyTotal - tallyCount;
              }

              this.phaseDeadline = this.gameTime + 20L;
            }
          }
          break;
        case 7:
          if (this.gameTime > this.phaseDeadline) {
            if (midlet.isHighScore(playerState.score, chapter)) {
              midlet.showNameEntry();
            } else {
              midlet.resumeGame();
            }
          }
      }
    }

  }

  /**
   * One simulation step of deltaMillis. A command from commandAction runs here, on the loop's
   * thread, before anything moves.
   */
  private void advanceFrame(long deltaMillis) {
    if (this.pendingCommand != null) {
      this.handleCommand(this.pendingCommand);
      this.pendingCommand = null;
    }

    // The fade moves by at least 1 per step, even in a 0 ms step. At speed 255 a 10 ms step adds
    // 2.55, which truncates to 2 from an integer start, so a full fade takes about 128 steps (1.28
    // s); speed 100 gives 1 per step, about 2.55 s.
    float fadingMotion;
    if (this.fadingOut) {
      fadingMotion = (float) introPhase - Math.max(1.0F, this.deltaTime * (float) this.fadeSpeed);
      introPhase = (int) fadingMotion;
    } else if (this.fadingIn) {
      fadingMotion = (float) introPhase + Math.max(1.0F, this.deltaTime * (float) this.fadeSpeed);
      introPhase = (int) fadingMotion;
    }

    this.gameTime += deltaMillis;
    if (phase == 1 && this.timeLeft > 0L) {
      this.timeLeft -= deltaMillis;
      this.timeLeft = this.timeLeft < 0L ? 0L : this.timeLeft;
    }

    // The camera follows the player in every phase; the world below is held still only during the
    // intro.
    this.updateCamera();
    if (phase != 3) {
      this.updatePlayer();

      for (int i = currentLevel.items.length - 1; i >= 0; --i) {
        currentLevel.items[i].animate(this.deltaTime, this.gameTime);
      }

      this.updateDroplets();
      this.updateEnemies();
      if (firstBoss != null) {
        firstBoss.update(this.gameTime, this.deltaTime);
      } else if (secondBoss != null) {
        secondBoss.update(this.gameTime, this.deltaTime);
      } else if (thirdBoss != null) {
        thirdBoss.update(this.gameTime, this.deltaTime);
      } else if (finalBoss != null) {
        finalBoss.update(this.gameTime, this.deltaTime);
      }
    }

    this.lastTick += deltaMillis;
  }

  /**
   * Player input and physics run in phases 1, 2 and 4, not during the tally or the final screen.
   * Falling more than 400 units below currentLevel.minDepth costs a life; loseLife sets energy to
   * 0, so this fires once per fall.
   */
  private void updatePlayer() {
    if (phase == 1 || phase == 2 || phase == 4) {
      playerState.update(this.gameTime, this.deltaTime, this.keyStates);
    }

    if (playerState.energy > 0 && playerState.position[1] <
      currentLevel.minDepth - 400) {
      this.loseLife();
    }

  }

  /**
   * Activates the boss that belongs to the current chapter, 1 to 4, and resets the object held by
   * the given zone.
   */
  public static void startStageEvent(Zone survival) {
    if (chapter == 1) {
      firstBoss.active = true;
    } else if (chapter == 2) {
      secondBoss.active = true;
    } else if (chapter == 3) {
      thirdBoss.active = true;
    } else if (chapter == 4) {
      finalBoss.active = true;
    }

    survival.pickedObject.reset();
  }

  /**
   * Three modes: when the player is marked dirty, start a 1500 ms move toward its projected point
   * and clear the flag; while that move runs, keep retargeting it as the player moves; otherwise
   * set the camera position to the projection directly. camera.update then applies the result at
   * gameTime.
   */
  private void updateCamera() {
    if (playerState.dirty) {
      camera.moveTo(playerState.currentCell.projectPoint(
        playerState.cell), 0, 0, this.gameTime, 1500);
      playerState.dirty = false;
    } else if (camera.moving) {
      camera.retarget(playerState.currentCell.projectPoint(
        playerState.cell), 0, 0);
    } else {
      playerState.currentCell.projectToBounds(
        playerState.cell, camera.position);
    }

    camera.update(this.gameTime);
  }

  /**
   * Clears every number-key flag and any pending exit request, so a key held or released across a
   * screen change does not act in the game.
   */
  public final void resetKeys() {
    key1Pressed = false;
    key3Pressed = false;
    key7Pressed = false;
    key9Pressed = false;
    key0Pressed = false;
    keyHashPressed = false;
    keyStarPressed = false;
    this.exitRequested = false;
  }

  /**
   * Sets the flag for '#', '*', 0, 1, 3, 7 or 9 (MIDP key codes 35, 42 and 48 to 57); other keys
   * reach the player only through the getKeyStates snapshot. Nothing happens while keys are
   * blocked.
   */
  public final void keyPressed(int keyCode) {
    if (!this.keysBlocked) {
      switch (keyCode) {
        case 35:
          keyHashPressed = true;
          break;
        case 42:
          keyStarPressed = true;
        case 43:
        case 44:
        case 45:
        case 46:
        case 47:
        case 50:
        case 52:
        case 53:
        case 54:
        case 56:
        default:
          break;
        case 48:
          key0Pressed = true;
          break;
        case 49:
          key1Pressed = true;
          break;
        case 51:
          key3Pressed = true;
          break;
        case 55:
          key7Pressed = true;
          break;
        case 57:
          key9Pressed = true;
      }

    }
  }

  /**
   * A held key repeats as a press, except -11, which also requests exit on repeat.
   */
  public final void keyRepeated(int keyCode) {
    if (!this.keysBlocked) {
      if (keyCode == -11) {
        this.exitRequested = true;
      } else {
        this.keyPressed(keyCode);
      }

    }
  }

  /**
   * While keys are blocked, releases go to the menu UI instead of the game. In play, key -11 or a
   * soft key (full screen shows no commands) leaves the game, saved, for the menu.
   */
  public final void keyReleased(int keyCode) {
    if (this.keysBlocked) {
      this.ui.onKeyPressed(keyCode);
    } else {
      switch (keyCode) {
        case -11:
        case -6:
        case -7:
          this.exitRequested = true;
          break;
        case 35:
          keyHashPressed = false;
          break;
        case 42:
          keyStarPressed = false;
        case 43:
        case 44:
        case 45:
        case 46:
        case 47:
        case 50:
        case 52:
        case 53:
        case 54:
        case 56:
        default:
          break;
        case 48:
          key0Pressed = false;
          break;
        case 49:
          key1Pressed = false;
          break;
        case 51:
          key3Pressed = false;
          break;
        case 55:
          key7Pressed = false;
          break;
        case 57:
          key9Pressed = false;
      }

    }
  }

  /**
   * Once gameTime passes nextDropletTime and fewer than currentLevel.gridX have spawned, the
   * highest free slot of the five is used and the next spawn is set 20 to 79.999 s later. With no
   * free slot nothing is counted and the timer stays, so the spawn is retried next step.
   */
  private void updateDroplets() {
    int freeSlot;
    if (this.gameTime > this.nextDropletTime && dropletsSpawned <
      currentLevel.gridX) {
      freeSlot = -1;

      for (int i = dropletCount - 1; i >= 0; --i) {
        if (!droplets[i].active) {
          freeSlot = i;
          break;
        }
      }

      if (freeSlot >= 0) {
        if (random.nextInt(2) != 0 || currentLevel.items.length >
          playerState.currentCell.depth) {
          droplets[freeSlot].spawn(currentLevel.items[playerState.currentCell.depth],
            playerState.cell, playerState.currentCell);
        }

        ++dropletsSpawned;
        this.nextDropletTime = this.gameTime + (long)random.nextInt(60000) + 20000L;
      }
    }

    // Every pool member is updated each step, active or not.
    for (freeSlot = dropletCount - 1; freeSlot >= 0; --freeSlot) {
      droplets[freeSlot].update(this.gameTime, this.deltaTime,
        playerState.cell, playerState.currentCell);
    }

  }

  /**
   * Spawns one droplet in the given zone outside the timed schedule; it does not count toward
   * dropletsSpawned or move the timer, and nothing happens when all five slots are active.
   */
  public final void spawnDroplet(Zone cell) {
    int freeSlot = -1;

    for (int i = dropletCount - 1; i >= 0; --i) {
      if (!droplets[i].active) {
        freeSlot = i;
        break;
      }
    }

    if (freeSlot >= 0) {
      droplets[freeSlot].spawn(cell, playerState.cell, playerState.currentCell);
    }
  }

  /**
   * Same scheme as updateDroplets for the SpeedBee pool, capped by currentLevel.gridZ, with the
   * next spawn 10 to 59.999 s later.
   */
  private void updateEnemies() {
    int i;
    if (this.gameTime > this.nextEnemyTime && enemiesSpawned <
      currentLevel.gridZ) {
      i = -1;

      for (int freeSlot = enemyCount - 1; freeSlot >= 0; --freeSlot) {
        if (!enemies[freeSlot].active) {
          i = freeSlot;
          break;
        }
      }

      if (i >= 0) {
        if (random.nextInt(2) != 0 || currentLevel.items.length >
          playerState.currentCell.depth) {
          enemies[i].spawn(currentLevel.items[playerState.currentCell.depth],
            playerState.cell, playerState.currentCell);
        }

        ++enemiesSpawned;
        this.nextEnemyTime = this.gameTime + (long)random.nextInt(50000) + 10000L;
      }
    }

    for (i = enemyCount - 1; i >= 0; --i) {
      enemies[i].update(this.gameTime, this.deltaTime, playerState.cell,
        playerState.currentCell);
    }

  }

  /**
   * Starts the level-end count: tallyTotal is whole seconds left times (1 + hits / 2). Example: 45
   * s and 3 hits give 45 × 2.5 = 112.5, stored as 112. The first points move after 3000 ms; see
   * the phase 6 branch in tick.
   */
  public final void beginTally() {
    phase = 6;
    this.phaseDeadline = this.gameTime + 3000L;
    tallyTotal = (int)((float)(this.timeLeft / 1000L) * (1.0F +
      (float)playerState.hits / 2.0F));
    tallyTotal = Math.max(0, tallyTotal);
    tallyCount = 0;
    this.setupTallyOverlay();
    this.playSound(5);
  }

  public static void collectSmallBonus() {
    playerState.score += 5;
  }

  /**
   * Unlike awardBonus, also counts a hit, which adds 0.5 to the tally multiplier in beginTally and
   * shows in the HUD jar counter.
   */
  public final void collectJar() {
    this.playSound(3);
    playerState.score += 50;
    ++playerState.hits;
  }

  public final void awardBonus() {
    this.playSound(3);
    playerState.score += 50;
  }

  public final void gainLife() {
    this.playSound(6);
    ++playerState.lives;
  }

  /**
   * Ignored while already in phase 2 or 4, so several triggers in one fall cost one life. Starts a
   * fade to black at speed 255 and 3000 ms in phase 2, after which tick replays the intro. With no
   * lives left it switches to phase 4 and clears the saved game so it cannot be resumed.
   */
  public final void loseLife() {
    if (phase != 2 && phase != 4) {
      this.playSound(4);
      if (this.vibrateEnabled) {
        midlet.display.vibrate(250);
      }

      this.phaseDeadline = this.gameTime + 3000L;
      phase = 2;
      playerState.energy = 0;
      --playerState.lives;
      this.setFade(255, false);
      if (playerState.lives == 0) {
        phase = 4;

        midlet.clearSavedGame();
        this.setupGameOverOverlay();
      } else {
        this.setupDeadOverlay();
      }

    }
  }

  /**
   * Counterpart of the addCommand calls in startGame and enterFrom.
   */
  public final void removeMenuCommands() {
    this.removeCommand(this.orientationCommand);
    this.removeCommand(this.exitCommand);
  }

  /**
   * New game from chapter 1. The orientation is applied first because startIntro builds overlay
   * images for the current rotation, and resetLevel must follow loadLevel since it reads
   * currentLevel.
   */
  public final void startGame() {
    this.gameTime = 0L;
    this.soundUntil = 0L;
    if (!this.layoutReady) {
      this.setOrientation(this.rotated);
    }

    calendar = Calendar.getInstance(TimeZone.getDefault());
    hour = calendar.get(Calendar.HOUR_OF_DAY);
    minute = calendar.get(Calendar.MINUTE);
    this.updateSky(hour, minute);
    chapter = 1;
    this.loadLevel(chapter);
    this.resetLevel();
    playerState.respawn();
    this.addCommand(this.orientationCommand);
    this.addCommand(this.exitCommand);
    this.setCommandListener(this);
    this.startIntro();
    // as enterFrom: a key released before play (the window's soft key that started the MIDlet) does not act in it
    this.resetKeys();
  }

  /**
   * Nulls the four boss fields so none from the previous chapter stays referenced, frees the old
   * level, then builds the new one with LevelLoader and hands it to the CollisionWorld.
   */
  private void loadLevel(int i) {
    firstBoss = null;
    secondBoss = null;
    thirdBoss = null;
    finalBoss = null;
    if (currentLevel != null) {
      currentLevel.clear();
    }

    LevelLoader levelLoader = new LevelLoader(this);
    currentLevel = levelLoader.loadLevel(i, this.sceneBuilder);
    this.sceneBuilder.loadLevel(currentLevel);
  }

  /**
   * Puts the player back at the level start (currentLevel.size), aims the camera at it, finds the
   * starting zone and direction, and shows the intro text over a fade out of black. Used for the
   * first play, after a lost life and after a new chapter.
   */
  private void startIntro() {
    phase = 3;
    this.phaseDeadline = this.gameTime + 4000L;
    playerState.setPosition(currentLevel.size);
    this.camera.setLookTarget(playerState.cell);
    playerState.currentCell = playerState.currentCell =
      playerState.nextCell = currentLevel.findZone(
        playerState.cell, null);
    playerState.setDirection(playerState.currentCell.region);
    playerState.reset();
    this.setupIntroOverlay();
    this.setFade(255, true);
  }

  /**
   * Fresh level state on top of the player placement that startIntro also does: refreshes every
   * item, restarts the countdown, and empties both pools and their spawn timers. Resetting now and
   * lastTick at the end keeps the time spent loading from being simulated on the next tick.
   */
  private void resetLevel() {
    currentLevel.updateAll();
    this.timeLeft = currentLevel.scanStart * 1000;
    playerState.setPosition(currentLevel.size);
    this.camera.setLookTarget(playerState.cell);
    playerState.currentCell = playerState.currentCell =
      playerState.nextCell = currentLevel.findZone(
        playerState.cell, null);
    playerState.setDirection(playerState.currentCell.region);
    playerState.reset();

    for (int i = dropletCount - 1; i >= 0; --i) {
      droplets[i].active = false;
    }

    this.nextDropletTime = 0L;
    dropletsSpawned = 0;

    for (int i = enemyCount - 1; i >= 0; --i) {
      enemies[i].active = false;
    }

    this.nextEnemyTime = 0L;
    enemiesSpawned = 0;
    this.setFade(255, true);
    now = lastTick = System.currentTimeMillis();
  }

  /**
   * Runs once. Order matters: the pools must exist before the CollisionWorld receives them,
   * initRendering makes the textures and playerState before the camera targets the player, and
   * layoutHud needs the loaded images. drawLoadProgress needs ui already set and stops drawing
   * once resourcesLoaded is set at the end.
   */
  public final void initResources() {
    if (!this.initialized) {
      this.canvasWidth = this.getWidth();
      this.canvasHeight = this.getHeight();
      this.drawLoadProgress(5);
      this.orientationCommand =
        new Command("Switch orientation", Command.SCREEN, 0);
      this.exitCommand =
        new Command("Exit", Command.SCREEN, 2);
      this.loadAudio();

      for (int i = dropletCount - 1; i >= 0; --i) {
        droplets[i] = new FlyingBee();
      }

      for (int i = enemyCount - 1; i >= 0; --i) {
        enemies[i] = new SpeedBee();
      }

      this.sceneBuilder = new CollisionWorld(this);
      this.sceneBuilder.setDoors(droplets);
      this.sceneBuilder.setPlatforms(enemies);
      this.loadImages();
      this.initRendering();
      this.layoutHud();
      this.initialized = true;
      this.drawLoadProgress(100);
      this.resourcesLoaded = true;
    }
  }

  /**
   * Reloads what releaseResources dropped. The reloaded images are unrotated, so in rotated mode
   * layoutReady is cleared to make setOrientation turn them again; otherwise setOrientation(false)
   * does nothing.
   */
  public final void restoreResources() {
    System.gc();
    this.players = new Player[7];
    this.loadAudio();
    this.loadImages();
    this.loadTextures();
    if (this.rotated) {
      this.layoutReady = false;
    }

    this.setOrientation(this.rotated);
  }

  /**
   * Frees the players, the HUD images and all textures, including the static ones on Entity and
   * Fence and smokeTexture, so nothing may render until restoreResources runs. A failing stop is
   * ignored so that deallocate and close still run.
   */
  public final void releaseResources() {
    for (int i = 0; i < this.players.length; ++i) {
      try {
        this.players[i].stop();
      } catch (MediaException mediaException) {
      }

      this.players[i].deallocate();
      this.players[i].close();
      this.players[i] = null;
    }

    this.players = null;
    this.panelImage = null;
    this.emptyPanelImage = null;
    this.borderImage = null;
    this.bonusJarImage = null;
    this.clockIcon = null;
    this.jarIcon = null;
    this.gameCompletedImage = null;
    this.digitImages = new Image[10];
    this.digitImages[9] = null;
    this.digitImages[8] = null;
    this.digitImages[7] = null;
    this.digitImages[6] = null;
    this.digitImages[5] = null;
    this.digitImages[4] = null;
    this.digitImages[3] = null;
    this.digitImages[2] = null;
    this.digitImages[1] = null;
    this.digitImages[0] = null;
    this.smallDigitImages[0] = null;
    this.smallDigitImages[1] = null;
    this.smallDigitImages[2] = null;
    this.smallDigitImages[3] = null;
    this.smallDigitImages[4] = null;
    this.smallDigitImages[5] = null;
    this.smallDigitImages[6] = null;
    this.smallDigitImages[7] = null;
    this.smallDigitImages[8] = null;
    this.smallDigitImages[9] = null;
    this.colonImage = null;
    this.mountainsTexture.dispose();
    this.mountainsTexture = null;
    this.skyGroundTexture.dispose();
    this.skyGroundTexture = null;
    this.sunTexture.dispose();
    this.sunTexture = null;
    this.moonTexture.dispose();
    this.moonTexture = null;
    Entity.wallTexture.dispose();
    Entity.wallTexture = null;
    Entity.bodyTexture.dispose();
    Entity.bodyTexture = null;
    Fence.barTexture.dispose();
    Fence.barTexture = null;
    smokeTexture.dispose();
    smokeTexture = null;
    System.gc();
  }

  /**
   * Draws a progress bar under ui.header, half the header's width, straight to the screen. The
   * fill is header width × percent / 200, so 100 fills the bar; with a 160-pixel header, 50 fills
   * 40 pixels.
   */
  private void drawLoadProgress(int percent) {
    if (!this.resourcesLoaded) {
      this.screenGraphics.setColor(0);
      this.screenGraphics.drawRect(this.getWidth() / 2 -
        this.ui.header.getWidth() / 4 - 1, this.getHeight() /
        2 + this.ui.header.getHeight() / 2 + 10 - 1,
        this.ui.header.getWidth() / 2 + 1, 7);
      this.screenGraphics.setColor(16755200);
      this.screenGraphics.fillRect(this.getWidth() / 2 -
        this.ui.header.getWidth() / 4, this.getHeight() /
        2 + this.ui.header.getHeight() / 2 + 10, this.ui.header.getWidth() *
        percent / 200, 6);
      this.flushGraphics();
    }

  }

  /**
   * The array index is the sound id that playSound takes: 0 onoff, 1 machinegun, 2 drink, 3 bonus,
   * 4 die, 5 leveldone, 6 extraliv; each clip is prefetched here. An exception stops loading at
   * that clip, leaving the later slots null, and is only printed.
   */
  private void loadAudio() {
    this.players = new Player[7];

    try {
      InputStream soundClip = this.getClass().getResourceAsStream("/audio/onoff.mid");
      this.players[0] = Manager.createPlayer(soundClip, "audio/midi");
      this.players[0].setLoopCount(1);
      this.players[0].prefetch();
      this.drawLoadProgress(10);
      soundClip = this.getClass().getResourceAsStream("/audio/machinegun.mid");
      this.players[1] = Manager.createPlayer(soundClip, "audio/midi");
      this.players[1].setLoopCount(1);
      this.players[1].prefetch();
      this.drawLoadProgress(15);
      soundClip = this.getClass().getResourceAsStream("/audio/drink.mid");
      this.players[2] = Manager.createPlayer(soundClip, "audio/midi");
      this.players[2].setLoopCount(1);
      this.players[2].prefetch();
      this.drawLoadProgress(20);
      soundClip = this.getClass().getResourceAsStream("/audio/bonus.mid");
      this.players[3] = Manager.createPlayer(soundClip, "audio/midi");
      this.players[3].setLoopCount(1);
      this.players[3].prefetch();
      this.drawLoadProgress(25);
      soundClip = this.getClass().getResourceAsStream("/audio/die.mid");
      this.players[4] = Manager.createPlayer(soundClip, "audio/midi");
      this.players[4].setLoopCount(1);
      this.players[4].prefetch();
      this.drawLoadProgress(30);
      soundClip = this.getClass().getResourceAsStream("/audio/leveldone.mid");
      this.players[5] = Manager.createPlayer(soundClip, "audio/midi");
      this.players[5].setLoopCount(1);
      this.players[5].prefetch();
      soundClip = this.getClass().getResourceAsStream("/audio/extraliv.mid");
      this.players[6] = Manager.createPlayer(soundClip, "audio/midi");
      this.players[6].setLoopCount(1);
      this.players[6].prefetch();
      this.drawLoadProgress(35);
    } catch (IOException ioException) {
      System.out.println(ioException);
    } catch (MediaException mediaException) {
      System.out.println(mediaException);
    }

    this.setVolumeLevel(this.soundLevel);
  }

  /**
   * The large digits are drawn from ui.font at run time, and digitWidth keeps the widest so
   * drawDigits can use a fixed pitch; the small digits and the colon come from PNG files.
   */
  private void loadImages() {
    this.panelImage = this.loadImage("/gui/panel.png");
    this.emptyPanelImage = this.loadImage("/gui/panel_nolife.png");
    this.drawLoadProgress(50);
    this.borderImage = this.loadImage("/gui/border_top.png");
    this.borderWidth = this.borderImage.getWidth();
    this.borderHeight = this.borderImage.getHeight();
    this.bonusJarImage = this.loadImage("/gui/bonusjar2.png");
    this.clockIcon = this.loadImage("/gui/icon_clock.png");
    this.jarIcon = this.loadImage("/gui/icon_jar.png");
    this.gameCompletedImage = this.loadImage("/gui/game_completed.png");
    this.drawLoadProgress(60);
    this.digitImages = new Image[10];

    for (int i = 9; i >= 0; --i) {
      this.digitImages[i] = this.createTextImage(String.valueOf(i), 16777215, 0);
      this.digitWidth = Math.max(this.digitImages[i].getWidth(), this.digitWidth);
    }

    this.drawLoadProgress(68);
    this.smallDigitImages = new Image[10];
    this.smallDigitImages[0] = this.loadImage("/chars/0.png");
    this.smallDigitImages[1] = this.loadImage("/chars/1.png");
    this.smallDigitImages[2] = this.loadImage("/chars/2.png");
    this.smallDigitImages[3] = this.loadImage("/chars/3.png");
    this.smallDigitImages[4] = this.loadImage("/chars/4.png");
    this.smallDigitImages[5] = this.loadImage("/chars/5.png");
    this.smallDigitImages[6] = this.loadImage("/chars/6.png");
    this.smallDigitImages[7] = this.loadImage("/chars/7.png");
    this.smallDigitImages[8] = this.loadImage("/chars/8.png");
    this.smallDigitImages[9] = this.loadImage("/chars/9.png");
    this.colonImage = this.loadImage("/chars/colon.png");
    this.drawLoadProgress(75);
  }

  /**
   * Sets the projection centred on the screen. verticalFov follows the aspect: on a 176 × 208
   * screen, 208 / 176 × 45 = 53.2, rounded up to 54. The model classes load their static assets
   * here, and FlyingBee and SpeedBee receive the shared CollisionWorld.
   */
  private void initRendering() {
    this.figureLayout = new FigureLayout();
    this.figureLayout.setPerspective(1, 16384, 512);
    this.figureLayout.setCenter(this.getWidth() / 2, this.getHeight() / 2);
    this.horizontalFov = 45;
    this.verticalFov = (int)Math.ceil((float)this.getHeight() /
      (float)this.getWidth() * 45.0F);
    this.effect = new Effect3D();
    this.effect.setShadingType(0);
    this.viewTrans = new AffineTrans();
    this.modelTrans = new AffineTrans();
    this.loadTextures();
    playerState = new PlayerCharacter(this, this.sceneBuilder);
    PlayerCharacter.loadAssets();
    this.drawLoadProgress(80);
    BeeGuard.loadAssets();
    Switch.loadModel();
    Beehive.loadAssets();
    this.drawLoadProgress(85);
    BonusJar.loadAssets();
    JarItem.loadAssets();
    ExtraLife.loadAssets();
    this.drawLoadProgress(90);
    FlyingBee.loadResources();
    FlyingBee.cave = this.sceneBuilder;
    SpeedBee.loadResources();
    SpeedBee.world = this.sceneBuilder;
    Caterpillar.loadAssets();
    this.drawLoadProgress(95);
    this.camera = new Camera();
    this.camera.position.set(0, 0, -1024);
    this.camera.pitch = 0;
    this.camera.yaw = 0;
    this.camera.moveTo(new Vector3D(0, 0, -512), 256, 256, this.gameTime, 2000);
    this.camera.setLookTarget(playerState.cell);
    this.buildMeshes();
  }

  /**
   * Builds the static scenery in model space around the origin: four mountain walls, an 8 × 8
   * ground grid and 200 sky points.
   */
  private void buildMeshes() {
    mountainVertices = new int[96];
    mountainColors = new int[64];
    // Four walls of two 256-wide quads each, 128 high from y -200: at z 256, at z -256, at x 256
    // and at x -256, enclosing a 512-unit square. Each quad takes 12 vertex ints and 8 ints in
    // mountainColors, hence 96 and 64 for 8 quads.
    fillQuads(mountainVertices, 0, mountainColors, 0, -256, -200, 256, 256, 128, 0, 2);
    fillQuads(mountainVertices, 24, mountainColors, 16, -256, -200, -256, 256, 128, 0, 2);
    fillQuads(mountainVertices, 48, mountainColors, 32, 256, -200, -256, 0, 128, 256, 2);
    fillQuads(mountainVertices, 72, mountainColors, 48, -256, -200, -256, 0, 128, 256, 2);
    tileVertices = new int[768];
    tileColors = new int[512];

    // Ground grid: 64 tiles of 64 units from -256 to 256 at y -198, just above the walls' base.
    // Tile (row, col) starts at row × 96 + col × 12 in tileVertices and row × 64 + col × 8 in
    // tileColors; the far edges get +1 so neighbouring tiles overlap by one unit.
    for (int tileRow = 0; tileRow < 8; ++tileRow) {
      for (int col = 0; col < 8; ++col) {
        tileVertices[tileRow * 8 * 4 * 3 + col * 4 * 3 + 0] = (-4 + col) * 64;
        tileVertices[tileRow * 8 * 4 * 3 + col * 4 * 3 + 1] = -198;
        tileVertices[tileRow * 8 * 4 * 3 + col * 4 * 3 + 2] = (-4 + tileRow) * 64;
        tileVertices[tileRow * 8 * 4 * 3 + col * 4 * 3 + 3] = (-4 + col + 1) * 64 + 1;
        tileVertices[tileRow * 8 * 4 * 3 + col * 4 * 3 + 4] = -198;
        tileVertices[tileRow * 8 * 4 * 3 + col * 4 * 3 + 5] = (-4 + tileRow) * 64;
        tileVertices[tileRow * 8 * 4 * 3 + col * 4 * 3 + 6] = (-4 + col + 1) * 64 + 1;
        tileVertices[tileRow * 8 * 4 * 3 + col * 4 * 3 + 7] = -198;
        tileVertices[tileRow * 8 * 4 * 3 + col * 4 * 3 + 8] = (-4 + tileRow + 1) * 64 + 1;
        tileVertices[tileRow * 8 * 4 * 3 + col * 4 * 3 + 9] = (-4 + col) * 64;
        tileVertices[tileRow * 8 * 4 * 3 + col * 4 * 3 + 10] = -198;
        tileVertices[tileRow * 8 * 4 * 3 + col * 4 * 3 + 11] = (-4 + tileRow + 1) * 64 + 1;
        tileColors[tileRow * 8 * 4 * 2 + col * 4 * 2 + 0] = 0;
        tileColors[tileRow * 8 * 4 * 2 + col * 4 * 2 + 1] = 0;
        tileColors[tileRow * 8 * 4 * 2 + col * 4 * 2 + 2] = 31;
        tileColors[tileRow * 8 * 4 * 2 + col * 4 * 2 + 3] = 0;
        tileColors[tileRow * 8 * 4 * 2 + col * 4 * 2 + 4] = 31;
        tileColors[tileRow * 8 * 4 * 2 + col * 4 * 2 + 5] = 31;
        tileColors[tileRow * 8 * 4 * 2 + col * 4 * 2 + 6] = 0;
        tileColors[tileRow * 8 * 4 * 2 + col * 4 * 2 + 7] = 31;
      }
    }

    // Sky points: 50 per side of the same square, with y from random.nextInt() % 512, so -511 to
    // 511; the sides come in the order z 256, x 256, x -256, z -256. All start white until
    // updateSky recolours them.
    for (int si = 0; si < 200; ++si) {
      this.particlePositions[si * 3 + 1] = random.nextInt() % 512;
      if (si < 50) {
        this.particlePositions[si * 3 + 0] = 256 - random.nextInt(512);
        this.particlePositions[si * 3 + 2] = 256;
      } else if (si / 50 == 1) {
        this.particlePositions[si * 3 + 0] = 256;
        this.particlePositions[si * 3 + 2] = 256 - random.nextInt(512);
      } else if (si / 50 == 2) {
        this.particlePositions[si * 3 + 0] = -256;
        this.particlePositions[si * 3 + 2] = 256 - random.nextInt(512);
      } else if (si / 50 == 3) {
        this.particlePositions[si * 3 + 0] = 256 - random.nextInt(512);
        this.particlePositions[si * 3 + 2] = -256;
      }

      this.particleColors[si] = 16777215;
    }

  }

  /**
   * Writes quadCount quads stepping along (xStep, zStep), each spanning y1 to y1 + yStep, with
   * corners in the order top start, top end, bottom end, bottom start, and the same eight ints per
   * quad into colors. Example: x1 -256, xStep 256, zStep 0 gives quads from x -256 to 0 and from 0
   * to 256.
   */
  private static void fillQuads(int[] vertices, int baseV, int[] colors, int baseC, int x1, int y1, int z1, int xStep, int yStep, int zStep, int quadCount) {
    int v = baseV;
    int c = baseC;

    for (int i = 0; i < quadCount; ++i) {
      vertices[v++] = x1 + i * xStep;
      vertices[v++] = y1 + yStep;
      vertices[v++] = z1 + i * zStep;
      vertices[v++] = x1 + i * xStep + xStep;
      vertices[v++] = y1 + yStep;
      vertices[v++] = z1 + i * zStep + zStep;
      vertices[v++] = x1 + i * xStep + xStep;
      vertices[v++] = y1;
      vertices[v++] = z1 + i * zStep + zStep;
      vertices[v++] = x1 + i * xStep;
      vertices[v++] = y1;
      vertices[v++] = z1 + i * zStep;
      colors[c++] = 0;
      colors[c++] = 0;
      colors[c++] = 127;
      colors[c++] = 0;
      colors[c++] = 127;
      colors[c++] = 39;
      colors[c++] = 0;
      colors[c++] = 39;
    }

  }

  /**
   * Draws the frame: background, sky points, sun and moon, ground and mountains, then the world,
   * the HUD and the overlay for the phase, and flushes once at the end.
   */
  private void renderFrame() {
    this.now = System.currentTimeMillis();
    // Keeps the in-game clock without reading the calendar again: each elapsed minute adds one,
    // 23:59 wraps to 00:00, and the sky is recomputed.
    if (System.currentTimeMillis() > this.nextMinuteTime) {
      ++this.minute;
      if (this.minute == 60) {
        ++this.hour;
        this.hour = (this.hour == 24) ? 0 : this.hour;
        this.minute = 0;
      }

      this.updateSky(this.hour, this.minute);
      this.nextMinuteTime = System.currentTimeMillis() + 60000L;
    }

    System.gc();
    this.screenGraphics.setColor(this.skyColor);
    this.screenGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);

    try {
      // Sky pass: the view is built at the origin, so only the camera's rotation applies and the
      // points, sun and moon do not shift as the player moves.
      this.renderer3D.bind(this.screenGraphics);
      this.camera.view.lookAt(ORIGIN, this.camera.forward,
        this.camera.up);
      this.modelTrans.setIdentity();
      this.modelTrans.m03 = 0;
      this.modelTrans.m13 = 0;
      this.modelTrans.m23 = 0;
      this.viewTrans.set(this.camera.view);
      this.viewTrans.mul(this.modelTrans);
      this.figureLayout.setAffineTrans(this.viewTrans);
      this.renderer3D.renderPrimitives(this.sunTexture, 0, 0,
        this.figureLayout, this.effect, 16778240, 200, this.particlePositions,
        emptyInts, emptyInts, this.particleColors);
      this.renderer3D.flush();
      // The sun sits at (sunX, sunY - 500, sunZ) and the moon at the opposite point (-sunX, -sunY
      // - 500, -sunZ), so one rises as the other sets.
      this.modelTrans.setIdentity();
      this.modelTrans.m03 = this.sunX;
      this.modelTrans.m13 = this.sunY - 500;
      this.modelTrans.m23 = this.sunZ;
      this.viewTrans.set(this.camera.view);
      this.viewTrans.mul(this.modelTrans);
      this.figureLayout.setAffineTrans(this.viewTrans);
      this.renderer3D.renderPrimitives(this.sunTexture, 0, 0,
        this.figureLayout, this.effect, 83890224, 1, zeroes, emptyInts,
        sunFlags, emptyInts);
      this.modelTrans.m03 = -this.sunX;
      this.modelTrans.m13 = 300 - this.sunY - 800;
      this.modelTrans.m23 = -this.sunZ;
      this.viewTrans.set(this.camera.view);
      this.viewTrans.mul(this.modelTrans);
      this.figureLayout.setAffineTrans(this.viewTrans);
      this.renderer3D.renderPrimitives(this.moonTexture, 0, 0,
        this.figureLayout, this.effect, 83890224, 1, zeroes, emptyInts,
        sunFlags, emptyInts);
      this.renderer3D.flush();
      this.modelTrans.m03 = 0;
      this.modelTrans.m13 = 0;
      this.modelTrans.m23 = 0;
      // Ground pass: the eye uses the camera position shifted right by 10 bits in x and z and by 6
      // in y, so the ground moves only slightly; x 4096 becomes 4 and y 640 becomes 10.
      this.camera.view.lookAt(new Vector3D(this.camera.position.x >>
        10, this.camera.position.y >> 6, this.camera.position.z >>
        10), this.camera.forward, this.camera.up);
      this.viewTrans.set(this.camera.view);
      this.viewTrans.mul(this.modelTrans);
      this.figureLayout.setAffineTrans(this.viewTrans);
      this.renderer3D.renderPrimitives(this.skyGroundTexture,
        0, 0, this.figureLayout, this.effect, 67121168, 64,
        tileVertices, emptyInts, tileColors, emptyInts);
      this.renderer3D.renderPrimitives(this.mountainsTexture,
        0, 0, this.figureLayout, this.effect, 67121168,
        8, mountainVertices, emptyInts, mountainColors, emptyInts);
      this.renderer3D.flush();
      // The world pass uses the full camera view; renderWorld does its own culling and sorting.
      this.camera.updateView();
      this.modelTrans.setIdentity();
      this.modelTrans.m03 = 0;
      this.modelTrans.m13 = 0;
      this.modelTrans.m23 = 0;
      this.viewTrans.set(this.camera.view);
      this.viewTrans.mul(this.modelTrans);
      this.figureLayout.setAffineTrans(this.viewTrans);
      this.now = System.currentTimeMillis() - this.now;
      this.renderWorld();
      this.renderer3D.flush();
    } catch (Throwable ignored) {
    } finally {
      // Released in finally so that the 2D HUD below can draw on screenGraphics whatever the 3D
      // calls did.
      this.renderer3D.release(this.screenGraphics);
    }

    this.screenGraphics.drawImage(this.panelImage, this.panelX,
      this.panelY, this.panelAnchor);
    // The empty panel covers the energy gauge from the top and shrinks with energy on a 0 to 1000
    // scale: a 40-pixel panel at energy 750 shows 40 - 30 = 10 rows. When rotated, the width
    // shrinks instead.
    if (!this.rotated) {
      this.screenGraphics.drawRegion(this.emptyPanelImage, 0,
        0, this.emptyPanelImage.getWidth(), this.emptyPanelImage.getHeight() -
        (int)((float)this.emptyPanelImage.getHeight() * (float)
        playerState.energy / 1000.0F), 0, this.emptyPanelX, this.emptyPanelY,
        this.emptyPanelAnchor);
    } else {
      this.screenGraphics.drawRegion(this.emptyPanelImage, 0,
        0, this.emptyPanelImage.getWidth() - (int)((float)this.emptyPanelImage.getWidth() *
        (float)playerState.energy / 1000.0F), this.emptyPanelImage.getHeight(),
        0, this.emptyPanelX, this.emptyPanelY, this.emptyPanelAnchor);
    }

    this.drawSmallDigits(playerState.lives, 2, this.livesX, this.livesY, 20);
    // The score is capped at 99999 to fit five digits.
    this.drawSmallDigits(Math.min(playerState.score, 99999), 5, this.scoreX, this.scoreY, 20);
    int scale;
    // The border strip is tiled along the top, or along the left edge upward from the bottom when
    // rotated.
    if (this.rotated) {
      for (scale = this.borderRepeats - 1; scale >= 0; --scale) {
        this.screenGraphics.drawImage(this.borderImage, this.borderX, this.borderY - scale * this.borderWidth, this.borderAnchor);
      }
    } else {
      for (scale = this.borderRepeats - 1; scale >= 0; --scale) {
        this.screenGraphics.drawImage(this.borderImage, this.borderX + scale * this.borderWidth, this.borderY, this.borderAnchor);
      }
    }

    this.screenGraphics.drawImage(this.bonusJarImage, this.bonusJarX, this.bonusJarY, 20);
    this.drawSmallDigits(playerState.hits, 1, this.bonusCountX, this.bonusCountY, 20);
    // timeLeft shown as minutes and seconds: 125000 ms gives 02:05.
    this.drawSmallDigits((int)(this.timeLeft / 1000L) / 60, 2, this.minutesX, this.minutesY, 20);
    this.screenGraphics.drawImage(this.colonImage, this.colonX, this.colonY, 20);
    this.drawSmallDigits((int)(this.timeLeft / 1000L) % 60, 2, this.secondsX, this.secondsY, 20);
    // Boss bar percentage: the first three bosses count against 200 health, the last against 500;
    // 150 of 200 gives 75. A value of -1 means no active boss and no bar.
    scale = -1;
    if (firstBoss != null && firstBoss.active) {
      scale = 100 * firstBoss.health / 200;
    } else if (secondBoss != null && secondBoss.active) {
      scale = 100 * secondBoss.health / 200;
    } else if (thirdBoss != null && thirdBoss.active) {
      scale = 100 * thirdBoss.health / 200;
    } else if (finalBoss != null && finalBoss.active) {
      scale = 100 * finalBoss.health / 500;
    }

    // Unrotated, the fill grows leftward from the bar's right end; rotated, it grows down from the
    // top.
    if (scale >= 0) {
      this.screenGraphics.setColor(0);
      this.screenGraphics.fillRect(barX, barY, barWidth, barHeight);
      this.screenGraphics.setColor(16711680);
      if (this.rotated) {
        this.screenGraphics.fillRect(barX + 1, barY + 1, barWidth - 2, scale);
      } else {
        this.screenGraphics.fillRect(barX + barWidth - scale - 1, barY + 1, scale, barHeight - 2);
      }
    }

    switch (phase) {
      case 1:
        if (this.fadingOut) {
          this.drawFade();
        }
        break;
      case 2:
        this.drawDead();
        break;
      case 3:
        this.drawIntro();
        break;
      case 4:
        this.drawGameOver();
        break;
      case 5:
      case 6:
        this.drawTally();
        break;
      case 7:
        this.drawWin();
    }

    this.flushGraphics();
  }

  private void drawIntro() {
    this.drawFade();
    this.screenGraphics.drawImage(this.overlayImages[0],
      this.overlayX[0], this.overlayY[0], Graphics.HCENTER |
      Graphics.VCENTER);
  }

  private void drawDead() {
    this.drawFade();
    this.screenGraphics.drawImage(this.overlayImages[0],
      this.overlayX[0], this.overlayY[0], Graphics.HCENTER |
      Graphics.VCENTER);
  }

  private void drawGameOver() {
    this.drawFade();
    this.screenGraphics.drawImage(this.overlayImages[0],
      this.overlayX[0], this.overlayY[0], Graphics.HCENTER |
      Graphics.VCENTER);
    this.screenGraphics.drawImage(this.overlayImages[1],
      this.overlayX[1], this.overlayY[1], Graphics.HCENTER |
      Graphics.VCENTER);
  }

  /**
   * Anchor 36 is Graphics.LEFT | Graphics.BOTTOM, so the positions from setupTallyOverlay are
   * bottom-left corners. The remaining points are drawn four digits wide after the label, or above
   * it when rotated, and the fade goes last, over everything.
   */
  private void drawTally() {
    this.screenGraphics.drawImage(this.overlayImages[0],
      this.overlayX[0], this.overlayY[0], 36);
    this.screenGraphics.drawImage(this.clockIcon,
      this.clockIconX, this.clockIconY, 36);
    this.screenGraphics.drawImage(this.timeLabelImage,
      this.timeLabelX, this.timeLabelY, 36);
    this.screenGraphics.drawImage(this.jarIcon,
      this.jarIconX, this.jarIconY, 36);
    this.screenGraphics.drawImage(this.jarLabelImage,
      this.jarLabelX, this.jarLabelY, 36);
    if (!this.rotated) {
      this.screenGraphics.setColor(255, 255, 255);
      this.screenGraphics.drawLine(this.separatorX, this.separatorY,
        this.canvasWidth - this.separatorX, this.separatorY);
      this.screenGraphics.setColor(0);
      this.screenGraphics.drawLine(this.separatorX, this.separatorY + 1,
        this.canvasWidth - this.separatorX, this.separatorY + 1);
    } else {
      this.screenGraphics.setColor(255, 255, 255);
      this.screenGraphics.drawLine(this.separatorX, this.separatorY,
        this.separatorX, this.canvasHeight - this.separatorY);
      this.screenGraphics.setColor(0);
      this.screenGraphics.drawLine(this.separatorX + 1, this.separatorY,
        this.separatorX + 1, this.canvasHeight - this.separatorY);
    }

    this.screenGraphics.drawImage(this.overlayImages[1],
      this.overlayX[1], this.overlayY[1], 36);
    if (!this.rotated) {
      this.drawDigits(tallyTotal - tallyCount, 4, this.overlayX[1] +
        this.overlayImages[1].getWidth(), this.overlayY[1], 36);
    } else {
      this.drawDigits(tallyTotal - tallyCount, 4, this.overlayX[1],
        this.overlayY[1] - this.overlayImages[1].getHeight(), 36);
    }

    this.drawFade();
  }

  /**
   * Black screen with the completion image centred at the position setupWinOverlay stores in
   * jarIconX and jarIconY, plus two text lines.
   */
  private void drawWin() {
    this.screenGraphics.setColor(0);
    this.screenGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
    this.screenGraphics.drawImage(this.gameCompletedImage,
      this.jarIconX, this.jarIconY, Graphics.HCENTER |
      Graphics.VCENTER);
    this.screenGraphics.drawImage(this.overlayImages[0],
      this.overlayX[0], this.overlayY[0], Graphics.HCENTER |
      Graphics.VCENTER);
    this.screenGraphics.drawImage(this.overlayImages[1],
      this.overlayX[1], this.overlayY[1], Graphics.HCENTER |
      Graphics.VCENTER);
  }

  /**
   * Starts a fade at the given speed in alpha steps per second. With fadingOutMotion true,
   * introPhase starts at 255 and falls, clearing the black; otherwise it starts at 0 and rises to
   * black.
   */
  private void setFade(int fadingInSpeed, boolean fadingOutMotion) {
    this.fadeSpeed = fadingInSpeed;
    this.fadingOut = fadingOutMotion;
    this.fadingIn = !fadingOutMotion;
    introPhase = fadingOutMotion ? 255 : 0;
  }

  /**
   * Clamps introPhase, ends the running fade at its limit, then paints the screen row by row with
   * ui.shadeRow filled with black at introPhase alpha. The fade flags clear only here, so a fade
   * that is never drawn keeps moving introPhase.
   */
  private void drawFade() {
    introPhase = introPhase > 255 ? 255 : introPhase;
    introPhase = introPhase < 0 ? 0 : introPhase;
    if (this.fadingOut && introPhase == 0) {
      this.fadingOut = false;
    }

    if (this.fadingIn && introPhase == 255) {
      this.fadingIn = false;
    }

    int index = this.ui.shadeRow.length - 1;

    while (true) {
      if (index < 0) {
        for (index = this.getHeight() - 1; index >= 0; --index) {
          this.screenGraphics.drawRGB(this.ui.shadeRow, 0, 0, 0, index,
            this.getWidth(), 1, true);
        }

        return;
      }

      this.ui.shadeRow[index] = introPhase << 24;
      --index;
    }
  }

  /**
   * Outlined text: four copies one pixel left, right, up and down in the background colour, then
   * the text in the foreground colour on top.
   */
  public static void drawText(Graphics graphics, String texts, int x, int y, int anchor, int foreground, int background) {
    graphics.setColor(background);
    graphics.drawString(texts, x - 1, y, anchor);
    graphics.drawString(texts, x + 1, y, anchor);
    graphics.drawString(texts, x, y - 1, anchor);
    graphics.drawString(texts, x, y + 1, anchor);
    graphics.setColor(foreground);
    graphics.drawString(texts, x, y, anchor);
  }

  /**
   * Makes a transparent image of outlined text. The image is 2 pixels larger for the outline and
   * is filled with a key colour chosen to differ from both text colours; every pixel still in the
   * key colour then loses its alpha before the image is rebuilt with alpha.
   */
  private Image createTextImage(String text, int foreground, int background) {
    int transparentColor = 0;
    Font font = this.ui.font;
    Image glyph = Image.createImage(font.stringWidth(text) + 2, font.getHeight() + 2);
    if (foreground != 16711680 && background != 16711680) {
      transparentColor = 16711680;
    } else if (foreground != 65280 && background != 65280) {
      transparentColor = 65280;
    } else if (foreground != 255 && background != 255) {
      transparentColor = 255;
    }

    Graphics g = glyph.getGraphics();
    g.setFont(font);
    g.setColor(transparentColor);
    g.fillRect(0, 0, glyph.getWidth(), glyph.getHeight());
    drawText(g, text, 1, 1, 0, foreground, background);
    int[] raw = new int[glyph.getWidth() * glyph.getHeight()];
    glyph.getRGB(raw, 0, glyph.getWidth(), 0, 0, glyph.getWidth(), glyph.getHeight());

    for (int i = glyph.getWidth() * glyph.getHeight() - 1; i >= 0; --i) {
      // Masking with 0xFFFFFF drops the alpha byte, so that pixel becomes fully transparent.
      if ((raw[i] & 16777215) == transparentColor) {
        raw[i] &= 16777215;
      }
    }

    return Image.createRGBImage(raw, glyph.getWidth(), glyph.getHeight(), true);
  }

  /**
   * Draws a number right-aligned in digitNum cells 7 pixels apart, padded with leading zeros.
   * Unrotated, 42 in 5 cells from x 85 puts 2 at 113, 4 at 106 and zeros at 99, 92 and 85; zero
   * draws only padding, and extra digits run past startX. Rotated, the cells run along y from
   * startY - (digitNum - 1) × 7, lowest digit first.
   */
  private void drawSmallDigits(int number, int digitNum, int startX, int startY, int anchor) {
    int termX;
    int termDigit;
    int currentX;
    if (this.rotated) {
      termDigit = startY - (digitNum - 1) * 7;
      for (currentX = number; currentX >= 1; currentX /= 10) {
        this.screenGraphics.drawImage(this.smallDigitImages[currentX % 10], startX, termDigit, anchor);
        termDigit += 7;
      }
      for (termX = startY; termDigit <= termX; termDigit += 7) {
        this.screenGraphics.drawImage(this.smallDigitImages[0], startX, termDigit, anchor);
      }
    } else {
      termX = startX + (digitNum - 1) * 7;
      for (currentX = number; currentX >= 1; currentX /= 10) {
        this.screenGraphics.drawImage(this.smallDigitImages[currentX % 10], termX, startY, anchor);
        termX -= 7;
      }
      for (termDigit = startX; termX >= termDigit; termX -= 7) {
        this.screenGraphics.drawImage(this.smallDigitImages[0], termX, startY, anchor);
      }
    }
  }

  /**
   * Same layout as drawSmallDigits, with the font-drawn digits and digitWidth as the pitch.
   */
  private void drawDigits(int number, int digitNum, int startX, int startY, int anchor) {
    int termX;
    int termDigit;
    int currentX;
    if (this.rotated) {
      termDigit = startY - (digitNum - 1) * this.digitWidth;
      for (currentX = number; currentX >= 1; currentX /= 10) {
        this.screenGraphics.drawImage(this.digitImages[currentX % 10], startX, termDigit, anchor);
        termDigit += this.digitWidth;
      }
      for (termX = startY; termDigit <= termX; termDigit += this.digitWidth) {
        this.screenGraphics.drawImage(this.digitImages[0], startX, termDigit, anchor);
      }
    } else {
      termX = startX + (digitNum - 1) * this.digitWidth;
      for (currentX = number; currentX >= 1; currentX /= 10) {
        this.screenGraphics.drawImage(this.digitImages[currentX % 10], termX, startY, anchor);
        termX -= this.digitWidth;
      }
      for (termDigit = startX; termX >= termDigit; termX -= this.digitWidth) {
        this.screenGraphics.drawImage(this.digitImages[0], termX, startY, anchor);
      }
    }
  }

  /**
   * Culls and depth-sorts everything in the level, then draws it. The queue stays ascending by
   * squared view-space distance and is drawn from its end, so farther entries are drawn first and
   * nearer ones cover them.
   */
  private void renderWorld() {
    // Builds a view matrix from the camera: the rows come from the reversed forward vector and
    // Camera.worldUp through cross products, and the translation is the negated position dotted
    // with each row, divided by 4096 to match the scale of the normalised axes.
    Vector3D up = new Vector3D(Camera.worldUp);
    Vector3D forward = new Vector3D(-this.camera.forward.x, -this.camera.forward.y, -this.camera.forward.z);
    Vector3D right = new Vector3D(-this.camera.forward.x, -this.camera.forward.y, -this.camera.forward.z);
    right.unit();
    up.outerProduct(right);
    up.unit();
    forward.outerProduct(up);
    forward.unit();
    Vector3D eye = new Vector3D(-this.camera.position.x, -this.camera.position.y, -this.camera.position.z);
    AffineTrans view = new AffineTrans(up.x, up.y, up.z, Vector3D.innerProduct(eye, up) / 4096,
      forward.x, forward.y, forward.z, Vector3D.innerProduct(eye, forward) / 4096,
      right.x, right.y, right.z, Vector3D.innerProduct(eye, right) / 4096);
    AffineTrans yawMinus = new AffineTrans();
    AffineTrans yawPlus = new AffineTrans();
    AffineTrans pitchMinus = new AffineTrans();
    AffineTrans pitchPlus = new AffineTrans();
    // Four rotations by half the field of view plus half a degree, in units of 4096 per turn: with
    // fov 45, (45 + 1) / 2 = 23 degrees gives 23 × 4096 / 360 = 261, and the other side, 360 - 23,
    // gives 3834. The two summarize methods test against the planes these define.
    yawMinus.rotationY((360 - (this.horizontalFov + 1) / 2) * 4096 / 360);
    yawPlus.rotationY((this.horizontalFov + 1) / 2 * 4096 / 360);
    pitchMinus.rotationX((360 - (this.verticalFov + 1) / 2) * 4096 / 360);
    pitchPlus.rotationX((this.verticalFov + 1) / 2 * 4096 / 360);

    int distance;
    Vector visibleZones = new Vector();
    // A zone passes when inside the frustum and within squared distance 25,000,000, that is 5000
    // units; its quads and objects are then culled one by one without that distance limit.
    for (int i = currentLevel.items.length - 1; i >= 0; --i) {
      distance = summarizeCuboid(view, pitchMinus, pitchPlus, yawMinus, yawPlus,
        currentLevel.items[i].minX, currentLevel.items[i].minY,
        currentLevel.items[i].minZ, currentLevel.items[i].maxX,
        currentLevel.items[i].maxY, currentLevel.items[i].maxZ);
      if (distance >= 0 && distance <= 25000000) {
        visibleZones.addElement(currentLevel.items[i]);
      }
    }

    Vector renderQueue = new Vector();
    RenderWrapper entry;

    for (int i = visibleZones.size() - 1; i >= 0; --i) {
      Zone cube = (Zone)visibleZones.elementAt(i);
      if (cube.quads != null) {
        for (int m = cube.quads.length - 1; m >= 0; --m) {
          distance = summarizeCuboid(view, pitchMinus, pitchPlus, yawMinus, yawPlus,
            cube.quads[m].minX, cube.quads[m].minY, cube.quads[m].minZ,
            cube.quads[m].maxX, cube.quads[m].maxY, cube.quads[m].maxZ);
          if (distance >= 0) {
            entry = new RenderWrapper(cube.quads[m]);
            entry.renderOrder = distance;
            insertByDistance(renderQueue, entry);
          }
        }
      }

      if (cube.objects != null) {
        for (int m = cube.objects.length - 1; m >= 0; --m) {
          distance = summarizeCuboid(view, pitchMinus, pitchPlus, yawMinus, yawPlus,
            cube.objects[m].minX, cube.objects[m].minY,
            cube.objects[m].minZ, cube.objects[m].maxX,
            cube.objects[m].maxY, cube.objects[m].maxZ);
          if (distance >= 0) {
            entry = new RenderWrapper(cube.objects[m]);
            entry.renderOrder = distance;
            insertByDistance(renderQueue, entry);
          }
        }
      }
    }

    // Moving things go through insertWithPlatform, which may attach them to a surface already
    // queued instead of sorting them alone; it can find such surfaces because the zone contents
    // are queued first.
    for (int i = dropletCount - 1; i >= 0; --i) {
      if (droplets[i].active) {
        droplets[i].getPosition(this.scratchVector);
        distance = summarizePoint(view, pitchMinus, pitchPlus, yawMinus, yawPlus,
          this.scratchVector.x, this.scratchVector.y,
          this.scratchVector.z);
        if (distance >= 0 && distance <= 25000000 && distance > Integer.MIN_VALUE) {
          entry = new RenderWrapper(droplets[i]);
          entry.renderOrder = distance;
          this.insertWithPlatform(renderQueue, entry, this.scratchVector);
        }
      }
    }

    for (int i = enemyCount - 1; i >= 0; --i) {
      if (enemies[i].active) {
        enemies[i].getPosition(this.scratchVector);
        distance = summarizePoint(view, pitchMinus, pitchPlus, yawMinus, yawPlus,
          this.scratchVector.x, this.scratchVector.y,
          this.scratchVector.z);
        if (distance >= 0 && distance <= 25000000 && distance > Integer.MIN_VALUE) {
          entry = new RenderWrapper(enemies[i]);
          entry.renderOrder = distance;
          this.insertWithPlatform(renderQueue, entry, this.scratchVector);
        }
      }
    }

    if (firstBoss != null && firstBoss.active) {
      firstBoss.getPosition(this.scratchVector);
      distance = summarizePoint(view, pitchMinus, pitchPlus, yawMinus, yawPlus,
        this.scratchVector.x, this.scratchVector.y,
        this.scratchVector.z);
      if (distance > Integer.MIN_VALUE && distance < 25000000) {
        entry = new RenderWrapper(firstBoss);
        entry.renderOrder = distance;
        this.insertWithPlatform(renderQueue, entry, this.scratchVector);
      }
    } else if (secondBoss != null && secondBoss.active) {
      secondBoss.copyPosition(this.scratchVector);
      distance = summarizePoint(view, pitchMinus, pitchPlus, yawMinus, yawPlus,
        this.scratchVector.x, this.scratchVector.y,
        this.scratchVector.z);
      if (distance > Integer.MIN_VALUE && distance < 25000000) {
        entry = new RenderWrapper(secondBoss);
        entry.renderOrder = distance;
        this.insertWithPlatform(renderQueue, entry, this.scratchVector);
      }
    } else if (thirdBoss != null && thirdBoss.active) {
      thirdBoss.getPosition(this.scratchVector);
      distance = summarizePoint(view, pitchMinus, pitchPlus, yawMinus, yawPlus,
        this.scratchVector.x, this.scratchVector.y,
        this.scratchVector.z);
      if (distance > Integer.MIN_VALUE && distance < 25000000) {
        entry = new RenderWrapper(thirdBoss);
        entry.renderOrder = distance;
        this.insertWithPlatform(renderQueue, entry, this.scratchVector);
      }
    } else if (finalBoss != null && finalBoss.active) {
      finalBoss.getPosition(this.scratchVector);
      distance = summarizePoint(view, pitchMinus, pitchPlus, yawMinus, yawPlus,
        this.scratchVector.x, this.scratchVector.y,
        this.scratchVector.z);
      if (distance > Integer.MIN_VALUE && distance < 25000000) {
        entry = new RenderWrapper(finalBoss);
        entry.renderOrder = distance;
        this.insertWithPlatform(renderQueue, entry, this.scratchVector);
      }
    }

    // The player is always queued, with no frustum test. Its cell is raised by 10 for the view
    // position and the platform search, then lowered again so the player state is left as it was.
    playerState.syncCell();
    playerState.cell.y += 10;
    Vector3D playerInView = view.transform(playerState.cell);
    RenderWrapper playerEntry = new RenderWrapper(playerState);
    playerEntry.renderOrder = playerInView.x * playerInView.x + playerInView.y * playerInView.y + playerInView.z * playerInView.z;
    this.insertWithPlatform(renderQueue, playerEntry, playerState.cell);
    playerState.cell.y -= 10;
    int size = renderQueue.size();

    for (int i = size - 1; i >= 0; --i) {
      RenderWrapper queued = (RenderWrapper)renderQueue.elementAt(i);
      queued.render(this.camera.position, this.camera.view,
        this.renderer3D, this.figureLayout, this.effect);
    }

  }

  // Squared view-space distance of the point, or -1 when it lies outside the view frustum.
  private static int summarizePoint(AffineTrans view, AffineTrans pitchMinus,
                                    AffineTrans pitchPlus, AffineTrans yawMinus,
                                    AffineTrans yawPlus, int x, int y, int z) {
    // Each rotated copy of the view-space point must fall inside its plane: x non-negative for
    // yawMinus and non-positive for yawPlus, y non-positive for pitchMinus and non-negative for
    // pitchPlus.
    Vector3D viewed = view.transform(new Vector3D(x, y, z));
    if (yawMinus.transform(viewed).x < 0) {
      return -1;
    }
    if (yawPlus.transform(viewed).x > 0) {
      return -1;
    }
    if (pitchMinus.transform(viewed).y > 0) {
      return -1;
    }
    if (pitchPlus.transform(viewed).y < 0) {
      return -1;
    }
    return viewed.x * viewed.x + viewed.y * viewed.y + viewed.z * viewed.z;
  }

  // Squared view-space distance of the box centre, or -1 when all corners lie outside one frustum plane.
  private static int summarizeCuboid(AffineTrans view, AffineTrans pitchMinus,
                                     AffineTrans pitchPlus, AffineTrans yawMinus,
                                     AffineTrans yawPlus, int minX, int minY,
                                     int minZ, int maxX, int maxY, int maxZ) {
    // The eight corners of the box, each moved to view space once and reused for all four plane
    // tests.
    Vector3D nav = new Vector3D(minX, minY, minZ);
    Vector3D nav1 = new Vector3D(maxX, maxY, maxZ);
    Vector3D nav2 = new Vector3D(maxX, minY, minZ);
    Vector3D nav3 = new Vector3D(maxX, minY, maxZ);
    Vector3D nav4 = new Vector3D(minX, minY, maxZ);
    Vector3D nav5 = new Vector3D(minX, maxY, minZ);
    Vector3D nav6 = new Vector3D(maxX, maxY, minZ);
    Vector3D nav7 = new Vector3D(minX, maxY, maxZ);
    Vector3D p0 = view.transform(nav);
    Vector3D p1 = view.transform(nav1);
    Vector3D p2 = view.transform(nav2);
    Vector3D p3 = view.transform(nav3);
    Vector3D p4 = view.transform(nav4);
    Vector3D p5 = view.transform(nav5);
    Vector3D p6 = view.transform(nav6);
    Vector3D p7 = view.transform(nav7);
    Vector3D vx = yawMinus.transform(p0);
    Vector3D vx1 = yawMinus.transform(p1);
    Vector3D vx2 = yawMinus.transform(p2);
    Vector3D vx3 = yawMinus.transform(p3);
    Vector3D vx4 = yawMinus.transform(p4);
    Vector3D vx5 = yawMinus.transform(p5);
    Vector3D vx6 = yawMinus.transform(p6);
    Vector3D vx7 = yawMinus.transform(p7);
    if (vx.x < 0 && vx1.x < 0 && vx2.x < 0 && vx3.x < 0 && vx4.x < 0 && vx5.x < 0 && vx6.x < 0 && vx7.x < 0) {
      return -1;
    }
    Vector3D vx8 = yawPlus.transform(p0);
    Vector3D vx9 = yawPlus.transform(p1);
    Vector3D vx10 = yawPlus.transform(p2);
    Vector3D vx11 = yawPlus.transform(p3);
    Vector3D vx12 = yawPlus.transform(p4);
    Vector3D vx13 = yawPlus.transform(p5);
    Vector3D vx14 = yawPlus.transform(p6);
    Vector3D vx15 = yawPlus.transform(p7);
    if (vx8.x > 0 && vx9.x > 0 && vx10.x > 0 && vx11.x > 0 && vx12.x > 0 && vx13.x > 0 && vx14.x > 0 && vx15.x > 0) {
      return -1;
    }
    Vector3D vy = pitchMinus.transform(p0);
    Vector3D vy1 = pitchMinus.transform(p1);
    Vector3D vy2 = pitchMinus.transform(p2);
    Vector3D vy3 = pitchMinus.transform(p3);
    Vector3D vy4 = pitchMinus.transform(p4);
    Vector3D vy5 = pitchMinus.transform(p5);
    Vector3D vy6 = pitchMinus.transform(p6);
    Vector3D vy7 = pitchMinus.transform(p7);
    if (vy.y > 0 && vy1.y > 0 && vy2.y > 0 && vy3.y > 0 && vy4.y > 0 && vy5.y > 0 && vy6.y > 0 && vy7.y > 0) {
      return -1;
    }
    Vector3D vy8 = pitchPlus.transform(p0);
    Vector3D vy9 = pitchPlus.transform(p1);
    Vector3D vy10 = pitchPlus.transform(p2);
    Vector3D vy11 = pitchPlus.transform(p3);
    Vector3D vy12 = pitchPlus.transform(p4);
    Vector3D vy13 = pitchPlus.transform(p5);
    Vector3D vy14 = pitchPlus.transform(p6);
    Vector3D vy15 = pitchPlus.transform(p7);
    if (vy8.y < 0 && vy9.y < 0 && vy10.y < 0 && vy11.y < 0 && vy12.y < 0 && vy13.y < 0 && vy14.y < 0 && vy15.y < 0) {
      return -1;
    }
    // The sort distance is that of the box centre, not of its nearest corner.
    Vector3D midpoint = view.transform(new Vector3D((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2));
    return midpoint.x * midpoint.x + midpoint.y * midpoint.y + midpoint.z * midpoint.z;
  }

  /**
   * Height of the point above platform.topY when the point lies within 50 units of the platform's
   * x–z footprint, else Integer.MIN_VALUE as a no-match marker. Example: a footprint spanning x 0
   * to 200 and a point at x 230 overlap, as 0 < 280 and 180 < 200.
   */
  private static int platformOffset(Entity platform, Vector3D point) {
    return platform.minX < point.x + 50 && point.x - 50 < platform.maxX && platform.minZ <
    point.z + 50 && point.z - 50 < platform.maxZ ? point.y - platform.topY : Integer.MIN_VALUE;
  }

  /**
   * Among Entity targets already in the queue, picks the one whose top is vertically nearest the
   * position (the first one on ties) and makes the entry its child, with lastDepth holding the
   * offset, so it is drawn together with that surface; with none, the entry is sorted into the
   * queue by distance.
   */
  private void insertWithPlatform(Vector queue, RenderWrapper entry, Vector3D position) {
    Entity platform = null;
    int bestDelta = Integer.MIN_VALUE;

    for (int i = 0; i < queue.size(); ++i) {
      RenderWrapper candidateEntry = (RenderWrapper)queue.elementAt(i);
      if (candidateEntry.target instanceof Entity) {
        Entity candidate = (Entity)candidateEntry.target;
        int delta = platformOffset(candidate, position);
        if (delta > Integer.MIN_VALUE && (platform == null || Math.abs(delta) < Math.abs(bestDelta))) {
          platform = candidate;
          bestDelta = delta;
        }
      }
    }

    if (platform != null) {
      entry.lastDepth = bestDelta;
      platform.addChild(entry);
    } else {
      insertByDistance(queue, entry);
    }
  }

  /**
   * Binary search for the insertion point that keeps the queue ascending by renderOrder; an equal
   * key goes after the entries already there. Example: orders 10, 20, 30 and entry 25: mid 1 (20)
   * moves low to 2, the search ends at 2, and 25 < 30 inserts it there, giving 10, 20, 25, 30.
   */
  private static void insertByDistance(Vector queue, RenderWrapper entry) {
    if (queue.size() == 0) {
      queue.addElement(entry);
    } else {
      int low = 0;
      int high = queue.size() - 1;

      while (true) {
        // + binds tighter than >>, so this is (low + high) / 2.
        int mid = low + high >> 1;
        if (low >= high) {
          if (entry.renderOrder < ((RenderWrapper)queue.elementAt(mid)).renderOrder) {
            queue.insertElementAt(entry, mid);
          } else if (mid <= queue.size() - 1) {
            queue.insertElementAt(entry, mid + 1);
          } else {
            queue.insertElementAt(entry, queue.size());
          }

          return;
        }

        if (entry.renderOrder > ((RenderWrapper)queue.elementAt(mid)).renderOrder) {
          low = mid + 1;
        } else {
          high = mid;
        }
      }
    }
  }

  /**
   * Only records the command; advanceFrame runs it on the loop's thread. If two arrive between
   * steps, only the later one runs.
   */
  public final void commandAction(Command command, Displayable screen) {
    this.pendingCommand = command;
  }

  /**
   * The orientation command calls midlet.setOrientation with 1 when not rotated and 0 when rotated.
   * Exit follows the same path as the exit key in tick.
   */
  private void handleCommand(Command command) {
    if (command == this.orientationCommand) {
      if (!this.rotated) {
        midlet.setOrientation(1);
      } else {
        midlet.setOrientation(0);
      }

    } else {
      if (command == this.exitCommand) {
        if (phase != 4) {
          midlet.saveGame(this);
        }

        midlet.resumeGame();
      }

    }
  }

  /**
   * Turns every HUD image a quarter turn and lays the HUD out again. It acts only when the value
   * changes or layoutReady is false, because each run turns the current images once more. Before
   * loading finishes it only records the flag and leaves layoutReady false, so the first call
   * after loading does the work.
   */
  public final void setOrientation(boolean portrait) {
    if (this.rotated != portrait || !this.layoutReady) {
      this.layoutReady = false;
      this.rotated = portrait;
      if (this.initialized) {
        this.camera.setUpright(portrait);
        playerState.setMirrored(portrait);
        if (!portrait) {
          this.horizontalFov = 45;
          this.verticalFov = (int)Math.ceil((float)this.getHeight() /
            (float)this.getWidth() * 45.0F);
        } else {
          this.horizontalFov = (int)Math.ceil((float)this.getHeight() /
            (float)this.getWidth() * 45.0F);
          this.verticalFov = 45;
        }

        this.panelImage = rescaleImage(this.panelImage, !portrait);
        this.emptyPanelImage = rescaleImage(this.emptyPanelImage,
          !portrait);
        this.borderImage = rescaleImage(this.borderImage, !portrait);
        this.bonusJarImage =
          rescaleImage(this.bonusJarImage, !portrait);
        this.colonImage = rescaleImage(this.colonImage, !portrait);
        this.clockIcon = rescaleImage(this.clockIcon, !portrait);
        this.jarIcon = rescaleImage(this.jarIcon, !portrait);
        this.gameCompletedImage = rescaleImage(this.gameCompletedImage,
          !portrait);

        for (int i = 9; i >= 0; --i) {
          this.digitImages[i] =
            rescaleImage(this.digitImages[i], !portrait);
        }

        for (int i = 9; i >= 0; --i) {
          this.smallDigitImages[i] = rescaleImage(this.smallDigitImages[i], !portrait);
        }

        this.layoutHud();
        this.layoutReady = true;
      }
    }
  }

  /**
   * Computes every HUD position for the current orientation from the canvas and image sizes, so
   * the images must already be loaded and turned. The rotated layout puts along the right and left
   * edges what the other places along the bottom and top. The overlay for the current phase is
   * rebuilt because its images and positions also depend on rotation.
   */
  private void layoutHud() {
    if (this.rotated) {
      this.panelX = this.canvasWidth;
      this.panelY = this.canvasHeight;
      this.panelAnchor = Graphics.BOTTOM | Graphics.RIGHT;
      this.emptyPanelX = this.canvasWidth - this.emptyPanelImage.getWidth() - 2;
      this.emptyPanelY = this.canvasHeight - 4;
      this.emptyPanelAnchor = Graphics.BOTTOM | Graphics.LEFT;
      this.livesX = this.canvasWidth - 9;
      this.livesY = this.canvasHeight - 45 - this.smallDigitImages[0].getHeight();
      this.scoreX = this.canvasWidth - 13;
      this.scoreY = this.canvasHeight - 85 - this.smallDigitImages[0].getHeight();
      barWidth = 4;
      barHeight = 102;
      barX = this.canvasWidth - this.panelImage.getWidth() - 5;
      barY = 5;
      this.borderX = 0;
      this.borderY = this.canvasHeight;
      this.borderAnchor = Graphics.BOTTOM | Graphics.LEFT;
      // Enough copies of the strip to span the edge: a 208-pixel height with a 48-pixel strip
      // needs ceil(4.33) = 5.
      this.borderRepeats = (int)Math.ceil((float)this.canvasHeight / (float)this.borderHeight);
      this.minutesX = 6;
      this.minutesY = 3 + this.smallDigitImages[0].getHeight() * 4 + this.colonImage.getHeight();
      this.colonX = this.minutesX;
      this.colonY = this.minutesY - this.colonImage.getHeight() - this.smallDigitImages[0].getHeight();
      this.secondsX = this.minutesX;
      this.secondsY = this.colonY - this.smallDigitImages[0].getHeight();
      this.bonusJarX = 2;
      this.bonusJarY = this.canvasHeight - 8 - this.bonusJarImage.getHeight();
      this.bonusCountX = this.bonusJarX + 7;
      this.bonusCountY = this.bonusJarY + this.bonusJarImage.getHeight() - 30 - this.smallDigitImages[0].getHeight();
    } else {
      this.panelX = 0;
      this.panelY = this.canvasHeight;
      this.panelAnchor = Graphics.BOTTOM | Graphics.LEFT;
      this.emptyPanelX = 4;
      this.emptyPanelY = this.canvasHeight - 2 - this.emptyPanelImage.getHeight();
      this.emptyPanelAnchor = Graphics.LEFT | Graphics.TOP;
      this.livesX = 45;
      this.livesY = this.canvasHeight - 9;
      this.scoreX = 85;
      this.scoreY = this.canvasHeight - 13;
      barWidth = 102;
      barHeight = 4;
      barX = this.canvasWidth - barWidth - 5;
      barY = this.canvasHeight - this.panelImage.getHeight() - 5;
      this.borderX = 0;
      this.borderY = 0;
      this.borderAnchor = Graphics.LEFT | Graphics.TOP;
      this.borderRepeats = (int)Math.ceil((float)this.canvasWidth / (float)this.borderWidth);
      this.minutesX = this.canvasWidth - 3 - this.smallDigitImages[0].getWidth() * 5;
      this.minutesY = 6;
      this.colonX = this.minutesX + this.smallDigitImages[0].getWidth() * 2;
      this.colonY = this.minutesY;
      this.secondsX = this.colonX + this.colonImage.getWidth();
      this.secondsY = this.minutesY;
      this.bonusJarX = 8;
      this.bonusJarY = 2;
      this.bonusCountX = this.bonusJarX + 30;
      this.bonusCountY = this.bonusJarY + 7;
    }

    switch (phase) {
      case 2:
        this.setupDeadOverlay();
        break;
      case 3:
        this.setupIntroOverlay();
        break;
      case 4:
        this.setupGameOverOverlay();
        break;
      case 5:
      case 6:
        this.setupTallyOverlay();
        break;
      case 7:
        this.setupWinOverlay();
    }

  }

  /**
   * Text overlays are built as images centred on the screen and, when rotated, turned like the HUD
   * images.
   */
  private void setupIntroOverlay() {
    this.overlayImages[0] = this.createTextImage(this.ui.texts[67], 16777215, 0);
    if (this.rotated) {
      this.overlayImages[0] = rescaleImage(this.overlayImages[0], !this.rotated);
    }

    this.overlayX[0] = this.getWidth() / 2;
    this.overlayY[0] = this.getHeight() / 2;
  }

  private void setupDeadOverlay() {
    this.overlayImages[0] = this.createTextImage(this.ui.texts[7], 16777215, 0);
    if (this.rotated) {
      this.overlayImages[0] = rescaleImage(this.overlayImages[0], !this.rotated);
    }

    this.overlayX[0] = this.getWidth() / 2;
    this.overlayY[0] = this.getHeight() / 2;
  }

  /**
   * Adds a second line one ui.lineHeight plus 5 pixels below the first, or beside it when rotated.
   */
  private void setupGameOverOverlay() {
    this.overlayImages[0] = this.createTextImage(this.ui.texts[7], 16777215, 0);
    if (this.rotated) {
      this.overlayImages[0] = rescaleImage(this.overlayImages[0], !this.rotated);
    }

    this.overlayX[0] = this.getWidth() / 2;
    this.overlayY[0] = this.getHeight() / 2;
    this.overlayImages[1] = this.createTextImage(this.ui.texts[30], 16777215, 0);
    if (!this.rotated) {
      this.overlayX[1] = this.getWidth() / 2;
      this.overlayY[1] = this.getHeight() / 2 + this.ui.lineHeight + 5;
    } else {
      this.overlayImages[1] = rescaleImage(this.overlayImages[1], !this.rotated);
      this.overlayX[1] = this.getWidth() / 2 + this.ui.lineHeight + 5;
      this.overlayY[1] = this.getHeight() / 2;
    }

  }

  /**
   * Lays out the tally screen: title, seconds-left line with the clock icon, jar-count line with
   * the jar icon, a separator and the remaining-points label, whose digits drawTally adds. The
   * label images capture timeLeft and hits at this moment. Nothing happens without a level.
   */
  private void setupTallyOverlay() {
    if (currentLevel != null) {
      this.overlayImages[0] = this.createTextImage(this.ui.texts[28], 16777215, 0);
      String seconds = this.ui.texts[3] + " " + this.timeLeft / 1000L;
      this.timeLabelImage = this.createTextImage(seconds, 16777215, 0);
      String jars = this.ui.texts[2] + " " + playerState.hits;
      this.jarLabelImage = this.createTextImage(jars, 16777215, 0);
      String tallys = this.ui.texts[1] + " ";
      this.overlayImages[1] = this.createTextImage(tallys, 16777215, 0);
      if (!this.rotated) {
        this.overlayX[0] = this.canvasWidth / 2;
        this.overlayY[0] = 10 + this.overlayImages[0].getHeight() / 2;
        this.clockIconX = this.canvasWidth / 2 - (this.ui.font.stringWidth(seconds) + this.jarIcon.getWidth()) / 2;
        this.clockIconY = 75;
        this.timeLabelX = this.clockIconX + this.clockIcon.getWidth() - 5;
        this.timeLabelY = this.clockIconY;
        this.jarIconX = this.canvasWidth / 2 - (this.ui.font.stringWidth(jars) + this.jarIcon.getWidth() - 5) / 2;
        this.jarIconY = 108;
        this.jarLabelX = this.jarIconX + this.jarIcon.getWidth() - 5;
        this.jarLabelY = this.jarIconY;
        // Both icons take the smaller x so the two rows start aligned.
        if (this.clockIconX > this.jarIconX) {
          this.clockIconX = this.jarIconX;
        } else {
          this.jarIconX = this.clockIconX;
        }

        this.separatorX = this.clockIconX;
        this.separatorY = 120;
        // Centred over the label plus the total's digits, so the counting number stays in place as
        // it falls.
        this.overlayX[1] = this.canvasWidth / 2 - this.ui.font.stringWidth(tallys + tallyTotal) / 2;
        this.overlayY[1] = 140;
      } else {
        // Rotated, the rows become columns at x 45, 78 and 100 to 110, with y measured up from the
        // bottom edge.
        if (this.overlayImages[0] != null) {
          this.overlayImages[0] = rescaleImage(this.overlayImages[0], !this.rotated);
        }

        this.overlayX[0] = 5 + this.overlayImages[0].getWidth() / 2;
        this.overlayY[0] = this.canvasHeight / 2;
        if (this.timeLabelImage != null) {
          this.timeLabelImage = rescaleImage(this.timeLabelImage, !this.rotated);
        }

        this.clockIconX = 45;
        this.clockIconY = this.canvasWidth / 2 - (this.ui.font.stringWidth(seconds) + this.jarIcon.getHeight() - 5) / 2;
        this.clockIconY = this.canvasHeight - this.clockIconY;
        this.timeLabelX = this.clockIconX + this.clockIcon.getWidth() - this.timeLabelImage.getWidth();
        this.timeLabelY = this.clockIconY - this.clockIcon.getHeight() + 5;
        if (this.jarLabelImage != null) {
          this.jarLabelImage = rescaleImage(this.jarLabelImage, !this.rotated);
        }

        this.jarIconX = 78;
        this.jarIconY = this.canvasWidth / 2 - (this.ui.font.stringWidth(jars) + this.jarIcon.getHeight() - 5) / 2;
        this.jarIconY = this.canvasHeight - this.jarIconY;
        this.jarLabelX = this.jarIconX + this.jarIcon.getWidth() - this.jarLabelImage.getWidth();
        this.jarLabelY = this.jarIconY - this.jarIcon.getHeight() + 5;
        this.separatorX = 100;
        this.separatorY = this.clockIconY;
        if (this.overlayImages[1] != null) {
          this.overlayImages[1] = rescaleImage(this.overlayImages[1], !this.rotated);
        }

        this.overlayY[1] = this.canvasHeight / 2 + this.ui.font.stringWidth(tallys + tallyTotal) / 2;
        if (this.jarLabelY > this.overlayY[1]) {
          this.overlayY[1] = this.jarLabelY;
        }

        this.overlayX[1] = 110;
      }
    }
  }

  private void setupWinOverlay() {
    this.overlayImages[0] = this.createTextImage(this.ui.texts[6], 16777215, 0);
    this.overlayImages[1] = this.createTextImage(this.ui.texts[10], 16777215, 0);
    if (!this.rotated) {
      this.overlayX[0] = this.getWidth() / 2;
      this.overlayY[0] = this.getHeight() / 2 - this.ui.lineHeight - 5;
    } else {
      this.overlayImages[0] = rescaleImage(this.overlayImages[0], !this.rotated);
      this.overlayX[0] = this.getWidth() / 2 - this.ui.lineHeight - 5;
      this.overlayY[0] = this.getHeight() / 2;
      this.overlayImages[1] = rescaleImage(this.overlayImages[1], !this.rotated);
    }

    this.overlayX[1] = this.getWidth() / 2;
    this.overlayY[1] = this.getHeight() / 2;
    this.jarIconX = this.canvasWidth / 2;
    this.jarIconY = this.canvasHeight / 2;
  }

  /**
   * Resumes a saved game with the same display setup as startGame; SaveData then restores the
   * state, and the overlay for the saved phase is rebuilt because overlays are not saved.
   * Resetting now and lastTick at the end keeps the time spent away from being simulated.
   */
  public final void enterFrom(SaveData save) {
    if (!this.layoutReady) {
      this.setOrientation(this.rotated);
    }

    calendar = Calendar.getInstance(TimeZone.getDefault());
    hour = calendar.get(Calendar.HOUR_OF_DAY);
    minute = calendar.get(Calendar.MINUTE);
    this.updateSky(hour, minute);
    this.addCommand(this.orientationCommand);
    this.addCommand(this.exitCommand);
    this.setCommandListener(this);
    save.restore(this);
    switch (phase) {
      case 2:
        this.setupDeadOverlay();
        break;
      case 3:
        this.setupIntroOverlay();
        break;
      case 4:
        this.setupGameOverOverlay();
        break;
      case 5:
      case 6:
        this.setupTallyOverlay();
        break;
      case 7:
        this.setupWinOverlay();
    }

    this.resetKeys();
    now = lastTick = System.currentTimeMillis();
  }

  /**
   * The write order must match loadState exactly: core fields, player, camera, droplet spawn
   * count, the number of active droplets and each of them, the same for enemies, the boss of the
   * current chapter, then the level.
   */
  public final void saveState(DataOutputStream stream) throws IOException {
    this.writeCoreState(stream);
    playerState.save(stream);
    this.camera.save(stream);
    stream.writeInt(dropletsSpawned);
    int activeCount = 0;

    int i;
    for (i = dropletCount - 1; i >= 0; --i) {
      if (droplets[i].active) {
        ++activeCount;
      }
    }

    stream.writeInt(activeCount);

    for (i = dropletCount - 1; i >= 0; --i) {
      if (droplets[i].active) {
        droplets[i].saveState(stream);
      }
    }

    stream.writeInt(enemiesSpawned);
    activeCount = 0;

    for (i = enemyCount - 1; i >= 0; --i) {
      if (enemies[i].active) {
        ++activeCount;
      }
    }

    stream.writeInt(activeCount);

    for (i = enemyCount - 1; i >= 0; --i) {
      if (enemies[i].active) {
        enemies[i].save(stream);
      }
    }

    switch (chapter) {
      case 1:
        firstBoss.save(stream);
        break;
      case 2:
        secondBoss.save(stream);
        break;
      case 3:
        thirdBoss.save(stream);
        break;
      case 4:
        finalBoss.save(stream);
    }

    currentLevel.save(stream);
  }

  /**
   * The level for the saved chapter is built before the player data is read. Active droplets and
   * enemies fill slots from one below the saved count down to 0, so slot positions are not kept;
   * slots at or above the count are deactivated.
   */
  public final void loadState(DataInputStream stream) throws IOException {
    this.readCoreState(stream);
    this.loadLevel(chapter);
    playerState.load(stream);
    this.camera.load(stream);
    this.camera.setLookTarget(playerState.cell);
    playerState.setDirection(playerState.currentCell.region);
    dropletsSpawned = stream.readInt();

    int index;
    int savedDroplets = stream.readInt();
    for (index = savedDroplets - 1; index >= 0; --index) {
      droplets[index].loadState(stream);
    }

    for (index = dropletCount - 1; index >= 0; --index) {
      if (index >= savedDroplets) {
        droplets[index].active = false;
      }
    }

    enemiesSpawned = stream.readInt();

    int savedEnemies = stream.readInt();
    for (index = savedEnemies - 1; index >= 0; --index) {
      enemies[index].load(stream);
    }

    for (index = enemyCount - 1; index >= 0; --index) {
      if (index >= savedEnemies) {
        enemies[index].active = false;
      }
    }

    switch (chapter) {
      case 1:
        firstBoss.load(stream);
        break;
      case 2:
        secondBoss.load(stream);
        break;
      case 3:
        thirdBoss.load(stream);
        break;
      case 4:
        finalBoss.load(stream);
    }

    currentLevel.load(stream);
  }

  /**
   * The order here and in readCoreState must stay the same: int, long, int, long, long, int, int.
   */
  private void writeCoreState(DataOutputStream stream) throws IOException {
    stream.writeInt(chapter);
    stream.writeLong(this.gameTime);
    stream.writeInt(phase);
    stream.writeLong(this.phaseDeadline);
    stream.writeLong(this.timeLeft);
    stream.writeInt(tallyCount);
    stream.writeInt(tallyTotal);
  }

  private void readCoreState(DataInputStream stream) throws IOException {
    chapter = stream.readInt();
    this.gameTime = stream.readLong();
    phase = stream.readInt();
    this.phaseDeadline = stream.readLong();
    this.timeLeft = stream.readLong();
    tallyCount = stream.readInt();
    tallyTotal = stream.readInt();
  }

  /**
   * Maps levels 0 to 3 to 0, 33, 67 and 100 percent for every player; other values are stored but
   * change no volume. A stored 0 also makes playSound do nothing.
   */
  public final void setVolumeLevel(int volume) {
    this.soundLevel = volume;
    switch (volume) {
      case 0:
        this.applyVolume(0);
        break;
      case 1:
        this.applyVolume(33);
        break;
      case 2:
        this.applyVolume(67);
        break;
      case 3:
        this.applyVolume(100);
    }

  }

  /**
   * Does nothing while the players are released; players without a VolumeControl are skipped.
   */
  private void applyVolume(int level) {
    if (this.players != null) {
      for (int i = 6; i >= 0; --i) {
        if ((VolumeControl) this.players[i].getControl("VolumeControl") != null) {
          ((VolumeControl) this.players[i].getControl(
            "VolumeControl")).setLevel(level);
        }
      }

    }
  }

  /**
   * Turns the image a quarter turn without scaling it: transform 5 is Sprite.TRANS_ROT90 and 6 is
   * TRANS_ROT270, so turning with false and then with true gives back the original orientation.
   */
  private static Image rescaleImage(Image image, boolean rotate) {
    int transform = rotate ? 5 : 6;
    Image scaled = Image.createImage(image, 0, 0, image.getWidth(),
      image.getHeight(), transform);
    return scaled;
  }

  /**
   * Starts a sound when the previous cooldown has run out in game time, or when the new sound
   * differs and its priority number is no greater than that of the sound playing. Example: during
   * bonus (id 3, priority 3), die (id 4, priority 0) cuts in at once; during die, a bonus waits
   * the full 1000 ms. The same sound never restarts before its cooldown ends.
   */
  public final void playSound(int soundIndex) {
    if (this.soundLevel != 0) {
      try {
        if (this.gameTime >= this.soundUntil || soundPriorities[this.currentSound] >= soundPriorities[soundIndex] && this.currentSound != soundIndex) {
          try {
            this.players[this.currentSound].stop();
          } catch (Exception ignored) {
          }

          this.currentSound = soundIndex;
          this.soundUntil = this.gameTime + (long)soundCooldowns[soundIndex];
          this.players[soundIndex].start();
        }
      } catch (MediaException mediaException) {
        System.err.println(mediaException);
      }

    }
  }

  /**
   * Loads the scenery textures held by this canvas and the shared static ones on Entity and Fence
   * plus smokeTexture; releaseResources disposes this same set.
   */
  private void loadTextures() {
    this.mountainsTexture = loadTexture("/textures/mountains.bmp");
    this.skyGroundTexture = loadTexture("/textures/sky_ground.bmp");
    this.sunTexture = loadTexture("/textures/sun.bmp");
    this.moonTexture = loadTexture("/textures/moon.bmp");
    Entity.wallTexture = loadTexture("/textures/plateau_top.bmp");
    Entity.bodyTexture = loadTexture("/textures/side.bmp");
    Fence.barTexture = loadTexture("/textures/honeyfall.bmp");
    smokeTexture = loadTexture("/textures/smoke.bmp");
  }

  /**
   * Returns null when the file cannot be read; the IOException is dropped.
   */
  private static Texture loadTexture(String resourcePath) {
    Texture image = null;

    try {
      image = new Texture(resourcePath, true);
    } catch (IOException iOException) {
    }

    return image;
  }

  /**
   * On failure prints the path and asks the MIDlet to exit, then still returns null to the caller.
   */
  public final Image loadImage(String resourcePath) {
    Image image;
    try {
      image = Image.createImage(resourcePath);
    } catch (Exception exc) {
      System.err.println("loadImage(" + resourcePath + ") failed: " +
        exc);
      this.exitGame();
      image = null;
    }

    return image;
  }

  /**
   * MIDlet shutdown: destroyApp first, then notifyDestroyed.
   */
  public final void exitGame() {
    midlet.destroyApp(false);
    midlet.notifyDestroyed();
  }

}
