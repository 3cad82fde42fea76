/*
 * Keeps the game's WJUtilsInterface in a static field and offers screen size, dp to pixel
 * conversion and URL opening through the game's activity.
 */
package wj.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;

public abstract class WJUtils {
    private static WJUtilsInterface wjutilsInterface = null;

    /**
     * The game hands its activity in once, before it uses the other calls.
     */
    public static void setUtilsInterface(WJUtilsInterface wjutilsInterface) {
        WJUtils.wjutilsInterface = wjutilsInterface;
    }

    /**
     * Like openURL, this dereferences the stored interface, so it fails with a
     * NullPointerException before setUtilsInterface.
     */
    public static Point getScreenSize() {
        Point size = new Point();
        wjutilsInterface.getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    public static int dip2px(Context context, float dpValue) {
        // Adds 0.5 before the int cast to round, e.g. 25 dp at density 1.5 gives 37.5 + 0.5 = 38
        // px.
        return (int)(dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void openURL(String url) {
        wjutilsInterface.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
