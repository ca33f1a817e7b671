/*
 * Hosts the GL surface and its renderer. The constructor gives the requested size to a new
 * DemoRenderer before setRenderer starts the render thread. Touch events are forwarded to native
 * code through the shared JNICall.moi instance.
 */
package com.vallenex.mybrute;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

class DemoGLSurfaceView extends GLSurfaceView {
    DemoRenderer mRenderer;
    int width;
    int height;

    public DemoGLSurfaceView(Context context, int _width, int _height) {
        super(context);
        this.mRenderer = new DemoRenderer();
        // The size must be stored before setRenderer, because onSurfaceCreated reads it and passes
        // it to nativeInit.
        this.mRenderer.height = _height;
        this.mRenderer.width = _width;
        setRenderer(mRenderer);
    }

    @Override
	public boolean onTouchEvent(MotionEvent event) {
        // Raw coordinates are screen-relative, not relative to this view.
        final float x = event.getRawX();
        final float y = event.getRawY();

        if (event.getAction() == MotionEvent.ACTION_UP) {
            JNICall.moi.nativeTouchEventUp(x, y);
        }
        else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            JNICall.moi.nativeTouchEventDown(x, y);
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            JNICall.moi.nativeTouchEventDragged(x, y);
        }
        // Returning true consumes every event, including unhandled actions, so the rest of the
        // gesture keeps coming here.
        return true;
    }    
}
