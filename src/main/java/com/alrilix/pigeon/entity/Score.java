/*
 * Maps one pigeon's race result to the T_GAMERESULT table through the simpleorm annotations. It
 * holds stored columns for the bird, owner, race, release and arrival times, coordinates and
 * record source. Four values are not stored but derived: distance, distance delta, fly time and
 * speed. Each starts at -1, and calculateScore fills all four together the first time any of their
 * getters sees -1. calculateScore reads the coordinate and time fields, calls RaceTimeCalculator
 * for distances and fly time, and may set overrideErrors from the Config distance threshold. The
 * validity checks read these derived values together with the source, key and phone fields, and
 * the display methods format the fly time.
 */
package com.alrilix.pigeon.entity;

import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.util.RaceTimeCalculator;
import com.alrilix.simpleorm.Table;
import com.alrilix.simpleorm.TableColumn;
import com.alrilix.simpleorm.TableKeyColumn;

import java.io.Serializable;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 比赛成绩对象, 数据库存储表的映射
 * 属性值与存储字段的映射由 TableColumn 标注完成
 */
@Table(name = "T_GAMERESULT")
public class Score implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Sentinels written by calculateScore when inputs are out of range or missing. The delta
     * sentinel is -1000 so it never equals the -999 values, and callers compare against these
     * constants rather than against the -1 "not yet computed" marker.
     */
    public static final double INVALID_DISTANCE = -999.0;
    public static final double INVALID_SPEED = -999.0;
    public static final long INVALID_FLYTIME = -999L;
    public static final double INVALID_DISTANCE_DELTA = -1000.0;

    @TableKeyColumn(name = "ID")
    private String id;

    @TableColumn(name = "PG_ID", length = 36)
    private String pigeonId;

    @TableColumn(name = "ASM_ID", length = 36)
    private String collectingId;

    @TableColumn(name = "RACE_NO", length = 10)
    private String raceNumber;

    @TableColumn(name = "RACE_NAME", length = 255)
    private String raceName;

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

    /**
     * Defaults to UNDEFINED, which the source checks below do not single out. A new record
     * therefore gets no bypass in isDistanceDeltaValid or isRaceKeyMatchs, and it passes
     * isSourceValid.
     */
    @TableColumn(name = "SOURCE")
    private HomeRecordSource source = HomeRecordSource.UNDEFINED;

    @TableColumn(name = "A_KEY", length = 20)
    private String assemblyTimeKey;

    @TableColumn(name = "H_KEY", length = 20)
    private String homeTimeKey;

    @TableColumn(name = "REG_PHONE", length = 30)
    private String registerPhone;

    // 时间调整量, 秒
    @TableColumn(name = "TM_ADJMT")
    private int timeAdjustment;

    @TableColumn(name = "VERIFY_PHONE", length = 30)
    private String verifyPhone;

    @TableColumn(name = "UPLOAD_TM")
    private Calendar uploadTime;

    /**
     * Stored as IS_VALID. It is set both ways by validate, while calculateScore can only raise it
     * from false to true.
     */
    @TableColumn(name = "IS_VALID")
    private boolean overrideErrors = false;

    @TableColumn(name = "IS_DEL")
    private boolean deleted = false;

    @TableColumn(name = "IS_NETCASED")
    private boolean published = false;

    /**
     * 计算得出的附加值, -1 表示尚未计算
     */
    // 速度
    private double speed = -1;

    // 距离
    private double distance = -1;

    // 距离误差
    private double distanceDelta = -1;

    // 飞行时间
    private long flyTime = -1;

    // 排名
    private String rank = "";

    public Score() {
        super();
    }

    /**
     * 获取飞行距离
     */
    public double getDistance() {
        // Lazy cache: -1 means not yet computed, so this call also computes speed, fly time and
        // delta. Setters for coordinates and times do not reset the cache, so a later change needs
        // the derived value set back to -1 before it is read again.
        if (distance == -1) {
            calculateScore();
        }
        return distance;
    }

    /**
     * Requires both times present, neither at epoch zero, and arrival strictly after release;
     * equal times return false.
     */
    public boolean isValidHomeTime() {
        if (homeTime == null || departureTime == null
                || homeTime.getTimeInMillis() == 0 || departureTime.getTimeInMillis() == 0
                || !(homeTime.after(departureTime))) {
            return false;
        }

        return true;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * 获取飞行距离偏差值
     */
    public double getDistanceDelta() {
        if (distanceDelta == -1) {
            calculateScore();
        }
        return distanceDelta;
    }

    public void setDistanceDelta(double distanceDelta) {
        this.distanceDelta = distanceDelta;
    }

    /**
     * 获取飞行时间, 单位: 毫秒
     */
    public long getFlyTime() {
        if (flyTime == -1) {
            calculateScore();
        }
        return flyTime;
    }
    
    /**
     * 是否已有到家时间
     */
    public boolean isHomed() {
    	// Treats epoch zero as no arrival, as isValidHomeTime does; negative instants also count
    	// as not homed.
    	return null != this.homeTime && this.homeTime.getTimeInMillis() > 0;
    }

    /**
     * 获取可读字串 return -> "1h 12m 20s"
     */
    public String getReadableFlyTime() {
        // getFlyTime may run calculateScore here, so the first display call also fills distance,
        // delta and speed.
        if (getFlyTime() == INVALID_FLYTIME) {
            return "";
        }

        long value = getFlyTime();
        // Hours are whole hours, minutes the rest within the hour, seconds what remains. For
        // example, 4,340,000 ms gives h=1, m=12, s=20, so "1h 12m 20s". Zero hours or minutes are
        // left out but seconds always appear, so 20,000 ms gives "20s".
        long h = value / (60 * 60 * 1000L);
        long m = (value % (60 * 60 * 1000L)) / (60 * 1000L);
        long s = (value - (h * 3600L * 1000L + m * 60L * 1000L)) / 1000;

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

    /**
     * 获取时间字串 return -> "01" 或 "09" 或 "12"
     */
    public String getReadableFlyTime_hh() {
        if (getFlyTime() == INVALID_FLYTIME) {
            return "";
        }

        long value = getFlyTime();
        long h = value / (60 * 60 * 1000L);
        StringBuffer sb = new StringBuffer();

        if (h != 0) {
            // Pads single-digit hours to two characters; three or more digits pass through
            // unpadded, and zero hours gives "00".
            if (String.valueOf(h).length() == 1) {
                sb.append("0");
            }
            sb.append(h);
        } else {
            sb.append("00");
        }

        return sb.toString();
    }

    /**
     * 获取时间字串 return -> "01" 或 "09" 或 "12"
     */
    public String getReadableFlyTime_mm() {
        if (getFlyTime() == INVALID_FLYTIME) {
            return "";
        }

        long value = getFlyTime();
        // Divides the whole fly time by one minute, so hours are counted in: 4,340,000 ms gives 72
        // and the string "72".
        long m = value / (60 * 1000L);

        StringBuffer sb = new StringBuffer();

        if (m != 0) {
            if (String.valueOf(m).length() == 1) {
                sb.append("0");
            }
            sb.append(m);
        } else {
            sb.append("00");
        }

        return sb.toString();
    }

    /**
     * 获取时间字串 return -> "01" 或 "09" 或 "12"
     */
    public String getReadableFlyTime_ss() {
        if (getFlyTime() == INVALID_FLYTIME) {
            return "";
        }

        long value = getFlyTime();
        long m = value / (60 * 1000L);
        // Removes whole minutes before taking seconds, so the result stays in 0–59: 4,340,000 ms
        // leaves 20,000 ms and yields "20".
        long s = (value - (m * 60L * 1000L)) / 1000;

        StringBuffer sb = new StringBuffer();

        if (s != 0) {
            if (String.valueOf(s).length() == 1) {
                sb.append("0");
            }
            sb.append(s);
        } else {
            sb.append("00");
        }

        return sb.toString();
    }

    /**
     * 设置飞行时间, 单位: 毫秒
     */
    public void setFlyTime(long flyTime) {
        this.flyTime = flyTime;
    }

    /**
     * 获取收鸽员标识
     */
    public String getCollectingId() {
        return collectingId;
    }

    /**
     * 设置收鸽员标识
     */
    public void setCollectingId(String collectingId) {
        this.collectingId = collectingId;
    }

    /**
     * 获取速度
     */
    public double getSpeed() {
        if (speed == -1) {
            calculateScore();
        }
        return speed;
    }

    /**
     * 设置速度
     */
    public void setSpeed(double speed) {
        this.speed = speed;
    }

    /**
     * 获取鸽成绩标识
     */
    public String getId() {
        return id;
    }

    /**
     * 设置鸽成绩标识
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * 获取鸽标识
     */
    public String getPigeonId() {
        return pigeonId;
    }

    /**
     * 设置鸽标识
     */
    public void setPigeonId(String pigeonId) {
        this.pigeonId = pigeonId;
    }

    /**
     * 获取比赛计划号
     */
    public String getRaceNumber() {
        return raceNumber;
    }

    /**
     * 设置比赛计划号
     */
    public void setRaceNumber(String raceNumber) {
        this.raceNumber = raceNumber;
    }

    /**
     * 获取比赛名称
     */
    public String getRaceName() {
        return raceName;
    }

    /**
     * 设置比赛名称
     */
    public void setRaceName(String raceName) {
        this.raceName = raceName;
    }

    /**
     * 获取会员号
     */
    public String getMemberNumber() {
        return memberNumber;
    }

    /**
     * 设置会员号
     */
    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    /**
     * 获取会员名称
     */
    public String getMemberName() {
        return memberName;
    }

    /**
     * 设置会员名称
     */
    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    /**
     * 获取脚环号
     */
    public String getRingNumber() {
        return ringNumber;
    }

    /**
     * 设置脚环号
     */
    public void setRingNumber(String ringNumber) {
        this.ringNumber = ringNumber;
    }

    /**
     * 获取芯片号
     */
    public String getChipRingNumber() {
        return chipRingNumber;
    }

    /**
     * 设置芯片号
     */
    public void setChipRingNumber(String chipRingNumber) {
        this.chipRingNumber = chipRingNumber;
    }

    /**
     * 获取赛事注册
     */
    public String getRaceItems() {
        return raceItems;
    }

    /**
     * 设置赛事注册
     */
    public void setRaceItems(String raceItems) {
        this.raceItems = raceItems;
    }

    /**
     * 获取雌雄
     */
    public PigeonGender getGender() {
        return gender;
    }

    /**
     * 设置雌雄
     */
    public void setGender(PigeonGender gender) {
        this.gender = gender;
    }

    /**
     * 获取眼形
     */
    public PigeonIris getIris() {
        return iris;
    }

    /**
     * 设置眼形
     */
    public void setIris(PigeonIris iris) {
        this.iris = iris;
    }

    /**
     * 获取羽色
     */
    public PigeonFeatherColor getColor() {
        return color;
    }

    /**
     * 设置羽色
     */
    public void setColor(PigeonFeatherColor color) {
        this.color = color;
    }

    /**
     * 获取放飞时间
     */
    public Calendar getDepartureTime() {
        return departureTime;
    }

    /**
     * 设置放飞时间
     */
    public void setDepartureTime(Calendar departureTime) {
        // A null argument is ignored rather than clearing the field, so once set, the release time
        // can only be replaced, not removed. The same holds for the home and upload time setters.
        if (departureTime == null) {
            return;
        }
        this.departureTime = departureTime;
    }

    /**
     * 获取到家时间
     */
    public Calendar getHomeTime() {
        // Zeroes the millisecond field on the stored Calendar itself, not on a copy. The
        // truncation persists and is seen by calculateScore and getAdjustedHomeTime, which read
        // the field directly, whenever this getter ran before them.
        if (homeTime != null) {
            homeTime.set(Calendar.MILLISECOND, 0);
        }

        return homeTime;
    }

    /**
     * 设置到家时间
     */
    public void setHomeTime(Calendar homeTime) {
        if (homeTime == null) {
            return;
        }
        this.homeTime = homeTime;
    }

    /**
     * 获取放飞经度
     */
    public double getDepartureLongitude() {
        return departureLongitude;
    }

    /**
     * 设置放飞经度
     */
    public void setDepartureLongitude(double departureLongitude) {
        this.departureLongitude = departureLongitude;
    }

    /**
     * 获取放飞纬度
     */
    public double getDepartureLatitude() {
        return departureLatitude;
    }

    /**
     * 设置放飞纬度
     */
    public void setDepartureLatitude(double departureLatitude) {
        this.departureLatitude = departureLatitude;
    }

    /**
     * 获取到家经度
     */
    public double getHomeLongitude() {
        return homeLongitude;
    }

    /**
     * 设置到家经度
     */
    public void setHomeLongitude(double homeLongitude) {
        this.homeLongitude = homeLongitude;
    }

    /**
     * 获取到家纬度
     */
    public double getHomeLatitude() {
        return homeLatitude;
    }

    /**
     * 设置到家纬度
     */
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

    /**
     * 获取到家时间来源
     */
    public HomeRecordSource getSource() {
        return source;
    }

    /**
     * 设置到家时间来源
     */
    public void setSource(HomeRecordSource source) {
        this.source = source;
    }


    /**
     * 集鸽编号
     */
    public String getAssemblyTimeKey() {
        return assemblyTimeKey;
    }

    public void setAssemblyTimeKey(String assemblyTimeKey) {
        this.assemblyTimeKey = assemblyTimeKey;
    }

    /**
     * 到家编号
     */
    public String getHomeTimeKey() {
        return homeTimeKey;
    }

    public void setHomeTimeKey(String homeTimeKey) {
        this.homeTimeKey = homeTimeKey;
    }

    /**
     * 获取会员注册电话
     */
    public String getRegisterPhone() {
        return registerPhone;
    }

    /**
     * 设置会员注册电话
     */
    public void setRegisterPhone(String registerPhome) {
        this.registerPhone = registerPhome;
    }

    /**
     * 获取测量电话
     */
    public String getVerifyPhone() {
        return verifyPhone;
    }

    /**
     * 设置测量电话
     */
    public void setVerifyPhone(String verifyPhone) {
        this.verifyPhone = verifyPhone;
    }

    /**
     * 获取上传时间
     */
    public Calendar getUploadTime() {
        return uploadTime;
    }

    /**
     * 设置上传时间
     */
    public void setUploadTime(Calendar uploadTime) {
        if (uploadTime == null) {
            return;
        }
        this.uploadTime = uploadTime;
    }

    /**
     * 是否已发布
     */
    public boolean getPublished() {
        return published;
    }

    /**
     * 设置发布状态
     */
    public void setPublished(boolean published) {
        this.published = published;
    }

    /**
     * 是否通过验证
     */
    public boolean getOverrideErrors() {
        return overrideErrors;
    }

    public void setOverrideErrors(boolean overrideErrors) {
        this.overrideErrors = overrideErrors;
    }

    /**
     * 删除标志
     */
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean getDeleted() {
        return this.deleted;
    }

    /**
     * 名次
     */
    public String getRank() {
        return rank;
    }

    /**
     * 时间调整量
     */
    public void setTimeAdjustment(int timeAdjustment) {
        this.timeAdjustment = timeAdjustment;
    }

    public int getTimeAdjustment() {
        return this.timeAdjustment;
    }

    /**
     * 设置名次
     */
    public void setRank(String rank) {
        // Null is ignored, so rank stays a non-null string, initially empty.
        if (rank == null) {
            return;
        }
        this.rank = rank;
    }

    public boolean isDistanceDeltaValid() {
        // Records from IVR, MACHINE or MANUAL sources pass without any distance check. Others need
        // a computed delta that is neither the sentinel nor above the Config threshold, so a delta
        // equal to the threshold passes.
        if (source != null && (source.equals(HomeRecordSource.IVR) || source.equals(HomeRecordSource.MACHINE) || source.equals(HomeRecordSource.MANUAL))) {
            return true;
        }

        double delta = getDistanceDelta();
        if (delta == INVALID_DISTANCE_DELTA
                || delta > Config.getInstance().getDistanceDelta()) {
            return false;
        }

        return true;
    }

    public boolean isRaceKeyMatchs() {
        // Same source bypass as isDistanceDeltaValid; otherwise both keys must be present and
        // equal, and a null in either fails.
        if (source != null && (source.equals(HomeRecordSource.IVR) || source.equals(HomeRecordSource.MACHINE) || source.equals(HomeRecordSource.MANUAL))) {
            return true;
        }

        if (getHomeTimeKey() == null) {
            return false;
        }
        if (getAssemblyTimeKey() == null) {
            return false;
        }

        if (getHomeTimeKey().equals(getAssemblyTimeKey())) {
            return true;
        }
        return false;
    }

    public boolean isSourceValid() {
        // Only AUTO records are checked; any other source, including null, passes. For AUTO, a
        // verify value that is a dotted IPv4 address passes. Otherwise both phones must be
        // non-empty and the verify phone must contain the registered one as a substring, e.g.
        // "0086123456" with registered "123456" passes.
        if (HomeRecordSource.AUTO.equals(source)) {
            if (isIPAddress(verifyPhone)) {
                return true;
            } else {
                if (verifyPhone == null || "".equals(verifyPhone) || registerPhone == null || "".equals(registerPhone)) {
                    return false;
                }
                return verifyPhone.contains(registerPhone);
            }

        }
        return true;
    }

    public void validate() {
        // Unlike calculateScore, this overwrites overrideErrors both ways, and getDistanceDelta
        // may first run calculateScore, whose own setting is then replaced. With a threshold of
        // 500, a delta of 500 sets true, while 501 or the -1000 sentinel sets false.
        double delta = getDistanceDelta();
        if (delta != INVALID_DISTANCE_DELTA
                && !(delta > Config.getInstance().getDistanceDelta())) {
            overrideErrors = true;
        } else {
            overrideErrors = false;
        }
    }

    public Calendar getAdjustedHomeTime() {
        // Returns the stored Calendar itself when absent or at epoch zero. Otherwise it builds a
        // new Calendar in the default time zone, shifted by timeAdjustment seconds with
        // milliseconds kept: an adjustment of -30 gives an instant 30 s before the stored arrival.
        if (homeTime == null || homeTime.getTimeInMillis() == 0) {
            return homeTime;
        }

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(homeTime.getTimeInMillis() + (this.timeAdjustment * 1000));
        return c;
    }

    /**
     * 根据放飞和到家数据, 运算两点直线飞行距离
     * 根据放飞和到家时间, 计算时间差, 单位 毫秒
     * 计算速度, 单位: 公尺/分
     * 计算验证点与到家点的距离误差, 单位: 公尺
     */
    private void calculateScore() {

        // The instance is used only for the fly-time calculation; both distance calls below go
        // through the static getDistance.
        RaceTimeCalculator calc = RaceTimeCalculator.getInstance();

        /**
         * 运算飞行距离
         */
        double long1 = getHomeLongitude();
        double lat1 = getHomeLatitude();

        double long2 = getDepartureLongitude();
        double lat2 = getDepartureLatitude();

        // Any coordinate outside longitude ±180 or latitude ±90 marks the distance invalid; zeros
        // are accepted here, unlike in the verify check below.
        if (long1 > 180.0 || long1 < -180.0 || long2 > 180.0 || long2 < -180.0
                || lat1 > 90.0 || lat1 < -90.0 || lat2 > 90.0 || lat2 < -90.0) {
            setDistance(INVALID_DISTANCE);
        } else {
            double distance = RaceTimeCalculator.getDistance(long1, lat1, long2, lat2);
            setDistance(distance);
        }

        /**
         * 运算飞行距离误差
         */
        long2 = getVerifyLongitude();
        // long1 and lat1 still hold the home point; only the second point changes, from release to
        // the verify coordinates.
        lat2 = getVerifyLatitude();

        if (long1 > 180.0 || long1 < -180.0 || long2 > 180.0 || long2 < -180.0
                || lat1 > 90.0 || lat1 < -90.0 || lat2 > 90.0 || lat2 < -90.0) {
            setDistanceDelta(INVALID_DISTANCE_DELTA);
        } else if (long2 == 0 && lat2 == 0) {
            setDistanceDelta(INVALID_DISTANCE_DELTA);
        } else {
            double distanceDelta = RaceTimeCalculator.getDistance(long1, lat1, long2, lat2);
            // Scaled by 1000 so the delta is in metres, the unit the method doc gives.
            setDistanceDelta(distanceDelta * 1000);
        }

        /**
         * 运算飞行时间
         */
        RaceTimeCalculator.TimeLength flyTime = calc.calculatePigeonFlyTime(departureTime, homeTime);
        // Here flyTime is the calculator's TimeLength local, not the field. A null result marks
        // the fly time invalid, which in turn forces the speed sentinel below.
        if (flyTime != null) {
            setFlyTime(flyTime.getMilliSeconds());
        } else {
            setFlyTime(INVALID_FLYTIME);
        }

        /**
         * 运算速度
         */
        if (getFlyTime() == INVALID_FLYTIME || this.distance == INVALID_DISTANCE) {
            setSpeed(INVALID_SPEED);
        } else {
            setSpeed((getDistance() * 1000) / (flyTime.getSeconds() / 60.0));
        }

        /**
         * 根据距离误差, 确定是否通过验证
         */
        if (!overrideErrors) {
            if (this.distanceDelta == INVALID_DISTANCE_DELTA) {
                overrideErrors = false;
            } else if (this.distanceDelta > Config.getInstance().getDistanceDelta()) {
                overrideErrors = false;
            } else {
                overrideErrors = true;
            }
        }
    }

    /**
     * 验证是否为IP
     */
    private boolean isIPAddress(String src) {
        if (src == null) {
            return false;
        }
        Pattern pattern = Pattern.compile("^((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)$");
        Matcher matcher = pattern.matcher(src);
        return matcher.matches();
    }


    /**
     * Shallow copy: the clone shares the Calendar instances of the original.
     */
    public Object clone() throws CloneNotSupportedException {
        // Derived caches and sentinels are copied with the other fields, so a clone reports the
        // same distance, speed and fly time without recalculating.
        return super.clone();
    }
}
