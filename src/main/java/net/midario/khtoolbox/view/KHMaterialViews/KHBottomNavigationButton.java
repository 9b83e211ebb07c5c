/*
 * Image-and-label navigation button that implements Checkable and shows its state by tinting both
 * views with the selected or unselected color. It replaces the base inflation with its own layout
 * and a borderless ripple background, and its constructor reruns that inflation once the tints
 * passed in are stored.
 */
package net.midario.khtoolbox.view.KHMaterialViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import net.midario.khtoolbox.R;

public class KHBottomNavigationButton extends KHImageTextButton implements Checkable
{
	/**
	 * Changed only through setChecked and starts false, so init paints the label with the
	 * unselected tint.
	 */
	private boolean checked;

	public KHBottomNavigationButton( Context context, int unselectedTint, int selectedTint )
	{
		// The superclass constructor already calls init(null) once, before the tints below are
		// assigned; that first inflation is removed before init runs again.
		super(context);

		this.unselectedTint = unselectedTint;
		this.selectedTint   = selectedTint;

		removeAllViews();
		// Runs with null attributes, so only the constructor's tints and the stored label text and
		// image resource apply; the bar sets label and image afterwards through the setters.
		init(null);
	}

	@Override
	protected void init(AttributeSet attrs)
	{
		// Unlike the base init, sets no padding, orientation or gravity; the bar sets gravity and
		// layout params after construction.
		inflate(getContext(), R.layout.bottom_navigation_button, this);

		int attrsArray[] = new int[] { R.attr.selectableItemBackgroundBorderless };
		TypedArray typedArray = getContext().getTheme().obtainStyledAttributes( attrsArray );
		Drawable   background = typedArray.getDrawable(0);

		if( background != null )
		{
			setBackground(background);
		}

		typedArray.recycle();


		// The setters below run before image and label are looked up, so they only store values;
		// the lookups further down then apply them.
		if( attrs != null )
		{
			TypedArray styledAttributes =  getContext().getTheme().obtainStyledAttributes( attrs, R.styleable.KHImageTextButton, 0, 0);

			if( styledAttributes.hasValue(R.styleable.KHImageTextButton_image) )
			{
				setImageDrawableResource(styledAttributes.getResourceId(R.styleable.KHImageTextButton_image, -1));
			}

			if( styledAttributes.hasValue(R.styleable.KHImageTextButton_labelText) )
			{
				setLabel(styledAttributes.getString(R.styleable.KHImageTextButton_labelText));
			}

			if( styledAttributes.hasValue(R.styleable.KHImageTextButton_selectedColor) )
			{
				setSelectedTint(styledAttributes.getColor(R.styleable.KHImageTextButton_selectedColor, Color.BLUE));
			}

			if( styledAttributes.hasValue(R.styleable.KHImageTextButton_unselectedColor) )
			{
				setUnselectedTint(styledAttributes.getColor(R.styleable.KHImageTextButton_unselectedColor, Color.GRAY));
			}

			styledAttributes.recycle();
		}

		image = findViewById(R.id.bottom_navigation_button_image);
		label = findViewById(R.id.bottom_navigation_button_label);

		if( imageResource != -1 )
		{
			image.setImageResource( imageResource );
		}

		image.setColorFilter(unselectedTint);

		label.setTextColor( isChecked() ? selectedTint : unselectedTint );
		label.setText( labelText );
	}

	@Override
	public void setChecked( boolean checked )
	{
		this.checked = checked;

		// image and label are assigned together in init, so a null label means neither view exists
		// yet and only the flag is stored.
		if( label != null )
		{
			label.setTextColor(checked ? selectedTint : unselectedTint);
			image.setColorFilter(checked ? selectedTint : unselectedTint );
		}
	}

	@Override
	public boolean isChecked()
	{
		return checked;
	}

	@Override
	public void toggle()
	{
		// Goes through setChecked so both tints follow the flipped state.
		setChecked( !checked );
	}
}
