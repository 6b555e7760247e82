/*
 * Runs a pencil-sketch editor screen that either draws a new sketch bitmap or redraws an existing
 * sketch layer, and reports the result to a listener. A host calls setMode with INSERT or UPDATE,
 * the layer to edit (used only in UPDATE) and a listener. That call resets the header, the one
 * visible action button, the stroke defaults and the canvas. The color dialog, the size text field
 * and the size seek bar all feed two setters, which keep the stored value, the preview widgets and
 * the shared DrawableViewConfig in step. Back, insert, update and cancel each fire their own
 * callback, then the Always callback, and return mode to NONE.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbFragment;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.editor.Editor;
import brinofen.stickermakerwhatsapp.image_editor.editor.PencilSketchLayer;
import brinofen.stickermakerwhatsapp.image_editor.widgets.colorpicker.AmbilWarnaDialogV2;

import me.panavtec.drawableview.DrawableView;
import me.panavtec.drawableview.DrawableViewConfig;

import yuku.ambilwarna.AmbilWarnaDialog;

public class AddOrEditPencilSketchFragment extends FbbFragment {

    /**
     * Already even and inside the 10..100 range that setSelectedStrokeSize enforces, so the
     * default passes through unchanged.
     */
    public static final float DEFAULT_STROKE_SIZE = 20.0f;
    public static final int DEFAULT_STROKE_COLOR = Color.BLACK;

    /**
     * NONE is the idle state: handleBackPressed does not consume back presses and resetUi leaves
     * both action buttons hidden.
     */
    public enum Mode {
        INSERT, UPDATE, NONE
    }

    AddOrEditPencilSketchFragmentListener parentListener;
    Mode mode;

    TextView tvHeaderDisplayName;

    /**
     * Initialization replaces both starting values through setDefaultStrokeColor and
     * setDefaultStrokeSize, so only the DEFAULT_ constants reach the UI.
     */
    int selectedStrokeColor = 0;
    float selectedStrokeSize = 8;

    DrawableView dvCanvas;
    DrawableViewConfig dvCanvasConfig;

    ImageView imgStrokeColorPreview;

    EditText etStrokeSize;
    SeekBar sbStrokeSize;
    /**
     * True only while afterTextChanged runs, so setSelectedStrokeSize does not rewrite the field
     * the user is typing into.
     */
    private boolean strokeSizeFromText = false;

    private View imgBackButton;
    private View llUndoButton;
    private View llInsertButton;
    private View llUpdateButton;

    public static AddOrEditPencilSketchFragment newInstance() {
        return new AddOrEditPencilSketchFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_add_or_edit_pencil_sketch, container, false);
    }

    @Override
    protected void initialize() {
        initializeVariables();
    }

    @Override
    protected void initializeVariables() {
        // Order matters: the drawable area must be set up first, because the color and size setup
        // write into dvCanvasConfig.
        mode = Mode.NONE;

        initializeTextViews();
        initializeDrawableViewArea();
        initializeStrokeColorArea();
        initializeStrokeSizeArea();
        initializeButtons();
    }

    @Override
    protected void initializeTextViews() {
        tvHeaderDisplayName = (TextView) rootView.findViewById(R.id.tvHeaderDisplayName);
    }

    protected void initializeDrawableViewArea() {
        dvCanvas = (DrawableView) rootView.findViewById(R.id.dvCanvas);

        dvCanvasConfig = new DrawableViewConfig();
        dvCanvasConfig.setStrokeColor(DEFAULT_STROKE_COLOR);
        dvCanvasConfig.setShowCanvasBounds(true);
        dvCanvasConfig.setStrokeWidth(DEFAULT_STROKE_SIZE);
        dvCanvasConfig.setMinZoom(1.0f);
        dvCanvasConfig.setMaxZoom(3.0f);
        // A square canvas of 240 dp per side, which the user can zoom from 1x to 3x.
        dvCanvasConfig.setCanvasHeight(FbbUtils.convertDpToPixels(getActivity(), 240));
        dvCanvasConfig.setCanvasWidth(FbbUtils.convertDpToPixels(getActivity(), 240));

        dvCanvas.setConfig(dvCanvasConfig);
    }

    private void doUndoOnCanvas() {
        dvCanvas.undo();
    }

    protected void initializeStrokeColorArea() {
        imgStrokeColorPreview = (ImageView) rootView.findViewById(R.id.imgStrokeColorPreview);
        imgStrokeColorPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStrokeColorChooserDialog();
            }
        });

        // Relies on dvCanvasConfig already existing, because setSelectedStrokeColor writes the
        // color into it.
        setDefaultStrokeColor();
    }

    private void showStrokeColorChooserDialog() {
        // The dialog opens on the current color and uses the editor's shared instance as its
        // context; cancelling leaves the stroke color unchanged.
        AmbilWarnaDialogV2 dialog = new AmbilWarnaDialogV2(Editor.getSharedInstance(), selectedStrokeColor, false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                setSelectedStrokeColor(color);
            }
        });
        dialog.show();
    }

    private void setDefaultStrokeColor() {
        setSelectedStrokeColor(DEFAULT_STROKE_COLOR);
    }

    private void setSelectedStrokeColor(int color) {
        selectedStrokeColor = color;
        log("setSelectedStrokeColor : " + color);
        // The preview swatch and the canvas config are updated together, so the shown color always
        // matches the stroke color.
        imgStrokeColorPreview.setBackgroundColor(color);
        dvCanvasConfig.setStrokeColor(color);
    }

    protected void initializeStrokeSizeArea() {
        etStrokeSize = (EditText) rootView.findViewById(R.id.etStrokeSize);
        etStrokeSize.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Parse failures, such as empty or non-numeric text, are swallowed, and the
                // previous size stays in effect.
                strokeSizeFromText = true;
                try {
                    setSelectedStrokeSize(Float.parseFloat(etStrokeSize.getText().toString()));
                } catch (Exception ex) {
                }
                strokeSizeFromText = false;
            }
        });

        sbStrokeSize = (SeekBar) rootView.findViewById(R.id.sbStrokeSize);
        // The bar's 0..100 range is wider than the accepted sizes; a user choice below 10 is
        // raised to 10 and the bar then jumps back to 10.
        sbStrokeSize.setMax(100);
        sbStrokeSize.incrementProgressBy(2);
        sbStrokeSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Setting the progress from code reports fromUser as false, so the setProgress
                // inside setSelectedStrokeSize does not call back into it.
                if (fromUser) {
                    setSelectedStrokeSize(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Calling setText here fires afterTextChanged once, which parses the same value again and
        // leaves the text unchanged.
        setDefaultStrokeSize();
    }

    private void setDefaultStrokeSize() {
        setSelectedStrokeSize(DEFAULT_STROKE_SIZE);
    }

    private void setSelectedStrokeSize(float size) {
        float evenSize = size;
        // Rounds odd whole values up to the next even one, for example 21.0 % 2 == 1 gives 22. A
        // fractional 21.5 leaves remainder 1.5 and stays 21.5, so the seek bar gets 21 through the
        // int cast. A negative odd -3 leaves -1 and is then clamped.
        if (evenSize % 2 == 1) {
            evenSize += 1;
        }

        // Clamps to 10..100, so 7 becomes 8 and then 10, and 150 becomes 100.
        if (evenSize < 10) {
            evenSize = 10;
        } else if (evenSize > 100) {
            evenSize = 100;
        }

        selectedStrokeSize = evenSize;

        // This compares the int progress with the float size, so a fractional size always triggers
        // a setProgress to its truncated value.
        if (sbStrokeSize.getProgress() != evenSize) {
            sbStrokeSize.setProgress((int) evenSize);
        }

        // The text is compared as String.valueOf(float), e.g. "22.0", and is left as typed while
        // the change comes from the text field. Setting it re-enters via afterTextChanged, which
        // parses the same value and leaves the text alone on the second pass.
        if (!strokeSizeFromText && !etStrokeSize.getText().toString().equals(String.valueOf(evenSize))) {
            etStrokeSize.setText(String.valueOf(evenSize));
        }

        // The width goes into the same config object that was given to the canvas, as the color
        // does.
        dvCanvasConfig.setStrokeWidth(evenSize);
    }

    @Override
    protected void initializeButtons() {
        imgBackButton = rootView.findViewById(R.id.imgBackButton);
        imgBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCancel();
            }
        });

        llInsertButton = rootView.findViewById(R.id.llInsertButton);
        llInsertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doInsert();
            }
        });

        llUpdateButton = rootView.findViewById(R.id.llUpdateButton);
        llUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doUpdate();
            }
        });

        llUndoButton = rootView.findViewById(R.id.llUndoButton);
        llUndoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doUndoOnCanvas();
            }
        });
    }

    @Override
    public boolean handleBackPressed() {
        // Back is consumed only while the editor is in INSERT or UPDATE, and it then acts like the
        // back button.
        if (mode == Mode.NONE) {
            return false;
        } else {
            doCancel();
            return true;
        }
    }

    private void doCancel() {
        log("doCancel");

        // parentListener is supplied only by setMode, so the action handlers depend on setMode
        // having been called first.
        parentListener.onAddOrEditPencilSketchFragmentCancelled();
        parentListener.onAddOrEditPencilSketchFragmentAlways();

        resetVariables();
    }

    private void doInsert() {
        log("doInsert : ");

        // Captures the strokes drawn on the canvas as a new bitmap for the listener to add.
        Bitmap sketchBitmap = dvCanvas.obtainBitmap();
        parentListener.onAddOrEditPencilSketchFragmentInserted(sketchBitmap);
        parentListener.onAddOrEditPencilSketchFragmentAlways();

        resetVariables();
    }

    private void doUpdate() {
        log("doUpdate");

        // Passes the edited layer's current bitmap to obtainBitmap; selectedPencilSketchLayer is
        // non-null only after setToUpdateMode.
        Bitmap sketchBitmap = dvCanvas.obtainBitmap(selectedPencilSketchLayer.getBitmap());
        parentListener.onAddOrEditPencilSketchFragmentUpdated(selectedPencilSketchLayer, sketchBitmap);
        parentListener.onAddOrEditPencilSketchFragmentAlways();

        resetVariables();
    }

    /**
     * Set by setToUpdateMode and cleared by setToInsertMode; NONE mode leaves it as it was.
     */
    PencilSketchLayer selectedPencilSketchLayer;

    /**
     * Sets mode before resetUi because resetUi switches on the field rather than on its parameter.
     */
    public void setMode(Mode mode, PencilSketchLayer selectedPencilSketchLayer, AddOrEditPencilSketchFragmentListener listener) {
        this.mode = mode;
        this.parentListener = listener;

        resetUi(selectedPencilSketchLayer);
    }

    private void resetUi(PencilSketchLayer selectedPencilSketchLayer) {
        // Both buttons are hidden first, so exactly one is visible after INSERT or UPDATE and none
        // after NONE.
        llInsertButton.setVisibility(View.GONE);
        llUpdateButton.setVisibility(View.GONE);

        switch (mode) {
            case INSERT:
                setToInsertMode();
                break;
            case UPDATE:
                setToUpdateMode(selectedPencilSketchLayer);
                break;
        }
    }

    private void resetVariables() {
        // Only the mode goes back to idle; the listener and the selected layer stay until the next
        // setMode.
        this.mode = Mode.NONE;
    }

    private void setToInsertMode() {
        this.selectedPencilSketchLayer = null;
        tvHeaderDisplayName.setText("Add Pencil Sketch");
        llInsertButton.setVisibility(View.VISIBLE);

        setDefaultStrokeColor();
        setDefaultStrokeSize();

        // The canvas is cleared and given no background, so an insert starts from an empty canvas.
        dvCanvas.clear();
        dvCanvas.setBackground(null);
    }

    private void setToUpdateMode(PencilSketchLayer selectedPencilSketchLayer) {
        this.selectedPencilSketchLayer = selectedPencilSketchLayer;
        tvHeaderDisplayName.setText("Update Pencil Sketch");
        llUpdateButton.setVisibility(View.VISIBLE);

        setDefaultStrokeColor();
        setDefaultStrokeSize();

        dvCanvas.clear();
        // The existing sketch is shown as the canvas background while new strokes are drawn above
        // it after the clear.
        dvCanvas.setBackground(new BitmapDrawable(getActivity().getResources(), selectedPencilSketchLayer.getBitmap()));
    }

    /**
     * The Always callback follows each of the other three, so a host can put shared cleanup there.
     */
    public interface AddOrEditPencilSketchFragmentListener {
        void onAddOrEditPencilSketchFragmentInserted(Bitmap sketchBitmap);

        void onAddOrEditPencilSketchFragmentUpdated(PencilSketchLayer selectedlayer, Bitmap sketchBitmap);

        void onAddOrEditPencilSketchFragmentCancelled();

        void onAddOrEditPencilSketchFragmentAlways();
    }
}
