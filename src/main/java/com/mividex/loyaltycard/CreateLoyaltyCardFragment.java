/*
 * Lets the user create a new loyalty card or edit an existing one. It fills a form with a name, a
 * card number, a description and front, back and logo images, then sends the result through the
 * loyalty card DAO. Every image, whether from the camera or the gallery, passes through
 * ImageEditActivity, and its result lands in the view named by imageToscan. State that must
 * outlive trips to other activities lives in the LoyaltyCardModel held by
 * LoyaltyCardCreationHelper: field text, the pending image path and slot, the editing flag and the
 * chosen bitmaps. onResume reapplies that state, and a successful save clears it and moves to the
 * loyalty card screen.
 */
package com.mividex.loyaltycard;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.CoreFragment;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.LoyaltyCard;
import com.mividex.core.api.utils.Log;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.image.ImageEditActivity;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;
import nl.mividex.lib.permission.PermissionUtil;
import com.mividex.core.widget.DrawableClickListener;
import com.mividex.core.widget.MyOrderEditText;
import com.mividex.loyaltycard.utils.LoyaltyCardCreationHelper;
import com.mividex.loyaltycard.utils.LoyaltyCardModel;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import nl.mividex.lib.image.ImageLoader;
import nl.mividex.lib.model.MONotification;

/**
 * Acts as the single click listener for the image slots and the save button, and receives the
 * results of the camera and storage permission requests made from this fragment.
 */
