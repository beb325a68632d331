package com.alrilix.pigeon.entity;

import com.alrilix.simpleorm.Table;
import com.alrilix.simpleorm.TableColumn;
import com.alrilix.simpleorm.TableKeyColumn;

import java.io.Serializable;

/**
 * Persisted race item (a prize category of a race, the team race being sequence 1). raceId is
 * the id of the race it belongs to; the sequence is its position in the pigeons' race item
 * strings.
 */
@Table(name = "T_RACEITEM")
public class RaceItem implements Serializable {

	/**
	 * The UID is fixed at 1, so serialized items stay readable only while the field set stays
	 * compatible.
	 */
	private static final long	serialVersionUID	= 1L;

	/**
	 * id has no default and stays null until set; every other field starts as an empty string,
	 * zero or false.
	 */
	@TableKeyColumn(name = "ID")
	private String				id;

	@TableColumn(name = "RACE_ID", length = 36)
	private String				raceId				= "";

	/**
	 * Sequence 1 is the team race; other values count positions in the pigeons' race item strings.
	 */
	@TableColumn(name = "SEQ")
	private int					sequence			= 0;

	@TableColumn(name = "NAME", length = 50)
	private String				name				= "";

	@TableColumn(name = "IS_ACTIVE")
	private boolean				active				= false;

	@TableColumn(name = "FEE")
	private double				fee					= 0;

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

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public double getFee() {
		return fee;
	}

	public void setFee(double fee) {
		this.fee = fee;
	}

	/**
	 * Sequence 1 named "Team" gives "[1][Team]".
	 */
	public String toString() {
		return String.format("[%d][%s]", sequence, name);
	}
}
