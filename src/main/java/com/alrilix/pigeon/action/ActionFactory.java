/*
 * Builds each IAction the application runs through a static method that creates the concrete
 * action, passes it the entity, file name or view it needs, and returns it without performing it.
 * Callers call perform() on the returned action later, so the values set here are what the action
 * works with then. Many factories fetch the navigator controller from Application when they are
 * called rather than taking it as a parameter, so the action gets whatever controller Application
 * holds at that moment. A few take the controller or a view pane from the caller instead.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.Application;
import com.alrilix.pigeon.IProgress;
import com.alrilix.pigeon.NavigatorController;
import com.alrilix.pigeon.control.CollectionPane;
import com.alrilix.pigeon.control.LiveRacePane;
import com.alrilix.pigeon.device.IDeviceViewController;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RaceItem;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.message.PigeonHomeController;

import java.util.List;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Holds only static factories; the public no-argument constructor makes an instance with no state.
 */
public class ActionFactory {

	public ActionFactory() {		
	}
	
	/**
	 * Device actions take the device view controller from the caller plus the member who owns the
	 * pigeon clock; no navigator controller is set.
	 */
	public static IAction createFormatDeviceAction(IDeviceViewController controller, Member pigeonClockOwner) {
		FormatPigeonClockAction action = new FormatPigeonClockAction();
		action.setPigeonClockOwner(pigeonClockOwner);
		action.setController(controller);
		return action;
	}
	
	/**
	 * Same wiring as the format action, for the setup action.
	 */
	public static IAction createSetupPigeonClockAction(IDeviceViewController controller, Member pigeonClockOwner) {
		SetupPigeonClockAction action = new SetupPigeonClockAction();
		action.setPigeonClockOwner(pigeonClockOwner);
		action.setController(controller);
		return action;
	}
	
	/**
	 * Member edit and delete also get the current navigator controller, while the fee payment
	 * action below gets only the member.
	 */
	public static IAction getEditMemberAction(Member member) {
		EditMemberAction action = new EditMemberAction();
		action.setMember(member);
		action.setNavigatorController(Application.getNavigatorController());
		return action;
	}
	
	public static IAction getPayMemberFeeAction(Member member) {
		PayMemberFeeAction action = new PayMemberFeeAction();
		action.setMember(member);
		return action;
	}
	
	public static IAction getDeleteMemberAction(Member member) {
		DeleteMemberAction action = new DeleteMemberAction();
		action.setMember(member);
		action.setNavigatorController(Application.getNavigatorController());
		return action;
	}
	
	/**
	 * Race actions from here to the start action get the race and the navigator controller looked
	 * up at call time.
	 */
	public static IAction getDeleteRaceAction(Race race) {
		DeleteRaceAction action = new DeleteRaceAction();
		action.setRace(race);
		action.setNavigatorController(Application.getNavigatorController());
		return action;
	}
	
	public static IAction getStartAssemblyAction(Race race) {
		StartAssemblyAction action = new StartAssemblyAction();
		action.setRace(race);
		action.setNavigatorController(Application.getNavigatorController());
		return action;
	}
	
	public static IAction getEditRaceAction(Race race) {
		EditRaceAction action = new EditRaceAction();
		action.setRace(race);
		action.setNavigatorController(Application.getNavigatorController());
		return action;
	}
	
	public static IAction getChangeRaceTimeAction(Race race) {
		ChangeRaceTimeAction action = new ChangeRaceTimeAction();
		action.setNavigatorController(Application.getNavigatorController());
		action.setRace(race);
		return action;
	}
	
	public static IAction getStartRaceAction(Race race) {
		StartRaceAction action = new StartRaceAction();
		action.setNavigatorController(Application.getNavigatorController());
		action.setRace(race);
		return action;
	}
	
	public static IAction getCreateMemberAction(Member newMember) {
		CreateMemberAction action = new CreateMemberAction();
		action.setMember(newMember);
		action.setNavigatorController(Application.getNavigatorController());
		return action;
	}
	
	/**
	 * Unlike the other creators, this one makes its own blank Race through EntityFactory, so each
	 * call yields an action bound to a new race object.
	 */
	public static IAction getCreateRaceAction() {
		CreateRaceAction action = new CreateRaceAction();
		Race race = ((Race)EntityFactory.getNewObject(Race.class));
		action.setRace(race);
		action.setNavigatorController(Application.getNavigatorController());
		return action;
	}

	/**
	 * Print and export actions take the race and the caller's file name and get no controller.
	 */
	public static IAction getPrintAssemblyListAction(Race race, String fileName) {
		PrintAssemblyListAction action = new PrintAssemblyListAction();
		action.setRace(race);
		action.setExcelFileName(fileName);
		return action;
	}

	public static IAction getPrintRaceRecordsAction(Race race, String fileName) {
		PrintRaceRecordsAction action = new PrintRaceRecordsAction();
		action.setRace(race);
		action.setExcelFileName(fileName);
		return action;		
	}

