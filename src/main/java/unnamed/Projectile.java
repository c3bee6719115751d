/*
 * Animates a short-lived unit that plays one animation, strikes through Unit.attackTarget at each
 * frame step, and removes itself from world.projectiles when the animation runs out. setState
 * chooses the animation and clears the counters, update steps frames on a tick counter, and draw
 * places the current frame on screen; all three share attrs[3] (ticks), attrs[5] (animation) and
 * attrs[9] (frame).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import app.game.GameCanvas;
import app.game.World;

public final class Projectile extends Unit {
    private boolean looping;
    private int delay = 0;
    private int extraCount = 0;
    public int skillId = 0;

    public Projectile(World world, int kind, int variant, boolean isLooping) {
        super(world, 0, 0);
        this.looping = isLooping;
    }

    public final void draw(Graphics g, short[] vpBounds) {
        if (this.attrs[5] < 0 || this.delay > 0) {
            return;
        }

        int screenX, screenY;
        // Unless skillId is 4 or more, the projectile is centred horizontally on the screen and
        // only its y follows world position plus camera offset.
        screenX = GameCanvas.screenWidth / 2 - this.world.shakeX;
        screenY = this.attrs[1] + this.world.cameraState[7] - this.world.shakeY;

        if (this.skillId >= 4) {
            screenX = this.attrs[0] + this.world.cameraState[6] - this.world.shakeX;
        }

        // The frame index is clamped to the animation's last frame, so an attrs[9] left over from
        // another animation cannot index past the array.
        this.world.canvas.drawTilesWithFlags(g, this.frames[this.attrs[5]], screenX, screenY, Math.min(this.attrs[9],
                        this.frames[this.attrs[5]].length - 1), -1,
                vpBounds, true, this.skillId != 8 && this.bytes[8] == 1, false);
    }

    public final void setState(int id, int action) {
        this.attrs[3] = 0;
        this.icon = null;

        this.attrs[9] = 0;

        this.bytes[8] = (byte) id;
        this.bytes[9] = (byte) action;

        this.attrs[5] = this.bytes[9];
        computeHitBox(this.attrs[5], this.attrs[9]);
    }

    public final int getRange() {
        // Bits 10 to 15 of animInfo, so the range is 0 to 63; animInfo 7173 (0x1C05) gives 7.
        return this.animInfo >> 10 & 63;
    }

    public final boolean update(int targetID) {
        if (this.delay-- > 0)
            return false;
        else if (this.attrs[5] >= 0 && this.frames != null) {
            // Ticks per frame are the low four bits of animInfo times rate; below 2 the frame
            // steps every tick, and animInfo 0x1C05 with rate 2 steps every 10 ticks.
            int cnt = (this.animInfo & 15) * this.rate;
            if (cnt < 2 || this.attrs[3] % cnt == 0) {
                this.attrs[3] = 0;
                int length = this.frames[this.attrs[5]].length;
                if (this.attrs[9] + 1 < length) {
                    this.attrs[9]++;
                    if (this.world.accessVar(0, 0, false) == 14) {
                        this.reset();
                    }
                } else {
                    // After the last frame it wraps to 0 and leaves the world; the hit box and
                    // attack below still run on this tick.
                    this.attrs[9] = 0;
                    this.reset();
                }

                computeHitBox(this.attrs[5], this.attrs[9]);
                super.attackTarget(this.looping, this.attrs[7], this.skillId);

                this.world.dirtyFlags |= 5;
            }
        }

        this.attrs[3]++;
        // Always false, whether or not a frame stepped.
        return false;
    }

    public final void reset() {
        super.reset();
        this.world.visible = true;
        this.world.projectiles.removeElement(this);
    }
}
