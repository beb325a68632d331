/*
 * Builds a pigeon-collection receipt for one member in one race and prints it on a serial-port
 * printer. perform copies the race, member, club name and pigeon list, all set through the setters
 * beforehand, into a ReceiptPrinter.Receipt. It then opens the configured port, prints and closes
 * the port. Any failure while opening or printing is logged, the port is still closed, and the
 * failure surfaces as an ActionException.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.control.CollectionPane;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.print.ReceiptPrinter;
import com.alrilix.pigeon.util.CodecHelper;

import java.util.List;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

public class PrintMemberCollectionReceiptAction implements IAction {
	private List<RacingPigeon> pigeons;

	private CollectionPane.Owner member;

	private String clubName;

	private Race race;

	@Override
	public void perform() throws ActionException {
		boolean printed = false;
		ReceiptPrinter printer = new ReceiptPrinter();
		ReceiptPrinter.Receipt receipt = printer.new Receipt();

		receipt.setRaceName(race.getName());
		receipt.setRaceNumber(race.getNumber());

		receipt.setMemberName(member.getName());
		receipt.setMemberNumber(member.getNumber());
		receipt.setOrgName(clubName);

		int length = pigeons.size();
		String ringNo = "";
		for (int i = 0; i < length; i++) {
			RacingPigeon p = pigeons.get(i);
			ringNo = p.getRingNumber();
			// Only for client country "RO": when the pigeon's decoded race items have a second
			// entry equal to 2, the ring number gets a trailing "*", so "X123" is printed as
			// "X123*".
			if ("RO".equals(Context.getClientCountry())) {
				int[] items = CodecHelper.decodeRaceItems(p.getRaceItems());
				if (items.length > 1 && items[1] == 2) {
					ringNo += "*";
				}
			}
			// A null gender, iris or color is printed as an empty string rather than failing on
			// toString.
			ReceiptPrinter.Receipt.Pigeon pigeon = receipt.new Pigeon(ringNo, p.getGender() == null ? "" : p.getGender().toString(),
					p.getIris() == null ? "" : p.getIris().toString(), p.getColor() == null ? "" : p.getColor().toString());
			receipt.getPigeons().add(pigeon);
		}

		// The collecting time is the assembly time of the last pigeon in list order; an empty list
		// leaves it unset on the receipt.
		if (length > 0) {
			RacingPigeon p = pigeons.get(length - 1);
			receipt.setCollectingTime(p.getAssemblyTime());
		}

		String printerPortName = Config.getInstance().getPrinterPort();
		SerialPort serialPort = null;

		try {
			CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(printerPortName);
			// The open call uses owner name "SimpleWrite" and waits up to 3000 ms; the line
			// settings are fixed at 19200 baud, 8 data bits, 1 stop bit, no parity.
			serialPort = (SerialPort) portId.open("SimpleWrite", 3000);

			serialPort.setSerialPortParams(19200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			printer.printReceipt(serialPort, receipt);
			printed = true;
		} catch (NoSuchPortException e1) {
			e1.printStackTrace();
		} catch (UnsupportedCommOperationException e) {
			e.printStackTrace();
		} catch (PortInUseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (serialPort != null) {
				serialPort.close();
			}
		}
		// printed becomes true only after printReceipt returns, so every caught exception ends
		// here with the same "no port available" message, whatever its cause.
		if (!printed) {
			throw new ActionException("no port available");
		}
	}

	public void setClubName(String clubName) {
		this.clubName = clubName;
	}

	public void setMember(CollectionPane.Owner member) {
		this.member = member;
	}

	public void setPigeons(List<RacingPigeon> pigeons) {
		this.pigeons = pigeons;
	}

	public void setRace(Race race) {
		this.race = race;
	}

}
