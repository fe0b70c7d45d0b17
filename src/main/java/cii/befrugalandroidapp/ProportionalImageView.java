package cii.befrugalandroidapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

// For our use case, we wish to make the AppCompatImageView's width fill it's parent's width,
// and the height a proportional value depending on the ImageView's current drawable's ratio
public class ProportionalImageView extends AppCompatImageView
{
    public ProportionalImageView(Context context)
    {
        super(context);
    }

    public ProportionalImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ProportionalImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        Drawable d = getDrawable();

        // Drawables without an intrinsic width have no ratio to keep
        if(d != null && d.getIntrinsicWidth() > 0)
        {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
            setMeasuredDimension(width, height);
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
