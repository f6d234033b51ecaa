/*
 * Shows one recorded trip. onCreate picks the trip by index from MainActivity.listTrips and fills
 * the score, time and distance views. When the trip has locations and Policy.showMap is 1, it
 * waits for the map frame's first layout to size the camera of a SupportMapFragment. Once the map
 * is ready it draws the thinned route, red speeding lines, a dashed line from the trip-start event
 * to the route's first point, and event markers, then animates to the route bounds after loading.
 * tripNumber is static and shared with onMoreTripDetailsClick, which forwards it to TripDetail.
 */
package and.dev.cell;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapActivity extends CellAppCompatActivity {
	private Trips trip;
	/**
	 * Static, so it outlives a single instance; a launch without the "position" extra reuses the
	 * last trip shown.
	 */
	private static int tripNumber;
	private GoogleMap mMapView;
	private Polyline polyline;
	private CameraUpdate update = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The current value is the default, so a missing extra keeps the previous trip index.
			tripNumber = getIntent().getIntExtra("position", tripNumber);
			trip = MainActivity.listTrips.get(tripNumber);

			if (CellService.service == null)
				CellService.start(MapActivity.this);

			final ArrayList<Location> locs = trip.getLocationList();

			setContentView(R.layout.activity_map);

			// Hold the enter transition until the first frame is about to be drawn
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				postponeEnterTransition();
				final View decor = getWindow().getDecorView();
				decor.getViewTreeObserver().addOnPreDrawListener(
						new ViewTreeObserver.OnPreDrawListener() {
							@Override
							@SuppressLint("NewApi")
							public boolean onPreDraw() {
								decor.getViewTreeObserver().removeOnPreDrawListener(this);
								startPostponedEnterTransition();
								return true;
							}
						});
			}

			// The same flag later picks kilometres or miles for the distance value, so the label
			// and the number agree.
			boolean metric = Prefs.getBoolean("Preferencepx", "mphToKph", Policy.defaultMetric);
			if (metric)
				((TextView) findViewById(R.id.map_miles_driven_label)).setText(R.string.trip_event_km_driven);

			// Level 21 and up; a failure here is only logged, so the rest of the screen still
			// loads.
			if (Build.VERSION.SDK_INT > 20) {
				try {
					final Window window = this.getWindow();
					window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					window.setStatusBarColor(getResources().getColor(R.color.status_bar));
					window.setNavigationBarColor(getResources().getColor(R.color.navigationBar));
				}
				catch (Exception e) {
					ExceptionTracker.log(e);
				}
			}

			// Otherwise the "no map" text is shown and the frame is faded in without a map.
			if (locs.size() > 0 && Policy.showMap == 1) {
				final ArrayList<LatLng> latLngs = new ArrayList<>();
				for (Location l : trip.getLocationList())
					latLngs.add(new LatLng(l.latitude, l.longitude));

				final LatLngBounds.Builder builder = new LatLngBounds.Builder();
				final PolylineOptions pos = new PolylineOptions();
				LatLng lastLoc = null;

				// Thins the route: a point is kept only if it lies more than 0.00005 degrees (flat
				// distance in degree space) from the last kept point, and lastLoc only ever
				// advances to kept points; the first point is always kept. Kept points feed both
				// the bounds and the white polyline.
				for (LatLng l : latLngs) {
					if (lastLoc == null) {
						builder.include(l);
						pos.add(l);
					}
					else if (Math.sqrt(Math.pow(lastLoc.latitude - l.latitude, 2) + Math.pow(lastLoc.longitude - l.longitude, 2)) > .00005) {
						builder.include(l);
						pos.add(l);
					}
					else {
						continue;
					}
					lastLoc = l;
				}

				final FrameLayout layout = findViewById(R.id.mapFrame);
				ViewTreeObserver vto = layout.getViewTreeObserver();
				if (vto.isAlive()) {
					// Sizing needs the frame's real width and height, which are zero before
					// layout; the listener removes itself first, so the fragment is created once.
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							try {
								layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								final GoogleMapOptions options = new GoogleMapOptions();
								options.mapType(GoogleMap.MAP_TYPE_NORMAL);
								options.mapToolbarEnabled(false);
								// DETERMINE ZOOM
								CameraPosition.Builder cam = new CameraPosition.Builder();

								LatLngBounds bounds = builder.build();
								double midLat = (bounds.northeast.latitude + bounds.southwest.latitude) / 2;
								double midLong = (bounds.northeast.longitude + bounds.southwest.longitude) / 2;
								LatLng center = new LatLng(midLat, midLong);

								DisplayMetrics m = new DisplayMetrics();
								getWindowManager().getDefaultDisplay().getMetrics(m);

								float pixelWidth = layout.getWidth();
								float pixelHeight = layout.getHeight();

								float dpWidth = pixelWidth / m.density;
								// Width is measured east-west along the northeast latitude and
								// height north-south along the northeast longitude, both in
								// metres.
								double width = equirectangularApproximation(bounds.northeast.latitude, bounds.northeast.longitude, bounds.northeast.latitude, bounds.southwest.longitude);
								double height = equirectangularApproximation(bounds.northeast.latitude, bounds.northeast.longitude, bounds.southwest.latitude, bounds.northeast.longitude);

								// Picks the limiting axis. Example: a height of 5000 m over 1000
								// px gives 5 m/px; a 2000 m width at that scale needs 400 px, less
								// than a 1080 px frame, so the height and the frame height in dp
								// are used instead.
								double heightRatio = height / pixelHeight;
								double potentialWidth = width / heightRatio;

								if (potentialWidth < pixelWidth) {
									width = height;
									dpWidth = pixelHeight / m.density;
								}

								// Leaves a margin of 384 pixels, converted to dp, around the
								// route.
								double usableWidth = dpWidth - 384f / m.density;

								// At zoom z the world is 256·2^z dp wide, so metres per dp is
								// 40030000/(256·2^z); solving for z gives this. Example: 10000 m
								// over 300 usable dp gives log2(4691) ≈ 12.2.
								final float zoom = (float) (Math.log(40030000 * usableWidth / width / 256) / Math.log(2));
								cam.target(center).zoom(zoom);
								options.camera(cam.build());
								final SupportMapFragment mp = SupportMapFragment.newInstance(options);
								getSupportFragmentManager().beginTransaction()
										.replace(R.id.mapFrame, mp)
										.commit();
								mp.getMapAsync(new OnMapReadyCallback() {

									@Override
									public void onMapReady(final GoogleMap map) {
										try {
											// draw route and markers
											map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.map_style_json));

											// Stored in fields because the load callback below
											// reads them later.
											mMapView = map;
											// The first frame uses the computed zoom; after tiles
											// load, the camera animates over 800 ms to fit the
											// bounds with 96 px padding.
											update = CameraUpdateFactory.newLatLngBounds(bounds, 96);
											map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

												@Override
												public void onMapLoaded() {
													try {
														findViewById(R.id.mapFrame).animate().alpha(1);
														mMapView.animateCamera(update, 800, null);
													}
													catch (Exception e) {
														ExceptionTracker.log(e);
													}
												}
											});

											// The white route sits at z-index 1, so the speeding
											// and dashed lines at z-index 2 draw above it.
											polyline = map.addPolyline(pos);
											polyline.setColor(getResources().getColor(R.color.white));
											polyline.setWidth(dipToPixels(2));
											polyline.setZIndex(1);

											// The end marker uses the last recorded point from the
											// full list, not the last thinned point.
											map.addMarker(new MarkerOptions()
													.position(latLngs.get(latLngs.size() - 1))
													.title(getResources().getString(R.string.map_activity_title))
													.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_trip_end)));

											LatLng firstLoc;

											List<PolylineOptions> lines = new ArrayList<>();

											List<LatLng> dashedDots;

											try {
												// Starts at 0, so the first speeding event with a
												// timestamp above 3 opens a new line.
												long lastSpeeding = 0;
												List<MapEvent> mapsTrips = trip.getEvents();
												dashedDots = new ArrayList<>();

												for (MapEvent e : mapsTrips) {
													LatLng loc = new LatLng(e.loc.getLatitude(), e.loc.getLongitude());
													String title = "";
													BitmapDescriptor icon = null;
													// Types not listed here, and braking with an
													// unlisted specType, leave icon null and get no
													// marker.
													switch (e.type) {
														case MapEvent.EVENT_TYPE_TRIP_START:
															dashedDots.add(new LatLng(e.loc.getLatitude(), e.loc.getLongitude()));
															break;
														case MapEvent.EVENT_TYPE_INCOMING_CALL:
															icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_incoming_call);
															title = getResources().getString(R.string.trip_event_incoming_call);
															break;
														case MapEvent.EVENT_TYPE_OUTGOING_CALL:
															icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_outgoing_call);
															title = getResources().getString(R.string.trip_event_outgoing_call);
															break;
														case MapEvent.EVENT_TYPE_HARD_LEFT_CORNERING:
															icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_hard_left_cornering);
															title = getResources().getString(R.string.trip_event_hard_left_cornering);
															break;
														case MapEvent.EVENT_TYPE_HARD_RIGHT_CORNERING:
															icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_hard_right_cornering);
															title = getResources().getString(R.string.trip_event_hard_right_cornering);
															break;
														case MapEvent.EVENT_TYPE_RAPID_ACCELERATION:
															icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_rapid_acceleration);
															title = getResources().getString(R.string.trip_event_rapid_acceleration);
															break;
														case MapEvent.EVENT_TYPE_BRAKING:
															switch (e.specType) {
																case MapEvent.BRAKING_TYPE_MILD:
																	title = getResources().getString(R.string.trip_event_mild_braking);
																	icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_mild_braking);
																	break;
																case MapEvent.BRAKING_TYPE_MODERATE:
																	title = getResources().getString(R.string.trip_event_moderate_braking);
																	icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_moderate_braking);
																	break;
																case MapEvent.BRAKING_TYPE_SEVERE:
																	title = getResources().getString(R.string.trip_event_severe_braking);
																	icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_hard_braking);
																	break;
															}
															break;
														case MapEvent.EVENT_TYPE_SPEEDING:
															// A gap of more than 3 from the previous speeding
															// event starts a new red line; otherwise the point
															// extends the current one. Example: timestamps 100,
															// 102, 104, 110 give lines [100, 102, 104] and
															// [110].
															if (e.timestamp - lastSpeeding > 3) {
																lines.add(new PolylineOptions());
															}
															lines.get(lines.size() - 1).add(new LatLng(e.loc.getLatitude(), e.loc.getLongitude()));
															lastSpeeding = e.timestamp;
															break;
													}

													// add marker with correct icon and title
													if (icon != null) {
														final MarkerOptions opt = new MarkerOptions();
														opt.position(loc).title(title).icon(icon);
														// Braking icons keep the default anchor, while the
														// others are anchored near their centre.
														if (e.type != MapEvent.EVENT_TYPE_BRAKING) {
															opt.anchor(.42f, .42f);
														}
														map.addMarker(opt);
													}
												}

												// Assigned inside the try, and the catch returns, so
												// firstLoc is always set below; a failure while
												// reading events skips the speeding lines, the
												// dashed line and the start marker.
												firstLoc = latLngs.get(0);
											}
											catch (Exception e) {
												ExceptionTracker.log(e);
												return;
											}

											try {
												// add speeding lines now so they are always on top
												for (PolylineOptions opts : lines) {
													Polyline poly = map.addPolyline(opts);
													poly.setColor(Color.RED);
													poly.setWidth(dipToPixels(2.5f));
													poly.setZIndex(2);
												}

												// The dashed line runs from the first trip-start
												// event through any later ones to the first route
												// point, and the start marker moves to that first
												// trip-start point.
												if (dashedDots.size() > 0) {
													firstLoc = dashedDots.get(0);

													dashedDots.add(latLngs.get(0));

													int colorIdx = 0;
													for (PolylineOptions opts : getDashedLine(dashedDots)) {
														Polyline poly = map.addPolyline(opts);
														if (colorIdx++ % 2 == 0)
															poly.setColor(getResources().getColor(R.color.white));
														else
															poly.setColor(getResources().getColor(android.R.color.transparent));
														poly.setColor(getResources().getColor(R.color.white));
														poly.setWidth(dipToPixels(2));
														poly.setZIndex(2);
													}
												}
											}
											catch (Exception e) {
												ExceptionTracker.log(e);
											}
											map.addMarker(new MarkerOptions().position(firstLoc)
													.title(getResources().getString(R.string.map_activity_title_two))
													.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_trip_start)));
										}
										catch (Exception e) {
											ExceptionTracker.log(e);
										}
									}
								});
							}
							catch (Exception e) {
								ExceptionTracker.log(e);
							}
						}
					});
				}
			}
			else {
				((TextView) findViewById(R.id.noMap)).setVisibility(View.VISIBLE);
				findViewById(R.id.mapFrame).animate().alpha(1);
			}

			((TextView) findViewById(R.id.map_trip_time_divider_time)).setText(trip.getTripTime());

			((CircleScoreWidget) findViewById(R.id.map_phone_score)).animate(Integer.valueOf(trip.getPhoneScore()));
			((CircleScoreWidget) findViewById(R.id.map_drive_score)).animate(Integer.valueOf(trip.getDrivingScore()));
			TextView miles = findViewById(R.id.map_miles_driven);
			// Two decimals with Locale.US, so the separator is always a dot.
			double distance = !metric ? trip.getMilesDouble() : trip.getKilometersDouble();
			miles.setText(String.format(Locale.US, "%.2f", distance));

			((TextView) findViewById(R.id.map_header_date)).setText(trip.getTripName());
			// parseInt throws on a non-numeric value, which ends setup through the outer catch;
			// values are zero-padded to two digits, so 7 shows as "07".
			int phoneTime = Integer.parseInt(trip.getPhoneTime());
			((TextView) findViewById(R.id.map_phone_time_second)).setText(String.format(Locale.US, "%02d", phoneTime));
			int talkTime = Integer.parseInt(trip.getTalkTime());
			((TextView) findViewById(R.id.map_talk_time_second)).setText(String.format(Locale.US, "%02d", talkTime));
		}
		catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Routes to onBackPressed, so this button and the system back key both run the
	 * transition-aware finish.
	 */
	public void onBackButtonClicked(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		try {
			// Finishes by reversing the shared element transition where the platform supports it.
			supportFinishAfterTransition();
		}
		catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	public void onMoreTripDetailsClick(View v) {
		try {
			GeneralInfo.log("user clicked more on map activity");
			Intent intent = new Intent(getApplicationContext(), TripDetail.class);
			// Passes the same static index, so TripDetail shows the same trip.
			intent.putExtra("position", tripNumber);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Wrap pairs to include all views that need to be animated
				List<Pair<View, String>> pairs = new ArrayList<>();
				pairs.add(Pair.create(findViewById(R.id.tripDetailBackground), "tripDetailsHeader"));
				pairs.add(Pair.create(findViewById(R.id.textView13), "tripDetailsText"));
				pairs.add(Pair.create(findViewById(R.id.map_header_date), "tripDetailsDate"));
				pairs.add(Pair.create(findViewById(R.id.map_trip_time_divider_time), "tripDetailsTime"));
				pairs.add(Pair.create(findViewById(R.id.map_phone_score), "tripDetailsPhoneScore"));
				pairs.add(Pair.create(findViewById(R.id.map_drive_score), "tripDetailsDriveScore"));
				// The system bar backgrounds are paired only when findViewById finds them, since a
				// null view cannot take part.
				View decor = findViewById(android.R.id.navigationBarBackground);
				if (decor != null)
					pairs.add(Pair.create(decor, "android:navigation:background"));
				decor = findViewById(android.R.id.statusBarBackground);
				if (decor != null)
					pairs.add(Pair.create(decor, "android:status:background"));

				ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, pairs.toArray(new Pair[pairs.size()]));
				startActivity(intent, options.toBundle());
			}
			else {
				startActivity(intent);
			}
		}
		catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Flat-earth distance in metres with R = 6378100, where the longitude difference is scaled by
	 * the cosine of the mean latitude. Example: 0.01° of latitude alone gives about 1113 m.
	 */
	private double equirectangularApproximation(double lat1, double lon1, double lat2, double lon2) {
		double x = Math.toRadians(lat2 - lat1);
		double y = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
		double R = 6378100;
		return R * Math.sqrt(x * x + y * y);
	}

	/**
	 * Returns 10 if the resources cannot be read. Example: 2 dip at density 3 gives 6 px.
	 */
	private float dipToPixels(float dipValue) {
		float result = 10;
		try {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			result = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
		}
		catch (Exception e) {
			ExceptionTracker.log(e);
		}
		return result;
	}

	/**
	 * Cuts p1→p2 along its initial bearing into an even number of steps of about 5 m, so
	 * getDashedLine can pair them into dashes. Example: 23 m gives 4 steps of 5.75 m and 5 points;
	 * under 5 m the count is 0, the loop adds nothing and only the two endpoints return.
	 */
	private List<LatLng> splitLineSegment(LatLng p1, LatLng p2) {
		double dist = getDistance(p1, p2);
		int segmentCount = (int) (dist / 5D);
		// make sure we use an even number of segments
		if (segmentCount % 2 == 1)
			segmentCount++;
		double segmentSize = dist / (float) segmentCount;
		double bearing = getHeading(p1, p2);
		List<LatLng> points = new ArrayList<>();
		// add first point
		points.add(p1);
		// create our dashes
		for (int i = 0; i < segmentCount - 1; i++) {
			points.add(nextLatLng(points.get(points.size() - 1), bearing, segmentSize));
		}
		// add last point
		points.add(p2);
		return points;
	}

	/**
	 * For each consecutive pair of input points, the split points go two per polyline, so [a,b],
	 * [c,d] and so on draw dashes with gaps between b and c. slice resets for each pair, so every
	 * segment starts with a dash. Example: 5 split points give [p0,p1], [p2,p3], [p4].
	 */
	private List<PolylineOptions> getDashedLine(List<LatLng> pointsOnMap) {
		List<PolylineOptions> options = new ArrayList<>();
		LatLng lastLatLng = null;
		for (LatLng latLng : pointsOnMap) {
			int slice = 0;
			if (lastLatLng != null) {
				for (LatLng split : splitLineSegment(lastLatLng, latLng)) {
					if (slice++ % 2 == 0) {
						options.add(new PolylineOptions());
					}
					options.get(options.size() - 1).add(split);
				}
			}
			lastLatLng = latLng;
		}
		return options;
	}

	/**
	 * Same flat approximation as equirectangularApproximation, with a radius of 6.3781E6 m.
	 */
	private double getDistance(LatLng p1, LatLng p2) {
		double deltaLatitudeScaled = Math.toRadians(p2.latitude - p1.latitude);
		double deltaLongitudeScaled = Math.toRadians(p2.longitude - p1.longitude)
				* Math.cos(Math.toRadians((p1.latitude + p2.latitude) / 2));
		return Math.sqrt(
				deltaLatitudeScaled * deltaLatitudeScaled +
						deltaLongitudeScaled * deltaLongitudeScaled) * 6.3781E6;

	}

	/**
	 * Initial great-circle bearing in degrees; atan2 yields -180 to 180, so adding 360 and taking
	 * %360 maps it to 0–360, e.g. due west, -90, becomes 270.
	 */
	private double getHeading(LatLng p1, LatLng p2) {
		double dLong = Math.toRadians(p2.longitude - p1.longitude);
		double lat1 = Math.toRadians(p1.latitude);
		double lat2 = Math.toRadians(p2.latitude);
		double y = Math.sin(dLong) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLong);
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	/**
	 * Destination point at the given distance and bearing on a sphere of radius 6371000 m; returns
	 * null if the computation throws.
	 */
	private LatLng nextLatLng(LatLng origin, double bearing, double distance) {
		try {
			double earthRadius = 6371000D;
			double delta = distance / earthRadius;
			double theta = Math.toRadians(bearing);

			double fromLat = Math.toRadians(origin.latitude);
			double fromLng = Math.toRadians(origin.longitude);

			double nextLat = Math.asin(Math.sin(fromLat) * Math.cos(delta) + Math.cos(fromLat) * Math.sin(delta) * Math.cos(theta));
			double nextLng = fromLng + Math.atan2(Math.sin(theta) * Math.sin(delta) * Math.cos(fromLat), Math.cos(delta) - Math.sin(fromLat) * Math.sin(nextLat));
			// wrap to ±180°
			nextLng = (nextLng + 3 * Math.PI) % (2 * Math.PI) - Math.PI;

			// Example of the wrap above: 190° becomes (190 + 540) % 360 − 180 = −170°.
			double postLatitude = Math.toDegrees(nextLat) % 360;
			double postLongitude = Math.toDegrees(nextLng) % 360;

			return new LatLng(postLatitude, postLongitude);
		}
		catch (Exception e) {
			ExceptionTracker.log(e);
		}
		return null;
	}
}
