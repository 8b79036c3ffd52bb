package com.lanravik.diamonds;

import java.util.Arrays;
import java.util.Vector;

/**
 * The board of the current level: 8x8 gems under a HUD with the points still needed, the time
 * left and the pause button. A swap of two neighbours that makes a row or column of 3 or more
 * removes it with points, the gems above fall and new ones come in from the top. Once the level's
 * points are earned the key stone (type 10) comes in; when it reaches the bottom row the level is
 * done.
 */
public final class GameScreen extends Actor {
	/** Columns and rows of the board */
	public static final int SIZE = 8;
	/** Time bought when the time runs out, in ms (dialogs 7 and 8 are given twice this) */
	private static final int EXTRA_TIME = 30000;
	/** Task lines of the current level and whether each is done (ChecklistActor, dialogs 15, 17, 18) */
	public static String[] taskTexts = new String[0];
	public static boolean[] taskDone = new boolean[0];

	/** Main game object */
	final DiamondGame game;
	/** The cells, gems[column][row]; row 0 is the top one */
	public GemSprite[][] gems = new GemSprite[SIZE][SIZE];
	/** Held while the board is changed or drawn (DiamondGame.startNewGame changes it from outside) */
	public final Object boardLock = new Object();
	/** The board was changed from outside: look for matches again */
	public boolean needsRefresh;
	/** The board has changed: check the key stone and the moves left once it is still */
	public boolean redrawPending;
	/** Padding of the banners (ScrollText) around their text */
	final int tileSize = 80;
	/** The level played */
	private LevelTable.Level level;
	/** Points earned in this level */
	int score;
	/** Time left, in ms */
	int timeLeft;
	/** Time played, in ms */
	private int timeUsed;
	/** Clock of the last frame, -1 before the first one */
	private long lastTick = -1;
	/** The level start dialog (17) was asked for */
	private boolean started;
	/** The clock, the input and the rules run (after dialog 17, until the level stops) */
	boolean playing;
	/** The level is over (done, failed or stopped): no dialog answer resumes it */
	private boolean ended;
	/** The key stone is on the board */
	private boolean keyPlaced;
	/** A move is being resolved: matches are removed until none is left */
	private boolean resolving;
	/** Cascade step of the current move, its points are multiplied by it */
	int chain;
	/** Points rising over the removed gems */
	private Vector<ScorePopup> popups = new Vector<ScorePopup>();
	/** Board position on screen and size in pixels */
	private int boardX;
	private int boardY;
	private int boardW;
	private int boardH;
	/** Cell chosen by the first of two taps, -1 if none */
	private int selCol = -1;
	private int selRow;
	/** Cell the pointer went down on (a drag from it swaps), -1 if none, and where it went down */
	private int pressCol = -1;
	private int pressRow;
	private int pressX;
	private int pressY;
	/** Background of the pause button: left cap, repeatable middle, right cap */
	private BitmapWrapper buttonImage;
	private int buttonHeight;
	private int buttonCap;
	private int pauseWidth;
	/** Two moves at most this many ms apart raise the points multiplier, up to MAX_MULTIPLIER */
	private static final int QUICK_MOVE = 3000;
	private static final int MAX_MULTIPLIER = 5;
	/** A sick gem infects a neighbour every SICK_TIME ms of play */
	private static final int SICK_TIME = 5000;
	/** Points for a skull taken off the board */
	private static final int SKULL_POINTS = 1000;
	/** Points multiplier of the current move, the time of the last move and the score before it */
	int multiplier = 1;
	private long lastMove = -QUICK_MOVE;
	private int moveStartScore;
	/** Counts for the tasks: most points in one move, longest line, exploding stones made, walls
	 * destroyed, skulls taken at the bottom and destroyed, most sick gems, stones of the level's
	 * type removed, bombs fired (the bomb booster) */
	int bestMove;
	int longestLine;
	int stonesMade;
	int wallsDestroyed;
	int skullsDown;
	int skullsDestroyed;
	int mostSick;
	int removed;
	int bombsFired;
	/** Play time of the next spread of the sickness */
	int nextSpread = SICK_TIME;
	/** Dialog 16 (all tasks done) was shown */
	private boolean tasksAnnounced;

	/** Popups at the start of a level, {level index, Mascot stage}, and at the first special cell
	 * of a type on the board, {GemSprite type, Mascot stage} */
	private static final int[][] LEVEL_POPUPS = {{0, 1}, {1, 4}, {2, 5}, {3, 6}, {4, 7}, {6, 8}, {8, 11}, {14, 14}, {14, 15},
			{18, 17}, {20, 18}, {30, 20}, {31, 21}, {45, 24}, {47, 27}, {61, 29}, {89, 30}};
	private static final int[][] CELL_POPUPS = {{10, 2}, {13, 10}, {14, 12}, {9, 13}, {11, 22}, {8, 25}, {12, 26}};
	/** The tutorial's board (level 0, popup 1), a row a string of gem types: red (0) in the 2nd
	 * column and 3rd row goes right, then green (3) in the 4th column goes left */
	private static final String[] TUTORIAL = {"15013042", "20352132", "40434235", "24311004", "34321443", "15233530", "54434323", "03253031"};
	/** Offer dialogs and the item their Yes (or Complete) asks for */
	private static final int[][] OFFERS = {{0, 0}, {3, 1}, {5, 2}, {9, 4}, {13, 6}, {17, 9}, {18, 9}, {19, 7}, {24, 8}, {25, 9}, {26, 5}};
	/** Types of the pause menu and of its task list */
	static final int PAUSE_MENU = 29;
	static final int TASK_LIST = 30;
	/** Gems to destroy to charge a booster */
	static final int CHARGE = 30;
	/** Time the key stone may stay in the upper half before dialog 24 offers help, in ms */
	private static final int STUCK_TIME = 40000;
	/** Booster icons: size, distance, colour of each booster */
	private static final int ICON = 116;
	private static final int PITCH = 128;
	private static final int[] ICON_COLORS = {0x9030D0, 0x10D0E0, 0xFF8C00, 0xE02020, 0xF0D010, 0x20C030, 0x2050E0};
	/** Failures in a row of the level failedLevel; from three on dialog 25 offers to complete it */
	private static int failures;
	private static int failedLevel = -1;
	/** Boosters in the backpack and each booster's charge (gems destroyed) */
	Vector<Integer> pack = new Vector<Integer>();
	int[] charge = new int[7];
	/** The booster choice before the level is shown */
	boolean choosing;
	/** Booster whose description is shown and the time of the last tap on it */
	private int described = -1;
	private long tapTime;
	/** Booster waiting for its cell (one type, bomb, cross), -1 if none; booster offered a charge */
	int armed = -1;
	private int offered;
	/** Dialog whose offer was asked; the cells of the last move found; time the key stone is high */
	private int asked;
	int[] move;
	private int stuck;
	/** Mascot popup over the board, null if none; dialog 17 waits for it and the choice */
	Mascot popup;
	private boolean held;
	/** Dialogs 24 and 25 were offered */
	private boolean offered24;
	private boolean offered25;
	/** Top of the backpack and of the choice's icons, left of the hint button and the choice's OK */
	private int packY;
	private int choiceY;
	private int hintX;
	private int okY;

