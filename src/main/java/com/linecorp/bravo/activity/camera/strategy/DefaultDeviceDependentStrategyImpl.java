/*
 * Default camera strategy: it takes the picture immediately, releases the camera off the UI
 * thread, and decides once per process whether the surface view must be released. That decision
 * runs in the static initializer on class load and is cached in needToReleaseSurfaceViewFlag.
 */
package com.linecorp.bravo.activity.camera.strategy;

import android.os.Build;

import com.linecorp.bravo.activity.camera.controller.CameraController;

public class DefaultDeviceDependentStrategyImpl implements DeviceDependentStrategy {
    /**
     * Entries are matched as prefixes of Build.MODEL, so "Nexus 7" also matches any model name
     * that starts with it.
     */
    static final String[] NO_NEED_TO_RELEASE_SURFACE_VIEW_MODELS = new String[] {
        "Nexus 7",
    };
    // 해당 DEFINE에 적혀있는 DEVICE 들만 false로 적용(나머지는 default true입니다)
    static final String[] NO_NEED_TO_RELEASE_SURFACE_DEVICES = new String[] {
    };

    static boolean needToReleaseSurfaceViewFlag = true;

    static {
        determine();
    }

    @Override
    public void takePicture(final CameraController controller) {
        controller.takePictureOnly();
    }

    @Override
    public boolean needToReleaseCameraInUIThread() {
        return false;
    }

    @Override
    public boolean needToReleaseSurfaceView() {
        return needToReleaseSurfaceViewFlag;
    }

    /**
     * Device prefixes are checked before model prefixes, and the first match clears the flag; the
     * finally block logs only when the flag stays true.
     */
    static void determine() {
        try {
            for (String device : NO_NEED_TO_RELEASE_SURFACE_DEVICES) {
                if (android.os.Build.DEVICE.startsWith(device)) {
                    needToReleaseSurfaceViewFlag = false;
                    return;
                }
            }

            for (String model : NO_NEED_TO_RELEASE_SURFACE_VIEW_MODELS) {
                if (android.os.Build.MODEL.startsWith(model)) {
                    needToReleaseSurfaceViewFlag = false;
                    return;
                }
            }
        }
        catch (Exception e) {
            LOG.warn(e);
        }
        finally {
            if (needToReleaseSurfaceViewFlag)
                LOG.warn("==> needToReleaseSurfaceViewFlag " + needToReleaseSurfaceViewFlag);
        }
    }
}
