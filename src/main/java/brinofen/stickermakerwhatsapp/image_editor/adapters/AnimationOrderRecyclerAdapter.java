/*
 * Lists the editor's layers as reorderable rows and writes each row's timing-mode choice back into
 * its Layer. Each row shows a scaled thumbnail, the layer's type name, a timing-mode spinner and a
 * drag handle. Choosing a spinner item stores that position as the layer's timing mode and keeps
 * its current animation index. A touch-down on the drag handle or the type label asks the listener
 * to start dragging that row. The Layer list is kept by reference, so changes made by the caller
 * appear once the adapter is notified.
 */
package brinofen.stickermakerwhatsapp.image_editor.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbViewHolder;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Size;
import brinofen.stickermakerwhatsapp.boilerplate.widgets.recyclerview.FbbRecyclerView;
import brinofen.stickermakerwhatsapp.image_editor.editor.Layer;

import java.util.ArrayList;

public class AnimationOrderRecyclerAdapter extends RecyclerView.Adapter<AnimationOrderRecyclerAdapter.AnimationOrderViewHolderBase> {
    /**
     * A value of -1 leaves the RecyclerView's own cache size unchanged. Any other value is applied
     * in the constructor.
     */
    private final int itemViewCacheSize;
    public static final int VIEW_TYPE_ITEM = 1;
    Activity parentActivity;
    public boolean areAdsEnabled = false;

    public String baseStringToStyle;
    FbbRecyclerView recyclerView;
    private LayoutInflater inflater;
    private ArrayList<Layer> layers;
    private AnimationOrderRecyclerAdapterListener listener;

    public AnimationOrderRecyclerAdapter(Activity parentActivity, ArrayList<Layer> layers, FbbRecyclerView recyclerView, int itemViewCacheSize, AnimationOrderRecyclerAdapterListener listener) {
        this.layers = layers;
        this.parentActivity = parentActivity;
        this.recyclerView = recyclerView;
        this.itemViewCacheSize = itemViewCacheSize;
        // The inflater comes from the activity, so rows use its theme.
        this.inflater = LayoutInflater.from(parentActivity);
        this.listener = listener;
        this.baseStringToStyle = "Hello";

        if (itemViewCacheSize != -1)
            recyclerView.setItemViewCacheSize(itemViewCacheSize);
    }

