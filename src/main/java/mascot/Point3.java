/*
 * Mutable holder for three integer coordinates.
 */
package mascot;

public final class Point3
{
  public int x;

  public int y;

  public int z;

  public Point3(int xx, int yy, int zz)
  {
    x = xx;
    y = yy;
    z = zz;
  }
}
