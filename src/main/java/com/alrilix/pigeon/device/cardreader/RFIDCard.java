package com.alrilix.pigeon.device.cardreader;

import com.alrilix.simpleorm.Table;
import com.alrilix.simpleorm.TableColumn;
import com.alrilix.simpleorm.TableKeyColumn;

import java.io.Serializable;

/**
 * A chip ring as read from a card reader: highTag is the chip's unique id, elecRingNo the ring
 * number stored on it, extraInfo the race code written on it ("00000000" when reset).
 */
@Table(name = "T_RFIDCARD")
public class RFIDCard implements Serializable {

	private static final long	serialVersionUID	= 1L;

	@TableKeyColumn(name = "ID")
	private String				id;

	@TableColumn(name = "HIGH_TAG", length = 16)
	private String				highTag				= "";

	@TableColumn(name = "RING_NO", length = 20)
	private String				elecRingNo			= "";

	@TableColumn(name = "EXTRA_INFO", length = 20)
	private String				extraInfo			= "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getHighTag() {
		return highTag;
	}

	public void setHighTag(String highTag) {
		this.highTag = highTag;
	}

	public String getElecRingNo() {
		return elecRingNo;
	}

	public void setElecRingNo(String elecRingNo) {
		this.elecRingNo = elecRingNo;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

}
