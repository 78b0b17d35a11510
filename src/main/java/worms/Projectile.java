package worms;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import mascot.Camera;
import mascot.CharSprite;
import mascot.TextLabel;

/**
 * Projectile sprite. Its size, motion and impact behaviour are selected
 * by its type's row in {@link #paramTable}.
 */
public final class Projectile extends CharSprite {
	/**
	 * Fifteen parameters per projectile type, read through
	 * {@link #getParam}: width, height, rotation mode, trail flag, facing
	 * flag, kind, impact weapon, thrust, wind, wall and ceiling collision.
	 */
	public static final int[] paramTable = {
		64, 64, 0, 0, 0, 2, 1, 0, 1, 0, 0, 1, 2, 50000, 60000,
		96, 96, 1, 1, 1, 2, 0, 2, 0, 0, 1, 0, 0, 28000, 18000,
		64, 64, 0, 0, 0, 2, 1, 2, 0, 0, 0, 1, 2, 28000,	15000,
		96, 96, 0, 0, 0, 2, 1, 0, 0, 0, 0, 1, 2, 35000,	35000,
		96, 96, 0, 0, 0, 2, 0, 0, 0, 0, 1, 0, 0, 18000,	10000,
		96, 96, 1, 1, 1, 2, 0, 2, 0, 1, 1, 0, 0, 18000, 8000,
		96, 96, 1, 0, 1, 2, 4, 2, 0, 1, 1, 0, 0, 21000, 5000,
		128, 128, 3, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 32000, 20000,
		160, 160, 3, 0, 1, 0, 2, 2, 0, 0, 0, 0, 0, 12000, 15000,
		112, 112, 3, 0, 1, 0, 2, 2, 0, 0, 0, 0, 0, 12000, 28000,
		128, 128, 2, 1, 1, 0, 3, 2, 0, 0, 0, 0, 0, 42000, 35000,
		160, 160, 2, 0, 0, 2, 5, 2, 0, 0, 1, 1, 2, 29000, 25000,
		128, 128, 0, 0, 1, 0, 5, 2, 0, 0, 1, 0, 0, 26000, 25000
	};

	public int type;
	public int side;
	public int width, height, velX, velY, airTime, hitX, hitY, flightTicks, mode, trail, kind;
	public int stepX, stepY, countdown, animCounter, animFrame, frameTick, phase;
	public int weapon;
	public boolean hitBuilding, grounded, facingLeft,
			thrusty,
			windy,
			/** collide with the side walls of a building */
			hitsWalls,
			/** collide with the top of a building */
			hitsTop;
	public boolean active, visible = false;
	public Cell target;
	public TextLabel label;
	public Segment2D probeA, probeB;

	public Projectile(int index, Camera camera, Texture texture, int width,
					  int height, int frame, int cellWidth, int cellHeight, int textureSize) {
		super(camera, texture, width, height, 0, 0, 0, frame, cellWidth, cellHeight, textureSize, false, width >> 1, height >> 1, false);
		label = new TextLabel(camera, Game.textures[7], true, 16, 16, 1);

		probeA = new Segment2D(0, 0, 0, 0);
		probeB = new Segment2D(0, 0, 0, 0);
	}

	/**
	 * reads one entry of the 15-entries-per-type {@link #paramTable}.
	 */
	public static final int getParam(int type, int field) {
		// Rows are 15 wide. For example, type 2, field 6 gives index 36, which holds 1. The type
		// must be 0 to 12, because -6 would index before the array.
		return paramTable[type * 15 + field];
	}

