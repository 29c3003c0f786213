/*
 * Wraps one inflated view in a system window that can be shown, removed, moved, resized and faded,
 * with every window change done on one shared looper thread that the static initializer starts and
 * getHandler() exposes. Callers update state under overlayLock and post runnables to that thread.
 * A per-overlay session counter is bumped by each show() and remove(), so queued adds, fade steps
 * and removals can tell that a newer call has taken over and then do nothing. Fades run on a
 * separate per-overlay executor that sleeps between steps and posts each alpha change back to the
 * looper thread. getScreenSize() measures the screen by briefly adding an almost invisible
 * full-screen window.
 */
package com.valdetec.android.ui.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.RelativeLayout;

import com.valdetec.dto.Dimensions;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A floating overlay window. Layouts are inflated and window changes are made
 * on a dedicated looper thread.
 * 
 * OverlayLock should be used by other methods when touching/manipulating the overlay.
 */
public class AndroidOverlay {
    private static final Logger logger = LoggerFactory.getLogger(AndroidOverlay.class);
    
    /**
     * Shared by all instances: it guards params, shown and showSession, and each posted window
     * change takes it before calling the window manager.
     */
    public static final Object overlayLock = new Object();
    
    /**
     * Set once on the looper thread by the static initializer; read it through getHandler(), which
     * waits until it is non-null.
     */
    private static Handler handler;
    // Runs the looper thread that owns the handler
    private static final Executor looped = Executors.newSingleThreadExecutor();

    /**
     * Scratch results for getScreenSize(), where -1 means not measured yet; being static, every
     * call writes the same pair.
     */
    private static int screenWidthTemp;
    private static int screenHeightTemp;

    private final boolean fadeIn;
    private final OverlayType type;
    protected final Context context;
    private final WindowManager windows;
    private final WindowManager.LayoutParams params;
    private final float alpha;
    /**
     * Per-overlay serial executor for the fade-in and fade-out loops, so their sleeps never block
     * the shared looper thread.
     */
    private final ExecutorService fadeInRunner;
    
    private final boolean fadeOut;
    /**
     * Every task posted by show() or remove() records the value it was created with and does
     * nothing once it differs. Example: show() makes it 1, a remove() before the add runs makes it
     * 2, and the queued add is skipped.
     */
    private int showSession;
    private View view;

    /**
     * Notified once the static handler exists; waitForH() waits on it.
     */
    private static final Object staticInitLock = new Object();
    /**
     * Notified by the inflating task in the constructor and in setView().
     */
    private final Object initLock = new Object();
    
    /**
     * Last position applied by move(); it is written on the looper thread, so getX() and getY()
     * can still return the old position just after a move() call.
     */
    private int x;
    private int y;
    
    /**
     * Set to true in show() on the calling thread. Cleared in remove() on the calling thread.
     */
    boolean shown;
    protected boolean limitInside;

    static {
        // Prepares a looper on the executor's only thread, binds the handler to it, wakes any
        // waiters, then loops forever, so that thread never returns to the executor.
        looped.execute(
            new Runnable() {
                @Override
                public void run() {
                    if (Looper.myLooper() == null) {
                        Looper.prepare();
                    }
                    
                    Looper.myLooper();
                    
                    handler = new Handler();
                    
                    synchronized (staticInitLock) {
                        staticInitLock.notifyAll();
                    }
                    
                    Looper.loop();
                }
            }
        );
    }

