package wj.utils;

import android.app.Activity;
import android.widget.AbsoluteLayout;

/**
 * Implemented by the game's activity and handed to WJUtils and the button.
 */
public interface WJUtilsInterface {
    /**
     * WJUtils and the dialog use it for the screen, links and dialogs.
     */
    Activity getActivity();

    /**
     * The layout over the game's screen that the more games button is added to.
     */
    AbsoluteLayout getLayout();
}
