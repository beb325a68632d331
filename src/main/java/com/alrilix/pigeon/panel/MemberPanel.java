/*
 * Hosts three tabs for one member, covering info, pigeons and fees, in a CTabFolder and hands the
 * selected Member to each child. updatePanel gives the member to the info panel and refreshes it
 * at once, while the pigeon table and fee panel refresh only when their tab is selected. One
 * selection listener records the last chosen tab so selectFocusedTab can restore it, and another
 * refreshes the newly selected tab. A toolbar built on request runs the fee-payment action for the
 * current member and then refreshes the info panel.
 */
package com.alrilix.pigeon.panel;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.action.ActionException;
import com.alrilix.pigeon.action.ActionFactory;
import com.alrilix.pigeon.action.IAction;
import com.alrilix.pigeon.entity.Member;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class MemberPanel extends Composite 
{
	private CTabFolder tabFolder;
	private CTabItem infoTab;
	private CTabItem pigeonTab;
	private CTabItem feeTab;
	private CTabItem activeTab; /* used to remember the last selected tab. */


	private MemberInfoPanel memberInfoPanel;
	private MemberPigeonPanel memberPigeonPanel;
	private MemberFeePanel memberFeePanel;

	private ToolBar contextToolBar;
	private Member member;
	/**
	 * Owns the pigeon panel as its view; pigeon table refreshes go through this controller, not
	 * the panel.
	 */
	private MemberPigeonPanelController memberPigeonController;

	public MemberPanel(Composite parent, int style) 
	{
		super(parent, style);

		GridLayout gridLayout= new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);

		tabFolder = new CTabFolder(this, SWT.BORDER);
		// Both this listener and the one added below fire on every tab selection; this one only
		// records the chosen tab.
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				activeTab = (CTabItem)e.item;
			}
		});
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		infoTab = new CTabItem(tabFolder, SWT.NONE);
		infoTab.setText(Messages.getString("MemberPanel.tab.member_info")); //$NON-NLS-1$
		pigeonTab = new CTabItem(tabFolder, SWT.NONE);
		pigeonTab.setText(Messages.getString("MemberPanel.tab.member_pigeon")); //$NON-NLS-1$			

		feeTab = new CTabItem(tabFolder, SWT.NONE);
		feeTab.setText(Messages.getString("MemberPanel.tab_member_fee")); //$NON-NLS-1$			

		// Each child panel is created with tabFolder as its parent, as setControl needs, and then
		// attached to its tab below.
		memberInfoPanel = new MemberInfoPanel(tabFolder,SWT.NONE);
		memberPigeonController = new MemberPigeonPanelController();
		memberPigeonPanel =  new MemberPigeonPanel(tabFolder,SWT.NONE);
		memberPigeonController.setView(memberPigeonPanel);

		memberFeePanel = new MemberFeePanel(tabFolder, SWT.NONE);
		
		infoTab.setControl(memberInfoPanel);
		pigeonTab.setControl(memberPigeonPanel);
		feeTab.setControl(memberFeePanel);

		// The only direct child here is tabFolder, so the nested panels keep whatever fonts they
		// set themselves.
		Control[] children = this.getChildren();
		for(int i=0; i<children.length; i++){
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NONE));
		}
		
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The index follows tab creation order: 0 info, 1 pigeons, 2 fees.
				int index = ((CTabFolder)e.getSource()).getSelectionIndex();
				switch(index){
				case 0:
					memberInfoPanel.updatePanel();
					break;
				case 1: 
					//refresh Pigeon list 
					memberPigeonController.updateMemberPigeonTable();
					break;
				case 2:
					memberFeePanel.updatePanel();
					break;
				}
			}
		});
	}

	public MemberPigeonPanel getMemberPigeonPanel(){
		return memberPigeonPanel;
	}

	/**
	 * Calling setSelection from code does not fire SWT selection listeners, so the pigeon table is
	 * refreshed here explicitly. The info tab needs no refresh because updatePanel already
	 * refreshes it.
	 */
	public void selectFocusedTab(){
		if(activeTab != null){
			tabFolder.setSelection(activeTab);
			if(activeTab.equals(pigeonTab)){
				memberPigeonController.updateMemberPigeonTable();
			}
		}
		else{
			// On the first call with no tab chosen yet, it defaults to the info tab and records
			// it.
			activeTab = infoTab;
			tabFolder.setSelection(activeTab);
		}

	}

	public void updatePanel(Member member) {
		this.member = member;
		infoTab.setData(member);
		pigeonTab.setData(member);
		
		memberPigeonController.setMember(member);
		memberInfoPanel.setMember(member);
		// Only the info panel is refreshed now; the pigeon and fee views wait for their tab to be
		// selected or restored.
		memberInfoPanel.updatePanel();
		memberFeePanel.setMember(member);
	}

	/**
	 * Each call builds a new ToolBar under the given parent and replaces the stored reference.
	 */
	public Control getContextToolBar(Composite parent){
		contextToolBar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
		ToolItem item = new ToolItem (contextToolBar, SWT.NONE);
		item.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent evt)
			{
				// member is read at click time, so the payment applies to whichever member was
				// last passed to updatePanel, or null if none was.
				IAction action = ActionFactory.getPayMemberFeeAction(member);
				try{
					action.perform();
				}
				catch(ActionException e)
				{
					MessageBox m = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
					m.setMessage(Messages.getString("error_message_failed_to_save_object"));
					m.open();
					e.printStackTrace();
				}
				// Runs after both success and failure, so the info panel always shows the member's
				// current state.
				memberInfoPanel.updatePanel();
			}
		});
		item.setText(Messages.getString("MemberPanel.menu.fee.payment"));
		item.setImage(SWTResourceManager.getImage(MemberPanel.class, "/com/alrilix/pigeon/icons/fee.png"));
		return contextToolBar;
	}

	/**
	 * An outside listener hears both tab changes and the pigeon panel's own selection events.
	 */
	public void addSelectionListener(SelectionListener listener){
		tabFolder.addSelectionListener(listener);
		memberPigeonPanel.addSelectionListener(listener);
	}

	public Member getActiveMember(){
		return member;
	}

	public MemberPigeonPanelController getMemberPigeonController(){
		return memberPigeonController;
	}
}
