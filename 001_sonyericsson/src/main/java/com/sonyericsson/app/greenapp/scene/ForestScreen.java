package com.sonyericsson.app.greenapp.scene;

import com.sonyericsson.app.settings.SettingsStore;
import com.sonyericsson.app.greenapp.manager.ServiceRegistry;
import com.sonyericsson.app.greenapp.action.SessionManager;
import com.sonyericsson.app.greenapp.storage.CharacterStore;
import com.sonyericsson.i18n.ImageCache;
import com.sonyericsson.i18n.TextResources;
import com.sonyericsson.jme.ui.BaseScreen;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

/**
 * The Forest Screen
 * <p>
 * Shows the selected character in a 3D forest scene.
 * </p>
 */
public class ForestScreen extends BaseScreen implements CommandListener {

	/** 3D renderer. */
	private Graphics3D renderer;

	/** M3G world. */
	private World world = null;
	/** Main node. */
	private Node mainNode = null;
	/** Alternative node. */
	private Node spareNode = null;
	/** Bird node. */
	private Node birdNode = null;

	/** Active character/scene. */
	private int characterSetting;
	/** Whether the animation switches to random key ranges. */
	private boolean autoCycle;
	/** Whether the bird is animated. */
	private boolean birdActive;

	/** Default day keyframe ranges. */
	private static final int[][] dayKeyRanges = {
		{ 200, 16300 }
	};
	/** Default night keyframe ranges. */
	private static final int[][] nightKeyRanges = {
		{ 25314, 32000 }
	};
	/** Default dusk keyframe ranges. */
	private static final int[][] duskKeyRanges = {
		{ 16300, 24800 }
	};
	/** Bird flight keyframe range. */
	private static final int[] birdKeyRange = { 0, 7200 };

	/** Random range change timer. */
	private int cycleTimer;
	/** Bird animation timer. */
	private int birdTimer;
	/** Main animation time. */
	private int animTime;
	/** Bird animation time. */
	private int birdAnimTime;

	/** Active keyframe ranges. */
	private int[][] activeKeyRanges;
	/** Current range index. */
	private int rangeIndex;

	/** Animation controller. */
	private AnimationController animController;

	/** Rating value that selects the look of the scene. */
	private int timeOfDay;

	/** Background. */
	private Background background;
	/** Background image set. */
	private Image2D[] skyImages;

	/** Main camera. */
	private Camera camera;
	/** Whether the mesh offset has been applied to the loaded world. */
	private boolean meshRaised = false;

	/** Sine of the camera angle. */
	private double sinAngle = 0;
	/** Cosine of the camera angle. */
	private double cosAngle = 0;
	/** Camera angle in degrees. */
	private int angle;
	/** Angle increment. */
	private int angleStep = 15;

	/** Default camera Z. */
	private float defaultCameraZ = 30.0f;
	/** Camera rotation radius. */
	private float orbitRadius = 80.0f;
	/** Camera X. */
	private float cameraX = 0.0f;
	/** Camera Y. */
	private float cameraY = -orbitRadius;
	/** Camera Z. */
	private float cameraZ = defaultCameraZ;

	/** Current sky image. */
	private int imageIndex = 0;

	/** Saved image reference 1. */
	private Image2D savedImage0 = null;
	/** Saved image reference 2. */
	private Image2D savedImage1 = null;
	/** Saved image reference 3. */
	private Image2D savedImage2 = null;
	/** Saved image reference 4. */
	private Image2D savedImage3 = null;
	/** Choose command. */
	private Command chooseCommand;

	/**
	 * Forest Screen constructor.
	 */
	public ForestScreen() {
		// The Choose command is given the CANCEL type, so the command bar treats it as the
		// screen's cancel action.
		chooseCommand = new Command(TextResources.getText("JAVA_APP_GREEN_CHOOSE"), Command.CANCEL, 0);
		busy = true;
		persistent = false;
		setCommandBarVisible(true);
		enableOffscreen(true);
		addCommand(chooseCommand);
		setCommandListener(this);
		renderer = Graphics3D.getInstance();
	}

