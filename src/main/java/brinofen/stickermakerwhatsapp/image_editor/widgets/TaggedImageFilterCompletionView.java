/*
 * Shows mixed-type filter tokens as chip views in a token-completion text field. getViewForObject
 * picks one of three item layouts by the token's runtime type: person, category or plain String
 * keyword. It then stores the token as the view's tag and shows its toString text. defaultObject
 * returns null, so only objects supplied to the field can become tokens, never raw typed text.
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
import brinofen.stickermakerwhatsapp.image_editor.models.TaggedImageCategory;
import brinofen.stickermakerwhatsapp.image_editor.models.TaggedImagePerson;

public class TaggedImageFilterCompletionView extends TokenCompleteTextView<Object> {

    public TaggedImageFilterCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Object tag) {

        LayoutInflater l = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup parent = (ViewGroup) getParent();

        View view = null;
        // The type checks run in this order: a TaggedImagePerson gets the person layout, a
        // TaggedImageCategory the category layout and a String the keyword layout.
        if(tag instanceof TaggedImagePerson) {
            view = l.inflate(R.layout.view_tagged_image_filter_item_person, parent, false);
        }
        else if(tag instanceof TaggedImageCategory) {
            view = l.inflate(R.layout.view_tagged_image_filter_item_category, parent, false);
        }
        else if(tag instanceof String) {
            view = l.inflate(R.layout.view_tagged_image_filter_item_keyword, parent, false);
        }

        // The token object rides on the view's tag, so code holding a chip can recover which
        // person, category or keyword it stands for.
        view.setTag(tag);

        // All three item layouts have to contain a TextView with id tvDisplayName, because this
        // lookup does not depend on which layout was inflated.
        TextView tvDisplayName = view.findViewById(R.id.tvDisplayName);
        tvDisplayName.setText(tag.toString());
        return view;
    }


    @Override
    protected Object defaultObject(String completionText) {
        //Don't allow creating tokens from typed text
        return null;
    }

    /**
     * A common interface for classes that want to notify when a tag's close button is clicked.
     */
    public interface OnTagClickListener {
        /**
         * The token arrives as Object, so the receiver must check whether it is a person, a
         * category or a String.
         */
        void onCloseButtonClicked(Object token);
    }

    public static void log(String msg) {
        FbbUtils.log("TaggedImageFilterCompletionView", msg);
    }

}
