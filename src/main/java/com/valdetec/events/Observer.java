package com.valdetec.events;

public interface Observer<T> {

    void notify(Object sender, T item);

}
