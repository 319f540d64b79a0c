// Player character state machine: movement, ledge handling, attacks, special moves and recovery.
public final class GameScreen extends GameBase {
   public int fallSpeed = 4;
   public static int frameTick = 0;
   public static int lastState = 0;
   public static int moveIndex = 0;
   public static int inputMask = 0;
   public static int pendingAction = 0;
   public static int mode2 = 0;
   public static int stage = 0;
   public static boolean canBreakTile = false;
   public static boolean canSpecial = false;
   public static boolean canHeavyAttack = false;
   public static boolean canLunge = false;
   public static int bonusScore = 0;
   public static boolean grounded = false;
   public static boolean airborne = false;
   public static boolean bonusActive = false;
   public static boolean hasCheckpoint = false;
   public static boolean invincible = false;
   public static boolean attacking = false;
   public static boolean isGameOver = false;
   public static boolean isVictory = false;
   public static boolean falling = false;
   public static int bestLevel = -1;
   public static boolean facingRight = true;
   public static boolean hitPending = false;
   public static int dropHeight = 0;
   public static int jumpBase;
   public static int dragOffset = 0;
   public static int dragStart = 0;
   public static int stateTimer = 0;
   public static int state = 0;
   public static int accelX = 0;
   public static int startY = 0;
   public static int ceilingY = 0;
   public static int ceilingGap = 0;
   public static int cursorY = 0;
   public static int specialRate = 0;
   public static int cursorX = 0;
   public static int holdTicks = 0;
   public static int comboTimer = 0;
   public static int landTicks = 0;
   public static int recoveryLevel = 0;
   public static int swingTicks = 0;
   public static int shotCount = 0;
   public static int chainCount = 0;
   public static int attackVariant = 0;
   public static int idleTicks = 0;
   public static int energy = 0;
   public static int comboCount = 0;
   public static int energyRegen = 0;
   public static int climbHeight = 0;
   public static int bufferMode = 0;
   public static boolean flagM2 = false;
   public static boolean canMove = false;
   public static boolean flagO2 = false;
   public static int delayTicks = 0;
   public static boolean canAttackAir = false;
   public static boolean falling2 = false;
   public static int pushTicks = 0;
   public static boolean isFlashing = false;
   public static boolean directionFlip = false;
   public static boolean armed = false;
   public static int targetX = 0;
   public static int targetY = 0;
   public static boolean flipUsed = false;
   public static int actionTicks = 0;
   public static boolean paused = false;
   public static int cooldown = 0;
   public static boolean blinkOn3 = false;
   public static int hitTimer = 0;
   public static int blinkInterval = 0;
   public static int blinkMessageId = 0;
   public static int animId = 0;
   public static int bonusStage = 0;

   private void startJump(boolean bigJump) {
      if (bigJump) {
         setCellAnim(facingRight ? (byte) 105 : (byte) 104, 1);
         stateTimer = 20;
         dragOffset = facingRight ? -jumpBase : jumpBase;
         dragOffset >>= 1;
         state = 40;
      } else {
         setCellAnim(facingRight ? (byte) 3 : (byte) 2, 0);
         state = 0;
      }
   }

   private static void resetPose(boolean asJumpAir) {
      directionFlip = asJumpAir;
      state = 4;
      dragStart = 0;
   }

   private boolean tryPowerAttack() {
      if (energy < 61440) {
         cooldown = 10;
         return false;
      } else {
         energy -= 61440;
         if (energy < 0) {
            energy = 0;
         }

         comboCount = 100;
         if (!suppressEffects) {
            smoothPanTo(applyFacing(0), -20, 100);
         }

         dragOffset = facingRight ? -1433 : 1433;
         dragStart = 0;
         state = 5;
         stateTimer = 100;
         blinkMessageId = 140;
         hitTimer = 100;
         blinkInterval = 20;
         blinkOn3 = true;
         return true;
      }
   }

