/*
 * Remote data-access service: each method turns one request into a query, save or delete through a
 * DAO obtained from a single shared DAOFactory, covering members, races, pigeons, racing entries,
 * users, scores, home messages, fees and treadles. Lookups return lists or the first match, and
 * single-object finders return null when nothing matches. Every SQLException raised by the DAO
 * calls is rethrown as a RemoteException carrying its message. A few methods bypass the DAO and
 * run plain JDBC on a connection they close in a finally block. Most score methods are
 * synchronized on the instance, and the factory built in the constructor is the only state the
 * methods share.
 */
package com.alrilix.pigeon.service.remote;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.device.cardreader.RFIDCard;
import com.alrilix.pigeon.entity.HomeMessage;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.MemberFee;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RaceItem;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.entity.Role;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.entity.Treadle;
import com.alrilix.pigeon.entity.User;
import com.alrilix.simpleorm.DAO;
import com.alrilix.simpleorm.DAOFactory;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Implements IRemoteDataService by delegating to the simpleorm DAO layer; the class keeps no
 * cache, so every call reads or writes the database directly.
 */
public class PigeonRemoteService implements IRemoteDataService {

  /**
   * Built once in the constructor and never reassigned; every method takes a new DAO or connection
   * from it per call.
   */
  private DAOFactory factory;
  /**
   * Receives fine-level messages after successful saves and deletes.
   */
  private static Logger log = Logger
      .getLogger(PigeonRemoteService.class.getName());

  /**
   * Reads the database user, password and workspace path from Context, so Context must be
   * configured before this service is constructed.
   */
  public PigeonRemoteService() {
    String dbUser = Context.getDBUser();
    String dbPass = Context.getWorkspaceDBPass();
    String dbPath = Context.getWorkspace();

    // The factory holds these three values for the life of the service; later changes to Context
    // are not seen.
    factory = new DAOFactory(dbUser, dbPass, dbPath);
  }

  /**
   * Runs an arbitrary SQL text on a fresh connection and returns Statement.execute's flag: true
   * when the first result is a ResultSet, false when it is an update count or there is no result.
   */
  @Override
  public boolean execNativeSQL(String statment) throws RemoteException {
    Connection conn = null;
    try {
      conn = factory.getConnection();
      Statement stat = conn.createStatement();

      // The return happens before the finally block, so the connection is closed only after
      // execute has completed.
      return stat.execute(statment);
    } catch (SQLException e) {
      e.printStackTrace();
      throw new RemoteException(e.toString());
    } finally {
      // conn stays null if getConnection itself failed; this check stops close from throwing a
      // NullPointerException in that case. An error while closing is printed and does not replace
      // the result.
      if (conn != null) {
        try {conn.close();} catch (SQLException e) {e.printStackTrace();}
      }
    }
  }

