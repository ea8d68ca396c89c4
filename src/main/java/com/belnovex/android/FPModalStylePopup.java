/*
 * Shows a campaign image as an always-expanded bottom sheet with close, not-today and image-tap
 * actions. Each action is reported to an OnCampaignClickListener with the arguments bundle
 * converted to JSON. The caller sets the bitmap and the listener before showing, and passes
 * "m_idx", "c_idx" and "vmode" as arguments. onViewCreated picks a layout by mode, scales the
 * bitmap to the screen and sends a read request. An image tap hides the message and sends a check
 * request.
 */
package com.belnovex.android;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import com.belnovex.android.interfaces.OnCampaignClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.json.JSONObject;

public class FPModalStylePopup extends BottomSheetDialogFragment implements View.OnClickListener {

    private final String logTag = getClass().getSimpleName();

    /**
     * Only one container is made visible, chosen by banner mode. Both still get their width set to
     * the image width, so either one fits the image.
     */
    private View rlContainer, llContainer;

    private ImageView imageView;

    /**
     * Replaced by the scaled copy whenever the image is resized, so later size calculations use
     * the scaled dimensions.
     */
    private Bitmap image;

    private OnCampaignClickListener campaignListener;

    @Override
    public void onClick(View view) {
        // Built before branching so that every listener call for this click receives the same
        // JSON.
        JSONObject data = FPUtility.getInstance().bundleToJson(getArguments());

        int id = view.getId();
        if (id == R.id.txtv_today_close || id == R.id.btn_today_close) {
            // The message index is recorded as hidden before the listener runs, so the listener
            // sees it already hidden.
            FPUtility.getInstance().addHiddenMessage(getArguments().getString("m_idx"));
            if (campaignListener != null) campaignListener.onNotToday(data);

        } else if (id == R.id.imgv_close || id == R.id.btn_close) {
            if (campaignListener != null) campaignListener.onClose(data);

        } else if (id == R.id.imgv_image) {
            // checkMessage records the same index again and then sends the check request.
            FPUtility.getInstance().addHiddenMessage(getArguments().getString("m_idx"));
            checkMessage();

            if (campaignListener != null) campaignListener.onClick(data);
        }

        // Every click path closes the sheet; dismiss() clears the dismiss listener set in
        // onCreateDialog first, so only a swipe or an outside tap reports onClose there.
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The sheet's internal view is configured only once the dialog is shown. A transparent
        // background lets the rounded image edges show. Expanded state, skip-collapsed and
        // hideable together make a downward swipe close the sheet at once.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
            View bottomSheetInternal = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheetInternal != null) {
                bottomSheetInternal.setBackgroundResource(android.R.color.transparent);
                BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetInternal);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                bottomSheetBehavior.setSkipCollapsed(true);
                bottomSheetBehavior.setHideable(true);
                // Reports a close made by a swipe or an outside tap, which do not go through
                // onClick.
                bottomSheetDialog.setOnDismissListener(d -> {
                    JSONObject data = FPUtility.getInstance().bundleToJson(getArguments());
                    if (campaignListener != null) campaignListener.onClose(data);
                    dismiss();
                });
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fp_modal_style_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View txtvTodayClose = view.findViewById(R.id.txtv_today_close);
        View imgvClose = view.findViewById(R.id.imgv_close);
        View btnTodayClose = view.findViewById(R.id.btn_today_close);
        View btnClose = view.findViewById(R.id.btn_close);
        rlContainer = view.findViewById(R.id.rl_container);
        llContainer = view.findViewById(R.id.ll_container);
        imageView = view.findViewById(R.id.imgv_image);

        txtvTodayClose.setOnClickListener(this);
        imgvClose.setOnClickListener(this);
        btnTodayClose.setOnClickListener(this);
        btnClose.setOnClickListener(this);
        imageView.setOnClickListener(this);

