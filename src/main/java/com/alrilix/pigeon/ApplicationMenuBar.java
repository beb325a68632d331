package com.alrilix.pigeon;

import com.alrilix.pigeon.action.ActionException;
import com.alrilix.pigeon.action.ActionFactory;
import com.alrilix.pigeon.action.IAction;
import com.alrilix.pigeon.dialog.AboutDiaglog;
import com.alrilix.pigeon.dialog.ConfigDialog;
import com.alrilix.pigeon.dialog.SelectWorkspaceDialog;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Composite that installs the shell's menu bar as a side effect; property change events are
 * received but ignored.
 */
public class ApplicationMenuBar extends Composite implements PropertyChangeListener {

	ApplicationMenuBar(Composite parent, int style) {
		super(parent, style);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);
		
		// The menu bar belongs to the parent's shell, so creating a second instance replaces the
		// shell's existing bar.
		Menu menu = new Menu(parent.getShell(), SWT.BAR);
		parent.getShell().setMenuBar(menu);
		createFileMenu(menu);
		createHelpMenu(menu);
	}
	
	private void createFileMenu(Menu menuBar) {
		MenuItem item = new MenuItem(menuBar, SWT.CASCADE);		
		// "(&F)" makes F the mnemonic for the cascade item regardless of the localized title.
		item.setText(Messages.getString("file_menu_title") + "(&F)");
		
		Menu menu = new Menu(menuBar.getShell(), SWT.DROP_DOWN);
		item.setMenu(menu);
		
		MenuItem subItem = new MenuItem(menu, SWT.NONE);
		// The accelerator does the binding; the "\tCtrl+M" in the text only displays it.
		subItem.setAccelerator(SWT.CTRL | 'M');
		subItem.setText(Messages.getString("new_member_menu_title") + "\tCtrl+M");
		subItem.setImage(SWTResourceManager.getImage(ApplicationMenuBar.class, "/com/alrilix/pigeon/icons/add_user.png"));
		subItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {				
				Member newMember = (Member) EntityFactory.getNewObject(Member.class);
				// The member number comes from the service before the save, so it is taken even if
				// the save fails.
				newMember.setNumber(ServiceFactory.getService().getNextMemberNumber());
				newMember.setLoftNumber(newMember.getNumber()); //loft number is same with member for default
				IAction action = ActionFactory.getCreateMemberAction(newMember);
				
				try {
					action.perform();
				}catch(ActionException e) {
					// a cancelled new member dialog is no failure, as on the toolbar
					if(!"cancel_by_user".equals(e.getMessage())) {
						MessageBox m = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK | SWT.APPLICATION_MODAL);
						m.setMessage(Messages.getString("error_message_failed_to_save_object"));
						m.open();
					}
				}				
			}
		});
		
		subItem = new MenuItem(menu, SWT.NONE);
		subItem.setAccelerator(SWT.CTRL | 'R');		
		subItem.setText(Messages.getString("new_race_menu_title") + "\tCtrl+R");
		subItem.setImage(SWTResourceManager.getImage(ApplicationMenuBar.class, "/com/alrilix/pigeon/icons/add_race.png"));
		subItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				IAction action = ActionFactory.getCreateRaceAction();
				try {
					action.perform();
				}catch(ActionException e) {
					MessageBox m = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK | SWT.APPLICATION_MODAL);
					
					// The create race action reports a missing race number by putting this raw key
					// in the exception message; any other message gets the generic save error.
					if(e.getMessage().equals("no_available_race_no") ) {						
						m.setMessage(Messages.getString("error_message_no_available_race_no"));
					}else {
						m.setMessage(Messages.getString("error_message_failed_to_save_object"));
					}
					m.open();				
				}
			}
		});
	
		
		new MenuItem(menu, SWT.SEPARATOR);
		
		subItem = new MenuItem(menu, SWT.NONE);
		subItem.setText(Messages.getString("config_menu_title"));
		subItem.setImage(SWTResourceManager.getImage(ApplicationMenuBar.class, "/com/alrilix/pigeon/icons/settings.png"));
		subItem.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				setup();				
			}
		});

		// workspace change
		subItem = new MenuItem(menu, SWT.NONE);
		subItem.setText(Messages.getString("change_work_space_menu_title"));
		subItem.setImage(SWTResourceManager.getImage(ApplicationMenuBar.class, "/com/alrilix/pigeon/icons/change_workspace.png"));
		subItem.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				SelectWorkspaceDialog dial = new SelectWorkspaceDialog(e.display.getActiveShell(), SWT.DIALOG_TRIM);
				String currentWorkspace = Config.getInstance().getLastWorkspace();
				String defaultWorkspace = currentWorkspace;
				// An unset or empty last workspace falls back to a "workspace" folder under the
				// current working directory.
				if(defaultWorkspace == null || "".equals(defaultWorkspace)) {
					defaultWorkspace =  new File("").getAbsolutePath()+File.separator+"workspace";
				}else {
					defaultWorkspace = Config.getInstance().getLastWorkspace();
				}
				dial.setDefaultWorkspace(defaultWorkspace);
				String workspace = dial.open();
				
				// A cancelled dialog or an empty path leaves the current workspace unchanged.
				if(workspace != null && !"".equals(workspace)) {
					if(!workspace.equals(currentWorkspace)) {
						// The path is changed in memory and saved to config before the restart
						// notice, so the next start opens the new workspace.
						Context.setWorkspace(workspace);
						//update config
						Config.getInstance().setLastWorkspace(workspace);
						try {
							//save it
							Config.getInstance().save();
						} catch (IOException ex) {
							// A save failure is only printed; the application still exits, and the
							// next start may open the old workspace.
							ex.printStackTrace();
						}
						MessageBox m = new MessageBox(e.display.getActiveShell(), SWT.OK | SWT.ICON_INFORMATION | SWT.APPLICATION_MODAL);
						m.setMessage(Messages.getString("ApplicationMenuBar.msg.workspace_changed_need_restart"));
						m.open();
						//exit it
						Application.exit();
					}
				}
			}
		});
		
		new MenuItem(menu, SWT.SEPARATOR);
		
		subItem = new MenuItem(menu, SWT.NONE);
		subItem.setText(Messages.getString("Exit"));
		subItem.setImage(SWTResourceManager.getImage(ApplicationMenuBar.class, "/com/alrilix/pigeon/icons/shutdown.png"));
		subItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {				
				MessageBox m = new MessageBox(getShell(), 
						SWT.ICON_QUESTION | SWT.APPLICATION_MODAL | SWT.OK | SWT.CANCEL);				
				m.setMessage(Messages.getString("msg.exit.confirm"));	
				// Only OK exits; closing the box or pressing Cancel keeps the application running.
				if(SWT.OK == m.open()) {					
					Application.exit();
				}				
			}
		});		
	}
	
	private void createHelpMenu(Menu menuBar) {
		MenuItem item = new MenuItem(menuBar, SWT.CASCADE);
		item.setText(Messages.getString("help_menu_title")+"(&H)");
		
		Menu menu = new Menu(menuBar.getShell(), SWT.DROP_DOWN);
		item.setMenu(menu);
		
		MenuItem subItem = new MenuItem(menu, SWT.NONE);
		subItem.setText(Messages.getString("about"));
		subItem.addSelectionListener(new SelectionAdapter() {
		
			public void widgetSelected(SelectionEvent e) {
				AboutDiaglog about = new AboutDiaglog(getShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
				about.open();				
			}			
		});
		
	}
	
	
	private void setup() {
		ConfigDialog dial = new ConfigDialog(getShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		dial.open();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}
}
