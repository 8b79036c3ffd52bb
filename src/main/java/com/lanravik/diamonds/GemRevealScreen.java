package com.lanravik.diamonds;

import android.content.Intent;
import android.net.Uri;

/**
 * Shows the newly collected gem flying into the light of the finished level on the key picture,
 * followed by the tutorial popups. In the last level the final map is revealed as well.
 */
public final class GemRevealScreen extends Actor {
	/** Animation state */
	private int animState=0;
	/** Main game object */
	private DiamondGame game;
	/** Progress of the darkened intro picture, the intro ends at 1000 */
	private int fadeProgress=15;
	/** Start time of actual animation state */
	private long stateStartTime=-1;
	/** Current angle for gem movement around the light */
	private double angle=0;
	/** Continue moving clock or counterclockwise? */
	private boolean clockwise=true;
	/** Angle step for gem movement - increases in time */
	private float angleStep=0.05f;
	/** Current radius of the circle the gem moves on */
	private float currentRadius;
	/** Initial radius of the circle */
	private float initialRadius;
	/** Key picture composed with the lights of finished levels and the collected gems */
	private BitmapWrapper keyImage;
	/** Light drawn over a finished level */
	private BitmapWrapper keyLightImage;
	/** Sparkle animation frames of the flying gem */
	private BitmapWrapper[] finalFrames;
	/** Pixels of the collected key gem - only in stage 14 */
	private int[] gemPixels;
	private int gemWidth;
	private int gemHeight;
	/** Width of the key light - to be centered */
	private int lightWidth;
	/** Height of the key light - to be centered */
	private int lightHeight;
	/** Screen position where the sparkle is drawn (centered on it) */
	private int[] gemPosition;
	/** Center of the light of the current level, the gem circles around it */
	private int[] gemCenter;
	/** Current mascot - type of popup window */
	private Mascot popup;
	/** Key picture with nearly transparent alpha, shown at the beginning. After that we set this to null. */
	private BitmapWrapper darkenedImage;
	/** Pixels of the final map picture (last level only) */
	private int[] backdropPixels;
	private int backdropWidth;
	private int backdropHeight;
	/** Current scaled picture of the growing image and its size */
	private int flashHeight;
	private int flashWidth;
	private int[] flashPixels;
	/** Last used percentage of the growing image */
	private int lastScalePercent=0;
	/** Number of shown characters of the coordinate labels */
	private int rightProgress;
	private int leftProgress;
	/** Coordinate label positions */
	private int[] rightLabelPos;
	private int[] leftLabelPos;
	/** Last time of progress tick */
	private long lastProgressTick;
	/** Sparkle animation timing */
	private long lastFrameTime;
	private int frameIndex;
	/** End time of the current waiting period */
	private long deadline;
	/** Group of 15 lights the sparkles run over in the last level */
	private int chainStage=0;
	