        // The outline rectangle extends one radius below the view, so only the top corners appear
        // rounded. For a 600-pixel-high view, the rectangle reaches 600 plus the radius, and its
        // bottom corners fall outside the view.
        imageView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int radius = (int) getContext().getResources().getDimension(R.dimen.fp_24dp);
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight() + radius, radius);
            }
        });
        imageView.setClipToOutline(true);

        // Without arguments nothing is laid out and no read request is sent.
        if (getArguments() != null) {
            if (isBannerMode()) {
                rlContainer.setVisibility(View.VISIBLE);
            } else {
                llContainer.setVisibility(View.VISIBLE);
            }

            // Portrait fits the image to the screen width; landscape fits it to the height left
            // after the button row. A popup that the system recreates has no image, and closes.
            if (image == null) {
                dismissAllowingStateLoss();
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                int w = FPUtility.getInstance().getScreenWidth(getActivity());

                // Width is capped at 1080 pixels, so for example a 1440-pixel-wide screen still
                // uses 1080.
                if (w >= 1080) {
                    FPLogger.e(logTag, "Device Width 최대치를 초과하여 강제 1080로 변경 : " + 1080);
                    w = 1080;
                }

                // For example, a 720×400 image with w = 1080 gives a factor of 1.5 and a 1080×600
                // bitmap, so h = 600×1080/1080 = 600.
                if (w != image.getWidth()) {
                    float factor = (float) w / image.getWidth();
                    image = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * factor), (int) (image.getHeight() * factor), true);
                }

                int h = image.getHeight() * w / image.getWidth();

                imageView.getLayoutParams().width = image.getWidth();
                imageView.getLayoutParams().height = h;

                rlContainer.getLayoutParams().width = image.getWidth();
                llContainer.getLayoutParams().width = image.getWidth();

                imageView.setImageBitmap(image);
            } else {
                if (isBannerMode()) {
                    // Posted so the container has been laid out and its height is known before the
                    // image height is derived from it.
                    rlContainer.post(() -> {
                        resizeBitmap(rlContainer.getHeight());
                    });
                } else {
                    llContainer.post(() -> {
                        resizeBitmap(llContainer.getHeight());
                    });
                }
            }

            // Runs after every branch above, including the one that dismisses a popup with no
            // image.
            markMessageRead();
        }
    }

    /**
     * Must be set before the sheet is shown; a null listener makes all actions silent.
     */
    public void setCampaignListener(OnCampaignClickListener campaignListener) {
        this.campaignListener = campaignListener;
    }

    /**
     * Must be called before the fragment's view is created, or onViewCreated finds no image and
     * dismisses.
     */
    public void setImage(Bitmap image) {
        this.image = image;
    }

    /**
     * Requires non-null arguments. "ba" is matched case-insensitively, and a missing "vmode"
     * selects the other layout.
     */
    private boolean isBannerMode() {
        return "ba".equalsIgnoreCase(getArguments().getString("vmode"));
    }

    /**
     * The target height is the screen height minus the button container. For example, a 1080-pixel
     * screen with a 200-pixel container gives 880. A 1600×1000 image then scales by 0.88 to
     * 1408×880, and w = 1408×880/880 = 1408.
     */
    private void resizeBitmap(int btnContainerH) {
        int h = FPUtility.getInstance().getScreenHeight(getActivity()) - btnContainerH;
        if (h != image.getHeight()) {
            float factor = (float) h / image.getHeight();
            image = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * factor), (int) (image.getHeight() * factor), true);
        }

        int w = image.getWidth() * h / image.getHeight();

        imageView.getLayoutParams().width = w;
        imageView.getLayoutParams().height = image.getHeight();

        rlContainer.getLayoutParams().width = image.getWidth();
        llContainer.getLayoutParams().width = image.getWidth();

        imageView.setImageBitmap(image);
    }

    /**
     * Sends the check request for this campaign and message. The response is only logged and never
     * reaches the listener.
     */
    private void checkMessage() {
        if (getArguments() != null) {
            FPUtility.getInstance().addHiddenMessage(getArguments().getString("m_idx"));

            BelnoVexManager.getInstance(getContext()).requestCheckMsg(getArguments().getString("c_idx"), getArguments().getString("m_idx"), new NetworkUtility.ObjectListener() {
                @Override
                public void onComplete(String code, String message, JSONObject result) {
                    FPLogger.i("checkMsg onComplete", "code : " + code + " | message : " + message);
                }

                @Override
                public void onError(String code, String message) {
                    FPLogger.i("checkMsg onError", "code : " + code + " | message : " + message);
                }
            });
        }
    }

    /**
     * Sends the read request for this campaign and message as soon as the popup is laid out. Both
     * outcomes are only logged.
     */
    private void markMessageRead() {
        if (getArguments() != null) {
            BelnoVexManager.getInstance(getContext()).requestReadMsg(getArguments().getString("c_idx"), getArguments().getString("m_idx"), new NetworkUtility.ObjectListener() {
                @Override
                public void onComplete(String code, String message, JSONObject result) {
                    FPLogger.i("setReadMsg onComplete", "code : " + code + " | message : " + message);
                }

                @Override
                public void onError(String code, String message) {
                    FPLogger.i("setReadMsg onError", "code : " + code + " | message : " + message);
                }
            });
        }
    }

}
