/*
 * Static camera state for a side-on 3D view: yaw is the eye's x, height its y and distance its z,
 * and the eye looks at centerPos, which setLookTarget sets. Each updateCamera call runs one step
 * of the current mode and then one step of any shake. Mode 1 pans toward a target x while the
 * distance swells on a sine arc. Mode 2 frames the bounds fed in through expandBounds, mode 3
 * drifts with the speed set by steer, and mode 4 tracks focusTarget. Most moves end in updateEye,
 * which derives height from pitchOffset and distance and refreshes eyePos and the visible column
 * range.
 */
package mascot;

import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import worms.Game;
import worms.MessageCentre;
import worms.MessageCodec;
import worms.Terrain;

public final class Camera
{
  /**
   * The eye's x coordinate, kept within -3072..3071, a span of 6144.
   */
  public static int yaw;

  public static int height;

  public static int distance;

  /**
   * Floor for height, which updateEye recomputes as 1.3 times distance, so this starting value is
   * replaced there.
   */
  public static int minHeight = -2600;

  /**
   * Base for the eye height: updateEye adds half the distance to it.
   */
  public static int pitchOffset;

  public static int yawSpeed;

  /**
   * 1 pans, 2 holds on reported bounds, 3 drifts and 4 follows focusTarget; any other value leaves
   * the position alone apart from a shake.
   */
  public static int mode;

  public static int nextMode;

  public static int stepsLeft;

  public static int pitchSpeed;

  public static int yawDelta;

  public static int startDistance;

  public static int travelled;

  public static int zoomTravel;

  public static Vector3D upVector = new Vector3D();

  public static CharSprite focusTarget;

  public static Vector3D eyePos = new Vector3D();

  public static Vector3D centerPos = new Vector3D();

  public static int holdDistance;

  public static int holdTimer;

  /**
   * World x of the view's edges, and the terrain columns under them, clamped to 0..47 by
   * updateLimits.
   */
  public static int leftLimit;

  public static int rightLimit;

  public static int leftScreen;

  public static int rightScreen;

  /**
   * Extents reported through expandBounds since the last hold frame; 100000 and -100000 mark them
   * as empty.
   */
  public static int minYaw;

  public static int maxYaw;

  public static int minPitch;

  public static int maxPitch;

  public static boolean shaking;

  /**
   * Makes mode 4 sit a further 100 lower.
   */
  public static boolean followOnly;

  public static boolean resumeOnEnd;

  /**
   * Set by updateFollow and cleared by expandBounds; while it is set, hold mode does nothing.
   */
  public static boolean paused;

  public static int shakeCount;

  public static int shakeYaw;

  public static int shakeDistance;

  public static int centerX;

  public static int centerY;

  public static int centerZ;

  public static final void setUpVector(int x, int y, int z)
  {
    upVector.set(x, y, z);
  }

  public static final void follow(CharSprite target, boolean lowered, boolean resume)
  {
    resumeOnEnd = resume;
    focusTarget = target;
    mode = 4;
    followOnly = lowered;
  }

  public static final void setHold(boolean resume)
  {
    enterHold(resume);
  }

  /**
   * Half the visible width at this distance is distance * viewNum / viewDen, and the columns under
   * both edges are clamped to the 48 valid indices.
   */
  public static final void updateLimits()
  {
    int half = distance * Game.viewNum / Game.viewDen;
    leftLimit = yaw - half;
    rightLimit = yaw + half;
    leftScreen = Game.columnAt(leftLimit);
    rightScreen = Game.columnAt(rightLimit);
    if (leftScreen < 0)
    {
      leftScreen = 0;
    }
    if (rightScreen >= 48)
    {
      rightScreen = 47;
    }
  }

  /**
   * Places the eye directly, without the minHeight floor that updateEye applies, so height stays
   * as given until the next updateEye.
   */
  public static final void setPosition(int yawIn, int heightIn, int distIn)
  {
    yaw = yawIn;
    height = heightIn;
    distance = distIn;
    eyePos.set(yaw, height, distance);
    updateLimits();
  }

