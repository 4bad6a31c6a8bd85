package br.com.zenmelio.emlurb.fiscalizacao.util;

/**
 * Compile-time switches: all mocking is off and logcat output is on. The service mocking switch
 * is read when ServiceFactory first creates the service, so a test can set it.
 */
public class BuildSettings {

    public static boolean IS_EMLURB_SERVICE_MOCKING = false;
    public static final boolean IS_NFC_TAG_READ_MOCKING = false;
    public static final boolean IS_PHOTO_DATA_MOCKING = false;
    public static final boolean IS_LOGCAT_ENABLED = true;
}
