package pelvono.portal;

import java.util.Hashtable;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import pelvono.sm.SystemMessage;

/**
 * Blocks a sender until the reply with the same sync id arrives, using one SynchronousQueue per
 * id.
 */
public class SmSyncDelay {

	private Hashtable<String, SynchronousQueue<SystemMessage>>  syncTable = new Hashtable<String, SynchronousQueue<SystemMessage>>();
	private PelvonoAppPortal _portal;

	public SmSyncDelay(PelvonoAppPortal portal) {
		_portal = portal;
	}

	/** method to support blocking a thread until get 
	 * Sync SM response
	 * 
	 *  The hope is to treat the _sync as an object on a 
	 *  dispatch-pickup queue so that the signaler can prep
	 *  the payload for the waiter...
	 * 
	 * @param sm
	 * @param cName
	 */
	public SystemMessage sendSync(SystemMessage sm, String cName) {
		SynchronousQueue<SystemMessage> sem = new SynchronousQueue<SystemMessage>();
		if (syncTable.containsKey(cName)) {
			System.out.println("duplicate sync");
		}
		// Registered before sending so a fast reply finds the queue. A duplicate id replaces the
		// earlier waiter, which then times out.
		syncTable.put(cName, sem);
		SystemMessage rtn = null;
		_portal.sendSmToCell(sm);
		try {
			// On timeout the request itself comes back with its error set. An interrupt returns
			// null.
			rtn = sem.poll(sm.getTimeOutSecs(), TimeUnit.SECONDS);
			if (rtn != null) {
				return (rtn);
			} else {
				_portal.logError(" timeout waiting for " + sm.getPrintTopic());
				syncTable.remove(cName);
				sm.setError("sync timeout");
				return sm;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			syncTable.remove(cName);
		}
		return null;
	}


	public boolean signal(SystemMessage sm, String syncId) {

		// validate that the payload makes this a Sync Response, discard the Id
		String cName = syncId;
		if (cName.startsWith("!")) { 
			SynchronousQueue<SystemMessage> sem = syncTable.get(cName);
			if (sem != null) {
				// Removed before the handoff so a second reply with the same id is logged as late.
				syncTable.remove(cName);
				try {
					// The handoff succeeds only while the sender is still polling.
					if (!sem.offer(sm, sm.getTimeOutSecs(), TimeUnit.SECONDS)) {
						_portal.logError("late sync response " + cName + " portal " + _portal.getNodeName());
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				// True for any "!" id, even unmatched, so the reply is never treated as unhandled.
				return true;
			} else {
				_portal.logError("late sync response " + cName + " portal " + _portal.getNodeName());
				return true;
			}
		}
		// not really a _sync message, return false so this falls to unhandled route
		return false;
	}
}
