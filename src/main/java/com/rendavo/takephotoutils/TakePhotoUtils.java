/*
 * Lets an Activity take a photo with the camera app or pick images from the gallery, and reports
 * the decoded result through a TakePhotoCallback. showChooser opens a dialog, the chosen item runs
 * a permission check, and a missing permission is requested; onRequestPermissionsResult then
 * resumes the flow. Camera and gallery are both launched with the same request code, and
 * onActivityResult resolves the file path, decodes it, may scale, rotate and re-encode it, and
 * calls the callback. The host Activity must forward both of its result methods to this object,
 * and the result state lives in instance fields across that round trip, so one instance serves one
 * request at a time.
 */
package com.rendavo.takephotoutils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Helper class to take a Photo or choose one from the Gallery, and optionally
 * resize it.
 *
 */
public class TakePhotoUtils {

    /**
     * Used for the dialog, permission checks and requests, launching the camera or gallery, and
     * content resolver queries.
     */
    private Activity activity;
    private TakePhotoCallback callback;
    /**
     * Shared by camera and gallery launches; onActivityResult tells them apart by isCameraCapture,
     * not by this code.
     */
    private final int PICK_IMAGE_ID = 111;
    /**
     * These three request codes are matched in onRequestPermissionsResult to decide what to open
     * once a permission is granted.
     */
    private final int PICK_IMAGE_PERMISSIONS = 110;
    private final int CAMERA_PERMISSIONS = 112;
    private final int WRITE_IMAGE_PERMISSIONS = 113;

    /**
     * Post-processing options, read only when compressImage is true; with compressImage false,
     * onActivityResult skips scaling, rotation and re-encoding. resetState puts these back to
     * their defaults after a compressed result.
     */
    private boolean fixOrientation = false;
    private int targetWidth = 0;
    private int targetHeight = 0;
    private int maxDimension = 0;
    /**
     * JPEG quality from 0 to 100, passed to Bitmap.compress.
     */
    private int quality = 100;
    private boolean compressImage = false;
    private boolean allowMultiple = false;
    /**
     * Working state for the current result, overwritten step by step in onActivityResult and
     * handed to onPhotoReady.
     */
    private Bitmap bitmap = null;
    private String imagePath = "";
    private int imageWidth;
    private int imageHeight;
    private long lastModified = 0;

    /**
     * Written by createImageFile before the camera starts and read back when the result arrives;
     * createResizedFile overwrites it with the re-encoded file's path.
     */
    private String capturePath;
    private boolean isCameraCapture;

    /**
     * FileProvider authority used for the camera output URI; it has to match a provider that
     * covers the app's external Pictures directory, or getUriForFile throws.
     */
    private final String authority;

    public TakePhotoUtils(Activity activity, String authority) {
        this.activity = activity;
        this.authority = authority;
    }

    /**
     * Opens the gallery once read permission is granted
     */
    private void pickImageWithPermission() {
        // When permission is missing, a request is issued and nothing opens here; openGallery runs
        // later from onRequestPermissionsResult.
        if (checkReadPermission()) { openGallery(); }
    }


    private void takePhotoWithPermission() {
        // As with the gallery, the camera opens at once only when permission is already held.
        if (checkCameraPermission()) { openCamera(); }
    }

    /**
     * Reads the EXIF orientation of imagePath and rotates bitmap to match. Only 90, 180 and 270
     * degree tags give an angle; any other value still makes a copy with angle 0. createBitmap
     * uses imageWidth and imageHeight, so they must equal the bitmap's current size. A failure in
     * parsing or in createBitmap is swallowed and leaves bitmap and the dimensions as they were.
     */
    private void rotateBitmapByExif() {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(imagePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (exif != null) {
            try {
                String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                // A missing tag counts as normal; a non-numeric tag throws NumberFormatException,
                // caught below.
                int orientation = orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;

                int rotationAngle = 0;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                    rotationAngle = 90;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                    rotationAngle = 180;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                    rotationAngle = 270;

                Matrix matrix = new Matrix();
                // createBitmap with a matrix sizes the output to the turned rectangle, so a
                // 4000x3000 bitmap turned by 90 degrees comes out 3000x4000.
                matrix.setRotate(rotationAngle, (float) imageWidth / 2,
                        (float) imageHeight / 2);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, imageWidth, imageHeight, matrix,
                        true);

                // swap dimension, only when the bitmap was turned a quarter
                if (rotationAngle == 90 || rotationAngle == 270) {
                    int t = imageWidth;
                    imageWidth = imageHeight;
                    imageHeight = t;
                }
            } catch (Exception e) {}
        }
    }

