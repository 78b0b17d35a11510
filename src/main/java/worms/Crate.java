package worms;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import mascot.Camera;
import mascot.CharSprite;

/**
 * Crate pickup sprite that drops onto a terrain patch and can be
 * collected by a worm standing next to it.
 */
public final class Crate extends CharSprite {
	/** second sprite shared by all crates, drawn during the drop */
	public static CharSprite crateSprite;

	/** 0 descending, 1 falling, 2 on the ground */
	public int state;
	public int type;

	/** vertical speed while falling */
	public int velY;
	/** x coordinate of the centre of the crate's patch */
	public int baseX;
	/** y coordinate at which the crate lands */
	public int landY;
	public int targetY;
	public int spin;
	public int cell;

	public boolean landed;

	public Crate(Camera camera, Texture texture, int width,
				 int height, int cellWidth, int cellHeight, int textureSize) {
		super(camera, texture, width, height, 0, 0, 0, 47, cellWidth, cellHeight, textureSize, false, width >> 1, 0, false);

		if(crateSprite == null) {
			crateSprite = new CharSprite(camera, texture, 96, 96, 0, 0, 0, 46, cellWidth, cellHeight, textureSize, false, 48, 96, false);
		}

		landed = false;
	}

	/**
	 * starts dropping a crate of the given type onto the given patch.
	 */
	public final void place(int crateType, int cell) {
		sibling = null;
		parent = null;

		System.out.println("    crate generated at cell " + cell
				+ " type = " + crateType);

		state = 0;
		type = crateType;
		// This is the centre of the patch. For example, cell 24 gives 64 and cell 0 gives -3008.
		baseX = cell * 128 - 3072 + 64;
		landY = Terrain.heightAt(baseX) + 64;
		this.cell = cell;
		// The crate starts 400 above landY and sinks 3 per frame until below landY + 100, about
		// 100 frames.
		super.setOffset(baseX, landY + 400, -40);
		crateSprite.setOffset(baseX, landY + 400, -40);
		crateSprite.setFlags(false);
		velY = -3;
		targetY = landY + 100;
		crateSprite.setAngle(0);
		// landed means the crate is still in play. collect and a water landing clear it, and a
		// crate cleared before it lands is not linked to its patch.
		landed = true;

		// pan the camera on here during the drop
		int scaleOff = 10 + (Math.abs(offsetX - Camera.yaw) * 60 / 6144);
		Camera.startPan(baseX, landY + 400 + (scaleOff * -3), 20, 2, true);

		Game.playSound(15, 1);
	}

	/*
	 * credits the crate to the given side and removes it from its patch
	 */
	public final void collect(int side) {
		// side and type must be valid indices into crateTally.
		Game.crateTally[side][type]++;
		Game.crateCount--;
		landed = false;
		// This undoes the link made on a safe landing.
		Terrain.unlink(this, cell, false);

		Game.playMusic(Game.soundIds[2 + type], false);
		Game.playSound(16 + Game.random(2), 1);
		System.out.println("crate at " + cell + " collected");
	}

	public final void render(Graphics3D g) {
		super.render(g);
		switch(state) {
			case 0: {
				spin += 10;
				if (spin > 360) {
					spin -= 360;
				}

				// swing both sprites
				int angle = Util3D.sin(spin * 11);
				crateSprite.setAngle(angle>>5);
				super.setAngle(angle>>5);

				crateSprite.render(g);

				offsetY -= 3;

				if (offsetY < targetY) {
					state = 1;
					super.setAngle(0);
				} else if(offsetY-6 < targetY) {
					crateSprite.setFlags(true);
				} else {
					crateSprite.setOffset(offsetX, offsetY, -40);
				}
				super.setOffset(offsetX, offsetY, -40);
				return;
			}
			case 1: {
				// The fall starts at -3 and speeds up by 10 every frame.
				offsetY += velY;
				velY -= 10;
				if (offsetY < landY) {
					Game.pendingState = 2;
					Camera.enterHold(true);
					// the crate has landed, check terrain type for drowning
					if (Terrain.typeAtPos(offsetX) == 2) {
						System.out.println("crate at " + cell + " fell in water");
						Game.splash(offsetX, offsetY + 10);
						Game.crateCount--;
						landed = false;
						return;
					} else {
						Game.playSound(29, 1);
						if (!landed) {
							return;
						}
						Terrain.link(this, cell, false);
						System.out.println("crate landed safely at " + cell);
						// make the crate tilt to match the terrain slope of the crate patch
						snapToGround();
						state = 2;
					}
				}
				super.setOffset(offsetX, offsetY, -40);
			}
		}
	}

	/**
	 * places the landed crate on the terrain and tilts it to the slope.
	 */
	public final void snapToGround() {
		offsetY = Terrain.heightAt(offsetX) + 64;
		int slant = Terrain.slopeAtPos(offsetX) * 11;
		super.setAngle(slant);
		if (slant != 0) {
			// shift x so the tilted crate stays over its patch
			offsetX = baseX - ((Util3D.sin(slant) * 64) >>12);
		}

		super.setOffset(offsetX, offsetY, -40);
	}

	/** lets the given worm collect this crate if it stands on the same
	 *  patch close enough and the crate is on the ground; {@code diag}
	 *  prints the checks. */
	public final void checkPickup(Worm worm, boolean diag) {
		if (diag) {
			System.out.println(Game.frameNo + " checking crate at " + cell
					+ " against worm at " + worm.terrainIndex);
		}
		// The worm must be on the crate's own patch and not on a building.
		if (worm.terrainIndex != cell || worm.climbTile != null) {
			if (diag && worm.terrainIndex != cell) {
				System.out.println(Game.frameNo + "  patch ids don't match");
			}
			if (diag && worm.climbTile != null) {
				System.out.println(Game.frameNo + "  worm is on building");
			}
			return;
		}

		// Pickup needs the worm within 96 horizontally and the crate at rest (state 2).
		if (Math.abs(worm.offsetX - offsetX) < 96) {
			if (state == 2) {
				if (diag) {
					System.out.println(Game.frameNo + "  collecting crate.");
				}
				collect(worm.side);
				if (Game.isHost) {
					MessageCentre.enqueue(MessageCodec.createCrateMessage(cell));
				}
				WormAi.onCommand(worm, 0);
			} else if (diag) {
				System.out.println(Game.frameNo + "  crate is not on ground");
			}
		} else if (diag) {
			System.out.println("x check failed, worm positionX = " + worm.offsetX + " positionX = " + offsetX + " Math.abs(worm.positionX - positionX) = " + Math.abs(worm.offsetX - offsetX));
		}
	}
}
