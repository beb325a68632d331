/*
 * Runs a card-reader polling loop on its own thread and turns each scanned RFID chip ring into
 * either an observer notification or a race collection. Each pass reads a card and filters it
 * through pause, repeat, ring-validity, mode, race-phase, binding and already-collected checks. It
 * then writes a fresh random race code to the card, verifies it by reading back, and hands the
 * card to on-site input or to CollectionProcessor. User feedback runs on the SWT display thread.
 * setConnection and setCollectingRace come before run, and stopWorking ends the loop, which then
 * closes the connection.
 */
package com.alrilix.pigeon.device.cardreader;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.ClockSyncException;
import com.alrilix.pigeon.CollectionProcessor;
import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.DuplicatedAssemblyException;
import com.alrilix.pigeon.InvalidRaceRingException;
import com.alrilix.pigeon.MemberBlockedException;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.NoPigeonBindException;
import com.alrilix.pigeon.control.RacingPigeonInput;
import com.alrilix.pigeon.control.TitleCounter;
import com.alrilix.pigeon.device.DeviceException;
import com.alrilix.pigeon.device.ICardReaderConnection;
import com.alrilix.pigeon.dialog.CreateRaceBindDialog;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class ScannerTask extends Observable implements Runnable{

	/**
	 * During assembly, any chip ring number containing this run of zeros is rejected as
	 * unregistered.
	 */
	private static final String INVALID_CHIP_RING_NUMBER = "00000000";
	private static final SecureRandom RANDOM = new SecureRandom();
	private CardReaderViewer viewer;
	private ICardReaderConnection conn;
	/**
	 * Both flags are written from other threads (stopWorking and a UI runnable) and read by the
	 * loop, hence volatile.
	 */
	private volatile boolean stop = false;
	private volatile boolean isOnline = false;
	private Race activeRace;
	private IDataService service = ServiceFactory.getService();
	/**
	 * Holds the card that most recently received a verified race code. The same chip ring is
	 * skipped until a timer clears this field 3 seconds later.
	 */
	private RFIDCard lastCard = null;
	/**
	 * Set by the binding dialog inside a UI runnable, which cannot assign a local variable.
	 */
	private Pigeon newPigeon;
	private boolean paused = false;
	private CollectionProcessor processor;
	/**
	 * Kept in a field so the duplicate-warning runnable can read it.
	 */
	private RacingPigeon duplicatedRacingPigeon;
	/**
	 * True before run starts and true again once the loop has exited. stopWorking polls it.
	 */
	private boolean stopped = true;
	private Timer timer;
	
	public ScannerTask(CardReaderViewer viewer){
		processor = new CollectionProcessor();
		this.viewer = viewer;
		timer = new Timer();
	}
	
	/**
	 * pause scanning. used when connect to jwing device
	 */
	public void pauseScanning(){
		this.paused  = true;
	}
	
	/**
	 * resume scanning. used when connect to jwing device
	 */
	public void resumeScanning(){
		this.paused  = false;
	}
	
	@Override
	public void run() {
		stopped = false;
		while(true){
			
			if(stop){
				break;
			}
			
			// While paused, the loop neither reads cards nor waits the configured reader interval.
			// It only rechecks every 200 ms.
			if(paused){
				try{
					Thread.sleep(200);
				} catch (InterruptedException e) {
					
				}
				continue;
			}
			
			try {
				Thread.sleep(Config.instance().getCardReaderSpeed());
			} catch (InterruptedException e1) {}
			
			RFIDCard card ;
			
			try {
				card = conn.readCard();
				
				// isOnline is flipped inside the async UI runnable. Until that runnable runs, each
				// further successful read can queue another enable call.
				if(!isOnline){
					Display.getDefault().asyncExec(new Runnable(){
						public void run(){
							viewer.setEnabled(true);
							isOnline = true;
						}
					});
				}
			} catch (DeviceException e) {
				// A read failure requests a stop. Because stopWorking is then called from this
				// same thread, stopped is still false, so it waits about one second before
				// returning. The loop then sees stop and exits.
				e.printStackTrace();
				Util.getLogger().log(Level.WARNING, "Failed reading card, scanning thread exits", e);
				this.stopWorking();
				
				if(conn instanceof CardReaderNGConnection){
					Util.getErrorLogger().log(Level.SEVERE, "reading card on {0} failed", ((CardReaderNGConnection)this.conn).getPortName());
				}
				
				continue;
			}
			
			// Cards read while the viewer itself is paused are discarded, and reading backs off
			// for 3 seconds.
			if(viewer.getStatus().equals(CardReaderViewer.Status.PAUSED)){
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {}
				continue;
			}
			
			if(card == null){
				continue;
			}
			// A card with the same chip ring as the last written card is ignored until the timer
			// clears lastCard, so a card left on the reader is not processed twice.
			if(lastCard != null && lastCard.getElecRingNo().equalsIgnoreCase(card.getElecRingNo())){
				continue;
			}
			
			// check validity of race ring no while scanning card
			if(! service.validateRaceRing(card.getHighTag().substring(0, 8))){
				final RFIDCard invalidCard = card;
				Display.getDefault().syncExec(new Runnable(){
					public void run(){
						MessageBox m = new MessageBox(viewer.getShell(), SWT.ICON_ERROR);
						m.setMessage(String.format(Messages.getString("error_message_invalid_race_ring_for_racing"), invalidCard.getHighTag().substring(0, 8)));
						m.open();
					}
				});
				continue;
				
			}
			
			// for viewing
			if(viewer.getMode().equals(CardReaderViewer.ScannerMode.NORMAL)){
				setChanged();
				notifyObservers(card);
				continue;
			}
			
			// From here on, only ASSEMBLING mode with an active race in the ASSEMBLING phase gets
			// through.
			if(!viewer.getMode().equals(CardReaderViewer.ScannerMode.ASSEMBLING)
					|| activeRace == null || !RacePhase.ASSEMBLING.equals(activeRace.getPhase())){
				continue;
			}
			
			
			// A race already marked collected refuses further cards and shows its number and name.
			if(activeRace.getCollected()){
				Display.getDefault().syncExec(new Runnable(){
					Display disp = Display.getDefault();
					public void run() {
						Shell shell = new Shell(disp);
						MessageBox m = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_INFORMATION);
						m.setMessage(String.format(Messages.getString("msg.race_collection_terminated"), 
								activeRace.getNumber(), activeRace.getName()));
						m.open();
						shell.dispose();
					}
				});
				continue;
			}
			
			
			// 注册了的芯片卡中型出现“00000000”则弹出窗口提示该鸽环未登记
			if(card.getElecRingNo().contains(INVALID_CHIP_RING_NUMBER)){
				final String illegualRingNo = card.getElecRingNo().substring(0, 8);
				Display.getDefault().syncExec(new Runnable(){
					public void run() {
						Shell shell =viewer.getShell();
						MessageBox m = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
						m.setMessage(String.format(Messages.getString("CardReaderWorkThread.msg.unregistered_ring"), illegualRingNo));
						m.open();
					}
				});
				continue;
			}
			
			// 鸽子已经在集鸽
			duplicatedRacingPigeon = null;
			// Both lookups run before either result is acted on. So the binding dialog inside
			// isBoundPigeon can open and save a pigeon even for a card that is then rejected as
			// already collected.
			boolean isBoundPigeon;
			try {
				duplicatedRacingPigeon = isCollected(card);
				isBoundPigeon = isBoundPigeon(card); // isBoundPigeon may create new pigeon
			} catch (DataAccessException e) {
				// A data-service failure stops scanning entirely. The next iteration sees stop and
				// leaves the loop.
				Display.getDefault().asyncExec(new Runnable(){
					public void run() {
						MessageBox m = new MessageBox(viewer.getShell(), SWT.OK | SWT.ICON_ERROR);
						m.setMessage(Messages.getString("CardReaderWorkThread.msg.data_service_offline"));
						m.open();
					}
				});
				this.stopWorking();
				continue;
			}
			// Unbound cards are refused only when on-site chip matching is off. With it on, they
			// continue to the race-code write and RacingPigeonInput.
			if (!isBoundPigeon && !Config.instance().isMatchChipRingOnSite()) {
				Display.getDefault().syncExec(new Runnable(){
					public void run() {
						Shell shell = new Shell();
						MessageBox m = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
						m.setMessage(Messages.getString("CardReaderWorkThread.msg.chip_ring_has_not_bind"));
						m.open();
						shell.dispose();
					}
				});
				continue;
			}
			if (duplicatedRacingPigeon != null) {
				Display.getDefault().syncExec(new Runnable(){
					public void run() {

						// 选中已经收鸽了的集鸽鸽子
						try {
							Application.getTitleBoard().setActiveObject(duplicatedRacingPigeon);
							Application.getMainPanel().getRaceController().getView().getCollectionPane()
									.selectPigeon(duplicatedRacingPigeon);
						} catch (Exception e) {
							e.printStackTrace();
						}

						Shell shell = new Shell();
						MessageBox m = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
						m.setMessage(String.format(Messages.getString("RacePanel.msg.duplicate.collecting"), 
								duplicatedRacingPigeon.getRingNumber(), duplicatedRacingPigeon.getOwnerName(), duplicatedRacingPigeon.getOwnerNumber()));
						m.setText(Messages.getString("RacePanel.messageBox.title.duplicate.collecting"));
						m.open();
						shell.dispose();
					}
				});
				continue;
			}
			try {
				// The race code is written before collection is attempted, so a card can carry a
				// new code even if collection later fails.
				createAndWriteRaceCode(card, conn);
			} catch (WriteCardDeviceException e) {
				Util.getLogger().log(Level.WARNING, "Failed to write race code to card {0}", card.getElecRingNo());

				Display.getDefault().syncExec(new Runnable(){
					public void run() {
						Shell shell = new Shell();
						MessageBox m = new MessageBox(shell);
						m.setMessage(Messages.getString("CardReaderWorkThread.msg.write_race_code_error"));
						m.open();
						shell.dispose();
					}
				});
				continue;
			}
			
			// lastCard is set only after a verified write, so rejected cards can be rescanned at
			// once.
			lastCard = card;
			timer.schedule(new TimerTask(){

				@Override
				public void run() {
					lastCard = null;
				}
				
			}, 3000);

			// if MatchChipRingOnSite is set, call RacingPigeonInput to input racing pigeon
			if (Config.instance().isMatchChipRingOnSite() 				
					&& Application.getMainPanel() != null 
					&&  Application.getMainPanel().getRaceController() != null
					&&  Application.getMainPanel().getRaceController().getView() != null
					&&  Application.getMainPanel().getRaceController().getView().getCollectionPane() != null
					&&  Application.getMainPanel().getRaceController().getView().getCollectionPane().getRacingPigeonInput() != null
					){
				// Every step of the chain above is null-checked before this call. The scanner
				// thread is passed to waitForRacingPigeon only when setChipRing accepts the card,
				// and in either case the loop moves on to the next card.
				RacingPigeonInput racingPigeonInput = Application.getMainPanel().getRaceController().getView().getCollectionPane().getRacingPigeonInput();
				racingPigeonInput.setScannerConnection(conn);
				if (racingPigeonInput.setChipRing(card)) {
					racingPigeonInput.waitForRacingPigeon(Thread.currentThread());
				}
				continue;
			}
			
			try {
				final RacingPigeon rp = processor.collectRacingPigeon(card);
				
				// A null result from the processor skips the card without ringing the bell.
				if(rp == null){
					continue;
				}
				
				conn.bellRing();
				Display.getDefault().syncExec(new Runnable(){
					public void run(){
						TitleCounter titleCounter = Application.getTitleBoard().getTitleCounter();
						if(titleCounter != null && ! titleCounter.isDisposed()){
							titleCounter.setData(activeRace);
						}
						Application.getMainPanel().getRaceController().getView().getCollectionPane().addRacingPigeon(rp);
						
						if (Config.instance().isShowCollectingConfirmDialog()) {
							Shell shell = new Shell();
							MessageBox m = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_INFORMATION);
							m.setMessage(String.format(Messages.getString("RacePanel.msg.duplicate.collecting"), rp.getRingNumber(), rp.getOwnerName(), rp.getOwnerNumber()));
							m.setText(Messages.getString("RacePanel.messageBox.title.collected_success"));
							m.open();
							shell.dispose();
						}

					}
				});
				// With the confirm dialog on, the modal box inside syncExec already holds the loop
				// until it is dismissed. Otherwise an 800 ms pause spaces out successive
				// collections.
				if (!Config.instance().isShowCollectingConfirmDialog()) {
					try {
						Thread.sleep(800);
					} catch (InterruptedException e) {}
				}
			} catch(ClockSyncException | DuplicatedAssemblyException 
					| NoPigeonBindException | InvalidRaceRingException | DataAccessException e1){
				// Collection errors are shown with their own message and logged, and the loop
				// continues with the next card.
				Display display = Display.getDefault();
				display.syncExec(new Runnable(){
					public void run(){
						Shell shell = new Shell();
						MessageBox m = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
						m.setMessage(e1.getMessage());
						m.open();
						shell.dispose();
					}
				});
				Util.getLogger().log(Level.WARNING, e1.getMessage());
			} catch (MemberBlockedException e) {
				e.printStackTrace();
				Display display = Display.getDefault();
				display.syncExec(new Runnable(){
					public void run(){
						Shell shell = new Shell();
						MessageBox m = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
						m.setMessage(Messages.getString("Collection.error.member_blocked"));
						m.open();
						shell.dispose();
					}
				});
			}
			
			
		}
		
		// Teardown closes and nulls the connection, so setConnection must be called again before
		// this task can run again. The viewer is disabled synchronously before run returns.
		stopped = true;
		if(isOnline){
			isOnline = false;
		}
		conn.close();
		conn = null;
		
		Display.getDefault().syncExec(new Runnable(){
			public void run(){
				viewer.setEnabled(false);
			}
		});
		
	}
	
	/**
	 * Looks the card up by chip ring number, and a pigeon with a non-empty member id counts as
	 * bound. With no match, it returns false in every branch, including after a new pigeon has
	 * been saved.
	 */
	private boolean isBoundPigeon(RFIDCard card) throws DataAccessException {
		Pigeon result = service.getPigeonByRaceRingNumber(card.getElecRingNo());
		if (result == null) {
			// The device version is matched by substring of the literal list. For matching
			// versions, and only for cards whose ring number no longer contains the high tag, the
			// user is offered a dialog to bind the card to a new pigeon.
			if ( "V7V8V15V16".contains(Context.getWorkspaceInfo().getDeviceVersion())
				 && !isCleanCard(card)){
				
				Display display = Display.getDefault();
				
				display.syncExec(new Runnable(){
					
					public void run(){
						Shell shell = new Shell(display);
						CreateRaceBindDialog dial = new CreateRaceBindDialog(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
						dial.setRaceRingNumber(card.getElecRingNo());
						newPigeon = (Pigeon) dial.open();
						shell.dispose();
					}
					
				});
				if(newPigeon != null){
					// If the dialog's ring number already belongs to a pigeon, the owning member's
					// name and number are shown instead of saving.
					Pigeon conflict = service.getPigeonByRingNumber(newPigeon.getRingNumber());
					if(conflict != null){
						
						final Member m = service.getMember(conflict.getMemberId());
						
						display.syncExec(new Runnable(){
							public void run(){
								Util.showErrorBox(String.format(Messages.getString("error_bind_conflict"), Util.formatRingNo(conflict.getRingNumber()), m.getName(), m.getNumber()), null);
							}
						});
						
						// A ring-number conflict returns false, so the caller treats the card as
						// unbound.
						return false;
					}
					
					service.savePigeon(newPigeon);
					return false;
				}
				return false;
			}
			return false;
		} 
		
		return result.getMemberId() != null && !"".equals(result.getMemberId());
	}
	
	/**
	 * A card is clean when its electronic ring number still contains its high tag. isBoundPigeon
	 * offers binding only for cards that are not clean.
	 */
	private boolean isCleanCard(RFIDCard card){
		return card.getElecRingNo().contains(card.getHighTag());
	}
	/**
	 * 鸽子已经在集鸽
	 * @param card
	 * @return racing pigeon if exists
	 * @throws DataAccessException
	 */
	private RacingPigeon isCollected(RFIDCard card) throws DataAccessException {
		// Tries the chip ring number first as a chip ring, then the same string as an ordinary
		// ring number within the active race. Returns null if neither matches.
		String raceId = activeRace.getId();
		String chipRingNo = card.getElecRingNo();
		
		RacingPigeon racingPigeon = service.getRacingPigeonByChipRingNo(raceId, chipRingNo);
		
		if (racingPigeon == null) {
			racingPigeon = service.getRacingPigeonByRingNumber(activeRace.getId(), chipRingNo);
		}
		return racingPigeon;
		
	}
	
	/**
	 * Sets the stop flag and polls stopped every 10 ms for at most one second. The result tells
	 * whether the loop actually finished within that time.
	 */
	public boolean stopWorking(){
		stop = true;
		long start = System.currentTimeMillis();
		while (! stopped && 
				(System.currentTimeMillis() - start) < 1000) { // 最长等待1秒钟
			try {
				Thread.sleep(10);
				System.out.println("waiting for scannner to stop");
			} catch (InterruptedException e) { }
		}
		System.out.println("scanner stopped");
		return stopped;
	}

	/**
	 * 生成竞季号并写入芯片卡
	 * @param card
	 */
	private void createAndWriteRaceCode(RFIDCard card, ICardReaderConnection connection) throws WriteCardDeviceException{
		// The code is stored in the card's extra info. After writing, the card is read again, and
		// its trimmed extra info must equal the code, ignoring case. A mismatch, a failed reread
		// or a null reread raises WriteCardDeviceException.
		String randomRaceCode = createNewRandomRaceCode();
		card.setExtraInfo(randomRaceCode);
		connection.writeCard(card);
		RFIDCard cardVerify;
		try {
			cardVerify = connection.readCard();
		} catch (DeviceException e) {
			e.printStackTrace();
			throw new WriteCardDeviceException("Unable to read card again for verification");
		}
		if(cardVerify != null){
			if(randomRaceCode.equalsIgnoreCase(cardVerify.getExtraInfo().trim())){
				Util.getLogger().log(Level.INFO, String.format("Collected %1$tT.%1$tL generated = %2$s, confirm = %3$s", new Date(), randomRaceCode, cardVerify.getExtraInfo()));
			} else {
				Util.getLogger().log(Level.SEVERE, "Race code miss match. ring = {0} code on PC={1} code on ring={2}", new Object[]{card.getElecRingNo(), randomRaceCode, cardVerify.getExtraInfo().trim()});
				throw new WriteCardDeviceException("Race code miss match");
			}
		} else {
			throw new WriteCardDeviceException("Unable to read card again for verification");
		}
	}
	
	private String createNewRandomRaceCode() {
		// Scaling a double in [0,1) by 99999999 and truncating gives 0 to 99999998, and %08d
		// zero-pads it. For example, 0.000123 gives 12299 and the code "00012299".
		int rand = (int) (99999999 * RANDOM.nextDouble());
		return String.format("%08d", rand);
	}
	
	public void setConnection(ICardReaderConnection connection) {
		this.conn = connection;
	}
	
	/**
	 * Passes the same race to the processor, so the phase and collected checks in run and the
	 * collection itself refer to one race.
	 */
	void setCollectingRace(Race activeRace) {
		this.activeRace = activeRace;
		this.processor.setCollectingRace(activeRace);
	}
	
	public void beep() {
		// Only the two named connection classes get the bell; any other implementation stays
		// silent.
		if(conn instanceof CardReaderConnection){
			conn.bellRing();
		} else if (conn instanceof CardReaderNGConnection){
			conn.bellRing();
		}
	}
	
	/**
	 * Writes the card, reads it back, and succeeds only if the first 12 characters of both ring
	 * numbers match, ignoring case. A failed write, a null reread or a DeviceException yields
	 * false.
	 */
	public boolean writeRingNumberToRFIDCard(RFIDCard card){
		try {
			if(!conn.writeCard(card)){
				return false;
			}
			RFIDCard c = conn.readCard();
			
			if(c != null){
				Util.getLogger().log(Level.INFO, "Chip ring reset. ring id = {0} ring no = {1} key = {2}", new Object[]{c.getHighTag(), c.getElecRingNo(), c.getExtraInfo()});
			}
			return c != null && c.getElecRingNo().substring(0, 12).equalsIgnoreCase(card.getElecRingNo().substring(0, 12));
		} catch (DeviceException e) {
			return false;
		}
	}

	public ICardReaderConnection getConnection() {
		return this.conn;
	}
	
	public synchronized void addObserver(Observer o){
		super.addObserver(o);
	}

	public boolean isStopped() {
		return stopped;
	}

}
