/*
 * Each instance is one board piece: its type, cached cell indices, pixel position and per-piece
 * animation timers. The static initAll must run before any sprite is built, because it derives
 * cell size and pitch from the gems sheet and slices every frame array that instances share.
 * startFall, startSwap and startMove record a start position, a distance and phaseEnd. The
 * per-frame render call then interpolates the pixel position, snaps it to the cell once the time
 * runs out, and resets 70 ms later. After that it draws the body and the overlays chosen by type
 * and effect. The types 11, 12 and 14 keep the covered gem in savedType and restore it when they
 * end.
 */
package com.lanravik.diamonds;

public final class GemSprite {
    private static DiamondGame game;
    /** Per-cell pixel size set by {@link #initAll(DiamondGame)}. */
    public static int cellSize;
    /**
     * Half the cell size; every centered overlay is drawn at posX/posY plus this value with anchor
     * 3.
     */
    public static int cellHalf;
    /**
     * Cell size plus a 12 px gap horizontally (13 px vertically); cell index times pitch gives the
     * pixel position, e.g. cellSize 40 gives pitchX 52, so column 3 sits at x = 156.
     */
    public static int cellPitchX;
    public static int cellPitchY;
    /**
     * One frame per basic type 0..7, indexed by displayType() in render.
     */
    public static BitmapWrapper[] gemFrames;
    /**
     * Indexed [flickerSet][frame], with 7 frames per set.
     */
    private static BitmapWrapper[][] fireFrames;
    private static BitmapWrapper[] skullFrames;
    private static BitmapWrapper[] electFrames;
    private static BitmapWrapper[] sickFrames;
    private static BitmapWrapper[] wallFrames;
    private static BitmapWrapper[] hintFrames;
    private static BitmapWrapper[] ropeFrames;
    private static BitmapWrapper[] finalFrames;

    private static BitmapWrapper iceFrames[];
    private static BitmapWrapper rockFrame;
    private static BitmapWrapper[][] sparkFrames;
    
    /**
     * Each sequence maps an animation step to a frame index so the frames play forward and back;
     * render wraps the step counter at the array length (12, 4, 28, 15, 6, 6).
     */
    private static int[] skullSequence = new int[]{0,1,2,3,2,1,0,1,2,3,2,1};
    private static int[] sickSequence = new int[]{0,1,2,1};
    /**
     * A -1 entry draws no electric frame for that step, giving the blinking gaps.
     */
    private static int[] electSequence = new int[]{0,1,2,-1,3,4,-1,5,6,-1,7,8,-1,3,4,-1,5,6,-1,7,8,-1,5,6,-1,7,8,-1};
    static final int[] finalSequence = new int[]{0,1,2,3,4,5,6,7,6,5,4,3,2,1,0};
    private static int[] wallSequence = new int[]{0,1,2,3,2,1};
    private static int[] iceSequence = new int[]{0,1,2,3,4,5};

    /**
     * Indexed by flickerSet, so fire and spark frames follow the same 0..2 grouping that setType
     * picks.
     */
    private static final String[] fireNames = {"fire_delt", "fire_gw", "fire_ko"};
    private static final String[] sparkNames = {"spark_delt", "spark_gw", "spark_ko"};
    
    /**
     * Pixel offsets that center the hint sparkle and the ice frame inside a cell.
     */
    private static int sparkOffsetX;
    private static int sparkOffsetY;
    private static int iceOffset;
    
    /**
     * Time at which the current fall, swap or move stops interpolating; render keeps anim set for
     * a further 70 ms.
     */
    private long phaseEnd;

    /**
     * Fall and swap use only index 0 for their single axis; startMove fills index 0 for x and
     * index 1 for y.
     */
    private int[] startPos = new int[2];
    private int[] distance = new int[2];
    /**
     * Makes the snap to exact cell coordinates happen once during the 70 ms settle window; reset
     * clears it.
     */
    private boolean arrived = false;
    private boolean quick;

