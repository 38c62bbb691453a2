/*
 * Routes numbered UI events to the water-level model and switches between views. handleEvent
 * changes model states directly for most IDs. The overlay screens (settings, help, reference
 * angle) first save the current view and its locked and suppressed flags, and the closing events
 * restore those flags and switch back to the saved view's class. start checks for a sensor, a
 * canvas factory that matches the flash mode, and a 240x320 full-screen canvas before it wires
 * sensor, model and controller together; otherwise it shows an error view. View classes are
 * resolved by name on first use and cached in static fields.
 */
package com.sonyericsson.app.waterlevel.controller;

import com.sonyericsson.engine.controller.Controller;
import com.sonyericsson.engine.view.View;
import com.sonyericsson.app.waterlevel.midlet.WaterLevelMIDlet;
import com.sonyericsson.app.waterlevel.model.WaterLevelModel;
import com.sonyericsson.app.waterlevel.provider.ServiceLocator;
import com.sonyericsson.app.waterlevel.sensor.AccelerometerSensor;
import com.sonyericsson.app.waterlevel.view.DualAngleView;
import com.sonyericsson.app.waterlevel.view.factory.CanvasFactory;
import com.sonyericsson.app.waterlevel.view.factory.GameCanvasFactory;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStoreException;

public class WaterLevelController extends Controller
{
  /**
   * The view shown when an overlay opened, saved together with the two flags below; closing events
   * switch back to its class, so a closing event that arrives before any save fails on getClass
   * with a NullPointerException.
   */
  private View previousView;
  private boolean previousSuppressed = true;

  private boolean previousLocked = false;
  /**
   * Each view class is loaded through loadViewClass the first time it is needed and reused
   * afterwards.
   */
  private static Class settingsViewClass;
  private static Class helpViewClass;
  private static Class referenceAngleViewClass;
  private static Class gameScreenViewClass;
  private static Class errorAlertViewClass;
  private static Class tiltLevelViewClass;
  private static Class flatLevelViewClass;
  private static Class dualAngleViewClass;
  private static Class toolLevelViewClass;
  private static Class referenceLevelViewClass;
  private static Class fullLevelViewClass;

  public final void handleEvent(int eventID, Hashtable eventData)
  {
    // The inherited observers field holds the model this controller drives.
    WaterLevelModel model = (WaterLevelModel)this.observers;

    if (eventID == 1) {
      model.setLocked(false);
    } else if (eventID == 0) {
      model.setLocked(true);
    } else if (eventID == 5) {
      model.setHeld(true);
    } else if (eventID == 6) {
      model.setHeld(false);
    } else if (eventID == 17) {
      exit();
    } else if (eventID == 2) {
      model.setLevel(0);
    } else if (eventID == 3) {
      model.setLevel(1);
    } else if (eventID == 4) {
      model.setLevel(2);
    } else if (eventID == 7) {
      // IDs 7, 8 and 9 map to levels 3, 5 and 4, so event 8 selects level 5 and event 9 selects
      // level 4, not in ID order.
      model.setLevel(3);
    } else if (eventID == 8) {
      model.setLevel(5);
    } else if (eventID == 9) {
      model.setLevel(4);
    } else if (eventID == 10) {
      model.setSuppressed(true);
    } else if (eventID == 11) {
      model.setSuppressed(false);
    } else {
      if (eventID == 14) {
        // Settings open only when the model isn't already suppressed, so a second open request
        // leaves the state saved by the first overlay intact.
        if (!model.isSuppressed()) {
          this.previousView = currentView;
          this.previousSuppressed = model.isSuppressed();
          this.previousLocked = model.isLocked();
          // Suppression is forced only after saving, so the saved flag keeps its value from before
          // the overlay.
          model.setSuppressed(true);
          switchView(settingsViewClass == null ? (settingsViewClass = loadViewClass("com.sonyericsson.app.waterlevel.view.SettingsView")) : settingsViewClass);
        }
      }
      else if (eventID == 20) {
        // Unlike settings, help opens regardless of suppression and always overwrites the saved
        // view and flags with the current ones.
        this.previousView = currentView;
        this.previousSuppressed = model.isSuppressed();
        this.previousLocked = model.isLocked();
        model.setSuppressed(true);
        switchView(helpViewClass == null ? (helpViewClass = loadViewClass("com.sonyericsson.app.waterlevel.view.HelpView")) : helpViewClass);
      }
      else if (eventID == 15) {
        // With a current value this event only restarts the level calculation; without one it
        // opens the reference angle screen instead.
        if (model.hasCurrentValue()) {
          model.resetLevelCalc();
        } else {
          this.previousView = currentView;
          this.previousSuppressed = model.isSuppressed();
          this.previousLocked = model.isLocked();
          model.setSuppressed(true);
          switchView(referenceAngleViewClass == null ? (referenceAngleViewClass = loadViewClass("com.sonyericsson.app.waterlevel.view.ReferenceAngleView")) : referenceAngleViewClass);
        }
      }
      else if (eventID == 12) {
        // On a save failure the settings view stays open and the states stay as they are.
        try {
          model.saveSettings(eventData);
        } catch (RecordStoreException e) {
          e.printStackTrace();
          return;
        }

        // Reached only after a successful save.
        model.setLocked(this.previousLocked);
        model.setSuppressed(this.previousSuppressed);

        switchView(this.previousView.getClass());
      } else if (eventID == 13) {
        model.setLocked(this.previousLocked);
        model.setSuppressed(this.previousSuppressed);
        switchView(this.previousView.getClass());
      } else if (eventID == 21) {
        model.setLocked(this.previousLocked);
        model.setSuppressed(this.previousSuppressed);

        switchView(this.previousView.getClass());
      } else if (eventID == 18) {
        model.setLocked(this.previousLocked);
        model.setSuppressed(this.previousSuppressed);
        switchView(this.previousView.getClass());
        // The calculation is reset after the switch back, not before it.
        model.resetLevelCalc();
      } else if (eventID == 19) {
        model.setLocked(this.previousLocked);
        model.setSuppressed(this.previousSuppressed);

        // eventData must hold an Integer "REFERENCE_ANGLE", and also "REFERENCE_ANGLE_SURFACE"
        // when the previous view is a DualAngleView.
        if ((this.previousView instanceof DualAngleView))
          model.setTiltOverride(((Integer)eventData.get("REFERENCE_ANGLE_SURFACE")).intValue(), ((Integer)eventData.get("REFERENCE_ANGLE")).intValue());
        else {
          // Views other than DualAngleView use only the single reference angle, as the level
          // value.
          model.setLevelValue(((Integer)eventData.get("REFERENCE_ANGLE")).intValue());
        }

        switchView(this.previousView.getClass());
      } else if (eventID == 22) {
        // Plays note 66 for 1000 ms at volume 100 only when sound is on; any playback error is
        // printed and ignored.
        if (model.isSoundOn())
          try {
            Manager.playTone(66, 1000, 100);
          } catch (Exception e) {
            e.printStackTrace();
          }
      }
    }
  }

