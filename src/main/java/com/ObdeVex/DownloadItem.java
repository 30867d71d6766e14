package com.ObdeVex;

import java.util.ArrayList;

/**
* 保存下载项的描述内容。
*/
final class DownloadItem extends OperationResult
{
	/**
	* 描述内容归属的数据库名称。
	*/
	public String title="";
	
	/**
	* 常规描述信息。
	*/
	public String info="";
	
	/**
	* 下载地址。
	*/
	public String url="";

	/**
	* 数据库有效性状态。
	*/
	public int status=0;
	
	/**
	* 更新提示列表。
	*/
	public ArrayList entries=null;
}
