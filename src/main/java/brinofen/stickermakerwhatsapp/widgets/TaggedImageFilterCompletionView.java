/*
 * Token input view that shows each chosen filter as a chip. TrendingWorkCategory objects and
 * String keywords each inflate their own layout, with the object's toString text in the
 * tvDisplayName label. The inflated view carries the object as its tag, so code handling a chip
 * can get back the object it stands for.
 */
package brinofen.stickermakerwhatsapp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.models.TrendingWorkCategory;

public class TaggedImageFilterCompletionView extends TokenCompleteTextView<Object> {

    public interface OnTagClickListener {
        void onCloseButtonClicked(Object object);
    }

    public TaggedImageFilterCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Object object) {

        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;

        if (object instanceof TrendingWorkCategory) {
            // The parent is passed only for layout parameters; the view is not attached to it
            // here.
            view = l.inflate(R.layout.view_tagged_image_filter_item_category, (ViewGroup) getParent(), false);
        } else if (object instanceof  String) {
            view = l.inflate(R.layout.view_tagged_image_filter_item_keyword, (ViewGroup) getParent(), false);
        }
        view.setTag(object);

        ((TextView) view.findViewById(R.id.tvDisplayName)).setText(object.toString());

        return view;
    }

    @Override
    protected Object defaultObject(String completionText) {
        // Returns null whatever text is given, so typed text is never turned into an object here.
        return null;
    }

    public static void log(String msg) {
        FbbUtils.log("TaggedImageFilterCompletionView", msg);
    }
}
