/* Stand-in for the phone's MascotCapsule Micro3D v3 renderer: the shading settings of a draw. */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
}
