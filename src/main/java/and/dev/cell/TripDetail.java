/*
 * Shows one trip, chosen from MainActivity.listTrips by the "position" intent extra. It fills the
 * time and name labels, animates the score circles and bars, and lists the trip's events through
 * the inner adapter. Tapping the events area animates between two ConstraintSets, cloned from two
 * layouts, with one AutoTransition. The transition listener swaps the button text and icon and
 * flips the shared flag "changed", which decides the next direction. onCreate must build the
 * adapter before setConstraintsForAnimation, because that method copies the adapter into the field
 * each click re-applies.
 */
package and.dev.cell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TripDetail extends CellAppCompatActivity {

    /**
     * Built in onCreate and copied into currentListAdapter by setConstraintsForAnimation, so it is
     * null there if its construction threw.
     */
    private EventListAdapter eventListAdapter;
    private TextView tv;
    private ImageView iv;
    /**
     * False while the layout matches activity_trip_detail_2 and true after constraintSet2 has been
     * applied; it flips only at the end of each transition.
     */
    private boolean changed;
    private Trips trip;
    private LinearLayout clickableTransitionArea;
    private ConstraintLayout mainLayout;
    private ConstraintSet constraintSet1;
    private ConstraintSet constraintSet2;
    /**
     * The set the next click applies; onTransitionStart swaps it right after each click, so clicks
     * alternate between set 2 and set 1.
     */
    private ConstraintSet currentConstraint;
    private Transition transition;
    /**
     * String and drawable resource ids picked at transition start; they are applied at start when
     * moving to set 2 and at end when moving back.
     */
    private int buttonString;
    private int buttonDirection;
    /**
     * Re-set on the list at every click, so the list always shows this adapter after a transition.
     */
    private ListAdapter currentListAdapter;



    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            // Window features must be requested before setContentView, so this order is required.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_trip_detail_2);

            if (Build.VERSION.SDK_INT > 20) {
                // draw the system bar backgrounds so the colors below apply
                try {
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(getResources().getColor(R.color.status_bar));
                    window.setNavigationBarColor(getResources().getColor(R.color.navigationBar));
                } catch (Exception e) {
                    ExceptionTracker.log(e);
                }
            }

            // The enter transition waits until the decor view is about to draw its first frame, so
            // animated views already have their final layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                postponeEnterTransition();
                final View decor = getWindow().getDecorView();
                decor.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    @SuppressLint("NewApi")
                    public boolean onPreDraw() {
                        // The listener removes itself first, so the postponed transition is
                        // started only once even though pre-draw fires on every frame.
                        decor.getViewTreeObserver().removeOnPreDrawListener(this);
                        startPostponedEnterTransition();
                        return true;
                    }
                });
            }

            // Defaults to index 0 when no extra is given; an index outside the static list throws,
            // the outer catch logs it, and the rest of setup is skipped.
            int position = getIntent().getIntExtra("position", 0);
            trip = MainActivity.listTrips.get(position);

            ListView lv = findViewById(R.id.details_event_list);
            try {
                eventListAdapter = new EventListAdapter(this, trip);
                lv.setAdapter(eventListAdapter);
            } catch (Exception ignore) {
                ExceptionTracker.log(ignore);
            }

            // Must follow the adapter creation above, since it copies eventListAdapter into
            // currentListAdapter.
            setConstraintsForAnimation();
            animateViews(trip);



            transition = new AutoTransition();
            transition.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(@NonNull Transition transition) {
                    try {
                        // True means set 1 is being applied again: the button goes back to the
                        // view-events text and expand icon, the scores re-animate, and set 2 is
                        // queued for the next click.
                        if (changed) {
                            buttonString = R.string.activity_trip_view_trip_events;
                            buttonDirection = R.drawable.icon_expand_white;
                            animateViews(trip);
                            currentConstraint = constraintSet2;
                        } else {
                            // First direction: the hide-events text and collapse icon are shown at
                            // once, and set 1 is queued so the next click reverses the layout.
                            buttonString = R.string.activity_trip_hide_events;
                            buttonDirection = R.drawable.icon_collapse_white;
                            currentConstraint = constraintSet1;
                            tv.setText(buttonString);
                            iv.setImageResource(buttonDirection);
                        }

                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }

                @Override
                public void onTransitionEnd(@NonNull Transition transition) {
                    try {
                        // In the return direction the label changes only once the animation has
                        // finished.
                        if (changed) {
                            tv.setText(buttonString);
                            iv.setImageResource(buttonDirection);
                        }
                        // Re-enables the area the click handler disabled, so no second transition
                        // can start while one is running.
                        clickableTransitionArea.setClickable(true);
                        // Flipped only at the end, so onTransitionStart of the next click sees the
                        // state this transition produced.
                        changed = !changed;
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }

                @Override
                public void onTransitionCancel(@NonNull Transition transition) {

                }

                @Override
                public void onTransitionPause(@NonNull Transition transition) {

                }

                @Override
                public void onTransitionResume(@NonNull Transition transition) {

                }
            });

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }


    private void setConstraintsForAnimation() {
        currentListAdapter = eventListAdapter;
        iv = findViewById(R.id.trip_events_direction);
        tv = findViewById(R.id.view_trip_events);
        mainLayout = findViewById(R.id.activity_trip_detail_layout);
        constraintSet1 = new ConstraintSet();
        constraintSet2 = new ConstraintSet();
        // clone(context, layout) reads each layout's constraints without inflating it, giving the
        // start and target states for the same view ids in mainLayout.
        constraintSet1.clone(this, R.layout.activity_trip_detail_2);
        constraintSet2.clone(this, R.layout.layout_trip_details_2);
        // Starts at set 2 with changed false, so the first tap moves to the layout_trip_details_2
        // arrangement.
        currentConstraint = constraintSet2;
        changed = false;
    }

    /**
     * Every widget sits under one try, so a parse failure on any score stops the widgets after it
     * from animating.
     */
    private void animateViews(Trips trip) {
        try {
            TextView tv = findViewById(R.id.trip_score_time_span_2);
            tv.setText(trip.getTripTime());

            tv = findViewById(R.id.trip_score_date_2);
            tv.setText(trip.getTripName());

            CircleScoreWidget csw = findViewById(R.id.detail_phone_score);

            // "--" marks a trip with no phone score; its circle and both phone bars are then left
            // unanimated.
            if (!trip.getPhoneScore().equals("--")) {
                csw.animate(Integer.parseInt(trip.getPhoneScore()));

                Bar bar = findViewById(R.id.detail_phone_talking_score);
                // Concatenating with "" turns the field into its string form, which parseInt then
                // reads, whatever the field's declared type.
                bar.animate(Integer.parseInt("" + trip.iPhoneTalk));

                bar = findViewById(R.id.detail_phone_app_usage);
                bar.animate(Integer.parseInt("" + trip.iPhoneApp));
            }

            csw = findViewById(R.id.detail_drive_score);
            csw.animate(Integer.parseInt("" + trip.getDrivingScore()));

            Bar bar = findViewById(R.id.detail_drive_braking_score);
            bar.animate(Integer.parseInt("" + trip.iDriverBrake));

            bar = findViewById(R.id.detail_drive_cornering_score);
            bar.animate(Integer.parseInt("" + trip.iDriverCornering));

            bar = findViewById(R.id.detail_drive_acceleration_score);
            bar.animate(Integer.parseInt("" + trip.iDriverAcceleration));

            bar = findViewById(R.id.detail_drive_speeding_score);
            bar.animate(Integer.parseInt("" + trip.iDriverSpeeding));

            bar = findViewById(R.id.detail_drive_aggressive_score);
            bar.animate(Integer.parseInt("" + trip.iDriverAggressiveness));
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }


    /**
     * Disabling the tapped view blocks repeated taps until onTransitionEnd restores it. The view
     * is cast to LinearLayout, so any other view type throws and is only logged.
     */
    public void onClickViewTripEventsSlide(View v) {
        try {
            clickableTransitionArea = (LinearLayout) v;
            v.setClickable(false);

            // beginDelayedTransition must come before applyTo so the constraint changes below are
            // captured and animated rather than applied instantly.
            TransitionManager.beginDelayedTransition(mainLayout, transition);
            ListView lv = findViewById(R.id.details_event_list);
            lv.setAdapter(currentListAdapter);
            currentConstraint.applyTo(mainLayout);

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    static class ViewHolder {
        TextView description;
        TextView time;
        ImageView icon;
    }

    /**
     * Keeps three parallel lists in the same order, one entry per shown event, so index i in each
     * list describes the same row.
     */
    class EventListAdapter extends BaseAdapter {

        private final List<String> events = new ArrayList<>();
        private final List<String> times = new ArrayList<>();
        private final List<Integer> drawables = new ArrayList<>();

        EventListAdapter(Context context, Trips ct) {
            try {
                // A 12-hour clock with an AM/PM marker; Locale.US keeps the marker in English
                // whatever the device language.
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss a", Locale.US);
                for (MapEvent event : ct.getEvents()) {
                    // Only event types 1, 6, 7, 8, 9, 10 and 11 produce rows; any other type, or
                    // braking with specType outside 1 to 3, is skipped.
                    switch (event.type) {
                        // braking, graded by specType
                        case 1:
                            switch (event.specType) {
                                case 1:
                                    events.add(context.getResources().getString(R.string.trip_event_mild_braking_event));
                                    // Timestamps are seconds and Date takes milliseconds, so 3600
                                    // becomes 3,600,000 ms; the long literal keeps the product
                                    // from overflowing int.
                                    times.add(sdf.format(new Date(event.timestamp * 1000L)));
                                    drawables.add(R.drawable.icon_mild_braking);
                                    break;

                                case 2:
                                    events.add(context.getResources().getString(R.string.trip_event_moderate_braking_event));
                                    times.add(sdf.format(new Date(event.timestamp * 1000L)));
                                    drawables.add(R.drawable.icon_moderate_braking);
                                    break;

                                case 3:
                                    events.add(context.getResources().getString(R.string.trip_event_severe_braking_event));
                                    times.add(sdf.format(new Date(event.timestamp * 1000L)));
                                    drawables.add(R.drawable.icon_hard_braking);
                                    break;
                            }
                            break;

                        case 9:
                            events.add(context.getResources().getString(R.string.trip_event_hard_right_cornering));
                            times.add(sdf.format(new Date(event.timestamp * 1000L)));
                            drawables.add(R.drawable.icon_hard_right_cornering);
                            break;

                        case 8:
                            events.add(context.getResources().getString(R.string.trip_event_hard_left_cornering));
                            times.add(sdf.format(new Date(event.timestamp * 1000L)));
                            drawables.add(R.drawable.icon_hard_left_cornering);
                            break;

                        case 11:
                            events.add(context.getResources().getString(R.string.trip_event_aggressive_maneuver_event));
                            times.add(sdf.format(new Date(event.timestamp * 1000L)));
                            drawables.add(R.drawable.icon_aggressive_maneuver);
                            break;

                        case 10:
                            events.add(context.getResources().getString(R.string.trip_event_rapid_acceleration));
                            times.add(sdf.format(new Date(event.timestamp * 1000L)));
                            drawables.add(R.drawable.icon_rapid_acceleration);
                            break;

                        case 7:
                            events.add(context.getResources().getString(R.string.trip_event_incoming_call));
                            times.add(sdf.format(new Date(event.timestamp * 1000L)));
                            drawables.add(R.drawable.icon_incoming_call);
                            break;

                        case 6:
                            events.add(context.getResources().getString(R.string.trip_event_outgoing_call));
                            times.add(sdf.format(new Date(event.timestamp * 1000L)));
                            drawables.add(R.drawable.icon_outgoing_call);
                            break;
                    }
                }
            } catch (Exception e) {
                // A failure is logged and the adapter keeps whatever rows were added before it.
                ExceptionTracker.log(e);
            }
        }

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public Object getItem(int i) {
            return events.get(i);
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        /**
         * Recycled rows reuse the ViewHolder stored in their tag, so the child lookups run only
         * when a row is first inflated.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            try {
                View rowView = view;
                ViewHolder holder;
                if (rowView == null) {
                    rowView = getLayoutInflater().inflate(R.layout.event_list_item, viewGroup, false);
                    holder = new ViewHolder();
                    holder.description = rowView.findViewById(R.id.detail_event_description);
                    holder.time = rowView.findViewById(R.id.detail_event_time);
                    holder.icon = rowView.findViewById(R.id.detail_event_icon);
                    rowView.setTag(holder);
                } else {
                    holder = (ViewHolder) rowView.getTag();
                }

                holder.description.setText(events.get(i));
                holder.time.setText(times.get(i));
                holder.icon.setImageResource(drawables.get(i));

                return rowView;
            }catch (Exception e) {
                ExceptionTracker.log(e);
                // Returns null after logging when binding fails.
                return null;
            }
        }
    }

    public void onDetailBackClick(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        try {
            // Finishes the activity, running the reverse shared-element transition where the
            // platform supports it.
            supportFinishAfterTransition();
        } catch (Exception ignored) {
            ExceptionTracker.log(ignored);
        }
    }

}
