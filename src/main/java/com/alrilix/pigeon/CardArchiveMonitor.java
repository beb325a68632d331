/*
 * Shows the size of a local card archive in a label and keeps that archive in step with a server.
 * The constructor starts a reader thread that loads the workspace archive file into the shared
 * service card set. That thread then starts a daemon thread which, every five minutes, asks the
 * server how many cards are new, downloads them into the same set and rewrites the file. Each save
 * records a timestamp that is sent as last_time on the next poll, so later polls ask only for
 * cards newer than the last successful write. All label changes are posted to the SWT display
 * thread because the work runs off it.
 */
package com.alrilix.pigeon;

import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.CodecHelper;
import com.alrilix.pigeon.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class CardArchiveMonitor extends CLabel {

	private Logger log = Logger.getLogger(this.getClass().getName());
	/**
	 * Formats the last_time value sent to the server.
	 */
	private SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
	/**
	 * Groups digits in threes for the label, e.g. 12345 shows as 12,345 in an English locale.
	 */
	private NumberFormat nf = new DecimalFormat("###,###,###");

	private static final String CARD_ARCHIVE_FILE = "cardstore.dat";
	private static final String GET_CARD_ARCHIVE_COUNT_URL = Config
			.getInstance().getCardArchiveCountURL();
	private static final String GET_CARD_ARCHIVE_URL = Config.getInstance()
			.getCardArchiveURL();
	/**
	 * Shared set that both the loader and the downloader add to; its size is the total shown in
	 * the label.
	 */
	private Set<String> cardStore = ServiceFactory.getService().getCardStore();
	/**
	 * Count of non-empty lines downloaded so far; read by updateProgress.
	 */
	private int index;
	/**
	 * Number of new cards the server reported; it is the denominator of the download progress.
	 */
	private int newCardCount;
	/**
	 * Set by the loader thread and read by saveCardStore on the poller thread, hence volatile.
	 */
	private volatile boolean loadFailed;

	public CardArchiveMonitor(Composite parent, int style) {
		super(parent, style);
		// Loading runs off the UI thread, and the poller starts only after it ends, so downloads
		// merge into the already loaded set.
		Thread loadThread = new ReadCardThread("Load card archive thread");
		loadThread.start();
	}

	private void getCards() {
		try {
			log.info("try to get card archive from : "
					+ GET_CARD_ARCHIVE_COUNT_URL);
			updateLabel(Messages.getString("CardArchiveMonitor.msg.connecting_server"));
			URL url = new URL(GET_CARD_ARCHIVE_COUNT_URL);
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setConnectTimeout(10000);
			StringBuilder param = new StringBuilder();
			// An existing non-empty archive sends its saved timestamp; otherwise the epoch start
			// is sent so the server counts every card.
			if (isCardStoreExist()) {
				param.append("last_time=")
						.append(sd.format(Context
								.getWorkspaceCardstoreTimestamp()))
						.append("&");
			} else {
				param.append("last_time=").append(sd.format(new Date(0)))
						.append("&");
			}
			param.append("client_number=")
					.append(Context.getWorkspaceClubNumber());
			log.info(param.toString());
			// Parameters are written to the body as UTF-8 in the form
			// last_time=<time>&client_number=<number>.
			urlConnection.getOutputStream().write(
					param.toString().getBytes("UTF-8"));
			urlConnection.getOutputStream().flush();
			urlConnection.getOutputStream().close();

			InputStream in = urlConnection.getInputStream();
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(in, Charset.forName("UTF-8")));

			String line;
			StringBuilder temp = new StringBuilder();
			while ((line = bufferedReader.readLine()) != null) {
				temp.append(line);
			}
			bufferedReader.close();
			// The whole reply must be one integer; any other text throws, the catch below logs it,
			// and nothing is downloaded.
			newCardCount = Integer.parseInt(temp.toString());
			log.info("card archive size: " + temp.toString());
			// A count of zero or less skips both the download and the save.
			if (newCardCount > 0) {
				// syncExec holds this thread until the notice has run on the UI thread.
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						Util.showInfomationBox(String
								.format(Messages
										.getString("CardArchiveMonitor.msg.new_ring_archive_found"),// $NON-NLS-1$
										newCardCount));
					}
				});
				url = new URL(GET_CARD_ARCHIVE_URL);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				urlConnection.setUseCaches(false);
				urlConnection.setConnectTimeout(10000);
				// The second request reuses the same parameters, so the list covers the same time
				// range as the count.
				urlConnection.getOutputStream().write(
						param.toString().getBytes("UTF-8"));
				urlConnection.getOutputStream().flush();
				urlConnection.getOutputStream().close();
				in = urlConnection.getInputStream();
				bufferedReader = new BufferedReader(new InputStreamReader(in,
						Charset.forName("UTF-8")));
				// Blank lines are skipped and not counted; progress is posted at 2000, 4000 and so
				// on.
				this.index = 0;
				while ((line = bufferedReader.readLine()) != null) {
					if (!"".equals(line)) {
						cardStore.add(line);
						index++;
						if (index % 2000 == 0) {
							updateProgress();
						}
					}
				}
				bufferedReader.close();
				saveCardStore();

			}

		} catch (Exception e1) {
			log.warning("get card archive failed, error is : "
					+ e1.getMessage());
			e1.printStackTrace();
		}
		// Runs whether the poll succeeded or failed, so the label always ends on the current
		// total.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				CardArchiveMonitor.this.updateLabel(String.format(Messages
						.getString("CardArchiveMonitor.msg.total_cards"),
						nf.format(cardStore.size())));
			}
		});
	}

	/**
	 * A zero-length file counts as missing, so a file just created empty by loadRaceRings still
	 * leads to a request from the epoch.
	 */
	private boolean isCardStoreExist() {
		File archFile = new File(Context.getWorkspace() + File.separator
				+ CARD_ARCHIVE_FILE);
		if (archFile.exists()) {
			long fileLength = archFile.length();
			return (fileLength > 0);
		}
		return false;
	}

	/**
	 * Synchronized so two callers cannot write card.tmp at once. Refusing after a failed load
	 * keeps a partly read set from replacing the archive.
	 */
	public synchronized void saveCardStore() throws IOException {
		if (loadFailed) {
			throw new IOException("card archive was not fully loaded");
		}
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				CardArchiveMonitor.this.updateLabel(Messages
						.getString("CardArchiveMonitor.msg.writing_archive"));
			}
		});
		// Records are first written to a temporary file, and the archive is opened for writing
		// only after every record is encoded.
		File tmp = new File(Context.getWorkspace() + File.separator
				+ "card.tmp");
		BufferedOutputStream bos = null;
		try {
			tmp.createNewFile();
			bos = new BufferedOutputStream(new FileOutputStream(tmp));
			int i = 0;
			int total = cardStore.size();
			for (String card : cardStore) {
				// Null and empty cards are skipped, and i counts only written records, so progress
				// shows at 0, 1000, 2000 written records.
				if (card != null && !"".equals(card)) {
					final int progress = i;
					byte[] encrypt = CodecHelper.encode(card);
					encrypt = CodecHelper.flip(encrypt);
					bos.write(encrypt);
					if (i % 1000 == 0) {
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								CardArchiveMonitor.this
										.setText(String
												.format(Messages
														.getString("CardArchiveMonitor.msg.save_progress"),
														nf.format(progress),
														nf.format(total)));
							}
						});
					}
					i++;
				}
			}
			// bos is reassigned below, so finally closes whichever stream is current.
			bos.close();
			File archFile = new File(Context.getWorkspace() + File.separator
					+ CARD_ARCHIVE_FILE);
			bos = new BufferedOutputStream(new FileOutputStream(archFile));
			BufferedInputStream bis = new BufferedInputStream(
					new FileInputStream(tmp));
			byte[] buf = new byte[1024];
			int len;
			while ((len = bis.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			bis.close();
			bos.close();
			tmp.delete();
			// The timestamp moves forward only after the copy succeeds, which is what the next
			// poll sends as last_time.
			Context.setWorkspaceCardstoreTimestamp(new Date());
			Util.updateWorkspace();
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				CardArchiveMonitor.this.updateLabel(String.format(Messages
						.getString("CardArchiveMonitor.msg.total_cards"),
						nf.format(cardStore.size())));
			}
		});
	}

	/**
	 * Callable from any thread; the text is posted asynchronously and dropped if the label is
	 * disposed by the time it runs.
	 */
	public void updateLabel(final String text) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if (CardArchiveMonitor.this.isDisposed()) {
					return;
				}
				CardArchiveMonitor.this.setText(text);
			}
		});
	}

	/**
	 * index and newCardCount are read when the runnable runs, so the label can show a later count
	 * than when it was posted.
	 */
	private void updateProgress() {
		// update label
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if (CardArchiveMonitor.this.isDisposed()) {
					return;
				}
				CardArchiveMonitor.this
						.setText(String
								.format(Messages
										.getString("CardArchiveMonitor.msg.download_progress"),
										nf.format(index),
										nf.format(newCardCount)));
			}
		});
	}

	/**
	 * Reads the archive in 8-byte units, each flipped and then decoded, the reverse of the
	 * encode-then-flip order used in saveCardStore. A trailing part shorter than 8 bytes stays in
	 * the buffer and is not added.
	 */
	private void loadRaceRings() {
		File archFile = new File(Context.getWorkspace() + File.separator
				+ CARD_ARCHIVE_FILE);
		int cardCount = 0;
		try {
			BufferedInputStream bis = new BufferedInputStream(
					new FileInputStream(archFile));
			int UNIT_LEN = 8;
			ByteBuffer bb = ByteBuffer.allocate(UNIT_LEN);
			byte[] cbuf = new byte[1024];
			int len = 0;
			while ((len = bis.read(cbuf)) != -1) {
				for (int i = 0; i < len; i++) {
					bb.put(cbuf[i]);
					if (bb.position() % UNIT_LEN == 0) {
						byte[] encodeRingNoBytes = new byte[bb.position()];
						bb.flip();
						bb.get(encodeRingNoBytes);
						encodeRingNoBytes = CodecHelper.flip(encodeRingNoBytes);
						String cardId = CodecHelper.decode(encodeRingNoBytes);
						cardStore.add(cardId);
						// Progress is shown at cards 0, 2000, 4000 and so on; syncExec makes the
						// loader wait for each update.
						if (cardCount % 2000 == 0) {
							final int progress = cardCount;
							Display.getDefault().syncExec(new Runnable() {
								public void run() {
									CardArchiveMonitor.this
											.setText(String
													.format(Messages
															.getString("CardArchiveMonitor.msg.read_progress"),
															progress));
								}
							});
						}
						bb.clear();
						cardCount++;
					}
				}
			}
			bis.close();
			updateLabel(String.format(
					Messages.getString("CardArchiveMonitor.msg.total_cards"),
					nf.format(cardStore.size())));
		} catch (FileNotFoundException e) {
			// A missing archive is created empty, and loadFailed stays false, so later saves are
			// still allowed.
			try {
				FileOutputStream fos = new FileOutputStream(archFile);
				fos.flush();
				fos.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			// Any other read error blocks every later saveCardStore call for the life of this
			// label.
			loadFailed = true;
			e.printStackTrace();
		}
	}

	/**
	 * The first poll runs 3 seconds after start, and later ones run five minutes after the
	 * previous poll ends. An interrupt only prints its trace and the loop continues.
	 */
	class GetCardThread extends Thread {

		boolean stop = false;

		public GetCardThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			while (!stop && !CardArchiveMonitor.this.isDisposed()) {
				try {
					Thread.sleep(3000);
					getCards();
					Thread.sleep(5 * 60 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	class ReadCardThread extends Thread {

		public ReadCardThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			// The load must finish before polling starts so saves never write a set missing the
			// file's cards.
			loadRaceRings();
			GetCardThread getCardThread = new GetCardThread(
					"Get cards from Network Server");
			getCardThread.setDaemon(true);
			getCardThread.start();
		}
	}

	/**
	 * Launch the application.
	 * 
	 * @param args
	 */
	public static void main(String args[]) {
		// Standalone window that shows the label alone, filling a 400 by 100 shell.
		Display display = Display.getDefault();
		Shell shell = new Shell();
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		shell.setLayout(gridLayout);
		shell.setSize(400, 100);
		CardArchiveMonitor label = new CardArchiveMonitor(shell, SWT.NONE);
		GridData gd_tree = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		label.setLayoutData(gd_tree);
		shell.open();
		shell.layout();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
