/*
 * Turns a received timer packet into a list of arrival times. getHomeTimes picks a decoder by
 * packet length: a 72-byte packet goes to handleYUNFEIDevice and any other length to
 * handleAIYUDevice. Both decoders catch every exception and return null instead of throwing.
 */
package com.alrilix.pigeon.device.pigeontimer;

import com.alrilix.pigeon.control.Clock;
import com.alrilix.pigeon.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Logger;

public class PigeonTimerEvent {
	
	private List<Byte> data;

   	// 设置事件数据
	public void setDate(List<Byte> data) {
		this.data = data;
	}

	/**
	 * 机器兼容性处理
	 */
	public List<Calendar> getHomeTimes() {
		// 由于协议不同，按数据包长度区分处理
		if(data.size() == 72) {
			int first = data.get(0).byteValue();
			int second = data.get(1).byteValue();
			int third = data.get(2).byteValue();
			// The bytes are summed as signed values, so a 72-byte packet whose first three bytes
			// are all zero yields null.
			if ((first + second + third) == 0) {
				return null;
			}

			// 此为云飞计数器，使用的协议
			return  handleYUNFEIDevice();
		}
		return handleAIYUDevice();
	}

	/**
	 * 云飞数据包处理
	 */
	private List<Calendar> handleYUNFEIDevice() {
		try{
			List<Calendar> homeTimes = new ArrayList<Calendar>();

			/* 记录条数 */
			int count = Util.bcdDecode(data.get(data.size() - 1 ));

			final int SECTION_LEN = 3;

			/* 当前时间 */
			Calendar tm = Clock.getCurrentTime();

			// Each 3-byte record holds seconds, minutes and hours, decoded with Util.bcdDecode,
			// and the record count comes from the last byte. Example: hh=1, mm=5, ss=30 gives
			// 3,930,000 ms, so the arrival is the current second minus 1 h 5 min 30 s.
			for(int i = 0; i < count; ++i) {
				int hh = Util.bcdDecode(data.get(2+i*SECTION_LEN));
				int mm = Util.bcdDecode(data.get(1+i*SECTION_LEN));
				int ss = Util.bcdDecode(data.get(0+i*SECTION_LEN));

				long millis = ss*1000 + mm*60*1000 + hh*60*60*1000;
				long baseTime = tm.getTimeInMillis() / 1000 * 1000;

				Calendar homeTime = Calendar.getInstance();
				homeTime.setTimeInMillis(baseTime - millis);

				homeTimes.add(homeTime);
			}

			return  homeTimes;
		}catch(Exception e) {
			return null;
		}
	}

	/**
	 * 艾玉数据包处理
	 */
	private List<Calendar> handleAIYUDevice() {
		try {

			List<Calendar> homeTimes = new ArrayList<Calendar>();

			int BASE_OFFSET = 0;

			// 读取已到笼数
			int count = (int)data.get(10);
			// Byte 10 is read signed, so a count byte of 128 or more is negative and returns null
			// just as zero does.
			if(count <= 0)
				return null;

			/* 每段实时时间数据的长度 */
			final int SECTION_LEN = 7;

			Calendar tm;
			int hh, mm, ss;
			long millis;

			// 基准时间
			hh = ((int)(data.get(7))) & 0xFF;
			mm = ((int)(data.get(8))) & 0xFF;
			ss = ((int)(data.get(9))) & 0xFF;
			
			// 秒字段以两倍值存储
			ss /= 2;

			// The reference time sits in bytes 7 to 9, and records are 7 bytes long starting at
			// byte 12. Example: reference 10,0,40 gives 10:00:20 and record 9,55,20 gives
			// 09:55:10, so the arrival lands 310 s before the current second.
			BASE_OFFSET = ss*1000 + mm*60*1000 + hh*60*60*1000;

			for(int i = 0; i < count; ++i) {
				hh = ((int)(data.get(12 + i*SECTION_LEN))) & 0xFF;;
				mm = ((int)(data.get(13 + i*SECTION_LEN))) & 0xFF;;
				ss = ((int)(data.get(14 + i*SECTION_LEN))) & 0xFF;;

				// 秒字段以两倍值存储
				ss /= 2;

				// 将时间转换为毫秒
				millis = ss * 1000 + mm*60*1000 + hh*60*60*1000;

				tm = Calendar.getInstance();

				// 当前时间，截去毫秒
				long baseTime = tm.getTimeInMillis() / 1000 * 1000;

				// 按与基准时间的差值计算到笼时间
				tm.setTimeInMillis(baseTime - BASE_OFFSET + millis);


				homeTimes.add(tm);
			}

			return homeTimes;
		}catch(Exception e) {
			e.printStackTrace();
			Logger.getLogger(PigeonTimerEvent.class.getName()).info("Parse Error: " + e.getMessage());
			return null;
		}
	}
}