    /**
     * 0 idle, 1 falling, 2 swapping, 3 moving to a target; any non-zero value makes isBusy true.
     */
    public int anim = 0;

    /** Overlay effect (1 = fire, 2 = electric). */
    int effect = 0;

    /**
     * 1 decreases x, 2 increases x, 4 decreases y, 8 increases y; 4 and 8 use the vertical pitch.
     */
    private int direction;

    /**
     * Pixel destination for anim 3, taken from the target sprite's cell.
     */
    private int targetX;
    private int targetY;

    /** Time of the last flicker-frame advance. */
    private long flickerTime;
    /** Active flicker animation frame (0..6). */
    private int flickerFrame;
    /** Flicker-set index for the current sprite type
     * (0..2 -&gt; fire_delt / fire_gw / fire_ko). */
    private int flickerSet;

    /** Skull-over-the-stone animation timestamp. */
    private long skullTime;
    private int skullFrame;

    /** Sick-overlay animation timestamp / sequence index. */
    private long sickTime;
    private int sickFrame;

    /** Electric overlay animation timestamp / sequence index. */
    private long electTime;
    private int electFrame;

    /** Hint sparkle end time. */
    private long hintUntil;

    /** Spin animation timestamp / sequence index. */
    private long spinTime;
    private int spinFrame;

    /** Wall pulse animation timestamp / sequence index. */
    private long wallTime;
    private int wallFrame;

    /** Ice overlay animation timestamp / sequence index. */
    private long iceTime;
    private int iceFrame;

    /** Current pixel Y of this sprite (interpolated during animations). */
    public int posY;

    /** Current pixel X of this sprite (interpolated during animations). */
    public int posX;

    /** Cached column index; updated lazily on animation settle. */
    public int cellX;

    /** Cached row index; updated lazily on animation settle. */
    public int cellY;

    /** Sprite type (-1 = empty hole, 0..7 = basic gem, &gt;7 = special). */
    public int type;

    /** Set when a swap animation is started. */
    public boolean moving;

    /** Charge counter for the rope overlay (type 11). */
    int boosterCharge;


    /**
     * markStart and markEnd bound the 600 ms spark overlay drawn in render; savedType holds the
     * covered gem while type is 11, 12 or 14.
     */
    long markEnd;
    long markStart;
    int savedType;

    /**
     * setCell multiplies by the static pitches, so initAll must already have run or every sprite
     * lands at 0,0.
     */
    public GemSprite(int gemType, int x, int y) {
        setCell(x, y);
        setType(gemType);
    }

    public static final void initAll(DiamondGame g) {
        game = g;
        BitmapWrapper img = DiamondGame.loadImage("gems");
        cellSize = img.bitmap.getHeight();
        // A right shift by one halves the size, e.g. a cell size of 40 gives 20.
        cellHalf = cellSize >> 1;
        cellPitchX = cellSize + 12;
        cellPitchY = cellSize + 13;

        gemFrames = new BitmapWrapper[8];

        int i;
        // The gems sheet is one row of cellSize-square frames, so gem i starts at x = cellSize *
        // i.
        for (i = 0; i < 8; ++i) {
            gemFrames[i] = BitmapWrapper.cropBitmap(img, cellSize * i, cellSize, cellSize);
        }

        fireFrames = new BitmapWrapper[3][7];

        for (i = 0; i < 3; ++i) {
            fireFrames[i] = loadFrames(fireNames[i], 7);
        }

        sparkFrames = new BitmapWrapper[3][5];

        for (i = 0; i < 3; ++i) {
            sparkFrames[i] = loadFrames(sparkNames[i], 5);
        }

        skullFrames = loadFrames("gSkull", 4);
        sickFrames = loadFrames("sick", 5);
        electFrames = loadFrames("elect", 9);
        ropeFrames = loadFrames("rops", 3);
        hintFrames = loadFrames("spark", 10);
        // Subtraction binds tighter than the shift, so this is (cellSize - frameWidth) / 2; e.g.
        // 40 - 30 gives an offset of 5.
        sparkOffsetX = cellSize - hintFrames[0].bitmap.getWidth() >> 1;
        sparkOffsetY = cellSize - hintFrames[1].bitmap.getHeight() >> 1;
        iceFrames = loadFrames("ice", 6);
        iceOffset = cellSize - iceFrames[0].bitmap.getWidth() >> 1;
        finalFrames = loadFrames("gFinal", 8);
        wallFrames = loadFrames("gWall", 4);
        rockFrame = DiamondGame.loadImage("gRock");
        System.gc();
    }

