/*
 * Callback through which a chosen image file is passed to a listener.
 */
package brinofen.stickermakerwhatsapp.image_editor.interfaces;

import java.io.File;

public interface OnImageSelectedListener {

    void onImageSelected(File photo);

}
