/*
 * Login screen: checks that both fields are filled, hides the form behind a progress view while
 * IEmlurbService.doLogin runs, then reacts to the answer. A non-null user opens MainActivity and
 * closes this screen. A null user, or an error that carries an HTTP response, marks the password
 * field as an incorrect login. An error with no HTTP response at all shows a dialog saying the
 * server can't be reached.
 */
package br.com.zenmelio.emlurb.fiscalizacao.view.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import br.com.zenmelio.emlurb.fiscalizacao.R;
import br.com.zenmelio.emlurb.fiscalizacao.service.IEmlurbService;
import br.com.zenmelio.emlurb.fiscalizacao.service.ServiceFactory;
import br.com.zenmelio.emlurb.fiscalizacao.view.MainActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Asks for the user name and password and logs in; a good login opens MainActivity.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Views are looked up once in onCreate and used by attemptLogin and its callbacks.
     */
    private EditText usernameEditText;
    private EditText passwordEditText;
    private View loginFormView;
    private View progressBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().setTitle(R.string.fiscalization);

        usernameEditText = findViewById(R.id.username);
        passwordEditText = findViewById(R.id.password);
        loginFormView = findViewById(R.id.login_form);
        progressBarView = findViewById(R.id.login_progress);

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    private void attemptLogin() {
        String username = usernameEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        // Clears errors from an earlier attempt, so only the current attempt's problem is shown.
        usernameEditText.setError(null);
        passwordEditText.setError(null);

        // The user name is checked first, so when both fields are empty only it gets the error and
        // the focus.
        if (TextUtils.isEmpty(username)) {
            usernameEditText.setError(getString(R.string.error_field_required));
            usernameEditText.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            passwordEditText.setError(getString(R.string.error_field_required));
            passwordEditText.requestFocus();
            return;
        }

        // Every callback below calls showProgress(false) first, so the form comes back whether
        // login works or fails.
        showProgress(true);
        final IEmlurbService service = ServiceFactory.getEmlurbService(this);
        service.doLogin(username, password, new Response.Listener() {
            @Override
            public void onResponse(Object user) {
                showProgress(false);
                // A successful reply without a user counts as wrong credentials; here the error is
                // set without moving the focus.
                if (user == null) {
                    passwordEditText.setError(getString(R.string.error_incorrect_login));
                    return;
                }
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // Finishing means the back button in MainActivity does not return to this screen.
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                // Any HTTP response means the server answered and refused the login; no response
                // means the request never got an answer.
                if (error.networkResponse != null) {
                    passwordEditText.setError(getString(R.string.error_incorrect_login));
                    passwordEditText.requestFocus();
                } else {
                    new AlertDialog.Builder(LoginActivity.this)
                            .setMessage(R.string.unable_to_access_server)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            }
        });
    }

    /**
     * Shows exactly one of the progress view and the form, never both.
     */
    private void showProgress(boolean show) {
        progressBarView.setVisibility(show ? View.VISIBLE : View.GONE);
        loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
