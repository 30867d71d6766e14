package com.ObdeVex;

/**
 * Plain data holder. Fields stay null or 0 until set.
 */
final class FileRecord
{
	// 标题
	public String title = null;
	// 下载网址
	public String url = null;
	// 本地路径
	public String localPath = null;
	// 文件类型
	public int type = 0;
	// 文件修改时间
	public long lastModified = 0;
}
