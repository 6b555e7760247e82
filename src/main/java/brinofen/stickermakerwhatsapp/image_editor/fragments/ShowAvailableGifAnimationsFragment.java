/*
 * Shows a full-screen dialog where the user previews and picks an animation for one editor layer.
 * On creation it takes the layer's root view out of its editor parent, saving the parent, index
 * and layout params, and hosts the view centered in a preview container. Done, Cancel and back
 * each put the view back and report a result to the listener, and isReturnCalled lets only the
 * first of them run. Picking a tab, or changing the easing or speed spinner, replays the chosen
 * animation with those values. For a text layer that has a pattern, an extra area toggles pattern
 * animation and edits four values in a popup, and each change also replays.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.editor.Layer;
import brinofen.stickermakerwhatsapp.image_editor.editor.TextLayer;
import brinofen.stickermakerwhatsapp.image_editor.layer_animations.LayerAnimation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShowAvailableGifAnimationsFragment extends FbbDialogFragment {
    /**
     * Receives the chosen animation on Done, or null on Cancel or back; it is called at most once
     * per fragment because every return path checks isReturnCalled first.
     */
    public interface ShowAvailableGifAnimationsFragmentListener {
        void onShowAvailableGifAnimationsFragmentDone(LayerAnimation selectedAnimation);
    }


    /**
     * Position in availableAnimations that matches the layer's existing animation, found in
     * initializeVariables; it stays -1 when the layer has no animation or nothing matches, and
     * initialize selects a tab only when it is not -1.
     */
    int currentAnimationIndexToSet = -1;

    /**
     * Set by the first return path so the layer view is reattached, and the listener called, only
     * once even if back and a button both fire.
     */
    private boolean isReturnCalled = false;
    ShowAvailableGifAnimationsFragmentListener parentListener;

    List<String> interpolatorsList;
    ArrayList<LayerAnimation> availableAnimations;
    /**
     * Working copy of the text layer's pattern values, edited here without writing back to the
     * layer; it stays null for non-text layers, and for a text layer it is created here or when
     * the checkbox is first checked.
     */
    ArrayList<Integer> currentSelectedTextAnimationSettings;
    Spinner spAnimationEasingFunction;
    Spinner spAnimationSpeed;
    FrameLayout flLayerContainerForAnimation;
    TabLayout tlAvailableLayerAnimations;
    LayerAnimation currentLayerAnimation;
    Layer currentLayer = null;
    /**
     * True between the start and end callbacks of the preview timer in setCurrentAnimation; it
     * decides whether children animations must be stopped before a replay or before the view goes
     * back to the editor.
     */
    boolean isCurrentAnimationRunning = false;
    View llTextPatternAnimationArea,
    imgTextPatternAnimationSettings;
    CheckBox chkTextPatternAnimation;
    View llChooseAnimationForLayerDoneButton;
    View llChooseAnimationForLayerCancelButton;
    TextView tvCurrentTextAnimationSettings;

    /**
     * Where the layer view lived in the editor, captured in initializeLayerArea and used by
     * appendLayerViewBackToEditor to re-add it at the same position with the same params.
     */
    int layerPreviousIndex = -1;
    FrameLayout.LayoutParams previousLayoutParams = null;
    ViewGroup previousParentView = null;


    /**
     * Layer and listener are kept in plain fields, so the fragment must be built through this
     * method; initialize reads currentLayer without a null check.
     */
    public static ShowAvailableGifAnimationsFragment newInstance(Layer currentLayer, ShowAvailableGifAnimationsFragmentListener listener) {
        ShowAvailableGifAnimationsFragment fragment = new ShowAvailableGifAnimationsFragment();
        fragment.currentLayer = currentLayer;
        fragment.parentListener = listener;
        return fragment;
    }



    // ************************************************************************************************************************************
    // ************************************************************************************************************************************
    // Region - Life Cycle

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The anonymous Dialog routes the back key to handleBackPressed, so back also returns the
        // layer view to the editor and notifies the listener instead of only dismissing.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        // requestFeature has to run before the dialog gets content, which happens later when the
        // fragment view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        return rootView = inflater.inflate(R.layout.fragment_show_available_gif_animations, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs once the dialog window exists, so the MATCH_PARENT layout set here makes
        // the dialog fill the screen.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }


    // ************************************************************************************************************************************
    // ************************************************************************************************************************************
    // Region - Initialization

    @Override
    protected void initialize() {
        // Order matters: availableAnimations and the settings copy must exist before tabs are
        // built and spinners read them, and the layer view must already be in the preview
        // container before any animation plays.
        initializeVariables();
        initializeLayerArea();
        initializeAnimationsArea();
        initializeSpinners();
        initializeButtons();
        showTextPatternAreaIfNecessary();


        // The tab is selected last because onTabSelected reads both spinners and starts playback,
        // so those views must already be initialized.
        if (currentAnimationIndexToSet != -1) {
            tlAvailableLayerAnimations.getTabAt(currentAnimationIndexToSet).select();
        }
    }

    @Override
    protected void initializeVariables() {
        isReturnCalled = false;
        // Each available animation first gets the existing animation's speed and easing, up to and
        // including the match, and the loop stops at the first entry whose friendly name matches
        // ignoring case and whose timing type is equal; for example with a match at position 2,
        // entries 0 to 2 are updated and currentAnimationIndexToSet becomes 2, while with no match
        // every entry is updated and it stays -1.
        availableAnimations = LayerAnimation.getAllAvailableLayerAnimations(getCurrentLayer());
        if (getCurrentLayer() instanceof TextLayer) {
            currentSelectedTextAnimationSettings = new ArrayList<>();
            currentSelectedTextAnimationSettings.addAll(((TextLayer) getCurrentLayer()).getTextPatternAnimationSettings());
        }

        if (getCurrentLayer().getSelectedAnimation() != null) {
            int tempIterator = -1;
            int currentAnimationIndex = -1;
            for (LayerAnimation animation : availableAnimations) {
                tempIterator++;
                animation.setSpeed(getCurrentLayer().getSelectedAnimation().getSpeed());
                animation.setInterpolator(getCurrentLayer().getSelectedAnimation().getInterpolator());
                if (animation.getFriendlyName().equalsIgnoreCase(getCurrentLayer().getSelectedAnimation().getFriendlyName())
                        && animation.getTimingType() == getCurrentLayer().getSelectedAnimation().getTimingType()) {
                    currentAnimationIndex = tempIterator;
                    break;
                }
            }
            currentAnimationIndexToSet = currentAnimationIndex;
            log("currentAnimationIndex : " + currentAnimationIndex + " || " + getCurrentLayer().getSelectedAnimation());
        }
    }

    @Override
    protected void initializeSpinners() {
        spAnimationEasingFunction = (Spinner) rootView.findViewById(R.id.spAnimationEasingFunction);
        // These names are searched by friendly interpolator name to turn the layer's current
        // easing into a spinner position.
        interpolatorsList = Arrays.asList(getResources().getStringArray(R.array.arrAnimationEasingFunctions));
        if (getCurrentLayer().getSelectedAnimation() != null)
            setSelectedInterpolatorToSpinner(getCurrentLayer().getSelectedAnimation().getInterpolator());
        // Both spinner listeners replay the current animation with the new easing and speed; with
        // no animation chosen yet the change only stays in the spinner and is read when a tab is
        // picked.
        spAnimationEasingFunction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (currentLayerAnimation != null)
                    setCurrentAnimation(currentLayerAnimation, getSelectedInterpolatorFromSpinner(), getSelectedSpeedFromSpinner());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        spAnimationSpeed = (Spinner) rootView.findViewById(R.id.spAnimationSpeed);
        if (getCurrentLayer().getSelectedAnimation() != null)
            setSelectedSpeedToSpinner(getCurrentLayer().getSelectedAnimation().getSpeed());
        spAnimationSpeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (currentLayerAnimation != null)
                    setCurrentAnimation(currentLayerAnimation, getSelectedInterpolatorFromSpinner(), getSelectedSpeedFromSpinner());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private Interpolator getSelectedInterpolatorFromSpinner() {
        return LayerAnimation.getInterpolatorForName(spAnimationEasingFunction.getSelectedItem().toString());
    }

    private LayerAnimation.LayerAnimationSpeed getSelectedSpeedFromSpinner() {
        // Position 0 maps to NORMAL, 1 to SLOW and 2 to FAST, and any other position falls back to
        // NORMAL; this mapping must stay the inverse of setSelectedSpeedToSpinner.
        LayerAnimation.LayerAnimationSpeed selectedSpeed = LayerAnimation.LayerAnimationSpeed.NORMAL;

        switch (spAnimationSpeed.getSelectedItemPosition()) {
            case 0:
                selectedSpeed = LayerAnimation.LayerAnimationSpeed.NORMAL;
                break;
            case 1:
                selectedSpeed = LayerAnimation.LayerAnimationSpeed.SLOW;
                break;
            case 2:
                selectedSpeed = LayerAnimation.LayerAnimationSpeed.FAST;
                break;

        }

        return selectedSpeed;
    }

    private void setSelectedSpeedToSpinner(LayerAnimation.LayerAnimationSpeed selectedSpeed) {
        // Reverse of getSelectedSpeedFromSpinner: NORMAL gives 0, SLOW gives 1, FAST gives 2, and
        // the default of 0 covers any other value.
        int positionToSet = 0;
        switch (selectedSpeed) {
            case NORMAL:
                positionToSet = 0;
                break;
            case SLOW:
                positionToSet = 1;
                break;
            case FAST:
                positionToSet = 2;
                break;
        }
        log("setSelectedSpeedToSpinner : " + selectedSpeed + " - " + positionToSet);
        spAnimationSpeed.setSelection(positionToSet);
    }

    private void setSelectedInterpolatorToSpinner(Interpolator selectedInterpolator) {
        // The interpolator is turned into its friendly name and looked up in the names loaded from
        // the string array.
        int indexToSet = interpolatorsList.indexOf(LayerAnimation.getFriendlyNameForInterpolator(selectedInterpolator));
        log("setSelectedInterpolatorToSpinner : " + selectedInterpolator + " - " + indexToSet + " | "  + LayerAnimation.getFriendlyNameForInterpolator(selectedInterpolator));
        spAnimationEasingFunction.setSelection(indexToSet);
    }

    @Override
    protected void initializeButtons() {
        llChooseAnimationForLayerDoneButton = rootView.findViewById(R.id.llChooseAnimationForLayerDoneButton);
        llChooseAnimationForLayerDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Done insists on a chosen animation and shows a toast otherwise, while Cancel
                // always returns null.
                if (currentLayerAnimation == null)
                    FbbUtils.showShortToast(getActivity(), "Please choose an animation");
                else
                    returnSelectedItemToCaller(currentLayerAnimation);
            }
        });

        llChooseAnimationForLayerCancelButton = rootView.findViewById(R.id.llChooseAnimationForLayerCancelButton);
        llChooseAnimationForLayerCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnSelectedItemToCaller(null);
            }
        });
    }


    // ************************************************************************************************************************************
    // ************************************************************************************************************************************
    // Region - Layer Area

    protected Layer getCurrentLayer() {
        return currentLayer;
    }

    protected FrameLayout getLayerRootView() {
        return getCurrentLayer().getRootView();
    }

    protected void initializeLayerArea() {
        // The saved index becomes the child position used when the view is re-added to the editor
        // parent.
        layerPreviousIndex = getCurrentLayer().getIndex();

        flLayerContainerForAnimation = (FrameLayout) rootView.findViewById(R.id.flLayerContainerForAnimation);

        // Save layer view's parent
        previousParentView = (ViewGroup) getLayerRootView().getParent();
        previousLayoutParams = (FrameLayout.LayoutParams) getLayerRootView().getLayoutParams();


        // A view can only have one parent, so it has to leave the editor before it can be added to
        // the preview container.
        previousParentView.removeView(getLayerRootView());

        // The selection background is hidden and the layer made unselectable for the preview;
        // appendLayerViewBackToEditor turns both back on.
        getCurrentLayer().setRootViewBackgroundForSelection(false);
        getCurrentLayer().setIsSelectable(false);

        // The layer is wrapped to its own size and centered in the preview container, replacing
        // the editor params saved above.
        getLayerRootView().setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        flLayerContainerForAnimation.addView(getLayerRootView());
    }


    // ************************************************************************************************************************************
    // ************************************************************************************************************************************
    // Region - Animation Area

    protected void initializeAnimationsArea() {
        tlAvailableLayerAnimations = (TabLayout) rootView.findViewById(R.id.tlAvailableLayerAnimations);

        // Each tab's tag holds its index into availableAnimations; reselecting the same tab
        // replays that animation, so the user can watch it again.
        tlAvailableLayerAnimations.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                log("onTabSelected : " + String.valueOf(availableAnimations.get((int) tab.getTag())));
                setCurrentAnimation(availableAnimations.get((int) tab.getTag()), getSelectedInterpolatorFromSpinner(), getSelectedSpeedFromSpinner());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                log("onTabReselected : " + tab.getTag());
                setCurrentAnimation(availableAnimations.get((int) tab.getTag()), getSelectedInterpolatorFromSpinner(), getSelectedSpeedFromSpinner());
            }
        });

        // Word-based by default
        reloadTabLayout(LayerAnimation.LayerAnimationTimingType.WORD_BASED);
    }

    private void reloadTabLayout(LayerAnimation.LayerAnimationTimingType currentAnimationSelectionMode) {
        // Clearing currentLayerAnimation means nothing is chosen until a tab is selected again, so
        // Done will show the toast until then.
        tlAvailableLayerAnimations.removeAllTabs();
        currentLayerAnimation = null;
        int currentAnimationPosition = 0;

        for (LayerAnimation layerAnimation : availableAnimations) {
            TabLayout.Tab newTab = tlAvailableLayerAnimations.newTab();
            newTab.setText(layerAnimation.getFriendlyName());
            newTab.setTag((int) currentAnimationPosition);
            // Tabs are added with select set to false, so building the list neither selects a tab
            // nor starts an animation.
            tlAvailableLayerAnimations.addTab(newTab, false);

            currentAnimationPosition++;
        }
    }

    private void setCurrentAnimation(LayerAnimation layerAnimation, Interpolator selectedInterpolator, LayerAnimation.LayerAnimationSpeed selectedSpeed) {
        // A running preview is stopped first so two animations never drive the same layer view at
        // once.
        if (isCurrentAnimationRunning && currentLayerAnimation != null) {
            currentLayerAnimation.stopChildrenAnimations();
            isCurrentAnimationRunning = false;
        }

        currentLayerAnimation = layerAnimation;

        // The pattern settings are set on every replay, either the working copy or null, so
        // unchecking the box removes them from the chosen animation.
        if (isTextPatternAnimationEnabled())
            currentLayerAnimation.setTextPattenAnimationSettings(currentSelectedTextAnimationSettings);
        else
            currentLayerAnimation.setTextPattenAnimationSettings(null);

        // A null easing or speed keeps whatever the animation already has.
        if (selectedInterpolator != null)
            currentLayerAnimation.setInterpolator(selectedInterpolator);
        if (selectedSpeed != null)
            currentLayerAnimation.setSpeed(selectedSpeed);

        long animationDuration = currentLayerAnimation.calculateTotalAnimationDuration();
        // A final copy is captured so the end callback stops the pattern animations of the run
        // that started it, even if currentLayerAnimation changes later.
        final LayerAnimation timedLayerAnimation = currentLayerAnimation;

        currentLayerAnimation.beginChildrenAnimations(0);
        // The container's alpha goes from 0.99 to 1 over the animation's total duration, a change
        // too small to see; the property animator thus acts as a timer whose end callback stops
        // the text pattern animations and clears the running flag.
        flLayerContainerForAnimation.setAlpha(0.99f);
        flLayerContainerForAnimation
                .animate()
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .alpha(1)
                .translationX(0)
                .setDuration(animationDuration)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        log("onAnimationStart");
                        isCurrentAnimationRunning = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        log("onAnimationEnd");
                        timedLayerAnimation.stopTextPatternAnimations();
                        isCurrentAnimationRunning = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
    }


    // ************************************************************************************************************************************
    // ************************************************************************************************************************************
    // Region - Text Pattern Animation Area

    protected void initializeTextPatternArea() {
        // Called only for a TextLayer with a selected pattern, which the TextLayer casts below
        // rely on.
        llTextPatternAnimationArea = rootView.findViewById(R.id.llTextPatternAnimationArea);
        tvCurrentTextAnimationSettings = (TextView) llTextPatternAnimationArea.findViewById(R.id.tvCurrentTextAnimationSettings);
        chkTextPatternAnimation = (CheckBox) llTextPatternAnimationArea.findViewById(R.id.chkTextPatternAnimation);
        // The listener is set, and imgTextPatternAnimationSettings found, before setChecked at the
        // end, so restoring a checked state from the layer runs this listener with the icon view
        // already available.
        chkTextPatternAnimation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                log("onCheckedChanged text anim settings : " + b);
                // Checking shows the settings icon, creates the working copy if it is missing, and
                // replays with the pattern when an animation is chosen; unchecking hides the icon
                // and replays without the pattern.
                if (b) {
                    imgTextPatternAnimationSettings.setVisibility(View.VISIBLE);
                    if (currentSelectedTextAnimationSettings == null) {
                        currentSelectedTextAnimationSettings = new ArrayList<>();
                        currentSelectedTextAnimationSettings.addAll(((TextLayer) getCurrentLayer()).getTextPatternAnimationSettings());
                    }

                    if (currentLayerAnimation != null) {
                        onNewTextPatternAnimationSettingsSelected(currentSelectedTextAnimationSettings);
                    }
                } else {
                    imgTextPatternAnimationSettings.setVisibility(View.GONE);
                    // Replayed, so the chosen animation drops its pattern settings.
                    if (currentLayerAnimation != null) {
                        setCurrentAnimation(currentLayerAnimation, getSelectedInterpolatorFromSpinner(), getSelectedSpeedFromSpinner());
                    }
                }
            }
        });

        imgTextPatternAnimationSettings = llTextPatternAnimationArea.findViewById(R.id.imgTextPatternAnimationSettings);
        imgTextPatternAnimationSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon is made unclickable while the popup is being built, so a second tap
                // cannot open another one, and it is made clickable again after show.
                imgTextPatternAnimationSettings.setClickable(false);
                showTextPatternAnimationSettingsPopup(currentSelectedTextAnimationSettings);
            }
        });


        tvCurrentTextAnimationSettings.setText(TextUtils.join(", ", ((TextLayer) getCurrentLayer()).getTextPatternAnimationSettings()));
        chkTextPatternAnimation.setChecked(((TextLayer) getCurrentLayer()).isTextPatternAnimationEnabled());
    }

    protected void showTextPatternAnimationSettingsPopup(ArrayList<Integer> currentTextAnimationSettings) {
        // Four seekbars, one per stored value, so the settings list must hold at least four
        // entries; each stored value is shown as progress divided by 10, so 120 becomes progress
        // 12.
        final int seekbarsTextIds[] = new int[]{R.id.sbTextPatternRotation_1,
                R.id.sbTextPatternRotation_2,
                R.id.sbTextPatternRotation_3,
                R.id.sbTextPatternRotation_4};
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the popup closes only through its Done or Cancel buttons.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_ll_text_pattern_animation_settings);

        int currentSeekbarIndex = 0;
        for (int seekbarId : seekbarsTextIds) {
            SeekBar seekbar = (SeekBar) dialog.findViewById(seekbarId);
            // The value label is reached as the first child of the first child of the seekbar's
            // parent, so the popup layout must keep that nesting.
            seekbar.setProgress(currentTextAnimationSettings.get(currentSeekbarIndex) / 10);
            ((TextView) ((ViewGroup) ((ViewGroup) seekbar.getParent()).getChildAt(0)).getChildAt(0)).setText("" + String.valueOf(currentTextAnimationSettings.get(currentSeekbarIndex)));
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // The label is updated only for user changes and shows progress times 10, so
                    // progress 7 reads as 70.
                    if (b)
                        ((TextView) ((ViewGroup) ((ViewGroup) seekBar.getParent()).getChildAt(0)).getChildAt(0)).setText("" + (i * 10));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            currentSeekbarIndex++;
        }

        (dialog.findViewById(R.id.llTextPatternAnimationSettingsDoneButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On Done a new list is built from each seekbar's progress times 10, in seekbar
                // order, and handed on; Cancel just dismisses and keeps the previous values.
                ArrayList<Integer> selectedTextAnimationSettings = new ArrayList<>();
                for (int seekbarId : seekbarsTextIds) {
                    SeekBar seekbar = (SeekBar) dialog.findViewById(seekbarId);
                    selectedTextAnimationSettings.add(seekbar.getProgress() * 10);
                }

                dialog.dismiss();
                onNewTextPatternAnimationSettingsSelected(selectedTextAnimationSettings);
            }
        });


        (dialog.findViewById(R.id.llTextPatternAnimationSettingsCancelButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        imgTextPatternAnimationSettings.setClickable(true);
    }

    protected boolean isTextPatternAnimationEnabled() {
        // A null checkbox means the pattern area was never initialized, so non-text layers and
        // text layers without a pattern always play without pattern settings.
        if (chkTextPatternAnimation == null)
            return false;
        else
            return chkTextPatternAnimation.isChecked();
    }

    @SuppressLint("WrongConstant")
    protected void onNewTextPatternAnimationSettingsSelected(ArrayList<Integer> newTextPatternAnimationSettings) {
        log("onNewTextPatternAnimationSettingsSelected : " + TextUtils.join(", ", newTextPatternAnimationSettings));

        // The list passed in replaces the working copy, and its values are shown joined with
        // commas.
        currentSelectedTextAnimationSettings = newTextPatternAnimationSettings;
        this.tvCurrentTextAnimationSettings.setText(TextUtils.join(", ", newTextPatternAnimationSettings));
        this.tvCurrentTextAnimationSettings.setVisibility(View.VISIBLE);
        // Replay only when an animation has been chosen already
        if (currentLayerAnimation != null)
            setCurrentAnimation(currentLayerAnimation, getSelectedInterpolatorFromSpinner(), getSelectedSpeedFromSpinner());
    }

    @SuppressLint("WrongConstant")
    protected void showTextPatternAreaIfNecessary() {
        log("showTextPatternAreaIfNecessary: " + getCurrentLayer().getClass().getSimpleName());
        // The pattern area is set up and shown only for a text layer that has a selected pattern;
        // otherwise its views stay untouched and the checkbox stays null.
        if (getCurrentLayer() instanceof TextLayer) {
            log("getSelectedTextPattern: " + ((TextLayer)getCurrentLayer()).getSelectedTextPattern());
            if (((TextLayer) getCurrentLayer()).getSelectedTextPattern() != null) {
                initializeTextPatternArea();
                llTextPatternAnimationArea.setVisibility(View.VISIBLE);
            }
        }
    }


    // ************************************************************************************************************************************
    // ************************************************************************************************************************************
    // Region - Return To Caller

    private void returnSelectedItemToCaller(LayerAnimation selectedItem) {
        if (selectedItem != null) {
            // TODO: Put easing and speed info here from the spinners
            log("Put easing and speed info here from the spinners");
        }

        // The guard makes Done, Cancel and back share one return: the view goes back to the editor
        // before the listener runs, then the dialog is dismissed.
        if (!isReturnCalled) {
            isReturnCalled = true;
            appendLayerViewBackToEditor();
            parentListener.onShowAvailableGifAnimationsFragmentDone(selectedItem);
            this.dismiss();
        }
    }

    private void appendLayerViewBackToEditor() {
        // A running preview is stopped before the view leaves the preview container.
        if (isCurrentAnimationRunning && currentLayerAnimation != null)
            currentLayerAnimation.stopChildrenAnimations();
        flLayerContainerForAnimation.removeView(getLayerRootView());
        // The view is re-added at its saved position and given its saved params, so it returns to
        // the same slot and layout it had in the editor.
        previousParentView.addView(getLayerRootView(), layerPreviousIndex);
        getLayerRootView().setLayoutParams(previousLayoutParams);

        // Restores the selection background and selectability that initializeLayerArea turned off.
        getCurrentLayer().setRootViewBackgroundForSelection(true);
        getCurrentLayer().setIsSelectable(true);
    }

    private void handleBackPressed() {
        // Back does the same as Cancel and reports null, and it does nothing if a return has
        // already happened.
        if (isReturnCalled) return;
        isReturnCalled = true;
        appendLayerViewBackToEditor();
        parentListener.onShowAvailableGifAnimationsFragmentDone(null);
        this.dismiss();
    }
}
