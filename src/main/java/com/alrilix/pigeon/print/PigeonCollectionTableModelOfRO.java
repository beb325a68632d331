/*
 * Supplies the cells of the seven-column pigeon table printed by CollectionListOfRO, one instance
 * per page slice. getContentAt returns header labels for row 0. For data rows it reads the pigeon
 * at row - 1 and formats ring number, gender, colour, iris, chip ring and assembly time by column.
 * getRowCount pads each page to at least thirty data rows, and rows beyond the slice render as a
 * single space. The model is read-only: its setters do nothing.
 */
package com.alrilix.pigeon.print;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.util.CodecHelper;
import com.alrilix.pigeon.util.Util;

import de.eldarel.ktools.kprint.boxes.KTableModel;

import java.util.List;

import org.eclipse.swt.graphics.Point;

class PigeonCollectionTableModelOfRO implements KTableModel {

	/**
	 * Evaluated once at class load; the order here fixes the column numbers used in getContentAt
	 * and COL_WIDTHS.
	 */
	private static final String[] header = { Messages.getString("PigeonCollectionTableModel.col.seq"),
			Messages.getString("PigeonCollectionTableModel.col.ring_no"),
			Messages.getString("PigeonCollectionTableModel.col.gender"),
			Messages.getString("PigeonCollectionTableModel.col.color"),
			Messages.getString("PigeonCollectionTableModel.col.iris"),
			Messages.getString("PigeonCollectionTableModel.col.chip_ring"),
			Messages.getString("PigeonCollectionTableModel.col.collect_time") };
	/**
	 * Seven widths, one per header column, with the two added columns at indices 5 and 6.
	 */
	private static final int[] COL_WIDTHS = { 40, 120, 30, 50, 30, 120, 150 };
	/**
	 * Matches the page size in CollectionListOfRO, so both the row padding and the sequence offset
	 * use 30.
	 */
	private static final int ITEMS_PER_PAGE = 30;

	private List<RacingPigeon> pigeons;
	/**
	 * Reassigned on each data-cell call; holds no value between calls.
	 */
	private RacingPigeon p;
	private int pageNo;

	public PigeonCollectionTableModelOfRO(List<RacingPigeon> pigeons, int pageNo) {
		this.pigeons = pigeons;
		this.pageNo = pageNo;
	}

	@Override
	public Object getContentAt(int col, int row) {
		String cell = "";

		if (row < getFixedHeaderRowCount()) {
			if (row == 0) {
				// Row 0 is the only header row, since getFixedHeaderRowCount returns 1.
				return header[col];
			}
		} else {
			try {
				p = pigeons.get(row - getFixedHeaderRowCount());
				switch (col) {
				case 0:
					// Numbering runs on across pages: pageNo 2, row 1 gives 1 - 1 + 1 + 2 * 30 =
					// 61.
					cell = row - getFixedHeaderRowCount() + 1 + pageNo * ITEMS_PER_PAGE + "";
					break;
				case 1:
					cell = Util.formatRingNo(p.getRingNumber());
					// in RO, mark pigeons whose second race item code is 2
					if ("RO".equals(Context.getClientCountry())) {
						int[] items = CodecHelper.decodeRaceItems(p.getRaceItems());
						if (items.length > 1 && items[1] == 2) {
							cell += "*";
						}
					}
					break;
				case 2:
					cell = p.getGender().toString();
					break;
				case 3:
					cell = p.getColor().toString();
					break;
				case 4:
					cell = p.getIris().toString();
					break;
				case 5:
					// A pigeon without a chip ring id gets an empty cell instead of a formatted
					// value.
					cell = p.getRaceRingId() == null ? "" : Util.formatChipRingNo(p.getRaceRingId());
					break;
				case 6:
					// The time is printed as ISO date then time of day, year-month-day
					// hour:minute:second, from the Calendar's Date; a missing time gives an empty
					// cell.
					cell = p.getAssemblyTime() == null ? "" : String.format("%1$tF %1$tT", p.getAssemblyTime().getTime());
					break;
				default:
					cell = " ";
					break;
				}
			} catch (IndexOutOfBoundsException e) {
				cell = " ";
			}
		}

		return cell;
	}

	@Override
	public void setContentAt(int col, int row, Object value) {
	}

	@Override
	public int getRowCount() {
		// For example, 12 pigeons gives max(30, 12) + 1 = 31 rows, so a short final page keeps the
		// full table height.
		return Math.max(ITEMS_PER_PAGE, pigeons.size()) + getFixedRowCount();
	}

	public int getFixedRowCount() {
		return getFixedHeaderRowCount();
	}

	@Override
	public int getColumnCount() {
		return header.length;
	}

	public int getFixedColumnCount() {
		return getFixedHeaderColumnCount();
	}

	@Override
	public int getColumnWidth(int col) {
		return COL_WIDTHS[col];
	}

	@Override
	public boolean isColumnResizable(int col) {
		return false;
	}

	@Override
	public void setColumnWidth(int col, int value) {
	}

	public int getRowHeight() {
		// default row height
		return 20;
	}

	public int getFirstRowHeight() {
		return 25;
	}

	public boolean isRowResizable() {
		// rows are not resizable
		return false;
	}

	@Override
	public int getRowHeightMinimum() {
		// even if rows are not resizable, they need to have
		// a minimum height:
		return 20;
	}

	public void setRowHeight(int value) {
		// rows are not resizable
	}

	@Override
	public String getTooltipAt(int col, int row) {
		return null;
	}

	@Override
	public Point belongsToCell(int col, int row) {
		return null;
	}

	@Override
	public int getFixedHeaderRowCount() {
		return 1;
	}

	@Override
	public int getFixedSelectableRowCount() {
		return 0;
	}

	@Override
	public int getFixedHeaderColumnCount() {
		return 0;
	}

	@Override
	public int getFixedSelectableColumnCount() {
		return 0;
	}

	@Override
	public int getRowHeight(int row) {
		return 0;
	}

	@Override
	public boolean isRowResizable(int row) {
		return false;
	}

	@Override
	public void setRowHeight(int row, int value) {
	}

}
