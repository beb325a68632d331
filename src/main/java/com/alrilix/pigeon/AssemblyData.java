/*
 * Serializable holder that groups members, member fees, pigeons, races, race items, race rings,
 * racing pigeons and a set of card strings so they can be passed or serialized as one object.
 * Setters store the given collection references as they are and getters return those same
 * references, so callers share the collections. Nothing is validated, and any field never set
 * stays null.
 */
package com.alrilix.pigeon;

import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.MemberFee;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RaceItem;
import com.alrilix.pigeon.entity.RaceRing;
import com.alrilix.pigeon.entity.RacingPigeon;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

public class AssemblyData implements Serializable{
	
	/**
	 * Kept fixed at 1L; changing it makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	
	private List<Member> members;
	private List<MemberFee> memberFees;
	private List<Pigeon> pigeons;
	private List<Race> races;
	private List<RaceItem> raceItems;
	private List<RaceRing> raceRings;
	/**
	 * Written by both setRacingPigeons and setRaceingPigeons, and read only through
	 * getRaceingPigeons.
	 */
	private List<RacingPigeon> raceingPigeons;
	/**
	 * A Set, so a string added twice is kept once.
	 */
	private Set<String> cardStore;
	
	public void setMembers(List<Member> members) {
		this.members = members;
	}
	public void setMemberFees(List<MemberFee> memberFees) {
		this.memberFees = memberFees;
	}
	public void setPigeons(List<Pigeon> pigeons) {
		this.pigeons = pigeons;
	}
	public void setRaces(List<Race> races) {
		this.races = races;
	}
	public void setRaceItems(List<RaceItem> raceItems) {
		this.raceItems = raceItems;
	}
	public void setRaceRings(List<RaceRing> raceRings) {
		this.raceRings = raceRings;
	}
	/**
	 * Writes the same field as setRaceingPigeons; there is no matching getRacingPigeons.
	 */
	public void setRacingPigeons(List<RacingPigeon> raceingPigeons) {
		this.raceingPigeons = raceingPigeons;
	}
	public void setCardStore(Set<String> cardStore) {
		this.cardStore = cardStore;
	}
	public List<RacingPigeon> getRaceingPigeons() {
		return raceingPigeons;
	}
	public void setRaceingPigeons(List<RacingPigeon> raceingPigeons) {
		this.raceingPigeons = raceingPigeons;
	}
	public List<Member> getMembers() {
		return members;
	}
	public List<MemberFee> getMemberFees() {
		return memberFees;
	}
	public List<Pigeon> getPigeons() {
		return pigeons;
	}
	public List<Race> getRaces() {
		return races;
	}
	public List<RaceItem> getRaceItems() {
		return raceItems;
	}
	public List<RaceRing> getRaceRings() {
		return raceRings;
	}
	public Set<String> getCardStore() {
		return cardStore;
	}
}
