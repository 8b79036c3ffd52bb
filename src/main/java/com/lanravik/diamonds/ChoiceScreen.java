/*
 * Runs a menu of option codes as a small state machine driven by update: the screen settles into
 * the interactive state 2, where pointer and key input move the focus and activate() acts on the
 * code of the focused option. A code of 0, or a confirmed exit prompt, moves the machine to state
 * 6, which posts START_EVENT or an exit event to the game's queue; handleEvent calls onStart when
 * it receives START_EVENT. Dialogs are built in the constructor or in activate and handed to the
 * context. Their answers come back in onEvent, which reads the dialog's type and selected button.
 * Input is taken only while dialog and pendingDialog both equal GameApp.NO_DIALOG.
 */
package com.lanravik.diamonds;

import java.util.Vector;

// Menu screen: an option is focused with the keys or the pointer and acted on when it is selected.
public abstract class ChoiceScreen extends Actor
{
    /**
     * Private marker posted to the game's queue in state 6; handleEvent recognizes it by identity
     * and calls onStart.
     */
    private static final Object START_EVENT=new Object();

    /**
     * Index into options saved by activate, so state 6 can still find the chosen option after
     * focused has been reset to -1.
     */
    public int selectedIndex;
    /**
     * Menu currently handed to the context; onEvent switches on its type and reads its selected
     * button.
     */
    public ChoiceMenu dialog;
    /**
     * Time stamp that the timed states compare with time.
     */
    private long stateEnd;
    private String[] dialogLabels;
    private int[] dialogCodes;
    /**
     * Focus target requested by a key press, -1 when none; update applies it in state 2 or 3 and
     * then clears it.
     */
    private int pendingFocus=-1;
    /**
     * Field initializers run after the Actor constructor, so context can already be read here.
     */
    private final GameEngine eventQueue=context.game;
    /**
     * Option codes by position: code 0 leads to START_EVENT, 1 opens a text dialog with a Close
     * button, and 4 asks whether to close the application; other codes do nothing when activated.
     */
    public final int[] options;
    /**
     * Index of the highlighted option, -1 when none.
     */
    public int focused;
    /**
     * State of update's machine: 0 and 1 lead to the interactive state 2, with 3 as its waiting
     * variant; 4 and 5 lead to 6, which acts on the chosen option and moves to 7, where nothing
     * more happens.
     */
    private int state;
    /**
     * Button labels of the intro dialog; introCodes holds, at the same index, the code onEvent
     * acts on.
     */
    private String[] introLabels;
    private int[] introCodes;
    /**
     * Dialog waiting to be shown; update hands it to the context once the screen is visible in
     * state 2, then clears it.
     */
    private ChoiceMenu pendingDialog;

