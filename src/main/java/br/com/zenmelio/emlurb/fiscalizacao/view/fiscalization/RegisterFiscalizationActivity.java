/*
 * Builds a fiscalization record from the event time, a GPS position, comments, an optional photo
 * path and an optional NFC tag, then sends it through IEmlurbService. onCreate stamps the event
 * date and starts GPS updates, and onLocationChanged stores the first fix within 10 m, then stops
 * updates. The photo and tag come back from TakePictureActivity and NfcTagActivity through
 * onActivityResult, and onResume enables sending once either is set. Sending needs non-empty
 * comments; without a longitude, waitForLocation shows progress and a 30-second timeout, and a fix
 * arriving during that wait sends the record. A failed send either logs out (unauthorized), shows
 * the server's message, or queues the record in PendentDeliveryService when no response came back.
 */
package br.com.zenmelio.emlurb.fiscalizacao.view.fiscalization;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import br.com.zenmelio.emlurb.fiscalizacao.R;
import br.com.zenmelio.emlurb.fiscalizacao.model.FiscalizationRecord;
import br.com.zenmelio.emlurb.fiscalizacao.service.IEmlurbService;
import br.com.zenmelio.emlurb.fiscalizacao.service.PendentDeliveryService;
import br.com.zenmelio.emlurb.fiscalizacao.service.ServiceFactory;
import br.com.zenmelio.emlurb.fiscalizacao.util.HttpStatusCode;
import br.com.zenmelio.emlurb.fiscalizacao.util.LogWrapper;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A screen for registering a vehicle fiscalization.
 */
