// Stand-in for the Micro3D v3 renderer's effect settings: draws nothing; keeps what it is given.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    private boolean transparency;

    public void setShadingType(int shading) {
    }

    public void setLight(Light light) {
    }

    public boolean isTransparency() {
        return transparency;
    }

    public void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }
}