    /**
     * Splits a horizontal sheet into n equal frames of width sheetWidth / n; integer division
     * drops leftover pixels at the right, e.g. 73 px over 7 frames gives 10 px each.
     */
    public static BitmapWrapper[] loadFrames(String resName, int n) {
        BitmapWrapper sheet = DiamondGame.loadImage(resName);
        int frameW = sheet.bitmap.getWidth() / n;
        int frameH = sheet.bitmap.getHeight();
        BitmapWrapper[] result = new BitmapWrapper[n];
        for (int i = 0; i < n; i++) {
            result[i] = BitmapWrapper.cropBitmap(sheet, i * frameW, frameW, frameH);
        }
        System.gc();
        return result;
    }

    /**
     * Returns the sprite to idle so isBusy reports false and the next animation starts with a
     * fresh snap.
     */
    private void reset() {
        this.phaseEnd = 0L;
        anim = 0;
        this.arrived = false;
    }

    /**
     * Picks the fire/spark set: type 1 gives set 1, types 2..6 give set 2, and any other type
     * gives set 0; type -1 leaves the old set in place.
     */
    public final void setType(int i) {
        int j = 0;
        type = i;

        if (i != -1) {
            switch (type) {
                case 1:
                    j = 1;
                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    j = 2;
                    break;
            }
            flickerSet = j;
        }
    }

    /**
     * Places the sprite at once without animating; the pixel position is cell index times pitch.
     */
    public final void setCell(int x, int y) {
        cellX = x;
        this.cellY = y;
        posX = cellPitchX * x;
        this.posY = cellPitchY * y;
    }

    /**
     * cellY changes immediately even if no animation starts; the 500 ms fall begins only when the
     * target pixel row is below the current one.
     */
    public final void startFall(int targetRow, long time) {
        cellY = targetRow;
        int targetPosY = cellPitchY * targetRow;
        if (targetPosY > this.posY) {
            this.phaseEnd = 500L + time;
            startPos[0] = this.posY;
            distance[0] = targetPosY - startPos[0];
            anim = 1;
        }
    }

    /**
     * A quick swap moves one cell over 200 ms and changes the cell when it settles; a normal swap
     * takes 300 ms and goes out one cell and back, leaving the cell unchanged.
     */
    public final void startSwap(int dir, boolean quick, long t) {
        anim = 2;
        direction = dir;
        this.quick = quick;
        this.phaseEnd = t + (quick ? 200 : 300);
        int axisDist = (direction == 4 || direction == 8) ? cellPitchY : cellPitchX;
        distance[0] = quick ? axisDist : (axisDist << 1);
        startPos[0] = (direction == 4 || direction == 8) ? posY : this.posX;
        moving = true;
    }

    /**
     * Only an idle, basic sprite with no running hint gets a new 600 ms sparkle; a call during an
     * active hint does not extend it.
     */
    public final void startHint(long time) {
        if (anim == 0 && type < 8 && hintUntil < time) {
            hintUntil = 600L + time;
        }
    }

