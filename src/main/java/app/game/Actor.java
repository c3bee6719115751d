/*
 * Holds one map actor's position, flag, linked unit, stats and items; a persistent actor replaces
 * its flag with a map flag from the game state the first time it is activated.
 */
package app.game;

import java.util.Vector;

import unnamed.Unit;

public final class Actor {
	public int[] stats = new int[6];
	public Vector items = new Vector();
	public int x = 0;
	public int y = 0;
	public int flag = 0;
	public boolean active = false;
	public Unit unit = null;
	public int ticks = 0;
	public int pc = 0;
	private boolean persistent = false;
	private boolean ready = false;

	public Actor() {
	}

	public Actor(int x, int y, int flag, Unit unit) {
		this(x, y, flag, unit, false);
	}

	public Actor(int x, int y, int flag, Unit unit, boolean persistent) {
		this.unit = unit;
		this.x = x;
		this.y = y;
		this.flag = flag;
		this.persistent = persistent;
	}

	/**
	 * The lookup runs only while ready is still false, and ready is set on every call, so later
	 * calls leave flag unchanged.
	 */
	public final void activate() {
		if (persistent && !ready && unit != null) {
			flag = Main.gameCanvas.gameState.getMapFlag(-1, unit.bytes[7], 0, false);
		}
		ready = true;
	}
}
