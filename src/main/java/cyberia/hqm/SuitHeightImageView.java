/*
 * An ImageView that, whenever a non-null bitmap is set, reports the bitmap's pixel width and
 * height to its listener before displaying it, and forces CENTER_CROP on every set.
 */
package cyberia.hqm;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 图片适合宽度显示
 * 
 */
public final class SuitHeightImageView extends ImageView {
    /** 设置尺寸监听器 */
    interface OnSizeResetListener {
        void onSizeReset(ImageView view, int imgWidth, int imgHeight);
    }

    private OnSizeResetListener onSizeResetListener;

    public SuitHeightImageView(Context context) {
        super(context);
    }

    public SuitHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuitHeightImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm != null) {
            // The listener runs before super.setImageBitmap, so layout changes it makes are in
            // place when the image is shown; a null bitmap clears the view without a callback.
            if (onSizeResetListener != null)
                onSizeResetListener.onSizeReset(this, bm.getWidth(), bm.getHeight());
        }

        setScaleType(ScaleType.CENTER_CROP);
        super.setImageBitmap(bm);
    }

    public void setOnSizeResetListener(OnSizeResetListener onSizeResetListener) {
        this.onSizeResetListener = onSizeResetListener;
    }

}