  /**
   * Pan length grows with the distance covered: 10 steps plus 60 per full 6144, so a move of 3072
   * takes 10 + 30 = 40 steps.
   */
  public static final void panTo(int targetX, int targetY, int next, boolean resume)
  {
    startPan(targetX, targetY, 10 + Math.abs(targetX - yaw) * 60 / 6144, next, resume);
  }

  /**
   * pitchOffset is steered toward targetY + 100 over the steps. zoomTravel is how far the distance
   * swells at mid-pan: from distance 800 over a move of 3072 it is (2000 - 800) * 3072 / 6144 =
   * 600.
   */
  public static final void startPan(int targetX, int targetY, int steps, int next, boolean resume)
  {
    resumeOnEnd = resume;
    nextMode = next;
    yawDelta = targetX - yaw;
    // A zero delta returns before the pan can divide by yawDelta. Callers of startPan must pass a
    // nonzero step count.
    if (yawDelta == 0)
    {
      mode = nextMode;
      return;
    }
    yawSpeed = yawDelta / steps;
    pitchSpeed = (100 + targetY - pitchOffset) / steps;
    travelled = 0;
    startDistance = distance;
    zoomTravel = (2000 - distance) * Math.abs(yawDelta) / 6144;
    mode = 1;
    stepsLeft = steps;
  }

  /**
   * The yaw pair keeps the widest range seen, while minPitch keeps the largest leftPitch and
   * maxPitch the smallest rightPitch. Clearing paused lets hold mode move again on the next
   * updateCamera.
   */
  public static final void expandBounds(int leftYaw, int leftPitch, int rightYaw, int rightPitch)
  {
    if (leftYaw < minYaw)
    {
      minYaw = leftYaw;
    }
    if (rightYaw > maxYaw)
    {
      maxYaw = rightYaw;
    }
    if (rightPitch < maxPitch)
    {
      maxPitch = rightPitch;
    }
    if (leftPitch > minPitch)
    {
      minPitch = leftPitch;
    }
    Game.cameraBusy = false;
    paused = false;
  }

  /**
   * While the hold distance is at least 300 and the camera sits more than 40 beyond it, each call
   * zooms in by 40 with the height rebased on the terrain, and returns. After that holdTimer
   * counts down one per call, and only then does the mode switch to nextMode.
   */
  public static final void updateFollow()
  {
    paused = true;
    if (holdDistance >= 300 && distance - holdDistance > 40)
    {
      if (yaw > 3071)
      {
        yaw = 3071;
      }
      else if (yaw < -3072)
      {
        yaw = -3072;
      }
      height = Terrain.heightAt(yaw) + 100;
      setYaw(yaw, height);
      zoom(-40);
      return;
    }
    if (holdTimer > 0)
    {
      holdTimer--;
      return;
    }
    mode = nextMode;
    if (resumeOnEnd)
    {
      Game.resumeGame();
    }
  }

  /**
   * Entering from another mode clears the bounds and records the distance to return to; mid-pan
   * that is startDistance, the distance before the sine swell. Entering again while already
   * holding keeps both. When Game.phase is 1, holdTimer keeps its earlier value.
   */
  public static final void enterHold(boolean resumeFlag)
  {
    if (mode != 2)
    {
      minYaw = 100000;
      maxYaw = -100000;
      minPitch = -100000;
      maxPitch = 100000;
      if (mode == 1)
      {
        holdDistance = startDistance;
      }
      else
      {
        holdDistance = distance;
      }
    }
    resumeOnEnd = resumeFlag;
    mode = 2;
    if (Game.phase != 1)
    {
      holdTimer = 20;
    }
  }