    @Override
    public AnimationOrderViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType always returns VIEW_TYPE_ITEM, so this adapter only ever reaches the
        // first case.
        switch (viewType) {
            case VIEW_TYPE_ITEM:
                return new AnimationOrderViewHolder(this, inflater.inflate(R.layout.item_animation_order, parent, false), listener);

            default:
                return null;
        }
    }


    @Override
    public void onBindViewHolder(AnimationOrderViewHolderBase holderBase, int position) {

        if (holderBase instanceof AnimationOrderViewHolder) {
            final AnimationOrderViewHolder holder = (AnimationOrderViewHolder) holderBase;
            Layer itemAtPosition = getItemAtPosition(position);

            // Binding hands the holder its Layer, and setLayer decides how much of the row to
            // refresh.
            holder.setLayer(itemAtPosition);

        }
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return layers.size();
    }

    public Layer getItemAtPosition(int position) {
        return layers.get(position);
    }

    /**
     * Rebinds every row. Unchanged layers only get a fresh thumbnail, because of the check in
     * setLayer.
     */
    public void setToNormalMode() {
        notifyDataSetChanged();
    }

    public interface AnimationOrderRecyclerAdapterListener {
        void onLayerSelected(Layer layer);

        /**
         * Called with the row's holder on a touch-down over the drag handle or the type label.
         */
        void doStartDrag(Layer layer, RecyclerView.ViewHolder holder);
    }

    public static abstract class AnimationOrderViewHolderBase extends FbbViewHolder {
        AnimationOrderRecyclerAdapterListener listener;
        public AnimationOrderRecyclerAdapter parentAdapter;

        public AnimationOrderViewHolderBase(AnimationOrderRecyclerAdapter parentAdapter, View itemView, AnimationOrderRecyclerAdapterListener listener) {
            super(itemView);
            this.parentAdapter = parentAdapter;
            this.listener = listener;
        }


    }

    /**
     * Keeps the Layer bound most recently, so the spinner and touch callbacks act on the layer the
     * row currently shows.
     */
    public static class AnimationOrderViewHolder extends AnimationOrderViewHolderBase {
        ImageView imgAnimationOrderLayerPreview;
        TextView tvAnimationOrderLayerType;
        Spinner spAnimationOrderTimingMode;
        View imgAnimationOrderDragHandle;
        Layer layer;
        
        public AnimationOrderViewHolder(AnimationOrderRecyclerAdapter parentAdapter, View itemView, AnimationOrderRecyclerAdapterListener listener) {
            super(parentAdapter, itemView, listener);

            initialize();
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        protected void initialize() {
            initializeVariables();

            // The spinner's position is stored directly as the timing mode, and
            // getAnimationIndex() keeps the layer's place in the order unchanged. Callbacks that
            // arrive before a layer is bound are ignored.
            spAnimationOrderTimingMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    if(layer != null)
                    {
                        layer.setAnimationIndexAndMode(layer.getAnimationIndex(), i);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Returning false leaves the touch unconsumed; only the ACTION_DOWN starts a drag
            // request.
            imgAnimationOrderDragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {

                        listener.doStartDrag(layer, AnimationOrderViewHolder.this);
                    }

                    return false;
                }
            });

            tvAnimationOrderLayerType.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if(event.getActionMasked() == MotionEvent.ACTION_DOWN)
                    {
                        listener.doStartDrag(layer, AnimationOrderViewHolder.this);
                    }

                    return false;
                }
            });
        }

        @Override
        protected void initializeVariables() {
            imgAnimationOrderDragHandle = itemView.findViewById(R.id.imgAnimationOrderDragHandle);
            tvAnimationOrderLayerType = (TextView) itemView.findViewById(R.id.tvAnimationOrderLayerType);
            imgAnimationOrderLayerPreview = (ImageView) itemView.findViewById(R.id.imgAnimationOrderLayerPreview);
            spAnimationOrderTimingMode = (Spinner) itemView.findViewById(R.id.spAnimationOrderTimingMode);
        }
        
        /**
         * Returns the same spinner position that the listener stores as the layer's timing mode.
         */
        public int getSelectedOrderTimingMode()
        {
            return spAnimationOrderTimingMode.getSelectedItemPosition();
        }

        public void setLayer(Layer layer)
        {
            // A new layer, compared by equals, resets the spinner and the label. For example, a
            // friendly name of "Text Layer" shows as "Text". A rebind of the same layer only
            // redraws the thumbnail.
            if(this.layer == null || !this.layer.equals(layer))
            {
                this.layer = layer;

                spAnimationOrderTimingMode.setSelection(layer.getAnimationTimingMode());
                tvAnimationOrderLayerType.setText(layer.getFriendlyName().replace(" Layer",""));

                updateThumbnail();
            }
            else
                updateThumbnail();



        }

        public void updateThumbnail()
        {
            // The export scale steps down as height grows. A height of 600 gives 0.3 (about 180
            // px), 1200 gives 0.1 (120 px), and 150 or less stays at 1.
            Size size = layer.getSize();
            float scale = 1;

            if(size.getHeight() > 1000)
                scale = 0.1f;
            else if(size.getHeight() > 800)
                scale = 0.2f;
            else if(size.getHeight() > 500)
                scale = 0.3f;
            else if(size.getHeight() > 300)
                scale = 0.4f;
            else if(size.getHeight() > 150)
                scale = 0.7f;

            Bitmap thumbnail = layer.exportAsBitmap(scale);
            // When the export returns null, the ImageView keeps whatever bitmap it already had.
            if(thumbnail != null)
                imgAnimationOrderLayerPreview.setImageBitmap(thumbnail);
        }
    }

    /**
     * Logs under this adapter's tag.
     */
    public static void log(String s) {
        FbbUtils.log("AnimationOrderRecyclerAdapter", s);
    }
}
