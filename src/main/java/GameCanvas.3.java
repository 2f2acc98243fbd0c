import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: loads the level data, builds the drawing path over the
 * tile map and paints the menus and screens.
 */
class GameCanvas extends Canvas implements Runnable
{
	boolean active;
	boolean inSubMenu; /* exit confirmation is shown */
	boolean demoMode;
	boolean logoStage2; /* logo has second stage */
	boolean busy;
	AnimationPlayer dialogSprite;
	AnimationPlayer enemySprite;
	AnimationPlayer bulletSprite;
	boolean bonusShown;
	Image digitImage;
	int offsetX2; /* inset of the dialog border */
	Image gameNameImage;
	AnimationPlayer cardSprites; /* menu item pics */
	AnimationPlayer mainMenu;
	AnimationPlayer bigSprite2;
	AnimationPlayer altPanel; /* arrows and bottom choices pics */
	short[][] mapRows;
	short[][][] animFrames; /* animation of every group */
	short[][][] spriteFrames; /* pic of every group */
	short[][][] frameBoxes; /* box of every frame */
	byte[][] levelData; /* every level info datas */
	short[][] baseTiles; /* path index at which each cell starts */
	byte[][][] levelFrames; /* points of every tile, with its mirrored copies */
	int level = 1; /* current level */
	int bestCellX = 0; /* grid col of best tile */
	int bestCellY = 0; /* grid row of best tile */
	int bestIndex = -1; /* best tile index */
	int bestDirection = 1; /* 1: best tile is walked from its first point, -1: from its last */
	int candidateTile = 0; /* candidate tile index */
	int candidateDist = 0; /* squared distance from the path's last point to the candidate's end */
	int bestDist = 0; /* shortest squared distance found so far */
	int bestLength = 0; /* point count of the best tile */
	int candidateLength = 0; /* point count of the candidate */
	int gridX; /* col of the previous cell */
	int gridY; /* row of the previous cell */
	int camX; /* col of the current cell */
	int camY; /* row of the current cell */
	int pathCount; /* points in the path */
	boolean bestFromRoot; /* best tile is on the base layer */
	byte[][][] tileFrames; /* points of every tile, unmirrored */
	boolean firstPaint = true; /* first to draw */
	long lastTime;
	int[][] bullets; /* particle states */
	int[] halfWidths; /* particle image half-widths */
	int[] halfHeights; /* particle image half-heights */
	Image[] particleImages; /* pics of particles */
	boolean hasBonus;
	int listTop; /* y of the first menu item */
	int cellSize = 32; /* height of a menu item */
	int cellGap = 6; /* gap between menu items */
	int cursorRow; /* visible menu items */
	int scrollIndex; /* first visible menu item */
	int flashTimer; /* target scroll offset */
	int fadeState; /* current scroll offset */
	int[][] laneIndexes =
	{
		{ 0, 1, 3, 4, 5, 6 },
		{ 0, 2, 3, 4, 5, 6 }
	}; /* menu item frames */
	String[] labels;
	int frame;
	int cellOriginX; /* x of the current cell in points */
	int cellOriginY; /* y of the current cell in points */
	int offsetX;
	int offsetY;
	int currentStyle = -1; /* now style of particles */
	int lineHeight = 20;
	boolean inDialog;
	int itemLimit; /* max points needed */
	int endIndex;
	int cameraX;
	byte[][] animData;
	short[][] path; /* points of the path: x, y, direction */
	static final int ACTION_NONE = -4;
	static final int ACTION_LONG = 3;
	boolean started;
	int counter;
	Image backBuffer;
	Graphics backGraphics; /* double buffer */
	MapRenderer baseLayer;
	MapRenderer mapView;
	int animTick; /* animation counter */
	int selectedIndex; /* highlighted menu item */
	Image imageMusicOn;
	Image imageSoundOn;
	Image logoImage;
	boolean isSplash;
	boolean isLogo;
	boolean isNewsLogo;
	boolean isAd;
	boolean soundPrompt; /* prompt for music option */
	Image aboutImage;
	boolean gameOver;
	boolean hasMusic;
	boolean initDone;
	long lastSwitchTime;
	boolean dirty;
	Font font;
	int mode; /* now game mode */
	XConnection connection;
	boolean hidden; /* paused */
	int timer;
	int clipY;
	final int screenWidth;
	final int screenHeight;
	int clipHeight; /* paint height of screen */
	private int menuStyle;

