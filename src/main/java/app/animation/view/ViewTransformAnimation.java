/*
 * Emulates view rotation, scale, translation, pivot and alpha by attaching a zero-length,
 * fill-after Animation whose applyTransformation hands the framework a matrix and an alpha built
 * from the stored fields. forView keeps one instance per view in a weak map. Each matrix setter
 * first records the current transformed bounds, then updates its field, then invalidates the union
 * of the old and new bounds on the parent. Scroll and x/y accessors work on the view's scroll
 * position and layout edges. The view is held only weakly; once it is gone, view-dependent work is
 * skipped and the position getters return 0.
 */
package app.animation.view;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Applies rotation, scale, translation and alpha to a view through a
 * zero-length, fill-after animation, for platforms without view properties.
 */
public final class ViewTransformAnimation extends Animation {
    /**
     * True when the platform's SDK level, parsed from its string form, is below Honeycomb; set
     * once in the static initializer.
     */
    public static final boolean PRE_HONEYCOMB;
    /**
     * Keys are weak, so an entry goes once its view is collected, and each value reaches its view
     * only through viewRef, so the map does not keep views alive.
     */
    private static final WeakHashMap<View, ViewTransformAnimation> INSTANCES;
    private final WeakReference<View> viewRef;
    private final Camera camera;
    private float pivotX;
    private float pivotY;
    private float rotationX;
    private float rotationY;
    /**
     * False until setPivotX or setPivotY runs; while false, the pivot is the view's centre,
     * recomputed from its current size on every transform.
     */
    private boolean hasPivot;
    private float rotationZ;
    private float scaleX;
    private float scaleY;
    private float translationX;
    private float translationY;
    private float alpha;
    /**
     * Holds the bounds in parent coordinates captured by prepareForUpdate before a change; these
     * are later unioned with the post-change bounds in dirtyBounds.
     */
    private final RectF viewBounds;
    private final RectF dirtyBounds;
    private final Matrix transformMatrix;

    static {
        INSTANCES = new WeakHashMap<>();
        PRE_HONEYCOMB = (Integer.valueOf(Build.VERSION.SDK).intValue() < Build.VERSION_CODES.HONEYCOMB);
    }

    /**
     * Starts at the identity state: alpha and scale are 1 and everything else is 0. Zero duration
     * with fill-after makes the transform apply at once and stay after the animation ends.
     */
    private ViewTransformAnimation(final View view) {
        this.camera = new Camera();
        this.alpha = 1.0f;
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        this.viewBounds = new RectF();
        this.dirtyBounds = new RectF();
        this.transformMatrix = new Matrix();
        this.setDuration(0L);
        this.setFillAfter(true);
        view.setAnimation(this);
        this.viewRef = new WeakReference<View>(view);
    }

    /**
     * Composes rotation about the pivot, then scale about the pivot, then translation. When a
     * rotation is set, camera.getMatrix overwrites the matrix; otherwise the steps post-multiply
     * onto whatever it already holds, so callers must pass an identity matrix.
     */
    private void computeTransform(final Matrix matrix, final View view) {
        final float width = view.getWidth();
        final float height = view.getHeight();
        final boolean hasPivot = this.hasPivot;
        final float pivotX = (hasPivot ? this.pivotX : (width / 2.0f));
        final float pivotY = (hasPivot ? this.pivotY : (height / 2.0f));
        final float rotationX = this.rotationX;
        final float rotationY = this.rotationY;
        final float rotationZ = this.rotationZ;
        if (rotationX != 0.0f || rotationY != 0.0f || rotationZ != 0.0f) {
            final Camera camera = this.camera;
            // The camera rotates about the origin, so the matrix is shifted to put the pivot there
            // and back again; save and restore leave the camera unrotated for the next call.
            camera.save();
            camera.rotateX(rotationX);
            camera.rotateY(rotationY);
            camera.rotateZ(-rotationZ);
            camera.getMatrix(matrix);
            camera.restore();
            matrix.preTranslate(-pivotX, -pivotY);
            matrix.postTranslate(pivotX, pivotY);
        }
        final float scaleX = this.scaleX;
        final float scaleY = this.scaleY;
        if (scaleX != 1.0f || scaleY != 1.0f) {
            // Scaling is about the origin, and the following translation moves the pivot back. For
            // example, with width 100, pivot 50 and scale 2, the scale maps 50 to 100 and the
            // shift -(50/100)*(200-100) = -50 returns it to 50.
            matrix.postScale(scaleX, scaleY);
            // keep the pivot point in place after scaling
            matrix.postTranslate(-(pivotX / width) * (scaleX * width - width), -(pivotY / height) * (scaleY * height - height));
        }
        // Translation comes last, so it is neither rotated nor scaled.
        matrix.postTranslate(this.translationX, this.translationY);
    }

