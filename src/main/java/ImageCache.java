/*
 * Keeps a fixed table of 36 image slots, each with a name, a byte reference count, a loaded Image
 * and its cached width and height, and swaps scene resources in and out by those counts.
 * runPendingState dispatches on pendingState to one loader per scene; each loader decrements every
 * count, increments the slots its scene needs, nulls zero-count slots, then loads the missing ones
 * while advancing loadProgress and refreshing the screen. saveBuffer stashes up to two byte arrays
 * with a header byte each and puts the canvas in state 3. drawProgress paints the bar and calls
 * finishLoading, which, once progress reaches the bar width, writes each header into element
 * [0][0] of its array, restores the recorded state and starts an outgoing transition. Callers are
 * expected to call setPendingState and saveBuffer before runPendingState.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图像缓存管理类，负责各场景图像资源的加载/释放、暂存状态管理、进度条绘制等。
 */
public final class ImageCache
{
	/**
	 * Sentinel meaning no scene is pending; runPendingState's default case does nothing for it.
	 */
	private static final byte ANY_WILL_STATE = -100;
	private static final byte MATERIALS_COUNT_MAX = 2;							//可暂存材质的最大数量
    /**
     * Sizes every parallel slot array below; the alias constants run from 0 to 35 and index into
     * them.
     */
    public final static int imageCount  = 36;
	private final static int IMAGE_COUNT  = imageCount;
    
    /**
     * savedCount indexes this array and savedHeaders, so at most two saveBuffer calls may happen
     * between finishLoading calls.
     */
    public static byte[][][] savedData = new byte[MATERIALS_COUNT_MAX][][];	//放置被覆盖的材质数据的数组
	public static byte[] savedHeaders  = new byte[MATERIALS_COUNT_MAX];			//放置被覆盖的材质的帧头信息的数组
	public static byte savedCount=0;											//放置被覆盖的材质的数量
	public static byte pendingState=ANY_WILL_STATE;								//待载入场景
	private static byte savedMode=ANY_WILL_STATE;								//被覆盖的材质的场景模式
	
    public static Image[]   images      = new Image[IMAGE_COUNT];	//存放image对象的容器
    public static String[]  imageNames  = new String[IMAGE_COUNT];	//存放image名称的容器
	/**
	 * Counts never go below zero through reduceAllImageRefs; flushImages drops the image of any
	 * slot whose count is zero.
	 */
	public static byte[]   imageRefs     = new byte[IMAGE_COUNT];	//存放image引用计数的容器
    /**
     * Filled when a slot's image is loaded and not cleared when it is released.
     */
    public static short[]   imageWidths = new short[IMAGE_COUNT];	//存放image显示宽度的容器
    public static short[]   imageHeights= new short[IMAGE_COUNT];	//存放image显示高度的容器

    //以下为image的别名
	public final static int any         =  0;
	public final static int intro       =  1;
    public final static int word        =  2;
    public final static int wheel       =  3; 
    public final static int arrow       =  4;
    public final static int rect_bar	=  5;
    public final static int intro_bg1   =  6;
    public final static int intro_bg2   =  7;
    public final static int map         =  8;
    public final static int map_marker  =  9;
    public final static int rect        = 10;
    public final static int map_item    = 11;
    public final static int handle      = 12;
    public final static int map_icon    = 13;
    public final static int head        = 14;
    public final static int car         = 15;
	public final static int car_glint   = 16;
    public final static int background  = 17;    
    public final static int way    		= 18;
    public final static int element     = 19;
    public final static int tileBroken  = 20; 
    public final static int props    	= 21; 
    public final static int gold      	= 22;
    public final static int number      = 23;
    public final static int spitfire    = 24;
	public final static int swoon       = 25;
	public final static int shot        = 26;
    public final static int number2     = 27;
    public final static int finish      = 28;
    public final static int rack_gold	= 29;    
    public final static int word2       = 30;
    public final static int shop_item   = 31;
	public final static int lv          = 32;
    public final static int in          = 33;
	public final static int clean_data  = 34;
	public final static int none_record = 35;
    
