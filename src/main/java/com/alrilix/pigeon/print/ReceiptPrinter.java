/*
 * Builds a pigeon-race collection receipt and sends it to a serial port as printer command bytes
 * mixed with GB18030 text. printReceipt stores the port's output stream in a static field and then
 * calls the private helpers. The styled helpers wrap a piece of text between fixed byte sequences
 * that switch a style on and then off. Receipt and its nested Pigeon hold the data. Both are inner
 * classes, so a Receipt needs an enclosing ReceiptPrinter and a Pigeon needs an enclosing Receipt.
 * main fills a sample receipt and prints it on COM7.
 */
package com.alrilix.pigeon.print;

import com.alrilix.pigeon.util.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

public class ReceiptPrinter {
	
	/**
	 * Instance field used by printReceipt to render the collecting time on a 24-hour clock, for
	 * example "2014-05-03 09:07".
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Loaded once, when the class is initialised, for the default locale, and every label on the
	 * receipt comes from it. A missing key makes getString throw MissingResourceException partway
	 * through a receipt, after earlier bytes have already been sent.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.alrilix.pigeon.club_pigeon");
	
    /**
     * Static, so every instance shares it. printReceipt assigns it, and the helpers called on the
     * separate instance p write through it. A helper called before any assignment fails with
     * NullPointerException.
     */
    private static OutputStream outputStream;
	
	// 打印机 查询状态
	private static byte[] queryPrinter = new byte[]{(byte) 0x1d, (byte) 0x72, (byte) 0x01};
	
	// 两倍高
	private static byte[] X1Y2On=new byte[]{(byte)0x1C, (byte)0x21, (byte)0x08};
	private static byte[] X1Y2Off=new byte[]{(byte)0x1C, (byte)0x21, (byte)0x00};
	
	// 居中
	private static byte[] centerOn=new byte[]{(byte)0x1b, (byte)0x61, (byte)0x01};
	private static byte[] centerOff=new byte[]{(byte)0x1b, (byte)0x61, (byte)0x00};
	
	// 下划线      
	private static byte[] underlineOn=new byte[]{(byte)0x1c, (byte)0x2d, (byte)0x02};    
	private static byte[] underlineOff=new byte[]{(byte)0x1c, (byte)0x2d, (byte)0x00};  
	
	// 黑体
	private static byte[] blodOn=new byte[]{(byte)0x1b,(byte)0x21,(byte)8};  
	private static byte[] blodOff=new byte[]{(byte)0x1b,(byte)0x21,(byte)0x00};  
	
	// Ascll码 下划线
	private static byte[] ascll_underlineOn=new byte[]{(byte)0x1b, (byte)0x21,(byte)0x80}; 
	private static byte[] ascll_underlineOff=new byte[]{(byte)0x1b,(byte)0x21,(byte)0x00};      
	
	// Ascll码 下划线＋黑体
	private static byte[] ascll_BUOn=new byte[]{(byte)0x1b, (byte)0x21,(byte)0x88};
	private static byte[] ascll_BUOff=new byte[]{(byte)0x1b,(byte)0x21,(byte)0x00};
	
	private static byte[] ascll_X2On = new byte[]{(byte)0x1b,(byte)0x21,(byte)0x10};
	private static byte[] ascll_Y2On= new byte[]{(byte)0x1b,(byte)0x21,(byte)0x20};
	private static byte[] ascll_X2Y2on = new byte[]{(byte)0x1b,(byte)0x21,(byte)0x38};
	private static byte[] ascll_X2Y2off = new byte[]{(byte)0x1b,(byte)0x21,(byte)0x00};
	private static byte[] ascll_X2Y2Off = new byte[]{(byte)0x1b,(byte)0x21,(byte)0x00};
	
	private static byte[] move10 = new byte[]{(byte)0x1b, 0x4a, (byte)0xa0};
	private static byte[] move5 = new byte[]{(byte)0x1b, 0x4a, (byte)0x70};
	
	/**
	 * Writes one unstyled line, the GB18030 bytes followed by a line feed. It is used for the
	 * pigeon rows.
	 */
	private void printTableItem(String text) throws UnsupportedEncodingException, IOException{
		outputStream.write(text.getBytes("GB18030"));
		outputStream.write('\n');
	}
	
