/*
 * Models a buildable fortification as a five-faced textured mesh on a 48-column terrain, where
 * each column is 128 units wide and a column's screen X is column * 128 - 3072. setup builds the
 * geometry and texture coordinates, then setColumn places the cell and calls evaluateSite, which
 * tests the site and writes the base height into the cell; moveColumn shifts it while it is being
 * placed. Damage arrives through applyDamage or takeDamage. In game mode 1 the host subtracts
 * health at once and enqueues a health message; otherwise points collect in damage, and render
 * drains one per frame. destroy starts a 20-frame countdown in render, after which an explosion is
 * triggered and fall lowers the mesh on every later frame.
 */
package worms;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import mascot.Camera;
import mascot.Point3;
import mascot.RenderObject;
import mascot.TextLabel;

// Fortification
public final class Cell extends RenderObject {

    /* Static Globals */

    static public final int  DATA_COUNT = 12,
                             HEALTH = 6;

    /**
     * Tile size passed for both dimensions in every setGrid call here, always together with 256.
     */
    static private final int GRID_SIZE = 64;
    
    /**
     * Holds twelve values per type and nine rows, read as entryData[type * 12 + param] through
     * getEntry. Only the HEALTH column (index 6) is read in this class, so type 3 starts with 500
     * health, and types 7 and 8 start with 0, which also keeps their health bar hidden in render.
     */
    static public final int[] entryData = {
         100, 100, 200, 100, 100,   1,  30,   2,   1,   2,  0,     4,
         170, 170, 170, 130, 170,   2,  50,  12,  13,  12,  0,     4,
         180, 180, 180, 130, 180,   2,  75,   8,   9,   8, 11,     4,
         200, 200, 200, 130, 200,   2, 500,   5,   6,   5, 15,     4,
         150, 150, 192, 130, 150,   2,  50,   5,   3,   5, 15,     4,
         150, 150, 150, 130, 150,   2,  50,   5,  10,   5, 15,     4,
         150, 150, 150, 130, 150,   2,  50,  12,   7,  12, 15,    14,
          80,  80, 400, 130,   0,   1,   0,   4,   0,   4,  1,     1,
         150, 150, 250, 130,   0,   2,   0,   2,   1,   2,  0,     4 };

    /**
     * Offsets of the y coordinate of every raised vertex in the layout face * 12 + vertex * 3 + 1
     * that setup writes, for example 19 = 1 * 12 + 2 * 3 + 1. They cover the two BASE_HEIGHT
     * corners of each side face and all four corners of the top and main faces. The ground corners
     * at y 0 are left out, so fall squashes the mesh onto its footprint.
     */
    static public final int[] vertexIndices = {

        4, 19, 40, 16, 31, 43, 58, 37,  7, 28, 46, 49, 55, 52  };

    // Number of vertex coordinates lowered while the cell falls
    static public final int FALL_VERTEX_COUNT = vertexIndices.length;

    /**
     * Offsets of the v coordinate of corners 0 and 3 of the three side faces in the uvs layout
     * face * 8 + corner * 2 + 1, for example 9 = 1 * 8 + 0 * 2 + 1. fall rewrites these entries,
     * taking entries i and i + 1 from face i >> 1.
     */
    static public final int[] faceIndices = {

        1, 7, 9, 15, 17, 23  };

    static public final int FACE_INDEX_COUNT = faceIndices.length;


    /* Fields */

    public int  width,
                span,
                baseX,
                height,
                type,
                length,
                column,
                health,
                initialHeight,
                screenX,
                deathTimer,
                damage,
                side,
                owner;

    /**
     * Shows health as a zero-padded number. It is created once in the constructor, moved by setup
     * and setColumn, filled by setHealth, and rendered only while health is above 0.
     */
    public TextLabel  healthBar;

    /**
     * evaluateSite writes placeable and overhanging for the current site. setup sets settled, fall
     * clears it, and render drains pending damage only while it holds. destroyed switches render
     * to the countdown and fall path.
     */
    public boolean  placeable,
                    settled,
                    destroyed,
                    overhanging;

