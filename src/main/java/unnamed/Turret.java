/*
 * Drives a stationary unit that cycles its body animation and, separately, an icon overlay drawn
 * above it. A unit whose kind is 63 also turns every tick to face the player, choosing one of
 * eight animations from the angle between them. Body and icon keep separate tick counters
 * (attrs[3] and attrs[4]), so their frame rates are independent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import app.game.World;

public final class Turret extends Unit {
    public Turret(World world, int parentNodeId, int faction) {
        super(world, 0, 0);
    }

    public final void draw(Graphics g, short[] vpBounds) {
        super.draw(g, vpBounds);
    }

    public final void setState(int id, int action) {
        // Ids above 3 are re-picked through World.randomInt(4) before facing is updated.
        if (id > 3) {
            id = World.randomInt(4);
        }

        this.updateFacing(id);
        this.bytes[8] = (byte) id;
        this.bytes[9] = (byte) action;

        // Without frames the animation index is set to -1, which makes update skip all frame
        // stepping.
        if (this.frames == null) {
            this.attrs[5] = -1;
        } else {
            this.attrs[9] = 0;
            this.attrs[5] = this.bytes[9];
            computeHitBox(this.attrs[5], this.attrs[9]);
        }
    }

    public final boolean update(int targetID) {
        int oldAnim;

        if (this.kind == 63) {
            // Grid differences along bytes[0] and bytes[1], scaled by 100 before the angle is
            // measured.
            int yDelta = (this.world.player.bytes[0] - this.bytes[0]) * 100;
            int zDelta = (this.world.player.bytes[1] - this.bytes[1]) * 100;

            // turn toward the player: the angle becomes one of 8 directions
            int angle = AngleUtil.snapAngle(
                    AngleUtil.angleBetween(0, 0, yDelta, zDelta));

            oldAnim = this.attrs[5];
            // Rounds the angle to a 45-degree sector and adds 4, i.e. half a turn; an angle of 90
            // gives (112 / 45 + 4) % 8 = 6 and an angle of 0 gives 4.
            this.attrs[5] = (short) (((angle + 22) / 45 + 4) % 8);
            // A change of direction restarts the new animation at frame 0.
            if (oldAnim != this.attrs[5]) {
                this.attrs[9] = 0;
            }
        }

        if (this.attrs[5] >= 0 && this.frames != null) {
            oldAnim = this.getFrameDelay();
            // With a delay of 2 or more, a zero tick count never triggers, so the first step comes
            // only after a full delay.
            if (oldAnim < 2 || (this.attrs[3] != 0 && this.attrs[3] % oldAnim == 0)) {
                this.attrs[3] = 0;
                int length = this.frames[this.attrs[5]].length;
                if (this.attrs[9] + 1 < length) {
                    this.attrs[9]++;
                } else {
                    this.attrs[9] = 0;
                }

                computeHitBox(this.attrs[5], this.attrs[9]);
                this.world.dirtyFlags |= 5;
            }

            // The icon's delay is the low four bits of timer times speedScale, and it is advanced
            // only while the body animation is active.
            oldAnim = (this.timer & 15) * this.speedScale;
            if (this.icon != null && (oldAnim < 2 || this.attrs[4] % oldAnim == 0)) {
                this.attrs[4] = 0;
                int length = this.icon.length;
                if (this.bytes[17] + 1 < length) {
                    this.bytes[17]++;
                } else {
                    this.bytes[17] = 0;
                }

                this.world.dirtyFlags |= 5;
            }
        }

        this.attrs[3]++;
        this.attrs[4]++;
        return false;
    }

    public final void drawOverlay(Graphics g, short[] vpBounds) {
        if (this.icon != null && this.frames != null) {
            short[] bb = new short[4];
            // The icon's y is shifted by bb[1] of the union box of the first frame of animation 0,
            // and its frame index is clamped to the icon length.
            this.world.canvas.computeUnionBox(0, 0, this.frames[0][0], bb, -1);
            this.world.canvas.drawTiles(g, this.icon, this.attrs[0] + this.world.cameraState[6], this.attrs[1]
                            + this.world.cameraState[7] + bb[1],
                    Math.min(this.bytes[17], icon.length - 1), -1, vpBounds, false);
        }
    }
}
