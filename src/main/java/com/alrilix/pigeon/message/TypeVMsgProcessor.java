/*
 * Decodes encrypted home-arrival reports carried by a HomeMessage and records the result on the
 * matching Score. go() picks the telephone path for 54-hex-character payloads and the network path
 * for 96-character ones. Each path decrypts with the race's code or the fixed chengduKey, looks up
 * the score, and then either writes the home time and verification position or counts a failed
 * attempt on the message. Each path that ends in a save persists the message through the
 * IDataService, so the message's failed counter and accepted flag are the state carried between
 * attempts. A main method decrypts a file of network payloads and prints them.
 */
package com.alrilix.pigeon.message;

import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.entity.HomeMessage;
import com.alrilix.pigeon.entity.HomeRecordSource;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;
import com.ixrenia.ptp.protocol.BinaryUtil;
import com.ixrenia.ptp.protocol.FVCodec;
import com.ixrenia.ptp.protocol.InvalidDataFormatException;
import com.ixrenia.ptp.protocol.data.DeviceTime;
import com.ixrenia.ptp.protocol.data.Xtude;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance serves one message, and its processing and decrypt methods are synchronized on that
 * instance, so they serialize only calls that share the same processor.
 */
public class TypeVMsgProcessor {
    static Logger logger = Util.getErrorLogger();

    /**
     * Both payload patterns are checked with matches(), so the whole string must be exactly 96 (or
     * 54) hex characters; one stray character makes the decrypt method return null.
     */
    private static final Pattern networkScorePattern = Pattern.compile("[0-9A-Fa-f]{96}");//匹配96个十六进制字符串
    private static final Pattern phoneScorePattern = Pattern.compile("[0-9A-Fa-f]{54}");//匹配54个十六进制字符串
    /**
     * Keys shorter than 8 or longer than 16 characters fail matches(), so the right-padding to 16
     * characters below never has to cut a key short.
     */
    private static final Pattern keyPattern = Pattern.compile("[0-9A-Fa-f]{8,16}");//赛码key，8到16个十六进制字符
    /**
     * 96 hex characters decode to 48 bytes, the full size of the network decrypt buffer.
     */
    private static final int NETWORK_SCORE_LENGTH = 96;
    private static final int MAX_KEY_LENGTH = 16;

    private HomeMessage msg;
    /**
     * Taken from the factory when the processor is built; setDataService can replace it, which
     * only matters if called before go().
     */
    private IDataService service = ServiceFactory.getService();
    /**
     * Fallback key, used when no race matches the message's race number or when the race code
     * decrypts to a ring with no score.
     */
    private String chengduKey = "AE8F395A4623F1C3"; //成都备份赛使用此密钥

    /**
     * Only the network path writes this field, so after processNetworkUpload it still holds that
     * message's race; the telephone path keeps its race in a local variable.
     */
    private Race race;

    public TypeVMsgProcessor(HomeMessage msg) {
        this.msg = msg;
    }

    /**
     * Dispatch is by payload length alone; a message of any other length is neither processed nor
     * saved, so its failed count and accepted flag stay as they were.
     */
    public void go() {
        if (msg.getEncryptMessage().length() == NETWORK_SCORE_LENGTH) {
            processNetworkUpload();
        } else if (msg.getEncryptMessage().length() == 54) {
            processTelephoneUpload();
        }
    }

