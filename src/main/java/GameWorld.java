/*
 * Holds the whole racing level as static state and drives it. enterLevel loads a tile grid from a
 * binary resource, places four Player2 actors and clears the per-level flags. Each frame updateAll
 * moves items, actors and obstacles unless a transition or overlay is open, and render draws
 * background, world, ground and HUD. The flags inShop, inMenu, showResults, showingText and
 * rewardsDone decide both which overlay render draws and which handler keyPressed gives keys to.
 * saveGame and loadGame write and read actor stats as one record-store record, in the same field
 * order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * 全局游戏世界状态与管线：地图/角色管理、逐帧更新、绘制流程
 * 全部逻辑以静态方法实现,作为整个游戏的中央总线
 */
public final class GameWorld {

	// 当前地图网格（行/列）
	public static short mapRows;
	/**
	 * Tiles are 20 pixels square, so mapCols * 20 is the map's pixel width; it sets the camera's
	 * right clamp, the finish flag position and isPastEnd.
	 */
	public static short mapCols;
	// 图块贴图标识，0=空
	public static byte[][] tiles;
	// 选中地图编号
	public static byte mapId = 0;

	// 水平地平线Y坐标
	public static int groundLine;
	// 绘制用临时坐标
	public static int drawX = 0;
	/**
	 * Scratch coordinates shared by the draw methods; a value only holds within the draw call that
	 * set it.
	 */
	public static int drawY = 0;

	// 所有可用角色
	public static Player2[] actors = null;
	// 当前玩家角色引用
	public static Player2 hero;
	// 当前玩家角色序号
	public static byte heroIndex = -1;
	// 当前控制角色引用
	public static Player2 currentActor;
	// 当前控制角色序号
	public static byte currentIndex = 0;

	// 游戏帧计时器
	private static FrameTimer frameTicker = new FrameTimer(100);
	// 本帧是否已tick
	public static boolean tickedThisFrame = false;
	// 游戏开始倒计时
	public static byte countdown;

	// 已到达终点的角色数
	public static byte finishedCount = 0;
	// 结算中，展示奖励
	public static boolean showResults = false;
	// 商店显示标志
	public static boolean inShop = false;
	// 游戏内菜单
	public static boolean inMenu = false;
	// 角色能否控制
	public static boolean active = true;
	// 待执行角色变换
	public static boolean switchPending = false;

	// 当前菜单选项
	private static byte menuCursor = 0;
	// 选项对应的按钮帧
	private static final byte[] optionOffsets = { 7, 4, 3, 9 };
	// 暂停菜单子界面：1=声音,2=帮助,0/3=无,其他值=选项列表
	private static byte screenState = -1;
	// 购买道具Reel
	public static Reel shopMenu = null;
	// 商品分类（Reel对应）
	public static final byte[] shopCategories = { 0, 1, 2, 3, 4, 5, 6, 7 };
	// 商品价格
	public static final byte[] shopPrices = { 3, 4, 2, 5, 10, 10, 10, 100 };
	// 获取到的道具参数
	public static byte[][] pendingRewards = null;
	// 宝箱打开动画偏移
	private static short[] slideOffsets = null;
	// 当前动画索引
	private static byte slideIndex = 0;
	// 道具获取动画偏移
	private static short[] itemOffsets = null;
	// 当前道具获取动画索引
	private static byte itemIndex = 0;
	// 横幅X坐标
	private static short bannerX = 0;
	// 宝箱奖励
	private static final byte[] rewardAmounts = { 12, 6, 3, 1 };

	// 视口左边X世界坐标
	public static int cameraX;
	// 视口顶部Y世界坐标
	public static int cameraY;
	// 可见第一行/列索引
	public static int firstRow;
	/**
	 * Set by updateCamera as cameraX / 20; drawMap uses it as the first column it draws.
	 */
	public static int firstCol;
	// 可见末行/列索引
	public static int endRow;
	/**
	 * Exclusive bound: the 12 columns that fit 240 pixels plus 2 spare, clamped to mapCols so
	 * tiles is never indexed past its width.
	 */
	public static int endCol;

	// 道具列表
	public static final Vector items = new Vector(10);
	// 金币图标动画帧索引
	private static byte coinFrame = 0;

	// 障碍物列表
	public static final Vector obstacles = new Vector(5);
	// 道具说明是否尚未显示过
	private static boolean[] propsShown = { true, true, true, true, true };
	// 文本覆盖层显示标志
	private static boolean showingText = false;
	// 当前文本框宽度
	private static int textWidth;
	// 当前文本框高度
	private static int textHeight;

	/**
	 * 加载地图与角色并初始化关卡
	 */
	public static final void enterLevel() {
		GfxUtil.debugLog("Initialization Body");
		// The map is the one currently selected in ScreenManager.mapSprite; it must be loaded
		// before spawnHeroes, which places actors from mapRows.
		mapId = (byte) ScreenManager.mapSprite.head;
		loadMap(mapId);
		// The ground strip fills the bottom of the 320-pixel screen, so the map's bottom edge is
		// aligned to the top of that strip.
		groundLine = 320 - ImageCache.imageHeights[ImageCache.way];
		spawnHeroes();
		// 当前选定玩家角色
		heroIndex = (byte) ScreenManager.playerSprite.head;
		// 需要重建角色？
		if (switchPending) {
			// A pending switch replaces the chosen slot with a new Player2, so that actor's
			// earlier stats are dropped, and puts it back at its start position.
			actors[heroIndex] = null;
			actors[heroIndex] = new Player2(heroIndex, heroIndex);
			actors[heroIndex].setPosition(heroIndex * actors[heroIndex].width,
					mapRows * 20 - actors[heroIndex].height);
			switchPending = false;
		}
		currentIndex = heroIndex;
		hero = actors[currentIndex];
		hero.autoPilot = false;
		currentActor = actors[currentIndex];
		// 玩家移动到第一位置
		int tx = hero.x;
		// Swaps the hero's start position with actor 0's, so the player always starts where actor
		// 0 was placed; with heroIndex 0 the swap changes nothing.
		int ty = hero.y;
		hero.setPosition(actors[0].x, actors[0].y);
		actors[0].setPosition(tx, ty);
		// Runs last so that switchPending, which was consumed above, also ends up false.
		resetState();
	}

	/**
	 * 清除当前关卡所有轻量状态
	 */
	private static final void resetState() {
		// Counts down once per frame-timer tick in updateAll; nothing else in the world moves
		// until it reaches 0.
		countdown = 30;
		finishedCount = 0;
		showResults = false;
		inShop = false;
		inMenu = false;
		active = true;
		switchPending = false;
		// Cleared so keyPressed stops routing keys to updateResults in the new level.
		rewardsDone = false;
		obstacles.removeAllElements();
		items.removeAllElements();
	}

	/**
	 * 创建或复位角色状态，根据行数定位角色
	 */
	private static final void spawnHeroes() {
		// The array is built only once; later calls reuse the same Player2 objects, call their
		// resetState and only move them back to their start positions.
		if (actors == null) {
			actors = new Player2[4];
			for (int i = 0; i < actors.length; i++) {
				actors[i] = new Player2(i, i);
				// Actors stand side by side, actor i at x = i * width, with their bottoms on the
				// map floor; e.g. mapRows 10 and height 30 gives y = 170.
				actors[i].setPosition(i * actors[i].width,
						mapRows * 20 - actors[i].height);
			}
		} else {
			for (int j = 0; j < actors.length; j++) {
				actors[j].resetState();
				actors[j].setPosition(j * actors[j].width,
						mapRows * 20 - actors[j].height);
			}
		}
	}

