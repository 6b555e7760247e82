/*
 * Describes one downloadable category of background frames, built from server JSON, and manages
 * its files on disk. These are a working folder named after the display name that holds icon.png,
 * a temporary temp.zip and the extracted frame files. The thumbnail is read from icon.png when it
 * exists; otherwise it is fetched from the network and saved there.
 * downloadArchiveFromServerAndExtract saves the archive as temp.zip, then
 * extractDownloadedArchiveFile unpacks it into the folder and deletes it. isDownloaded and the
 * lazily loaded frame list then read what the folder contains.
 */
package brinofen.stickermakerwhatsapp.image_editor.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.network.NetworkImageLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.AsyncTaskV2;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbApi;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundFrameCategory {
	
	/**
	 * Null until getBackgroundFrames or getBackgroundFrame first reads it; it is then filled from
	 * the working folder and shared by both.
	 */
	ArrayList<BackgroundFrame> backgroundFrames;
	
	long id;
	String displayName;
	/**
	 * Expected number of frame files; isDownloaded compares the folder's contents against it.
	 */
	int numberOfItems;
	int orderByIndex;
	
	String thumbnailImageUrl;
	String archiveToDownloadUrl;
	
	/**
	 * Archive size in bytes, read from the JSON key "sizeInBytes".
	 */
	long sizeOfArchiveFile;
	
	public String getDisplayName() {
		return displayName;
	}
	

	public String getArchiveToDownloadUrl() {
		return archiveToDownloadUrl;
	}

	public long getSizeOfArchiveFileInBytes() {
		return sizeOfArchiveFile;
	}
	
	public int getNumberOfItems() {
		return numberOfItems;
	}

	public BackgroundFrameCategory(long id, String displayName,
            int numberOfItems, int orderByIndex, String filenameForThumbnail,
            final String archiveToDownloadUrl, long sizeOfArchiveFile) {
		super();
		this.id = id;
		this.displayName = displayName;
		this.numberOfItems = numberOfItems;
		this.orderByIndex = orderByIndex;
		// The thumbnail value is always joined to the server root, so the JSON must give a path
		// relative to that root.
		this.thumbnailImageUrl = FbbApi.ERP_TRIMMED_ROOT + filenameForThumbnail;
		
        // Archive paths that begin with "/" get the server root prepended, so "/frames/a.zip"
        // becomes the root followed by "/frames/a.zip"; any other value, such as a full URL, is
        // kept unchanged.
        if(archiveToDownloadUrl.startsWith("/")) {
            this.archiveToDownloadUrl = FbbApi.ERP_TRIMMED_ROOT + archiveToDownloadUrl;
        }else {
            this.archiveToDownloadUrl = archiveToDownloadUrl;
        }
       
		this.sizeOfArchiveFile = sizeOfArchiveFile;
	}
	
	/**
	 * Every key is required: a missing key or a value of the wrong type makes the getter throw
	 * JSONException, and no object is built.
	 */
	public static BackgroundFrameCategory from(JSONObject jsonObject) throws JSONException {
		
		BackgroundFrameCategory backgroundFrameCategory = new BackgroundFrameCategory(
				
				jsonObject.getLong("id"), 
				jsonObject.getString("displayName"),
				jsonObject.getInt("numberOfItems"), 
				jsonObject.getInt("orderByIndex"),
				jsonObject.getString("thumbnailImageUrl"), 
				jsonObject.getString("archiveToDownloadUrl"), 
				jsonObject.getLong("sizeInBytes")
				
				);
		
		return backgroundFrameCategory;
	}
	
	public void createFilesAndFolders(Bitmap thumbnailBitmap) {
		try {
			// The folder is created first so that icon.png can be opened inside it; mkdirs leaves
			// an existing folder as it is.
			getWorkingFolder().mkdirs();
			// With a null bitmap, only the folder is created.
			if(thumbnailBitmap!=null) {
				FileOutputStream out = new FileOutputStream(getThumbnailImageFile().getAbsolutePath());
				try {
					thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				} catch (Exception e) {
					// a failed compression is ignored, the stream is still closed
				} catch (Throwable t) {
					t.printStackTrace();
				} finally {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Example: numberOfItems 10 and a folder of 12 entries, including icon.png and temp.zip, gives
	 * 12 - 1 - 1 = 10, which is at least 10, so the category counts as downloaded.
	 */
	public boolean isDownloaded(){
		
		// Counts the entries in the folder, leaving out icon.png and a leftover temp.zip.
		return getWorkingFolder().exists() && getWorkingFolder().list().length
				- (getThumbnailImageFile().exists() ? 1 : 0) - (getDownloadedArchiveFile().exists() ? 1 : 0) >= numberOfItems;
		
	}
	
	public File getWorkingFolder() {
			// Spaces in the display name become underscores, so "Summer Frames" maps to a folder
			// "Summer_Frames" inside the background frames directory.
			return new File(FbbFileSystem.getBackgroundFramesDirectory()
					.getAbsolutePath(), displayName.replace(" ", "_"));
	}
	
	public File getThumbnailImageFile(){
		return new File(getWorkingFolder().getAbsolutePath(), "icon.png");
	}
	
	public File getDownloadedArchiveFile(){
		return new File(getWorkingFolder().getAbsolutePath(), "temp.zip");
	}
	
	
	
	public Bitmap getThumbnailSync(Context context) {
		
		// A saved icon.png is decoded at the low thumbnail size, and no network request is made.
		if(getThumbnailImageFile().exists()){
			log("Getting getThumbnailSync for " + getThumbnailImageFile().getAbsolutePath());
			return FileIconLoader.getBitmapIcon(context, getThumbnailImageFile(), true,  FileIconLoader.THUMBNAIL_SIZE.LOW);
		}
		
		try {
			// When icon.png is missing, the method falls back to NetworkImageLoader with the full
			// thumbnail URL built in the constructor.
			Bitmap thumbnailBitmap = NetworkImageLoader.getBitmapSync(this.thumbnailImageUrl);
			log("getThumbnailSync : " + this.thumbnailImageUrl + " , " + thumbnailBitmap);
			if(thumbnailBitmap==null){
				return thumbnailBitmap;
			}
			// Saving the bitmap as icon.png sends the next call down the disk branch; this call
			// returns the downloaded bitmap itself, not a resized copy.
			createFilesAndFolders(thumbnailBitmap);
			return thumbnailBitmap;
		} catch (IOException e) {
			
			// A network IOException is printed, and the method returns null, the same result as a
			// failed load.
			e.printStackTrace();
		}
		
		return null;
	}
	
	public void getThumbnailAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener){
		
		

        // Runs getThumbnailSync on THREAD_POOL_EXECUTOR, so the possible network fetch and file
        // write happen away from the calling thread; the result comes back in onPostExecute.
        final AsyncTaskV2<String, String, Bitmap> iconLoaderAsyncTask = new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                
                return getThumbnailSync(context);
            }

            @Override
            protected Executor getPreferredExecutor() {
                
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            public void cancelAsyncTask(boolean b) {
                cancel(true);
            }

            protected void onPostExecute(Bitmap bitmap) {
                // Nothing is reported after cancellation; otherwise a null bitmap becomes an error
                // callback.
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
	
	public void loadBackgroundFramesFromDisk(){
		// Frames are appended to the current list, which is not cleared first.
		if(backgroundFrames==null){
			backgroundFrames = new ArrayList<BackgroundFrame>();
		}
		
		String[] backgroundFilesPathsList = getWorkingFolder().list(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
			    // Any name containing ".mtmi" is accepted, so icon.png and temp.zip are left out.
			    return filename!=null && filename.contains(".mtmi");
			}
		});
		
		// File.list returns null when the folder is missing or cannot be read; the method then
		// returns early and the list stays empty.
		if(backgroundFilesPathsList==null){
			return;
		}
		
		for(String eachFilename : backgroundFilesPathsList){
			BackgroundFrame backgroundFrame = new BackgroundFrame(eachFilename, this);
			backgroundFrames.add(backgroundFrame);
		}
	}
	
	
	public ArrayList<BackgroundFrame> getBackgroundFrames() {
		// The list is created and filled only once, and later calls return that same list even if
		// files are added to the folder afterwards.
		if(backgroundFrames==null){
			backgroundFrames = new ArrayList<BackgroundFrame>();
			loadBackgroundFramesFromDisk();
		}
		
		return backgroundFrames;
	}
	
	
	public BackgroundFrame getBackgroundFrame(String filename){
		// Loads the list on first use, sharing it with getBackgroundFrames.
		if(backgroundFrames==null){
			loadBackgroundFramesFromDisk();
		}
		
		for(BackgroundFrame backgroundFrame : backgroundFrames){
			// The file's name is compared exactly and case-sensitively; null is returned when no
			// frame matches.
			if(backgroundFrame.getFile().getName().equals(filename)){
				return backgroundFrame;
			}
		}
		
		return null;
		
	}
	
	
	/**
	 * Downloads the archive from server into the working folder and extracts it there.
	 * Progress, success and errors are reported to the given listener.
	 */
	public FbbApi.DownloadFileAsyncTask downloadArchiveFromServerAndExtract(final DownloadAndExtractArchiveListener listener) {
		// The working folder must exist before the download writes temp.zip into it.
		getWorkingFolder().mkdirs();
		FbbApi.DownloadFileAsyncTask downloadFileAsyncTask = FbbApi.downloadFileFromNetwork(new FbbApi.DownloadFileListener() {
			
			@Override
			public void onBeforeStart() {
				
				log("onBeforeStart");
				
			}
			
			@Override
			public String getDownloadUrl() {
				log("getDownloadUrl" + getArchiveToDownloadUrl());
				return getArchiveToDownloadUrl();
			}
			
			@Override
			public int getFileLengthInBytes() {
				// The cast keeps only the low 32 bits, so a size above 2147483647 bytes does not
				// fit in the int.
				return (int) sizeOfArchiveFile;
			}
			
			@Override
			public String getFilePathToSave() {
				log("getFilePathToSave");
				return getDownloadedArchiveFile().getAbsolutePath();
			}
			
			@Override
			public void onDownloadProgress(int progressInPercentage) {
				
				log("onDownloadProgress : " + progressInPercentage);
				listener.onDownloadAndExtractArchiveProgress(progressInPercentage);
			}
			
			@Override
			public void onDownloadSuccessful() {
				
				log("onDownloadSuccessful : ");
				// Extraction runs inside the download's success callback, and its result alone
				// decides whether the caller's listener gets success or "Extraction failed".
				if(extractDownloadedArchiveFile()) {
					listener.onDownloadAndExtractArchiveSuccess();
				} else {
					listener.onDownloadAndExtractArchiveError("Extraction failed");
				}
				
			}
			
			@Override
			public void onDownloadFailed(String message) {
				
				log("onDownloadFailed : " + message);
				listener.onDownloadAndExtractArchiveError(message);
				
			}
			
			@Override
			public void onDownloadAlways(String message) {
				
				log("onDownloadAlways : " + message);
			}
		});
		
		return downloadFileAsyncTask;
	}

	@Override
	public boolean equals(Object o) {
		
		// Any other argument, null included, throws RuntimeException instead of returning false.
		if( ! (o instanceof BackgroundFrameCategory)){
			BackgroundFrameCategory.log("BackgroundFrameCategory equals, this should not happen");
			throw new RuntimeException("BackgroundFrameCategory equals, this should not happen : " + this + ",, " + o);
		}
		
		BackgroundFrameCategory otherBackgroundFrameCategory = (BackgroundFrameCategory) o;
		
		// Two categories are equal when their ids match; names and URLs are not compared.
		return otherBackgroundFrameCategory.id==this.id;
	}
	
	@Override
	public String toString() {
		return id + " --- " + displayName + " --  -- " + archiveToDownloadUrl +  " ,, " + numberOfItems 
                + " ,, " + sizeOfArchiveFile;
	}

	/**
	 * Every message is tagged "BackgroundFrameCategory".
	 */
	public static void log(String message) {
		FbbUtils.log("BackgroundFrameCategory", message);
		
	}
	
	
	public boolean extractDownloadedArchiveFile(){
					
		try {
			// create a buffer for reading the files
            final int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];
			
			File backgroundFramesWorkingFolder = getWorkingFolder();
			// The trailing separator makes the prefix check below reject a sibling folder whose
			// name only begins with this one, such as "Summer_Frames2" against "Summer_Frames".
			String workingFolderCanonicalPath = backgroundFramesWorkingFolder.getCanonicalPath() + File.separator;
			
			log("extractBackgroundFramesFromAssets : "+getDownloadedArchiveFile().getAbsolutePath());
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(getDownloadedArchiveFile())));
			try {
			ZipEntry zipEntry;
			

			// while there are entries I process them
			while ((zipEntry = zis.getNextEntry()) != null)
			{
				String extractedItemPathAbsolute = zipEntry.getName();
				log("extracting Item : "+backgroundFramesWorkingFolder.getAbsolutePath()+File.separator+extractedItemPathAbsolute);
				// every item except the icon gets the editor asset extension
                if(!extractedItemPathAbsolute.equalsIgnoreCase("icon.png")) {
                    extractedItemPathAbsolute = FileIconLoader.changeFileExtensionToEditorAsset(extractedItemPathAbsolute);
                }
                File extractedItemFile = new File(backgroundFramesWorkingFolder.getAbsolutePath()+ File.separator + extractedItemPathAbsolute);
                // Canonical resolution turns a name such as "../x.png" into its real location, and
                // any entry that lands outside the working folder is skipped without being
                // written.
                if (!extractedItemFile.getCanonicalPath().startsWith(workingFolderCanonicalPath)) {
                    log("skipping item outside working folder : " + zipEntry.getName());
                    zis.closeEntry();
                    continue;
                }
                // write the files to the disk
                FileOutputStream fos = new FileOutputStream(extractedItemFile);
				try {
				int len;
				// The ZipInputStream returns -1 at the end of the current entry, not the end of
				// the archive, so each file receives only its own bytes.
				while ((len = zis.read(buffer)) != -1)
				{
					fos.write(buffer, 0, len);
				}
				} finally {
					// The output file is closed even when a read or write fails.
					fos.close();
				}
				// close the current entry
				zis.closeEntry();
			}
			} finally {
				// close the ZipInputStream
				zis.close();
			}
			
			// remove the temp file after extracting
			getDownloadedArchiveFile().delete();
		} 
		catch (IOException e)
		{
			// On any IOException the method returns false; temp.zip is not deleted, and files
			// already written stay in the folder.
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	public long getId() {
		return id;
	}
	

	/**
	 * Progress comes straight from the download; success follows a completed extraction, and the
	 * error message is either the download's own message or "Extraction failed".
	 */
	public static interface DownloadAndExtractArchiveListener{
		public void onDownloadAndExtractArchiveProgress(int progressInPercentage);
		
		public void onDownloadAndExtractArchiveSuccess();
		
		public void onDownloadAndExtractArchiveError(String errorMessage);
	}
	
	
}