	void loadGameData()
	{
		int noFiles = 18;
		mapRows = new short[noFiles][];
		frameBoxes = new short[noFiles][][];

		animFrames = new short[noFiles][][];
		spriteFrames = new short[noFiles][][];

		for (int i = 0; i < noFiles; i++)
		{
			mapRows[i] = XConnection.decodeShortMatrix("/gameData", i * 4)[0];
			short[] boxes = XConnection.decodeShortMatrix("/gameData", i * 4 + 1)[0];

			animFrames[i] = XConnection.decodeShortMatrix("/gameData", i * 4 + 2);
			spriteFrames[i] = XConnection.decodeShortMatrix("/gameData", i * 4 + 3);

			frameBoxes[i] = new short[animFrames[i].length][4];

			/* only the first 4 of every 8 values are kept */
			for (int j = animFrames[i].length - 1; j >= 0; j--)
			{
				frameBoxes[i][j][0] = boxes[j * 8 + 0];
				frameBoxes[i][j][1] = boxes[j * 8 + 1];
				frameBoxes[i][j][2] = boxes[j * 8 + 2];
				frameBoxes[i][j][3] = boxes[j * 8 + 3];
			}

			for (int jj = spriteFrames[i].length - 1; jj >= 0; jj--)
				for (int j = spriteFrames[i][jj].length - 1; j >= 0; j--)
					spriteFrames[i][jj][j] = (short) (spriteFrames[i][jj][j] & 255);
		}

		levelData = XConnection.loadByteMatrix("/gameData", noFiles * 4 + 0);

	}

	void buildRotations()
	{
		int k = tileFrames.length;
		levelFrames = new byte[k * 4][][]; /* every goes with mirrored copies */

		int kk = 8;
		int kkk = 8;
		for (int i = 0; i < k; i++)
			if (tileFrames[i].length != 0 && tileFrames[i][0].length != 0)
			{
				/* as loaded */
				levelFrames[i] = tileFrames[i];

				/* mirrored in x */
				int ii = k + (i / kkk * kkk + (kkk - 1 - i % kkk));
				levelFrames[ii] = new byte[levelFrames[i].length][3];
				for (int j = 0; j < levelFrames[i].length; j++)
				{
					levelFrames[ii][j][0] = (byte) (15 - levelFrames[i][j][0]);
					levelFrames[ii][j][1] = levelFrames[i][j][1];
					levelFrames[ii][j][2] = levelFrames[i][j][2];
				}

				/* mirrored in x and y, direction reversed */
				int iii = k * 2 + (kk - 1 - i / kkk) * kkk + (kkk - 1 - i % kkk);
				levelFrames[iii] = new byte[levelFrames[i].length][3];
				for (int j = 0; j < levelFrames[i].length; j++)
				{
					levelFrames[iii][j][0] = (byte) (15 - levelFrames[i][j][0]);
					levelFrames[iii][j][1] = (byte) (15 - levelFrames[i][j][1]);
					levelFrames[iii][j][2] = (byte) (levelFrames[i][j][2] * -1);
				}

				/* mirrored in y, direction reversed */
				int iv = k * 3 + (kk - 1 - i / kkk) * kkk + i % kkk;
				levelFrames[iv] = new byte[levelFrames[i].length][3];
				for (int j = 0; j < levelFrames[i].length; j++)
				{
					levelFrames[iv][j][0] = levelFrames[i][j][0];
					levelFrames[iv][j][1] = (byte) (15 - levelFrames[i][j][1]);
					levelFrames[iv][j][2] = (byte) (levelFrames[i][j][2] * -1);
				}
			}
	}