	/**
	 * 请求切换至指定角色
	 */
	public static final boolean tryChangeHero(int index) {
		// Only a change away from an already chosen hero sets the flag; enterLevel then rebuilds
		// that actor and clears the flag.
		if (heroIndex != -1 && index != heroIndex) {
			switchPending = true;
			return true;
		}
		switchPending = false;
		return false;
	}

	/**
	 * 轮询下一个角色，跳过已结束的角色
	 */
	public static final void cycleHero(int exclude) {
		// Steps the viewed actor, wrapping from the last index back to 0.
		currentIndex++;
		if (currentIndex >= actors.length) {
			currentIndex = 0;
		}
		currentActor = actors[currentIndex];
		// exclude -1 turns off skipping finished actors. Otherwise it recurses to the next
		// unfinished actor. If every actor has finished this recursion does not end.
		if (exclude != -1 && currentActor.finished == 1) {
			// The exclude value is passed through unchanged, so this check only stops the walk
			// when the caller passes a value at or above the actor count.
			if (exclude >= actors.length) {
				return;
			} else {
				cycleHero(exclude);
			}
		}
	}

	/**
	 * 完整场景管线：背景→角色→地图→拾取→HUD.依据状态绘制菜单或商店
	 */
	public static final void render(Graphics g) {
		// The shop screen replaces the whole scene, so nothing from the world is drawn while
		// inShop is set.
		if (!inShop) {
			// The camera follows the actor being viewed, which the number keys can make a
			// different actor from the hero.
			updateCamera(currentActor.x, currentActor.y);
			drawBackground(g);
			// 平移坐标系使地图底部对齐地平线
			int offsetY = groundLine - mapRows * 20;
			// Map rows sit in world space from 0 to mapRows * 20; shifting by groundLine minus
			// that height puts the map's floor on the ground line. E.g. groundLine 280 and 10 rows
			// gives an offset of 80.
			g.translate(0, offsetY);
			// Frame 0 of the flag is drawn 50 pixels higher, before items and actors, so it stays
			// behind them; frame 1 is drawn after the map and obstacles, in front.
			drawFinishFlag(g, 0, -50, 0);
			drawItems(g);
			for (byte i = 0; i < actors.length; i++) {
				actors[i].render(g, -cameraX, 0);
			}
			drawMap(g);
			drawObstacles(g);
			drawFinishFlag(g, 1, 0, 0);
			// Undoes the shift so the ground strip and HUD use plain screen coordinates.
			g.translate(0, -offsetY);
			drawGround(g);
			// 非结算后显示人物状态
			if (!showResults) {
				drawSlots(g);
				drawCoins(g);
				if (!inMenu) {
					// Earlier image clips leave a narrow clip behind, so the full screen is
					// restored before text.
					g.setClip(0, 0, 240, 320);
					// Shows the viewed actor's raw x in pixels as the distance covered.
					GfxUtil.drawOutlinedText(g, "行程:" + currentActor.x,
							2,
							318 - GfxUtil.font.getHeight(),
							0xffffff, 0xff0000, 0);
					drawCountdown(g);
					g.setClip(0, 0, 240, 320);
					g.drawImage(ImageCache.images[ImageCache.in],
							240 - ImageCache.imageWidths[ImageCache.in],
							320 - ImageCache.imageHeights[ImageCache.in],
							0);
					// Lanes count from 0, so the label shows 1 for lane 0.
					String num = (currentActor.lane + 1) + "号";
					GfxUtil.drawOutlinedText(g, num,
							(240 - GfxUtil.font.stringWidth(num)) >> 1,
							318 - GfxUtil.font.getHeight(),
							0xffffff, 0xff0000, 0);
				}
				// Drawn after the HUD so the text box sits on top of it.
				drawTextOverlay(g);
			} else {
				drawRewards(g);
			}
			// 绘制暂停
			if (inMenu) {
				drawMenu(g);
			}
		} else {
			drawShop(g);
		}
	}

	/**
	 * 依菜单状态显示音量面板/滚动界面.
	 */
	private static final void drawMenu(Graphics g) {
		// screenState starts at -1, which falls to default and shows the option buttons.
		switch (screenState) {
		case 1:
			ScreenManager.drawSoundMenu(g);
			break;
		case 2:
			ScreenManager.drawHelpScreen(g);
			break;
		case 0:
		case 3:
			break;
		default:
			drawOptions(g);
		}
	}

