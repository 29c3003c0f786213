package com.valdetec.util;

public interface Factory<T> {

    T create() throws Exception;

}
