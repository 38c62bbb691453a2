import com.sonyericsson.app.greenapp.midlet.GreenAppMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

public class ExtendTorpedoMidlet extends GreenAppMIDlet {
	
    AdvertTorpedoLi advSlip=AdvertTorpedoLi.Instance(this);
	/**
	 * The original displayed canvas before Green App eventually makes any changes
	 */
	Displayable originCanvas = Display.getDisplay(this).getCurrent();
	
	/**
	 * Shows the advert slip first when it is the start screen; otherwise starts the application normally.
	 */
	public void startApp() {
		
		Displayable current = Display.getDisplay(this).getCurrent();
		// If the advert slip was already the screen at construction, it is not shown again and the
		// application starts directly.
		if(originCanvas==advSlip) {
			super.startApp();
			return;
		}
		// Only the first non-null screen is recorded, so later resumes keep the original canvas.
		if (current != null && originCanvas == null) {
			originCanvas = current;
		}
		
		if(advSlip.isStartScreen()){
			Display.getDisplay(this).setCurrent(advSlip);	
		}else{
				super.startApp();
		}
		
	}
	
	/**
	 * Shows the original canvas, starting the application first if no original canvas is known yet.
	 */
	public void startOriginApp() {
		if (originCanvas == null) {
			super.startApp();
			originCanvas = Display.getDisplay(this).getCurrent();
			// Waits until the current screen is no longer the advert slip, so the slip is never
			// recorded as the original canvas.
			while (originCanvas == advSlip) {
				originCanvas = Display.getDisplay(this).getCurrent();
			}
		}
		Display.getDisplay(this).setCurrent(originCanvas);
		// If setting the canvas did not make it visible, the application is started once more.
		if (!originCanvas.isShown()) {
			super.startApp();
		}
	}
	
	public void destroyApp(boolean arg0) throws MIDletStateChangeException {
		
		super.destroyApp(arg0);
	}
	/*
	 * Destroys the application unconditionally.
	 */
	public void destroyOriginApp() {
		try {
			destroyApp(true);
		} catch (MIDletStateChangeException e) {
		}
	}
	
	public void pauseApp() {
	
		super.pauseApp();
	}
}
