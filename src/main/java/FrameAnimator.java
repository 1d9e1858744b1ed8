/*
 * Plays one animation from a sprite sheet. setAnimation picks it and resets to frame 0, update
 * advances frames by comparing accumulated canvas time with each frame's duration, and render
 * draws the current frame at the origin with palette 0, then puts the sheet's palette back.
 */
import javax.microedition.lcdui.Graphics;

final class FrameAnimator {
   int originX;
   int originY;
   Font sheet;
   private int frameIndex = 0;
   private int animId;
   private int frameNum;
   private int frameDuration;
   private int elapsed;
   private boolean finished = true;
   boolean looping;
   /**
    * Sheet durations are scaled by 66/1000 of the fixed-point unit to compare with
    * GameCanvas.frameDelta.
    */
   private static int frameScale = (66 << ScaleConfig.scaleShift) / 1000;

   final void setAnimation(int anim) {
      // Selecting the playing animation again does nothing, and a finished one restarts. looping
      // is reset here, so it has to be set after this call.
      if(this.animId != anim || this.finished) {
         this.animId = anim;
         this.frameNum = 0;
         this.frameDuration = this.computeFrameTime();
         this.looping = false;
         this.finished = false;
      }

   }

   final void render(Graphics g) {
      if(this.sheet != null) {
         int x = this.originX;
         int y = this.originY;
         int palette = this.sheet.getPaletteIndex();
         this.sheet.setPaletteIndex(0);
         // A nonnegative duration draws the current frame; otherwise the whole animation, or a
         // bare frame index, is drawn.
         if(this.frameDuration >= 0) {
            this.sheet.drawAnimFrame(g, this.animId, this.frameNum, x, y, 0);
         } else if(this.animId >= 0) {
            this.sheet.drawAnimation(g, this.animId, x, y, 0);
         } else if(this.frameNum >= 0) {
            this.sheet.drawFrameIndex(g, this.frameNum, x, y, 0);
         }

         this.sheet.setPaletteIndex(palette);
      }
   }

   final void update() {
      int delta = GameCanvas.frameDelta;
      if(!this.finished) {
         // One call can pass several frames when enough time has built up.
         while(this.elapsed >= this.frameDuration) {
            this.elapsed -= this.frameDuration;
            ++this.frameNum;
            if(this.frameNum >= this.sheet.getFrameCount(this.animId)) {
               if(this.looping) {
                  this.frameNum = 0;
                  this.frameDuration = this.computeFrameTime();
                  continue;
               }

               // A non-looping animation stays on its last frame and is marked finished.
               --this.frameNum;
               this.finished = true;
               continue;
            }

            this.frameDuration = this.computeFrameTime();
         }

         // Time added here is only spent on the next call.
         this.elapsed += delta;
      }
   }

   private int computeFrameTime() {
      return this.animId >= 0?this.sheet.getFrameDuration(this.animId, this.frameNum) * frameScale:0;
   }

}
