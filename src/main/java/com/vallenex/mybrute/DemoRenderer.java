/*
 * Drives the native engine from the GL render thread. When the surface is created it gathers
 * device details from MainActivity.instance and calls nativeInit with the size set by
 * DemoGLSurfaceView. After that it forwards each resize and each frame to native code.
 */
package com.vallenex.mybrute;

import android.location.Location;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class DemoRenderer implements GLSurfaceView.Renderer {
    public int width;
    public int height;

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        String locale = MainActivity.instance.getLocale().toLowerCase();
        String osVersion = MainActivity.instance.getOSVersion();
        String imei = MainActivity.instance.getAccounts();
        boolean isconnected = MainActivity.instance.isConnected();
        String model = MainActivity.instance.getModel();

        // 999 lies outside the valid ranges (longitude -180..180, latitude -90..90), so native
        // code can tell that no position was available.
        float longitude = 999.0f;
        float latitude = 999.0f;
        Location gpsPos = MainActivity.instance.getGPSPosition();
        if (gpsPos != null)
        {
            longitude = (float) gpsPos.getLongitude();
            latitude = (float) gpsPos.getLatitude();
        }

        // GLSurfaceView calls onSurfaceCreated again after the EGL context is lost, so nativeInit
        // may run more than once.
        JNICall.moi.nativeInit(isconnected, width, height, imei, model, locale, osVersion, longitude, latitude, (int) MainActivity.instance.checksum);
    }

    public void onSurfaceChanged(GL10 gl, int w, int h) {
        // This runs after onSurfaceCreated and on every later size change.
        JNICall.moi.nativeResize(w, h);
    }

    public void onDrawFrame(GL10 gl) {
        JNICall.moi.nativeRender();
    }
}
