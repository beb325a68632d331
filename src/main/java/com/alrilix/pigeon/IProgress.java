package com.alrilix.pigeon;

/**
 * Progress callback for long-running work; callers set the range before updating.
 */
public interface IProgress {

	/**
	 * 更新进度
	 * 
	 * @param message
	 * @param progress
	 */
	void updateProgress(String message, int progress);

	/**
	 * 设置进度范围
	 * 
	 * @param minValue
	 * @param maxValue
	 */
	void setRange(int minValue, int maxValue);

	void close();

}
