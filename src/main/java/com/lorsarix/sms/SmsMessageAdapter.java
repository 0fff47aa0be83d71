/*
 * Binds conversation rows from a cursor to sent or received message layouts, and owns the one
 * MediaPlayer that every audio row shares. newView picks the layout from the direction column and
 * caches the row's views in a PlayerViewHolder; bindView fills text, timestamp, avatar, send
 * status, image thumbnails and audio controls. Avatars load through BitmapLoadTask, whose
 * callbacks set the row's avatar or cache a bitmap here. The package-private playback fields are
 * read and written by the click, seek, preparation and completion listeners, by the progress
 * thread and by runnables it posts to handler.
 */
package com.lorsarix.sms;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorsarix.R;
import com.lorsarix.Application;
import com.lorsarix.utilities.DeviceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

public final class SmsMessageAdapter extends CursorAdapter {
	Context context;
	private File receiveDirectory;
	ResendCallback resendHandler;
	ImageClickCallback imageZoomLauncher;
	/**
	 * Tied to the looper of the thread that builds the adapter, so runnables the progress thread
	 * posts here run on that thread.
	 */
	Handler handler = new Handler();
	MediaPlayer player;
	/**
	 * The file player was built from; PlayClickListener pauses or resumes only that file.
	 */
	String playerPath;
	/**
	 * Last position in ms, read by the progress thread or set at the end of a drag;
	 * TimeDisplayRunnable shows it.
	 */
	int position = 0;
	int pendingSeek = -1;
	boolean seeking = false;
	/**
	 * completed and paused end the progress loop; released, set before the player is released,
	 * stops that loop and the seek listener from calling it.
	 */
	boolean completed = false;
	boolean paused = false;
	boolean released = false;
	/**
	 * Longest side in pixels for image thumbnails, set to half the shorter screen side.
	 */
	private int thumbSize =-1;
	private Bitmap receiveBitmap = null;
	private Bitmap sendBitmap = null;
	/**
	 * The image callbacks clear these when a load returns null, which stops further avatar loads
	 * for that direction.
	 */
	private boolean receiveImageEnabled =true;
	private boolean sendImageEnabled =true;
	private LayoutInflater inflater;
	/**
	 * Passed as the number to BitmapLoadTask for received-message avatars. It stays empty until
	 * setContactNumber is called.
	 */
	private String contactNumber ="";

	public SmsMessageAdapter(Context context, Cursor c, ImageClickCallback imageZoomLauncher, ResendCallback resendHandler) {
		super(context, c);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.imageZoomLauncher = imageZoomLauncher;
		this.resendHandler = resendHandler;
		Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// For a 1080 x 1920 portrait display the width is shorter, so thumbSize becomes 540.
		if (height > width) {
			thumbSize = width / 2;
		} else {
			thumbSize = height / 2;
		}
		// Can be null when external storage is unavailable; bindView then skips received
		// attachments.
		this.receiveDirectory = this.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		View v;
		PlayerViewHolder h = new PlayerViewHolder();
		// Received rows, compared without case, get the receive layout; any other value gets the
		// send layout, whose timestamp container is kept for the pending-send animation.
		String msgType = cursor.getString(cursor.getColumnIndex("sms_message_direction"));
		if (msgType.equalsIgnoreCase("MESSAGE_DIRECTION_RECEIVE")) {
			v = this.inflater.inflate(R.layout.player_receive_item, null);
		} else {
			v = this.inflater.inflate(R.layout.player_send_item, null);
			h.container = (LinearLayout) v.findViewById(R.id.timestamp_container);
		}
		h.avatarView = (ImageView) v.findViewById(R.id.player_avatar);
		// Kept so bindView can branch without rereading; getItemViewType splits rows the same way,
		// so a recycled view only receives rows of its own kind.
		h.direction = cursor.getString(cursor.getColumnIndex("sms_message_direction"));
		h.titleView = (TextView) v.findViewById(R.id.player_message);
		h.subtitleView = (TextView) v.findViewById(R.id.player_timestamp);
		h.resendButton = (ImageView) v.findViewById(R.id.player_resend);
		h.pictureView = (ImageView) v.findViewById(R.id.player_play);
		h.playButton = (ImageView) v.findViewById(R.id.player_stop);
		h.seekBar = (SeekBar) v.findViewById(R.id.player_progress);
		h.durationView = (TextView) v.findViewById(R.id.player_duration);
		h.audioPlayer = v.findViewById(R.id.player_divider);
		h.bubbleView = v.findViewById(R.id.player_divider2);
		v.setTag(h);
		return v;
	}

