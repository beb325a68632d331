package com.alrilix.pigeon.device.pigeonclock;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.DNDPool;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.control.Clock;
import com.alrilix.pigeon.control.LiveRacePane;
import com.alrilix.pigeon.control.StackView;
import com.alrilix.pigeon.control.TitleCounter;
import com.alrilix.pigeon.device.DeviceException;
import com.alrilix.pigeon.device.IDeviceConnection;
import com.alrilix.pigeon.device.IDeviceViewController;
import com.alrilix.pigeon.device.antinapad.PadViewController;
import com.alrilix.pigeon.dialog.CreateRaceBindDialog;
import com.alrilix.pigeon.entity.HomeRecordSource;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.PigeonFeatherColor;
import com.alrilix.pigeon.entity.PigeonIris;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.panel.MemberPanel;
import com.alrilix.pigeon.panel.MemberPigeonPanelController;
import com.alrilix.pigeon.panel.RaceController;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.PigeonFeatureCompiler;
import com.alrilix.pigeon.util.Util;
import com.ixrenia.ptp.PigeonClockException;
import com.ixrenia.ptp.protocol.data.AddRaceCardPosponse;
import com.ixrenia.ptp.protocol.data.CardInfo;
import com.ixrenia.ptp.protocol.data.CardPositions;
import com.ixrenia.ptp.protocol.data.CardRFID;
import com.ixrenia.ptp.protocol.data.DeviceTime;
import com.ixrenia.ptp.protocol.data.EventEnable;
import com.ixrenia.ptp.protocol.data.FreeCardPositions;
import com.ixrenia.ptp.protocol.data.PigeonBaseInfo;
import com.ixrenia.ptp.protocol.data.PigeonFeature;
import com.ixrenia.ptp.protocol.data.PigeonGender;
import com.ixrenia.ptp.protocol.data.PigeonInfo;
import com.ixrenia.ptp.protocol.data.Position;
import com.ixrenia.ptp.protocol.data.RaceCard;
import com.ixrenia.ptp.protocol.data.RaceCardQuery;
import com.ixrenia.ptp.protocol.data.RaceCardResponse;
import com.ixrenia.ptp.protocol.data.RaceCreateInfo;
import com.ixrenia.ptp.protocol.data.RaceEventInfo;
import com.ixrenia.ptp.protocol.data.RaceEventInfoHead;
import com.ixrenia.ptp.protocol.data.RaceInfo;
import com.ixrenia.ptp.protocol.data.SMSState;
import com.ixrenia.ptp.protocol.data.Xtude;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Serves as both the view controller for the clock screen and the PropertyChangeListener that
 * receives new connections under "pg_conn"; setStackView must wire the view before a connection
 * arrives.
 */
public class PigeonClockController implements IDeviceViewController, PropertyChangeListener {

	/**
	 * Property name used when the online state changes. The old value is null and the new value is
	 * this controller, so PropertyChangeSupport fires on every call because the two values differ.
	 */
	public static final String PROP_PIGEON_CLOCK_CONTROLLER = "pg_status";
	/**
	 * Largest gap allowed between the clock's time and the host time before a race is written: 10
	 * × 60 × 1000 = 600000 ms. Both writeRace2PigeonClock variants reject any larger gap, e.g.
	 * 660000 ms reports 660 seconds.
	 */
	public static final long VALID_TIME_DELTA = 10 * 60 * 1000;
	
	/**
	 * A homing row whose sensor number equals this value is skipped by the score import, the same
	 * as a null or empty sensor number.
	 */
	private final static String UNHOME_FLAG = "00000000";

	private static Logger log = Logger.getLogger(PigeonClockController.class
			.getName());

	/**
	 * Holds the listeners added through addPropertyChangeListener; informOnline and informOffline
	 * fire events through it.
	 */
	private PropertyChangeSupport changes = new PropertyChangeSupport(this);

	private IDataService service = ServiceFactory.getService();

	/**
	 * Replaced on each "pg_conn" event. Its runtime class, FVConnection or FABCConnection, decides
	 * which processor handles each read and write.
	 */
	private IPigeonClockConnection conn;

	/**
	 * Snapshot handed to listeners through getStatus; only informOnline and informOffline change
	 * it.
	 */
	private PigeonClockStatus status = new PigeonClockStatus();

	private PigeonClockView view = null;// 鸽钟界面

	/**
	 * Set true once conn.connect succeeds and cleared when the monitor loop fails. While it is
	 * false the tab listener blocks tab changes, and the monitor shows the "not formatted" message
	 * in place of the clock time.
	 */
	private boolean isConnected = false; // 是否已经连接到鸽钟

	/**
	 * Cache flags for the settings, pigeon, homing-race and log tabs. When a flag is true, the
	 * matching update method shows cached data and skips the device read. propertyChange clears
	 * all four; format and setup clear the first three.
	 */
	private boolean isSettingSyn = false;

	private boolean isPigeonsSyn = false;

	private boolean isRaceSyn = false;

	private boolean isLogSyn = false;

	private PigeonClockSetting settings;

	/**
	 * Clock pigeons keyed by race ring number (getRaceRingNo). The pigeon table, FV race reading
	 * (looked up by card RFID) and FABC race reading all share this map, and informOffline empties
	 * it.
	 */
	private Map<String, PigeonClockPigeon> pigeons = new HashMap<String, PigeonClockPigeon>();// 临时存放从鸽钟取出来的鸽子/

	/**
	 * Log lines from the last full log read; propertyChange resets it to an empty array.
	 */
	private String[] logs;

	/**
	 * Homing races from the last read, as replaced by getRacesFV or getRacesFABC.
	 */
	private List<PigeonClockRace> races = new ArrayList<PigeonClockRace>();// 临时存放从鸽钟读入的归巢鸽数据

	/**
	 * Local member that owns the connected clock, looked up from the member number in the
	 * settings. While it is null, drops, exports and score imports are refused.
	 */
	private Member member = null;// 当前鸽钟的主

	/**
	 * Stays null until the first connection event, so writeRace checks it first; the other entry
	 * points dereference it directly.
	 */
	private DeviceMonitor monitor;// 设备监控线程

	/**
	 * Device code of the workspace. format passes it to the clock, for FV after reformDeviceCode.
	 */
	private String deviceCode;
	
	/**
	 * Inner processors; they use the shared conn, view, settings and pigeons fields, not their own
	 * copies.
	 */
	private FVProcessor fvProcessor = new FVProcessor();
	
	private FABCProcessor fabcProcessor = new FABCProcessor();

	/**
	 * Removes every "null" substring from the workspace device code, e.g. "null1234" becomes
	 * "1234". propertyChange still connects with the raw Context value, not this cleaned copy.
	 */
	public PigeonClockController() {	
		deviceCode = Context.getWorkspaceDevCode();
		if(deviceCode.contains("null")){
			deviceCode = deviceCode.replaceAll("null", "");
		}
		log.info("DEVICE CODE OF CLUB: " + deviceCode);
	}

	public String getDeviceCode(){
		return deviceCode;
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changes.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changes.removePropertyChangeListener(listener);
	}

	/**
	 * Runs on the calling thread, which is the UI thread when a tab is selected. It does nothing
	 * when the settings are already synced or when the monitor does not confirm the pause in time.
	 * The monitor is resumed after both the success path and the DeviceException path.
	 */
	public void updatePigeonClockSettingsView() {
		if (!isSettingSyn && monitor.pauseMonitoring()) {
			try {
				view
						.showMessage(Messages
								.getString("PigeonClockViewer_message_reading_settings")); //$NON-NLS-1$

				// A null connection counts as a communication failure and leaves the settings
				// unsynced, so the next call tries again.
				if (conn != null) {
					settings = conn.getPigeonClockSettings();
					isSettingSyn = true;
					view.setSettings(settings);
				} else {
					isSettingSyn = false;
					view
							.showFailure(Messages
									.getString("error_pigeon_clock_communication_err")); //$NON-NLS-1$
				}

			} catch (DeviceException e) {
				isSettingSyn = false;
				view
						.showFailure(Messages
								.getString("error_pigeon_clock_communication_err")); //$NON-NLS-1$
			}

			monitor.resumeMonitoring();
		}
	}

