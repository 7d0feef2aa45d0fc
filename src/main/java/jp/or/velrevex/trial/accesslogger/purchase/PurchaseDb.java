/*
 * Stores purchased item names in the purchased table of purchase.db, each with the millisecond
 * time of saving and an encrypted copy of the name. A purchase counts only when decrypting that
 * copy, with a key derived from the stored time, gives back the stored name, so a row whose
 * columns no longer agree is not counted. The singleton and the context used for keys are static
 * and set by getInstance, so getInstance must run before isPurchased, savePurchase or
 * removePurchase.
 */
package jp.or.velrevex.trial.accesslogger.purchase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import jp.or.velrevex.trial.accesslogger.utils.TextCodec;

/**
 * 課金データを保持する SQLiteOpenHelper サブクラス。<br />
 */
public final class PurchaseDb extends SQLiteOpenHelper {
	/**
	 * SQL
	 */
	private static final String CREATE_TBL = "CREATE TABLE purchased (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "item TEXT, "
			+ "date TEXT, "
			+ "data TEXT);";
	
	/**
	 * 取得カラム
	 */
	private static final String[] COLUMNS = {"_id", "item", "date", "data"};

	/**
	 * Shared by every caller. The data methods fall back to its writable database when handed a
	 * closed one.
	 */
	private static PurchaseDb instance;
	/**
	 * Replaced on each getInstance call, so key derivation uses the context passed most recently.
	 */
	private static Context appContext;

	/**
	 * コンストラクタ
	 * @param context
	 */
	private PurchaseDb(Context context) {
		// Version 1 of purchase.db. SQLiteOpenHelper runs onCreate when the file does not exist
		// yet.
		super(context, "purchase.db", null, 1);
	}
	
	/**
	 * SQLite DBヘルパーインスタンスを取得する。
	 * @param context アプリケーションコンテキスト
	 * @return PurchaseDb インスタンス
	 */
	public static synchronized PurchaseDb getInstance(Context context) {
	  appContext = context;
	  
    if (instance == null) {
      instance = new PurchaseDb(context);
    }
		
		return instance;
	}

	/**
	 * データを暗号化する。
	 * @param context  アプリケーションコンテキスト
	 * @param item     アイテム
	 * @param offset   暗号鍵に利用するデータ
	 * @return 暗号化されたデータ
	 */
	private static String encrypt(Context context, String item, long offset) {
	  String encryptedData = null;

	  try {
      // offset is the save time, so each row gets its own key, and it has to equal the date value
      // stored beside the data.
      final SecretKey key = AesCrypto.deriveKey(context, offset);
	    final byte[] value = item.getBytes();
      final byte[] cryptValue = AesCrypto.encrypt(value, key);
      encryptedData = TextCodec.encode(cryptValue);  
    } catch (NoSuchAlgorithmException e) {
    } catch (InvalidKeySpecException e) {
    } catch (InvalidKeyException e) {
    } catch (InvalidAlgorithmParameterException e) { 
    } catch (IllegalBlockSizeException e) {
    } catch (BadPaddingException e) {
    } catch (NoSuchPaddingException e) {
    }

    // Null when any of the caught exceptions was thrown, and that null is then stored as the row's
    // data.
    return encryptedData;
  }

	/**
	 * 購入チェックを行う。
	 * @param db   SQLiteOpenHelper インスタンス
	 * @param item アイテム
	 * @return 購入済の場合 true / それ以外の場合 false
	 */
	public static boolean isPurchased(SQLiteDatabase db, String item) {
	  if (!db.isOpen()) {
	    db = instance.getWritableDatabase();
	  }
	  
		// Only the first matching row is examined.
		final Cursor c = db.query("purchased", COLUMNS, "item = ?", new String[] { item }, null, null, null);
		
		if (c.moveToFirst() == true) {
			final int dateIndex = c.getColumnIndex("date");
			final int itemIndex = c.getColumnIndex("item");
			final int dataIndex = c.getColumnIndex("data");
			// date is declared TEXT, so SQLite keeps the number as text and getLong parses it back
			// to the same value that built the key.
			final long date = c.getLong(dateIndex);
			final String purchasedItem = c.getString(itemIndex);
			final String purchasedData = c.getString(dataIndex);
			
			try {
        final String ret = AesCrypto.decrypt(appContext, date, purchasedData);

				c.close();
        
        // The decrypted text must equal the item column, so data copied under another item name
        // does not count.
        if (ret == null || !ret.equals(purchasedItem)) {
					return false;
				} else {
				  return true;
				}				
      } catch (NoSuchAlgorithmException e) {
      } catch (InvalidKeySpecException e) {
      }
		}
		
		// Reached when no row matches or the key cannot be built. Both cases count as not
		// purchased.
		c.close();
    return false;
  }

	/**
	 * 購入済アイテムを保存する。
	 * @param db   SQLiteOpenHelper インスタンス
	 * @param item アイテム
	 */
  public synchronized void savePurchase(SQLiteDatabase db, String item) {
    if (db.isOpen()) {
      db = instance.getWritableDatabase();
    }
    
    // The save time is both the key input and the stored date, so isPurchased can rebuild the same
    // key.
    final long date = System.currentTimeMillis();
    final String data = encrypt(appContext, item, date);
    final ContentValues values = new ContentValues();
    values.put("item", item);
    values.put("date", date);
    values.put("data", data);
    // The lookup by item chooses between replace and insert. Both run in one transaction, which is
    // committed only if setTransactionSuccessful is reached before endTransaction.
    final Cursor cur = db.rawQuery("SELECT _id FROM purchased WHERE item = ?;", new String[] {item});
    db.beginTransaction();

    try {
      if(cur.moveToFirst()) {
        db.replace("purchased", null, values);
      } else {
        db.insert("purchased", null, values);
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    cur.close();
  }

	/**
	 * 購入済アイテムを削除する。
	 * @param db SQLiteOpenHelperインスタンス
	 * @param item アイテム
	 */
  public synchronized void removePurchase(SQLiteDatabase db, String item) {
    if (!db.isOpen()) {
      db = instance.getWritableDatabase();
    }
    final Cursor c = db.query("purchased", COLUMNS, "item= ?", new String[] { item }, null, null, null);

    if (c.moveToFirst() == true) {
      // Deletes every row with this item, not only the first. With no match, no delete runs.
      db.delete("purchased", "item= ?",  new String[] { item });
    }

    c.close();
  }
  
	/*
	 * (非 Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TBL);
	}

	/*
	 * (非 Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion != 1) {
			db.delete("purchased", null, null);
			db.execSQL(CREATE_TBL);
		}
	}
}
