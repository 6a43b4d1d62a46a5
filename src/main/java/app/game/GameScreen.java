/*
 * Runs one game screen as a numbered state machine that is shared by the board modes (8, 9, 10,
 * 12, 13, 14) and the falling-block minigame (mode 11). queueState stores a target state, and
 * applyNextState applies it, running exit actions keyed on the old state and entry actions keyed
 * on the new one. Each frame, processInput routes keys and touches, updateTimers ticks the board
 * or drop counter, and render draws the state and advances its animation, often queueing the next
 * state itself. Messages opened through showMessage or openMessage are keyed by
 * uiController.screenMode and answered by handleKey. The save and load pairs persist flags and
 * counters through CanvasHelper at fixed offsets, committing after each write batch.
 */
package app.game;

import engine.core.input.TouchState;
import app.core.CanvasHelper;
import app.base.ui.StringUtil;
import javax.microedition.lcdui.Graphics;

public final class GameScreen {
	/**
	 * Current state number. lastState keeps the one before it and stays -1 until the first applied
	 * change.
	 */
	public int state;
	public int lastState = -1;
	/**
	 * State waiting for applyNextState. -1 means nothing is queued.
	 */
	private int nextState = -1;
	private GameCanvas game;
	/**
	 * Selects the game variant. The board modes use board, and mode 11 uses minigame. Most
	 * switches in this class key on it.
	 */
	public int mode = -1;
	public Board board;
	public Minigame minigame;
	public RoleSprite mascot, target;
	private boolean runActions = true;
	/**
	 * Allocated only once, in state 0: 10x10 for the board modes and 6x6 for mode 13. Later
	 * entries keep whichever size was made first.
	 */
	boolean[][] grid;
	private boolean boardInit = false;
	/**
	 * Layout of the overlay panel drawn at the end of render while inMenu is set. openMessage
	 * recomputes all four values.
	 */
	private int pageOffset = 0;
	private int panelTop = 160, panelWidth = 240, panelHeight = 20 + 4 * CanvasHelper.font.getHeight();
	public boolean tutorialOpen = false;
	/**
	 * Static, so the tutorial page is shared by every GameScreen and survives a new instance.
	 */
	public static int tutorialPage = -1;
	public boolean inMenu = false;
	/**
	 * Counts frames for the blinking hint in states 5, 6 and 26. The hint is hidden on every fifth
	 * frame.
	 */
	private int blinkCounter = 0;
	public boolean paused = false;
	public boolean animating = false;
	/**
	 * The state-14 wobble adds animStep to every board offset each frame, flipping between +5 and
	 * -5, for five frames.
	 */
	private int animCounter = 0;
	private int animStep = 5;
	/**
	 * Two sprites placed at the swapped cells by state 17 and updated in its render.
	 */
	private CartoonScreen[] explosions = new CartoonScreen[2];
	public boolean explosionActive = false;
	/**
	 * Frames spent in state 16. When it reaches frameLimit, the target goes back to idle and state
	 * 1 is queued.
	 */
	private int frameCount = 0;
	private int frameLimit = 10;
	public boolean shakeActive = false;
	private CartoonScreen banner;
	public CartoonScreen actor;
	public boolean hitFlag = false;
	/**
	 * Push applied to the target when the actor hits it. The slide that follows adds up to
	 * slideLimit more pixels.
	 */
	private int moveStep = 10;
	private int slideStep = 0;
	private boolean sliding = false;
	private int slideTick = 0;
	public int slideLimit = 4;
	/**
	 * Twenty reusable hit-effect sprites, built lazily by initPool and handed out by
	 * spawnFromPool.
	 */
	private CartoonScreen[] pool;
	/**
	 * Mode-11 drop pacing: dropSpeed is added to dropCounter each tick, and a row drops once the
	 * counter reaches dropInterval.
	 */
	public int dropInterval = 8;
	public int dropSpeed = 1;
	public int dropCounter = 0;
	public boolean boardPrepared = false;
	/**
	 * Whether the one-time starting hammers have been added. It is stored at 3729 by saveHammer.
	 */
	private boolean hammersGranted = false;
	/**
	 * Eight persistent flags stored at 3569. drawBoard uses indexes 0 to 3 to mark that a mode's
	 * tutorial has been shown.
	 */
	public boolean[] flags = new boolean[8];
	public boolean[] rewardFlags = new boolean[2];
	public int score = 0;
	public AnimationScreen dialog;
	public boolean won;
	private CartoonScreen effect;
	/**
	 * The screen starts with no state queued, and runActions is true, so the first queued
	 * state runs its entry actions.
	 */
	public GameScreen(final GameCanvas view) {
		game = view;
	}
	/**
	 * Replaces any earlier actor with a new one, on animation 8, at the mascot's position. When
	 * board.shotBlocked is set, nothing is spawned and the old actor stays. updateActor then moves
	 * it toward the target.
	 */
	public final void spawnActor() {
		if (!board.shotBlocked) {
			actor = new CartoonScreen(game);
			actor.running = true;
			actor.setAnimation(8);
			actor.setPosition(mascot.x, mascot.y);
		}
	}
	/**
	 * Applies at most one queued state per call, so a state queued during an entry action (state 0
	 * queues 1) takes effect only on the next call.
	 */
	public final void applyNextState() {
		if (nextState < 0) {
			return;
		}
		// lastState must be set before the exit switch, because that switch keys on the state
		// being left.
		lastState = state;
		state = nextState;
		nextState = -1;
		// When runActions is false, one state change is applied without its exit and entry
		// actions, and the flag is re-armed so the next change runs them.
		if (!runActions) {
			runActions = true;
			return;
		}
		// Exit actions key on the state just left. Leaving 1 clears boardPrepared, so drawBoard calls
		// board.prepare() again on the next entry.
		switch (lastState) {
			case 1:
				boardPrepared = false;
				break;
			// Leaving state 25 in mode 14 puts the target into state 9, the same state that
			// entering state 14 sets.
			case 25:
				if (mode == 14) {
					System.out.println("\u5347\u7ea7");
					target.setState(9);
				}
				break;
			default:
				break;
		}
		// Entry actions for the new state. Cases that are not listed, and cases 9, 15 and 18,
		// change nothing.
		switch (state) {
			case 0: {
				// Each entry into state 0 builds a fresh mascot and target, so sprite state from a
				// previous game is dropped.
				mascot = new RoleSprite(game, 1);
				mascot.setState(1);
				target = new RoleSprite(game, 2);
				target.setState(1);
				switch (game.gameScene.mode) {
					case 8:
					case 9:
					case 10:
					case 12:
					case 14:
						if (grid == null) {
							grid = new boolean[10][10];
						}
						if (board == null) {
							board = new Board(game);
						}
						// Columns and rows are copied from the canvas only the first time. Mode 13
						// below clears boardInit, so after a mode-13 game the other board modes
						// copy 10x10 again.
						if (!boardInit) {
							boardInit = true;
							board.columns = game.boardCols;
							board.rows = game.boardRows;
						}
						// In the board modes, board and grid survive between games; only reset()
						// clears the board for the new one.
						board.reset();
						break;
					case 11:
						game.uiController.loadBackground(2);
						dropSpeed = 1;
						// Mode 11 gets a new minigame each time, with its start time taken now and
						// the cleared-line count at zero.
						minigame = new Minigame(game);
						minigame.startTime = System.currentTimeMillis();
						minigame.linesCleared = 0;
						break;
					case 13:
						if (grid == null) {
							grid = new boolean[6][6];
						}
						if (board == null) {
							board = new Board(game);
						}
						boardInit = false;
						board.columns = 6;
						board.rows = 6;
						board.reset();
						break;
					default:
						break;
				}
				game.playSceneMusic();
				// Queuing also re-arms runActions, so state 1's entry actions run on the next
				// applyNextState.
				queueState(1);
				return;
			}
			case 1:
				// In modes 8, 9, 10 and 14, when the board is still, moveFinder.find() returns -1
				// (no move left) and the game is not finished, the board is shuffled so play can
				// continue.
				switch (mode) {
					case 8:
					case 9:
					case 10:
					case 14:
						if (!board.isMoving() && board.moveFinder.find() == -1 && !board.isFinished()) {
							board.moveFinder.clear();
							board.shuffle();
						}
						break;
					default:
						break;
				}
				if (mode == 8) {
					board.updateClock();
				}
				return;
			case 3:
				board.startDrop();
				return;
			// Hit effects: modes 8, 9, 10 and 14 spawn a sprite at each of the two hit cells whose
			// x is not -1. Mode 12 spawns combo + 1 sprites and adds combo * 2 to the score, so
			// combo 3 gives 4 sprites and +6. Mode 13 spawns two and adds 50.
			case 4: {
				switch (mode) {
					case 8:
					case 9:
					case 10:
					case 14:
						initPool();
						for (int i = 0; i < 2; i++) {
							if (board.hitX[i] != -1) {
								spawnFromPool(1, board.hitX[i], board.hitY[i]);
							}
						}
						break;
					case 12:
						initPool();
						// spawnFromPool gives up quietly when all 20 sprites are running, so a
						// large combo can show fewer sprites than cells.
						for (int i = 0; i < board.combo + 1; i++) {
							spawnFromPool(2, board.hitX[i], board.hitY[i]);
						}
						board.score += board.combo << 1;
						break;
					case 13:
						initPool();
						for (int i = 0; i < 2; i++) {
							spawnFromPool(1, board.hitX[i], board.hitY[i]);
						}
						board.score += 50;
						break;
					default:
						break;
				}
				// Every mode that reaches state 4 also fires the actor, unless board.shotBlocked
				// stops it.
				spawnActor();
				return;
			}
			// Win: a new dialog is made each time with animation 1, and won is set.
			// handleDialogKeys later switches it to animation 7.
			case 5: {
				GameCanvas.playSound("win");
				dialog = new AnimationScreen(game);
				dialog.x = 120;
				dialog.y = 160;
				dialog.running = true;
				dialog.animId = 1;
				won = true;
				return;
			}
			case 6: {
				GameCanvas.playSound("lose");
				// Lose: the dialog is reused if one exists, and frameIndex is reset so animation 2
				// starts from its first frame.
				if (dialog == null) {
					dialog = new AnimationScreen(game);
				}
				dialog.running = true;
				dialog.x = 120;
				dialog.y = 160;
				dialog.animId = 2;
				dialog.frameIndex = 0;
				return;
			}
			case 8:
				minigame = new Minigame(game);
				return;
			case 9:
				return;
			case 10:
				board.startClear();
				return;
			case 11:
				spawnActor();
				return;
			case 12:
				board.startShrink();
				return;
			case 13: {
				banner = new CartoonScreen(game);
				banner.setAnimation(9);
				banner.setPosition(mascot.x + 10, mascot.y - 10);
				banner.running = true;
				mascot.setState(5);
				return;
			}
			case 14:
				target.setState(9);
				return;
			case 15:
				return;
			case 16:
				target.setState(7);
				return;
			// Places the two explosions at the swapped cells. Columns are 1-based, x is the cell's
			// horizontal centre and y its top edge. With originX 10, cellWidth 20 and firstColumn
			// 3, firstX is 10 + 40 + 10 = 60.
			case 17: {
				board.locateSwap();
				int firstX = board.originX + board.cellWidth * (board.firstColumn - 1) + board.cellWidth / 2;
				int firstY = board.originY + board.cellHeight * (board.firstRow - 1);
				int secondX = board.originX + board.cellWidth * (board.secondColumn - 1) + board.cellWidth / 2;
				int secondY = board.originY + board.cellHeight * (board.secondRow - 1);
				for (int i = 0; i < explosions.length; i++) {
					explosions[i] = new CartoonScreen(game);
					explosions[i].running = true;
					explosions[i].setAnimation(6);
					if (i == 0) {
						explosions[i].setPosition(firstX, firstY);
					} else {
						explosions[i].setPosition(secondX, secondY);
					}
				}
				return;
			}
			case 18:
				return;
			case 19: {
				// The bonus effect is toggled before it is placed. render in state 19 updates it
				// while it is not null.
				effect = new CartoonScreen(game);
				effect.setAnimation(4);
				effect.toggle();
				effect.setPosition(board.bonusX, board.bonusY);
				return;
			}
			case 22:
				if (mode == 11) {
					minigame.advance();
				}
				return;
			case 25: {
				if (dialog == null) {
					dialog = new AnimationScreen(game);
				}
				dialog.running = true;
				dialog.frameIndex = 0;
				dialog.animId = 3;
				dialog.x = 120;
				dialog.y = 160;
				return;
			}
			case 26: {
				if (dialog == null) {
					dialog = new AnimationScreen(game);
				}
				dialog.running = true;
				dialog.animId = 4;
				dialog.x = 120;
				dialog.y = 160;
				GameCanvas.playSound("lose");
				return;
			}
			case 27:
				GameCanvas.playMusic("score");
				game.uiController.prepareResult();
				return;
			case 28:
				// The board queues the pause from this frame's key (right soft) before render runs
				// the pause menu's keys, so the key is spent here and does not also continue play.
				CanvasHelper.resetKeys();
				return;
			// Sets up the message for the current screenMode directly, without showTextPage. The
			// text is therefore not re-wrapped here, and the panel fields keep their earlier
			// values.
			case 29:
				game.uiController.showNextArrow = false;
				game.uiController.listTopIdx = 0;
				switch (game.uiController.screenMode) {
					// Modes 4, 8, 9, 10 and 11 only load a text resource by number, and other
					// fields stay as they were.
					case 4:
						game.loadText(11);
						break;
					case 8:
						game.loadText(8);
						break;
					case 9:
						game.loadText(13);
						break;
					case 10:
						game.loadText(15);
						break;
					case 11:
						game.loadText(16);
						break;
					case 13:
						if (game.messageBox == null) {
							game.messageBox = new StringUtil();
						}
						game.uiController.showSoftKeys = true;
						game.uiController.showNextArrow = false;
						game.messageBox.setText("\u662f\u5426\u4e0a\u4f20\u79ef\u5206\uff1f");
						game.uiController.listSize = game.messageBox.lineCount;
						break;
					case 14:
						if (game.messageBox == null) {
							game.messageBox = new StringUtil();
						}
						game.messageBox.setText("\u9524\u5b50\u6570\u91cf\u4e0d\u8db3\uff0c\u8bf7\u5230\u91d1\u86cb\u4e4b\u5bb6\u8fdb\u884c\u6e38\u620f\uff0c\u83b7\u5f97\u9524\u5b50\uff01");
						break;
					case 15: {
						if (game.messageBox == null) {
							game.messageBox = new StringUtil();
						}
						game.uiController.showSoftKeys = true;
						game.uiController.showNextArrow = false;
						game.messageBox.setText("\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f");
						game.uiController.listSize = game.messageBox.lineCount;
						System.out.println(new StringBuffer().append(game.messageBox.getLine(0)).append("=talk").toString());
						break;
					}
					case 16:
						if (game.messageBox == null) {
							game.messageBox = new StringUtil();
						}
						game.uiController.showSoftKeys = true;
						game.uiController.showNextArrow = false;
						game.messageBox.setText("\u786e\u5b9a\u91cd\u65b0\u5f00\u59cb\uff1f");
						game.uiController.listSize = game.messageBox.lineCount;
						break;
					case 18:
						if (game.messageBox == null) {
							game.messageBox = new StringUtil();
						}
						game.uiController.showSoftKeys = true;
						game.uiController.showNextArrow = false;
						game.messageBox.setText("\u786e\u5b9a\u8fd4\u56de\u4e0a\u4e00\u7ea7\u83dc\u5355\uff1f");
						game.uiController.listSize = game.messageBox.lineCount;
						break;
					default:
						break;
				}
				return;
			case 30:
				// Options: the volume is synced before the options screen opens in confirming
				// mode. render then calls handleOptionKeys each frame.
				game.uiController.syncVolume();
				game.uiController.confirming = true;
				return;
			case 31:
				minigame.startRelease();
				return;
			// The release marker is made once and restarted at the screen centre (120, 160).
			// releasePending is cleared so render waits for a new release.
			case 32: {
				if (minigame.marker == null) {
					minigame.marker = new CartoonScreen(minigame.canvas);
				}
				minigame.marker.running = true;
				minigame.marker.setAnimation(13);
				minigame.marker.setPosition(120, 160);
				minigame.releasePending = false;
				return;
			}
			// Help screen: rows per page is (245 - 2h) / h. With a 16-pixel font that is (245 -
			// 32) / 16 = 13. lineCount is copied from the loaded text.
			case 35:
				game.uiController.coins = 0;
				game.loadText(3);
				game.uiController.coins = 0;
				game.uiController.listTopIdx = 0;
				game.lineCount = game.messageBox.lineCount;
				game.uiController.visibleRows = (245 - (CanvasHelper.font.getHeight() << 1)) / CanvasHelper.font.getHeight();
				break;
			default:
				break;
		}
	}
	/**
	 * The state is applied at the next applyNextState call, and only the last queued state
	 * survives. Queuing also re-arms runActions.
	 */
	public final void queueState(final int n) {
		runActions = true;
		nextState = n;
	}
	/**
	 * Called by the tutorial overlay (GameScreen2.handleTutorialKeys) after each confirm press.
	 * Page 2, the falling-block keys, leaves tutorialOpen set and moves on to page 4, the falling piece,
	 * whose confirm clears tutorialOpen and starts the piece with state 22. The other pages have already
	 * cleared tutorialOpen, so play continues. The press is consumed, so it does not also reach what is
	 * drawn under the tutorial.
	 */
	public final void resume() {
		if (tutorialOpen && tutorialPage == 2) {
			tutorialPage = 4;
		}
		CanvasHelper.resetKeys();
	}
	/** Uses of each item in one game while unlimited items (flagS) are not bought. */
	public static final int ITEM_USES = 3;
	/**
	 * The board asks this before it uses an item that has been used `used` times in this game.
	 * With unlimited items (flagS) it goes ahead. With no use left, message 21 says so and false
	 * is returned. The use that spends the last one goes ahead and offers unlimited items
	 * (message 30) over the board.
	 */
	public final boolean useItem(final int used) {
		if (game.flagS) {
			return true;
		}
		if (used >= ITEM_USES) {
			showMessage(21);
			return false;
		}
		if (used + 1 == ITEM_USES) {
			showMessage(30);
		}
		return true;
	}
	/**
	 * The board asks this before it uses a hammer. With unlimited hammers (flagT) it costs
	 * nothing. Otherwise one is taken from the count (money) and saved, and when that was the last
	 * one, unlimited hammers are offered (message 31). With none left, message 14 says where to
	 * earn them and false is returned.
	 */
	public final boolean useHammer() {
		if (game.flagT) {
			return true;
		}
		if (game.uiController.money <= 0) {
			showMessage(14);
			return false;
		}
		game.uiController.money--;
		saveHammer();
		if (game.uiController.money == 0) {
			showMessage(31);
		}
		return true;
	}
	/** Opens message id over the current state; handleKey answers it. */
	public final void showMessage(final int id) {
		inMenu = true;
		game.uiController.screenMode = id;
		openMessage();
	}
	/**
	 * Called each frame before the state is applied. It sends touches to the board or minigame
	 * when playTakesInput allows it, and otherwise sends keys to handleKey. States whose keys are
	 * handled inside render get nothing extra from here in most cases.
	 */
	public final void processInput() {
		switch (mode) {
			case 8:
			case 9:
			case 10:
			case 12:
			case 13:
			case 14:
				// The first game's board is built by state 0, after this frame's input.
				if (board == null) {
					return;
				}
				if (playTakesInput()) {
					board.handleInput();
					return;
				}
				if (state != 28) {
					handleKey();
					return;
				}
				// In state 28 keys reach handleKey only while a menu is open and tabIndex is
				// neither 2 nor 3.
				if (game.uiController.tabIndex != 2 && game.uiController.tabIndex != 3 && inMenu) {
					handleKey();
					return;
				}
				break;
			case 11:
				// In mode 11 input is routed only while state is 1. In any other state this method
				// does nothing.
				if (state == 1) {
					if (playTakesInput()) {
						minigame.handleInput();
						return;
					}
					if (state != 28) {
						handleKey();
						return;
					}
					if (game.uiController.tabIndex != 2 && game.uiController.tabIndex != 3 && inMenu) {
						handleKey();
					}
				}
				return;
			default:
				break;
		}
	}
	/**
	 * A true result means touch input goes to the board or minigame. That requires no menu, no
	 * tutorial page, and a state that is not one of the dialog or message states. State 22 passes input
	 * through except in mode 11.
	 */
	private boolean playTakesInput() {
		if (!inMenu && !tutorialOpen) {
			switch (state) {
				case 5:
				case 6:
				case 11:
				case 19:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 35:
					return false;
				case 22:
					return mode != 11;
				default:
					return true;
			}
		}
		return false;
	}
	/**
	 * Advances game time only in the listed play states, and only while no tutorial page or
	 * message is open, so an open message freezes the board and the drop timer.
	 */
	public final void updateTimers() {
		switch (this.state) {
			case 1:
			case 3:
			case 4:
			case 10:
			case 11:
			case 13:
			case 18:
			case 19:
			case 20:
			case 24:
				if (this.tutorialOpen) {
					return;
				}
				if (this.inMenu) {
					return;
				}
				switch (this.mode) {
					case 8:
					case 9:
					case 10:
					case 12:
					case 13:
					case 14:
						board.update();
						return;
					case 11:
						// A row drops when the accumulated dropSpeed reaches dropInterval. With
						// speed 1 and interval 8 that is every 8 ticks. With speed 3 the count
						// reaches 9 on the third tick and is reset to 0, so the extra 1 is
						// discarded.
						dropCounter += dropSpeed;
						if (dropCounter >= dropInterval) {
							minigame.dropRow();
							dropCounter = 0;
						}
						return;
					default:
						return;
				}
			default:
				return;
		}
	}
	/**
	 * Draws the current state and advances its per-frame animation. Several states queue their
	 * successor from here. States 5, 6, 26, 28, 29, 30 and 35 also read their keys here rather
	 * than in processInput.
	 */
	public final void render(final Graphics graphics) {
		CanvasHelper.selectFont(0);
		switch (state) {
			case 0:
			case 1:
				drawBoard(graphics);
				break;
			case 3:
				// During the drop the board is drawn first, and updateDrop then draws the moving
				// cells over it.
				board.draw(graphics);
				board.updateDrop(graphics);
				break;
			case 4:
				board.draw(graphics);
				switch (mode) {
					case 8:
					case 9:
					case 10:
					case 12:
					case 13:
					case 14:
						// pool is not null here, because state 4's entry actions called initPool
						// for these same modes.
						for (int i = 0; i < pool.length; i++) {
							if (pool[i] != null && pool[i].running) {
								pool[i].update();
							}
						}
						break;
					default:
						break;
				}
				break;
			case 5: {
				board.draw(graphics);
				dialog.update();
				// blinkCounter runs from 1 to 4 with the hint shown, and on 5 it resets and hides
				// the hint for that one frame.
				blinkCounter++;
				boolean showHint = true;
				if (blinkCounter == 5) {
					blinkCounter = 0;
					showHint = false;
				}
				if (showHint) {
					ImageBank.menuBank.getImageAt(25);
					graphics.drawImage(ImageBank.menuBank.currentImage, 120, 220, 3);
				}
				handleDialogKeys();
				break;
			}
			case 6: {
				board.draw(graphics);
				GameCanvas.fillTranslucent(0, 0, 240, 320, 0, 70);
				dialog.update();
				blinkCounter++;
				boolean showHint = true;
				if (blinkCounter == 5) {
					blinkCounter = 0;
					showHint = false;
				}
				if (showHint) {
					ImageBank.menuBank.getImageAt(25);
					graphics.drawImage(ImageBank.menuBank.currentImage, 120, 220, 3);
				}
				handleDialogKeys();
				break;
			}
			case 8:
				minigame.drawIntro();
				break;
			case 9:
				drawBoard(graphics);
				switch (mode) {
					case 8:
					case 9:
					case 10:
					case 12:
					case 14:
						board.animateHighlight();
						break;
					case 11: {
						// flash the cleared rows, then drop the rows above them
						minigame.lineImage = minigame.images.getImageAt(49 + minigame.flashFrame);
						int length;
						if ((length = 3 * minigame.flashStep) > 10) {
							length = 11;
						}
						for (int i = 0; i < minigame.clearedCount; i++) {
							for (int j = 1; j < length; j++) {
								graphics.drawImage(minigame.lineImage, j * minigame.lineImage.getWidth() + minigame.offsetX, minigame.clearedRows[i] * minigame.rowHeight, 20);
							}
						}
						minigame.flashStep++;
						// On the frame flashStep reaches 3, one cell is zeroed for each cleared
						// entry, at its stored column and row, and the clearing phase begins.
						if (minigame.flashStep == 3) {
							for (int i = 0; i < minigame.clearedCount; i++) {
								minigame.cells[minigame.clearedColumns[i]][minigame.clearedRows[i]] = 0;
							}
							minigame.clearing = true;
						}
						if (minigame.clearing) {
							minigame.flashFrame++;
							// Four frames after clearing starts, each cleared row is closed up.
							// Every row from it up to row 1 takes the contents of the row above,
							// in columns 1 to 10, and row 0 is left as it was. Then the clear
							// lists are emptied and state 22 is queued.
							if (minigame.flashFrame == 4) {
								minigame.clearing = false;
								minigame.flashFrame = 0;
								minigame.flashStep = 1;
								for (int i = 0; i < minigame.clearedCount; i++) {
									for (int row = minigame.clearedRows[i]; row > 0; row--) {
										for (int column = 1; column < 11; column++) {
											minigame.cells[column][row] = minigame.cells[column][row - 1];
										}
									}
								}
								minigame.clearedCount = 0;
								minigame.clearedRows = new int[4];
								minigame.clearedColumns = new int[4];
								minigame.canvas.gameScene.queueState(22);
							}
						}
						break;
					}
					case 13:
						// Mode 13 rotates and checks the board within a single frame and returns
						// to play.
						board.rotate();
						board.checkRotate();
						game.gameScene.queueState(1);
						break;
					default:
						break;
				}
				break;
			case 10:
				board.draw(graphics);
				board.updateClear();
				break;
			case 11:
				board.draw(graphics);
				updateActor();
				break;
			case 12:
				board.draw(graphics);
				board.updateShrink();
				break;
			case 13:
				board.draw(graphics);
				banner.update();
				// While shaking, shakeSide flips on each odd tick (1, 3, 5 ...), so the side
				// changes every two frames. After 20 ticks the shake stops, stored touch points
				// are set to -1 so an old press does not act, and the drop (state 3) is queued.
				if (shakeActive) {
					board.shake(true);
					board.shakeTicks++;
					if (board.shakeTicks % 2 == 1) {
						if (board.shakeSide == 0) {
							board.shakeSide = 1;
						} else {
							board.shakeSide = 0;
						}
					}
					if (board.shakeTicks >= 20) {
						board.shaking = false;
						shakeActive = false;
						board.shakeTicks = 0;
						board.idleTime = 0;
						TouchState.pressX = -1;
						TouchState.pressY = -1;
						TouchState.releaseX = -1;
						TouchState.releaseY = -1;
						game.gameScene.queueState(3);
					}
				}
				break;
			case 14:
				board.draw(graphics);
				switch (mode) {
					case 8:
					case 14:
						if (animating) {
							for (int i = 0; i < board.columns; i++) {
								for (int j = 0; j < board.rows; j++) {
									board.offsets[i][j] += animStep;
								}
							}
							// animStep is not reset after the wobble, so after five flips it is -5
							// and the next wobble starts in that direction. The offsets themselves
							// are zeroed when it ends.
							if (animStep == 5) {
								animStep = -5;
							} else {
								animStep = 5;
							}
							animCounter++;
							if (animCounter == 5) {
								queueState(1);
								for (int i = 0; i < board.columns; i++) {
									for (int j = 0; j < board.rows; j++) {
										board.offsets[i][j] = 0;
									}
								}
								animating = false;
								animCounter = 0;
							}
						}
						break;
					case 11:
						if (animating) {
							queueState(22);
							animating = false;
						}
						break;
					default:
						break;
				}
				break;
			case 15:
				board.draw(graphics);
				break;
			case 16:
				board.draw(graphics);
				frameCount++;
				// frameCount / 10 first equals 1 when frameCount reaches 10, so this state lasts
				// ten frames with the default frameLimit.
				if (frameCount / frameLimit == 1) {
					frameCount = 0;
					target.setState(1);
					queueState(1);
				}
				break;
			case 17:
				board.draw(graphics);
				explosions[0].update();
				explosions[1].update();
				// The explosions animate every frame, but the board's explosion step runs only
				// once explosionActive has been set.
				if (explosionActive) {
					board.updateExplosion();
				}
				break;
			case 18:
				board.draw(graphics);
				board.updateSwap(graphics);
				break;
			case 19:
				board.draw(graphics);
				if (effect != null) {
					effect.update();
				}
				break;
			case 20:
				board.draw(graphics);
				board.updateShift();
				break;
			case 21:
				board.draw(graphics);
				break;
			case 22:
				drawBoard(graphics);
				if (mode == 11) {
					minigame.drawAdvance();
				}
				break;
			case 24:
				board.draw(graphics);
				break;
			case 25:
				// State 25 has no key handling here. The dialog plays over the dimmed stage until
				// something else queues the next state.
				drawStage(graphics);
				GameCanvas.fillTranslucent(0, 0, 240, 320, 0, 70);
				dialog.update();
				break;
			case 26: {
				drawStage(graphics);
				GameCanvas.fillTranslucent(0, 0, 240, 320, 0, 70);
				dialog.update();
				blinkCounter++;
				boolean showHint = true;
				if (blinkCounter == 5) {
					blinkCounter = 0;
					showHint = false;
				}
				if (showHint) {
					ImageBank.menuBank.getImageAt(25);
					graphics.drawImage(ImageBank.menuBank.currentImage, 120, 220, 3);
				}
				handleDialogKeys();
				break;
			}
			case 27:
				drawStage(graphics);
				GameCanvas.fillTranslucent(0, 0, 240, 320, 0, 70);
				game.uiController.drawResult(graphics);
				break;
			case 28:
				drawStage(graphics);
				game.uiController.drawPauseMenu(graphics);
				game.uiController.handlePauseKeys();
				break;
			case 29:
				drawStage(graphics);
				// Chooses what is drawn under the message by screenMode, then draws the info panel
				// at y 160 with four lines of height and lets handleMessageKeys answer.
				switch (game.uiController.screenMode) {
					case 4:
						game.uiController.drawOptions(graphics);
						break;
					case 8:
						board.draw(graphics);
						break;
					case 9:
						minigame.draw(graphics);
						break;
					case 10:
					case 11:
						board.draw(graphics);
						break;
					case 13:
						game.uiController.drawResult(graphics);
						GameScreen2.drawLeftKeyBar(graphics, 1);
						game.uiController.drawRightKeyBar(graphics, 2);
						break;
					case 14:
						board.draw(graphics);
						break;
					case 15:
					case 16:
					case 18:
						if (mode != 11) {
							board.draw(graphics);
						} else {
							minigame.draw(graphics);
						}
						game.uiController.drawPauseMenu(graphics);
						GameScreen2.drawLeftKeyBar(graphics, 1);
						game.uiController.drawRightKeyBar(graphics, 2);
						break;
					default:
						break;
				}
				game.uiController.drawInfoPanel(graphics, 0, 160, 240, CanvasHelper.font.getHeight() << 2);
				game.uiController.handleMessageKeys();
				break;
			case 30:
				drawStage(graphics);
				game.uiController.drawOptions(graphics);
				game.uiController.handleOptionKeys();
				break;
			case 31:
				minigame.draw(graphics);
				minigame.drawRelease(graphics);
				break;
			case 32:
				minigame.draw(graphics);
				if (minigame.marker != null) {
					minigame.marker.update();
				}
				// releasePending is set outside this class. The pending position becomes the
				// piece's first block, the pending values go back to -1, and play resumes in state
				// 1.
				if (minigame.releasePending) {
					System.out.println("\u653e\u51fa");
					minigame.pieceX[0] = minigame.pendingX;
					minigame.pieceY[0] = minigame.pendingY;
					minigame.pendingX = -1;
					minigame.pendingY = -1;
					minigame.canvas.gameScene.queueState(1);
				}
				break;
			case 33:
				minigame.draw(graphics);
				minigame.updateFinish();
				break;
			case 35:
				game.uiController.drawHelp(graphics);
				game.uiController.handleHelpKeys();
				break;
			default:
				break;
		}
		// The message panel is drawn last, so it covers whatever the state drew.
		if (inMenu) {
			game.uiController.drawInfoPanel(graphics, 0, panelTop, panelWidth, panelHeight);
		}
	}
	/**
	 * Answers the open message from CanvasHelper.keyCode. -7 closes it, and -6, -5 and 53 confirm.
	 * Which follow-up runs depends on screenMode, which the message that opened set.
	 */
	public final void handleKey() {
		switch (CanvasHelper.keyCode) {
			case -7:
				// -7 closes the message and does nothing more for most messages, so an offer shown
				// with it is not accepted.
				boardPrepared = false;
				inMenu = false;
				if (game.uiController.screenMode == 38) {
					inMenu = false;
					won = false;
					dialog.frameIndex = 0;
					dialog.animId = 8;
				}
				break;
			case -6:
			case -5:
			case 53:
				GameCanvas.playSound("menupress1");
				// The tip flags are saved on every confirm press, before the check below decides
				// whether the press counts.
				saveState();
				// Only an open message (inMenu) or the message state 29 takes the press. In other
				// states it is not an answer, whatever screenMode an earlier message left behind
				// (a declined offer would otherwise be bought here), and the tutorial page takes
				// it in handleTutorialKeys.
				if (!inMenu && state != 29) {
					return;
				}
				// While lines remain below the visible page, a press moves the list on with
				// CanvasHelper.stepUp and does not answer. With listTopIdx 0, visibleRows 5 and
				// listSize 12, 0 + 5 < 12, so the press scrolls.
				if (game.uiController.listTopIdx + game.uiController.visibleRows < game.uiController.listSize) {
					game.uiController.listTopIdx = CanvasHelper.stepUp(game.uiController.listTopIdx, game.uiController.listSize, false);
					return;
				}
				// Message 38 is answered here with won = true. The -7 key answers it with won =
				// false, and both switch the dialog to type 8.
				if (game.uiController.screenMode == 38) {
					inMenu = false;
					won = true;
					dialog.frameIndex = 0;
					dialog.animId = 8;
				}
				if (tutorialOpen) {
					tutorialOpen = false;
				}
				// Message 27 keeps inMenu set, so its panel stays open after a press until
				// screenMode is changed elsewhere.
				if (game.uiController.screenMode != 27) {
					inMenu = false;
				}
				// After message 28, lastMenuIndex picks the follow-up: 0 opens message 33, 2 opens
				// 34 and 3 opens 35. Any other index just closes.
				if (game.uiController.screenMode == 28) {
					boardPrepared = false;
					switch (game.lastMenuIndex) {
						case 0:
							inMenu = true;
							game.uiController.screenMode = 33;
							openMessage();
							break;
						case 2:
							inMenu = true;
							game.uiController.screenMode = 34;
							openMessage();
							break;
						case 3:
							inMenu = true;
							game.uiController.screenMode = 35;
							openMessage();
							break;
						default:
							break;
					}
				}
				// Only -6 and -5 answer messages 26, 30 and 31. Each sets resultType to 0, 2 or 3,
				// sends the request and opens message 27. Key 53 never sends.
				if (CanvasHelper.keyCode != 53) {
					switch (game.uiController.screenMode) {
						case 26:
							GameCanvas.resultType = 0;
							GameCanvas.sendRequest();
							inMenu = true;
							game.uiController.screenMode = 27;
							openMessage();
							return;
						case 30:
							GameCanvas.resultType = 2;
							GameCanvas.sendRequest();
							inMenu = true;
							game.uiController.screenMode = 27;
							openMessage();
							return;
						case 31:
							GameCanvas.resultType = 3;
							GameCanvas.sendRequest();
							inMenu = true;
							game.uiController.screenMode = 27;
							openMessage();
							break;
						default:
							break;
					}
					return;
				}
				break;
			default:
				break;
		}
	}
	/**
	 * Prepares the overlay for screenMode. The default layout is set first, and each case fills
	 * messageBox and may resize the panel. showTextPage re-wraps the text and recounts lines and
	 * rows.
	 */
	public final void openMessage() {
		game.uiController.listTopIdx = 0;
		game.uiController.showNextArrow = true;
		game.uiController.showSoftKeys = false;
		// These are the default panel layout values. With a 16-pixel font, panelHeight is 84 and
		// panelTop is 118. Some cases below override them.
		pageOffset = 0;
		panelHeight = (CanvasHelper.font.getHeight() << 2) + 20;
		panelTop = 160 - panelHeight / 2;
		panelWidth = 240;
		switch (game.uiController.screenMode) {
			// These modes only load a text resource, so listSize and visibleRows are left for the
			// caller to set.
			case 4:
				game.loadText(11);
				break;
			case 8:
				game.loadText(8);
				break;
			case 9:
				game.loadText(13);
				break;
			case 10:
				game.loadText(15);
				break;
			case 11:
				game.loadText(16);
				break;
			case 13:
				if (game.messageBox == null) {
					game.messageBox = new StringUtil();
				}
				game.uiController.showNextArrow = false;
				game.messageBox.setText("\u662f\u5426\u4e0a\u4f20\u79ef\u5206\uff1f");
				showTextPage();
				break;
			case 14:
				if (game.messageBox == null) {
					game.messageBox = new StringUtil();
				}
				game.messageBox.setText("\u60a8\u7684\u5c0f\u9524\u6570\u91cf\u4e0d\u8db3\uff0c\u53ef\u4ee5\u5728\u91d1\u86cb\u4e4b\u5bb6\u4e2d\u8d5a\u53d6");
				showTextPage();
				break;
			case 15:
				if (game.messageBox == null) {
					game.messageBox = new StringUtil();
				}
				game.uiController.showSoftKeys = true;
				game.uiController.showNextArrow = false;
				game.messageBox.setText("\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f");
				game.uiController.listSize = game.messageBox.lineCount;
				break;
			case 16:
				if (game.messageBox == null) {
					game.messageBox = new StringUtil();
				}
				game.uiController.showSoftKeys = true;
				game.uiController.showNextArrow = false;
				game.messageBox.setText("\u786e\u5b9a\u91cd\u65b0\u5f00\u59cb\uff1f");
				game.uiController.listSize = game.messageBox.lineCount;
				break;
			case 18:
				if (game.messageBox == null) {
					game.messageBox = new StringUtil();
				}
				game.uiController.showSoftKeys = true;
				game.uiController.showNextArrow = false;
				game.messageBox.setText("\u786e\u5b9a\u8fd4\u56de\u4e0a\u4e00\u7ea7\u83dc\u5355\uff1f");
				game.uiController.listSize = game.messageBox.lineCount;
				break;
			// Modes 20 to 25, 30, 31, 37 and 38 load resource 19 and keep one line of it by index.
			// showTextPage then re-wraps that single line.
			case 20:
				game.loadText(19);
				game.messageBox.setText(game.messageBox.getLine(2));
				showTextPage();
				break;
			case 21:
				game.loadText(19);
				game.messageBox.setText(game.messageBox.getLine(0));
				showTextPage();
				break;
			case 22:
				game.loadText(19);
				game.messageBox.setText(game.messageBox.getLine(6));
				showTextPage();
				break;
			case 23:
				game.loadText(19);
				game.messageBox.setText(game.messageBox.getLine(4));
				showTextPage();
				break;
			case 24:
				game.loadText(19);
				game.messageBox.setText(game.messageBox.getLine(11));
				showTextPage();
				break;
			case 25:
				game.loadText(19);
				game.messageBox.setText(game.messageBox.getLine(3));
				showTextPage();
				break;
			// Modes 26, 30 and 31 use the tall panel with soft keys. These are the messages whose
			// confirm sends a request in handleKey.
			case 26:
				game.loadText(19);
				game.messageBox.setText(game.messageBox.getLine(1));
				showTextPage();
				pageOffset = 0;
				panelWidth = 240;
				game.uiController.showNextArrow = false;
				game.uiController.showSoftKeys = true;
				// The taller panel holds 10 font heights. With h = 16, visibleRows is (160 - 16 -
				// 5) / 16 = 8 and panelTop is 80.
				panelHeight = CanvasHelper.font.getHeight() * 10;
				game.uiController.visibleRows = (panelHeight - CanvasHelper.font.getHeight() - 5) / CanvasHelper.font.getHeight();
				panelTop = 160 - panelHeight / 2;
				break;
			case 27:
				if (game.messageBox == null) {
					game.messageBox = new StringUtil();
				}
				game.uiController.showNextArrow = false;
				game.messageBox.setText("\u53d1\u9001\u4e2d...");
				showTextPage();
				break;
			case 28:
				if (game.messageBox == null) {
					game.messageBox = new StringUtil();
				}
				game.messageBox.setText("\u53d1\u9001\u6210\u529f\uff01");
				showTextPage();
				break;
			case 29:
				if (game.messageBox == null) {
					game.messageBox = new StringUtil();
				}
				game.messageBox.setText("\u53d1\u9001\u5931\u8d25\uff01");
				showTextPage();
				break;
			case 30:
				game.loadText(19);
				game.messageBox.setText(game.messageBox.getLine(7));
				showTextPage();
				pageOffset = 0;
				panelWidth = 240;
				game.uiController.showNextArrow = false;
				game.uiController.showSoftKeys = true;
				panelHeight = CanvasHelper.font.getHeight() * 10;
				game.uiController.visibleRows = (panelHeight - CanvasHelper.font.getHeight() - 5) / CanvasHelper.font.getHeight();
				panelTop = 160 - panelHeight / 2;
				break;
			case 31:
				game.loadText(19);
				game.messageBox.setText(game.messageBox.getLine(8));
				showTextPage();
				game.uiController.showNextArrow = false;
				game.uiController.showSoftKeys = true;
				pageOffset = 0;
				panelWidth = 240;
				panelHeight = CanvasHelper.font.getHeight() * 10;
				game.uiController.visibleRows = (panelHeight - CanvasHelper.font.getHeight() - 5) / CanvasHelper.font.getHeight();
				panelTop = 160 - panelHeight / 2;
				break;
			case 32:
				if (game.messageBox == null) {
					game.messageBox = new StringUtil();
				}
				game.messageBox.setText("\u6b64\u529f\u80fd\u5df2\u6fc0\u6d3b");
				showTextPage();
				break;
			case 33:
				if (game.messageBox == null) {
					game.messageBox = new StringUtil();
				}
				game.messageBox.setText("\u611f\u8c22\u60a8\u6fc0\u6d3b\u6e38\u620f\uff0c\u60a8\u5df2\u5f97\u5230\u5c0f\u9524\u00d710\uff0c\u53ef\u5728\u8fbe\u4eba\u6a21\u5f0f\u4e2d\u4f7f\u7528");
				showTextPage();
				break;
			case 34:
				if (game.messageBox == null) {
					game.messageBox = new StringUtil();
				}
				game.messageBox.setText("\u65e0\u9650\u9053\u5177\u529f\u80fd\u5df2\u5f00\u542f");
				showTextPage();
				break;
			case 35:
				if (game.messageBox == null) {
					game.messageBox = new StringUtil();
				}
				game.messageBox.setText("\u65e0\u9650\u5c0f\u9524\u529f\u80fd\u5df2\u5f00\u542f");
				showTextPage();
				break;
			case 37:
				game.loadText(19);
				game.messageBox.setText(game.messageBox.getLine(9));
				showTextPage();
				break;
			case 38:
				game.uiController.showNextArrow = false;
				game.uiController.showSoftKeys = true;
				game.loadText(19);
				game.messageBox.setText(game.messageBox.getLine(10));
				showTextPage();
				break;
			// Modes 39 to 45 take one line each from resource -2 and show the next arrow.
			case 39:
				game.uiController.showNextArrow = true;
				game.loadText(-2);
				game.messageBox.setText(game.messageBox.getLine(0));
				showTextPage();
				break;
			case 40:
				game.uiController.showNextArrow = true;
				game.loadText(-2);
				game.messageBox.setText(game.messageBox.getLine(3));
				showTextPage();
				break;
			case 41:
				game.uiController.showNextArrow = true;
				game.loadText(-2);
				game.messageBox.setText(game.messageBox.getLine(5));
				showTextPage();
				break;
			case 42:
				game.uiController.showNextArrow = true;
				game.loadText(-2);
				game.messageBox.setText(game.messageBox.getLine(4));
				showTextPage();
				break;
			case 43:
				game.uiController.showNextArrow = true;
				game.loadText(-2);
				game.messageBox.setText(game.messageBox.getLine(1));
				showTextPage();
				break;
			case 44:
				game.uiController.showNextArrow = true;
				game.loadText(-2);
				game.messageBox.setText(game.messageBox.getLine(2));
				showTextPage();
				break;
			case 45:
				game.uiController.showNextArrow = true;
				game.loadText(-2);
				game.messageBox.setText(game.messageBox.getLine(6));
				showTextPage();
				break;
			default:
				break;
		}
		// This is applied after every case, so it overrides any showSoftKeys set above.
		if (game.confirmDisabled) {
			game.uiController.showSoftKeys = false;
		}
	}
	/**
	 * Fixes the panel at width 230 and height 6h + 10, so text is wrapped to 220 pixels. listSize
	 * is then taken from the wrapped line count.
	 */
	private void showTextPage() {
		game.uiController.listTopIdx = 0;
		game.uiController.panelY = 0;
		game.uiController.panelW = 230;
		game.uiController.panelH = CanvasHelper.font.getHeight() * 6 + 10;
		// Wrapping is skipped only when tutorialPage is 2 and the screen is 3 or 23 or the state
		// is 35, because && binds tighter than ||. In every other case the text is re-wrapped to
		// panelW - 10.
		if (GameCanvas.currentScreen != 3 && game.gameScene.state != 35 && GameCanvas.currentScreen != 23 || GameScreen.tutorialPage != 2) {
			game.messageBox.wrap(game.uiController.panelW - 10, '\n');
		}
		game.uiController.listSize = game.messageBox.lineCount;
		final int height = CanvasHelper.font.getHeight();
		// With panelH = 6h + 10 this is (6h + 10 - h - 10) / h, so it is always 5 lines per
		// page whatever the font height h is.
		game.uiController.visibleRows = (game.uiController.panelH - height - 10) / CanvasHelper.font.getHeight();
		System.out.println(new StringBuffer().append(game.uiController.visibleRows).append("=\u6bcf\u9875\u884c\u6570").toString());
	}
	/**
	 * Draws what lies under a dialog or menu: the board for the board modes (and 15), the minigame
	 * for mode 11, and nothing for any other mode.
	 */
	private void drawStage(final Graphics graphics) {
		switch(mode) {
				case 8:
				case 9:
				case 10:
				case 12:
				case 13:
				case 14:
				case 15: {
					board.draw(graphics);
					return;
				}
				case 11: {
					minigame.draw(graphics);
					break;
				}
				default:
					break;
		}
	}
	/**
	 * Called from render in states 5, 6 and 26. With a message open, keys go to handleKey.
	 * Otherwise a confirm in state 26 queues the score screen (27) and stops the dialog. In states
	 * 6 and 5 it only switches the dialog to animation 8 or 7 from its first frame, without
	 * changing state.
	 */
	private void handleDialogKeys() {
		if (this.inMenu) {
			this.handleKey();
			return;
		}
		switch(CanvasHelper.keyCode) {
				default:
					break;
				case -6:
				case -5:
				case 53: {
				    switch(this.state) {
				        default:
				            return;
				        case 26: {
				            this.dialog.frameIndex = 0;
				            this.game.gameScene.queueState(27);
				            this.dialog.running = false;
				            return;
				        }
				        case 6: {
				            System.out.println("\u5931\u8d25\u540e\u6309\u952e");
				            this.dialog.frameIndex = 0;
				            this.dialog.animId = 8;
				            return;
				        }
				        case 5: {
				            this.dialog.frameIndex = 0;
				            this.dialog.animId = 7;
				            return;
				        }
				    }
				}
		}
	}
	/**
	 * Builds the array once and fills only empty slots, so sprites that are still running keep
	 * playing.
	 */
	public final void initPool() {
		if (this.pool == null) {
			this.pool = new CartoonScreen[20];
		}
		for (int i = 0; i < 20; ++i) {
			if (this.pool[i] == null) {
				this.pool[i] = new CartoonScreen(this.game);
			}
		}
	}
	/**
	 * Runs each frame in state 11. It first applies a pending push, then advances the slide, then
	 * moves an actor on animation 3 and tests it against the target.
	 */
	public final void updateActor() {
		if (this.actor != null) {
			this.actor.update();
			if (this.hitFlag) {
				this.target.x += this.moveStep;
				this.hitFlag = false;
				// A target already in state 9 keeps that state. Any other target is set to state 6
				// for the push.
				if (this.target.state != 9) {
					this.target.setState(6);
				}
				this.sliding = true;
			}
			if (this.sliding) {
				++this.slideStep;
				// During the slide the target moves 1 pixel per frame, for at most 9 frames. It
				// stops early after slideLimit pixels and never passes mascot.x + pushLimit. With the
				// defaults the total push is at most 10 + 4 = 14 pixels.
				if (this.slideStep < 10) {
					if (this.target.x < this.mascot.x + this.board.pushLimit) {
						++this.slideTick;
						++this.target.x;
						if (this.slideTick == this.slideLimit) {
							this.slideStep = 10;
							this.slideTick = 0;
						}
					}
				}
				else {
					this.slideTick = 0;
					this.slideStep = 0;
					this.target.setState(1);
					this.sliding = false;
				}
			}
			if (actor.running) {
				switch(actor.animId) {
						case 3: {
							final RoleSprite other = CartoonScreen.game.gameScene.target;
							final int otherX = other.x;
							final int otherY = other.y;
							final int otherWidth = other.width;
							final int otherHeight = other.height;
							final int x = actor.targetX;
							final int y = actor.targetY;
							final int width = actor.frameWidth;
							final int height = actor.frameHeight;
							boolean collision = false;
							// A hit means the top-left corner of either rectangle lies inside the
							// other, with edges counting. A target at (100, 50) and an actor at
							// (90, 40) with a 20x20 frame give 100 in [90, 110] and 50 in [40,
							// 60], so it is a hit.
							if (otherX >= x && otherX <= x + width && otherY >= y && otherY <= y + height) {
								collision = true;
							}
							if (x >= otherX && x <= otherX + otherWidth && y >= otherY && y <= otherY + otherHeight) {
								collision = true;
							}
							if (!collision) {
								// Without a hit, the actor moves offsetX pixels per frame and any
								// pending push is cancelled.
								actor.targetX += actor.offsetX;
								CartoonScreen.game.gameScene.hitFlag = false;
								return;
							}
							// On a hit, the actor returns to the mascot and hides. hitFlag is then
							// consumed by the push at the top of this method on the next frame.
							actor.targetX = CartoonScreen.game.gameScene.mascot.x;
							CartoonScreen.game.gameScene.hitFlag = true;
							actor.running = false;
							break;
						}
						default:
							break;
				}
			}
		}
	}
	/**
	 * Takes the first sprite that is not running, toggles it and places it. If all 20 are running,
	 * nothing is spawned.
	 */
	private void spawnFromPool(final int animation, final int x, final int y) {
		for (int j = 0; j < this.pool.length; ++j) {
			if (this.pool[j] != null && !this.pool[j].running) {
				this.pool[j].toggle();
				this.pool[j].setPosition(x, y);
				this.pool[j].setAnimation(animation);
				return;
			}
		}
	}
	/**
	 * Creates the board if it is missing, shows a mode's tutorial the first time that mode is
	 * drawn, and then draws the board or minigame.
	 */
	private void drawBoard(final Graphics graphics) {
		if (this.board == null) {
			this.board = new Board(this.game);
		}
		switch(this.mode) {
				case 8:
					// Each mode's first-time flag is set and saved immediately, so the tutorialOpen and
					// tutorialPage setup runs once per stored flag set. Modes 9, 10 and 14 have no
					// such flag.
					if (!this.flags[3]) {
						this.flags[3] = true;
						this.tutorialOpen = true;
						GameScreen.tutorialPage = 1;
						this.saveFlags();
						break;
					}
					break;
				case 11:
					if (!this.flags[1]) {
						this.flags[1] = true;
						this.tutorialOpen = true;
						GameScreen.tutorialPage = 2;
						this.saveFlags();
						break;
					}
					break;
				case 12:
					if (!this.flags[0]) {
						this.flags[0] = true;
						GameScreen.tutorialPage = 1;
						this.tutorialOpen = true;
						this.saveFlags();
						break;
					}
					break;
				case 13:
					if (!this.flags[2]) {
						this.flags[2] = true;
						this.tutorialOpen = true;
						GameScreen.tutorialPage = 1;
						this.saveFlags();
						break;
					}
					break;
		}
		switch(this.mode) {
				case 11: {
					minigame.draw(graphics);
					break;
				}
				case 8:
					// board.prepare() runs while boardPrepared is clear. boardPrepared is cleared when leaving
					// state 1 and by the -7 key.
					if (!this.boardPrepared) {
						this.boardPrepared = true;
						board.prepare();
					}
					board.draw(graphics);
					break;
				case 10:
					if (!this.boardPrepared) {
						this.boardPrepared = true;
						board.prepare();
					}
					board.draw(graphics);
					break;
				case 12:
					if (!this.boardPrepared) {
						this.boardPrepared = true;
						board.prepare();
					}
					board.draw(graphics);
					break;
				case 14:
					if (!this.boardPrepared) {
						this.boardPrepared = true;
						board.prepare();
					}
					board.draw(graphics);
					break;
				case 13:
					if (!this.boardPrepared) {
						this.boardPrepared = true;
						board.prepare();
					}
					board.draw(graphics);
					break;
				case 9:
					if (!this.boardPrepared) {
						this.boardPrepared = true;
						board.prepare();
					}
					board.draw(graphics);
					break;
		}
	}
	/**
	 * 0 reads as false, and every other stored value, including 1, reads as true.
	 */
	private static boolean isOn(final int n) {
		boolean b = true;
		switch(n) {
				case 0:
					b = false;
					break;
				case 1:
					b = true;
					break;
				default:
					break;
		}
		return b;
	}
	/**
	 * Writes six tip flags as single bytes at 49 through 129, 16 apart, seven indexed flags from
	 * 145, and game.dialog at 257. It commits once at the end. loadState reads the same offsets
	 * back.
	 */
	public final void saveState() {
		byte b;
		if (game.menuTipShown) {
			b = 1;
		}
		else {
			b = 0;
		}
		CanvasHelper.writeByte(b, 49);
		byte b2;
		if (game.modeTipShown) {
			b2 = 1;
		}
		else {
			b2 = 0;
		}
		CanvasHelper.writeByte(b2, 65);
		byte b3;
		if (game.stageTipShown) {
			b3 = 1;
		}
		else {
			b3 = 0;
		}
		CanvasHelper.writeByte(b3, 81);
		byte b4;
		if (game.miniGameTipShown) {
			b4 = 1;
		}
		else {
			b4 = 0;
		}
		CanvasHelper.writeByte(b4, 97);
		byte b5;
		if (game.creativeTipShown) {
			b5 = 1;
		}
		else {
			b5 = 0;
		}
		CanvasHelper.writeByte(b5, 113);
		byte b6;
		if (game.editorTipShown) {
			b6 = 1;
		}
		else {
			b6 = 0;
		}
		CanvasHelper.writeByte(b6, 129);
		for (int i = 0; i < 7; ++i) {
			int b7;
			if (game.flagArray[i]) {
				b7 = 1;
			}
			else {
				b7 = 0;
			}
			CanvasHelper.writeIndexed(b7, 145, i);
		}
		byte b8;
		if (game.dialog) {
			b8 = 1;
		}
		else {
			b8 = 0;
		}
		CanvasHelper.writeByte(b8, 257);
		CanvasHelper.commit();
	}
	public final void loadState() {
		game.menuTipShown = isOn(CanvasHelper.readByte(49));
		game.modeTipShown = isOn(CanvasHelper.readByte(65));
		game.stageTipShown = isOn(CanvasHelper.readByte(81));
		game.miniGameTipShown = isOn(CanvasHelper.readByte(97));
		game.creativeTipShown = isOn(CanvasHelper.readByte(113));
		game.editorTipShown = isOn(CanvasHelper.readByte(129));
		for (int i = 0; i < 7; ++i) {
			game.flagArray[i] = isOn(CanvasHelper.readIndexed(145, i));
		}
		game.dialog = isOn(CanvasHelper.readByte(257));
	}
	public final void saveSettings() {
		// Volume and skin are stored as single bytes, so only values within the byte range read
		// back unchanged.
		CanvasHelper.writeByte((byte) game.uiController.volumeStep, 3473);
		CanvasHelper.writeByte((byte) game.uiController.selectedSkin, 3489);
		CanvasHelper.commit();
	}
	public final void loadSettings() {
		game.uiController.volumeStep = CanvasHelper.readByte(3473);
		System.out.println(new StringBuffer().append(game.uiController.volumeStep).append("=\u97f3\u91cf").toString());
		game.uiController.selectedSkin = CanvasHelper.readByte(3489);
	}
	/**
	 * The hammer count is cast to one byte, so it reads back unchanged only within the byte range:
	 * 130 would be stored as -126. The grant flag at 3729 is written with it.
	 */
	public final void saveHammer() {
		byte n;
		if (hammersGranted) {
			n = 1;
		}
		else {
			n = 0;
		}
		CanvasHelper.writeByte(n, 3729);
		CanvasHelper.writeByte((byte) game.uiController.money, 3505);
		CanvasHelper.commit();
	}
	/**
	 * On the first load, when the grant flag is off, five hammers are added to the stored count
	 * and the flag is saved. Later loads keep the count as stored.
	 */
	public final void loadHammer() {
		hammersGranted = isOn(CanvasHelper.readByte(3729));
		game.uiController.money = CanvasHelper.readByte(3505);
		if (!hammersGranted) {
			System.out.println("\u9524\u5b50\u521d\u59cb\u531655555");
			game.uiController.money = game.uiController.money + 5;
			this.hammersGranted = true;
			this.saveHammer();
		}
	}
	/**
	 * Of the 100 indexes, only the selected slot is written, at page * rows * columns +
	 * selectedSlot. Page 1 with 3 rows, 4 columns and slot 2 gives 14. Mode 9 uses block 1873 and
	 * stage byte 3537, mode 8 uses 273 and 3521, and other modes only commit.
	 */
	public final void saveStage() {
		switch(mode) {
				case 9: {
					for (int i = 0; i < 100; ++i) {
						final int stage = game.uiController.selectedSlot;
						final int page = game.uiController.page;
						final int rows = game.uiController.gridRows;
						final int columns = game.uiController.gridCols;
						if (page * rows * columns + stage == i) {
							CanvasHelper.writeIndexed(game.uiController.stageBest[i], 1873, i);
						}
					}
					CanvasHelper.writeByte((byte) game.uiController.stage, 3537);
					CanvasHelper.commit();
					break;
				}
				case 8: {
					for (int i = 0; i < 100; ++i) {
						final int stage = game.uiController.selectedSlot;
						final int page = game.uiController.page;
						final int rows = game.uiController.gridRows;
						final int columns = game.uiController.gridCols;
						if (page * rows * columns + stage == i) {
							CanvasHelper.writeIndexed(game.uiController.stageBest[i], 273, i);
						}
					}
					CanvasHelper.writeByte((byte) game.uiController.stage, 3521);
					CanvasHelper.commit();
					break;
				}
				default:
					break;
		}
		CanvasHelper.commit();
	}
	public final void loadStage() {
		switch(mode) {
				case 9: {
					// All 100 records are read, so stageBest must hold at least 100 entries.
					for (int i = 0; i < 100; ++i) {
						game.uiController.stageBest[i] = CanvasHelper.readIndexed(1873, i);
					}
					game.uiController.stage = CanvasHelper.readByte(3537);
					break;
				}
				// Mode 8 reads its own block at 273 and its stage byte at 3521, apart from mode
				// 9's records.
				case 8: {
					for (int i = 0; i < 100; ++i) {
						game.uiController.stageBest[i] = CanvasHelper.readIndexed(273, i);
					}
					game.uiController.stage = CanvasHelper.readByte(3521);
					break;
				}
				default:
					break;
		}
	}
	/**
	 * Writes all eight flags at 3569 and commits. drawBoard calls this right after setting a
	 * first-time flag.
	 */
	public final void saveFlags() {
		for (int i = 0; i < 8; ++i) {
			int b;
			if (flags[i]) {
				b = 1;
			}
			else {
				b = 0;
			}
			CanvasHelper.writeIndexed(b, 3569, i);
		}
		CanvasHelper.commit();
	}
	public final void loadFlags() {
		int i = 0;
		while (i < 8) {
			flags[i] = isOn(CanvasHelper.readIndexed(3569, i));
			++i;
		}
	}
	public final void saveRewardFlags() {
		int i = 0;
		// Two flags are stored at 3697 and loaded by loadRewardFlags.
		while (i < 2) {
			int b;
			if (rewardFlags[i]) {
				b = 1;
			}
			else {
				b = 0;
			}
			CanvasHelper.writeIndexed(b, 3697, i);
			++i;
		}
		CanvasHelper.commit();
	}
	public final void loadRewardFlags() {
		int i = 0;
		while (i < 2) {
			rewardFlags[i] = isOn(CanvasHelper.readIndexed(3697, i));
			++i;
		}
	}
	public final void saveDate() {
		System.out.println(new StringBuffer().append(GameScreen2.today).append("=\u5f53\u524d\u65e5\u671f").toString());
		// The value is read back only to print it. GameScreen2.lastDay is set by loadDate.
		CanvasHelper.writeIndexed(GameScreen2.today, 3748, 0);
		CanvasHelper.commit();
		System.out.println(new StringBuffer().append(CanvasHelper.readIndexed(3748, 0)).append("=\u5f53\u524d\u65e5\u671f1").toString());
	}
	/**
	 * Fills GameScreen2.lastDay with the day that saveDate stored, at slot 0 of 3748.
	 */
	public final void loadDate() {
		GameScreen2.lastDay = CanvasHelper.readIndexed(3748, 0);
	}
	/**
	 * Stores flags N through T as single bytes at 3809 to 3905, 16 apart, and the counter as one
	 * byte at 3921, then commits. loadPrefs reads the same offsets, so the counter survives only
	 * within the byte range.
	 */
	public final void savePrefs() {
		final boolean n = game.flagN;
		byte b;
		if (n) {
			b = 1;
		}
		else {
			b = 0;
		}
		CanvasHelper.writeByte(b, 3809);
		final boolean o = game.flagO;
		byte b2;
		if (o) {
			b2 = 1;
		}
		else {
			b2 = 0;
		}
		CanvasHelper.writeByte(b2, 3825);
		final boolean p = game.flagP;
		byte b3;
		if (p) {
			b3 = 1;
		}
		else {
			b3 = 0;
		}
		CanvasHelper.writeByte(b3, 3841);
		final boolean q = game.flagQ;
		byte b4;
		if (q) {
			b4 = 1;
		}
		else {
			b4 = 0;
		}
		CanvasHelper.writeByte(b4, 3857);
		final boolean r = game.flagR;
		byte b5;
		if (r) {
			b5 = 1;
		}
		else {
			b5 = 0;
		}
		CanvasHelper.writeByte(b5, 3873);
		final boolean s = game.flagS;
		byte b6;
		if (s) {
			b6 = 1;
		}
		else {
			b6 = 0;
		}
		CanvasHelper.writeByte(b6, 3889);
		final boolean t = game.flagT;
		byte b7;
		if (t) {
			b7 = 1;
		}
		else {
			b7 = 0;
		}
		CanvasHelper.writeByte(b7, 3905);
		final int u = game.counter;
		final int n2 = 3921;
		CanvasHelper.writeByte((byte) u, n2);
		CanvasHelper.commit();
	}
	public final void loadPrefs() {
		final int b = CanvasHelper.readByte(3809);
		final boolean on = isOn(b);
		game.flagN = on;
		final int b2 = CanvasHelper.readByte(3825);
		final boolean on2 = isOn(b2);
		game.flagO = on2;
		final int b3 = CanvasHelper.readByte(3841);
		final boolean on3 = isOn(b3);
		game.flagP = on3;
		final int b4 = CanvasHelper.readByte(3857);
		final boolean on4 = isOn(b4);
		game.flagQ = on4;
		final int b5 = CanvasHelper.readByte(3873);
		final boolean on5 = isOn(b5);
		game.flagR = on5;
		final int b6 = CanvasHelper.readByte(3889);
		final boolean on6 = isOn(b6);
		game.flagS = on6;
		final int b7 = CanvasHelper.readByte(3905);
		final boolean on7 = isOn(b7);
		game.flagT = on7;
		final int b8 = 3921;
		final int value = CanvasHelper.readByte(b8);
		game.counter = value;
	}
	/**
	 * The score is kept as one indexed record at 4004, slot 0, and loadScore reads it back from
	 * there.
	 */
	public final void saveScore() {
		CanvasHelper.writeIndexed(score, 4004, 0);
		CanvasHelper.commit();
	}
	public final void loadScore() {
		this.score = CanvasHelper.readIndexed(4004, 0);
	}
}
