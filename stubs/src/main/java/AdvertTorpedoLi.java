import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the advert SDK's slip screen: a blank start screen; any key hands back to the
 * MIDlet's startOriginApp(). It is the start screen until it has handed back once.
 */
public class AdvertTorpedoLi extends Canvas implements Runnable {
    private final MIDlet midlet;
    private boolean handedBack;

    private AdvertTorpedoLi(MIDlet midlet) {
        this.midlet = midlet;
    }

    public static AdvertTorpedoLi Instance(MIDlet midlet) {
        return new AdvertTorpedoLi(midlet);
    }

    public boolean isStartScreen() {
        return !handedBack;
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    protected void keyPressed(int keyCode) {
        if (!handedBack) {
            handedBack = true;
            // startOriginApp waits for the display to change: call it off the event thread
            new Thread(this).start();
        }
    }

    public void run() {
        try {
            midlet.getClass().getMethod("startOriginApp", new Class[0]).invoke(midlet, new Object[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
