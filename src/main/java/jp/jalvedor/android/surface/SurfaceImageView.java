/*
 * Zoomable image view that draws a pin bitmap over a point given in source image coordinates.
 * setPin stores the point, rebuilds the scaled pin bitmap and requests a redraw; onDraw converts
 * the point to view coordinates for the current zoom and pan on every draw, so the pin follows the
 * image.
 */
package jp.jalvedor.android.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import jp.jalvedor.android.railwaymap.R;

public class SurfaceImageView extends SubsamplingScaleImageView
{
    PointF pin;
    private Bitmap pinBitmap;
    private int pinSize;
    private final Paint paint;
    private final PointF pinViewPoint;
    
    public SurfaceImageView(final Context context) {
        this(context, null);
    }
    
    public SurfaceImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.pinSize = 200;
        this.paint = new Paint();
        this.pinViewPoint = new PointF();
        this.initPinBitmap();
    }
    
    // Scales the pin marker relative to a 420 dpi reference density
    final void initPinBitmap() {
        final float densityDpi = this.getResources().getDisplayMetrics().densityDpi;
        this.pinBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_plot);
        // The decoded size is multiplied by densityDpi / 420 as a float: at 210 dpi a 100 px wide
        // decode becomes 50 px, and at 420 dpi it stays the same.
        final float width = densityDpi / DisplayMetrics.DENSITY_420 * this.pinBitmap.getWidth();
        final float height = densityDpi / DisplayMetrics.DENSITY_420 * this.pinBitmap.getHeight();
        this.pinBitmap = Bitmap.createScaledBitmap(this.pinBitmap, (int)width, (int)height, true);
    }
    
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until the base view reports it is ready, since sourceToViewCoord needs
        // the image loaded.
        if (this.isReady()) {
            this.paint.setAntiAlias(true);
            if (this.pin != null && this.pinBitmap != null) {
                this.sourceToViewCoord(this.pin, this.pinViewPoint);
                // The bitmap's bottom centre sits on the point: a 60x80 pin at view point
                // (300,400) is drawn from (270,320).
                final float left = this.pinViewPoint.x - this.pinBitmap.getWidth() / 2;
                final float top = this.pinViewPoint.y - this.pinBitmap.getHeight();
                canvas.drawBitmap(this.pinBitmap, left, top, this.paint);
            }
        }
    }
    
    public void setPin(final PointF pointF) {
        String.format("setPin sPin=(%d,%d)", (int)pointF.x, (int)pointF.y);
        this.pin = pointF;
        this.initPinBitmap();
        this.invalidate();
    }
}
