package com.valdetec.util;

public interface InputRunnable<T> {

    void run(T input);

}
