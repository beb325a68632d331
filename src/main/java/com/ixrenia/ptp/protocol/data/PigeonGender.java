package com.ixrenia.ptp.protocol.data;

/**
 * 公鸽的性别
 */
public enum PigeonGender {
	/** 性别-公 */
	MALE(0x00),
	/** 性别-母 */
	FEMALE(0x01);
	
	/**
	 * 性别对应的值
	 */
	private int value;

	/**
	 * 指定性别值的构造函数
	 * @param value 性别值
	 */
	private PigeonGender(int value) {
		this.value = value;
	}
	
	/**
	 * 获得性别值
	 * @return 返回性别值
	 */
	int getValue() {
		return this.value;
	}
}
