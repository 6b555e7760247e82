/*
 * Callback that receives the image the user chose, as a File.
 */
package brinofen.stickermakerwhatsapp.interfaces;

import java.io.File;

public interface OnImageSelectedListener {

    public void onImageSelected(File imageFile);

}
