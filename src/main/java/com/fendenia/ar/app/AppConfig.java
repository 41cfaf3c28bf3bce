/*
 * Keeps app-wide settings in the default SharedPreferences behind one lazily created shared
 * instance. Simple flags and the last installed version code are stored directly, while the
 * ignored update and the license are stored as Gson JSON strings. Every write goes through
 * putValue, which commits synchronously. checkVersionChange compares the package's version code
 * with the stored one. When they differ, it records the new code, sets version_first_run and
 * removes the ignored update.
 */
package com.fendenia.ar.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.fendenia.core.AppContext;
import com.fendenia.ar.service.GsonProvider;
import com.fendenia.ar.service.License;
import com.fendenia.ar.service.UpdateCheckResponse;

public class AppConfig {
    private static AppConfig instance;
    private Context context;
    private SharedPreferences prefs;

    /**
     * The context comes from AppContext, so it must be available before the first getInstance
     * call, or getting the preferences fails.
     */
    private AppConfig() {
        context = AppContext.getContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance, which is then shared
     * for the life of the process.
     */
    public static synchronized AppConfig getInstance() {
        if (instance == null)
            instance = new AppConfig();
        return instance;
    }

    /**
     * Only String, Integer, Boolean and Long are accepted. Any other type throws
     * IllegalArgumentException, and a null value fails on value.getClass(). commit() writes to
     * disk before returning, so this blocks the calling thread.
     */
    private void putValue(String name, Object value) {
        SharedPreferences.Editor preferencesEditor = prefs.edit();
        if (value instanceof String)
            preferencesEditor.putString(name, (String) value);
        else if (value instanceof Integer)
            preferencesEditor.putInt(name, (Integer) value);
        else if (value instanceof Boolean)
            preferencesEditor.putBoolean(name, (Boolean) value);
        else if (value instanceof Long)
            preferencesEditor.putLong(name, (Long) value);
        else
            throw new IllegalArgumentException("Unsupported type: " + value.getClass().getSimpleName());
        preferencesEditor.commit();
    }

    public int getLastInstalledVersion() {
        // The default is 0 when nothing is stored, so the first run after install counts as a
        // version change.
        return prefs.getInt("last_installed_version", 0);
    }

    public void checkVersionChange() {
        try {
            int currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            if (currentVersion != getLastInstalledVersion()) {
                putValue("last_installed_version", currentVersion);
                putValue("version_first_run", true);
                // This uses a separate editor and commit, so the ignored update is dropped after
                // the new version code is already saved.
                prefs.edit().remove("last_ignored_update").commit();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // On failure nothing is stored, so the version check simply runs again at the next
            // call.
            e.printStackTrace();
        }
    }

    public UpdateCheckResponse.UpdateInfo getLastIgnoredUpdate() {
        UpdateCheckResponse.UpdateInfo info = null;
        try {
            // A missing key reads as "", which Gson parses to null. Parse errors are caught, so
            // callers get null in both cases.
            info = GsonProvider.getGson().fromJson(prefs
                    .getString("last_ignored_update", ""), UpdateCheckResponse.UpdateInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    public void setLastIgnoredUpdate(UpdateCheckResponse.UpdateInfo info) {
        putValue("last_ignored_update", GsonProvider.getGson().toJson(info));
    }

    public boolean hasCameraFlash() {
        // Getting Android Camera Flash detail as boolean value
        return context
                .getPackageManager()
                .hasSystemFeature(
                        PackageManager.FEATURE_CAMERA_FLASH);
    }

    public boolean isFirstVersionIntroVisited() {
        return prefs.getBoolean("first_version_intro_visited", false);
    }

    public void markFirstVersionIntroVisited() {
        putValue("first_version_intro_visited", true);
    }

    public License getLicense() {
        // The key string must stay exactly as written, or licenses that are already saved become
        // unreadable.
        String json = prefs.getString("licese_key", "");
        // A missing or empty value gives License.DEFAULT. Malformed JSON is not caught here,
        // unlike in getLastIgnoredUpdate.
        return org.apache.commons.lang3.StringUtils.isEmpty(json) ? License.DEFAULT : GsonProvider.getGson().fromJson(json, License.class);
    }

    public void setLicense(License info) {
        putValue("licese_key", GsonProvider.getGson().toJson(info));
    }

    public boolean isAssetDataCopied() {
        return prefs.getBoolean("asset_data_copied", false);
    }

    public void markAssetDataCopied() {
        putValue("asset_data_copied", true);
    }
}
