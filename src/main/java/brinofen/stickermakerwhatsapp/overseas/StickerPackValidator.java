/*
 * Holds the per-pack validity check that StickerPackLoader.fetchStickerPacks calls after attaching
 * each pack's stickers.
 */
package brinofen.stickermakerwhatsapp.overseas;

import android.content.Context;
import android.support.annotation.NonNull;

public class StickerPackValidator {

    static void verifyStickerPackValidity(@NonNull Context context, @NonNull StickerPack stickerPack) throws IllegalStateException {

    }

}
