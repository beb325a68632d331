/*
 * Builds a read-only form of a member's details and fills it from a Member object on demand. The
 * constructor lays out a three-column grid in which each data row is a blank cell, a right-aligned
 * caption and a gray value widget, starting as "-" or empty. setMember only stores the member, and
 * updatePanel copies its fields into the widgets, doing nothing while no member is set. The
 * time-adjustment row is built only when Config reports time-based scoring support, and the update
 * checks that widget for null to match. A link beside the shared-loft value runs the group-member
 * action with that value's trimmed text.
 */
package com.alrilix.pigeon.panel;

import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.action.ActionException;
import com.alrilix.pigeon.action.ActionFactory;
import com.alrilix.pigeon.action.IAction;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.util.Util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class MemberInfoPanel extends Composite 
{
	/**
	 * Set only by setMember and null until then, which is what makes updatePanel skip the refresh.
	 */
	private Member member;
	private CLabel memberNumber;
	private CLabel name;
	private CLabel address;
	private CLabel callCenterNo;
	private CLabel longitudeLatitude;
	private Text pigeonLoftAddress;
	/**
	 * Holds the loft name for a shared member, otherwise a localized not-shared message; the link
	 * action reads its displayed text.
	 */
	private CLabel sharedLofeNo;
	private CLabel email;
	private CLabel mobilePhone;
	private CLabel phone;
	private CLabel regPhone;
	/**
	 * Enabled or disabled by each update according to the member's shared flag.
	 */
	private Link memberLink;
	/**
	 * Remarks box; its layout grabs both directions, so it takes the leftover vertical space at
	 * the bottom of the form.
	 */
	private Text text;

	/**
	 * Stays null unless time-based scoring is supported, because only then does the constructor
	 * create it.
	 */
	private CLabel lblLbtimeadjust;

	/**
	 * Widgets fill grid cells left to right in creation order, so the order of the statements
	 * below is the row layout; inserting or removing one cell shifts every later row.
	 */
	public MemberInfoPanel(Composite parent, int style) 
	{
		super(parent, style);
		setLayout(new GridLayout(1, false));

		Composite nemberInfoComposite = new Composite(this, SWT.NONE);
		GridData gd_nemberInfoComposite = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_nemberInfoComposite.heightHint = 397;
		nemberInfoComposite.setLayoutData(gd_nemberInfoComposite);
		// Column 1 holds section headers or blank spacers, column 2 the captions, and column 3 the
		// values.
		nemberInfoComposite.setLayout(new GridLayout(3, false));

		CLabel basicInfoLabel = new CLabel(nemberInfoComposite, SWT.NONE);
		basicInfoLabel.setImage(SWTResourceManager.getImage(MemberInfoPanel.class, "/com/alrilix/pigeon/icons/edit_property.png"));
		basicInfoLabel.setText(Messages.getString("MemberInfoPanel.label.basic_info"));

		Label basicInfoSeparator = new Label(nemberInfoComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		// Spans the two remaining columns so the section header fills a whole row.
		basicInfoSeparator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// Blank cell that occupies column 1 so the caption lands in column 2.
		new Label(nemberInfoComposite, SWT.NONE); 

		CLabel memberNoLabel = new CLabel(nemberInfoComposite, SWT.NONE);
		memberNoLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		memberNoLabel.setText(Messages.getString("MemberInfoPanel.label_member_no")); 

		memberNumber = new CLabel(nemberInfoComposite, SWT.NONE);
		memberNumber.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		memberNumber.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		memberNumber.setText("-"); 

		new Label(nemberInfoComposite, SWT.NONE);

		CLabel nameLabel = new CLabel(nemberInfoComposite, SWT.NONE);
		nameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		nameLabel.setText(Messages.getString("MemberInfoPanel.label.name")); 

		name = new CLabel(nemberInfoComposite, SWT.NONE);
		name.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		name.setText("-"); 

		new Label(nemberInfoComposite, SWT.NONE);

		CLabel regPhoneLabel = new CLabel(nemberInfoComposite, SWT.NONE);
		regPhoneLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		regPhoneLabel.setText(Messages.getString("MemberInfoPanel.label.registered_phone")); 

		regPhone = new CLabel(nemberInfoComposite, SWT.NONE);
		regPhone.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		regPhone.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		regPhone.setText("-"); 

		// A CLabel fills the spacer cell here, just as the plain Labels do elsewhere.
		new CLabel(nemberInfoComposite, SWT.NONE);

		CLabel callCenterLabel = new CLabel(nemberInfoComposite, SWT.NONE);
		callCenterLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		callCenterLabel.setText(Messages.getString("MemberInfoPanel.label.call_center")); 

		callCenterNo = new CLabel(nemberInfoComposite, SWT.NONE);
		callCenterNo.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		callCenterNo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		callCenterNo.setText("-"); 

		new Label(nemberInfoComposite, SWT.NONE);
		
		CLabel loftCoordinateLabel = new CLabel(nemberInfoComposite, SWT.NONE);
		loftCoordinateLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		loftCoordinateLabel.setText(Messages.getString("MemberInfoPanel.label.loft_coordinate")); 

		longitudeLatitude = new CLabel(nemberInfoComposite, SWT.NONE);
		longitudeLatitude.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		longitudeLatitude.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		longitudeLatitude.setText("-"); 

		new Label(nemberInfoComposite, SWT.NONE);

		CLabel shareTagLabel = new CLabel(nemberInfoComposite, SWT.NONE);
		shareTagLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		shareTagLabel.setText(Messages.getString("MemberInfoPanel.label.share_tag")); 

		// A nested three-column grid with zero margins lets the value (spanning two columns) and
		// the link share one value cell while staying aligned with the rows above.
		Composite sharedGroup = new Composite(nemberInfoComposite, SWT.NONE);
		sharedGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout gl_group = new GridLayout(3, false);
		gl_group.marginWidth = 0;
		gl_group.marginHeight = 0;
		sharedGroup.setLayout(gl_group);

		sharedLofeNo = new CLabel(sharedGroup, SWT.NONE);
		sharedLofeNo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		sharedLofeNo.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		sharedLofeNo.setText("-"); 

		memberLink = new Link(sharedGroup, SWT.NONE);
		// Wrapping the text in an anchor tag is what makes SWT draw it as a clickable link.
		memberLink.setText("<a>"+ Messages.getString("MemberInfoPanel.link_text_show_group_number") +"</a>"); //$NON-NLS-2$
		memberLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The action receives whatever the value label currently shows, trimmed, rather
				// than a field read from member.
				IAction action = ActionFactory.getShowGroupMemberAction(sharedLofeNo.getText().trim());
				try{
					action.perform();
				}catch(ActionException e1){
					e1.printStackTrace();

				}
			}
		});
		
		// The three cells form one complete row, so leaving them out keeps every later row
		// aligned.
		if(Config.getInstance().isTimebasedScoreSupported()){
			new Label(nemberInfoComposite, SWT.NONE);
			final CLabel lTimeAdjust = new CLabel(nemberInfoComposite, SWT.NONE);
			lTimeAdjust.setText(Messages.getString("MemberInfoPanel.lbTimeAdjust.text"));
			lblLbtimeadjust = new CLabel(nemberInfoComposite, SWT.NONE);
			lblLbtimeadjust.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			lblLbtimeadjust.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		}
		
		new Label(nemberInfoComposite, SWT.NONE);

		CLabel loftAddressLabel = new CLabel(nemberInfoComposite, SWT.NONE);
		// TOP alignment keeps the caption level with the first line of the multi-line value beside
		// it.
		loftAddressLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		loftAddressLabel.setText(Messages.getString("MemberInfoPanel.label.loft_address")); 

		// A multi-line wrapping Text is used instead of a CLabel so long loft addresses can wrap.
		pigeonLoftAddress = new Text(nemberInfoComposite, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
		pigeonLoftAddress.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		pigeonLoftAddress.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		pigeonLoftAddress.setText("-"); 


		// No spacer comes before this header because the loft address row is already complete, so
		// it starts in column 1.
		CLabel contactLabel = new CLabel(nemberInfoComposite, SWT.NONE);
		contactLabel.setImage(SWTResourceManager.getImage(MemberInfoPanel.class, "/com/alrilix/pigeon/icons/business_contact.png"));
		contactLabel.setText(Messages.getString("MemberInfoPanel.label.contact")); 

		Label contactSeparator = new Label(nemberInfoComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		contactSeparator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		new Label(nemberInfoComposite, SWT.NONE);

		CLabel addressLabel = new CLabel(nemberInfoComposite, SWT.NONE);
		addressLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		addressLabel.setText(Messages.getString("MemberInfoPanel.label.address")); 

		address = new CLabel(nemberInfoComposite, SWT.NONE);
		address.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		address.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		address.setText("-"); 

		new Label(nemberInfoComposite, SWT.NONE);

		CLabel phoneLabel = new CLabel(nemberInfoComposite, SWT.NONE);
		phoneLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		phoneLabel.setText(Messages.getString("MemberInfoPanel.label.phone")); 

		phone = new CLabel(nemberInfoComposite, SWT.NONE);
		phone.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		phone.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		phone.setText("-"); 

		new Label(nemberInfoComposite, SWT.NONE);

		CLabel mobilePhoneLabel = new CLabel(nemberInfoComposite, SWT.NONE);
		mobilePhoneLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		mobilePhoneLabel.setText(Messages.getString("MemberInfoPanel.label.mobile_phone")); 

		mobilePhone = new CLabel(nemberInfoComposite, SWT.NONE);
		mobilePhone.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		mobilePhone.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		mobilePhone.setText(""); //$NON-NLS-1$

		new Label(nemberInfoComposite, SWT.NONE);

		CLabel emailLabel = new CLabel(nemberInfoComposite, SWT.NONE);
		emailLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		emailLabel.setText(Messages.getString("MemberInfoPanel.label.email")); 

		email = new CLabel(nemberInfoComposite, SWT.NONE);
		email.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		email.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		email.setText(""); //$NON-NLS-1$

		new Label(nemberInfoComposite, SWT.NONE);

		CLabel lbRemarks = new CLabel(nemberInfoComposite, SWT.NONE);
		lbRemarks.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lbRemarks.setText(Messages.getString("MemberInfoPanel.label.remarks")); 

		text = new Text(nemberInfoComposite, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
		text.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Only direct children of the grid get this font; widgets inside sharedGroup keep their
		// default font.
		Control[] children = nemberInfoComposite.getChildren();
		for(int i=0; i<children.length; i++){
			children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NONE));
		}
	}

	/**
	 * Only stores the reference; no widget changes until updatePanel is called. Passing null makes
	 * later updates skip, so the last values shown stay on screen.
	 */
	public void setMember(Member member)
	{
		this.member = member;
	}

	/**
	 * Requires a non-null member, which updatePanel ensures before calling.
	 */
	private void updateMemberInfo()
	{
	
		// The null check covers the case where the time-adjustment row was never built;
		// concatenating with an empty string turns the adjustment value into its text.
		if(lblLbtimeadjust != null && !lblLbtimeadjust.isDisposed()){
			lblLbtimeadjust.setText(member.getTimeAdjustment()+"");
		}
		memberNumber.setText(member.getNumber());
		name.setText(member.getName());
		address.setText(member.getAddress());
		phone.setText(member.getPhone());
		mobilePhone.setText(member.getMobilePhone());
		email.setText(member.getEmail());
		// The shared flag chooses between the loft name and a fixed localized message.
		if(member.getShared())
			sharedLofeNo.setText(member.getLoftName());
		else
			sharedLofeNo.setText(Messages.getString("MemberInfoPanel.text.not_shared_loft"));

		pigeonLoftAddress.setText(member.getLoftAddress());
		// The Util texts are joined by two spaces, then a tab and the decimal form, e.g. longitude
		// 116.4 and latitude 39.9 end with "(116.400000E/39.900000N)", six decimals each.
		longitudeLatitude.setText(Util.getLongitudeText(member.getLongitude()) 
				+ "  " + Util.getLatitudeText(member.getLatitude())
				+ "\t" + String.format("(%3.6fE/%2.6fN)", member.getLongitude(), member.getLatitude() ));

		callCenterNo.setText(member.getCallCenterPhone());
		regPhone.setText(member.getRegisterPhone());

		// Keeps the link usable only for shared members, the same condition that put a loft name
		// in the label.
		if(member.getShared()){
			memberLink.setEnabled(true);
		}
		else{
			memberLink.setEnabled(false);
		}

	}

	/**
	 * Public refresh entry point; it does nothing until setMember has supplied a non-null member.
	 */
	public void updatePanel()
	{
		if(member != null){
			updateMemberInfo();
		}
	}
}
