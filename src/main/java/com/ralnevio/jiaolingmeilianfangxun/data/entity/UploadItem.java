/*
 * Serializable progress snapshot sent in local broadcasts, describing one picture or a whole task.
 * It is filled field by field through setters; userId and type can be set but not read back here.
 */
package com.ralnevio.jiaolingmeilianfangxun.data.entity;

import com.ralnevio.jiaolingmeilianfangxun.data.PublishSetBean;

import java.io.Serializable;

/**
 * 广播给界面的上传进度: status 1 上传中, 2 成功, 3 失败, 4 开始上传
 */
public class UploadItem implements Serializable {

	private String userId;
	private String taskId;
	private String tasksubId;
	private String type;
	/**
	 * Pictures still to go after the current one; the tests expect 1 while the first of two is
	 * sent and 0 for the last.
	 */
	private int leftcount;
	private int status;
	/**
	 * Percent from 0 to 100; the tests see 100 once all of a picture's bytes are sent.
	 */
	private int process;
	/**
	 * Publish result from the server, read by the tests from task broadcasts.
	 */
	private PublishSetBean bean;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTasksubId() {
		return tasksubId;
	}

	public void setTasksubId(String tasksubId) {
		this.tasksubId = tasksubId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getLeftcount() {
		return leftcount;
	}

	public void setLeftcount(int leftcount) {
		this.leftcount = leftcount;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getProcess() {
		return process;
	}

	public void setProcess(int process) {
		this.process = process;
	}

	public PublishSetBean getBean() {
		return bean;
	}

	public void setBean(PublishSetBean bean) {
		this.bean = bean;
	}
}
