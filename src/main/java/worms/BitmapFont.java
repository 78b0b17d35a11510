package worms;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** A bitmap font class */
public final class BitmapFont
{
	public int format;
	public static int letterSpacing = 1,lineHeight,spaceWidth;
	private Image[] glyphImages;
    private short[] glyphX;
    private short[] glyphY;
	private byte[] glyphAdvance;
	private byte[] glyphOffset;
    /**
     * Glyph lookup uses 16 buckets chosen by the low 4 bits of the char, each a flat list of
     * (char, glyph index) pairs.
     */
    private int[][] glyphBuckets = new int[16][];
	private static int alignMask = (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM);
	public static int orientation = 0;

	private int textColor; // current text colour
	private int backColor; // current background colour
	private Font font;
	Image buffer;

	/**
	 * Create a bitmap font object
	 * @param path the relative path to the bitmap font resource
	 * @param orientation 1 is rotated by 90 degrees
	 **/
	public BitmapFont(String path,int orientation)
	{
		// letterSpacing is static, so this sets the gap for every font, not just this one: glyphs
		// sit one pixel closer than their advance.
		letterSpacing = -1;
		load(path,orientation);
	}

	/**
	 * Load a bitmap font
	 * @param path the relative path to the bitmap font resource
	 * @param orientation 1 is rotated by 90 degrees
	 **/
	public final void load(String path,int orientation) {
		// set the orientation
		BitmapFont.orientation = orientation;
		// load the bitmap font resource
		try {
			// lineHeight, spaceWidth and orientation are static too, so the font loaded last sets
			// them for all instances.
			DataInputStream in=new DataInputStream(this.getClass().getResourceAsStream(path));
			// read the format
			format=in.read();
			// read the column count (only for format 0)
			int columns=0;
			if(format==0)
				columns=in.readByte();
			// read the cell width
			int cellw=in.readByte();
			// read the cell height
			lineHeight=in.readByte();
			// calculate the width of a space
			spaceWidth=cellw>>1;
			// Format 2 draws with the system font, each turned glyph through a buffer one cell in size.
			if(format==2) {
				font=Font.getDefaultFont();
				buffer=Image.createImage(cellw,lineHeight);
			}
			// read the glyphs
			char[] glyphs=in.readUTF().toCharArray();
			int len=glyphs.length;
			// create the glyph x and y lookup arrays
			if(format==0) {
                glyphX=new short[len];
                glyphY=new short[len];
			}
			// create the glyph hash buckets
			int[] bucketSizes=new int[16];
			// The first pass counts glyphs per bucket so each bucket gets exactly two ints per
			// glyph and never has to grow.
			for(int i=0;i<len;i++)
			    bucketSizes[glyphs[i]&15]++;
			for(int i=16;--i>=0;) {
			    glyphBuckets[i]=new int[bucketSizes[i]<<1];
			}
			// add the glyphs to the font
            int[] bucketIndex=new int[16];
			for(int i=0;i<len;i++) {
				char ch=glyphs[i];
				if(format==0) {
                    // Sheet position of glyph i: with 10 columns and cellw 8, glyph 13 sits at x
                    // 24, one lineHeight down.
                    glyphX[i]=(short)((i%columns)*cellw);
                    glyphY[i]=(short)((i/columns)*lineHeight);
                }
                // add to hash
                int index=ch&15;
                int[] bucket=glyphBuckets[index];
                int j=bucketIndex[index];
                bucket[j]=ch;
                bucket[j+1]=i;
                bucketIndex[index]+=2;
			}
			// read the advance for each glyph
			glyphAdvance=new byte[len];
			// The advance table follows the glyph string, one signed byte per glyph in the same
			// order; format 1 then adds an offset table and images, each prefixed by its int
			// length.
			in.readFully(glyphAdvance);
			// read the offset for each glyph (only for format 1)
			if(format==1) {
				glyphOffset=new byte[len];
				in.readFully(glyphOffset);
			}
			// create the glyph images (only for format 1)
            if(format==1) {
                glyphImages=new Image[len];
    			for(int i=0;i<len;i++) {
    				// read the size of the data
    				int length=in.readInt();
    				byte[] data=new byte[length];
    				// read the image
    				in.readFully(data);
    				// create the image
    				glyphImages[i]=Image.createImage(data,0,data.length);
    			}
            }
            in.close();
		}
		catch(Exception e) {
			e.printStackTrace();
			// Any read or image error, a missing resource included, surfaces as an
			// IllegalArgumentException with no message.
			throw new IllegalArgumentException();				
		}
	}

	/** Return the line height **/
	public final int getLineHeight() {
		return lineHeight;
	}

