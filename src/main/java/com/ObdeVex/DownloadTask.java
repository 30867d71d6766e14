package com.ObdeVex;

// 在线法规及其所在页的记录号
final class DownloadTask
extends OperationResult
{
	// 记录总数
	public int count = 0;
	// 本页第一条记录在列表中的位置
	public int startIndex = 0;
	// 当前法规在列表中的位置
	public int curIndex = 0;
	// 当前法规
	public LawRecord item = null;
	// 本页各条记录的id
	public int[] ids = null;
}
