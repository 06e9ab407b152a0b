/*
 * Stand-in for the Wear support library's watch-face host class
 * android.support.wearable.watchface.WatchFaceStyle, written for this project. It only keeps
 * the values the faces set, so that a host or a test can read them back.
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

    private final int cardPeekMode;
    private final int ambientPeekMode;
    private final int statusBarGravity;
    private final int hotwordIndicatorGravity;

    private WatchFaceStyle(Builder b) {
        cardPeekMode = b.cardPeekMode;
        ambientPeekMode = b.ambientPeekMode;
        statusBarGravity = b.statusBarGravity;
        hotwordIndicatorGravity = b.hotwordIndicatorGravity;
    }

    public int getCardPeekMode() {
        return cardPeekMode;
    }

    public int getAmbientPeekMode() {
        return ambientPeekMode;
    }

    public int getStatusBarGravity() {
        return statusBarGravity;
    }

    public int getHotwordIndicatorGravity() {
        return hotwordIndicatorGravity;
    }

    public static class Builder {
        private int cardPeekMode = PEEK_MODE_VARIABLE;
        private int ambientPeekMode = AMBIENT_PEEK_MODE_VISIBLE;
        private int statusBarGravity;
        private int hotwordIndicatorGravity;

        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int peekMode) {
            cardPeekMode = peekMode;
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
            this.ambientPeekMode = ambientPeekMode;
            return this;
        }

        public Builder setHotwordIndicatorGravity(int gravity) {
            hotwordIndicatorGravity = gravity;
            return this;
        }

        public Builder setStatusBarGravity(int gravity) {
            statusBarGravity = gravity;
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle(this);
        }
    }
}