    /**
     * Reuses the cached instance only while it is still the view's current animation; if another
     * animation has replaced it, a fresh one with default state is attached and cached.
     */
    public static ViewTransformAnimation forView(final View view) {
        ViewTransformAnimation viewTransformAnimation = ViewTransformAnimation.INSTANCES.get(view);
        if (viewTransformAnimation == null || viewTransformAnimation != view.getAnimation()) {
            viewTransformAnimation = new ViewTransformAnimation(view);
            ViewTransformAnimation.INSTANCES.put(view, viewTransformAnimation);
        }
        return viewTransformAnimation;
    }

    private void computeBounds(final RectF rectF, final View view) {
        rectF.set(0.0f, 0.0f, view.getWidth(), view.getHeight());
        final Matrix transformMatrix = this.transformMatrix;
        transformMatrix.reset();
        this.computeTransform(transformMatrix, view);
        this.transformMatrix.mapRect(rectF);
        // mapRect works in the view's own coordinates; the offset by left and top moves the result
        // into the parent's coordinates.
        rectF.offset(view.getLeft(), view.getTop());
        // Edges are swapped so that left <= right and top <= bottom before the rect is unioned.
        if (rectF.right < rectF.left) {
            final float left = rectF.left;
            rectF.left = rectF.right;
            rectF.right = left;
        }
        if (rectF.bottom < rectF.top) {
            final float top = rectF.top;
            rectF.top = rectF.bottom;
            rectF.bottom = top;
        }
    }

    /**
     * Invalidating the union of the old and new bounds on the parent redraws both the area the
     * view left and the area it now covers. Floor and ceil round outward, so for example
     * 10.4..20.2 becomes 10..21.
     */
    private void invalidateAfterUpdate() {
        final View view = this.viewRef.get();
        if (view != null && view.getParent() != null) {
            final RectF dirtyBounds = this.dirtyBounds;
            this.computeBounds(dirtyBounds, view);
            dirtyBounds.union(this.viewBounds);
            ((View)view.getParent()).invalidate((int)Math.floor(dirtyBounds.left), (int)Math.floor(dirtyBounds.top), (int)Math.ceil(dirtyBounds.right), (int)Math.ceil(dirtyBounds.bottom));
        }
    }

    /**
     * Must run before a field changes, because viewBounds has to hold the bounds under the old
     * values.
     */
    private void prepareForUpdate() {
        final View view = this.viewRef.get();
        if (view != null) {
            this.computeBounds(this.viewBounds, view);
        }
    }

    public void setScaleY(final float scaleY) {
        // Unchanged values return early and skip the bounds work and invalidation; every matrix
        // setter follows this prepare, assign, invalidate order.
        if (this.scaleY != scaleY) {
            this.prepareForUpdate();
            this.scaleY = scaleY;
            this.invalidateAfterUpdate();
        }
    }

    /**
     * Scroll is passed straight to the view and is not part of the matrix.
     */
    public void setScrollX(final int scrollX) {
        final View view = this.viewRef.get();
        if (view != null) {
            view.scrollTo(scrollX, view.getScrollY());
        }
    }

    public void setScrollY(final int scrollY) {
        final View view = this.viewRef.get();
        if (view != null) {
            view.scrollTo(view.getScrollX(), scrollY);
        }
    }

    public void setTranslationX(final float translationX) {
        if (this.translationX != translationX) {
            this.prepareForUpdate();
            this.translationX = translationX;
            this.invalidateAfterUpdate();
        }
    }

    public void setTranslationY(final float translationY) {
        if (this.translationY != translationY) {
            this.prepareForUpdate();
            this.translationY = translationY;
            this.invalidateAfterUpdate();
        }
    }

