/*
 * Lets one touch gesture slide across a group of buttons and pick the one it ends on. A press
 * inside any button starts tracking and clears every selection, while remembering the button that
 * was selected before. Moves highlight whichever button is under the finger. Lifting the finger
 * selects the button under it, or restores the remembered one, and clicks it only when the
 * selection changed. Event x and y are compared with the rectangle ViewUtils.getViewRectOnScreen
 * returns for each button, so both must use the same coordinate space.
 */
package com.elnovik;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.elnovik.font.TextViewPlus;
import com.elnovik.utilities.ViewUtils;

import java.util.List;

public class ButtonSwipingHelper
{
    private enum State { Waiting, Tracking }

    /**
     * Shared, not copied: selection and hover state are set directly on these views.
     */
    private List<TextViewPlus> buttons;
    private State curState;
    /**
     * The button that was selected when tracking began, or null if there was none; cleared at the
     * end of every gesture.
     */
    private TextViewPlus originallySelected;

    public ButtonSwipingHelper(List<TextViewPlus> buttons) {
        this.buttons = buttons;
        this.curState = State.Waiting;
    }

    /**
     * Returns true only when the gesture ends on a different button than the one selected before,
     * and that button has been clicked. Events that arrive in any other state pass through and
     * return false.
     */
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        boolean result = false;
        // A press that lands on no button leaves the state at Waiting, so the moves and the lift
        // that follow are ignored.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && curState == State.Waiting)
        {
            final int x = (int)ev.getX();
            final int y = (int)ev.getY();

            for(TextViewPlus button : this.buttons)
            {
                Rect rect = ViewUtils.getViewRectOnScreen(button);
                if (rect.contains(x, y))
                {
                    curState = State.Tracking;
                    button.setHovered(true);
                    // If rectangles overlap, the first matching button in the list takes the
                    // press.
                    break;
                }
            }

            if (curState == State.Tracking)
            {
                for(TextViewPlus button : this.buttons)
                {
                    if (button.isSelected())
                        originallySelected = button;
                    button.setSelected(false);
                }
            }
        }
        else if (ev.getAction() == MotionEvent.ACTION_MOVE && curState == State.Tracking)
        {
            final int x = (int)ev.getX();
            final int y = (int)ev.getY();

            for(TextViewPlus button : this.buttons)
            {
                Rect rect = ViewUtils.getViewRectOnScreen(button);
                button.setHovered(rect.contains(x, y));
            }
        }
        else if (ev.getAction() == MotionEvent.ACTION_UP && curState == State.Tracking)
        {
            final int x = (int)ev.getX();
            final int y = (int)ev.getY();

            TextViewPlus touchUpInside = originallySelected;

            for(TextViewPlus button : this.buttons)
            {
                button.setHovered(false);
                Rect rect = ViewUtils.getViewRectOnScreen(button);
                if (rect.contains(x, y))
                {
                    // There is no break here, so with overlapping rectangles the last matching
                    // button in the list wins. Example: with B selected, lifting over C selects
                    // and clicks C, while lifting outside every button reselects B without a
                    // click.
                    touchUpInside = button;
                }
            }
            // No button was selected before and the touch ended outside all buttons
            if (touchUpInside != null)
            {
                touchUpInside.setSelected(true);
                if (touchUpInside != originallySelected)
                {
                    touchUpInside.performClick();
                    result = true;
                }
            }
            curState = State.Waiting;
            // Reset so the next press starts from Waiting with no remembered selection.
            originallySelected = null;
        }
        else if (ev.getAction() == MotionEvent.ACTION_CANCEL && curState == State.Tracking)
        {
            // The gesture was taken away: the selection goes back to what it was before it.
            for(TextViewPlus button : this.buttons)
                button.setHovered(false);
            if (originallySelected != null)
                originallySelected.setSelected(true);
            curState = State.Waiting;
            originallySelected = null;
        }

        return result;
    }
}
