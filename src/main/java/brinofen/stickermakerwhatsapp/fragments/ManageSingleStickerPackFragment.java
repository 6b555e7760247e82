/*
 * Shows one sticker pack for editing: its name, publisher, "Add To WhatsApp" state and a
 * reorderable grid of its stickers, with each user action handed to the parent through
 * ManageSingleStickerPackFragmentListener. newInstance must supply the pack and the listener
 * before onCreateView runs initialize(), which wires the views and then reports load completion to
 * the parent. Deleting, copying or converting a sticker ends in
 * updateStickerManagerContentsAndReload, which saves the pack's contents file through the parent's
 * StickerPacksManager and then reloads the pack by stickerPackIdentifier into the shared
 * stickersToShowInRecyclerView list. WebP conversion either runs on the device or goes through an
 * upload and download, behind a progress dialog on the hosting activity, with a retry dialog
 * offered on failure.
 */
package brinofen.stickermakerwhatsapp.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.activities.MainActivity;
import brinofen.stickermakerwhatsapp.adapters.StickerPackItemsRecyclerAdapter;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbAppCompatActivity;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbFragment;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.widgets.recyclerview.FbbRecyclerView;
import brinofen.stickermakerwhatsapp.controllers.StickerPacksManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.ExportedEditorImagesManager;
import brinofen.stickermakerwhatsapp.image_editor.models.ExportedEditorImage;
import brinofen.stickermakerwhatsapp.overseas.Sticker;
import brinofen.stickermakerwhatsapp.overseas.StickerPack;
import brinofen.stickermakerwhatsapp.presenters.SimpleShareMenuFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment that edits a single sticker pack; it is built only through newInstance, because that is
 * where the listener and pack it depends on are set.
 */
public class ManageSingleStickerPackFragment extends FbbFragment {


    //region Variables

    ManageSingleStickerPackFragmentListener parentListener;

    TextView tvStickerPackDisplayName;

    TextView tvStickerPackPublisherName;

    TextView tvStickerPackAlreadyAddedToWhatsApp;

    Spinner spStickerPackIcon;

    View btnEditStickerPackDisplayName;

    View btnEditStickerPackPublisherName;

    FbbRecyclerView rvStickerPackItems;

    StickerPackItemsRecyclerAdapter stickerPackItemsRecyclerAdapter;

    /**
     * Id of the displayed pack, used to fetch the pack again after each save and to find the
     * pack's exported editor images.
     */
    int stickerPackIdentifier;

    /**
     * Current in-memory pack; reloadCurrentViewsDueToStickerPackUpdate replaces it with the copy
     * that the StickerPacksManager returns.
     */
    StickerPack selectedStickerPack;

    View btnCreateNewSticker;

    /**
     * Separate list filled from the pack's stickers and handed to the adapter; dragging reorders
     * this list, and reloads clear and refill it in place.
     */
    List<Sticker> stickersToShowInRecyclerView;

    View btnAddStickerPackToWhatsApp;

    /**
     * Assigned after the adapter is created, which works because the adapter's doStartDrag
     * callback reads this field only when a drag actually begins.
     */
    ItemTouchHelper rvAnimationOrderItemTouchHelper;

    //endregion


    //region Static Methods

    public static ManageSingleStickerPackFragment newInstance(StickerPack stickerPack, ManageSingleStickerPackFragmentListener parentListener) {

        // The pack, its id and the listener are held in plain fields rather than an arguments
        // Bundle, and onCreateView reads them from there.
        final ManageSingleStickerPackFragment manageSingleStickerPackFragment = new ManageSingleStickerPackFragment();
        manageSingleStickerPackFragment.stickerPackIdentifier = stickerPack.getId();
        manageSingleStickerPackFragment.parentListener = parentListener;
        manageSingleStickerPackFragment.selectedStickerPack = stickerPack;
        return manageSingleStickerPackFragment;

    }

    //endregion


