/*
 * Shows a sticker pack's stickers as a list with a single row type, where each row holds a preview
 * image, a drag handle and a context-menu button. The adapter reads straight from the list it was
 * given, so the row count and positions follow that list. Each bind hands the sticker at that
 * position to a holder. The holder then loads the preview asynchronously through the sticker and
 * ignores results that arrive after it has been rebound. Taps on the row or on the menu button,
 * and presses on the handle, go to the listener that the adapter passes into every holder it
 * creates.
 */
package brinofen.stickermakerwhatsapp.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbViewHolder;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.widgets.recyclerview.FbbRecyclerView;
import brinofen.stickermakerwhatsapp.overseas.Sticker;

import java.util.List;

public class StickerPackItemsRecyclerAdapter extends RecyclerView.Adapter<StickerPackItemsRecyclerAdapter.StickerPackItemViewHolderBase> {

    /**
     * This is the only value getItemViewType returns, and onCreateViewHolder builds holders for
     * this value alone.
     */
    public final static int VIEW_TYPE_ITEM = 1;
    /**
     * A value of -1 leaves the RecyclerView's own cache size unchanged; any other value is applied
     * once in the constructor.
     */
    private final int itemViewCacheSize;
    public boolean areAdsEnabled = false;
    Activity parentActivity;
    FbbRecyclerView recyclerView;
    private LayoutInflater inflater;
    /**
     * The field stores the caller's list reference, so later changes to that list appear here
     * after a notify call.
     */
    private List<Sticker> stickers;
    private StickerPackItemsRecyclerAdapterListener listener;

    public StickerPackItemsRecyclerAdapter(
            Activity parentActivity,
            List<Sticker> stickers,
            FbbRecyclerView recyclerView,
            int itemViewCacheSize,
            StickerPackItemsRecyclerAdapterListener listener) {

        this.stickers = stickers;
        this.parentActivity = parentActivity;
        this.recyclerView = recyclerView;
        this.itemViewCacheSize = itemViewCacheSize;
        this.inflater = LayoutInflater.from(parentActivity);
        this.listener = listener;

        if (itemViewCacheSize != -1)
            this.recyclerView.setItemViewCacheSize(itemViewCacheSize);

    }

    @Override
    public StickerPackItemViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_ITEM: {
                // attachToRoot is false because RecyclerView attaches item views itself; the
                // parent is still passed so the layout params of the XML root are resolved.
                final View itemView = inflater.inflate(R.layout.item_sticker_pack_item, parent, false);
                return new StickerPackItemViewHolder(this, itemView, listener);
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(StickerPackItemViewHolderBase holder, int position) {
        if (holder instanceof StickerPackItemViewHolder) {
            ((StickerPackItemViewHolder) holder).setSticker(getItemAtPosition(position));
        }
    }

    @Override
    public int getItemCount() {

        return stickers.size();
    }

    /**
     * An out-of-range position throws IndexOutOfBoundsException, as List.get does.
     */
    public Sticker getItemAtPosition(int position) {
        return stickers.get(position);
    }

    /**
     * Rebinds every visible row, so each holder reloads its thumbnail; no mode state is changed
     * here.
     */
    public void setToNormalMode() {

        notifyDataSetChanged();
    }

    public static void log(String message) {

        FbbUtils.log("StickerPackItemsRecyclerAdapter", message);

    }

    @Override
    public int getItemViewType(final int position) {

        return VIEW_TYPE_ITEM;
    }

    /**
     * Row taps and menu-button taps both arrive as onStickerSelected; doStartDrag fires when a
     * finger goes down on the drag handle.
     */
    public interface StickerPackItemsRecyclerAdapterListener {

        void onStickerSelected(Sticker sticker, StickerPackItemViewHolder holder);

        void doStartDrag(Sticker sticker, RecyclerView.ViewHolder holder);

    }

    /**
     * Carries the owning adapter and the listener so that subclasses can reach the activity and
     * report events.
     */
    public abstract static class StickerPackItemViewHolderBase extends FbbViewHolder {

        public StickerPackItemsRecyclerAdapter parentAdapter;
        StickerPackItemsRecyclerAdapterListener listener;

        public StickerPackItemViewHolderBase(StickerPackItemsRecyclerAdapter parentAdapter, View view, StickerPackItemsRecyclerAdapterListener listener) {
            super(view);

            this.parentAdapter = parentAdapter;
            this.listener = listener;
        }

    }

    public static class StickerPackItemViewHolder extends StickerPackItemViewHolderBase {

        public View imgStickerPackItemDragHandle;
        public View imgStickerPackItemContextMenu;
        ImageView imgStickerPackItemPreview;

        /**
         * This is the sticker last bound. The click and drag callbacks read it when the event
         * fires, so they report whatever sticker is bound at that moment.
         */
        Sticker sticker;

        public StickerPackItemViewHolder(StickerPackItemsRecyclerAdapter adapter, View view, StickerPackItemsRecyclerAdapterListener listener) {
            super(adapter, view, listener);

            initialize();
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        protected void initialize() {

            initializeVariables();

            imgStickerPackItemDragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Only ACTION_DOWN starts a drag, so dragging begins as soon as the handle is
                    // pressed. Returning false leaves the event unconsumed for other handlers.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        listener.doStartDrag(sticker, StickerPackItemViewHolder.this);
                    }

                    return false;

                }
            });

            imgStickerPackItemContextMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    listener.onStickerSelected(sticker, StickerPackItemViewHolder.this);

                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    listener.onStickerSelected(sticker, StickerPackItemViewHolder.this);

                }
            });


        }

        @Override
        protected void initializeVariables() {

            imgStickerPackItemDragHandle = itemView.findViewById(R.id.imgStickerPackItemDragHandle);
            imgStickerPackItemPreview = (ImageView) itemView.findViewById(R.id.imgStickerPackItemPreview);
            imgStickerPackItemContextMenu = itemView.findViewById(R.id.imgStickerPackItemContextMenu);

        }

        public void setSticker(Sticker sticker) {

            // An equal sticker keeps the existing reference but still reloads the preview; a
            // different sticker replaces the field first, so the load below targets it.
            if (this.sticker!=null && this.sticker.equals(sticker)) {
                updateThumbnail();
            } else {
                this.sticker = sticker;
                updateThumbnail();
            }

        }

        public void updateThumbnail() {

            log("imgStickerPackItemPreview. Need to update Thumbnail here");

            // The snapshot is compared by identity in the callback. If the holder is recycled to
            // another sticker before the bitmap arrives, the stale bitmap is not shown.
            final Sticker requestedSticker = sticker;
            sticker.getOriginalImageAsync(parentAdapter.parentActivity, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap bmp) {
                    if (sticker != requestedSticker) {
                        return;
                    }
                    imgStickerPackItemPreview.setImageBitmap(bmp);
                }

                @Override
                public void onFileIconLoadingError() {
                    // Failures are only logged, and the preview keeps whatever image it showed
                    // before.
                    log("onFileIconLoadingError : " + sticker.getExportedEditorImageFile().getAbsolutePath());
                }
            });

        }

    }

}
