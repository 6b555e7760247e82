/*
 * Shows a full-screen dialog where the user picks a clipping shape for one editor layer and tunes
 * that shape's parameters against a live preview of the layer. On open it snapshots the layer's
 * shape type, shape view and that view's JSON configuration. It then moves the layer's root view
 * out of its editor parent into a centred preview container. Picking a grid entry rebuilds the
 * layer's shape from a JSON config made of the current control values and shows only that shape's
 * option panel; after that each control writes straight into the layer's current shape view. Done
 * puts the view back and reports a selection, while Back or the system back button also put the
 * view back but first restore the snapshot and report a cancel. The fragment must come from
 * newInstance, because setup dereferences the layer and listener fields.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.Sub.ArcViewV2;
import brinofen.stickermakerwhatsapp.Sub.CircleViewV2;
import brinofen.stickermakerwhatsapp.Sub.DiagonalViewV2;
import brinofen.stickermakerwhatsapp.Sub.PolygonViewV2;
import brinofen.stickermakerwhatsapp.Sub.ShapeOfViewV2;
import brinofen.stickermakerwhatsapp.Sub.StarViewV2;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.editor.Editor;
import brinofen.stickermakerwhatsapp.image_editor.editor.Layer;
import brinofen.stickermakerwhatsapp.image_editor.models.ShapeOfLayerType;
import brinofen.stickermakerwhatsapp.image_editor.widgets.colorpicker.AmbilWarnaDialogV2;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Works directly on the passed Layer's views and shape objects rather than on a copy, so every
 * preview change is a real change to the layer until Back reverts it.
 */
public class ChooseShapeOfLayerFragment extends FbbDialogFragment {

	/**
	 * Stores the layer and listener in fields; the no-argument constructor leaves both null, and
	 * initialize dereferences selectedLayer right away.
	 */
	public static ChooseShapeOfLayerFragment newInstance(Layer selectedLayer, ChooseShapeLayerFragmentListener parentListener){
		ChooseShapeOfLayerFragment fragment = new ChooseShapeOfLayerFragment();
		fragment.parentListener = parentListener;
		fragment.selectedLayer = selectedLayer;
		return fragment;
	}
	public ChooseShapeOfLayerFragment() { }
	/**
	 * Holds Layer.getIndex() from initializeLayerArea, used as the child index when the root view
	 * is re-added to its editor parent; -1 until then.
	 */
	int layerPreviousIndex = -1;

	/**
	 * The Done button calls onShapeOfLayerSelected, and both Back paths call
	 * onShapeOfLayerCancelled; each is followed by dismiss.
	 */
	public interface ChooseShapeLayerFragmentListener {
        void onShapeOfLayerSelected();
        void onShapeOfLayerCancelled();
    }

    ChooseShapeLayerFragmentListener parentListener;
    Layer selectedLayer;
    GridView gvShapeOfLayerTypes;
	FrameLayout flShapeOfLayerViewContainer;
	/**
	 * Together with previousShapeOfView and previousShapeOfViewConfiguration, this is the state
	 * restored on Back; all three stay null when the layer had no shape.
	 */
	ShapeOfLayerType previousShapeOfLayerType;

	ShapeOfLayerTypeAdapter shapeOfLayerTypeAdapter;
	List<ShapeOfLayerType> shapeOfLayerTypes;
	ShapeOfViewV2 previousShapeOfView;
	JSONObject previousShapeOfViewConfiguration;

	ShapeOfLayerType selectedShapeOfLayerType;
	LinearLayout llShapeOptionsContainer;
	LinearLayout llCircleOptions;
	LinearLayout llArcOptions;
	LinearLayout llPolygonOptions;
	LinearLayout llPolygonNumberOfSideOptionItems;
	LinearLayout llStarOptions;
	LinearLayout llStarNumberOfPointOptionItems = null;
	LinearLayout llDiagonalOptions;

	/**
	 * The parent and layout params the layer's root view had in the editor, kept so
	 * appendLayerViewBackToEditor can put it back exactly where it was.
	 */
	FrameLayout.LayoutParams previousLayoutParams = null;
	ViewGroup previousParentView = null;

	SeekBar   sbCircleBorderWidth   = null;
	SeekBar   sbArcHeight           = null;
	SeekBar   sbDiagonalAngle       = null;
	SegmentedGroup sgDiagonalPosition;
	SegmentedGroup sgDiagonalDirection;
	View      llBorderColor;

