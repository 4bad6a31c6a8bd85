/*
 * Declares the contract shared by the networked and canned implementations: login state, plus
 * vehicle, bucket and inspection calls that answer through Volley listeners. It also declares an
 * app-update check that signals through NewAppVersionCallback.
 */
package br.com.zenmelio.emlurb.fiscalizacao.service;

import br.com.zenmelio.emlurb.fiscalizacao.model.Bucket;
import br.com.zenmelio.emlurb.fiscalizacao.model.FiscalizationRecord;
import br.com.zenmelio.emlurb.fiscalizacao.model.User;
import br.com.zenmelio.emlurb.fiscalizacao.model.Vehicle;

import com.android.volley.Response;

public interface IEmlurbService {
    interface NewAppVersionCallback {
        /**
         * Takes no arguments; read getNewAppVersionUrl and hasAppUpdate afterwards to learn the
         * outcome.
         */
        void onNewAppVersion();
    }

    /**
     * Both implementations pass the listener either a User or null.
     */
    void doLogin(String username, String password, Response.Listener listener, Response.ErrorListener errorListener);

    User getCurrentUser();

    boolean hasAlreadyAuthenticated();

    void refreshToken(Response.Listener listener, Response.ErrorListener errorListener);

    void doLogout();

    void getVehicleStatus(Vehicle vehicle, Response.Listener listener, Response.ErrorListener errorListener);

    void checkBucketValidation(Bucket bucket, Response.Listener listener, Response.ErrorListener errorListener);

    void registerFiscalization(FiscalizationRecord record, Response.Listener listener, Response.ErrorListener errorListener);

    /**
     * The mock does nothing; the networked service drops its queued requests.
     */
    void cancelAllRequests();

    void checkForNewVersion(String appVersion, NewAppVersionCallback newAppVersionCallback);

    String getNewAppVersionUrl();

    boolean hasAppUpdate();

    void setHasAppUpdate(boolean hasAppUpdate);
}
