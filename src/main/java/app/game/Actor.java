package app.game;

import java.util.Vector;

import unnamed.Unit;

public final class Actor {
	public int[] stats = new int[6];
	public Vector items = new Vector();
	public int x = 0;
	public int y = 0;
	public int score = 0;
	public boolean active = false;
	public Unit world = null;
	public int ticks = 0;
	public int level = 0;
	private boolean persistent = false;
	private boolean ready = false;

	public Actor() {
	}

	public Actor(int x, int y, int score, Unit world) {
		this(x, y, score, world, false);
	}

	public Actor(int x, int y, int score, Unit world, boolean persistent) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.score = score;
		this.persistent = persistent;
	}

	public final void activate() {
		if (persistent && !ready && world != null) {
			score = Main.gameCanvas.gameState.getMapFlag(-1, world.bytes[7], 0, false);
		}
		ready = true;
	}
}
