/*
 * Stores posts and replies waiting to be published, each found by the triple taskId, userId and
 * tasktype. getInstance shares one helper built on the application context; queryObjByTaskId reads
 * a task back as a TaskInfoEntity, update writes its taskStatus, delete removes it, and
 * updateUploadStatusToFailure turns every task left at status 1 into 3.
 */
package com.ralnevio.jiaolingmeilianfangxun.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnevio.jiaolingmeilianfangxun.data.entity.TaskInfoEntity;

/**
 * 待发布任务表, taskStatus: 1 发布中, 3 发布失败
 */
public class TaskInfoDB extends SQLiteOpenHelper {

	/**
	 * Shared selection for query, update and delete; arguments must follow the order taskId,
	 * userId, tasktype.
	 */
	private static final String WHERE = "taskId = ? AND userId = ? AND tasktype = ?";
	private static TaskInfoDB instance;

	private TaskInfoDB(Context context) {
		super(context, "task_info.db", null, 1);
	}

	public static synchronized TaskInfoDB getInstance(Context context) {
		if (instance == null) {
			instance = new TaskInfoDB(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// No primary key, so the same triple can be stored twice; taskStatus defaults to 0.
		db.execSQL("CREATE TABLE task_info (userId TEXT, taskId TEXT, taskSubId TEXT, tasktype TEXT, taskInfo TEXT, taskStatus INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns null when nothing matches; with several matching rows only the first the cursor
	 * yields is read.
	 */
	public TaskInfoEntity queryObjByTaskId(String taskId, String userId, String tasktype) {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT userId, taskId, taskSubId, tasktype, taskInfo, taskStatus FROM task_info WHERE " + WHERE,
				new String[] { taskId, userId, tasktype });
		TaskInfoEntity taskInfo = null;
		if (cursor.moveToFirst()) {
			taskInfo = new TaskInfoEntity(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getInt(5));
		}
		cursor.close();
		return taskInfo;
	}

	/**
	 * Only taskStatus is written, to every row with the same triple; the entity's other fields
	 * serve only to find them.
	 */
	public void update(TaskInfoEntity taskInfo) {
		ContentValues values = new ContentValues();
		values.put("taskStatus", taskInfo.getTaskStatus());
		getWritableDatabase().update("task_info", values, WHERE, new String[] { taskInfo.getTaskId(), taskInfo.getUserId(), taskInfo.getTasktype() });
	}

	public void delete(TaskInfoEntity taskInfo) {
		getWritableDatabase().delete("task_info", WHERE, new String[] { taskInfo.getTaskId(), taskInfo.getUserId(), taskInfo.getTasktype() });
	}

	/** 发布中的任务改为发布失败 */
	public void updateUploadStatusToFailure() {
		ContentValues values = new ContentValues();
		values.put("taskStatus", 3);
		getWritableDatabase().update("task_info", values, "taskStatus = ?", new String[] { "1" });
	}
}
