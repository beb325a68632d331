/*
 * Supplies the cells of the five-column pigeon table printed on each page of CollectionList. It is
 * built with one page's slice of pigeons and the page index. The table calls getContentAt for each
 * cell, and row 0 returns the header labels. Data rows read the pigeon at row - 1 and format one
 * attribute per column. getRowCount pads every page to at least ten data rows, and padding rows
 * past the slice come back as a single space.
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

class PigeonCollectionTableModel implements KTableModel {

	/**
	 * Filled once when the class loads, so message lookups happen then and not per cell.
	 */
	private static final String[] header = { Messages.getString("PigeonCollectionTableModel.col.seq"),
			Messages.getString("PigeonCollectionTableModel.col.ring_no"),
			Messages.getString("PigeonCollectionTableModel.col.gender"),
			Messages.getString("PigeonCollectionTableModel.col.color"),
			Messages.getString("PigeonCollectionTableModel.col.iris") };
	/**
	 * One width per header column, indexed by column number; getColumnWidth does no bounds check.
	 */
	private static final int[] COL_WIDTHS = { 40, 120, 30, 50, 30 };
	/**
	 * Used for both the minimum row count and the page offset of sequence numbers.
	 */
	private static final int ITEMS_PER_PAGE = 10;

	private List<RacingPigeon> pigeons;
	/**
	 * Overwritten on every data-cell call and only meaningful within that call.
	 */
	private RacingPigeon p;
	private int pageNo;

	public PigeonCollectionTableModel(List<RacingPigeon> pigeons, int pageNo) {
		this.pigeons = pigeons;
		this.pageNo = pageNo;
	}

	@Override
	public Object getContentAt(int col, int row) {
		String cell = "";

		// With one header row, row 0 is the only fixed row and returns the header label directly.
		if (row < getFixedHeaderRowCount()) {
			if (row == 0) {
				return header[col];
			}
		} else {
			try {
				p = pigeons.get(row - getFixedHeaderRowCount());
				switch (col) {
				case 0:
					// Sequence numbers continue across pages: pageNo 1, row 5 gives 5 - 1 + 1 + 1
					// * 10 = 15.
					cell = (row - getFixedHeaderRowCount() + 1 + pageNo * ITEMS_PER_PAGE) + "";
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
		// A page with 3 pigeons still reports max(10, 3) + 1 = 11 rows, so the table keeps a fixed
		// height.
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
