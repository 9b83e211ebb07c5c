/*
 * Vertical image-over-label button built on LinearLayout. Every constructor calls init, which
 * inflates the layout, sets padding and the theme's selectable background, reads optional XML
 * attributes for the image, label text and both tints, then finds the image and label views and
 * paints them with the unselected tint. The setters store values in protected fields that
 * subclasses overriding init reuse; label and image changes reach the views only once those views
 * exist.
 */
package net.midario.khtoolbox.view.KHMaterialViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.midario.khtoolbox.R;

public class KHImageTextButton extends LinearLayout
{
	/**
	 * Null until init finds them; the label and image setters check for null because they may run
	 * earlier in init.
	 */
	protected ImageView image;
	protected TextView  label;

	protected String labelText = "";
	/**
	 * -1 means no image; neither init nor setImageDrawableResource calls setImageResource with it.
	 */
	protected int    imageResource = -1;

	protected int   unselectedTint = Color.GRAY;
	protected int   selectedTint   = Color.BLUE;

	public KHImageTextButton( Context context )
	{
		super(context);

		// init is overridable and runs from the constructor, so a subclass override runs before
		// the subclass's own field assignments and constructor body.
		init(null);
	}

	public KHImageTextButton( Context context, AttributeSet attrs )
	{
		super(context, attrs);

		init(attrs);
	}

	public KHImageTextButton( Context context, AttributeSet attrs, int defStyleAttr )
	{
		super(context, attrs, defStyleAttr);

		init(attrs);
	}

	public KHImageTextButton( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
	{
		super(context, attrs, defStyleAttr, defStyleRes);

		init(attrs);
	}

	protected void init(AttributeSet attrs)
	{
		inflate(getContext(), R.layout.image_text_button, this);

		// Horizontal padding of 6 dp in pixels, e.g. 12 px at density 2.0.
		setPadding(
				(int)((6)*getResources().getDisplayMetrics().density),
				0,
				(int)((6)*getResources().getDisplayMetrics().density),
				0
		);

		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);

		// Resolves the theme's selectableItemBackground; if the theme gives none, the view keeps
		// its existing background.
		int attrsArray[] = new int[] { R.attr.selectableItemBackground };
		TypedArray typedArray = getContext().getTheme().obtainStyledAttributes( attrsArray );
		Drawable   background = typedArray.getDrawable(0);

		if( background != null )
		{
			setBackground(background);
		}

		typedArray.recycle();

		if( attrs != null )
		{
			// Passes 0 for both style arguments, so only values from the attribute set and the
			// theme are read, not the style arguments given to the constructor.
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

		// Both views start in the unselected tint.
		image.setColorFilter(unselectedTint);
		label.setTextColor( unselectedTint );
		label.setText( labelText );
	}

	public void setImageDrawableResource( int imageResource )
	{
		this.imageResource = imageResource;

		if( image != null )
		{
			if( this.imageResource != -1 )
			{
				image.setImageResource(this.imageResource);
			}
		}
	}

	public void setLabel( String label )
	{
		labelText = label;

		if( this.label != null )
		{
			this.label.setText( labelText );
		}
	}

	public void setLabelTextColor( int color )
	{
		// Needs init to have run, since label is found there.
		label.setTextColor( color );
	}

	public void setUnselectedTint( int unselectedTint )
	{
		// Stores the value only; the views keep their current color until setEnabled, or
		// setChecked in a subclass, repaints them.
		this.unselectedTint = unselectedTint;
	}

	public void setSelectedTint( int selectedTint )
	{
		this.selectedTint = selectedTint;
	}

	@Override
	public void setEnabled( boolean enabled )
	{
		super.setEnabled( enabled );

		// Enabling resets both views to the unselected tint at full opacity; disabling uses a
		// fixed disabled color at 70% opacity, independent of either tint.
		if( enabled )
		{
			image.setColorFilter(unselectedTint);
			label.setTextColor(unselectedTint);

			image.setAlpha(1.0f);
			label.setAlpha(1.0f);
		}
		else
		{
			int disabledColor = Color.parseColor("#dfdfdf");

			image.setColorFilter(disabledColor);
			label.setTextColor(disabledColor);

			image.setAlpha(0.7f);
			label.setAlpha(0.7f);
		}
	}
}