   // Scans up to 24 rows above the player for a ledge edge; the number of rows
   // left decides between a plain fall, a climb or a roll onto the ledge.
   private void scanLedge() {
      boolean hasTile = false;
      int wallTiles = 24;
      int slopeType = 0;
      int probeTile;
      if (facingRight) {
         probeTile = posY[0] - 24 * tileH;
         while (true) {
            if (probeTile < posY[0]) {
               if (isBlocked(posX[0], probeTile) && !isBlocked(posX[0], probeTile - tileH) && !isBlocked(posX[0] + tileW, probeTile)) {
                  hasTile = true;
               } else {
                  --wallTiles;
                  probeTile += tileH;
                  continue;
               }
            }

            if (wallTiles < 8) {
               wallTiles = 24;
               probeTile = posY[0] - 24 * tileH;
               while (probeTile < posY[0]) {
                  if (isBlocked(posX[0] - (tileW >> 1), probeTile) && !isBlocked(posX[0] - (tileW >> 1), probeTile - tileH) && !isBlocked(posX[0], probeTile)) {
                     slopeType = getTileAt(posX[0] - tileW, probeTile);
                     if (slopeType != 0) {
                        slopeType = cellType[slopeType];
                     }
                     break;
                  }

                  --wallTiles;
                  probeTile += tileH;
               }
            }
            break;
         }
      } else {
         for (int k = posY[0] - 24 * tileH; k < posY[0]; k += tileH) {
            if (isBlocked(posX[0], k) && !isBlocked(posX[0], k - tileH) && !isBlocked(posX[0] - tileW, k)) {
               hasTile = true;
               break;
            } else {
               --wallTiles;
            }
         }

         if (wallTiles < 8) {
            wallTiles = 24;

            for (int k = posY[0] - 24 * tileH; k < posY[0]; k += tileH) {
               if (isBlocked(posX[0] + (tileW >> 1), k) && !isBlocked(posX[0] + (tileW >> 1), k - tileH) && !isBlocked(posX[0], k)) {
                  slopeType = getTileAt(posX[0] + (tileW >> 1), k);
                  if (slopeType != 0) {
                     slopeType = cellType[slopeType];
                  }
                  break;
               }

               --wallTiles;
            }
         }
      }

      if (slopeType != 0 && (slopeType == 3 || slopeType == 1 || slopeType == 2)) {
         shakeTicks = 4;
         shakeAmount = 24;
         setCellAnim(facingRight ? (byte) 9 : (byte) 8, 1);
         dragOffset = 0;
         climbHeight = 0;
         bufferMode = 40;
         state = 7;
      } else if (wallTiles > 15) {
         setCellAnim(facingRight ? (byte) 9 : (byte) 8, 1);
         shakeTicks = 4;
         shakeAmount = 24;
         dragOffset = 0;
         climbHeight = -(wallTiles * tileH);
         bufferMode = 40;
         state = 7;
         flagO2 = hasTile;
      } else if (wallTiles >= 11) {
         camY += wallTiles * tileH;
         int targetY = -(wallTiles * tileH);
         targetY -= (posY[0] + targetY) % tileH;
         targetY -= 1024;
         if (hasTile) {
            startRoll(true, -(posX[0] % tileW) + (facingRight ? tileW - 1024 : 0), targetY, false);
         } else {
            startRoll(true, -(posX[0] % tileW) + (facingRight ? -1024 : tileW), targetY, false);
         }
      } else if (wallTiles < 7 || slopeType == 1 || slopeType == 2 || slopeType == 3) {
         shakeTicks = 4;
         shakeAmount = 24;
         setCellAnim(facingRight ? (byte) 9 : (byte) 8, 1);
         dragOffset = 0;
         climbHeight = 0;
         bufferMode = 40;
         state = 7;
      } else {
         int targetY = -(wallTiles * tileH);
         targetY -= (posY[0] + targetY) % tileH;
         targetY -= 1024;
         camY -= targetY;
         startRoll(false, -(posX[0] % tileW) + (facingRight ? -1024 : tileW), targetY, false);
      }
   }

   private void initExitCells() {
      canAttackAir = false;
      falling2 = false;
      flagM2 = true;
      canMove = false;
      startY = posY[0];
      switch (state) {
         case 0:
         case 4:
         case 20:
            dragOffset = 1433;
            break;
         case 5:
            dragOffset = 1638;
         default:
      }

      byte cellAnimId;
      if (facingRight) {
         dragOffset = -dragOffset;
         cellAnimId = 5;
      } else {
         cellAnimId = 4;
      }

      setCellAnim(cellAnimId, 1);
      bufferMode = 10;
      state = 3;
   }

