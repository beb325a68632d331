/*
 * Serves as the client-side data layer for a pigeon racing program. It keeps in-memory maps of
 * users, members, races, race items, pigeons and fees, forwards reads and writes to a remote
 * service found over RMI, and publishes race, assembly and homing data to a web service as JSON.
 * init must run first: it fills the caches from the remote service, adds database indexes, starts
 * the series score calculation on a background thread and runs a one-time fix of race times. The
 * cached save and remove methods call the remote service first and change the cache only when that
 * call returns, so a failed call leaves the cache as it was. Racing pigeons, scores and home
 * messages are never cached and are fetched remotely on each call. The inner classes are JSON
 * shapes that the fill methods populate and fastjson serializes for the publish calls.
 */
package com.alrilix.pigeon.service.local;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.IProgress;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.collection.publish.RaceUpdateServiceLocator;
import com.alrilix.pigeon.control.Clock;
import com.alrilix.pigeon.device.cardreader.RFIDCard;
import com.alrilix.pigeon.entity.HomeMessage;
import com.alrilix.pigeon.entity.HomeRecordSource;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.MemberFee;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RaceItem;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.entity.Role;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.entity.Treadle;
import com.alrilix.pigeon.entity.User;
import com.alrilix.pigeon.collection.publish.RaceUpdate;
import com.alrilix.pigeon.collection.publish.RaceUpdateService;
import com.alrilix.pigeon.service.remote.IRemoteDataService;
import com.alrilix.pigeon.util.CodecHelper;
import com.alrilix.pigeon.util.HttpRequester;
import com.alrilix.pigeon.util.Util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.rpc.ServiceException;

import org.eclipse.swt.widgets.Display;

/**
 * Implements IDataService. One instance owns all the caches below, and every remote call goes
 * through getRemoteService.
 */
public class DataManager implements IDataService {

    private static Logger log = Logger.getLogger(DataManager.class.getName());
    /**
     * Formats coordinates with at least three integer digits and thirteen decimals, so 8.5 becomes
     * 008.5000000000000. The decimal separator follows the default locale, which is why callers
     * turn commas into dots after formatting.
     */
    private static final NumberFormat geo = new DecimalFormat("000.0000000000000");
    /**
     * The table name and type written into every RaceHeader; the type also goes into every RaceId,
     * while RaceId keeps its own table name.
     */
    private static final String PUBLISH_TABLE = "imfor";
    private static final String PUBLISH_TYPE = "1";
    /**
     * Series standings: for each series pigeon, its score in each finished series race, where a
     * race with no result maps to null. reCalculateSeriesGameScore rebuilds it, and the add and
     * remove methods near the end patch it.
     */
    private Map<Pigeon, Map<Race, Score>> seriesGameScore = new HashMap<Pigeon, Map<Race, Score>>();
    /**
     * Caches keyed by entity id. init fills them, except fees, which getAllMemberFees loads on
     * first use. The save and remove methods keep them in step once their remote call succeeds.
     */
    private Map<String, Race> races = new HashMap<String, Race>();
    private Map<String, Member> members = new HashMap<String, Member>();
    private Map<String, User> users = new HashMap<String, User>();
    private Map<String, Pigeon> pigeons = new HashMap<String, Pigeon>();
    private Map<String, MemberFee> fees = new HashMap<String, MemberFee>();
    private Map<String, RaceItem> raceItems = new HashMap<String, RaceItem>();
    /**
     * Member numbers parsed as integers, so leading zeros are lost: "0012" and "12" are both
     * stored as 12. Only isDuplicateMemberNo reads this set.
     */
    private Set<Integer> memberNumbers = new HashSet<Integer>();
    /**
     * Card tags accepted by validateRaceRing. This class never adds to the set itself; callers
     * fill it through the live set that getCardStore returns. init does not clear it.
     */
    private Set<String> cardStore = new HashSet<String>(10000);
    /**
     * Host part of the RMI URL. It must be set before init or any other remote call.
     */
    private String rmiServerAddress;
    /**
     * Orders members by their number compared as text.
     */
    private Comparator<? super Member> memberComparator = new MemberComparator();

    /**
     * @param rmiServerAddress the rmiServerAddress to set
     */
    public void setRmiServerAddress(String rmiServerAddress) {
        // Takes effect on the next remote call, because getRemoteService resolves the stub again
        // on every call.
        this.rmiServerAddress = rmiServerAddress;
    }

