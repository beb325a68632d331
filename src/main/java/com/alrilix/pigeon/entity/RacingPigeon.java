/*
 * Holds one pigeon's entry in one race as a serializable bean, each field annotated with the
 * column of T_RACINGPIGEON it maps to and ID marked as the key column. It ties race, pigeon, owner
 * and race-ring identifiers to their display numbers, and adds the assembly record (time,
 * operator, referee), home coordinates and status flags. Accessors only read or assign the field,
 * with no checks on column lengths or on how fields relate to each other. The only derived value
 * is isAssemblied, which turns true once an assembly time has been set.
 */
package com.alrilix.pigeon.entity;

import com.alrilix.simpleorm.Table;
import com.alrilix.simpleorm.TableColumn;
import com.alrilix.simpleorm.TableKeyColumn;

import java.io.Serializable;
import java.util.Calendar;

@Table( name="T_RACINGPIGEON" )
public class RacingPigeon implements Serializable  {
	/**
	 * Fixed at 1L, so Java serialization will not reject older serialized instances as
	 * incompatible even if the field list changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Unlike the other identifier columns, the key column declares no length.
	 */
	@TableKeyColumn(name="ID")
	private String id;
	
	@TableColumn(name="RACE_ID", length = 36)
	private String raceId;	
	
	@TableColumn(name="RACE_NO", length = 50)
	private String raceNumber;
	
	/**
	 * Starts as an empty string rather than null, so an unset race code reads as "";
	 * homeTimeRaceCode, by contrast, starts as null.
	 */
	@TableColumn(name="RACE_CODE", length = 8)
	private String raceCode="";

	@TableColumn(name="PIGEON_ID", length = 36)
	private String pigeonId;
	
	@TableColumn(name="RING_NO", length = 50)
	private String ringNumber;
	
	@TableColumn(name="GENDER")
	private PigeonGender gender;
	
	@TableColumn(name="COLOR")
	private PigeonFeatherColor color;
	
	@TableColumn(name="IRIS")
	private PigeonIris iris;
	
	@TableColumn(name="OWNER_ID", length = 36)
	private String ownerId;	
	
	@TableColumn(name="OWNER_NO", length = 50)
	private String ownerNumber;
	
	@TableColumn(name="OWNER_NAME", length = 50)
	private String ownerName;
	
	/**
	 * Also defaults to an empty string instead of null.
	 */
	@TableColumn(name="LOFT_NO", length	= 20)
	private String loftNumber="";
	
	@TableColumn(name="CARD_ID", length = 36)
	private String raceRingId;
	
	@TableColumn(name="CARD_NO", length = 50)
	private String raceRingNumber;

	/**
	 * Defaults to a 16-character value, a single '1' followed by fifteen '0's. The column allows
	 * up to 128 characters.
	 */
	@TableColumn(name="RACE_ITEMS", length = 128)	
	private String raceItems="1000000000000000";
	
	/**
	 * Null means no assembly has been recorded; isAssemblied reports exactly this null check.
	 */
	@TableColumn(name="ASSEMB_TM")
	private Calendar assemblyTime=null;
	
	/**
	 * Both coordinates default to 0, so an unset home location cannot be told apart from a stored
	 * position of 0,0.
	 */
	@TableColumn(name="H_LONGITUDE")
	private double homeLongitude=0;

	@TableColumn(name="H_LATITUDE")
	private double homeLatitude=0;
	
	@TableColumn(name="REF_NAME", length = 100)
	private String refereeName;
	
	@TableColumn(name="ASM_OP_ID",length=36)
	private String assemblyOperatorId;
	
	@TableColumn(name="ASM_OP_NAME", length=100)
	private String assemblyOperatorName;
	
	@TableColumn(name="ASM_RF_ID", length=36)
	private String assemblyRefereeId;

	@TableColumn(name="ASM_RF_NAME",length=36)
	private String assemblyRefereeName;
	
	@TableColumn(name="HT_RACE_CODE",length = 8)
	private String homeTimeRaceCode;
	
	/**
	 * Explicitly false, which is the same as the default that homed, published and locked get
	 * implicitly, so a new entry starts with all four flags off.
	 */
	@TableColumn(name="SYN")
	private boolean pigeonClockSyn=false;
	
	@TableColumn(name="IS_HOMED")
	private boolean homed;
	
	@TableColumn(name="PUBLISHED")
	private boolean published;
	
	@TableColumn(name="LOCKED")
	private boolean locked;
	
