/*
 * Robolectric tests of the device-facing screens: reading NFC tags, the bucket check that needs
 * both a tag and a precise enough fix, buttons that depend on NFC, the camera screen and the tag's
 * decimal form. Tags arrive by building NfcTagHandlerActivity with a tag-discovered intent, fixes
 * arrive through simulateFix, and outcomes are read from Robolectric shadows.
 */
package br.com.zenmelio.emlurb.fiscalizacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.provider.MediaStore;
import android.view.View;

import br.com.zenmelio.emlurb.fiscalizacao.model.FiscalizationRecord;
import br.com.zenmelio.emlurb.fiscalizacao.view.MainActivity;
import br.com.zenmelio.emlurb.fiscalizacao.view.bucket.BucketDetailActivity;
import br.com.zenmelio.emlurb.fiscalizacao.view.bucket.CheckBucketActivity;
import br.com.zenmelio.emlurb.fiscalizacao.view.fiscalization.NfcTagActivity;
import br.com.zenmelio.emlurb.fiscalizacao.view.fiscalization.RegisterFiscalizationActivity;
import br.com.zenmelio.emlurb.fiscalizacao.view.fiscalization.TakePictureActivity;
import br.com.zenmelio.emlurb.fiscalizacao.view.nfc.NfcTagHandlerActivity;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class DeviceJobsTest extends AppTestSupport {

    /**
     * A seven-byte id; written as upper-case hex pairs it is "04A1B2C3D4E5F6", the string the
     * screens are expected to pass on.
     */
    static final byte[] TAG_ID = {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6};

    /** The system dispatches a tag, with this id or none, to the app's handler. */
    static void dispatchTag(byte[] id) {
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
        if (id != null) {
            intent.putExtra(NfcAdapter.EXTRA_ID, id);
        }
        // setup runs onCreate, where the handler forwards the tag to the listening screen and
        // finishes.
        Robolectric.buildActivity(NfcTagHandlerActivity.class, intent).setup();
    }

    @Test
    public void readTagReturnsItOrCancelsWhenUnrecognised() {
        NfcTagActivity reading = Robolectric.buildActivity(NfcTagActivity.class).setup().get();
        dispatchTag(TAG_ID);
        assertEquals(View.VISIBLE, reading.findViewById(R.id.new_nfc_tag_found_view).getVisibility());
        reading.findViewById(R.id.button_new_nfc_tag_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(reading).getResultCode());
        assertEquals("04A1B2C3D4E5F6", shadowOf(reading).getResultIntent().getStringExtra(NfcTagActivity.EXTRA_TAG_VALUE));

        NfcTagActivity unrecognised = Robolectric.buildActivity(NfcTagActivity.class).setup().get();
        dispatchTag(null);
        assertEquals(View.VISIBLE, unrecognised.findViewById(R.id.no_nfc_tag_found_view).getVisibility());
        unrecognised.findViewById(R.id.button_no_nfc_tag_found_ok).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unrecognised).getResultCode());
    }

    private static void assertOpensBucketDetail(CheckBucketActivity screen) {
        // getNextStartedActivity also removes the intent, so a second check on the same screen
        // sees only later starts.
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(BucketDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("04A1B2C3D4E5F6", detail.getStringExtra(BucketDetailActivity.EXTRA_TAG_VALUE));
        assertEquals("-8.05", detail.getStringExtra(BucketDetailActivity.EXTRA_LATITUDE_VALUE));
        assertEquals("-34.9", detail.getStringExtra(BucketDetailActivity.EXTRA_LONGITUDE_VALUE));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void checkBucketNeedsTagAndAccurateFixInEitherOrder() {
        grantLocation();
        CheckBucketActivity tagFirst = Robolectric.buildActivity(CheckBucketActivity.class).setup().get();
        dispatchTag(TAG_ID);
        simulateFix(25f);
        // With the tag already read, the 25 m fix alone starts nothing.
        assertNull(shadowOf(tagFirst).getNextStartedActivity());
        simulateFix(8f);
        assertOpensBucketDetail(tagFirst);

        CheckBucketActivity fixFirst = Robolectric.buildActivity(CheckBucketActivity.class).setup().get();
        simulateFix(10f);
        dispatchTag(TAG_ID);
        assertOpensBucketDetail(fixFirst);
    }

    @Test
    public void tagAfterAnUnrecognisedOneIsReadAndAClosedCheckTakesNone() {
        grantLocation();
        CheckBucketActivity checking = Robolectric.buildActivity(CheckBucketActivity.class).setup().get();
        simulateFix(8f);
        dispatchTag(null);
        dispatchTag(TAG_ID);
        assertOpensBucketDetail(checking);

        NfcTagActivity reading = Robolectric.buildActivity(NfcTagActivity.class).setup().get();
        dispatchTag(null);
        dispatchTag(TAG_ID);
        assertEquals(View.VISIBLE, reading.findViewById(R.id.new_nfc_tag_found_view).getVisibility());

        ActivityController<CheckBucketActivity> closed = Robolectric.buildActivity(CheckBucketActivity.class).setup();
        simulateFix(8f);
        // Destroying the screen before the dispatch checks that a stopped listener starts no
        // bucket detail.
        closed.pause().stop().destroy();
        dispatchTag(TAG_ID);
        assertNull(shadowOf(closed.get()).getNextStartedActivity());
    }

    @Test
    public void fixArrivingWhileNoFixIsToldOpensDetailOnOk() {
        // Each AsyncTask runs on a real thread kept in the list, so the test can interrupt the
        // latest one, which is the wait for a fix.
        List<Thread> workers = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread worker = new Thread(task);
            workers.add(worker);
            worker.start();
        });
        grantLocation();
        CheckBucketActivity checking = Robolectric.buildActivity(CheckBucketActivity.class).setup().get();
        dispatchTag(TAG_ID);
        // The wait for a fix runs out.
        workers.get(workers.size() - 1).interrupt();
        // dialogMessage waits until the dialog is showing.
        assertEquals(app.getString(R.string.unable_to_get_location), dialogMessage());

        // A fix that arrives while the dialog is open is kept; pressing OK then opens bucket
        // detail with that fix.
        simulateFix(8f);
        clickDialogOk();
        assertOpensBucketDetail(checking);
    }

    @Test
    public void nfcButtonsShowOnlyWithNfcOn() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Logs in before MainActivity is built.
        logIn();
        assertEquals(View.GONE, Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(R.id.bucket_validation_button).getVisibility());
        assertEquals(View.GONE, Robolectric.buildActivity(RegisterFiscalizationActivity.class).setup().get()
                .findViewById(R.id.add_tag).getVisibility());

        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        assertEquals(View.VISIBLE, Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(R.id.bucket_validation_button).getVisibility());
        assertEquals(View.VISIBLE, Robolectric.buildActivity(RegisterFiscalizationActivity.class).setup().get()
                .findViewById(R.id.add_tag).getVisibility());
    }

    @Test
    public void takePictureWritesJpegOrCancels() throws Exception {
        TakePictureActivity taking = Robolectric.buildActivity(TakePictureActivity.class).setup().get();
        // Robolectric records the camera request instead of starting it, and the result is handed
        // back by hand.
        ShadowActivity.IntentForResult camera = shadowOf(taking).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // An 8 by 6 bitmap stands in for the camera's "data" extra.
        Bitmap picture = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        shadowOf(taking).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));

        assertEquals(Activity.RESULT_OK, shadowOf(taking).getResultCode());
        try (FileInputStream photo = new FileInputStream(shadowOf(taking).getResultIntent().getStringExtra("extra_photo"))) {
            // The first two bytes, FF and D8, are the JPEG start-of-image marker, which shows the
            // file was written as a JPEG.
            assertEquals(0xFF, photo.read());
            assertEquals(0xD8, photo.read());
        }

        TakePictureActivity cancelled = Robolectric.buildActivity(TakePictureActivity.class).setup().get();
        // A cancelled camera with null data must give RESULT_CANCELED and no photo path.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void tagIdIsSentAsItsDecimalNumber() {
        FiscalizationRecord record = new FiscalizationRecord();
        record.setTag("04A1B2C3D4E5F6");
        // Hex 04A1B2C3D4E5F6 read in base 16 is the decimal 1303689068602870.
        assertEquals("1303689068602870", record.getTagAsLongString());
    }
}
