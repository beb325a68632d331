/*
 * Deletes every pigeon whose lock is null or empty and keeps locked ones. A DataAccessException
 * from loading or removing stops the loop and is rethrown as an ActionException; pigeons removed
 * before that point stay removed.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.util.List;

public class PurgePigeonsAction implements IAction {
	private IDataService service;

	public PurgePigeonsAction() {
		service = ServiceFactory.getService();
	}

	@Override
	public void perform() throws ActionException {
		try {
			List<Pigeon> pigeons = service.getAllPigeons();
			for (Pigeon pigeon : pigeons) {
				if (pigeon.getLock() == null || "".equals(pigeon.getLock())) {
					service.removePigeon(pigeon);
				}
			}
		}catch (DataAccessException e) {
			e.printStackTrace();
			throw new ActionException(e);
		}
	}

}
