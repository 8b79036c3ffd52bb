package com.lanravik.diamonds;

/** Screen with main menu */
public final class MainMenuScreen extends ChoiceScreen {
	private DiamondGame game;
	/** Index of the sparkle position being sparkled */
	private int sparkIndex;
	/** Current sparkle frame, or -1 if none. */
	private int sparkFrame=-1;
	private long nextSparkTime;
	private long lastSparkTime;
	private BitmapWrapper menuBackground;
	private BitmapWrapper[] sparkImages;
	private String[] menuLabels;
	/** Arrow drawn beside the selected button */
	private BitmapWrapper selectorImage;
	/** Sparkle positions: one per button plus four fixed ones */
	private int[] sparkPositions[];
	private int[] buttonPixels;
	private int buttonHeight;
	private int buttonWidth;
	private int buttonCap;
	private int buttonGap;
	private int buttonX[];
	private int buttonSpans[];
	private int labelX;


	public MainMenuScreen(DiamondGame game) {
		super(game.canvas,new int[] {
				0, 1, 5, 4
		});
		this.game=game;
		
		menuLabels=GameText.MAIN_MENU_LABELS;

		// GameText.MAIN_MENU_LABELS is modified in place, so this label change is visible to every
		// other user of that array.
		menuLabels[0]=LevelProgress.getLevelIndex()==0?"Start":"Continue";
		
		menuLabels[menuLabels.length-2]=DiamondGame.isSoundOn()?"Sound off":"Sound on";
		// Sprite for random sparkles
		sparkImages=GemSprite.loadFrames("spark",10);
		nextSparkTime=getElapsed(game.getPlayTime());
		menuBackground=GameEngine.loadImage("menuBck");
		BitmapWrapper buttonImage=GameEngine.loadImage("menuButton");
		buttonHeight=buttonImage.bitmap.getHeight();
		buttonWidth=buttonImage.bitmap.getWidth();
		buttonCap=buttonWidth/3;
		buttonPixels=new int[buttonHeight*buttonWidth];
		buttonImage.getPixels(buttonPixels, buttonWidth, buttonWidth, buttonHeight);
		buttonX=new int[menuLabels.length]; // Left coordinate of button
    	buttonSpans=new int[menuLabels.length]; // Button width based on the label width
    	sparkPositions=new int[menuLabels.length+4][2];
		labelX=width>>1;
		// Gap between the buttons, which are placed below y=651
		buttonGap=(height-651-menuLabels.length*buttonHeight)/(menuLabels.length+1);


		int sparkW=sparkImages[0].bitmap.getWidth();
		int sparkH=sparkImages[0].bitmap.getHeight();
		int startY=651+buttonGap;
		// We compute shape of each button (coordinates and length) and the sparkle position at its right end
		for (int cnt=0;cnt<menuLabels.length;cnt++) {
			buttonSpans[cnt]=game.softKeyLeft.stringWidth(menuLabels[cnt])+300;
			buttonX[cnt]=width-buttonSpans[cnt]>>1;
			// The sparkle is centered 75 pixels in from the right end of the button.
			sparkPositions[cnt][0]=buttonX[cnt]+buttonSpans[cnt]-75-(sparkW>>1);
			sparkPositions[cnt][1]=(buttonHeight>>1)+startY-(sparkH>>1);
			startY+=buttonGap+buttonHeight;
		}
		
		// Fixed sparkle positions on the background
		sparkPositions[menuLabels.length][0]=121;
		sparkPositions[menuLabels.length][1]=46;
		sparkPositions[menuLabels.length+1][0]=935;
		sparkPositions[menuLabels.length+1][1]=187;
		sparkPositions[menuLabels.length+2][0]=460;
		sparkPositions[menuLabels.length+2][1]=162;                   
		sparkPositions[menuLabels.length+3][0]=813; 
		sparkPositions[menuLabels.length+3][1]=40;
	    selectorImage=GameEngine.loadImage("menuButtonSel");
	}

		

	@Override
	/** Based on given screen position determines button index, including the gaps between the buttons. */
	public final int indexAt(int y) {
		// Each row covers one button plus a gap, shifted up by half a gap so that a touch in a gap
		// goes to the nearer button. Touches above the first button give 0 or a negative index.
		return (y-651-(buttonGap>>1))/(buttonGap+buttonHeight);
	}	

