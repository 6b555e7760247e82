/*
 * Shows a full-screen dialog where the user previews colour effects on a bitmap and confirms one.
 * newInstance stores the bitmap and listener. onCreateView inflates the layout and runs
 * initialize, which shrinks the bitmap, builds a one-row grid of filtered thumbnails and shows the
 * unfiltered image. Tapping a tile re-runs that tile's filter on a copy of the full bitmap for the
 * large preview. OK reports the current choice, with null standing for the original image, while
 * the back key, back arrow and Cancel all report cancellation; each path then dismisses the
 * dialog.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Size;
import brinofen.stickermakerwhatsapp.image_editor.models.EffectOfImageType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ChooseEffectOfImageFragment extends FbbDialogFragment {
    /**
     * Receives the result. The OK, Cancel, back arrow and back key paths call it without a null
     * check, so it must be set through newInstance.
     */
    ChooseEffectOfImageFragmentListener parentListener;

    /**
     * Full-size source. initializeVariables may replace it with a smaller copy, and filters only
     * ever get copies of it, so it is never changed in place.
     */
    Bitmap originalBitmap;
    /**
     * PX_300 version used only for the grid tiles, so filtering every tile costs less than
     * filtering the full preview.
     */
    Bitmap originalBitmapThumb;
    LinearLayout llEffectOfImageViewContainer;
    ImageView imgEffectOfImagePreview;

    GridView gvEffectOfImageTypes;
    List<EffectOfImageType> effectOfImageTypes;
    EffectOfImageTypeAdapter effectOfImageTypeAdapter;
    /**
     * Null means the original image is chosen; this is also the value handed to the listener on
     * OK.
     */
    EffectOfImageType selectedEffectOfImageType;


    /**
     * The listener and bitmap are stored directly in fields. The filters are made ready here,
     * before any effect can run. Its result is ignored.
     */
    public static ChooseEffectOfImageFragment newInstance(Bitmap bitmap, ChooseEffectOfImageFragmentListener listener) {
        ChooseEffectOfImageFragment fragment = new ChooseEffectOfImageFragment();
        fragment.parentListener = listener;
        fragment.originalBitmap = bitmap;
        loadLibraryIfNecessary();
        return fragment;
    }


    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Sizing the window here, after super.onStart has shown the dialog, makes it fill the
            // screen instead of wrapping its content.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The back key is rerouted so that it notifies the listener of cancellation rather than
        // only closing the dialog.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        // The title feature must be requested before any content is attached to the window, so it
        // is done while the dialog is still empty.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflateRootView stores the view into rootView, which both initialize and the return
        // value rely on, so it must run first.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        return rootView = inflater.inflate(R.layout.fragment_effect_of_image, container, false);
    }

    @Override
    protected void initialize() {
        // Order matters: the grid adapter needs the thumbnail and preview view set up in
        // initializeVariables, and the final call needs the preview view.
        initializeVariables();
        initializeButtons();

        initializeEffectOfImagesGridView();
        // Starts with no effect, so the preview first shows the unfiltered bitmap.
        setSelectedEffectOfImageType(null);
    }

    @Override
    protected void initializeButtons() {
        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed();
            }
        });
        rootView.findViewById(R.id.llCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed();
            }
        });

        rootView.findViewById(R.id.llOkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current choice, which is null when ORIGINAL is picked or nothing was
                // tapped, then closes.
                parentListener.onEffectOfImageSelected(selectedEffectOfImageType);
                dismiss();
            }
        });

    }

    private void handleBackPressed() {
        parentListener.onEffectOfImageCancelled();
        dismiss();
    }


    @Override
    protected void initializeVariables() {
        llEffectOfImageViewContainer = (LinearLayout) rootView.findViewById(R.id.llEffectOfImageViewContainer);
        imgEffectOfImagePreview = (ImageView) rootView.findViewById(R.id.imgEffectOfImagePreview);

        // Either side at or above the GOOD size triggers the shrink, so a very wide but short
        // image is resized too; images below it on both sides keep their size.
        if (originalBitmap.getWidth() >= FileIconLoader.THUMBNAIL_SIZE.GOOD.getWidth() || originalBitmap.getHeight() >= FileIconLoader.THUMBNAIL_SIZE.GOOD.getHeight()) {
            log("Image is more than High, resizing to GOOD " + Size.from(originalBitmap));
            originalBitmap = FileIconLoader.resizeBitmapToPreferredSize(originalBitmap, FileIconLoader.THUMBNAIL_SIZE.GOOD);
        }
        // Built after the shrink, so the tiles come from the same pixels as the large preview.
        originalBitmapThumb = FileIconLoader.resizeBitmapToPreferredSize(originalBitmap, FileIconLoader.THUMBNAIL_SIZE.PX_300);
    }

    private void setSelectedEffectOfImageType(EffectOfImageType type) {
        selectedEffectOfImageType = type;
        log("setSelectedEffectOfImageType : " + selectedEffectOfImageType + " - " + originalBitmap);
        if (selectedEffectOfImageType == null) {
            imgEffectOfImagePreview.setImageBitmap(originalBitmap);
        } else {
            // The filter gets a mutable ARGB_8888 copy, so originalBitmap stays untouched and each
            // new choice starts from the clean image instead of stacking on the previous effect.
            Bitmap effectOfImage = selectedEffectOfImageType.processFilter(getActivity(), originalBitmap.copy(Bitmap.Config.ARGB_8888, true));
            imgEffectOfImagePreview.setImageBitmap(effectOfImage);
        }
    }

    private void initializeEffectOfImagesGridView() {
        gvEffectOfImageTypes = (GridView) rootView.findViewById(R.id.gvEffectOfImageTypes);

        // Every enum constant becomes a tile in declaration order, after the ORIGINAL placeholder
        // that the adapter adds.
        effectOfImageTypes = Arrays.asList(EffectOfImageType.values());

        effectOfImageTypeAdapter = new EffectOfImageTypeAdapter(getActivity(), originalBitmapThumb, effectOfImageTypes);
        // Setting as many columns as items puts every tile in a single row.
        gvEffectOfImageTypes.setNumColumns(effectOfImageTypeAdapter.getCount());
        gvEffectOfImageTypes.setAdapter(effectOfImageTypeAdapter);
        gvEffectOfImageTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tile taps are ignored when no listener is set.
                if (parentListener != null) {
                    // Position 0 yields null, the ORIGINAL placeholder, which resets the preview
                    // to the unfiltered bitmap.
                    EffectOfImageType effectOfImageType = (EffectOfImageType) adapterView.getItemAtPosition(i);
                    if (effectOfImageType == null) effectOfImageType = null;
                    log("effectOfImageType : selected : " + effectOfImageType);
                    setSelectedEffectOfImageType(effectOfImageType);
                }
            }
        });

        // The cast assumes the grid's parent is a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gvEffectOfImageTypes.getLayoutParams();
        int gridOutItemSize = FbbUtils.convertDpToPixels(getActivity(), 80);
        // The width is 80dp per item, matching the column width set below. For example, seven
        // items at a density of 2.0 give 7 × 160 = 1120 px.
        params.width = gridOutItemSize * gvEffectOfImageTypes.getCount();
        gvEffectOfImageTypes.setLayoutParams(params);
        gvEffectOfImageTypes.setColumnWidth(FbbUtils.convertDpToPixels(getActivity(), 80));

    }


    /**
     * Grid adapter whose first item is null for the unfiltered image; the remaining items are
     * effect types, each drawn over the shared thumbnail.
     */
    static class EffectOfImageTypeAdapter extends BaseAdapter {
        Context context;
        Bitmap bitmap;
        LayoutInflater layoutInflater;

        ArrayList<EffectOfImageType> items = new ArrayList<>();
        /**
         * Built tile views keyed by the effect's toString, so each filter runs once per adapter.
         * The null item is never stored and is rebuilt on every call.
         */
        HashMap<String, View> viewsCache = new HashMap<>();

        public EffectOfImageTypeAdapter(Context context, Bitmap bitmap, List<EffectOfImageType> effectOfImageTypeList) {
            this.context = context;
            this.bitmap = bitmap;
            this.layoutInflater = LayoutInflater.from(context);
            items.add(null);// Placeholder entry that shows the original image
            items.addAll(effectOfImageTypeList);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused; each view comes either from the cache or from a fresh
            // inflate.
            EffectOfImageType item = (EffectOfImageType) getItem(position);
            if (item == null) item = null;
            if (item != null && viewsCache.containsKey(item.toString()))
                return viewsCache.get(item.toString());

            View view = layoutInflater.inflate(R.layout.item_effect_of_image_type, null);
            TextView tvEffectOfImageDisplayName = (TextView) view.findViewById(R.id.tvEffectOfImageDisplayName);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);

            if (item == null) {
                imageView.setImageBitmap(bitmap);
                tvEffectOfImageDisplayName.setText("ORIGINAL");
            } else {
                tvEffectOfImageDisplayName.setText(item.getFriendlyName());
                // Filters a mutable copy so that the shared thumbnail stays original for the other
                // tiles.
                Bitmap effectOfImageBitmap = item.processFilter(context, bitmap.copy(Bitmap.Config.ARGB_8888, true));
                imageView.setImageBitmap(effectOfImageBitmap);
                viewsCache.put(item.toString(), view);
            }
            return view;
        }
    }

    /**
     * Callbacks to the host: either a chosen effect, with null meaning the original, or a
     * cancellation.
     */
    public interface ChooseEffectOfImageFragmentListener {
        public void onEffectOfImageSelected(EffectOfImageType effectOfImageType);

        public void onEffectOfImageCancelled();
    }


    //=============================================== FRAMEWORK RELATED ======================


    static boolean IsNativeImageProcessorLoaded = false;

    /**
     * The filters of Sub.FilterPack are computed in Java, so there is no native library to load
     * and they are always available.
     */
    public static boolean loadLibraryIfNecessary() {
        IsNativeImageProcessorLoaded = true;
        return true;
    }


}
