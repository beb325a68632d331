/*
 * Declares the local data contract the application works through: lookups, saves and removals for
 * members, fees, pigeons, races, race items, racing pigeons, scores, home messages and users, plus
 * counts and series scores. Many persistence methods report failure through the checked
 * DataAccessException, but the publish methods under the server marker declare JAX-RPC
 * ServiceException and RemoteException instead. The interface keeps no state apart from its PROP_
 * string constants. SeriesGameScore, returned by getSeriesGameScore, comes from this same package.
 */
package com.alrilix.pigeon.service.local;

import com.alrilix.pigeon.device.cardreader.RFIDCard;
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

import java.rmi.RemoteException;
import java.util.List;
import java.util.Set;

import javax.xml.rpc.ServiceException;

public interface IDataService {
	
    /**
     * Interface fields are implicitly public, static and final, so these string keys hold the same
     * values for every implementor and every caller.
     */
    public static final String PROP_MEMBERS="MEMBERS";
    public static final String PROP_MEMBER="MEMBER";
    public static final String PROP_RACES = "RACES";
	public static final String PROP_RACE = "RACE";
	public static final String PROP_RACE_ITEM = "RACE_ITEM";
	
	/**
	 * Unlike the other getters, this one takes a boolean named forceRefresh, and its effect is
	 * left to the implementation. It declares no checked exception, so a failure can only surface
	 * as an unchecked exception.
	 */
	public List<Member> getAllMembers(boolean forceRefresh);
	public List<Race> getAllRaces();
	
	public List<MemberFee> getAllMemberFees() throws DataAccessException;

	/**
	 * The four race list getters take no arguments and differ only in name. None declares a
	 * checked exception.
	 */
	public List<Race> getPlanningRaces();
	public List<Race> getAssemblingRaces();
	public List<Race> getLiveRaces();
	public List<Race> getFinishedRaces();

	public void saveMember(Member m) throws DataAccessException;
	public void saveMemberFee(MemberFee m) throws DataAccessException;
	/**
	 * getMember and getMemberByNumber each take one String and declare no checked exception, so a
	 * lookup that finds nothing cannot be reported through DataAccessException.
	 */
	public Member getMember(String memberId);
	public Member getMemberByNumber(String memberNumber);

	public List<MemberFee> getMemberFees(String memberNumber) throws DataAccessException;
	public List<Treadle> getMemberTreadles(String memberNumber) throws DataAccessException;
	public void removeMemberFee(MemberFee memberFee) throws DataAccessException;

	public void saveRace(Race r) throws DataAccessException;
	public Race getRace(String raceNumber);

	public void saveRaceItem(RaceItem r) throws DataAccessException;
	public void removeRaceItem(RaceItem r) throws DataAccessException;
	public List<RaceItem> getRaceItems(String raceNumber) throws DataAccessException;

	public void savePigeon(Pigeon p) throws DataAccessException;
	public List<Pigeon> getMemberPigeons(String memberNumber) throws DataAccessException;
	public Pigeon getPigeon(String pigeonId);
	public Pigeon getPigeonByRingNumber(String ringNumber) throws DataAccessException;
	public void removePigeon(Pigeon pigeon) throws DataAccessException;

	public List<User> getUsers() throws DataAccessException;
	public List<User> getRefrees();

	/**
	 * login returns only a boolean, while getUser with the same two arguments returns the User
	 * itself. getUserByUserName looks a user up by name alone.
	 */
	public boolean login(String username, String password);
	public void saveUser(User user) throws DataAccessException;
	public void deleteUser(User user) throws DataAccessException;
	public User getUser(String userName, String password);
	public User getUserByUserName(String userName);

	public List<RacingPigeon> getAssemblyRacingPigeons(String raceNumber) throws DataAccessException;
	public List<RacingPigeon> getCollectedRacingPigeons(String raceNumber, String loftNumber) throws DataAccessException;
	public RacingPigeon getRacingPigeonByElecRingNo(String raceNumber, String elecRingNo) throws DataAccessException;
	public boolean validateRaceRing(String ringNo);
	public void saveRacingPigeon(RacingPigeon pigeon) throws DataAccessException;
	public void removeRacingPigeon(RacingPigeon pigeon) throws DataAccessException;
	/**
	 * Returns a RacingPigeon for the given RFIDCard rather than a boolean. The remote counterpart
	 * checkDuplicatonAssembly takes a String tag and returns a boolean.
	 */
	public RacingPigeon isDuplicatonAssembly(RFIDCard card) throws DataAccessException;