   private static void startLanding() {
      flagM2 = false;
      accelX = posY[0];
      if (state == 18) {
         isFlashing = true;
      } else {
         isFlashing = false;
         dragOffset = facingRight ? -1351 : 1351;
      }

      state = 3;
      dragStart = 102;
      startY = posY[0];
   }

   private void startHurt() {
      state = 6;
      dragStart = dragOffset = 0;
      stateTimer = 20;
      setCellAnim(facingRight ? (byte) 11 : (byte) 10, 1);
   }

   private void startRoll(boolean isAir, int slantWidth, int slantHeight, boolean balanced) {
      shiftView(slantWidth, slantHeight);
      if (isAir) {
         if (facingRight) {
            dragOffset = 0;
         }
         setCellAnim(facingRight ? (byte) 13 : (byte) 12, 1);
         stateTimer = 170;
         setCameraZoom(170);
         state = balanced ? 9 : 8;
      } else {
         if (facingRight) {
            dragOffset = 0;
         }
         setCellAnim(facingRight ? (byte) 15 : (byte) 14, 1);
         stateTimer = 80;
         setCameraZoom(80);
         state = balanced ? 9 : 8;
      }

      camX -= slantWidth;
   }

   private void startGuard() {
      state = 12;
      dragStart = dragOffset = 0;
      stateTimer = 10;
      setCellAnim(facingRight ? (byte) 17 : (byte) 16, 1);
   }

   private void startCharge() {
      state = 13;
      dragStart = dragOffset = 0;
      stateTimer = 60;
      setCameraZoom(60);
      setCellAnim(facingRight ? (byte) 19 : (byte) 18, 1);
      smoothPanTo(applyFacing(0), 0, 60);
   }

   private void startBlock() {
      state = 14;
      dragStart = dragOffset = 0;
      setCellAnim(facingRight ? (byte) 21 : (byte) 20, 0);
   }

   private void startSlide() {
      actionTicks = 0;
      paused = false;
      state = 32;
      dragStart = dragOffset = 0;
      if (facingRight) {
         shiftViewStatic(1024, tileH << 3);
         setCellAnim((byte) 7, 0);
      } else {
         shiftViewStatic(-1024, tileH << 3);
         setCellAnim((byte) 6, 0);
      }

      startY = posY[0];
      setCameraZoom(100);
   }

   private void startTurn() {
      stateTimer = 30;
      state = 16;
      flagM2 = false;
      canMove = true;
      if (facingRight) {
         setCellAnim((byte) 24, 1);
         facingRight = false;
         shiftView(1024, 27648);
         camX -= 1024;
         camY -= 27648;
      } else {
         setCellAnim((byte) 25, 1);
         facingRight = true;
         shiftView(-1024, 27648);
         camX += 1024;
         camY -= 27648;
         dragOffset = -2048;
      }

      startY = posY[0];
      setCameraZoom(50);
   }

   private void startSwing(int swingX, int swingY) {
      state = 17;
      stateTimer = 30;
      shiftView(swingX, swingY);
      camX -= swingX;
      camY -= swingY;
      int vecX;
      if (facingRight) {
         setCellAnim((byte) 27, 1);
         vecX = -((baseSpeedX >> 2) + (speedBoost << 1));
      } else {
         setCellAnim((byte) 26, 1);
         vecX = (baseSpeedX >> 2) + (speedBoost << 1);
      }

      setCameraTarget(vecX, -baseSpeedY >> 2, 30);
   }

