package br.com.zenmelio.emlurb.fiscalizacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.zenmelio.emlurb.fiscalizacao.model.FiscalizationRecord;
import br.com.zenmelio.emlurb.fiscalizacao.service.PendentDeliveryService;
import br.com.zenmelio.emlurb.fiscalizacao.view.MainActivity;
import br.com.zenmelio.emlurb.fiscalizacao.view.fiscalization.NfcTagActivity;
import br.com.zenmelio.emlurb.fiscalizacao.view.fiscalization.RegisterFiscalizationActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class FiscalizationTest extends AppTestSupport {

    /** Returns to the form from the screen it started, as Android does: result, then resume. */
    private static void returnTo(ActivityController<RegisterFiscalizationActivity> form, int button, Intent result) {
        form.get().findViewById(button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(form.get()).getNextStartedActivityForResult();
        form.pause();
        shadowOf(form.get()).receiveResult(started.intent, Activity.RESULT_OK, result);
        form.resume();
    }

    private static void addTag(ActivityController<RegisterFiscalizationActivity> form, String tag) {
        returnTo(form, R.id.add_tag, new Intent().putExtra(NfcTagActivity.EXTRA_TAG_VALUE, tag));
    }

    /** A form with a fix, the tag and a comment, ready to send. */
    private RegisterFiscalizationActivity readyForm(String tag) {
        grantLocation();
        ActivityController<RegisterFiscalizationActivity> form = Robolectric.buildActivity(RegisterFiscalizationActivity.class).setup();
        simulateFix(5f);
        addTag(form, tag);
        ((EditText) form.get().findViewById(R.id.fiscalization_comments)).setText("Caçamba na calçada");
        return form.get();
    }

    @Test
    public void registersInspectionWithPhotoTagAndPositionOnceFixArrives() throws Exception {
        logIn();
        grantLocation();
        ActivityController<RegisterFiscalizationActivity> form = Robolectric.buildActivity(RegisterFiscalizationActivity.class).setup();
        View send = form.get().findViewById(R.id.send_fiscalization_button);
        assertFalse(send.isEnabled());

        File photo = new File(app.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        returnTo(form, R.id.take_picture_button, new Intent().putExtra("extra_photo", photo.getPath()));
        assertTrue(send.isEnabled());
        assertEquals(View.VISIBLE, form.get().findViewById(R.id.captured_photo).getVisibility());
        addTag(form, "04A1B2C3D4E5F6");

        EditText comments = form.get().findViewById(R.id.fiscalization_comments);
        send.performClick();
        assertEquals(app.getString(R.string.error_field_required), comments.getError().toString());

        comments.setText("Caçamba na calçada");
        send.performClick();
        assertEquals(View.VISIBLE, form.get().findViewById(R.id.register_fiscalization_progress).getVisibility());
        assertTrue(stub.inspections().isEmpty());
        simulateFix(5f);

        await(() -> form.get().isFinishing());
        assertEquals(app.getString(R.string.register_confirmed), ShadowToast.getTextOfLatestToast());
        Map<String, Object> stored = stub.inspections().get(0);
        assertEquals("Caçamba na calçada", stored.get("comment"));
        assertEquals(1303689068602870L, stored.get("internalSerialNumber"));
        assertEquals(-8.05, stored.get("latitude"));
        assertEquals(Base64.encodeToString(Files.readAllBytes(photo.toPath()), Base64.NO_WRAP), stored.get("bucketImage"));
        assertEquals(app.getString(R.string.latitude_pre_line, "-8.05"),
                ((TextView) form.get().findViewById(R.id.fiscalization_latitude)).getText().toString());
    }

    @Test
    public void errorWithBodyIsShownAndRefusedSessionLogsOut() {
        logIn();
        readyForm("0000000001").findViewById(R.id.send_fiscalization_button).performClick();
        assertEquals("Caçamba não encontrada", dialogMessage());
        clickDialogOk();

        refuseSession();
        RegisterFiscalizationActivity form = readyForm("04A1B2C3D4E5F6");
        form.findViewById(R.id.send_fiscalization_button).performClick();
        assertEquals(app.getString(R.string.unable_to_send_request), dialogMessage());
        clickDialogOk();
        assertFalse(service().hasAlreadyAuthenticated());
        assertTrue(form.isFinishing());
        assertTrue(stub.inspections().isEmpty());
    }

    @Test
    public void noServerQueuesTheRecordAndTheBadgeCountsIt() {
        logIn();
        stub.stop();
        readyForm("04A1B2C3D4E5F6").findViewById(R.id.send_fiscalization_button).performClick();
        assertEquals(app.getString(R.string.request_send_later), dialogMessage());
        await(() -> PendentDeliveryService.getPendentRequestCount(app) == 1);
        clickDialogOk();

        RegisterFiscalizationActivity left = readyForm("04D5E6F7A8B9C0");
        left.findViewById(R.id.send_fiscalization_button).performClick();
        left.finish();
        await(() -> PendentDeliveryService.getPendentRequestCount(app) == 2);
        assertNull(dialog());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals("2", ((TextView) main.findViewById(R.id.notif_count)).getText().toString());
    }

    private void syncAndWait() throws Exception {
        PendentDeliveryService.sync(app);
        await(() -> {
            try {
                return !(Boolean) getStatic(PendentDeliveryService.class, "isSynchronizing");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private void queueRecords(String... tags) {
        for (String tag : tags) {
            FiscalizationRecord record = new FiscalizationRecord();
            record.setEventDate(new Date());
            record.setLatitude("-8.05");
            record.setLongitude("-34.9");
            record.setComments("Pendente");
            record.setTag(tag);
            PendentDeliveryService.queueRequest(app, record);
        }
        await(() -> PendentDeliveryService.getPendentRequestCount(app) == tags.length);
    }

    @Test
    public void resendDeletesSentRecordsAndKeepsThemWithoutServer() throws Exception {
        logIn();
        queueRecords("04A1B2C3D4E5F6", "04D5E6F7A8B9C0");

        stub.stop();
        syncAndWait();
        Thread.sleep(300);
        idle();
        assertEquals(2, PendentDeliveryService.getPendentRequestCount(app));

        startStub();
        syncAndWait();
        await(() -> PendentDeliveryService.getPendentRequestCount(app) == 0);
        assertEquals(2, stub.inspections().size());
        assertNull(stub.inspections().get(0).get("bucketImage"));
    }

    @Test
    public void syncStartedWhileAnswersAreAwaitedSendsNothingTwice() throws Exception {
        logIn();
        queueRecords("04A1B2C3D4E5F6");
        PendentDeliveryService.sync(app);
        // The server has the record; its answer waits on the main looper, left idle here.
        for (int i = 0; i < 100 && stub.inspections().isEmpty(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        PendentDeliveryService.sync(app);
        Thread.sleep(300);

        syncAndWait();
        assertEquals(0, PendentDeliveryService.getPendentRequestCount(app));
        assertEquals(1, stub.inspections().size());
    }
}
