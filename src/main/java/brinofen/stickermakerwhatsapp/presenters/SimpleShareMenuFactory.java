/*
 * Builds and caches the list of share targets, fills an Android Menu from it, and launches
 * ACTION_SEND intents for an image or for text. getShareMenuEntryList must run before
 * getShareMenuEntry, because it fills the static cache that getShareMenuEntry searches. The cache
 * keeps only the candidates whose package is installed at the first call, followed by a chooser
 * entry. A selected ShareMenuEntry sends either to its own package or, for the chooser entry,
 * through the system chooser. The appended share message is read from shared preferences and falls
 * back to a string resource when it is null or empty.
 */
package brinofen.stickermakerwhatsapp.presenters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Menu;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.ExceptionManager;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

import java.io.File;
import java.util.ArrayList;

public class SimpleShareMenuFactory {

    private static ArrayList<ShareMenuEntry> shareMenuEntryList;

    public interface OnShareMenuItemSelectedListener {
        void onShareMenuItemSelected(ShareMenuEntry menuEntry);
    }

    public static String getShareMessageToAppend(Context context) {
        String shareMessageToAppend = FbbUtils.getStringFromSharedPreferences(context, "SHARE_MESSAGE_TO_APPEND", null);
        if (TextUtils.isEmpty(shareMessageToAppend)) {
            shareMessageToAppend = context.getString(R.string.defaultShareMessageToAppend);
        }
        return shareMessageToAppend;
    }

    public static void setShareMessageToAppend(Context context, String messageToAppend) {
        FbbUtils.saveToSharedPreferences(context, "SHARE_MESSAGE_TO_APPEND", messageToAppend);
    }

    /**
     * In-app entries go into menu group 1 and external apps into group 0, each using uniqueId as
     * the item id so that a selection can be mapped back through getShareMenuEntry.
     */
    public static void populateMenuObject(Context context, Menu menu) {
        for (ShareMenuEntry shareMenuEntry : getShareMenuEntryList(context)) {

            if (shareMenuEntry.isHandledWithinWhatsTools) {
                menu.add(1, shareMenuEntry.uniqueId, 0, shareMenuEntry.displayName)
                        .setIcon(shareMenuEntry.drawableResId);
            } else {
                menu.add(0, shareMenuEntry.uniqueId, 0, shareMenuEntry.displayName)
                        .setIcon(shareMenuEntry.drawableResId);
            }
        }
    }

    /**
     * Linear search by id over the cached list; an unknown id returns null.
     */
    public static ShareMenuEntry getShareMenuEntry(int uniqueId) {
        for (ShareMenuEntry shareMenuEntry : shareMenuEntryList) {
            if (shareMenuEntry.uniqueId == uniqueId) {
                return shareMenuEntry;
            }
        }
        return null;
    }

