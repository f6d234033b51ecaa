/*
 * Shows a score as an animated arc gauge with a title and a counting percentage. The outer
 * `FrameLayout` inflates its layout, reads the score type from XML attributes, and sets the title
 * text when `animate` is called. The inner `DriveScore` view draws a gray 260-degree track and a
 * gradient arc over it, blue for type 0 and red-orange for type 1. `ArcAngleAnimation` grows the
 * arc from 0 to the target over three seconds while updating the percentage text.
 */
package and.dev.cell;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

/**
 * Widget to display progress with the label drive and trip below.
 */
public class ScoreWidget extends FrameLayout {
    private DriveScore mArcView;
    /**
     * 0 selects the drive-score title and blue gradient, 1 selects the phone-score title and
     * orange gradient; any other value, including the -1 default, sets neither.
     */
    private int mScoreType;

    /**
     * Functionally animates the arc of angle progress of the widget.
     * Also updates the text score number.
     *
     * @param score integer value.
     */
    public void animate(int score) {
        try {
            // The title is set before the animation starts; both the type and the text view are
            // passed on each call.
            setScoreText();
            mArcView.animate(mScoreType, score, getPercentTextView());
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }

    private void setScoreText() {
        try {
            TextView title = findViewById(R.id.scoreWidgetLayoutScoreType);
            if (mScoreType == 0) {
                title.setText(getResources().getString(R.string.activity_audit_drive_score_1));
            }
            if (mScoreType == 1) {
                title.setText(getResources().getString(R.string.activity_audit_phone_score_1));
            }

        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }

    private TextView getPercentTextView() {
        TextView percentText = null;
        try {
            percentText = findViewById(R.id.circleTripWidgetPercent);
            // A missing view is logged through the thrown exception, and null is still returned to
            // the caller.
            if (percentText == null) {
                throw new Exception("percentView is null");
            }
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
        return percentText;
    }

    /**
     * This is the constructor class of the widget and inflates the layout and fetches members
     * from the layout so this doesn't need to be done in the parent.
     *
     * @param context
     * @param attrs
     */
    public ScoreWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        try {
            TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ScoreWidget);
            // Reads the first attribute of the `ScoreWidget` styleable as the score type,
            // defaulting to -1.
            mScoreType = styledAttributes.getInt(0, -1);

            View mRoot =
                    LayoutInflater.from(context).inflate(R.layout.score_widget_layout, this, false);
            mArcView = mRoot.findViewById(R.id.arcView);
            addView(mRoot);

            styledAttributes.recycle();

        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }

    /**
     * This class draws the widget arc and 'fill bars' that represents the circle progress
     * and scale.
     */
    public static class DriveScore extends View {

        /**
         * The track starts at 140 degrees and sweeps 260 degrees clockwise, ending at 40 degrees
         * and leaving a gap at the bottom.
         */
        private static final int sweepAngle = 260;
        private static final int startAngle = 140;
        private LinearGradient mDriveScoreGradient;
        private LinearGradient mTripScoreGradient;

        private Paint mPaint;
        private RectF mArcRect;
        private float mArcAngle;
        private int mScoreType;
        private LinearGradient mArcGradient;

        int mPercent;




        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            try {

                int baseline = 5;
                int width = getWidth() - baseline;
                int height = getWidth() - baseline;
                // The shader is cleared first, so the background track is drawn in the plain gray
                // color set in `init`.
                mPaint.setShader(null);
                if (mScoreType == 0) {
                    // Gradients are built once and then reused, spanning horizontally from x = 5
                    // to the width measured at the first draw.
                    if (mDriveScoreGradient == null) {
                        mDriveScoreGradient = new LinearGradient(baseline, 0, width, 0, new int[]{
                                this.getResources().getColor(R.color.blue),
                                this.getResources().getColor(R.color.blue_green)},
                                new float[]{0, 1}, Shader.TileMode.CLAMP);
                    }
                    mArcGradient = mDriveScoreGradient;
                }
                if (mScoreType == 1) {
                    if (mTripScoreGradient == null) {
                        mTripScoreGradient = new LinearGradient(baseline, 0, width, 0, new int[]{
                                this.getResources().getColor(R.color.red_orange),
                                this.getResources().getColor(R.color.yellow_orange)},
                                new float[]{0, 1}, Shader.TileMode.CLAMP);
                    }
                    mArcGradient = mTripScoreGradient;
                }

                // The bounds rectangle is fixed at the first draw; later size changes do not
                // resize the arc.
                if (mArcRect == null) {
                    mArcRect = new RectF(baseline, baseline, width, height);
                }

                // The full gray track is drawn first, then the progress arc on top of it with the
                // gradient and a stroke width of 5.
                canvas.drawArc(mArcRect, startAngle, sweepAngle, false, mPaint);
                mPaint.setStrokeWidth(baseline);
                mPaint.setShader(mArcGradient);
                canvas.drawArc(mArcRect, startAngle, mArcAngle, false, mPaint);
            } catch (Exception ex) {
                ExceptionTracker.log(ex);
            }
        }


        public DriveScore(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            try {
                init();
            } catch (Exception ex) {
                ExceptionTracker.log(ex);
            }
        }

        void setArcAngle(float arcAngle) {
            try {
                mArcAngle = arcAngle;
            } catch (Exception ex) {
                ExceptionTracker.log(ex);
            }
        }


        private void init() {
            try {
                mArcAngle = 0f;
                mPaint = new Paint();
                mPaint.setAntiAlias(true);
                mPaint.setColor(getResources().getColor(R.color.gray));
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(4);
            } catch (Exception ex) {
                ExceptionTracker.log(ex);
            }
        }

        /**
         * Calculates the progress angle of the widget from the progress score provided.
         *
         * @param percent progress score.
         * @return Degree angle of the arc.
         */
        private int calculateArcAngle(int percent) {
            // Maps 0–100 onto the 260-degree track: 50 gives 130 degrees, 100 gives 260, and the
            // cast truncates, so 33 gives 85 instead of 85.8.
            return (int) ((double) percent * 2.6); //ToPercent progress of 260 degrees.
        }

        /**
         * Sets the default parameters to animate the arc of degrees updating
         * the progress of the widget
         *
         * @param percent
         */
        void animate(int scoreType, int percent, TextView percentText) {
            try {
                mScoreType = scoreType;
                mPercent = percent;
                int angle = calculateArcAngle(mPercent);
                // The score type is stored before the animation starts, so the first frame already
                // picks the right gradient.
                startAnimation(new ArcAngleAnimation(this, angle, percentText));
            } catch (Exception ex) {
                ExceptionTracker.log(ex);
            }
        }


        class ArcAngleAnimation extends Animation {
            float oldAngle;
            float targetAngle;
            DriveScore arcView;
            TextView percentView;

            ArcAngleAnimation(DriveScore arcView, int newAngle, TextView percentView) {
                try {
                    // Each animation runs for 3000 ms and always starts from 0, not from the
                    // previously shown angle.
                    setDuration(3000);
                    oldAngle = 0.0f;
                    targetAngle = newAngle;
                    this.arcView = arcView;
                    this.percentView = percentView;
                } catch (Exception ex) {
                    ExceptionTracker.log(ex);
                }

            }

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                try {
                    // With `oldAngle` at 0, the angle is the target scaled by progress; for a
                    // percent of 80 (target 208), halfway gives 104 degrees.
                    float angle = (targetAngle - oldAngle) * interpolatedTime;
                    // The label counts up with the arc; at halfway, a percent of 80 shows 40.
                    percentView.setText(String.valueOf(Math.round(interpolatedTime * mPercent)));
                    arcView.setArcAngle(angle);
                    // A new layout pass is requested after each angle change so that the arc is
                    // drawn again.
                    arcView.requestLayout();
                } catch (Exception ex) {
                    ExceptionTracker.log(ex);
                }
            }
        }

    }
}