	@Override
	public final void bindView(View v, Context context, Cursor c) {
		PlayerViewHolder holder = (PlayerViewHolder) v.getTag();
		String messageText = c.getString(c.getColumnIndex("sms_message_string"));
		holder.titleView.setText(messageText);
		holder.rowId = c.getLong(c.getColumnIndex("_id"));
		String timestamp = (String) DateFormat.format("MMM dd hh:mm a", c.getLong(c.getColumnIndex("sms_message_timestamp")));
		holder.subtitleView.setText(timestamp);
		// Views are recycled, so these are reset on every bind. loadImageFile shows pictureView
		// again only for image attachments.
		holder.pictureView.setVisibility(View.GONE);
		holder.audioPlayer.setVisibility(View.GONE);
		if (holder.direction.equalsIgnoreCase("MESSAGE_DIRECTION_SEND")) {
			// A cached sender bitmap wins; otherwise a load starts only while send loading is
			// enabled, the row has an avatar view and the app has a current number, so each such
			// bind starts another load.
			if (getSendBitmap() != null) {
				holder.avatarView.setImageBitmap(getSendBitmap());
			} else if (isSendImageEnabled() && holder.avatarView != null) {
				if (Application.getInstance().getCurrentNumber() != null) {
					new BitmapLoadTask(context, Application.getInstance().getCurrentNumber(), new SendImageCallback(this, holder)).execute(new Void[0]);
				}
			}
			// Status 0 shows the animated container, 1 the timestamp, 2 the resend button; any
			// other value leaves the visibility the recycled view last had.
			if (c.getInt(c.getColumnIndex("sms_message_sent_status")) == 0) {
				if (holder.subtitleView != null) {
					holder.subtitleView.setVisibility(View.GONE);
				}
				if (holder.resendButton != null) {
					holder.resendButton.setVisibility(View.GONE);
				}
				if (holder.container != null) {
					holder.container.setVisibility(View.VISIBLE);
				}
				LinearLayout container = (LinearLayout) v.findViewById(R.id.timestamp_container);
				if (container != null) {
					// Each child fades in after its tag times 150 ms, so a child tagged "2" starts
					// 300 ms later; tags must be numeric strings or parseInt throws. A running
					// animation is cancelled and reset first so the stagger restarts.
					for (int i = 0; i < container.getChildCount(); i++) {
						if (container.getChildAt(i).getAnimation() != null
								&& container.getChildAt(i).getAnimation().hasStarted()) {
							container.getChildAt(i).getAnimation().cancel();
							container.getChildAt(i).getAnimation().reset();
							Animation ani = AnimationUtils.loadAnimation(this.context, R.anim.fadein);
							ani.setStartTime(AnimationUtils.currentAnimationTimeMillis() + Integer.parseInt((String) container
									.getChildAt(i).getTag()) * 150);
							container.getChildAt(i).setAnimation(ani);
						} else {
							Animation ani = AnimationUtils.loadAnimation(this.context, R.anim.fadein);
							ani.setStartTime(AnimationUtils.currentAnimationTimeMillis() + Integer.parseInt((String) container
									.getChildAt(i).getTag()) * 150);
							container.getChildAt(i).setAnimation(ani);
						}
					}
				}
			} else if (c.getInt(c.getColumnIndex("sms_message_sent_status")) == 1) {
				if (holder.subtitleView != null) {
					holder.subtitleView.setVisibility(View.VISIBLE);
				}
				if (holder.resendButton != null) {
					holder.resendButton.setVisibility(View.GONE);
				}
				if (holder.container != null) {
					holder.container.setVisibility(View.GONE);
				}
			} else if (c.getInt(c.getColumnIndex("sms_message_sent_status")) == 2) {
				if (holder.subtitleView != null) {
					holder.subtitleView.setVisibility(View.GONE);
				}
				if (holder.resendButton != null) {
					holder.resendButton.setVisibility(View.VISIBLE);
				}
				if (holder.container != null) {
					holder.container.setVisibility(View.GONE);
				}
			}
			if (holder.resendButton != null && holder.resendButton.getVisibility() == View.VISIBLE) {
				holder.resendButton.setOnClickListener(new ResendClickListener(this, holder));
			}
			holder.bubbleView.setOnClickListener(new CopyMenuClickListener(this, holder));
			// For sent rows the column holds a full path, and only image files are shown.
			String mediaLocation = c.getString(c.getColumnIndex("mms_file_name"));
			if (mediaLocation != null && !mediaLocation.equalsIgnoreCase("")) {
				if (isImageFile(mediaLocation)) {
					this.loadImageFile(holder, new File(mediaLocation));
				}
			}
		} else {
			// Like the send side, except that a disabled load clears the avatar so a recycled row
			// does not keep another contact's image.
			if (getReceiveBitmap() != null) {
				holder.avatarView.setImageBitmap(getReceiveBitmap());
			} else if (isReceiveImageEnabled()) {
				new BitmapLoadTask(context, this.contactNumber, new ReceiveImageCallback(this, holder)).execute(new Void[0]);
			} else {
				holder.avatarView.setImageBitmap(null);
			}
			if (holder.subtitleView != null) {
				holder.subtitleView.setVisibility(View.VISIBLE);
			}
			if (this.receiveDirectory != null) {
				// Received attachments are looked up by file name in a fixed subfolder of the
				// app's downloads directory, and only when that folder exists.
				File messageItemDirectory = new File(this.receiveDirectory, "grooveip/media/receiveMMS");
				if (messageItemDirectory.exists()) {
					String mediaFileString = c.getString(c.getColumnIndex("mms_file_name"));
					if (mediaFileString != null && !mediaFileString.equalsIgnoreCase("")) {
						if (this.isImageFile(mediaFileString)) {
							this.loadImageFile(holder, new File(messageItemDirectory, mediaFileString));
						} else {
							// Case-sensitive suffix match; only these files show the player
							// controls.
							if (mediaFileString != null
									&& (mediaFileString.endsWith(".3gp") || mediaFileString.endsWith(".mp4")
											|| mediaFileString.endsWith(".m4a") || mediaFileString.endsWith(".mp3")
											|| mediaFileString.endsWith(".wav"))) {
								holder.audioPlayer.setVisibility(View.VISIBLE);
								try {
									// Reads the duration from the file's metadata, so 65000 ms
									// shows as 0:00/01:05; on failure or older SDKs the view keeps
									// its earlier text.
									if (DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.GINGERBREAD_MR1)) {
										
										MediaMetadataRetriever m = new MediaMetadataRetriever();
										m.setDataSource(new FileInputStream(new File(messageItemDirectory, mediaFileString)).getFD());
										String duration = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
										int durationInt = Integer.parseInt(duration);
										holder.durationView.setText("0:00/" + formatTime(durationInt));
									}
								} catch (Exception e) {
									// ignore, the duration is just not shown
								}
								if (holder.playButton != null) {
									if (holder.seekBar != null) {
										holder.seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this, holder));
										// The listener carries this row's absolute path, which
										// PlayClickListener compares with playerPath to choose
										// between pause, resume and a fresh start.
										holder.playButton.setOnClickListener(new PlayClickListener(this, holder, new File(messageItemDirectory, mediaFileString).getAbsolutePath()));
										if (holder.resendButton != null && holder.resendButton.getVisibility() == View.VISIBLE) {
											holder.resendButton.setOnClickListener(new ResendClickListener(this, holder));
										}
										holder.bubbleView.setOnClickListener(new AudioMenuClickListener(this, holder));
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public final int getItemViewType(int position) {
		// Returns 1 for received rows and 0 otherwise, matching newView; if the cursor cannot
		// reach position the base class decides.
		Cursor cursor = getCursor();
		if (cursor.moveToPosition(position)) {
			String msgType = cursor.getString(cursor.getColumnIndex("sms_message_direction"));
			if (msgType.equalsIgnoreCase("MESSAGE_DIRECTION_RECEIVE")) {
				return 1;
			}
			return 0;
		}
		return super.getItemViewType(position);
	}

	@Override
	public final int getViewTypeCount() {
		return 2;
	}

	/**
	 * Each call starts a new thread running ProgressUpdateRunnable, which exits once paused,
	 * completed, the end or a new player is seen; callers clear paused first.
	 */
	void startProgressUpdates(PlayerViewHolder holder) {
		if (holder != null) {
			SeekBar seekBar = holder.seekBar;
			TextView timeView = holder.durationView;
			holder.playButton.setImageResource(android.R.drawable.ic_media_pause);
			new Thread(new ProgressUpdateRunnable(this, seekBar, timeView)).start();
		}
	}

	static String formatTime(int millis) {
		// Integer division splits the value: 3725000 ms is 1 hour, 2 minutes, 5 seconds, shown as
		// 01:02:05, while 65000 gives 01:05; hours wrap at 24.
		long seconds = (millis / 1000) % 60;
		long minutes = (millis / (1000 * 60)) % 60;
		long hours = (millis / (1000 * 60 * 60)) % 24;
		String result = "";
		if (hours > 0) {
			result = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
		} else {
			result = String.format(Locale.US, "%02d:%02d", minutes, seconds);
		}
		return result;
	}

	private static boolean isImageFile(String filename) {
		// The suffix test is case-sensitive, so a name ending in .JPG is not an image here.
		return filename != null
				&& (filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".png")
						|| filename.endsWith(".bmp") || filename.endsWith(".gif") || filename.endsWith(".webp"));
	}

	private void loadImageFile(PlayerViewHolder h, File file) {
		try {
			if (file.exists()) {
				String path = file.getAbsolutePath();
				h.imagePath = path;
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Decodes only the header, giving the image size without loading pixels.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
				double width = opts.outWidth;
				double height = opts.outHeight;
				double scale = 0;
				// height and width are doubles, so this is floating division. The longer side is
				// scaled to thumbSize only when that shrinks it: 2000 x 1000 with thumbSize 540
				// gives scale 0.27 and 540 x 270, while a smaller image keeps its size.
				if (height > width) {
					scale = thumbSize / height;
				} else {
					scale = thumbSize / width;
				}
				if (scale < 1) {
					width = width * scale;
					height = height * scale;
				}
				h.imageHeight = height;
				h.imageWidth = width;
				h.pictureView.setVisibility(View.VISIBLE);
				com.squareup.picasso.Picasso.get().load(file).resize((int) width, (int) height).centerInside().into(h.pictureView);
				h.pictureView.setOnClickListener(new MessageImageClickListener(this, h));
			}
		} catch (Exception e) {

		}
	}

	public final void releasePlayer() {
		if (player != null) {
			// released is set before release so the progress thread and seek listener stop calling
			// the player; with no player this does nothing.
			this.released = true;
			player.release();
			player = null;
		}
	}

	/**
	 * The bitmap caches and enabled flags are only read and written through these methods
	 * synchronized on the adapter, since the image callbacks change them.
	 */
	private synchronized Bitmap getReceiveBitmap() {
		return receiveBitmap;
	}

	public final synchronized void setReceiveBitmap(Bitmap receiveBitmap) {
		this.receiveBitmap = receiveBitmap;
	}

	private synchronized boolean isReceiveImageEnabled() {
		return this.receiveImageEnabled;
	}

	public final synchronized void setReceiveImageEnabled(boolean receiveImageEnabled) {
		this.receiveImageEnabled = receiveImageEnabled;
	}

	private synchronized Bitmap getSendBitmap() {
		return sendBitmap;
	}

	public final synchronized void setSendBitmap(Bitmap sendBitmap) {
		this.sendBitmap = sendBitmap;
	}

	private synchronized boolean isSendImageEnabled() {
		return this.sendImageEnabled;
	}

	public final synchronized void setSendImageEnabled(boolean sendImageEnabled) {
		this.sendImageEnabled = sendImageEnabled;
	}

	/**
	 * Used as the number argument of BitmapLoadTask for received rows.
	 */
	public final void setContactNumber(String number) {
		this.contactNumber = number;
	}
}
