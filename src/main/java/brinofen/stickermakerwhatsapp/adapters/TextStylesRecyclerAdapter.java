/*
 * Feeds a RecyclerView a list of text styles: each row previews its style applied to a shared base
 * string, which defaults to "Hello", and offers select, copy, share and share-on-WhatsApp actions,
 * or a replace-text action in their place. When ads are enabled, one extra ad row is slotted into
 * the list. Error mode replaces everything with a single clickable error row. getItemCount,
 * getItemViewType and getItemAtPosition use the same size thresholds and must change together, or
 * positions will map to the wrong list entries. Holders send every click to the listener, passing
 * the style they last bound.
 */
package brinofen.stickermakerwhatsapp.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbViewHolder;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.models.TextStyle;

import java.util.ArrayList;

public class TextStylesRecyclerAdapter extends RecyclerView.Adapter<TextStylesRecyclerAdapter.TextStyleViewHolderBase> {



    public static final int VIEW_TYPE_ERROR = 4;
    public static final int VIEW_TYPE_ITEM = 1;
    public static final int VIEW_TYPE_AD = 2;

    /**
     * The same list object passed in is kept and its size is read on every call, so changes to it
     * appear after a notify call.
     */
    private ArrayList<TextStyle> textStyles;

    Activity parentActivity;
    RecyclerView recyclerView;
    private final int itemViewCacheSize;

    private LayoutInflater inflater;
    private TextStylesRecyclerAdapterListener listener;

    /**
     * Source text that each holder runs through TextStyle.replaceChars; rows already on screen
     * only change when they are rebound.
     */
    public String baseStringToStyle;
    /**
     * Read by all three position methods, so a change needs notifyDataSetChanged before the list
     * is redrawn.
     */
    public boolean areAdsEnabled = false;

    /**
     * When true the adapter reports one row of type VIEW_TYPE_ERROR and no items.
     */
    boolean isError = false;

    public TextStylesRecyclerAdapter(Activity activity, ArrayList<TextStyle> texts, RecyclerView recyclerView, int cacheSize, TextStylesRecyclerAdapterListener listener) {
        this.textStyles = texts;
        this.parentActivity = activity;
        this.recyclerView = recyclerView;
        this.itemViewCacheSize = cacheSize;
        this.inflater = LayoutInflater.from(parentActivity);
        this.listener = listener;
        baseStringToStyle = "Hello";
        // -1 leaves RecyclerView's default view cache size; any other value, including 0, is
        // passed straight through.
        if(cacheSize != -1){
            recyclerView.setItemViewCacheSize(cacheSize);
        }
    }

    public void setBaseStringToStyle(String baseString){
        baseStringToStyle = baseString;
    }

