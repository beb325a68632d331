/*
 * Receives pigeon homing messages from a message broker, stores them through the data service and
 * keeps a UI monitor informed of the broker connection. The constructor builds a queue receiver
 * and, when score broadcast is configured, a topic subscriber, but connects neither; the
 * monitoring thread started by setMonitor connects them, retries every five seconds and runs a
 * delayed score-count check. Both message handlers turn JSON into message objects with a parser
 * that only accepts two message types, then create or reset HomeMessage rows around a table lock
 * kept in the data service. Status is shared by the handlers, the monitoring thread and the check
 * task, and is pushed to the monitor on the SWT display thread.
 */
package com.alrilix.pigeon.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.control.Clock;
import com.alrilix.pigeon.control.MessageServerMonitor;
import com.alrilix.pigeon.control.MessageServerMonitor.MESSATE_SERVER_STATUS;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.HomeMessage;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.message.client.HomingMessageSubscriber;
import com.alrilix.pigeon.message.client.PigeonHomingMessageReceiver;
import com.alrilix.pigeon.message.client.ScoreQueueValidator;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.eclipse.swt.widgets.Display;

public class PigeonHomeController {
	Logger log = Logger.getLogger(PigeonHomeController.class.getName());
	static Logger error_log = Util.getErrorLogger();
	/**
	 * Property name used when a manual (IVR) home message has been saved; listeners get the saved
	 * HomeMessage as the new value and null as the old one.
	 */
	public final static String PROP_IVR_MESSAGE_RECEIVED = "ivr_home_message_receive";
	private String messageQueueServerAddress;
	private IDataService dataService;
	private PigeonHomingMessageReceiver reciever;
	private HomingMessageSubscriber subscriber;
	private MessageServerMonitor monitor;
	private MessageServerMonitingThread monitoringThread = new MessageServerMonitingThread();
	private PropertyChangeSupport changes = new PropertyChangeSupport(this);
	/**
	 * Last connection state written by the monitoring thread or the score check; updateMonitor
	 * reads it later on the UI thread, so the display shows whatever value is current at that
	 * moment.
	 */
	private MESSATE_SERVER_STATUS status;
	/**
	 * Pending score-count check; each handled message pushes its start ten seconds ahead, and the
	 * task clears this field when it finishes so the next message creates a new one.
	 */
	private FutureTask confirmRetryTask = null;
	private static final ParserConfig HOME_MESSAGE_PARSER_CONFIG = createHomeMessageParserConfig();

	private static ParserConfig createHomeMessageParserConfig() {
		ParserConfig config = new ParserConfig();
		config.setAutoTypeSupport(false);
		// Nested class names contain '$', as in Outer$Inner; they are registered here as
		// Outer.Inner.
		config.addAccept(PigeonClockHomeMessage.class.getName().replace('$', '.'));
		config.addAccept(MenualHomeMessage.class.getName().replace('$', '.'));
		return config;
	}

	/**
	 * Returns null for null text and lets parse errors escape as exceptions; the resolve step
	 * fills in any "$ref" references before the parser is closed.
	 */
	private static Object parseHomeMessage(String text) {
		if (text == null) {
			return null;
		}
		DefaultJSONParser parser = new DefaultJSONParser(text,
				HOME_MESSAGE_PARSER_CONFIG);
		Object value = parser.parse();
		parser.handleResovleTask(value);
		parser.close();
		return value;
	}

