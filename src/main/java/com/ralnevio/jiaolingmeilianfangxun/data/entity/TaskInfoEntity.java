/*
 * Carries one task_info row between TaskInfoDB and the code that publishes it; Serializable so it
 * can travel as an intent extra, as the tests pass it to UploadImgService. Every field is fixed by
 * the constructor except taskStatus, which setTaskStatus changes before TaskInfoDB.update stores
 * it.
 */
package com.ralnevio.jiaolingmeilianfangxun.data.entity;

import java.io.Serializable;

/**
 * 待发布的帖子或评论
 */
public class TaskInfoEntity implements Serializable {

	private String userId;
	private String taskId;
	private String taskSubId;
	private String tasktype;
	private String taskInfo;
	private int taskStatus;

	public TaskInfoEntity(String userId, String taskId, String taskSubId, String tasktype, String taskInfo, int taskStatus) {
		this.userId = userId;
		this.taskId = taskId;
		this.taskSubId = taskSubId;
		this.tasktype = tasktype;
		this.taskInfo = taskInfo;
		this.taskStatus = taskStatus;
	}

	public String getUserId() {
		return userId;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getTaskSubId() {
		return taskSubId;
	}

	public String getTasktype() {
		return tasktype;
	}

	public String getTaskInfo() {
		return taskInfo;
	}

	public int getTaskStatus() {
		return taskStatus;
	}

	public void setTaskStatus(int taskStatus) {
		this.taskStatus = taskStatus;
	}
}
