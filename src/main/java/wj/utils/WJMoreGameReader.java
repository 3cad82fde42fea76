/*
 * Keeps the more games list as a JSON file plus one png icon per app under the app's files dir.
 * readCurrentMoreGameData parses the stored file into AppInfo entries, leaving out the caller's
 * own app. loadFromInternet downloads a new list and every icon on a new thread, replaces the
 * stored files, then calls each registered MoreGameUpdateCallback. A callback must be added before
 * a load starts to hear it. MoreGameData then lets a caller keep only the button entries, decode
 * their icons and recycle them.
 */
package wj.utils;

import static wj.utils.WJLog.LOGD;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads the stored more games list (files dir: moregame/moregame.json, each icon beside it as
 * moregame/appId.png) and replaces it with a list loaded from the internet.
 */
public abstract class WJMoreGameReader {
    /**
     * onBegin runs on the thread that calls loadFromInternet, onComplete on the download thread,
     * so any view work in onComplete has to be posted to the main thread.
     */
    public interface MoreGameUpdateCallback {
        void onBegin();

        void onComplete(boolean supportMoreGame, MoreGameData moreGameData);
    }

    private static final String MOREGAME_DIR = "moregame";
    private static final String MOREGAME_FILE = "moregame.json";

    /**
     * Static and never emptied here, so a callback hears every later load. The copy on write list
     * lets the download thread iterate while another thread adds, with no
     * ConcurrentModificationException.
     */
    private static List<MoreGameUpdateCallback> callbacks = new CopyOnWriteArrayList<MoreGameUpdateCallback>();
    /**
     * Set on the caller's thread and cleared on the download thread; volatile makes the change
     * visible to readers on other threads.
     */
    private static volatile boolean loadingFromInternet = false;

    public static void addUpdateCallback(MoreGameUpdateCallback callback) {
        callbacks.add(callback);
    }

    public static boolean isLoadingFromInternet() {
        return loadingFromInternet;
    }

    /**
     * The stored list less the entry of thisAppId; an empty list when nothing is stored.
     */
    public static MoreGameData readCurrentMoreGameData(Context context, String thisAppId) {
        MoreGameData moreGameData = new MoreGameData();

        try {
            File file = new File(new File(context.getFilesDir(), MOREGAME_DIR), MOREGAME_FILE);
            // A missing file, bad JSON or a missing "apps" array all end in the catch below.
            JSONArray apps = new JSONObject(new String(readAll(new FileInputStream(file)), "UTF-8"))
                    .getJSONArray("apps");

            for (int i = 0; i < apps.length(); i++) {
                AppInfo appInfo = new AppInfo(apps.getJSONObject(i));
                // An appId that equals thisAppId is dropped; with a null thisAppId, equals is
                // always false and every entry is kept.
                if (appInfo.appId.equals(thisAppId) == false) {
                    moreGameData.appInfoList.add(appInfo);
                }
            }
        } catch (IOException | JSONException e) {
            LOGD("no stored MoreGame data: " + e);
            // An entry that fails partway, e.g. a third app without "url", leaves the first two
            // already added; clearing makes the result all or nothing.
            moreGameData.appInfoList.clear();
        }

        return moreGameData;
    }

