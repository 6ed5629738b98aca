/*
 * Opens with the search box shown and, once location permission is held, lists the places within
 * radius 1000 of the newest last-known fix; submitting a query replaces the list with a Places
 * text search. Both searches go through searchPlaces, which fetches on OkHttp's thread, parses the
 * "results" array into Place objects and hands the list to the UI thread for showPlaces. Tapping a
 * row, or the send-location text when a fix exists, calls sendPlace, which sets the result and
 * closes. Navigating up closes without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.elrato.messenger.placePicker;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.elrato.messenger.R;
import com.elrato.messenger.placePicker.model.Place;
import com.elrato.messenger.ui.search.MaterialSearchView;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.utils.PermissionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks a place to share: the places near the device, a Google Places text search, or the
 * device's own location. The chosen Place goes back to the caller as the "place_model" extra.
 */
public class PlacePicker extends AppCompatActivity {

    /**
     * Shared base of both searches; callers append "nearbysearch/json?" or "textsearch/json?" and
     * then the key.
     */
    private static final String PLACES_URL = "https://maps.googleapis.com/maps/api/place/";

    public View rootView;
    public View persistentBottomSheet;
    public View toolbarContainer;
    public View noResultsErrorView;
    public View mapView;
    public ImageView ivError;
    public TextView tvErrorMessage;
    public Toolbar toolbar;
    public MaterialSearchView searchView;
    public RecyclerView recyclerView;
    public TextView tvSelectLocation;
    public TextView tvSendLocation;
    public ProgressBar loadingProgress;

    public PlacesAdapter placesAdapter;
    /**
     * Newest last-known fix, or null when no enabled provider has one; loadCurrentLocation only
     * replaces it with a later fix, and its null state hides the send-location option.
     */
    public Location currentLocation;
    /**
     * One client for the activity, reused by every search.
     */
    public OkHttpClient httpClient = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pm_activity_place_picker);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Starts empty; showPlaces swaps in each search's list.
        placesAdapter = new PlacesAdapter(this, new ArrayList<Place>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(placesAdapter);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                // The position is read when the row is clicked, not when it attaches, so a
                // recycled row sends the place it shows at that moment.
                view.setOnClickListener(row -> sendPlace(placesAdapter.getPlaces().get(recyclerView.getChildAdapterPosition(row))));
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });

        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Uri.encode escapes the query, e.g. "pizza bar" becomes "pizza%20bar", so spaces
                // or '&' can't break the URL's parameters.
                searchPlaces(PLACES_URL + "textsearch/json?query=" + Uri.encode(query) + "&key="
                        + MessengerDatabaseUtils.getGooglePlacesKey());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false means typing runs no search; only submitting does.
                return false;
            }
        });
        searchView.showSearch();
        // Either asks for permission or starts the nearby search; the text search works in both
        // cases.
        loadCurrentLocation();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Finds the latest location the device knows, then lists the places around it. Without the
     * location permission it is asked for first.
     */
    private void loadCurrentLocation() {
        if (!PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // A denied request ends here for good: onRequestPermissionsResult calls back only when
            // the permission is now held, so a refusal is not asked again in a loop.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // getProviders(true) lists only enabled providers; the loop keeps the fix with the latest
        // getTime, e.g. a network fix at time 2000 beats a GPS fix at 1000.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (currentLocation == null || location.getTime() > currentLocation.getTime())) {
                currentLocation = location;
            }
        }
        // Offers the own-location option only when some fix was found; with none, no nearby search
        // runs.
        tvSendLocation.setVisibility(currentLocation != null ? View.VISIBLE : View.GONE);
        if (currentLocation != null) {
            searchPlaces(PLACES_URL + "nearbysearch/json?location=" + currentLocation.getLatitude() + ","
                    + currentLocation.getLongitude() + "&radius=1000&key=" + MessengerDatabaseUtils.getGooglePlacesKey());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the permission itself rather than requestCode or grantResults, so any grant
        // reloads the location.
        if (PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            loadCurrentLocation();
        }
    }

    /**
     * Lists the "results" of a Places search; a failed request shows the error view.
     */
    private void searchPlaces(String url) {
        // Shows the spinner and hides an earlier error until showPlaces runs for this request.
        loadingProgress.setVisibility(View.VISIBLE);
        noResultsErrorView.setVisibility(View.GONE);
        httpClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls back off the main thread, so the view work is posted to the UI
                // thread; null marks the failure.
                runOnUiThread(() -> showPlaces(null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                List<Place> places = new ArrayList<>();
                try {
                    // A reply that isn't JSON, or has no "results" array, throws JSONException and
                    // is shown as a failure, not as an empty list.
                    JSONArray results = new JSONObject(response.body().string()).getJSONArray("results");
                    for (int i = 0; i < results.length(); i++) {
                        places.add(new Place(results.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    places = null;
                }
                // places is reassigned in the catch, so the lambda needs this final copy.
                final List<Place> found = places;
                runOnUiThread(() -> showPlaces(found));
            }
        });
    }

    private void showPlaces(List<Place> places) {
        loadingProgress.setVisibility(View.GONE);
        // The adapter never gets null; a failure shows as an empty list.
        placesAdapter.setPlaces(places != null ? places : new ArrayList<Place>());
        // Null shows the error view with the failure message, an empty list shows it with the
        // no-data message, and any result hides it.
        noResultsErrorView.setVisibility(places == null || places.isEmpty() ? View.VISIBLE : View.GONE);
        tvErrorMessage.setText(places == null ? R.string.pm_something_went_wrong : R.string.pm_no_data_msg);
    }

    public void onSendLocationClick() {
        if (currentLocation != null) {
            // The coordinates as text, e.g. "52.1, 4.3", form the third argument; the second is
            // null.
            sendPlace(new Place(getString(R.string.pm_current_location), null,
                    currentLocation.getLatitude() + ", " + currentLocation.getLongitude(),
                    currentLocation.getLatitude(), currentLocation.getLongitude()));
        }
    }

    private void sendPlace(Place place) {
        // setResult comes before finish() so the result is in place when the activity closes.
        setResult(RESULT_OK, new Intent().putExtra("place_model", place));
        finish();
    }
}