	/**
	 * Values used to build the JSON config when a shape is picked; they keep their values across
	 * type switches within one dialog session, so the last edited value for a shape is reused when
	 * that shape is picked again.
	 */
	int       selectedArcHeight             = 10;
	int       selectedBorderColor           = Color.BLACK;
	int       selectedBorderWidth           = 1;
	int       selectedDiagonalAngle         = 10;
	int       selectedDiagonalDirection     = 1;
	int       selectedDiagonalPosition      = 1;
	int       selectedPolygonNumberOfSides  = 4;
	int       selectedStarNumberOfPoints    = 5;

    /**
     * Sizes the window only here, because the dialog and its window are already built by onStart.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // MATCH_PARENT in both directions makes the dialog cover the screen, with the
            // transparent background set in onCreateDialog.
            dialog.getWindow().setLayout(width, height);
        }
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Routes the system back button through handleBackPressed, so it reverts the layer just
		// like the on-screen back button instead of only dismissing.
		Dialog dialog = new Dialog(getActivity(), getTheme()){
			@Override
			public void onBackPressed() {
				handleBackPressed();
			}
		};

		// requestFeature has to run before the dialog gets its content view, which is why it runs
		// here and not after onCreateView.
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
	protected View inflateRootView(LayoutInflater inflater, ViewGroup container){
		rootView = inflater.inflate(R.layout.fragment_choose_shape_of_layer, container, false);
		return rootView;
	}

	/**
	 * Order matters: the snapshot is taken before anything changes the layer, and the layer view
	 * is moved before controls are wired. setControlsValuesFromLayer runs last because it needs
	 * the panels and seek bars that initializeControlsArea looks up.
	 */
	@Override
	protected void initialize() {
		initializeVariables();
		initializeLayerArea();
		initializeButtons();
		initializeShapeOfLayerTypesGridView();
		initializeBackgroundOptionsArea();
		initializeControlsArea();
		setControlsValuesFromLayer();
	}

