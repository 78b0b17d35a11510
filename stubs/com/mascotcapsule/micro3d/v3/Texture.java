/*
 * Stand-in for the phone's MascotCapsule Micro3D v3 renderer: reads the named texture resource
 * and fails when it is missing, as the phone's would.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Texture {
    public final int length;

    public Texture(String name, boolean forModel) throws IOException {
        InputStream in = Texture.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("texture not found: " + name);
        }
        int n = 0;
        while (in.read() >= 0) {
            n++;
        }
        in.close();
        length = n;
    }
}