    // Texture row of each face
    public int[]  heights;


    /* Constructors */

    public Cell( final int owner, final Camera CAMERA, final Texture TEXTURE,
                 final int CELL_WIDTH, final int CELL_HEIGHT, final int TEXTURE_WIDTH ) {

        // Starts with the same attribute value that setHighlight(false) restores.
        super( CAMERA, TEXTURE, 67121168,
               CELL_WIDTH, CELL_HEIGHT, TEXTURE_WIDTH );

        // Identifies this cell in the building health messages sent from applyDamage and
        // takeDamage.
        this.owner = owner;

        // Built once per cell, so every later setup call reuses the same label.
        healthBar = new TextLabel( CAMERA, Game.textures[7],
                                   true, 16, 16, 3 );
    }


    /* Methods */

    public final void moveColumn( final int DIRN ) {

        // The local copy is changed and handed to setColumn, which stores it and repositions
        // everything.
        int column = this.column;

        // DIRN 2 moves left and 3 moves right, staying within columns 0 to 48 - length. A left
        // move is allowed only while column is at or right of the placing worm's column, and a right
        // move only while it is at or left of it. Other DIRN values do nothing.
        if ( DIRN == 2 && column > 0 && 
             ( Game.activeWorm.terrainIndex - column ) < 1 ) {

            // Example: with the worm at terrain index 10, a cell at column 10 may still step to 9.
            // From 9 the test 10 - 9 < 1 fails, so a left move can end one column past the worm.
            column--;

            setColumn( column );
        }

        else if ( DIRN == 3 && column + length < 48 && 
                  ( column - Game.activeWorm.terrainIndex ) < 1 ) {

            // The bound column + length < 48 lets the cell's last covered column reach index 47
            // and no further.
            column++;
        
            setColumn( column );
        }
    }


    // Pull down the entity when it is falling after being destroyed
    public final void fall() {

        // Each call lowers the stored height and all 14 raised y coordinates by 3 together, so the
        // drawn top follows height.
        height -= 3;

        for ( int i = FALL_VERTEX_COUNT; --i >= 0; ) {

            vertices[vertexIndices[i]] -= 3;
        }

        // Create a random debris over the cell
        if ( Game.random( 2 ) == 0 ) {
            
            Game.spawnParticles( 1, 0, offsetX + (width >> 1),
                              offsetY, -20, 20, 30, 60, 
                              true, true );
        }

        // Scales the side faces' lower v edge by the remaining height ratio. Example: with
        // cellHeight 64, initialHeight 150 and height 75, v is 32, so corners 0 and 3 map to row r
        // at r * 64 + 31 instead of r * 64 + 63. The texture is cut off with the mesh rather than
        // squashed.
        int v = height * cellHeight / initialHeight;
    
        for ( int i = FACE_INDEX_COUNT; --i >= 0; ) {

            // Uses only the first three entries of heights, which belong to the side faces.
            int h = heights[i >> 1];

            uvs[faceIndices[i]] = h * cellHeight + v - 1;
        }

        // Recomputed from screenX on every call, so the shake stays around the placed position
        // instead of building up.
        offsetX = screenX + Game.random( 10 ) - 5;

        if ( height < 1 ) {

            // Marks the end of the collapse once the top reaches the base; setup is the only place
            // that sets it true again.
            settled = false;
        }
    }


