/*
 * Starts the water-level application: the constructor resolves the controller and model classes by
 * name once, caching them in static fields, passes both to the MVC base class, and registers
 * itself with the controller. It then reads application properties for a Flash flag and three
 * per-axis offsets, picks a locale from the device locale and the supported list, and starts a
 * LightFlasher thread. The static getters expose these values; WaterLevelModel.setTilt adds the
 * offsets to every sensor reading.
 */
package com.sonyericsson.app.waterlevel.midlet;

import com.sonyericsson.framework.mvc.midlet.MvcMIDlet;
import com.sonyericsson.app.waterlevel.util.LightFlasher;
import com.sonyericsson.app.waterlevel.util.LocaleSettings;
import com.sonyericsson.util.StringFormatter;

public class WaterLevelMIDlet extends MvcMIDlet {
    private static Thread loopThread;
    private static boolean flashEnabled = false;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int offsetZ = 0;
    private static Class controllerClass;
    private static Class modelClass;
    
    public WaterLevelMIDlet() {
        // The lookups sit inside the super arguments because super must be the first statement;
        // each class is loaded only on the first construction and reused afterwards.
        super(controllerClass == null ? (controllerClass =
                loadClass("com.sonyericsson.app.waterlevel.controller." +
                "WaterLevelController")) : controllerClass, modelClass == null ?	
                (modelClass = 
                        loadClass("com.sonyericsson.app.waterlevel.model." +
                "WaterLevelModel")) : modelClass);
        // context belongs to the superclass, so this call only works after super has run.
        context.getController().setMidlet(this);
        String params = getAppProperty("SEMC-FlashApp");
        // set a global flag if "SEMC-FlashApp" equals "true", ignoring case.
        flashEnabled = "true".equalsIgnoreCase(params);

        // set offset (do not confuse with padding!)
        String offset = getAppProperty("SEMC-offset_x");        
        // A missing property gives 0; a non-numeric one makes Integer.parseInt throw
        // NumberFormatException out of the constructor.
        offsetX = offset == null ? 0 : Integer.parseInt(offset);

        offset = getAppProperty("SEMC-offset_y");        
        offsetY = offset == null ? 0 : Integer.parseInt(offset);

        offset = getAppProperty("SEMC-offset_z");        
        offsetZ = offset == null ? 0 : Integer.parseInt(offset);

        // language support
        String device_locale = LocaleSettings.getLocale();
        if(device_locale == null || device_locale.trim().equals("")) {            
            device_locale = "en-GB";
        } else {
            device_locale = device_locale.trim();
        }
        
        params = getAppProperty("SEMC-Supported_Locales");
        // set to locale settings
        if( params != null) {
            LocaleSettings.setLanguages(StringFormatter.split(params,','));
        }

        String locale_found = null;
        String[] supported = LocaleSettings.getLanguages();
        // A trimmed locale shorter than two characters makes substring throw.
        String dev_lang = device_locale.substring(0, 2);        
        // A case-insensitive exact match wins and ends the loop; otherwise the last entry starting
        // with the two-letter prefix is kept, so device "de-AT" with supported {de-DE, en-GB,
        // de-CH} selects de-CH.
        for (int i = 0; i < supported.length; i++) {
            if (supported[i].equalsIgnoreCase(device_locale)) {
                locale_found = device_locale;                
                break;
            } else if (supported[i].startsWith(dev_lang)) {                
                locale_found = supported[i];
            }
        }
        if (locale_found == null) {
            device_locale = "en-GB";
        } else {
            device_locale = locale_found;
        }
        // set the locale to be used.
        LocaleSettings.setLocale(device_locale);
        loopThread = new Thread(new LightFlasher());
        loopThread.start();
    }
    
    /**
     * Returns true if the "SEMC-FlashApp" property is "true".
     */
    public static boolean isFlashEnabled() {                
        return flashEnabled;
    }

    /**
     * Returns true if the "SEMC-FlashApp" property asks for the Flash user interface: the error
     * screen then also names the Flash runtime.
     */
    public static boolean showsExtendedError() {
        return flashEnabled;
    }

    public static int getOffsetX() {
        return offsetX;
    }

    public static int getOffsetY() {
        return offsetY;
    }

    public static int getOffsetZ() {
        return offsetZ;
    }

    private static Class loadClass(final String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
