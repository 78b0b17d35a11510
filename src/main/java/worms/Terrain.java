/*
 * Keeps a 48-segment strip of ground, from world x -3072 to 3072, and renders it as one textured
 * mesh with three quads per segment. The mesh vertex heights are the store that heightAt and
 * heightOf read for ground height. loadLevel fills types and heights record by record through
 * setType and setHeight, and later edits such as scorch, transitionRange and setHeight rewrite the
 * same vertex and UV arrays, with setSegmentQuad choosing texture tiles from cached slopes. Static
 * arrays indexed by segment hold state shared with other classes: blocked flags, props, a doubly
 * linked object list with a worm count, a marker sprite and animation events. The constructor must
 * run before any static height query, and setOrientation must run before any map drawing because
 * it creates the images.
 */
package worms;

import com.mascotcapsule.micro3d.v3.Texture;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mascot.Camera;
import mascot.CharSprite;
import mascot.RenderObject;

public final class Terrain extends RenderObject {

	// pairs of (body colour, top colour) per segment type
	public static final int PALETTE[] = new int[]{
		0xcc6633,
		0x669900,
		0x996666,
		0x669900,
		0x445ffd,
		0x1c38dc,
		0xcc6633,
		0x164101,
		0xcc6633,
		0x2b5c03
	};

	/**
	 * Set by the constructor; heightAt and heightOf read its vertices, so they fail if no Terrain
	 * has been built.
	 */
	public static Terrain instance;
	/**
	 * Type per segment; setType writes it, and the same value selects the drawMap palette pair
	 * (type * 2 and type * 2 + 1).
	 */
	public static byte[] segmentTypes = new byte[48];
	/**
	 * Set by loadLevel for records of type 1, which are then stored as type 0; drawMap paints
	 * blocked type-0 segments with the type-1 colours.
	 */
	public static boolean[] blocked = new boolean[48];
	/**
	 * Three bytes per event: segment index, top-face tile variant (cycles 9 to 11) and body tile
	 * variant (cycles 12 to 14).
	 */
	public static byte[] events = new byte[14 * 3];
	public static int eventCount;
	/**
	 * Counts calls to tickEvents so that the animation advances on every third call only.
	 */
	public static int tickCounter;
	public static Ticker[] tickers;
	/**
	 * Head of each segment's object list; sibling links forward, parent links back, and the head's
	 * parent is null.
	 */
	public static RenderObject[] objectLists = new RenderObject[48];
	/**
	 * Counts only the objects linked with isWorm set; getWorms sizes its array from this value.
	 */
	public static byte[] objectCounts = new byte[48];
	/**
	 * Cached result of computeSlope per segment; slopeAt reads this cache and does not recompute
	 * it.
	 */
	public static byte[] slopes = new byte[48];
	/**
	 * Filled by setHeight as the height minus the segment's right-edge top vertex at the time of
	 * that call.
	 */
	public static short[] offsets = new short[48];
	/**
	 * A prop that spans several segments is stored in each of those entries (see placeProp).
	 */
	public static Cell[] props = new Cell[48];
	/**
	 * Minimap size in pixels: 2 pixels per segment (96) by 20 pixels, swapped when the layout is
	 * vertical.
	 */
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * One sprite per segment, placed at the segment centre when the segment becomes type 3.
	 */
	public static CharSprite[] sprites = new CharSprite[48];
	/**
	 * baseImage holds the terrain and props only; minimapImage gets a fresh copy of it each frame,
	 * with markers drawn on top.
	 */
	static private Image baseImage;
	static private Image minimapImage;
	static private Graphics baseGraphics;
	static private Graphics minimapGraphics;

