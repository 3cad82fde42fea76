/*
 * Robolectric tests that run WJExampleActivity against a local HttpServer and the
 * com.chartboost.sdk Chartboost class. setUp resets the static state by reflection and points the
 * list URL meta-data at the server. startActivity opens the server only after its completion
 * callback is registered, then waits for the load and drains the main looper. The tests check
 * interstitial throttling and back handling through log lines, the button's placement, style and
 * hide and resume, the stored list, icon cycling and the dialog's clicks.
 */
package wj.utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;

import com.chartboost.sdk.Chartboost;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class WJUtilsTest {
    /**
     * Pixel colours the button is expected to cycle through; the stored list has three apps, but
     * only these two show on the button.
     */
    private static final int RED = Color.rgb(0xD6, 0x28, 0x28);
    private static final int GREEN = Color.rgb(0x2A, 0x9D, 0x3F);
    /**
     * Copied as is into files/moregame or served over HTTP; the png names must be the appIds in
     * the list, since the reader opens appId.png and "red" is one such appId.
     */
    private static final String[] STUB_FILES = {"moregame.json", "red.png", "green.png", "blue.png"};

    private Context context = RuntimeEnvironment.getApplication();
    /**
     * Request path to response body; left empty, every request gets 404 and the load fails.
     */
    private Map<String, byte[]> served = new HashMap<String, byte[]>();
    /**
     * Counted down by startActivity once its callback is in place, releasing the held requests.
     */
    private CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Arguments of the latest onComplete: supportMoreGame, then the MoreGameData or null.
     */
    private Object[] completed;

    @Before
    public void setUp() throws Exception {
        // Statics kept by the classes under test are set back so that a button, throttle time or
        // callback left by an earlier test cannot leak in.
        reset(WJChartBoost.class, "cb", null);
        reset(WJChartBoost.class, "lastCacheTime", 0L);
        reset(WJMoreGameButton.class, "sharedMGButton", null);
        reset(WJMoreGameButton.class, "sharedMGButtonShowing", false);
        // A fresh list drops callbacks of earlier tests, whose latches and fields belong to
        // finished tests.
        reset(WJMoreGameReader.class, "callbacks", new CopyOnWriteArrayList<Object>());
        reset(Chartboost.class, "sharedChartboost", null);

        // Answers (404 for what is not served) only once the activity is up, so every test sees its
        // load complete.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
            }
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // For sendResponseHeaders, a length of -1 means no body, which suits the 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // Must be set before the activity is built, because onCreate reads it.
        setMetaData("MOREGAME_LIST_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/moregame.json");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Writes a static field by name, private or not; the null target works because the field is
     * static.
     */
    private static void reset(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private void setMetaData(String name, String value) {
        // Changes the package info that the activity's getApplicationInfo with GET_META_DATA
        // returns.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString(name, value);
    }

    private void storeStubList() throws Exception {
        File dir = new File(context.getFilesDir(), "moregame");
        dir.mkdirs();
        for (String name : STUB_FILES) {
            Files.copy(Paths.get("stubs/moregame", name), new File(dir, name).toPath());
        }
    }

    /**
     * setup() runs onCreate, so the load has already started, but its requests wait at the gate.
     * The callback is added first and the gate opened after, so onComplete cannot fire unheard.
     * Then the main looper is idled so posted work has run before the test looks.
     */
    private ActivityController<WJExampleActivity> startActivity() throws Exception {
        ActivityController<WJExampleActivity> controller = Robolectric.buildActivity(WJExampleActivity.class)
                .setup();
        CountDownLatch done = new CountDownLatch(1);
        WJMoreGameReader.addUpdateCallback(new WJMoreGameReader.MoreGameUpdateCallback() {
            @Override
            public void onBegin() {
            }

            @Override
            public void onComplete(boolean supportMoreGame, WJMoreGameReader.MoreGameData moreGameData) {
                // Runs on the download thread; the latch's countDown and await make completed
                // visible to the test thread.
                completed = new Object[] {supportMoreGame, moreGameData};
                done.countDown();
            }
        });
        gate.countDown();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    private static WJMoreGameButton button(WJExampleActivity activity) {
        // The button is the layout's first child because the activity adds nothing else.
        return (WJMoreGameButton)activity.getLayout().getChildAt(0);
    }

    private static ImageButton image(View button, int id) {
        return button.findViewById(id);
    }

    /**
     * Waits for the timer's first icon, steps on as its message does, and returns the colours shown.
     */
    private static Set<Integer> cycleIcons(WJMoreGameButton button) throws Exception {
        ImageButton image = image(button, R.id.moregame_button);
        for (int i = 0; i < 200 && shadowOf(image.getDrawable()).getCreatedFromResId() != -1; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(-1, shadowOf(image.getDrawable()).getCreatedFromResId());
        Set<Integer> colours = new HashSet<Integer>();
        for (int i = 0; i < 4; i++) {
            button.handleMessage(Message.obtain(null, 2));
            colours.add(((BitmapDrawable)image.getDrawable()).getBitmap().getPixel(1, 1));
        }
        return colours;
    }

    private static void assertLogEndsWith(String... msgs) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WJUtils");
        for (int i = 0; i < msgs.length; i++) {
            // Compares the last msgs.length log lines in order, e.g. with three messages, the last
            // three lines.
            assertEquals(msgs[i], logs.get(logs.size() - msgs.length + i).msg);
        }
    }

    @Test
    public void startWithoutSettingsShowsDialogAndLeavesEveryCallNoOp() throws Exception {
        // An empty signature should make the start show the settings dialog and turn every later
        // ChartBoost call into a no-op.
        setMetaData("CHART_BOOST_SIGNATURE", "");
        WJExampleActivity activity = startActivity().get();

        assertEquals("Please put chartboost settings in meta-data.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        WJChartBoost.cacheInterstitial();
        WJChartBoost.showInterstitial();
        assertFalse(Chartboost.sharedChartboost().hasCachedInterstitial());
        // With no interstitial to close, back falls through and finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cacheInterstitialIsThrottledFor30MinutesWhileOneIsCached() throws Exception {
        startActivity();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(Chartboost.sharedChartboost().hasCachedInterstitial());

        WJChartBoost.cacheInterstitial();
        assertLogEndsWith("chartBoost hasCachedInterstitial and less than 30m.");
        // Moving the last cache time back 1,800,000 ms (30 min) lets the next call request again
        // although one is still cached.
        reset(WJChartBoost.class, "lastCacheTime", System.currentTimeMillis() - 1800000);
        WJChartBoost.cacheInterstitial();
        assertLogEndsWith("chartBoost cacheInterstitial.", "SHOULD REQUEST INSTERSTITIAL Default",
                "INTERSTITIAL 'Default' CACHED");
    }

    @Test
    public void showInterstitialShowsAndRequestsTheNext() throws Exception {
        startActivity();
        WJChartBoost.showInterstitial();

        // Showing uses up the cached interstitial, then a new one is requested and cached.
        assertLogEndsWith("INTERSTITIAL 'Default' SHOWN", "chartBoost cacheInterstitial.",
                "SHOULD REQUEST INSTERSTITIAL Default", "INTERSTITIAL 'Default' CACHED");
    }

    @Test
    public void backClosesAShowingInterstitialAndRecachesIt() throws Exception {
        WJExampleActivity activity = startActivity().get();
        WJChartBoost.showInterstitial();

        // The first back closes the showing interstitial instead of finishing; the second has
        // nothing to close.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertLogEndsWith("INTERSTITIAL 'Default' CACHED", "INTERSTITIAL 'Default' DISMISSED",
                "INSTERSTITIAL 'Default' CLOSED");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buttonIsPlacedAtTheBottomRightEdgeOnceAndSlidesIn() throws Exception {
        WJExampleActivity activity = startActivity().get();
        WJMoreGameButton button = button(activity);

        // Default screen 320x470 px at density 1: 5 px margin, 13 px more for the text image.
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)button.getLayoutParams();
        assertEquals(320 - 60 - 5, params.x);
        assertEquals(470 - 60 - 5 - 13, params.y);
        // A second call while the button exists adds no child, even with other arguments.
        WJMoreGameButton.showButton(activity, 0, 0, 10, 10, "x", "y", '0');
        assertEquals(1, activity.getLayout().getChildCount());
        assertEquals(300, button.getAnimation().getDuration());
    }

    @Test
    public void styleZeroHidesTheTextAndTwoMakesItBlack() throws Exception {
        WJExampleActivity activity = startActivity().get();

        // Clearing the shared button lets showButton create a second one at child index 1.
        reset(WJMoreGameButton.class, "sharedMGButton", null);
        WJMoreGameButton.showButton(activity, -1, -1, 60, 60, "x", "y", '0');
        WJMoreGameButton button = (WJMoreGameButton)activity.getLayout().getChildAt(1);
        // Style '0' leaves out the 13 px allowed for the text image: 470 - 60 - 5.
        assertEquals(470 - 60 - 5, ((AbsoluteLayout.LayoutParams)button.getLayoutParams()).y);
        assertEquals(View.INVISIBLE, image(button, R.id.moregame_buttontext).getVisibility());

        // Built directly, without showButton, just to read the text image for style '2'.
        button = new WJMoreGameButton(activity, "x", "y", 0, 0, 60, 60, '2');
        assertEquals(R.drawable.moregame_defaultbutton_text_black,
                shadowOf(image(button, R.id.moregame_buttontext).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void hideOnPauseComesBackOnResumeAndAPlainHideStays() throws Exception {
        ActivityController<WJExampleActivity> controller = startActivity();
        WJMoreGameButton button = button(controller.get());

        // Pause detaches the button but it still counts as showing, so resume adds the same view
        // back.
        controller.pause();
        assertNull(button.getParent());
        assertTrue(WJMoreGameButton.isShowing());
        controller.resume();
        assertEquals(controller.get().getLayout(), button.getParent());
        assertEquals(View.VISIBLE, button.getVisibility());

        // A plain hide clears the showing flag, so a later pause and resume leave the button out.
        WJMoreGameButton.hideButton(controller.get(), false);
        assertFalse(WJMoreGameButton.isShowing());
        controller.pause().resume();
        assertNull(button.getParent());
    }

    @Test
    public void buttonCyclesTheStoredIconsButTheHiddenOne() throws Exception {
        // Stored before the start while nothing is served, so the load fails and the button uses
        // these files.
        storeStubList();

        assertEquals(Set.of(RED, GREEN), cycleIcons(button(startActivity().get())));
    }

    @Test
    public void storedListLeavesThisAppOutAndIsEmptyWhenBroken() throws Exception {
        storeStubList();
        // Passing "red" as this app's id drops its entry: three stored apps leave two.
        List<WJMoreGameReader.AppInfo> apps = WJMoreGameReader.readCurrentMoreGameData(context, "red")
                .getAppInfoList();
        assertEquals(2, apps.size());
        assertEquals("Green Game", apps.get(0).getName());

        // Truncated JSON makes parsing throw, and the reader returns an empty list.
        Files.write(Paths.get(context.getFilesDir().getPath(), "moregame/moregame.json"), "{".getBytes());
        assertEquals(0, WJMoreGameReader.readCurrentMoreGameData(context, "red").getAppInfoList().size());
    }

    @Test
    public void withNoGamesTheButtonShowsTheDefaultImageAndClickOpensTheDefaultPage() throws Exception {
        // Nothing stored and nothing served: the list is empty, so the button shows its default
        // image and a click opens DEF_URL.
        WJExampleActivity activity = startActivity().get();
        ImageButton image = image(button(activity), R.id.moregame_button);

        assertEquals(R.drawable.moregame_defaultbutton, shadowOf(image.getDrawable()).getCreatedFromResId());
        image.performClick();
        assertEquals("http://127.0.0.1:8000/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void clickWithGamesListsThemAndAnItemOpensItsPage() throws Exception {
        storeStubList();
        WJExampleActivity activity = startActivity().get();

        image(button(activity), R.id.moregame_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The activity's package is not in the list, so all three stored apps appear; item 1 is
        // the green one, and its click opens its url.
        assertEquals("Green Game", dialog.getListView().getAdapter().getItem(1));
        shadowOf(dialog).clickOnItem(1);
        assertEquals("http://127.0.0.1:8000/green", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void touchDimsTheButtonUntilRelease() throws Exception {
        ImageButton image = image(button(startActivity().get()), R.id.moregame_button);

        // Arguments are downTime, eventTime, action, x, y and metaState; the image alpha is 180
        // while pressed and back to 255 on release.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(180, image.getImageAlpha());
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(255, image.getImageAlpha());
    }

    @Test
    public void loadFromInternetStoresTheServedListAndTheButtonCyclesIt() throws Exception {
        for (String name : STUB_FILES) {
            // Paths match the list URL and the icon names resolved against it, e.g. "/red.png".
            served.put("/" + name, Files.readAllBytes(Paths.get("stubs/moregame", name)));
        }
        WJExampleActivity activity = startActivity().get();

        // The served list sets supportMoreGame to true, and all three of its apps reach the
        // dialog.
        assertEquals(true, completed[0]);
        assertEquals(Set.of(RED, GREEN), cycleIcons(button(activity)));
        image(button(activity), R.id.moregame_button).performClick();
        assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
    }

    @Test
    public void failedLoadKeepsTheStoredListAndCompletesWithNothing() throws Exception {
        storeStubList();
        WJExampleActivity activity = startActivity().get();

        // Nothing is served, so the load completes with (false, null), yet the stored files stay
        // because the failure comes before anything is deleted.
        assertEquals(false, completed[0]);
        assertNull(completed[1]);
        assertEquals(Set.of(RED, GREEN), cycleIcons(button(activity)));
    }
}
