// Stand-in for the Micro3D v3 renderer's layout (view transform, projection, screen centre):
// draws nothing; keeps what it is given.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    private AffineTrans affineTrans;

    public AffineTrans getAffineTrans() {
        return affineTrans;
    }

    public void setAffineTrans(AffineTrans affineTrans) {
        this.affineTrans = affineTrans;
    }

    public void setPerspective(int near, int far, int angle) {
    }

    public void setCenter(int x, int y) {
    }
}
