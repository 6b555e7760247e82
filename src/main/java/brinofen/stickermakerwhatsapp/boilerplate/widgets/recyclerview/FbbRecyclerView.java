package brinofen.stickermakerwhatsapp.boilerplate.widgets.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The app's RecyclerView for layouts; callers use the plain RecyclerView API.
 */
public class FbbRecyclerView extends RecyclerView {

    public FbbRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
