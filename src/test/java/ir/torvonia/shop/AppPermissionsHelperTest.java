/*
 * Checks the permission rules of AppPermissionsHelper under Robolectric. It covers which storage
 * permissions it names for each Android level, which permissions from a given list are not yet
 * granted, which Android permissions a page's media request needs, and how a map of grant answers
 * is judged. Storage lists are read with Build.VERSION.SDK_INT forced to a level and then put
 * back. Grants and denials are set on the Robolectric application shadow before each query, so
 * later queries see the changed state.
 */
package ir.torvonia.shop;

import android.Manifest;
import android.app.Application;
import android.os.Build;
import android.webkit.PermissionRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The permission rules that jobs 6 to 9 rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppPermissionsHelperTest {

    /**
     * Reads getStoragePermissions as it answers on the given API level. SDK_INT is a static final
     * field, so it is rewritten by reflection for the length of the call.
     */
    private static List<String> storageOn(int sdk) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            return AppPermissionsHelper.getStoragePermissions();
        } finally {
            // Restored in finally, even when the call throws, because a leaked level would change
            // every later test that runs in the same process.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void storagePermissionsByAndroidVersion() {
        List<String> media = List.of(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO);
        // Level 33 is expected to give exactly the three granular media permissions, in this
        // order.
        assertEquals(media, storageOn(Build.VERSION_CODES.TIRAMISU));
        // Level 34 is expected to add the partial-access permission for user-selected photos and
        // videos after the three.
        assertEquals(List.of(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED),
                storageOn(Build.VERSION_CODES.UPSIDE_DOWN_CAKE));
        // Level 29 expects read access alone, while level 28 also expects write access.
        assertEquals(List.of(Manifest.permission.READ_EXTERNAL_STORAGE), storageOn(Build.VERSION_CODES.Q));
        assertEquals(List.of(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                storageOn(Build.VERSION_CODES.P));
    }

    @Test
    public void missingPermissionsAndWebRequests() {
        Application app = RuntimeEnvironment.getApplication();
        // With coarse location and camera granted, the expected missing list keeps the input order
        // and drops only the granted coarse entry.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION),
                AppPermissionsHelper.getMissingPermissions(app, List.of(Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)));

        // Audio appears twice and protected media ID is mixed in, so the expected single
        // RECORD_AUDIO shows that duplicates fold into one entry and that resources with no
        // Android permission add nothing.
        PermissionRequest repeated = new NativeServicesTest.PageMediaRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), AppPermissionsHelper.getWebPermissionsForRequest(app, repeated));
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
                AppPermissionsHelper.getWebPermissionsForRequest(app, repeated));
        // MIDI sysex is expected to map to no permission, which gives an empty list.
        assertTrue(AppPermissionsHelper.getWebPermissionsForRequest(app,
                new NativeServicesTest.PageMediaRequest(PermissionRequest.RESOURCE_MIDI_SYSEX)).isEmpty());
    }

    @Test
    public void allGrantedCountsNullAsDenied() {
        // An empty map counts as all granted, but a null value, which HashMap allows, counts as
        // denied rather than as absent.
        Map<String, Boolean> grants = new HashMap<>();
        assertTrue(AppPermissionsHelper.allGranted(grants));
        grants.put(Manifest.permission.CAMERA, true);
        assertTrue(AppPermissionsHelper.allGranted(grants));
        grants.put(Manifest.permission.RECORD_AUDIO, null);
        assertFalse(AppPermissionsHelper.allGranted(grants));
    }
}
