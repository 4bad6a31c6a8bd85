/*
 * Robolectric base for the app tests. Before each test, it clears the static state the app keeps
 * across screens (cached service, current user, new-version flag) through reflection. It then
 * starts InspectionServerStub on the port of the emlurb.server.url system property, with data from
 * stubs/inspection-data.properties, and stops it after the test. Helpers drive login, session
 * refusal, location and dialogs, and pump the main looper until a condition holds.
 */
package br.com.zenmelio.emlurb.fiscalizacao;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.zenmelio.emlurb.fiscalizacao.service.EmlurbService;
import br.com.zenmelio.emlurb.fiscalizacao.service.IEmlurbService;
import br.com.zenmelio.emlurb.fiscalizacao.service.ServiceFactory;
import br.com.zenmelio.emlurb.fiscalizacao.view.MainActivity;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.InspectionServerStub;

/** Starts the server stand-in for each test and clears the app's process-wide state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected Application app;
    protected InspectionServerStub stub;

    @Before
    public void setUpAppAndStub() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Without these resets, a service, user or new-version flag left by one test would carry
        // into the next.
        setStatic(ServiceFactory.class, "service", null);
        setStatic(EmlurbService.class, "currentUser", null);
        setStatic(MainActivity.class, "mHasInformNewVersion", false);
        startStub();
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    protected void startStub() throws Exception {
        // The port is read from the same URL property the tests are configured with, so the stub
        // listens on that port.
        int port = URI.create(System.getProperty("emlurb.server.url")).getPort();
        stub = InspectionServerStub.start(port, Paths.get("stubs/inspection-data.properties"));
    }

    protected IEmlurbService service() {
        return ServiceFactory.getEmlurbService(app);
    }

    protected void logIn() {
        AtomicReference<Object> user = new AtomicReference<>();
        // No error listener is given; a login that never succeeds ends in await's fail after 10
        // seconds.
        service().doLogin("fiscal", "senha123", user::set, null);
        await(() -> user.get() != null);
    }

    /** The server ends the session and the stored password no longer logs in. */
    protected void refuseSession() {
        // Both steps are needed: expired tokens stop the current session, and the changed stored
        // password stops a silent re-login with the saved credentials.
        stub.expireTokens();
        // commit writes at once, so the changed password is visible to the next step of the test.
        app.getSharedPreferences(IEmlurbService.class.getCanonicalName(), Context.MODE_PRIVATE)
                .edit().putString("user.password", "trocada").commit();
    }

    protected void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Every fix is at latitude -8.05 and longitude -34.9, which is why bucket detail expects those
     * strings; only the accuracy varies, and idle delivers the fix to listeners.
     */
    protected void simulateFix(float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-8.05);
        location.setLongitude(-34.9);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    protected static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when no dialog was shown or the latest one was dismissed, so waiting on it
        // waits for a showing dialog.
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    protected static String dialogMessage() {
        await(() -> dialog() != null);
        // Reads the message through AlertDialog's standard android.R.id.message view.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected static void clickDialogOk() {
        // A dialog must be showing; idle then runs any work the click posted.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, where Volley delivers its answers, until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        // Ten-second deadline; each round idles the looper, checks the condition and sleeps 10 ms,
        // which lets background network threads move on.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Condition not met in time");
    }

    /**
     * setAccessible lets the helpers read private static fields; the null receiver works because
     * the fields are static.
     */
    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
