/*
 * Full-screen, untitled dialog that lists ways to remove the default watermark and reports the
 * user's choice to the caller through RemoveDefaultWatermarkFragmentListener. onCreateDialog drops
 * the title bar, onCreateView inflates the layout and runs initialize, and onStart stretches the
 * window to fill its parent. Which options appear depends on UserRegistrationManager flags for
 * Facebook login, Google in-app purchases and website purchases. Each option passed to
 * onRemoveDefaultWatermarkSelected also dismisses the dialog, as does the back button after its
 * cancel callback; the refresh, contact and website options leave it open.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.UserRegistrationManager;
import brinofen.stickermakerwhatsapp.image_editor.models.RemoveDefaultWatermarkType;

public class RemoveDefaultWatermarkFragment extends FbbDialogFragment {
    /**
     * Set only by newInstance, so every click handler below depends on it being non-null.
     */
    RemoveDefaultWatermarkFragmentListener parentListener;

    public static RemoveDefaultWatermarkFragment newInstance(final RemoveDefaultWatermarkFragmentListener parentListener) {
        RemoveDefaultWatermarkFragment testDialogFragment = new RemoveDefaultWatermarkFragment();

        testDialogFragment.parentListener = parentListener;

        return testDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Window.requestFeature must be called before content is set on the window, which happens
        // after this method returns the dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        // initialize runs right after inflation because every lookup goes through rootView.
        initialize();

        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_remove_default_watermark, container, false);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sized here, once the dialog exists; getDialog returns null when the fragment is not
        // shown as a dialog, and the check skips that case.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeTextViews();
        initializeButtons();
    }

    @Override
    protected void initializeButtons() {
        // Handle button clicks here
        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told about the cancel before the dialog closes.
                parentListener.onRemoveDefaultWatermarkCancelled();
                dismiss();
            }
        });

        rootView.findViewById(R.id.llConnectWithFacebookAndRemoveWatermark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentListener.onRemoveDefaultWatermarkSelected(RemoveDefaultWatermarkType.SHARE_ABOUT_MTM_ON_FACEBOOK);
                dismiss();
            }
        });
        // The row is made visible first so that the Facebook-login flag alone decides whether it
        // is shown.
        rootView.findViewById(R.id.llConnectWithFacebookAndRemoveWatermark).setVisibility(View.VISIBLE);
        if (UserRegistrationManager.getInstance(getActivity()).isFacebookLoginDisabled()) {
            rootView.findViewById(R.id.llConnectWithFacebookAndRemoveWatermark).setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.llWatchVideoAndRemoveWatermark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentListener.onRemoveDefaultWatermarkSelected(RemoveDefaultWatermarkType.WATCH_REWARDED_VIDEO);
                dismiss();
            }
        });

        rootView.findViewById(R.id.llRefreshIabAndOptions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the choices above, refresh does not dismiss, so the options stay on
                // screen.
                parentListener.onRefreshIabAndOptionsClicked();
            }
        });

        rootView.findViewById(R.id.llContactUsToResolveIssues).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The contact dialog opens on top of this one, which stays open.
                showContactUsToResolveIssuesDialog();
            }
        });

        rootView.findViewById(R.id.tvContactUsIfPaymentFails).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactUsToResolveIssuesDialog();
            }
        });

        ((TextView) rootView.findViewById(R.id.llVisitWebsiteForRDWText)).setText(FbbUtils.getStringFromSharedPreferences(getActivity(), "VISIT_WEBSITE_FOR_RDW_TEXT", "Website"));
        // Fetched once and reused for both purchase flags below.
        UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(getActivity());
        // Click listeners for the three plans are attached only in this branch; each price label
        // is getPriceInInr() followed by "/-", so a price of 99 shows as "99/-".
        if (userRegistrationManager.isGoogleInAppPurchasesEnabled()) {
            rootView.findViewById(R.id.llBuyPremiumForOneMonthAndRemoveWatermark).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.llBuyPremiumForOneYearAndRemoveWatermark).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.llBuyPremiumForLifeTimeAndRemoveWatermark).setVisibility(View.VISIBLE);


            ((TextView) rootView.findViewById(R.id.llBuyPremiumForOneMonthAndRemoveWatermarkAmountInInr)).setText(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_ONE_MONTH.getPriceInInr() + "/-");
            rootView.findViewById(R.id.llBuyPremiumForOneMonthAndRemoveWatermark).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parentListener.onRemoveDefaultWatermarkSelected(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_ONE_MONTH);
                    dismiss();
                }
            });

            ((TextView) rootView.findViewById(R.id.llBuyPremiumForOneYearAndRemoveWatermarkAmountInInr)).setText(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_ONE_YEAR.getPriceInInr() + "/-");
            rootView.findViewById(R.id.llBuyPremiumForOneYearAndRemoveWatermark).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parentListener.onRemoveDefaultWatermarkSelected(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_ONE_YEAR);
                    dismiss();
                }
            });

            ((TextView) rootView.findViewById(R.id.llBuyPremiumForLifeTimeAndRemoveWatermarkAmountInInr)).setText(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_LIFE_TIME.getPriceInInr() + "/-");
            rootView.findViewById(R.id.llBuyPremiumForLifeTimeAndRemoveWatermark).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parentListener.onRemoveDefaultWatermarkSelected(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_LIFE_TIME);
                    dismiss();
                }
            });
        }
        else {
            // With in-app purchases off, the plan rows are hidden and get no click listeners.
            rootView.findViewById(R.id.llBuyPremiumForOneMonthAndRemoveWatermark).setVisibility(View.GONE);
            rootView.findViewById(R.id.llBuyPremiumForOneYearAndRemoveWatermark).setVisibility(View.GONE);
            rootView.findViewById(R.id.llBuyPremiumForLifeTimeAndRemoveWatermark).setVisibility(View.GONE);
        }

        if (userRegistrationManager.isWebsitePurchasesEnabled()) {
            rootView.findViewById(R.id.llBuyPremiumViaWebsite).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.llBuyPremiumViaWebsite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The device id is read at click time and put into the URL template taken from
                    // a string resource.
                    String duid = UserRegistrationManager.getInstance(getActivity()).getDeviceUniqueId();
                    String websiteUrl = getString(R.string.visitWebsiteForRdwForPremiumDirect);
                    // @isRrm@ becomes "1" on the Rrm build and "0" otherwise; a template
                    // "x=@isRrm@&d=@duid@" with device id abc on the other build becomes
                    // "x=0&d=abc".
                    if (FbbApplication.isRrmVersion()) {
                        websiteUrl = websiteUrl.replace("@isRrm@", "1");
                    }
                    else {
                        websiteUrl = websiteUrl.replace("@isRrm@", "0");
                    }
                    // String.replace throws NullPointerException if duid is null.
                    websiteUrl = websiteUrl.replace("@duid@", duid);
                    FbbUtils.openWebsiteInBrowser(getActivity(), websiteUrl);
                }
            });
        }
        else {
            rootView.findViewById(R.id.llBuyPremiumViaWebsite).setVisibility(View.GONE);
        }

        // Unlike the purchase link, which uses one resource for both builds, this one picks a
        // different string resource for each build before filling the same two placeholders.
        rootView.findViewById(R.id.llVisitWebsiteForRDW).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String duid = UserRegistrationManager.getInstance(getActivity()).getDeviceUniqueId();
                // The null start value is replaced in both branches before it is used.
                String websiteUrl = null;
                if (FbbApplication.isRrmVersion()) {
                    websiteUrl = getString(R.string.visitWebsiteForRdwForRrm).replace("@isRrm@", "1");
                }
                else {
                    websiteUrl = getString(R.string.visitWebsiteForRdw).replace("@isRrm@", "0");
                }
                websiteUrl = websiteUrl.replace("@duid@", duid);
                FbbUtils.openWebsiteInBrowser(getActivity(), websiteUrl);
            }
        });
    }

    /**
     * Builds a call-or-copy dialog around the primary support number; the number is fetched again
     * for the message and for each button.
     */
    protected void showContactUsToResolveIssuesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Remove Our Logo?");

        String templateString = getResources().getString(R.string.callUsDialogDescription);
        String message = null;
        // The only substitution made is the @primarySupportNumber@ placeholder.
        message = templateString.replace("@primarySupportNumber@", FbbUtils.getPrimarySupportPhoneNumber(getActivity()));
        builder.setMessage(message);

        builder.setPositiveButton("Call", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Standard AlertDialog buttons dismiss the dialog after their handler runs.
                FbbUtils.callToPhoneNo(getActivity(), FbbUtils.getPrimarySupportPhoneNumber(getActivity()));
            }
        });

        builder.setNeutralButton("Copy Phone No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FbbUtils.setClipboardData(getActivity(), FbbUtils.getPrimarySupportPhoneNumber(getActivity()));
                FbbUtils.showShortToast(getActivity(), "Phone Number copied to clipboard");
            }
        });

        // Creates and shows the dialog in one step; it has no negative button, so it closes
        // through a button, back or an outside tap.
        builder.show();
    }

    @Override
    protected void initializeVariables() {
    }

    @Override
    protected void initializeTextViews() {
    }

    /**
     * Callbacks the host implements; this fragment calls them from the click handlers above.
     */
    public interface RemoveDefaultWatermarkFragmentListener {
        /**
         * Called with the chosen option just before the dialog dismisses itself.
         */
        void onRemoveDefaultWatermarkSelected(RemoveDefaultWatermarkType removeDefaultWatermarkType);

        void onRemoveDefaultWatermarkCancelled();

        /**
         * Called without dismissing, so the user stays on this screen.
         */
        void onRefreshIabAndOptionsClicked();

    }
}
