/*
 * Modal panel that shows a vertical list of actors in a scrolling viewport, with an optional
 * footer that cycles through labelled choices. create loads the shared nine-patch, border strip
 * and arrow images into static fields, sizes the panel from the items' total height and centers it
 * on screen. update draws the viewport at the current scroll offset and animates key scrolls of
 * 222 px over 200 ms. In the footer it blends the label width toward a pending choice while two
 * arrows bounce. onKey and onPointer change the scroll state and pendingIndex, which update then
 * animates, and confirming posts event 18 to the game.
 */
package com.lanravik.diamonds;

public final class ChoiceMenu extends Actor {
    public static final String[] OK_ONLY = new String[]{"OK"};
    public static final String[] YES_NO = new String[]{"Yes", "No"};
    public final int type;
    /**
     * Width of one nine-patch piece; unitSize - 32 is the inset of the content from the panel edge
     * on each side, used throughout for layout and hit tests.
     */
    private static int unitSize;
    private static BitmapWrapper[] cornerImages;
    /**
     * Pixels of the border strip image, three tiles wide: left cap, middle fill and right cap,
     * each borderTileW wide and borderH tall.
     */
    private static int[] borderPixels;
    private static int borderTileW;
    private static int borderH;
    private static BitmapWrapper arrowImage;
    private static int arrowW;
    private static int arrowH;
    private static int[][] colorTable;
    /**
     * Set from outside this class; update indexes it across one 500 ms arrow period, so it needs
     * at least one entry.
     */
    public static int[] bounceTable;
    /**
     * True only when the content is taller than the viewport; enables the scroll bar.
     */
    private final boolean scrollable;
    private final int viewHeight;
    private final int viewWidth;
    private int panelWidth;
    private final Actor[] items;
    private final int contentHeight;
    private final String[] options;
    private final int[] optionWidths;
    private final Font font;
    private final int fontHeight;
    private final int footerY;
    private final int labelY;
    /**
     * Index of the option whose label is shown; it changes only when the width animation toward
     * pendingIndex ends.
     */
    private int selected;
    private int arrowY;
    /**
     * Next time the arrow bounce flips direction, kept within 500 ms ahead of time; 0 means not
     * started.
     */
    private long arrowTime;
    private boolean blinkPhase;
    /**
     * -1 when idle; otherwise the option being animated to, which also makes onPointer ignore
     * input. Volatile, so writes from the input handlers and reads in update see each other.
     */
    private volatile int pendingIndex = -1;
    /**
     * End of the 200 ms label width blend, 0 when no blend is running.
     */
    private long animEnd = 0;
    /**
     * Content offset, from viewHeight - contentHeight up to 0; negative values show lower rows.
     */
    private int scrollY;
    /**
     * Direction of a key scroll: true adds 222 px to scrollY, false subtracts it.
     */
    private boolean scrollDown;
    /**
     * Guards scrollY, scrollDown and scrollEnd between update and the input handlers.
     */
    private Object scrollLock = new Object();
    /**
     * Time a key scroll finishes, 200 ms after it starts; 0 when none is running.
     */
    private long scrollEnd = 0;
    /**
     * Last pointer y during a drag, Integer.MIN_VALUE when no drag is active.
     */
    private int lastDragY = Integer.MIN_VALUE;
    /**
     * Set when a press lands on the label and cleared on any release; only an armed release
     * confirms.
     */
    private volatile boolean armed;

    static {
        String[] vibNews = new String[]{"OK", "Next time"};
        String[] okCancel = new String[]{"OK", "Cancel"};
    }

