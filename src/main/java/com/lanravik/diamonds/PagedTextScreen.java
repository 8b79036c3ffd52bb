/*
 * Shows a list of text pages one at a time, in a text area above a footer that holds arrow buttons
 * and a page label. update applies the page and phase that the input handlers request through
 * requestedPage and nextPhase. Phase 1 types a newly reached page out one character per
 * scrollInterval and scrolls to keep the newest line visible; phase 2 shows the page whole and
 * lets the user scroll by dragging or with keys. Scroll state is shared between update and the
 * input handlers under viewLock. Moving past the last page, or tapping the frame, posts
 * CLOSE_REQUEST once, while PAGE_CHANGED and PAGE_END report page turns and finished typing to the
 * game's queue.
 */
package com.lanravik.diamonds;

// Shows text pages one at a time in a scrollable area. A page reached for the first time is typed out
// character by character; arrow buttons and keys move between pages.
public abstract class PagedTextScreen extends Actor
{
    /**
     * Markers posted with 17 to the game's queue and recognized by identity: CLOSE_REQUEST when
     * the screen asks to close, PAGE_CHANGED after a page turn, and PAGE_END when a page stops
     * typing.
     */
    public static final Object CLOSE_REQUEST=new Object();
    public static final Object PAGE_CHANGED=new Object();
    public static final Object PAGE_END=new Object();

    /**
     * Margin in pixels around the text area; SCROLLBAR_SIZE is the width kept free to the right of
     * the text, where the scroll bar is drawn.
     */
    private static final int PADDING=15;
    private static final int SCROLLBAR_SIZE=18;
    /**
     * Phase values: 1 while a page is being typed out, 2 once it is fully shown. Phase 0 lasts
     * only until the first update.
     */
    private static final int PAGE_PROMPT_1=1, PAGE_PROMPT_2=2;

    /**
     * Height of the button strip under the text area; the constructor reads it right after
     * loadPages, so it has to be set there to take effect.
     */
    public int footerHeight;

    public BitmapWrapper frame;
    public int frameX, frameY;
    /**
     * Anchor bits for the frame: bit 8 moves frameX left by the frame width, and bit 0x20 moves
     * frameY up by its height. The default 20 sets neither bit, so frameX and frameY are the top
     * left corner.
     */
    public int anchor=20;
    private int frameW, frameH;
    
    /**
     * scrollInterval is the delay between two typed characters, in the same units as time.
     */
    public int scrollBarColor, scrollTrackColor, scrollInterval=100;
    /**
     * Number of characters typed so far on the current page; nextScrollTime is when the next one
     * is due.
     */
    private int scrollSteps;
    private long nextScrollTime;
    public volatile int currentPage;
    public BitmapWrapper arrowImage;
    private boolean frameEnabled=true;
    public BitmapWrapper overlay;
    public int overlayX, overlayY;
    private int spriteIndex;
    /**
     * One entry per sprite in pageImages: the x and y offset from the overlay, then how long that
     * sprite stays shown.
     */
    public int[][] pageEffects;
    private long nextFlipTime;
    private String pageLabel;
    public BitmapWrapper[] pageImages;
    public String[] pageTexts;

    public int bgColor;
    /**
     * Per-page flags: noNextFlags hides the next arrow and blocks forward moves by arrow, text tap
     * or key, and noPrevFlags does the same backwards. null allows every move.
     */
    public boolean[] noNextFlags;
    public boolean[] noPrevFlags;
    
    /**
     * Highest page index shown so far; only pages beyond it are typed out.
     */
    private int maxPageReached;
    private int textHeight, scrollOffset;

    private WrappedTextLayer textLayer;

    private boolean closing, scrollable, keyHeld;
    /**
     * Written by the input handlers as requests and applied by update: requestedPage is the page
     * to show and nextPhase the phase to enter.
     */
    volatile private int phase, nextPhase, requestedPage;
    /**
     * Pointer y from the previous event, used to measure drag scrolling.
     */
    private int lastY;
    
