/*
 * Writes an Excel member list to the file set by setFileName. It passes the members from
 * getAllMembers(true) and only those pigeons whose owner can still be looked up; pigeons without
 * an owner are dropped before the builder sees them.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.excel.MemberListBuilder;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

public class ExportMembersExcelAction implements IAction {
	private IDataService service = ServiceFactory.getService();
	private String fileName;
	/* (non-Javadoc)
	 * @see com.alrilix.pigeon.action.IAction#perform()
	 */
	@Override
	public void perform() throws ActionException {
		List<Member> members = service.getAllMembers(true);
		List<Pigeon> pigeons = service.getAllPigeons();
		// This runs before building, so the sheet never gets a pigeon whose member lookup returns
		// null.
		removeOrhpens(pigeons);
		try {
			MemberListBuilder builder = new MemberListBuilder(fileName);
			builder.setData(members, pigeons);
			builder.build();
		} catch (Exception e) {
			e.printStackTrace();
			throw new ActionException(e);
		}

	}

	/**
	 * Removes the pigeons whose owner no longer exists.
	 */
	private void removeOrhpens(List<Pigeon> pigeons) {
		List<Pigeon> orphens = new ArrayList<Pigeon>();
		for (Pigeon p: pigeons) {
			// Each pigeon costs one service lookup, and a null result marks it as an orphan.
			Member m = service.getMember(p.getMemberId());
			if (m == null) {
				orphens.add(p);
			}
		}
		// Orphans are collected first and removed afterwards, because removing from the list
		// inside its own for-each loop would throw ConcurrentModificationException.
		pigeons.removeAll(orphens);
	}

	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

}
