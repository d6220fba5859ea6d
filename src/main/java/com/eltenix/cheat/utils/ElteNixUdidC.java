/*
 * Supplies a device identifier that stays the same across calls and, where another app's copy can
 * be found, across apps. getCustomUDID first reads the id from this app's private file
 * store_for_udid. It then looks for the same file under other installed apps' data directories,
 * and only if both fail does it create a random UUID. Whatever it obtains is written back locally,
 * so later calls take the first path.
 */
package com.eltenix.cheat.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.eltenix.core.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class ElteNixUdidC {
    public static final String TAG = ElteNixUdidC.class.getSimpleName();
    private static final String STORE_FOR_UDID = "store_for_udid";

    public static String getCustomUDID(Context context) {
        String result = loadUDIDLocally(context, STORE_FOR_UDID);
        if (result == null) {
            result = findUDIDInOtherApps(context, STORE_FOR_UDID);
            if (result == null) {
                result = UUID.randomUUID().toString();
            }
            // Saving here, not only for new UUIDs, also copies an id found in another app into
            // this app's own store.
            IOUtils.saveString(context, STORE_FOR_UDID, result);
        }
        return result;
    }

    private static String loadUDIDLocally(Context context, String file) {
        File udidFile = context.getFileStreamPath(file);
        if (udidFile.exists()){
            return IOUtils.loadString(udidFile);
        }

        return null;
    }

    private static String findUDIDInOtherApps(Context context, String file) {
        File udidFile = context.getFileStreamPath(file);
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo current = null;
            try {
                current = pm.getApplicationInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String fullPath = udidFile.getCanonicalPath();

            // The path is cut at this app's data directory, e.g.
            // /data/data/app.a/files/store_for_udid leaves /files/store_for_udid, which is then
            // tried under each app's dataDir; if the lookup failed or the path lies elsewhere, no
            // search is made.
            if (current != null && fullPath.startsWith(current.dataDir)) {
                String independentPathPart = fullPath.substring(current.dataDir.length());

                List<ApplicationInfo> packs = pm.getInstalledApplications(0);
                for (ApplicationInfo ai : packs) {
                    File potentialFile = new File(ai.dataDir, independentPathPart);
                    // The first existing copy wins, in the order getInstalledApplications returns
                    // them.
                    if (potentialFile.exists()) {
                        udidFile = potentialFile;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs even after an IOException, so whichever file was chosen is still tried; if it
            // does not exist the method returns null.
            if (udidFile.exists()){
                return IOUtils.loadString(udidFile);
            }
        }

        return null;
    }
}
