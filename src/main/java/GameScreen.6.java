public final class GameScreen extends GameBase {

    public int stepSize = 4;
    public static int[] powerLevels;
    public static byte[][][][] eventTypes;
    public static byte[][][][] eventTextIds;
    public static String[] resultLines;
    public static int scoreCount = 0;
    public static int menuIndex = 0;
    public static int menuCount = 0;
    public static int selectedIndex = 0;
    public static int scrollOffset = 0;
    public static int hoveredCell = 0;
    public static int panOffsetX = 0;
    public static int panOffsetY = 0;
    public static int panHold = 0;
    public static int panDelay = 0;
    public static int gameState = 0;
    public static int playMode = 0;
    public static int stage = 0;
    public static int idleTicks = 0;
    public static int savedPlayMode = -1;
    public static boolean inGame = true;
    public static int[][] stageRecords;
    public static boolean hintShown5a = false;
    public static boolean hintShown2 = false;
    public static boolean hintShown3 = false;
    public static boolean hintShown6 = false;
    public static boolean hintShown5b = false;
    public static int x = 0;
    public static int y = 0;
    public static boolean energyInitialized = false;
    public static long elapsedTime = 0L;
    public static long remainingTime = 0L;
    public static long timeLimit = 0L;
    public static int bonusScore = 0;
    public static int attemptsLeft = -1;
    public static int targetStep = 0;
    public static boolean switchTriggered = false;
    public static boolean stageCleared = false;
    public static boolean facingRight = true;
    public static boolean hitPending = false;
    public static boolean isLanded = false;
    public static int dragX = 0;
    public static int dragY = 0;
    public static int keyHoldTime;
    public static int roundNumber = 0;
    public static int actionState = 0;
    public static int tickCount = 0;
    public static int animFrame = 0;
    public static int animTimer = 0;
    public static int waitTimer = 0;
    public static int attackTime = 0;
    public static int characterIndex = 0;
    public static int hitCounter = 0;
    public static int chainCount = 0;
    public static int displayedEnergy = 0;
    public static int energyRegen = 0;
    public static int maxEnergy = 0;
    public static int energy = 0;
    public static int energyAnimTime = 0;
    public static long lastRegenTime = 0L;
    public static int dashTimer = 0;
    public static int pendingKey = 0;
    public static boolean attacking = false;
    public static boolean bonusTriggered = false;
    public static int turnTimer = 0;
    public static boolean blinkVisible = false;
    public static int blinkTimer = 0;
    public static boolean timerBlinkOn = true;
    public static int stunTimer = 0;
    public static int knockbackTimer;
    public static boolean showHint = false;
    public static int hintDuration = 0;
    public static int hintDelay = 0;
    public static int hintTextId = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static boolean effectActive = false;
    public static int effectTimer = 0;
    public static int fadeStep = 0;
    public static int fadeTimer = 0;
    public static boolean actionLocked = false;
    public static int pendingResult = 0;
    public static boolean returningToMenu = false;
    public static int statusCode = 0;
    public static int extraTimer = 0;

    private static void updateScoreText() {
        if (stage == 7) {
            if (scoreCount == 3) {
                int limit = MainCanvas.randomBetween(14000, 17000);
                if ((int) elapsedTime < limit) {
                    eventTypes[1][7][3][0] = 3;
                    eventTextIds[1][7][3][0] = 59;
                    stageCleared = true;
                } else {
                    attemptsLeft--;
                    eventTypes[1][7][3][0] = 5;
                    eventTextIds[1][7][3][0] = 60;
                    int totalSeconds = limit / 100;
                    int minutes = totalSeconds / 60;
                    int seconds = totalSeconds % 60;
                    resultLines[0] = new StringBuffer().append(minutes).append(":").toString();
                    resultLines[0] = seconds < 10 ? new StringBuffer().append(resultLines[0]).append("0").append(seconds).toString() : new StringBuffer().append(resultLines[0]).append(seconds).toString();
                    stageCleared = false;
                }
                return;
            }
        } else if (stage == 8 && scoreCount == 2) {
            int totalSeconds = (int) elapsedTime / 100;
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;
            String timeText = new StringBuffer().append(minutes).append(":").toString();
            timeText = seconds < 10 ? new StringBuffer().append(timeText).append("0").append(seconds).toString() : new StringBuffer().append(timeText).append(seconds).toString();
            String pointsText = new StringBuffer().append("").append(bonusScore).toString();
            int remainingSeconds = (int) remainingTime / 100;
            int totalPoints = remainingSeconds + bonusScore;
            String totalText = new StringBuffer().append("").append(totalPoints).toString();
            int targetBonus = MainCanvas.randomBetween(150, 170);
            int targetTime = MainCanvas.randomBetween(12000, 13000);
            int meritPointsRequired = (stageRecords[1][8] - targetTime) / 100 + targetBonus;
            resultLines[0] = new StringBuffer().append(timeText).append(" ").toString();
            resultLines[0] = new StringBuffer().append(resultLines[0]).append(TextRenderer.getText(239)).toString();
            resultLines[0] = new StringBuffer().append(resultLines[0]).append(pointsText).append(" ").toString();
            resultLines[0] = new StringBuffer().append(resultLines[0]).append(TextRenderer.getText(240)).toString();
            resultLines[0] = new StringBuffer().append(resultLines[0]).append(TextRenderer.getText(241)).toString();
            resultLines[0] = new StringBuffer().append(resultLines[0]).append(totalText).append(" ").toString();
            int targetSeconds = targetTime / 100;
            int minutes2 = targetSeconds / 60;
            int seconds2 = targetSeconds % 60;
            String timeText2 = new StringBuffer().append(minutes2).append(":").toString();
            timeText2 = seconds2 < 10 ? new StringBuffer().append(timeText2).append("0").append(seconds2).toString() : new StringBuffer().append(timeText2).append(seconds2).toString();
            String bonusText = new StringBuffer().append("").append(targetBonus).toString();
            String requiredText = new StringBuffer().append("").append(meritPointsRequired).toString();
            resultLines[1] = new StringBuffer().append(timeText2).append(" ").toString();
            resultLines[1] = new StringBuffer().append(resultLines[1]).append(TextRenderer.getText(239)).toString();
            resultLines[1] = new StringBuffer().append(resultLines[1]).append(bonusText).append(" ").toString();
            resultLines[1] = new StringBuffer().append(resultLines[1]).append(TextRenderer.getText(240)).toString();
            resultLines[1] = new StringBuffer().append(resultLines[1]).append(TextRenderer.getText(241)).toString();
            resultLines[1] = new StringBuffer().append(resultLines[1]).append(requiredText).append(" ").toString();
            int firstTextId = 0;
            int secondTextId = 0;
            if (totalPoints >= meritPointsRequired) {
                // The success message depends on the selected character
                switch (characterIndex) {
                    case 0:
                        firstTextId = 63;
                        secondTextId = 64;
                        break;
                    case 1:
                        firstTextId = 65;
                        secondTextId = 66;
                        break;
                    case 2:
                        firstTextId = 67;
                        secondTextId = 68;
                        break;
                    case 3:
                        firstTextId = 69;
                        secondTextId = 70;
                        break;
                    default:
                        break;
                }
                resultLines[2] = new StringBuffer().append(TextRenderer.getText(firstTextId)).append(TextRenderer.getText(secondTextId)).append("!!!").toString();
                stageCleared = true;
            } else {
                resultLines[2] = new StringBuffer().append(TextRenderer.getText(231)).append("!!!").toString();
                stageCleared = false;
            }
        }
    }

    private boolean runStageScript() {
        if (stage == 1) {
            if (scoreCount == 3) {
                timeLimit += 2000L;
                triggerEvent(97, 0, 1, true);
            } else if (scoreCount == 5) {
                panOffsetX = 4643856;
                panOffsetY = 1833984;
                panOffsetX -= GameBase.posX[0];
                panOffsetY -= GameBase.posY[0];
                panDelay = 500;
                panHold = 200;
                startMode(4);
                return true;
            }
        } else if (stage == 2) {
            if (scoreCount == 0 && !hintShown2) {
                hintShown2 = true;
                hintDuration = 200;
                hintDelay = 20;
                showHint = true;
                hintTextId = 131;
            }
            if (scoreCount - 2 == targetStep) {
                switchTriggered = true;
                for (int i = 0; i < GameBase.objectTypes.length; i++) {
                    if (GameBase.objectTypes[i] == 4 && GameBase.objectParams[i][1] == scoreCount + 3) {
                        GameBase.objectStates[i] = 0;
                        GameBase.objectParams[i][3] = 1;
                        break;
                    }
                }
            }
            if (scoreCount == 2) {
                panOffsetX = 3611712;
                panOffsetY = 1854464;
                panOffsetX -= GameBase.posX[0];
                panOffsetY -= GameBase.posY[0];
                panDelay = 300;
                panHold = 100;
                startMode(4);
                return true;
            }
            if (scoreCount == 3) {
                panOffsetX = 5060704;
                panOffsetY = 2096128;
                panOffsetX -= GameBase.posX[0];
                panOffsetY -= GameBase.posY[0];
                panHold = 100;
                panDelay = 300;
                startMode(4);
                return true;
            }
            if (scoreCount == 4) {
                panOffsetX = 2971296;
                panOffsetY = 1854464;
                panOffsetX -= GameBase.posX[0];
                panOffsetY -= GameBase.posY[0];
                panDelay = 300;
                panHold = 200;
                startMode(4);
                return true;
            }
        } else if (stage == 3) {
            if (scoreCount == 1) {
                panOffsetX = 3988545;
                panOffsetY = 1842176;
                panOffsetX -= GameBase.posX[0];
                panOffsetY -= GameBase.posY[0];
                panDelay = 500;
                panHold = 150;
                startMode(4);
                return true;
            }
            if (scoreCount == 2) {
                for (int i = 0; i < GameBase.objectTypes.length; i++) {
                    if (GameBase.objectTypes[i] == 4 && GameBase.objectParams[i][1] == 1 && GameBase.objectStates[i] == 0) {
                        GameBase.objectStates[i] += 2;
                        break;
                    }
                }
                if (!hintShown3) {
                    hintShown3 = true;
                    hintDuration = 200;
                    hintDelay = 20;
                    showHint = true;
                    hintTextId = 131;
                }
                return false;
            }
        } else if (stage == 5) {
            if (scoreCount == 1) {
                if (!hintShown5a) {
                    hintShown5a = true;
                    hintDuration = 200;
                    hintDelay = 20;
                    showHint = true;
                    hintTextId = 131;
                }
                panOffsetX = 3003975;
                panOffsetY = 2739200;
                panOffsetX -= GameBase.posX[0];
                panOffsetY -= GameBase.posY[0];
                panDelay = 200;
                panHold = 100;
                startMode(4);
                return true;
            }
            if (scoreCount == 3) {
                if (!energyInitialized) {
                    energyInitialized = true;
                    energyRegen = powerLevels[characterIndex] + 1;
                    int fullEnergy = energyRegen * 10 + 80 << 10;
                    maxEnergy = fullEnergy;
                    displayedEnergy = fullEnergy;
                    energy = fullEnergy;
                    lastRegenTime = 0L;
                    triggerEvent(98, 0, 1, true);
                }
            } else if (scoreCount == 4 && !hintShown5b) {
                hintShown5b = true;
                hintDuration = 200;
                hintDelay = 20;
                showHint = true;
                hintTextId = 131;
            }
        } else if (stage == 6) {
            if (scoreCount == 0 && !hintShown6) {
                hintShown6 = true;
                hintDuration = 200;
                hintDelay = 20;
                showHint = true;
                hintTextId = 131;
            }
        } else if (stage == 7) {
            if (scoreCount == 0) {
                panOffsetX = 4240092;
                panOffsetY = 2030592;
                panOffsetX -= GameBase.posX[0];
                panOffsetY -= GameBase.posY[0];
                panDelay = 500;
                panHold = 300;
                startMode(4);
                return true;
            }
            if (scoreCount == 2) {
                for (int i = 0; i < GameBase.objectTypes.length; i++) {
                    if (GameBase.objectTypes[i] == 4 && GameBase.objectParams[i][1] == 3 && GameBase.objectStates[i] == 0) {
                        GameBase.objectStates[i] += 2;
                        return false;
                    }
                }
                return false;
            }
            if (scoreCount == 3 && !stageCleared) {
                pendingKey = 0;
                gameState = 5;
                GameBase.startFade(50, 50, 40);
                GameBase.updateFade();
                return true;
            }
        } else if (stage == 8 && scoreCount == 0) {
            panOffsetX = 6512193;
            panOffsetY = 2907136;
            panOffsetX -= GameBase.posX[0];
            panOffsetY -= GameBase.posY[0];
            panDelay = 500;
            panHold = 300;
            startMode(4);
            return true;
        }
        return false;
    }

    private void updateTimers() {
        elapsedTime += (long) GameBase.frameTime;
        remainingTime = timeLimit - elapsedTime;
        if (playMode != 3) {
            if (remainingTime <= 0L) {
                if (playMode == 1 && stage == 9) {
                    startJump(false);
                    startMode(3);
                    return;
                }
                GameBase.startFade(40, 20, 100);
                pendingResult = 101;
                startMode(2);
                return;
            }
            // Blink the timer during the last seconds
            if (remainingTime <= 2000L) {
                if (blinkTimer <= 0) {
                    timerBlinkOn = !timerBlinkOn;
                    blinkTimer = 20;
                } else {
                    blinkTimer -= GameBase.frameTime;
                }
            }
        }
        updateFloatingTexts();
        if (effectActive) {
            effectTimer -= GameBase.frameTime;
            if (effectTimer <= 0) {
                effectActive = false;
            }
        }
        if (attackTime > 0 && attackTime + 50 <= (int) elapsedTime) {
            attackTime = 0;
            attacking = false;
        }
        if (energy < 0) {
            energy = 0;
        }
        if (displayedEnergy < 0) {
            displayedEnergy = 0;
        }
        // Animate the displayed energy bar toward the actual value
        if (displayedEnergy != energy) {
            if (energyAnimTime > 0) {
                displayedEnergy -= (displayedEnergy - energy) / energyAnimTime * GameBase.frameTime;
                energyAnimTime -= GameBase.frameTime;
                if (energyAnimTime < 0) {
                    energyAnimTime = 0;
                }
            } else {
                energyAnimTime = 0;
                displayedEnergy = energy;
            }
        }
        if (energy < maxEnergy && lastRegenTime + 100L <= elapsedTime && (actionState == 0 || actionState == 4)) {
            switch (actionState) {
                case 0:
                    energy += 8192 + energyRegen;
                    break;
                case 4:
                    energy += 4096 + energyRegen;
                    break;
                default:
                    break;
            }
            energyAnimTime = 100;
            if (energy > maxEnergy) {
                energy = maxEnergy;
            }
            lastRegenTime = elapsedTime;
        }
    }

    public final void update() {
        if (!GameBase.paused) {
            updateInput();
            switch (gameState) {
                case 0:
                    updateScene();
                    updateTimers();
                    handleTouch();
                    dispatchStage();
                    return;
                case 1:
                    updateMode();
                    return;
                case 3:
                    updateTransition();
                    return;
                case 4:
                    resetKeyState();
                    return;
                case 5:
                    handleKeyState();
                    break;
                default:
                    break;
            }
        }
    }

    private void shiftView(int dx, int dy) {
        GameBase.posX[0] += dx;
        GameBase.posY[0] += dy;
        GameBase.centerCameraOn(0);
    }

    private static void shiftViewStatic(int dx, int dy) {
        GameBase.posX[0] += dx;
        GameBase.posY[0] += dy;
    }

    private void handleKeyState() {
        if (pendingKey != 0) {
            if (pendingKey == 304 || pendingKey == 299) {
                pendingKey = 0;
                prepareFrame();
                returnToIdle();
                if (playMode != 1) {
                    gameState = 4;
                }
            } else if (pendingKey == 305) {
                restartStage(true, false);
            }
        }
    }

    private static void resetKeyState() {
        if (pendingKey != 0) {
            pendingKey = 0;
            gameState = 0;
            if (playMode == 4 && stage == 0) {
                actionState = 3;
            }
        }
        if (!GameBase.keyDown) {
            if (blinkTimer <= 0) {
                blinkVisible = !blinkVisible;
                blinkTimer = 50;
            } else {
                blinkTimer -= GameBase.frameTime;
            }
        } else {
            blinkTimer = 0;
            blinkVisible = false;
        }
    }

    public final void restartStage(boolean reset, boolean fade) {
        GameBase.inputX = 0;
        GameBase.inputY = 0;
        pendingKey = 0;
        MainCanvas.showResultMenu = reset ? false : fade;
        int savedState = gameState;
        gameState = 2;
        returningToMenu = true;
        MainCanvas.menuSelection = 0;
        inGame = false;
        MainCanvas.loadingScreen = 1;
        GameBase.instance.mainCanvas.repaint();
        GameBase.instance.mainCanvas.serviceRepaints();
        MainCanvas.clearCache();
        if (reset) {
            GameBase.freeResources();
            System.gc();
        }
        MainCanvas.menuImage = GameBase.instance.mainCanvas.loadImage("/mm", true);
        savedPlayMode = playMode;
        gameState = savedState;
        MainCanvas.menuOpen = false;
        MainCanvas.scrollOffset = 0;
        pendingKey = 0;
        MainCanvas.selectPressed = false;
        MainCanvas.backPressed = false;
        MainCanvas.menuTimer = 0;
        MainCanvas.loadingScreen = 0;
        MainCanvas.setScreen(MainCanvas.mainMenu, null, 0);
        MainCanvas.menuList.reset();
        MainCanvas.playMusic(0);
    }

    private static void scrollMapKeys(int keyCode) {
        GameBase.lastViewShiftX = GameBase.viewShiftX += GameBase.frameTime * dragX;
        GameBase.lastViewShiftY = GameBase.viewShiftY += GameBase.frameTime * dragY;
        if (keyCode != 57 && keyCode != 51) {
            dragX -= GameBase.frameTime * -40;
            if (dragX > 0) {
                dragX = 0;
            }
            if (GameBase.viewShiftX < -6 * GameBase.tileWidth) {
                GameBase.viewShiftX = -6 * GameBase.tileWidth;
            }
        } else {
            dragX += GameBase.frameTime * -40;
            if (dragX < 0) {
                dragX = 0;
            }
            if (GameBase.viewShiftX > 6 * GameBase.tileWidth) {
                GameBase.viewShiftX = 6 * GameBase.tileWidth;
            }
        }
        if (keyCode != 57 && keyCode != 55) {
            dragY -= GameBase.frameTime * -40;
            if (dragY > 0) {
                dragY = 0;
            }
            if (GameBase.viewShiftY < -2 * GameBase.tileHeight) {
                GameBase.viewShiftY = -2 * GameBase.tileHeight;
            }
        } else {
            dragY += GameBase.frameTime * -40;
            if (dragY < 0) {
                dragY = 0;
            }
            if (GameBase.viewShiftY > 2 * GameBase.tileHeight) {
                GameBase.viewShiftY = 2 * GameBase.tileHeight;
            }
        }
    }

    private void dispatchStage() {
        switch (actionState) {
            case 0:
                if (panDelay <= 0 && !GameBase.inputLocked) {
                    switch (pendingKey) {
                        case 0:
                            if (isLanded) {
                                isLanded = false;
                                renderRow(50);
                                return;
                            }
                            break;
                        case 49:
                        case 51:
                        case 55:
                        case 57:
                            if (!GameBase.dragLocked) {
                                if (!isLanded) {
                                    isLanded = true;
                                    dragX = pendingKey != 57 && pendingKey != 51 ? -2457 : 2457;
                                    dragY = pendingKey != 57 && pendingKey != 55 ? -2252 : 2252;
                                    return;
                                }
                                scrollMapKeys(pendingKey);
                                return;
                            }
                            break;
                        case 299:
                            pendingKey = 0;
                            actionState = 4;
                            if (!findLedge()) {
                                if (hitPending) {
                                    checkTurnAhead();
                                    return;
                                }
                                scanLedge();
                                return;
                            }
                            break;
                        case 300:
                            scanLedge();
                            pendingKey = 0;
                            return;
                        case 301:
                            checkEdgeAttack();
                            pendingKey = 0;
                            return;
                        case 302:
                            if (!facingRight) {
                                moveBackward();
                            } else {
                                checkTurnAhead();
                            }
                            pendingKey = 0;
                            return;
                        case 303:
                            if (facingRight) {
                                moveBackward();
                            } else {
                                checkTurnAhead();
                            }
                            pendingKey = 0;
                            return;
                        case 304:
                            if (actionLocked) {
                                enterWaypoint(hoveredCell);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                pendingKey = 0;
                return;
            case 3:
                if (pendingKey == 301) {
                    attackTime = (int) elapsedTime;
                    attacking = true;
                }
                moveWithCollision();
                return;
            case 4:
                switch (pendingKey) {
                    case 299:
                    case 300:
                        if (!bonusTriggered) {
                            if (!findLedge()) {
                                moveAndCollide(false);
                            }
                            break;
                        }
                        bonusTriggered = false;
                        moveAndCollide(false);
                        break;
                    case 301:
                        attackTime = (int) elapsedTime;
                        attacking = true;
                        // falls through
                    default:
                        bonusTriggered = false;
                        moveAndCollide(false);
                        break;
                    case 302:
                        if (!facingRight) {
                            startJump(true);
                            break;
                        }
                        tryPowerAttack();
                        moveAndCollide(false);
                        break;
                    case 303:
                        if (facingRight) {
                            startJump(true);
                            break;
                        }
                        tryPowerAttack();
                        moveAndCollide(false);
                        break;
                }
                pendingKey = 0;
                return;
            case 5:
                switch (pendingKey) {
                    case 299:
                    case 300:
                        findLedge();
                        break;
                    case 301:
                        attackTime = (int) elapsedTime;
                        attacking = true;
                        // falls through
                    default:
                        tickSkid();
                        break;
                    case 302:
                        if (!facingRight) {
                            startJump(true);
                            break;
                        }
                        tickSkid();
                        break;
                    case 303:
                        if (facingRight) {
                            startJump(true);
                            break;
                        }
                        tickSkid();
                        break;
                }
                pendingKey = 0;
                return;
            case 6:
                tickSlowFall();
                return;
            case 7:
                tickDelay();
                return;
            case 8:
            case 9:
                tickEnd();
                return;
            case 10:
                scanCeiling();
                return;
            case 12:
                tickCrouch();
                return;
            case 13:
                tickStop();
                return;
            case 14:
                switch (pendingKey) {
                    case 0:
                        if (isLanded) {
                            isLanded = false;
                            startAnimation(applyFacing(0), 0, 50);
                        }
                        break;
                    case 49:
                    case 51:
                    case 55:
                    case 57:
                        if (!GameBase.dragLocked) {
                            if (!isLanded) {
                                isLanded = true;
                                dragX = pendingKey != 57 && pendingKey != 51 ? -2457 : 2457;
                                dragY = pendingKey != 57 && pendingKey != 55 ? -2252 : 2252;
                                return;
                            }
                            scrollMapKeys(pendingKey);
                            return;
                        }
                        break;
                    case 299:
                    case 300:
                        startRoll(false, facingRight ? -1024 : 1024, 0, false);
                        pendingKey = 0;
                        return;
                    case 301:
                        startSlide();
                        pendingKey = 0;
                        return;
                    case 302:
                        if (!facingRight) {
                            startTurn();
                        }
                        pendingKey = 0;
                        return;
                    case 303:
                        if (facingRight) {
                            startTurn();
                        }
                        pendingKey = 0;
                        return;
                    default:
                        break;
                }
                return;
            case 16:
                tickWindup();
                return;
            case 17:
                tickKick();
                return;
            case 18:
                tickMoveHorizontal();
                return;
            case 19:
                tickBounceOff();
                return;
            case 20:
                tickRope();
                return;
            case 21:
                tickPause();
                return;
            case 22:
                tickCharge();
                return;
            case 23:
                scanDownward();
                return;
            case 24:
                tickFallCheck();
                return;
            case 25:
                tickRest();
                return;
            case 26:
                tickDrop();
                return;
            case 27:
                tickExit();
                return;
            case 28:
                tickRetreat();
                return;
            case 29:
                tickFlip();
                return;
            case 31:
                tickReset();
                return;
            case 32:
                if (pendingKey == 301) {
                    attackTime = (int) elapsedTime;
                    attacking = true;
                }
                scanWall();
                return;
            case 33:
                tickLaunch();
                return;
            case 34:
                tickTurn();
                return;
            case 35:
                tickDive();
                return;
            case 37:
                tickKnockback();
                return;
            case 38:
                tickLanding();
                return;
            case 39:
                tickStunned();
                return;
            case 40:
                tickGlide();
                break;
            default:
                break;
        }
    }
}