	/**
	 * Wrap text according to the max. width
	 * @param text the text
	 * @param maxRowWidth the maximum row width
	 * @return an array of strings
	 **/
	public final String[] wrapText(String text,int maxRowWidth)
	{
		// The row array starts with room for 30 rows, grows by 5 when full and is trimmed before
		// returning.
		String[] rows=new String[30];
		int rowsFound=0;
		int allocatedRows=30;
		char[] chars = text.toCharArray();
		int index=0;
		int row1 = 0, row2=0;
		int wordWidth=0;
		char glyph;
		int rowWidth=0;
		int lastGlyphWidth=0;
		boolean end=false;
		boolean isNewRow=false;
		boolean forceNewRow=false;
		boolean controlCode=false;
		// row2 is where the current row starts and row1 where it breaks; each row is chars[row2,
		// row1).
		while(!end) {
			// At the end of the text the rest becomes the last row, unless a break already moved
			// row2 past the end.
			if(index==chars.length) {
				end=true;
				row1=index;
				isNewRow=true;
				// no text left for a last row
				if(row2>index)
					isNewRow=false;
			}
			else {
				glyph=chars[index];
				// The previous char was a backslash: after "\n" the next row starts past the 'n',
				// and any other char forces a row break there.
				if(controlCode) {
					// 'n' means new row
					if(glyph=='n') {
						row2=index+1;
					}
					// any other glyph forces a row break
					else {
						isNewRow=true;
						forceNewRow=true;
						row1=index+1;
						row2=index-1;
						wordWidth=0;
					}
					controlCode=false;
				}
				// a line feed ends the row
				else if(glyph=='\n') {
					isNewRow=true;
					row1=index;
					wordWidth=0;
				}
				else if(glyph=='\\') {
					controlCode=true;
					// A backslash breaks the row if text precedes it in the row or it starts "\n";
					// the two chars are read literally, not as a Java escape.
					if((row2<index)||(index+1<chars.length&&chars[index+1]=='n')) {
						isNewRow=true;
						row1=index;
						wordWidth=0;
					}
				}
				else if(glyph==' ') {
					rowWidth+=spaceWidth;
					row1=index;
					wordWidth=0;
					lastGlyphWidth=0;
				}
				else {
					lastGlyphWidth=charWidth(glyph)+letterSpacing;
					wordWidth+=lastGlyphWidth;
					rowWidth+=lastGlyphWidth;
					// Overflowing the width breaks at the last space seen, which row1 holds.
					if(rowWidth>=maxRowWidth)
						isNewRow=true;
				}
			}
			// create new rows
			if(isNewRow) {
				if(rowsFound>=allocatedRows) {
					allocatedRows+=5;
					String[] rowsCopy=new String[allocatedRows];
					System.arraycopy(rows,0,rowsCopy,0,rows.length);
					rows=rowsCopy;
				}
				boolean emptyRow;
				// With no space since the row began, the row is cut at the current glyph,
				// splitting the word.
				if(emptyRow=(row1<=row2))
					row1=index;
				rows[rowsFound]=new String(chars,row2,row1-row2);
				// the next row starts after the break
				if(!emptyRow&&!forceNewRow) {
					row2=row1+1;
					rowWidth=wordWidth;
				}
				// the next row starts at the break
				else {
					// Cut mid-word or forced, the next row starts with the current glyph and its
					// width.
					row2=row1;
					rowWidth=lastGlyphWidth;
				}
				isNewRow=false;
				forceNewRow=false;
				rowsFound++;
			}
			index++;
		}
		// create new rows array to match the found rows
		String[] rowsCopy=new String[rowsFound];
		System.arraycopy(rows,0,rowsCopy,0,rowsFound);
		return rowsCopy;
	}

	/** Measure the text width **/
	public final int measureWidth(String text) {
		if(format==2)
			return (textSize(font,text));
		else
			return(measureChars(text.toCharArray(),0,text.length()));
	}

	/**
	 * Measure the width of a number of chars starting at index ofs
	 * @param chars the chars to measure
	 * @param ofs start at index
	 * @param len number of glyphs
	 * @return the width
	 **/
	public final int measureChars(char[] chars,int ofs,int len) {
		if(format==2)
			return textSize(font,new String(chars,ofs,len));
		int width = 0;
		char glyph;
		// calculate the length
		for(int i=len;--i>=0;) {
			glyph=chars[ofs];
			// advance
			width+=charWidth(glyph);
			// add space between letters
			if((glyph!=' ')&&(i!=0))
				width+=letterSpacing;
			ofs++;
		}
		return width;
	}

	/** Return the width of char 'glyph' **/
	public final int charWidth(char glyph) {
		if(format==2)
			return font.charWidth(glyph);
		else {
            // handle spaces
			if(glyph==' ')
				return spaceWidth;
            // find glyph
            int index=findGlyph(glyph);
            // glyph not found
            if(index==-1)
                return 0;
            return(glyphAdvance[index]);
		}
	}
	
	/** find the index of glyph 'c' (or -1) **/
	private final int findGlyph(int c) {
		// The bucket is scanned from its end, so for a char listed twice the later glyph wins; -1
		// when absent.
		int index=-1;
		// get bucket for current glyph
		int[] bucket=glyphBuckets[c&15];
		// search bucket
		for(int i=bucket.length-2;i>=0;i-=2) {
			// stop if glyph was found
			if(bucket[i]==c) {
				index=bucket[i+1];
				break;
			}
		}
		return index;
	}

