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

    public final void start(int targetColumn, int rise) {
        column = targetColumn;
        value = Terrain.heightOf(column);
        remaining = 10;
        // Integer division: the column moves in 10 equal steps, so a rise of 25 gives step 2 and
        // ends 20 higher.
        step = rise / 10;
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
