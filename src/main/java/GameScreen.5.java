import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameBase {
	public int stepSize = 4;
	public static int[] levelRates;
	public static int[] levelSpeeds;
	public static int[] levelOffsets;
	public static byte[][][][] cellFlags;
	public static byte[][][][] cellTextIds;
	public static String cellText = "";
	public static String[] cellNames;
	public static byte levelState = 0;
	public static int scoreCount = 0;
	public static int cellIndex = 0;
	public static int attackTimer = 0;
	public static int[] cursorStack;
	public static int frameCounter = 0;
	public static int frameCounter2 = 0;
	public static int fallSpeed = 0;
	public static int jumpBase = 0;
	public static boolean flipFlag = false;
	public static int jumpTicks = 0;
	public static int hoveredCell = 0;
	public static int dragStart = 0;
	public static int dragOffset = 0;
	public static int cameraZoom = 0;
	public static int pauseTimer = 0;
	public static int phase = 0;
	public static int menuMode = 0;
	public static int mode2 = 0;
	public static int stage = 0;
	public static boolean dirty = false;
	public static int lastChapter = -1;
	public static boolean hintsEnabled = true;
	public static int pendingAction = 0;
	public static boolean canBreakTile = false;
	public static int nextLevel = 0;
	public static int lastLevel = 0;
	public static int lastBonus = 0;
	public static int elapsedSeconds = 0;
	public static int bestTime = 0;
	public static int bestBonus = 0;
	public static int bestTime2 = 3600;
	public static int bestBonus2 = 0;
	public static int drawX = 0;
	public static int bonusScore = 0;
	public static int extraBonus = 0;
	public static boolean fadeDone;
	public static int bestLevel = -1;
	public static int[] itemXs;
	public static int[] collectedIds;
	public static int activeCount = 0;
	// Which of the exit cells is restored once the exit sequence ends.
	public static int exitIndex = 0;
	public static int[][] exitCells;
	public static boolean exitOpened = false;
	public static boolean exitsInitialized = false;
	public static boolean exitRequested = false;
	public static boolean bonusUnlocked = false;
	public static boolean facingRight = true;
	public static int cursorX2 = 0;
	public static int stepIndex = 0;
	public static int animFrame2 = 0;
	public static int driveCount;
	public static int driveAnimMode = 0;
	public static int bestScore = 0;
	public static int transitionTimer = 0;
	public static int state = 0;
	public static int animFrame = 0;
	public static boolean pushBlocked = false;
	public static boolean hitPending2 = false;
	public static int cursorX = 0;
	public static int cursorY = 0;
	public static int pendingKey = 0;
	public static boolean blinkOn = false;
	public static int blinkTimer = 0;
	public static boolean isExitRequested = false;
	public static int currentLevel = 0;
	public static boolean isStarted = false;
	public static int tweenTimer;
	public static int[] selectTargets;
	public static int[] bestTimes2;
	public static int[] rotation;
	public static boolean blinkOn3 = false;
	public static int hitTimer = 0;
	public static int blinkInterval = 0;
	public static int blinkMessageId = 0;
	public static int introTimer = 0;
	public static boolean eventPending = false;
	public static int dashCount = 0;
	public static int eventKind = 0;
	public static int eventFrame = 0;
	public static boolean exitDone = false;
	public static boolean actionLocked = false;
	public static boolean gameOver = false;

	private static void drawMessage(Graphics graphics) {
		if (GameBase.messagesHidden) {
			return;
		}
		attackTimer = TextRenderer.drawText(cellText, frameCounter2, 4, 10,
				GameBase.screenWidth - 8, (GameBase.panelHeight * GameBase.screenHeight / 100 >> 10) - 20,
				graphics, 4, 1, 1, -1);
		if (attackTimer >= levelState && cellIndex >= cellFlags[mode2][stage][scoreCount].length - 1) {
			TextRenderer
					.drawLabel(
							141,
							4,
							GameBase.screenHeight - TextRenderer.fontHeight(1) - 4,
							graphics, 36, 1);
		} else {
			GameBase.sprites.drawStretched(12, GameBase.frameTick, GameBase.screenWidth,
					GameBase.panelHeight * GameBase.screenHeight / 100 >> 10, 0, graphics);
			TextRenderer
					.drawLabel(
							119,
							4,
							GameBase.screenHeight - TextRenderer.fontHeight(1) - 4,
							graphics, 36, 1);
			TextRenderer
					.drawLabel(
							81,
							GameBase.screenWidth - 4,
							GameBase.screenHeight - TextRenderer.fontHeight(1) - 4,
							graphics, 40, 1);
		}
		if (mode2 == 1 || mode2 == 0) {
			if (stage == 0) {
				if (scoreCount == 1) {
					final int i = GameBase.screenHeight >> 1;
					GameBase.sprites.drawFrame(9, 0, GameBase.screenWidth >> 1, i, graphics);
					GameBase.sprites.drawFrame(GameBase.frameTick / 4 % 8, 0, (GameBase.screenWidth >> 1) + 22, i + 8, graphics);
				}
			} else if (stage == 5) {
				if (scoreCount == 2) {
					final int i = GameBase.screenHeight - (GameBase.panelBottom * GameBase.screenHeight / 100 >> 10);
					GameBase.sprites.drawFrame(17, GameBase.frameTick, GameBase.screenWidth >> 1, i, graphics);
				}
			}
		}
	}

	public static void keyPressed(final int keyCode) {
		if (phase == 2) {
			return;
		}
		GameBase.releasedKey = 0;
		if (keyCode == 305) {
			switch (phase) {
				case 3:
				case 5:
					pendingKey = keyCode;
					return;
				case 1:
					if (menuMode == 1 || menuMode == 2 || menuMode == 3
							|| menuMode == 6 || menuMode == 5) {
						pendingKey = keyCode;
						return;
					}
					break;
			}
			MainCanvas.menuIndex = 0;
			MainCanvas.menuOpen = true;
			MainCanvas.showMenu(MainCanvas.pauseMenu, null, 0);
			return;
		}
		GameBase.pressedKey = keyCode;
	}

	public static void keyReleased(final int keyCode) {
		if (phase == 2) {
			return;
		}
		GameBase.releasedKey = keyCode;
		GameBase.pressedKey = 0;
		if (keyCode == 49 || keyCode == 51 || keyCode == 55 || keyCode == 57) {
			if (keyCode == pendingKey) {
				pendingKey ^= pendingKey;
			}
		}
	}

	private void update2() {
		processAction();
	}


	private void processAction() {
		int key;
		switch (GameBase.pressedKey) {
			case 49:
				if (GameBase.midlet.mainCanvas.debugKeys) {
					if (phase != 1 && mode2 != 3) {
						startMode(3);
						return;
					}
				}
				key = 49;
				pendingKey = key;
				break;
			case 299:
				key = 299;
				pendingKey = key;
				break;

			case 302:
				key = 302;
				pendingKey = key;
				break;
			case 301:
				key = 301;
				pendingKey = key;
				break;
			case 42:
				break;
			case 48:
				// FALL THROUGH
			case 35:
				break;
			case 304:
				key = 304;
				pendingKey = key;
				break;
			case 300:
				key = 300;
				pendingKey = key;
				break;
			case 303:
				key = 303;
				pendingKey = key;
				break;
			case 51:
				key = 51;
				pendingKey = key;
				break;
			case 57:
				key = 57;
				pendingKey = key;
				break;
			case 55:
				key = 55;
				pendingKey = key;
				break;
			default:
				return;
		}
		GameBase.pressedKey = 0;
	}


	private void updateTransition() {
		if (isStarted) {
			switch (pendingKey) {
				case 299:
				case 304:
					pendingKey ^= pendingKey;
					animFrame = currentLevel;
					MainCanvas.prepareLevel();
					startLevel(mode2, stage);
					break;
				case 302:
				case 303:
					if (pendingKey == 302) {
						if (--currentLevel < 0) {
							currentLevel = 3;
						}
					} else if (++currentLevel > 3) {
						currentLevel = 0;
					}
					tweenTimer = 50;
					isStarted = false;
					selectTargets[0] = levelOffsets[currentLevel] * 20 << 10;
					selectTargets[1] = levelRates[currentLevel] * 20 << 10;
					selectTargets[2] = levelSpeeds[currentLevel] * 20 << 10;
					rotation[0] = (selectTargets[0] - bestTimes2[0]) / 50;
					rotation[1] = (selectTargets[1] - bestTimes2[1]) / 50;
					rotation[2] = (selectTargets[2] - bestTimes2[2]) / 50;
					break;
				case 305:
					MainCanvas.menuOpen = false;
					MainCanvas.menuChanged = false;
					if (MainCanvas.menuResource == null) {
						phase = 2;
						gameOver = true;
						MainCanvas.loadProgress ^= MainCanvas.loadProgress;
						((Canvas) GameBase.midlet.mainCanvas).repaint();
						((Canvas) GameBase.midlet.mainCanvas).serviceRepaints();
						MainCanvas.menuResource = GameBase.midlet.mainCanvas.loadResource("/mm", false);
					}
					pendingKey ^= pendingKey;
					MainCanvas.softKeyLeft = false;
					MainCanvas.softKeyRight = false;
					MainCanvas.menuScroll = 0;
					MainCanvas.menuOpen = false;
					lastChapter = mode2;
					if (mode2 == 1) {
						MainCanvas.returnedFromGame = true;
						MainCanvas.refreshMenu = true;
						MainCanvas.menuCursor ^= MainCanvas.menuCursor;
						MainCanvas.showMenu(MainCanvas.mainMenu, null, 0);
					}
					MainCanvas.menuIndex = 0;
					break;
			}
		} else if (tweenTimer > 0) {
			// Step the current values towards their targets, clamping on overshoot.
			tweenTimer -= GameBase.frameDelta;
			for (int i = 0; i < 3; i++) {
				bestTimes2[i] += GameBase.frameDelta * rotation[i];
				if (rotation[i] > 0 && bestTimes2[i] > selectTargets[i]) {
					bestTimes2[i] = selectTargets[i];
				} else if (rotation[i] < 0 && bestTimes2[i] < selectTargets[i]) {
					bestTimes2[i] = selectTargets[i];
				}
			}
		} else {
			tweenTimer ^= tweenTimer;
			isStarted = true;
			bestTimes2[0] = selectTargets[0];
			bestTimes2[1] = selectTargets[1];
			bestTimes2[2] = selectTargets[2];
		}
		GameBase.releasedKey = GameBase.pressedKey;
		GameBase.pressedKey = 0;
		pendingKey ^= pendingKey;
		MainCanvas.softKeyLeft = false;
		MainCanvas.softKeyRight = false;
	}

	private void startMode(final int kind) {
		phase = 1;
		menuMode = kind;
		switch (menuMode) {
			case 1:
				startEnterMode();
				break;
			case 2:
				startPanMode();
				break;
			case 3:
				startRetryMode();
				break;
			case 4:
				focusCursor();
				break;
			case 5:
				startOutroMode();
				break;
			case 6:
				startIntroMode();
				break;
		}
	}

	private void updateMode() {
		switch (menuMode) {
			case 1:
				updateMoveMode();
				break;
			case 2:
				startHaltMode();
				break;
			case 3:
				updateBlinkMode();
				break;
			case 4:
				updateExitMode();
				break;
			case 5:
				updateFadeOutWait();
				break;
			case 6:
				updateFadeInWait();
				break;
		}
	}

	private void focusCursor() {
		GameBase.setPanelTarget(GameBase.panelTop >> 11, GameBase.panelBottom >> 11, cameraZoom);
		GameBase.moveCamera(dragStart, dragOffset, cameraZoom);
	}

	private void startIntroMode() {
		pendingKey ^= pendingKey;
		GameBase.setPanelTarget(50, 50, 80);
		transitionTimer = 80;
		exitDone = false;
	}

	private void startOutroMode() {
		pendingKey ^= pendingKey;
		GameBase.setPanelTarget(50, 50, 80);
		transitionTimer = 80;
		exitDone = false;
	}

	private void startRetryMode() {
		updateProgress();
		pendingKey ^= pendingKey;
		transitionTimer = 0;
		blinkTimer = 50;
		introTimer ^= introTimer;
		isExitRequested = false;
		GameBase.setPanelTarget(50, 50, 80);
	}

	private void startPanMode() {
		pendingKey ^= pendingKey;
		scrollCamera(0, -15, 100);
	}

	private void startEnterMode() {
		pendingKey ^= pendingKey;
		facingRight = flipFlag;
		setCellAnim((byte) (facingRight ? 3 : 2), 0);
		GameBase.setPanelTarget(40, 20, 80);
		enterCell();
	}

	private void enterCell() {
		if ((cellFlags[mode2][stage][scoreCount][cellIndex] & 1) != 0) {
			if (0 != GameBase.cameraX
					|| -20 != GameBase.cameraY) {
				scrollCamera(0, -20, 40);
			}
		} else {
			final int i = (facingRight ? -fallSpeed : fallSpeed) * GameBase.tileWidth;
			final int k = -jumpBase - (GameBase.tileHeight >> 1);
			if (i != GameBase.cameraX || k != GameBase.cameraY) {
				GameBase.moveCamera(i, k, 40);
			}
		}
		attackTimer ^= attackTimer;
		frameCounter2 ^= frameCounter2;
		for (int i = 0; i < cursorStack.length; i++) {
			cursorStack[i] = 0;
		}
		frameCounter ^= frameCounter;
		cellText = TextRenderer.getText(cellTextIds[mode2][stage][scoreCount][cellIndex] + 170);
		if ((cellFlags[mode2][stage][scoreCount][cellIndex] & 4) != 0) {
			cellText += cellNames[cellIndex];
		}
		levelState = (byte) TextRenderer.splitLines(cellText, GameBase.screenWidth - 8, 1, -1, '\n', false).length;
	}

	private void updateMoveMode() {
		if (pendingKey == 0) {
			return;
		}
		if ((pendingKey != 304) && (pendingKey != 305) && (pendingKey != 299)
				&& (pendingKey != 301) && (pendingKey != 300)) {
			pendingKey ^= pendingKey;
			return;
		}
		if (pendingKey == 300) {
			pendingKey ^= pendingKey;
			if (frameCounter2 > 0) {
				attackTimer = (frameCounter2 = cursorStack[--frameCounter]);
				return;
			}
			if (cellIndex > 0) {
				--cellIndex;
				attackTimer = 0;
				enterCell();
			}
			return;
		}
		if (((pendingKey == 304) || (pendingKey == 299)) || (pendingKey == 301)) {
			if (attackTimer < levelState) {
				frameCounter2 = attackTimer;
				cursorStack[++frameCounter] = attackTimer;
				pendingKey ^= pendingKey;
				return;
			}
			if (cellIndex < cellTextIds[mode2][stage][scoreCount].length - 1) {
				cellIndex++;
				enterCell();
				pendingKey ^= pendingKey;
				return;
			}
			if (pendingKey == 301) {
				pendingKey ^= pendingKey;
				return;
			}
		}
		pendingKey ^= pendingKey;
		if ((mode2 == 1)
				|| (mode2 == 0)) {
			if (!actionLocked) {
				if (mode2 == 1) {
					if (runScriptStep()) {
						return;
					}
				}
				if (bestLevel == itemXs.length) {
					startMode(3);
					return;
				}
			}
		}
		actionLocked = true;
		returnToIdle();
	}

	private void startHaltMode() {
		if (pendingKey == 0) {
			return;
		}
		pendingKey ^= pendingKey;
		phase = 5;
		GameBase.setPanelTarget(50, 50, 40);
		GameBase.stopScene();
	}

	private void updateFadeInWait() {
		if (!exitDone) {
			if (transitionTimer > 0) {
				transitionTimer -= GameBase.frameDelta;
			} else {
				GameBase.setPanelTarget(0, 0, 80);
				exitDone = true;
			}
		} else {
			if (pendingKey != 0) {
				restartStage(true, false);
			}
		}
	}

	private void updateFadeOutWait() {
		if (!exitDone) {
			if (transitionTimer > 0) {
				transitionTimer -= GameBase.frameDelta;
			} else {
				GameBase.setPanelTarget(0, 0, 80);
				exitDone = true;
			}
		} else {
			if (pendingKey != 0) {
				restartStage(true, false);
			}
		}
	}

	private void updateBlinkMode() {
		if (introTimer > 200) {
			if (blinkTimer <= 0) {
				blinkOn = !blinkOn;
				blinkTimer = 50;
			} else {
				blinkTimer -= GameBase.frameDelta;
			}
		} else {
			blinkOn = true;
		}
		if (transitionTimer >= 0) {
			pendingKey ^= pendingKey;
			transitionTimer -= GameBase.frameDelta;
			return;
		}
		if (pendingKey != 0) {
			pendingKey ^= pendingKey;
			GameBase.pressedKey = 0;
			if (introTimer < 200) {
				GameBase.setPanelTarget(0, 0, 0);
				introTimer = 200;
				return;
			}
			if (dirty && !isExitRequested) {
				isExitRequested = true;
				return;
			}
			switch (mode2) {
				case 1:
					pendingKey ^= pendingKey;
					GameBase.pressedKey = 0;
					if (stage < 8) {
						startLevel(mode2, stage + 1);
					} else if (stage == 8) {
						if (bonusUnlocked) {
							startLevel(mode2, stage + 1);
						} else {
							startMode(5);
						}
					} else {
						startMode(5);
					}
					break;
				case 0:
					if (stage < 2) {
						startLevel(mode2, stage + 1);
					} else {
						startMode(6);
					}
					break;
				case 2:
				case 4:
					pendingKey ^= pendingKey;
					phase = 5;
					GameBase.setPanelTarget(50, 50, 0);
					break;
			}
		}
	}

	private void updateExitMode() {
		if (pauseTimer > 0) {
			pauseTimer -= GameBase.frameDelta;
			if (pendingKey != 0) {
				pendingKey ^= pendingKey;
				pauseTimer ^= pauseTimer;
			}
		} else {
			pendingKey ^= pendingKey;
			if (mode2 == 1 && stage == 2) {
				if (exitOpened) {
					exitRequested = true;
					exitOpened = false;
					pauseTimer = 100;
					GameBase.setPanelTarget(GameBase.panelTop >> 11, GameBase.panelBottom >> 11,
							cameraZoom);
					renderRow(100);
					return;
				} else if (exitRequested) {
					exitRequested = false;
					GameBase.tiles[exitCells[exitIndex][0]][exitCells[exitIndex][1]] = 10;
				}
			}
			GameBase.needsRedraw = true;
			returnToIdle();
		}
	}

	private void returnToIdle() {
		renderRow(100);
		phase = 0;
		state = 0;
		pendingKey ^= pendingKey;
		GameBase.setPanelTarget(0, 0, 50);
	}

	private static void setCellAnim(byte anim, int arg) {
		GameBase.animIds[0] = anim;
		GameBase.animFrames[0] = 0;
		GameBase.animArgs[0] = arg;
	}

	private static void updateSprites() {
		if (GameBase.animEnabled[0]) {
			GameBase.animFrames[0] = (GameBase.actors[0].nextFrame(GameBase.animIds[0], GameBase.animFrames[0],
					GameBase.animArgs[0]));
		}
		if (eventPending) {
			eventFrame++;
			if (eventFrame > 7) {
				eventFrame ^= eventFrame;
			}
		}
	}

	private void handleTouch() {
		final int i = GameBase.objectAt(GameBase.posX[0], GameBase.posY[0]);
		final int j = GameBase.objectAt(GameBase.posX[0], GameBase.posY[0] - GameBase.tileHeight);
		if (state == 39) {
			return;
		}
		if (i > 0) {
			if ((GameBase.objectTypes[i] == 4)
					&& ((mode2 != 0 || GameBase.objectParams[i][3] <= 0))
			) {
				hoveredCell = i;
			} else {
				hoveredCell = -1;
				actionLocked = false;
			}
			if (GameBase.objectTypes[i] == 4
					&& ((state == 3) || (state == 32)
							|| (state == 10) || (state == 7) || (state == 35))) {
				return;
			}
			handleTarget(GameBase.objectAt(GameBase.posX[0], GameBase.posY[0]));
		} else if (j > 0) {
			if ((GameBase.objectTypes[j] == 4)) {
				hoveredCell = j;
			} else {
				hoveredCell = -1;
				actionLocked = false;
			}
			if (GameBase.objectTypes[j] == 8
					|| (GameBase.objectTypes[j] == 4 && ((state == 3) || (state == 32)
							|| (state == 10) || (state == 7) || (state == 35)))) {
				return;
			}
			handleTarget(j);
		} else {
			GameBase.targetObject = -1;
			actionLocked = false;
		}
	}

	public final void onIndexChanged(final int index) {
		switch (GameBase.objectTypes[index]) {
			case 4:
				if (mode2 == 2) {
					return;
				}
				actionLocked = false;
				if (GameBase.objectStates[index] == 1) {
					jumpTicks = GameBase.objectParams[index][3];
					if (((mode2 == 1) || (mode2 == 0))) {
						if (mode2 == 0) {
							if (jumpTicks != 0) {
								if (jumpTicks != bestLevel + 1) {
									GameBase.objectStates[index]--;
									return;
								}
								bestLevel++;
								if (jumpTicks != 0 && jumpTicks == itemXs.length) {
									startJump(false);
									startMode(3);
									return;
								}
								hitTimer = 200;
								blinkInterval = 20;
								blinkOn3 = true;
								blinkMessageId = 100;
								return;
							}
						}
						if ((cellFlags[mode2][stage][GameBase.objectParams[index][1]][0] & 32) != 0) {
							if (!hintsEnabled) {
								GameBase.objectStates[index]--;
								return;
							}
							boolean flag = false;
							for (int i = 0; i < activeCount; i++) {
								if (GameBase.objectParams[index][1] == collectedIds[i]) {
									flag = true;
									collectedIds[i] = -1;
									break;
								}
							}
							if (!flag) {
								actionLocked = true;
								GameBase.objectStates[index]--;
								return;
							}
						}
						if (jumpTicks != 0) {
							if (jumpTicks != bestLevel + 1) {
								GameBase.objectStates[index]--;
								return;
							}
							bestLevel++;
						}
						scoreCount = GameBase.objectParams[index][1];
						cellIndex ^= cellIndex;
						flipFlag = (GameBase.objectParams[index][0] == 0) ? true
								: (GameBase.objectParams[index][0] == 1) ? false : facingRight;
						fallSpeed = GameBase.objectParams[index][2];
						jumpBase = GameBase.objectParams[index][4] * GameBase.tileStep;
						startJump(false);
						if (mode2 == 1
								|| mode2 == 0) {
							resetProgressFlags();
						}
						startMode(1);
					} else if ((mode2 == 4)) {
						if ((jumpTicks != 0) && (jumpTicks == itemXs.length)) {
							startJump(false);
							startMode(3);
						}
					}
					return;
				} else if (GameBase.objectStates[index] == 2) {
					if (hoveredCell != -1) {
						if ((jumpTicks != 0)
								&& (GameBase.objectParams[index][3] >= bestLevel + 1)) {
							hoveredCell = -1;
							actionLocked = false;
							return;
						}
						actionLocked = true;
						GameBase.objectStates[index]--;
						return;
					}
				}
				hoveredCell = -1;
				actionLocked = false;
				return;
			case 7:
				if (mode2 == 2) {
					jumpTicks = GameBase.objectParams[index][0];
					if (jumpTicks == 0) {
						return;
					}
					if (jumpTicks != bestLevel + 1) {
						GameBase.objectStates[index]--;
						return;
					}
					bestLevel++;
					if ((jumpTicks != 0) && (jumpTicks == itemXs.length)) {
						if ((state == 4) || (state == 0) || (state == 5)
								|| (state == 18)) {
							startJump(false);
							startMode(3);
						} else {
							bestLevel--;
							GameBase.objectStates[index]--;
							if (state == 39) {
								return;
							}
							GameBase.targetObject = -1;
						}
						return;
					}
					blinkMessageId = 100;
					hitTimer = 200;
					blinkInterval = 20;
					blinkOn3 = true;
				}
				return;
			case 6:
				if (((GameBase.objectParams[index][2] == 0)
						|| ((GameBase.objectParams[index][2] == 1) && facingRight) || ((GameBase.objectParams[index][2] == 2) && !facingRight))
						&& ((hintsEnabled && (GameBase.objectParams[index][0] != 4))
						|| ((GameBase.objectParams[index][0] == 4) && canBreakTile))) {
					eventPending = true;
					eventKind = GameBase.objectParams[index][0] + 13;
					dashCount = GameBase.objectParams[index][1];
					eventFrame ^= eventFrame;
				}
				return;
			case 8:
				if ((!pushBlocked) && (!hitPending2)) {
					cursorX = GameBase.objectParams[index][facingRight ? 0 : 1];
					cursorY = GameBase.objectParams[index][2];
					if (cursorY == 0) {
						cursorY = 4;
					}
					if (cursorX > 0) {
						hitPending2 = true;
					}
				}
				return;
		}
	}

	private void enterWaypoint(final int index) {
		final short order = GameBase.objectParams[index][3];
		if (jumpTicks != 0 && order > bestLevel + 1) {
			return;
		}
		scoreCount = GameBase.objectParams[index][1];
		cellIndex ^= cellIndex;
		flipFlag =
				(GameBase.objectParams[index][0] == 0) ? true : (GameBase.objectParams[index][0] == 1) ? false
						: facingRight;
		fallSpeed = GameBase.objectParams[index][2];
		jumpBase = GameBase.objectParams[index][4] * GameBase.tileStep;
		startJump(false);
		startMode(1);
	}

	private static void markExitCells() {
		if (stage == 2) {
			for (int i = 0; i < GameBase.objectTypes.length; i++) {
				if (GameBase.objectTypes[i] != 4) {
					continue;
				}
				if (GameBase.objectParams[i][1] == 5
						|| GameBase.objectParams[i][1] == 6
						|| GameBase.objectParams[i][1] == 7) {
					GameBase.objectStates[i] = 2;
					GameBase.objectParams[i][3] = 0;
				}
			}
		}
	}


	private static void initExitCells() {
		if (stage == 2) {
			exitOpened = false;
			fadeDone = false;
			if (!exitsInitialized) {
				exitCells = new int[3][2];
			}
			int i = 0;
			for (int j = 0; j < GameBase.tiles.length; j++) {
				for (int k = 0; k < GameBase.tiles[j].length; k++) {
					if (GameBase.tiles[j][k] != 10) {
						continue;
					}
					GameBase.tiles[j][k] = -1;
					if (!exitsInitialized) {
						switch (i) {
							case 0:
								exitCells[2][0] = j;
								exitCells[2][1] = k;
								break;
							case 1:
								exitCells[0][0] = j;
								exitCells[0][1] = k;
								break;
							case 2:
								exitCells[1][0] = j;
								exitCells[1][1] = k;
								break;
							default:
								break;
						}
						i++;
					}
				}
			}
			exitsInitialized = true;
			for (int j = 0; j < GameBase.objectTypes.length; j++) {
				if (GameBase.objectTypes[j] == 4
						&& (GameBase.objectParams[j][1] == 5
						|| GameBase.objectParams[j][1] == 6
						|| GameBase.objectParams[j][1] == 7)) {
					GameBase.objectStates[j] = 2;
					GameBase.objectParams[j][3] = 0;
				}
				exitIndex = MainCanvas.randomRange(0, 2);
			}
		} else if (stage == 9) {
			fadeDone = false;
		}
	}

}
