package com.ObdeVex;

import java.util.ArrayList;

/**
* 保存下载项的描述内容。
*/
final class DownloadItem extends OperationResult
{
	/**
	* 下载数据库文件的基础地址。
	*/
	public String baseUrl="";
	
	/**
	* 新版软件的下载地址，为空表示没有新版。
	*/
	public String appUrl="";
	
	/**
	* 新版软件的提示信息。
	*/
	public String appInfo="";

	/**
	* 服务器提供的数据库个数。
	*/
	public int count=0;
	
	/**
	* 更新提示列表。
	*/
	public ArrayList entries=null;
}