    private final int viewWidth, viewHeight, textWidth, textAreaHeight;
    private final int footerY;
    private final int arrowW, arrowH, arrowY, arrowRightX;
    private int touchAction, dragStartX, dragStartY;
    
    /**
     * Screen position; update compares the array by reference, so a move takes effect only when a
     * new array is assigned to pos.
     */
    private volatile int[] pos, lastPos;

    /**
     * viewLock guards scrollOffset, scrollable and textHeight; flagLock guards closing.
     */
    private Object viewLock=new Object(), flagLock=new Object();

    private Font font;

    /**
     * loadPages runs first and must set frame, because frameEnabled starts true, along with
     * arrowImage and pageTexts, since the code below reads them at once. Example with width 240,
     * height 320 and footerHeight 40: textWidth is 207, textAreaHeight 250 and footerY 265, and
     * arrowY centres the arrow vertically in the footer.
     */
    public PagedTextScreen( GameApp display, int x, int y, int width, int height, Object pages, Font font )
    {
        super( display, x, y, width, height );

        pos=new int[] { x, y };
        lastPos=pos;

        this.font=font;
        spriteIndex = -1;

        loadPages(pages);
        if (frameEnabled)
        {
            frameW=frame.bitmap.getWidth();
            frameH=frame.bitmap.getHeight();

            if ((anchor&8)!=0) frameX-=frameW;
            if ((anchor&0x20)!=0) frameY-=frameH;
        }

        viewWidth=width;
        viewHeight=height;
        textWidth=width-PADDING-SCROLLBAR_SIZE;
        textAreaHeight=height-PADDING-PADDING-footerHeight;
        footerY=textAreaHeight+PADDING;

        arrowW=arrowImage.bitmap.getWidth();
        arrowH=arrowImage.bitmap.getHeight();
        arrowY=footerY+((footerHeight-arrowH)>>1);
        arrowRightX=PADDING+textWidth-arrowW-PADDING;

        showPage(0); // Wrap the text defined by this page onscreen.
        // The first page starts hidden; phase 0 with nextPhase 1 makes the first update start
        // typing it.
        textLayer.setVisibleChars(0);
        
        scrollable=false;
        phase=0;
        nextPhase=PAGE_PROMPT_1;
    }

    abstract public void loadPages(Object pages);
    
    /**
     * Replaces the text layer with one for the given page, resets the scroll to the top and, with
     * more than one page, sets a label such as 2 / 5. The new layer starts with all characters
     * visible, so callers that type the page out hide them afterwards.
     */
    private final void showPage(int index)
    {
        WrappedTextLayer oldLayer;

        oldLayer=textLayer;

        textLayer=new WrappedTextLayer(context, PADDING, PADDING, textWidth, pageTexts[index]==null ? "" : pageTexts[index], font);

        if (oldLayer!=null) oldLayer.clearSaved();

        synchronized (viewLock)
        {
            // Scrolling is possible only when the wrapped text is taller than the text area.
            scrollable=(textHeight=textLayer.height)>textAreaHeight;
            scrollOffset=0;
        }
        
        if (pageTexts.length>1) pageLabel=(index+1)+" / "+pageTexts.length;
    }

    /**
     * Runs the entry step of the current phase; both cases act on textLayer, which must already
     * hold the current page.
     */
    private final void updateState()
    {
        switch (phase)
        {
            case PAGE_PROMPT_1:

                // Start typing the page out from its first character.
                if (pageImages!=null)
                {
                    // The sprite animation restarts at its first sprite, which stays shown for
                    // pageEffects[0][2].
                    spriteIndex=0;
                    nextFlipTime=time+pageEffects[0][2];
                }

                textLayer.setVisibleChars(0);

                // Scrolling by hand is off while typing, because update moves the view along with
                // the text itself.
                synchronized (viewLock) { scrollable=false; }

                // The first character appears one scrollInterval from now.
                nextScrollTime=time+scrollInterval;
                scrollSteps=0;

                break;

            case PAGE_PROMPT_2:

                // -1 stops the sprite animation and hides the sprite.
                spriteIndex=-1;

                textLayer.setVisibleChars(-1);

                synchronized (viewLock)
                {
                    // textHeight goes back from the typed bottom to the full height of the layer.
                    scrollable=(textHeight=textLayer.height)>textAreaHeight;
                }
                break;

            default:
                break;
        }
    }

