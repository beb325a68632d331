/*
 * Hosts the main content area as a StackLayout that shows one child panel at a time and switches
 * panels in response to navigation events. propertyChange accepts only events whose source is a
 * NavigatorController, and picks a panel by the event's new value: a Member, a Race, the strings
 * "member" or "race", or a RacePhase whose race list comes from the data service. Each show method
 * updates the chosen panel, makes it the stack's top control, lays out again and fires
 * ACTIVE_PANEL to this panel's own listeners. The member, member-profile and race-profile panels
 * live as long as this panel, while the race panel is rebuilt for every race shown.
 */
package com.alrilix.pigeon.panel;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.NavigatorController;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;

/**
 * The thing occupied the biggest part of the application Window
 */
public class MainPanel extends Composite implements PropertyChangeListener {

	/**
	 * Property name fired with the newly shown panel as the new value; the old value is always
	 * null, so PropertyChangeSupport fires even when the same panel is shown again.
	 */
	public static final String ACTIVE_PANEL = "ACTIVE_PANEL";

	/**
	 * Stays null until the first show call, even though the member profile panel is already
	 * visible after construction.
	 */
	private Composite activePanel = null;

	private StackLayout layout;
	private MemberPanel memberPanel;

	private RacePanel racePanel;

	/**
	 * A single controller reused for every race; showRacePanel rebinds its race and view each
	 * time.
	 */
	private RaceController raceController = new RaceController();

	private RaceProfilePanel raceProfilePanel;
	private MemberProfilePanel memberProfilePanel;
	/**
	 * Stored only for callers of the getter and setter; nothing in this class reads it.
	 */
	private Race focusedHomingRace;
	private IDataService service;

	private PropertyChangeSupport changes = new PropertyChangeSupport(this); // note
																			// "this"

	/**
	 * Create the panel.
	 */
	public MainPanel(Composite parent, int style) {
		super(parent, style);
		service = ServiceFactory.getService();
		layout = new StackLayout();
		setLayout(layout);
		// Must follow setLayout, because createSubpanels writes layout.topControl.
		createSubpanels();

	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changes.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changes.removePropertyChangeListener(listener);
	}

	public Composite getActivePanel() {
		return activePanel;
	}

	/**
	 * Builds the three long-lived panels as children of this composite and registers the
	 * application title board as a selection listener on each; the member profile panel is shown
	 * first, without firing ACTIVE_PANEL.
	 */
	private void createSubpanels() {
		memberPanel = new MemberPanel(this, SWT.NONE);
		memberPanel.addSelectionListener(Application.getTitleBoard());

		memberProfilePanel = new MemberProfilePanel(this, SWT.NONE);
		memberProfilePanel.addSelectionListener(Application.getTitleBoard());

		raceProfilePanel = new RaceProfilePanel(this, SWT.NONE);
		raceProfilePanel.addSelectionListener(Application.getTitleBoard());

		layout.topControl = memberProfilePanel;
	}

	private void showMemberPanel(Member member) {
		memberPanel.updatePanel(member);
		memberPanel.selectFocusedTab();
		activePanel = memberPanel;
		layout.topControl = memberPanel;
		// layout() is what makes the StackLayout actually bring the new topControl to the front.
		layout();
		changes.firePropertyChange(ACTIVE_PANEL, null, activePanel);

	}

