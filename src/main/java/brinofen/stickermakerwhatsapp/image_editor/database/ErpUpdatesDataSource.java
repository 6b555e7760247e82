/*
 * Declares an empty public class with no fields or methods.
 */
package brinofen.stickermakerwhatsapp.image_editor.database;

public class ErpUpdatesDataSource {
}
