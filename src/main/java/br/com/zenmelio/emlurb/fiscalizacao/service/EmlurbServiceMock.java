/*
 * Stands in for the server with canned answers. Each call that answers does so synchronously
 * through the listener, before returning, and the error listener is never used. A username or
 * password equal to "error" makes login yield null; any other pair yields a user with only the
 * profile set. The version check, cancellation and the update flag do nothing.
 */
package br.com.zenmelio.emlurb.fiscalizacao.service;

import br.com.zenmelio.emlurb.fiscalizacao.model.Bucket;
import br.com.zenmelio.emlurb.fiscalizacao.model.FiscalizationRecord;
import br.com.zenmelio.emlurb.fiscalizacao.model.User;
import br.com.zenmelio.emlurb.fiscalizacao.model.Vehicle;

import com.android.volley.Response;

public class EmlurbServiceMock implements IEmlurbService {
    /**
     * Per instance, unlike the static user in the networked service.
     */
    private User currentUser;

    @Override
    public void doLogin(final String username, String password, Response.Listener listener, Response.ErrorListener errorListener) {
        User user;

        if (username.equals("error") || password.equals("error")) {
            user = null;
        } else {
            user = new User();
            user.setProfile("Fiscal");
        }

        currentUser = user;
        // Unlike the networked service, a null listener throws here instead of being skipped.
        listener.onResponse(currentUser);
    }

    @Override
    public void checkForNewVersion(final String appVersion, final IEmlurbService.NewAppVersionCallback newAppVersionCallback) {

    }

    @Override
    public User getCurrentUser() {
        return currentUser;
    }

    @Override
    public boolean hasAlreadyAuthenticated() {
        // Depends only on an in-memory user, so a new instance starts unauthenticated.
        return currentUser != null;
    }

    @Override
    public void refreshToken(Response.Listener listener, Response.ErrorListener errorListener) {
        // Hands back whatever user is current, which may be null; no login is repeated.
        listener.onResponse(getCurrentUser());
    }

    @Override
    public void doLogout() {
        currentUser = null;
    }

    @Override
    public void getVehicleStatus(final Vehicle vehicle, Response.Listener listener, Response.ErrorListener errorListener) {
        Vehicle mockVehicle = new Vehicle();
        mockVehicle.setPlate(vehicle.getPlate());
        mockVehicle.setCompany("Transporter Company as a long long line trying to fit in the available space");
        mockVehicle.setStatus("Em servi\u00e7o");
        listener.onResponse(mockVehicle);
    }

    @Override
    public void checkBucketValidation(Bucket bucket, Response.Listener listener, Response.ErrorListener errorListener) {
        // Sets the bucket's status before replying; the networked service leaves the bucket
        // unchanged.
        bucket.setStatus("Regular");
        listener.onResponse("Situac\u0327a\u0303o da cac\u0327amba OK");
    }

    @Override
    public void registerFiscalization(FiscalizationRecord record, Response.Listener listener, Response.ErrorListener errorListener) {
        listener.onResponse(null);
    }

    @Override
    public void cancelAllRequests() {

    }

    @Override
    public String getNewAppVersionUrl() {
        return null;
    }

    @Override
    public boolean hasAppUpdate() {
        return false;
    }

    @Override
    public void setHasAppUpdate(boolean hasAppUpdate) {

    }
}