    public ChoiceScreen(GameApp display, int[] options)
    {
        super(display, display.screenWidth, display.screenHeight);
        this.options=options;
        focused=-1;
        state=0;

        // The intro dialog is prepared only once.
        if (!eventQueue.introShown)
        {
            // The flag is set before the dialog is built, so any later construction of a screen
            // skips this block.
            eventQueue.introShown=true;
            ChoiceMenu intro;
            if (!eventQueue.termsAccepted)
            {
                // okOnly chooses a single OK button instead of an Accept and Exit pair.
                if (eventQueue.okOnly)
                {
                    introLabels=new String[] { "OK" };
                    // Code 3 and code 0 are both handled in onEvent by accepting the terms;
                    // code 2 exits.
                    introCodes=new int[] { 3 };
                }
                else
                {
                    introLabels=new String[] { "Accept", "Exit" };
                    introCodes=new int[] { 0, 2 };
                }
                // Type 1 marks this dialog as the intro, which onEvent answers through introCodes.
                intro=ChoiceMenu.createMessage(this.context, 1,
                        "One of the best games of the decade returns in a new, amazing edition! Thanks to your supreme skills in finding precious stones, you can now be a part of a top secret expedition. With Archie the archaeologist, you will travel across the world on a quest to find map fragments that will lead you to... the lost Atlantis. \n\nDuring the excavations near Giza, a famous archaeologist Archie has uncovered mysterious illustrations carved in stone. It turned out it was a... map leading to the lost Atlantis! It's a mythical land believed to be built entirely out of gold. The legends say Atlantis was lost somewhere in the waters of Mediterranean Sea. Whoever finds it, he'll never have to worry about the money. So no wonder that when those news reached the Minister of Finance, he wanted to go on a search of the sunken island right away. Unfortunately, the map is incomplete, but thanks to difficult research, it was possible to locate the missing pieces that are hidden in museums and galleries scattered all over the globe. Archie was send to assemble the map and he needs someone who has plenty of time on his hands. Isn't it a coincidence that he happened to pick your phone number?\n\nControls: The application uses the touch screen. Move your finger across the screen to scroll through long texts and reveal hidden areas. Touch the buttons to perform actions (so called taps).\n\n",
                        introLabels);
            }
            else intro=eventQueue.isReady() ? GameApp.NO_DIALOG : GameApp.CLOSED_DIALOG;
            // With the terms already accepted no intro text is shown; the dialog is NO_DIALOG when
            // isReady() is true and CLOSED_DIALOG otherwise.
            pendingDialog=intro;
        }

        if (pendingDialog==GameApp.NO_DIALOG) pendingDialog=GameApp.NO_DIALOG;
        // CLOSED_DIALOG is stored as NO_DIALOG, so update hands NO_DIALOG to the context instead.
        if (pendingDialog==GameApp.CLOSED_DIALOG) pendingDialog=GameApp.NO_DIALOG;
    }

    // Returns the index of the option at the given vertical pointer position.
    public abstract int indexAt(int y);

    /**
     * Advances the state machine by one step per call and always returns false. State 0 sets
     * stateEnd to the current time, so its check passes and the machine reaches 2 in the same
     * call; 4 reaches 6 the same way. In state 2 a pending dialog is shown and a key-requested
     * focus is applied. State 6 posts the event for options[selectedIndex] and moves on to 7.
     */
    @Override
    public boolean update()
    {
        // 2 is the default target, so a case that leaves next unchanged returns to, or stays in,
        // the interactive state.
        int next=2;

        switch (state)
        {
            case 0:
                stateEnd=time;
                next=1;
                if (time>=stateEnd) next=2;
                break;

            case 1:
                next=-1;
                if (time>=stateEnd) next=2;
                break;

            case 2:
                // Show the pending dialog once the screen is active.
                if (visible && pendingDialog!=null)
                {
                    // The same dialog becomes both this screen's dialog and the context's pending
                    // menu.
                    context.pendingMenu=dialog=pendingDialog;
                    pendingDialog=null;
                }
                if (pendingFocus==-1)
                {
                    next=-1;
                    break;
                }
                // Applies the key-requested focus and clears the request, while next stays 2.
                stateEnd=time;
                if (time>=stateEnd) { focused=pendingFocus; pendingFocus=-1; }
                else next=3;
                break;

            case 3:
                // State 3 applies the pending focus once time reaches stateEnd and then returns to
                // 2 through the default next.
                if (time>=stateEnd) { focused=pendingFocus; pendingFocus=-1; }
                else next=-1;
                break;

            case 4:
                stateEnd=time;
                next=5;
                if (time>=stateEnd) next=6;
                break;

            case 5:
                next=-1;
                if (time>=stateEnd) next=6;
                break;

            case 6:
                // Example: after activate on an option with code 4 and a confirmed exit prompt,
                // this posts GameEngine.EXIT with 10.
                switch (options[selectedIndex])
                {
                    case 0:
                        // onStart is not called here; handleEvent calls it on receiving
                        // START_EVENT.
                        eventQueue.post(17, START_EVENT);
                        break;
                    case 4:
                        eventQueue.post(10, GameEngine.EXIT);
                        break;
                    default:
                        break;
                }
                next=7;
                break;

            default:
                next=-1;
                break;
        }

        // -1 keeps the current state.
        if (next!=-1) state=next;
        return false;
    }

