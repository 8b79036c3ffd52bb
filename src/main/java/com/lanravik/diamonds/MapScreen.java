package com.lanravik.diamonds;

/** Map screen showing the reached levels and the next destination. */
public final class MapScreen extends Actor {
	/** Main game object */
	private DiamondGame game;
	/** Map images */
	private BitmapWrapper mapImage;
	private BitmapWrapper mapIndicator;
	/** Pin - the mark for current destination */
	private BitmapWrapper mapPinImage;
	/** Background for buttons */
	private BitmapWrapper buttonImage;
	/** Buttons have the same height, but different widths (based on width of text label) */
	private int buttonWidth;
	private int buttonHeight;
	private int buttonCap;
	private int goButtonWidth;
	private int saveButtonWidth;
	/** Left, top, right and bottom of go button hit area */
	private int[] goHitArea;
	private int[] saveHitArea;
	private int mapWidth;
	private int mapHeight;
	/** Coordinates where current viewport is shifted.
	 * Negative coordinates are expected, positive would expose the background. */
	private int[] scroll;
	private int[] mapCenter;
	/** Start time of the current pin pulse */
	private long lastPulseTime;
	private int dragX;
	private int dragY;
	private String locationName;
	private int labelX;
	private int labelY;
	/** Current mascot - type of popup window */
	private Mascot popup=null;

	public MapScreen(GameApp context,DiamondGame game) {
		super(context,context.screenWidth,context.screenHeight);
		this.game=game;
		this.mapImage=GameEngine.loadImage("map");
		this.mapIndicator=GameEngine.loadImage("mapInd");
		this.mapPinImage=GameEngine.loadImage("mapArr");
		this.buttonImage=GameEngine.loadImage("gameButton");
		this.buttonWidth=buttonImage.bitmap.getWidth();
		this.buttonHeight=buttonImage.bitmap.getHeight();
		// The image is three equal slices: left cap, repeatable middle, right cap.
		this.buttonCap=buttonWidth/3; // The caps have fixed widths and the middle band grows as required
		// 280 pixels of padding around the text give room for both caps.
		this.goButtonWidth=game.softKeyLeft.stringWidth("Go!")+280;
		this.saveButtonWidth=game.softKeyLeft.stringWidth("Save game")+280;
		goHitArea=new int[] {
				width-goButtonWidth-10,height-buttonHeight-10,width,height
		};
		saveHitArea=new int[] {
				0,height-buttonHeight-10,saveButtonWidth+10,height
		};
				
		mapWidth=this.mapImage.bitmap.getWidth();
		mapHeight=this.mapImage.bitmap.getHeight();
		scroll=new int[2];
		mapCenter=PhoneLayout.CELL_POSITIONS[LevelProgress.getLevelIndex()];
		// The current level point is put into the screen center
		scroll[0]=(width/2)-(mapCenter[0]);
		scroll[1]=(height/2)-(mapCenter[1]);
		clampScroll();
		lastPulseTime=context.game.getPlayTime();
		locationName=LevelProgress.getLevelName();
		final int lw=game.softKeyRight.stringWidth(locationName);
		labelX=(mapCenter[0]-(lw/2)); // Label centered over the point
		// The label is kept inside the map width, 1 pixel from either edge.
		if (labelX<0) { // Not on the map
			labelX=1;
		} else if (labelX+lw>mapWidth) { // Not on the map
			labelX=(mapWidth-1)-lw;
		}
		
		labelY=mapCenter[1]-(mapPinImage.bitmap.getHeight()/2);

		if (!DiamondGame.popupShown[0]) {
			popup=new Mascot(context,this.width-(this.width/3<<1),this.height/3<<1,this.width/3<<1,this.height/3-this.height/20,new Integer(0), game.softKeyLeft);
		}
	}


	/** Draws a button at the bottom of the screen. 
	 * @param bandPosition Left coordinate of the button.
	 * @param text Label, centered in the button
	 * @param bandWidth Width of the button. */
	private void drawButton(int bandPosition,String text,int bandWidth) {
		final int buttonCap=this.buttonCap;
    	canvas.drawBitmapTransformed(buttonImage, 0, 0, buttonCap, buttonHeight, 0, bandPosition, height-buttonHeight, 20);
    	// The middle slice repeats from one cap width to the right cap. The last repeat may run
    	// under the right cap, which is drawn afterwards over it.
    	for (int cnt2=buttonCap;cnt2<bandWidth-buttonCap;cnt2+=buttonCap) {
    		canvas.drawBitmapTransformed(buttonImage, buttonCap, 0, buttonCap, buttonHeight, 0, bandPosition+cnt2, height-buttonHeight, 20);
    	}
    	canvas.drawBitmapTransformed(buttonImage, buttonCap<<1, 0, buttonCap, buttonHeight, 0, bandPosition+bandWidth-buttonCap, height-buttonHeight, 20);
    	game.softKeyLeft.drawText(canvas,text, bandPosition+(bandWidth/2),height-(buttonHeight-game.softKeyLeft.height>>1)-game.softKeyLeft.height,2);
	}
	/** Clamps map moving to leave no space on the screen edges */
	private void clampScroll() {
		if(scroll[0]>0) scroll[0]=0;
		if(scroll[1]>0) scroll[1]=0;
		// This assumes the map is at least as large as the screen. If it is smaller, this rule
		// overrides the one above and scroll turns positive.
		if(scroll[0]<width-mapWidth) scroll[0]=width-mapWidth;
		if(scroll[1]<height-mapHeight) scroll[1]=height-mapHeight;
	}
	

