/*
 * Holds a segment as a start point and a direction, caching its squared length and the normal
 * (-dy, dx). intersect finds where two such segments cross using integer arithmetic.
 */
package worms;

public final class Segment2D {
    public int x;
    public int y;
    public int dx;
    public int dy;
    public int normalX;
    public int normalY;
    public int lengthSq;

    public Segment2D(int x0, int y0, int dx, int dy) {
        set(x0, y0, dx, dy);
    }

    public final void set(int x, int y, int dx, int dy) {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        lengthSq = dx * dx + dy * dy;
        normalX = -dy;
        normalY = dx;
    }

    // Returns the crossing point with the other segment, or null if they do not cross.
    public final int[] intersect(Segment2D other) {
        int adx = other.dx;
        int ady = other.dy;
        int bdx = dx;
        int bdy = dy;
        boolean negated = false;
        int denom = bdx * ady - bdy * adx;
        if (denom < 0) {
            denom = -denom;
            negated = true;
        }
        if (denom == 0) {
            return null;
        }

        // u / denom and v / denom are the fractions along this segment and the other, and both
        // must lie in [0, 1]. Example: this (0, 0, 10, 0) and other (5, -5, 0, 10) give denom 100
        // and u = v = 50, so the result is (5, 0).
        int ox = other.x - x;
        int oy = y - other.y;
        int u = adx * oy + ady * ox;
        if (negated) {
            u = -u;
        }
        if (u < 0 || u > denom) {
            return null;
        }

        int v = bdx * oy + bdy * ox;
        if (negated) {
            v = -v;
        }
        if (v < 0 || v > denom) {
            return null;
        }

        int ix = x + (u * bdx / denom);
        int iy = y + (u * bdy / denom);
        return new int[]{ix, iy};
    }
}
