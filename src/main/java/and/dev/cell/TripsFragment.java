/*
 * Shows MainActivity.listTrips as a scrolling list of trip rows, each with a date, a time and two
 * score circles. The adapter keeps a reference to that shared static list, so update() redraws
 * changes made in place, while tripsRefreshed(true) builds a new adapter on the UI thread.
 * Pull-to-refresh calls MainActivity.getTrips(), and tripsRefreshed stops the spinner whether or
 * not the trips changed. Tapping a row opens MapActivity with the row position, using a
 * shared-element transition on Android 5.0 and later.
 */
package and.dev.cell;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class TripsFragment extends CellFragment {

    CustomAdapter mTripAdapter;
    private LayoutInflater mInflater;
    ListView tripList;
    SwipeRefreshLayout swipeRefresh;
    MainActivity mainActivity;
    public TripListClickListener tripListener = new TripListClickListener();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
           // The host must be a MainActivity; otherwise the ClassCastException is logged,
           // mainActivity stays null, and the list gets no adapter or click listener.
           mainActivity = (MainActivity) context;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = null;
        try{
            mInflater = inflater;
            mainView = mInflater.inflate(R.layout.fragment_trips, container, false);

            if (mainActivity != null){
                // Passes the static list itself, not a copy, so later changes to it appear after
                // notifyDataSetChanged.
                mTripAdapter = new CustomAdapter(getContext(), MainActivity.listTrips);
                tripList = mainView.findViewById(R.id.triplist);
                tripList.setAdapter(mTripAdapter);
                tripList.setOnItemClickListener(tripListener);
            }

            swipeRefresh = mainView.findViewById(R.id.tripSwipeRefresh);
            // The spinner keeps turning until tripsRefreshed calls setRefreshing(false); a null
            // mainActivity makes getTrips throw, and the exception is logged.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    try {
                        mainActivity.getTrips();
                        GeneralInfo.log("user trying to refresh trips");
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            });


        }catch(Exception e){
            ExceptionTracker.log(e);
        }

        // Null when inflation fails, since mainView keeps its initial value.
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Suits changes made to the same list object; if onCreateView never built an adapter, the
     * NullPointerException is logged.
     */
    public void update() {
        try {
            mTripAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * View changes are posted with runOnUiThread, so this can be called from any thread.
     */
    public void tripsRefreshed(boolean tripsUpdated) {
        try {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        swipeRefresh.setRefreshing(false);
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            });
            // With no new trips the spinner stops and the current adapter is kept.
            if (tripsUpdated) {
                updateTripList();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private void updateTripList() {
        try {
            if (mainActivity != null) {
                // The adapter is built on the calling thread and attached only on the UI thread.
                mTripAdapter = new CustomAdapter(getContext(), MainActivity.listTrips);
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tripList.setAdapter(mTripAdapter);
                        mTripAdapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public class TripListClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id) {
            try {
                Intent secondActivityIntent = new Intent(getContext(), MapActivity.class);

                secondActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The row position matches the index in MainActivity.listTrips, since the adapter
                // shows that list in order and getItemId returns the position.
                secondActivityIntent.putExtra("position", position);

                // Check if we're running on Android 5.0 or higher
                if (Build.VERSION.SDK_INT >= 21) {
                    // Apply activity transition
                    List<Pair<View, String>> list = new ArrayList<>();
                    // Each view is paired with a transition name, and views with the same names in
                    // the started activity are animated from these. Header views come from the
                    // activity; date, time and scores come from the tapped row.
                    list.add(Pair.create(mainActivity.findViewById(R.id.trip_activity_header_area), "header_area"));
                    list.add(Pair.create(mainActivity.findViewById(R.id.trip_activity_header_label), "header_text"));
                    list.add(Pair.create(mainActivity.findViewById(R.id.trip_activity_header_icon), "header_icon"));
                    list.add(Pair.create(view.findViewById(R.id.tripListDate), "header_date"));
                    list.add(Pair.create(view.findViewById(R.id.tripListTime), "header_time"));
                    list.add(Pair.create(view.findViewById(R.id.tripListPhoneScore), "phone_widget"));
                    list.add(Pair.create(view.findViewById(R.id.tripListDriveScore), "drive_widget"));

                    // The system bar backgrounds are added only when found, since findViewById
                    // returns null when the window has no such view.
                    View nav = mainActivity.findViewById(android.R.id.navigationBarBackground);
                    if (nav != null) {
                        list.add(Pair.create(nav, "android:navigation:background"));
                    }

                    View statusBar = mainActivity.findViewById(android.R.id.statusBarBackground);
                    if (statusBar != null) {
                        list.add(Pair.create(statusBar, "android:status:background"));
                    }

                    // makeSceneTransitionAnimation takes the pairs as varargs, so the list is
                    // turned into an array.
                    Pair[] pair = list.toArray(new Pair[list.size()]);
                    // Create the shared element transition animation
                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeSceneTransitionAnimation(mainActivity, pair);
                    // Start the new activity
                    startActivity(secondActivityIntent, options.toBundle());
                } else {
                    // Swap without transition
                    startActivity(secondActivityIntent);
                }
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }
    }

    public class CustomAdapter extends BaseAdapter {
        Context context;

        private List<Trips> tripList;

        CustomAdapter(Context mContext, List<Trips> tripList){
            this.context = mContext;
            this.tripList = tripList;
        }

        @Override
        public int getCount() {
            try {
                return tripList.size();
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            try {
                return tripList.get(position);
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so an item's id changes if the list is reordered.
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            try {
                TripViewHolder holder;
                // A new row is inflated only when there is no recycled view; its child views are
                // looked up once and kept in the tag.
                if (view == null) {
                    view = mInflater.inflate(R.layout.trip_header_layout, viewGroup, false);
                    holder = new TripViewHolder();
                    holder.date = view.findViewById(R.id.tripListDate);
                    holder.time = view.findViewById(R.id.tripListTime);
                    holder.phone = view.findViewById(R.id.tripListPhoneScore);
                    holder.drive= view.findViewById(R.id.tripListDriveScore);
                    view.setTag(holder);

                } else {
                    holder = (TripViewHolder) view.getTag();
                }

                Trips currTrip = tripList.get(i);
                // The trip name fills the date view.
                holder.date.setText(currTrip.getTripName());

                holder.time.setText(currTrip.getTripTime());
                try {
                    // A non-numeric score skips that widget's animation and logs. A non-numeric
                    // phone score also hides the phone widget.
                    holder.phone.setVisibility(View.VISIBLE);
                    holder.phone.animate(Integer.parseInt(currTrip.getPhoneScore()));
                } catch (NumberFormatException nfe) {
                    holder.phone.setVisibility(View.INVISIBLE);
                    GeneralInfo.log("number format exception: " + currTrip.getPhoneScore() + " " + currTrip.getDrivingScore());
                }
                try {
                    holder.drive.animate(Integer.parseInt(currTrip.getDrivingScore()));
                } catch (NumberFormatException nfe) {
                    GeneralInfo.log("number format exception: " + currTrip.getPhoneScore() + " " + currTrip.getDrivingScore());
                }

                return view;
            } catch (Exception e) {
                ExceptionTracker.log(e);
                return null;
            }
        }

    }

    /**
     * Cached in each row's tag so getView can skip repeated findViewById calls for recycled rows.
     */
    static class TripViewHolder {
        TextView date;
        TextView time;
        ImageView driver;
        CircleScoreWidget phone, drive;
    }

}