public class CreateLoyaltyCardFragment extends CoreFragment implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request codes 1 to 4 are told apart only by the switch in onActivityResult, so each must
     * stay distinct from the others.
     */
    private static final int REQUEST_EDIT_IMAGE = 3;

    /**
     * Card being edited, taken from the arguments or else from the shared model; it stays null
     * when a new card is created and the model holds no card.
     */
    private LoyaltyCard card;

    private ImageView mainImage;
    private TextView displayImageText;
    private ImageView frontImage;
    private ImageView backImage;
    private ImageView logoImage;
    private Button btnSaveCard;
    private MyOrderEditText name;
    private MyOrderEditText cardNmber;
    private MyOrderEditText description;

    private static final int REQUEST_IMAGE_CAPTURE = 1;

    private static final int REQUEST_PICK_IMAGE = 2;

    private static final int SCANNER_ACTIVITY_CODE = 4;
    /**
     * File Uri that the camera app writes into, set by dispatchTakePicture just before the capture
     * starts; saveModel and the capture result both read it.
     */
    private Uri mCurrentPhotoPath;

    /**
     * These tags are stored in the shared model as the pending image type and compared back
     * against these same constants later, so changing a value changes what earlier stored model
     * state matches.
     */
    private static final String FRONT_IMAGE = "front_image";
    private static final String BACK_IMAGE = "back_image";
    private static final String LOGO_IMAGE = "logog_image";
    /**
     * Slot that the next image result fills; it is null until one of the image views is clicked or
     * the model supplies a slot.
     */
    private String imageToscan = null;
    /**
     * Read once from the arguments, with false when absent; it picks the button text, the screen
     * title, and updateCard over storeCard.
     */
    private boolean isEditable;
    /**
     * Required by isCardValid; it is set when an edited front image comes back or when the loaded
     * card has a front or template front image.
     */
    private boolean isFrontImageAdded;
    /**
     * Barcode format reported by the scanner, stored together with the scanned number.
     */
    private String formatType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, card and isEditable keep their defaults. Without a card argument, the
        // model's card is used, so a fragment rebuilt while the model still holds a card keeps
        // editing it.
        if (getArguments() != null) {
            card = (LoyaltyCard) getArguments().get("loyaltySerializeObj");
            isEditable = getArguments().getBoolean("isEditAble");
            if (card == null) {
                LoyaltyCardModel model = LoyaltyCardCreationHelper.getInstance().getCurrentModel();
                if (model != null && model.getCard() != null) {
                    card = model.getCard();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_card_fragment, container, false);
        // Logs the same screen name for both create and edit mode.
        GAHelper.logScreen(AnalyticsScreenName.LOYALTYCARD_UPDATE_CREATE.getName(), getActivity());
        mainImage = (ImageView) view.findViewById(R.id.select_image);
        mainImage.setOnClickListener(CreateLoyaltyCardFragment.this);
        displayImageText = (TextView) view.findViewById(R.id.imageText);
        frontImage = (ImageView) view.findViewById(R.id.select_front_image);
        frontImage.setOnClickListener(CreateLoyaltyCardFragment.this);
        backImage = (ImageView) view.findViewById(R.id.select_back_image);
        backImage.setOnClickListener(CreateLoyaltyCardFragment.this);
        logoImage = (ImageView) view.findViewById(R.id.select_logo);
        logoImage.setOnClickListener(CreateLoyaltyCardFragment.this);
        description = (MyOrderEditText) view.findViewById(R.id.card_description);
        name = (MyOrderEditText) view.findViewById(R.id.card_name);
        cardNmber = (MyOrderEditText) view.findViewById(R.id.card_number);
        btnSaveCard = (Button) view.findViewById(R.id.save_card);
        btnSaveCard.setOnClickListener(CreateLoyaltyCardFragment.this);
        // Edit mode offers "save changes" and create mode offers "create"; saveCard uses the same
        // flag to choose between update and store.
        if (isEditable) {
            btnSaveCard.setText(R.string.loyaltycardsavechanges);
        } else {
            btnSaveCard.setText(R.string.loyaltycardcreate);
        }
        // Tapping the drawable of the card number field opens the scanner, and its result, under
        // SCANNER_ACTIVITY_CODE, fills this same field.
        cardNmber.setDrawableClickListener(new DrawableClickListener() {
            @Override
            public void onClick(DrawablePosition target) {
                Intent scanner = new Intent(getActivity(), LoyaltyCardScannerActivity.class);
                startActivityForResult(scanner, SCANNER_ACTIVITY_CODE);
            }
        });

        mainImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        logoImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        backImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Must run after every view above is bound, because it writes the card's values into them.
        setCardDetails();
        return view;
    }

    @Override
    public void onClick(View v) {
        // The large main image and the front thumbnail both target the front slot; any other
        // clicked view reaches the final branch.
        if (R.id.select_image == v.getId()) {
            imageToscan = FRONT_IMAGE;
        } else if (R.id.select_front_image == v.getId()) {
            imageToscan = FRONT_IMAGE;
        } else if (R.id.select_back_image == v.getId()) {
            imageToscan = BACK_IMAGE;
        } else if (R.id.select_logo == v.getId()) {
            imageToscan = LOGO_IMAGE;
        } else {
            // The save path validates, saves only when the form is valid, and returns before the
            // image source dialog can open.
            if (isCardValid()) {
                saveCard();
            }
            return;
        }
        // Opens the camera or gallery chooser for the slot just chosen, then hides the keyboard so
        // it does not cover the dialog.
        openImageIntent();
        hideSoftInput();
    }

    /**
     * Once a front image exists, the prompt text is removed and the main image is stretched to
     * fill its bounds.
     */
    private void hideClickText() {
        displayImageText.setVisibility(View.GONE);
        mainImage.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**
     * Copies the form into the shared model so it survives the trip to the camera app; an empty
     * field leaves the model's earlier value in place. The helper must already hold a current
     * model.
     */
    private void saveModel() {
        LoyaltyCardModel model = LoyaltyCardCreationHelper.getInstance().getCurrentModel();
        if (!TextUtils.isEmpty(name.getText().toString())) {
            model.setName(name.getText().toString());
        }
        if (!TextUtils.isEmpty(cardNmber.getText().toString())) {
            model.setCardNumber(cardNmber.getText().toString());
        }
        if (!TextUtils.isEmpty(description.getText().toString())) {
            model.setDescription(description.getText().toString());
        }
        // With a pending camera file, only the path of the current slot is recorded, so
        // setModelDetails can later find that file by slot; with no file, every slot path and the
        // type are cleared.
        if (mCurrentPhotoPath != null) {
            model.setImageType(imageToscan);
            if (imageToscan == FRONT_IMAGE) {
                model.setFrontImagePath(mCurrentPhotoPath.getPath());
            } else if (imageToscan == BACK_IMAGE) {
                model.setBackImagePath(mCurrentPhotoPath.getPath());
            } else if (imageToscan == LOGO_IMAGE) {
                model.setLogoImagePath(mCurrentPhotoPath.getPath());
            }
        } else {
            model.setImageType(null);
            model.setFrontImagePath(null);
            model.setBackImagePath(null);
            model.setLogoImagePath(null);
        }
    }

    /**
     * Builds a fresh LoyaltyCard from the form text instead of changing the loaded card, copying
     * over only the id and template fields below.
     */
    private void saveCard() {

        LoyaltyCard newCard = new LoyaltyCard();
        newCard.setTitle(name.getText().toString());
        newCard.setCustomerId(cardNmber.getText().toString());
        newCard.setDescription(description.getText().toString());

        // Uses the same fallback to the model's card as onCreate, in case the card was not
        // available when the fragment was created.
        if (card == null) {
            LoyaltyCardModel model = LoyaltyCardCreationHelper.getInstance().getCurrentModel();
            if (model != null && model.getCard() != null) {
                card = model.getCard();
            }
        }

        if (card != null) {
            // An id is sent only when it is positive, so a card with id 0 is treated like a new
            // one.
            if (card.getId() > 0) {
                newCard.setId(card.getId());
            }
            if (card.getTemplateName() != null) {
                newCard.setTemplateId(card.getId());
            }
        }

        // The loading view stays up until one of the callbacks below hides it.
        showLoadingView(true);
        Bitmap bitmapFrontImage = null;
        Bitmap bitmapBackImage = null;
        Bitmap bitmapLogoimage = null;

        // The bitmaps come from whatever each view currently shows, including images loaded from
        // the card's URLs. Each drawable is cast to BitmapDrawable, and an empty view gives a null
        // bitmap that is passed on as null.
        BitmapDrawable frontDrawable = (BitmapDrawable) frontImage.getDrawable();
        if (frontDrawable != null) {
            bitmapFrontImage = frontDrawable.getBitmap();
        }
        BitmapDrawable backDrawable = (BitmapDrawable) backImage.getDrawable();
        if (backDrawable != null) {
            bitmapBackImage = backDrawable.getBitmap();
        }
        BitmapDrawable logoDrawable = (BitmapDrawable) logoImage.getDrawable();
        if (logoDrawable != null) {
            bitmapLogoimage = logoDrawable.getBitmap();
        }
        // A new card goes to storeCard and an edited one to updateCard; both take the same card,
        // the three bitmaps, the callbacks and the activity.
        if (!isEditable) {
            ApiManager.getInstance().getLoyaltyCardDAO().storeCard(newCard, bitmapFrontImage,
                    bitmapBackImage, bitmapLogoimage, new Response.Listener<List<LoyaltyCard>>() {
                        @Override
                        public void onResponse(List<LoyaltyCard> response) {
                            // On success, the confirmation is shown, the app moves to the loyalty
                            // card screen with a cleared fragment stack and no back stack entry,
                            // and the same message is passed along as an extra.
                            MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.loyaltycardadded),
                                    MONotification.NotificationType.SUCCESS);
                            Intent intent = new Intent(IntentEnum.ACTION_LOYALTY_CARD.getActionString());
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("allowToAddBackStack", false);
                            intent.putExtra("clearFragmentStack", true);
                            intent.putExtra("message", getString(R.string.loyaltycardadded));
                            ((FragmentChangeListener) getActivity()).changeFragment(intent);
                            // Clearing the shared model means the next visit starts with an empty
                            // form; the widget broadcast follows so home screen widgets show the
                            // new card.
                            LoyaltyCardCreationHelper.getInstance().setCurrentModel(null);
                            updateWidgets();
                            showLoadingView(false);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On failure the loading view is hidden and Volley's error message is
                            // shown, while the form keeps what the user entered.
                            showLoadingView(false);
                            MyOrderStateChangeManager.getInstance().showCustomMessage(error
                                    .getMessage(), MONotification.NotificationType.ERROR);
                        }
                    }, getActivity());
        } else {
            ApiManager.getInstance().getLoyaltyCardDAO().updateCard(newCard, bitmapFrontImage,
                    bitmapBackImage, bitmapLogoimage, new Response.Listener<List<LoyaltyCard>>() {
                        @Override
                        public void onResponse(List<LoyaltyCard> response) {
                            // The update success path mirrors the store path above and differs
                            // only in the message text.
                            MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.loyaltycardchangessavedmessage),
                                    MONotification.NotificationType.SUCCESS);
                            Intent intent = new Intent(IntentEnum.ACTION_LOYALTY_CARD.getActionString());
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("allowToAddBackStack", false);
                            intent.putExtra("clearFragmentStack", true);
                            intent.putExtra("message", getString(R.string.loyaltycardchangessavedmessage));
                            ((FragmentChangeListener) getActivity()).changeFragment(intent);
                            LoyaltyCardCreationHelper.getInstance().setCurrentModel(null);
                            updateWidgets();
                            showLoadingView(false);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showLoadingView(false);
                            // Here the message is shown only when an error object was given; the
                            // loading view is hidden in any case.
                            if (error != null) {
                                MyOrderStateChangeManager.getInstance().showCustomMessage(error
                                        .getMessage(), MONotification.NotificationType.ERROR);
                            }
                        }
                    }, getActivity());
        }
    }

    private void openImageIntent() {
        // The first item of photoArray starts the camera, and any other index opens the gallery.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.lbl_select_source)
                .setItems(R.array.photoArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Identify item that was clicked
                        if (which == 0) {
                            dispatchTakePicture();
                        } else {
                            pickImageFromGallery();
                        }
                    }
                });
        builder.show();
    }

    private void pickImageFromGallery() {
        // Without storage permission this only asks for it; onRequestPermissionsResult calls this
        // method again once the permission is granted.
        if (PermissionUtil.hasSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Log.e("IMAGE", "HAS PERMISSION");
            //Create an Intent with action as ACTION_GET_CONTENT
            Intent intent = new Intent();
            // Sets the type as image/*. This ensures only components of type image are
            //selected
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The gallery answers under REQUEST_PICK_IMAGE with a content Uri in the result data.
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } else {
            Log.e("IMAGE", "REQUEST PERMISSION");
            PermissionUtil.requestReadExternalStoragePermission(getActivity());
        }
    }

    private void dispatchTakePicture() {
        // Without camera permission this only asks for it; a grant comes back through
        // onRequestPermissionsResult, which repeats this call.
        if (PermissionUtil.hasSelfPermission(getActivity(), Manifest.permission.CAMERA)) {
            // The file name uses the time down to the second, so two captures within the same
            // second get the same name in the external cache directory.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "LC_" + timeStamp + ".jpg";
            String imagePath = getActivity().getExternalCacheDir() + File.separator + imageFileName;
            File file = new File(imagePath);
            mCurrentPhotoPath = Uri.fromFile(file);
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera write the full image to this file, which the capture
            // result then reads by path.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentPhotoPath);
            cameraIntent.putExtra("return-data", true);
            // The form and the pending file are saved to the shared model before the camera
            // starts, so setModelDetails can restore them on resume.
            saveModel();
            startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE);
        } else {
            PermissionUtil.requestCameraPermission(getActivity());
        }
    }

    /**
     * Checks the name, then the card number, then the front image, and shows only the first
     * failing message; it returns true only when all three pass.
     */
    private boolean isCardValid() {
        boolean valid = false;
        if (TextUtils.isEmpty(name.getText().toString())) {
            MyOrderStateChangeManager.getInstance().
                    showCustomMessage(getResources().
                            getString(R.string.loyaltycardnoshopwarning), MONotification
                            .NotificationType.ERROR);
        } else if (TextUtils.isEmpty(cardNmber.getText().toString())) {
            MyOrderStateChangeManager.getInstance().
                    showCustomMessage(getResources().
                            getString(R.string.loyaltycardnocustomeridwarning), MONotification
                            .NotificationType.ERROR);
        } else if (!isFrontImageAdded) {
            MyOrderStateChangeManager.getInstance().
                    showCustomMessage(getResources().
                            getString(R.string.loyaltycardnofrontimagewarning), MONotification
                            .NotificationType.ERROR);
        } else {
            valid = true;
        }
        return valid;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case REQUEST_PICK_IMAGE:
                    if (resultCode == Activity.RESULT_OK) {
                        if (data != null && data.getData() != null) {
                            LoyaltyCardModel model = LoyaltyCardCreationHelper.getInstance().getCurrentModel();
                            // The editing flag is set before the editor starts, so a resume in
                            // between does not open a second editor. The slot is stored in the
                            // model so the edit result can find it again.
                            if (model != null && !model.isEditing()) {
                                model.setEditing(true);
                                model.setImageType(imageToscan);
                                Intent editImage = new Intent(getActivity(), ImageEditActivity.class);
                                // Gallery images go to the editor as a Uri string with edit type
                                // 1; imageType is 0 for the logo slot and 1 for the front or back
                                // slot.
                                editImage.putExtra("imageUri", data.getData().toString());
                                editImage.putExtra("imageEditType", 1);
                                editImage.putExtra("imageEditIsLogo", LOGO_IMAGE
                                        .equalsIgnoreCase(imageToscan));
                                editImage.putExtra("imageType", (LOGO_IMAGE.equalsIgnoreCase(imageToscan) ? 0 : 1));
                                startActivityForResult(editImage, REQUEST_EDIT_IMAGE);
                            }
                        }
                    }
                    break;
                case REQUEST_IMAGE_CAPTURE:
                    // Camera images go to the editor as a plain file path with edit type 2; the
                    // slot was already stored in the model by saveModel.
                    if (mCurrentPhotoPath != null) {
                        LoyaltyCardModel model = LoyaltyCardCreationHelper.getInstance().getCurrentModel();
                        if (model != null && !model.isEditing()) {
                            model.setEditing(true);
                            Intent editImage = new Intent(getActivity(), ImageEditActivity.class);
                            editImage.putExtra("imageUri", mCurrentPhotoPath.getPath());
                            editImage.putExtra("imageEditType", 2);
                            editImage.putExtra("imageEditIsLogo", LOGO_IMAGE
                                    .equalsIgnoreCase(imageToscan));
                            editImage.putExtra("imageType", (LOGO_IMAGE.equalsIgnoreCase(imageToscan) ? 0 : 1));
                            startActivityForResult(editImage, REQUEST_EDIT_IMAGE);
                        }
                    }
                    break;
                case REQUEST_EDIT_IMAGE:
                    LoyaltyCardModel model = LoyaltyCardCreationHelper.getInstance().getCurrentModel();
                    // The slot stored in the model takes priority over the field, which may not
                    // hold it if the fragment was rebuilt while the editor was open.
                    if (model.getImageType() != null) {
                        imageToscan = model.getImageType();
                    }
                    if (imageToscan != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        // The editor returns a file path in the "image" extra, which is decoded at
                        // full ARGB_8888 quality.
                        Bitmap bitmap = BitmapFactory.decodeFile(data.getStringExtra("image"), options);
                        if (BACK_IMAGE.equalsIgnoreCase(imageToscan)) {
                            backImage.setImageBitmap(bitmap);
                            backImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            // Each bitmap is also kept in the model so setModelDetails can show it
                            // again after the view is recreated.
                            model.setBackImage(bitmap);
                        } else if (FRONT_IMAGE.equalsIgnoreCase(imageToscan)) {
                            // The front image also fills the main image, hides the prompt and
                            // meets the front image requirement of isCardValid.
                            frontImage.setImageBitmap(bitmap);
                            mainImage.setImageBitmap(bitmap);
                            frontImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            hideClickText();
                            isFrontImageAdded = true;
                            model.setFrontImage(bitmap);
                        } else if (LOGO_IMAGE.equalsIgnoreCase(imageToscan)) {
                            logoImage.setImageBitmap(bitmap);
                            logoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            model.setLogoImage(bitmap);
                        }
                    }
                    // Clearing the type and the editing flag stops setModelDetails from reopening
                    // the editor for this image on the next resume.
                    model.setImageType(null);
                    model.setEditing(false);
                    break;
                case SCANNER_ACTIVITY_CODE:
                    // The scanned number replaces whatever the field held, and the format is kept
                    // beside it.
                    if (data.getExtras() != null) {
                        cardNmber.setText((data.getExtras().getString("scanResult")));
                        formatType = data.getExtras().getString("FormatType");
                    }
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isEditable) {
            setTitle(R.string.loyaltycardedit);
        } else {
            setTitle(R.string.loyaltycardadd);
        }
        // Runs on every resume, including the return from the camera and the editor, so the
        // model's pending image and bitmaps are applied each time.
        setModelDetails();
    }

    private void setModelDetails() {
        if (LoyaltyCardCreationHelper.getInstance().getCurrentModel() != null) {
            LoyaltyCardModel model = LoyaltyCardCreationHelper.getInstance().getCurrentModel();
            // A pending image type means an image was chosen for a slot and its edit has not
            // finished. Its path is picked by slot, and a path starting with "content" is parsed
            // as a Uri while anything else is treated as a file.
            if (model.getImageType() != null) {
                Uri uri = null;
                String path = null;
                if (model.getImageType().equals(LOGO_IMAGE)) {
                    path = model.getLogoImagePath();
                } else if (model.getImageType().equals(BACK_IMAGE)) {
                    path = model.getBackImagePath();
                } else if (model.getImageType().equals(FRONT_IMAGE)) {
                    path = model.getFrontImagePath();
                }
                imageToscan = model.getImageType();
                if (path != null) {
                    if (path.startsWith("content")) {
                        uri = Uri.parse(path);
                    } else {
                        uri = Uri.fromFile(new File(path));
                    }
                    File file;
                    try {
                        // The editor opens only if the file exists and no edit is in progress. A
                        // failure to resolve the canonical path is printed, and that image is
                        // skipped.
                        file = new File(uri.getPath()).getCanonicalFile();
                        if (file.exists() && !model.isEditing()) {
                            model.setEditing(true);
                            Intent editImage = new Intent(getActivity(), ImageEditActivity.class);
                            editImage.putExtra("imageUri", uri.getPath());
                            editImage.putExtra("imageEditType", 2);
                            editImage.putExtra("imageEditIsLogo", LOGO_IMAGE
                                    .equalsIgnoreCase(imageToscan));
                            editImage.putExtra("imageType", (LOGO_IMAGE.equalsIgnoreCase(imageToscan) ? 0 : 1));
                            startActivityForResult(editImage, REQUEST_EDIT_IMAGE);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reapplies every bitmap stored in the model, so images chosen earlier return after
            // the view is rebuilt.
            if (model.getBackImage() != null) {
                backImage.setImageBitmap(model.getBackImage());
                backImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            if (model.getFrontImage() != null) {
                frontImage.setImageBitmap(model.getFrontImage());
                frontImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            if (model.getLogoImage() != null) {
                logoImage.setImageBitmap(model.getLogoImage());
                logoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
    }

    private void setCardDetails() {
        // Fills the form from the loaded card. Template values are set after the card's own, so a
        // template name replaces the title, and the template logo and front image are requested
        // after the card's.
        if (card != null) {
            if (!TextUtils.isEmpty(card.getIcon())) {
                logoImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                ImageLoader.getInstance(getActivity()).displayImage(card.getIcon(), logoImage,
                        R.drawable.loyalty_card_logo);
            }
            if (!TextUtils.isEmpty(card.getTemplateLogoImage())) {
                logoImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                ImageLoader.getInstance(getActivity()).displayImage(card.getTemplateLogoImage(),
                        logoImage, R.drawable.loyalty_card_logo);
            }
            // A front image URL meets the front image requirement of isCardValid and fills both
            // the main image and the front thumbnail.
            if (!TextUtils.isEmpty(card.getFrontImage())) {
                frontImage.setScaleType(ImageView.ScaleType.FIT_XY);
                mainImage.setScaleType(ImageView.ScaleType.FIT_XY);
                isFrontImageAdded = !TextUtils.isEmpty(card.getFrontImage());
                ImageLoader.getInstance(getActivity()).displayImage(card.getFrontImage(), mainImage,
                        R.drawable.loyalty_card_logo);
                ImageLoader.getInstance(getActivity()).displayImage(card.getFrontImage(), frontImage,
                        R.drawable.loyalty_card_logo);
                hideClickText();
            }
            if (!TextUtils.isEmpty(card.getTemplateFrontImage())) {
                frontImage.setScaleType(ImageView.ScaleType.FIT_XY);
                mainImage.setScaleType(ImageView.ScaleType.FIT_XY);
                isFrontImageAdded = !TextUtils.isEmpty(card.getTemplateFrontImage());
                ImageLoader.getInstance(getActivity()).displayImage(card.getTemplateFrontImage(),
                        mainImage, R.drawable.loyalty_card_logo);
                ImageLoader.getInstance(getActivity()).displayImage(card.getTemplateFrontImage(),
                        frontImage, R.drawable.loyalty_card_logo);
                hideClickText();
            }
            if (!TextUtils.isEmpty(card.getBackImage())) {
                backImage.setScaleType(ImageView.ScaleType.FIT_XY);
                ImageLoader.getInstance(getActivity()).displayImage(card.getBackImage(), backImage,
                        R.drawable.loyalty_card_logo);
            }
            if (!TextUtils.isEmpty(card.getTitle())) {
                // The title, description and template name are parsed as HTML so any markup is
                // rendered, while the customer id is set as plain text.
                name.setText(Html.fromHtml(card.getTitle()));
            }
            if (!TextUtils.isEmpty(card.getCustomerId())) {
                cardNmber.setText(card.getCustomerId());
            }
            if (!TextUtils.isEmpty(card.getDescription())) {
                description.setText(Html.fromHtml(card.getDescription()));
            }
            if (!TextUtils.isEmpty(card.getTemplateName())) {
                name.setText(Html.fromHtml(card.getTemplateName()));
            }
        }
    }

    private void updateWidgets() {
        // Broadcasts the widget update action so loyalty card widgets reload after a save.
        Intent intent = new Intent(IntentEnum.ACTION_WIDGET_LOYALTY_CARD_UPDATE.getActionString());
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The camera request re-runs the camera path and the storage request the gallery path,
        // each only when exactly one result came back and it was granted; a denial does nothing.
        if (requestCode == PermissionUtil.CAMERA_PERMISSION_REQUEST_CODE) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePicture();
            }
        } else if (requestCode == PermissionUtil.READ_EXTERNAL_STORAGE_REQUEST_CODE) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImageFromGallery();
            }
        }
    }
}
