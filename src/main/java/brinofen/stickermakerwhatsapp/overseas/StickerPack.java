/*
 * Holds one pack's metadata and its list of stickers, together with a whitelist flag, and maps the
 * pack to its folder on disk. The identifier text is parsed to an int wherever the numeric id is
 * needed, so getId, getStickerPackFolder and getNextStickerIdToInsert throw NumberFormatException
 * for a non-numeric identifier. getNextStickerIdToInsert combines the folder listing with the
 * pack's exported editor images to choose a fresh sticker id.
 */
package brinofen.stickermakerwhatsapp.overseas;

import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.image_editor.controllers.ExportedEditorImagesManager;
import brinofen.stickermakerwhatsapp.image_editor.models.ExportedEditorImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A sticker pack as served by StickerContentProvider. The identifier is the pack id as text, and
 * the pack id is a multiple of 1000 that also names the pack's folder.
 */
public class StickerPack {

    /**
     * Pack id as text, e.g. "2000"; getId parses it each time it is called.
     */
    String identifier;
    String name;
    String publisher;
    String trayImageFile;
    String publisherEmail;
    String publisherWebsite;
    String privacyPolicyWebsite;
    String licenseAgreementWebsite;
    String androidPlayStoreLink;
    String iosAppStoreLink;
    /**
     * setStickers stores the given list itself rather than a copy, so later changes to that list
     * show up here.
     */
    private List<Sticker> stickers = new ArrayList<>();
    /**
     * Stays false until setIsWhitelisted is called; this class never checks the whitelist itself.
     */
    private boolean isWhitelisted;

    /**
     * The store links are not part of the constructor and stay null until their setters run; the
     * stickers list starts empty.
     */
    public StickerPack(String identifier, String name, String publisher, String trayImageFile, String publisherEmail, String publisherWebsite, String privacyPolicyWebsite, String licenseAgreementWebsite) {
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.trayImageFile = trayImageFile;
        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicyWebsite = privacyPolicyWebsite;
        this.licenseAgreementWebsite = licenseAgreementWebsite;
    }

    public void setAndroidPlayStoreLink(String androidPlayStoreLink) {
        this.androidPlayStoreLink = androidPlayStoreLink;
    }

    public void setIosAppStoreLink(String iosAppStoreLink) {
        this.iosAppStoreLink = iosAppStoreLink;
    }

    public void setStickers(List<Sticker> stickers) {
        this.stickers = stickers;
    }

    public List<Sticker> getStickers() {
        return stickers;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getId() {
        // "2000" gives 2000; any other text throws NumberFormatException.
        return Integer.parseInt(identifier);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public boolean getIsWhitelisted() {
        return isWhitelisted;
    }

    public void setIsWhitelisted(boolean isWhitelisted) {
        this.isWhitelisted = isWhitelisted;
    }

    public File getStickerPackFolder() {
        // For pack 2000 this is <packs dir>/2000.
        return new File(FbbFileSystem.getStickerPacksDirectory(), "" + getId());
    }

    /**
     * One more than the highest item id in use by the pack, counting its webp files and its
     * exported editor images (an export whose webp is still pending keeps its id). An empty pack
     * starts at pack id + 1, e.g. 2001 for pack 2000.
     */
    public long getNextStickerIdToInsert() {
        // Starting from the pack id makes an empty pack return id + 1.
        long highestItemId = getId();
        // A missing folder gives null, which leaves only the exported images to count.
        final File[] files = getStickerPackFolder().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".webp")) {
                    try {
                        // A Sticker is built here only to parse the name; a name such as
                        // cover.webp has no numeric id and is skipped.
                        highestItemId = Math.max(highestItemId, new Sticker(file.getName(), null).getItemId());
                    } catch (NumberFormatException e) {
                        StickerContentProvider.log("getNextStickerIdToInsert skips " + file.getName());
                    }
                }
            }
        }
        // Exported images count even when their webp file does not exist yet.
        for (ExportedEditorImage exportedEditorImage : ExportedEditorImagesManager.getInstance(FbbApplication.getSharedApplicationContext()).getAllExportedEditorImageOfStickerPack(getId())) {
            highestItemId = Math.max(highestItemId, exportedEditorImage.getId());
        }
        // With 2001.webp and 2003.webp on disk and an export with id 2004, the result is 2005.
        return highestItemId + 1;
    }

    public String toFriendlyString() {
        return "StickerPack{" + identifier + ", " + name + ", " + publisher + ", stickers=" + stickers.size() + ", whitelisted=" + isWhitelisted + "}";
    }

    @Override
    public String toString() {
        return toFriendlyString();
    }
}
