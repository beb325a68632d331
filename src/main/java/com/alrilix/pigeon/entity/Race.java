package com.alrilix.pigeon.entity;

import com.alrilix.simpleorm.Table;
import com.alrilix.simpleorm.TableColumn;
import com.alrilix.simpleorm.TableKeyColumn;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Persisted race row. A race moves through the RacePhase values in order; the phase is stored as
 * its ordinal. The five time fields use a Calendar at epoch zero for "not set".
 */
@Table(name = "T_RACE")
public class Race implements Serializable, Cloneable {

	private static final long	serialVersionUID	= 1L;

	@TableKeyColumn(name = "ID")
	private String				id;

	@TableColumn(name = "RACE_NO", length = 50)
	private String				number				= "";

	@TableColumn(name = "NAME", length = 100)
	private String				name				= "";

	@TableColumn(name = "RACE_CODE", length = 16)
	private String				raceCode			= "";

	@TableColumn(name = "ANNUAL", length = 4)
	private String				annual				= "";

	/**
	 * Stored as the ordinal, so reordering or inserting RacePhase constants changes the meaning of
	 * stored rows. New phases belong at the end.
	 */
	@TableColumn(name = "PHASE")
	private RacePhase			phase				= RacePhase.PLANNING;

	@TableColumn(name = "START_TM")
	private Calendar			start;

	@TableColumn(name = "END_TM")
	private Calendar			end;

	@TableColumn(name = "COLLECT_BEGIN")
	private Calendar			collectionStarted;

	@TableColumn(name = "COLLECT_END")
	private Calendar			collectionFinished;

	@TableColumn(name = "DEPARTURE_TM")
	private Calendar			departureTime;

	@TableColumn(name = "IS_COLLECTED")
	private boolean				collected			= false;

	@TableColumn(name = "IS_COLL_PUBLISHED")
	private boolean				collectionPublished	= false;

	@TableColumn(name = "IS_SERIES")
	private boolean				series				= false;

	@TableColumn(name = "IS_TIME_BASED")
	private boolean				timeBasedScore		= false;

	@TableColumn(name = "ACCEPT_ITEMS")
	private boolean				acceptMemberRaceItems	= false;

	@TableColumn(name = "IS_NETCAST")
	private boolean				netCastCreated		= false;

	@TableColumn(name = "LONGITUDE")
	private double				longitude			= 0;

	@TableColumn(name = "LATITUDE")
	private double				latitude			= 0;

	@TableColumn(name = "LOCATION", length = 200)
	private String				location_district	= "";

	@TableColumn(name = "WEATHER", length = 50)
	private String				weather				= "";

	@TableColumn(name = "TEMPERATURE", length = 20)
	private String				temperature			= "";

	@TableColumn(name = "WIND_DIR", length = 20)
	private String				windDirection		= "";

	@TableColumn(name = "WIND_POWER", length = 20)
	private String				windPower			= "";

	@TableColumn(name = "WIND_SPEED")
	private double				windSpeed			= 0;

	@TableColumn(name = "DISTANCE")
	private int					distance			= 0;

	@TableColumn(name = "BONUS_NUM")
	private int					numberOfBonus		= 0;

	@TableColumn(name = "TOTAL_PIGEONS")
	private long				totalPigeons		= 0;

	@TableColumn(name = "TOTAL_HOMED")
	private long				totalHomedPigeons	= 0;

	@TableColumn(name = "TOTAL_COLLECTED")
	private long				totalCollected		= 0;

	@TableColumn(name = "REFEREE", length = 20)
	private String				refreeName			= "";

	/**
	 * Not a column: the member whose pigeons are being collected at the moment, and how many of
	 * them are in the basket.
	 */
	private CollectingMember	collectingMember	= new CollectingMember();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRaceCode() {
		return raceCode;
	}

	public void setRaceCode(String raceCode) {
		this.raceCode = raceCode;
	}

	public String getAnnual() {
		return annual;
	}

	public void setAnnual(String annual) {
		this.annual = annual;
	}

	public RacePhase getPhase() {
		return phase;
	}

	public void setPhase(RacePhase phase) {
		// No order is checked here. Moving through RacePhase in order is left to callers.
		this.phase = phase;
	}

	public Calendar getStart() {
		return start;
	}

	public void setStart(Calendar start) {
		// Keeps the caller's Calendar rather than a copy, so later changes to it show in the race.
		// The same holds for the other time setters.
		this.start = start;
	}

	public Calendar getEnd() {
		return end;
	}

	public void setEnd(Calendar end) {
		this.end = end;
	}

	public Calendar getCollectionStarted() {
		return collectionStarted;
	}

