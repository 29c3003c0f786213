/*
 * Builds a horizontal row of TextViews, one per entry in columnSizes, as soon as it is
 * constructed. Each TextView gets the id at the same index in columnsIds, so callers can find a
 * cell by id or bind cursor columns to it.
 */
package com.valdetec.devicecarbon.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ColumnsLinearLayout extends LinearLayout {

	private final int[] columnSizes;
	/**
	 * Must hold at least as many entries as columnSizes, because addColumn reads it by column
	 * position.
	 */
	private final int[] columnsIds;
	
	public ColumnsLinearLayout(Context context, int[] columnSizes, int[] columnsIds) {
		super(context);
		this.columnSizes = columnSizes;
		this.columnsIds = columnsIds;
		init();
	}

	public ColumnsLinearLayout(Context context, AttributeSet attrs, int[] columnSizes, int[] columnsIds) {
		super(context, attrs);
		this.columnSizes = columnSizes;
		this.columnsIds = columnsIds;
		init();
	}

	private void init(){
		this.setOrientation(LinearLayout.HORIZONTAL);
		addColumns();
	}
	
	private void addColumns(){
		int ndx = 0;
		for(int size: this.columnSizes){
			addColumn(size,ndx);
			ndx++;
		}
	}
	
	private void addColumn(int size, int ndx){
		TextView textView = new TextView(getContext());
		textView.setId(this.columnsIds[ndx]);
		// The width is the given size in pixels; the height wraps the text.
		LayoutParams llp = new LayoutParams(size,LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(llp);
		textView.setPadding(8, 0, 0, 3);
		textView.setTextSize(14);
		addView(textView);
	}

	public int[] getColumnsIds() {
		return columnsIds;
	}
	
}
