package com.lorsarix.sms;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Plain field holder for a row with playback controls, a seek bar and a location. Fields start
 * null or zero until assigned.
 */
public final class PlayerViewHolder {
   public LinearLayout container;
   public View topDivider;
   public View bottomDivider;
   public ImageView avatarView;
   public TextView titleView;
   public TextView subtitleView;
   public TextView durationView;
   public ImageView playButton;
   public ImageView pauseButton;
   public ImageView stopButton;
   public SeekBar seekBar;
   public String address;
   public double latitude;
   public double longitude;
   public long timestamp;
   public String messageText;
}
