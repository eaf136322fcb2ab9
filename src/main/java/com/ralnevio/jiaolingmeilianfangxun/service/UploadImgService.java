/*
 * Runs a started Android service that uploads a task's pending images one after another and then
 * publishes the task with a SOAP request. onStartCommand hands the intent's TaskInfoEntity to
 * uploadTask, which reloads it from TaskInfoDB, stacks the images from ImgUploadDB under the key
 * "taskId_tasktype" in uploadStacks and starts uploadImage. Each successful image pops the next
 * one, and an empty stack leads to publishTask, whose MyHandler deletes the task on success or
 * marks it with status 3 on failure. Progress and outcomes go out as local broadcasts carrying an
 * UploadItem, and a key's presence in uploadStacks marks that task as in progress.
 */
package com.ralnevio.jiaolingmeilianfangxun.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralnevio.jiaolingmeilianfangxun.R;
import com.ralnevio.jiaolingmeilianfangxun.config.Constant;
import com.ralnevio.jiaolingmeilianfangxun.core.http.HttpConfig;
import com.ralnevio.jiaolingmeilianfangxun.core.ui.ViewInject;
import com.ralnevio.jiaolingmeilianfangxun.core.utils.NetUtil;
import com.ralnevio.jiaolingmeilianfangxun.core.utils.OLog;
import com.ralnevio.jiaolingmeilianfangxun.core.utils.StringUtils;
import com.ralnevio.jiaolingmeilianfangxun.data.PublishSetBean;
import com.ralnevio.jiaolingmeilianfangxun.data.database.ImgUploadDB;
import com.ralnevio.jiaolingmeilianfangxun.data.database.TaskInfoDB;
import com.ralnevio.jiaolingmeilianfangxun.data.entity.TaskInfoEntity;
import com.ralnevio.jiaolingmeilianfangxun.data.entity.UploadImgEntity;
import com.ralnevio.jiaolingmeilianfangxun.data.entity.UploadItem;
import com.ralnevio.jiaolingmeilianfangxun.data.helper.HttpHelper;
import com.ralnevio.jiaolingmeilianfangxun.data.helper.NetStatus;
import com.ralnevio.jiaolingmeilianfangxun.data.helper.Param;
import com.ralnevio.jiaolingmeilianfangxun.utils.UploadImgTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * 上传图片的后台服务
 */
public class UploadImgService extends Service {

