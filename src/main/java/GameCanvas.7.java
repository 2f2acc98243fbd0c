import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * 游戏画布
 */
class GameCanvas extends Canvas implements Runnable {
    boolean inSubMenu;

    Player musicPlayer;

    boolean firstRun;

    boolean crashed;

    int rowCount;

    int columns;

    short[][][] frameBoxes;

    /**
     * 关卡物体层精灵数组
     */
    Npc[] objects;

    int selectedSlot = -1;

    Sprite playerSprite;

    Sprite[] enemySprites;

    int[][] slots;

    int[][] blocks;

    int[][] coins;

    int[][] buttonData;

    int level = 1;

    int multiplier = 1;

    int[][] bullets;

    int gridOffset;

    int cellSize = 32;

    int cellGap = 6;

    int cursorRow;

    int scrollIndex;

    int[][] menuItems = {{79, 80, 82, 83, 84, 85}, {87, 88, 80, 82, 83, 84, 86}};

    int hitCount;

    int[][] highScores;

    int bulletX;

    int bulletY;

    int bulletSpeed;

    int bulletLife;

    int levelCount = 21;

    int dialogIndex;

    boolean bonusFlag;

    int cursorX;

    int cursorY;

    int gridSize;

    int panY;

    int baseX;

    int lives2;

    int score = 500;

    int bonusValue;

    int fuel;

    int ammo;

    int lastKeyCode;

    int dragStartX;

    int dragStartY;

    boolean dragging;

    int actionCode;

    int animStep;

    int colorStep;

    int dySpeed;

    int tickCount;

    int counter;

    int boxTargetHeight;

    int boxHeight;

    int boxWidth;

    int currentLevel;

    int backgroundOffset;

    boolean inDialog;

    boolean actionDone;

    int highScoreRank = -1;

    int offsetX;

    int offsetY;

    int animTick2;

    int score2;

    int currentIndex;

    int cameraX;

    int actionCount;

    short[][] path;

    boolean finishing;

    boolean bossActive;

    boolean circular;

    boolean drawn;

    int timer;

    int[][] directionTable = {{0, -4, 5}, {-3, -3, 4}, {-4, 0, 10}, {-3, 3, 8}, {0, 4, 7}, {3, 3, 9}, {4, 0, 11}, {3, -3, 6}};

    int blinkStep;

    int maxSpeed = 100;

    int frame;

    boolean noEnemyMode;

    /**
     * 场景图片
     */
    Image backBuffer;

    /**
     * 屏幕图形对象
     */
    Graphics graphics;

    /**
     * 地图渲染器层
     */
    MapRenderer baseLayer;

    MapRenderer mapView;

    MapRenderer bgView;

    /**
     * 为 true 时相机直接对准目标位置
     */
    boolean idle = true;

    int coins2;

    boolean dirty;

    Random random;

    int mode;

    int eventCode;

    boolean hidden;

    /**
     * 屏幕宽度
     */
    final int screenWidth;

    /**
     * 屏幕高度
     */
    final int screenHeight;

    /**
     * 最后一次按下的键码
     */
    int animState;