	public static IAction getExportOfficialScoresAction(Race race, String fileName) {
		ExportOfficialScoresAction action = new ExportOfficialScoresAction();
		action.setRace(race);
		action.setExcelFileName(fileName);
		return action;		
	}

	/**
	 * Takes the navigator controller from the caller and passes it through setView rather than
	 * setNavigatorController.
	 */
	public static IAction getTerminateRaceAction(Race race, NavigatorController navigatorController) {
		TerminateRaceAction action = new TerminateRaceAction();
		action.setRace(race);
		action.setView(navigatorController);
		return action;
	}

	/**
	 * Both the live race pane and the controller come from the caller, not from Application.
	 */
	public static IAction getInputHomingRecordAciton(Race race, LiveRacePane liveRacePane, NavigatorController navigatorController) {
		InputHomingRecordAciton action = new InputHomingRecordAciton();
		action.setRace(race);
		action.setNavigatorController(navigatorController);
		action.setLiveRacePane(liveRacePane);
		return action;
	}

	/**
	 * Only the race is set; no file name is passed in.
	 */
	public static IAction getImportPigeonTimerAciton(Race race) {
		ImportPigeonTimerAciton action = new ImportPigeonTimerAciton();
		action.setRace(race);
		return action;
	}

	/**
	 * The caller's list reference is passed as is; no copy is made in this method.
	 */
	public static IAction getDeleteMembersAction(List<Member> members) {
		DeleteMembersAction action = new DeleteMembersAction();
		action.setMembers(members);
		action.setNavigatorController(Application.getNavigatorController());
		return action;
	}
	
	public static IAction getCancelLiveRaceAction(Race race) {
		CancelLiveRaceAction action = new CancelLiveRaceAction();
		action.setNavigatorController(Application.getNavigatorController());
		action.setRace(race);
		return  action;
	}

	public static IAction getRestartRaceAction(Race race) {
		RestartRaceAction action = new RestartRaceAction();
		action.setNavigatorController(Application.getNavigatorController());
		action.setRace(race);
		return action;
	}
	/**
	 * Export and merge use setFileName, while the print actions above use setExcelFileName.
	 */
	public static IAction getExportAssemblyListAction(Race race, String fileName) {
		ExportAssemblyListAction action = new ExportAssemblyListAction();
		action.setRace(race);
		action.setFileName(fileName);
		return action;
	}

	public static IAction getMergeAssemblyListAction(Race race, String fileName) {
		MergeAssemblyListAction action = new MergeAssemblyListAction();
		action.setRace(race);
		action.setFileName(fileName);
		return action;
	}

	/**
	 * Takes no arguments, so each call simply returns a new instance.
	 */
	public static IAction purgePigeonsAction() {
		return new PurgePigeonsAction();
	}

	/**
	 * Receipt and list printing get the same four values: the race, the club name, the
	 * CollectionPane.Owner to print for and that owner's pigeons.
	 */
	public static IAction getPrintMemberCollectionReceiptAction(Race race, String clubName, CollectionPane.Owner member, List<RacingPigeon> pigeons) {
		PrintMemberCollectionReceiptAction action = new PrintMemberCollectionReceiptAction();
		action.setRace(race);
		action.setClubName(clubName);
		action.setMember(member);
		action.setPigeons(pigeons);
		return action;
	}

	public static IAction getPrintMemberCollectionListAction(Race race, String clubName, CollectionPane.Owner member, List<RacingPigeon> pigeons) {
		PrintMemberCollectionListAction action = new PrintMemberCollectionListAction();
		action.setRace(race);
		action.setClubName(clubName);
		action.setMember(member);
		action.setPigeons(pigeons);
		return action;
	}

	/**
	 * Member export comes in two formats, picked by which method the caller uses, and both take
	 * only the target file name.
	 */
	public static IAction getExportMembersAction(String fileName) {
		ExportMembersExcelAction action = new ExportMembersExcelAction();
		action.setFileName(fileName);
		return action;
	}

	public static IAction getExportMembersXMLAction(String fileName) {
		ExportMembersXMLAction action = new ExportMembersXMLAction();
		action.setFileName(fileName);
		return action;
	}

	/**
	 * Import also gets an IProgress from the caller and the navigator controller from Application.
	 */
	public static IAction getImportMembersFromXMLAction(String fileName, IProgress progress) {
		ImportMembersFromXMLAction action = new ImportMembersFromXMLAction();
		action.setFileName(fileName);
		action.setNavigatorController(Application.getNavigatorController());
		action.setProgress(progress);
		return action;
	}

	/**
	 * Bound to the table row itself rather than to an entity.
	 */
	public static IAction getEditHomeMessageAction(TableItem msgItem) {
		EditHomeMessageAction action = new EditHomeMessageAction();
		action.setHomeMessageItem(msgItem);
		return action;
	}

