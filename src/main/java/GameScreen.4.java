import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameBase {
	public int fallSpeed = 4;
	public static int[][] levelTiles = null; 
 
	public static int frameCounter = 0;

	public static int frameCounter2 = 0; 

	public static int animFrame2 = 0;
	public static int stepIndex = 0;
	public static int jumpTicks = 0;
	public static int hoveredCell = 0; 

	public static int cursorX2 = 0;  
	public static int mode = 0;
	public static int cameraZoom = 0; 
	public static int phase = 0;
	public static int menuMode = 0;
	public static int mode2 = 0;
	public static int stage = 0;
	public static boolean crossed = false; 

	public static boolean blinking = false; 
	public static boolean flagDirtyRowB = false; 	
	public static boolean flagDirtyColC = false;

	public static int drawObjects = 0;
	public static int messageRow = 0;  
	public static int[][] levelIndex =null;	
	public static int lastBonus = 0;
	public static int elapsedSeconds = 0;
	public static int bestTime = 0;
	public static long elapsedTicks = 0L;
	public static long cycleBudget = 0L;
	public static int bonusScore = 0;
	public static int extraBonus = 0;
	public static int aimSector = 0; 
	public static boolean fadeDone = false;
	public static int bestLevel = -1; 
	public static int[] itemXs = null;
	public static int[] itemYs = null; 

	public static boolean facingRight = true;
	public static int dragY = 0;
	public static int dragOffset = 0;
	public static int countdown = 0; 
	public static int state = 0;
	public static int barMinPercent = 0;
	public static int barMaxPercent = 0;
	public static int barMarkerPos = 0; 
	public static int currentPos = 0;
	public static int comboTimer = 0;
	public static boolean falling2 = false;
	public static int cooldown = 0;
	public static boolean blinkOn = false;
	public static boolean isExitRequested = false;
	public static boolean blinkOn2 = true;
	public static int currentLevel = 0;
	public static boolean isLoaded = false;

	public Sprite levelSprite = null;

	public static int[] bestTimes2;
	public static boolean blinkOn3 = false;
	public static int hitTimer = 0;
	public static int blinkInterval = 0;
	public static int blinkMessageId = 0;
	public static int animId = 0;  
	public static boolean interrupted = false;
	
	public static int introTimer = 0;

	public static boolean eventPending = false;
	
	public static int eventKind = 0; 
	public static int eventFrame = 0;
	public static boolean actionLocked = false;

	public static int bonusStage = 0;  
	public static byte dotCount = 0;
	public static boolean gameOver = false;
	public static String hudText = "";  
	public static int fpsValue = 0; 						
	public static int fpsFrames = 0;		
	
	// Picks one of eight direction sectors pointing from the player toward the tracked item.
	private static void computeAimSector() {
		int px = GameBase.posX[0] >> 10;
		int py = GameBase.posY[0] >> 10;
		int tx = itemXs[bestLevel];
		int ty = itemYs[bestLevel] + GameBase.tileHeight;
		int spare1 = 0;
		int spare2 = 0;
		int spare3 = 0;
		int dx;
		int quadrant;
		int bottomY;
		int topY;
		int quadrantTmp;
		if (px > tx) {
			dx = px - tx;
			if (py >= ty) {
				quadrant = 3; bottomY = py; topY = ty;
			} else {
				quadrantTmp = 2; quadrant = quadrantTmp; bottomY = ty; topY = py;
			}
		} else {
			dx = tx - px;
			if (py >= ty) {
				quadrant = 0; bottomY = py; topY = ty;
			} else {
				quadrantTmp = 1; quadrant = quadrantTmp; bottomY = ty; topY = py;
			}
		}
		int dy = bottomY - topY;
		int sector;
		switch (quadrant) {
			case 0:
				sector = dx >= dy << 1 ? 2 : dy >= dx << 1 ? 0 : 1;
				break;
			case 1:
				sector = dx >= dy << 1 ? 2 : dy >= dx << 1 ? 4 : 3;
				break;
			case 2:
				sector = dx >= dy << 1 ? 6 : dy >= dx << 1 ? 4 : 5;
				break;
			case 3:
				sector = dx >= dy << 1 ? 6 : dy >= dx << 1 ? 0 : 7;
				break;
			default:
				return;
		}
		aimSector = sector;
		
	}

	// Places the player on the start marker tile used by the current mode.
	private void placeObjects() {
		if (mode2 == 2) {
			for (int row = 0; row < GameBase.chunkCount; ++row) {
				for (int col = 0; col < GameBase.chunkObjects[row].length; ++col) {
					if (GameBase.chunkObjects[row][col] == 2) {
						GameBase.setPosition(0, (GameBase.chunkColumns[row] * GameBase.chunkWidth + GameBase.objectColumns[row][col]) * GameBase.tileWidth << 10,
								(GameBase.chunkRows[row] * GameBase.chunkHeight + GameBase.objectRows[row][col]) * GameBase.tileHeight << 10);
					}
				}
			}
		} else {
			for (int row = 0; row < GameBase.chunkCount; ++row) {
				for (int col = 0; col < GameBase.chunkObjects[row].length; ++col) {
					if (GameBase.chunkObjects[row][col] == 1) {
						GameBase.setPosition(0, (GameBase.chunkColumns[row] * GameBase.chunkWidth + GameBase.objectColumns[row][col]) * GameBase.tileWidth << 10,
								(GameBase.chunkRows[row] * GameBase.chunkHeight + GameBase.objectRows[row][col]) * GameBase.tileHeight << 10);
					}
				}
			}
		}
		snapToGround();
		if (mode2 == 4 && stage == 0) {
			GameBase.posX[0] += GameBase.offsetStep >> 1;
		}
	}

	private void toggleFacing() {
		falling2 = false;
		byte dir;
		if (facingRight) {
			facingRight = false;
			dir = 2;
		} else {
			facingRight = true;
			dir = 3;
		}
		setCellAnim(dir, 0);
		renderRow(40); 	
	} 
	private void addPoints(int whenTrue, int whenFalse, boolean useTrue, boolean flash) {
		bonusScore += useTrue ? whenTrue : whenFalse;
		if ((useTrue && whenTrue != 0) || (!useTrue && whenFalse != 0)) {
			addFloatingText(useTrue ? whenTrue : whenFalse, flash ? 30 : 0, 0, false);
		}
			if (flash) {addFloatingText(animId, 0, 1, true);}
		
			}

public final void paint(Graphics graphics) {
	graphics.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
	m3g_drawImg_flag_str:
	do {
		if (GameBase.useBackBuffer)
			GameBase.drawGraphics = GameBase.backBufferGraphics; 
		else
			GameBase.drawGraphics = graphics;

		if (MainCanvas.screenState == 1) {	
			super.elapsedTime = System.currentTimeMillis();
			super.m3g_pace = (int) (super.elapsedTime - super.startTime);
			super.startTime = super.elapsedTime; 
			if (super.m3g_pace > 100)
				super.m3g_pace = 10;  
			else
				super.m3g_pace = (super.m3g_pace + 5) / 10; 
			if (super.m3g_pace < 1)
				super.m3g_pace = 1; 

			switch (phase) {
			case 0: // '\0'
			case 4: // '\004'
				renderFrame(GameBase.drawGraphics);
				drawHud(GameBase.drawGraphics);
				if (GameBase.fadeActive) {
					GameBase.updateFade();
					GameBase.drawFade(GameBase.drawGraphics);
				}
				
				if (phase == 4 && blinkOn)
					TextRenderer.drawText(80, GameBase.screenWidth >> 1, GameBase.screenHeight / 3,
							GameBase.drawGraphics, 33, 1);
				GameBase.drawGraphics.setColor(0);
				GameBase.drawGraphics.fillRect(
						GameBase.screenWidth - 14,
						GameBase.screenHeight - 14,
						3, 8);
				GameBase.drawGraphics.fillRect(
						GameBase.screenWidth - 9,
						GameBase.screenHeight - 14,
						3, 8);
				if(super.showDebugCrosshair){
					GameBase.drawGraphics.setColor(super.showTiles ? 0xff5000 : 0xffff00);
					GameBase.drawGraphics.drawString("P: "+ super.m3g_pace, 5, 0, 0); 

										int fps =  fpsFrames ; 
				                    	if (fps < 5){
				                    		fpsFrames++;
				                    	}else{
				        			    	if(GameBase.midlet.mainCanvas.animThread.frameTime != 0)
				        			    		fpsValue =  (int)(1000L / GameBase.midlet.mainCanvas.animThread.frameTime);  
				                    	}
				                    	GameBase.drawGraphics.setColor(-144);
				    					GameBase.drawGraphics.drawString("fps: " + fpsValue, 5, 20, 0);
				                    	GameBase.drawGraphics.setColor(0xFF0000); 
				                    	GameBase.drawGraphics.drawString("spd: " + dragOffset , 5, 30, 0); 
				} 
		 
				if (GameBase.useBackBuffer)
					graphics.drawImage(GameBase.backBufferImage, 0, 0, 0);

				if (GameBase.advanceTicks() > 0)
					updateSprites(); 
				break m3g_drawImg_flag_str;

			case 1: // '\001'
				if (menuMode == 3){
					if (!interrupted) {
						renderFrame(GameBase.drawGraphics);
						if (GameBase.fadeActive) {
							GameBase.updateFade();
							GameBase.drawFade(GameBase.drawGraphics);
						}
						if (GameBase.fadeTimer <= 0) { 
						interrupted = true;
						introTimer ^= introTimer;
							GameBase.startFade(50, 50, 0);
							GameBase.startFade(0, 0, 200);
							
						}
					} else {
						introTimer += super.m3g_pace;
						if (introTimer < 0) {
							introTimer = 150;
						}
						drawResults(GameBase.drawGraphics);
					} 
				}  else if(menuMode == 6) {	
					if (countdown > 0){	drawResults(GameBase.drawGraphics);
					}else
					    drawMessageScreen(GameBase.drawGraphics);
					} else if(menuMode == 5) {	 
						if (countdown > 0){	drawResults(GameBase.drawGraphics);
						}else
					drawStats(GameBase.drawGraphics);
			} else {
					renderFrame(GameBase.drawGraphics);
					if (GameBase.fadeActive) {
						GameBase.updateFade();
						GameBase.drawFade(GameBase.drawGraphics);
					}
					if (menuMode == 1 && GameBase.fadeTimer <= 0) {
						drawMessage(GameBase.drawGraphics);
						
					} else if (menuMode == 2 && GameBase.fadeTimer <= 0 && !GameBase.textSuppressed) {
						TextRenderer.drawText(bonusStage, GameBase.screenWidth >> 1, GameBase.screenHeight >> 3, GameBase.drawGraphics, 33,
								1);
					} 
					if (GameBase.advanceTicks() > 0)
						updateSprites();
				}	
				if (GameBase.useBackBuffer)
					graphics.drawImage(GameBase.backBufferImage, 0, 0, 0);
				break m3g_drawImg_flag_str;

			case 2: // '\002'
				graphics.setColor(GameBase.backgroundColor);
				graphics.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
				String dots = "";
				String raw = TextRenderer.getText(79);
				String label = raw.substring(0, raw.length() - 1);
				byte dotIndex = (byte)0;
				while(dotIndex < dotCount) {	dots = new StringBuffer().append(dots).append(".").toString();
				dotIndex = (byte)(dotIndex + 1);}
				dotCount++;
				if(dotCount > 3) {	dotCount ^= dotCount;}
				int textWidth = TextRenderer.textWidth(79, 0);
				int textLen = textWidth >> 1;
				label = new StringBuffer().append(label).append(dots).toString();
				TextRenderer.drawString(label, (GameBase.screenWidth >> 1) - (textLen + 4), (GameBase.screenHeight >> 1) - (TextRenderer.fontHeight(1) << 1), 1,-1, graphics, 4);	
				if(!gameOver){ 
					GameBase.loadPercent = PngImageCodec.percent * 100 / GameBase.loadTotal;
					int barPos = GameBase.loadBase + GameBase.loadPercent;
				    GameBase.midlet.mainCanvas.drawProgressBar(graphics, GameBase.screenHeight >> 1,
				    		barPos, 1000);
				    } else { 
				    GameBase.midlet.mainCanvas.drawProgressBar(graphics, GameBase.screenHeight >> 1, MainCanvas.loadProgress, MainCanvas.totalImages);
				    }
				break m3g_drawImg_flag_str;

			case 3: // '\003'
				drawScoreBoard(graphics);
				break m3g_drawImg_flag_str;
				
			case 5: // '\005'
				if (GameBase.fadeTimer > 0)
					renderFrame(graphics);
				GameBase.updateFade();
				GameBase.drawFade(graphics);
				if (GameBase.fadeTimer <= 0) {
					TextRenderer.drawText(
							102,
							GameBase.screenWidth >> 1,
							GameBase.screenHeight >> 1,
							graphics,
							33, 1);
					MainCanvas.drawSoftKeys(graphics, 4, 2);
				}
				break m3g_drawImg_flag_str;
			}
		} else {
			renderFrame(graphics);
		}
	} while (false);
}

private void drawScoreBoard(Graphics graphics) {
	int lineStep = 1000 / GameBase.screenHeight;
	int centerX = GameBase.screenWidth >> 1;
	int startX = centerX - 50;
	int rowY = 110 + lineStep;
	if (MainCanvas.backgroundImages[1] != null) {
		graphics.drawImage(MainCanvas.backgroundImages[1], 0, 0,
				Graphics.LEFT | Graphics.TOP);
	} else {
		MainCanvas.drawGradientBackground(graphics);
	} 
	if(isLoaded) {
	int i = 0;
	while (i < 16) {
		levelSprite.drawFrame(currentLevel + 0, 0, centerX, lineStep, graphics);
		++i;
	}
	levelSprite.drawFrame(6, 0, centerX + 40, lineStep + 40, graphics);
	levelSprite.drawFrame(7, 0, centerX - 40, lineStep + 40, graphics);
	} 
	if (!isLoaded) {  
		GameBase.sleepMillis(100);
		return;
	}
	TextRenderer.drawText(levelTiles[currentLevel][0], 
			centerX, lineStep + 85, graphics, 1, 1);
	TextRenderer.drawText(levelTiles[currentLevel][1],
			centerX, lineStep + 85 + TextRenderer.fontHeight(1), graphics, 1, 1);
	TextRenderer.drawText(77, startX, rowY, graphics, 4, 1);
	rowY += TextRenderer.fontHeight(1);
	rowY += 4;
	int starCountB = bestTimes2[2] >> 10;
	levelSprite.drawFrame(5, 0, startX, rowY, graphics);
	for (int i = 0; i < starCountB; i += 2) {
		levelSprite.drawFrame(4, 0, startX + i, rowY, graphics);
	}
	rowY += TextRenderer.fontHeight(1);
	rowY += 4;
	TextRenderer.drawText(75, startX, rowY, graphics, 4, 1);
	rowY += TextRenderer.fontHeight(1);
	rowY += 4;
	int starCount3 = bestTimes2[0] >> 10;
	levelSprite.drawFrame(5, 0, startX, rowY, graphics);
	for (int i = 0; i < starCount3; i += 2) {
		levelSprite.drawFrame(4, 0, startX + i, rowY, graphics);
	}
	rowY += TextRenderer.fontHeight(1);
	rowY += 4; 
	TextRenderer.drawText(76, startX, rowY, graphics, 4, 1);
	rowY += TextRenderer.fontHeight(1); 
	rowY += 4;
	int starCount4 = bestTimes2[1] >> 10;
	levelSprite.drawFrame(5, 0, startX, rowY, graphics);
	for (int i = 0; i < starCount4; i += 2) {
		levelSprite.drawFrame(4, 0, startX + i, rowY, graphics);
	}
	rowY += TextRenderer.fontHeight(1);
	rowY += 4;
	TextRenderer.drawText(levelTiles[currentLevel][2], centerX, rowY, graphics, 1, 1);
	MainCanvas.drawSoftKeys(graphics, 4, 0);
}
private void drawHud(Graphics graphics) {
	if (cooldown > 0) {
		GameBase.drawPercentBar(graphics, GameBase.screenWidth - 40, 10, 51,
				2, -987104, 100, false);
		cooldown -= super.m3g_pace;
	}
	GameBase.drawTwoColorPercentBar(graphics, GameBase.screenWidth - 40, 10, 51,
			2, 15024, 20205, currentPos
					* 100 / comboTimer, false);
	GameBase.hudSprite.drawFrame(9, 0, GameBase.screenWidth - 40, 10, graphics);
	GameBase.hudSprite.drawFrame(fadeDone ? aimSector : 8, 0, (GameBase.screenWidth - 40) + 22,
			18, graphics);
	hudText = bonusScore >= 100 ? "0" : (bonusScore >= 10 ? "00" : "000");
	hudText = new StringBuffer().append(hudText).append(bonusScore)
			.toString();
	TextRenderer.drawString(hudText, (GameBase.screenWidth - 40) + 4, 15, 1, 1,
			graphics, 8);
	if (mode2 != 3) {
		GameBase.hudSprite.drawFrame(11, 0, 10, 8, graphics);
		if (blinkOn2) {
			int totalSec = (int) cycleBudget / 100;
			int mins = totalSec / 60; 
			int secs = totalSec % 60;
			hudText = new StringBuffer().append(mins)
					.append(":").toString();
			hudText = new StringBuffer()
					.append(hudText)
					.append(secs < 10 ? "0" : "")
					.append(secs).toString();
			TextRenderer.drawString(hudText, 22, 8, 0, 1,
					graphics, 4);
		}
	}
	if (state == 20 || state == 21) { 	drawHealthBar(graphics);
	} if (eventPending) 	drawIcon(graphics);
	drawFloatingTexts(graphics);  
	if ((mode2 == 1 || mode2 == 0) 
			&& actionLocked && 
			(state == 0 || state == 4
			|| state == 5 || state == 3)) {
		TextRenderer.drawText(120, 10, GameBase.screenHeight - 12,
				graphics, 36, 0);
		GameBase.hudSprite.drawFrame(18, 0,
				(GameBase.posX[0] - GameBase.cameraX) >> 10,
				((GameBase.posY[0] - GameBase.cameraY) >> 10) - 48,
				graphics);
	}
	if (hitTimer > 0) {
		if (blinkOn3) {
			TextRenderer.drawText(blinkMessageId, GameBase.screenWidth >> 1,
					GameBase.screenHeight / 3, GameBase.drawGraphics, 33, 1);
			if (blinkMessageId == 100) {
				GameBase.hudSprite.drawFrame(aimSector, 0, GameBase.screenWidth >> 1,
						(GameBase.screenHeight / 3) + 20, graphics);
			}
		}
		hitTimer -= super.m3g_pace; 
		blinkInterval -= super.m3g_pace;
		if (blinkInterval <= 0) {
			blinkInterval = 20; 
			blinkOn3 = !blinkOn3;
		} 
	} 
}             
 
private static void drawIcon(Graphics graphics) {
	GameBase.hudSprite.drawFrame(eventKind, eventFrame, GameBase.screenWidth >> 1,
			GameBase.screenHeight - 30, graphics);
}
private static void drawHealthBar(Graphics graphics) {
	int spare1 = 0;
	int spare2 = 0;
	int barW;
	int barH;
	if (state == 21) {
		barW = 90 * (30 - countdown) / 30;
		barH = 12 * (30 - countdown) / 30;
	} else {
		barW = 90;
		barH = 12;
	}
	int rectH = barH;
	int barX = GameBase.screenWidth - barW >> 1;
	int barY = 80 * GameBase.screenHeight / 100 - (rectH >> 1);
	graphics.setColor(-14933470);
	graphics.fillRect(barX, barY, barW, rectH);
	graphics.setColor(-7623776);
	graphics.fillRect(barX + barMinPercent * barW / 100, barY, (barMaxPercent - barMinPercent) * barW / 100, rectH);
	graphics.setColor(-5197648);
	graphics.drawRect(barX, barY, barW, rectH);
	if (state == 20) {
		graphics.setColor(-1554617);
		graphics.drawRect(barX + (barMarkerPos >> 10) * barW / 100, barY, 1, rectH);
	}
}

private static void drawResults(Graphics graphics) {
	int midY = GameBase.screenHeight >> 1;
	int midX = GameBase.screenWidth >> 1;
	graphics.setColor(0);
	graphics.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
	int topY;
	if (!isExitRequested) { 
		int y = (topY = midY - TextRenderer.fontHeight(1))
				- (TextRenderer.fontHeight(1) >> 1);
		y -= 1;
		int rightX = 80 * GameBase.screenWidth / 100;
		int leftX = 20 * GameBase.screenWidth / 100;
		TextRenderer.drawText(59, midX, 3 * GameBase.screenHeight / 100, graphics, 1, 1);  
			if (introTimer >= 50) {
				TextRenderer.drawText(56, leftX, y, graphics, 4, 1);
				if ((flagDirtyRowB && blinkOn) || !flagDirtyRowB) {
					int totalSec = (int) elapsedTicks / 100;
					int mins = totalSec / 60;
					int secs = totalSec % 60;  
					String label = new StringBuffer().append("").append(mins)
							.append(":").toString();
					label = new StringBuffer().append(label).append(secs < 10 ? "0" : "")
							.append(secs).toString();
					TextRenderer.drawString(label, rightX, y, 1, 1, graphics, 10);
				} 
			}
			y += TextRenderer.fontHeight(1);
			y += 1;
			if (introTimer >= 100) {
				TextRenderer.drawText(57, leftX, y, graphics, 4, 1);
				if ((blinking && blinkOn)|| !blinking) {
					String scoreText = new StringBuffer().append("")
							.append(bonusScore).toString();
					TextRenderer.drawString(scoreText, rightX, y, 1, 1, graphics, 10);
				}
				y += TextRenderer.fontHeight(1);
				y += 1;
			}
			if (introTimer >= 150) {
				TextRenderer.drawText(58, leftX, y, graphics, 4, 1);
				if ((flagDirtyColC && blinkOn)
						|| !flagDirtyColC) {
					String bonusText = new StringBuffer().append("")
							.append(extraBonus).toString();
					TextRenderer.drawString(bonusText, rightX, y, 1, 1, graphics, 10);
				}
			} 
			if (introTimer >= 200) {
				if (crossed && blinkOn) {
					TextRenderer.drawText(
							60,
							midX,
							(GameBase.screenHeight - 3 * GameBase.screenHeight / 100)
									- TextRenderer.fontHeight(1),
							graphics, 1, 1);
				}
			}
		return;
	}
	graphics.setColor(0); 
	graphics.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight); 	
	topY = midY - TextRenderer.fontHeight(1);
	TextRenderer.drawText(61, midX, topY - TextRenderer.fontHeight(1), graphics, 1, 0);
	int msgW = TextRenderer.measureText(TextRenderer.lookupText(levelIndex[messageRow][drawObjects] + 150), 1,
			TextRenderer.textMetrics[levelIndex[messageRow][drawObjects] + 150]);
	TextRenderer.drawTextLine(levelIndex[messageRow][drawObjects] + 150,
			1, midX - (msgW >> 1), topY + 2, graphics, 4, -1);
	TextRenderer.drawText(62, midX, topY + TextRenderer.fontHeight(1) + 4, graphics,
			1, 0);
}
private void drawMessageScreen(Graphics graphics) {
	int midY = GameBase.screenHeight >> 1;
	graphics.setColor(0);
	graphics.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
	TextRenderer.drawText(123, GameBase.screenWidth >> 1, midY, graphics, 1, 1);
	if (GameBase.fadeActive) {
		GameBase.updateFade();
		GameBase.drawFade(graphics);
	}
}
private void drawStats(Graphics graphics) {
	int midY = GameBase.screenHeight >> 1;
	int midX = GameBase.screenWidth >> 1;
	graphics.setColor(0);
	graphics.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
	int topY;
	int y = (topY = midY - TextRenderer.fontHeight(1))
			- (TextRenderer.fontHeight(1) >> 1);
	y -= 1;
	int rightX = 80 * GameBase.screenWidth / 100;
	int leftX = 20 * GameBase.screenWidth / 100;
	TextRenderer.layoutText(103, GameBase.screenWidth, true);
	TextRenderer.drawText(103, midX, 3 * GameBase.screenHeight / 100, graphics, 1, 1); 
	TextRenderer.drawText(56, leftX, y, graphics, 4, 1);
	int totalSec = elapsedSeconds;
	int mins = totalSec / 60;
	int secs = totalSec % 60;
	String label = new StringBuffer().append("").append(mins)
			.append(":").toString();
	label = new StringBuffer().append(label).append(secs < 10 ? "0" : "")
			.append(secs).toString();
	TextRenderer.drawString(label, rightX, y, 1, 1, graphics, 10);
	y += TextRenderer.fontHeight(1);
	y += 1;
	
	TextRenderer.drawText(57, leftX, y, graphics, 4, 1);
	String scoreText = new StringBuffer().append("").append(lastBonus)
			.toString();
	TextRenderer.drawString(scoreText, rightX, y, 1, 1, graphics, 10);
	y += TextRenderer.fontHeight(1);
	y += 1;
	
	TextRenderer.drawText(58, leftX, y, graphics, 4, 1);
	String bestText = new StringBuffer().append("").append(bestTime)
			.toString();
	TextRenderer.drawString(bestText, rightX, y, 1, 1, graphics, 10);
	
	TextRenderer.drawText(
			104, midX, GameBase.screenHeight
					- 3 * GameBase.screenHeight / 100
					- TextRenderer.fontHeight(1),
			graphics, 1, 1);
	if (GameBase.fadeActive) {
		GameBase.updateFade();
		GameBase.drawFade(graphics);
	}
}

}