    /**
     * 碰撞检测
     */
    void checkHits() {
        if (this.playerSprite.sequenceIndex > 2) {
            if (this.objects == null || this.level != 1) {
                return;
            }
            for (int y = 0; y < this.objects.length; y++) {
                if (this.objects[y].shape == 16) {
                    for (int y2 = 0; y2 < 4; y2++) {
                        if (this.objects[y].parts[y2] != null && this.objects[y].visible[y2]) {
                            int n134 = 0;
                            if (this.objects[y].shape == 7 && y2 == 0) {
                                n134 = -15;
                            }
                            short z4 = this.frameBoxes[this.objects[y].shape][this.objects[y].parts[y2].sequences[this.objects[y].parts[y2].sequenceIndex][this.objects[y].parts[y2].frameIndex == -1 ? 0 : this.objects[y].parts[y2].frameIndex]][0];
                            short z5 = this.frameBoxes[this.objects[y].shape][this.objects[y].parts[y2].sequences[this.objects[y].parts[y2].sequenceIndex][this.objects[y].parts[y2].frameIndex == -1 ? 0 : this.objects[y].parts[y2].frameIndex]][1];
                            short z6 = this.frameBoxes[this.objects[y].shape][this.objects[y].parts[y2].sequences[this.objects[y].parts[y2].sequenceIndex][this.objects[y].parts[y2].frameIndex == -1 ? 0 : this.objects[y].parts[y2].frameIndex]][2];
                            short z7 = this.frameBoxes[this.objects[y].shape][this.objects[y].parts[y2].sequences[this.objects[y].parts[y2].sequenceIndex][this.objects[y].parts[y2].frameIndex == -1 ? 0 : this.objects[y].parts[y2].frameIndex]][3];
                            if (rectsOverlap(z4 + this.objects[y].x, z5 + this.objects[y].y, z6 + this.objects[y].x + n134, z7 + this.objects[y].y, this.path[this.currentIndex][0] - 4, this.path[this.currentIndex][1] - 4, this.path[this.currentIndex][0] + 3, this.path[this.currentIndex][1] + 10) || rectsOverlap(z4 + this.objects[y].x, z5 + this.objects[y].y, z6 + this.objects[y].x + n134, z7 + this.objects[y].y, this.path[this.currentIndex][0] - 10, this.path[this.currentIndex][1] + 11, this.path[this.currentIndex][0] + 10, this.path[this.currentIndex][1] + 24)) {
                                if (this.objects[y].shape == 16) {
                                    if (!this.objects[y].done) {
                                        if (this.objects[y].parts[0].sequenceIndex == 0) {
                                            this.objects[y].parts[0].setSequence(1);
                                        }
                                        this.animTick2 = 0;
                                        this.score2 = 0;
                                    }
                                } else {
                                    updateHitEffect();
                                }
                            }
                        }
                    }
                }
            }
            return;
        }
        if (this.objects != null) {
            for (int y3 = 0; y3 < this.objects.length; y3++) {
                switch (this.objects[y3].shape) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                    case 7:
                    case 10:
                    case 12:
                    case 16:
                        for (int y0 = 0; y0 < 4; y0++) {
                            if (this.playerSprite.sequenceIndex < 3 && this.objects[y3].parts[y0] != null && this.objects[y3].visible[y0]) {
                                int n135 = 0;
                                if (this.objects[y3].shape == 7 && y0 == 0) {
                                    n135 = -15;
                                }
                                short z8 = this.frameBoxes[this.objects[y3].shape][this.objects[y3].parts[y0].sequences[this.objects[y3].parts[y0].sequenceIndex][this.objects[y3].parts[y0].frameIndex == -1 ? 0 : this.objects[y3].parts[y0].frameIndex]][0];
                                short z9 = this.frameBoxes[this.objects[y3].shape][this.objects[y3].parts[y0].sequences[this.objects[y3].parts[y0].sequenceIndex][this.objects[y3].parts[y0].frameIndex == -1 ? 0 : this.objects[y3].parts[y0].frameIndex]][1];
                                short z10 = this.frameBoxes[this.objects[y3].shape][this.objects[y3].parts[y0].sequences[this.objects[y3].parts[y0].sequenceIndex][this.objects[y3].parts[y0].frameIndex == -1 ? 0 : this.objects[y3].parts[y0].frameIndex]][2];
                                short z11 = this.frameBoxes[this.objects[y3].shape][this.objects[y3].parts[y0].sequences[this.objects[y3].parts[y0].sequenceIndex][this.objects[y3].parts[y0].frameIndex == -1 ? 0 : this.objects[y3].parts[y0].frameIndex]][3];
                                if (rectsOverlap(z8 + this.objects[y3].x, z9 + this.objects[y3].y, z10 + this.objects[y3].x + n135, z11 + this.objects[y3].y, this.path[this.currentIndex][0] - 4, this.path[this.currentIndex][1] - 4, this.path[this.currentIndex][0] + 3, this.path[this.currentIndex][1] + 10) || rectsOverlap(z8 + this.objects[y3].x, z9 + this.objects[y3].y, z10 + this.objects[y3].x + n135, z11 + this.objects[y3].y, this.path[this.currentIndex][0] - 10, this.path[this.currentIndex][1] + 11, this.path[this.currentIndex][0] + 10, this.path[this.currentIndex][1] + 24)) {
                                    if (this.objects[y3].shape == 16) {
                                        if (!this.objects[y3].done) {
                                            if (this.objects[y3].parts[0].sequenceIndex == 0) {
                                                this.objects[y3].parts[0].setSequence(1);
                                            }
                                            this.animTick2 = 0;
                                            this.score2 = 0;
                                        }
                                    } else {
                                        updateHitEffect();
                                    }
                                }
                            }
                        }
                        continue;
                    case 8:
                        if (this.objects[y3].visible[0] && this.objects[y3].parts[0].sequenceIndex == 0) {
                            int n136 = this.objects[y3].parts[0].frameIndex == -1 ? 0 : this.objects[y3].parts[0].frameIndex;
                            short z12 = this.frameBoxes[this.objects[y3].shape][this.objects[y3].parts[0].sequences[this.objects[y3].parts[0].sequenceIndex][n136]][0];
                            short z13 = this.frameBoxes[this.objects[y3].shape][this.objects[y3].parts[0].sequences[this.objects[y3].parts[0].sequenceIndex][n136]][1];
                            short z14 = this.frameBoxes[this.objects[y3].shape][this.objects[y3].parts[0].sequences[this.objects[y3].parts[0].sequenceIndex][n136]][2];
                            short z15 = this.frameBoxes[this.objects[y3].shape][this.objects[y3].parts[0].sequences[this.objects[y3].parts[0].sequenceIndex][n136]][3];
                            if (!rectsOverlap(z12 + this.path[this.objects[y3].tileIndex][0], z13 + this.path[this.objects[y3].tileIndex][1], z14 + this.path[this.objects[y3].tileIndex][0], z15 + this.path[this.objects[y3].tileIndex][1], this.path[this.currentIndex][0] - 4, this.path[this.currentIndex][1] - 4, this.path[this.currentIndex][0] + 3, this.path[this.currentIndex][1] + 10)
                                    && !rectsOverlap(z12 + this.path[this.objects[y3].tileIndex][0], z13 + this.path[this.objects[y3].tileIndex][1], z14 + this.path[this.objects[y3].tileIndex][0], z15 + this.path[this.objects[y3].tileIndex][1], this.path[this.currentIndex][0] - 10, this.path[this.currentIndex][1] + 11, this.path[this.currentIndex][0] + 10, this.path[this.currentIndex][1] + 24)) {
                                break;
                            }
                            updateHitEffect();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    void updateHitEffect() {
        if (this.noEnemyMode) {
            return;
        }
        if (this.actionCount > 0) {
            this.actionCount--;
            this.playerSprite.setSequence(3 + this.actionCount);
            spawnEffect(this.path[this.currentIndex][0] + 4 - this.actionCount * 4, this.path[this.currentIndex][1] + 18);
        }
        if (this.actionCount <= 0) {
            this.timer = 0;
            this.finishing = true;
        }
        if (this.screenWidth > 176) {
            this.dragging = true;
            this.animStep = 0;
            this.actionCode = 0;
            this.dySpeed = 0;
            this.colorStep = 0;
        }
    }

    /**
     * 记录解锁进度并结算关卡奖励
     */
    void startLevel() {
        if (this.level < this.levelCount && this.level + 1 > this.bulletLife) {
            this.bulletLife = this.level + 1;
            saveState();
        }
        if (this.level == 1) {
            this.bonusValue = 0;
            this.highScoreRank = -1;
            showTextBox(9, 1);
            return;
        }
        this.drawn = false;
        drawMode(this.graphics, this.mode);
        this.cursorX = 16;
        this.cursorY = 16;
        this.bossActive = true;
        this.bonusFlag = true;
        this.gridSize = this.panY = (this.screenHeight > this.screenWidth ? this.screenWidth : this.screenHeight) - 16;
        this.timer = 20;
        this.dragStartX = (this.screenWidth >> 1) - ((this.gridSize - 16) >> 1);
        this.dragStartY = this.baseX + 8;
        this.lastKeyCode = 2;
        this.bonusValue += this.actionCount * this.lives2;
        if (this.level >= this.levelCount && this.bonusValue >= this.highScores[9][3]) {
            saveHighScore();
        }
    }

    /**
     * 选择关卡
     */
    void selectStage() {
        if (this.level < this.levelCount) {
            this.bulletX = this.level;
            int z = this.bulletX / this.columns;
            int z2 = ((21 + this.columns) - 1) / this.columns;
            if (z2 > this.bulletY) {
                if (z > this.bulletY - 1) {
                    this.bulletSpeed = -z;
                }
                if ((z2 - z) - 1 < this.bulletY) {
                    this.bulletSpeed = this.bulletY - z2;
                }
            } else {
                this.bulletSpeed = 0;
            }
            this.currentLevel = this.level + 1;
            this.score = 500;
            setScreen(8);
        }
    }

    /**
     * 移动相机看玩家
     */
    void followPlayer() {
        moveCamera(this.path[this.currentIndex][0], this.path[this.currentIndex][1]);
        MapRenderer baseLayer = this.baseLayer;
        MapRenderer downLayer = this.mapView;
        int element = this.fuel;
        downLayer.scrollX = element;
        baseLayer.scrollX = element;
        this.backgroundOffset = this.fuel;
        this.baseLayer.scrollY = this.mapView.scrollY = this.ammo;
        this.bgView.scrollX = this.fuel - ((this.fuel * this.offsetX) / (this.baseLayer.mapPixelWidth - this.screenWidth));
        this.bgView.scrollY = this.ammo - ((this.ammo * this.offsetY) / (this.baseLayer.mapPixelHeight - this.screenHeight));
    }

    /**
     * 在第一个空闲槽位生成一个单位
     */
    void spawnUnit(int n, int n2) {
        int y = 0;
        while (true) {
            int z = y;
            if (z < this.slots.length) {
                if (this.slots[z][2] != 0) {
                    y = z + 1;
                } else {
                    this.slots[z][0] = n;
                    this.slots[z][1] = n2;
                    this.slots[z][2] = 1;
                    this.enemySprites[z].setSequence(0);
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * 在第一个空闲槽位生成效果
     */
    void spawnEffect(int n, int n2) {
        int z = 0;
        while (true) {
            int n3 = z;
            if (n3 < 3) {
                if (this.buttonData[n3][0] != -1) {
                    z = n3 + 1;
                } else {
                    this.buttonData[n3][0] = n;
                    this.buttonData[n3][1] = n2;
                    this.buttonData[n3][2] = 0;
                    this.buttonData[n3][3] = 0;
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * 生成子弹
     */
    void spawnBullet(int n, int n2, int n3, int n4) {
        int y = 0;
        while (true) {
            int z = y;
            if (z < this.bullets.length) {
                if (this.bullets[z][0] != 0) {
                    y = z + 1;
                } else {
                    this.bullets[z][0] = n4;
                    this.bullets[z][1] = n3;
                    this.bullets[z][2] = n;
                    this.bullets[z][3] = n2;
                    if (n3 == 0) {
                        this.bullets[z][4] = this.random.nextInt() % 4;
                        if (this.bullets[z][4] > 0) {
                            this.bullets[z][4] += 3;
                        } else if (this.bullets[z][4] < 0) {
                            this.bullets[z][4] -= 3;
                        }
                        this.bullets[z][5] = -2 + (this.random.nextInt() % 10);
                    } else {
                        this.bullets[z][4] = 6;
                        this.bullets[z][5] = n4 - 1;
                    }
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * 按方向表的每个方向生成一块碎片
     */
    void spawnPattern(int n, int n2) {
        for (int i = 0; i < this.directionTable.length; i++) {
            int y = 0;
            while (true) {
                int z = y;
                if (z < this.blocks.length) {
                    if (this.blocks[z][0] == -1) {
                        this.blocks[z][0] = n;
                        this.blocks[z][1] = n2;
                        this.blocks[z][2] = 0;
                        this.blocks[z][3] = 0;
                        this.blocks[z][4] = this.directionTable[i][0];
                        this.blocks[z][5] = this.directionTable[i][1];
                        this.blocks[z][6] = this.directionTable[i][2];
                        break;
                    }
                    y = z + 1;
                } else {
                    break;
                }
            }
        }
    }

    /**
     * 生成钱币
     */
    void spawnCoin(int n, int n2) {
        int y = 0;
        while (true) {
            int z = y;
            if (z < this.coins.length) {
                if (this.coins[z][0] != -1) {
                    y = z + 1;
                } else {
                    this.coins[z][0] = n;
                    this.coins[z][1] = n2;
                    this.coins[z][2] = 0;
                    this.coins[z][3] = 0;
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * 移动相机
     */
    void moveCamera(int n, int n2) {
        int z = this.screenWidth >> 1;
        int n3 = this.screenHeight >> 1;
        int n4 = 0;
        int n5 = 0;
        if (n <= z) {
            n4 = 0;
        } else if (n >= this.baseLayer.mapPixelWidth - z) {
            n4 = this.screenWidth - this.baseLayer.mapPixelWidth;
        } else {
            n4 = -(n - z);
        }
        if (n2 <= n3) {
            n5 = 0;
        } else if (n2 >= this.baseLayer.mapPixelHeight - n3) {
            n5 = this.screenHeight - this.baseLayer.mapPixelHeight;
        } else {
            n5 = -(n2 - n3);
        }
        if (this.fuel != n4) {
            int y = (n4 - this.fuel) >> 2;
            if (y == 0) {
                if (this.fuel > n4) {
                    y = -1;
                } else {
                    y = 1;
                }
            }
            this.fuel += y;
            if (this.idle) {
                this.fuel = n4;
            }
        }
        if (this.ammo != n5) {
            int i2 = (n5 - this.ammo) >> 2;
            if (i2 == 0) {
                if (this.ammo > n5) {
                    i2 = -1;
                } else {
                    i2 = 1;
                }
            }
            this.ammo += i2;
            if (this.idle) {
                this.ammo = n5;
            }
        }
        this.fuel += this.colorStep;
        this.ammo += this.dySpeed;
    }

    /**
     * 碰撞检测
     *
     * @param n  对象1的x坐标
     * @param n2 对象1的y坐标
     * @param n3 对象1的右x坐标
     * @param n4 对象1的下y坐标
     * @param n5 对象2的x坐标
     * @param n6 对象2的y坐标
     * @param n7 对象2的右x坐标
     * @param n8 对象2的下y坐标
     * @return 两个矩形是否相交
     */
    boolean rectsOverlap(int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8) {
        return n < n7 && n3 > n5 && n2 < n8 && n4 > n6;
    }

    @Override
    protected void pointerPressed(int n, int n2) {
        if (this.screenWidth == 240 && this.maxSpeed == 100) {
            if (this.hidden) {
                this.hidden = false;
                return;
            }
            if (inRect(n, n2, 0, 295, 40, 25)) {
                simulateKey(-6);
                return;
            }
            if (inRect(n, n2, this.screenWidth - 40, 295, 40, 25)) {
                simulateKey(-7);
                return;
            }
            if (this.mode == 0) {
                if (this.dirty) {
                    if (n2 < this.gridOffset) {
                        simulateKey(-1);
                    } else if (n2 > this.gridOffset + (this.cursorRow * this.cellSize) + ((this.cursorRow - 1) * this.cellGap)) {
                        simulateKey(-2);
                    } else if ((n2 - this.gridOffset) % (this.cellGap + this.cellSize) < this.cellSize) {
                        this.blinkStep = (n2 - this.gridOffset) / (this.cellGap + this.cellSize);
                        if (this.blinkStep + this.scrollIndex == this.coins2) {
                            simulateKey(-5);
                        } else {
                            this.coins2 = this.blinkStep + this.scrollIndex;
                        }
                    }
                } else {
                    simulateKey(-5);
                }
            } else if (this.mode == 4 || this.mode == 3) {
                if (n2 < this.screenHeight / 2) {
                    simulateKey(-1);
                } else {
                    simulateKey(-2);
                }
            } else if (this.mode == 6) {
                if (n > (this.screenWidth / 2) - 36 && n < (this.screenWidth / 2) + 36 && (n - ((this.screenWidth / 2) - 36)) % 25 < 20) {
                    if (n2 > (this.screenHeight >> 1) - 10 && n2 < (this.screenHeight >> 1) + 10) {
                        this.hitCount = (n - ((this.screenWidth >> 1) - 36)) / 25;
                    } else if (n2 > (this.screenHeight >> 1) - 30 && n2 < (this.screenHeight >> 1) - 10) {
                        if (this.hitCount == (n - ((this.screenWidth >> 1) - 36)) / 25) {
                            simulateKey(-1);
                        }
                    } else if (n2 > (this.screenHeight >> 1) + 10 && n2 < (this.screenHeight >> 1) + 30 && this.hitCount == (n - ((this.screenWidth >> 1) - 36)) / 25) {
                        simulateKey(-2);
                    }
                }
            } else if (this.mode == 2) {
                int gridGapX = ((this.screenWidth - 32) - (this.columns * 24)) / (this.columns + 1);
                int gridGapY = (((this.screenHeight - 64) - 30) - (this.bulletY * 24)) / (this.bulletY + 1);
                int n3 = ((((this.screenWidth - 32) - (this.columns * 24)) - ((this.columns - 1) * gridGapX)) / 2) + 16;
                int n4 = ((((this.screenHeight - 64) - 30) - (this.bulletY * 24)) - ((this.bulletY - 1) * gridGapY)) / 2 + 32 + 30;
                int gridCellW = gridGapX + 24;
                int gridCellH = gridGapY + 24;
                if (inRect(n, n2, n3, n4, (gridCellW * this.columns) - 10, (this.rowCount * gridCellH) - 27) && (n - n3) % gridCellW < 20 && (n2 - n4) % gridCellH < 20) {
                    this.blinkStep = ((n2 - n4) / gridCellH) * this.columns + (n - n3) / gridCellW;
                    if (this.bulletX == this.blinkStep) {
                        simulateKey(-5);
                    } else if (this.blinkStep < 21) {
                        this.bulletX = this.blinkStep;
                    }
                }
            } else if (this.mode == 5) {
                int y = 0;
                if (this.mode == 5) {
                    y = 1;
                }
                int n10 = (this.screenHeight - (15 * this.menuItems[y].length)) - (8 * (this.menuItems[y].length - 1));
                int n11 = n10 / 2;
                int n12 = 15 + 8;
                if (inRect(n, n2, (this.screenWidth / 2) - 36, n11 + 0, 72, this.menuItems[y].length * n12) && (n2 - n11) % n12 < 16) {
                    this.blinkStep = (n2 - n11) / n12;
                    if (this.coins2 == this.blinkStep) {
                        simulateKey(-5);
                    } else {
                        this.coins2 = this.blinkStep;
                    }
                }
            } else if (this.mode == 8) {
                if (this.bossActive) {
                    if (!this.drawn && this.currentIndex != this.cameraX - 1) {
                        int n13 = (this.screenHeight >> 1) - 20;
                        int n14 = 16 + 4;
                        this.blinkStep = 2;
                        if (this.circular) {
                            this.blinkStep = 3;
                            n13 -= n14;
                        }
                        if (inRect(n, n2, (this.screenWidth / 2) - 36, n13 + 0, 32 + 40, this.blinkStep * n14) && (n2 - n13) % n14 < 16) {
                            this.blinkStep = (n2 - n13) / n14;
                            if (this.dialogIndex == this.blinkStep) {
                                simulateKey(-5);
                            } else {
                                this.dialogIndex = this.blinkStep;
                            }
                        }
                    } else {
                        simulateKey(-5);
                    }
                }
            } else if (this.mode == 9) {
                simulateKey(-5);
            }
        }
    }

    void simulateKey(int n) {
        keyPressed(n);
        this.maxSpeed = n;
    }

    boolean inRect(int n, int n2, int n3, int n4, int n5, int n6) {
        return n >= n3 && n <= n3 + n5 && n2 >= n4 && n2 <= n4 + n6;
    }

    @Override
    protected void pointerReleased(int n, int n2) {
        if (this.maxSpeed != 100) {
            int x = this.maxSpeed;
            this.maxSpeed = 100;
            keyReleased(x);
        }
    }

    @Override
    protected void keyPressed(int keyCode) {
        if (this.screenWidth == 360 && (((Canvas) this).getWidth() == 320 || ((Canvas) this).getWidth() > 360)) {
            return;
        }
        switch (keyCode) {
            case 98:
                keyCode = 56;
                break;
            case 102:
                keyCode = 52;
                break;
            case 103:
                keyCode = 53;
                break;
            case 104:
                keyCode = 54;
                break;
            case 109:
                keyCode = 48;
                break;
            case 116:
                keyCode = 50;
                break;
        }
        this.animState = keyCode;
        handleCommand(keyCode);
    }

    void handleCommand(int keyCode) {
        commands:
        {
            if (this.hidden) {
                if (keyCode == -7) {
                    this.hidden = false;
                }
            } else if (!this.inDialog) {
                if (this.inSubMenu) {
                    if (keyCode == -6) {
                        setScreen(0);
                    } else if (keyCode == -7) {
                        this.inSubMenu = false;
                    }
                    return;
                }
                switch (this.mode) {
                    case 0:
                        handleKey(keyCode);
                        break commands;
                    case 1:
                        handleScrollOffsetKey(keyCode);
                        break commands;
                    case 2:
                        handleGridKey(keyCode);
                        break commands;
                    case 3:
                    case 4:
                        handleScrollKey(keyCode);
                        break commands;
                    case 5:
                        handleSecondMenuKey(keyCode);
                        break commands;
                    case 6:
                        handleSliderKey(keyCode);
                        break commands;
                    case 8:
                        break;
                    case 9:
                        if (!this.actionDone && (this.boxWidth != this.screenWidth || this.boxHeight != this.boxTargetHeight) || this.firstRun && keyCode != 54 && keyCode != -4 || this.crashed && keyCode != 52 && keyCode != -3) {
                            break commands;
                        }
                        markActionDone(keyCode);
                        if (keyCode != 52 && keyCode != -3 && keyCode != 54 && keyCode != -4) {
                            break commands;
                        }
                        break;
                    default:
                        break commands;
                }
                // 第一关只放行允许的方向键
                if (this.level != 1 || (!this.firstRun || keyCode == 54 || keyCode == -4) && (!this.crashed || keyCode == 52 || keyCode == -3)) {
                    handleDialogKey(keyCode);
                }
            }
        }
        if (this.animState == -6 || this.animState == -7) {
            keyReleased(this.animState);
        }
    }

}