    /**
     * Fetches the list at url and each app's icon on a background thread and stores them in place
     * of what was stored; a failed load keeps the stored list and completes with (false, null).
     */
    public static void loadFromInternet(final Context context, final String url, final String thisAppId) {
        // Set before the thread starts, so isLoadingFromInternet is already true when this method
        // returns.
        loadingFromInternet = true;
        for (MoreGameUpdateCallback callback : callbacks) {
            callback.onBegin();
        }

        new Thread() {
            @Override
            public void run() {
                boolean supportMoreGame = false;
                boolean loaded = false;

                try {
                    URL listUrl = new URL(url);
                    byte[] list = readAll(listUrl.openStream());
                    JSONObject json = new JSONObject(new String(list, "UTF-8"));
                    JSONArray apps = json.getJSONArray("apps");
                    // Every icon is downloaded into memory before anything on disk changes, so a
                    // failed download throws before the stored files are deleted.
                    byte[][] icons = new byte[apps.length()][];

                    for (int i = 0; i < apps.length(); i++) {
                        icons[i] = readAll(new URL(listUrl, apps.getJSONObject(i).getString("icon")).openStream());
                    }

                    File dir = new File(context.getFilesDir(), MOREGAME_DIR);
                    dir.mkdirs();
                    // Empties the dir so icons of apps that are no longer listed do not remain.
                    for (File file : dir.listFiles()) {
                        file.delete();
                    }
                    for (int i = 0; i < apps.length(); i++) {
                        // Saved as appId + ".png" whatever the icon path was, which is the name
                        // readAppInfoListIconBitmap opens.
                        write(new File(dir, apps.getJSONObject(i).getString("appId") + ".png"), icons[i]);
                    }
                    write(new File(dir, MOREGAME_FILE), list);

                    // A missing or non-boolean flag gives false.
                    supportMoreGame = json.optBoolean("supportMoreGame");
                    loaded = true;
                } catch (IOException | JSONException e) {
                    LOGD("load MoreGame data failed: " + e);
                }

                // Cleared before the callbacks run, so a callback already sees the load as
                // finished.
                loadingFromInternet = false;
                for (MoreGameUpdateCallback callback : callbacks) {
                    // On success each callback gets its own freshly read MoreGameData, taken from
                    // disk and without thisAppId; a failure passes null.
                    callback.onComplete(supportMoreGame,
                            loaded ? readCurrentMoreGameData(context, thisAppId) : null);
                }
            }
        }.start();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            // read returns -1 at end of stream; only the n bytes actually read are copied from
            // each chunk.
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The stream is closed here even when a read fails, so callers hand over ownership of
            // it.
            in.close();
        }
        return out.toByteArray();
    }

    private static void write(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    public static class MoreGameData {
        /**
         * getAppInfoList returns this list itself, so changes made through it change this object.
         */
        private List<AppInfo> appInfoList = new ArrayList<AppInfo>();

        public List<AppInfo> getAppInfoList() {
            return appInfoList;
        }

        /**
         * Drops the apps that are not meant for the button.
         */
        public void exceptButtonNotDisplay() {
            for (Iterator<AppInfo> it = appInfoList.iterator(); it.hasNext();) {
                // Entries with showOnButton false are removed, e.g. an app listed with
                // "showOnButton": false.
                if (it.next().showOnButton == false) {
                    it.remove();
                }
            }
        }

        public void readAppInfoListIconBitmap(Context context) {
            File dir = new File(context.getFilesDir(), MOREGAME_DIR);
            for (AppInfo appInfo : appInfoList) {
                // decodeFile gives null for a missing or unreadable file; getIconBitmap stays null
                // until this runs.
                appInfo.iconBitmap = BitmapFactory.decodeFile(new File(dir, appInfo.appId + ".png").getPath());
            }
        }

        public void clearAndRelease() {
            for (AppInfo appInfo : appInfoList) {
                // The check covers entries whose icon was never read or failed to decode; recycled
                // bitmaps must not be drawn afterwards.
                if (appInfo.iconBitmap != null) {
                    appInfo.iconBitmap.recycle();
                }
            }
            appInfoList.clear();
        }
    }

    public static class AppInfo {
        private String appId;
        private String name;
        private String url;
        private boolean showOnButton;
        private Bitmap iconBitmap;

        AppInfo(JSONObject app) throws JSONException {
            appId = app.getString("appId");
            name = app.getString("name");
            url = app.getString("url");
            // appId, name and url are required, so getString throws when one is missing;
            // showOnButton defaults to true.
            showOnButton = app.optBoolean("showOnButton", true);
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public Bitmap getIconBitmap() {
            return iconBitmap;
        }
    }
}
