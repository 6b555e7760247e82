/*
 * Implements the four selection listener interfaces (layout preset, own draft file, template or
 * instant template, and tagged image) in one class, with an empty body for each callback.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import brinofen.stickermakerwhatsapp.image_editor.editor.EditorLayoutPreset;
import brinofen.stickermakerwhatsapp.image_editor.models.TaggedImage;
import brinofen.stickermakerwhatsapp.image_editor.models.Template;

import java.io.File;

/**
 * Despite its name, this class does not extend a fragment type; it is only a plain implementer of
 * these listener interfaces.
 */
public class StartNewEditorFragment implements SelectLayoutToInitializeFragment.SelectLayoutToInitializeFragmentListener, SelectOwnDraftsAndTemplatesFragment.SelectOwnDraftsAndTemplatesFragmentListener, SelectTemplateFragment.SelectTemplateFragmentListener, SelectTaggedImageInViewPagerFragment.SelectTaggedImageFragmentListener {

    /*
        SelectLayoutToInitializeFragment Handling:
     */
    @Override
    public void onLayoutToUseSelected(EditorLayoutPreset layoutToUse) {

    }

    /*
        SelectOwnDraftsAndTemplatesFragment Handling:
     */
    @Override
    public void onOwnDraftTemplateSelected(File file) {

    }
    /*
        SelectTemplateFragment Handling:
     */
    @Override
    public void onTemplateSelected(Template templateSelected) {

    }

    /**
     * The instant template callback is separate from onTemplateSelected, even though both receive
     * a Template.
     */
    @Override
    public void onInstantTemplateItemSelected(Template instantTemplateSelected) {

    }

    /*
        SelectTaggedImageInViewPagerFragment Handling:
     */
    @Override
    public void onTaggedImageSelected(TaggedImage selectedTaggedImage) {

    }
}
