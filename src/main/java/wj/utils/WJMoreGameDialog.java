/*
 * Builds an AlertDialog listing the stored games other than thisAppId; tapping a name opens that
 * game's url, and the positive button opens defUrl.
 */
package wj.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.List;

/**
 * Lists the current games by name; choosing one opens its page, and the button opens defUrl.
 */
public abstract class WJMoreGameDialog {
    public static void show(WJUtilsInterface wjutilsInterface, String thisAppId, final String defUrl) {
        final List<WJMoreGameReader.AppInfo> appInfoList = WJMoreGameReader.readCurrentMoreGameData(
                wjutilsInterface.getActivity(), thisAppId).getAppInfoList();

        // names is filled in list order, so the index a tap passes as which matches the same entry
        // in appInfoList.
        String[] names = new String[appInfoList.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = appInfoList.get(i).getName();
        }

        // With no stored games the list is empty and the dialog shows only the title and the More
        // button.
        new AlertDialog.Builder(wjutilsInterface.getActivity()).setTitle("More Games")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WJUtils.openURL(appInfoList.get(which).getUrl());
                    }
                }).setPositiveButton("More", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WJUtils.openURL(defUrl);
                    }
                }).create().show();
    }
}
