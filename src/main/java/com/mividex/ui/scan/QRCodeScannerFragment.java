/*
 * Scans codes from the camera preview and turns each new result into a catalogue lookup whose
 * product goes into the basket and to the top of a list of scanned products. The camera is opened
 * by an AsyncTask once the surface exists and is set up on a worker thread; each preview frame
 * then either starts a cropped decode or polls the one running. Decoded text with an external id
 * resolves a merchant first; otherwise the barcode is searched by id and then by string. Basket
 * changes from scans, taps and swipes all end in responseListener, which redraws one row or the
 * whole list.
 */
package com.mividex.ui.scan;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.zxing.MultiFormatReader;
import com.mividex.R;
import com.mividex.app.MyOrderApplication;
import com.mividex.core.CoreFragment;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.Media;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.api.model.MerchantsResponse;
import com.mividex.core.api.model.Order;
import com.mividex.core.api.model.OrderItem;
import com.mividex.core.api.model.Product;
import com.mividex.core.api.model.ProductsResponse;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.helpers.BarcodeDecoder;
import com.mividex.core.helpers.CameraHelper;
import com.mividex.core.helpers.ScanResult;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;
import nl.mividex.lib.ui.dialog.MOCustomAlertDialog;
import nl.mividex.lib.permission.PermissionUtil;
import com.mividex.core.widget.swipe.BaseSwipeViewListener;
import com.mividex.core.widget.swipe.SwipeView;
import com.mividex.horica.utils.BasketUtils;
import com.mividex.horica.utils.HoricaUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.mividex.lib.image.ImageLoader;
import nl.mividex.lib.model.MONotification;

