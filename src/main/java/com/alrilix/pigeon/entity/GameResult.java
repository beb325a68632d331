/*
 * Holds one pigeon's race record mapped to T_GAMERESULT, and derives from it the race distance,
 * the offset of the verify position, the flight time and the speed. Coordinates and times are
 * stored columns. The four derived values sit in unmapped fields that hold -1 until a getter sees
 * -1 and runs calculateGameResult, which fills all four at once and may also set the valid flag.
 * Bad coordinates, a missing verify position or no flight time yield the INVALID_* values rather
 * than exceptions. Derived values are cached, so changing inputs after a getter has run leaves
 * them stale unless they are reset to -1.
 */
package com.alrilix.pigeon.entity;

import com.alrilix.pigeon.ApplicationHelper;
import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.util.RaceTimeCalculator;
import com.alrilix.simpleorm.Table;
import com.alrilix.simpleorm.TableColumn;
import com.alrilix.simpleorm.TableKeyColumn;

import java.io.Serializable;
import java.util.Calendar;

@Table(name = "T_GAMERESULT")
public class GameResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These markers differ from -1, which only means "not yet computed", so a failed calculation
	 * is not retried on every getter call.
	 */
	public static final double INVALID_DISTANCE = -999;

	public static final double INVALID_DISTANCE_DELTA = -1000;

	public static final double INVALID_SPEED = -999;

	public static final long INVALID_FLYTIME = -999;

	@TableKeyColumn(name = "ID")
	private String id;

	@TableColumn(name = "ASM_ID", length = 36)
	private String collectingId;

	@TableColumn(name = "RACE_NO", length = 10)
	private String raceNumber;

	@TableColumn(name = "OWNER_NO", length = 16)
	private String memberNumber;

	@TableColumn(name = "OWNER_NAME", length = 20)
	private String memberName;

	@TableColumn(name = "RING_NO", length = 20)
	private String ringNumber;

	@TableColumn(name = "CARD_NO", length = 20)
	private String chipRingNumber;

	@TableColumn(name = "RACE_ITEMS", length = 128)
	private String raceItems = "1000000000000000";

	@TableColumn(name = "GENDER")
	private PigeonGender gender;

	@TableColumn(name = "IRIS")
	private PigeonIris iris;

	@TableColumn(name = "COLOR")
	private PigeonFeatherColor color;

	@TableColumn(name = "DEPT_TM")
	private Calendar departureTime;

	@TableColumn(name = "HOME_TM")
	private Calendar homeTime;

	@TableColumn(name = "DEPT_LONG")
	private double departureLongitude;

	@TableColumn(name = "DEPT_LAT")
	private double departureLatitude;

	@TableColumn(name = "HOME_LONG")
	private double homeLongitude;

	@TableColumn(name = "HOME_LAT")
	private double homeLatitude;

	@TableColumn(name = "VERIFY_LONG")
	private double verifyLongitude;

	@TableColumn(name = "VERIFY_LAT")
	private double verifyLatitude;

	@TableColumn(name = "SOURCE")
	private HomeRecordSource source = HomeRecordSource.PIGEON_CLOCK;

	@TableColumn(name = "A_KEY", length = 20)
	private String assemblyTimeKey;

	@TableColumn(name = "H_KEY", length = 20)
	private String homeTimeKey;

	@TableColumn(name = "REG_PHONE", length = 30)
	private String registerPhone;

	@TableColumn(name = "VERIFY_PHONE", length = 30)
	private String verifyPhone;

	@TableColumn(name = "IS_VALID")
	private boolean valid = false;

	@TableColumn(name = "IS_NETCASED")
	private boolean published = false;

	/**
	 * Derived values have no column annotation. The -1 makes the matching getter call
	 * calculateGameResult, which sets all four fields together.
	 */
	private double speed = -1;

	private double distance = -1;

	private double distanceDelta = -1;

	private long flyTime = -1;

	public double getDistance() {
		// The first call to any derived getter computes distance, delta, fly time and speed in one
		// pass. Later calls return the cached field.
		if (this.distance == -1) {
			calculateGameResult();
		}
		return this.distance;
	}

	public boolean isInvalidHomeTime() {
		// Returns true only when both times are set and the home time is not strictly after
		// departure, so equal times count as invalid. It returns false if either time is null.
		if (homeTime != null && departureTime != null) {
			if (!homeTime.after(departureTime))
				return true;
		}

		return false;
	}

	/**
	 * Setting a derived value directly to anything but -1 stops it being recomputed.
	 */
	public void setDistance(double distance) {
		this.distance = distance;
	}

	public double getDistanceDelta() {
		if (this.distanceDelta == -1) {
			calculateGameResult();
		}
		return this.distanceDelta;
	}

	public void setDistanceDelta(double distanceDelta) {
		this.distanceDelta = distanceDelta;
	}

	public long getFlyTime() {
		if (this.flyTime == -1) {
			calculateGameResult();
		}
		return this.flyTime;
	}

	public boolean isHomed() {
		// A record counts as homed only by having a home time, whatever its validity.
		if (this.homeTime != null)
			return true;

		return false;
	}

	public String getReadableFlyTime() {

		// Formats milliseconds as hours, minutes and seconds. For example, 3,725,000 gives h=1,
		// m=2, s=(3,725,000-3,600,000-120,000)/1000=5, so the result is "1h 2m 5s". Zero hours and
		// zero minutes are left out, but seconds always appear, so 45,000 gives "45s".
		if (getFlyTime() == INVALID_FLYTIME)
			return "-";

		long value = getFlyTime();

		long h = value / (1000 * 60 * 60);

		long m = (value % (1000 * 60 * 60)) / (60 * 1000);

		long s = (value - ((h * 3600 * 1000) + (m * 60 * 1000))) / 1000;

		StringBuffer sb = new StringBuffer();
		if (h != 0) {
			sb.append(h).append("h ");
		}
		if (m != 0) {
			sb.append(m).append("m ");
		}
		sb.append(s).append("s");

		return sb.toString();
	}

	public void setFlyTime(long flyTime) {
		this.flyTime = flyTime;
	}

	public String getCollectingId() {
		return collectingId;
	}

	public void setCollectingId(String collectingId) {
		this.collectingId = collectingId;
	}

	public double getSpeed() {
		if (this.speed == -1) {
			calculateGameResult();
		}
		return this.speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRaceNumber() {
		return raceNumber;
	}

	public void setRaceNumber(String raceNumber) {
		this.raceNumber = raceNumber;
	}

	public String getMemberNumber() {
		return memberNumber;
	}

	public void setMemberNumber(String memberNumber) {
		this.memberNumber = memberNumber;
	}

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	public String getRingNumber() {
		return ringNumber;
	}

	public void setRingNumber(String ringNumber) {
		this.ringNumber = ringNumber;
	}

	public String getChipRingNumber() {
		return chipRingNumber;
	}

	public void setChipRingNumber(String chipRingNumber) {
		this.chipRingNumber = chipRingNumber;
	}

	public String getRaceItems() {
		return raceItems;
	}

	public void setRaceItems(String raceItems) {
		this.raceItems = raceItems;
	}

	public PigeonGender getGender() {
		return gender;
	}

	public void setGender(PigeonGender gender) {
		this.gender = gender;
	}

	public PigeonIris getIris() {
		return iris;
	}

	public void setIris(PigeonIris iris) {
		this.iris = iris;
	}

	public PigeonFeatherColor getColor() {
		return color;
	}

	public void setColor(PigeonFeatherColor color) {
		this.color = color;
	}

	public Calendar getDepartureTime() {
		return departureTime;
	}

	public void setDepartureTime(Calendar departureTime) {
		this.departureTime = departureTime;
	}

	public Calendar getHomeTime() {
		return homeTime;
	}

	public void setHomeTime(Calendar homeTime) {
		this.homeTime = homeTime;
	}

	public double getDepartureLongitude() {
		return departureLongitude;
	}

	public void setDepartureLongitude(double departureLongitude) {
		this.departureLongitude = departureLongitude;
	}

	public double getDepartureLatitude() {
		return departureLatitude;
	}

	public void setDepartureLatitude(double departureLatitude) {
		this.departureLatitude = departureLatitude;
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

	public double getVerifyLongitude() {
		return verifyLongitude;
	}

	public void setVerifyLongitude(double verifyLongitude) {
		this.verifyLongitude = verifyLongitude;
	}

	public double getVerifyLatitude() {
		return verifyLatitude;
	}

	public void setVerifyLatitude(double verifyLatitude) {
		this.verifyLatitude = verifyLatitude;
	}

	public HomeRecordSource getSource() {
		return source;
	}

	public void setSource(HomeRecordSource source) {
		this.source = source;
	}

	public String getAssemblyTimeKey() {
		return assemblyTimeKey;
	}

	public void setAssemblyTimeKey(String assemblyTimeKey) {
		this.assemblyTimeKey = assemblyTimeKey;
	}

	public String getHomeTimeKey() {
		return homeTimeKey;
	}

	public void setHomeTimeKey(String homeTimeKey) {
		this.homeTimeKey = homeTimeKey;
	}

	public String getRegisterPhone() {
		return registerPhone;
	}

	public void setRegisterPhone(String registerPhome) {
		this.registerPhone = registerPhome;
	}

	public String getVerifyPhone() {
		return verifyPhone;
	}

	public void setVerifyPhone(String verifyPhone) {
		this.verifyPhone = verifyPhone;
	}

	public boolean getPublished() {
		return published;
	}

	public void setPublished(boolean published) {
		this.published = published;
	}

	public boolean getValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public void validate() {
		// Sets valid to whether the verify offset is known and no greater than the configured
		// limit. With a limit of 500, a delta of 320 is valid and 620 is not. Unlike
		// calculateGameResult, this method can also clear a flag that is already true.
		double delta = getDistanceDelta();
		if (delta != INVALID_DISTANCE_DELTA) {
			if (delta > Config.getInstance().getDistanceDelta()) {
				this.valid = false;
			} else {
				this.valid = true;
			}
		} else {
			this.valid = false;
		}
	}

	public void calculateGameResult() {
		RaceTimeCalculator calc = RaceTimeCalculator.getInstance();

		double sLon = getHomeLongitude();
		double sLat = getHomeLatitude();
		double dLon = getDepartureLongitude();
		double dLat = getDepartureLatitude();

		// Any coordinate outside ±180 longitude or ±90 latitude marks the distance as
		// INVALID_DISTANCE instead of calling the calculator.
		if (sLon > 180 || sLon < -180 || dLon > 180 || dLon < -180 || sLat > 90 || sLat < -90 || dLat > 90
				|| dLat < -90) {
			setDistance(INVALID_DISTANCE);
		} else {
			double distance = RaceTimeCalculator.getDistance(sLon, sLat, dLon, dLat);
			setDistance(distance);
		}

		// The second check measures from the home position to the verify position, reusing the
		// home values sLon and sLat.
		dLon = getVerifyLongitude();
		dLat = getVerifyLatitude();

		if (sLon > 180 || sLon < -180 || dLon > 180 || dLon < -180 || sLat > 90 || sLat < -90 || dLat > 90
				|| dLat < -90) {
			setDistanceDelta(INVALID_DISTANCE_DELTA);
		} else {
			// A verify position of exactly (0, 0) is taken as unset, because unset double fields
			// default to zero, so the delta becomes invalid.
			if (!(dLon == 0 && dLat == 0)) {
				double distanceDelta = RaceTimeCalculator.getDistance(sLon, sLat, dLon, dLat);
				// The raw distance is scaled by 1000 here, and this scaled value is what gets
				// compared with the configured limit.
				setDistanceDelta(distanceDelta * 1000);
			} else {
				setDistanceDelta(INVALID_DISTANCE_DELTA);
			}
		}

		// A null result from the calculator becomes INVALID_FLYTIME, which also makes the speed
		// invalid below.
		RaceTimeCalculator.TimeLength flyTime = calc.calculatePigeonFlyTime(departureTime, homeTime);

		if (flyTime != null) {
			setFlyTime(flyTime.getMilliSeconds());
		} else {
			setFlyTime(INVALID_FLYTIME);
		}

		if (getFlyTime() == INVALID_FLYTIME || this.distance == INVALID_DISTANCE) {
			setSpeed(INVALID_SPEED);
		} else {
			// Speed is 1000 × distance per minute of flight. For example, a distance of 500 over
			// 30,000 s (500 min) gives 1000 × 500 / 500 = 1000.
			setSpeed(1000 * getDistance() / (flyTime.getSeconds() / 60D));
		}

		// This only ever raises the flag from false to true. A record already marked valid keeps
		// its flag even if the new delta would fail.
		if (this.valid == false) {
			if (this.distanceDelta == INVALID_DISTANCE_DELTA) {
				this.valid = false;
			} else {
				if (this.distanceDelta > Config.getInstance().getDistanceDelta()) {
					this.valid = false;
				} else {
					this.valid = true;
				}
			}
		}

	}

	public static void main(String[] args) {

		// Runs the key file check first and ignores its return value. It then prints the distance
		// between two fixed points. With no verify position or times set, only the distance here
		// is meaningful.
		ApplicationHelper.isKeyFileValid();

		GameResult r = new GameResult();

		r.setHomeLongitude(108.939444);
		r.setHomeLatitude(34.613333);

		r.setDepartureLongitude(114.5125);
		r.setDepartureLatitude(36.345833);

		double distance = r.getDistance();

		System.out.println(distance);

	}
}
