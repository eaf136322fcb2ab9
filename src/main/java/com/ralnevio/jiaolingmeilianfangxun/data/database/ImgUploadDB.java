/*
 * Keeps one SQLite row per picture of a pending post, keyed by an auto-increment id and tied to
 * its task through recordeId and recordeType. getInstance shares one helper built on the
 * application context. queryAllWithLoadFailureByTaskId hands out the pictures still to send,
 * update stores a picture's new uploadStatus by id, and deleteByTaskId drops all of a task's rows
 * whatever their status.
 */
package com.ralnevio.jiaolingmeilianfangxun.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnevio.jiaolingmeilianfangxun.data.entity.UploadImgEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 帖子图片表, uploadStatus: 1 上传中, 2 上传成功, 3 上传失败
 */
public class ImgUploadDB extends SQLiteOpenHelper {

	private static ImgUploadDB instance;

	private ImgUploadDB(Context context) {
		super(context, "img_upload.db", null, 1);
	}

	public static synchronized ImgUploadDB getInstance(Context context) {
		if (instance == null) {
			instance = new ImgUploadDB(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order here is the order the query reads by index; uploadStatus defaults to 0,
		// which is not 2, so a fresh row counts as not yet uploaded.
		db.execSQL("CREATE TABLE img_upload (id INTEGER PRIMARY KEY AUTOINCREMENT, recordeId TEXT, recordeType TEXT, localPic TEXT, serverPicUrl TEXT, serverThumbPicUrl TEXT, uploadStatus INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Writes only uploadStatus, matched by id alone; the entity's other fields are ignored, and an
	 * id with no row changes nothing.
	 */
	public void update(UploadImgEntity img) {
		ContentValues values = new ContentValues();
		values.put("uploadStatus", img.getUploadStatus());
		getWritableDatabase().update("img_upload", values, "id = ?", new String[] { String.valueOf(img.getId()) });
	}

	/** 任务中还没上传成功的图片 */
	public List<UploadImgEntity> queryAllWithLoadFailureByTaskId(String taskId, String tasktype) {
		// Takes every status but 2 (0, 1 or 3), lowest id first; e.g. ids 4, 5, 6 at statuses 0,
		// 2, 3 give ids 4 and 6. An empty list means every picture is at 2 or the task has none.
		Cursor cursor = getReadableDatabase().rawQuery("SELECT id, recordeId, recordeType, localPic, serverPicUrl, serverThumbPicUrl, uploadStatus FROM img_upload"
				+ " WHERE recordeId = ? AND recordeType = ? AND uploadStatus != 2 ORDER BY id", new String[] { taskId, tasktype });
		List<UploadImgEntity> list = new ArrayList<UploadImgEntity>();
		while (cursor.moveToNext()) {
			list.add(new UploadImgEntity(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6)));
		}
		cursor.close();
		return list;
	}

	public void deleteByTaskId(String taskId, String tasktype) {
		getWritableDatabase().delete("img_upload", "recordeId = ? AND recordeType = ?", new String[] { taskId, tasktype });
	}
}