public class RegisterFiscalizationActivity extends AppCompatActivity
        implements LocationListener {
    
    private static final String TAG = RegisterFiscalizationActivity.class.getCanonicalName();

    /**
     * Request codes that onActivityResult uses to tell the two child screens apart.
     */
    private static final int TAKE_PICTURE_REQUEST_CODE = 1;

    private static final int ADD_NFC_TAG_REQUEST_CODE = 2;

    /**
     * Fixes whose reported accuracy is above this many meters are dropped; for example 12.5 is
     * ignored and 8.0 is accepted.
     */
    private static final float MIN_LOCATION_ACCURACY = 10f; // Meters

    // UI references.
    private EditText commentsEditText;
    private View dataFormView;
    private View progressBarView;
    private TextView latitudeTextView;
    private TextView longitudeTextView;
    private Button addTagButton;
    private ImageView photoImageView;
    private Button takePictureButton;
    private Button sendFiscalizationButton;
    private LocationManager locationManager;
    private IEmlurbService service;

    /**
     * Permission request code; its value matches TAKE_PICTURE_REQUEST_CODE, but permission results
     * arrive in onRequestPermissionsResult, not onActivityResult, so the two codes never meet.
     */
    private final static int REQUEST_PERMISSION_ACCESS_FINE_LOCATION = 1;
    /**
     * Non-null only while a send is waiting for a location; onLocationChanged sends the record
     * only when this is set.
     */
    private ReadLocationTimeoutTask locationReadTimeoutTask;

    /**
     * Shared state filled by the location callback, onActivityResult and the send button, and sent
     * as a whole.
     */
    private FiscalizationRecord record;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fiscalization);
        // Set the action bar title
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setTitle(R.string.register_vehicle_fiscalization);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        dataFormView = findViewById(R.id.data_form);
        progressBarView = findViewById(R.id.register_fiscalization_progress);
        TextView eventDateTextView = findViewById(R.id.fiscalization_event_date);
        // Used only for display; the record keeps the Date object itself. The coordinates show
        // "(localizando)" until a fix arrives.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy   HH:mm:ss");
        Date currentTime = Calendar.getInstance().getTime();
        eventDateTextView.setText(sdf.format(currentTime));
        latitudeTextView = findViewById(R.id.fiscalization_latitude);
        latitudeTextView.setText(getString(R.string.latitude_pre_line, "(localizando)"));
        longitudeTextView = findViewById(R.id.fiscalization_longitude);
        longitudeTextView.setText(getString(R.string.longitude_pre_line, "(localizando)"));
        commentsEditText = findViewById(R.id.fiscalization_comments);
        addTagButton = findViewById(R.id.add_tag);
        addTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegisterFiscalizationActivity.this, NfcTagActivity.class);
                startActivityForResult(intent, ADD_NFC_TAG_REQUEST_CODE);
            }
        });
        photoImageView = findViewById(R.id.captured_photo);
        takePictureButton = findViewById(R.id.take_picture_button);
        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent takePictureIntent = new Intent(RegisterFiscalizationActivity.this, TakePictureActivity.class);
                startActivityForResult(takePictureIntent, TAKE_PICTURE_REQUEST_CODE);
            }
        });
        sendFiscalizationButton = findViewById(R.id.send_fiscalization_button);
        // Sending starts disabled and grey; onResume enables it once a photo or tag exists.
        sendFiscalizationButton.setEnabled(false);
        sendFiscalizationButton.setTextColor(Color.GRAY);
        sendFiscalizationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isFormValid()) {
                    // Comments are copied in at send time, so edits made after earlier presses are
                    // included.
                    record.setComments(commentsEditText.getText().toString());
                    // Latitude and longitude are always set together in onLocationChanged, so a
                    // non-null longitude means a full fix is stored.
                    if (record.getLongitude() != null) {
                        sendFiscalizationRecord(record);
                    } else {
                        waitForLocation();
                    }
                }
            }
        });
        this.service = ServiceFactory.getEmlurbService(this);
        // The record is created before location updates start, because onLocationChanged writes
        // into it.
        record = new FiscalizationRecord();
        record.setEventDate(currentTime);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        startLocationUpdates();
    }

    /**
     * Checks if the device/platform support NFC technology.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The add-tag button is only ever made visible here, when an adapter exists and is
        // enabled; this code never hides it again.
        NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            // Adapter exists and is enabled.
            addTagButton.setVisibility(View.VISIBLE);
        }
        // onActivityResult runs before onResume when returning from a child screen, so a photo or
        // tag just set enables sending right away.
        if (record.getPhotoPath() != null || record.getTag() != null) {
            sendFiscalizationButton.setEnabled(true);
            sendFiscalizationButton.setTextColor(Color.WHITE);
        }
    }

    /**
     * Progress stays visible until a callback arrives; success shows a toast and closes the
     * screen.
     */
    private void sendFiscalizationRecord(final FiscalizationRecord record) {
        showProgress(true);
        service.registerFiscalization(record, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                Toast.makeText(RegisterFiscalizationActivity.this, R.string.register_confirmed, Toast.LENGTH_SHORT).show();
                if (!isFinishing()) {
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // An unauthorized status is checked first; its dialog logs the user out and closes
                // the screen.
                if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == HttpStatusCode.HTTP_STATUS_CODE_UNAUTHORIZED) {
                    showProgress(false);
                    // A screen the user has left shows no dialog.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RegisterFiscalizationActivity.this);
                    dialogBuilder.setMessage(R.string.unable_to_send_request);
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            service.doLogout();
                            if (!isFinishing()) {
                                finish();
                            }
                        }
                    });
                    AlertDialog closeAlertDialog = dialogBuilder.create();
                    closeAlertDialog.show();
                } else if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    String body = getResources().getString(R.string.unable_to_send_request);
                    if (volleyError.networkResponse.data != null) {
                        try {
                            body = new String(volleyError.networkResponse.data, "ISO-8859-1");
                        } catch (UnsupportedEncodingException e) {
                            LogWrapper.e(TAG, "Unable to get response's body message.");
                        }
                    }
                    showProgress(false);
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RegisterFiscalizationActivity.this);
                    dialogBuilder.setMessage(body);
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Do nothing
                        }
                    });
                    AlertDialog closeAlertDialog = dialogBuilder.create();
                    closeAlertDialog.show();
                } else {
                    // Unable to identify the error. Put it in the queue to send later
                    showProgress(false);
                    // The record is queued before the finishing check, so it is kept even if the
                    // user has already left.
                    PendentDeliveryService.queueRequest(getApplicationContext(), record);
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RegisterFiscalizationActivity.this);
                    dialogBuilder.setMessage(R.string.request_send_later);
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (!isFinishing()) {
                                finish();
                            }
                        }
                    });
                    AlertDialog closeAlertDialog = dialogBuilder.create();
                    closeAlertDialog.show();
                }
            }
        });
    }

    /**
     * These provider callbacks are required by LocationListener and do nothing here.
     */
    @Override
    public void onProviderDisabled(String s) { }

    @Override
    public void onProviderEnabled(String s) { }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) { }

    /**
     * Without permission it only asks, and onRequestPermissionsResult starts the updates later.
     * With permission it requests GPS with min time and distance 0, so every fix is delivered.
     */
    private void startLocationUpdates() {
        // is there permission for ACCESS_FINE_LOCATION?
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            LogWrapper.w(TAG, "There is no permission for ACCESS_FINE_LOCATION.");
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_ACCESS_FINE_LOCATION);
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
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            long time = location.getTime();
            float accuracy = location.getAccuracy();
            LogWrapper.d(TAG, "New location: accuracy=" + accuracy + ", lat=" + latitude + ", long=" + longitude + ", time=" + time);
            // A rejected fix leaves the updates running, so a better one can still arrive.
            if (accuracy > MIN_LOCATION_ACCURACY) {
                return;
            }
            record.setLatitude(String.valueOf(latitude));
            record.setLongitude(String.valueOf(longitude));
            // Updates stop after the first accepted fix, so later readings do not replace the
            // stored coordinates.
            stopLocationUpdates();
            latitudeTextView.setText(getString(R.string.latitude_pre_line, record.getLatitude()));
            longitudeTextView.setText(getString(R.string.longitude_pre_line, record.getLongitude()));
            // When a send is waiting, the timeout is cancelled and the record is sent. Otherwise
            // the fix is only stored until the user presses send.
            if (locationReadTimeoutTask != null) {
                locationReadTimeoutTask.cancel(true);
                locationReadTimeoutTask = null;
                showProgress(false);
                sendFiscalizationRecord(record);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopLocationUpdates();
        // Cancelling keeps the timeout's onPostExecute from building a dialog for a destroyed
        // screen.
        if (locationReadTimeoutTask != null) {
            locationReadTimeoutTask.cancel(true);
        }
    }

    /**
     * Checks only the comments; the photo-or-tag condition is enforced by enabling the send
     * button.
     */
    private boolean isFormValid() {
        // Reset commentsEditText error.
        commentsEditText.setError(null);
        boolean cancel = false;
        View focusView = null;

        // Check for a valid comments
        if (TextUtils.isEmpty(commentsEditText.getText().toString())) {
            commentsEditText.setError(getString(R.string.error_field_required));
            focusView = commentsEditText;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt adding and focus the first form field with an error.
            focusView.requestFocus();
        }
        return (! cancel);
    }

    private void waitForLocation() {
        // Show a progress spinner and start the location timeout; the record
        // is sent once a location arrives.
        showProgress(true);
        locationReadTimeoutTask = new ReadLocationTimeoutTask();
        locationReadTimeoutTask.execute((Void) null);
    }

    /**
     * Treats null and "" as unfilled.
     */
    private boolean isFieldFilled(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * Display the captured picture
     */
    private void showCapturedPicture() {
        // Nothing changes when no path was returned.
        if (isFieldFilled(record.getPhotoPath())) {
            takePictureButton.setText(R.string.change_photo);
            photoImageView.setVisibility(View.VISIBLE);
            setCapturedPicture();
        }
    }

    /**
     * Scales to the given width, with the height following the ratio. For example, 400x300 with
     * 200 gives a ratio of 1.333 and a height of 150, so the result is 200x150. For 300x400 the
     * ratio is 0.75, the height is 266 and the result is 200x266.
     */
    private Bitmap getResizedBitmap(Bitmap bm, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float aspectRatio = width / (float) height;

        int maxHeight = newHeight;
        int maxWidth = newHeight;
        int newWidth = newHeight;

        if (aspectRatio > 0) {
            newHeight = (int) (maxWidth / aspectRatio);
        } else {
            newWidth = (int) (maxHeight * aspectRatio);

        }

        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    }

    private void setCapturedPicture() {
        Bitmap bitmap = BitmapFactory.decodeFile(record.getPhotoPath());
        LogWrapper.d(TAG, "record.getPhotoPath() = " + record.getPhotoPath());
        LogWrapper.d(TAG, "bitmap = " + bitmap);
        // decodeFile returns null when the file cannot be decoded, and the image view then stays
        // unchanged.
        if (bitmap != null) {
            // On KitKat and older, the photo is scaled to 200 pixels wide before display; newer
            // versions show the full decoded bitmap.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                bitmap = getResizedBitmap(bitmap, 200);
                photoImageView.setImageBitmap(bitmap);
            } else {
                photoImageView.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        LogWrapper.d(getClass().getCanonicalName(), "requestCode: " + requestCode);
        LogWrapper.d(getClass().getCanonicalName(), "resultCode: " + resultCode);
        // Only RESULT_OK results are read; cancelled child screens leave the record unchanged.
        if (requestCode == TAKE_PICTURE_REQUEST_CODE && resultCode == RESULT_OK) {
            String photoPath = returnedIntent.getStringExtra("extra_photo");
            record.setPhotoPath(photoPath);
            showCapturedPicture();
        } else if (requestCode == ADD_NFC_TAG_REQUEST_CODE && resultCode == RESULT_OK) {
            String tagValue = returnedIntent.getStringExtra(NfcTagActivity.EXTRA_TAG_VALUE);
            record.setTag(tagValue);
            // The button label changes so a second press replaces the stored tag.
            addTagButton.setText(R.string.change_tag);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_ACCESS_FINE_LOCATION: {
                // Updates start only if the permission is granted. If it is denied, the
                // coordinates stay unset, and a send then waits out the 30-second timeout.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LogWrapper.i(TAG, "Start listening location");
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                }
            }
        }
    }

    /**
     * Shows the progress UI and hides the data form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set both before the fade and at its end, so the views end in the right
            // state once the alpha animation completes.
            dataFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            dataFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    dataFormView.setVisibility(show ? View.GONE: View.VISIBLE);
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
            dataFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    public class ReadLocationTimeoutTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Sleep length: 30 * 1000 = 30000 ms.
         */
        private static final int LOCATION_TIMEOUT_IN_SECONDS = 30; // About 30 seconds

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // LOCATION_TIMEOUT_IN_SECONDS * 1000 milliseconds
                Thread.sleep(LOCATION_TIMEOUT_IN_SECONDS * 1000);
            } catch (InterruptedException e) {
                return true;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // This runs only when the task was not cancelled. The record stays unsent, and since
            // the task field is cleared, a later fix is only stored and does not trigger a send.
            if (success) {
                showProgress(false);
                locationReadTimeoutTask = null;
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RegisterFiscalizationActivity.this);
                dialogBuilder.setMessage(R.string.unable_to_get_location);
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Do nothing
                    }
                });
                AlertDialog closeAlertDialog = dialogBuilder.create();
                closeAlertDialog.show();
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the reference so onLocationChanged does not send or cancel through a finished
            // task.
            locationReadTimeoutTask = null;
        }
    }


}
