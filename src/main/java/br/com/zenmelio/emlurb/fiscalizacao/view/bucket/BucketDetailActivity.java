/*
 * Builds a Bucket from the tag, latitude and longitude strings in the launching Intent, sends it
 * to the service's bucket validation check, and shows the server's answer as plain text. A success
 * and a not-found answer both go through showBucketDetail, which sets the message and picks
 * bucketDetailView as showView, and then showProgress(false) reveals it. That order matters
 * because showProgress works on showView, which stays null until showBucketDetail sets it. An
 * unauthorized answer or any other failure shows a non-cancelable dialog instead, and its OK ends
 * the screen.
 */
package br.com.zenmelio.emlurb.fiscalizacao.view.bucket;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import br.com.zenmelio.emlurb.fiscalizacao.R;
import br.com.zenmelio.emlurb.fiscalizacao.model.Bucket;
import br.com.zenmelio.emlurb.fiscalizacao.service.IEmlurbService;
import br.com.zenmelio.emlurb.fiscalizacao.service.ServiceFactory;
import br.com.zenmelio.emlurb.fiscalizacao.util.HttpStatusCode;
import br.com.zenmelio.emlurb.fiscalizacao.util.LogWrapper;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

public class BucketDetailActivity extends AppCompatActivity {
    private static final String TAG = BucketDetailActivity.class.getCanonicalName();

    /**
     * Intent extra keys. CheckBucketActivity fills all three with strings, and getStringExtra
     * returns null here for any key the launcher leaves out.
     */
    public static final String EXTRA_TAG_VALUE = "extra_tag_value";
    public static final String EXTRA_LONGITUDE_VALUE = "extra_longitude_value";
    public static final String EXTRA_LATITUDE_VALUE = "extra_latitude_value";

    private View progressBarView;
    private TextView messageTextView;
    private View bucketDetailView;
    private View noBucketFoundView;
    /**
     * The view that showProgress fades against the progress bar. It is null until showBucketDetail
     * or showNoBucketFound assigns it.
     */
    private View showView;

    /**
     * Kept as a field so the unauthorized dialog's OK handler can call doLogout on the same
     * service instance that sent the request.
     */
    private IEmlurbService service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bucket_detail);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.check_bucket);
        actionBar.setDisplayHomeAsUpEnabled(true);

        messageTextView = findViewById(R.id.bucket_result_message);
        bucketDetailView = findViewById(R.id.bucket_detail_view);
        noBucketFoundView = findViewById(R.id.no_bucket_found_view);
        progressBarView = findViewById(R.id.bucket_detail_progress);

        Intent it = getIntent();

        String tag = it.getStringExtra(EXTRA_TAG_VALUE);
        String latitude = it.getStringExtra(EXTRA_LATITUDE_VALUE);
        String longitude = it.getStringExtra(EXTRA_LONGITUDE_VALUE);

        Bucket bucket = new Bucket();
        bucket.setTag(tag);
        bucket.setLatitude(latitude);
        bucket.setLongitude(longitude);

        service = ServiceFactory.getEmlurbService(this);
        // The request is asynchronous, so onCreate returns at once and the listeners below handle
        // the outcome later.
        service.checkBucketValidation(bucket, new Response.Listener<String>() {
            @Override
            public void onResponse(String bucketResponse) {
                // The response body is shown as it is, without being parsed.
                showBucketDetail(bucketResponse);
                showProgress(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                // A screen the user has left shows no dialog.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Only a 404 that carries a network response counts as not found. An error with no
                // server reply has a null networkResponse and falls through to the final else
                // branch.
                if (e.networkResponse != null && e.networkResponse.statusCode == HttpStatusCode.HTTP_STATUS_CODE_NOT_FOUND) {

                    // Bucket not found.
                    String notFoundMessage = getResources().getString(R.string.bucket_not_found);

                    // When the server sends a 404 body, that text replaces the string resource as
                    // the shown message. It is decoded as ISO-8859-1, which maps each byte to one
                    // character.
                    if (e.networkResponse.data != null) {
                        try {
                            notFoundMessage = new String(e.networkResponse.data, "ISO-8859-1");
                        } catch (UnsupportedEncodingException e1) {
                            // Every Java runtime must support ISO-8859-1, so this branch only logs
                            // and keeps the string resource.
                            LogWrapper.e(TAG, "Unable to get bucket not found's body message.");
                        }
                    }

                    // A not-found answer is shown in the same detail view as a success, not in
                    // noBucketFoundView.
                    showBucketDetail(notFoundMessage);
                    showProgress(false);

                } else if(e.networkResponse != null && e.networkResponse.statusCode == HttpStatusCode.HTTP_STATUS_CODE_UNAUTHORIZED){

                    // The dialog is non-cancelable, so OK is the only way out. It calls the
                    // service's doLogout and then closes the screen.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(BucketDetailActivity.this);
                    alertDialog.setMessage(R.string.unable_to_send_request);
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    service.doLogout();
                                    if (!isFinishing()) {
                                        finish();
                                    }
                                }
                            });
                    alertDialog.create().show();

                } else {

                    // Covers every other status code and errors with no network response. OK only
                    // closes the screen.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(BucketDetailActivity.this);
                    alertDialog.setMessage(R.string.unable_to_access_server);
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                if (!isFinishing()) {
                                    finish();
                                }
                            }
                    });
                    alertDialog.create().show();
                }
            }
        });
    }

    private void showNoBucketFound() {
        showView = noBucketFoundView;
    }

    /**
     * The text may be a success body or a not-found message. This only picks the view, and
     * showProgress makes it visible.
     */
    private void showBucketDetail(String bucketResponse) {
        showView = bucketDetailView;

        messageTextView.setText(bucketResponse);
    }

    /**
     * Cross-fades showView and the progress bar over the platform's short animation time. With
     * show false, showView becomes VISIBLE and fades to alpha 1, while the progress bar fades to 0
     * and ends GONE.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set both now and in onAnimationEnd, so the view ends in the requested
            // state after the fade.
            showView.setVisibility(show ? View.GONE : View.VISIBLE);
            showView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    showView.setVisibility(show ? View.GONE : View.VISIBLE);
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
            showView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }
}
