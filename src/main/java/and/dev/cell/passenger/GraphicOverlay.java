package and.dev.cell.passenger;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.vision.CameraSource;

import java.util.HashSet;
import java.util.Set;

/**
 * Transparent view over the face camera preview that draws the graphics added to it. Graphics work
 * in preview coordinates and map them to this view's size, mirrored for the front camera so the
 * drawing lines up with the mirrored preview.
 */
public class GraphicOverlay extends View {
    private final Object mLock = new Object();
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mFacing = CameraSource.CAMERA_FACING_BACK;
    private final Set<Graphic> mGraphics = new HashSet<>();

    /**
     * One item drawn on the overlay, for example a detected face.
     */
    public abstract static class Graphic {
        private final GraphicOverlay mOverlay;

        public Graphic(GraphicOverlay overlay) {
            mOverlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /**
         * Scales a horizontal preview length to view pixels.
         */
        public float scaleX(float horizontal) {
            return horizontal * mOverlay.getWidth() / mOverlay.mPreviewWidth;
        }

        /**
         * Scales a vertical preview length to view pixels.
         */
        public float scaleY(float vertical) {
            return vertical * mOverlay.getHeight() / mOverlay.mPreviewHeight;
        }

        public float translateX(float x) {
            if (mOverlay.mFacing == CameraSource.CAMERA_FACING_FRONT) {
                return mOverlay.getWidth() - scaleX(x);
            }
            return scaleX(x);
        }

        public float translateY(float y) {
            return scaleY(y);
        }

        public void postInvalidate() {
            mOverlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context) {
        super(context);
    }

    public void clear() {
        synchronized (mLock) {
            mGraphics.clear();
        }
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (mLock) {
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(Graphic graphic) {
        synchronized (mLock) {
            mGraphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * Sets the preview size the graphics' coordinates refer to and which camera they come from.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (mLock) {
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
            mFacing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mLock) {
            // Nothing can be scaled before the camera has reported its preview size.
            if (mPreviewWidth == 0 || mPreviewHeight == 0) {
                return;
            }
            for (Graphic graphic : mGraphics) {
                graphic.draw(canvas);
            }
        }
    }
}