    static{
        imageNames[0]  = "any";        imageNames[1]  = "intro";     imageNames[2]  = "word";       imageNames[3]  = "wheel";     imageNames[4]  = "arrow";
        imageNames[5] = "rect_bar";   imageNames[6] = "intro_bg1";  imageNames[7] = "intro_bg2";  imageNames[8] = "map";        imageNames[9] = "";
        imageNames[10] = "rect";       imageNames[11] = "map_item";  imageNames[12] = "handle";    imageNames[13] = "map_icon"; 	 imageNames[14] = "head";
        // Slots 17, 19 and 20 are renamed by the hero and play loaders with the map sprite's head
        // appended, so these names are only defaults.
        imageNames[15] = "car";        imageNames[17] = "bg";        imageNames[18] = "way";        imageNames[19] = "element";    imageNames[20] = "tileBroken";  
		imageNames[22] = "gold";       imageNames[21] = "props";    imageNames[23] = "number";     imageNames[24] = "spitfire";   imageNames[16] = "car_glint";
		imageNames[25] = "swoon";      imageNames[26] = "shot";      imageNames[27] = "number2";    imageNames[28] = "finish";     imageNames[29] = "rack_gold";
		imageNames[30] = "word2";      imageNames[31] = "shop_item"; imageNames[32] = "lv";         imageNames[33] = "in";         imageNames[34] = "clean_data";   imageNames[35] = "none_record"; 
    }

	private static int progressBackColor  = 0xffffff;
	private static int progressBorderColor= 0xf28df5;
	private static int progressFillColor  = 0xff0000;
	public static int loadProgress        = 0;
	private static int progressBarX       = 70;
	private static int progressBarY       = 155;
	/**
	 * Width 100 lets drawProgress print loadProgress directly as a percentage; scene loaders use
	 * 90 for images and 100 once setup is done.
	 */
	private static int progressBarWidth   = 100;
	private static int progressBarHeight  = 4;
	
	public final static void setPendingState(byte willNextState)
	{
	    pendingState=willNextState;
	}

    /**
     * 暂存材质数据与帧头，并切换画布状态
     * Only the first save of a load records the scene state; later ones would record state 3.
     */
    public final static void saveBuffer(byte[][] data,byte header)
    {
        if(savedCount==0) savedMode=GameCanvas.getState();
        // Every save puts the canvas in state 3; finishLoading restores savedMode only if the
        // state is still 3.
        GameCanvas.setState((byte)3);
        savedData[savedCount]   = data;
        savedHeaders[savedCount]= header;
        savedCount++;
	}

    /**
     * 加入对应场景所需要的image
     */
    public final static void runPendingState()
    {
        // The loaders run synchronously, so input stays disabled for the whole image load and
        // scene setup.
        GameCanvas.inputEnabled = false;
        // Scene codes: 0 title, 1 play, 2 map, 3 hero select, 4 shop.
        switch (pendingState) {
            case 0:         loadTitleScreen();		break;
			case 1:         loadPlayScreen();   	break;
			case 2:         loadMapScreen();		break;
			case 3:         loadHeroScreen();		break;
			case 4:         loadShopScreen();   	break;
			default:                            break;
        }
        GameCanvas.inputEnabled=true;
        // Reset to the sentinel so a repeated call loads nothing until setPendingState is called
        // again.
        pendingState = ANY_WILL_STATE;
    }
    
    /**
     * 加入标题界面所需要的image，并释放其它无用的image
     */
    private final static void loadTitleScreen()
    {
        // Scene swap protocol: every count drops by one, the new scene adds one to the images it
        // needs, and flushImages clears any image whose count ended at zero. Images shared with
        // the previous scene keep their object and are not reloaded.
        reduceAllImageRefs();
        
        addImageRef(any);
        addImageRef(intro);
        addImageRef(wheel);
        addImageRef(arrow);
        addImageRef(word);
        addImageRef(rect_bar);
        addImageRef(none_record);
        
        flushImages();
        // The title screen passes the full width, so loadAllImages alone brings progress to 100
        // and finishLoading can fire.
        loadAllImages(progressBarWidth);

        MidiPlayer.playLoop("title",-1);
    }
    
    /**
     * 加入关卡地图界面所需要的image，并释放其它无用的image
     */
    private final static void loadMapScreen()
    {
        reduceAllImageRefs();
        
        addImageRef(arrow);
        addImageRef(intro_bg1);
		addImageRef(intro_bg2);
        addImageRef(map);
        addImageRef(map_item);
        addImageRef(handle);
        addImageRef(map_icon);
        
        flushImages();
        // Images fill the bar only to 90; it reaches 100 in the setProgress call after the sprite
        // and save data are set up.
        loadAllImages(progressBarWidth - 10);
        ScreenManager.initMapSprite();
        // The saved game is loaded here only when frameIndex is 1, after the images are ready.
        if(ScreenManager.frameIndex==1){
            GameWorld.loadGame();     
        }
		MidiPlayer.playLoop("bg1",-1);
        setProgress(progressBarWidth);        
    }
    