    @Override
    public TextStyleViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
        // A view type outside the three constants falls through to return null.
        switch (viewType) {
            case VIEW_TYPE_ITEM:
                return new TextStyleViewHolder(this, inflater.inflate(R.layout.item_text_style, parent, false), listener);
            case VIEW_TYPE_ERROR:
                return new TextStyleViewHolderForError(this, inflater.inflate(R.layout.item_text_style_error, parent, false), listener);
            case VIEW_TYPE_AD:
                // No ad view is loaded into the list, so the ad slot is an empty row.
                return new TextStyleViewHolderBase(this, new View(parentActivity), listener) {
                    @Override
                    protected void initializeVariables() {
                    }

                    @Override
                    protected void initialize() {
                    }
                };
        }
        return null;
    }



    @Override
    public void onBindViewHolder(TextStyleViewHolderBase viewHolder, int position) {
        // Only real item rows are bound; ad and error rows have fixed content.
        if (viewHolder instanceof TextStylesRecyclerAdapter.TextStyleViewHolder) {
            TextStylesRecyclerAdapter.TextStyleViewHolder holder = (TextStylesRecyclerAdapter.TextStyleViewHolder) viewHolder;
            TextStyle texts = getItemAtPosition(position);
            holder.setTextStyle(texts);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(isError)
            return VIEW_TYPE_ERROR;

        // The ad takes adapter position 9 when there are more than 9 styles, or position 3 when
        // there are 4 to 9; with 3 or fewer, no ad is placed.
        if(areAdsEnabled) {
            if (textStyles.size() > 9) {
                if (position == 9) {
                    return VIEW_TYPE_AD;
                }
            } else if (textStyles.size() > 3) {
                if (position == 3) {
                    return VIEW_TYPE_AD;
                }
            }
        }
        return VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        if(isError){
            return 1;
        }
        int extra= 0;
        int realCount = textStyles.size();

        // The count gains one exactly when an ad position exists, e.g. 12 styles give 13 rows and
        // 5 styles give 6, but 3 styles stay at 3.
        if(areAdsEnabled && realCount > 0) {
            if (realCount > 9) {
                extra = 1;
            } else if (realCount > 3) {
                extra = 1;
            }
            return realCount + extra;
        }
        return realCount;
    }

    public TextStyle getItemAtPosition(int position){

        if(isError)
            return null;

        if(areAdsEnabled) {
            int realCount = textStyles.size();

            // Skip over the ad slot when mapping adapter positions to list indices
            if (realCount > 0) {
                // Example with 12 styles: position 10 maps to index 9 and position 12 to index 11;
                // with 5 styles, position 5 maps to index 4, while the ad position itself is not
                // shifted.
                if (textStyles.size() > 9) {
                    if (position > 9) {
                        position -= 1;
                    }
                } else if (textStyles.size() > 3) {
                    if (position > 3) {
                        position -= 1;
                    }
                }
            }
        }

        // A position equal to the list size gives null instead of an exception; any other
        // out-of-range index reaches ArrayList.get, which throws IndexOutOfBoundsException.
        if(position!= textStyles.size()){
            return textStyles.get(position);
        }else{
            return null;
        }

    }

    public boolean isInErrorMode(){
        return isError;
    }

    public void setToErrorMode(){
        // Only the switch into error mode triggers a refresh, while setToNormalMode below
        // refreshes on every call.
        if(!isError){
            isError = true;
            notifyDataSetChanged();
        }
    }

    public void setToNormalMode(){
        isError = false;
        notifyDataSetChanged();
    }

    /**
     * Shared base for every row holder, keeping the adapter and listener; each subclass calls
     * initialize from its own constructor, after these fields are set.
     */
    public static abstract class TextStyleViewHolderBase extends FbbViewHolder {

        public TextStylesRecyclerAdapter parentAdapter;
        TextStylesRecyclerAdapterListener listener;

        public TextStyleViewHolderBase(TextStylesRecyclerAdapter adapter, View itemView, TextStylesRecyclerAdapterListener listener) {
            super(itemView);
            this.parentAdapter = adapter;
            this.listener = listener;
        }

    }

    public static class TextStyleViewHolder extends TextStyleViewHolderBase {

        TextView tvTextStylePreview;
        View tvReplaceTextOnIncomingAppButton;
        TextStyle textStyle;

        public TextStyleViewHolder(TextStylesRecyclerAdapter adapter, View itemView, TextStylesRecyclerAdapterListener listener) {
            super(adapter, itemView, listener);
            initialize();
        }

        @Override
        protected void initialize() {
            initializeVariables();

            // Each click handler reads the textStyle field at click time, so it reports the last
            // style bound, or null before any bind.
            tvTextStylePreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTextStyleSelected(textStyle);
                }
            });

            itemView.findViewById(R.id.imgShareButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTextStyleShareButtonClicked(textStyle);
                }
            });

            itemView.findViewById(R.id.imgCopyButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTextStyleCopyButtonClicked(textStyle);
                }
            });

            itemView.findViewById(R.id.imgShareOnWhatsAppButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTextStyleShareOnWhatsAppButtonClicked(textStyle);
                }
            });

            tvReplaceTextOnIncomingAppButton = itemView.findViewById(R.id.tvReplaceTextOnIncomingAppButton);
            // The listener is asked once per holder at creation; when it says yes, the replace
            // button is shown and the WhatsApp share button is hidden, and otherwise the reverse.
            if(listener.showReplaceTextInIncomingAppButton()){
                tvReplaceTextOnIncomingAppButton.setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.imgShareOnWhatsAppButton).setVisibility(View.GONE);
                tvReplaceTextOnIncomingAppButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onTextStyleReplaceTextOnIncomingAppButtonClicked(textStyle);
                    }
                });
            }else{
                tvReplaceTextOnIncomingAppButton.setVisibility(View.GONE);
                itemView.findViewById(R.id.imgShareOnWhatsAppButton).setVisibility(View.VISIBLE);
            }


        }

        @Override
        protected void initializeVariables() {
            tvTextStylePreview = (TextView)itemView.findViewById(R.id.tvTextStylePreview);
        }

        public void setTextStyle(TextStyle _textStyle){
            // A rebind with an equal style skips setText, so the preview is only rebuilt when
            // TextStyle.equals reports a different style.
            if(this.textStyle==null || !this.textStyle.equals(_textStyle))
            {
                this.textStyle = _textStyle;
                tvTextStylePreview.setText(textStyle.replaceChars(parentAdapter.baseStringToStyle));
            }
        }
    }

    /**
     * Footer row that hides itself when either of the two named packages is installed, and
     * otherwise forwards clicks to the listener.
     */
    public static class TextStyleViewHolderForFooter extends TextStyleViewHolderBase {

        public TextStyleViewHolderForFooter(TextStylesRecyclerAdapter adapter, View itemView, TextStylesRecyclerAdapterListener listener) {
            super(adapter, itemView, listener);
            initialize();
        }

        @Override
        protected void initialize() {
            initializeVariables();
        }

        @Override
        protected void initializeVariables() {
            try {
                if(FbbUtils.isAppInstalled(parentAdapter.parentActivity,"com.fourbigbrothers.malayalam_troll_greetings_maker_edit_movie_images_font_seasonal_photo_comments")
                        || FbbUtils.isAppInstalled(parentAdapter.parentActivity,"brinofen.stickermakerwhatsapp.malayalam_text_pic_editor_meme_troll_font_comment"))
                {
                    // Alpha 0 hides the row but it still takes up its space, and it gets no click
                    // listener.
                    itemView.setAlpha(0);
                }
                else
                {
                    itemView.setAlpha(1f);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onFooterViewClicked();
                        }
                    });
                }

            }catch (Exception e){
                // Any exception from the install checks is printed and swallowed, leaving the row
                // with its inflated alpha and no click listener.
                e.printStackTrace();
            }

        }


    }

    public static class TextStyleViewHolderForError extends TextStyleViewHolderBase{


        public TextStyleViewHolderForError(TextStylesRecyclerAdapter adapter, View itemView, TextStylesRecyclerAdapterListener listener) {
            super(adapter, itemView, listener);
            initialize();
        }

        @Override
        protected void initialize() {
            initializeVariables();
        }

        @Override
        protected void initializeVariables() {
            // Tapping anywhere on the error row reports to the listener, which can then call
            // setToNormalMode to leave error mode.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onErrorViewClicked();
                }
            });
        }

    }




    /**
     * Callbacks the host supplies; showReplaceTextInIncomingAppButton is a query made during
     * holder creation rather than an event.
     */
    public interface TextStylesRecyclerAdapterListener{
        void onTextStyleSelected(TextStyle textStyle);
        void onTextStyleShareButtonClicked(TextStyle textStyle);
        void onTextStyleCopyButtonClicked(TextStyle textStyle);
        void onTextStyleShareOnWhatsAppButtonClicked(TextStyle textStyle);
        boolean showReplaceTextInIncomingAppButton();
        void onTextStyleReplaceTextOnIncomingAppButtonClicked(TextStyle textStyle);
        void onFooterViewClicked();
        void onErrorViewClicked();
    }

    public static void log(String message){
        FbbUtils.log("TextStylesRecyclerAdapter", message);
    }

}
