package brinofen.stickermakerwhatsapp.image_editor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database, which holds the exported_editor_images table.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "sticker_maker.db";
	private static final int DATABASE_VERSION = 1;

	public DatabaseOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(ExportedEditorImagesDataSource.TABLE.getCreateTableSql());
	}

	/**
	 * A newer schema drops the table and creates it again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		database.execSQL("drop table if exists " + ExportedEditorImagesDataSource.TABLE.TABLE_NAME);
		onCreate(database);
	}
}
