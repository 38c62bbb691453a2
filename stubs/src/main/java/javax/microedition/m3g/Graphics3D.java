/*
 * A single shared instance; render requires a bound target yet draws nothing, unlike M3G.
 */
package javax.microedition.m3g;

/** Stand-in for JSR-184 (M3G) Graphics3D: binds a target and draws nothing into it. */
public class Graphics3D {
    private static final Graphics3D instance = new Graphics3D();
    private Object target;

    public static Graphics3D getInstance() {
        return instance;
    }

    public void bindTarget(Object target) {
        if (this.target != null) {
            throw new IllegalStateException("target already bound");
        }
        this.target = target;
    }

    public void render(World world) {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
    }

    public void releaseTarget() {
        target = null;
    }
}