	/**
	 * Images still waiting per task, keyed by taskId + "_" + tasktype. While a key exists,
	 * uploadTask ignores new starts for that task, so every end path, whether failure or publish
	 * response, removes it.
	 */
	private Map<String, Stack<UploadImgEntity>> uploadStacks = new HashMap<String, Stack<UploadImgEntity>>();
	private LocalBroadcastManager localBroadcastManager;
	private Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started with an intent, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, which the system passes when it restarts a sticky service, leaves
		// taskInfo null, and uploadTask then returns at once.
		TaskInfoEntity taskInfo = null;
		if (intent != null) {
			taskInfo = (TaskInfoEntity) intent.getSerializableExtra("com.ralnevio.jiaolingmeilianfangxun.INTNET_PARAM_DATA_TASKID");
		}
		uploadTask(taskInfo);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 开始上传帖子里的图片
	 */
	private void uploadImage(TaskInfoEntity taskInfoEntity, UploadImgEntity uploadImgEntity) {
		// A new task object is built for each image, so the chain through onResult starts one
		// fresh task per image rather than reusing this one.
		UploadImgTask uploadImageTask = new UploadImgTask() {

			// Shared by onPreExecute and onResult for this one image: it keeps the ids and
			// leftcount set before the upload and later receives the final status.
			private UploadItem uploadItem = new UploadItem();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				UploadImgEntity imgEntity = getUploadImg();
				imgEntity.setUploadStatus(1);// 标记这条图片为上传中
				ImgUploadDB.getInstance(UploadImgService.this)
									.update(imgEntity);// 更新图片的上传状态
				uploadItem.setUserId(getTaskInfo().getUserId());
				uploadItem.setTaskId(getTaskInfo().getTaskId());
				uploadItem.setTasksubId(String.valueOf(getUploadImg().getId()));
				uploadItem.setType(getTaskInfo().getTasktype());
				// The lookup uses the image's record id and type, so these must match the task id
				// and type that uploadTask used for the key, or stack is null.
				Stack<UploadImgEntity> stack = uploadStacks.get(imgEntity.getRecordeId() + "_" + imgEntity.getRecordeType());
				// The current image was already popped, so this counts only images behind it: with
				// 3 images the first upload reports 2 and the last reports 0.
				uploadItem.setLeftcount(stack.size());

				// A separate item with status 4 and progress 0 announces the start, leaving
				// uploadItem untouched for the final result.
				UploadItem uploadItem2 = new UploadItem();
				uploadItem2.setStatus(4);
				uploadItem2.setUserId(getTaskInfo().getUserId());
				uploadItem2.setTaskId(getTaskInfo().getTaskId());
				uploadItem2.setTasksubId(String.valueOf(getUploadImg().getId()));
				uploadItem2.setType(getTaskInfo().getTasktype());
				uploadItem2.setLeftcount(uploadItem.getLeftcount());
				uploadItem2.setProcess(0);
				sendBroadcast("com.ralnevio.jiaolingmeilianfangxun.UploadImgService.ACTION_UPLOAD_IMG",
						"com.ralnevio.jiaolingmeilianfangxun.UploadImgService.ACTION_UPLOAD_IMG_DATA", uploadItem2);
			}

			@Override
			public void onResult(String result) {
				UploadImgEntity imgEntity = getUploadImg();
				// Only the exact string "1" counts as success; any other result, including null,
				// takes the failure branch.
				if ("1".equals(result)) {
					imgEntity.setUploadStatus(2);// 标记这条图片为上传成功
					ImgUploadDB.getInstance(UploadImgService.this)
										.update(imgEntity);// 更新图片的上传状态
					uploadItem.setStatus(2);
					sendBroadcast("com.ralnevio.jiaolingmeilianfangxun.UploadImgService.ACTION_UPLOAD_IMG",
							"com.ralnevio.jiaolingmeilianfangxun.UploadImgService.ACTION_UPLOAD_IMG_DATA", uploadItem);

					OLog.d("test", imgEntity.getServerPicUrl() + "上传成功");

					// 上传帖子中的其他图片
					Stack<UploadImgEntity> stack = uploadStacks.get(imgEntity.getRecordeId() + "_" + imgEntity.getRecordeType());
					// Success recurses through uploadImage with the next image, so images upload
					// strictly one at a time, and only the last success triggers publishing.
					if (!stack.isEmpty()) {
						uploadImage(getTaskInfo(), stack.pop());
					} else {// 没有图片需要上传了
						// 发帖或评论
						OLog.d("test", imgEntity.getRecordeId() + "任务图片已上传完成了");
						publishTask(getTaskInfo());
					}
				} else {// 上传失败
					// Removing the key lets a later start retry the whole task; images left on the
					// stack are simply dropped here and reloaded from the database next time.
					uploadStacks.remove(getTaskInfo().getTaskId() + "_" + getTaskInfo().getTasktype());
					imgEntity.setUploadStatus(3);// 标记这条图片为上传失败
					ImgUploadDB.getInstance(UploadImgService.this)
								.update(imgEntity);// 更新图片的上传状态
					// The task is re-read from the database so its stored row, not the in-memory
					// copy, gets status 3.
					TaskInfoEntity taskInfoEntity = TaskInfoDB.getInstance(UploadImgService.this)
										.queryObjByTaskId(getTaskInfo().getTaskId(), getTaskInfo().getUserId(), getTaskInfo().getTasktype());
					if (taskInfoEntity != null) {
						OLog.d("test", "更改任务发布状态");
						taskInfoEntity.setTaskStatus(3);
						TaskInfoDB.getInstance(UploadImgService.this)
											.update(taskInfoEntity);
					}
					OLog.d("test", imgEntity.getServerPicUrl() + "上传失败");
					uploadItem.setStatus(3);
					// Failure goes out on both the task action and the image action, so listeners
					// of either hear about it.
					sendBroadcast("com.ralnevio.jiaolingmeilianfangxun.UploadImgService.ACTION_UPLOAD_TASK",
							"com.ralnevio.jiaolingmeilianfangxun.UploadImgService.ACTION_UPLOAD_TASK_DATA", uploadItem);
					sendBroadcast("com.ralnevio.jiaolingmeilianfangxun.UploadImgService.ACTION_UPLOAD_IMG",
							"com.ralnevio.jiaolingmeilianfangxun.UploadImgService.ACTION_UPLOAD_IMG_DATA", uploadItem);
				}
			}

			@Override
			public void onProgress(Integer process) {
				// Each progress tick sends a fresh item with status 1, the leftcount captured in
				// onPreExecute and the reported progress.
				UploadItem uploadItem2 = new UploadItem();
				uploadItem2.setStatus(1);
				uploadItem2.setUserId(getTaskInfo().getUserId());
				uploadItem2.setTaskId(getTaskInfo().getTaskId());
				uploadItem2.setTasksubId(String.valueOf(getUploadImg().getId()));
				uploadItem2.setType(getTaskInfo().getTasktype());
				uploadItem2.setLeftcount(uploadItem.getLeftcount());
				uploadItem2.setProcess(process);
				OLog.d("test", "process=" + process);
				sendBroadcast("com.ralnevio.jiaolingmeilianfangxun.UploadImgService.ACTION_UPLOAD_IMG",
						"com.ralnevio.jiaolingmeilianfangxun.UploadImgService.ACTION_UPLOAD_IMG_DATA", uploadItem2);
			}
		};
		// Both setters must run before execute, because the callbacks read the image and task back
		// through getUploadImg and getTaskInfo.
		uploadImageTask.setUploadImg(uploadImgEntity);
		uploadImageTask.setTaskInfo(taskInfoEntity);
		uploadImageTask.execute(uploadImgEntity.getLocalPic(), uploadImgEntity.getServerPicUrl(), uploadImgEntity.getServerThumbPicUrl());
	}

	/**
	 * Sends through LocalBroadcastManager, so only receivers registered in this app's process get
	 * the UploadItem.
	 */
	private void sendBroadcast(String action, String extraKey, UploadItem uploadItem) {
		Intent intent = new Intent(action);
		intent.putExtra(extraKey, uploadItem);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void uploadTask(TaskInfoEntity taskInfoEntity) {
		if (taskInfoEntity == null) {
			return;
		}
		// When offline, no upload is tried: the stored task is marked with status 3 and a failure
		// is broadcast on the task action.
		if (!NetUtil.isConnected(this)) {
			taskInfoEntity = TaskInfoDB.getInstance(this)
								.queryObjByTaskId(taskInfoEntity.getTaskId(), taskInfoEntity.getUserId(), taskInfoEntity.getTasktype());
			if (taskInfoEntity != null) {
				OLog.d("test", "更改任务发布状态");
				taskInfoEntity.setTaskStatus(3);
				TaskInfoDB.getInstance(UploadImgService.this)
									.update(taskInfoEntity);
				UploadItem uploadItem = new UploadItem();
				uploadItem.setUserId(taskInfoEntity.getUserId());
				uploadItem.setType(taskInfoEntity.getTasktype());
				uploadItem.setTaskId(taskInfoEntity.getTaskId());
				uploadItem.setStatus(3);
				sendBroadcast("com.ralnevio.jiaolingmeilianfangxun.UploadImgService.ACTION_UPLOAD_TASK",
						"com.ralnevio.jiaolingmeilianfangxun.UploadImgService.ACTION_UPLOAD_TASK_DATA", uploadItem);
			}
			return;
		}

		Stack<UploadImgEntity> runningStack = uploadStacks.get(taskInfoEntity.getTaskId() + "_" + taskInfoEntity.getTasktype());
		// A task already in uploadStacks is being uploaded or published, so a repeated start is
		// ignored.
		if (runningStack != null) {// 表示该任务正在发布中
			return;
		}
		// The database copy replaces the one from the intent; if the row is gone, nothing is
		// uploaded or published.
		TaskInfoEntity latestTaskInfo = TaskInfoDB.getInstance(this)
							.queryObjByTaskId(taskInfoEntity.getTaskId(), taskInfoEntity.getUserId(), taskInfoEntity.getTasktype());
		if (latestTaskInfo != null) {
			Log.d("test", "最新任务" + latestTaskInfo.getTaskId() + "==" + latestTaskInfo.getTaskInfo());
		} else {
			Log.d("test", "数据库中找不到任务=" + taskInfoEntity.getTaskId() + "==" + taskInfoEntity.getTaskInfo());
			return;
		}
		taskInfoEntity = latestTaskInfo;

		List<UploadImgEntity> taskImgList = ImgUploadDB.getInstance(this)
							.queryAllWithLoadFailureByTaskId(taskInfoEntity.getTaskId(), taskInfoEntity.getTasktype());
		// With no images to send, the task is marked and published directly.
		if (taskImgList == null || taskImgList.isEmpty()) {
			uploadStacks.remove(taskInfoEntity.getTaskId() + "_" + taskInfoEntity.getTasktype());

			taskInfoEntity.setTaskStatus(1);// 正在发贴
			TaskInfoDB.getInstance(this)
								.update(taskInfoEntity);

			publishTask(taskInfoEntity);
		} else {
			// Pushing in list order makes pop return the last entry first: a list [a, b, c]
			// uploads c, then b, then a.
			Stack<UploadImgEntity> stack = new Stack<UploadImgEntity>();
			for (int i = 0; i < taskImgList.size(); i++) {
				stack.push(taskImgList.get(i));
			}
			uploadStacks.put(taskInfoEntity.getTaskId() + "_" + taskInfoEntity.getTasktype(), stack);

			taskInfoEntity.setTaskStatus(1);// 正在发贴
			TaskInfoDB.getInstance(this)
								.update(taskInfoEntity);
			// Popping before uploadImage keeps the first image out of the leftcount that
			// onPreExecute reads.
			UploadImgEntity uploadImgEntity = stack.pop();
			uploadImage(taskInfoEntity, uploadImgEntity);
		}
	}

	private void publishTask(final TaskInfoEntity taskInfoEntity) {
		Param param = new Param("bbsforumpublish");

		// A non-empty taskSubId makes this a reply: bbsforumid takes the sub id and replyid takes
		// the task id; otherwise bbsforumid takes the task id.
		if (!StringUtils.isEmpty(taskInfoEntity.getTaskSubId())) {
			param.add("bbsforumid", taskInfoEntity.getTaskSubId());
			param.add("replyid", taskInfoEntity.getTaskId());
		} else {
			param.add("bbsforumid", taskInfoEntity.getTaskId());
		}
		param.add("userid", taskInfoEntity.getUserId());
		param.add("type", taskInfoEntity.getTasktype());
		// Each publish gets its own handler holding its task, so the response clears and updates
		// the right entry.
		MyHandler handler = new MyHandler();
		handler.setTaskInfo(taskInfoEntity);
		HttpHelper.send(null, this, "", HttpConfig.RequestMode.SOAP,
				false, param.getParams(), PublishSetBean.class, false, 16389, handler);

	}

	/**
	 * 服务销毁时，将未完成的上传状态改成失败
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		TaskInfoDB.getInstance(this).updateUploadStatusToFailure();
	}
	/**
	 * Receives the publish response: what 1 carries a reply in a NetStatus, what 2 means the
	 * request failed, and both failure paths mark the task with status 3 and broadcast it.
	 */
	class MyHandler extends Handler {

		private TaskInfoEntity taskInfo = null;

		public void setTaskInfo(TaskInfoEntity taskInfo) {
			this.taskInfo = taskInfo;
		}

		@Override
		public void handleMessage(Message msg) {
			NetStatus netStatus = (NetStatus) msg.obj;
			switch (msg.what) {
			case 1:
				if (taskInfo != null) {
					// The key is cleared whether or not the server accepted the publish, so the
					// task can be started again.
					uploadStacks.remove(taskInfo.getTaskId() + "_" + taskInfo.getTasktype());
				}
				// Only an info of "500" counts as published; any other value follows the failure
				// path below.
				if ("500".equals(netStatus.info)) {
					OLog.d("test", "任务发布成功了");
					PublishSetBean publishSetBean = (PublishSetBean) netStatus.object;
					String taskId;
					// Choosing replyid before bbsforumid mirrors how publishTask filled these
					// fields, so the lookup finds the row that was sent.
					if (!StringUtils.isEmpty(publishSetBean.replyid)) {
						taskId = publishSetBean.replyid;
					} else {
						taskId = publishSetBean.bbsforumid;
					}
					TaskInfoEntity taskInfoEntity = TaskInfoDB.getInstance(UploadImgService.this)
										.queryObjByTaskId(taskId, publishSetBean.userid, publishSetBean.type);
					if (taskInfoEntity != null) {
						OLog.d("test", "更改任务发布状态(删除该任务所有信息)");
						// A published task is removed completely, together with all of its image
						// rows.
						TaskInfoDB.getInstance(UploadImgService.this)
											.delete(taskInfoEntity);
						ImgUploadDB.getInstance(UploadImgService.this)
											.deleteByTaskId(taskInfoEntity.getTaskId(), taskInfoEntity.getTasktype());
					}
					// For example, add_jifen 5 and add_empiric 0 give the success text plus
					// ",获得了", then "5", the points label and a space.
					StringBuilder toast = new StringBuilder();
					toast.append(UploadImgService.this.getString(R.string.task_publish_success));
					if(publishSetBean != null && (publishSetBean.add_jifen > 0 || publishSetBean.add_empiric > 0)){
						toast.append(",获得了");
						if(publishSetBean.add_jifen > 0){
							toast.append(publishSetBean.add_jifen).append(Constant.TypeLable.POINTS + " ");
						}
						if(publishSetBean.add_empiric > 0){
							toast.append(publishSetBean.add_empiric).append(UploadImgService.this.getString(R.string.exp));
						}
					}
					ViewInject.toast(toast.toString());
					UploadItem uploadItem = new UploadItem();
					uploadItem.setUserId(publishSetBean.userid);
					uploadItem.setType(publishSetBean.type);
					if (!StringUtils.isEmpty(publishSetBean.replyid)) {
						uploadItem.setTaskId(publishSetBean.replyid);
					} else {
						uploadItem.setTaskId(publishSetBean.bbsforumid);
					}
					uploadItem.setStatus(2);
					uploadItem.setBean(publishSetBean);
					sendBroadcast("com.ralnevio.jiaolingmeilianfangxun.UploadImgService.ACTION_UPLOAD_TASK",
							"com.ralnevio.jiaolingmeilianfangxun.UploadImgService.ACTION_UPLOAD_TASK_DATA", uploadItem);
				} else {
					OLog.d("test", "任务发布失败了");
					if (taskInfo != null) {
						uploadStacks.remove(taskInfo.getTaskId() + "_" + taskInfo.getTasktype());

						// The stored row is re-read before being marked with status 3, as in the
						// image failure path.
						TaskInfoEntity taskInfoEntity = TaskInfoDB.getInstance(UploadImgService.this)
										.queryObjByTaskId(taskInfo.getTaskId(), taskInfo.getUserId(), taskInfo.getTasktype());
						if (taskInfoEntity != null) {
							OLog.d("test", "更改任务发布状态");
							taskInfoEntity.setTaskStatus(3);
							TaskInfoDB.getInstance(UploadImgService.this)
												.update(taskInfoEntity);
							UploadItem uploadItem = new UploadItem();
							uploadItem.setUserId(taskInfoEntity.getUserId());
							uploadItem.setType(taskInfoEntity.getTasktype());
							uploadItem.setTaskId(taskInfoEntity.getTaskId());
							uploadItem.setStatus(3);
							sendBroadcast("com.ralnevio.jiaolingmeilianfangxun.UploadImgService.ACTION_UPLOAD_TASK",
									"com.ralnevio.jiaolingmeilianfangxun.UploadImgService.ACTION_UPLOAD_TASK_DATA", uploadItem);
						}
					}
				}

				break;

			// A failed request is handled like a rejected publish: the key is cleared, the task
			// gets status 3 and a failure is broadcast.
			case 2:
				OLog.d("test", "任务发布失败了");
				if (taskInfo != null) {
					uploadStacks.remove(taskInfo.getTaskId() + "_" + taskInfo.getTasktype());

					TaskInfoEntity taskInfoEntity = TaskInfoDB.getInstance(UploadImgService.this)
										.queryObjByTaskId(taskInfo.getTaskId(), taskInfo.getUserId(), taskInfo.getTasktype());
					if (taskInfoEntity != null) {
						OLog.d("test", "更改任务发布状态");
						taskInfoEntity.setTaskStatus(3);
						TaskInfoDB.getInstance(UploadImgService.this)
											.update(taskInfoEntity);
						UploadItem uploadItem = new UploadItem();
						uploadItem.setUserId(taskInfoEntity.getUserId());
						uploadItem.setType(taskInfoEntity.getTasktype());
						uploadItem.setTaskId(taskInfoEntity.getTaskId());
						uploadItem.setStatus(3);
						sendBroadcast("com.ralnevio.jiaolingmeilianfangxun.UploadImgService.ACTION_UPLOAD_TASK",
								"com.ralnevio.jiaolingmeilianfangxun.UploadImgService.ACTION_UPLOAD_TASK_DATA", uploadItem);
					}
				}
				break;
			default:
				break;
			}

		}
	}
}
