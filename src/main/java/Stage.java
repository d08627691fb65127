public class Stage {
    public Tile[] cells;

    /**
     * Constructor for Stage class
     *
     * @param canvas
     *            GameCanvas object
     * @param level
     *            Level number, 1 for the first level
     */
	public Stage(GameCanvas canvas, int level) {
		// level is 1-based; a level outside 1..objectCounts.length throws
		// ArrayIndexOutOfBoundsException.
		cells = new Tile[canvas.objectCounts[level-1]];
		for (int i = 0; i < (canvas.objectCounts[level-1]); i++) {
			cells[i] = new Tile();
		}
		// The rows of all levels lie end to end in spriteTable: with counts {4, 6}, level 2 reads
		// rows 4 to 9.
		int count = 0;
		// offset of this level's rows: sum of the object counts of all earlier levels
		for (int j = 0; j < (level-1); j++) {
			count = count + canvas.objectCounts[j];
		}

		// Every row needs at least 10 columns.
		for (int i = 0; i < canvas.objectCounts[level-1]; i++) {
			cells[i].x1 = canvas.spriteTable[i + count][0];
			cells[i].y1 = canvas.spriteTable[i + count][1];
			cells[i].x2 = canvas.spriteTable[i + count][2];
			cells[i].y2 = canvas.spriteTable[i + count][3];
			cells[i].x3 = canvas.spriteTable[i + count][4];
			cells[i].y3 = canvas.spriteTable[i + count][5];
			cells[i].x4 = canvas.spriteTable[i + count][6];
			cells[i].y4 = canvas.spriteTable[i + count][7];
			cells[i].type = canvas.spriteTable[i + count][8];
			cells[i].sprite = canvas.spriteTable[i + count][9];
		}
	}

}