    /**
     * Converts an absolute position into a translation from the layout left edge; for example,
     * left 30 and x 100 give translationX 70, and getX reverses this.
     */
    public void setX(final float x) {
        final View view = this.viewRef.get();
        if (view != null) {
            this.setTranslationX(x - view.getLeft());
        }
    }

    public void setY(final float y) {
        final View view = this.viewRef.get();
        if (view != null) {
            this.setTranslationY(y - view.getTop());
        }
    }

    /**
     * interpolatedTime is ignored; each call writes the current alpha and matrix into the
     * transformation the framework applies when drawing.
     */
    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation transformation) {
        final View view = this.viewRef.get();
        if (view != null) {
            transformation.setAlpha(this.alpha);
            this.computeTransform(transformation.getMatrix(), view);
        }
    }

    public float getAlpha() {
        return this.alpha;
    }

    /**
     * Returns the stored value, which stays 0 until a pivot is set, even though the transform uses
     * the view centre until then.
     */
    public float getPivotX() {
        return this.pivotX;
    }

    public float getPivotY() {
        return this.pivotY;
    }

    public float getRotationZ() {
        return this.rotationZ;
    }

    public float getRotationX() {
        return this.rotationX;
    }

    public float getRotationY() {
        return this.rotationY;
    }

    public float getScaleX() {
        return this.scaleX;
    }

    public float getScaleY() {
        return this.scaleY;
    }

    public int getScrollX() {
        final View view = this.viewRef.get();
        int scrollX;
        if (view == null) {
            scrollX = 0;
        }
        else {
            scrollX = view.getScrollX();
        }
        return scrollX;
    }

    public int getScrollY() {
        final View view = this.viewRef.get();
        int scrollY;
        if (view == null) {
            scrollY = 0;
        }
        else {
            scrollY = view.getScrollY();
        }
        return scrollY;
    }

    public float getTranslationX() {
        return this.translationX;
    }

    public float getTranslationY() {
        return this.translationY;
    }

    public float getX() {
        final View view = this.viewRef.get();
        float x;
        if (view == null) {
            x = 0.0f;
        }
        else {
            x = view.getLeft() + this.translationX;
        }
        return x;
    }

    public float getY() {
        final View view = this.viewRef.get();
        float y;
        if (view == null) {
            y = 0.0f;
        }
        else {
            y = view.getTop() + this.translationY;
        }
        return y;
    }

    /**
     * Alpha does not change the transformed bounds, so only the view itself is invalidated and no
     * prepareForUpdate is needed.
     */
    public void setAlpha(final float alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            final View view = this.viewRef.get();
            if (view != null) {
                view.invalidate();
            }
        }
    }

    public void setPivotX(final float pivotX) {
        // The first call proceeds even for the value 0, because it switches from the centre to an
        // explicit pivot; pivotY then also becomes explicit at its stored value, which is 0 unless
        // it was set.
        if (!this.hasPivot || this.pivotX != pivotX) {
            this.prepareForUpdate();
            this.hasPivot = true;
            this.pivotX = pivotX;
            this.invalidateAfterUpdate();
        }
    }

    public void setPivotY(final float pivotY) {
        if (!this.hasPivot || this.pivotY != pivotY) {
            this.prepareForUpdate();
            this.hasPivot = true;
            this.pivotY = pivotY;
            this.invalidateAfterUpdate();
        }
    }

    public void setRotationZ(final float rotationZ) {
        if (this.rotationZ != rotationZ) {
            this.prepareForUpdate();
            this.rotationZ = rotationZ;
            this.invalidateAfterUpdate();
        }
    }

    public void setRotationX(final float rotationX) {
        if (this.rotationX != rotationX) {
            this.prepareForUpdate();
            this.rotationX = rotationX;
            this.invalidateAfterUpdate();
        }
    }

    public void setRotationY(final float rotationY) {
        if (this.rotationY != rotationY) {
            this.prepareForUpdate();
            this.rotationY = rotationY;
            this.invalidateAfterUpdate();
        }
    }

    public void setScaleX(final float scaleX) {
        if (this.scaleX != scaleX) {
            this.prepareForUpdate();
            this.scaleX = scaleX;
            this.invalidateAfterUpdate();
        }
    }
}
