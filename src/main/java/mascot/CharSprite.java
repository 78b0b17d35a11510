/*
 * One textured quad drawn in 3D. The constructor sizes its vertex and UV arrays for a single
 * primitive and adds it to Game.primitiveTotal, setQuad places the corners around an anchor point,
 * and setFrame picks a cell from a texture sheet laid out in rows. When animated, the sprite sits
 * at the ground height for its x and tilts to the terrain slope as setOffsetX moves it. render
 * combines a model matrix from the offset and angle with the camera's lookAt view.
 */
package mascot;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import worms.Game;
import worms.Terrain;

public class CharSprite extends RenderObject
{
  public int halfHeight;

  public int halfWidth;

  public int angle;

  public int currentFrame;

  public boolean animated;

  public boolean wrapLeft;

  public boolean wrapRight;

  public CharSprite(Camera c, Texture tex, int w, int h, int x, int y, int z, int frame, int cw, int ch, int textureWidth, boolean animate, int qx, int qy, boolean blend)
  {
    // The attribute pair matches setFlags, chosen by the blend flag.
    super(c, tex, blend ? 67121200 : 67121168, cw, ch, textureWidth);
    animated = animate;
    primitiveCount = 1;
    Game.primitiveTotal += primitiveCount;
    // Four corners of three coordinates each, with two UV values per corner below, for the single
    // quad.
    vertices = new int[primitiveCount * 4 * 3];
    colors = new int[1];
    polyIndices = new int[1];
    uvs = new int[primitiveCount * 4 * 2];
    setQuad(w, h, qx, qy);
    offsetX = x;
    offsetY = y;
    offsetZ = z;
    if (animate)
    {
      applyOffset();
    }
    setFrame(frame, false);
  }

  /**
   * Cycles through startFrame..endFrame, wrapping back to startFrame after endFrame.
   */
  public final void advanceFrame(int startFrame, int endFrame, boolean flip)
  {
    currentFrame++;
    if (currentFrame > endFrame)
    {
      currentFrame = startFrame;
    }
    setFrame(currentFrame, flip);
  }

  /**
   * The anchor (qx, qy) is measured from the left and top and becomes the origin, with y growing
   * upward, so a 32 by 32 quad anchored at 0, 0 spans x 0..32 and y -32..0. The corners run
   * top-left, bottom-left, bottom-right, top-right, matching the UV order.
   */
  public final void setQuad(int w, int h, int qx, int qy)
  {
    halfHeight = h >> 1;
    halfWidth = w >> 1;
    int l = -qx;
    int r = w - qx;
    int t = qy;
    int b = -(h - qy);
    vertices[0] = l;
    vertices[1] = t;
    vertices[2] = 0;
    vertices[3] = l;
    vertices[4] = b;
    vertices[5] = 0;
    vertices[6] = r;
    vertices[7] = b;
    vertices[8] = 0;
    vertices[9] = r;
    vertices[10] = t;
    vertices[11] = 0;
  }

  /**
   * Swapping left and right mirrors the image horizontally.
   */
  public final void setUv(Texture tex, int srcLeft, int srcTop, int srcRight, int srcBottom, boolean flip)
  {
    texture = tex;
    if (flip)
    {
      int tx = srcRight;
      srcRight = srcLeft;
      srcLeft = tx;
    }
    uvs[0] = srcLeft;
    uvs[1] = srcTop;
    uvs[2] = srcLeft;
    uvs[3] = srcBottom;
    uvs[4] = srcRight;
    uvs[5] = srcBottom;
    uvs[6] = srcRight;
    uvs[7] = srcTop;
  }

