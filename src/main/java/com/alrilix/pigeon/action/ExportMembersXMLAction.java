/*
 * Exports all members, each with their pigeons, as a UTF-8 XML document to the file set by
 * setFileName, using a StAX stream writer. The root members element holds one member element per
 * member, with an id attribute and fixed child elements for contact, coordinates, time adjustment,
 * loft and shared flag. Each member also gets a nested pigeons element filled from
 * getMemberPigeons. Every start element is paired with an end element in the same block, even when
 * one member's pigeon lookup fails, so the output stays well-formed. Encoding, file and XML
 * failures are printed and rethrown as ActionException, and the writer is closed in finally.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class ExportMembersXMLAction implements IAction {
	private IDataService service = ServiceFactory.getService();
	private String fileName;

	@Override
	public void perform() throws ActionException {
		List<Member> members = service.getAllMembers(true);

		// With no members the method returns before the file is opened, so no file is created.
		if (members == null || members.isEmpty()) {
			return;
		}

		XMLStreamWriter xmlsw = null;
		try {
			// The bytes are encoded as UTF-8, matching the encoding declared in writeStartDocument
			// below.
			PrintWriter writerXml = new PrintWriter(new OutputStreamWriter(
					new FileOutputStream(fileName), "UTF-8"));
			XMLOutputFactory xof = XMLOutputFactory.newInstance();
			xmlsw = xof.createXMLStreamWriter(writerXml);
			xmlsw.writeStartDocument("UTF-8", "1.0");
			xmlsw.writeStartElement("members");
			for (Member m : members) {
				xmlsw.writeStartElement("member");
				xmlsw.writeAttribute("id", m.getId());

				xmlsw.writeStartElement("no");
				xmlsw.writeCharacters(m.getNumber());
				xmlsw.writeEndElement();
				
				xmlsw.writeStartElement("name");
				xmlsw.writeCharacters(m.getName());
				xmlsw.writeEndElement();
				
				xmlsw.writeStartElement("phone");
				xmlsw.writeCharacters(m.getRegisterPhone());
				xmlsw.writeEndElement();
				
				xmlsw.writeStartElement("callcenter");
				xmlsw.writeCharacters(m.getCallCenterPhone());
				xmlsw.writeEndElement();
				
				xmlsw.writeStartElement("mobile");
				xmlsw.writeCharacters(m.getMobilePhone());
				xmlsw.writeEndElement();
				
				xmlsw.writeStartElement("longitude");
				// Numbers are written with String.valueOf, so a longitude of 121.5 appears as the
				// text 121.5.
				xmlsw.writeCharacters(String.valueOf(m.getLongitude()));
				xmlsw.writeEndElement();

				xmlsw.writeStartElement("latitude");
				xmlsw.writeCharacters(String.valueOf(m.getLatitude()));
				xmlsw.writeEndElement();
				
				// The element named timedelta carries the member's time adjustment value.
				xmlsw.writeStartElement("timedelta");
				xmlsw.writeCharacters(String.valueOf(m.getTimeAdjustment()));
				xmlsw.writeEndElement();
				
				xmlsw.writeStartElement("email");
				xmlsw.writeCharacters(m.getEmail());
				xmlsw.writeEndElement();
				
				xmlsw.writeStartElement("address");
				xmlsw.writeCharacters(m.getAddress());
				xmlsw.writeEndElement();
				
	            xmlsw.writeStartElement("loft");
	            xmlsw.writeCharacters(m.getLoftName());
	            xmlsw.writeEndElement();
	            
	            xmlsw.writeStartElement("loft_address");
	            xmlsw.writeCharacters(m.getLoftAddress());
	            xmlsw.writeEndElement();
				
				xmlsw.writeStartElement("shared");
				// Booleans are spelled TRUE or FALSE in upper case.
				xmlsw.writeCharacters(m.getShared() ? "TRUE" : "FALSE");
				xmlsw.writeEndElement();
				
                // The pigeons element is opened before the lookup, so every member gets one, even
                // if it is empty.
                xmlsw.writeStartElement("pigeons");
                
                try {
                    // Only this lookup throws DataAccessException; XML write errors inside the
                    // loop go to the outer XMLStreamException handler.
                    List<Pigeon> pigeons =  service.getMemberPigeons(m.getId());
                    for(Pigeon p: pigeons) {
                        xmlsw.writeStartElement("pigeon");
                        xmlsw.writeAttribute("id", p.getId());
                        
                        xmlsw.writeStartElement("ring_no");
                        xmlsw.writeCharacters(p.getRingNumber());
                        xmlsw.writeEndElement();
                        
                        xmlsw.writeStartElement("race_ring");
                        xmlsw.writeCharacters(p.getRaceRingNumber());
                        xmlsw.writeEndElement();
                        
                        xmlsw.writeStartElement("gender");
                        // Gender, color and iris are written with toString, so none of them may be
                        // null.
                        xmlsw.writeCharacters(p.getGender().toString());
                        xmlsw.writeEndElement();
                        
                        xmlsw.writeStartElement("color");
                        xmlsw.writeCharacters(p.getColor().toString());
                        xmlsw.writeEndElement();
                        
                        xmlsw.writeStartElement("iris");
                        xmlsw.writeCharacters(p.getIris().toString());
                        xmlsw.writeEndElement();
                        
                        xmlsw.writeStartElement("series");
                        xmlsw.writeCharacters(p.getSeries()? "TRUE": "FALSE");
                        xmlsw.writeEndElement();
                        
                        xmlsw.writeStartElement("race_items");
                        xmlsw.writeCharacters(p.getRaceItems());
                        xmlsw.writeEndElement();
                        
                        xmlsw.writeEndElement();
                    }
                } catch (DataAccessException e) {
                    // A failed lookup leaves this member's pigeons element empty, and the export
                    // goes on with the next member.
                    e.printStackTrace();
                }
                // These two end calls close pigeons and then member, mirroring the order of the
                // starts above.
                xmlsw.writeEndElement();
				xmlsw.writeEndElement();

			}
			// Closes the root members element before the document end.
			xmlsw.writeEndElement();
			xmlsw.writeEndDocument();

			xmlsw.flush();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new ActionException(e);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new ActionException(e);
		} catch (FactoryConfigurationError e) {
			e.printStackTrace();
			throw new ActionException(e);
		} catch (XMLStreamException e) {
			e.printStackTrace();
			throw new ActionException(e);
		} finally {
			// xmlsw is still null if the failure happened before the stream writer was created.
			if (xmlsw != null) {
				try {
					xmlsw.close();
				} catch (XMLStreamException e) {
					// A failure while closing is only printed, so it does not replace an exception
					// already being rethrown.
					e.printStackTrace();
				}

			}
		}

	}

	/**
	 * @param fileName
	 *            the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

}
