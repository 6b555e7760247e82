/*
 * Shows a full-screen dialog with one tab for each CharacterLayerType and a grid of the characters
 * that the type's default custom font supports, each drawn in that font. newInstance sets the
 * listener, the initial type and the initial character. initialize then builds the tabs and the
 * grid, and finally selects a tab. The tab listener refills the shared supportedCharacters list
 * and refreshes the adapter with the new font. Tapping a cell reports the current type and the
 * character to the listener and dismisses the dialog.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.editor.CharacterLayer;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFont;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectCharacterFragment extends FbbDialogFragment {

    CharacterLayer.CharacterLayerType selectedCharacterLayerType;
    Character selectedCharacter;
    SelectCharacterFragmentListener parentListener;

    TabLayout tlSelectedCharacterLayerType;
    List<CharacterLayer.CharacterLayerType> characterLayerTypes;
    ArrayAdapter<CharacterLayer.CharacterLayerType> characterLayerTypeArrayAdapter;
    GridView gvItems;
    CustomFontTextAdapter customFontTextAdapter;
    /**
     * The same list instance is handed to the adapter. setSelectedCharacterLayerType clears and
     * refills it in place, so the adapter sees the new contents after notifyDataSetChanged.
     */
    List<Character> supportedCharacters;
    CustomFont customFont;

    /**
     * Values are assigned straight to fields. parentListener must be non-null, because the grid's
     * click handler calls it.
     */
    public static SelectCharacterFragment newInstance(CharacterLayer.CharacterLayerType selectedCharacterLayerType,
                                                      Character selectedCharacter,
                                                      SelectCharacterFragmentListener parentListener) {
        SelectCharacterFragment selectCharacterFragment = new SelectCharacterFragment();
        selectCharacterFragment.parentListener = parentListener;
        selectCharacterFragment.selectedCharacterLayerType = selectedCharacterLayerType;
        selectCharacterFragment.selectedCharacter = selectedCharacter;

        return selectCharacterFragment;
    }

    public interface SelectCharacterFragmentListener {
        void onCharacterSelected(CharacterLayer.CharacterLayerType selectedCharacterLayerType, Character selectedCharacter);
        void onCharacterCancelled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        //the request is called before onCreateView
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        //make fullscreen
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();

        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_character, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeCharacterLayerTypesSpinner();
        initializeMemeGridView();

        // indexOf returns -1 when the type is null or not in the list, and the first tab is used
        // instead. The tabs were added unselected, so either select() fires onTabSelected, which
        // fills the grid. For example, if the type is the third enum constant, tab 2 is selected.
        int index = characterLayerTypes.indexOf(selectedCharacterLayerType);

        if (index != -1) {
            tlSelectedCharacterLayerType.getTabAt(index).select();
        } else {
            tlSelectedCharacterLayerType.getTabAt(0).select(); //this will call setSelectedCharacterLayerType() automatically
        }
    }

    @Override
    protected void initializeVariables() {
        // The list has to exist before initializeMemeGridView passes it to the adapter.
        supportedCharacters = new ArrayList<>();
    }

    protected void initializeCharacterLayerTypesSpinner() {
        tlSelectedCharacterLayerType = rootView.findViewById(R.id.tlSelectedCharacterLayerType);

        characterLayerTypes = Arrays.asList(CharacterLayer.CharacterLayerType.values());

        int count = characterLayerTypes.size();
        for (int i = 0; i < count; ++i) {
            // Each tab's tag holds its enum index so onTabSelected can map it back to the type.
            // The tab text is the constant's name().
            tlSelectedCharacterLayerType.addTab(tlSelectedCharacterLayerType.newTab().setText(characterLayerTypes.get(i).name()).setTag(i), false);
        }

        tlSelectedCharacterLayerType.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tag comes back as an Object holding an Integer, which this cast unboxes to
                // index the list.
                setSelectedCharacterLayerType(characterLayerTypes.get((int)tab.getTag()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    public void setSelectedCharacterLayerType(CharacterLayer.CharacterLayerType selectedCharacterLayerType) {
        this.selectedCharacterLayerType = selectedCharacterLayerType;
        // The type's font language picks the CustomFontsManager instance, and that instance's
        // default font supplies both the characters and the typeface.
        customFont =  CustomFontsManager.getSharedInstance(getActivity(), this.selectedCharacterLayerType.getCustomFontLanguage()).getDefaultCustomFont();

        supportedCharacters.clear();
        // Each supported char is boxed into a Character so the list can be searched with indexOf.
        for (char c : customFont.getSupportedCharacters()) {
            supportedCharacters.add(c);
        }

        customFontTextAdapter.setCustomFont(customFont);
        customFontTextAdapter.notifyDataSetChanged();

        //pre-selection
        if (selectedCharacter != null) {
            // The scroll happens after the refill, so the index refers to the new font's
            // characters. Comparison uses Character.equals, which compares by value.
            int index = supportedCharacters.indexOf(selectedCharacter);

            if (index != -1) {
                gvItems.smoothScrollToPosition(index);
            }
        }
    }

    private void initializeMemeGridView() {
        gvItems = rootView.findViewById(R.id.gvItems);
        // The adapter receives the list while it is still empty. It fills once a tab is selected.
        customFontTextAdapter = new CustomFontTextAdapter(getActivity(), supportedCharacters, selectedCharacter);
        gvItems.setAdapter(customFontTextAdapter);
        gvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // BaseAdapter.getItem returns Object, so the value is cast back to the Character
                // stored in the list.
                parentListener.onCharacterSelected(selectedCharacterLayerType, (Character) customFontTextAdapter.getItem(position));

                SelectCharacterFragment.this.dismiss();
            }
        });

        //pre-selection and auto scroll to selected position
        if (selectedCharacter != null) {
            int index = supportedCharacters.indexOf(selectedCharacter);

            log("smoothScrollToPosition index  : " + index + " , " + selectedCharacter);

            if (index != -1) {
                gvItems.smoothScrollToPosition(index);
            }
        }
    }

    static class CustomFontTextAdapter extends BaseAdapter {
        Context context;
        LayoutInflater layoutInflater;
        List<Character> items;
        Character selectedCharacter;
        /**
         * This stays null until setCustomFont is called. Until then, getView uses the TextView's
         * default typeface and logs the fact.
         */
        CustomFont customFont = null;

        public CustomFontTextAdapter(Context context, List<Character> items, Character selectedCharacter) {
            this.context = context;
            this.items = items;
            this.selectedCharacter = selectedCharacter;
            this.layoutInflater = LayoutInflater.from(context);
        }

        public void setCustomFont(CustomFont customFont) {
            this.customFont = customFont;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Character currentItem = (Character)getItem(position);
            // A new view is inflated on every call and convertView is ignored, so a highlight set
            // on one cell never carries over to another.
            View rootView = layoutInflater.inflate(R.layout.item_tv_select_meme, parent, false);

            TextView textView = (TextView)rootView;
            // Concatenating with an empty string turns the Character into a one-character string.
            textView.setText(currentItem + "");

            if (customFont != null) {
                Typeface typeface = customFont.getTypeface(context);
                textView.setTypeface(typeface);
            } else {
                FbbUtils.log("CustomFont is null   -- " + customFont + "  -- " + selectedCharacter);
            }

            //set selected
            if (selectedCharacter != null) {
                // Only the cell whose character equals the preselected one gets the overlay color.
                // All other cells keep the layout's background.
                if (currentItem.equals(selectedCharacter)) {
                    //selected item
                    textView.setBackgroundColor(context.getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
                }
            }

            return rootView;
        }
    }
}
