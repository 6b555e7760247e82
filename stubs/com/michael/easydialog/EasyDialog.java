/*
 * Stand-in for the EasyDialog popup library (com.michael.easydialog), which is not served. A small
 * working replacement with only the members the editor calls: an undecorated full-screen Dialog
 * whose content box (id llContent, a vertical LinearLayout with a rounded GradientDrawable
 * background) holds the given layout and is placed below or above an attached view or a screen
 * point, with alpha show/dismiss animations, an outside colour and dismissal on an outside touch.
 */
package com.michael.easydialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import brinofen.stickermakerwhatsapp.R;

public class EasyDialog {
    /** The content box is placed above the location. */
    public static final int GRAVITY_TOP = 0;
    /** The content box is placed below the location. */
    public static final int GRAVITY_BOTTOM = 1;

    public interface OnEasyDialogShow {
        void onShow();
    }

    public interface OnEasyDialogDismissed {
        void onDismissed();
    }

    private final Dialog dialog;
    private final FrameLayout rootLayout;
    private final LinearLayout llContent;
    private final GradientDrawable contentBackground;

    private int gravity = GRAVITY_BOTTOM;
    private View attachedView;
    private int[] location;
    private boolean matchParent = true;
    private int marginLeft, marginRight, marginTop, marginBottom;
    private int showDuration, dismissDuration;
    private float[] showAlphaValues, dismissAlphaValues;
    private boolean isDismissing;
    private OnEasyDialogShow onEasyDialogShow;
    private OnEasyDialogDismissed onEasyDialogDismissed;