    /**
     * @param progress client's progress bar
     */
    public void init(final IProgress progress) throws DataAccessException {
        // Reloads the caches in a fixed order and reports progress between steps, then prepares
        // the database and runs a one-time upgrade. Any failure, including a rejected SQL
        // statement, ends the method with a DataAccessException that wraps the cause, and the
        // steps after it do not run. The fees cache and cardStore are not cleared here.
        try {
            // Clearing first means entities deleted on the server since the last init do not stay
            // in the caches.
            members.clear();
            races.clear();
            raceItems.clear();
            users.clear();
            pigeons.clear();
            memberNumbers.clear();

            // One stub lookup serves all the loads below.
            final IRemoteDataService remote = getRemoteService();
            // syncExec runs the progress update on the SWT UI thread and waits for it, so the bar
            // moves before the next remote load starts. progress may be null, in which case
            // nothing is shown.
            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    if (progress != null) {
                        progress.updateProgress(Messages.getString("DataManager.msg.load_user"), 20);
                    }
                }
            });
            List<User> allUsers = remote.getUsers();
            for (User u : allUsers) {
                // Entities are keyed by id, so if the server returns a duplicate id, the last one
                // wins.
                users.put(u.getId(), u);
            }

            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    if (progress != null) {
                        progress.updateProgress(Messages.getString("DataManager.msg.load_members"), 30);
                    }
                }
            });
            List<Member> allMembers = remote.getMembers();
            for (Member m : allMembers) {
                members.put(m.getId(), m);
                // Each number is trimmed and parsed as an integer. A non-numeric member number
                // throws NumberFormatException, which aborts init through the outer catch.
                memberNumbers.add(Integer.valueOf(m.getNumber().trim()));
            }

            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    if (progress != null) {
                        progress.updateProgress(Messages.getString("DataManager.msg.load_races"), 50);
                    }
                }
            });
            List<Race> allRaces = remote.getRaces();
            for (Race r : allRaces) {
                races.put(r.getId(), r);
            }

            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    if (progress != null) {
                        progress.updateProgress(Messages.getString("DataManager.msg.load_race_items"), 60);
                    }
                }
            });
            List<RaceItem> allRaceItems = remote.getRaceItems();
            for (RaceItem it : allRaceItems) {
                raceItems.put(it.getId(), it);
            }

            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    if (progress != null) {
                        progress.updateProgress(Messages.getString("DataManager.msg.load_pigeons"), 70);
                    }
                }
            });
            List<Pigeon> allPigeons = remote.getAllPigeons();
            for (Pigeon pigeon : allPigeons) {
                pigeons.put(pigeon.getId(), pigeon);
            }

            // These calls with id "0" only query the remote service; their results are discarded.
            remote.getGameResult("0");
            remote.getHomeMessage("0");
            remote.getMemberFee("0");
            remote.getRacingPigeon("0");

            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    if (progress != null) {
                        progress.updateProgress(Messages.getString("DataManager.msg.caculating_series_score"), 80);
                    }
                }
            });
            // Each statement goes through execNativeSQL, which rethrows failures. A statement the
            // database rejects therefore aborts init before the series thread starts and before
            // the upgrade block runs.
            String sql = "CREATE INDEX tbl_gameresult_race_no_rfid ON T_GAMERESULT (RACE_NO, CARD_NO)";
            execNativeSQL(sql);
            sql = "CREATE INDEX tbl_racingpigeon_race_no_rfid ON T_RACINGPIGEON (RACE_NO, CARD_NO)";
            execNativeSQL(sql);
            sql = "CREATE INDEX tbl_racingpigeon_race_id_owner_id ON T_RACINGPIGEON (RACE_ID, OWNER_ID)";
            execNativeSQL(sql);
            sql = "CREATE INDEX tbl_pigeon_ring_no ON T_PIGEON (RING_NO, CARD_NO)";
            execNativeSQL(sql);
            sql = "CREATE INDEX tbl_pigeon_memberid ON T_PIGEON (MEMBER_ID)";
            execNativeSQL(sql);

            sql = "ALTER TABLE T_HOME_MESSAGE ALTER COLUMN MSG_TYPE SET DATA TYPE VARCHAR(10)";
            execNativeSQL(sql);
            sql = "ALTER TABLE T_HOME_MESSAGE ALTER COLUMN RECV_DATE SET DATA TYPE VARCHAR(10)";
            execNativeSQL(sql);

            // Series scores are computed on a separate thread so init can return without waiting.
            // The thread reads the pigeon and race caches just loaded, and seriesGameScore fills
            // up gradually until it finishes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DataManager.this.reCalculateSeriesGameScore();
                }
            }, "Calculate Series Game Thread").start();

            // Runs once. While the upgrade flag is false, every cached race gets its null time
            // fields set to the epoch and is saved. The flag is then stored as true so later inits
            // skip this block.
            if (!Config.getInstance().getUpgrade()) {
                for (Race race : races.values()) {
                    // A fresh epoch Calendar is made for each race; within one race, the same
                    // instance fills every null field.
                    Calendar zero = Calendar.getInstance();
                    zero.setTimeInMillis(0);
                    if (race.getStart() == null) {
                        race.setStart(zero);
                    }
                    if (race.getEnd() == null) {
                        race.setEnd(zero);
                    }
                    if (race.getCollectionStarted() == null) {
                        race.setCollectionStarted(zero);
                    }
                    if (race.getCollectionFinished() == null) {
                        race.setCollectionFinished(zero);
                    }
                    if (race.getDepartureTime() == null) {
                        race.setDepartureTime(zero);
                    }

                    // saveRace writes remotely and puts the race back into the cache. A failure
                    // aborts init before the flag is set, so the whole block runs again on the
                    // next init.
                    saveRace(race);
                }

                Config.getInstance().setUpgrade(true);
                Config.getInstance().save();
            }
        } catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    /**
     * A flag set and read through the two methods below. It is volatile, so a change made on one
     * thread is seen by others without locking. Nothing else in this class reads it.
     */
    private volatile boolean messageTableLocked = false;

    @Override
    public boolean isMessageTableLocked() {
        return messageTableLocked;
    }

    @Override
    public void setMessageTableLocked(boolean messageTableLocked) {
        this.messageTableLocked = messageTableLocked;
    }

    /**
     * Runs a raw SQL statement on the remote service and logs it with "success" or "failed". Any
     * failure is printed and rethrown as DataAccessException carrying the cause.
     */
    @Override
    public void execNativeSQL(String statment) throws DataAccessException {
        try {
            getRemoteService().execNativeSQL(statment);
            Logger.getLogger(DataManager.class.getName()).log(Level.INFO, String.format("%s success", statment));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getLogger(DataManager.class.getName()).log(Level.SEVERE, String.format("%s failed", statment));

            throw new DataAccessException(e);
        }

    }

    /**
     * Returns members sorted by number as text, so "10" comes before "9"; numbers padded to a
     * fixed width, as getNextMemberNumber makes them, sort numerically. With force the list comes
     * from the remote service and the cache is not updated. If that call fails, the error is
     * printed and an empty list is returned.
     */
    @Override
    public List<Member> getAllMembers(boolean force) {
        List<Member> list = new ArrayList<Member>();

        if (!force) {
            for (Member member : members.values()) {
                list.add(member);
            }
        } else {
            try {
                list = getRemoteService().getMembers();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Collections.sort(list, memberComparator);
        return list;
    }

    /**
     * Returns a new list each time, so callers can sort or change it without touching the cache.
     * The order follows the HashMap and is not defined.
     */
    @Override
    public List<Race> getAllRaces() {
        List<Race> result = new ArrayList<Race>();
        for (Race race : races.values()) {
            result.add(race);
        }
        return result;
    }

    /**
     * The four phase methods filter the race cache with getPhase().equals, so every cached race
     * must have a phase set.
     */
    @Override
    public List<Race> getPlanningRaces() {
        List<Race> result = new ArrayList<Race>();
        for (Race race : races.values()) {
            if (race.getPhase().equals(RacePhase.PLANNING)) {
                result.add(race);
            }
        }
        return result;
    }

    @Override
    public List<Race> getAssemblingRaces() {
        List<Race> result = new ArrayList<Race>();
        for (Race race : races.values()) {
            if (race.getPhase().equals(RacePhase.ASSEMBLING)) {
                result.add(race);
            }
        }
        return result;
    }

    @Override
    public List<Race> getLiveRaces() {
        List<Race> result = new ArrayList<Race>();
        for (Race race : races.values()) {
            if (race.getPhase().equals(RacePhase.LIVE)) {
                result.add(race);
            }
        }
        return result;
    }

    @Override
    public List<Race> getFinishedRaces() {
        List<Race> result = new ArrayList<Race>();
        for (Race race : races.values()) {
            if (race.getPhase().equals(RacePhase.FINISHED)) {
                result.add(race);
            }
        }
        return result;
    }

    /**
     * Saves remotely, then caches the member and records its number, which here is parsed without
     * trimming. Any failure becomes a new DataAccessException with no cause attached. If the
     * number does not parse, the remote save and the members.put have already happened, but the
     * number is not recorded in memberNumbers.
     */
    @Override
    public void saveMember(Member member) throws DataAccessException {
        try {
            getRemoteService().saveMember(member);

            members.put(member.getId(), member);
            memberNumbers.add(Integer.valueOf(member.getNumber()));

            log.fine(member + " saved!");

        } catch (Exception e) {
            throw new DataAccessException();
        }
    }

    /**
     * Picks cached members whose loft name equals sharedLoftNo, ignoring case, and whose shared
     * flag is set, ordered by loft number as text. sharedLoftNo must not be null.
     */
    @Override
    public List<Member> getLoftShareMembers(String sharedLoftNo) {
        List<Member> list = new ArrayList<Member>();
        for (Member m : members.values()) {
            if (sharedLoftNo.equalsIgnoreCase(m.getLoftName()) && m.getShared()) {
                list.add(m);
            }
        }
        Collections.sort(list, new Comparator<Member>() {
            @Override
            public int compare(Member o1, Member o2) {
                return o1.getLoftNumber().compareTo(o2.getLoftNumber());
            }
        });
        return list;
    }

    /**
     * Reads only the cache and returns null for an unknown id or before init.
     */
    @Override
    public Member getMember(String memberId) {
        return members.get(memberId);
    }

    /**
     * Matches by integer value after trimming, so "007" finds the member numbered "7". Returns
     * null for null or empty input or when nothing matches. It also returns null, after printing
     * the exception, when memberNo or any member number scanned before the match fails to parse.
     */
    @Override
    public Member getMemberByNumber(String memberNo) {
        if (memberNo == null || "".equals(memberNo)) {
            return null;
        }
        int num = -1;
        int memberNumber = -1;

        try {
            num = Integer.valueOf(memberNo);
            Member m;

            for (Iterator<Member> iterator = members.values().iterator(); iterator.hasNext(); ) {
                m = iterator.next();
                memberNumber = (Integer.valueOf(m.getNumber().trim()));
                if (memberNumber == num) {
                    return m;
                }

            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Compares integer values, so "0012" counts as a duplicate of an existing "12", while
     * validateMemberNumber compares trimmed text. A non-numeric memberNo throws
     * NumberFormatException to the caller.
     */
    @Override
    public boolean isDuplicateMemberNo(String memberNo) {
        Integer num = Integer.valueOf(memberNo.trim());
        return memberNumbers.contains(num);
    }

    /**
     * Serves fees from the cache and fetches all fees remotely only when the cache is empty. If
     * the server has none, every call asks again. Fetched fees are cached by id. A failure is
     * logged and thrown as DataAccessException with no cause.
     */
    @Override
    public List<MemberFee> getAllMemberFees() throws DataAccessException {
        List<MemberFee> result = new ArrayList<MemberFee>();
        for (MemberFee fee : fees.values()) {
            result.add(fee);
        }

        if (result.size() == 0) {
            try {
                for (MemberFee fee : getRemoteService().getAllMemberFees()) {
                    fees.put(fee.getId(), fee);
                    result.add(fee);
                }
            } catch (Exception e) {
                log.severe(e.getMessage());
                e.printStackTrace();
                throw new DataAccessException();
            }
        }
        return result;
    }

    /**
     * The fee reaches the cache only after the remote save succeeds. The thrown exception carries
     * no cause; the message goes to the log.
     */
    @Override
    public void saveMemberFee(MemberFee fee) throws DataAccessException {
        try {
            getRemoteService().saveMemberFee(fee);

            fees.put(fee.getId(), fee);

            log.info("Member " + fee.getMemberId() + "(" + fee.getAmount() + ") saved!");
        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException();
        }
    }

    /**
     * Treadles are not cached; each call fetches them remotely. removeMember uses this to find the
     * treadles it deletes.
     */
    @Override
    public List<Treadle> getMemberTreadles(String memberId) throws DataAccessException {

        List<Treadle> result = new ArrayList<Treadle>();

        try {
            result = getRemoteService().getMemberTreadles(memberId);
        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException();
        }

        return result;
    }

    @Override
    public List<MemberFee> getMemberFees(String memberId) throws DataAccessException {
        List<MemberFee> result = new ArrayList<MemberFee>();
        // the fees are read from the database on first use, as getAllMemberFees does
        for (MemberFee fee : getAllMemberFees()) {
            if (memberId.equals(fee.getMemberId())) {
                result.add(fee);
            }
        }
        return result;
    }

    @Override
    public void removeMemberFee(MemberFee memberFee) throws DataAccessException {
        try {
            getRemoteService().removeMemberFee(memberFee);

            fees.remove(memberFee.getId());

            log.info("Member fee " + memberFee.getAmount() + " removed.");
        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e);
        }
    }

    /**
     * Also used by init's upgrade step. The cached race is replaced by this instance, so later
     * cache reads return the caller's object.
     */
    @Override
    public void saveRace(Race race) throws DataAccessException {
        try {
            getRemoteService().saveRace(race);

            races.put(race.getId(), race);

            log.info("Race " + race.getName() + "(" + race.getId() + ") saved!");
        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e);
        }
    }

    @Override
    public Race getRace(String raceId) {
        return races.get(raceId);
    }

    /**
     * Case-insensitive match on the race number; getRaceByRaceNumber is the exact-match variant.
     * If two numbers differ only in case, whichever the HashMap yields first wins.
     */
    @Override
    public Race getRaceByNumber(String raceNumber) {
        for (Race race : races.values()) {
            if (race.getNumber().equalsIgnoreCase(raceNumber)) {
                return race;
            }
        }
        return null;
    }

    @Override
    public void saveRaceItem(RaceItem item) throws DataAccessException {
        try {
            getRemoteService().saveRaceItem(item);

            raceItems.put(item.getId(), item);

        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e);
        }
    }

    @Override
    public void removeRaceItem(RaceItem raceItem) throws DataAccessException {
        try {
            getRemoteService().removeRaceItem(raceItem);

            raceItems.remove(raceItem.getId());

            log.info("RaceItem " + raceItem.getName() + " removed.");
        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e);
        }
    }

    /**
     * Returns cached items whose race id equals raceId. If none are cached, it fetches that race's
     * items remotely and caches them, so a race with no items asks the server on every call.
     */
    @Override
    public List<RaceItem> getRaceItems(String raceId) throws DataAccessException {
        List<RaceItem> items = new ArrayList<RaceItem>();
        for (RaceItem item : raceItems.values()) {
            if (raceId.equals(item.getRaceId())) {
                items.add(item);
            }
        }

        if (items.size() == 0) {
            try {
                for (RaceItem item : getRemoteService().getRaceItems(raceId)) {
                    raceItems.put(item.getId(), item);
                    items.add(item);
                }
            } catch (Exception e) {
                log.severe(e.getMessage());
                throw new DataAccessException(e);
            }
        }
        return items;
    }

    /**
     * lockPigeon and unlockPigeon also go through this method, so their lock changes reach both
     * the server and the cache. A failure keeps only the message, not the cause.
     */
    @Override
    public void savePigeon(Pigeon pigeon) throws DataAccessException {
        try {
            getRemoteService().savePigeon(pigeon);
            pigeons.put(pigeon.getId(), pigeon);
            log.fine("Pigeon " + pigeon.getId() + " saved!");
        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e.getMessage());
        }
    }

    /**
     * Not served from the pigeon cache; each call asks the remote service.
     */
    @Override
    public Pigeon getPigeonByRingNumber(String ringNumber) throws DataAccessException {

        Pigeon pigeon = null;
        try {
            pigeon = getRemoteService().getPigeonByRingNumber(ringNumber);
        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e.getMessage());
        }
        return pigeon;
    }

    /**
     * The remote lookup may return several pigeons. Only the first is returned, and null when the
     * list is null or empty.
     */
    @Override
    public Pigeon getPigeonByRaceRingNumber(String raceRingNumber) throws DataAccessException {

        Pigeon p = null;

        try {

            List<Pigeon> pigeons = getRemoteService().getPigeonByRaceRingNumber(raceRingNumber);

            if (pigeons != null && pigeons.size() > 0) {
                p = pigeons.get(0);
            }

        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e.getMessage());
        }

        return p;
    }

    /**
     * Leaves seriesGameScore untouched; removeMember removes the series entry itself before
     * deleting each pigeon.
     */
    @Override
    public void removePigeon(Pigeon pigeon) throws DataAccessException {
        try {
            getRemoteService().removePigeon(pigeon);

            pigeons.remove(pigeon.getId());

            log.info("Pigeon " + pigeon.getRingNumber() + " removed!");
        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e.getMessage());
        }
    }

    /**
     * Fetched remotely on each call. Used by removeMember and getMemberPigeonTotal.
     */
    @Override
    public List<Pigeon> getMemberPigeons(String memberId) throws DataAccessException {

        try {
            List<Pigeon> result = getRemoteService().getMemberPigeons(memberId);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            log.severe(e.getMessage());
            throw new DataAccessException(e.getMessage());
        }
    }

    /**
     * Returns a copy of the cached users in no defined order, with no remote call.
     */
    @Override
    public List<User> getUsers() throws DataAccessException {
        List<User> result = new ArrayList<User>();
        for (User user : users.values()) {
            result.add(user);
        }
        return result;
    }

    /**
     * Users with a null role are skipped rather than compared.
     */
    @Override
    public List<User> getRefrees() {
        List<User> result = new ArrayList<User>();
        for (User user : users.values()) {
            if (user.getRole() != null) {
                if (user.getRole().equals(Role.REFEREE)) {
                    result.add(user);
                }
            }
        }
        return result;
    }

    /**
     * Checks only the cached users: the user name is trimmed before comparing, while the password
     * is compared exactly as given. Returns true on the first matching pair. A user not in the
     * cache is not found.
     */
    @Override
    public boolean login(String userName, String password) {
        for (User user : users.values()) {
            if (user.getUserName().equals(userName.trim()) && user.getPassword().equals(password)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void saveUser(User user) throws DataAccessException {
        try {
            getRemoteService().saveUser(user);
            users.put(user.getId(), user);
            log.info("User " + user.getName() + " saved!");
        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e.getMessage());
        }
    }

    @Override
    public void deleteUser(User user) throws DataAccessException {
        try {
            getRemoteService().deleteUser(user);
            users.remove(user.getId());
            log.info("User " + user.getName() + " deleted!");
        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e.getMessage());
        }

    }

    /**
     * Unlike login, this asks the remote service. Any failure is printed and yields null, so null
     * means either no match or an error.
     */
    @Override
    public User getUser(String username, String password) {
        try {
            User usr = getRemoteService().getUser(username, password);
            return usr;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only the argument is trimmed; cached user names are compared as stored.
     */
    @Override
    public User getUserByUserName(String username) {
        for (User user : users.values()) {
            if (user.getUserName().equals(username.trim())) {
                return user;
            }
        }
        return null;
    }

    /**
     * Copies the remote list of a race's racing pigeons into a new list. fillRaceProfile uses its
     * size as the published pigeon count.
     */
    @Override
    public List<RacingPigeon> getAssemblyRacingPigeons(String raceId) throws DataAccessException {
        List<RacingPigeon> result = new ArrayList<RacingPigeon>();

        try {

            List<RacingPigeon> pigeonCollection = getRemoteService().getRacingPigeons(raceId);

            for (RacingPigeon rp : pigeonCollection) {
                result.add(rp);
            }

            return result;
        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e);
        }
    }

    /**
     * The count methods below are thin remote calls that log and rethrow each failure with its
     * cause. This one and countTotalCollectedPigeonsOfOwner take a race id, while the unhomed and
     * total counts take a race number.
     */
    @Override
    public long countTotalCollectedPigeonsOfRace(String raceId) throws DataAccessException {
        long count = 0;
        try {
            count = getRemoteService().countRacingPigeons(raceId);
            return count;
        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e);
        }
    }

    @Override
    public long countTotalUnhomedPigeonsOfRace(String raceNumber) throws DataAccessException {

        long count = 0;

        try {
            count = getRemoteService().countTotalUnhomedPigeonsOfRace(raceNumber);

            return count;
        } catch (Exception e) {

            log.severe(e.getMessage());
            throw new DataAccessException(e);
        }
    }

    @Override
    public long countTotalPigeonsOfRace(String raceNumber) throws DataAccessException {
        long count = 0;

        try {
            count = getRemoteService().countTotalPigeonsOfRace(raceNumber);

            return count;
        } catch (Exception e) {

            log.severe(e.getMessage());
            throw new DataAccessException(e);
        }
    }

    @Override
    public long countTotalCollectedPigeonsOfOwner(String raceId, String ownerId) throws DataAccessException {
        long count = 0;

        try {
            count = getRemoteService().countTotalCollectedPigeonsOfOwner(raceId, ownerId);
            return count;
        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e);
        }
    }

    @Override
    public int countRaceParticipants(String raceId) throws DataAccessException {

        int count = 0;

        try {
            count = getRemoteService().countRaceParticipants(raceId);
            return count;

        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e);
        }
    }

    /**
     * Fetches every racing pigeon of the race remotely and keeps those whose owner id equals
     * memberId. A racing pigeon with a null owner id throws inside the loop, which ends in
     * DataAccessException.
     */
    @Override
    public List<RacingPigeon> getCollectedRacingPigeons(String raceId, String memberId) throws DataAccessException {
        List<RacingPigeon> result = new ArrayList<RacingPigeon>();

        try {
            List<RacingPigeon> pigeons = getRemoteService().getRacingPigeons(raceId);
            for (RacingPigeon racingPigeon : pigeons) {
                if (racingPigeon.getOwnerId().equals(memberId)) {
                    result.add(racingPigeon);
                }
            }
            return result;
        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e);
        }
    }

    /**
     * Looks up by race id and electronic ring number. result is null on entry, so every call
     * reaches the remote service.
     */
    @Override
    public RacingPigeon getRacingPigeonByElecRingNo(String raceId, String raceRingNumber) throws DataAccessException {
        RacingPigeon result = null;
        if (result == null) {
            try {
                result = getRemoteService().getRacingPigeonByElecRingNo(raceId, raceRingNumber);

            } catch (Exception e) {
                log.severe(e.getMessage());
                throw new DataAccessException(e);
            }
        }
        return result;
    }

    /**
     * Same kind of lookup as above, but keyed by race number rather than race id.
     */
    @Override
    public RacingPigeon getRacingPigeonByRaceNoAndRaceRingNumber(String raceNumber, String raceRingNumber) throws DataAccessException {
        RacingPigeon result = null;

        try {
            result = getRemoteService().getRacingPigeonByRaceNoAndRaceRingNumber(raceNumber, raceRingNumber);
        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e);
        }

        return result;
    }

    /**
     * True only if the tag has been put into cardStore; no remote check is made.
     */
    @Override
    public boolean validateRaceRing(String highTag) {
        return cardStore.contains(highTag);
    }

    /**
     * Looks for the card's electronic ring number in every race in the assembling phase, first as
     * an electronic ring and then as a plain ring number. Returns the first racing pigeon found,
     * or null when there is none. A remote failure for any race stops the search with
     * DataAccessException.
     */
    @Override
    public RacingPigeon isDuplicatonAssembly(RFIDCard card) throws DataAccessException {
        String raceRingNo = card.getElecRingNo();

        for (Race race : getAssemblingRaces()) {
            try {
                RacingPigeon racingPigeon = getRemoteService().getRacingPigeonByElecRingNo(race.getId(), raceRingNo);
                if (racingPigeon != null) {

                    log.info("重复集鸽！");
                    return racingPigeon;
                }

                racingPigeon = getRemoteService().getRacingPigeonByRingNumber(race.getId(), raceRingNo);
                if (racingPigeon != null) {

                    log.info("重复集鸽！");
                    return racingPigeon;
                }

            } catch (Exception e) {
                log.severe(e.getMessage());
                throw new DataAccessException(e);
            }
        }
        return null;
    }

    /**
     * Deletes the member, then in order its fees, its pigeons (dropping their series entries
     * first) and its treadles. Each step runs only if the earlier ones succeeded, so a failure
     * leaves what was already deleted deleted and throws DataAccessException. The number removed
     * from memberNumbers is parsed without trimming.
     */
    @Override
    public void removeMember(Member member) throws DataAccessException {
        try {
            IRemoteDataService remote = getRemoteService();

            remote.removeMember(member);

            members.remove(member.getId());
            memberNumbers.remove(Integer.valueOf(member.getNumber()));

            // getMemberFees may first load all fees from the server if the fee cache is empty.
            for (MemberFee fee : getMemberFees(member.getId())) {
                remote.removeMemberFee(fee);
                fees.remove(fee.getId());
            }

            // The pigeon list comes from the server, not the cache, so pigeons missing from the
            // cache are deleted too.
            for (Pigeon pigeon : getMemberPigeons(member.getId())) {
                removePigeionSeriesGameScore(pigeon);
                remote.removePigeon(pigeon);
                pigeons.remove(pigeon.getId());
            }

            for (Treadle treadle : getMemberTreadles(member.getId())) {
                remote.removeTreadle(treadle);
            }

        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e);
        }
    }

    /**
     * Deletes the race, its race items, its racing pigeons and its scores, then clears the lock on
     * every pigeon locked to this race number. The race leaves the cache right after the remote
     * delete, but getRaceItems looks items up by race id, so it still finds them. A failure
     * partway leaves the earlier steps done.
     */
    @Override
    public void removeRace(Race race) throws DataAccessException {
        try {
            IRemoteDataService remote = getRemoteService();

            remote.removeRace(race);
            races.remove(race.getId());

            for (RaceItem item : getRaceItems(race.getId())) {
                remote.removeRaceItem(item);
                raceItems.remove(item.getId());
            }

            List<RacingPigeon> rps = remote.getRacingPigeons(race.getId());
            for (RacingPigeon rp : rps) {
                remote.removeRacingPigeon(rp);
            }

            // Scores and locked pigeons are found by race number, while items and racing pigeons
            // are found by race id.
            List<Score> grs = remote.getGameResultByRaceNumber(race.getNumber());
            for (Score gameResult : grs) {
                remote.removeGameResult(gameResult);
            }

            List<Pigeon> pigeons = remote.getPigeonByLockedRaceNumber(race.getNumber());
            for (Pigeon p : pigeons) {
                // An empty lock is the unlocked value, the same one unlockPigeon writes. The save
                // goes straight to the remote service, bypassing savePigeon and its cache update.
                p.setLock("");
                remote.savePigeon(p);
            }

            log.info("race :" + race.getName() + "(" + race.getNumber() + ") deleted.");
        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e);
        }
    }

    /**
     * Exact, case-sensitive match. validateNewRaceNumber also uses it when a new race number is
     * chosen.
     */
    @Override
    public Race getRaceByRaceNumber(String raceNo) {

        for (Race race : races.values()) {

            if (race.getNumber().equals(raceNo)) {
                return race;
            }
        }
        return null;
    }

    @Override
    public Pigeon getPigeon(String pigeonId) {
        return pigeons.get(pigeonId);
    }

    @Override
    public RacingPigeon getRacingPigeon(String id) throws DataAccessException {
        RacingPigeon p = null;
        try {
            p = getRemoteService().getRacingPigeon(id);
            return p;
        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e);
        }
    }

    /**
     * Racing pigeons are not cached, so only the remote copy changes.
     */
    @Override
    public void saveRacingPigeon(RacingPigeon racingPigeon) throws DataAccessException {
        try {
            getRemoteService().saveRacingPigeon(racingPigeon);

            log.info("Racing Pigeon for Race: " + racingPigeon.getRaceNumber() + " (ringNo: " + racingPigeon.getRingNumber() + " raceRing: " + racingPigeon.getRaceRingNumber() + ") saved.");

        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e);
        }
    }

    @Override
    public void removeRacingPigeon(RacingPigeon racingPigeon) throws DataAccessException {
        try {
            getRemoteService().removeRacingPigeon(racingPigeon);

        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e);
        }
    }

    /**
     * The RMI registry port, fixed here rather than read from the configuration.
     */
    private static final int port = 1099;

    /**
     * Holds the stub from the last lookup. It is static, so all instances share it, but each
     * getRemoteService call replaces it, and nothing else reads it.
     */
    private static IRemoteDataService stub;

    private IRemoteDataService getRemoteService() throws MalformedURLException, RemoteException, NotBoundException {

        stub = (IRemoteDataService) Naming.lookup(new StringBuilder().append("rmi://").append(rmiServerAddress).append(":").append(port).append("/").append("PigeonService").toString());

        return stub;
    }

    /**
     * Takes the highest numeric member number among cached members, adds one and left-pads it with
     * zeros to the configured length. For example, numbers "0007" and "0012" with length 4 give
     * 13, padded to "0013"; with no members the result is "0001". Non-numeric numbers are skipped
     * after printing a trace, and a result longer than the length gets no padding.
     */
    @Override
    public String getNextMemberNumber() {
        StringBuilder sb = new StringBuilder();
        long next = 0;
        int lengthOfNum = Config.getInstance().getLenOfMemberNo();
        for (Member m : members.values()) {
            try {
                long num = Long.parseLong(m.getNumber().trim());
                if (next < num) {
                    next = num;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        next += 1;

        String nextNumber = new Long(next).toString();
        // The bound lengthOfNum minus the text length is recomputed each pass but stays constant,
        // because nextNumber does not change inside the loop.
        for (int i = 0; i < lengthOfNum - nextNumber.length(); i++) {
            sb.append("0");
        }
        return sb.append(nextNumber).toString();
    }

    /**
     * True when no cached member has the same trimmed number as text. "7" and "007" count as
     * different here, while isDuplicateMemberNo treats them as equal.
     */
    @Override
    public boolean validateMemberNumber(String memberNumber) {
        String mn = null;
        Member m = null;
        for (Iterator<Member> iterator = members.values().iterator(); iterator.hasNext(); ) {
            m = iterator.next();
            mn = m.getNumber().trim();

            if (mn.equals(memberNumber.trim())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Repeats createNumber until it gives a number no cached race has; the loop has no other exit.
     * createNumber seeds its random source from the clock, so draws within the same millisecond
     * repeat the same candidate.
     */
    @Override
    public String getNextRaceNumber() {
        String number = "";

        while ("".equals(number)) {
            String newRaceNumber = createNumber();
            if (validateNewRaceNumber(newRaceNumber)) {
                number = newRaceNumber;
            }
        }
        return number;
    }

    /**
     * True only when the status call answers exactly "ok". Transport problems reach the caller as
     * ServiceException or RemoteException.
     */
    @Override
    public boolean testPublishServer() throws ServiceException, RemoteException {
        RaceUpdateService rus = new RaceUpdateServiceLocator();
        RaceUpdate service = rus.getRaceUpdatePort();
        String result = service.status("?");
        if ("ok".equals(result)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a header and a one-profile body from the race and sends them, then logs the server
     * reply and returns it unchanged. fillRaceProfile makes one extra remote call to count the
     * race's racing pigeons.
     */
    @Override
    public String createRaceForPublish(Race race) throws ServiceException, RemoteException {
        RaceUpdateService rus = new RaceUpdateServiceLocator();
        RaceUpdate service = rus.getRaceUpdatePort();
        RaceHeader header = new RaceHeader();
        fillRaceHeader(header, race);
        RaceProfile profile = new RaceProfile();
        fillRaceProfile(profile, race);
        RaceBody body = new RaceBody(profile);
        String result = service.newRaceInfo("{\"UUD\":\"YOUR_USER\",\"UUP\":\"YOUR_PASSWORD\"}", header.toJASONString(), body.toJSONString());
        log.info("creating " + race.getName() + " for publish..." + result);
        return result;
    }

    /**
     * Sends the same payload as createRaceForPublish to the update call; the reply is only logged.
     */
    @Override
    public void updateRaceForPublish(Race race) throws ServiceException, RemoteException {
        RaceUpdateService rus = new RaceUpdateServiceLocator();
        RaceUpdate service = rus.getRaceUpdatePort();
        RaceHeader header = new RaceHeader();
        fillRaceHeader(header, race);
        RaceProfile profile = new RaceProfile();
        fillRaceProfile(profile, race);
        RaceBody body = new RaceBody(profile);
        String result = service.updateRaceInfo("{\"UUD\":\"YOUR_USER\",\"UUP\":\"YOUR_PASSWORD\"}", header.toJASONString(), body.toJSONString());
        log.info("update " + race.getName() + " for publish..." + result);
    }

    /**
     * Needs only the header, which identifies the race by its number followed by the club number.
     */
    @Override
    public String deleteRaceFromPublish(Race race) throws ServiceException, RemoteException {
        RaceUpdateService rus = new RaceUpdateServiceLocator();
        RaceUpdate service = rus.getRaceUpdatePort();
        RaceHeader header = new RaceHeader();
        fillRaceHeader(header, race);
        String result = service.deleteRaceInfo("{\"UUD\":\"YOUR_USER\",\"UUP\":\"YOUR_PASSWORD\"}", header.toJASONString());

        log.info("delete " + race.getName() + " from publish..." + result);
        return result;
    }

    /**
     * Sends one profile per score, in list order. Only homed scores are filled. A score that is
     * not homed still takes its slot with RacePigeonProfile's default values, and the count sent
     * and logged is the full list size.
     */
    @Override
    public String publishHomedPigeons(Race race, List<Score> result) throws ServiceException, RemoteException {
        RaceUpdateService rus = new RaceUpdateServiceLocator();
        RaceUpdate service = rus.getRaceUpdatePort();
        RaceHeader header = new RaceHeader();
        fillRaceHeader(header, race);
        RacePigeonProfile[] r = new RacePigeonProfile[result.size()];

        for (int i = 0; i < r.length; i++) {
            r[i] = new RacePigeonProfile();
            // The array slot is created before this check, so an unhomed score leaves a default
            // profile rather than a null entry.
            if (result.get(i).isHomed()) {
                fillRacePigeonProfile(r[i], result.get(i), race);
            }
        }
        RacePigeonProfiles profiles = new RacePigeonProfiles(r.length, r);
        String res = service.insRaceRecs("{\"UUD\":\"YOUR_USER\",\"UUP\":\"YOUR_PASSWORD\"}", header.toJASONString(), profiles.toJSONString());
        log.info("publish " + r.length + " homed pigeons of " + race.getName() + " for publish..." + res);
        return res;
    }

    /**
     * Asks the server to delete every published record of the race named by the header.
     */
    @Override
    public String unpublishRace(Race race) throws ServiceException, RemoteException {
        RaceUpdateService rus = new RaceUpdateServiceLocator();
        RaceUpdate service = rus.getRaceUpdatePort();
        RaceHeader header = new RaceHeader();
        fillRaceHeader(header, race);
        String result = service.deleteRaceRecsAll("{\"UUD\":\"YOUR_USER\",\"UUP\":\"YOUR_PASSWORD\"}", header.toJASONString());

        log.info("unpublish " + race.getName() + " ..." + result);
        return result;
    }

    /**
     * Identifies a race on the publish server. fastjson serializes it through its getters, so the
     * keys are raceid, qh, table_name and type.
     */
    class RaceHeader {

        String raceid = "";
        String qh = "";
        String table_name = PUBLISH_TABLE;
        String type = PUBLISH_TYPE;

        /**
         * @return the raceid
         */
        public String getRaceid() {
            return raceid;
        }

        /**
         * @param raceid the raceid to set
         */
        public void setRaceid(String raceid) {
            this.raceid = raceid;
        }

        /**
         * @return the qh
         */
        public String getQh() {
            return qh;
        }

        /**
         * @param qh the qh to set
         */
        public void setQh(String qh) {
            this.qh = qh;
        }

        /**
         * @return the table_name
         */
        public String getTable_name() {
            return table_name;
        }

        /**
         * @param tableName the table_name to set
         */
        public void setTable_name(String tableName) {
            table_name = tableName;
        }

        /**
         * @return the type
         */
        public String getType() {
            return type;
        }

        /**
         * @param type the type to set
         */
        public void setType(String type) {
            this.type = type;
        }

        /**
         * Plain fastjson serialization of the header; the publish methods call it by this exact
         * name.
         */
        public String toJASONString() {
            return JSON.toJSONString(this);
        }
    }

    /**
     * Wraps exactly one RaceProfile. length stays 1 unless a caller sets it, and it matches the
     * one-element data array.
     */
    class RaceBody {

        int length = 1;
        RaceProfile[] data = new RaceProfile[1];

        RaceBody(RaceProfile profile) {
            data[0] = profile;
        }

        /**
         * @return the length
         */
        public int getLength() {
            return length;
        }

        /**
         * @param length the length to set
         */
        public void setLength(int length) {
            this.length = length;
        }

        /**
         * @return the data
         */
        public RaceProfile[] getData() {
            return data;
        }

        /**
         * @param data the data to set
         */
        public void setData(RaceProfile[] data) {
            this.data = data;
        }

        /**
         * WriteDateUseDateFormat makes fastjson write the profile's Date fields as formatted text
         * instead of epoch milliseconds.
         */
        public String toJSONString() {
            return JSON.toJSONString(this, SerializerFeature.WriteDateUseDateFormat);
        }
    }

    /**
     * length is set by the caller to match data; publishHomedPigeons passes the array length.
     */
    class RacePigeonProfiles {

        int length = 1;
        RacePigeonProfile[] data;

        RacePigeonProfiles(int length, RacePigeonProfile[] profiles) {
            this.length = length;
            data = profiles;
        }

        /**
         * @return the length
         */
        public int getLength() {
            return length;
        }

        /**
         * @param length the length to set
         */
        public void setLength(int length) {
            this.length = length;
        }

        /**
         * @return the data
         */
        public RacePigeonProfile[] getData() {
            return data;
        }

        /**
         * @param data the data to set
         */
        public void setData(RacePigeonProfile[] data) {
            this.data = data;
        }

        public String toJSONString() {
            return JSON.toJSONString(this, SerializerFeature.WriteDateUseDateFormat);
        }

    }

    /**
     * Race summary for the publish server. The JSONField names keep the capitalised keys, which
     * fastjson would otherwise derive with a lower-case first letter from each getter. Fields
     * start empty, with speed "0" and both times set to the moment of creation, so unfilled values
     * still serialize.
     */
    class RaceProfile {

        String Title = "";
        String FL = "";
        String FX = "";
        String JD = "";
        String WD = "";
        String OutNum = "";
        String RacePos = "";
        Date OutTime = new Date();
        Date EndTime = new Date();
        String TQZK = "";
        String speed = "0";
        String CoteNum = "";
        String QH = "";
        String raceid = "";
        String PigOwner = "";

        /**
         * @return the title
         */
        @JSONField(name = "Title")
        public String getTitle() {
            return Title;
        }

        /**
         * @param Title the title to set
         */
        public void setTitle(String Title) {
            this.Title = Title;
        }

        /**
         * @return the fL
         */
        @JSONField(name = "FL")
        public String getFL() {
            return FL;
        }

        /**
         * @param fL the fL to set
         */
        public void setFL(String fL) {
            FL = fL;
        }

        /**
         * @return the fX
         */
        @JSONField(name = "FX")
        public String getFX() {
            return FX;
        }

        /**
         * @param fX the fX to set
         */
        public void setFX(String fX) {
            FX = fX;
        }

        /**
         * @return the jD
         */
        @JSONField(name = "JD")
        public String getJD() {
            return JD;
        }

        /**
         * @param jD the jD to set
         */
        public void setJD(String jD) {
            JD = jD;
        }

        /**
         * @return the wD
         */
        @JSONField(name = "WD")
        public String getWD() {
            return WD;
        }

        /**
         * @param wD the wD to set
         */
        public void setWD(String wD) {
            WD = wD;
        }

        /**
         * @return the outNum
         */
        @JSONField(name = "OutNum")
        public String getOutNum() {
            return OutNum;
        }

        /**
         * @param outNum the outNum to set
         */
        public void setOutNum(String outNum) {
            OutNum = outNum;
        }

        /**
         * @return the racePos
         */
        @JSONField(name = "RacePos")
        public String getRacePos() {
            return RacePos;
        }

        /**
         * @param racePos the racePos to set
         */
        public void setRacePos(String racePos) {
            RacePos = racePos;
        }

        /**
         * @return the outTime
         */
        @JSONField(name = "OutTime")
        public Date getOutTime() {
            return OutTime;
        }

        /**
         * @param outTime the outTime to set
         */
        public void setOutTime(Date outTime) {
            OutTime = outTime;
        }

        /**
         * @return the endTime
         */
        @JSONField(name = "EndTime")
        public Date getEndTime() {
            return EndTime;
        }

        /**
         * @param endTime the endTime to set
         */
        public void setEndTime(Date endTime) {
            this.EndTime = endTime;
        }

        /**
         * @return the tQZK
         */
        @JSONField(name = "TQZK")
        public String getTQZK() {
            return TQZK;
        }

        /**
         * @param tQZK the tQZK to set
         */
        public void setTQZK(String tQZK) {
            TQZK = tQZK;
        }

        /**
         * @return the speed
         */
        @JSONField(name = "speed")
        public String getSpeed() {
            return speed;
        }

        /**
         * @param speed the speed to set
         */
        public void setSpeed(String speed) {
            this.speed = speed;
        }

        /**
         * @return the coteNum
         */
        @JSONField(name = "CoteNum")
        public String getCoteNum() {
            return CoteNum;
        }

        /**
         * @param coteNum the coteNum to set
         */
        public void setCoteNum(String coteNum) {
            CoteNum = coteNum;
        }

        /**
         * @return the qH
         */
        @JSONField(name = "QH")
        public String getQH() {
            return QH;
        }

        /**
         * @param qH the qH to set
         */
        public void setQH(String qH) {
            QH = qH;
        }

        /**
         * @return the raceid
         */
        @JSONField(name = "raceid")
        public String getRaceid() {
            return raceid;
        }

        /**
         * @param raceid the raceid to set
         */
        public void setRaceid(String raceid) {
            this.raceid = raceid;
        }

        /**
         * @return the pigOwner
         */
        @JSONField(name = "PigOwner")
        public String getPigOwner() {
            return PigOwner;
        }

        /**
         * @param pigOwner the pigOwner to set
         */
        public void setPigOwner(String pigOwner) {
            PigOwner = pigOwner;
        }
    }

    /**
     * One homed pigeon record. Getters without JSONField use fastjson's derived names, while
     * chipRing, groupTag and cellphone go out as e_ring, e_tag and mphone. The defaults, including
     * xmbh "1," and flag "0", are what an unfilled profile sends.
     */
    class RacePigeonProfile {

        String pigowner = "";
        String ringnum = "";
        String chipRing = "";
        String groupTag = "";
        String distence = "";
        String xmbh = "1,";
        Date cometime = new Date();
        String CoteNum = "";
        String speed = "";
        String QH = "";
        String raceid = "";
        String flag = "0";
        String mm = "";
        String cellphone = "";
        String gender = "";

        /**
         * @return the pigowner
         */
        public String getPigowner() {
            return pigowner;
        }

        /**
         * @param pigowner the pigowner to set
         */
        public void setPigowner(String pigowner) {
            this.pigowner = pigowner;
        }

        /**
         * @return the ringnum
         */
        public String getRingnum() {
            return ringnum;
        }

        /**
         * @param ringnum the ringnum to set
         */
        public void setRingnum(String ringnum) {
            this.ringnum = ringnum;
        }

        /**
         * @return the chipRing
         */
        @JSONField(name = "e_ring")
        public String getChipRing() {
            return chipRing;
        }

        /**
         * @param chipRing the chipRing to set
         */
        public void setChipRing(String chipRing) {
            this.chipRing = chipRing;
        }

        /**
         * @return the groupTag
         */
        @JSONField(name = "e_tag")
        public String getGroupTag() {
            return groupTag;
        }

        /**
         * @param groupTag the groupTag to set
         */
        public void setGroupTag(String groupTag) {
            this.groupTag = groupTag;
        }

        /**
         * @return the distence
         */
        public String getDistence() {
            return distence;
        }

        /**
         * @param distence the distence to set
         */
        public void setDistence(String distence) {
            this.distence = distence;
        }

        /**
         * @return the xmbh
         */
        public String getXmbh() {
            return xmbh;
        }

        /**
         * @param xmbh the xmbh to set
         */
        public void setXmbh(String xmbh) {
            this.xmbh = xmbh;
        }

        /**
         * @return the cometime
         */
        public Date getCometime() {
            return cometime;
        }

        /**
         * @param cometime the cometime to set
         */
        public void setCometime(Date cometime) {
            this.cometime = cometime;
        }

        /**
         * @return the coteNum
         */
        @JSONField(name = "CoteNum")
        public String getCoteNum() {
            return CoteNum;
        }

        /**
         * @param coteNum the coteNum to set
         */
        public void setCoteNum(String coteNum) {
            CoteNum = coteNum;
        }

        /**
         * @return the speed
         */
        public String getSpeed() {
            return speed;
        }

        /**
         * @param speed the speed to set
         */
        public void setSpeed(String speed) {
            this.speed = speed;
        }

        /**
         * @return the qH
         */
        @JSONField(name = "QH")
        public String getQH() {
            return QH;
        }

        /**
         * @param qH the qH to set
         */
        public void setQH(String qH) {
            QH = qH;
        }

        /**
         * @return the raceid
         */
        public String getRaceid() {
            return raceid;
        }

        /**
         * @param raceid the raceid to set
         */
        public void setRaceid(String raceid) {
            this.raceid = raceid;
        }

        /**
         * @return the flag
         */
        public String getFlag() {
            return flag;
        }

        /**
         * @param flag the flag to set
         */
        public void setFlag(String flag) {
            this.flag = flag;
        }

        /**
         * @return the mm
         */
        public String getMm() {
            return mm;
        }

        /**
         * @param mm the mm to set
         */
        public void setMm(String mm) {
            this.mm = mm;
        }

        /**
         * @return the cellphone
         */
        @JSONField(name = "mphone")
        public String getCellPhone() {
            return cellphone;
        }

        /**
         * @param cellphone the cellphone to set
         */
        public void setCellphone(String cellphone) {
            this.cellphone = cellphone;
        }

        /**
         * @return the gender
         */
        public String getGender() {
            return gender;
        }

        /**
         * @param gender the gender to set
         */
        public void setGender(String gender) {
            this.gender = gender;
        }
    }

    /**
     * Copies one score into a profile. Time-based races send the adjusted home time and a speed of
     * "0"; others send the raw home time and the speed. The country code decides the ring format:
     * RO formats it and may set the group tag, CN sends it raw and may add the phone, and any
     * other country leaves ringnum empty.
     */
    private void fillRacePigeonProfile(RacePigeonProfile profile, Score result, Race race) {

        // Any exception is printed and stops the filling, leaving the later fields at their
        // defaults while the profile is still sent.
        try {
            if (race.getTimeBasedScore()) {
                profile.setCometime(result.getAdjustedHomeTime().getTime());
                profile.setSpeed("0");
            } else {
                profile.setCometime(result.getHomeTime().getTime());
                // The pattern ######.0000 keeps four decimals and no leading zero, so 1234.5
                // becomes "1234.5000" and 0.5 becomes ".5000". Commas from the locale become dots.
                profile.setSpeed(new DecimalFormat("######.0000").format(result.getSpeed()).replaceAll(",", "."));
            }
            profile.setCoteNum(result.getMemberNumber());
            profile.setDistence(new DecimalFormat("######.0000").format(result.getDistance()).replaceAll(",", "."));
            if (result.getSource() != null) {
                // The flag is the ordinal of the home record source, so reordering that enum
                // changes what is published. A missing source sends an empty flag.
                profile.setFlag("" + result.getSource().ordinal());
            } else {
                profile.setFlag("");
            }
            // A missing chip ring is sent as "?", and so is a missing member name below.
            profile.setChipRing(result.getChipRingNumber() == null ? "?" : Util.formatChipRingNo(result.getChipRingNumber()));
            profile.setGender(result.getGender() == null ? "" : result.getGender().toString());
            if ("RO".equals(Context.getClientCountry())) {
                if (result.getRaceItems() != null) {
                    // The group tag becomes "*" only when the decoded race items have a second
                    // entry equal to 2; otherwise it stays empty.
                    int[] items = CodecHelper.decodeRaceItems(result.getRaceItems());
                    if (items.length > 1) {
                        if (items[1] == 2) {
                            profile.setGroupTag("*");
                        }
                    }
                } else {
                    log.info(String.format("Invalid score: ring:%s race:%s ,no race items defined", result.getRingNumber(), result.getRaceNumber()));
                }
            }
            profile.setPigowner(result.getMemberName() == null ? "?" : result.getMemberName());
            profile.setQH(Context.getWorkspaceClubNumber());
            // The race id is the race number followed by the club number; for example, race
            // "140601" in club "37" gives "14060137", the same form RaceHeader and RaceProfile
            // use.
            profile.setRaceid(result.getRaceNumber() + Context.getWorkspaceClubNumber());
            if ("RO".equals(Context.getClientCountry())) {
                profile.setRingnum(Util.formatRingNo(result.getRingNumber()));
            }

            if ("CN".equals(Context.getClientCountry())) {
                profile.setRingnum(result.getRingNumber());
                // The member is found by integer value of the number, so leading zeros in the
                // score's member number do not matter.
                Member m = getMemberByNumber(result.getMemberNumber());
                if (m != null) {
                    // The phone is sent only if it matches this pattern: one of the listed
                    // three-character prefixes followed by exactly eight digits. Otherwise
                    // cellphone stays empty.
                    Pattern pattern = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
                    Matcher matcher = pattern.matcher(m.getMobilePhone() == null ? "" : m.getMobilePhone());
                    if (matcher.matches()) {
                        profile.setCellphone(m.getMobilePhone());
                    }
                }
            }
            profile.setXmbh(CodecHelper.createRaceItemStringWithAdditionalComma(result.getRaceItems()));
            // Only IVR scores carry the home time key, in mm; for other sources mm stays empty.
            if (HomeRecordSource.IVR.equals(result.getSource())) {
                profile.setMm(result.getHomeTimeKey() == null ? "" : result.getHomeTimeKey());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the race summary. The racing pigeon count comes from a remote call, and if that fails
     * OutNum is "0" and the error is logged. The out time is the departure time, falling back to
     * the start time when it is null. The end time must not be null.
     */
    private void fillRaceProfile(RaceProfile profile, Race race) {

        int racePigeonTotal = 0;
        try {
            racePigeonTotal = getAssemblyRacingPigeons(race.getId()).size();
        } catch (Exception e) {
            log.severe("cannot count racing pigeons :" + e.getMessage() + "racePigeonTotal set to \"0\"");
        }
        profile.setRaceid(race.getNumber() + Context.getWorkspaceClubNumber());
        profile.setTitle(race.getName());
        profile.setCoteNum("888888");
        profile.setOutNum("" + racePigeonTotal);
        profile.setOutTime(race.getDepartureTime() == null ? race.getStart().getTime() : race.getDepartureTime().getTime());
        profile.setEndTime(race.getEnd().getTime());
        profile.setRacePos(race.getLocation());
        // Coordinates use the geo format with commas turned into dots, so 116.4 becomes
        // "116.4000000000000".
        profile.setJD(geo.format(race.getLongitude()).replaceAll(",", "."));
        profile.setWD(geo.format(race.getLatitude()).replaceAll(",", "."));
        profile.setTQZK(race.getWeather());
        profile.setFL(race.getWindPower());
        profile.setFX(race.getWindDirection());
        profile.setSpeed(("" + race.getWindSpeed()).replaceAll(",", "."));
        profile.setQH(Context.getWorkspaceClubNumber());
        profile.setPigOwner(Context.getWorkspaceClubName());
    }

    /**
     * Sets the same club number and race id as the profile methods and restates the table and type
     * defaults.
     */
    private void fillRaceHeader(RaceHeader header, Race race) {

        header.setQh(Context.getWorkspaceClubNumber());
        header.setRaceid(race.getNumber() + Context.getWorkspaceClubNumber());
        header.setTable_name(PUBLISH_TABLE);
        header.setType(PUBLISH_TYPE);
    }

    /**
     * Builds a candidate race number from the current date as yyMMdd plus two digits from 00 to
     * 99. The remainder of nextInt by 100 lies in -99..99 and abs brings it to 0..99; a remainder
     * of -7, for example, appends "07". Random is seeded with the current time in milliseconds.
     */
    private String createNumber() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
        NumberFormat nf = new DecimalFormat("00");

        // now
        Date now = new Date(Clock.getCurrentTime().getTimeInMillis());
        String baseNumber = sdf.format(now);
        Random random = new Random(now.getTime());
        int number = Math.abs(random.nextInt() % 100);
        return baseNumber + nf.format(number);
    }

    /**
     * True when no cached race has exactly this number.
     */
    private boolean validateNewRaceNumber(String newRaceNumber) {

        Race race = getRaceByRaceNumber(newRaceNumber);

        if (race == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the live set, not a copy, so adding to it changes what validateRaceRing accepts.
     */
    @Override
    public Set<String> getCardStore() {
        return cardStore;
    }

    /**
     * This method and getAllPigeons copy from the cache without a remote call; the order is not
     * defined.
     */
    @Override
    public List<RaceItem> getAllRaceItems() {
        List<RaceItem> items = new ArrayList<RaceItem>();
        for (RaceItem item : raceItems.values()) {
            items.add(item);
        }
        return items;
    }

    @Override
    public List<Pigeon> getAllPigeons() {
        List<Pigeon> items = new ArrayList<Pigeon>();
        for (Pigeon pigeon : pigeons.values()) {
            items.add(pigeon);
        }
        return items;
    }

    @Override
    public List<RacingPigeon> getAllRacingPigeons() throws DataAccessException {
        try {
            List<RacingPigeon> rp = getRemoteService().getAllRacingPigeons();
            return rp;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataAccessException(e);
        }
    }

    /**
     * Counts cached members only, which is 0 before init.
     */
    @Override
    public int getMemberTotal() {
        return members.size();
    }

    @Override
    public int getPigeonTotal() {
        return pigeons.size();
    }

    /**
     * Returns -1 when the remote call fails, so callers can tell an error from a member with no
     * pigeons.
     */
    @Override
    public int getMemberPigeonTotal(Member member) {
        try {
            return getMemberPigeons(member.getId()).size();
        } catch (DataAccessException e) {
            return -1;
        }
    }

    /**
     * Asks the remote service for racing pigeons matching race number, ring number, race ring
     * number and race code. Returns the first match, or null when none match.
     */
    @Override
    public RacingPigeon getAssemblyRacingPigeon(String raceNo, String ringNo, String raceRingNo, String raceCode) throws DataAccessException {
        List<RacingPigeon> result = new ArrayList<RacingPigeon>();

        if (result.size() == 0) {
            try {
                for (RacingPigeon rp : getRemoteService().getRacingPigeons(raceNo, ringNo, raceRingNo, raceCode)) {
                    result.add(rp);
                }
            } catch (Exception e) {
                log.severe(e.getMessage());
                throw new DataAccessException(e);
            }
        }
        return result.size() > 0 ? result.get(0) : null;
    }

    @Override
    public RacingPigeon getRacingPigeonByRingNumber(String raceId, String ringNo) throws DataAccessException {
        RacingPigeon result = null;
        try {
            result = getRemoteService().getRacingPigeonByRingNumber(raceId, ringNo);
        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e);
        }
        return result;
    }

    @Override
    public List<RacingPigeon> getPendingHomedPigeons() throws DataAccessException {
        List<RacingPigeon> result = new ArrayList<RacingPigeon>();
        try {
            result = getRemoteService().getPendingHomedPigeons();

        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e);
        }
        return result;
    }

    @Override
    public List<RacingPigeon> getRacingPigeonsOfMember(String memberNo) throws DataAccessException {
        List<RacingPigeon> result = new ArrayList<RacingPigeon>();

        try {
            result = getRemoteService().getRacingPigeonsOfMember(memberNo);

        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e);
        }
        return result;
    }

    @Override
    public List<RacingPigeon> getRacingPigeonsOfMember(String ownerNumber, String raceNumber) throws DataAccessException {
        List<RacingPigeon> result = new ArrayList<RacingPigeon>();

        try {
            result = getRemoteService().getRacingPigeonsOfMember(ownerNumber, raceNumber);

        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e);
        }
        return result;
    }

    /**
     * Turns the race-item bit mask into 16 characters where index i is '0' when bit i is set and
     * '1' when it is clear. It stores this text on the racing pigeon found by race id and card,
     * but only if that pigeon has no race items yet. For example, 5 (bits 0 and 2) gives
     * 1111111111111010 after cutting and 0101111111111111 after reversing.
     */
    @Override
    public void updateRaceItemsOfRacePigeon(String raceId, String cardRFID, int raceItems) {
        try {
            // XOR with all ones inverts every bit. For a non-negative mask the sign bit becomes 1,
            // so the binary string has 32 characters and the last 16 can be cut from it.
            raceItems = raceItems ^ 0xffffffff;
            String raceItemPattern = Integer.toBinaryString(raceItems);
            raceItemPattern = raceItemPattern.substring(raceItemPattern.length() - 16, raceItemPattern.length());
            StringBuilder sb = new StringBuilder();
            int appends = 16 - raceItemPattern.length();
            if (appends > 0) {
                for (int i = 0; i < appends; i++) {
                    sb.append('1');
                }
                sb.append(raceItemPattern);
                raceItemPattern = sb.toString();
            }

            // Reversing puts bit 0 at index 0, so the text reads from the lowest item upward.
            raceItemPattern = this.reverse(raceItemPattern);

            RacingPigeon rp;
            rp = getRacingPigeonByElecRingNo(raceId, cardRFID);
            if (rp != null) {
                String currentPattern = rp.getRaceItems();
                if (currentPattern == null || "".equals(currentPattern)) {
                    rp.setRaceItems(raceItemPattern);
                    saveRacingPigeon(rp);
                }
            }

        } catch (DataAccessException e) {
            log.info("RACE : " + raceId + "CARD: " + cardRFID + "race item update failed.");
            e.printStackTrace();
        }
    }

    private String reverse(String s) {
        char[] inv = new char[s.length()];
        for (int i = 0; i < inv.length; ++i) {
            inv[i] = s.charAt(s.length() - i - 1);
        }
        return new String(inv);
    }

    /**
     * Synchronized on this instance, so it never overlaps saveScore or the other synchronized
     * methods. Home messages are not cached.
     */
    @Override
    public synchronized void saveHomeMessage(HomeMessage msg) throws DataAccessException {
        try {
            getRemoteService().saveHomeMessage(msg);
        } catch (Exception e) {
            log.severe(e.getMessage());
            e.printStackTrace();
            throw new DataAccessException(e);
        }
    }

    @Override
    public void removeHomeMessage(HomeMessage hmsg) throws DataAccessException {
        try {
            getRemoteService().removeHomeMessage(hmsg);
        } catch (Exception e) {
            log.severe(e.getMessage());
            e.printStackTrace();
            throw new DataAccessException(e);
        }
    }

    @Override
    public List<HomeMessage> getHomeMessageOfToday() throws DataAccessException {
        try {
            List<HomeMessage> result = getRemoteService().getHomeMessageOfToday();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataAccessException(e);
        }
    }

    /**
     * Several messages may share a homing record. The first one the server returns is used, and
     * null when there are none.
     */
    @Override
    public HomeMessage getHomeMessageByHomingRecord(String homingRecord) throws DataAccessException {

        try {
            List<HomeMessage> result = getRemoteService().getHomeMessageByHomingRecord(homingRecord);
            if (result.size() > 0) {
                return result.get(0);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataAccessException(e);
        }
    }

    @Override
    public List<HomeMessage> getPendingIVRHomeMessages() throws DataAccessException {
        try {
            List<HomeMessage> result = getRemoteService().getPendingIVRHomeMessages();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataAccessException(e);
        }
    }

    /**
     * Same first-or-null rule, keyed by loft number and ring number.
     */
    @Override
    public HomeMessage getHomeMessageByLoftNoAndRingNo(String loftNo, String ringNo) throws DataAccessException {
        try {
            List<HomeMessage> result = getRemoteService().getHomeMessageByLoftNoAndRingNo(loftNo, ringNo);
            if (result.size() > 0) {
                return result.get(0);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataAccessException(e);
        }

    }

    /**
     * Same first-or-null rule, keyed by race number and chip ring number.
     */
    @Override
    public HomeMessage getHomeMessage(String raceNumber, String chipRingNumber) throws DataAccessException {
        try {
            List<HomeMessage> result = getRemoteService().getHomeMessage(raceNumber, chipRingNumber);
            if (result.size() > 0) {
                return result.get(0);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataAccessException(e);
        }
    }

    @Override
    public HomeMessage getHomeMessage(String id) throws DataAccessException {
        try {
            HomeMessage result = getRemoteService().getHomeMessage(id);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataAccessException(e);
        }
    }

    /**
     * Fetches remotely the messages the server has not accepted yet.
     */
    @Override
    public List<HomeMessage> getUnparsedHomeMessages() throws DataAccessException {
        try {
            return getRemoteService().getUnacceptedHomeMessage();
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataAccessException(e);
        }
    }

    /**
     * Synchronized like saveHomeMessage, so score and message writes from different threads go one
     * at a time.
     */
    @Override
    public synchronized void saveScore(Score result) throws DataAccessException {

        try {
            getRemoteService().saveGameResult(result);
        } catch (Exception e) {
            log.severe(e.getMessage());
            e.printStackTrace();
            throw new DataAccessException(e);
        }
    }

    @Override
    public void removeGameResult(Score result) throws DataAccessException {
        try {
            getRemoteService().removeGameResult(result);
        } catch (Exception e) {
            log.severe(e.getMessage());
            e.printStackTrace();
            throw new DataAccessException(e);
        }
    }

    @Override
    public List<Score> getAllGameResultByRaceNumber(String raceNumber) throws DataAccessException {
        try {
            List<Score> result = getRemoteService().getGameResultByRaceNumber(raceNumber);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataAccessException(e);
        }
    }

    @Override
    public List<Score> getHomedGameResultByRaceNumber(String raceNumber) throws DataAccessException {
        try {
            List<Score> result = getRemoteService().getHomedGameResultByRaceNumber(raceNumber);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataAccessException(e);
        }
    }

    @Override
    public List<Score> getAllGameResults() throws DataAccessException {

        try {
            List<Score> result = getRemoteService().getAllGameResults();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataAccessException(e);
        }
    }

    @Override
    public Score getGameResultByRingNumber(String raceNumber, String ringNumber) throws DataAccessException {
        try {
            Score result = getRemoteService().getGameResultByRingNumber(raceNumber, ringNumber);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataAccessException(e);
        }
    }

    @Override
    public List<Score> getGameResultByMemberNumber(String memberNumber) throws DataAccessException {
        try {
            List<Score> result = getRemoteService().getGameResultByMemberNumber(memberNumber);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataAccessException(e);
        }
    }

    @Override
    public Score getScore(String scoreId) throws DataAccessException {
        Score score = null;

        try {
            score = getRemoteService().getGameResult(scoreId);
            return score;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataAccessException(e);
        }

    }

    /**
     * Keyed by race number, ring number and race ring number. The first of the server's list is
     * returned; a null or empty list gives null.
     */
    @Override
    public Score getGameResult(String raceNumber, String ringNumber, String raceRingNumber) throws DataAccessException {
        try {
            List<Score> result = getRemoteService().getGameResult(raceNumber, ringNumber, raceRingNumber);
            if (result != null && result.size() > 0) {
                return result.get(0);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataAccessException(e);
        }
    }

    /**
     * Keyed by race number and ring RFID, with the same first-or-null rule as above.
     */
    @Override
    public Score getScore(String raceNumber, String ringRFID) throws DataAccessException {
        try {
            List<Score> result = getRemoteService().getGameResult(raceNumber, ringRFID);
            if (result != null && result.size() > 0) {
                return result.get(0);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataAccessException(e);
        }
    }

    @Override
    public Score getGameResultByChipring(String ringRFID, Race race) throws DataAccessException {
        Score score = null;
        try {
            score = getRemoteService().getGameResultByChipring(ringRFID, race.getNumber());
            return score;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataAccessException(e);
        }
    }

    /**
     * Returns the score only while its race, found in the cache by number ignoring case, is live.
     * For a race in any other phase the result is null, just as if no score existed.
     */
    @Override
    public Score getScoreByChipringAndRacekey(String ringRFID, String raceKey) throws DataAccessException {
        Score result = null;
        try {
            result = getRemoteService().getGameResultByChipringAndRacekey(ringRFID, raceKey);
            if (result == null) {
                return result;
            } else {
                Race race = getRaceByNumber(result.getRaceNumber());
                if (race.getPhase().equals(RacePhase.LIVE)) {
                    return result;
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataAccessException(e);
        }
    }

    @Override
    public Score getGameResultByLoftNoAndRingNo(String loftNo, String ringNo) throws DataAccessException {
        try {
            List<Score> result = getRemoteService().getGameResultByLoftNoAndRingNo(loftNo, ringNo);
            if (result != null && result.size() > 0) {
                return result.get(0);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataAccessException(e);
        }

    }

    /**
     * Synchronized, so only one caller builds the list at a time. The race is read from the
     * server, not the cache, and only a race with net cast created yields scores. Each score must
     * be homed, have a valid home time and not be deleted. Results are sorted by home time,
     * earliest first; a missing race gives an empty list.
     */
    @Override
    public synchronized List<Score> getUnpublishedGameResultByRaceNumber(String raceNumber) throws DataAccessException {
        List<Score> homed = new ArrayList<Score>();

        try {
            Race race = getRemoteService().getRaceByRaceNumber(raceNumber);
            if (race != null && race.getNetCastCreated()) {
                List<Score> result = getRemoteService().getUnpublishedGameResultByRaceNumber(raceNumber);
                for (Score score : result) {
                    if (score.isHomed() && score.isValidHomeTime() && !score.getDeleted()) {
                        homed.add(score);
                    }
                }
            }

            Collections.sort(homed, new Comparator<Score>() {
                @Override
                public int compare(Score s0, Score s1) {
                    return s0.getHomeTime().compareTo(s1.getHomeTime());
                }
            });
            return homed;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataAccessException(e);
        }

    }

    /**
     * The first score for the collection id, or null when the server returns none.
     */
    @Override
    public Score getScoreByCollectionId(String collectionId) throws DataAccessException {

        Score score = null;

        try {
            List<Score> result = getRemoteService().getScoreByCollectionId(collectionId);
            if (result.size() > 0) {
                score = result.get(0);
            }
            return score;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataAccessException(e);
        }
    }

    /**
     * An empty lock marks the pigeon unlocked, the same value removeRace writes.
     */
    @Override
    public void unlockPigeon(Pigeon p) throws DataAccessException {
        p.setLock("");
        savePigeon(p);
    }

    /**
     * The lock holds the race number. savePigeon updates both the server and the cache.
     */
    @Override
    public void lockPigeon(Pigeon p, String raceNumber) throws DataAccessException {
        p.setLock(raceNumber);
        savePigeon(p);
    }

    /**
     * Looks a message up by the score's race number, ring number, home time key and verify phone.
     * Returns the first match, or null.
     */
    @Override
    public HomeMessage getIVRHomeMessage(Score ivrGameResult) throws DataAccessException {
        List<HomeMessage> result = null;
        String raceNo = ivrGameResult.getRaceNumber();
        String ringNo = ivrGameResult.getRingNumber();
        String homeKey = ivrGameResult.getHomeTimeKey();
        String source = ivrGameResult.getVerifyPhone();
        try {
            result = getRemoteService().getHomeMessage(raceNo, ringNo, homeKey, source);
            if (result != null && result.size() > 0) {
                return result.get(0);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataAccessException(e);
        }
    }

    /**
     * Compares member numbers as text. A null member on either side compares as equal.
     */
    private class MemberComparator implements Comparator<Member> {

        @Override
        public int compare(Member o1, Member o2) {
            if (o1 != null && o2 != null) {
                return o1.getNumber().compareTo(o2.getNumber());
            } else {
                return 0;
            }
        }
    }

    /**
     * First posts the race number and club number to the delete URL from the configuration, then
     * asks the web service to delete the assembly records identified by RaceId. Returns "ok" only
     * when the service answers "ok". An IOException from the post returns "error", and the service
     * is not called.
     */
    @Override
    public String unPublishAssembliedPigeons(Race race) throws ServiceException, RemoteException {

        RaceUpdateServiceLocator locator = new RaceUpdateServiceLocator();
        com.alrilix.pigeon.collection.publish.RaceUpdate ws = locator.getRaceUpdatePort();
        String orgId = Context.getWorkspaceClubNumber();
        String raceNumber = race.getNumber();
        RaceId raceId = new RaceId(orgId, raceNumber);
        HttpRequester hrequest = new HttpRequester();
        hrequest.setDefaultContentEncoding("UTF-8");
        Map<String, String> params = new HashMap<String, String>();
        params.put("BS_BH", race.getNumber());
        params.put("GP_BH", Context.getWorkspaceClubNumber());
        try {
            String result = hrequest.sendPost(Config.getInstance().getProperty("publish_delggfile_url", "http://publish.example:8080/delGGFile.jsp"), params).getContent();
            log.info(result);
            if ("ok".equals(ws.delGGRecs("{\"UUD\":\"YOUR_USER\",\"UUP\":\"YOUR_PASSWORD\"}", raceId.toJSONString()))) {
                return "ok";
            } else {
                return "error";
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "error";
        }
    }

    /**
     * Caculate series score of all pigeons.
     */
    @Override
    public void reCalculateSeriesGameScore() {
        // Empties the standings and rebuilds an entry for every cached pigeon marked as series.
        // This costs one remote lookup per pigeon for each finished series race.
        seriesGameScore.clear();

        for (Pigeon pigeon : pigeons.values()) {
            if (pigeon.getSeries()) {
                addPigeonSeriesGameScore(pigeon);
            }
        }
    }

    /**
     * Builds the pigeon's map over every finished series race in the cache, looking up its score
     * by ring number. A failed or empty lookup stores null for that race, so every finished series
     * race has a key. Any existing map for the pigeon is replaced.
     */
    @Override
    public void addPigeonSeriesGameScore(Pigeon pigeon) {
        Map<Race, Score> scores = new HashMap<Race, Score>();

        for (Race race : races.values()) {
            if (race.getSeries() && RacePhase.FINISHED.equals(race.getPhase())) {
                Score score;
                try {
                    score = getGameResultByRingNumber(race.getNumber(), pigeon.getRingNumber());
                } catch (DataAccessException e) {
                    log.severe(e.toString());
                    e.printStackTrace();
                    score = null;
                }
                scores.put(race, score);
            }
        }

        seriesGameScore.put(pigeon, scores);
    }

    /**
     * Drops the pigeon's standings entry. removeMember calls this before deleting each pigeon.
     */
    @Override
    public void removePigeionSeriesGameScore(Pigeon pigeon) {
        seriesGameScore.remove(pigeon);
    }

    /**
     * Adds this race's score to each series pigeon that already has a standings map. Pigeons
     * without a map are skipped, and a race that is not both series and finished changes nothing.
     * A failed lookup stores null.
     */
    @Override
    public synchronized void addPigoenSeriesGameScore(Race race) {
        if (race.getSeries() && RacePhase.FINISHED.equals(race.getPhase())) {
            for (Pigeon pigeon : pigeons.values()) {
                if (pigeon.getSeries()) {
                    Map<Race, Score> scores = seriesGameScore.get(pigeon);
                    Score score;
                    try {
                        score = getGameResultByRingNumber(race.getNumber(), pigeon.getRingNumber());
                    } catch (DataAccessException e) {
                        e.printStackTrace();
                        score = null;
                    }
                    if (scores != null) {
                        scores.put(race, score);
                    }
                }
            }
        }
    }

    /**
     * Removes the race from every pigeon's map; the pigeons themselves stay in the standings.
     */
    @Override
    public synchronized void removePigeionSeriesGameScore(Race race) {
        Map<Race, Score> scores;

        for (Iterator<Map<Race, Score>> iterator = seriesGameScore.values().iterator(); iterator.hasNext(); ) {
            scores = iterator.next();
            scores.remove(race);
        }
    }

    /**
     * Wraps each pigeon's map in a SeriesGameScore and sorts by the configured type: total speed
     * when the config says total, average speed otherwise. The result is a new list on each call.
     */
    @Override
    public List<SeriesGameScore> getSeriesGameScore() {
        List<SeriesGameScore> scores = new ArrayList<SeriesGameScore>();

        for (Pigeon p : seriesGameScore.keySet()) {
            scores.add(new SeriesGameScore(p, seriesGameScore.get(p)));
        }
        Comparator<SeriesGameScore> comparator;
        if (Config.getInstance().getSeriesRaceScoreType() == Config.SERIES_RACE_SCORE_TYPE_TOTAL) {
            comparator = new TotalSpeedComparator();
        } else {
            comparator = new AvgSpeedComparator();
        }
        Collections.sort(scores, comparator);

        return scores;
    }

    /**
     * Qualified entries come before unqualified ones, and two unqualified entries compare equal.
     * Two qualified entries are ordered by total speed, highest first, so 1350 comes before 1200.
     * Equal speeds return -1.
     */
    class TotalSpeedComparator implements Comparator<SeriesGameScore> {

        @Override
        public int compare(SeriesGameScore o1, SeriesGameScore o2) {
            if (o1.isQualified() && !o2.isQualified()) {
                return -1;
            } else if (!o1.isQualified() && o2.isQualified()) {
                return 1;
            } else if (!o1.isQualified() && !o2.isQualified()) {
                return 0;
            } else {
                double speed1 = o1.getTotalSpeed();
                double speed2 = o2.getTotalSpeed();

                return speed2 > speed1 ? 1 : -1;
            }

        }
    }

    /**
     * The same ordering as TotalSpeedComparator, but by average speed.
     */
    class AvgSpeedComparator implements Comparator<SeriesGameScore> {

        @Override
        public int compare(SeriesGameScore o1, SeriesGameScore o2) {
            if (o1.isQualified() && !o2.isQualified()) {
                return -1;
            } else if (!o1.isQualified() && o2.isQualified()) {
                return 1;
            } else if (!o1.isQualified() && !o2.isQualified()) {
                return 0;
            } else {
                double speed1 = o1.getAverageSpeed();
                double speed2 = o2.getAverageSpeed();

                return speed2 > speed1 ? 1 : -1;
            }
        }

    }

    /**
     * Sends the race's assembly summary. Only if the service answers "ok" does it send one record
     * per racing pigeon in list order and then post the race, club number and type 1 to the
     * generate URL from the configuration. Returns "ok" once the post succeeds, whatever the
     * insert replied. If the post fails, the insert's reply is returned; a summary not answered
     * "ok" returns "error".
     */
    @Override
    public String publishAssembliedPigeons(Race race, List<RacingPigeon> racingPigeons) throws ServiceException, RemoteException {

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        RaceUpdateServiceLocator locator = new RaceUpdateServiceLocator();
        com.alrilix.pigeon.collection.publish.RaceUpdate ws = locator.getRaceUpdatePort();
        String orgId = Context.getWorkspaceClubNumber();
        String raceNumber = race.getNumber();
        RaceId raceId = new RaceId(orgId, raceNumber);
        // Empty strings are sent as "-". A null field passes through unchanged, since only
        // equality with "" is tested.
        String fl = "".equals(race.getWindPower()) ? "-" : race.getWindPower();
        String fx = "".equals(race.getWindDirection()) ? "-" : race.getWindDirection();
        String sfd = "".equals(race.getLocation()) ? "-" : race.getLocation();//放开地点
        String tq = "".equals(race.getWeather()) ? "-" : race.getWeather();
        // The title is the club name, or "-" when the race name is empty.
        String title = "".equals(race.getName()) ? "-" : Context.getClubName();
        String bsmc = "".equals(race.getName()) ? "-" : race.getName();
        // Coordinates here use plain string conversion, not the geo format, but commas are still
        // turned into dots.
        String jd = (race.getLongitude() + "").replaceAll(",", ".");
        String wd = (race.getLatitude() + "").replaceAll(",", ".");
        // The date sent with the summary is the race end time, formatted to the second.
        String sfddate = df.format(race.getEnd().getTime());
        String ggtotal = racingPigeons.size() + "";

        RaceInfo info = new RaceInfo(fl, fx, sfd, tq, title, bsmc, jd, wd, sfddate, ggtotal);
        String jsonInfo = info.toJSONString();
        String jsonId = raceId.toJSONString();

        String reply = ws.newGGXHInfo("{\"UUD\":\"YOUR_USER\",\"UUP\":\"YOUR_PASSWORD\"}", jsonId, jsonInfo);
        if ("ok".equals(reply)) {
            int length = racingPigeons.size();
            RacePigeon[] racepigeons = new RacePigeon[length];
            for (int i = 0; i < length; i++) {
                RacingPigeon p = racingPigeons.get(i);
                // Argument order decides the keys. Ring number, owner name, club number, race ring
                // number, race number, race-item text, the constant "1", owner number and assembly
                // time go into G_ZHH, HYXM, GP_BH, G_DZZHH, BS_BH, XMBH, DYBZ, GZ_BH and JGSJ; the
                // other fields are empty. A null assembly time throws out of the method.
                racepigeons[i] = new RacePigeon("", p.getRingNumber(), "", p.getOwnerName(), orgId, "", p.getRaceRingNumber(), raceNumber, "", CodecHelper.createRaceItemString(p.getRaceItems()), "1", p.getOwnerNumber(),
                        df.format(racingPigeons.get(i).getAssemblyTime().getTime()));
            }
            RacingPigeonCollection recs = new RacingPigeonCollection(length, racepigeons);
            String res = ws.insGGXHRecs("{\"UUD\":\"YOUR_USER\",\"UUP\":\"YOUR_PASSWORD\"}", raceId.toJSONString(), recs.toJSONString());
            HttpRequester hrequest = new HttpRequester();
            hrequest.setDefaultContentEncoding("UTF-8");
            Map<String, String> params = new HashMap<String, String>();
            params.put("BS_BH", race.getNumber());
            params.put("GP_BH", Context.getWorkspaceClubNumber());
            params.put("type", "1");
            try {
                String result = hrequest.sendPost(Config.getInstance().getProperty("publish_genggxh_url", "http://publish.example:8080/genGGXH.jsp"), params).getContent();
                log.info(result);
                return "ok";
            } catch (IOException e) {
                e.printStackTrace();
                // The post failed, so the caller gets the insert's reply instead of "ok".
                return res;
            }
        } else {
            return "error";
        }
    }

    /**
     * Identifies the race to the assembly web service calls by club number and race number, with
     * its own table name and the shared publish type. Keys are pinned with JSONField.
     */
    class RaceId {

        private String GP_BH;
        private String BS_BH;
        private String tableName = "JGZL";
        private String type = PUBLISH_TYPE;

        public RaceId(String GP_BH, String BS_BH) {
            this.GP_BH = GP_BH;
            this.BS_BH = BS_BH;
        }

        /**
         * @return the gP_BH
         */
        @JSONField(name = "GP_BH")
        public String getGP_BH() {
            return GP_BH;
        }

        /**
         * @param gPBH the gP_BH to set
         */
        public void setGP_BH(String gPBH) {
            GP_BH = gPBH;
        }

        /**
         * @return the bS_BH
         */
        @JSONField(name = "BS_BH")
        public String getBS_BH() {
            return BS_BH;
        }

        /**
         * @param bSBH the bS_BH to set
         */
        public void setBS_BH(String bSBH) {
            BS_BH = bSBH;
        }

        /**
         * @return the tableName
         */
        @JSONField(name = "table_name")
        public String getTableName() {
            return tableName;
        }

        /**
         * @param tableName the tableName to set
         */
        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        /**
         * @return the type
         */
        public String getType() {
            return type;
        }

        /**
         * @param type the type to set
         */
        public void setType(String type) {
            this.type = type;
        }

        public String toJSONString() {
            return JSON.toJSONString(this);
        }
    }

    /**
     * Assembly summary. The constructor sets all ten fields, and fastjson names the keys after the
     * getters (fl, fx, sfd and so on).
     */
    class RaceInfo {

        String fl = " ";
        String fx = " ";
        String sfd = " ";
        String tq = " ";
        String title = " ";
        String bsmc = " ";
        String jd = " ";
        String wd = " ";
        String sfddate = " ";
        String ggtotal = " ";

        public RaceInfo(String fl, String fx, String sfd, String tq, String title, String bsmc, String jd, String wd, String sfddate, String ggtotal) {
            this.fl = fl;
            this.fx = fx;
            this.sfd = sfd;
            this.tq = tq;
            this.title = title;
            this.bsmc = bsmc;
            this.jd = jd;
            this.wd = wd;
            this.sfddate = sfddate;
            this.ggtotal = ggtotal;
        }

        /**
         * @return the fl
         */
        public String getFl() {
            return fl;
        }

        /**
         * @param fl the fl to set
         */
        public void setFl(String fl) {
            this.fl = fl;
        }

        /**
         * @return the fx
         */
        public String getFx() {
            return fx;
        }

        /**
         * @param fx the fx to set
         */
        public void setFx(String fx) {
            this.fx = fx;
        }

        /**
         * @return the sfd
         */
        public String getSfd() {
            return sfd;
        }

        /**
         * @param sfd the sfd to set
         */
        public void setSfd(String sfd) {
            this.sfd = sfd;
        }

        /**
         * @return the tq
         */
        public String getTq() {
            return tq;
        }

        /**
         * @param tq the tq to set
         */
        public void setTq(String tq) {
            this.tq = tq;
        }

        /**
         * @return the title
         */
        public String getTitle() {
            return title;
        }

        /**
         * @param title the title to set
         */
        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * @return the jd
         */
        public String getJd() {
            return jd;
        }

        /**
         * @param jd the jd to set
         */
        public void setJd(String jd) {
            this.jd = jd;
        }

        /**
         * @return the wd
         */
        public String getWd() {
            return wd;
        }

        /**
         * @param wd the wd to set
         */
        public void setWd(String wd) {
            this.wd = wd;
        }

        /**
         * @return the sfddate
         */
        public String getSfddate() {
            return sfddate;
        }

        /**
         * @param sfddate the sfddate to set
         */
        public void setSfddate(String sfddate) {
            this.sfddate = sfddate;
        }

        /**
         * @return the ggtotal
         */
        public String getGgtotal() {
            return ggtotal;
        }

        /**
         * @param ggtotal the ggtotal to set
         */
        public void setGgtotal(String ggtotal) {
            this.ggtotal = ggtotal;
        }

        /**
         * @return the bsmc
         */
        public String getBsmc() {
            return bsmc;
        }

        /**
         * @param bsmc the bsmc to set
         */
        public void setBsmc(String bsmc) {
            this.bsmc = bsmc;
        }

        public String toJSONString() {
            return JSON.toJSONString(this);
        }
    }

    /**
     * One assembled pigeon for insGGXHRecs. Every key is pinned with JSONField to the upper-case
     * field name.
     */
    class RacePigeon {

        String G_DM;
        String G_ZHH;
        String BSMC;
        String HYXM;
        String GP_BH;
        String JGID;
        String G_DZZHH;
        String BS_BH;
        String G_FZ;
        String XMBH;
        String DYBZ;
        String GZ_BH;
        String JGSJ;

        public RacePigeon(String g_DM, String g_ZHH, String bSMC, String hYXM, String gP_BH, String jGID, String g_DZZHH, String bS_BH, String g_FZ, String xMBH, String dYBZ, String gZ_BH, String jGSJ) {
            super();
            G_DM = g_DM;
            G_ZHH = g_ZHH;
            BSMC = bSMC;
            HYXM = hYXM;
            GP_BH = gP_BH;
            JGID = jGID;
            G_DZZHH = g_DZZHH;
            BS_BH = bS_BH;
            G_FZ = g_FZ;
            XMBH = xMBH;
            DYBZ = dYBZ;
            GZ_BH = gZ_BH;
            JGSJ = jGSJ;
        }

        /**
         * @return the g_DM
         */
        @JSONField(name = "G_DM")
        public String getG_DM() {
            return G_DM;
        }

        /**
         * @param gDM the g_DM to set
         */
        public void setG_DM(String gDM) {
            G_DM = gDM;
        }

        /**
         * @return the g_ZHH
         */
        @JSONField(name = "G_ZHH")
        public String getG_ZHH() {
            return G_ZHH;
        }

        /**
         * @param gZHH the g_ZHH to set
         */
        public void setG_ZHH(String gZHH) {
            G_ZHH = gZHH;
        }

        /**
         * @return the bSMC
         */
        @JSONField(name = "BSMC")
        public String getBSMC() {
            return BSMC;
        }

        /**
         * @param bSMC the bSMC to set
         */
        public void setBSMC(String bSMC) {
            BSMC = bSMC;
        }

        /**
         * @return the hYXM
         */
        @JSONField(name = "HYXM")
        public String getHYXM() {
            return HYXM;
        }

        /**
         * @param hYXM the hYXM to set
         */
        public void setHYXM(String hYXM) {
            HYXM = hYXM;
        }

        /**
         * @return the gP_BH
         */
        @JSONField(name = "GP_BH")
        public String getGP_BH() {
            return GP_BH;
        }

        /**
         * @param gPBH the gP_BH to set
         */
        public void setGP_BH(String gPBH) {
            GP_BH = gPBH;
        }

        /**
         * @return the jGID
         */
        @JSONField(name = "JGID")
        public String getJGID() {
            return JGID;
        }

        /**
         * @param jGID the jGID to set
         */
        public void setJGID(String jGID) {
            JGID = jGID;
        }

        /**
         * @return the g_DZZHH
         */
        @JSONField(name = "G_DZZHH")
        public String getG_DZZHH() {
            return G_DZZHH;
        }

        /**
         * @param gDZZHH the g_DZZHH to set
         */
        public void setG_DZZHH(String gDZZHH) {
            G_DZZHH = gDZZHH;
        }

        /**
         * @return the bS_BH
         */
        @JSONField(name = "BS_BH")
        public String getBS_BH() {
            return BS_BH;
        }

        /**
         * @param bSBH the bS_BH to set
         */
        public void setBS_BH(String bSBH) {
            BS_BH = bSBH;
        }

        /**
         * @return the g_FZ
         */
        @JSONField(name = "G_FZ")
        public String getG_FZ() {
            return G_FZ;
        }

        /**
         * @param gFZ the g_FZ to set
         */
        public void setG_FZ(String gFZ) {
            G_FZ = gFZ;
        }

        /**
         * @return the xMBH
         */
        @JSONField(name = "XMBH")
        public String getXMBH() {
            return XMBH;
        }

        /**
         * @param xMBH the xMBH to set
         */
        public void setXMBH(String xMBH) {
            XMBH = xMBH;
        }

        /**
         * @return the dYBZ
         */
        @JSONField(name = "DYBZ")
        public String getDYBZ() {
            return DYBZ;
        }

        /**
         * @param dYBZ the dYBZ to set
         */
        public void setDYBZ(String dYBZ) {
            DYBZ = dYBZ;
        }

        /**
         * @return the gZ_BH
         */
        @JSONField(name = "GZ_BH")
        public String getGZ_BH() {
            return GZ_BH;
        }

        /**
         * @param gZBH the gZ_BH to set
         */
        public void setGZ_BH(String gZBH) {
            GZ_BH = gZBH;
        }

        /**
         * @return the jGSJ
         */
        @JSONField(name = "JGSJ")
        public String getJGSJ() {
            return JGSJ;
        }

        /**
         * @param jGSJ the jGSJ to set
         */
        public void setJGSJ(String jGSJ) {
            JGSJ = jGSJ;
        }
    }

    /**
     * Holds the records together with a count. publishAssembliedPigeons passes the array length,
     * so the two agree.
     */
    class RacingPigeonCollection {

        int length = 0;
        RacePigeon[] data;

        public RacingPigeonCollection(int length, RacePigeon[] data) {
            super();
            this.length = length;
            this.data = data;
        }

        public String toJSONString() {
            return JSON.toJSONString(this);
        }

        /**
         * @return the length
         */
        public int getLength() {
            return length;
        }

        /**
         * @param length the length to set
         */
        public void setLength(int length) {
            this.length = length;
        }

        /**
         * @return the data
         */
        public RacePigeon[] getData() {
            return data;
        }

        /**
         * @param data the data to set
         */
        public void setData(RacePigeon[] data) {
            this.data = data;
        }
    }

    /**
     * A null race returns 0 without a remote call.
     */
    @Override
    public int getScoreMessageCount(Race race) throws DataAccessException {
        int count = 0;
        if (race == null) {
            return count;
        }
        try {
            count = getRemoteService().getScoreMessageCount(race);
            return count;
        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e);
        }
    }

    /**
     * A null race returns an immutable empty list without a remote call.
     */
    @Override
    public List<String> getScoreMessageKeys(Race race) throws DataAccessException {
        List<String> keys = Collections.emptyList();
        if (race == null) {
            return keys;
        }
        try {
            keys = getRemoteService().getScoreMessageKeys(race);
            return keys;
        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e);
        }
    }


    /** Every homing message stored for the race. */
    private List<HomeMessage> getHomeMessagesOfRace(Race race) throws DataAccessException {
        // Shared by the four message statistics below. Each of them fetches the full list again,
        // so computing several statistics costs one remote call each.
        try {
            return getRemoteService().getHomeMessagesOfRace(race.getNumber());
        } catch (Exception e) {
            log.severe(e.getMessage());
            throw new DataAccessException(e);
        }
    }

    /**
     * Counts every stored message of the race, whatever its state.
     */
    @Override
    public int getTotalScoreMessages(Race race) throws DataAccessException {
        return getHomeMessagesOfRace(race).size();
    }

    /** Messages that were turned into a score: accepted without a failed decoding run. */
    @Override
    public int getTotalDecryptedScoreMessages(Race race) throws DataAccessException {
        // A message that is not accepted but has no failures is counted neither here nor in
        // getFailedHomeMessages.
        int count = 0;
        for (HomeMessage msg : getHomeMessagesOfRace(race)) {
            if (msg.getAccepted() && msg.getFailed() == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * A message counts as failed when its failure count is above zero, whether or not it was
     * accepted.
     */
    @Override
    public List<HomeMessage> getFailedHomeMessages(Race race) throws DataAccessException {
        List<HomeMessage> failed = new ArrayList<HomeMessage>();
        for (HomeMessage msg : getHomeMessagesOfRace(race)) {
            if (msg.getFailed() > 0) {
                failed.add(msg);
            }
        }
        return failed;
    }

    /** Messages that report a chip ring which another message of the race reports too. */
    @Override
    public List<HomeMessage> getConflictHomeMessages(Race race) throws DataAccessException {
        // Works in two passes. The first counts messages per non-empty ring id; the second keeps
        // every message whose ring id was counted more than once, in the original order. Messages
        // with a null or empty ring id never match, because those ids are never counted. For
        // example, rings A, B, A give A=2 and B=1, so both A messages are returned.
        List<HomeMessage> all = getHomeMessagesOfRace(race);
        Map<String, Integer> reports = new HashMap<String, Integer>();
        for (HomeMessage msg : all) {
            if (msg.getRaceRingId() != null && !"".equals(msg.getRaceRingId())) {
                Integer n = reports.get(msg.getRaceRingId());
                reports.put(msg.getRaceRingId(), n == null ? 1 : n + 1);
            }
        }
        List<HomeMessage> conflicts = new ArrayList<HomeMessage>();
        for (HomeMessage msg : all) {
            Integer n = reports.get(msg.getRaceRingId());
            if (n != null && n > 1) {
                conflicts.add(msg);
            }
        }
        return conflicts;
    }
}
