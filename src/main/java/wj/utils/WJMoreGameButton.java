/*
 * Shows one floating more-games button over the activity's layout, kept in a static instance that
 * later calls reuse, with a flag that remembers across pause and resume whether it should show.
 * The instance registers with WJMoreGameReader and gets data at construction or through
 * onComplete, and both paths end in loadMoreGameData on the handler's thread. Once the list has
 * entries, a Timer posts a message every 5 seconds and handleMessage cycles the button image
 * through the app icons. A click opens the default URL when there is no list and the more-games
 * dialog otherwise.
 */
package wj.utils;

import static wj.utils.WJLog.LOGD;

import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;

public class WJMoreGameButton extends LinearLayout implements View.OnTouchListener, View.OnClickListener,
        WJMoreGameReader.MoreGameUpdateCallback, Handler.Callback {
    private static final int HANDLER_MSG_LOAD_MOREGAME_DATA = 1;
    private static final int HANDLER_MSG_SHOW_NEXT_APP = 2;

    private static WJMoreGameButton sharedMGButton = null;
    /**
     * Whether the button should be on screen; a pause-time hide leaves it true so resumeButton can
     * restore the button.
     */
    private static boolean sharedMGButtonShowing = false;

    /**
     * Starts at -1 so the first show-next tick raises it to 0.
     */
    private int currentIdx = -1;

    private ImageButton button;
    private WJMoreGameReader.MoreGameData moreGameData;
    private Handler handler;
    private Timer timer;
    private WJUtilsInterface wjutilsInterface;
    private String defUrl;
    private String thisAppId;

    public WJMoreGameButton(WJUtilsInterface wjutilsInterface, String thisAppId, String defUrl,
            int x, int y, int width, int height, char btnStyle) {
        super(wjutilsInterface.getActivity());

        this.wjutilsInterface = wjutilsInterface;
        this.thisAppId = thisAppId;
        this.defUrl = defUrl;

        View view = inflate(getContext(), R.layout.wjmoregame_button_layout_kf, null);
        addView(view);

        button = findViewById(R.id.moregame_button);
        LayoutParams layoutParams = (LayoutParams)button.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        button.setLayoutParams(layoutParams);
        button.setOnClickListener(this);
        button.setOnTouchListener(this);

        ImageButton button_text = findViewById(R.id.moregame_buttontext);
        // '0' hides the text image, '2' swaps in the black text, and any other value keeps the
        // layout's default.
        if (btnStyle == '0') {
            button_text.setVisibility(View.INVISIBLE);
        }
        else if (btnStyle == '2') {
            button_text.setImageResource(R.drawable.moregame_defaultbutton_text_black);
        }

        LayoutParams textLayoutParams = (LayoutParams)button_text.getLayoutParams();
        textLayoutParams.width = width;
        textLayoutParams.height = height;
        button_text.setLayoutParams(textLayoutParams);

        // Bound to the looper of the constructing thread; timer ticks and reader callbacks are
        // posted through it so image changes run there.
        handler = new Handler(this);
        WJMoreGameReader.addUpdateCallback(this);

        // When the reader is not fetching from the network, stored data loads now; otherwise
        // onComplete delivers it later.
        if (WJMoreGameReader.isLoadingFromInternet() == false) {
            loadMoreGameData(null);
        }
    }

    public static void showButton(WJUtilsInterface wjutilsInterface, int x, int y, int w, int h,
            String thisAppId, String defUrl, char btnStyle) {
        LOGD("show MoreGame Button");

        // Position, size and style are used only when the instance is first created; later calls
        // just show the existing button.
        if (sharedMGButton == null) {
            LOGD("create new MoreGame Button");

            Point screenSize = WJUtils.getScreenSize();
            int margin = WJUtils.dip2px(wjutilsInterface.getActivity(), 5);
            int px, py;

            // -1 anchors to the right or bottom edge inside the margin; e.g. screen width 1080, w
            // 200 and a 10 px margin give px = 1080 - 200 - 10 = 870.
            if (x == -1) {
                px = screenSize.x - w - margin;
            }
            else {
                px = x;
            }

            if (y == -1) {
                py = screenSize.y - h - margin;
                // With any style other than '0' the button is raised a further 13 dp.
                if (btnStyle != '0') {
                    py -= WJUtils.dip2px(wjutilsInterface.getActivity(), 13);
                }
            }
            else {
                py = y;
            }

            sharedMGButton = new WJMoreGameButton(wjutilsInterface, thisAppId, defUrl, px, py, w,
                    h, btnStyle);

            AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
                    AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, px, py);
            sharedMGButton.setLayoutParams(layoutParams);
        }

        showButton(wjutilsInterface);
    }

    public static void showButton(WJUtilsInterface wjutilsInterface) {
        if (sharedMGButton != null) {
            sharedMGButtonShowing = true;

            // Added only when it has no parent, so repeated calls never add it twice but still
            // replay the slide-in.
            if (sharedMGButton.getParent() == null) {
                wjutilsInterface.getLayout().addView(sharedMGButton);
            }

            sharedMGButton.showInAni();
        }
    }

    public static void resumeButton(WJUtilsInterface wjutilsInterface) {
        LOGD("resume showMoreGameButton");

        if (sharedMGButtonShowing) {
            showButton(wjutilsInterface);
        }
    }

    public static void hideButton(WJUtilsInterface wjutilsInterface, boolean onPause) {
        if (onPause) {
            LOGD("hide MoreGame Button onPause");
        }
        else {
            LOGD("hide MoreGame Button");
        }

        // The view is removed only while the flag says it shows. A pause hide keeps the flag so
        // resumeButton re-adds it; a normal hide clears it.
        if (sharedMGButton != null) {
            if (sharedMGButtonShowing) {
                sharedMGButton.hide();
                wjutilsInterface.getLayout().removeView(sharedMGButton);
            }

            if (!onPause) {
                sharedMGButtonShowing = false;
            }
        }
    }

    public static boolean isShowing() {
        return sharedMGButton != null && sharedMGButtonShowing;
    }

    /**
     * isDestroy also resets the image to the default drawable; reloads pass false because a new
     * image follows.
     */
    public void freeData(boolean isDestroy) {
        if (moreGameData != null) {
            LOGD("free MoreGame Button data");

            button.setImageBitmap(null);
            if (isDestroy) {
                button.setImageResource(R.drawable.moregame_defaultbutton);
            }

            moreGameData.clearAndRelease();
            moreGameData = null;
        }
    }

    public void hide() {
        LOGD("hideMoreGameButton clearAnimation and invisible");

        clearAnimation();
        setVisibility(View.INVISIBLE);
    }

    public void showInAni() {
        LOGD("showMoreGameButton showInAni");

        setVisibility(View.VISIBLE);

        // Slides up from 1.5 times its own height below into place over 300 ms.
        TranslateAnimation ani = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1.5f,
                Animation.RELATIVE_TO_SELF, 0f);
        ani.setDuration(300);

        clearAnimation();
        startAnimation(ani);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Dims to alpha 180 of 255 while pressed and restores 255 on release; returning false
        // still lets the click through.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            button.setAlpha(0xff);
        }
        else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            button.setAlpha(180);
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        if (moreGameData == null || moreGameData.getAppInfoList().size() == 0) {
            WJUtils.openURL(defUrl);
        }
        else {
            WJMoreGameDialog.show(wjutilsInterface, thisAppId, defUrl);
        }
    }

    @Override
    public void onBegin() {
    }

    @Override
    public void onComplete(boolean supportMoreGame, WJMoreGameReader.MoreGameData moreGameData) {
        // May be called off the handler's thread, so the data is posted rather than applied here.
        Message msg = new Message();
        msg.what = HANDLER_MSG_LOAD_MOREGAME_DATA;
        msg.obj = moreGameData;

        handler.sendMessage(msg);
    }

    private void loadMoreGameData(WJMoreGameReader.MoreGameData moreGameData) {
        LOGD("load MoreGameData to display");

        // A null argument means stored data and is ignored once data is loaded, so stored data
        // never replaces what the button already has.
        if (moreGameData == null) {
            if (this.moreGameData != null) {
                return;
            }

            moreGameData = WJMoreGameReader.readCurrentMoreGameData(getContext(), thisAppId);
        }

        moreGameData.exceptButtonNotDisplay();
        moreGameData.readAppInfoListIconBitmap(getContext());

        int count = moreGameData.getAppInfoList().size();

        // An index past the new end restarts at 0; e.g. index 4 with a list of 3 becomes 0, and
        // the next tick shows index 1.
        if (currentIdx >= count) {
            currentIdx = 0;
        }

        // Must come before the assignment, because it releases this.moreGameData, which is still
        // the old data here.
        freeData(false);

        this.moreGameData = moreGameData;

        if (count == 0) {
            button.setImageResource(R.drawable.moregame_defaultbutton);
        }
        else {
            // Created once, first firing with no delay and then every 5000 ms; later loads post a
            // tick at once so the new list shows without waiting.
            if (timer == null) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handleShowNextApp();
                    }
                }, 0, 5000);
            }
            else {
                handleShowNextApp();
            }
        }
    }

    private void handleShowNextApp() {
        // TimerTask runs on the Timer's own thread, so the change is posted to the handler.
        Message msg = new Message();
        msg.what = HANDLER_MSG_SHOW_NEXT_APP;

        handler.sendMessage(msg);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case HANDLER_MSG_LOAD_MOREGAME_DATA: {
            WJMoreGameReader.MoreGameData moreGameData = (WJMoreGameReader.MoreGameData)msg.obj;
            loadMoreGameData(moreGameData);
            break;
        }
        case HANDLER_MSG_SHOW_NEXT_APP: {
            // Ticks do nothing while data is absent or the button is hidden, so the index does not
            // move.
            if (moreGameData != null && getVisibility() == VISIBLE) {
                int count = moreGameData.getAppInfoList().size();

                if (count != 0) {
                    // Wraps around: with 3 icons the index goes 0, 1, 2, 0.
                    currentIdx++;
                    if (currentIdx >= count) {
                        currentIdx = 0;
                    }

                    button.setImageBitmap(moreGameData.getAppInfoList().get(currentIdx)
                            .getIconBitmap());
                }
            }

            break;
        }
        }
        return true;
    }
}
