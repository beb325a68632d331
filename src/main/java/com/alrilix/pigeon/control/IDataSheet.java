package com.alrilix.pigeon.control;

import org.eclipse.swt.widgets.Table;

/**
 * 数据表
 */
public interface IDataSheet {
	/**
	 * 获取Table
	 */
	public Table getTable();
}
