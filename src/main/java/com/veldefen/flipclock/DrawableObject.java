/*
 * Declares what every drawable element supports: rendering for a given animation frame, plus
 * setters for colour, font, size, screen bounds, ambient alpha, step count, offsets and position,
 * which callers set before drawing.
 */
package com.veldefen.flipclock;

import android.graphics.Bitmap;

/**
 * Draws object
 */

interface DrawableObject {
    public Bitmap getBitmap(int currentFrame, boolean isStatic);

    public void drawBitmap(int currentFrame, boolean isStatic);

    public void setColor (int color);
    public void setWidth(int width);
    public void setForceRedraw(boolean forceRedraw);
    public void changeFonts(String fontName);
    public void setDimensions(int width, int height);
    public void setSteps(int steps);
    public void setAmbientAlpha(int ambientAlpha);
    public void setBounds(int width, int heigth);
    public void setBWDim(boolean BWDim);
    public void setyOffset(int yOffset);
    public void setxCoord(int xCoord);
    public void setyCoord(int yCoord);
}