	public GameScreen(GameApp context, DiamondGame game) {
		super(context, context.screenWidth, context.screenHeight);
		this.game = game;
		GemSprite.initAll(game);
		ScorePopup.init(GemSprite.cellSize, GemSprite.cellPitchX, game);
		level = LevelTable.levels[LevelProgress.world][LevelProgress.stage];
		timeLeft = level.timeLimit;
		// The last cell has no gap after it; the board is centred on the screen.
		boardW = GemSprite.cellPitchX * (SIZE - 1) + GemSprite.cellSize;
		boardH = GemSprite.cellPitchY * (SIZE - 1) + GemSprite.cellSize;
		boardX = (width - boardW) / 2;
		boardY = (height - boardH) / 2;
		buttonImage = GameEngine.loadImage("gameButton");
		buttonHeight = buttonImage.bitmap.getHeight();
		buttonCap = buttonImage.bitmap.getWidth() / 3;
		// Whole middle slices, so none shows past the rounded right cap.
		pauseWidth = ((game.softKeyLeft.stringWidth("Pause") + buttonCap - 1) / buttonCap + 2) * buttonCap;
		setUpLevel();
		reshuffle();
		initBoosters();
	}

	/** A new gem of a random type of this level for the cell, one that makes no line of 3 with
	 * the gems around it if there is such a type. */
	public GemSprite createGem(int col, int row) {
		int first = GameEngine.randomInt(level.gemTypes);
		for (int i = 0; i < level.gemTypes; i++) {
			int t = (first + i) % level.gemTypes;
			// Both directions count the gems on either side, so a line closed from the right or
			// from below is avoided as well.
			if (lineLength(col, row, t, 1, 0) < 3 && lineLength(col, row, t, 0, 1) < 3) {
				return new GemSprite(t, col, row);
			}
		}
		// Every type would make a line here, so the random one is kept.
		return new GemSprite(first, col, row);
	}

	/** Gives every basic gem (and empty cell) a new gem until the board has no match and at least
	 * one move; other cells, like the key stone, stay. */
	void reshuffle() {
		do {
			for (int c = 0; c < SIZE; c++) {
				for (int r = 0; r < SIZE; r++) {
					// Empty cells (-1) get a gem too; types 8 and above stay where they are.
					if (typeAt(c, r) < 8) {
						gems[c][r] = createGem(c, r);
					}
				}
			}
		} while (!hasMove());
		redrawPending = true;
	}

	/** Type of the cell, -1 outside the board or for a missing gem. */
	private int typeAt(int col, int row) {
		if (col < 0 || row < 0 || col >= SIZE || row >= SIZE || gems[col][row] == null) {
			return -1;
		}
		return gems[col][row].type;
	}

	/** Length of the line of type t through the cell along (dc, dr), counting the cell as t. */
	private int lineLength(int col, int row, int t, int dc, int dr) {
		int n = 1;
		for (int k = 1; typeAt(col + k * dc, row + k * dr) == t; k++) {
			n++;
		}
		for (int k = 1; typeAt(col - k * dc, row - k * dr) == t; k++) {
			n++;
		}
		return n;
	}

	/** True when the gem of the cell is a basic one (0..7) in a line of 3 or more. */
	public boolean makesMatch(int col, int row) {
		int t = typeAt(col, row);
		return t >= 0 && t < 8 && (lineLength(col, row, t, 1, 0) >= 3 || lineLength(col, row, t, 0, 1) >= 3);
	}

	/** Every line of 3 or more basic gems of one type on the board, as {column, row, length,
	 * 1 = row (to the right) / 0 = column (down)} from its first cell. */
	public Vector<int[]> findMatches() {
		Vector<int[]> runs = new Vector<int[]>();
		for (int horizontal = 0; horizontal < 2; horizontal++) {
			for (int a = 0; a < SIZE; a++) {
				int b = 0;
				while (b < SIZE) {
					int col = horizontal == 1 ? b : a;
					int row = horizontal == 1 ? a : b;
					int t = typeAt(col, row);
					int n = 1;
					// Null cells compare equal to one another, but the test below leaves runs of
					// type -1 out.
					while (b + n < SIZE && typeAt(col + n * horizontal, row + n * (1 - horizontal)) == t) {
						n++;
					}
					if (t >= 0 && t < 8 && n >= 3) {
						runs.addElement(new int[] {col, row, n, horizontal});
					}
					// Skipping the whole run means each line is found once, from its first cell.
					b += n;
				}
			}
		}
		return runs;
	}

