/*
 * Represents one pigeon as a table row, linked to a member by memberId. It holds ring numbers,
 * race items, a lock value, a series flag, three enum traits and a last-update time. The iris,
 * gender and colour traits start with defaults, and both their setters and getters keep those
 * defaults in place, so callers never get null for them. EntityFactory sets lastUpdate to epoch 0
 * on creation; otherwise it stays null until set.
 */
package com.alrilix.pigeon.entity;

import com.alrilix.simpleorm.Table;
import com.alrilix.simpleorm.TableColumn;
import com.alrilix.simpleorm.TableKeyColumn;

import java.io.Serializable;
import java.util.Calendar;

@Table(name = "T_PIGEON")
public class Pigeon implements Serializable {

	private static final long	serialVersionUID	= 1L;

	@TableKeyColumn(name = "ID")
	private String				id;

	@TableColumn(name = "MEMBER_ID", length = 36)
	private String				memberId;

	@TableColumn(name = "RING_NO", length = 36)
	private String				ringNumber			= "";

	@TableColumn(name = "CARD_NO", length = 36)
	private String				raceRingNumber;

	@TableColumn(name = "RACE_ITEMS", length = 255)
	private String				raceItems;

	@TableColumn(name = "LOCK", length = 36)
	private String				lock;

	@TableColumn(name = "SERIES")
	private boolean				series;

	@TableColumn(name = "IRIS")
	private PigeonIris			iris				= PigeonIris.Y;

	@TableColumn(name = "GENDER")
	private PigeonGender		gender				= PigeonGender.MALE;

	@TableColumn(name = "COLOR")
	private PigeonFeatherColor	color				= PigeonFeatherColor.GRAY;

	@TableColumn(name = "LAST_UPDATE")
	private Calendar			lastUpdate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getRingNumber() {
		return ringNumber;
	}

	public void setRingNumber(String ringNumber) {
		this.ringNumber = ringNumber;
	}

	public PigeonIris getIris() {
		// Falls back to Y if the field is null, matching the field's initial value.
		return iris == null ? PigeonIris.Y : iris;
	}

	public void setIris(PigeonIris iris) {
		// A null argument is ignored, so the trait keeps its current value; gender and colour
		// follow the same rule.
		if (iris == null) {
			return;
		}
		this.iris = iris;
	}

	public PigeonGender getGender() {
		return gender == null ? PigeonGender.MALE : gender;
	}

	public void setGender(PigeonGender gender) {
		if (gender == null) {
			return;
		}
		this.gender = gender;
	}

	public PigeonFeatherColor getColor() {
		return color == null ? PigeonFeatherColor.GRAY : color;
	}

	public void setColor(PigeonFeatherColor color) {
		if (color == null) {
			return;
		}
		this.color = color;
	}

	public String getRaceRingNumber() {
		return raceRingNumber;
	}

	public void setRaceRingNumber(String raceRingNumber) {
		this.raceRingNumber = raceRingNumber;
	}

	public String getRaceItems() {
		return raceItems;
	}

	public void setRaceItems(String raceItems) {
		this.raceItems = raceItems;
	}

	public String getLock() {
		return lock;
	}

	public void setLock(String lock) {
		this.lock = lock;
	}

	public boolean getSeries() {
		return series;
	}

	public void setSeries(boolean series) {
		this.series = series;
	}

	public Calendar getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Calendar lastUpdate) {
		// A null argument leaves the current value in place, so once set, this field cannot be
		// cleared through the setter.
		if (lastUpdate == null) {
			return;
		}
		this.lastUpdate = lastUpdate;
	}

	public String toString() {
		// Null fields print as null, and series prints as TRUE or FALSE; memberId, the traits and
		// lastUpdate are not included.
		return String.format("[Ring No.: %s][Chip Ring: %s][Race Items: %s][Race Lock: %s][Series: %s]", ringNumber,
				raceRingNumber, raceItems, lock, series ? "TRUE" : "FALSE");
	}
}