  public static final void updateCamera()
  {
    switch (mode)
    {
      case 1:
        yaw = yaw + yawSpeed;
        if (yaw > 3071)
        {
          yaw = 3071;
        }
        else if (yaw < -3072)
        {
          yaw = -3072;
        }
        pitchOffset = pitchOffset + pitchSpeed;
        travelled += yawSpeed;
        // Util3D.sin takes 4096 as a full turn and returns 4096 for 1, so as travelled goes from 0
        // to yawDelta the angle sweeps 0 to 2048, half a turn. The distance rises to startDistance
        // + zoomTravel at mid-pan and falls back. With zoomTravel 600, the quarter point gives
        // 2896 * 600 >> 12, which is 424.
        int zoomArc = Util3D.sin(travelled * 2048 / yawDelta);
        distance = startDistance + (zoomArc * zoomTravel >> 12);
        updateEye();
        stepsLeft--;
        if (stepsLeft == 0)
        {
          // Hold is entered while the mode is still the pan, so its bounds and distance are reset.
          if (nextMode == 2)
          {
            enterHold(resumeOnEnd);
          }
          mode = nextMode;
          // Restores the distance the pan started from, dropping any swell left over.
          distance = startDistance;
          updateEye();
          // A deferred update waits for the pan to finish before the HUD is refreshed and the game
          // advances.
          if (Game.pendingUpdate)
          {
            Game.pendingUpdate = false;
            Game.refreshHud();
            Game.advance();
          }
        }
        break;

      case 2:
        if (!paused && !Game.frozen)
        {
          int newHeight = 0;
          if (minYaw != 100000 && maxYaw != 100000)
          {
            // Pads each side by 40, then moves yaw toward the midpoint by at most 20 per frame:
            // bounds -200..600 become -240..640 with midpoint 200, so a yaw of 0 steps to 20.
            minYaw = minYaw - 40;
            maxYaw = maxYaw + 40;
            int targetYaw;
            if ((targetYaw = minYaw + maxYaw >> 1) - yaw > 20)
            {
              yaw = yaw + 20;
            }
            else if (targetYaw - yaw < -20)
            {
              yaw = yaw - 20;
            }
            else
            {
              yaw = targetYaw;
            }
            // At either edge the camera snaps to that edge column's terrain height and returns
            // before the zoom and the bounds reset, so these bounds carry into the next frame.
            if (yaw >= 3071)
            {
              height = Terrain.heightOf(48);
              yaw = 3071;
              setYaw(yaw, height);
              return;
            }
            if (yaw <= -3072)
            {
              height = Terrain.heightOf(0);
              yaw = -3072;
              setYaw(yaw, height);
              return;
            }
          }
          if (minPitch != 100000 && maxPitch != 100000)
          {
            if (yaw == 3071)
            {
              newHeight = Terrain.heightOf(48);
            }
            else if (yaw == -3072)
            {
              newHeight = Terrain.heightOf(0);
            }
            else
            {
              // Away from the edges the eye height aims at the midpoint of the pitch bounds plus
              // 100.
              newHeight = (minPitch + maxPitch >> 1) + 100;
            }
            pitchOffset = newHeight;
          }
          // halfSpan is the larger distance from yaw to either bound, and desiredDist inverts
          // updateLimits so that side fits the view, never closer than 500. A gap of 40 or less is
          // left alone, so the distance only moves in steps of 40.
          int halfSpan = maxYaw - yaw;
          if (yaw - minYaw > halfSpan)
          {
            halfSpan = yaw - minYaw;
          }
          int desiredDist = halfSpan * Game.viewDen / Game.viewNum;
          if (desiredDist < 500)
          {
            desiredDist = 500;
          }
          if (desiredDist - distance > 40)
          {
            zoom(40);
          }
          else if (desiredDist - distance < -40)
          {
            zoom(-40);
          }
          updateEye();
          // Clearing the bounds means each frame's framing comes only from expandBounds calls made
          // since the previous frame.
          minYaw = 100000;
          maxYaw = -100000;
          minPitch = -100000;
          maxPitch = 100000;
        }
        break;

      case 3:
        // yawSpeed falls by 20 toward zero each frame, so a speed of 50 moves yaw by 50, 30 and 10
        // and then stops.
        if (yawSpeed == 0)
        {
          break;
        }
        yaw = yaw + yawSpeed;
        if (yaw > 3071)
        {
          yaw = 3071;
        }
        else if (yaw < -3072)
        {
          yaw = -3072;
        }
        height = Terrain.heightAt(yaw) + 100;
        setYaw(yaw, height);
        // In turn phase 6 with broadcasting on, each drifted position is queued as a camera
        // message.
        if (Game.turnPhase == 6 && Game.broadcastTarget)
        {
          MessageCentre.enqueue(MessageCodec.createCameraMessage(yaw));
        }
        if (yawSpeed > 20)
        {
          yawSpeed -= 20;
        }
        else if (yawSpeed < -20)
        {
          yawSpeed += 20;
        }
        else
        {
          yawSpeed = 0;
        }
        break;

      case 4:
        // Requires follow to have set focusTarget. The target's y less 100 becomes the height
        // passed to setYaw, which adds the 100 back as pitchOffset.
        yaw = focusTarget.offsetX;
        height = focusTarget.offsetY - 100;
        if (yaw > 3071)
        {
          yaw = 3071;
        }
        else if (yaw < -3072)
        {
          yaw = -3072;
        }
        if (followOnly)
        {
          height -= 100;
        }
        setYaw(yaw, height);
        break;
    }
    if (shaking)
    {
      // Jitter shrinks as shakeCount falls from 7. Each frame's jitter replaces the last, and the
      // last is taken back when the shake ends.
      yaw -= shakeYaw;
      distance -= shakeDistance;
      shakeYaw = Game.random(shakeCount << 2) - (shakeCount << 1);
      shakeDistance = Game.random(shakeCount << 2) - (shakeCount << 1);
      yaw += shakeYaw;
      distance += shakeDistance;
      updateEye();
      // A shake lasts seven updateCamera calls from startShake.
      shakeCount--;
      if (shakeCount == 0)
      {
        shaking = false;
        yaw -= shakeYaw;
        distance -= shakeDistance;
        shakeYaw = shakeDistance = 0;
        updateEye();
      }
    }
  }

