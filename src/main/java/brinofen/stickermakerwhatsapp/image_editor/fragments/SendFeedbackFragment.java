/*
 * Collects a text and posts it through FbbApi together with the device id and the title.
 * newInstance fills the title and listener fields, onCreateView inflates the layout and wires the
 * views, and the send button starts sendFeedback. The request callbacks arrive later and first
 * check isActivityFinished before touching views. Success notifies the listener and dismisses,
 * failure restores the send button, and Cancel dismisses without telling the listener.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbApi;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.UserRegistrationManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog with one text box whose content is sent to the backend as feedback under the given
 * title, e.g. a meme request. The dialog closes and the listener hears of it only after the
 * server accepted the feedback; on an error it stays open so the text can be sent again.
 */
public class SendFeedbackFragment extends FbbDialogFragment {

    /**
     * Called only after a successful send; cancelling never reaches it.
     */
    SendFeedbackFragmentListener parentListener;
    /**
     * Shown as the heading and also sent as the title field of the payload.
     */
    String title;

    TextView tvTitle;
    EditText etFeedback;
    ProgressBar pbLoading;
    View llSendButton;
    View llCancelButton;

    /**
     * The title and the listener are kept only in fields, so the fragment has to be created
     * through this method.
     */
    public static SendFeedbackFragment newInstance(String title, SendFeedbackFragmentListener parentListener) {
        SendFeedbackFragment f = new SendFeedbackFragment();
        f.title = title;
        f.parentListener = parentListener;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps the default dialog size, unlike the full-screen eraser, and only removes the title
        // bar, which must be requested before content is added.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflateRootView stores rootView first, because initialize reads it.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_send_feedback, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeButtons();
    }

    @Override
    protected void initializeVariables() {
        tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        etFeedback = (EditText) rootView.findViewById(R.id.etFeedback);
        pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        // Hidden until a send is running.
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    protected void initializeButtons() {
        llSendButton = rootView.findViewById(R.id.llSendButton);
        llSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
        llCancelButton = rootView.findViewById(R.id.llCancelButton);
        llCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without calling the listener.
                dismiss();
            }
        });
    }

    /**
     * The send button is hidden while the request runs, so one text is sent once.
     */
    private void sendFeedback() {
        // Trimming means text made only of spaces counts as empty and is rejected, and surrounding
        // spaces are never sent.
        final String feedback = etFeedback.getText().toString().trim();
        if (feedback.length() == 0) {
            FbbUtils.showShortToast(getActivity(), "Please write something to send");
            return;
        }
        // The payload is built off the UI thread, where the fragment may already be detached.
        final Context applicationContext = getActivity().getApplicationContext();
        // Swaps the send button for the spinner; they are swapped back only on error, since
        // success closes the dialog.
        pbLoading.setVisibility(View.VISIBLE);
        llSendButton.setVisibility(View.GONE);

        FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject result) {
                // The response may arrive after the screen has finished; then no view or toast is
                // touched.
                if (isActivityFinished()) return;
                FbbUtils.showShortToast(getActivity(), "Thank you. Sent successfully");
                // The listener is told before the dialog dismisses.
                parentListener.onSendFeedbackDone();
                dismiss();
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                if (isActivityFinished()) return;
                // Restores the send button so the same text can be sent again.
                pbLoading.setVisibility(View.GONE);
                llSendButton.setVisibility(View.VISIBLE);
                FbbUtils.showShortToast(getActivity(), "Failed to send. " + errorMessage);
            }

            @Override
            public void onApiRequestAlways(String strResponse) {
                // Only logs the raw response text.
                log("onApiRequestAlways : " + strResponse);
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject jsonObject = new JSONObject();
                // Uses the application context captured before the request, not getActivity.
                jsonObject.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                jsonObject.put("title", title);
                // The three keys deviceUniqueId, title and feedback make up the whole body sent to
                // SUBMIT_FEEDBACK.
                jsonObject.put("feedback", feedback);
                return jsonObject;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.SUBMIT_FEEDBACK;
            }
        });
    }

    /**
     * Told once the server accepted the feedback, just before the dialog closes.
     */
    public interface SendFeedbackFragmentListener {
        void onSendFeedbackDone();
    }
}
