/*
 * Moves one sprite particle per rendered frame. render draws it, counts down its lifetime, applies
 * its velocity, and updates its rotation or animation by kind. It then applies gravity and terrain
 * contact. spawn must be called first to place the particle and set its kind, physics flags and
 * timer, and alive tells whether the particle is still in use.
 */
package worms;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;

import mascot.Camera;
import mascot.CharSprite;

public final class Particle extends CharSprite
{
	public int velocityX, velocityY,timer,kind,frameOffset;
	public boolean alive=false,gravity,bounces;

	public Particle(Camera cam,Texture t,int fw,int fh,int cellw,int cellh,int texwidth) {
		super(cam,t,fw,fh,0,0,0,0,cellw,cellh,texwidth,false,fw>>1,fh>>1,false);
	}
	
	public final void render(Graphics3D g3d) {
		super.render(g3d);
	    // update timer
		if (timer>0) {
			// A timer of 0 means no time limit. spawn sets 0 for particles with gravity, so those
			// end only through terrain contact.
			timer--;
			if(timer==0) {
				alive=false;
				return;
			}
		}
		// update position
		offsetX+=velocityX;
		offsetY+=velocityY;
		switch(kind) {
			case 0:
			case 1:
			case 2:
				// update angle
				if (velocityX<0)
					angle+=100;
				else
					angle-=100;
				super.setAngle(angle);
				break;
			case 3:
				super.setAngle(Game.angleBetween(velocityX,velocityY,0,0)*11);
				break;
			case 4:
				frameOffset++;
				if(frameOffset>7)
					frameOffset=5;
				super.setFrame(20+frameOffset,false);
				break;
			case 5:
				// Kind 5 spins in step with its horizontal speed, and its velocityY gets a
				// sine-shaped push that depends on its x position.
				angle-=velocityX<<4;
				super.setAngle(angle);
				velocityY+=(Util3D.sin(offsetX<<4)>>10);
				break;
		}
		// test for collision
		if(gravity) {
			// Gravity takes 8 from velocityY each frame, and the clamp only caps upward speed at
			// 200. A bounce flips the speed and quarters it: -40 becomes 10, while -6 becomes 1,
			// which is below 2 and ends the particle.
			velocityY-=8;
			if(velocityY>200)
				velocityY=200;
			if(Terrain.heightAt(offsetX)>offsetY) {
				if(bounces) {
					// terrain type 2 ends the projectile
					if(Terrain.typeAtPos(offsetX)==2) {
						alive=false;
						return;
					}
					// bounce while falling
					if(velocityY<0) {
						velocityY=-velocityY;
						velocityY>>=2;
						// too slow to bounce again
						if(velocityY<2) {
							alive=false;
							return;
						}
					}
				}
				else  {
					// destroyed on contact
					alive=false;
				}
			}
		}
	}

	public final void spawn(int ofsx,int ofsy,int vstartx,int vstarty,int skind,boolean bgravity,boolean bbounces) {
		super.setOffset(ofsx,ofsy,-40);
		kind=skind;
		gravity=bgravity;
		bounces=bbounces;
		switch(skind) {
			case 0:frameOffset=0;break;
			case 1:frameOffset=1;break;
			case 2:frameOffset=2;break;
			case 3:frameOffset=3;break;
			case 4:frameOffset=5+Game.random(3);break;
			case 5:frameOffset=8+Game.random(3);break;
		}
		super.setFrame(20+frameOffset,false);
		velocityX=vstartx;
		velocityY=vstarty;
		if(!bgravity) {
			if(skind==5) 
				timer=50;
			else
				timer=4;
		} else
			timer=0;
		alive=true;
	}
}
