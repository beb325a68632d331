package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;
import com.ixrenia.ptp.protocol.InvalidDataFormatException;

public class CardInfo {

	/**
	 * fixed size of card info object
	 */
	public static final int SIZE = 132;

	/**
	 * -1 <br>
	 * the sequence of the card
	 */
	private int index = -1;

	/**
	 * -1<br>
	 * the position of the card
	 */
	private int position = -1;

	/**
	 * the detail information of the card
	 */
	private PigeonInfo pigeonInfo;

	/**
	 * Construct an idle card info object with the given base information and
	 * blank race information
	 * 
	 * @param cardNum
	 *            card number
	 * @param rfid
	 *            RFID of the card
	 * @param gender
	 *            gender of the pigeon
	 * @param iris
	 *            iris of the pigeon
	 * @param color
	 *            color of the pigeon
	 * @see CardInfo
	 */
	public CardInfo(String cardNum, String rfid, PigeonGender gender, int iris,
			int color) {
		PigeonSetStatus status = new PigeonSetStatus(CardEnable.CARD_EN,
				CardType.CARD_IDLE, CardEventType.CARD_RACE_NONE,
				CardStats.CARD_STATE_NONE, UploadType.UPLOAD_NONE);
		PigeonFeature feature = new PigeonFeature(gender, iris, color);
		PigeonBaseInfo baseInfo = new PigeonBaseInfo(cardNum, rfid, feature);

		// 0xfffe and the two -1 values stand for the blank race record; the other fields are left
		// null.
		RaceInfo raceInfo = new RaceInfo(null, null, null, null, null, null,
				null, 0xfffe, -1, -1, null, null, null, null, null, null);
		
		pigeonInfo = new PigeonInfo(status, baseInfo, raceInfo);
	}

	/**
	 * Construct a card info object without detail pigeon information and index
	 * from host
	 * 
	 * @param position
	 *            position of the card
	 * @see CardInfo
	 */
	public CardInfo(Position position) {
		this.position = position.getValue();
		this.pigeonInfo = null;
	}

	/**
	 * @param index
	 *            the sequence of the card
	 * @param position
	 *            the position of the card
	 * @param infoSet
	 *            detail information of the card
	 */
	private CardInfo(int index, int position, PigeonInfo infoSet) {
		this.index = index;
		this.position = position;
		this.pigeonInfo = infoSet;
	}

	public int getIndex() {
		return index;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public PigeonInfo getPigeonInfo() {
		return pigeonInfo;
	}

	public void setCardNo(String cardNumber) {
		getPigeonInfo().getBaseInfo().setCardNum(cardNumber);
	}

	public void setRFID(String rfid) {
		getPigeonInfo().getBaseInfo().setCardIFID(rfid);
	}

	public void setFeature(PigeonFeature feature) {
		getPigeonInfo().getBaseInfo().setFeature(feature);
	}

	/**
	 * Layout: 2-byte index and 2-byte position, both little-endian, then a 128-byte pigeon info
	 * block, 132 in total.
	 */
	public byte[] getBytes() {

		int p = 0;
		// size of a card info object is 132
		byte[] tmp = BinaryUtil.createBlankArray(SIZE);
		byte lo = (byte) (index & 0xFF);
		byte hi = (byte) ((index >>> 8) & 0x00FF);

		tmp[p++] = (byte) (lo & 0x00FF);
		tmp[p++] = (byte) (hi & 0x00FF);

		lo = (byte) (position & 0xFF);
		hi = (byte) ((position >>> 8) & 0x00FF);

		tmp[p++] = (byte) (lo & 0x00FF);
		tmp[p++] = (byte) (hi & 0x00FF);

		if (pigeonInfo == null) {
			// With no pigeon info the 128-byte block keeps whatever createBlankArray filled it
			// with.
			p += 128;
		} else {
			// Pigeon info bytes are copied after the 4-byte header; a block longer than 128 bytes
			// would overrun the 132-byte array.
			byte[] pginfo = pigeonInfo.getBytes();
			for (int i = 0; i < pginfo.length; i++) {
				tmp[p++] = pginfo[i];
			}
		}

		return tmp;
	}

	/**
	 * Needs at least 4 bytes; everything after the header is passed on as pigeon info, whatever
	 * its length.
	 */
	public static CardInfo parseCardInfo(byte[] bytes)
			throws InvalidDataFormatException {

		int index = 0;
		index |= (bytes[1] & 0xFF);
		index <<= 8;
		index |= (bytes[0] & 0xFF);
		int position = 0;

		position |= (bytes[3] & 0xFF);
		position <<= 8;
		position |= (bytes[2] & 0xFF);

		// Two masked bytes combine to at most 0xFFFF, so this value is never negative.
		if (position < 0) {
			System.out.println("error");
		}

		byte[] pigeonInfoBytes = new byte[bytes.length - 4];
		for (int i = 0; i < bytes.length - 4; i++) {
			pigeonInfoBytes[i] = bytes[i + 4];
		}

		PigeonInfo infoSet = PigeonInfo.parsePigeonInfo(pigeonInfoBytes);

		CardInfo card = new CardInfo(index, position, infoSet);
		return card;
	}

	@Override
	public String toString() {
		return "[card info: " + "[index:" + index + "][position: " + position
				+ "]\n" + pigeonInfo + "]";
	}
}