	public GemRevealScreen(GameApp context,DiamondGame game,int cx,int cy) {
		super(context,context.screenWidth,context.screenHeight);
		this.game=game;
		BitmapWrapper spriteImage;

		if (LevelProgress.getLevelIndex()==89) {
			// In the last level, we prepare the coordinate labels and the final map
		    leftLabelPos=new int[2];
		    rightLabelPos=new int[2];
		    leftLabelPos[1]=710;
		    // Shift binds weaker than minus, so this is (width - text width) / 2, which centers
		    // the label horizontally.
		    leftLabelPos[0]=this.width-game.softKeyRight.stringWidth("38 53 27 N")>>1;
		    // The second label sits one font height plus 20% of it below the first one.
		    rightLabelPos[1]=710+game.softKeyRight.height+(game.softKeyRight.height*20/100);
		    rightLabelPos[0]=this.width-game.softKeyRight.stringWidth("5 51 54 E")>>1;
			spriteImage=DiamondGame.loadImage("atl");
			backdropWidth=spriteImage.bitmap.getWidth();
			backdropHeight=spriteImage.bitmap.getHeight();
			backdropPixels=new int[backdropWidth*backdropHeight];
			spriteImage.getPixels(backdropPixels, backdropWidth, backdropWidth, backdropHeight);
		}
		
		keyImage=DiamondGame.loadImage("key");
		keyLightImage=DiamondGame.loadImage("keyLight");
		
		BitmapWrapper[] keyGemImages=GemSprite.loadFrames("keyGems", 6);

		if (LevelProgress.stage==14) {
			// We load gem sprite and convert it (once) to pixel array
			BitmapWrapper image=keyGemImages[LevelProgress.world];
			gemWidth=image.bitmap.getWidth();
			gemHeight=image.bitmap.getHeight();
			gemPixels=new int[gemWidth*gemHeight];
			image.getPixels(gemPixels, gemWidth, gemWidth, gemHeight);
		}
		
		// Composing the key window completely, after that we only draw this image instead of multiple pictures
		BitmapWrapper dest=BitmapWrapper.create(keyImage.bitmap.getWidth(),keyImage.bitmap.getHeight());
		DrawContext g=dest.getCanvasDrawer();
		g.drawBitmapAligned(keyImage, 0, 0, 20);
		int i=LevelProgress.getLevelIndex();
		// Index i is the current level, so lights 0..i-1 are composed here. The current light is
		// drawn separately in drawKeyGems once the gem arrives.
		for (int cnt=0;cnt<i;cnt++) { // Lights of finished levels, not the current one
			g.drawBitmapAligned(keyLightImage, PhoneLayout.DIAMOND_POSITIONS[cnt][0], PhoneLayout.DIAMOND_POSITIONS[cnt][1], 20);
		}
		for (int cnt=0;cnt<LevelProgress.world;cnt++) { // Gems collected so far
			g.drawBitmapAligned(keyGemImages[cnt],PhoneLayout.BUTTON_POSITIONS[cnt][0], PhoneLayout.BUTTON_POSITIONS[cnt][1], 20);
		}
		keyImage=dest; // Replace source with dest
		System.gc();
		
		// New darkened image with same dimensions
		dest=keyImage;
		int realw=dest.bitmap.getWidth();
		int realh=dest.bitmap.getHeight();
		int pixels[]=new int[realw*realh];
		dest.getPixels(pixels, realw, realw, realh);
		for (int cnt=0;cnt<pixels.length;cnt++) {
			pixels[cnt]=pixels[cnt]&0xFFFFFF; // Keep the color
			// Bit 0xF000000 sets only the low nibble of the alpha byte, so every pixel gets alpha
			// 0x0F while RGB is kept from the line above.
			pixels[cnt]|=0xF000000; // Nearly transparent alpha
		}
		darkenedImage=BitmapWrapper.createFromPixels(pixels,realw,realh);

		finalFrames=GemSprite.loadFrames("gFinal", 8);
		
		gemPosition=new int[2];
		// Moves the given cell position by half the sparkle frame minus half the frame's overflow
		// beyond GemSprite.cellSize. With a frame of 100 and a cell of 60 that adds 50-20 = 30.
		gemPosition[0]=cx+(finalFrames[0].bitmap.getWidth()/2-(finalFrames[0].bitmap.getWidth()-GemSprite.cellSize)/2);
		gemPosition[1]=finalFrames[0].bitmap.getHeight()/2-(finalFrames[0].bitmap.getHeight()-GemSprite.cellSize)/2+cy;
	
		// This is a copy, so adding the half light size below leaves the shared PhoneLayout table
		// unchanged.
		gemCenter=new int[PhoneLayout.DIAMOND_POSITIONS[i].length];
		System.arraycopy(PhoneLayout.DIAMOND_POSITIONS[i], 0, gemCenter, 0, PhoneLayout.DIAMOND_POSITIONS[i].length);
		lightWidth=keyLightImage.bitmap.getWidth(); // Then we move everything into the center of light
		lightHeight=keyLightImage.bitmap.getHeight();
		gemCenter[0]+=lightWidth/2;
		gemCenter[1]+=lightHeight/2;
		
		//Actual radius and angle
		int tmpx=(gemPosition[0]-gemCenter[0]);
		int tmpy=(gemPosition[1]-gemCenter[1]);
		currentRadius=(float)Math.sqrt(tmpx*tmpx+tmpy*tmpy);
		initialRadius=currentRadius;
		//Angle
		tmpx=gemPosition[0]-gemCenter[0];
		tmpy=-(gemPosition[1]-gemCenter[1]);
		final float r=currentRadius;
		int absX=Math.abs(tmpx);
		int absY=Math.abs(tmpy);
		// The angle is built per quadrant from the ratio of one offset to the radius, since
		// MathUtils.arcSin takes a ratio. An offset of exactly zero on either axis is handled
		// without calling it.
		if (tmpy<0) {
			if (tmpx==0) {
				angle=1.5707963267948966; // pi/2
			} else if (tmpx<0) {
				angle=1.5707963267948966+MathUtils.arcSin(absX/r);
			} else {
				angle=MathUtils.arcSin(absY/r);
			}
		} else if (tmpy==0) {
			if (tmpx>0) {
				angle=0;
			} else {
				angle=3.141592653589793;
			}
		} else {
			if (tmpx==0) {
				angle=4.71238898038469; // 3*pi/2
			} else if (tmpx<0) {
				angle=3.141592653589793+MathUtils.arcSin(absY/r);
			} else {
				angle=4.71238898038469+MathUtils.arcSin(absX/r);
			}
		}

		//Direction
		if(gemPosition[0]<this.width>>1) {
			clockwise=false;
		}
	}
	