  /**
   * Calling this again mid-shake restarts the count at 7; the current offset is still taken off on
   * the next frame.
   */
  public static final void startShake()
  {
    shaking = true;
    shakeCount = 7;
  }

  public static final void setLookTarget(int x, int y, int z)
  {
    centerX = x;
    centerY = y;
    centerZ = z;
    centerPos.set(centerX, centerY, centerZ);
  }

  /**
   * Clamps the distance to 300..2000 before rebuilding the eye.
   */
  public static final void zoom(int dDistance)
  {
    distance += dDistance;
    if (distance > 2000)
    {
      distance = 2000;
    }
    else if (distance < 300)
    {
      distance = 300;
    }
    updateEye();
    eyePos.set(yaw, height, distance);
  }

  /**
   * The floor wins at low pitchOffset: with pitchOffset 200 and distance 1000 the height would be
   * 700, but minHeight is 1300, so 1300 is used.
   */
  public static final void updateEye()
  {
    height = pitchOffset + distance / 2;
    minHeight = distance + distance * 30 / 100;
    if (height < minHeight)
    {
      height = minHeight;
    }
    eyePos.set(yaw, height, distance);
    updateLimits();
  }

  /**
   * Direction 2 lowers the speed by 30 and any other value raises it, within -50..50; mode 3
   * applies the speed and decays it.
   */
  public static final void steer(int direction)
  {
    if (direction == 2)
    {
      yawSpeed -= 30;
      if (yawSpeed < -50)
      {
        yawSpeed = -50;
      }
    }
    else
    {
      yawSpeed += 30;
      if (yawSpeed > 50)
      {
        yawSpeed = 50;
      }
    }
  }

  /**
   * At either edge the given height is replaced by that edge column's terrain height. pitchOffset
   * sits 100 above the height, and updateEye then adds half the distance.
   */
  public static final void setYaw(int newYaw, int heightIn)
  {
    yaw = newYaw;
    if (yaw < -3072)
    {
      yaw = -3072;
      heightIn = Terrain.heightOf(0);
    }
    else if (yaw > 3071)
    {
      yaw = 3071;
      heightIn = Terrain.heightOf(48);
    }
    pitchOffset = heightIn + 100;
    updateEye();
    eyePos.set(yaw, height, distance);
  }
}
