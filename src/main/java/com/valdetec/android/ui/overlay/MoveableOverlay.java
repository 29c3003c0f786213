/*
 * Makes a touchable overlay that the user can drag, and keeps its position in an app-private
 * properties file between runs. The constructor loads the saved xLoc/yLoc, moves the overlay there
 * and installs the touch listener. Each call to move runs on an overlay executor, updates the
 * tracked position and signals a debouncer whose task writes the position back. During a drag the
 * view is repositioned directly without touching the tracked position, and the final position is
 * committed through move on release. Subclasses are told about each gesture stage through the
 * abstract hooks.
 */
package com.valdetec.android.ui.overlay;

import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.valdetec.concurrency.Debouncer;
import com.valdetec.dto.Dimensions;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MoveableOverlay extends AndroidOverlay {

    private static final Logger logger = LoggerFactory.getLogger(MoveableOverlay.class);

    /**
     * Runs the clamping and repositioning done by move off the caller's thread.
     */
    private final Executor changeLocation;
    private final Debouncer debouncer;
    /**
     * Last committed position. It is written on the move executor and read on the touch thread,
     * hence volatile, and it does not change during a drag.
     */
    private volatile int currentX;
    private volatile int currentY;
    private final Properties props;
    /**
     * When true, a drag begins on the first move event, with no long press, no vibration and no
     * call to down().
     */
    private boolean dontWaitToDrag;

    public MoveableOverlay(final Context context, final int layout, int width, int height, int x, int y, boolean fadeIn,
                           boolean shouldFadeOut, float alpha, final String saveLocation) {
        super(context, layout, OverlayType.TOUCHABLE, width, height, x, y, fadeIn, shouldFadeOut, alpha);
        this.changeLocation = newOverlayExecutor();
        // Persists the overlay position once movement has settled.
        debouncer = new Debouncer(new Runnable() {
            @Override
            public void run() {
                int x1 = getX();
                int y1 = getY();
                // A position with either coordinate under 10, such as (5, 300), is not saved, so
                // the file keeps the previous location.
                if (x1 < 10 || y1 < 10) {
                    return;
                }
                props.put("xLoc", String.valueOf(getX()));
                props.put("yLoc", String.valueOf(getY()));
                FileOutputStream out = null;
                try {
                    out = context.getApplicationContext().openFileOutput(saveLocation, Context.MODE_PRIVATE);
                    props.store(
                            out,
                            "location of bigFaceProps");
                } catch (FileNotFoundException e) {
                    logger.error("ERROR:", e);
                } catch (IOException e) {
                    logger.error("ERROR:", e);
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            logger.error("ERROR:", e);
                        }
                    }
                }
            }
        }, 500);
        // props must be set before the move() call below, because move signals the debouncer and
        // the debouncer's task writes into props.
        props = new Properties();
        FileInputStream in = null;
        try {
            in = context.getApplicationContext().openFileInput(saveLocation);
            props.load(in);
        } catch (FileNotFoundException e) {
            logger.error("Guess we wont be loading the previous location", e);
        } catch (IOException e) {
            logger.error("Guess we wont be loading the previous location", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error("ERROR:", e);
                }
            }
        }

        // Values loaded from the file are strings. A missing or unparsable key leaves that
        // coordinate at 0, so with no saved file the overlay is moved to (0, 0).
        int yLoc = 0;
        Object ylocObj = props.get("yLoc");
        if (ylocObj != null) {
            if (ylocObj instanceof String) {
                try {
                    yLoc = Integer.parseInt((String) ylocObj);
                } catch (Exception e) {
                    logger.error("ERROR:", e);
                }
            } else if (ylocObj instanceof Integer) {
                yLoc = (Integer) ylocObj;
            }
        }

        int xLoc = 0;
        Object xlocObj = props.get("xLoc");
        if (xlocObj != null) {
            if (xlocObj instanceof String) {
                try {
                    xLoc = Integer.parseInt((String) xlocObj);
                } catch (Exception e) {
                    logger.error("ERROR:", e);
                }
            } else if (xlocObj instanceof Integer) {
                xLoc = (Integer) xlocObj;
            }
        }

        // Goes through the overridden move, so the loaded position is clamped and the debouncer is
        // signalled again.
        move(xLoc, yLoc);

        this.getView().setOnTouchListener(myTouched);
    }

    protected abstract void up(int downX, int downY, int startX, int startY, int upX, int upY);

    protected abstract void down();

    protected abstract void originalDown(int x, int y);

    protected abstract void tapped(int x, int y);

    /**
     * Repositions the view directly and bypasses clamping, the tracked position and the debouncer;
     * used for live drag updates.
     */
    private final void moveInternal(int x, int y) {
        super.move(x, y);
    }

    @Override
    public int getX() {
        return currentX;
    }

    @Override
    public int getY() {
        return currentY;
    }

    /**
     * When limitInside is set, each coordinate is clamped to between 0 and the screen size. For
     * example, x 1200 on a 1080-wide screen becomes 1080 and x -30 becomes 0. The result is then
     * recorded, a save is signalled and the view is moved.
     */
    @Override
    public void move(final int x, final int y) {
        changeLocation.execute(new Runnable() {
            @Override
            public void run() {
                Dimensions dimen = getScreenSize(context);
                if (limitInside) {
                    if (x > 0) {
                        if (x < dimen.getWidth()) {
                            currentX = x;
                        } else {
                            currentX = dimen.getWidth();
                        }
                    } else {
                        currentX = 0;
                    }
                    if (y > 0) {
                        if (y < dimen.getHeight()) {
                            currentY = y;
                        } else {
                            currentY = dimen.getHeight();
                        }
                    } else {
                        currentY = 0;
                    }
                } else {
                    currentX = x;
                    currentY = y;
                }
                debouncer.signal();
                moveSuper(currentX, currentY);
            }
        });
    }

    private void moveSuper(int x, int y) {
        super.move(x, y);
    }

    /**
     * Gesture state for one touch sequence, reset on each ACTION_DOWN.
     */
    private final View.OnTouchListener myTouched = new View.OnTouchListener() {
        private float downY;
        private float downX;
        private boolean drifted;
        private boolean bumped;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While hidden the listener returns false and handles nothing.
            if (!shown) {
                return false;
            }
            int startX = getX();
            int startY = getY();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                bumped = false;
                drifted = false;
                downX = event.getRawX();
                downY = event.getRawY();
                originalDown((int) downX, (int) downY);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // A finger that strays more than 100 px on either axis before the long press fires
                // marks the gesture as drifted, and a drifted gesture never starts a long-press
                // drag.
                if (Math.abs(event.getRawX() - downX) > 100 || Math.abs(event.getRawY() - downY) > 100) {
                    drifted = true;
                }
                // Dragging starts after a long press, unless dragging is allowed immediately.
                if (dontWaitToDrag || event.getEventTime() - event.getDownTime() > 500) {
                    // Vibrates and calls down() at most once per gesture, because bumped stays
                    // true until the next ACTION_DOWN.
                    if (!bumped && !dontWaitToDrag) {
                        if (!drifted) {
                            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(50);
                            bumped = true;
                            down();
                        }
                    } else {
                        if (!bumped) {
                            bumped = true;
                        }
                    }
                    if (bumped) {
                        // currentX still holds the pre-drag position, so this is the finger's
                        // offset inside the overlay. With the down point at 300 and currentX at
                        // 250 the offset is 50, and a finger at 400 places the overlay at 350.
                        int downToStartX = (int) (downX - currentX);
                        int downToStartY = (int) (downY - currentY);
                        int newX = (int) (event.getRawX() - downToStartX);
                        int newY = (int) (event.getRawY() - downToStartY);
                        moveInternal(newX, newY);
                    }
                }
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // A touch under 400 ms that stays within 10 px of the down point counts as a tap.
                // The view is then put back at the tracked position, which undoes any small drag.
                if (event.getEventTime() - event.getDownTime() < 400
                        && Math.abs(event.getRawX() - downX) < 10
                        && Math.abs(event.getRawY() - downY) < 10) {
                    tapped((int) (downX), (int) (downY));
                    moveInternal(currentX, currentY);
                    return false;
                } else {
                    if (bumped) {
                        // Read before move(), whose update of currentX runs later on the executor,
                        // so up() receives the pre-drag position as its start.
                        startX = currentX;
                        startY = currentY;
                        int downToStartX = (int) (downX - currentX);
                        int downToStartY = (int) (downY - currentY);
                        // Here x is computed from the vertical coordinates and y from the
                        // horizontal ones, and move(y, x) passes them in horizontal, vertical
                        // order.
                        int x = (int) (event.getRawY() - downToStartY);
                        int y = (int) (event.getRawX() - downToStartX);
                        move(y, x);
                        up((int) downX, (int) downY, startX, startY, (int) event.getRawX(), (int) event.getRawY());
                    }
                }
            }
            return false;
        }
    };

    public void setDontWaitToDrag(boolean dontWaitToDrag) {
        this.dontWaitToDrag = dontWaitToDrag;
    }

    /**
     * A new view has no listener, so it is attached again.
     */
    @Override
    public void setView(int layoutId) {
        super.setView(layoutId);
        getView().setOnTouchListener(myTouched);
    }
}
