/*
 * Base for drawable pieces: it holds the primitive arrays, the texture sheet's cell layout and the
 * matrices used for drawing. The constructor sets a perspective with near 1 and far 4096 and the
 * screen center at 88, 110, and stores the given camera in a static field shared by all instances.
 * render rebuilds the view on each call from Camera's static eye, center and up vectors.
 */
package mascot;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import worms.Game;

public abstract class RenderObject
{
  public RenderObject parent;
  public RenderObject sibling;

  public int primitiveCount;
  public int attributes;
  public int[] vertices;
  public int[] polyIndices;
  public int[] uvs;
  public int[] colors;
  public Texture texture;

  public static Camera camera;

  public int offsetX;
  public int offsetY;
  public int offsetZ;
  public int cellWidth;
  public int cellHeight;
  public int textureWidth;
  public int tilesPerRow;

  public FigureLayout layout;
  public AffineTrans viewTrans;
  public AffineTrans modelTrans;
  public AffineTrans combinedTrans;
  public AffineTrans rotTrans;

  public RenderObject(Camera c, Texture tex, int attrs, int cw, int ch, int textureWidth)
  {
    camera = c;
    texture = tex;
    cellWidth = cw;
    cellHeight = ch;
    this.textureWidth = textureWidth;
    attributes = attrs;
    layout = new FigureLayout();
    layout.setPerspective(1, 4096, Game.fieldOfView);
    layout.setCenter(88, 110);
    modelTrans = new AffineTrans();
    viewTrans = new AffineTrans();
    combinedTrans = new AffineTrans();
    rotTrans = new AffineTrans();
  }

  /**
   * Changes the sheet that frame cells are cut from; UVs already set are not recomputed.
   */
  public final void setGrid(Texture tex, int cw, int ch, int textureWidth)
  {
    texture = tex;
    cellWidth = cw;
    cellHeight = ch;
    this.textureWidth = textureWidth;
  }

  public final void setOffset(int nx, int ny, int nz)
  {
    offsetX = nx;
    offsetY = ny;
    offsetZ = nz;
  }

  public void render(Graphics3D g)
  {
    viewTrans.setIdentity();
    rotTrans.setIdentity();
    viewTrans.lookAt(Camera.eyePos, Camera.centerPos, Camera.upVector);
    modelTrans.set(4096, 0, 0, offsetX, 0, 4096, 0, offsetY, 0, 0, 4096, offsetZ);
    // rotTrans is the identity here, so the combined transform is the view times a plain
    // translation.
    rotTrans.mul(modelTrans);
    combinedTrans.mul(viewTrans, rotTrans);
    layout.setAffineTrans(combinedTrans);
    g.renderPrimitives(texture, 0, 0, layout, Game.effect, attributes, primitiveCount, vertices, polyIndices, uvs, colors);
  }
}