	/**
	 * resets this projectile for the given type and side: loads the
	 * type's parameters, sets up its sprite frame and leaves it visible
	 * but not yet active.
	 */
	public final void spawn(int type, int side) {
		width = getParam(type, 0);
		height = getParam(type, 1);
		// The sprite is mirrored only when the type's field 4 is 1 and the side is 1.
		facingLeft = getParam(type, 4) == 1 && side == 1;
		mode = getParam(type, 2);
		trail = getParam(type, 3);
		kind = getParam(type, 6);
		weapon = getParam(type, 8);
		thrusty = getParam(type, 9) == 1;
		windy = getParam(type, 10) == 1;
		hitsWalls = getParam(type, 11) == 1;
		// Field 12 holds 0 or 2 in the table, so this compares with 2, not 1.
		hitsTop = getParam(type, 12) == 2;
		if (kind == 2) {
			// anchored at the bottom edge
			setQuad(width, height, width >> 1, height);
		} else {
			setQuad(width, height, width >> 1, height >> 1);
		}
		this.type = type;
		this.side = side;
		if (type < 7) {
			setGrid(Game.textures[7], 32, 32, 256);
			animFrame = type;
			setFrame(34 + animFrame, facingLeft);
		} else {
			setGrid(Game.textures[9], 64, 64, 256);
			switch (type) {
				case 7:
					animFrame = 0;
					break;
				case 8:
					animFrame = 1;
					countdown = 5;
					break;
				case 9:
					animFrame = 8;
					break;
				case 10:
					animFrame = 5;
					break;
				case 11:
					animFrame = 12;
					break;
				case 12:
					animFrame = 13;
					break;
			}
			setFrame(animFrame, facingLeft);
		}
		setAngle(0);

		if (kind == 1 || type == 9) {
			// countdown shown above the projectile
			if (type == 9) {
				countdown = 9;
			} else {
				countdown = 5;
			}
			animCounter = 0;
			label.reset();
			label.setText(Integer.toString(countdown), 1);
		}
		wrapRight = true;
		wrapLeft = true;
		active = false;
		visible = true;
	}

	/**
	 * sets the launch velocity from a direction and speed, mirrored for
	 * directions past 990 except for types 4, 5 and 6, then
	 * {@link #launch}es.
	 */
	public final void setAim(int direction, int speed) {
		// Type 10 only turns to the direction; with speed 0 both velocity parts are 0.
		if (type == 10) {
			setAngle(direction);
			speed = 0;
		}
		// Velocity is kept in 1/64 units and moved by velocity >> 6 per frame. For example, a
		// cosine of 4096 with speed 25 gives 102400 >> 11 = 50, << 6 = 3200, which is 50 units per
		// frame.
		velX = Util3D.cos(direction) * speed >> 11 << 6;
		velY = Util3D.sin(direction) * speed >> 11 << 6;
		// Aims above 990 are reflected through the origin. Types 4 to 6 keep their sign, so
		// destroy's fan of type 4 aims 880 to 1056 stays spread rather than folding back.
		if (type != 4 && type != 5 && type != 6 && direction > 990) {
			velX = -velX;
			velY = -velY;
		}
		launch(velX, velY);
	}

	/** launches the projectile with the given velocity, predicts its
	 *  landing and sets up the camera. */
	public final void launch(int velX, int velY) {
		this.velX = velX;
		this.velY = velY;
		hitBuilding = false;
		findLanding();

		// launch sound effect
		switch (type) {
			case 7:
				Game.playSound(20, 1);
				break;
			case 9:
				Game.playSound(21, 1);
				break;
			case 11:
				Game.playSound(22, 1);
				break;
			default:
				Game.playSound(19, 1);
				break;
		}
		Game.setBusy(false);

		// A hit on the very first simulated step leaves airTime 0. The kind 0 branch in render
		// increments flightTicks before comparing, so it could never equal 0; bumping to 1 fires the
		// impact on the first frame instead.
		if (airTime == 0) {
			// a flight takes at least one frame
			airTime++;
		}
		if (kind != 3 && kind != 1 && kind != 2 && kind != 5) {
			// the predicted impact point is the camera target
			Camera.startPan(hitX, hitY, airTime, 2, true);
		} else {
			// follow the projectile itself
			Camera.follow(this, type == 10, true);
		}

		active = true;
	}

