/*
 * Keeps an in-memory copy of members, races, race items, users, pigeons, ring records, fees and
 * racing pigeons, backed by an RMI service that getRemoteService looks up afresh on every call.
 * init fills the member, race, item, user and pigeon maps up front. The fee, ring and
 * racing-pigeon maps fill lazily, when a local filter finds nothing and the method falls back to
 * the server. Most writes call the server first and change the local map only after that call
 * returns. A second group of methods turns races, racing pigeons and game results into
 * fastjson-serialized payload objects and posts them to publishing web services reached through
 * generated service locators.
 */
package com.alrilix.pigeon.service.local;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alrilix.pigeon.ApplicationHelper;
import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.collection.publish.RaceUpdate_PortType;
import com.alrilix.pigeon.entity.GameResult;
import com.alrilix.pigeon.entity.HomeMessage;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.MemberFee;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RaceItem;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.RaceRing;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.entity.Role;
import com.alrilix.pigeon.entity.Treadle;
import com.alrilix.pigeon.entity.User;
import com.alrilix.pigeon.publish.client.RaceUpdate;
import com.alrilix.pigeon.publish.client.RaceUpdateServiceLocator;
import com.alrilix.pigeon.service.remote.IPigeonRemoteService;
import com.sun.net.ssl.internal.ssl.Provider;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.security.Security;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.rpc.ServiceException;

public class DataService implements IDataService {

	/**
	 * Orders members by comparing their number strings as text, so "10" sorts before "9" unless
	 * numbers are zero-padded; when either member is null the pair counts as equal.
	 */
	private class MemberComparator implements Comparator<Member> {
		public int compare(Member o1, Member o2) {
			if (o1 != null && o2 != null)
				return o1.getNumber().compareTo(o2.getNumber());
			return 0;
		}
	}
	// 应用中的日志记录器（jdk自带）
	private static Logger log = Logger.getLogger(DataService.class.getName());

	// 地理位置信息格式化对象
	private static final NumberFormat geo = new DecimalFormat("000.0000000000000");
	/**
	 * Table name and type sent in every RaceHeader; they are used as field defaults and set again
	 * by fillRaceHeader.
	 */
	private static final String PUBLISH_TABLE = "imfor";
	private static final String PUBLISH_TYPE = "1";

	// 比赛集合
	private Map<String, Race> races = new HashMap<String, Race>();
	
	// 会员集合
	private Map<String, Member> members = new HashMap<String, Member>();
	
	// 用户集合
	private Map<String, User> users = new HashMap<String, User>();
	
	// 鸽子集合
	private Map<String, Pigeon> pigeons = new HashMap<String, Pigeon>();
	
	// 环队环信息集合
	private Map<String, RaceRing> raceRings = new HashMap<String, RaceRing>();

	// 会员费用（该会员员缴纳的各种费用）
	private Map<String, MemberFee> fees = new HashMap<String, MemberFee>();

	// 比赛项目集合
	private Map<String, RaceItem> raceItems = new HashMap<String, RaceItem>();

	// 参赛鸽集合
	private Map<String, RacingPigeon> racingPigeons = new HashMap<String, RacingPigeon>();
	
	// 本地卡号集合
	private Set<String> cardStore = new HashSet<String>(10000);

	// 本地缓存的服务端地址
	private String rmiServerAddress;

	// 会员比较器
	private Comparator<? super Member> memberComparator = new MemberComparator();
	
	// 服务器引用
	private static IPigeonRemoteService stub;
	
	// 构造函数，读取客户端的设置文件
	public DataService() {
		
		// The host is read once here. Every later getRemoteService call builds its RMI URL from
		// this cached value, so a changed setting takes effect only in a new instance.
		rmiServerAddress = Config.getInstance().getLastHostAddress();
	}
	
