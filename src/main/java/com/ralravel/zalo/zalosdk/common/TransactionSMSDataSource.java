/*
 * Reads and writes TransactionSMS rows in the sms table. Each synchronized method opens the
 * database, does one operation and closes the helper. Rows are keyed by appTranxID: adding
 * replaces a row with the same id. Updating changes only status and amount. Deleting removes by id
 * and returns how many rows went.
 */
package com.ralravel.zalo.zalosdk.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class TransactionSMSDataSource {
	private final TransactionHelper helper;

	public TransactionSMSDataSource(Context context) {
		helper = new TransactionHelper(context);
	}

	public synchronized void addTransactionSMS(TransactionSMS t) {
		ContentValues v = new ContentValues();
		v.put("appTranxID", t.appTranxID);
		v.put("zacTranxID", t.zacTranxID);
		// The field from goes to the column src.
		v.put("src", t.from);
		v.put("statusUrl", t.statusUrl);
		v.put("expiredTime", t.expiredTime);
		v.put("status", t.status);
		v.put("amount", t.amount);
		try {
			helper.getWritableDatabase().insertWithOnConflict(TransactionHelper.TABLE_SMS, null, v, SQLiteDatabase.CONFLICT_REPLACE);
		} finally {
			helper.close();
		}
	}

	/**
	 * Touches only status and amount. A TransactionSMS whose appTranxID is not stored updates
	 * nothing and raises no error.
	 */
	public synchronized void updateTransactionSMS(TransactionSMS t) {
		ContentValues v = new ContentValues();
		v.put("status", t.status);
		v.put("amount", t.amount);
		try {
			helper.getWritableDatabase().update(TransactionHelper.TABLE_SMS, v, "appTranxID = ?", new String[] { t.appTranxID });
		} finally {
			helper.close();
		}
	}

	public synchronized int deleteTransaction(String appTranxID) {
		try {
			return helper.getWritableDatabase().delete(TransactionHelper.TABLE_SMS, "appTranxID = ?", new String[] { appTranxID });
		} finally {
			helper.close();
		}
	}

	public synchronized List<TransactionSMS> getListTransaction() {
		List<TransactionSMS> l = new ArrayList<TransactionSMS>();
		// The column order fixes the indexes used below: 0 to 3 go to the constructor, 5 and 6 to
		// status and amount.
		Cursor c = helper.getReadableDatabase().query(TransactionHelper.TABLE_SMS,
				new String[] { "appTranxID", "zacTranxID", "src", "statusUrl", "expiredTime", "status", "amount" },
				null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				TransactionSMS t = new TransactionSMS(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4));
				t.status = c.getInt(5);
				t.amount = c.getLong(6);
				l.add(t);
			}
		} finally {
			c.close();
			helper.close();
		}
		return l;
	}
}