    /**
     * Blocks until the layout has been inflated on the overlay thread.
     */
    public AndroidOverlay(final Context context, final int layout, OverlayType type, final int width, final int height, final int x, final int y, boolean fadeInOnStart, boolean fadeOutOnStop, float alpha) {
        this.context = context;
        this.fadeOut = fadeOutOnStop;
        this.type = type;
        
        // Only values above 1 are capped to 1; fades scale their steps by this field.
        if (alpha <= 1.0f) {
            this.alpha = alpha;
        } else {
            this.alpha = 1.0f;
        }
        
        this.fadeIn = fadeInOnStart;
        this.windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.fadeInRunner = newOverlayExecutor();
        
        // The layout is inflated on the looper thread. The loop below wakes at least every 40 ms,
        // so a notify sent before the wait begins cannot stall it, and an interrupt is only logged
        // while waiting goes on.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                view = ((LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, null);
                synchronized (initLock) {
                    initLock.notifyAll();
                }
            }
        });
        
        while (view == null) {
            synchronized (initLock) {
                try {
                    initLock.wait(40);
                } catch (InterruptedException e) {
                    logger.error("ERROR:", e);
                }
            }
        }
        
        // Gravity TOP|LEFT, set below, makes x and y offsets from the top-left corner.
        this.params = new LayoutParams(); 
        this.x = x;
        this.y = y;
        this.params.height = height;
        this.params.width = width;
        this.params.x = x;
        this.params.y = y;
        this.params.format = PixelFormat.TRANSLUCENT;

        // TOUCHABLE takes touches on itself, lets touches outside reach the windows behind and
        // never takes key focus.
        if (type == OverlayType.TOUCHABLE) {
            this.params.type = LayoutParams.TYPE_PHONE;
            this.params.flags = 
                LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;
            

            this.params.softInputMode = LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
        } else if (type == OverlayType.FOCUSABLE2) {
            this.params.type = LayoutParams.TYPE_PHONE;
            this.params.flags = 
                LayoutParams.FLAG_DIM_BEHIND |
                LayoutParams.FLAG_NOT_TOUCH_MODAL |
                LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            
            this.params.softInputMode = LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
        } else if (type == OverlayType.FOCUSABLE) {
            this.params.type = LayoutParams.TYPE_PHONE;
            this.params.flags = 
                LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                LayoutParams.FLAG_NOT_TOUCH_MODAL;
            
            this.params.softInputMode = LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
        } else {
            this.params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            this.params.flags = 
                LayoutParams.FLAG_LAYOUT_NO_LIMITS | 
                LayoutParams.FLAG_NOT_FOCUSABLE;
            
            this.params.softInputMode = LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
        }
        
        // show() overwrites this alpha before each add.
        this.params.alpha = alpha;

        this.params.gravity = Gravity.TOP | Gravity.LEFT;
    }

    /**
     * Runs tasks one at a time, in order, on a thread that ends once the queue is empty, so a
     * discarded overlay leaves no thread behind.
     */
    static ExecutorService newOverlayExecutor() {
        return new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public View getView() {
        return this.view;
    }

    public void show() 
    {
        synchronized (overlayLock) {
            // A second show() while already shown does nothing, so the session is bumped only for
            // a real show.
            if (!this.shown) {

                final int mySession = this.showSession+1;
                this.showSession = mySession;
                this.shown = true;
                
                // The add is skipped if remove() or setView() bumped the session before it ran.
                // With fade-in the window starts fully transparent. Any addView error is only
                // logged.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            synchronized (overlayLock) {
                                if (mySession == showSession) {
                                    if (fadeIn) {
                                        params.alpha = 0;
                                    } else {
                                        params.alpha = alpha;
                                    }
                                    
                                    windows.addView(view, params);
                                }
                            }
                        } catch (Exception e) {
                            logger.error("Wierd Error:", e);
                        }
                    }
                });
                
                if (this.fadeIn) {
                    this.fadeInRunner.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Sixteen steps, i = 0 to 15, each 46 ms apart, set alpha to 0, 0.067
                            // × alpha, and so on up to 15 × 0.0667 ≈ 1.0 × alpha, about 0.74 s in
                            // all. The loop stops once the session changes, and each posted step
                            // checks it again, since the step may run after a remove().
                            for (int i = 0; i<=15; i++) {
                                synchronized (overlayLock) {
                                    if (mySession != showSession) {
                                        break;
                                    }
                                }
                                
                                final int step = i;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            synchronized (overlayLock) {
                                                if (mySession == showSession) {
                                                    params.alpha = (0.066666666f * step * alpha);
                                                    windows.updateViewLayout(view, params);
                                                }
                                            }
                                        } catch (Exception e) {
                                            logger.error("Wierd Error:", e);
                                        }
                                    }
                                });
                                        
                                try {
                                    Thread.sleep(46); 
                                } catch (InterruptedException e) {
                                    logger.error("ERROR:", e);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    public void remove() {
        // Uses the fade-out choice given to the constructor.
        remove(fadeOut);
    }

    /**
     * The session is bumped and shown cleared at once, so pending adds and fade steps are dropped
     * and a show() right after is not skipped. The fade or removal runs later, on the overlay thread.
     */
    public void remove(final boolean fadeOut) {
        // Taken before the session bump, so the view removed is the one current now, even if
        // setView() replaces this.view before the posted task runs.
        final View view = this.view;
        synchronized (overlayLock) {
            final int mySession = this.showSession+1;
            this.showSession = mySession;
            final boolean wasShown = this.shown;
            this.shown = false;
            
            // On the looper thread, a fade-out is handed to the fade executor, otherwise the view
            // is removed at once; window manager errors are only logged.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (overlayLock) {
                        try {
                            if (wasShown) {
                                if (fadeOut) {
                                    fadeInRunner.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Fifteen steps, 15 down to 1, each 46 ms apart, lower
                                            // alpha from about the full alpha to 0.067 × alpha.
                                            // The loop quits early if a show() or another remove()
                                            // changes the session.
                                            for (int i = 15; i>0; i--) {

                                                synchronized (overlayLock) {
                                                    if (mySession != showSession) {
                                                        break;
                                                    }
                                                }
                                                
                                                final int step = i;
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            synchronized (overlayLock) {
                                                                if (mySession == showSession) {
                                                                    params.alpha = (0.066666666f * step * alpha);
                                                                    windows.updateViewLayout(view, params);
                                                                }
                                                            }
                                                        } catch (Exception e) {
                                                            logger.error("Wierd Error:", e);
                                                        }
                                                    }
                                                });
                                                        
                                                try {
                                                    Thread.sleep(46);
                                                } catch (InterruptedException e) {
                                                    logger.error("ERROR:", e);
                                                }
                                            }
                                            
                                            // The session is checked again under the lock, so the
                                            // view stays attached if a newer show() or remove()
                                            // has taken over during the fade.
                                            synchronized (overlayLock) {
                                                if (mySession == showSession) {
                                                    try {
                                                        windows.removeView(view);
                                                    } catch (Exception e) {
                                                        logger.error("Wierd Error:", e);
                                                    }
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    try {
                                        windows.removeView(view);
                                    } catch (Exception e) {
                                        logger.error("Wierd Error:", e);
                                    }
                                }
                            } else {
                                try {
                                    windows.removeView(view);
                                } catch (Exception e) {
                                    logger.error("Wierd Error:", e);
                                }
                            }
                        } catch (Exception e) {
                            logger.error("ERROR UNKNOWN", e);
                        }
                    }
                }
            });
        }
    }

    /**
     * The position is stored even while hidden, so the next show() adds the window there; the
     * window itself is updated only when shown.
     */
    public void move(final int x, final int y) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (overlayLock) {
                    params.x = x;
                    params.y = y;
                    AndroidOverlay.this.x = x;
                    AndroidOverlay.this.y = y;
                    if (shown) {
                        try {
                            windows.updateViewLayout(view, params);
                        } catch (Exception e) {
                            logger.error("Wierd Error:", e);
                        }
                    }
                }
            }
        });
    }

    /**
     * For FOCUSABLE and FOCUSABLE2 only NO_LIMITS is toggled. For other types all flags are
     * replaced; for any type other than TOUCHABLE, the result is NOT_FOCUSABLE, with or without
     * NO_LIMITS.
     */
    public void setLimitInside(final boolean limitInside) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (overlayLock) {
                    AndroidOverlay.this.limitInside = limitInside;
                    if (type == OverlayType.TOUCHABLE) {
                        if (limitInside) {
                            params.flags = 
                                LayoutParams.FLAG_NOT_TOUCH_MODAL | 
                                LayoutParams.FLAG_NOT_FOCUSABLE;
                        } else {
                            params.flags = 
                                LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;
                        }
                    } else if (type == OverlayType.FOCUSABLE || type == OverlayType.FOCUSABLE2) {
                        if (limitInside) {
                            params.flags &= ~LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                        } else {
                            params.flags |= LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                        }
                    } else {
                        if (limitInside) {
                            params.flags = 
                                LayoutParams.FLAG_NOT_FOCUSABLE;
                        } else {
                            params.flags = 
                                LayoutParams.FLAG_LAYOUT_NO_LIMITS | 
                                LayoutParams.FLAG_NOT_FOCUSABLE;
                        }
                    }
                    
                    // When hidden, the new flags stay in params for the next show().
                    if (shown) {
                        try {
                            windows.updateViewLayout(view, params);
                        } catch (Exception e) {
                            logger.error("Wierd Error:", e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Holds overlayLock throughout, so other callers block until the new layout is inflated. The
     * handler runs posts in order: the removal that remove(false) posts runs before the inflation,
     * and the add from show() runs after it.
     */
    public void setView(final int layout) {
        synchronized (overlayLock) {
            final boolean wasShown = shown;
            
            remove(false);
            
            // Cleared so the loop below waits for the newly inflated view and does not see the old
            // one.
            this.view = null;
            
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    view = ((LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, null);
                    synchronized (initLock) {
                        initLock.notifyAll();
                    }
                }
            });
            
            // wait(40) gives up overlayLock, which this thread holds, for up to 40 ms at a time,
            // so posted tasks that need it can run; the loop ends once the looper thread has set
            // view.
            while (this.view == null) {
                synchronized (overlayLock) {
                    try {
                        overlayLock.wait(40);
                    } catch (InterruptedException e) {
                        logger.error("ERROR:", e);
                    }
                }
            }
            
            // Shows the new view in a fresh session that comes after the one remove(false) began.
            if (wasShown) {
                show();
            }
        }
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    /**
     * Runs the runnable on the overlay's looper thread.
     */
    public void postModification(Runnable runnable) {
        // The runnable queues behind all changes already posted, and anything it blocks on holds
        // up every overlay, since they share one thread.
        getHandler().post(runnable);
    }

    /**
     * Get the exact dimensions of the context
     */
    public static Dimensions getScreenSize(Context context) {
        // An almost invisible window that ignores touches and focus is laid out to fill the
        // screen, and its laid-out size is taken as the screen size.
        final WindowManager windows = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        final WindowManager.LayoutParams params = new LayoutParams(); 
        params.type = WindowManager.LayoutParams.TYPE_PHONE;
        params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.MATCH_PARENT;
        params.flags = 
            LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.alpha = 0.01f;

        // A value of -1 marks a side as not measured; the wait loop below ends once both sides are
        // non-negative.
        screenWidthTemp = -1;
        screenHeightTemp = -1;
        final Object lock = new Object();
        
        // Both the size callback and the draw report the current size, so whichever comes first
        // ends the wait; negative sizes are clamped to 0, so they end it as well.
        final RelativeLayout relative = new RelativeLayout(context) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                if (w < 0) {
                    w = 0;
                }

                if (h < 0) {
                    h = 0;
                }
                screenWidthTemp = w;
                screenHeightTemp = h;
                synchronized (lock) {
                    lock.notifyAll();
                }
                super.onSizeChanged(w, h, oldw, oldh);
            }

            @Override
            protected void onDraw(Canvas canvas) {
                int h = getHeight();
                int w = getWidth();
                
                if (w < 0) {
                    w = 0;
                }

                if (h < 0) {
                    h = 0;
                }
                screenWidthTemp = w;
                screenHeightTemp = h;
                synchronized (lock) {
                    lock.notifyAll();
                }
                super.onDraw(canvas);
            }
        };
        
        RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lay.height = LayoutParams.MATCH_PARENT;
        lay.width = LayoutParams.MATCH_PARENT;
        
        relative.setLayoutParams(lay);
        
        // The wait below blocks until the looper thread adds and lays out the window, so a call
        // from that thread could never finish; it is refused instead.
        if (getHandler().getLooper() == Looper.myLooper()) {
            throw new IllegalStateException("You cannot do this on the display thread");
        }
        
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // If the window cannot be added, 0 × 0 is reported, so the caller does not wait
                // forever.
                try {
                    windows.addView(relative, params);
                } catch (Exception e) {
                    logger.error("ERROR:", e);
                    screenWidthTemp = 0;
                    screenHeightTemp = 0;
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            }
        });
 
        // Polls every 50 ms; an interrupt is only logged and waiting goes on.
        while (screenWidthTemp < 0 || screenHeightTemp < 0) {
            synchronized (lock) {
                try {
                    lock.wait(50);
                } catch (InterruptedException e) {
                    logger.error("ERROR:", e);
                }
            }
        }
        
        try {
            // The probe window is removed from the calling thread; a failure is only logged and
            // the measured size is still returned.
            windows.removeView(relative);
        } catch (Exception e) {
            logger.error("ERROR:", e);
        }
        return new Dimensions(screenWidthTemp, screenHeightTemp);
    }

    /**
     * The handler is checked again inside the lock and each wait lasts at most 50 ms, so a notify
     * sent before the wait cannot stall it; an interrupt is only logged.
     */
    private static void waitForH() {
        while (handler == null) {
            synchronized (staticInitLock) {
                if (handler == null) {
                    try {
                        staticInitLock.wait(50);
                    } catch (InterruptedException e) {
                        logger.error("ERROR:", e);
                    }
                }
            }
        }
    }
    
    /**
     * Blocks early callers until the looper thread has created the handler, and returns at once
     * after that.
     */
    public static Handler getHandler() {
        waitForH();
        return handler;
    }

    /**
     * The size is applied later on the looper thread, so getDimensions() just after this may still
     * return the old values.
     */
    public void setDimensions(final Dimensions newDim) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (overlayLock) {
                    params.width = newDim.getWidth();
                    params.height = newDim.getHeight();
                    
                    if (shown) {
                        try {
                            windows.updateViewLayout(view, params);
                        } catch (Exception e) {
                            logger.error("Wierd Error:", e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns the raw layout values, which may be the negative MATCH_PARENT or WRAP_CONTENT
     * constants rather than pixels.
     */
    public Dimensions getDimensions() {
        synchronized (overlayLock) {
            return new Dimensions(params.width, params.height);
        }
    }

    /**
     * Chooses the window type and flags in the constructor and how setLimitInside() edits them.
     */
    public enum OverlayType {
        UNTOUCHABLE, TOUCHABLE, FOCUSABLE, FOCUSABLE2
    }
}