    private ChoiceMenu(GameApp app, int type, int x, int y, int panelW, int panelH, int viewH,
                       boolean scrollable, String[] choices, int defaultIndex, Font font,
                       Actor[] items, int contentHeight) {
        super(app, x, y, panelW, panelH);
        this.type = type;
        this.viewHeight = viewH;
        // Content width is the panel width less the inset on both sides; with a 48 px unit, 972
        // gives 940.
        this.viewWidth = panelW - ((unitSize - 32) << 1);
        this.panelWidth = this.viewWidth;
        this.scrollable = scrollable;
        this.items = items;
        this.contentHeight = contentHeight;
        // Without choices the footer fields stay zero and update skips the footer entirely.
        if (choices == null || choices.length <= 0) {
            this.options = null;
            this.optionWidths = null;
            this.font = null;
            this.fontHeight = 0;
            this.footerY = 0;
            this.labelY = 0;
        } else {
            this.options = choices;
            this.optionWidths = new int[choices.length];
            this.selected = defaultIndex;
            this.font = font;
            this.fontHeight = this.font.height;
            // Vertically centers the label text in the border strip.
            this.labelY = (borderH - this.fontHeight) >> 1;
            // Footer height matches what create reserved below the viewport.
            this.footerY = borderH + 68;
            this.arrowY = (this.footerY - arrowH) >> 1;
            int n = this.optionWidths.length;
            for (int i = 0; i < n; i++) {
                this.optionWidths[i] = this.font.stringWidth(choices[i]);
            }
            if (choices.length > 1) {
                this.arrowTime = 0;
            }
        }
    }

    public static int defaultWidth(GameApp app) {
        // Width left for wrapped message text: the default 972 less the insets and a 13 px margin
        // on each side, matching the translate(13, 0) in update. With a 48 px unit this is 972 -
        // 32 - 26 = 914.
        return resolveWidth(app, -1) - ((unitSize - 32) << 1) - 26;
    }

    /**
     * -1 picks the fixed default of 972; any other value is returned unchanged.
     */
    private static int resolveWidth(GameApp app, int totalWidth) {
        if (totalWidth == -1) {
            int screenWidth = app.screenWidth;
            totalWidth = 972;
        }
        return totalWidth;
    }

    public static BitmapWrapper renderBackground(ChoiceMenu self, BitmapWrapper source) {
        // Paints the backdrop for this panel's area, then the nine-patch frame onto the returned
        // bitmap.
        BitmapWrapper result = self.context.drawBackdrop(self.offsetX, self.offsetY, self.width, self.height, source);
        GameEngine.drawBorderTiles(result.getCanvasDrawer(), cornerImages, self.width, self.height, unitSize);
        return result;
    }

    public static ChoiceMenu create(GameApp app, int type, int x, int y, Actor[] items, String[] choices, int defaultIndex) {
        ChoiceMenu self;
        // Images are loaded into statics the first time any menu is created and shared by all
        // later menus; the first nine-patch piece's width sets unitSize.
        if (cornerImages == null) {
            cornerImages = GameEngine.splitIntoNine(GameEngine.loadImage("dc"));
            unitSize = cornerImages[0].bitmap.getWidth();
        }
        if (borderPixels == null) {
            BitmapWrapper img = GameEngine.loadImage("db");
            int imgW = img.bitmap.getWidth();
            borderTileW = imgW / 3;
            borderH = img.bitmap.getHeight();
            // Copies the strip's pixels once so update can blit tiles with drawPixels, using the
            // full image width as the scan length.
            borderPixels = new int[(borderH * imgW)];
            img.getPixels(borderPixels, imgW, imgW, borderH);
        }
        if (arrowImage == null) {
            arrowImage = GameEngine.loadImage("da");
            arrowW = arrowImage.bitmap.getWidth();
            arrowH = arrowImage.bitmap.getHeight();
        }
        // Scroll bar colors are fetched again on every call.
        colorTable = GameEngine.scrollBarColors();
        if (app == null) {
            // With no app, builds an empty placeholder with zero size and no options.
            self = new ChoiceMenu(null, type, 0, 0, 0, 0, 0, false, null, 0, null, null, 0);
        } else {
            // Here x is a requested width and y a requested height; -1 picks the defaults 972 and
            // 1598.
            int totalWidth = resolveWidth(app, x);
            if (y == -1) {
                y = 1598;
            }
            int totalHeight = 0;
            if (items != null) {
                int i = 0;
                while (i < items.length) {
                    // Null items count as zero height.
                    totalHeight += items[i] == null ? 0 : items[i].height;
                    i++;
                }
            }
            Font font = app.game.softKeyDefault;
            // Viewport height is the panel height less both insets, the 13 px top margin, and
            // either the footer (borderH + 68) or a 34 px bottom gap. With a 48 px unit and no
            // choices, a 1598 px panel leaves 1598 - 32 - 13 - 34 = 1519 px.
            int viewHeight = (y - ((unitSize - 32) << 1)) - 13;
            if (choices != null) {
                viewHeight -= borderH + 68;
            } else {
                viewHeight -= 34;
            }
            // Shrink the menu when its content needs less room than offered.
            int spareHeight = viewHeight - totalHeight;
            // Example: 500 px available for 300 px of rows shrinks the panel by 200. If content is
            // taller, spareHeight is negative and the menu scrolls.
            if (spareHeight > 0) {
                y -= spareHeight;
                viewHeight -= spareHeight;
            }
            int screenW = app.screenWidth;
            int screenH = app.screenHeight;
            if (items == null) {
                items = new Actor[0];
            }
            // The panel is centered, so on a 1080 px wide screen a 972 px panel starts at x = 54.
            // It scrolls only when the content exceeds the viewport.
            self = new ChoiceMenu(app, type, (screenW - totalWidth) >> 1, (screenH - y) >> 1, totalWidth, y, viewHeight, spareHeight < 0, choices, defaultIndex, font, items, totalHeight);
        }
        return self;
    }

