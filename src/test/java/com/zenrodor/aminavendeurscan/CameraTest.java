/*
 * Tests the camera side under Robolectric's camera2 shadows: MainActivity's camera permission
 * request and CameraScanner's torch. backCamera registers camera "0" facing back, with or without
 * a flash. showPreview gives a TextureView its surface and fires the available callback, and
 * started builds, starts and shows a scanner directly. toggleTorch returns whether the torch is
 * now on, so its results show whether the camera is open and has a flash.
 */
package com.zenrodor.aminavendeurscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.view.TextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /** A back camera, with or without a flash, as Robolectric's camera shadows offer it. */
    private static void backCamera(boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics camera = Shadow.extract(characteristics);
        camera.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        camera.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        // The scanner is offered a 1280×720 YUV_420_888 output and a 1280×960 PRIVATE output to
        // choose from.
        camera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                .addOutputSize(ImageFormat.PRIVATE, new Size(1280, 960)).build());
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        // The camera is registered with the shadowed CameraManager under id "0" so that the
        // scanner can find it.
        shadowOf(manager).addCamera("0", characteristics);
    }

    /** The preview's texture becomes available, as it does once the view is on screen. */
    private static CameraScanner showPreview(TextureView preview) {
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        // The available callback is called directly with a portrait 720×1280 surface, as when the
        // view first appears on screen.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 720, 1280);
        // The preview's listener is cast to CameraScanner, so this depends on the scanner being
        // the texture view's listener.
        return (CameraScanner) preview.getSurfaceTextureListener();
    }

    @Test
    public void asksForTheCameraOnceAndStartsItWhenGranted() {
        backCamera(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Setting up the activity must request exactly the CAMERA permission.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        controller.pause().resume();
        // Pausing and resuming must not request again: the last request is still the same object.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());

        // When the permission is denied, the settings hint shows and the torch can't turn on,
        // because no camera was started.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        Screens.need(Screens.root(activity), "Autorisez la caméra dans les paramètres Android pour scanner.");
        CameraScanner scanner = showPreview(Screens.all(Screens.root(activity), TextureView.class).get(0));
        assertFalse(scanner.toggleTorch());

        // The permission is granted in the shadow before the granted result arrives, so a later
        // permission check also finds it. The torch turning on then shows that the camera started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(scanner.toggleTorch());
    }

    private static CameraScanner started(boolean flash) {
        backCamera(flash);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TextureView preview = new TextureView(RuntimeEnvironment.getApplication());
        CameraScanner scanner = new CameraScanner(RuntimeEnvironment.getApplication(), preview,
                new CameraScanner.Listener() {
                    @Override public boolean scanningEnabled() { return true; }
                    @Override public void code(String value, String format) { }
                    // Any camera error fails the test at once.
                    @Override public void cameraError() { throw new AssertionError("camera error"); }
                });
        // The scanner is started before its surface becomes available, which is the order the
        // activity uses.
        scanner.start();
        showPreview(preview);
        return scanner;
    }

    @Test
    public void theTorchFollowsTheLampButtonWhenTheCameraHasAFlash() {
        CameraScanner scanner = started(true);
        // With a flash, each call flips the torch: on, then off. After stop, it can't turn on.
        assertTrue(scanner.toggleTorch());
        assertFalse(scanner.toggleTorch());
        scanner.stop();
        assertFalse(scanner.toggleTorch());
    }

    @Test
    public void theLampDoesNothingWithoutAFlash() {
        CameraScanner scanner = started(false);
        // Without a flash, the torch never turns on, however often it is toggled.
        assertFalse(scanner.toggleTorch());
        assertFalse(scanner.toggleTorch());
        scanner.stop();
    }
}
