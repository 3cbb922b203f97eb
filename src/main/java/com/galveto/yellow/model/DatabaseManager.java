/*
 * Creates and upgrades the app's local SQLCipher database named YELLOW. onCreate builds twelve
 * tables for businesses, their lookup data, deals, events, special dishes, user logs and
 * collections. onUpgrade either rebuilds the older business-related tables or adds the collection
 * table, depending on the stored version. Most ids, flags and coordinates are stored as text, so
 * readers such as TableCursors and MapClusterView convert them themselves.
 */
package com.galveto.yellow.model;

import android.content.Context;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseManager extends SQLiteOpenHelper {

	/**
	 * The helper compares this with the stored version on open; raising it triggers onUpgrade with
	 * the old number.
	 */
	private static final int VERSION = 5;

	public DatabaseManager(Context context) {
		// A null factory means the default cursor factory is used.
		super(context, "YELLOW", null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Every table's _id is a primary key, so no two rows in a table can share one.
		db.execSQL("create table BUSINESS_AMENITIES("
				+ "_id integer primary key, "
				+ "name text, "
				+ "descriptions text" + "); ");

		db.execSQL("create table BUSINESS_CUISINES("
				+ "_id integer primary key, "
				+ "name text, "
				+ "descriptions text" + "); ");

		db.execSQL("create table BUSINESS_TYPE("
				+ "_id integer primary key, "
				+ "parent_id integer, "
				+ "name text, "
				+ "descriptions text, "
				+ "count text, "
				+ "image text" + "); ");

		db.execSQL("create table BUSINESS_OPERATING_HOURS("
				+ "_id integer primary key, "
				+ "business_id text, "
				+ "days text, "
				+ "opening_time text, "
				+ "closing_time text, "
				+ "oph_set text" + "); ");

		db.execSQL("create table BUSINESS_MENU("
				+ "_id integer primary key, "
				+ "business_id text, "
				+ "name text, "
				+ "image_path text" + "); ");

		// This column order defines the indices TableCursors.toBusinessDTO reads, from 0 for _id
		// to 29 for max_price. Inserting or moving a column shifts them all.
		db.execSQL("create table BUSINESS("
				+ "_id integer primary key, "
				+ "parent_id integer, "
				+ "yellow_id integer, "
				+ "category_id integer, "
				+ "type_id integer, "
				+ "name text, "
				+ "descriptions text, "
				+ "keywords text, "
				+ "amenities text, "
				+ "logo text, "
				+ "contactPerson text, "
				+ "phone text, "
				+ "email text, "
				+ "website text, "
				+ "address1 text, "
				+ "address2 text, "
				+ "milestone text, "
				+ "lat text, "
				+ "lon text, "
				+ "facebook_url text, "
				+ "twitter_url text, "
				+ "operating_hours text, "
				+ "active text, "
				+ "is_subscriber text, "
				+ "images text, "
				+ "isFeatured text, "
				+ "isRecommended text, "
				+ "cuisines text, "
				+ "min_price text, "
				+ "max_price text" + "); ");

		// Same positional contract with TableCursors.toDealDTO, from 0 for _id to 18 for
		// isRecommended.
		db.execSQL("create table DEALS("
				+ "_id integer primary key, "
				+ "business_id integer, "
				+ "business_category_id integer, "
				+ "business_type_id integer, "
				+ "name text, "
				+ "descriptions text, "
				+ "features text, "
				+ "voucher text, "
				+ "website text, "
				+ "facebook text, "
				+ "cover_image text, "
				+ "contact_person text, "
				+ "phone_number text, "
				+ "valid_from text, "
				+ "valid_to text, "
				+ "offer_time text, "
				+ "is_valid text, "
				+ "isFeatured text, "
				+ "isRecommended text" + "); ");

		// toEventDTO reads these 23 columns by position, from 0 for _id to 22 for isRecommended.
		db.execSQL("create table EVENTS("
				+ "_id integer primary key, "
				+ "business_id integer, "
				+ "business_category_id integer, "
				+ "business_type_id integer, "
				+ "name text, "
				+ "descriptions text, "
				+ "address text, "
				+ "features text, "
				+ "voucher text, "
				+ "keywords text, "
				+ "latitude text, "
				+ "longitude text, "
				+ "website text, "
				+ "facebook text, "
				+ "cover_image text, "
				+ "contact_person text, "
				+ "phone_number text, "
				+ "valid_from text, "
				+ "valid_to text, "
				+ "event_time text, "
				+ "is_valid text, "
				+ "isFeatured text, "
				+ "isRecommended text" + "); ");

		db.execSQL("create table SPECIAL_DISH("
				+ "_id integer primary key, "
				+ "business_id integer, "
				+ "name text, "
				+ "description text, "
				+ "price text, "
				+ "created text, "
				+ "updated text, "
				+ "isPublised text, "
				+ "image text" + "); ");
		
		// AUTOINCREMENT keeps ids from being reused after rows are deleted, unlike the integer
		// keys of the other tables.
		db.execSQL("create table USER_LOG("
				+ "_id integer primary key autoincrement, "
				+ "user_id integer, "
				+ "business_id integer, "
				+ "category text, "
				+ "timestamp text, "
				+ "lat text, "
				+ "lng text, "
				+ "event_type text, "
				+ "event_action text, "
				+ "event_label text, "
				+ "uploaded text, "
				+ "message text" + "); ");
		
		// A text primary key is not a rowid alias, so the database generates no value for it.
		db.execSQL("create table BATCH_USER_LOG("
				+ "_id text primary key, "
				+ "user_log_json text, "
				+ "flag text" + "); ");
		
		// Must stay identical to the definition in onUpgrade, so fresh and upgraded installs end
		// up with the same table.
		db.execSQL("create table YELLOW_COLLECTION("
				+ "_id integer primary key, "
				+ "name text, "
				+ "image_url text, "
				+ "businesses text, "
				+ "count text" + "); ");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(DatabaseManager.class.getName(), "Upgrading database from version " + oldVersion
				+ " to " + newVersion + ", which will destroy all old data");
		// Example: a database at version 3 drops the eight older tables and then runs the full
		// onCreate. A database at version 4 keeps its data and only gains YELLOW_COLLECTION. An
		// oldVersion of 5 or more matches neither branch.
		if (oldVersion < 4) {
			db.execSQL("DROP TABLE IF EXISTS BUSINESS_AMENITIES");
			db.execSQL("DROP TABLE IF EXISTS BUSINESS_CUISINES");
			db.execSQL("DROP TABLE IF EXISTS BUSINESS_TYPE");
			db.execSQL("DROP TABLE IF EXISTS BUSINESS_OPERATING_HOURS");
			db.execSQL("DROP TABLE IF EXISTS BUSINESS_MENU");
			db.execSQL("DROP TABLE IF EXISTS BUSINESS");
			db.execSQL("DROP TABLE IF EXISTS DEALS");
			db.execSQL("DROP TABLE IF EXISTS EVENTS");
			onCreate(db);
		} else if(oldVersion == 4){
			db.execSQL("create table YELLOW_COLLECTION("
					+ "_id integer primary key, "
					+ "name text, "
					+ "image_url text, "
					+ "businesses text, "
					+ "count text" + "); ");
		}
	}

}