    /**
     * 加入选择角色界面所需要的image，并释放其它无用的image
     */
    private final static void loadHeroScreen()
    {
        reduceAllImageRefs();
        
        addImageRef(arrow);
        addImageRef(rect);
		addImageRef(handle);
        addImageRef(head);
        addImageRef(car);
        imageNames[background]= new StringBuffer("bg").append(ScreenManager.mapSprite.head).toString();
        addImageRef(background);
        addImageRef(clean_data);
        
        flushImages();
        loadAllImages(progressBarWidth - 10);
        ScreenManager.initPlayer();
		MidiPlayer.playLoop("bg1",-1);
        setProgress(progressBarWidth);        
    }
    
    /**
     * 加入战斗界面所需要的image，并释放其它无用的image
     */
    private final static void loadPlayScreen()
    {
        reduceAllImageRefs();   
        
        // The names are built before addImageRef so the per-map files load; with head 2 they
        // become "bg2", "element2" and "tileBroken2".
        imageNames[background]=new StringBuffer("bg").append(ScreenManager.mapSprite.head).toString();
        addImageRef(background);
        addImageRef(way);
		imageNames[element]=new StringBuffer("element").append(ScreenManager.mapSprite.head).toString();
        addImageRef(element);
		imageNames[tileBroken]=new StringBuffer("tileBroken").append(ScreenManager.mapSprite.head).toString();
        addImageRef(tileBroken);
        addImageRef(gold);
		addImageRef(props);
        addImageRef(car);
        addImageRef(rect);
        addImageRef(number);
        addImageRef(spitfire);
		addImageRef(car_glint);
		addImageRef(swoon);
        addImageRef(shot);
        addImageRef(number2);         
        addImageRef(finish);          
        addImageRef(rack_gold);
		addImageRef(word2);
		addImageRef(word);
        addImageRef(in);          
        addImageRef(handle);
		
        flushImages();
        loadAllImages(progressBarWidth - 10);
        // The level is entered only after its images are loaded and before the bar reaches 100.
        GameWorld.enterLevel();
        setProgress(progressBarWidth);        
		MidiPlayer.playLoop("bg1",-1);
    }
    
    /**
     * 加入商店界面所需要的image，并释放其它无用的image
     */
    private final static void loadShopScreen()
    {
        reduceAllImageRefs();
        addImageRef(rect);
        addImageRef(shop_item);
        addImageRef(arrow);
        addImageRef(lv);
        addImageRef(props);
        addImageRef(handle);        
        flushImages();
        loadAllImages(progressBarWidth - 10);        
        // inShop is set before openShop runs.
        GameWorld.inShop=true;
        GameWorld.openShop();
        MidiPlayer.playLoop("shop",-1);
        setProgress(progressBarWidth);
    }
    
    /**
     * Loads a missing slot on demand and, unlike loadAllImages, also adds one to its count; a slot
     * fetched here that no scene adds gets count 1, which the next scene swap drops to 0 so
     * flushImages clears it.
     */
    public final static Image getImage(int index)
    {
        if(images[index]==null){
            images[index]=GfxUtil.loadImage(imageNames[index]);
            imageWidths[index]  = (short)images[index].getWidth();
            imageHeights[index] = (short)images[index].getHeight();
			imageRefs[index]++;
			GfxUtil.debugLog("loadImage(int index) value = "+imageRefs[index]);
        }
        return images[index];
    }
	
	/**
	 * Each wanted but unloaded image advances progress by an equal integer share; with width 90
	 * and 7 images the share is 12, so progress reads 12, 24, through 84, then snaps to 90.
	 */
	public final static void loadAllImages(int progressWidth)
	{
		int count=0;
        for(int i=0; i<IMAGE_COUNT; i++){
            if(imageRefs[i]>0&&images[i]==null){
                count++;
            }
        }
        // Nothing to load: the bar jumps straight to the given width.
        if(count==0){
			loadProgress=progressWidth;
            GameCanvas.refreshScreen();
            return;
        }
		int len=progressWidth/count;
		GfxUtil.debugLog("loadImage() len = "+len);
		loadProgress=0;
		
		for(int i=0; i<IMAGE_COUNT; i++){ 
            if(imageRefs[i]>0 && images[i]==null){ 
                images[i]=GfxUtil.loadImage(imageNames[i]);          
				imageWidths[i]  = (short)images[i].getWidth();
                imageHeights[i] = (short)images[i].getHeight();
				loadProgress+=len;
				// The screen is refreshed after every image so the bar moves during a long load.
				GameCanvas.refreshScreen();
				GfxUtil.debugLog("loadAllImage() value = "+imageRefs[i]+","+imageNames[i]);
			}
		}
		// This holds whenever every counted slot was loaded, and it restores the remainder lost to
		// integer division.
		if(loadProgress==count*len){
			loadProgress=progressWidth;
			GameCanvas.refreshScreen();
		}
	}
	
