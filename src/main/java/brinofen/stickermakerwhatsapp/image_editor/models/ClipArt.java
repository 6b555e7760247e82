/*
 * Represents one clip-art image of a clip art category by its file name, and places the file in
 * that category's working folder. Thumbnails load through FileIconLoader, either synchronously or
 * on a background task that reports to a listener. toJsonObject saves the name with the category
 * id, and toString combines the category's text with the name.
 */
package brinofen.stickermakerwhatsapp.image_editor.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.AsyncTaskV2;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Size;

import java.io.File;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipArt {
	
	
	ClipArtCategory clipArtCategory;
	String filename;
	
	
	public String getFilename() {
		return filename;
	}

	public ClipArt(String filename, ClipArtCategory clipArtCategory) {
		this.filename = filename;
		this.clipArtCategory = clipArtCategory;
	}

	
	public File getFile() {
		// Only the name is joined to the category's folder, and the file need not exist yet.
		return new File(clipArtCategory.getWorkingFolder(), filename);
	}
	
	
	public Bitmap getThumbnailSync(Context context, final Size size){
		
		return FileIconLoader.getBitmapIcon(context, getFile(), true, size);
	}
	
	public void getThumbnailAsync(final Context context, final Size size, final FileIconLoader.OnFileIconLoaderListener listener){
		
		

        // Wraps getThumbnailSync so that decoding runs on AsyncTask.THREAD_POOL_EXECUTOR, and the
        // bitmap is then handed to onPostExecute.
        final AsyncTaskV2<String, String, Bitmap> iconLoaderAsyncTask = new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                
                return getThumbnailSync(context, size);
            }

            @Override
            protected Executor getPreferredExecutor() {
                
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            public void cancelAsyncTask(boolean b) {
                // The argument is ignored, and cancel(true) is always used.
                cancel(true);
            }

            protected void onPostExecute(Bitmap bitmap) {
                // After cancellation the listener gets no callback; a null bitmap is reported as
                // an error.
                if (!isCancelled()) {
                    if (bitmap != null) {
                        listener.onFileIconLoadingComplete(bitmap);
                    } else {
                        listener.onFileIconLoadingError();
                    }
                }
            }
        };

        iconLoaderAsyncTask.executeOnPreferredExecutor();
		
	}
	
	
	public JSONObject toJsonObject() throws JSONException{
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put("filename", filename);
		// The category is stored only by its id, under the key "clipArtCategoryId".
		jsonObject.put("clipArtCategoryId", clipArtCategory.getId());
		
		return jsonObject;
	}
	
	

	@Override
	public String toString() {
		
		return clipArtCategory + " , " + getFilename();
		
	}

	
}
