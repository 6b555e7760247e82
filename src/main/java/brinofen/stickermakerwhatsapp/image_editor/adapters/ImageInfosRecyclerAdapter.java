/*
 * Lays out one flat list mixing section headers and images, picking a holder type from the runtime
 * class of each element. Image cells are sized once, at construction, to a third of the screen
 * width. Binding an image clears the cell. After a 250 ms delay it starts a background thumbnail
 * load, but only if the cell is still inside the visible range widened by the cache size. The
 * bitmap is shown with a fade-in only if the cell is still near the screen and still bound to the
 * same image when the load ends. Taps on an image go to the listener.
 */
package brinofen.stickermakerwhatsapp.image_editor.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbViewHolder;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Size;
import brinofen.stickermakerwhatsapp.image_editor.utils.ImageInfo;
import brinofen.stickermakerwhatsapp.image_editor.utils.SectionHeader;

import java.util.ArrayList;

public class ImageInfosRecyclerAdapter extends RecyclerView.Adapter<ImageInfosRecyclerAdapter.ImageInfoViewHolder> {

    /**
     * A value of -1 leaves the RecyclerView cache size alone; isVisibleNow also treats any
     * negative value as a margin of zero.
     */
    protected final int itemViewCacheSize;

    //region VARIABLES
    protected LayoutInflater inflater;
    /**
     * Elements are expected to be either SectionHeader or ImageInfo; getItemViewType and
     * onBindViewHolder cast on that basis.
     */
    protected ArrayList<Object> imageInfosWithSectionHeaders;
    Activity parentActivity;
    RecyclerView recyclerView;
    Size sizeOfItemLayout;
    protected ImageInfosRecyclerAdapterListener listener;
    //endregion

    public ImageInfosRecyclerAdapter(Activity parentActivity, ArrayList<Object> imageInfosWithSectionHeaders, RecyclerView recyclerView, int itemViewCacheSize, ImageInfosRecyclerAdapterListener listener) {
        this.imageInfosWithSectionHeaders = imageInfosWithSectionHeaders;
        this.parentActivity = parentActivity;
        this.recyclerView = recyclerView;
        this.itemViewCacheSize = itemViewCacheSize;
        this.inflater = LayoutInflater.from(parentActivity);
        this.listener = listener;

        if (itemViewCacheSize != -1) {
            this.recyclerView.setItemViewCacheSize(itemViewCacheSize);
        }

        initializeSizeOfItemLayout();
    }

    private void initializeSizeOfItemLayout() {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        parentActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;

        // Integer division gives square cells: a 1080 px wide screen gives 360 by 360, and 1081 px
        // also gives 360 because the remainder is dropped.
        int size = width / 3;
        sizeOfItemLayout = new Size(size, size);

    }