	/** Draw text **/
	public final void drawText(Graphics g,String text,int x,int y,int align,boolean vertical,int textColor,int backColor) {
		// store the colours
		if(textColor!=-1)
			this.textColor=textColor;
		// Passing -1 for either colour keeps the one stored by an earlier call.
		if(backColor!=-1)
			this.backColor=backColor;
		// get the text
		char chars[]=text.toCharArray();
		// align the text
		if((align&alignMask)>0) {
			int width=measureChars(chars,0,chars.length);
			if((align&Graphics.RIGHT)>0) {
				// Rotated text runs toward smaller y, so right or centre alignment moves the start
				// down the screen instead of left.
				if(orientation == 1)
					y+=width;
				else
					x-=width;
			}
			else if((align&Graphics.HCENTER)>0)
				if(orientation == 1)
					y+=width>>1;
				else
					x-=width>>1;
			if((align&Graphics.BOTTOM)>0)
				if(orientation == 1)
					x-=lineHeight;
				else
					y-=lineHeight;
			else if((align&Graphics.VCENTER)>0)
				if(orientation == 1)
					x-=lineHeight>>1;
				else
					y-=lineHeight>>1;
		}
		// draw the text
		char glyph;
		int width,glyphoffset;
		Image img=null;
		int length=chars.length;
		int transform=0;
		// Only formats 1 and 2 draw. Format 2 at orientation 0 uses the system font directly;
		// otherwise it falls through to the per-glyph path.
		switch(format) {
			// system font
			case 2:
				if(orientation==0) {
					g.setFont(font);
					g.setColor(this.textColor);
					for(int i=0;i<chars.length;i++) {
						glyph=chars[i];
						if(glyph==' ')
							x+=spaceWidth;
						else {
							g.drawChar(glyph,x,y,Graphics.TOP|Graphics.LEFT);
							x+=font.charWidth(glyph)+letterSpacing;
						}
					}
					break;
				}
				// other orientations are drawn glyph by glyph through the buffer
			// image glyphs
			case 1:
				// loop through the text
				align=Graphics.TOP|Graphics.LEFT;
				transform=0;
				if(orientation == 1) {
					// The bottom-left anchor keeps each rotated glyph's base at y as the text
					// climbs.
					align=Graphics.BOTTOM|Graphics.LEFT;
					// rotated by 270 degrees
					transform=Sprite.TRANS_ROT270;
				}
				length=chars.length;
				for(int i=0;i<length;i++) {
					// get current glyph
					glyph=chars[i];
					// space is drawn as paddings
					if(format==1&&glyph==' ') {
						if(orientation == 1) 
							y-=spaceWidth;
						else
							x+=spaceWidth;
						continue;
					}
					// retrieve an image for the current glyph
					img=null;
					glyphoffset=0;
					if(this.format==1) {
						// find index of glyph
						int index=findGlyph(glyph);
						if(index==-1)
							continue;
						// get image offset and advance
						glyphoffset=glyphOffset[index];
						width=glyphAdvance[index];
						// get image
						img=glyphImages[index];
					}
					else {
						// Spaces reach here only in format 2; this width plus letterSpacing
						// advances exactly spaceWidth.
						if(glyph==' ')
							width=spaceWidth-letterSpacing;
						else
							width=charWidth(glyph);
						// Each system-font glyph is rendered into buffer, which must already exist
						// and fit a glyph, then blitted with the rotation.
						Graphics bg=buffer.getGraphics();
						bg.setColor(this.backColor);
						bg.fillRect(0,0,buffer.getWidth(),buffer.getHeight());
						if(glyph!=' ') {
    						bg.setColor(this.textColor);
    						bg.setFont(font);
    						bg.drawChar(glyph,0,0,Graphics.TOP|Graphics.LEFT);
						}
					}
					// adjust the glyph x and y according to the image offset
					int sourceX,sourceY;
					// The image offset shifts across the line of text, so it applies to x when
					// rotated.
					if(orientation == 1) {
						sourceX=x+glyphoffset;
						sourceY=y;
					}
					else {
						sourceX=x;
						sourceY=y+glyphoffset;
					}
					// draw the image
					if(this.format==2) {
						g.drawRegion(buffer,0,0,buffer.getWidth(),buffer.getHeight(),transform,sourceX,sourceY,align);
					}
					else
						g.drawRegion(img,0,0,img.getWidth(),img.getHeight(),transform,sourceX,sourceY,align);
					// advance to next glyph
					if(orientation == 1)
						y-=(width+letterSpacing);
					else
						x+=(width+letterSpacing);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Unlike measureChars, this adds letterSpacing after every non-space glyph including the last,
	 * using the shared static values.
	 */
	public final static int textSize(Font f, String text)
	{
		int width=0;
		char glyph;
		char chars[]=text.toCharArray();
		for(int i=0;i<chars.length;i++) {
			glyph=chars[i];
			if(glyph==' ')
				width+=spaceWidth;
			else
				width+=f.charWidth(glyph)+letterSpacing;
		}
		return width;
	}
}
