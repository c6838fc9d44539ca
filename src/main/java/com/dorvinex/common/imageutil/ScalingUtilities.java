package com.dorvinex.common.imageutil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class ScalingUtilities {

    /**
     * Scales a bitmap to the requested destination dimensions using the
     * given scaling logic.
     *
     * @param bitmap Source Image
     * @param dstWidth Required width
     * @param dstHeight Required height
     * @param scalingLogic Logic to use to avoid image stretching
     * @param use16bit 16 bit or 32 bit image
     * @return Scaled bitmap
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int dstWidth, int dstHeight,
                                    ScalingLogic scalingLogic, boolean use16bit) {

        Rect srcRect = calcSourceRect(bitmap.getWidth(), bitmap.getHeight(), dstWidth, dstHeight,
                scalingLogic);

        Rect dstRect = calcDestRect(bitmap.getWidth(), bitmap.getHeight(), dstWidth, dstHeight,
                scalingLogic);

        // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha channel.
        Bitmap.Config config = use16bit ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;

        // The output size comes from the destination rectangle, so FIT can return a bitmap smaller
        // than requested.
        Bitmap scaledBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), config);
        Canvas canvas = new Canvas(scaledBitmap);
        // Bitmap filtering smooths the result when the source is scaled.
        canvas.drawBitmap(bitmap, srcRect, dstRect,
                new Paint(Paint.FILTER_BITMAP_FLAG));

        return scaledBitmap;
    }

    /**
     * ScalingLogic defines how scaling should be carried out if source and
     * destination image has different aspect ratio.
     *
     * CROP: Scales the image the minimum amount while making sure that at least
     * one of the two dimensions fit inside the requested destination area.
     * Parts of the source image will be cropped to realize this.
     *
     * FIT: Scales the image the minimum amount while making sure both
     * dimensions fit inside the requested destination area. The resulting
     * destination dimensions might be adjusted to a smaller size than
     * requested.
     */
    public static enum ScalingLogic {
        CROP, FIT
    }

    /**
     * Calculates the source rectangle for scaling a bitmap.
     *
     * @param srcWidth Width of source image
     * @param srcHeight Height of source image
     * @param dstWidth Width of destination area
     * @param dstHeight Height of destination area
     * @param scalingLogic Logic to use to avoid image stretching
     * @return Source rectangle, centered and cropped to the destination aspect ratio for CROP
     */
    public static Rect calcSourceRect(int srcWidth, int srcHeight,
                                         int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        if (scalingLogic == ScalingLogic.CROP) {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            // A wider source is cropped at both sides. With a 400x300 source and a 100x100 target,
            // the width is 300 and left is 50, giving (50, 0, 350, 300).
            if (srcAspect > dstAspect) {
                final int srcRectWidth = (int) (srcHeight * dstAspect);
                final int srcRectLeft = (srcWidth - srcRectWidth) / 2;
                return new Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth, srcHeight);
            } else {
                // A taller source or an equal aspect ratio is cropped at top and bottom around the
                // center.
                final int srcRectHeight = (int) (srcWidth / dstAspect);
                final int srcRectTop = (srcHeight - srcRectHeight) / 2;
                return new Rect(0, srcRectTop, srcWidth, srcRectTop + srcRectHeight);
            }
        } else {
            // FIT keeps the whole source; the aspect ratio is preserved by calcDestRect instead.
            return new Rect(0, 0, srcWidth, srcHeight);
        }
    }

    /**
     * Calculates the destination rectangle for scaling a bitmap.
     *
     * @param srcWidth Width of source image
     * @param srcHeight Height of source image
     * @param dstWidth Width of destination area
     * @param dstHeight Height of destination area
     * @param scalingLogic Logic to use to avoid image stretching
     * @return Destination rectangle
     */
    public static Rect calcDestRect(int srcWidth, int srcHeight,
                                       int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        if (scalingLogic == ScalingLogic.FIT) {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            // With a 400x300 source and a 200x200 target the result is (0, 0, 200, 150): the full
            // width and a reduced height.
            if (srcAspect > (float) dstWidth / (float) dstHeight) {
                return new Rect(0, 0, dstWidth, (int) (dstWidth / srcAspect));
            } else {
                return new Rect(0, 0, (int) (dstHeight * srcAspect), dstHeight);
            }
        } else {
            // CROP always fills the requested area, because the source rectangle already matches
            // its aspect ratio.
            return new Rect(0, 0, dstWidth, dstHeight);
        }
    }

    /**
     * Scales a bitmap to required max size in pixels
     * @param src Source image
     * @param reqSize Maximum size of the longer side
     * @param use16bit 16 bit or 32 bit image
     * @return Scaled bitmap
     */
    public static Bitmap scaleToSize(Bitmap src, int reqSize, boolean use16bit){
        // With 400x300 and reqSize 200 the result is 200x150. A square source takes the else
        // branch and gives reqSize x reqSize.
        float aspectRatio = (float) src.getWidth() / src.getHeight();
        int width, height;
        if(aspectRatio > 1){
            height = (int) (reqSize / aspectRatio);
            width = reqSize;
        }else{
            width = (int) (reqSize * aspectRatio);
            height = reqSize;
        }
        return scaleBitmap(src, width, height, ScalingLogic.FIT, use16bit);
    }
}
