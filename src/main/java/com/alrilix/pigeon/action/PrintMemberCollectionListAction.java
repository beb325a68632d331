/*
 * Prints a member's collection list by building a print object from the race, member, club name
 * and pigeons, so all four setters should be called before perform. Clients whose country is "RO"
 * get CollectionListOfRO and all others get CollectionList.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.control.CollectionPane;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.print.CollectionList;
import com.alrilix.pigeon.print.CollectionListOfRO;

import java.util.List;

/**
 * 打印会员标签
 *
 */
public class PrintMemberCollectionListAction implements IAction {

	private List<RacingPigeon> pigeons;

	private CollectionPane.Owner member;

	private String clubName;

	private Race race;

	public void perform() throws ActionException {
		// The constructor is called only for its effect, and the object it creates is not kept.
		if("RO".equals(Context.getClientCountry())){
			new CollectionListOfRO(race, member, clubName, pigeons);
		}else {
			new CollectionList(race, member, clubName, pigeons);
		}
	}

	/**
	 * @param race
	 *            要设置的 race
	 */
	public void setRace(Race race) {
		this.race = race;
	}

	/**
	 * @param clubName
	 *            要设置的 clubName
	 */
	public void setClubName(String clubName) {
		this.clubName = clubName;
	}

	/**
	 * @param member
	 *            要设置的 member
	 */
	public void setMember(CollectionPane.Owner member) {
		this.member = member;
	}

	/**
	 * @param pigeons
	 *            要设置的 pigeons
	 */
	public void setPigeons(List<RacingPigeon> pigeons) {
		this.pigeons = pigeons;
	}

}
