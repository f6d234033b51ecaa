/*
 * Shows one trip, taken from MainActivity.listTrips by the "position" intent extra, in the
 * layout_trip_details_2 layout. It sets the time and name labels and lists the trip's events
 * through its own adapter and ViewHolder. Unlike TripDetail it runs no score animation or layout
 * transition: the events-slide handler only writes a log line. Back handling calls the superclass
 * and logs any exception.
 */
package and.dev.cell;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TripDetails2 extends CellActivity {

    @Override
    protected void onCreate (@Nullable Bundle savedInstanceState) {
        // Called outside the try, so a failure in the superclass setup is not caught here.
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.layout_trip_details_2);

            // Applies on API 21 and above, where the status and navigation bar colour setters
            // exist.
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

            ListView ev = findViewById(R.id.details_event_list);

            // Defaults to index 0 when no extra is given; an out-of-range index throws and the
            // outer catch logs it, leaving the labels and list unset.
            int position = getIntent().getIntExtra("position", 0);

            Trips trip = MainActivity.listTrips.get(position);

            TextView tv = findViewById(R.id.trip_score_time_span_2);
            tv.setText(trip.getTripTime());

            tv = findViewById(R.id.trip_score_date_2);
            tv.setText(trip.getTripName());

            try {
                // Its own try keeps a failure while building the event rows from hiding the labels
                // already set above.
                ev.setAdapter(new EventListAdapter(this, trip));
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }


        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

    }

    @Override
    protected void onResume() {
        // Exceptions from the superclass resume are logged instead of propagated.
        try {
            super.onResume();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public void onDetailBackClick(View v) {
        try {
            onBackPressed();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Unlike TripDetail, a tap here changes no layout and only writes the log line.
     */
    public void onClickViewTripEventsSlide(View v) {
        try {
            GeneralInfo.log("clicked viewTripEventSlide");
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }


    /**
     * Holds three parallel lists filled in the same order, so position i in each list gives the
     * text, time and icon of one row.
     */
    class EventListAdapter extends BaseAdapter {

        private final List<String> events = new ArrayList<>();
        private final List<String> times = new ArrayList<>();
        private final List<Integer> drawables = new ArrayList<>();

        EventListAdapter(Context context, Trips ct) {
            try {
                // No locale is passed, so the AM/PM marker follows the device's default locale.
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss a");
                for (MapEvent event : ct.getEvents()) {
                    // Only event types 1, 6, 7, 8, 9, 10 and 11 yield rows; any other type, or
                    // braking whose specType is not 1, 2 or 3, adds nothing.
                    switch (event.type) {
                        // braking, graded by specType
                        case 1:
                            switch (event.specType) {
                                case 1:
                                    events.add(context.getResources().getString(R.string.trip_event_mild_braking_event));
                                    // The seconds timestamp is multiplied by 1000L into
                                    // milliseconds; for example 60 becomes 60,000 ms, and the long
                                    // literal avoids int overflow.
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
                // Rows added before a failure stay in the lists; the error is only logged.
                ExceptionTracker.log(e);
            }
        }

        @Override
        public int getCount() {
            // Equals the number of recognised events, so a trip with none gives an empty list.
            return events.size();
        }

        @Override
        public Object getItem(int i) {
            return events.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as its id, so ids are not stable if the lists change.
            return (long) i;
        }

        /**
         * Reuses the ViewHolder stored in a recycled row's tag, so findViewById runs only when a
         * new row is inflated.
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
                // After logging a binding failure it returns null instead of a row view.
                return null;
            }
        }
    }

    /**
     * Caches the three child views of one event row; stored as the row's tag by getView.
     */
    static class ViewHolder {
        TextView description;
        TextView time;
        ImageView icon;
    }
}