   private void chooseAttack(int slantX, int slantY, boolean canUpper, boolean groundAttack, boolean canDoCombo) {
      comboTimer = 0;
      paused = false;
      shiftView(slantX, slantY);
      camX -= slantX;
      camY -= slantY;
      delayTicks = slantY;
      int attackRoll = MainCanvas.randomRange(0, 99);
      if (groundAttack) {
         if (canDoCombo && canHeavyAttack) {
            if (energy >= 30720) {
               energy -= 30720;
               comboCount = 60;
               if (attackRoll < 70) {
                  startUppercut();
               } else {
                  startStrike();
               }

               return;
            }

            cooldown = 10;
         }

         if (canSpecial) {
            if (energy >= 30720) {
               energy -= 30720;
               comboCount = 60;
               if (attackRoll < 70) {
                  startJab();
               } else {
                  startKick();
               }

               return;
            }

            cooldown = 10;
         }
      }

      if (canUpper && canLunge) {
         if (attackRoll < 55) {
            startBounceOff();
         } else {
            startLunge();
         }
      } else if (attackRoll < 60) {
         startSpin();
      } else {
         startThrust();
      }
   }

   private void startSpin() {
      animId = 83;
      beginAttack(1, 3, grounded, true);
      grounded = true;
      state = 19;
      stateTimer = 70;
      if (facingRight) {
         setCellAnim((byte) 35, 1);
         setCameraTarget(camX - (tileW << 1), camY, 70);
      } else {
         setCellAnim((byte) 34, 1);
         setCameraTarget(camX + (tileW << 1), camY, 70);
      }
   }

   private void startBounceOff() {
      animId = 84;
      beginAttack(5, 7, airborne, true);
      airborne = true;
      state = 19;
      stateTimer = 80;
      if (facingRight) {
         setCellAnim((byte) 37, 1);
         setCameraTarget(camX - (tileW << 1), camY, 70);
      } else {
         setCellAnim((byte) 36, 1);
         setCameraTarget(camX + (tileW << 1), camY, 70);
      }
   }

   private void startJab() {
      animId = 86;
      beginAttack(2, 6, isGameOver, true);
      isGameOver = true;
      state = 19;
      stateTimer = 90;
      if (facingRight) {
         setCellAnim((byte) 39, 1);
         setCameraTarget(camX - (tileW << 1), camY, 70);
      } else {
         setCellAnim((byte) 38, 1);
         setCameraTarget(camX + (tileW << 1), camY, 70);
      }
   }

   private void startLunge() {
      animId = 85;
      beginAttack(7, 9, hasCheckpoint, true);
      hasCheckpoint = true;
      state = 19;
      stateTimer = 90;
      if (facingRight) {
         setCellAnim((byte) 33, 1);
         setCameraTarget(camX - (tileW << 1), camY, 70);
      } else {
         setCellAnim((byte) 32, 1);
         setCameraTarget(camX + (tileW << 1), camY, 70);
      }
   }

   private void startThrust() {
      animId = 82;
      beginAttack(1, 3, bonusActive, true);
      bonusActive = true;
      state = 19;
      stateTimer = 70;
      if (facingRight) {
         setCellAnim((byte) 45, 1);
         setCameraTarget(camX - (tileW << 1), camY, 70);
      } else {
         setCellAnim((byte) 44, 1);
         setCameraTarget(camX + (tileW << 1), camY, 70);
      }
   }

   private void startKick() {
      animId = 87;
      beginAttack(4, 8, isVictory, true);
      isVictory = true;
      state = 19;
      stateTimer = 90;
      if (facingRight) {
         setCellAnim((byte) 91, 1);
         setCameraTarget(camX - (tileW << 1), camY, 70);
      } else {
         setCellAnim((byte) 90, 1);
         setCameraTarget(camX + (tileW << 1), camY, 70);
      }
   }

   private void startUppercut() {
      animId = 88;
      beginAttack(2, 4, invincible, true);
      invincible = true;
      state = 19;
      stateTimer = 80;
      if (facingRight) {
         setCellAnim((byte) 41, 1);
         setCameraTarget(camX - (tileW << 1), camY, 70);
      } else {
         setCellAnim((byte) 40, 1);
         setCameraTarget(camX + (tileW << 1), camY, 70);
      }
   }

   private void startStrike() {
      animId = 89;
      beginAttack(4, 7, attacking, true);
      attacking = true;
      state = 19;
      stateTimer = 90;
      if (facingRight) {
         setCellAnim((byte) 43, 1);
         setCameraTarget(camX - (tileW << 1), camY, 70);
      } else {
         setCellAnim((byte) 42, 1);
         setCameraTarget(camX + (tileW << 1), camY, 70);
      }
   }

