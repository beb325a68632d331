/*
 * Builds the bottom status bar: a split button for the logged-in user with logout and
 * change-password menu items, optional server monitors, archive and port monitors, and labels for
 * the configured pigeon clock, scanner and printer ports. Widgets go into a single-row grid in
 * creation order, with their first text read from Config and Context while the bar is built.
 * Setters let other code update the labels later. Both menu actions act on the user field, which
 * only setLoginUser fills.
 */
package com.alrilix.pigeon.control;

import com.alrilix.pigeon.CardArchiveMonitor;
import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.dialog.ChangePasswordDialog;
import com.alrilix.pigeon.dialog.LoginDialog;
import com.alrilix.pigeon.entity.User;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.ServiceFactory;

import de.ikoffice.widgets.SplitButton;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.wb.swt.SWTResourceManager;

public class StatusLine extends Composite{
	
	private SplitButton loginUser;
	private User user;
	private MessageServerMonitor messageMonitor;
	private PublishServerMonitor publishMonitor;
	private CardArchiveMonitor cardArchiveMonitor;
	private CommPortMonitor commPortMonitor;
	private CLabel printerPort;
	private CLabel scannerPort;
	//新PigeonClock
	private CLabel pigeonClockPort;
	//老PigeonClock
	private CLabel oldPigeonClockPort;
	
	public StatusLine(Composite parent, int style) {
		super(parent, SWT.NONE);
		
		GridData gd_statusBar = new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1);
		gd_statusBar.heightHint = 24;
		this.setLayoutData(gd_statusBar);
		
		// The column count is one more than the widgets added in each mode: nine in "M" mode,
		// which adds the two server monitors, and seven otherwise, so every widget sits in one
		// row.
		if ("M".equals(Context.getAuthType())) {
			GridLayout gridLayout = new GridLayout(10, false);
			gridLayout.marginWidth = 0;
			this.setLayout(gridLayout);
		} else {
			GridLayout gridLayout = new GridLayout(8, false);
			gridLayout.marginWidth = 0;
			this.setLayout(gridLayout);
		}
		
