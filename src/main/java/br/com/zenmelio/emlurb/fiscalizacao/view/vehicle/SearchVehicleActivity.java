/*
 * Plate lookup screen: a trimmed, non-empty plate is wrapped in a Vehicle and sent to
 * IEmlurbService.getVehicleStatus, with the progress view shown until a callback runs. A found
 * vehicle fills the result text with its plate, company and status. A null answer and an HTTP 404
 * both show the not-found text. Other failures show a dialog, but only while the screen is still
 * alive.
 */
package br.com.zenmelio.emlurb.fiscalizacao.view.vehicle;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import br.com.zenmelio.emlurb.fiscalizacao.R;
import br.com.zenmelio.emlurb.fiscalizacao.model.Vehicle;
import br.com.zenmelio.emlurb.fiscalizacao.service.IEmlurbService;
import br.com.zenmelio.emlurb.fiscalizacao.service.ServiceFactory;
import br.com.zenmelio.emlurb.fiscalizacao.util.HttpStatusCode;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Looks up a vehicle by its plate and shows its company and status.
 */
public class SearchVehicleActivity extends AppCompatActivity {

    private EditText plateEditText;
    private TextView resultTextView;
    private View progressBarView;
    /**
     * Taken once in onCreate and shared by the request and by the logout in the error dialog.
     */
    private IEmlurbService service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_vehicle);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.vehicle_status);
        actionBar.setDisplayHomeAsUpEnabled(true);

        plateEditText = findViewById(R.id.vehicle_plate);
        resultTextView = findViewById(R.id.vehicle_result);
        progressBarView = findViewById(R.id.search_vehicle_progress);
        service = ServiceFactory.getEmlurbService(this);

        findViewById(R.id.search_vehicle_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchVehicle();
            }
        });
    }

    private void searchVehicle() {
        plateEditText.setError(null);
        // Trimming makes a plate of only spaces count as empty.
        String plate = plateEditText.getText().toString().trim();
        if (TextUtils.isEmpty(plate)) {
            plateEditText.setError(getString(R.string.error_field_required));
            plateEditText.requestFocus();
            return;
        }

        Vehicle vehicle = new Vehicle();
        vehicle.setPlate(plate);
        // Clears the previous answer, so old text is not shown while the new lookup runs.
        resultTextView.setText(null);
        progressBarView.setVisibility(View.VISIBLE);
        // Both callbacks hide the progress view first, so it never stays visible after an answer.
        service.getVehicleStatus(vehicle, new Response.Listener<Vehicle>() {
            @Override
            public void onResponse(Vehicle found) {
                progressBarView.setVisibility(View.GONE);
                if (found == null) {
                    resultTextView.setText(R.string.vehicle_not_found);
                } else {
                    resultTextView.setText(getString(R.string.vehicle_result,
                            found.getPlate(), found.getCompany(), found.getStatus()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                progressBarView.setVisibility(View.GONE);
                // Errors without an HTTP response, such as a timeout, get -1. For example, 404
                // gives the not-found text with no dialog, while -1 or 500 lead to the
                // unable-to-access-server dialog.
                int statusCode = e.networkResponse != null ? e.networkResponse.statusCode : -1;
                if (statusCode == HttpStatusCode.HTTP_STATUS_CODE_NOT_FOUND) {
                    resultTextView.setText(R.string.vehicle_not_found);
                    return;
                }
                // A screen the user has left shows no dialog.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // As on the bucket detail: 401 ends the session; anything else only closes the screen.
                final boolean unauthorized = statusCode == HttpStatusCode.HTTP_STATUS_CODE_UNAUTHORIZED;
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SearchVehicleActivity.this);
                // A 401 uses the unable-to-send-request message; every other status uses the
                // server message.
                alertDialog.setMessage(unauthorized ? R.string.unable_to_send_request : R.string.unable_to_access_server);
                // Not cancelable, so the OK handler, with its logout and finish, is the only way
                // to dismiss the dialog.
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (unauthorized) {
                            service.doLogout();
                        }
                        // Avoids a second finish when the screen is already closing.
                        if (!isFinishing()) {
                            finish();
                        }
                    }
                });
                alertDialog.create().show();
            }
        });
    }
}
