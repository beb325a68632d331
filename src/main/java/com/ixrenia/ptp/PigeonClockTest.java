/*
 * Runs one scripted session against a device on a serial port: it opens the port, wraps it in a
 * single PigeonClock, and issues requests in a fixed order. The order is version, disconnect,
 * connect and confirm, site and card lookups, race creation, card entry, confirmation and
 * finalization, then reading the race back. Each step prints its result, and any
 * PigeonClockException prints a stack trace and exits with status 1, so later steps never run
 * after a failure. Values carry from step to step: the connect response feeds the key handshake,
 * the created race object is reused for confirmation, and the race read back drives the card
 * queries.
 */
package com.ixrenia.ptp;

import com.ixrenia.ptp.protocol.BinaryUtil;
import com.ixrenia.ptp.protocol.FVCodec;
import com.ixrenia.ptp.protocol.data.AddRaceCardPosponse;
import com.ixrenia.ptp.protocol.data.CardInfo;
import com.ixrenia.ptp.protocol.data.CardRFID;
import com.ixrenia.ptp.protocol.data.ConnectConfirmRequest;
import com.ixrenia.ptp.protocol.data.ConnectResponse;
import com.ixrenia.ptp.protocol.data.DeviceAcknowledge;
import com.ixrenia.ptp.protocol.data.DeviceTime;
import com.ixrenia.ptp.protocol.data.DeviceVersion;
import com.ixrenia.ptp.protocol.data.EventEnable;
import com.ixrenia.ptp.protocol.data.Position;
import com.ixrenia.ptp.protocol.data.RaceCard;
import com.ixrenia.ptp.protocol.data.RaceCardQuery;
import com.ixrenia.ptp.protocol.data.RaceCardResponse;
import com.ixrenia.ptp.protocol.data.RaceCount;
import com.ixrenia.ptp.protocol.data.RaceCreateInfo;
import com.ixrenia.ptp.protocol.data.RaceEventInfo;
import com.ixrenia.ptp.protocol.data.RaceEventInfoHead;
import com.ixrenia.ptp.protocol.data.RaceId;
import com.ixrenia.ptp.protocol.data.SMSState;
import com.ixrenia.ptp.protocol.data.SiteInfo;

import java.util.Calendar;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;

public class PigeonClockTest {

    public static void main(String[] args) {

        // The first command-line argument picks the port name; with no arguments the run uses
        // "COM4".
        String portName = args.length > 0 ? args[0] : "COM4";

        CommPort serialPort = null;
        try {
            CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);
            // Opens the port under the owner name "Tester", waiting up to 2000 ms, and the next
            // line prints that owner back from the identifier.
            serialPort = portId.open("Tester", 2000);
            System.out.println(portId.getCurrentOwner());
        } catch (NoSuchPortException e1) {
            e1.printStackTrace();
        } catch (PortInUseException e1) {
            e1.printStackTrace();
        }

        // Every request below goes through this one connection object, in the order written.
        PigeonClock conn = new PigeonClock((SerialPort) serialPort, true);