    // Set up a new wall
    public final void setup( final int TYPE, final int SIDE, 
                             final int COLUMN, final int OFFSET_Z,
                             final int WIDTH, final int DEPTH, 
                             final int BASE_X, final int BASE_Z,
                             final int LEDGE, final int BASE_HEIGHT, 
                             final int EDGE_HEIGHT, final int[] HEIGHTS,
                             final int LENGTH ) {

        // TYPE selects the entryData row and special behaviour: type 7 uses a fixed texture and
        // ignores damage, and destroying type 3 declares a winner.
        side = SIDE;
        type = TYPE;        

        width = WIDTH;
        span = LEDGE;

        baseX = BASE_X;

        height = BASE_HEIGHT;
        // Kept so fall can scale texture coordinates by height / initialHeight.
        initialHeight = height;

        column = COLUMN;
        length = LENGTH;

        offsetZ = OFFSET_Z;

        // Type 7 always uses textures[0]. Other types pick a sprite from spriteMap by team and
        // side.
        if ( TYPE == 7 ) {
            
            super.setGrid( Game.textures[0], 
                           GRID_SIZE, GRID_SIZE, 256 );
        }
        else {
            // Select image from sprite sheet
            int s = Game.spriteMap[( Game.teamIndex << 2 ) + SIDE];
            // The intact texture is textures[1 + s]; drawColumns later switches to textures[3 + s]
            // for the same s.
            super.setGrid( Game.textures[1 + s], 
                           GRID_SIZE, GRID_SIZE, 256 );
        }

        // Stores each face's texture row; it is reallocated on every setup call.
        heights = new int[5];

        // Five faces. Game.primitiveTotal grows on every setup call.
        primitiveCount = 5;
        Game.primitiveTotal += primitiveCount;

        int vi = 0; // Index for this.vertices
        int ui = 0; // Index for this.uvs

        // Each face lists four corners. The ground corners span x 0 to WIDTH and z 0 to DEPTH,
        // while the raised ones sit at BASE_HEIGHT between BASE_X and BASE_X + LEDGE, and the main
        // face rises a further EDGE_HEIGHT. The face and corner order fixes the offsets listed in
        // vertexIndices and faceIndices.
        Point3[][] faces = {

            // Side faces
            { new Point3( 0, 0, DEPTH ),
              new Point3( BASE_X, BASE_HEIGHT, BASE_Z + DEPTH ),
              new Point3( BASE_X, BASE_HEIGHT, BASE_Z ),
              new Point3( 0, 0, 0 ) },

            { new Point3( WIDTH, 0, DEPTH ),
              new Point3( BASE_X + LEDGE, BASE_HEIGHT, BASE_Z + DEPTH ),
              new Point3( BASE_X, BASE_HEIGHT, BASE_Z + DEPTH ),
              new Point3( 0, 0, DEPTH ) },

            { new Point3( WIDTH, 0, 0 ),
              new Point3( BASE_X + LEDGE, BASE_HEIGHT, BASE_Z ),
              new Point3( BASE_X + LEDGE, BASE_HEIGHT, BASE_Z + DEPTH ),
              new Point3( WIDTH, 0, DEPTH ) },

            // Top face
            { new Point3( BASE_X, BASE_HEIGHT, BASE_Z ),
              new Point3( BASE_X, BASE_HEIGHT, BASE_Z + DEPTH ),
              new Point3( BASE_X + LEDGE, BASE_HEIGHT, BASE_Z + DEPTH ),
              new Point3( BASE_X + LEDGE, BASE_HEIGHT, BASE_Z ) },

            // Main face
            { new Point3( BASE_X + LEDGE, BASE_HEIGHT, BASE_Z ),
              new Point3( BASE_X + LEDGE, 
                          BASE_HEIGHT + EDGE_HEIGHT, DEPTH ),
              new Point3( BASE_X, BASE_HEIGHT + EDGE_HEIGHT, DEPTH ),
              new Point3( BASE_X, BASE_HEIGHT, BASE_Z ) }
        };

        // Grid ( tile ) width within the texture
        int tw = textureWidth / cellWidth;

        // Get the vertex positions + texture mapping coordinates
        vertices = new int[faces.length * faces[0].length * 3];
        polyIndices = new int[1];
        // Five faces of four corners give 60 vertex entries and 40 uv entries. Face i's uvs start
        // at i << 3 and its vertices at i * 12.
        uvs = new int[faces.length * faces[0].length * 2];
        colors = new int[1];

        for ( int i = 0; i < faces.length; ++i ) {

            ui = i << 3;

            int h = HEIGHTS[i];

            // Grid column + row
            int c = h % tw;
            // Splits the tile index into column and row. Example: textureWidth 256 and cellWidth
            // 64 give tw 4, so tile 6 is column 2, row 1.
            int r = h / tw;

            // Remember the texture row of each face
            heights[i] = r;

            // Texture mapping
            uvs[ui++] = cellWidth * c + 1;
            // Each corner is inset one texel from the tile edge. Corners 0 and 3 take the larger v
            // edge, cellHeight * (r + 1) - 1, which fall later moves.
            uvs[ui++] = cellHeight * ( r + 1 ) - 1;

            uvs[ui++] = cellWidth * c + 1;
            uvs[ui++] = cellHeight * r + 1;

            uvs[ui++] = cellWidth * ( c + 1 ) - 1;
            uvs[ui++] = cellHeight * r + 1;    

            uvs[ui++] = cellWidth * ( c + 1 ) - 1;
            uvs[ui++] = cellHeight * ( r + 1 ) - 1;

            for ( int j = 0; j < faces[0].length; ++j ) {

                // Recomputed per corner, so the vertex layout is fixed at 12 entries per face,
                // whatever vi held before.
                vi = i * 12 + j * 3;

                // The short cast wraps any coordinate outside -32768 to 32767 before it is stored.
                vertices[vi++] = (short)( faces[i][j].x );
                vertices[vi++] = (short)( faces[i][j].y );
                vertices[vi++] = (short)( faces[i][j].z );
            }
        }

        // Keeps the cell inside the terrain. Example: a length-2 cell asked for at column 47 moves
        // to 46.
        if ( column + length >= 48 ) {

            column = 48 - length;
        }

        setColumn( column );

        // Resets health to the type's table value, dropping any health left from an earlier use of
        // this cell.
        setHealth( getEntry( TYPE, Cell.HEALTH ) );

        // Runs after setColumn, so it uses the offsets just computed; later moveColumn calls put
        // the label back at offsetY - 4.
        healthBar.draw( offsetX + (width >> 1), offsetY - 8, 0 );

        // Cleared so a reused cell carries no links from its earlier use.
        sibling = null;
        parent = null;

        // A fresh cell has no pending damage for render to drain.
        damage = 0;

        setHighlight( false );
        settled = true;
        destroyed = false;
    }