    public static ChoiceMenu createMessage(GameApp app, int type, String text, String[] choices) {
        return createMessageAt(app, type, text, choices, 0);
    }

    private static ChoiceMenu createMessageAt(GameApp app, int type, String text, String[] choices, int defaultIndex) {
        Font font = app.game.softKeyLeft;
        // Wraps the text in a single WrappedTextLayer of defaultWidth and passes -1 for width and
        // height, so the panel shrinks to fit the text.
        return create(app, type, -1, -1, text == null ? null : new Actor[]{new WrappedTextLayer(app, 0, 0, defaultWidth(app), text, font)}, choices, defaultIndex);
    }

    public static ChoiceMenu createSimple(GameApp app, String text) {
        // Type 0 with no choices, so no footer is drawn.
        return createMessageAt(app, 0, text, null, 0);
    }

    public static ChoiceMenu createChoice(GameApp app, String text, String[] choices, int defaultIndex) {
        // Type 4 with a choice footer that starts at defaultIndex.
        return createMessageAt(app, 4, text, choices, defaultIndex);
    }

    @Override
    public final boolean update() {
        // Draws one frame and returns true while a key scroll or label blend runs, or while a
        // drawn child leaves its visible flag set.
        boolean dirty = false;
        int scrollOffset;
        pushState();
        // The full shadow image is painted only when visible is set; otherwise only the arrow
        // regions are restored further below.
        if (this.visible) {
            this.canvas.clipRect(0, 0, this.width, this.height);
            this.canvas.drawBitmapAligned(this.context.shadowImage, 0, 0, 20);
        }
        // Moves the origin past the panel inset plus a 13 px top margin; the last translate below
        // undoes it.
        this.canvas.translate(unitSize - 32, (unitSize - 32) + 13);
        this.canvas.clipRect(0, 0, this.panelWidth, this.viewHeight);
        synchronized (this.scrollLock) {
            // A key scroll is running: the content moves 222 px over 200 ms, clamped to
            // [viewHeight - contentHeight, 0].
            if (this.scrollEnd != 0) {
                dirty = true;
                // Once past the end, the step is committed to scrollY and the animation is
                // cleared.
                if (this.time > this.scrollEnd) {
                    scrollOffset = this.scrollY + ((this.scrollDown ? 1 : -1) * 222);
                    if (scrollOffset < this.viewHeight - this.contentHeight) {
                        scrollOffset = this.viewHeight - this.contentHeight;
                    }
                    if (scrollOffset > 0) {
                        scrollOffset = 0;
                    }
                    this.scrollEnd = 0;
                    this.scrollY = scrollOffset;
                } else {
                    // scrollEnd - 200 is the start, so the factor is elapsed ms over 200; 100 ms
                    // in with scrollDown set gives scrollY + 111. scrollY itself does not change
                    // until the end.
                    scrollOffset = this.scrollY + ((((this.scrollDown ? 1 : -1) * 222) * ((int) ((200 - this.scrollEnd) + this.time))) / 200);
                    // Hitting a limit sets scrollEnd to now, so a later frame commits the clamped
                    // step.
                    if (scrollOffset < this.viewHeight - this.contentHeight) {
                        scrollOffset = this.viewHeight - this.contentHeight;
                        this.scrollEnd = this.time;
                    } else if (scrollOffset > 0) {
                        scrollOffset = 0;
                        this.scrollEnd = this.time;
                    }
                }
            } else {
                scrollOffset = this.scrollY;
            }
        }
        boolean dirty2;
        if (this.visible) {
            this.canvas.translate(13, 0);
            // Rows stack from the scroll offset, each item placed below the sum of the earlier
            // heights.
            int rowY = scrollOffset;
            Actor[] entries = this.items;
            int length = entries.length;
            int i = 0;
            while (i < length) {
                Actor o = entries[i];
                // Rows wholly above or below the viewport are skipped but still advance rowY.
                if (o.offsetY + rowY + o.height <= 0 || o.offsetY + rowY >= this.viewHeight) {
                    dirty2 = dirty;
                } else {
                    this.canvas.translate(0, rowY);
                    // Visibility is set before drawing; a child that keeps it true asks for
                    // another frame.
                    o.visible = true;
                    o.draw(this.rawTime, this.canvas);
                    dirty2 = o.visible | dirty;
                    this.canvas.translate(0, -rowY);
                }
                rowY += o.height;
                i++;
                dirty = dirty2;
            }
            this.canvas.translate(-13, 0);
            if (this.scrollable) {
                // The bar position uses -scrollOffset as the distance scrolled; style 2 is passed
                // while a drag is active.
                GameEngine.drawMenuScrollBar(this.canvas, this.contentHeight, this.viewHeight, -scrollOffset, (this.panelWidth - 12) - 3, colorTable, this.lastDragY == Integer.MIN_VALUE ? 1 : 2);
            }
        }
        // The footer is drawn below the viewport.
        this.canvas.translate(0, this.viewHeight);
        if (this.options != null) {
            this.canvas.clipRect(0, 0, this.viewWidth, this.footerY);
            int optionW;
            int pending = this.pendingIndex;
            // There is no animation while hidden or when no option is pending.
            if (!this.visible || pending == -1) {
                optionW = this.optionWidths[this.selected];
            } else {
                dirty = true;
                // The first frame after a change only starts the 200 ms blend.
                if (this.animEnd == 0) {
                    this.animEnd = this.time + 200;
                    optionW = this.optionWidths[this.selected];
                } else if (this.time <= this.animEnd) {
                    // Blend the label width from the current option to the pending one.
                    int remaining = (int) (this.animEnd - this.time);
                    // Example: going from width 60 to width 100 with 50 ms left gives (100 * 150 +
                    // 60 * 50) / 200 = 90.
                    optionW = ((this.optionWidths[pending] * (200 - remaining)) + (this.optionWidths[this.selected] * remaining)) / 200;
                } else {
                    // At the end the pending option becomes selected, and pointer input is
                    // accepted again.
                    this.selected = pending;
                    this.pendingIndex = -1;
                    this.animEnd = 0;
                    optionW = this.optionWidths[this.selected];
                }
            }
            // 260 is the total padding around the label, 130 per side as the label's clip shows.
            int textX = (this.viewWidth - (optionW + 260)) >> 1;
            if (this.options.length > 1) {
                // arrowTime is kept in (time, time + 500]. Each 500 ms step passed flips
                // blinkPhase, and if time moves backward the loop steps back too.
                if (this.arrowTime == 0) {
                    this.arrowTime = 500 + this.time;
                } else if (this.arrowTime <= this.time) {
                    do {
                        this.blinkPhase = !this.blinkPhase;
                        this.arrowTime += 500;
                    } while (this.arrowTime <= this.time);
                } else {
                    while (this.arrowTime > this.time + 500) {
                        this.blinkPhase = !this.blinkPhase;
                        this.arrowTime -= 500;
                    }
                }
                // Maps the time left in the period onto the bounce table; in one phase the index
                // runs backward, so the arrows move out and back. With 11 entries and 250 ms left,
                // the index is 5.
                int offset = ((bounceTable.length - 1) * ((int) (this.arrowTime - this.time))) / 500;
                if (this.blinkPhase) {
                    offset = (bounceTable.length - offset) - 1;
                }
                // Scales the table entry by 15/1024, so an entry of 1024 pushes each arrow 15 px
                // outward.
                int bounce = bounceTable[offset] * 15 >> 10;
                if (!this.visible) {
                    // Restore the backdrop behind both arrows before redrawing them.
                    int leftX = textX - (arrowW * 2) - 15;
                    // Clamped so the source x in the shadow image is never negative.
                    int max = Math.max(-(unitSize - 32), leftX);
                    this.canvas.drawBitmapTransformed(this.context.shadowImage, (unitSize - 32) + max, ((unitSize - 32) + 13) + this.viewHeight + this.arrowY, arrowW + 15, arrowH, 0, max, this.arrowY, 20);
                    int rightX = textX + optionW + 260 + arrowW;
                    // Clamped so the right patch stays inside the panel width.
                    int min = Math.min(this.width - (arrowW + 15) - (unitSize - 32), rightX);
                    this.canvas.drawBitmapTransformed(this.context.shadowImage, (unitSize - 32) + min, ((unitSize - 32) + 13) + this.viewHeight + this.arrowY, arrowW + 15, arrowH, 0, min, this.arrowY, 20);
                }
                // The left arrow is drawn plain and the right one with transform 2, each pushed
                // away from the label by the bounce.
                this.canvas.drawBitmapTransformed(arrowImage, 0, 0, arrowW, arrowH, 0, textX - (arrowW * 2) - bounce, this.arrowY, 20);
                this.canvas.drawBitmapTransformed(arrowImage, 0, 0, arrowW, arrowH, 2, textX + optionW + 260 + arrowW + bounce, this.arrowY, 20);
            }
            if (this.visible) {
                // Left and right caps of the border strip at each end of the label box, starting
                // 34 px below the viewport.
                this.canvas.drawPixels(borderPixels, 0, borderTileW * 3, textX, 34, borderTileW, borderH);
                this.canvas.drawPixels(borderPixels, borderTileW << 1, borderTileW * 3, textX + optionW + 260 - borderTileW, 34, borderTileW, borderH);
                // The middle tile repeats across the box and is clipped so the last tile cannot
                // overrun the right cap.
                this.canvas.clipRect(borderTileW + textX, 34, optionW + 260 - (borderTileW << 1), this.footerY);
                int tileX = 0;
                while (tileX < optionW + 260 - (borderTileW << 1)) {
                    this.canvas.drawPixels(borderPixels, borderTileW, borderTileW * 3, borderTileW + textX + tileX, 34, borderTileW, borderH);
                    tileX += borderTileW;
                }
                // The label is centered by the selected option's width but clipped to the blended
                // width, so it is cropped while the box animates.
                this.canvas.clipRect(textX + 130, this.labelY + 34, optionW, this.fontHeight);
                this.font.drawText(this.canvas, this.options[this.selected], (this.viewWidth - this.optionWidths[this.selected]) >> 1, this.labelY + 34, 0);
            }
            dirty2 = dirty;
        } else {
            dirty2 = dirty;
        }
        this.canvas.translate(-(unitSize - 32), -((unitSize - 32) + this.viewHeight));
        popState();
        return dirty2;
    }

