package com.lanravik.diamonds;

/**
 * Archie, the narrator who slides in at the edge of the screen and walks
 * the player through the story by flipping through pages of text.
 *
 * <p>State machine -- {@link #phase} goes through:</p>
 * <pre>
 *   0  sliding IN                -> 1
 *   1  visible, showing pages    -> 2 (when startExit() is called)
 *   2  sliding OUT               -> 3
 *   3  done
 * </pre>
 */
public final class Mascot extends PagedTextScreen {

    /** Phase index -- see state-machine description above. */
    private int phase = 0;

    /** Time when the current slide began; NO_SLIDE_START -> not yet captured. */
    private long slideStart = NO_SLIDE_START;

    /** Resting offset where the slide-in animation parks the mascot. */
    private int restX;

    /** Eye image drawn over the mascot's body briefly when the
     * blink timer fires. */
    private BitmapWrapper eyeImage;
    /** Time to next auto-blink, in ms. Picked randomly between blinks. */
    private static int blinkPeriod = DiamondGame.randomInt(2000) + 2000;

    /** Timestamp used to schedule the next blink. */
    private long blinkStart;
    /** Timestamp of the most recent blink trigger. */
    private long lastBlinkTime;
    /**
     * Sentinel meaning "slide start not captured yet"; real timestamps never reach Long.MIN_VALUE,
     * so the first frame of each slide stores its own start time.
     */
    private static final long NO_SLIDE_START = Long.MIN_VALUE;
    public int stage;

    // ---- State-machine phases ------------------------------------------------
    private static final int PHASE_ENTER = 0;
    private static final int PHASE_READING = 1;
    private static final int PHASE_EXIT = 2;
    private static final int PHASE_DONE = 3;

    /** Constructor
     *
     * @param game  parent GameApp
     * @param restX resting offset reached once the slide-in finishes
     * @param y     passed on to PagedTextScreen
     * @param w     passed on to PagedTextScreen
     * @param h     passed on to PagedTextScreen
     * @param stage stage index selecting the page text
     * @param font  font for the speech bubble text
     */
    public Mascot(GameApp game, int restX, int y, int w, int h, Object stage, Font font) {
        // The panel starts at screenHeight, off-screen, and animate() slides offsetX from there to
        // restX during the enter phase.
        super(game, game.screenHeight, y, w, h, stage, font);
        this.restX = restX;
    }

    /**
     * advance phase, draw the mascot, and manage the blink overlay
     */
    public final void animate(DrawContext canvas, long time) {
        switch (phase) {
            case PHASE_ENTER:
                // The start time is taken lazily on the first frame of the phase, so the 700 ms
                // slide always runs from when drawing begins, not from construction.
                if (slideStart == NO_SLIDE_START) {
                    slideStart = time;
                }
                int elapsed = (int) (time - slideStart);
                // After 700 ms the panel snaps to restX. The sentinel is reset so a later exit
                // slide captures a fresh start time.
                if (elapsed > 700) {
                    offsetX = restX;
                    slideStart = NO_SLIDE_START;
                    phase = PHASE_READING;
                } else {
                    // elapsed*255/700 maps 0..700 ms onto table indices 0..255, and the table
                    // value scaled by >>10 is a fixed-point fraction of width. For example, at 350
                    // ms the index is 127. elapsed stays at or below 700 here, so the index never
                    // passes 255.
                    offsetX = context.screenHeight - ((DiamondGame.quarticTable[elapsed * 255 / 700] * width) >> 10);
                }
                break;
            case PHASE_EXIT:
                if (slideStart == NO_SLIDE_START) {
                    slideStart = time;
                }
                int elapsed2 = (int) (time - slideStart);
                // On the exit slide, offsetX ends at screenHeight again, which puts the panel
                // fully off-screen before PHASE_DONE lets isClosed() report true.
                if (elapsed2 > 700) {
                    offsetX = context.screenHeight;
                    phase = PHASE_DONE;
                } else {
                    // This mirrors the enter curve: it starts at screenHeight - width and moves
                    // back out by the same eased fraction of width.
                    offsetX = (context.screenHeight - width) + ((DiamondGame.quarticTable[elapsed2 * 255 / 700] * width) >> 10);
                }
                break;
        }
        // Time and canvas are stored before super.draw, so the base class can read the current
        // frame's values.
        this.time = time;
        this.canvas = canvas;
        super.draw(time, canvas);
        // Blink overlay -- triggered every blinkPeriod ms, visible for 150 ms.
        if (time - blinkStart > blinkPeriod) {
            blinkPeriod = DiamondGame.randomInt(2000) + 2000;
            // blinkStart is set 150 ms in the past, so the next interval is counted from when the
            // eye overlay ends.
            blinkStart = time - 150L;
            lastBlinkTime = time;
        }
        // The eye stays drawn for 150 ms after lastBlinkTime. Because blinkStart and lastBlinkTime
        // start at 0, the first blink fires on the first frame.
        if (time - lastBlinkTime < 150L) {
            canvas.drawBitmapAligned(eyeImage, offsetX + overlayX + 140, offsetY + overlayY + 321, 20);
        }
    }

