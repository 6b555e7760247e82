package brinofen.stickermakerwhatsapp.overseas;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class StickerPackLoader {
    /**
     * Throws IllegalStateException when the provider returns a null cursor, when two packs share
     * an identifier, or when no pack is found. The checks run in that order, so a duplicate is
     * reported before emptiness would be.
     */
    @NonNull
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static ArrayList<StickerPack> fetchStickerPacks(Context c) throws IllegalStateException {

        if (StickerContentProvider.areMatcherUrisAdded) {
            final ContentResolver contentResolver = c.getContentResolver();
            final Cursor cursor = contentResolver.query(StickerContentProvider.AUTHORITY_URI, null, null, null, null);
            if (cursor == null) {
                throw new IllegalStateException("could not fetch from content provider, brinofen.stickermakerwhatsapp.overseas.stickercontentprovider");
            }
            final HashSet<String> identifierSet = new HashSet<>();
            ArrayList<StickerPack> stickerPacks = fetchFromContentProvider(cursor);
            // The cursor is closed once every row has been copied into StickerPack objects, before
            // the per-pack sticker queries open cursors of their own.
            cursor.close();
            for (StickerPack stickerPack : stickerPacks) {
                // The HashSet makes the duplicate check a single pass; for identifiers a, b, a the
                // exception fires on the third pack.
                if (identifierSet.contains(stickerPack.identifier)) {
                    throw new IllegalStateException("sticker pack identifiers should be unique, there are more than one pack with identifier:" + stickerPack.identifier);
                } else {
                    identifierSet.add(stickerPack.identifier);
                }
            }

            if (stickerPacks.isEmpty()) {
                throw new IllegalStateException("There should be at least one sticker pack in the app");
            }

            for (StickerPack stickerPack : stickerPacks) {
                // Stickers and their sizes are attached before validation, so the validator is
                // handed a complete pack.
                stickerPack.setStickers(getStickersForPack(c, stickerPack));
                StickerContentProvider.log("stickerPack loaded : " + stickerPack.toFriendlyString());
                StickerPackValidator.verifyStickerPackValidity(c, stickerPack);
            }
            return stickerPacks;
        } else {
            StickerContentProvider.log("fetchStickerPacks returning empty list since areMatcherUrisAdded is false");
            return new ArrayList<>();
        }

    }

    /**
     * Builds the pack's sticker list from the provider, then reads each sticker's asset bytes only
     * to take their length as the size. A sticker whose asset read throws IOException or
     * IllegalArgumentException gets no setSize call and keeps whatever size Sticker holds by
     * default.
     */
    @NonNull
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private static List<Sticker> getStickersForPack(Context c, StickerPack stickerPack) {

        List<Sticker> stickers = fetchFromContentProviderForStickers(stickerPack.identifier, c.getContentResolver());
        for (Sticker sticker : stickers) {
            try {
                final byte[] bytes = fetchStickerAsset(stickerPack.identifier, sticker.imageFileName, c.getContentResolver());
                if (bytes.length > 0) {
                    sticker.setSize(bytes.length);
                } else {
                    sticker.setSize(bytes.length);
                }
            } catch (IOException | IllegalArgumentException e) {
            }
        }
        return stickers;
    }

    /**
     * Maps each row of the pack cursor to a StickerPack by column name. getColumnIndexOrThrow
     * raises IllegalArgumentException if any of the ten named columns is absent from the cursor.
     */
    @NonNull
    private static ArrayList<StickerPack> fetchFromContentProvider(Cursor cursor) {

        final ArrayList<StickerPack> stickerPackList = new ArrayList<>();

        // An empty cursor gives an empty list, which fetchStickerPacks then reports.
        if (cursor.moveToFirst()) do {
            final String identifier = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_identifier"));
            final String name = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_name"));
            final String publisher = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_publisher"));
            final String trayImage = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_icon"));
            final String androidPlayStoreLink = cursor.getString(cursor.getColumnIndexOrThrow("android_play_store_link"));
            final String iosAppStoreLink = cursor.getString(cursor.getColumnIndexOrThrow("ios_app_download_link"));
            final String publisherEmail = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_publisher_email"));
            final String publisherWebsite = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_publisher_website"));
            final String privacyPolicyWebsite = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_privacy_policy_website"));
            final String licenseAgreementWebsite = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_license_agreement_website"));
            // The two store links are not constructor arguments, so they are set on the new pack
            // afterwards.
            final StickerPack stickerPack = new StickerPack(identifier, name, publisher, trayImage, publisherEmail, publisherWebsite, privacyPolicyWebsite, licenseAgreementWebsite);
            stickerPack.setAndroidPlayStoreLink(androidPlayStoreLink);
            stickerPack.setIosAppStoreLink(iosAppStoreLink);
            stickerPackList.add(stickerPack);
        } while (cursor.moveToNext());
        return stickerPackList;
    }

    /**
     * Queries the stickers/<identifier> URI for the two projected columns. Returns an empty list
     * when the cursor is null or has no rows, and closes any non-null cursor before returning.
     */
    @NonNull
    private static List<Sticker> fetchFromContentProviderForStickers(String identifier, ContentResolver contentResolver) {
        final Uri uri = getStickerListUri(identifier);
        final String[] projection = {"sticker_file_name", "sticker_emoji"};
        List<Sticker> stickers;
        final Cursor cursor = contentResolver.query(uri, projection, null, null, null);
        stickers = new ArrayList<>();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                final String imageFileName = cursor.getString(cursor.getColumnIndexOrThrow("sticker_file_name"));
                final String emojisConcatenated = cursor.getString(cursor.getColumnIndexOrThrow("sticker_emoji"));
                // The emoji column holds one comma-separated string that is split into a list, so
                // "a,b" becomes [a, b]. The column must hold a non-null string for the split to
                // work.
                stickers.add(new Sticker(imageFileName, Arrays.asList(emojisConcatenated.split(","))));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return stickers;


    }

    /**
     * Reads the whole asset stream into memory in 16384-byte chunks, and try-with-resources closes
     * both streams. A null stream from openInputStream is turned into an IOException that names
     * identifier/name.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static byte[] fetchStickerAsset(@NonNull final String identifier, @NonNull final String name, ContentResolver contentResolver) throws IOException {
        try (InputStream inputStream = contentResolver.openInputStream(getStickerAssetUri(identifier, name))) {
            try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                if (inputStream == null) {
                    throw new IOException("cannot read sticker asset:" + identifier + "/" + name);
                }
                int read;
                byte[] data = new byte[16384];
                while ((read = inputStream.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, read);
                }
                return buffer.toByteArray();
            }
        }
    }

    /**
     * The sticker-list URI and the asset URI use the same provider authority and differ only in
     * their first path segment and in whether a file name follows the identifier.
     */
    private static Uri getStickerListUri(String identifier) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority("brinofen.stickermakerwhatsapp.overseas.stickercontentprovider")
                .appendPath("stickers")
                .appendPath(identifier)
                .build();
    }

    public static Uri getStickerAssetUri(String identifier, String stickerName) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority("brinofen.stickermakerwhatsapp.overseas.stickercontentprovider")
                .appendPath("stickers_asset")
                .appendPath(identifier)
                .appendPath(stickerName)
                .build();
    }


}