	void computePath()
	{
		/* count the points of every tile on both layers */
		itemLimit = 0;
		for (int cellY = baseLayer.tileMap.length - 1; cellY >= 0; cellY--)
			for (int cellX = baseLayer.tileMap[0].length - 1; cellX >= 0; cellX--)
			{
				if (levelFrames[baseLayer.tileMap[cellY][cellX]] != null)
					itemLimit += levelFrames[baseLayer.tileMap[cellY][cellX]].length;
				if (mapView != null)
					if (levelFrames[mapView.tileMap[cellY][cellX]] != null)
						itemLimit += levelFrames[mapView.tileMap[cellY][cellX]].length;
			}
		path = new short[itemLimit][3];
		baseTiles = new short[baseLayer.tileMap.length][baseLayer.tileMap[0].length];
		pathCount = 0;
		cameraX = 0;
		endIndex = 0;

		/* start cell */

		camX = animData[level - 1][4];
		camY = animData[level - 1][5];
		short startFrame = baseLayer.tileMap[camY][camX]; /* start tile */
		gridX = -1;
		gridY = -1;
		bestFromRoot = false;
		for (int i = 0; i < levelFrames[startFrame].length; i++)
		{
			path[pathCount][0] = (short) (animData[level - 1][4] * 16 + levelFrames[startFrame][i][0]);
			path[pathCount][1] = (short) (animData[level - 1][5] * 16 + levelFrames[startFrame][i][1]);
			path[pathCount][2] = (short) (levelFrames[startFrame][i][2]);
			pathCount++;
		}

		/* append the nearest neighbouring tile until no tile is left */

		while (pathCount < itemLimit)
		{
			bestIndex = -1;
			bestDist = 1000000;
			searchNeighbors(bestFromRoot);
			searchNeighbors(!bestFromRoot);
			if (bestIndex == -1)
			{
				itemLimit = pathCount;
				break;
			}

			gridX = camX;
			gridY = camY;
			camX = bestCellX;
			camY = bestCellY;
			cellOriginX = camX * 16;
			cellOriginY = camY * 16;
			baseTiles[camY][camX] = (short) pathCount;
			if (bestDirection == 1)
				for (int i = 0; i < bestLength; i++)
				{
					path[pathCount][0] = (short) (cellOriginX + levelFrames[bestIndex][i][0]);
					path[pathCount][1] = (short) (cellOriginY + levelFrames[bestIndex][i][1]);
					path[pathCount][2] = (short) (levelFrames[bestIndex][i][2]);
					pathCount++;
				}
			else
				for (int i = bestLength - 1; i >= 0; i--)
				{
					path[pathCount][0] = (short) (cellOriginX + levelFrames[bestIndex][i][0]);
					path[pathCount][1] = (short) (cellOriginY + levelFrames[bestIndex][i][1]);
					path[pathCount][2] = (short) (levelFrames[bestIndex][i][2] * -1);
					pathCount++;
				}
			if (bestLength == 1) // 单块不要调转方向
			{
				if (path[pathCount - 2][2] > 0)
				{
					path[pathCount - 1][2] = (short) (path[pathCount - 1][2] > 0 ? path[pathCount - 1][2] : path[pathCount - 1][2] * -1);
				}
				else
				{
					path[pathCount - 1][2] = (short) (path[pathCount - 1][2] < 0 ? path[pathCount - 1][2] : path[pathCount - 1][2] * -1);
				}
			}

			if (camX == animData[level - 1][0] && camY == animData[level - 1][1])
			{
				endIndex = pathCount;
			}
			else if (camX == animData[level - 1][2] && camY == animData[level - 1][3])
			{
				cameraX = pathCount;
			}
		}

		endIndex -= 8;
		cameraX -= 8;
	}

	void searchNeighbors(boolean main)
	{
		if (bestDist > 2)
			tryCandidate(camX - 1, camY - 1, pathCount - 1, main);
		if (bestDist > 2)
			tryCandidate(camX - 1, camY, pathCount - 1, main);
		if (bestDist > 2)
			tryCandidate(camX - 1, camY + 1, pathCount - 1, main);
		if (bestDist > 2)
			tryCandidate(camX, camY - 1, pathCount - 1, main);
		if (bestDist > 2)
			tryCandidate(camX, camY + 1, pathCount - 1, main);
		if (bestDist > 2)
			tryCandidate(camX + 1, camY - 1, pathCount - 1, main);
		if (bestDist > 2)
			tryCandidate(camX + 1, camY, pathCount - 1, main);
		if (bestDist > 2)
			tryCandidate(camX + 1, camY + 1, pathCount - 1, main);
	}

	void tryCandidate(int x, int y, int cmpLen, boolean main)
	{
		if (x < 0 || x >= baseLayer.tileMap[0].length || y < 0 || y >= baseLayer.tileMap.length || (gridX == x && gridY == y))
			return;

		if (main)
			candidateTile = baseLayer.tileMap[y][x];
		else if (mapView != null)
			candidateTile = mapView.tileMap[y][x];
		else
			return;

		if (levelFrames[candidateTile] == null)
			return;

		evaluateEdge(x, y, candidateTile, cmpLen, main);
	}

	/* find the end points of tile drawing */

