/*
 * Robolectric tests of the lobby camera preview and of CameraUtils. cameras fakes the device's
 * camera list and permission and returns parameters that the tests fill with supported values.
 * start shows the preview in an MXCordovaActivity and records listener calls in heard.
 */
package org.cocos2dx.javascript;

import android.graphics.Point;
import android.hardware.Camera;
import android.view.View;
import org.cocos2dx.lib.ResizeLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Camera preview in the lobby and CameraUtils' choices. */
@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
    StringBuilder heard = new StringBuilder();

    static Camera.Parameters cameras(boolean perm, int... facings) {
        ShadowCamera.clearCameraInfo();
        for (int i = 0; i < facings.length; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facings[i];
            ShadowCamera.addCameraInfo(i, info);
        }
        if (perm) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA);
        // Opening and releasing the last camera yields its parameters. The first test expects
        // values set on them to reach the camera the preview opens later.
        Camera c = Camera.open(facings.length - 1);
        c.release();
        return c.getParameters();
    }

    CameraPreview start(MXCordovaActivity a) {
        // startPreview places the CameraPreview as the first child of mFrameLayout. surfaceCreated
        // is called directly so the opening runs inside the test.
        a.startPreview();
        CameraPreview p = (CameraPreview) a.mFrameLayout.getChildAt(0);
        p.setCameraListener(new CameraPreview.CameraListener() {
            public void onCameraOpenSuccess() { heard.append("ok;"); }
            public void onCameraOpenError() { heard.append("error;"); }
            // Records the camera id and whether the camera passed is the one the preview holds.
            public void onDisplayOrientation(int id, Camera c) { heard.append(id).append(c == p.getCamera()).append(';'); }
        });
        p.surfaceCreated(p.getHolder());
        return p;
    }

    @Test
    public void previewOpensConfiguresAndShowsBackCamera() {
        Camera.Parameters params = cameras(true, Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_BACK);
        params.set("preview-size-values", "320x240,1024x768,1280x720");
        params.set("picture-size-values", "960x540,1000x720,1920x1080");
        params.set("preview-fps-range-values", "(10000,30000),(30000,30000),(15000,60000)");
        MXCordovaActivity a = Robolectric.buildActivity(MXCordovaActivity.class).setup().get();
        CameraPreview p = start(a);
        Camera cam = p.getCamera();
        assertNotNull(cam);
        // Index 1 is the back camera registered above, so the preview skips the front one; the
        // orientation call comes before the open success.
        assertEquals(1, p.getCameraId());
        assertEquals("1true;ok;", heard.toString());
        assertTrue(shadowOf(cam).isPreviewing());
        Camera.Parameters set = cam.getParameters();
        assertEquals("1024x768 1000x720", set.get("preview-size") + " " + set.get("picture-size"));
        int[] fps = new int[2];
        set.getPreviewFpsRange(fps);
        // The only fixed range listed is expected, though the other two also contain 30000.
        assertArrayEquals(new int[] {30000, 30000}, fps);
        Point screen = new Point();
        a.getWindowManager().getDefaultDisplay().getRealSize(screen);
        ResizeLayout layout = a.mFrameLayout;
        assertEquals(screen.x, layout.getLayoutParams().width);
        // The frame layout is expected to fill the real display size.
        assertEquals(screen.y, layout.getLayoutParams().height);
        p.takePicture();
        assertTrue(ClassroomTest.logs("CameraPreview").contains("take photo result:"));
        p.startPreview();
        // After the explicit startPreview, the restart line is expected twice in the log.
        assertEquals(2, java.util.Collections.frequency(ClassroomTest.logs("CameraPreview"), "startPreview start over"));
        layout.setVisibility(View.GONE);
        // Starting again reuses the same hidden frame layout and makes it visible.
        a.startPreview();
        assertSame(layout, a.mFrameLayout);
        assertEquals(View.VISIBLE, layout.getVisibility());
    }

    @Test
    public void noPermissionOrNoBackCameraOpensNothing() {
        cameras(false, Camera.CameraInfo.CAMERA_FACING_BACK);
        MXCordovaActivity a = Robolectric.buildActivity(MXCordovaActivity.class).setup().get();
        // Without permission nothing opens and no listener call is made, so heard stays empty for
        // the next check.
        assertNull(start(a).getCamera());
        assertEquals("", heard.toString());
        cameras(true, Camera.CameraInfo.CAMERA_FACING_FRONT);
        a = Robolectric.buildActivity(MXCordovaActivity.class).setup().get();
        // With permission but only a front camera, nothing opens and one error is heard.
        assertNull(start(a).getCamera());
        assertEquals("error;", heard.toString());
    }

    @Test
    public void fpsFallsBackToRangeHoldingTheRate() {
        Camera.Parameters params = cameras(true, Camera.CameraInfo.CAMERA_FACING_BACK);
        params.set("preview-fps-range-values", "(10000,20000),(24000,30000),(30000,60000)");
        CameraUtils.chooseFixedPreviewFps(params, 30000);
        // No range is fixed at 30000, so the first range containing it wins over (30000,60000).
        assertEquals("24000,30000", params.get("preview-fps-range"));
    }
}