    /**
     * closing is checked and set under flagLock, so however many taps or key presses ask,
     * CLOSE_REQUEST is posted once.
     */
    private final void requestClose()
    {
        synchronized (flagLock)
        {
            if (closing==false) { closing=true; context.game.post(17, CLOSE_REQUEST); }
        }
    }

    /**
     * An index past the last page asks to close; otherwise the page is only recorded, and update
     * shows it.
     */
    public final void setPage(int pageIndex)
    {
        if (pageIndex>=pageTexts.length) requestClose();
        else requestedPage=pageIndex;
    }

    /**
     * Applies any position change first. Then, unless isTimerRunning() is true, it applies a
     * requested page, a requested phase and one step of typing. It redraws whenever anything has
     * marked the screen dirty.
     */
    @Override
    public final boolean update()
    {
        boolean changed=false;
        int[] pos=this.pos;
        int scrollOffset, textHeight;
        boolean scrollable;
        
        // If the position has been changed since the last update, apply the translation to the entire rendering canvas.
        if (pos!=lastPos)
        {
            // The canvas moves by the difference from the old offset: going from offset 0 to x 10
            // shifts it by 10.
            lastPos=pos;
            canvas.translate(-offsetX+pos[0], -offsetY+pos[1]);
            offsetX=pos[0];
            offsetY=pos[1];
            dirty=true;
        }
        
        if (!isTimerRunning())
        {
            int requested=requestedPage;

            if (requested!=currentPage)
            {
                boolean hadPage;
                
                hadPage=currentPage>=0;

                currentPage=requested;
                showPage(requested);

                // Only a page beyond the highest one reached is typed out. A revisited page keeps
                // the current phase and is not typed again, because showPage leaves all its
                // characters visible.
                if (maxPageReached<requested)
                { maxPageReached=requested; phase=PAGE_PROMPT_1; nextPhase=PAGE_PROMPT_1; updateState(); }

                if (hadPage) context.game.post(17, PAGE_CHANGED);

                dirty=true;
            }

            int next=nextPhase;

            // A phase requested by input is entered here. Leaving phase 1 this way, as when a tap
            // skips the typing, also posts PAGE_END.
            if (next!=phase)
            {
                int old=phase;

                phase=next;

                updateState();
                
                if (old==PAGE_PROMPT_1) context.game.post(17, PAGE_END);
                dirty=true;
            }

            if (phase==PAGE_PROMPT_1)
            {
                // totalChars counts only the characters that are drawn, so typing ends right after
                // the last one.
                if (scrollSteps>=textLayer.totalChars)
                {
                    // The whole page has been typed out.
                    phase=PAGE_PROMPT_2;
                    nextPhase=PAGE_PROMPT_2;
                    updateState();
                    context.game.post(17, PAGE_END);
                    dirty=true;
                }
                else
                {
                    // Sprites cycle in order and wrap back to the first, each shown for its own
                    // pageEffects delay.
                    if (pageImages!=null && time>=nextFlipTime)
                    {
                        if (spriteIndex+1>=pageImages.length) spriteIndex=0;
                        else spriteIndex++;

                        nextFlipTime=time+pageEffects[spriteIndex][2];

                        dirty=true;
                    }

                    // The loop catches up when update runs late: with nextScrollTime 1000,
                    // scrollInterval 100 and time 1250, three characters appear and the next is
                    // due at 1300.
                    while (time>=nextScrollTime)
                    {
                        nextScrollTime+=scrollInterval;

                        textLayer.setVisibleChars(++scrollSteps);

                        synchronized (viewLock)
                        {
                            // When the typed bottom passes below the visible area, the view
                            // scrolls so the newest line sits at the bottom: a bottom of 260 in an
                            // area 250 high gives offset 10.
                            if ((this.textHeight=textLayer.visibleBottom)-this.scrollOffset>textAreaHeight)
                                this.scrollOffset=this.textHeight-textAreaHeight;
                        }

                        dirty=true;
                    }
                }
            }
        }
        
        if (dirty)
        {
            // popState runs in the finally block, so it is matched with this pushState even if
            // drawing throws.
            pushState();

            try
            {
                // The shared scroll state is copied under the lock, so a drag during drawing
                // cannot mix old and new values.
                synchronized (viewLock)
                {
                    scrollOffset=this.scrollOffset;
                    scrollable=this.scrollable;
                    textHeight=this.textHeight;
                }

                // Erase the screen and clip to the text area.
                canvas.setColor(bgColor);
                canvas.fillRect(0, 0, viewWidth, viewHeight);
                canvas.clipTo(PADDING, PADDING, textWidth, textAreaHeight);
                
                // Render the text shifted by the scroll offset; the clip cuts off what lies outside the text area.
                canvas.translate(0, -scrollOffset);

                textLayer.dirty=true;
                textLayer.draw(rawTime, canvas);
                
                // Restore the saved translation and clip area.
                int[] saved=savedStates[saveDepth-1];
                // The saved entry holds the clip rectangle in elements 0 to 3 and the translation
                // in 4 and 5; translating by the difference undoes the scroll shift.
                canvas.translate(saved[4]-canvas.getMatrixTranslateX(), saved[5]-canvas.getMatrixTranslateY());
                canvas.clipRect(saved[0], saved[1], saved[2], saved[3]);
                
                if (scrollable)
                {
                    // Draw a formatted scroll bar.
                    GameEngine.drawTextScrollBar(canvas, textHeight, textAreaHeight, scrollOffset, textWidth+PADDING, scrollBarColor, scrollTrackColor);
                }
                
                // Draw the arrow buttons.
                if (noNextFlags==null || noNextFlags[currentPage]==false)
                    canvas.drawBitmapAligned(arrowImage, arrowRightX, arrowY, 20);
                // The previous arrow is the same image drawn with transform 2 at x 30, and it
                // never appears on the first page.
                if (currentPage>0 && (noPrevFlags==null || noPrevFlags[currentPage]==false))
                    canvas.drawBitmapTransformed(arrowImage, 0, 0, arrowW, arrowH, 2, 30, arrowY, 20);

                if (pageLabel!=null)
                    font.drawText(canvas, pageLabel, (textWidth>>1)+PADDING, footerY+((footerHeight-font.height)>>1), 2);
                
                if (overlay!=null)
                {
                    // Draw the overlay.
                    canvas.drawBitmapAligned(overlay, overlayX, overlayY, 20);

                    // The current sprite is drawn over the overlay, offset by its pageEffects
                    // entry.
                    if (spriteIndex!=-1 && pageImages[spriteIndex]!=null)
                        canvas.drawBitmapAligned(pageImages[spriteIndex], overlayX+pageEffects[spriteIndex][0], overlayY+pageEffects[spriteIndex][1], 20);
                }
                
                // The frame is drawn last, on top of everything else.
                if (frameEnabled && frame!=null)
                    canvas.drawBitmapAligned(frame, frameX, frameY, 20);
            }
            finally
            {
                popState();
            }
        }
        else changed=dirty;
        
        return changed;
    }