	/** Shows new popup window on top of this screen. */
	private void showPopup(int stage) {
		// Popup takes the lower two thirds of the width and is placed in the bottom third of the
		// screen, shortened by a twentieth of the height.
		popup=new Mascot(context,width-(width/3<<1),height/3<<1,width/3<<1,height/3-height/20,new Integer(stage),game.softKeyLeft);
	}
	
	/** Finishes level - after the last level jumps to state 3.
	 * @param isStandard true = asks with dialog 28 first unless that was already confirmed
	 */
	private void finishLevel(boolean isStandard) {
		// The first normal finish asks dialog 28. Its answer calls finishLevel(false), which then
		// advances without asking.
		if (isStandard&&!DiamondGame.saveAfterLevel) {
			game.dialog=null;
			game.showDialog(28,null);
		} else {
			// The index must be read before advance() changes it, because the last-level check
			// depends on it.
			int oldLevel=LevelProgress.getLevelIndex();
			// This is set before advancing, and no case handles 6, so the screen draws nothing
			// further while the state changes.
			animState=6;

			LevelProgress.advance(game);
			game.closeDialog();

			game.resetTimers();
			if (oldLevel==89) {
				DiamondGame.finishCount++;
				try {
					game.saveRecord("DIA2MYD");
				} catch (GameException e) {}
				game.changeState(3);
			} else {
				game.needsRedraw=true;
				game.activity.showInterstitial(); // An interstitial on the way back to the map
				game.changeState(102);
			}
		}
	}
	
	private void drawKeyGems() {
		canvas.drawBitmapAligned(keyImage, 0, 0, 20);
		canvas.drawBitmapAligned(keyLightImage, gemCenter[0], gemCenter[1], 3);
	}
	
	private void drawSparkle() {
		final int delay=35;
		if (time-lastFrameTime>delay) {
			lastFrameTime=time;
			frameIndex++;
			// Wraps after 15 steps. State 2 relies on frameIndex returning to 0 to detect the end
			// of a sparkle cycle.
			if (frameIndex>=15) { // Last frame of animation
				frameIndex=0; // Returns to the beginning and continues to repeat
			}
		}
		canvas.drawBitmapAligned(finalFrames[GemSprite.finalSequence[frameIndex]], gemPosition[0], gemPosition[1], 3);
	}
	
