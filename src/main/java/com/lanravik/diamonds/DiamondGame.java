/*
 * Runs the diamond game on top of GameEngine. It builds the screens for states 3, 101, 102 and
 * 103, builds the in-game prompts by dialog id, and keeps settings and progress in static fields.
 * update reads the save record, loads the splash and sounds, fills three 256-entry easing tables,
 * waits on the splash image and then moves to the main menu. loadState and saveState read and
 * write the static fields in one fixed byte order under the DIA2MYD key, and setOption and
 * toggleSound save that record at once. Only one prompt is held in dialog at a time, and
 * closeDialog clears it so the next one can be built.
 */
package com.lanravik.diamonds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class DiamondGame extends GameEngine
{
    /**
     * buildDialog's switch matches these ids by value, so a new id must not reuse any number here;
     * note that 21 to 23 are declared after 28.
     */
    private static final int HINT_OFFER_DIALOG_ID = 0;
    private static final int LEVEL_COMPLETE_DIALOG_ID = 1;
    private static final int HINT_ACTIVATED_DIALOG_ID = 2;
    private static final int BONUS_OFFER_DIALOG_ID = 3;
    private static final int EXTRA_BOOSTER_DIALOG_ID = 4;
    private static final int BOOSTER_OFFER_DIALOG_ID = 5;
    private static final int BOOSTER_UNLOCKED_DIALOG_ID = 6;
    private static final int TIME_OUT_DIALOG_ID = 7;
    private static final int TIME_OUT_OK_DIALOG_ID = 8;
    private static final int NEED_ANTIDOTE_DIALOG_ID = 9;
    private static final int ANTIDOTE_DIALOG_ID = 10;
    private static final int RESHUFFLE_DIALOG_ID = 11;
    private static final int RESHUFFLE_OK_DIALOG_ID = 12;
    private static final int GET_PATHOLOGIST_DIALOG_ID = 13;
    private static final int GET_PATHOLOGIST_OK_DIALOG_ID = 14;
    private static final int MISSION_ACCOMPLISHED_DIALOG_ID = 15;
    private static final int TASK_COMPLETED_DIALOG_ID = 16;
    private static final int LEVEL_COMPLETE_VARIANT_DIALOG_ID = 17;
    private static final int MISSION_FAILED_DIALOG_ID = 18;
    private static final int BOOSTER_NOT_READY_DIALOG_ID = 19;
    private static final int BOOSTER_READY_DIALOG_ID = 20;
    private static final int SLIDE_PROMPT_DIALOG_ID = 24;
    private static final int NORMAL_PROMPT_DIALOG_ID = 25;
    private static final int RESHUFFLE_CHOICE_DIALOG_ID = 26;
    private static final int RATE_PROMPT_DIALOG_ID = 28;
    private static final int AUTOSAVE_PROMPT_DIALOG_ID = 21;
    private static final int AUTOSAVE_OK_DIALOG_ID = 22;
    private static final int SAVE_PROMPT_DIALOG_ID = 23;

    static
    {
        // Dialog ids that carry the special offer text
        int[] offerDialogIds =
        {
            BONUS_OFFER_DIALOG_ID, BOOSTER_OFFER_DIALOG_ID, SAVE_PROMPT_DIALOG_ID, AUTOSAVE_PROMPT_DIALOG_ID, GET_PATHOLOGIST_DIALOG_ID
        };
    }

    /**
     * Key code last passed to setError, stored before the engine handles it.
     */
    public static int lastKeyCode;
    // Fixed-point curve lookup tables (1024 = 1.0)
    public static final int[] quarticTable = new int[256];
    /**
     * Entry i is i/255 scaled to 1024, so entry 255 is 1024 and entry 128 is 514.
     */
    public static final int[] linearTable = new int[256];
    /**
     * Entry i is (i/255) cubed times 1024; entry 128 is 129. update hands this table to
     * ChoiceMenu.
     */
    private static int[] cubicTable = new int[256];
    /**
     * Prompt currently built; while it is non-null, showDialog and showDialogAsync do nothing
     * until closeDialog clears it.
     */
    public ChoiceMenu dialog;
    /**
     * Set when state 101 is built, and set to null by cleanupForState while the state is 101.
     */
    public GameScreen boardView;
    /**
     * saveState writes every static field from here through soundOn, and loadState reads each one
     * back.
     */
    public static boolean musicEnabled = false;
    /**
     * startNewGame sets this to 4.
     */
    public static int stage = 0;
    /**
     * Seven task flags, one record byte each; startNewGame sets every one to true.
     */
    public static boolean[] taskCompleted = new boolean[7];
    /**
     * While true, buildCompletionDialog leaves out the line about the next saved level;
     * startNewGame sets it.
     */
    public static boolean saveDisabled = false;
    public static int savedScore = 0;
    /**
     * Thirty-three flags, one a mascot popup (by its stage): it was shown. The loops in loadState
     * and saveState use the literal 33, so changing this size breaks the saved layout.
     */
    public static final boolean[] popupShown = new boolean[33];
    public static boolean autoSaveEnabled = false;
    public static boolean boardReset = false;
    public static boolean saveAfterLevel = false;
    /**
     * update copies savedLevel into LevelProgress.stage and savedBoard into LevelProgress.world.
     */
    public static int savedLevel = 0;
    public static int savedBoard = 0;
    private static boolean soundOn = false;
    public boolean needsRedraw;
    /**
     * Index into GameText.MODE_NAMES, taken from args[0] of the booster offer prompt.
     */
    public int boosterIndex;
    /**
     * The key stone's x and y on screen, passed to GemRevealScreen when state 103 is built.
     */
    public int[] keyStonePosition = new int[2];

    /**
     * Sets up the two name tables that findIndex searches, menu items first and dialogs second.
     */
    public DiamondGame()
    {
        this.menuItems = new ConstraintNames();
        this.dialogs = new DialogTable();
    }

    /**
     * Multiplies before dividing so small percentages keep precision; percentOf(250, 30) is
     * 30*250/100 = 75. The product must fit in an int.
     */
    public static final int percentOf(int value, int percent)
    {
        return percent * value / 100;
    }

    /**
     * Nearest-neighbour resize of a row-major pixel array, done only when scale is below 100.
     * Otherwise the input array comes back as is, and newWidth and newHeight are ignored. When a
     * 4-wide row is shrunk to 2, output x 0 and 1 read source x 0 and 2.
     */
    public static final int[] scaleArray(int[] pixels, int srcWidth, int srcHeight, int scale, int newWidth, int newHeight)
    {
        if (scale < 100)
        {
            int[] scaled = new int[newWidth * newHeight];

            for (int y = 0; y < newHeight; ++y)
            {
                // Integer division rounds down, so srcY stays below srcHeight while y is below
                // newHeight; the same holds for srcX.
                int srcY = y * srcHeight / newHeight;

                for (int x = 0; x < newWidth; ++x)
                {
                    int srcX = x * srcWidth / newWidth;
                    scaled[(y * newWidth + x)] = pixels[(srcY * srcWidth + srcX)];
                }
            }

            pixels = scaled;
        }

        return pixels;
    }

    /**
     * Builds the end-of-level prompt: level name, then the stage line or a retry text, and the
     * task checklist built with the inverse of isSpecial. With isReshuffle the layout is name,
     * checklist and a closing question. Otherwise the stage line appears only while saveDisabled
     * is false and the level index is at most 86.
     */
    private ChoiceMenu buildCompletionDialog(boolean isSpecial, boolean isReshuffle, int dialogId)
    {
        int dialogWidth = ChoiceMenu.defaultWidth(canvas);
        WrappedTextLayer progressActor = new WrappedTextLayer(canvas, dialogWidth / 2, 0, dialogWidth, LevelProgress.getLevelName(), this.softKeyRight);
        int levelInWorld = LevelProgress.getTarget();
        String stageText;

        if (LevelProgress.isSpecialStage())
        {
            stageText = "Level with save";
        }
        else
        {
            // A continent name is prefixed only when the target is 0; world % 5 + 1 keeps the
            // index in 1..5, so world 7 uses CONTINENTS[3]. The number shown is target + 1.
            String continentPrefix = levelInWorld == 0 ? GameText.CONTINENTS[LevelProgress.world % 5 + 1] + " " : "";
            stageText = "Level will be saved again: " + continentPrefix + (levelInWorld + 1) + ".";
        }

        WrappedTextLayer stageActor = new WrappedTextLayer(canvas, dialogWidth / 2, 0, dialogWidth, stageText, this.softKeyLeft);
        progressActor.textAnchor = 2;
        stageActor.textAnchor = 2;
        Actor[] actors;

        if (isReshuffle)
        {
            actors = new Actor[]
            {
                progressActor, new ChecklistActor(canvas, this, !isSpecial), new WrappedTextLayer(canvas, 0, 0, dialogWidth, "It was so close! Maybe we complete all the tasks and move to the next level?", this.softKeyLeft)
            };
        }
        else if (!saveDisabled && LevelProgress.getLevelIndex() <= 86)
        {
            actors = new Actor[]
            {
                progressActor, stageActor, new ChecklistActor(canvas, this, !isSpecial)
            };
        }
        else
        {
            actors = new Actor[]
            {
                progressActor, new ChecklistActor(canvas, this, !isSpecial)
            };
        }

        String[] options;

        // Special and normal prompts both get Complete/OK; only the reshuffle case offers No.
        if (isSpecial)
        {
            options = new String[] {"Complete", "OK"};
        }
        else if (isReshuffle)
        {
            options = new String[] {"Complete", "No"};
        }
        else
        {
            options = new String[] {"Complete", "OK"};
        }

        return ChoiceMenu.create(canvas, dialogId, -1, -1, actors, options, 0);
    }

    /**
     * Resets progress: every task is marked done, stage becomes 4, saveDisabled and
     * autoSaveEnabled are set, and LevelProgress.save gets null. With a screen it also replaces
     * each type-13 gem, queues sound 2 and flags a redraw. setOption passes null, which skips the
     * board part; boardReset is set in both cases.
     */
    public static void startNewGame(GameScreen screen)
    {
        stage = 4;

        for (int i = 0; i < taskCompleted.length; ++i)
        {
            taskCompleted[i] = true;
        }

        saveDisabled = true;
        LevelProgress.save(null);
        autoSaveEnabled = true;

        if (screen != null)
        {
            // The gems are replaced while boardLock is held, so other code that holds the lock
            // never sees a half-replaced board.
            synchronized (screen.boardLock)
            {
                // Fixed 8 by 8 loop, so gems must be at least 8 by 8.
                for (int i = 0; i < 8; ++i)
                {
                    for (int j = 0; j < 8; ++j)
                    {
                        if (screen.gems[i][j].type == 13)
                        {
                            screen.gems[i][j] = screen.createGem(i, j);
                        }
                    }
                }
            }

            screen.queueSound(2);
            screen.needsRefresh = true;
            screen.redrawPending = true;
        }

        boardReset = true;
    }

    /**
     * bounds is {left, top, right, bottom}, and every edge counts as inside; {0,0,10,10} contains
     * (10,10) but not (11,5).
     */
    public static boolean isInsideRect(int[] bounds, int x, int y)
    {
        return x >= bounds[0] && x <= bounds[2] && y >= bounds[1] && y <= bounds[3];
    }

    /**
     * Builds the prompt for dialogId, stores it in dialog and returns it. An unlisted id leaves
     * the field unchanged and returns it, which is null when called from showDialog. Ids 5, 7, 8,
     * 11 and 26 read args[0] as an Integer, so they need a non-null args with an Integer first.
     */
    private ChoiceMenu buildDialog(int dialogId, Object[] args)
    {
        switch (dialogId)
        {
            case HINT_OFFER_DIALOG_ID:
                this.dialog = ChoiceMenu.createMessage(canvas, dialogId, "You got stuck? Don\'t worry. After activating \"Hint\" button you will know what to do. Activate? ", ChoiceMenu.YES_NO);
                break;
            case LEVEL_COMPLETE_DIALOG_ID:
                int dialogWidth = ChoiceMenu.defaultWidth(canvas);
                WrappedTextLayer levelNameActor = new WrappedTextLayer(canvas, dialogWidth / 2, 0, dialogWidth, LevelProgress.getLevelName(), this.softKeyRight);
                levelNameActor.textAnchor = 2;
                this.dialog = ChoiceMenu.create(canvas, dialogId, -1, -1, new Actor[]
                {
                    levelNameActor, new StarsActor(canvas, dialogWidth, LevelProgress.getDifficulty()), new WrappedTextLayer(canvas, 0, 0, dialogWidth, LevelProgress.getLevelIndex() == 89 ? "Congratulations! The game is over! Want to play again? This time it won\'t be so easy, promise :)" : "Congratulations! You have moved to the next board!", this.softKeyLeft)
                }, ChoiceMenu.OK_ONLY, 0);
                break;
            case HINT_ACTIVATED_DIALOG_ID:
                this.dialog = ChoiceMenu.createMessage(canvas, dialogId, "Great! Now you can use \"Hint\" button all you want ;)", ChoiceMenu.OK_ONLY);
                break;
            case BONUS_OFFER_DIALOG_ID:
                this.dialog = ChoiceMenu.createMessage(canvas, dialogId, "More boosters = more fun. Add extra space for booster?" + buildSpecialOffer(dialogId), ChoiceMenu.YES_NO);
                break;
            case EXTRA_BOOSTER_DIALOG_ID:
                this.dialog = ChoiceMenu.createMessage(canvas, dialogId, "Now we\'re going to have fun. Extra space for booster is yours!", ChoiceMenu.OK_ONLY);
                break;
            case BOOSTER_OFFER_DIALOG_ID:
                this.boosterIndex = (Integer)args[0];
                this.dialog = ChoiceMenu.createMessage(canvas, dialogId, "Booster: \"" + GameText.MODE_NAMES[this.boosterIndex] + "\" is currently unavailable. Do you want it?" + buildSpecialOffer(dialogId), ChoiceMenu.YES_NO);
                break;
            case BOOSTER_UNLOCKED_DIALOG_ID:
                this.dialog = ChoiceMenu.createMessage(canvas, dialogId, "OK. Now you can use the booster. ", ChoiceMenu.OK_ONLY);
                break;
            case TIME_OUT_DIALOG_ID:
                // args[0] is a time in milliseconds, and half of it is offered; 60000 becomes
                // 30000, which shows as "30 sec.".
                this.dialog = ChoiceMenu.createMessage(canvas, dialogId, "Oh no! The time ran out and it was so close! How about extra " + formatTime(((Integer)args[0]).intValue() * 50 / 100), ChoiceMenu.YES_NO);
                break;
            case TIME_OUT_OK_DIALOG_ID:
                this.dialog = ChoiceMenu.createMessage(canvas, dialogId, "Wonderful! Additional " + formatTime(((Integer)args[0]).intValue() * 50 / 100) + " will save my ass ;)", ChoiceMenu.OK_ONLY);
                break;
            case NEED_ANTIDOTE_DIALOG_ID:
                this.dialog = ChoiceMenu.createMessage(canvas, dialogId, "Poor diamonds, they\'re all sick. What now? Maybe we can give them an antidote?", ChoiceMenu.YES_NO);
                break;
            case ANTIDOTE_DIALOG_ID:
                this.dialog = ChoiceMenu.createMessage(canvas, dialogId, "Done! All the diamonds are healthy again! ", ChoiceMenu.OK_ONLY);
                break;
            case RESHUFFLE_DIALOG_ID:
                // An args[0] of 1 adds the antidote clause; any other value leaves it out.
                this.dialog = ChoiceMenu.createMessage(canvas, dialogId, "Damn! I can\'t move anywhere. Maybe we\'ll reshuffle the whole level " + (((Integer)args[0]).intValue() == 1 ? "and give antidote to the sick diamonds." : "") + "?", ChoiceMenu.YES_NO);
                break;
            case RESHUFFLE_OK_DIALOG_ID:
                this.dialog = ChoiceMenu.createMessage(canvas, dialogId, "Yuppee! The level will be reshuffled!", ChoiceMenu.OK_ONLY);
                break;
            case GET_PATHOLOGIST_DIALOG_ID:
                this.dialog = ChoiceMenu.createMessage(canvas, dialogId, "Look out! Damaged devil skull can destroy us in a moment! Do you want to call the pathologist? " + buildSpecialOffer(dialogId), ChoiceMenu.YES_NO);
                break;
            case GET_PATHOLOGIST_OK_DIALOG_ID:
                this.dialog = ChoiceMenu.createMessage(canvas, dialogId, "Pathologist has saved us! We won\'t meet the skull again on this level.", ChoiceMenu.OK_ONLY);
                break;
            case MISSION_ACCOMPLISHED_DIALOG_ID:
            case MISSION_FAILED_DIALOG_ID:
                // Both ids use one builder; only MISSION_FAILED_DIALOG_ID takes the reshuffle
                // layout.
                this.dialog = buildCompletionDialog(false, dialogId == MISSION_FAILED_DIALOG_ID, dialogId);
                break;
            case TASK_COMPLETED_DIALOG_ID:
                this.dialog = ChoiceMenu.createMessage(canvas, dialogId, "All the tasks are completed. You can proceed to the next level. ", ChoiceMenu.OK_ONLY);
                break;
            case LEVEL_COMPLETE_VARIANT_DIALOG_ID:
                this.dialog = buildCompletionDialog(true, false, dialogId);
                break;
            case BOOSTER_NOT_READY_DIALOG_ID:
                this.dialog = ChoiceMenu.createMessage(canvas, dialogId, "Booster not ready! Do you want to use it now?", ChoiceMenu.YES_NO);
                break;
            case BOOSTER_READY_DIALOG_ID:
                this.dialog = ChoiceMenu.createMessage(canvas, dialogId, "OK, the booster is ready. Try to use it now!", ChoiceMenu.OK_ONLY);
                break;
            case AUTOSAVE_PROMPT_DIALOG_ID:
                int remaining = LevelProgress.stepsUntilNext();
                // A remaining of 1 reads "the next board", and any other count reads "in N
                // boards"; the level shown is getPrevious() + 1.
                String stepsMessage = "Game won\'t be saved until " + (remaining == 1 ? "the next board" : "in " + remaining + " boards") + ". If you lose, you will go back to level: " + (LevelProgress.getPrevious() + 1) + " . Enable save function for every level?" + buildSpecialOffer(dialogId);
                this.dialog = ChoiceMenu.createMessage(canvas, dialogId, stepsMessage, ChoiceMenu.YES_NO);
                break;
            case AUTOSAVE_OK_DIALOG_ID:
                this.dialog = ChoiceMenu.createMessage(canvas, dialogId, "OK. From now on, game will be automatically saved after completing each level.", ChoiceMenu.OK_ONLY);
                break;
            case SAVE_PROMPT_DIALOG_ID:
                this.dialog = ChoiceMenu.createMessage(canvas, dialogId, "Cannot save the game. You will go back to board: " + (LevelProgress.getPrevious() + 1) + " . Save now?" + buildSpecialOffer(dialogId), ChoiceMenu.YES_NO);
                break;
            case SLIDE_PROMPT_DIALOG_ID:
                this.dialog = ChoiceMenu.createMessage(canvas, dialogId, "You\'re having big problems with sliding the stone to the bottom. Maybe I can help you and remove everything under it?", ChoiceMenu.YES_NO);
                break;
            case NORMAL_PROMPT_DIALOG_ID:
                this.dialog = ChoiceMenu.createMessage(canvas, dialogId, "You seem to have some problems :( How about we complete all the tasks and try another level? ", ChoiceMenu.YES_NO);
                break;
            case RESHUFFLE_CHOICE_DIALOG_ID:
                // Same antidote rule as the reshuffle prompt, but with two custom buttons in place
                // of yes/no.
                this.dialog = ChoiceMenu.createMessage(canvas, dialogId, "Damn! I can\'t move anywhere. Maybe we\'ll reshuffle the whole level " + (((Integer)args[0]).intValue() == 1 ? "and give antidote to the sick diamonds." : "") + "? You can also use available boosters. What\'s your choice?", new String[]
                {
                    "Reshuffle", "Boosters"
                });
                break;
            case RATE_PROMPT_DIALOG_ID:
                this.dialog = ChoiceMenu.createMessage(canvas, dialogId, "Since it looks like you are doing very good, why don\'t you recommend this game to others on Google Play. Five stars would be highly appreciated :)", new String[]
                {
                    "Evaluate", "Later"
                });
                break;
        }

        return this.dialog;
    }

    /**
     * Returns the soundOn flag. toggleSound toggles it, and it is persisted in the save
     * record.
     */
    public static boolean isSoundOn()
    {
        return soundOn;
    }

    /**
     * Splits millis into whole minutes and seconds and drops the rest: 125500 gives "2 min. 5
     * sec.", 60000 gives "1 min. ", and anything under 1000 gives an empty string.
     */
    public static final String formatTime(int millis)
    {
        int seconds = millis / 1000;
        int minutes = seconds / 60;
        seconds %= 60;
        return (minutes > 0 ? minutes + " min. " : "") + (seconds > 0 ? seconds + " sec." : "");
    }

    /**
     * Offer text appended to prompts 3, 5, 13, 21 and 23. The level-save line is left out for the
     * save prompts 21 and 23, and the skull line for the pathologist prompt 13.
     */
    private static String buildSpecialOffer(int dialogId)
    {
        StringBuffer stringBuilder = new StringBuffer("\n\nAttention. A special offer just for you! You get additionally:");
        stringBuilder.append("\n-all boosters and four extra spaces in the backpack for them!");

        if (dialogId != SAVE_PROMPT_DIALOG_ID && dialogId != AUTOSAVE_PROMPT_DIALOG_ID)
        {
            stringBuilder.append("\n-level save after completing each level!");
        }

        if (dialogId != GET_PATHOLOGIST_DIALOG_ID)
        {
            stringBuilder.append("\n-no more skull!");
        }

        return stringBuilder.toString();
    }

    @Override
    protected final int cleanupForState(int initialState)
    {
        // States 3, 102 and 103 skip the engine's cleanup and return initialState unchanged. State
        // 101 drops the board screen reference and also skips it. Every other state is handled by
        // GameEngine.
        switch (this.state)
        {
            case 3:
            case 102:
            case 103:
                break;

            case 101:
                this.boardView = null;
                break;

            default:
                initialState = super.cleanupForState(initialState);
        }

        return initialState;
    }

    /**
     * Linear search by exact string match, first over menu items and then over dialogs. It returns
     * the matching key, so a name present in both resolves to the menu item; -1 means no match.
     */
    @Override
    public final int findIndex(String name)
    {
        int index;

        int itemId;

        for (index = 0; index < this.menuItems.size(); ++index)
        {
            itemId = this.menuItems.keyAt(index);

            if (this.menuItems.get(itemId).compareTo(name) == 0)
            {
                return itemId;
            }
        }

        for (index = 0; index < this.dialogs.size(); ++index)
        {
            itemId = this.dialogs.keyAt(index);

            if (this.dialogs.get(itemId).compareTo(name) == 0)
            {
                return itemId;
            }
        }

        return -1;
    }

    @Override
    protected final void update()
    {
        int i;

        // If the record read fails, the whole store is deleted; a failing delete is ignored and
        // startup goes on.
        if (storeFound)
        {
            try
            {
                this.readRecord("DIA2MYD");
            }
            catch (GameException readError)
            {
                try
                {
                    RecordStore.deleteStore("DIA2MYD");
                }
                catch (GameException deleteError) {}
            }
        }

        this.splashImage = this.loadImage("splash");
        this.sounds = new SoundManager(new String[] {"snd0", "snd1", "snd2", "snd3", "snd4", "snd5", "snd6", "snd7", "snd8", "snd9", "snd10"});
        // Copies the saved world and stage into LevelProgress after the record read above.
        LevelProgress.world = savedBoard;
        LevelProgress.stage = savedLevel;

        // Fills the easing tables; for i = 128 the quartic, linear and cubic entries are 65, 514
        // and 129.
        for (i = 0; i < 256; ++i)
        {
            quarticTable[i] = (int)(((float)i / 255.0F) * ((float)i / 255.0F) * ((float)i / 255.0F) * ((float)i / 255.0F) * 1024.0F);
            linearTable[i] = (int)(((float)i / 255.0F) * 1024.0F);
            cubicTable[i] = (int)(((float)i / 255.0F) * ((float)i / 255.0F) * ((float)i / 255.0F) * 1024.0F);
        }
        // The menus' arrows bounce along the cubic table.
        ChoiceMenu.bounceTable = cubicTable;

        ++this.stepCount;
        // Sets a splash deadline 2000 ms from now and enters state 2 before blocking.
        this.splashEnd = this.currentMillis() + 2000L;
        this.state = 2;

        // Blocks until another thread calls notify on splashImage; an interrupt also ends the
        // wait. Either way the state changes to 3.
        synchronized (this.splashImage)
        {
            try
            {
                this.splashImage.wait();
            }
            catch (InterruptedException e)
            {
            }
        }

        this.changeState(3);
    }

    /**
     * Option 0 stores value in musicEnabled. Options 1, 2, 6 and 10 reset progress through
     * startNewGame without a board and ignore value. Both paths save the record at once and ignore
     * a failed save; any other id does nothing.
     */
    @Override
    public final void setOption(int id, boolean value)
    {
        switch (id)
        {
            case 0:
                musicEnabled = value;

                try
                {
                    this.saveRecord("DIA2MYD");
                }
                catch (GameException e)
                {
                    ;
                }

                break;

            case 1:
            case 2:
            case 6:
            case 10:
                startNewGame((GameScreen)null);

                try
                {
                    this.saveRecord("DIA2MYD");
                }
                catch (GameException e)
                {
                    ;
                }

                break;

            default:
                break;
        }
    }

    /**
     * Puts the prompt on the canvas at once, but only when none is held; a request made while
     * dialog is set is dropped, not queued.
     */
    public final void showDialog(int dialogId, Object[] args)
    {
        if (this.dialog == null)
        {
            canvas.setMenu(this.buildDialog(dialogId, args));
        }
    }

    /**
     * Runs only for the DIA2MYD key with value 1 and reads in the exact order saveState writes:
     * three flag bytes, four 4-byte numbers, seven task bytes, 33 popup bytes, then an optional
     * tail. A flag is true only for byte 1, so a -1 at the end of the stream reads as false.
     */
    @Override
    protected final void loadState(String key, int value, ByteArrayInputStream in) throws GameException
    {
        super.loadState(key, value, in);

        if (key.equals("DIA2MYD") && value == 1)
        {
            musicEnabled = in.read() == 1;
            saveDisabled = in.read() == 1;
            soundOn = in.read() == 1;
            savedScore = (int)this.readLong(in, 4);
            savedBoard = (int)this.readLong(in, 4);
            savedLevel = (int)this.readLong(in, 4);
            stage = (int)this.readLong(in, 4);

            for (int i = 0; i < taskCompleted.length; ++i)
            {
                taskCompleted[i] = in.read() == 1;
            }

            for (int j = 0; j < 33; ++j)
            {
                popupShown[j] = in.read() == 1;
            }

            // The tail is read only when a marker byte exists and more bytes follow. The 4-byte
            // value after the marker is skipped, then the three newer flags are read; a record
            // without the tail leaves those flags as they were.
            if (in.read() != -1 && in.available() > 0)
            {
                this.readLong(in, 4);
                autoSaveEnabled = in.read() == 1;
                boardReset = in.read() == 1;
                saveAfterLevel = in.read() == 1;
            }
        }
    }

    /**
     * Appends the game's body to the engine's data for the DIA2MYD key with value 1; it must stay
     * in step with loadState. The body is 3 + 16 + 7 + 33 + 1 + 4 + 3 = 67 bytes.
     */
    @Override
    protected final void saveState(String key, int value, ByteArrayOutputStream out)
    {
        super.saveState(key, value, out);

        if (key.equals("DIA2MYD") && value == 1)
        {
            out.write(musicEnabled ? 1 : 0);
            out.write(saveDisabled ? 1 : 0);
            out.write(soundOn ? 1 : 0);
            this.writeLong(out, savedScore, 4);
            this.writeLong(out, savedBoard, 4);
            this.writeLong(out, savedLevel, 4);
            this.writeLong(out, stage, 4);

            for (int i = 0; i < taskCompleted.length; ++i)
            {
                out.write(taskCompleted[i] ? 1 : 0);
            }

            for (int j = 0; j < 33; ++j)
            {
                out.write(popupShown[j] ? 1 : 0);
            }

            // A marker byte of 4 and a 4-byte zero come before the three newer flags; loadState
            // reads both and discards them.
            out.write(4);
            GameEngine.writeLong(out, Float.floatToIntBits(0.0F), 4);
            out.write(autoSaveEnabled ? 1 : 0);
            out.write(boardReset ? 1 : 0);
            out.write(saveAfterLevel ? 1 : 0);
        }
    }

    /**
     * When the engine accepts the thread, this also saves the record, ignoring errors, and returns
     * true.
     */
    @Override
    protected final boolean verifyThread(Thread thread)
    {
        if (!super.verifyThread(thread))
        {
            return false;
        }
        else
        {
            try
            {
                this.saveRecord("DIA2MYD");
            }
            catch (GameException e)
            {
            }

            return true;
        }
    }

    /**
     * Same guard as showDialog, but the built prompt goes to canvas.pendingMenu and the current
     * menu is not set.
     */
    public final void showDialogAsync(int dialogId, Object[] args)
    {
        if (this.dialog == null)
        {
            canvas.pendingMenu = this.buildDialog(dialogId, args);
        }
    }

    /**
     * Saves the named record and discards any GameException, for callers that have no way to
     * handle one.
     */
    public final void trySaveRecord(String key)
    {
        try
        {
            this.saveRecord(key);
        }
        catch (GameException e)
        {
        }
    }

    /**
     * After the engine activates, the record is reset and rewritten. A storage failure goes to
     * handleStoreError and the result stays false.
     */
    @Override
    public final boolean activate()
    {
        boolean activated = false;

        if (super.activate())
        {
            try
            {
                this.resetRecord("DIA2MYD");
                this.saveRecord("DIA2MYD");
                activated = true;
            }
            catch (GameException e)
            {
                this.handleStoreError(e);
            }
        }

        return activated;
    }

    @Override
    protected final Object[] buildState(int stateId)
    {
        Actor screen;

        // Returns {screen, stateId} for states 3, 101, 102 and 103. The 101 board screen is also
        // kept in boardView, and 103 is placed at keyStonePosition. Other ids fall back to the
        // engine.
        switch (stateId)
        {
            case 3:
                screen = new MainMenuScreen(this);
                break;

            case 101:
                GameScreen gameScreen = new GameScreen(canvas, this);
                screen = gameScreen;
                this.boardView = gameScreen;
                break;

            case 102:
                screen = new MapScreen(canvas, this);
                break;

            case 103:
                screen = new GemRevealScreen(canvas, this, this.keyStonePosition[0], this.keyStonePosition[1]);
                break;

            default:
                return super.buildState(stateId);
        }

        return new Object[]
               {
                   screen, new Integer(stateId)
               };
    }

    /**
     * Flips soundOn and saves at once; if the save fails, the flip holds only in memory.
     */
    public final void toggleSound()
    {
        soundOn = !soundOn;

        try
        {
            this.saveRecord("DIA2MYD");
        }
        catch (GameException e)
        {
        }
    }

    /**
     * Stores the key code in lastKeyCode before the engine handles it.
     */
    @Override
    public final void setError(int keyCode)
    {
        lastKeyCode = keyCode;
        super.setError(keyCode);
    }

    /**
     * After the engine reset, the DIA2MYD record gets a one-element entry list whose only element
     * is null.
     */
    @Override
    public final void resetRecord(String key)
    {
        super.resetRecord(key);

        if (key.equals("DIA2MYD"))
        {
            this.appendRecord(key, new byte[1][]);
        }
    }

    @Override
    protected final String getErrorText(int index)
    {
        String text;

        // Indexes 0 to 11 all give the same retry text, 0 and 1 with a leading space; other
        // indexes come from the engine.
        switch (index)
        {
            case 0:
                text = " The action was unsuccessful. Try again?";
                break;

            case 1:
                text = " The action was unsuccessful. Try again?";
                break;

            case 2:
                text = "The action was unsuccessful. Try again?";
                break;

            case 3:
                text = "The action was unsuccessful. Try again?";
                break;

            case 4:
                text = "The action was unsuccessful. Try again?";
                break;

            case 5:
                text = "The action was unsuccessful. Try again?";
                break;

            case 6:
                text = "The action was unsuccessful. Try again?";
                break;

            case 7:
            case 8:
                text = "The action was unsuccessful. Try again?";
                break;

            case 9:
                text = "The action was unsuccessful. Try again?";
                break;

            case 10:
                text = "The action was unsuccessful. Try again?";
                break;

            case 11:
                text = "The action was unsuccessful. Try again?";
                break;

            default:
                text = super.getErrorText(index);
        }

        return text;
    }

    /**
     * Removes the canvas menu only if one is shown, then clears dialog so the next showDialog can
     * build a prompt; does nothing when no prompt is held.
     */
    public final void closeDialog()
    {
        if (this.dialog != null)
        {
            if (canvas.isMenuShown())
            {
                canvas.setMenu(GameApp.NO_DIALOG);
            }

            this.dialog = null;
        }
    }
}
