/*
 * A row of glyph sprites that shows a string. setText maps each character to a frame in a
 * 16-cell-wide glyph sheet and places it after the glyphs already there, draw spaces the glyphs 28
 * apart from a start point, and render draws the first count sprites. Call reset between strings,
 * because setText adds to count rather than replacing it.
 */
package mascot;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class TextLabel
{
  public int count;

  public int offset;

  public int mode;

  public CharSprite[] sprites;

  public boolean useAltCharset;

  public TextLabel(Camera c, Texture tex, boolean alt, int cw, int ch, int capacity)
  {
    useAltCharset = alt;
    // Each glyph sheet is 16 cells wide.
    sprites = new CharSprite[capacity];
    int i = capacity;
    while (--i >= 0)
    {
      sprites[i] = new CharSprite(c, tex, 32, 32, 0, 0, 0, 0, cw, ch, cw * 16, false, 0, 0, false);
    }
  }

  public final void reset()
  {
    count = 0;
    offset = 0;
  }

  public final void render(Graphics3D g)
  {
    int i = count;
    while (--i >= 0)
    {
      sprites[i].render(g);
    }
  }

  public final int measure(String text)
  {
    int w = 0;
    for (int i = 0; i < text.length(); i++)
    {
      w += 28;
    }
    return w;
  }

  public final void draw(int cx, int cy, int z)
  {
    if (mode == 1)
    {
      cx -= offset;
    }
    for (int i = 0; i < count; i++)
    {
      sprites[i].setOffset(cx, cy, z);
      cx += 28;
    }
  }

  public final void setText(String text, int m)
  {
    mode = m;
    if (mode == 1)
    {
      offset = measure(text) >> 1;
    }
    for (int i = 0; i < text.length(); i++)
    {
      CharSprite sprite = sprites[count++];
      // Characters are offset by 38 or 48 to get the frame index, so in the default set '0' is
      // frame 0.
      int ch = text.charAt(i);
      if (useAltCharset)
      {
        ch -= 38;
      }
      else
      {
        ch -= 48;
      }
      sprite.setFrame(ch, false);
    }
  }
}
