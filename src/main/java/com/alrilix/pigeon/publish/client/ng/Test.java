/*
 * A scratch main that only prints sample values: four upper-case random UUIDs, a fastjson
 * type-tagged message parsed back into an object, the current time in the default zone and in
 * Europe/Bucharest, Calendar add and roll results, and one int in decimal and hex.
 */
package com.alrilix.pigeon.publish.client.ng;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alrilix.pigeon.message.PigeonClockHomeMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class Test {

	public static void main(String[] args) {
		
		for(int i = 0; i < 4; i++){
			System.out.println(UUID.randomUUID().toString().toUpperCase());
		}
		
		System.out.println();
		
		// fastjson builds the class named by an @type key only while this global switch is on, and
		// the switch stays on for the rest of the JVM.
		ParserConfig.getGlobalInstance().setAutoTypeSupport(true);
		String json = "{\"@type\":\"com.digilinx.pigeon.message.PigeonClockHomeMessage\",\"card_pos\":\"0000\",\"channel_id\":\"2C4738343530391252363134\",\"com_mode\":\"00\",\"cpuId\":\"D1389842152518C91C9CEF9AC10AFEC6\",\"dailTime\":1554219295062,\"homingRecord\":\"A461BAC81837595493FF0105FCC923AC4181AE45C6DA45CBE439126AF6CB9A5ACCC396C90ABE64BC8422778DC557F6B0\",\"hungUpTime\":1554219295062,\"id\":\"debc73b9-01cf-4689-a0c9-91b0b6383b4f\",\"originalId\":\"debc73b9-01cf-4689-a0c9-91b0b6383b4f\",\"raceNumber\":\"19033133\",\"reserv\":\"AA000000\",\"source\":\"127.0.0.1\",\"sw_rev\":\"4B485A312E43482E4656322D322D3031\",\"target\":\"10046\",\"timeStamp\":1554219295062}";
		Object jsonObj = JSON.parse(json);
		// The branch runs only when the parse yielded that message class; it prints reserv and
		// whether its first two characters are AA in any case.
		if(jsonObj instanceof PigeonClockHomeMessage){
			PigeonClockHomeMessage msg = (PigeonClockHomeMessage)jsonObj;
			System.out.println(msg.getReserv());
			System.out.println("AA".equalsIgnoreCase(msg.getReserv().substring(0, 2)));
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		TimeZone tz = TimeZone.getDefault();
		Calendar dt = Calendar.getInstance(tz);
		System.out.println(tz);
		System.out.println(dt);
		System.out.println(tz.useDaylightTime());
		System.out.println(tz.inDaylightTime(dt.getTime()));
		System.out.println(dt.getTimeInMillis());
		// %tD gives MM/dd/yy and %tT gives HH:mm:ss in the Calendar's own zone, so the second
		// block shows Bucharest wall time for the same instant.
		System.out.println(String.format("%1$tD %1$tT", dt));
		
		tz = TimeZone.getTimeZone("Europe/Bucharest");
		dt = Calendar.getInstance(tz);
		System.out.println(tz);
		System.out.println(dt);
		System.out.println(tz.useDaylightTime());
		System.out.println(tz.inDaylightTime(dt.getTime()));
		System.out.println(dt.getTimeInMillis());
		System.out.println(String.format("%1$tD %1$tT", dt));
		
		Calendar now = Calendar.getInstance();
		now.add(Calendar.HOUR_OF_DAY, 10);
		System.out.println(String.format("%1$tD %1$tT %1$d ", now.getTimeInMillis() ));		
		now.add(Calendar.HOUR_OF_DAY, 10);
		// roll changes only the day field and wraps inside the month, so on the 1st it moves to
		// that month's last day without moving the month back.
		now.roll(Calendar.DAY_OF_MONTH, -1);
		System.out.println(String.format("%1$tD %1$tT %1$d ", now.getTimeInMillis() ));		
		now.roll(Calendar.HOUR_OF_DAY, -10);
		System.out.println(String.format("%1$tD %1$tT %1$d ", now.getTimeInMillis() ));		

		int bigInt = -2;
		bigInt = -2147483647;
		// %X prints the two's-complement bits, so -2147483647 shows as 80000001.
		System.out.println(String.format("%1$d %1$X", bigInt ));				
			
	}
	
	private static boolean isDaylight(TimeZone zone , Date date){
		return zone.useDaylightTime() && zone.inDaylightTime(date);
	}
	
}
