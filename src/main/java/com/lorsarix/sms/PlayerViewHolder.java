package com.lorsarix.sms;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Plain field holder for a message row with its picture, playback controls and seek bar. Fields
 * start null or zero until assigned.
 */
public final class PlayerViewHolder {
   public LinearLayout container;
   public View audioPlayer;
   public View bubbleView;
   public ImageView avatarView;
   public TextView titleView;
   public TextView subtitleView;
   public TextView durationView;
   public ImageView pictureView;
   public ImageView resendButton;
   public ImageView playButton;
   public SeekBar seekBar;
   public String direction;
   public double imageHeight;
   public double imageWidth;
   public long rowId;
   public String imagePath;
}
