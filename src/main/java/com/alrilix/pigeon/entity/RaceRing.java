/*
 * A ring record mapped by simpleorm annotations to table T_RACERING, with one column per field and
 * ID as the key. The record links a ring number to a member, the pigeon wearing it, the last race
 * it flew and a validity flag. A new instance starts with tag and lastRaceId as empty strings, the
 * other strings null and valid false. All accessors read or write their field directly, with no
 * checks.
 */
package com.alrilix.pigeon.entity;

import com.alrilix.simpleorm.Table;
import com.alrilix.simpleorm.TableColumn;
import com.alrilix.simpleorm.TableKeyColumn;

import java.io.Serializable;

/**
 * 赛环
 */
@Table(name = "T_RACERING")
public class RaceRing implements Serializable {

    /**
     * Fixed serialization version; Serializable instances are checked against this value when
     * deserialized.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 赛环主键ID
     */
    @TableKeyColumn(name = "ID")
    private String id;

    /**
     * 赛环号
     */
    @TableColumn(name = "RING_NO", length = 36)
    private String raceRingNumber;
    
    
    /**
     * 协会会员ID
     */
    @TableColumn(name = "MEMBER_ID", length = 36)
    private String memberId;

    /**
     * 标签
     */
    @TableColumn(name = "TAG", length = 50)
    private String tag = "";

    /**
     * 上场赛事ID
     */
    @TableColumn(name = "LASTRACE_ID", length = 50)
    private String lastRaceId = "";

    /**
     * 上场赛事赛号
     */
    @TableColumn(name = "LASTRACE_CODE", length = 10)
    private String lastRaceCode;

    /**
     * 入环鸽ID
     */
    @TableColumn(name = "PIGEON_ID", length = 50)
    private String pigeonId;

    /**
     * 有效性
     */
    @TableColumn(name = "IS_VALID")
    private boolean valid;

    /**
     * @return id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id
     *            要设置的 id
     */
    public void setId(String id) {
        // The key is not generated here, so it stays null until it is set.
        this.id = id;
    }

    /**
     * @return memberId
     */
    public String getMemberId() {
        return memberId;
    }

    /**
     * @param memberId
     *            要设置的 memberId
     */
    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    /**
     * @return raceRingNumber
     */
    public String getRaceRingNumber() {
        return raceRingNumber;
    }

    /**
     * @param raceRingNumber
     *            要设置的 raceRingNumber
     */
    public void setRaceRingNumber(String raceRingNumber) {
        // No length check is made here, although the RING_NO column is declared with length 36.
        this.raceRingNumber = raceRingNumber;
    }

    /**
     * @return tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * @param tag
     *            要设置的 tag
     */
    public void setTag(String tag) {
        // Only the field initializer gives the empty-string default, so passing null here replaces
        // it with null.
        this.tag = tag;
    }

    /**
     * @return lastRaceCode
     */
    public String getLastRaceCode() {
        return lastRaceCode;
    }

    /**
     * @param lastRaceCode
     *            要设置的 lastRaceCode
     */
    public void setLastRaceCode(String lastRaceCode) {
        // Unlike lastRaceId, this field has no empty-string default and starts as null.
        this.lastRaceCode = lastRaceCode;
    }

    /**
     * @return lastRaceId
     */
    public String getLastRaceId() {
        return lastRaceId;
    }

    /**
     * @param lastRaceId
     *            要设置的 lastRaceId
     */
    public void setLastRaceId(String lastRaceId) {
        // A null argument replaces the empty-string default, just as in setTag.
        this.lastRaceId = lastRaceId;
    }

    public void pigeon(String pigeonId) {
        // This has the same effect as setPigeonId, since both write the single pigeonId field.
        this.pigeonId = pigeonId;
    }

    /**
     * @param pigeonId
     *            要设置的 pigeonId
     */
    public void setPigeonId(String pigeonId) {
        this.pigeonId = pigeonId;
    }

    /**
     * @return pigeonId
     */
    public String getPigeonId() {
        return pigeonId;
    }

    /**
     * @return valid
     */
    public boolean getValid() {
        // The getter is named getValid rather than isValid.
        return valid;
    }

    /**
     * @param valid
     *            要设置的 valid
     */
    public void setValid(boolean valid) {
        // The value is stored in the IS_VALID column, and a new instance starts with false.
        this.valid = valid;
    }

}
