/*
 * Logging interface with five levels, each taking a tag and message, optionally with a Throwable,
 * and returning an int.
 */
package com.renrezo.qeepo.utils.photoview.log;

/**
 * A simple skeleton-logging interface.
 * 
 */
public interface Logger {

	int v(String tag, String msg);// 冗长的

	int v(String tag, String msg, Throwable tr);

	int d(String tag, String msg);// 调试

	int d(String tag, String msg, Throwable tr);

	int i(String tag, String msg);// 信息

	int i(String tag, String msg, Throwable tr);

	int w(String tag, String msg);// 警告

	int w(String tag, String msg, Throwable tr);

	int e(String tag, String msg);// 错误

	int e(String tag, String msg, Throwable tr);

}
