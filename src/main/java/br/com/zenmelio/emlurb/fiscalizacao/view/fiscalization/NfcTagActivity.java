/*
 * Shows a waiting view while listening for an NFC tag, then hands the tag text back to the calling
 * screen as an activity result. onCreate wires the two OK buttons and starts two things together:
 * listening through NfcTagHandlerActivity and a 20-second ReadNfcTagTimeoutTask. Whichever ends
 * first decides the view. onTagFound cancels the timeout and shows either the found view or the
 * no-tag view. The timeout's onPostExecute stops listening and shows the no-tag view. The field
 * message carries the read text from onTagFound to the OK button, which returns it under
 * EXTRA_TAG_VALUE with RESULT_OK, while the no-tag button returns RESULT_CANCELED.
 */
package br.com.zenmelio.emlurb.fiscalizacao.view.fiscalization;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import br.com.zenmelio.emlurb.fiscalizacao.R;
import br.com.zenmelio.emlurb.fiscalizacao.util.LogWrapper;
import br.com.zenmelio.emlurb.fiscalizacao.view.nfc.NfcTagHandlerActivity;

public class NfcTagActivity extends AppCompatActivity implements NfcTagHandlerActivity.NfcListeningCallback {

    /**
     * Key for the tag text in the result Intent; RegisterFiscalizationActivity reads the value
     * back through this same constant.
     */
    public static final String EXTRA_TAG_VALUE = "extra_tag_value";

    private View mReadingNfcTagView;
    private View mNoNfcTagFoundView;
    private View mNewNfcTagFoundView;
    private TextView mNfcNewTagTextView;
    private Button mNewTagFoundOk;

    /**
     * Pending timeout task, or null after it has run or been cancelled; onPostExecute, onCancelled
     * and onTagFound all reset it, so callers check for null before cancelling.
     */
    private ReadNfcTagTimeoutTask mNfcReadTimeoutTask = null;

    /**
     * Holds the text from the latest onTagFound call; it stays null until a tag is read and is
     * what the OK button returns.
     */
    private String message = null;

    @Override
    public boolean onSupportNavigateUp() {
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the timeout
        // does not touch the views of a screen being closed.
        if (mNfcReadTimeoutTask != null) {
            mNfcReadTimeoutTask.cancel(true);
        }
        if (!isFinishing()) {
            finish();
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_tag);
        // Set the action bar title
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setTitle(R.string.register_vehicle_fiscalization);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        mReadingNfcTagView = findViewById(R.id.listening_nfc_card_view);
        mNoNfcTagFoundView = findViewById(R.id.no_nfc_tag_found_view);

        final Button noNfcTagFoundOk = findViewById(R.id.button_no_nfc_tag_found_ok);
        noNfcTagFoundOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFinishing()) {
                    // The result is RESULT_CANCELED with no extras; the calling screen only acts
                    // on RESULT_OK, so its record keeps no tag.
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            }
        });
        mNewNfcTagFoundView = findViewById(R.id.new_nfc_tag_found_view);
        mNfcNewTagTextView = findViewById(R.id.new_nfc_tag_detected);
        mNewTagFoundOk = findViewById(R.id.button_new_nfc_tag_ok);
        mNewTagFoundOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWrapper.d(NfcTagActivity.this.getClass().getCanonicalName(), "isFinishing?: " + isFinishing());
                if (!isFinishing()) {
                    Intent intent = new Intent();
                    // Returns whatever onTagFound last stored, read at click time.
                    intent.putExtra(EXTRA_TAG_VALUE, message);
                    setResult(RESULT_OK, intent);
                    LogWrapper.d(NfcTagActivity.this.getClass().getCanonicalName(), "mMessage: " + message);
                    finish();
                }
            }
        });
        // Listening and the timeout start together.
        NfcTagHandlerActivity.startListening(this);
        mNfcReadTimeoutTask = new ReadNfcTagTimeoutTask();
        mNfcReadTimeoutTask.execute((Void) null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A closed screen takes no more tags.
        NfcTagHandlerActivity.stopListening();
    }

    @Override
    public void onTagFound(String message) {
        LogWrapper.d(getClass().getCanonicalName(), "message: " + message);
        this.message = message;
        // Cancelling keeps onPostExecute from stopping listening and replacing the tag view with
        // the "no tag found" view after a read. The task is already gone when a tag follows an
        // unrecognised one.
        if (mNfcReadTimeoutTask != null) {
            mNfcReadTimeoutTask.cancel(true);
            mNfcReadTimeoutTask = null;
        }
        // Null or whitespace-only text counts as unrecognised; for example "  " trims to "" and
        // goes to showUnrecognizedTag.
        if (this.message == null || this.message.trim().isEmpty()) {
            showUnrecognizedTag();
        } else {
            showNewTag();
        }
    }

    /**
     * Return view a button to close the activity.
     */
    private void showUnrecognizedTag() {
        // Performs the same view swap as the timeout, so an unreadable tag ends on the same screen
        // as no tag at all.
        mReadingNfcTagView.setVisibility(View.GONE);
        mNoNfcTagFoundView.setVisibility(View.VISIBLE);
        mNfcNewTagTextView.setText("Não foi possível identificar a tag");
    }

    private void showNewTag() {
        mReadingNfcTagView.setVisibility(View.GONE);
        mNewNfcTagFoundView.setVisibility(View.VISIBLE);
    }



    /**
     * Read NFC Tag Timeout
     */
    public class ReadNfcTagTimeoutTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Sleep length: 20 * 1000 = 20000 ms.
         */
        private static final int NFC_TAG_TIMEOUT_IN_SECONDS = 20;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // NFC_TAG_TIMEOUT_IN_SECONDS * 1000 milliseconds
                Thread.sleep(NFC_TAG_TIMEOUT_IN_SECONDS * 1000);
            } catch (InterruptedException e) {
                // An interrupt from cancel(true) also returns true, but a cancelled task gets
                // onCancelled rather than onPostExecute, so no view change follows.
                return true;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // doInBackground returns true on both paths, so this block runs whenever the full
            // sleep ends without cancellation.
            if (success) {
                NfcTagHandlerActivity.stopListening();
                mReadingNfcTagView.setVisibility(View.GONE);
                mNoNfcTagFoundView.setVisibility(View.VISIBLE);
                mNfcReadTimeoutTask = null;
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the reference so later code does not try to cancel a task that is already
            // done.
            mNfcReadTimeoutTask = null;
        }
    }
}
