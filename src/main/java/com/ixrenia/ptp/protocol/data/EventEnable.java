package com.ixrenia.ptp.protocol.data;

/**
 * 签注事件消息能否被发送到主机的指示标志
 */
public enum EventEnable {
	/** 事件可以被发送 */
	EVENT_EN(0xAA),
	/** 事件禁止被发送 */
	EVENT_DIS(0x00),
	/** 空的标志 */
	EVENT_NONE(0xFF);
	
	/** 事件标识对应的枚举值 */
	private int value;
	
	/**
	 * 枚举构造函数
	 * @param value 标志对应的枚举值
	 */
	private EventEnable(int value) {
		this.value = value;
	}

	/**
	 * 获得事件表示对应的值
	 * @return 返回事件表示对应的值
	 */
	public int getValue() {
		return value;
	}
}
