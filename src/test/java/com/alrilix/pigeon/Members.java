package com.alrilix.pigeon;

import java.rmi.Naming;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;

import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.PigeonFeatherColor;
import com.alrilix.pigeon.entity.PigeonGender;
import com.alrilix.pigeon.entity.PigeonIris;
import com.alrilix.pigeon.panel.MemberPanel;
import com.alrilix.pigeon.panel.MemberProfilePanel;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.service.remote.IRemoteDataService;

/** Members and pigeons for the tests, and the member windows of a running session. */
final class Members {

	/**
	 * Only static helpers; the class has no instances.
	 */
	private Members() {
	}

	/** A member saved and shown as the create action does it. */
	static Member member(String number, String name) throws Exception {
		Member m = EntityFactory.getNewObject(Member.class);
		m.setNumber(number);
		m.setLoftNumber(number);
		m.setName(name);
		ServiceFactory.getService().saveMember(m);
		// Without this step the navigator has no item for the member, and memberItem returns null
		// for it.
		Application.getNavigatorController().addNewMember(m);
		return m;
	}

	static Pigeon pigeon(Member m, String ring) throws Exception {
		Pigeon p = EntityFactory.getNewObject(Pigeon.class);
		p.setMemberId(m.getId());
		p.setRingNumber(ring);
		// Each choice takes the first value its enum declares.
		p.setGender(PigeonGender.values()[0]);
		p.setColor(PigeonFeatherColor.values()[0]);
		p.setIris(PigeonIris.values()[0]);
		p.setRaceItems("1000000000000000");
		ServiceFactory.getService().savePigeon(p);
		return p;
	}

	/** The data service the program reaches over RMI, past the local caches. */
	static IRemoteDataService remote() throws Exception {
		// Looked up anew on each call, so an RMI registry must answer on port 1099 of this host.
		return (IRemoteDataService) Naming.lookup("rmi://127.0.0.1:1099/PigeonService");
	}

	/** The member as Derby holds it. */
	static Member stored(String number) throws Exception {
		for (Member m : remote().getMembers()) {
			if (number.equals(m.getNumber())) {
				return m;
			}
		}
		// Null when no stored member has the number, as after a delete.
		return null;
	}

	/** The main window, active again as after a dialog closes over it. */
	static Shell main() {
		UI.activate(Application.getShell());
		return Application.getShell();
	}

	static Navigator navigator() {
		return UI.find(Application.getShell(), Navigator.class, n -> true);
	}

	static TreeItem membersRoot() {
		return navigator().getMemberTree();
	}

	static TreeItem memberItem(Member m) {
		for (TreeItem item : membersRoot().getItems()) {
			// Null once the member has left the tree, which the delete tests rely on.
			if (m.equals(item.getData())) {
				return item;
			}
		}
		return null;
	}

	/** Shows the member profile panel as a click on the members root does. */
	static MemberProfilePanel profile() {
		// Button 1 as in SWT mouse events; the tests pass 3 to open the context menu.
		UI.click(membersRoot(), 1);
		return Application.getMainPanel().getMemberProfilePanel();
	}

	/** Shows the member's panel as a click on its navigator item does. */
	static MemberPanel memberPanel(Member m) {
		UI.click(memberItem(m), 1);
		return (MemberPanel) Application.getMainPanel().getActivePanel();
	}

	/** Picks the tab as a click on it does. */
	static void tab(CTabFolder tabs, int index) {
		// In SWT, setSelection sends no Selection event, so the listeners that fill the tab are
		// notified by hand.
		tabs.setSelection(index);
		Event e = new Event();
		e.item = tabs.getItem(index);
		tabs.notifyListeners(SWT.Selection, e);
	}

	/** The row of the (virtual) table that holds the data (the same entity), rendered first. */
	static TableItem row(Table table, Object data) {
		for (TableItem item : table.getItems()) {
			// In a virtual table an item gets its data only when it is rendered; asking for its
			// text renders it.
			item.getText();
			// Compared by id, because the table holds copies of the entity.
			if (id(data).equals(id(item.getData()))) {
				return item;
			}
		}
		return null;
	}

	/** Entities are copied on their way through the data service: they are the same by id. */
	static Object id(Object entity) {
		if (entity instanceof Member) {
			return ((Member) entity).getId();
		}
		// Anything else is compared by its string value.
		return entity instanceof Pigeon ? ((Pigeon) entity).getId() : String.valueOf(entity);
	}

	/** Checks the row as a click on its check box does. */
	static void check(TableItem item) {
		// setChecked sends no event either; a real click on the box sends a Selection whose detail
		// is CHECK.
		item.setChecked(true);
		Event e = new Event();
		e.item = item;
		e.detail = SWT.CHECK;
		item.getParent().notifyListeners(SWT.Selection, e);
	}
}
