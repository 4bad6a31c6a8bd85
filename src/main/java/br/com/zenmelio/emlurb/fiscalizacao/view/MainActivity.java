/*
 * Home screen that opens the vehicle search, bucket check and fiscalization screens and keeps the
 * shared service's state visible to the user. onCreate asks the server for a new app version when
 * none is known yet and starts a background sync of pending records. onStart shows the update
 * dialog when an update is already known and reloads the pending record count for the toolbar
 * badge. onResume sends the user to login when not authenticated. The menu is rebuilt from the
 * static count and the update flag each time it is invalidated.
 */
package br.com.zenmelio.emlurb.fiscalizacao.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import br.com.zenmelio.emlurb.fiscalizacao.R;
import br.com.zenmelio.emlurb.fiscalizacao.service.IEmlurbService;
import br.com.zenmelio.emlurb.fiscalizacao.service.PendentDeliveryService;
import br.com.zenmelio.emlurb.fiscalizacao.service.ServiceFactory;
import br.com.zenmelio.emlurb.fiscalizacao.util.LogWrapper;
import br.com.zenmelio.emlurb.fiscalizacao.view.bucket.CheckBucketActivity;
import br.com.zenmelio.emlurb.fiscalizacao.view.fiscalization.RegisterFiscalizationActivity;
import br.com.zenmelio.emlurb.fiscalizacao.view.login.LoginActivity;
import br.com.zenmelio.emlurb.fiscalizacao.view.util.UpdateAppUtil;
import br.com.zenmelio.emlurb.fiscalizacao.view.vehicle.SearchVehicleActivity;

public class MainActivity extends AppCompatActivity implements IEmlurbService.NewAppVersionCallback {

    private static final String TAG = MainActivity.class.getCanonicalName();
    private IEmlurbService mEmlurbService;
    private Button checkBucketButton;

    /**
     * Static, so the count survives new instances of this activity; onCreateOptionsMenu reads it
     * for the badge.
     */
    private static int mNotifCount = 0;
    /**
     * Static, so the update dialog is shown at most once while the process lives, whichever of
     * onStart or onNewAppVersion reaches it first.
     */
    private static boolean mHasInformNewVersion = false;
    private Button notifCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        getSupportActionBar().setTitle(R.string.fiscalization);

        Button btn = findViewById(R.id.vehicle_status_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchVehicle();
            }
        });

        checkBucketButton = findViewById(R.id.bucket_validation_button);
        checkBucketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCheckBucket();
            }
        });

        btn = findViewById(R.id.vehicle_fiscalization_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVehicleFiscalization();
            }
        });

        mEmlurbService = ServiceFactory.getEmlurbService(this);

        // The server's answer arrives later through onNewAppVersion, since this activity is passed
        // as the callback.
        if (!mEmlurbService.hasAppUpdate()) {
            // will ask to inform if has update
            checkForNewVersion();
        }

        LogWrapper.d(TAG, "calling sync by MainActivity.onCreate");
        // The application context is passed because the sync keeps it on a thread that can outlive
        // this activity.
        PendentDeliveryService.sync(getApplicationContext());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Handles an update found before this activity became visible; one found while visible is
        // handled by onNewAppVersion.
        if (mEmlurbService.hasAppUpdate()) {
            if (!mHasInformNewVersion) {
                showNewAppUpdateDialog();
            }
        }

        // Runs a database query on the main thread each time the activity starts; the count can
        // still include records a running sync is about to delete.
        setNotifCount(
                PendentDeliveryService.getPendentRequestCount(
                        getApplicationContext()
                )
        );
    }

    private void showNewAppUpdateDialog() {
        // Set before the dialog is built so that the other path cannot open a second dialog.
        mHasInformNewVersion = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancelable, so the user must press a button; only the update button starts the
            // download.
            builder.setCancelable(false)
                .setMessage(getString(R.string.new_app_version_ask_update))
                .setPositiveButton(R.string.dialog_update, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UpdateAppUtil.updateAppDownload(MainActivity.this, mEmlurbService.getNewAppVersionUrl());
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
            builder.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning here skips the NFC check, as logout finishes this activity.
        if (!mEmlurbService.hasAlreadyAuthenticated()) {
            logout();
            return;
        }

        NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();

        // The adapter is null on devices without NFC, so the button is made visible only when NFC
        // exists and is turned on.
        if (adapter != null && adapter.isEnabled()) {
            checkBucketButton.setVisibility(View.VISIBLE);
        }
    }

    private void logout() {
        ServiceFactory.getEmlurbService(this).doLogout();

        // The login screen is started before finishing, so the user does not come back here with
        // Back.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        if (!this.isFinishing()) {
            this.finish();
        }
    }

    private void checkForNewVersion() {
        try {
            // The version code becomes a decimal string, for example 12 gives "12".
            String currentVersionCode = getPackageManager()
                    .getPackageInfo(this.getPackageName(), 0).versionCode + "";
            mEmlurbService.checkForNewVersion(currentVersionCode, this);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure no version check is sent, so no update dialog appears from this start.
            LogWrapper.e(TAG, "Unable to find the package name: " + e.getMessage());
        }
    }

    @Override
    public void onNewAppVersion() {
        // The answer can arrive after the activity has begun finishing, when no dialog should be
        // shown.
        if (!this.isFinishing() && mEmlurbService.hasAppUpdate() && !mHasInformNewVersion) {
            showNewAppUpdateDialog();
            // Rebuilds the menu so the update item becomes visible.
            invalidateOptionsMenu();
        }
    }

    private void showSearchVehicle() {
        Intent intent = new Intent(MainActivity.this, SearchVehicleActivity.class);
        MainActivity.this.startActivity(intent);
    }

    private void showCheckBucket() {
        Intent intent = new Intent(MainActivity.this, CheckBucketActivity.class);
        MainActivity.this.startActivity(intent);
    }

    private void showVehicleFiscalization() {
        Intent intent = new Intent(MainActivity.this, RegisterFiscalizationActivity.class);
        MainActivity.this.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        final MenuItem alertMenuItem = menu.findItem(R.id.action_pendent_delivery_badge);
        // The badge layout is inflated again on each menu rebuild, so notifCount is rebound to the
        // new view.
        alertMenuItem.setActionView(R.layout.feed_update_count);

        final View rootPendentBadgeView = alertMenuItem.getActionView();
        notifCount = rootPendentBadgeView.findViewById(R.id.notif_count);
        notifCount.setText(String.valueOf(mNotifCount));
        // The badge shows only when records are pending; 3 pending records show "3".
        alertMenuItem.setVisible(mNotifCount > 0);

        mEmlurbService = ServiceFactory.getEmlurbService(this);
        // The update item is hidden unless the shared service knows of an update.
        if (!mEmlurbService.hasAppUpdate()) {
            MenuItem item = menu.findItem(R.id.action_update_app);
            item.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    private void setNotifCount(int pendentCount) {
        // Stored before the invalidation because the rebuilt menu reads this field, not the
        // argument.
        mNotifCount = pendentCount;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_logout:
                logout();
                return true;
            case R.id.action_update_app:
                // Starts the same download as the update dialog's positive button.
                UpdateAppUtil.updateAppDownload(this, mEmlurbService.getNewAppVersionUrl());
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
