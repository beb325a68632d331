/*
 * Coordinates a pad connection with its view and a background monitor thread. A "treadle_conn"
 * property change brings a new AntinaPadConnection. The controller stops any earlier monitor, logs
 * in, reads the pad state and number on the UI thread, shows the view and starts a
 * ConnectionMonitor that polls every 300 ms. The monitor fires PROP_TREADLE_CONTROLLER on going
 * online or offline, and when polling ends it closes the port on the UI thread. A click on the
 * message bar pauses the monitor, reads the stored homing records into the view and resumes
 * polling.
 */
package com.alrilix.pigeon.device.antinapad;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.control.StackView;
import com.alrilix.pigeon.device.DeviceException;
import com.alrilix.pigeon.device.IDeviceConnection;
import com.alrilix.pigeon.device.IDeviceViewController;
import com.alrilix.pigeon.device.pigeonclock.PigeonClockRacingPigeon;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.TreeSet;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Display;

public class PadViewController implements IDeviceViewController, PropertyChangeListener {
	
	public static final String PROP_TREADLE_CONTROLLER = "treadle_status"; //$NON-NLS-1$
	
	/**
	 * Listeners get PROP_TREADLE_CONTROLLER events whose new value is this controller.
	 */
	private PropertyChangeSupport changes = new PropertyChangeSupport(this);
	private StackView stack;
	private PadView view; 
	private ConnectionMonitor monitor;
	private AntinaPadConnection conn;
	private boolean isOnline = false;
	/**
	 * Static, so it is shared by every controller: a sorted set of pad numbers seen, with
	 * duplicates collapsed.
	 */
	private static TreeSet<String> antinaPadCache = new TreeSet<String>();
	/**
	 * Snapshot taken at connect time; the click handler reads its record range from here rather
	 * than querying again.
	 */
	private  AntinaPadConnection.PadState padState;
	/**
	 * Guards the click handler against starting a second read while one is running.
	 */
	public  boolean isReading = false;
	private String padNum;
		
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changes.addPropertyChangeListener(listener);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changes.removePropertyChangeListener(listener);
	}
	
	/**
	 * Must be called before any treadle_conn event, since propertyChange uses stack and view.
	 */
	public void setStackView(StackView stackView){
		this.stack = stackView;		
		this.view = stackView.getTreadleView();
		this.view.setMessagebarClickListener(new MessageBarClickListener());
	}
	
	public static TreeSet<String> getAntinaPadCache(){
		return antinaPadCache;
	}
			
	public void propertyChange(PropertyChangeEvent event) {
		if (!event.getPropertyName().equals("treadle_conn"))
			return;
		// The old monitor is only flagged to stop. It exits after its current sleep, and since
		// conn has been replaced by then, it closes only its own old connection.
		if (monitor != null) {
			monitor.stopMoniting();		
		}								
		this.conn = (AntinaPadConnection) event.getNewValue();
		this.conn.setController(this);
		final Display display = Display.getDefault();				
		// The workspace device code is the login password, and login runs on the event's thread.
		final boolean isConnected = conn.connect(Context.getWorkspaceDevCode());
		if(isConnected){			
			// syncExec runs on the UI thread and blocks this thread until the block finishes.
			display.syncExec(new Runnable(){
				public void run() {
					PadViewController.this.padState = PadViewController.this.conn.getPadState();		
					if(PadViewController.this.padState!=null){
					   // The pad number is cached and shown only when it can be read; the monitor
					   // starts either way.
					   if((PadViewController.this.padNum = PadViewController.this.getPadNumber()) !=null){
						  PadViewController.antinaPadCache.add( PadViewController.this.padNum);				
						  PadViewController.this.view.showMessage(String.format(Messages.getString("TreadleViewController.text.pad_number"), //$NON-NLS-1$
							                                  PadViewController.this.padNum, PadViewController.this.padState.getRecCount()));						
					   }					   
					   PadViewController.this.monitor = new ConnectionMonitor();
					   PadViewController.this.monitor.start();
					   PadViewController.this.stack.showTreadleView();
					}else{
						// Without a state reply the port is closed and the message view shown, and
						// no monitor is started.
						PadViewController.this.closeTreadle();
					}
				}	   				   
			});
		}else{
			// A failed login still shows the view, with the not-formatted message, and starts
			// monitoring.
			display.syncExec(new Runnable(){				
					public void run(){
						PadViewController.this.view.showMessage(Messages.getString("TreadleViewer_message_device_not_formated")); //$NON-NLS-1$	
						PadViewController.this.monitor = new ConnectionMonitor();
						PadViewController.this.monitor.start();
						PadViewController.this.stack.showTreadleView();
					}					   
			});
		}
	}
	
	private void closeTreadle(){
		this.conn.close();
		this.stack.showMessageView();	
	}
	
	/**
	 * Fires only on the offline-to-online step. The null old value makes PropertyChangeSupport
	 * deliver it even though the new value is the same controller each time.
	 */
	private void informOnline(){
		if(!isOnline){
			isOnline = true;
			changes.firePropertyChange(PROP_TREADLE_CONTROLLER, null, this);		
		}
	}
	
	private void informOffline(){
		if(isOnline){
			isOnline = false;
			changes.firePropertyChange(PROP_TREADLE_CONTROLLER, null, this);
		}
	}
	
	class ConnectionMonitor extends Thread {
		
		private boolean stop = false;
		/**
		 * Captured when the thread object is built, which follows the assignment of conn, so the
		 * exit code can tell whether this connection is still current.
		 */
		private final AntinaPadConnection monitoredConn = PadViewController.this.conn;
		/**
		 * Volatile because the UI thread sets it while this thread reads it.
		 */
		private volatile boolean pause = false;
		private boolean pauseConfirm = false;
		
		public void run() {
			while(!this.stop) {
				try{		
					// While paused, testOnline is not called, so a reader has the port alone;
					// pauseConfirm reports that this loop has seen the pause.
					if (!pause) {					
						if (monitoredConn.testOnline()) {
							PadViewController.this.informOnline();							
						}else{
							// A failed online test ends polling, just as any exception does.
							stop = true;
						}
						pauseConfirm = false;
					}else{
						pauseConfirm = true;
					}
					Thread.sleep(300);
				}catch (Exception e) {
					e.printStackTrace();
					stop = true;
				}
			}

			// Fires only if an online event was sent before.
			PadViewController.this.informOffline();
			
			Display disp = PadViewController.this.view.getDisplay();
			disp.asyncExec(new Runnable(){
				public void run(){
					// If this is still the current connection, the port is closed and the message
					// view shown; if conn was replaced, only the old port is closed and the view
					// is left alone.
					if (PadViewController.this.conn == monitoredConn) {
						PadViewController.this.closeTreadle();
					} else {
						monitoredConn.close();
					}
				}
			});
		}
		
		void stopMoniting(){
			stop = true;			
		}
		
		/**
		 * Spins on the caller's thread for up to 3000 ms until the loop sets pauseConfirm,
		 * normally within one 300 ms sleep. It returns false if no confirmation arrives, and pause
		 * stays set.
		 */
		boolean pauseUpdateTime(){	
			pause = true;
			final int timeOut = 3000; //ms
			final long curr = System.currentTimeMillis();
			for(long i = curr; i < curr+timeOut; i = System.currentTimeMillis()){
				if(pauseConfirm){
					break;
				}
			}
			return pauseConfirm;
		}
		
		void resumeUpdateTime() {
			pause = false;
		}
	}
	
	public IDeviceConnection getConnection(){
		return this.conn;
	}
	
	public String getPadNumber(){
		return conn.getPadNumber();
	}
	
	/**
	 * Reports the outcome in the message bar instead of throwing.
	 */
	public void format(){
		try{
			this.conn.format();
			this.view.showMessage(Messages.getString("treadle_controller_err_format_success"));//$NON-NLS-1$
		}catch(DeviceException e){
			this.view.showMessage(Messages.getString("treadle_controller_err_format_failed"));	//$NON-NLS-1$
			e.printStackTrace();
		}
	}

	class MessageBarClickListener extends MouseAdapter {

		@Override
		public void mouseUp(MouseEvent e) {
			if(!PadViewController.this.isReading){
				PadViewController.this.isReading = true;
				// Records are read only after the pause is confirmed. Indices run from firstRec
				// for recCount entries, so first 5 and count 3 read 5, 6 and 7. Failed reads are
				// skipped, and each record is tagged with the pad number.
				if(PadViewController.this.monitor.pauseUpdateTime()){		
					if(PadViewController.this.padState != null){
						int total = PadViewController.this.padState.getRecCount();	
						int startAt = PadViewController.this.padState.getFirstRecIndex();	
						for(int i=startAt;i<startAt+total;i++){
							PigeonClockRacingPigeon p = PadViewController.this.conn.readRacingPigeon(i);
							if(p != null){
								p.setSensorNo(PadViewController.this.padNum);
								PadViewController.this.view.addHomeRecItem(p);	
							}						
						}							
				    }			    
					PadViewController.this.monitor.resumeUpdateTime();
				}
				PadViewController.this.isReading = false;
			}				
		}
		
	}
	
}