public class QRCodeScannerFragment extends CoreFragment implements ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Number of decode attempts in a row with no text after which the last result is forgotten, so
     * the same code can be scanned again; see handleDecoderResult.
     */
    private static final int RESULT_RESET_COUNT = 3;

    /**
     * Minimum gap in milliseconds between autofocus requests. With 2000, frames that start a
     * decode at 2500 ms and 5000 ms both request focus, but one at 3500 ms does not.
     */
    private final static long AUTOFOCUS_DELAY = 2000L;

    /**
     * Shared by the AsyncTask's background thread, the setup thread in initCamera and the main
     * thread; it is null whenever no camera is held.
     */
    private Camera camera;
    /**
     * Display rotation in degrees as returned by CameraHelper.initOrientation; read by
     * isQuarterRotated and by the crop switch in startDecoder.
     */
    private int orientation;
    /**
     * Time of the last autofocus request; it starts at 0, so the first decode also requests focus,
     * because currentTime minus 0 exceeds the delay.
     */
    private long autoFocusTime;
    private SurfaceView cameraView;
    private LinearLayout blankLayout;
    /**
     * Non-null while a decode is in progress. The preview callback starts a new decode only after
     * handleDecoderResult sets this back to null, so at most one decode runs at a time.
     */
    private BarcodeDecoder decoder;
    /**
     * Created once and handed to every decoder; it is kept when the view is rebuilt because it is
     * only built when null.
     */
    private MultiFormatReader reader;
    /**
     * Text of the last handled scan, compared without regard to case so that repeats are skipped
     * until the empty-result count clears it.
     */
    private String lastResult;
    private int emptyResultCounter;
    private LinearLayout listLayout;
    private RelativeLayout surfaceLayout;

    private LinearLayout titlelayout;
    private ImageView imgScanCheckmark;
    /**
     * A tap on an add image sets clickedView and clears swipedView, a swipe does the reverse, and
     * a scan clears both; responseListener uses this to choose between redrawing one row and the
     * whole list.
     */
    private View clickedView;
    private View swipedView;

    /**
     * Product that the next basket update and the confirmation dialog act on; it is set by scans,
     * taps, swipes and canOpen.
     */
    private Product selectedProduct;
    private CameraAsyncTask task;

    /**
     * Scanned products, newest first and unique by id (see updateProductView). The list lives on
     * the fragment instance, so it outlasts the view and is redrawn on each resume that has camera
     * permission.
     */
    private List<Product> productList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.qrcodescanner, container, false);
        // Asks for camera access as soon as the view is built. The camera is only set up once
        // refreshCamera sees the permission, either on resume or from onRequestPermissionsResult.
        PermissionUtil.requestCameraPermission(getActivity());
        GAHelper.logScreen(AnalyticsScreenName.SCAN.getName(), getActivity());

        surfaceLayout = (RelativeLayout) v.findViewById(R.id.surfaceLayout);
        cameraView = (SurfaceView) v.findViewById(R.id.cameraView);
        listLayout = (LinearLayout) v.findViewById(R.id.listLayout);
        blankLayout = (LinearLayout) v.findViewById(R.id.blankLayout);
        titlelayout = (LinearLayout) v.findViewById(R.id.titlelayout);
        imgScanCheckmark = (ImageView) v.findViewById(R.id.imgScanCheck);

        setTitle(R.string.scantitle);
        // The list and the reader are kept when the view is rebuilt on the same fragment instance,
        // so earlier scans stay visible.
        if(productList == null)
        {
            productList = new ArrayList<>();
        }

        if (reader == null)
        {
            reader = new MultiFormatReader();
        }

        return v;
    }

    /**
     * Ties the camera's life to the preview surface: it is added in refreshCamera and removed in
     * surfaceDestroyed and releaseCamera.
     */
    private final SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback()
    {
        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            // open the camera in the background, then set up the preview
            task = new CameraAsyncTask();
            task.execute();
        }

        // Size changes are ignored; the preview and layout sizes are only computed in initCamera.
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            // Cancelling sends the task's end to onCancelled instead of onPostExecute, so
            // initCamera is not started for a surface that is gone.
            if(task != null)
            {
                task.cancel(true);
            }
            // Removed here as well as in releaseCamera, because releaseCamera skips the removal
            // when no camera is held.
            cameraView.getHolder().removeCallback(this);
            releaseCamera();
        }
    };

    /**
     * Opens the camera off the main thread, then hands over to initCamera from onPostExecute on
     * the main thread.
     */
    public class CameraAsyncTask extends AsyncTask<Void, Void, Object>
    {
        @Override
        protected Object doInBackground(Void... params)
        {
            if (camera == null)
            {
                try
                {
                    // An open failure is swallowed and leaves camera null; initCamera then tries
                    // once more and stops quietly if that fails too.
                    camera = CameraHelper.open();
                }
                catch (RuntimeException e)
                {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            initCamera();
        }

        @Override
        protected void onCancelled(Object result)
        {
            // A camera opened after the surface went away is released at once.
            releaseCamera();
        }
    }

    /**
     * Sets up the preview on a new thread: it picks a preview size close to the layout, resizes
     * the surface view to match the preview, then attaches the surface and the frame callback.
     */
    private void initCamera()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                // Holds the fragment's lock, as releaseCamera does, so the camera is not released
                // and cleared while it is being set up here.
                synchronized (QRCodeScannerFragment.this)
                {
                    if (camera == null)
                    {
                        try
                        {
                            camera = CameraHelper.open();
                        }
                        catch (RuntimeException e)
                        {
                            return;
                        }
                    }

                    // The user left while the camera was opening: the pause has already released,
                    // so this camera is released here and the next resume opens it again.
                    if (!isResumed())
                    {
                        releaseCamera();
                        return;
                    }

                    // The orientation has to be known before sizes are compared, since at 90 or
                    // 270 degrees the camera's width runs along the screen's height.
                    orientation = CameraHelper.initOrientation(camera, getActivity().getWindowManager().getDefaultDisplay());

                    // Example: a 1080x1920 layout at 90 degrees asks for a preview of about
                    // 1920x1080 in camera terms.
                    int idealWidth = isQuarterRotated() ? surfaceLayout.getHeight() : surfaceLayout.getWidth();
                    int idealHeight = isQuarterRotated() ? surfaceLayout.getWidth() : surfaceLayout.getHeight();

                    // A layout that has not been measured yet reports 0; the thread then ends
                    // without starting the preview.
                    if (idealWidth == 0 || idealHeight == 0)
                    {
                        return;
                    }

                    CameraHelper.setBestPreviewSize(camera, idealWidth, idealHeight);

                    Camera.Size previewSize = camera.getParameters().getPreviewSize();

                    // The chosen preview is swapped back to screen terms; a 1280x720 preview at 90
                    // degrees gives a 720x1280 surface view.
                    final int layoutWidth = isQuarterRotated() ? previewSize.height : previewSize.width;
                    final int layoutHeight = isQuarterRotated() ? previewSize.width : previewSize.height;

                    // Views may only be changed on the main thread, so the new layout params are
                    // posted there while this thread goes on.
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            cameraView.setLayoutParams(new LinearLayout.LayoutParams(layoutWidth, layoutHeight));
                        }
                    });

                    try
                    {
                        camera.setPreviewDisplay(cameraView.getHolder());
                    }
                    catch (IOException e)
                    {
                        return;
                    }

                    try
                    {
                        // The frame callback is attached after the preview starts; from then on
                        // onPreviewFrame drives all decoding.
                        camera.startPreview();
                        camera.setPreviewCallback(previewCallback);
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }
        }.start();
    }

    /**
     * True for 90 and 270 degrees, where the preview's width and height are swapped relative to
     * the layout; 0 and 180 keep them as they are.
     */
    private boolean isQuarterRotated()
    {
        return orientation == 90 || orientation == 270;
    }

    /**
     * Called for each preview frame. Frames that arrive while a decode is still running are
     * dropped, and the first frame after a result starts the next decode.
     */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback()
    {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera)
        {
            if (decoder != null)
            {
                if (decoder.isDone())
                {
                    handleDecoderResult();
                }
            }
            else
            {
                startDecoder(data);
                long currentTime = System.currentTimeMillis();
                // Focus is requested only on frames that start a decode, and at most once per
                // AUTOFOCUS_DELAY.
                if (currentTime - autoFocusTime > AUTOFOCUS_DELAY)
                {
                    try
                    {
                        camera.autoFocus(new Camera.AutoFocusCallback()
                        {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera)
                            {
                            }
                        });
                    }
                    catch (RuntimeException ignored)
                    {
                    }
                    // Stamped even when autoFocus threw, so a failing request is only retried
                    // after another full delay.
                    autoFocusTime = currentTime;
                }
            }
        }
    };

    /**
     * Reads the finished decode, filters out repeats and routes new text to a merchant or product
     * lookup; it always clears the decoder so the next frame starts a new one.
     */
    private void handleDecoderResult()
    {
        String resultText = decoder.getResultText();

        // Example with a reset count of 3: after "ABC" is handled, further "ABC" results are
        // skipped; three empty decodes in a row clear lastResult, and the next "ABC" is looked up
        // again. Any decoded text sets the count back to 0.
        if(resultText == null)
        {
            emptyResultCounter++;
        }
        else
        {
            emptyResultCounter = 0;
        }

        if(emptyResultCounter >= RESULT_RESET_COUNT)
        {
            lastResult = null;
        }

        // equalsIgnoreCase returns false for a null lastResult, so after a reset any text passes.
        if (resultText != null && !resultText.equalsIgnoreCase(lastResult))
        {
            ScanResult scanResult = new ScanResult(resultText);
            lastResult = resultText;
            // A positive external id means the code names a merchant, with the barcode optional;
            // otherwise a non-empty barcode alone is searched.
            if (scanResult.getExternalId() > 0)
            {
                loadMerchantList(String.valueOf(scanResult.getExternalId()), scanResult.getbarCode());
            }
            else if (scanResult.getbarCode() != null && scanResult.getbarCode().length() > 0)
            {
                loadProductList(scanResult.getbarCode(), false, null);
            }
        }
        decoder = null;
    }

    /**
     * Picks the part of the frame that the layout shows and passes it, with the full frame, to a
     * new decoder.
     */
    private void startDecoder(byte[] data)
    {
        // The frame buffer is laid out in preview-size terms, so the crop is measured against it
        // and not against the screen.
        Camera.Size previewSize = camera.getParameters().getPreviewSize();

        int dataWidth = previewSize.width;
        int dataHeight = previewSize.height;

        int width = isQuarterRotated() ? surfaceLayout.getHeight() : surfaceLayout.getWidth();
        int height = isQuarterRotated() ? surfaceLayout.getWidth() : surfaceLayout.getHeight();

        // The crop never exceeds the frame, so the offsets below are never negative.
        if (width > dataWidth)
        {
            width = dataWidth;
        }

        if (height > dataHeight)
        {
            height = dataHeight;
        }

        int x = 0;
        int y = 0;
        // Example at 0 degrees: a 1280x720 frame and a 1080x600 layout give a 1080x600 crop at
        // x=(1280-1080)/2=100, y=0. At 90 degrees, a 720x1100 layout gives width 1100 and height
        // 720, so x=0 and y=(720-720)/2=0. An orientation outside the four cases leaves the crop
        // at 0,0.
        switch (orientation)
        {
            case 0:
                x = (dataWidth - width) / 2;
                y = 0;
                break;
            case 90:
                x = 0;
                y = (dataHeight - height) / 2;
                break;
            case 180:
                x = (dataWidth - width) / 2;
                y = dataHeight - height;
                break;
            case 270:
                x = dataWidth - width;
                y = (dataHeight - height) / 2;
                break;
        }

        decoder = new BarcodeDecoder(reader, data, dataWidth, dataHeight, x, y, width, height);
        decoder.execute();
    }

    /**
     * Refresh the camera whenever the user returns
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // The surface callback is added on every resume, and releaseCamera removes it.
        // surfaceCreated then reopens the camera, or refreshCamera does when the surface survived
        // the pause.
        refreshCamera();
    }

    /**
     * Needs camera permission; without it nothing is set up here, including the scan list.
     */
    private void refreshCamera()
    {
        if(PermissionUtil.hasSelfPermission(getActivity(), Manifest.permission.CAMERA))
        {
            SurfaceHolder surfaceHolder = cameraView.getHolder();
            // The callback is added before the check below, so surfaceDestroyed is still delivered
            // for a surface that is already valid.
            surfaceHolder.addCallback(surfaceHolderCallback);
            if (surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid())
            {
                surfaceHolderCallback.surfaceCreated(surfaceHolder);
            }
            // A non-empty list is redrawn from productList; an empty one shows the blank
            // placeholder instead of the title.
            if(productList != null && productList.size() > 0)
            {
                loadProdcuts();
            }
            else
            {
                titlelayout.setVisibility(View.GONE);
                blankLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPause()
    {
        // The camera is freed before the fragment pauses; a setup thread still running then sees
        // isResumed as false and releases the camera it opened.
        releaseCamera();
        super.onPause();
    }

    /**
     * Resolves the merchant for a scanned external id, then goes on with the barcode if one was
     * scanned, or opens the merchant if not.
     */
    private void loadMerchantList(String externalId, final String barCode)
    {
        showLoadingView(true);
        imgScanCheckmark.setVisibility(View.VISIBLE);
        ApiManager.getInstance().getMerchantDAO().getMerchantsByExternalId(1, externalId, new Response.Listener<MerchantsResponse>()
        {

            @Override
            public void onResponse(MerchantsResponse response)
            {
                if(response != null && response.getMerchants() != null && response.getMerchants().size() > 0)
                {
                    if(!TextUtils.isEmpty(barCode))
                    {
                        // The product search runs as a background step because the loading view
                        // and checkmark are already showing; only the first merchant is used.
                        loadProductList(barCode, true, response.getMerchants().get(0));
                    }
                    else
                    {
                        showLoadingView(false);
                        imgScanCheckmark.setVisibility(View.GONE);
                        showMerchantView(response.getMerchants().get(0));
                    }
                }
                else
                {
                    // When no merchant is found, the barcode is still searched without a merchant;
                    // with no barcode either, the scan ends with a not-found message.
                    if(barCode != null && barCode.length() > 0)
                    {
                        loadProductList(barCode, true, null);
                    }
                    else
                    {
                        showLoadingView(false);
                        imgScanCheckmark.setVisibility(View.GONE);
                        MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.productnotfound), MONotification.NotificationType.ERROR);
                    }
                }

            }
        }, new Response.ErrorListener()
        {

            @Override
            public void onErrorResponse(VolleyError error)
            {
                showLoadingView(false);
                imgScanCheckmark.setVisibility(View.GONE);
                MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
            }
        }, getActivity(), true);
    }

    /**
     * Rebuilds the list with one swipeable row and one divider per product, each row tagged with
     * its product for the swipe and click listeners.
     */
    private void loadProdcuts()
    {
        // remove previous view if exist
        HoricaUtils.unbindDrawables(listLayout);
        // A list that is empty but not null still hides the placeholder and shows the title, with
        // no rows under it.
        if (productList != null)
        {
            blankLayout.setVisibility(View.GONE);
            titlelayout.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.VISIBLE);

            for (Product product : productList)
            {
                SwipeView view = (SwipeView) View.inflate(getActivity(), R.layout.child_list_row, null);
                view.setSwipeViewListener(swipeListener);
                loadProduct(view, product);
                view.setTag(product);
                view.setOnClickListener(addProductClickListener);
                listLayout.addView(view);
                listLayout.addView(getDividerView());
            }
        }
    }

    /**
     * Fills one row from a product and its basket quantity. It is called for a fresh row and again
     * after a basket update, so the counter follows the basket.
     */
    private void loadProduct(View view, Product product)
    {
        int quantity = ApiManager.getInstance().getBasketDAO().getQuantityForProduct(product.getId(), null);

        ImageView imgProduct = (ImageView) view.findViewById(R.id.merchantProductImg);
        ImageView imgAddProduct = (ImageView) view.findViewById(R.id.addProductImg);
        TextView txtProductTitle = (TextView) view.findViewById(R.id.merchantProductTitle);
        TextView txtProductDesc = (TextView) view.findViewById(R.id.merchantProductDescription);
        TextView txtProductPrice = (TextView) view.findViewById(R.id.merchantProductPrice);
        TextView txtProductCounter = (TextView) view.findViewById(R.id.merchantCounter);
        TextView txtProductOfferPrice = (TextView) view.findViewById(R.id.merchantProductOfferPrice);

        // Everything below is filled only when the row has a price view.
        if (txtProductPrice != null)
        {
            HoricaUtils.setProductPrice(product, txtProductPrice, getActivity());
            List<Media> productMedia = product.getMedias();
            // Only the first media entry is used, and only if its url is non-empty.
            if (productMedia != null && productMedia.size() > 0)
            {
                Media media = productMedia.get(0);
                if (!TextUtils.isEmpty(media.getUrl()))
                {
                    ImageLoader.getInstance(MyOrderApplication.getAppContext()).displayImage(media.getUrl(), imgProduct, 0);
                }
            }

            // INVISIBLE rather than GONE keeps the row's layout the same with and without a count.
            if (quantity > 0)
            {
                txtProductCounter.setText(quantity + "");
                txtProductCounter.setVisibility(View.VISIBLE);
            }
            else
            {
                txtProductCounter.setVisibility(View.INVISIBLE);
            }

            txtProductTitle.setText(product.getName());
            txtProductDesc.setText(product.getDescription());
            HoricaUtils.setOfferPrice(getActivity(), product, txtProductOfferPrice, txtProductPrice);
            // The add image carries both the product and its row, so responseListener can redraw
            // that row after a tap.
            imgAddProduct.setTag(R.string.product_key, product);
            imgAddProduct.setTag(R.string.view_key, view);
            imgAddProduct.setOnClickListener(addProductClickListener);
        }
    }

    /**
     * A full-width line whose height and color come from resources.
     */
    private View getDividerView()
    {
        View divider = new View(getActivity());
        divider.setBackgroundColor(getActivity().getResources().getColor(R.color.divider_view_color));
        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getActivity().getResources().getDimensionPixelSize(R.dimen.divider_height)));
        return divider;
    }

    // LISTENER

    private BaseSwipeViewListener swipeListener = new BaseSwipeViewListener()
    {

        // A finished swipe updates the basket for the row's product; clearing clickedView and
        // keeping the row makes responseListener redraw only this row.
        @Override
        public void onClosed(boolean toRight, View view)
        {
            clickedView = null;
            swipedView = view;
            selectedProduct = (Product) view.getTag();
            if (selectedProduct != null)
            {
                BasketUtils
                        .updateBasketWithSwipe(toRight, selectedProduct, responseListener, errorListener, dialogListener, QRCodeScannerFragment.this, null, null, getActivity());
            }
        }

        @Override
        public boolean canOpen(int position, boolean toRight, View view)
        {
            // Also records the product as selectedProduct. A right swipe is allowed for any tagged
            // row; the other direction is allowed only when the basket holds an order item for
            // this product at its merchant.
            selectedProduct = (Product) view.getTag();
            boolean canOpen;
            if (selectedProduct == null)
            {
                canOpen = false;
            }
            else
            {
                List<OrderItem> orderItems = ApiManager.getInstance().getBasketDAO()
                        .getOrderItemByProductId(selectedProduct.getId(), selectedProduct.getMerchantId());
                canOpen = toRight || orderItems.size() != 0;
            }

            return canOpen;
        }

    };

    /**
     * Shared by the add image in each row and by the row itself, which are told apart by whether
     * the view is an ImageView.
     */
    private View.OnClickListener addProductClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            if (view instanceof ImageView)
            {
                // A tap on the add image validates and adds the product, then redraws only this
                // row.
                clickedView = view;
                swipedView = null;
                selectedProduct = (Product) view.getTag(R.string.product_key);
                BasketUtils.validateProductUpdateBasket(selectedProduct, dialogListener, null, QRCodeScannerFragment.this, responseListener, errorListener, getActivity(), null);
            }
            else
            {
                // A tap elsewhere on the row opens the product's details at its own merchant.
                selectedProduct = (Product) view.getTag();
                BasketUtils.showProductDetails(selectedProduct, null, getActivity(), selectedProduct.getMerchantId());
            }
        }
    };

    /**
     * Single end point for each basket update from this screen; it stores the returned order and
     * redraws as much as the last action touched.
     */
    private Response.Listener<Order> responseListener = new Response.Listener<Order>()
    {
        @Override
        public void onResponse(Order response)
        {
            showLoadingView(false);
            if (response != null)
            {
                MyOrderStateChangeManager.getInstance().updateCurrentOrder(response);
            }
            if (clickedView != null)
            {
                // clickedView is the add image, so its view_key tag gives the row to redraw.
                loadProduct((View) clickedView.getTag(R.string.view_key), selectedProduct);
            }
            else if (swipedView != null)
            {
                loadProduct(swipedView, selectedProduct);
            }
            else
            {
                // A scan clears both fields, so its new product appears at the top after a full
                // redraw.
                loadProdcuts();
            }
        }
    };

    /**
     * Hides the loading view and shows the error text; the list is not redrawn.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            showLoadingView(false);
            MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
        }
    };

    /**
     * Used for both buttons of the different-merchant dialog and passed to BasketUtils; only the
     * positive button acts.
     */
    private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int id)
        {
            if (id == DialogInterface.BUTTON_POSITIVE)
            {
                // Broadcasts a voucher reset before the update, then adds selectedProduct without
                // a merchant id.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ResetVouchersNotification"));
                updateBasket(selectedProduct, null);
            }
        }
    };

    /**
     * The parameter hides the field of the same name. The merchant id is sent when a merchant is
     * given and null otherwise, and the result goes to responseListener or errorListener.
     */
    private void updateBasket(Product selectedProduct, final Merchant merchant)
    {
        showLoadingView(true);
        BasketUtils.updateBasket(selectedProduct, responseListener, errorListener, MerchantType.MerchantTypeEnum.SHOP, merchant == null ? null : merchant.getId(), getActivity());
    }

    /**
     * Searches the catalogue by the scanned code; isBackground true means a caller has already
     * shown the loading view and checkmark.
     */
    private void loadProductList(final String barCode, boolean isBackground, final Merchant merchant)
    {
        if(!isBackground)
        {
            showLoadingView(true);
            imgScanCheckmark.setVisibility(View.VISIBLE);
        }

        ApiManager.getInstance().getCatalogDAO().searchProductByIds(barCode, new Response.Listener<ProductsResponse>()
        {
            @Override
            public void onResponse(ProductsResponse productsResponse)
            {
                // Only the first match is used; no match falls back to a search by barcode string,
                // with the merchant's id when it is known.
                if (productsResponse != null && productsResponse.getProducts() != null && productsResponse.getProducts().size() > 0)
                {
                    updateProductView(productsResponse.getProducts().get(0), merchant);
                }
                else
                {
                    searchProductByString(barCode, merchant);
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                showLoadingView(false);
                imgScanCheckmark.setVisibility(View.GONE);
                // When a merchant was already found, the user is taken to it before the not-found
                // message shows.
                if(merchant != null)
                {
                    showMerchantView(merchant);
                }
                MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.productnotfound), MONotification.NotificationType.ERROR);
            }
        }, getActivity());
    }

    /**
     * Second search step. An empty result opens the known merchant, or shows the
     * merchant-not-found message when there is none.
     */
    private void searchProductByString(final String searchString, final Merchant merchant)
    {
        String merchantId = null;
        if (merchant != null)
        {
            merchantId = merchant.getId();
        }

        ApiManager.getInstance().getCatalogDAO().searchProductByBarCode(merchantId, 1, searchString, new Response.Listener<Product>()
        {
            @Override
            public void onResponse(Product product)
            {
                if (product != null)
                {
                    updateProductView(product, merchant);
                }
                else
                {
                    if (merchant == null)
                    {
                        MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.merchantnotfound),
                                MONotification.NotificationType.ERROR);
                    }
                    else
                    {
                        showMerchantView(merchant);
                    }
                    showLoadingView(false);
                    imgScanCheckmark.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                showLoadingView(false);
                imgScanCheckmark.setVisibility(View.GONE);
                if (merchant != null)
                {
                    showMerchantView(merchant);
                }
                MyOrderStateChangeManager.getInstance().showCustomMessage(volleyError.getMessage(), MONotification.NotificationType.ERROR);
            }
        }, getActivity());
    }

    /**
     * Puts the found product at the top of the list, then resolves its merchant if it is not known
     * and hands both to updateProduct.
     */
    private void updateProductView(final Product product, final Merchant merchant)
    {
        if (product != null)
        {
            // A merchant from the scan overrides the product's own merchant id.
            String merchantId = product.getMerchantId();
            if(merchant != null)
            {
                merchantId = merchant.getId();
            }
            if(productList != null)
            {
                if(productList.size() > 0)
                {
                    // Example: the list [A, B, C] and a new scan of B give [B, A, C]. Ids are
                    // compared without regard to case, and at most one old entry is removed.
                    for(int i = 0 ; i < productList.size() ; i++)
                    {
                        if(productList.get(i).getId().equalsIgnoreCase(product.getId()))
                        {
                            productList.remove(i);
                            break;
                        }
                    }
                }
                productList.add(0, product);
            }

            selectedProduct = product;
            // A scanned product redraws the whole list, not a row tapped or swiped earlier.
            clickedView = null;
            swipedView = null;
            if(merchant != null)
            {
                // With the merchant already known, the loading view is hidden before
                // updateProduct, which may show it again through updateBasket.
                showLoadingView(false);
                imgScanCheckmark.setVisibility(View.GONE);
                updateProduct(product, merchant);
            }
            else
            {
                // Looks up the product's merchant; a null response just ends loading, with no
                // message.
                ApiManager.getInstance().getMerchantDAO()
                        .getMerchantDetail(merchantId, false, false, new Response.Listener<Merchant>()
                        {

                            @Override
                            public void onResponse(Merchant response)
                            {
                                showLoadingView(false);
                                if (response != null)
                                {
                                    updateProduct(product, response);
                                }
                                imgScanCheckmark.setVisibility(View.GONE);
                            }
                        }, new Response.ErrorListener()
                        {

                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                showLoadingView(false);
                                imgScanCheckmark.setVisibility(View.GONE);
                                MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(),
                                        MONotification.NotificationType.ERROR);
                            }
                        }, getActivity(), null);
            }
        }
        else
        {
            // Reached only for a null product: the known merchant, if any, is opened and the
            // not-found message is shown.
            if(merchant != null)
            {
                showMerchantView(merchant);
            }
            showLoadingView(false);
            imgScanCheckmark.setVisibility(View.GONE);
            MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.productnotfound), MONotification.NotificationType.ERROR);
        }
    }

    /**
     * Hands a merchant detail intent to the hosting activity, which has to implement
     * FragmentChangeListener; the shop type and the back-stack flag travel as extras.
     */
    private void showMerchantView(Merchant merchant)
    {
        Intent merchantdetailIntent = new Intent(IntentEnum.ACTION_MERCHANT_DETAIL.getActionString());
        merchantdetailIntent.putExtra("allowToAddBackStack", true);
        merchantdetailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        merchantdetailIntent.putExtra("id", merchant.getId());
        merchantdetailIntent.putExtra("merchantType", MerchantType.MerchantTypeEnum.SHOP);
        ((FragmentChangeListener) getActivity()).changeFragment(merchantdetailIntent);
    }

    /**
     * Decides how a scanned product enters the basket: products with options open their details,
     * and others are added at once, checked against a single-product rule, or confirmed first when
     * the basket belongs to another merchant.
     */
    private void updateProduct(Product selectedProduct, Merchant currentMerchant)
    {
        if (currentMerchant != null)
        {
            if (selectedProduct.getOptions() != null && selectedProduct.getOptions().size() > 0)
            {
                BasketUtils.showProductDetails(selectedProduct, null, getActivity(), currentMerchant == null ? null : currentMerchant.getId());
            }
            else
            {
                Order shoppingCartOrder = MyOrderStateChangeManager.getInstance().getState().getCurrentOrder();
                MerchantType merchantType = ApiManager.getInstance().getMerchantDAO().getMerchantTypeById(currentMerchant.getType());

                // An order with no merchant is treated like an empty basket, and the product is
                // added at once.
                if (shoppingCartOrder != null && shoppingCartOrder.getMerchantId() != null)
                {
                    if (currentMerchant.getId().equalsIgnoreCase(shoppingCartOrder.getMerchantId()))
                    {
                        // A false result ends loading here; BasketUtils receives dialogListener
                        // for the rest of that case.
                        if (!BasketUtils.validateForSingleProductMerchantType(merchantType, dialogListener, getActivity(),
                                selectedProduct, currentMerchant.getId()))
                        {
                            showLoadingView(false);
                        }
                        else
                        {
                            updateBasket(selectedProduct, currentMerchant);
                        }
                    }
                    else
                    {
                        // Confirming runs dialogListener, which adds selectedProduct without a
                        // merchant id; cancelling changes nothing.
                        MOCustomAlertDialog.show(getActivity(), null, getActivity().getString(R.string.warningdifferentmerchant),
                                getActivity().getString(R.string.lblcontinue), getActivity().getString(R.string.cancel), dialogListener,
                                dialogListener);
                    }
                }
                else
                {
                    updateBasket(selectedProduct, currentMerchant);
                }
            }
        }
    }

    /**
     * Stops frame delivery first, then detaches the surface callback so the next refreshCamera
     * adds it again, and only then stops and frees the camera. It holds the same lock as the setup
     * thread and does nothing when no camera is held.
     */
    private void releaseCamera()
    {
        synchronized (this)
        {
            if (camera != null)
            {
                camera.setPreviewCallback(null);
                cameraView.getHolder().removeCallback(surfaceHolderCallback);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Refreshes only when the camera request returns exactly one grant; a denial leaves the
        // camera off.
        if (requestCode == PermissionUtil.CAMERA_PERMISSION_REQUEST_CODE)
        {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                refreshCamera();
            }
        }
    }
}
