/*
 * Imports members and their pigeons from an XML file into the local data service, and reports
 * progress on the SWT display thread. A single streaming pass builds two lists: members from
 * member elements, and pigeons from pigeon elements, each pigeon tagged with the file id of the
 * member open before it. Members are then matched to stored ones by number, and pigeons by ring
 * number. A match is updated in place and saved; anything unmatched is saved as parsed. The file
 * name, progress and navigator controller setters must all be called before perform, because it
 * uses each of them without checks.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.IProgress;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.NavigatorController;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.PigeonFeatherColor;
import com.alrilix.pigeon.entity.PigeonGender;
import com.alrilix.pigeon.entity.PigeonIris;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.eclipse.swt.widgets.Display;

public class ImportMembersFromXMLAction implements IAction {

	/**
	 * The data service is fetched once, when the action is constructed, and is shared by both save
	 * phases of perform.
	 */
	private IDataService service = ServiceFactory.getService();
	private String fileName;
	private NavigatorController controller;
	private IProgress progress;

	/**
	 * Must be set before perform; the file is opened with FileInputStream, so a missing file ends
	 * in an ActionException.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public void perform() throws ActionException {
		List<Member> members = new ArrayList<Member>();
		List<Pigeon> pigeons = new ArrayList<Pigeon>();
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		// With external entities off, entity references to outside resources are not loaded while
		// the file is parsed.
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		// Adjacent character data is merged, so each element's text arrives as one event.
		inputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
		XMLEventReader eventReader = null;
		try {
			InputStream in = new FileInputStream(fileName);
			eventReader = inputFactory.createXMLEventReader(in);
			Member member = null;
			Pigeon pigeon = null;
			// syncExec blocks until the display thread has run the block. Parsing is reported as
			// 20 of the 100 units; member saving then fills 20 to 60 and pigeon saving fills 60 to
			// 100.
			Display.getDefault().syncExec(new Runnable() {

				@Override
				public void run() {
					progress.setRange(0, 100);
					progress.updateProgress(Messages
							.getString("ImportMemberFromXML.msg.parsing_file"),
							20);
				}

			});
			while (eventReader.hasNext()) {
				XMLEvent event = eventReader.nextEvent();
				if (event.isStartElement()) {
					StartElement startElement = event.asStartElement();
					// The "member" branch has no continue, so the tests below still run on this
					// event but match none of them. Each member field that follows writes into
					// this object. A field element that comes before any member element therefore
					// fails with a NullPointerException.
					if (startElement.getName().getLocalPart().equals("member")) {
						member = (Member) EntityFactory
								.getNewObject(Member.class);
						Iterator<?> it = startElement.getAttributes();
						while (it.hasNext()) {
							Attribute at = (Attribute) it.next();
							// QName.toString gives only the local part for a name with no
							// namespace, so only an un-prefixed id attribute matches.
							if (at.getName().toString().equals("id")) {
								member.setId(at.getValue());
							}
						}
					}
					if (event.isStartElement()
							&& event.asStartElement().getName().getLocalPart()
									.equals("no")) {
						// Only the first event after the start tag is read. Character data is
						// coalesced, so that event holds the whole value. An empty element
						// yields the end event, so the field is left unchanged.
						event = eventReader.nextEvent();
						if (!event.isEndElement()) {

							member.setNumber(event.asCharacters().getData());
						}
						continue;
					}
					if (event.asStartElement().getName().getLocalPart()
							.equals("name")) {
						event = eventReader.nextEvent();
						if (!event.isEndElement()) {

							member.setName(event.asCharacters().getData());
						}
						continue;
					}
					if (event.asStartElement().getName().getLocalPart()
							.equals("phone")) {
						event = eventReader.nextEvent();
						if (!event.isEndElement()) {

							member.setRegisterPhone(event.asCharacters()
									.getData());
						}
						continue;
					}
					if (event.asStartElement().getName().getLocalPart()
							.equals("callcenter")) {
						event = eventReader.nextEvent();
						if (!event.isEndElement()) {

							member.setCallCenterPhone(event.asCharacters()
									.getData());
						}
						continue;
					}
					if (event.asStartElement().getName().getLocalPart()
							.equals("mobile")) {
						event = eventReader.nextEvent();
						if (!event.isEndElement()) {

							member.setMobilePhone(event.asCharacters()
									.getData());
						}
						continue;
					}
					if (event.asStartElement().getName().getLocalPart()
							.equals("longitude")) {

						event = eventReader.nextEvent();
						if (!event.isEndElement()) {

							// The text is not trimmed before parsing. A value that is not a number
							// throws NumberFormatException, which perform does not catch; the
							// finally block still closes the reader and the progress.
							member.setLongitude(Double.valueOf(event
									.asCharacters().getData()));
						}
						continue;
					}
					if (event.asStartElement().getName().getLocalPart()
							.equals("latitude")) {

						event = eventReader.nextEvent();
						if (!event.isEndElement()) {

							member.setLatitude(Double.valueOf(event
									.asCharacters().getData()));
						}
						continue;
					}
					if (event.asStartElement().getName().getLocalPart()
							.equals("timedelta")) {

						event = eventReader.nextEvent();
						if (!event.isEndElement()) {

							// Parsed into the member's time adjustment. The field is not among
							// those copied onto a stored member below, so it only reaches storage
							// for new members.
							member.setTimeAdjustment(Integer.valueOf(event
									.asCharacters().getData()));
						}
						continue;
					}
					if (event.asStartElement().getName().getLocalPart()
							.equals("email")) {
						event = eventReader.nextEvent();
						if (!event.isEndElement()) {

							member.setEmail(event.asCharacters().getData());
						}
						continue;
					}
					if (event.asStartElement().getName().getLocalPart()
							.equals("address")) {
						event = eventReader.nextEvent();
						if (!event.isEndElement()) {

							member.setAddress(event.asCharacters().getData());
						}
						continue;
					}
					// The export writes the loft name here.
					if (event.asStartElement().getName().getLocalPart()
							.equals("loft")) {
						event = eventReader.nextEvent();
						if (!event.isEndElement()) {

							member.setLoftName(event.asCharacters().getData());
						}
						continue;

					}
					if (event.asStartElement().getName().getLocalPart()
							.equals("loft_address")) {
						event = eventReader.nextEvent();
						if (!event.isEndElement()) {

							member.setLoftAddress(event.asCharacters()
									.getData());
						}
						continue;
					}
					if (event.asStartElement().getName().getLocalPart()
							.equals("shared")) {
						event = eventReader.nextEvent();
						if (!event.isEndElement()) {

							// The comparison is case-sensitive: "TRUE" gives true, while "true" or
							// any other text gives false.
							member.setShared(event.asCharacters().getData()
									.equals("TRUE") ? true : false);
						}
						continue;
					}
					if (event.asStartElement().getName().getLocalPart()
							.equals("pigeon")) {
						// Pigeon fields below write into this object, so a pigeon field that comes
						// before any pigeon start fails with a NullPointerException.
						pigeon = (Pigeon) EntityFactory.getNewObject(Pigeon.class);
						Iterator<?> it = startElement.getAttributes();
						while (it.hasNext()) {
							Attribute at = (Attribute) it.next();
							if (at.getName().toString().equals("id")) {
								pigeon.setId(at.getValue());
								break;
							}
						}
						// The owner is whatever member object is current. For a pigeon nested in a
						// member, that is its enclosing member's id as read from the file.
						pigeon.setMemberId(member.getId());
					}
					if (event.asStartElement().getName().getLocalPart()
							.equals("ring_no")) {

						event = eventReader.nextEvent();
						if (!event.isEndElement()) {

							pigeon.setRingNumber(event.asCharacters().getData());
						}
						continue;
					}
					if (event.asStartElement().getName().getLocalPart()
							.equals("race_ring")) {
						event = eventReader.nextEvent();
						if (!event.isEndElement()) {

							pigeon.setRaceRingNumber(event.asCharacters()
									.getData());
						}
						continue;
					}
					if (event.asStartElement().getName().getLocalPart()
							.equals("gender")) {
						event = eventReader.nextEvent();
						if (!event.isEndElement()) {
							// The text is matched against each constant's toString. If no constant
							// matches, the gender stays at whatever the new entity started with;
							// colour and iris below work the same way.
							for (PigeonGender pg : PigeonGender.values()) {
								if (pg.toString().equals(
										event.asCharacters().getData())) {
									pigeon.setGender(pg);
									break;
								}
							}
						}
						continue;
					}
					if (event.asStartElement().getName().getLocalPart()
							.equals("color")) {
						event = eventReader.nextEvent();
						if (!event.isEndElement()) {
							for (PigeonFeatherColor pc : PigeonFeatherColor
									.values()) {
								if (pc.toString().equals(
										event.asCharacters().getData())) {
									pigeon.setColor(pc);
									break;
								}
							}
						}
						continue;
					}
					if (event.asStartElement().getName().getLocalPart()
							.equals("iris")) {
						event = eventReader.nextEvent();
						if (!event.isEndElement()) {
							for (PigeonIris pi : PigeonIris.values()) {
								if (pi.toString().equals(
										event.asCharacters().getData())) {
									pigeon.setIris(pi);
									break;
								}
							}
						}
						continue;
					}
					if (event.asStartElement().getName().getLocalPart()
							.equals("series")) {
						event = eventReader.nextEvent();
						if (!event.isEndElement()) {

							pigeon.setSeries("TRUE".equals(event.asCharacters()
									.getData()));
						}
						continue;
					}
					if (event.asStartElement().getName().getLocalPart()
							.equals("race_items")) {
						event = eventReader.nextEvent();
						if (!event.isEndElement()) {

							pigeon.setRaceItems(event.asCharacters().getData());
						}
						continue;
					}
				}
				// The pigeon list and the member list are built separately. Pigeons therefore get
				// their member id from the setMemberId call made when each pigeon starts; it is
				// switched to the stored member's id when that member is matched by number.
				if (event.isEndElement()) {
					EndElement endElement = event.asEndElement();
					if (endElement.getName().getLocalPart().equals("pigeon")) {
						// A pigeon goes into the list at its end tag. Because it is nested, this
						// happens before its member's end tag adds the member.
						pigeons.add(pigeon);
					}
				}
				if (event.isEndElement()) {
					EndElement endElement = event.asEndElement();
					if (endElement.getName().getLocalPart().equals("member")) {
						members.add(member);
					}
				}
			}
			Member localMember = null;
			int index = 0;
			final int size = members.size();
			// Marks pigeons already given a stored member id. Suppose one pigeon is moved from
			// file id A to stored id B. A later parsed member whose file id is B would otherwise
			// claim that pigeon again.
			boolean[] reassigned = new boolean[pigeons.size()];
			for (final Member m : members) {
				try {
					// Matching is by member number, not by id. A parsed member with no match is
					// saved with the id from the file, and its pigeons keep that id.
					localMember = service.getMemberByNumber(m.getNumber());
					if (localMember != null) {
						for (int i = 0; i < pigeons.size(); i++) {
							Pigeon fp = pigeons.get(i);
							if (!reassigned[i] && m.getId() != null
									&& m.getId().equals(fp.getMemberId())) {
								fp.setMemberId(localMember.getId());
								reassigned[i] = true;
							}
						}
						// The listed fields are copied from the parsed member. Loft number, phone,
						// clock number and remarks are not in the file, so the stored values are kept.
						localMember.setAddress(m.getAddress());
						localMember.setCallCenterPhone(m.getCallCenterPhone());
						localMember.setEmail(m.getEmail());
						localMember.setLatitude(m.getLatitude());
						localMember.setLongitude(m.getLongitude());
						localMember.setLoftAddress(m.getLoftAddress());
						localMember.setLoftName(m.getLoftName());
						localMember.setMobilePhone(m.getMobilePhone());
						localMember.setName(m.getName());
						localMember.setRegisterPhone(m.getRegisterPhone());
						localMember.setShared(m.getShared());
						service.saveMember(localMember);
						// Copied into a final local so the anonymous Runnable can use it; prog,
						// total and curr below are copied for the same reason.
						final Member mb = localMember;
						Display.getDefault().syncExec(new Runnable() {

							@Override
							public void run() {
								controller.updateMember(mb);
							}
						});

					} else {
						service.saveMember(m);
						final Member mb = m;
						Display.getDefault().syncExec(new Runnable() {

							@Override
							public void run() {
								controller.addNewMember(mb);
							}
						});
					}
					index++;
					// This runs only when size is at least one, so there is no division by zero.
					// For example, with 4 members, after the first save 20 + (1/4) * 40 = 30.
					final int prog = (int) (20f + (index / (float) size) * 40);
					final int total = size;
					final int curr = index;
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							progress.updateProgress(
									String.format(
											Messages.getString("ImportMemberFromXML.msg.updateing_members"),
											curr, total), prog);
						}

					});
				} catch (DataAccessException e) {
					e.printStackTrace();
				}
			}

			int pigeonSize = pigeons.size();
			index = 0;
			for (Pigeon p : pigeons) {
				try {
					// A stored pigeon with the same ring number receives the owner and the listed
					// attributes. Its race ring number is not copied, so the stored value stays.
					Pigeon localPigeon = service.getPigeonByRingNumber(p
							.getRingNumber());
					if (localPigeon != null) {
						localPigeon.setMemberId(p.getMemberId());
						localPigeon.setColor(p.getColor());
						localPigeon.setGender(p.getGender());
						localPigeon.setIris(p.getIris());
						localPigeon.setSeries(p.getSeries());
						localPigeon.setRaceItems(p.getRaceItems());
						service.savePigeon(localPigeon);
					} else {
						service.savePigeon(p);
					}
					index++;
					// The cast to float keeps the division fractional. For example, with 5
					// pigeons, after the second save 60 + (2/5) * 40 = 76.
					final int count = (int) (60f + ((float) index / pigeonSize) * 40);
					final int total = pigeonSize;
					final int curr = index;
					Display.getDefault().syncExec(new Runnable() {

						@Override
						public void run() {
							progress.updateProgress(
									String.format(
											Messages.getString("ImportMemberFromXML.msg.updateing_pigeons"),
											curr, total), count);
						}
					});

				} catch (DataAccessException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new ActionException(e);
		} catch (XMLStreamException e) {
			e.printStackTrace();
			throw new ActionException(e);
		} finally {
			if (eventReader != null) {
				try {
					eventReader.close();
				} catch (XMLStreamException e) {
					e.printStackTrace();
				}
			}
			Display.getDefault().syncExec(new Runnable() {

				@Override
				public void run() {
					progress.close();
				}
			});
		}
	}

	/**
	 * The controller is told of each updated or newly added member on the display thread, so it
	 * must be set before perform.
	 */
	public void setNavigatorController(NavigatorController navigatorController) {

		this.controller = navigatorController;
	}

	/**
	 * Must be set before perform. Range, updates and close are all called on it inside syncExec.
	 */
	public void setProgress(IProgress progress) {
		this.progress = progress;
	}

}
