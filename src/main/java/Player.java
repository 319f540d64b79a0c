public final class Player extends World {
    public int lives = 4;
    public static int level = 0;
    public static int stage = 0;
    public static int checkpointX = 0;
    public static int checkpointY = 0;
    public static int bonusCounter = 0;
    public static int collectedItems = 0;
    public static int totalItems = 0;
    public static boolean specialTilesEnabled = false;
    public static boolean canVault = false;
    public static long elapsedTime = 0L;
    public static int score = 0;
    public static boolean facingLeft = true;
    public static boolean climbIntent = false;
    public static int climbHeight = 0;
    public static int walkSpeed;
    public static int velocityX = 0;
    public static int velocityY = 0;
    public static int stateTimer = 0;
    public static int state = 0;
    public static int landingMinY = 0;
    public static int jumpStartY = 0;
    public static int meterMin = 0;
    public static int meterMax = 0;
    public static int meterValue = 0;
    public static int meterSpeed = 0;
    public static int meterTile = 0;
    public static int hangStartY = 0;
    public static int sprintStartTime = 0;
    public static int idleTimer = 0;
    public static int fallType = 0;
    public static int runMomentum = 0;
    public static int jumpOriginY = 0;
    public static int jumpDelay = 0;
    public static boolean jumping = false;
    public static boolean highJumping = false;
    public static int climbOffsetY = 0;
    public static boolean edgeWarned = false;
    public static boolean stopAtEdge = false;
    public static int edgeStopX = 0;
    public static boolean walkRestart = false;
    public static boolean falling = false;
    public static boolean diving = false;
    public static boolean moving = false;
    public static int pendingKey = 0;
    public static boolean sprinting = false;
    public static int sprintStopTimer = 0;
    public static int effectX = 0;
    public static int effectY = 0;
    public static int effectTimer;
    public static int keyHoldTime = 0;
    public static int shakeX = 0;
    public static int shakeY = 0;
    public static int shakeTimer = 0;
    public static int flashTimer = 0;
    public static int comboTimer = 0;
    public static int comboCount = 0;
    public static int bonusTimer = 0;
    public static int messageId = 0;
    public static int hintTimer = 0;
    public static int messageTimer = 0;

    // Looks up to two tiles ahead; starts a gap jump when the way is clear.
    private boolean checkGapJump() {
        int height = 0;
        for (int step = 1; step <= 2; step++) {
            if ((height = obstacleHeight(World.posX[0] + (facingLeft ? -World.tileWidth : World.tileWidth) * step, World.posY[0] + height * World.tileHeight)) >= 6) {
                climbIntent = true;
                for (int row = 1; row <= 20; row++) {
                    if (World.isSolid(World.posX[0] + (facingLeft ? -World.tileWidth : World.tileWidth) * (step - 1), World.posY[0] - row * World.tileHeight)) {
                        climbIntent = false;
                        if (step > 1) {
                            startGapJump();
                            return true;
                        }
                        return false;
                    }
                }
                if (height <= 12) {
                    int tile = World.tileIndexAt(World.posX[0] + (facingLeft ? -World.tileWidth : World.tileWidth) * step, World.posY[0] - height * World.tileHeight);
                    byte type;
                    if ((type = World.tileTypes[tile]) == 3 || type == 1 || type == 2) {
                        climbIntent = false;
                        if (step == 1) {
                            return false;
                        }
                        startGapJump();
                        return true;
                    }
                }
                return false;
            }
        }
        startGapJump();
        return true;
    }

    // Starts walking; first time a drop lies ahead, remembers where to stop.
    private void beginWalk() {
        if (edgeWarned) {
            edgeWarned = false;
            startWalking(true);
            return;
        }
        int scanned = 0;
        int dropAhead = 0;
        int noFloorNear = 0;
        int heightAhead = obstacleHeight(World.posX[0] + (facingLeft ? -World.tileWidth : World.tileWidth), World.posY[0] + 0 * World.tileHeight);
        int step = 0;
        if (heightAhead < 12) {
            for (step = 1; step <= 2; step++) {
                dropAhead = 1;
                if (!World.isSolid(World.posX[0] + (facingLeft ? -2048 : 2048), World.posY[0] + World.tileHeight)) {
                    noFloorNear = 1;
                }
                for (int depth = 1; depth <= 8; depth++) {
                    if (World.isSolid(World.posX[0] + (facingLeft ? -World.tileWidth : World.tileWidth) * step, World.posY[0] + depth * World.tileHeight)) {
                        dropAhead = 0;
                        break;
                    }
                }
                if (dropAhead != 0) {
                    break;
                }
            }
        }
        if (dropAhead != 0 && noFloorNear == 0) {
            edgeWarned = true;
            stopAtEdge = true;
            edgeStopX = World.posX[0];
            edgeStopX -= World.posX[0] % World.tileWidth;
            if (facingLeft) {
                edgeStopX -= World.tileWidth * (step - 1);
            } else {
                edgeStopX += World.tileWidth * step;
                edgeStopX -= 1024;
            }
        } else {
            stopAtEdge = false;
        }
        startWalking(true);
    }

    private void tickExitDelay() {
        if (stateTimer <= 0) {
            enterMode(2);
            return;
        }
        stateTimer -= World.frameTicks;
    }

    private void tickRecover() {
        if (stateTimer <= 0) {
            if (pendingKey == 300 || pendingKey == 301) {
                pendingKey ^= pendingKey;
            }
            state = 38;
            stateTimer = 20;
            setAnimation(facingLeft ? (byte) 103 : (byte) 102, 1);
            lockInput(50);
            return;
        }
        stateTimer -= World.frameTicks;
    }

    private void tickPause() {
        if (stateTimer <= 0) {
            becomeIdle(false);
            return;
        }
        stateTimer -= World.frameTicks;
    }

    private static void tickBounceStart() {
        if (stateTimer <= 0) {
            velocityY = -3072;
            velocityX = facingLeft ? -1024 : 1024;
            state = 35;
            return;
        }
        stateTimer -= World.frameTicks;
    }

    // Applies gravity for the frame and handles the landing.
    private void updateFall() {
        int offsetX = 0;
        int offsetY = 0;
        for (int tick = 1; tick <= World.frameTicks; tick++) {
            velocityY += 102;
            if (velocityY > 6553) {
                velocityY = 6553;
            }
            offsetY += velocityY;
            if (velocityX != 0) {
                offsetX = velocityX * tick;
            }
            if (landingMinY <= World.posY[0] + offsetY && World.isSolid(World.posX[0] + offsetX, World.posY[0] + offsetY)) {
                int landY = offsetY - (World.posY[0] + offsetY) % World.tileHeight;
                landY -= 1024;
                Player mover = this;
                int stepX = offsetX;
                int stepY = landY;
                // Push the player up until it no longer stands inside the ground.
                while (true) {
                    mover.movePlayer(stepX, stepY);
                    if (!World.isSolid(World.posX[0], World.posY[0])) {
                        break;
                    }
                    mover = this;
                    stepX = 0;
                    stepY = -World.tileHeight;
                }
                int tile = World.tileIndexAt(World.posX[0], World.posY[0]);
                if (World.tileTypes[tile] == 3) {
                    falling = false;
                    diving = false;
                    landOnPole(-World.posX[0] % World.tileWidth + (facingLeft ? World.tileWidth - (World.tileWidth >> 1) : World.tileWidth >> 1), 0, tile);
                    return;
                }
                falling = false;
                diving = false;
                state = 34;
                byte anim;
                int animMode;
                switch (fallType) {
                    case 0:
                        anim = facingLeft ? (byte) 97 : (byte) 96;
                        animMode = 1;
                        break;
                    case 1:
                        anim = facingLeft ? (byte) 93 : (byte) 92;
                        animMode = 1;
                        break;
                    case 2:
                        anim = facingLeft ? (byte) 92 : (byte) 93;
                        animMode = 1;
                        break;
                    case 3:
                        anim = facingLeft ? (byte) 92 : (byte) 93;
                        animMode = 1;
                        break;
                    default:
                        return;
                }
                setAnimation(anim, animMode);
                stateTimer = 40;
                return;
            }
        }
        movePlayer(offsetX, offsetY);
    }

    private void tickLandingRecover() {
        if (stateTimer <= 0) {
            moving = false;
            if (fallType == 0 || fallType == 2 || fallType == 3) {
                facingLeft = !facingLeft;
            }
            becomeIdle(false);
            return;
        }
        stateTimer -= World.frameTicks;
    }

    private void tickActionEnd() {
        if (stateTimer <= 0) {
            pendingKey ^= pendingKey;
            endAction();
            return;
        }
        stateTimer -= World.frameTicks;
    }

    private void tickHighJumpStart() {
        if (stateTimer <= 0) {
            velocityY = -3072;
            movePlayer(0, -32768);
            World.scrollY += 32768;
            highJumping = true;
            if (!facingLeft) {
                velocityX = 1433;
                setAnimation((byte) 82, 1);
                if (pendingKey != 303) {
                    pendingKey ^= pendingKey;
                }
            } else {
                setAnimation((byte) 83, 1);
                velocityX = -1433;
                if (pendingKey != 302) {
                    pendingKey ^= pendingKey;
                }
            }
            state = 3;
            jumpStartY = World.posY[0];
            return;
        }
        stateTimer -= World.frameTicks;
    }

    private void tickRetreatFinish() {
        if (stateTimer <= 0) {
            sprintStartTime ^= sprintStartTime;
            sprinting = false;
            pendingKey ^= pendingKey;
            int newScrollX;
            if (facingLeft) {
                movePlayer(World.tileWidth << 1, 0);
                World.posX[0] -= World.posX[0] % World.tileWidth;
                World.posX[0] -= 1024;
                newScrollX = World.scrollX - (World.tileWidth << 1);
            } else {
                movePlayer(-World.tileWidth << 1, 0);
                World.posX[0] -= World.posX[0] % World.tileWidth;
                World.posX[0] += 1024;
                newScrollX = World.scrollX + (World.tileWidth << 1);
            }
            World.scrollX = newScrollX;
            lockInput(50);
            becomeIdle(false);
            return;
        }
        stateTimer -= World.frameTicks;
    }

    private void tickClimbFinish() {
        if (stateTimer <= 0) {
            pendingKey ^= pendingKey;
            if (climbHeight <= 28) {
                int delay;
                if (climbHeight > 14) {
                    byte anim;
                    if (facingLeft) {
                        movePlayer(-1024, -climbHeight * World.tileHeight);
                        World.scrollX += 1024;
                        anim = 75;
                    } else {
                        movePlayer(1024, -climbHeight * World.tileHeight);
                        World.scrollX -= 1024;
                        anim = 74;
                    }
                    setAnimation(anim, 1);
                    delay = 100;
                } else {
                    byte anim;
                    if (facingLeft) {
                        movePlayer(-1024, -climbHeight * World.tileHeight);
                        World.scrollX += 1024;
                        anim = 77;
                    } else {
                        movePlayer(1024, -climbHeight * World.tileHeight);
                        World.scrollX -= 1024;
                        anim = 76;
                    }
                    setAnimation(anim, 1);
                    delay = 70;
                }
                stateTimer = delay;
                state = 27;
                World.scrollY += climbHeight * World.tileHeight;
                lockInput(stateTimer);
                return;
            }
            int newScrollX;
            if (facingLeft) {
                movePlayer(World.tileWidth >> 1, 0);
                newScrollX = World.scrollX - (World.tileWidth >> 1);
            } else {
                movePlayer(-World.tileWidth >> 1, 0);
                newScrollX = World.scrollX + (World.tileWidth >> 1);
            }
            World.scrollX = newScrollX;
            becomeIdle(false);
            return;
        }
        stateTimer -= World.frameTicks;
    }

    private void tickTurnFinish() {
        if (stateTimer <= 0) {
            lockInput(100);
            if (pendingKey == 302 && !facingLeft || pendingKey == 303 && facingLeft) {
                pendingKey ^= pendingKey;
                becomeIdle(false);
                return;
            }
            pendingKey ^= pendingKey;
            startWalking(true);
            return;
        }
        stateTimer -= World.frameTicks;
    }

    private void snapToGround() {
        World.posY[0] -= World.posY[0] % World.tileHeight;
        while (!World.isSolid(World.posX[0], World.posY[0])) {
            movePlayer(0, World.tileHeight);
        }
        movePlayer(0, -1024);
    }

    private static void tickMeterStart() {
        if (stateTimer <= 0) {
            state = 20;
            return;
        }
        stateTimer -= World.frameTicks;
    }

    // Swinging meter: a key press inside the window succeeds, otherwise the attempt fails.
    private void updateTimingMeter() {
        byte anim;
        if (facingLeft) {
            if (World.animIds[0] == 55 && World.animFrames[0] == World.animSets[0].sequences[55].length - 1) {
                anim = 57;
                setAnimation(anim, 0);
            }
        } else if (World.animIds[0] == 54 && World.animFrames[0] == World.animSets[0].sequences[54].length - 1) {
            anim = 56;
            setAnimation(anim, 0);
        }
        if (pendingKey == 302 || pendingKey == 303 || pendingKey == 300 || pendingKey == 301 || pendingKey == 299) {
            pendingKey ^= pendingKey;
            keyHoldTime ^= keyHoldTime;
            if (meterValue >> 10 >= meterMin && meterValue >> 10 <= meterMax) {
                if (World.tileData[meterTile][6] == 0) {
                    score += World.tileData[meterTile][4];
                    addScore(World.tileData[meterTile][4], 0, 0, false);
                    World.tileData[meterTile][6] = 1;
                } else {
                    score += 2;
                    addScore(2, 0, 0, false);
                }
                onMeterSuccess();
                return;
            }
            meterValue = -1024000;
        }
        meterValue += meterSpeed * World.frameTicks;
        if (meterValue >= 102400) {
            meterValue = 102400;
            meterSpeed = -meterSpeed;
            return;
        }
        if (meterValue < 0) {
            state = 22;
            stateTimer = 20;
            setAnimation(facingLeft ? (byte) 59 : (byte) 58, 1);
            lockInput(100);
        }
    }

    private void tickHangStart() {
        if (stateTimer <= 0) {
            velocityY ^= velocityY;
            state = 23;
            hangStartY = World.posY[0];
            if (facingLeft) {
                movePlayer(World.tileWidth, 0);
                World.scrollX -= World.tileWidth;
                setAnimation((byte) 61, 0);
                return;
            }
            setAnimation((byte) 60, 0);
            movePlayer(-World.tileWidth, 0);
            World.scrollX += World.tileWidth;
            return;
        }
        stateTimer -= World.frameTicks;
    }

    private void tickHangDrop() {
        if (stateTimer <= 0) {
            if (World.posY[0] >= 30 * World.tileHeight + hangStartY) {
                messageId = 121;
                velocityX ^= velocityX;
                velocityY ^= velocityY;
                state = 39;
                stateTimer = 40;
                World.shake(40, 20, 100);
                return;
            }
            state = 25;
            stateTimer = 50;
            if (facingLeft) {
                setAnimation((byte) 65, 1);
                return;
            }
            setAnimation((byte) 64, 1);
            return;
        }
        stateTimer -= World.frameTicks;
    }

    private void tickActionRecover() {
        if (stateTimer <= 0) {
            pendingKey ^= pendingKey;
            becomeIdle(false);
            return;
        }
        stateTimer -= World.frameTicks;
    }

    private void tickPullUpFinish() {
        if (stateTimer <= 0) {
            int newScrollX;
            if (facingLeft) {
                movePlayer(-World.tileWidth, -climbOffsetY);
                newScrollX = World.scrollX + World.tileWidth;
            } else {
                movePlayer(World.tileWidth, -climbOffsetY);
                newScrollX = World.scrollX - World.tileWidth;
            }
            World.scrollX = newScrollX;
            World.scrollY += climbOffsetY;
            lockInput(100);
            switch (pendingKey) {
                case 302:
                    {
                        if (!facingLeft) {
                            becomeIdle(false);
                            break;
                        }
                        setAnimation(facingLeft ? (byte) 1 : (byte) 0, 0);
                        startWalking(true);
                        tryContinueMove();
                        break;
                    }
                case 303:
                    {
                        if (facingLeft) {
                            becomeIdle(false);
                            break;
                        }
                        setAnimation(facingLeft ? (byte) 1 : (byte) 0, 0);
                        startWalking(true);
                        tryContinueMove();
                        break;
                    }
                default:
                    if (pendingKey == 301) {
                        sprintStartTime = (int) elapsedTime;
                        sprinting = true;
                    }
                    setAnimation(facingLeft ? (byte) 1 : (byte) 0, 0);
                    startWalking(true);
                    break;
            }
            pendingKey ^= pendingKey;
            return;
        }
        stateTimer -= World.frameTicks;
    }

    private void tickSlideStart() {
        if (stateTimer <= 0) {
            state = 18;
            stateTimer = 70;
            if (facingLeft) {
                velocityX = -614;
                setAnimation((byte) 29, 1);
                movePlayer(-World.tileWidth, 0);
                World.scrollX += World.tileWidth;
                return;
            }
            velocityX = 614;
            setAnimation((byte) 28, 1);
            movePlayer(World.tileWidth, 0);
            World.scrollX -= World.tileWidth;
            return;
        }
        stateTimer -= World.frameTicks;
    }

    private void updateWalkStart() {
        if (stateTimer <= 0) {
            byte anim;
            if (facingLeft) {
                velocityX = -walkSpeed;
                anim = 1;
            } else {
                velocityX = walkSpeed;
                anim = 0;
            }
            setAnimation(anim, 0);
            startWalking(false);
            lockInput(50);
            return;
        }
        stateTimer -= World.frameTicks;
        walkRestart = false;
        updateWalk(false);
    }

    private void tickRollFinish() {
        if (stateTimer <= 0) {
            if (pendingKey != 300) {
                pendingKey ^= pendingKey;
            }
            endAction();
            return;
        }
        stateTimer -= World.frameTicks;
    }

    private static void tickJumpStart() {
        if (stateTimer <= 0) {
            jumping = true;
            velocityX = !facingLeft ? 2048 : -2048;
            velocityY = -3276;
            velocityY = -3276;
            state = 3;
            jumpStartY = World.posY[0];
            landingMinY = World.posY[0];
            return;
        }
        stateTimer -= World.frameTicks;
    }

    private void tickLandFinish() {
        if (stateTimer <= 0) {
            pendingKey ^= pendingKey;
            becomeIdle(false);
            return;
        }
        stateTimer -= World.frameTicks;
    }

    private void updateJumpDelay() {
        if (jumpDelay > 0) {
            jumpDelay -= World.frameTicks;
            if (jumpDelay <= 0) {
                spawnDust(randomOffset(-30), -35, 30, randomOffset(-30), -20, 30);
                jumpDelay = 0;
                velocityY = -2457;
                jumpOriginY = World.posY[0];
                state = 10;
            }
        }
    }

    private void updateSlide() {
        if (stateTimer <= 0) {
            startWalking(true);
            lockInput(100);
            return;
        }
        stateTimer -= World.frameTicks;
        World.scrollX = facingLeft ? World.scrollX - (World.frameTicks * walkSpeed >> 2) : World.scrollX + (World.frameTicks * walkSpeed >> 2);
    }

    private void tickStopFinish() {
        if (stateTimer <= 0) {
            if (state == 8) {
                pendingKey ^= pendingKey;
                becomeIdle(false);
                return;
            }
            if (pendingKey == 302 && !facingLeft || pendingKey == 303 && facingLeft) {
                pendingKey ^= pendingKey;
                becomeIdle(false);
                return;
            }
            pendingKey ^= pendingKey;
            startWalking(true);
            return;
        }
        stateTimer -= World.frameTicks;
    }

    private void updateRunUp() {
        stateTimer -= World.frameTicks;
        if (stateTimer <= 0) {
            stateTimer ^= stateTimer;
            state = 4;
            velocityX = facingLeft ? -walkSpeed : walkSpeed;
            lockInput(100);
        }
        updateWalk(false);
    }

    private void updateWalkTimed() {
        stateTimer -= World.frameTicks;
        if (stateTimer <= 0) {
            stateTimer ^= stateTimer;
            becomeIdle(false);
            return;
        }
        updateWalk(true);
    }

    // Moves the player along the ground and reacts to walls, ledges and drops.
    private void updateWalk(boolean idleAtEdge) {
        if (walkRestart) {
            byte anim;
            if (facingLeft) {
                velocityX = -walkSpeed;
                if (World.animIds[0] != 1) {
                    anim = 1;
                    setAnimation(anim, 0);
                }
            } else {
                velocityX = walkSpeed;
                if (World.animIds[0] != 0) {
                    anim = 0;
                    setAnimation(anim, 0);
                }
            }
            walkRestart = false;
        }
        int height = 0;
        int step;
        for (step = 1; step <= World.frameTicks && (height = obstacleHeight(World.posX[0] + step * velocityX, World.posY[0] + step * velocityY)) <= 0; step++) {}
        if (stopAtEdge & (velocityX != 1433 && velocityX != -1433)) {
            if (facingLeft) {
                if (World.posX[0] + step * velocityX < edgeStopX) {
                    World.posX[0] = edgeStopX;
                    stopAtEdge = false;
                    becomeIdle(false);
                    return;
                }
            } else if (World.posX[0] + step * velocityX > edgeStopX) {
                World.posX[0] = edgeStopX;
                stopAtEdge = false;
                becomeIdle(false);
                return;
            }
        }
        if (height < 4) {
            int heightAhead = obstacleHeight(World.posX[0] + step * velocityX + (facingLeft ? -World.tileWidth : World.tileWidth), World.posY[0] + step * velocityY);
            if (sprinting) {
                int spareX = 0;
                int spareY = 0;
                int tile = World.tileIndexAt(World.posX[0] + step * velocityX, World.posY[0] + step * velocityY);
                byte type;
                if ((type = World.tileTypes[tile]) == 5 && specialTilesEnabled) {
                    moving = false;
                    movePlayer(step * velocityX, step * velocityY);
                    stopAtEdge = false;
                    if (useSpecialTile(tile)) {
                        return;
                    }
                }
                if (heightAhead >= 16) {
                    if (runMomentum >= 46080) {
                        int wallBehind = 0;
                        for (int row = 1; row < 4; row++) {
                            if (World.isSolid(World.posX[0] + (facingLeft ? World.tileWidth : -World.tileWidth), World.posY[0] + row * World.tileHeight)) {
                                wallBehind = 1;
                                break;
                            }
                        }
                        if (wallBehind != 0 && canVault) {
                            moving = false;
                            int moveX;
                            int snapX = (moveX = step * velocityX) - (World.posX[0] + step * velocityX) % World.tileWidth;
                            if (!facingLeft) {
                                snapX += World.tileWidth;
                            }
                            movePlayer(snapX, 0);
                            World.scrollX -= snapX;
                            startVault();
                            stopAtEdge = false;
                            return;
                        }
                    } else {
                        sprintStopTimer = 10;
                        sprinting = false;
                    }
                }
            }
            if (climbIntent && heightAhead >= 8) {
                moving = false;
                int moveX;
                int snapX = (moveX = step * velocityX) - (World.posX[0] + step * velocityX) % World.tileWidth;
                if (!facingLeft) {
                    snapX += World.tileWidth + 1024;
                } else {
                    snapX -= 1024;
                }
                stopAtEdge = false;
                startClimb(snapX, heightAhead);
                return;
            }
            byte typeAhead = 0;
            int tileAhead = 0;
            try {
                tileAhead = World.tileIndexAt(World.posX[0] + step * velocityX + (facingLeft ? -World.tileWidth : World.tileWidth), World.posY[0] - heightAhead * World.tileHeight);
                typeAhead = World.tileTypes[tileAhead];
            } catch (Exception ignored) {}
            if (typeAhead == 1 || typeAhead == 2 || typeAhead == 3 && heightAhead <= 8) {
                int moveX;
                int snapX = (moveX = step * velocityX) - (World.posX[0] + step * velocityX) % World.tileWidth;
                int edgeX;
                int grabX = (edgeX = facingLeft ? snapX - World.tileWidth : snapX + World.tileWidth) + (World.tileWidth >> 1);
                moving = false;
                stopAtEdge = false;
                grabLedge(grabX, -heightAhead * World.tileHeight, velocityX == 1433 || velocityX == -1433 || state == 5, sprinting, typeAhead != 1 && (typeAhead != 3 || World.tileData[tileAhead][5] == 1));
                return;
            }
            if (state == 5) {
                int clearAbove = 1;
                for (int row = 0; row < 20; row++) {
                    if (true == World.isSolid(World.posX[0] + step * velocityX, World.posY[0] - row * World.tileHeight)) {
                        clearAbove = 0;
                        break;
                    }
                }
                if (12 < heightAhead && clearAbove == 1) {
                    moving = false;
                    int moveX;
                    int snapX = (moveX = step * velocityX) - (World.posX[0] + step * velocityX) % World.tileWidth;
                    if (!facingLeft) {
                        snapX += World.tileWidth;
                    }
                    movePlayer(snapX, 0);
                    World.scrollX -= snapX;
                    stopAtEdge = false;
                    startWallClimb();
                    return;
                }
                if (4 < heightAhead && heightAhead < 12
                        && 4 > obstacleHeight(World.posX[0] + step * velocityX + ((facingLeft ? -World.tileWidth : World.tileWidth) << 1), World.posY[0] + step * velocityY + heightAhead * World.tileHeight)) {
                    moving = false;
                    int moveX;
                    int snapX = (moveX = step * velocityX) - (World.posX[0] + step * velocityX) % World.tileWidth;
                    if (!facingLeft) {
                        snapX += World.tileWidth;
                    } else {
                        snapX -= 10;
                    }
                    stopAtEdge = false;
                    startMantle(snapX, -heightAhead * World.tileHeight);
                    return;
                }
            }
        }
        if (height > 0) {
            step--;
            if (height >= 4) {
                byte type = 0;
                int tile = 0;
                try {
                    tile = World.tileIndexAt(World.posX[0] + step * velocityX + (facingLeft ? -World.tileWidth : World.tileWidth), World.posY[0] - height * World.tileHeight);
                    type = World.tileTypes[tile];
                } catch (Exception ignored) {}
                if (type != 1 && type != 2 && type != 3) {
                    if (height < 8) {
                        moving = false;
                        World.scrollY += height * World.tileHeight;
                        movePlayer(World.frameTicks * velocityX, -height * World.tileHeight);
                        stopAtEdge = false;
                        stepUp();
                        return;
                    }
                    moving = false;
                    stopAtEdge = false;
                    climbIntent = false;
                    slideBy((step - 1) * velocityX, 0);
                    becomeIdle(false);
                    return;
                }
                int moveX;
                int snapX = (moveX = step * velocityX) - (World.posX[0] + step * velocityX) % World.tileWidth;
                int edgeX;
                int grabX = (edgeX = facingLeft ? snapX - World.tileWidth : snapX + World.tileWidth) + (World.tileWidth >> 1);
                moving = false;
                stopAtEdge = false;
                grabLedge(grabX, -height * World.tileHeight, velocityX == 1433 || velocityX == -1433 || state == 5, sprinting, type != 1 && (type != 3 || World.tileData[tile][5] == 1));
                return;
            }
            World.scrollY += height * World.tileHeight;
            movePlayer(World.frameTicks * velocityX, -height * World.tileHeight);
            lockInput(40);
        }
        if (!World.isSolid(World.posX[0] + step * velocityX, World.posY[0] + step * velocityY + 1024)) {
            stopAtEdge = false;
            World.posX[0] -= World.posX[0] % World.tileWidth;
            int[] xs;
            int index;
            int value;
            if (facingLeft) {
                xs = World.posX;
                index = 0;
                value = xs[index] + 1024;
            } else {
                World.posX[0] += World.tileWidth;
                xs = World.posX;
                index = 0;
                value = xs[index] - 1024;
            }
            xs[index] = value;
            pendingKey = 0;
            if (idleAtEdge) {
                moving = false;
                becomeIdle(false);
                return;
            }
            startFalling();
        } else {
            slideBy((step - 1) * velocityX, 0);
        }
        World.updateActor(0);
    }
}