	@Override
	protected void initializeButtons() {
		rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBackPressed();
			}
		});
		// Keeps whatever shape the layer now has; the view is reattached before the listener runs,
		// so the listener sees the layer back in the editor.
		rootView.findViewById(R.id.imgDoneButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appendLayerViewBackToEditor();
				parentListener.onShapeOfLayerSelected();
				ChooseShapeOfLayerFragment.this.dismiss();
			}
        });
	}

	/**
	 * The view goes back first, then the old type and view object are handed back to the layer.
	 * The saved JSON is re-applied because the option controls change the current shape view in
	 * place, so the old view object may hold edited values.
	 */
	private void handleBackPressed(){
		appendLayerViewBackToEditor();
		selectedLayer.setSelectedShapeOfLayer(
			previousShapeOfLayerType, previousShapeOfView
		);
		// When the layer had no shape, the null type and view were passed above and there is
		// nothing to re-parse.
		if(previousShapeOfView != null) {
			if(previousShapeOfViewConfiguration != null)
			previousShapeOfView.parseConfiguration(previousShapeOfViewConfiguration);
		}
		parentListener.onShapeOfLayerCancelled();
		ChooseShapeOfLayerFragment.this.dismiss();
	}

	/**
	 * Takes the snapshot. If toJsonObject throws, the configuration stays null, and Back then
	 * restores the old view object without resetting its parameters.
	 */
	@Override
	protected void initializeVariables(){
		previousShapeOfLayerType = null;
		previousShapeOfView      = null;
		previousShapeOfViewConfiguration = null;
		if(selectedLayer.getSelectedShapeOfLayerType() != null) {
			// Gets the type again by its string form through ShapeOfLayerType.from instead of
			// keeping the reference returned by the layer.
			previousShapeOfLayerType = ShapeOfLayerType.from(selectedLayer.getSelectedShapeOfLayerType().toString());
			previousShapeOfView      = selectedLayer.getShapeOfViewInstance();
			try {
				previousShapeOfViewConfiguration = previousShapeOfView.toJsonObject();
			} catch(JSONException e){ e.printStackTrace(); }
		}
	}

	/**
	 * Null is the "none" entry at grid position 0: it hides every option panel and clears the
	 * shape through the one-argument setter. Other types build a fresh config from the selected*
	 * fields; for example, picking POLYGON with untouched controls gives
	 * {"polygonNumberOfSides":4}.
	 */
	private void setSelectedShapeOfLayerType(ShapeOfLayerType _shapeOfLayerType){
		selectedShapeOfLayerType = _shapeOfLayerType;

		if(_shapeOfLayerType == null){
			showHideRelevantControls();
			selectedLayer.setSelectedShapeOfLayer(_shapeOfLayerType);
			return;
		}

		JSONObject jsonConfig = new JSONObject();
		try {
			switch (_shapeOfLayerType) {
				case CIRCLE:
					jsonConfig.put("circleBorderWidth", selectedBorderWidth);
					jsonConfig.put("circleBorderColor", selectedBorderColor);
					break;
				case ARC:
					jsonConfig.put("arcHeight", selectedArcHeight);
					break;
				case DIAGONAL:
					jsonConfig.put("diagonalAngle", selectedDiagonalAngle);
					jsonConfig.put("diagonalDirection", selectedDiagonalDirection);
					jsonConfig.put("diagonalPosition", selectedDiagonalPosition);
					break;
				case POLYGON:
					jsonConfig.put("polygonNumberOfSides", selectedPolygonNumberOfSides);
					break;
				case STAR:
					jsonConfig.put("starNumberOfPoints", selectedStarNumberOfPoints);
					break;
			}
		} catch (Exception e) {
			log("Error creating configuration Json Object : " + e);
			e.printStackTrace();
		}

		// The option panel is switched after the layer is updated, so the controls shown always
		// match the shape now on the layer.
		selectedLayer.setSelectedShapeOfLayerWithConfiguration(selectedShapeOfLayerType, jsonConfig);
		showHideRelevantControls();
	}

	/**
	 * Both background actions are handled by the Layer itself; this fragment only wires up the
	 * clicks.
	 */
	protected void initializeBackgroundOptionsArea(){
		View llBackgroundOptions = rootView.findViewById(R.id.llBackgroundOptions);
		llBackgroundOptions.findViewById(R.id.llBackgroundOptions_Color).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedLayer.showBackgroundColorChooserDialog();
			}
		});
		llBackgroundOptions.findViewById(R.id.llBackgroundOptions_Pattern).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Layer.showBackgroundPatternChooserDialog(selectedLayer);
			}
		});
	}

	protected void initializeControlsArea(){
		llShapeOptionsContainer = (LinearLayout) rootView.findViewById(R.id.llShapeOptionsContainer);

		initializeCircleArea();
		initializeArcArea();
		initializePolygonArea();
		initializeStarArea();
		initializeDiagonalArea();
	}

	/**
	 * The shared label id tvDisplayNameAndValueLabel appears in several panels, so each lookup is
	 * scoped to its own panel. The label's original text is saved in its tag, so every progress
	 * change rebuilds "text - value" instead of adding to it; for example, tag "Border" and
	 * progress 12 give "Border - 12".
	 */
	protected void initializeCircleArea(){

		llCircleOptions  = (LinearLayout) llShapeOptionsContainer.findViewById(R.id.llCircleOptions);
		llCircleOptions.setVisibility(View.GONE);

		final TextView tvDisplayNameAndValueLabel = (TextView) llCircleOptions.findViewById(R.id.tvDisplayNameAndValueLabel);
		if(tvDisplayNameAndValueLabel != null)
		tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
		sbCircleBorderWidth = (SeekBar) llCircleOptions.findViewById(R.id.sbCircleBorderWidth);
		sbCircleBorderWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				tvDisplayNameAndValueLabel.setText(tvDisplayNameAndValueLabel.getTag() + " - " + progress);
				// Changes made in code, such as setProgress in setControlsValuesFromLayer, only
				// refresh the label and do not write to the layer.
				if (fromUser) {
					setSelectedBorderWidth(progress);
				}
			}
			@Override public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override public void onStopTrackingTouch (SeekBar seekBar) { }
		});
		// Progress 0 to 100 is used as-is for the border width, which reaches the view as pixels
		// through setBorderWidthPx.
		sbCircleBorderWidth.setMax(100);
		// incrementProgressBy adds to the current progress rather than setting a step size; the
		// listener is already attached, so the label refreshes, but with fromUser false the layer
		// is left unchanged.
		sbCircleBorderWidth.incrementProgressBy(1);

		llBorderColor = llCircleOptions.findViewById(R.id.llBorderColor);
		llBorderColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAmbiWarnaForBorderColor();
			}
		});

	}

	protected void setSelectedBorderWidth(int _borderWidth){
		selectedBorderWidth = _borderWidth;
		updateBorderOfCircleShapeOfLayerPreview();
	}
	/**
	 * Uses the Editor's shared instance as the dialog's context. OK updates the field, the preview
	 * and the swatch background, and Cancel changes nothing.
	 */
	protected void showAmbiWarnaForBorderColor(){
		new AmbilWarnaDialogV2(Editor.getSharedInstance(), selectedBorderColor, true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
			@Override
			public void onCancel(AmbilWarnaDialog dialog) { }
			@Override
			public void onOk(AmbilWarnaDialog dialog, int _color) {
				setSelectedBorderColor(_color);
				llBorderColor.setBackgroundColor(_color);
			}
		}).show();
	}
	protected void setSelectedBorderColor(int _borderColor){
		selectedBorderColor = _borderColor;
		updateBorderOfCircleShapeOfLayerPreview();
	}
	/**
	 * Casts the layer's current shape view to CircleViewV2; this matches because these controls
	 * are visible only while CIRCLE is the selected type. Both colour and width are pushed on
	 * every change.
	 */
	private void updateBorderOfCircleShapeOfLayerPreview(){
		if(selectedShapeOfLayerType != null && selectedLayer != null){
			CircleViewV2 circleShapeView = (CircleViewV2) selectedLayer.getShapeOfViewInstance();
			if(circleShapeView != null){
				circleShapeView.setBorderColor(selectedBorderColor);
				circleShapeView.setBorderWidthPx(selectedBorderWidth);
			}
		}
	}

	/**
	 * The arc seek bar is offset by 25, so progress 0 to 100 maps to an arc height of 25 to 125;
	 * for example, progress 40 gives height 65. setControlsValuesFromLayer subtracts 25 to go the
	 * other way.
	 */
	protected void initializeArcArea(){

		llArcOptions  = (LinearLayout) llShapeOptionsContainer.findViewById(R.id.llArcOptions);
		llArcOptions.setVisibility(View.GONE);

		final TextView tvDisplayNameAndValueLabel = (TextView) llArcOptions.findViewById(R.id.tvDisplayNameAndValueLabel);
		if(tvDisplayNameAndValueLabel != null)
		tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
		sbArcHeight = (SeekBar) llArcOptions.findViewById(R.id.sbArcHeight);
		sbArcHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				tvDisplayNameAndValueLabel.setText(tvDisplayNameAndValueLabel.getTag() + " - " + (progress + 25));
				if (fromUser) {
					setSelectedArcHeight(progress + 25);
				}
			}
			@Override public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override public void onStopTrackingTouch (SeekBar seekBar) { }
		});
		sbArcHeight.setMax(100);
		// Adds 4 to the bar's starting progress; with fromUser false only the label updates.
		sbArcHeight.incrementProgressBy(4);

	}
	protected void setSelectedArcHeight(int _arcHeight){
		selectedArcHeight = _arcHeight;
		updateArcHeightOfArcShapeOfLayerPreview();
	}
	private void updateArcHeightOfArcShapeOfLayerPreview(){
		if(selectedShapeOfLayerType != null && selectedLayer != null){
			ArcViewV2 arcShapeView = (ArcViewV2) selectedLayer.getShapeOfViewInstance();
			if(arcShapeView != null){
				arcShapeView.setArcHeight(selectedArcHeight);
			}
		}
	}

	/**
	 * Each child's tag holds its side count as text and is parsed on click, so tag "6" gives 6
	 * sides. The setter first resets every child to scale 1.0, and then the clicked child is
	 * enlarged, which leaves exactly one item highlighted.
	 */
	protected void initializePolygonArea(){

		llPolygonOptions  = (LinearLayout) llShapeOptionsContainer.findViewById(R.id.llPolygonOptions);
		llPolygonOptions.setVisibility(View.GONE);
		llPolygonNumberOfSideOptionItems = (LinearLayout) llPolygonOptions.findViewById(R.id.llPolygonNumberOfSideOptionItems);
		for(int i = 0; i < llPolygonNumberOfSideOptionItems.getChildCount(); i ++){
			llPolygonNumberOfSideOptionItems.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					setSelectedPolygonNumberOfSides(Integer.parseInt(v.getTag().toString()));
					v.setScaleX(1.2f);
					v.setScaleY(1.2f);
				}
			});
		}

	}

	/**
	 * Updates the preview before resetting the highlight scale; the caller enlarges the chosen
	 * item afterwards.
	 */
	protected void setSelectedPolygonNumberOfSides(int numberOfSides){
		selectedPolygonNumberOfSides = numberOfSides;
		log("Setting new setSelectedPolygonNumberOfSides (" + numberOfSides + ")");
		updatePolygonNumberOfSidesOfPolygonShapeOfLayerPreview();
		for(int i = 0; i < llPolygonNumberOfSideOptionItems.getChildCount(); i ++){
			llPolygonNumberOfSideOptionItems.getChildAt(i).setScaleX(1.0f);
			llPolygonNumberOfSideOptionItems.getChildAt(i).setScaleY(1.0f);
		}
	}

	private void updatePolygonNumberOfSidesOfPolygonShapeOfLayerPreview(){
		if(selectedShapeOfLayerType != null && selectedLayer != null){
			PolygonViewV2 polygonShapeView = (PolygonViewV2) selectedLayer.getShapeOfViewInstance();
			if(polygonShapeView != null){
				polygonShapeView.setNoOfSides(selectedPolygonNumberOfSides);
			}
		}
	}

	/**
	 * Works the same way as the polygon picker: each child's tag holds a point count, and the
	 * clicked child is enlarged after the setter resets them all.
	 */
	protected void initializeStarArea(){

		llStarOptions  = (LinearLayout) llShapeOptionsContainer.findViewById(R.id.llStarOptions);
		llStarOptions.setVisibility(View.GONE);
		llStarNumberOfPointOptionItems = (LinearLayout) llStarOptions.findViewById(R.id.llStarNumberOfPointOptionItems);
		for(int i = 0; i < llStarNumberOfPointOptionItems.getChildCount(); i ++){
			llStarNumberOfPointOptionItems.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					setSelectedStarNumberOfPoints(Integer.parseInt(v.getTag().toString()));
					v.setScaleX(1.2f);
					v.setScaleY(1.2f);
				}
			});
		}

	}
	/**
	 * Resets every point item to normal scale, so only the item the click handler enlarges next
	 * stays highlighted.
	 */
	protected void setSelectedStarNumberOfPoints(int numberOfPoints){
		selectedStarNumberOfPoints = numberOfPoints;
		log("Setting new setSelectedStarNumberOfPoints (" + numberOfPoints + ")");
		updateStarNumberOfPointsOfStarShapeOfLayerPreview();
		for(int i = 0; i < llStarNumberOfPointOptionItems.getChildCount(); i ++){
			llStarNumberOfPointOptionItems.getChildAt(i).setScaleX(1.0f);
			llStarNumberOfPointOptionItems.getChildAt(i).setScaleY(1.0f);
		}
	}
	private void updateStarNumberOfPointsOfStarShapeOfLayerPreview(){
		if(selectedShapeOfLayerType != null && selectedLayer != null){
			StarViewV2 starShapeView = (StarViewV2) selectedLayer.getShapeOfViewInstance();
			if(starShapeView != null){
				starShapeView.setNoOfPoints(selectedStarNumberOfPoints);
			}
		}
	}

	/**
	 * The panel is hidden at start and has three independent controls; any one of them pushes all
	 * three diagonal values to the preview.
	 */
	protected void initializeDiagonalArea(){
		llDiagonalOptions  = (LinearLayout) llShapeOptionsContainer.findViewById(R.id.llDiagonalOptions);
		llDiagonalOptions.setVisibility(View.GONE);
		initializeDiagonalArea_Angle();
		initializeDiagonalArea_Position();
		initializeDiagonalArea_Direction();
	}
	/**
	 * The label is looked up inside the llDiagonalAngle sub-container so that it resolves to the
	 * angle row's label.
	 */
	protected void initializeDiagonalArea_Angle(){
		@SuppressLint("WrongViewCast")
		final TextView tvDisplayNameAndValueLabel = (TextView) llDiagonalOptions
				.findViewById(R.id.llDiagonalAngle)
				.findViewById(R.id.tvDisplayNameAndValueLabel);
		if(tvDisplayNameAndValueLabel != null)
			tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
		sbDiagonalAngle = (SeekBar) llDiagonalOptions
				.findViewById(R.id.sbDiagonalAngle);
		sbDiagonalAngle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				tvDisplayNameAndValueLabel.setText(tvDisplayNameAndValueLabel.getTag() + " - " + progress);
				if (fromUser) {
					setSelectedDiagonalAngle(progress);
				}
			}
			@Override public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override public void onStopTrackingTouch (SeekBar seekBar) { }
		});
		// Angle progress 0 to 100 is used with no offset, unlike the arc height bar.
		sbDiagonalAngle.setMax(100);
		sbDiagonalAngle.incrementProgressBy(4);
	}
	protected void setSelectedDiagonalAngle(int angle){
		selectedDiagonalAngle = angle;
		updateDiagonalAngleOfDiagonalShapeOfLayerPreview();
	}
	/**
	 * Each radio button's tag holds the position as text. checkedId is -1 when the group is
	 * cleared, for example by clearCheck in setControlsValuesFromLayer, and that case is ignored.
	 */
	protected void initializeDiagonalArea_Position(){
		sgDiagonalPosition = (SegmentedGroup) llDiagonalOptions.findViewById(R.id.sgDiagonalPosition);
		sgDiagonalPosition.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@SuppressLint("ResourceType")
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId > -1){
					RadioButton button = (RadioButton) group.findViewById(checkedId);
					if (button != null) {
						setSelectedDiagonalPosition(Integer.parseInt(button.getTag().toString()));
					}
				}
			}
		});
	}
	/**
	 * Position, direction and angle changes all go through the same update, which sets all three
	 * values on the diagonal view each time.
	 */
	protected void setSelectedDiagonalPosition(int position){
		selectedDiagonalPosition = position;
		updateDiagonalAngleOfDiagonalShapeOfLayerPreview();
	}
	/**
	 * Parses the checked button's tag in the same way as the position group. Checking a button in
	 * code also fires this, which writes the same value back to the preview.
	 */
	protected void initializeDiagonalArea_Direction(){
		sgDiagonalDirection = (SegmentedGroup) llDiagonalOptions.findViewById(R.id.sgDiagonalDirection);
		sgDiagonalDirection.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@SuppressLint("ResourceType")
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId > -1) {
					RadioButton button = (RadioButton) group.findViewById(checkedId);
					if (button != null) {
						setSelectedDiagonalDirection(Integer.parseInt(button.getTag().toString()));
					}
				}
			}
		});
	}
	protected void setSelectedDiagonalDirection(int direction){
		selectedDiagonalDirection = direction;
		updateDiagonalAngleOfDiagonalShapeOfLayerPreview();
	}
	/**
	 * Applies angle, then position, then direction from the fields, so each call reflects the full
	 * current diagonal state.
	 */
	@SuppressLint("WrongConstant")
	private void updateDiagonalAngleOfDiagonalShapeOfLayerPreview(){
		if(selectedShapeOfLayerType != null && selectedLayer != null){
			DiagonalViewV2 diagonalShapeView = (DiagonalViewV2) selectedLayer.getShapeOfViewInstance();
			if(diagonalShapeView != null){
				diagonalShapeView.setDiagonalAngle(selectedDiagonalAngle);
				diagonalShapeView.setDiagonalPosition(selectedDiagonalPosition);
				diagonalShapeView.setDiagonalDirection(selectedDiagonalDirection);
			}
		}
	}

	/**
	 * Hides every child of the container, not just the five known panels, and then shows the one
	 * matching the type; a null type leaves all of them hidden.
	 */
	private void showHideRelevantControls(){

		for(int i = 0; i < llShapeOptionsContainer.getChildCount(); i++){
			llShapeOptionsContainer.getChildAt(i).setVisibility(View.GONE);
		}

		if(selectedShapeOfLayerType != null)
		switch (selectedShapeOfLayerType){
			case CIRCLE:
				llCircleOptions.setVisibility(View.VISIBLE);
			break;
			case ARC:
				llArcOptions.setVisibility(View.VISIBLE);
			break;
			case DIAGONAL:
				llDiagonalOptions.setVisibility(View.VISIBLE);
			break;
			case POLYGON:
				llPolygonOptions.setVisibility(View.VISIBLE);
			break;
			case STAR:
				llStarOptions.setVisibility(View.VISIBLE);
			break;
		}

	}

	/**
	 * Copies the layer's current shape parameters into the fields and controls so an existing
	 * shape opens with its own values. It returns early when there is no shape, which also keeps
	 * the switch below from seeing null.
	 */
	private void setControlsValuesFromLayer(){

		if(selectedLayer.getSelectedShapeOfLayerType() == null){
			selectedShapeOfLayerType = null;
			return;
		}

		log("setControlsValuesFromLayer : " + previousShapeOfViewConfiguration);

		selectedShapeOfLayerType = selectedLayer.getSelectedShapeOfLayerType();

		showHideRelevantControls();

		switch (selectedShapeOfLayerType){
			case CIRCLE:
				// The field is read back from the bar, so a width outside 0 to 100 is clamped by
				// the bar; for example, a width of 150 becomes 100.
				sbCircleBorderWidth.setProgress((int)((CircleViewV2) selectedLayer.getShapeOfViewInstance()).getBorderWidth());
				selectedBorderWidth = sbCircleBorderWidth.getProgress();
				llBorderColor.setBackgroundColor(((CircleViewV2) selectedLayer.getShapeOfViewInstance()).getBorderColor());
				selectedBorderColor = ((CircleViewV2) selectedLayer.getShapeOfViewInstance()).getBorderColor();
			break;
			case ARC:
				selectedArcHeight = ((ArcViewV2) selectedLayer.getShapeOfViewInstance()).getArcHeight();
				// Reverses the +25 offset of the arc bar; for example, height 65 sets progress 40.
				sbArcHeight.setProgress(selectedArcHeight - 25);
			break;
			case DIAGONAL:
				DiagonalViewV2 diagonalShapeView = (DiagonalViewV2) selectedLayer.getShapeOfViewInstance();
				sbDiagonalAngle.setProgress(diagonalShapeView.getDiagonalAngle());
				selectedDiagonalAngle     = sbDiagonalAngle.getProgress();
				selectedDiagonalPosition  = diagonalShapeView.getDiagonalPosition();
				selectedDiagonalDirection = diagonalShapeView.getDiagonalDirection();
				try {
					// Each group is cleared before its matching button is checked, and the
					// listeners then run again with the same values. Any exception, such as a tag
					// with no matching button, is shown as a toast instead of being thrown.
					sgDiagonalDirection.clearCheck();
					((RadioButton)sgDiagonalDirection.findViewWithTag(selectedDiagonalDirection + "")).setChecked(true);
					sgDiagonalPosition.clearCheck();
					((RadioButton)sgDiagonalPosition.findViewWithTag(selectedDiagonalPosition + "")).setChecked(true);
				} catch (Exception e) {
					FbbUtils.showShortToast(getActivity(), "Exp caught : " + e.toString());
					e.printStackTrace();
				}
			break;
			case POLYGON:
				selectedPolygonNumberOfSides = Integer.parseInt((((PolygonViewV2) selectedLayer.getShapeOfViewInstance()).getNoOfSides()) + "");
				// Finds the option item whose tag equals the side count and highlights it,
				// matching the scale used by the click handler.
				View viewPoly = llPolygonNumberOfSideOptionItems.findViewWithTag(selectedPolygonNumberOfSides + "");
				viewPoly.setScaleX(1.2f); viewPoly.setScaleY(1.2f);
			break;
			case STAR:
				selectedStarNumberOfPoints = Integer.parseInt((((StarViewV2) selectedLayer.getShapeOfViewInstance()).getNoOfPoints()) + "");
				View viewStar =	llStarNumberOfPointOptionItems.findViewWithTag(selectedStarNumberOfPoints + "");
				viewStar.setScaleX(1.2f);  viewStar.setScaleY(1.2f);
			break;
		}
	}

	/**
	 * The adapter adds a leading null "none" entry, so with n shape types there are n+1 items. The
	 * column count is set to match, which keeps all entries in one row of 80dp columns, and the
	 * grid is made that many columns wide.
	 */
	private void initializeShapeOfLayerTypesGridView(){

		gvShapeOfLayerTypes = (GridView) rootView.findViewById(R.id.gvShapeOfLayerTypes);
		shapeOfLayerTypes = Arrays.asList(ShapeOfLayerType.values());
		shapeOfLayerTypeAdapter = new ShapeOfLayerTypeAdapter(getActivity(), shapeOfLayerTypes);
		gvShapeOfLayerTypes.setNumColumns(shapeOfLayerTypeAdapter.getCount());
		gvShapeOfLayerTypes.setAdapter(shapeOfLayerTypeAdapter);

		gvShapeOfLayerTypes.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
				// Taps are ignored when no listener was supplied.
				if(parentListener != null){
					ShapeOfLayerType shapeOfLayerType = (ShapeOfLayerType) parent.getItemAtPosition(position);
					if(shapeOfLayerType == null) shapeOfLayerType = null;
					log("shapeOfLayerType : selected : " + shapeOfLayerType);
					setSelectedShapeOfLayerType(shapeOfLayerType);
				}
			}
		});

        // The cast requires the grid's parent in the layout to be a LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) gvShapeOfLayerTypes.getLayoutParams();
        lp.width = FbbUtils.convertDpToPixels(getActivity(), 80) * gvShapeOfLayerTypes.getCount();
        gvShapeOfLayerTypes.setLayoutParams(lp);
        gvShapeOfLayerTypes.setColumnWidth(FbbUtils.convertDpToPixels(getActivity(), 80));

	}

	protected Layer getCurrentLayer(){
		return selectedLayer;
	}
	protected FrameLayout getLayerRootView(){
		return getCurrentLayer().getRootView();
	}
	/**
	 * Moves the layer's real root view into the preview container: it saves the parent and params,
	 * detaches the view, turns off the selection background and selectability, and centres it with
	 * wrap-content size. appendLayerViewBackToEditor depends on the fields set here.
	 */
	protected void initializeLayerArea(){

		layerPreviousIndex = getCurrentLayer().getIndex();
		flShapeOfLayerViewContainer = (FrameLayout) rootView.findViewById(R.id.flShapeOfLayerViewContainer);

		// CREATING PREVIOUS COPY TO REVERT BACK....

		previousParentView = (ViewGroup) getLayerRootView().getParent();
		previousLayoutParams  = (FrameLayout.LayoutParams) getLayerRootView().getLayoutParams();
		previousParentView.removeView(getLayerRootView());
		getCurrentLayer().setRootViewBackgroundForSelection(false);
		getCurrentLayer().setIsSelectable(false);
		getLayerRootView().setLayoutParams(new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT,
			Gravity.CENTER
		));
		flShapeOfLayerViewContainer.addView(getLayerRootView());

	}
	/**
	 * The reverse of initializeLayerArea, shared by the Done and Back paths: it re-adds the view
	 * at the saved index with its old params and turns selection back on.
	 */
	private void appendLayerViewBackToEditor(){
		flShapeOfLayerViewContainer.removeView(getLayerRootView());
		previousParentView.addView(getLayerRootView(), layerPreviousIndex);
		getLayerRootView().setLayoutParams(previousLayoutParams);
		getCurrentLayer().setRootViewBackgroundForSelection(true);
		getCurrentLayer().setIsSelectable(true);
	}

    /**
     * Item 0 is always the null "none" entry with its own icon. Views for real types are cached by
     * their name and returned as they are, ignoring convertView; the none view is inflated again
     * on every call and is never cached.
     */
    static class ShapeOfLayerTypeAdapter extends BaseAdapter {

		Context context;
		ArrayList<ShapeOfLayerType> items = new ArrayList<>();
	    HashMap<String, View> viewsCache = new HashMap<>();
	    LayoutInflater layoutInflater;

	    public ShapeOfLayerTypeAdapter(Context _context, List<ShapeOfLayerType> shapeOfLayerTypes){
		    context = _context;
		    layoutInflater = LayoutInflater.from(_context);
			items.add(null);
			items.addAll(shapeOfLayerTypes);
        }

		@Override
        public int getCount() {
            return items.size();
        }
        @Override
        public Object getItem(int position) {
			return items.get(position);
        }
        @Override
        public long getItemId(int position) {
            // Every item reports id 0, so click handling relies on position and getItemAtPosition
            // rather than on ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

			ShapeOfLayerType shapeOfLayerType = (ShapeOfLayerType) getItem(position);
	        if(shapeOfLayerType == null) shapeOfLayerType = null;
	        // This unbraced if guards only the cache lookup; the inflation below runs for both
	        // null and uncached types.
	        if(shapeOfLayerType != null)
			if(viewsCache.containsKey(shapeOfLayerType.toString())){
				return viewsCache.get(shapeOfLayerType.toString());
			}
			View rootView = layoutInflater.inflate(R.layout.item_shape_image_type, null);
			if(shapeOfLayerType == null) {
				ImageView imageView =  (ImageView) rootView.findViewById(R.id.imageView);
				imageView.setImageResource(R.drawable.ic_shape_of_layer_none);
				return rootView;
			}
	        ImageView imageView =  (ImageView) rootView.findViewById(R.id.imageView);
	        imageView.setImageResource(shapeOfLayerType.getThumbnailResource());
	        viewsCache.put(shapeOfLayerType.toString(), rootView);

            return rootView;
        }

    }

}
