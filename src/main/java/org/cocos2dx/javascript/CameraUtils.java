/*
 * Camera setting helpers. One picks a preview fps range from the supported list; the other two
 * read the camera's parameters, pick the supported size nearest a target and write the parameters
 * back.
 */
package org.cocos2dx.javascript;

import android.hardware.Camera;

import java.util.List;

/**
 * Picks the camera's supported preview fps range and preview and picture sizes.
 */
public class CameraUtils {

    /**
     * Sets the supported range fixed at the desired rate, or else the supported range that holds it.
     */
    public static void chooseFixedPreviewFps(Camera.Parameters parameters, int desiredThousandFps) {
        // Rates are in thousandths of a frame per second. An exactly fixed range wins; otherwise
        // the first listed range containing the rate is used, and if none does, the parameters
        // stay unchanged. For example, 30000 with (10000,20000),(24000,30000),(30000,60000) picks
        // (24000,30000).
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        for (int[] range : ranges) {
            if (range[0] == desiredThousandFps && range[1] == desiredThousandFps) {
                parameters.setPreviewFpsRange(range[0], range[1]);
                return;
            }
        }
        for (int[] range : ranges) {
            if (range[0] <= desiredThousandFps && desiredThousandFps <= range[1]) {
                parameters.setPreviewFpsRange(range[0], range[1]);
                return;
            }
        }
    }

    public static void setPreviewSize(Camera camera, int width, int height) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = nearestSize(parameters.getSupportedPreviewSizes(), width, height);
        parameters.setPreviewSize(size.width, size.height);
        camera.setParameters(parameters);
    }

    public static void setPictureSize(Camera camera, int width, int height) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = nearestSize(parameters.getSupportedPictureSizes(), width, height);
        parameters.setPictureSize(size.width, size.height);
        camera.setParameters(parameters);
    }

    private static Camera.Size nearestSize(List<Camera.Size> sizes, int width, int height) {
        // Nearness is the sum of the width and height differences, and the strict comparison keeps
        // the earlier size on a tie; an empty list makes get(0) throw. For example, a target of
        // 1000x700 against 960x540 (distance 200) and 1000x720 (distance 20) picks 1000x720.
        Camera.Size nearest = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (Math.abs(size.width - width) + Math.abs(size.height - height)
                    < Math.abs(nearest.width - width) + Math.abs(nearest.height - height)) {
                nearest = size;
            }
        }
        return nearest;
    }
}