	/**
	 * Defaults to 0 when never set.
	 */
	@TableColumn(name="TM_ADJMT")
	private int timeAdjustment;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getRaceId() {
		return raceId;
	}
	public void setRaceId(String raceId) {
		this.raceId = raceId;
	}
	public String getRaceRingId() {
		return raceRingId;
	}
	public void setRaceRingId(String raceRingId) {
		this.raceRingId = raceRingId;
	}
	public String getRaceNumber() {
		return raceNumber;
	}
	public void setRaceNumber(String raceNumber) {
		this.raceNumber = raceNumber;
	}
	public String getRaceCode() {
		return raceCode;
	}
	public void setRaceCode(String raceCode) {
		this.raceCode = raceCode;
	}
	public String getPigeonId() {
		return pigeonId;
	}
	public void setPigeonId(String pigeonId) {
		this.pigeonId = pigeonId;
	}
	public String getOwnerId() {
		return ownerId;
	}
	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}
	public String getOwnerNumber() {
		return ownerNumber;
	}
	public void setOwnerNumber(String ownerNumber) {
		this.ownerNumber = ownerNumber;
	}
	public String getOwnerName() {
		return ownerName;
	}
	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}
	public String getLoftNumber() {
		return loftNumber;
	}
	public void setLoftNumber(String loftNumber) {
		this.loftNumber = loftNumber;
	}
	public String getRingNumber() {
		return ringNumber;
	}
	public void setRingNumber(String ringNumber) {
		this.ringNumber = ringNumber;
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
	/**
	 * Returns the stored Calendar itself, so a caller that changes it also changes this entity's
	 * assembly time.
	 */
	public Calendar getAssemblyTime() {
		return assemblyTime;
	}
	/**
	 * Keeps the caller's Calendar reference without copying it; passing null makes isAssemblied
	 * false again.
	 */
	public void setAssemblyTime(Calendar assemblyTime) {
		this.assemblyTime = assemblyTime;
	}
	public String getRefereeName() {
		return refereeName;
	}
	public void setRefereeName(String refereeName) {
		this.refereeName = refereeName;
	}

	public PigeonGender getGender() {
		return gender;
	}
		
	/**
	 * Derived value with no column of its own; it changes only through setAssemblyTime.
	 */
	public boolean isAssemblied() {
		return assemblyTime!=null;
	}

	public void setGender(PigeonGender gender) {
		this.gender = gender;
	}
	
	public PigeonFeatherColor getColor() {
		return color;
	}
	public void setColor(PigeonFeatherColor color) {
		this.color = color;
	}
	public PigeonIris getIris() {
		return iris;
	}
	public void setIris(PigeonIris iris) {
		this.iris = iris;
	}
	public double getHomeLongitude() {
		return homeLongitude;
	}
	public void setHomeLongitude(double homeLongitude) {
		this.homeLongitude = homeLongitude;
	}
	public double getHomeLatitude() {
		return homeLatitude;
	}
	public void setHomeLatitude(double homeLatitude) {
		this.homeLatitude = homeLatitude;
	}

	
	public String getAssemblyOperatorId() {
		return assemblyOperatorId;
	}

	public void setAssemblyOperatorId(String assemblyOperatorId) {
		this.assemblyOperatorId = assemblyOperatorId;
	}

	public String getAssemblyOperatorName() {
		return assemblyOperatorName;
	}

	public void setAssemblyOperatorName(String assemblyOperatorName) {
		this.assemblyOperatorName = assemblyOperatorName;
	}

	public String getAssemblyRefereeId() {
		return assemblyRefereeId;
	}

	public void setAssemblyRefereeId(String assemblyRefereeId) {
		this.assemblyRefereeId = assemblyRefereeId;
	}

	public String getAssemblyRefereeName() {
		return assemblyRefereeName;
	}

	public void setAssemblyRefereeName(String assemblyRefereeName) {
		this.assemblyRefereeName = assemblyRefereeName;
	}


	/**
	 * The boolean accessors in this class use the get prefix, not is: getPigeonClockSyn, getHomed,
	 * getPublished, getLocked.
	 */
	public boolean getPigeonClockSyn() {
		return pigeonClockSyn;
	}

	public void setPigeonClockSyn(boolean pigeonClockSyn) {
		this.pigeonClockSyn = pigeonClockSyn;
	}

	public String getHomeTimeRaceCode() {
		return homeTimeRaceCode;
	}

	public void setHomeTimeRaceCode(String homeTimeRaceCode) {
		this.homeTimeRaceCode = homeTimeRaceCode;
	}
	public boolean getHomed() {
		return homed;
	}

	public void setHomed(boolean homed) {
		this.homed = homed;
	}

	public boolean getPublished() {
		return published;
	}

	public void setPublished(boolean published) {
		this.published = published;
	}

	public boolean getLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	/**
	 * Stores the value as given; no range check is applied.
	 */
	public void setTimeAdjustment(int timeAdjustment) {
		this.timeAdjustment = timeAdjustment;
	}

	public int getTimeAdjustment() {
		return timeAdjustment;
	}
}
