/*
 * Adds snap-to-grid placement to a draggable overlay. down() shows a second, full-screen
 * untouchable overlay with white grid lines spaced by the draggable view's own size. up() hides
 * that grid and moves the view so its center lands on the nearest cell center, and tapped() only
 * hides the grid. The snap runs on its own serial executor because it measures the screen with
 * getScreenSize(), which blocks and refuses the looper thread.
 */
package com.valdetec.android.ui.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.RelativeLayout;

import com.valdetec.dto.Dimensions;

import java.util.concurrent.ExecutorService;

public abstract class GridLockedOverlay extends MoveableOverlay {
    private final AndroidOverlay grid;
    private final ExecutorService onUpRunner;
    private final Context context;

    public GridLockedOverlay(final Context context, int overlay, final int width, final int height, int x, int y, boolean fadeIn, boolean fadeOut, float alpha, String propsName, int gridLayout, int top) 
    {
        super(context, overlay, width, height, x, y, fadeIn, fadeOut, alpha, propsName); 
        
        // The grid covers the whole screen at full opacity, with no fades, and never takes touches
        // or focus.
        this.grid = new AndroidOverlay(
            context, gridLayout, AndroidOverlay.OverlayType.UNTOUCHABLE, 
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, 
            0, 0, false, false, 1.0f
        );
        
        // gridLayout must contain a RelativeLayout with id top; the line-drawing view is added
        // there to fill it, and the container's background is set to transparent.
        RelativeLayout topView = (RelativeLayout) grid.getView().findViewById(top);
        View view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                int w = getWidth();
                int h = getHeight();
                // Cells use the overlay's current size, as snapping in up() does, and the leftover
                // space is split evenly. For w = 1080 and width = 200: 1080 % 200 = 80, so lines
                // fall at 40, 240, … 1040.
                int width = GridLockedOverlay.this.getView().getWidth();
                int height = GridLockedOverlay.this.getView().getHeight();
                int wSides = (w % width)/2; 
                int hSides = (h % height)/2;
                Paint paint = new Paint();
                
                paint.setStrokeWidth(2);
                paint.setColor(Color.WHITE);
                
                for (int i = wSides; i<=w; i+=width) {
                    canvas.drawLine(i, 0, i, h, paint);
                }
                
                for (int i = hSides; i<=h; i+=height) {
                    canvas.drawLine(0, i, w, i, paint);
                }
            }
        };
        
        view.setLayoutParams(
            new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
            )
        );
        topView.addView(view);
        topView.setBackgroundColor(Color.TRANSPARENT);
        
        this.onUpRunner = newOverlayExecutor();
        this.context = context;
    }
    
    @Override
    protected void up(final int downX, final int downY, final int oldX, final int oldY, final int x, final int y) {
        // Queued in order on onUpRunner, so the caller returns at once and successive releases
        // snap one after another.
        this.onUpRunner.execute(new Runnable() {
            @Override
            public void run() {
                grid.remove();
                
                Dimensions dimensions = AndroidOverlay.getScreenSize(context);
                int screenWidth = dimensions.getWidth();
                int screenHeight = dimensions.getHeight();
                // Snapping uses the view's current size, as the grid's cells do.
                int width = getView().getWidth();
                int height = getView().getHeight();
                int halfWidth = width/2;
                int halfHeight = height/2;
                // downX − oldX is how far into the view the press landed, and subtracting half the
                // size gives its offset from the center. Example: a press 30 px in on a 200 px
                // view gives −70, so x = 540 gives centerX = 610.
                int downOffsetX = (downX-oldX)-halfWidth;
                int downOffsetY = (downY-oldY)-halfHeight;
                int centerX = x - downOffsetX;
                int centerY = y - downOffsetY;
                int wSides = (screenWidth % width)/2;
                int hSides = (screenHeight % height)/2;
                int closestX = 0;
                int closestXDistance = Integer.MAX_VALUE;
                
                // Candidate centers begin at the margin plus half a cell. Screen 1080, width 200:
                // the margin is 40, so candidates are 140, 340, 540, 740 and 940, and centerX 610
                // picks 540, putting the left edge at 440. Ties keep the lower candidate, and if
                // the screen is narrower than the view there is no candidate and closestX stays 0.
                for (int i = wSides+halfWidth; i<screenWidth; i+=width) {
                    int distance = Math.abs(i-centerX);
                    if (distance < closestXDistance) {
                        closestX = i;
                        closestXDistance = distance;
                    }
                }

                int closestY = 0;
                int closestYDistance = Integer.MAX_VALUE;
                
                for (int i = hSides+halfHeight; i<screenHeight; i+=height) {
                    int distance = Math.abs(i-centerY);
                    if (distance < closestYDistance) {
                        closestY = i;
                        closestYDistance = distance;
                    }
                }
                
                move(closestX-halfWidth, closestY-halfHeight);
            }
        });
    }

    @Override
    protected void down() {
        grid.show();
    }

    @Override
    protected void tapped(int x, int y) {
        // A tap ends the drag state without snapping, so only the grid is hidden.
        grid.remove();
    }

    @Override
    public synchronized void setDimensions(Dimensions newDim) {
        super.setDimensions(newDim);
    }
}
