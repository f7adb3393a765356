package com.rendavo.takephotoutils;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives results from TakePhotoUtils.onActivityResult. A gallery pick with several images goes
 * to onMultipleSelected; any other accepted result goes to onPhotoReady, after optional
 * compression.
 */
public interface TakePhotoCallback {

    /**
     * Called when the image is ready
     *
     * @param imagePath the path of photo selected
     * @param bitmap    the decoded photo
     * @param width     the photo width
     * @param height    the photo height
     */
    void onPhotoReady(String imagePath, Bitmap bitmap, int width, int height, Uri uri, long lastModified);

    /**
     * Called when multiple images were selected
     *
     * @param imagePaths the paths of photos selected
     * @param uris       the Uri location of photos selected
     * @param lastModifieds     the lastModified date of photos selected
     */
    void onMultipleSelected(List<String> imagePaths, ArrayList<Uri> uris, List<Long> lastModifieds);

    /**
     * Called when the selected photo could not be processed
     */
    void onCancel();
}
