/* Stand-in for the phone's MascotCapsule Micro3D v3 renderer: the projection settings of a draw. */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    public AffineTrans trans;
    public int near, far, fieldOfView, centerX, centerY;

    public void setPerspective(int near, int far, int fieldOfView) {
        this.near = near;
        this.far = far;
        this.fieldOfView = fieldOfView;
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public void setAffineTrans(AffineTrans trans) {
        this.trans = trans;
    }
}
