import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class GameCanvas extends Canvas implements Runnable {
    boolean isFirstRun = true;
    boolean demoMode;
    boolean logoStage2;
    boolean busy;
    AnimationPlayer dialogSprite;
    AnimationPlayer npcSprite;
    AnimationPlayer bulletSprite;
    Player player;
    Image digitImage;
    int offsetX2;
    int offsetY2;
    int screenOffset;
    Image gameNameImage;
    AnimationPlayer mainMenu;
    AnimationPlayer bigSprite2;
    boolean firstRun;
    boolean crashed;
    AnimationPlayer actorSprite;
    AnimationPlayer altPanel;
    short[] frames;
    short[][][] hitBoxes;
    Npc[] objects;
    int loadedLevel = -1;
    AnimationPlayer playerSprite;
    AnimationPlayer ballSprite;
    boolean braking;
    AnimationPlayer[] enemySprites;
    int[][] slots;
    int[][] blocks;
    int[][] coins;
    int[][] buttonData;
    AnimationPlayer[] enemies;
    int level = 1;
    int bestDirection = 1;
    int[] entryInitials;
    int rowsPerPage;
    int maxScore;
    int[][] highScores;
    int goalStage = 21;
    int dialogIndex;
    boolean bonusFlag;
    int cursorX;
    int cursorY;
    int gridSize;
    int panY;
    int baseX;
    int lives2;
    int bonusValue;
    boolean hasTarget;
    int lastKeyCode;
    int dragStartX;
    int dragStartY;
    int dragDistance;
    boolean dragging;
    int actionCode;
    int stride;
    int currentStyle = -1;
    int lineHeight = 20;
    String[] lines;
    int boxTargetHeight;
    int boxHeight;
    int boxWidth;
    int dialogCenterY;
    int backgroundOffset;
    int backgroundWrap;
    boolean inDialog;
    int lives;
    boolean isPaused;
    boolean boxClosing;
    int textIndex;
    int dialogType;
    int highScoreRank = -1;
    int animTick2;
    int score2;
    static final int MARGIN = 20;
    int currentIndex;
    int endIndex;
    int cameraX;
    int actionCount;
    byte[][] animData;
    short[][] path;
    boolean finishing;
    boolean bossActive;
    boolean circular;
    boolean drawn;
    int timer;
    int frame;
    boolean hasHelp;
    boolean keyRight;
    boolean debugMode;
    Image backBuffer;
    Graphics graphics;
    MapRenderer baseLayer;
    MapRenderer bgView;
    int animTick;
    boolean idle = true;
    int bonus;
    Image aboutImage;
    Image logoImage;
    boolean isSplash;
    boolean isLogo;
    boolean isNewsLogo;
    boolean deferredSwitch;
    Image imageSoundOn;
    boolean gameOver;
    boolean hasMusic;
    int logoDelayMs = 1200;
    boolean initDone;
    long lastSwitchTime;
    boolean dirty;
    Font font;
    Thread gameThread;
    Random random;
    final int STATE_HELP;
    int mode;
    int frameDelay;
    int eventCode;
    final int screenWidth;
    final int screenHeight;
    private int fadeState;

    void updateMainMenu() {
        int step = 0;
        try {
            if (!hasMusic) {
                return;
            }
            if (deferredSwitch) {
                if (idle && random == null) {
                    loadStage(0);
                    loadStage(1);
                    loadStage(2);
                    level = 5;
                    startLevel2();
                }
                return;
            }
            step = 1;
            if (gameOver) {
                updateGame();
                handleDialogKey(54);
                return;
            }
            step = 2;
            if (XConnection.flagI) {
                if (demoMode) {
                    if (!initDone) {
                        dialogSprite = new AnimationPlayer(this, XConnection.loadImageFromData("G/G_logo_img"), XConnection.decodeShortMatrix("/G/G_logo_data", 0)[0], XConnection.decodeShortMatrix("/G/G_logo_data", 2), XConnection.decodeShortMatrix("/G/G_logo_data", 3));
                        npcSprite = new AnimationPlayer(this, dialogSprite.sheet, dialogSprite.spriteCoords, dialogSprite.frameData, dialogSprite.sequences);
                        bulletSprite = new AnimationPlayer(this, dialogSprite.sheet, dialogSprite.spriteCoords, dialogSprite.frameData, dialogSprite.sequences);
                        npcSprite.setSequence(9);
                        try {
                            player = Manager.createPlayer(getClass().getResourceAsStream("/G/G_sound.amr"), "audio/amr");
                            player.realize();
                            ((VolumeControl)player.getControl("VolumeControl")).setLevel(60);
                            player.prefetch();
                        } catch (Exception ex) {
                            System.out.println("初始化LOGO声音错误");
                        }
                        loadStage(0);
                        loadStage(1);
                        loadStage(2);
                        drawDialog(graphics);
                    }
                    if (System.currentTimeMillis() - lastSwitchTime > logoDelayMs && initDone) {
                        setScreen(mode);
                        lastSwitchTime = System.currentTimeMillis();
                    }
                } else if (busy) {
                    dialogSprite.advanceFrame();
                    npcSprite.advanceFrame();
                    bulletSprite.advanceFrame();
                    int base = 10;
                    if (animTick == base + 1) {
                        eventCode = 10;
                        npcSprite.setSequence(2);
                    } else if (animTick == base + 6) {
                        npcSprite.setSequence(1);
                    } else if (animTick == base + 11) {
                        bulletSprite.setSequence(1);
                    } else if (animTick == base + 17) {
                        dialogSprite.setSequence(1);
                    } else if (animTick == base + 19) {
                        npcSprite.setSequence(3);
                    } else if (animTick == base + 25) {
                        dialogSprite.setSequence(5);
                        npcSprite.setSequence(4);
                    } else if (animTick == base + 31) {
                        dialogSprite.setSequence(6);
                        bulletSprite.setSequence(7);
                    } else if (animTick == base + 34) {
                        bulletSprite.setSequence(8);
                    } else if (animTick >= base + 80) {
                        eventCode = 80;
                        drawMode(graphics, mode);
                        bulletSprite = null;
                        npcSprite = null;
                        dialogSprite = null;
                        digitImage = null;
                        level = 5;
                        startLevel2();
                        gameNameImage = XConnection.loadImage("gameName_" + screenWidth + ".png");
                        setScreen(mode);
                    }
                }
            }
            step = 3;
            if (isSplash) {
                if (aboutImage == null) {
                    loadStage(0);
                    aboutImage = XConnection.loadImage("logo_sp.png");
                }
                if (System.currentTimeMillis() - lastSwitchTime > logoDelayMs && aboutImage != null) {
                    isSplash = false;
                    isLogo = true;
                    lastSwitchTime = System.currentTimeMillis();
                }
            } else if (isLogo) {
                if (logoImage == null) {
                    loadStage(1);
                    logoImage = XConnection.loadImageFromData("logo_cp_" + screenWidth);
                }
                if (System.currentTimeMillis() - lastSwitchTime > logoDelayMs && logoImage != null) {
                    isLogo = false;
                    isNewsLogo = true;
                    lastSwitchTime = System.currentTimeMillis();
                }
            } else if (isNewsLogo) {
                if (isFirstRun) {
                    if (idle) {
                        imageSoundOn = XConnection.loadImageFromData("musicLogoImg");
                        loadStage(2);
                        level = 5;
                        startLevel2();
                    }
                    if (System.currentTimeMillis() - lastSwitchTime > logoDelayMs && !idle) {
                        setScreen(0);
                    }
                } else {
                    if (!initDone) {
                        loadStage(2);
                    }
                    if (System.currentTimeMillis() - lastSwitchTime > logoDelayMs && initDone) {
                        setScreen(0);
                    }
                }
            } else {
                step = 4;
                scrollBackground();
                step = 5;
                loadParticles(0);
                step = 6;
                updateParticles(0);
                step = 7;
                if (mainMenu != null) {
                    mainMenu.advanceFrame();
                    bigSprite2.advanceFrame();
                }
                step = 8;
                if (dirty) {
                    actorSprite.advanceFrame();
                    if ((hasHelp || keyRight) && actorSprite.finished) {
                        if (hasHelp) {
                            actorSprite.setSequence(spawnTable[frame + (fadeState == 0 ? 6 : 0)][0]);
                        } else {
                            actorSprite.setSequence(spawnTable[frame + (fadeState == 0 ? 6 : 0)][4]);
                        }
                        keyRight = false;
                        hasHelp = false;
                    }
                } else {
                    altPanel.advanceFrame();
                }
            }
        } catch (Exception ex) {
            System.out.println("runMainMenuErro=" + step);
        }
    }

    void setScreen(int screen) {
        try {
            if (deferredSwitch) {
                loadParticles(0);
                deferredSwitch = false;
                gameOver = true;
            } else if (XConnection.flagI && (demoMode || logoStage2 || busy)) {
                if (demoMode) {
                    demoMode = false;
                    logoStage2 = true;
                } else if (logoStage2) {
                    logoStage2 = false;
                    busy = true;
                } else {
                    if (player != null) {
                        player.close();
                        player = null;
                    }
                    System.gc();
                    busy = false;
                    loadParticles(0);
                    gameOver = true;
                }
            } else {
                offsetY2 = 0;
                offsetX2 = 0;
                screenOffset = 0;
                inDialog = true;
                isPaused = true;
                lives = screen;
                if (bgView != null) {
                    backgroundWrap = bgView.mapPixelWidth;
                }
                drawMode(graphics, mode);
            }
        } catch (Exception ex) {
            System.out.println("setScreenAction");
        }
    }

    void updateFadeOut() {
        altPanel.advanceFrame();
        if (gameThread == null) {
            startLoop();
        }
        if (idle) {
            bonus = bonus + 1;
        } else {
            bonus = bonus + 10;
        }
        if (bonus > 120) {
            bonus = 120;
        }
        if (!idle && bonus >= 120) {
            setScreen(8);
            gameThread = null;
        }
        System.gc();
    }

    void scrollBackground() {
        backgroundOffset -= 2;
        if (backgroundOffset <= -backgroundWrap) {
            backgroundOffset = backgroundOffset + backgroundWrap;
        }
    }

    void updateTrack() {
        if (highScoreRank == -1) {
            return;
        }
        if (dragStartX < screenWidth - 32) {
            spawnUnit(dragStartX, dragStartY);
            lastKeyCode += 3;
            dragStartX += lastKeyCode;
        }
        for (int idx = 0; idx < slots.length; idx++) {
            if (slots[idx][2] == 1) {
                if (enemySprites[idx].finished) {
                    slots[idx][2] = 0;
                } else {
                    enemySprites[idx].advanceFrame();
                }
            }
        }
    }

    void updateBoxSize() {
        if (boxClosing) {
            if (boxWidth > 16) {
                int delta = boxWidth - 16 >> 1;
                if (delta < 8) {
                    delta = 8;
                }
                boxWidth -= delta;
                if (boxWidth <= 16) {
                    boxWidth = 16;
                }
            }
            if (boxHeight > 16) {
                int delta = boxHeight - 16 >> 1;
                if (delta < 8) {
                    delta = 8;
                }
                boxHeight -= delta;
                if (boxHeight <= 16) {
                    boxHeight = 16;
                }
            }
            if (boxWidth == 16 && boxHeight == 16) {
                mode = 8;
                if (textIndex == 9) {
                    selectStage();
                }
            }
        } else {
            if (boxWidth < screenWidth) {
                int delta = screenWidth - boxWidth >> 1;
                if (delta < 8) {
                    delta = 8;
                }
                boxWidth += delta;
                if (boxWidth >= screenWidth) {
                    boxWidth = screenWidth;
                }
            }
            if (boxHeight < boxTargetHeight) {
                int delta = boxTargetHeight - boxHeight >> 1;
                if (delta < 8) {
                    delta = 8;
                }
                boxHeight += delta;
                if (boxHeight >= boxTargetHeight) {
                    boxHeight = boxTargetHeight;
                }
            }
        }
        updateGame();
    }

    void showTextBox(int index, int side) {
        textIndex = index;
        crashed = false;
        if (firstRun && boxClosing) {
            crashed = true;
            firstRun = false;
        }
        boxClosing = false;
        dialogType = helpTexts[index].charAt(0) - '0';
        lines = XConnection.wrapText(helpTexts[index].substring(1), screenWidth - 16, 0, font);
        boxTargetHeight = lines.length * lineHeight + 16;
        if (dialogType != 0) {
            boxTargetHeight += lineHeight;
        }
        boxHeight = 16;
        boxWidth = 16;
        if (side == 0) {
            dialogCenterY = (boxTargetHeight >> 1) + 16;
        } else {
            dialogCenterY = screenHeight - (boxTargetHeight >> 1) - 17;
        }
        mode = 9;
    }

    void updateGame() {
        if (dragging) {
            updateDragging();
        }
        if (finishing || currentIndex == cameraX - 1) {
            if (finishing && timer < 20) {
                timer++;
                if (timer == 20) {
                    drawMode(graphics, mode);
                    dialogIndex = 0;
                    cursorX = 16;
                    cursorY = 16;
                    gridSize = (screenHeight > screenWidth ? screenWidth : screenHeight) - 32;
                    panY = gridSize >> 1;
                    if (screenWidth == 176) {
                        panY += 20;
                    }
                    bossActive = true;
                    bonusFlag = true;
                    if (bonusValue >= highScores[9][3]) {
                        panY += 40;
                        saveHighScore();
                    }
                }
            } else if (finishing || timer == 20) {
                if (bonusFlag) {
                    if (cursorX < gridSize) {
                        cursorX += gridSize - cursorX >> 1 < 16 ? 16 : gridSize - cursorX >> 1;
                        if (cursorX > gridSize) {
                            cursorX = gridSize;
                        }
                    }
                    if (cursorY < panY) {
                        cursorY += panY - cursorY >> 1 < 16 ? 16 : panY - cursorY >> 1;
                        if (cursorY > panY) {
                            cursorY = panY;
                        }
                    }
                    if (cursorX == gridSize && cursorY == panY) {
                        bonusFlag = false;
                    }
                } else {
                    if (cursorX > gridSize - 16) {
                        cursorX -= cursorX - gridSize + 16 >> 1 < 2 ? 2 : cursorX - gridSize + 16 >> 1;
                        if (cursorX < gridSize - 16) {
                            cursorX = gridSize - 16;
                        }
                    }
                    if (cursorY > panY - 16) {
                        cursorY -= cursorY - panY + 16 >> 1 < 2 ? 2 : cursorY - panY + 16 >> 1;
                        if (cursorY < panY - 16) {
                            cursorY = panY - 16;
                        }
                    }
                    if (cursorX == gridSize - 16 && cursorY == panY - 16) {
                        if (currentIndex == cameraX - 1 && !drawn) {
                            spawnUnit(dragStartX, dragStartY);
                            lastKeyCode += 3;
                            dragStartX += lastKeyCode;
                            if (dragStartX >= (screenWidth >> 1) + (gridSize - 16 >> 1)) {
                                dragStartX = (screenWidth >> 1) - (gridSize - 16 >> 1);
                                dragStartY += dragDistance;
                                lastKeyCode = 2;
                                if (dragStartY > baseX + dragDistance * 3 + 8) {
                                    drawMode(graphics, 8);
                                    if (!circular) {
                                        altPanel.paintFrame(graphics, 0, screenHeight, 15);
                                    }
                                    if (level < goalStage) {
                                        altPanel.paintFrame(graphics, screenWidth, screenHeight, 13);
                                    } else if (circular) {
                                        altPanel.paintFrame(graphics, 0, screenHeight, 115);
                                    }
                                    drawn = true;
                                }
                            }
                        }
                        for (int idx = 0; idx < slots.length; idx++) {
                            if (slots[idx][2] == 1) {
                                if (enemySprites[idx].finished) {
                                    slots[idx][2] = 0;
                                } else {
                                    enemySprites[idx].advanceFrame();
                                }
                            }
                        }
                    }
                }
                updateParticles(currentStyle);
                return;
            }
        }
        if (!hasTarget) {
            altPanel.advanceFrame();
        } else if (currentIndex != cameraX - 1 && !finishing && lives2 > 0) {
            if (animTick % 10 == 0) {
                lives2--;
            }
        }
        if (!debugMode) {
            handleLevelEvent();
            int prevPos = currentIndex;
            if (!finishing && mode != 9) {
                currentIndex += animTick2 >> 2;
            }
            int prevTick = animTick2;
            if (currentIndex <= endIndex && animTick2 < 0) {
                currentIndex = endIndex;
                animTick2 = 0;
                score2 = 0;
            } else if (currentIndex >= cameraX - 1 && animTick2 > 0) {
                currentIndex = cameraX - 1;
                animTick2 = 0;
                score2 = 0;
                timer = 0;
                if (actionCount > 0 && playerSprite.sequenceIndex < 6) {
                    if (animData[level - 1][6] == 1) {
                        playerSprite.setSequence(13 + actionCount - 1);
                    } else {
                        playerSprite.setSequence(10 + actionCount - 1);
                    }
                }
            }
            if (score2 != 0) {
                if (path[prevPos][1] >= path[currentIndex][1] && path[currentIndex][2] != 0 && animTick2 * score2 >= 0) {
                    if (animTick2 > -20 && animTick2 < 20) {
                        animTick2 += score2 > 0 ? 1 : -1;
                    } else {
                        animTick2 += path[prevPos][2];
                        if (animTick2 > -20 && animTick2 < 20) {
                            animTick2 = animTick2 > 0 ? 20 : -20;
                        }
                    }
                } else if (animTick2 == 0) {
                    animTick2 += path[prevPos][2] + (score2 << 1);
                } else if (animTick2 * score2 > 0) {
                    animTick2 += path[prevPos][2] + (score2 >> 1);
                } else if (animTick2 * score2 < 0) {
                    if (animTick2 >= 24 || animTick2 <= -24) {
                        spawnUnit(path[prevPos][0], path[prevPos][1]);
                    }
                    animTick2 += path[prevPos][2] + (score2 << 1);
                    if (animTick2 * score2 >= 0) {
                        if (animTick2 > 8) {
                            animTick2 = 8;
                        } else if (animTick2 < -8) {
                            animTick2 = -8;
                        }
                    }
                }
            } else {
                animTick2 += path[prevPos][2];
            }
            if (animTick2 != 0) {
                if (score2 == 0) {
                    if (path[prevPos][2] == 0) {
                        if (score2 == 0) {
                            animTick2 = animTick2 > 0 ? animTick2 - 1 : animTick2 + 1;
                        }
                    } else if (animTick % 2 == 0) {
                        animTick2 = animTick2 > 0 ? animTick2 - 1 : animTick2 + 1;
                    }
                }
            }
            if (animTick2 > 48) {
                animTick2 = 48;
            } else if (animTick2 < -48) {
                animTick2 = -48;
            }
            if (animTick2 < 40 && animTick2 > -40) {
                braking = false;
            } else if (prevTick <= 40 && prevTick >= -40 && path[currentIndex][1] > path[prevPos][1] && !braking) {
                braking = true;
                if (path[prevPos][0] > path[currentIndex][0]) {
                    ballSprite.setSequence(6);
                } else {
                    ballSprite.setSequence(7);
                }
            }
            if (braking) {
                ballSprite.advanceFrame();
                if (ballSprite.finished) {
                    braking = false;
                }
            }
        }
        checkHits();
        if (objects != null) {
            for (int idx = 0; idx < objects.length; idx++) {
                if (objects[idx] != null) {
                    objects[idx].update();
                }
            }
        }
        for (int idx = 0; idx < slots.length; idx++) {
            if (slots[idx][2] == 1) {
                if (enemySprites[idx].finished) {
                    slots[idx][2] = 0;
                } else {
                    enemySprites[idx].advanceFrame();
                }
            }
        }
        for (int idx = 0; idx < 3; idx++) {
            if (buttonData[idx][0] != -1) {
                buttonData[idx][1] += buttonData[idx][2];
                buttonData[idx][2]++;
                if (buttonData[idx][1] > baseLayer.mapPixelHeight + 10) {
                    buttonData[idx][0] = -1;
                    buttonData[idx][3] = 0;
                }
                if (buttonData[idx][0] != -1) {
                    // marks whether the item is on screen
                    if (rectsOverlap(buttonData[idx][0] + baseLayer.scrollX - 2, buttonData[idx][1] + baseLayer.scrollY - 3, buttonData[idx][0] + baseLayer.scrollX + 2,
                            buttonData[idx][1] + baseLayer.scrollY + 5, 0, 0, screenWidth, screenHeight)) {
                        buttonData[idx][3] = 1;
                    } else {
                        buttonData[idx][3] = 0;
                    }
                }
            }
        }
        if (blocks != null) {
            for (int idx = 0; idx < blocks.length; idx++) {
                if (blocks[idx][0] != -1) {
                    blocks[idx][2] += blocks[idx][4];// x
                    blocks[idx][3] += blocks[idx][5];// y
                    if (blocks[idx][2] * blocks[idx][2] + blocks[idx][3] * blocks[idx][3] > 40000) {
                        blocks[idx][0] = -1;
                    }
                    if (blocks[idx][0] != -1 && rectsOverlap(hitBoxes[9][blocks[idx][6]][0] + blocks[idx][0] + blocks[idx][2] + baseLayer.scrollX,
                            hitBoxes[9][blocks[idx][6]][1] + blocks[idx][1] + blocks[idx][3] + baseLayer.scrollY,
                            hitBoxes[9][blocks[idx][6]][2] + blocks[idx][0] + blocks[idx][2] + baseLayer.scrollX,
                            hitBoxes[9][blocks[idx][6]][3] + blocks[idx][1] + blocks[idx][3] + baseLayer.scrollY, 0, 0, screenWidth, screenHeight)) {
                        blocks[idx][7] = 1;
                        if (playerSprite.sequenceIndex < 3) {
                            if (rectsOverlap(hitBoxes[9][blocks[idx][6]][0] + blocks[idx][0] + blocks[idx][2],
                                    hitBoxes[9][blocks[idx][6]][1] + blocks[idx][1] + blocks[idx][3], hitBoxes[9][blocks[idx][6]][2] + blocks[idx][0] + blocks[idx][2],
                                    hitBoxes[9][blocks[idx][6]][3] + blocks[idx][1] + blocks[idx][3], path[currentIndex][0] - 4, path[currentIndex][1] - 4, path[currentIndex][0] + 3,
                                    path[currentIndex][1] + 10)
                                    || rectsOverlap(hitBoxes[9][blocks[idx][6]][0] + blocks[idx][0] + blocks[idx][2],
                                            hitBoxes[9][blocks[idx][6]][1] + blocks[idx][1] + blocks[idx][3],
                                            hitBoxes[9][blocks[idx][6]][2] + blocks[idx][0] + blocks[idx][2],
                                            hitBoxes[9][blocks[idx][6]][3] + blocks[idx][1] + blocks[idx][3], path[currentIndex][0] - 10, path[currentIndex][1] + 11,
                                            path[currentIndex][0] + 10, path[currentIndex][1] + 24)) {
                                updateHitEffect();
                            }
                        }
                    } else {
                        blocks[idx][7] = 0;
                    }
                }
            }
        }
        if (coins != null) {
            for (int idx = 0; idx < coins.length; idx++) {
                if (coins[idx][0] != -1) {
                    coins[idx][1] += coins[idx][2] >> 1;
                    coins[idx][2]++;
                    if (coins[idx][1] > baseLayer.mapPixelHeight + 10) {
                        coins[idx][0] = -1;
                        coins[idx][3] = 0;
                    }
                    if (coins[idx][0] != -1) {
                        enemies[idx].advanceFrame();
                        int seq = enemies[idx].frameIndex == -1 ? 0 : enemies[idx].frameIndex;
                        if (rectsOverlap(hitBoxes[5][enemies[idx].sequences[enemies[idx].sequenceIndex][seq]][0] + coins[idx][0] + baseLayer.scrollX,
                                hitBoxes[5][enemies[idx].sequences[enemies[idx].sequenceIndex][seq]][1] + coins[idx][1] + baseLayer.scrollY,
                                hitBoxes[5][enemies[idx].sequences[enemies[idx].sequenceIndex][seq]][2] + coins[idx][0] + baseLayer.scrollX,
                                hitBoxes[5][enemies[idx].sequences[enemies[idx].sequenceIndex][seq]][3] + coins[idx][1] + baseLayer.scrollY, 0, 0, screenWidth, screenHeight)) {
                            coins[idx][3] = 1;
                            if (playerSprite.sequenceIndex < 3) {
                                if (rectsOverlap(hitBoxes[5][enemies[idx].sequences[enemies[idx].sequenceIndex][seq]][0] + coins[idx][0],
                                        hitBoxes[5][enemies[idx].sequences[enemies[idx].sequenceIndex][seq]][1] + coins[idx][1],
                                        hitBoxes[5][enemies[idx].sequences[enemies[idx].sequenceIndex][seq]][2] + coins[idx][0],
                                        hitBoxes[5][enemies[idx].sequences[enemies[idx].sequenceIndex][seq]][3] + coins[idx][1], path[currentIndex][0] - 4, path[currentIndex][1] - 4,
                                        path[currentIndex][0] + 3, path[currentIndex][1] + 10)
                                        || rectsOverlap(hitBoxes[5][enemies[idx].sequences[enemies[idx].sequenceIndex][seq]][0] + coins[idx][0],
                                                hitBoxes[5][enemies[idx].sequences[enemies[idx].sequenceIndex][seq]][1] + coins[idx][1],
                                                hitBoxes[5][enemies[idx].sequences[enemies[idx].sequenceIndex][seq]][2] + coins[idx][0],
                                                hitBoxes[5][enemies[idx].sequences[enemies[idx].sequenceIndex][seq]][3] + coins[idx][1], path[currentIndex][0] - 10, path[currentIndex][1] + 11,
                                                path[currentIndex][0] + 10, path[currentIndex][1] + 24)) {
                                    updateHitEffect();
                                }
                            }
                        } else {
                            coins[idx][3] = 0;
                        }
                    }
                }
            }
        }
        updateObjects();
        if (mode == 8) {
            if (level == 1 && hasTarget) {
                if (firstRun) {
                    if (currentIndex == endIndex) {
                        showTextBox(2, 0);
                    }
                } else if (currentIndex == endIndex && crashed) {
                    showTextBox(4, 0);
                }
            }
        }
        if (currentIndex == cameraX - 1) {
            loadParticles(actionCount);
            if (gameOver) {
                setScreen(0);
            } else {
                updateParticles(currentStyle);
            }
        }
    }

    void saveHighScore() {
        circular = true;
        int counter = 0;
        if (highScoreRank == -1) {
            highScoreRank = 9;
        }
        highScores[highScoreRank][0] = entryInitials[0];
        highScores[highScoreRank][1] = entryInitials[1];
        highScores[highScoreRank][2] = entryInitials[2];
        highScores[highScoreRank][3] = bonusValue;
        // sort the table by score, descending, tracking the new entry's row
        for (int row = 0; row < 10; row++) {
            for (int col = 9; col > row; col--) {
                if (highScores[col][3] > highScores[row][3]) {
                    if (col == highScoreRank) {
                        highScoreRank = row;
                    }
                    int tmpFirst = highScores[row][0];
                    highScores[row][0] = highScores[col][0];
                    highScores[col][0] = tmpFirst;
                    int tmpSecond = highScores[row][1];
                    highScores[row][1] = highScores[col][1];
                    highScores[col][1] = tmpSecond;
                    int tmpThird = highScores[row][2];
                    highScores[row][2] = highScores[col][2];
                    highScores[col][2] = tmpThird;
                    int tmpScore = highScores[row][3];
                    highScores[row][3] = highScores[col][3];
                    highScores[col][3] = tmpScore;
                }
            }
        }
        saveState();
        rowsPerPage = (screenHeight - 32 - 58) / (15 + 6);
        maxScore = -(highScoreRank / rowsPerPage * rowsPerPage);
    }

    void handleLevelEvent() {
        playerSprite.advanceFrame();
        if (playerSprite.finished) {
            switch (playerSprite.sequenceIndex) {
                case 3:
                    playerSprite.setSequence(8);
                    break;
                case 4:
                    playerSprite.setSequence(0);
                    break;
                case 5:
                    playerSprite.setSequence(1);
                    break;
                case 9:
                    playerSprite.setSequence(2);
                    break;
                case 10:
                    playerSprite.setSequence(21);
                    startLevel();
                    break;
                case 11:
                    playerSprite.setSequence(22);
                    startLevel();
                    break;
                case 12:
                    playerSprite.setSequence(23);
                    startLevel();
                    break;
                case 13:
                    playerSprite.setSequence(18);
                    startLevel();
                    break;
                case 14:
                    playerSprite.setSequence(19);
                    startLevel();
                    break;
                case 15:
                    playerSprite.setSequence(20);
                    startLevel();
                    break;
                default:
                    break;
            }
        }
    }

}
