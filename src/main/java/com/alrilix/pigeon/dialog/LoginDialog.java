/*
 * Shows a modal sign-in window and runs the display's event loop in open until the shell is
 * disposed, which the code here does only after a successful login. Pressing the login button
 * first calls checkAdminAccount to seed default accounts when no "admin" user exists. It then
 * checks the credentials with the data service and turns away referees. On success it records the
 * user in Context, on the status line and in Config. Closing the window by its close box instead
 * ends the whole process.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.Role;
import com.alrilix.pigeon.entity.User;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.io.IOException;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class LoginDialog extends Dialog {

	Logger log = Logger.getLogger(getClass().getName());

	protected Object result;
	protected Shell shell;
	private Text userName;
	private Text passWord;
	private CLabel errorMessage;
	private Button loginButton;
	private CLabel titleLabel;
	private CLabel label;

	/**
	 * Create the dialog.
	 */
	public LoginDialog(Shell parent, int style) {
		super(parent, style);
		setText(Messages.getString("LoginDialog.title")); //$NON-NLS-1$
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		// createContents must run first because the loop below reads the shell field it assigns.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller by dispatching events on the UI thread until the shell is disposed, so
		// all login handling runs inside this loop.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(380, 350);
		shell.setLayout(new FillLayout(SWT.HORIZONTAL));
		Util.centerShell(getParent().getDisplay(), shell);
		shell.setImage(SWTResourceManager
				.getImage(LoginDialog.class,
						"/com/alrilix/pigeon/icons/login16.png")); //$NON-NLS-1$
		shell.addShellListener(new ShellListener() {

			@Override
			public void shellActivated(ShellEvent e) {

			}

			@Override
			public void shellClosed(ShellEvent e) {
				// Closing the window from its title bar fires shellClosed and exits the JVM; the
				// success path calls dispose instead, which sends no close event, so the
				// application carries on.
				System.exit(0);

			}

			@Override
			public void shellDeactivated(ShellEvent e) {

			}

			@Override
			public void shellDeiconified(ShellEvent e) {

			}

			@Override
			public void shellIconified(ShellEvent e) {

			}
		});

		Composite composite = new Composite(shell, SWT.NONE);
		GridLayout gl_composite = new GridLayout(2, false);
		gl_composite.verticalSpacing = 10;
		gl_composite.marginBottom = 20;
		gl_composite.marginTop = 20;
		gl_composite.marginRight = 20;
		gl_composite.marginLeft = 20;
		composite.setLayout(gl_composite);

		label = new CLabel(composite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false,
				2, 1));
		label.setImage(SWTResourceManager.getImage(LoginDialog.class,
				"/com/alrilix/pigeon/icons/home.png")); //$NON-NLS-1$

		// The header shows the club number alone, or the number and the name on two lines when a
		// non-empty name is set.
		String clubName = Context.getWorkspaceClubName();
		if (clubName != null && !"".equals(clubName)) {
			label.setText(String.format("%s\n%s",
					Context.getWorkspaceClubNumber(), clubName));
		} else {
			label.setText(Context.getWorkspaceClubNumber());
		}

		titleLabel = new CLabel(composite, SWT.NONE);
		// Only the icon depends on whether Context reports an owned workspace; the rest of the
		// form is the same in both cases.
		if (Context.isOwnedWorkspace()) {
			titleLabel.setImage(SWTResourceManager.getImage(LoginDialog.class,
					"/com/alrilix/pigeon/icons/login64.png")); //$NON-NLS-1$
		} else {
			titleLabel.setImage(SWTResourceManager.getImage(LoginDialog.class,
					"/com/alrilix/pigeon/icons/checked_user.png")); //$NON-NLS-1$
		}

		titleLabel.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true,
				true, 2, 1));

		CLabel userLabel = new CLabel(composite, SWT.NONE);
		userLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		userLabel.setText(Messages.getString("LoginDialog.label.user_name")); //$NON-NLS-1$
		userLabel.setImage(SWTResourceManager.getImage(LoginDialog.class,
				"/com/alrilix/pigeon/icons/user.png")); //$NON-NLS-1$

		userName = new Text(composite, SWT.BORDER);
		userName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));
		// Prefills the user name last saved to Config after a successful login, falling back to
		// "user", which is the operator account that checkAdminAccount seeds.
		String lastLoginUser = Config.getInstance().getLastLoginUser();
		userName.setText(lastLoginUser != null
				&& !"".equals(lastLoginUser) ? lastLoginUser : "user"); //$NON-NLS-1$

		userName.addVerifyListener(new VerifyListener() {

			@Override
			public void verifyText(VerifyEvent e) {
				// Any edit to either field clears the previous error text, so a stale message
				// disappears as soon as the user retypes.
				errorMessage.setText(""); //$NON-NLS-1$

			}
		});

		CLabel passLabel = new CLabel(composite, SWT.NONE);
		passLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		passLabel.setText(Messages.getString("LoginDialog.label.password")); //$NON-NLS-1$
		passLabel.setImage(SWTResourceManager.getImage(LoginDialog.class,
				"/com/alrilix/pigeon/icons/key.png")); //$NON-NLS-1$

		passWord = new Text(composite, SWT.BORDER | SWT.PASSWORD);
		passWord.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));
		passWord.addVerifyListener(new VerifyListener() {

			@Override
			public void verifyText(VerifyEvent e) {
				errorMessage.setText(""); //$NON-NLS-1$

			}
		});
		// Focus goes to the password because the user name field starts prefilled.
		passWord.forceFocus();

		// The empty label fills the first grid column, so the error message lines up under the
		// input fields in the second column.
		new Label(composite, SWT.NONE);
		errorMessage = new CLabel(composite, SWT.NONE);
		errorMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		errorMessage.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
		errorMessage.setText(""); //$NON-NLS-1$

		loginButton = new Button(composite, SWT.NONE);
		GridData gd_loginButton = new GridData(SWT.CENTER, SWT.CENTER, false,
				false, 2, 1);
		gd_loginButton.widthHint = 140;
		loginButton.setLayoutData(gd_loginButton);
		loginButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// Only the user name is trimmed; the password is passed exactly as typed.
				String username = userName.getText().trim();
				String password = passWord.getText();
				try {
					// Seeding runs on every press of the button; a DataAccessException shows an
					// error box, and the credential check below still runs afterwards.
					checkAdminAccount();
				} catch (DataAccessException e1) {
					showServerInavalableError(e1.getMessage());
				}

				if (ServiceFactory.getService().login(username, password)) {
					User user = ServiceFactory.getService().getUser(username,
							password);
					// A referee passes authentication but is refused here, which leaves Context
					// unchanged and the dialog open.
					if (user.getRole().equals(Role.REFEREE)) {
						errorMessage
								.setText(Messages
										.getString("error_referee_cannot_login")); //$NON-NLS-1$
						return;
					}

					Context.setLoginUser(user);
					// Clears any collection race held in Context, so the new session starts with
					// none selected.
					Context.setCollectionRace(null);
					// This call is guarded because getStatusLine can return null.
					if (Application.getStatusLine() != null) {
						Application.getStatusLine().setLoginUser(user);
					}
					// A failure to save Config is only printed; the login still completes.
					try {
						Config.getInstance()
								.setLastLoginUser(user.getUserName());
						Config.getInstance().save();
					} catch (IOException e1) {
						e1.printStackTrace();
					}

					// Disposing ends the event loop in open without triggering the exit in
					// shellClosed.
					shell.dispose();
				} else {
					errorMessage
							.setText(Messages
									.getString("error_username_password_mismatch")); //$NON-NLS-1$
				}

			}

			private void showServerInavalableError(String message) {
				// The box is modal to the parent shell, and its text is the localized prefix
				// followed by the exception message.
				MessageBox mbox = new MessageBox(getParent(), SWT.APPLICATION_MODAL
						| SWT.OK | SWT.ICON_ERROR);
				mbox.setMessage(Messages
						.getString("LoginDialog.error_message_cannot_connect_server") //$NON-NLS-1$
						+ message);
				mbox.open();
			}
		});
		loginButton.setText(Messages.getString("LoginDialog.button.button_face_login")); //$NON-NLS-1$

		// Applies the named font at 12 points to every direct child of the form composite.
		Control[] children = composite.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL)); //$NON-NLS-1$
		}
	}

	/**
	 * Writes three accounts only when getUserByUserName finds no "admin": an administrator, an
	 * operator with user name "user" and a referee with user name "referee". All three get
	 * localized display names and a fixed initial password. If "admin" exists, nothing is written,
	 * even when the other two are missing. A DataAccessException from the service propagates to
	 * the caller.
	 */
	private void checkAdminAccount() throws DataAccessException {
		IDataService service = ServiceFactory.getService();
		User admin = service.getUserByUserName("admin"); //$NON-NLS-1$
		if (admin == null) {
			admin = (User) EntityFactory.getNewObject(User.class);
			admin.setName(Messages.getString("LoginDialog.default_admin_name")); //$NON-NLS-1$
			admin.setUserName("admin"); //$NON-NLS-1$
			admin.setPassword("123"); //$NON-NLS-1$
			admin.setRole(Role.ADMINISTRATOR);
			service.saveUser(admin);

			User defaultOperator = (User) EntityFactory
					.getNewObject(User.class);
			defaultOperator.setName(Messages
					.getString("LoginDialog.default_operator_name")); //$NON-NLS-1$
			defaultOperator.setUserName("user"); //$NON-NLS-1$
			defaultOperator.setPassword("123"); //$NON-NLS-1$
			defaultOperator.setRole(Role.OPERATOR);
			service.saveUser(defaultOperator);

			User defaultReferee = (User) EntityFactory.getNewObject(User.class);
			defaultReferee.setName(Messages
					.getString("LoginDialog.default_referee_name")); //$NON-NLS-1$
			defaultReferee.setUserName("referee"); //$NON-NLS-1$
			defaultReferee.setPassword("123"); //$NON-NLS-1$
			defaultReferee.setRole(Role.REFEREE);
			service.saveUser(defaultReferee);
		}

	}
}