    @Override
    public final boolean onPointer(int eventType, int x, int y) {
        // Pointer coordinates relative to the content inset. As the branches use them, event type
        // 0 starts a press, 1 moves and 2 releases.
        int paddedX = x - (unitSize - 32);
        int paddedY = y - (unitSize - 32);
        // All pointer input is ignored while a label change is animating.
        if (this.pendingIndex != -1) {
            return false;
        }
        // During a drag, moving by d px shifts scrollY by d, clamped to [viewHeight -
        // contentHeight, 0]; a release ends the drag.
        if (this.lastDragY != Integer.MIN_VALUE) {
            if (eventType == 1) {
                int prevScroll = this.scrollY;
                synchronized (this.scrollLock) {
                    this.scrollY = Math.min(0, Math.max(this.viewHeight - this.contentHeight, (this.scrollY + paddedY) - this.lastDragY));
                    if (prevScroll != this.scrollY) {
                        this.state = new Object();
                    }
                }
                this.lastDragY = paddedY;
            } else if (eventType == 2) {
                this.state = new Object();
                this.lastDragY = Integer.MIN_VALUE;
            }
        } else if (paddedX < 0 || paddedX >= this.width || paddedY < 0 || paddedY >= this.viewHeight) {
            if (this.options != null) {
                y = paddedY - this.viewHeight;
                if (paddedX >= 0 && paddedX < this.viewWidth && y >= 0 && y < this.footerY) {
                    // x becomes the width of each side zone: the label box plus 20 px per side is
                    // centered, and the space beside it triggers the arrows. With viewWidth 900
                    // and an 80 px label, x = 260, so releases left of 260 go back and right of
                    // 640 go forward.
                    x = (this.viewWidth - (this.optionWidths[this.selected] + 260 + 40)) >> 1;
                    if (paddedX < x) {
                        if (eventType == 2) {
                            onKey(0, -3);
                        }
                    } else if (paddedX > this.viewWidth - x) {
                        if (eventType == 2) {
                            onKey(0, -4);
                        }
                    } else if (eventType == 0) {
                        this.state = new Object();
                        this.armed = true;
                    } else if (this.armed && eventType == 2) {
                        this.state = new Object();
                        this.armed = false;
                        this.context.game.post(18, null);
                    }
                }
            }
        } else if (this.viewHeight < this.contentHeight) {
            if (eventType == 0 && this.viewHeight < this.contentHeight) {
                this.lastDragY = paddedY;
            }
        } else if (this.items.length == 1) {
            this.items[0].onPointer(eventType, paddedX - this.items[0].offsetX, paddedY - this.items[0].offsetY);
        }
        // Any release disarms the label, including releases outside it.
        if (eventType == 2) {
            this.armed = false;
        }
        return false;
    }