    // Look at the entry data for the type given
    public static final int getEntry( final int TYPE, final int PARAM ) {

        // Example: getEntry(3, HEALTH) reads entryData[3 * 12 + 6] = entryData[42] = 500. A PARAM
        // above 11 reads into the next type's row.
        return entryData[TYPE * DATA_COUNT + PARAM];
    }


    // Switch to half-blended drawing when set
    public final void setHighlight( final boolean HIGHLIGHT ) {

        if ( HIGHLIGHT ) {

            attributes = 67121200;
            return;
        }

        // Restores the value the constructor passed to RenderObject.
        attributes = 67121168;
    }


    // Level the terrain under the cell or, when building, check whether 
    // levelling it would leave too steep a step next to the cell
    public static final boolean checkSpan( final boolean BUILD, final int x, 
                                           final int length ) {

        // Becomes the return value: true means levelling would leave too steep a step. It is only
        // ever set when BUILD is true.
        boolean restore = false;

        // Find the smallest height
        int refHeight = 100000;

        // Reads length + 1 terrain points, from x through x + length inclusive; for example, x 10
        // with length 2 reads points 10, 11 and 12.
        for ( int i = x; i < x + length + 1; ++i ) {

            int h = Terrain.heightOf( i );
            
            if ( h < refHeight ) {

                refHeight = h;
            }
        }

        // The first point that is not free overrides the minimum, so the level follows an existing
        // structure rather than the lowest ground.
        for ( int i = x; i < x + length + 1; ++i ) {

            if ( !Terrain.isFree( i ) ) {

                refHeight = Terrain.heightOf( i );
                break;
            }
        }

        int[] oldHeights;
        boolean[] slopes;

        // Counts the span's points plus one neighbour on each side that exists. Example: x 10,
        // length 2 gives 5; x 0, length 2 gives 4.
        int count = length + 1;

        if ( x > 0 ) {

            count++;
        }

        if ( x + length < 48 ) {

            count++;
        }

        oldHeights = new int[count];
        slopes = new boolean[count];

        if ( BUILD ) {

            // Fills oldHeights and slopes in order over points x - 1 to x + length + 1, skipping
            // any outside 0 to 48, so n ends equal to count.
            for ( int n = 0, i = x - 1; i < x + length + 2; ++i ) {

                if ( i >= 0 && i <= 48 ) {

                    // Store the heights around the region
                    oldHeights[n] = Terrain.heightOf( i );

                    // A neighbour already sloping by more than 65 is marked, and the step check
                    // ignores the pair ending at it.
                    slopes[n++] = Math.abs( Terrain.slopeAt( i ) ) > 65;
                }
            }
        }

        for ( int i = x; i < x + length + 1; ++i ) {

            int dh = refHeight - Terrain.heightOf( i );

            if ( dh != 0 ) {

                if ( BUILD ) {

                    // Maps point i into oldHeights, shifted one place when a left neighbour was
                    // stored. Example: with x 10, point 10 goes to index 1.
                    oldHeights[i - x + (x > 0 ? 1 : 0)] = refHeight;
                }
                else {
                    
                    // Only the non-build call changes the terrain, passing the difference that
                    // brings point i to refHeight.
                    Game.landscape.onHeightChange( i, dh );
                }
            }
        }

        // Check the angle between neighbouring heights
        if ( BUILD ) {

            // Compares each adjacent pair of stored heights, 128 units apart, and measures the
            // angle's distance from 90. The first pair more than 65 away stops the scan and
            // reports a steep step.
            for ( int i = 1; i < count; ++i ) {

                if ( !slopes[i] ) {

                    int h1 = oldHeights[i - 1];
                    int h2 = oldHeights[i];

                    int a = Game.angleBetween( 0, h1, 128, h2 );
                    a = Math.abs( a - 90 );

                    if ( a > 65 ) {

                        restore = true;
                        break;
                    }
                }
            }
        }

        return restore;
    }


