/*
 * Draws a row of flat quads, one per bar, that widen in height from left to right and fill only up
 * to a given level along x. setLevel rewrites every vertex for a level. render places the quads at
 * the offset, turned about Z by angle, as seen from the shared Camera eye position.
 */
package worms;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import mascot.Camera;
import mascot.RenderObject;

public final class BarGraph extends RenderObject {
    public static final int[] barColors = {0xFFFF66, 0xFFC750, 0xFF5322, 0xFF0000};

    public int barWidth;
    public int baseY;
    public int range;
    public int totalWidth;
    public int angle;

    /**
     * range is the rise in full height from the first bar's start to the last bar's end. The
     * vertex array holds four xyz corners per bar.
     */
    public BarGraph(Camera cam, int barWidth, int baseY, int topY, int count, boolean showOutline) {
        super(cam, null, 67110912 | (showOutline ? 32 : 0), 0, 0, 0);
        this.barWidth = barWidth;
        this.baseY = baseY;
        this.range = topY - baseY;
        this.totalWidth = barWidth * count;
        primitiveCount = count;
        this.vertices = new int[primitiveCount * 4 * 3];
        this.colors = barColors;
        this.polyIndices = new int[1];
        this.uvs = new int[1];
    }

    public final void setLevel(int value) {
        int id = 0;
        for (int i = 0; i < primitiveCount; i++) {
            int startX = i * barWidth;
            int endX = (i + 1) * barWidth;
            // Clamping both ends to value cuts the bar that contains the level and collapses every
            // later bar to zero width at x = value. Example: barWidth 10, count 4, baseY 8 and
            // topY 24 give totalWidth 40 and range 16; setLevel(25) leaves bar 2 spanning 20 to 25
            // and bar 3 spanning 25 to 25.
            if (startX > value) {
                startX = value;
            }
            if (endX > value) {
                endX = value;
            }

            // Half height grows linearly along the bar.
            int h0 = baseY + (startX * range / totalWidth) >> 1;
            // In both lines the shift applies to the whole sum, so in the example bar 2 gets h0 =
            // (8 + 8) >> 1 = 8 and h1 = (8 + 10) >> 1 = 9.
            int h1 = baseY + (endX * range / totalWidth) >> 1;

            int y0 = -h0;
            int y1 = h0;
            int y2 = -h1;
            int y3 = h1;

            vertices[id++] = startX;
            vertices[id++] = y0;
            vertices[id++] = 0;
            vertices[id++] = startX;
            vertices[id++] = y1;
            vertices[id++] = 0;
            vertices[id++] = endX;
            vertices[id++] = y3;
            vertices[id++] = 0;
            vertices[id++] = endX;
            vertices[id++] = y2;
            vertices[id++] = 0;
        }
    }

    public final void render(Graphics3D g3d) {
        viewTrans.setIdentity();
        rotTrans.setIdentity();
        viewTrans.lookAt(Camera.eyePos, Camera.centerPos, Camera.upVector);
        // 4096 is this API's fixed-point 1.0, so the model matrix is a pure translation.
        // Multiplying the Z rotation in on the right turns the quads about their own origin.
        modelTrans.set(4096, 0, 0, offsetX, 0, 4096, 0, offsetY, 0, 0, 4096, offsetZ);
        rotTrans.rotationZ(angle);
        modelTrans.mul(rotTrans);
        combinedTrans.mul(viewTrans, modelTrans);
        layout.setAffineTrans(combinedTrans);
        g3d.renderPrimitives(texture, 0, 0, layout, Game.effect, attributes, primitiveCount, vertices, polyIndices, uvs, colors);
    }
}
