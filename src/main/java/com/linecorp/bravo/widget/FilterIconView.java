/*
 * Shows a camera filter icon whose background drawable depends on a filter number and on thumb or
 * full mode. Both values are read from XML attributes and can be changed later. The constructor
 * and each setter rerun showComponent, which redraws the icon from the current number, mode and
 * selected state.
 */
package com.linecorp.bravo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.utils.graphic.GraphicUtils;

public class FilterIconView extends RelativeLayout {

	private final View imageView;
	private final View selectedView;
	private final TextView offTextView;
	private final TextView numTextView;

	/**
	 * Numbers 1 to 4 in thumb mode and 1 to 3 in full mode have their own drawables; any other
	 * value, including the default 0, shows the off drawable.
	 */
	private int number;	
	private boolean isThumb;
	
	/**
	 * Every constructor inflates the child views; without attributes the number is 0 and the mode
	 * is thumb.
	 */
	public FilterIconView(Context context) {
		this(context, null);
	}
	
	public FilterIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	    // Attributes are read first so that showComponent, reached through setSelected, already
	    // uses them.
	    getAttrs(context, attrs);

	    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Inflated without attaching, then added to this layout with addView.
	    View view = inflater.inflate(R.layout.camera_filter_icon_layout, this, false);
	    imageView = view.findViewById(R.id.image);
	    selectedView = view.findViewById(R.id.selected);
	    offTextView = (TextView) view.findViewById(R.id.offText);
	    numTextView = (TextView) view.findViewById(R.id.numText);
	    addView(view);    
	    setSelected(false);
	    showComponent();
	}

	public FilterIconView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		showComponent();
	}
	
	public void setFilterNumber(int number) {
		this.number = number;
		showComponent();
	}
	
	public void setMode(boolean isThumb) {
		this.isThumb = isThumb;
		showComponent();
	}
	
	public void showComponent() {

		// Both labels are hidden on each call; only the number label's text and its bottom margin
		// are updated.
		offTextView.setVisibility(GONE);
		numTextView.setVisibility(GONE);
		// The label is the number after "#0": 3 gives "#03" and 12 gives "#012".
		numTextView.setText("#0" + number);
		
		if (isThumb) {
			switch (number) {
			case 1:
				imageView.setBackgroundResource(R.drawable.selfiecon_selector_filter_icon_thumb_01);
				break;
			case 2:
				imageView.setBackgroundResource(R.drawable.selfiecon_selector_filter_icon_thumb_02);
				break;
			case 3:
				imageView.setBackgroundResource(R.drawable.selfiecon_selector_filter_icon_thumb_03);
				break;
			case 4:
				imageView.setBackgroundResource(R.drawable.selfiecon_selector_filter_icon_thumb_04);
				break;
			default:
				imageView.setBackgroundResource(R.drawable.selfiecon_selector_filter_icon_thumb_off);
				break;
			}

			offTextView.setTextSize(10);
			LayoutParams lp = (LayoutParams)numTextView.getLayoutParams();
			// Thumb mode sets the number label's bottom margin to 13 dp, full mode to 5 dp.
			lp.bottomMargin = GraphicUtils.dipsToPixels(13);
		}
		else {
			switch (number) {
			case 1:
				imageView.setBackgroundResource(R.drawable.selfiecon_selector_filter_icon_01);
				break;
			case 2:
				imageView.setBackgroundResource(R.drawable.selfiecon_selector_filter_icon_02);
				break;
			case 3:
				imageView.setBackgroundResource(R.drawable.selfiecon_selector_filter_icon_03);
				break;
			default:
				imageView.setBackgroundResource(R.drawable.selfiecon_selector_filter_icon_off);
				break;
			}

			offTextView.setTextSize(10);
			LayoutParams lp = (LayoutParams)numTextView.getLayoutParams();
			lp.bottomMargin = GraphicUtils.dipsToPixels(5);

			// The selected overlay follows the selected state only in full mode; thumb mode leaves
			// its visibility as it was.
			if (this.isSelected()) {
				selectedView.setVisibility(VISIBLE);
			} else {
				selectedView.setVisibility(GONE);
			}
		}		
	}						

    private void getAttrs(Context context, AttributeSet attrs) 
    {
        // Read through the theme with no default style; the array is recycled even if a read
        // throws.
        TypedArray typedArray = context.getTheme()
        		.obtainStyledAttributes(attrs, R.styleable.FilterIconView, 0, 0);            
        try {
            number = typedArray.getInt(R.styleable.FilterIconView_number, 0);
            isThumb = typedArray.getBoolean(R.styleable.FilterIconView_thumb, true);
        } finally {
        	typedArray.recycle();
        }    
    }		
	
}
