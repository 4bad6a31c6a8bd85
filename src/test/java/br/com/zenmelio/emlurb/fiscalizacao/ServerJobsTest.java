package br.com.zenmelio.emlurb.fiscalizacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import br.com.zenmelio.emlurb.fiscalizacao.model.User;
import br.com.zenmelio.emlurb.fiscalizacao.model.Vehicle;
import br.com.zenmelio.emlurb.fiscalizacao.service.EmlurbServiceMock;
import br.com.zenmelio.emlurb.fiscalizacao.service.IEmlurbService;
import br.com.zenmelio.emlurb.fiscalizacao.service.ServiceFactory;
import br.com.zenmelio.emlurb.fiscalizacao.util.BuildSettings;
import br.com.zenmelio.emlurb.fiscalizacao.view.bucket.BucketDetailActivity;
import br.com.zenmelio.emlurb.fiscalizacao.view.vehicle.SearchVehicleActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ServerJobsTest extends AppTestSupport {

    private TextView searchVehicle(SearchVehicleActivity screen, String plate) {
        ((EditText) screen.findViewById(R.id.vehicle_plate)).setText(plate);
        screen.findViewById(R.id.search_vehicle_button).performClick();
        return screen.findViewById(R.id.vehicle_result);
    }

    @Test
    public void vehicleStatusByPlate() {
        logIn();
        SearchVehicleActivity screen = Robolectric.buildActivity(SearchVehicleActivity.class).setup().get();

        TextView result = searchVehicle(screen, "PEX1234");
        await(() -> result.length() > 0);
        assertEquals(app.getString(R.string.vehicle_result, "PEX1234", "Transportes Capibaribe Ltda", "Em serviço"), result.getText().toString());

        TextView unknown = searchVehicle(screen, "ZZZ9999");
        await(() -> unknown.length() > 0);
        assertEquals(app.getString(R.string.vehicle_not_found), unknown.getText().toString());
    }

    @Test
    public void refusedSessionOnVehicleStatusLogsOut() {
        logIn();
        refuseSession();
        SearchVehicleActivity screen = Robolectric.buildActivity(SearchVehicleActivity.class).setup().get();
        searchVehicle(screen, "PEX1234");

        assertEquals(app.getString(R.string.unable_to_send_request), dialogMessage());
        clickDialogOk();
        assertFalse(service().hasAlreadyAuthenticated());
        assertTrue(screen.isFinishing());
    }

    private BucketDetailActivity openBucket(String tag) {
        Intent intent = new Intent(app, BucketDetailActivity.class)
                .putExtra(BucketDetailActivity.EXTRA_TAG_VALUE, tag)
                .putExtra(BucketDetailActivity.EXTRA_LATITUDE_VALUE, "-8.05")
                .putExtra(BucketDetailActivity.EXTRA_LONGITUDE_VALUE, "-34.9");
        return Robolectric.buildActivity(BucketDetailActivity.class, intent).setup().get();
    }

    @Test
    public void bucketDetailShowsSituationOrNotFoundBody() {
        logIn();
        TextView situation = openBucket("04A1B2C3D4E5F6").findViewById(R.id.bucket_result_message);
        await(() -> situation.length() > 0);
        assertEquals("Caçamba regular", situation.getText().toString());

        TextView notFound = openBucket("0000000001").findViewById(R.id.bucket_result_message);
        await(() -> notFound.length() > 0);
        assertEquals("Caçamba não encontrada", notFound.getText().toString());
    }

    @Test
    public void refusedSessionOnBucketLogsOut() {
        logIn();
        refuseSession();
        BucketDetailActivity screen = openBucket("04A1B2C3D4E5F6");

        assertEquals(app.getString(R.string.unable_to_send_request), dialogMessage());
        clickDialogOk();
        assertFalse(service().hasAlreadyAuthenticated());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closedScreensShowNoLateError() throws Exception {
        logIn();
        refuseSession();
        Intent intent = new Intent(app, BucketDetailActivity.class)
                .putExtra(BucketDetailActivity.EXTRA_TAG_VALUE, "04A1B2C3D4E5F6");
        ActivityController<BucketDetailActivity> bucket = Robolectric.buildActivity(BucketDetailActivity.class, intent).setup();
        ActivityController<SearchVehicleActivity> search = Robolectric.buildActivity(SearchVehicleActivity.class).setup();
        searchVehicle(search.get(), "PEX1234");
        bucket.get().finish();
        bucket.pause().stop().destroy();
        search.get().finish();
        search.pause().stop().destroy();

        for (int i = 0; i < 50; i++) {
            idle();
            Thread.sleep(10);
        }
        assertNull(dialog());
    }

    @Test
    public void expiredSessionLogsInAgainAndRetries() {
        logIn();
        stub.expireTokens();
        TextView situation = openBucket("04A1B2C3D4E5F6").findViewById(R.id.bucket_result_message);
        await(() -> situation.length() > 0);
        assertEquals("Caçamba regular", situation.getText().toString());

        stub.expireTokens();
        AtomicReference<Object> user = new AtomicReference<>();
        service().refreshToken(user::set, null);
        await(() -> user.get() != null);
        assertNotNull(((User) user.get()).getToken());
        assertEquals(service().getCurrentUser(), user.get());
    }

    @Test
    public void mockingSwitchHandsOutTheMock() throws Exception {
        BuildSettings.IS_EMLURB_SERVICE_MOCKING = true;
        try {
            assertTrue(ServiceFactory.getEmlurbService(app) instanceof EmlurbServiceMock);
        } finally {
            BuildSettings.IS_EMLURB_SERVICE_MOCKING = false;
            setStatic(ServiceFactory.class, "service", null);
        }
    }

    @Test
    public void cancelAllRequestsCancelsPendingOnes() throws Exception {
        logIn();
        IEmlurbService service = service();
        AtomicReference<Object> answer = new AtomicReference<>();
        Vehicle vehicle = new Vehicle();
        vehicle.setPlate("PEX1234");
        service.getVehicleStatus(vehicle, answer::set, answer::set);
        service.cancelAllRequests();

        for (int i = 0; i < 50; i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals(null, answer.get());
    }
}