	public static IAction getShowGroupMemberAction(String sharedLoftNo) {
		ShowGroupMemberAction action = new ShowGroupMemberAction();
		action.setSharedLoftNo(sharedLoftNo);
		return action;
	}

	/**
	 * Publish and unpublish get the Control through their constructors instead of a setter, so it
	 * is fixed when the action is created.
	 */
	public static IAction createPublishCollectionAction(Control context, Race race) {
		PublishCollectionAction action = new PublishCollectionAction(context);
		action.setRace(race);
		return action;
	}

	public static IAction createUnpublishCollectonAction(Control context, Race race) {
		UnPublishCollectionAction action = new UnPublishCollectionAction(context);
		action.setRace(race);
		return action;
	}
	
	/**
	 * The member's pigeons arrive as a separate list, together with the CollectionPane that made
	 * the request.
	 */
	public static IAction getWriteRaceAction(Member member, Race race,
			List<RacingPigeon> memberPigeons, CollectionPane view) {
		WriteRaceAction action = new WriteRaceAction();
		action.setMember(member);
		action.setRace(race);
		action.setRacingPigeons(memberPigeons);
		action.setView(view);
		return action;
	}

	/**
	 * The score, the LiveRacePane.RaceManamger and the PigeonHomeController all come from the
	 * caller; nothing is looked up from Application.
	 */
	public static IAction getDeleteIVRRaceScoreAction(Score ivrGameResult,
			LiveRacePane.RaceManamger raceManamger, PigeonHomeController pigeonHomeController) {
		DeleteIVRRaceScoreAction action = new DeleteIVRRaceScoreAction();
		action.setIVRGameResult(ivrGameResult);
		action.setRaceManager(raceManamger);
		action.setPigeonHomeController(pigeonHomeController);
		return action;
	}

	public static IAction getImportCardArchiveAction(String fileName) {
		ImportCardArchiveAction action = new ImportCardArchiveAction();
		action.setFileName(fileName);
		return action;
	}

	/**
	 * Lock and unlock get the race, the collection pane, the widget that triggered them and the
	 * navigator controller from Application.
	 */
	public static IAction getLockCollectionAction(Race race, CollectionPane assemblyPane, Widget source) {
		LockCollectionAction action = new LockCollectionAction();
		action.setRace(race);
		action.setView(assemblyPane);
		action.setSource(source);
		action.setNavigatorController(Application.getNavigatorController());
		return action;
	}
	
	public static IAction getUnlockCollectionAction(Race race, CollectionPane assemblyPane, Widget source) {
		UnlockCollectionAction action = new UnlockCollectionAction();
		action.setRace(race);
		action.setView(assemblyPane);
		action.setSource(source);
		action.setNavigatorController(Application.getNavigatorController());
		return action;
	}

	/**
	 * The live race pane is passed in through setView.
	 */
	public static IAction getImportScoreFromFileAction(String fileName, LiveRacePane liveRacePane) {
		ImportScoreFromFileAction action = new ImportScoreFromFileAction();
		action.setFileName(fileName);
		action.setView(liveRacePane);
		return action;
	}

	public static IAction getExportSeriesScoreAction(String fileName) {
		ExportSeriesScoreAction action = new ExportSeriesScoreAction();
		action.setFileName(fileName);
		return action;
	}

	/**
	 * BatchChangeRaceItemAction later writes the value chosen in its dialog to every score in this
	 * list and saves each one.
	 */
	public static IAction createBatchChangeRaceItemAction(List<Score> m_raceScores, Race race) {
		BatchChangeRaceItemAction action = new BatchChangeRaceItemAction();
		action.setTargetScores(m_raceScores);
		action.setRace(race);
		return action;
	}

	/**
	 * Binds a single race item together with its race.
	 */
	public static IAction getPrintCertificateAciton(Race race, RaceItem rItme) {
		PrintCertificateAciton action = new PrintCertificateAciton();
		action.setRace(race);
		action.setRaceItem(rItme);
		return action;
	}

	public static IAction getMergeFromScannerAction(Race race) {
		MergeFromScannerAction action = new MergeFromScannerAction();
		action.setRace(race);
		return action;
	}

	/**
	 * AssignRacingPigeonToFirstGroupAction walks the checked children of this tree item, so the
	 * caller passes the parent node.
	 */
	public static IAction getAssignRacingPigeonToFirstGroup(TreeItem parentItem) {
		AssignRacingPigeonToFirstGroupAction action = new AssignRacingPigeonToFirstGroupAction();
		action.setParentItem(parentItem);
		return action;
	}

	/**
	 * Takes the same kind of parent tree item as the assign action.
	 */
	public static IAction getUnassignRacingPigeonToFirstGroup(TreeItem parentItem) {
		UnassignRacingPigeonToFirstGroupAction action = new UnassignRacingPigeonToFirstGroupAction();
		action.setParentItem(parentItem);
		return action;
	}
}