    private void openGallery() {
        isCameraCapture = false;
        Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickImageIntent.setType("image/*");
        if (allowMultiple) {
            // With multiple selection allowed, the picker can return its items in ClipData, which
            // onActivityResult handles as the multiple branch.
            pickImageIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // (activity/fragment) see onActivityResult
        activity.startActivityForResult(pickImageIntent, PICK_IMAGE_ID);
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File image = File.createTempFile(imageFileName,".jpg", activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        // Kept because the camera writes to this file, and onActivityResult takes the path from
        // here rather than from the result intent.
        capturePath = image.getAbsolutePath();
        return image;
    }
    private File createResizedFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyy`yMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The path stored in capturePath here is copied into imagePath by onActivityResult, so the
        // callback reports the re-encoded file.
        File image = File.createTempFile(imageFileName + "resize", ".jpg", storageDir);
        capturePath = image.getAbsolutePath();
        return image;
    }

    private void decodeImage() {
        // The first pass with inJustDecodeBounds reads only the header to fill outWidth and
        // outHeight; the second decodes the pixels. The sizes are as stored, before any EXIF
        // rotation, and an undecodable file leaves bitmap null.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        bitmap = BitmapFactory.decodeFile(imagePath);
        imageHeight = options.outHeight;
        imageWidth =  options.outWidth;
    }

    /**
     * Makes the reported width and height match how the photo appears after its EXIF rotation,
     * without touching bitmap: with a 90 or 270 degree tag, 4000x3000 is reported as 3000x4000.
     * Any failure sets both to 0.
     */
    private void swapDimensionsByExif() {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(imagePath);
            String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            int orientation = orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;
            if(orientation == ExifInterface.ORIENTATION_ROTATE_90)
            {
                int temp = imageWidth;
                imageWidth = imageHeight;
                imageHeight = temp;
            }
            if(orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                int temp = imageWidth;
                imageWidth = imageHeight;
                imageHeight = temp;
            }
        } catch (Exception e) {
            imageWidth = 0;
            imageHeight = 0;
        }
    }

    private void openCamera() {
        isCameraCapture = true;
        // If no app handles the capture intent, or the file cannot be created, nothing is launched
        // and no callback is made.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ignored) {}

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Handing the camera app a content URI for the file makes it write the full-size
                // photo there instead of returning it in the result intent.
                Uri photoURI = FileProvider.getUriForFile(activity,authority, photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                activity.startActivityForResult(takePictureIntent, PICK_IMAGE_ID);
            }
        }
    }

    private boolean checkCameraPermission() {
        // Runtime permissions start at API 23; requestPermissions is asynchronous, so false is
        // returned at once and the answer arrives in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }

            activity.requestPermissions(new String[]{
                    Manifest.permission.CAMERA
            }, CAMERA_PERMISSIONS);
            return false;
        }
        // Below API 23 always returns true
        // GRANTED by default
        return true;
    }

    private boolean checkReadPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 33 images need READ_MEDIA_IMAGES instead of READ_EXTERNAL_STORAGE; both
            // requests use PICK_IMAGE_PERMISSIONS, so one handler covers either.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    activity.requestPermissions(new String[]{
                            Manifest.permission.READ_MEDIA_IMAGES
                    }, PICK_IMAGE_PERMISSIONS);
                    return false;
                }
            } else {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    activity.requestPermissions(new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    }, PICK_IMAGE_PERMISSIONS);
                    return false;
                }
            }
        }
        // Below API 23 always returns true
        // GRANTED by default
        return true;
    }

    private boolean checkWritePermission() {
        // Checked only on API 23 to 32; from API 33 on this returns true without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }

            activity.requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, WRITE_IMAGE_PERMISSIONS);
            return false;
        }
        // Below API 23 always returns true
        // GRANTED by default
        return true;
    }

    /**
     * Choose between take a Photo or pick from Gallery an Image
     *
     * @param takePhoto  set a custom message for the item (if null is provided
     *                   R.string.takePhotoLabel is set as default)
     * @param gallery set a custom message for the item (if null is provided
     *                   R.string.chooseFromGalleryLabel is set as default)
     * @param cancel     set a custom message for the item (if null is provided
     *                   R.string.cancelLabel is set as default)
     */
    public TakePhotoUtils showChooser(String takePhoto, String gallery, String cancel) {


        AlertDialog.Builder myAlertBuilder = new AlertDialog.Builder(activity);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_singlechoice);

        // A null or empty label falls back to the library's string resource.
        if (takePhoto == null || takePhoto.equals("")) {
            takePhoto = activity.getString(R.string.takePhotoLabel);
        }
        if (gallery == null || gallery.equals("")) {
            gallery = activity.getString(R.string.chooseFromGalleryLabel);
        }
        if (cancel == null || cancel.equals("")) {
            cancel = activity.getString(R.string.cancelLabel);
        }

        // The order of these adds sets the index that onItemSelected receives: 0 for the camera, 1
        // for the gallery.
        arrayAdapter.add(takePhoto);
        arrayAdapter.add(gallery);

        // Cancelling only dismisses the dialog; the callback is not told.
        myAlertBuilder.setNegativeButton(cancel, (dialog, which) -> dismissDialog(dialog, which));

        myAlertBuilder.setAdapter(arrayAdapter, (dialog, which) -> onItemSelected(dialog, which));

        myAlertBuilder.show();
        // Returns this so calls can be chained.
        return this;
    }

    // Reset properties
    private void resetState() {
        // quality, allowMultiple and the decoded result fields keep their values; this runs only
        // after a compressed result.
        fixOrientation = false;
        targetWidth = 0;
        targetHeight = 0;
        maxDimension = 0;
        compressImage = false;
        imagePath = "";
    }

    private void deleteTempFile() {
        File oldFile = new File(imagePath);
        // For a camera capture imagePath is the capture file, so only the re-encoded copy remains
        // afterwards; the result of delete is not checked.
        if (oldFile.exists()) { oldFile.delete(); }
    }

    /**
     * Scales so the longer side equals maxDimension while keeping the aspect ratio; an image
     * within the limit is left alone. Example: 4000x3000 with limit 1000 gives scale 0.25, so
     * 1000x750; 3000x4000 takes the portrait branch, giving 750x1000; a 2000x2000 square goes
     * through the landscape path to 1000x1000.
     */
    private void scaleToMaxDimension() {
        if (imageHeight > maxDimension || imageWidth > maxDimension) {
            float scale = ((float) maxDimension / (imageHeight > imageWidth ? imageHeight : imageWidth));
            int finalHeight = (int) (imageHeight * scale);
            int finalWidth = maxDimension;

            // Portrait: the height is bound to the limit
            if (imageHeight > imageWidth) {
                finalWidth = (int) (((float) maxDimension / imageHeight) * imageWidth);
                finalHeight = maxDimension;
            }

            imageHeight = finalHeight;
            imageWidth = finalWidth;
            bitmap = Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true);
        }
    }

    private void scaleToTargetSize() {
        // Stretches to exactly the target size without keeping the aspect ratio, so 4000x3000 to
        // 800x800 distorts the image.
        bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        imageWidth = targetWidth;
        imageHeight = targetHeight;
    }

    private void  resolveImagePath(String path, Uri imageUri) {
        // A given path, as for a camera capture, is used as is; otherwise the URI is turned into a
        // path by Utils.getPathFromUri.
        if (path == null) {
            imagePath = Utils.getPathFromUri(activity, imageUri);
        }
        else {
            imagePath = path;
        }
    }

    /**
     * Handle the image after the camera or gallery Activity Result
     *
     * @param requestCode  the request code set on onActivityResult()
     * @param resultCode   the result code set on onActivityResult()
     * @param data         the returned intent
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera or gallery activity falls outside this check, so no callback is made
        // for it.
        if (resultCode == Activity.RESULT_OK && requestCode == PICK_IMAGE_ID) {
            Uri imageUri = null;
            if (isCameraCapture) {
                // For a camera capture imageUri stays null, so onPhotoReady receives a null URI.
                resolveImagePath(capturePath, null);
            }
            else {
                // Items in ClipData take the multiple branch, which returns before decoding, so no
                // bitmap is made for them.
                if (data.getClipData() != null) {
                    ClipData clipData = data.getClipData();

                    ArrayList<Uri> imageUris = new ArrayList<>();
                    List<String> imagePaths = new ArrayList<>();
                    List<Long> lastModifieds = new ArrayList<>();

                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        try {
                            ClipData.Item item = clipData.getItemAt(i);
                            Uri uri = item.getUri();
                            imageUris.add(uri);

                            // The DATA column holds a file path; a query that returns no cursor or
                            // no row throws here and is handled in the catch below.
                            String[] projection = {MediaStore.MediaColumns.DATA, DocumentsContract.Document.COLUMN_LAST_MODIFIED};
                            Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
                            cursor.moveToFirst();

                            int columnIndex = cursor.getColumnIndex(projection[0]);
                            int lastModifiedIndex = cursor.getColumnIndex(projection[1]);
                            String imageFilePath = cursor.getString(columnIndex);
                            imagePaths.add(imageFilePath);
                            String lastModifiedString = cursor.getString(lastModifiedIndex);
                            long lastModified = 0;
                            if (!TextUtils.isEmpty(lastModifiedString)) {
                                lastModified = Long.valueOf(lastModifiedString);
                            }

                            lastModifieds.add(lastModified);
                            cursor.close();
                        } catch (Exception e) {
                            // When the lookup fails, the path is resolved as for a single pick
                            // and 0 is recorded as that item's time.
                            if (imagePaths.size() < imageUris.size()) {
                                // The size check keeps a path from being added twice when the
                                // failure came after this item's path was already recorded.
                                imagePaths.add(Utils.getPathFromUri(activity, imageUris.get(imagePaths.size())));
                            }
                            lastModifieds.add(0l);
                        }
                    }

                    // The three lists are passed in the order the picker returned the items.
                    callback.onMultipleSelected(imagePaths, imageUris, lastModifieds);
                    return;
                } else if (data.getData() != null) {
                    imageUri = data.getData();

                    try {
                        // Only the modification time is queried here; the path is resolved
                        // separately through resolveImagePath.
                        String[] projection = {DocumentsContract.Document.COLUMN_LAST_MODIFIED};
                        Cursor cursor = activity.getContentResolver().query(imageUri, projection, null, null, null);
                        cursor.moveToFirst();

                        int lastModifiedIndex = cursor.getColumnIndex(projection[0]);
                        String lastModifiedString = cursor.getString(lastModifiedIndex);
                        lastModified = 0;
                        if (!TextUtils.isEmpty(lastModifiedString)) {
                            lastModified = Long.parseLong(lastModifiedString);
                        }
                        cursor.close();
                    } catch (Exception e) {
                        lastModified = 0;
                    }
                    if (imageUri != null) {
                        resolveImagePath(null, imageUri);
                    }
                }
            }
            // Runs for both a camera capture and a single gallery pick, reading whatever imagePath
            // now holds.
            decodeImage();

            // post processing
            if (compressImage) {
                // Only the compression path cancels on an undecodable image; otherwise
                // onPhotoReady receives whatever decodeImage produced.
                if (bitmap == null) {
                    if (callback != null) {
                        callback.onCancel();
                    }
                    return;
                }

                // maxDimension takes precedence; the target size is used only when it is unset and
                // both target values are non-zero.
                if (maxDimension != 0) {
                    scaleToMaxDimension();
                }
                else if (targetWidth != 0 && targetHeight != 0) {
                    scaleToTargetSize();
                }

                // Rotate the Bitmap according to EXIF info
                if (fixOrientation) {
                    // Rotation runs after scaling, so rotateBitmapByExif works from the already
                    // scaled dimensions.
                    rotateBitmapByExif();
                }

                // Remove the old file
                if (isCameraCapture) {
                    // Only camera captures are deleted; a picked gallery file is left in place.
                    deleteTempFile();
                }

                File file = null;
                try {
                    file = createResizedFile();
                    // From here on imagePath names the new file, which is the path the callback
                    // receives.
                    imagePath = capturePath;
                }
                catch (IOException e) {
                    if (callback != null) {
                        callback.onCancel();
                    }
                    e.printStackTrace();
                    return;
                }

                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    // Bitmap.compress writes no EXIF orientation, so after re-encoding, the
                    // swapDimensionsByExif call below finds no rotation in the new file.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onCancel();
                    }
                    return;
                }
            }

            // Without compression, imagePath is still the original file, so its EXIF tag decides
            // whether the reported sizes are swapped.
            swapDimensionsByExif();

            // callback
            if (callback != null) {
                callback.onPhotoReady(imagePath, bitmap, imageWidth, imageHeight, imageUri, lastModified);
            }

            if (compressImage) {
                resetState();
            }
        }
    }

    /**
     * Handle the Permission Request result => open the Gallery or the Camera
     *
     * @param requestCode  the request code set on onRequestPermissionsResult()
     * @param permissions  NOT USED - the requested permissions
     * @param grantResults the grant results set on onRequestPermissionsResult()
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request asks for one permission, so only the first grant result is read; a denial
        // opens nothing and makes no callback.
        switch (requestCode) {
            case PICK_IMAGE_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { openGallery(); }
                break;
            case CAMERA_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A granted camera permission leads on to the write check, which may issue a
                    // second request; its answer opens the camera under WRITE_IMAGE_PERMISSIONS.
                    if (checkWritePermission()) {
                        openCamera();
                    }
                }
                break;
            case WRITE_IMAGE_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                }
                break;
        }
    }

    public void setCallback(TakePhotoCallback callback) {
        // Set this before any result arrives; the result paths read it when they deliver.
        this.callback = callback;
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onItemSelected(DialogInterface dialog, int which) {
        // Index 0 is the camera item; any other index opens the gallery.
        if (which == 0) {
            takePhotoWithPermission();
        }
        else { pickImageWithPermission(); }
    }
}