	/**
	 * On the read path, a worker thread asks for the log count and then reads each entry by index,
	 * showing progress per entry. The UI thread then stores the array, marks the logs synced and
	 * resumes the monitor. A DeviceException shows an error box and resumes the monitor without
	 * marking the logs synced.
	 */
	private void updatePigeonClockLogs() {
		if (isLogSyn) {
			final Display disp = view.getDisplay();
			disp.syncExec(new Runnable() {
				@Override
				public void run() {
					view.setPigeons(pigeons.values());
				}
			});
		} else if (monitor.pauseMonitoring()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Display disp = view.getDisplay();
					try {
						final int logCount = conn.getPigeonClockLogCount();
						logs = new String[logCount];
						for (int i = 0; i < logCount; i++) {
							logs[i] = conn.getPigeonClockLogs(i);
							final int progress = i + 1;
							// syncExec makes the worker wait until each progress update is drawn,
							// so updates appear in order and cannot run ahead of the reads.
							disp.syncExec(new Runnable() {
								@Override
								public void run() {
									view.showProgress(
											Messages.getString("PigeonClockController.msg.read_pigeon_clock_log"), logCount, progress);
								}
							});
						}

						// The sync flag, the view update and the resume run together on the UI
						// thread, so a tab switch cannot see the flag set before the view has the
						// logs.
						disp.asyncExec(new Runnable() {
							@Override
							public void run() {
								isLogSyn = true;
								view.setLogs(logs);
								monitor.resumeMonitoring();
							}
						});
					} catch (DeviceException e) {
						disp.asyncExec(new Runnable() {
							@Override
							public void run() {
								MessageBox m = new MessageBox(disp
										.getActiveShell(), SWT.APPLICATION_MODAL
										| SWT.ICON_ERROR);
								m.setMessage(Messages.getString("PigeonClockController.msg.read_log_failure"));
								m.open();

								isLogSyn = false;
								monitor.resumeMonitoring();
							}
						});
					}
				}

			}, "Read Pigeon Clock Log Thread").start();
		}
	}

	/**
	 * When the pigeons are not cached, a worker thread reads them with the processor for the
	 * connection kind and resumes the monitor on the UI thread. If conn is neither kind, the map
	 * is left as it was. addOrUpdatePigeonClockPigeons also calls this from its own worker thread
	 * after clearing isPigeonsSyn.
	 */
	public void updatePigeonClockPigeonTable() {
		if (isPigeonsSyn) {
			// When this runs on the UI thread, the syncExec below runs its runnable at once.
			log.info("已经读过");
			final Display disp = view.getDisplay();
			disp.syncExec(new Runnable() {
				@Override
				public void run() {
					view.setPigeons(pigeons.values());
				}
			});
		} else {
			log.info("首次读取");
			// If the monitor is already paused and has confirmed it, as in the writer thread of
			// addOrUpdatePigeonClockPigeons, this returns true at once, and this reader then takes
			// over resuming the monitor.
			if (monitor.pauseMonitoring()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						final Display disp = view.getDisplay();
						try {
							if (isModelFVConnected()) {
								// getPigeonsFABC fills and returns the shared map itself, while
								// getPigeonsFV returns a new map that replaces the field.
								pigeons = fvProcessor.getPigeonsFV();
							} else if (isModelFABCConnected()) {
								pigeons = fabcProcessor.getPigeonsFABC();
							}

							disp.syncExec(new Runnable() {
								@Override
								public void run() {
									isPigeonsSyn = true;
									view.setPigeons(pigeons.values());
									monitor.resumeMonitoring();
								}
							});
						} catch (PigeonClockException e) {
							disp.asyncExec(new Runnable() {
								@Override
								public void run() {
									// A temporary shell is the parent of the modal error box and
									// is disposed once the box closes.
									Shell shell = new Shell(disp);
									MessageBox m = new MessageBox(shell,
											SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
									m.setMessage(Messages.getString("PigeonClockController.msg.read_pigeon_failure"));
									m.open();
									shell.dispose();
									monitor.resumeMonitoring();
								}
							});
						}
					}
				}, "Pigeon Clock I/O Thread").start();
			}
		}

	}

	/**
	 * Loads homing races on a worker thread. On success the monitor is resumed on the worker right
	 * after the view update is queued; on failure it is resumed on the UI thread after the error
	 * box is closed. A cached result is shown with asyncExec and no device read.
	 */
	public void updatePigeonClockRacePigeons() {
		if (isRaceSyn) {
			final Display disp = view.getDisplay();
			disp.asyncExec(new Runnable() {
				@Override
				public void run() {
					view.setRaces(races);
				}
			});
		} else if (monitor.pauseMonitoring()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Display disp = view.getDisplay();
					try {
						if (isModelFVConnected()) {
							races = fvProcessor.getRacesFV();
						} else if (isModelFABCConnected()) {
							races = fabcProcessor.getRacesFABC();
						}
						// Logs the count only; with neither connection kind this is the size of
						// the races list already held.
						log.info(String.format("从鸽钟读到 %d 场比赛",
								races.size()));
						disp.asyncExec(new Runnable() {
							@Override
							public void run() {
								isRaceSyn = true;
								view.setRaces(races);
							}
						});
						monitor.resumeMonitoring();
					} catch (PigeonClockException e) {
						e.printStackTrace();
						disp.asyncExec(new Runnable() {
							@Override
							public void run() {
								Shell shell = new Shell(disp);
								MessageBox m = new MessageBox(shell,
										SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
								m.setMessage(Messages.getString("PigeonClockController.msg.get_races_failure"));
								m.open();
								view.resetMessageBar();
								shell.dispose();
								
								monitor.resumeMonitoring();
							}
						});
						}
				}
			}, "Read pigeon race thread").start();
		}
	}

	public PigeonClockSetting getSettings() {
		return settings;
	}

	/**
	 * 设置在线状态
	 */
	private void informOnline() {
		// Acts only on the change from offline to online, so the monitor's once-a-second success
		// calls fire a single event per change. The status copies the current connection and
		// settings.
		if (!status.isOnline) {
			status.isOnline = true;
			status.currentConnnection = conn;
			status.settings = settings;

			changes.firePropertyChange(PROP_PIGEON_CLOCK_CONTROLLER, null, this);
		}
	}
	
	/**
	 * 设置非在线状态
	 */
	private void informOffline() {
		// Acts only on the change from online to offline. It clears the cached pigeons and
		// settings, resets the view through asyncExec because it runs on the monitor thread, then
		// notifies listeners.
		if (status.isOnline) {
			status.isOnline = false;
			status.currentConnnection = null;
			status.settings = null;

			pigeons.clear();
			
			settings = null;
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					view.reset(false, "");
				}
			});
			

			changes.firePropertyChange(PROP_PIGEON_CLOCK_CONTROLLER, null, this);
		}
	}

	/**
	 * 根据比赛号检索本机比赛数据
	 * 
	 * @param raceNumber
	 * @return
	 */
	Race getRaceByRaceNumber(String raceNumber) {
		// Asks the local data service for the race with this number.
		return service.getRaceByRaceNumber(raceNumber);
	}

	/**
	 * 关闭鸽钟
	 */
	private void closePigeonClock() {
		// Forgets the member, closes the connection and returns the stack to its message view. The
		// monitor thread calls it on the UI thread after its loop ends; propertyChange calls it
		// directly when reading the settings fails.
		member = null;
		conn.close();
		log.info("pigeon clock connection closed");
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				stack.showMessageView();
			}
		});
	}

	/**
	 * 根据会员号在本地数据中检索会员数据
	 * 
	 * @param memberNo
	 * @return
	 */
	private Member findMember(String memberNo) {
		// Stores the lookup result in member as a side effect, so after this getMember, the drop
		// checks and the imports use whatever the service returned.
		this.member = service.getMemberByNumber(memberNo);
		return member;
	}


	/**
	 * Public mutable holder read by listeners after a PROP_PIGEON_CLOCK_CONTROLLER event; the
	 * controller only writes it in informOnline and informOffline.
	 */
	public class PigeonClockStatus {
		public boolean isOnline = false;
		public IPigeonClockConnection currentConnnection = null;
		public PigeonClockSetting settings = null;

		public PigeonClockStatus() {

		}
	}

	public String getMemberName() {
		// An empty string stands in when no member is bound, so callers can show the name without
		// a null check.
		return (member == null) ? "" : member.getName();
	}

	public Member getMember() {
		return member;
	}

	class PigeonClockRacingPigeonTableDragSourceListener extends
			DragSourceAdapter {
		/**
		 * A drag from the homing table starts only when at least one row is checked; with no
		 * checked row doit is false and nothing is dragged.
		 */
		public void dragStart(DragSourceEvent event) {
			boolean hasData = false;
			DragSource ds = (DragSource) event.widget;
			Table t = (Table) ds.getControl();

			TableItem[] items = t.getItems();
			for (TableItem item : items) {
				if (item.getChecked()) {
					hasData = true;
					break;
				}
			}

			event.doit = (hasData) ? true : false;
		}

		public void dragSetData(DragSourceEvent event) {
			// The marker string tells drop targets what kind of drag this is. The checked rows'
			// data objects go into DNDPool, which is drained first so objects from an earlier drag
			// are not carried along.
			event.data = "pigeon.clock.racing.pigeons";
			DragSource ds = (DragSource) event.widget;
			Table t = (Table) ds.getControl();

			TableItem[] items = t.getItems();
			DNDPool.drain();
			for (TableItem item : items) {
				if (item.getChecked()) {
					DNDPool.addObject(item.getData());
				}
			}
		}
	}

	class PigeonClockPigeonTableDropTargetListener extends DropTargetAdapter {

		/**
		 * Offers a copy drop only while the clock has a member; with no member the cursor shows no
		 * drop.
		 */
		public void dragEnter(DropTargetEvent event) {
			if (member != null) {
				event.detail = DND.DROP_COPY;
			} else {
				event.detail = DND.DROP_NONE;
			}
		}

		public void dropAccept(DropTargetEvent event) {
			if (member != null) {
				event.detail = DND.DROP_COPY;
			} else {
				event.detail = DND.DROP_NONE;
			}
		}

		/**
		 * Gives insert feedback only when the active panel is a MemberPanel whose active member
		 * has the clock member's id. When the active panel is not a MemberPanel, the feedback and
		 * detail are left as dragEnter set them.
		 */
		public void dragOver(DropTargetEvent event) {
			Member m = null;
			if (member != null) {
				Composite activePanel = Application.getMainPanel()
						.getActivePanel();
				if (activePanel != null && activePanel instanceof MemberPanel) {
					m = ((MemberPanel) activePanel).getActiveMember();
					if (m != null && member.getId().equals(m.getId())) {
						event.feedback = DND.FEEDBACK_INSERT_AFTER | DND.FEEDBACK_SCROLL;
					} else {
						event.feedback = DND.FEEDBACK_NONE;
						event.detail = DND.DROP_NONE;
					}
				}
			} else {
				event.feedback = DND.FEEDBACK_NONE;
				event.detail = DND.DROP_NONE;
			}
		}

		/**
		 * Takes a "pigeon.card.bind" text drop and writes the pooled pigeons to the clock through
		 * addOrUpdatePigeonClockPigeons. If the monitor does not confirm the pause, the whole drop
		 * is ignored.
		 */
		public void drop(DropTargetEvent event) {
			/*
			 * 1. 验证数据合法性 1.1 判断拖放源 1.2 判断数据内容
			 */

			if (monitor.pauseMonitoring()) {
				// Each early return here resumes monitoring first. addOrUpdatePigeonClockPigeons
				// pauses the monitor again itself and resumes it through its own paths.
				if (event.data == null) {
					monitor.resumeMonitoring();
					return;
				}

				if (member == null) {
					view.showFailure(Messages.getString("PigeonClockController.msg.unregistered_member"));
					monitor.resumeMonitoring();
					return;
				}

				if (!TextTransfer.getInstance().isSupportedType(
						event.currentDataType)) {
					monitor.resumeMonitoring();
					return;
				}

				if (!"pigeon.card.bind".equals((String) event.data)) {
					monitor.resumeMonitoring();
					return;
				}

				// Each pooled object is cast to Pigeon, and only pigeons with a non-empty ring
				// number and a non-empty race ring number are kept; the rest are silently dropped
				// before the write.
				List<Pigeon> pigeons = new ArrayList<Pigeon>();
				for (Object obj : DNDPool.getObjects()) {
					Pigeon p = (Pigeon) obj;
					String ringNo = p.getRingNumber();
					String rfid = p.getRaceRingNumber();
					if (ringNo != null && !"".equals(ringNo) && rfid != null
							&& !"".equals(rfid)) {
						pigeons.add((Pigeon) obj);
					}
				}

				addOrUpdatePigeonClockPigeons(pigeons);
				// The writer thread resumes the monitor once it finishes.
			}
		}
	}

	class PigeonClockPigeonTableDragSourceListener extends DragSourceAdapter {
		/**
		 * Same checked-row rule as the homing-table source: nothing is dragged unless a row is
		 * checked.
		 */
		public void dragStart(DragSourceEvent event) {
			boolean hasData = false;
			DragSource ds = (DragSource) event.widget;
			Table t = (Table) ds.getControl();

			TableItem[] items = t.getItems();
			for (TableItem item : items) {
				if (item.getChecked()) {
					hasData = true;
					break;
				}
			}

			event.doit = (hasData) ? true : false;
		}

		public void dragSetData(DragSourceEvent event) {
			// Rows of the clock pigeon table carry PigeonClockPigeon data, and the marker
			// "pigeon.clock.pigeons" tells them apart from homing-table drags.
			event.data = "pigeon.clock.pigeons";
			DragSource ds = (DragSource) event.widget;
			Table t = (Table) ds.getControl();

			TableItem[] items = t.getItems();
			DNDPool.drain();
			for (TableItem item : items) {
				if (item.getChecked()) {
					DNDPool.addObject((PigeonClockPigeon) item.getData());
				}
			}
		}
	}

	/**
	 * 设备绑定状态监控线程
	 * 
	 */
	class DeviceMonitor extends Thread {
		/**
		 * Set by stopWork, or by the catch in run when any exception occurs; the loop reads it
		 * once per pass, about once a second.
		 */
		private boolean stop = false;

		/**
		 * pause and pauseConfirm are volatile: pauseMonitoring spins on another thread until the
		 * loop confirms the pause. stop is not volatile.
		 */
		private volatile boolean pause = false;

		private volatile boolean pauseConfirm = false;

		/**
		 * Last time read from the clock; updatePigeonClockTime formats it for the message bar.
		 */
		private Calendar clockTime;

		private SimpleDateFormat tmf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		/**
		 * Count of consecutive failed online tests, reset to zero on each success.
		 */
		private int errorCount = 0;
		
		public DeviceMonitor(String name) {
			super(name);
		}

		/**
		 * When not paused, each pass tests the link. A success marks the clock online and shows
		 * its time, or the "not formatted" message if connect failed. Because the failure check
		 * below is errorCount > 0, a single failed test calls stopWork. After the loop the clock
		 * is set offline and then closed on the UI thread.
		 */
		public void run() {
			while (!stop) {
				try {
					if (!pause) {
						log.info("Testig online ..."); //$NON-NLS-1$

						if (conn.testOnline()) {
							errorCount = 0;
							log.info("Test online successed, error count = "
									+ errorCount); //$NON-NLS-1$
							informOnline();

							if (isConnected) {
								try {
									clockTime = conn.getPigeonClockTime();
									updatePigeonClockTime();										
								} catch (DeviceException e) {
									e.printStackTrace();
								}
							} else {
								updateMessageBar(Messages
										.getString("PigeonClockViewer_message_device_not_formated")); //$NON-NLS-1$
							}
						} else {
							errorCount++;
							log.info("Test online failed, failed count = "
									+ errorCount); //$NON-NLS-1$
							if (errorCount > 0) {
								log
										.info("get test online failed, count = "
												+ errorCount
												+ " stopping pigeon clock thread"); //$NON-NLS-1$
								stopWork();
							}
						}
						// Clearing the confirmation after an active pass makes a later
						// pauseMonitoring wait for the loop to confirm again, instead of seeing a
						// confirmation from an earlier pause.
						pauseConfirm = false;
					} else {
						// A paused pass only confirms the pause and skips the device, so the
						// thread holding the pause has the connection to itself.
						pauseConfirm = true;
					}

					// The one-second sleep limits how fast the link is tested and how quickly a
					// pause is confirmed. An interrupt lands in the catch below and ends the loop.
					Thread.sleep(1000);
				} catch (Exception e) {
					// Any exception in a pass, including a runtime failure of testOnline, ends
					// monitoring and marks the clock unconnected; the offline and close steps
					// after the loop still run.
					isConnected = false;
					stop = true;
				}
			}
			informOffline();

			Display disp = Display.getDefault();
			disp.asyncExec(new Runnable() {
				public void run() {
					closePigeonClock();
				}
			});

			log.info("pigeon clock monitor thread terminated");
		}

		private void updateMessageBar(final String text) {

			// syncExec makes the monitor thread wait until the message is shown before it sleeps.
			Display disp = view.getDisplay();
			disp.syncExec(new Runnable() {
				@Override
				public void run() {
					view.showMessage(text);
				}
			});
		}

		void stopWork() {
			stop = true;
		}

		/**
		 * Requests a pause, then spins on the system clock without sleeping for up to 3000 ms
		 * until the loop sets pauseConfirm. It returns whether the confirmation arrived. When the
		 * loop has already confirmed an earlier pause that was not resumed, it returns true at
		 * once.
		 */
		boolean pauseMonitoring() {
			pause = true;

			int timeOut = 3000;

			long curr = System.currentTimeMillis();
			for (long i = curr;; i = System.currentTimeMillis()) {
				if ((i >= (curr + timeOut)) || pauseConfirm) {
					break;
				}
			}

			return pauseConfirm;
		}

		void resumeMonitoring() {
			// Only clears the request; the loop clears pauseConfirm on its next active pass.
			pause = false;
		}

		private void updatePigeonClockTime() {
			// Skipped until a time has been read, so a failed first read leaves the bar unchanged.
			if (clockTime != null) {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						view.showMessage(tmf.format(clockTime.getTime())); //$NON-NLS-1$
					}

				});
			}
		}

	}

	/**
	 * Stack that switches between the message view and the clock view; setStackView sets it.
	 */
	private StackView stack;

	/**
	 * Takes the clock view from the stack and attaches every drag, drop, export, import and tab
	 * listener. propertyChange and the update methods use view and stack without setting them, so
	 * this must run before the first connection event.
	 */
	public void setStackView(StackView stackView) {
		stack = stackView;
		view = stackView.getPigeonClockView();
		view
				.addPigeonClockRacePigeonDragListener(new PigeonClockRacingPigeonTableDragSourceListener());
		view.setPigeonClockPigeonDragListener(new PigeonClockPigeonTableDragSourceListener());
		view.setPigeonClockPigeonDropListenter(new PigeonClockPigeonTableDropTargetListener());
		view
				.setPigeonClockPigeonExportListerner(new PigeonClockPigeonExportListerner());
		view.setPigeonClockRaceScoreImportListener(new PigeonClockRaceScoreImportListener());
		view
				.setPigeonClockViewTabSelectionListener(new PigeonClockViewTabSelectionListener());
		view.setController(this);
	}

	/**
	 * Handles a new connection. It stops any earlier monitor and waits up to one second for it,
	 * stores the new connection, disconnects an FV connection before connecting, and clears the
	 * cached state. If connect fails, a monitor is still started so the online tests run, and the
	 * view shows the "not formatted" message.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (!event.getPropertyName().equals("pg_conn")) {
			return;
		}
		
		if (monitor != null) {
			try {
				monitor.stopWork();
				monitor.join(1000);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		conn = (IPigeonClockConnection) event.getNewValue();		
		if(conn instanceof FVConnection){
			try {
				FVConnection fvConn = (FVConnection) conn;
				fvConn.disconnect();
			} catch (PigeonClockException e) {
				e.printStackTrace();
			}
		}
		
		isSettingSyn = false;
		isPigeonsSyn = false;
		isRaceSyn = false;
		isLogSyn = false;
		member = null;
		logs = new String[0];

		final Display display = Display.getDefault();
				
		log.info("Connetcing Pigeon Clock with orgPass : " + Context.getWorkspaceDevCode());
		// The raw workspace device code is passed here, not the cleaned deviceCode field.
		if ((conn.connect(Context.getWorkspaceDevCode()))) { //$NON-NLS-1$
			log.info("Conneted,try to get pigeon clock settings ..."); //$NON-NLS-1$

			isConnected = true;
			try {
				settings = conn.getPigeonClockSettings();
				log.info("settings retreived, device addr: " + settings.getDeviceAddress()); //$NON-NLS-1$

				// The member is looked up only when the settings carry a member number; otherwise
				// it stays null from the reset above.
				if (settings.getMemberNo() != null) {
					findMember(settings.getMemberNo());
				}

				// start the monitoring thread
				monitor = new DeviceMonitor(
						"Pigeon Clock Connection Monitor");

				monitor.start();

				// The view reset takes the workspace device version for an FABC connection and the
				// connection's own version for FV; any other connection kind only gets the
				// settings and the view switch.
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						if (view != null && stack != null) {
							if(conn instanceof FABCConnection) {
								view.reset(true, Context.getWorkspaceDeviceVersion());
							}else if(conn instanceof FVConnection){
								view.reset(false, ((FVConnection)conn).getVersion());
							}
							view.setSettings(settings);
							stack.showPigeonClockView();
						}
					}
				});
			} catch (DeviceException e1) {
				// When the settings cannot be read, the connection is closed right away and no new
				// monitor is started for it.
				log.info("open old pigeon clock failed" + e1.getMessage());
				e1.printStackTrace();
				closePigeonClock();
			}			
		} else {
			log.info("Conneting failed"); 

			isConnected = false;

			monitor = new DeviceMonitor(
					"Pigeon Clock Connection Monitor");

			monitor.start();

			display.asyncExec(new Runnable() {
				@Override
				public void run() {
					view.reset(false, null);
					stack
							.getPigeonClockView()
							.showMessage(
									Messages
											.getString("PigeonClockViewer_message_device_not_formated")); //$NON-NLS-1$
					stack.showPigeonClockView();
				}
			});
		}
	}

	/**
	 * Joins the race number and the workspace club number, e.g. number "0001" with club "12345"
	 * gives "000112345"; FV race creation uses this as the race id.
	 */
	private String composeRaceId(String number) {
		StringBuffer sb = new StringBuffer();
		String cn = Context.getWorkspaceClubNumber();
		sb.append(number);
		sb.append(cn);
		return sb.toString();
	}

	/**
	 * Pads a short card RFID on the right with '0' to 16 characters; a value of 16 or more
	 * characters comes back unchanged. For example, a 12-character RFID gets four zeros.
	 */
	private String reformRFID(String cardRFID) {
		StringBuffer sb = new StringBuffer();
		int len = cardRFID.length();
		if (len < 16) {
			sb.delete(0, sb.length());
			sb.append(cardRFID);
			for (int i = 0; i < 16 - len; i++) {
				sb.append('0');
			}
			return sb.toString();
		}
		return cardRFID;
	}

	@Override
	public IDeviceConnection getConnection() {

		return conn;
	}

	public PigeonClockStatus getStatus() {
		return status;
	}

	/**
	 * Imports homing times from checked rows of the homing table (taken from the widget's data)
	 * into local scores. It needs a clock member, and stops at the first null or disposed row.
	 */
	class PigeonClockRaceScoreImportListener implements Listener {

		@Override
		public void handleEvent(Event event) {
			if (member == null) {
				return;
			}
			
			// The widget's data holds the table whose rows carry PigeonClockRacingPigeon objects.
			Table table = (Table) event.widget.getData(); //$NON-NLS-1$
			TableItem[] items = table.getItems();

			boolean imported = false;
			String targetRaceNumber = null;

			int count = 0;
			for (TableItem item : items) {
				if (item == null || item.isDisposed()) {
					break;
				}

				if (item.getChecked()) {
					try {
						PigeonClockRacingPigeon p = (PigeonClockRacingPigeon) item
								.getData();

						String raceNo = p.getRaceNumber();
						// The ring number is used only in log and error text: the bound pigeon's
						// ring number, or the race ring number when the row has no pigeon.
						String ringNo = ""; 
						if (p.getPigeon() != null) 
							ringNo = p.getPigeon().getRingNo() ;
						else 
							ringNo = p.getRaceRingNumber(); 
						
						String raceRingNo = p.getRaceRingNumber();						
						String treadleId = p.getSensorNo();
					
						if (treadleId != null && !"".equals(treadleId) && !UNHOME_FLAG.equals(treadleId)) {
							// A score is found by race number and race ring number. A missing
							// score shows an error box; a score already homed is left alone and
							// not counted.
							Score result = ServiceFactory.getService().getScore(raceNo, raceRingNo);
							if (result == null) {
								Logger.getLogger(this.getClass().getName()).info(
										String.format("Cann't find game result for update. [race#: %s][ring#: %s][race ring#: %s]", raceNo, ringNo, raceRingNo));
								
								MessageBox m = new MessageBox(
										event.display.getActiveShell(),
										SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
								m.setMessage(String.format(Messages
										.getString("LiveRacePane.prompt.invalid_racing_pigoen"), ringNo, raceNo, raceRingNo));
								m.open();
								
							} else if(!result.isHomed()){								
								result.setHomeTime(p.getHomingTime());
								result.setHomeTimeKey(p.getRaceCode());
								result.setVerifyLongitude(p.getHomeLongitude());
								result.setVerifyLatitude(p.getHomeLatitude());
								result.setSource(HomeRecordSource.PIGEON_CLOCK);
								
								/*
								 * 根据有效的信息设置空飞数据
								 */
								result.setSpeed(-1.0);
								result.setDistance(-1.0);
								
								/* 设置归巢鸽通过状态并释放 */
								Pigeon pigeon = service.getPigeon(result.getPigeonId());
								// The pigeon is unlocked only when its lock holds this score's
								// race number, so a lock held for another race is kept.
								if (pigeon != null 
										&& result.getRaceNumber().equals(pigeon.getLock())) {
									service.unlockPigeon(pigeon);
								}

								service.saveScore(result);
								// Keeps the race of the last imported score; only that race's live
								// pane is refreshed below.
								targetRaceNumber = result.getRaceNumber();
								
								TitleCounter titleCounter = Application.getTitleBoard().getTitleCounter();
								/* notify the CounterView to update screen for the homed pigeon */								
								if (titleCounter != null && !titleCounter.isDisposed()) {
									titleCounter.setData(result);							
								}
								imported = true;
								count++;
							}
						}
					} catch (DataAccessException e) {
						e.printStackTrace();
						Util.showErrorBox(Messages.getString("LiveRacePane.error_msg.save_failed"), e);
					}
				}
			}

			// Refreshes scores and team data sheets only when the race controller is showing the
			// race of the last import, then reports how many scores were imported.
			if (imported) {
				RaceController controller = Application.getMainPanel()
						.getRaceController();
				Race currentRace = null;

				currentRace = controller.getRace();
				if (currentRace != null && targetRaceNumber != null
						&& currentRace.getNumber().equals(targetRaceNumber)) {
					LiveRacePane view = controller.getView().getLiveRacePane();
					if (view != null && !view.isDisposed()) {
						view.getManager().updateRaceScores();
						view.getManager().updateTeamRaceDataSheets();
					}
				}

				Util.showInfomationBox(String.format(Messages
						.getString("LiveRacePane.msg.score_import"), count));
			}
		}
	}

	/**
	 * Imports every pigeon in the clock table into the clock member's local pigeons. After the
	 * user confirms, all rows are checked, so the checked test below passes for each row. Each row
	 * becomes a PigeonData for MemberPigeonPanelController.BindProcessor, and the per-ring
	 * messages collected in result are listed after the count.
	 */
	class PigeonClockPigeonExportListerner implements Listener {

		@Override
		public void handleEvent(Event evt) {
			/* 验证用户选择 */
			if (member == null) {
				Util
						.showErrorBox(
								Messages
										.getString("PigeonClockController.msg.cannot_import_pigeons_for_none_member"),
								null);
				return;
			}
			try {
				MemberPanel panel = Application.getMainPanel().getMemberPanel();
				MemberPigeonPanelController mpctrl = panel
						.getMemberPigeonController();
				// The member panel controller is pointed at the clock member, so the bindings and
				// the table refresh below belong to that member.
				mpctrl.setMember(member);
								
				Table table = (Table) evt.widget.getData(); //$NON-NLS-1$
				TableItem[] items = table.getItems();

				MessageBox m = new MessageBox(evt.display.getActiveShell(),
						SWT.APPLICATION_MODAL | SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
				m.setMessage(String.format(Messages
						.getString("PigeonClockController.msg.confirm_import_all"),
						items.length));
				// Cancelling leaves the check marks untouched and imports nothing.
				if (SWT.CANCEL == m.open()) {
					return;
				}

				for (int i = 0; i < items.length; i++) {
					items[i].setChecked(true);
				}

				int count = 0;
				MemberPigeonPanelController.BindProcessor processor = mpctrl.new BindProcessor();
				Map<String, String> result = new HashMap<String, String>();
				for (int i = 0; i < items.length; i++) {
					if (items[i].getChecked()) {
						PigeonClockPigeon p = (PigeonClockPigeon) items[i].getData();
						         
						MemberPigeonPanelController.BindProcessor.PigeonData tpigeon = processor.new PigeonData();
						tpigeon.ringNumber = p.getRingNo();
						tpigeon.ownerId = member.getId();
						tpigeon.gender = p.getGender();
						tpigeon.color = p.getColor();
						tpigeon.iris = p.getIris();						
						tpigeon.raceItems = p.getRaceItems();
						// Only the first 12 characters of the clock race ring number are stored.
						// substring(0, 12) needs at least 12 characters; a shorter value throws,
						// and the RuntimeException catch below ends the import.
						tpigeon.raceRingNumber = p.getRaceRingNo().substring(0, 12);				
						
						boolean saved = processor.importBind(tpigeon, result);
						if (saved) {
							count++;
						}
					}
					
				}

				mpctrl.updateMemberPigeonTable();

				m = new MessageBox(evt.display.getActiveShell(), SWT.OK | SWT.ICON_INFORMATION);
				StringBuffer sb = new StringBuffer();
				sb.append(String.format(Messages.getString("PigeonClockController.msg.import_sucess"), count)).append("\n");				
				for(String ringNo : result.keySet()) {
					sb.append(ringNo).append("    ").append(result.get(ringNo)).append("\n");
				}
				m.setMessage(sb.toString());
				m.open();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
	
	class PigeonClockViewTabSelectionListener extends SelectionAdapter {

		/**
		 * Setting doit to false keeps the current tab while the clock is not connected. Otherwise
		 * the chosen tab loads its data, reading the device only when the matching sync flag is
		 * false.
		 */
		public void widgetSelected(SelectionEvent e) {
			if (!isConnected) {
				e.doit = false;
				return;
			}
			
			if (e.item.equals(view.getTabSettings())) {
				updatePigeonClockSettingsView();
			} else if (e.item.equals(view.getTabPigeons())) {
				log.info("标签点击：取赛鸽列表");
				updatePigeonClockPigeonTable();
			} else if (e.item.equals(view.getTabHomingItem())) {
				log.info("标签点击：取归巢鸽");
				updatePigeonClockRacePigeons();
			} else if (e.item.equals(view.getTabLogItem())) {
				log.info("标签点击：取鸽钟日志");
				updatePigeonClockLogs();
			} else if (view.getTreadleTabItem().equals(e.item)){ 
				updatePadBinds();
			}
		}

	}

	/**
	 * Replaces the clock member used by drops, exports, imports and getMemberName.
	 */
	public void setMember(Member newMember) {
		this.member = newMember;
	}

	/**
	 * Runs every device operation through a cast of conn to FVConnection, so callers must check
	 * isModelFVConnected first.
	 */
	class FVProcessor {
		/**
		 * For each race index it reads the event head and then queries each card index with the
		 * composed race id, which is the race number plus org id. Pigeons not yet in the shared
		 * map are read from their card position and added to it. Races come back sorted with the
		 * latest start first.
		 */
		public List<PigeonClockRace> getRacesFV() throws PigeonClockException {
			List<PigeonClockRace> races = new ArrayList<PigeonClockRace>();

			int raceCount = 0;

			try {
				raceCount = ((FVConnection) conn).getMaxRaceCount()
						.getValue();

				// start and end are declared outside the loop, so each PigeonClockRace gets the
				// values from its own pass.
				Calendar start = null;
				Calendar end;
				int totalPigeons = 0;

				final Display disp = view.getDisplay();
				disp.asyncExec(new Runnable() {
					public void run() {
						view
								.showMessage(Messages
										.getString("PigeonClockViewer_message_reading_races")); //$NON-NLS-1$
					}

				});
				log.info(String.format("比赛数量：%d", raceCount));
				for (int i = 0; i < raceCount; i++) {
					RaceEventInfo ri = ((FVConnection) conn)
							.getRaceInfoByIndex(i);

					start = Calendar.getInstance();
					end = Calendar.getInstance();

					start.setTimeInMillis(ri.getEventHead().getBeginTime()
							.getValue());
					end.setTimeInMillis(ri.getEventHead().getEndTime()
							.getValue());
					
					
					// The head's total only sets how many card indices are queried. Empty
					// responses are skipped, so setTotalPigeons below may count fewer.
					totalPigeons = ri.getEventHead().getTotalCards();
					
					List<PigeonClockRacingPigeon> racingPigeons = new ArrayList<PigeonClockRacingPigeon>();
					String composedRaceId = ri.getEventHead().getRaceNumber()
							+ ri.getEventHead().getOrgId();

					log.info(String.format("比赛编号：%s 赛鸽总数: %d", composedRaceId, totalPigeons));
					for (int j = 0; j < totalPigeons; j++) {
						RaceCardResponse resp = ((FVConnection) conn)
								.queryRaceCard(new RaceCardQuery(composedRaceId, j));
						
						final int total = totalPigeons;
						final int progress = j + 1;
						disp.asyncExec(new Runnable() {
							public void run() {
								view
										.showProgress(
												Messages
														.getString("PigeonClockController.msg.reading_pigeon"),
												total, progress);
							}
						});
						
						// A null response or one with no race id does not become a row.
						if(resp == null || resp.getRaceId() == null || "".equals(resp.getRaceId())) {
							continue;
						}
						
						PigeonClockRacingPigeon pcrp = new PigeonClockRacingPigeon();
						
						PigeonClockPigeon pcp = pigeons.get(resp
								.getCardRFID());
						log.info(String.format("序号： %d 取已读的赛鸽 pigeons pool size: %d pigeon card Id: %s", j, pigeons.size(), resp.getCardRFID()));
						if (pcp == null) {
							// The card's position is looked up by its RFID and then used to read
							// the full card info.
							Position pos = ((FVConnection) conn)
									.getCardPositionById(new CardRFID(resp
											.getCardRFID()));
							log.info(String.format("查找位置 %s -> %d", resp
									.getCardRFID(), pos.getValue()));
							CardInfo ci = ((FVConnection) conn)
									.getCardInfo(new CardInfo(pos));

							PigeonInfo pi = ci.getPigeonInfo();
							PigeonBaseInfo pbi = pi.getBaseInfo();
							RaceInfo pri = pi.getRaceInfo();							
							if (pbi != null && pri != null) {
								String cardNum = "";
								String rfid = "";

								PigeonFeature pf = null;
								PigeonGender gender = null;
								int pigeonColor = -1;
								int pigeonIris = -1;

								double longitude = 0;
								double latitude = 0;

								cardNum = pbi.getCardNumber();

								Xtude l = pri.getLongitude();
								// An area of 'W' makes the longitude negative, e.g. value 116.3
								// with area 'W' gives -116.3; a null Xtude leaves 0.
								if (l != null && l.getArea() == 'W') {
									longitude = -l.getValue();
								} else if (l != null) {
									longitude = l.getValue();
								}

								l = pri.getLatitude();
								if (l != null && l.getArea() == 'W') {
									latitude = -l.getValue();
								} else if (l != null) {
									latitude = l.getValue();
								}

								rfid = pbi.getRFID();
								pf = pbi.getFeature();
								if (pf != null) {
									gender = pf.getGender();
									pigeonColor = pf.getColor();
									pigeonIris = pf.getIris();
								}

								pcp = new PigeonClockPigeon();
								pcp.setRingNo(cardNum);
								pcp.setRaceRingNo(rfid);
								if (gender != null) {	
									pcp
											.setGender((gender == PigeonGender.MALE) ? com.alrilix.pigeon.entity.PigeonGender.MALE
													: com.alrilix.pigeon.entity.PigeonGender.FEMALE);
								}

								if (pigeonColor != -1) {
									pcp.setColor(PigeonFeatherColor
											.getColor(pigeonColor));
								}

								if (pigeonIris != -1) {
									pcp.setIris(PigeonIris.getIris(pigeonIris));
								}

								String treadleId = pri.getTreadleId();

								DeviceTime htm = pri.getHomingTime();
								// When the homing time's text contains "1999-11-30 00:00:00", the
								// alternate home time replaces it.
								if (htm != null
										&& htm.toString().contains(
												"1999-11-30 00:00:00")) {
									htm = pri.getAlterHomeTime();
								}

								if (htm != null) {
									pcp.setHomeTime(htm.getValue());
								}

								if (treadleId != null
										&& !"".equals(treadleId)) {
									pcp.setTreadleId(treadleId);
								}

								String key = pri.getKey();
								// The key is cut to its first 8 characters; a shorter key is kept
								// as is.
								if (key != null) {
									pcp
											.setKey((key.length() >= 8) ? key
													.substring(0, 8) : key);
								}

								int items = pri.getRaceItem();

								// Inverts the low 16 bits, then writes them as binary with the
								// lowest bit first. For example, 0xFFF9 becomes 6, which is "110",
								// reversed to "011". Character i is then bit i, and the string
								// ends at the highest set bit; a result of 0 gives "0".
								items = (items ^ 0x0000FFFF) & 0x0000FFFF;
								String binaryString = Integer
										.toBinaryString(items);
								binaryString = (new StringBuffer(binaryString))
										.reverse().toString();

								pcp.setRaceItems(binaryString);
								pcp.setLatitude(latitude);
								pcp.setLongitude(longitude);

								/* 解析参赛鸽 */
								pigeons.put(pcp.getRaceRingNo(), pcp);
							}
						}

						// pcp stays null when the card read yielded no base or race info, and the
						// homing details are then left unset.
						log.info(String.format("踏板号：%s", (pcp == null) ? null : pcp.getTreadleId()));
						
						// Homing time, sensor, key and coordinates are set only for a pigeon with
						// a treadle id; other rows keep those fields unset.
						if (pcp != null && pcp.getTreadleId() != null && !"".equals(pcp.getTreadleId())) {
							Calendar homeTime = Calendar.getInstance();
							homeTime.setTimeInMillis(resp.getHomeTime().getValue());
							pcrp.setHomingTime(homeTime);
							
							/* Populate homing information */
							pcrp.setSensorNo(pcp.getTreadleId());
							pcrp.setRaceCode(pcp.getKey());
							pcrp.setHomeLongitude(pcp.getLongitude());
							pcrp.setHomeLatitude(pcp.getLatitude());
						}

						/*
						 * 解析比赛卡
						 */
						
						pcrp.setRaceNumber(resp.getRaceId());
						// The race ring number is the first 12 characters of the card RFID,
						// matching the 12-character slice used for exports.
						pcrp.setRaceRingNumber(resp.getCardRFID().substring(0, 12));
						pcrp.setPigeon(pcp);

						racingPigeons.add(pcrp);
					}

					PigeonClockRace pcr = new PigeonClockRace();
					pcr.setRaceNo(ri.getEventHead().getRaceNumber());
					pcr.setOrgId(ri.getEventHead().getOrgId());
					pcr.setStart(start);
					pcr.setEnd(end);
					pcr.setTotalPigeons(racingPigeons.size());
					pcr.setRacingPigeons(racingPigeons);

					races.add(pcr);

					log.info(String.format(
							"比赛：%s 读取完成, 比赛序号 %d of %d ", pcr.getRaceNo(), i,
							raceCount));
				}
			} catch (PigeonClockException e) {
				final Display disp = view.getDisplay();
				disp.asyncExec(new Runnable() {
					public void run() {
						view.showMessage(Messages.getString("PigeonClockController.msg.fail_to_read_racing_pigeon"));
					}
				});
				throw e;
			}

			// Sorts by start time with later starts first; a race with a null start compares as
			// equal to the other race.
			Collections.sort(races, new Comparator<PigeonClockRace>() {
				public int compare(PigeonClockRace o1, PigeonClockRace o2) {
					if (o1 != null && o2 != null) {
						Calendar start1 = o1.getStart();
						Calendar start2 = o2.getStart();
						if (start1 != null && start2 != null) {
							return (start1.after(start2)) ? -1 : 1;
						} else {
							return 0;
						}
					} else {
						return 0;
					}
				}
			});

			return races;
		}

		/**
		 * Writes one race in a fixed order: owner check, clock time check and sync, Ethernet
		 * server address, create race, add every card, confirm, finalize. A failed step ends the
		 * write with a PigeonClockException whose fixed message writeRace matches to pick its
		 * error text. Any null argument returns without touching the device.
		 */
		public void writeRace2PigeonClock(Calendar currentTime, Member member,
				Race race, List<RacingPigeon> racingPigeons)
				throws PigeonClockException {

			if (currentTime == null || member == null || race == null
					|| racingPigeons == null) {
				return;
			}

			final Display disp = view.getDisplay();

			// "wrong member pigeon clock" is the text writeRace compares against to show the
			// owner-mismatch message.
			checkClockOwner(member, "wrong member pigeon clock");

			// 同步时间
			try {
				DeviceTime dt;
				// When the device returns no time, both the gap check and the time sync are
				// skipped.
				if ((dt = ((FVConnection) conn).getDeviceTime()) != null) {
					final long delta = Math.abs(dt.getValue()
							- currentTime.getTimeInMillis());
					
					// The gap is absolute, so a clock ahead or behind is treated alike. syncExec
					// keeps this thread waiting until the modal box is closed, and only then is
					// the exception thrown.
					if (VALID_TIME_DELTA < delta) {
						disp.syncExec(new Runnable() {
							public void run() {
								MessageBox m = new MessageBox(view.getShell(),
										SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
								m
										.setMessage(Messages
												.getString("PigeonClockController.msg.time_delta")
												+ (delta / 1000) + "秒");
								m.open();
							}
						});						
						throw new PigeonClockException("time delta exceed 5 minutes");
					}
										
					// The clock is set from Clock.getCurrentTime(), not from the currentTime
					// argument used for the gap check.
					conn.syncTime(Clock.getCurrentTime());
				}
			} catch (DeviceException e) {
				e.printStackTrace();
				throw new PigeonClockException("pigeon clock exception");
			}

			// 设置以太网IP
			try {
				((FVConnection) conn).setEthernetServerAddress();
			} catch (DeviceException e) {
				e.printStackTrace();
				throw new PigeonClockException("pigeon clock exception");
			}

			// 创建比赛
			String composedRaceId = composeRaceId(race.getNumber());
			// The head carries the composed race id, the race code, start and end, and
			// racingPigeons.size() as the card total; the later confirm uses the same
			// RaceCreateInfo.
			RaceEventInfoHead header = new RaceEventInfoHead(composedRaceId,
					race.getRaceCode(), EventEnable.EVENT_EN, new DeviceTime(
							race.getStart()), new DeviceTime(race.getEnd()), 0,
					racingPigeons.size(), SMSState.SMS_EN, new byte[] { -1, -1 });
			RaceCreateInfo rci = new RaceCreateInfo(header);

			int i;
			try {
				// /创建比赛
				disp.asyncExec(new Runnable() {
					public void run() {
						view
								.showMessage(Messages
										.getString("PigeonClockController.msg.create_race")
										+ composedRaceId);
					}
				});
				((FVConnection) conn).createRaceInfo(rci);
			} catch (PigeonClockException e) {
				disp.asyncExec(new Runnable() {
					public void run() {
						view.showMessage(Messages.getString("PigeonClockController.msg.create_race_failure"));
					}
				});
				throw new PigeonClockException("create race failure");
			}

			try {
				for (i = 0; i < racingPigeons.size(); i++) {

					// Each card RFID is padded to 16 characters with '0' and sent with that
					// pigeon's own race code.
					String cardRFID = racingPigeons.get(i).getRaceRingId();
					String reformededCardRFID = reformRFID(cardRFID);

					String raceCodeOfPigeon = racingPigeons.get(i)
							.getRaceCode();
					AddRaceCardPosponse resp = null;
					try {
						resp = ((FVConnection) conn)
								.addRaceCard(new RaceCard(reformededCardRFID,
										raceCodeOfPigeon));
						int raceItems = resp.getRaceItem();
						log.info("Got race items from pigeon clock FV: " + Integer.toBinaryString(raceItems));
					} catch (PigeonClockException e) {
						throw e;
					}

					final int total = racingPigeons.size();
					final int progress = i + 1;
					view.getDisplay().asyncExec(new Runnable() {
						public void run() {
							view
									.showProgress(
											Messages
													.getString("PigeonClockController.msg.write_racing_pigeon"),
											total, progress);
						}
					});
				}

			} catch (PigeonClockException e) {
				// The first failed card stops the rest: an error box is shown and "add race pigeon
				// failed" is thrown, which writeRace maps to its write-failure text.
				disp.syncExec(new Runnable() {
					public void run() {
						Shell shell = new Shell(disp);
						MessageBox m = new MessageBox(shell, SWT.APPLICATION_MODAL
								| SWT.OK | SWT.ICON_ERROR);
						m
								.setMessage(Messages
										.getString("PigeonClockController.msg.write_racing_pigeon_failure"));
						m.open();
						shell.dispose();
						view.resetMessageBar();
					}
				});
				throw new PigeonClockException("add race pigeon failed");
			}

			// 确认比赛
			final int racingPigeonCount = racingPigeons.size();
			try {
				disp.asyncExec(new Runnable() {
					public void run() {
						view.showMessage(String.format(Messages.getString("PigeonClockController.msg.confirming_writing"), racingPigeonCount));
					}
				});
				((FVConnection) conn).confirmRaceInfo(rci);
			} catch (PigeonClockException e) {
				disp.asyncExec(new Runnable() {
					public void run() {
						view.showMessage(Messages.getString("PigeonClockController.msg.confirming_failure"));
					}
				});
				log.severe("confirm race (race no:" + race.getNumber() + " ) failure");
				throw new PigeonClockException("confirm race failure");
			}

			// 完成操作
			try {
				((FVConnection) conn).finalizeRaceInfo();
				disp.asyncExec(new Runnable() {
					public void run() {
						view.showMessage(""); //$NON-NLS-1$
						view.resetMessageBar();
					}
				});
				log.info(race.getName() + "RACE " + race.getName() //$NON-NLS-1$
						+ " CREATED AND " + racingPigeons.size() //$NON-NLS-1$
						+ " PIGEONS ADDED"); //$NON-NLS-1$
			} catch (PigeonClockException e) {
				log.fine("finalize race (race no:" + race.getNumber() + " ) failure");
				disp.asyncExec(new Runnable() {
					public void run() {
						view.resetMessageBar();
					}
				});
				throw new PigeonClockException("finalize race failure");
			}
		}

		/**
		 * Reads the stored cards in blocks of 80 positions. For example, a count of 170 gives
		 * blocks 0–80 and 80–160, then a remainder block 160–170. Only blocks that come back valid
		 * are loaded, and the pigeons go into a new map keyed by RFID.
		 */
		public Map<String, PigeonClockPigeon> getPigeonsFV()
				throws PigeonClockException {
			Map<String, PigeonClockPigeon> pigeons = new HashMap<String, PigeonClockPigeon>();
			int cardCount = 0;

			try {
				final Display disp = view.getDisplay();
				disp.syncExec(new Runnable() {
					public void run() {
						view
								.showMessage(Messages
										.getString("PigeonClockViewer_message_reading_pigeons")); //$NON-NLS-1$
					}
				});

				cardCount = ((FVConnection) conn).getMaxCardCount()
						.getValue();
				
				log.fine(String.format("读取鸽钟赛鸽 总数：%d", cardCount));
				// The integer division and remainder split the count into full blocks of 80 plus
				// one partial block.
				int batches = cardCount / 80;
				int remainder = cardCount % 80;
				log.fine(String.format("批量数：%d", batches));
				log.fine(String.format("余数：%d", remainder));
				int i = 0;

				for (i = 0; i < batches; i++) {
					CardPositions positions = ((FVConnection) conn).getCardPositions(new CardPositions(i * 80,
							(i + 1) * 80));
					log.fine(String.format("取到 %d 个存储位置, 起始 %d 终止 %d",
							positions.getCardPositions().length, positions
									.getStartIndex(), positions.getEndIndex()));
					log.fine(String.format("读取第 %d 批次：自 %d 至  %d", i, i * 80,
							(i + 1) * 80));

					if (positions.isValid()) {
						logPositions(positions);
						loadPigeons(pigeons, positions, i, cardCount);
					}
				}
				
				// The remainder block is always requested; with a count of 160 it asks for
				// positions 160 to 160.
				CardPositions positions = ((FVConnection) conn).getCardPositions(new CardPositions(i * 80, i * 80 + remainder));
				log.fine(String.format("取到 %d 个存储位置, 起始 %d 终止 %d",
						positions.getCardPositions().length, positions
								.getStartIndex(), positions.getEndIndex()));
				log.fine(String.format("读取 第 %d 批次(余数)：自 %d 至  %d", i, i * 80, i * 80 + remainder));
				log.fine(String.format("余数：%d", i));

				if (positions.isValid()) {
					logPositions(positions);
					loadPigeons(pigeons, positions, i, cardCount);
				}

				disp.asyncExec(new Runnable() {
					public void run() {
						view.resetMessageBar();
					}
				});
			} catch (PigeonClockException e) {
				log.severe("get card  error! " + e.getMessage());
				e.printStackTrace();

				final Display disp = view.getDisplay();
				disp.asyncExec(new Runnable() {
					public void run() {
						view.showMessage(Messages.getString("PigeonClockController.msg.read_failure"));
					}
				});
				throw e;
			}
			return pigeons;
		}

		private void logPositions(CardPositions positions) {
			// Writes the block's range, validity and each position to the log at info level.
			log.info("FROM:" + positions.getStartIndex() + " TO:"
					+ positions.getEndIndex() + " VALID:"
					+ positions.isValid());
			int[] pos = positions.getCardPositions();
			for (int i = 0; i < pos.length; i++) {
				log.info(i + " -> " + pos[i]);
			}
		}

		/**
		 * @param pigeons
		 * @param positions
		 * @param batchNo
		 *            批次序号
		 * @param totalPigeons
		 *            总的赛鸽数量
		 * @throws PigeonClockException
		 */
		private void loadPigeons(Map<String, PigeonClockPigeon> pigeons,
				CardPositions positions, int batchNo, int totalPigeons)
				throws PigeonClockException {
			// Reads card info for each of the endIndex - startIndex positions in the block and
			// stores a PigeonClockPigeon keyed by RFID; a later card with the same RFID replaces
			// an earlier one. Progress is batchNo × 80 + i + 1, e.g. block 2, index 5 gives 166.
			// Cards without base info are logged and do not move the progress.
			final Display disp = view.getDisplay();
			log.fine(String.format("开始读取： 自%d 至 %d", positions.getStartIndex(),
					positions.getEndIndex()));

			for (int i = 0; i < positions.getEndIndex()
					- positions.getStartIndex(); i++) {
				CardInfo ci = ((FVConnection) conn).getCardInfo(new CardInfo(
						new Position(positions.getCardPositions()[i])));

				PigeonInfo pi = ci.getPigeonInfo();
				PigeonBaseInfo pbi = pi.getBaseInfo();
				RaceInfo pri = pi.getRaceInfo();
				if (pbi != null) {
					log.fine(String.format("读到赛鸽信息 %s", pbi.getRFID()));
					String cardNum = "";
					String rfid = "";

					PigeonFeature pf = null;
					PigeonGender gender = null;
					int pigeonColor = -1;
					int pigeonIris = -1;

					cardNum = pbi.getCardNumber();
					rfid = pbi.getRFID();
					pf = pbi.getFeature();
					if (pf != null) {
						gender = pf.getGender();
						pigeonColor = pf.getColor();
						pigeonIris = pf.getIris();
					}

					PigeonClockPigeon pcp = new PigeonClockPigeon();
					pcp.setRingNo(cardNum);
					pcp.setRaceRingNo(rfid);
					if (gender != null) {	
						pcp
								.setGender((gender == PigeonGender.MALE) ? com.alrilix.pigeon.entity.PigeonGender.MALE
										: com.alrilix.pigeon.entity.PigeonGender.FEMALE);
					}

					if (pigeonColor != -1) {
						pcp.setColor(PigeonFeatherColor.getColor(pigeonColor));
					}

					if (pigeonIris != -1) {
						pcp.setIris(PigeonIris.getIris(pigeonIris));
					}

					// pri is read only when the card carries race info.
					if (pri != null) {
					String treadleId = pri.getTreadleId();

					DeviceTime htm = pri.getHomingTime();
					if (htm != null
							&& htm.toString().contains(
									"1999-11-30 00:00:00")) {
						htm = pri.getAlterHomeTime();
					}

					if (htm != null) {
						pcp.setHomeTime(htm.getValue());
					}

					if (treadleId != null
							&& !"".equals(treadleId)) {
						pcp.setTreadleId(treadleId);
					}

					String key = pri.getKey();
					if (key != null) {
						pcp.setKey((key.length() >= 8) ? key.substring(0, 8)
								: key);
					}

					int items = pri.getRaceItem();

					// Same race-item decoding as in getRacesFV: the low 16 bits inverted and
					// written lowest bit first.
					items = (items ^ 0x0000FFFF) & 0x0000FFFF;
					String binaryString = Integer.toBinaryString(items);
					binaryString = (new StringBuffer(binaryString)).reverse()
							.toString();

					pcp.setRaceItems(binaryString);

					if (treadleId != null
							&& !"".equals(treadleId)) {
						pcp.setTreadleId(treadleId);
					}

					}

					pigeons.put(pcp.getRaceRingNo(), pcp);

					final int total = totalPigeons;
					final int progress = batchNo * 80 + i + 1;

					log.fine(String.format("读取进度： %d of %d 序号： %d 读取位置：%d",
							progress, total, i, positions.getCardPositions()[i]));
					disp.syncExec(new Runnable() {
						public void run() {
							view
									.showProgress(
											Messages
													.getString("PigeonClockController.msg.read_racing_pigeon"),
											total, progress);
						}
					});
				} else {
					log.fine(String.format("未读到赛鸽信息 , 赛鸽序号： %d 读取位置：%d", i,
							positions.getCardPositions()[i]));
				}
			}
		}

		/**
		 * Syncs local pigeons into the clock. Pigeons without a ring number or race ring number
		 * are skipped. A card found on the clock is rewritten only when its number, RFID or
		 * feature differs; a card not found is appended at a free position. It returns the number
		 * of cards updated plus appended.
		 */
		public int setPigeonsFV(List<Pigeon> pigeons)
				throws PigeonClockException {
			try {
				int totalOfChanged = 0;

				List<CardInfo> updateList = new ArrayList<CardInfo>();
				List<CardInfo> appendList = new ArrayList<CardInfo>();

				int count = 0;
				for (Pigeon p : pigeons) {
					
					com.alrilix.pigeon.entity.PigeonGender gender = p.getGender();
					PigeonIris iris = p.getIris();
					PigeonFeatherColor color = p.getColor();
					String cardNo = p.getRingNumber();
					String rfid = p.getRaceRingNumber();
					if (cardNo == null || "".equals((cardNo)) || rfid == null || "".equals(rfid)) {
						continue; 
					}
					
					if (rfid.length() < 16) {
						// Short RFIDs are padded to 16 characters with '0' before the position
						// lookup, so they match the form the cards are stored in.
						rfid = formatString(rfid);
					}

					// MALE is matched by ordinal and any other gender becomes FEMALE; iris and
					// color are sent as their ordinals.
					PigeonGender _gender = (gender.ordinal() == 
								com.alrilix.pigeon.entity.PigeonGender.MALE.ordinal()) ? PigeonGender.MALE : PigeonGender.FEMALE;
					int _iris = iris.ordinal();
					int _color = color.ordinal();

					CardInfo ci = new CardInfo(cardNo, rfid, _gender, _iris,
							_color);
					Position pos = ((FVConnection) conn)
					.getCardPositionById(new CardRFID(ci.getPigeonInfo()
							.getBaseInfo().getRFID()));

					// A position of 0xFFFF sends the card to the append list; any other position
					// is read back and compared.
					if (pos.getValue() == 0xFFFF) {
						appendList.add(ci);
					} else {
						CardInfo _ci = new CardInfo(pos);
						_ci = ((FVConnection) conn).getCardInfo(_ci);
						if (!compareCardInfo(ci, _ci)) {
							_ci.setCardNo(ci.getPigeonInfo().getBaseInfo()
									.getCardNumber());
							_ci.setRFID(ci.getPigeonInfo().getBaseInfo()
									.getRFID());
							_ci.setFeature(ci.getPigeonInfo().getBaseInfo()
									.getFeature());

							updateList.add(_ci);
						}
					}
					
					count++;
					final int total = pigeons.size();
					final int progress = count;
					Display disp = view.getDisplay();
					disp.asyncExec(new Runnable() {
						public void run() {
							view
									.showProgress(
											Messages
													.getString("PigeonClockController.msg.check_bind"),
											total, progress);
						}
					});
				}

				for (int i = 0; i < updateList.size(); i++) {
					((FVConnection) conn).modifyRaceCard(updateList.get(i));
					totalOfChanged++;
					
					final int total = updateList.size();
					final int progress = i + 1;
					Display disp = view.getDisplay();
					disp.asyncExec(new Runnable() {
						public void run() {
							view
									.showProgress(
											Messages
													.getString("PigeonClockController.msg.rebind"),
											total, progress);
						}
					});
				}

				int total = appendList.size();
				
				// Free space is the FVConnection capacity minus the cards in use. If the appends
				// do not fit, the shortfall is shown and "lack of card space" is thrown before any
				// append; updates already written stay on the clock.
				int totalStoreUnitUsed = ((FVConnection) conn).getMaxCardCount().getValue();
				int avalableStoreUnits = FVConnection.cardStoreCapacity - totalStoreUnitUsed;
				
				if(avalableStoreUnits < appendList.size()) {
					final int storeSpaceLack = appendList.size() - avalableStoreUnits;
					final Display disp = view.getDisplay();
					disp.asyncExec(new Runnable() {
						public void run() {
							view.showMessage(String.format(Messages.getString("PigeonClockController.msg.lack_of_storage"), storeSpaceLack));
						}
					});
					
					throw new PigeonClockException("lack of card space");
				}
				
				// Appends go in blocks of 80, each with 80 free positions requested first. For
				// example, 170 appends make two full blocks and a final block of 10.
				int writeBatchs = total / 80;
				
				count = 0;
				final int totalProgress = total;
				for (int i = 0; i < writeBatchs; i++) {
					int[] freePositions = ((FVConnection) conn)
							.getFreeCardPositions(new FreeCardPositions(80))
							.getFreeCardPositions();

					for (int j = 0; j < 80; j++) {
						CardInfo ci = appendList.get(i * 80 + j);
						ci.setPosition(freePositions[j]);
						((FVConnection) conn).addRaceCard(ci);
						totalOfChanged++;
						
						count++;
						final int progress = count;
						Display disp = view.getDisplay();
						disp.asyncExec(new Runnable() {
							public void run() {
								view
										.showProgress(
												Messages
														.getString("PigeonClockController.msg.add_bind"),
												totalProgress, progress);
							}
						});
					}
				}

				// The leftover appends use one more free-position request; with no leftover it
				// asks for zero positions and the loop does nothing.
				int[] freePositions = ((FVConnection) conn)
						.getFreeCardPositions(
								new FreeCardPositions(appendList.size() % 80))
						.getFreeCardPositions();
				for (int i = 0; i < appendList.size() % 80; i++) {
					CardInfo ci = appendList.get(writeBatchs * 80 + i);
					ci.setPosition(freePositions[i]);
					((FVConnection) conn).addRaceCard(ci);
					totalOfChanged++;
					
					count++;
					
					final int progress = count;
					Display disp = view.getDisplay();
					disp.asyncExec(new Runnable() {
						public void run() {
							view
									.showProgress(
											Messages
													.getString("PigeonClockController.msg.add_bind"),
											totalProgress, progress);
						}
					});
				}

				Display disp = view.getDisplay();
				disp.asyncExec(new Runnable() {
					public void run() {
						view
								.showSuccess(Messages
										.getString("PigeonClockController.msg.write_pigeon_success"));
					}
				});
				return totalOfChanged;
			} catch (PigeonClockException e) {
				// The failure text stays in the bar for 3 seconds before it is reset, and the
				// exception is thrown on to the caller.
				Display disp = view.getDisplay();
				disp.asyncExec(new Runnable() {
					public void run() {
						view.showMessage(Messages.getString("PigeonClockController.msg.write_pigeon_failure"));
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						view.resetMessageBar();
					}
				});
				log.severe("write pigeons to pigeon clock failed: " + e.getMessage());
				throw e;
			}
		}

		/**
		 * True only when card number, RFID and feature are all equal; the feature is compared with
		 * equals.
		 */
		private boolean compareCardInfo(CardInfo ci, CardInfo _ci) {
			String cardNo = ci.getPigeonInfo().getBaseInfo().getCardNumber();
			String _cardNo = _ci.getPigeonInfo().getBaseInfo().getCardNumber();

			String cardId = ci.getPigeonInfo().getBaseInfo().getRFID();
			String _cardId = _ci.getPigeonInfo().getBaseInfo().getRFID();

			PigeonFeature ft = ci.getPigeonInfo().getBaseInfo().getFeature();
			PigeonFeature _ft = _ci.getPigeonInfo().getBaseInfo().getFeature();

			return cardNo.equals(_cardNo) && cardId.equals(_cardId)
					&& ft.equals(_ft);
		}
		
		/**
		 * Pads on the right with '0' to 16 characters, e.g. "123" followed by thirteen zeros.
		 */
		private String formatString(String s) {
			int len = s.length();
			StringBuilder sb = new StringBuilder();
			sb.append(s);
			
			for(int i = 0; i < 16 - len; i ++) {
				sb.append("0");
			}
			
			return sb.toString();
		}
	}
	
	/**
	 * Runs device operations through a cast of conn to FABCConnection. Calls report success as a
	 * boolean and return values through JNA by-reference holders and byte buffers.
	 */
	class FABCProcessor {
		/**
		 * Empties the shared pigeons map and refills it from each card index, then returns that
		 * same map. The workspace device versions V11 and V13 use the card-info call with an extra
		 * card-id buffer and decode the fields differently. Any failed read shows a failure and
		 * throws.
		 */
		public Map<String, PigeonClockPigeon> getPigeonsFABC()
				throws PigeonClockException {
			pigeons.clear();
			IntByReference cardCount = new IntByReference(0);
			boolean getCardCount = ((FABCConnection) conn)
					.getCardCount(cardCount);

			// If the card count cannot be read, the emptied map is returned with no error.
			if (getCardCount) {
				int count = cardCount.getValue();
				for (int i = 0; i < count; i++) {
					byte[] lpCardNo = new byte[32];
					ByteByReference pPigeonState = new ByteByReference((byte) 0);
					IntByReference pTrainCount = new IntByReference(0);
					IntByReference pSpeed = new IntByReference(0);
					IntByReference pOrder = new IntByReference(0);

					IntByReference pToTalDistace = new IntByReference(0);

					byte[] lpCardId = new byte[32];

					boolean seccess = false;
					if ("V11".equalsIgnoreCase(Context.getWorkspaceDeviceVersion())
							|| "V13".equalsIgnoreCase(Context.getWorkspaceDeviceVersion())) {
						seccess = ((FABCConnection) conn).getCardInfo(i,
								lpCardNo, pPigeonState, pTrainCount, pSpeed,
								pOrder, pToTalDistace, lpCardId);
					} else {
						seccess = ((FABCConnection) conn).getCardInfo(i,
								lpCardNo, pPigeonState, pTrainCount, pSpeed,
								pOrder, pToTalDistace);
					}

					if (!seccess) {
						final Display disp = view.getDisplay();
						disp.asyncExec(new Runnable() {
							public void run() {
								view.showFailure(Messages
										.getString("PigeonClockController.msg.read_failure"));
							}
						});
						throw new PigeonClockException("read pigeon failure");
					}

					PigeonClockPigeon p = new PigeonClockPigeon();
					// The state byte is stored as the feature and then decoded by
					// PigeonFeatureCompiler.
					p.setFeature(pPigeonState.getValue());

					PigeonFeatureCompiler.decompilePigeonFeature(p, 1);

					p.setRank(pOrder.getValue());
					p.setSpeed(pSpeed.getValue());
					p.setTotalDistance(pToTalDistace.getValue());
					p.setTotalTrainning(pTrainCount.getValue());

					if ("V11".equalsIgnoreCase(Context.getWorkspaceDeviceVersion())
							|| "V13".equalsIgnoreCase(Context.getWorkspaceDeviceVersion())) {

						// For V11/V13 the race ring number is the first 12 characters of the card
						// number. The ring number is decoded from the card id, and the race items
						// come from characters 16 to 20 of the card id.
						p.setRaceRingNo(Native.toString(lpCardNo.clone()).trim()
								.substring(0, 12));

						String ringNumberStr = Native.toString(lpCardId.clone()).trim();
						p.setRingNo(FABCConnection
								.unformatRingNo(ringNumberStr));
						p.setRaceItems(FABCConnection.getBinaryString(ringNumberStr.substring(16, 20)));
					} else {
						String ringNo = Native.toString(lpCardNo.clone()).trim()
								.substring(0, 12);

						StringBuffer sb = new StringBuffer();
						// For other versions, a card number starting with '0' gets a '2' in front
						// to form the ring number, e.g. "012345678901" becomes "2012345678901";
						// the race ring number stays the 12 characters without the prefix.
						if (ringNo.charAt(0) == '0') {
							sb.append('2');
						}

						sb.append(ringNo);

						p.setRingNo(sb.toString());
						p.setRaceRingNo(ringNo);
					}

					pigeons.put(p.getRaceRingNo(), p);

					final int total = count;
					final int progress = i + 1;
					final Display disp = view.getDisplay();
					// syncExec keeps reads and progress drawing in step, one card at a time.
					disp.syncExec(new Runnable() {
						public void run() {
							view.showProgress(Messages.getString("PigeonClockController.msg.read_racing_pigeon"), total,
									progress);
						}
					});
				}

				final Display disp = view.getDisplay();
				disp.asyncExec(new Runnable() {
					public void run() {
						view.resetMessageBar();
					}
				});
			}
			return pigeons;
		}

		public void setAntinaPad(int index, String padNumber) throws PigeonClockException {
			// A DeviceException from the treadle write is wrapped, so callers only handle
			// PigeonClockException.
			try {
				((FABCConnection) conn).setTreadle(index, padNumber);
			} catch (DeviceException e) {
				e.printStackTrace();
				throw new PigeonClockException(e);
			}
		}
		
		/**
		 * Adds only the pigeons whose race ring number does not match a card number already on the
		 * clock, and returns how many adds succeeded. A failed add is skipped and the loop goes
		 * on. If the count read fails, the message is shown and the count stays 0, so every pigeon
		 * is appended.
		 */
		public int setPigeonsFABC(List<Pigeon> pigeons) {
			List<Pigeon> appendList = new ArrayList<Pigeon>();
			int count = 0;

			IntByReference cardCount = new IntByReference(0);
			boolean getCardCount = ((FABCConnection) conn)
					.getCardCount(cardCount);
			if (!getCardCount) {
				final Display disp = view.getDisplay();
				disp.asyncExec(new Runnable() {
					public void run() {
						view.showMessage(Messages.getString("PigeonClockController.msg.add_failed")); //$NON-NLS-1$
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						view.resetMessageBar();
					}
				});
			}

			count = 0;
			if (cardCount.getValue() > 0) {
				byte[] lpCardNo = new byte[32];
				ByteByReference pPigeonState = new ByteByReference((byte) 0);
				IntByReference pTrainCount = new IntByReference(0);
				IntByReference pSpeed = new IntByReference(0);

				IntByReference pOrder = new IntByReference(0);
				IntByReference pToTalDistace = new IntByReference(0);
				byte[] lpCardId = new byte[32];

				// first read all exist pigeon's card no 
				List<String> cardNoList = new ArrayList<String>();
				// Card indices whose read fails are left out of the list, so their pigeons may be
				// added again.
				for (int i = 0; i < cardCount.getValue(); i++) {
					if (((FABCConnection) conn).getCardInfo(i, lpCardNo,
							pPigeonState, pTrainCount, pSpeed, pOrder,
							pToTalDistace, lpCardId)) {
						String cardNo = Native.toString(lpCardNo.clone()).trim();
						cardNoList.add(cardNo);
					}
				}			
				
				// second compare the card no in exists card no list with the cardNo of pigeons to be written, 
				// if the pigeon did not exists in cardNoList add it to append list  
				for(Pigeon pigeon : pigeons) {
					boolean exist = false;
					for(String cno : cardNoList) {
						// Matching is exact string equality between the trimmed card number and
						// the pigeon's race ring number.
						if(cno.equals(pigeon.getRaceRingNumber())) {
							exist = true;
							break;
						}					
					}
					
					if(!exist) {
						appendList.add(pigeon);
					}
				}
				
				final Display disp = view.getDisplay();
				disp.asyncExec(new Runnable() {
					public void run() {
						view.resetMessageBar();
					}
				});
			}else {
				appendList.addAll(pigeons);
			}

			count = 0;
			for (Pigeon pigeon : appendList) {
				if (((FABCConnection) conn).addPigeon(pigeon)) {
					count++;
					
					// The progress total is the full input size, so it can stay below 100% when
					// some pigeons were already on the clock.
					final int total = pigeons.size();
					final int progress = count;
					final Display disp = view.getDisplay();
					disp.syncExec(new Runnable() {
						public void run() {
							System.out.println(total + "\t" + progress);
							view.showProgress(Messages.getString("PigeonClockController.msg.add_pigeon"), total,
									progress);
						}
					});
				}
			}
			
			return count;
		}

		/**
		 * Reads every race and keeps only those whose number holds the workspace club number at
		 * characters 8 to 13, compared without case, so the race number must have at least 13
		 * characters. A failed count or race read throws.
		 */
		public List<PigeonClockRace> getRacesFABC() throws PigeonClockException {
			List<PigeonClockRace> races = new ArrayList<PigeonClockRace>();

			IntByReference raceCount = new IntByReference(0);
			boolean success = ((FABCConnection) conn).getRaceCount(raceCount);

			if (success) {
				int count = raceCount.getValue();
				for (int i = 0; i < count; i++) {
					byte[] lpRaceNo = new byte[32];
					DoubleByReference pStartTime = new DoubleByReference(0.0);
					DoubleByReference pCloseTime = new DoubleByReference(0.0);
					IntByReference pCardCount = new IntByReference(0);
					success = ((FABCConnection) conn).getRaceInfo(i,
							lpRaceNo, pStartTime, pCloseTime, pCardCount);
					if (!success) {
						throw new PigeonClockException("cannot get race info");
					}

					String raceNumber = Native.toString(lpRaceNo).trim();

					String clientNumber = (String) raceNumber.subSequence(8, 13);
					int cardCount = pCardCount.getValue();
					if(clientNumber.equalsIgnoreCase(Context.getWorkspaceClubNumber())) {
						List<PigeonClockRacingPigeon> pigeonClockRacingPigeons = getPigeonClockRacingPigeons(
								raceNumber, cardCount);
						PigeonClockRace race = new PigeonClockRace();
						race.setRaceNo(raceNumber);
						race.setOrgId(clientNumber);
						// Start and close times arrive as doubles and are turned into Calendars by
						// Util.DoubleToCalendar.
						race.setEnd(Util.DoubleToCalendar(pCloseTime.getValue()));
						race.setStart(Util.DoubleToCalendar(pStartTime.getValue()));
						race.setTotalPigeons(cardCount);
						race.setRacingPigeons(pigeonClockRacingPigeons);
						races.add(race);
					}
				}
			} else {
				throw new PigeonClockException("cannot get race count");
			}
			return races;
		}

		/**
		 * Reads the homing records of one race by its index. The shared pigeons map is loaded
		 * first when it is empty and the race has cards, so each record can be matched to a clock
		 * pigeon. If the race index is not found, an empty list is returned.
		 */
		private List<PigeonClockRacingPigeon> getPigeonClockRacingPigeons(
				String raceNumber, int pigeonCount)
				throws PigeonClockException {
			List<PigeonClockRacingPigeon> pigeonClockRacingPigeons = new ArrayList<PigeonClockRacingPigeon>();

			if (pigeonCount > 0 && pigeons.size() == 0) {
				getPigeonsFABC();
			}

			int raceIndex = 0;
			IntByReference pRaceIndex = new IntByReference(0);
			boolean success = ((FABCConnection) conn).getRaceIndex(
					raceNumber, pRaceIndex);
			if (success) {
				raceIndex = pRaceIndex.getValue();				
				
				boolean readErrorOccurred = false;
				for (int i = 0; i < pigeonCount; i++) {
					byte[] lpCardInfo = new byte[128];
					DoubleByReference pTime = new DoubleByReference(0.0);
					byte[] lpChannelNo = new byte[16];

					success = ((FABCConnection) conn)
							.getRaceRecord(raceIndex, i, lpCardInfo, pTime,
									lpChannelNo);
					if (success) {
						PigeonClockRacingPigeon racingPigeon = new PigeonClockRacingPigeon();
						racingPigeon.setHomingTime(Util.DoubleToCalendar(pTime
								.getValue()));

						String cardInfo = Native.toString(lpCardInfo);

						racingPigeon.setSensorNo(Native.toString(lpChannelNo));
						
						/* Populate composed race number */
						racingPigeon.setRaceNumber(raceNumber.substring(0, 8));
						

						/* Populaet race ring number */
						racingPigeon.setRaceRingNumber(cardInfo.substring(0, 12));
						
						/* Populate key string */
						racingPigeon.setRaceCode(cardInfo.substring(24, 32));
						
						racingPigeon.setPigeon(pigeons.get(racingPigeon.getRaceRingNumber()));
						
						/* Populate homing information */
						// no matter there was a pad installed or not, set the same Longitude and Latitude in to racingPigeon
						racingPigeon.setHomeLongitude(settings.getLongitude().getValue());
						racingPigeon.setHomeLatitude(settings.getLatitude().getValue());

						pigeonClockRacingPigeons.add(racingPigeon);

						final int total = pigeonCount;
						final int progress = i + 1;
						final Display disp = view.getDisplay();
						disp.asyncExec(new Runnable() {
							public void run() {
								view.showProgress(Messages.getString("PigeonClockController.msg.reading_racing_pigeon"),
										total, progress);
							}
						});
					} else {
						// A failed record is skipped and the loop goes on; one failure message is
						// shown after the loop and nothing is thrown.
						readErrorOccurred = true;
					}
				}
				
				if(readErrorOccurred) {
					final Display disp = view.getDisplay();
					disp.asyncExec(new Runnable() {
						public void run() {
							view.showFailure(Messages.getString("PigeonClockController.msg.reading_racing_pigeon_failure")); //$NON-NLS-1$
						}					
	
					});	
				}
			}

			return pigeonClockRacingPigeons;
		}

		/**
		 * Writes a race in order: owner check, read the clock time and check the gap, set the time
		 * with up to three tries, delete any race of the same number, create the race, add every
		 * card, then confirm. Failures throw "wrong owner", "set time failure" or "operation
		 * failure", which writeRace matches to pick its message.
		 */
		public void writeRace2PigeonClock(Calendar currentTime, Member member,
				Race race, List<RacingPigeon> racingPigeons)
				throws PigeonClockException {
			if (currentTime == null || member == null || race == null
					|| racingPigeons == null) {
				return;
			}

			checkClockOwner(member, "wrong owner");

			Calendar dt = null;
			try {
				dt = ((FABCConnection) conn).getPigeonClockTime();
			} catch (DeviceException e1) {
				log.info("Can't get time from old pigeon clock");
				throw new PigeonClockException("get time failure");
			}
			
			if (dt != null) {
				final long delta = Math.abs(dt.getTimeInMillis()
						- currentTime.getTimeInMillis());
				log.info("time diff: " + (delta / 1000) + " seconds");
				
				final Display disp = view.getDisplay();
				
				// The error box is queued with asyncExec, so the exception is thrown without
				// waiting for the box to close.
				if (VALID_TIME_DELTA < delta) {
					disp.asyncExec(new Runnable() {
						public void run() {
							MessageBox m = new MessageBox(view.getShell(),
									SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
							m
									.setMessage(Messages
											.getString("PigeonClockController.msg_time_delta") + (delta / 1000) + "秒");
							m.open();
						}
					});
					
					throw new PigeonClockException("pigeon clock time delta exceed 5 minutes");
				}
				
				int errorCount = 0;
				// A successful sync sets errorCount to 0 and leaves the loop. Three failed tries
				// 500 ms apart leave it at 3, and the check below then throws.
				while (errorCount < 3) {
					try {
						conn.syncTime(Clock.getCurrentTime());
						errorCount = 0;
						break;											
					} catch (Exception e) {
						log.severe("failed to set pigeon clock time, error count = " + errorCount);
						errorCount++;
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}						
					}
				}
				
				if(errorCount != 0) {
					throw new PigeonClockException("set time failure");
				}
			}

			final Display disp = view.getDisplay();
			final Race _race = race;
			disp.asyncExec(new Runnable() {
				public void run() {
					view.showMessage(Messages
							.getString("PigeonClockController.msg.delete_race")
							+ _race.getNumber());
				}
			});

			// The delete result is only logged and does not stop the write.
			if (((FABCConnection) conn).deletePigeonClockRace(race)) {
				log.info("delete race " + race.getNumber() + " failure.");
			} else {
				log.info("delete race " + race.getNumber() + " success.");
			}

			disp.asyncExec(new Runnable() {
				public void run() {
					view.showMessage(Messages
							.getString("PigeonClockController.msg.create_a_race")
							+ _race.getNumber().substring(0, 8) + " ...");
				}
			});

			boolean createRace = false;
			// Assigns and tests in one step; no cards are written if the race is not created.
			if (createRace = ((FABCConnection) conn).createRace(race)) {
				log.info("race " + race.getNumber() + "created and not confirmed.");
			} else {
				log.info("race " + race.getNumber() + "NOT created.");
			}

			if (createRace) {
				int count = 0;
				boolean isWriteErrorOccured = false;
				for (RacingPigeon rp : racingPigeons) {
					String raceRingNumber = "";

					// Versions other than V11 and V13 derive the race ring number from the ring
					// number. The first 4 characters of the race code are then appended, e.g.
					// "123456789012" with code "ABCD1234" becomes "123456789012ABCD".
					if (!"V11".equals(Context.getWorkspaceDeviceVersion())
							&& !"V13".equals(Context.getWorkspaceDeviceVersion())) {
						raceRingNumber = Util.covertRingNumberToRaceringNumber(rp.getRingNumber());
					} else {						
						raceRingNumber = rp.getRaceRingNumber();
					}
					raceRingNumber = raceRingNumber + rp.getRaceCode().subSequence(0, 4);

					if (((FABCConnection) conn)
							.addRaceCard(raceRingNumber)) {
						count++;
						
						final int total = racingPigeons.size();
						final int progress = count;						
						
						disp.asyncExec(new Runnable() {

							public void run() {
								view
										.showProgress(
												Messages.getString("PigeonClockController.msg_write_racing_pigeon"),
												total, progress);
							}

						});
						
						log.info("race card: " + raceRingNumber + " of "
								+ race.getNumber() + " added ");
					}else {
						// A failed card does not stop the loop; after all cards are tried, any
						// failure throws before the confirm.
						isWriteErrorOccured = true;
					}
				}

				if (isWriteErrorOccured) {
					disp.asyncExec(new Runnable() {
						public void run() {
							view.resetMessageBar();
						}
					});
					throw new PigeonClockException("operation failure");
				} else {
					// Confirm is reached only when every add succeeded, so the list size equals
					// the number of cards written.
					int dwCardCount = racingPigeons.size();
					disp.asyncExec(new Runnable() {
						public void run() {
							view
									.showMessage(Messages
											.getString("PigeonClockController.msg.confirm_racing_pigeon")
											+ dwCardCount + " ...");
						}
					});

					if (((FABCConnection) conn).confirmRace(race,
							dwCardCount)) {

					} else {
						log.info(race.getName() + "writine racing pigeon to pigeon clock failed!");
						disp.asyncExec(new Runnable() {
							public void run() {
								view
										.showMessage(Messages
												.getString("PigeonClockController.msg.confirming_failure"));
							}
						});

						throw new PigeonClockException("operation failure");
					}
				}
			} else {
				disp.asyncExec(new Runnable() {
					public void run() {
						view.resetMessageBar();
					}
				});
				throw new PigeonClockException("operation failure");
			}
		}	
	}
	
	
	/**
	 * Both member numbers must parse as integers and be equal. A non-numeric, missing or other
	 * number is reported as the failure given, the clock belonging to another member.
	 */
	private void checkClockOwner(Member member, String failure) throws PigeonClockException {
		// Leading and trailing spaces are trimmed before parsing, so " 0123" and "123" both give
		// 123 and match.
		try {
			if (Integer.parseInt(member.getNumber().trim()) == Integer.parseInt(settings.getMemberNo().trim())) {
				return;
			}
		} catch (NumberFormatException | NullPointerException e) {
			// reported below like a different member
		}
		throw new PigeonClockException(failure);
	}

	/**
	 * Public access to the monitor's pause for other classes; it has the same 3000 ms wait and the
	 * same rule that a true result must be followed by resumeMonitoring.
	 */
	public boolean pauseMonitoring() {
		boolean result = monitor.pauseMonitoring();
		return result;
	}

	public void resumeMonitoring() {
		monitor.resumeMonitoring();
	}

	/**
	 * Formats the clock and then writes the given settings. For FV this runs on a new thread with
	 * the device code cut or padded to 16 characters, then reloads the settings tab. For FABC it
	 * runs on the calling thread with the code as stored, waits 3 seconds, asks the user to
	 * reconnect, and stops the monitor, which takes the clock offline and closes it.
	 */
	public void format(PigeonClockSetting setting) {
		final PigeonClockSetting _setting = setting;
		
		if (isModelFVConnected()) {
			if (monitor.pauseMonitoring()) {
				new Thread(new Runnable() {
					final Display disp = view.getDisplay();
					
					@Override
					public void run() {
						try {
							disp.asyncExec(new Runnable() {
								@Override
								public void run() {
									view
											.showMessage(Messages
													.getString("PigeonClockController.msg.formating"));
								}
							});
							
							conn.formatPigeonClock(reformDeviceCode(deviceCode));
							
							disp.asyncExec(new Runnable() {
								@Override
								public void run() {
									view
											.showMessage(Messages
													.getString("PigeonClockController.msg.write_member_setting"));
								}
							});
							
							conn.setPigeonClockSettings(_setting);
							// The new member comes from the member number just written, so drops
							// and imports use the new owner.
							member = (Member) service
									.getMemberByNumber(_setting
											.getMemberNo());
							
							disp.asyncExec(new Runnable() {
								@Override
								public void run() {
									view
											.showMessage(Messages
													.getString("PigeonClockController.msg.format_success")); //$NON-NLS-1$
									
									isConnected = true;
									isSettingSyn = false;
									isPigeonsSyn = false;
									isRaceSyn = false;
									
									view.selectSettingTab();
									// The settings reload queued here pauses the monitor again
									// itself, after this thread has resumed it below.
									updatePigeonClockSettingsView();
								}
							});
							
							
						} catch (Exception e) {
							disp.asyncExec(new Runnable() {
								@Override
								public void run() {
									view
											.showMessage(Messages
													.getString("PigeonClockController.msg.format_failure"));									
								}
							});
							e.printStackTrace();
						}
						monitor.resumeMonitoring();
					}
								
				}).start();
			}
		} else if(isModelFABCConnected()) {
			if (monitor.pauseMonitoring()) {
				view
					.showMessage(Messages
						.getString("PigeonClockController.msg.formating"));
			
				try {
					conn.formatPigeonClock(deviceCode);
					Thread.sleep(3000);			
					
					view
						.showSuccess(Messages
							.getString("PigeonClockController.msg.format_success")); //$NON-NLS-1$
			
					
					Display disp = Display.getDefault();
					MessageBox m = new MessageBox(disp.getActiveShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_INFORMATION);
					m.setMessage(Messages.getString("PigeonClockController.msg.format_sucess_reconnect"));
					m.open();						
					
					// Stopping rather than resuming ends the monitor loop even while it is paused,
					// since the loop checks the stop flag on each pass.
					monitor.stopWork();
				} catch (Exception e) {
					Display disp = Display.getDefault();
					MessageBox m = new MessageBox(disp.getActiveShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
					m.setMessage(Messages.getString("PigeonClockController.msg.format_failure_retry"));
					m.open();
										
					e.printStackTrace();
					
					monitor.stopWork();					
				}
			}				
		}
	}
	
	/**
	 * Cuts the device code to 16 characters or pads it on the right with 'F', e.g. "1234" becomes
	 * "1234" followed by twelve 'F'.
	 */
	private String reformDeviceCode(String deviceCode) {
		String devCode = deviceCode;
		
		int len = devCode.length();
		if(len > 16){
			devCode = devCode.substring(0, 16);
		} else{
			StringBuffer sb = new StringBuffer();
			sb.append(devCode);
			for(int i = 0; i < 16 - len; i ++) {
				sb.append("F");
			}
			devCode = sb.toString();			
		}
		
		return devCode;		
	}

	/**
	 * Writes the settings on a worker thread while the monitor is paused, clears the settings,
	 * pigeon and race caches, looks up the member again, and then reloads and selects the settings
	 * tab.
	 */
	public void setup(PigeonClockSetting setting) {
		if (monitor.pauseMonitoring()) {
			final PigeonClockSetting _setting = setting;
			new Thread(new Runnable() {
				@Override
				public void run() {
					view.getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							view
									.showMessage(Messages
											.getString("PigeonClockController.msg.write_member_setting"));
						}
					});

					try {
						conn.setPigeonClockSettings(_setting);
						
						view.getDisplay().asyncExec(new Runnable() {
							@Override
							public void run() {
								view
										.showMessage(Messages
												.getString("PigeonClockController.msg.setting_complete"));
							}
						});
						
						isSettingSyn = false;
						isPigeonsSyn = false;
						isRaceSyn = false;
						
						if (_setting.getMemberNo() != null) {
							findMember(_setting.getMemberNo());
						}
						
						// This thread still holds the pause here, so the reload's pauseMonitoring
						// returns at once and the reload resumes the monitor; the resume below
						// then has no further effect.
						view.getDisplay().syncExec(new Runnable() {
							@Override
							public void run() {
								updatePigeonClockSettingsView();
								view.selectSettingTab();
							}
						});
						
						monitor.resumeMonitoring();
					} catch (DeviceException e) {
						view.getDisplay().asyncExec(new Runnable() {
							@Override
							public void run() {
								view
										.showFailure(Messages
												.getString("PigeonClockController.msg.setting_failed"));
							}
						});
						e.printStackTrace();
						monitor.resumeMonitoring();
					}
				}
			}).start();
		}
	}

	public void clearDuplicate(String padNumber) {
		view.clearDuplicate(padNumber);
	}	
	
	/**
	 * Only an FABC connection can take a treadle write. The result is true only when the pause was
	 * confirmed and the write succeeded, and every path that paused the monitor resumes it.
	 */
	public boolean setAntinaPad(int index, String padNumber) {
		if(monitor.pauseMonitoring()) {
			if(isModelFABCConnected()){
				try {
					fabcProcessor.setAntinaPad(index, padNumber);
					monitor.resumeMonitoring();
					
					return true;
				} catch (PigeonClockException e) {
					e.printStackTrace();
				}
			} 
			
			monitor.resumeMonitoring();
		}
		
		return false;
	}
	
	public void updatePadBinds() {
		// Shows the treadle bindings from the current settings alongside the pads cached by
		// PadViewController.
		view.updatePadBinds(settings.treadles);
		view.updateAvailablePads(PadViewController.getAntinaPadCache());
	}
	
	/**
	 * Entry point for writing a race and its racing pigeons to the clock. The write runs only when
	 * the host time is between the race start and end. For an FV clock with client country "CN",
	 * Clock.isAdjusted() must also be true. After a successful write each racing pigeon is marked
	 * synced and saved. If the pause is not confirmed, nothing is written and no message is shown.
	 */
	public void writeRace(Member member, final Race race, List<RacingPigeon> racingPigeons) {
		Display display = Display.getDefault();
		final Member _member = member;
		final Race _race = race;
		final List<RacingPigeon> _racingPigeons = racingPigeons;
		// With no monitor, no connection event has been handled yet, so an error box is shown and
		// nothing is written.
		if(monitor == null) {
			display.asyncExec(new Runnable() {
				@Override
				public void run() {				
					Shell shell = new Shell(Display.getDefault());
					MessageBox m = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
					m.setMessage(String.format(
							Messages
									.getString("PigeonClockController.msg.pigeon_clock_not_connected"),
							_racingPigeons.size()));			
					m.open();
					shell.dispose();
				}
			});
		}	 			
		else if (monitor.pauseMonitoring()) {	
			Calendar curr = Clock.getCurrentTime();
			// A current time before the start or after the end shows an error, resumes the monitor
			// and returns without touching the clock.
			if(curr.before(race.getStart()) || curr.after(race.getEnd())) {
				display.syncExec(new Runnable() {
					@Override
					public void run() {	
						Util.showErrorBox(String.format(
								Messages.getString("PigeonClockController.msg.before_start_or_after_end"),
								race.getStart(), race.getEnd()),  
								null);
					}
				});
				monitor.resumeMonitoring();
				return;
			}
			
			if (isModelFVConnected()) {
				try {					
					if("CN".equals(Context.getClientCountry())) {
						// Without an adjusted clock, only the "not synced" message is shown and
						// neither the clock nor the racing pigeons change.
						if (Clock.isAdjusted()) {
							fvProcessor.writeRace2PigeonClock(curr, _member, _race, _racingPigeons);
							for (RacingPigeon p : _racingPigeons) {
								p.setPigeonClockSyn(true);
								service.saveRacingPigeon(p);
							}

							display.asyncExec(new Runnable() {
								public void run() {
									Shell shell = new Shell(display);
									MessageBox m = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
									m.setMessage(String
											.format(Messages
													.getString("PigeonClockController.msg.write_success"),
													_racingPigeons.size()));
									m.open();
									CreateRaceBindDialog.clearLastMemberNumber();
									shell.dispose();
								}
							});
						} else {
							display.asyncExec(new Runnable() {
								public void run() {
									Shell shell = new Shell(display);
									MessageBox m = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
									m.setMessage(String
											.format(Messages
													.getString("PigeonClockController.msg.clock_is_not_syn")));
									m.open();
									shell.dispose();
								}
							});
						}
					}else {
						fvProcessor.writeRace2PigeonClock(curr, _member, _race, _racingPigeons);
						for (RacingPigeon p : _racingPigeons) {
							p.setPigeonClockSyn(true);
							service.saveRacingPigeon(p);
						}

						display.asyncExec(new Runnable() {
							public void run() {
								Shell shell = new Shell(display);
								MessageBox m = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
								m.setMessage(String
										.format(Messages
												.getString("PigeonClockController.msg.write_success"),
												_racingPigeons.size()));
								m.open();
								CreateRaceBindDialog.clearLastMemberNumber();
								shell.dispose();
							}
						});
					}
				} catch (PigeonClockException e) {
					display.asyncExec(new Runnable() {
						public void run() {
							Shell shell = new Shell(display);
							MessageBox m = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
							// These texts must match the messages thrown in
							// FVProcessor.writeRace2PigeonClock; any other message gets the
							// general write-failure text.
							if ("wrong member pigeon clock".equals(e.getMessage())) { //$NON-NLS-1$
								m.setMessage(Messages
										.getString("PigeonClockController.msg.pigeon_owner_mismatch")); //$NON-NLS-1$
							} else if ("add race pigeon failed".equals(e.getMessage())) { //$NON-NLS-1$
								m.setMessage(Messages
										.getString("PigeonClockController.msg.write_racing_pigeon_failure")); //$NON-NLS-1$
							} else {
								m.setMessage(Messages
										.getString("PigeonClockController.msg.write_failure")); //$NON-NLS-1$
							}
							m.open();
							shell.dispose();
						}
					});
				} catch (DataAccessException e) {
					log.info("Cannot save Racing pigeon's sync state with pigeon clock");
				} finally {
					view.getDisplay().asyncExec(new Runnable() {
						public void run() {
							view.showMessage(""); //$NON-NLS-1$
						}
					});
				}					
			} else if (isModelFABCConnected()) {
				try {
					fabcProcessor.writeRace2PigeonClock(curr, _member, _race, _racingPigeons);
					for (RacingPigeon p : _racingPigeons) {
						p.setPigeonClockSyn(true);
						service.saveRacingPigeon(p);
					}
					
					CreateRaceBindDialog.clearLastMemberNumber();
					display.asyncExec(new Runnable() {
						@Override
						public void run() {
							MessageBox m = new MessageBox(view.getShell(), SWT.ICON_INFORMATION | SWT.OK);
							m
									.setMessage(String
											.format(
													Messages
															.getString("PigeonClockController.msg.write_success"),
													_racingPigeons.size()));
							m.open();
						}
					});
				} catch (PigeonClockException e) {
					display.asyncExec(new Runnable() {
						@Override
						public void run() {
							MessageBox m = new MessageBox(view.getShell(),
									SWT.ICON_ERROR | SWT.OK);
							// These texts must match the messages thrown in
							// FABCProcessor.writeRace2PigeonClock.
							if ("wrong owner".equals(e.getMessage())) { //$NON-NLS-1$
								m
										.setMessage(Messages
												.getString("PigeonClockController.msg.pigeon_owner_mismatch")); //$NON-NLS-1$
							} else if ("set time failure".equals(e
									.getMessage())) {
								m
										.setMessage(Messages
												.getString("PigeonClockController.msg.set_time_failure")); //$NON-NLS-1$
							} else {
								m
										.setMessage(Messages
												.getString("PigeonClockController.msg.write_failure")); //$NON-NLS-1$
							}
							m.open();
						}
					});
				} catch (DataAccessException e) {
					log
							.info("Cannot save Racing pigeon's sync state with pigeon clock"); //$NON-NLS-1$
				}				
			}
			
			// Clears the homing-race cache so the next visit to that tab reads the clock again,
			// then releases the pause taken above.
			isRaceSyn = false;
			monitor.resumeMonitoring();
		}	
	}
	
	/**
	 * Writes the given pigeons on a worker thread using the processor for the connection kind,
	 * then reloads the clock pigeon table and reports how many cards changed. On a
	 * PigeonClockException, "lack of card space" gets its own message and the monitor is resumed
	 * on the UI thread. A RuntimeException is printed and the monitor resumed.
	 */
	public void addOrUpdatePigeonClockPigeons(final List<Pigeon> pigeons) {
		if (monitor.pauseMonitoring()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						int itemAdded = 0;
						if(isModelFVConnected()) {
							itemAdded = fvProcessor.setPigeonsFV(pigeons);
						} else if(isModelFABCConnected()) {
							itemAdded = fabcProcessor.setPigeonsFABC(pigeons);
						}
							
						isPigeonsSyn = false;																	
						// The monitor is still paused here, so the table reload's pauseMonitoring
						// returns at once and its reader thread resumes the monitor when it
						// finishes.
						updatePigeonClockPigeonTable();
						
						final int total = itemAdded;
						view.getDisplay().asyncExec(new Runnable() {
							public void run() {
								MessageBox m = new MessageBox(view.getShell(), SWT.APPLICATION_MODAL
										| SWT.ICON_INFORMATION | SWT.OK);
								m
										.setMessage(String
												.format(
														Messages.getString("PigeonClockController.msg.imported_success"), //$NON-NLS-1$
														(total)));
								m.open();
							}
						});
					} catch (PigeonClockException e) {
						view.getDisplay().asyncExec(new Runnable() {
							public void run() {
								MessageBox m = new MessageBox(view.getShell(),
										SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
								if(e.getMessage().equals("lack of card space")) {
									m.setMessage(String
											.format(
													Messages.getString("PigeonClockController.msg.lack_of_card_space"), //$NON-NLS-1$
													(pigeons.size())));
								} else {
									m.setMessage(String
											.format(
													Messages.getString("PigeonClockController.msg.imported_failure"), //$NON-NLS-1$
													(pigeons.size())));
								}
								m.open();
								monitor.resumeMonitoring();
							}
						});
					} catch (RuntimeException e) {
						e.printStackTrace();
						monitor.resumeMonitoring();
					}
				}

			}).start();
		}
	}


	private boolean isModelFVConnected() {
		// True only when the current connection is an FVConnection; a null connection gives false.
		return (conn instanceof FVConnection) ? true : false;
	}
	
	private boolean isModelFABCConnected() {
		// True only when the current connection is an FABCConnection; a null connection gives
		// false.
		return (conn instanceof FABCConnection) ? true : false;
	}

	void updateProgress(String msg, int total, int progress) {
		// Passes the progress straight to the view without switching threads, so callers must
		// already be on the UI thread.
		view.showProgress(msg, total, progress);
	};
}