	/**
	 * 增加图片 ref计数 值
	 */
	public final static void addImageRef(int index)
	{
	    // An index outside the table is only logged; no count changes.
	    if(index>=0&&index<imageRefs.length){
		    imageRefs[index]++;
			GfxUtil.debugLog("augmentImageRef(int index) value = "+imageRefs[index]+","+imageNames[index]);
		}else{
			GfxUtil.debugLog("unloadImage mImageRef 数组越界："+index);
		}
	}

	/**
	 * 释放指定的图片并减少其 ref计数
	 */
	public final static void releaseImage(int index)
	{
	    if(index>=0&&index<imageRefs.length){
			// The count drops only if an image was present, so releasing an empty slot leaves its
			// count unchanged.
			if(images[index]!=null){
			    images[index]=null;	
				imageRefs[index]--;
				GfxUtil.debugLog("unloadImage value = "+imageRefs[index]); 
			}    
		}else{
			GfxUtil.debugLog("unloadImage mImageRef 数组越界："+index);
		}
	}

	public final static void reduceAllImageRefs()
	{
		for(int i=0; i<IMAGE_COUNT; i++) {
			if(imageRefs[i] > 0) {
				imageRefs[i]--;
			}
		}
        GfxUtil.debugLog("reduceAllImageRef");
	}
	
	public final static void flushImages()
	{
		int count=0;
		// The tally also covers slots that were already empty, so the log reports 36 minus the
		// number of zero-count slots.
		for(int i=IMAGE_COUNT-1; i >= 0; i--) {  
			if(imageRefs[i] == 0) {
				images[i] = null;
				count++;
			}
		} 
		System.gc();
        GfxUtil.debugLog("flushImages()释放后还剩余"+(IMAGE_COUNT-count)+"个有效资源图片对象!"); 
	}
	
	public final static void setProgress(int progressWidth)
	{
		loadProgress = progressWidth;
		GameCanvas.refreshScreen();
	}
	
	public final static void drawProgress(Graphics g)
	{
		// Progress is clamped to 100 so the fill never runs past the bar.
		loadProgress = loadProgress > progressBarWidth ? progressBarWidth : loadProgress;
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(progressBackColor);
		g.fillRect(progressBarX,progressBarY,progressBarWidth,progressBarHeight);
		g.setColor(progressBorderColor);
		g.drawRect(progressBarX,progressBarY,progressBarWidth,progressBarHeight);
		g.setColor(progressFillColor);
		// The red fill sits 2 px inside the border and is loadProgress-3 px long; below 4 the
		// width is zero or negative, and MIDP then draws nothing.
		g.fillRect(progressBarX+2,progressBarY+2,loadProgress-3,1);
		GfxUtil.drawOutlinedText(g,"加载中..."+loadProgress+"%", 
					  progressBarX,
					  progressBarY-GfxUtil.font.getHeight()-5, 
					  0xffffff, 0xf54a2e, 0);
		// Checked on every bar repaint, so the scene switch happens on the first paint at full
		// progress.
		finishLoading();
	}
	
	public final static void finishLoading()
    {
		if(loadProgress>=progressBarWidth){
		    for(int i=0; i<savedData.length; i++){
			    if(savedData[i]!=null){
			        // Writes each saved header byte into the first element of its array, then
			        // drops the array so the slot can be reused.
			        savedData[i][0][0]=savedHeaders[i];
				    savedData[i]=null;
				}
			}
			savedCount=0;
			// Reset so later repaints do not run the finish steps again.
			loadProgress=0;			
			if(GameCanvas.getState() == 3) GameCanvas.setState(savedMode);                      
			SceneTransition.startTransitionOut((byte)GfxUtil.randomInt(0,2));
        }
    }
}
