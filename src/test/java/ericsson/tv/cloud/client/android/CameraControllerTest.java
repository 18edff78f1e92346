/*
 * Drives MainActivity through the Start and Host helpers. Start.bridge sends a bridge URL as the
 * page would, and Host.event feeds a dialog choice, a permission grant, an activity result or a
 * pending-task run, then returns what was printed. Each test first registers picCb as the callback
 * for onProfilePicReceived, and then getProfilePicture opens a three-item dialog. Both the camera
 * path and the gallery path go through the CropImage activity and end with a 400x400 JPEG sent to
 * picCb as base64. A cancelled result or a missing file sends nothing.
 */
package ericsson.tv.cloud.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {

    /**
     * The dialog's title and its three item labels are taken from the query parameters.
     */
    private static final String PICK = "bridge://shell/getProfilePicture?commandId=2&title=Picture&camera=Camera"
            + "&gallery=Gallery&cancel=Cancel";

    @Test
    public void theTakenPhotoReachesThePageSquareAndSmall() throws Exception {
        MainActivity activity = Start.launch(null);
        Start.bridge(activity, "bridge://shell/onProfilePicReceived?commandId=1&callback=picCb");
        Start.bridge(activity, PICK);
        assertTrue(Host.screen(activity).contains("  dialog: Picture |  | items [Camera, Gallery, Cancel]\n"));
        // The app asks for the storage permission first.
        assertTrue(Host.event(activity, "dialog 0").contains("action=android.content.pm.action.REQUEST_PERMISSIONS"));
        Host.event(activity, "grant");

        // The camera writes its photo where it is asked to.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri's path starts with "/external_files"; stripping that prefix maps it into
        // the app's external files directory, where the photo is written.
        File photo = new File(activity.getExternalFilesDir(null), output.getPath().replaceFirst("^/external_files", ""));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 900x600 photo is not square, so the 400x400 result proves it was cropped square
            // and scaled down.
            Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // -1 is RESULT_OK; the camera's result starts the crop activity.
        assertTrue(Host.event(activity, "result " + camera.requestCode + " -1")
                .contains("  started: #Intent;component=com.tangerineglobal.start.tv/eu.janmuller.android.simplecropimage.CropImage;"));
        String sent = Host.event(activity, "run");
        // 13 is the length of "  js: picCb('", so the substring is just the base64 argument.
        String jpeg = sent.substring(sent.indexOf("  js: picCb('") + 13, sent.indexOf("')\n"));
        byte[] bytes = Base64.decode(jpeg, Base64.DEFAULT);
        Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(400, picture.getWidth());
        assertEquals(400, picture.getHeight());

        // No photo taken: nothing is sent.
        Start.bridge(activity, PICK);
        Host.event(activity, "dialog 0");
        // 0 is RESULT_CANCELED; an answer that only echoes the command shows that nothing was
        // started or sent.
        assertEquals("> result 1000 0\n", Host.event(activity, "result 1000 0"));
    }

    @Test
    public void aPictureFromTheGalleryIsCopiedCroppedAndSent() throws Exception {
        MainActivity activity = Start.launch(null);
        Start.bridge(activity, "bridge://shell/onProfilePicReceived?commandId=1&callback=picCb");
        Start.bridge(activity, PICK);
        Host.event(activity, "dialog 1");
        // The gallery also asks for the grant first and then opens an image chooser.
        assertTrue(Host.event(activity, "grant").contains("choosing #Intent;action=android.intent.action.GET_CONTENT;type=image/*;end"));
        File picked = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picked file is read through its descriptor, which is closed after the copy.
        String copied = Host.event(activity, "result 1001 -1 " + Uri.fromFile(picked));
        assertTrue(copied, copied.contains("simplecropimage.CropImage;"));
        String sent = Host.event(activity, "run");
        byte[] bytes = Base64.decode(sent.substring(sent.indexOf("  js: picCb('") + 13, sent.indexOf("')\n")), Base64.DEFAULT);
        // The 1200x800 PNG also ends at width 400 after cropping.
        assertEquals(400, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());

        // A picked file that is not there: nothing is cropped or sent.
        Start.bridge(activity, PICK);
        Host.event(activity, "dialog 1");
        String gone = "result 1001 -1 " + Uri.fromFile(new File(activity.getCacheDir(), "gone.png"));
        // For a file that does not exist, the answer only echoes the command, so no crop is
        // started and no script runs.
        assertEquals("> " + gone + "\n", Host.event(activity, gone));
    }
}
