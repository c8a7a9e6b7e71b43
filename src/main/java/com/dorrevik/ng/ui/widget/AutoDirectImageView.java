package com.dorrevik.ng.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Rotates bitmaps that are wider than tall by 90 degrees before showing them, unless
 * disableRotation was called.
 */
public class AutoDirectImageView extends NetworkImageView {
    private boolean mAutoRotate = true;
    /** The rotation under way; a newer bitmap cancels it, so its late result cannot replace that bitmap. */
    private AsyncTask<Bitmap, Void, Bitmap> mRotation;

    public AutoDirectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AutoDirectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoDirectImageView(Context context) {
        super(context);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A null bitmap is ignored, and the view keeps its current image.
        if(bm != null){
            if (mRotation != null) {
                mRotation.cancel(false);
            }
            // Rotation runs off the UI thread. onPostExecute hands the result to super, so a
            // bitmap left wide (out of memory) is shown as it is, not rotated again.
            if (mAutoRotate && bm.getHeight() < bm.getWidth()) {
                mRotation = new AsyncTask<Bitmap, Void, Bitmap>(){

                    @Override
                    protected Bitmap doInBackground(Bitmap... params) {
                        return rotateBitmap(params[0]);
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        AutoDirectImageView.super.setImageBitmap(result);
                    }

                }.execute(bm);
            } else {
                super.setImageBitmap(bm);
            }
        }
    }

    public final void disableRotation() {
        mAutoRotate = false;
    }

    /**
     * Rotates about the centre. If createBitmap throws OutOfMemoryError, the original bitmap is
     * returned unrotated.
     */
    public static Bitmap rotateBitmap(Bitmap origin) {
        if (origin == null) {
            return null;
        }
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.setRotate(90, width / 2f, height / 2f);
        try {
            origin = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
        } catch (OutOfMemoryError e) {
            System.gc();
        }
        return origin;
    }
}
