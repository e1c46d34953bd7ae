/*
 * Reads and writes TransactionGoogle rows in the google table through its own TransactionHelper.
 * Each method opens the database, does one operation and closes the helper in finally. The methods
 * are synchronized on this instance, so they do not overlap each other. Other TransactionHelper
 * instances for the same file are not covered by that lock.
 */
package com.ralravel.zalo.zalosdk.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class TransactionGoogleDataSource {
	private final TransactionHelper helper;

	public TransactionGoogleDataSource(Context context) {
		helper = new TransactionHelper(context);
	}

	/**
	 * Replaces any row with the same zacTranxID, so saving a transaction twice keeps one row
	 * holding the latest values.
	 */
	public synchronized void addTransaction(TransactionGoogle t) {
		ContentValues v = new ContentValues();
		v.put("zacTranxID", t.getZacTranxID());
		v.put("receipt", t.getReceipt());
		v.put("sig", t.getSig());
		v.put("developerPayload", t.getDeveloperPayload());
		try {
			helper.getWritableDatabase().insertWithOnConflict(TransactionHelper.TABLE_GOOGLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
		} finally {
			helper.close();
		}
	}

	public synchronized int deleteTransaction(String zacTranxID) {
		try {
			// Returns the number of rows deleted: 1 when the id was stored, 0 otherwise.
			return helper.getWritableDatabase().delete(TransactionHelper.TABLE_GOOGLE, "zacTranxID = ?", new String[] { zacTranxID });
		} finally {
			helper.close();
		}
	}

	public synchronized List<TransactionGoogle> getListTransaction() {
		List<TransactionGoogle> l = new ArrayList<TransactionGoogle>();
		// Columns are asked for in the order the TransactionGoogle constructor takes them, so
		// index 0 to 3 map straight onto its arguments.
		Cursor c = helper.getReadableDatabase().query(TransactionHelper.TABLE_GOOGLE,
				new String[] { "receipt", "sig", "zacTranxID", "developerPayload" }, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				l.add(new TransactionGoogle(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
			}
		} finally {
			// The cursor is closed before its database, and both are closed even if reading a row
			// fails.
			c.close();
			helper.close();
		}
		return l;
	}
}
