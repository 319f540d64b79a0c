import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GameScreen extends GameBase {

    public int deathTimer = 4;
    public static int spawnTimer = 0;
    public static int frameCounter = 0;
    public static int animFrame2 = 0;
    public static int stepIndex = 0;
    public static int jumpTicks = 0;
    public static int savedState = 0;
    public static int cameraZoom = 0;
    public static int savedState2 = 0;
    public static java.lang.String GAME_ID = "YAMAKASI";
    public static boolean hintsEnabled = true;
    public static int videoProgress = 0;
    public static int[][][] levelRecords;
    public static boolean[][] levelCompleted;
    public static int[][] levelData;
    public static boolean canBreakTile = false;
    public static boolean carryRowB = false;
    public static boolean canSpecial = false;
    public static boolean carryRowD = false;
    public static boolean canHeavyAttack = false;
    public static boolean carryColB = false;
    public static boolean canClimb = false;
    public static boolean carryColD = false;
    public static boolean canLunge = false;
    public static boolean carryDiagB = false;
    public static int nextLevel = 0;
    public static int lastLevel = 0;
    public static boolean bonusAwarded = false;
    public static boolean bonusCarried = false;
    public static int lastBonus = 0;
    public static int elapsedSeconds = 0;
    public static int bestTime = 0;
    public static int bestBonus = 0;
    public static int bestTime2 = 3600;
    public static int bestBonus2 = 0;
    public static boolean levelFinished = false;
    public static boolean toggleState = false;
    public static boolean facingRight = true;
    public static int walkSpeed;
    public static int dragOffset = 0;
    public static int velocityY = 0;
    public static int recoverDelay = 0;
    public static int state = 0;
    public static int lowestY = 0;
    public static int startY = 0;
    public static int clipW = 0;
    public static int clipH = 0;
    public static int frameIndex = 0;
    public static int currentLevel = 0;
    public static int animDelay = 0;
    public static int ceilingY = 0;
    public static int ceilingGap = 0;
    public static int bufferMode = 0;
    public static boolean quickFall = false;
    public static boolean canMove = false;
    public static boolean ceilingGrabAlt = false;
    public static boolean isFlashing = false;
    public static boolean hitPending2 = false;
    public static boolean armed = false;
    public static int cursorX = 0;
    public static int cursorY = 0;
    public static boolean flipUsed = false;
    public static int pendingKey = 0;
    public static boolean diveActive = false;
    public static boolean bonusTriggered = false;
    public static int hitTimer = 0;
    public static int blinkInterval = 0;
    public static int blinkMessageId = 0;
    public static boolean blinkOn3 = false;

    private void moveWithCollision() {
        if (bufferMode > 0) {
            if (bufferMode > frameSteps) {
                bufferMode -= frameSteps;
                moveBy(dragOffset * frameSteps, 0);
                return;
            }
            moveBy(dragOffset * bufferMode, 0);
            bufferMode = bufferMode ^ bufferMode;
            velocityY = -3276;
            lowestY = posY[0];
        }
        if (isFlashing) {
            recoverDelay -= frameSteps;
        }
        // flag1: ledge ahead, flag2: landed, flag3: every probed cell is solid
        boolean flag1 = false;
        boolean flag2 = false;
        boolean flag3 = true;
        int i, j, k = 0, l = 0, k2 = 0;
        for (i = 1; i <= frameSteps; i++) {
            velocityY += 102;
            if (velocityY > 6553) {
                velocityY = 6553;
            }
            k2 = k2 + velocityY;
            k = dragOffset * i;
            l = 0;
            flag3 = true;
            if (posY[0] + k2 > lowestY) {
                lowestY = posY[0] + k2;
            }
            for (j = posY[0] + k2 - 16 * tileHeight; j <= lowestY; j = j + tileHeight) {
                if (isSolid(posX[0] + k, j)) {
                    if (!isSolid(posX[0] + k, j - tileHeight) && l <= 16) {
                        if (l > 12) {
                            flag2 = true;
                            flag3 = false;
                            break;
                        }
                        if (!isSolid(posX[0] + k + (facingRight ? tileWidth : -tileWidth), j)) {
                            flag1 = true;
                            flag3 = false;
                            break;
                        }
                    }
                } else {
                    flag3 = false;
                }
                l++;
            }
            if (flag1 || flag2 || flag3) {
                break;
            }
        }
        if (flag3) {
            dragOffset = 0;
            k = k - (posX[0] + k) % tileWidth + (facingRight ? tileWidth + 1024 : -1024);
            if (isSolid(posX[0] + k, posY[0] + k2) && !isSolid(posX[0] + k, posY[0] + k2 - tileHeight)) {
                flag2 = true;
                while (isSolid(posX[0] + k, posY[0] + k2)) {
                    posY[0] -= tileHeight;
                }
                l = 16;
            }
        } else if (flag1) {
            if (l < 10 && flag1) {
                int tileX = posX[0] + k - (posX[0] + k) % tileWidth + (facingRight ? tileWidth - 1024 : 0);
                int tileY = posY[0] + k2 - (16 - l) * tileHeight - (posY[0] + k2) % tileHeight - 1024;
                int iTile = tileAt(tileX, tileY);
                byte btile = (iTile > 0 ? tileTypes[iTile] : (byte) 0);
                if (btile != 3 && btile != 1 && btile != 2) {
                    moveBy(k - (posX[0] + k) % tileWidth + (facingRight ? tileWidth - 1024 : 0),
                            k2 - (16 - l) * tileHeight - (posY[0] + k2) % tileHeight - 1024);
                    scrollX -= k - (posX[0] + k) % tileWidth + (facingRight ? tileWidth : 0);
                    scrollY -= k2 - (16 - l) * tileHeight - ((posY[0] + k2) % tileHeight + 1024);
                    handleHitCheck();
                    startLedgeGrab();
                    return;
                }
                if (dragOffset != 0) {
                    k = dragOffset * (i - 1);
                    dragOffset = dragOffset ^ dragOffset;
                }
                flag2 = true;
                for (posY[0] = tileY; isSolid(posX[0] + k, posY[0]); posY[0] = posY[0] - tileHeight) {
                }
                l = 16;
            } else if (l <= 12 && flag1) {
                int iTile = tileAt(posX[0] + k, posY[0] + k2 - (16 - l + 1) * tileHeight);
                byte btile = (iTile > 0 ? tileTypes[iTile] : (byte) 0);
                if (btile != 3 && btile != 1 && btile != 2) {
                    startHang(false, k - (posX[0] + k) % tileWidth + (facingRight ? tileWidth - 1024 : 1024),
                            k2 - (16 - l) * tileHeight - (posY[0] + k2) % tileHeight - 1024, true);
                    handleHitCheck();
                    return;
                }
                if (btile == 3) {
                    dragOffset = dragOffset ^ dragOffset;
                    if (dragOffset != 0) {
                        k = dragOffset * (i - 1);
                    }
                    posX[0] += k + (facingRight ? -(tileWidth >> 1) : (tileWidth >> 1));
                    posY[0] += k2 - (16 - l) * tileHeight;
                    return;
                }
            }
        }
        if (flag2) {
            j = k2 - (posY[0] + k2) % tileHeight;
            for (j = j - (16 - l) * tileHeight; !isSolid(posX[0] + k, posY[0] + j); j = j + tileHeight) {
            }
            j = j - 1024;
            velocityY = 0;
            int iTile = tileAt(posX[0] + k, posY[0] + j);
            if (tileTypes[iTile] == 3) {
                handleHitCheck();
                startSpecialMove(k - (posX[0] + k) % tileWidth + (facingRight ? (tileWidth - (tileWidth >> 1)) : (tileWidth >> 1)), j, iTile);
                return;
            } else {
                translateBy(k, j);
                handleHitCheck();
                // convert the fall distance into rows
                if (startY > 0) {
                    startY = posY[0] - startY;
                    startY >>= 10;
                    startY = startY / fallUnit;
                }
                if (startY < 31) {
                    if (startY > 4) {
                        shakeScreen(0);
                    }
                    if (dragOffset != 0) {
                        if (diveActive && (startY >= 4 || quickFall)) {
                            checkFallRecovery();
                            return;
                        }
                        if (animIds[0] == 7 || animIds[0] == 6 || quickFall || canMove) {
                            renderRow(50);
                            if ((pendingKey == 302 && !facingRight) || (pendingKey == 303 && facingRight)) {
                                pendingKey = pendingKey ^ pendingKey;
                                startJump(false);
                            } else {
                                if ((facingRight && pendingKey == 302) || (!facingRight && pendingKey == 303)) {
                                    pendingKey = pendingKey ^ pendingKey;
                                }
                                if (facingRight) {
                                    if (dragOffset != -614) {
                                        dragOffset = -walkSpeed;
                                    }
                                } else {
                                    if (dragOffset != 614) {
                                        dragOffset = walkSpeed;
                                    }
                                }
                                if (pendingKey == 299 || pendingKey == 300) {
                                    MainCanvas.lastKeyCode = 0;
                                    MainCanvas.keyPressPending = false;
                                    pendingKey = pendingKey ^ pendingKey;
                                    bonusTriggered = true;
                                }
                                resetPose(true);
                            }
                        } else {
                            velocityY = 0;
                            if (isFlashing) {
                                isFlashing = false;
                                state = 18;
                            } else {
                                if (dragOffset == 1433 || dragOffset == -1433) {
                                    state = 5;
                                } else {
                                    dragOffset = facingRight ? -walkSpeed : walkSpeed;
                                    state = 4;
                                }
                            }
                        }
                    } else {
                        startJump(false);
                    }
                    if (startY > 8) {
                        smoothPanToPercent(applyFacing((-30)), -10, 10, applyFacing((-30)), -20, 20);
                        return;
                    }
                } else if (startY < 52) {
                    shakeScreen(0);
                    smoothPanToPercent(applyFacing((-30)), -10, 0, applyFacing((-30)), -20, 20);
                    if (diveActive) {
                        flipUsed = true;
                        checkFallRecovery();
                        return;
                    } else {
                        startRecover();
                    }
                } else {
                    if (startY < 70) {
                        shakeScreen(0);
                        if (diveActive) {
                            flipUsed = true;
                            smoothPanToPercent(applyFacing((-30)), -10, 0, applyFacing((-30)), -20, 20);
                            checkFallRecovery();
                            return;
                        } else {
                            startDeath(122);
                        }
                    } else {
                        shakeScreen(0);
                        startDeath(121);
                    }
                }
                return;
            }
        } else {
            if (velocityY > (quickFall ? 0 : 1638) && (animIds[0] != 7 && animIds[0] != 6)) {
                canMove = false;
                setCellAnim(facingRight ? (byte) 7 : (byte) 6, 0);
            }
            moveBy(k, k2);
            return;
        }
    }

    private void handleHitCheck() {
        armed = hitPending2;
        if (armed) {
            if (posY[0] <= startY + cursorY * tileHeight && posY[0] >= startY - cursorY * tileHeight) {
                blinkMessageId = 137 + MainCanvas.randomRange(0, 2);
                hitTimer = 150;
                blinkInterval = 20;
                blinkOn3 = true;
                takeHit(cursorX, 0, true, false);
            }
            hitPending2 = false;
        }
    }

    private void scanDownward() {
        boolean flag1 = false;
        int j = 0, i = 0, i2 = 0;
        for (i = 1; i <= frameSteps; i++) {
            velocityY = velocityY + 102;
            i2 = velocityY * i;
            if (i2 > tileHeight) {
                j = 0;
                while (j < i2) {
                    if (isSolid(posX[0], posY[0] + j)) {
                        flag1 = true;
                        break;
                    }
                    j = j + tileHeight;
                }
            }
            if (isSolid(posX[0], posY[0] + i2)) {
                flag1 = true;
            }
            if (flag1 == true) {
                break;
            }
            moveBy(0, i2);
        }
        if (flag1) {
            j = 0 - posY[0] % tileHeight;
            j = j + tileHeight;
            j = j - 1024;
            moveBy(0, j);
            setCellAnim(facingRight ? (byte) 63 : (byte) 62, 1);
            recoverDelay = animData[clipW][3] + 50 - (animDelay * 10);
            state = 24;
        }
    }

    private void scanCeiling() {
        boolean flag1 = false;
        int j;
        int i;
        for (j = 0, i = 0; i < frameSteps; i = i + 1) {
            velocityY = velocityY + 102;
            j = j + velocityY;
            if (posY[0] + j - 65536 <= ceilingY + ceilingGap && ceilingGap != 0) {
                moveBy(0, ceilingY - posY[0]);
                scrollY -= ceilingY - posY[0] + ceilingGap;
                ceilingGap -= (posY[0] + ceilingGap) % tileHeight;
                ceilingGap -= 1024;
                int offsetX;
                if (ceilingGrabAlt) {
                    offsetX = -(posX[0] % tileWidth) + (facingRight ? -1024 + tileWidth : 1024);
                } else {
                    offsetX = -(posX[0] % tileWidth) + (facingRight ? -1024 : tileWidth);
                }
                startHang(true, offsetX, ceilingGap, false);
                boxWidth = 8;
                boxHeight = 12;
                return;
            }
        }
        int l = 0;
        while (l <= j) {
            l = l + tileHeight;
            if (isSolid(posX[0], posY[0] + l) && !isSolid(posX[0], posY[0] + l - tileHeight)) {
                flag1 = true;
                j = l;
                break;
            }
        }
        if ((flag1 == true) && (j > 0)) {
            frameIndex = frameIndex ^ frameIndex;
            diveActive = false;
            pendingKey = pendingKey ^ pendingKey;
            boxWidth = 8;
            boxHeight = 12;
            int k = j - (posY[0] + j) % tileHeight;
            k = k - 1024;
            velocityY = 0;
            moveBy(0, k);
            onGround[0] = true;
            startGuard();
        } else {
            translateBy(0, j);
        }
    }

    private void scanWall() {
        boolean flag1 = false;
        boolean flag2 = false;
        int l, j, k2, i;
        for (i = 0, k2 = 0; i < frameSteps; i = i + 1) {
            velocityY += 102;
            if (velocityY > 6553) {
                velocityY = 6553;
            }
            k2 = k2 + velocityY;
            for (j = 0; j <= k2; j = j + tileHeight) {
                if (isSolid(posX[0], posY[0] + j)) {
                    flag1 = true;
                    k2 = j;
                    break;
                }
                if (!isSolid(posX[0] + (facingRight ? (-tileWidth) : tileWidth), posY[0] + j)
                        || isSolid(posX[0] + (facingRight ? (-tileWidth) : tileWidth), posY[0] + j - tileHeight)) {
                    continue;
                }
                flag1 = true;
                flag2 = true;
                k2 = j;
                break;
            }
        }
        if (flag1 == true) {
            pendingKey = pendingKey ^ pendingKey;
            k2 = k2 - (posY[0] + k2) % tileHeight;
            k2 = k2 - 1024;
            posY[0] += k2;
            if (flag2) {
                translateBy(facingRight ? -1024 : 1024, 0);
            }
            l = tileAt(posX[0], posY[0]);
            if (tileTypes[l] == 3) {
                startSpecialMove(
                        flag2 ? (facingRight ? -(tileWidth >> 1) : (tileWidth >> 1)) : ((facingRight ? tileWidth : -tileWidth) >> 1), 0, l);
                frameIndex = frameIndex ^ frameIndex;
                diveActive = false;
                return;
            } else {
                startY = posY[0] - startY;
                startY >>= 10;
                startY = startY / fallUnit;
                resetFall();
                if (startY < 31) {
                    frameIndex = frameIndex ^ frameIndex;
                    diveActive = false;
                    startGuard();
                } else if (startY < 52) {
                    frameIndex = frameIndex ^ frameIndex;
                    diveActive = false;
                    renderRow(50);
                    startRecover();
                } else {
                    if (startY < 70) {
                        if (diveActive) {
                            frameIndex = frameIndex ^ frameIndex;
                            diveActive = false;
                            renderRow(50);
                            startRecover();
                        } else {
                            frameIndex = frameIndex ^ frameIndex;
                            diveActive = false;
                            startDeath(122);
                        }
                    } else {
                        frameIndex = frameIndex ^ frameIndex;
                        diveActive = false;
                        startDeath(121);
                    }
                }
                startY = startY ^ startY;
                return;
            }

        } else {
            moveBy(0, k2);
        }
    }

    public static boolean save(DataOutputStream dataOutputStream) {
        if (savedState2 == 1) {
            lastLevel = currentLevel;
        }
        try {
            dataOutputStream.writeByte(lastLevel);
            dataOutputStream.writeByte(nextLevel);
            dataOutputStream.writeBoolean(bonusCarried);
            dataOutputStream.writeInt(elapsedSeconds);
            dataOutputStream.writeInt(lastBonus);
            dataOutputStream.writeInt(bestTime);
            dataOutputStream.writeInt(bestTime2);
            dataOutputStream.writeInt(bestBonus);
            dataOutputStream.writeInt(bestBonus2);
            dataOutputStream.writeBoolean(levelFinished);
            int i;
            for (i = 0; i < 5; i = i + 1) {
                for (int j = 0; j < levelData[i].length; j = j + 1) {
                    dataOutputStream.writeBoolean(levelCompleted[i][j]);
                    if (i == 0 || i == 3) {
                        continue;
                    }
                    dataOutputStream.writeInt(levelRecords[i][j][0]);
                    dataOutputStream.writeInt(levelRecords[i][j][1]);
                    dataOutputStream.writeInt(levelRecords[i][j][2]);
                }

            }

            for (i = 0; i < levelData[3].length; i = i + 1) {
                dataOutputStream.writeBoolean(levelCompleted[3][i]);
            }

            dataOutputStream.writeBoolean(carryRowB);
            dataOutputStream.writeBoolean(carryRowD);
            dataOutputStream.writeBoolean(carryColB);
            dataOutputStream.writeBoolean(carryColD);
            dataOutputStream.writeBoolean(carryDiagB);
            dataOutputStream.writeBoolean(hintsEnabled);
            dataOutputStream.writeInt(videoProgress);
            dataOutputStream.writeUTF(GAME_ID);
        } catch (Exception exception) {
            return false;
        }
        return true;
    }

    public static boolean load(DataInputStream dataInputStream) {
        try {
            lastLevel = dataInputStream.readByte();
            nextLevel = dataInputStream.readByte();
            bonusAwarded = dataInputStream.readBoolean();
            bonusCarried = bonusAwarded;
            elapsedSeconds = dataInputStream.readInt();
            lastBonus = dataInputStream.readInt();
            bestTime = dataInputStream.readInt();
            bestTime2 = dataInputStream.readInt();
            bestBonus = dataInputStream.readInt();
            bestBonus2 = dataInputStream.readInt();
            levelFinished = dataInputStream.readBoolean();
            int i;
            for (i = 0; i < 5; i = i + 1) {
                for (int j = 0; j < levelData[i].length; j = j + 1) {
                    levelCompleted[i][j] = dataInputStream.readBoolean();
                    if (i == 0 || i == 3) {
                        continue;
                    }
                    levelRecords[i][j][0] = dataInputStream.readInt();
                    levelRecords[i][j][1] = dataInputStream.readInt();
                    levelRecords[i][j][2] = dataInputStream.readInt();
                }

            }

            for (i = 0; i < levelData[3].length; i = i + 1) {
                levelCompleted[3][i] = dataInputStream.readBoolean();
            }

            canBreakTile = dataInputStream.readBoolean();
            canSpecial = dataInputStream.readBoolean();
            canHeavyAttack = dataInputStream.readBoolean();
            canClimb = dataInputStream.readBoolean();
            canLunge = dataInputStream.readBoolean();
            carryRowB = canBreakTile;
            carryRowD = canSpecial;
            carryColB = canHeavyAttack;
            carryColD = canClimb;
            carryDiagB = canLunge;
            hintsEnabled = dataInputStream.readBoolean();
            videoProgress = dataInputStream.readInt();
            GAME_ID = dataInputStream.readUTF();
            return true;
        } catch (Exception exception) {
        }
        return false;
    }

    public static String getLevelPath(int i, int j) {
        String s = new StringBuffer().append(GAME_ID).append("/").append("Yamakasi").append("_").toString();
        String s1;
        switch (i) {
            case 0:
                break;

            case 1:
                s1 = new StringBuffer().append(s).append("Adventure").toString();
                s = s1;
                break;

            case 2:
                s1 = new StringBuffer().append(s).append("Challenge").toString();
                s = s1;
                break;

            case 3:
                break;

            case 4:
                s1 = new StringBuffer().append(s).append("Bonus").toString();
                s = s1;
                break;
        }
        int txt1, txt2, txt3;
        if (i == 1 && j == 10) {
            txt1 = bestTime2;
            txt2 = bestBonus;
            txt3 = bestBonus2;
        } else {
            txt1 = levelRecords[i][j][0];
            txt2 = levelRecords[i][j][1];
            txt3 = levelRecords[i][j][2];
        }
        s = new StringBuffer().append(s).append("_").append(j).append("/").append(3600 - txt1).append("/").append(txt2).append("/").append(txt3)
                .toString();

        return s;
    }
}
