/*
 * Canvases drawn between lockCanvas and unlockCanvasAndPost land in one bitmap that exists only
 * from create to destroy; snapshot copies it under the same lock.
 */
package com.lorlarex.lorlarex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadow.api.Shadow;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Screen stand-in: plays the device's part for a SurfaceView under Robolectric, which gives it no
 * surface. Its holder draws into one screen-sized ARGB_8888 Bitmap, and the launcher and tests
 * fire surfaceCreated/surfaceDestroyed and save the screen through it.
 */
@Implements(SurfaceView.class)
public class ShadowScreen extends ShadowSurfaceView {
    private final Screen screen = new Screen();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return screen;
    }

    public static Screen of(SurfaceView view) {
        return ((ShadowScreen) Shadow.extract(view)).screen;
    }

    public static class Screen extends FakeSurfaceHolder {
        // Held from lockCanvas to unlockCanvasAndPost, so a snapshot never sees half a frame.
        private final ReentrantLock lock = new ReentrantLock();
        private Bitmap bmp;

        public void create(int width, int height) {
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (SurfaceHolder.Callback callback : getCallbacks()) callback.surfaceCreated(this);
        }

        public void destroy() {
            for (SurfaceHolder.Callback callback : getCallbacks()) callback.surfaceDestroyed(this);
            bmp = null;
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            if (bmp == null) return null;
            lock.lock();
            Canvas canvas = new Canvas(bmp);
            if (dirty != null) canvas.clipRect(dirty);
            return canvas;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Unlike Android, posting shows nothing new: the canvas argument is ignored and the
            // frame is already in the bitmap, so only the lock is released.
            lock.unlock();
        }

        public Bitmap snapshot() {
            lock.lock();
            try {
                return bmp.copy(Bitmap.Config.ARGB_8888, false);
            } finally {
                lock.unlock();
            }
        }

        public void save(String file) throws IOException {
            Bitmap shot = snapshot();
            try (OutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