	// 数据服务的初始化
	public void init() throws DataAccessException {
		try {
			// Only these five maps are cleared and reloaded. The fee, ring and racing-pigeon maps
			// keep whatever they held, and the card store is untouched.
			members.clear();
			races.clear();
			raceItems.clear();
			users.clear();
			pigeons.clear();
			
			// One stub serves every load below. If any call throws, the maps already filled stay
			// filled and the cause is wrapped in DataAccessException.
			IPigeonRemoteService remote = getRemoteService();
			
			// 载入会员信息
			List<Member> allMember = remote.getMembers();
			for (Member m : allMember) {
				// Keys are server ids, so if an id repeats in the list the later entry replaces
				// the earlier one.
				members.put(m.getId(), m);
			}
			
			// 载入比赛信息
			List<Race> allRace = remote.getRaces();
			for (Race r : allRace) {
				races.put(r.getId(), r);
			}
			
			// 载入比赛项目信息
			List<RaceItem> allRaceItems = remote.getRaceItems();
			for(RaceItem it:allRaceItems){
				raceItems.put(it.getId(), it);
			}
			
			// 载入用户信息
			List<User> allUsers = remote.getUsers();
			for(User u:allUsers){
				users.put(u.getId(), u);
			}
			
			// 载入鸽子信息
			List<Pigeon> allPigeons = remote.getAllPigeons();
			for(Pigeon pigeon:allPigeons){
				pigeons.put(pigeon.getId(),pigeon);
			}
			
			remote.getRaceRing("");
			remote.getGameResult("");
			remote.getHomeMessage("");
			remote.getMemberFee("");
			remote.getRacingPigeon("");

		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}
	
	// 得到系统中所有会员
	@Override
	public List<Member> getAllMembers() {
		// The map values are copied into a new list, so callers can sort or change it without
		// touching the cache; the order comes from memberComparator.
		List<Member> list = new ArrayList<Member>();
		for (Member member : members.values()) {
			list.add(member);
		}
		Collections.sort(list, memberComparator);
		return list;
	}

	// 获得所有的比赛
	@Override
	public List<Race> getAllRaces() {
		// The list follows HashMap iteration order, which is not insertion order.
		List<Race> list = new ArrayList<Race>();
		for (Race race : races.values()) {
			list.add(race);
		}
		return list;
	}
	
	@Override
	public List<Race> getPlanningRaces(){
		List<Race> result = new ArrayList<Race>();
		for(Race race:races.values()){
			// Each cached race needs a non-null phase because equals is called on it; the same
			// holds for the three phase filters below.
			if(race.getPhase().equals(RacePhase.PLANNING))
				result.add(race);
		}
		return result;
	}
	
	@Override
	public List<Race> getAssemblingRaces(){
		List<Race> result = new ArrayList<Race>();
		for(Race race:races.values()){
			if(race.getPhase().equals(RacePhase.ASSEMBLING))
				result.add(race);
		}
		return result;
	}

	@Override
	public List<Race> getLiveRaces(){
		List<Race> result = new ArrayList<Race>();
		for(Race race:races.values()){
			if(race.getPhase().equals(RacePhase.LIVE))
				result.add(race);
		}
		return result;
	}
	
	@Override
	public List<Race> getFinishedRaces(){
		List<Race> result = new ArrayList<Race>();
		for(Race race:races.values()) {
			if(race.getPhase().equals(RacePhase.FINISHED)) 
				result.add(race);
		}
		return result;
	}
	
	/**
	 * 保存或更新会员
	 */
	@Override
	public void saveMember(Member member) throws DataAccessException {
		try {
			// The server call runs first, so the local map gains the member only when the remote
			// save returned normally.
			getRemoteService().saveMember(member);
			members.put(member.getId(), member);

			log.info("Member " + member.getName() + "(" + member.getId() + ")"
					+ " saved!");
		} catch (Exception e) {
			throw new DataAccessException();
		}
		
	}

	@Override
	public List<Member> getLoftShareMembers(String sharedLoftNo) {
		List<Member> list = new ArrayList<Member>();
		for (Member m : members.values()) {
			// The loft name matches ignoring case, only members flagged as shared are kept, and
			// sharedLoftNo must be non-null.
			if (sharedLoftNo.equalsIgnoreCase(m.getLoftName())
					&& m.getShared()) {
				list.add(m);
			}
		}
		
		// Sorting compares loft numbers as text, so each listed member needs a non-null loft
		// number.
		Collections.sort(list, new Comparator<Member>() {
			@Override
			public int compare(Member o1, Member o2) {
				return o1.getLoftNumber().compareTo(o2.getLoftNumber());
			}
			
		});
		
		return list;
	}

	@Override
	public Member getMember(String memberId) {
		return members.get(memberId);
	}

	@Override
	public Member getMemberByNumber(String memberNo) {
		// Null or empty input returns null without scanning the members.
		if(memberNo!=null&&!"".equals(memberNo)){
			for (Member m : members.values()) {
				try {
					// Compares numerically when both sides parse as int, so "007" finds a member
					// numbered "7". If either parse fails, that member is compared by exact text
					// instead.
					if (Integer.parseInt(m.getNumber()) == Integer.parseInt(memberNo))
						return m;
				} catch (NumberFormatException e) {
					if (memberNo.equals(m.getNumber()))
						return m;
				}
			}
			return null;
		}
		return null;
	}

	@Override
	public List<MemberFee> getAllMemberFees() throws DataAccessException {
		List<MemberFee> result = new ArrayList<MemberFee>();
		for (MemberFee fee : fees.values()) {
			result.add(fee);
		}
		// A non-empty fee cache is returned as is, without asking the server. Only an empty cache
		// triggers a full remote load, and the loaded fees are kept.
		if (result.size() == 0) {
			try {
				Collection<MemberFee> fees = getRemoteService().getAllMemberFees();
				for (MemberFee fee : fees) {
					// DataService.this is needed because the local variable fees hides the field
					// of the same name here.
					DataService.this.fees.put(fee.getId(), fee);
					result.add(fee);
				}
				return result;
			} catch (Exception e) {
				log.severe(e.getMessage());
				e.printStackTrace();
				throw new DataAccessException();
			}
		} else {
			return result;
		}
	}
	
	@Override
	public void saveMemberFee(MemberFee fee) throws DataAccessException {
		try {
			getRemoteService().saveMemberFee(fee);
			fees.put(fee.getId(), fee);
			log.info("Member " + fee.getMemberId() + "(" + fee.getAmount() + ")"
					+ " saved!");
		} catch (Exception e) {
			log.severe(e.getMessage());
			throw new DataAccessException();
		}
	}

	@Override
	public List<Treadle> getMemberTreadles(String memberId) throws DataAccessException {
		List<Treadle> result = new ArrayList<Treadle>();
		try {
			// Treadles are not cached. Each call goes to the server, and the list it returns
			// replaces the empty one created above.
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
		// Reads only the local cache with no remote fallback, so a member's fees appear only after
		// getAllMemberFees or saveMemberFee has put them there.
		for (MemberFee fee : fees.values()) {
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
	
	@Override
	public void saveRace(Race race) throws DataAccessException {
		try {
			getRemoteService().saveRace(race);
			races.put(race.getId(), race);

			log.info("Race " + race.getName() + "(" + race.getId() + ")"
					+ " saved!");
		} catch (Exception e) {
			log.severe(e.getMessage());
			throw new DataAccessException(e);
		}
	}

	@Override
	public Race getRace(String raceId) {
		return races.get(raceId);
	}

	@Override
	public Race getRaceByNumber(String raceNumber) {
		for (Race race : races.values()) {
			// Matches ignoring case, unlike getRaceByRaceNumber, which uses exact equals. Each
			// cached race needs a non-null number.
			if (race.getNumber().equalsIgnoreCase(raceNumber))
				return race;
		}
		return null;
	}

	@Override
	public void saveRaceItem(final RaceItem item) throws DataAccessException {
		try {
			getRemoteService().saveRaceItem(item);
			raceItems.put(item.getId(), item);
			log.info("RaceItem " + item.getName() + " saved!");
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

	@Override
	public List<RaceItem> getRaceItems(final String raceId) throws DataAccessException {
		List<RaceItem> items = new ArrayList<RaceItem>();
		for (RaceItem item : raceItems.values()) {
			if (raceId.equals(item.getRaceId())) {
				items.add(item);
			}
		}

		// When no cached item has this raceId, the server is asked and its items are cached. A
		// race that has no items therefore goes to the server on every call.
		if (items.size() == 0) {
			try {
				Collection<RaceItem> raceItems = getRemoteService().getRaceItems(raceId);
				for (RaceItem item : raceItems) {
					// The field is named through DataService.this because the local raceItems
					// collection hides it.
					DataService.this.raceItems.put(item.getId(), item);
					items.add(item);
				}
			} catch (Exception e) {
				log.severe(e.getMessage());
				throw new DataAccessException(e);
			}
			return items;
		} else {
			return items;
		}
	}

	@Override
	public void savePigeon(Pigeon pigeon) throws DataAccessException {
		try {
			getRemoteService().savePigeon(pigeon);
			pigeons.put(pigeon.getId(), pigeon);
			log.info("Pigeon " + pigeon.getId() + " saved!");
		} catch (Exception e) {
			log.severe(e.getMessage());
			throw new DataAccessException(e.getMessage());
		}
	}

	@Override
	public Pigeon getPigeonByRingNumber(String ringNumber) throws DataAccessException {
		Pigeon pigeon = null;
		try {
			// Pigeons looked up by ring number come straight from the server and are not cached.
			pigeon = getRemoteService().getPigeonByRingNumber(ringNumber);
		} catch (Exception e) {
			log.severe(e.getMessage());
			throw new DataAccessException(e.getMessage());
		}
		return pigeon;
	}
	
	@Override
	public List<Pigeon> getPigeonByRaceRingNumber(String raceRingNumber) throws DataAccessException{
		// The empty list is replaced by the remote result; if the call fails, an exception is
		// thrown before the return.
		List<Pigeon> pigeons = Collections.emptyList();
		try {
			pigeons = getRemoteService().getPigeonByRaceRingNumber(raceRingNumber);
		} catch (Exception e) {
			log.severe(e.getMessage());
			throw new DataAccessException(e.getMessage());
		}
		return pigeons;
	}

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

	@Override
	public List<Pigeon> getMemberPigeons(String memberId) throws DataAccessException {
		List<Pigeon> result = new ArrayList<Pigeon>();
		for (Pigeon pigeon : pigeons.values()) {
			if (memberId.equals(pigeon.getMemberId())) {
				result.add(pigeon);
			}
		}
		
		// Same lazy pattern as getRaceItems: filter the cache by memberId, and only when nothing
		// matches load from the server and cache the result.
		if (result.size() == 0) {
			try {
				Collection<Pigeon> pigeons = getRemoteService().getMemberPigeons(memberId);
				for (Pigeon pigeon : pigeons) {
					DataService.this.pigeons.put(pigeon.getId(), pigeon);
					result.add(pigeon);
				}
			} catch (Exception e) {
				e.printStackTrace();
				log.severe(e.getMessage());
				throw new DataAccessException(e.getMessage());
			}
			return result;
		} else {
			return result;
		}
	}
	
	@Override
	public List<RaceRing> getMemberRaceRings(final String memberId)
			throws DataAccessException {
		List<RaceRing> result = new ArrayList<RaceRing>();
		for (RaceRing ring : raceRings.values()) {
			if (memberId.equals(ring.getMemberId())) {
				result.add(ring);
			}
		}
		// A member with no cached rings triggers a remote load whose rings are cached and
		// returned.
		if (result.size() == 0) {
			try {
				Collection<RaceRing> rings = getRemoteService().getMemberRaceRings(memberId);
				for (RaceRing ring : rings) {
					raceRings.put(ring.getId(), ring);
					result.add(ring);
				}
				return result;
			} catch (Exception e) {
				log.severe(e.getMessage());
				throw new DataAccessException(e.getMessage());
			}
		} else {
			return result;
		}
	}	
	
	@Override
	public RaceRing getRaceRing(String raceRingId) throws DataAccessException {
		RaceRing raceRing = null;
		// 先从本地查询
		raceRing = raceRings.get(raceRingId);

		// A null answer from the server is not cached, so an unknown id is asked of the server on
		// every call.
		if (raceRing == null) {
			try {
				raceRing = getRemoteService().getRaceRing(raceRingId);
				if(raceRing!=null)
					raceRings.put(raceRing.getId(), raceRing);
			} catch (Exception e) {
				log.severe(e.getMessage());
				throw new DataAccessException(e.getMessage());
			}
		}
		return raceRing;
	}

	@Override
	public void removeRaceRing(RaceRing raceRing) throws DataAccessException {
		try {
			getRemoteService().removeRaceRing(raceRing);
			raceRings.remove(raceRing.getId());
			log.info("RaceRing " + raceRing.getId() + " removed!");
		} catch (Exception e) {
			log.severe(e.getMessage());
			throw new DataAccessException(e.getMessage());
		}
	}

	@Override
	public void saveRaceRing(RaceRing ring) throws DataAccessException {
		try {
			getRemoteService().saveRaceRing(ring);
			raceRings.put(ring.getId(), ring);
			log.info("RaceRing " + ring.getId() + " saved!");
		} catch (Exception e) {
			log.severe(e.getMessage());
			throw new DataAccessException(e.getMessage());
		}
	}

	@Override
	public List<User> getUsers() throws DataAccessException {
		List<User> result = new ArrayList<User>();
		for (User user : users.values()) {
			result.add(user);
		}
		return result;
	}
	
	@Override
	public List<User> getRefrees() {
		List<User> result = new ArrayList<User>();
		for (User user : users.values()) {
			// Users with no role are skipped rather than compared.
			if (user.getRole()!=null && user.getRole().equals(Role.REFEREE)) {
				result.add(user);
			}
		}
		return result;
	}

	@Override
	public boolean login(String userName, String password) {
		// Checks against the users loaded by init, not the server. The trimmed name must match
		// exactly and the password must match untrimmed. A null userName throws, and when names
		// repeat, any user whose password matches succeeds.
		for (User user : users.values()) {
			if (user.getUserName().equals(userName.trim())) {
				if (user.getPassword().equals(password))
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

	@Override
	public User getUser(String username, String password) {
		try {
			// Unlike login, this asks the server. Any failure is printed and turned into null, so
			// null means either no match or an error.
			User usr = getRemoteService().getUser(username, password);
			return usr;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public User getUserByUserName(String username) {
		for(User user:users.values()){
			// The argument is trimmed but the stored user name is not, so a stored name with
			// spaces never matches.
			if(user.getUserName().equals(username.trim())){
				return user;
			}
		}
		return null;
	}
	
	@Override
	public List<RacingPigeon> getAssemblyRacingPigeons(final String raceId)
			throws DataAccessException {
		List<RacingPigeon> result = new ArrayList<RacingPigeon>();
		for (RacingPigeon racePigeon : racingPigeons.values()) {
			// Collects cached pigeons of this race that are not yet marked assembled.
			if (raceId.equals(racePigeon.getRaceId()) && !racePigeon.isAssemblied()) {
				result.add(racePigeon);
			}
		}
		if (result.size() == 0) {
			try {
				// 先清空缓存
				racingPigeons.clear();
				Collection<RacingPigeon> pigeonCollection = getRemoteService().getRacingPigeons(raceId);
				for (RacingPigeon rp : pigeonCollection) {
					// Every fetched pigeon is cached, assembled or not, but only unassembled ones
					// are returned.
					racingPigeons.put(rp.getId(), rp);
					if (!rp.isAssemblied()) {
						result.add(rp);
					}
				}
			} catch (Exception e) {
				log.severe(e.getMessage());
				throw new DataAccessException(e);
			}
			return result;
		} else {
			return result;
		}
	}

	@Override
	public long countTotalPigeonsOfRace(final String raceId) throws DataAccessException {
		long count = 0;
		try {
			// The server does the counting, so the total includes pigeons that are not in the
			// local cache.
			count = getRemoteService().countRacingPigeons(raceId);
		} catch (Exception e) {
			log.severe(e.getMessage());
			throw new DataAccessException(e);
		}
		return count;
	}
	
	@Override
	public List<RacingPigeon> getAssembliedRacingPigeons(String raceId,
			String memberId) throws DataAccessException {
		// 先从本地查询
		List<RacingPigeon> result = new ArrayList<RacingPigeon>();
		for (RacingPigeon racePigeon : racingPigeons.values()) {
			// A match needs the owner, the assembled flag and the race; memberId and raceId must
			// be non-null.
			if (memberId.equals(racePigeon.getOwnerId()) && racePigeon.isAssemblied() && raceId.equals(racePigeon.getRaceId())) {
				result.add(racePigeon);
			}
		}
		if (result.size() == 0) {
			try {
				// 先清空缓存
				racingPigeons.clear();
				// 从服务端查询
				Collection<RacingPigeon> pigeons = getRemoteService().getRacingPigeons(raceId);
				for (RacingPigeon racingPigeon : pigeons) {
					racingPigeons.put(racingPigeon.getId(), racingPigeon);
					// No race check is needed here because the server list is already limited to
					// raceId. Each fetched pigeon needs a non-null owner id.
					if (racingPigeon.getOwnerId().equals(memberId) && racingPigeon.isAssemblied()) {
						result.add(racingPigeon);
					}
				}
			} catch (Exception e) {
				log.severe(e.getMessage());
				throw new DataAccessException(e);
			}
			return result;
		} else {
			return result;
		}
		
	}

	@Override
	public List<RacingPigeon> getHomedRacingPigeons(final String raceId)
			throws DataAccessException {
		List<RacingPigeon> result = new ArrayList<RacingPigeon>();
		for (RacingPigeon racePigeon : racingPigeons.values()) {
			// Same lazy pattern as getAssemblyRacingPigeons, but it keeps homed pigeons. An empty
			// local result clears the whole cache before refilling it for this race.
			if (raceId.equals(racePigeon.getRaceId()) && racePigeon.getHomed()) {
				result.add(racePigeon);
			}
		}
		if (result.size() == 0) {
			try {
				// 先清空缓存
				racingPigeons.clear();
				Collection<RacingPigeon> pigeonCollection = getRemoteService().getRacingPigeons(raceId);
				for (RacingPigeon rp : pigeonCollection) {
					racingPigeons.put(rp.getId(), rp);
					if (raceId.equals(rp.getRaceId()) && rp.getHomed())
						result.add(rp);
				}
			} catch (Exception e) {
				log.severe(e.getMessage());
				throw new DataAccessException(e);
			}
			return result;
		} else {
			return result;
		}
	}

	@Override
	public RacingPigeon getRacingPigeonByRFID(final String raceId,
			final String raceRingId) throws DataAccessException {
		RacingPigeon result = null;
		// The loop does not stop on a match, so if several cached pigeons share the race and ring
		// id, the last one in map order is used.
		for (RacingPigeon racePigeon : racingPigeons.values()) {
			if (raceId.equals(racePigeon.getRaceId())
					&& raceRingId.equals(racePigeon.getRaceRingId())) {
				result = racePigeon;
			}
		}
		if (result == null) {
			try {
				// A pigeon found on the server is returned but not cached.
				result = getRemoteService().getRacingPigeonByRFID(raceId,
						raceRingId);
			} catch (Exception e) {
				log.severe(e.getMessage());
				throw new DataAccessException(e);
			}
		}
		return result;
	}
	
	@Override
	public RacingPigeon getRacingPigeonByRaceNoAndRaceRingNumber(
			String raceNumber, String raceRingNumber)
			throws DataAccessException {
		RacingPigeon result = null;
		try {
			result = getRemoteService().getRacingPigeonByRaceNoAndRaceRingNumber(raceNumber, raceRingNumber);
		} catch (Exception e) {
			log.severe(e.getMessage());
			throw new DataAccessException(e);
		}
		return result;
	}

	@Override
	public List<RacingPigeon> getAcceptedHomedRacingPigeons(final String raceId)
			throws DataAccessException {
		List<RacingPigeon> result = new ArrayList<RacingPigeon>();
		// Uses the same homed filter and cache refill as getHomedRacingPigeons, so both return the
		// same pigeons for a race.
		for (RacingPigeon racePigeon : racingPigeons.values()) {
			if (raceId.equals(racePigeon.getRaceId()) && racePigeon.getHomed()) {
				result.add(racePigeon);
			}
		}
		if (result.size() == 0) {
			try {
				// 先清空缓存
				racingPigeons.clear();
				Collection<RacingPigeon> rps = getRemoteService().getRacingPigeons(raceId);
				for (RacingPigeon rp : rps) {
					racingPigeons.put(rp.getId(), rp);
					if (raceId.equals(rp.getRaceId()) && rp.getHomed())
						result.add(rp);
				}
			} catch (Exception e) {
				log.severe(e.getMessage());
				throw new DataAccessException(e);
			}
			return result;
		} else {
			return result;
		}
	}

	@Override
	public boolean validateRaceRing(final String highTag) {
		// Checks only the in-memory card store, which stays empty until callers fill the set
		// returned by getCardStore.
		return cardStore.contains(highTag);
	}

	@Override
	public RacingPigeon isDuplicatonAssembly(final String raceRingNo) throws DataAccessException {
		// Asks the server directly, skipping the local cache, for every race in the ASSEMBLING
		// phase. Returns the first racing pigeon already holding this ring, or null when none of
		// those races has it.
		for (Race race : getAssemblingRaces()) {
			try {
				RacingPigeon racingPigeon = getRemoteService().getRacingPigeonByRFID(race.getId(), raceRingNo);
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

	@Override
	public void removeMember(Member member) throws DataAccessException {
		IPigeonRemoteService remote;
		try {
			remote = getRemoteService();
			// Removal is a chain of separate remote calls, starting with the member. A failure
			// part-way leaves the earlier deletions done on both server and cache before the
			// wrapped exception is thrown.
			remote.removeMember(member);
			members.remove(member.getId());

			// 删除会员相关的费用价格信息
			Collection<MemberFee> fees = new ArrayList<MemberFee>();
			// Fees are listed from the server, not the local cache, so fees that were never loaded
			// locally are still removed.
			for (MemberFee fee : remote.getAllMemberFees()) {
				if (member.getId().equals(fee.getMemberId()))
					fees.add(fee);
			}
			for (MemberFee fee : fees) {
				remote.removeMemberFee(fee);
				DataService.this.fees.remove(fee.getId());
			}

			// 删除会员拥有的鸽子
			Collection<Pigeon> pigeons = getMemberPigeons(member.getId());
			// getMemberPigeons may itself call the server when the cache holds none for this
			// member.
			for (Pigeon pigeon : pigeons) {
				remote.removePigeon(pigeon);
				DataService.this.pigeons.remove(pigeon.getId());
			}

			// 删除会员拥有的环
			Collection<RaceRing> rings = getMemberRaceRings(member.getId());
			for (RaceRing ring : rings) {
				remote.removeRaceRing(ring);
				raceRings.remove(ring.getId());
			}
			
			// 删除会员拥有的踏车
			Collection<Treadle> treads = getMemberTreadles(member.getId());
			// Treadles have no local map, so only the server copy is removed.
			for (Treadle treadle : treads) {
				remote.removeTreadle(treadle);
			}
		} catch (Exception e) {
			log.severe(e.getMessage());
			throw new DataAccessException(e);
		}
	}

	@Override
	public void removeRace(Race race) throws DataAccessException {
		IPigeonRemoteService remote;
		try {
			remote = getRemoteService();
			// The race goes first, then its items, racing pigeons and game results. Racing pigeons
			// are listed straight from the server, and results are found by race number rather
			// than id.
			remote.removeRace(race);
			races.remove(race.getId());

			// 删除比赛相关的项目信息
			Collection<RaceItem> raceItems = getRaceItems(race.getId());
			for (RaceItem item : raceItems) {
				remote.removeRaceItem(item);
				DataService.this.raceItems.remove(item.getId());
			}

			// 删除比赛相关的参赛鸽信息
			List<RacingPigeon> rps = remote.getRacingPigeons(race.getId());
			for (RacingPigeon rp : rps) {
				remote.removeRacingPigeon(rp);
				DataService.this.racingPigeons.remove(rp.getId());
			}

			// 删除比赛相关的成绩信息
			Collection<GameResult> grs = remote.getGameResultByRaceNumber(race.getNumber());
			for (GameResult gameResult : grs) {
				remote.removeGameResult(gameResult);
			}
			
			log.info("race :" + race.getName() + "(" + race.getNumber() + ") deleted.");
		} catch (Exception e) {
			log.severe(e.getMessage());
			throw new DataAccessException(e);
		}

	}

	@Override
	public Race getRaceByRaceNumber(String raceNo) {
		for (Race race : races.values()) {
			// Matches exactly, case included; each cached race needs a non-null number.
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
			// Fetched from the server by id on every call; the local racing-pigeon cache is
			// neither read nor filled.
			p = getRemoteService().getRacingPigeon(id);
		} catch (Exception e) {
			log.severe(e.getMessage());
			throw new DataAccessException(e);
		}
		return p;
	}

	@Override
	public void saveRacingPigeon(RacingPigeon racingPigeon)
			throws DataAccessException {
		try {
			getRemoteService().saveRacingPigeon(racingPigeon);
			racingPigeons.put(racingPigeon.getId(), racingPigeon);
			log.info("Racing Pigeon for Race: " + racingPigeon.getRaceNumber() + " (ringNo: "
					+ racingPigeon.getRingNumber() + " raceRing: "
					+ racingPigeon.getRaceRingNumber() + ") saved.");
		} catch (Exception e) {
			log.severe(e.getMessage());
			throw new DataAccessException(e);
		}
	}

	@Override
	public void removeRacingPigeon(RacingPigeon racingPigeon)
			throws DataAccessException {
		try {
			// The cache entry is dropped before the server call. If the remote removal throws, the
			// pigeon is already gone locally while still present on the server.
			racingPigeons.remove(racingPigeon.getId());
			getRemoteService().removeRacingPigeon(racingPigeon);
		} catch (Exception e) {
			log.severe(e.getMessage());
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * 获得远程服务的引用
	 */
	private IPigeonRemoteService getRemoteService() throws MalformedURLException, RemoteException, NotBoundException {
		// Does a fresh RMI registry lookup on every call, at port 1099 under the name
		// PigeonService on the cached host. Each data method therefore pays for one lookup per
		// call.
		IPigeonRemoteService stub = (IPigeonRemoteService) Naming.lookup("rmi://" + rmiServerAddress
				+ ":" + 1099 + "/"
				+ "PigeonService");
		DataService.stub = stub;
		return stub;
	}

	// 得到下一个会员编号（系统中最大会员编号+1）
	@Override
	public String getNextMemberNumber(){
		StringBuilder sb = new StringBuilder();
		// Takes the largest member number that parses as long, adds one and left-pads with zeros
		// to the configured length. With members 0007, 0012 and A3 and a length of 4, A3 is
		// printed and skipped, the maximum is 12 and the result is 0013.
		long next = 0;
		int lengthOfNum = Config.getInstance().getLenOfMemberNo();
		for(Member m:members.values()){
			try{
				long num = Long.parseLong(m.getNumber());
				if(next<num)
					next = num;
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
		// 最大值+1
		next += 1;
		String nextNumber = new Long(next).toString();
		// 不够的补0
		for(int i=0;i<lengthOfNum-nextNumber.length();i++){
			sb.append("0");
		}
		return sb.append(nextNumber).toString();
	}

	@Override
	public boolean validateMemberNumber(String memberNumber) {
		// 如果系统中已经有该编号的会员，则返回false
		for(Member m:members.values()){
			// Both sides are trimmed, so " 0012" counts as taken when 0012 exists; a null number
			// on either side throws.
			String mn = m.getNumber().trim();
			if(mn.equals(memberNumber.trim()))
				return false;
		}
		return true;
	}

	@Override
	public String getNextRaceNumber(){
		// Tries up to 100 candidates from createNumber and returns the first that no cached race
		// uses, or null if every candidate collides.
		for (int i = 0; i < 100; i++) {
			String newRaceNumber = createNumber();
			if (validateNewRaceNumber(newRaceNumber)) {
				return newRaceNumber;
			}
		}
		return null;
	}
	
	@Override
	public boolean testPublishServer() throws ServiceException, RemoteException {
		RaceUpdateServiceLocator locator = new RaceUpdateServiceLocator();
        // A new locator and port are created on every publish call; no service object is kept
        // between calls.
        RaceUpdate service = locator.getRaceUpdate();
        
        String result = service.status("?");
        
        // Returns true only when the status call answers exactly "ok". Any other reply gives
        // false, while connection faults surface as the declared exceptions.
        if("ok".equals(result)){
        	return true;
        }else{
        	return false;
        }
	}
	
	@Override
	public String createRaceForPublish(Race race) throws ServiceException, RemoteException {
		RaceUpdateServiceLocator locator = new RaceUpdateServiceLocator();
        RaceUpdate service = locator.getRaceUpdate();
        
        // The header and a one-profile body are serialized separately and sent after a fixed JSON
        // first argument. The server's reply string is logged and returned unchanged.
        RaceHeader header = new RaceHeader();
        fillRaceHeader(header,race);
        
        RaceProfile profile = new RaceProfile();
        // Building the profile counts racing pigeons through getAssemblyRacingPigeons, which may
        // clear and refill the racing-pigeon cache.
        fillRaceProfile(profile,race);
        RaceBody body = new RaceBody(profile);
        
        String result = service.newRaceInfo("{\"UUD\":\"USERNAME\",\"UUP\":\"PASSWORD\"}",
        									header.toJASONString(), body.toJSONString());
        log.info("creating "+race.getName()+" for publish..."+result);
        
        return result;
	}

	@Override
	public void updateRaceForPublish(Race race) throws ServiceException, RemoteException {
		RaceUpdateServiceLocator locator = new RaceUpdateServiceLocator();
        RaceUpdate service = locator.getRaceUpdate();
        
        RaceHeader header = new RaceHeader();
        fillRaceHeader(header,race);
        
        RaceProfile profile = new RaceProfile();
        fillRaceProfile(profile,race);
        RaceBody body = new RaceBody(profile);
        
        // Unlike create and delete, this call takes no fixed first argument, and the reply is only
        // logged, not returned.
        String result = service.updateRaceInfo(header.toJASONString(), body.toJSONString());
        
        log.info("update "+race.getName()+" for publish..."+result);
	}
	
	@Override
	public String deleteRaceFromPublish(Race race) throws ServiceException,
			RemoteException {
		RaceUpdateServiceLocator locator = new RaceUpdateServiceLocator();
        RaceUpdate service = locator.getRaceUpdate();
        
        RaceHeader header = new RaceHeader();
        fillRaceHeader(header,race);
        
        // Only the header is sent; it identifies the race by race number followed by club number.
        String result = service.deleteRaceInfo("{\"UUD\":\"USERNAME\",\"UUP\":\"PASSWORD\"}", header.toJASONString());
        
        log.info("delete "+race.getName()+" from publish..."+result);
        
        return result;
	}
	
	@Override
	public String publishHomedPigeons(Race race, List<GameResult> result) throws ServiceException, RemoteException {
		RaceUpdateServiceLocator locator = new RaceUpdateServiceLocator();
        RaceUpdate service = locator.getRaceUpdate();
        
        RaceHeader header = new RaceHeader();
        fillRaceHeader(header, race);
        
        List<RacePigeonProfile> list = new ArrayList<RacePigeonProfile>();
        for(int  i=0;i<result.size();i++){
        	// Only results with a home time are sent, because fillRacePigeonProfile reads that
        	// time. For example, five results with two birds still out send three profiles with a
        	// length of 3.
        	if(result.get(i).getHomeTime()!=null){
        		RacePigeonProfile p = new RacePigeonProfile();
        		fillRacePigeonProfile(p, result.get(i));
        		list.add(p);
        	}
        }
        RacePigeonProfile[] r = list.toArray(new RacePigeonProfile[list.size()]);
        
        // The length passed is the array length, so the envelope's count and data always agree.
        RacePigeonProfiles profiles = new RacePigeonProfiles(r.length, r);
        
        String res = service.insRaceRecs("{\"UUD\":\"USERNAME\",\"UUP\":\"PASSWORD\"}",
        								header.toJASONString(), profiles.toJSONString());
        
        log.info("publish "+r.length+"homed pigeons of "+race.getName()+" for publish..."+res);
        
        return res;
	}

	

	@Override
	public String unpublishRace(Race race) throws ServiceException,RemoteException {
		RaceUpdateServiceLocator locator = new RaceUpdateServiceLocator();
        RaceUpdate service = locator.getRaceUpdate();
        
        RaceHeader header = new RaceHeader();
        fillRaceHeader(header, race);

        // Removes every published record of the race named by the header; the reply string is
        // returned as is.
        String result = service.deleteRaceRecsAll("{\"UUD\":\"USERNAME\",\"UUP\":\"PASSWORD\"}", header.toJASONString());
        
        log.info("unpublish "+race.getName()+" ..."+result);
        return result;
	}
	
	private void fillRacePigeonProfile(RacePigeonProfile profile,GameResult result){
		// Each result passed here needs a non-null home time, distance and speed.
		profile.setCometime(result.getHomeTime().getTime());
		profile.setCoteNum(result.getMemberNumber());
		// The pattern keeps four decimals and no forced integer digit, so 305.544 becomes
		// "305.5440" and 0.5 becomes ".5000". Replacing commas turns a comma decimal separator
		// from the default locale into a dot.
		profile.setDistence(new DecimalFormat("######.0000").format(result.getDistance()).replaceAll(",", "."));
		// The flag is the enum ordinal as text, so the second constant gives "1"; with no source
		// it is empty.
		if(result.getSource()!=null)
			profile.setFlag(result.getSource().ordinal()+"");
		else
			profile.setFlag("");
		profile.setPigowner(result.getMemberName());
		profile.setQH(ApplicationHelper.getClubNumber());
		// The race id sent out is the race number followed by the club number, the same form that
		// fillRaceHeader and fillRaceProfile build.
		profile.setRaceid(result.getRaceNumber()+ApplicationHelper.getClubNumber());
		profile.setRingnum(result.getRingNumber());
		profile.setSpeed(new DecimalFormat("######.0000").format(result.getSpeed()).replaceAll(",", "."));
		profile.setXmbh(result.getRaceItems());
	}
	
	private void fillRaceProfile(RaceProfile profile, Race race){
		int racePigeonTotal = 0;
		try {
			// The count comes from getAssemblyRacingPigeons, which returns this race's pigeons not
			// marked assembled. Any failure is logged and 0 is sent instead.
			racePigeonTotal = getAssemblyRacingPigeons(race.getId()).size();
		} catch (Exception e) {
			log.severe("cannot count racing pigeons :"+e.getMessage()+"racePigeonTotal set to \"0\"");
		}
        profile.setRaceid(race.getNumber()+ApplicationHelper.getClubNumber());
        profile.setTitle(race.getName());
        // The cote number is a fixed value and is not taken from the race.
        profile.setCoteNum("888888");
        profile.setOutNum(racePigeonTotal+"");
        // The departure time is used when set, otherwise the race start; whichever is chosen, and
        // the end time, must be non-null.
        profile.setOutTime(race.getDepartureTime()==null?race.getStart().getTime():race.getDepartureTime().getTime());
        profile.setEndTime(race.getEnd().getTime());
        profile.setRacePos(race.getLocation());
        // geo pads to three integer digits and thirteen decimals, so 37.5 becomes
        // "037.5000000000000"; commas are swapped for dots as above.
        profile.setJD(geo.format(race.getLongitude()).replaceAll(",", "."));
        profile.setWD(geo.format(race.getLatitude()).replaceAll(",", "."));
        profile.setTQZK(race.getWeather());
        profile.setFL(race.getWindPower());
        profile.setFX(race.getWindDirection());
        // Wind speed is sent as its plain string form, with any comma replaced by a dot.
        profile.setSpeed((race.getWindSpeed()+"").replaceAll(",", "."));
        profile.setQH(ApplicationHelper.getClubNumber());
        profile.setPigOwner(Config.getInstance().getClientName());
	}
	
	private void fillRaceHeader(RaceHeader header, Race race){
		// All four header fields are set here, so the initializers in RaceHeader never reach the
		// server through these methods.
		header.setQh(ApplicationHelper.getClubNumber());
        header.setRaceid(race.getNumber()+ApplicationHelper.getClubNumber());
        header.setTable_name(PUBLISH_TABLE);
        header.setType(PUBLISH_TYPE);
	}
	
	/**
	 * fastjson serializes this through its getters, producing the keys raceid, qh, table_name and
	 * type.
	 */
	class RaceHeader{
		String raceid = "120922102605";
		String qh = "2605";
		String table_name = PUBLISH_TABLE;
		String type = PUBLISH_TYPE;
		
		public String getRaceid() {
			return raceid;
		}
		public void setRaceid(String raceid) {
			this.raceid = raceid;
		}
		public String getQh() {
			return qh;
		}
		public void setQh(String qh) {
			this.qh = qh;
		}
		public String getTable_name() {
			return table_name;
		}
		public void setTable_name(String table_name) {
			this.table_name = table_name;
		}
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		
		/**
		 * Serialized without the date feature, which is not needed here because all fields are
		 * strings.
		 */
		public String toJASONString(){
			return JSON.toJSONString(this);
		}
	}
	
	/**
	 * Each getter carries a JSONField name so the JSON keys keep exactly the capitalization
	 * written there. fillRaceProfile sets every field, so the initial values serve only as
	 * defaults.
	 */
	class RaceProfile{
		String Title = "2012年秋季‘鹏宇杯’300公里";
		String FL = "";
		String FX = "";
		String JD = "107.318805555556";
		String WD = "37.6680833333333";
		String OutNum = "828";
		String RacePos = "盐池";
		/**
		 * The Date defaults are the time the object was created, until fillRaceProfile replaces
		 * them.
		 */
		Date OutTime = new Date();
		Date EndTime = new Date();
		String TQZK = "多云";
		String speed = "0";
		String CoteNum = "888888"; 
		String QH = "2605";
		String raceid = "120922102605";
		String PigOwner = "测试";
		
		@JSONField(name="Title")
		public String getTitle() {
			return Title;
		}
		public void setTitle(String Title) {
			this.Title = Title;
		}
		
		@JSONField(name="FL")
		public String getFL() {
			return FL;
		}
		public void setFL(String fL) {
			FL = fL;
		}
		
		@JSONField(name="FX")
		public String getFX() {
			return FX;
		}
		public void setFX(String fX) {
			FX = fX;
		}
		
		@JSONField(name="JD")
		public String getJD() {
			return JD;
		}
		public void setJD(String jD) {
			JD = jD;
		}
		
		@JSONField(name="WD")
		public String getWD() {
			return WD;
		}
		public void setWD(String wD) {
			WD = wD;
		}
		
		@JSONField(name="OutNum")
		public String getOutNum() {
			return OutNum;
		}
		public void setOutNum(String outNum) {
			OutNum = outNum;
		}
		
		@JSONField(name="RacePos")
		public String getRacePos() {
			return RacePos;
		}
		public void setRacePos(String racePos) {
			RacePos = racePos;
		}

		/**
		 * OutTime and EndTime are Dates, which RaceBody serializes as formatted date text rather
		 * than millisecond numbers.
		 */
		@JSONField(name="OutTime")
		public Date getOutTime() {
			return OutTime;
		}
		public void setOutTime(Date outTime) {
			OutTime = outTime;
		}
		
		@JSONField(name="EndTime")
		public Date getEndTime() {
			return EndTime;
		}
		public void setEndTime(Date endTime) {
			EndTime = endTime;
		}
		
		@JSONField(name="TQZK")
		public String getTQZK() {
			return TQZK;
		}
		public void setTQZK(String tQZK) {
			TQZK = tQZK;
		}
		
		@JSONField(name="speed")
		public String getSpeed() {
			return speed;
		}
		public void setSpeed(String speed) {
			this.speed = speed;
		}
		
		@JSONField(name="CoteNum")
		public String getCoteNum() {
			return CoteNum;
		}
		public void setCoteNum(String coteNum) {
			CoteNum = coteNum;
		}
		
		@JSONField(name="QH")
		public String getQH() {
			return QH;
		}
		public void setQH(String qH) {
			QH = qH;
		}
		
		@JSONField(name="raceid")
		public String getRaceid() {
			return raceid;
		}
		public void setRaceid(String raceid) {
			this.raceid = raceid;
		}
		
		@JSONField(name="PigOwner")
		public String getPigOwner() {
			return PigOwner;
		}
		public void setPigOwner(String pigOwner) {
			PigOwner = pigOwner;
		}

	}
	
	/**
	 * Wraps a single profile in a length and data envelope; length stays 1 to match the
	 * one-element array.
	 */
	class RaceBody{
		int length = 1;
		RaceProfile[] data = new RaceProfile[1];
		
		RaceBody(RaceProfile profile){
			data[0] = profile;
		}
		
		public int getLength() {
			return length;
		}
		public void setLength(int length) {
			this.length = length;
		}
		public RaceProfile[] getData() {
			return data;
		}
		public void setData(RaceProfile[] data) {
			this.data = data;
		}
		
		public String toJSONString(){
			// WriteDateUseDateFormat makes fastjson write the Date fields with its default date
			// format instead of epoch milliseconds.
			return JSON.toJSONString(this, SerializerFeature.WriteDateUseDateFormat);
		}
	}
	
	/**
	 * The same length and data envelope, used for many pigeon profiles at once.
	 */
	class RacePigeonProfiles{
		int length = 1;
		RacePigeonProfile[] data;
		
		RacePigeonProfiles(int length, RacePigeonProfile[] profiles){
			this.length = length;
			this.data = profiles;
		}
		
		public int getLength() {
			return length;
		}
		public void setLength(int length) {
			this.length = length;
		}
		public RacePigeonProfile[] getData() {
			return data;
		}
		public void setData(RacePigeonProfile[] data) {
			this.data = data;
		}
		
		public String toJSONString(){
			return JSON.toJSONString(this, SerializerFeature.WriteDateUseDateFormat);
		}
	}
	
	/**
	 * Only CoteNum and QH carry JSONField names; fastjson derives the other keys from the getter
	 * names, e.g. getPigowner gives pigowner. fillRacePigeonProfile sets all ten fields.
	 */
	class RacePigeonProfile{
		String pigowner="张三";
		String ringnum="201226003157";
		String distence="305.544";
		String xmbh="1,";
		Date cometime= new Date();
		String CoteNum="000093  ";
		String speed="1209.9155";
		String QH="2605";
		String raceid="120922102605";
		String flag="0";
		
		public String getPigowner() {
			return pigowner;
		}
		public void setPigowner(String pigowner) {
			this.pigowner = pigowner;
		}
		public String getRingnum() {
			return ringnum;
		}
		public void setRingnum(String ringnum) {
			this.ringnum = ringnum;
		}
		public String getDistence() {
			return distence;
		}
		public void setDistence(String distence) {
			this.distence = distence;
		}
		public String getXmbh() {
			return xmbh;
		}
		public void setXmbh(String xmbh) {
			this.xmbh = xmbh;
		}
		public Date getCometime() {
			return cometime;
		}
		public void setCometime(Date cometime) {
			this.cometime = cometime;
		}
		
		@JSONField(name="CoteNum")
		public String getCoteNum() {
			return CoteNum;
		}
		public void setCoteNum(String coteNum) {
			CoteNum = coteNum;
		}
		public String getSpeed() {
			return speed;
		}
		public void setSpeed(String speed) {
			this.speed = speed;
		}
		
		@JSONField(name="QH")
		public String getQH() {
			return QH;
		}
		public void setQH(String qH) {
			QH = qH;
		}
		public String getRaceid() {
			return raceid;
		}
		public void setRaceid(String raceid) {
			this.raceid = raceid;
		}
		public String getFlag() {
			return flag;
		}
		public void setFlag(String flag) {
			this.flag = flag;
		}
		
	}

	// 创建比赛编号
	private String createNumber(){
		// Builds a candidate from the yyMMdd form of now plus two digits. The Random is seeded
		// with the current millisecond, so calls within the same millisecond give the same
		// candidate.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
		NumberFormat nf = new DecimalFormat("00");
		Date now = new Date();
		String baseNumber = sdf.format(now);
		Random random = new Random(now.getTime());
		// The remainder lies in -99..99 and abs maps it to 0..99, which the 00 format pads, e.g.
		// -7 becomes 07.
		int number = Math.abs(random.nextInt() % 100);
		return baseNumber + nf.format(number);
	}
	
	// 验证新的比赛号是否合法
	private boolean validateNewRaceNumber(String newRaceNumber) {
		// A number is valid only when no cached race uses exactly that text.
		Race race = this.getRaceByRaceNumber(newRaceNumber);
		if (race == null) {
			return true;
		}
		return false;
	}

	@Override
	public Set<String> getCardStore() {
		// Returns the live set, not a copy, so callers fill the same store that validateRaceRing
		// checks.
		return cardStore;
	}
	
	@Override
	public List<RaceItem> getAllRaceItems(){
		List<RaceItem> items = new ArrayList<RaceItem>();
		for(RaceItem item:raceItems.values()){
			items.add(item);
		}
		return items;
	}
	
	@Override
	public List<RaceRing> getAllRaceRing() throws DataAccessException {
		try {
			// Comes straight from the server and does not fill the local ring cache.
			List<RaceRing> raceRings = getRemoteService().getAllRaceRings();
			return raceRings;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataAccessException(e);
		}
	}
	
	@Override
	public List<Pigeon> getAllPigeons(){
		List<Pigeon> items = new ArrayList<Pigeon>();
		for(Pigeon pigeon:pigeons.values()){
			items.add(pigeon);
		}
		return items;
	}
	
	@Override
	public List<RacingPigeon> getAllRacingPigeons() throws DataAccessException{
		try {
			// Comes straight from the server and does not touch the racing-pigeon cache.
			List<RacingPigeon> rp = getRemoteService().getAllRacingPigeons();
			return rp;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataAccessException(e);
		}
	}
	
	@Override
	public int getMemberTotal(){
		// Counts only what init and later saves put in the local map.
		return members.size();
	}
	
	@Override
	public int getPigeonTotal(){
		return pigeons.size();
	}
	
	@Override
	public int getMemberPigeonTotal(Member member){
		try {
			// Returns -1 on a data error, so callers can tell a failure from a member with no
			// pigeons.
			return getMemberPigeons(member.getId()).size();
		} catch (DataAccessException e) {
			return -1;
		}
	}
	
	@Override
	public int getMemberRingTotal(Member member){
		try {
			return getMemberRaceRings(member.getId()).size();
		} catch (DataAccessException e) {
			return -1;
		}
	}
	
	@Override
	public RacingPigeon getAssemblyRacingPigeon(final String raceNo,final String ringNo,final String raceRingNo,final String raceCode)
			throws DataAccessException {
		List<RacingPigeon> result = new ArrayList<RacingPigeon>();
		for (RacingPigeon racePigeon : racingPigeons.values()) {
			// Matches cached assembled pigeons on race number, ring number, race ring number and
			// race id; raceCode is compared with getRaceId.
			if (raceNo.equals(racePigeon.getRaceNumber()) 
					&& ringNo.equals(racePigeon.getRingNumber()) 
					&& raceRingNo.equals(racePigeon.getRaceRingNumber())
					&& raceCode.equals(racePigeon.getRaceId())
					&& racePigeon.isAssemblied()) {
				result.add(racePigeon);
			}
		}
		if (result.size() == 0) {
			
			try {
				// Only when nothing matches locally is the server asked. Its results are returned
				// but not cached, and the first match or null is returned.
				Collection<RacingPigeon> pigeons = getRemoteService().getRacingPigeons(raceNo, ringNo, raceRingNo, raceCode);
				for (RacingPigeon rp : pigeons) {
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
	public RacingPigeon getRacingPigeonByRingNumber(final String raceId,final String ringNo) throws DataAccessException{
		RacingPigeon result = null;
		try {
			// Always asks the server; the local cache is not consulted.
			result = getRemoteService().getRacingPigeonByRingNumber(raceId,ringNo);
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
			// Always fetched from the server; nothing is cached.
			result = getRemoteService().getPendingHomedPigeons();
		} catch (Exception e) {
			log.severe(e.getMessage());
			throw new DataAccessException(e);
		}
		return result;
	}
	
	@Override
	public List<RacingPigeon> getRacingPigeonsOfMember(String memberNo)
			throws DataAccessException {
		List<RacingPigeon> result = new ArrayList<RacingPigeon>();
		try {
			// Looked up on the server by member number; nothing is cached.
			result = getRemoteService().getRacingPigeonsOfMember(memberNo);
		} catch (Exception e) {
			log.severe(e.getMessage());
			throw new DataAccessException(e);
		}
		return result;
	}
	
	@Override
	public void updateRaceItemsOfRacePigeon(final String raceId,final String cardRFID,int raceItems) {
		try {
			// Turns the item bitmask into a 16-character pattern where '0' marks a selected item.
			// XOR with all ones inverts every bit, the low 16 bits are kept, and the string is
			// reversed so bit 0 comes first. For raceItems 5, bits 0 and 2 are set, the inverted
			// value ends in 1111111111111010, and reversed it gives 0101111111111111.
			raceItems = raceItems ^ 0xFFFFFFFF;					// 值逻辑反转
			String raceItemPattern = Integer.toBinaryString(raceItems);	// 二进制
			// For a non-negative raceItems the inverted value has its top bit set, so
			// toBinaryString returns all 32 characters.
			raceItemPattern = raceItemPattern.substring(raceItemPattern.length()-16, raceItemPattern.length()); // 只保留后面16位
			StringBuilder sb = new StringBuilder();
			int appends = 16-raceItemPattern.length();
			if(appends>0){
				for(int i=0;i<appends;i++){
					sb.append('1');
				}
				sb.append(raceItemPattern);
				raceItemPattern = sb.toString();
			}

			raceItemPattern = reverse(raceItemPattern);
			// The pigeon is found through getRacingPigeonByRFID, so a cached match is used before
			// the server is asked.
			RacingPigeon rp = getRacingPigeonByRFID(raceId, cardRFID);
			if (rp != null) {
				String currentPattern = rp.getRaceItems();
				sb.delete(0, sb.length());
				// Only the first 16 characters of the stored pattern are replaced and the rest are
				// kept, so the stored pattern needs at least 16 characters; a 20-character pattern
				// keeps its last four.
				sb.append(raceItemPattern)
				  .append(currentPattern.subSequence(raceItemPattern.length(), currentPattern.length()));
				rp.setRaceItems(sb.toString());
				saveRacingPigeon(rp);
			}
		} catch (DataAccessException e) {
			// Data errors are logged and printed here and not rethrown, so callers get no
			// exception when the update fails.
			log.info("RACE : " + raceId + "CARD: " + cardRFID
					+ "race item update failed.");
			e.printStackTrace();
		}

	}

	/**
	 * 实现简易字符逆向方法
	 */
	private String reverse(final String s){
		// Builds the reversed copy one char at a time, e.g. "abc" gives "cba".
		char[] inv = new char[s.length()];
		for(int i=0;i<inv.length;i++){
			inv[i] = s.charAt(s.length()-i-1);
		}
		return new String(inv);
	}

	@Override
	public void saveHomeMessage(HomeMessage msg)
			throws DataAccessException {
		try {
			// Home messages go straight to the server and are not cached locally.
			getRemoteService().saveHomeMessage(msg);
		} catch (Exception e) {
			log.severe(e.getMessage());
			e.printStackTrace();
			throw new DataAccessException(e);
		}
	}

	@Override
	public List<HomeMessage> getHomeMessageOfToday()
			throws DataAccessException {
		try {
			List<HomeMessage> result = getRemoteService().getHomeMessageOfToday();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataAccessException(e);
		}
	}

	@Override
	public HomeMessage getHomeMessageByHomingRecord(
			String homingRecord) throws DataAccessException {
		try {
			List<HomeMessage> result = getRemoteService().getHomeMessageByHomingRecord(homingRecord);
			// When the server returns several messages only the first is used; an empty list gives
			// null.
			if(result.size()>0)
				return result.get(0);
			else
				return null;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataAccessException(e);
		}
	}

	@Override
	public List<HomeMessage> getPendingIVRHomeMessages()
			throws DataAccessException {
		try {
			List<HomeMessage> result = getRemoteService().getPendingIVRHomeMessages();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataAccessException(e);
		}
	}

	@Override
	public HomeMessage getHomeMessageByLoftNoAndRingNo(String loftNo, String ringNo)
			throws DataAccessException {
		try {
			// Same rule as above: the first message wins and an empty list gives null.
			List<HomeMessage> result = getRemoteService().getHomeMessageByLoftNoAndRingNo(loftNo, ringNo);
			if(result.size()>0)
				return result.get(0);
			else
				return null;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataAccessException(e);
		}
	}

	@Override
	public HomeMessage getHomeMessage(String raceNumber,
			String chipRingNumber) throws DataAccessException {
		try {
			// Same rule as above: the first message wins and an empty list gives null.
			List<HomeMessage> result = getRemoteService().getHomeMessage(raceNumber, chipRingNumber);
			if(result.size()>0)
				return result.get(0);
			else 
				return null;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataAccessException(e);
		}
	}

	@Override
	public void saveGameResult(GameResult result)
			throws DataAccessException {
		try {
			// Game results go straight to the server and are not cached locally.
			getRemoteService().saveGameResult(result);
		} catch (Exception e) {
			log.severe(e.getMessage());
			e.printStackTrace();
			throw new DataAccessException(e);
		}
	}

	@Override
	public List<GameResult> getGameResultByRaceNumber(
			String raceNumber) throws DataAccessException {
		try {
			List<GameResult> result = getRemoteService().getGameResultByRaceNumber(raceNumber);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataAccessException(e);
		}
	}

	@Override
	public GameResult getGameResultByRingNumber(String raceNumber, String ringNumber)
			throws DataAccessException {
		try {
			GameResult result = getRemoteService().getGameResultByRingNumber(raceNumber, ringNumber);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataAccessException(e);
		}
	}

	@Override
	public List<GameResult> getGameResultByMemberNumber(
			String memberNumber) throws DataAccessException {
		try {
			List<GameResult> result = getRemoteService().getGameResultByMemberNumber(memberNumber);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataAccessException(e);
		}
	}

	@Override
	public GameResult getGameResult(String raceNumber, String ringNumber,
			String raceRingNumber) throws DataAccessException {
		try {
			List<GameResult> result = getRemoteService().getGameResult(raceNumber, ringNumber, raceRingNumber);
			// A null list and an empty list both give null; otherwise the first result is
			// returned.
			if(result!=null && result.size()>0)
				return result.get(0);
			else 
				return null;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataAccessException(e);
		}
	}

	@Override
	public GameResult getGameResult(String raceNumber, String ringRFID) throws DataAccessException {
		try {
			List<GameResult> result = getRemoteService().getGameResult(raceNumber, ringRFID);
			if(result!=null && result.size()>0)
				return result.get(0);
			else 
				return null;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataAccessException(e);
		}
	}

	
	@Override
	public GameResult getGameResultByLoftNoAndRindNo(
			String loftNo, String ringNo) throws DataAccessException {
		try {
			List<GameResult> result = getRemoteService().getGameResultByLoftNoAndRindNo(loftNo, ringNo);
			if(result!=null && result.size()>0)
				return result.get(0);
			else 
				return null;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataAccessException(e);
		}
	}

	@Override
	public List<GameResult> getUnpublishedGameResultByRaceNumber(
			String raceNumber) throws DataAccessException {
		List<GameResult> homed = new ArrayList<GameResult>();
		try {
			List<GameResult> result = getRemoteService().getUnpublishedGameResultByRaceNumber(raceNumber);
			for(GameResult r:result){
				// Keeps only results marked homed whose home time is not flagged invalid, so
				// results still out or rejected are dropped.
				if(r.isHomed()&&!r.isInvalidHomeTime()){
					homed.add(r);
				}
			}
			return homed;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataAccessException(e);
		}
	}
	
	// 测试函数
	public static void main(String[] args) {
		// Manual check of the publish service: sets the SSL trust-store system properties and
		// registers the imported JSSE provider before calling testPublishServer, then prints true
		// or false.
		IDataService s = ServiceFactory.getService();
		try {
			System.setProperty("javax.net.ssl.trustStore", "d:\\sslclient\\tomcat.keystore"); 
			System.setProperty("javax.net.ssl.keyStorePassword", "KEYSTORE_PASSWORD"); 
			Security.addProvider(new Provider());  
			System.out.println(s.testPublishServer());
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (ServiceException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String unPublishAssembliedPigeons(Race race) throws ServiceException, RemoteException {
		// Uses the locator from the collection.publish package, a different service class from the
		// one the race-publish methods use.
		com.alrilix.pigeon.collection.publish.RaceUpdateServiceLocator locator = 
				new com.alrilix.pigeon.collection.publish.RaceUpdateServiceLocator();
		RaceUpdate_PortType ws = locator.getRaceUpdate();

		String orgId = ApplicationHelper.getClubNumber();
		String raceNumber = race.getNumber();
		// The race is identified by club number and race number; an "ok" reply is returned as "ok"
		// and any other reply as "error".
		RaceId raceId = new RaceId(orgId, raceNumber);
		
		// 执行删除操作（清空已经上传的记录）
		if("ok".equals(ws.delGGRecs("{\"UUD\":\"USERNAME\",\"UUP\":\"PASSWORD\"}", raceId.toJSONString()))){
			return "ok";
		}else{
			return "error";
		}

	}
	
	@Override
	public String publishAssembliedPigeons(Race race,
			List<RacingPigeon> racingPigeons) throws ServiceException,
			RemoteException {
		// Uploads in two steps: the race info is posted first, and only if that answers "ok" are
		// the pigeon records sent; otherwise "error" is returned and no records go out.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		com.alrilix.pigeon.collection.publish.RaceUpdateServiceLocator locator = 
				new com.alrilix.pigeon.collection.publish.RaceUpdateServiceLocator();
		RaceUpdate_PortType ws = locator.getRaceUpdate();
		
		String orgId = ApplicationHelper.getClubNumber();
		String raceNumber = race.getNumber();
		
		RaceId raceId = new RaceId(orgId, raceNumber);
		
		// 比赛信息
		String fl = "".equals(race.getWindPower())?"-":race.getWindPower();
		String fx = race.getWindDirection();
		String sfd = race.getLocation();
		String tq = race.getWeather();
		String title = race.getName();
		// Coordinates use the plain double-to-string form here, not the geo format, so 37.5 is
		// sent as "37.5".
		String jd = (race.getLongitude()+"").replaceAll(",", ".");
		String wd = (race.getLatitude()+"").replaceAll(",", ".");
		String sfddate = df.format(race.getEnd().getTime());
		// The total counts the list passed in, not the cache or the server.
		String ggtotal = (racingPigeons.size()+"");
		RaceInfo info = new RaceInfo(fl, fx, sfd, tq, title, jd, wd, sfddate, ggtotal);
		
		String jsonInfo = info.toJSONString();
		String jsonId = raceId.toJSONString();
		
		if("ok".equals(ws.newGGXHInfo("{\"UUD\":\"USERNAME\",\"UUP\":\"PASSWORD\"}", jsonId, jsonInfo))){
			int length = racingPigeons.size();
			RacePigeon[] racepigeons = new RacePigeon[length];
			for(int i=0;i<length;i++){
				RacingPigeon p = racingPigeons.get(i);
				// Arguments map by position onto RacePigeon: ring number, owner name, club number,
				// race ring number, race number, items, print flag "1", owner number and assembly
				// time. The other four fields are empty strings, and each pigeon needs a non-null
				// assembly time.
				racepigeons[i] = new RacePigeon("", p.getRingNumber(), "",
											p.getOwnerName(), orgId, "",
											p.getRaceRingNumber(), raceNumber, "",
											p.getRaceItems()+"", "1", p.getOwnerNumber(), df.format(racingPigeons.get(i).getAssemblyTime().getTime()));
			}
			RacingPigeonCollection recs = new RacingPigeonCollection(length, racepigeons);
			
			// 执行上传步骤
			return ws.insGGXHRecs("{\"UUD\":\"USERNAME\",\"UUP\":\"PASSWORD\"}", raceId.toJSONString(), recs.toJSONString());
		}else{
			return "error";
		}
	}
	
	/**
	 * Serialized with the keys GP_BH, BS_BH, table_name and type; the table name and type come
	 * from the initializers, and no caller here changes them.
	 */
	class RaceId{
		private String GP_BH;
		private String BS_BH;
		private String tableName = "JGZL";
		private String type = "1";
		
		public RaceId(String GP_BH, String BS_BH) {
			this.GP_BH = GP_BH;
			this.BS_BH = BS_BH;
		}
		
		@JSONField(name="GP_BH")
		public String getGP_BH() {
			return GP_BH;
		}
		public void setGP_BH(String GP_BH) {
			this.GP_BH = GP_BH;
		}
		
		@JSONField(name="BS_BH")
		public String getBS_BH() {
			return BS_BH;
		}
		public void setBS_BH(String BS_BH) {
			this.BS_BH = BS_BH;
		}
		
		@JSONField(name="table_name")
		public String getTableName() {
			return tableName;
		}
		public void setTableName(String tableName) {
			this.tableName = tableName;
		}
		
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		
		public String toJSONString(){
			return JSON.toJSONString(this);
		}
	}
	
	/**
	 * All nine values come from the constructor, which replaces the single-space initializers.
	 * fastjson derives the keys from the getters, e.g. getSfddate gives sfddate.
	 */
	class RaceInfo{
		String fl = " ";
		String fx = " ";
		String sfd = " ";
		String tq = " ";
		String title = " ";
		String jd = " ";
		String wd = " ";
		String sfddate = " ";
		String ggtotal = " ";
		
		public RaceInfo(String fl, String fx, String sfd, String tq,
				String title, String jd, String wd, String sfddate,
				String ggtotal) {
			super();
			this.fl = fl;
			this.fx = fx;
			this.sfd = sfd;
			this.tq = tq;
			this.title = title;
			this.jd = jd;
			this.wd = wd;
			this.sfddate = sfddate;
			this.ggtotal = ggtotal;
		}
		
		public String getFl() {
			return fl;
		}
		public void setFl(String fl) {
			this.fl = fl;
		}
		public String getFx() {
			return fx;
		}
		public void setFx(String fx) {
			this.fx = fx;
		}
		public String getSfd() {
			return sfd;
		}
		public void setSfd(String sfd) {
			this.sfd = sfd;
		}
		public String getTq() {
			return tq;
		}
		public void setTq(String tq) {
			this.tq = tq;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getJd() {
			return jd;
		}
		public void setJd(String jd) {
			this.jd = jd;
		}
		public String getWd() {
			return wd;
		}
		public void setWd(String wd) {
			this.wd = wd;
		}
		public String getSfddate() {
			return sfddate;
		}
		public void setSfddate(String sfddate) {
			this.sfddate = sfddate;
		}
		public String getGgtotal() {
			return ggtotal;
		}
		public void setGgtotal(String ggtotal) {
			this.ggtotal = ggtotal;
		}
		
		public String toJSONString(){
			return JSON.toJSONString(this);
		}
	}
	
	/**
	 * Every getter names its JSON key explicitly, so the upper-case field names become the keys
	 * unchanged.
	 */
	class RacePigeon{
		String G_DM;	// 公棣号
		String G_ZHH;	// 足环号
		String BSMC;	// 赛事名称
		String HYXM;	// 会员姓名
		String GP_BH;	// 站编号
		String JGID;	// 车次
		String G_DZZHH;	// 电子足环号
		String BS_BH;	// 比赛编号
		String G_FZ;	// 脚环号
		String XMBH;	// 项目编号
		String DYBZ;	// 打印标志
		String GZ_BH;	// 鸽主编号
		String JGSJ;	// 集鸽时间
		
		public RacePigeon(String g_DM, String g_ZHH, String bSMC, String hYXM,
				String gP_BH, String jGID, String g_DZZHH, String bS_BH,
				String g_FZ, String xMBH, String dYBZ, String gZ_BH, String jGSJ) {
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
		
		@JSONField(name="G_DM")
		public String getG_DM() {
			return G_DM;
		}
		public void setG_DM(String g_DM) {
			G_DM = g_DM;
		}

		@JSONField(name="G_ZHH")
		public String getG_ZHH() {
			return G_ZHH;
		}
		public void setG_ZHH(String g_ZHH) {
			G_ZHH = g_ZHH;
		}

		@JSONField(name="BSMC")
		public String getBSMC() {
			return BSMC;
		}
		public void setBSMC(String bSMC) {
			BSMC = bSMC;
		}

		@JSONField(name="HYXM")
		public String getHYXM() {
			return HYXM;
		}
		public void setHYXM(String hYXM) {
			HYXM = hYXM;
		}

		@JSONField(name="GP_BH")
		public String getGP_BH() {
			return GP_BH;
		}
		public void setGP_BH(String gP_BH) {
			GP_BH = gP_BH;
		}
		@JSONField(name="JGID")
		public String getJGID() {
			return JGID;
		}
		public void setJGID(String jGID) {
			JGID = jGID;
		}
		
		@JSONField(name="G_DZZHH")
		public String getG_DZZHH() {
			return G_DZZHH;
		}
		public void setG_DZZHH(String g_DZZHH) {
			G_DZZHH = g_DZZHH;
		}
		@JSONField(name="BS_BH")
		public String getBS_BH() {
			return BS_BH;
		}
		public void setBS_BH(String bS_BH) {
			BS_BH = bS_BH;
		}
		@JSONField(name="G_FZ")
		public String getG_FZ() {
			return G_FZ;
		}
		public void setG_FZ(String g_FZ) {
			G_FZ = g_FZ;
		}
		@JSONField(name="XMBH")
		public String getXMBH() {
			return XMBH;
		}
		public void setXMBH(String xMBH) {
			XMBH = xMBH;
		}
		@JSONField(name="DYBZ")
		public String getDYBZ() {
			return DYBZ;
		}
		public void setDYBZ(String dYBZ) {
			DYBZ = dYBZ;
		}
		@JSONField(name="GZ_BH")
		public String getGZ_BH() {
			return GZ_BH;
		}
		public void setGZ_BH(String gZ_BH) {
			GZ_BH = gZ_BH;
		}
		@JSONField(name="JGSJ")
		public String getJGSJ() {
			return JGSJ;
		}
		public void setJGSJ(String jGSJ) {
			JGSJ = jGSJ;
		}
		
	}
	
	/**
	 * The length and data envelope for uploaded pigeon records, serialized without the date
	 * feature because every time is already formatted text.
	 */
	class RacingPigeonCollection{
		int length = 0;
		RacePigeon[] data;
		public RacingPigeonCollection(int length, RacePigeon[] data) {
			super();
			this.length = length;
			this.data = data;
		}
		
		public String toJSONString(){
			return JSON.toJSONString(this);
		}

		public int getLength() {
			return length;
		}
		public void setLength(int length) {
			this.length = length;
		}
		public RacePigeon[] getData() {
			return data;
		}
		public void setData(RacePigeon[] data) {
			this.data = data;
		}
		
	}
}
