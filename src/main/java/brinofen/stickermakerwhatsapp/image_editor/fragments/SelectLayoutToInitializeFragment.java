/*
 * Builds the editor's starting screen: a horizontal row of layout presets from one category, and a
 * vertical list of downloaded instant-template categories, each with a row of thumbnails. Taps on
 * either go to the listener. initialize builds the preset row first, then initInstantTemplatesArea
 * raises the static reload flag and posts a delayed call that fills the template list.
 * reloadInstantTemplatesIfNecessary consumes that flag, so each raise of the flag yields at most
 * one rebuild. Thumbnails load asynchronously and are resized when they arrive.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbFragment;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Orientation;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Size;
import brinofen.stickermakerwhatsapp.image_editor.controllers.TemplatesManager;
import brinofen.stickermakerwhatsapp.image_editor.editor.EditorLayoutPreset;
import brinofen.stickermakerwhatsapp.image_editor.models.Template;
import brinofen.stickermakerwhatsapp.image_editor.models.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectLayoutToInitializeFragment extends FbbFragment {
    ////Parameters
    SelectLayoutToInitializeFragmentListener parentListener;
    /**
     * Categories currently shown, refilled on each reload with downloaded ones only. Created in
     * initInstantTemplatesArea, so a reload must not run before that.
     */
    ArrayList<TemplateCategory> instantTemplateCategoriesToShow;

    ////Views
    LinearLayout llInstantTemplateCategories;

    ////Static variables
    public static boolean reloadInstantTemplatesOnShow;

    /**
     * The listener is stored directly. Preset and thumbnail taps call it without a null check.
     */
    public static SelectLayoutToInitializeFragment newInstance(SelectLayoutToInitializeFragmentListener parentListener) {
        SelectLayoutToInitializeFragment selectLayoutToInitializeFragment = new SelectLayoutToInitializeFragment();
        selectLayoutToInitializeFragment.parentListener = parentListener;
        return selectLayoutToInitializeFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        rootView = layoutInflater.inflate(R.layout.fragment_select_layout_to_initialize, viewGroup, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // initializeVariables does nothing here; the preset row is built before the template area.
        initializeVariables();
        //Initialize layout types
        initializeLayoutTypesGridView((LinearLayout) rootView.findViewById(R.id.llEditorLayoutPresetCategory_Basic));

        //Initialize instant template items
        initInstantTemplatesArea();
    }

    @Override
    protected void initializeVariables() {
    }

    private void initializeLayoutTypesGridView(LinearLayout parentContainer) {
        // Relies on the container's layout: child 1 is a HorizontalScrollView whose child 0 is the
        // LinearLayout row. The container's tag supplies the category name passed to
        // EditorLayoutPreset.
        LinearLayout parentContainer_LinearLayout = (LinearLayout) ((HorizontalScrollView)parentContainer.getChildAt(1)).getChildAt(0);
        final EditorLayoutTypeAdapter editorLayoutTypeAdapter = new EditorLayoutTypeAdapter(getActivity(), parentContainer.getTag().toString());
        // 5dp is converted to pixels once for the whole row.
        final int marginBetweenViewsInPX = FbbUtils.convertDpToPixels(getActivity(), 5);

        for(int i=0;i<editorLayoutTypeAdapter.getCount();i++) {
            log("For index : " + i + " || " + editorLayoutTypeAdapter.getItem(i));
            // With no parent, the adapter's view may have no layout params until addView gives it
            // LinearLayout ones. That is why the margin is set after addView and behind a null
            // check.
            View view = editorLayoutTypeAdapter.getView(i, null, null);
            parentContainer_LinearLayout.addView(view);
            //Set margin between layouts
            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams)view.getLayoutParams();
            if(layoutParams1 != null) {
                layoutParams1.leftMargin = marginBetweenViewsInPX;
            }
            // The anonymous listener needs a final copy of the loop index to look up its own
            // preset.
            final int finalIndex = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    parentListener.onLayoutToUseSelected((EditorLayoutPreset)editorLayoutTypeAdapter.getItem(finalIndex));
                }
            });
        }
    }

    /**
     * GridView variant: one column per preset keeps every preset in a single row, and a null
     * listener is tolerated here.
     */
    private void initializeLayoutTypesGridView_Old(LinearLayout parentContainer) {
        final GridView gvItems = (GridView) parentContainer.getChildAt(1);
        final EditorLayoutTypeAdapter editorLayoutTypeAdapter = new EditorLayoutTypeAdapter(getActivity(), parentContainer.getTag().toString());

        gvItems.setNumColumns(editorLayoutTypeAdapter.getCount());
        gvItems.setAdapter(editorLayoutTypeAdapter);
        gvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(parentListener != null) {
                    parentListener.onLayoutToUseSelected((EditorLayoutPreset)parent.getItemAtPosition(position));
                }
            }
        });
    }

    ////Methods for showing instant templates
    public boolean reloadInstantTemplatesIfNecessary() {
        // Runs only when the flag is raised and isActivityFinished reports false. It returns true
        // if a rebuild was attempted, even if that rebuild failed.
        if (reloadInstantTemplatesOnShow && !isActivityFinished()) {
            // Cleared before the work starts, so a failing rebuild is not retried until someone
            // raises the flag again.
            reloadInstantTemplatesOnShow = false; //Reset this value
            try {
                // Old rows are removed first so repeated reloads do not stack duplicates.
                llInstantTemplateCategories.removeAllViews();

                int marginBetweenViewsInPX = FbbUtils.convertDpToPixels(getActivity(), 4);
                ArrayList<TemplateCategory> templateCategories = TemplatesManager.getInstance(getActivity()).getInstantTemplateCategories();
                instantTemplateCategoriesToShow.clear();

                for (TemplateCategory item : templateCategories) {
                    if (item.isDownloaded()) { //Load this particular template category only if it has been downloaded
                        instantTemplateCategoriesToShow.add(item);
                        View view = inflateInstantTemplateCategoryView(item);
                        llInstantTemplateCategories.addView(view);
                        //Set margin between layouts
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                        if (layoutParams != null) {
                            layoutParams.topMargin = marginBetweenViewsInPX;
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure is only printed, which can leave a partly built list on screen.
                ex.printStackTrace();
            }
            return true;
        }
        return false;
    }

    public View inflateInstantTemplateCategoryView(final TemplateCategory item) {
        // Inflated with no root. Its LinearLayout params are assigned when the caller adds it to
        // the category list.
        final View view = getLayoutInflater().inflate(R.layout.item_instant_template_category, null, false);

        TextView tvInstantTemplateCategoryDisplayName = (TextView) view.findViewById(R.id.tvInstantTemplateCategoryDisplayName);
        tvInstantTemplateCategoryDisplayName.setText(item.getDisplayName());

        // Every thumbnail gets this fixed height. Its width becomes 90dp for a portrait bitmap and
        // 140dp otherwise once the bitmap loads.
        final int heightOfImageView = FbbUtils.convertDpToPixels(getActivity(), 140);
        final int thumbnailPadding = FbbUtils.convertDpToPixels(getActivity(), 5);

        LinearLayout llInstantTemplateCategoryTemplateItems = (LinearLayout)view.findViewById(R.id.llInstantTemplateCategoryTemplateItems);

        //Create template item views.
        for(final Template itemTemplate : item.getTemplates()) {
            final ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setBackgroundResource(R.drawable.bg_card_material_normal);
            imageView.setPadding(thumbnailPadding, thumbnailPadding, thumbnailPadding, thumbnailPadding);
            // The callback may arrive after the activity has finished, so it re-checks before
            // touching views. It captures the final imageView of this loop pass.
            itemTemplate.getThumbnailAsync(getActivity(), FileIconLoader.THUMBNAIL_SIZE.LOW, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap thumbnailBitmap) {
                    //Update UI
                    if (isActivityFinished() == false) {
                        try {
                            imageView.setImageBitmap(thumbnailBitmap);
                            // If the view has no layout params yet, the exception is caught and
                            // only the bitmap is set, with size unchanged.
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)imageView.getLayoutParams();
                            if(Orientation.from(Size.from(thumbnailBitmap)) == Orientation.PORTRAIT) {
                                layoutParams.width = FbbUtils.convertDpToPixels(getActivity(), 90);
                            } else {
                                layoutParams.width = FbbUtils.convertDpToPixels(getActivity(), 140);
                            }
                            layoutParams.height = heightOfImageView;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFileIconLoadingError() {

                }
            });
            llInstantTemplateCategoryTemplateItems.addView(imageView);
            // The template is stored in the tag so the click handler can read back exactly the
            // item this view shows.
            imageView.setTag(itemTemplate);
            //Set margin
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)imageView.getLayoutParams();
            if(layoutParams != null) {
                layoutParams.leftMargin = thumbnailPadding;
            }
            //Set on click listener
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Handle click event
                    if(imageView.getTag() != null) {
                        parentListener.onInstantTemplateItemSelected((Template)imageView.getTag());
                    }
                }
            });
        }

        return view;
    }

    private void initInstantTemplatesArea() {
        llInstantTemplateCategories = (LinearLayout) rootView.findViewById(R.id.llInstantTemplateCategories);
        instantTemplateCategoriesToShow = new ArrayList<>();
        reloadInstantTemplatesOnShow = true;
        // The Handler binds to the creating thread's looper. After 200ms, the posted run consumes
        // the flag raised just above and fills the template list.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadInstantTemplatesIfNecessary();
            }
        }, 200);
    }

    static class EditorLayoutTypeAdapter extends BaseAdapter {
        List<EditorLayoutPreset> items = new ArrayList<>();
        HashMap<String, View> viewsCache = new HashMap<>(); //Maps strings to views
        LayoutInflater layoutInflater;
        Context context;

        public EditorLayoutTypeAdapter(Context context, String category) {
            this.context = context;
            layoutInflater = LayoutInflater.from(context);
            items.addAll(EditorLayoutPreset.getItemsForCategory(category));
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
            return 0;
        }

        /**
         * Sums 90dp per portrait preset and 140dp for each other preset, then converts to pixels.
         * For example, 2 portrait and 1 landscape give 320dp.
         */
        public int getExpectedWidth() {
            int expectedWidth = 0;
            for(EditorLayoutPreset item : items) {
                if(item.getOrientation() == Orientation.PORTRAIT) {
                    expectedWidth += 90;
                } else {
                    expectedWidth += 140;
                }
            }
            return FbbUtils.convertDpToPixels(context , expectedWidth);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final EditorLayoutPreset item = (EditorLayoutPreset) getItem(position);
            // Keyed by the preset's name(), so each preset view is inflated once and reused,
            // ignoring convertView.
            if(viewsCache.containsKey(item.name())) {
                convertView = viewsCache.get(item.name());
            } else {
                //Inflate view
                convertView = layoutInflater.inflate(R.layout.item_editor_layout_type, null, false);

                ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                imageView.setImageBitmap(item.getPreviewImage(context));
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)imageView.getLayoutParams();
                if(item.getOrientation() == Orientation.PORTRAIT) {
                    layoutParams.width = FbbUtils.convertDpToPixels(context, 90);
                } else {
                    layoutParams.width = FbbUtils.convertDpToPixels(context, 140);
                }
                // Reassigning the params makes the new width take effect.
                imageView.setLayoutParams(layoutParams);

                TextView textView = (TextView) convertView.findViewById(R.id.tvLayoutDisplayName);
                textView.setText(item.toString());

                viewsCache.put(item.name(), convertView);
            }
            return convertView;
        }
    }

    //Supporting classes
    public interface SelectLayoutToInitializeFragmentListener {
        /**
         * Receives the preset tapped in the top row.
         */
        void onLayoutToUseSelected(EditorLayoutPreset item);
        /**
         * Receives the Template stored in the tapped thumbnail's tag.
         */
        void onInstantTemplateItemSelected(Template item);
    }
}
