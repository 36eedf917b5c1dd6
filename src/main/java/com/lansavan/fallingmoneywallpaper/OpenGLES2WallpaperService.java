/*
 * Provides the live wallpaper service. It creates AppState once per process and gives each engine
 * its own CoinRenderer and GLSurfaceView. The view takes the engine's surface holder, so its GL
 * thread draws straight onto the wallpaper. Visibility changes pause and resume that thread.
 * Scroll offsets and touch downs are forwarded to the shared state and the renderer.
 */
package com.lansavan.fallingmoneywallpaper;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * The wallpaper that the host binds: each engine draws the falling coins with OpenGL ES 2.
 */
public class OpenGLES2WallpaperService extends WallpaperService {
    /**
     * The home screen's scroll position, 0.5 in the middle.
     */
    public static float scrollOffset = 0.5f;

    @Override
    public void onCreate() {
        super.onCreate();
        // The service can be created again in a process that already holds the instance, so the
        // instance is only built when missing.
        if (AppState.getInstance() == null) {
            AppState.create(this);
        }
    }

    @Override
    public Engine onCreateEngine() {
        return new GLEngine();
    }

    public class GLEngine extends Engine {
        public WallpaperGLSurfaceView view;
        public final CoinRenderer renderer = new CoinRenderer(OpenGLES2WallpaperService.this);

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            view = new WallpaperGLSurfaceView(OpenGLES2WallpaperService.this);
            // The client version has to be set before setRenderer, which starts the GL thread.
            view.setEGLContextClientVersion(2);
            view.setRenderer(renderer);
            setTouchEventsEnabled(true);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                // Hiding the wallpaper pauses the GL thread, so no frames are drawn while it is
                // not seen.
                view.onResume();
            } else {
                view.onPause();
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            // With parallax off the offset stays at the middle, 0.5.
            scrollOffset = AppState.parallax ? xOffset : 0.5f;
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Only the first contact of a gesture counts; the renderer acts on it at its next
            // frame.
            if (AppState.touchEffects && event.getAction() == MotionEvent.ACTION_DOWN) {
                renderer.touch(event.getX(), event.getY());
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            view.onDestroy();
        }

        /**
         * A GLSurfaceView that draws on the wallpaper's surface.
         */
        public class WallpaperGLSurfaceView extends GLSurfaceView {
            public WallpaperGLSurfaceView(Context context) {
                super(context);
            }

            @Override
            public SurfaceHolder getHolder() {
                // Returning the engine's holder in place of the view's own surface is what makes
                // the GL output appear as the wallpaper.
                return getSurfaceHolder();
            }

            public void onDestroy() {
                // Stops the view's GL thread, since this view is never attached to a window that
                // would detach it.
                super.onDetachedFromWindow();
            }
        }
    }
}