   private void startSpecialMove(int slantX, int slantY, int tileIndex) {
      actionTicks = 0;
      cursorX = tileIndex;
      cursorY = 0;
      ceilingY = MainCanvas.randomRange(1, 100 - cellData[tileIndex][1]);
      ceilingGap = ceilingY + cellData[tileIndex][1];
      specialRate = 102400 / cellData[tileIndex][2];
      shiftView(slantX, slantY);
      camX -= slantX;
      camY -= slantY;
      state = 21;
      stateTimer = 30;
      setCellAnim(facingRight ? (byte) 55 : (byte) 54, 1);
      setCameraTarget(0, -30, 30);
      blinkMessageId = 91;
      hitTimer = 200;
      blinkInterval = 20;
      blinkOn3 = true;
      MainCanvas.vibrate();
   }

   private void updateMoveState() {
      int moveType = cellData[cursorX][0];
      switch (moveType) {
         case 1:
         case 4:
         case 7:
            facingRight = false;
            moveType += 2;
            break;
         case 2:
         case 5:
         case 8:
            facingRight = true;
            ++moveType;
         case 3:
         case 6:
         default:
      }

      switch (moveType) {
         case 3:
            initExitCells();
            break;
         case 6:
            if (facingRight) {
               dragOffset = -819;
               setCellAnim((byte) 7, 0);
               shiftView((-tileW >> 1) - 10, 0);
            } else {
               dragOffset = 819;
               setCellAnim((byte) 6, 0);
               shiftView(tileW >> 1, 0);
            }

            dragStart = 0;
            bufferMode = 0;
            startLanding();
      }

      setCameraZoom(100);
   }

   private void startHitReaction(int slant, int flashValue) {
      hitPending = false;
      dropHeight = flashValue;
      int timer;
      if (flashValue > 28) {
         timer = 100;
      } else if (flashValue > 8) {
         int scaled = (1024 + 512) * (flashValue - 10);
         timer = (scaled >> 10) - 1;
      } else {
         timer = 10;
      }

      stateTimer = timer;
      state = 26;
      shiftView(slant, 0);
      camX -= slant;
      setCellAnim(facingRight ? (byte) 73 : (byte) 72, 1);
   }

   private void startFinisher() {
      animId = 90;
      beginAttack(3, 10, falling, true);
      falling = true;
      energy -= 46080;
      comboCount = 170;
      stateTimer = 170;
      state = 28;
      setCellAnim(facingRight ? (byte) 79 : (byte) 78, 1);
      setCameraTarget(-tileW, camY, 50);
   }

   private void startFlip() {
      stateTimer = 30;
      state = 29;
      byte cellAnimId;
      if (facingRight) {
         facingRight = false;
         cellAnimId = 81;
      } else {
         facingRight = true;
         cellAnimId = 80;
      }

      setCellAnim(cellAnimId, 1);
      setCameraZoom(30);
   }

   private void checkEdgeAttack() {
      boolean hasGap = true;

      for (int k = 1; k <= 8; ++k) {
         if (isBlocked(posX[0] + (facingRight ? tileW : -tileW), posY[0] + k * tileH)) {
            hasGap = false;
            break;
         }
      }

      if (hasGap) {
         int tileIndex = getTileAt(posX[0], posY[0]);
         if (tileIndex > 0) {
            byte tileType = cellType[tileIndex];
            if (tileType == 3 || tileType == 1 || tileType == 2) {
               hasGap = false;
            }
         }
      }

      if (hasGap) {
         canAttackAir = false;
         falling2 = false;
         shiftView(-(posX[0] % tileW) + (facingRight ? tileW - 1024 : 0), 0);
         state = 31;
         stateTimer = 140;
         setCellAnim(facingRight ? (byte) 89 : (byte) 88, 1);
         smoothPanTo(applyFacing(0), 0, 60);
      } else {
         int tileIndex = getTileAt(posX[0], posY[0]);
         byte tileCode = cellType[tileIndex];
         if (tileCode == 5 && canBreakTile) {
            tryBreakTile(tileIndex);
         }
      }
   }

