/*
 * Draws a three-layer parallax background. Three full-size horizontal scroll views are stacked in
 * this FrameLayout, and each holds a bottom-aligned wave image wider than the screen. scroll turns
 * a page index plus an offset into one pixel offset and moves each layer by a different fraction
 * of it, so the rear layer moves least and the front layer most. The screen width is read once, at
 * construction.
 */
package and.dev.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ScrollingBackground extends FrameLayout
{
    HorizontalScrollView layer1, layer2, layer3;
    ImageView bgLayer1, bgLayer2, bgLayer3;
    /**
     * Display width in pixels, captured in the constructor and used by scroll to turn page counts
     * into pixels.
     */
    int screenSize;

    public ScrollingBackground(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        try
        {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            screenSize = metrics.widthPixels;

            LayoutParams layerParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);

            layer1 = new HorizontalScrollView(context);
            layer2 = new HorizontalScrollView(context);
            layer3 = new HorizontalScrollView(context);

            layer1.setHorizontalScrollBarEnabled(false);
            layer2.setHorizontalScrollBarEnabled(false);
            layer3.setHorizontalScrollBarEnabled(false);
            // FrameLayout draws later children on top, so layer1 is at the back and layer3 is in
            // front.
            this.addView(layer1, layerParams);
            this.addView(layer2, layerParams);
            this.addView(layer3,layerParams);

            bgLayer1 = new ImageView(context);
            // The drawables are paired in reverse: wave layer 3 goes to the rear scroll view and
            // wave layer 1 to the front.
            bgLayer1.setImageResource(R.drawable.background_wave_layer_3);
            bgLayer2 = new ImageView(context);
            bgLayer2.setImageResource(R.drawable.background_wave_layer_2);
            bgLayer3 = new ImageView(context);
            bgLayer3.setImageResource(R.drawable.background_wave_layer_1);


            LayoutParams childParams;
            FrameLayout imageWrapperFrame;

            // Multiplying before dividing keeps integer precision. With a width of 1080 this gives
            // 1350 pixels, leaving 270 pixels of scroll room beyond the screen; the layers below
            // get 1440 and 1620.
            childParams = new LayoutParams(metrics.widthPixels*5/4, LayoutParams.MATCH_PARENT);
            imageWrapperFrame  = new FrameLayout(context);
            // FIT_XY stretches the image to exactly fill the wrapper, ignoring its aspect ratio.
            bgLayer1.setScaleType(ImageView.ScaleType.FIT_XY);
            imageWrapperFrame.addView(bgLayer1, childParams);
            LayoutParams scrollingLayerparams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Bottom gravity keeps the wave image anchored to the bottom edge of its scroll view.
            scrollingLayerparams.gravity = Gravity.BOTTOM;
            layer1.addView(imageWrapperFrame, scrollingLayerparams);

            childParams = new LayoutParams(metrics.widthPixels*4/3, LayoutParams.MATCH_PARENT);
            imageWrapperFrame  = new FrameLayout(context);
            bgLayer2.setScaleType(ImageView.ScaleType.FIT_XY);
            imageWrapperFrame.addView(bgLayer2, childParams);
            scrollingLayerparams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            scrollingLayerparams.gravity = Gravity.BOTTOM;
            layer2.addView(imageWrapperFrame, scrollingLayerparams);

            childParams = new LayoutParams(metrics.widthPixels*3/2, LayoutParams.MATCH_PARENT);
            imageWrapperFrame  = new FrameLayout(context);
            bgLayer3.setScaleType(ImageView.ScaleType.FIT_XY);
            imageWrapperFrame.addView(bgLayer3, childParams);
            scrollingLayerparams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            scrollingLayerparams.gravity = Gravity.BOTTOM;
            layer3.addView(imageWrapperFrame, scrollingLayerparams);
        }

        catch(Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Only delegates to FrameLayout; sizing comes from the layout params set in the
        // constructor.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void scroll(int numberOfPages, int scrollOfset) {
        try
        {
            // Example: width 1080, 2 pages and offset 300 give 2460, so the layers scroll to 307,
            // 410 and 615 (integer division).
            int ofset =   screenSize *  numberOfPages + scrollOfset;

                // The divisors 8, 6 and 4 set each layer's speed, with the rear layer slowest.
                layer1.scrollTo(ofset / 8, 0);
                layer2.scrollTo(ofset / 6, 0);
                layer3.scrollTo(ofset / 4, 0);

        }
        catch(Exception e)
        {
            ExceptionTracker.log(e);
        }

    }

}