    /** Swallows input during slide transitions; only the reading
     * phase passes it on to PagedTextScreen. */
    @Override
    public final boolean onPointer(int action, int x, int y) {
        // Returning true outside PHASE_READING reports the event as handled, so page taps can't
        // flip pages while the panel is sliding.
        if (phase != PHASE_READING) return true;
        return super.onPointer(action, x, y);
    }

    @Override
    public final boolean onKey(int action, int keyCode) {
        // This uses the same rule as onPointer: while sliding, every key is taken by the mascot,
        // so input isn't passed to whatever lies beneath it.
        if (phase != PHASE_READING) return true;
        return super.onKey(action, keyCode);
    }

    /** Drop saved resources and trigger a full GC. */
    @Override
    public final void clearSaved() {
        super.clearSaved();
        System.gc();
    }

    /**
     * Starts the slide-out animation.
     */
    public final void startExit() {
        // Clearing the sentinel makes the exit slide time itself from its first animate() frame.
        // Calling this during the enter slide cuts straight to the exit.
        phase = PHASE_EXIT;
        slideStart = NO_SLIDE_START;
    }

    /** load the mascot's character image, the eye overlay, and
     * the per-stage page text. */
    @Override
    public final void loadPages(Object stageId) {
        overlay = DiamondGame.loadImage("mascot");
        eyeImage = DiamondGame.loadImage("mascotEye");
        // Only the first page has an open-mouth image. The null entry leaves the second slot
        // without an image.
        pageImages = new BitmapWrapper[]{DiamondGame.loadImage("mascotOpen"), null};
        pageEffects = new int[][]{{170, 477, 150}, {0, 0, 150}};
        scrollInterval = 50;
        // overlayX and overlayY place the mascot's right edge at the panel width and its bottom 15 px
        // below the panel origin. The eye overlay is drawn at a fixed 140/321 offset from this
        // point.
        overlayX = width - overlay.bitmap.getWidth();
        overlayY = -overlay.bitmap.getHeight() + 15;
        arrowImage = DiamondGame.loadImage("daR");
        footerHeight = arrowImage.bitmap.getHeight() << 1;
        frame = DiamondGame.loadImage("x");
        frameX = width;
        frameY = -overlay.bitmap.getHeight();
        anchor = 24;
        // stageId must be an Integer, or the cast throws. Stage values without a case leave
        // pageTexts unset here.
        stage = (Integer) stageId;
        bgColor = -13947091;
        scrollBarColor = -5728120;
        scrollTrackColor = -11516097;
        // Per-stage page text and per-page flags.
        switch (stage) {
            case 0:
                pageTexts = new String[]{"My name is Archie and I want us to find the lost Atlantis together! I already have a clue and I need your help. ", "This clue is a map engraved in rock. It will lead us to the island. Unfortunately, the map is incomplete. There are six precious stones missing. ", "I have discovered that the missing stones are scattered all over the world. We need to find them! And I need your help to do it. ", "First, we will go to Europe where I have information about 15 pieces of the first stone - amber. I'll tell you exactly what to do. ", "Once we have the amber, I'll show you what the map looks like. There's no time to lose. We're flying to Iceland!"};
                break;
            case 1:
                // The last page shows the first level's target score from LevelTable, so changing
                // that table changes this text.
                pageTexts = new String[]{"I know it was a long flight but we need to get to work. There are diamonds in front of you and you need to put them in order to find our stone. ", "Place 3 or more diamonds of the same type next to each other in a column (vertically) or in a row (horizontally)", "Look how simple it is. Move the selected diamonds to the right.", "Wrong! I said RED diamond in 2nd column and 3rd row on the right. Eh...", "That's good! All unnecessary diamonds were removed! You earn 10 points as a reward. On the left side of the level you can see how many points you still need to earn. ", "All right, now try to destroy 4 diamonds with one blow. Try to move green diamond to the left. ", "No, you're doing it wrong! I said GREEN diamond in 4th column, 3rd row on the left!", "Voila! Nice, right? We've created an exploding diamond. Place it in horizontal row and see what happens...", "This way you won't make a row with an exploding diamond. Focus!", "Kaboom! You rocked it. Keep going! I wonder what will happen when you make a row with 5 diamonds...", "I won't tell you anything, check it for yourself ;) All right. Play a little and try to earn " + LevelTable.levels[0][0].targetPoints + " pts. Good luck!"};
                noNextFlags = new boolean[]{false, false, true, true, false, true, true, true, true, false, false};
                noPrevFlags = new boolean[]{false, false, false, true, true, true, true, true, true, true, false};
                break;
            case 2:
                pageTexts = new String[]{"Finally! First part of amber is visible. Can you see it? It's this pulsating circle...", "Now move the diamonds so that the amber falls to the bottom of the level. Then we'll be able to collect it and complete this piece of the map. Let's do this. "};
                break;
            case 3:
                pageTexts = new String[]{"Look, here's our map. We've already got the first part of amber. We have 14 left to collect. Next stop - Great Britain. Let's go!"};
                break;
            case 4:
                pageTexts = new String[]{"It's time to get another piece. Just so you know, you can see the list of all your future tasks by clicking \"PAUSE\".", "You will also see the list on the beginning of each level. Here's the list..."};
                break;
            case 5:
                // The time limit comes from LevelTable.levels[0][2].timeLimit and is formatted at
                // load, so it follows any change to that level.
                pageTexts = new String[]{"Someone is catching up with us! We need to hurry! Underneath me you can see the progress monitor which shows how much time we have left on each level. ", "We need to find another part of the stone in the next " + DiamondGame.formatTime(LevelTable.levels[0][2].timeLimit) + " Can you do it?"};
                break;
            case 6:
                pageTexts = new String[]{"You need to focus more, because we have little time to find the remaining stones.", "The faster you will arrange the stones, the more points you'll earn.", "You can see your points multiplier under me on your right. Let's do it!"};
                break;
            case 7:
                pageTexts = new String[]{"\"Remove given number of stones \"? What is this task about?", "Okay, a quick phone call to a friend of mine and I know! You have to destroy all the diamonds of a given color indicated on the meter at the bottom. Simple!"};
                break;
            case 8:
                pageTexts = new String[]{"It's getting more difficult. Luckily, I have a bomb! To use it, press this red, flashing icon", "Wait! You have to charge the bomb first - Destroy a number of diamonds shown on the meter under the icon. Let's try..."};
                noNextFlags = new boolean[]{true, false};
                break;
            case 9:
                pageTexts = new String[]{"Bomb is charged. Choose where to blow it up and then click on this place once again to detonate the bomb.", "Big kaboom! That's what I'm talking about. To use the bomb again, you have to recharge it. "};
                noNextFlags = new boolean[]{true, false};
                noPrevFlags = new boolean[]{false, true};
                break;
            case 10:
                pageTexts = new String[]{"I was afraid of that. They've slipped us the skull. We can't detonate around it or even touch it!", "We can only move it to the bottom, blow it up or destroy with one of the boosters. For getting rid of the skull, we will earn 1000 pts"};
                break;
            case 11:
                pageTexts = new String[]{"I have a new booster! It kind of has a stupid name:  \"" + GameText.MODE_NAMES[2] + "\". That's because it removes random stones from the level.", "Unfortunately, I only have space for one booster in my backpack. You have to choose which one to take. Click on it to see the description.", "That's great. Double click on it to add it to the backpack. Another click will remove it if you change your mind. Try...", "There you go. You can't see? Aaah... Sorry, I'm blocking the view. Don't worry, I'm going now."};
                noNextFlags = new boolean[]{false, true, true, false};
                noPrevFlags = new boolean[]{false, false, true, true};
                break;
            case 12:
                pageTexts = new String[]{"Hmm... Some diamonds have frozen. Let's try to destroy adjacent diamonds. Maybe we can defrost them? "};
                break;
            case 13:
                pageTexts = new String[]{"We're in the mountains, that's why there's so many rocks. We can't move them. Maybe it's best if they fall down by themselves."};
                break;
            case 14:
                pageTexts = new String[]{"I bought a new backpack. We have more space for boosters! No need to thank me..."};
                break;
            case 15:
                pageTexts = new String[]{"Almost all amber is ours! There's only one last piece left. This level is a bit strange because it has an irregular shape, but you can do it!"};
                break;
            case 16:
                pageTexts = new String[]{"Hurray! It worked! First stone is in its place. Let's go, Asia is waiting!"};
                break;
            case 17:
                pageTexts = new String[]{"Be careful! You can't make any mistakes when you're swapping the stones because we'll be in... trouble!"};
                break;
            case 18:
                pageTexts = new String[]{"Another package has arrived, this time we got a booster: \"" + GameText.MODE_NAMES[0] + "\"", "If we use it, we can destroy all diamonds of the same type on the level."};
                break;
            case 19:
                pageTexts = new String[]{"Nicely done. Two stones are ours! Now it's time to get the diamond. Where? In Africa, of course!"};
                break;
            case 20:
                pageTexts = new String[]{"Next new booster is: \"" + GameText.MODE_NAMES[5] + "\". Use it and you'll earn additional " + DiamondGame.formatTime(60000) + " time."};
                break;
            case 21:
            // Stages 21 and 27 share the same page text.
            case 27:
                pageTexts = new String[]{"Another backpack bought. We have extra space for boosters!"};
                break;
            case 22:
                pageTexts = new String[]{"A couple of stones are tangled in lianas. Try to make a few detonations around them, maybe the lianas will break ;)"};
                break;
            case 23:
                pageTexts = new String[]{"It's hot in Africa, isn't it? Take something warm for the next mission, because we're going to Antarctica..."};
                break;
            case 24:
                pageTexts = new String[]{"And another booster is available: \"" + GameText.MODE_NAMES[4] + "\". Use it carefully, it is very powerful! "};
                break;
            case 25:
                pageTexts = new String[]{"Those damned Eskimos have left some obstacles. We can destroy those walls by blowing them up."};
                break;
            case 26:
                pageTexts = new String[]{"Ooops... There was a virus in one of the cracks and now one of the stones is sick.", "The virus will slowly infect other stones and only a close detonation will stop it. "};
                break;
            case 28:
                pageTexts = new String[]{"The emerald is ours! Only two more stones and doors to Atlantis will open! "};
                break;
            case 29:
                pageTexts = new String[]{"Finally! We have access to all the boosters. Now we can find rest of the stones in a blink of an eye ;)"};
                break;
            case 30:
                pageTexts = new String[]{"You're so close... Just one more piece of Alexandrite and we'll have all the stones."};
                break;
            case 31:
                pageTexts = new String[]{"At last! I've been waiting for this moment for a very long time. Finally, Atlantis will be ours!", "Are you ready? Atlantis, here we come..."};
                break;
            case 32:
                pageTexts = new String[]{"Hurray! We've found the Atlantis. We're going to be rich!!!", "Of course, half of the gold is yours. I couldn't have done it without you:)"};
                break;
        }
    }

    /** @return true once the slide-out animation has finished. */
    public final boolean isClosed() {
        return phase == PHASE_DONE;
    }
}
