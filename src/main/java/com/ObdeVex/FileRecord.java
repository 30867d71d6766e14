package com.ObdeVex;

/**
 * A login session of LawClient. Fields stay null or 0 until set.
 */
final class FileRecord
{
	// 用户名
	public String userName = null;
	// 密码
	public String password = null;
	// 登录口令
	public String token = null;
	// 口令有效期（分钟）
	public int tokenLifeMinutes = 0;
	// 口令过期的系统时间
	public long tokenExpireTime = 0;
}