    // Check if the region given is empty
    public static final byte evaluateSite( final int x, final int length, 
                                           final Cell CELL ) {

        // An out-of-range site returns 0 before CELL is touched, so the cell keeps its previous
        // placeable, overhanging and offsetY.
        if ( x < 0 || x + length > 48 ) {
            
            return 0;
        }

        boolean placeable = true;
        boolean overhanging = false;

        // Becomes the cell's offsetY. For lengths other than 1 and 2, it stays 0 unless x is 47.
        int y = 0;

        int h1 = Terrain.heightOf( x );
        int t1 = Terrain.typeAt( x );

        if ( x == 47 ) {

            y = h1;
        }

        // Disallow cells on slopes
        if ( length == 1 ) {
            
            int h2 = Terrain.heightOf( x + 1 );

            // Terrain types 2, 3 and 4 at x make the site unplaceable, whatever the heights.
            boolean slope = t1 == 3 ||
                            t1 == 4 ||
                            t1 == 2;

            boolean inline = h1 == h2;

            boolean free1 = Terrain.isFree( x );
            boolean free2 = Terrain.isFree( x + 1 );

            // Since inline is false here, the h1 == h2 test cannot hold, so an overhang needs at
            // least one free point. Because types 3 and 4 also count as slope, only type 0 gives a
            // placeable overhang.
            overhanging = !inline &&
                          ( h1 == h2 || free1 || free2 ) &&
                          ( t1 == 0 ||
                            t1 == 3 ||
                            t1 == 4 );

            placeable = !slope && 
                        ( inline || overhanging );

            if ( !placeable ) {

                // Default to a flat cell
                y = h1;
            }
            else if ( !overhanging ) {

                y = h1;
            }
            else {

                // Takes the height of the first occupied point, or the lower height if both are
                // free. Example: h1 100, h2 120, with x free and x + 1 occupied, gives y 120.
                if ( !free1 ) {

                    y = h1;
                }
                else if ( !free2 ) {

                    y = h2;
                }
                else {

                    y = Math.min( h1, h2 );
                }
            }
        }
        else if ( length == 2 ) {

            if ( x >= 47 ) {

                placeable = false;
            }
            else {

                int h2 = Terrain.heightOf( x + 1 );
                int t2 = Terrain.typeAt( x + 1 );

                int h3 = Terrain.heightOf( x + 2 );

                boolean slope = t1 == 3 || 
                                t2 == 3 ||
                                t1 == 4 ||
                                t2 == 4 ||
                                t1 == 2 ||
                                t2 == 2;

                // A flat length-2 site needs all three points at one height.
                boolean inline = h1 == h2 &&
                                 h1 == h3;

                boolean free1 = Terrain.isFree( x );
                boolean free2 = Terrain.isFree( x + 1 );
                boolean free3 = Terrain.isFree( x + 2 );

                // Both covered columns must have type 0, 3 or 4. With the slope test, only type 0
                // on both remains placeable.
                overhanging = !inline &&
                              ( t1 == 0 ||
                                t1 == 3 ||
                                t1 == 4 ) &&
                              ( t2 == 0 ||
                                t2 == 3 ||
                                t2 == 4 );

                // Any two occupied points at different heights cancel the overhang. Example: x and
                // x + 2 occupied at 100 and 130 fail the third test, whatever x + 1 holds.
                if ( (!free1 && !free2) && h1 != h2 ) {

                    overhanging = false;
                }

                if ( (!free2 && !free3) && h2 != h3 ) {

                    overhanging = false;
                }

                if ( (!free1 && !free3) && h1 != h3 ) {

                    overhanging = false;
                }

                placeable = !slope && 
                            ( inline || overhanging );

                if ( !placeable ) {

                    y = h1;
                }
                else if ( !overhanging ) {

                    y = h1;
                }
                else {

                    // Uses the same priority as the length-1 case: the first occupied point wins,
                    // otherwise the lowest of the three.
                    if ( !free1 ) {
                        
                        y = h1;
                    }
                    else if ( !free2 ) {
                        
                        y = h2;
                    }
                    else if ( !free3 ) {
                        
                        y = h3;
                    }
                    else {

                        y = Math.min( Math.min( h1, h2 ), h3 );
                    }
                }
            }
        }

        // Checks only the covered columns x to x + length - 1; any prop there blocks the site.
        for ( int i = x; i < x + length; ++i ) {

            if ( Terrain.getProp( i ) != null ) {

                placeable = false;
                break;
            }
        }

        // With a null CELL only the result code is produced.
        if ( CELL != null ) {

            CELL.placeable = placeable;
            CELL.overhanging = overhanging;

            CELL.offsetY = y;
        }

        // Bit 1 means placeable, bit 2 overhanging, bit 4 steep after levelling. Example: a
        // placeable overhang with a steep step gives 7, and an overhang on a slope type gives 2 or
        // 6.
        byte result = 0;

        if ( placeable ) {

            result = 1;
        }

        if ( overhanging ) {

            result += 2;

            // Check whether levelling leaves a steep step
            if ( checkSpan( true, x, length ) ) {
    
                result += 4;
            }
        }

        return result;
    }


