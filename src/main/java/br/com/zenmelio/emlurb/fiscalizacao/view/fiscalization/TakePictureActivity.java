/*
 * Activity with no layout that starts the system camera once and turns the Bitmap returned in the
 * "data" extra into a JPEG under getFilesDir(). Every path through onActivityResult sets a result
 * and finishes.
 */
package br.com.zenmelio.emlurb.fiscalizacao.view.fiscalization;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import br.com.zenmelio.emlurb.fiscalizacao.util.LogWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the camera and writes the picture it returns as a JPEG in the app's files. Its path comes
 * back under "extra_photo" with RESULT_OK; a cancelled camera gives RESULT_CANCELED.
 */
public class TakePictureActivity extends Activity {
    private static final String TAG = TakePictureActivity.class.getCanonicalName();

    private static final int CAMERA_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; a recreated activity (for example after rotation) keeps waiting
        // for the request already made instead of opening the camera twice.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result, a missing Intent or a missing "data" extra are all treated alike as a
        // cancel.
        Bitmap picture = resultCode == RESULT_OK && data != null && data.getExtras() != null
                ? (Bitmap) data.getExtras().get("data") : null;
        if (picture == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // The current milliseconds in the name give each picture its own file.
        File photo = new File(getFilesDir(), "photo_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // JPEG at quality 90 on a scale of 0 to 100.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // The path is returned only after compress has written to the open stream.
            setResult(RESULT_OK, new Intent().putExtra("extra_photo", photo.getAbsolutePath()));
        } catch (IOException e) {
            LogWrapper.e(TAG, "Unable to write the photo: " + e.getMessage());
            // A failed write is reported to the caller the same way as a cancelled camera.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
