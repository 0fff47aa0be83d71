/*
 * Picasso callback for the conversation's media preview. On success it starts a LookupTask with a
 * MaximumSizeRequest for the current number, built from the stored Id and Token, then shows the
 * preview tagged with the photo path. onError does nothing, so the preview stays as it was.
 */
package com.lorsarix.sms;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.lorsarix.lookup.LookupTask;
import com.lorsarix.a.request.BaseRequest;
import com.lorsarix.a.request.MaximumSizeRequest;
import com.squareup.picasso.Callback;

final class ImageLoadCallback implements Callback {
	final SMSConversationFragment fragment;
	final Activity activity;

	ImageLoadCallback(SMSConversationFragment fragment, Activity activity) {
		this.fragment = fragment;
		this.activity = activity;
	}

	@Override
	public final void onSuccess() {
		// Uses the selected contact number first; when that is empty, it falls back to the trimmed
		// text of the new-number field.
		String number = this.fragment.selectedNumber;
		if (TextUtils.isEmpty(number)) {
			number = this.fragment.newNumberInput.getText().toString().trim();
		}

		int id = this.fragment.prefs.getInt("Id", 0);
		String token = this.fragment.prefs.getString("Token", "");
		MaximumSizeRequest request = new MaximumSizeRequest(id, token, number);
		(new LookupTask(this.activity, this.fragment)).execute(new BaseRequest[]{request});
		// The preview gets the photo path as its tag and is shown. Tapping it opens the photo
		// full screen.
		this.fragment.mediaPreview.setTag(this.fragment.photoPath);
		this.fragment.mediaPreview.setVisibility(View.VISIBLE);
		this.fragment.mediaPreview.setOnClickListener(new PreviewImageClickListener(this));
	}

	@Override
	public final void onError(Exception e) {
	}
}
