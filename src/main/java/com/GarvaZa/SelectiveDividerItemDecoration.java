package com.GarvaZa;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView SelectiveDividerItemDecoration.
 * <p>
 * This {@link RecyclerView.ItemDecoration} draws a divider before each
 * selectable RecyclerView item (above it in vertical lists, left of it in
 * horizontal lists).  A {@link RecyclerView.ViewHolder} can implement
 * {@link Selectable} to signal whether it gets a divider.
 *
 * @see Selectable
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
	
	/**
	 * Defines an interface which allows the {@link RecyclerView.ItemDecoration}
	 * to know whether an item is selectable.
	 */
	public interface Selectable {
		/**
		 * The method that will be called to determine whether this item can be
		 * separated by a divider.
		 *
		 * @return <code>true</code> if a divider is drawn before this item
		 */
		public boolean isSelectable();

	}
	
	/**
	 * The Drawable for the divider.
	 */
	private Drawable divider;

	/**
	 * Whether the Header is present for the adapter.
	 */
	private boolean hasHeader;

	/**
	 * The orientation parameter for the RecyclerView.
	 */
	private int orientation;

	/**
	 * The default selectable setting
	 */
	private boolean defaultSelectable;

	/**
	 * The padding for applying to the material design divider
	 */
	private int padding;

	/**
	 * The spacing added at the start of the first and the end of the last item.
	 */
	private int edgeSpacing; 
	/**
	 * Creates an ItemDecoration with a Drawable to draw the divider.
	 *
	 * @param context Context for obtaining the drawable divider
	 * @param attrs The attributes used to look up the list divider
	 * @param orientation The orientation for the dividers on the items.
	 *                 Pass {@link LinearLayoutManager#HORIZONTAL}
	 *                 or {@link LinearLayoutManager#VERTICAL}.
	 */
	public SelectiveDividerItemDecoration(Context context,
			AttributeSet attrs, int orientation) {

		// Reads the theme's listDivider drawable. The TypedArray is recycled straight away because
		// it is a pooled object that must not be used afterwards.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
		divider = a.getDrawable(0);
		a.recycle();
		
		// Only the two LinearLayoutManager orientations are accepted. Any other value throws
		// before any state is kept.
		if (orientation != LinearLayoutManager.HORIZONTAL
				&& orientation != LinearLayoutManager.VERTICAL) {
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;
		// Adapter position 0 is always treated as a header here. It never gets a divider, and
		// position 1 receives the leading edge spacing.
		this.hasHeader = true;
		Resources res = context.getResources();
		padding = res.getDimensionPixelOffset(R.dimen.material_padding);
		edgeSpacing = padding; 
	}
	
	/**
	 * Check if a child view is selectable.
	 *
	 * @param child
	 *            The child view
	 * @param parent
	 *            The parent recycler view
	 * @return the holder's {@link Selectable#isSelectable()} result if its
	 *         holder is Selectable, the default setting otherwise
	 */
	private boolean isChildSelectable(View child, RecyclerView parent) {
		// Holders that do not implement Selectable fall back to defaultSelectable.
		RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
		
		return (holder instanceof Selectable) ? 
				((Selectable)holder).isSelectable() : defaultSelectable;
	}


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A view being removed can report NO_POSITION (-1). That value fails the position > 0 test
        // below, so such a view gets no divider space.
        int position = parent.getChildLayoutPosition(view);
        // Add offsets for the container view, if either the first or last element to add padding on the edge
        int center;
        int spacing;
        int itemCount = parent.getAdapter().getItemCount();
        // The first content item gets edgeSpacing before it, and the last item gets edgeSpacing
        // after it. With itemCount 10, position 1 gets center = edgeSpacing and position 9 gets
        // spacing = edgeSpacing. If position 1 is also the last item, only the leading spacing
        // applies.
        if (position == (hasHeader ? 1 : 0)) {
        	center = edgeSpacing;
        	spacing = 0;
        } else if (position == itemCount -1 ) {
        	spacing = edgeSpacing;
        	center = 0;
        } else {
        	center = 0;
        	spacing = 0;
        }

        // Selectable non-header items reserve padding plus the divider thickness before them. For
        // example, padding 16 px and a 2 px divider on the first item give a top offset of 16 + 16
        // + 2 = 34.
        if (position > 0 && isChildSelectable(view, parent)) { //only calculate padding for non headers
        	center += padding;
        	
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(),0,0);
                // The leading edge gets spacing, padding and divider height. Trailing edge spacing
                // goes to the bottom.
                outRect.set(0, center + divider.getIntrinsicHeight(), 0, spacing);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(center + divider.getIntrinsicWidth(), 0, spacing, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {           	
                // Headers and non-selectable items keep their edge spacing but get no room for a
                // divider.
                outRect.set(0, center, 0, spacing);
            } else {
            	outRect.set(center, 0, spacing, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Initialization needed to avoid compiler warning
        int left = 0, right = 0, top = 0, bottom = 0, size;
        int orientation = this.orientation;

        // A vertical divider spans the parent's width inside its horizontal padding. A horizontal
        // divider spans the height inside its vertical padding.
        if (orientation == LinearLayoutManager.VERTICAL) {
            size = divider.getIntrinsicHeight();
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
        } else { //horizontal
            size = divider.getIntrinsicHeight();
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
        }

        final int childCount = parent.getChildCount();
        // The loop starts at child index 1, so the first attached child never gets a divider
        // drawn, whatever its adapter position.
        for (int i = (1); i < childCount; i++) {
        	
            View child = parent.getChildAt(i);
        	if (isChildSelectable(child, parent)) {
	            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
	
	            if (orientation == LinearLayoutManager.VERTICAL) {
	                // Translation is rounded to the nearest pixel so the divider follows item
	                // animations. For example, 3.6 becomes 4, and -3.6 becomes -3 because the cast
	                // truncates toward zero.
	                int offset = (int)(child.getTranslationY() + 0.5f);
	                // The divider ends at the child's outer edge, its top minus the top margin,
	                // shifted by the translation.
	                bottom = child.getTop() - params.topMargin + offset;
	                top = bottom - size;
	            } else { //horizontal
	                int offset = (int)(child.getTranslationX() + 0.5f);
	                right = child.getLeft() - params.leftMargin + offset;
	                left = right - size;
	            }
	            divider.setBounds(left, top, right, bottom);
	            divider.draw(canvas);
        	}
        }
    }
}
