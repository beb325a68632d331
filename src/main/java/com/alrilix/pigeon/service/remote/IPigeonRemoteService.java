/*
 * Declares the RMI contract through which clients reach the pigeon-race data: members and their
 * fees, races and race items, pigeons, race rings, racing pigeons, treadles, users, home messages
 * and game results. Because it extends Remote, every method is called through a stub and declares
 * RemoteException, so each caller must handle network or server failure. Entity arguments and
 * results that are not themselves remote objects travel as serialized copies. A client's edits to
 * a returned entity therefore stay local until that entity is passed back to a save method.
 */
package com.alrilix.pigeon.service.remote;

import com.alrilix.pigeon.entity.GameResult;
import com.alrilix.pigeon.entity.HomeMessage;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.MemberFee;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RaceItem;
import com.alrilix.pigeon.entity.RaceRing;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.entity.Treadle;
import com.alrilix.pigeon.entity.User;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface IPigeonRemoteService extends Remote {

	/**
	 * Members, races, fees, race items, pigeons, race rings, racing pigeons, treadles and game
	 * results each have save and remove methods that take the whole entity rather than a key.
	 */
	public abstract List<Member> getMembers() throws RemoteException;

	public abstract void saveMember(Member member) throws RemoteException;

	public abstract void removeMember(Member member) throws RemoteException;

	public abstract List<Race> getRaces() throws RemoteException;

	public abstract void saveRace(Race race) throws RemoteException;

	public abstract void removeRace(Race race) throws RemoteException;

	public abstract List<MemberFee> getAllMemberFees() throws RemoteException;

	public abstract List<MemberFee> getMemberFees(String memberNumber)
			throws RemoteException;

	public abstract void saveMemberFee(MemberFee memberFee)
			throws RemoteException;

	public abstract void removeMemberFee(MemberFee memberFee)
			throws RemoteException;

	public abstract void saveRaceItem(RaceItem item) throws RemoteException;

	public abstract void removeRaceItem(RaceItem item) throws RemoteException;

	/**
	 * getRaceItems is overloaded: this form takes no filter parameter, while the next one narrows
	 * by a member number string.
	 */
	public abstract List<RaceItem> getRaceItems() throws RemoteException;

	public abstract List<RaceItem> getRaceItems(String memberNumber)
			throws RemoteException;

	public abstract void savePigeon(Pigeon pigeon) throws RemoteException;

	public abstract List<Pigeon> getMemberPigeons(String raceNumber)
			throws RemoteException;

	public abstract Pigeon getPigeon(String loftNumber) throws RemoteException;

	public abstract Pigeon getPigeonByRingNumber(String loftNumber)
			throws RemoteException;

	public abstract List<Pigeon> getPigeonByRaceRingNumber(String ringNumber)
			throws RemoteException;

	public abstract void removePigeon(Pigeon pigeon) throws RemoteException;

	public abstract List<RaceRing> getAllRaceRings() throws RemoteException;

	public abstract List<RaceRing> getMemberRaceRings(String raceNumber)
			throws RemoteException;

	public abstract void removeRaceRing(RaceRing ring) throws RemoteException;

	public abstract void saveRaceRing(RaceRing ring) throws RemoteException;

	public abstract List<User> getUsers() throws RemoteException;

	public abstract List<User> getRefrees() throws RemoteException;

	/**
	 * login answers only true or false for a user id and password, while getUser below returns the
	 * User object itself for a user name and password.
	 */
	public abstract boolean login(String userId, String password)
			throws RemoteException;

	public abstract void saveUser(User user) throws RemoteException;

	public abstract void deleteUser(User user) throws RemoteException;

	public abstract User getUser(String userName, String password)
			throws RemoteException;

	public abstract List<RacingPigeon> getRacingPigeons(String raceNumber)
			throws RemoteException;

	public abstract void removeRacingPigeon(RacingPigeon pigeon)
			throws RemoteException;

	public abstract RaceRing getRaceRing(String ringNumber)
			throws RemoteException;

	/**
	 * validateRaceRing gives only a boolean for a ring number, whereas getRaceRing above returns
	 * the RaceRing entity for the same kind of key.
	 */
	public abstract boolean validateRaceRing(String ringNumber)
			throws RemoteException;

	public abstract void saveRacingPigeon(RacingPigeon racingPigeon)
			throws RemoteException;

	public abstract boolean checkDuplicatonAssembly(String assembly)
			throws RemoteException;

	public abstract Race getRaceByRaceNumber(String raceNumber)
			throws RemoteException;

	public abstract RacingPigeon getRacingPigeonByRFID(String rfid,
			String raceNumber) throws RemoteException;

	/**
	 * An unreachable server shows up as a RemoteException thrown by the stub, so callers must
	 * catch that as well as check the returned value.
	 */
	public abstract boolean testConnection() throws RemoteException;

	public abstract List<Pigeon> getAllPigeons() throws RemoteException;

	public abstract List<RacingPigeon> getAllRacingPigeons()
			throws RemoteException;

	/**
	 * This overload of getRacingPigeons adds own ring, race ring and member number to the race
	 * number. With all parameters typed String, only the argument count picks between it and the
	 * one-argument form.
	 */
	public abstract List<RacingPigeon> getRacingPigeons(String raceNo,
			String ownRingNo, String raceRingNo, String memberNumber)
			throws RemoteException;

	public abstract List<RacingPigeon> getPendingHomedPigeons()
			throws RemoteException;

	public abstract List<RacingPigeon> getRacingPigeonsOfMember(
			String raceNumber) throws RemoteException;

	public abstract RacingPigeon getRacingPigeonByRingNumber(String raceNumber,
			String ringNumber) throws RemoteException;

	public abstract RacingPigeon getRacingPigeonByRaceNoAndRaceRingNumber(
			String raceNumber, String raceRingNumber) throws RemoteException;

	public abstract void saveHomeMessage(HomeMessage message)
			throws RemoteException;

	public abstract List<HomeMessage> getHomeMessageOfToday()
			throws RemoteException;

	public abstract void saveGameResult(GameResult gameResult)
			throws RemoteException;

	public abstract void removeGameResult(GameResult result)
			throws RemoteException;

	public abstract List<GameResult> getGameResultByRaceNumber(String raceNumber)
			throws RemoteException;

	public abstract List<GameResult> getGameResultByMemberNumber(
			String raceNumber) throws RemoteException;

	public abstract List<Treadle> getMemberTreadles(String raceNumber)
			throws RemoteException;

	public abstract void saveTreadle(Treadle treadle) throws RemoteException;

	public abstract void removeTreadle(Treadle treadle) throws RemoteException;

	public abstract List<GameResult> getUnpublishedGameResultByRaceNumber(
			String raceNumber) throws RemoteException;

	/**
	 * getGameResult has three overloads, all with String parameters, so the argument count alone
	 * selects them. One id returns a single GameResult; race number plus member number, or race
	 * number plus own and race ring numbers, return lists.
	 */
	public abstract GameResult getGameResult(String id) throws RemoteException;

	/**
	 * getHomeMessage is likewise overloaded: one id returns a single HomeMessage, and the
	 * two-argument form returns a list.
	 */
	public abstract HomeMessage getHomeMessage(String id) throws RemoteException;

	public abstract MemberFee getMemberFee(String id) throws RemoteException;

	public abstract RacingPigeon getRacingPigeon(String id)
			throws RemoteException;

	public abstract List<HomeMessage> getHomeMessageByHomingRecord(
			String homingDate) throws RemoteException;

	/**
	 * Returns a long count for a date passed as a String; the signature fixes no date format, so
	 * callers must match what the server parses.
	 */
	public abstract long countRacingPigeons(String date) throws RemoteException;

	public abstract List<GameResult> getGameResult(String raceNo,
			String ownRingNo, String raceRingNo) throws RemoteException;

	public abstract List<GameResult> getGameResult(String raceNo,
			String memberNumber) throws RemoteException;

	public abstract List<GameResult> getGameResultByLoftNoAndRindNo(
			String loftNo, String ringNumber) throws RemoteException;
	
	public abstract GameResult getGameResultByRingNumber(String raceNo, String ringNumber) throws RemoteException;
	
	public abstract List<HomeMessage> getHomeMessage(String raceNo, String pRindNo) throws RemoteException;
	
	public abstract List<HomeMessage> getHomeMessageByLoftNoAndRingNo(String raceNo, String ringNo) throws RemoteException;

	/**
	 * A no-argument query, so which messages count as pending is decided entirely on the server
	 * side.
	 */
	public abstract List<HomeMessage> getPendingIVRHomeMessages() throws RemoteException;
}
