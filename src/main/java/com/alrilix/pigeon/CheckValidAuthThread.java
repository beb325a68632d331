/*
 * Checks this machine's activation against an auth server in the background and shuts the
 * application down when the returned code has expired or is not enabled. It posts the host id,
 * decodes the reply with DESUtil against the seed file, and on failure shows an error on the UI
 * thread, stores the code with Context.createAuthKeyFile and calls Application.exit.
 */
package com.alrilix.pigeon;

import com.alrilix.codemanage.Matching;
import com.alrilix.pigeon.util.DESUtil;
import com.alrilix.pigeon.util.HardWareUtils;
import com.alrilix.pigeon.util.HttpRequester;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class CheckValidAuthThread extends Thread{
	@Override
	public void run() {
		final String ENCRIPT_SEED_FILE_NAME = "seed"; //$NON-NLS-1$
		final String AUTH_PENDING = "pending";//$NON-NLS-1$
		String country = Context.getClientCountry();
		final String machineId = HardWareUtils.getHostId();
		final String AUTH_SERVICE_URL;
		// RO clients use the RO service; every other country, including a null one, uses the CN
		// service.
		if("RO".equals(country)) {//$NON-NLS-1$
			AUTH_SERVICE_URL = Config.RO_AUTH_SERVICE_URL;
		} else {
			AUTH_SERVICE_URL = Config.CN_AUTH_SERVICE_URL;
		}
		HttpRequester hrequest = new HttpRequester();
		hrequest.setDefaultContentEncoding("UTF-8"); //$NON-NLS-1$
		Map<String, String> params = new HashMap<String, String>();  
		params.put("action", "retrieve_active_code");//$NON-NLS-1$//$NON-NLS-2$
		params.put("machine_id", machineId);//$NON-NLS-1$
		try {
			String tmp = hrequest.sendPost(AUTH_SERVICE_URL, params).getContent();
			// Line breaks become spaces and the result is trimmed, so the reply can match
			// "pending" exactly.
			tmp = tmp.replace('\r', ' ').replace('\n', ' ').trim();
			String authCode = tmp;
			// A pending reply means no code has been issued yet, and nothing is checked.
			if(!AUTH_PENDING.equals(authCode)) {
				final Matching activeCode = DESUtil.decodeKey(authCode, ENCRIPT_SEED_FILE_NAME);
				// A code that does not decode leads to no action.
				if(activeCode!=null) {
					try {
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//$NON-NLS-1$
						Date dueDate = df.parse(activeCode.getDueDate());
						Date now = new Date();
						// Expired only when now is strictly after the due date.
						if(now.after(dueDate)) {
							Display.getDefault().syncExec(new Runnable() {
								public void run() {
									Display disp = Display.getDefault();
									Shell shell = new Shell(disp);
									MessageBox m = new MessageBox(shell,SWT.APPLICATION_MODAL|SWT.ICON_ERROR|SWT.OK);
									m.setMessage(Messages.getString("ApplicationHelper.msg.key_invalid"));
									m.open();
									shell.dispose();
									Context.createAuthKeyFile(authCode);
									Application.exit();
								}
							});
						}
					} catch (ParseException e) {
						// An unparseable due date skips the expiry check, but the enabled check
						// below still runs.
						;
					}
					// Any value other than YES, in any letter case and including null, counts as
					// locked.
					if(!"YES".equalsIgnoreCase(activeCode.getIsEnabled())) {
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								Display disp = Display.getDefault();
								Shell shell = new Shell(disp);
								MessageBox m = new MessageBox(shell,SWT.APPLICATION_MODAL|SWT.ICON_ERROR|SWT.OK);
								m.setMessage(Messages.getString("ApplicationHelper.msg.key_locked"));
								m.open();
								shell.dispose();
								Context.createAuthKeyFile(authCode);
								Application.exit();
							}
						});
					}
				}
			}
		} catch (IOException e1) {
			// A network failure is only logged, and the application keeps running.
			Logger.getLogger(CheckValidAuthThread.class.getName()).log(Level.INFO,"Can't retreive auth code");//$NON-NLS-1$
		}
	}
}