	public void removeMember(Member c) throws DataAccessException;
	public void removeRace(Race c) throws DataAccessException;

	public Race getRaceByRaceNumber(String number);
	public String getNextMemberNumber();
	public String getNextRaceNumber();
	
	//For server
	public boolean testPublishServer() throws ServiceException, RemoteException;
	/**
	 * testPublishServer above and the calls below declare ServiceException and RemoteException,
	 * not DataAccessException, so callers handle service lookup failures and transport failures
	 * separately from local data errors.
	 */
	public String createRaceForPublish(Race race) throws ServiceException, RemoteException;
	public void updateRaceForPublish(Race race) throws ServiceException, RemoteException;	
	public String deleteRaceFromPublish(Race race) throws ServiceException, RemoteException;
	/**
	 * Homed results are published as a list of Score, whereas publishAssembliedPigeons takes a
	 * list of RacingPigeon.
	 */
	public String publishHomedPigeons(Race race,List<Score> pigeonList) throws ServiceException, RemoteException;
	public String unpublishRace(Race race) throws ServiceException, RemoteException;

	public boolean validateMemberNumber(String memberNumber);
	public Pigeon getPigeonByRaceRingNumber(String ringNumber) throws DataAccessException;
	/**
	 * A Set is returned, so duplicate card strings collapse to a single entry.
	 */
	public Set<String> getCardStore();
	public List<RaceItem> getAllRaceItems();
	public List<Pigeon> getAllPigeons();
	public List<RacingPigeon> getAllRacingPigeons()throws DataAccessException;
	/**
	 * These totals are int, while the countTotal methods further down return long.
	 */
	public int getMemberTotal();
	public int getPigeonTotal();
	public int getMemberPigeonTotal(Member owner);
	public RacingPigeon getAssemblyRacingPigeon(String raceNumber,
			String loftNumber, String userNumber, String elecRingNo) throws DataAccessException;
	public RacingPigeon getRacingPigeonByRingNumber(String raceNumber, String ringNumber) throws DataAccessException;
	public List<RacingPigeon> getPendingHomedPigeons() throws DataAccessException;
	public List<RacingPigeon> getRacingPigeonsOfMember(String memberNumber)	throws DataAccessException;

	/**
	 * Returns nothing and declares no checked exception. The int count is applied to the record
	 * identified by the race number and ring number pair.
	 */
	public void updateRaceItemsOfRacePigeon(String raceNumber, String ringNumber, int count);

	public RacingPigeon getRacingPigeonByRaceNoAndRaceRingNumber(String raceNumber, String raceRing) throws DataAccessException;
	public void saveHomeMessage(HomeMessage message) throws DataAccessException;
	
	public List<HomeMessage> getHomeMessageOfToday() throws DataAccessException;
	
	public void saveScore(Score score) throws DataAccessException;
	public List<Score> getAllGameResultByRaceNumber(String raceNumber) throws DataAccessException;
	public List<Score> getHomedGameResultByRaceNumber(String raceNumber) throws DataAccessException;
	public List<Score> getGameResultByMemberNumber(String memberNumber) throws DataAccessException;
	public List<Score> getAllGameResults() throws DataAccessException;
	public List<Score> getUnpublishedGameResultByRaceNumber(String raceNumber) throws DataAccessException;
	
	public RacingPigeon getRacingPigeon(String rpId) throws DataAccessException;
	
	public String unPublishAssembliedPigeons(Race race) throws ServiceException, RemoteException;
	public String publishAssembliedPigeons(Race race,List<RacingPigeon> pigeonList) throws ServiceException, RemoteException;
	
	public HomeMessage getHomeMessageByHomingRecord(String homingRecord) throws DataAccessException;
	public long countTotalCollectedPigeonsOfRace(String raceNumber) throws DataAccessException;
	public long countTotalUnhomedPigeonsOfRace(String raceNumber) throws DataAccessException;
	