	private void printTitle(String title) throws IOException {
		outputStream.write(X1Y2On);
		outputStream.write(centerOn);
		outputStream.write(blodOn);
		outputStream.write(ascll_X2Y2on);
		outputStream.write(title.getBytes("GB18030"));
		outputStream.write('\n');
		outputStream.write(X1Y2Off);
		outputStream.write(centerOff);
		outputStream.write(ascll_X2Y2off);

	}
	
	private void printTableHeader(String text) throws IOException {
		outputStream.write(blodOn);
		outputStream.write(underlineOn);
		outputStream.write(ascll_BUOn);
		outputStream.write(text.getBytes("GB18030"));
		outputStream.write('\n');
		outputStream.write(ascll_BUOff);
		outputStream.write(blodOff);
		outputStream.write(underlineOff);
	}
	
	/**
	 * Adds no line feed, so callers end the text with "\n". A multi-line string prints every line
	 * in bold.
	 */
	private void printHeader(String text) throws IOException {
		outputStream.write(blodOn);
		outputStream.write(text.getBytes("GB18030"));
		outputStream.write(blodOff);
	}
	
	public void printReceipt(SerialPort commPort, Receipt receipt) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Must come before every write below, including those made through the helpers.
		outputStream = commPort.getOutputStream();
		
		// p reaches the same static stream, so its helpers print onto this port.
		ReceiptPrinter p = new ReceiptPrinter();
		p.printTitle(bundle.getString("ReceiptPrinter.receipt.title"));
        
		outputStream.write(move5);
		outputStream.write(queryPrinter);
		sb.append(bundle.getString("ReceiptPrinter.receipt.head.race_name")).append(" : ").append(receipt.getRaceName()).append(" (").append(receipt.getRaceNumber()).append(")\n");
		p.printHeader(sb.toString());
		
		// The builder is cleared and reused for each section, so text from one section never
		// repeats in the next.
		sb.delete(0, sb.length());
		sb.append(bundle.getString("ReceiptPrinter.receipt.head.member_name")).append(" : ").append(receipt.getMemberName()).append("\n")
		  .append(bundle.getString("ReceiptPrinter.receipt.head.member_no")).append(" : ").append(receipt.getMemberNumber()).append("\n");
		p.printHeader(sb.toString());
		
		// A receipt whose collecting time was never set throws NullPointerException here, after
		// the title and first header lines have printed.
		Calendar t = receipt.getCollectingTime();
		String time = sdf.format(t.getTime());
		sb.delete(0, sb.length());
		sb.append(bundle.getString("ReceiptPrinter.receipt.head.collecting_time")).append(" : ").append(time).append("\n");
		p.printHeader(sb.toString());
		
		sb.delete(0, sb.length());
		// Tab-separated column labels that line up with the rows written in the loop. The labels
		// are sent through printHeader.
		sb.append(bundle.getString("ReceiptPrinter.receipt.table.header_sequence")).append("\t")
		  .append(bundle.getString("ReceiptPrinter.receipt.table.header_ring_no")).append("\t")
		  .append(bundle.getString("ReceiptPrinter.receipt.table.header_feature")).append("\n");
		p.printHeader(sb.toString());
		sb.delete(0, sb.length());
		List<Receipt.Pigeon> pigeons = receipt.getPigeons();
		int length = pigeons.size();
		// For pigeon i, builds a row such as "1\t<formatted ring>\t雄-黄-灰", with the 1-based index,
		// the ring number passed through Util.formatRingNo, and gender, iris and colour joined by
		// hyphens. The builder is cleared after each row.
		for(int i = 0; i < length; i++) {
			sb.append(i + 1).append("\t")
			  .append(Util.formatRingNo(pigeons.get(i).ringNumber)).append("\t")
			  .append(pigeons.get(i).gender).append("-")
			  .append(pigeons.get(i).iris).append("-")
			  .append(pigeons.get(i).color);
			p.printTableItem(sb.toString());
			sb.delete(0, sb.length());
		}
		// The total is the list size, followed by the literal "\tbuc", a line feed and the
		// organisation name. The name has no line feed of its own, and the printHeader("\n") call
		// after this line ends it.
		sb.append(bundle.getString("ReceiptPrinter.receipt.table.tail_total")).append(" : ").append(length).append("\tbuc\n").append(receipt.getOrgName());
		p.printHeader(sb.toString());
		p.printHeader("\n");
		
