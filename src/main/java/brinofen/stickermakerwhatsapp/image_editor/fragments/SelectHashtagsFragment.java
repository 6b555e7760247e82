/*
 * Shows a dialog in which the user ticks hashtags from the full list kept by HashtagManager, and
 * reports the result through SelectHashtagsFragmentListener. newInstance copies the caller's
 * selection. onCreateDialog builds the AlertDialog and wires the grid. onStart then replaces the
 * OK handler so the dialog can stay open when a required selection is empty. The grid click
 * handler and HashtagsAdapter share the one selectedHashtags list, so a toggle in one is what the
 * other draws.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.controllers.HashtagManager;
import brinofen.stickermakerwhatsapp.image_editor.models.Hashtag;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectHashtagsFragment extends FbbDialogFragment {
    /**
     * Must be non-null: the Cancel handler and the replaced OK handler both call it without
     * checking.
     */
    SelectHashtagsFragmentListener parentListener;
    /**
     * The working selection. It is mutated by grid clicks, shared by reference with the adapter,
     * and handed as-is to onHashtagsSelected.
     */
    ArrayList<Hashtag> selectedHashtags;
    /**
     * When true, pressing OK with nothing ticked shows a toast and leaves the dialog open.
     */
    boolean mustSelectAtLeastOneHashtag = false;
    ////Views
    GridView gvItems;

    /**
     * Defaults to requiring at least one hashtag.
     */
    public static SelectHashtagsFragment newInstance(ArrayList<Hashtag> selectedHashtags, SelectHashtagsFragmentListener parentListener) {
        return newInstance(selectedHashtags, true, parentListener);
    }

    public static SelectHashtagsFragment newInstance(ArrayList<Hashtag> selectedHashtags, boolean mustSelectAtLeastOneHashtag, SelectHashtagsFragmentListener parentListener) {
        SelectHashtagsFragment mSelectHashtagsFragment = new SelectHashtagsFragment();
        mSelectHashtagsFragment.parentListener = parentListener;
        // Copying means toggles in the dialog never touch the caller's list, so Cancel leaves it
        // as it was. The argument must be non-null because addAll throws on null.
        mSelectHashtagsFragment.selectedHashtags = new ArrayList<>();
        mSelectHashtagsFragment.selectedHashtags.addAll(selectedHashtags);
        mSelectHashtagsFragment.mustSelectAtLeastOneHashtag = mustSelectAtLeastOneHashtag;
        return mSelectHashtagsFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Choose Hashtags")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //Do nothing here because we override this button later to change the close behaviour.
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        parentListener.onHashtagsCancelled();
                        dialog.dismiss();
                    }
                });

        // Inflated with no parent because the dialog has no container yet. rootView must be set
        // before initialize looks up the grid.
        inflateRootView(LayoutInflater.from(getActivity()), null);
        builder.setView(rootView);
        initialize();
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point
        final AlertDialog dialog = (AlertDialog) getDialog();
        if(dialog != null)
        {
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            // A plain View listener replaces AlertDialog's own handler, which would otherwise
            // dismiss on every press. Here the dialog closes only through the explicit dismiss
            // below.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: with the requirement on and 0 items ticked, only the toast appears;
                    // with 2 ticked, both are reported and the dialog closes.
                    if (mustSelectAtLeastOneHashtag && selectedHashtags.size() == 0) {
                        FbbUtils.showShortToast(getActivity(), "No hashtags selected. Please select at least one hashtag");
                    } else {
                        parentListener.onHashtagsSelected(selectedHashtags);
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    @Override
    protected View inflateRootView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        rootView = layoutInflater.inflate(R.layout.fragment_select_hashtags, viewGroup, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
    }

    @Override
    protected void initializeVariables() {
        //Initialize hashtags grid view
        initializeHashtagsGridView();
    }

    private void initializeHashtagsGridView() {
        gvItems = (GridView) rootView.findViewById(R.id.gvItems);
        // The adapter gets the same list reference, so rows it draws later reflect clicks already
        // made.
        final HashtagsAdapter hashtagsAdapter = new HashtagsAdapter(getActivity(), HashtagManager.getInstance(getActivity()).getAllHashtags(), selectedHashtags);
        gvItems.setAdapter(hashtagsAdapter);
        gvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                Hashtag item = hashtagsAdapter.getItem(position);
                // contains and remove use Hashtag's equals, so the tapped item and the stored one
                // need only be equal, not the same object.
                if(selectedHashtags.contains(item)) {
                    //Deselect hashtag
                    selectedHashtags.remove(item);
                    ((CheckBox)view.findViewById(R.id.checkbox)).setChecked(false);
                    view.setBackgroundColor(Color.WHITE);
                } else {
                    //Select hashtag
                    selectedHashtags.add(item);
                    view.setBackgroundColor(getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
                    ((CheckBox)view.findViewById(R.id.checkbox)).setChecked(true);
                }
            }
        });
    }

    ////Supporting classes
    static class HashtagsAdapter extends ArrayAdapter<Hashtag> {
        /**
         * Full hashtag list. getCount and getItem read this list instead of ArrayAdapter's own
         * storage.
         */
        ArrayList<Hashtag> items;
        /**
         * Keyed by hashtag name, so each row is inflated once and reused regardless of
         * convertView. Two hashtags with the same name would share one row view.
         */
        HashMap<String, View> viewsCache = new HashMap<>(); //Maps strings to views
        LayoutInflater layoutInflater;
        Context context;
        ArrayList<Hashtag> selectedHashtags;

        public HashtagsAdapter(Context context, ArrayList<Hashtag> items, ArrayList<Hashtag> selectedHashtags) {
            // Resource 0 and no list are passed because getView and the item accessors are
            // overridden.
            super(context, 0);
            this.context = context;
            this.items = items;
            this.selectedHashtags = selectedHashtags;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Hashtag getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every position reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Hashtag item = getItem(position);
            if(viewsCache.containsKey(item.getName())) {
                convertView = viewsCache.get(item.getName());
            } else {
                //Inflate view
                convertView = layoutInflater.inflate(R.layout.item_ll_select_hashtag, parent, false);
                TextView textView = (TextView) convertView.findViewById(R.id.textView);
                textView.setText(item.toHashtagString());



                viewsCache.put(item.getName(), convertView);
            }

            // Only the selected look is applied here. A cached row that was deselected keeps
            // whatever state the click handler last gave it.
            if(selectedHashtags.contains(item)) {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
                ((CheckBox)convertView.findViewById(R.id.checkbox)).setChecked(true);
            }

            return convertView;
        }
    }

    /**
     * onHashtagsSelected receives the fragment's working list itself, not a copy.
     */
    public interface SelectHashtagsFragmentListener {
        void onHashtagsSelected(ArrayList<Hashtag> selectedHashtagsList);
        void onHashtagsCancelled();
    }
}
