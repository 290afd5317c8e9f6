import javax.microedition.lcdui.Graphics;

final class Unit implements Constants, Updatable, Updatable2, Resettable, Clickable {
   Unit next;
   private Unit owner;
   static Unit head;
   static int initialOffset = -20;
   static int count;
   static boolean active;
   static Unit focus;
   static int focusX;
   static int focusY;
   static int counter;
   int state = -1;
   int id;
   int flags;
   boolean mirrored = false;
   boolean flipped = false;
   boolean hidden = false;
   boolean dead = false;
   int screenX = 0;
   int screenY = 0;
   private int lastPosX = -1;
   private int lastFrame = -1;
   int[] bounds;
   int[] stats;
   int[] pathData;
   int spriteSet = -1;
   int animSequence = 0;
   int frame = 0;
   int animKind = 0;
   static FrameSet[] sprites = null;
   static FrameSet[] effectSprites = null;
   static boolean[][] blocked = null;
   Animator animator;
   private static int[] speeds = new int[]{0, 10240, 8192, 15360, 16384, 25600, 24576, 38400, 32768, 53760};
   private static int[][] waypoints = new int[6][2];
   private static int waypointCount;
   private static int pathCursor;
   private short[] animOffsets = new short[12];
   private int pathLength = 0;

   /**
    * Draws this unit according to its state and marks the touched screen area dirty. Some states
    * also advance or clear effect counters in stats, so each call changes the next frame.
    */
   private void paint() {
      // A unit is painted when it is not hidden and isVisible holds, or in these special cases.
      // States -3 and 3 are always painted. State 4 is painted only with stats[0] == 7 and flag
      // 0x1000, and states 8 and 17 whenever the unit is not hidden.
      if (!this.hidden && this.isVisible() || this.state == -3 || this.state == 3 || !this.hidden && this.state == 8
            || this.state == 4 && this.stats[0] == 7 && (this.flags & 0x1000) != 0 || this.state == 17 && !this.hidden) {
         switch(this.state) {
         case -5: {
            int transform = 0;
            if (this.mirrored) {
               transform = 2;
            }
            if (this.flipped) {
               transform |= 1;
            }
            // Once stats[0] reaches 8 the animator replaces the sliding image; nothing is drawn if
            // it has not been created.
            if (this.stats[0] >= 8) {
               if (this.animator != null) {
                  this.animator.setFlip(transform);
                  this.animator.x = this.screenX;
                  this.animator.y = this.screenY;
                  this.animator.draw();
               }
               break;
            }
            // slide the effect image in along the current angle
            int offsetX = this.stats[2] * Renderer.sin(Game.effectAngle);
            int length = this.stats[2];
            int angle = Game.effectAngle;
            int offsetY = length * Renderer.sin(Renderer.RIGHT_ANGLE - angle);
            // The image starts offset along the angle and slides to screenX, screenY as stats[0]
            // rises to 8. With stats[0] = 5, remaining is 3 and the offset is 3 * stats[2] * sin /
            // 256. The offsetY line uses sin(RIGHT_ANGLE - angle), which is the cosine.
            int remaining = 8 - this.stats[0];
            Renderer.graphics.drawRGB(Game.effectRgb, 0, Game.effectWidth + 1, this.screenX + remaining * offsetX / 256,
                  this.screenY - remaining * offsetY / 256, Game.effectWidth + 1, Game.effectHeight + 1, true);
            break;
         }
         case -4: {
            if (this.animator == null) {
               this.animator = new Animator(sprites[this.spriteSet], this.screenX, this.screenY);
               this.animator.setAnimation(this.frame, 1);
            }
            int transform = 0;
            if (this.mirrored) {
               transform = 2;
            }
            if (this.flipped) {
               transform |= 1;
            }
            this.animator.setFlip(transform);
            this.animator.x = this.screenX;
            this.animator.y = this.screenY;
            this.animator.draw();
            // The 32x32 area around the unit is marked dirty only while the magnitude of stats[1]
            // exceeds 256.
            if (Math.abs(this.stats[1]) > 256) {
               int[] rect = new int[4];
               rect[0] = this.screenX - 16;
               rect[1] = this.screenY - 16;
               rect[2] = this.screenX + 16;
               rect[3] = this.screenY + 16;
               Game.markDirty(rect);
            }
            break;
         }
         case -3: {
            // Positions in stats are fixed point with 8 fractional bits. They become screen
            // coordinates by removing the layer scroll and adding 19, the height of the band above
            // the map view.
            int startX = (this.stats[1] >> 8) - Animator.layerData[0][12];
            int startY = (this.stats[2] >> 8) - Animator.scrollY(0) + 19;
            int endX = (this.stats[3] >> 8) - Animator.layerData[0][12];
            int endY = (this.stats[4] >> 8) - Animator.scrollY(0) + 19;
            // stats[8] is the step count and stats[9] the current step. The guard keeps the
            // division away from zero. With start 10, end 110, stats[9] = 1 and stats[8] = 4, the
            // head is at 35.
            if (this.stats[8] > 0) {
               // interpolate the head between start and end
               int headX = startX + (endX - startX) * this.stats[9] / this.stats[8];
               int headY = startY + (endY - startY) * this.stats[9] / this.stats[8];
               Game.drawBeam(headX - this.stats[12], headY - this.stats[13], headX, headY, this.stats[10], this.stats[11] >> 1, this.stats[11]);
            }
            break;
         }
         case 1: {
            int transform = 0;
            // drawFrame here takes the mirror as bit 1 and the flip as bit 2, the reverse of the
            // values passed to setFlip in the other cases.
            if (this.mirrored) {
               transform = 1;
            }
            if (this.flipped) {
               transform |= 2;
            }
            if (this.spriteSet != 4) {
               sprites[this.spriteSet].drawFrame(Renderer.graphics, this.animSequence, this.screenX, this.screenY, transform, 0, 0);
            }
            break;
         }
         case 2:
         case 12:
         case 19: {
            this.syncAnimator();
            if (this.state == 19 && this.stats[0] == 2) {
               Game.drawMarker(focusX >> 8, focusY >> 8, 218, -1325400065);
            }
            int transform = 0;
            if (this.mirrored) {
               transform = 2;
            }
            if (this.flipped) {
               transform |= 1;
            }
            if (this.spriteSet == 12) {
               // For frames below 72 the odd frames use image 26 and the even ones image 25, which
               // makes the image blink.
               if (this.frame < 72 && this.frame % 2 == 1) {
                  Game.hudSprites[5].drawFrame(Renderer.graphics, 26, this.screenX, this.screenY, 0, 0, 0);
               } else {
                  Game.hudSprites[5].drawFrame(Renderer.graphics, 25, this.screenX, this.screenY, 0, 0, 0);
               }
            }
            if (this.state == 19) {
               sprites[32].drawFrame(Renderer.graphics, 36, this.screenX, this.screenY, transform, 0, 0);
            }
            this.animator.setFlip(transform);
            this.animator.x = this.screenX;
            this.animator.y = this.screenY;
            this.animator.draw();
            // State 19, and state 2 with sprite set 268435464 or 34, leave their area unmarked.
            if (this.state != 19 && (this.state != 2 || this.spriteSet != 268435464) && (this.state != 2 || this.spriteSet != 34)) {
               int[] rect = new int[4];
               this.animator.frames.getFrameBounds(rect, this.animator.animation, this.animator.frameIndex, this.screenX, this.screenY, 0);
               Game.markDirty(rect);
            }
            break;
         }
         case 3:
            // black out the areas around the map view, then draw the map
            Renderer.graphics.setColor(-16777216);
            Renderer.fillRect(0, 0, Constants.SCREEN_WIDTH, 19);
            // Black bands are filled only where the map view is smaller than the screen.
            if (19 + Updatable.VIEW_HEIGHT < Constants.SCREEN_HEIGHT) {
               Renderer.graphics.setColor(-16777216);
               Renderer.fillRect(0, 19 + Updatable.VIEW_HEIGHT, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT - 19 + Updatable.VIEW_HEIGHT);
            }
            if (0 + Updatable.VIEW_WIDTH < Constants.SCREEN_WIDTH) {
               Renderer.graphics.setColor(-16777216);
               Renderer.fillRect(0 + Updatable.VIEW_WIDTH, 19, Constants.SCREEN_WIDTH + Updatable.VIEW_WIDTH, Updatable.VIEW_HEIGHT);
            }
            Animator.drawLayers(Renderer.graphics, 0, 19 + Game.mapOffsetY, 0);
            Renderer.refresh(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
            if (Game.overlayVisible) {
               Game.drawOverlay(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
            }
            break;
         case 4:
            if (this.stats[0] == 7 && this.stats[10] > 0 && (this.flags & 0x1000) != 0) {
               // stats[10] fills the alpha byte, so only its low 8 bits survive the shift.
               // stats[12] must fit in 24 bits, or it overwrites alpha.
               Renderer.setArgb(this.stats[10] << 24 | this.stats[12]);
               Renderer.fillArgbRect(Renderer.graphics, this.bounds[0] - Animator.layerData[0][12], this.bounds[1] - Animator.scrollY(0) + 19,
                     this.bounds[2] - this.bounds[0], this.bounds[3] - this.bounds[1]);
            }
            break;
         case 5:
         case 6:
         case 7: {
            this.syncAnimator();
            if (this.animator == null) {
               this.animator = new Animator(effectSprites[this.spriteSet], this.screenX, this.screenY);
               this.animator.setAnimation(this.frame, -1);
            }
            // While highlightState is -1 this call only draws the direction marker and repaints
            // the units under it, then leaves the switch. The unit itself is drawn on a later
            // call, once highlightState is no longer -1.
            if (Game.highlightState == -1) {
               Game.highlightState = 0;
               int offX = 0;
               int offY = 0;
               int hudFrame;
               // position of the direction marker
               switch(this.stats[3]) {
               case 1:
                  offX = -34;
                  offY = -20;
                  hudFrame = 217;
                  break;
               case 2:
                  offY = -40;
                  hudFrame = 218;
                  break;
               case 3:
                  offX = 34;
                  offY = -20;
                  hudFrame = 217;
                  break;
               case 4:
                  offX = 34;
                  hudFrame = 217;
                  break;
               case 5:
                  offX = 34;
                  offY = 20;
                  hudFrame = 217;
                  break;
               case 6:
                  offY = 40;
                  hudFrame = 218;
                  break;
               case 7:
                  offX = -34;
                  offY = 20;
                  hudFrame = 217;
                  break;
               default:
                  offX = -34;
                  hudFrame = 217;
                  break;
               }
               int width = Game.hudSprites[4].frameWidth(hudFrame);
               int height = Game.hudSprites[4].frameHeight(hudFrame);
               int[] rect = new int[4];
               // Here rect holds x, y, width, height for setClip. After the marker is drawn it is
               // refilled as two corners for markOverlayDirty.
               rect[0] = this.screenX + offX - (width >> 1);
               rect[2] = this.screenX + offX + (width >> 1) - rect[0];
               rect[1] = this.screenY + offY - (height >> 1);
               rect[3] = this.screenY + offY + (height >> 1) - rect[1];
               // redraw the units under the marker area
               for(Unit other = head; other != null; other = other.next) {
                  if (other.state == 1 && other.spriteSet == 5
                        && (other.animSequence >= 4 && other.animSequence <= 11 || other.animSequence >= 18 && other.animSequence <= 25)) {
                     int transform = 0;
                     if (other.mirrored) {
                        transform = 1;
                     }
                     if (other.flipped) {
                        transform |= 2;
                     }
                     Renderer.graphics.setClip(rect[0], rect[1], rect[2], rect[3]);
                     sprites[5].drawFrame(Renderer.graphics, other.animSequence, other.screenX, other.screenY, transform, 0, 0);
                     // The clip is reset to the full 240x400 area after each redraw so later
                     // drawing is not clipped to the marker.
                     Renderer.graphics.setClip(0, 0, 240, 400);
                  }
               }
               Game.drawHudFrame(this.screenX + offX, this.screenY + offY, hudFrame);
               rect[0] = this.screenX + offX - (width >> 1);
               rect[2] = this.screenX + offX + (width >> 1);
               rect[1] = this.screenY + offY - (height >> 1);
               rect[3] = this.screenY + offY + (height >> 1);
               Game.markOverlayDirty(rect);
               break;
            }
            if (Game.selectedUnit != null && this.state == 6 && this.id == Game.selectedUnit.id && Game.selectedUnit.stats[1] == 4) {
               Game.hudSprites[4].drawFrame(Renderer.graphics, 190, Game.selectedUnit.screenX, Game.selectedUnit.screenY - 48, 0, 0, 0);
            }
            if ((this.frame < 438 || this.frame > 442) && (this.frame < 246 || this.frame > 247)) {
               Game.hudSprites[5].drawFrame(Renderer.graphics, 24, this.screenX, this.screenY, 0, 0, 0);
            }
            int[] rect = new int[4];
            effectSprites[this.spriteSet].setVariant(this.animKind);
            effectSprites[this.spriteSet].setPalette(this.stats[5]);
            int transform = 0;
            if (this.mirrored) {
               transform = 2;
            }
            if (this.flipped) {
               transform |= 1;
            }
            this.animator.setFlip(transform);
            this.animator.x = this.screenX;
            this.animator.y = this.screenY;
            this.animator.draw();
            this.animator.frames.getFrameBounds(rect, this.animator.animation, this.animator.frameIndex, this.screenX, this.screenY, 0);
            rect[3] += 16;
            // The last slot of Game.effects is advanced and drawn only for the selected unit in
            // state 6.
            if (Game.selectedUnit != null && this.state == 6 && this.id == Game.selectedUnit.id && Game.effects[Game.effects.length - 1] != null) {
               Game.effects[Game.effects.length - 1].advance(Game.frameDelta);
               Game.effects[Game.effects.length - 1].draw();
            }
            Game.markDirty(rect);
            if (this.state == 6 && Game.mode == 5) {
               // The remembered maximum is raised to the current value, so current * 30 / maximum
               // never exceeds the 30-pixel bar.
               if (this.stats[10] > this.stats[14]) {
                  this.stats[14] = this.stats[10];
               }
               if (this.stats[10] > 0) {
                  // health bar above the sprite
                  Renderer.graphics.setColor(16777215);
                  Renderer.drawRect(this.screenX - 16, this.screenY - (this.animator.frames.frameHeight(this.animator.frameIndex) + 4 + 1), 31, 5);
                  Renderer.graphics.setColor(0);
                  Renderer.fillRect(this.screenX - 15, this.screenY - (this.animator.frames.frameHeight(this.animator.frameIndex) + 4), 30, 4);
                  int current = this.stats[10] * 100;
                  int maximum = this.stats[14] * 100;
                  // Health bar colour runs from green at full health through yellow at half to red
                  // near zero. With maximum 1000 and current 1000, red is 0 and green 255. At
                  // current 500 both are 255. At current 250, red is 255 and green 127. Both
                  // values are scaled by 100 so that maximum >> 1 is never zero; without the
                  // scaling a maximum of 1 would divide by zero here.
                  int color = (current < maximum >> 1 ? 255 : 255 - 255 * (current - (maximum >> 1)) / (maximum >> 1)) << 16
                        | (current > maximum >> 1 ? 255 : current * 255 / (maximum >> 1)) << 8;
                  Renderer.graphics.setColor(color);
                  Renderer.fillRect(this.screenX - 15, this.screenY - (this.animator.frames.frameHeight(this.animator.frameIndex) + 4), current * 30 / maximum, 4);
               }
            }
            break;
         }
         case 8:
            sprites[this.spriteSet].drawFrame(Renderer.graphics, this.animSequence, this.screenX, this.screenY, 0, 0, 0);
            break;
         case 13:
         case 15:
         case 16:
            if (this.stats[9] > 0) {
               // While a hit effect is active, stats[10] counts up once per paint of states 13, 15
               // and 16, so effect timing follows the paint rate. State 18 enters below without
               // advancing it.
               ++this.stats[10];
            }
            // falls through
         case 18: {
            if (this.state == 13) {
               if (this.stats[2] == 8) {
                  Game.cursorAnimator.advance(Game.frameDelta);
                  Game.cursorAnimator.draw();
               } else if (this.stats[2] == 9) {
                  // The lift rises linearly from 0 at stats[16] == 0 to 16 at stats[16] == half,
                  // then falls back to 0 at 2 * half. For example, stats[21] = 20 gives half 10,
                  // and stats[16] = 5 gives lift 16 * (10 - 5) / 10 = 8. The absolute value of
                  // stats[21] must be at least 2, or half is zero and the division throws.
                  int half = (this.stats[21] < 0 ? -this.stats[21] : this.stats[21]) / 2;
                  int lift = 16 * (half - (this.stats[16] - half < 0 ? -(this.stats[16] - half) : this.stats[16] - half)) / half;
                  int shadowWidth = (this.bounds[2] - this.bounds[0]) * 5 / 6;
                  int shadowHeight = (this.bounds[3] - this.bounds[1]) * 5 / 6;
                  // Shadow alpha starts at 0xC0 and drops by up to 90 as the lift grows toward 16.
                  // At lift 16 the alpha is 192 - 90 = 102.
                  Renderer.setArgb(-1073741824 - (lift * 90 / 16 << 24));
                  Renderer.fillArgbRect(Renderer.graphics, this.screenX - shadowWidth / 2 - lift, this.screenY - shadowHeight / 2 + lift, shadowWidth - lift / 2, shadowHeight - lift / 2);
                  Renderer.fillArgbRect(Renderer.graphics, this.screenX - shadowWidth / 2 + 3 - lift, this.screenY - shadowHeight / 2 + lift - 2, shadowWidth - lift / 2 - 6, 2);
                  Renderer.fillArgbRect(Renderer.graphics, this.screenX - shadowWidth / 2 + 2 - lift, this.screenY + shadowHeight / 2 + (lift + 1) / 2 + 1, shadowWidth - lift / 2 - 4, 2);
               }
            }
            int transform = 0;
            if (this.mirrored) {
               transform = 2;
            }
            if (this.flipped) {
               transform |= 1;
            }
            this.animator.setFlip(transform);
            this.animator.x = this.screenX;
            this.animator.y = this.screenY;
            if (this.state == 16 && (this.spriteSet == 35 || this.spriteSet == 31)) {
               this.animator.frames.setPalette(this.stats[13]);
            }
            if (this.state == 15) {
               this.animator.frames.setPalette(0);
            }
            // State 16 stops drawing its animator once stats[18] reaches 21.
            if (this.state != 16 || this.stats[18] < 21) {
               if (this.state == 13 && this.stats[24] == 3 && this.animator.animation < 186) {
                  this.updateSequence();
               }
               this.animator.draw();
            }
            // Palettes set on the shared sprite sets persist between draws, so sprites[31] is put
            // back to palette 0 for every other user.
            sprites[31].setPalette(0);
            if (this.state == 16) {
               if (this.spriteSet == 35 && this.stats[2] == 8) {
                  int sequence = this.stats[0] > 0 ? 2 : 1;
                  int step = this.stats[20] < 8 ? this.stats[20] : 7;
                  sprites[this.spriteSet].drawSequenceFrame(Renderer.graphics, sequence, step,
                        this.stats[21] - Animator.layerData[0][12], this.stats[22] - Animator.scrollY(0), 0, 0, 0);
               } else if (this.stats[18] >= 2 && this.stats[18] < 18) {
                  if (this.stats[11] < 13) {
                     sprites[31].drawSequenceFrame(Renderer.graphics, 179, this.stats[11], this.screenX - 4, this.screenY - 21, 0, 0, 0);
                  } else {
                     // After the first 13 steps this sequence loops over 3 frames. For example,
                     // stats[11] = 17 shows frame 1.
                     sprites[31].drawSequenceFrame(Renderer.graphics, 180, (this.stats[11] - 13) % 3, this.screenX - 4, this.screenY - 21, 0, 0, 0);
                  }
               } else if (this.stats[18] >= 18 && this.stats[18] < 25) {
                  sprites[this.spriteSet].drawSequenceFrame(Renderer.graphics, 128, this.stats[18] - 18, this.screenX, this.screenY, 0, 0, 0);
               }
            } else if (this.state == 13) {
               int base = this.frame;
               // Part overlays exist only for base frames 0 to 31. Flags 0 to 4 add parts, while
               // flags 5 and 6 remove the default overlays.
               if (base < 32) {
                  for(int part = 0; part <= 4; ++part) {
                     if (this.hasFlag(part)) {
                        sprites[13].drawFrame(Renderer.graphics, 194 + part * 32 + base, this.screenX, this.screenY, 0, 0, 0);
                     }
                  }
                  if (!this.hasFlag(5)) {
                     sprites[13].drawFrame(Renderer.graphics, base + 98, this.screenX, this.screenY, 0, 0, 0);
                  }
                  if (!this.hasFlag(6)) {
                     sprites[13].drawFrame(Renderer.graphics, base + 359, this.screenX, this.screenY, 0, 0, 0);
                  }
                  if (active) {
                     // The active overlay cycles through four frames on Game.tick.
                     sprites[13].drawSequenceFrame(Renderer.graphics, base + 32, Game.tick % 4, this.screenX, this.screenY, 0, 0, 0);
                  }
               }
               if (this.hasFlag(7)) {
                  if (this.stats[11] < 13) {
                     sprites[31].drawSequenceFrame(Renderer.graphics, 179, this.stats[11], this.screenX, this.screenY, 0, 0, 0);
                  } else {
                     sprites[31].drawSequenceFrame(Renderer.graphics, 180, (this.stats[11] - 13) % 3, this.screenX - 4, this.screenY - 21, 0, 0, 0);
                  }
               }
               if (this.stats[9] > 0) {
                  // hit effects, cleared once their animation has run out
                  switch(this.stats[9]) {
                  case 1:
                  case 2:
                  case 12:
                     if (this.stats[10] < 4) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, 135, this.stats[10], this.screenX, this.bounds[3] - Animator.scrollY(0), 0, 0, 0);
                        break;
                     }
                     // Once the counter passes the effect's frame count, stats[9] is cleared and
                     // the effect stops drawing.
                     this.stats[9] = 0;
                     break;
                  case 3:
                  case 4:
                  case 5:
                     if (this.stats[10] < 8) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, 133, this.stats[10], this.bounds[0] - Animator.layerData[0][12], this.screenY, 0, 0, 0);
                        break;
                     }
                     this.stats[9] = 0;
                     break;
                  case 6:
                  case 7:
                  case 8:
                     if (this.stats[10] < 4) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, 135, this.stats[10], this.screenX, this.bounds[1] - Animator.scrollY(0), 0, 0, 0);
                        break;
                     }
                     this.stats[9] = 0;
                     break;
                  case 9:
                  case 10:
                  case 11:
                     if (this.stats[10] < 8) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, 133, this.stats[10], this.bounds[2] - Animator.layerData[0][12], this.screenY, 0, 0, 0);
                        break;
                     }
                     this.stats[9] = 0;
                     break;
                  case 13:
                     if (this.stats[10] < 4) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, 132, this.stats[10], this.bounds[0] - Animator.layerData[0][12], this.bounds[1] - Animator.scrollY(0), 0, 0, 0);
                     }
                     if (this.stats[10] < 5) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, 134, this.stats[10], this.bounds[0] - Animator.layerData[0][12], this.bounds[1] - Animator.scrollY(0), 0, 0, 0);
                        break;
                     }
                     this.stats[9] = 0;
                     break;
                  case 14:
                     if (this.stats[10] < 4) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, 132, this.stats[10], this.bounds[2] - Animator.layerData[0][12], this.bounds[1] - Animator.scrollY(0), 0, 0, 0);
                     }
                     if (this.stats[10] < 5) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, 134, this.stats[10], this.bounds[2] - Animator.layerData[0][12], this.bounds[1] - Animator.scrollY(0), 0, 0, 0);
                        break;
                     }
                     this.stats[9] = 0;
                     break;
                  case 15:
                     if (this.stats[10] < 2) {
                        sprites[13].drawSequenceFrame(Renderer.graphics, base + 65, this.stats[10], this.screenX, this.screenY, 0, 0, 0);
                        break;
                     }
                     this.stats[9] = 0;
                     break;
                  case 16:
                     if (this.stats[10] < 2) {
                        sprites[13].drawSequenceFrame(Renderer.graphics, base + 106, this.stats[10], this.screenX, this.screenY, 0, 0, 0);
                        break;
                     }
                     this.stats[9] = 0;
                     break;
                  default:
                     break;
                  }
               }
            } else if (this.state == 15) {
               // Each stats[17] step shifts the frame block by 16. For example, frame 35 with
               // stats[17] = 2 gives base 3. Part overlays cover only base 0 to 9.
               int base = this.frame - (this.stats[17] << 4);
               if (base <= 9) {
                  for(int part = 0; part <= 4; ++part) {
                     if (this.hasFlag(part)) {
                        sprites[31].drawFrame(Renderer.graphics, 259 + part * 9 + base, this.screenX, this.screenY, 0, 0, 0);
                     }
                  }
               }
               if (!this.hasFlag(5)) {
                  sprites[31].drawFrame(Renderer.graphics, base + 304, this.screenX, this.screenY, 0, 0, 0);
               }
               if (!this.hasFlag(6)) {
                  sprites[31].drawFrame(Renderer.graphics, base + 444, this.screenX, this.screenY, 0, 0, 0);
               }
               if (this.hasFlag(7)) {
                  if (this.stats[11] < 13) {
                     sprites[31].drawSequenceFrame(Renderer.graphics, 179, this.stats[11], this.screenX, this.screenY, 0, 0, 0);
                  } else {
                     sprites[31].drawSequenceFrame(Renderer.graphics, 180, (this.stats[11] - 13) % 3, this.screenX - 4, this.screenY - 21, 0, 0, 0);
                  }
               }
               if (this.stats[9] > 0) {
                  switch(this.stats[9]) {
                  case 13:
                     if (this.stats[10] < 4) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, 132, this.stats[10], this.bounds[0] - Animator.layerData[0][12], this.bounds[1] - Animator.scrollY(0), 0, 0, 0);
                     }
                     if (this.stats[10] < 5) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, 134, this.stats[10], this.bounds[0] - Animator.layerData[0][12], this.bounds[1] - Animator.scrollY(0), 0, 0, 0);
                        break;
                     }
                     this.stats[9] = 0;
                     break;
                  case 14:
                     if (this.stats[10] < 4) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, 132, this.stats[10], this.bounds[2] - Animator.layerData[0][12], this.bounds[1] - Animator.scrollY(0), 0, 0, 0);
                     }
                     if (this.stats[10] < 5) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, 134, this.stats[10], this.bounds[2] - Animator.layerData[0][12], this.bounds[1] - Animator.scrollY(0), 0, 0, 0);
                        break;
                     }
                     this.stats[9] = 0;
                     break;
                  case 15:
                     if (this.stats[10] < 4) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, base + 147, this.stats[10], this.screenX, this.screenY, 0, 0, 0);
                        break;
                     }
                     this.stats[9] = 0;
                     break;
                  case 16:
                     if (this.stats[10] < 4) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, base + 210, this.stats[10], this.screenX, this.screenY, 0, 0, 0);
                        break;
                     }
                     this.stats[9] = 0;
                     break;
                  default:
                     break;
                  }
               }
            }
            int[] rect = new int[4];
            this.animator.frames.getFrameBounds(rect, this.animator.animation, this.animator.frameIndex, this.screenX, this.screenY, 0);
            // The dirty area is enlarged to cover the overlays drawn outside the animator frame.
            if (this.state == 13 && this.stats[22] > 0) {
               rect[3] += 48;
            }
            if (this.state == 13 || this.state == 15 && this.hasFlag(7)) {
               rect[2] += 16;
               rect[3] += 64;
            }
            if (this.state == 16 && this.stats[18] >= 2) {
               rect[0] -= 16;
               rect[2] += 16;
               rect[1] -= 32;
               rect[3] += 64;
            }
            Game.markDirty(rect);
            break;
         }
         case 14: {
            if (this.animator == null) {
               this.animator = new Animator(effectSprites[this.spriteSet], this.screenX, this.screenY);
               this.animator.setAnimation(this.frame, -1);
            }
            Game.hudSprites[5].drawFrame(Renderer.graphics, 24, this.screenX, this.screenY, 0, 0, 0);
            effectSprites[this.spriteSet].setVariant(this.animKind);
            effectSprites[this.spriteSet].setPalette(this.stats[5]);
            int transform = 0;
            if (this.mirrored) {
               transform = 2;
            }
            if (this.flipped) {
               transform |= 1;
            }
            this.animator.setFlip(transform);
            this.animator.x = this.screenX;
            this.animator.y = this.screenY;
            this.animator.draw();
            int[] rect = new int[4];
            this.animator.frames.getFrameBounds(rect, this.animator.animation, this.animator.frameIndex, this.screenX, this.screenY, 0);
            Game.markDirty(rect);
            break;
         }
         case 17: {
            // With stats[1] positive only the animator is drawn, and only while fewer waypoints
            // exist than pathLength.
            if (this.stats[1] > 0) {
               if (waypointCount < this.pathLength) {
                  this.animator.x = this.screenX;
                  this.animator.y = this.screenY;
                  this.animator.draw();
               }
               break;
            }
            this.animator.x = this.screenX;
            this.animator.y = this.screenY;
            this.animator.draw();
            // stats[2] indexes the segment end in waypoints and must be between 1 and 5 for both
            // reads to stay in range.
            if (pathCursor != this.stats[2] - 1) {
               int fromX = (waypoints[this.stats[2] - 1][0] >> 8) - Animator.layerData[0][12];
               int fromY = (waypoints[this.stats[2] - 1][1] >> 8) - Animator.scrollY(0) + 19;
               if (this.stats[2] < this.pathLength) {
                  int[][] points = Game.linePoints(fromX, fromY - 28, (waypoints[this.stats[2]][0] >> 8) - Animator.layerData[0][12],
                        (waypoints[this.stats[2]][1] >> 8) - Animator.scrollY(0) + 19 - 28);
                  int step = 0;
                  int colorIndex = 0;
                  int runLength = 0;
                  // pairs of run length and two line colors
                  int[] palette = new int[]{12, 15779328, 12814086, 8, 5592405, 2236962};
                  while(step < points.length - 1) {
                     ++step;
                     ++runLength;
                     if (runLength > palette[colorIndex * 3]) {
                        runLength = 0;
                        colorIndex = (colorIndex + 1) % (palette.length / 3);
                     }
                     // The path is drawn 4 pixels thick: the top two rows in one colour, the
                     // bottom two in the other.
                     for(int row = 0; row < 4; ++row) {
                        int color = row < 2 ? palette[colorIndex * 3 + 1] : palette[colorIndex * 3 + 2];
                        Renderer.graphics.setColor(color);
                        Renderer.drawLine(points[step - 1][0], points[step - 1][1] + row, points[step][0], points[step][1] + row);
                     }
                  }
               }
            }
            break;
         }
         default:
            break;
         }
         if (Game.showDebugBounds) {
            // Bounds are drawn only when they are non-empty in both directions.
            if (this.bounds != null && this.bounds[0] < this.bounds[2] && this.bounds[1] < this.bounds[3]) {
               Renderer.graphics.setStrokeStyle(1);
               switch(this.state) {
               case 2:
                  Renderer.graphics.setColor(8453888);
                  break;
               case 4:
                  Renderer.graphics.setColor(65535);
                  break;
               case 5:
               case 6:
               case 7:
               case 14:
                  Renderer.graphics.setColor(8388863);
                  break;
               case 10:
               case 11:
                  Renderer.graphics.setColor(8421376);
                  break;
               default:
                  Renderer.graphics.setColor(65280);
                  break;
               }
               Renderer.drawRect(this.bounds[0] - Animator.layerData[0][12], this.bounds[1] - Animator.scrollY(0) + 19,
                     this.bounds[2] - this.bounds[0], this.bounds[3] - this.bounds[1]);
               Renderer.graphics.setStrokeStyle(0);
            }
            // Marks the unit's screen position with a small red cross.
            if (this.state != 3 && this.state != 0) {
               Renderer.graphics.setColor(16711680);
               Renderer.fillRect(this.screenX - 1, this.screenY, 3, 1);
               Renderer.fillRect(this.screenX, this.screenY - 1, 1, 3);
            }
            Renderer.graphics.setColor(16777215);
            Renderer.drawString("" + this.id, this.screenX, this.screenY, 0);
         }
         if (Game.showDebugStats && this.state == 6) {
            switch(this.stats[15]) {
            case 0:
               Renderer.graphics.setColor(65280);
               break;
            case 1:
               Renderer.graphics.setColor(16776960);
               break;
            case 2:
               Renderer.graphics.setColor(16711680);
               break;
            default:
               break;
            }
            Renderer.drawString("" + this.stats[16], this.screenX, this.screenY - 16, 33);
            Renderer.graphics.setColor(65535);
            Renderer.drawString("" + this.stats[1], this.screenX, this.screenY + 16, 33);
         }
      }
   }
}
