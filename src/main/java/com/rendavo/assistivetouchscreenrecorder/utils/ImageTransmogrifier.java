/*
 * Receives the frames a screenshot's virtual display draws. The constructor sizes an ImageReader
 * to the real screen size and registers this object as its listener on the owner's handler.
 * getSurface hands that reader's surface out as the drawing target. Each frame is copied into a
 * reusable bitmap, cropped to the screen size, compressed to PNG and passed to
 * owner.saveScreenshot.
 */
package com.rendavo.assistivetouchscreenrecorder.utils;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.Image;
import android.media.ImageReader;
import android.view.Display;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The surface a screenshot's virtual display draws into. Each frame that arrives is turned into
 * PNG bytes and handed to the owner's saveScreenshot.
 */
public class ImageTransmogrifier implements ImageReader.OnImageAvailableListener {
    private final int width;
    private final int height;
    private final ImageReader imageReader;
    private final ScreenshotUtils owner;
    private Bitmap latestBitmap = null;

    ImageTransmogrifier(ScreenshotUtils owner) {
        this.owner = owner;

        Display display = owner.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        width = size.x;
        height = size.y;

        // Two images at most can be held at once. Each acquired image is closed right after its
        // pixels are copied, which frees the slot for the next frame.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        // Callbacks run on the owner's handler thread, so the bitmap field is only touched from
        // that thread.
        imageReader.setOnImageAvailableListener(this, owner.getHandler());
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // acquireNextImage returns null when no new frame is waiting, so a spurious callback does
        // nothing.
        final Image image = reader.acquireNextImage();
        if (image == null) {
            return;
        }
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // Rows may be padded past the visible width: the bitmap takes the padded width, then the
        // visible part is cut out.
        int rowPadding = rowStride - pixelStride * width;
        // Example: width 1080, pixelStride 4 (RGBA_8888), rowStride 4352 gives rowPadding 4352 −
        // 4320 = 32 bytes and bitmapWidth 1080 + 8 = 1088 pixels.
        int bitmapWidth = width + rowPadding / pixelStride;

        // The bitmap is reused across frames and rebuilt, with the old one recycled, only when the
        // padded size changes.
        if (latestBitmap == null || latestBitmap.getWidth() != bitmapWidth || latestBitmap.getHeight() != height) {
            if (latestBitmap != null) {
                latestBitmap.recycle();
            }
            latestBitmap = Bitmap.createBitmap(bitmapWidth, height, Bitmap.Config.ARGB_8888);
        }
        // copyPixelsFromBuffer copies the bytes in the buffer's layout. The bitmap's padded width
        // is what makes its rows line up with the image's padded rows.
        latestBitmap.copyPixelsFromBuffer(buffer);
        // The image is closed before the slow crop and compression, so the reader can accept the
        // next frame meanwhile.
        image.close();

        // This drops the padding columns on the right, leaving exactly width by height pixels.
        Bitmap cropped = Bitmap.createBitmap(latestBitmap, 0, 0, width, height);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        cropped.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] newPng = baos.toByteArray();
        owner.saveScreenshot(newPng);
    }

    Surface getSurface() {
        return imageReader.getSurface();
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