	void evaluateEdge(int cellX, int cellY, int tile, int pos, boolean fromRoot)
	{
		if (levelFrames[tile] == null)
			return;

		candidateLength = levelFrames[tile].length;
		if (candidateLength > 0)
		{
			candidateDist = (path[pos][0] - levelFrames[tile][0][0] - cellX * 16) * (path[pos][0] - levelFrames[tile][0][0] - cellX * 16) + (path[pos][1] - levelFrames[tile][0][1] - cellY * 16) * (path[pos][1] - levelFrames[tile][0][1] - cellY * 16);
			if (candidateDist < bestDist)
			{
				bestDist = candidateDist;
				bestIndex = tile;
				bestDirection = 1;
				bestCellX = cellX;bestCellY = cellY;
				bestLength = candidateLength;
				bestFromRoot = fromRoot;
			}
			if (candidateDist < 3)
				return;

			/* find the end points of another side */

			candidateDist = (path[pos][0] - levelFrames[tile][candidateLength - 1][0] - cellX * 16) * (path[pos][0] - levelFrames[tile][candidateLength - 1][0] - cellX * 16) + (path[pos][1] - levelFrames[tile][candidateLength - 1][1] - cellY * 16) * (path[pos][1] - levelFrames[tile][candidateLength - 1][1] - cellY * 16);
			if (candidateDist < bestDist)
			{
				bestDist = candidateDist;
				bestIndex = tile;
				bestDirection = -1;
				bestCellX = cellX;bestCellY = cellY;
				bestLength = candidateLength;
				bestFromRoot = fromRoot;
			}
		}
	}

	/* -------------------------------------------------------- */

	protected void paint(Graphics g)
	{
		/* remember when the first frame was painted */

		if (firstPaint)
		{
			lastTime = System.currentTimeMillis();
			firstPaint = false;
		}

		if (inDialog)
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(backBuffer, 0, 0, 0);
			g.setColor(0x0000000);
			for (int i = 0; i <= offsetX2; i += 2)
				g.drawRect(i, i, screenWidth - i * 2, screenHeight - i * 2);
		}
		else
		{
			drawMode(g, mode);
		}

		if (hidden)
		{
			g.setFont(font);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xffbb00);
			int w = font.stringWidth("点击屏幕继续") + 20;
			g.fillRoundRect((screenWidth - w) >> 1, (screenHeight - 80) >> 1, w, 80, 20, 20);
			g.setColor(0x0000000);
			g.fillRoundRect(((screenWidth - w) >> 1) + 1, ((screenHeight - 80) >> 1) + 1, w - 2, 80 - 2, 20, 20);
			g.setColor(0xffffff);
			g.drawString("游戏暂停中", screenWidth >> 1, (screenHeight >> 1) - 2, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawString("按右软键继续", screenWidth >> 1, (screenHeight >> 1) + 2, Graphics.TOP | Graphics.HCENTER);
		}

		if (screenHeight == 204)
		{
			g.setClip(0, 0, 176, 205);
			g.setColor(0);
			g.drawLine(0, 204, 176, 204);
		}
		if (screenWidth == 360 && (this.getWidth() == 320 || this.getWidth() > 360))
		{
			g.setClip(0, 0, this.getWidth(), this.getHeight());
			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			g.setColor(0xffffff);
			g.drawString("游戏不支持横屏", this.getWidth() >> 1, this.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
			if (!hidden)
			{
				hideNotify();
			}
		}
		else
		{
			int w = this.getWidth();

			int h;

			if (screenWidth < w)
			{
				g.setClip(0, 0, 360, 360);
				g.setColor(128, 128, 128);

				h = this.getHeight();

				g.fillRect(screenWidth, 0, w - screenWidth, h);
				g.fillRect(0, screenHeight, screenWidth, h - screenHeight);

				g.setFont(font);
			}
		}
	}