	/***
	 * 绘制暂停时菜单
	 * 
	 * @param g
	 */
	private static final void drawOptions(Graphics g) {
		int x = 0;
		int y = 0;
		int w = 0;
		int h = 0;
		// The word image holds 10 labels stacked vertically, so one label is a tenth of its
		// height.
		int h1 = ImageCache.imageHeights[ImageCache.word] / 10;
		for (int i = 0; i < optionOffsets.length; i++) {
			w = 80;
			h = 28;
			x = w;
			// Centres the four 28-pixel buttons: (320 - 112) >> 1 = 104, so buttons start at y
			// 104, 132, 160 and 188.
			y = (320 - h * optionOffsets.length >> 1) + i
					* h;
			g.setClip(x, y, w, h);
			GfxUtil.drawBorderedFrame(g, ImageCache.images[ImageCache.rect], x, y, w, h, 10,
					menuCursor == i ? 0xE596FF : 0xFFF666);
			// A negative y offset of h1 * optionOffsets[i] picks that row's label out of the
			// stacked image.
			GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.word], x
					+ (w - ImageCache.imageWidths[ImageCache.word] >> 1), y
					+ (h - h1 >> 1), ImageCache.imageWidths[ImageCache.word], h1, 0,
					-h1 * optionOffsets[i]);
		}
		// The left half of the handle image goes to the bottom-left corner and the right half,
		// shifted in by half the width, to the bottom-right.
		GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.handle], 2, 320
				- ImageCache.imageHeights[ImageCache.handle] - 2,
				ImageCache.imageWidths[ImageCache.handle] >> 1, ImageCache.imageHeights[ImageCache.handle],
				0, 0);
		GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.handle], 240
				- ImageCache.imageWidths[ImageCache.handle] / 2 - 2,
				320 - ImageCache.imageHeights[ImageCache.handle] - 2,
				ImageCache.imageWidths[ImageCache.handle] >> 1, ImageCache.imageHeights[ImageCache.handle],
				-ImageCache.imageWidths[ImageCache.handle] >> 1, 0);
	}

	/**
	 * 处理菜单按下
	 */
	private static final void handleMenuKeys() {
		// 处理按键
		switch (GameCanvas.lastPressedKey) {
		// 上方向键 / 2键 - 向上移动焦点
		case -1:
		case 50:
			// The cursor wraps within 0..3, one value per entry of optionOffsets.
			menuCursor--;
			// 从第一项再按上键,切换到最后一项
			if (menuCursor < 0) {
				menuCursor = 3;
			}
			break;
		// 下方向键 / 8键 - 向下移动焦点
		case -2:
		case 56:
			// 焦点向下移动
			menuCursor++;
			// 从最后项再按下键,切换到第一项
			if (menuCursor > 3) {
				menuCursor = 0;
			}
			break;
		case -7:
			inMenu = false;
			break;
		case -6:
		case -5:
		case 53:
			// Confirm acts on the highlighted option; the indices match the button order drawn by
			// drawOptions.
			switch (menuCursor) {
			// 继续
			case 0:
				inMenu = false;
				break;
			// 声音/音量项
			case 1:
				screenState = 1;
				ScreenManager.randomizeColors();
				break;
			// 帮助项
			case 2:
				// The help text is read and wrapped to 220 pixels again on every open.
				ScrollMenu.reset();
				ScrollMenu.items = GfxUtil.wrapText(GfxUtil.readResourceWithCharset(
						"/text/help.txt", "UTF-8"), 220, GfxUtil.font);
				screenState = 2;
				ScreenManager.randomizeColors();
				break;
			// 离开本局
			case 3:
				// Leaving starts a transition with a random style and queues state values for
				// GameCanvas and ScreenManager to switch to.
				SceneTransition.startTransitionIn((byte) GfxUtil.randomInt(0, 2));
				SceneTransition.setNextScene((byte) 3);
				SceneTransition.queue(GameCanvas.state, (byte) 1);
				SceneTransition.queue(ScreenManager.state, (byte) 8);
				break;
			}
			break;
		}
	}

	/**
	 * 处理菜单按下
	 */
	private static final void updateMenu() {
		// The sound and help screens take keys until the key -7 returns to the option list; states
		// 0 and 3 ignore every key.
		switch (screenState) {
		case 1:
			// 更新背景
			ScreenManager.moveSelection();
			// 设置界面退出
			if (GameCanvas.lastPressedKey == -7) {
				screenState = -1;
			}
			break;
		case 2:
			ScrollMenu.handleCommand(GameCanvas.lastPressedKey);
			// 设置界面退出
			if (GameCanvas.lastPressedKey == -7) {
				screenState = -1;
			}
			break;
		case 0:
			break;
		case 3:
			break;
		default:
			handleMenuKeys();
		}
	}

	/**
	 * 创建并缓存商店Reel，载入当前商品描述文本
	 */
	public static final void openShop() {
		// The Reel is built once and kept; its cell size comes from shop_item, a sheet of 8
		// columns by 2 rows.
		if (shopMenu == null) {
			shopMenu = new Reel();
			shopMenu.load(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 }, 2, 3);
			shopMenu.setCellSize(ImageCache.imageWidths[ImageCache.shop_item] >> 3,
					ImageCache.imageHeights[ImageCache.shop_item] >> 1);
			shopMenu.setPadding(5);
		}
		// The description is reloaded for whatever item the Reel shows, every time the shop opens.
		loadShopText(shopMenu.head);
	}

	/**
	 * 绘制商店背景、Reel、价格标签与滚动文本
	 */
	private static final void drawShop(Graphics g) {
		int x = 0;
		int y = 0;
		g.setClip(0, 0, 240, 320);
		GfxUtil.drawBorderedFrame(g, ImageCache.images[ImageCache.rect], x, y,
				240, 320, 10, 0xFFF666);
		// The top panel, y 3 to 63, holds the item Reel with arrows on both sides.
		g.setClip(3, 3, 234, 60);
		GfxUtil.drawBorderedFrame(g, ImageCache.images[ImageCache.rect], 3, 3,
				234, 60, 10, 0xFFF666);
		shopMenu.draw(g,
				240 - shopMenu.getSpan() >> 1,
				3 + (60 - shopMenu.cellHeight >> 1),
				ImageCache.images[ImageCache.shop_item]);
		ScreenManager.drawArrows(
				g,
				240 - shopMenu.getSpan() >> 1,
				240 + shopMenu.getSpan() >> 1,
				3 + (60 - ImageCache.imageHeights[ImageCache.arrow] >> 1));
		// The middle panel, y 62 to 122, shows what the chosen item affects: held items, an
		// upgrade level or the coin purchase.
		g.setClip(3, 62, 234, 60);
		GfxUtil.drawBorderedFrame(g, ImageCache.images[ImageCache.rect], 3,
				62, 234, 60, 10, 0xFFF666);
		g.setClip(3, 62, 234, 60);
		switch (shopCategories[shopMenu.head]) {
		case 0:
		case 1:
		case 2:
		case 3:
			GfxUtil.drawOutlinedText(g, "持有道具：", 9, 67,
					0x3F1A00, 0xFFEDC7, 0);
			String s = "持有金币：" + hero.coins;
			GfxUtil.drawOutlinedText(g, s, 234 - GfxUtil.font.stringWidth(s)
					- 2, 67,
					0x3F1A00, 0xFFEDC7, 0);
			for (int i = 0; i < hero.slots.length; i++) {
				g.setClip(3, 62, 234, 60);
				// Centres slots 30 wide with a 5-pixel gap; with 3 slots the row is 100 wide, so
				// slots start at x 70, 105 and 140.
				drawX = (240 - (hero.slots.length * 35 - 5) >> 1)
						+ i * 35;
				drawY = 67 + GfxUtil.font.getHeight();
				GfxUtil.drawBorderedFrame(g, ImageCache.images[ImageCache.rect], drawX, drawY,
						30, 30, 10, -1);
				// Negative slot values draw only the empty frame.
				if (hero.slots[i] >= 0) {
					drawX += 30 - ImageCache.imageWidths[ImageCache.props] / 4 >> 1;
					drawY += 30 - ImageCache.imageHeights[ImageCache.props] / 2 >> 1;
					GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.props],
							drawX, drawY,
							ImageCache.imageWidths[ImageCache.props] >> 2,
							ImageCache.imageHeights[ImageCache.props] >> 1,
							-hero.slots[i]
									* (ImageCache.imageWidths[ImageCache.props] >> 2), 0);
				}
			}
			break;
		case 4:
		case 5:
		case 6:
			byte level = 0;
			if (shopCategories[shopMenu.head] == 4) {
				level = hero.accelLevel;
			} else if (shopCategories[shopMenu.head] == 5) {
				level = hero.speedLevel;
			} else if (shopCategories[shopMenu.head] == 6) {
				level = hero.maxSpeedLevel;
			}
			GfxUtil.drawOutlinedText(g, "当前等级：" + level, 9, 67,
					0x3F1A00, 0xFFEDC7, 0);
			String s2 = "持有金币：" + hero.coins;
			GfxUtil.drawOutlinedText(g, s2,
					234 - GfxUtil.font.stringWidth(s2) - 2,
					67, 0x3F1A00, 0xFFEDC7, 0);
			for (int i = 0; i < 5; i++) {
				g.setClip(3, 62, 234, 60);
				// Centres five level marks, each half the lv image wide plus a 5-pixel gap.
				drawX = (240 - (5
						* ((ImageCache.imageWidths[ImageCache.lv] / 2) + 5) - 5) >> 1)
						+ i * ((ImageCache.imageWidths[ImageCache.lv] / 2) + 5);
				drawY = 62
						+ ((60 - ImageCache.imageHeights[ImageCache.lv]) >> 1);
				// The lv image has two halves; the right half marks reached levels. E.g. level 2
				// draws marks 0 and 1 from the right half and marks 2 to 4 from the left.
				if (i > level - 1) {
					GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.lv],
							drawX, drawY, ImageCache.imageWidths[ImageCache.lv] >> 1,
							ImageCache.imageHeights[ImageCache.lv], 0,
							0);
				} else {
					GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.lv],
							drawX, drawY, ImageCache.imageWidths[ImageCache.lv] >> 1,
							ImageCache.imageHeights[ImageCache.lv],
							-(ImageCache.imageWidths[ImageCache.lv] >> 1), 0);
				}
			}
			break;
		case 7:
			GfxUtil.drawOutlinedText(g, "购买金币", (240 - GfxUtil.font.stringWidth("购买金币")) >> 1,
					62
							+ ((60 - GfxUtil.font.getHeight()) >> 1),
					0x3F1A00, 0xFFEDC7, 0);
		}
		// The bottom panel, y 121 to 317, shows the scrolling description loaded by loadShopText.
		g.setClip(3, 121, 234, 196);
		GfxUtil.drawBorderedFrame(g, ImageCache.images[ImageCache.rect], 3,
				121, 234,
				196, 10, 0xFFF666);
		ScrollMenu.listX = 235;
		// As many text rows as fit the 186 pixels inside the panel.
		ScrollMenu.visibleRows = 186 / ScrollMenu.rowHeight;
		ScrollMenu.setTextColors(0xFFEDC7, 0x3F1A00);
		ScrollMenu.draw(g, 120, 222, 1, 1);
		if (GameCanvas.inputTimer == 10000) {
			ScrollMenu.handleKey(GameCanvas.lastPressedKey);
		}
		GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.handle], 2, 320
				- ImageCache.imageHeights[ImageCache.handle] - 2,
				ImageCache.imageWidths[ImageCache.handle] >> 1, ImageCache.imageHeights[ImageCache.handle],
				0, 0);
		GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.handle], 240
				- ImageCache.imageWidths[ImageCache.handle] / 2 - 2,
				320 - ImageCache.imageHeights[ImageCache.handle] - 2,
				ImageCache.imageWidths[ImageCache.handle] >> 1, ImageCache.imageHeights[ImageCache.handle],
				-ImageCache.imageWidths[ImageCache.handle] >> 1, 0);
	}

	/**
	 * 更新商店选项、购买逻辑或离开商店
	 */
	private static final void updateShop() {
		switch (GameCanvas.lastPressedKey) {
		// 离开商店
		case -7:
			SceneTransition.startTransitionIn((byte) GfxUtil.randomInt(0, 2));
			SceneTransition.setNextScene((byte) 2);
			SceneTransition.queue(GameCanvas.state,
					(byte) 1);
			SceneTransition.queue(ScreenManager.state,
					(byte) 7);
			break;
		case -6:
		case -5:
		case 53:
			// 金钱不够，不能购买
			if (hero.coins < shopPrices[shopMenu.head]) {
				break;
			}
			// Category 7 has no branch here, so confirming on it buys nothing and takes no coins.
			switch (shopCategories[shopMenu.head]) {
			case 0:
			case 1:
			case 2:
			case 3:
				if (!hero.slotsFull()) {
					hero.addSlot(shopCategories[shopMenu.head]);
					hero.coins -= shopPrices[shopMenu.head];
				}
				break;
			case 4:
				if (hero.upgradeAccel()) {
					hero.coins -= shopPrices[shopMenu.head];
				}
				break;
			case 5:
				if (hero.upgradeSpeed()) {
					hero.coins -= shopPrices[shopMenu.head];
				}
				break;
			case 6:
				if (hero.upgradeMaxSpeed()) {
					hero.coins -= shopPrices[shopMenu.head];
				}
				break;
			default:
			}
			break;
		// 上下方向键 / 2、8键 - 滚动描述文本
		case -1:
		case 50:
		case -2:
		case 56:
			ScrollMenu.handleCommand(GameCanvas.lastPressedKey);
			break;
		// 左右方向键 / 4、6键 - 切换商品
		case -3:
		case 52:
		case -4:
		case 54:
			// Left and right turn the Reel, and the description follows the new head.
			shopMenu.onKey(GameCanvas.lastPressedKey);
			loadShopText(shopMenu.head);
			break;
		}
	}

	/**
	 * 读取商品描述文本并换行生成滚动菜单项集合
	 */
	public static final void loadShopText(int fileNo) {
		// Files count from 1, so head 0 reads shop_props_1.txt; lines are wrapped to 220 pixels.
		ScrollMenu.reset();
		ScrollMenu.items = GfxUtil.wrapText(GfxUtil.readResourceWithCharset(
				"/text/shop_props_" + (fileNo + 1) + ".txt", "UTF-8"), 220,
				GfxUtil.font);
	}

	/**
	 * 重置结算奖励动画状态
	 */
	public static final void resetResultsAnim() {
		// Icons start 320 pixels above their slots and labels 240 pixels to the right; this must
		// run before drawRewards on each results screen.
		slideOffsets = new short[] { 320, 320, 320, 320 };
		slideIndex = 0;
		sliding = false;
		itemOffsets = new short[] { 240, 240, 240, 240 };
		itemIndex = 0;
		itemsAnimating = true;
		// The banner starts one full width to the left, fully off screen.
		bannerX = (short) (-ImageCache.imageWidths[ImageCache.word2]);
		rewardsDone = false;
	}

	// 宝箱打开动画进行标志
	private static boolean sliding = false;
	// 道具获取动画进行标志
	private static boolean itemsAnimating = true;
	// 结算完毕
	private static boolean rewardsDone = false;

	/**
	 * 执行宝箱/道具奖励动画并在结束后发放金币
	 */
	private static final void drawRewards(Graphics g) {
		// Each pendingRewards row holds an icon kind and an actor index; the offset arrays have
		// four entries, so there can be at most four rows.
		int count = pendingRewards.length;
		int w = ImageCache.imageWidths[ImageCache.car] >> 2;
		int h = ImageCache.imageHeights[ImageCache.car] >> 1;
		short w1 = ImageCache.imageWidths[ImageCache.rack_gold];
		int h1 = ImageCache.imageHeights[ImageCache.rack_gold] >> 2;
		for (int i = 0; i < count; i++) {
			byte kind = pendingRewards[i][0];
			// 图标绘制
			drawX = 240 - (w + 10 + ImageCache.imageWidths[ImageCache.rack_gold]) >> 1;
			// Centres count rows of height h with 10-pixel gaps; row i is drawn i * (h + 10)
			// lower.
			drawY = (320 - (h * count + 10 * (count - 1)) >> 1)
					+ i * (h + 10);
			GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.car],
					drawX,
					drawY - slideOffsets[i],
					w, h,
					-kind * w, 0);
			// 文本绘制
			drawX = drawX + w + 10;
			drawY = drawY + ((h - h1) >> 1) + 6;
			// rack_gold holds four stacked labels, and row i uses label i.
			GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.rack_gold], drawX + itemOffsets[i],
					drawY, w1, h1, 0, -i * h1);
		}
		// 道具出现动画
		if (itemsAnimating) {
			// Phase one slides one label at a time 40 pixels per frame, six frames each from 240;
			// on the frame it lands the next label starts, and after the last one the icons start.
			if (itemOffsets[itemIndex] > 0) {
				itemOffsets[itemIndex] -= 40;
			} else {
				itemOffsets[itemIndex] = 0;
				// 寻找下一个道具
				itemIndex++;
				// 道具都动画完毕了，开始宝箱动画
				if (itemIndex == count) {
					sliding = true;
				} else {
					return;
				}
				itemsAnimating = false;
			}
		} else if (sliding) {
			// Phase two drops one icon at a time 40 pixels per frame, eight frames each from 320.
			if (slideOffsets[slideIndex] > 0) {
				slideOffsets[slideIndex] -= 40;
			} else {
				slideOffsets[slideIndex] = 0;
				// 寻找下一个宝箱
				slideIndex++;
				// 宝箱都动画完毕了，发放金币
				if (slideIndex == count) {
					sliding = false;
				} else {
					return;
				}
				// Runs once, on the frame the last icon lands: row i's actor gets
				// rewardAmounts[i], so 12, 6, 3 and 1 coins for rows 0 to 3.
				for (int i = 0; i < count; i++) {
					actors[pendingRewards[i][1]].coins += rewardAmounts[i];
					// Actors other than the player spend their new coins at once through
					// buyUpgrades.
					if (pendingRewards[i][1] != hero.lane) {
						actors[pendingRewards[i][1]].buyUpgrades(0);
					}
				}
			}
		} else {
			// Phase three draws the top half of word2 moving in from the left and the bottom half
			// from the right, mirrored around the screen centre.
			GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.word2],
					bannerX, 320 -
							ImageCache.imageHeights[ImageCache.word2] / 2,
					ImageCache.imageWidths[ImageCache.word2], ImageCache.imageHeights[ImageCache.word2] >> 1,
					0, 0);
			GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.word2],
					240 - ImageCache.imageWidths[ImageCache.word2] - bannerX, 320 -
							ImageCache.imageHeights[ImageCache.word2] / 2,
					ImageCache.imageWidths[ImageCache.word2], ImageCache.imageHeights[ImageCache.word2] >> 1,
					0, -(ImageCache.imageHeights[ImageCache.word2] >> 1));
			// The two banner halves close in 5 pixels per frame from opposite sides. rewardsDone
			// is set only when they meet, and keyPressed then hands keys to updateResults.
			if (bannerX < 0) {
				bannerX += 5;
				if (bannerX >= 0) {
					bannerX = 0;
					rewardsDone = true;
				}
			}
		}

	}

	/**
	 * 处理结束场景按键
	 */
	private static final void updateResults() {
		// Both exits start a transition and clear rewardsDone, so later keys go back to the normal
		// dispatch.
		switch (GameCanvas.lastPressedKey) {
		case -7:
			SceneTransition.startTransitionIn((byte) GfxUtil.randomInt(0, 2));
			SceneTransition.setNextScene((byte) 4);
			SceneTransition.queue(GameCanvas.state,
					GameCanvas.getState());
			rewardsDone = false;
			break;
		case -6:
			SceneTransition.startTransitionIn((byte) GfxUtil.randomInt(0, 2));
			SceneTransition.setNextScene((byte) 1);
			SceneTransition.queue(GameCanvas.state,
					(byte) 2);
			rewardsDone = false;
			break;
		}
	}

	/****************************************************
	 * 地图 *
	 ****************************************************/

	/**
	 * 绘制终点旗帜
	 */
	public static final void drawFinishFlag(Graphics g, int i, int x, int y) {
		// The flag is centred on the map's right edge, mapCols * 20, moved into view by cameraX; i
		// picks which half of the image is drawn.
		GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.finish],
				mapCols * 20 - cameraX
						- (ImageCache.imageWidths[ImageCache.finish] >> 1) + x, mapRows
						* 20 - ImageCache.imageHeights[ImageCache.finish] + y,
				ImageCache.imageWidths[ImageCache.finish] >> 1, ImageCache.imageHeights[ImageCache.finish],
				-i * ImageCache.imageWidths[ImageCache.finish] >> 1,
				0);
	}

	/**
	 * 绘制游戏开始倒计时
	 */
	public static final void drawCountdown(Graphics g) {
		if (countdown > 0) {
			// number2 holds ten digits side by side, so one digit is a tenth of its width; the
			// number is centred on the screen.
			GfxUtil.drawNumberCentered(g, countdown, 120, 160,
					ImageCache.imageWidths[ImageCache.number2] / 10,
					ImageCache.imageHeights[ImageCache.number2], 0, ImageCache.images[ImageCache.number2]);

		}
	}

	/**
	 * 绘制滚动背景
	 */
	private static final void drawBackground(Graphics g) {
		// The background scrolls at a quarter of camera speed. Three copies cover the wrap; e.g.
		// width 240 and cameraX 1000 gives 250 % 240 = 10, so copies start at 230, -10 and -250.
		for (int i = 1; i >= -1; i--) {
			drawX = i * ImageCache.imageWidths[ImageCache.background]
					- (cameraX >> 2) % ImageCache.imageWidths[ImageCache.background];
			g.drawImage(ImageCache.images[ImageCache.background], drawX, 0, 0);
		}
	}

	/**
	 * 绘制地平线滚动条
	 */
	private static final void drawGround(Graphics g) {
		// The way image holds 5 ground frames side by side; mapId picks the frame, and the strip
		// scrolls at full camera speed.
		int gw = ImageCache.imageWidths[ImageCache.way] / 5;
		// Enough tiles to cover the 240-pixel width, plus two extra on each side for the scroll
		// offset.
		for (int i = (240 / gw) + 2; i >= -2; i--) {
			drawX = i * gw - (cameraX % gw);
			drawY = 320 - ImageCache.imageHeights[ImageCache.way];
			// 按照所选地图绘制地面
			GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.way], drawX, drawY,
					gw, ImageCache.imageHeights[ImageCache.way], -mapId * gw, 0);
		}
	}

	/**
	 * Key-press dispatch. Open overlays are checked in a fixed order (text, end screen,
	 * shop, pause menu) and the first one that is open takes every key, so the hero never sees
	 * input while any of them is showing.
	 */
	public static final void keyPressed() {
		if (showingText) {
			updateTextOverlay();
			return;
		}
		// 结束画面
		if (rewardsDone) {
			updateResults();
			return;
		}
		// 展示商店
		if (inShop) {
			updateShop();
			return;
		}
		// 是否显示菜单
		if (inMenu) {
			updateMenu();
			return;
		}
		if (active) {
			// The hero gets the key before the menu and view keys below are checked, so it also
			// sees those keys.
			hero.keyPressed();
			switch (GameCanvas.lastPressedKey) {
			// 打开菜单
			case -7:
				inMenu = true;
				return;
			case -6:
				return;
			// 0号键
			case 48:
				// Toggles autopilot and snaps the view back to the hero.
				hero.autoPilot = !hero.autoPilot;
				currentActor = hero;
				currentIndex = heroIndex;
				break;
			// #键 - 查看下一个角色
			case 35:
				// -1 turns off skipping, so every actor is visited in turn.
				cycleHero(-1);
				break;
			// *键 - 回到玩家角色
			case 42:
				currentActor = hero;
				currentIndex = heroIndex;
				break;
			}
		}
	}

	/**
	 * Releases go to the hero even while an overlay holds the presses.
	 */
	public static final void keyReleased() {
		hero.keyReleased();
	}

	/**
	 * 世界每帧更新，有转场或界面层时跳过
	 */
	public static final void updateAll() {

		// Any transition state other than -1 freezes the world.
		if (SceneTransition.state != -1) {
			return;
		}

		// The results screen, shop, pause menu and text box all stop the world.
		if (showResults || inShop || inMenu || showingText) {
			return;
		}

		// tickedThisFrame stays readable to other code for the rest of the frame.
		if (frameTicker.tick()) {
			tickedThisFrame = true;
		} else {
			tickedThisFrame = false;
		}

		// 是否显示倒计时
		if (countdown > 0) {
			// 时间流动
			if (tickedThisFrame) {
				countdown--;
			}
			return;
		}

		// 更新道具
		updateItems();

		// 更新人物位置
		for (int g = 0; g < actors.length; g++) {
			actors[g].update();
		}

		// 人物相互碰撞
		checkHeroCollisions();

		// 更新障碍物
		updateObstacles();

	}

	/**
	 * 根据当前角色位置调整相机偏移,计算可见行列范围
	 */
	private static final void updateCamera(int pixelX, int pixelY) {
		// Keeps the actor 60 pixels from the left edge, clamped to 0..mapCols * 20 - 240; e.g.
		// with 100 columns, x 1000 gives 940 and x 50 gives 0.
		cameraX = pixelX - 60;
		cameraX = cameraX <= 0 ? 0 : cameraX;
		cameraX = cameraX > mapCols * 20 - 240 ? mapCols
				* 20
				- 240
				: cameraX;
		// Worked out the same way, but drawMap sets cameraY back to 0 because render's translate
		// handles vertical placement.
		cameraY = pixelY - 160;
		cameraY = cameraY < 0 ? 0 : cameraY;
		cameraY = cameraY > mapRows * 20 - 320 ? mapRows
				* 20
				- 320
				: cameraY;
		// The first visible column and row are the camera position divided by the 20-pixel tile
		// size.
		firstCol = cameraX / 20;
		firstRow = cameraY / 20;
		// 视野列范围扩一下
		endCol = firstCol + 12 + 2;
		endCol = endCol > mapCols ? mapCols : endCol;
		endRow = firstRow + 16 + 2;
		endRow = endRow > mapRows ? mapRows : endRow;
	}

	private static final void drawMap(Graphics g) {
		// Draws every row with no vertical camera; only columns are culled.
		firstRow = 0;
		endRow = mapRows;
		cameraY = 0;
		for (int row = firstRow; row < endRow; row++) {
			for (int col = firstCol; col < endCol; col++) {
				// Tile values from 1 up pick element columns value - 1; 0 and the negative values
				// used by the breaking animation are skipped in this pass.
				int tile = tiles[row][col] - 1;
				if (tile < 0) {
					continue;
				}
				int screenX = col * 20 - cameraX;
				int screenY = row * 20 - cameraY;
				g.setClip(screenX, screenY, 20, 20);
				// Clipping to one cell and shifting the sheet left by tile * 20 shows just that
				// tile's column.
				g.drawImage(ImageCache.images[ImageCache.element], screenX - tile * 20, screenY,
						0);
			}
		}
		for (int row = firstRow; row < endRow; row++) {
			for (int col = firstCol; col < endCol; col++) {
				// Cells holding -100 to -98 play a three-frame breaking animation, frame val +
				// 100; each draw moves them on, and -98 becomes -1 and then 0, an empty cell. The
				// rate follows draw calls.
				byte val = tiles[row][col];
				switch (val) {
				case -100:
				case -99:
				case -98:
					int iw = ImageCache.imageWidths[ImageCache.tileBroken] / 3;
					short ih = ImageCache.imageHeights[ImageCache.tileBroken];
					int ix = col * 20 - cameraX - ((iw - 20) >> 1);
					int iy = row * 20 - cameraY - ((ih - 20) >> 1);
					GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.tileBroken], ix, iy,
							iw, ih,
							-(val + 100) * iw, 0);
					if (val == -98) {
						tiles[row][col] = -1;
					}
					tiles[row][col]++;
				}
			}
		}
	}

	public static final void loadMap(int map) {
		try {
			tiles = null;
			// Format: a short row count, a short column count, then one byte per cell in row
			// order.
			String f = "/map/map" + map + ".txt";
			InputStream inputstream = "".getClass().getResourceAsStream(f);
			DataInputStream datainputstream = null;
			// A missing resource leaves tiles null and keeps the previous mapRows and mapCols.
			if (inputstream != null) {
				datainputstream = new DataInputStream(inputstream);
				mapRows = datainputstream.readShort();
				mapCols = datainputstream.readShort();
				tiles = new byte[mapRows][mapCols];
				for (int i = 0; i < mapRows; i++) {
					for (int j = 0; j < mapCols; j++) {
						tiles[i][j] = datainputstream.readByte();
					}
				}
			}
			if (inputstream != null) {
				inputstream.close();
			}
			if (datainputstream != null) {
				datainputstream.close();
			}
			System.gc();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static final int[] collideRects(int xa, int ya, int wa, int ha,
			int xb, int yb, int wb, int hb, int slack) {
		// Tests centre distance against half the summed sizes; slack widens or shrinks the boxes.
		// E.g. two 20-wide boxes with centres 15 apart and slack -1 give 20 - 1 - 15 = 4, an
		// overlap.
		int overlapX = ((wa + wb) >> 1) + slack
				- Math
						.abs((xa + (wa >> 1)) - (xb + (wb >> 1)));
		if (overlapX > 0) {
			int overlapY = ((ha + hb) >> 1) + slack
					- Math
							.abs((ya + (ha >> 1)) - (yb + (hb >> 1)));
			if (overlapY > 0) {
				// Returns how deep the overlap is on each axis, or null when the boxes do not
				// overlap.
				return new int[] { overlapX, overlapY };
			}
		}
		return null;
	}

	/**
	 * 判断像素坐标处是否有实心图块
	 */
	public static final boolean isBlocked(int x, int y) {
		int tx = x / 20;
		int ty = y / 20;
		// Integer division rounds toward zero, so small negative y values give ty 0; checking y
		// itself makes anything above the map open.
		if (y < 0 || ty < 0) {
			return false;
		}
		// The area right of the map is open and the area left of it or below the bottom row is
		// solid; inside, only tile values of 1 or more block.
		if (tx >= GameWorld.mapCols) {
			return false;
		}
		if (tx < 0 || ty >= GameWorld.mapRows) {
			return true;
		}
		if (tiles[ty][tx] - 1 >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * 返回像素坐标处实心图块的行列，无则返回null
	 */
	public static final int[] tileAt(int x, int y) {
		// Uses the same rules as isBlocked but returns {row, col}; for left or below-map points
		// the indices lie outside tiles, so callers must check them before indexing.
		int[] cell = new int[] { y / 20, x / 20 };
		if (y < 0 || cell[0] < 0) {
			return null;
		}
		if (cell[1] >= GameWorld.mapCols) {
			return null;
		}
		if (cell[1] < 0 || cell[0] >= GameWorld.mapRows) {
			return cell;
		}
		if (tiles[cell[0]][cell[1]] - 1 >= 0) {
			return cell;
		}
		return null;
	}

	/****************************************************
	 * 道具与碰撞 *
	 ****************************************************/

	public static final void spawnItem(int row, int col) {
		// Kind 4 is a coin and the other kinds are items; the item is centred in its cell.
		Runner item = new Runner(GfxUtil.randomInt(0, 4));
		item.setPosition(
				col * 20 + ((20 - (item.frameWidth)) >> 1),
				row * 20 + ((20 - (item.frameHeight)) >> 1));
		items.addElement(item);
	}

	private static final void drawItems(Graphics g) {
		// Only the horizontal camera offset is passed, because render's translate places the map
		// vertically.
		for (int i = 0; i < items.size(); i++) {
			((Runner) items.elementAt(i))
					.draw(g, -cameraX, 0);
		}
	}

	private static final void updateItems() {
		// Runs from the end, so removing an item does not skip the one after it.
		for (int i = items.size() - 1; i >= 0; i--) {
			Runner runner = (Runner) items
					.elementAt(i);
			runner.update();
			// 道具消失时删除
			if (runner.finished) {
				items.removeElementAt(i);
			} else {
				// 更新道具碰撞
				checkItemHit(runner, i);
			}
		}
	}

	/**
	 * The first actor in array order that overlaps takes the item; the removal by index is correct
	 * because updateItems walks backwards.
	 */
	private static final void checkItemHit(Runner runner, int index) {
		// 检查与各角色的碰撞
		for (int j = 0; j < actors.length; j++) {
			if (collideRects(actors[j].x, actors[j].y, actors[j].width,
					actors[j].height, runner.positionX,
					runner.positionY, runner.frameWidth, runner.frameHeight, -1) != null) {
				// 种类4为金币，其余为道具
				if (runner.kind != 4) {
					// A full inventory makes the pickup be skipped: the loop goes on to the next
					// actor before removeElementAt, so the item stays on the map for other actors.
					// Coins (kind 4) are always taken.
					if (!actors[j].addSlot(runner.kind)) {
						continue;
					}
				} else {
					actors[j].coins++;
				}
				items.removeElementAt(index);
				// The text box only opens when the collector is the actor being viewed.
				if (currentIndex == j) {
					showProps(runner.kind);
				}
				break;
			}
		}
	}

	/****************************************************
	 * 显示道具 *
	 ****************************************************/

	/**
	 * 绘制左上角道具栏
	 */
	private static final void drawSlots(Graphics g) {
		g.setClip(0, 0, 240, 320);
		// Shows the viewed actor's slots as 30-pixel frames 40 pixels apart; props is a sheet of 4
		// columns by 2 rows.
		for (int i = 0; i < currentActor.slots.length; i++) {
			drawX = 10 + i * 40;
			drawY = 10;
			g.setClip(0, 0, 240, 320);
			GfxUtil.drawBorderedFrame(g, ImageCache.images[ImageCache.rect], drawX, drawY, 30,
					30, 10, 0xFFF666);
			drawX += 30 - ImageCache.imageWidths[ImageCache.props] / 4 >> 1;
			drawY += 30 - ImageCache.imageHeights[ImageCache.props] / 2 >> 1;
			GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.props], drawX, drawY,
					ImageCache.imageWidths[ImageCache.props] >> 2,
					ImageCache.imageHeights[ImageCache.props] >> 1, -currentActor.slots[i]
							* (ImageCache.imageWidths[ImageCache.props] >> 2),
					0);
		}
	}

	/**
	 * 绘制右上角金币图标与金币数量
	 */
	private static final void drawCoins(Graphics g) {
		// gold has four frames side by side; coinFrame moves on by one every call, so the icon
		// spins at the draw rate.
		drawX = 240 - (ImageCache.imageWidths[ImageCache.gold] >> 2) - 10;
		GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.gold], drawX, 10,
				ImageCache.imageWidths[ImageCache.gold] >> 2, ImageCache.imageHeights[ImageCache.gold],
				-coinFrame
						* (ImageCache.imageWidths[ImageCache.gold] >> 2), 0);
		// The count is right-aligned to end 15 pixels plus one digit's width left of the icon, and
		// is centred vertically on it.
		drawX = 240 - (ImageCache.imageWidths[ImageCache.gold] >> 2)
				- ImageCache.imageWidths[ImageCache.number] / 10 - 15;
		drawY = 10
				+ ((ImageCache.imageHeights[ImageCache.gold] - ImageCache.imageHeights[ImageCache.number]) >> 1);

		GfxUtil.drawNumberRightAligned(g, currentActor.coins, drawX, drawY,
				ImageCache.imageWidths[ImageCache.number] / 10, ImageCache.imageHeights[ImageCache.number],
				0, ImageCache.images[ImageCache.number]);
		coinFrame++;
		if (coinFrame > 3) {
			coinFrame = 0;
		}
	}

	// 角色之间碰撞：飞行中的角色撞晕对方
	private static final void checkHeroCollisions() {
		// Each pair of actors is tested once; only a flying actor hitting one that is not flying
		// stuns it, and two flying actors, or two that are not flying, pass through each other.
		for (int i = 0; i < actors.length; i++) {
			for (int j = i + 1; j < actors.length; j++) {
				if (collideRects(actors[i].x, actors[i].y,
						actors[i].width, actors[i].height,
						actors[j].x, actors[j].y, actors[j].width,
						actors[j].height, -1) != null) {
					// i号飞行状态时，将j号眩晕
					if (actors[i].flying && !actors[j].flying) {
						actors[j].stunTime = 30;
						// A boosted actor still gets the stun time but keeps its direction and
						// state.
						if (!actors[j].boosted) {
							actors[j].direction = -1;
							actors[j].state = 1;
						}
					}
					// j号飞行状态时，将i号眩晕
					if (actors[j].flying && !actors[i].flying) {
						actors[i].stunTime = 30;
						if (!actors[i].boosted) {
							actors[i].direction = -1;
							actors[i].state = 1;
						}
					}
				}
			}
		}
	}

	/**
	 * 生成新的障碍物并加入列表
	 */
	public static final void spawnObstacle(int x, int y) {
		// Obstacles live in the list until they finish or hit an actor.
		obstacles.addElement(new AnimatedSprite(x, y));
	}

	/**
	 * 绘制场上所有激活的障碍物
	 */
	public static final void drawObstacles(Graphics g) {
		for (byte i = 0; i < obstacles.size(); i++) {
			((AnimatedSprite) obstacles.elementAt(i))
					.draw(g, -cameraX, 0);
		}
	}

	public static final void updateObstacles() {
		// Runs from the end, so removing an obstacle does not skip the one after it.
		for (byte i = (byte) (obstacles.size() - 1); i >= 0; i--) {
			AnimatedSprite obstacle = (AnimatedSprite) obstacles
					.elementAt(i);
			// An obstacle that finishes is removed before any collision test; walking backwards
			// keeps the indices valid.
			obstacle.advance();
			// 障碍消失时删除
			if (obstacle.finished) {
				obstacles.removeElementAt(i);
			} else {
				// 更新障碍碰撞
				checkObstacleHit(obstacle, i);
			}
		}
	}

	public static final void checkObstacleHit(AnimatedSprite sprite, int index) {
		// 检查与各角色的碰撞
		for (int j = 0; j < actors.length; j++) {
			// Each hitbox of Player2 is tested in turn; the first hit removes the obstacle.
			for (int k = 0; k < Player2.hitBoxes.length; k++) {
				if (actors[j].measureOverlap(sprite.x, sprite.y, sprite.width,
						sprite.height, k, 0) != null) {
					// 非飞行状态时被眩晕
					if (!actors[j].flying) {
						actors[j].stunTime = 50;
						if (!actors[j].boosted) {
							actors[j].direction = -1;
							actors[j].state = 1;
						}
					}
					obstacles.removeElementAt(index);
					return;
				}
			}
		}
	}

	/****************************************************
	 * 其它工具 *
	 ****************************************************/

	/**
	 * 其它角色经过index右边的数量
	 */
	public static final int rankOf(byte index) {
		// Counts actors strictly further right, so 0 means leading and ties do not count; e.g. x
		// 100 against 150, 100 and 80 gives 1.
		int rank = 0;
		for (int m = 0; m < actors.length; m++) {
			if (m != index && actors[index].x < actors[m].x) {
				rank++;
			}
		}

		return rank;
	}

	/**
	 * 当前角色是否经过终点
	 */
	public static final boolean isPastEnd(int lastX, int baseOffsetX) {
		// The finish is the map's right edge plus baseOffsetX; e.g. 100 columns and offset -30
		// gives 1970.
		if (lastX >= mapCols * 20
				+ baseOffsetX) {
			return true;
		}
		return false;
	}

	/****************************************************
	 * 能力说明 *
	 ****************************************************/

	private static final void drawTextOverlay(Graphics g) {
		if (!showingText) {
			return;
		}
		// The box grows 10 pixels per draw up to 150 by 90, so its width takes 15 frames and its
		// height 9.
		if (textWidth < 150) {
			textWidth += 10;
		}
		if (textHeight < 90) {
			textHeight += 10;
		}
		g.setClip(0, 0, 240, 320);
		GfxUtil.drawBorderedFrame(g, ImageCache.images[ImageCache.rect],
				240 - textWidth >> 1,
				320 - textHeight >> 1, textWidth,
				textHeight, 10, 0xFFF666);
		// Text and scrolling wait until the box is full width; updateTextOverlay ignores keys
		// until then.
		if (textWidth < 150) {
			return;
		}
		ScrollMenu.listX = 195;
		ScrollMenu.visibleRows = 80 / ScrollMenu.rowHeight;
		ScrollMenu.setTextColors(0xFFEDC7, 0x3F1A00);
		ScrollMenu.draw(g, 120, 160, 1, 1);
		if (GameCanvas.inputTimer == 10000) {
			ScrollMenu.handleKey(GameCanvas.lastPressedKey);
		}

	}

	private static final void showProps(int props) {
		// Each of the five kinds shows its description only the first time it is collected; the
		// flags are stored with the save.
		if (propsShown[props]) {
			showingText = true;
			ScrollMenu.reset();
			// Files count from 1 and lines are wrapped to 120 pixels to fit the box.
			ScrollMenu.items = GfxUtil.wrapText(GfxUtil.readResourceWithCharset(
					"/text/props_" + (props + 1) + ".txt", "UTF-8"), 120, GfxUtil.font);
			propsShown[props] = false;
			textWidth = 0;
			textHeight = 0;
		}
	}

	private static final void updateTextOverlay() {
		if (textWidth < 150) {
			return;
		}
		switch (GameCanvas.lastPressedKey) {
		case -6:
		case -5:
		case 53:
			// Confirm closes the box once the last rows are visible; otherwise it scrolls down one
			// row by sending the down code -2.
			if (ScrollMenu.scrollIndex + ScrollMenu.visibleRows + 1 > ScrollMenu.items.length) {
				showingText = false;
			}
			ScrollMenu.handleCommand(-2);
			break;
		// The # key closes the box at once.
		case 35:
			showingText = false;
			break;
		default:
			ScrollMenu.handleCommand(GameCanvas.lastPressedKey);
			break;
		}
	}

	/****************************************************
	 * 游戏保存与恢复 *
	 ****************************************************/

	public static final void saveGame() {
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bas);
		byte[] data = null;
		try {
			// Nothing is written before the actors exist, so an earlier save is kept.
			if (actors == null) {
				return;
			}
			// Layout: heroIndex, five shown flags, then for each actor six stat bytes, an int coin
			// count and the raw slot bytes; loadGame reads in this exact order.
			dos.writeByte(heroIndex);
			for (int i = 0; i < propsShown.length; i++) {
				dos.writeBoolean(propsShown[i]);
			}
			for (int i = 0; i < actors.length; i++) {
				dos.writeByte(actors[i].baseSpeed);
				dos.writeByte(actors[i].accelFrames);
				dos.writeByte(actors[i].maxSpeed);
				dos.writeByte(actors[i].speedLevel);
				dos.writeByte(actors[i].accelLevel);
				dos.writeByte(actors[i].maxSpeedLevel);
				dos.writeInt(actors[i].coins);
				dos.write(actors[i].slots, 0, actors[i].slots.length);
			}
			data = bas.toByteArray();
			writeRecord(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static final void loadGame() {
		byte[] data = readRecord();
		ByteArrayInputStream bas = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bas);
		try {
			// Actors must exist before their fields are filled; their positions come from the
			// current mapRows.
			spawnHeroes();
			heroIndex = dis.readByte();
			for (int i = 0; i < propsShown.length; i++) {
				propsShown[i] = dis.readBoolean();
			}
			for (int i = 0; i < actors.length; i++) {
				actors[i].baseSpeed = dis.readByte();
				actors[i].accelFrames = dis.readByte();
				actors[i].maxSpeed = dis.readByte();
				actors[i].speedLevel = dis.readByte();
				actors[i].accelLevel = dis.readByte();
				actors[i].maxSpeedLevel = dis.readByte();
				actors[i].coins = dis.readInt();
				dis.read(actors[i].slots);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 保存游戏数据
	 */
	public static final void writeRecord(byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore("记录", true);
			// Holds one record: the first save adds it, and later saves overwrite record ID 1, the
			// first ID a new record store hands out.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 读取游戏数据
	 */
	public static final byte[] readRecord() {
		byte[] data = null;
		try {
			RecordStore rs = RecordStore.openRecordStore("记录", true);
			// Returns null when the store is empty or opening it fails.
			if (rs.getNumRecords() > 0) {
				data = rs.getRecord(1);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * 是否存在游戏存档
	 */
	public static final boolean hasSave() {
		try {
			RecordStore rs = RecordStore.openRecordStore("记录", true);
			int count = rs.getNumRecords();
			rs.closeRecordStore();
			if (count != 0) {
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the store cannot be opened, this still reports that a save exists.
		return true;
	}

}