    public final void render(DrawContext g, long time) {
        int progress;
        int remainingTime;
        int typeIdx;

        switch (anim) {
            case 1: // falling
                if (time < this.phaseEnd) {
                    remainingTime = (int) (this.phaseEnd - time);
                    // Maps elapsed time to a table index 0..255; the entry times the distance,
                    // shifted right by 10, is the pixel offset. For example, with 250 ms left the
                    // index is (250 * 255) / 500 = 127.
                    progress = ((500 - remainingTime) * 255) / 500;
                    this.posY = startPos[0] + ((distance[0] * (DiamondGame.quarticTable[progress])) >> 10);
                } else {
                    // Snaps to the exact row once, removing any rounding left by the table.
                    if (!arrived) {
                        arrived = true;
                        posY = cellY * cellPitchY;
                    }
                    // The extra 70 ms keeps isBusy true briefly after the piece lands.
                    if (time >= phaseEnd + 70) {
                        reset();
                    }
                }
                break;
            case 2: // swapping
                if (time < this.phaseEnd) {
                    remainingTime = (int) (this.phaseEnd - time);
                    int axisDist = (direction == 4 || direction == 8) ? cellPitchY : cellPitchX;
                    int offset;
                    if (quick) {
                        progress = ((200 - remainingTime) * 255) / 200;
                        offset = (axisDist * (DiamondGame.linearTable[progress])) >> 10;
                    } else {
                        // Goes out and comes back: the offset peaks at one cell.
                        progress = ((300 - remainingTime) * 255) / 300;
                        offset = ((axisDist << 1) * (DiamondGame.linearTable[progress])) >> 10;
                        // Folds the second half back, e.g. with axisDist 52 an offset of 80
                        // becomes 104 - 80 = 24.
                        if (offset > axisDist) {
                            offset = (axisDist << 1) - offset;
                        }
                    }
                    switch (direction) {
                        case 1:
                            this.posX = startPos[0] - offset;
                            break;
                        case 2:
                            this.posX = startPos[0] + offset;
                            break;
                        case 4:
                            this.posY = startPos[0] - offset;
                            break;
                        case 8:
                            this.posY = startPos[0] + offset;
                            break;
                    }
                } else {
                    if (!arrived) {
                        arrived = true;
                        // Only a quick swap ends one cell over; a normal swap returns to its
                        // start, so its cell indices stay.
                        if (quick) {
                            switch (direction) {
                                case 1:
                                    this.cellX--;
                                    break;
                                case 2:
                                    this.cellX++;
                                    break;
                                case 4:
                                    this.cellY--;
                                    break;
                                case 8:
                                    this.cellY++;
                                    break;
                            }
                        }
                        posX = cellX * cellPitchX;
                        posY = cellY * cellPitchY;
                    }
                    if (time >= phaseEnd + 70) {
                        typeIdx = LevelProgress.getLevelIndex();
                        // After a normal (returning) swap settles on level index 18, 37, 62 or 78,
                        // the board view stops and dialog 18 opens.
                        if (!quick && (typeIdx == 18 || typeIdx == 37 || typeIdx == 62 || typeIdx == 78)) {
                            game.boardView.stop();
                            game.showDialogAsync(18, null);
                        }
                        reset();
                    }
                }
                break;
            case 3: // moving to target
                if (time < this.phaseEnd) {
                    remainingTime = (int) (this.phaseEnd - time);
                    if (targetX != posX) {
                        // Both axes share one time fraction; the distance is absolute, so the sign
                        // comes from comparing the target with the current position.
                        progress = (distance[0] * (DiamondGame.linearTable[((200 - remainingTime) * 255) / 200])) >> 10;
                        this.posX = startPos[0] + ((targetX > this.posX) ? progress : -progress);
                    }
                    if (targetY != posY) {
                        progress = (distance[1] * (DiamondGame.linearTable[((200 - remainingTime) * 255) / 200])) >> 10;
                        this.posY = startPos[1] + ((targetY > this.posY) ? progress : -progress);
                    }
                } else {
                    if (!arrived) {
                        arrived = true;
                        posX = targetX;
                        posY = targetY;
                        // The cell indices are recovered from the landed pixel position by
                        // division by the pitch.
                        cellX = posX / cellPitchX;
                        cellY = posY / cellPitchY;
                    }
                    if (time >= phaseEnd + 70) {
                        reset();
                    }
                }
                break;
        }

        // Types 15 and -1 draw nothing, but the position animation above still runs for them.
        if (type != 15 && type != -1) {
            // For types 11, 12 and 14 this yields savedType, so the covered gem is drawn under the
            // overlay.
            typeIdx = displayType();

            if (effect == 1) {
                // The frame advances only after more than 80 ms, so the speed does not depend on
                // the frame rate.
                if (time - flickerTime > 80) {
                    if (++flickerFrame >= 7) {
                        flickerFrame = 0;
                    }
                    flickerTime = time;
                }
                // Fire is drawn before the body, so the gem covers it.
                g.drawBitmapAligned(fireFrames[flickerSet][flickerFrame],
                        posX + LayoutData.HINT_OFFSETS[typeIdx][0],
                        posY + LayoutData.HINT_OFFSETS[typeIdx][1], 20);
            }

            if (type == 13) {
                if (time - skullTime > 60) {
                    skullTime = time;
                    if (++skullFrame >= 12) {
                        skullFrame = 0;
                        // Moving skullTime 2 s ahead keeps time - skullTime below 60 until then,
                        // pausing the skull between loops.
                        skullTime = skullTime + 2000;
                    }
                }
                g.drawBitmapAligned(skullFrames[skullSequence[skullFrame]], this.posX + cellHalf, this.posY + cellHalf, 3);
            } else if (type == 10) {
                if (time - spinTime > 35) {
                    spinTime = time;
                    if (++spinFrame >= 15) {
                        spinFrame = 0;
                    }
                }
                g.drawBitmapAligned(finalFrames[finalSequence[spinFrame]], this.posX + cellHalf, this.posY + cellHalf, 3);
            } else if (type == 8) {
                if (time - wallTime > 80) {
                    wallTime = time;
                    if (++wallFrame >= 6) {
                        wallFrame = 0;
                    }
                }
                g.drawBitmapAligned(wallFrames[wallSequence[wallFrame]], this.posX + cellHalf, this.posY + cellHalf, 3);
            } else if (type == 9) {
                // The rock uses a single static frame drawn at the cell's top-left.
                g.drawBitmapAligned(rockFrame, posX, posY, 20);
            } else {
                g.drawBitmapAligned(gemFrames[typeIdx], posX, posY, 20);
            }

            if (effect == 2) {
                if (time - electTime > 60) {
                    electTime = time;
                    // Wraps at the length of electSequence.
                    if (++electFrame >= 28) {
                        electFrame = 0;
                    }
                }
                if (electSequence[electFrame] >= 0) {
                    g.drawBitmapAligned(electFrames[electSequence[electFrame]], this.posX + cellHalf, this.posY + cellHalf, 3);
                }
            }

            if (type == 11 && boosterCharge > 0) {
                // boosterCharge 1..3 selects the rope frame; a charge of 0 or less draws no rope.
                g.drawBitmapAligned(ropeFrames[boosterCharge - 1], this.posX + cellHalf, this.posY + cellHalf, 3);
            } else if (type == 12) {
                if (time - sickTime > 100) {
                    sickTime = time;
                    if (++sickFrame >= 4) {
                        sickFrame = 0;
                    }
                }
                g.drawBitmapAligned(sickFrames[sickSequence[sickFrame]], this.posX + cellHalf, this.posY + cellHalf, 3);
            } else if (type == 14) {
                // Ice steps every 200 ms, slower than the other overlays.
                if (time - iceTime > 200) {
                    iceTime = time;
                    if (++iceFrame >= 6) {
                        iceFrame = 0;
                    }
                }
                g.drawBitmapAligned(iceFrames[iceSequence[iceFrame]], this.posX + iceOffset, this.posY + iceOffset, 20);
            }

            if (hintUntil > time) {
                // Scales the elapsed part of the 600 ms window to frames 0..9, e.g. 300 ms left
                // gives (300 * 10) / 600 = 5.
                int frame = (int) ((600L - (hintUntil - time)) * 10L / 600L);
                g.drawBitmapAligned(hintFrames[frame], this.posX + sparkOffsetX, this.posY + sparkOffsetY, 20);
            }

            if (markStart <= time && markEnd > time) {
                // The same window gives 5 spark frames, e.g. 120 ms left gives (480 * 5) / 600 =
                // 4; this assumes markEnd - markStart is 600 ms.
                int frame = (int) ((600L - (markEnd - time)) * 5L / 600L);
                g.drawBitmapAligned(sparkFrames[flickerSet][frame], this.posX + LayoutData.HINT_SIZES[typeIdx][0],
                        this.posY + LayoutData.HINT_SIZES[typeIdx][1], 20);
            }
        }
    }

