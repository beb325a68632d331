/*
 * Coordinates the navigator tree, the race and member profile panels and any attached timing
 * device, and turns user gestures into actions built by ActionFactory. The owner calls
 * setNavigator and the two panel setters first; they install listeners and fill the views, and the
 * public add, update, move, remove and select methods then mirror entity changes into those views.
 * Device controllers report through propertyChange, which keeps the latest one in the controller
 * field, toggles device menu items and may offer to register the clock's member. The tree click
 * listener rebuilds the right-click menu from the clicked item's data and race phase, and each
 * selection is rebroadcast as a NAVIGATOR_SELECTION property change.
 */
package com.alrilix.pigeon;

import com.alrilix.pigeon.action.ActionException;
import com.alrilix.pigeon.action.ActionFactory;
import com.alrilix.pigeon.action.DeleteLiveRaceException;
import com.alrilix.pigeon.action.IAction;
import com.alrilix.pigeon.device.IDeviceViewController;
import com.alrilix.pigeon.device.antinapad.PadViewController;
import com.alrilix.pigeon.device.pigeonclock.FABCConnection;
import com.alrilix.pigeon.device.pigeonclock.PigeonClockController;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.Role;
import com.alrilix.pigeon.entity.User;
import com.alrilix.pigeon.panel.MemberProfilePanel;
import com.alrilix.pigeon.panel.RaceProfilePanel;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Comparator;
import java.util.List;