	/** Shows the level finished dialog */
	private void notifyComplete() {
		game.showDialogAsync(1,null);
	}
	@Override
	public final boolean update() {
		boolean drawn=false;
		if (dirty) {
			
			switch (animState) {
			case 0: // Darkened key picture with the sparkle until the intro progress is complete
				canvas.drawBitmapAligned(darkenedImage, 0, 0, 20);
				drawSparkle();
				// With a start of 15 and steps of 15, the intro lasts 66 updates before reaching
				// 1000.
				fadeProgress+=15;
				if (fadeProgress>=1000) {
					darkenedImage=null;
					stateStartTime=time;
					animState=1;
				}
				break;
			case 1: // For 4 seconds the gem spirals into the light of the current level
				canvas.drawBitmapAligned(keyImage, 0, 0, 20);
				if (time-stateStartTime>=4000) {
					animState=2;
					drawKeyGems();
				} else {
					int position=(int)(time-stateStartTime);
					// The radius shrinks along the ease table
					currentRadius=initialRadius*DiamondGame.quarticTable[255-(position<<8)/4000];
					currentRadius=((int)currentRadius)>>10;
					// Angle step grows slowly from 0.07 radians
					angleStep=0.07f + 1.0f*(position*50/4000)/1000;
					if(clockwise) { // Clockwise
						angle+=angleStep;
						// Wrapping keeps angle within 0..2pi in either direction.
						if(angle>6.283185307179586) {
							angle=0;
						}
					} else { // Counterclockwise
						angle-=angleStep;
						if(angle<0) {
							angle=6.283185307179586;
						}
					}
					//New position
					gemPosition[0]=(int)(gemCenter[0]+currentRadius*Math.cos(angle));
					gemPosition[1]=(int)(gemCenter[1]+currentRadius*Math.sin(angle));
				}
				drawSparkle();
				break;
			case 2: // The sparkle animation runs to its end
				drawSparkle();
				if (frameIndex==0) {
					animState=3;
					deadline=time+1000;
				}
				break;
			case 3: // After one second: gem growing in stage 14, otherwise popup or level finished
				drawKeyGems();
				
				if (popup==null) {
					// The difference is used instead of comparing times directly, so this is true
					// once the one second from state 2 has passed.
					if ((deadline-time)<=0) {
						if (LevelProgress.stage==14) {
							animState=4;
							deadline=time+1500;
						}
						else {
							if (!DiamondGame.popupShown[3])
								showPopup(3);
							else
								notifyComplete();
						}
					}
				}
				break;
			case 4: // The collected key gem grows to full size at its place
				drawKeyGems();
				
				if ((deadline-time)<=0) {
					animState=5;
					deadline=time+1000;
					canvas.drawPixels(gemPixels, 0, gemWidth, PhoneLayout.BUTTON_POSITIONS[LevelProgress.world][0],PhoneLayout.BUTTON_POSITIONS[LevelProgress.world][1], gemWidth, gemHeight);
				}  else {
					int tmpIndex=(int)(deadline-time);
					// Remaining time 1500..0 maps to table index 0..255, and /10 turns the
					// 1024-scaled value into a rough percentage for scaling.
					tmpIndex=DiamondGame.quarticTable[255-(tmpIndex*255)/1500]; 
					tmpIndex=tmpIndex/10;
					// The scaled image is recalculated only when the percentage changes
					if(tmpIndex!=lastScalePercent) {
						lastScalePercent=tmpIndex;

						// At 100% or more the original pixels are used, at their own size.
						if(lastScalePercent>=100) {
							flashPixels=gemPixels;
							flashWidth=gemWidth;
							flashHeight=gemHeight;
						}
						else {
							int ii=lastScalePercent;
							flashWidth=DiamondGame.percentOf(ii, gemWidth);
							flashHeight=DiamondGame.percentOf(ii, gemHeight);
							flashPixels=DiamondGame.scaleArray(gemPixels,gemWidth,gemHeight,ii,flashWidth,flashHeight);
						}
					}
					if(flashWidth>0&&flashHeight>0)
						canvas.drawPixels(flashPixels,0,flashWidth,PhoneLayout.BUTTON_POSITIONS[LevelProgress.world][0]+((gemWidth-flashWidth)>>1), PhoneLayout.BUTTON_POSITIONS[LevelProgress.world][1]+((gemHeight-flashHeight)>>1),flashWidth,flashHeight);
				}
				break;
			case 5: // The gem is at its place, tutorial popups follow
				drawKeyGems();
				canvas.drawPixels(gemPixels, 0, gemWidth, PhoneLayout.BUTTON_POSITIONS[LevelProgress.world][0],PhoneLayout.BUTTON_POSITIONS[LevelProgress.world][1], gemWidth, gemHeight);
				if (popup==null) {
					if ((deadline-time)<=0) {
						if (LevelProgress.getLevelIndex()==14&&!DiamondGame.popupShown[16]) {
							showPopup(16);
						} else if (LevelProgress.getLevelIndex()==29&&!DiamondGame.popupShown[19]) {
							showPopup(19);
						} else if (LevelProgress.getLevelIndex()==44&&!DiamondGame.popupShown[23]) {
							showPopup(23);
						} else if (LevelProgress.getLevelIndex()==59&&!DiamondGame.popupShown[28]) {
							showPopup(28);
						} else {
							notifyComplete();
						}
					}
					// This runs even right after another popup was created above, so in the last
					// level popup 31 replaces it.
					if (LevelProgress.getLevelIndex()==89) { // All levels completed message in last level
						showPopup(31);
					}
				}
				
				break;
			case 7: // Last level - sparkles run over the lights, the coordinates appear and the final map grows
				drawKeyGems();
				canvas.drawPixels(gemPixels, 0, gemWidth, PhoneLayout.BUTTON_POSITIONS[LevelProgress.world][0],PhoneLayout.BUTTON_POSITIONS[LevelProgress.world][1], gemWidth, gemHeight);
				final int delay=35;
				if (time-lastFrameTime>delay) {
					lastFrameTime=time;
					frameIndex++;
					if (frameIndex>=15) { // Last frame of animation
						// Next group of lights
						frameIndex=0;
						chainStage++;
						// The value saturates at 6, which stops the light chain after six groups
						// of 15, covering lights 0..89.
						if (chainStage>5) {
							chainStage=6;
						}
					}
				}
				if (chainStage<6) {
					for (int cnt=chainStage*15;cnt<(chainStage+1)*15;cnt++) {
						canvas.drawBitmapAligned(finalFrames[GemSprite.finalSequence[frameIndex]], PhoneLayout.DIAMOND_POSITIONS[cnt][0]+lightWidth/2, PhoneLayout.DIAMOND_POSITIONS[cnt][1]+lightHeight/2, 3);
					}
				}
				
				// Characters are revealed every 70 ms. The left label starts after the first
				// group, the right one after the third.
				if ((leftProgress<10||rightProgress<9)&&time-lastProgressTick>70) {
					if(chainStage>0) {
						leftProgress++;
						if(leftProgress>10) {
							leftProgress=10;
						}
					}
					if(chainStage>2) {
						rightProgress++;
						if(rightProgress>9) {
							rightProgress=9;
						}
					}
					lastProgressTick=time;
				}
				game.softKeyRight.drawTextPart(canvas, "38 53 27 N", leftLabelPos[0], leftLabelPos[1],0,leftProgress);
				game.softKeyRight.drawTextPart(canvas, "5 51 54 E", rightLabelPos[0], rightLabelPos[1],0,rightProgress);
				// This is reset on every frame of group 4, so the grow timer starts only at the
				// first frame with chainStage 6.
				if(chainStage==4) {
					deadline=-1; // Timer starts when the sparkles end
					lastScalePercent=-1;
				}
				if (chainStage>5) { // The final map grows to full size, then popup 32 is shown
					if(lastScalePercent<100) {
						if (deadline==-1)
							deadline=time+1500;
						int tmpIndex=(int)(deadline-time);
						// The value is clamped at zero so that late frames still produce table
						// index 255.
						final int remaining=Math.max(tmpIndex, 0);
						tmpIndex=DiamondGame.quarticTable[255-(remaining*255)/1500]; 
						tmpIndex=tmpIndex/10;
						// The scaled image is recalculated only when the percentage changes
						if(tmpIndex!=lastScalePercent) {
							lastScalePercent=tmpIndex;

							if(lastScalePercent>=100) {
								flashPixels=backdropPixels;
								flashWidth=backdropWidth;
								flashHeight=backdropHeight;
								// This runs only once, because lastScalePercent then stays at 100 or
								// more and the block above is skipped.
								showPopup(32);
							}
							else {
								int ii=lastScalePercent;
								flashWidth=DiamondGame.percentOf(ii, backdropWidth);
								flashHeight=DiamondGame.percentOf(ii, backdropHeight);
								flashPixels=DiamondGame.scaleArray(backdropPixels,backdropWidth,backdropHeight,ii,flashWidth,flashHeight);
							}
						}
					}
					if(flashWidth>0&&flashHeight>0) {
						canvas.drawPixels(flashPixels,0,flashWidth,PhoneLayout.SCORE_POS[0]+((backdropWidth-flashWidth)>>1)-backdropWidth/2, PhoneLayout.SCORE_POS[1]+((backdropHeight-flashHeight)>>1)-backdropHeight/2,flashWidth,flashHeight);
					}
				}

				break;
			}
			// Popup window is drawn above everything
			if (popup!=null) {
				popup.visible=true;
				try {
					popup.animate(canvas,time);
				} catch (Exception e) {}
				if (popup.isClosed()) {
					int ii=popup.stage;
					popup.clearSaved();
					popup=null;
					// Closing popup 31 starts the last-level finale. Any other popup continues to
					// the level-finished dialog.
					if (ii==31) {
						animState=7;
						lastFrameTime=time;
						frameIndex=0;
					} else {
						notifyComplete();
					}
				}
			}
			drawn=true;
		}
		return drawn;
	}