  public void setFrame(int newFrame, boolean flip)
  {
    currentFrame = newFrame;
    // textureWidth is in pixels, so this gives columns. A width of 16 cells puts
    // frame 17 at column 1, row 1.
    int cols = textureWidth / cellWidth;
    int col = newFrame % cols;
    int row = newFrame / cols;
    int left = col * cellWidth;
    int top = row * cellHeight;
    // Right and bottom edges are inclusive, one less than where the next cell starts.
    int right = (col + 1) * cellWidth - 1;
    int bottom = (row + 1) * cellHeight - 1;
    if (flip)
    {
      int tx = left;
      left = right;
      right = tx;
    }
    uvs[0] = left;
    uvs[1] = top;
    uvs[2] = left;
    uvs[3] = bottom;
    uvs[4] = right;
    uvs[5] = bottom;
    uvs[6] = right;
    uvs[7] = top;
  }

  public final void setOffsetX(int nx)
  {
    offsetX = nx;
    if (animated)
    {
      applyOffset();
      updateRotation();
    }
  }

  /**
   * The x offset maps to a 128-wide terrain column counted from -3072; past column 47 the sprite
   * is left flat.
   */
  public final void updateRotation()
  {
    int tile;
    if ((tile = (offsetX + 3072) / 128) > 47)
    {
      setAngle(0);
      return;
    }
    // Tilt the sprite to the slope of the terrain tile beneath it.
    int center = Terrain.heightOf(tile);
    // Subtracting 90 from each angleBetween result gives the slopes to the right, to the left and
    // two columns right; near the right edge the last falls back to the right slope.
    int right = Game.angleBetween(0, center, 128, Terrain.heightOf(tile + 1)) - 90;
    int left = Game.angleBetween(0, Terrain.heightOf(tile - 1), 128, center) - 90;
    int farRight = 0;
    if (tile < 46)
    {
      farRight = Game.angleBetween(0, center, 128, Terrain.heightOf(tile + 2)) - 90;
    }
    else
    {
      farRight = right;
    }
    // Within 32 of a column's left edge, with wrapLeft set, the angle blends from halfway between
    // the left and right slopes toward the right one: with left 10, right 20 and frac 16, that is
    // 10 + 5 + 2 = 17, times 11 is 187. Near the right edge, with wrapRight set, it blends from
    // the right slope toward the far-right one.
    int frac = (offsetX + 3072) % 128;
    if (frac <= 32 && wrapLeft || frac >= 96 && wrapRight)
    {
      if (frac <= 32)
      {
        int smooth = (right - left) / 2;
        setAngle((left + smooth + frac * smooth / 32) * 11);
      }
      else if (frac >= 96)
      {
        frac -= 96;
        int smooth = (farRight - right) / 2;
        setAngle((right + frac * smooth / 32) * 11);
      }
      return;
    }
    setAngle(right * 11);
  }

  /**
   * Puts the sprite on the ground at its x and keeps offsetZ.
   */
  public final void applyOffset()
  {
    setOffset(offsetX, Game.groundHeight(offsetX, 0), offsetZ);
  }

  public void setAngle(int newAngle)
  {
    angle = newAngle;
  }

  public final void setFlags(boolean blend)
  {
    if (blend)
    {
      attributes = 67121200;
    }
    else
    {
      attributes = 67121168;
    }
  }

  /**
   * Unlike RenderObject.render, the rotation about z is applied before the offset, so the quad
   * turns around its anchor.
   */
  public void render(Graphics3D g)
  {
    viewTrans.setIdentity();
    rotTrans.setIdentity();
    viewTrans.lookAt(Camera.eyePos, Camera.centerPos, Camera.upVector);
    modelTrans.set(4096, 0, 0, offsetX, 0, 4096, 0, offsetY, 0, 0, 4096, offsetZ);
    rotTrans.rotationZ(angle);
    modelTrans.mul(rotTrans);
    combinedTrans.mul(viewTrans, modelTrans);
    layout.setAffineTrans(combinedTrans);
    g.renderPrimitives(texture, 0, 0, layout, Game.effect, attributes, primitiveCount, vertices, polyIndices, uvs, colors);
  }
}
