/*
 * Creates one shared service on first use, a mock when BuildSettings.IS_EMLURB_SERVICE_MOCKING is
 * set, and returns that instance afterwards.
 */
package br.com.zenmelio.emlurb.fiscalizacao.service;

import android.content.Context;

import br.com.zenmelio.emlurb.fiscalizacao.util.BuildSettings;

public class ServiceFactory {

    private static IEmlurbService service;

    public static IEmlurbService getEmlurbService(Context context) {
        if (service != null) {
            return service;
        }

        service = BuildSettings.IS_EMLURB_SERVICE_MOCKING ? new EmlurbServiceMock() : new EmlurbService(context);

        return service;
    }
}
