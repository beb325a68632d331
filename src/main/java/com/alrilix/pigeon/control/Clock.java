/*
 * Shows the synchronized date, weekday and time, and is the source of that time for other code.
 * getCurrentTime adds a static millisecond drift to the system clock. NetSynThread and
 * setStickTime set that drift and raise the shared isAdjusted flag, while CDMATimeThread reads a
 * time from serial ports and resets the drift to 0. A display thread started by the constructor
 * redraws every second and shows a warning while isAdjusted is false. Once the clock is adjusted,
 * that thread treats a jump of more than 3 seconds, or any backward step, as an error that clears
 * the flag and starts a new network sync.
 */
package com.alrilix.pigeon.control;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.SyncTime;
import com.alrilix.pigeon.device.CommPortListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * The clock display the current synchronized time on UI, the methods provide
 * current time is also provided by this clock, if you need time information,
 * DO NOT create <code>Calendar</code> object directly, use static methods it
 * provided instead.
 * 
 */
public class Clock extends Composite {
	private Logger log = Logger.getLogger(this.getClass().getName());
	/**
	 * Milliseconds added to the system clock by getCurrentTime; stays 0 until a sync sets it.
	 */
	private static long timeDrift = 0;
	/**
	 * Shared across threads: the sync loops run until it is true, and the display loop checks for
	 * clock jumps only while it is true.
	 */
	private static volatile boolean isAdjusted = false;
	private SimpleDateFormat df = new SimpleDateFormat("yyyy - MM - dd");
	private SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss");

	private CLabel dateLabel;
	private CLabel weekLabel;
	private CLabel timeLabel;
	private CLabel warnIcon;

	private NetSynThread netSynThread;
	private CDMATimeThread cdmaTimeThread;
	/**
	 * Performance-counter ticks per millisecond, set once when the class loads.
	 */
	private static double frequency = 0;
	private static long prev;
	private Locale locale = Locale.getDefault();
	private static long current;
	private static double elapseTime;

	/**
	 * The one Calendar that getCurrentTime overwrites and returns to every caller; callers that
	 * keep a value should clone it, as the display loop does.
	 */
	private static Calendar clock;
	static long last;
	static long lastTimeDrift;
	static {
		// load the native performance counter library
		File libPath = new File(System.getenv().get("ALLUSERSPROFILE")
				+ File.separator + ".pigeon" + File.separator + "lib");
		// System.load needs an absolute path. If clock.dll is not in the .pigeon lib folder under
		// ALLUSERSPROFILE, it throws UnsatisfiedLinkError and the class cannot be initialised.
		String lib = libPath.getAbsolutePath() + File.separator + "clock.dll";
		System.load(lib);
		// Turns ticks per second into ticks per millisecond, e.g. 10,000,000 becomes 10000.0.
		frequency = QueryPerformanceFrequency() / (1000.0);
		elapseTime = 0;
		clock = Calendar.getInstance();
		last = 0;
		lastTimeDrift = 0;
	}

	static native long QueryPerformanceFrequency();

	static native long QueryPerformanceCounter();

