package app.game;

// A cell of PathFinder's search grid.
final class Node {
	Node parent;
	byte x;
	byte y;
	int state; // 0 new, 1 open, 2 closed
	int cost;
	int score;

	Node(PathFinder owner, Node parent, byte x, byte y) {
		this.parent = parent;
		this.x = x;
		this.y = y;
	}
}
