/*
 * Sizes an image view from its drawable's intrinsic size, optionally capped by a fraction of a
 * chosen ancestor's size. The constructor reads the styled attributes once into final fields.
 * onMeasure first finds the space left after padding and may shrink it using that ancestor. It
 * then applies one of three fitting modes and passes EXACTLY specs, with padding added back, to
 * ImageView's measurement. With no drawable, no usable intrinsic size or no fit flag set, the
 * incoming specs are passed through unchanged.
 */
package com.mivorio.dev897117.app1034306;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final int parentId;
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs )
    {
        this( context, attrs, 0 );
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr ) {
        super(context, attrs, defStyleAttr );

        TypedArray ta = context.obtainStyledAttributes( attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0 );
        // Bit 1 of the flag at index 0 enables width fitting and bit 2 enables height fitting, so
        // a value of 3 enables both.
        fitWidth       = (ta.getInt( 0, 0 ) & 1 ) == 1;
        fitHeight      = (ta.getInt( 0, 0 ) & 2 ) == 2;
        // -1 means no ancestor id is configured, which turns off the ancestor cap.
        parentId    = ta.getResourceId( 2,  -1 );
        widthRatio  = ta.getFloat(  3,   1.0f );
        // Both ratios default to 1.0, and when both stay at 1.0 the ancestor lookup is skipped
        // even if an id is set.
        heightRatio = ta.getFloat(  1,   1.0f );
        // The TypedArray must be recycled once all values are read, which is why every field is
        // read before this call.
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode  = MeasureSpec.getMode( widthMeasureSpec );
        int heightMode = MeasureSpec.getMode( heightMeasureSpec );
        int width      = MeasureSpec.getSize( widthMeasureSpec );
        int height     = MeasureSpec.getSize( heightMeasureSpec );

        int parentWidthOffset = getPaddingLeft() + getPaddingRight();
        int parentHeightOffset= getPaddingTop()  + getPaddingBottom();

        // These limits exclude padding and can be zero or negative when the spec size is zero or
        // smaller than the padding.
        double maxWidth = MeasureSpec.getSize( widthMeasureSpec )  - parentWidthOffset;
        double maxHeight= MeasureSpec.getSize( heightMeasureSpec ) - parentHeightOffset;

        if( parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0) )
        {
            ViewParent vp = getParent();
            View view = ( vp instanceof View ) ? (View)vp : null;
            // Walks up the parent chain until it finds the configured id or reaches a parent that
            // is not a View; only the first match is used.
            while( view != null )
            {
                if( view.getId() == parentId )
                {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if( lp != null )
                    {
                        // A positive layout size is used as is; MATCH_PARENT and WRAP_CONTENT are
                        // negative, so the ancestor's measured size is used instead. Example: an
                        // ancestor 400 wide with ratio 0.5 and padding 20 gives w = 180.
                        double w = ( lp.width > 0 ) ? lp.width : view.getMeasuredWidth();
                        w = w * widthRatio;
                        w = w - parentWidthOffset;
                        double h = ( lp.height > 0 ) ? lp.height : view.getMeasuredHeight();
                        h = h * heightRatio;
                        h = h - parentHeightOffset;
                        // The ancestor cap can only lower a limit, never raise it, and a
                        // non-positive result is ignored.
                        if( w > 0.0 && maxWidth > w )
                            maxWidth = w;
                        if( h > 0.0 && maxHeight > h )
                            maxHeight = h;
                    }
                    break;
                }
                vp = view.getParent();
                view = ( vp instanceof View ) ? (View)vp : null;
            }
        }

        Drawable d = getDrawable();
        if( d != null )
        {
            if( fitWidth && fitHeight )
            {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                if( w > 0.0 && h > 0.0 )
                {
                    // When the height is unconstrained and has no room, only width decides the
                    // scale; otherwise the smaller ratio keeps both sides in bounds. Example: a
                    // 200x100 drawable with limits 300x120 gives s = min(1.5, 1.2) = 1.2, so
                    // 240x120.
                    final double s = ( heightMode == MeasureSpec.UNSPECIFIED && maxHeight <= 0.0 ) ? Math.abs( maxWidth / w )
                            : Math.min(Math.abs(maxWidth / w), Math.abs( maxHeight / h) ); // Determine scaling factor

                    double newW = (w * s);
                    double newH = (h * s);

                    // Rounds half up to whole pixels, then adds padding back because the EXACTLY
                    // spec covers the whole view.
                    newW = (double)((int)(newW + 0.5)) + parentWidthOffset;
                    newH = (double)((int)(newH + 0.5)) + parentHeightOffset;

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(newW), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(newH), MeasureSpec.EXACTLY));
                }
                else
                {
                    // Drawables reporting no intrinsic size, such as -1, fall back to default
                    // measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if( fitWidth )
            {
                double w = d.getIntrinsicWidth();
                if( w > 0.0 )
                {
                    // The width limit is used directly as the image width, and the height follows
                    // the drawable's shape. Example: a 200x100 drawable with maxWidth 300 gives
                    // newH = 150 plus padding; the width spec is left as it came.
                    double newW = maxWidth;
                    double h = d.getIntrinsicHeight();
                    double s = h / w;                           // determine scaling factor
                    double newH = newW * s;

                    newH  = (double)((int)(newH  + 0.5)) + parentHeightOffset;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) newH, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if( fitHeight )
            {
                double h = d.getIntrinsicHeight();
                if( h > 0.0 )
                {
                    // Mirror of the width case: the height limit sets the height, and the width
                    // follows the drawable's shape.
                    double newH = maxHeight;
                    double w = d.getIntrinsicWidth();
                    double s = w / h;                           // determine scaling factor
                    double newW = newH * s;

                    newW  = (double)((int)(newW  + 0.5)) + parentWidthOffset;

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) newW, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            }
            else
            {
                // Neither fit flag is set, so default ImageView measuring applies.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