	/**
	 * Create the composite.
	 * 
	 * @param parent
	 * @param style
	 */
	public Clock(Composite parent, int style) {
		super(parent, style);
		// Three columns: date, weekday and warning icon share the first row, and the time label
		// spans all three on the row below.
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.verticalSpacing = 0;
		this.setLayout(gridLayout);

		dateLabel = new CLabel(this, SWT.NONE);
		dateLabel.setBottomMargin(1);
		dateLabel.setTopMargin(1);
		dateLabel.setAlignment(SWT.CENTER);
		dateLabel
				.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1,
						1));
		dateLabel.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.NORMAL));
		dateLabel.setText("");
		dateLabel.setToolTipText(Messages.getString("Clock_tooltip_text_double_click"));
		weekLabel = new CLabel(this, SWT.NONE);
		weekLabel.setBottomMargin(1);
		weekLabel.setTopMargin(1);
		weekLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false,
				false, 1, 1));
		weekLabel.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.NORMAL));
		weekLabel.setText("");
		weekLabel.setToolTipText(Messages.getString("Clock_tooltip_text_double_click"));

		warnIcon = new CLabel(this, SWT.NONE);
		warnIcon.setTopMargin(0);
		warnIcon.setBottomMargin(0);
		warnIcon.setAlignment(SWT.RIGHT);
		GridData gd_warnIcon = new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1);
		gd_warnIcon.widthHint = 24;
		warnIcon.setLayoutData(gd_warnIcon);
		warnIcon.setImage(SWTResourceManager.getImage(this.getClass(),
				"/com/alrilix/pigeon/icons/warning.png"));
		warnIcon.setToolTipText(Messages.getString("Clock.promp.time_unsyn"));

		timeLabel = new CLabel(this, SWT.NONE);
		timeLabel.setBottomMargin(1);
		timeLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
		timeLabel.setFont(SWTResourceManager.getFont("DigifaceWide", 24,
				SWT.NORMAL));
		timeLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true,
				false, 3, 1));
		timeLabel.setText("00:00:00");
		timeLabel.setToolTipText(Messages.getString("Clock_tooltip_text_double_click"));
		netSynThread = new NetSynThread("Check Network Time Thread");
		cdmaTimeThread = new CDMATimeThread(
				"Check CDMA Time Synchronizer Thread");

		current = System.currentTimeMillis();
		prev = QueryPerformanceCounter();
		// When the locale's country is CN and the default zone has a zero offset, the GMT+8 offset
		// (28,800,000 ms) is added, so current is compared as China local time.
		if ("CN".equals(locale.getCountry()))
			if (Calendar.getInstance(locale).getTimeZone().getOffset(current) == 0) {
				TimeZone tz = TimeZone.getTimeZone("GMT+8");
				current += tz.getOffset(current);
			}
		// A system time earlier than the last sync time saved in Config triggers a warning box. It
		// is posted with asyncExec so it opens on the UI thread.
		if (current != 0 && current < Config.getInstance().getLastTimeSyn()) {
			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {
					MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL
							| SWT.ICON_WARNING | SWT.OK);
					m.setMessage(Messages.getString("Clock.msg.system_time_error"));
					m.open();
				}
			});

		}

		new Thread(new Runnable() {

			long lastTime = 0;

			@Override
			public void run() {
				while (true) {
					// Clones the shared Calendar so the UI runnable below formats this pass's time
					// even if another caller changes clock meanwhile.
					final Calendar t = (Calendar) getCurrentTime().clone();
					if (isAdjusted) {
						if (lastTime == 0)
							lastTime = t.getTimeInMillis();
						else {
							// Passes are about 1000 ms apart, so a normal delta is near 1000. With
							// lastTime at 50,000, a reading of 53,500 (delta 3500) or 49,800
							// (delta -200) counts as an unexpected change.
							long delta = t.getTimeInMillis() - lastTime;
							if (delta > 3000 || delta < 0) {

								Display.getDefault().asyncExec(new Runnable() {
									public void run() {
										// On the UI thread this marks the clock unsynchronized,
										// which also stops further jump checks, then clears the
										// baseline and starts a fresh network sync thread.
										isAdjusted = false;
										MessageBox mbox = new MessageBox(
												getShell(), SWT.ICON_ERROR | SWT.OK);
										mbox.setMessage(Messages.getString("Clock.error_message.time_changed_unexpectedly"));
										mbox.open();
										lastTime = 0;
										new NetSynThread(
												"Check Network Time Thread")
												.start();
									}
								});
							} else
								lastTime = t.getTimeInMillis();
						}
					}

					Display.getDefault().asyncExec(new Runnable() {

						@Override
						public void run() {
							if (!isAdjusted) {
								warnIcon.setVisible(true);
								timeLabel
										.setForeground(Display.getDefault()
												.getSystemColor(
														SWT.COLOR_RED));
							} else {
								warnIcon.setVisible(false);
								timeLabel
										.setForeground(Display.getDefault()
												.getSystemColor(
														SWT.COLOR_BLACK));

							}
							dateLabel.setText(df.format(t.getTime()));
							weekLabel.setText(t.getDisplayName(
									Calendar.DAY_OF_WEEK, Calendar.LONG,
									Locale.getDefault()));
							timeLabel.setText(tf.format(t.getTime()));
							layout();
						}
					});
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}, "Clock Display Time Thread").start();

	}

	public static boolean isAdjusted() {
		return isAdjusted;
	}

	/**
	 * Get the current time. The milliseconds is accurate.
	 * 
	 * @return the current system time adjustted by reference time got from net
	 *         or rs232 port (if it has)
	 */
	public static Calendar getCurrentTime() {
		// E.g. a system time of 1,000,000 ms with a drift of 250 gives 1,000,250.
		long tm = System.currentTimeMillis() + timeDrift;
		clock.setTimeInMillis(tm);
		return clock;
	}

	/**
	 * Set the clock's time to the specific value.
	 * 
	 * @param stickTime
	 */
	public static void setStickTime(Calendar stickTime) {
		// Stores the difference from the current system time, e.g. a stick time of 10,000 against
		// 9,400 gives a drift of 600, and sets isAdjusted, which ends any running sync loop.
		timeDrift = stickTime.getTimeInMillis()
				- Calendar.getInstance().getTimeInMillis();
		isAdjusted = true;
	}

	/**
	 * A Thread can be started only once, so a second call throws IllegalThreadStateException.
	 */
	public void startSyncTime() {
		netSynThread.start();
	}

	class NetSynThread extends Thread {
		SyncTime netTimeSynchronizer = new SyncTime();

		public NetSynThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			Long drift = null;
			while (!isAdjusted) {

				Clock.this.getDisplay().syncExec(new Runnable() {

					@Override
					public void run() {
						warnIcon
								.setImage(SWTResourceManager
										.getImage(
												this.getClass(),
												"/com/alrilix/pigeon/icons/running.png"));
					}
				});

				drift = netTimeSynchronizer.getNetTimeDrift();
				// Long.MAX_VALUE is the failure value from getNetTimeDrift; on failure the icon
				// goes back to warning and the loop retries after 500 ms.
				if (drift.longValue() != Long.MAX_VALUE) {
					// The drift is applied first so the sync time saved to Config is already
					// corrected; isAdjusted is set even if saving fails.
					timeDrift = drift;
					long timeValue = getCurrentTime().getTimeInMillis();
					Config.getInstance().setLastTimeSyn(timeValue);
					log
							.info("Time synchronized via Internet time service, time drift is :"
									+ drift + "miliseconds");
					try {
						Config.getInstance().save();
						log.info("Internet time logged.");

					} catch (IOException e) {
						e.printStackTrace();
					}
					isAdjusted = true;
				} else {
					Clock.this.getDisplay().asyncExec(new Runnable() {

						@Override
						public void run() {
							warnIcon
									.setImage(SWTResourceManager
											.getImage(
													getClass(),
													"/com/alrilix/pigeon/icons/warning.png"));
						}
					});
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	class CDMATimeThread extends Thread {

		public CDMATimeThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			CommPortListener l = Application.getCommPortListener();
			while (!isAdjusted) {

				 getDisplay().asyncExec(
				 new Runnable(){
				 @Override
				 public void run() {
				 warnIcon.setImage(SWTResourceManager.getImage(this.getClass(),
				 "/com/alrilix/pigeon/icons/warning.png"));
				 }
				 });

				// With no ports found, the pass only sleeps and tries again 2 seconds later.
				int[] ports = CommPortListener.getAvaliablePortNumbers();
				if (ports != null) {
					long tm = 0;
					// A configured printer port limits probing to the port whose "COM"+number name
					// matches; when none is set, every port is tried.
					for (int i = 0; i < ports.length; i++) {
						String printerPort = Config.getInstance()
								.getPrinterPort();
						if (printerPort != null && !printerPort.equals("")
								&& !printerPort.equals("COM" + ports[i]))
							continue;
						 getDisplay().asyncExec(
						 new Runnable(){
						 @Override
						 public void run() {
						 warnIcon.setImage(SWTResourceManager.getImage(this.getClass(),
						 "/com/alrilix/pigeon/icons/running.png"));
						 }
						 });

						// A positive result is taken as seconds; 0 or less is logged as invalid
						// and the next port is tried.
						tm = l.getCDMATime(ports[i]);
						if (tm > 0) {
							TimeZone tz = TimeZone.getDefault();
							// cal is the shared clock Calendar; e.g. tm 100 with an offset of
							// 28,800,000 ms sets it to 28,900,000 ms.
							Calendar cal = getCurrentTime();
							int offset = tz.getOffset(cal.getTimeInMillis());
							cal.setTimeInMillis((tm * 1000) + offset);
							current = cal.getTimeInMillis();
							// Drift goes back to 0, so getCurrentTime returns plain system time;
							// the CDMA value is only logged and saved as the last sync time.
							timeDrift = 0;
							log.info("Time synchronized via CDMA Timer, reset time to :"
									+ new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss.SSS")
											.format(new Date(current)));
							Config.getInstance().setLastTimeSyn(current);
							try {
								Config.getInstance().save();
								log.info("CDMA time logged.");
							} catch (IOException e) {
								e.printStackTrace();
							}

							// The port loop keeps going over the remaining ports; the while loop
							// ends after the 2-second sleep.
							isAdjusted = true;
						} else {
							log.fine("Invalid time form CDMA timer");
						}
					}
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