    /**
     * The list is built once and stored in a static field that nothing here clears, so installs or
     * uninstalls after the first call are not reflected.
     */
    public static ArrayList<ShareMenuEntry> getShareMenuEntryList(Context context) {
        if (shareMenuEntryList != null) {
            return shareMenuEntryList;
        }

        ArrayList<ShareMenuEntry> tempShareMenuEntryList = new ArrayList<>();

        // uniqueId values must stay distinct, because getShareMenuEntry returns the first entry
        // with a matching id.
        tempShareMenuEntryList.add(new ShareMenuEntry(1001, "WhatsApp", "com.whatsapp", R.drawable.ic_share_whatsapp, 0));

        tempShareMenuEntryList.add(new ShareMenuEntry(1002, "Messenger", "com.facebook.orca", R.drawable.ic_share_facebook, 3));
        tempShareMenuEntryList.add(new ShareMenuEntry(1003, "Hike", "com.bsb.hike", R.drawable.ic_share_hike, 1));
        tempShareMenuEntryList.add(new ShareMenuEntry(1004, "Gmail", "com.google.android.gm", R.drawable.ic_share_gmail, 1));
        tempShareMenuEntryList.add(new ShareMenuEntry(1005, "Hangouts", "com.google.android.talk", R.drawable.ic_share_hangouts, 1));
        tempShareMenuEntryList.add(new ShareMenuEntry(1006, "WeChat", "com.tencent.mm", R.drawable.ic_share_wechat, 1));
        tempShareMenuEntryList.add(new ShareMenuEntry(1007, "Skype", "com.skype.raider", R.drawable.ic_share_skype, 1));
        tempShareMenuEntryList.add(new ShareMenuEntry(1009, "Imo", "com.imo.android.imoim", R.drawable.ic_share_imo, 1));
        tempShareMenuEntryList.add(new ShareMenuEntry(10010, "Kik", "kik.android", R.drawable.ic_share_kik, 1));
        tempShareMenuEntryList.add(new ShareMenuEntry(10011, "Soma", "com.instanza.baba", R.drawable.ic_share_soma, 1));
        tempShareMenuEntryList.add(new ShareMenuEntry(10012, "Line", "jp.naver.line.android", R.drawable.ic_share_line, 1));
        tempShareMenuEntryList.add(new ShareMenuEntry(10013, "BBM", "com.bbm", R.drawable.ic_share_bbm, 1));
        tempShareMenuEntryList.add(new ShareMenuEntry(10014, "Viber", "com.viber.voip", R.drawable.ic_share_viber, 1));

        tempShareMenuEntryList.add(new ShareMenuEntry(10015, "Facebook", "com.facebook.katana", R.drawable.ic_share_facebook, 3));
        tempShareMenuEntryList.add(new ShareMenuEntry(10016, "Facebook Lite", "com.facebook.lite", R.drawable.ic_share_facebook, 3));

        tempShareMenuEntryList.add(new ShareMenuEntry(10017, "Twitter", "com.twitter.android", R.drawable.ic_twitter, 1));

        // Filtering into a fresh list keeps the candidate order, so the menu follows the order
        // above with uninstalled apps dropped.
        shareMenuEntryList = new ArrayList<>();
        for (ShareMenuEntry shareMenuEntry : tempShareMenuEntryList) {
            if (FbbUtils.isAppInstalled(context, shareMenuEntry.packageName)) {
                shareMenuEntryList.add(shareMenuEntry);
            }
        }

        // Added after the filter, so this entry is present even when no candidate app is
        // installed. Its package string is a marker matched in handleShareClickForImage, not an
        // app to install or check.
        shareMenuEntryList.add(new ShareMenuEntry(4005, "Other Apps", "com.whatstools.showOtherApps", R.drawable.ic_google_play, 2, true));
        return shareMenuEntryList;
    }

