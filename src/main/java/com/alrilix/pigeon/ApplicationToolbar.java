/*
 * An SWT composite that holds a cool bar. The bar's first item is a fixed tool bar with buttons
 * that start the create-member and create-race actions and show an error box when an action fails.
 * It also listens for property changes from MainPanel. When the new value is a member, race,
 * member profile or race profile panel, the current context item is disposed and replaced by a
 * cool item wrapping that panel's own context tool bar. Any resize of the cool bar makes the whole
 * shell lay out again.
 */
package com.alrilix.pigeon;

import com.alrilix.pigeon.action.ActionException;
import com.alrilix.pigeon.action.ActionFactory;
import com.alrilix.pigeon.action.IAction;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.panel.MainPanel;
import com.alrilix.pigeon.panel.MemberPanel;
import com.alrilix.pigeon.panel.MemberProfilePanel;
import com.alrilix.pigeon.panel.RacePanel;
import com.alrilix.pigeon.panel.RaceProfilePanel;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class ApplicationToolbar extends Composite implements
		PropertyChangeListener, SelectionListener {

	/**
	 * Tags stored as data on the two main tool items so each item can be identified.
	 */
	private static final String NEW_MEMBER = "M";

	private static final String NEW_RACE = "R";

	private ToolBar contextToolBar = null;	

	private CoolBar coolBar;

	/**
	 * The cool item wrapping the active panel's context tool bar; it is disposed and rebuilt on
	 * each MainPanel property change.
	 */
	private CoolItem contextTool;

	/**
	 * Builds the cool bar with only the main tool item; a context item is added later by
	 * propertyChange.
	 */
	ApplicationToolbar(Composite parent, int style) {
		super(parent, style);

		// Zero margins and spacing let the cool bar fill the composite from edge to edge.
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		this.setLayout(gridLayout);

		coolBar = new CoolBar(this, SWT.NONE);
		coolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		CoolItem mainTool = new CoolItem(coolBar, SWT.DROP_DOWN);
		mainTool.setControl(createMainToolBar(coolBar));
		Control control = mainTool.getControl();
		// Passing -1 (SWT.DEFAULT) asks for the tool bar's preferred size; CoolItem.computeSize
		// then adds the item's trim so the whole tool bar fits inside it.
		Point pt = control.computeSize(-1, -1);
		pt = mainTool.computeSize(pt.x, pt.y);
		mainTool.setSize(pt);

		coolBar.pack();

		// When the cool bar changes size, for example when its items wrap onto another row, the
		// shell lays out again so the controls below it move.
		coolBar.addControlListener(new ControlAdapter() {
			
			public void controlResized(ControlEvent e) {				
				getShell().layout();
			}
			
		});
		
	}

	private Control createMainToolBar(Composite parent) {
		ToolBar mainToolBar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);

		ToolItem item = new ToolItem(mainToolBar, SWT.NONE);
		item.setData(NEW_MEMBER);

		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {

				// The new member takes the next number from the service, and its loft number
				// starts out equal to that member number.
				Member newMember = (Member) EntityFactory.getNewObject(Member.class);
				newMember.setNumber(ServiceFactory.getService().getNextMemberNumber());
				newMember.setLoftNumber(newMember.getNumber());
				
				IAction action = ActionFactory.getCreateMemberAction(newMember);
				try {
					action.perform();
				} catch (ActionException e) {
					// A "cancel_by_user" message means the user backed out, so no box is shown;
					// any other failure shows the generic save error.
					if(!"cancel_by_user".equals(e.getMessage())){
						MessageBox m = new MessageBox(ApplicationToolbar.this.getShell(), SWT.APPLICATION_MODAL
								| SWT.OK | SWT.ICON_ERROR);
						m.setMessage(Messages.getString("error_message_failed_to_save_object"));
						m.open();
					}
				}

			}

		});

		item.setText(Messages.getString("new_member_menu_title"));
		Image img = SWTResourceManager.getImage(
				ApplicationToolbar.class,
				"/com/alrilix/pigeon/icons/add_user.png");
		item.setImage(img);

		item = new ToolItem(mainToolBar, SWT.NONE);
		item.setData(NEW_RACE);

		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				IAction action = ActionFactory.getCreateRaceAction();
				try {
					action.perform();
				} catch (ActionException e) {
					MessageBox m = new MessageBox(ApplicationToolbar.this
							.getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
					// The exception message picks the text: "no_available_race_no" gets its own
					// error, and every other failure gets the generic save error.
					if(e.getMessage().equals("no_available_race_no")) {
						m
								.setMessage(Messages
										.getString("error_message_no_availavle_race_no"));
					} else {						
						m
								.setMessage(Messages
										.getString("error_message_failed_to_save_object"));
					}
					m.open();
				}
			}
		});

		item.setText(Messages.getString("new_race_menu_title"));
		item.setImage(SWTResourceManager.getImage(
				ApplicationToolbar.class,
				"/com/alrilix/pigeon/icons/add_race.png"));	
		
		
		return mainToolBar;
	}	

	/**
	 * Events from any source other than MainPanel are ignored.
	 */
	public void propertyChange(PropertyChangeEvent evt) {

		if (evt.getSource() instanceof MainPanel) {
			
			// The old context item is removed before a new one is built, so the cool bar holds at
			// most one context item after this method.
			dorpContextTool();

			if (evt.getNewValue() instanceof MemberPanel) {				

				contextTool = new CoolItem(coolBar, SWT.DROP_DOWN);
				contextTool.setControl(((MemberPanel)evt.getNewValue()).getContextToolBar(coolBar));
				Control control = contextTool.getControl();
				// The context item is sized the same way as the main item in the constructor:
				// preferred tool bar size plus item trim.
				Point p = control.computeSize(-1, -1);

				p = contextTool.computeSize(p.x, p.y);
				contextTool.setSize(p);

			} else if (evt.getNewValue() instanceof RacePanel) {				

				contextTool = new CoolItem(coolBar, SWT.DROP_DOWN);
				contextTool.setControl(((RacePanel)evt.getNewValue()).getContextToolBar(coolBar));
				Control control = contextTool.getControl();
				Point p = control.computeSize(-1, -1);

				p = contextTool.computeSize(p.x, p.y);
				contextTool.setSize(p);
			
			} else if (evt.getNewValue() instanceof MemberProfilePanel) {

				contextTool = new CoolItem(coolBar, SWT.DROP_DOWN);
				contextTool.setControl(((MemberProfilePanel)evt.getNewValue()).getContextToolBar(coolBar));
				Control control = contextTool.getControl();
				Point p = control.computeSize(-1, -1);

				p = contextTool.computeSize(p.x, p.y);
				contextTool.setSize(p);
				
			} else if (evt.getNewValue() instanceof RaceProfilePanel) {

				contextTool = new CoolItem(coolBar, SWT.DROP_DOWN);
				contextTool.setControl(((RaceProfilePanel)evt.getNewValue()).getContextToolBar(coolBar));
				Control control = contextTool.getControl();
				Point p = control.computeSize(-1, -1);

				p = contextTool.computeSize(p.x, p.y);
				contextTool.setSize(p);
				
			} else {
				
				dorpContextTool();
			}

		} 
	}

	/**
	 * Disposes the context tool bar field and the context cool item, checking each for null first.
	 */
	private void dorpContextTool() {

		if(contextToolBar!=null) {
			contextToolBar.dispose();
		}
		
		if(contextTool != null) {
			contextTool.dispose();
		}
		
	}

	/**
	 * Both SelectionListener methods are empty; the two main tool items handle clicks through
	 * their own adapters.
	 */
	public void widgetDefaultSelected(SelectionEvent arg0) {
	}

	public void widgetSelected(SelectionEvent event) {
	}

}