	public Terrain(Camera camera, Texture texture, int segmentWidth, int segmentCount, int worldDepth, int tileWidth, int tileHeight, int textureSize) {
		super(camera, texture, 67121152, tileWidth, tileHeight, textureSize);

		// Each of the 48 CharSprites is created up front, so that scorch and loadLevel only move
		// an existing sprite.
		for (int i = 48; --i >= 0;) {
			sprites[i] = new CharSprite(camera, Game.textures[7], 96, 128, 0, 0, 0, 50, 32, 32, 256, false, 48, 128, true);
		}

		instance = this;
		tickers = new Ticker[12];
		for (int i = 12; --i >= 0;) {
			tickers[i] = new Ticker(this);
		}

		// three quads per segment: two front faces and the top face
		primitiveCount = segmentCount * 3;
		Game.primitiveTotal += primitiveCount;
		vertices = new int[primitiveCount * 4 * 3];
		uvs = new int[primitiveCount * 4 * 2];
		int vertexPos = 0;
		int uvPos = 0;
		tilesPerRow = textureSize / tileWidth;
		int tile = 0;
		int halfTile = tileWidth >> 1;

		for (int i = 0; i < segmentCount; i++) {
			// Segments start at x = -3072 and lie side by side, so a segmentWidth of 128 covers
			// -3072 to 3072 over 48 segments.
			int x = i * segmentWidth - 3072;
			int tx = 0 % tilesPerRow;
			int ty = 0 / tilesPerRow;
			int u0, u1;

			// The front faces use half of tile 0, alternating halves: with tileWidth 64, even
			// segments sample u 0 to 32 and odd segments sample u 32 to 64.
			if ((i & 1) == 0) {
				u0 = tx * tileWidth;
				u1 = (tx + 1) * tileWidth - halfTile;
			} else {
				u0 = (tx + 1) * tileWidth - halfTile;
				u1 = (tx + 1) * tileWidth;
			}

			// The V range is inset by one texel at the top and bottom so that sampling stays
			// inside the tile row.
			int v0 = ty * tileHeight + 1;
			int v1 = (ty + 1) * tileHeight - 1;

			// Both front quads start flat between y 0 and 200; setHeight later moves their shared
			// edge to height - 40 and their tops to the surface height.
			vertices[vertexPos++] = x;
			vertices[vertexPos++] = 0;
			vertices[vertexPos++] = 0;
			vertices[vertexPos++] = x;
			vertices[vertexPos++] = 200;
			vertices[vertexPos++] = 0;
			vertices[vertexPos++] = x + segmentWidth;
			vertices[vertexPos++] = 200;
			vertices[vertexPos++] = 0;
			vertices[vertexPos++] = x + segmentWidth;
			vertices[vertexPos++] = 0;
			vertices[vertexPos++] = 0;

			uvs[uvPos++] = u0;
			uvs[uvPos++] = v1;
			uvs[uvPos++] = u0;
			uvs[uvPos++] = v0;
			uvs[uvPos++] = u1;
			uvs[uvPos++] = v0;
			uvs[uvPos++] = u1;
			uvs[uvPos++] = v1;

			tx = 0 % tilesPerRow;
			ty = 0 / tilesPerRow;
			int u2;
			int u3;
			if ((i & 1) == 0) {
				u2 = tx * tileWidth;
				u3 = (tx + 1) * tileWidth - halfTile;
			} else {
				u2 = (tx + 1) * tileWidth - halfTile;
				u3 = (tx + 1) * tileWidth;
			}
			int v2 = ty * tileHeight + 1;
			int v3 = (ty + 1) * tileHeight - 1;

			vertices[vertexPos++] = x;
			vertices[vertexPos++] = 0;
			vertices[vertexPos++] = 0;
			vertices[vertexPos++] = x;
			vertices[vertexPos++] = 200;
			vertices[vertexPos++] = 0;
			vertices[vertexPos++] = x + segmentWidth;
			vertices[vertexPos++] = 200;
			vertices[vertexPos++] = 0;
			vertices[vertexPos++] = x + segmentWidth;
			vertices[vertexPos++] = 0;
			vertices[vertexPos++] = 0;

			uvs[uvPos++] = u2;
			uvs[uvPos++] = v3;
			uvs[uvPos++] = u2;
			uvs[uvPos++] = v2;
			uvs[uvPos++] = u3;
			uvs[uvPos++] = v2;
			uvs[uvPos++] = u3;
			uvs[uvPos++] = v3;

			// The top face uses tile 1 and lies at y 200, reaching back from z 0 to -worldDepth.
			tx = 1 % tilesPerRow;
			ty = 1 / tilesPerRow;
			
			vertices[vertexPos++] = x;
			vertices[vertexPos++] = 200;
			vertices[vertexPos++] = 0;
			vertices[vertexPos++] = x;
			vertices[vertexPos++] = 200;
			vertices[vertexPos++] = -worldDepth;
			vertices[vertexPos++] = x + segmentWidth;
			vertices[vertexPos++] = 200;
			vertices[vertexPos++] = -worldDepth;
			vertices[vertexPos++] = x + segmentWidth;
			vertices[vertexPos++] = 200;
			vertices[vertexPos++] = 0;
			uvs[uvPos++] = tx * tileWidth + 1;
			uvs[uvPos++] = (ty + 1) * tileHeight - 1;
			uvs[uvPos++] = tx * tileWidth + 1;
			uvs[uvPos++] = ty * tileHeight + 1;
			uvs[uvPos++] = (tx + 1) * tileWidth - 1;
			uvs[uvPos++] = ty * tileHeight + 1;
			uvs[uvPos++] = (tx + 1) * tileWidth - 1;
			uvs[uvPos++] = (ty + 1) * tileHeight - 1;
		}

		// polyIndices and colors refer to the same 14-int array.
		polyIndices = colors = new int[14];
		setOffset(0, 0, 0);
	}

