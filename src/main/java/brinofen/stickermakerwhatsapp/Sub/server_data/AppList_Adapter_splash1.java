/*
 * Fills the "more apps" grid cells from three position-aligned lists. getCount and getItem use the
 * URL list, and getView reads the name and icon lists at the same position. Icons come from
 * NetworkImageLoader's cache when they are there. Otherwise a launcher placeholder is shown while
 * an async load runs, and the view's tag decides whether the finished bitmap still belongs to that
 * cell.
 */
package brinofen.stickermakerwhatsapp.Sub.server_data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.network.NetworkImageLoader;

import java.util.ArrayList;

/**
 * Grid cells of the "more apps" list: the icon loaded from its URL and the app name. The three
 * lists run in parallel, one entry per app.
 */
public class AppList_Adapter_splash1 extends BaseAdapter {
    private final Activity activity;
    private final ArrayList<String> listUrl;
    private final ArrayList<String> listIcon;
    private final ArrayList<String> listName;

    public AppList_Adapter_splash1(Activity activity, ArrayList<String> listUrl, ArrayList<String> listIcon, ArrayList<String> listName) {
        this.activity = activity;
        this.listUrl = listUrl;
        this.listIcon = listIcon;
        this.listName = listName;
    }

    @Override
    public int getCount() {
        // The URL list alone sets the count, so listIcon and listName must hold at least this many
        // entries, because getView indexes them with the same position.
        return listUrl.size();
    }

    @Override
    public Object getItem(int position) {
        return listUrl.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id names a different app once the lists change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell comes back through convertView and is fully re-bound below (name, tag
        // and image), so nothing from its earlier position stays visible.
        View view = convertView;
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.item_splash_app, parent, false);
        }
        final ImageView ivSplashAppIcon = (ImageView) view.findViewById(R.id.ivSplashAppIcon);
        TextView tvSplashAppName = (TextView) view.findViewById(R.id.tvSplashAppName);
        tvSplashAppName.setText(listName.get(position));

        // The tag marks which icon the recycled cell waits for, so a late load for an earlier
        // position does not overwrite it.
        final String iconUrl = listIcon.get(position);
        ivSplashAppIcon.setTag(iconUrl);
        Bitmap cachedIcon = NetworkImageLoader.getBitmapFromImageUrlInCache(iconUrl);
        if (cachedIcon != null) {
            ivSplashAppIcon.setImageBitmap(cachedIcon);
        } else {
            // The placeholder covers any icon left from a recycled position until the load for
            // this one completes; on failure it simply stays.
            ivSplashAppIcon.setImageResource(R.mipmap.ic_launcher);
            NetworkImageLoader.getBitmapAsync(iconUrl, new NetworkImageLoader.NetworkImageLoaderListener() {
                @Override
                public void onNetworkImageLoadingFailed() {
                }

                @Override
                public void onNetworkImageLoadingCompleted(Bitmap bmp) {
                    // Example: a cell bound to icon A and then recycled for icon B has tag B, so
                    // when A's load completes this check fails and B's image is kept.
                    if (iconUrl.equals(ivSplashAppIcon.getTag())) {
                        ivSplashAppIcon.setImageBitmap(bmp);
                    }
                }
            });
        }
        return view;
    }
}