    /**
     * Glides to the target's cell over 200 ms; the cell indices update only when the move lands.
     */
    public final void startMove(GemSprite target, long time) {
        anim = 3;
        targetX = target.cellX * cellPitchX;
        targetY = target.cellY * cellPitchY;
        phaseEnd = time + 200;
        startPos[0] = this.posX;
        startPos[1] = posY;
        distance[0] = Math.abs(startPos[0] - targetX);
        distance[1] = Math.abs(startPos[1] - targetY);
    }

    public final boolean isFalling() {
        return anim == 1;
    }

    /**
     * Ends an ice cover (type 14) by restoring the gem underneath; other types are unchanged.
     */
    public final void endSpecial() {
        if (type == 14) {
            type = savedType;
        }
    }

    /**
     * Compares the animated pixel Y, not the cell row.
     */
    public final boolean isAboveRow(int y) {
        return posY < y;
    }

    /**
     * Spends one rope charge; when it reaches zero the covered gem returns and true is reported.
     */
    public final boolean consumeCharge() {
        boolean flag = false;

        if (type == 11) {
            boosterCharge--;
            if (boosterCharge <= 0) {
                type = savedType;
                flag = true;
            }
        }

        return flag;
    }

    @Override
    public final Object clone() {
        return copy();
    }