    /**
     * Shares the file at imagePathToUse as a FileProvider content URI, either to the given package
     * or, when packageName is null, through the system chooser. Every exception, including a path
     * outside the provider's configured roots, goes to ExceptionManager.
     */
    public static void openExternalAppForSharingImage(Context context, String packageName, String imagePathToUse, String messageToAppend, boolean isFromRecent) {
        try {
            Intent shareIntent = new Intent();

            shareIntent.setAction(Intent.ACTION_SEND);

            File imageFile = new File(imagePathToUse);
            Uri imageUri = FileProvider.getUriForFile(context, "brinofen.stickermakerwhatsapp.provider", imageFile);
            log("New uri : " + imageUri);

            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

            if (!TextUtils.isEmpty(messageToAppend)) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageToAppend);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, messageToAppend);
            }

            // GIF files are sent as image/gif, and every other file is labelled image/jpeg
            // whatever its real format.
            if (FileIconLoader.isGifFile(imagePathToUse)) {
                shareIntent.setType("image/gif");
            } else {
                shareIntent.setType("image/jpeg");
            }

            // Restricting the intent to one package means a missing app makes startActivity throw;
            // that is reported, not rethrown. Without a package the system chooser is shown.
            shareIntent.setPackage(packageName);
            if (packageName == null) {
                // The chooser wraps the original intent, so the flags added below are set on the
                // wrapper.
                shareIntent = Intent.createChooser(shareIntent, null);
            }

            if (isFromRecent) {
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK, and isFromRecent is what turns it on here.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                e.printStackTrace();
            }
            context.startActivity(shareIntent);
        } catch (Exception e) {
            ExceptionManager.processCaughtException(context, e, "Error in openExternalAppForSharingImage :- " + isFromRecent + " - " + packageName);
        }
    }

    /**
     * Follows the same flow as the image share, but sends plain text and has no chooser fallback;
     * a null packageName leaves the intent implicit.
     */
    public static void openExternalAppForSharingText(Context context, String packageName, String messageToAppend, boolean isFromRecent) {

        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, messageToAppend);
            shareIntent.setType("text/plain");
            shareIntent.setPackage(packageName);
            if (isFromRecent) {
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(shareIntent);
        } catch (Exception e) {
            ExceptionManager.processCaughtException(context, e, "Error in openExternalAppForSharingText :- " + isFromRecent);
        }
    }

    /**
     * One share target. uniqueId doubles as the menu item id, and isHandledWithinWhatsTools picks
     * both the menu group and how a click is routed.
     */
    public static class ShareMenuEntry {
        public final int uniqueId;
        public final int drawableResId;
        public final int domainTypeToUse;
        public String packageName;
        public String displayName;
        public boolean isHandledWithinWhatsTools;

        public ShareMenuEntry(int uniqueId, String displayName, String packageName, int drawableResId, int domainTypeToUse, boolean isHandledWithinWhatsTools) {
            this.uniqueId = uniqueId;
            this.packageName = packageName;
            this.displayName = displayName;
            this.drawableResId = drawableResId;
            this.isHandledWithinWhatsTools = isHandledWithinWhatsTools;
            this.domainTypeToUse = domainTypeToUse;
        }

        /**
         * Constructor for external app targets, which always sets isHandledWithinWhatsTools to
         * false.
         */
        public ShareMenuEntry(int uniqueId, String displayName, String packageName, int drawableResId, int domainTypeToUse) {
            this.uniqueId = uniqueId;
            this.packageName = packageName;
            this.displayName = displayName;
            this.drawableResId = drawableResId;
            this.isHandledWithinWhatsTools = false;
            this.domainTypeToUse = domainTypeToUse;
        }

        /**
         * External entries share right away. "Other Apps" shares the same way through the system
         * chooser.
         */
        public void handleShareClickForImage(Context context, String imagePathToUse, String messageToAppend, boolean isFromRecent) {
            // An in-app entry whose packageName matches no case does nothing on click.
            if (isHandledWithinWhatsTools) {
                switch (packageName) {
                    case "com.whatstools.showOtherApps":
                        openExternalAppForSharingImage(context, null, imagePathToUse, messageToAppend, isFromRecent);
                        break;
                    default:
                        break;
                }
            } else {
                shareImage(context, imagePathToUse, messageToAppend, isFromRecent);
            }
        }

        public void shareImage(Context context, String imagePathToUse, String messageToAppend, boolean isFromRecent) {
            openExternalAppForSharingImage(context, packageName, imagePathToUse, messageToAppend, isFromRecent);
        }

        public void shareText(Context context, String messageToAppend, boolean isFromRecent) {
            openExternalAppForSharingText(context, packageName, messageToAppend, isFromRecent);
        }

        /**
         * Debug text in the form "id => displayName ,, packageName".
         */
        @Override
        public String toString() {
            return uniqueId + " => " + displayName + " ,, " + packageName;
        }
    }

    /**
     * Logs under the fixed tag SimpleShareMenuFactory.
     */
    public static void log(String message) {
        FbbUtils.log("SimpleShareMenuFactory", message);
    }


}