    @Override
    public ImageInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type 1 builds a header. Type 2, and any other value, builds an image cell.
        switch (viewType) {
            case 1:
                return new ImageInfoViewHolderSectionHeader(this, inflater.inflate(R.layout.item_image_info_section_header, parent, false));
            case 2:
            default:
                return new ImageInfoViewHolderImage(this, inflater.inflate(R.layout.item_image_info_element, parent, false), sizeOfItemLayout, listener);

        }
    }

    @Override
    public void onBindViewHolder(ImageInfosRecyclerAdapter.ImageInfoViewHolder holder, int position) {

        // Picking by holder class matches getItemViewType, because both look at the same element
        // of the list.
        if (holder instanceof ImageInfoViewHolderSectionHeader) {

            ((ImageInfoViewHolderSectionHeader) holder).setSectionHeader((SectionHeader) imageInfosWithSectionHeaders.get(position));

        } else {

            ((ImageInfoViewHolderImage) holder).setImageInfo((ImageInfo) imageInfosWithSectionHeaders.get(position));

        }

    }

    @Override
    public int getItemViewType(final int position) {

        // Any element that is not a SectionHeader counts as an image, so the ImageInfo cast in
        // onBindViewHolder relies on the list holding only these two types.
        return imageInfosWithSectionHeaders.get(position) instanceof SectionHeader ? 1 : 2;

    }

    @Override
    public int getItemCount() {
        return imageInfosWithSectionHeaders.size();
    }

    public abstract static class ImageInfoViewHolder extends FbbViewHolder {

        boolean isHeader = false;
        public ImageInfosRecyclerAdapter parentAdapter;

        public ImageInfoViewHolder(View view) {
            super(view);
        }

    }

    public static class ImageInfoViewHolderImage extends ImageInfoViewHolder {

        ImageView imageView;
        ImageInfo imageInfo;
        final Size sizeOfItemLayout;
        ImageInfosRecyclerAdapterListener listener;

        public ImageInfoViewHolderImage(ImageInfosRecyclerAdapter parentAdapter, View view, Size sizeOfItemLayout, ImageInfosRecyclerAdapterListener listener) {
            super(view);

            this.sizeOfItemLayout = sizeOfItemLayout;
            this.parentAdapter = parentAdapter;
            this.listener = listener;

            initialize();
        }

        @Override
        protected void initialize() {

            initializeVariables();

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    listener.onImageInfoSelected(imageInfo);

                }
            });

            // The cast requires the ImageView's parent to be a FrameLayout. The size is fixed once
            // per holder, since every holder shares the same sizeOfItemLayout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            params.height = sizeOfItemLayout.getHeight();
            params.width = sizeOfItemLayout.getWidth();
            imageView.setLayoutParams(params);

        }

        @Override
        protected void initializeVariables() {

            imageView = (ImageView) itemView.findViewById(R.id.imageView);

        }

        public void setImageInfo(ImageInfo imageInfo) {

            this.imageInfo = imageInfo;
            // Clearing the bitmap first stops a recycled cell from showing its previous image
            // while the new one loads.
            imageView.setImageBitmap(null);

            // The Handler is bound to the calling thread's looper. The 250 ms delay means cells
            // that scroll well away during fast flings never start a load.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (isVisibleNow()) {
                        loadImageThumbnail();
                    }

                }
            }, 250);

        }

        /**
         * Checks whether the holder's adapter position lies within the visible range widened by
         * the cache size on both sides. For example, with first visible 10, last visible 20 and
         * cache 5, positions 5 to 25 pass.
         */
        private boolean isVisibleNow() {

            // Negative cache sizes, including the -1 sentinel, add no margin around the visible
            // range.
            int finalCacheSize = 0;
            if (parentAdapter.itemViewCacheSize > -1) {
                finalCacheSize = parentAdapter.itemViewCacheSize;
            }

            // The cast requires a GridLayoutManager. getAdapterPosition reflects where this holder
            // currently sits, so a recycled holder is judged by its new position.
            final GridLayoutManager layoutManager = (GridLayoutManager) parentAdapter.recyclerView.getLayoutManager();
            int currentPosition = getAdapterPosition();

            if (currentPosition >= layoutManager.findFirstVisibleItemPosition() - finalCacheSize
                    && currentPosition <= layoutManager.findLastVisibleItemPosition() + finalCacheSize) {
                return true;
            } else {
                return false;
            }

        }

        private void loadImageThumbnail() {

            // The snapshot is compared by identity in the callback, so a holder rebound to another
            // image before loading ends discards the old bitmap.
            final ImageInfo requestedImageInfo = imageInfo;
            new FileIconLoader(parentAdapter.parentActivity, requestedImageInfo.getFile(), new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap bmp) {

                    // Both conditions are rechecked because the load is asynchronous: the cell may
                    // have scrolled away or been rebound in the meantime.
                    if (isVisibleNow() && requestedImageInfo == imageInfo) {
                        Animation animation = AnimationUtils.loadAnimation(parentAdapter.parentActivity, android.R.anim.fade_in);
                        imageView.setImageBitmap(bmp);
                        imageView.startAnimation(animation);
                    }

                }

                @Override
                public void onFileIconLoadingError() {

                }
            }).executeOnPreferredExecutor(new String[]{"SelectImageActivity_IMAGE_CACHE_TAG"});

        }

    }

    /**
     * Header cells have no click handling; they only display the date text and the item count of
     * their section.
     */
    public static class ImageInfoViewHolderSectionHeader extends ImageInfoViewHolder {

        TextView tvHeaderName;
        TextView tvNumberOfItems;

        SectionHeader sectionHeader;

        public ImageInfoViewHolderSectionHeader(ImageInfosRecyclerAdapter parentAdapter, View view) {
            super(view);

            this.parentAdapter = parentAdapter;

            this.isHeader = true;
            initialize();
        }

        @Override
        protected void initialize() {
            initializeVariables();
        }

        @Override
        protected void initializeVariables() {

            tvHeaderName = (TextView) itemView.findViewById(R.id.tvHeaderName);
            tvNumberOfItems = (TextView) itemView.findViewById(R.id.tvNumberOfItems);

        }

        public void setSectionHeader(SectionHeader sectionHeader) {

            this.sectionHeader = sectionHeader;
            tvHeaderName.setText(sectionHeader.getDateString());
            // The count is converted to a String, so TextView treats it as text rather than as a
            // string resource id.
            tvNumberOfItems.setText(String.valueOf(sectionHeader.getNumberOfItems()));

        }
    }

    public interface ImageInfosRecyclerAdapterListener {
        void onImageInfoSelected(ImageInfo imageInfo);
    }

}
