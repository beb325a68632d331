/*
 * Maps one row of T_TREADLE through the simpleorm annotations, with plain getters and setters over
 * an ID key, a member reference and a pad position.
 */
package com.alrilix.pigeon.entity;

import com.alrilix.simpleorm.Table;
import com.alrilix.simpleorm.TableColumn;
import com.alrilix.simpleorm.TableKeyColumn;

import java.io.Serializable;

/**
 * Persisted antenna pad (treadle) of a member's loft; index is the pad's position on the clock.
 */
@Table(name = "T_TREADLE")
public class Treadle implements Serializable {

	private static final long	serialVersionUID	= 1L;

	/**
	 * Left null until assigned, since no default is given, unlike the other columns.
	 */
	@TableKeyColumn(name = "ID")
	private String				id;

	@TableColumn(name = "MEMBER_ID", length = 36)
	private String				memberId			= "";

	@TableColumn(name = "PAD_INDEX")
	private int					index				= 0;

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

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

}
