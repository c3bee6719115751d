/*
 * Finds a grid route for a unit from a start cell to a goal cell as soon as it is constructed.
 * Cell nodes track a state, a parent and a score. The search expands the front of an open list,
 * scoring cells as steps taken plus Manhattan distance to the goal. It then follows parent links
 * back from the goal into path, a Vector of {x, y} byte pairs.
 */
package app.game;

import java.util.Vector;

import unnamed.Unit;

public final class PathFinder {
	private byte startX;
	private byte startY;
	private byte goalX;
	private byte goalY;
	private Node current;
	private Node[][] nodes;
	public Vector path;
	private Vector openList;
	private Vector closedList;
	private Vector blocked;
	private byte[][] directions;
	private Unit mover;
	private int[][] grid;

	/**
	 * Setup, search and path building must run in this order, since each step reads what the
	 * previous one left in nodes.
	 */
	public PathFinder(Unit mover, Vector blocked, byte startX, byte startY, byte goalX, byte goalY, byte[][] directions, int[][] grid) {
		this.startX = startX;
		this.startY = startY;
		this.goalX = goalX;
		this.goalY = goalY;
		this.mover = mover;
		this.directions = directions;
		this.grid = grid;
		openList = new Vector(10);
		closedList = new Vector(10);
		this.blocked = new Vector();
		this.blocked = blocked;
		initNodes();
		search();
		buildPath();
	}

	private void initNodes() {
		openList.removeAllElements();
		closedList.removeAllElements();
		// The grid is indexed [row y][column x], and nodes uses the same layout.
		nodes = new Node[grid.length][grid[0].length];
		for (byte i = 0; i < grid.length; i++) {
			for (byte j = 0; j < grid[0].length; j++) {
				nodes[i][j] = new Node(this, null, j, i);
			}
		}
		current = nodes[startY][startX];
		// This is the largest possible score, so the first neighbour added compares as no larger
		// and is inserted ahead of the start.
		current.score = Integer.MAX_VALUE;
		addToOpen(current);
	}

	/**
	 * Leaves path empty when the goal was never closed. Otherwise it prepends cells from the goal
	 * back to the first node with no parent, which is the start, so the start itself is not
	 * included.
	 */
	private void buildPath() {
		path = null;
		path = new Vector(10);
		Node node = nodes[goalY][goalX];
		if (nodes[goalY][goalX].state != 2) {
			return;
		}
		while (node.parent != null) {
			path.insertElementAt(new byte[] { node.x, node.y }, 0);
			node = node.parent;
		}
	}

	/**
	 * Puts the node at the front only when its score is no larger than the current front's score;
	 * otherwise it goes to the back.
	 */
	private void addToOpen(Node node) {
		node.state = 1;
		if (openList.size() == 0) {
			openList.addElement(node);
			return;
		}
		if (node.score <= ((Node) openList.elementAt(0)).score) {
			openList.insertElementAt(node, 0);
		} else {
			openList.addElement(node);
		}
	}

	// node state: 0 unvisited, 1 open, 2 closed
	private void search() {
		while (true) {
			if (current.x == goalX && current.y == goalY) {
				if (current.state != 2) {
					current.state = 2;
					closedList.addElement(current);
				}
				return;
			}
			for (int i = 0; i < directions.length; i++) {
				byte x = (byte) (directions[i][0] + current.x);
				byte y = (byte) (directions[i][1] + current.y);
				if (x < 0 || x >= grid[0].length || y < 0 || y >= grid.length) {
					continue;
				}
				if (x == current.x && y == current.y) {
					continue;
				}
				// Cells skipped here are off the grid, the current cell itself, cells the world
				// rejects, and cells in the blocked list.
				if (!mover.world.canStandAt(x, y)) {
					continue;
				}
				boolean flag = false;
				for (int j = 0; j < blocked.size(); j++) {
					byte[] test = (byte[]) blocked.elementAt(j);
					// A blocked entry is ignored unless it matches this cell, and an entry equal
					// to the goal is always ignored, so a listed goal can still be reached.
					if (x != test[0] || y != test[1] || test[0] == goalX && test[1] == goalY) {
						continue;
					}
					flag = true;
					break;
				}

				if (flag) {
					continue;
				}
				Node node = nodes[y][x];
				if (node.state == 2) {
					continue;
				}
				if (node.state == 0) {
					node.state = 1;
					node.parent = current;
					updateScores(node);
					addToOpen(node);
					continue;
				}
				// This tries current as the parent of an already open node. The old parent is
				// restored if the score gets worse; on an equal or lower score the node is moved
				// back into the open list.
				Node oldParent = node.parent;
				node.parent = current;
				int oldScore = node.score;
				updateScores(node);
				if (node.score > oldScore) {
					node.parent = oldParent;
					updateScores(node);
					continue;
				}
				openList.removeElement(node);
				addToOpen(node);
			}

			openList.removeElement(current);
			// When the open list runs out, the search ends without closing current, so buildPath
			// finds the goal still open.
			if (openList.size() == 0) {
				return;
			}
			closedList.addElement(current);
			current.state = 2;
			if (openList.size() != 0) {
				current = (Node) openList.elementAt(0);
			} else {
				current = null;
			}
		}
	}

	private void updateScores(Node node) {
		// For example, a node at (3,4) with goal (5,1) gets a distance of 2 + 3 = 5. With a parent
		// cost of 2 it gets cost 3 and score 8.
		int i = Math.abs(Math.abs(node.x - goalX) + Math.abs(node.y - goalY));
		node.cost = node.parent.cost + 1;
		node.score = node.cost + i;
	}
}