	/** Passes touches to the popup, if there is one. */
	@Override
	public final boolean onPointer(final int eventType,final int x, final int y) {
		// Touch coordinates are converted to popup-local coordinates. Without a popup the touch is
		// ignored.
		return popup!=null?popup.onPointer(eventType, x-popup.offsetX, y-popup.offsetY):false;
	}


	/** Overwritten from Actor and adds updating own visual elements. */
	@Override
	public final boolean handleEvent(Object event) {
		boolean r=super.handleEvent(event);

					if (event==PagedTextScreen.CLOSE_REQUEST) {
						popup.startExit();
						// A popup is recorded as seen only the first time, and the save happens
						// only when the flag changes.
						if (!DiamondGame.popupShown[popup.stage]) {
							DiamondGame.popupShown[popup.stage]=true;
							try {
								game.saveRecord("DIA2MYD");
							} catch (GameException e) {}
						}
						r=false;
					}
		
		return r;
	}


	@Override
	public final void clearSaved() {
		
		keyLightImage=null;
		darkenedImage=null;
		keyImage=null;
		gemPosition=null;
		finalFrames=null;
		gemCenter=null;
		gemPixels=null;
		rightLabelPos=null;
		leftLabelPos=null;
		backdropPixels=null;
		game=null;
		
		popup=null;
		
		super.clearSaved();
		System.gc();
	}
	@Override
	public final void onEvent(Object event) {
		if (context.isMenuShown()) {
			int choice=game.dialog.selectedIndex();
			switch (game.dialog.type) {
			case 1:
				if (choice==0) {
					finishLevel(true);
				}
				break;
			case 28: // Confirmed: the store page of the game is opened
				if (choice==0) {
					DiamondGame app=game;
					if (app.activity!=null) {
						String packageName=app.activity.getPackageName();
						Intent intent=new Intent("android.intent.action.VIEW",
								Uri.parse("market://details?id="+packageName));
						// This is FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP (0x10000000 |
						// 0x08000000).
						intent.setFlags(402653184);
						try {
							app.activity.startActivity(intent);
						} catch (Exception e) {
							// No market app - fall back to the web store
							Intent intent2=new Intent("android.intent.action.VIEW",
									Uri.parse("http://play.google.com/store/apps/details?id="+packageName));
							intent2.setFlags(402653184);
							try {
								app.activity.startActivity(intent2);
							} catch (Exception e1) {}
						}
					}
					DiamondGame.saveAfterLevel=true;
					game.trySaveRecord("DIA2MYD");
				}
				// Runs whatever the answer was. Since saveAfterLevel is true after a confirmation,
				// later levels skip the dialog.
				finishLevel(false);
				break;
			}
		}
	}
}
