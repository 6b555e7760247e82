/*
 * Lets the user browse template categories in a searchable three-column grid, open a category to
 * see its templates, preview one zoomably and confirm it back to a listener. Category data comes
 * from the shared TemplatesManager and is refreshed from the server; the grid shows a filtered
 * copy that is refiltered in place whenever data or the search text changes. A category not yet on
 * disk shows a download panel. Its download runs as a chained sequence (clip art, background
 * frames, tagged images, then the template archive) with progress in a dialog, and any failed
 * stage ends the chain. Views are wired only by doInitIfNecessary, which must run after
 * onCreateView and before the view-switching methods are used.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbFragment;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.AsyncTaskV2;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbApi;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.controllers.TemplatesManager;
import brinofen.stickermakerwhatsapp.image_editor.models.BackgroundFrameCategory;
import brinofen.stickermakerwhatsapp.image_editor.models.ClipArtCategory;
import brinofen.stickermakerwhatsapp.image_editor.models.TaggedImage;
import brinofen.stickermakerwhatsapp.image_editor.models.Template;
import brinofen.stickermakerwhatsapp.image_editor.models.TemplateCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;

import uk.co.senab.photoview.PhotoViewAttacher;

public class SelectTemplateFragment extends FbbFragment {
	
	/**
	 * Static flag read by doInitIfNecessary on later calls: when true, the category grid is
	 * refreshed from the manager's list once and the flag is reset to false.
	 */
	public static boolean reloadGlobalTemplatesOnShow;

	/**
	 * Callback through which a confirmed template leaves this fragment; see
	 * returnSelectedItemToCaller.
	 */
	public interface SelectTemplateFragmentListener {
		public void onTemplateSelected(Template selectedTemplate);
	}
	
	
	//  Initializable Variables
	TemplatesManager templatesManager;
	TemplateCategory selectedTemplateCategory;
	/**
	 * Full category list from the manager; the filter reads from it and never modifies it.
	 */
	ArrayList<TemplateCategory> allTemplateCategories;
	/**
	 * Backing list of templateCategoriesAdapter (same reference), so it must be cleared and
	 * refilled in place, never replaced, or the grid stops tracking it.
	 */
	ArrayList<TemplateCategory> trimmedTemplateCategories;
	Template selectedTemplate;
	
	// UI Variables
	ProgressBar pbLoading;
	View imgRefreshButton;
	TextView tvHeaderDisplayName;
	EditText etSearchTerm;
	
	GridView gvTemplateCategories;
	TemplateCategoriesAdapter templateCategoriesAdapter;

	GridView gvTemplates;
	TemplatesAdapter templatesAdapter;
	/**
	 * Backing list of templatesAdapter, refilled in place by updateGridViewData for the same
	 * reason.
	 */
	ArrayList<Template> templatesToShowInGridView;
	
	View localPreviewPanel;
	ImageView imgLocalZoomablePreviewCustomIcon;
	PhotoViewAttacher imgLocalZoomablePreviewCustomIconPhotoViewAttacher;
	
	View llConfirmImageContainer;
	FrameLayout flTemplateItemsContainer;
	FrameLayout flTemplateCategoriesContainer;
	FrameLayout llDownloadTemplateCategory;
	
	View llClipartInfo;
	View llBackgroundFrameInfo;
	View llTaggedImagesInfo;
	View llTemplateInfo;
	
	View llDownloadArchiveFileButton;
	View btnConfirm;
	ImageView imgBackgroundCategoryThumbnail;
	
	
	// Other Variables
	
	FbbApi.DownloadFileAsyncTask downloadFileAsyncTask			= null;
	ShowTemplateDownloadProgressFragment showTemplateDownloadProgressFragment;
	SelectTemplateFragmentListener parentListener;
	private View imgBackButton;


	/**
	 * Guards the one-time wiring of the confirm/preview panel in showOnItemSelectedWindow.
	 */
	boolean isConfirmImageDialogInitialized				= false;
	/**
	 * True between showing the download progress dialog and dismissing it.
	 */
	boolean isDownloadingTemplate						= false;
	/**
	 * Makes doInitIfNecessary's setup run only on its first call.
	 */
	boolean isInitialized								= false;
	
	/**
	 * The only path that sets parentListener; a fragment built with the empty constructor has a
	 * null listener and cannot report a selection.
	 */
	public static SelectTemplateFragment newInstance(
			SelectTemplateFragmentListener parentListener) {
		SelectTemplateFragment selectTemplateFragment = new SelectTemplateFragment();
		selectTemplateFragment.parentListener				= parentListener;
		return selectTemplateFragment;
	}
	
	
	
	
	
	public SelectTemplateFragment() {
		// Required empty public constructor
	}
	
	



	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflates and fetches the manager; no view is looked up or wired here, so all view
		// fields stay null until doInitIfNecessary runs.
		inflateRootView(inflater, container);
		initialize();		
		return rootView;
	}
	
	@Override
	protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.fragment_select_template, container, false);
		return rootView;
	}
	
	/**
	 * Returns true only on the first call. The order matters: the category grid needs the
	 * containers found by initializeVariables, and setSelectedTemplateCategory needs both the
	 * templates grid and the download panel to exist.
	 */
	public boolean doInitIfNecessary() {
		if (!isInitialized) {
			isInitialized	= true;
			
			initializeVariables();
			initializeButtons();
			
			initializeTemplateCategoriesListView();
			initializeTemplatesGridView();
			initializeDownloadTemplateCategoryContainer();
			
			
			// Selects the first category so the templates grid and header start filled.
			// ArrayList.get throws if the manager has no categories at this point.
			setSelectedTemplateCategory(templateCategoriesAdapter.getItem(0));
			// setSelectedTemplateCategory switched to the items view, so this switches back so the
			// user lands on the categories grid.
			showTemplateCategoriesView();
			
			// Runs last because its success callback reads etSearchTerm and refilters through the
			// adapter, both created above.
			loadDataFromServerAndShow(false);
			
			return true;
		} else {
			
			if (!reloadGlobalTemplatesOnShow) {
				return false;
			} else {
				// Later calls do nothing unless the static flag asks for a reload, and they return
				// false either way.
				reloadTemplateCategoriesGridViewIfNecessary();
				reloadGlobalTemplatesOnShow	= false;
				
				return false;
			}
		}
	}
	
	@Override
	protected void initialize() {
		templatesManager = TemplatesManager.getInstance(getActivity().getApplicationContext());
	}
	
	@SuppressLint("WrongConstant")
	@Override
	protected void initializeVariables() {
		tvHeaderDisplayName = (TextView) rootView.findViewById(R.id.tvHeaderDisplayName);
		pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);

		imgRefreshButton = rootView.findViewById(R.id.imgRefreshButton);
		imgRefreshButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadDataFromServerAndShow(true);
			}
		});
		
		flTemplateItemsContainer = (FrameLayout) rootView.findViewById(R.id.flTemplateItemsContainer);
		flTemplateCategoriesContainer = (FrameLayout) rootView.findViewById(R.id.flTemplateCategoriesContainer);
		
		llConfirmImageContainer = rootView.findViewById(R.id.llConfirmImageContainer);
		llConfirmImageContainer.setVisibility(View.GONE);
	}
	
	@SuppressLint("WrongConstant")
	protected void loadDataFromServerAndShow(boolean isForceReloadAllTemplates) {
		pbLoading.setVisibility(View.VISIBLE);
		imgRefreshButton.setVisibility(View.GONE);
		
		// Captured before the request only so the success log can compare sizes.
		final int oldSize		= templatesManager.getTemplateCategories().size();
		this.templatesManager.getLatestTemplateDataFromServerIfRequired(isForceReloadAllTemplates, new TemplatesManager.GetAllTemplatesDataListener() {
			
			@Override
			public void onGetAllTemplatesDataSuccessful(ArrayList<TemplateCategory> items) {
				// Skips all view work once the activity has finished, since the callback may
				// arrive after that.
				if (!isActivityFinished()) {
					pbLoading.setVisibility(View.GONE);
					imgRefreshButton.setVisibility(View.VISIBLE);
					
					log("onGetAllTemplatesDataSuccessful (" + oldSize + ") : " + items + " : " + items.size());
					// Takes the manager's current list rather than the callback's items, then
					// reapplies the active search text so the filtered grid matches what the user
					// typed.
					allTemplateCategories	= templatesManager.getTemplateCategories();
					
					doSearchListView(etSearchTerm.getText().toString());
					
				}
			}
			
			@Override
			public void onGetAllTemplatesDataError(String errorMessage) {
				log("onGetAllTemplatesDataError : " + errorMessage);
				
				if (!isActivityFinished()) {
					imgRefreshButton.setVisibility(View.VISIBLE);
					pbLoading.setVisibility(View.GONE);
				}
				
			}
		});
		
	}
	
	/**
	 * Wires the search field and the category grid; each text change refilters immediately.
	 */
	private void initializeTemplateCategoriesListView() {
		etSearchTerm = (EditText) rootView.findViewById(R.id.etSearchTerm);
		etSearchTerm.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				doSearchListView(s.toString());				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// The adapter gets its own list, seeded with every category, so filtering can remove
		// entries without touching the manager's list.
		this.allTemplateCategories	= templatesManager.getTemplateCategories();
		this.trimmedTemplateCategories	= new ArrayList<TemplateCategory>();
		this.trimmedTemplateCategories.addAll(allTemplateCategories);
		
		gvTemplateCategories = (GridView) flTemplateCategoriesContainer.findViewById(R.id.gvTemplateCategories);
		gvTemplateCategories.setNumColumns(3);
		gvTemplateCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(
					AdapterView<?> parent, View view, int position,
					long id) {
				// Positions index the filtered list, so the adapter resolves them rather than
				// allTemplateCategories.
				setSelectedTemplateCategory(templateCategoriesAdapter.getItem(position));				
			}
		});
		
		
		templateCategoriesAdapter = new TemplateCategoriesAdapter(getActivity(), trimmedTemplateCategories);
		gvTemplateCategories.setAdapter(templateCategoriesAdapter);
	}
	
	/**
	 * Refreshes the grid from the manager's current list, keeps the user's search text applied and
	 * returns to the categories view; always returns true.
	 */
	private boolean reloadTemplateCategoriesGridViewIfNecessary() {
		ArrayList<TemplateCategory> globalTemplateCategories	= TemplatesManager.getInstance(getActivity()).getTemplateCategories();
		
		// allTemplateCategories may be this same list, so it is pointed at the manager's list
		// instead of being cleared and refilled from itself; the adapter's copy is refiltered.
		allTemplateCategories = globalTemplateCategories;
		// Refilter copies from the new list into the adapter's own list, so the two never alias.
		doSearchListView(etSearchTerm.getText().toString());
		showTemplateCategoriesView();
		
		return true;
	}
	
	/**
	 * Case-insensitive substring filter on display names. For example, "Fun" becomes "fun" and
	 * keeps "Funny Cats" but drops "Love". An empty or null term restores every category. Both
	 * branches mutate the adapter's backing list in place and then notify it.
	 */
	private void doSearchListView(String searchTerm) {
		
		if (TextUtils.isEmpty(searchTerm)) {
			trimmedTemplateCategories.clear();
			trimmedTemplateCategories.addAll(allTemplateCategories);
			templateCategoriesAdapter.notifyDataSetChanged();
		} else {
			searchTerm	= searchTerm.toString().toLowerCase();
			
			trimmedTemplateCategories.clear();
			for (TemplateCategory templateCategory : allTemplateCategories) {
				if (templateCategory.getDisplayName().toLowerCase().contains(searchTerm)) {
					trimmedTemplateCategories.add(templateCategory);
				}
			}
			
			templateCategoriesAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Null is ignored. A downloaded category fills the templates grid and hides the download
	 * panel; otherwise the panel is shown over the items view. Either way the header shows the
	 * name and the items view replaces the categories grid.
	 */
	private void setSelectedTemplateCategory(TemplateCategory item) {
		if (item != null) {
			this.selectedTemplateCategory	= item;
			
			if (this.selectedTemplateCategory.isDownloaded()) {
				updateGridViewData();
				hideDownloadTemplateCategoryContainer();
			} else {
				showDownloadTemplateCategoryContainer();
			}
			
			
			this.tvHeaderDisplayName.setText(this.selectedTemplateCategory.getDisplayName());
			showTemplateItemsView();
		}
	}
	
	/**
	 * Finds the download panel and its four info rows; the button starts the chained download of
	 * the selected category. The panel starts hidden.
	 */
	private void initializeDownloadTemplateCategoryContainer() {
		llDownloadTemplateCategory = (FrameLayout) rootView.findViewById(R.id.llDownloadTemplateCategory);
		
		llClipartInfo	= llDownloadTemplateCategory.findViewById(R.id.llClipartInfo);
		llBackgroundFrameInfo	= llDownloadTemplateCategory.findViewById(R.id.llBackgroundFrameInfo);
		llTaggedImagesInfo	= llDownloadTemplateCategory.findViewById(R.id.llTaggedImagesInfo);
		llTemplateInfo	= llDownloadTemplateCategory.findViewById(R.id.llTemplateInfo);
		
		imgBackgroundCategoryThumbnail	= (ImageView) llDownloadTemplateCategory.findViewById(R.id.imgBackgroundCategoryThumbnail);
		
		
		llDownloadArchiveFileButton = llDownloadTemplateCategory.findViewById(R.id.llDownloadArchiveFileButton);
		llDownloadArchiveFileButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				downloadTemplateCategoryAndDependenciesAndExtract();
			}
		});
		
		hideDownloadTemplateCategoryContainer();
	}
	
	/**
	 * Does nothing when no dialog is showing, so calling it more than once is harmless;
	 * isDownloadingTemplate is cleared only when a dialog was actually dismissed.
	 */
	protected void dismissShowTemplateDownloadProgressFragment() {
		if (showTemplateDownloadProgressFragment != null) {
			showTemplateDownloadProgressFragment.dismiss();
			showTemplateDownloadProgressFragment	= null;
			
			isDownloadingTemplate	= false;
		}
	}
	
	/**
	 * The dialog reports when its view exists, and the given listener is then posted to the UI
	 * thread. Callers therefore start work that updates the dialog only from that callback.
	 */
	protected void showTemplateDownloadProgressFragment(final ShowTemplateDownloadProgressFragment.ShowTemplateDownloadProgressFragmentListener listener) {
		showTemplateDownloadProgressFragment	= ShowTemplateDownloadProgressFragment.newInstance(this.selectedTemplateCategory, new ShowTemplateDownloadProgressFragment.ShowTemplateDownloadProgressFragmentListener() {
			
			@Override
			public void onCreateViewComplete() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onCreateViewComplete();
					}
				});
			}
		});
		
		showTemplateDownloadProgressFragment.show(getFragmentManager(), "fragment_show_template_download_progress");
		isDownloadingTemplate	= true;
	}
	
	/**
	 * Acts only for a selected category that is not yet downloaded. The four stages run strictly
	 * in sequence, each started from the previous stage's success callback. Any error dismisses
	 * the dialog, shows a toast with the message and stops the chain, so later stages never run.
	 */
	protected void downloadTemplateCategoryAndDependenciesAndExtract() {
		if (this.selectedTemplateCategory != null && !this.selectedTemplateCategory.isDownloaded()) {
			
			showTemplateDownloadProgressFragment(new ShowTemplateDownloadProgressFragment.ShowTemplateDownloadProgressFragmentListener() {
				
				@Override
				public void onCreateViewComplete() {
					// Each stage first marks itself active in the dialog and, on success, marks
					// itself complete before the next stage starts.
					showTemplateDownloadProgressFragment.setAsDownloadingClipArt();
					downloadClipArtCategoryArchiveFromServerAndExtractIfRequired(new ClipArtCategory.DownloadAndExtractArchiveListener() {
						
						@Override
						public void onDownloadAndExtractArchiveProgress(int percent) {
							showTemplateDownloadProgressFragment.setClipArtDownloadingProgress(percent);
						}
						
						@Override
						public void onDownloadAndExtractArchiveSuccess() {
							showTemplateDownloadProgressFragment.setClipArtDownloadingAsComplete();
							showTemplateDownloadProgressFragment.setAsDownloadingBackgroundFrame();
							
							downloadBackgroundFrameCategoryArchiveFromServerAndExtractIfRequired(new BackgroundFrameCategory.DownloadAndExtractArchiveListener() {
								@Override
								public void onDownloadAndExtractArchiveProgress(int progress) {
									showTemplateDownloadProgressFragment.setBackgroundFrameDownloadingProgress(progress);
								}
								
								@Override
								public void onDownloadAndExtractArchiveSuccess() {
									showTemplateDownloadProgressFragment.setBackgroundFrameDownloadingAsComplete();
									showTemplateDownloadProgressFragment.setAsDownloadingTaggedImage();
									downloadTaggedImagesFromServerAndExtractIfRequired(new BackgroundFrameCategory.DownloadAndExtractArchiveListener() {
										
										@Override
										public void onDownloadAndExtractArchiveProgress(int progress) {
											showTemplateDownloadProgressFragment.setTaggedImageDownloadingProgress(progress);
										}
										
										@Override
										public void onDownloadAndExtractArchiveSuccess() {
											showTemplateDownloadProgressFragment.setTaggedImageDownloadingAsComplete();
											showTemplateDownloadProgressFragment.setAsDownloadingTemplate();
											
											downloadTemplateCategoryArchiveFromServerAndExtract(new TemplateCategory.DownloadAndExtractArchiveListener() {
												
												@Override
												public void onDownloadAndExtractArchiveProgress(int progress) {
													showTemplateDownloadProgressFragment.setTemplateDownloadingProgress(progress);
												}
												
												@Override
												public void onDownloadAndExtractArchiveSuccess() {
													// The adapter's cached tile keeps its old "not
													// downloaded" state, so it is updated directly here.
													templateCategoriesAdapter.setItemAsDownloaded(selectedTemplateCategory);
													// Reselecting fills the templates grid and hides the
													// download panel, as long as the category now
													// reports itself downloaded.
													setSelectedTemplateCategory(selectedTemplateCategory);
													
													showTemplateDownloadProgressFragment.setTemplateDownloadingAsComplete();
													
													dismissShowTemplateDownloadProgressFragment();
												}
												
												
												@Override
												public void onDownloadAndExtractArchiveError(String errorMessage) {
													dismissShowTemplateDownloadProgressFragment();
													FbbUtils.showShortToast(getActivity().getApplicationContext(), "Failed to download archive : " + errorMessage);
												}
											});
											
										}
										
										@Override
										public void onDownloadAndExtractArchiveError(String errorMessage) {
											dismissShowTemplateDownloadProgressFragment();
											FbbUtils.showShortToast(getActivity().getApplicationContext(), "Failed to download archive : " + errorMessage);
										}
									});
									
								}
								
								@Override
								public void onDownloadAndExtractArchiveError(String errorMessage) {
									dismissShowTemplateDownloadProgressFragment();
									FbbUtils.showShortToast(getActivity().getApplicationContext(), "Failed to download archive : " + errorMessage);
								}
							});
						}
						
						@Override
						public void onDownloadAndExtractArchiveError(String errorMessage) {
							dismissShowTemplateDownloadProgressFragment();
							FbbUtils.showShortToast(getActivity().getApplicationContext(), "Failed to download archive : " + errorMessage);
						}
					});
					
				}
			});
			
		}
	}
	
	/**
	 * Reports success at once, on the calling thread, when the frames are already on disk.
	 * Otherwise it stores the returned task in downloadFileAsyncTask, replacing any earlier one,
	 * and loads the frames from disk before passing success on. Progress and errors are forwarded
	 * unchanged.
	 */
	private void downloadBackgroundFrameCategoryArchiveFromServerAndExtractIfRequired(final BackgroundFrameCategory.DownloadAndExtractArchiveListener listener) {
		final BackgroundFrameCategory backgroundFrameCategory	= selectedTemplateCategory.getBackgroundFrameCategory();
		
		if (backgroundFrameCategory.isDownloaded()) {
			listener.onDownloadAndExtractArchiveSuccess();
		} else {
			downloadFileAsyncTask	= backgroundFrameCategory.downloadArchiveFromServerAndExtract(new BackgroundFrameCategory.DownloadAndExtractArchiveListener() {
				
				@Override
				public void onDownloadAndExtractArchiveProgress(int percent) {
					listener.onDownloadAndExtractArchiveProgress(percent);
				}
				
				@Override
				public void onDownloadAndExtractArchiveSuccess() {
					backgroundFrameCategory.loadBackgroundFramesFromDisk();
					listener.onDownloadAndExtractArchiveSuccess();
				}
				
				
				@Override
				public void onDownloadAndExtractArchiveError(String errorMessage) {
					log("onDownloadFailed : " + errorMessage);
					listener.onDownloadAndExtractArchiveError(errorMessage);
				}
			});
		}
	}
	
	/**
	 * Same pattern as the background-frame stage: immediate success when already downloaded,
	 * otherwise download, load clip arts from disk, then forward success.
	 */
	private void downloadClipArtCategoryArchiveFromServerAndExtractIfRequired(final ClipArtCategory.DownloadAndExtractArchiveListener listener) {
		final ClipArtCategory clipArtCategory	= selectedTemplateCategory.getClipArtCategory();
		
		if (clipArtCategory.isDownloaded()) {
			listener.onDownloadAndExtractArchiveSuccess();
		} else {
			downloadFileAsyncTask	= clipArtCategory.downloadArchiveFromServerAndExtract(new ClipArtCategory.DownloadAndExtractArchiveListener() {
				
				@Override
				public void onDownloadAndExtractArchiveProgress(int percent) {
					listener.onDownloadAndExtractArchiveProgress(percent);
				}
				
				@Override
				public void onDownloadAndExtractArchiveSuccess() {
					clipArtCategory.loadClipArtsFromDisk();
					listener.onDownloadAndExtractArchiveSuccess();
				}
				
				
				@Override
				public void onDownloadAndExtractArchiveError(String errorMessage) {
					log("onDownloadFailed : " + errorMessage);
					listener.onDownloadAndExtractArchiveError(errorMessage);
				}
			});
		}
	}
	
	/**
	 * Unlike the dependency stages this has no already-downloaded shortcut; the caller guarantees
	 * the category isn't downloaded. Templates are loaded from disk before success so
	 * updateGridViewData finds them.
	 */
	private void downloadTemplateCategoryArchiveFromServerAndExtract(final TemplateCategory.DownloadAndExtractArchiveListener listener) {
		downloadFileAsyncTask	= this.selectedTemplateCategory.downloadArchiveFromServerAndExtract(new TemplateCategory.DownloadAndExtractArchiveListener() {
			
			@Override
			public void onDownloadAndExtractArchiveProgress(int percent) {
				listener.onDownloadAndExtractArchiveProgress(percent);
			}
			
			@Override
			public void onDownloadAndExtractArchiveSuccess() {
				selectedTemplateCategory.loadTemplatesFromDisk();
				listener.onDownloadAndExtractArchiveSuccess();
			}
			
			
			@Override
			public void onDownloadAndExtractArchiveError(String errorMessage) {
				listener.onDownloadAndExtractArchiveError(errorMessage);
			}
		});
	}
	
	
	/**
	 * Fetches, in the background on the parallel executor, each tagged image whose original file
	 * is missing, skipping those that exist. The background step returns null on success or the
	 * exception's text. The first exception stops the loop, so images after it are not fetched in
	 * that run, and the text is sent to the listener's error callback.
	 */
	private void downloadTaggedImagesFromServerAndExtractIfRequired(final BackgroundFrameCategory.DownloadAndExtractArchiveListener listener) {		
		new AsyncTaskV2<String, Integer, String>() {
			@Override
			protected String doInBackground(String... params) {
				try {
					for (TaggedImage taggedImage : selectedTemplateCategory.getTaggedImages()) {
						if (taggedImage.getOriginalImageFile().exists()) {
							log("Skipping " + taggedImage.getUniqueId());
						} else {
							log("Downloading " + taggedImage.getUniqueId());
							taggedImage.getOriginalImageSync(getActivity().getApplicationContext());
						}
					}
					
					return null;
				} catch (Exception e) {
					e.printStackTrace();
					return e.toString();
				}
				
			}
			
			@Override
			protected Executor getPreferredExecutor() {
				return AsyncTaskV2.EXECUTORS.PARALLEL;
			};
			
			// Forwards the first progress value to the listener; doInBackground itself never
			// publishes progress.
			protected void onProgressUpdate(Integer... values) {
				listener.onDownloadAndExtractArchiveProgress(values[0]);
			};
			
			protected void onPostExecute(String result) {
				if (result == null) {
					listener.onDownloadAndExtractArchiveSuccess();
				} else {
					listener.onDownloadAndExtractArchiveError(result);
				}
			};
			
			@Override
			public void cancelAsyncTask(boolean mayInterruptIfRunning) {
			}
		}.executeOnPreferredExecutor(new String[0]);
	}
	
	@SuppressLint("WrongConstant")
	private void hideDownloadTemplateCategoryContainer() {
		llDownloadTemplateCategory.setVisibility(View.GONE);
	}
	
	@SuppressLint("WrongConstant")
	private void showDownloadTemplateCategoryContainer() {
		
		((TextView) llClipartInfo.findViewById(R.id.tvNumberOfItemsInArchiveFile)).setText(this.selectedTemplateCategory.getClipArtCategory().getNumberOfItems() + " ClipArts ");
		if (this.selectedTemplateCategory.getClipArtCategory().isDownloaded()) {
			((TextView) llClipartInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText("Already Downloaded");
		} else {
			((TextView) llClipartInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(this.selectedTemplateCategory.getClipArtCategory().getSizeOfArchiveFileInBytes()));
		}
		
		
		((TextView) llBackgroundFrameInfo.findViewById(R.id.tvNumberOfItemsInArchiveFile)).setText(this.selectedTemplateCategory.getBackgroundFrameCategory().getNumberOfItems() + " Frames ");
		if (this.selectedTemplateCategory.getBackgroundFrameCategory().isDownloaded()) {
			((TextView) llBackgroundFrameInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText("Already Downloaded");
		} else {
			((TextView) llBackgroundFrameInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(this.selectedTemplateCategory.getBackgroundFrameCategory().getSizeOfArchiveFileInBytes()));
		}
		
		
		ArrayList<TaggedImage> taggedImages	= this.selectedTemplateCategory.getTaggedImages();
		((TextView) llTaggedImagesInfo.findViewById(R.id.tvNumberOfItemsInArchiveFile)).setText(taggedImages.size() + " Images ");
		
		// Only tagged images not yet downloaded are counted and summed. For example, with three
		// images of which one 2048-byte image is missing, the row shows the formatted size of 2048
		// bytes.
		int numOfTaggedImagesToDownload			= 0;
		long totalSizeOfTaggedImagesToDownload	= 0;
		{
			for (TaggedImage taggedImage : taggedImages) {
				if (!taggedImage.isDownloaded()) {
					numOfTaggedImagesToDownload++;
					totalSizeOfTaggedImagesToDownload += taggedImage.getFileSizeInBytes();
				}
			}
		}
		
		
		
		log("to Download tagged : " + numOfTaggedImagesToDownload + ", " + totalSizeOfTaggedImagesToDownload);
		// The label depends on the summed size, not the count, so missing images that report zero
		// bytes still read as "Already Downloaded".
		if (totalSizeOfTaggedImagesToDownload == 0) {
			((TextView) llTaggedImagesInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText("Already Downloaded");
		} else {
			((TextView) llTaggedImagesInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(totalSizeOfTaggedImagesToDownload));
		}
		
		
		((TextView) llTemplateInfo.findViewById(R.id.tvNumberOfItemsInArchiveFile)).setText(this.selectedTemplateCategory.getNumberOfItems() + " Templates ");
		((TextView) llTemplateInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(this.selectedTemplateCategory.getSizeOfArchiveFileInBytes()));
		
		
		// Decodes the thumbnail synchronously on this thread when its file exists; otherwise shows
		// the error drawable.
		if (this.selectedTemplateCategory.getThumbnailImageFile().exists()) {
			imgBackgroundCategoryThumbnail.setImageBitmap(this.selectedTemplateCategory.getThumbnailSync(getActivity()));
		} else {
			imgBackgroundCategoryThumbnail.setImageResource(R.drawable.ic_error);
		}
		
		llDownloadTemplateCategory.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Replaces the grid's contents with the selected category's templates in place, keeping the
	 * adapter bound to the same list.
	 */
	private void updateGridViewData() {
		templatesToShowInGridView.clear();
		templatesToShowInGridView.addAll(this.selectedTemplateCategory.getTemplates());
			
		templatesAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Creates the backing list before the adapter so they share it. Exceptions thrown while
	 * selecting a template are logged and printed, not propagated.
	 */
	private void initializeTemplatesGridView() {
		templatesToShowInGridView					= new ArrayList<Template>();
		gvTemplates = (GridView) rootView.findViewById(R.id.gvTemplates);
		gvTemplates.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(
					AdapterView<?> a, View v, int position,
					long id) {
				
				
				try {
					setSelectedTemplate(templatesAdapter.getItem(position));
				} catch (Exception e) {
					log("Error in going to setSelectedTemplate : " + e);
					e.printStackTrace();
				}
			}
		});
		
		
		templatesAdapter = new TemplatesAdapter(getActivity(), templatesToShowInGridView);
		gvTemplates.setAdapter(templatesAdapter);
	}
	
	@SuppressLint("WrongConstant")
	public void showTemplateCategoriesView() {
		this.etSearchTerm.setVisibility(View.VISIBLE);
		this.tvHeaderDisplayName.setVisibility(View.GONE);
		
		flTemplateItemsContainer.setVisibility(View.GONE);
		flTemplateCategoriesContainer.setVisibility(View.VISIBLE);
	}

	@SuppressLint("WrongConstant")
	public void showTemplateItemsView() {
		flTemplateItemsContainer.setTranslationX(0.0F);
		this.etSearchTerm.setVisibility(View.GONE);
		this.tvHeaderDisplayName.setVisibility(View.VISIBLE);
		
		
		flTemplateItemsContainer.setVisibility(View.VISIBLE);
		flTemplateCategoriesContainer.setVisibility(View.GONE);
		
		// Hides the soft keyboard the search field may have opened; any failure here is printed
		// and ignored.
		try {
			InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(etSearchTerm.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	protected void initializeButtons() {
		imgBackButton = rootView.findViewById(R.id.imgBackButton);
		imgBackButton.setClickable(true);
		imgBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBackPressed();
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
			imgLocalZoomablePreviewCustomIconPhotoViewAttacher.cleanup();
			imgLocalZoomablePreviewCustomIconPhotoViewAttacher	= null;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		log("On Pause Called : " + this.selectedTemplate);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		log("On Resume Called : " + this.selectedTemplate);
		
	}
	
	
	/**
	 * Callers must pass a non-null template, since the preview reads its thumbnail file
	 * immediately.
	 */
	private void setSelectedTemplate(Template selectedTemplate) {
		this.selectedTemplate	= selectedTemplate;
		showOnItemSelectedWindow();
	}
	
	@SuppressLint("WrongConstant")
	public void showOnItemSelectedWindow() {
		if (!isConfirmImageDialogInitialized) {
			initializeConfirmImageDialog();
			isConfirmImageDialogInitialized = true;
		}
		
		
		setUpLocalZoomableImageView(selectedTemplate.getThumbnailFile());
		llConfirmImageContainer.setVisibility(View.VISIBLE);
	}
	
	@SuppressLint("WrongConstant")
	@Override
	public boolean handleBackPressed() {
		if (selectedTemplate != null) {
			hideOnItemSelectedWindow();
			return true;
		} else {
			
			if (flTemplateCategoriesContainer.getVisibility() == View.VISIBLE) {
				return false;
			} else {
				showTemplateCategoriesView();
				return true;
			}
			
		}
	}
	
	/**
	 * Must run after initializeVariables, which found llConfirmImageContainer.
	 */
	private void initializeConfirmImageDialog() {
		btnConfirm				= llConfirmImageContainer.findViewById(R.id.llConfirmImageButton);
		
		localPreviewPanel							= rootView.findViewById(R.id.localPreviewPanel);
		imgLocalZoomablePreviewCustomIcon 			= (ImageView) localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);
		
		
		llConfirmImageContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// A finger lifted anywhere on the panel closes the preview. Returning false leaves
				// the event unconsumed, so child views such as the confirm button still receive
				// it.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					hideOnItemSelectedWindow();
				}
				return false;
			}
		});
		
		
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				returnSelectedItemToCaller();
			}
		});
	}
	
	@SuppressLint("WrongConstant")
	public void hideOnItemSelectedWindow() {
		
		
		// Clearing the selection is also what makes the preview's pending thumbnail load discard
		// its result.
		selectedTemplate = null;
		llConfirmImageContainer.setVisibility(View.GONE);
	}
	
	@SuppressWarnings("unchecked")
	private void setUpLocalZoomableImageView(File imageFileToSet) {
		imgLocalZoomablePreviewCustomIcon.setImageBitmap(null);
		
		if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
			imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
		} else {
			imgLocalZoomablePreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);
		}
		
		new FileIconLoader(getActivity(), imageFileToSet, new FileIconLoader.OnFileIconLoaderListener() {
			@Override
			public void onFileIconLoadingError() {
				if (selectedTemplate != null && !isActivityFinished()) {
					imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
				}
			}
			
			@Override
			public void onFileIconLoadingComplete(Bitmap bitmap) {
				// Loads finish out of order, so a result is applied only if that same template is
				// still selected and the activity is alive. This keeps a slow earlier load from
				// replacing a newer preview.
				if (selectedTemplate != null && imageFileToSet.equals(selectedTemplate.getThumbnailFile()) && !isActivityFinished()) {
					imgLocalZoomablePreviewCustomIcon.setImageBitmap(bitmap);
					imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
				}
			};
		}, true, FileIconLoader.THUMBNAIL_SIZE.GOOD).executeOnPreferredExecutor(new String[]{});
	}
	
	
	
	@SuppressLint("WrongConstant")
	private void returnSelectedItemToCaller() {
		// The selection is not cleared here, so the listener receives the template that was being
		// previewed.
		llConfirmImageContainer.setVisibility(View.GONE);
		
		this.parentListener.onTemplateSelected(selectedTemplate);
	}
	
	/**
	 * Grid adapter over the fragment's shared template list; counts and items come straight from
	 * that list, not from ArrayAdapter's own storage.
	 */
	static class TemplatesAdapter extends ArrayAdapter<Template> {
		HashMap<String, View> viewsCache	= new HashMap<String, View>();
		Context context;
		ArrayList<Template> items;
		LayoutInflater layoutInflater;
		
		
		public TemplatesAdapter(Context context, ArrayList<Template> items) {
			super(context, 0);
			this.context = context;
			this.items = items;
			
			this.layoutInflater = LayoutInflater.from(this.context);
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Template getItem(final int position) {
			return items.get(position);
		}

		/**
		 * Returns a cached row when one exists for the thumbnail's absolute path. Otherwise it
		 * inflates a new row (convertView is not reused) and sets its image when the async
		 * thumbnail load completes; a load error leaves the image empty.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Template item	= getItem(position);
			
			final File imageFile	= item.getThumbnailFile();
			if (viewsCache.containsKey(imageFile.getAbsolutePath())) {
				return viewsCache.get(imageFile.getAbsolutePath());
			}
			
			final View viewToReturn = layoutInflater.inflate(R.layout.item_ll_template, parent, false);
			
			item.getThumbnailAsync(context, FileIconLoader.THUMBNAIL_SIZE.DEFAULT, new FileIconLoader.OnFileIconLoaderListener() {
				@Override
				public void onFileIconLoadingError() {
				}
				
				@Override
				public void onFileIconLoadingComplete(Bitmap bitmap) {
					((ImageView)viewToReturn.findViewById(R.id.imageView)).setImageBitmap(bitmap);
				}
			});

			return viewToReturn;
		}

		/**
		 * Every row reports id 0, so item ids cannot tell rows apart.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}
	}
	
	/**
	 * Grid adapter over the fragment's filtered category list, caching one inflated tile per
	 * display name for the adapter's lifetime.
	 */
	static class TemplateCategoriesAdapter extends ArrayAdapter<TemplateCategory> {
		HashMap<String, View> viewsCache	= new HashMap<String, View>();
		Context context;
		ArrayList<TemplateCategory> items;
		LayoutInflater layoutInflater;
		
		
		public TemplateCategoriesAdapter(Context context, ArrayList<TemplateCategory> items) {
			super(context, 0);
			this.context = context;
			this.items = items;
			
			this.layoutInflater = LayoutInflater.from(this.context);
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public TemplateCategory getItem(final int position) {
			return items.get(position);
		}

		/**
		 * A cached tile is returned as built, so its download state and size text are fixed when
		 * first created. Categories sharing a display name share one tile. New tiles hide the
		 * not-downloaded badge for downloaded categories; otherwise they show the archive size
		 * including dependencies. The icon fills in asynchronously.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final TemplateCategory item	= getItem(position);
			
			if (viewsCache.containsKey(item.getDisplayName())) {
				return viewsCache.get(item.getDisplayName());
			}
			
			final View viewToReturn = layoutInflater.inflate(R.layout.item_ll_template_category, parent, false);
			((TextView)viewToReturn.findViewById(R.id.tvDisplayName)).setText(item.getDisplayName());
			((TextView)viewToReturn.findViewById(R.id.tvNumberOfItems)).setText(item.getNumberOfItems() + " Items");
			
			if (item.isDownloaded()) {
				viewToReturn.findViewById(R.id.llNotYetDownloaded).setVisibility(View.GONE);
			} else {
				viewToReturn.findViewById(R.id.llNotYetDownloaded).setVisibility(View.VISIBLE);
				((TextView)viewToReturn.findViewById(R.id.tvSizeOfArchiveFile)).setText(
						FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(item.getSizeOfArchiveFilePlusDependenciesInBytes()));
			}
			
			viewsCache.put(item.getDisplayName(), viewToReturn);
			
			item.getThumbnailAsync(context, new FileIconLoader.OnFileIconLoaderListener() {
				
				@Override
				public void onFileIconLoadingError() {}
				
				@Override
				public void onFileIconLoadingComplete(Bitmap bitmap) {
					((ImageView)viewToReturn.findViewById(R.id.imgIcon)).setImageBitmap(bitmap);
				}
			});
			
			return viewToReturn;
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		
		/**
		 * Updates the cached tile after a download, because getView returns cached tiles without
		 * rechecking isDownloaded. A category with no tile built yet needs nothing here, since its
		 * tile is built with the current state.
		 */
		public void setItemAsDownloaded(TemplateCategory item) {
			if (viewsCache.containsKey(item.getDisplayName())) {
				((View)viewsCache.get(item.getDisplayName()).findViewById(R.id.llNotYetDownloaded)).setVisibility(View.GONE);
			}
		}

		/**
		 * Every category reports id 0, as in TemplatesAdapter.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}
	}
}
