/*
 * Version data from the update server. It is Serializable so it can travel as an intent extra to
 * the update activity, which compares these version codes with the installed one.
 */
package cn.ixvaren.android.utils.version;

import java.io.Serializable;

public interface IVersionDescription extends Serializable{
	
	/**
	 * 
	 * @Title: getLatestVersion 
	 * @Description: API 服务器上保存的最新安装包版本号
	 * @return int
	 */
	int getLatestVersion();
	
	/**
	 * 
	 * @Title: getSupportMinVersion 
	 * @Description: 支持安装最小的版本号，当安装包版本小于支持安装的最小版本号时强制升级
	 * @return int
	 */
	int getSupportMinVersion();
	
	/**
	 * 
	 * @Title: getDownloadUrl 
	 * @Description: 获取下载地址
	 * @return String
	 */
	String getDownloadUrl();
	
	/**
	 * 
	 * @Title: getBrowserDownloadUrl 
	 * @Description: 浏览器列表提示中的下载地址，用于浏览器下载最新的安装包。
	 * @return String
	 */
	String getBrowserDownloadUrl();
	
	/**
	 * Text shown as the body of the update dialog.
	 */
	String getUpdateMessage();
	
	/**
	 * 应用版本名
	 * @return
	 */
	String getVersionName();
}
