package com.lorsarix.sms;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorsarix.R;

/**
 * Frame holding an image with a remove button; clicks reach the listener set through
 * setRemoveListener.
 */
public class RemovableImageView extends FrameLayout {
    private ImageView image;
    private View container;
    private View removeButton;

    RemoveListener listener;

    public RemovableImageView(Context context) {
        super(context);
        initViews();
    }

    public RemovableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // Inflated without a parent, then added as the only child of this frame.
        View v = inflate(getContext(), R.layout.layout_removable_image, null);

        this.container = v.findViewById(R.id.ri_image_container);
        // A background from the layout was set on this frame while container was null; it moves.
        Drawable b = getBackground();
        if (b != null) {
            super.setBackgroundDrawable(null);
            container.setBackgroundDrawable(b);
        }
        this.image = (ImageView) v.findViewById(R.id.ri_image);
        this.removeButton = v.findViewById(R.id.ri_remove);

        this.removeButton.setOnClickListener(new ImageRemoveClickListener(this));

        addView(v);
    }

    public final void loadImage(Uri file, com.squareup.picasso.Callback c) {
        com.squareup.picasso.Picasso.get().load(file).resize(200, 200).into(image, c);
    }

    public final void clearImage() {
        image.setImageDrawable(null);
    }

    /**
     * Backgrounds are applied to the inner container instead of this frame. The superclass
     * constructor sets a layout's background before the container exists; initViews moves it.
     */
    @Override
    public void setBackgroundDrawable(Drawable b) {
        if (container == null) {
            super.setBackgroundDrawable(b);
            return;
        }
        container.setBackgroundDrawable(b);
    }

    /**
     * Null is allowed; a remove click then does nothing.
     */
    public final void setRemoveListener(RemoveListener listener) {
        this.listener = listener;
    }
}
