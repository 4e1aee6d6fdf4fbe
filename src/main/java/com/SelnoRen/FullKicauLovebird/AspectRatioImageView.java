/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio, with an optional cap
 * taken from a fraction of an ancestor view's size. The constructor reads the styled attributes
 * once into final fields. onMeasure starts from the spec sizes minus padding and shrinks them to
 * the referenced ancestor's size times the ratios. Depending on the flags, it then scales the
 * drawable to fit both bounds, derives the height from the width, or derives the width from the
 * height. In each of those cases it passes EXACTLY specs to ImageView.onMeasure.
 */
package com.SelnoRen.FullKicauLovebird;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
    private final boolean keepAspectFromWidth;
    private final boolean keepAspectFromHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;
    
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	    
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // Attribute 0 is a bit set: bit value 1 keeps the aspect from the width and bit value 2
        // keeps it from the height, so 3 sets both.
        keepAspectFromWidth = (a.getInt(0, 0) & 1) == 1;
        keepAspectFromHeight = (a.getInt(0, 0) & 2) == 2;
        // -1 means no ancestor is referenced, which turns off the capping step in onMeasure.
        parentId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);

        // The TypedArray must be recycled only after every value has been read from it.
        a.recycle();
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    	int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    	
    	int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    	int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    	
    	int non_drawable_width = getPaddingLeft() + getPaddingRight();
    	int non_drawable_height = getPaddingTop() + getPaddingBottom();
    	
    	double target_width = MeasureSpec.getSize(widthMeasureSpec) - non_drawable_width;
    	double target_height = MeasureSpec.getSize(heightMeasureSpec) - non_drawable_height;
    	// limit the target size to a fraction of the referenced ancestor's size
    	if( parentId != -1 && ( widthRatio != 1.0 || heightRatio != 1.0 ) ) {
	        // Walks up from the direct parent and stops at the first view whose id matches. If
	        // none matches, the target size stays as the spec gave it.
	        View parent = (View)getParent();
	        
	        while( parent != null ) {
	        	
	        	if( parent.getId() == parentId ) {
	        		ViewGroup.LayoutParams params = parent.getLayoutParams();
	        		if( params != null ) {
			        	double parent_target_width = -1;
			        	
			        	// A positive layout width is a fixed pixel size. MATCH_PARENT and
			        	// WRAP_CONTENT are not positive, so the ancestor's last measured width is
			        	// used instead. Example: width 400, ratio 0.5 and padding 20 give 180, so
			        	// a target of 300 drops to 180.
			        	if( params.width > 0 ) {
			        		parent_target_width = params.width * widthRatio;
			        	}
			        	else {
			        		parent_target_width = parent.getMeasuredWidth() * widthRatio;
			        	}
			        	parent_target_width -= non_drawable_width;

			        	double parent_target_height = -1;

			        	if( params.height > 0 ) {
			        		parent_target_height = params.height * heightRatio;
			        	}
			        	else {
			        		parent_target_height = parent.getMeasuredHeight() * heightRatio;
			        	}
			        	parent_target_height -= non_drawable_height;

			        	// The cap only ever shrinks the target, and a result of zero or less is
			        	// ignored.
			        	if( parent_target_width > 0 && target_width > parent_target_width ) {
			        		target_width = parent_target_width;
			        	}

			        	if( parent_target_height > 0 && target_height > parent_target_height ) {
			        		target_height = parent_target_height;
			        	}
	        		}
	        		break;
	        	}
	        	
	        	parent = (View)parent.getParent();
	        }
    	}

        final Drawable drawable = getDrawable();
        if( drawable != null ) {
	        if( keepAspectFromWidth && keepAspectFromHeight ) {
	            final double drawableWidth = drawable.getIntrinsicWidth();
	            final double drawableHeight = drawable.getIntrinsicHeight();
	            // Drawables without an intrinsic size report -1, so they fall back to plain
	            // ImageView measuring.
	            if( drawableWidth <= 0 || drawableHeight <= 0 ) {
	                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	                return;
	            }

	            final double widthScaleFactor = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.max(0.0, target_width) / drawableWidth;
	            final double heightScaleFactor = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.max(0.0, target_height) / drawableHeight;
	            
                // The smaller factor keeps the image inside both bounds. An unspecified dimension
                // does not bound the image, and a negative target gives scale zero. If neither
                // dimension is bounded, the intrinsic size is used. Example: target 200x300 with
                // drawable 100x100 gives scale 2, so 200x200 plus padding.
                final double minScaleFactor = Math.min(widthScaleFactor, heightScaleFactor);
                final double scaleFactor = Double.isInfinite(minScaleFactor) ? 1.0 : minScaleFactor;

                // Adding 0.5 before the int cast rounds a non-negative size to the nearest pixel.
                final int measuredWidth = (int) (drawableWidth * scaleFactor + 0.5) + non_drawable_width;
                final int measuredHeight = (int) (drawableHeight * scaleFactor + 0.5) + non_drawable_height;

                super.onMeasure(
                    MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
                );
	        }
	        else if( keepAspectFromWidth ) {
	            final double drawableWidth = drawable.getIntrinsicWidth();
	            if( drawableWidth <= 0 ) {
	                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	                return;
	            }

	            final double drawableHeight = drawable.getIntrinsicHeight();

	            // Height follows the width spec size. Example: a target width of 300 with a
	            // 150x100 drawable gives 300*100/150 = 200, plus vertical padding. The width spec
	            // is passed on unchanged.
	            final int measuredHeight = (int) (0.5 + target_width * drawableHeight / drawableWidth) + non_drawable_height;

	            super.onMeasure(
		            		widthMeasureSpec,
		                    MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
	                );
	        }
	        else if( keepAspectFromHeight ) {
	            final double drawableHeight = drawable.getIntrinsicHeight();
	            if( drawableHeight <= 0 ) {
	                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	                return;
	            }

	            final double drawableWidth = drawable.getIntrinsicWidth();

	            // Mirror of the width case. Example: a target height of 200 with a 150x100
	            // drawable gives 300, plus horizontal padding.
	            final int measuredWidth = (int) (0.5 + target_height * drawableWidth / drawableHeight) + non_drawable_width;

	            super.onMeasure(
	                    MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
	                    heightMeasureSpec
	                );
	        }
	        else {
	            // With neither flag set, measuring is plain ImageView behaviour.
	            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	        }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    }