	/** Saving is possible unless it is disabled or the stage is special. */
	private static boolean canSave() {
		return !DiamondGame.saveDisabled&&!LevelProgress.isSpecialStage();
	}
	@Override
	/** Code 10: when confirmed, a new game is started and dialog 22 shown. */
	public final void onFocusChange(int er,boolean hasFocus) {
		switch (er) {
		case 10:
			if (hasFocus) {
				DiamondGame.startNewGame(null);
				try {
					game.saveRecord("DIA2MYD");
				} catch (GameException e) {}
				LevelProgress.save(game);
				game.closeDialog();
				game.showDialog(22,null);
			} else {
				game.closeDialog();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public final void setPaused(boolean isPaused) {
		onFocusChange(DiamondGame.lastKeyCode,isPaused);
	}
	
	@Override
	public final boolean update() {
		// Drawn only while the screen is dirty and the flag is set, so the save dialog appears
		// once per map visit.
		if (dirty&&game.needsRedraw&&canSave()) {
			game.needsRedraw=false;
			game.showDialogAsync(21,null);
		}

		pushState(); // Map and level labels are drawn in map space


		canvas.translate(scroll[0], scroll[1]);
		canvas.drawBitmapAligned(mapImage, 0, 0, 20);
		//Draws marks of reached levels
		for(int i=0;i<=LevelProgress.getLevelIndex();i++) {
			canvas.drawBitmapAligned(mapIndicator, PhoneLayout.CELL_POSITIONS[i][0], PhoneLayout.CELL_POSITIONS[i][1], 3);
		}
		
		if (popup==null) {
		//Pulsing pin
		int actualTime=(int)(time-lastPulseTime);
		final int btime = 1000; // Pulse period
		if(actualTime>=btime) {
			lastPulseTime=time;
			actualTime=0;
		}
		// Table index falls 255..0 over one period. The 1024-scaled value times 40 gives 0..40,
		// folded above 20 into a triangle wave, so the pin bobs up to 20 pixels.
		int pulse=DiamondGame.linearTable[((btime-actualTime)*255)/btime]*40>>10;
		if(pulse>20)
			pulse=40-pulse;
		canvas.drawBitmapAligned(mapPinImage, mapCenter[0], labelY-pulse, 33);
		game.softKeyRight.drawText(canvas, locationName, labelX, labelY-pulse-mapPinImage.bitmap.getHeight()-game.softKeyRight.height-2,0); // 2px between pin and label 

		
		popState(); // Buttons are drawn in screen space
    	
		drawButton(width-goButtonWidth, "Go!", goButtonWidth);
		if (canSave()) {
			drawButton(0, "Save game", saveButtonWidth);
		}
		} else {
			popState();
			popup.visible=true;
			try {
				popup.animate(canvas,time);
			} catch (Exception e) {}
			if (popup.isClosed()) {
				popup.clearSaved();
				popup=null;
			}
		}
	    return false;
	}


	@Override
	public final boolean onPointer(final int eventType,final int x,final int y) {
		if (popup!=null) {
			popup.onPointer(eventType, x-popup.offsetX, y-popup.offsetY);
		} else {
			switch (eventType) {
			case 0: // Touch down
				this.dragX=x; // We save this so we can shift actual coordinate later
				this.dragY=y;
				break;
			case 1: // Drag scrolls the map unless it is over the go button
				// Drags that start or move over the go button don't scroll the map, so a tap on it
				// stays a tap.
				if (!DiamondGame.isInsideRect(goHitArea, x, y)) {
					scroll[0]+=x-this.dragX;
					scroll[1]+=y-this.dragY;
					this.dragX=x;
					this.dragY=y;
					this.clampScroll();
				}
				break;
			case 2: // Touch up
				// Go is checked first, so it takes priority where the hit areas could overlap.
				if (DiamondGame.isInsideRect(goHitArea, x, y)) {
					context.pendingCommand=3;
					game.changeState(101);
				} else if (MapScreen.canSave()&&DiamondGame.isInsideRect(saveHitArea, x, y)) {
					game.showDialog(21,null);
				}
				break;
			}
		}
		// False is always returned, even when the popup consumed the event.
		return false;
	}
	
	/** Overwritten from Actor and adds updating own visual elements. */
	@Override
	public final boolean handleEvent(Object event) {
		boolean r=super.handleEvent(event);
		
					if (event==PagedTextScreen.PAGE_CHANGED||event==PagedTextScreen.PAGE_END) {
						r=false;
					} else if (event==PagedTextScreen.CLOSE_REQUEST) { // The popup was shown, remember it
						DiamondGame.popupShown[0]=true;
						try {
							game.saveRecord("DIA2MYD");
						} catch (GameException e) {}
						
						popup.startExit();
						r=false;
					}
					
		return r;
	}

	@Override
	public final void clearSaved(){
		buttonImage=null;
		mapPinImage=null;
		mapIndicator=null;
		mapImage=null;
		mapCenter=null;
		scroll=null;
		goHitArea=null;
		saveHitArea=null;
		locationName=null;
		game=null;
		
		popup=null;
		
		super.clearSaved();
		System.gc();
	}
	
	@Override
	public final void onEvent(Object event) {
		if (game.dialog!=null) {
			int i=game.dialog.selectedIndex();
			switch (game.dialog.type) {
			case 21:
				if (i==0) {
					game.setError(10);
				} else {
					game.closeDialog();
				}
				break;
			case 22:
				game.closeDialog();
				break;
			}
		}
	}

}
