/*
 * Stand-in for the Wear support library's watch-face host class
 * android.support.wearable.watchface.CanvasWatchFaceService, written for this project
 * (the library is not served by the registries here). It is a plain Service: whoever plays
 * the watch (the start, a test) creates the service, calls onCreateEngine(), and then drives
 * the engine's callbacks itself. Only what the project's two faces use is here.
 */
package android.support.wearable.watchface;

import android.app.Service;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

public abstract class CanvasWatchFaceService extends Service {

    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
    public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";
    /** Same value as NotificationManager.INTERRUPTION_FILTER_NONE. */
    public static final int INTERRUPTION_FILTER_NONE = 3;
    /** One frame of a 60 Hz display. */
    private static final long FRAME_MS = 16;

    /** The faces override this and return their own engine. */
    public Engine onCreateEngine() {
        return new Engine();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This returns null, so nothing can bind. The real service returns the binder the system
        // drives its engines through.
        return null;
    }

    /**
     * The face's engine. The host calls the on* callbacks; the base implementations record
     * what isVisible() and isInAmbientMode() report, and the surface the draws go to.
     */
    public class Engine {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final Object lock = new Object();
        private volatile SurfaceHolder surfaceHolder;
        private volatile boolean visible;
        private volatile boolean ambient;
        private volatile boolean destroyed;
        private boolean drawPending; // guarded by lock

        private final Runnable drawRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // Cleared before drawing, so an invalidate() made during onDraw posts a new
                    // draw for a later turn of the looper.
                    drawPending = false;
                }
                drawFrame();
            }
        };

        public void onCreate(SurfaceHolder holder) {
            surfaceHolder = holder;
            destroyed = false;
        }

        public void onDestroy() {
            destroyed = true;
            synchronized (lock) {
                drawPending = false;
            }
            mainHandler.removeCallbacks(drawRunnable);
        }

        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
        }

        public void onApplyWindowInsets(WindowInsets insets) {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            ambient = inAmbientMode;
        }

        public void onInterruptionFilterChanged(int interruptionFilter) {
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        public void onUnreadCountChanged(int count) {
        }

        public void onPeekCardPositionUpdate(Rect rect) {
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean isInAmbientMode() {
            return ambient;
        }

        /**
         * Asks for one draw on the main looper at the next display frame, as a screen's refresh
         * paces it. May be called from any thread; repeated calls before the draw runs give a
         * single draw.
         */
        public void invalidate() {
            synchronized (lock) {
                if (drawPending || destroyed) {
                    return;
                }
                drawPending = true;
            }
            mainHandler.postDelayed(drawRunnable, FRAME_MS);
        }

        /**
         * The style is dropped here; the real engine hands it to the system.
         */
        public void setWatchFaceStyle(WatchFaceStyle style) {
        }

        private void drawFrame() {
            SurfaceHolder holder = surfaceHolder;
            if (holder == null || destroyed) {
                return;
            }
            Canvas canvas = holder.lockCanvas();
            if (canvas == null) {
                return;
            }
            try {
                onDraw(canvas, holder.getSurfaceFrame());
            } finally {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
