/*
 * Receives JMS text messages, appends each raw body to a per-day log file, then parses it as JSON
 * and hands the result to a processor from MessageProcessorFactory, run on a fixed pool of ten
 * threads. Clock home messages are routed by a marker substring in the homing record, then by its
 * exact length. The receiver is only configured here: the inner monitoring thread, started by
 * setMonitor, connects and reconnects it and reports status to the monitor on the SWT display
 * thread. Game-result events reach subscribers through the shared PropertyChangeSupport.
 */
package com.alrilix.pigeon;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alrilix.pigeon.control.MessageServerMonitor;
import com.alrilix.pigeon.entity.GameResult;
import com.alrilix.pigeon.entity.HomeMessage;
import com.alrilix.pigeon.message.ChatingMessage;
import com.alrilix.pigeon.message.MenualHomeMessage;
import com.alrilix.pigeon.message.MessageProcessorFactory;
import com.alrilix.pigeon.message.PigeonClockHomeMessage;
import com.alrilix.pigeon.message.client.PigeonHomingMessageReceiver;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class PigeonHomeController implements MessageListener {

	private Logger log = Logger.getLogger(getClass().getName());
	
	/**
	 * Homing-record lengths, in characters, that route a clock message to the type II processor;
	 * tested only after the location check fails.
	 */
	private static final int[] TYPE_II_HOME_MESSAGE_LENGTHS = { 40, 42 };

	/**
	 * Type III lengths, tested after type II.
	 */
	private static final int[] TYPE_III_HOME_MESSAGE_LENGTHS = { 48, 50, 58 };

	/**
	 * Type V length, tested last; a record that matches none of the checks gets no processor.
	 */
	private static final int[] TYPE_V_HOME_MESSAGE_LENGTHS = { 96 };

	/**
	 * Property name fired by informGameResultAdded and listened for through
	 * addPropertyChangeListener or getInformer.
	 */
	public static final String PROP_GAME_RESULT_ADDED = "game_result_changeed";

    private Config config;

	/**
	 * Size of the pool that runs every processor, so at most ten messages are processed at once.
	 */
	private static final int MAX_MESSAGE_PROCESSOR_TRHEADS = 10;

	private ExecutorService exec;

	private MessageProcessorFactory factory;

	private static final String MESSAGE_LOGFILE_PATH = "MESSAGES";

	/**
	 * Target value that marks a clock message as broadcast; such messages are dropped unless the
	 * config flag allows them.
	 */
	private static final String BROAD_CAST_TARGET = "FFFFF";

	private static final ParserConfig MESSAGE_PARSER_CONFIG = createMessageParserConfig();

	/**
	 * Auto-type is disabled and only the three message classes are accepted, so the instanceof
	 * chain in onMessage sees one of them or a value that matches none and is ignored.
	 */
	private static ParserConfig createMessageParserConfig() {
		ParserConfig parserConfig = new ParserConfig();
		parserConfig.setAutoTypeSupport(false);
		parserConfig.addAccept(ChatingMessage.class.getName());
		parserConfig.addAccept(PigeonClockHomeMessage.class.getName());
		parserConfig.addAccept(MenualHomeMessage.class.getName());
		return parserConfig;
	}

	/**
	 * message server setting
	 */
	private String messageServerAddress;

	/**
	 * service fields
	 */
	private IDataService dataService;

	private MessageView messagePane;

	/**
	 * message server fields;
	 */
	private PigeonHomingMessageReceiver reciever;

    private MessageServerMonitor monitor;

    /**
     * Created with the controller but started only by setMonitor.
     */
    private MessageServerMonitingThread monitoringThread = new MessageServerMonitingThread();

	/**
	 * GUI related fields;
	 */
	private String message;

	private PropertyChangeSupport changes = new PropertyChangeSupport(this);

    /**
     * Filled in the constructor with the messages the data service returns for today.
     */
    private Vector<HomeMessage> homeMessagesOfToday = new Vector<HomeMessage>();

	/**
	 * The receiver gets the broker address and this controller as its listener but is not
	 * connected here; connecting is left to the monitoring thread. If loading today's messages
	 * fails, the trace is printed and the list stays empty.
	 */
	public PigeonHomeController() {
        config = Config.getInstance();
        factory = new MessageProcessorFactory();
        exec = Executors.newFixedThreadPool(MAX_MESSAGE_PROCESSOR_TRHEADS);
        messageServerAddress = Config.getMessageServerAddress().trim();
        dataService = ServiceFactory.getService();
        reciever = new PigeonHomingMessageReceiver();
        reciever.setMessageBrokerURL(messageServerAddress);
        reciever.setHomingListener(this);

        try {
            List<HomeMessage> msg = dataService.getHomeMessageOfToday();
            for (HomeMessage m : msg) {
                homeMessagesOfToday.add(m);
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
	}


	public void init() {
    }


    public void addPropertyChangeListener(PropertyChangeListener listener) {
		changes.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changes.removePropertyChangeListener(listener);
	}

	public PropertyChangeSupport getInformer() {
		return changes;
	}

    /**
     * Must be called at most once, because Thread.start throws IllegalThreadStateException on a
     * second call.
     */
    public void setMonitor(MessageServerMonitor monitor){
        this.monitor = monitor;
        this.monitoringThread.start();
    }

	public void disconnectMessageQueue() throws JMSException {
		if (reciever != null) {
			reciever.disconnect();
		}
	}

	public MessageView getMessagePane() {
		return messagePane;
	}

    public IDataService getDataService(){
        return this.dataService;
    }

	/**
	 * Processors call this from pool threads, so the widget update is posted to the display thread
	 * with asyncExec instead of touching the view directly.
	 */
	public void addChatingMessage(final ChatingMessage msg) {
		Display disp = messagePane.getDisplay();
		disp.asyncExec(new Runnable() {
			public void run() {
				messagePane.addChatingMessage(msg);
			}
		});
	}

	/**
	 * With a null old value PropertyChangeSupport always fires, so listeners see every added
	 * result.
	 */
	public void informGameResultAdded(GameResult result) {
		changes.firePropertyChange(PROP_GAME_RESULT_ADDED, null, result);
	}

	/**
	 * Assumes every message is a TextMessage. The raw text is logged before parsing, so it is
	 * recorded even if parsing or dispatch fails.
	 */
	@Override
	public void onMessage(Message msg) {
		try {
			TextMessage tmsg = (TextMessage) msg;
			message = tmsg.getText();
			Date today = new Date();
            try {
				logMessage(today.getTime(), message);
			} catch (IOException e) {
				// A logging failure is printed and processing continues.
				e.printStackTrace();
			}
			Object obj = JSON.parse(tmsg.getText(), MESSAGE_PARSER_CONFIG);
			if (obj instanceof ChatingMessage) {
				exec.execute(factory.createTextMessageProcessor(this,
						(ChatingMessage) obj));
			} else if (obj instanceof PigeonClockHomeMessage) {
                PigeonClockHomeMessage pgMsg = (PigeonClockHomeMessage) obj;
                // 判断是否是广播信息，并查看是否需要显示这个广播信息
                if (pgMsg.getTarget().equals(BROAD_CAST_TARGET)
                        && !config.IS_BRORDCAST_HOME_MESSAGE_ALLOWED) {
                    return;
                }
                String homeMsg = pgMsg.getHomingRecord();
                // Order matters: a record containing the marker goes to the location processor
                // whatever its length; otherwise a 42-character record goes to type II, 50 to type
                // III, 96 to type V, and 45 to none.
                if (isLocationMessage(homeMsg)) {
                    exec.execute(factory.createLocationMsgProcessor(this, pgMsg));
                } else if (isTypeIIMessage(homeMsg)) {
                    exec.execute(factory.createTypeIIMsgProcessor(this, pgMsg));
                } else if (isTypeIIIMessage(homeMsg)) {
                    exec.execute(factory.createTypeIIIMsgProcessor(this, pgMsg));
                } else if (isFVMessage(homeMsg)) {
                    exec.execute(factory.createFVMsgProcessor(this, pgMsg));
                }
            } else if (obj instanceof MenualHomeMessage) {
                exec.execute(factory.createMenualHomeMessageProcessor(this, (MenualHomeMessage) obj));
            }
		} catch (JMSException e) {
			// Reading the text failed, so the dialog is built on the display thread with a
			// throwaway Shell that is disposed once the box closes.
			Display display = Display.getDefault();
			display.asyncExec(new Runnable() {
				@Override
				public void run() {
					Shell shell = new Shell();
					MessageBox mbox = new MessageBox(shell, SWT.ICON_INFORMATION
							| SWT.OK);
					mbox.setMessage(message);
					mbox.open();
					shell.dispose();
				}
			});
		}
	}

	private boolean isFVMessage(String homeMsg) {
		int len = homeMsg.length();
		for (int i = 0; i < TYPE_V_HOME_MESSAGE_LENGTHS.length; i++) {
			if (len == TYPE_V_HOME_MESSAGE_LENGTHS[i]) {
				return true;
			}
		}
		return false;
	}

	private boolean isLocationMessage(String homeMsg) {
		if (homeMsg.contains("0102030405060708090A0B0C")) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isTypeIIIMessage(String homeMsg) {
		int len = homeMsg.length();
		for (int i = 0; i < TYPE_III_HOME_MESSAGE_LENGTHS.length; i++) {
			if (len == TYPE_III_HOME_MESSAGE_LENGTHS[i]) {
				return true;
			}
		}
		return false;
	}

	private boolean isTypeIIMessage(String homeMsg) {
		int len = homeMsg.length();
		for (int i = 0; i < TYPE_II_HOME_MESSAGE_LENGTHS.length; i++) {
			if (len == TYPE_II_HOME_MESSAGE_LENGTHS[i]) {
				return true;
			}
		}
		return false;
	}

    /**
     * Appends one line of the form [yyyy-MM-dd HH:mm:ss][body] using the local time zone; the file
     * is opened in append mode and closed on every call.
     */
    private void logMessage(long timestamp, String mesageBody) throws IOException {
        SimpleDateFormat msgTimeFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        File msgLog = getMessageFile(timestamp);
        BufferedWriter bw = new BufferedWriter(new FileWriter(msgLog, true));
        Calendar messageTime = Calendar.getInstance();
        messageTime.setTimeInMillis(timestamp);
        bw.write("[");
        bw.write(msgTimeFmt.format(messageTime.getTime()));
        bw.write("][");
        bw.write(mesageBody);
        bw.write("]");
        bw.write("\n");
        bw.flush();
        bw.close();
    }

    /**
     * One file per local calendar day under a MESSAGES folder beside the classpath root, or in the
     * working directory when there is no such root.
     */
    private File getMessageFile(long timestamp) throws IOException {
        Calendar messageTime = Calendar.getInstance();
        messageTime.setTimeInMillis(timestamp);
        int year = messageTime.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based and the parts are joined without padding, so the fifth day
        // of the third month gives msg<year>25.log.
        int month = messageTime.get(Calendar.MONTH);
        int day = messageTime.get(Calendar.DAY_OF_MONTH);
        URL root = this.getClass().getResource("/");
        File base;
        try {
            base = root != null ? new File(root.toURI()) : new File(System.getProperty("user.dir"));
        } catch (URISyntaxException e) {
            // Wrapped so callers deal with a single IOException, which onMessage prints before
            // carrying on.
            throw new IOException(e.getMessage());
        }
        File path = new File(base, MESSAGE_LOGFILE_PATH);
        if (!path.exists()) {
            path.mkdirs();
        }
        File log = new File(path.getAbsolutePath() + File.separator
                + "msg" + year + month + day + ".log");
        if (!log.exists()) {
            log.createNewFile();
        }
        return log;
    }


    /**
     * Runs for the life of the process, checking the receiver every five seconds and attempting a
     * connect only while it reports disconnected.
     */
    class MessageServerMonitingThread extends Thread{

        /**
         * Written by this thread and read later by the runnable posted in updateMonitor on the
         * display thread.
         */
        protected MessageServerMonitor.MESSATE_SERVER_STATUS status;

        public void run(){
            while(true){
                if(!PigeonHomeController.this.reciever.isConnected()){
                    try {
                        PigeonHomeController.this.reciever.connect();
                        // The connected flag is set here after a successful connect and cleared on
                        // failure; the next check depends on it.
                        PigeonHomeController.this.reciever.setConnected(true);
                        PigeonHomeController.this.monitoringThread.status = MessageServerMonitor.MESSATE_SERVER_STATUS.ONLINE;
                        // Status is pushed after each connect attempt, whether it succeeds or
                        // fails; nothing is pushed while the connection holds.
                        updateMonitor();
                    } catch (JMSException e) {
                        PigeonHomeController.this.reciever.setConnected(false);
                        PigeonHomeController.this.monitoringThread.status = MessageServerMonitor.MESSATE_SERVER_STATUS.OFFLINE;
                        System.out.println(e.getMessage());
                        updateMonitor();
                    }
                }
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // Interruption is printed and the loop continues, so interrupting this thread
                    // does not stop it.
                    e.printStackTrace();
                }
            }
        }

        private void updateMonitor(){
            Display display = Display.getDefault();
            display.asyncExec(new Runnable(){
                public void run(){
                    // Guards the case where the monitor field is null when the posted update runs.
                    if(monitor != null){
                        monitor.updateDisplay(status);
                    }
                }
            });
        }
    }



}