   private boolean tryBreakTile(int tileIndex) {
      comboTimer = 0;
      paused = false;
      if (energy >= 30720) {
         energy -= 30720;
         comboCount = 60;
         MainCanvas.vibrate();
         shiftView(-(posX[0] % tileW) + (tileW >> 1), 0);
         facingRight = cellData[tileIndex][0] == 0;
         switch (attackVariant) {
            case 0:
               animId = 92;
               setCellAnim(facingRight ? (byte) 47 : (byte) 46, 1);
               stateTimer = 20;
               smoothPanTo(-applyFacing(-30), -20, 100);
               break;
            case 1:
               animId = 93;
               setCellAnim(facingRight ? (byte) 49 : (byte) 48, 1);
               stateTimer = 40;
               break;
            case 2:
               animId = 94;
               setCellAnim(facingRight ? (byte) 53 : (byte) 52, 1);
               stateTimer = 10;
               smoothPanTo(-applyFacing(-30), -20, 100);
               break;
            case 3:
               animId = 95;
               setCellAnim(facingRight ? (byte) 51 : (byte) 50, 1);
               stateTimer = 10;
               smoothPanTo(-applyFacing(-30), -20, 100);
         }

         // The first hit on a tile marks it as used.
         if (cellData[tileIndex][3] == 0) {
            beginAttack(cellData[tileIndex][1], cellData[tileIndex][2], false, true);
            cellData[tileIndex][3] = 1;
         } else {
            beginAttack(cellData[tileIndex][1], cellData[tileIndex][2], true, true);
         }

         accelX = posY[0];
         state = 33;
         if (mode2 == 1 && stage == 7 && bestLevel == 1) {
            int cell;
            for (cell = 0; cell < cellType.length; ++cell) {
               if (cellType[cell] == 4 && cellData[cell][1] == 1 && cellCounter[cell] == 0) {
                  cellCounter[cell] += 2;
                  break;
               }
            }

            for (cell = 0; cell < cellType.length; ++cell) {
               if (cellType[cell] == 4 && cellData[cell][1] == 3) {
                  cellCounter[cell] = 0;
                  break;
               }
            }
         }

         return true;
      } else {
         return false;
      }
   }

   private void startRecover() {
      dragOffset = 0;
      dragStart = 0;
      actionTicks = 0;
      paused = false;
      state = 37;
      setCellAnim(facingRight ? (byte) 101 : (byte) 100, 1);
      stateTimer = 150 - recoveryLevel * 20;
      energy -= 51200;
      if (energy < 0) {
         energy = 0;
      }

      comboCount = stateTimer;
      MainCanvas.vibrate();
   }

   private void checkFallRecovery() {
      actionTicks = 0;
      paused = false;
      comboTimer = 0;
      int tileHeight = countSolidBelow(posX[0] + (facingRight ? -tileW : tileW), posY[0]);
      if (tileHeight < 4) {
         boolean hasSolidBelow = false;

         for (int k = 0; k < 4; ++k) {
            if (isBlocked(posX[0] + (facingRight ? -tileW : tileW), posY[0] + k * tileH)) {
               hasSolidBelow = true;
               break;
            }
         }

         if (hasSolidBelow) {
            paused = false;
            dragStart = 0;
            dragOffset = facingRight ? -614 : 614;
            state = 18;
            stateTimer = 110;
            setCellAnim(facingRight ? (byte) 31 : (byte) 30, 1);
            directionFlip = false;
            if (flipUsed) {
               flipUsed = false;
               bonusScore += 5;
               if (!armed) {
                  addFloatingText(5, 0, 0, false);
               } else {
                  armed = false;
                  addFloatingText(5, 30, 0, false);
               }
            }

            return;
         }
      }

      startRecover();
   }

   private void startDeath(int doStopFrame) {
      bonusStage = doStopFrame;
      dragOffset = 0;
      dragStart = 0;
      state = 39;
      setCellAnim(facingRight ? (byte) 85 : (byte) 84, 1);
      stateTimer = 40;
      MainCanvas.vibrate();
      startFade(40, 20, 100);
   }

}
