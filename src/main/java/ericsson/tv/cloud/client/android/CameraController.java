/*
 * Lets the user pick a profile picture from the camera or the gallery, crops it to a square and
 * hands it to the web page as a Base64 JPEG through a JavaScript callback. selectImage shows the
 * choice dialog, checks the storage permission and starts the camera or gallery activity. The
 * results come back through onActivityResult, which sends camera and gallery images into the crop
 * activity and, after cropping, passes the file to sendPicture. chooser remembers the last choice
 * for continueDisplay, and the permission text fields feed displayPermissionError. subscribeEvent
 * must register a callback before sendPicture runs, or the encoded image is dropped.
 */
package ericsson.tv.cloud.client.android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class CameraController implements IBridgeAdapter {
    private final IAdapterCallback adapterCallback;
    /**
     * Request codes given to startActivityForResult and matched again in onActivityResult to tell
     * camera, gallery and crop results apart.
     */
    static final int CAMERA_MODULE_PERMISSION_ID = 2000;
    static final int REQUEST_CAMERA = 1000;
    static final int SELECT_FILE = 1001;
    static final int CROP_ACTION = 1002;
    /**
     * Set by createImageFile and read when the camera result arrives, because the camera writes to
     * that file rather than returning data.
     */
    private String profilePicPath;
    private MainActivity activity;
    private static final String TAG = "CameraController";

    // Target size and JPEG quality of the profile picture
    private static final int TARGET_HEIGHT = 400;
    private static final int TARGET_WIDTH = 400;
    private static final int TARGET_QUALITY = 30;

    /**
     * Holds REQUEST_CAMERA or SELECT_FILE once a dialog item is tapped; it stays 0 until then.
     */
    private int chooser;
    /**
     * Name of the page's JavaScript function; null until subscribeEvent registers it, and while
     * null no picture is sent.
     */
    private String onProfilePicReceivedCallback = null;
    /**
     * These start empty and are filled by selectImage only when the permission check fails.
     */
    private String permissionTitle = "";
    private String permissionText = "";
    private String permissionOk = "";

    CameraController(MainActivity mainActivity, IAdapterCallback adapterCallback) {
        this.activity = mainActivity;
        this.adapterCallback = adapterCallback;
    }

    /**
     * Starts the last chosen source again; with chooser still 0, or any other value, it does
     * nothing.
     */
    void continueDisplay() {
        if (chooser == REQUEST_CAMERA)
            cameraIntent();
        else if (chooser == SELECT_FILE)
            galleryIntent();
    }

    /**
     * Shows nothing when any text is null, which can only come from null arguments passed to
     * selectImage.
     */
    void displayPermissionError () {
        if (permissionTitle == null || permissionText == null || permissionOk == null)
            return;

        new AlertDialog.Builder(activity)
            .setTitle(permissionTitle)
            .setMessage(permissionText)
            .setCancelable(true)
            .setPositiveButton(permissionOk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .show();
    }

    /**
     * The tapped item is matched by text, not by index, so if two of the texts are equal the
     * earlier branch wins.
     */
    void selectImage(String selectText, String takePhotoText, String  chooseFileText, String cancelText, String noPermissionCameraTitle, String noPermissionCameraText, String noPermissionGalleryTitle, String noPermissionGalleryText, String noPermissionOk) {
        CharSequence[] items = {takePhotoText, chooseFileText, cancelText};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(selectText);
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Checked for every item, including cancel, and the camera path uses this same
                // storage permission.
                boolean res = activity.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, CAMERA_MODULE_PERMISSION_ID);
                if (items[item].equals(takePhotoText)) {
                    chooser = REQUEST_CAMERA;
                    if (res)
                        cameraIntent();
                    else {
                        // Only the texts are stored here; no dialog is shown at this point.
                        permissionTitle = noPermissionCameraTitle;
                        permissionText = noPermissionCameraText;
                        permissionOk = noPermissionOk;
                    }
                } else if (items[item].equals(chooseFileText)) {
                    chooser = SELECT_FILE;
                    if (res)
                        galleryIntent();
                    else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        permissionTitle = noPermissionGalleryTitle;
                        permissionText = noPermissionGalleryText;
                        permissionOk = noPermissionOk;
                    }
                } else if (items[item].equals(cancelText)) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so the flow just ends.
        if (resultCode == activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                cropPicture(profilePicPath);
            } else if (requestCode == SELECT_FILE) {
                // The gallery returns a content URI, which is copied into a local file because the
                // crop activity takes a file path.
                Uri uri = data.getData();
                ParcelFileDescriptor parcelFileDescriptor;

                try {
                    parcelFileDescriptor = activity.getContentResolver().openFileDescriptor(uri, "r");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                }

                if (parcelFileDescriptor != null) {
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    File cropSrc;

                    try {
                        // This also overwrites profilePicPath, which is harmless here since the
                        // camera branch is not taken.
                        cropSrc = createImageFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The descriptor is closed here because the finally block below is not
                        // reached on this path.
                        try {
                            parcelFileDescriptor.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        return;
                    }

                    if (cropSrc != null) {
                        FileInputStream fis = null;
                        FileOutputStream fos = null;
                        try {
                            fis = new FileInputStream(fileDescriptor);
                            fos = new FileOutputStream(cropSrc);
                            createCropFile(fis, fos);
                            cropPicture(cropSrc.getAbsolutePath());
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (fis != null) {
                                try {
                                    fis.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                parcelFileDescriptor.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else if (requestCode == CROP_ACTION) {
                // The crop activity gives back the cropped file's path under the same "image-path"
                // key used to start it.
                sendPicture(data.getStringExtra("image-path"));
            }
        }
    }

    @Override
    public void subscribeEvent(String type, String callback) {
        // Other event types are ignored, and a later call replaces the earlier callback.
        if (type.equals("onProfilePicReceived")) {
            onProfilePicReceivedCallback = callback;
        }
    }

    /**
     * aspectX and aspectY of 1 ask for a square crop; if the activity can't start, the error is
     * only printed.
     */
    private void cropPicture (String src) {
        Intent intent = new Intent(activity, CropImage.class);
        intent.putExtra("image-path", src);
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        try {
            activity.startActivityForResult(intent, CROP_ACTION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendPicture (String src) {
        Bitmap bitmap = BitmapFactory.decodeFile(src);
        if (bitmap == null) {
            Log.e(TAG, "Bitmap returned from crop library is not able to be decoded.");
            return;
        }

        // Only the width is checked: 800x800 becomes 400x400, but 300x900 is sent at full size.
        if (bitmap.getWidth() > TARGET_WIDTH) {
            bitmap = Bitmap.createScaledBitmap(bitmap, TARGET_WIDTH, TARGET_HEIGHT, true);
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        try {
            // NO_WRAP keeps the Base64 text on one line, and Base64 has no quote characters, so it
            // fits inside the single-quoted argument built below.
            if (bitmap.compress(format, TARGET_QUALITY, stream)) {
                byte[] byte_arr = stream.toByteArray();
                String imageStr = new String(Base64.encode(byte_arr, Base64.NO_WRAP));
                Log.v(TAG, "Bitmap length is " + imageStr.length());
                if (onProfilePicReceivedCallback != null) {
                    // For a callback named onPic the string is onPic('...data...'), handed to the
                    // adapter callback to run.
                    String jsCallback = onProfilePicReceivedCallback + "(\'" + imageStr + "\')";
                    adapterCallback.onBridgeCommunicationCallback(jsCallback);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cameraIntent()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photoFile;
        try {
            photoFile = createImageFile();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        if (photoFile != null) {
            // The authority is the package name plus ".provider" and has to match the FileProvider
            // set up for the app, or getUriForFile throws.
            Uri photoUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            try {
                activity.startActivityForResult(intent, REQUEST_CAMERA);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void galleryIntent()
    {
        // Accepts any image MIME type and wraps the request in a chooser titled "Select File".
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        try {
            activity.startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // createTempFile adds a random part after this prefix, so two files made in the same
        // second still get different names.
        String imageFileName = "JPEG_" + timeStamp +
                "_";
        File storageDir = activity.getExternalFilesDir(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path so the camera result can be cropped
        profilePicPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; the caller opens and closes both streams.
     */
    private void createCropFile(FileInputStream fis, FileOutputStream fos) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        while ((len = fis.read(buf)) != -1) {
            fos.write(buf, 0, len);
        }
    }
}
