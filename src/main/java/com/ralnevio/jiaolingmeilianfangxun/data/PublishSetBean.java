/*
 * Publish result decoded by Gson from the reply's data field by field name; missing numbers stay
 * 0. Serializable so it can travel inside an UploadItem.
 */
package com.ralnevio.jiaolingmeilianfangxun.data;

import java.io.Serializable;

/**
 * 发帖或评论的结果
 */
public class PublishSetBean implements Serializable {

	public String bbsforumid;
	public String replyid;
	public String userid;
	public String type;
	public int add_jifen;
	public int add_empiric;
}