    public final void setColumn( final int COLUMN ) {
        
        this.column = COLUMN;

        // Centres the cell within its columns. Example: column 10, length 1, width 100 gives pad
        // 28, x 1280 + 14 = 1294, and screenX -1778.
        int x = COLUMN * 128;
        int pad = 128 * length - width;

        x += pad >> 1;

        // Evaluate the site and take its height
        evaluateSite( column, length, this );

        // Subtracting 3072 (half of 48 * 128) puts the terrain's middle at screen X 0.
        screenX = x - 3072;

        // Update the position + name tag
        super.setOffset( screenX, offsetY, offsetZ );

        // Reads offsetX after setOffset, so the label and pointer follow the new position.
        int tagX = offsetX + (width >> 1);

        healthBar.draw( tagX, offsetY - 4, 0 );

        // Update the target/ mouse pointer
        Game.hud.setFrame( placeable ? 58 : 59,  
                          false );
        Game.hud.setOffset( tagX, offsetY + height, -50 );
    }


    // Hurt the cell with the power of an explosion
    public final boolean applyDamage( final int PARAM_DATA ) {

        // Health minus the damage still waiting to be drained. A cell already doomed by pending
        // damage returns false and takes nothing more.
        int strength = health - damage;

        if ( strength < 1 ) {

            return false;
        }

        if ( type == 7 ) {

            // This type takes no damage
            return true;
        }

        // Scorches the covered columns and switches to the damaged texture before any health
        // changes.
        drawColumns( false );

        // Parameter 14 is scaled down by 1024. Example: 5120 gives 5 points, or 10 in hard mode.
        int force = Projectile.getParam( PARAM_DATA, 14 ) >> 10;

        if ( Game.hardMode ) {

            // Deal twice the damage to the cell
            force <<= 1;
        }

        if ( Game.gameMode == 1 ) {

            // A non-host still returns true but leaves health unchanged.
            if ( !Game.isHost ) {

                return true;
            }

            // If this kills the cell, destroy resets health to 0 first, so the label shows 000.
            health -= force;

            if ( health < 1 ) {

                // Destroy the cell permanently
                destroy();
            }

            setHealth( health );

            if ( Game.isHost ) {

                MessageCentre.enqueue( MessageCodec.createBuildingHealthMessage( 
                                       owner, health ) );
            }

            drawOutline();
        }
        else {
        
            // Outside mode 1 the points are queued, and render removes them one per frame.
            damage += force;
        }

        return true;
    }


