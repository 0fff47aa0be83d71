/*
 * Full-screen viewer for a message image whose path, height and width come from Intent extras;
 * with no path it finishes at once. On Lollipop or later, with positive sizes and a shared-element
 * enter transition, it adds a TransitionEndListener and loads the image at exactly the given size,
 * centered inside. Otherwise Picasso fits the image to the view. Fading is off in both paths.
 */
package com.lorsarix.sms;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.transition.Transition;
import android.widget.ImageView;

import com.lorsarix.R;
import com.lorsarix.ui.BaseAppCompatActivity;

import java.io.File;

/**
 * Activity to show a larger version of the SMS image
 */
public class SMSImageActivity extends BaseAppCompatActivity {

    ImageView imageView;
    String imagePath;
    private double imageHeight;
    private double imageWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_image);
        imageView = (ImageView) findViewById(R.id.ansi_image);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            imagePath = extras.getString("ImageFilePath");
            // Missing sizes read as 0.0, which sends loading down the fit path.
            imageHeight = extras.getDouble("ImageHeight");
            imageWidth = extras.getDouble("ImageWidth");
        }

        if (imagePath == null) {
            finish();
            return;
        }

        // Must match the transition name the launching screen gives the tapped view, or the shared
        // element does not animate.
        ViewCompat.setTransitionName(imageView, "detail:header:image");
        boolean transitionScheduled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && imageHeight > 0 && imageWidth > 0) {
            Transition enterTransition = getWindow().getSharedElementEnterTransition();
            if (enterTransition != null) {
                enterTransition.addListener(new TransitionEndListener(SMSImageActivity.this));
                transitionScheduled = true;
            }
        }

        if (transitionScheduled) {
            // The casts truncate sizes, so 199.7 becomes 199 pixels.
            com.squareup.picasso.Picasso.get().load(new File(imagePath)).resize((int) imageWidth, (int) imageHeight).centerInside().noFade().into(imageView);
        } else {
            com.squareup.picasso.Picasso.get().load(new File(imagePath)).noFade().fit().into(imageView);
        }

    }
}