    public EasyDialog(Context context) {
        float density = context.getResources().getDisplayMetrics().density;

        contentBackground = new GradientDrawable();
        contentBackground.setShape(GradientDrawable.RECTANGLE);
        contentBackground.setCornerRadius(6 * density);
        contentBackground.setColor(Color.WHITE);

        llContent = new LinearLayout(context);
        llContent.setId(R.id.llContent);
        llContent.setOrientation(LinearLayout.VERTICAL);
        llContent.setBackground(contentBackground);
        int padding = (int) (4 * density);
        llContent.setPadding(padding, padding, padding, padding);
        // Touches on the box itself must not reach the outside-dismiss listener of the root.
        llContent.setClickable(true);

        rootLayout = new FrameLayout(context);
        rootLayout.setBackgroundColor(Color.TRANSPARENT);
        rootLayout.addView(llContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (onEasyDialogShow != null) {
                    onEasyDialogShow.onShow();
                }
            }
        });
        // Every way of closing (dismiss(), back key, outside touch) ends here.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (onEasyDialogDismissed != null) {
                    onEasyDialogDismissed.onDismissed();
                }
            }
        });
    }

    /** The view must have no parent; it fills the content box. */
    public EasyDialog setLayout(View layout) {
        llContent.removeAllViews();
        llContent.addView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    /** Fills the content box's GradientDrawable, so callers can keep recolouring it. */
    public EasyDialog setBackgroundColor(int color) {
        contentBackground.setColor(color);
        return this;
    }

    /** The colour of the whole screen around the content box. */
    public EasyDialog setOutsideColor(int color) {
        rootLayout.setBackgroundColor(color);
        return this;
    }

    /** The box is placed at the view's bottom edge (GRAVITY_BOTTOM) or top edge (GRAVITY_TOP). */
    public EasyDialog setLocationByAttachedView(View attachedView) {
        this.attachedView = attachedView;
        this.location = null;
        return this;
    }

    /** A screen point {x, y}: the box is centred on x and starts at y (below) or ends there (above). */
    public EasyDialog setLocation(int[] location) {
        this.location = location;
        this.attachedView = null;
        return this;
    }

    public EasyDialog setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public EasyDialog setAnimationAlphaShow(int duration, float... values) {
        this.showDuration = duration;
        this.showAlphaValues = values;
        return this;
    }

    public EasyDialog setAnimationAlphaDismiss(int duration, float... values) {
        this.dismissDuration = duration;
        this.dismissAlphaValues = values;
        return this;
    }

    public EasyDialog setTouchOutsideDismiss(boolean touchOutsideDismiss) {
        if (touchOutsideDismiss) {
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            rootLayout.setOnClickListener(null);
            rootLayout.setClickable(false);
        }
        return this;
    }

    /** True stretches the box across the screen (less the side margins), false wraps the layout. */
    public EasyDialog setMatchParent(boolean matchParent) {
        this.matchParent = matchParent;
        return this;
    }

    /** Pixels kept free between the box and the screen's left and right edges. */
    public EasyDialog setMarginLeftAndRight(int left, int right) {
        this.marginLeft = left;
        this.marginRight = right;
        return this;
    }

    /** Pixels kept between the box and the location it is placed below (top) or above (bottom). */
    public EasyDialog setMarginTopAndBottom(int top, int bottom) {
        this.marginTop = top;
        this.marginBottom = bottom;
        return this;
    }

    public EasyDialog setOnEasyDialogShow(OnEasyDialogShow onEasyDialogShow) {
        this.onEasyDialogShow = onEasyDialogShow;
        return this;
    }

    public EasyDialog setOnEasyDialogDismissed(OnEasyDialogDismissed onEasyDialogDismissed) {
        this.onEasyDialogDismissed = onEasyDialogDismissed;
        return this;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public EasyDialog show() {
        FrameLayout.LayoutParams contentLayoutParams = (FrameLayout.LayoutParams) llContent.getLayoutParams();
        contentLayoutParams.width = matchParent ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        contentLayoutParams.leftMargin = marginLeft;
        contentLayoutParams.rightMargin = marginRight;
        llContent.setLayoutParams(contentLayoutParams);
        // Hidden until placed, so the box never flashes at the top-left corner.
        llContent.setVisibility(View.INVISIBLE);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                placeContent();
                llContent.setVisibility(View.VISIBLE);
                if (showAlphaValues != null && showAlphaValues.length > 0) {
                    ObjectAnimator.ofFloat(llContent, "alpha", showAlphaValues).setDuration(showDuration).start();
                }
            }
        });
        isDismissing = false;
        dialog.show();
        return this;
    }

    /** Runs the dismiss animation, if any, and then closes the dialog. */
    public void dismiss() {
        if (isDismissing || !dialog.isShowing()) {
            return;
        }
        isDismissing = true;
        if (dismissAlphaValues == null || dismissAlphaValues.length == 0) {
            dialog.dismiss();
            return;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(llContent, "alpha", dismissAlphaValues).setDuration(dismissDuration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        animator.start();
    }

    /**
     * Centres the box horizontally on the location and puts it below or above it, kept inside the
     * screen. Example: a 300 px wide box for a view centred at x 100 starts at x 0 (margin 0), not
     * at -50.
     */
    private void placeContent() {
        int[] point = location;
        if (attachedView != null) {
            int[] viewLocation = new int[2];
            attachedView.getLocationOnScreen(viewLocation);
            point = new int[]{viewLocation[0] + attachedView.getWidth() / 2,
                    gravity == GRAVITY_TOP ? viewLocation[1] : viewLocation[1] + attachedView.getHeight()};
        }
        if (point == null) {
            point = new int[]{rootLayout.getWidth() / 2, rootLayout.getHeight() / 2};
        } else {
            // Screen coordinates are turned into coordinates of the dialog's own window.
            int[] rootLocation = new int[2];
            rootLayout.getLocationOnScreen(rootLocation);
            point = new int[]{point[0] - rootLocation[0], point[1] - rootLocation[1]};
        }

        int width = llContent.getWidth();
        int height = llContent.getHeight();
        if (!matchParent) {
            int x = point[0] - width / 2;
            x = Math.min(x, rootLayout.getWidth() - marginRight - width);
            x = Math.max(x, marginLeft);
            llContent.setX(x);
        }
        int y = gravity == GRAVITY_TOP ? point[1] - height - marginBottom : point[1] + marginTop;
        y = Math.min(y, rootLayout.getHeight() - height);
        y = Math.max(y, 0);
        llContent.setY(y);
    }
}
