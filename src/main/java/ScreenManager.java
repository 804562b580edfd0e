/*
 * Draws and drives the front-end screens: a blinking start prompt, a seven-entry main menu wheel,
 * the help, about and sound pages, a map picker, and a character carousel with a scrolling text
 * panel. The byte in state[0][0] picks the screen. render draws that screen each frame,
 * updateState routes each key press to its handler, and setScrollDirection reacts to key releases.
 * Handlers change screens either directly with setState or by passing state (or GameCanvas.state)
 * and a target value to SceneTransition.queue. All screen data lives in static fields, including
 * the scratch coordinates posX/posY and the arrow bounce, so the draw methods both paint and
 * advance animation. initMapSprite and initPlayer must run before screens 7 and 8 are shown.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenManager {
  /**
   * Screen selector read by render and updateState. -1, and any value without its own case, shows
   * the main menu, while 0, 1, 2 and 6 draw nothing here. It is a nested array so the same holder
   * can be passed to SceneTransition.queue together with a target value.
   */
  public static byte[][] state = { new byte[] { -1 } };
  /**
   * While true, the main menu shows only the blinking prompt; the first key press in updateState
   * clears it and is used up.
   */
  public static boolean showSplash = true;

  /**
   * Scratch coordinates reused by every draw method in turn; their values only hold within one
   * drawing pass.
   */
  public static int posX = 0;
  public static int posY = 0;
  /**
   * Current main menu entry, 0 to 6, read by activateMenuItem; it wraps at both ends.
   */
  public static byte frameIndex = 0;
  // Row of the wheel image shown for each main menu entry
  public static final byte[] wheelOffsets = { 0, 1, 2, 3, 4, 5, 6 };

  public static String[] soundItems = { 
    "开启声音", 
    "关闭声音" };
  /**
   * Check marks for the two sound entries, taken from MidiPlayer.musicEnabled once when the class
   * loads and kept in step by moveSelection.
   */
  public static boolean[] soundChecked = { 
    MidiPlayer.musicEnabled, 
    !MidiPlayer.musicEnabled };

  // The cursor starts on the checked entry, so the first press switches the music.
  public static byte selectedIndex = (byte) (MidiPlayer.musicEnabled ? 0 : 1);
  /**
   * Page and stripe colours for the help, about and sound pages; randomizeColors replaces both
   * each time one of those pages is opened from the menu.
   */
  public static int bgColor = 16777215;
  public static int fgColor = 16752887;
  /**
   * Set when menu entry 1 is confirmed while GameWorld.hasSave() is false; the next key press only
   * clears it.
   */
  private static boolean overlayVisible = false;
  /**
   * Character carousel created by initPlayer; drawPayScreen and handleDialogKey dereference it, so
   * initPlayer must run before screen 8 is shown.
   */
  public static Reel playerSprite = null;
  /**
   * Alternates 0, 1, 0, ... once per drawPayScreen call to pick the row of the car image.
   */
  private static byte frameToggle = 0;
  /**
   * Marker position relative to the map image's top-left corner, one {x, y} pair per map, indexed
   * by mapSprite.head; the five rows match the five cells loaded in initMapSprite.
   */
  private static short[][] mapOffsets = {
      { 0, 6 },
      { 45, 6 },
      { 70, 60 },
      { 111, 0 },
      { 159, 48 } };
  /**
   * Map carousel created by initMapSprite, which must run before screen 7 is drawn or handled.
   */
  public static Reel mapSprite = null;
  /**
   * Wheel motion: -1 idle, 0 and 1 driven while a left/right key is held, 2 and 3 coasting after
   * release in the same direction as 0 and 1 respectively.
   */
  private static byte scrollDir = -1;
  /**
   * Horizontal shift of the entry strip. It stays strictly between minus and plus the bar width,
   * because reaching either bound resets it to 0 and steps frameIndex.
   */
  private static int scrollOffset = 0;
  /**
   * Pixels per frame: rises from 3 up to 12 while driven, and falls back towards 3 while coasting.
   */
  private static int scrollSpeed = 3;
  /**
   * Shared arrow bounce, running 0, 3, 6, 9, 12, 9, ... 0 as drawArrows runs.
   */
  private static int bounceOffset = 0;
  private static int bounceStep = 3;

  /**
   * Both colours are drawn from the full 24-bit RGB range independently, so they can land close to
   * each other.
   */
  public static final void randomizeColors() {
    bgColor = GfxUtil.randomInt(0, 16777215);
    fgColor = GfxUtil.randomInt(0, 16777215);
  }

  public static final void setState(byte newState) {
    state[0][0] = newState;
  }

  public static final void render(Graphics g) {
    // 0, 1, 2 and 6 return early, so only the remaining values, -1 among them, reach drawMainMenu.
    switch (state[0][0]) {
      case 3:
        drawHelpScreen(g);
        return;
      case 4:
        drawSoundMenu(g);
        return;
      case 5:
        drawAboutScreen(g);
        return;
      case 7:
        drawMapScreen(g);
        return;
      case 8:
        drawPayScreen(g);
        return;
      case 0:case 1:case 2:case 6:
        return;
    }
    drawMainMenu(g);
  }

  /**
   * Creates the four-cell carousel once, each cell a quarter of the head image's width and half
   * its height. Every call then reloads the text page for the current cell; for example, cell 0
   * loads /text/prot_1.txt.
   */
  public static final void initPlayer() {
    if (playerSprite == null) {
      playerSprite = new Reel();
      playerSprite.load(new byte[] { 0, 1, 2, 3 }, 2, 3);
      playerSprite.setCellSize(ImageCache.imageWidths[ImageCache.head] >> 2, ImageCache.imageHeights[ImageCache.head] >> 1);
      playerSprite.setPadding(5);
    }
    loadTextPage(playerSprite.head, 100);
  }

  private static final void drawPayScreen(Graphics g) {
    g.drawImage(ImageCache.images[ImageCache.background], 0, 0, 0);
    posY = 92 - ImageCache.imageHeights[ImageCache.handle];
    int boxWidth = 66;
    int boxHeight = 50;
    int cornerSize = 10;
    posX = 87;
    GfxUtil.drawBorderedFrame(g, ImageCache.images[ImageCache.rect], posX, posY, boxWidth, boxHeight, cornerSize, 16774758);
    // The shift binds after the subtraction, so this adds (66 - cellWidth) / 2 and centres one car
    // cell in the 66-pixel frame. With a 160-pixel car image the cell is 40 wide, and posX becomes
    // 87 + 13 = 100.
    posX += 66 - (ImageCache.imageWidths[ImageCache.car] >> 2) >> 1;
    posY += 50 - (ImageCache.imageHeights[ImageCache.car] >> 1) >> 1;
    // The column follows the carousel's current cell and the row alternates with frameToggle,
    // giving a two-frame animation.
    GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.car], posX, posY,
        ImageCache.imageWidths[ImageCache.car] >> 2, ImageCache.imageHeights[ImageCache.car] >> 1,
        -playerSprite.head * (ImageCache.imageWidths[ImageCache.car] >> 2), -(ImageCache.imageHeights[ImageCache.car] >> 1) * frameToggle);
    frameToggle = (byte) (++frameToggle % 2);
    boxWidth = 120;
    boxHeight = 80;
    posX = 60;
    posY = 147 - ImageCache.imageHeights[ImageCache.handle];
    g.setClip(0, 0, 240, 320);
    GfxUtil.drawBorderedFrame(g, ImageCache.images[ImageCache.rect], posX, posY, boxWidth, boxHeight, cornerSize, 16774758);
    ScrollMenu.listX = 180;
    // Rows that fit in 70 pixels of the 80-pixel frame; with a 14-pixel row height that is 5.
    ScrollMenu.visibleRows = 70 / ScrollMenu.rowHeight;
    ScrollMenu.setTextColors(16772551, 4135424);
    posY += 40;
    ScrollMenu.draw(g, 120, posY, 1, 1);
    // The text list also gets the last key during drawing, but only while GameCanvas.inputTimer
    // equals 10000.
    if (GameCanvas.inputTimer == 10000) {
      ScrollMenu.handleKey(GameCanvas.lastPressedKey);
    }
    posY = 320 - ImageCache.imageHeights[ImageCache.handle] - playerSprite.stepSize;
    // x is (240 - cellCount * cellWidth) / 2, which centres the whole strip of cells.
    playerSprite.draw(g, 240 - playerSprite.cellCount * playerSprite.cellWidth >> 1, posY,
        ImageCache.images[ImageCache.head]);
    // The arrows flank the carousel span, and their y centres each arrow on one row of the two-row
    // head image.
    drawArrows(g, 240 - playerSprite.getSpan() >> 1, (240 + playerSprite.getSpan() >> 1) - (playerSprite.cellWidth - playerSprite.shift), posY + (ImageCache.imageHeights[ImageCache.head] / 2 - ImageCache.imageHeights[ImageCache.arrow] >> 1));
    // While a switch is pending, the clean_data image is drawn centred over the screen, and
    // handleDialogKey reads keys in its second branch.
    if (GameWorld.switchPending) {
      g.setClip(0, 0, 240, 320);
      g.drawImage(ImageCache.images[ImageCache.clean_data], 240 - ImageCache.imageWidths[ImageCache.clean_data] >> 1, 320 - ImageCache.imageHeights[ImageCache.clean_data] >> 1, 0);
    }
    // The left half of the handle image goes in the bottom-left corner and the right half, through
    // a negative half-width source offset, in the bottom-right, each 2 pixels in from the edges.
    GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.handle], 2, 320 - ImageCache.imageHeights[ImageCache.handle] - 2,
        ImageCache.imageWidths[ImageCache.handle] >> 1, ImageCache.imageHeights[ImageCache.handle], 0, 0);
    GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.handle], 240 - ImageCache.imageWidths[ImageCache.handle] / 2 - 2,
        320 - ImageCache.imageHeights[ImageCache.handle] - 2, ImageCache.imageWidths[ImageCache.handle] >> 1, ImageCache.imageHeights[ImageCache.handle],
        -ImageCache.imageWidths[ImageCache.handle] >> 1, 0);
    g.setClip(0, 0, 240, 320);
  }

  /**
   * Clears the list first, then replaces its items with the UTF-8 file for page + 1 wrapped to
   * width pixels; page 2 reads /text/prot_3.txt.
   */
  public static final void loadTextPage(int page, int width) {
    ScrollMenu.reset();
    ScrollMenu.items = GfxUtil.wrapText(
        GfxUtil.readResourceWithCharset("/text/prot_" + (page + 1) + ".txt", "UTF-8"), 
        width, GfxUtil.font);
  }

  /**
   * Two key maps. Normally, soft key -7 goes back to the map screen, up/down scroll the text,
   * left/right change the carousel cell and its text, and confirm keys try to start play. With a
   * switch pending, only -7 and -6 act: both start play, with -7 clearing the pending flag and -6
   * keeping it set.
   */
  private static final void handleDialogKey() {
    if (!GameWorld.switchPending) {
      switch (GameCanvas.lastPressedKey) {
        case -7:
          SceneTransition.startTransitionIn((byte) GfxUtil.randomInt(0, 2));
          SceneTransition.setNextScene((byte) 2);
          SceneTransition.queue(state, (byte) 7);
          break;
        case -1:case 50:case 56:case -2:
          ScrollMenu.handleCommand(GameCanvas.lastPressedKey);
          break;
        case -4:case 52:case 54:case -3:
          playerSprite.onKey(GameCanvas.lastPressedKey);
          loadTextPage(playerSprite.head, 100);
          break;
        case -5:case 53:case -6:
          // Play starts only if SendScreen.checkMode() passes after setMode and
          // GameWorld.tryChangeHero returns false for the chosen cell; otherwise the press is
          // ignored and the screen stays.
          SendScreen.setMode((byte) 0, "马里奥", "/index.class_", "/one_pay.txt");
          if (!SendScreen.checkMode())
            return;
          if (GameWorld.tryChangeHero(playerSprite.head))
            return;
          SceneTransition.startTransitionIn((byte) GfxUtil.randomInt(0, 2));
          SceneTransition.setNextScene((byte) 1);
          // This transition targets GameCanvas.state rather than this class's state, so control
          // leaves these screens.
          SceneTransition.queue(GameCanvas.state, (byte) 2);
      }
    } else
      switch (GameCanvas.lastPressedKey) {
        case -7:
          GameWorld.switchPending = false;
          SceneTransition.startTransitionIn((byte) GfxUtil.randomInt(0, 2));
          SceneTransition.setNextScene((byte) 1);
          SceneTransition.queue(GameCanvas.state, (byte) 2);
          break;
        case -6:
          GameWorld.switchPending = true;
          SceneTransition.startTransitionIn((byte) GfxUtil.randomInt(0, 2));
          SceneTransition.setNextScene((byte) 1);
          SceneTransition.queue(GameCanvas.state, (byte) 2);
      }
  }

  /**
   * Builds the five-cell map carousel once; each cell is a fifth of the map_item width and half
   * its height.
   */
  public static final void initMapSprite() {
    if (mapSprite != null)
      return;
    mapSprite = new Reel();
    mapSprite.load(new byte[] { 0, 1, 2, 3, 4 }, 0, 3);
    mapSprite.setCellSize(ImageCache.imageWidths[ImageCache.map_item] / 5, ImageCache.imageHeights[ImageCache.map_item] >> 1);
    mapSprite.setPadding(5);
  }

  private static final void drawMapScreen(Graphics g) {
    g.drawImage(ImageCache.images[ImageCache.intro_bg1], 0, 0, 0);
    // Tiles intro_bg2 from index 240 / width down to 0 inclusive, which covers the full width: a
    // 64-pixel tile gives index 3, so tiles sit at 0, 64, 128 and 192.
    for (int i = 240 / ImageCache.imageWidths[ImageCache.intro_bg2]; i >= 0; i--)
      g.drawImage(ImageCache.images[ImageCache.intro_bg2], i * ImageCache.imageWidths[ImageCache.intro_bg2], ImageCache.imageHeights[ImageCache.intro_bg1], 0);
    posX = 240 - ImageCache.imageWidths[ImageCache.map] >> 1;
    // Centres the map image vertically within the intro_bg2 band below intro_bg1.
    posY = ImageCache.imageHeights[ImageCache.intro_bg1]
        + (ImageCache.imageHeights[ImageCache.intro_bg2] - ImageCache.imageHeights[ImageCache.map] >> 1);
    g.drawImage(ImageCache.images[ImageCache.map], posX, posY, 0);
    // Reload the map image when the selected map changes
    if (ImageCache.images[ImageCache.map_marker] == null || !ImageCache.imageNames[ImageCache.map_marker].equals("map" + (mapSprite.head + 1))) {
      // The name is updated first so the check above matches on later frames and the image is
      // fetched only once per change of map.
      ImageCache.imageNames[ImageCache.map_marker] = "map" + (mapSprite.head + 1);
      ImageCache.releaseImage(ImageCache.map_marker);
      ImageCache.getImage(ImageCache.map_marker);
    }
    // The marker blinks, shown when frameCounter % 10 is 0 to 5, six of every ten frames.
    if (GameCanvas.frameCounter % 10 <= 5)
      g.drawImage(ImageCache.images[ImageCache.map_marker], mapOffsets[mapSprite.head][0] + posX,
          mapOffsets[mapSprite.head][1] + posY, 0);
    // Title strip of five columns; the column for the current map is shown centred just above the
    // map.
    GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.map_icon], 240 - ImageCache.imageWidths[ImageCache.map_icon] / 5 >> 1, posY - ImageCache.imageHeights[ImageCache.map_icon],
        ImageCache.imageWidths[ImageCache.map_icon] / 5, ImageCache.imageHeights[ImageCache.map_icon], -ImageCache.imageWidths[ImageCache.map_icon] / 5 * mapSprite.head, 0);
    mapSprite.draw(g, 240 - mapSprite.getSpan() >> 1, 280, ImageCache.images[ImageCache.map_item]);
    // Arrow y is 280 plus (rowHeight - arrowHeight) / 2, which centres the arrows on the carousel
    // drawn at y 280.
    drawArrows(g, 240 - mapSprite.getSpan() >> 1, (240 + mapSprite.getSpan() >> 1) - (mapSprite.cellWidth - mapSprite.shift),
        320 + (ImageCache.imageHeights[ImageCache.map_item] / 2 - ImageCache.imageHeights[ImageCache.arrow] >> 1) - 40);
    GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.handle], 2, 320 - ImageCache.imageHeights[ImageCache.handle] - 2,
        ImageCache.imageWidths[ImageCache.handle] >> 1, ImageCache.imageHeights[ImageCache.handle], 0, 0);
    GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.handle], 240 - ImageCache.imageWidths[ImageCache.handle] / 2 - 2,
        320 - ImageCache.imageHeights[ImageCache.handle] - 2, ImageCache.imageWidths[ImageCache.handle] >> 1, ImageCache.imageHeights[ImageCache.handle],
        -ImageCache.imageWidths[ImageCache.handle] >> 1, 0);
  }

  /**
   * The carousel gets every key first, so left/right change the map before the switch. -7 returns
   * to the main menu, and confirm keys go to screen 8.
   */
  private static final void handleMapKey() {
    mapSprite.onKey(GameCanvas.lastPressedKey);
    switch (GameCanvas.lastPressedKey) {
      case -7:
        SceneTransition.startTransitionIn((byte) GfxUtil.randomInt(0, 2));
        SceneTransition.setNextScene((byte) 0);
        SceneTransition.queue(state, (byte) -1);
        break;
      case -6:case -5:case 53:
        SceneTransition.startTransitionIn((byte) GfxUtil.randomInt(0, 2));
        SceneTransition.setNextScene((byte) 3);
        SceneTransition.queue(state, (byte) 8);
    }
  }

  private static final void drawMainMenu(Graphics g) {
    g.setClip(0, 0, 240, 320);
    g.drawImage(ImageCache.images[ImageCache.intro], 0, 0, 0);
    if (showSplash) {
      // The prompt blinks on five of every ten frames.
      if (GameCanvas.frameCounter % 10 < 5)
        g.drawImage(ImageCache.images[ImageCache.any], 240 - ImageCache.imageWidths[ImageCache.any] >> 1,
            280, 0);
    } else {
      // The wheel image holds three frames side by side: the first while scrollDir is 0, the third
      // while it is 1, and the middle one when idle or coasting.
      int reelWidth = ImageCache.imageWidths[ImageCache.wheel] / 3;
      int reelHeight = ImageCache.imageHeights[ImageCache.wheel];
      posX = 240 - reelWidth >> 1;
      // The wheel's bottom sits 30 pixels below the screen edge.
      posY = 320 - reelHeight + 30;
      switch (scrollDir) {
        case 0:
          GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.wheel], posX, posY, reelWidth, reelHeight, 0, 0);
          break;
        case 1:
          GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.wheel], posX, posY, reelWidth, reelHeight, -reelWidth * 2, 0);
          break;
        default:
          GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.wheel], posX, posY, reelWidth, reelHeight, -reelWidth * 1, 0);
          break;
      }
      reelWidth = ImageCache.imageWidths[ImageCache.rect_bar];
      reelHeight = ImageCache.imageHeights[ImageCache.rect_bar];
      posX = 240 - reelWidth >> 1;
      // The bar sits 20 pixels above the wheel top.
      posY -= reelHeight + 20;
      GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.rect_bar], posX, posY, reelWidth, reelHeight, 0, 0);
      int frameWidth = ImageCache.imageWidths[ImageCache.word];
      // The entry image is ten rows high; wheelOffsets picks the row for each entry.
      int frameHeight = ImageCache.imageHeights[ImageCache.word] / 10;
      posX = 240 - frameWidth >> 1;
      posY += (ImageCache.imageHeights[ImageCache.rect_bar] - frameHeight) / 2;
      // Clipping to the bar window hides the two neighbour entries until scrollOffset slides them
      // in.
      g.setClip(posX, posY, frameWidth, frameHeight);
      posX += scrollOffset;
      g.drawImage(ImageCache.images[ImageCache.word], posX, posY - wheelOffsets[frameIndex] * frameHeight, 0);
      // The previous entry sits one bar width to the left (index 0 wraps to 6) and the next one to
      // the right (6 wraps to 0), so a positive offset brings the previous entry into view.
      g.drawImage(ImageCache.images[ImageCache.word], posX - ImageCache.imageWidths[ImageCache.rect_bar],
          posY - wheelOffsets[(frameIndex - 1 < 0) ? 6 : (frameIndex - 1)] * frameHeight, 0);
      g.drawImage(ImageCache.images[ImageCache.word], posX + ImageCache.imageWidths[ImageCache.rect_bar],
          posY - wheelOffsets[(frameIndex + 1 > 6) ? 0 : (frameIndex + 1)] * frameHeight, 0);
      // Recomputed rather than reused from posY. The bar top is 320 - wheelHeight - barHeight +
      // 10, and the last term centres the arrows on the bar.
      posY = 320 - ImageCache.imageHeights[ImageCache.rect_bar] - ImageCache.imageHeights[ImageCache.wheel] + 10
          + (ImageCache.imageHeights[ImageCache.rect_bar] - ImageCache.imageHeights[ImageCache.arrow] >> 1);
      drawArrows(g, 240 - ImageCache.imageWidths[ImageCache.rect_bar] >> 1, 240 + ImageCache.imageWidths[ImageCache.rect_bar] >> 1, posY);
      // 0/1 accelerate the wheel, 2/3 let it coast to the next entry
      switch (scrollDir) {
        case 0:
          scrollOffset += scrollSpeed;
          if (scrollOffset >= ImageCache.imageWidths[ImageCache.rect_bar]) {
            // Pre-decrement, then wrap: 0 becomes -1 and then 6. The offset is reset to 0 rather
            // than carried over, so any overshoot past the bar width is dropped.
            frameIndex = (byte) (--frameIndex < 0 ? 6 : frameIndex);
            scrollOffset = 0;
          }
          // Speed grows by 1 every other frame up to 12, so going from 3 to 12 takes about 18
          // frames.
          if (GameCanvas.frameCounter % 2 == 0 && scrollSpeed < 12)
            scrollSpeed++;
          break;
        case 1:
          scrollOffset -= scrollSpeed;
          if (-scrollOffset >= ImageCache.imageWidths[ImageCache.rect_bar]) {
            frameIndex = (byte) (++frameIndex > 6 ? 0 : frameIndex);
            scrollOffset = 0;
          }
          if (GameCanvas.frameCounter % 2 == 0 && scrollSpeed < 12)
            scrollSpeed++;
          break;
        case 2:
          // Coasting keeps moving until the strip snaps to the next entry, since only a full bar
          // width resets the offset to 0; then the wheel goes idle with speed back at 3. For a
          // 100-pixel bar released at offset 40 with speed 9, it keeps adding about 9 a frame
          // until the offset reaches 100, then frameIndex steps down.
          if (scrollOffset != 0) {
            scrollOffset += scrollSpeed;
            if (scrollOffset >= ImageCache.imageWidths[ImageCache.rect_bar]) {
              frameIndex = (byte) (--frameIndex < 0 ? 6 : frameIndex);
              scrollOffset = 0;
            }
            // Slows by 1 every third frame, never below 3.
            if (GameCanvas.frameCounter % 3 == 0 && scrollSpeed > 3)
              scrollSpeed--;
          } else {
            scrollDir = -1;
            scrollSpeed = 3;
          }
          break;
        case 3:
          // Same as case 2, moving left and stepping frameIndex up.
          if (scrollOffset != 0) {
            scrollOffset -= scrollSpeed;
            if (-scrollOffset >= ImageCache.imageWidths[ImageCache.rect_bar]) {
              frameIndex = (byte) (++frameIndex > 6 ? 0 : frameIndex);
              scrollOffset = 0;
            }
            if (GameCanvas.frameCounter % 3 == 0 && scrollSpeed > 3)
              scrollSpeed--;
          } else {
            scrollDir = -1;
            scrollSpeed = 3;
          }
          break;
      }
    }
    // Drawn last with the full clip, so it covers the menu until the next key press.
    if (overlayVisible) {
      g.setClip(0, 0, 240, 320);
      g.drawImage(ImageCache.images[ImageCache.none_record], 240 - ImageCache.imageWidths[ImageCache.none_record] >> 1,
          320 - ImageCache.imageHeights[ImageCache.none_record] >> 1, 0);
    }
  }

  /**
   * Draws the left half of the arrow image left of leftX and the right half right of rightX, each
   * 3 pixels plus bounceOffset away, then advances the shared bounce. Every call moves it, so one
   * call per frame keeps the speed steady.
   */
  public static final void drawArrows(Graphics g, int leftX, int rightX, int y) {
    GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.arrow], leftX - (ImageCache.imageWidths[ImageCache.arrow] >> 1) - 3 - bounceOffset, y,
        ImageCache.imageWidths[ImageCache.arrow] >> 1, ImageCache.imageHeights[ImageCache.arrow], 0, 0);
    GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.arrow], rightX + 3 + bounceOffset, y,
        ImageCache.imageWidths[ImageCache.arrow] >> 1, ImageCache.imageHeights[ImageCache.arrow], -ImageCache.imageWidths[ImageCache.arrow] >> 1, 0);
    bounceOffset += bounceStep;
    // The step flips on reaching 12 or 0, giving a 0 to 12 to 0 cycle of eight calls.
    if (bounceOffset >= 12)
      bounceStep = -bounceStep;
    else if (bounceOffset <= 0)
      bounceStep = -bounceStep;
  }

  /**
   * Pressing left/right only sets the drive direction; the wheel moves in drawMainMenu, and
   * setScrollDirection turns it to coasting on release.
   */
  private static final void handleMenuKey() {
    switch (GameCanvas.lastPressedKey) {
      case -4:case 54:
        scrollDir = 1;
        break;
      case -3:case 52:
        scrollDir = 0;
        break;
      case -5:case 53:case -6:
        activateMenuItem();
    }
  }

  /**
   * Acts on the entry under the wheel. Entry 0, and entry 1 when a save exists, go to the map
   * screen through a transition. Entries 3 and 5 load wrapped help or about text, and entry 4
   * opens the sound page, each with new random colours. Entry 6 saves and exits. Entry 2 has no
   * case and does nothing.
   */
  private static final void activateMenuItem() {
    switch (frameIndex) {
      case 0:
        SceneTransition.startTransitionIn((byte) GfxUtil.randomInt(0, 2));
        SceneTransition.setNextScene((byte) 2);
        SceneTransition.queue(state, (byte) 7);
        break;
      case 1:
        if (GameWorld.hasSave()) {
          SceneTransition.startTransitionIn((byte) GfxUtil.randomInt(0, 2));
          SceneTransition.setNextScene((byte) 2);
          SceneTransition.queue(state, (byte) 7);
        } else
          overlayVisible = true;
        break;
      case 3:
        // Text is loaded into ScrollMenu before the state changes, so the first draw of the page
        // already has its items.
        ScrollMenu.reset();
        ScrollMenu.items = GfxUtil.wrapText(
            GfxUtil.readResourceWithCharset("/text/help.txt", "UTF-8"),
            220, GfxUtil.font);
        setState((byte) 3);
        randomizeColors();
        break;
      case 4:
        setState((byte) 4);
        randomizeColors();
        break;
      case 5:
        ScrollMenu.reset();
        ScrollMenu.items = GfxUtil.wrapText(
            GfxUtil.readResourceWithCharset("/text/about.txt", "UTF-8"),
            220, GfxUtil.font);
        setState((byte) 5);
        randomizeColors();
        break;
      case 6:
        GameWorld.saveGame();
        MainMIDlet.exitApp();
        break;
    }
  }

  /**
   * Each key press is taken by the first layer still showing: the splash, then the no-save
   * overlay, then the current screen's handler.
   */
  public static final void updateState() {
    if (showSplash) {
      showSplash = false;
      return;
    }
    if (overlayVisible) {
      overlayVisible = false;
      return;
    }
    switch (state[0][0]) {
      case 0:case 1:case 2:
        break;
      case 3:
        // Soft key -7 returns to the main menu (state -1) from the help, sound and about pages.
        ScrollMenu.handleCommand(GameCanvas.lastPressedKey);
        if (GameCanvas.lastPressedKey == -7)
          setState((byte) -1);
        break;
      case 4:
        moveSelection();
        if (GameCanvas.lastPressedKey == -7)
          setState((byte) -1);
        break;
      case 5:
        if (GameCanvas.lastPressedKey == -7)
          setState((byte) -1);
        break;
      case 6:
        break;
      case 7:
        handleMapKey();
        break;
      case 8:
        handleDialogKey();
        break;
      default:
        handleMenuKey();
        break;
    }
  }

  /**
   * Called with the released key: a drive state of 1 becomes coasting state 3, and 0 becomes 2.
   * Other keys leave scrollDir unchanged.
   */
  public static final void setScrollDirection() {
    switch (GameCanvas.lastReleasedKey) {
      case -4:case 54:
        scrollDir = 3;
        break;
      case -3:case 52:
        scrollDir = 2;
        break;
    }
  }

  /**
   * With only two entries, up and down both toggle between them, wrapping at each end, and the
   * second switch applies the choice immediately.
   */
  public static final void moveSelection() {
    switch (GameCanvas.lastPressedKey) {
      case -2:
      case 56:
        selectedIndex++;
        if (selectedIndex > 1)
          selectedIndex = 0;
        break;
      case -1:case 50:
        selectedIndex--;
        if (selectedIndex < 0)
          selectedIndex = 1;
        break;
    }
    switch (GameCanvas.lastPressedKey) {
      case -1:
      case -2:
      case 50:
      case 56:
        switch (selectedIndex) {
          case 0:
            soundChecked[0] = true;
            soundChecked[1] = false;
            MidiPlayer.musicEnabled = true;
            // Music restarts as the title loop when GameCanvas.getState() is 1, and as bg1
            // otherwise.
            if (GameCanvas.getState() == 1)
              MidiPlayer.playLoop("title", -1);
            else
              MidiPlayer.playLoop("bg1", -1);
            break;
          case 1:
            soundChecked[0] = false;
            soundChecked[1] = true;
            MidiPlayer.musicEnabled = false;
            MidiPlayer.stop();
            break;
        }
    }
  }

  public static final void drawSoundMenu(Graphics g) {
    g.setClip(0, 0, 240, 320);
    g.setColor(bgColor);
    g.fillRect(0, 0, 240, 320);
    g.setColor(fgColor);
    GfxUtil.drawStripePattern(g, 0, 0, 240, 320, 0);
    // Lays out the entries as a block centred on screen, 25 pixels per row, with x centred on the
    // width of the first entry plus the 25-pixel gap before the text.
    int spacingX = 240
        - (GfxUtil.font.stringWidth(soundItems[0]) + (25)) >> 1;
    int spacingY = 320 - soundItems.length * (25) >> 1;
    int boxSize = GfxUtil.font.getHeight();
    for (int i = 0; i < soundItems.length; i++) {
      GfxUtil.drawOutlinedText(g, soundItems[i], spacingX + (25), spacingY + i * (25),
          ~bgColor, 16777215, 0);
      // ~ inverts the colour; Graphics.setColor uses only the low 24 bits, so this is the RGB
      // complement of fgColor.
      g.setColor(~fgColor);
      g.fillRect(spacingX, spacingY + i * (25) - 1, boxSize, boxSize);
      g.setColor(~fgColor);
      g.drawRect(spacingX, spacingY + i * (25) - 1, boxSize, boxSize);
      // Checked entries get an inner square in the complement of bgColor, inset by 3 pixels.
      if (soundChecked[i]) {
        g.setColor(~bgColor);
        g.fillRect(spacingX + 3, spacingY + i * (25) + 3 - 1, boxSize - 5, boxSize - 5);
      }
    }
  }

  /**
   * About and help share one layout: the random background, stripes, and the ScrollMenu list
   * centred at (120, 160) with as many rows as fit in 300 pixels.
   */
  public static final void drawAboutScreen(Graphics g) {
    g.setClip(0, 0, 240, 320);
    g.setColor(bgColor);
    g.fillRect(0, 0, 240, 320);
    g.setColor(fgColor);
    GfxUtil.drawStripePattern(g, 0, 0, 240, 320, 0);
    ScrollMenu.outlineColor = ~bgColor;
    ScrollMenu.listX = 235;
    ScrollMenu.visibleRows = 300 / ScrollMenu.rowHeight;
    ScrollMenu.draw(g, 120, 160, 1, 1);
  }

  public static final void drawHelpScreen(Graphics g) {
    g.setClip(0, 0, 240, 320);
    g.setColor(bgColor);
    g.fillRect(0, 0, 240, 320);
    g.setColor(fgColor);
    GfxUtil.drawStripePattern(g, 0, 0, 240, 320, 0);
    ScrollMenu.outlineColor = ~bgColor;
    ScrollMenu.listX = 235;
    ScrollMenu.visibleRows = 300 / ScrollMenu.rowHeight;
    ScrollMenu.draw(g, 120, 160, 1, 1);
    // Unlike the about page, help also feeds the last key to the list here, only while
    // GameCanvas.inputTimer equals 10000.
    if (GameCanvas.inputTimer == 10000)
      ScrollMenu.handleKey(GameCanvas.lastPressedKey);
  }
}