	/** calculate on which patch the projectile will land and after how
	 *  many frames; types that are not predicted get an airTime of -1. */
	public final void findLanding() {
		flightTicks = 0;
		airTime = 0;
		grounded = false;

		if (type == 10) {
			airTime = -1;
			return;
		}

		if (kind == 1 || kind == 5) {
			airTime = -1;
			return;
		}

		if (kind == 2) {
			airTime = -1;
			phase = 0;
			return;
		}

		// just the start position and velocity of the projectile
		int posX = offsetX;
		int posY = offsetY;
		int velX = this.velX;
		int velY = this.velY;
		// This loop repeats render's per-frame order: move by velocity >> 6, then subtract 192 of
		// gravity, then add wind. If either order changes, the predicted airTime and hit point
		// stop matching the real flight. The loop ends only on a building or ground hit.
		do {
			posX += velX >> 6;
			posY += velY >> 6;
			velY -= 192;

			if (windy) {
				// + binds tighter than <<, so this shifts the wind left by 3, or by 4 when thrusty;
				// with wind 5 that adds 40 or 80 per frame. The same expression sits in render,
				// and the two must stay identical.
				velX += (Game.windSpeed << 3 + (thrusty ? 1 : 0));
			}

			// current patch the position of the projectile is at
			int patch = Game.columnAt(posX);
			// height of the current patch
			int height = Terrain.heightAt(posX);
			target = Terrain.getProp(patch);

			// Type 4 passes over buildings. On a building hit, target stays set for the later
			// applyDamage.
			if (target != null && type != 4 && height + target.height > posY && kind != 1) { // building
				hitY = posY;
				hitX = posX;
				hitBuilding = true;
				return;
			}

			if (height > posY) { // ground
				hitX = posX;
				hitY = height;

				// Water sets grounded, so a kind 0 projectile ends with a splash instead of an
				// impact.
				if (Terrain.typeAt(patch) == 2) { // water
					grounded = true;
				}
				return;
			}
			airTime++;
		} while (true);
	}

	public final void stopAtGround() {
		grounded = true;
		// make a splash at the current position
		Game.splash(offsetX, offsetY + 10);
	}

	/** adds the projectile's bounding box to the area the camera keeps
	 *  in view. */
	public final void drawHitBox() {
		Camera.expandBounds(offsetX - halfHeight, offsetY + halfWidth,
				offsetX + halfHeight, offsetY - halfWidth);
	}

	/** reflects the velocity off the segment in {@link #probeB} using the
	 *  last movement step; {@code damp} halves the result. */
	public final void applyKnockback(boolean damp) {
		// knock is the last step's component along probeB's normal, divided by lengthSq. That
		// divisor must not be 0, since an int division by zero throws. Adding knock twice, << 1,
		// mirrors that component; << 6 turns step units back into velocity units.
		int reflect = probeB.normalX * stepX + probeB.normalY * stepY;
		int knockX = -reflect * probeB.normalX / probeB.lengthSq;
		int knockY = -reflect * probeB.normalY / probeB.lengthSq;

		velX += knockX << 1 << 6;
		velY += knockY << 1 << 6;

		if (damp) {
			velX >>= 1;
			velY >>= 1;
		}

		if (kind == 5) {
			Game.applyBlast(type, side, offsetX, offsetY, true, false);
		}

		// come to rest when nearly still
		if (velX < 128 && velX > -128 && velY < 448) { // 7*64
			velY = 0;
			velX = 0;

			if (kind == 5) {
				destroy(true);
			}
		}
	}

