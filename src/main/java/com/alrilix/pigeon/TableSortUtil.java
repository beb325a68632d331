package com.alrilix.pigeon;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Sorts a table's rows when a column header is clicked: by the column's text, numerically when
 * both texts are numbers, ascending first and reversed on each further click of the same column.
 * The rows are rewritten in the new order with their texts, images, data, check state, colours,
 * font and selection. A virtual table shows its own order again after its next refresh.
 */
public class TableSortUtil {

	public static void addSorter(final Table table, final TableColumn column) {
		column.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				sort(table, column);
			}
		});
	}

	private static void sort(Table table, TableColumn column) {
		final int index = table.indexOf(column);
		// A second click on the sorted column reverses it. Another column, or a click after a
		// descending sort, starts ascending.
		int direction = (table.getSortColumn() == column && table.getSortDirection() == SWT.UP) ? SWT.DOWN : SWT.UP;
		// A table without columns still has one text per item, at index 0.
		int columns = Math.max(1, table.getColumnCount());
		TableItem[] items = table.getItems();
		// Rows are copied out before any item is rewritten, because writeTo overwrites the items
		// in place.
		List<Row> rows = new ArrayList<Row>(items.length);
		for (int i = 0; i < items.length; i++) {
			rows.add(new Row(items[i], columns, table.isSelected(i)));
		}
		final Collator collator = Collator.getInstance();
		Comparator<Row> byColumn = new Comparator<Row>() {
			public int compare(Row a, Row b) {
				String x = a.texts[index];
				String y = b.texts[index];
				Double p = parseNumber(x);
				Double q = parseNumber(y);
				if (p != null && q != null) {
					return Double.compare(p.doubleValue(), q.doubleValue());
				}
				// Numbers come before text when ascending and after it when reversed.
				if (p != null || q != null) {
					return p != null ? -1 : 1;
				}
				return collator.compare(x, y);
			}
		};
		Collections.sort(rows, direction == SWT.UP ? byColumn : Collections.reverseOrder(byColumn));

		// Drawing is suspended while every item is rewritten and is turned back on at the end.
		table.setRedraw(false);
		// The selection follows the row content, not the item position.
		table.deselectAll();
		for (int i = 0; i < items.length; i++) {
			rows.get(i).writeTo(items[i], columns);
			if (rows.get(i).selected) {
				table.select(i);
			}
		}
		table.setSortColumn(column);
		table.setSortDirection(direction);
		table.setRedraw(true);
	}

	/**
	 * Accepts anything Double.valueOf parses after trimming, such as "12.5" or "1e3". An empty or
	 * non-numeric text gives null and sorts as text.
	 */
	private static Double parseNumber(String s) {
		try {
			return Double.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The content of one table item. */
	private static class Row {
		final String[] texts;
		final Image[] images;
		final Object data;
		final boolean checked;
		final boolean grayed;
		final Color foreground;
		final Color background;
		final Font font;
		final boolean selected;

		Row(TableItem item, int columns, boolean selected) {
			texts = new String[columns];
			images = new Image[columns];
			for (int c = 0; c < columns; c++) {
				texts[c] = item.getText(c);
				images[c] = item.getImage(c);
			}
			data = item.getData();
			checked = item.getChecked();
			grayed = item.getGrayed();
			foreground = item.getForeground();
			background = item.getBackground();
			font = item.getFont();
			this.selected = selected;
		}

		void writeTo(TableItem item, int columns) {
			for (int c = 0; c < columns; c++) {
				item.setText(c, texts[c]);
				item.setImage(c, images[c]);
			}
			item.setData(data);
			item.setChecked(checked);
			item.setGrayed(grayed);
			item.setForeground(foreground);
			item.setBackground(background);
			item.setFont(font);
		}
	}
}