  public final void start()
  {
    super.start();

    ServiceLocator.getInstance();
    AccelerometerSensor sensorService = ServiceLocator.getAccelerometerSensor();
    CanvasFactory canvasFactory = ServiceLocator.getCanvasFactory();
    Canvas canvas = new ControllerCanvas(this, false);

    // Full-screen mode is set before the size check because it changes the reported width and
    // height.
    canvas.setFullScreenMode(true);

    // Falls back to ErrorAlertView unless a sensor and a factory exist, the canvas is exactly 240x320, and
    // the factory type matches the mode: FlashCanvasFactory when flash is enabled,
    // GameCanvasFactory otherwise.
    if ((sensorService == null) || (canvasFactory == null) || (canvas.getHeight() != 320) || (canvas.getWidth() != 240) || ((!WaterLevelMIDlet.isFlashEnabled() || (!canvasFactory.getClass().getName().endsWith(".FlashCanvasFactory"))) && ((WaterLevelMIDlet.isFlashEnabled()) || (!(canvasFactory instanceof GameCanvasFactory))))) {
      switchView(errorAlertViewClass == null ? (errorAlertViewClass = loadViewClass("com.sonyericsson.app.waterlevel.view.ErrorAlertView")) : errorAlertViewClass);
    } else {
      WaterLevelModel model = (WaterLevelModel)this.observers;

      // The model stays locked while GameScreenView is shown and the sensor and controller are attached,
      // and is unlocked last.
      model.setLocked(true);
      switchView(gameScreenViewClass == null ? (gameScreenViewClass = loadViewClass("com.sonyericsson.app.waterlevel.view.GameScreenView")) : gameScreenViewClass);
      // The sensor is given the model to update, and the model is given this controller, after the
      // game screen is shown.
      sensorService.setModel(model);
      model.setController(this);
      model.setLocked(false);
    }
  }

  /**
   * Maps a screen number to its level view: 0 tilt, 1 flat, 2 dual angle, 3 tool, 4 full and 5
   * reference; any other number changes nothing.
   */
  public final void showScreen(int screen)
  {
    if (screen == 0) {
      switchView(tiltLevelViewClass == null ? (tiltLevelViewClass = loadViewClass("com.sonyericsson.app.waterlevel.view.TiltLevelView")) : tiltLevelViewClass);
    }
    else if (screen == 1) {
      switchView(flatLevelViewClass == null ? (flatLevelViewClass = loadViewClass("com.sonyericsson.app.waterlevel.view.FlatLevelView")) : flatLevelViewClass);
    }
    else if (screen == 2) {
      switchView(dualAngleViewClass == null ? (dualAngleViewClass = loadViewClass("com.sonyericsson.app.waterlevel.view.DualAngleView")) : dualAngleViewClass);
    }
    else if (screen == 3) {
      switchView(toolLevelViewClass == null ? (toolLevelViewClass = loadViewClass("com.sonyericsson.app.waterlevel.view.ToolLevelView")) : toolLevelViewClass);
    }
    else if (screen == 5) {
      switchView(referenceLevelViewClass == null ? (referenceLevelViewClass = loadViewClass("com.sonyericsson.app.waterlevel.view.ReferenceLevelView")) : referenceLevelViewClass);
    }
    else if (screen == 4)
      switchView(fullLevelViewClass == null ? (fullLevelViewClass = loadViewClass("com.sonyericsson.app.waterlevel.view.FullLevelView")) : fullLevelViewClass);
  }

  /**
   * Turns a missing class into NoClassDefFoundError, an unchecked Error, so callers need no
   * handler and a missing view class ends the call with that error.
   */
  private static Class loadViewClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
    	throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
