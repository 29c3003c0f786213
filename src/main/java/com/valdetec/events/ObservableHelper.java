package com.valdetec.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a list of observers and notifies each of them in add order. Observers of any item type
 * are accepted; each gets the item as it is.
 */
public class ObservableHelper<T> {

    private final List<Observer> observers = new CopyOnWriteArrayList<Observer>();

    public void addObserver(Observer<?> observer) {
        observers.add(observer);
    }

    public void removeObserver(Observer<?> observer) {
        observers.remove(observer);
    }

    public void notifyObservers(Object sender, T item) {
        for (Observer observer : observers) {
            observer.notify(sender, item);
        }
    }

}
