/*
 * Drives the header strip over the data tables: it listens for table selections, reads the data
 * object of the chosen row and shows it on a DashBoard. A TitleCounter is added on the right for
 * races being assembled or live, for scores and for racing pigeons, and is removed for other
 * objects. Adding or removing the counter switches the GridLayout between two columns and one and
 * lays out again at once. Pigeon totals for races are refreshed from the service before display,
 * then setActiveObject picks the dashboard paint listener that draws the object.
 */
package com.alrilix.pigeon.control;

import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.ServiceFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class TitleBoard extends Composite implements SelectionListener {
	
	private DashBoard dashBoard;
	private TitleCounter titleCounter;
	/**
	 * Replaced by a new one- or two-column layout each time the counter is added or removed.
	 */
	private GridLayout titleLayout = new GridLayout(1, false);
	
	public TitleBoard(Composite parent, int style) {
		super(parent, style);
		
		titleLayout.marginWidth = 0;
		titleLayout.marginHeight = 0;
		this.setLayout(titleLayout);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd.heightHint = 60;
		this.setLayoutData(gd);
		
		dashBoard = new DashBoard(this, SWT.DOUBLE_BUFFERED);
		GridData dashboardGd = new GridData(SWT.FILL, SWT.FILL, true, true);
		dashBoard.setLayoutData(dashboardGd);
		
	}
	
	/**
	 * The empty override turns off SWT's subclass check for this widget.
	 */
	@Override
	protected void checkSubclass() {
	}
	
	@Override
	public void widgetSelected(SelectionEvent event) {
		// Events with no item, or rows with no data object, leave the header unchanged.
		if (null==event.item || null==event.item.getData()) return;
		if (event.item.getData() instanceof Race) {
			Race race = (Race) event.item.getData();
			
			try {
				long total = ServiceFactory.getService().countTotalPigeonsOfRace(race.getNumber());
				// This local holds the unhomed count despite its name, so total minus it gives the
				// homed birds: 500 entered and 120 unhomed sets 380 homed. If either count fails,
				// the race keeps its earlier totals and only a stack trace is printed.
				long totalHomed = ServiceFactory.getService().countTotalUnhomedPigeonsOfRace(race.getNumber());
				race.setTotalPigeons(total);
				race.setTotalHomedPigeons(total-totalHomed);
			} catch (DataAccessException e) {
				long total = 0;
				e.printStackTrace();
			}
			
			if (RacePhase.ASSEMBLING.equals(race.getPhase()) || RacePhase.LIVE.equals(race.getPhase())) {
				//创建集鸽计数器
				if (null==titleCounter || titleCounter.isDisposed()) {
					// The counter is created lazily and built again after disposal; its layout
					// data is set every time because a new instance has none.
					titleCounter = new TitleCounter(TitleBoard.this, SWT.DOUBLE_BUFFERED);
				}
				GridData gd = new GridData(SWT.FILL, SWT.FILL, false, true);
				gd.widthHint = 120;
				titleCounter.setLayoutData(gd);
				//采用两列的网格，让抬头看板居左，集鸽计数器居右
				titleLayout = new GridLayout(2, false);
				titleLayout.marginWidth = 0;
				titleLayout.marginHeight = 0;
				TitleBoard.this.setLayout(titleLayout);
				TitleBoard.this.layout();
				
			}else {
				//删除集鸽计数器
				if (null!=titleCounter && !titleCounter.isDisposed()) {
					// Disposal happens only when a live counter exists; with no counter the
					// one-column layout is already in place and is left alone.
					titleCounter.dispose();
					//采用一列的网格，让抬头看板全屏居中
					titleLayout = new GridLayout(1, false);
					titleLayout.marginWidth = 0;
					titleLayout.marginHeight = 0;
					TitleBoard.this.setLayout(titleLayout);
					TitleBoard.this.layout();
				}
			}
			setActiveObject(race);
		}else if (event.item.getData() instanceof Score) {
			Score result = (Score) event.item.getData();
			// A score is shown only when its race number resolves to a race; otherwise nothing in
			// the header changes.
			Race race = ServiceFactory.getService().getRaceByNumber(result.getRaceNumber());
			if (null!=race) {
				try {
					long total = ServiceFactory.getService().countTotalPigeonsOfRace(race.getNumber());
					long totalHomed = ServiceFactory.getService().countTotalUnhomedPigeonsOfRace(race.getNumber());
					race.setTotalPigeons(total);
					race.setTotalHomedPigeons(total-totalHomed);
				} catch (DataAccessException e) {
					long total = 0;
					e.printStackTrace();
				}
				
				//创建集鸽计数器
				if (null==titleCounter || titleCounter.isDisposed()) {
					titleCounter = new TitleCounter(TitleBoard.this, SWT.DOUBLE_BUFFERED);
				}
				GridData gd = new GridData(SWT.FILL, SWT.FILL, false, true);
				gd.widthHint = 120;
				titleCounter.setLayoutData(gd);
				//采用两列的网格，让抬头看板居左，集鸽计数器居右
				titleLayout = new GridLayout(2, false);
				titleLayout.marginWidth = 0;
				titleLayout.marginHeight = 0;
				TitleBoard.this.setLayout(titleLayout);
				TitleBoard.this.layout();
				// The Score itself, not its race, is passed on to the counter and the dashboard.
				setActiveObject(result);
			}
		}else if (event.item.getData() instanceof RacingPigeon) {
			//显示集鸽计数器
			if (null==titleCounter || titleCounter.isDisposed()) {
				titleCounter = new TitleCounter(TitleBoard.this, SWT.DOUBLE_BUFFERED);
			}
			GridData gd = new GridData(SWT.FILL, SWT.FILL, false, true);
			gd.widthHint = 120;
			titleCounter.setLayoutData(gd);
			//采用两列的网格，让抬头看板居左，集鸽计数器居右
			titleLayout = new GridLayout(2, false);
			titleLayout.marginWidth = 0;
			titleLayout.marginHeight = 0;
			TitleBoard.this.setLayout(titleLayout);
			TitleBoard.this.layout();
			setActiveObject(event.item.getData());
		}else if (event.item.getData() instanceof Pigeon) {
			//删除集鸽计数器
			if (null!=titleCounter && !titleCounter.isDisposed()) {
				titleCounter.dispose();
				//采用一列的网格，让抬头看板全屏居中
				titleLayout = new GridLayout(1, false);
				titleLayout.marginWidth = 0;
				titleLayout.marginHeight = 0;
				TitleBoard.this.setLayout(titleLayout);
				TitleBoard.this.layout();
			}
			// An object that is both a RacingPigeon and a Pigeon never reaches here, because the
			// RacingPigeon test runs first.
			setActiveObject(event.item.getData());
		}else {
			//删除集鸽计数器
			if (null!=titleCounter && !titleCounter.isDisposed()) {
				titleCounter.dispose();
				//采用一列的网格，让抬头看板全屏居中
				titleLayout = new GridLayout(1, false);
				titleLayout.marginWidth = 0;
				titleLayout.marginHeight = 0;
				TitleBoard.this.setLayout(titleLayout);
				TitleBoard.this.layout();
			}
			setActiveObject(event.item.getData());
		}
	}
	
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}
	
	public void setActiveObject(Object obj) {
		// Null resets the dashboard to its default drawing.
		if (null==obj) {
			dashBoard.setDefaultPaintListener();
			dashBoard.updatePaintListener();
		}
		
		if (null!=titleCounter && !titleCounter.isDisposed()) {
			// When a counter is present it receives every object, null included, before the
			// dashboard is updated.
			titleCounter.setData(obj);
		}
		// Each branch sets the object on its matching paint listener, makes that listener active
		// and repaints; any other type falls back to the default drawing.
		if(obj instanceof Race) {
			Race race = (Race)obj;
			dashBoard.getRacePaintListener().setRace(race);
			dashBoard.setRacePaintListener();
			dashBoard.updatePaintListener();
		} else if (obj instanceof Member) {
			Member member = (Member)obj;
			dashBoard.getMemberPaintListener().setMember(member);
			dashBoard.setMemberPaintListener();
			dashBoard.updatePaintListener();
		} else if (obj instanceof RacingPigeon) {
			RacingPigeon racingPigeon = (RacingPigeon) obj;
			dashBoard.getRacingPigeonPaintListener().setRacingPigeon(racingPigeon);
			dashBoard.setRacingPigeonPaintListener();
			dashBoard.updatePaintListener();
		} else if (obj instanceof Pigeon) {
			Pigeon pigeon = (Pigeon) obj;
			dashBoard.getPigeonPaintListener().setPigeon(pigeon);
			dashBoard.setPigeonPaintListener();
			dashBoard.updatePaintListener();
		} else{
			dashBoard.setDefaultPaintListener();
			dashBoard.updatePaintListener();
		}
	}



	public TitleCounter getTitleCounter() {
		return titleCounter;
	}

}
