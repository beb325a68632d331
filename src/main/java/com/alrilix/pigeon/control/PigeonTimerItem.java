/*
 * A single row widget for one arriving pigeon: a checkbox, a sequence number, a read-only arrival
 * time, an editable ring number limited to digits, and a disabled member number field. The owner
 * fills the row through setHomeTime, setSequence, setMember and setRace. It reads the row back
 * through getSelected, getHomeTime, getMember, getPigeon and validate. setMember must have
 * received a non-null member before getPigeon is called, and setRace must have been called before
 * validate, because both methods dereference those fields.
 */
package com.alrilix.pigeon.control;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.PigeonFeatherColor;
import com.alrilix.pigeon.entity.PigeonGender;
import com.alrilix.pigeon.entity.PigeonIris;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class PigeonTimerItem extends Composite {
	/**
	 * Formats the stored home time for the read-only field as the date followed by a 24-hour
	 * clock, so a time of 14:05:09 shows as 14:05:09 rather than 2:05:09.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	
	private Text tHomeTime;
	private Text tRingNo;
	private Text tMemberNo;
	private Label lbSeq;
	/**
	 * Owner of the pigeon; stays null until setMember receives a non-null member.
	 */
	private Member m;
	private Calendar homeTime;
	private Race race;
	private Button check;
	
	public PigeonTimerItem(Composite parent, int style) {
		super(parent, style);
		
		// Five columns, one for each child created below, with zero margins so that stacked rows
		// sit tightly together.
		GridLayout gridLayout = new GridLayout(5, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);
		
		check = new Button(this, SWT.CHECK);
		check.setSelection(true);
		
		lbSeq = new Label(this, SWT.RIGHT);
		GridData gd_lbSeq = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_lbSeq.widthHint = 14;
		lbSeq.setLayoutData(gd_lbSeq);
		
		tHomeTime = new Text(this, SWT.READ_ONLY | SWT.BORDER);
		tHomeTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		tRingNo = new Text(this, SWT.BORDER);
		GridData gd_tRingNo = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_tRingNo.widthHint = 120;
		tRingNo.setLayoutData(gd_tRingNo);
		
		tMemberNo = new Text(this, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd.widthHint = 120;
		tMemberNo.setLayoutData(gd);
		// The member number is for display only; setMember fills it.
		tMemberNo.setEnabled(false);
		
		tRingNo.setMessage(Messages.getString("PigeonTimerItem.ring_no_hint"));
		tRingNo.addVerifyListener(new VerifyListener() {

			@Override
			public void verifyText(VerifyEvent e) {
				// The inserted text must be one or more digits. A digit is refused once the field
				// already holds 13 characters: with 12 present, 12 + 1 = 13 is not above 13, so it
				// is accepted; with 13 present, 14 is refused. The check adds one whatever the
				// length of the inserted text.
				Pattern pattern = Pattern.compile("[0-9]\\d*");
				Matcher matcher = pattern.matcher(e.text);
				if (matcher.matches()) {
					if (tRingNo.getText().length() + 1 > 13)
						e.doit = false;
					else 
						e.doit = true;
				} else {
					// Empty inserted text comes from deletions, which are always allowed; any
					// other non-digit input is rejected.
					if (e.text.length() > 0)
						e.doit = false;
					else
						e.doit = true;
				}
			}
		});
		
		
		// Runs after all five children exist, so each of them gets the font.
		Control[] controls = getChildren();
		for (int i = 0; i < controls.length; i++) {
			controls[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, 0));
		}
		
	}
	
	public void setHomeTime(Calendar tm) {
		this.homeTime = tm;
		tHomeTime.setText(df.format(tm.getTime()));
	}
	
	public void setSequence(int seq) {
		lbSeq.setText("" + seq);
	}
	
	public Calendar getHomeTime() {
		return this.homeTime;
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
	public Member getMember() {
		return m;
	}

	public Pigeon getPigeon() {
		// Builds a new pigeon with fixed gender, iris, colour and race items and an empty race
		// ring number; only the ring number text and the member id come from this row. Throws
		// NullPointerException if no member was set.
		Pigeon p = (Pigeon) EntityFactory.getNewObject(Pigeon.class);
		p.setGender(PigeonGender.MALE);
		p.setIris(PigeonIris.O);
		p.setColor(PigeonFeatherColor.GRAY);
		p.setRingNumber(tRingNo.getText());
		p.setMemberId(m.getId());
		p.setRaceRingNumber("");
		p.setRaceItems("1000000000000000");
		return p;
	}

	public String validate() {
		String ringNo = tRingNo.getText().trim();
		Score result = null;
		try {
			// Looks up the score for this ring number in the current race. A data access failure
			// is printed and treated as no score. Returns the trimmed ring number only when a
			// score exists, and null otherwise.
			result = ServiceFactory.getService().getGameResultByRingNumber(race.getNumber(), ringNo);
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		if (result == null)
			return null;
		return ringNo;
	}
	
	public boolean getSelected() {
		return check.getSelection();
	}
	
	public void setMember(Member m) {
		// A null member is ignored, which leaves any earlier member and its number in place.
		if (m == null)
			return;
		this.m = m;
		tMemberNo.setText(m.getNumber());
	}

	public void setRace(Race race) {
		this.race = race;
	}
}
