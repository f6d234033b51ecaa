/*
 * Inflates one of three layouts chosen by a score-type attribute and animates the arc view inside
 * it. Calling animate(percent) on the outer widget sets the label text and colors, then passes the
 * type, the percent and the layout's percent TextView to the nested CircleScore. CircleScore
 * starts a 3000 ms ArcAngleAnimation that, on each frame, writes a growing value back into the
 * view and updates the number shown. For segmented types 2 and 3 that value is a percent; for the
 * others it is an arc angle. onDraw then paints either a gradient arc over a gray ring or ten gray
 * slots with colored segments over them. The arc view only gets its score type from animate, so
 * any drawing before that call uses the field's default of 0.
 */
package and.dev.cell;

import android.content.Context;
import android.content.res.Resources;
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
 * Circular score widget showing a drive or phone score, either as a plain arc,
 * as segments, or as a trip score.
*/
public class CircleScoreWidget extends FrameLayout {

    private CircleScore mArcView;                 // The arc itself
    private int mScoreType;                       // 0/1 drive/phone, 2/3 segmented drive/phone, 4/5 trip drive/phone

    /**
     * Reads the type from the first attribute of the CircleScoreWidget styleable and falls back to
     * -1. Each pair of types shares a layout, and that layout must hold a CircleScore with id
     * circleArcView. For a type outside 0–5 no layout is inflated, so findViewById on the null
     * root throws; the exception is only logged, and the widget stays empty with mArcView null.
     */
    public CircleScoreWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        try {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleScoreWidget);
            mScoreType = typedArray.getInt(0, -1);
            LayoutInflater inflater = LayoutInflater.from(context);
            View rootView = null;
            if(mScoreType == 1 || mScoreType == 0) {
                rootView = inflater.inflate(R.layout.circle_score_widget_layout, this, false);
            }
            if(mScoreType == 2 || mScoreType == 3) {
                rootView = inflater.inflate(R.layout.dashed_score_widget_layout, this, false);
            }
            if (mScoreType == 4 || mScoreType == 5) {
                rootView = inflater.inflate(R.layout.circle_trip_widget, this, false);
            }
            mArcView = (CircleScore)rootView.findViewById(R.id.circleArcView);
            addView(rootView);
            typedArray.recycle();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Writes the label into driveTypeText. Types 0 and 1 each have their own string, types 2 and 4
     * share one string, and types 3 and 5 share another; any other value leaves the text as
     * inflated.
     */
    private void setScoreText() {
        try {
            TextView text = findViewById(R.id.driveTypeText);
            Resources sysImages = getContext().getResources();
            switch (mScoreType) {
                case 0:
                    text.setText(sysImages.getString(R.string.activity_audit_drive));
                    break;
                case 1:
                    text.setText(sysImages.getString(R.string.activity_audit_phone));
                    break;
                case 2:
                case 4:
                    text.setText(sysImages.getString(R.string.activity_audit_drive_score_2));
                    break;
                case 3:
                case 5:
                    text.setText(sysImages.getString(R.string.activity_audit_phone_score_2));
                    break;
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Only types 0 and 1 also color the scoreText view. Types 4 and 5 color just the label, and
     * types 2 and 3 keep the layout's colors. Among the colored types, even ones get light_blue
     * and odd ones yellower_orange.
     */
    private void setTextColor() {
        try {
            TextView text = findViewById(R.id.driveTypeText);
            if(mScoreType == 0 || mScoreType == 1) {
                TextView score = findViewById(R.id.scoreText);
                if(mScoreType == 0) {
                    text.setTextColor(getResources().getColor(R.color.light_blue));
                    score.setTextColor(getResources().getColor(R.color.light_blue));
                } else if(mScoreType == 1) {
                    text.setTextColor(getResources().getColor(R.color.yellower_orange));
                    score.setTextColor(getResources().getColor(R.color.yellower_orange));
                }
            }
            if(mScoreType == 4) {
                text.setTextColor(getResources().getColor(R.color.light_blue));
            } else if(mScoreType == 5) {
                text.setTextColor(getResources().getColor(R.color.yellower_orange));
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Label text and colors are set before the animation starts, so they are already in place on
     * its first frame; scorePercent itself is passed on unclamped.
     */
    public void animate(int scorePercent) {
        try {
            setScoreText();
            setTextColor();
            mArcView.animate(mScoreType, scorePercent, getPercentTextView());
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * When the layout lacks circleTripWidgetPercent, the thrown exception only puts the case in
     * the log, and null is returned to the caller.
     */
    private TextView getPercentTextView() {
        TextView percentView = null;
        try {
            percentView = findViewById(R.id.circleTripWidgetPercent);
            if (percentView == null) {
                throw new Exception("percentView is null");
            }
        } catch (Exception e) {
             ExceptionTracker.log(e);
        }
        return percentView;
    }

    /**
     * Draws the score as a gradient arc or as colored segments.
    */
    public static class CircleScore extends View {
        private Paint mPaint;
        private LinearGradient mArcGradient;
        private RectF mArcRect;
        /**
         * The two gradients are built lazily on the first draw of their kind and reused after
         * that.
         */
        private LinearGradient mDriveScoreGradient =  null;
        private LinearGradient mTripScoreGradient = null;
        /**
         * Degrees of colored arc for non-segmented types, stepped by the animation from 0 up to
         * the target angle.
         */
        private float mArcAngle;
        /**
         * For segmented types the animation steps this value, and onDraw truncates it to an int
         * before drawing segments.
         */
        float mPercent;
        int mScoreType;
        private final int sweepAngle = 360;
        /**
         * Android measures arc angles clockwise from the 3 o'clock position, so 90 starts every
         * arc at the bottom of the circle.
         */
        private final int startAngle = 90;
        private final int DRIVE_SCORE = 0;
        private final int PHONE_SCORE = 1;
        private final int SEGMENTED_DRIVE_SCORE = 2;
        private final int SEGMENTED_PHONE_SCORE = 3;
        private final int TRIP_DRIVE_SCORE = 4;
        private final int TRIP_PHONE_SCORE = 5;
        private final int segmentPadding = 2;                       // Degrees in between each segment
        /**
         * Starts at 10 only to size segSweepAngle; drawSegments overwrites it with the
         * filled-segment count on every draw.
         */
        private int numberOfSegments = 10;
        /**
         * 360 / 10 = 36 degrees per slot, fixed when the object is created, so later writes to
         * numberOfSegments don't change it.
         */
        private final int segSweepAngle = (sweepAngle / numberOfSegments);

        public CircleScore(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            try {
                init();
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }

        void setArcAngle(float angle) {
            try {
                mArcAngle = angle;
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }

        void setPercent(float percent) {
            try {
                mPercent = percent;
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            try {
                // Both sizes come from the width, so the drawing is a circle of the view's width
                // inset 3 px on each side, whatever the height.
                final int newWidth = getWidth() - 3; // Compensate for stroke width
                final int newHeight = getWidth() - 3;
                // Clearing the shader makes the gray track use the paint's plain color instead of
                // the gradient left over from the previous frame.
                mPaint.setShader(null);
                if (mArcRect == null) {
                    mArcRect = new RectF(3, 3, newWidth, newHeight);       // 3 to subtract for the paint width
                }
                if(mScoreType == DRIVE_SCORE || mScoreType == TRIP_DRIVE_SCORE) {
                    if(mDriveScoreGradient == null) {
                        // A horizontal gradient clamped at its ends, so the arc's color follows
                        // its x position across the circle, not its angle.
                        mDriveScoreGradient = new LinearGradient(3, 0, newWidth, 0,
                                new int[] {getResources().getColor(R.color.blue), getResources().getColor(R.color.blue_green)}, new float[] {0F, 1F},
                                Shader.TileMode.CLAMP);
                    }
                    mArcGradient = mDriveScoreGradient;
                }
                if(mScoreType == PHONE_SCORE || mScoreType == TRIP_PHONE_SCORE) {
                    if(mTripScoreGradient == null) {
                        mTripScoreGradient = new LinearGradient(3, 0, newWidth, 0,
                                new int[] {getResources().getColor(R.color.red_orange), getResources().getColor(R.color.yellow_orange)}, new float[] {0F, 1F},
                                Shader.TileMode.CLAMP);
                    }
                    mArcGradient = mTripScoreGradient;
                }
                if(mScoreType == SEGMENTED_DRIVE_SCORE || mScoreType == SEGMENTED_PHONE_SCORE) {
                    drawBlanks(canvas, mPaint, mArcRect);
                    drawSegments(canvas, mPaint, mArcRect, (int)mPercent);
                } else {
                    // The full gray ring is drawn first, then the colored arc of mArcAngle degrees
                    // on top of it from the same start angle.
                    canvas.drawArc(mArcRect, startAngle, sweepAngle, false, mPaint);
                    mPaint.setStrokeWidth(4F);
                    mPaint.setShader(mArcGradient);
                    canvas.drawArc(mArcRect, startAngle, mArcAngle, false, mPaint);
                }
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }

        /**
         * Sets up the one Paint that all drawing in this view goes through; the draw methods then
         * change its shader, color and width as they go.
         */
        private void init() {
            try {
                mArcAngle = 0F;
                mPaint = new Paint();
                mPaint.setAntiAlias(true);
                mPaint.setColor(getResources().getColor(R.color.gray));
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(3F);
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }

        /**
         * Paints ten gray slots as the empty track. Starting at 89 and adding the 2-degree padding
         * puts the first slot at 91 degrees with a 34-degree sweep. Each next slot starts 36
         * degrees later, which leaves 2-degree gaps; e.g. the first slot ends at 125 and the
         * second begins at 127.
         */
        private void drawBlanks(Canvas blankCanvas, Paint blankPaint, RectF rect) {
            try {
                blankPaint.setAntiAlias(true);
                blankPaint.setColor(getResources().getColor(R.color.gray));
                blankPaint.setStyle(Paint.Style.STROKE);
                blankPaint.setStrokeWidth(3F);
                blankPaint.setShader(null);
                int angle = 89;
                for (int i = 0; i < 10; ++i) {
                    blankCanvas.drawArc(rect, angle + segmentPadding, segSweepAngle - segmentPadding, false, blankPaint);
                    angle += segSweepAngle;
                }
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }

        /**
         * Draws filled segments over the blanks at the same positions. Full segments sweep 34
         * degrees. A partial last one sweeps (percent % 10) * 3 degrees minus the padding, because
         * 36 / 10 is 3 in integer math. For 47: 4 full segments plus one, so 5 are drawn and the
         * fifth sweeps 7 * 3 - 2 = 19 degrees. For 0 nothing is drawn.
         */
        private void drawSegments(Canvas segCanvas, Paint segPaint, RectF rect, int percent) {
            try {
                segPaint.setShader(null);
                int angle = 89;
                int finalSegSweepAngle = percent % 10 == 0 ? segSweepAngle : (percent % 10) * (segSweepAngle / 10);
                numberOfSegments = percent / 10;
                if(percent % 10 != 0) {
                    numberOfSegments += 1;
                }
                for (int i = 0; i < numberOfSegments; ++i) {
                    // Color bands by index: three red_orange, three yellow_orange, two blue, two
                    // blue_green. An index past 9, from a percent above 100, has no case and keeps
                    // the last color set.
                    switch (i) {
                        case 0:
                        case 1:
                        case 2:
                            segPaint.setColor(getResources().getColor(R.color.red_orange));
                            break;
                        case 3:
                        case 4:
                        case 5:
                            segPaint.setColor(getResources().getColor(R.color.yellow_orange));
                            break;
                        case 6:
                        case 7:
                            segPaint.setColor(getResources().getColor(R.color.blue));
                            break;
                        case 8:
                        case 9:
                            segPaint.setColor(getResources().getColor(R.color.blue_green));
                            break;
                    }
                    if(i == numberOfSegments - 1) {
                        segCanvas.drawArc(rect, angle + segmentPadding, finalSegSweepAngle - segmentPadding, false, segPaint);
                    } else {
                        segCanvas.drawArc(rect, angle + segmentPadding, segSweepAngle - segmentPadding, false, segPaint);
                    }
                    angle += segSweepAngle;
                }
            } catch(Exception e) {
                ExceptionTracker.log(e);
            }
        }

        /**
         * Maps a percent to degrees. Negatives give 0, values above 100 are clamped to 100, and
         * the rest are scaled by 3.6 and truncated; e.g. 75 gives 270 and 33 gives 118. mPercent
         * keeps the unclamped input.
         */
        private int calculateArcAngle(float percent) {
            try {
                mPercent = percent;
            } catch (Exception e) {
                ExceptionTracker.log(e);
                return 0;
            }
            if (percent < 0) {
                return 0;
            }
            percent =  percent > 100F ? (float)100 : percent;
            double multiplier = (double)percent * 3.6;
            int angle = (int)multiplier;
            return angle;
        }

        /**
         * The ArcAngleAnimation constructor is picked by argument type. The float mPercent selects
         * the percent constructor for segmented types, and the int from calculateArcAngle selects
         * the angle constructor for the rest.
         */
        void animate(int scoreType, int percent, TextView percentView) {
            try {
                mScoreType = scoreType;
                mPercent = (float) percent;
                if(mScoreType == SEGMENTED_DRIVE_SCORE || mScoreType == SEGMENTED_PHONE_SCORE) {
                    this.startAnimation(new ArcAngleAnimation(this, mPercent, percentView));
                } else {
                    this.startAnimation(new ArcAngleAnimation(this, calculateArcAngle(mPercent), percentView));
                }
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }

        /**
         * Inner, not static, so it can read the enclosing CircleScore's mPercent for the displayed
         * number.
         */
        class ArcAngleAnimation extends Animation {
            CircleScore arcView;
            TextView percentView;
            float oldAngle;
            float targetAngle;
            float targetPercent;

            /**
             * Angle constructor: animates from oldAngle 0 up to the target over 3000 ms, and
             * targetPercent stays 0.
             */
            ArcAngleAnimation(CircleScore view, int angle, TextView percentView) {
                try {
                    this.setDuration(3000);
                    this.oldAngle = 0F;
                    this.targetAngle = (float) angle;
                    this.arcView = view;
                    this.percentView = percentView;
                } catch (Exception e) {
                    ExceptionTracker.log(e);
                }
            }

            /**
             * Percent constructor for segmented types; oldAngle and targetAngle stay 0 and are not
             * read on this path.
             */
            ArcAngleAnimation(CircleScore view, float percent, TextView percentView) {
                try {
                    this.setDuration(3000);
                    this.targetPercent = percent;
                    this.arcView = view;
                    this.percentView = percentView;
                } catch (Exception e) {
                    ExceptionTracker.log(e);
                }
            }

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                try {
                    if(arcView.mScoreType == SEGMENTED_PHONE_SCORE || arcView.mScoreType == SEGMENTED_DRIVE_SCORE) {
                        // For a segmented score of 80 at interpolatedTime 0.5, result is 40, so
                        // the text shows 40 and onDraw fills four segments.
                        float result = targetPercent * interpolatedTime;
                        percentView.setText(String.valueOf(Math.round(result)));
                        arcView.setPercent(result);
                    } else {
                        float result = (targetAngle - oldAngle) * interpolatedTime;
                        // The number counts up from mPercent, not from the angle, so a score of
                        // 120 shows 120 while the arc stops at 360 degrees.
                        percentView.setText(String.valueOf(Math.round(CircleScore.this.mPercent * interpolatedTime)));
                        arcView.setArcAngle(result);
                    }
                    arcView.requestLayout();
                } catch (Exception e) {
                    ExceptionTracker.log(e);
                }
            }
        }
    }
}