    /**
     * Pointer input counts only in states 2 and 3 with no dialog shown or pending, and the method
     * always returns false. Action 0 focuses the option under y, action 1 drops the focus once y
     * leaves that option, and action 2 activates the option if y is still over it. Sliding off an
     * option before action 2 therefore cancels it.
     */
    @Override
    public final boolean onPointer(int action, int x, int y)
    {
        if ((state==2 || state==3) && dialog==GameApp.NO_DIALOG && pendingDialog==GameApp.NO_DIALOG)
        {
            switch (action)
            {
                case 0:
                {
                    int index=indexAt(y);
                    if (index>=0 && index<options.length)
                    {
                        focused=index;
                        break;
                    }
                    focused=-1;
                    break;
                }
                case 1:
                    if (focused!=-1 && !hitsOption(y, focused)) focused=-1;
                    break;
                case 2:
                    if (focused!=-1 && hitsOption(y, focused)) activate();
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Handles START_EVENT itself and passes every other object to Actor's handler.
     */
    @Override
    public final boolean handleEvent(Object o)
    {
        boolean handled;
        if (o==START_EVENT)
        {
            onStart();
            handled=true;
        }
        else handled=super.handleEvent(o);
        return handled;
    }

    /**
     * Keys count only in state 2 with no dialog shown or pending, and the method returns false in
     * every case. Key -5 on action 0 activates the focused option. Keys -2 and -1 on any action
     * but 1 move the focus: with no focus, -2 picks the first option and -1 the last at once.
     * Otherwise -2 steps forward and -1 back, wrapping at the ends. Example with 3 options:
     * focused 2 with key -2 gives (1+3+2)%3=0, and focused 0 with key -1 gives (-1+3+0)%3=2.
     */
    @Override
    public final boolean onKey(int action, int keyCode)
    {
        if (state==2 && dialog==GameApp.NO_DIALOG && pendingDialog==GameApp.NO_DIALOG)
        {
            if (keyCode!=-2 && keyCode!=-1 || action==1)
            {
                if (keyCode==-5 && action==0 && focused!=-1) activate();
            }
            else if (focused==-1) focused=keyCode==-2 ? 0 : options.length-1;
            else pendingFocus=((keyCode!=-2 ? -1 : 1)+(options.length+focused))%options.length;
        }
        return false;
    }

    /**
     * Called with a dialog's result; dialog must be non-null, since its type is read first. Type 1
     * is the intro, and type 5 is the exit prompt built by activate. The resulting dialog is
     * handed back to the context unless it is CLOSED_DIALOG, which is turned into NO_DIALOG
     * instead.
     */
    public void onEvent(Object o)
    {
        switch (dialog.type)
        {
            case 1:
                switch (introCodes[dialog.selectedIndex()])
                {
                    case 0:
                    case 3:
                        // Accepting the terms closes the intro. When acceptTerms() returns false
                        // the result is CLOSED_DIALOG, which the final check turns into NO_DIALOG
                        // without handing it to the context.
                        dialog=eventQueue.acceptTerms() ? GameApp.NO_DIALOG : GameApp.CLOSED_DIALOG;
                        break;
                    case 2:
                        dialog=GameApp.NO_DIALOG;
                        eventQueue.post(10, GameEngine.EXIT);
                        break;
                    default:
                        break;
                }
                break;
            // Type 4 reads the selection without using it, then closes like any unlisted type.
            case 4:
                dialog.selectedIndex();
                // Falls through.
            default:
                dialog=GameApp.NO_DIALOG;
                break;
            case 5:
                // The second button confirms closing the application.
                if (dialog.selectedIndex()==1) state=6;
                dialog=GameApp.NO_DIALOG;
                break;
        }
        if (dialog==GameApp.CLOSED_DIALOG) dialog=GameApp.NO_DIALOG;
        else context.setMenu(dialog);
    }

    // Tells whether the given vertical pointer position is over the option with the given index.
    public abstract boolean hitsOption(int y, int index);

    /**
     * Acts on options[focused]; focused must be a valid index, which the pointer and key handlers
     * check before calling. Code 0 moves to state 6, 1 opens a text dialog with a Close button,
     * and 4 opens the exit prompt. The focus is cleared afterwards in every case.
     */
    public void activate()
    {
        selectedIndex=focused;
        switch (options[focused])
        {
            case 0:
                state=6;
                break;
            case 1:
            {
                // The labels and codes go through vectors and are then copied into parallel
                // arrays, so dialogCodes[i] is the code of button dialogLabels[i]. Here there is
                // one button, Close, with code 3.
                Vector labels=new Vector(9);
                Vector codes=new Vector(9);
                labels.addElement("Close");
                codes.addElement(new Integer(3));
                dialogLabels=new String[labels.size()];
                dialogCodes=new int[dialogLabels.length];
                for (int i=0; i<dialogLabels.length; i++)
                {
                    dialogLabels[i]=(String)labels.elementAt(i);
                    dialogCodes[i]=(Integer)codes.elementAt(i);
                }
                // Preselect the button with code 3.
                int closeIndex=0;
                // Finds the first button with code 3: with the single Close button the loop stops
                // at 0, and with no match closeIndex ends as -1.
                while (true)
                {
                    if (closeIndex>=dialogCodes.length)
                    {
                        closeIndex=-1;
                        break;
                    }
                    if (dialogCodes[closeIndex]==3) break;
                    closeIndex++;
                }
                // Without a code 3 the first button is preselected, and a -1 is passed on as 0
                // below.
                if (closeIndex==-1 && dialogCodes.length>0) closeIndex=0;
                // Also assigned to dialog, so onEvent later reads this dialog's type and
                // selection.
                this.context.setMenu(dialog=ChoiceMenu.createChoice(this.context,
                        "One of the best games of the decade returns in a new, amazing edition! Thanks to your supreme skills in finding precious stones, you can now be a part of a top secret expedition. With Archie the archaeologist, you will travel across the world on a quest to find map fragments that will lead you to... the lost Atlantis. \n\nDuring the excavations near Giza, a famous archaeologist Archie has uncovered mysterious illustrations carved in stone. It turned out it was a... map leading to the lost Atlantis! It's a mythical land believed to be built entirely out of gold. The legends say Atlantis was lost somewhere in the waters of Mediterranean Sea. Whoever finds it, he'll never have to worry about the money. So no wonder that when those news reached the Minister of Finance, he wanted to go on a search of the sunken island right away. Unfortunately, the map is incomplete, but thanks to difficult research, it was possible to locate the missing pieces that are hidden in museums and galleries scattered all over the globe. Archie was send to assemble the map and he needs someone who has plenty of time on his hands. Isn't it a coincidence that he happened to pick your phone number?\n\nControls: The application uses the touch screen. Move your finger across the screen to scroll through long texts and reveal hidden areas. Touch the buttons to perform actions (so called taps).\n\n",
                        dialogLabels, closeIndex==-1 ? 0 : closeIndex));
                break;
            }
            case 4:
                // The answer is read back in onEvent as dialog type 5.
                this.context.setMenu(dialog=ChoiceMenu.createMessage(this.context, 5, "Close the application?", new String[] { "No!", "Yes" }));
                break;
            default:
                break;
        }
        // Clearing the focus drops the highlight; state 6 reads the option through selectedIndex
        // instead.
        focused=-1;
    }

    /**
     * Run when handleEvent receives START_EVENT.
     */
    public abstract void onStart();
}