import org.eclipse.nebula.widgets.ganttchart.GanttEvent;
import org.eclipse.nebula.widgets.ganttchart.GanttEventListenerAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class NavigatorController implements PropertyChangeListener {
	/**
	 * Property name fired to listeners when the navigator selection changes; the new value is the
	 * selected item's data, which can be a Member, a Race or a category marker such as "member",
	 * "race" or a RacePhase.
	 */
	public static final String NAVIGATOR_SELECTION = "nav_sel";
	public static final String PROP_FILTER_TEXT = "filter_text";

	private Navigator navigatorView;
	/**
	 * Data service taken once from ServiceFactory when the controller is built; the Gantt listener
	 * below asks ServiceFactory again instead of using this field.
	 */
	private IDataService service = ServiceFactory.getService();
	/**
	 * Backs addPropertyChangeListener and removePropertyChangeListener; every NAVIGATOR_SELECTION
	 * event goes through it.
	 */
	private PropertyChangeSupport changes = new PropertyChangeSupport(this);
	private MenuItem formatDeviceMenuItem;
	private MenuItem setupDeviceMenuItem;
	/**
	 * Latest device controller reported by either a pigeon clock or a pad event, whichever arrived
	 * last; the member popup reads it both when building its device items and again when they are
	 * clicked.
	 */
	private IDeviceViewController controller;
	private RaceProfilePanel raceProfilePanel;
	private MemberProfilePanel memberProfilePanel;

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changes.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changes.removePropertyChangeListener(listener);
	}

	/**
	 * Handles status events from the two device controller types; events from any other source, or
	 * with other property names, are ignored.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getSource() instanceof PigeonClockController) {
			if ("pg_status".equals(event.getPropertyName())) {
				// Remembered so the member popup can label, enable and target its device items
				// with this clock.
				controller = (PigeonClockController) event.getNewValue();
				final PigeonClockController.PigeonClockStatus pigeonClockStatus = ((PigeonClockController) event
						.getNewValue()).getStatus();

				// Online enables formatting, and setup only when the connection is an
				// FABCConnection; when online over another connection kind the setup item's
				// enablement is left as it was, and offline disables both.
				if (pigeonClockStatus.isOnline) {
					setFormatDeviceMenuItemEnablement(true);
					if (pigeonClockStatus.currentConnnection != null
							&& pigeonClockStatus.currentConnnection instanceof FABCConnection)
						setSetupDeviceMenuItemEnablement(true);
				} else if (!pigeonClockStatus.isOnline) {
					setFormatDeviceMenuItemEnablement(false);
					setSetupDeviceMenuItemEnablement(false);
				}

				// Without settings nothing more happens; a null or empty member number also stops
				// here, before any database lookup.
				if (pigeonClockStatus.settings != null) {
					if (pigeonClockStatus.settings.getMemberNo() == null
							|| "".equals(pigeonClockStatus.settings.getMemberNo()))
						return;

					// The lookup runs on the thread that delivered the event; only the comparison
					// and dialogs below are posted to the UI thread with asyncExec, which returns
					// without waiting.
					Member m = service.getMemberByNumber(pigeonClockStatus.settings.getMemberNo());

					navigatorView.getDisplay().asyncExec(new Runnable() {
						public void run() {
							if (m != null) {
								double pcLongitude = m.getLongitude();
								double pcLatitude = m.getLatitude();
								double pgLongitude = pigeonClockStatus.settings.getLongitude().getValue();
								double pgLatitude = pigeonClockStatus.settings.getLatitude().getValue();
								// the coordinates are compared, but a mismatch is not acted upon
								if (!(Math.abs(pcLongitude - pgLongitude) > 0.0000001)
										&& Math.abs(pcLatitude - pgLatitude) > 0.0000001) {
								}
							} else if (!"".equals(pigeonClockStatus.settings.getMemberNo())) {
								// No member with the clock's number exists, so the user is asked
								// whether to register one from the clock settings.
								MessageBox msg = new MessageBox(navigatorView.getShell(), SWT.OK | SWT.CANCEL
										| SWT.ICON_QUESTION | SWT.APPLICATION_MODAL);
								msg.setMessage(String.format(
										Messages.getString("NavigatorController.msg.register_new_member"),
										pigeonClockStatus.settings.getMemberNo()));
								// Cancel, or closing the dialog, abandons the registration with
								// nothing created.
								if (SWT.OK != msg.open()) {
									return;
								}

								Member newMember = (Member) EntityFactory.getNewObject(Member.class);
								String memberNo = pigeonClockStatus.settings.getMemberNo();
								// Keeps only the last getLenOfMemberNo characters; with a limit of
								// 6, the number "0012345678" has length 10, so substring(4, 10)
								// gives "345678". Shorter numbers are kept whole.
								if (memberNo.length() > Config.getInstance().getLenOfMemberNo()) {
									memberNo = memberNo
											.substring(
													memberNo.length()
															- Config.getInstance().getLenOfMemberNo(),
													memberNo.length());
								}
								newMember.setNumber(memberNo);
								newMember.setName(pigeonClockStatus.settings.getMemberName());
								newMember.setPhone(pigeonClockStatus.settings.getPhone());
								newMember.setLongitude(pigeonClockStatus.settings.getLongitude().getValue());
								newMember.setLatitude(pigeonClockStatus.settings.getLatitude().getValue());
								// The clock's phone fills both the phone and the register phone
								// fields.
								newMember.setRegisterPhone(pigeonClockStatus.settings.getPhone());
								// Falls back to an empty string when the workspace has no call
								// center phone.
								newMember
										.setCallCenterPhone(Context.getWorkspaceCallCenterPhone() == null ? ""
												: Context.getWorkspaceCallCenterPhone());

								Member member = newMember;

								IAction action = ActionFactory.getCreateMemberAction(member);
								try {
									action.perform();
									// Only after the create action succeeds is the new member
									// handed to the pigeon clock controller.
									Application.getPigeonClockController().setMember(member);
								} catch (ActionException e) {
									// The action signals a user cancel with the message
									// "cancel_by_user", which gets a warning instead of the save
									// error box.
									if (e.getMessage().equals("cancel_by_user")) {
										Util.showWarningBox(Messages
												.getString("NavigatorController.msg.member_creation_canceled_by_user"));
									} else {
										MessageBox m = new MessageBox(navigatorView.getShell(), SWT.OK | SWT.ICON_ERROR
												| SWT.APPLICATION_MODAL);
										m.setMessage(Messages.getString("error_message_failed_to_save_object"));
										m.open();
										e.printStackTrace();
									}
								}

							}
						}
					});

				}
			}

		} else if (event.getSource() instanceof PadViewController) {
			// A pad event only affects the format item; the setup item is not touched.
			if ("treadle_status".equals(event.getPropertyName())) {
				controller = (PadViewController) event.getNewValue();
				// A null controller or a closed connection disables formatting.
				if (controller == null || controller.getConnection().isClosed()) {
					setFormatDeviceMenuItemEnablement(false);
				} else {
					setFormatDeviceMenuItemEnablement(true);
				}
			}
		}
	}

	/**
	 * Must run before the update methods below, which call navigatorView without a null check;
	 * listeners are installed first, then the member list and the four race phase lists are loaded
	 * from the service.
	 */
	public void setNavigator(Navigator view) {
		this.navigatorView = view;

		navigatorView.setTreeClickListenter(new NavigatorTreeClickListener());
		navigatorView.setFilterListener(new FilterListener());
		navigatorView.setFilterModifyListener(new FilterModifyListener());

		navigatorView.updateMembers(service.getAllMembers(false));
		navigatorView.updatePlanningRaces(service.getPlanningRaces());
		navigatorView.updateAssemblingRaces(service.getAssemblingRaces());
		navigatorView.updateLiveRaces(service.getLiveRaces());
		navigatorView.updateFinishedRaces(service.getFinishedRaces());
	}

	/**
	 * Also wires Gantt chart double-click, delete, move and resize gestures to
	 * RaceGanttEventListener.
	 */
	public void setRaceProfilePanel(RaceProfilePanel raceProfilePanel) {
		this.raceProfilePanel = raceProfilePanel;

		this.raceProfilePanel.setGanttChartEventListener(new RaceGanttEventListener());
	}

	/**
	 * Double-clicking a row in the member panel's table opens the edit member action.
	 */
	public void setMemberProfilePanel(MemberProfilePanel memberProfilePanel) {
		this.memberProfilePanel = memberProfilePanel;

		this.memberProfilePanel.setMemberItemDoubleClickListener(new MemberItemDoubleClickListener());
	}

	/**
	 * The tree selects the new member, but no NAVIGATOR_SELECTION event is fired here, unlike
	 * selectRace.
	 */
	public void addNewMember(Member member) {
		navigatorView.addNewMember(member);
		navigatorView.selectMember(member);

		memberProfilePanel.addNewMember(member);
	}

	/**
	 * selectRace fires NAVIGATOR_SELECTION, so listeners learn of the new race before it is added
	 * to the Gantt chart.
	 */
	public void addNewRace(Race race) {
		navigatorView.addNewRace(race);

		raceProfilePanel.addNewRace(race);
		selectRace(race);
		raceProfilePanel.addGanttChartRace(race);
	}

	/**
	 * Only the navigator is updated; the race profile panel and Gantt chart are left as they are.
	 */
	public void addFinishedRace(Race race) {
		navigatorView.addFinishedRace(race);
		navigatorView.selectRace(race);
	}

	public void updateRace(Race race) {
		navigatorView.updateRace(race);

		raceProfilePanel.updateRace(race);
		raceProfilePanel.updateGanttChartRace(race);
	}

	/**
	 * Unlike the other update methods, this returns silently when the navigator or the race panel
	 * has not been set yet.
	 */
	public void moveRaceForward(Race race) {
		if (navigatorView == null || raceProfilePanel == null)
			return;
		navigatorView.moveRaceForward(race);
		selectRace(race);
		raceProfilePanel.updateRace(race);
	}

	/**
	 * Selects in the tree without firing NAVIGATOR_SELECTION, unlike moveRaceForward, which goes
	 * through selectRace.
	 */
	public void moveRaceBackward(Race race) {
		navigatorView.moveRaceBackward(race);
		navigatorView.selectRace(race);
		raceProfilePanel.updateRace(race);
	}

	public void removeMember(Member member) {
		navigatorView.removeMember(member);

		memberProfilePanel.removeMember(member);
	}

	/**
	 * The race is removed from both the Gantt chart and the race table of the profile panel.
	 */
	public void removeRace(Race race) {
		navigatorView.removeRace(race);

		raceProfilePanel.removeGanntChartRace(race);
		raceProfilePanel.removeRaceTableRace(race);
	}

	public void updateMember(Member member) {
		navigatorView.updateMember(member);
		navigatorView.selectMember(member);

		memberProfilePanel.updateMember(member);
	}

	/**
	 * Passing null as the old value makes PropertyChangeSupport fire even when the same race is
	 * selected again, since it skips events only when the old and new values are equal and not
	 * null.
	 */
	public void selectRace(Race race) {
		navigatorView.selectRace(race);
		changes.firePropertyChange(NAVIGATOR_SELECTION, null, race);
	}

	/**
	 * syncExec runs the update on the UI thread and blocks the caller until it finishes, so device
	 * events from a non-UI thread can call this; a null item is skipped.
	 */
	private void setFormatDeviceMenuItemEnablement(final boolean b) {
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				if (formatDeviceMenuItem != null)
					formatDeviceMenuItem.setEnabled(b);
			}
		});
	}

	/**
	 * The item is replaced each time a member popup is built and the old popup is disposed on the
	 * next click, so a disposed item is skipped as well as a null one.
	 */
	private void setSetupDeviceMenuItemEnablement(final boolean b) {
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				if (setupDeviceMenuItem != null && !setupDeviceMenuItem.isDisposed())
					setupDeviceMenuItem.setEnabled(b);
			}
		});
	}

	/**
	 * Runs on every edit of the filter text and reveals the first member whose name or number
	 * contains the text; later matches are not shown.
	 */
	final class FilterModifyListener implements ModifyListener {
		public FilterModifyListener() {
		};

		public void modifyText(ModifyEvent e) {
			Text filterText = (Text) e.getSource();
			TreeItem memberTree = navigatorView.getMemberTree();
			TreeItem[] items = memberTree.getItems();
			Member member = null;
			for (int i = 0; i < items.length; i++) {
				member = (Member) items[i].getData();

				// The number is also matched against the upper-cased text, so typing "ab" finds a
				// number stored as "AB12"; names are matched case-sensitively. Empty text matches
				// the first member, because indexOf("") returns 0.
				if (member.getName().indexOf(filterText.getText()) != -1
						|| member.getNumber().indexOf(filterText.getText()) != -1
						|| member.getNumber().indexOf(filterText.getText().toUpperCase()) != -1) {
					navigatorView.makeMemberVisible(items[i]);
					break;
				}
			}
		}
	}

	/**
	 * Same search as FilterModifyListener, but only when Enter or keypad Enter is released.
	 */
	final class FilterListener extends KeyAdapter {
		public FilterListener() {
		}

		@Override
		public void keyReleased(KeyEvent e) {
			// Key code 13 is the carriage return sent by the main Enter key; every other key is
			// ignored.
			if (e.keyCode != 13 && e.keyCode != SWT.KEYPAD_CR)
				return;

			Text filterText = (Text) e.getSource();
			TreeItem memberTree = navigatorView.getMemberTree();
			TreeItem[] items = memberTree.getItems();
			Member member = null;
			for (int i = 0; i < items.length; i++) {
				member = (Member) items[i].getData();
				if (member.getName().indexOf(filterText.getText()) != -1
						|| member.getNumber().indexOf(filterText.getText()) != -1
						|| member.getNumber().indexOf(filterText.getText().toUpperCase()) != -1) {
					navigatorView.makeMemberVisible(items[i]);
					break;
				}
			}
		}
	}

	/**
	 * Orders members by name using String.compareTo, which is case-sensitive, so "Zed" sorts
	 * before "adam".
	 */
	final class MemberComparator implements Comparator<Member> {
		public int compare(Member o1, Member o2) {
			return o1.getName().compareTo(o2.getName());
		}
	}

	/**
	 * Opens the edit member action for the row selected in the member panel's table.
	 */
	public class MemberItemDoubleClickListener implements Listener {
		public void handleEvent(Event event) {
			final Table table = (Table) event.widget;
			TableItem[] items = table.getItems();
			int index = table.getSelectionIndex();
			// getSelectionIndex returns -1 when no row is selected, so there is nothing to edit.
			if (index == -1)
				return;
			Member member = (Member) items[index].getData();

			IAction action = ActionFactory.getEditMemberAction(member);
			try {
				action.perform();
			} catch (ActionException ex) {
				MessageBox m = new MessageBox(table.getShell(), SWT.OK | SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
				m.setMessage(Messages.getString("error_message_failed_to_save_object"));
				m.open();
				ex.printStackTrace();

			}
		}
	}

	/**
	 * Same pattern as MemberItemDoubleClickListener, but edits the selected race.
	 */
	public class RaceItemDoubleClickListener implements Listener {
		public void handleEvent(Event event) {
			final Table table = (Table) event.widget;
			TableItem[] items = table.getItems();
			int index = table.getSelectionIndex();
			if (index == -1)
				return;

			items[index].getData();
			Race race = (Race) items[index].getData();
			IAction action = ActionFactory.getEditRaceAction(race);
			try {
				action.perform();
			} catch (ActionException e) {
				MessageBox m = new MessageBox(table.getShell(), SWT.OK | SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
				m.setMessage(Messages.getString("error_message_failed_to_save_object"));
				m.open();
			}
		}
	}

	/**
	 * Gantt events carry their Race in getData; each handler acts on that race.
	 */
	public class RaceGanttEventListener extends GanttEventListenerAdapter {

		public void eventDoubleClicked(GanttEvent event, MouseEvent me) {
			Race race = (Race) event.getData();
			IAction action = ActionFactory.getEditRaceAction(race);
			try {
				action.perform();

				// Only the navigator is refreshed after the edit; the chart itself is not updated
				// here.
				navigatorView.updateRace(race);
			} catch (ActionException e) {
				MessageBox m = new MessageBox(event.getParentComposite().getShell(), SWT.OK | SWT.ICON_ERROR
						| SWT.APPLICATION_MODAL);
				m.setMessage(Messages.getString("error_message_failed_to_save_object"));
				m.open();
			}
		}

		/**
		 * Only the first event in the list is deleted, even if several are selected.
		 */
		public void eventsDeleteRequest(List events, MouseEvent me) {
			if (events == null || events.size() == 0)
				return;

			GanttEvent event = (GanttEvent) events.get(0);
			Race race = (Race) event.getData();

			IAction action = ActionFactory.getDeleteRaceAction(race);

			try {
				action.perform();

			} catch (ActionException e) {
				// A DeleteLiveRaceException gets its own message naming the race, and returning
				// skips the generic save error box.
				if (e instanceof DeleteLiveRaceException) {
					MessageBox mbox = new MessageBox(event.getParentComposite().getShell(), SWT.OK | SWT.ICON_ERROR
							| SWT.APPLICATION_MODAL);
					mbox.setMessage(String.format(
							Messages.getString("NavigatorController.msg.cannot_delete_race"), race.getName()));
					mbox.open();

					return;
				}
				MessageBox m = new MessageBox(event.getParentComposite().getShell(), SWT.OK | SWT.ICON_ERROR
						| SWT.APPLICATION_MODAL);
				m.setMessage(Messages.getString("error_message_failed_to_save_object"));
				m.open();
			}
		}

		/**
		 * Dragging moves times only for races still in PLANNING; other phases are ignored and
		 * nothing is saved.
		 */
		public void eventsMoveFinished(List events, MouseEvent me) {
			if (events == null || events.size() == 0)
				return;

			GanttEvent event = (GanttEvent) events.get(0);
			Race race = (Race) event.getData();

			if (!RacePhase.PLANNING.equals(race.getPhase())) {
				return;
			}

			// A null revised start or end leaves that bound unchanged, so only the edges the chart
			// reports are copied onto the race.
			if (event.getRevisedStart() != null)
				race.setStart(event.getRevisedStart());

			if (event.getRevisedEnd() != null)
				race.setEnd(event.getRevisedEnd());

			try {
				// The chart entry is updated only after the save succeeds.
				ServiceFactory.getService().saveRace(race);

				raceProfilePanel.updateGanttChartRace(race);
			} catch (DataAccessException e) {
				MessageBox messageBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK | SWT.ICON_ERROR
						| SWT.APPLICATION_MODAL);
				messageBox.setMessage(Messages.getString("error_message_failed_to_save_object"));
				messageBox.open();
			}
		}

		/**
		 * Same rules as eventsMoveFinished, but a failed save shows the save_failure message
		 * instead of the generic one.
		 */
		public void eventsResizeFinished(List events, MouseEvent me) {
			if (events == null || events.size() == 0)
				return;

			GanttEvent event = (GanttEvent) events.get(0);
			Race race = (Race) event.getData();

			if (!RacePhase.PLANNING.equals(race.getPhase())) {
				return;
			}
			if (event.getRevisedStart() != null)
				race.setStart(event.getRevisedStart());

			if (event.getRevisedEnd() != null)
				race.setEnd(event.getRevisedEnd());

			try {
				ServiceFactory.getService().saveRace(race);

				raceProfilePanel.updateGanttChartRace(race);
			} catch (DataAccessException e) {
				MessageBox messageBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK | SWT.ICON_ERROR
						| SWT.APPLICATION_MODAL);
				messageBox.setMessage(Messages.getString("NavigatorController.msg.save_failure"));
				messageBox.open();
			}
		}
	}

	/**
	 * Handles clicks in the navigator tree: each click on an item fires NAVIGATOR_SELECTION, and
	 * only button 3, the right mouse button, rebuilds the context menu from the item's data.
	 */
	class NavigatorTreeClickListener implements Listener {
		public void handleEvent(Event event) {
			final Tree tree = (Tree) event.widget;
			Point point = new Point(event.x, event.y);
			final TreeItem item = tree.getItem(point);
			// A click on empty space replaces the tree menu with an empty one, so no menu from an
			// earlier item stays attached.
			if (item == null) {
				Menu oldMenu = tree.getMenu();
				if (oldMenu != null)
					oldMenu.dispose();
				Menu menu = new Menu(tree.getParent());
				tree.setMenu(menu);
				return;
			}

			// Fired for any item, including category nodes, before the button check, so a left
			// click also changes the selection.
			changes.firePropertyChange(NAVIGATOR_SELECTION, null, item.getData());

			if (event.button != 3)
				return;

			// Disposing the previous menu frees its items, including any earlier
			// setupDeviceMenuItem, before a new menu is built for this item.
			Menu oldMenu = tree.getMenu();
			if (oldMenu != null)
				oldMenu.dispose();

			// Member popup: edit, pay fee, delete in an owned workspace only, then a separator and
			// the two device items.
			if (item.getData() instanceof Member) {
				final Menu menu = new Menu(tree.getParent());
				tree.setMenu(menu);

				MenuItem menuItem = new MenuItem(menu, 0);
				menuItem.setData(item.getData());
				menuItem.setText(Messages.getString("Navigator.popup_menu_item_edit_member"));
				menuItem.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {
						final Member member = (Member) ((MenuItem) event.widget).getData();
						IAction action = ActionFactory.getEditMemberAction(member);
						try {
							action.perform();
							navigatorView.updateMember(member);
							memberProfilePanel.updateMember(member);
							// Firing the selection again after the edit lets listeners reload the
							// member's changed details.
							changes.firePropertyChange(NAVIGATOR_SELECTION, null, item.getData());
						} catch (ActionException e) {
							MessageBox m = new MessageBox(tree.getShell(), SWT.OK | SWT.ICON_ERROR
									| SWT.APPLICATION_MODAL);
							m.setMessage(Messages.getString("error_message_failed_to_save_object"));
							m.open();
							e.printStackTrace();
						}
					}
				});
				menuItem = new MenuItem(menu, 0);
				menuItem.setData(item.getData());
				menuItem.setText(Messages.getString("Navigator.popup_menu_item_add_member_fee"));
				menuItem.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {
						final Member member = (Member) ((MenuItem) event.widget).getData();
						IAction action = ActionFactory.getPayMemberFeeAction(member);
						try {
							action.perform();
							// Only the navigator entry is refreshed after paying the fee; the
							// profile panel is not.
							navigatorView.updateMember(member);
						} catch (ActionException e) {
							MessageBox m = new MessageBox(tree.getShell(), SWT.OK | SWT.ICON_ERROR
									| SWT.APPLICATION_MODAL);
							m.setMessage(Messages.getString("error_message_failed_to_save_object"));
							m.open();
							e.printStackTrace();
						}
					}
				});

				// Deleting a member is offered only when Context reports the workspace as owned.
				if (Context.isOwnedWorkspace()) {
					menuItem = new MenuItem(menu, 0);
					menuItem.setData(item.getData());
					menuItem.setText(Messages.getString("Navigator.popup_menu_item_delete_member"));
					menuItem.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event event) {
							final Member member = (Member) ((MenuItem) event.widget).getData();
							IAction action = ActionFactory.getDeleteMemberAction(member);
							try {
								action.perform();
							} catch (ActionException e) {
								MessageBox m = new MessageBox(tree.getShell(), SWT.OK | SWT.ICON_ERROR
										| SWT.APPLICATION_MODAL);
								m.setMessage(Messages.getString("error_message_failed_to_save_object"));
								m.open();
							}
						}
					});
				}

				new MenuItem(menu, SWT.SEPARATOR);

				// Labelled by the type of the last reported device controller, or with the offline
				// text when none has reported.
				MenuItem formatDeviceMenuItem = new MenuItem(menu, 0);
				if (controller != null) {
					if (controller instanceof PigeonClockController) {
						formatDeviceMenuItem.setText(Messages.getString("Navigator.popup_menu_item_format_pigeon_clock"));

					} else if (controller instanceof PadViewController) {
						formatDeviceMenuItem.setText(Messages.getString("Navigator.popup_menu_item_format_treadle"));
					}
				} else
					formatDeviceMenuItem.setText(Messages.getString("Navigator.popup_menu_item_device_offine"));

				formatDeviceMenuItem.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {
						final Member member = (Member) item.getData();
						// Reads the controller field when the item is clicked, not when the menu
						// was built, so a device reported in between is the one used.
						IAction action = ActionFactory.createFormatDeviceAction(controller, member);
						try {
							action.perform();
						} catch (ActionException e) {
							MessageBox m = new MessageBox(tree.getShell(), SWT.OK | SWT.ICON_ERROR
									| SWT.APPLICATION_MODAL);
							m.setMessage(Messages.getString("error_message_format_pigeon_clock_failed"));
							m.open();
						}
					}
				});

				// Enabled only when a device controller is known and its connection is still open.
				if (controller != null && !controller.getConnection().isClosed()) {
					formatDeviceMenuItem.setEnabled(true);

				} else {
					formatDeviceMenuItem.setEnabled(false);
				}
				// Stored in the field so later pigeon clock status events can enable or disable it
				// while this popup exists.
				setupDeviceMenuItem = new MenuItem(menu, 0);
				setupDeviceMenuItem.setText(Messages.getString("Navigator.popup_menu_item_write_pigeon_clock_setting"));
				setupDeviceMenuItem.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {
						final Member member = (Member) item.getData();
						IAction action = ActionFactory.createSetupPigeonClockAction(controller, member);
						try {
							action.perform();
						} catch (ActionException e) {
							MessageBox m = new MessageBox(tree.getShell(), SWT.OK | SWT.ICON_ERROR
									| SWT.APPLICATION_MODAL);
							m.setMessage(Messages.getString("error_message_setup_pigeon_clock_failed"));
							m.open();
						}
					}
				});
				// Enabled by the same rule as the format item; the FABCConnection test in
				// propertyChange applies only to later status events.
				if (controller != null && !controller.getConnection().isClosed()) {
					setupDeviceMenuItem.setEnabled(true);
				} else {
					setupDeviceMenuItem.setEnabled(false);
				}
			} else if (item.getData() instanceof Race) {
				Race race = (Race) item.getData();
				final Menu menu = new Menu(tree.getParent());
				tree.setMenu(menu);

				// Planning races can be edited, deleted, or moved on to assembly.
				if (RacePhase.PLANNING.equals(race.getPhase())) {
					MenuItem menuItem = new MenuItem(menu, 0);
					menuItem.setText(Messages.getString("Navigator.popup_menu_item_edit_race"));
					menuItem.setImage(SWTResourceManager.getImage(NavigatorController.class,
							"/com/alrilix/pigeon/icons/menu_edit.png"));
					menuItem.setData(item.getData());
					menuItem.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event event) {
							final Race race = (Race) ((MenuItem) event.widget).getData();
							IAction action = ActionFactory.getEditRaceAction(race);

							try {
								action.perform();

								navigatorView.updateRace(race);
							} catch (ActionException e) {
								MessageBox m = new MessageBox(tree.getShell(), SWT.OK | SWT.ICON_ERROR
										| SWT.APPLICATION_MODAL);
								m.setMessage(Messages.getString("error_message_failed_to_save_object"));
								m.open();
							}
						}
					});

					menuItem = new MenuItem(menu, 0);
					menuItem.setText(Messages.getString("Navigator.popup_menu_item_delete_race"));
					menuItem.setImage(SWTResourceManager.getImage(NavigatorController.class,
							"/com/alrilix/pigeon/icons/full_trash.png"));
					menuItem.setData(item.getData());
					menuItem.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event event) {
							Race race = (Race) ((MenuItem) event.widget).getData();
							IAction action = ActionFactory.getDeleteRaceAction(race);
							try {
								action.perform();
							} catch (ActionException e) {
								if (e instanceof DeleteLiveRaceException) {
									MessageBox mbox = new MessageBox(tree.getShell(), SWT.OK
											| SWT.ICON_ERROR);
									mbox.setMessage(String
											.format(Messages
													.getString("NavigatorController.msg.cannot_delete_race"),
													race.getName()));
									mbox.open();

									return;
								}

								MessageBox m = new MessageBox(tree.getShell(), SWT.OK | SWT.ICON_ERROR
										| SWT.APPLICATION_MODAL);
								m.setMessage(Messages.getString("error_message_failed_to_save_object"));
								m.open();
							}
						}
					});

					menuItem = new MenuItem(menu, 0);
					menuItem.setText(Messages.getString("Navigator.popup_menu_item_begin_assembly"));
					menuItem.setImage(SWTResourceManager.getImage(NavigatorController.class,
							"/com/alrilix/pigeon/icons/collecting.png"));
					menuItem.setData(item.getData());
					menuItem.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event event) {
							final Race race = (Race) ((MenuItem) event.widget).getData();
							IAction action = ActionFactory.getStartAssemblyAction(race);

							try {
								action.perform();
							} catch (ActionException e) {
								MessageBox m = new MessageBox(tree.getShell(), SWT.OK | SWT.ICON_ERROR
										| SWT.APPLICATION_MODAL);
								m.setMessage(Messages.getString("error_message_failed_to_save_object"));
								m.open();
							}
						}
					});

				}

				// During assembly, starting and cancelling are offered only in an owned workspace,
				// while changing the race time is always offered.
				if (RacePhase.ASSEMBLING.equals(race.getPhase())) {
					MenuItem menuItem;

					if (Context.isOwnedWorkspace()) {
						menuItem = new MenuItem(menu, 0);
						menuItem.setText(Messages.getString("Navigator.popup_menu_item_race_start"));
						menuItem.setImage(SWTResourceManager.getImage(NavigatorController.class,
								"/com/alrilix/pigeon/icons/clock.png"));
						menuItem.setData(item.getData());
						menuItem.addListener(SWT.Selection, new Listener() {
							public void handleEvent(Event event) {
								final Race race = (Race) ((MenuItem) event.widget).getData();
								IAction action = ActionFactory.getStartRaceAction(race);

								try {
									action.perform();
								} catch (ActionException e) {
									MessageBox m = new MessageBox(tree.getShell(), SWT.OK | SWT.ICON_ERROR
											| SWT.APPLICATION_MODAL);
									m.setMessage(Messages.getString("error_message_failed_to_save_object"));
									m.open();
								}
							}
						});
					}
					menuItem = new MenuItem(menu, 0);
					menuItem.setText(Messages.getString("Navigator.popup_menu_item_change_live_race"));
					menuItem.setImage(SWTResourceManager.getImage(NavigatorController.class,
							"/com/alrilix/pigeon/icons/reschedual.png"));
					menuItem.setData(item.getData());
					menuItem.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event event) {
							final Race race = (Race) ((MenuItem) event.widget).getData();
							IAction action = ActionFactory.getChangeRaceTimeAction(race);

							try {
								action.perform();

								navigatorView.updateRace(race);
							} catch (ActionException e) {
								MessageBox m = new MessageBox(tree.getShell(), SWT.OK | SWT.ICON_ERROR
										| SWT.APPLICATION_MODAL);
								m.setMessage(Messages.getString("error_message_failed_to_save_object"));
								m.open();
							}
						}
					});

					menuItem = new MenuItem(menu, SWT.SEPARATOR);

					if (Context.isOwnedWorkspace()) {
						menuItem = new MenuItem(menu, 0);
						menuItem.setText(Messages.getString("Navigator.popup_menu_item_cancel_race"));
						menuItem.setImage(SWTResourceManager.getImage(NavigatorController.class,
								"/com/alrilix/pigeon/icons/recycling.png"));
						menuItem.setData(item.getData());
						menuItem.addListener(SWT.Selection, new Listener() {
							public void handleEvent(Event event) {
								Race race = (Race) ((MenuItem) event.widget).getData();
								IAction action = ActionFactory.getCancelLiveRaceAction(race);
								try {
									action.perform();
								} catch (ActionException e) {
									MessageBox m = new MessageBox(tree.getShell(), SWT.OK | SWT.ICON_ERROR
											| SWT.APPLICATION_MODAL);
									m.setMessage(Messages.getString("error_message_failed_to_save_object"));
									m.open();
								}
							}
						});
					}
				}

				// Live races: time change is always enabled, while restart and cancel are shown to
				// everyone but enabled only for administrators.
				if (RacePhase.LIVE.equals(race.getPhase())) {
					User user = Context.getLoginUser();
					MenuItem menuItem;

					menuItem = new MenuItem(menu, 0);
					menuItem.setText(Messages.getString("Navigator.popup_menu_item_change_live_race"));
					menuItem.setImage(SWTResourceManager.getImage(NavigatorController.class,
							"/com/alrilix/pigeon/icons/reschedual.png"));
					menuItem.setData(item.getData());
					menuItem.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event event) {
							final Race race = (Race) ((MenuItem) event.widget).getData();
							IAction action = ActionFactory.getChangeRaceTimeAction(race);

							try {
								action.perform();

								navigatorView.updateRace(race);
							} catch (ActionException e) {
								MessageBox m = new MessageBox(tree.getShell(), SWT.OK | SWT.ICON_ERROR
										| SWT.APPLICATION_MODAL);
								m.setMessage(Messages.getString("error_message_failed_to_save_object"));
								m.open();
							}
						}
					});

					menuItem = new MenuItem(menu, 0);
					menuItem.setText(Messages.getString("Navigator.popup_menu_item_race_restart"));
					menuItem.setImage(SWTResourceManager.getImage(NavigatorController.class,
							"/com/alrilix/pigeon/icons/restart.png"));
					menuItem.setData(item.getData());

					if (Role.ADMINISTRATOR.equals(user.getRole())) {
						menuItem.setEnabled(true);
					} else {
						menuItem.setEnabled(false);
					}

					menuItem.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event event) {
							Race race = (Race) event.widget.getData();
							IAction action = ActionFactory.getRestartRaceAction(race);

							try {
								action.perform();
							} catch (ActionException e) {
								// A temporary shell is the dialog parent; open blocks until the
								// box is closed, after which the shell is disposed.
								Shell shell = new Shell();
								MessageBox m = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
								m.setMessage(Messages.getString("error_message_failed_to_save_object"));
								m.open();
								shell.dispose();
							}
						}
					});

					menuItem = new MenuItem(menu, SWT.SEPARATOR);

					menuItem = new MenuItem(menu, 0);
					menuItem.setText(Messages.getString("Navigator.popup_menu_item_cancel_race"));
					menuItem.setImage(SWTResourceManager.getImage(NavigatorController.class,
							"/com/alrilix/pigeon/icons/recycling.png"));
					menuItem.setData(item.getData());

					if (Role.ADMINISTRATOR.equals(user.getRole())) {
						menuItem.setEnabled(true);
					} else {
						menuItem.setEnabled(false);
					}

					menuItem.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event event) {
							Race race = (Race) ((MenuItem) event.widget).getData();
							IAction action = ActionFactory.getCancelLiveRaceAction(race);
							try {
								action.perform();
							} catch (ActionException e) {
								MessageBox m = new MessageBox(tree.getShell(), SWT.OK | SWT.ICON_ERROR
										| SWT.APPLICATION_MODAL);
								m.setMessage(Messages.getString("error_message_failed_to_save_object"));
								m.open();
							}
						}
					});
				}

				// Finished races can only be deleted, and the item is enabled only for
				// administrators.
				if (RacePhase.FINISHED.equals(race.getPhase())) {
					MenuItem menuItem = new MenuItem(menu, 0);
					menuItem.setText(Messages.getString("Navigator.popup_menu_item_delete_race"));
					menuItem.setImage(SWTResourceManager.getImage(NavigatorController.class,
							"/com/alrilix/pigeon/icons/full_trash.png"));
					menuItem.setData(item.getData());
					menuItem.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event event) {
							Race race = (Race) ((MenuItem) event.widget).getData();
							IAction action = ActionFactory.getDeleteRaceAction(race);
							try {
								action.perform();
							} catch (ActionException e) {
								if (e instanceof DeleteLiveRaceException) {
									MessageBox mbox = new MessageBox(tree.getShell(), SWT.OK
											| SWT.ICON_ERROR);
									mbox.setMessage(String
											.format(Messages
													.getString("NavigatorController.msg.cannot_delete_race"),
													race.getName()));
									mbox.open();

									return;
								}
								MessageBox m = new MessageBox(tree.getShell(), SWT.OK | SWT.ICON_ERROR
										| SWT.APPLICATION_MODAL);
								m.setMessage(Messages.getString("error_message_failed_to_save_object"));
								m.open();
							}
						}
					});

					if (Role.ADMINISTRATOR.equals(Context.getLoginUser().getRole()))
						menuItem.setEnabled(true);
					else
						menuItem.setEnabled(false);

				}
			} else if ("member".equals(item.getData())) {
				final Menu menu = new Menu(tree.getParent());
				tree.setMenu(menu);

				MenuItem menuItem = new MenuItem(menu, 0);
				menuItem.setText(Messages.getString("new_member_menu_title"));
				menuItem.setImage(SWTResourceManager.getImage(NavigatorController.class,
						"/com/alrilix/pigeon/icons/add_user.png"));
				menuItem.setData(item.getData());
				menuItem.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {
						Member newMember = (Member) EntityFactory.getNewObject(Member.class);
						// The new member takes the service's next member number, and the loft
						// number starts as the same value.
						newMember.setNumber(ServiceFactory.getService().getNextMemberNumber());
						newMember.setLoftNumber(newMember.getNumber());

						Member member = newMember;

						IAction action = ActionFactory.getCreateMemberAction(member);
						try {
							action.perform();
						} catch (ActionException e) {
							// A user cancel, signalled by the message "cancel_by_user", ends
							// quietly without an error box.
							if (e.getMessage().equals("cancel_by_user")) {
								return;
							}

							MessageBox m = new MessageBox(tree.getShell(), SWT.OK | SWT.ICON_ERROR
									| SWT.APPLICATION_MODAL);
							m.setMessage(Messages.getString("error_message_failed_to_save_object"));
							m.open();
						}
					}
				});
				menuItem = new MenuItem(menu, 0);
				menuItem.setText(Messages.getString("refresh_member_menu_title"));
				menuItem.setImage(SWTResourceManager.getImage(NavigatorController.class,
						"/com/alrilix/pigeon/icons/restart.png"));
				menuItem.setData(item.getData());
				menuItem.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {
						// Reloads with getAllMembers(true), where setNavigator passes false, and
						// replaces the member list in the tree.
						List<Member> members = ServiceFactory.getService().getAllMembers(true);
						navigatorView.updateMembers(members);
					}
				});

			} else if ("race".equals(item.getData()) || RacePhase.PLANNING.equals(item.getData())) {
				final Menu menu = new Menu(tree.getParent());
				tree.setMenu(menu);

				MenuItem menuItem = new MenuItem(menu, 0);
				menuItem.setText(Messages.getString("new_race_menu_title"));
				menuItem.setData(item.getData());
				menuItem.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {

						IAction action = ActionFactory.getCreateRaceAction();
						try {
							action.perform();
						} catch (ActionException e) {
							MessageBox m = new MessageBox(tree.getShell(), SWT.OK | SWT.ICON_ERROR
									| SWT.APPLICATION_MODAL);
							// The message "no_available_race_no" gets its own text; any other
							// failure gets the generic save error.
							if (e.getMessage().equals("no_available_race_no")) {
								m.setMessage(Messages.getString("error_message_no_availavle_race_no"));
							} else {
								m.setMessage(Messages.getString("error_message_failed_to_save_object"));
							}

							m.open();
						}
					}
				});

			} else if (RacePhase.ASSEMBLING.equals(item.getData()) || RacePhase.LIVE.equals(item.getData())
					|| RacePhase.FINISHED.equals(item.getData())) {
				// Assembling, live and finished phase nodes get an empty menu, so right-clicking
				// them shows nothing.
				final Menu menu = new Menu(tree.getParent());
				tree.setMenu(menu);
			} else {
				// Any other item data also gets an empty menu, so the disposed menu is never left
				// attached to the tree.
				final Menu menu = new Menu(tree.getParent());
				tree.setMenu(menu);
			}
		}

	}
}
