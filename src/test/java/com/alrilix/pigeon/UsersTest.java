package com.alrilix.pigeon;

import static com.alrilix.pigeon.Members.main;
import static com.alrilix.pigeon.Members.navigator;
import static com.alrilix.pigeon.Members.remote;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacePhase;
import com.alrilix.pigeon.entity.Role;
import com.alrilix.pigeon.entity.User;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

import de.ikoffice.widgets.SplitButton;

/** The session's user, the users of the settings, referee sign-off, workspace. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class UsersTest {

	@TempDir
	static File workspace;

	static IDataService service;

	static byte[] settings;

	@BeforeAll
	static void session() throws Exception {
		settings = SettingsFile.keep();
		TestSession.start(workspace, "CN");
		service = ServiceFactory.getService();
	}

	@AfterAll
	static void restore() throws Exception {
		SettingsFile.putBack(settings);
	}

	/** The red error line of the dialogs: their last CLabel. */
	static String error(Shell s) {
		List<CLabel> labels = UI.all(s, CLabel.class);
		return labels.get(labels.size() - 1).getText();
	}

	static void fill(Shell s, String... values) {
		List<Text> texts = UI.all(s, Text.class);
		for (int i = 0; i < values.length; i++) {
			texts.get(i).setText(values[i]);
		}
	}

	static void ok(Shell s) {
		UI.press(UI.button(s, UI.msg("button_face_OK")));
	}

	/** Answers the password dialog: first a wrong old password, then mismatched new ones, then right. */
	static void answerPassword(String old, String fresh, String[] errors) {
		UI.onShellTitled(UI.msg("ChangePasswordDialog.title"), s -> {
			fill(s, old + "x", fresh, fresh);
			ok(s);
			errors[0] = error(s);
			fill(s, old, fresh, fresh + "x");
			ok(s);
			errors[1] = error(s);
			fill(s, old, fresh, fresh);
			ok(s);
		});
	}

	static Menu userMenu() {
		return UI.find(Application.getStatusLine(), SplitButton.class, b -> true).getMenu();
	}

	/** Opens the settings on their users tab and runs the steps on the user panel. */
	static void users(Consumer<UserPanel> steps) {
		UI.onShellTitled(UI.msg("ConfigDialog.title"), s -> {
			steps.accept(UI.find(s, UserPanel.class, p -> true));
			UI.press(UI.button(s, UI.msg("button_face_CANCEL")));
		});
		UI.select(main().getMenuBar().getItems()[0].getMenu(), UI.msg("config_menu_title"));
		UI.check();
	}

	static TableItem userRow(UserPanel panel, String userName) {
		for (TableItem item : UI.find(panel, Table.class, t -> true).getItems()) {
			if (userName.equals(item.getText(0))) {
				return item;
			}
		}
		return null;
	}

	static User stored(String userName) throws Exception {
		for (User u : remote().getUsers()) {
			if (userName.equals(u.getUserName())) {
				return u;
			}
		}
		return null;
	}

	@Test
	void t1A12ChangeOwnPassword() throws Exception {
		String[] errors = new String[2];
		answerPassword("123", "456", errors);
		UI.select(userMenu(), UI.msg("StatusLine.menu.change_password"));
		UI.check();
		assertEquals(UI.msg("error_old_pass_mismatch"), errors[0]);
		assertEquals(UI.msg("error_new_pass_mismatch"), errors[1]);
		assertEquals(UI.msg("message_password_changed"), MessageBox.last(""));
		assertTrue(remote().login("admin", "456"));
		assertFalse(remote().login("admin", "123"));
	}

	@Test
	void t2L1AddOperatorRefereeAndAdministrator() throws Exception {
		String[] errors = new String[2];
		users(panel -> {
			String[][] added = { { "add_operator", "op2" }, { "add_referee", "ref2" }, { "add_admin", "adm2" } };
			for (String[] a : added) {
				UI.onShellTitled(UI.msg("UserDialog.title"), s -> {
					fill(s, a[1], "", "pw", "pw");
					ok(s);
					errors[0] = error(s);
					fill(s, a[1], "Name " + a[1], "pw", "wp");
					ok(s);
					errors[1] = error(s);
					fill(s, a[1], "Name " + a[1], "pw", "pw");
					ok(s);
				});
				UI.press(UI.button(panel, UI.msg("UserPanel.button.text." + a[0])));
				UI.check();
				assertTrue(userRow(panel, a[1]) != null);
			}
		});
		assertEquals(UI.msg("error_empty_username_password"), errors[0]);
		assertEquals(UI.msg("error_pass_mismatch"), errors[1]);
		assertEquals(Role.OPERATOR, stored("op2").getRole());
		assertEquals(Role.REFEREE, stored("ref2").getRole());
		assertEquals(Role.ADMINISTRATOR, stored("adm2").getRole());
		assertTrue(remote().login("ref2", "pw"));
	}

	@Test
	void t3L2DeleteUser() throws Exception {
		User gone = EntityFactory.getNewObject(User.class);
		gone.setUserName("gone");
		gone.setName("Gone");
		gone.setPassword("1");
		gone.setRole(Role.OPERATOR);
		service.saveUser(gone);
		users(panel -> {
			Table table = UI.find(panel, Table.class, t -> true);
			table.setSelection(userRow(panel, "gone"));
			UI.select(table.getMenu(), UI.msg("UserPanel.munu.delete_usr"));
			assertEquals(null, userRow(panel, "gone"));
		});
		assertEquals(UI.msg("UserPanel.prompt.confirm_delete_user") + "Gone ?", MessageBox.last("Gone"));
		assertEquals(null, stored("gone"));
	}

	@Test
	void t4L3ResetPassword() throws Exception {
		String[] errors = new String[2];
		users(panel -> {
			Table table = UI.find(panel, Table.class, t -> true);
			table.setSelection(userRow(panel, "user"));
			answerPassword("123", "789", errors);
			UI.select(table.getMenu(), UI.msg("UserPanel.menu.change_password"));
		});
		assertEquals(UI.msg("error_old_pass_mismatch"), errors[0]);
		assertEquals(UI.msg("message_password_changed"), MessageBox.last(""));
		assertTrue(remote().login("user", "789"));
	}

	static TreeItem item(TreeItem[] items, Object data) {
		for (TreeItem item : items) {
			if (data.equals(item.getData())) {
				return item;
			}
			TreeItem found = item(item.getItems(), data);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Through the cancel of a collecting race: the referee signs off with a password. */
	@Test
	void t5L4RefereeSignOff() throws Exception {
		Race race = EntityFactory.getNewObject(Race.class);
		race.setNumber("2026501");
		race.setName("Signed Off");
		race.setPhase(RacePhase.ASSEMBLING);
		service.saveRace(race);
		navigator().updateAssemblingRaces(service.getAssemblingRaces());
		String[] errors = new String[1];
		UI.onShellWithButton(UI.msg("ConfirmCancelRaceDialog.button.sign_up"), s -> {
			Combo referees = UI.find(s, Combo.class, c -> true);
			referees.setText("Name ref2");
			Button ok = UI.button(s, UI.msg("button_face_OK"));
			UI.find(s, Text.class, t -> true).setText("wrong");
			UI.press(UI.button(s, UI.msg("ConfirmCancelRaceDialog.button.sign_up")));
			errors[0] = error(s);
			assertFalse(ok.getEnabled());
			UI.find(s, Text.class, t -> true).setText("pw");
			UI.press(UI.button(s, UI.msg("ConfirmCancelRaceDialog.button.sign_up")));
			assertTrue(ok.getEnabled());
			UI.press(ok);
		});
		TreeItem raceItem = item(navigator().getMemberTree().getParent().getItems(), race);
		Menu menu = UI.click(raceItem, 3);
		main();
		UI.select(menu, UI.msg("Navigator.popup_menu_item_cancel_race"));
		UI.check();
		assertEquals(UI.msg("ConfirmCancelRaceDialog.error.passwd_mismatch"), errors[0]);
		assertEquals(RacePhase.FINISHED, remote().getRaceByRaceNumber("2026501").getPhase());
	}

	@Test
	void t6A11LogOutAndSwitchUser() throws Exception {
		String[] errors = new String[2];
		UI.onShellWithButton(UI.msg("LoginDialog.button.button_face_login"), s -> {
			fill(s, "referee", "123");
			UI.press(UI.button(s, UI.msg("LoginDialog.button.button_face_login")));
			errors[0] = error(s);
			fill(s, "user", "123");
			UI.press(UI.button(s, UI.msg("LoginDialog.button.button_face_login")));
			errors[1] = error(s);
			fill(s, "user", "789");
			UI.press(UI.button(s, UI.msg("LoginDialog.button.button_face_login")));
		});
		UI.select(userMenu(), UI.msg("StatusLine.menu.logout"));
		UI.check();
		assertEquals(UI.msg("error_referee_cannot_login"), errors[0]);
		assertEquals(UI.msg("error_username_password_mismatch"), errors[1]);
		assertEquals("user", Context.getLoginUser().getUserName());
		assertTrue(UI.find(Application.getStatusLine(), SplitButton.class, b -> true).getText()
				.startsWith(Context.getLoginUser().getName()));
	}

	/** Last: a new workspace is kept in the settings and the program exits for the restart. */
	@Test
	void t7A3ChangeWorkspaceThenExit() throws Exception {
		File next = new File(workspace, "next");
		UI.onShellTitled(UI.msg("SelectWorkspaceDialog.title"), s -> {
			UI.find(s, Combo.class, c -> true).setText(next.getPath());
			// a window manager gives the main window the focus back when the dialog closes
			UI.activate(Application.getShell());
			ok(s);
		});
		UI.select(main().getMenuBar().getItems()[0].getMenu(), UI.msg("change_work_space_menu_title"));
		UI.check();
		assertTrue(next.isDirectory());
		assertEquals(String.format(UI.msg("SelectWorkspaceDialog.msg.create_new_workspace"), next.getPath()),
				MessageBox.shown.get(MessageBox.shown.size() - 2));
		assertEquals(UI.msg("ApplicationMenuBar.msg.workspace_changed_need_restart"), MessageBox.last(""));
		assertEquals(next.getPath(), Context.getWorkspace());
		assertTrue(Files.readString(SettingsFile.FILE.toPath()).contains("lastWorkspace=" + next.getPath().replace(":", "\\:")));
		assertTrue(Application.getShell().isDisposed());
	}
}