    /**
     * Only a basic gem 0..7 can become type 12, with its type kept in savedType; anything else
     * returns false unchanged.
     */
    public final boolean beginSpecial() {
        boolean flag;

        if (type < 8 && type >= 0) {
            savedType = type;
            type = 12;
            flag = true;
        } else {
            flag = false;
        }

        return flag;
    }

    /**
     * Also true for an empty hole (-1).
     */
    public final boolean isNormal() {
        return type < 8;
    }

    public final boolean isSpecialPending() {
        return type == 12;
    }

    public final void endSpecialPending() {
        if (type == 12) {
            type = savedType;
        }
    }

    public final int getEffect() {
        return effect;
    }

    /**
     * Busy sprites, holes, walls (8), rocks (9) and the covered or special types 11, 12, 14 and 15
     * cannot be swapped.
     */
    public final boolean canSwap() {
        if (!isBusy()) {
            return type != 8 && type != -1 && type != 11 && type != 12 && type != 14 && type != 9 && type != 15;
        } else {
            return false;
        }
    }

    public final boolean isBusy() {
        return anim != 0;
    }

    public final int displayType() {
        return (type != 11 && type != 12 && type != 14) ? type : savedType;
    }

    /**
     * Keeps only the type and cell; the position is recomputed from the cell, and animation,
     * effect, charge and savedType start at their defaults.
     */
    public final GemSprite copy() {
        return new GemSprite(type, cellX, cellY);
    }
}
