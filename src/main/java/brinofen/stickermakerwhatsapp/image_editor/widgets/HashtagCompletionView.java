/*
 * Shows each Hashtag token in a token-completion text field as an inflated chip view. The view's
 * tag holds the Hashtag and the view's text comes from its toString. defaultObject returns null,
 * so typed text that matches no suggestion never becomes a token.
 */
package brinofen.stickermakerwhatsapp.image_editor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.models.Hashtag;

public class HashtagCompletionView extends TokenCompleteTextView<Hashtag> {

    boolean allowCreateHashtags = false;

    public HashtagCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Hashtag tag) {

        LayoutInflater l = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup parent = (ViewGroup) getParent();
        // Inflating against the parent with attachToRoot false gives the chip layout params of the
        // parent's type without adding it to the parent here.
        View view = l.inflate(R.layout.view_hashtag_filter_item, parent, false);

        // The Hashtag is stored as the view's tag so that code holding only the chip view can read
        // its token back.
        view.setTag(tag);

        TextView tvDisplayName = view.findViewById(R.id.tvDisplayName);
        tvDisplayName.setText(tag.toString());
        return view;
    }


    @Override
    protected Hashtag defaultObject(String completionText) {
        //Don't allow creating hashtags from typed text
        return null;
    }

    public void setAllowCreateHashtags(boolean allowCreateHashtags) {
    }

    /**
     * A common interface for classes that want to notify when a tag's close button is clicked.
     */
    public interface OnTagClickListener {
        /**
         * The token is passed as Object, so the receiver must cast it to the type it expects.
         */
        void onCloseButtonClicked(Object token);
    }

    public static void log(String msg) {
        FbbUtils.log("HashtagCompletionView", msg);
    }

}
