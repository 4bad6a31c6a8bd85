package br.com.zenmelio.emlurb.fiscalizacao.view.nfc;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.os.Bundle;

/**
 * Receives the tags that the system dispatches and hands the tag id, as an upper-case hex
 * string, to the screen that is listening. It shows nothing and finishes at once.
 */
public class NfcTagHandlerActivity extends Activity {

    public interface NfcListeningCallback {
        void onTagFound(String message);
    }

    private static NfcListeningCallback listeningCallback;

    public static void startListening(NfcListeningCallback callback) {
        listeningCallback = callback;
    }

    public static void stopListening() {
        listeningCallback = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        byte[] id = getIntent().getByteArrayExtra(NfcAdapter.EXTRA_ID);
        String tag = null;
        if (id != null) {
            StringBuilder hex = new StringBuilder();
            for (byte b : id) {
                hex.append(String.format("%02X", b));
            }
            tag = hex.toString();
        }

        if (listeningCallback != null) {
            listeningCallback.onTagFound(tag);
        }
        finish();
    }
}