	/**
	 * The queue receiver is always created, the topic subscriber only when score broadcast is
	 * enabled, so the subscriber field can stay null; both broker addresses come from Config, the
	 * queue one chosen by the client country.
	 */
	public PigeonHomeController() {
		this.dataService = ServiceFactory.getService();

		String country = Context.getClientCountry();
		messageQueueServerAddress = Config.getInstance()
				.getMessageQueueServerAddress(country);
		messageTopicServerAddress = Config.getInstance()
				.getMessageTopicServerAddress();
		reciever = new PigeonHomingMessageReceiver();
		reciever.setMessageBrokerURL(messageQueueServerAddress);
		reciever.setHomingListener(new QueueMessageHandler());

		if (Config.getInstance().isScoreBroadcast()) {
			subscriber = new HomingMessageSubscriber();
			subscriber.setMessageBrokerURL(messageTopicServerAddress);
			subscriber.setTopicListener(new TopicMessageHandler());
		}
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
	 * Starts the monitoring thread, so it may only be called once: a second call makes
	 * Thread.start throw IllegalThreadStateException.
	 */
	public void setMonitor(MessageServerMonitor monitor) {
		this.monitor = monitor;
		monitoringThread.start();
	}

	/**
	 * Either side may be null here: the subscriber when score broadcast is off.
	 */
	public void disconnectMessageQueue() throws JMSException {
		if (reciever != null) {
			reciever.disconnect();
		}

		if (subscriber != null) {
			subscriber.disconnect();
		}
	}

	public IDataService getDataService() {
		return dataService;
	}

	/**
	 * Fired only after a manual message has been saved successfully.
	 */
	public void informIVRHomeMessageReceived(HomeMessage hmmsg) {
		changes.firePropertyChange(PROP_IVR_MESSAGE_RECEIVED, null, hmmsg);
	}

	/**
	 * Handles broadcast topic messages; only PigeonClockHomeMessage is stored, and anything that
	 * fails to parse is logged and left unacknowledged.
	 */
	class TopicMessageHandler implements MessageListener {
		String message;

		@Override
		public void onMessage(Message msg) {
			try {
				message = ((TextMessage) msg).getText();
				log.info(String.format("Received Messsage from Queue: %s",
						message));
				Object obj = null;
				/**
				 * if the message comes as a involid JSON string,report it
				 * immediatly
				 */
				try {
					obj = parseHomeMessage(message);
				} catch (Exception e) {

					Util.getErrorLogger().severe(
							String.format("Got involid message: %s", message));
				}

				// Unparseable text leaves obj null, so the message is not acknowledged.
				if ((obj == null) || !(obj instanceof PigeonClockHomeMessage)) {
					return;
				}
				PigeonClockHomeMessage pgMsg = (PigeonClockHomeMessage) obj;
				HomeMessage local = dataService.getHomeMessage(pgMsg
						.getOriginalId());
				// Unknown id: store a new, unaccepted record whose home time is epoch 0 and whose
				// message time is the dial time.
				if (local == null) {
					Calendar tm = Calendar.getInstance();
					tm.setTimeInMillis(0);
					HomeMessage newMessage = new HomeMessage();
					newMessage.setId(pgMsg.getOriginalId());
					newMessage.setClubNumber(pgMsg.getTarget());
					newMessage.setRaceNumber(pgMsg.getRaceNumber());
					newMessage.setEncryptMessage(pgMsg.getHomingRecord());
					newMessage
							.setSource(pgMsg.getSource() == null ? "" : pgMsg
									.getSource());
					newMessage.setHomeTime(tm);

					Calendar tm2 = Calendar.getInstance();
					tm2.setTimeInMillis(pgMsg.getDailTime());
					newMessage.setMsgTime(tm2);
					newMessage.setAccepted(false);

					// Waits in one-second steps until the message table is free, then holds it for
					// the save and frees it afterwards even when the save fails.
					while (dataService.isMessageTableLocked()) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					dataService.setMessageTableLocked(true);

					try {

						// The message is acknowledged only after a successful save; if the save
						// throws, it stays unacknowledged.
						dataService.saveHomeMessage(newMessage);
						// the message was successfully saved,we can remove it
						// from
						// the queue safely

						msg.acknowledge();

					} catch (Exception e) {
						error_log.severe("Save message failed:"
								+ e.toString() + "\n messaage: " + message);
					}
					dataService.setMessageTableLocked(false);

					// Moves the score-count check to ten seconds from now, so a burst of messages
					// runs the check once, about ten seconds after the last one.
					if (confirmRetryTask != null) {
						confirmRetryTask.startTime = System.currentTimeMillis()
								+ (10 * 1000);
					} else {
						confirmRetryTask = new FutureTask(
								System.currentTimeMillis() + (10 * 1000));
					}
					return;

				}
				// A known id that was already accepted is reset to unaccepted and saved again; in
				// every known-id case the message is acknowledged.
				if (local.getAccepted()) {
					local.setAccepted(false);
					try {
						while (dataService.isMessageTableLocked()) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						dataService.setMessageTableLocked(true);

						dataService.saveHomeMessage(local);
					} catch (Exception e) {
						error_log.severe("Save message failed:" + e.toString()
								+ "\n messaage: " + message);
					}
					dataService.setMessageTableLocked(false);
				}
				msg.acknowledge();

			} catch (JMSException e) {
				error_log.severe("Receive message failed:" + e.toString()
						+ "\n message:" + message);
			} catch (DataAccessException e) {
				error_log.severe("Save message failed:" + e.toString()
						+ "\n messaage: " + message);
			}

		}
	}

	/**
	 * Handles the club's own queue; onMessage is synchronized so this handler processes one
	 * message at a time, and it deals with both clock messages and manual messages.
	 */
	class QueueMessageHandler implements MessageListener {
		String message;

		@Override
		public synchronized void onMessage(Message msg) {

			try {
				message = ((TextMessage) msg).getText();
				log.info(String.format("Received Messsage from Queue: %s",
						message));
				// A parse exception here is not caught by the catch clauses below and leaves
				// onMessage.
				Object obj = parseHomeMessage(message);

				// Every message that gets this far reschedules the score check, even one that
				// turns out to be ignored.
				if (confirmRetryTask != null) {
					confirmRetryTask.startTime = System.currentTimeMillis()
							+ (10 * 1000);
				} else {
					confirmRetryTask = new FutureTask(
							System.currentTimeMillis() + (10 * 1000));
				}

				if (obj instanceof PigeonClockHomeMessage) {
					PigeonClockHomeMessage pgMsg = (PigeonClockHomeMessage) obj;

					// A race number equal to "EEEEEEEE", ignoring case, is acknowledged and
					// dropped without being stored.
					if (pgMsg.getRaceNumber().equalsIgnoreCase("EEEEEEEE")) {
						msg.acknowledge();
						return;
					}
					HomeMessage local = dataService.getHomeMessage(pgMsg
							.getOriginalId());
					// Known id: reset an accepted record to unaccepted, then acknowledge, as in
					// the topic handler.
					if (local != null) {
						if (local.getAccepted()) {
							local.setAccepted(false);
							try {
								while (dataService.isMessageTableLocked()) {
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								dataService.setMessageTableLocked(true);

								dataService.saveHomeMessage(local);
							} catch (Exception e) {
								error_log.severe("Save message failed:"
										+ e.toString() + "\n messaage: "
										+ message);
							}
							dataService.setMessageTableLocked(false);
						}
						msg.acknowledge();
						return;
					}
					// New record, built and saved the same way as in the topic handler, and
					// acknowledged only when the save succeeds.
					Calendar tm = Calendar.getInstance();
					tm.setTimeInMillis(0);
					HomeMessage newMessage = new HomeMessage();
					newMessage.setId(pgMsg.getOriginalId());
					newMessage.setClubNumber(pgMsg.getTarget());
					newMessage.setRaceNumber(pgMsg.getRaceNumber());
					newMessage.setEncryptMessage(pgMsg.getHomingRecord());
					newMessage
							.setSource(pgMsg.getSource() == null ? "" : pgMsg
									.getSource());
					newMessage.setHomeTime(tm);

					Calendar tm2 = Calendar.getInstance();
					tm2.setTimeInMillis(pgMsg.getDailTime());
					newMessage.setMsgTime(tm2);
					newMessage.setAccepted(false);

					while (dataService.isMessageTableLocked()) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					dataService.setMessageTableLocked(true);

					try {

						dataService.saveHomeMessage(newMessage);
						// the message was successfully saved,we can remove it
						// from
						// the queue safely

						msg.acknowledge();

					} catch (Exception e) {
						error_log.severe("Save message failed:"
								+ e.toString() + "\n messaage: " + message);
					}
					dataService.setMessageTableLocked(false);
				} else if (obj instanceof MenualHomeMessage) {
	
					MenualHomeMessage pgMsg = (MenualHomeMessage) obj;
					// A manual message whose id is already stored is skipped.
					if(dataService.getHomeMessage(pgMsg.getOriginalId())!=null)
					{
						return;
					}
					String loftNo = pgMsg.getLoftNumber();
					String ringNo = pgMsg.getRingNumber();
					long ht = pgMsg.getHomeTime();

					// Both numbers are normalised first; either formatter returns "" for input it
					// rejects, which the check below treats like a missing value.
					loftNo = formatLoftNo(loftNo);
					ringNo = formatRingNo(ringNo, pgMsg);

					if (loftNo == null || "".equals(loftNo) || ringNo == null
							|| "".equals(ringNo) || ht <= 0) {
						return;
					}

					Member m = null;
					
				    // The record is saved only when the loft number matches a member; otherwise
				    // the message is just logged.
				    m = dataService.getMemberByNumber(loftNo);

					if ((m != null)) {
						HomeMessage hmmsg = (HomeMessage) EntityFactory
								.getNewObject(HomeMessage.class);

						hmmsg.setId(pgMsg.getOriginalId());
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis(pgMsg.getDailTime());
						hmmsg.setMsgTime(c);

						hmmsg.setClubNumber(pgMsg.getClubNumber());
						hmmsg.setLoftNo(loftNo);
						// Manual messages carry no race number, so the literal "unknown" is stored
						// and the encrypt code goes into the race code.
						hmmsg.setRaceNumber("unknown");
						hmmsg.setRaceCode(pgMsg.getEncryptCode());
						hmmsg.setRaceRingId(ringNo);
						Calendar hmtm = Calendar.getInstance();

						Locale locale = Locale.getDefault();
						
						long utc = pgMsg.getHomeTime();
						// When the locale country is CN but the default zone's offset at that
						// instant is 0, the GMT+8 offset is added: for example utc 0 becomes
						// 28,800,000 ms.
						if ("CN".equals(locale.getCountry())
								&& (Calendar.getInstance(locale).getTimeZone()
										.getOffset(utc) == 0)) {
							// 修正offset为0导致的时区计算。
							TimeZone tz = TimeZone.getTimeZone("GMT+8");

							utc = utc + tz.getOffset(utc);
						}
						hmtm.setTimeInMillis(utc);

						hmmsg.setHomeTime(hmtm);
						hmmsg.setEncryptMessage("");
						hmmsg.setSource(pgMsg.getSource());
						// The receive date is the local date at save time in yyMMdd form.
						String today = new SimpleDateFormat("yyMMdd")
								.format(new Date());
						hmmsg.setReceiveDate(today);
						hmmsg.setAccepted(false);
						try {
							dataService.saveHomeMessage(hmmsg);
							informIVRHomeMessageReceived(hmmsg);
						} catch (DataAccessException e1) {
							error_log
									.severe(String.format("can not save IVR homing message : %s",
											hmmsg));
							e1.printStackTrace();
						}

					} else {
						error_log
								.info("MenualHomeMessage can not match existing Member or Pigeon"
										+ pgMsg);
					}

				} else {
					// ignore the other messages
					return;
				}
			} catch (JMSException e) {
				error_log.severe("Receive message failed:" + e.toString()
						+ "\n message:" + message);
			} catch (DataAccessException e) {
				error_log.severe("Save message failed:" + e.toString()
						+ "\n messaage: " + message);
			}

		}

		/**
		 * Ring numbers of 12 or 13 characters pass through unchanged, 8 or 9 are expanded to 12 or
		 * 13, and any other length or null gives "". Expansion is the century, then the first two
		 * ring characters, then the first two characters of the club number, then the rest: in
		 * 2024 with club "31..." the ring "23123456" becomes "20"+"23"+"31"+"123456" =
		 * "202331123456".
		 */
		private synchronized String formatRingNo(String ringNo,
				MenualHomeMessage msg) {
			if (ringNo == null) {
				return "";
			}

			int len = ringNo.length();

			if (!((len == 12) || (len == 13) || (len == 8) || (len == 9))) {
				return "";
			}
			if ((len == 8) || (len == 9)) {
				StringBuffer sb = new StringBuffer();
				int c = Clock.getCurrentTime().get(Calendar.YEAR) / 100;
				String areaCode = msg.getClubNumber().substring(0, 2);
				String part1 = ringNo.substring(0, 2);
				String part2 = ringNo.substring(2, len);

				ringNo = sb.append(c).append(part1).append(areaCode)
						.append(part2).toString();

			}
			return ringNo;
		}

		/**
		 * Pads a numeric loft number with leading zeros to the configured member-number length:
		 * with length 6, "123" gives "000123". A value longer than that length, or one
		 * Long.valueOf cannot parse, gives "".
		 */
		private synchronized String formatLoftNo(String loftNo) {
			if (loftNo == null) {
				return "";
			}

			int loftNoLen = Config.getInstance().getLenOfMemberNo();

			if (loftNo.length() > loftNoLen) {

				return "";
			}
			StringBuffer sb = new StringBuffer();
			long tmp = 0;
			try {
				tmp = Long.valueOf(loftNo);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return "";
			}
			for (int i = 0; i < loftNoLen; i++) {
				sb.append('0');
			}
			NumberFormat nf = new DecimalFormat(sb.toString());
			return nf.format(tmp);
		}
	}

	int count = 0;
	/**
	 * Topic broker address read in the constructor and given only to the subscriber.
	 */
	private String messageTopicServerAddress;

	/**
	 * SWT widgets may only be touched on the display thread, so the update is queued with
	 * asyncExec; status is read when the runnable runs, not when this is called.
	 */
	private void updateMonitor() {

		Display display = Display.getDefault();
		display.asyncExec(new Runnable() {
			@Override
			public void run() {

				if (monitor != null)
					monitor.updateDisplay(status);
			}

		});
	}

	/**
	 * Endless supervisor loop: on each pass it reconnects the receiver and, with broadcast on, the
	 * subscriber if they are disconnected, reports the result, starts the score check once it is
	 * due, then sleeps five seconds.
	 */
	class MessageServerMonitingThread extends Thread {
		public void run() {

			while (true) {

				if (!reciever.isConnected()) {
					try {

						// notify UI to remodify the status of server
						// connection
						reciever.connect();
						reciever.setConnected(true);
						status = MESSATE_SERVER_STATUS.ONLINE;

						updateMonitor();

					} catch (JMSException e) {

						reciever.setConnected(false);
						status = MESSATE_SERVER_STATUS.OFFLINE;

						updateMonitor();

					}
				}

				if (Config.getInstance().isScoreBroadcast()) {
					if ((subscriber != null) && (!subscriber.isConnected())) {

						try {
							subscriber.connect();
							subscriber.setConnected(true);
							status = MESSATE_SERVER_STATUS.ONLINE;
							updateMonitor();

						} catch (JMSException e) {
							subscriber.setConnected(false);
							status = MESSATE_SERVER_STATUS.OFFLINE;
							updateMonitor();

						}

					}
				}

				// The check runs on its own thread so a slow server query does not hold up
				// reconnection attempts.
				if ((confirmRetryTask != null)
						&& (System.currentTimeMillis() > confirmRetryTask.startTime)) {
					new Thread(confirmRetryTask.task,
							"confirm message number from queeu thread ")
							.start();
				}

				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A Runnable paired with the earliest time it may run; the handlers keep moving startTime
	 * forward while messages keep arriving.
	 */
	class FutureTask {
		Runnable task;
		long startTime;

		public FutureTask(long startTime) {

			this.startTime = startTime;
			this.task = new Runnable() {

				@Override
				public void run() {
					// For each live race, the server total is looked up by race number followed by
					// club number; if the client holds fewer score messages, for example 12
					// against 15, status becomes RECEIVING and the client's 12 keys are sent so
					// the server can resend the rest. Otherwise status goes back to ONLINE.
					ScoreQueueValidator validator = new ScoreQueueValidator();
					List<Race> races = ServiceFactory.getService()
							.getLiveRaces();

					for (Race race : races) {

						try {
							int serversideCount = validator.queryTotal(race
									.getNumber() + Context.getClubNumber());

							int clientsideCount = ServiceFactory.getService()
									.getScoreMessageCount(race);

							if (clientsideCount < serversideCount) {

								// resent the lost scores

								Util.getErrorLogger().info(
										String.format(
												"Number of scores mismatch on client and server sides [race: %s][club: %s][client:%d][server: %d]",
												race.getNumber(), Context
														.getClubNumber(),
												clientsideCount,
												serversideCount));

								status = MESSATE_SERVER_STATUS.RECEIVING;
								updateMonitor();

								List<String> keys = ServiceFactory
										.getService().getScoreMessageKeys(race);

								int resent = validator.requestForResend(
										race.getNumber() + Context
												.getClubNumber(), keys);
								Util.getErrorLogger()
										.info(String
												.format("%d Scores have been resent. [race: %s][club: %s]",
														resent, race
																.getNumber(),
														Context
																.getClubNumber()));

							} else {
								status = MESSATE_SERVER_STATUS.ONLINE;
								updateMonitor();
							}
						} catch (IOException e) {
							e.printStackTrace();
						} catch (DataAccessException e) {
							e.printStackTrace();
						}
					}

					// Clearing the field lets the next incoming message schedule a new check.
					confirmRetryTask = null;
				}
			};
		}
	}

}