    /**
     * Returns true unless a branch below takes the event, and false while isTimerRunning() is
     * true. Targets around the arrows are widened by 20 pixels for action 0 and by 35 for action
     * 2, so a release that drifts a little from the press still counts.
     */
    @Override
    public boolean onPointer( int action, int x, int y )
    {
        boolean outside=true, failed=false;
        
        // If the input is not accepted at this point, do not process it.
        if (isTimerRunning()) return failed;
        
        // Action 2 inside the frame bounds asks to close, whatever the phase.
        if (frameEnabled && action==2
            && x>=frameX && x<=frameX+frameW
            && y>=frameY && y<=frameY+frameH)
        {
            // A tap on the frame closes the screen.
            requestClose();
            return failed;
        }

        switch (phase)
        {
            case PAGE_PROMPT_1:

                // A tap shows the whole page at once.
                if (action==2 && (x>=0 && x<=viewWidth && y>=0 && y<=viewHeight
                    || y>=arrowY-20 && y<=arrowY+arrowH+20
                    && (x>=10 && x<=arrowW+30+20 || x>=arrowRightX-20 && x<=arrowRightX+arrowW+20)))
                {
                    nextPhase=PAGE_PROMPT_2;
                    outside=false;
                }
                break;

            case PAGE_PROMPT_2:
                
                switch (action)
                {
                    case 0:
                    {
                        // Action 0 picks the target for the coming action 2: 1 for the previous
                        // arrow, 2 for the next arrow, 3 for a tap on the text, which leaves out
                        // the lowest 40 pixels of the text area. A blocked arrow sets no target
                        // but still takes the event.
                        if (y>=arrowY-20 && y<=arrowY+arrowH+20)
                        {
                            if (x>=10 && x<=arrowW+30+20)
                            {
                                if (noPrevFlags==null || noPrevFlags[currentPage]==false)
                                    touchAction=1;
                                outside=false;
                            }
                            else if (x>=arrowRightX-20 && x<=arrowRightX+arrowW+20)
                            {
                                if (noNextFlags==null || noNextFlags[currentPage]==false)
                                    touchAction=2;
                                outside=false;
                            }
                            else touchAction=0;
                        }
                        else if (x>=PADDING && x<=textWidth+PADDING && y>=PADDING &&
                            y<=textAreaHeight+PADDING-40 && (noNextFlags==null || noNextFlags[currentPage]==false))
                        {
                            dragStartX=x;
                            dragStartY=y;
                            touchAction=3;
                        }
                        else touchAction=0;
                        break;
                    }

                    case 1:
                    {
                        if (scrollable && x>=PADDING && x<=textWidth+PADDING && y>=PADDING && y<=textAreaHeight+PADDING)
                        {
                            synchronized (viewLock)
                            {
                                if (scrollable)
                                {
                                    // Dragging up scrolls down: lastY 200 and y 180 add 20. The
                                    // result is clamped between 0 and textHeight minus
                                    // textAreaHeight.
                                    scrollOffset+=lastY-y;

                                    if (scrollOffset<0) scrollOffset=0;
                                    else if (textHeight-scrollOffset<textAreaHeight) scrollOffset=textHeight-textAreaHeight;
                                    state=new Object();
                                }

                                outside=false;
                            }
                        }
                        break;
                    }

                    case 2:
                    {
                        // To turn the page, the release must fall on the same arrow that was
                        // pressed, or for a text tap within 20 pixels of the press; touchAction is
                        // reset afterwards either way.
                        if (y>=arrowY-35 && y<=arrowY+arrowH+35)
                        {
                            if (x>=-5 && x<=arrowW+30+35)
                            {
                                if (touchAction==1)
                                {
                                    int page=currentPage;
                                    if (page-1>=0) requestedPage=page-1;
                                }

                                outside=false;
                            }
                            else if (x>=arrowRightX-35 && x<=arrowRightX+arrowW+35)
                            {
                                if (touchAction==2)
                                    nextPage();
                                outside=false;
                            }
                        }
                        else if (touchAction==3 && x>=dragStartX-20 && x<=dragStartX+20 &&
                            y>=dragStartY-20 && y<=dragStartY+20)
                        {
                            // A tap on the text turns the page.
                            nextPage();
                            outside=false;
                        }

                        touchAction=0;
                        break;
                    }

                    default:
                        break;
                }
                
                break;

            default:
                break;
        }
        
        // Every event updates lastY, so a drag measures from the press or from the previous move.
        lastY=y;
        return outside;
    }