	/**
	 * Only one race in the ASSEMBLING phase may be opened per instance: the first one is recorded
	 * in Context after an information box, the same race (matched by id) may be reopened freely,
	 * and a different assembling race gets an error box and returns, leaving the current panel
	 * unchanged. Races in other phases skip this check.
	 */
	private void showRacePanel(Race race) {

		if (RacePhase.ASSEMBLING.equals((race.getPhase()))) {
			if (Context.getCollectionRace() == null) {
				MessageBox m = new MessageBox(getShell(),
						SWT.ICON_INFORMATION | SWT.OK | SWT.APPLICATION_MODAL);
				m.setMessage(String.format(
						Messages.getString("MainPanel.info_msg_one_race_per_instance"),
						race.getName()));
				m.open();
				Context.setCollectionRace(race);
			} else if (!Context.getCollectionRace().getId()
					.equals(race.getId())) {
				MessageBox m = new MessageBox(getShell(), SWT.ICON_ERROR
						| SWT.OK | SWT.APPLICATION_MODAL);
				m.setMessage(String.format(
						Messages.getString("MainPanel.info_msg_one_race_per_instance"),
						Context.getCollectionRace().getName()));
				m.open();
				return;
			}
		}
		// The previous race panel is disposed before a new one is built, so the stack holds at
		// most one RacePanel.
		if (racePanel != null)
			racePanel.dispose();

		racePanel = new RacePanel(this, SWT.NONE, race);
		raceController.setRace(race); // TODO refactor this
		raceController.setView(racePanel); // TODO refactor this
		racePanel.setNavigatorController(Application.getNavigatorController());

		// Runs after setRace and setView so the controller fills the newly created panel.
		raceController.updatePanel();

		activePanel = racePanel;
		layout.topControl = racePanel;
		layout();
		changes.firePropertyChange(ACTIVE_PANEL, null, activePanel);

	}

	public RaceProfilePanel getRaceProfilePanel() {
		return raceProfilePanel;
	}

	public RacePanel getRacePanel() {
		return racePanel;
	}

	private void showMemberProfilePanel() {
		activePanel = memberProfilePanel;
		layout.topControl = memberProfilePanel;
		layout();
		changes.firePropertyChange(ACTIVE_PANEL, null, activePanel);

	}

	private void showRaceProfilePanel(RacePhase phase, List<Race> races) {
		raceProfilePanel.updatePanel(phase, races);
		activePanel = raceProfilePanel;
		layout.topControl = raceProfilePanel;
		layout();
		changes.firePropertyChange(ACTIVE_PANEL, null, activePanel);
	}

	// TODO refactor, InfoBar buddy?
	// TODO refactor to hand over data W/ routine parameters
	public Race getFocusedHomingRace() {
		return focusedHomingRace;
	}

	// TODO refactor, InfoBar buddy?
	// TODO refactor to hand over data W/ routine parameters
	public void setFocusedHomingRace(Race focusedHomingRace) {
		this.focusedHomingRace = focusedHomingRace;
	}

	public MemberProfilePanel getMemberProfilePanel() {
		return memberProfilePanel;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Events from other sources or with a null new value are ignored, and a value matching no
		// branch below changes nothing.
		if ((event.getSource() instanceof NavigatorController)
				&& (event.getNewValue() != null)) {
			// The plain string "race" shows every race with a null phase, while a RacePhase value
			// below shows only the races in that phase.
			if (event.getNewValue() instanceof Member)
				showMemberPanel((Member) event.getNewValue());
			else if (event.getNewValue() instanceof Race)
				showRacePanel((Race) event.getNewValue());
			else if ("member".equals(event.getNewValue()))
				showMemberProfilePanel();
			else if ("race".equals(event.getNewValue()))
				showRaceProfilePanel(null, service.getAllRaces());
			else if (RacePhase.PLANNING.equals(event.getNewValue())) {
				// For example a PLANNING event loads service.getPlanningRaces() and passes
				// PLANNING so the profile panel knows which phase it lists.
				showRaceProfilePanel(RacePhase.PLANNING,
						service.getPlanningRaces());
			} else if (RacePhase.ASSEMBLING.equals(event.getNewValue())) {
				showRaceProfilePanel(RacePhase.ASSEMBLING,
						service.getAssemblingRaces());
			} else if (RacePhase.LIVE.equals(event.getNewValue())) {
				showRaceProfilePanel(RacePhase.LIVE, service.getLiveRaces());
			} else if (RacePhase.FINISHED.equals(event.getNewValue())) {
				showRaceProfilePanel(RacePhase.FINISHED,
						service.getFinishedRaces());
			}

		}
	}

	public MemberPanel getMemberPanel() {
		return memberPanel;
	}

	public RaceController getRaceController() {
		return raceController;
	}
}
