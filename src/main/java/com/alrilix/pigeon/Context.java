/*
 * Holds the client's application-wide static state: the decoded authorization key, the workspace
 * path and the values read from its .workspace file, the logged-in user and the current collection
 * race. validateKey is the entry point. It decodes a key with DESUtil and checks the machine id,
 * due date, enabled flag and version. It then stores the key, writes it to key.reg and loads or
 * recreates the .workspace file through loadContext. isKeyFileValid runs the same path with the
 * key saved on disk. Key-backed getters need a successful validateKey first; some return null or
 * "" before that, others assume a key is loaded.
 */
package com.alrilix.pigeon;

import com.alrilix.codemanage.Matching;
import com.alrilix.pigeon.dialog.RingNumberView;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.User;
import com.alrilix.pigeon.util.DESUtil;
import com.alrilix.pigeon.util.HardWareUtils;
import com.alrilix.pigeon.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class Context {

	// 日志
	private static final Logger log = Logger.getLogger(Context.class
			.getName());

	// 授权码文件名称
	private static final String AUTHORIZATION_KEY_FILE_NAME = "key.reg";
	// 授权码解密种子
	private static final String ENCRIPT_SEED_FILE_NAME = "seed";

	/**
	 * Decoded authorization key; set only by validateKey once every check has passed, and read by
	 * the key-backed getters.
	 */
	private static Matching globleConfig;

	/**
	 * Directory holding the .workspace file; it must be set through setWorkspace before
	 * validateKey, or the file path starts with the text "null".
	 */
	private static String workspace;

	private static Race collectionRace;

	// 登录用户
	private static User loginUser;

	private static RingNumberView ringNumberView;

	/**
	 * Modal information box parented to the currently active shell; open() returns only after the
	 * user presses OK.
	 */
	public static void showMessageBox(String message) {
		MessageBox m = new MessageBox(Display.getDefault()
				.getActiveShell(), SWT.APPLICATION_MODAL
				| SWT.ICON_INFORMATION | SWT.OK);
		m.setMessage(message);
		m.open();
	}

	/**
	 * Parses the key's due date with the yyyy-MM-dd HH:mm:ss pattern and returns null when the
	 * text doesn't match; a key must already be loaded by validateKey.
	 */
	public static Calendar getAuthDueDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date dueDate = sdf.parse(globleConfig.getDueDate());
			Calendar c = Calendar.getInstance();
			c.setTime(dueDate);
			return c;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getClubNumber() {
		// Returns an empty string rather than null while no key has been accepted.
		return globleConfig == null ? "" : globleConfig.getClubNumber();
	}

	public static String getDBUser() {
		return "data";
	}

	/**
	 * This getter and the next few have no null guard, so they assume a key has already been
	 * accepted.
	 */
	public static String getDBPass() {
		return globleConfig.getDbPaswd();
	}

	public static String getDeviceCode() {
		return globleConfig.getDevPaswd();
	}

	public static String getDeviceVersion() {
		return globleConfig.getDeviceVersion();
	}

	/**
	 * 全国联网的客户端本地支持，该配置取自授权码。
	 */
	public static String getBroadcastSupport() {
		return globleConfig.getIsBroadcasetSupport();
	}

	/**
	 * These guarded getters return null while no key is loaded.
	 */
	public static String getForceTimeSyn() {
		return (globleConfig != null) ? globleConfig
				.getIsForcedTimeSyn() : null;
	}

	public static String getIsEnabled() {
		return (globleConfig != null) ? globleConfig.getIsEnabled()
				: null;
	}

	public static String getClientCountry() {
		return (globleConfig != null) ? globleConfig.getCountry() : null;
	}

	public static String getAuthType() {
		return (globleConfig != null) ? globleConfig.getKeyType() : null;

	}

	/**
	 * 验证一个授权码是否有效
	 * 
	 * @param key
	 */
	public static boolean validateKey(String key) {

		// Null or empty input is rejected without a dialog, as is a key DESUtil cannot decode.
		if (key == null || "".equals(key))
			return false;
		Matching activeCode = DESUtil.decodeKey(key, ENCRIPT_SEED_FILE_NAME);
		if (activeCode == null)
			return false;
		else if (!activeCode.getMachineid().trim().equalsIgnoreCase(
				HardWareUtils.getHostId().trim())) {
			// Reached when the key's machine id differs from this host's id, with both trimmed and
			// compared ignoring case.
			MessageBox m = new MessageBox(new Shell(), SWT.ICON_ERROR
					| SWT.OK);

			m.setMessage(Messages.getString("ApplicationHelper.msg.wrong_key"));

			m.open();
			return false;
		} else {
			try {
				// 是否失效yyyy-MM-dd HH:mm:ss
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date dueDate = df.parse(activeCode.getDueDate());

				Date now = new Date();
				// The key counts as expired only once the current time is strictly after its due
				// date.
				if (now.after(dueDate)) {
					MessageBox m = new MessageBox(new Shell(),
							SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);

					m.setMessage(Messages
							.getString("ApplicationHelper.msg.key_invalid"));

					m.open();
					return false;
				} else if (!"YES".equalsIgnoreCase(activeCode.getIsEnabled())) {

					MessageBox m = new MessageBox(new Shell(),
							SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);

					m.setMessage(Messages
							.getString("ApplicationHelper.msg.key_locked"));

					m.open();
					return false;
				} else if (activeCode.getVersion() == null
						|| "".equals(activeCode.getVersion())) {

					return false;
				} else if ("2.0.0".compareTo(activeCode.getVersion()) <= 0) {

					// Versions are compared character by character: "1.5" sorts before "2.0.0" and
					// passes, while "2.0.0" or "2.1" sorts at or after it and is rejected without
					// a dialog, like a missing version.
					return false;
				}
				// Stored before the key file and workspace steps, because the password comparison
				// below reads the key's database password from it.
				globleConfig = activeCode;

				// Saves the accepted key so isKeyFileValid finds it later; a write failure only
				// shows a dialog and does not stop validation.
				createAuthKeyFile(key);
				// 获取.workspace内的信息
				File workspaceFile = new File(getWorkspace()
						+ File.separator + ".workspace");
				try {

					String[] workspaceInfo = Util
							.readWorkspaceFile(workspaceFile);
					loadContext(workspaceInfo);

					// 检查.workspace的DBpassword与现在的授权码的匹配性
					if (getWorkspaceDBPass().equals(
							globleConfig.getDbPaswd())) {

						// 重新生成.workspace
						Util.createWorkspaceFile();
						// Refresh
						workspaceInfo = Util
								.readWorkspaceFile(workspaceFile);
						// Reloaded so the fields reflect the rewritten file rather than the first
						// read.
						loadContext(workspaceInfo);

					}
				} catch (IOException e) {

					// workspace不存在则重新创建
					if (e instanceof FileNotFoundException) {

						// A missing .workspace is created and read once more; any failure on that
						// second read is only logged.
						Util.createWorkspaceFile();

						try {
							String[] workspaceInfo = Util
									.readWorkspaceFile(workspaceFile);
							loadContext(workspaceInfo);
						} catch (IOException e1) {
							log
									.severe("can not read form workspace:"
											+ workspaceFile
													.getAbsolutePath());
							e1.printStackTrace();
						}
					} else {
						// Validation still succeeds here, and the workspace fields keep whatever
						// values they held before.
						log.severe("IO error" + e.toString());
					}
				}

				// True means the key passed every check, even when the workspace file could not be
				// read.
				return true;
			} catch (ParseException e) {
				// Reached when the key's due date doesn't fit the pattern.
				MessageBox m = new MessageBox(new Shell(), SWT.ICON_ERROR
						| SWT.OK);

				m
						.setMessage(Messages
								.getString("ApplicationHelper.msg.invlid_key"));

				m.open();
				return false;
			}
		}

	}

	/**
	 * Indices 0 to 4 are required. Index 5 (card store timestamp) and index 6 (call-centre phone)
	 * default to "0" and "" when the file has fewer lines.
	 */
	private static void loadContext(String[] workspaceInfo) {
		String clubName = workspaceInfo[0];
		String clubNumber = workspaceInfo[1];
		String deviceVersion = workspaceInfo[2];
		String devCode = workspaceInfo[3];
		String dbPass = workspaceInfo[4];
		String cardstoreTimestemp = "0";
		String callCenterPhone = "";
		try {
			cardstoreTimestemp = workspaceInfo[5];
		} catch (Exception e) {
			cardstoreTimestemp = "0";
		}
		try {
			callCenterPhone = workspaceInfo[6];
		} catch (Exception e) {
			callCenterPhone = "";
		}

		setWorkspaceclubName(clubName);
		setWorkspaceClubNumber(clubNumber);
		setWorkspaceDevCode(devCode);
		setWorkspaceDBPass(dbPass);
		setWorkspaceDeviceVersion(deviceVersion);
		// Parsed as milliseconds since the epoch; the default "0" yields the epoch itself.
		Date timpstamp = new Date(Long.valueOf(cardstoreTimestemp));
		setWorkspaceCardstoreTimestamp(timpstamp);
		setWorkspaceCallCenterPhone(callCenterPhone);
	}

	/**
	 * Overwrites key.reg in the .pigeon folder under ALLUSERSPROFILE; FileWriter doesn't create
	 * that folder, so it must already exist.
	 */
	public static void createAuthKeyFile(String authCode) {

		// 写入文件
		File keyFile = new File(System.getenv().get("ALLUSERSPROFILE")
				+ File.separator + ".pigeon" + File.separator
				+ AUTHORIZATION_KEY_FILE_NAME);


		try {
			FileWriter fw = new FileWriter(keyFile);
			fw.write(authCode);
			fw.close();
		} catch (IOException e1) {
			log.info("Cannot write file" + keyFile.getAbsolutePath());

			final Display display = Display.getDefault();

			// syncExec runs the dialog on the UI thread and blocks the caller until it is
			// dismissed, so this also works from a non-UI thread; the temporary shell is disposed
			// afterwards.
			display.syncExec(new Runnable() {
				public void run() {
					Shell shell = new Shell(display);

					MessageBox m = new MessageBox(shell, SWT.APPLICATION_MODAL
							| SWT.ICON_WORKING | SWT.OK);

					m
							.setMessage(Messages
									.getString(
											"ApplyAuthCodeDialog.message.create_key_file_failure"));

					m.open();

					shell.dispose();
				}

			});

		}
	}

	// 从配置文件中读取授权码
	private static String getAuthKeyFromKeyFile() {
		// Stays null when key.reg can't be opened or read, and validateKey then rejects it.
		String key = null;
		// 读取key.reg内的授权码

		StringBuffer sb = new StringBuffer();
		char[] cbuf = new char[1024];
		FileReader reader = null;
		try {

			File keyFile = new File(System.getenv().get(
					"ALLUSERSPROFILE")
					+ File.separator
					+ ".pigeon"
					+ File.separator
					+ AUTHORIZATION_KEY_FILE_NAME);
			reader = new FileReader(keyFile);
			int c = 0;

			// Reads the whole file in 1024-character chunks, appending only the c characters each
			// read returned.
			while ((c = reader.read(cbuf)) != -1) {

				for (int i = 0; i < c; i++)
					sb.append(cbuf[i]);
			}
			key = sb.toString();

		} catch (IOException e) {
			log.info("未找到激活码文件");
		} finally {
			try {
				if(reader != null)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return key;

	}

	/**
	 * 判断授权码本地文件里的授权码是否有效
	 */
	public static boolean isKeyFileValid() {

		// Runs the full validateKey path, including its dialogs, the key.reg rewrite and the
		// workspace load.
		if (validateKey(getAuthKeyFromKeyFile()))
			return true;
		else
			return false;
	}

	/**
	 * 获取联盟代码
	 */
	public static int getRegionCode() {

		// 协会编号的前两位
		String region = getWorkspaceClubNumber().substring(0, 2);
		// Uses the first two characters of the workspace club number, e.g. "0512" gives 5.
		// loadContext must have run and the number must start with two digits.
		return Integer.parseInt(region);

	}

	public static void setWorkspace(String workspace) {
		Context.workspace = workspace;

	}

	public static String getWorkspace() {
		return workspace;
	}

	public static String getClubName() {
		return globleConfig.getClubName();
	}

	public static void setCollectionRace(Race collectionRace) {
		Context.collectionRace = collectionRace;
	}

	public static Race getCollectionRace() {
		return collectionRace;
	}

	public static void setLoginUser(User user) {
		Context.loginUser = user;
	}

	public static User getLoginUser() {
		return loginUser;
	}

	/** The open ring number view, or null when none is open. */
	public static RingNumberView getRingNumberView() {
		return ringNumberView;
	}


	/**
	 * Values from the .workspace file, filled by loadContext and kept apart from the values
	 * decoded from the key.
	 */
	private static Date workspaceCardstoreTimestamp;

	public static void setWorkspaceCardstoreTimestamp(
			Date workspaceCardstoreTimestamp) {
		Context.workspaceCardstoreTimestamp = workspaceCardstoreTimestamp;
	}

	public static Date getWorkspaceCardstoreTimestamp() {
		return workspaceCardstoreTimestamp;
	}

	private static String workspaceclubName;

	private static String workspaceClubNumber;

	private static String workspaceDevCode;

	private static String workspaceDBPass;

	private static String workspaceDeviceVersion;

	private static String workspaceCallCenterPhone;

	public static void setWorkspaceclubName(String workspaceclubName) {
		Context.workspaceclubName = workspaceclubName;
	}

	public static void setWorkspaceClubNumber(String workspaceclubNumber) {
		Context.workspaceClubNumber = workspaceclubNumber;
	}

	public static void setWorkspaceDevCode(String workspaceDevCode) {

		// 写配置文件时，null会被toString为"null"字符
		if (workspaceDevCode.contains("null")) {
			// Removes every occurrence, e.g. "nullAB12" becomes "AB12"; the argument must be
			// non-null because contains is called on it.
			workspaceDevCode = workspaceDevCode.replaceAll("null", "");
		}
		Context.workspaceDevCode = workspaceDevCode;
	}

	public static void setWorkspaceDBPass(String workspaceDBPass) {
		Context.workspaceDBPass = workspaceDBPass;
	}

	public static void setWorkspaceDeviceVersion(String workspaceDeviceVersion) {
		Context.workspaceDeviceVersion = workspaceDeviceVersion;
	}

	public static String getWorkspaceClubName() {
		return workspaceclubName;
	}

	public static String getWorkspaceClubNumber() {
		return workspaceClubNumber;
	}

	public static String getWorkspaceDevCode() {
		return workspaceDevCode;
	}

	public static String getWorkspaceDBPass() {
		return workspaceDBPass;
	}

	public static String getWorkspaceDeviceVersion() {
		return workspaceDeviceVersion;
	}

	public static String getWorkspaceCallCenterPhone() {
		return workspaceCallCenterPhone;
	}

	public static void setWorkspaceCallCenterPhone(
			String workspaceCallCenterPhone) {
		Context.workspaceCallCenterPhone = workspaceCallCenterPhone;
	}

	/**
	 * 判断授权文件绑定的协会与workspace里绑定的是不是一家 
	 */
	public static boolean isOwnedWorkspace() {

		// Exact, case-sensitive match; needs both a loaded workspace and an accepted key.
		return workspaceClubNumber.equals(globleConfig
				.getClubNumber()); 
	}
}