	/**
	 * Called when entering screen.
	 *
	 *@param prevParams the previous screen params.
	 */
	public final void onEnter(Hashtable prevParams) {
		Object3D[] loaded;
		System.gc();
		// The camera is reset on every entry. Angle 270 matches the start position: cos 270 = 0
		// and sin 270 = -1, so the orbit point is (0, -80) at radius 80, the same as cameraX and
		// cameraY below.
		angle = 270;
		defaultCameraZ = 30f;
		orbitRadius = 80f;
		cameraX = 0f;
		cameraY = -orbitRadius;
		cameraZ = defaultCameraZ;
		characterSetting = SettingsStore.getInstance().getInteger("com.sonyericsson.app.greenapp.settings.SettingScreen.STATUS_REPRESENTATION_CHARACTER_SELECTED");
		// Only character 1 cycles through keyframe ranges. Character 9 keeps the fixed animTime
		// set in applyRating.
		if (characterSetting == 1) {
			autoCycle = true;
		} else {
			autoCycle = false;
		}
		if (background == null) {
			background = new Background();
		}
		// The forest world is loaded once and kept across entries. If loading fails, world stays
		// null, no character is set up and drawBackground draws nothing.
		if (world == null) {
			try {
				loaded = Loader.load("/m3g/floresta.m3g");
				world = (World) loaded[0];
				meshRaised = false;
			} catch (java.io.IOException e) {
				return;
			}
		}
		timeOfDay = SessionManager.computeRating();

		// Any other character value loads no model and sets up no scene.
		switch (characterSetting) {
			case 1:
				swapScene_A(1);
				break;
			case 9:
				swapScene_B(9);
				break;
			default:
				break;
		}
	}