    //region Life Cycle

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view must be inflated before initialize(), since every initializer looks up its
        // views with rootView.findViewById.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater layoutInflater, ViewGroup container) {
        rootView = layoutInflater.inflate(R.layout.fragment_manage_single_sticker_pack, container, false);
        return rootView;
    }

    @Override
    protected void initializeVariables() {

    }

    @Override
    protected void initialize() {
        // The initializers run in this order so that each view and the adapter exist before the
        // parent is told loading is complete.
        initializeVariables();
        initializeTextViews();
        initializeSpinners();
        initializeButtons();
        initializeRecyclerViews();
        // Runs last, so any method the parent calls on the fragment it receives here finds the
        // views, the adapter and the touch helper already set up.
        parentListener.onManageSingleStickerPackLoadComplete(this);
    }

    @Override
    protected void initializeTextViews() {
        tvStickerPackDisplayName = (TextView) rootView.findViewById(R.id.tvStickerPackDisplayName);
        tvStickerPackDisplayName.setText(getStickerPackDisplayName());
        tvStickerPackPublisherName = (TextView) rootView.findViewById(R.id.tvStickerPackPublisherName);
        tvStickerPackPublisherName.setText(getStickerPackPublisherName());
        // This label has no text set here; its visibility, together with the add button's, is
        // switched only by updateAddToWhatsAppButtonArea.
        tvStickerPackAlreadyAddedToWhatsApp = (TextView) rootView.findViewById(R.id.tvStickerPackAlreadyAddedToWhatsApp);
    }

    @Override
    protected void initializeSpinners() {
        spStickerPackIcon = (Spinner) rootView.findViewById(R.id.spStickerPackIcon);
        spStickerPackIcon.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A change of selection is only logged; the chosen icon is not written to the pack
                // anywhere in this fragment.
                log("Icon to use changed : " + spStickerPackIcon);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    protected void initializeButtons() {
        btnEditStickerPackDisplayName = rootView.findViewById(R.id.btnEditStickerPackDisplayName);
        btnEditStickerPackDisplayName.setClickable(true);
        btnEditStickerPackDisplayName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Name edits are carried out by the parent, which passes the new value back
                // through updateStickerPackDisplayName or updateStickerPackPublisherName.
                parentListener.onEditStickerPackDisplayNameClicked(selectedStickerPack);
            }
        });

        btnEditStickerPackPublisherName = rootView.findViewById(R.id.btnEditStickerPackPublisherName);
        btnEditStickerPackPublisherName.setClickable(true);
        btnEditStickerPackPublisherName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentListener.onEditStickerPackPublishedNameClicked(selectedStickerPack);
            }
        });

        btnCreateNewSticker = rootView.findViewById(R.id.btnCreateNewSticker);
        btnCreateNewSticker.setClickable(true);
        btnCreateNewSticker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The interstitial is requested before the limit check, so it is shown even when
                // the pack is already full.
                MainActivity.showAdmobInterstitial();

                // A pack holding 30 or more stickers gets a toast instead of the editor; at 29 the
                // click goes ahead.
                if (selectedStickerPack.getStickers().size() >= 30) {
                    FbbUtils.showLongToast(getActivity(), "Max 30 stickers are allowed per pack. Please delete some stickers to create new sticker.");
                    return;
                }


                // The button is dimmed and made unclickable so that repeated taps cannot open the
                // editor more than once.
                btnCreateNewSticker.setAlpha(0.5F);
                btnCreateNewSticker.setClickable(false);
                // post() runs the callback on a later pass of the UI message loop, which lets the
                // dimmed state be drawn before the parent handles the click.
                btnCreateNewSticker.post(new Runnable() {
                    @Override
                    public void run() {
                        parentListener.onCreateNewStickerClicked(selectedStickerPack);

                        // The button is enabled again 300 ms after the parent callback returns, so
                        // any tap in that window is ignored.
                        btnCreateNewSticker.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                btnCreateNewSticker.setAlpha(1.0F);
                                btnCreateNewSticker.setClickable(true);
                            }
                        }, 300L);
                    }
                });

            }
        });

        btnAddStickerPackToWhatsApp = rootView.findViewById(R.id.btnAddStickerPackToWhatsApp);
        btnAddStickerPackToWhatsApp.setClickable(true);
        btnAddStickerPackToWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentListener.onAddToWhatsAppClicked(selectedStickerPack);
            }
        });

        //Reinit the Add To WhatsApp Button
        try {
            // Inside the try, the button is treated as a ViewGroup whose first child is a
            // TextView; if the cast or the lookup fails, the exception is printed and the layout's
            // own text is kept.
            final String strButtonText = StickerPacksManager.getAddToWhatsAppButtonText(getContext());
            final ViewGroup btnAddStickerPackToWhatsAppViewGroup = (ViewGroup) btnAddStickerPackToWhatsApp;
            final TextView tvButtonText = (TextView) btnAddStickerPackToWhatsAppViewGroup.getChildAt(0);
            tvButtonText.setText(strButtonText);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void initializeRecyclerViews() {
        // Copies the pack's stickers into a new list, so reordering the grid changes only this
        // list and not the pack's own sticker list.
        stickersToShowInRecyclerView = new ArrayList<>();
        stickersToShowInRecyclerView.addAll(selectedStickerPack.getStickers());
        rvStickerPackItems = (FbbRecyclerView) rootView.findViewById(R.id.rvStickerPackItems);
        rvStickerPackItems.setHasFixedSize(true);
        // Column count is the screen width divided by 100 dp in pixels, rounded down; for example,
        // 1080 pixels with 100 dp equal to 300 pixels gives 3 columns.
        final int intNumberOfColumns = (int) Math.floor(FbbApplication.getDeviceScreenInfo().widthPixels / FbbUtils.convertDpToPixels(getActivity(), 100.0F));
        rvStickerPackItems.setLayoutManager(new GridLayoutManager(getActivity(), intNumberOfColumns));
        // Cells are sized at 100, matching the 100 dp used for the column count; the adapter
        // reports taps on a sticker and requests to start a drag back through this listener.
        stickerPackItemsRecyclerAdapter = new StickerPackItemsRecyclerAdapter(getActivity(), stickersToShowInRecyclerView, rvStickerPackItems, 100, new StickerPackItemsRecyclerAdapter.StickerPackItemsRecyclerAdapterListener() {

            @Override
            public void onStickerSelected(Sticker selectedSticker, StickerPackItemsRecyclerAdapter.StickerPackItemViewHolder viewHolder) {
                log("onStickerSelected : " + selectedSticker);
                showContextMenuForItem(selectedSticker, viewHolder);
            }

            @Override
            public void doStartDrag(Sticker selectedSticker, RecyclerView.ViewHolder viewHolder) {
                log("doStartDrag : " + selectedSticker);
                // Drags start only from here, because long-press dragging is turned off in the
                // callback below.
                rvAnimationOrderItemTouchHelper.startDrag(viewHolder);
            }
        });
        rvStickerPackItems.setAdapter(stickerPackItemsRecyclerAdapter);

        //Add ItemTouchHelper to it
        rvAnimationOrderItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {


                // Rows may only be dragged up or down, and the 0 passed for swipe directions turns
                // swiping off.
                final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                return makeMovementFlags(dragFlags, 0);

            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                log("onMove");
                // The backing list is swapped first so that it agrees with the item move the
                // adapter is notified of next; each call moves an item by one position.
                Collections.swap(stickersToShowInRecyclerView, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                stickerPackItemsRecyclerAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                // Returning true tells ItemTouchHelper the move was accepted, so it keeps sending
                // further moves while the drag goes on.
                return true;
            }

            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                log("Moved");
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                log("Swiped");
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                // Both swiping and long-press dragging are disabled, so a drag can begin only from
                // startDrag in doStartDrag.
                return false;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }
        });
        // Attaching connects the callback to the grid's touch events; without it startDrag has no
        // effect on the grid.
        rvAnimationOrderItemTouchHelper.attachToRecyclerView(rvStickerPackItems);

    }

    protected void reloadCurrentViewsDueToStickerPackUpdate() {

        // Fetches the pack from the manager by id, so the view picks up whatever the manager now
        // holds and not the edited in-memory copy.
        selectedStickerPack = parentListener.getStickerPacksManager().getStickerPack(stickerPackIdentifier);

        // The list object the adapter was given is cleared and refilled in place, and
        // notifyDataSetChanged then redraws every cell.
        stickersToShowInRecyclerView.clear();
        stickersToShowInRecyclerView.addAll(selectedStickerPack.getStickers());

        stickerPackItemsRecyclerAdapter.notifyDataSetChanged();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    //endregion


    //region Methods


    public int getStickerPackId() {
        return stickerPackIdentifier;
    }

    public String getStickerPackDisplayName() {
        return selectedStickerPack.getName();
    }

    public String getStickerPackPublisherName() {
        return selectedStickerPack.getPublisher();
    }

    public void setStickerPackAsWhitelisted(boolean isWhitelistedWhenNewValue) {
        // Sets the flag in the in-memory pack only and then updates the add button area; nothing
        // is saved here.
        log("setStickerPackAsWhitelisted : " + selectedStickerPack.toFriendlyString());
        selectedStickerPack.setIsWhitelisted(isWhitelistedWhenNewValue);
        updateAddToWhatsAppButtonArea();
    }

    public void updateAddToWhatsAppButtonArea() {
        // Exactly one of the two views is visible: the "already added" label when the pack is
        // whitelisted, the add button otherwise.
        if (selectedStickerPack.getIsWhitelisted()) {
            tvStickerPackAlreadyAddedToWhatsApp.setVisibility(View.VISIBLE);
            btnAddStickerPackToWhatsApp.setVisibility(View.GONE);
        } else {
            tvStickerPackAlreadyAddedToWhatsApp.setVisibility(View.GONE);
            btnAddStickerPackToWhatsApp.setVisibility(View.VISIBLE);
        }
    }

    private void showContextMenuForItem(final Sticker selectedSticker, StickerPackItemsRecyclerAdapter.StickerPackItemViewHolder viewHolder) {

        // The popup is anchored to the context-menu icon of the tapped cell.
        final PopupMenu popup = new PopupMenu(getActivity(), viewHolder.imgStickerPackItemContextMenu);
        final Menu menu = popup.getMenu();

        // Deleting is only offered while the pack has at least 4 stickers
        if (selectedStickerPack.getStickers().size() >= 4) {
            // With 4 or more stickers the menu includes Delete; with 3 or fewer the menu without
            // Delete is inflated, so a pack can never be brought below 3 stickers from here.
            popup.getMenuInflater().inflate(R.menu.menu_item_single_sticker_item, menu);
        } else {
            popup.getMenuInflater().inflate(R.menu.menu_item_single_sticker_item_without_delete, menu);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {

                // The chosen action runs 100 ms later on the thread that created the Handler, and
                // the listener returns true at once to consume the click; menu ids that match no
                // case do nothing.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Edit and Copy are passed to the parent, while Share, Delete and Send As
                        // Sticker are handled inside this fragment.
                        switch (item.getItemId()) {
                            case R.id.menuItemSingleSticker_Edit:
                                parentListener.onEditStickerClicked(selectedStickerPack, selectedSticker);
                                break;
                            case R.id.menuItemSingleSticker_Copy:
                                parentListener.onCopyStickerClicked(selectedStickerPack, selectedSticker);
                                break;
                            case R.id.menuItemSingleSticker_Share:
                                doShareSingleStickerImage(getActivity(), selectedSticker);
                                break;
                            case R.id.menuItemSingleSticker_Delete:
                                verifyWithUserAndDeleteSticker(selectedSticker);
                                break;
                            case R.id.menuItemSingleSticker_SendAsSticker:
                                doSendAsStickerInWhatsAppDialog(getActivity());
                                break;
                        }

                    }
                }, 100L);


                return true;
            }
        });

        popup.show();

    }

    private static void doShareSingleStickerImage(final Activity activity, final Sticker selectedSticker) {

        // The sheet is built from an empty menu, which SimpleShareMenuFactory fills below, and the
        // click listener then maps a menu item id back to its share entry.
        final BottomSheet bottomSheet = new BottomSheet.Builder(activity)
                .sheet(R.menu.empty_menu)
                .listener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        // With a null sticker, or an id that matches no share entry, the click is
                        // consumed and nothing is shared.
                        if (selectedSticker != null) {
                            FbbUtils.log("onMenuItemClick : " + menuItem.getItemId() + ",," + menuItem.getTitle() + " --- " + selectedSticker);
                            // Both share paths send the sticker's exported editor image file, not
                            // its WebP file, together with the share message from
                            // SimpleShareMenuFactory.
                            final SimpleShareMenuFactory.ShareMenuEntry shareMenuEntry = SimpleShareMenuFactory.getShareMenuEntry(menuItem.getItemId());
                            if (shareMenuEntry != null) {
                                final String strShareMessage = "" + SimpleShareMenuFactory.getShareMessageToAppend(FbbApplication.getSharedApplicationContext());
                                // Entries flagged isHandledWithinWhatsTools go through
                                // handleShareClickForImage; all others call shareImage directly.
                                if (shareMenuEntry.isHandledWithinWhatsTools) {
                                    shareMenuEntry.handleShareClickForImage(activity, selectedSticker.getExportedEditorImageFile().getAbsolutePath(), strShareMessage, true);
                                } else {
                                    shareMenuEntry.shareImage(activity, selectedSticker.getExportedEditorImageFile().getAbsolutePath(), strShareMessage, true);
                                }
                            }
                        }

                        return true;
                    }
                })
                .title("Share")
                .build();

        // The menu entries have to be added before show() so that the sheet opens with the share
        // targets listed.
        SimpleShareMenuFactory.populateMenuObject(activity, bottomSheet.getMenu());

        bottomSheet.show();

    }


    public void verifyWithUserAndDeleteSticker(final Sticker selectedSticker) {
        // Deletion happens only after the user confirms with Delete; Cancel only logs.
        FbbUtils.createSimpleAlertDialog(getActivity(), "Delete Sticker", "Are you sure you want to delete the selected sticker.", false, "Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doDeleteStickerAndUpdateContentsFile(selectedSticker);
            }
        }, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                log("Cancel clicked : delete image here or do some other logic");
            }
        }).show();
    }

    public void doDeleteStickerAndUpdateContentsFile(final Sticker selectedSticker) {

        // The sticker's item id is used as the key to find its exported editor image in the shared
        // manager instance.
        final ExportedEditorImagesManager exportedEditorImagesManager = ExportedEditorImagesManager.getInstance(getActivity());
        final ExportedEditorImage selectedExportedEditorImage = exportedEditorImagesManager.getExportedEditorImageFromId(selectedSticker.getItemId());
        if (selectedExportedEditorImage == null) {
            // No exported editor image is known for this sticker, so only its webp file is removed
            selectedSticker.getWebpImageFile().delete();
            updateStickerManagerContentsAndReload(true);
            return;
        }
        // Deletion runs asynchronously, and the pack is saved and reloaded only in the success
        // callback.
        exportedEditorImagesManager.deleteSingleExportedEditorImageAsync(selectedExportedEditorImage, new ExportedEditorImagesManager.DeleteSingleExportedEditorImageListener() {
            @Override
            public void onExportedEditorImageDeleteSuccessful() {
                log("onExportedEditorImageDeleteSuccessful : " + selectedSticker.getWebpImageFile().getAbsolutePath());
                updateStickerManagerContentsAndReload(true);
            }

            @Override
            public void onExportedEditorImageDeleteError() {
                // On failure only a log line is written; the pack is not saved and the grid still
                // shows the sticker.
                log("onExportedEditorImageDeleteError : ");
            }
        });

    }

    public boolean updateStickerPackPublisherName(String strNewStickerPackPublisherName) {
        // The in-memory pack takes the new value before saving, and keeps it even if saving
        // throws.
        selectedStickerPack.setPublisher(strNewStickerPackPublisherName);
        // The label is updated only when the save succeeds; after an exception the method returns
        // false and the label keeps showing the old name.
        try {
            parentListener.getStickerPacksManager().updateContentsJsonFileWithNewPublisherNameOfStickerPack(selectedStickerPack);
            tvStickerPackPublisherName.setText(strNewStickerPackPublisherName);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean updateStickerPackDisplayName(String strNewStickerPackDisplayName) {
        // Same order as the publisher update: set in memory, save the contents file, and update
        // the label only if the save did not throw.
        selectedStickerPack.setName(strNewStickerPackDisplayName);
        try {
            parentListener.getStickerPacksManager().updateContentsJsonFileWithNewDisplayNameOfStickerPack(selectedStickerPack);
            tvStickerPackDisplayName.setText(strNewStickerPackDisplayName);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void handleNewStickerCopiedToStickerPack(Sticker newlyCreatedCloneSticker) {
        // The copied sticker is not used here; saving and reloading the pack is enough to show it
        // in the grid.
        updateStickerManagerContentsAndReload(true);
    }

    private static void doSendAsStickerInWhatsAppDialog(final Activity activity) {

        //Show dialog to guide the user
        final AlertDialog.Builder builder = FbbUtils.createSimpleAlertDialog(activity, "Send As Sticker", "Inside your WhatsApp chat, click on this icon to see all stickers. This feature is now available for latest WhatsApp version only.\n\nMake sure to click 'Add To WhatsApp' button one time before sending\n", true, "Open WhatsApp", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FbbUtils.openWhatsAppApplication(activity);
            }
        }, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // The image is set as the dialog's custom view, so it appears below the guidance message.
        ImageView imageView = new ImageView(activity);
        imageView.setImageResource(R.drawable.img_whats_app_sticker_area);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        builder.setView(imageView);
        builder.show();
    }

    //endregion


    //region Updating WebP Related Method

    public void onNewExportedEditorImageCreated(final ExportedEditorImage exportedEditorImage) {
        // Used for a single newly exported image; on success the pack is saved and reloaded, and
        // on failure a retry dialog is shown.
        log("onNewExportedEditorImageCreated : " + exportedEditorImage);
        doConvertStickerToWebpAndDownload(exportedEditorImage, new DoConvertStickerToWebpAndDownloadListener() {
            @Override
            public void onDoConvertStickerToWebpAndDownloadSuccess() {
                log("onDoConvertStickerToWebpAndDownloadSuccess");
                updateStickerManagerContentsAndReload(true);
            }

            @Override
            public void onDoConvertStickerToWebpAndDownloadFailed(String strErrorDetail) {
                log("onDoConvertStickerToWebpAndDownloadFailed : " + strErrorDetail);
                // Retry in that dialog calls onNewExportedEditorImageCreated again, so this can
                // repeat until the conversion succeeds or the user cancels.
                verifyWithUserAndRetryWebpConversion(exportedEditorImage, strErrorDetail);
            }
        });
    }

    public void verifyWithUserAndRetryWebpConversion(final ExportedEditorImage exportedEditorImage, final String strErrorDetail) {
        // TextUtils.isEmpty is true for both null and "", so the detail line is added only when
        // there is real error text.
        String strBaseMessage = "Failed to convert image to webp. Please try again.";
        if (!TextUtils.isEmpty(strErrorDetail)) {
            strBaseMessage += "\n" + strErrorDetail;
        }
        FbbUtils.createSimpleAlertDialog(getActivity(), "Failed to Create WebP Image", strBaseMessage, false, "Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Starts the full conversion again for the same image, showing the progress dialog
                // anew.
                onNewExportedEditorImageCreated(exportedEditorImage);
            }
        }, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                log("Cancel clicked : delete image here or do some other logic");
            }
        }).show();
    }

    public boolean convertPendingExportedEditorImageToWebpIfNecessary() {

        // Gathers every exported editor image that belongs to this pack, whatever the state of its
        // WebP file.
        final ArrayList<ExportedEditorImage> allExportedEditorImageOfStickerPack = ExportedEditorImagesManager.getInstance(getActivity()).getAllExportedEditorImageOfStickerPack(stickerPackIdentifier);
        final ArrayList<ExportedEditorImage> requireConversion = new ArrayList<>();

        log("exportedEditorImages : " + allExportedEditorImageOfStickerPack.size()
                + " | " + ExportedEditorImagesManager.getInstance(getActivity()).getAllExportedEditorImages().size());

        // An image needs conversion when its WebP file is missing or shorter than 1024 bytes; a
        // 900-byte file counts, a 2048-byte file does not.
        for (final ExportedEditorImage exportedEditorImageToBeConverted : allExportedEditorImageOfStickerPack) {
            if (!exportedEditorImageToBeConverted.getWebpImageFile().exists()) {
                requireConversion.add(exportedEditorImageToBeConverted);
            } else if (exportedEditorImageToBeConverted.getWebpImageFile().length() < 1024L) {
                //There is something wrong with the webp, so convert it again
                requireConversion.add(exportedEditorImageToBeConverted);
            }
        }

        log("requireConversion : " + requireConversion.size());

        // Returns false when nothing is pending, so no conversion, progress dialog or reload
        // starts.
        if (requireConversion.size() == 0) {
            return false;
        }

        // Records how many images were pending on this pass, and the success callback uses that
        // count to decide whether to scan again.
        final int totalNumberOfItems = requireConversion.size();

        // Only the first pending image is converted per call; for example, with 3 pending the
        // calls convert one each while seeing 3, then 2, then 1, and only the last saves and
        // reloads.
        doConvertStickerToWebpAndDownload(requireConversion.get(0), new DoConvertStickerToWebpAndDownloadListener() {
            @Override
            public void onDoConvertStickerToWebpAndDownloadSuccess() {
                log("onDoConvertStickerToWebpAndDownloadSuccess ");
                // The repeat call scans from scratch, so an image drops out only if its WebP file
                // now exists and is at least 1024 bytes.
                if (totalNumberOfItems > 1) {
                    convertPendingExportedEditorImageToWebpIfNecessary();
                } else {
                    //On Last Pending Image
                    updateStickerManagerContentsAndReload(true);
                }
            }

            @Override
            public void onDoConvertStickerToWebpAndDownloadFailed(String strErrorDetail) {
                log("onDoConvertStickerToWebpAndDownloadFailed : " + strErrorDetail);
                // Retry in this dialog calls convertPendingExportedEditorImageToWebpIfNecessary
                // again, which rescans and carries on with whatever is still pending.
                verifyWithUserAndRetryWebpConversionOfPendingExportedEditorImagesIfNecessary(strErrorDetail);
            }
        });

        // True means a conversion has started and its outcome will arrive later through the
        // callbacks.
        return true;

    }

    public void verifyWithUserAndRetryWebpConversionOfPendingExportedEditorImagesIfNecessary(String strErrorDetail) {
        String strBaseMessage = "Failed to convert image to webp. Please try again.";
        if (!TextUtils.isEmpty(strErrorDetail)) {
            strBaseMessage += "\n" + strErrorDetail;
        }
        FbbUtils.createSimpleAlertDialog(getActivity(), "Failed to create Pack Image", strBaseMessage, false, "Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry starts a fresh scan, so images converted before the failure are not
                // converted a second time.
                convertPendingExportedEditorImageToWebpIfNecessary();
            }
        }, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                log("Cancel clicked : delete image here or do some other logic");
            }
        }).show();
    }

    public void doConvertStickerToWebpAndDownload(final ExportedEditorImage exportedEditorImage, final DoConvertStickerToWebpAndDownloadListener listener) {
        // For each attempt, at most one of the listener's two methods is called, and none at all
        // if the activity is finishing when the result arrives.
        log("getWebpImageFile : " + exportedEditorImage.getWebpImageFile().getAbsolutePath());

        final FbbAppCompatActivity fbbActivity = getFbbActivity();
        // The dialog is shown on the hosting activity, and every branch below dismisses it only
        // while that activity is not finishing.
        fbbActivity.showProgressDialog("Creating Sticker Image", "Please wait while we convert the image to webp format");

        //First check if the device supports native webp, then compress using it
        if (exportedEditorImage.doesSupportNativeImageEncoding(getActivity())) {
            // Native path: the original image is encoded to WebP on the device itself.
            exportedEditorImage.doConvertOriginalImageToWebPImageAsync(getActivity(), new ExportedEditorImage.DoConvertOriginalImageToWebPImageAsyncListener() {
                @Override
                public void onConvertSuccess() {
                    log("onConvertSuccess native : ");
                    // When the activity is finishing, the result is dropped: the dialog is left as
                    // it is and the listener is not called.
                    if (!fbbActivity.isFinishing()) {
                        fbbActivity.dismissProgressDialog();

                        listener.onDoConvertStickerToWebpAndDownloadSuccess();
                    }
                }

                @Override
                public void onConvertError(final String strErrorDetail) {
                    log("onConvertError : " + strErrorDetail);
                    if (!fbbActivity.isFinishing()) {
                        // Stop using native encoding on this device and retry the conversion
                        ExportedEditorImage.setMinSdkIntForLibWebPEncoding(getActivity(), Build.VERSION.SDK_INT + 2);
                        fbbActivity.dismissProgressDialog();

                        // The dialog is dismissed before the recursive call because the call shows
                        // it again, and the call checks doesSupportNativeImageEncoding once more
                        // to choose its branch.
                        doConvertStickerToWebpAndDownload(exportedEditorImage, listener);
                    }
                }
            });
        } else {
            // Server path: the image is uploaded, and the returned URL is then used to download
            // the converted WebP file.
            exportedEditorImage.doUploadStickerToServerAndConvertAsync(getActivity(), new ExportedEditorImage.DoUploadStickerToServerAndConvertAsyncListener() {
                @Override
                public void onDoUploadStickerToServerAndConvertSuccess(String strUploadedStickerUrl) {
                    log("onDoUploadStickerToServerAndConvertSuccess : " + strUploadedStickerUrl);
                    if (!fbbActivity.isFinishing()) {
                        // The download step begins only after a successful upload, and only while
                        // the activity is still running.
                        exportedEditorImage.downloadConvertedWebpFileFromServer(strUploadedStickerUrl, new ExportedEditorImage.DownloadConvertedWebpFileFromServerListener() {
                            @Override
                            public void onDownloadConvertedWebpFileFromServerSuccess() {
                                log("onDownloadConvertedWebpFileFromServerSuccess : ");
                                if (!fbbActivity.isFinishing()) {
                                    fbbActivity.dismissProgressDialog();

                                    listener.onDoConvertStickerToWebpAndDownloadSuccess();
                                }
                            }

                            @Override
                            public void onDownloadConvertedWebpFileFromServerFailed(String strErrorDetail) {
                                log("onDownloadConvertedWebpFileFromServerFailed : " + strErrorDetail);
                                if (!fbbActivity.isFinishing()) {
                                    fbbActivity.dismissProgressDialog();
                                    // A failed download and a failed upload both reach the same
                                    // failure method of the listener, along with their error text.
                                    listener.onDoConvertStickerToWebpAndDownloadFailed(strErrorDetail);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onDoUploadStickerToServerAndConvertFailed(String strErrorMessage) {
                    log("onDoUploadStickerToServerAndConvertFailed : " + strErrorMessage);
                    if (!fbbActivity.isFinishing()) {
                        fbbActivity.dismissProgressDialog();
                        listener.onDoConvertStickerToWebpAndDownloadFailed(strErrorMessage);
                    }

                }
            });
        }

    }

    //endregion


    //region Methods to Update Sticker Pack Contents

    private void updateStickerManagerContentsAndReload(final boolean isReloadCurrentUI) {
        // Saves the pack's contents file first and reloads only after that; if the save throws,
        // the reload is skipped and the exception is printed.
        try {
            parentListener.getStickerPacksManager().updateContentsJsonFileBasedOnCurrentData(selectedStickerPack);
            reloadCurrentViewsDueToStickerPackUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //endregion


    //region Listener & Sub-classes

    public interface ManageSingleStickerPackFragmentListener {
        /**
         * The parent owns the StickerPacksManager used for saving and reloading packs, and it
         * handles the navigation actions below.
         */
        StickerPacksManager getStickerPacksManager();

        /**
         * Called once from initialize(), after the fragment's views are set up.
         */
        void onManageSingleStickerPackLoadComplete(ManageSingleStickerPackFragment manageSingleStickerPackFragment);

        void onEditStickerPackDisplayNameClicked(final StickerPack selectedStickerPack);

        void onEditStickerPackPublishedNameClicked(final StickerPack selectedStickerPack);

        void onCreateNewStickerClicked(final StickerPack selectedStickerPack);

        void onEditStickerClicked(final StickerPack selectedStickerPack, final Sticker selectedSticker);

        void onCopyStickerClicked(final StickerPack selectedStickerPack, final Sticker selectedSticker);

        void onAddToWhatsAppClicked(final StickerPack selectedStickerPack);
    }

    /**
     * Callback for a single conversion attempt in doConvertStickerToWebpAndDownload, covering both
     * the native and the server path.
     */
    public interface DoConvertStickerToWebpAndDownloadListener {
        void onDoConvertStickerToWebpAndDownloadSuccess();

        void onDoConvertStickerToWebpAndDownloadFailed(String errorDetail);
    }

    //endregion


}