        System.out.println("=== get device version ===");
        DeviceVersion version;
        try {
            version = conn.getDeviceVersion();
            System.out.println(version);
        } catch (PigeonClockException e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.out.println();

        System.out.println("=== disconnect ===");
        DeviceAcknowledge ack;
        try {
            // Sent before initConnect, so the handshake below always follows a disconnect request.
            ack = conn.disconnect();
            System.out.println(ack);
        } catch (PigeonClockException e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.out.println();


        System.out.println("== connect ask ===");
        ConnectResponse resp = null;
        try {
            // The returned response holds the cpuId, rnd and tmpBuff arrays that the confirm step
            // reads; a failure here exits, so resp is assigned when that block runs.
            resp = conn.initConnect("369258" + "FFFFFFFFFF");
            System.out.println(resp);
        } catch (PigeonClockException e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.out.println();

        System.out.println(" == connect confirm =====");
        try {
            byte[] privateKey = new byte[8];
            // Fills the 8-byte privateKey from the response's cpuId, rnd and tmpBuff, passing
            // lengths 12, 8 and 4 for them.
            FVCodec.FVCODEC.INSTANCE.func3(
                    privateKey, resp.getCpuId(), 12,
                    resp.getRnd(), 8,
                    resp.getTmpBuff(), 4);
            System.out.println("private key = \t" + BinaryUtil.bytes2String(privateKey) + ")");

            byte[] publicKey = new byte[8];
            // func4 fills the 8-byte public key with no input from the device.
            FVCodec.FVCODEC.INSTANCE.func4(publicKey);
            System.out.println("public key = \t" + BinaryUtil.bytes2String(publicKey) + ")");

            byte[] content = new byte[8];
            System.out.println("rnd: \t" + BinaryUtil.bytes2String(resp.getRnd()) + ")");
            // Runs func1 over rnd with the public key into content; content is the only value from
            // this block that reaches the device, at the connectConfirm call.
            FVCodec.FVCODEC.INSTANCE.func1(content, resp.getRnd(), resp.getRnd().length, publicKey, publicKey.length);
            System.out.println("rnd with public key:  \t" + BinaryUtil.bytes2String(content) + ")");

            byte[] verifytemp = new byte[8];
            // The printouts from here on only show round trips through func2 and the private key;
            // verifytemp and verifytemp2 never affect the request that is sent.
            FVCodec.FVCODEC.INSTANCE.func2(verifytemp, content, content.length, publicKey, publicKey.length);
            System.out.println("rnd decrypt wht public key: \t" + BinaryUtil.bytes2String(verifytemp) + ")");

            // verifytemp is overwritten here, so the earlier public-key printout is its only use
            // of that value.
            FVCodec.FVCODEC.INSTANCE.func1(verifytemp, content, content.length, privateKey, privateKey.length);
            System.out.println("rnd encrypt with privete key: \t" + BinaryUtil.bytes2String(verifytemp) + ")");

            byte[] verifytemp2 = new byte[8];
            // Passes content.length, which is 8 and matches verifytemp's size.
            FVCodec.FVCODEC.INSTANCE.func2(verifytemp2, verifytemp, content.length, privateKey, privateKey.length);
            System.out.println("rnd decrypt with privete key: \t" + BinaryUtil.bytes2String(verifytemp2) + ")");

            // Completes the handshake with content; the call's result is ignored, and only an
            // exception stops the run.
            conn.connectConfirm(new ConnectConfirmRequest(content));

        } catch (PigeonClockException e) {
            e.printStackTrace();
            System.exit(1);
        }

        System.out.println();
        System.out.println();
        System.out.println("=== get site info ===");
        SiteInfo si = null;
        try {
            si = conn.getSiteInfo();
            System.out.println(si);
        } catch (PigeonClockException e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.out.println();

        System.out.println("=== find card position by RFID ===");
        Position cp = null;
        try {
            // The RFID is two 8-character halves joined into one 16-character string.
            cp = conn.getCardPositionById(new CardRFID("ABCDEF01" + "23456781"));
            System.out.println(cp);
        } catch (PigeonClockException e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.out.println();

        System.out.println("=== get card info ===");
        CardInfo ci = null;
        try {
            // Asks for the card stored at position 0.
            ci = conn.getCardInfo(new CardInfo(new Position(0)));
            System.out.println(ci.toString());
        } catch (PigeonClockException e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.out.println();

        System.out.println("=== create race info ===");
        RaceCreateInfo rci = null;
        RaceEventInfoHead header = null;
        try {
            // The start is one day before the current time and the end one day after, so the race
            // window covers the moment of the run.
            Calendar start = Calendar.getInstance();
            start.add(Calendar.DATE, -1);
            Calendar end = Calendar.getInstance();
            end.add(Calendar.DATE, +1);
            // The header fixes the race number and org id; the card-query loop later joins the
            // stored race number and org id read back from the device.
            header = new RaceEventInfoHead(
                    "123456782" + "6456",
                    "88888888",
                    EventEnable.EVENT_EN,
                    new DeviceTime(start),
                    new DeviceTime(end),
                    0,
                    0,
                    SMSState.SMS_SEND_END,
                    new byte[] { (byte) 0xFF, (byte) 0xFF }
                    );
            rci = new RaceCreateInfo(header);
            // rci is kept after creation because the confirm step updates and resends the same
            // object.
            conn.createRaceInfo(rci);
            System.out.println(rci);

        } catch (PigeonClockException e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.out.println();

        System.out.println("=== add race cards ===");
        AddRaceCardPosponse raceItems = null;
        // Adds five cards, with i running from 0 to 4; for example, i = 2 gives "ABCDEF0123456782"
        // and "ABCDEF2". raceItems is replaced on each pass and printed immediately.
        for (int i = 0; i < 5; i++) {
            try {
                RaceCard rc = new RaceCard(
                        "ABCDEF012345678" + String.valueOf(i),
                        "ABCDEF" + String.valueOf(i)
                        );

                raceItems = conn.addRaceCard(rc);
                System.out.println(raceItems);

            } catch (PigeonClockException e) {
                e.printStackTrace();
                System.exit(1);
            }
        }
        System.out.println();

        System.out.println("=== confirm race event ===");
        try {
            // The total of 5 matches the loop bound above, and the two must change together.
            rci.setCardsTotal(5);
            conn.confirmRaceInfo(rci);
            System.out.println(rci);
        } catch (PigeonClockException e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.out.println();

        System.out.println("=== finalize race event ===");
        try {
            // Runs after confirmRaceInfo, closing the sequence begun by createRaceInfo.
            conn.finalizeRaceInfo();
        } catch (PigeonClockException e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.out.println();

        System.out.println("=== get max race count ===");
        RaceCount rc = null;
        try {
            rc = conn.getMaxRaceCount();
            System.out.println(rc);
        } catch (PigeonClockException e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.out.println();

        System.out.println("=== get race ===");
        RaceEventInfo ri = null;
        try {
            // Reads the race at index 0; its event head supplies both the card count and the race
            // id for the queries below.
            ri = conn.getRaceInfoByIndex(0);
            System.out.println(ri);
        } catch (PigeonClockException e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.out.println();

        System.out.println("=== get race cards ===");
        try {
            // The card count comes from the device, so a count of 0 sends no queries.
            int totalCards = ri.getEventHead().getTotalCards();
            for (int i = 0; i < totalCards; i++) {
                // The id is the race number followed by the org id; the same id is rebuilt on
                // every pass, while the card index runs from 0 to totalCards - 1.
                String raceId = ri.getEventHead().getRaceNumber() + ri.getEventHead().getOrgId();
                RaceCardResponse rcresp = conn.queryRaceCard(new RaceCardQuery(raceId, i));
                System.out.println(rcresp);
            }
        } catch (PigeonClockException e) {
            e.printStackTrace();
            System.exit(1);
        }

        // Exit status 0 marks that every step above completed without an exception.
        System.exit(0);

        System.out.println();
        System.out.println("=== delete race event ===");
        try {
            RaceId rid = new RaceId("1234567800000000");
            conn.deleteRaceInfo(rid);
            System.out.println(rid);
        } catch (PigeonClockException e) {
            e.printStackTrace();
            System.exit(1);
        }

        serialPort.close();

    }

}