	/** tests the last movement step against the walls and the top of
	 *  the building in {@link #target}, as enabled by {@code hitsWalls}
	 *  and {@code hitsTop}, and bounces off the first one hit. */
	public final void checkWallCollision(boolean damp) {
		// movement vector of the object
		probeA.set(
				offsetX - stepX,
				offsetY - stepY,
				stepX,
				stepY);

		// left wall
		probeB.set(
				target.offsetX,
				target.offsetY,
				target.baseX,
				target.height);
		int collide[] = null;
		if (hitsWalls) {
			collide = probeB.intersect(probeA);
			if (collide != null) {
				applyKnockback(false);
				// move outside the wall
				offsetX = target.offsetX - 1;
				if (velX >= 0) {
					velX = -1;
				}
				if (damp) {
					velX >>= 2;
					velY >>= 2;
				}
				return;
			}

			// right wall
			probeB.set(
					target.offsetX + target.width,
					target.offsetY,
					-target.baseX,
					target.height);
			collide = probeB.intersect(probeA);
			if (collide != null) {
				applyKnockback(false);
				// move outside the wall
				offsetX = target.offsetX + target.width + 1;
				if (velX <= 0) {
					velX = 1;
				}
				if (damp) {
					velX >>= 2;
					velY >>= 2;
				}
				return;
			}
		}

		// hitsTop is tested separately from hitsWalls, so a type can hit only the top, only the
		// walls, or both.
		if (hitsTop) {
			// top edge
			probeB.set(
					target.offsetX + target.baseX,
					target.offsetY + target.height,
					target.span, 0);
			collide = probeB.intersect(probeA);
			if (collide != null) {
				applyKnockback(false);
				// move above the edge
				offsetY = target.offsetY + target.height + 1;
				if (velY <= 0) {
					velY = 1;
				}
				if (damp) {
					velX >>= 2;
					velY >>= 2;
				}
			}
		}
	}

	/**
	 * deactivates this projectile.
	 *
	 * @param explode whether explode at current position.
	 */
	public final void destroy(boolean explode) {
		if (type == 9) {
			Game.clearOwner();
		}
		if (Game.flashPending) {
			Game.flashHud(10);
		}

		if (explode) {
			Game.onImpact(weapon, side, type, offsetX, offsetY, offsetZ, 0, hitBuilding);
		}

		active = false;
		visible = false;

		if (type == 3 && !grounded) {
			// release five type-4 projectiles fanned out from here
			for (int i = 5; --i >= 0; ) {
				Projectile np = Game.projectilePool[i];
				np.spawn(4, side);
				np.setOffset(offsetX, offsetY + i * 10, offsetZ);
				np.setAim(880 + i * 44, 25);
			}
		}

		Camera.setHold(true);
		if (type != 5 && type != -6 && type != 11 && type != 3) {
			Game.refreshHud();
		}
		Game.idleTicks = 0;
	}

	public final void rotate(int deg) {
		angle += deg;
		// This keeps the angle within 0 to 3960 as long as |deg| stays under 3960. For example, 10
		// plus -40 gives 3930.
		if (angle < 0) {
			angle = 3960 + angle;
		} else if (angle > 3960) {
			angle -= 3960;
		}
		super.setAngle(angle);
	}

