/*
 * Shows one SMS/MMS conversation, selected by phone number, and lets the user compose, attach a
 * photo to, send, call and delete it. The field selectedNumber ties it together: loadConversation
 * uses it to mark the thread read, restore any saved draft text and image, and post a message
 * cursor from SmsDatabase to the list. sendMessage stores an outgoing row first, then hands the
 * network work to a LookupTask or MmsSendThread, and results return through handle, which records
 * the sent status and remaining credits and then refreshes the list. Incoming messages reach
 * handleMessage only between onResume and onPause, when the fragment is registered with
 * Application. onCreateView must run before onActivityCreated, because the latter finds its views
 * in rootView.
 */
package com.lorsarix.sms;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsarix.R;
import com.lorsarix.Application;
import com.lorsarix.a.handler.RequestHandler;
import com.lorsarix.a.request.LookupResult;
import com.lorsarix.a.request.SendMessageRequest;
import com.lorsarix.a.request.SendMmsRequest;
import com.lorsarix.a.request.SmsRequest;
import com.lorsarix.lookup.LookupTask;
import com.lorsarix.ui.SwipeTabsActivity;
import com.lorsarix.utilities.PermissionResultListener;
import com.lorsarix.utilities.DeviceUtils;
import com.lorsarix.utilities.ImageUtils;
import com.lorsarix.utilities.PhoneCaller;
import com.lorsarix.utilities.ads.BannerAdHelper;
import com.lorsarix.utilities.contacts.ContactRecord;
import com.lorsarix.utilities.contacts.ContactUtils;
import com.lorsarix.utilities.credits.CreditManager;
import com.lorsarix.utilities.credits.CreditsListener;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

/**
 * One instance serves as the number input's text watcher, the message input's focus listener, the
 * item click listener for both the message list and the contact suggestion list, the handler for
 * LookupTask results, an SMS listener on Application, a credits listener and a permission result
 * listener.
 */