    /**
     * 处理电话成绩上传，此处分为电信传送和网络传送，两者密码格式略有不同
     */
    private synchronized void processTelephoneUpload() {
        // A null race sends decryption straight to the fallback key; the race is then recovered
        // later from the score that is found.
        Race race = service.getRaceByRaceNumber(msg.getRaceNumber());
        Score score = null;
        try {
            TypeVMsgProcessor.TelephoneRaceData raceData;
            if (race == null) {
                //当服务器端没有比赛信息，使用备份密钥解密
                raceData = decryptTelephoneUpload(chengduKey, msg.getEncryptMessage());
            } else {
                raceData = decryptTelephoneUpload(race.getRaceCode(), msg.getEncryptMessage());
                if (raceData == null) {
                    // Retry rule: with failed at 9 the attempt stores 10 and returns; the next
                    // failure sees 10 > 9, logs the payload and marks the message accepted instead
                    // of counting on.
                    int failed = msg.getFailed();
                    if (failed > 9) {//失败超过10次，则标记为通过
                        logger.severe("[CLUB:" + msg.getClubNumber() + "][RACE: " + msg.getRaceNumber()
                                + "][MSG: " + msg.getEncryptMessage() + "][RACE_CODE: " + race.getRaceCode() + "] " +
                                "[REASON: can't resolve!][TYPE V]");
                        try {
                            msg.setAccepted(true);
                            service.saveHomeMessage(msg);
                        } catch (DataAccessException e) {
                            // A failed save is only printed and the method still returns, so the
                            // accepted flag or counter may not be stored and the message can be
                            // seen again unchanged.
                            e.printStackTrace();
                        }
                        return;
                    }
                    try {
                        failed++;
                        msg.setFailed(failed);
                        service.saveHomeMessage(msg);
                    } catch (DataAccessException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                // A payload that decrypts under the race code can still give a ring unknown to
                // this race; that case is treated as a possibly wrong key and retried with the
                // fallback key.
                score = service.getScore(msg.getRaceNumber(), raceData.ringRFID);//检测比赛是否有该成绩
                if (score == null) {
                    //当服务器有比赛信息但找不到成绩，改用备份密钥解密
                    raceData = decryptTelephoneUpload(chengduKey, msg.getEncryptMessage());
                    if (raceData == null) {
                        int failed = msg.getFailed();
                        if (failed > 9) {//失败超过10次，则标记为通过
                            logger.severe("[CLUB:" + msg.getClubNumber() + "][RACE: " + msg.getRaceNumber()
                                    + "][MSG: " + msg.getEncryptMessage() + "][RACE_CODE: " + chengduKey + "] " +
                                    "[REASON: can't resolve!][TYPE V]");
                            try {
                                msg.setAccepted(true);
                                service.saveHomeMessage(msg);
                            } catch (DataAccessException e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        try {
                            failed++;
                            msg.setFailed(failed);
                            service.saveHomeMessage(msg);
                        } catch (DataAccessException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                }
            }

            if (race == null) {
                // With no race, raceData came from the fallback key and was not null-checked,
                // hence the guard; the score is searched by chip ring and decoded race key because
                // there is no race number to use.
                score = raceData == null ? null : service.getScoreByChipringAndRacekey(raceData.ringRFID, raceData.pigeonRaceKey);
            } else if (score == null) {
                score = service.getScore(msg.getRaceNumber(), raceData.ringRFID);//检测比赛是否有该成绩
            }

            if (score == null) {
                int failed = msg.getFailed();
                // A race whose number equals "FFFFFFFF" (ignoring case) never takes this give-up
                // branch, so its failures keep being counted on every attempt.
                if (failed > 9 && (race == null || !"FFFFFFFF".equalsIgnoreCase(race.getNumber()))) {//失败超过10次，则标记为通过
                    logger.severe("[CLUB:" + msg.getClubNumber() + "][RACE: " + msg.getRaceNumber()
                            + "][MSG: " + msg.getEncryptMessage() + "][RACE_CODE: " + (race == null ? "n/a" : race.getRaceCode()) + "][TYPE V: "
                            + raceData + "]" +
                            "[REASON: invalid score, Can't find score to update]");
                    // These saves sit outside any inner try, so a DataAccessException here goes to
                    // the outer catch and the method ends without the message being stored.
                    msg.setAccepted(true);
                    service.saveHomeMessage(msg);
                    return;
                }
                try {
                    failed++;
                    msg.setFailed(failed);
                    service.saveHomeMessage(msg);
                } catch (DataAccessException e) {
                    e.printStackTrace();
                }
                return;
            }

            // race is needed below to compare with the pigeon's lock; when the score was found
            // through the fallback key, the race comes from the score's race number.
            if (race == null) {
                race = service.getRaceByNumber(score.getRaceNumber());
            }
            // The member may be missing; the verification coordinates then fall back to 0.
            Member m = service.getMemberByNumber(score.getMemberNumber());

            // A score that already has a valid home time is never overwritten; the message is just
            // accepted.
            if (score != null && !score.isValidHomeTime()) {//若成绩非空且没有归巢时间,则记录，反之则吞掉
                Calendar cal = Calendar.getInstance();
                // The DeviceTime value is taken as epoch milliseconds and read into a Calendar in
                // the default time zone.
                cal.setTimeInMillis(raceData.homeTime.getValue());
                score.setHomeTime(cal);
                score.setHomeTimeKey(raceData.pigeonRaceKey);
                score.setUploadTime(msg.getMsgTime());
                score.setVerifyPhone(msg.getSource());
                score.setSource(HomeRecordSource.AUTO);
                // The telephone payload carries no position, so the member's current validation
                // coordinates are stored as the verification point.
                double verifyLongitude = m == null ? 0 : m.getCurrentValidateLongitude();
                double verifyLatitude = m == null ? 0 : m.getCurrentValidateLatitude();
                score.setVerifyLatitude(verifyLatitude);
                score.setVerifyLongitude(verifyLongitude);

                Pigeon pigeon = service.getPigeon(score.getPigeonId());
                //如场次号相等，则解锁
                if (pigeon != null && race.getNumber().equals(pigeon.getLock())) {
                    service.unlockPigeon(pigeon);
                }
                // The score is saved before the message; if the message save then fails, the next
                // attempt finds a valid home time and takes the accept-only branch.
                service.saveScore(score);
                // The message records what was decoded (ring, key, home time) and is tagged as
                // type "V".
                msg.setRaceRingId(raceData.ringRFID);
                msg.setRaceCode(raceData.pigeonRaceKey);
                msg.setHomeTime(cal);
                msg.setMessageType("V");
                msg.setAccepted(true);
                service.saveHomeMessage(msg);
            } else if (score != null && score.isValidHomeTime()) {
                msg.setAccepted(true);
                service.saveHomeMessage(msg);
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理网络成绩上传，此处分为电信传送和网络传送，两者密码格式略有不同
     */
    private synchronized void processNetworkUpload() {
        // Follows the telephone path step for step; it differs in payload layout, takes the
        // position from the payload, and has a broadcast setting for unmatched scores.
        race = service.getRaceByRaceNumber(msg.getRaceNumber());
        Score score = null;
        try {
            NetworkRaceData raceData;
            if (race == null) {
                //当服务器端没有比赛信息，使用备份密钥解密
                raceData = decryptNetworkUpload(chengduKey, msg.getEncryptMessage());
            } else {
                raceData = decryptNetworkUpload(race.getRaceCode(), msg.getEncryptMessage());
                if (raceData == null) {
                    int failed = msg.getFailed();
                    if (failed > 9) {//失败超过10次，则标记为通过
                        logger.severe("[CLUB:" + msg.getClubNumber() + "][RACE: " + msg.getRaceNumber()
                                + "][MSG: " + msg.getEncryptMessage() + "][RACE_CODE: " + race.getRaceCode() + "] " +
                                "[REASON: can't resolve!][TYPE V]");
                        try {
                            msg.setAccepted(true);
                            service.saveHomeMessage(msg);
                        } catch (DataAccessException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    try {
                        failed++;
                        msg.setFailed(failed);
                        service.saveHomeMessage(msg);
                    } catch (DataAccessException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                // Same check as on the telephone path: a miss under the race code leads to a retry
                // with the fallback key.
                score = service.getScore(msg.getRaceNumber(), raceData.ringRFID);
                if (score == null) {
                    //当服务器有比赛信息但找不到成绩，改用备份密钥解密
                    raceData = decryptNetworkUpload(chengduKey, msg.getEncryptMessage());
                    if (raceData == null) {
                        int failed = msg.getFailed();
                        if (failed > 9) {//失败超过10次，则标记为通过
                            logger.severe("[CLUB:" + msg.getClubNumber() + "][RACE: " + msg.getRaceNumber()
                                    + "][MSG: " + msg.getEncryptMessage() + "][RACE_CODE: " + race.getRaceCode() + "] " +
                                    "[REASON: can't resolve!][TYPE V]");
                            try {
                                msg.setAccepted(true);
                                service.saveHomeMessage(msg);
                            } catch (DataAccessException e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        try {
                            failed++;
                            msg.setFailed(failed);
                            service.saveHomeMessage(msg);
                        } catch (DataAccessException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                }
            }

            if (race == null) {
                // With no race, the lookup is by chip ring and the race key decoded from the
                // payload.
                score = raceData == null ? null : service.getScoreByChipringAndRacekey(raceData.ringRFID, raceData.raceKey);
            } else if (score == null) {
                score = service.getScore(msg.getRaceNumber(), raceData.ringRFID);//检测比赛是否有该成绩
            }

            if (score == null) {
                // When score broadcast is on, an unmatched score is logged and accepted at the
                // first miss without retries; otherwise the same count-to-ten rule as above
                // applies.
                if (!Config.getInstance().isScoreBroadcast()) {
                    int failed = msg.getFailed();
                    if (failed > 9) {//失败超过10次，则标记为通过
                        logger.severe("[CLUB:" + msg.getClubNumber() + "][RACE: " + msg.getRaceNumber()
                                + "][MSG: " + msg.getEncryptMessage() + "][RACE_CODE: n/a][TYPE V: "
                                + raceData + "]" +
                                "[REASON: invalid score. Can't find score to update]");
                        msg.setAccepted(true);
                        service.saveHomeMessage(msg);
                        return;
                    }
                    try {
                        failed++;
                        msg.setFailed(failed);
                        service.saveHomeMessage(msg);
                    } catch (DataAccessException e) {
                        e.printStackTrace();
                    }
                    return;
                } else {
                    logger.severe("[CLUB:" + msg.getClubNumber() + "][RACE: " + msg.getRaceNumber()
                            + "][MSG: " + msg.getEncryptMessage() + "][RACE_CODE: n/a][TYPE V: "
                            + raceData + "]" +
                            "[REASON: invalid score. Can't find score to update]");
                    msg.setAccepted(true);
                    service.saveHomeMessage(msg);
                    return;
                }
            }

            if (race == null) {
                // Resolves the race from the score when the message's race number matched none, so
                // the lock comparison below has a race.
                race = service.getRaceByNumber(score.getRaceNumber());
            }
            //归巢处理
            if (score != null && !score.isValidHomeTime()) {//若成绩非空且没有归巢时间,则记录，反之则吞掉
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(raceData.treadleTime.getValue());
                score.setHomeTime(cal);
                score.setHomeTimeKey(raceData.raceKey);
                score.setUploadTime(msg.getMsgTime());
                score.setVerifyPhone(msg.getSource());
                score.setSource(HomeRecordSource.AUTO);
                // The hemisphere letter sets the sign: longitude 104.5 with area 'W' becomes
                // -104.5, latitude 30.5 with 'S' becomes -30.5, and other letters keep the value
                // positive.
                double verifyLongitude = raceData.longitude.getValue();
                char area = raceData.longitude.getArea();
                if ('W' == area || 'w' == area) {
                    verifyLongitude = -verifyLongitude;
                }
                double verifyLatitude = raceData.latitude.getValue();
                area = raceData.latitude.getArea();
                if ('S' == area || 's' == area) {
                    verifyLatitude = -verifyLatitude;
                }
                score.setVerifyLatitude(verifyLatitude);
                score.setVerifyLongitude(verifyLongitude);
                score.setSource(HomeRecordSource.AUTO);
                Pigeon pigeon = service.getPigeon(score.getPigeonId());
                // Same unlock rule as the telephone path: only a lock equal to this race's number
                // is released.
                if (pigeon != null && race.getNumber().equals(pigeon.getLock())) {
                    service.unlockPigeon(pigeon);
                }
                service.saveScore(score);
                msg.setRaceRingId(raceData.ringRFID);
                msg.setRaceCode(raceData.raceKey);
                msg.setHomeTime(cal);
                msg.setMessageType("V");
                msg.setAccepted(true);
                service.saveHomeMessage(msg);
            } else if (score != null && score.isValidHomeTime()) {
                msg.setAccepted(true);
                service.saveHomeMessage(msg);
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 解密网络成绩上传
     */
    synchronized private NetworkRaceData decryptNetworkUpload(String key, String score) {
        // Returns null when the payload or key fails its pattern or when a time or coordinate
        // field cannot be parsed, so callers treat a bad format the same as a wrong key.
        Matcher sm = networkScorePattern.matcher(score);
        Matcher km = keyPattern.matcher(key);
        if (sm.matches() && km.matches()) {  //校验赛绩与赛码符合要求
            //读取96个十六进制字符的成绩
            byte[] scoreBytes = new byte[48];
            // Two hex characters make one byte: "A0" parses to 160, and the cast stores it as -96.
            for (int i = 0; i < NETWORK_SCORE_LENGTH; i += 2) {
                String byteText = score.substring(i, i + 2);
                int v = Integer.parseInt(byteText, 16);
                scoreBytes[i / 2] = (byte) (v & 0xFF);
            }
            //整理KEY,不足16个字符在右侧补F
            String reformedKey = new StringBuffer("FFFFFFFFFFFFFFFF").replace(0, key.length(), key).toString();
            //读取16个十六进制字符的KEY
            byte[] keyBytes = new byte[8];
            for (int i = 0; i < MAX_KEY_LENGTH; i += 2) {
                String byteText = reformedKey.substring(i, i + 2);
                int v = Integer.parseInt(byteText, 16);
                keyBytes[i / 2] = (byte) (v & 0xFF);
            }

            //进行数据解密
            byte[] data = new byte[48];
            // All 48 payload bytes are decrypted into data with the 8-byte key.
            FVCodec.FVCODEC.INSTANCE.func2(data, scoreBytes, NETWORK_SCORE_LENGTH / 2, keyBytes, keyBytes.length);

            // p is a read cursor over the decrypted bytes: 8 bytes race key, 8 bytes ring, two
            // DeviceTime blocks, then 7 bytes each for longitude and latitude.
            int p = 0;
            byte[] bytes = new byte[8];//用于存放读取的字节
            System.arraycopy(data, p, bytes, 0, bytes.length);
            p += bytes.length;
            // Only the first 8 hex characters of the 8-byte field are kept as the race key; the
            // ring below keeps the first 12.
            String pigeonRaceKey = BinaryUtil.bytes2HexString(bytes).substring(0, 8);

            bytes = new byte[8];
            System.arraycopy(data, p, bytes, 0, bytes.length);
            p += bytes.length;
            String ringRFID = BinaryUtil.bytes2HexString(bytes).substring(0, 12);
            try {
                bytes = new byte[DeviceTime.SIZE];
                System.arraycopy(data, p, bytes, 0, bytes.length);
                p += bytes.length;
                // parseDeviceTime throws InvalidDataFormatException on bad bytes, which the catch
                // below turns into null.
                DeviceTime treadleTime = DeviceTime.parseDeviceTime(bytes);

                bytes = new byte[DeviceTime.SIZE];
                System.arraycopy(data, p, bytes, 0, bytes.length);
                p += bytes.length;
                // The clock time is stored on the result but not used by processNetworkUpload.
                DeviceTime pigeonClockTime = DeviceTime.parseDeviceTime(bytes);

                bytes = new byte[7];
                System.arraycopy(data, p, bytes, 0, bytes.length);
                p += bytes.length;
                Xtude longitude = Xtude.parseXtude(bytes);

                bytes = new byte[7];
                System.arraycopy(data, p, bytes, 0, bytes.length);
                p += bytes.length;
                Xtude latitude = Xtude.parseXtude(bytes);

                NetworkRaceData networkRaceData = new NetworkRaceData(pigeonRaceKey, ringRFID, treadleTime, pigeonClockTime, longitude, latitude);
                return networkRaceData;
            } catch (InvalidDataFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * 解析电话成绩上传
     */
    synchronized private TelephoneRaceData decryptTelephoneUpload(String key, String score) {
        Matcher sm = phoneScorePattern.matcher(score);
        Matcher km = keyPattern.matcher(key);
        if (sm.matches() && km.matches()) {  //校验赛绩与赛码符合要求
            // Drops the first 4 and last 2 of the 54 hex characters, leaving 48 characters that
            // decode to 24 bytes.
            score = score.substring(4, 52);
            //读取48个十六进制字符的成绩
            byte[] scoreByte = new byte[score.length() / 2];
            for (int i = 0; i < score.length(); i += 2) {
                String byteText = score.substring(i, i + 2);
                int v = Integer.parseInt(byteText, 16);
                scoreByte[i / 2] = (byte) (v & 0xFF);
            }
            //整理KEY,不足16个字符在右侧补F
            String reformedKey = new StringBuffer("FFFFFFFFFFFFFFFF").replace(0, key.length(), key).toString();
            //读取16个十六进制字符的KEY
            byte[] keyBytes = new byte[8];
            for (int i = 0; i < MAX_KEY_LENGTH; i += 2) {
                String byteText = reformedKey.substring(i, i + 2);
                int v = Integer.parseInt(byteText, 16);
                keyBytes[i / 2] = (byte) (v & 0xFF);
            }

            //进行数据解密
            byte[] data = new byte[48];
            // Only the 24 payload bytes are passed to the codec, with the output written into a
            // 48-byte buffer.
            FVCodec.FVCODEC.INSTANCE.func2(data, scoreByte, scoreByte.length, keyBytes, keyBytes.length);

            int p = 0;
            // The decrypted layout starts the same as the network one: 8 bytes race key, then 8
            // bytes ring, then a 9-byte time at offset 16.
            byte[] bytes = new byte[8];//用于存放读取的字节
            System.arraycopy(data, p, bytes, 0, bytes.length);
            p += bytes.length;
            String pigeonRaceKey = BinaryUtil.bytes2HexString(bytes).substring(0, 8);

            bytes = new byte[8];
            System.arraycopy(data, p, bytes, 0, bytes.length);
            p += bytes.length;
            String ringRFID = BinaryUtil.bytes2HexString(bytes).substring(0, 12);

            bytes = new byte[9];
            System.arraycopy(data, p, bytes, 0, bytes.length);
            p += bytes.length;
            DeviceTime homeTime;
            try {
                // A time that does not parse yields null, which the caller counts as a failed
                // attempt.
                homeTime = DeviceTime.parseDeviceTime(bytes);
                TelephoneRaceData telephoneRaceData = new TelephoneRaceData(pigeonRaceKey, ringRFID, homeTime);
                return telephoneRaceData;
            } catch (InvalidDataFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * 提供数据服务
     *
     * @param service
     */
    public void setDataService(IDataService service) {
        // Overrides the factory service for this processor only; call it before go().
        this.service = service;
    }

    /**
     * 网络赛绩上传内部数据对象
     */
    class NetworkRaceData {
        String raceKey;         //赛码
        String ringRFID;        //环号
        DeviceTime treadleTime;      //踏板时间
        DeviceTime pigeonClockTime;  //鸽钟时间
        Xtude longitude;         //经度
        Xtude latitude;          //纬度

        public NetworkRaceData(String raceKey, String ringRFID, DeviceTime treadleTime, DeviceTime pigeonClockTime, Xtude longitude, Xtude latitude) {
            this.raceKey = raceKey;
            this.ringRFID = ringRFID;
            this.treadleTime = treadleTime;
            this.pigeonClockTime = pigeonClockTime;
            this.longitude = longitude;
            this.latitude = latitude;
        }

        public String toString() {
            // Used in the log lines; it prints key, ring, treadle time and coordinates but leaves
            // out the clock time.
            return String.format("[key:%s][card:%s][home:%s][long.%s][lat.:%s]", raceKey, ringRFID, treadleTime, longitude, latitude);
        }
    }

    /**
     * 电信赛绩上传内部数据对象
     */
    class TelephoneRaceData {
        /**
         * Fields are read directly by processTelephoneUpload; homeTime is the decoded arrival
         * time.
         */
        String pigeonRaceKey;         //赛码
        String ringRFID;              //环号
        DeviceTime homeTime;

        public TelephoneRaceData(String pigeonRaceKey, String ringRFID, DeviceTime homeTime) {
            this.pigeonRaceKey = pigeonRaceKey;
            this.ringRFID = ringRFID;
            this.homeTime = homeTime;
        }

        public String toString() {
            // Printed in the "can't find score" log line, where a null raceData shows as "null".
            return String.format("[key:%s][card:%s][home:%s]", pigeonRaceKey, ringRFID, homeTime);
        }
    }

    /**
     * Decrypts every 96-character line of the file named by args[0] with a fixed race code and
     * prints each result next to its source line.
     */
    public static void main(String[] args) {
        String usersShare = System.getenv().get("ALLUSERSPROFILE");
        File libPath = new File(usersShare + File.separator + ".pigeon" + File.separator + "lib");
        // Must be set before the codec is first used, so JNA searches that directory for the
        // native library.
        System.setProperty("jna.library.path", libPath.getAbsolutePath());

        // The same race code decrypts every line in the file.
        String raceCode = "AAE9CAA3";
        File data = new File(args[0]);
        if (!data.exists()) {
            return;
        }

        BufferedReader br = null;
        String line;
        ArrayList<String> scores = new ArrayList<String>();
        try {
            br = new BufferedReader(new FileReader(data));
            while ((line = br.readLine()) != null) {
                scores.add(line);
            }


            // Built with a null message; only decryptNetworkUpload is called, and it does not read
            // the message.
            TypeVMsgProcessor p = new TypeVMsgProcessor(null);
            int counter = 0;
            for (int i = 0; i < scores.size(); i++) {
                // Lines that are not exactly 96 characters are reported and skipped, so counter
                // numbers only the lines that were decrypted.
                if (scores.get(i).length() != 96) {
                    System.out.println("Invalid score: " + scores.get(i));
                    continue;
                }
                counter++;
                TypeVMsgProcessor.NetworkRaceData ndata = p.decryptNetworkUpload(raceCode, scores.get(i));
                System.out.println(counter + "\t" + ndata.toString() + "[src :" + scores.get(i) + "]");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The reader is closed on both normal and failing paths; a close failure is only
            // printed.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