	/**
	 * Draw menu and do time based updates.
	 */
	@Override
	public final boolean update() {
	    Object[] c=cache;
		if (time<0) {
			visible=true;
			Math.max(0,(int)(0-time));
			DrawContext.prepare();
			canvas.translate(0, 0);
		}
	    super.update();
        canvas.drawBitmapAligned(menuBackground, 0, 0, 20);
        
        final int buttonCap=this.buttonCap;
		int startY=651+buttonGap; // Top of first button
		for (int cnt=0;cnt<menuLabels.length;cnt++) {
	    	canvas.drawPixels(buttonPixels, 0, buttonWidth, buttonX[cnt], startY, buttonCap, buttonHeight); // Left cap
			pushState();
	    	// The clip keeps the last repeated middle tile from running over the right cap when
	    	// the band width is not a multiple of the cap width.
	    	canvas.clipRect(buttonX[cnt]+buttonCap, 0, buttonSpans[cnt]-(buttonCap<<1), height); // Main band
	    	for (int cnt2=buttonX[cnt]+buttonCap;cnt2<buttonX[cnt]+buttonSpans[cnt]-buttonCap;cnt2+=buttonCap) {
	    		canvas.drawPixels(buttonPixels, buttonCap, buttonWidth, cnt2, startY, buttonCap, buttonHeight); // Main band
	    	}
	    	popState();
	    	canvas.drawPixels(buttonPixels, buttonCap<<1, buttonWidth, buttonX[cnt]+buttonSpans[cnt]-buttonCap, startY, buttonCap, buttonHeight); // Right cap
	    	game.softKeyLeft.drawText(canvas, menuLabels[cnt],labelX,startY+48,2);
	    	if (focused==cnt) {
	    		canvas.drawBitmapAligned(selectorImage, buttonX[cnt]-28, startY+9, 20);
	    		// This is the mirrored arrow on the right side of the button, anchored to its
	    		// right edge.
	    		canvas.drawBitmapTransformed(selectorImage, 0, 0, selectorImage.bitmap.getWidth(), selectorImage.bitmap.getHeight(), 2, buttonX[cnt]+buttonSpans[cnt]+28, startY+9, 24);
	    	}
			startY+=buttonGap+buttonHeight;
		}
		
		//Spark effect - drawn randomly in different places
		if(time-nextSparkTime>1500) { // Determines the time for next sparkle
			nextSparkTime=time+800;
			lastSparkTime=time;
			sparkFrame=0;
			sparkIndex=GameEngine.randomInt(sparkPositions.length);
		}
		if(sparkFrame!=-1) { // Sparkle is visible
			canvas.drawBitmapAligned(sparkImages[sparkFrame], sparkPositions[sparkIndex][0], sparkPositions[sparkIndex][1], 20);
			//Animation timer
			if(time-lastSparkTime>80) {
				lastSparkTime=time;
				// At 80 ms per frame, a 10-frame sparkle lasts about 0.8 s.
				if(++sparkFrame>sparkImages.length-1) // After the last frame the sparkle ends
					sparkFrame=-1;
			}
		}
		if (time<0) {
			canvas.translate(0, 0);
		}
		return true;
	}


	@Override
	public final void clearSaved(){

		menuLabels=null;
		buttonPixels=null;
		selectorImage=null;
		buttonSpans=null;
		buttonX=null;
		sparkPositions=null;
		menuBackground=null;
		sparkImages=null;

		super.clearSaved();
		System.gc();
	}


	@Override
	public final void onEvent(Object event) {
		if (dialog!=null) {

			switch (dialog.type) {
			case 0:
				context.handleCommand(GameApp.menuCommand);
				onStart();
				break;
			default:
				super.onEvent(event);
				break;
			}
		}
	}

	/** Tells whether the y coordinate lies in the band of the button with the given index. */
	@Override
	public final boolean hitsOption(int y, int index) {
		// Row bounds match indexAt: the half gap above plus the button and a full gap below. Both
		// ends are inclusive, so a boundary pixel belongs to two rows.
		int top=(buttonGap>>1)+651+(buttonHeight+buttonGap)*index;
		int bottom=buttonHeight+buttonGap+top;
		return y>=top&&y<=bottom;
	}

	@Override
	public final void activate() {
		if (options[focused]==5) { // Sound on/off just toggles the label
			selectedIndex=focused;
			game.toggleSound();
			// The label is re-read after toggleSound so that it reflects the new toggled state.
			menuLabels[menuLabels.length-2]=DiamondGame.isSoundOn()?"Sound off":"Sound on";
			focused=-1; // Nothing selected after clicking
		}
		else {
			super.activate();
		}
	}	

	/** Exit - we additionally switch to another state. */
	@Override
	public final void onStart() {
		context.pendingCommand=3;
		game.changeState(102);
	}
}
