package com.ObdeVex;

// 下载URL列表容器
final class DownloadTask
extends OperationResult
{
	// URL总数
	public int totalCount = 0;
	// 已经完成下载的URL数
	public int doneCount = 0;
	// 下载失败的URL数
	public int failCount = 0;
	// 下载的内容条目
	public LawRecord item = null;
	// 需要下载的分页索引
	public int[] pageIndexes = null;
}
