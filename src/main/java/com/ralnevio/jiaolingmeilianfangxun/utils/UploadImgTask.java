/*
 * Uploads one local file by streaming its bytes as the body of a POST to the server's /upload
 * path, with the picture and thumbnail addresses as URL-encoded query parameters, and hands the
 * first line of the reply to onResult. doInBackground runs on a worker thread, and AsyncTask
 * brings progress and result to onProgress and onResult on the main thread. The uploadImg and
 * taskInfo fields play no part in the upload; they let a subclass's callbacks tell which picture
 * and task a result belongs to.
 */
package com.ralnevio.jiaolingmeilianfangxun.utils;

import android.os.AsyncTask;

import com.ralnevio.jiaolingmeilianfangxun.core.http.HttpConfig;
import com.ralnevio.jiaolingmeilianfangxun.data.entity.TaskInfoEntity;
import com.ralnevio.jiaolingmeilianfangxun.data.entity.UploadImgEntity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 上传一张图片: execute(本地文件, 服务器图片地址, 服务器缩略图地址); 服务器保存了图片时结果为 "1"
 */
public abstract class UploadImgTask extends AsyncTask<String, Integer, String> {

	private UploadImgEntity uploadImgEntity;
	private TaskInfoEntity taskInfoEntity;

	public void setUploadImg(UploadImgEntity uploadImgEntity) {
		this.uploadImgEntity = uploadImgEntity;
	}

	public UploadImgEntity getUploadImg() {
		return uploadImgEntity;
	}

	public void setTaskInfo(TaskInfoEntity taskInfoEntity) {
		this.taskInfoEntity = taskInfoEntity;
	}

	public TaskInfoEntity getTaskInfo() {
		return taskInfoEntity;
	}

	/** 上传结果 */
	public abstract void onResult(String result);

	/** 上传进度 0-100 */
	public abstract void onProgress(Integer process);

	@Override
	protected String doInBackground(String... params) {
		try {
			File file = new File(params[0]);
			// Length is read before streaming; fixed-length mode requires exactly that many bytes
			// to be written afterwards.
			long length = file.length();
			InputStream in = new FileInputStream(file);
			HttpURLConnection conn = (HttpURLConnection) new URL(HttpConfig.server + "/upload?pic=" + URLEncoder.encode(params[1], "UTF-8")
					+ "&thumb=" + URLEncoder.encode(params[2], "UTF-8")).openConnection();
			conn.setDoOutput(true);
			// Sends a known Content-Length instead of buffering the whole body in memory first.
			conn.setFixedLengthStreamingMode(length);
			OutputStream out = conn.getOutputStream();
			byte[] buffer = new byte[4096];
			long sent = 0;
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
				sent += count;
				// Percent of bytes sent, e.g. 4096 of 10000 gives 40 and the last chunk gives 100.
				// An empty file never enters the loop, so no progress is reported and length 0 is
				// never divided by.
				publishProgress((int) (sent * 100 / length));
			}
			in.close();
			out.close();
			// Only the first line counts; an empty reply body gives null.
			return new BufferedReader(new InputStreamReader(conn.getInputStream())).readLine();
		} catch (IOException e) {
			// Failures come back as the exception text, which the caller sees as a result other
			// than "1".
			return e.toString();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		onProgress(values[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		onResult(result);
	}
}