    // Destroy the entity
    public final void destroy() {

        health = 0;
        damage = 0;
        destroyed = true;
        // render counts this down once per frame before the explosion.
        deathTimer = 20;
        
        Game.decreaseCount( side, type );   
        
        // Also removes the cell from each covered terrain column.
        drawColumns( true );

        // A worm standing on this cell falls, and any other worm in state 12 starts a dead fall.
        // Because of the else, a worm on the cell never takes the second path.
        for ( int i = 0; i < Game.wormCount; ++i ) {

            Worm w = Game.worms[i];

            // Drop worms standing on this cell
            if ( w.active && w.climbTile != null && 
                 w.climbTile == this) {

                w.startFalling();
            }
            else if ( w.state == 12 ) {

                w.startDeadFall();
            }
        }

        if ( type == 3 ) {

            // Side 0 gives the win to side 1, and any other side gives it to side 0.
            Game.declareWinner( side == 0 ? 1 : 0, Game.texts[57] );
        }
   }


    // Redraw the terrain under the cell and switch to the damaged 
    // texture; optionally remove the cell from the terrain
    public final void drawColumns( final boolean REMOVE ) {

        for ( int i = column; i < column + length; ++i ) {

            // Scorches at each covered column's left edge, i * 128 - 3072, without the centring
            // pad that setColumn adds.
            Game.landscape.scorch( i * 128 - 3072,
                                        offsetY, 2, false );

            if ( REMOVE ) {

                Terrain.removeProp( i, this );
            }
            
        }

        // Uses the same spriteMap entry as setup, two textures further along.
        int damageSprite = Game.spriteMap[( Game.teamIndex << 2 ) + side];

        super.setGrid( Game.textures[3 + damageSprite], 
                       GRID_SIZE, GRID_SIZE, 256 );
    }


    // Pass the cell's bounds to the camera
    public final void drawOutline() {

        // Passes the box from offsetX to offsetX + width, between offsetY and offsetY + height.
        Camera.expandBounds( offsetX, offsetY + height, 
                             offsetX + width, offsetY );
    }


