/*
 * Array adapter that delegates all row binding to a single Builder. It inflates the given layout
 * only when no recycled view is offered, then has the builder fill that view from the item.
 */
package com.valdetec.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.valdetec.util.Builder;

import java.util.List;

public class SingleBuilderArrayAdapter<TInput> extends ArrayAdapter<TInput> {

    public Builder<TInput, View> builder;
    public LayoutInflater inflater;
    public int textViewResourceId;

    public SingleBuilderArrayAdapter(Context context, int textViewResourceId, List<TInput> objects, Builder<TInput, View> builder, LayoutInflater inflater) {
        this(context, textViewResourceId, objects);

        this.builder = builder;
        this.inflater = inflater;
    }

    /**
     * This constructor leaves builder and inflater null, so they must be assigned, for example
     * through the public fields, before getView runs.
     */
    public SingleBuilderArrayAdapter(Context context, int textViewResourceId, List<TInput> messages) {
        super(context, textViewResourceId, messages);
        this.textViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View myView, ViewGroup parent) {
        View returnedView = myView;
        if (returnedView == null) {
            // The layout id passed to the constructor doubles as the row layout inflated here.
            returnedView = inflater.inflate(textViewResourceId, parent, false);
        }
        TInput input = getItem(position);

        builder.build(input, returnedView);

        return returnedView;
    }

}
