package br.com.zenmelio.emlurb.fiscalizacao.service;

import android.content.Context;

/**
 * Lazily creates one shared IEmlurbService that every caller receives.
 */
public class ServiceFactory {

    private static IEmlurbService service;

    public static IEmlurbService getEmlurbService(Context context) {
        if (service != null) {
            return service;
        }

        service = new EmlurbService(context);

        return service;
    }
}
