/*
 * Shows the stored user accounts in a table and lets the logged-in user act on them through a
 * context menu and, for administrators, a group of add buttons. The constructor builds the widgets
 * and reads the login user's role from Context once to decide whether the delete item, the add
 * buttons and the font change exist at all. Each handler calls the data service from
 * ServiceFactory and then, on success, calls updateUserTable, which rebuilds the rows from
 * storage. Each row carries its User object as data so the menu handlers can read it back from the
 * selection. The table stays empty until a caller invokes updateUserTable.
 */
package com.alrilix.pigeon;

import com.alrilix.pigeon.dialog.ChangePasswordDialog;
import com.alrilix.pigeon.dialog.UserDialog;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.Role;
import com.alrilix.pigeon.entity.User;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class UserPanel extends Composite {
	
	/**
	 * Holds one row per stored user, and each TableItem's data is the User it shows; the menu
	 * handlers cast the first selected row's data back to User.
	 */
	private Table userTable;
	/**
	 * Create the composite
	 */
	public UserPanel(Composite parent, int style) {
		super(parent, style);
		// With two columns, the title label and the spacer label fill the first row, so the table
		// starts the second row and the administrator group sits to its right.
		setLayout(new GridLayout(2, false));
		
		CLabel titleLabel = new CLabel(this, SWT.NONE);
		titleLabel.setText(Messages.getString("ConfigDialog.tab.users.users"));
		
		// Empty placeholder that fills the second cell of the first row and pushes the table onto
		// the next row.
		new Label(this, SWT.NONE);
		
		userTable = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
		// The table grabs and fills spare space both ways, so it grows with the panel.
		userTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		userTable.setHeaderVisible(true);
		userTable.setLinesVisible(true);
		
		TableColumn newColumnAccount = new TableColumn(userTable, SWT.NONE);
		newColumnAccount.setWidth(100);
		newColumnAccount.setText(Messages.getString("UserPanel.col.account"));
		
		TableColumn newColumnName = new TableColumn(userTable, SWT.NONE);
		newColumnName.setWidth(100);
		newColumnName.setText(Messages.getString("UserPanel.col.user_name"));
		
		TableColumn newColumnAuth = new TableColumn(userTable, SWT.NONE);
		newColumnAuth.setWidth(100);
		newColumnAuth.setText(Messages.getString("UserPanel.col.usr_auth"));
		
		// One context menu serves every row, and its items act only on the first selected row.
		Menu menu = new Menu(userTable);
		userTable.setMenu(menu);
		
		// The role is checked only here, at construction, so the panel keeps the menu it was built
		// with even if the login user changes later.
		if (Context.getLoginUser().getRole().equals(Role.ADMINISTRATOR)) {
			MenuItem deleteMember = new MenuItem(menu, SWT.NONE);
			deleteMember.setText(Messages.getString("UserPanel.munu.delete_usr"));
			deleteMember.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					MessageBox mbox = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
					// With no row selected the handler returns before the confirmation box created
					// above is opened.
					TableItem [] selection = userTable.getSelection();
					if (selection.length == 0) {
						return;
					}
					final User user = (User)selection[0].getData();
					mbox.setText(Messages.getString("UserPanel.prompt.delete_user"));
					mbox.setMessage(Messages.getString("UserPanel.prompt.confirm_delete_user") + user.getName() + " ?");
					// Only an OK answer deletes. A successful delete rebuilds the rows so the user
					// disappears, while a failed delete leaves the table unchanged and shows an
					// error box.
					if (SWT.OK == mbox.open()) {
						try {
							ServiceFactory.getService().deleteUser(user);
							updateUserTable();
						} catch (DataAccessException e) {
							final MessageBox messageBox = new MessageBox(getShell(), SWT.DIALOG_TRIM | SWT.ICON_ERROR);
							messageBox.setMessage(Messages.getString("error_message_failed_to_save_object"));
							messageBox.open();
						}
					}
				}
			});
		}
		
		// Added for every login role, unlike the delete item and the add buttons.
		MenuItem menuChangePass = new MenuItem(menu, SWT.NONE);
		menuChangePass.setText(Messages.getString("UserPanel.menu.change_password"));
		menuChangePass.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				ChangePasswordDialog dialog = new ChangePasswordDialog(getShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
				TableItem [] selection = userTable.getSelection();
				if (selection.length == 0) {
					return;
				}
				User user = (User)selection[0].getData();
				// The dialog gets the same User object held in the row, and on OK that same object
				// is saved, so whatever the dialog set on it is stored; the table is not rebuilt
				// here.
				dialog.setUser(user);
				if (SWT.OK == dialog.open()) {
					try {
						ServiceFactory.getService().saveUser(user);
						MessageBox messageBox = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.ICON_INFORMATION);
						messageBox.setMessage(Messages.getString("message_password_changed"));
						messageBox.open();
					} catch (DataAccessException e) {
						MessageBox messageBox = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.ICON_ERROR);
						messageBox.setMessage(Messages.getString("error_message_failed_to_save_object"));
						messageBox.open();
					}
				}
			}
		});
		
		if (Context.getLoginUser().getRole().equals(Role.ADMINISTRATOR)) {
			// The add group exists only for administrators, so other users cannot create accounts
			// from this panel.
			Group addUserGroup = new Group(this, SWT.NONE);
			addUserGroup.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
			addUserGroup.setLayout(new GridLayout(1, false));
			addUserGroup.setText(Messages.getString("UserPanel.button.text.add_user"));
			
			Button addOperatorButton = new Button(addUserGroup, SWT.NONE);
			addOperatorButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Each add button follows the same pattern: a fresh User from EntityFactory
					// with its role preset, edited in UserDialog, and saved only on OK.
					User newUser = (User)EntityFactory.getNewObject(User.class);
					newUser.setRole(Role.OPERATOR);
					UserDialog dialog = new UserDialog(getShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
					dialog.setUser(newUser);
					if (SWT.OK == dialog.open()) {
						try {
							ServiceFactory.getService().saveUser(newUser);
							updateUserTable();
						} catch (DataAccessException ex) {
							final MessageBox messageBox = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.ICON_ERROR);
							messageBox.setMessage(Messages.getString("error_message_failed_to_save_object"));
							messageBox.open();
						}
					}
					// Runs whether the dialog was confirmed or cancelled and whether the save
					// failed, so the table is always reloaded; after a successful save this is a
					// second reload.
					updateUserTable();
				}
			});
			addOperatorButton.setText(Messages.getString("UserPanel.button.text.add_operator"));
			
			Button addRefereeButton = new Button(addUserGroup, SWT.NONE);
			addRefereeButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					User newUser = (User)EntityFactory.getNewObject(User.class);
					// Same flow as the operator button, with the referee role.
					newUser.setRole(Role.REFEREE);
					UserDialog dialog = new UserDialog(getShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
					dialog.setUser(newUser);
					if (SWT.OK == dialog.open()) {
						try {
							ServiceFactory.getService().saveUser(newUser);
							updateUserTable();
						} catch (DataAccessException ex) {
							final MessageBox messageBox = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.ICON_ERROR);
							messageBox.setMessage(Messages.getString("error_message_failed_to_save_object"));
							messageBox.open();
						}
					}
					updateUserTable();
				}
			});
			addRefereeButton.setText(Messages.getString("UserPanel.button.text.add_referee"));
			
			Button addAdminButton = new Button(addUserGroup, SWT.NONE);
			addAdminButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					User newUser = (User)EntityFactory.getNewObject(User.class);
					// Same flow again, creating another administrator.
					newUser.setRole(Role.ADMINISTRATOR);
					UserDialog dialog = new UserDialog(getShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
					dialog.setUser(newUser);
					if (SWT.OK == dialog.open()) {
						try {
							ServiceFactory.getService().saveUser(newUser);
							updateUserTable();
						} catch (DataAccessException ex) {
							final MessageBox messageBox = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.ICON_ERROR);
							messageBox.setMessage(Messages.getString("error_message_failed_to_save_object"));
							messageBox.open();
						}
					}
					updateUserTable();
				}
			});
			addAdminButton.setText(Messages.getString("UserPanel.button.text.add_admin"));
			
			// getChildren returns only the panel's direct children (title, spacer, table and add
			// group), so the buttons inside the group are not changed here; because this loop sits
			// in the administrator branch, other users keep the default font.
			Control [] children = getChildren();
			for (int i = 0; i < children.length; ++i) {
				children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
			}
		}
	}

	/**
	 * Rebuilds the table from the service with one row per user, in the order getUsers returns
	 * them, showing account name, display name and role text.
	 */
	public void updateUserTable() {
		try {
			// Clearing first keeps repeated calls from piling up duplicate rows; because it runs
			// before the fetch, a failed fetch leaves the table empty.
			userTable.removeAll();
			List<User> users = ServiceFactory.getService().getUsers();
			for (User user: users) {
				TableItem item = new TableItem(userTable, SWT.LEFT);
				item.setText(new String[]{user.getUserName(), user.getName(), user.getRole().toString(), user.getPassword()});
				// The menu handlers read this User back through getSelection()[0].getData().
				item.setData(user);
			}
		} catch (DataAccessException e) {
			// A service failure shows an error box instead of propagating, and any rows added
			// before it remain.
			final MessageBox mbox = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.ICON_ERROR);
			mbox.setMessage(Messages.getString("error_message_failed_to_save_object"));
			mbox.open();
		}
	}
}