	public final void render(Graphics3D g) {
		if (visible) {
			super.render(g);
		}

		if (active) {
			if (type == 4 || type == 5 || type == 6) {
				drawHitBox();
			}

			// The countdown drops every 21 frames and explodes when it would pass 0. Starting at
			// 5, that is 6 × 21 = 126 frames; type 9 starts at 9 and runs only after it lands
			// (phase != 0).
			if (kind == 1 || (type == 9 && phase != 0)) {
				label.draw(offsetX,
						offsetY + (type == 9 ? 160 : 128),
						0);
				label.render(g);
				animCounter++;

				// explode when timer runs out
				if (animCounter > 20) {
					animCounter = 0;
					countdown--;

					if (countdown == -1) {
						destroy(true);
						return;
					}

					label.reset();
					label.setText(Integer.toString(countdown), 1);
				}
			}

			if (Game.gameMode != 1 || !Game.demo || type != 10) {
				stepX = velX >> 6;
				stepY = velY >> 6;
				offsetX += stepX;
				offsetY += stepY;
			}

			// Leaving below y 0 or beyond ±3584 removes it without an explosion.
			if (offsetY < 0 || offsetX > 3584 || offsetX < -3584) {
				destroy(false);
				return;
			}

			// projectile leaves tail sparks
			if (trail == 1) {
				for (int i = 3; --i >= 0; ) {
					// Each spark lands behind the previous position, at a random offset of up to
					// one step, with the step's sign.
					int randomX = Game.random(Math.abs(stepX) + 1);
					if (stepX < 0) {
						randomX = -randomX;
					}
					int randomY = Game.random(Math.abs(stepY) + 1);
					if (stepY < 0) {
						randomY = -randomY;
					}
					Game.spawnParticles(3, 4,
							offsetX - stepX - randomX, offsetY - stepY
									- randomY, 0, 0, 0, 0, false, false);
				}
			}

			if (Game.isHost && type == 10) {
				MessageCentre.enqueue(MessageCodec.createPositionMessage(this));
			}

			// Gravity is skipped for type 10, for type -6, and for kind 2 once it rolls (phase 2).
			// Phase 1 gets gravity back so a bounced roller falls and lands again.
			if (type != 10 && type != -6
					&& (kind == 2 && phase <= 1 || kind != 2)) {
				velY -= 192;
			}

			if (type != -6 && windy) {
				velX += (Game.windSpeed << 3 + (thrusty ? 1 : 0));
			}

			// terrain and building bounce handling
			if (kind == 1 || kind == 5) {
				// current patch the position of the
				// projectile is at
				int patch = Game.columnAt(offsetX);
				// height of the current patch
				int height = Terrain.heightAt(offsetX);
				target = Terrain.getProp(patch);

				if (target != null) {
					checkWallCollision(true);
				}

				if (height > offsetY) {
					if (Terrain.typeAt(patch) == 2) { // water
						offsetY = height;
						stopAtGround();
						destroy(false);
						return;
					}

					offsetY = height;

					// movement vector of the object
					probeA.set(
							offsetX - stepX,
							offsetY - stepY,
							stepX,
							stepY);

					// terrain segment of the current patch
					probeB.set(
							patch * 128 - 3072,
							Terrain.heightOf(patch),
							128,
							Terrain.heightOf(patch + 1) - Terrain.heightOf(patch));
					applyKnockback(true);

					if (kind == 5) {
						// play bounce sound
						Game.playSound(8 + (offsetX & 1), 1);
						Game.setBusy(true);
					}
				}
			}

			// set the sprite angle to the direction that
			// the projectile is headed
			switch (mode) {
				case 0:
					rotate(-(stepX << 3));
					break;
				case 1:
				case 3:
					// heading is scaled by 11 to match the 3960-per-turn scale rotate wraps at. For
					// kind 2, angles in the left half are clamped to 90 or 270, because the flip
					// already gives the facing.
					int heading = Game.angleBetween(stepX, stepY, 0, 0);
					if (kind == 2) {
						if (heading > 90 && heading <= 180) {
							heading = 90;
						} else if (heading > 180 && heading < 270) {
							heading = 270;
						}
					}

					if (mode == 3) {
						if (side == 0) {
							heading += 90;
						} else {
							heading += 270;
						}
					}

					super.setAngle(heading * 11);
					break;
			}

			// check the terrain height and behaviour
			if (kind == 2) {
				int height = Terrain.heightAt(offsetX);
				switch (phase) {
					case 0:
					case 1:
						// On touching ground, kind 2 stops rotating (mode 2 has no case below) and
						// starts rolling. Type 8 rolls at 960 (15 units per frame), type 9 at 256
						// (4 units per frame), reversed for side 1.
						if (height > offsetY) {
							mode = 2;
							phase = 2;
							velY = 0;
							if (type == 8) {
								velX = 960;
							} else if (type == 9) {
								velX = 256;

								Game.playSound(24, 0);

								target = Terrain.propAt(offsetX);
								if (target != null) {
									if (target.type == 7) {
										destroy(true);
									}
								}
							}

							if (side == 1) {
								velX = -velX;
							}
							animated = true;
						}
						break;
					case 2:
						super.setOffsetX(offsetX);

						int nextPatch = Game.columnAt(offsetX);
						// do not check patch 0 and 47 to avoid
						// exception
						if (nextPatch < 1 || nextPatch >= 47) {
							destroy(true);
							return;
						}

						if (Terrain.typeAt(nextPatch) == 2) { // water
							stopAtGround();
							destroy(false);
							return;
						}

						int slope = Terrain.slopeAt(nextPatch);
						if ((facingLeft && slope < -65)
								|| (!facingLeft && slope > 65)) {
							// detonate on strong slope
							destroy(true);
							return;
						}

						// knock away worms the projectile runs into
						for (int i = Game.wormCount; --i >= 0; ) {
							if (!Game.worms[i].active) {
								continue;
							}

							Worm worm = Game.worms[i];
							if (worm.climbTile != null) {
								continue;
							}

							// whether the projectile reaches the worm
							boolean onTop = false;

							// A worm is struck when it lies ahead of the centre within half the
							// projectile's width, and only if its health is at least 1.
							if (worm.health >= 1) {
								if (facingLeft) {
									if (offsetX > worm.offsetX) {
										if (offsetX - (width >> 1) < worm.offsetX) {
											onTop = true;
										}
									}
								} else {
									if (offsetX < worm.offsetX) {
										if (offsetX + (width >> 1) > worm.offsetX) {
											onTop = true;
										}
									}
								}

								if (onTop) {
									Game.playSound(4, 1);

									if (type == 8) {
										worm.applyImpact(type, false, 0, 0, 0);
										worm.state = 8;
										worm.setFrame(14, false);
										worm.velX = -stepX;
										worm.velY = 30;
									} else {
										worm.applyImpact(type, false, 0, 0, 0);
										if (velX < 0) {
											worm.velX = -15;
										} else {
											worm.velX = 15;
										}
										worm.velY = 30;
										worm.state = 8;
										worm.setFrame(14, false);
									}
								}
							}
						}

						if (type == 8) {
							Game.spawnParticles(
									1, 2,
									offsetX + (facingLeft ? width >> 1
											: -(width >> 1)),
									offsetY + 30, -stepX - 5,
									-stepX + 5, 20, 50,
									true,
									true);
						}

						// Only the building in the next patch in the facing direction is checked.
						target = Terrain.getProp(nextPatch + (facingLeft ? -1 : 1));
						if (target != null) {
							if (target.type == 7) {
								destroy(true);
								break;
							} else if (type == 8) {
								boolean swap = false;

								// whether the projectile reaches the
								// building's near edge
								int edge;
								if (facingLeft) {
									edge = target.offsetX + target.width;
									if (offsetX - (width >> 1) < edge) {
										swap = true;
									}
								} else {
									edge = target.offsetX;
									if (offsetX + (width >> 1) > edge) {
										swap = true;
									}
								}

								if (swap) {
									// After a successful hit, the projectile jumps back up at half
									// speed and returns to phase 1. countdown counts these bounces;
									// type 8 spawned with 5 is destroyed on the fifth.
									if (target.applyDamage(8)) {
										Game.setBusy(true);

										// bounce back off the building
										velY = 960;
										velX = -(velX >> 1);
										Game.spawnParticles(
												10, 0, edge, offsetY, velX - 20, velX + 20, 20, 60, true, true);
										animated = false;
										phase = 1;
										setAngle(0);
										Game.playSound(8 + (countdown & 1), 1);
										Game.setBusy(true);

										countdown--;
										if (countdown == 0) {
											destroy(true);
											return;
										}
									}
								}
							}
						}
						break;
				}
			} else if (kind == 3) {
				// The speed is fixed along the sprite angle: a cosine of 4096 times 60 >> 6 gives
				// 3840, which is 60 units per frame.
				velX = Util3D.cos(angle) * 60 >> 6;
				velY = Util3D.sin(angle) * 60 >> 6;
				if (side == 1) {
					velX = -velX;
					velY = -velY;
				}

				// projectile has collided into the ground
				if (Terrain.heightAt(offsetX) > offsetY) {
					destroy(true);
					if (Game.isHost) {
						MessageCentre.enqueue(MessageCodec.createShotImpactMessage(
								offsetX, offsetY));
					}
					return;
				}

				target = Terrain.propAt(offsetX);

				// height here is the projectile's own height field, added on top of the terrain
				// and the building.
				if ((target != null) && (target.height
						+ Terrain.heightAt(offsetX) + height > offsetY)) {
					// projectile has collided into a building
					destroy(true);
					return;
				}
			} else if (kind == 4) {
				switch (type) {
					// The type -6 state lives for 41 frames after countdown is set to 40.
					case -6:
						countdown--;
						if (countdown < 0) {
							destroy(false);
							Game.splash(offsetX, offsetY);
						}
						break;
					case 6:
						int height = Terrain.heightAt(offsetX);
						Cell building = Terrain.propAt(offsetX);
						boolean onBuilding = false;
						if (building != null && offsetY < height + building.height) {
							onBuilding = true;
						}
						if (height <= offsetY && !onBuilding) {
							break;
						}

						int patch = Game.columnAt(offsetX);
						// Outside patches 0 to 47 the projectile is dropped without destroy, so
						// there is no impact or HUD refresh.
						if (patch < 0 || patch >= 48) {
							active = false;
							visible = false;
							return;
						}

						// turn into type -6
						type = -6;
						velY = 0;
						velX = 0;
						animFrame = 9;
						facingLeft = false;
						setFrame(43, facingLeft);
						if (onBuilding) {
							offsetY = building.height + height;
						} else {
							offsetY = height;
						}
						Game.landscape.scorch(offsetX, offsetY, 2, false);
						countdown = 40;
						Game.applyBlast(6, side, offsetX, offsetY, false, false);
						break;
				}
			} else if (kind == 0) {
				flightTicks++;
				// Kind 0 never tests collision itself. It explodes exactly when the frame count
				// reaches the predicted airTime, at the predicted hitX, hitY rather than the
				// current position.
				if (flightTicks == airTime) {
					// the predicted flight time is over
					if (grounded) {
						stopAtGround();
					} else {
						if (kind == 1) {
							Game.onImpact(
									weapon, side, type, offsetX, offsetY, offsetZ,
									0,
									hitBuilding);
						} else {
							Game.onImpact(
									weapon, side, type, hitX, hitY, offsetZ,
									0,
									hitBuilding);
						}
						if (hitBuilding) {
							// target and hitBuilding here are the ones findLanding left when it
							// stopped at a building.
							target.applyDamage(type);
						}
					}
					destroy(false);
					return;
				}
			}

			switch (type) {
				case -6:
					Camera.expandBounds(offsetX, offsetY, offsetX, offsetY);
					animFrame++;
					if (animFrame > 11) {
						animFrame = 9;
					}
					setFrame(34 + animFrame, facingLeft);
					break;
				case 6:
					animFrame++;
					if (animFrame > 8) {
						animFrame = 6;
					}
					setFrame(34 + animFrame, facingLeft);
					break;
				case 8:
					if (phase != 1) {
						animFrame++;
						if (animFrame > 4) {
							animFrame = 2;
						}
						setFrame(animFrame, facingLeft);
					}
					break;
				case 9:
					frameTick++;
					if (frameTick > 1) {
						frameTick = 0;
						animFrame++;
						if (animFrame > 10) {
							animFrame = 8;
						}
						setFrame(animFrame, facingLeft);
					}
					break;
			}

			super.setOffset(offsetX, offsetY, kind == 2 ? -40 : -100);
		} else {
			switch (type) {
				case 8:
					break;
				case 10:
					frameTick++;
					if (frameTick > 4) {
						frameTick = 0;
						if (animFrame == 5) {
							animFrame = 6;
						} else {
							animFrame = 5;
						}
						setFrame(animFrame, facingLeft);
					}
					break;
			}
		}
	}
}
