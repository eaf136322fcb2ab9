/*
 * Holds one img_upload row, its fields in the column order ImgUploadDB reads them, and rides on
 * UploadImgTask so a finished upload can be matched to its row. Only uploadStatus can change after
 * construction; set it, then call ImgUploadDB.update, which writes that field alone.
 */
package com.ralnevio.jiaolingmeilianfangxun.data.entity;

/**
 * 帖子里的一张图片, recordeId 和 recordeType 为所属任务的 taskId 和 tasktype
 */
public class UploadImgEntity {

	/**
	 * Row id from AUTOINCREMENT; ImgUploadDB.update matches on it and nothing else.
	 */
	private int id;
	private String recordeId;
	private String recordeType;
	private String localPic;
	private String serverPicUrl;
	private String serverThumbPicUrl;
	private int uploadStatus;

	public UploadImgEntity(int id, String recordeId, String recordeType, String localPic, String serverPicUrl, String serverThumbPicUrl, int uploadStatus) {
		this.id = id;
		this.recordeId = recordeId;
		this.recordeType = recordeType;
		this.localPic = localPic;
		this.serverPicUrl = serverPicUrl;
		this.serverThumbPicUrl = serverThumbPicUrl;
		this.uploadStatus = uploadStatus;
	}

	public int getId() {
		return id;
	}

	public String getRecordeId() {
		return recordeId;
	}

	public String getRecordeType() {
		return recordeType;
	}

	public String getLocalPic() {
		return localPic;
	}

	public String getServerPicUrl() {
		return serverPicUrl;
	}

	public String getServerThumbPicUrl() {
		return serverThumbPicUrl;
	}

	public int getUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(int uploadStatus) {
		this.uploadStatus = uploadStatus;
	}
}
