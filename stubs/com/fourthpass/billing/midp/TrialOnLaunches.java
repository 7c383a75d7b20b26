package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Stand-in for the billing library's launch-count trial. Every check counts one launch in a record
 * store and the trial expires once its allowance is used up. Nothing is ever paid here, so nothing
 * lifts the check.
 */
public class TrialOnLaunches {

	/** Launches allowed before the trial expires. */
	static final int ALLOWANCE = 10;

	static final String STORE = "trialLaunches";

	static boolean checkedExpiration = false;

	/**
	 * Counts this launch. Returns true when the allowance was already used up, and also when the
	 * count cannot be kept.
	 */
	public static boolean expirationOnLaunches(MIDlet midlet) {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			int launches = 0;
			if (store.getNumRecords() > 0) {
				launches = store.getRecord(1)[0];
			}
			boolean expired = launches >= ALLOWANCE;
			if (!expired) {
				byte[] count = { (byte) (launches + 1) };
				if (store.getNumRecords() > 0) {
					store.setRecord(1, count, 0, 1);
				} else {
					store.addRecord(count, 0, 1);
				}
			}
			store.closeRecordStore();
			return expired;
		} catch (Exception e) {
			return true;
		}
	}

	/** Records that this run's check is done. */
	public static void setIsCheckedExpiration() {
		checkedExpiration = true;
	}
}
