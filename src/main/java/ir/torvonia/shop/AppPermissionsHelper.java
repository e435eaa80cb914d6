/*
 * Builds lists of Android runtime permissions the app asks for and filters them down to those not
 * yet granted. Location and storage lists are fixed per OS level, and getMissingPermissions checks
 * any such list against the context. Web view capture requests are mapped from resource names to
 * microphone or camera permissions, keeping only missing ones. allGranted reduces a
 * permission-result map to one boolean. Every method is static and no state is kept between calls.
 */
package ir.torvonia.shop;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.PermissionRequest;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * انتخاب مجوزهای مورد نیاز برنامه و درخواست‌های وب‌ویو.
 */
public final class AppPermissionsHelper {

    private AppPermissionsHelper() {
    }

    /**
     * Returns a fresh mutable list on each call, fine location first and coarse second.
     */
    public static List<String> getLocationPermissions() {
        List<String> list = new ArrayList<>();
        list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        return list;
    }

    /**
     * دسترسی فایل/رسانه بر اساس نسخهٔ اندروید.
     */
    public static List<String> getStoragePermissions() {
        List<String> list = new ArrayList<>();
        // From API 33 broad external read is replaced by per-media permissions, and API 34 adds
        // partial visual access. Below 33, read is always listed and write only up to API 28; for
        // example, API 30 yields just READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list.add(Manifest.permission.READ_MEDIA_IMAGES);
            list.add(Manifest.permission.READ_MEDIA_VIDEO);
            list.add(Manifest.permission.READ_MEDIA_AUDIO);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                list.add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
            }
        } else {
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        return list;
    }

    /**
     * Keeps the input order and keeps duplicates if they are missing; an empty input gives an
     * empty list.
     */
    public static List<String> getMissingPermissions(Context context, List<String> permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public static List<String> getWebPermissionsForRequest(Context context, PermissionRequest request) {
        // The linked set drops repeats but keeps first-seen order, so resources [audio, video,
        // audio] with nothing granted give [RECORD_AUDIO, CAMERA]; other resource types add
        // nothing.
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                addIfMissing(context, set, Manifest.permission.RECORD_AUDIO);
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                addIfMissing(context, set, Manifest.permission.CAMERA);
            }
        }
        return new ArrayList<>(set);
    }

    private static void addIfMissing(Context context, Set<String> set, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            set.add(permission);
        }
    }

    /**
     * A null value counts as denied, and an empty map returns true.
     */
    public static boolean allGranted(Map<String, Boolean> grants) {
        for (Boolean granted : grants.values()) {
            if (!Boolean.TRUE.equals(granted)) {
                return false;
            }
        }
        return true;
    }
}
