/*
 * Stand-in for the phone's MascotCapsule Micro3D v3 renderer. It draws nothing: it only checks
 * that calls are bound to a target and counts the primitives handed to it.
 */
package com.mascotcapsule.micro3d.v3;

public class Graphics3D {
    public Object target;
    public int primitivesDrawn;

    public void bind(Object graphics) {
        target = graphics;
    }

    public void release(Object graphics) {
        target = null;
    }

    public void flush() {
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect, int command, int count, int[] vertices, int[] normals, int[] uvs, int[] colors) {
        if (target == null) {
            throw new IllegalStateException("Graphics3D is not bound");
        }
        primitivesDrawn += count;
    }
}