		// feed blank lines before the cut
		outputStream.write('\n');  
        outputStream.write('\n');  
        outputStream.write('\n');  
        outputStream.write('\n');
        
		outputStream.write(0x1D); // GS
		outputStream.write('V'); // cut command
        outputStream.write(0); // cut mode
	}
	
	/**
	 * Plain data holder read by printReceipt. An empty pigeon list still prints the headers and a
	 * total of 0.
	 */
	public class Receipt {
		private List<Pigeon> pigeons = new ArrayList<Pigeon>();
		private String raceName;
		private String raceNumber;
		private Calendar collectingTime;
		private String memberName;
		private String memberNumber;
		private String orgName;
		/**
		 * Returns the live list, so callers can add pigeons to it directly. Setting it to null
		 * makes printReceipt fail at size().
		 */
		public List<Pigeon> getPigeons() {
			return pigeons;
		}
		public void setPigeons(List<Pigeon> pigeons) {
			this.pigeons = pigeons;
		}
		public String getRaceName() {
			return raceName;
		}
		public void setRaceName(String raceName) {
			this.raceName = raceName;
		}
		public String getRaceNumber() {
			return raceNumber;
		}
		public void setRaceNumber(String raceNumber) {
			this.raceNumber = raceNumber;
		}
		public Calendar getCollectingTime() {
			return collectingTime;
		}
		public void setCollectingTime(Calendar collectingTime) {
			this.collectingTime = collectingTime;
		}
		public String getMemberName() {
			return memberName;
		}
		public void setMemberName(String memberName) {
			this.memberName = memberName;
		}
		public String getMemberNumber() {
			return memberNumber;
		}
		public void setMemberNumber(String memberNumber) {
			this.memberNumber = memberNumber;
		}
		public String getOrgName() {
			return orgName;
		}
		public void setOrgName(String orgName) {
			this.orgName = orgName;
		}
		/**
		 * Its fields are package-private and printReceipt reads them directly. Every field except
		 * ringNumber is printed exactly as given.
		 */
		public class Pigeon {
			String ringNumber, gender, iris, color;
			public Pigeon(String ringNumber, String gender, String iris,
					String color) {
				this.ringNumber = ringNumber;
				this.gender = gender;
				this.iris = iris;
				this.color = color;
			}
		}
	}
	
	/**
	 * Sample run that sends five identical pigeons to the printer on COM7.
	 */
	public static void main(String[] args) {
		ReceiptPrinter printer = new ReceiptPrinter();
		Receipt receipt = printer.new Receipt();
		receipt.setRaceName("2004 春季 500 公里测试赛");
		receipt.setRaceNumber("1223343");
		receipt.setCollectingTime(Calendar.getInstance());
		receipt.setMemberName("张小明");
		receipt.setMemberNumber("0000001");
		receipt.setOrgName("示例俱乐部");
		receipt.pigeons.add(receipt.new Pigeon("2014-03-1233233", "雄", "黄", "灰"));
		receipt.pigeons.add(receipt.new Pigeon("2014-03-1233233", "雄", "黄", "灰"));
		receipt.pigeons.add(receipt.new Pigeon("2014-03-1233233", "雄", "黄", "灰"));
		receipt.pigeons.add(receipt.new Pigeon("2014-03-1233233", "雄", "黄", "灰"));
		receipt.pigeons.add(receipt.new Pigeon("2014-03-1233233", "雄", "黄", "灰"));
		try {
			CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier("COM7");
			// Waits up to 3000 ms for the port, with "receipt printer" as the owner name. Failures
			// here, or in printing, end up in the catch below.
			SerialPort serialPort = (SerialPort) portId.open("receipt printer", 3000);
			// 19200 baud, 8 data bits, 1 stop bit and parity 0, which is the javax.comm value for
			// no parity.
			serialPort.setSerialPortParams(19200, 8, 1, 0);
			printer.printReceipt(serialPort, receipt);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
