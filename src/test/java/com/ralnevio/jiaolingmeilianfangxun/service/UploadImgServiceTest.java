/*
 * Checks UploadImgService end to end under Robolectric: each test seeds task_info and img_upload
 * rows, starts a local HTTP server from ForumServer on a free port, starts the service with the
 * stored TaskInfoEntity as extra, and records the local broadcasts it sends. Picture broadcasts go
 * to img as compact strings and task broadcasts to task; waitForTask drives the main looper until
 * enough task broadcasts have arrived. Assertions then check the final status, the broadcast
 * order, the latest toast, the files the server wrote under folder and what is left in both
 * tables.
 */
package com.ralnevio.jiaolingmeilianfangxun.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevio.jiaolingmeilianfangxun.core.http.HttpConfig;
import com.ralnevio.jiaolingmeilianfangxun.data.database.ImgUploadDB;
import com.ralnevio.jiaolingmeilianfangxun.data.database.TaskInfoDB;
import com.ralnevio.jiaolingmeilianfangxun.data.entity.UploadItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class UploadImgServiceTest {

	/**
	 * Action prefix; the receiver listens for the IMG and TASK suffixes, and each broadcast's
	 * UploadItem sits under its action plus "_DATA".
	 */
	private static final String ACTION = "com.ralnevio.jiaolingmeilianfangxun.UploadImgService.ACTION_UPLOAD_";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> img = new ArrayList<>();
	private final List<UploadItem> task = new ArrayList<>();
	private File folder;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		folder = Files.createTempDirectory("forum").toFile();
		// Network starts connected; keepsAndTellsFailures switches it off once.
		network(true);
		IntentFilter filter = new IntentFilter(ACTION + "IMG");
		filter.addAction(ACTION + "TASK");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				UploadItem item = (UploadItem) intent.getSerializableExtra(intent.getAction() + "_DATA");
				if (intent.getAction().endsWith("TASK")) {
					task.add(item);
				} else if (item.getStatus() != 1 || item.getProcess() == 100) {
					img.add(item.getTasksubId() + ":" + item.getStatus() + ":" + item.getLeftcount() + ":" + item.getProcess());
				}
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void serve(int points, int experience) throws Exception {
		// Port 0 lets the system pick a free port; points and experience come back in every
		// successful publish.
		server = ForumServer.start(0, folder, points, experience);
		HttpConfig.server = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void network(boolean connected) {
		// A null active network makes NetUtil.isConnected return false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	private void storeTask(String taskId, String subId, String userId) {
		// Values follow the table's column order userId, taskId, taskSubId, tasktype, taskInfo,
		// taskStatus, so every task starts at status 0 with type bbs.
		TaskInfoDB.getInstance(app).getWritableDatabase().execSQL("INSERT INTO task_info VALUES (?, ?, ?, 'bbs', 'text', 0)", new Object[] { userId, taskId, subId });
	}

	private long storePicture(String taskId, File file, String name) {
		// uploadStatus keeps its default 0, so the picture counts as pending; the server stores
		// files under folder by the path part of each address only, e.g. pic/a.png.
		ImgUploadDB.getInstance(app).getWritableDatabase().execSQL("INSERT INTO img_upload (recordeId, recordeType, localPic, serverPicUrl, serverThumbPicUrl)"
				+ " VALUES (?, 'bbs', ?, ?, ?)", new Object[] { taskId, file.getPath(), "http://forum/pic/" + name + ".png", "/thumb/" + name + ".png" });
		// AUTOINCREMENT ids only grow, so max(id) is the row just inserted.
		return DatabaseUtils.longForQuery(ImgUploadDB.getInstance(app).getReadableDatabase(), "SELECT max(id) FROM img_upload", null);
	}

	private File picture() throws Exception {
		File file = File.createTempFile("pic", ".png");
		// A 300 by 200 image, whose thumbnail comes out 100 wide and 200 * 100 / 300 = 66 high.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	private ServiceController<UploadImgService> start(String taskId, String userId) {
		// The extra is null when no such row exists.
		Intent intent = new Intent().putExtra("com.ralnevio.jiaolingmeilianfangxun.INTNET_PARAM_DATA_TASKID",
				TaskInfoDB.getInstance(app).queryObjByTaskId(taskId, userId, "bbs"));
		return Robolectric.buildService(UploadImgService.class, intent).create().startCommand(0, 1);
	}

	/** 等到收到 count 个任务广播, 返回最后一个的状态 */
	private int waitForTask(int count) throws Exception {
		// Up to 1000 rounds of 10 ms, about ten seconds; idling the main looper delivers handler
		// messages, AsyncTask callbacks and local broadcasts. On timeout task.get throws and the
		// test fails.
		for (int i = 0; i < 1000 && task.size() < count; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		return task.get(count - 1).getStatus();
	}

	private int taskStatus(String taskId, String userId) {
		return TaskInfoDB.getInstance(app).queryObjByTaskId(taskId, userId, "bbs").getTaskStatus();
	}

	@Test
	public void publishesPostWithPictures() throws Exception {
		serve(5, 3);
		storeTask("P1", null, "u1");
		long a = storePicture("P1", picture(), "a");
		long b = storePicture("P1", picture(), "b");
		start("P1", "u1");

		assertEquals(2, waitForTask(1));
		// Picture b, the higher id, is expected first; each picture goes start (4), 100 percent
		// (1), success (2), with leftcount 1 for b and 0 for a.
		assertEquals(List.of(b + ":4:1:0", b + ":1:1:100", b + ":2:1:0", a + ":4:0:0", a + ":1:0:100", a + ":2:0:0"), img);
		assertEquals("P1", task.get(0).getBean().bbsforumid);
		// The 5 and 3 are the grants passed to serve.
		assertEquals("发布成功,获得了5积分 3经验", ShadowToast.getTextOfLatestToast());
		assertEquals(300, ImageIO.read(new File(folder, "pic/a.png")).getWidth());
		// The thumbnail was scaled from 300 to 100 wide, while the stored picture keeps its 300.
		assertEquals(100, ImageIO.read(new File(folder, "thumb/b.png")).getWidth());
		assertNull(TaskInfoDB.getInstance(app).queryObjByTaskId("P1", "u1", "bbs"));
		assertEquals(0, ImgUploadDB.getInstance(app).queryAllWithLoadFailureByTaskId("P1", "bbs").size());
	}

	@Test
	public void publishesReplyWithoutPictures() throws Exception {
		serve(0, 0);
		storeTask("R1", "T9", "u1");
		start("R1", "u1");

		assertEquals(2, waitForTask(1));
		assertEquals("R1", task.get(0).getTaskId());
		// The reply's taskSubId T9 is expected back as bbsforumid; zero grants leave the toast
		// without a points part.
		assertEquals("T9", task.get(0).getBean().bbsforumid);
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		assertNull(TaskInfoDB.getInstance(app).queryObjByTaskId("R1", "u1", "bbs"));
	}

	@Test
	public void keepsAndTellsFailures() throws Exception {
		serve(0, 0);
		storeTask("N1", null, "u1");
		// With no active network the task is expected to fail with status 3 and stay in the table.
		network(false);
		start("N1", "u1");
		assertEquals(3, waitForTask(1));
		assertEquals(3, taskStatus("N1", "u1"));
		network(true);

		storeTask("F1", null, "u1");
		// createTempFile leaves the file empty, so the server reads no image, answers "0", and the
		// picture and task are expected to end at 3.
		File file = File.createTempFile("pic", ".png");
		long id = storePicture("F1", file, "f");
		start("F1", "u1");
		// task keeps every broadcast across starts, so each wait asks for one more than the one
		// before.
		assertEquals(3, waitForTask(2));
		assertEquals(id + ":3:0:0", img.get(img.size() - 1));
		assertEquals(3, taskStatus("F1", "u1"));
		assertEquals(3, ImgUploadDB.getInstance(app).queryAllWithLoadFailureByTaskId("F1", "bbs").get(0).getUploadStatus());
		// Filling the file and starting again must upload it, since a picture at status 3 is still
		// returned as pending.
		ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", file);
		start("F1", "u1");
		assertEquals(2, waitForTask(3));
		assertEquals(10, ImageIO.read(new File(folder, "pic/f.png")).getWidth());

		// An empty userId makes the server answer info 400, which must end as failure.
		storeTask("E1", null, "");
		start("E1", "");
		assertEquals(3, waitForTask(4));
		assertEquals(3, taskStatus("E1", ""));

		storeTask("X1", null, "u1");
		// With the server stopped the connection fails, which must also give status 3.
		server.stop(0);
		start("X1", "u1");
		assertEquals(3, waitForTask(5));
		assertEquals(3, taskStatus("X1", "u1"));
	}

	@Test
	public void ignoresSecondStartWhilePublishing() throws Exception {
		serve(0, 0);
		storeTask("D1", null, "u1");
		storePicture("D1", picture(), "d");
		// A second start command, startId 2, arrives while the first is publishing; the single
		// picture must still be announced as starting (status 4) only once.
		start("D1", "u1").startCommand(0, 2);
		waitForTask(1);
		assertEquals(1, img.stream().filter(item -> item.contains(":4:")).count());
	}

	@Test
	public void destroyMarksPublishingTasksFailed() throws Exception {
		serve(0, 0);
		storeTask("S1", null, "u1");
		storeTask("S2", null, "u1");
		TaskInfoDB.getInstance(app).getWritableDatabase().execSQL("UPDATE task_info SET taskStatus = 1 WHERE taskId = 'S1'");
		// Built without an intent and destroyed at once; the task at 1 must turn to 3 while the
		// one at 0 stays 0.
		Robolectric.buildService(UploadImgService.class).create().destroy();
		assertEquals(3, taskStatus("S1", "u1"));
		assertEquals(0, taskStatus("S2", "u1"));
	}
}
