/*
 * Adds, lists and removes T05Bean records in tb_t05bean, mapping the bean's terminal, type,
 * voucher and sn to same-named text columns. One lazily created adapter holds a database handle
 * from the shared DBHelper. Each public method first calls open, which gets a fresh handle if the
 * held one is closed. It then runs its statement and calls close, so the handle is open only
 * during a call.
 */
package com.belvalor.ecode.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belvalor.ecode.bean.T05Bean;

import java.util.ArrayList;

public class T05BeanDBAdapter {
	
	
		private static T05BeanDBAdapter instance;
		
		/**
		 * Reassigned by open whenever the held handle has been closed.
		 */
		private SQLiteDatabase mDb;
		
		public  static T05BeanDBAdapter getInstance(){
			if(instance==null)
				instance = new T05BeanDBAdapter();
			return instance;
		}
		
	    private T05BeanDBAdapter() {		
	         mDb=DBHelper.getInstance().getWritableDatabase();
	    }

	    public static final String TABLE = "tb_t05bean";
	    public static final String KEY_TERMINAL= "terminal";
	    public static final String KEY_TYPE = "type";
	    public static final String KEY_VOUCHER = "voucher";
	    public static final String KEY_SN = "sn";
	    
	    
	    
		/**
		 * Inserts a T05Bean record.
		 * @param bean
		 * @return
		 */
	    public long add(T05Bean bean) {
	    	open();
	    	long result;
            ContentValues values = new ContentValues();
            values.put(KEY_TERMINAL, bean.getTerminal());
    		values.put(KEY_TYPE, bean.getType());
    		values.put(KEY_VOUCHER, bean.getVoucher());
    		values.put(KEY_SN, bean.getSn());
    		// Row id of the new record, or -1 on failure; close runs after either outcome.
    		result = mDb.insert(TABLE, null, values);
    		
    		close();
    		return result;
        }

		/**
		 * Reads all T05Bean records.
		 * @return
		 */
		public ArrayList<T05Bean> fetch() {
			
			open();
			ArrayList<T05Bean> beans=new ArrayList<T05Bean>();
			Cursor cur = null;
			try{
				// Rows come back in table order; _id is not copied into the beans.
				cur = mDb.query(TABLE, null, null, null, null, null, null);
				if(cur!=null && cur.getCount()>0){
					cur.moveToFirst();
					for(int i=0;i<cur.getCount();i++){
						T05Bean t05Bean= new T05Bean();
						t05Bean.setTerminal(cur.getString(cur.getColumnIndex(KEY_TERMINAL)));
						t05Bean.setType(cur.getString(cur.getColumnIndex(KEY_TYPE)));
						t05Bean.setVoucher(cur.getString(cur.getColumnIndex(KEY_VOUCHER)));
						t05Bean.setSn(cur.getString(cur.getColumnIndex(KEY_SN)));
						beans.add(t05Bean);						
						cur.moveToNext();
					}
				}
			}catch (Exception e) {
			}finally{
				// cur is null if query threw, so the close is wrapped to ignore that case too.
				try{cur.close();}catch (Exception e) {}
			}
			close();
			return beans;
		}
		
		public void delete(T05Bean bean){
			open();
			// A row is removed only if terminal, voucher and sn all match; type is not compared. A
			// null value is bound as the text "null".
			mDb.delete(TABLE, KEY_TERMINAL+"= ? and "+KEY_VOUCHER+"=? and " + KEY_SN+"=?",
					new String[]{String.valueOf(bean.getTerminal()), String.valueOf(bean.getVoucher()), String.valueOf(bean.getSn())});
			close();
		}
		
    	private void open() {
    		if(mDb==null || !mDb.isOpen()){
    			mDb=DBHelper.getInstance().getWritableDatabase();
    		}
	     }
		
	     /**
	      * Errors on close are ignored so that a failed close never replaces the caller's result.
	      */
	     private void close() {
	    	 try{
	         if (mDb.isOpen()) 
	             mDb.close();
	    	 }catch (Exception e) {
			}
	     }
		
}
