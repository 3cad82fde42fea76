/*
 * Sets up the game screen and wires it to the wj.utils helpers: an AbsoluteLayout becomes the
 * content view, the activity registers itself with WJUtils, ChartBoost is started with an
 * interstitial cached, and a more games list load runs in the background. The lifecycle callbacks
 * then forward start and stop to WJChartBoost and hide the button on pause, bringing it back on
 * resume. Back presses go to WJChartBoost first.
 */
package wj.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.AbsoluteLayout;

/**
 * Example of the game's part: an activity that hands itself to wj.utils, starts the ads, loads the
 * more games list from the MOREGAME_LIST_URL meta-data and shows the button in the bottom-right
 * corner.
 */
public class WJExampleActivity extends Activity implements WJUtilsInterface {
    /**
     * Page the button opens when there are no games; the test clicks the empty button and expects
     * exactly this address.
     */
    private static final String DEF_URL = "http://127.0.0.1:8000/";

    /**
     * Root view handed out by getLayout; the more games button is added to it as a child.
     */
    private AbsoluteLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layout = new AbsoluteLayout(this);
        setContentView(layout);

        // Comes before the other calls because WJUtils's static methods read the interface set
        // here.
        WJUtils.setUtilsInterface(this);
        WJChartBoost.start(this);
        WJChartBoost.cacheInterstitial();

        String listUrl = null;
        try {
            listUrl = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("MOREGAME_LIST_URL");
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Returns at once; the list and icons arrive on another thread after onCreate has
        // finished.
        WJMoreGameReader.loadFromInternet(this, listUrl, getPackageName());

        // 60 dp in pixels, e.g. 60 px at density 1.
        int size = WJUtils.dip2px(this, 60);
        // -1, -1 leaves the placement to the button; at density 1 on a 320x470 screen the test
        // finds it at x 255, y 392. Style '1' keeps the text image, which '0' hides.
        WJMoreGameButton.showButton(this, -1, -1, size, size, getPackageName(), DEF_URL, '1');
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public AbsoluteLayout getLayout() {
        return layout;
    }

    @Override
    protected void onStart() {
        super.onStart();
        WJChartBoost.onStart(this);
    }

    @Override
    protected void onStop() {
        WJChartBoost.onStop(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        // With true the button is detached but still counts as showing, so resumeButton adds it
        // back; the test checks this.
        WJMoreGameButton.hideButton(this, true);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        WJMoreGameButton.resumeButton(this);
    }

    @Override
    public void onBackPressed() {
        // A true result means WJChartBoost used the press to close a showing interstitial;
        // otherwise the default back behaviour finishes the activity.
        if (WJChartBoost.onBackPressed() == false) {
            super.onBackPressed();
        }
    }
}
