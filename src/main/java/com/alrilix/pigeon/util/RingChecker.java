/*
 * Collects reader card records whose card UID the data service rejects as a race ring, then writes
 * them to a tab-separated file in the workspace and warns the user. Call check for each record
 * first, since it fills the invalid list that report reads. report does nothing while that list is
 * empty.
 */
package com.alrilix.pigeon.util;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.ixrenia.ptp.protocol.data.DeviceTime;
import com.ixrenia.ptp.protocol.data.MemberIdentifier;
import com.ixrenia.ptp.protocol.data.PigeonBaseInfo;
import com.ixrenia.ptp.protocol.data.ReaderCardInfo;
import com.ixrenia.ptp.protocol.data.ReaderEventPigeonInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.eclipse.swt.widgets.Display;

/**
 * Ring Checker is responsible for identify bad rings and write bad rings to file. 
 *
 */
public class RingChecker {
	
	private List<ReaderCardInfo> invalid = new ArrayList<ReaderCardInfo>();

	/**
	 * Returns false and keeps the record when validateRaceRing rejects its card UID; the record's
	 * event info must be non-null here.
	 */
	public boolean check(ReaderCardInfo item) {
		IDataService service = ServiceFactory.getService();
		if (!service.validateRaceRing(item.getInfo().getCardUID())) {
			invalid.add(item);
			return false;
		}
		return true;
	}
	
	public void report() {
		// With no rejected records, no file is opened and no warning is shown.
		if (invalid.size() == 0) {
			return;
		}
		BufferedWriter writer = null;
		String workspace = Context.getWorkspace();
		File file = new File(workspace + File.separator + Messages.getString("invalid_ring_file_name"));
		try {
			Calendar tm = Calendar.getInstance();
			// Epoch-zero time is printed for records that lack event info until a record with
			// event info is reached.
			tm.setTimeInMillis(0);
			DeviceTime setTime = new DeviceTime(tm);
			// Declared outside the loop; member no, card number and RFID are reset for each record,
			// while a record lacking event info keeps the previous record's card UID and set time.
			String name = "";
			String cardUID = "";
			String memberNo = "";
			String cardNumber = "";
			String rfid = "";
			//create file.
			writer = new BufferedWriter(new FileWriter(file, true));
			StringBuilder sb = new StringBuilder();
			for(ReaderCardInfo info : invalid) {
				ReaderEventPigeonInfo eventInfo = info.getInfo();
				name = info.getCnName();
				memberNo = "";
				cardNumber = "";
				rfid = "";
				if(eventInfo != null) {
					cardUID = eventInfo.getCardUID();
					setTime = eventInfo.getSetTime();
					MemberIdentifier memberId = eventInfo.getMemberIdentifier();
					if(memberId != null) {
						memberNo = memberId.getMemberNo();
					}
					PigeonBaseInfo pigeonInfo = eventInfo.getPigeonInfo();
					if(pigeonInfo != null) {
						cardNumber = pigeonInfo.getCardNumber();
						rfid = pigeonInfo.getRFID();
					}
				}
				// The builder is reused, so it is cleared before each record; each line has six
				// tab-separated fields and ends with a trailing tab.
				sb.delete(0, sb.length());
				sb.append(cardUID).append('\t')
				.append(setTime.toString()).append('\t')
				.append(name).append('\t')
				.append(memberNo).append('\t')
				.append(cardNumber).append('\t')
				.append(rfid).append('\t');
				writer.write(sb.toString());
				writer.newLine();
			}
			Display disp = Display.getDefault();
			// asyncExec queues the warning on the SWT UI thread and returns at once; the count is
			// read when the warning runs.
			disp.asyncExec(new Runnable() {

				@Override
				public void run() {
					Util.showWarningBox(String.format(Messages.getString("warning_invalid_ring_found"), invalid.size()));
				}
				
			});
		} catch (IOException e) {
			// A write failure stops the loop and skips the warning, but the finally block still
			// closes the writer.
			e.printStackTrace();
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
}
