/*
 * Compound view that shows a label and a count, inflated from the widget_counter layout into this
 * RelativeLayout. XML attributes are read before inflation, so setters called at that point only
 * store values in fields, and inflation then copies those fields into the two child TextViews.
 * Later setter calls update both the field and the child view, and onLayout reapplies both fields
 * on every layout pass. The count is never stored null or empty; it falls back to "0".
 */
package com.valdetec.devicecarbon.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdetec.devicecarbon.R;
import com.valdetec.util.StringUtil;

public class CounterView extends RelativeLayout {

    private String text;
    private String count = "0";

    private TextView textView;
    private TextView countView;

    public CounterView(final Context context) {
        super(context);
        initialize(context);
    }

    public CounterView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public CounterView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    /**
     * Attributes are read first while the child views are still null, so setCount and setText only
     * record values; the final initialize call inflates the layout and displays them.
     */
    private void initialize(final Context context, final AttributeSet attrs) {
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CounterView);
        final int attributeCount = typedArray.getIndexCount();

        for (int i = 0; i < attributeCount; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case R.styleable.CounterView_count:
                    // A missing or empty count attribute becomes "0".
                    setCount(StringUtil.defaultValue(typedArray.getString(attr), "0"));
                    break;
                case R.styleable.CounterView_text:
                    setText(typedArray.getString(attr));
                    break;
            }
        }

        typedArray.recycle();

        initialize(context);
    }

    private void initialize(final Context context) {
        View.inflate(context, R.layout.widget_counter, this);
        this.countView = (TextView) this.findViewById(R.id.widget_counter_count);
        this.textView = (TextView) this.findViewById(R.id.widget_counter_text);

        // after this initialization has occured we're allowed to update the
        // views with the actual data.. so we should.
        this.textView.setText(this.text);
        this.countView.setText(String.valueOf(this.count));
    }

    /**
     * The child views are non-null here because every constructor inflates them before any layout
     * pass can happen.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // refresh the child views with the current values before laying out

        textView.setText(text);
        countView.setText(String.valueOf(count));

        super.onLayout(changed, l, t, r, b);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;

        if (this.textView != null) {
            this.textView.setText(text);
        }
    }

    public String getCount() {
        return count;
    }

    /**
     * Null or empty input is replaced, so setCount("") stores and displays "0".
     */
    public void setCount(String count) {
        if (StringUtil.isNullOrEmpty(count)) {
            count = "0";
        }

        this.count = count;

        if (this.countView != null) {
            this.countView.setText(count);
        }
    }
}
