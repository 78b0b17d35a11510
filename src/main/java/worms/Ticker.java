package worms;

public final class Ticker {

    public int column;
    public int value;
    public int step;
    public int remaining;
    public boolean active;
    public static Terrain terrain;

    public Ticker(Terrain terrain0) {
        terrain = terrain0;
        active = false;
    }

    public final void start(int targetHeight, int newHeight) {
        column = targetHeight;
        value = Terrain.heightOf(column);
        remaining = 10;
        // Integer division: the column moves in 10 equal steps, so newHeight 25 gives step 2 and
        // ends 20 higher.
        step = newHeight / 10;
        active = true;
    }

    public final void tick() {
        remaining--;
        value += step;
        terrain.setHeight(column, value);
        if (remaining == 0) {
            active = false;
        }
    }
}
