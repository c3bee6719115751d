/*
 * A world unit that shows a digit sprite for an item. Once made inactive elsewhere, it counts down
 * 25 updates before becoming active again. The constructor packs the sprite's size into animInfo,
 * and hitTest unpacks it into a box centred on the unit's grid position. draw places the sprite at
 * the camera- and shake-adjusted position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import app.game.GameCanvas;
import app.game.World;

public final class Trigger extends Unit
{
	public boolean active = true;
	public int itemLevel = 0;
	
	public Trigger(World world, int x, int y, int itemId, int itemLevel)
	{
		super(world, 0, 0);
		this.itemLevel = itemLevel;
		
		this.world = world;
		
		this.attrs[5] = 255;
		this.frames = new short[1][1];
		this.bytes[13] = 25;
		
		this.bytes[5] = (byte)itemId;
		
		// Item 0 gets frame -1, which draw skips, and returns before the size is packed.
		if(itemId == 0)
		{
			this.bytes[9] = -1;
			return;
		}
		
		this.bytes[9] = (byte)this.world.player.getItemValue(itemId, 2, null);
		
		this.world.player.getItemValue(itemId, 1, null);
		
		short width = this.world.canvas.getSpriteWidth(this.world.canvas.digitSprites, 16, 0);
		short height = this.world.canvas.getSpriteHeight(this.world.canvas.digitSprites, 16, 0);
		
		// Height ends up in the top byte, width in the byte below it.
		this.animInfo <<= 8;
		this.animInfo += height;
		this.animInfo <<= 8;
		this.animInfo += width;
		this.animInfo <<= 16;
	}
	
	public final boolean hitTest(short[] rect)
	{
		// Width comes from bits 16 to 23 and height from the top byte, as packed by the
		// constructor.
		int i = (this.animInfo >> 16) & 0XFF;
		int j = this.animInfo >>> 24;
		
		if(this.frames == null)
		{
			i = (this.world.tileParams[10] >> 1) + 2;
			j = (this.world.tileParams[11] >> 1) + 2;
		}

		short[] pos = this.world.pixelToGrid(this.attrs[0], this.attrs[1], null, false);
		
		short[] bounds = new short[]
		{
			(short)(pos[0] - i / 2),
			(short)(pos[1] - j / 2),
			(short)(pos[0] + i / 2),
			(short)(pos[1] + j / 2)
		};
		
		// The box is built first, but an inactive trigger never reports a hit.
		if(!this.active)
		{
			return false;
		}
		
		if(GameCanvas.rectsOverlap(rect, bounds))
		{
			return true;
		}
		
		return false;
	}
	
	public final boolean update(int arg)
	{
		// bytes[13] is the countdown, set to 25 by the constructor; it is reset to 25 on
		// reactivation. update always returns false.
		if(!this.active)
		{
			if(this.bytes[13] > 0)
			{
				--this.bytes[13];
			}
			else
			{
				this.bytes[13] = 25;
				this.active = true;
			}
		}
		
		return false;
	}
	
	public final void draw(Graphics graphics, short[] clip)
	{
		if(this.attrs[5] < 0)
		{
			return;
		}
		
		int i = this.attrs[0] + this.world.cameraState[6] - this.world.shakeX;
		int j = this.attrs[1] + this.world.cameraState[7] - this.world.shakeY;
		
		if(this.bytes[9] >= 0)
		{
			// The frame index is bytes[9] - 1; a negative bytes[9], as set for item 0, never
			// reaches this call.
			this.world.canvas.drawVectorSprite(graphics, this.world.canvas.digitSprites, i, j, 16, 0 + this.bytes[9] - 1);
		}
	}
}