public class SMSConversationFragment extends Fragment implements TextWatcher,
        View.OnFocusChangeListener, AdapterView.OnItemClickListener, RequestHandler, HandleMessageCallback,
        CreditsListener, PermissionResultListener
{
    /**
     * Stays null until assigned elsewhere; every use here is null-checked, except in onStop, which
     * catches any failure.
     */
    SmsMessageAdapter messageAdapter;
    ListView messageList;
    TextView creditsView;
    RelativeLayout headerLayout;
    EditText messageInput, newNumberInput;
    RemovableImageView mediaPreview;
    TextView contactNameView;
    TextView numberView;
    /**
     * The number of the open conversation. Null or empty means a new message with no recipient
     * yet, and loadConversation then shows the number input instead of the message list.
     */
    String selectedNumber = "";
    /**
     * Created on the first non-empty text in onTextChanged, together with contactAdapter.
     */
    ListView contactSuggestions = null;
    private ContactSuggestionAdapter contactAdapter = null;
    SharedPreferences prefs = null;
    /**
     * Both are read from preferences in onActivityCreated; serverEmail is passed to every
     * SmsDatabase query, so threads are separated per stored address.
     */
    String serverEmail, fromNumber = null;
    private String ringtoNumber;
    private CreditManager creditManager = CreditManager.getInstance();
    private BannerAdHelper adHelper = null;
    /**
     * Stays null until a 1015 result with HTTP 200 arrives; a body without "Size" gives 0.
     */
    Long maxFileSize = null;
    /**
     * Path of the last picked or captured image. launchCamera also stores it in preferences under
     * "photopath" so that onActivityResult can fall back to it when this field is null.
     */
    String photoPath;
    private View rootView, callButton, attachButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Registering here pairs with the removal in onDestroy, so credit changes are received for
        // the fragment's whole life.
        rootView = inflater.inflate(R.layout.conversation_fragment, container, false);
        creditManager.addListener(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // adHelper is created in onActivityCreated, so this relies on that callback having run.
        creditManager.removeListener(this);
        adHelper.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // headerLayout, mediaPreview, contactNameView and numberView come from the activity's
        // layout, not rootView. onItemClick and refreshAfterSend choose different paths depending
        // on whether headerLayout is null.
        headerLayout = (RelativeLayout) getActivity().findViewById(R.id.header_layout);
        messageList = (ListView) rootView.findViewById(R.id.listMessages);
        creditsView = (TextView) rootView.findViewById(R.id.credits_view);

        // An empty currency type hides the balance and sets the field to null, and the null checks
        // in onResume then skip every later update.
        if(creditManager.getCurrencyType().equalsIgnoreCase(""))
        {
            creditsView.setVisibility(View.GONE);
            creditsView = null;
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Empty defaults mean a missing preference still yields usable strings for the database
        // calls.
        serverEmail = prefs.getString("server_email_address", "");
        ringtoNumber = prefs.getString("ringto_number", "");

        // The preview's remove action goes through FragmentRemoveListener, which receives this
        // fragment.
        mediaPreview = (RemovableImageView) getActivity().findViewById(R.id.media_preview);
        mediaPreview.setRemoveListener(new FragmentRemoveListener(this));

        if(creditsView != null) {
            // The balance and the currency type are joined by one space, so a balance of 10 with
            // type "Credits" reads "10 Credits".
            creditsView.setText(creditManager.getCredits() + " " + creditManager.getCurrencyType());
        }

        adHelper = new BannerAdHelper(getActivity(), R.id.fragment_ad_layout, R.id.fragment_ad_view,
                R.id.ad_subscription_view);
        fromNumber = prefs.getString("ringto_number", "");
        // Together these start the list at its newest row and scroll to new rows only while the
        // last row is already visible.
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        messageList.setStackFromBottom(true);
        // Message rows reach onItemClick, which offers Copy.
        messageList.setOnItemClickListener(this);
        messageInput = (EditText) rootView.findViewById(R.id.edt_message);
        messageInput.setOnFocusChangeListener(this);
        messageInput.addTextChangedListener(new LinkifyTextWatcher(this));
        newNumberInput = (EditText) rootView.findViewById(R.id.edt_number);
        // Each change to the number field calls onTextChanged, which filters the contact
        // suggestions.
        newNumberInput.addTextChangedListener(this);

        contactNameView = (TextView) getActivity().findViewById(R.id.text_contact);
        numberView = (TextView) getActivity().findViewById(R.id.text_number);

        rootView.findViewById(R.id.fragment_content_view).setOnClickListener(
                new ContentClickListener(this));

        callButton = rootView.findViewById(R.id.secondary_buttons);
        callButton.setOnClickListener(new CallButtonClickListener(this));
        attachButton = rootView.findViewById(R.id.tertiary_buttons);
        attachButton.setOnClickListener(new AttachButtonClickListener(this));

        // CONTACT_NUMBER opens that conversation. A missing key leaves selectedNumber null, which
        // loadConversation treats like a new message.
        Bundle bundle = getArguments();
        if(bundle != null) {
            String contactNumber = bundle.getString("CONTACT_NUMBER");

            // Runs only when an adapter already exists. The current number's contact photo becomes
            // the adapter's send bitmap; a missing contact, a missing photo, an id that does not
            // parse as a long or any load error turns the send image off.
            if((Application.getInstance().getCurrentNumber() != null) &&
                    (messageAdapter != null))
            {
                ContactRecord record = ContactUtils.lookupContactByNumber(getActivity(),
                        Application.getInstance().getCurrentNumber());

                if(record != null) {
                    try {
                        // Long.parseLong throws NumberFormatException for an id that is not
                        // numeric; the catch below turns the send image off in that case.
                        Bitmap photo = ContactUtils.loadContactPhoto(
                                Long.parseLong(record.getContactId()), getActivity());
                        if(photo != null) {
                            messageAdapter.setSendImageEnabled(true);
                            messageAdapter.setSendBitmap(photo);
                        }
                        else {
                            messageAdapter.setSendImageEnabled(false);
                        }
                    }
                    catch (Exception e) {
                        messageAdapter.setSendImageEnabled(false);
                    }
                }
                else {
                    messageAdapter.setSendImageEnabled(false);
                }
            }

            // Must come before loadConversation, which reads the selectedNumber set here.
            showContact(contactNumber);
        }

        // The toolbar is optional; without it the action bar is left as the activity set it up.
        View view = getActivity().findViewById(R.id.toolbar_main);
        if(view != null) {
            Toolbar toolbar = (Toolbar) view;
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if(actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        // Runs with or without arguments: an empty number shows the new-message input, and a set
        // number fills the list.
        loadConversation();
    }

    /**
     * Taking a photo is gated on write storage permission. If it is granted the camera starts at
     * once; otherwise either a rationale dialog is shown, whose buttons go to the two listeners,
     * or the system prompt is shown with code 2003, and a grant reported to onPermissionResult
     * with that code then starts the camera.
     */
    public void requestCameraPermission() {
        boolean hasPermission = ContextCompat.checkSelfPermission(getActivity(),
                permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        // Permission has already been granted
        if (hasPermission) {
            launchCamera();
        }
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed before asking for it.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Permission needed");
                builder.setCancelable(true);
                builder.setMessage("The application needs to be able to store your photo in order to send this photo to another user.");
                builder.setPositiveButton("Allow Permission",  new WriteStoragePermissionListener(this));
                builder.setNegativeButton("Deny", new WriteStorageDenyListener(this));
                builder.show();

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        getActivity(),
                        new String[] { permission.WRITE_EXTERNAL_STORAGE },
                        2003);
            }
        }
    }

    /**
     * Does nothing unless some activity can handle the capture intent. The photo file is created
     * first; if that throws IOException, photoFile stays null and no intent is started. The result
     * comes back to onActivityResult as request 1001.
     */
    private void launchCamera() {
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (pictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File photoFile = null;

            try {
                photoFile = ImageUtils.createImageFile(getActivity(), false);
                photoPath = photoFile.getAbsolutePath();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("photopath", photoPath);
                // commit writes synchronously, so the saved path is stored before the camera app
                // takes over.
                editor.commit();

            } catch (IOException e) {} // Error creating image file
            if(photoFile != null) {
                Uri photoURI = DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.N) ?
                        FileProvider.getUriForFile(getContext(),
                                getString(R.string.file_provider_authority),
                                photoFile) : Uri.fromFile(photoFile);

                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(pictureIntent, 1001);
            }
        }
    }

    /**
     * READ_EXTERNAL_STORAGE only exists as a runtime check from Jelly Bean on, so older systems
     * open the gallery directly. The system prompt uses code 2002, which onPermissionResult maps
     * back to openGallery.
     */
    public void choosePhoto() {
        if(DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN))
        {
            boolean hasPermission = ContextCompat.checkSelfPermission(getActivity(),
                    permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            // Permission has already been granted
            if (hasPermission) {
                openGallery();
            }
            else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        permission.READ_EXTERNAL_STORAGE)) {

                    // Explain why the permission is needed before asking for it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Permission needed");
                    builder.setCancelable(true);
                    builder.setMessage("In order to send a photo from your photo gallery, the app needs access to your external storage.");
                    builder.setPositiveButton("Allow Permission",  new ReadStoragePermissionListener(this));
                    builder.setNegativeButton("Deny", new ReadStorageDenyListener(this));
                    builder.show();

                } else {

                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(
                            getActivity(),
                            new String[] { permission.READ_EXTERNAL_STORAGE },
                            2002);
                }
            }
        }
        else
        {
            openGallery();
        }
    }

    /**
     * Picks one image from external storage; the result arrives in onActivityResult as request
     * 1000.
     */
    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, 1000);
    }

    /**
     * Clears the number and the visible text but does not reload. deleteConversation follows it
     * with loadConversation, which with the now empty number switches to the new-message input.
     */
    public void refresh() {
        // Each change of selectedNumber is passed to messageAdapter.setContactNumber; the other
        // setters keep that pairing too.
        selectedNumber = "";

        if(messageAdapter != null)
            messageAdapter.setContactNumber(selectedNumber);

        if(messageInput != null)
            messageInput.setText("");

        if(contactNameView != null)
            contactNameView.setText("");

        if(numberView != null)
            numberView.setText("");

        if(newNumberInput != null)
            newNumberInput.setText("");
    }

    /**
     * Sets the conversation number and fills the header name and the adapter's receive photo from
     * the contact found for it. The name is written only when it is non-empty, so otherwise the
     * previous text stays.
     */
    public void showContact(String contactNumber)
    {
        selectedNumber = contactNumber;

        if(messageAdapter != null)
            messageAdapter.setContactNumber(selectedNumber);

        // A null record, meaning no contact matches, skips both the name and the photo and only
        // turns the receive image off.
        ContactRecord record = ContactUtils.lookupContactByNumber(getActivity(), selectedNumber);
        if(record != null) {
            String name = record.getLookupName();

            if(name != null && !name.equalsIgnoreCase("")) {
                if(contactNameView != null) {
                    contactNameView.setText(name);
                }
            }

            // A photo found here becomes the receive bitmap; any failure clears it and disables
            // the receive image.
            if(messageAdapter != null) {
                try {
                    Bitmap photo = ContactUtils.loadContactPhoto(Long.parseLong(record.getContactId()), getActivity());
                    if(photo != null) {
                        messageAdapter.setReceiveImageEnabled(true);
                        messageAdapter.setReceiveBitmap(photo);
                    }
                    else {
                        messageAdapter.setReceiveBitmap(null);
                        messageAdapter.setReceiveImageEnabled(false);
                    }
                }
                catch (Exception e) {
                    messageAdapter.setReceiveBitmap(null);
                    messageAdapter.setReceiveImageEnabled(false);
                }
            }
        }
        else
        {
            if(messageAdapter != null)
                messageAdapter.setReceiveImageEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with removeSmsListener in onPause, so incoming message callbacks arrive only
        // while the fragment is resumed.
        Application.getInstance().addSmsListener(this);

        if(creditsView != null) {
            // Hides the balance when hosted by SwipeTabsActivity with ads on and no subscription
            // required; the text below is still updated.
            if((getActivity() != null) && (getActivity() instanceof SwipeTabsActivity) &&
                    getResources().getBoolean(R.bool.should_ads_be_used) &&
                    !getResources().getBoolean(R.bool.is_sub_required)){
                creditsView.setVisibility(View.GONE);
            }

            creditsView.setText(creditManager.getCredits() + " " + creditManager.getCurrencyType());
        }

        adHelper.onResume();
    }

    /**
     * PhoneNumberUtils.compare ignores formatting such as spaces, dashes and parentheses, so
     * "555-0100" and "5550100" refer to the same conversation.
     */
    public void onSmsSent(String number)
    {
        if((number != null) && (selectedNumber != null)) {
            if(PhoneNumberUtils.compare(number, selectedNumber))
                loadConversation();
        }
    }

    /**
     * Marks the thread read and shows the conversation before restoring any draft text and draft
     * image. A draft that is null or empty leaves the current input text untouched. The cursor is
     * queried on the calling thread, and CursorUpdateTask is posted to the list's queue so it
     * applies on the UI thread.
     */
    public void loadConversation()
    {
        if(selectedNumber != null && !selectedNumber.equalsIgnoreCase(""))
        {
            SmsDatabase.markThreadRead(getActivity(), selectedNumber, serverEmail);
            setConversationVisible(true);

            String draft = SmsDatabase.getDraft(getActivity(), selectedNumber, serverEmail);
            if(draft != null && !draft.equalsIgnoreCase(""))
            {
                messageInput.setText(draft);
            }

            // A stored draft file is restored only when the preview view exists; photoPath is
            // updated first so the restored image and the field agree.
            String path = SmsDatabase.getDraftFileName(getActivity(), selectedNumber, serverEmail);
            if(path != null && !path.equalsIgnoreCase("") && mediaPreview != null) {
                photoPath = path;
                saveDraftMedia(Uri.fromFile(new File(path)));
            }

            Cursor cursor = getConversationCursor();
            messageList.post(new CursorUpdateTask(this, cursor));
        }
        else
            setConversationVisible(false);
    }

    /**
     * getRecipient may adopt the typed number as selectedNumber as a side effect. Any Throwable
     * from lookup or dialing is swallowed, so a failed call shows nothing.
     */
    public void callContact()
    {
        try {
            String recipient = getRecipient();

            if(recipient != null && !recipient.equalsIgnoreCase("")) {
                placeCall(recipient);
            }
            else {
                // The hint differs by host: only SwipeTabsActivity offers a conversation list to
                // pick from.
                if(getActivity() instanceof SwipeTabsActivity) {
                    Toast.makeText(getActivity(), "Please select a contact to call from the " +
                            "conversation list or by entering a number in a new sms conversation.", Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(getActivity(), "Please select a contact to call by entering a number in a new sms conversation.", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Throwable throwable) {}
    }

    // Tapping the content while a recipient is typed shows the contact suggestions again.
    public void showContactSuggestions() {
        // Passes zero counts because onTextChanged only reads the text, which re-runs the filter
        // for what is already typed.
        if(newNumberInput.getVisibility() == View.VISIBLE)
            onTextChanged(newNumberInput.getText(), 0, 0, 0);
    }

    // Call button: call the contact of this conversation.
    public void onCallButtonClick() {
        callContact();
    }

    // Attach button: attach a picture from the gallery or the camera.
    public void showAttachMenu() {
        // Item 0 goes through the read-permission path for the gallery; item 1 goes through the
        // write-permission path for the camera.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(new String[]{"Choose Photo", "Take Photo"}, (dialog, which) -> {
            if(which == 0) choosePhoto(); else requestCameraPermission();
        });
        builder.show();
    }

    // Two-pane menu: deletes this conversation, refreshes the list on page 0 and empties the pane.
    public void deleteConversation() {
        // Assumes the host is SwipeTabsActivity and that page 0 implements Refreshable; any other
        // host fails with ClassCastException.
        Fragment list = ((SwipeTabsActivity) getActivity()).getPageFragment(0);
        // selectedNumber is handed to the task before refresh clears it, so this order must be
        // kept.
        new DeleteSmsTask(getActivity(), (Refreshable) list).execute(selectedNumber, "false");
        refresh();
        loadConversation();
    }

    /**
     * Kept so that onPermissionResult can place the call later when it reports request code 2004.
     */
    private String pendingCallNumber = "";

    /**
     * The parameter shadows the field of the same name. Storing it lets a later 2004 grant retry
     * the same call.
     */
    private void placeCall(String selectedNumber) {
        if(selectedNumber != null) {
            pendingCallNumber = selectedNumber;
            PhoneCaller.placeCall(getActivity(), selectedNumber);
        }
    }

    /**
     * Switches between the message list with its header and the bare number input used for a new
     * message.
     */
    void setConversationVisible(boolean visible) {
        if(visible) {
            if(messageList != null)
                messageList.setVisibility(View.VISIBLE);

            if(newNumberInput != null) {
                newNumberInput.setVisibility(View.GONE);
                // Clearing the text fires onTextChanged with empty text, which also hides the
                // contact suggestions.
                newNumberInput.setText("");
            }

            if(headerLayout != null) {
                if(contactNameView != null)
                    contactNameView.setVisibility(View.VISIBLE);

                headerLayout.setVisibility(View.VISIBLE);
            }

            // Shows the number formatted, e.g. "5550100100" may become "555-010-0100", depending
            // on the locale's number format.
            if(numberView != null)
                numberView.setText(PhoneNumberUtils.formatNumber(selectedNumber));
        }
        else {
            if(messageList != null)
                messageList.setVisibility(View.GONE);

            if(headerLayout != null) {
                headerLayout.setVisibility(View.GONE);

                if(contactNameView != null)
                    contactNameView.setVisibility(View.GONE);

                // The "New Message" title is set only when the header exists, even though the
                // header itself is hidden.
                if(numberView != null)
                    numberView.setText("New Message");
            }

            if(newNumberInput != null) {
                newNumberInput.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Deletes only the draft rows stored for the open number, with the id -1 skipped. sendMessage
     * calls this before inserting the outgoing row, so the saved draft does not remain next to the
     * sent message.
     */
    public void deleteConversationMessages() {
        if(selectedNumber != null && !selectedNumber.equalsIgnoreCase("")) {
            // delete all drafts
            List<Long> draftIds = SmsDatabase.getDraftIds(getActivity(), selectedNumber, serverEmail);
            for(long draftId: draftIds) {
                if(draftId != -1) {
                    SmsDatabase.deleteMessage(getActivity(), (int) draftId);
                }
            }
        }
    }

    public void setListAdapter(BaseAdapter adapter)
    {
        // The observer is registered before the adapter is attached, so the first data change is
        // already seen.
        adapter.registerDataSetObserver(new InvalidateObserver(this));
        messageList.setAdapter(adapter);
    }

    void showCursor(Cursor cursor)
    {
        // Can be called from a background thread, since the cursor is applied on the UI thread;
        // getActivity() must still be attached.
        getActivity().runOnUiThread(new CursorLoadTask(this, cursor));
    }

    @Override
    public void onPause() {
        super.onPause();
        Application.getInstance().removeSmsListener(this);
        adHelper.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // The catch also covers messageAdapter still being null.
            messageAdapter.releasePlayer();
        }
        catch (Throwable t) {
        }
    }

    // Receiving the Incoming Text
    @Override
    public boolean handleMessage(Message msg)
    {
        // Null data skips the type checks and still reloads the conversation below.
        Bundle data = msg.getData();

        if(data != null)
        {
            // An SMS_MESSAGE is stored whatever its sender. "update_ui" only reloads, and any
            // other type returns false so that another handler can take it.
            if(data.getString("MESSAGE_TYPE") != null &&
               data.getString("MESSAGE_TYPE").equalsIgnoreCase("SMS_MESSAGE"))
            {
                String from = data.getString("CONTACT_NUMBER");
                String body = data.getString("SMS_MESSAGE");
                long timeStamp = data.getLong("SMS_TIMESTAMP");
                String messageId = data.getString("MESSAGE_ID");
                String mmsFileName = data.getString("MMS_FILE_NAME");

                // If the new text is for this conversation
                boolean isSelected = selectedNumber != null && PhoneNumberUtils.compare(selectedNumber, from);

                // isSelected records whether the message belongs to the open conversation;
                // direction and the stored MMS file name come straight from the bundle.
                SmsDatabase.insertMessage(getActivity(), from, body, timeStamp, "MESSAGE_DIRECTION_RECEIVE",
                        isSelected, true, messageId, false, serverEmail, ringtoNumber, mmsFileName);

                // Only a SwipeTabsActivity host whose page 0 is a ConversationListFragment gets
                // its list refreshed.
                if((getActivity() != null) && (getActivity() instanceof SwipeTabsActivity)) {
                    Fragment fragment = ((SwipeTabsActivity)getActivity()).getPageFragment(0);
                    if(fragment != null && fragment instanceof ConversationListFragment) {
                        ((ConversationListFragment) fragment).refresh();
                    }
                }
            }
            else if(data.getString("MESSAGE_TYPE") != null &&
                    data.getString("MESSAGE_TYPE").equalsIgnoreCase("update_ui")) {}
            else
                return false;
        }

        // Reloads the open conversation even when the message was for another number, which keeps
        // the list current after any change.
        Cursor cursor = getConversationCursor();
        showCursor(cursor);

        return true;
    }

    /**
     * Stores the outgoing message and starts sending it. An MMS is sent when the preview is
     * visible with a path in its tag; otherwise trimmed non-empty text goes out as SMS; otherwise
     * a toast asks for text. In every case the list is reloaded and the input cleared afterwards.
     */
    public void sendMessage() {
        // Use the typed number when a new conversation is started
        if(newNumberInput != null && newNumberInput.getVisibility() == View.VISIBLE) {
            // The typed number replaces selectedNumber only when it differs, and the adapter is
            // kept in step with it.
            if(!newNumberInput.getText().toString().equalsIgnoreCase(selectedNumber)) {
                selectedNumber = newNumberInput.getText().toString();

                if(messageAdapter != null)
                    messageAdapter.setContactNumber(selectedNumber);
            }
        }

        // Switch to the conversation view when a new conversation is created
        if(newNumberInput != null && newNumberInput.getVisibility() == View.VISIBLE)
            setConversationVisible(true);

        // The typed number has to be read before this point, because setConversationVisible(true)
        // above clears the number input.
        deleteConversationMessages();

        // Trimmed, so a body of only spaces counts as empty and sends nothing.
        String body = messageInput.getText().toString().trim();
        boolean isMms = (mediaPreview != null && mediaPreview.getVisibility() == View.VISIBLE &&
                mediaPreview.getTag() != null);

        if(isMms) {
            // The preview's tag holds the image's file path.
            String photoPath = (String) mediaPreview.getTag();
            File file = new File(photoPath);
            // The row is inserted before the send starts, so its id can go to MmsSendThread and
            // come back with the result to update that same row.
            Long draftId = SmsDatabase.insertMessage(getActivity(), selectedNumber, body,
                    System.currentTimeMillis(), "MESSAGE_DIRECTION_SEND", true, false,
                    "0", false, serverEmail, ringtoNumber, photoPath);
            final String fileName = file.getName();
            new MmsSendThread(this, body, fileName, file, draftId).start();
            // Clearing the tag as well as the image means the next send is treated as plain SMS.
            mediaPreview.setTag(null);
            mediaPreview.clearImage();
            mediaPreview.setVisibility(View.GONE);
        }
        else if(!TextUtils.isEmpty(body)) {
            Long draftId = SmsDatabase.insertMessage(getActivity(), selectedNumber, body,
                    System.currentTimeMillis(), "MESSAGE_DIRECTION_SEND", true, false,
                    "0", false, serverEmail, ringtoNumber, null);
            // Make the request to send the sms message
            if(body != null && !body.trim().equalsIgnoreCase("")) {
                // Credentials come from preferences as "Id" and "Token", defaulting to 0 and "".
                // The result is returned to handle through this fragment as the RequestHandler.
                SendMessageRequest smsRequest = new SendMessageRequest(prefs.getInt("Id", 0),
                        prefs.getString("Token", ""), selectedNumber, fromNumber, body, draftId);
                LookupTask lookupTask = new LookupTask(getActivity(), this);
                lookupTask.execute(smsRequest);
            }
        }
        else {
            Toast.makeText(getActivity(),
                    "Please enter a message.", Toast.LENGTH_LONG).show();
        }

        // Runs after every branch, including the empty-message toast.
        Cursor cursor = getConversationCursor();
        showCursor(cursor);

        // The input is cleared even when nothing was sent.
        messageInput.setText("");
    }

    @Override
    public void onCreditsChanged(double newCredits) {
        // Credit changes may arrive on another thread, so the view update is posted to the UI
        // thread.
        getActivity().runOnUiThread(new CreditsUpdateRunnable(this, newCredits));
    }

    // Receiving the result from the SMS/MMS server
    @Override
    public void handle(final LookupResult result) {
        // A null result is treated as a timeout and only shows a toast.
        if(null != result) {
            StringBuilder logBuilder = new StringBuilder("onRequestComplete: Type = ");
            logBuilder.append(result.getRequestType());
            logBuilder.append(" Code = ");
            logBuilder.append(result.getStatusCode());
            logBuilder.append(" - ");
            logBuilder.append(result.getBody());

            switch (result.getRequestType()) {
                case 1006: // SMS sent
                    try {
                        // Get the current rowId which has been stored to be used to access these rows from the database.
                        ContentValues values = new ContentValues();
                        // For this request type the request object is the Long row id of the
                        // stored message.
                        Long rowId = (Long) result.getRequest();
                        int statusCode = result.getStatusCode();

                        switch(statusCode) {
                            case HttpURLConnection.HTTP_OK:
                                values.put("sms_message_sent_status", 1);
                                break;
                            // Each code other than 200 stores status 2; HTTP 200 stores 1. 402
                            // also opens the balance dialog, and 403 reports an invalid number.
                            case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
                                values.put("sms_message_sent_status", 2);
                                showNoBalanceDialog();
                                break;
                            case HttpURLConnection.HTTP_FORBIDDEN:
                                values.put("sms_message_sent_status", 2);
                                Toast.makeText(getActivity(),
                                        "Failed to send SMS. The number you are trying to " +
                                                "contact seems to be invalid.", Toast.LENGTH_LONG).show();
                                break;
                            default:
                                values.put("sms_message_sent_status", 2);
                                Toast.makeText(getActivity(),
                                        "Failed to send SMS. Please try again. If the issue " +
                                                "continues, please contact us.", Toast.LENGTH_LONG).show();
                                break;
                        }

                        // The status row is written before the credits are parsed, so a body that
                        // is not valid JSON still records the outcome.
                        SmsDatabase.updateMessage(getActivity(), values, rowId);

                        try {
                            // Update the remaining credits from the response
                            String body = result.getBody();
                            JSONObject jsonObject = new JSONObject(body);
                            // Missing keys default to 0, so a body like {} stores 0 free and 0
                            // paid credits; a body that is not JSON throws and leaves the stored
                            // credits unchanged.
                            double newFreeCredits = jsonObject.optDouble("FreeCreditsRemaining", 0);
                            double newPaidCredits = jsonObject.optDouble("PaidCreditsRemaining", 0);
                            creditManager.storeCredits(newFreeCredits, newPaidCredits);
                        } catch (Exception e) {}

                        // Refresh the UI
                        refreshAfterSend();
                    } catch (Exception e) { // Error occurred
                    }
                    break;
                case 1014: // MMS upload
                    try {
                        ContentValues values = new ContentValues();
                        // Here the request is the SmsRequest that carries the row id of the stored
                        // MMS.
                        SmsRequest smsRequest = (SmsRequest) result.getRequest();
                        Long rowId = smsRequest.getRowId();
                        int statusCode = result.getStatusCode();

                        switch(statusCode) {
                            case HttpURLConnection.HTTP_OK:
                                break;
                            case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
                                values.put("sms_message_sent_status", 2);
                                showNoBalanceDialog();
                                break;
                            case HttpURLConnection.HTTP_FORBIDDEN:
                                values.put("sms_message_sent_status", 2);
                                Toast.makeText(getActivity(),
                                        "Failed to send MMS. The number you are trying to " +
                                                "contact seems to be invalid.", Toast.LENGTH_LONG).show();
                                break;
                            case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
                                values.put("sms_message_sent_status", 2);
                                Toast.makeText(getActivity(),
                                        "Failed to send MMS. Attachment is too large. Must be less than 1.5 MB for external MMS " +
                                                "(15 MB for app-to-app MMS).", Toast.LENGTH_LONG).show();
                                break;
                            default:
                                values.put("sms_message_sent_status", 2);
                                Toast.makeText(getActivity(),
                                        "Failed to send MMS. Please try again. If the issue " +
                                                "continues, please contact us.", Toast.LENGTH_LONG).show();
                                break;
                        }

                        // A successful upload writes no status yet; the same SmsRequest is wrapped
                        // in SendMmsRequest and sent, so its row id reaches the later result,
                        // which this method also handles.
                        if(HttpURLConnection.HTTP_OK == result.getStatusCode()) {
                            SendMmsRequest mmsRequest = new SendMmsRequest(smsRequest);
                            LookupTask lookupTask = new LookupTask(getActivity(), this);
                            lookupTask.execute(mmsRequest);
                        }
                        else {
                            // Only failed uploads write status 2 and refresh at this stage.
                            SmsDatabase.updateMessage(getActivity(), values, rowId);
                            refreshAfterSend();
                        }
                    }
                    catch (Exception e) {
                    }
                    break;
                case 1013: // MMS sent
                    try {
                        ContentValues values = new ContentValues();
                        SmsRequest mmsRequest = (SmsRequest) result.getRequest();
                        int statusCode = result.getStatusCode();

                        switch(statusCode) {
                            case HttpURLConnection.HTTP_OK:
                                values.put("sms_message_sent_status", 1);
                                break;
                            case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
                                values.put("sms_message_sent_status", 2);
                                showNoBalanceDialog();
                                break;
                            case HttpURLConnection.HTTP_FORBIDDEN:
                                values.put("sms_message_sent_status", 2);
                                Toast.makeText(getActivity(),
                                        "Failed to send MMS. The number you are trying to " +
                                                "contact seems to be invalid.", Toast.LENGTH_LONG).show();
                                break;
                            default:
                                values.put("sms_message_sent_status", 2);
                                Toast.makeText(getActivity(),
                                        "Failed to send MMS. Please try again. If the issue " +
                                                "continues, please contact us.", Toast.LENGTH_LONG).show();
                                break;
                        }

                        // The row id travels with the request object from the upload step.
                        SmsDatabase.updateMessage(getActivity(), values, mmsRequest.getRowId());

                        try {
                            // Update the remaining credits from the response
                            String body = result.getBody();
                            JSONObject jsonObject = new JSONObject(body);
                            double newFreeCredits = jsonObject.optDouble("FreeCreditsRemaining", 0);
                            double newPaidCredits = jsonObject.optDouble("PaidCreditsRemaining", 0);
                            creditManager.storeCredits(newFreeCredits, newPaidCredits);
                        } catch (Exception e) {}

                        // Refresh the UI
                        refreshAfterSend();
                    } catch (Exception e) { // Error occurred
                    }
                    break;
                case 1015: // MMS size
                    try {
                        // A non-200 answer leaves any earlier maxFileSize in place.
                        if(HttpURLConnection.HTTP_OK == result.getStatusCode())
                        {
                            String body = result.getBody();

                            JSONObject reader = new JSONObject(body);

                            // A JSON body without "Size" sets the limit to 0.
                            maxFileSize = reader.optLong("Size", 0);
                            StringBuilder builder = new StringBuilder();
                            builder.append("onRequestComplete: Size=");
                            builder.append(maxFileSize);
                        }
                    }
                    catch (Exception e) {
                    }
                    break;
                default:
                    StringBuilder builder = new StringBuilder();
                    builder.append("Received a message with the wrong request type - ");
                    builder.append(result.getRequestType());
                    break;
            }
        }
        else {
            // Reached only for a null result.
            Toast.makeText(getActivity(),
                    "Request timed out, please check your internet connection and then try again.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Offers "Add" and "No Thanks" only when the currency type is "Credits", compared
     * case-insensitively; any other type gets a single "Ok" button.
     */
    private void showNoBalanceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("No Balance Remaining");
        builder.setCancelable(true);
        builder.setMessage("You have an insufficient balance remaining in your account. Please add to your balance to " +
                "continue sending SMS.");

        if(creditManager.getCurrencyType().equalsIgnoreCase("Credits")) {
            builder.setPositiveButton("Add", new AddCreditsClickListener(this));
            builder.setNegativeButton("No Thanks", new CancelClickListener(this));
        }
        else {
            builder.setPositiveButton("Ok", new DismissClickListener(this));
        }

        builder.show();
    }

    /**
     * Posts the cursor reload to the UI thread. When the activity has no header layout, it also
     * hides the number input and refreshes the conversation list on page 0 of a SwipeTabsActivity.
     */
    private void refreshAfterSend() {
        getActivity().runOnUiThread(new CursorRefreshRunnable(this));

        if(headerLayout == null) {
            if(newNumberInput != null) {
                newNumberInput.setVisibility(View.GONE);
            }

            if((getActivity() != null) && (getActivity() instanceof SwipeTabsActivity)) {
                Fragment fragment = ((SwipeTabsActivity)getActivity()).getPageFragment(0);
                if(fragment != null && fragment instanceof ConversationListFragment){
                    ((ConversationListFragment)fragment).refresh();
                }
            }
        }
    }

    /**
     * Every list reload goes through here, so the query always matches the current selectedNumber
     * and serverEmail.
     */
    final Cursor getConversationCursor() {
        return SmsDatabase.getConversation(getActivity(), selectedNumber, serverEmail);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * When the message input gains focus while the number input is visible, the typed number
     * becomes selectedNumber; e.g. typing "5550100" and then tapping the message box selects
     * "5550100".
     */
    @Override // OnFocusChange
    public void onFocusChange(View view, boolean hasFocus) {
        if(newNumberInput.getVisibility() == View.VISIBLE && hasFocus)
        {
            selectedNumber = newNumberInput.getText().toString();

            if(messageAdapter != null)
                messageAdapter.setContactNumber(selectedNumber);
        }
    }

    /**
     * Non-empty text shows and filters the suggestions; empty text hides them.
     */
    @Override // Callback
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Show the contact suggestions while typing the number
        if(s != null && s.length() > 0)
        {
            if(contactSuggestions == null)
            {
                contactSuggestions = (ListView) rootView.findViewById(R.id.list_contacts);
                contactSuggestions.setOnItemClickListener(this);

                // The display_name and _id columns fill text1 and text2 of each row, which
                // onItemClick later reads back as the row's children.
                String[] from = new String[]{"display_name", "_id"};
                int[] to = new int[]{R.id.text1, R.id.text2};
                contactAdapter = new ContactSuggestionAdapter(this, getActivity(), R.layout.display_contact, from, to);
                // The filter runs its query through ContactFilterProvider, which receives this
                // fragment.
                contactAdapter.setFilterQueryProvider(new ContactFilterProvider(this));
                contactSuggestions.setAdapter(contactAdapter);
            }

            if(contactSuggestions != null)
                contactSuggestions.setVisibility(View.VISIBLE);

            // Filtering runs asynchronously; the adapter is set again after each call.
            contactAdapter.getFilter().filter(s);
            contactSuggestions.setAdapter(contactAdapter);
        }
        else {
            if(contactSuggestions != null) {
                contactSuggestions.setVisibility(View.GONE);
            }
        }
    }

    @Override // Callback OnItemClick
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        // Serves both lists: message rows carry a PlayerViewHolder tag and get a Copy menu, while
        // any other row is treated as a contact suggestion.
        if((v.getTag() != null) && (v.getTag() instanceof PlayerViewHolder)) {
            PlayerViewHolder holder = (PlayerViewHolder)v.getTag();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(new String[]{"Copy"}, new CopyTextClickListener(this, holder));
            builder.show();
        }
        else {
            // Child 1 holds the contact name and child 2 the contact id, matching the text1 and
            // text2 mapping set in onTextChanged.
            LinearLayout layout = (LinearLayout) v;
            TextView textView = (TextView) layout.getChildAt(1);
            String contactName = textView.getText().toString();

            textView = (TextView) layout.getChildAt(2);
            String contactId = textView.getText().toString();

            //  Get Cursor
            Uri uri = ContactsContract.Contacts.CONTENT_URI;
            String selection = "_id = ?";
            Cursor cursor = getActivity().getContentResolver().query(uri, null, selection,
                    new String[]{contactId}, null);
            // Reads the numbers of the one contact whose _id matches the tapped row.
            ContactRecord record = ContactUtils.readAllContacts(getActivity(), contactName, cursor);
            String[] descriptions = record.getSmsDescriptions();
            String[] numbers = record.getNumbers();

            // A contact with several numbers gets a chooser titled with its name; one with no
            // numbers leaves everything unchanged.
            if(numbers.length > 1) {
                // Let the user pick which number of the contact to send the message to
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(contactName);
                builder.setItems(descriptions, new NumberChoiceListener(this, numbers, contactName));
                builder.show();
            }
            else if(numbers.length == 1){
                //  Hide this after selection
                if(contactSuggestions != null)
                    contactSuggestions.setVisibility(View.GONE);

                selectedNumber = numbers[0];

                if(messageAdapter != null)
                    messageAdapter.setContactNumber(selectedNumber);

                // With a header, the conversation is loaded and shown at once, and the raw number
                // then replaces the formatted one set by setConversationVisible.
                if(headerLayout != null)
                {
                    // Reload the conversation
                    loadConversation();
                    setConversationVisible(true);
                    numberView.setText(numbers[0]);
                    contactNameView.setText(contactName);
                }
                else
                {
                    // Without a header, -1 means no stored thread for this number, so the number
                    // is only placed in the input for a new message.
                    Long threadId = SmsDatabase.getThreadId(getActivity(), selectedNumber, serverEmail);

                    // The conversation exists
                    if(threadId != -1)
                    {
                        loadConversation();
                    }
                    else {
                        // Setting the text fires onTextChanged again, so the suggestions are
                        // hidden once more just after this line.
                        newNumberInput.setText(selectedNumber);

                        // Hide this after selection
                        if(contactSuggestions != null)
                            contactSuggestions.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Returns the text untrimmed, or "" when there is no input or no text.
     */
    public final String getMessageText() {
        if(messageInput != null && messageInput.getText() != null)
            return messageInput.getText().toString();
        return "";
    }

    /**
     * Returns the tag's string form, or null when no image path is attached.
     */
    public final String getMediaPath() {
        if(mediaPreview != null && mediaPreview.getTag() != null) {
            return mediaPreview.getTag().toString();
        }

        return null;
    }
    /**
     * With no selected number, the typed text becomes selectedNumber, but it is returned only
     * while the number input is visible and non-empty. For example, selectedNumber "" with a
     * hidden input holding "555" sets selectedNumber to "555" and returns "".
     */
    public final String getRecipient() {
        String recipient = "";

        if (selectedNumber != null && !selectedNumber.equalsIgnoreCase("")) {
            recipient = selectedNumber;
        }
        else {
            selectedNumber = newNumberInput.getText().toString();

            if(messageAdapter != null)
                messageAdapter.setContactNumber(selectedNumber);

            if (newNumberInput != null && newNumberInput.getVisibility() == View.VISIBLE) {
                if (!newNumberInput.getText().toString().equalsIgnoreCase(""))
                    recipient = newNumberInput.getText().toString();
            }
        }

        return recipient;
    }

    public final String getSelectedNumber() {
        return selectedNumber;
    }

    /**
     * Reads the number input directly, so it must not be called before onActivityCreated has run.
     */
    public int getInputBaseline() {
        return newNumberInput.getBaseline();
    }

    /**
     * The image is loaded into the preview, and ImageLoadCallback handles the result for this
     * fragment.
     */
    private void saveDraftMedia(Uri path) {
        StringBuilder builder = new StringBuilder();
        builder.append("Saving the draft mms - ");
        builder.append(path);

        mediaPreview.loadImage(path, new ImageLoadCallback(this, getActivity()));
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data){
        StringBuilder builder = new StringBuilder();
        builder.append("onActivityResult: ");
        builder.append(requestCode);
        builder.append(" with resultCode: ");
        builder.append(resultCode);

        // Request 1000 is the gallery pick from openGallery; request 1001 below is the camera
        // capture from launchCamera. Cancelled results are ignored.
        if (requestCode == 1000 && resultCode == FragmentActivity.RESULT_OK) {
            System.gc();

            // The picked image's file path is read from the DATA column of its content URI.
            Uri selectedImageUri = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            // Get the cursor
            Cursor cursor = getActivity().getContentResolver().query(selectedImageUri,
                    filePathColumn, null, null, null);

            if(cursor != null) {
                // Move to first row
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String imgDecodableString = cursor.getString(columnIndex);
                cursor.close();

                // Set the Image in ImageView after decoding the String
                if(imgDecodableString != null && !imgDecodableString.startsWith("http")) {
                    // A local path is used as is, while a value starting with "http" goes through
                    // ImageUtils.loadScaledImage to get a path; both then load the picked URI into
                    // the preview.
                    photoPath = imgDecodableString;
                    saveDraftMedia(selectedImageUri);
                }
                else {
                    photoPath = ImageUtils.loadScaledImage(getActivity(),
                            selectedImageUri, null);
                    saveDraftMedia(selectedImageUri);
                }
            }
        }
        else if (requestCode == 1001 && resultCode == FragmentActivity.RESULT_OK) {
            // If the Photo path is empty here use the photo path from the shared preferences
            if(photoPath == null)
                photoPath = prefs.getString("photopath", "");

            // The camera writes to the file chosen in launchCamera, so only its path is needed
            // here; the preference fallback covers a null field.
            saveDraftMedia(Uri.fromFile(new File(photoPath)));
        }
    }//onActivityResult

    /**
     * Turns only the flag off; clearReceiveBitmap drops the bitmap separately.
     */
    public void disableReceiveImage() {
        if(messageAdapter != null)
            messageAdapter.setReceiveImageEnabled(false);
    }

    public void clearReceiveBitmap() {
        if(messageAdapter != null) {
            messageAdapter.setReceiveBitmap(null);
        }
    }

    /**
     * Acts only on grants; a denied request does nothing. Codes 2002 and 2003 match choosePhoto
     * and requestCameraPermission, and 2004 retries the call with pendingCallNumber.
     */
    @Override
    public void onPermissionResult(int requestCode, int grantResult) {
        if ((requestCode == 2002) && (grantResult == PackageManager.PERMISSION_GRANTED)) {
            openGallery();
        }
        else if ((requestCode == 2003) && (grantResult == PackageManager.PERMISSION_GRANTED)) {
            launchCamera();
        }
        else if ((requestCode == 2004) && (grantResult == PackageManager.PERMISSION_GRANTED)) {
            placeCall(pendingCallNumber);
        }
    }

    // Opens the image full screen with a shared element transition
    static void openImageViewer(SMSConversationFragment fragment, View view, String imagePath,
                                double imageHeight, double imageWidth, boolean isPreview) {
        // The path and size go as extras for SMSImageActivity to read.
        Intent intent = new Intent(fragment.getActivity(), SMSImageActivity.class);
        intent.putExtra("ImageFilePath", imagePath);
        intent.putExtra("ImageHeight", imageHeight);
        intent.putExtra("ImageWidth", imageWidth);

        // The shared view is the preview image for a draft, or the row's player_play view for a
        // sent message.
        View imageView = isPreview ? view.findViewById(R.id.media_preview) : view.findViewById(R.id.player_play);
        // Shared element transitions pair views by name, so the target activity has to give its
        // view the same name, "detail:header:image".
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.getActivity(),
                new Pair<View, String>(imageView, "detail:header:image"));
        ActivityCompat.startActivity(fragment.getActivity(), intent, options.toBundle());
    }

    // Puts the text of the message back into an empty input and removes the stored message
    static void restoreMessageToInput(SMSConversationFragment fragment, PlayerViewHolder holder) {
        // Acts only on an empty input, so text already being typed is never overwritten.
        if(fragment.messageInput.getText().toString().equalsIgnoreCase("")) {
            String text = holder.titleView.getText().toString();
            fragment.messageInput.setText(text);
            // The stored row is deleted and the list reloaded, which moves the message back into
            // the input to be edited.
            SmsDatabase.deleteMessage(fragment.getActivity(), (int) holder.rowId);
            fragment.showCursor(fragment.getConversationCursor());
        }
    }

    static void showMediaTooLargeDialog(SMSConversationFragment fragment, long maxSize) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle("Media Too Large");
        builder.setCancelable(true);
        // The limit is shown in decimal megabytes, e.g. a maxSize of 1500000 is shown as "1.5 MB".
        builder.setMessage("This image is too large to send. Please reduce the size below " + maxSize / 1E06 + " MB");
        builder.setPositiveButton("OK", new DismissMediaDialogListener(fragment));
        builder.show();
    }

    // Contacts with a phone number whose name contains the filter text
    static Cursor queryContacts(SMSConversationFragment fragment, String filter) {
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = {"_id", "display_name"};
        // The show-all preference defaults to true; when it is false, only contacts in visible
        // groups are matched.
        String selection = !fragment.prefs.getBoolean(fragment.getString(R.string.pref_show_all_contacts), true)
                ? "has_phone_number = '1' AND in_visible_group = '1' AND display_name LIKE ?"
                : "has_phone_number = '1' AND display_name LIKE ?";
        // The filter is wrapped in % for a substring match, so "ann" matches "Joanna"; SQLite LIKE
        // ignores ASCII case, and a % or _ typed by the user acts as a wildcard.
        return fragment.getActivity().getContentResolver().query(uri, projection, selection,
                new String[]{"%" + filter + "%"}, "display_name COLLATE LOCALIZED ASC");
    }
}