  /**
   * Returns every Member row through DAO.findAll.
   */
  @Override
  public List<Member> getMembers() throws RemoteException {
    // The empty placeholder is never returned: either findAll replaces it or the catch block
    // throws.
    List<Member> members = Collections.emptyList();

    try {
      DAO<Member> dao = factory.getDAO();
      members = dao.findAll(Member.class);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return members;
  }

  /**
   * Persists a member with DAO.save; whether it inserts or updates is decided inside the DAO.
   */
  @Override
  public void saveMember(Member newMember) throws RemoteException {

    try {
      DAO<Member> dao = factory.getDAO();
      dao.save(Member.class, newMember);
      // The log line is reached only if save returned without throwing.
      log.fine("member " + newMember.getName() + " created.");

    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }
  }

  /**
   * Deletes the given member through the DAO. Any failure surfaces as a RemoteException holding
   * only the SQL message.
   */
  @Override
  public void removeMember(Member member) throws RemoteException {
    
    try{
      DAO<Member> dao = factory.getDAO();
      dao.delete(member);
    }catch (SQLException e){
      throw new RemoteException(e.getMessage());
    }
    
  }
  
  /**
   * Returns all races; the new ArrayList is only a placeholder that findAll overwrites.
   */
  @Override
  public List<Race> getRaces() throws RemoteException {
    List<Race> races = new ArrayList<Race>();

    try {
      DAO<Race> dao = factory.getDAO();
      races = dao.findAll(Race.class);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return races;
  }

  /**
   * Saves a race under the Race entity mapping.
   */
  @Override
  public void saveRace(Race race) throws RemoteException {

    try {
      DAO<Race> dao = factory.getDAO();
      dao.save(Race.class, race);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }
  }

  /**
   * Deletes a race without touching its race items or racing pigeons in this code.
   */
  @Override
  public void removeRace(Race race) throws RemoteException {
    try {
      DAO<Race> dao = factory.getDAO();
      dao.delete(race);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }
  }


  /**
   * Lists fee records for every member, unfiltered.
   */
  @Override
  public List<MemberFee> getAllMemberFees() throws RemoteException {
    List<MemberFee> mfs =  Collections.emptyList();
    
    try{
      DAO<MemberFee> dao = factory.getDAO();
      mfs = dao.findAll(MemberFee.class);
    }catch (SQLException e){
      throw new RemoteException(e.getMessage());
    }
    
    return mfs;
  }
  
  /**
   * Filters treadles on the memberId property; a memberId with no rows gives whatever empty list
   * the DAO returns.
   */
  @Override
  public List<Treadle> getMemberTreadles(String memberId) throws RemoteException {
    List<Treadle> treadles = Collections.emptyList();

    try {
      DAO<Treadle> dao = factory.getDAO();
      treadles = dao.findByProperty(Treadle.class, "memberId", memberId);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return treadles;
  }
  
  /**
   * Same single-property filter as the treadle lookup, applied to MemberFee.
   */
  @Override
  public List<MemberFee> getMemberFees(String memberId) throws RemoteException {
    List<MemberFee> mfs = Collections.emptyList();

    try {
      DAO<MemberFee> dao = factory.getDAO();
      mfs = dao.findByProperty(MemberFee.class, "memberId", memberId);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return mfs;
  }

  @Override
  public void saveMemberFee(MemberFee memberFee) throws RemoteException {
    try {
      DAO<MemberFee> dao = factory.getDAO();
      dao.save(MemberFee.class, memberFee);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }
  }

  @Override
  public void removeMemberFee(MemberFee memberFee) throws RemoteException {
    try {
      DAO<MemberFee> dao = factory.getDAO();
      dao.delete(memberFee);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }
  }

  /**
   * Saves one RaceItem under its own entity mapping.
   */
  @Override
  public void saveRaceItem(RaceItem item) throws RemoteException {
    try {
      DAO<RaceItem> dao = factory.getDAO();
      dao.save(RaceItem.class, item);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }
  }

  @Override
  public void removeRaceItem(RaceItem raceItem) throws RemoteException {
    try {
      DAO<RaceItem> dao = factory.getDAO();
      dao.delete(raceItem);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

  }

  /**
   * Returns every race item across all races; the overload below filters on raceId.
   */
  @Override
  public List<RaceItem> getRaceItems() throws RemoteException {
    List<RaceItem> ri = Collections.emptyList();
    try{
      DAO<RaceItem> dao = factory.getDAO();
      ri = dao.findAll(RaceItem.class);
    }catch (SQLException e){
      throw new RemoteException(e.getMessage());
    }
    
    return ri;
  }

  /**
   * Restricts race items to one race by matching the raceId property.
   */
  @Override
  public List<RaceItem> getRaceItems(String raceId) throws RemoteException {
    List<RaceItem> ri = Collections.emptyList();
    
    try{
      DAO<RaceItem> dao = factory.getDAO();
      ri = dao.findByProperty(RaceItem.class, "raceId", raceId);
    }catch (SQLException e){
      throw new RemoteException(e.getMessage());
    }
    
    return ri;
  }

  @Override
  public void savePigeon(Pigeon pigeon) throws RemoteException {
    try {
      DAO<Pigeon> dao = factory.getDAO();
      dao.save(Pigeon.class, pigeon);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }
  }

  /**
   * Returns the first pigeon whose ringNumber matches, or null. If several rows share a ring
   * number, which one comes first is decided by the DAO's result order.
   */
  @Override
  public Pigeon getPigeonByRingNumber(String ringNumber) throws RemoteException {
    List<Pigeon> p = Collections.emptyList();

    try {
      DAO<Pigeon> dao = factory.getDAO();
      p = dao.findByProperty(Pigeon.class, "ringNumber", ringNumber);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    // The size check avoids an IndexOutOfBoundsException on an empty result.
    if (p.size() > 0)
      return p.get(0);

    return null;
  }

  /**
   * Lists all pigeons registered to the given member id.
   */
  @Override
  public List<Pigeon> getMemberPigeons(String memberId) throws RemoteException {
    List<Pigeon> ps = new ArrayList<Pigeon>();

    try {
      DAO<Pigeon> dao = factory.getDAO();
      ps = dao.findByProperty(Pigeon.class, "memberId", memberId);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return ps;
  }

  /**
   * Returns every pigeon with this race ring number as a list, unlike getPigeonByRingNumber, which
   * keeps only the first.
   */
  @Override
  public List<Pigeon> getPigeonByRaceRingNumber(String raceRingNumber)
      throws RemoteException {
    List<Pigeon> ps = new ArrayList<Pigeon>();
    try {
      DAO<Pigeon> dao = factory.getDAO();
      ps = dao.findByProperty(Pigeon.class, "raceRingNumber", raceRingNumber);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }
    return ps;
  }

  @Override
  public List<Pigeon> getAllPigeons() throws RemoteException {
    List<Pigeon> ps = new ArrayList<Pigeon>();
    try {
      DAO<Pigeon> dao = factory.getDAO();
      ps = dao.findAll(Pigeon.class);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }
    return ps;
  }

  /**
   * Looks a pigeon up by primary key; the result is whatever findByPrimaryKey returns, so a
   * missing id yields that method's value unchanged.
   */
  @Override
  public Pigeon getPigeon(String pigeonId) throws RemoteException {
    Pigeon p = null;
    try {
      DAO<Pigeon> dao = factory.getDAO();
      p = dao.findByPrimaryKey(Pigeon.class, pigeonId);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }
    return p;
  }

  @Override
  public void removePigeon(Pigeon pigeon) throws RemoteException {
    try {
      DAO<Pigeon> dao = factory.getDAO();
      dao.delete(pigeon);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }
  }

  /**
   * Returns all users. testConnection also calls it as a reachability probe.
   */
  @Override
  public List<User> getUsers() throws RemoteException {
    List<User> us = new ArrayList<User>();

    try {
      DAO<User> dao = factory.getDAO();
      us = dao.findAll(User.class);
    } catch (SQLException e) {
      // Only this lookup prints the stack trace before rethrowing; the other DAO methods rethrow
      // silently.
      e.printStackTrace();

      throw new RemoteException(e.getMessage());
    }

    return us;
  }

  /**
   * Selects users whose role property equals Role.REFEREE.
   */
  @Override
  public List<User> getRefrees() throws RemoteException {
    List<User> us = new ArrayList<User>();

    try {
      DAO<User> dao = factory.getDAO();
      us = dao.findByProperty(User.class, "role", Role.REFEREE);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return us;
  }

  /**
   * Checks credentials against the first user found with this userName only; any later users
   * sharing the name are not tried, unlike getUser.
   */
  @Override
  public boolean login(String userName, String password) throws RemoteException {
    Boolean is = false;

    try {
      DAO<User> dao = factory.getDAO();
      List<User> usrs = dao.findByProperty(User.class, "userName", userName);
      // Without a matching user the result stays false, so an unknown name and a wrong password
      // give the same answer.
      if (!usrs.isEmpty()) {
        User usr = usrs.get(0);
        is = usr.getPassword().equals(password);
      }
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return is;
  }

  @Override
  public void saveUser(User newUser) throws RemoteException {
    try {
      DAO<User> dao = factory.getDAO();
      dao.save(User.class, newUser);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }
  }

  @Override
  public void deleteUser(User user) throws RemoteException {
    try {
      DAO<User> dao = factory.getDAO();
      dao.delete(user);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }
  }

  /**
   * Returns the first user with this name whose stored password equals the given one, or null when
   * none match.
   */
  @Override
  public User getUser(String username, String password) throws RemoteException {

    try {
      DAO<User> dao = factory.getDAO();
      List<User> us = dao.findByProperty(User.class, "userName", username);
      // Scans every user sharing the name. For example, with two rows named the same and the
      // second holding the given password, the second row is returned.
      for (User u : us) {
        if (u.getPassword().equals(password))
          return u;
      }
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return null;
  }

  /**
   * Lists racing entries that belong to one race, matched on raceId.
   */
  @Override
  public List<RacingPigeon> getRacingPigeons(String raceId)
      throws RemoteException {
    List<RacingPigeon> rr = new ArrayList<RacingPigeon>();

    try {
      DAO<RacingPigeon> dao = factory.getDAO();
      rr = dao.findByProperty(RacingPigeon.class, "raceId", raceId);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return rr;

  }

  /**
   * Counts racing entries of a race in the DAO, without loading them into memory.
   */
  @Override
  public long countRacingPigeons(String raceId) throws RemoteException {
    long count = 0;
    try {
      DAO<RacingPigeon> dao = factory.getDAO();
      count = dao.countByProperty(RacingPigeon.class, "raceId", raceId);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return count;

  }

  /**
   * Counts Score rows for a race number, so the total reflects results recorded for the race
   * rather than RacingPigeon entries.
   */
  @Override
  public long countTotalPigeonsOfRace(String raceNumber) throws RemoteException {
    long count = 0;
    try {
      DAO<Score> dao = factory.getDAO();
      count = dao.countByProperty(Score.class, "raceNumber", raceNumber);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return count;
  }

  /**
   * Counts scores of a race that have no home time; an unhomed score is marked by a homeTime equal
   * to the epoch instant.
   */
  @Override
  public long countTotalUnhomedPigeonsOfRace(String raceNumber)
      throws RemoteException {
    long count = 0;

    try {
      DAO<Score> dao = factory.getDAO();
      Map<String, Object> props = new HashMap<String, Object>();
      
      props.put("raceNumber", raceNumber);
      // A Calendar set to millisecond 0 is the sentinel the query matches; both properties must
      // match for a row to be counted.
      Calendar zero = Calendar.getInstance();
      zero.setTimeInMillis(0);
      props.put("homeTime", zero);

      // For example, a race with 40 scores where 25 have a real homeTime yields 15 here.
      count = dao.countByProperties(Score.class, props);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return count;
  }

  /**
   * Counts one owner's entries within one race; raceId and ownerId must both match.
   */
  @Override
  public long countTotalCollectedPigeonsOfOwner(String raceId, String ownerId)
      throws RemoteException {

    long count = 0;
    try {
      DAO<RacingPigeon> dao = factory.getDAO();
      Map<String, Object> props = new HashMap<String, Object>();
      props.put("raceId", raceId);
      props.put("ownerId", ownerId);
      count = dao.countByProperties(RacingPigeon.class, props);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return count;
  }

  /**
   * Counts distinct owners entered in a race using plain JDBC on the t_racingpigeon table.
   */
  @Override
  public int countRaceParticipants(String raceId) throws RemoteException {
    int count = 0;

    Connection conn = null;

    try {
      conn = factory.getConnection();
      // distinct returns one row per owner_id, so counting rows counts owners. For example, rows
      // for owners A, A and B yield two rows and a count of 2.
      PreparedStatement stat = conn
          .prepareStatement("select distinct (owner_id) from t_racingpigeon"
              + " where race_id = ?");
      stat.setString(1, raceId);
      ResultSet result = stat.executeQuery();

      // Rows are counted on the client because the query selects ids, not a COUNT.
      while (result.next())
        count++;
    } catch (SQLException e) {
      // A query failure is printed and not rethrown, so the method then returns the count reached
      // so far.
      e.printStackTrace();
    } finally {
      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException e) {
          // A failure while closing is rethrown as a RemoteException with no message.
          throw new RemoteException();
        }
      }
    }

    return count;
  }

  /**
   * Deletes one racing entry, then logs its race and ring numbers.
   */
  @Override
  public void removeRacingPigeon(RacingPigeon racingPigeon)
      throws RemoteException {
    try {
      DAO<RacingPigeon> dao = factory.getDAO();
      dao.delete(racingPigeon);
      // The entry's getters are read after the delete, so the object passed in must still hold
      // those values.
      log.fine("racing pigeon: raceNumber:" + racingPigeon.getRaceNumber() + " ringNumber:" + racingPigeon.getRingNumber() + "deleted." );
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }
  }

  /**
   * Saves a racing entry; whether it inserts or updates is left to the DAO.
   */
  @Override
  public void saveRacingPigeon(RacingPigeon racingPigeon)
      throws RemoteException {
    try {
      DAO<RacingPigeon> dao = factory.getDAO();
      dao.save(RacingPigeon.class, racingPigeon);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }
  }

  /**
   * Reports whether any RFIDCard already has this highTag: true for one or more matches, false for
   * none.
   */
  @Override
  public boolean checkDuplicatonAssembly(String highTag)
      throws RemoteException {
    int length = 0;

    try {
      DAO<RFIDCard> dao = factory.getDAO();
      // The full list is loaded only to read its size.
      length = dao.findByProperty(RFIDCard.class, "highTag", highTag).size();
      if (length > 0)
        return true;
      else
        return false;
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }
  }

  /**
   * Returns the first race whose number property matches raceNo, or null.
   */
  @Override
  public Race getRaceByRaceNumber(String raceNo) throws RemoteException {
    Race r = null;
    try {
      DAO<Race> dao = factory.getDAO();
      List<Race> rs = dao.findByProperty(Race.class, "number", raceNo);
      if (rs.size() > 0)
        r = rs.get(0);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return r;
  }

  /**
   * Finds the racing entry of a race that carries this raceRingNumber and returns the first match
   * or null.
   */
  @Override
  public RacingPigeon getRacingPigeonByElecRingNo(String raceId,
      String raceRingNumber) throws RemoteException {
    List<RacingPigeon> rp = new ArrayList<RacingPigeon>();
    try {
      DAO<RacingPigeon> dao = factory.getDAO();
      Map<String, Object> props = new HashMap<String, Object>();
      props.put("raceId", raceId);
      props.put("raceRingNumber", raceRingNumber);

      rp = dao.findByProperties(RacingPigeon.class, props);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }
    // Unlike its sibling lookups, this one also checks for a null list before taking the first
    // element.
    return (rp == null || rp.size() == 0) ? null : rp.get(0);
  }

  /**
   * Same pattern as the electronic-ring lookup, but matched on the ordinary ringNumber within a
   * race.
   */
  @Override
  public RacingPigeon getRacingPigeonByRingNumber(String raceId,
      String ringNumber) throws RemoteException {
    List<RacingPigeon> rp = new ArrayList<RacingPigeon>();
    try {
      DAO<RacingPigeon> dao = factory.getDAO();
      Map<String, Object> props = new HashMap<String, Object>();
      props.put("raceId", raceId);
      props.put("ringNumber", ringNumber);
      rp = dao.findByProperties(RacingPigeon.class, props);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return rp.size() > 0 ? rp.get(0) : null;
  }

  /**
   * Returns true only when getUsers completes. A database failure propagates as a RemoteException
   * instead of returning false.
   */
  @Override
  public boolean testConnection() throws RemoteException {
    getUsers();
    return true;
  }

  /**
   * Returns all racing entries across every race.
   */
  @Override
  public List<RacingPigeon> getAllRacingPigeons() throws RemoteException {
    List<RacingPigeon> racingPigeon = new ArrayList<RacingPigeon>();
    try {
      DAO<RacingPigeon> dao = factory.getDAO();
      racingPigeon = dao.findAll(RacingPigeon.class);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }
    return racingPigeon;
  }

  /**
   * Matches on four properties at once: race number, ring number, raceRingId and race code. A row
   * must match all four.
   */
  @Override
  public List<RacingPigeon> getRacingPigeons(String raceNo, String ringNo,
      String raceRingNo, String raceCode) throws RemoteException {
    List<RacingPigeon> rp = new ArrayList<RacingPigeon>();
    try {
      DAO<RacingPigeon> dao = factory.getDAO();
      Map<String, Object> props = new HashMap<String, Object>();
      props.put("raceNumber", raceNo);
      props.put("ringNumber", ringNo);
      // The key here is raceRingId, while other RacingPigeon lookups in this class use
      // raceRingNumber.
      props.put("raceRingId", raceRingNo);
      props.put("raceCode", raceCode);

      rp = dao.findByProperties(RacingPigeon.class, props);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return rp;
  }
  
  /**
   * Returns racing entries whose pending flag is true, with a Boolean as the property value.
   */
  @Override
  public List<RacingPigeon> getPendingHomedPigeons() throws RemoteException{
    List<RacingPigeon> rp = new ArrayList<RacingPigeon>();
    try {
      DAO<RacingPigeon> dao = factory.getDAO();
      rp = dao.findByProperty(RacingPigeon.class, "pending", true);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return rp;
  }

  /**
   * Lists a member's racing entries across all races, matched on ownerNumber.
   */
  @Override
  public List<RacingPigeon> getRacingPigeonsOfMember(String memberNo)
      throws RemoteException {
    List<RacingPigeon> rp = new ArrayList<RacingPigeon>();
    try {
      DAO<RacingPigeon> dao = factory.getDAO();
      rp = dao.findByProperty(RacingPigeon.class, "ownerNumber", memberNo);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return rp;
  }

  /**
   * Narrows the member's entries to one race by adding raceNumber to the property map.
   */
  @Override
  public List<RacingPigeon> getRacingPigeonsOfMember(String ownerNumber,
      String raceNumber) throws RemoteException {
    List<RacingPigeon> rp = new ArrayList<RacingPigeon>();
    try {
      DAO<RacingPigeon> dao = factory.getDAO();
      Map<String, Object> props = new HashMap<String, Object>();
      props.put("ownerNumber", ownerNumber);
      props.put("raceNumber", raceNumber);

      rp = dao.findByProperties(RacingPigeon.class, props);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return rp;
  }

  /**
   * Looks up an entry by race number, not race id, together with the electronic ring number;
   * returns the first match or null.
   */
  @Override
  public RacingPigeon getRacingPigeonByRaceNoAndRaceRingNumber(String raceNo,
      String elecRingNo) throws RemoteException {
    List<RacingPigeon> rp = new ArrayList<RacingPigeon>();
    try {
      DAO<RacingPigeon> dao = factory.getDAO();
      Map<String, Object> props = new HashMap<String, Object>();
      props.put("raceNumber", raceNo);
      props.put("raceRingNumber", elecRingNo);

      rp = dao.findByProperties(RacingPigeon.class, props);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    if (rp.size() > 0)
      return rp.get(0);

    return null;
  }

  /**
   * Saves a home message and logs its encryptMessage text once the save succeeds.
   */
  @Override
  public void saveHomeMessage(HomeMessage msg) throws RemoteException {
    try {
      DAO<HomeMessage> dao = factory.getDAO();
      dao.save(HomeMessage.class, msg);
      log.fine("home message " + msg.getEncryptMessage() + " created.");
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }
  }
  
  /**
   * Deletes a home message, logging the same encryptMessage text after the delete returns.
   */
  @Override
  public void removeHomeMessage(HomeMessage hmsg) throws RemoteException{
    try{
      DAO<HomeMessage> dao = factory.getDAO();
      dao.delete(hmsg);
      log.fine("home message " + hmsg.getEncryptMessage() + " deleted.");
    }catch (SQLException e){
      throw new RemoteException(e.getMessage());
    }
  }


  /**
   * Selects home messages whose receiveDate equals today's date as a six-character text of
   * two-digit year, month and day.
   */
  @Override
  public List<HomeMessage> getHomeMessageOfToday() throws RemoteException {
    List<HomeMessage> msgs = new ArrayList<HomeMessage>();
    try {
      DAO<HomeMessage> dao = factory.getDAO();
      // The date comes from the server's default time zone and clock, so "today" is the service
      // host's day.
      String today = new SimpleDateFormat("yyMMdd").format(new Date());
      msgs = dao.findByProperty(HomeMessage.class, "receiveDate", today);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return msgs;
  }

  /**
   * Messages with the literal raceNumber "unknown" are treated as pending, meaning they are not
   * yet tied to a race.
   */
  @Override
  public List<HomeMessage> getPendingIVRHomeMessages() throws RemoteException {
    List<HomeMessage> msgs = new ArrayList<HomeMessage>();
    try {
      DAO<HomeMessage> dao = factory.getDAO();

      Map<String, Object> props = new HashMap<String, Object>();
      props.put("raceNumber", "unknown");

      msgs = dao.findByProperties(HomeMessage.class, props);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return msgs;

  }

  /**
   * Matches messages on four properties. The homeKey argument is compared with the raceCode
   * property, and ringNo with raceRingId.
   */
  @Override
  public List<HomeMessage> getHomeMessage(String raceNo, String ringNo,
      String homeKey, String source) throws RemoteException {
    List<HomeMessage> msgs = new ArrayList<HomeMessage>();
    try {
      DAO<HomeMessage> dao = factory.getDAO();

      Map<String, Object> props = new HashMap<String, Object>();
      props.put("raceNumber", raceNo);
      props.put("raceRingId", ringNo);
      props.put("raceCode", homeKey);
      props.put("source", source);

      msgs = dao.findByProperties(HomeMessage.class, props);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return msgs;
  }

  /**
   * Matches the homing record text exactly against the stored encryptMessage property.
   */
  @Override
  public List<HomeMessage> getHomeMessageByHomingRecord(String homingRecord)
      throws RemoteException {
    List<HomeMessage> msgs = new ArrayList<HomeMessage>();
    try {
      DAO<HomeMessage> dao = factory.getDAO();
      msgs = dao.findByProperty(HomeMessage.class, "encryptMessage",
          homingRecord);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }
    return msgs;
  }

  /**
   * Finds messages for a race and chip ring number, with the ring compared to the raceRingId
   * property.
   */
  @Override
  public List<HomeMessage> getHomeMessage(String raceNumber,
      String chipRingNumber) throws RemoteException {
    List<HomeMessage> msgs = new ArrayList<HomeMessage>();

    try {
      DAO<HomeMessage> dao = factory.getDAO();
      Map<String, Object> props = new HashMap<String, Object>();
      props.put("raceNumber", raceNumber);
      props.put("raceRingId", chipRingNumber);

      msgs = dao.findByProperties(HomeMessage.class, props);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return msgs;
  }

  /**
   * Matches on loftNo and raceRingId together; both must be equal for a row to be returned.
   */
  @Override
  public List<HomeMessage> getHomeMessageByLoftNoAndRingNo(String loftNo,
      String ringNo) throws RemoteException {
    List<HomeMessage> msgs = new ArrayList<HomeMessage>();
    try {
      DAO<HomeMessage> dao = factory.getDAO();
      Map<String, Object> props = new HashMap<String, Object>();
      props.put("loftNo", loftNo);
      props.put("raceRingId", ringNo);

      msgs = dao.findByProperties(HomeMessage.class, props);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return msgs;
  }

  /**
   * Returns messages whose accepted flag is false, passing the DAO result straight through.
   */
  @Override
  public List<HomeMessage> getUnacceptedHomeMessage() throws RemoteException {
    try {
      DAO<HomeMessage> dao = factory.getDAO();
      List<HomeMessage> msg = dao.findByProperty(HomeMessage.class, "accepted",
          false);
      return msg;
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }
  }

  /**
   * synchronized serializes this save with the other synchronized score methods on this instance,
   * so they do not interleave through this service.
   */
  @Override
  synchronized public void saveGameResult(Score result) throws RemoteException {
    try {
      DAO<Score> dao = factory.getDAO();
      
      dao.save(Score.class, result);
      log.fine("game result:  " + result.getRaceNumber() + " ==> " +result.getRingNumber() + " created or update.");
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }
  }

  /**
   * Lists every score of a race, homed or not, under the instance lock.
   */
  @Override
  synchronized public List<Score> getGameResultByRaceNumber(String raceNumber)
      throws RemoteException {
    List<Score> gameResults = new ArrayList<Score>();

    try {
      DAO<Score> dao = factory.getDAO();
      gameResults = dao.findByProperty(Score.class, "raceNumber", raceNumber);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return gameResults;
  }
  
  /**
   * Loads all scores of the race, then removes those for which isHomed is false.
   */
  @Override
  synchronized public List<Score> getHomedGameResultByRaceNumber(String raceNumber) throws RemoteException{
    List<Score> gameResults = new ArrayList<Score>();

    try {
      DAO<Score> dao = factory.getDAO();
      
      Map<String, Object> props = new HashMap<String, Object>();
      props.put("raceNumber", raceNumber);
      
      gameResults = dao.findByProperties(Score.class, props);
      // removeIf changes the list in place, so it needs findByProperties to return a modifiable
      // list. For example, 10 scores with 7 homed return 7.
      gameResults.removeIf(s -> !s.isHomed());
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return gameResults;
  }

  /**
   * Returns the first score matching both race and ring number, or null.
   */
  @Override
  synchronized public Score getGameResultByRingNumber(String raceNumber, String ringNumber)
      throws RemoteException {
    Score gameResult = null;
    try {
      DAO<Score> dao = factory.getDAO();
      Map<String, Object> props = new HashMap<String, Object>();
      props.put("raceNumber", raceNumber);
      props.put("ringNumber", ringNumber);
      
      List<Score> gameResults = dao.findByProperties(Score.class, props);
      if (gameResults.size() > 0)
        gameResult = gameResults.get(0);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return gameResult;
  }

  /**
   * Looks up a score by chip ring number and assemblyTimeKey; it is not synchronized, unlike most
   * score methods here.
   */
  @Override
  public Score getGameResultByChipringAndRacekey(String ringRFID,
      String raceKey) throws RemoteException {
    Score gameResult = null;
    try {
      DAO<Score> dao = factory.getDAO();
      Map<String, Object> props = new HashMap<String, Object>();
      props.put("chipRingNumber", ringRFID);
      props.put("assemblyTimeKey", raceKey);
      List<Score> gameResults = dao.findByProperties(Score.class, props);
      if (gameResults.size() > 0)
        gameResult = gameResults.get(0);
      
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }
    return gameResult;
  }

  /**
   * Lists all scores of one member number across races.
   */
  @Override
  synchronized public List<Score> getGameResultByMemberNumber(String memberNumber)
      throws RemoteException {
    List<Score> gameResults = new ArrayList<Score>();
    
    try {
      DAO<Score> dao = factory.getDAO();
      gameResults = dao.findByProperty(Score.class, "memberNumber", memberNumber);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return gameResults;
  }
  
  /**
   * All three properties must match; the third argument is compared against chipRingNumber.
   */
  @Override
  synchronized public List<Score> getGameResult(
      String raceNumber, String ringNumber, String raceRingNumber) throws RemoteException {
    List<Score> gameResults = new ArrayList<Score>();
    try {
      DAO<Score> dao = factory.getDAO();
      Map<String, Object> props = new HashMap<String, Object>();
      props.put("raceNumber", raceNumber);
      props.put("ringNumber", ringNumber);
      props.put("chipRingNumber", raceRingNumber);// RFID chip ring ( high tag)

      gameResults = dao.findByProperties(Score.class, props);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return gameResults;
  }

  /**
   * Two-property variant: race number plus chip ring, returning every match as a list.
   */
  @Override
  synchronized public List<Score> getGameResult(String raceNumber, String ringRFID)
      throws RemoteException {
    List<Score> gameResults = new ArrayList<Score>();
    
    try {
      DAO<Score> dao = factory.getDAO();
      
      Map<String, Object> props = new HashMap<String, Object>();
      props.put("raceNumber", raceNumber);
      props.put("chipRingNumber", ringRFID);
      
      gameResults = dao.findByProperties(Score.class, props);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return gameResults;
  }
  
  /**
   * The loftNo argument is matched against the memberNumber property of Score, together with
   * ringNumber.
   */
  @Override
  synchronized public List<Score> getGameResultByLoftNoAndRingNo(String loftNo, String ringNo) throws RemoteException{
    List<Score> gameResults = new ArrayList<Score>();
    
    try {
      DAO<Score> dao = factory.getDAO();
      
      Map<String, Object> props = new HashMap<String, Object>();
      props.put("memberNumber", loftNo);
      props.put("ringNumber", ringNo);
      
      gameResults = dao.findByProperties(Score.class, props);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }

    return gameResults;
  }

  /**
   * Returns scores of a race whose published flag is still false.
   */
  @Override
  synchronized public List<Score> getUnpublishedGameResultByRaceNumber(String raceNumber)
      throws RemoteException {
    List<Score> gameResults = new ArrayList<Score>();

    try {
      DAO<Score> dao = factory.getDAO();

      Map<String, Object> props = new HashMap<String, Object>();
      props.put("raceNumber", raceNumber);
      props.put("published", false);

      gameResults = dao.findByProperties(Score.class, props);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }
    return gameResults;
  }

  /**
   * Loads every score in the table under the instance lock.
   */
  @Override
  synchronized public List<Score> getAllGameResults() throws RemoteException {
    List<Score> gameResults = new ArrayList<Score>();

    try {
      DAO<Score> dao = factory.getDAO();
      gameResults = dao.findAll(Score.class);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }
    return gameResults;
  }

  /**
   * The argument is matched against the collectingId property.
   */
  @Override
  synchronized public List<Score> getScoreByCollectionId(String collectionId)
      throws RemoteException {
    List<Score> gameResults = new ArrayList<Score>();

    try {
      DAO<Score> dao = factory.getDAO();
      gameResults = dao.findByProperty(Score.class, "collectingId",
          collectionId);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }
    return gameResults;
  }

  /**
   * Saves a treadle and logs its index and member id.
   */
  @Override
  public void saveTreadle(Treadle treadle) throws RemoteException {
    try{
      DAO<Treadle> dao = factory.getDAO();
      dao.save(Treadle.class, treadle);
      log.fine("treadle " + treadle.getIndex() + " of member " + treadle.getMemberId() + " saved or updated.");
    }catch (SQLException e){
      throw new RemoteException(e.getMessage());
    }
    
  }

  /**
   * Deletes a treadle and logs it. The odd parameter name is used as is.
   */
  @Override
  public void removeTreadle(Treadle trealde) throws RemoteException {
    try{
      DAO<Treadle> dao = factory.getDAO();
      dao.delete(trealde);
      log.fine("trealde " + trealde.getIndex() + " of member " + trealde.getMemberId() + "deleted");
    }catch (SQLException e){
      throw new RemoteException(e.getMessage());
    }
    
  }

  /**
   * Deletes a score under the same lock as the other synchronized score methods.
   */
  @Override
  synchronized public void removeGameResult(Score result) throws RemoteException {
    try{
      DAO<Score> dao = factory.getDAO();
      dao.delete(result);
    }catch (SQLException e){
      throw new RemoteException(e.getMessage());
    }
  }

  /**
   * Fetches a score by primary key, returning findByPrimaryKey's result unchanged.
   */
  @Override
  synchronized public Score getGameResult(String gameResultId) throws RemoteException {
    Score gr = null;
    
    try{
      DAO<Score> dao = factory.getDAO();
      gr = dao.findByPrimaryKey(Score.class, gameResultId);
    }catch (SQLException e){
      throw new RemoteException(e.getMessage());
    }
    
    return gr;
  }

  /**
   * Returns the first score matching chip ring and race number, or null. It is not synchronized.
   */
  @Override
  public Score getGameResultByChipring(String ringRFID, String raceNumber)
      throws RemoteException {
    try{
      DAO<Score> dao = factory.getDAO();
      Map<String, Object> props = new HashMap<String, Object>();
      
      props.put("chipRingNumber", ringRFID);
      props.put("raceNumber", raceNumber);
      List<Score> results = dao.findByProperties(Score.class, props);
      if(results.size() > 0)
        return results.get(0);
      else 
        return null;
      
    }catch (SQLException e){
      throw new RemoteException(e.getMessage());
    }
  }

  /**
   * Looks a home message up by primary key.
   */
  @Override
  public HomeMessage getHomeMessage(String homeMessageId)
      throws RemoteException {
    HomeMessage hmsg = null;
    try{
      DAO<HomeMessage> dao = factory.getDAO();
      hmsg = dao.findByPrimaryKey(HomeMessage.class, homeMessageId);
    }catch (SQLException e){
      throw new RemoteException(e.getMessage());
    }
    
    return hmsg;
  }

  /**
   * Looks a member fee up by primary key.
   */
  @Override
  public MemberFee getMemberFee(String id) throws RemoteException {
    MemberFee fee = null;
    try{
      DAO<MemberFee> dao = factory.getDAO();
      fee = dao.findByPrimaryKey(MemberFee.class, id);
    }catch (SQLException e){
      throw new RemoteException(e.getMessage());
    }
    
    return fee;
  }

  /**
   * Looks a racing entry up by primary key.
   */
  @Override
  public RacingPigeon getRacingPigeon(String id) throws RemoteException {
    RacingPigeon rp = null;
    try{
      DAO<RacingPigeon> dao = factory.getDAO();
      rp = dao.findByPrimaryKey(RacingPigeon.class, id);
    }catch (SQLException e){
      throw new RemoteException(e.getMessage());
    }
    return rp;
  }

  /**
   * Finds pigeons whose lock property equals the given race number.
   */
  @Override
  public List<Pigeon> getPigeonByLockedRaceNumber(String raceNumber)
      throws RemoteException {
    List<Pigeon> rp = new ArrayList<Pigeon>();
    
    try{
      DAO<Pigeon> dao = factory.getDAO();
      rp = dao.findByProperty(Pigeon.class, "lock", raceNumber);
    }catch (SQLException e){
      throw new RemoteException(e.getMessage());
    }
    
    return rp;
  }
  
  /**
   * Counts the home messages stored for a race with a COUNT query on T_HOME_MESSAGE keyed by the
   * race's number.
   */
  @Override
  public int getScoreMessageCount(Race race) throws RemoteException {
    Connection conn = null;
    
    try{
      int count = 0;
      conn = factory.getConnection(); 
      
      // race must be non-null, because race.getNumber() is called before the query runs.
      PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*) AS NUM FROM T_HOME_MESSAGE WHERE RACE_NO = ?");
      stmt.setString(1, race.getNumber());
      
      ResultSet rs = stmt.executeQuery();
      
      // COUNT(*) yields one row, so the loop keeps that single value; for 12 matching messages it
      // returns 12.
      while(rs.next()){
        count = rs.getInt(1);
      }
      
      return count;
    }catch (SQLException e){
      throw new RemoteException(e.getMessage());
    }finally{
      if(conn != null){
        try{conn.close();} catch (SQLException e) {e.printStackTrace();}
      }
    }
  }

  /**
   * Returns the DAO result directly, with no placeholder list.
   */
  @Override
  public List<HomeMessage> getHomeMessagesOfRace(String raceNumber) throws RemoteException {
    try {
      DAO<HomeMessage> dao = factory.getDAO();
      return dao.findByProperty(HomeMessage.class, "raceNumber", raceNumber);
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage());
    }
  }

  /**
   * Collects the IDs of a race's home messages through plain JDBC, in the order the result set
   * returns them.
   */
  @Override
  public List<String> getScoreMessageKeys(Race race) throws RemoteException {
    
    Connection conn = null;
    List<String> keys = new ArrayList<String>();
    
    try{
      conn = factory.getConnection(); 
      
      PreparedStatement stmt = conn.prepareStatement("SELECT ID FROM T_HOME_MESSAGE WHERE RACE_NO = ?");
      stmt.setString(1, race.getNumber());
      
      ResultSet rs = stmt.executeQuery();
      
      // Each row adds one ID, so the list size equals the count that getScoreMessageCount reports
      // for the same race.
      while(rs.next()){
        String s = rs.getString(1);
        keys.add(s);
      }
      
      return keys;
    }catch (SQLException e){
      throw new RemoteException(e.getMessage());
    }finally{
      if(conn != null){
        try{conn.close();} catch (SQLException e) {e.printStackTrace();}
      }
    }
  }
}
