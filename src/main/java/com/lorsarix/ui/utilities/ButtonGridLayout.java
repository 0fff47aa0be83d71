/*
 * Places exactly twelve children in a grid of three columns and four rows, anchored to the bottom
 * of this view. onFinishInflate fixes one cell size from the first child's natural size and stores
 * the grid size. onMeasure and onLayout then only read those stored values, so the inflation step
 * must run first. Padding is added around every cell's span rather than around the grid as a
 * whole.
 */
package com.lorsarix.ui.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ButtonGridLayout extends android.view.ViewGroup {
	
	/**
	 * Holds the first twelve children in child order; onLayout fills the grid from them row by
	 * row.
	 */
	private View[] cells = new View[12] ;
	private int cellWidth ;
	private int cellHeight ;
	private int cellSpanWidth ;
	private int cellSpanHeight ;
	private int gridWidth ;
	private int gridHeight ;

	public ButtonGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ButtonGridLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		int size = 12 ;
		View[] cells = this.cells ;
		// Needs at least twelve children, because getChildAt returns null past the child count and
		// measure would then fail.
		for (int index=0; index<size; index++) {
			View child = cells[index] = getChildAt(index);
			// A spec of 0 is UNSPECIFIED mode with size 0, so each child reports its own natural
			// size.
			child.measure(0, 0);
		}
		
		View cell = cells[0];
		int width = cellWidth = cell.getMeasuredWidth();
		int height = cellHeight = cell.getMeasuredHeight();
		// Example: a cell 100 wide with 10 padding on each side spans 120, so the grid is 360
		// wide.
		cellSpanWidth = width + getPaddingLeft() + getPaddingRight();
		cellSpanHeight = height + getPaddingTop() + getPaddingBottom();
		gridWidth = cellSpanWidth*3 ;
		gridHeight = cellSpanHeight*4 ;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View[] cells = this.cells ;
		int cellWidth = this.cellWidth ;
		int cellHeight = this.cellHeight ;
		int cellSpanWidth = this.cellSpanWidth ;
		int cellSpanHeight = this.cellSpanHeight ;

		int x = getPaddingLeft();
		// b-t is this view's height, so subtracting gridHeight pushes the grid to the bottom. A
		// view 600 high with spans 130 high starts at y = 80 plus top padding.
		int y = b-t-gridHeight+getPaddingTop();
		int position = 0;
		int xScrap = x;

		for (int row=0; row<4; row++) {
			x = xScrap;

			for (int col=0; col<3; col++) {
				
				// position runs 0 to 11 row-major, so cells 0–2 form the top row and cells 9–11
				// the bottom row.
				cells[position++].layout(x,y, x+cellWidth,y+cellHeight);
				x += cellSpanWidth ;
			}

			y += cellSpanHeight ;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// resolveSize keeps the grid size unless the parent's spec is exact or caps it smaller.
		setMeasuredDimension(
				resolveSize(gridWidth,widthMeasureSpec),
				resolveSize(gridHeight,heightMeasureSpec));
	}
}
