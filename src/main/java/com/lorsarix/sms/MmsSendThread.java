/*
 * Background thread that sends message text with an attached image through an UploadMediaRequest
 * run by a LookupTask. An image over the fragment's size limit (1,500,000 bytes when unset) is
 * rescaled until it fits; if scaling fails or stops shrinking the file, the too-large dialog is
 * shown on the UI thread and nothing is sent. A null file name sends nothing.
 */
package com.lorsarix.sms;

import android.net.Uri;

import com.lorsarix.lookup.LookupTask;
import com.lorsarix.a.request.SmsRequest;
import com.lorsarix.a.request.UploadMediaRequest;
import com.lorsarix.utilities.ImageUtils;

import java.io.File;

/**
 * Thread to send the mms to the server.
 * If the file is too large, it will attempt to shrink it.
 */
final class MmsSendThread extends Thread {
  final SMSConversationFragment fragment;
  final String text;
  final String fileName;
  final File file;
  final Long threadId;
  /**
   * Not final because run sets it; ResizeFallbackRunnable reads it to show the limit in its
   * dialog.
   */
  long maxSize;

  MmsSendThread(SMSConversationFragment fragment, String text, String fileName, File file, Long threadId) {
    super();
    this.fragment = fragment;
    this.text = text;
    this.fileName = fileName;
    this.file = file;
    this.threadId = threadId;
  }

  public final void run() {

    // A null text is sent as an empty string.
    String messageText = this.text == null ? "" : this.text;
    String fileName = this.fileName;
    File imageFile = this.file;

    if (fileName != null) {
      // resize the images if they are above the maximum file size.
      long fileSize = imageFile.length();
      maxSize = 1500000;
      if (this.fragment.maxFileSize == null) {
        maxSize = 1500000;
      } else {
        maxSize = this.fragment.maxFileSize.longValue();
      }
      // The factor is the integer ratio raised to the next even number, so it is at least 2:
      // 4,000,000 bytes against 1,500,000 gives 2, then 4; 1,600,000 gives 1, then 2.
      while (maxSize < fileSize) {
        new StringBuilder("File size: ").append(fileSize).append(" too large, resizing");
        int sizefactor = (int) (fileSize / maxSize);
        if (sizefactor % 2 == 0) {
          sizefactor += 2;
        } else {
          sizefactor += 1;
        }
        new StringBuilder("Sizefactor of : ").append(sizefactor).append(" selected, resizing");
        String resizedPath = ImageUtils.loadScaledImage(this.fragment.getActivity(),
            Uri.fromFile(imageFile), sizefactor);
        if (resizedPath == null) {
          this.fragment.getActivity().runOnUiThread(new ResizeFallbackRunnable(this));
          return;
        }
        // The file at photoPath is kept; any other file, such as an earlier resized copy, is
        // deleted once replaced.
        if (!this.fragment.photoPath.equalsIgnoreCase(imageFile.getAbsolutePath())) {
          imageFile.delete();
        }
        // switch to the resized file...
        imageFile = new File(resizedPath);
        long newFileSize = imageFile.length();

        // An unchanged size means another pass cannot shrink it, so the loop stops here instead of
        // running forever.
        if (fileSize == newFileSize) {
          // this file will never be smaller than the requested size! bail out!
          this.fragment.getActivity().runOnUiThread(new ResizeFallbackRunnable(this));
          return;
        }
        fileName = imageFile.getName();
        fileSize = newFileSize;
      }
      int id = this.fragment.prefs.getInt("Id", 0);
      String token = this.fragment.prefs.getString("Token", "");
      new StringBuilder("Name=").append(fileName).append(" Size=").append(fileSize).append(" Text= ").append(messageText);
      // The upload name prefixes the stored Id, for example Id 42 and "img.jpg" give
      // "mm42-img.jpg"; the Id defaults to 0.
      String remoteFileName = "mm" + Integer.toString(id) + "-" + fileName;
      SmsRequest request = new SmsRequest(id, token, this.fragment.selectedNumber,
          this.fragment.fromNumber, messageText, fileName, remoteFileName, this.threadId);
      UploadMediaRequest uploadRequest = new UploadMediaRequest(request, imageFile);
      new LookupTask(this.fragment.getActivity(), this.fragment).execute(uploadRequest);
    }
  }
}
