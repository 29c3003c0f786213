/*
 * Adds edge snapping to the moveable overlay. After a drag is released, it works out from the
 * release point and the screen size where the overlay should rest against a screen edge, and hands
 * that position to the subclass. A release that pushes the overlay more than distanceFromSide past
 * an edge tucks it mostly behind that edge; otherwise it is placed flush against the nearest edge.
 */
package com.valdetec.android.ui.overlay;

import android.content.Context;

import com.valdetec.dto.Dimensions;

import java.util.concurrent.ExecutorService;

public abstract class SideAttachedOverlay extends MoveableOverlay {
    private final ExecutorService onUpRunner;
    private final Context context;
    /**
     * Pixels of the overlay left visible when it is tucked behind an edge, and also how far past
     * an edge it must be pushed to be tucked.
     */
    private static final int distanceFromSide = 30;

    public SideAttachedOverlay(Context context, int theOverlay, int width, int height, int x, int y, boolean fade, boolean shouldFadeOut,
                               float alpha, String theSharedProps) {
        super(context, theOverlay, width, height, x, y, fade, shouldFadeOut, alpha, theSharedProps);
        this.onUpRunner = newOverlayExecutor();
        this.context = context;
    }

    @Override
    protected void up(final int downX, final int downY, final int startX, final int startY, final int upX, final int upY) {
        // Runs on its own executor, so attachToSide is called off the touch thread.
        onUpRunner.execute(new Runnable() {
            @Override
            public void run() {
                getX();
                getY();

                Dimensions dimen = getScreenSize(context);
                int newX;
                int newY;
                int boxW = dimen.getWidth();
                int boxH = dimen.getHeight();
                int halfWidth = getView().getWidth() / 2;
                int halfHeight = getView().getHeight() / 2;
                // This is the finger's offset from the overlay centre at the down point, so x and
                // y become the overlay centre at release. For example, a down point of 300 with
                // startX 250 and a half width of 100 gives -50, and a release at 400 puts the
                // centre at 450.
                int downToStartX = downX - startX - halfWidth;
                int downToStartY = downY - startY - halfHeight;
                int x = upX - downToStartX;
                int y = upY - downToStartY;
                // Gaps between the overlay's sides and the screen edges; a negative gap means that
                // side lies off-screen.
                int smallWidth = x - halfWidth;
                int bigWidth = boxW - x - halfWidth;
                int smallHeight = y - halfHeight;
                int bigHeight = boxH - y - halfHeight;
                // Pushed past an edge: tuck the overlay partly behind that edge.
                if (smallWidth < -distanceFromSide) {
                    if (bigHeight < 0) {
                        newY = boxH - halfHeight * 2;
                    } else if (smallHeight < 0) {
                        newY = 0;
                    } else {
                        newY = y - halfHeight;
                    }
                    // Leaves 30 px visible, so a 200 px wide view goes to x -170, while the other
                    // coordinate is clamped so the view stays on-screen along that edge.
                    newX = distanceFromSide - getView().getWidth();
                } else if (bigWidth < -distanceFromSide) {
                    if (bigHeight < 0) {
                        newY = boxH - halfHeight * 2;
                    } else if (smallHeight < 0) {
                        newY = 0;
                    } else {
                        newY = y - halfHeight;
                    }
                    newX = boxW - distanceFromSide;
                } else if (smallHeight < -distanceFromSide) {
                    if (smallWidth < 0) {
                        newX = 0;
                    } else if (bigWidth < 0) {
                        newX = boxW - halfWidth * 2;
                    } else {
                        newX = x - halfWidth;
                    }
                    newY = distanceFromSide - getView().getHeight();
                } else if (bigHeight < -distanceFromSide) {
                    newY = boxH - distanceFromSide;
                    if (smallWidth < 0) {
                        newX = 0;
                    } else if (bigWidth < 0) {
                        newX = boxW - halfWidth * 2;
                    } else {
                        newX = x - halfWidth;
                    }
                // Otherwise snap flush to the nearest edge.
                } else if (smallWidth <= bigWidth && smallWidth <= smallHeight && smallWidth <= bigHeight) {
                    newY = y - halfHeight;
                    newX = 0;
                } else if (bigWidth <= smallHeight && bigWidth <= bigHeight) {
                    newY = y - halfHeight;
                    newX = boxW - getView().getWidth();
                } else if (smallHeight <= bigHeight) {
                    newY = 0;
                    newX = x - halfWidth;
                } else {
                    newY = boxH - getView().getHeight();
                    newX = x- halfWidth;
                }
                attachToSide(upX, upY, newX, newY, startX, startY);
            }
        });
    }

    /**
     * Receives the computed resting position; up itself never moves the overlay, so placing it is
     * left to this hook.
     */
    protected abstract void attachToSide(int upX, int upY, int newX, int newY, int startX, int startY);

    @Override
    public void setDimensions(Dimensions newDim) {
        super.setDimensions(newDim);
    }
}
