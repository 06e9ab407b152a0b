/*
 * Part of the stand-in for the Wear support library's watch-face host, written for this
 * project: the surface a watch would give the face, here a Bitmap of a given size. Whoever plays
 * the watch passes it to Engine.onCreate(holder) and reads the frame with getBitmap().
 * The callback, size and format methods of SurfaceHolder do nothing.
 */
package android.support.wearable.watchface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

public class BitmapSurfaceHolder implements SurfaceHolder {

    private final Bitmap bitmap;

    public BitmapSurfaceHolder(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** The frame the face last drew. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public Canvas lockCanvas() {
        return new Canvas(bitmap);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        Canvas canvas = new Canvas(bitmap);
        if (dirty != null) {
            canvas.clipRect(dirty);
        }
        return canvas;
    }

    /**
     * The body is empty, unlike a real surface, which shows the frame here; the canvas drew
     * straight into the bitmap.
     */
    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public Surface getSurface() {
        return null;
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}