	void drawMode(Graphics g, int mode)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setFont(font);
		if (inSubMenu)
		{
			g.setColor(0x0000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			g.drawString("是", 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("否", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
			g.drawString("确认退出", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
			return;
		}

		switch (mode)
		{
		case 0:
			try
			{
				drawScreen(g);
			}
			catch (Exception e1)
			{
				System.out.println("drawErro");
			}
			break;
		case 1:
			drawSlotReels(g);
			break;
		case 2:
			drawRankingList(g);
			break;
		case 3:
		case 4:
		{
			int h = 16;
			if (screenWidth == 240)
				h = 26;
			drawTextPanel(g, h, 70, screenHeight - 80 - 40, 22, labels);
			break;
		}
		case 5:
			drawMainMenu(g);
			break;
		case 6:
			drawInfoScreen(g);
			break;
		case 7:
			drawIntroScreen(g);
			break;
		case 8:
			paintScene(g);
			break;
		case 9:
			paintScene(g);
			drawDialog2(g);
			break;
		default:
			break;
		}
	}

	void drawScreen(Graphics g)
	{
		if (!hasMusic)
		{
			lastSwitchTime = System.currentTimeMillis();
			hasMusic = true;
		}
		if (gameOver)
		{
			paintScene(g);
			return;
		}

		if (soundPrompt) /* ask if open music */
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int h = aboutImage.getHeight() + 4 + lineHeight + 4 + lineHeight;
			h = (screenHeight - h) >> 1;
			g.drawImage(aboutImage, screenWidth >> 1, h, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0xffffff);
			g.drawString("是否开启音乐？", screenWidth >> 1, h + aboutImage.getHeight() + 4, Graphics.TOP | Graphics.HCENTER);
			if (initDone)
			{
				g.drawString("是", 2, screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("否", screenWidth - 2, screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
			}
			g.setColor(0xff0000);
			g.drawString("( 关闭音乐可使游戏更流畅 )", screenWidth >> 1, h + aboutImage.getHeight() + 4 + lineHeight + 4, Graphics.TOP | Graphics.HCENTER);
			return;
		}

		if (!isAd && !busy)
		{
			if (isNewsLogo)
				g.setColor(0x0);
			else
				g.setColor(0xffffff);
			g.fillRect(0, 0, 360, 360);
		}
		if (demoMode || logoStage2)
		{
			g.setColor(0x0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(digitImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
			if (logoStage2)
			{
				dialogSprite.drawFrame(g, 0, screenHeight, 27);
				dialogSprite.drawFrame(g, screenWidth, screenHeight, 28);
				dialogSprite.drawFrame(g, screenWidth >> 1, screenHeight - 37, 29);
				for (int i = 0; i < screenWidth; i += 7)
					dialogSprite.drawFrame(g, i, screenHeight - 28, 30);
			}
			return;
		}
		if (busy)
		{
			if (g != backGraphics)
			{
				g.drawImage(backBuffer, 0, 0, 0);
			}
			if (dialogSprite != null)
			{
				dialogSprite.draw(g, (screenWidth / 2) - 52, screenHeight >> 1);
				enemySprite.draw(g, screenWidth >> 1, screenHeight >> 1);
				bulletSprite.draw(g, (screenWidth / 2) + 52, screenHeight >> 1);
			}
		}
		else if (isSplash)
		{
			g.drawImage(imageMusicOn, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
		}
		else if (isLogo)
		{
			g.drawImage(imageSoundOn, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
		}
		else if (isNewsLogo)
		{
			g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
		}
		else if (isAd)
		{
			if (hasBonus && XConnection.exitPromptEnabled)
			{
				g.setColor(0x0000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);
				g.drawString("是", 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("否", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString("确认退出", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
				return;
			}
			if (bonusShown)
			{
				drawBackground(g);
				g.setColor(0xffffff);
				g.drawString("更多精彩游戏", screenWidth >> 1, screenHeight / 2 - 20, Graphics.HCENTER | Graphics.BOTTOM);
				g.drawString("尽在游戏频道", screenWidth >> 1, screenHeight / 2 + 5, Graphics.HCENTER | Graphics.BOTTOM);
				g.drawString("wap.gamezone.example", screenWidth >> 1, screenHeight / 2 + 30, Graphics.HCENTER | Graphics.BOTTOM);
				g.drawString("确定", 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("退出", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
				return;
			}
			drawMenuBackground(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			if (dirty && !XConnection.titleHidden)
			{
				if (screenWidth == 176)
					g.drawImage(gameNameImage, screenWidth >> 1, -13, Graphics.TOP | Graphics.HCENTER);
				else if (screenWidth == 208)
					g.drawImage(gameNameImage, screenWidth >> 1, -13, Graphics.TOP | Graphics.HCENTER);
				else if (screenWidth == 240)
					g.drawImage(gameNameImage, screenWidth >> 1, -13, Graphics.TOP | Graphics.HCENTER);
				else if (screenWidth == 320)
					g.drawImage(gameNameImage, screenWidth >> 1, -30, Graphics.TOP | Graphics.HCENTER);
				else if (screenWidth == 360)
					g.drawImage(gameNameImage, screenWidth >> 1, 6, Graphics.TOP | Graphics.HCENTER);
			}
			if (hasBonus)
			{
				altPanel.drawFrame(g, screenWidth >> 1, screenHeight - 20, 0 + 17 * 5);
				altPanel.drawFrame(g, 2, screenHeight - 2, 0 + 17 * 6 + 14);
				altPanel.drawFrame(g, screenWidth - 2, screenHeight - 2, 0 + 17 * 6 + 15);
			}
			else if (dirty)
			{
				if (dirty)
				{
					int w = 61;
					int h = 301;
					if (screenWidth == 240)
					{
						mainMenu.draw(g, w, h);
					}
					if (particleImages != null)
						drawParticles(g, 0);
					if (screenWidth == 240)
					{
						bigSprite2.draw(g, w, h);
					}
				}

				/* ease the scroll offset towards its target */
				if (fadeState < flashTimer)
				{
					fadeState += (flashTimer - fadeState) / 2;
					if (fadeState - flashTimer >= -1 && fadeState - flashTimer <= 1)
						fadeState = flashTimer;
				}
				else if (fadeState > flashTimer)
				{
					fadeState -= (fadeState - flashTimer) / 2;
					if (fadeState - flashTimer >= -1 && fadeState - flashTimer <= 1)
						fadeState = flashTimer;
				}

				clipY = listTop - cellGap;
				clipHeight = cursorRow * cellSize + (cursorRow + 1) * cellGap;

				int now = (menuStyle == 0 ? 1 : 0);

				for (int i = scrollIndex - (fadeState > flashTimer ? 1 : 0); i < cursorRow + scrollIndex + (1); i++)
				{
					if (i >= laneIndexes[0].length)
					{
						break;
					}
					cardSprites.drawFrame(g, screenWidth >> 1, fadeState + i * (cellGap + cellSize) + 16, 8);
					if (i == selectedIndex && cursorRow > 1)
					{
						cardSprites.drawFrame(g, screenWidth >> 1, fadeState + i * (cellGap + cellSize) + 16, 7);
					}
					cardSprites.drawFrame(g, screenWidth >> 1, fadeState + i * (cellGap + cellSize) + 16, laneIndexes[now][i]);
				}

				clipY = 0;
				clipHeight = screenHeight;

				if (scrollIndex > 0)
					altPanel.drawFrame(g, screenWidth >> 1, listTop - cellGap - (animTick % 4 < 2 ? 1 : 0) * 2, 0 + 17 * 2 + 1);
				if (scrollIndex + cursorRow < laneIndexes[0].length)
					altPanel.drawFrame(g, screenWidth >> 1, listTop + cursorRow * (cellGap + cellSize) + (animTick % 4 < 2 ? 1 : 0) * 2, 0 + 17 * 2 + 2);
			}
			else
			{
				g.setColor(0x0000000);
				g.fillRect(0, screenHeight - 52, screenWidth, 52);
				g.setColor(0xffffff);
				g.drawString("是", 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("否", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString("是否开启音效？", screenWidth >> 1, screenHeight - 26, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}

	/* ------------------------------------------------------------------------ */

	void loadParticles(int style)
	{
		if (style == currentStyle)
			return;

		bullets = null;
		bullets = new int[200][6];
		currentStyle = style;

		if (style == 0)
		{
			particleImages = new Image[2];
			halfWidths = new int[particleImages.length];
			halfHeights = new int[particleImages.length];
			for (int i = 0; i < particleImages.length; i++)
			{
				particleImages[i] = XConnection.loadImage("puGongYing_" + i + ".png");
				halfWidths[i] = particleImages[i].getWidth() >> 1;
				halfHeights[i] = particleImages[i].getHeight() >> 1;
			}
		}
		else if (style == 2)
		{
			particleImages = new Image[1];
			particleImages[0] = XConnection.loadImage("liuXing.png");
			halfWidths[0] = particleImages[0].getWidth() >> 1;
			halfHeights[0] = particleImages[0].getHeight() >> 1;
		}
		else if (style == 3)
		{
			particleImages = new Image[2];
			halfWidths = new int[particleImages.length];
			halfHeights = new int[particleImages.length];
			for (int i = 0; i < particleImages.length; i++)
			{
				particleImages[i] = XConnection.loadImage("xingYue_" + i + ".png");
				halfWidths[i] = particleImages[i].getWidth() >> 1;
				halfHeights[i] = particleImages[i].getHeight() >> 1;
			}
		}
	}
}
