package com.ixrenia.ptp.protocol.data;

/**
 * 日志类型
 * 
 * 
 */
@SuppressWarnings("all")
public enum LogType {
	LOG_TYPE_SET_TIME, // 校时
	LOG_TYPE_READ_CARD, // 读卡
	LOG_TYPE_RACE_UPLOAD_CARD, // 上传记录
	LOG_TYPE_TRAIN_UPLOAD_CARD, // 上传训放记录
	LOG_TYPE_FORMAT, // 设置 初始化
	LOG_TYPE_database_FORMAT, // 数据格式化
	LOG_TYPE_CHANNEL_ADD, // 频道添加
	LOG_TYPE_CHANNEL_DEL, // 频道删除
	LOG_TYPE_CHANNEL_CONNECT, // 频道连接
	LOG_TYPE_CHANNEL_DISCONNECT, // 频道断连
	LOG_TYPE_RACE_EVENT_ADD, // 赛事添加
	LOG_TYPE_RACE_EVENT_DEL, // 赛事删除
	LOG_TYPE_RACE_EVENT_clear, // 赛事清除信鸽资料
	LOG_TYPE_RACE_EVENT_clear_cd,
	LOG_TYPE_TRAIN_EVENT_ADD, // 训放添加
	LOG_TYPE_TRAIN_EVENT_DEL, // 训放删除
	LOG_TYPE_pc_connect,// 接入电脑
	LOG_TYPE_race_event_end_time_MODIFIED; // 修改赛事卡最晚返棚时间
}
