/*
 * Shows a full-screen feedback dialog over a blurred snapshot of the calling screen. The user
 * picks a subject type, writes a message and attaches images from the gallery, and the fragment
 * then hands everything to a mail app as one send intent with several attachments. newInstance
 * puts the snapshot in the arguments, onCreate reads the customer id, and onCreateView wires the
 * views and the screenshot strip. Picked images are decoded into the bitmap list while their URIs
 * go into a parallel list, which onClick later attaches. The send button is enabled only while
 * both subject and message hold text, and the dialog closes when the mail app returns.
 */
package com.mividex.mofeedback;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fivehundredpx.android.blur.BlurringView;
import com.jaredrummler.android.device.DeviceName;
import com.mividex.mofeedback.adapter.MOAScreenshotListAdapter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import nl.mividex.lib.app.MyOrder;

public class MOAFeedbackFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Request code for the image chooser; onActivityResult tells the two results apart by these
     * codes.
     */
    private static final int PICK_IMAGE = 1337;
    /**
     * Request code for the mail intent; any result for it, sent or cancelled, dismisses the
     * dialog.
     */
    private static final int SEND_MAIL = 8000;
    private EditText subject;
    private EditText message;
    private TextView deviceName, osVersion, appVersion;
    private CheckBox contactCheckbox;
    private RecyclerView screenshotsList;
    /**
     * Decoded bitmaps of picked images in pick order; the adapter is built on this list.
     */
    private List<Bitmap> screenshots;
    private BlurringView blurringView;
    private Button sendFeedback;
    private boolean subjectPicked;
    private Bitmap oldView;
    /**
     * URIs of picked images, kept in the same order as screenshots; strip position p (p of 1 or
     * more) maps to index p - 1, and the whole list is attached to the mail.
     */
    private ArrayList<Uri> screenshotUris;
    private MOAScreenshotListAdapter adapter;

    /**
     * Shown in the mail body only when the login is valid; it keeps "-" until onCreate reads it
     * from the session.
     */
    private String customerId = "-";

    /**
     * Stores the snapshot under the "image" key, which onCreateView reads back to fill the blurred
     * background; a null bitmap just leaves the background empty.
     */
    public static MOAFeedbackFragment newInstance(Bitmap bitmap) {
        MOAFeedbackFragment f = new MOAFeedbackFragment();
        Bundle args = new Bundle();
        args.putParcelable("image", bitmap);
        f.setArguments(args);

        return f;
    }

    public MOAFeedbackFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme);
        // Read once when the fragment is created, so the mail carries the id from that moment.
        customerId = MyOrder.getInstance().getMOSession().getCustomerId();
    }

    /**
     * Enables send only when both subject and message are non-empty. It runs after each message
     * edit, after a subject is picked, and once when the view is built, since the subject has no
     * watcher of its own.
     */
    private void determineButtonState() {
        // disable if empty
        if (subject.getText() != null && subject.getText().length() > 0 && message.getText() != null && message.getText().length() > 0) {
            sendFeedback.setEnabled(true);
        } else {
            sendFeedback.setEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_moafeedback, container, false);
        blurringView = (BlurringView) v.findViewById(R.id.blurring_view);
        screenshots = new ArrayList<Bitmap>();
        screenshotUris = new ArrayList<Uri>();
        // keep the layout from being resized when the keyboard opens
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        ImageView blurredView = (ImageView) v.findViewById(R.id.background);
        // apply blur to the passed view
        if (getArguments() != null) {
            // Same key that newInstance uses; the fragment can also exist without arguments, and
            // then the background stays unset.
            oldView = getArguments().getParcelable("image");
            if (oldView != null)
                blurredView.setImageBitmap(oldView);
        }

        // The blurring view draws a blurred copy of the image view holding the snapshot.
        blurringView.setBlurredView(blurredView);
        subject = (EditText) v.findViewById(R.id.subject);
        message = (EditText) v.findViewById(R.id.message);
        contactCheckbox = (CheckBox) v.findViewById(R.id.contactCheckbox);
        // Only the message gets a watcher; the subject is re-checked from the picker callback in
        // onClick instead.
        message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                determineButtonState();
            }
        });

        subject.setOnClickListener(this);
        v.findViewById(R.id.feedback_close).setOnClickListener(this);
        screenshotsList = (RecyclerView) v.findViewById(R.id.screenshots_list);
        screenshotsList.setHasFixedSize(true);
        screenshotsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        adapter = new MOAScreenshotListAdapter(screenshots, R.layout.screenshot_item);
        adapter.setItemClickListener(new MOAScreenshotListAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Position 0 acts as the add entry and opens a system chooser for any image type;
                // the picked image comes back through onActivityResult with PICK_IMAGE.
                if (position == 0) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
                } else {
                    Intent intent = new Intent(getActivity(), MOAFullscreenImageActivity.class);
                    // Other positions are offset by one, so tapping position 2 opens
                    // screenshotUris.get(1), the second picked image, passed to the full-screen
                    // activity under "imageuri".
                    Uri image = screenshotUris.get(position - 1);
                    Bundle extra = new Bundle();
                    extra.putParcelable("imageuri", image);
                    intent.putExtras(extra);
                    startActivity(intent);
                }
            }
        });
        screenshotsList.setAdapter(adapter);

        // The three device fields are read back from these TextViews when the mail body is built,
        // so what is shown is what gets sent.
        deviceName = (TextView) v.findViewById(R.id.device);
        deviceName.setText(DeviceName.getDeviceName());
        osVersion = (TextView) v.findViewById(R.id.osVersion);
        osVersion.setText(Build.VERSION.RELEASE);
        appVersion = (TextView) v.findViewById(R.id.appVersion);
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // Formats name then code, so versionName 2.3 with versionCode 45 gives "2.3 (45)"; if
            // the lookup fails, the field keeps its layout text.
            appVersion.setText(pInfo.versionName + " (" + pInfo.versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        sendFeedback = (Button) v.findViewById(R.id.sendFeedback);
        sendFeedback.setOnClickListener(this);
        // Sets the initial enabled state from whatever the fields hold when the view is built.
        determineButtonState();
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE) {
            // With no data, no image was returned and nothing is added.
            if (data != null) {
                try {
                    InputStream inputStream = getContext().getContentResolver().openInputStream(data.getData());
                    Bitmap newItem;
                    // The finally block closes the stream even when decoding throws.
                    try {
                        newItem = BitmapFactory.decodeStream(inputStream);
                    } finally {
                        if (inputStream != null)
                            inputStream.close();
                    }
                    // Both lists are appended together so each URI stays at the same index as its
                    // bitmap; a read failure above skips both appends.
                    screenshots.add(newItem);
                    screenshotUris.add(data.getData());
                    adapter.add(newItem);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == SEND_MAIL) {
            // Dismisses on any result code, whether the mail was sent or not.
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title bar; window features must be requested before content is added, and
        // this hook runs first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.feedback_close) {
            dismiss();
        } else if (v.getId() == R.id.subject) {
            // The subject field opens a picker of five localized feedback types, and the chosen
            // label becomes the subject text.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);

            builder.setTitle(getString(R.string.feedbacksubject));
            final String[] types = new String[]{getString(R.string.feedbacktypequestion), getString(R.string.feedbacktyperemark), getString(R.string.feedbacktypetip), getString(R.string.feedbacktypecomplaint), getString(R.string.feedbacktypecompliment)};
            builder.setItems(types, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                    String choice = types[which];
                    subject.setText(choice);
                    subjectPicked = true;
                    // Re-checked here because subject changes do not pass through a text watcher.
                    determineButtonState();
                }
            });
            builder.show();
        } else if (v.getId() == R.id.sendFeedback) {
            // SEND_MULTIPLE is used because EXTRA_STREAM below carries a list of URIs, one per
            // attached image.
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

            // Built as HTML and converted with Html.fromHtml, so each <br/> becomes a line break.
            // The user's message is escaped and its line breaks become <br/>. The customer id is only included
            // when the login is valid.
            String emailbody = TextUtils.htmlEncode(message.getText().toString()).replace("\n", "<br/>") + "<br/> <br/> " + getString(R.string.feedbackextra) + "<br/><br/>" +
                    getString(R.string.feedbackdevice) + ": " + deviceName.getText() + "<br/>" +
                    getString(R.string.feedbackos) + ": " + osVersion.getText() + "<br/>" +
                    getString(R.string.feedbackapp) + ": " + appVersion.getText() + "<br/><br/>" +
                    getString(R.string.feedbackmaillogin) + ": " + (MyOrder.getInstance().isValidLogin() ? (getString(R.string.yes) + " (customerId: " + customerId + ")") : getString(R.string.no)) + "<br/>" +
                    getString(R.string.feedbackmailtimezone) + ": " + TimeZone.getDefault().getDisplayName() + "<br/>" +
                    getString(R.string.feedbackmailcontact) + ": " + (contactCheckbox.isChecked() ? getString(R.string.yes) : getString(R.string.no));

            emailIntent.setType("plain/text");

            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            // The subject line wraps the picked type label, so picking the question type puts its
            // label right after "Feedback: ".
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback: " + subject.getText() + " Acme app");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailbody));
            // Attaches every picked image by URI; with no picks the list is empty and the mail has
            // no attachments.
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, screenshotUris);

            // Started for a result so the return arrives in onActivityResult with SEND_MAIL and
            // closes this dialog.
            startActivityForResult(emailIntent, SEND_MAIL);
        }
    }
}
