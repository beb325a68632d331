/*
 * Runs a background loop that polls a card reader connection and turns each card read into viewer
 * events. In NORMAL mode every card is passed to the viewer. In ASSEMBLING mode a card is
 * collected into the active race only after several checks: its race ring must validate, its chip
 * ring must be bound to a member's pigeon (a bind dialog may create the pigeon), and it must not
 * already be collected. A random race code must also be written to the card and read back before
 * the viewer receives it. setConnection, and for assembling setActiveRace, must be called before
 * start; stopWorking ends the loop, after which the connection is closed and dropped.
 */
package com.alrilix.pigeon.device.cardreader;

import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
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
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class CardReaderWorkThread extends Thread {

  private Logger log = Logger.getLogger(this.getClass().getName());

  private static final String INVALID_CHIP_RING_NUMBER = "00000000";

  private CardReaderViewer viewer;

  private ICardReaderConnection conn;

  /**
   * Written by stopWorking or by the loop itself on a device error, and read by the loop on the
   * reader thread, hence volatile.
   */
  private volatile boolean stop = false;

  /**
   * Set on the UI thread the first time readCard returns without throwing, so the viewer is
   * enabled only once the reader responds.
   */
  private volatile boolean isOnline = false;

  private Race activeRace;

  private IDataService service = ServiceFactory.getService();

  /**
   * Chip card most recently sent for collection; used to ignore a second scan of the same chip
   * ring until a helper thread clears it three seconds later.
   */
  private RFIDCard lastCard = null;

  // 录入绑定对话框新建的鸽子
  protected Pigeon newPigeon;

  /**
   * The connection is not set here; run dereferences it on its first read, so setConnection must
   * come before start.
   */
  public CardReaderWorkThread(CardReaderViewer viewer, String name) {
    super(name);
    this.viewer = viewer;
  }

  /**
   * While true the loop only sleeps 200 ms per pass and does not touch the reader.
   */
  private boolean paused = false;

  public void pauseScanning() {
    this.paused = true;
  }

  public void resumeScanning() {
    this.paused = false;
  }

  @Override
  public void run() {

    RFIDCard card = null;

    // Captured once for the whole loop and reused after it ends to disable the viewer.
    Display disp = this.viewer.getDisplay();

    while (!this.stop) {
      if (paused) {
        try {
          Thread.sleep(200);
          continue;
        } catch (InterruptedException e1) {
          e1.printStackTrace();
        }
      }
      try {
        card = this.conn.readCard();

        if (!this.isOnline) {
          // syncExec blocks until the UI thread has run this, so isOnline is true before the next
          // pass checks it.
          disp.syncExec(new Runnable() {
            @Override
            public void run() {
              viewer.setEnabled(true);
              isOnline = true;
            }
          });
        }

        // 如果卡是空的
        if (card == null) {
          try {
            // A null card means no card is present; the poll interval stretches to 3000 ms while
            // the viewer is paused.
            if (this.viewer.getStatus().equals(CardReaderViewer.Status.PAUSED)) {
              Thread.sleep(3000);
            } else {
              Thread.sleep(Config.getInstance().getCardReaderSpeed());
            }
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          continue;
        }

        // A card read while the viewer is paused is dropped after a 3 second wait.
        if (this.viewer.getStatus().equals(CardReaderViewer.Status.PAUSED)) {
          try {
            Thread.sleep(3000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        } else {

          // The first eight characters of the high tag are taken as the race ring number to
          // validate.
          String raceRingNo = card.getHighTag().substring(0, 8);
          if (!service.validateRaceRing(raceRingNo)) {
            final RFIDCard invalidCard = card;
            Display.getDefault().syncExec(new Runnable() {
              @Override
              public void run() {
                MessageBox m = new MessageBox(viewer.getShell(), SWT.ICON_ERROR);
                m.setMessage(String.format(Messages.getString("error_message_invalid_race_ring_for_racing"), invalidCard
                    .getHighTag().substring(0, 8)));
                m.open();
              }
            });
            try {
              Thread.sleep(Config.getInstance().getCardReaderSpeed());
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
            continue;
          }

          if (this.viewer.getMode().equals(CardReaderViewer.ScannerMode.ASSEMBLING)) {

            // A chip ring number containing this marker sequence is rejected in assembling mode;
            // the message shows its first eight characters.
            if (card.getElecRingNo().contains(INVALID_CHIP_RING_NUMBER)) {

              Display display = this.viewer.getDisplay();
              final String illegualRingNo = card.getElecRingNo().substring(0, 8);
              display.syncExec(new Runnable() {
                @Override
                public void run() {
                  Shell shell = viewer.getShell();
                  MessageBox m = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
                  m.setMessage(String.format(Messages.getString("CardReaderWorkThread.msg.unregistered_ring"),
                      illegualRingNo));
                  m.open();
                }
              });
            } else if (activeRace != null && RacePhase.ASSEMBLING.equals(activeRace.getPhase())) {

              // 如果比赛已经集鸽完成!无法继续集入鸽子
              if (activeRace.getCollected()) {

                // The race has already finished collecting, so the card is only reported and
                // nothing is written to it.
                Display.getDefault().syncExec(new Runnable() {
                  private Display disp = Display.getDefault();

                  @Override
                  public void run() {
                    Shell shell = new Shell(disp);
                    MessageBox m = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION | SWT.APPLICATION_MODAL);
                    m.setMessage(String.format(Messages.getString("msg.race_collection_terminated"),
                        activeRace.getNumber(), activeRace.getName()));
                    m.open();
                    shell.dispose();
                  }
                });
              }

              else {

                try {

                  // The collection lookup runs first; a non-null result means the card is already
                  // in this race and is reported as a duplicate.
                  RacingPigeon p = isCollected(card);
                  boolean isBoundPigeon = isBoundPigeon(card);

                  if (p == null) {

                    // Unbound cards are refused only when onsite chip ring matching is off; with
                    // it on, an unbound card still goes on to the write step.
                    if (!isBoundPigeon && !Config.getInstance().isMatchChipringOnsite()) {
                      this.viewer.getDisplay().syncExec(new Runnable() {
                        @Override
                        public void run() {
                          MessageBox m = new MessageBox(viewer.getShell(), SWT.OK | SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
                          m.setMessage(Messages.getString("CardReaderWorkThread.msg.chip_ring_has_not_bind"));
                          m.open();
                        }
                      });
                    } else if (lastCard != null && lastCard.getElecRingNo().equals(card.getElecRingNo())) {
                      /*
                       * 过滤同一芯片卡2次刷卡记录
                       */
                      new Thread(new Runnable() {
                        @Override
                        public void run() {
                          try {
                            Thread.sleep(3000);
                            lastCard = null;
                          } catch (InterruptedException e) {
                            e.printStackTrace();
                          }
                        }
                      }).start();

                    } else if (createAndwriteRaceCode(card, this.conn)) {
                      // 填充比赛编码以后fireCard 去触发收鸽
                      lastCard = card;
                      // The card now carries the race code set by createAndwriteRaceCode, because
                      // that method set it on this same object before re-reading.
                      this.viewer.fireCard(card);
                    }

                  } else {

                    this.viewer.fireDuplicateRacingPigeon(p);
                  }

                } catch (DataAccessException e) {
                  // asyncExec lets the reader thread continue without waiting for the user to
                  // close the message.
                  disp.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                      MessageBox m = new MessageBox(viewer.getShell(), SWT.OK | SWT.ICON_ERROR);
                      m.setMessage(Messages.getString("CardReaderWorkThread.msg.data_service_offline"));
                      m.open();
                    }

                  });
                }
              }
            }
          } else if (this.viewer.getMode().equals(CardReaderViewer.ScannerMode.NORMAL)) {
            this.viewer.fireCard(card);
          }
        }

        try {
          // Paces successive reads by the configured reader speed after each handled card.
          Thread.sleep(Config.getInstance().getCardReaderSpeed());
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      } catch (DeviceException e) {

        // A write failure is shown and the loop keeps running; any other device error stops the
        // loop.
        if (e instanceof WriteCardDeviceException) {
          Display display = Display.getDefault();
          display.syncExec(new Runnable() {
            @Override
            public void run() {
              Shell shell = new Shell();
              if (shell != null) {
                MessageBox m = new MessageBox(shell);
                m.setMessage(Messages.getString("CardReaderWorkThread.msg.wirte_race_code_error"));
                m.open();
                shell.dispose();
              }
            }
          });
        } else {
          this.stop = true;
          e.printStackTrace();
        }
      }
    }

    // Reached only after stop is set; conn is nulled afterwards, so beep does nothing from then
    // on.
    this.conn.close();
    this.conn = null;

    disp.syncExec(new Runnable() {
      @Override
      public void run() {
        viewer.setEnabled(false);
      }
    });

    log.info("READ CARD THREAD STOPED!!");

  }

  /**
   * Answers whether the card's chip ring belongs to a pigeon with a member, offering a bind dialog
   * for unknown rings on some device versions and saving the new pigeon if it does not conflict.
   */
  private boolean isBoundPigeon(final RFIDCard card) {

    try {
      Pigeon result = service.getPigeonByRaceRingNumber(card.getElecRingNo());

      if (result == null) {

        // The version is tested by substring, so for example "V15" is found in the list; the
        // dialog is also skipped for a clean card.
        if ("V7V8V15V16".contains(Context.getWorkspaceDeviceVersion()) && !isCleanCard(card)) {
          Display display = Display.getDefault();
          display.syncExec(new Runnable() {
            @Override
            public void run() {

              Shell shell = new Shell(display);
              CreateRaceBindDialog dial = new CreateRaceBindDialog(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
              dial.setRaceRingNumber(card.getElecRingNo());
              newPigeon = (Pigeon) dial.open();
              shell.dispose();
            }
          });

          // syncExec has returned, so newPigeon holds whatever the dialog returned; null means the
          // user created nothing.
          if (newPigeon != null) {

            Pigeon conflict = service.getPigeonByRingNumber(newPigeon.getRingNumber());

            // A pigeon with this ring number already belongs to a member, so the conflict is shown
            // and false is returned; run() then treats the card as unbound.
            if (conflict != null) {
              final Member m = service.getMember(conflict.getMemberId());

              display.syncExec(new Runnable() {
                @Override
                public void run() {
                  Util.showErrorBox(
                      String.format(Messages.getString("error_bind_conflict"), Util.formatRingNo(conflict
                          .getRingNumber()), m.getName(), m.getNumber()), null);
                }
              });

              return false;

            } else {
              // the ring is bound now, so run() collects the pigeon
              this.service.savePigeon(newPigeon);
              return true;
            }

          } else {
            return false;
          }

        } else {
          return false;
        }

      } else {
        // A known pigeon counts as bound only when its member id is neither null nor empty.
        if (result.getMemberId() == null || "".equals(result.getMemberId())) {
          return false;
        } else {
          return true;
        }
      }
    } catch (DataAccessException e) {
      // A lookup failure is logged and treated as unbound.
      e.printStackTrace();
      return false;
    }
  }

  /**
   * A card is clean when its chip ring number contains its high tag.
   */
  private boolean isCleanCard(RFIDCard card) {

    if (card.getElecRingNo().contains(card.getHighTag())) {
      return true;
    }

    return false;
  }

  /**
   * 查找该芯片卡在当前比赛中已集入的鸽子
   * 
   * @param card
   * @return the collected racing pigeon, or null
   * @throws DataAccessException
   */
  private RacingPigeon isCollected(RFIDCard card) throws DataAccessException {

    String raceNumber = this.activeRace.getNumber();
    String elecRingNo = card.getElecRingNo();

    // Looks up by race number and chip ring number first, then falls back to the race id and chip
    // ring number as a ring number.
    RacingPigeon bind = service.getRacingPigeonByRaceNoAndRaceRingNumber(raceNumber, elecRingNo);
    if (bind == null) {
      bind = service.getRacingPigeonByRingNumber(this.activeRace.getId(), elecRingNo);
    }

    return bind;
  }

  /**
   * Only sets the flag; the loop sees it at the top of its next pass, after any read or sleep in
   * progress.
   */
  public void stopWorking() {
    this.stop = true;
  }

  /**
   * 
   * 编写 Race Code 到贴上电子环的框架
   * 
   * @param card
   * @param connection
   * @return true if the code was written and read back
   */
  private boolean createAndwriteRaceCode(RFIDCard card, ICardReaderConnection connection) {
    // Writes a fresh code, reads the card back and accepts only if the read-back extra info,
    // trimmed and compared case-insensitively, equals the code; the bell rings on success.
    try {

      String randomRaceCode = createNewRandomRaceCode();
      // Set on the caller's card object before the local variable is replaced by the re-read card.
      card.setExtraInfo(randomRaceCode);

      connection.writeCard(card);

      card = connection.readCard();

      if (card == null) {
        return false;
      }

      if (randomRaceCode.equalsIgnoreCase(card.getExtraInfo().trim())) {
        connection.bellRing();
        return true;
      } else {
        return false;
      }

    } catch (Exception e) {
      log.warning("密码写入电子环失败" + e.getMessage());
      return false;
    }
  }

  /**
   * 创建新的密码
   * 
   * @return 8-digit race code
   */
  private String createNewRandomRaceCode() {
    // nextInt(99999999) yields 0 to 99999998, zero-padded to eight digits, so 42 becomes
    // "00000042".
    int rand = new SecureRandom().nextInt(99999999);
    return String.format("%08d", rand);
  }

  public void setConnection(ICardReaderConnection c) {
    this.conn = c;
  }

  public void setActiveRace(Race activeRace) {
    this.activeRace = activeRace;
  }

  /**
   * Only the two known connection types ring; a null or other connection is silently ignored.
   */
  public void beep() {
    if (this.conn != null && this.conn instanceof CardReaderConnection) {
      ((CardReaderConnection) this.conn).bellRing();
    } else if (this.conn != null && this.conn instanceof CardReaderNGConnection) {
      ((CardReaderNGConnection) this.conn).bellRing();
    }
  }

  /*
   * Write ring number to RFID Card.
   */
  public boolean writeRingNumberToRFIDCard(RFIDCard card) {

    // Succeeds only if the write reports true and a read-back card's chip ring matches the written
    // one in its first twelve characters, ignoring case.
    try {
      if (!this.conn.writeCard(card)) {
        return false;
      } else {
        RFIDCard c = this.conn.readCard();

        if (c == null) {
          return false;
        } else {
          if (c.getElecRingNo().substring(0, 12).equalsIgnoreCase(card.getElecRingNo().substring(0, 12))) {
            return true;
          } else {
            return false;
          }
        }
      }
    } catch (WriteCardDeviceException e) {
      log.info("write card failed");
      return false;
    } catch (DeviceException e) {
      log.info("read card for confirm  failed");
      return false;
    }
  }

  public ICardReaderConnection getConnection() {
    return this.conn;
  }
}