	/**
	 * Applies the current rating to the loaded character and sets up the scene.
	 */
	public final void applyRating() {
		// Without a world there is no scene to set up.
		if (world == null) {
			return;
		}
		// The previous sky images, bird and key ranges are dropped first. setupScene rebuilds them
		// for the new rating.
		releaseSceneData();
		timeOfDay = SessionManager.computeRating();

		switch (characterSetting) {
			case 1:
				// Ratings -5..1 select night ranges, 2..3 day ranges and 4..5 dusk ranges. Any
				// other rating leaves activeKeyRanges null after the release above.
				if ((timeOfDay <= 1) && (timeOfDay >= -5)) {
					activeKeyRanges = nightKeyRanges;
				} else if ((timeOfDay <= 3) && (timeOfDay >= 2)) {
					activeKeyRanges = dayKeyRanges;
				} else if ((timeOfDay >= 4) && (timeOfDay <= 5)) {
					activeKeyRanges = duskKeyRanges;
				}
				setupScene();
				// At rating -5 the controller speed is left unchanged. The loop mode is also not
				// set.
				if (timeOfDay > (-5)) {
					startAnimation(5);
					setAnimationRepeat(18);
				}
				rangeIndex = 0;
				animTime = activeKeyRanges[rangeIndex][0];
				break;
			case 9:
				Appearance mainAppearance = null;
				Appearance a1 = null;
				Appearance a2 = null;
				Appearance a3 = null;
				mainAppearance = (Appearance) mainNode.find(208);
				a1 = (Appearance) mainNode.find(263);
				a2 = (Appearance) mainNode.find(21);
				a3 = (Appearance) mainNode.find(46);
				// The original textures are captured only once per loaded character. swapScene_A
				// and swapScene_B clear them through releaseImages, so the next pass captures them
				// from the fresh model.
				if (savedImage0 == null) {
					savedImage0 = mainAppearance.getTexture(0).getImage();
					savedImage1 = a1.getTexture(0).getImage();
					savedImage2 = a2.getTexture(0).getImage();
					savedImage3 = a3.getTexture(0).getImage();
				}
				// Ratings of 3 and above restore the captured textures. Ratings -2..2 borrow one
				// alternate texture set and ratings of -3 and below borrow another. Each set has
				// its own fixed animTime: 0, 800 or 1600.
				if (timeOfDay >= 3) {
					mainAppearance.getTexture(0).setImage(savedImage0);
					a1.getTexture(0).setImage(savedImage1);
					a2.getTexture(0).setImage(savedImage2);
					a3.getTexture(0).setImage(savedImage3);
					animTime = 0;
				} else if (timeOfDay < 3) {
					if (timeOfDay > (-3)) {
						Appearance tulip = (Appearance) mainNode.find(219);
						mainAppearance.getTexture(0).setImage(tulip.getTexture(0).getImage());
						Appearance tulip_leaf = (Appearance) mainNode.find(241);
						a1.getTexture(0).setImage(tulip_leaf.getTexture(0).getImage());
						Appearance grass = (Appearance) mainNode.find(308);
						a2.getTexture(0).setImage(grass.getTexture(0).getImage());
						Appearance ground = (Appearance) mainNode.find(291);
						a3.getTexture(0).setImage(ground.getTexture(0).getImage());
						animTime = 800;
					} else {
						Appearance tulip = (Appearance) mainNode.find(230);
						mainAppearance.getTexture(0).setImage(tulip.getTexture(0).getImage());
						Appearance tulip_leaf_2 = (Appearance) mainNode.find(252);
						a1.getTexture(0).setImage(tulip_leaf_2.getTexture(0).getImage());
						Appearance grass = (Appearance) mainNode.find(319);
						a2.getTexture(0).setImage(grass.getTexture(0).getImage());
						Appearance ground = (Appearance) mainNode.find(274);
						a3.getTexture(0).setImage(ground.getTexture(0).getImage());
						animTime = 1600;
					}
				}
				// Alpha blending with a 0.1 alpha threshold skips nearly transparent texels. Alpha
				// writes are off so the frame buffer alpha stays untouched.
				CompositingMode compMode = new CompositingMode();
				compMode.setBlending(CompositingMode.ALPHA);
				compMode.setAlphaThreshold(0.1f);
				compMode.setAlphaWriteEnable(false);
				mainAppearance.setCompositingMode(compMode);
				a1.setCompositingMode(compMode);
				a2.setCompositingMode(compMode);
				a3.setCompositingMode(compMode);
				setupScene();
				if (timeOfDay > (-5)) {
					startAnimation(5);
					setAnimationRepeat(18);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Handles the command.
	 *<p>
	 *This method handles the command when a command is activated in the CommandBar or the
	 *command is assigned to a keypad key.
	 *</p>
	 * @param command the command that was activated.
	 * @param displayable the current displayable.
	 */
	public void commandAction(Command command, Displayable displayable) {
		// The controller reference is dropped before leaving the screen by the back command.
		if (command == BACK_COMMAND) {
			animController = null;
			canvas.pushScene(1, null, true);
		} else if (command == chooseCommand) {
			canvas.pushScene(32, null, true);
		}
	}

	/**
	 * Handles a repeated key.
	 *
	 * @param keyCode the key code
	 */
	public final boolean handleKeyRepeated(int keyCode) {
		// Called for each repeat of a held key, so holding the key keeps rotating.
		return handleKey(keyCode);
	}

	/**
	 * Handles a key by rotating the camera around the scene.
	 *
	 * @param keyCode the key code
	 */
	public final boolean handleKey(int keyCode) {
		double degrees;
		boolean consumed = false;
		if (world == null || camera == null || skyImages == null) {
			return consumed;
		}
		switch (keyCode) {
			// Each step moves the camera 15 degrees along a circle of radius 80 around the Z axis.
			// For example, 270 + 15 = 285 gives x = 80 * cos 285 ≈ 20.7 and y = 80 * sin 285 ≈
			// -77.3. The sky image index steps along with it, from 0 to 2 and then wrapping.
			case Canvas.RIGHT:
				imageIndex++;
				if (imageIndex > 2) {
					imageIndex = 0;
				}
				angle += angleStep;
				if (angle >= 360) {
					angle -= 360;
				}
				degrees = java.lang.Math.toRadians(angle);
				sinAngle = java.lang.Math.sin(degrees);
				cosAngle = java.lang.Math.cos(degrees);
				cameraX = (float) cosAngle * orbitRadius;
				cameraY = (float) sinAngle * orbitRadius;
				// The camera orientation is turned by the same step so that it keeps facing the
				// centre. This only holds while angle and the camera orientation start in
				// agreement, which onEnter and setupScene ensure together.
				camera.preRotate(angleStep, 0f, 0f, 1f);
				camera.setTranslation(cameraX, cameraY, cameraZ);
				consumed = true;
				break;
			case Canvas.LEFT:
				imageIndex--;
				if (imageIndex < 0) {
					imageIndex = 2;
				}
				angle -= angleStep;
				if (angle < 0) {
					angle = 360 + angle;
				}
				degrees = java.lang.Math.toRadians(angle);
				sinAngle = java.lang.Math.sin(degrees);
				cosAngle = java.lang.Math.cos(degrees);
				cameraX = (float) cosAngle * orbitRadius;
				cameraY = (float) sinAngle * orbitRadius;
				camera.preRotate(-angleStep, 0f, 0f, 1f);
				camera.setTranslation(cameraX, cameraY, cameraZ);
				consumed = true;
				break;
			default:
				break;
		}
		// This runs for every key, including keys that are not consumed, so skyImages and
		// background must already be set up.
		background.setImage(skyImages[imageIndex]);
		return consumed;
	}

	/**
	 * Starts the animation.
	 *
	 * @param track The animation track.
	 */
	private void startAnimation(int track) {
		animController = (AnimationController) world.find(track);
		// setSpeed takes animTime as its reference world time, so the value animTime holds at this
		// call matters.
		animController.setSpeed(0.2f, animTime);
	}

	/**
	 * Sets up scene parameters.
	 */
	private void setupScene() {
		Background background1 = null;

		Mesh mesh = null;
		Group group = null;
		CompositingMode compMode = null;
		compMode = new CompositingMode();
		compMode.setBlending(CompositingMode.ALPHA);
		compMode.setAlphaThreshold(0.1f);
		compMode.setAlphaWriteEnable(false);
		Appearance appearance = (Appearance) world.find(17);
		Appearance appearance2 = (Appearance) world.find(29);
		if (skyImages == null) {
			skyImages = new Image2D[3];
		}
		// The sky set follows the rating: -5..0, 1..3 and 4..5 each get their own set. Only
		// ratings 4 and 5 add the bird. Any other rating leaves the sky entries null and the
		// background unchanged.
		switch (timeOfDay) {
			case -5:
			case -4:
			case -3:
			case -2:
			case -1:
			case 0:
				try {
					// If an image fails to load, the error is ignored and its slot stays null.
					skyImages[0] = new Image2D(Image2D.RGB, ImageCache.getImage("/m3g/jungle/03_f01.jpg"));
					skyImages[1] = new Image2D(Image2D.RGB, ImageCache.getImage("/m3g/jungle/03_f02.jpg"));
					skyImages[2] = new Image2D(Image2D.RGB, ImageCache.getImage("/m3g/jungle/03_f03.jpg"));
				} catch (Exception e) {
				}
				background1 = background;
				background1.setImage(skyImages[0]);
				world.setBackground(background1);
				Appearance appearance3 = (Appearance) world.find(17);
				appearance.getTexture(0).setImage(appearance3.getTexture(0).getImage());
				Appearance appearance4 = (Appearance) world.find(49);
				appearance2.getTexture(0).setImage(appearance4.getTexture(0).getImage());
				break;
			case 1:
			case 2:
			case 3:
				try {
					skyImages[0] = new Image2D(Image2D.RGB, ImageCache.getImage("/m3g/jungle/02_f01.jpg"));
					skyImages[1] = new Image2D(Image2D.RGB, ImageCache.getImage("/m3g/jungle/02_f02.jpg"));
					skyImages[2] = new Image2D(Image2D.RGB, ImageCache.getImage("/m3g/jungle/02_f03.jpg"));
				} catch (Exception e) {
				}
				background1 = background;
				background1.setImage(skyImages[0]);
				world.setBackground(background1);
				Appearance appearance5 = (Appearance) world.find(17);
				appearance.getTexture(0).setImage(appearance5.getTexture(0).getImage());
				Appearance appearance6 = (Appearance) world.find(61);
				appearance2.getTexture(0).setImage(appearance6.getTexture(0).getImage());
				break;
			case 4:
			case 5:
				try {
					skyImages[0] = new Image2D(Image2D.RGB, ImageCache.getImage("/m3g/jungle/01_f01.jpg"));
					skyImages[1] = new Image2D(Image2D.RGB, ImageCache.getImage("/m3g/jungle/01_f02.jpg"));
					skyImages[2] = new Image2D(Image2D.RGB, ImageCache.getImage("/m3g/jungle/01_f03.jpg"));
				} catch (Exception e) {
				}
				background1 = background;
				background1.setImage(skyImages[0]);
				world.setBackground(background1);
				try {
					Object3D[] loadedBird = null;
					// Bird model
					loadedBird = Loader.load("/m3g/bird.m3g");
					World birdWorld = (World) loadedBird[0];
					birdNode = (Node) birdWorld.find(43);
					birdNode.scale(0.7f, 0.7f, 0.7f);
					// An M3G node can have only one parent, so the bird must be removed from its
					// own world before it is added to this one.
					group = birdWorld;
					group.removeChild(birdNode);
					group = this.world;
					group.addChild(birdNode);
					Appearance appearance7 = (Appearance) birdNode.find(30);
					appearance7.setCompositingMode(compMode);
					birdActive = true;
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				break;
			default:
				break;
		}
		// The offset is added to the current translation once for each loaded world.
		if (!meshRaised) {
			mesh = (Mesh) world.find(30);
			float day_trans[] = new float[3];
			mesh.getTranslation(day_trans);
			mesh.setTranslation(day_trans[0], day_trans[1], day_trans[2] + 15f);
			meshRaised = true;
		}
		appearance.setCompositingMode(compMode);
		appearance2.setCompositingMode(compMode);
		float aspectRatio = (float) width / (float) height;
		if (camera != null) {
			world.removeChild(camera);
		}
		camera = null;
		System.gc();
		camera = new Camera();
		// A 90 degree turn about X makes the camera look along +Y with +Z up. From its start point
		// at y = -80 it then faces the origin. A 45 degree field of view with near and far planes
		// at 1 and 420 covers the orbit radius.
		camera.preRotate(90f, 1f, 0f, 0f);
		camera.setPerspective(45f, aspectRatio, 1f, 420f);
		group = this.world;
		// A new camera is built and added on every call. Its orientation only matches angle 270,
		// which onEnter sets before any setup.
		group.addChild(camera);
		camera.setTranslation(cameraX, cameraY, cameraZ);
		world.setActiveCamera(camera);
		System.gc();
	}

	/**
	 * Makes the keyframe sequence of the given node loop.
	 */
	private void setAnimationRepeat(int track) {
		// The repeat mode belongs to the keyframe sequence, so every track that shares that
		// sequence changes with it.
		AnimationTrack apple_2 = null;
		KeyframeSequence ribbon1_apple = null;
		Node any0 = null;
		any0 = (Node) world.find(track);
		apple_2 = any0.getAnimationTrack(0);
		ribbon1_apple = apple_2.getKeyframeSequence();
		ribbon1_apple.setRepeatMode(193);
	}

	/**
	 * Handles the drawing of the main content.
	 *
	 * @param g the graphics object to use for drawing.
	 * @param x the x coordinate of the upper-left corner of the bounds in which the
	 * Scene can draw its contents.
	 * @param y the y coordinate of the upper-left corner of the bounds in which the
	 * Scene can draw its contents.
	 * @param w the width in pixels of the bounds in which the Scene can draw its contents.
	 * @param h the height in pixels of the bounds in which the Scene can draw its contents.
	 */
	protected final void drawContent(Graphics g, int x, int y, int w, int h) {
		// The 3D scene is drawn in drawBackground.
	}

	/**
	 * Handles the drawing of the content stripes.
	 *
	 * @param g the graphics object to use for drawing.
	 * @param x the x coordinate of the upper-left corner of the bounds in which the Scene can draw its contents.
	 * @param y the y coordinate of the upper-left corner of the bounds in which the Scene can draw its contents.
	 * @param w the width in pixels of the bounds in which the Scene can draw its contents.
	 * @param h the height in pixels of the bounds in which the Scene can draw its contents.
	 */
	protected final void drawStripes(Graphics g, int x, int y, int w, int h) {
		// The 3D scene is drawn in drawBackground.
	}

	/**
	 * Animates and renders the 3D scene.
	 *
	 * @param g the graphics object to use for drawing.
	 * @param x the x coordinate of the upper-left corner of the bounds in which the Scene can draw its contents.
	 * @param y the y coordinate of the upper-left corner of the bounds in which the Scene can draw its contents.
	 * @param w the width in pixels of the bounds in which the Scene can draw its contents.
	 * @param h the height in pixels of the bounds in which the Scene can draw its contents.
	 */
	protected final void drawBackground(Graphics g, int x, int y, int w, int h) {
		if (world != null) {
			try {
				// The wall-clock time is truncated to int before it drives the world animation.
				int currentTime = (int) System.currentTimeMillis();
				if (autoCycle) {
					// Each frame moves animTime 500 forward until the end of the range. After
					// that, 166 is added per frame until 6000, which is about 37 frames. Then a
					// random range is chosen and its start is used.
					if (animTime < activeKeyRanges[rangeIndex][1]) {
						animTime += 500;
					} else {
						cycleTimer += 166;
						if (cycleTimer >= 6000) {
							if (activeKeyRanges != null) {
								rangeIndex = new Random(System.currentTimeMillis()).nextInt(activeKeyRanges.length);
								animTime = activeKeyRanges[rangeIndex][0];
								System.gc();
							}
							cycleTimer = 0;
						}
					}
				}
				world.animate(currentTime);
				mainNode.animate(animTime);
				if (birdActive) {
					// The bird moves 125 per frame up to 7200, which is about 58 frames. It then
					// waits until 4000 has built up at 166 per frame, about 25 frames, and starts
					// again from 0.
					if (birdAnimTime < birdKeyRange[1]) {
						birdAnimTime += 125;
					} else {
						birdTimer += 166;
						if (birdTimer >= 4000) {
							birdTimer = 0;
							birdAnimTime = 0;
						}
					}
					birdNode.animate(birdAnimTime);
				}
			} catch (Exception exception) {
			}
			// Every bindTarget must be paired with releaseTarget before the Graphics is used
			// again.
			renderer.bindTarget(g);
			renderer.render(world);
			renderer.releaseTarget();
		}
	}

	/**
	 * Loads the panda character into the world.
	 *
	 * @param sceneIndex scene index
	 */
	private void swapScene_A(int sceneIndex) {
		int sceneIndex1 = sceneIndex;
		ForestScreen self = this;
		World loadedWorld = null;
		Object3D[] loadedObjects1 = null;
		Group group = null;
		Object3D[] loadedObjects2 = null;

		ServiceRegistry.getInstance();
		CharacterStore store = ServiceRegistry.getCharacterStore();
		self.releaseImages();
		try {
			store.getCharacter(sceneIndex1);
			loadedObjects1 = null;
			group = self.world;
			// The current character is removed from the world before the new model is loaded.
			group.removeChild(self.mainNode);
			loadedObjects2 = store.loadModel("/m3g/panda.m3g");
			loadedWorld = (World) loadedObjects2[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The character node is moved out of its loaded world into this one, because a node can
		// have only one parent. Its translation is then reset to the origin.
		self.mainNode = (Node) loadedWorld.find(199);
		Node area = self.mainNode;
		group = loadedWorld;
		group.removeChild(area);
		area = self.mainNode;
		group = self.world;
		group.addChild(area);
		area = self.mainNode;
		area.setTranslation(0, 0, 0);
		System.gc();
		// The rating and scene setup are applied only after the new character node is attached,
		// because applyRating looks up its appearances.
		self.applyRating();
	}

	/**
	 * Loads the sunflower character into the world.
	 *
	 * @param sceneIndex scene index
	 */
	private void swapScene_B(int sceneIndex) {
		int sceneIndex1 = sceneIndex;
		ForestScreen self = this;
		World loadedWorld = null;
		Object3D[] loadedObjects1 = null;
		Group group = null;
		Object3D[] loadedObjects2 = null;

		ServiceRegistry.getInstance();
		CharacterStore store = ServiceRegistry.getCharacterStore();
		self.releaseImages();
		try {
			store.getCharacter(sceneIndex1);
			loadedObjects1 = null;
			group = self.world;
			group.removeChild(self.mainNode);
			loadedObjects2 = store.loadModel("/m3g/sunflower.m3g");
			loadedWorld = (World) loadedObjects2[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Same reparenting as swapScene_A, but the sunflower node keeps the translation it had in
		// its file.
		self.mainNode = (Node) loadedWorld.find(665);
		group = loadedWorld;
		group.removeChild(self.mainNode);
		group = self.world;
		group.addChild(self.mainNode);
		System.gc();
		self.applyRating();
	}

	/**
	 * Release images.
	 */
	private void releaseImages() {
		savedImage0 = null;
		savedImage1 = null;
		savedImage2 = null;
		savedImage3 = null;
		System.gc();
	}

	/**
	 * Release scene data.
	 */
	private void releaseSceneData() {
		skyImages = null;
		if (birdNode != null && world != null) {
			world.removeChild(birdNode);
		}
		birdNode = null;
		birdActive = false;
		activeKeyRanges = null;
		animController = null;
		System.gc();
	}

	/**
	 * Releases the 3D resources.
	 */
	protected final void dispose() {
		renderer = null;
		world = null;
		camera = null;
		background = null;
		mainNode = null;
		spareNode = null;
		releaseSceneData();
		releaseImages();
		System.gc();
	}
}
