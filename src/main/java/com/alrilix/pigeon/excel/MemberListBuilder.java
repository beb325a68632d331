/*
 * Creates a new workbook with a members sheet and a pigeons sheet. The pigeons are sorted by their
 * owner's member number, then by ring number. The constructor binds the workbook to the output
 * file, setData stores both lists, and build fills the sheets, then writes and closes the
 * workbook. The workbook field is static, so a later instance replaces it. Each sheet has a header
 * row 0 with a double bottom border, data from row 1, and a footer row with the club name in
 * column 0 under a thick top border.
 */
package com.alrilix.pigeon.excel;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jxl.Workbook;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class MemberListBuilder {

	static WritableWorkbook workbook;
	List<Member> members;

	/**
	 * Labels in column order; the 11 entries pair by index with the 11 widths in colWidthMember.
	 */
	private String[] memberTableHeader = {
		Messages.getString("MemberListBuilder.header.seq"),
		Messages.getString("MemberListBuilder.header.no"),
		Messages.getString("MemberListBuilder.header.name"),
		Messages.getString("MemberListBuilder.header.phone"),
		Messages.getString("MemberListBuilder.header.cell_phone"),
		Messages.getString("MemberListBuilder.header.longitude"),
		Messages.getString("MemberListBuilder.header.latitude"),
		Messages.getString("MemberListBuilder.header.email"),
		Messages.getString("MemberListBuilder.header.address"),
		Messages.getString("MemberListBuilder.header.loft_name"),
		Messages.getString("MemberListBuilder.header.loft_address")
	};
	/**
	 * Widths in characters as passed to setColumnView; footer cells are written for each entry
	 * here.
	 */
	private int[] colWidthMember = { 8, 10, 30, 20, 15, 20, 20, 20, 50, 20, 50 };

	private String[] pigeonTableHeader = {
		Messages.getString("MemberListBuilder.header.seq"),
		Messages.getString("MemberListBuilder.header.ring_no"),
		Messages.getString("MemberListBuilder.header.race_ring_no"),
		Messages.getString("MemberListBuilder.header.gender"),
		Messages.getString("MemberListBuilder.header.color"),
		Messages.getString("MemberListBuilder.header.iris"),
		Messages.getString("MemberListBuilder.header.no"),
		Messages.getString("MemberListBuilder.header.name"),
	};
	/**
	 * Eight widths, one per entry of pigeonTableHeader, also used to count the footer cells.
	 */
	private int[] colWidthPigeon = { 8, 20, 20, 10, 15, 10, 10, 40 };
	private List<Pigeon> pigeons;

	public MemberListBuilder(String OutFileName) throws IOException, BiffException {
		workbook = Workbook.createWorkbook(new File(OutFileName));
	}

	// 传参数入口
	public void setData(List<Member> members, List<Pigeon> pigeons) {
		this.members = members;
		this.pigeons = pigeons;
	}

	// 构建报表
	public void build() {
		WritableSheet memberSheet = workbook.createSheet(Messages.getString("MemberListBuilder.text.Members"), 0);
		WritableSheet pigeonSheet = workbook.createSheet(Messages.getString("MemberListBuilder.text.Pigeons"), 1);

		try {
			int len = members.size();
			
			WritableCellFormat headerRowStyle = new WritableCellFormat();
			headerRowStyle.setBorder(Border.BOTTOM, BorderLineStyle.DOUBLE);
			WritableCellFormat bottomLine = new WritableCellFormat();
			bottomLine.setBorder(Border.TOP, BorderLineStyle.THICK);

			for (int i = 0; i < memberTableHeader.length; i++) {
				Label label = new Label(i, 0, memberTableHeader[i], headerRowStyle);
				memberSheet.addCell(label);
			}
			// Ends equal to the member count, so the footer lands right after the last row: 5
			// members on rows 1 to 5 put it on row 6.
			int index = 0;
			for (int i = 0; i < len; i++) {
				Member m = members.get(i);

				Label label = new Label(0, i + 1, (i + 1) + "");
				memberSheet.addCell(label);
				label = new Label(1, i + 1, m.getNumber());
				memberSheet.addCell(label);
				label = new Label(2, i + 1, m.getName());
				memberSheet.addCell(label);
				label = new Label(3, i + 1, m.getRegisterPhone());
				memberSheet.addCell(label);
				label = new Label(4, i + 1, m.getMobilePhone());
				memberSheet.addCell(label);
				label = new Label(5, i + 1, Util.getLongitudeText(m.getLongitude()));
				memberSheet.addCell(label);
				label = new Label(6, i + 1, Util.getLatitudeText(m.getLatitude()));
				memberSheet.addCell(label);
				label = new Label(7, i + 1, m.getEmail());
				memberSheet.addCell(label);
				label = new Label(8, i + 1, m.getAddress());
				memberSheet.addCell(label);
				label = new Label(9, i + 1, m.getLoftName());
				memberSheet.addCell(label);
				label = new Label(10, i + 1, m.getLoftAddress());
				memberSheet.addCell(label);

				index++;
			}
			for (int i = 0; i < colWidthMember.length; i++) {
				Label label = new Label(i, index+1, i==0? Context.getClubName():"", bottomLine);
				memberSheet.addCell(label);
				memberSheet.setColumnView(i, colWidthMember[i]);
			}
			
			for (int i = 0; i < pigeonTableHeader.length; i++) {
				Label label = new Label(i, 0, pigeonTableHeader[i], headerRowStyle);
				pigeonSheet.addCell(label);
			}
			try {
				// Each comparison fetches both owners from the service and compares their numbers
				// as longs, so "9" sorts before "10"; equal numbers fall back to ring number
				// string order. If an owner number does not parse, the exception is printed and
				// the sheet is written in whatever order the list then holds.
				Collections.sort(pigeons, new Comparator<Pigeon>() {
					Member m1;
					Member m2;
					@Override
					public int compare(Pigeon o1, Pigeon o2) {
						m1 = (Member) ServiceFactory.getService().getMember(o1.getMemberId());
						m2 = (Member) ServiceFactory.getService().getMember(o2.getMemberId());
						if(Long.valueOf(m1.getNumber()) >Long.valueOf(m2.getNumber())){
							return 1;
						}else if(Long.valueOf(m1.getNumber())<Long.valueOf(m2.getNumber())){
							return -1;
						}else{
							return (o1.getRingNumber().compareTo(o2.getRingNumber()));
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			} 
			
			
			// Row counter; after the loop the footer goes on row i + 1.
			int i = 0;
			Member m;
			for (Pigeon p : pigeons) {
				Label label = new Label(0, i + 1, (i + 1) + "");
				pigeonSheet.addCell(label);
				label = new Label(1, i + 1, Util.formatRingNo(p.getRingNumber()));
				pigeonSheet.addCell(label);
				// A null or empty race ring number leaves an empty cell instead of calling
				// toUpperCase.
				if(p.getRaceRingNumber() != null && !"".equals(p.getRaceRingNumber())) {
					label = new Label(2, i + 1, p.getRaceRingNumber().toUpperCase());
				}else {
					label = new Label(2, i + 1, "");
				}
				pigeonSheet.addCell(label);
				label = new Label(3, i + 1, p.getGender().toString());
				pigeonSheet.addCell(label);
				label = new Label(4, i + 1, p.getColor().toString());
				pigeonSheet.addCell(label);
				label = new Label(5, i + 1, p.getIris().toString());
				pigeonSheet.addCell(label);
				
				// If no member is found, columns 6 and 7 stay blank for this pigeon.
				m = (Member) ServiceFactory.getService().getMember(p.getMemberId());
				if(m != null) {
					label = new Label(6, i + 1, m.getNumber());
					pigeonSheet.addCell(label);
					label = new Label(7, i + 1, m.getName());
					pigeonSheet.addCell(label);
				}
				i++;
			}
			for (int j = 0; j < colWidthPigeon.length; j++) {
				Label label = new Label(j, i+1, j==0? Context.getClubName():"", bottomLine);
				pigeonSheet.addCell(label);
				pigeonSheet.setColumnView(j, colWidthPigeon[j]);
			}
			
		} catch (Exception e) {
			// An exception in any row skips the remaining rows and footer, but the workbook below
			// is still written.
			e.printStackTrace();
		}

		try {
			// write must come before close; close releases the output file.
			workbook.write();
			workbook.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
