/*
 * Defines the RMI contract that PigeonRemoteService exports and RMIServer binds. It covers reading
 * and writing members, fees, races, pigeons, racing pigeons, scores, treadles, users and home
 * messages. Every method declares RemoteException, so any call can fail on transport. Under
 * standard RMI, arguments and results are passed by value and must be Serializable. Several
 * lookups that return a single object in the local interface return a List here, which leaves the
 * caller to choose among zero or more matches.
 */
package com.alrilix.pigeon.service.remote;

import com.alrilix.pigeon.entity.HomeMessage;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.MemberFee;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RaceItem;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.entity.Treadle;
import com.alrilix.pigeon.entity.User;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface IRemoteDataService extends Remote {
	public List<Member> getMembers() throws RemoteException;

	public void saveMember(Member m) throws RemoteException;

	public void removeMember(Member m) throws RemoteException;

	public List<Race> getRaces() throws RemoteException;

	public void saveRace(Race r) throws RemoteException;

	public void removeRace(Race r) throws RemoteException;

	public List<MemberFee> getAllMemberFees() throws RemoteException;
	public List<MemberFee> getMemberFees(String memberNumber)
			throws RemoteException;

	public void saveMemberFee(MemberFee m) throws RemoteException;

	public void removeMemberFee(MemberFee mf) throws RemoteException;

	public void saveRaceItem(RaceItem r) throws RemoteException;

	public void removeRaceItem(RaceItem r) throws RemoteException;

	/**
	 * The no-argument form returns race items of every race, while the overload below filters by
	 * race number.
	 */
	public List<RaceItem> getRaceItems() throws RemoteException;

	public List<RaceItem> getRaceItems(String raceNumber) throws RemoteException;

	public void savePigeon(Pigeon p) throws RemoteException;

	public List<Pigeon> getMemberPigeons(String memberNumber)
			throws RemoteException;

	public Pigeon getPigeon(String pigeonId) throws RemoteException;

	public Pigeon getPigeonByRingNumber(String ringNumber) throws RemoteException;
	
	/**
	 * Returns a List, while the local getPigeonByRaceRingNumber returns a single Pigeon.
	 */
	public List<Pigeon> getPigeonByRaceRingNumber(String ringNumber) throws RemoteException;

	public void removePigeon(Pigeon p) throws RemoteException;

	public List<User> getUsers() throws RemoteException;

	public List<User> getRefrees() throws RemoteException;

	public boolean login(String username, String password)
			throws RemoteException;

	public void saveUser(User u) throws RemoteException;

	public void deleteUser(User u) throws RemoteException;

	public User getUser(String userName, String password)
			throws RemoteException;

	public List<RacingPigeon> getRacingPigeons(String raceNumber)
			throws RemoteException;

	public void removeRacingPigeon(RacingPigeon p) throws RemoteException;

	public void saveRacingPigeon(RacingPigeon p) throws RemoteException;

	/**
	 * Takes the tag String and answers only whether a duplicate exists, as a boolean.
	 */
	public boolean checkDuplicatonAssembly(String tag) throws RemoteException;

	public Race getRaceByRaceNumber(String raceNumber) throws RemoteException;

	public RacingPigeon getRacingPigeonByElecRingNo(String raceNumber,
			String tag) throws RemoteException;

	/**
	 * A successful boolean return shows a round trip completed. A broken link surfaces as
	 * RemoteException instead.
	 */
	public boolean testConnection() throws RemoteException;

	public List<Pigeon> getAllPigeons()throws RemoteException;

	public List<RacingPigeon> getAllRacingPigeons()throws RemoteException;

	/**
	 * Filters by four keys at once and still returns a List, so several matches can come back.
	 */
	public List<RacingPigeon> getRacingPigeons(String raceNumber,
			String loftNumber, String userNumber, String elecRingNo)throws RemoteException;

	public List<RacingPigeon> getPendingHomedPigeons() throws RemoteException;

	public List<RacingPigeon> getRacingPigeonsOfMember(String memberNumber)
			throws RemoteException;
	
	/**
	 * Adds a race number to the single-argument form, narrowing the member's racing pigeons to one
	 * race.
	 */
	public List<RacingPigeon> getRacingPigeonsOfMember(String memberNumber, String raceNumber)
			throws RemoteException;

	public RacingPigeon getRacingPigeonByRingNumber(String raceNumber,
			String ringNumber) throws RemoteException;

	public RacingPigeon getRacingPigeonByRaceNoAndRaceRingNumber(
			String raceNumber, String raceRingNumber) throws RemoteException;

	public void saveHomeMessage(HomeMessage message) throws RemoteException;
	public List<HomeMessage> getHomeMessageOfToday() throws RemoteException;
	
	public void saveGameResult(Score result) throws RemoteException;
	public void removeGameResult(Score result) throws RemoteException;
	public List<Score> getGameResultByRaceNumber(String raceNumber) throws RemoteException;
	public List<Score> getGameResultByMemberNumber(String loftNumber) throws RemoteException;

	public List<Treadle> getMemberTreadles(String loftName) throws RemoteException;
	public void saveTreadle(Treadle treadle) throws RemoteException;
	public void removeTreadle(Treadle treadle) throws RemoteException;

	public List<Score> getUnpublishedGameResultByRaceNumber(String raceNumber) throws RemoteException;
	public Score getGameResult(String gameResultId) throws RemoteException;
	
	public HomeMessage getHomeMessage(String messageId) throws RemoteException;
	public MemberFee getMemberFee(String feeId) throws RemoteException;
	
	public RacingPigeon getRacingPigeon(String rpId)throws RemoteException;
	/**
	 * Returns a List for one homing record, whereas the local counterpart returns a single
	 * HomeMessage.
	 */
	public List<HomeMessage> getHomeMessageByHomingRecord(String homeRecord) throws RemoteException;
	
	public long countRacingPigeons(String raceNumber) throws RemoteException;
	public long countTotalUnhomedPigeonsOfRace(String raceNumber) throws RemoteException;
	
	/**
	 * The overloads narrow from race and loft to race, loft and ring. Both return lists of Score.
	 */
	public List<Score> getGameResult(String raceNumber, String loftNumber, String ringNumber) throws RemoteException;
	public List<Score> getGameResult(String raceNumber, String loftNumber) throws RemoteException;
	/*By the ringNumber instead of raceRingNumber*/
	public List<Score> getGameResultByLoftNoAndRingNo(String loftNumber, String ringNumber)throws RemoteException;

	public List<Score> getHomedGameResultByRaceNumber(String raceNumber) throws RemoteException;
	public Score getGameResultByRingNumber(String raceNumber, String ringNumber) throws RemoteException;
	
	public List<HomeMessage> getHomeMessage(String raceNumber, String ringNumber) throws RemoteException;
	public List<HomeMessage> getHomeMessageByLoftNoAndRingNo(String loftNumber, String ringNumber)throws RemoteException;
	
	public List<HomeMessage> getPendingIVRHomeMessages() throws RemoteException;
	
	/**
	 * Matches on race, loft, IVR telephone and owner number, and returns every HomeMessage found.
	 */
	public List<HomeMessage> getHomeMessage(String raceNumber,
			String loftNumber, String ivrTel, String ownerNumber) throws RemoteException;
	public void removeHomeMessage(HomeMessage candiate) throws RemoteException;
	
	public List<Score> getAllGameResults() throws RemoteException;
	
	public long countTotalPigeonsOfRace(String raceNumber) throws RemoteException;
	
	public List<Score> getScoreByCollectionId(String CollectionId) throws RemoteException;
	/**
	 * Reports the outcome as a boolean. The local execNativeSQL reports it with
	 * DataAccessException instead.
	 */
	public boolean execNativeSQL(String sql) throws RemoteException;
	
	public long countTotalCollectedPigeonsOfOwner(String loftNumber, String raceNumber) throws RemoteException;
	
	public int countRaceParticipants(String raceNumber) throws RemoteException;
	
	public List<HomeMessage> getUnacceptedHomeMessage() throws RemoteException;
	
	public List<Pigeon> getPigeonByLockedRaceNumber(String raceNumber) throws RemoteException;
	
	public Score getGameResultByChipring(String ring, String raceKey) throws RemoteException;
	
	/**
	 * Takes a chip ring and a race key, as does getGameResultByChipring above, and both return a
	 * single Score.
	 */
	public Score getGameResultByChipringAndRacekey(String chipring,	String raceKey) throws RemoteException;
	
	/**
	 * These take the whole Race, which must be serializable to cross the RMI boundary.
	 */
	public int getScoreMessageCount(Race race) throws RemoteException;
	public List<String> getScoreMessageKeys(Race race) throws RemoteException;
	public List<HomeMessage> getHomeMessagesOfRace(String raceNumber) throws RemoteException;

}
