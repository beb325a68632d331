/*
 * Static helpers for the desktop app: SWT dialogs, centering a shell, a hardware-derived machine
 * id, activation-key checks, and shortcuts to the data service. validateKey passes a hex key to
 * the nested Decrypter, compares the decoded machine id with getCpuId, checks the due date and the
 * enable flag, then stores the decoded Matching in the shared field globleConfig and writes the
 * key to a file. isKeyFileValid reads that file back and runs the same validation. The
 * configuration getters read globleConfig, so they need a successful validateKey first; only
 * getClubNumber tolerates it being unset.
 */
package com.alrilix.pigeon;

import com.alrilix.codemanage.Matching;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.HardWareUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class ApplicationHelper {

	private final static Logger log = Logger.getLogger(ApplicationHelper.class.getName());
	
	private final static String AUTHORIZATION_KEY_FILE_NAME = "key.reg";
	private static final String ENCRIPT_SEED_FIME_NAME = "seed";
	
	/**
	 * Decoded activation data shared by the getters; null until validateKey accepts a key, and
	 * assigned nowhere else.
	 */
	private static Matching globleConfig;
	
	
	public static void showMessageBox(String message) {
		MessageBox m = new MessageBox(Display.getDefault().getActiveShell(), SWT.ICON_INFORMATION | SWT.OK);
		m.setMessage(message);
		m.open();
	}
	
	/**
	 * Parents the dialog to a temporary Shell and disposes it once the blocking open returns,
	 * whereas showMessageBox uses the currently active shell.
	 */
	public static void showErrorBox(String message, Exception e) {
		if (e != null) {
			e.printStackTrace();
		}
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		MessageBox m = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
		m.setMessage(message);
		m.open();
		shell.dispose();
	}
	
	public static boolean showConfirmBox(String message) {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		MessageBox m = new MessageBox(shell, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
		m.setMessage(message);
		
		// open blocks until a button is pressed; both branches dispose the temporary shell before
		// returning.
		if (SWT.OK == m.open()) {
			shell.dispose();
			return true;
		}
		shell.dispose();
		return false;
	}
		
	/**
	 * Concatenates the three serials with no separator in a fixed order; the result must equal the
	 * machine id inside a key, so changing the parts or their order would reject keys already
	 * issued.
	 */
	public static String getCpuId() {
		StringBuilder sb = new StringBuilder();
		sb.append(HardWareUtils.getCPUSerial());
		sb.append(HardWareUtils.getMotherboardSN());
		sb.append(HardWareUtils.getHardDiskSN("c"));
		return sb.toString();
	}
	
	public static Calendar getDueDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// Needs globleConfig to be set; a due date that does not match the pattern yields null
			// after the stack trace is printed.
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
		return globleConfig == null ? "" : globleConfig.getClubNumber();
	}
	
	public static String getClientDeviceEncryptCode() {
		return globleConfig.getDevPaswd();
	}
	
	public static String getDBUser() {
		return "data";
	}
	
	public static String getDBPass() {
		return "DB_PASSWORD_PLACEHOLDER";
	}
	
	public static String getDeviceCode() {
		return globleConfig.getDevPaswd();
	}
	
	public static String getDeviceVersion() {
		return globleConfig.getDeviceVersion();
	}
	
	public static String getBroadcastSupport() {
		return globleConfig.getIsBroadcasetSupport();
	}
	
	public static String getForceTimeSyn() {
		return globleConfig.getIsForcedTimeSyn();
	}
	
	public static String getIsEnabled() {
		return globleConfig.getIsEnabled();
	}
	
	public static String getAuthType() {
		return globleConfig.getKeyType();
	}
	
	public static boolean validateKey(String key) throws IOException {
		// An empty or missing key is rejected without any dialog, as is a key that Decrypter
		// cannot decode; every later rejection shows an error box.
		if (key == null || "".equals(key)) {
			return false;
		}
		
		Decrypter decrpter = new Decrypter();
		Matching activeCode = decrpter.decode(key, ENCRIPT_SEED_FIME_NAME);
		if (activeCode != null) {
			// Both ids are trimmed and compared ignoring case.
			if (activeCode.getMachineid().trim().equalsIgnoreCase(ApplicationHelper.getCpuId().trim())) {
				try {
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date dueDate = df.parse(activeCode.getDueDate());
					Date now = new Date();
					
					// A key whose due moment has already passed is refused before the enable flag
					// is checked.
					if (now.after(dueDate)) {
						MessageBox m = new MessageBox(new Shell(), SWT.ICON_ERROR | SWT.OK);
						m.setMessage(Messages.getString("ApplicationHelper.msg.key_invalid"));
						m.open();
						return false;
					}
					
					// Only the value YES, in any letter case, enables the key.
					if ("YES".equalsIgnoreCase(activeCode.getIsEnabled())) {
						// Assigned before the region check and the file write, so the getters see
						// this key even if writing the key file throws.
						globleConfig = activeCode;
						
						// club numbers starting with region 50 belong to Romania
						String region = activeCode.getClubNumber().substring(0, 2);
						// The region is the first two characters of the club number, parsed as an
						// integer; for example, club number 50123 gives 50, which triggers the
						// save.
						if (Integer.valueOf(region).intValue() == 50) {
							Config.getInstance().save();
						}
						// Persisting the key lets isKeyFileValid find it and check it again.
						createAuthKeyFile(key);
						return true;
					} else {
						MessageBox m = new MessageBox(new Shell(), SWT.ICON_ERROR | SWT.OK);
						m.setMessage(Messages.getString("ApplicationHelper.msg.key_locked"));
						m.open();
						return false;						
					}
				} catch (ParseException e) {
					MessageBox m = new MessageBox(new Shell(), SWT.ICON_ERROR | SWT.OK);
					m.setMessage(Messages.getString("ApplicationHelper.msg.invlid_key"));
					m.open();
					return false;
				}
			} else {
				MessageBox m = new MessageBox(new Shell(), SWT.ICON_ERROR | SWT.OK);
				m.setMessage(Messages.getString("ApplicationHelper.msg.wrong_key"));
				m.open();
				return false;
			}
		}
		return false;
	}
	
	private static void createAuthKeyFile(String authCode) throws IOException {
		// The path is ALLUSERSPROFILE plus a .pigeon folder; this method does not create that
		// folder, so FileWriter throws IOException if it is missing.
		String dataPath = System.getenv().get("ALLUSERSPROFILE") + File.separator + ".pigeon";
		
		File keyFile = new File(dataPath + File.separator + AUTHORIZATION_KEY_FILE_NAME);
		FileWriter fw = new FileWriter(keyFile);
		fw.write(authCode);
		fw.close();
	}
	
	/**
	 * Reads the whole file in chunks of up to 1024 characters; returns null if the file cannot be
	 * opened or read, which validateKey treats as invalid.
	 */
	private static String getAuthKeyFromKeyFile() {
		String key = null;
		
		try {
			String dataPath = System.getenv().get("ALLUSERSPROFILE") + File.separator + ".pigeon";
			
			File keyFile = new File(dataPath + File.separator + AUTHORIZATION_KEY_FILE_NAME);
			FileReader reader = new FileReader(keyFile);
			StringBuffer sb = new StringBuffer();
			int c = 0;
			char[] cbuf = new char[1024];
			while ((c = reader.read(cbuf)) != -1) {
				for (int i = 0; i < c; i++) {
					sb.append(cbuf[i]);
				}
			}
			key = sb.toString();
			reader.close();
			return key;
		} catch (IOException e) {
			log.info("未找到激活码文件");
		}
		return key;
	}
	
	/**
	 * Only the key-file write inside validateKey can raise IOException here; it is logged and
	 * reported as invalid.
	 */
	public static boolean isKeyFileValid() {
		try {
			String key = getAuthKeyFromKeyFile();
			boolean valid = ApplicationHelper.validateKey(key);
			if (!valid) {
				return false;
			} else {
				return true;
			}
		} catch (IOException e) {
			log.info("不能读取授权文件" + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Centers on the primary monitor by halving the leftover space; for example, a width of 1920
	 * and a shell width of 800 give x = 560 plus the monitor's x.
	 */
	public static void centerShell(Display display, Shell shell) {
	    Rectangle displayBounds = display.getPrimaryMonitor().getBounds();
	    Rectangle shellBounds = shell.getBounds();
	    int x = displayBounds.x + ((displayBounds.width - shellBounds.width) >> 1);
	    int y = displayBounds.y + ((displayBounds.height - shellBounds.height) >> 1);
	    shell.setLocation(x, y);
	}
	
	/**
	 * Decodes a hex encoded activation key with the AES key stored in a resource file.
	 */
	public static class Decrypter {
		
		Matching m;
		String activeKey;
		KeyGenerator keygen;
		SecretKey deskey=null;
		Cipher c;

		public Decrypter() {
		}

		/**
		 * Expects an even-length string of lowercase hex digits; any other character returns null.
		 * For example, the pair 1f gives 1<<4 | 15 = 31.
		 */
		private byte[] HexStrToBytes(String bytes) {
			String hexString = "0123456789abcdef";
			ByteArrayOutputStream baos=new ByteArrayOutputStream(bytes.length()/2);
			for(int i=0;i<bytes.length();i+=2) {
				int a=(int)(hexString.indexOf(bytes.charAt(i)));
				int m=(int)(hexString.indexOf(bytes.charAt(i+1)));
				if(a==-1||m==-1)return null;
				baos.write(((hexString.indexOf(bytes.charAt(i))) << 4 |
						(hexString.indexOf(bytes.charAt(i+1)))));
			}
			return baos.toByteArray();
		}

		/**
		 * Any failure while deserializing is printed and turns into a null result.
		 */
		private Object ByteToObject(byte[] bytes) {
			Object obj = null;
			try {
				ObjectInputStream oi = new ObjectInputStream(
						new ByteArrayInputStream(bytes));
				obj = oi.readObject();
				oi.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return obj;
		}

		/**
		 * Converts hex to bytes, reads a serialized SecretKey from a resource resolved relative to
		 * the Application class, decrypts with AES, then deserializes the plaintext into a
		 * Matching; any failure returns null.
		 */
		public Matching decode(String activeKey, String keyfilename) {
			byte[] dec = null;
			byte[] enc = (byte[]) HexStrToBytes(activeKey);
			if(enc==null)return null;
			try {
				c = Cipher.getInstance("AES");
				InputStream in =Application.class.getResourceAsStream(keyfilename);
				ObjectInputStream oi = new ObjectInputStream(in);
				SecretKey _deskey = (SecretKey) oi.readObject();
				c.init(Cipher.DECRYPT_MODE, _deskey);
				dec = c.doFinal(enc);
				oi.close();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			m = (Matching) ByteToObject(dec);
			return m;
		}
	}
	
	/**
	 * These counts and lookups forward directly to the service returned by ServiceFactory.
	 */
	public static int getTotalMembers() {
		return ServiceFactory.getService().getMemberTotal();
	}

	public static int getTotalPigeons() {
		return ServiceFactory.getService().getPigeonTotal();
	}
	
	public static int getTotalMemberPigeons(Member member) {
		return ServiceFactory.getService().getMemberPigeonTotal(member);
	}

	public static int getTotalMemberRings(Member member) {
		return ServiceFactory.getService().getMemberPigeonTotal(member);
	}
	
	public static Member getMember(String memberId) {
		return ServiceFactory.getService().getMember(memberId);
	}
	
	public static Race getRace(String raceId) {
		return ServiceFactory.getService().getRace(raceId);
	}
	
	/**
	 * Takes the first two characters of the club number as an integer, so it requires a club
	 * number at least two digits long.
	 */
	public static int getRegionCode() {
		String region = getClubNumber().substring(0, 2);
		return Integer.parseInt(region);
	}
}