    /* Override RenderObject:render */
    public final void render( final Graphics3D GRAPHICS ) { 

        // Culls with a 255 margin only while the cell is intact with no pending damage. Culling a
        // damaged or destroyed cell would also skip the drain, countdown and fall below.
        if ( !destroyed && damage == 0 ) {

            if ( offsetX - 255 > Camera.rightLimit ) {

                return;
            }
                    
            if ( offsetX + width + 255 < Camera.leftLimit ) {

                return;
            }
        }

        super.render( GRAPHICS );

        // Drains one point per frame. Example: damage 5 lowers health by 5 over five frames.
        if ( damage > 0 && !destroyed && settled ) {

            if ( Game.gameMode != 1 ) {

                --damage;
                --health;

                if ( health < 1 ) {

                    // destroy zeroes damage, so the drain stops at once.
                    destroy();
                }

                setHealth( health );

                drawOutline();
            }
        }

        if ( health > 0 ) {

            healthBar.render( GRAPHICS );
        }

        if ( destroyed ) {

            // The frame the timer reaches 0 triggers the explosion, and every later frame calls
            // fall.
            if ( deathTimer > 0 ) {

                deathTimer--;

                if ( deathTimer == 0 ) {

                    Game.setBusy( true );

                    Game.setMode( 12, 1 );

                    // Spawn the explosion once the timer runs out
                    int x = offsetX + (span >> 1);

                    Game.onImpact( 2, side, -1, x, 
                                     offsetY, -40, 0, false );
                }
            }
            else {

                // Lower the cell down
                fall();
            }

            drawOutline();
        }
    }


    // Display health
    public final void setHealth( final int VALUE ) {
        
        health = VALUE;
        // Cleared before the new text is set, so no earlier digits remain.
        healthBar.reset();
        String text = Integer.toString( VALUE );

        // Pads to three digits. Example: 7 becomes 007 and 45 becomes 045; values of 1000 or more
        // keep all their digits.
        if ( VALUE < 100 ) {

            text = "0" + text;
        }
        if ( VALUE < 10 ) {

            text = "0" + text;
        }

        healthBar.setText( text, 1 );
    }


    // Damage the cell by an explosion at the given squared distance
    public final void takeDamage( final int PARAM_DATA, final boolean POSITIVE, 
                                  final int DIRN, final int MODE, 
                                  final int SQR_DIST ) {

        if ( type == 7 ) {

            // This type takes no damage
            return;
        }
        
        // Force falls off with the squared distance. An explosion whose parameter does not exceed
        // SQR_DIST does nothing.
        int force = Projectile.getParam( PARAM_DATA, 14 ) - SQR_DIST;

        if ( force < 1 ) {

            return;
        }

        drawColumns( false );

        super.setGrid( Game.textures[3 + Game.spriteMap[(
                       Game.teamIndex << 2) + side]], GRID_SIZE, 
                       GRID_SIZE, 256 );

        // Example: parameter 20480 at squared distance 10240 leaves force 10240, which gives 10
        // points, or 20 in hard mode.
        int points = force >> 10;

        if ( Game.hardMode ) {

            // Deal twice the damage to the cell
            points <<= 1;
        }

        // Unlike applyDamage, this method does not check the remaining strength first; a cell
        // already doomed by pending damage still takes damage here.
        if ( Game.gameMode == 1 ) {

            if ( !Game.isHost ) {

                return;
            }

            health -= points;

            if ( health < 1 ) {

                destroy();
            }

            setHealth( health );

            if ( Game.isHost ) {

                MessageCentre.enqueue( MessageCodec.createBuildingHealthMessage( 
                                       owner, health ) );
            }

            drawOutline();
        }
        else {
        
            damage += points;
        }

        // Logs the device, column, running damage, force and distance for each hit that gets past
        // the early checks.
        System.out.println( Game.deviceName + " building at " + column +
                            " received damage = " + damage +
                            " force = " + force + 
                            " sqrDist = " + SQR_DIST );
    }
}
