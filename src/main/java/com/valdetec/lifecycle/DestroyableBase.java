package com.valdetec.lifecycle;

public abstract class DestroyableBase implements Destroyable {

    private boolean destroyed = false;

    /**
     * Synchronized check-and-set means onDestroy runs at most once, even when destroy is called
     * repeatedly or concurrently.
     */
    @Override
    public synchronized void destroy() {
        if (!destroyed) {
            destroyed = true;
            onDestroy();
        }
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    protected abstract void onDestroy();

}
