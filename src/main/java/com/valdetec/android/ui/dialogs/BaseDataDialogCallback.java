/*
 * Lets a dialog callback carry one value of type T, stored by setData and read back by getData.
 */
package com.valdetec.android.ui.dialogs;

public abstract class BaseDataDialogCallback<T> implements IDialogCallback {

    T data;

    public void setData(T data){
        this.data = data;
    }

    public T getData(){
        return data;
    }
}
