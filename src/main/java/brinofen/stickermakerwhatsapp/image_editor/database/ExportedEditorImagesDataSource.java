/*
 * Wraps one SQLite table of exported editor images. It offers inserts, deletes, lookups by id or
 * sticker pack, and updates for caption, hashtags, favourite count and trending flag. open must be
 * called before any query or update, because the database field stays null until then, and close
 * releases the helper. Update methods that take a model also copy the new values into that object,
 * so callers need not reload it. TABLE holds the schema SQL and the column names used by every
 * query.
 */
package brinofen.stickermakerwhatsapp.image_editor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Size;
import brinofen.stickermakerwhatsapp.image_editor.controllers.HashtagManager;
import brinofen.stickermakerwhatsapp.image_editor.models.ExportedEditorImage;
import brinofen.stickermakerwhatsapp.image_editor.models.Hashtag;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontLanguage;

import java.util.ArrayList;

import org.json.JSONException;

public class ExportedEditorImagesDataSource {

	private SQLiteDatabase database;
	private DatabaseOpenHelper dbHelper;

	public ExportedEditorImagesDataSource(Context context) {
		dbHelper = new DatabaseOpenHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Inserts a row with a caller-chosen id and returns false only when an exception is thrown,
	 * for example a null imageSize; the row id returned by insert is not examined.
	 */
	public boolean insertExportedEditorImageForExistingImage(String uniqueId,
															 Size imageSize,
															 int stickerPackId, final long id) {

		try {
			ContentValues values = new ContentValues();
			values.put(TABLE.Columns.ID, id);
			values.put(TABLE.Columns.UNIQUE_ID, uniqueId);
			values.put(TABLE.Columns.STICKER_PACK_ID, stickerPackId);
			values.put(TABLE.Columns.ORDER_BY_INDEX, 0);
			try {
				// If serialising the size fails, the column is left out, and the image_size NOT
				// NULL constraint then makes SQLite refuse the row.
				values.put(TABLE.Columns.IMAGE_SIZE, imageSize.toJsonObject().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			values.put(TABLE.Columns.IS_SHARED_AS_TRENDING, 0);
			values.put(TABLE.Columns.HASHTAGS, "");

			database.insert(TABLE.TABLE_NAME, null, values);

			return true;
		} catch (Exception exp) {
			return false;
		}

	}

	/**
	 * Inserts with an explicit id, then reads the row back so the model carries the column
	 * defaults, such as a null caption and 0 favourites. Because id is an INTEGER PRIMARY KEY it
	 * is the rowid, so insertId equals the id passed in; for example, id 42 is re-queried as "id =
	 * 42".
	 */
	public ExportedEditorImage insertExportedEditorImage(String uniqueId,
														 Size imageSize,
														 int stickerPackId, final long id) {
		ContentValues values = new ContentValues();
		values.put(TABLE.Columns.ID, id);
		values.put(TABLE.Columns.UNIQUE_ID, uniqueId);
		values.put(TABLE.Columns.STICKER_PACK_ID, stickerPackId);
		values.put(TABLE.Columns.ORDER_BY_INDEX, 0);
		try {
			values.put(TABLE.Columns.IMAGE_SIZE, imageSize.toJsonObject().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		values.put(TABLE.Columns.IS_SHARED_AS_TRENDING, 0);
		values.put(TABLE.Columns.HASHTAGS, "");

		long insertId = database.insert(TABLE.TABLE_NAME, null, values);

		// The model is built from allColumns only, which leave out sticker_pack_id, order_by_index
		// and _creation_timestamp.
		Cursor cursor = database.query(TABLE.TABLE_NAME,
				TABLE.allColumns, TABLE.Columns.ID + " = " + insertId, null, null, null, null);
		cursor.moveToFirst();

		ExportedEditorImage exportedEditorImage = null;
		try {
			exportedEditorImage = ExportedEditorImage.from(cursor);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cursor.close();
		log("ExportedEditorImage added with id: " + insertId);
		return exportedEditorImage;
	}


	/**
	 * No id is supplied, so SQLite assigns the next autoincrement id, and sticker_pack_id and
	 * order_by_index take their default of 0.
	 */
	public ExportedEditorImage insertExportedEditorImage_UnUsed(String uniqueId,
																Size imageSize,
																boolean isSharedAsTrending) {
		ContentValues values = new ContentValues();
		values.put(TABLE.Columns.UNIQUE_ID, uniqueId);
		try {
			values.put(TABLE.Columns.IMAGE_SIZE, imageSize.toJsonObject().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		values.put(TABLE.Columns.IS_SHARED_AS_TRENDING, isSharedAsTrending ? 1 : 0);
		values.put(TABLE.Columns.HASHTAGS, "");

		long insertId = database.insert(TABLE.TABLE_NAME, null, values);

		Cursor cursor = database.query(TABLE.TABLE_NAME,
				TABLE.allColumns, TABLE.Columns.ID + " = " + insertId, null, null, null, null);
		cursor.moveToFirst();

		ExportedEditorImage exportedEditorImage = null;
		try {
			exportedEditorImage = ExportedEditorImage.from(cursor);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cursor.close();
		log("ExportedEditorImage added with id: " + insertId);
		return exportedEditorImage;
	}

	/**
	 * Any exception while building the model, including one from an empty cursor, is caught and
	 * null is returned.
	 */
	public ExportedEditorImage getExportedEditorImageFromId(long id) {
		Cursor cursor = database.query(TABLE.TABLE_NAME,
				TABLE.allColumns, TABLE.Columns.ID + " = " + id, null, null, null, null);
		cursor.moveToFirst();
		ExportedEditorImage editorImage = null;
		try {
			editorImage = ExportedEditorImage.from(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		}
		cursor.close();
		log("ExportedEditorImage returning with id: " + id + " -- " + editorImage);
		return editorImage;
	}

	public void deleteAllExportedEditorImages() {
		log("ExportedEditorImage deleting all");
		database.delete(TABLE.TABLE_NAME, null, null);
	}

	public void deleteExportedEditorImage(long id) {
		log("ExportedEditorImage deleted with id: " + id);
		database.delete(TABLE.TABLE_NAME, TABLE.Columns.ID + " = " + id, null);
	}

	/**
	 * Deletes by the model's id only; the model object itself is left unchanged.
	 */
	public void deleteExportedEditorImage(ExportedEditorImage exportedEditorImage) {
		long id = exportedEditorImage.getId();
		deleteExportedEditorImage(id);
	}

	public void setExportedEditorImageCaptionAndHashtags(ExportedEditorImage exportedEditorImage, String caption, CustomFontLanguage captionLanguage, ArrayList<Hashtag> hashtags) {
		long id = exportedEditorImage.getId();
		ContentValues values = new ContentValues();

		// A null caption is stored as an empty string and a null language as ENGLISH, and the
		// model receives the same substituted values.
		if (caption == null) caption = "";
		if (captionLanguage == null) captionLanguage = CustomFontLanguage.ENGLISH;
		values.put(TABLE.Columns.CAPTION, caption);
		values.put(TABLE.Columns.CAPTION_LANGUAGE, captionLanguage.toString());
		// A null hashtags list leaves the stored column as it is, although the model's hashtags
		// are still set to null below.
		if (hashtags != null) {
			values.put(TABLE.Columns.HASHTAGS, HashtagManager.toCsvString(hashtags));
		}
		database.update(TABLE.TABLE_NAME,
				values, TABLE.Columns.ID + " = " + id, null);

		exportedEditorImage.setHashtags(hashtags);
		exportedEditorImage.setCaption(caption);
		exportedEditorImage.setCaptionLanguage(captionLanguage);
	}

	/**
	 * Matches by unique_id through a bound argument; unique_id is not declared unique in the
	 * schema, so every row sharing it is updated.
	 */
	public void updateNumberOfFavorites(String imageUniqueId, int numberOfUpdates) {
		ContentValues values = new ContentValues();
		values.put(TABLE.Columns.NUMBER_OF_FAVORITES, numberOfUpdates);
		database.update(TABLE.TABLE_NAME, values, TABLE.Columns.UNIQUE_ID +
				" = ?", new String[]{String.valueOf(imageUniqueId)});
	}

	public void updateNumberOfFavorites(ExportedEditorImage exportedEditorImage, int numberOfUpdates) {
		long id = exportedEditorImage.getId();
		ContentValues values = new ContentValues();
		values.put(TABLE.Columns.NUMBER_OF_FAVORITES, numberOfUpdates);
		database.update(TABLE.TABLE_NAME, values, TABLE.Columns.ID +
				" = " + id, null);
		exportedEditorImage.setNumberOfFavorites(numberOfUpdates);
	}

	public void setExportedEditorImageAsSharedAsTrending(ExportedEditorImage exportedEditorImage, boolean trending) {
		long id = exportedEditorImage.getId();
		ContentValues values = new ContentValues();
		values.put(TABLE.Columns.IS_SHARED_AS_TRENDING, trending ? 1 : 0);
		database.update(TABLE.TABLE_NAME,
				values, TABLE.Columns.ID + " = " + id, null);
		exportedEditorImage.setIsSharedAsTrending(trending);
	}

	public ArrayList<ExportedEditorImage> getAllExportedEditorImages() {
		return getAllExportedEditorImages(-1);
	}

	/**
	 * -1 means no filter; any other value selects rows whose sticker_pack_id equals it, for
	 * example 3 becomes "sticker_pack_id = 3". Rows come newest id first, and a row whose model
	 * fails to parse is skipped.
	 */
	public ArrayList<ExportedEditorImage> getAllExportedEditorImages(int stickerPackId) {
		ArrayList<ExportedEditorImage> editorImages = new ArrayList<>();
		String selectionCriteria = null;
		if (stickerPackId != -1)
			selectionCriteria = TABLE.Columns.STICKER_PACK_ID + " = " + stickerPackId;

		Cursor cursor;
		if (stickerPackId == -1) {
			cursor = database.query(TABLE.TABLE_NAME,
					TABLE.allColumns, selectionCriteria, null, null, null, TABLE.Columns.ID + " desc");
		} else {
			cursor = database.query(TABLE.TABLE_NAME,
					TABLE.allColumns, selectionCriteria, null, null, null, TABLE.Columns.ID + " desc");
		}

		// On an empty result moveToFirst leaves the cursor after the last row, so the loop body
		// never runs and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			try {
				editorImages.add(ExportedEditorImage.from(cursor));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			cursor.moveToNext();
		}
		cursor.close();
		log("Returning all ExportedEditorImages : : " + editorImages.size());
		return editorImages;
	}

	public ArrayList<ExportedEditorImage> getAllExportedEditorImagesOfStickerPack(int stickerPackId) {
		return getAllExportedEditorImages(stickerPackId);
	}

	public static void log(String msg) {
		FbbUtils.log("ExportedEditorImageDataSource", msg);
	}

	public static final class TABLE {
		public static final String TABLE_NAME = "exported_editor_images";
		public static final String[] allColumns = {
				Columns.ID,
				Columns.UNIQUE_ID,
				Columns.CAPTION,
				Columns.CAPTION_LANGUAGE,
				Columns.IMAGE_SIZE,
				Columns.NUMBER_OF_FAVORITES,
				Columns.IS_SHARED_AS_TRENDING,
				Columns.HASHTAGS,
		};

		public static String getCreateTableSql() {
			// The id column is an autoincrement primary key, so ids passed to the insert methods
			// must not repeat an existing row's id.
			return "create table " + TABLE_NAME + " ( id integer primary key autoincrement " +
					", _creation_timestamp integer " +


					", " + Columns.UNIQUE_ID + " text not null " +
					",  " + Columns.STICKER_PACK_ID + " INTEGER DEFAULT 0 " +
					",  " + Columns.ORDER_BY_INDEX + " INTEGER DEFAULT 0 " +
					",  " + Columns.CAPTION + " text  null " +
					",  " + Columns.CAPTION_LANGUAGE + " text  null " +
					",  " + Columns.IMAGE_SIZE + " text not null " +

					",  " + Columns.NUMBER_OF_FAVORITES + " INTEGER DEFAULT 0 " +
					",  " + Columns.IS_SHARED_AS_TRENDING + " INTEGER DEFAULT 0 " +
					",  " + Columns.HASHTAGS + " text null );  ";

		}

		public static final class Columns {
			public final static String ID = "id";
			public final static String UNIQUE_ID = "unique_id";
			public final static String CAPTION = "caption";
			public final static String CAPTION_LANGUAGE = "caption_language";
			public final static String IMAGE_SIZE = "image_size";

			public final static String NUMBER_OF_FAVORITES = "number_of_favorites";
			public final static String IS_SHARED_AS_TRENDING = "is_shared_as_trending";
			public final static String HASHTAGS = "hashtags";

			public final static String STICKER_PACK_ID = "sticker_pack_id";
			public final static String ORDER_BY_INDEX = "order_by_index";
			public final static String _CREATION_TIMESTAMP = "_creation_timestamp";
		}
	}
}
