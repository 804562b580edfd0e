/*
 * Plays a splash sequence: logo1 shown still for 20 paints, logo2 swept in by drawSpin over 40
 * paints, then a sound prompt that waits for a key. start builds a 360-entry sine table scaled by
 * 1024, can skip ahead through the showState app property, and loads the first stage's image.
 * paint advances the stage and frees the previous logo. On the prompt, handleStateChange sets
 * whether music plays, starts a transition, queues the title scene in ImageCache and saves
 * GameCanvas.state with header 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
{
	/**
	 * Used as drawSpin's current frame; it rises from 1 to 25 and then stays at 25.
	 */
	private static byte   fadeStep   = 0;
	private static Image  logo1Image = null;
	private static Image  logo2Image = null;
	private static Image  soundImage = null;
	private static int    backColor  = 0xffffff;
	/**
	 * Decremented once per paint of its stage; reaching zero moves to the next stage.
	 */
	private static int    logo1Frames= 20;
	private static int    logo2Frames= 40;
	/**
	 * 0 and 1 are the logos; any other value is the sound prompt.
	 */
	private static byte   stage      = 0;	
    
    /**
     * Entries are sine values scaled so 1024 stands for 1.
     */
    public static short[] sinTable  = null;
    public static boolean tableReady= false;
    public static short   tableSize = 360;
    
    public final static void start()
	{
        buildSinTable(); 
        
		// The array later saved with header 1, so its [0][0] holds 0 during the splash and 1 once
		// the title load finishes.
		GameCanvas.state[0][0]=0;
		String showState;
        // A showState value starts at that stage; a non-numeric value makes Byte.parseByte throw
        // NumberFormatException.
        if((((showState=MainMIDlet.readAppProperty("showState"))!="")&&showState!=null)){ 
			stage=Byte.parseByte(showState);
		}
		switch(stage){
			case 0 :        logo1Image = GfxUtil.loadImageDirect("/logo/logo1.png");    break;
			case 1 :        logo2Image = GfxUtil.loadImageDirect("/logo/logo2.png");    break;
			default:        soundImage = GfxUtil.loadImageDirect("/logo/sound.png");    break;
		}
	}

	public final static void paint(Graphics g)
	{
		g.setColor(backColor);
		g.setClip(0,0,240,320);
		g.fillRect(0,0,240,320);
		switch(stage){
		    case 0:		        
		        g.drawImage(logo1Image,(240-logo1Image.getWidth())>>1,(320-logo1Image.getHeight())>>1,0);
		        logo1Frames--;
	            if(logo1Frames==0){
					stage=1;
					logo1Image = null;
					logo2Image = GfxUtil.loadImageDirect("/logo/logo2.png");
                }
				break;
			case 1:
				// At frame 25 the sweep is full width with no wobble, so the remaining 15 paints
				// show logo2 still.
				drawSpin(g,fadeStep<25?++fadeStep:25,25,true,logo2Image,(240-logo2Image.getWidth())>>1,(320-logo2Image.getHeight())>>1,3);
				logo2Frames--;
				if(logo2Frames==0){
					logo2Image = null;
					// -1 falls into the default case, the sound prompt.
					stage=-1;
					soundImage = GfxUtil.loadImageDirect("/logo/sound.png");
				}
				break;
		    default: 
                logo1Frames=logo2Frames=0;
                g.drawImage(soundImage,(240-soundImage.getWidth())>>1,(320-soundImage.getHeight())>>1,0);
				GfxUtil.drawImageClip(g,soundImage,2,318-soundImage.getHeight(),soundImage.getWidth()/7,soundImage.getHeight(),0,0);
                GfxUtil.drawImageClip(g,soundImage,238-soundImage.getWidth()/7,318-soundImage.getHeight(),soundImage.getWidth()/7,soundImage.getHeight(),-soundImage.getWidth()/7+1,0);	
				break;
		}
	}
	
	public final static void handleStateChange()
	{  
	    switch(stage){
			case 0:
			case 1:
                break;
		    default:
				// Keys are read only on the sound prompt; during the logos they are ignored.
				switch(GameCanvas.lastPressedKey)
				{
					case -7:	MidiPlayer.musicEnabled=false;	
                        SceneTransition.startTransitionIn((byte)GfxUtil.randomInt(0,2));
                        ImageCache.setPendingState((byte)0);
                        // Both branches queue the title scene and save GameCanvas.state with
                        // header 1, differing only in musicEnabled.
                        ImageCache.saveBuffer(GameCanvas.state,(byte)1);
						break;
					case -6:
					case -5:
					case 53: 	MidiPlayer.musicEnabled=true; 
                        SceneTransition.startTransitionIn((byte)GfxUtil.randomInt(0,2));
                        ImageCache.setPendingState((byte)0);                        
                        ImageCache.saveBuffer(GameCanvas.state,(byte)1);
				        break;
				}
                break;                        
		}
    }
	
    /**
     * Fills the table with an integer difference-equation oscillator: sampleSize is
     * 360*10000/2/31415 = 57, about 360 over 2π, so one period spans about 360 steps with
     * amplitude 1024; the first steps give 0, then 1024/57 = 17.
     */
    public static final void buildSinTable()
    {
        tableReady = true;
        int sampleInterval;
        int sampleSize  = sampleInterval = 0;
        int interpolation;
        sinTable        = new short[tableSize];
        sampleSize      = ((tableSize * 10000) / 2) / 31415;
        sampleInterval  = 1024 * sampleSize;
        interpolation   = 0;
        for(int i = 0; i < tableSize; i++){
            sinTable[i] = (short)(interpolation / sampleSize);
            sampleInterval -= sinTable[i];
            interpolation += sampleInterval / sampleSize;
        }
        // Pins these two entries to their exact values in place of the oscillator's accumulated
        // drift.
        sinTable[180] = 0;
        sinTable[270] = -1024;
    }
    
    /**
     * The index must be non-negative, since a negative remainder would index outside the table.
     */
    public static final short sin(int index)
    {
        int value = index % 360;
        return sinTable[value];    
    }
	
	/**
	 * Draws the image one row at a time, each row clipped to a centred strip destlen wide that
	 * grows with the frame, and shifted by a sine wobble whose amplitude shrinks to zero;
	 * direction equal to tableReady picks rows, otherwise columns. For frame 1 of 25 on a
	 * 100-px-wide image: strip 4 px, amplitude 24, start angle 14.
	 */
	private final static void drawSpin(Graphics g,int currentframe,int totalframelen,boolean direction,Image image,int x,int y,int spinTimes)
	{
		int swidth=0;
		int sheight=0;
		if(direction==tableReady){
			swidth=image.getWidth();
			sheight=image.getHeight();
		} else {
			swidth=image.getHeight();
			sheight=image.getWidth();
		}
		int rx=swidth/2;
		int ry=rx;
		int destlen=swidth*currentframe/totalframelen;
		// 摆动幅度随帧数递减
		int amplitude=swidth*(totalframelen-currentframe)/(totalframelen*4);
		int angle=360*currentframe/totalframelen;
		for(int i=0; i<sheight; i++) {
			// The multiply happens before the shift, and >>10 removes the table's 1024 scale.
			int x_offset=amplitude*sin(angle)>>10;
			if(direction==tableReady){ 
				g.setClip(x+rx-destlen/2+x_offset,y+i-x_offset,destlen,1);
				g.drawImage(image,x+x_offset,y-x_offset,0);
			} else {
				g.setClip(x+i-x_offset,y+ry-destlen/2+x_offset,1,destlen);
				g.drawImage(image,x-x_offset,y+x_offset,0);
			}
			// The angle advances so the wobble makes spinTimes full periods down the image; sin
			// wraps it with % 360.
			angle+=360*spinTimes/sheight;	
        }
 	}
}
