/*
 * Stand-in for the Wear support library's watch-face host class
 * android.support.wearable.watchface.WatchFaceStyle, written for this project. Its builder
 * takes the values the faces set; nothing here reads them back.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {

    public static final int PEEK_MODE_VARIABLE = 0;
    public static final int PEEK_MODE_SHORT = 1;

    public static final int PEEK_OPACITY_MODE_TRANSLUCENT = 1;

    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;

    public static final int PROTECT_HOTWORD_INDICATOR = 0x2;

    public static final int AMBIENT_PEEK_MODE_VISIBLE = 0;
    public static final int AMBIENT_PEEK_MODE_HIDDEN = 1;

    private WatchFaceStyle() {
    }

    /**
     * Every setter ignores its argument and build() returns a style that holds none of them,
     * unlike the Wear library, whose built style carries the values set.
     */
    public static class Builder {

        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int peekMode) {
            return this;
        }

        public Builder setPeekOpacityMode(int peekOpacityMode) {
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            return this;
        }

        public Builder setViewProtection(int viewProtection) {
            return this;
        }

        public Builder setAmbientPeekMode(int ambientPeekMode) {
            return this;
        }

        public Builder setHotwordIndicatorGravity(int gravity) {
            return this;
        }

        public Builder setStatusBarGravity(int gravity) {
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle();
        }
    }
}