	public void setCollectionStarted(Calendar collectionStarted) {
		this.collectionStarted = collectionStarted;
	}

	public Calendar getCollectionFinished() {
		return collectionFinished;
	}

	public void setCollectionFinished(Calendar collectionFinished) {
		this.collectionFinished = collectionFinished;
	}

	public Calendar getDepartureTime() {
		return departureTime;
	}

	public void setDepartureTime(Calendar departureTime) {
		this.departureTime = departureTime;
	}

	public boolean getCollected() {
		return collected;
	}

	public void setCollected(boolean collected) {
		this.collected = collected;
	}

	public boolean getCollectionPublished() {
		return collectionPublished;
	}

	public void setCollectionPublished(boolean collectionPublished) {
		this.collectionPublished = collectionPublished;
	}

	public boolean getSeries() {
		return series;
	}

	public void setSeries(boolean series) {
		this.series = series;
	}

	public boolean getTimeBasedScore() {
		return timeBasedScore;
	}

	public void setTimeBasedScore(boolean timeBasedScore) {
		this.timeBasedScore = timeBasedScore;
	}

	public boolean getAcceptMemberRaceItems() {
		return acceptMemberRaceItems;
	}

	public void setAcceptMemberRaceItems(boolean acceptMemberRaceItems) {
		this.acceptMemberRaceItems = acceptMemberRaceItems;
	}

	public boolean getNetCastCreated() {
		return netCastCreated;
	}

	public void setNetCastCreated(boolean netCastCreated) {
		this.netCastCreated = netCastCreated;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public String getLocation_district() {
		return location_district;
	}

	public void setLocation_district(String location_district) {
		this.location_district = location_district;
	}

	public String getWeather() {
		return weather;
	}

	public void setWeather(String weather) {
		this.weather = weather;
	}

	public String getTemperature() {
		return temperature;
	}

	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	public String getWindDirection() {
		return windDirection;
	}

	public void setWindDirection(String windDirection) {
		this.windDirection = windDirection;
	}

	public String getWindPower() {
		return windPower;
	}

	public void setWindPower(String windPower) {
		this.windPower = windPower;
	}

	public double getWindSpeed() {
		return windSpeed;
	}

	public void setWindSpeed(double windSpeed) {
		this.windSpeed = windSpeed;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getNumberOfBonus() {
		return numberOfBonus;
	}

	public void setNumberOfBonus(int numberOfBonus) {
		this.numberOfBonus = numberOfBonus;
	}

	public long getTotalPigeons() {
		return totalPigeons;
	}

	public void setTotalPigeons(long totalPigeons) {
		this.totalPigeons = totalPigeons;
	}

	public long getTotalHomedPigeons() {
		return totalHomedPigeons;
	}

	public void setTotalHomedPigeons(long totalHomedPigeons) {
		this.totalHomedPigeons = totalHomedPigeons;
	}

	public long getTotalCollected() {
		return totalCollected;
	}

	public void setTotalCollected(long totalCollected) {
		this.totalCollected = totalCollected;
	}

	public String getRefreeName() {
		return refreeName;
	}

	public void setRefreeName(String refreeName) {
		this.refreeName = refreeName;
	}


	/** The release site, as entered in the race and release dialogs. */
	public String getLocation() {
		// Reads the same field as getLocation_district.
		return location_district;
	}

	/** The planned period, start to end. */
	public String getRaceTime() {
		// Each Calendar is formatted twice: %tF as year-month-day and %tR as hours:minutes. A null
		// Calendar prints "null".
		return String.format("%1$tF %1$tR - %2$tF %2$tR", start, end);
	}

	public String getReleaseTime() {
		// %tT adds seconds, unlike the minutes-only format in getRaceTime.
		return String.format("%1$tF %1$tT", departureTime);
	}

	public CollectingMember getCollectingMember() {
		return collectingMember;
	}

	public String toString() {
		// A null phase prints as empty brackets instead of failing.
		return String.format("[%s][%s][%s]", number, name, phase == null ? "" : phase.name());
	}

	/**
	 * Shallow copy: the clone shares the Calendar instances of the original.
	 */
	public Object clone() throws CloneNotSupportedException {
		// The clone also shares collectingMember, so both copies see the same collecting state.
		return super.clone();
	}

	/**
	 * The member being collected and the number of his pigeons collected so far.
	 */
	public static class CollectingMember implements Serializable {

		private static final long	serialVersionUID	= 1L;

		private Member				member;

		private int					totalCollected;

		public void setMember(Member member) {
			this.member = member;
		}

		/**
		 * An int here, while the race totals are longs.
		 */
		public void setTotalCollected(int totalCollected) {
			this.totalCollected = totalCollected;
		}
	}
}