	/**
	 * Returns a single Score for three keys, while the remote getGameResult with three Strings
	 * returns a List, so an implementation built on it has to reduce that list to one result.
	 */
	public Score getGameResult(String raceNumber, String memberNumber, String ringNumber) throws DataAccessException;
	/*By the ringNumber instead of raceRingNumber*/
	public Score getScore(String raceNumber, String ringNumber)throws DataAccessException;
	public Score getGameResultByRingNumber(String raceNumber, String ringNumber) throws DataAccessException;
	public Score getGameResultByLoftNoAndRingNo(String loftNumber, String ringNumber)throws DataAccessException;
	
	public Race getRaceByNumber(String number);
	
	/**
	 * The overloads differ by arity: one String is a message id, while two Strings are a race
	 * number and a ring number.
	 */
	public HomeMessage getHomeMessage(String homeMessageId)throws DataAccessException;
	public HomeMessage getHomeMessage(String raceNumber, String ringNumber) throws DataAccessException;
	public HomeMessage getHomeMessageByLoftNoAndRingNo(String loftNumber, String ringNumber)throws DataAccessException;
	
	public List<HomeMessage> getPendingIVRHomeMessages() throws DataAccessException;
	
	public List<Member> getLoftShareMembers(String loftNumber);
	public boolean isDuplicateMemberNo(String memberNumber);

	public void unlockPigeon(Pigeon pigeon) throws DataAccessException;
	
	public void lockPigeon(Pigeon pigeon, String raceNumber) throws DataAccessException;
	
	public HomeMessage getIVRHomeMessage(Score game) throws DataAccessException;
	
	/*Score Process*/
	public void removeGameResult(Score score)throws DataAccessException;
	
	/**
	 * Series scores are maintained by adding or removing a Pigeon or a Race, or by calling
	 * reCalculateSeriesGameScore. None of these declares a checked exception.
	 */
	public List<SeriesGameScore> getSeriesGameScore();
	public void removePigeionSeriesGameScore(Pigeon pigeon);
	public void addPigeonSeriesGameScore(Pigeon pigeon);
	public void reCalculateSeriesGameScore();
	public void addPigoenSeriesGameScore(Race race);
	public void removePigeionSeriesGameScore(Race race);

	public void removeHomeMessage(HomeMessage candiate) throws DataAccessException;
	
	public long countTotalPigeonsOfRace(String raceNumber) throws DataAccessException;
	
	public Score getScoreByCollectionId(String collectionId) throws DataAccessException;
	/**
	 * Reports failure through DataAccessException and returns nothing, whereas the remote
	 * execNativeSQL returns a boolean.
	 */
	public void execNativeSQL(String sql)throws DataAccessException;
	public long countTotalCollectedPigeonsOfOwner(String loftNumber, String raceNumber) throws DataAccessException;
	
	/**
	 * This overload takes a loft number and a race number, while the one-argument form takes a
	 * member number.
	 */
	public List<RacingPigeon> getRacingPigeonsOfMember(
			String loftNumber, String raceNumber)throws DataAccessException;
	
	public int countRaceParticipants(String raceNumber) throws DataAccessException;
	
	/**
	 * Overloads getScore by arity: a single String is a score id, while two Strings are a race
	 * number and a ring number.
	 */
	public Score getScore(String scoreId)throws DataAccessException;
	public List<HomeMessage> getUnparsedHomeMessages() throws DataAccessException;
	
	public Score getScoreByChipringAndRacekey(String chipring, String raceKey)throws DataAccessException;
	public Score getGameResultByChipring(String chipring, Race race)throws DataAccessException;
	
	/**
	 * The lock is a plain boolean behind a getter and a setter. There is no combined test-and-set,
	 * so checking the flag and setting it are two separate calls.
	 */
	public boolean isMessageTableLocked();
	public void setMessageTableLocked(boolean isMessageTableLocked);
	
	/**
	 * These take a whole Race object instead of a raceNumber String.
	 */
	public int getScoreMessageCount(Race race)throws DataAccessException;
	public List<String> getScoreMessageKeys(Race race)throws DataAccessException;
	public int getTotalScoreMessages(Race race) throws DataAccessException;
	public int getTotalDecryptedScoreMessages(Race race) throws DataAccessException;
	public List<HomeMessage> getFailedHomeMessages(Race race) throws DataAccessException;
	public List<HomeMessage> getConflictHomeMessages(Race race) throws DataAccessException;
	
}