	/**
	 * Checks a segment together with its left neighbour. Segment 5, for example, is free only if
	 * neither 4 nor 5 is blocked, neither is type 2 and neither holds a prop. An index of 48 is
	 * treated as 47.
	 */
	public static final boolean isFree(int segment) {
		if (segment == 48) {
			segment--;
		}
		if (blocked[segment] || (segment > 0 && blocked[segment - 1]) || typeAt(segment) == 2 || segment > 0 && typeAt(segment - 1) == 2) {
			return false;
		} else if (getProp(segment) != null || (segment > 0 && getProp(segment - 1) != null)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Swaps the minimap dimensions and the camera up axis for the chosen layout. It then recreates
	 * both images and redraws the base map, so any props drawn earlier are not redrawn.
	 */
	public static final void setOrientation(boolean horizontal) {
		Game.horizontal = horizontal;
		if (Game.horizontal) {
			mapWidth = 96;
			mapHeight = 20;
			Camera.setUpVector(0, 4096, 0);
		} else {
			mapWidth = 20;
			mapHeight = 96;
			Camera.setUpVector(4096, 0, 0);
		}
		// Both references are dropped before the new images are allocated, so the old images can
		// be collected first.
		baseImage = null;
		System.gc();
		minimapImage = null;
		System.gc();
		baseImage = Image.createImage(mapWidth, mapHeight);
		baseGraphics = baseImage.getGraphics();
		minimapImage = Image.createImage(mapWidth, mapHeight);
		minimapGraphics = minimapImage.getGraphics();
		drawMap();
	}

	public static final Image renderMinimap() {
		// Each call starts from the static base map and overdraws the markers.
		minimapGraphics.drawImage(baseImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		int wormCount = Game.wormCount;

		for (int i = wormCount; --i >= 0;) {
			Worm worm;

			if(!(worm = Game.worms[i]).active) {
				continue;
			}
			// Side 0 is drawn light blue and every other side red.
			if (worm.side == 0) {
				minimapGraphics.setColor(0x66CCFF);
			} else {
				minimapGraphics.setColor(0xFF3333);
			}

			int cell = worm.terrainIndex;
			// Ground height at 100 units per pixel, raised by 2 so the 2x2 marker sits on the
			// surface: offsetY 1000 gives y = 20 - 10 - 2 = 8.
			int y = 20 - (worm.offsetY / 100) - 2;

			if (Game.horizontal) {
				minimapGraphics.fillRect(cell * 2, y, 2, 2);
			} else {
				// In the vertical layout segment indices grow upward: y is (47 - cell) * 2.
				minimapGraphics.fillRect(y, (47 - cell) * 2, 2, 2);
			}
		}

		minimapGraphics.setColor(0xffff00);

		for (int i = 12; --i >= 0;) {
			Crate crate;
			
			if(!(crate = Game.crates[i]).landed) {
				continue;
			}

			int cell = crate.cell;
			int y = 20 - (crate.offsetY / 100) - 2;

			if (Game.horizontal) {
				minimapGraphics.fillRect(cell * 2, y, 2, 2);
			} else {
				minimapGraphics.fillRect(y, (47 - cell) * 2, 2, 2);
			}
		}

		// Two lines mark the camera's leftScreen and rightScreen segment columns, mirrored (96 - 2
		// * column) in the vertical layout.
		minimapGraphics.setColor(0xffff00);
		
		if (Game.horizontal) {
			minimapGraphics.drawLine(Camera.leftScreen * 2, 0, Camera.leftScreen * 2, 20);
			minimapGraphics.drawLine(Camera.rightScreen * 2, 0, Camera.rightScreen * 2, 20);
		} else {
			minimapGraphics.drawLine(0, 96 - (Camera.leftScreen * 2), 20, 96 - (Camera.leftScreen * 2));
			minimapGraphics.drawLine(0, 96 - (Camera.rightScreen * 2), 20, 96 - (Camera.rightScreen * 2));
		}
		return minimapImage;
	}

	/**
	 * Returns the first Crate in the segment's list, or null if there is none.
	 */
	public static final Crate findCrate(int terrainIndex) {
		RenderObject object = objectLists[terrainIndex];
		
		for (; object != null; object = object.sibling) {
			if (object instanceof Crate) {
				return (Crate) object;
			}
		}

		return null;
	}

	/**
	 * Returns null when the segment's worm count is zero. Otherwise the array is sized from
	 * objectCounts, and if the list holds fewer worms than that count the trailing entries stay
	 * null.
	 */
	public static final Worm[] getWorms(int terrainIndex) {
		byte wormCount;
		if ((wormCount = objectCounts[terrainIndex]) == 0) {
			return null;
		} else if (wormCount < 0) {
			System.out.println("** HUGE LINKED LIST PROBLEM - wormCount is " + wormCount);
		}
		Worm[] worms = new Worm[wormCount];
		RenderObject object = objectLists[terrainIndex];
		int index = 0;

		for (; object != null; object = object.sibling) {
			if (object instanceof Worm) {
				if (index == worms.length) {
					return worms;
				}
				worms[index++] = (Worm) object;
			}
		}

		return worms;
	}

	/**
	 * Removes the object from the segment's list and decrements the worm count when isWorm is set.
	 * The call does nothing when the index is out of range, when the object is a worm in game mode
	 * 1, or when the object is not in the list.
	 */
	public static final void unlink(RenderObject object, int index, boolean isWorm) {
		if (index < 0 || index >= 48) {
			return;
		} else if (object instanceof Worm && Game.gameMode == 1) {
			return;
		}
		RenderObject current;
		if ((current = objectLists[index]) == null) {
			return;
		}
		// If the head is removed, the next object becomes the head and its back link is cleared.
		if (current == object) {
			objectLists[index] = current.sibling;
			if (objectLists[index] != null) {
				objectLists[index].parent = null;
			}
			if (isWorm) {
				objectCounts[index]--;
			}
			object.parent = null;
			object.sibling = null;
			return;
		}
		// Walks forward until the object is found; reaching the end of the list returns without
		// changes.
		do {
			if (current == null) {
				return;
			}
		} while ((current = current.sibling) != object);
		// Splices the object out through its back link, then clears its own links so it can be
		// linked again.
		object.parent.sibling = object.sibling;
		if (object.sibling != null) {
			object.sibling.parent = object.parent;
		}
		object.sibling = null;
		object.parent = null;
		if (isWorm) {
			objectCounts[index]--;
		}
	}

	/**
	 * Appends at the tail, so the head keeps its position. The object's own sibling is not reset
	 * here, so it must come in detached, as unlink leaves it. Worms are skipped in game mode 1,
	 * which matches unlink.
	 */
	public static final void link(RenderObject object, int terrainIndex, boolean isWorm) {
		if (terrainIndex < 0 || terrainIndex >= 48) {
			return;
		}
		RenderObject tail = objectLists[terrainIndex];
		
		if (object instanceof Worm && Game.gameMode == 1) {
			return;
		}
		if (isWorm) {
			objectCounts[terrainIndex]++;
		}
		if (tail == null) {
			objectLists[terrainIndex] = object;
			return;
		}
		RenderObject next;
		
		while (true) {
			if ((next = tail.sibling) == null) {
				tail.sibling = object;
				object.parent = tail;
				return;
			}
			tail = next;
		}
	}

	/**
	 * Looks up the prop of the segment containing worldX and accepts hits within 8 units of either
	 * end. A prop at offsetX 100 with width 50 matches worldX 92 through 158.
	 */
	public static final Cell propAt(int worldX) {
		if (worldX < -3072 || worldX > 3072) {
			return null;
		}
		int index;
		
		if ((index = Game.columnAt(worldX)) < 0 || index >= 48) {
			return null;
		}
		Cell prop;
		
		if ((prop = props[index]) == null) {
			return null;
		} else {
			int propX = prop.offsetX;
			int width = prop.width;
			return worldX >= propX - 8 && worldX <= propX + width + 8 ? prop : null;
		}
	}

	public static final Cell getProp(int terrainIndex) {
		if (terrainIndex < 0 || terrainIndex >= 48) {
			return null;
		}
		return props[terrainIndex];
	}

	public static final int slopeAtPos(int worldX) {
		return worldX < -3072 || worldX > 3072 ? 0 : slopeAt(Game.columnAt(worldX));
	}

	public static final int slopeAt(int segment) {
		return segment < 0 || segment >= 48 ? 0 : slopes[segment];
	}

	/**
	 * Slope from the left and right surface heights across a run of 128, given by
	 * Game.angleBetween minus 90 and stored as a byte. Other code compares its absolute value with
	 * 65.
	 */
	private static int computeSlope(int segment) {
		int leftHeight = heightOf(segment);
		int rightHeight = heightOf(segment + 1);
		slopes[segment] = (byte) (Game.angleBetween(0, leftHeight, 128, rightHeight) - 90);
		return slopes[segment];
	}

	/**
	 * Redraws the base minimap. Each segment is a column 2 pixels wide whose height is heightOf /
	 * 100 pixels: 1200 gives 12 pixels drawn from y 8 to 20, capped by a 2-pixel band in the top
	 * colour.
	 */
	public static final void drawMap() {
		int height;

		baseGraphics.setColor(0);
		baseGraphics.fillRect(0, 0, mapWidth, mapHeight);

		for (int x = 0; x < 48; x++) {
			int type = typeAt(x);

			if (type == 0 && blocked[x]) {
				type = 1;
			}

			height = (heightOf(x) / 100);

			if (Game.horizontal) {
				baseGraphics.setColor(PALETTE[type << 1]);
				baseGraphics.fillRect(x * 2, 20 - height, 2, height);
				baseGraphics.setColor(PALETTE[(type << 1) + 1]);
				baseGraphics.fillRect(x * 2, 20 - height, 2, 2);
			} else {
				baseGraphics.setColor(PALETTE[type << 1]);
				baseGraphics.fillRect(20 - height, (47 - x) * 2, height, 2);
				baseGraphics.setColor(PALETTE[(type << 1) + 1]);
				baseGraphics.fillRect(20 - height, (47 - x) * 2, 2, 2);
			}
		}
	}

	/**
	 * The stream holds an int (record bytes plus one), one skipped byte, then records of 3 bytes:
	 * one skipped byte, a height byte h stored as (20 - h) * 100, and a type. A leading int of 148
	 * gives 49 records, where record 48 only sets the right edge of segment 47. Any exception is
	 * printed and loading stops at that point.
	 */
	public final void loadLevel(DataInputStream in) {
		try {
			reset();
			int dataSize = in.readInt() - 1;
			in.readByte();

			for (int i = 0; i < dataSize / 3; i++) {
				in.readByte();
				int surfaceHeight = 20 - in.readByte();
				byte segmentType = in.readByte();
				if (i > 48) {
					continue;
				} else if (i < 48) {
					if (segmentType == 1) {
						blocked[i] = true;
						segmentType = 0;
					} else {
						blocked[i] = false;
					}
				}
				// Type 3 first gets the type-0 quads, because setType for type 3 replaces only the
				// top face and the front quads would otherwise keep stale tiles.
				if (segmentType == 3) {
					setType(i, 0);
					int startX = (i * 128 - 3072 + 64);
					// This y is provisional: setHeight for this record and the next recomputes
					// sprites[i].offsetY through heightAt.
					sprites[i].setOffset(startX, heightAt(startX), -100);
				}
				setType(i, segmentType);
				setHeight(i, surfaceHeight * 100);
				if (segmentType == 2) {
					addEvent(i);
				}
			}
			
			// Top faces are chosen again once every height is known, because variant 1 depends on
			// the right neighbour's height, which was not yet set during the first pass.
			for (int i = 0; i < 48; i++) {
				if (segmentTypes[i] == 0) {
					setSegmentQuad(i, 2, 1);
				} else if (segmentTypes[i] == 3) {
					setSegmentQuad(i, 2, 5);
				}
			}
			drawMap();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public final void updateTickers() {
		tickEvents();
		for (int i = 12; --i >= 0;) {
			Ticker ticker;
			
			if ((ticker = tickers[i]).active) {
				ticker.tick();
			}
		}
	}

	/**
	 * Adds a 3-byte event at the end of the list. Only type-2 segments get the starting variants 9
	 * and 12; for other types those two bytes keep their previous contents.
	 */
	public final void addEvent(int segment) {
		int idx = (eventCount++) * 3;
		switch (segmentTypes[segment]) {
			case 2: {
				events[idx + 1] = 9;
				events[idx + 2] = 12;
			}
		}
		events[idx] = (byte) segment;
	}

	/**
	 * Turns the segment under worldX into type 3 and places its sprite at the segment centre,
	 * unless the slope is 65 or more in magnitude or the segment is type 2. debrisKind 2, or 0
	 * when the segment is not converted, is passed to the particles.
	 */
	public final void scorch(int worldX, int worldY, int terrainIndex, boolean withDebris) {
		int segment;
		
		if ((segment = Game.columnAt(worldX)) < 0 || segment >= 48) {
			return;
		}
		int debrisKind = 2;
		// Only slopes under 65 on segments other than type 2 convert to type 3. debrisKind 2 or 0
		// is passed on to the particles.
		if (Math.abs(slopeAt(segment)) < 65 && typeAt(segment) != 2) {
			setType(segment, 3);
			int startX = 128 * segment - 3072 + 64;
			sprites[segment].setOffset(startX, heightAt(startX), -100);
		} else {
			debrisKind = 0;
		}
		if (withDebris) {
			Game.spawnParticles(10, debrisKind, worldX, worldY, -10, 10, 10, 50, true, true);
		}
	}

	/**
	 * Clears only the entry at terrainIndex and blacks out a 6-pixel-tall strip ending at the
	 * prop's height, covering the 4-pixel marker drawn by placeProp.
	 */
	public static final void removeProp(int terrainIndex, Cell prop) {
		baseGraphics.setColor(0);
		props[terrainIndex] = null;
		int baseY = 20 - prop.offsetY / 100;

		if (Game.horizontal) {
			baseGraphics.fillRect(terrainIndex * 2, baseY - 4 - 2, 2, 6);
		} else {
			baseGraphics.fillRect(baseY - 4 - 2, (48 - terrainIndex) * 2, 6, 2);
		}
	}

	public static final void placeProp(int terrainIndex, Cell prop, int propType) {
		if (prop.type == 7) {
			baseGraphics.setColor(0x8a837e);
		} else if (propType == 0) {
			baseGraphics.setColor(0x66ff);
		} else {
			baseGraphics.setColor(0x990000);
		}

		// entry 5 of the 12 per prop type is its width in segments
		for (int i = terrainIndex; i < terrainIndex + Cell.entryData[prop.type * 12 + 5]; i++) {
			props[i] = prop;
			int baseY = 20 - heightOf(i) / 100;
			if (Game.horizontal) {
				baseGraphics.fillRect(i * 2, baseY - 4, 2, 4);
			} else {
				baseGraphics.fillRect(baseY - 4, (48 - i) * 2, 4, 2);
			}
		}
	}

	/**
	 * Clears tickers, events, props and object lists only; types, blocked flags and heights stay
	 * until loadLevel overwrites them.
	 */
	public final void reset() {
		for (int i = 12; --i >= 0;) {
			tickers[i].active = false;
		}
		eventCount = 0;
		for (int i = 48; --i >= 0;) {
			props[i] = null;
			objectCounts[i] = 0;
			objectLists[i] = null;
		}
	}

	/**
	 * Starts the first idle ticker found, scanning from index 11 down; if all 12 tickers are
	 * active, the change is dropped.
	 */
	public final void onHeightChange(int startIndex, int amount) {
		System.out.println("height change at " + startIndex);
		for (int i = 12; --i >= 0;) {
			Ticker t;
			if (!(t = tickers[i]).active) {
				t.start(startIndex, amount);
				return;
			}
		}
	}

	public final void tickEvents() {
		// The counter goes 1, 2, 3 over three calls; only the third call advances the frames and
		// resets it to 0.
		tickCounter++;
		if (tickCounter <= 2) {
			return;
		}
		tickCounter = 0;
		for (int i = eventCount; --i >= 0;) {
			int idx = i * 3;
			byte segmentIndex = events[idx];
			events[idx + 1]++;
			events[idx + 2]++;

			// The top face cycles through 9, 10 and 11, and the body front through 12, 13 and 14.
			// The top strip is set to 15 each time, which picks a random row.
			switch (events[idx + 1]) {
				case 12:
					events[idx + 1] = 9;
					break;
			}
			switch (events[idx + 2]) {
				case 15:
					events[idx + 2] = 12;
					break;
			}

			setSegmentQuad(segmentIndex, 2, events[idx + 1]);
			setSegmentQuad(segmentIndex, 1, 15);
			setSegmentQuad(segmentIndex, 0, events[idx + 2]);
		}
	}

	/**
	 * Linear interpolation along the top edge of the segment's top-strip quad. With left 1000,
	 * right 1256 and worldX -3008 (frac 64), the result is 1000 + 64 * 256 / 128 = 1128. Positions
	 * outside the range, and worldX 3072 itself, return 0.
	 */
	public static final int heightAt(int worldX) {
		if (worldX < -3072 || worldX > 3072) {
			return 0;
		}
		int localX = worldX + 3072;
		int segment;

		if((segment = localX / 128) >= 48) {
			return 0;
		}

		// interpolate between the left and right top vertices of the segment
		int vBase = segment * 12 * 3;
		int v0 = instance.vertices[vBase + 16];
		int v2;
		int diff = (v2 = instance.vertices[vBase + 19]) - v0;
		int frac = localX % 128;
		v0 += (frac * diff) / 128;
		return v0;
	}

	/**
	 * Returns the left surface height of a segment, or for 48 the right edge of segment 47 (vertex
	 * int 47 * 36 + 19 = 1711); other indices give 0.
	 */
	public static final int heightOf(int segment) {
		if (segment < 0 || segment > 48) {
			return 0;
		}
		if (segment >= 48) {
			return instance.vertices[1711];
		}
		return instance.vertices[(segment * 12 * 3) + 16];
	}

	/**
	 * Out-of-range indices report type 5 and index 48 reports segment 47's type, so callers can
	 * test segment + 1 without bounds checks.
	 */
	public static final int typeAt(int segment) {
		if (segment < 0 || segment > 48) {
			return 5;
		}
		if (segment == 48) {
			return segmentTypes[47];
		}
		return segmentTypes[segment];
	}

	public static final int typeAtPos(int worldX) {
		if (worldX < -3072 || worldX > 3072) {
			return 5;
		}
		int terrainIndex = Game.columnAt(worldX);
		return segmentTypes[terrainIndex];
	}

	/**
	 * Type 0 draws its body with tile 8, or tile 0 when blocked. Types 3 and 4 change only the top
	 * face, so the front quads keep their tiles. Other types are stored without changing any
	 * tiles.
	 */
	public final void setType(int segment, int type) {
		if (segment >= 48 || segment < 0) {
			return;
		}
		segmentTypes[segment] = (byte) type;
		switch (type) {
			case 0: {
				if (blocked[segment]) {
					setSegmentQuad(segment, 2, 1);
					setSegmentQuad(segment, 1, -1);
					setSegmentQuad(segment, 0, 0);
					break;
				}
				setSegmentQuad(segment, 2, 1);
				setSegmentQuad(segment, 1, -1);
				setSegmentQuad(segment, 0, 8);
				break;
			}
			case 2: {
				setSegmentQuad(segment, 2, 9);
				setSegmentQuad(segment, 1, 15);
				setSegmentQuad(segment, 0, 12);
				break;
			}
			case 3: {
				setSegmentQuad(segment, 2, 5);
				break;
			}
			case 4: {
				setSegmentQuad(segment, 2, 6);
				break;
			}
		}
	}

	/**
	 * Sets the surface height at the left edge of segment and the right edge of segment - 1. The
	 * body quad spans up to height - 40, the top strip spans height - 40 to height, and the top
	 * face lies at height. Segment 48 moves only the right edge of segment 47.
	 */
	public final void setHeight(int segment, int height) {
		int vIdx = segment * 12 * 3;
		int bottomHeight = height - 40;

		// left edge of this segment
		if (segment < 48) {
			vertices[vIdx + 4] = bottomHeight;
			vertices[vIdx + 13] = bottomHeight;
			vertices[vIdx + 16] = vertices[vIdx + 25] = vertices[vIdx + 28] = height;
		}
		// right edge of the previous segment
		if (segment > 0) {
			vertices[vIdx - 5] = height;
			vertices[vIdx - 2] = height;
			vertices[vIdx - 17] = height;
			vertices[vIdx - 14] = vertices[vIdx - 29] = bottomHeight;
		}
		// The previous segment's slope has just changed, so a type-0 neighbour steeper than 65
		// gets tile 7 on both its top face and top strip.
		if (segment > 0 && segmentTypes[segment - 1] == 0) {
			if (Math.abs(computeSlope(segment - 1)) > 65) {
				setSegmentQuad(segment - 1, 2, 7);
				setSegmentQuad(segment - 1, 1, 7);
			} else {
				setSegmentQuad(segment - 1, 2, 1);
			}
		}
		if (segment < 48) {
			byte segmentType;
			if ((segmentType = segmentTypes[segment]) == 0) {
				setSegmentQuad(segment, 2, 1);
			} else if (segmentType == 3) {
				setSegmentQuad(segment, 2, 5);
			} else if (segmentType == 4) {
				setSegmentQuad(segment, 2, 6);
			}
		}
		// The slope is recomputed for both segments whose edges moved.
		if (segment < 48) {
			computeSlope(segment);
			offsets[segment] = (short) -(vertices[vIdx + 19] - height);
		}
		if (segment > 0) {
			computeSlope(segment - 1);
		}
		// Covers segments segment - 1 and segment: their sprites, crates and worms are moved onto
		// the new surface, and worms in state 12 start falling.
		for (int i = segment - 1; i < segment + 1; i++) {
			if (i < 0 || i >= 48) {
				continue;
			}
			sprites[i].offsetY = heightAt(sprites[i].offsetX);

			for (RenderObject object = objectLists[i]; object != null; object = object.sibling) {
				if (object instanceof Crate) {
					((Crate)object).snapToGround();
				} else if (object instanceof Worm) {
					Worm worm;
					
					if ((worm = (Worm) object).state == 12) {
						System.out.println("snapped grave");
						worm.startDeadFall();
					}
					worm.tilt = slopeAt(i);
					worm.checkSlopeLimit();
				}
			}
		}
		int startX = segment * 128 - 3072;
		Camera.expandBounds(startX, height + 100, startX, height);
	}

	/**
	 * Steps each segment in [startIndex, endIndex) one stage back: type 3 becomes 4 and type 4
	 * becomes 0. Two calls return a scorched segment to plain ground.
	 */
	public final void transitionRange(int startIndex, int endIndex) {
		for (int i = startIndex; i < endIndex; i++) {
			byte segmentType;
			
			if ((segmentType = segmentTypes[i]) == 3) {
				setType(i, 4);
			} else if (segmentType == 4) {
				setType(i, 0);
			}
		}
	}

	/**
	 * Writes the UVs of one quad, where quadBase 0 is the body front, 1 the top strip and 2 the
	 * top face, and quadVariant is a texture tile index read row by row. Variant 1 becomes 7 when
	 * the slope exceeds 65, and otherwise becomes 2 when the ground rises or 3 when it falls.
	 * Segment 47 never gets 2 or 3.
	 */
	public final void setSegmentQuad(int segment, int quadBase, int quadVariant) {
		int quadSelect = quadVariant;
		
		if (quadSelect == 1) {
			if (Math.abs(computeSlope(segment)) > 65) {
				quadSelect = 7;
			} else {
				int height0 = heightOf(segment);
				int height1;
				if (segment < 47) {
					if ((height1 = heightOf(segment + 1)) > height0) {
						quadSelect = 2;
					} else if (height1 < height0) {
						quadSelect = 3;
					}
				}
			}
		} else if (quadSelect == 5 || quadSelect == 6) {
			if (Math.abs(computeSlope(segment)) > 65) {
				quadSelect = 7;
			}
		}
		int v0 = 0;
		int v1 = cellHeight;
		int base = segment * 24;
		int uBase = base + 8 * quadBase;
		int u = quadSelect % tilesPerRow;
		int v = quadSelect / tilesPerRow;

		// The variants below change the sampled rows within the tile: -1 on the strip uses rows 56
		// to 64 of tile (3, 3), 15 starts at a random multiple of 8, 7 on the strip puts v0 above
		// v1 so the rows are sampled in reverse, and 8 on the top face samples only the first 32
		// rows.
		if (quadSelect == -1 && quadBase == 1) {
			v = 3;
			u = 3;
			v0 = 56;
			v1 = 64;
		} else if (quadSelect == 15) {
			v0 = Game.random(7) * 8;
			v1 = 8;
		} else if (quadSelect == 7 && quadBase == 1) {
			v0 = 8;
			v1 = 0;
		} else if (quadSelect == 8 && quadBase == 2) {
			v1 = 32;
		}
		// Each corner is inset by one texel so that sampling does not spill into neighbouring
		// tiles.
		uvs[uBase++] = u * cellWidth + 1;
		uvs[uBase++] = v * cellHeight + v1 - 1;
		uvs[uBase++] = u * cellWidth + 1;
		uvs[uBase++] = v * cellHeight + v0 + 1;
		uvs[uBase++] = (u + 1) * cellWidth - 1;
		uvs[uBase++] = v * cellHeight + v0 + 1;
		uvs[uBase++] = (u + 1) * cellWidth - 1;
		uvs[uBase] = v * cellHeight + v1 - 1;
	}
}
