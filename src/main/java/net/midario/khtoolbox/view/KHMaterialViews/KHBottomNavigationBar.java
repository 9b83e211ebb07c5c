/*
 * Builds a horizontal bottom navigation strip of equal-width buttons that act as one single-choice
 * group. addButton creates each KHBottomNavigationButton with the bar's current tints, adds it as
 * a child view, appends it to the buttons list and stores its list index in the view tag. A click
 * reads that tag, checks the button at that index, unchecks the others, and then passes the view
 * id and the button to the registered listener.
 */
package net.midario.khtoolbox.view.KHMaterialViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class KHBottomNavigationBar extends LinearLayout
{
	private int unselectedTint;
	private int selectedTint;
	/**
	 * Kept in insertion order, matching the child views; each entry's index equals its button's
	 * tag, and the click handler relies on that.
	 */
	private ArrayList<KHBottomNavigationButton> buttons;
	private onNavigationButtonClickedListener onNavigationButtonClickedListener;

	public KHBottomNavigationBar( Context context )
	{
		super(context);

		unselectedTint  = Color.GRAY;
		selectedTint    = Color.BLUE;
		buttons         = new ArrayList<>();

		init();
	}

	public KHBottomNavigationBar( Context context, AttributeSet attrs )
	{
		super(context, attrs);

		unselectedTint  = Color.GRAY;
		selectedTint    = Color.BLUE;
		buttons         = new ArrayList<>();

		init();
	}

	public KHBottomNavigationBar( Context context, AttributeSet attrs, int defStyleAttr )
	{
		super(context, attrs, defStyleAttr);

		unselectedTint  = Color.GRAY;
		selectedTint    = Color.BLUE;
		buttons         = new ArrayList<>();

		init();
	}

	public KHBottomNavigationBar( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
	{
		super(context, attrs, defStyleAttr, defStyleRes);

		unselectedTint  = Color.GRAY;
		selectedTint    = Color.BLUE;
		buttons         = new ArrayList<>();

		init();
	}

	private void init()
	{
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
	}

	public void addButton( int imageID, String label, int id )
	{
		KHBottomNavigationButton khBottomNavigationButton = new KHBottomNavigationButton(getContext(), unselectedTint, selectedTint);

		khBottomNavigationButton.setGravity(Gravity.CENTER_VERTICAL);
		// Width 0 with weight 1 shares the bar's width equally among the buttons; height is 56 dp
		// in pixels, e.g. 112 px at density 2.0, with the cast truncating any fraction.
		khBottomNavigationButton.setLayoutParams( new LayoutParams( 0, (int)(getContext().getResources().getDisplayMetrics().density * 56), 1) );
		khBottomNavigationButton.setLabel(label);
		khBottomNavigationButton.setImageDrawableResource(imageID);
		khBottomNavigationButton.setId(id);

		addView(khBottomNavigationButton);

		// The tag holds the button's index in the bar
		khBottomNavigationButton.setTag(buttons.size());

		buttons.add(khBottomNavigationButton);

		// Only the first button added to an empty list starts checked, so the first entry is
		// selected by default.
		if( buttons.size() == 1 )
		{
			khBottomNavigationButton.setChecked(true);
		}

		khBottomNavigationButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				int selectedIndex = (int)v.getTag();

				// Visits every button so only the clicked one stays checked, e.g. clicking tag 2
				// in a three-button bar unchecks 0 and 1 and checks 2.
				for( int i = 0; i < buttons.size(); i++ )
				{
					KHBottomNavigationButton   current = buttons.get(i);
					current.setChecked( i == selectedIndex );
				}

				if(onNavigationButtonClickedListener != null)
				{
					onNavigationButtonClickedListener.onButtonClicked( v.getId(), (KHBottomNavigationButton)v );
				}
			}
		});
	}

	public boolean hasButtonWithId( int id )
	{
		// Searches this bar and its descendants by view id, so it also matches when the bar itself
		// carries that id.
		return findViewById( id ) != null;
	}

	public void clearButtons()
	{
		// Empties both the views and the list, so indices restart at 0 and the next button added
		// starts checked.
		removeAllViews();
		buttons.clear();
	}

	public int getSelectedTint()
	{
		return selectedTint;
	}

	public void setSelectedTint( int selectedTint )
	{
		// Read only in addButton; buttons already added keep the tints they were built with.
		this.selectedTint = selectedTint;
	}

	public int getUnselectedTint()
	{
		return unselectedTint;
	}

	public void setUnselectedTint( int unselectedTint )
	{
		this.unselectedTint = unselectedTint;
	}

	public void setOnNavigationButtonClickedListener( onNavigationButtonClickedListener onNavigationButtonClickedListener )
	{
		// Null is allowed; clicks then only update the checked state.
		this.onNavigationButtonClickedListener = onNavigationButtonClickedListener;
	}

	public interface onNavigationButtonClickedListener
	{
		void onButtonClicked( int id, KHBottomNavigationButton button );
	}
}
