// Stand-in for the simple-crop-image library's crop activity (the library is not served).
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the image at the "image-path" extra to the largest centred rectangle of ratio
 * "aspectX":"aspectY" (the whole image without them), writes it back to the same path as JPEG
 * and returns RESULT_OK with "image-path". No user interaction: the work is done in onCreate.
 */
public class CropImage extends Activity {
    private static final String TAG = "CropImage";
    public static final String IMAGE_PATH = "image-path";
    private static final int JPEG_QUALITY = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String path = intent.getStringExtra(IMAGE_PATH);
        // Only the path and aspect extras are read in this stub; the library's crop activity also
        // honours extras such as outputX, outputY and scale.
        int aspectX = intent.getIntExtra("aspectX", 0);
        int aspectY = intent.getIntExtra("aspectY", 0);

        Bitmap source = path == null ? null : BitmapFactory.decodeFile(path);
        if (source == null) {
            Log.e(TAG, "Could not decode " + path);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        int width = source.getWidth();
        int height = source.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) {
                width = (int) ((long) height * aspectX / aspectY);
            } else {
                height = (int) ((long) width * aspectY / aspectX);
            }
        }
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                (source.getHeight() - height) / 2, width, height);

        try (FileOutputStream out = new FileOutputStream(path)) {
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("JPEG compression failed");
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not write " + path, e);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        Intent result = new Intent();
        result.putExtra(IMAGE_PATH, path);
        setResult(RESULT_OK, result);
        finish();
    }
}