    /**
     * Returns true only when the key was neither used nor led to scrolling, and false while
     * isTimerRunning() is true. Keys act on release, and only after a press this screen has seen;
     * repeats scroll.
     */
    @Override
    public boolean onKey(int action, int keyCode)
    {
        boolean outside=true, failed=false;
        
        boolean scroll=false;

        // If the input is not accepted at this point, do not process it.
        if (isTimerRunning()) return failed;
        
        switch (action)
        {
            case 0: // key pressed

                keyHeld=true;

                break;

            case 1: // key released

                // A release with no press seen by this screen is ignored.
                if (keyHeld==true)
                    switch (phase)
                    {
                        case PAGE_PROMPT_1:
                            nextPhase=PAGE_PROMPT_2;
                            outside=false;
                            break;

                        case PAGE_PROMPT_2:

                            switch (keyCode)
                            {
                                // Keys -5 and -4 go forward, -3 goes back, and -2 and -1 scroll;
                                // going forward past the last page asks to close through setPage.
                                case -5:
                                case -4:
                                {
                                    if (noNextFlags==null || noNextFlags[currentPage]==false) nextPage();
                                    outside=false;
                                    break;
                                }

                                case -3:
                                {
                                    int page=currentPage;
                                    if (page-1>=0 && (noPrevFlags==null || noPrevFlags[currentPage]==false)) requestedPage=page-1;
                                    outside=false;
                                    break;
                                }

                                case -2:
                                case -1:

                                    scroll=scrollable;
                                    break;

                                default:
                                    break;
                            }
                            break;

                        default:
                            break;
                    }
                
                keyHeld=false;
                break;

            case 2: // key repeated

                // Holding -2 or -1 keeps scrolling through key repeats.
                if ((keyCode==-2 || keyCode==-1) && phase==PAGE_PROMPT_2) scroll=scrollable;
                break;

            default:
                break;
        }
        
        // Perform scrolling operations.
        if (scroll)
        {
            synchronized (viewLock)
            {
                if (scrollable==true)
                {
                    // Each step moves one font height, clamped at the ends: with font height 16
                    // and offset 10, up goes to 0; with textHeight 400, an area 250 high and
                    // offset 140, down stops at 150.
                    if (keyCode==-1) // up
                    {
                        if (scrollOffset>0)
                        {
                            scrollOffset-=(scrollOffset-font.height>0) ? font.height : scrollOffset;
                            state=new Object();
                        }
                    }
                    else if (textHeight-scrollOffset>textAreaHeight) // down
                    {
                        scrollOffset+=
                        (textHeight-scrollOffset-font.height>textAreaHeight) ?
                        font.height : (textHeight-textAreaHeight)-scrollOffset;

                        state=new Object();
                    }
                }
            }
        }
        else failed=outside;
        
        return failed;
    }

    /**
     * Drops the references to the images, texts, flags and text layer, and lets the layer release
     * its own first.
     */
    @Override
    public void clearSaved( )
    {
        frame=null;

        overlay=null;

        if (pageImages!=null)
        {
            for (int currentImage=0; currentImage<pageImages.length; currentImage+=1) pageImages[currentImage]=null;
            pageImages=null;
        }

        if (pageTexts!=null)
        {
            for (int currentPage=0; currentPage<pageTexts.length; currentPage+=1) pageTexts[currentPage]=null;
            pageTexts=null;
        }

        noNextFlags=null;
        noPrevFlags=null;
        
        if (textLayer!=null) { textLayer.clearSaved(); textLayer=null; }
        
        arrowImage=null;
    }

    public void loadPagesUnused() { }

    /**
     * Moving past the last page asks to close through setPage.
     */
    public final void nextPage()
    {
        setPage(currentPage+1);
    }
}
