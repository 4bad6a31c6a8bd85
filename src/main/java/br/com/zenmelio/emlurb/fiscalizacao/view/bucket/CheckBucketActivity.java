/*
 * Gathers the two inputs for a bucket check, an NFC tag's text and an accurate GPS fix, which can
 * arrive in either order, and opens BucketDetailActivity once both are present. onCreate starts
 * GPS updates (asking for permission first if needed), registers this activity for tag callbacks
 * and starts a tag timeout task. onTagFound and onLocationChanged both write into the shared
 * bucket field. A tag that arrives after a fix opens the detail screen at once; otherwise a
 * 30-second location timeout runs, and onLocationChanged opens the screen only while that timeout
 * is pending.
 */
package br.com.zenmelio.emlurb.fiscalizacao.view.bucket;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import br.com.zenmelio.emlurb.fiscalizacao.R;
import br.com.zenmelio.emlurb.fiscalizacao.model.Bucket;
import br.com.zenmelio.emlurb.fiscalizacao.util.LogWrapper;
import br.com.zenmelio.emlurb.fiscalizacao.view.nfc.NfcTagHandlerActivity;

public class CheckBucketActivity
        extends AppCompatActivity
        implements NfcTagHandlerActivity.NfcListeningCallback, LocationListener {

    private static final String TAG = CheckBucketActivity.class.getCanonicalName();

    /**
     * The largest accuracy radius, in metres, that a fix may report and still be accepted. A fix
     * reporting 12.5 is dropped, and one reporting 8.0 is kept.
     */
    private static final float MIN_LOCATION_ACCURACY = 10.0f;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_ACCESS_FINE_LOCATION = 1;

    private View mReadingNfcTagView;
    private View mNoNfcTagFoundView;
    private TextView mNoNfcTagFoundTextView;
    private TextView mReadingNfcTagTextView;
    private View progressBarView;
    /**
     * The running tag-read timeout. It is set to null when cancelled or finished, and onTagFound
     * and onDestroy check for that before cancelling.
     */
    private ReadNfcTagTimeoutTask mNfcReadTimeoutTask;
    /**
     * Non-null only while a read tag is waiting for a fix. onLocationChanged treats a non-null
     * value as the signal to open the detail screen.
     */
    private ReadLocationTimeoutTask locationReadTimeoutTask;

    private LocationManager locationManager;
    private TextView latitudeTextView;
    private TextView longitudeTextView;
    /**
     * Filled from two sources: onTagFound sets the tag, and onLocationChanged sets latitude and
     * longitude. A non-null longitude marks the location as known.
     */
    private Bucket bucket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_bucket);

        // Action Bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.check_bucket);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mReadingNfcTagView = findViewById(R.id.listening_nfc_card_view);
        mNoNfcTagFoundView = findViewById(R.id.no_nfc_tag_found_view);
        mNoNfcTagFoundTextView = findViewById(R.id.no_nfc_tag_found);
        mReadingNfcTagTextView = findViewById(R.id.listening_nfc_tag);
        progressBarView = findViewById(R.id.requesting_location_progress);
        latitudeTextView = findViewById(R.id.bucket_latitude);
        // Placeholder text that stays until onLocationChanged writes the accepted coordinates into
        // these labels.
        latitudeTextView.setText( getString(R.string.latitude_pre_line, "(localizando)"));
        longitudeTextView = findViewById(R.id.bucket_longitude);
        longitudeTextView.setText( getString(R.string.longitude_pre_line, "(localizando)"));

        Button bt = findViewById(R.id.button_no_nfc_tag_found_ok);
        // Closes the screen from the no-tag view. The isFinishing check avoids calling finish
        // again on repeated taps.
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isFinishing()) {
                    finish();
                }
            }
        });

        bucket = new Bucket();

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Updates start before tag listening, so a fix can be stored before any tag is read.
        startLocationUpdates();

        // Passes this activity as the NfcListeningCallback, and its onTagFound receives each tag's
        // text.
        NfcTagHandlerActivity.startListening(this);

        mNfcReadTimeoutTask = new ReadNfcTagTimeoutTask();
        mNfcReadTimeoutTask.execute((Void) null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops updates and tag listening and cancels both tasks so that no callback touches this
        // activity after it is destroyed.
        stopLocationUpdates();
        NfcTagHandlerActivity.stopListening();

        if (mNfcReadTimeoutTask != null) {
            mNfcReadTimeoutTask.cancel(true);
        }

        if (locationReadTimeoutTask != null) {
            locationReadTimeoutTask.cancel(true);
        }
    }

    @Override
    public void onTagFound(String message) {
        LogWrapper.d(TAG, "message: " + message);

        // cancel(true) interrupts the sleeping background thread. The task is already gone when a
        // tag follows an unrecognized one.
        if (mNfcReadTimeoutTask != null) {
            mNfcReadTimeoutTask.cancel(true);
            mNfcReadTimeoutTask = null;
        }

        // Null, empty or blank text such as "  " counts as unrecognized and shows the no-tag view.
        if (message == null || message.trim().isEmpty()) {
            showUnrecognizedTag();
        } else {
            bucket.setTag(message);

            mReadingNfcTagTextView.setText(R.string.tag_was_read);

            // A stored longitude means a fix was already accepted, so the detail screen opens
            // right away. Otherwise the progress bar shows and the location timeout starts.
            if (bucket.getLongitude() != null) {
                showBucketDetail(bucket);
            } else {
                progressBarView.setVisibility(View.VISIBLE);
                waitForLocation();
            }
        }
    }

    /**
     * Each call starts and stores a new 30-second timeout. The stored task is how
     * onLocationChanged knows a tag is waiting.
     */
    private void waitForLocation() {
        locationReadTimeoutTask = new ReadLocationTimeoutTask();
        locationReadTimeoutTask.execute((Void) null);
    }

    /**
     * Passes the tag and coordinates as string extras, then finishes so this screen is removed
     * once the detail screen opens.
     */
    private void showBucketDetail(Bucket bucket) {
        Intent it = new Intent(this, BucketDetailActivity.class);

        it.putExtra(BucketDetailActivity.EXTRA_TAG_VALUE, bucket.getTag());
        it.putExtra(BucketDetailActivity.EXTRA_LONGITUDE_VALUE, bucket.getLongitude());
        it.putExtra(BucketDetailActivity.EXTRA_LATITUDE_VALUE, bucket.getLatitude());

        startActivity(it);

        if (!isFinishing()) {
            finish();
        }
    }

    private void showUnrecognizedTag() {
        mReadingNfcTagView.setVisibility(View.GONE);

        mNoNfcTagFoundView.setVisibility(View.VISIBLE);
        mNoNfcTagFoundTextView.setText("Não foi possível identificar a tag");
    }

    /**
     * Without permission only the request is made, and updates begin in onRequestPermissionsResult
     * if the user grants it. GPS_PROVIDER with a minimum time and distance of 0 asks for every fix
     * the provider reports.
     */
    private void startLocationUpdates() {
        if ( ActivityCompat.checkSelfPermission(CheckBucketActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            LogWrapper.w(TAG, "There is no permission for ACCESS_FINE_LOCATION.");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSION_ACCESS_FINE_LOCATION);
        } else {
            LogWrapper.i(TAG, "Start listening location");
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }
    }

    private void stopLocationUpdates() {
        LogWrapper.i(TAG, "Stop listening location");
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            long time = location.getTime();
            float accuracy = location.getAccuracy();

            LogWrapper.d(TAG, "New location: accuracy=" + accuracy + ", lat=" + lat + ", long=" + lng + ", time=" + time);

            // Fixes above the limit are ignored, and updates continue until a good one arrives.
            if (accuracy > MIN_LOCATION_ACCURACY) {
                return;
            }

            // Stored as String.valueOf text, so -8.05 becomes "-8.05". The extras and labels carry
            // the coordinates in this form.
            bucket.setLatitude(String.valueOf(lat));
            bucket.setLongitude(String.valueOf(lng));

            // Stop listening location
            stopLocationUpdates();

            // Show bucket location
            latitudeTextView.setText(getString(R.string.latitude_pre_line, bucket.getLatitude()));
            longitudeTextView.setText(getString(R.string.longitude_pre_line, bucket.getLongitude()));

            // Cancel location timeout task
            if (locationReadTimeoutTask != null) {
                locationReadTimeoutTask.cancel(true);
                locationReadTimeoutTask = null;

                showProgress(false);
                showBucketDetail(bucket);
            }
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the location request code is handled, and any other code is ignored.
        switch (requestCode) {
            case REQUEST_PERMISSION_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(CheckBucketActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    LogWrapper.i(TAG, "Start listening location");
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                }
                return;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set both now and in onAnimationEnd, so each view ends in the requested
            // state.
            mReadingNfcTagView.setVisibility(show ? View.GONE : View.VISIBLE);
            mReadingNfcTagView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mReadingNfcTagView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressBarView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressBarView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressBarView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressBarView.setVisibility(show ? View.VISIBLE : View.GONE);
            mReadingNfcTagView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Keeps a background thread asleep in 20-second steps, logging a warning after each one, until
     * cancel(true) interrupts it.
     */
    public class ReadNfcTagTimeoutTask extends AsyncTask<Void, Void, Boolean> {

        private static final int NFC_TAG_TIMEOUT_IN_SECONDS = 20;

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                while (true) {
                    // 20 * 1000 = 20000 ms per step. The loop never exits on its own, so an
                    // interrupt is its only end.
                    Thread.sleep(NFC_TAG_TIMEOUT_IN_SECONDS * 1000);
                    LogWrapper.w(TAG, "No NFC card detected");
                }

            } catch (InterruptedException e) {
                // An interrupt ends the loop and turns into a true result.
                return true;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Stops tag listening and swaps the reading view for the no-tag view, then clears the
            // task field.
            if (success) {
                NfcTagHandlerActivity.stopListening();

                mReadingNfcTagView.setVisibility(View.GONE);

                mNoNfcTagFoundView.setVisibility(View.VISIBLE);

                mNfcReadTimeoutTask = null;

            }
        }

        @Override
        protected void onCancelled() {
            // Clearing the field lets onTagFound and onDestroy skip a task that is already
            // cancelled.
            mNfcReadTimeoutTask = null;
        }
    }

    /**
     * Limits how long a read tag waits for an accepted fix by sleeping 30 seconds on a background
     * thread.
     */
    public class ReadLocationTimeoutTask extends AsyncTask<Void, Void, Boolean> {

        private static final int LOCATION_TIMEOUT_IN_SECONDS = 30;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // 30 * 1000 = 30000 ms. An interrupt from cancel(true) also returns true, but a
                // cancelled AsyncTask gets onCancelled instead of onPostExecute.
                Thread.sleep(LOCATION_TIMEOUT_IN_SECONDS * 1000);

            } catch (InterruptedException e) {
                return true;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Reached only if the task was not cancelled, meaning no accepted fix arrived in time.
            // GPS updates are still active during the dialog, and a fix accepted meanwhile is used
            // on OK.
            if (success) {
                progressBarView.setVisibility(View.GONE);
                // Clearing the field means that a fix accepted while the dialog is open is only
                // stored, and the OK handler then picks it up.
                locationReadTimeoutTask = null;

                // Show alert
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(CheckBucketActivity.this);
                alertDialog.setMessage(R.string.unable_to_get_location);
                alertDialog.setCancelable(false);
                // The dialog cannot be dismissed, so OK is the only choice. Without a fix yet it
                // starts another 30 s wait instead of leaving the screen.
                alertDialog.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                if (bucket.getLongitude() != null) {
                                    showBucketDetail(bucket);
                                    return;
                                }
                                progressBarView.setVisibility(View.VISIBLE);
                                waitForLocation();
                            }
                        });
                AlertDialog dialog = alertDialog.create();
                dialog.show();
            }
        }

        @Override
        protected void onCancelled() {
            // After cancellation, later fixes are only stored in bucket until waitForLocation
            // starts a new timeout.
            locationReadTimeoutTask = null;
        }
    }

}
