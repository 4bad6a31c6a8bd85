package br.com.zenmelio.emlurb.fiscalizacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import br.com.zenmelio.emlurb.fiscalizacao.service.ServiceFactory;
import br.com.zenmelio.emlurb.fiscalizacao.view.MainActivity;
import br.com.zenmelio.emlurb.fiscalizacao.view.login.LoginActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartAndLoginTest extends AppTestSupport {

    @Test
    public void startWithoutSavedLoginOpensLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void loginOpensMainAndIsKeptAcrossRestarts() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("fiscal");
        ((EditText) login.findViewById(R.id.password)).setText("senha123");
        login.findViewById(R.id.login_button).performClick();

        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        setStatic(ServiceFactory.class, "service", null);
        assertTrue(service().hasAlreadyAuthenticated());
    }

    @Test
    public void emptyFieldAndWrongPasswordAreTold() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText username = login.findViewById(R.id.username);
        EditText password = login.findViewById(R.id.password);
        password.setText("senha123");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(app.getString(R.string.error_field_required), username.getError().toString());

        username.setText("fiscal");
        password.setText("errada");
        login.findViewById(R.id.login_button).performClick();
        await(() -> password.getError() != null);
        assertEquals(app.getString(R.string.error_incorrect_login), password.getError().toString());
        assertFalse(service().hasAlreadyAuthenticated());

        AtomicReference<Object> user = new AtomicReference<>();
        service().doLogin("supervisor", "lixo&limpo+1 %", user::set, null);
        await(() -> user.get() != null);
        assertTrue(service().hasAlreadyAuthenticated());
    }

    @Test
    public void logoutFromMenuClearsLoginAndShowsLogin() {
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_logout));

        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(service().hasAlreadyAuthenticated());
    }

    @Test
    public void newVersionAsksOnceAndUpdateOpensItsUrl() {
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(R.string.new_app_version_ask_update), dialogMessage());
        clickDialogOk();
        String url = System.getProperty("emlurb.server.url") + "/downloads/emlurb-fiscalizacao-2.apk";
        Intent update = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals(url, update.getDataString());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(shadowOf(again).clickMenuItem(R.id.action_update_app));
        assertEquals(url, shadowOf(again).getNextStartedActivity().getDataString());
    }
}
