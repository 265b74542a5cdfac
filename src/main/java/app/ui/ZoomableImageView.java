package app.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import app.editor.EditorGestureListener;
import app.sync.FileCache;

/**
 * Picture of the image preview pager: fitted into the view, zoomed with two fingers (the pinch goes
 * to FileCache.zoomAt) or a double tap, dragged while zoomed in. A single tap goes to the view tap
 * listener, a long press to the long-click listener (EditorGestureListener kind 1).
 */
public class ZoomableImageView extends AppCompatImageView {
    public final Matrix baseMatrix = new Matrix();   // fits the picture into the view
    public final Matrix matrix = new Matrix();       // the user's zoom and drag on top of it
    public final Matrix drawMatrix = new Matrix();
    public float minScale = 0.3f;
    public float maxScale = 3.0f;
    public View anchor;
    public View.OnLongClickListener longClickListener;
    public View.OnClickListener tapListener;
    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleDetector;
    public float lastX;
    public float lastY;

    public ZoomableImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        this.anchor = this;
        this.gestureDetector = new GestureDetector(context, new EditorGestureListener(1, this));
        this.gestureDetector.setOnDoubleTapListener(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tapListener != null) tapListener.onClick(ZoomableImageView.this);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles between the fitted size and twice that, around the tapped point.
                float target = getScale() < 1.5f ? 2.0f : 1.0f;
                float factor = target / getScale();
                matrix.postScale(factor, factor, e.getX(), e.getY());
                applyMatrix();
                return true;
            }
        });
        final FileCache scaleHandler = new FileCache(this);
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                if (Float.isNaN(factor) || Float.isInfinite(factor)) return false;
                // Below minScale the picture is not made any smaller.
                if (factor < 1.0f && getScale() * factor < minScale) return true;
                scaleHandler.zoomAt(factor, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setOnViewTapListener(View.OnClickListener listener) {
        this.tapListener = listener;
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    /** The user's zoom: 1 is the fitted size. */
    public float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X] + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
    }

    /** Keeps the zoomed picture over the view (centred when smaller) and shows it. */
    public void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(matrix);
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            float dx = 0, dy = 0;
            int width = getWidth(), height = getHeight();
            if (rect.width() <= width) dx = (width - rect.width()) / 2 - rect.left;
            else if (rect.left > 0) dx = -rect.left;
            else if (rect.right < width) dx = width - rect.right;
            if (rect.height() <= height) dy = (height - rect.height()) / 2 - rect.top;
            else if (rect.top > 0) dy = -rect.top;
            else if (rect.bottom < height) dy = height - rect.bottom;
            matrix.postTranslate(dx, dy);
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(matrix);
        setImageMatrix(drawMatrix);
    }

    /** Fits the picture into the view, centred, and drops the user's zoom. */
    public void resetMatrix() {
        Drawable drawable = getDrawable();
        baseMatrix.reset();
        matrix.reset();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    @Override
    public void setImageURI(Uri uri) {
        // A file (the attachment cache's original) is decoded here; other URIs go through ImageView.
        if (uri != null && "file".equals(uri.getScheme())) {
            setImageBitmap(android.graphics.BitmapFactory.decodeFile(uri.getPath()));
        } else {
            super.setImageURI(uri);
        }
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // A zoomed picture takes the drag from the pager.
                if (getParent() != null && getScale() > 1.0f) getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && getScale() > 1.0f) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyMatrix();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A picture left smaller than its fitted size springs back.
                if (getScale() < 1.0f) {
                    matrix.reset();
                    applyMatrix();
                }
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        return true;
    }
}