		loginUser = new SplitButton(this, SWT.BORDER| SWT.SHADOW_IN);
		loginUser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		Menu menu = loginUser.getMenu();
		MenuItem exitItem = new MenuItem(menu, SWT.NONE);
		exitItem.setText(Messages.getString("StatusLine.menu.logout"));
		exitItem.setImage(SWTResourceManager.getImage(StatusLine.class, "/com/alrilix/pigeon/icons/logout.png"));
		exitItem.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				// On OK, the login user and collection race in Context are cleared and a modal
				// login dialog opens; the user field here keeps its value until setLoginUser gets
				// a non-null user.
				MessageBox mbox = new MessageBox(getShell(), SWT.APPLICATION_MODAL|SWT.ICON_QUESTION|SWT.OK|SWT.CANCEL);
				mbox.setText(Messages.getString("StatusLine.msg.logout"));
				mbox.setMessage(user.getName() + Messages.getString("StatusLine.confirm_msg.logout"));
				if (SWT.OK == mbox.open()) {
					Context.setLoginUser(null);
					Context.setCollectionRace(null);
					LoginDialog dial = new LoginDialog(StatusLine.this.getShell(), SWT.TITLE| SWT.APPLICATION_MODAL);
					dial.open();
				}
		    }
	    });
		
		MenuItem changePassItem = new MenuItem(menu, SWT.NONE);
		changePassItem.setText(Messages.getString("StatusLine.menu.change_password"));
		changePassItem.setImage(SWTResourceManager.getImage(StatusLine.class, "/com/alrilix/pigeon/icons/key.png"));
		changePassItem.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				ChangePasswordDialog dialog = new ChangePasswordDialog(getShell(), SWT.CLOSE| SWT.APPLICATION_MODAL);
				dialog.setUser(user);
				// The dialog is given this same User object, and that object is saved only when
				// the dialog returns OK; a DataAccessException on save shows an error box instead
				// of the success message.
				if (SWT.OK == dialog.open()) {
					try {
						ServiceFactory.getService().saveUser(user);
						MessageBox messageBox =  new MessageBox(getShell(), SWT.DIALOG_TRIM| SWT.APPLICATION_MODAL| SWT.ICON_INFORMATION);
						messageBox.setMessage(Messages.getString("message_password_changed"));
						messageBox.open();
					} catch (DataAccessException e) {
						MessageBox messageBox =  new MessageBox(getShell(), SWT.DIALOG_TRIM| SWT.ICON_ERROR);
						messageBox.setMessage(Messages.getString("error_message_failed_to_save_object"));
						messageBox.open();
					}
				}
			}
		});
		
		if ("M".equals(Context.getAuthType())) {
			// Grid position follows creation order, so these monitors come right after the user
			// button; outside "M" mode they are never built and messageMonitor and publishMonitor
			// stay null.
			messageMonitor = new MessageServerMonitor(this, SWT.BORDER| SWT.SHADOW_IN);
			GridData gd = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
			gd.widthHint = 100;
			messageMonitor.setLayoutData(gd);
			
			publishMonitor = new PublishServerMonitor(this, SWT.BORDER| SWT.SHADOW_IN);
			gd = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
			gd.widthHint = 100;
			publishMonitor.setLayoutData(gd);
		}
		
		cardArchiveMonitor = new CardArchiveMonitor(this, SWT.BORDER| SWT.SHADOW_IN);
		cardArchiveMonitor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		commPortMonitor = new CommPortMonitor(this, SWT.BORDER| SWT.SHADOW_IN);
		commPortMonitor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		//新版计时器
		pigeonClockPort = new CLabel(this, SWT.BORDER| SWT.SHADOW_IN);
		GridData gd = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd.widthHint = 100;
		pigeonClockPort.setLayoutData(gd);
		
		//老版计时器
		oldPigeonClockPort = new CLabel(this, SWT.BORDER| SWT.SHADOW_IN);
		gd = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd.widthHint = 100;
		oldPigeonClockPort.setLayoutData(gd);
		
		//RFID
		scannerPort = new CLabel(this, SWT.BORDER| SWT.SHADOW_IN);
		scannerPort.setImage(SWTResourceManager.getImage(StatusLine.class, "/com/alrilix/pigeon/icons/rfid_16.png"));
		gd = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd.widthHint = 100;
		scannerPort.setLayoutData(gd);
		// When no port is configured, a two-tab placeholder is shown instead of the port name.
		setScannerPort((null==Config.getInstance().getScannerPort())? "\t\t" : Config.getInstance().getScannerPort());
		
		//打印机
		printerPort = new CLabel(this, SWT.BORDER| SWT.SHADOW_IN);
		printerPort.setImage(SWTResourceManager.getImage(StatusLine.class, "/com/alrilix/pigeon/icons/printer.png"));
		gd = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd.widthHint = 100;
		printerPort.setLayoutData(gd);
		setPrinterPort((null==Config.getInstance().getPrinterPort())? "\t\t" : Config.getInstance().getPrinterPort());

		
		setPigeonClockPort(Messages.getString("text.pigeon_clock")+ ((null==Config.getInstance().getPigeonClockPort())? "\t\t" : Config.getInstance().getPigeonClockPort()));
		// The old clock label shows the workspace device version from Context, then " : ", then
		// the configured port or the same placeholder.
		setOldPigeonClockPort(Context.getWorkspaceDeviceVersion() +" : "+ ((null==Config.getInstance().getOldPigeonClockPort())? "\t\t" : Config.getInstance().getOldPigeonClockPort()));
		
		setLoginUser(Context.getLoginUser());
		//加操作符故会计算文字长度
		this.pack();
	}
	
	public void setPrinterPort(String msg) {
		printerPort.setText(msg);
	}
	public void setScannerPort(String msg) {
		scannerPort.setText(msg);
	}
	public void setPigeonClockPort(String msg) {
		pigeonClockPort.setText(msg);
	}
	public void setOldPigeonClockPort(String msg) {
		oldPigeonClockPort.setText(msg);
	}
	public void setLoginUser(User user) {
		// A null user is ignored, leaving the previous user and button text in place; pack then
		// resizes the button to fit the new name and role text.
		if (null==user) return;
		this.user = user;
		loginUser.setText(user.getName() + "  "+ user.getRole().toString());
		loginUser.setImage(SWTResourceManager.getImage(StatusLine.class, "/com/alrilix/pigeon/icons/user.png"));
		loginUser.pack();
	}
	
	/**
	 * Returns null unless the auth type was "M" when this status line was built.
	 */
	public MessageServerMonitor getHomingMessengerMonitor() {
		return messageMonitor;
	}
	
	public CommPortMonitor getCommPortMonitor() {
		return this.commPortMonitor;
	}
	
	public CardArchiveMonitor getCardArchiveMonitor() {
		return this.cardArchiveMonitor;
	}

}