    @Override
    public final boolean onKey(int action, int keyCode) {
        // Key -5 acts only on action 0; keys -4 to -1 act on any action except 1. -4 and -3 move
        // to the next or previous option, and -2 and -1 start a key scroll.
        switch (keyCode) {
            case -5:
                if (action == 0 && this.options != null) {
                    this.context.game.post(18, null);
                }
                return false;
            case -4:
                if (action != 1 && this.options != null) {
                    this.state = new Object();
                    // Wraps around: with 3 options, 2 goes to 0.
                    this.pendingIndex = (this.selected + 1) % this.options.length;
                }
                return false;
            case -3:
                if (action != 1 && this.options != null) {
                    this.state = new Object();
                    // Adding the length keeps the value non-negative: with 3 options, 0 goes to 2.
                    this.pendingIndex = ((this.options.length + this.selected) - 1) % this.options.length;
                }
                return false;
            case -2:
                if (action != 1) {
                    synchronized (this.scrollLock) {
                        // Starts only when not already at the lowest offset and no scroll is
                        // running; scrollDown false subtracts 222 px, showing lower rows.
                        if (this.scrollY > this.viewHeight - this.contentHeight && this.scrollEnd == 0) {
                            this.state = new Object();
                            this.scrollDown = false;
                            // The scroll ends 200 ms after now.
                            this.scrollEnd = getElapsed(this.context.game.getPlayTime()) + 200;
                        }
                    }
                }
                return false;
            case -1:
                if (action != 1) {
                    synchronized (this.scrollLock) {
                        // Starts only below the top offset 0; scrollDown true adds 222 px, moving
                        // back toward the first row.
                        if (this.scrollY < 0 && this.scrollEnd == 0) {
                            this.state = new Object();
                            this.scrollDown = true;
                            this.scrollEnd = getElapsed(this.context.game.getPlayTime()) + 200;
                        }
                    }
                }
                return false;
            default:
                return false;
        }
    }

    public final int selectedIndex() {
        // Reports the target of a running label change, so a confirm during the animation gets the
        // option just moved to.
        return this.pendingIndex != -1 ? this.pendingIndex : this.selected;
    }
}
