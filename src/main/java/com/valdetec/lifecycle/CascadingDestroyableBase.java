package com.valdetec.lifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Destroys its linked children after its own onDestroy, in reverse link order.
 */
public abstract class CascadingDestroyableBase extends DestroyableBase {

    private final List<Destroyable> children = new ArrayList<Destroyable>();

    public void link(Destroyable destroyable) {
        synchronized (children) {
            if (!children.contains(destroyable)) {
                children.add(destroyable);
            }
        }
    }

    public void unlink(Destroyable destroyable) {
        synchronized (children) {
            children.remove(destroyable);
        }
    }

    /**
     * onDestroy runs at most once. The children are taken out of the list under the lock and
     * destroyed outside it, so a repeated destroy finds none left.
     */
    @Override
    public void destroy() {
        super.destroy();

        List<Destroyable> copy;
        synchronized (children) {
            copy = new ArrayList<Destroyable>(children);
            children.clear();
        }

        for (int i = copy.size() - 1; i >= 0; i--) {
            copy.get(i).destroy();
        }
    }

}
