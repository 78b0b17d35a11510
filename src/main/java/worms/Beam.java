/*
 * Builds one four-corner primitive shaped like a slanted blade: a base of width thickness at the
 * origin, and a top edge of width 2 × thickness at x = -length, y = height. scale moves only the
 * top edge. render places the blade at the offset, turned about Y by angle, as seen from the
 * shared Camera.
 */
package worms;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import mascot.Camera;
import mascot.RenderObject;

public final class Beam extends RenderObject {
    public int height;
    public int length;
    public int thickness;
    public int angle;

    public Beam(Camera cam, int offsetX, int offsetY, int offsetZ, int thickness, int height, int length) {
        super(cam, null, 67110960, 0, 0, 0);
        primitiveCount = 1;
        // Each Beam adds its primitive to Game.primitiveTotal when built.
        Game.primitiveTotal += primitiveCount;
        this.vertices = new int[primitiveCount * 4 * 3];
        this.height = height;
        this.length = length;
        this.thickness = thickness;
        colors = new int[]{0xFFFF99};
        polyIndices = new int[1];
        uvs = new int[1];
        int w = thickness >> 1;
        vertices[0] = -length;
        vertices[1] = height;
        vertices[2] = 0;
        vertices[3] = -w;
        vertices[4] = 0;
        vertices[5] = 0;
        vertices[6] = w;
        vertices[7] = 0;
        vertices[8] = 0;
        vertices[9] = -length + (thickness << 1);
        vertices[10] = height;
        vertices[11] = 0;
        setOffset(offsetX, offsetY, offsetZ);
    }

    /**
     * t is in 1/1024 steps. t = 1024 restores the built size. With length 100 and height 150, t =
     * 512 puts the top at x = -50, y = 75. t = 0 flattens the top onto y = 0, beside the base.
     */
    public final void scale(int t) {
        int l = length * t >> 10;
        int h = height * t >> 10;
        vertices[0] = -l;
        vertices[1] = h;
        vertices[9] = -l + (thickness << 1);
        vertices[10] = h;
    }

    public final void render(Graphics3D g3d) {
        viewTrans.setIdentity();
        rotTrans.setIdentity();
        viewTrans.lookAt(Camera.eyePos, Camera.centerPos, Camera.upVector);
        modelTrans.set(4096, 0, 0, offsetX, 0, 4096, 0, offsetY, 0, 0, 4096, offsetZ);
        rotTrans.rotationY(angle);
        modelTrans.mul(rotTrans);
        combinedTrans.mul(viewTrans, modelTrans);
        layout.setAffineTrans(combinedTrans);
        g3d.renderPrimitives(texture, 0, 0, layout, Game.effect, attributes, primitiveCount, vertices, polyIndices, uvs, colors);
    }
}
