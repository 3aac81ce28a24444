package com.evmero.agcampo;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * A GLSurfaceView whose renderer, when it implements FingerPanZoom, follows the fingers: a
 * one-finger drag pans the map and a pinch zooms it. A drag across the whole view moves the map
 * by one unit, the size of the map's longer side.
 */
public class MyGLSurfaceView extends GLSurfaceView {

    public interface FingerPanZoom {
        void moveXY(float x, float y);

        void scale(float scale);
    }

    private FingerPanZoom fingerPanZoom;
    private ScaleGestureDetector scaleDetector;
    private float lastX, lastY;

    public MyGLSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public MyGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (fingerPanZoom != null) fingerPanZoom.scale(detector.getScaleFactor());
                requestRender();
                return true;
            }
        });
    }

    @Override
    public void setRenderer(Renderer renderer) {
        super.setRenderer(renderer);
        fingerPanZoom = renderer instanceof FingerPanZoom ? (FingerPanZoom) renderer : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (fingerPanZoom == null) return super.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger continues the drag from where it is.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress() && getWidth() > 0 && getHeight() > 0) {
                    // Screen y grows downwards, map y upwards.
                    fingerPanZoom.moveXY((event.getX() - lastX) / getWidth(), (lastY - event.getY()) / getHeight());
                    requestRender();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        return true;
    }
}