	/** True when some swap of two neighbouring gems makes a match. */
	public boolean hasMove() {
		for (int c = 0; c < SIZE; c++) {
			for (int r = 0; r < SIZE; r++) {
				for (int d = 0; d < 2; d++) {
					// d 0 pairs the cell with its right neighbour and d 1 with the one below it,
					// so each pair is tried once.
					int c2 = c + 1 - d;
					int r2 = r + d;
					if (c2 < SIZE && r2 < SIZE && canSwap(c, r) && canSwap(c2, r2)) {
						// The swap is undone before anything else is looked at, so the board is
						// left as it was. move keeps the pair for hint.
						exchange(c, r, c2, r2);
						boolean match = makesMatch(c, r) || makesMatch(c2, r2);
						exchange(c, r, c2, r2);
						if (match) {
							move = new int[] {c, r, c2, r2};
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private boolean canSwap(int col, int row) {
		return gems[col][row] != null && gems[col][row].canSwap();
	}

	private void exchange(int c1, int r1, int c2, int r2) {
		GemSprite g = gems[c1][r1];
		gems[c1][r1] = gems[c2][r2];
		gems[c2][r2] = g;
	}

	/** True when no gem is moving. */
	private boolean isStill() {
		for (int c = 0; c < SIZE; c++) {
			for (int r = 0; r < SIZE; r++) {
				if (gems[c][r] != null && gems[c][r].isBusy()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Swaps two neighbouring gems at time t. A swap that makes a match moves both gems (and the
	 * removal follows once they are still); any other bounces back.
	 * @return 1 swapped, 0 bounced back, -1 refused: not neighbours, a gem that cannot move, the
	 * board still moving, or the level not running
	 */
	public int trySwap(int c1, int r1, int c2, int r2, long t) {
		int dc = c2 - c1;
		int dr = r2 - r1;
		if (!playing || resolving || Math.abs(dc) + Math.abs(dr) != 1 || typeAt(c1, r1) < 0 || typeAt(c2, r2) < 0
				|| !isStill() || !canSwap(c1, r1) || !canSwap(c2, r2)) {
			return -1;
		}
		if (tutorialRefuses(c1, r1, c2, r2)) {
			return -1;
		}
		// Directions are GemSprite's: 1 left, 2 right, 4 up, 8 down; the other gem goes back.
		int dir = dc == 1 ? 2 : dc == -1 ? 1 : dr == 1 ? 8 : 4;
		// Swaps 1 (left) with 2 (right) and 4 (up) with 8 (down): a gem going right (2) sends the
		// other gem left (3 - 2 = 1), and one going down (8) sends it up (12 - 8 = 4).
		int back = dir < 4 ? 3 - dir : 12 - dir;
		GemSprite a = gems[c1][r1];
		GemSprite b = gems[c2][r2];
		// The exchange stays only for a matching swap; both sprites still animate, and with match
		// false they bounce back.
		exchange(c1, r1, c2, r2);
		boolean match = makesMatch(c1, r1) || makesMatch(c2, r2);
		if (!match) {
			exchange(c1, r1, c2, r2);
		}
		a.startSwap(dir, match, t);
		b.startSwap(back, match, t);
		if (match) {
			resolving = true;
			chain = 0;
			startMove(t);
		}
		return match ? 1 : 0;
	}

	/**
	 * Removes every line of 3 or more with its points (10 for three and 10 more for each further
	 * gem, times the cascade step and the multiplier) and what removeSpecials adds, lets the gems
	 * above fall past the fixed cells and new ones come in from the top.
	 * When the level's points are reached, one of the new gems is the key stone.
	 * @return false when there was no match and nothing fell out
	 */
	boolean removeMatches(long t) {
		Vector<int[]> runs = findMatches();
		// A rock or skull in the bottom row makes a step even with no line, so it leaves the
		// board.
		if (runs.isEmpty() && !fallsOut()) {
			return false;
		}
		// The first removal of a move is step 1, the next cascade step 2, and so on.
		chain++;
		queueSound(0);
		boolean[][] gone = new boolean[SIZE][SIZE];
		for (int i = 0; i < runs.size(); i++) {
			int[] run = runs.elementAt(i);
			int dc = run[3];
			int dr = 1 - run[3];
			// A line of 5 in cascade step 2 with multiplier 3 gives 10 * 3 * 2 * 3 = 180.
			int points = 10 * (run[2] - 2) * chain * multiplier;
			score += points;
			chargeBoosters(run[2]);
			for (int k = 0; k < run[2]; k++) {
				gone[run[0] + k * dc][run[1] + k * dr] = true;
			}
			// The popup is placed at the middle cell, as for the exploding stone.
			popups.addElement(new ScorePopup(points, run[0] + dc * (run[2] >> 1), run[1] + dr * (run[2] >> 1), t));
		}
		removeSpecials(runs, gone, t);
		boolean[] refilled = fall(gone, t);
		if (score >= level.targetPoints && !keyPlaced) {
			// A random first column, so the key stone does not always come in on the left.
			int first = GameEngine.randomInt(SIZE);
			for (int i = 0; i < SIZE && !keyPlaced; i++) {
				int c = (first + i) % SIZE;
				if (refilled[c]) {
					// The top row of a refilled column always holds a new gem, because special
					// cells are laid only in rows 1..6 and fixed cells never move.
					gems[c][0].setType(10);
					keyPlaced = true;
				}
			}
		}
		return true;
	}

	/**
	 * The rules of one frame at time t while the level runs: after a swap the matches are removed
	 * until none is left; on a still board the key stone in the bottom row ends the level and a
	 * board without a move asks dialog 11.
	 */
	private void step(long t) {
		if (!isStill()) {
			return;
		}
		if (needsRefresh) {
			needsRefresh = false;
			resolving = true;
		}
		if (resolving) {
			// One removal step per still frame; the next one waits until the falling gems land.
			if (removeMatches(t)) {
				return;
			}
			resolving = false;
			chain = 0;
			redrawPending = true;
		}
		spreadSickness();
		if (redrawPending) {
			redrawPending = false;
			for (int c = 0; c < SIZE; c++) {
				// The key stone is checked only once the board has settled after a change.
				if (typeAt(c, SIZE - 1) == 10) {
					finish(gems[c][SIZE - 1]);
					return;
				}
			}
			if (!hasMove()) {
				playing = false;
				int sick = 0;
				for (int c = 0; c < SIZE; c++) {
					for (int r = 0; r < SIZE; r++) {
						if (typeAt(c, r) == 12) {
							sick = 1;
						}
					}
				}
				if (!pack.isEmpty()) {
					game.showDialogAsync(26, new Object[] {Integer.valueOf(sick)});
				}
				game.showDialogAsync(11, new Object[] {Integer.valueOf(sick)});
			}
		}
	}

	/**
	 * Clock and rules at time t: shows dialog 17 first; then, while the level runs and no dialog
	 * is shown, the time goes down (dialog 7 at zero) and the board follows its rules.
	 */
	void tick(long t) {
		// The first frame counts no time, so the clock's start value never counts as elapsed time.
		int elapsed = lastTick < 0 ? 0 : (int) (t - lastTick);
		lastTick = t;
		elapsed = beforeTick(t, elapsed);
		// Dialog 17 is asked for only once per level, unless beforeTick clears started again.
		if (!started && game.dialog == null) {
			started = true;
			game.showDialogAsync(17, null);
		}
		if (playing && game.dialog == null) {
			timeUsed += elapsed;
			timeLeft -= elapsed;
			if (timeLeft <= 0) {
				timeLeft = 0;
				playing = false;
				game.showDialogAsync(7, new Object[] {Integer.valueOf(EXTRA_TIME * 2)});
			} else {
				step(t);
			}
		}
	}

	/** The key stone reached the bottom: the level is done (dialog 15, or 18 with a task open). */
	private void finish(GemSprite key) {
		playing = false;
		ended = true;
		// GemRevealScreen lets the stone fly from here.
		game.keyStonePosition[0] = boardX + key.posX;
		game.keyStonePosition[1] = boardY + key.posY;
		LevelProgress.timeUsed = timeUsed;
		LevelProgress.lastDeviation = score - level.targetPoints;
		// Entry 0 is always the points task, and the key stone comes in only once the points are
		// reached.
		taskDone[0] = true;
		boolean all = true;
		for (int i = 0; i < taskDone.length; i++) {
			all &= taskDone[i];
		}
		game.showDialogAsync(all ? 15 : 18, null);
	}

	/** The level is failed: dialog 18, whose answer leaves it. */
	private void fail() {
		playing = false;
		ended = true;
		game.showDialog(18, null);
	}

	/** Back to the checkpoint (unless saving is off) and to the map. */
	private void leave() {
		noteFailure();
		if (!DiamondGame.saveDisabled) {
			LevelProgress.rewind();
		}
		game.changeState(102);
	}

	/** Stops the level: its clock and input (GemSprite then shows dialog 18). */
	public void stop() {
		playing = false;
		ended = true;
	}

	/** Plays sound n when the sound is on. */
	public void queueSound(int n) {
		if (game.sounds != null && DiamondGame.isSoundOn()) {
			game.sounds.playSound(n);
		}
	}

	/** Draws a banner panel of w x h at the origin of g (ScrollText). */
	final void drawPanel(DrawContext g, int w, int h) {
		g.setColor(0x6070B0);
		g.fillRect(0, 0, w, h);
		g.setColor(0x202850);
		g.fillRect(6, 6, w - 12, h - 12);
	}

	/** The level's tasks (its points, its stone count, its TASK_LABELS entry) and its special cells,
	 * each on a free cell of rows 1..6 of the empty board (no skull after DiamondGame.startNewGame). */
	private void setUpLevel() {
		String[] labels = GameText.TASK_LABELS[LevelProgress.world][LevelProgress.stage];
		taskTexts = new String[(level.stones > 0 ? 2 : 1) + labels.length];
		taskTexts[0] = "Earn " + level.targetPoints + " pts.";
		if (level.stones > 0) {
			taskTexts[1] = "Remove " + level.stones + " stones";
		}
		System.arraycopy(labels, 0, taskTexts, taskTexts.length - labels.length, labels.length);
		taskDone = new boolean[taskTexts.length];
		for (int t = 8; t < 16; t++) {
			// When DiamondGame.boardReset is set, skulls (13) are not laid at all.
			for (int n = t == 13 && DiamondGame.boardReset ? 0 : level.cells[t]; n > 0; n--) {
				int c;
				int r;
				do {
					c = GameEngine.randomInt(SIZE);
					// Rows 1..6 only. Row 0 stays free, and nothing is laid in the bottom row,
					// from which fallsOut would take rocks and skulls at once.
					r = 1 + GameEngine.randomInt(SIZE - 2);
				} while (gems[c][r] != null);
				// Lianas, sick and ice cover a gem, kept in savedType.
				gems[c][r] = new GemSprite(GameEngine.randomInt(level.gemTypes), c, r);
				gems[c][r].savedType = gems[c][r].type;
				gems[c][r].type = t;
				gems[c][r].boosterCharge = 1 + GameEngine.randomInt(3);
			}
		}
		checkTasks();
	}

	/** Lets the gems above the gone cells fall past the fixed ones and new ones come in from the top.
	 * @return the columns that got new gems */
	private boolean[] fall(boolean[][] gone, long t) {
		boolean[] refilled = new boolean[SIZE];
		for (int c = 0; c < SIZE; c++) {
			// dest is the lowest free cell not yet filled. It skips fixed cells so that gems fall
			// past them, and the gems that stay keep their order from the bottom up.
			int dest = SIZE - 1;
			for (int r = SIZE - 1; r >= 0; r--) {
				if (!gone[c][r] && !isFixed(c, r, gone)) {
					while (isFixed(c, dest, gone)) {
						dest--;
					}
					GemSprite g = gems[c][r];
					gems[c][dest] = g;
					if (dest != r) {
						g.startFall(dest, t);
					}
					dest--;
				}
			}
			// The new gems start above the board, as many rows up as they come in.
			for (int r = dest; r >= 0; r--) {
				if (isFixed(c, r, gone)) {
					continue;
				}
				// New gems are stacked above the board in the order they come in. For example,
				// with dest 2 the gem for row 2 starts at row -1 and the one for row 0 starts at
				// row -3, so all of them fall the same distance.
				gems[c][r] = new GemSprite(GameEngine.randomInt(level.gemTypes), c, r - dest - 1);
				gems[c][r].startFall(r, t);
				refilled[c] = true;
			}
		}
		return refilled;
	}

	/** Walls, lianas, ice and holes stay in their cells while the gems fall past them. */
	private boolean isFixed(int col, int row, boolean[][] gone) {
		int t = typeAt(col, row);
		// A fixed cell that is being removed in this step counts as free, so gems fall into it.
		return !gone[col][row] && (t == 8 || t == 11 || t == 14 || t == 15);
	}

	/** True when a rock or a skull is in the bottom row (it falls out). */
	private boolean fallsOut() {
		for (int c = 0; c < SIZE; c++) {
			if (typeAt(c, SIZE - 1) == 9 || typeAt(c, SIZE - 1) == 13) {
				return true;
			}
		}
		return false;
	}

	/** A matching swap at time t: within QUICK_MOVE of the last one it raises the multiplier. */
	private void startMove(long t) {
		// Example: moves at 0, 2000 and 4500 ms give multipliers 1, 2 and 3; a pause of 3000 ms or
		// more brings it back to 1.
		multiplier = t - lastMove < QUICK_MOVE ? Math.min(multiplier + 1, MAX_MULTIPLIER) : 1;
		lastMove = t;
		moveStartScore = score;
	}

	/**
	 * The rest of one removal step at time t, after the lines are marked gone: matched exploding
	 * stones detonate, a line of 4 leaves an exploding stone (effect 1) in its middle, one of 5 or
	 * more a stronger one (effect 2); rocks and skulls in the bottom row fall out; a skull that
	 * falls out or is blown up gives SKULL_POINTS; an explosion breaks a liana's charge, heals a
	 * sick gem and thaws ice, a removal next to ice thaws it, and one next to a skull damages it
	 * (dialog 13).
	 */
	private void removeSpecials(Vector<int[]> runs, boolean[][] gone, long t) {
		boolean[][] hit = new boolean[SIZE][SIZE];
		for (int c = 0; c < SIZE; c++) {
			for (int r = 0; r < SIZE; r++) {
				// Matched exploding stones go off before the new stones are made.
				if (gone[c][r] && gems[c][r].effect > 0) {
					detonate(c, r, gone, hit, t);
				}
			}
		}
		for (int i = 0; i < runs.size(); i++) {
			int[] run = runs.elementAt(i);
			longestLine = Math.max(longestLine, run[2]);
			if (run[2] > 3) {
				// Middle cell of the line: a line of 4 from column 2 leaves its stone in column 2
				// + (4 >> 1) = 4.
				int c = run[0] + run[3] * (run[2] >> 1);
				int r = run[1] + (1 - run[3]) * (run[2] >> 1);
				// This runs after the detonations, so the new stone stays even when a blast passes
				// over its cell.
				gone[c][r] = false;
				gems[c][r].effect = run[2] > 4 ? 2 : 1;
				stonesMade++;
			}
		}
		for (int c = 0; c < SIZE; c++) {
			int type = typeAt(c, SIZE - 1);
			if (type == 9 || type == 13) {
				gone[c][SIZE - 1] = true;
				skullsDown += type == 13 ? 1 : 0;
			}
		}
		for (int c = 0; c < SIZE; c++) {
			for (int r = 0; r < SIZE; r++) {
				GemSprite g = gems[c][r];
				boolean near = hit[c][r] || (c > 0 && gone[c - 1][r]) || (c < SIZE - 1 && gone[c + 1][r])
						|| (r > 0 && gone[c][r - 1]) || (r < SIZE - 1 && gone[c][r + 1]);
				if (gone[c][r]) {
					removed += g.type == level.stoneType ? 1 : 0;
					wallsDestroyed += g.type == 8 ? 1 : 0;
					if (g.type == 13) {
						score += SKULL_POINTS;
						skullsDestroyed += hit[c][r] ? 1 : 0;
						popups.addElement(new ScorePopup(SKULL_POINTS, c, r, t));
					}
				} else if (hit[c][r] && g.type == 11) {
					g.consumeCharge();
				} else if (hit[c][r] && g.type == 12) {
					g.endSpecialPending();
				} else if (near && g.type == 14) {
					g.endSpecial();
				} else if (near && g.type == 13) {
					// A skull next to a removed cell stops play until dialog 13 is answered.
					playing = false;
					game.showDialogAsync(13, null);
				}
			}
		}
		checkTasks();
	}

	/** Detonates the exploding stone of the cell: every gem, wall, rock and skull within `effect`
	 * cells (other exploding stones among them detonate too), 10 points each. */
	private void detonate(int col, int row, boolean[][] gone, boolean[][] hit, long t) {
		// The effect is cleared before the blast so that a chain of stones that reach each other
		// through the recursion never sets this one off again.
		int e = gems[col][row].effect;
		gems[col][row].effect = 0;
		int n = 0;
		for (int c = col - e; c <= col + e; c++) {
			for (int r = row - e; r <= row + e; r++) {
				if (typeAt(c, r) >= 0) {
					hit[c][r] = true;
					// Only basic gems, walls, rocks and skulls are removed (types below 10, and
					// 13); the key stone, lianas, sick gems, ice and holes are only marked hit,
					// and removeSpecials treats them from that mark.
					if ((typeAt(c, r) < 10 || typeAt(c, r) == 13) && !gone[c][r]) {
						gone[c][r] = true;
						n++;
						if (gems[c][r].effect > 0) {
							detonate(c, r, gone, hit, t);
						}
					}
				}
			}
		}
		if (n > 0) {
			// The detonating stone was already gone, so it is not counted: an effect 1 stone with
			// all eight neighbours removable gives 10 * 8 = 80 points at chain 1 and multiplier 1.
			score += 10 * n * chain * multiplier;
			popups.addElement(new ScorePopup(10 * n * chain * multiplier, col, row, t));
		}
	}

	/** Every SICK_TIME ms of play a sick gem makes a neighbouring gem sick; with no healthy gem
	 * left, dialog 9. */
	private void spreadSickness() {
		if (timeUsed < nextSpread) {
			return;
		}
		// The next spread is counted from now in play time, so time spent in dialogs or popups
		// never brings it closer.
		nextSpread = timeUsed + SICK_TIME;
		boolean infected = false;
		int first = GameEngine.randomInt(SIZE * SIZE);
		for (int i = 0; i < SIZE * SIZE && !infected; i++) {
			// Walks all 64 cells once from a random start, so no corner is always infected first.
			// For example, first 60 and i 10 give 70, which is column 6 and row 70 / 8 % 8 = 0.
			int c = (first + i) % SIZE;
			int r = (first + i) / SIZE % SIZE;
			for (int d = 0; d < 4 && !infected && typeAt(c, r) == 12; d++) {
				int c2 = c + (d == 0 ? 1 : d == 1 ? -1 : 0);
				int r2 = r + (d == 2 ? 1 : d == 3 ? -1 : 0);
				// The neighbour counts as infected only when beginSpecial says it took; on false
				// the search goes on to the next direction or cell.
				infected = typeAt(c2, r2) >= 0 && gems[c2][r2].beginSpecial();
			}
		}
		redrawPending |= infected;
		int sick = 0;
		int healthy = 0;
		for (int c = 0; c < SIZE; c++) {
			for (int r = 0; r < SIZE; r++) {
				sick += typeAt(c, r) == 12 ? 1 : 0;
				healthy += typeAt(c, r) >= 0 && typeAt(c, r) < 8 ? 1 : 0;
			}
		}
		mostSick = Math.max(mostSick, sick);
		checkTasks();
		if (sick > 0 && healthy == 0) {
			playing = false;
			game.showDialogAsync(9, null);
		}
	}

	/** Marks each task met or not (its number is in its text) and shows dialog 16 once when a level
	 * with more than its points has every task done. */
	private void checkTasks() {
		// Called after every removal step, so the points of a move include all of its cascades.
		bestMove = Math.max(bestMove, score - moveStartScore);
		boolean all = true;
		for (int i = 0; i < taskTexts.length; i++) {
			String text = taskTexts[i];
			String digits = text.replaceAll("\\D", "");
			// The task's number is made of all the digits in its text ("Earn 1200 pts." gives
			// 1200). With no digit, "two" gives 2 and anything else gives 6.
			int n = digits.length() > 0 ? Integer.parseInt(digits) : text.indexOf("two") > 0 ? 2 : 6;
			// The order of the tests matters: "Get multiplied" has to come before "Get", a text
			// with "exploding" before "Create", and "Destroy the" before "Destroy".
			taskDone[i] = text.startsWith("Earn") ? score >= n
					: text.startsWith("Remove") ? removed >= n
					: text.startsWith("Fire") ? bombsFired > 0
					: text.startsWith("Get multiplied") ? multiplier >= n
					: text.startsWith("Get") ? bestMove >= n
					: text.indexOf("exploding") > 0 ? stonesMade >= n
					: text.startsWith("Create") ? longestLine >= n
					: text.startsWith("Destroy the") ? skullsDestroyed > 0
					: text.startsWith("Destroy") ? wallsDestroyed >= n
					: text.startsWith("Slide") ? skullsDown > 0
					: text.startsWith("Don't let") ? mostSick <= n
					: true; // "Don't make a mistake": a mistake ends the level
			all &= taskDone[i];
		}
		// A level whose only task is its points never shows dialog 16.
		if (all && taskDone.length > 1 && !tasksAnnounced) {
			tasksAnnounced = true;
			game.showDialogAsync(16, null);
		}
	}

	/** Under the board: the stones of the level's task still to remove (left) and the points
	 * multiplier (right). */
	private void drawCounters() {
		Font f = game.font;
		int y = boardY + boardH + 40;
		if (level.stones > 0) {
			canvas.drawBitmapAligned(GemSprite.gemFrames[level.stoneType], 40, y, 20);
			f.drawText(canvas, "x " + Math.max(0, level.stones - removed), 60 + GemSprite.cellSize, y + (GemSprite.cellSize - f.height) / 2, 0);
		}
		f.drawText(canvas, "Multiplier x" + multiplier, width - 40, y + (GemSprite.cellSize - f.height) / 2, 1);
	}

	@Override
	public final boolean update() {
		// The clock and the rules run under the same lock as the drawing of the board, since
		// startNewGame may change the board from another thread.
		synchronized (boardLock) {
			tick(time);
			canvas.setColor(0x101830);
			canvas.fillRect(0, 0, width, height);
			for (int c = 0; c < SIZE; c++) {
				for (int r = 0; r < SIZE; r++) {
					canvas.setColor(c == selCol && r == selRow ? 0x6070C0 : typeAt(c, r) == 15 ? 0x101830 : 0x202C58);
					canvas.fillRect(boardX + c * GemSprite.cellPitchX, boardY + r * GemSprite.cellPitchY, GemSprite.cellSize, GemSprite.cellSize);
				}
			}
			// Gems coming in from above show only inside the board.
			pushState();
			canvas.translate(boardX, boardY);
			canvas.clipRect(0, 0, boardW, boardH);
			for (int c = 0; c < SIZE; c++) {
				for (int r = 0; r < SIZE; r++) {
					gems[c][r].render(canvas, time);
				}
			}
			popState();
			pushState();
			canvas.translate(boardX, boardY);
			// Walks backwards, so removing an expired popup skips none.
			for (int i = popups.size() - 1; i >= 0; i--) {
				ScorePopup p = popups.elementAt(i);
				if (time > p.endTime) {
					popups.removeElementAt(i);
				} else {
					p.render(canvas, time);
				}
			}
			popState();
		}
		drawHud();
		drawCounters();
		drawBoosters();
		return true;
	}

	/** Points still needed (left), the pause button (right), the time left and its bar. */
	private void drawHud() {
		Font f = game.font;
		f.drawText(canvas, "Points: " + Math.max(0, level.targetPoints - score), 40, 40 + (buttonHeight - f.height) / 2, 0);
		int x = width - pauseWidth - 40;
		canvas.drawBitmapTransformed(buttonImage, 0, 0, buttonCap, buttonHeight, 0, x, 40, 20);
		for (int i = buttonCap; i < pauseWidth - buttonCap; i += buttonCap) {
			canvas.drawBitmapTransformed(buttonImage, buttonCap, 0, buttonCap, buttonHeight, 0, x + i, 40, 20);
		}
		canvas.drawBitmapTransformed(buttonImage, buttonCap << 1, 0, buttonCap, buttonHeight, 0, x + pauseWidth - buttonCap, 40, 20);
		game.softKeyLeft.drawText(canvas, "Pause", x + pauseWidth / 2, 40 + (buttonHeight - game.softKeyLeft.height) / 2, 2);
		// Rounded up, so the time shows 0:00 only at zero. For example, 61500 ms gives 62 s, shown
		// as "1:02".
		int seconds = (timeLeft + 999) / 1000;
		int barY = boardY - 80;
		f.drawText(canvas, "Time: " + seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60, 40, barY - 20 - f.height, 0);
		canvas.setColor(0x404040);
		canvas.fillRect(40, barY, width - 80, 40);
		canvas.setColor(timeLeft < 10000 ? 0xD04040 : 0x40C040);
		// Clamped so that time bought past the level's limit still shows a full bar. The level's
		// timeLimit must not be 0.
		canvas.fillRect(40, barY, (width - 80) * Math.min(timeLeft, level.timeLimit) / level.timeLimit, 40);
	}

	/** Board column or row of a pixel offset from the board's edge, -1 outside. */
	private static int cellOf(int offset, int pitch) {
		// The sign is tested first because Java's integer division truncates toward zero: an
		// offset of -50 with a pitch of 80 would otherwise give column 0.
		return offset < 0 || offset / pitch >= SIZE ? -1 : offset / pitch;
	}

	/** A drag from a gem swaps it with the neighbour it goes to; a tap chooses a gem and a tap on
	 * its neighbour swaps the two. */
	@Override
	public final boolean onPointer(int action, int x, int y) {
		synchronized (boardLock) {
			if (boosterInput(action, x, y)) {
				return false;
			}
			if (!playing || game.dialog != null) {
				return false;
			}
			int c = cellOf(x - boardX, GemSprite.cellPitchX);
			int r = cellOf(y - boardY, GemSprite.cellPitchY);
			switch (action) {
			case 0: // Touch down
				pressCol = -1;
				if (c < 0 || r < 0) {
					break;
				}
				if (selCol >= 0 && Math.abs(c - selCol) + Math.abs(r - selRow) == 1) {
					trySwap(selCol, selRow, c, r, time);
					selCol = -1;
				} else {
					selCol = c == selCol && r == selRow ? -1 : c;
					selRow = r;
					pressCol = c;
					pressRow = r;
					pressX = x;
					pressY = y;
				}
				break;
			case 1: // Drag: half a cell away from where it went down picks the neighbour
				int dx = x - pressX;
				int dy = y - pressY;
				if (pressCol >= 0 && Math.max(Math.abs(dx), Math.abs(dy)) > GemSprite.cellHalf) {
					c = pressCol;
					r = pressRow;
					if (Math.abs(dx) > Math.abs(dy)) {
						c += dx > 0 ? 1 : -1;
					} else {
						r += dy > 0 ? 1 : -1;
					}
					trySwap(pressCol, pressRow, c, r, time);
					pressCol = -1;
					selCol = -1;
				}
				break;
			case 2: // Touch up
				pressCol = -1;
				break;
			}
		}
		return false;
	}

	/** The shown dialog was answered. */
	@Override
	public final void onEvent(Object event) {
		if (game.dialog == null) {
			return;
		}
		int id = game.dialog.type;
		int answer = game.dialog.selectedIndex();
		game.closeDialog();
		// An offer's Yes goes to the purchase first; any other answer is handled by the dialog's
		// own case.
		if (answer == 0 && offer(id)) {
			return;
		}
		switch (id) {
		case 7: // Time out: buy more time?
			if (answer == 0) {
				game.setError(3);
			} else {
				fail();
			}
			break;
		case 11: // No move left: buy a reshuffle?
			if (answer == 0) {
				game.setError(5);
			} else {
				fail();
			}
			break;
		case 9: // All sick: buy the antidote? Skull damaged: buy the pathologist?
		case 13:
			if (answer == 0) {
				game.setError(id == 9 ? 4 : 6);
			} else {
				fail();
			}
			break;
		case 15:
			game.changeState(103);
			break;
		case 18: // Failed: No (its Complete is an offer)
			leave();
			break;
		case PAUSE_MENU: // Continue only closes it
			if (answer == 1 || answer == 3) {
				game.changeState(answer == 1 ? 101 : 3);
			} else if (answer == 2) {
				game.dialog = ChoiceMenu.create(context, TASK_LIST, -1, -1, new Actor[] {new ChecklistActor(context, game, true)}, ChoiceMenu.OK_ONLY, 0);
				context.pendingMenu = game.dialog;
			}
			break;
		case TASK_LIST:
			pause();
			break;
		default: // 17 (start), 8, 12: play on
			// An answer never resumes a level that has ended.
			playing = !ended;
			break;
		}
	}

	/** Answer to a purchase asked from this screen (DiamondGame.lastKeyCode is the item). */
	@Override
	public final void setPaused(boolean ok) {
		switch (DiamondGame.lastKeyCode) {
		case 3: // Extra time
			if (ok) {
				timeLeft += EXTRA_TIME;
				game.showDialog(8, new Object[] {Integer.valueOf(EXTRA_TIME * 2)});
			} else {
				fail();
			}
			break;
		case 5: // Reshuffle
			if (ok) {
				synchronized (boardLock) {
					reshuffle();
				}
				game.showDialog(12, null);
			} else {
				fail();
			}
			break;
		case 0: // The hint
		case 1: // A backpack space (DiamondGame.setOption opens every booster and adds spaces)
		case 2: // A locked booster (as 1)
		case 7: // The offered booster's charge
		case 8: // Everything under the key stone removed
			playing = !ended;
			if (ok) {
				granted(DiamondGame.lastKeyCode);
			}
			break;
		case 4: // The antidote for every sick gem
		case 6: // The pathologist: no skull on this level
			if (ok) {
				granted(DiamondGame.lastKeyCode);
			} else {
				fail();
			}
			break;
		case 9: // The level completed with all its tasks
			if (ok) {
				Arrays.fill(taskDone, true);
				// The bottom middle cell gives the place the stone flies from.
				finish(gems[SIZE / 2][SIZE - 1]);
			} else if (asked == 18) {
				leave();
			} else {
				playing = !ended;
			}
			break;
		}
	}

	/** The backpack: chosen before the level when the choice is open, else the open boosters that
	 * fit in it. */
	private void initBoosters() {
		packY = boardY + boardH + 30;
		choiceY = boardY + 120;
		okY = boardY + boardH - 250;
		hintX = width - 2 * pauseWidth - 60;
		choosing = LevelProgress.isBonusOpen();
		for (int i = 0; i < 7 && !choosing && pack.size() < LevelProgress.getTier(); i++) {
			if (LevelProgress.isUnlocked(i)) {
				pack.addElement(i);
			}
		}
	}

	/**
	 * Popups and offers of the frame at time t: a popup not yet seen comes up (the level's, a
	 * special cell's first, the bomb's first charge; level 0's lays the tutorial board) and dialog
	 * 17 waits for it and the booster choice; dialog 24 when the key stone stays high, 25 after
	 * many failures. Gives the time that counts: none while a popup or the choice is shown.
	 */
	private int beforeTick(long t, int elapsed) {
		if (popup == null && game.dialog == null) {
			int id = duePopup();
			if (id >= 0) {
				popup = new Mascot(context, width - (width / 3 << 1), height / 3 << 1, width / 3 << 1, height / 3 - height / 20, Integer.valueOf(id), game.softKeyLeft);
			}
			if (id == 1) {
				layTutorial();
			}
		}
		// While a popup or the booster choice is up, started is set to hold dialog 17 back. Once
		// both are gone, started is cleared so that the next tick asks for dialog 17.
		if (!started && (popup != null || choosing)) {
			started = true;
			held = true;
		} else if (held && popup == null && !choosing) {
			started = false;
			held = false;
		}
		if (popup != null && popup.stage == 1 && waiting() && popup.currentPage < 7) {
			// The gem of the asked move sparkles.
			gems[popup.currentPage < 4 ? 1 : 3][2].startHint(t);
		}
		if (playing && game.dialog == null && popup == null) {
			int key = findKey();
			// The cell index is column * SIZE + row, so k % SIZE is the row; rows 0..3 are the
			// upper half. Only the time counted by tick's clock adds up, and the count starts
			// again at 0 whenever the stone is lower or gone.
			stuck = key >= 0 && key % SIZE < SIZE / 2 ? stuck + elapsed : 0;
			if (stuck > STUCK_TIME && !offered24) {
				offered24 = true;
				game.showDialogAsync(24, null);
			} else if (failures >= 3 && failedLevel == LevelProgress.getLevelIndex() && !offered25) {
				offered25 = true;
				game.showDialogAsync(25, null);
			}
		}
		// The clock stands still while a popup or the choice is shown, even if playing is set (the
		// tutorial plays under its popup).
		return popup != null || choosing ? 0 : elapsed;
	}

	/** The Mascot stage to show now, -1 if none. */
	private int duePopup() {
		for (int i = 0; i < LEVEL_POPUPS.length; i++) {
			if (LEVEL_POPUPS[i][0] == LevelProgress.getLevelIndex() && !DiamondGame.popupShown[LEVEL_POPUPS[i][1]]) {
				return LEVEL_POPUPS[i][1];
			}
		}
		for (int i = 0; i < CELL_POPUPS.length; i++) {
			for (int k = 0; k < SIZE * SIZE; k++) {
				if (typeAt(k / SIZE, k % SIZE) == CELL_POPUPS[i][0] && !DiamondGame.popupShown[CELL_POPUPS[i][1]]) {
					return CELL_POPUPS[i][1];
				}
			}
		}
		return pack.contains(3) && charge[3] >= CHARGE && !DiamondGame.popupShown[9] ? 9 : -1;
	}

	/** Level 0's fixed board, played while popup 1 explains it. */
	private void layTutorial() {
		for (int c = 0; c < SIZE; c++) {
			for (int r = 0; r < SIZE; r++) {
				// Each string is a row, indexed by column.
				gems[c][r] = new GemSprite(TUTORIAL[r].charAt(c) - '0', c, r);
			}
		}
		playing = true;
	}

	/** True when the popup's page has no next arrow: it waits for what it asks. */
	private boolean waiting() {
		return popup != null && popup.noNextFlags != null && popup.noNextFlags[popup.currentPage];
	}

	/** What page `page` of popup `id` waits for was done: on to its next page. */
	private void advance(int id, int page) {
		if (popup != null && popup.stage == id && popup.currentPage == page) {
			popup.nextPage();
		}
	}

	/**
	 * A swap in the tutorial while a page waits for its move: the red gem to the right (pages 2,
	 * 3), the green one to the left (5, 6), the exploding stone into a row (7, 8). The right move
	 * turns to the next page; any other is refused and turns to the "Wrong!" page.
	 */
	private boolean tutorialRefuses(int c1, int r1, int c2, int r2) {
		if (popup == null || popup.stage != 1 || !waiting()) {
			return false;
		}
		int step = popup.currentPage < 4 ? 0 : popup.currentPage < 7 ? 1 : 2;
		// The two columns' sum matches either order of the two cells: 3 is columns 1 and 2 (the
		// red gem going right), and 5 is columns 2 and 3 (the green gem going left). Row 2 is the
		// board's third row.
		boolean right = r1 == 2 && r2 == 2 && c1 + c2 == (step == 0 ? 3 : 5);
		if (step == 2) {
			exchange(c1, r1, c2, r2);
			right = gems[c1][r1].effect > 0 && lineLength(c1, r1, gems[c1][r1].type, 1, 0) >= 3
					|| gems[c2][r2].effect > 0 && lineLength(c2, r2, gems[c2][r2].type, 1, 0) >= 3;
			exchange(c1, r1, c2, r2);
		}
		// A right move goes on to the page after the asked one (4, 7, 9); a wrong one goes back to
		// that step's page (3, 6, 8).
		popup.setPage((right ? new int[] {4, 7, 9} : new int[] {3, 6, 8})[step]);
		return !right;
	}

	/** A popup's close: it is seen for good (saved) and slides out. */
	@Override
	public final boolean handleEvent(Object event) {
		boolean r = super.handleEvent(event);
		if (event == PagedTextScreen.CLOSE_REQUEST && popup != null) {
			popup.startExit();
			DiamondGame.popupShown[popup.stage] = true;
			game.trySaveRecord("DIA2MYD");
			r = false;
		}
		return r;
	}

	/** Cell of the key stone as column * SIZE + row, -1 if none. */
	private int findKey() {
		for (int k = 0; k < SIZE * SIZE; k++) {
			if (typeAt(k / SIZE, k % SIZE) == 10) {
				return k;
			}
		}
		return -1;
	}

	/** Counts the failures of a level in a row. */
	private static void noteFailure() {
		// A failure of another level starts the count again at 1.
		failures = failedLevel == LevelProgress.getLevelIndex() ? failures + 1 : 1;
		failedLevel = LevelProgress.getLevelIndex();
	}

	/** The gems destroyed charge every booster in the backpack. */
	private void chargeBoosters(int n) {
		for (int i = 0; i < pack.size(); i++) {
			charge[pack.elementAt(i)] = Math.min(CHARGE, charge[pack.elementAt(i)] + n);
		}
	}

	/** The hint button, the backpack with the charge meters, the booster choice and the popup. */
	private void drawBoosters() {
		drawButton(hintX, 40, "Hint");
		for (int i = 0; i < pack.size(); i++) {
			int b = pack.elementAt(i);
			int x = 40 + i * PITCH;
			if (armed == b) {
				canvas.setColor(0xFFFFFF);
				canvas.fillRect(x - 6, packY - 6, ICON + 12, ICON + 12);
			}
			// A charged booster flashes.
			drawIcon(b, x, packY, charge[b] < CHARGE || time / 300 % 2 == 0);
			canvas.setColor(0x404040);
			canvas.fillRect(x, packY + ICON + 6, ICON, 14);
			canvas.setColor(0x40C040);
			canvas.fillRect(x, packY + ICON + 6, ICON * charge[b] / CHARGE, 14);
			if (charge[b] < CHARGE) {
				game.font.drawText(canvas, String.valueOf(CHARGE - charge[b]), x + ICON / 2, packY + ICON + 26, 2);
			}
		}
		if (choosing) {
			canvas.setColor(0x202850);
			canvas.fillRect(0, boardY, width, boardH);
			game.softKeyRight.drawText(canvas, "Boosters: " + pack.size() + " / " + LevelProgress.getTier(), width / 2, boardY + 30, 2);
			for (int i = 0; i < 7; i++) {
				drawIcon(i, 40 + i * PITCH, choiceY, LevelProgress.isUnlocked(i));
			}
			if (described >= 0) {
				new WrappedTextLayer(context, 40, choiceY + ICON + 60, width - 80, GameText.MODE_NAMES[described] + ": " + GameText.MODE_DESCRIPTIONS[described], game.font).draw(rawTime, canvas);
			}
			drawButton((width - pauseWidth) / 2, okY, "OK");
		}
		if (popup != null) {
			popup.visible = true;
			popup.animate(canvas, time);
			if (popup.isClosed()) {
				popup.clearSaved();
				popup = null;
			}
		}
	}

	/** Booster b's icon: its colour (grey when not lit) and its initials. */
	private void drawIcon(int b, int x, int y, boolean lit) {
		canvas.setColor(lit ? ICON_COLORS[b] : 0x505050);
		canvas.fillRect(x, y, ICON, ICON);
		String name = GameText.MODE_NAMES[b];
		int space = name.indexOf(' ');
		// Two initials: "Time Bonus" gives "TB"; a single word gives its first two letters.
		game.softKeyLeft.drawText(canvas, space > 0 ? name.charAt(0) + name.substring(space + 1, space + 2) : name.substring(0, 2), x + ICON / 2, y + (ICON - game.softKeyLeft.height) / 2, 2);
	}

	/** A button as wide as the pause button at x, y. */
	private void drawButton(int x, int y, String label) {
		canvas.drawBitmapTransformed(buttonImage, 0, 0, buttonCap, buttonHeight, 0, x, y, 20);
		for (int i = buttonCap; i < pauseWidth - buttonCap; i += buttonCap) {
			canvas.drawBitmapTransformed(buttonImage, buttonCap, 0, buttonCap, buttonHeight, 0, x + i, y, 20);
		}
		canvas.drawBitmapTransformed(buttonImage, buttonCap << 1, 0, buttonCap, buttonHeight, 0, x + pauseWidth - buttonCap, y, 20);
		game.softKeyLeft.drawText(canvas, label, x + pauseWidth / 2, y + (buttonHeight - game.softKeyLeft.height) / 2, 2);
	}

	/**
	 * Touches for the popup (a page that waits lets those outside it through), the booster choice,
	 * the backpack, the pause and hint buttons and the cell of an armed booster.
	 * @return true when taken
	 */
	private boolean boosterInput(int action, int x, int y) {
		if (popup != null && (!waiting() || x >= popup.offsetX && y >= popup.offsetY
				|| x >= popup.offsetX + popup.overlayX && y >= popup.offsetY + popup.frameY)) {
			popup.onPointer(action, x - popup.offsetX, y - popup.offsetY);
			return true;
		}
		// Index of the icon column under x: x = 40 + 2 * 128 + 10 gives 2, and the 12-pixel gap
		// after each icon gives -1.
		int i = x < 40 || (x - 40) % PITCH >= ICON ? -1 : (x - 40) / PITCH;
		if (choosing) {
			if (action == 0 && y >= choiceY && y < choiceY + ICON && i >= 0 && i < 7) {
				choose(i);
			} else if (action == 0 && y >= okY && y < okY + buttonHeight && Math.abs(x - width / 2) < pauseWidth / 2) {
				choosing = false;
			}
			return true;
		}
		if (action != 0 || game.dialog != null) {
			return false;
		}
		if (y >= packY && y < packY + ICON && i >= 0 && i < pack.size()) {
			// While popup 8 is up, a tap on the backpack only turns its page.
			if (playing && (popup == null || popup.stage != 8)) {
				useBooster(pack.elementAt(i));
			}
			advance(8, 0);
			return true;
		}
		if (!playing) {
			return false;
		}
		// The top strip holds the hint button, then the pause button at the right edge.
		if (y < 40 + buttonHeight && x >= hintX) {
			if (x >= width - pauseWidth - 40) {
				pause();
			} else if (x < hintX + pauseWidth) {
				hint();
			}
			return true;
		}
		int c = cellOf(x - boardX, GemSprite.cellPitchX);
		int r = cellOf(y - boardY, GemSprite.cellPitchY);
		// With a booster armed, a tap outside the board is swallowed. The first tap on a cell
		// chooses it and a second tap on the same cell fires.
		if (armed < 0 || c < 0 || r < 0) {
			return armed >= 0;
		}
		if (c == selCol && r == selRow) {
			fire(armed, c, r);
		} else {
			selCol = c;
			selRow = r;
		}
		return true;
	}

	/** A tap on booster i before the level: a locked one offers it (5); one in the backpack goes
	 * out; a tap shows the description, a second one puts it in (a full backpack offers dialog 3). */
	private void choose(int i) {
		if (!LevelProgress.isUnlocked(i)) {
			game.showDialog(5, new Object[] {Integer.valueOf(i)});
		} else if (pack.contains(i)) {
			pack.removeElement(i);
		} else if (i == described && time - tapTime < 1000) {
			if (pack.size() < LevelProgress.getTier()) {
				pack.addElement(i);
				advance(11, 2);
			} else if (LevelProgress.isBonusEligible()) {
				game.showDialog(3, null);
			}
		} else {
			described = i;
			advance(11, 1);
		}
		tapTime = time;
	}

	/** A tap on booster b in the backpack: uncharged it offers its charge (19); charged it works at
	 * once, or for one type, bomb and cross waits for a cell, tapped twice. */
	private void useBooster(int b) {
		if (charge[b] < CHARGE) {
			offered = b;
			game.showDialog(19, null);
		} else if (b == 0 || b == 3 || b == 4) {
			// A second tap on the armed booster disarms it.
			armed = armed == b ? -1 : b;
			selCol = -1;
		} else {
			fire(b, 0, 0);
		}
	}

	/** Booster b, at the cell for those that need one, does what its description says. */
	void fire(int b, int col, int row) {
		if (resolving || !isStill()) {
			return;
		}
		boolean[][] gone = new boolean[SIZE][SIZE];
		int chosen = typeAt(col, row);
		for (int c = 0; c < SIZE; c++) {
			for (int r = 0; r < SIZE; r++) {
				int t = typeAt(c, r);
				// Booster 0 takes the tapped type, 1 every special cell (8 and above), 3 the 3x3
				// around the cell, and 4 its row and column.
				gone[c][r] = b == 0 ? t == chosen : b == 1 ? t >= 8
						: b == 3 ? Math.abs(c - col) <= 1 && Math.abs(r - row) <= 1 : b == 4 && (c == col || r == row);
			}
		}
		// The random loop ends, since there are always 10 cells that are not the key stone out of
		// 64.
		for (int n = 0; b == 2 && n < 10; ) {
			int c = GameEngine.randomInt(SIZE);
			int r = GameEngine.randomInt(SIZE);
			if (!gone[c][r] && typeAt(c, r) != 10) {
				gone[c][r] = true;
				n++;
			}
		}
		if (b == 5) {
			timeLeft += EXTRA_TIME;
		} else if (b == 6) {
			reshuffle();
		}
		charge[b] = 0;
		armed = -1;
		selCol = -1;
		bombsFired += b == 3 ? 1 : 0;
		explode(gone, time);
		checkTasks();
		advance(9, 0);
	}

	/** Removes the marked cells but the key stone (a skull gives 1000 pts), lets the gems above
	 * fall and new ones come in; the matches that follow are removed as after a move. */
	private void explode(boolean[][] gone, long t) {
		for (int c = 0; c < SIZE; c++) {
			for (int r = 0; r < SIZE; r++) {
				int type = typeAt(c, r);
				// The key stone, holes and empty cells are never removed, whatever the booster
				// marked.
				gone[c][r] &= type >= 0 && type != 10 && type != 15;
				score += gone[c][r] && type == 13 ? SKULL_POINTS : 0;
			}
		}
		fall(gone, t);
		// With resolving set, step removes the lines the fall makes, starting again at step 1.
		resolving = true;
		chain = 0;
	}

	/** The hint on a gem of a possible move when it is bought, else its offer (dialog 0). */
	private void hint() {
		if (!DiamondGame.musicEnabled) {
			game.showDialog(0, null);
		} else if (hasMove()) {
			gems[move[0]][move[1]].startHint(time);
			gems[move[2]][move[3]].startHint(time);
		}
	}

	/** The pause menu (PAUSE_MENU_LABELS; the empty one is no option). */
	private void pause() {
		game.dialog = ChoiceMenu.create(context, PAUSE_MENU, -1, -1, new Actor[] {new WrappedTextLayer(context, 0, 0, ChoiceMenu.defaultWidth(context), LevelProgress.getLevelName(), game.softKeyRight)},
				new String[] {GameText.PAUSE_MENU_LABELS[0], GameText.PAUSE_MENU_LABELS[1], GameText.PAUSE_MENU_LABELS[2], GameText.PAUSE_MENU_LABELS[4]}, 0);
		context.pendingMenu = game.dialog;
	}

	/** Yes (or Complete) on an offer asks for its item; the answer comes to setPaused. */
	private boolean offer(int id) {
		for (int i = 0; i < OFFERS.length; i++) {
			if (OFFERS[i][0] == id) {
				asked = id;
				playing = false;
				game.setError(OFFERS[i][1]);
				return true;
			}
		}
		return false;
	}

	/** A bought item's effect and its OK dialog. */
	private void granted(int item) {
		if (item == 7) {
			charge[offered] = CHARGE;
		} else if (item == 8) {
			int key = findKey();
			boolean[][] gone = new boolean[SIZE][SIZE];
			// The cells below the key stone in its column. With no key stone (-1) the loop does
			// not run, and nothing is removed.
			for (int r = key % SIZE + 1; key >= 0 && r < SIZE; r++) {
				gone[key / SIZE][r] = true;
			}
			explode(gone, time);
			return;
		} else if (item == 4) {
			for (int k = 0; k < SIZE * SIZE; k++) {
				// Runs over every cell, so every cell must hold a gem here.
				gems[k / SIZE][k % SIZE].endSpecialPending();
			}
		} else if (item == 6) {
			DiamondGame.startNewGame(this);
		}
		// Item 0 gives dialog 2, 1 gives 4, 2 gives 6, 4 gives 10, 6 gives 14, and 7 gives 20.
		game.showDialog(item == 0 ? 2 : item == 1 ? 4 : item == 2 ? 6 : item == 4 ? 10 : item == 6 ? 14 : 20, null);
	}
}
