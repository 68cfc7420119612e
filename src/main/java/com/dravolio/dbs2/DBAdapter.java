/*
 * Stores every user-defined database of the app in one SQLite file with four tables. dbs lists the
 * databases. structure holds twenty field slots per database. data1 holds the records, with a
 * text, a real and an upper-case text column for each slot. help holds screen help lines by
 * language. A caller constructs the adapter, calls open or openForReadOnly to fill the db handle,
 * uses the query and update methods, then calls close. The nested helper builds and seeds the
 * schema on first open and migrates it on a version change. Calculated fields are SQL expressions
 * over data1 columns, re-evaluated after numeric edits, formula changes or type changes.
 */
package com.dravolio.dbs2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * Instances are not bound to one user database: most methods take a dbs_id or record _id
 * explicitly. updateAllCalcFieldsForRecord instead reads DbDescrColumns.DbStructure, and
 * deleteData reads DbDescrColumns.DataBaseId.
 */
public class DBAdapter {
	/**
	 * Needed both by the open helper and for locating the app's private files directory when photo
	 * files are deleted.
	 */
	final Context context;

	/**
	 * Creates, upgrades and hands out the underlying connection; close() goes through it.
	 */
	DatabaseHelper DBHelper;

	/**
	 * Null until open() or openForReadOnly() runs, so every query and update method needs one of
	 * them called first. close() does not clear this reference.
	 */
	SQLiteDatabase db;

	/**
	 * Only builds the helper. No file is opened or created until open() or openForReadOnly() asks
	 * the helper for a database.
	 */
	public DBAdapter(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	/**
	 * The base class calls onCreate when the file does not exist yet and onUpgrade when the stored
	 * version is below DATABASE_VERSION. Both happen during the first getWritableDatabase or
	 * getReadableDatabase call, not in the constructor.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// A null cursor factory selects the default cursors; the file name and version come
			// from the constants at the end of the outer class.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Builds all four tables and seeds a first sample database in one transaction, picking
		 * Russian or English sample content from DbDescrColumns.langForHelp. On an SQLException
		 * the block is not marked successful, so endTransaction discards it, and the exception is
		 * not passed on. Help rows are loaded afterwards in a separate transaction.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.beginTransaction();
			try {
				// dbs holds only an id and a display name; structure and data1 point back to it
				// through dbs_id.
				db.execSQL("create table dbs (_id integer primary key autoincrement,"
						+ "name_rus text not null default '');");
				// Each database gets exactly twenty rows here, one per data1 slot value01 to
				// value20, named in column_name. column_used marks whether the slot is an active
				// field, column_number_sort orders the active fields, and column_formula holds the
				// SQL expression of a calculated field. column_number_sort has no default, so rows
				// inserted without it hold NULL.
				db.execSQL("create table structure (_id integer primary key autoincrement,"
						+ "dbs_id integer,"
						+ "column_name text not null default '',"
						+ "column_type integer not null default 0,"
						+ "column_precision integer not null default 0,"
						+ "column_formula text not null default '',"
						+ "column_formula_rus text not null default '',"
						+ "column_rus_name text not null default '',"
						+ "column_used integer not null default 0,"
						+ "barcode integer not null default 0,"
						+ "column_number_sort integer);");
				// One row per record. Every slot has three physical columns: valueNN for the text,
				// valueNNr for the number and valueNNu for an upper-case copy of the text. This
				// fixed width is why a database can have at most twenty fields.
				db.execSQL("create table data1 (_id integer primary key autoincrement,"
						+ "dbs_id integer,"
						+ "value01 text not null default '',"
						+ "value02 text not null default '',"
						+ "value03 text not null default '',"
						+ "value04 text not null default '',"
						+ "value05 text not null default '',"
						+ "value06 text not null default '',"
						+ "value07 text not null default '',"
						+ "value08 text not null default '',"
						+ "value09 text not null default '',"
						+ "value10 text not null default '',"
						+ "value11 text not null default '',"
						+ "value12 text not null default '',"
						+ "value13 text not null default '',"
						+ "value14 text not null default '',"
						+ "value15 text not null default '',"
						+ "value16 text not null default '',"
						+ "value17 text not null default '',"
						+ "value18 text not null default '',"
						+ "value19 text not null default '',"
						+ "value20 text not null default '',"
						+ "value01r real not null default 0,"
						+ "value02r real not null default 0,"
						+ "value03r real not null default 0,"
						+ "value04r real not null default 0,"
						+ "value05r real not null default 0,"
						+ "value06r real not null default 0,"
						+ "value07r real not null default 0,"
						+ "value08r real not null default 0,"
						+ "value09r real not null default 0,"
						+ "value10r real not null default 0,"
						+ "value11r real not null default 0,"
						+ "value12r real not null default 0,"
						+ "value13r real not null default 0,"
						+ "value14r real not null default 0,"
						+ "value15r real not null default 0,"
						+ "value16r real not null default 0,"
						+ "value17r real not null default 0,"
						+ "value18r real not null default 0,"
						+ "value19r real not null default 0,"
						+ "value20r real not null default 0,"
						+ "value01u text not null default '',"
						+ "value02u text not null default '',"
						+ "value03u text not null default '',"
						+ "value04u text not null default '',"
						+ "value05u text not null default '',"
						+ "value06u text not null default '',"
						+ "value07u text not null default '',"
						+ "value08u text not null default '',"
						+ "value09u text not null default '',"
						+ "value10u text not null default '',"
						+ "value11u text not null default '',"
						+ "value12u text not null default '',"
						+ "value13u text not null default '',"
						+ "value14u text not null default '',"
						+ "value15u text not null default '',"
						+ "value16u text not null default '',"
						+ "value17u text not null default '',"
						+ "value18u text not null default '',"
						+ "value19u text not null default '',"
						+ "value20u text not null default '');");
				// Help lines are keyed by screen item and language and read back in numsort order;
				// refreshHelp wipes and refills this table.
				db.execSQL("create table help (_id integer primary key autoincrement,"
						+ "item  text not null default '',"
						+ "numsort  integer not null default 0,"
						+ "lang  text not null default '',"
						+ "help0  text not null default '');");

				// The first database gets id 1 explicitly so that the structure and data rows
				// below can reference it by that number.
				if (DbDescrColumns.langForHelp.compareTo("ru") == 0)
					db.execSQL("insert into dbs (_id, name_rus) values ( 1, 'Риэлтор');");
				else
					db.execSQL("insert into dbs (_id, name_rus) values ( 1, 'Jobs');");

				// The Russian sample activates slots 1 to 9 with assorted type codes and leaves 10
				// to 20 inactive with sort 0. The English branch activates slots 1 to 10. Both
				// insert all twenty slots, the same shape createDb builds for new databases.
				if (DbDescrColumns.langForHelp.compareTo("ru") == 0) {
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 1, 1, 'value01','Объект',     0, 1,1);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 2, 1, 'value02','Категория',  0, 5,1);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 3, 1, 'value03','Продавец',   0,10,1);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 4, 1, 'value04','Телефон',   11,15,1);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 5, 1, 'value05','Стоимость',  1,20,1);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 6, 1, 'value06','Фото',      14,25,1);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 7, 1, 'value07','Примечание', 0,30,1);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 8, 1, 'value08','Дата'      , 3,35,1);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 9, 1, 'value09','Координаты',12,20,1);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (10, 1, 'value10','',          0,0,0);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (11, 1, 'value11','',          0,0,0);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (12, 1, 'value12','',          0,0,0);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (13, 1, 'value13','',          0,0,0);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (14, 1, 'value14','',          0,0,0);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (15, 1, 'value15','',          0,0,0);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (16, 1, 'value16','',          0,0,0);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (17, 1, 'value17','',          0,0,0);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (18, 1, 'value18','',          0,0,0);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (19, 1, 'value19','',          0,0,0);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (20, 1, 'value20','',          0,0,0);");
					// The sample record fills several text columns but writes upper-case copies
					// only for the first three slots; its real columns keep their default 0.
					db.execSQL("insert into data1 (_id,dbs_id,value01,value02,value03,value04,value05,value08,"
							+ "value01u,value02u,value03u) values "
							+ "( 1, 1, 'Дача в Чириково','Дача','Иван','','  700000','20131107',"
							+ " 'ДАЧА В ЧИРИКОВО','ДАЧА','ИВАН');");
				} else {
					// In the English sample, slot 3 is the only row inserted with barcode set to
					// 1.
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 1, 1, 'value01','employer'   , 0, 1,1);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 2, 1, 'value02','contact'    , 0, 5,1);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used,barcode) values ( 3, 1, 'value03','website'    ,13,10,1,1);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 4, 1, 'value04','rating'     , 1,15,1);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 5, 1, 'value05','street'     , 0,20,1);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 6, 1, 'value06','city'       , 0,25,1);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 7, 1, 'value07','state'      , 0,30,1);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 8, 1, 'value08','phone'      ,11,35,1);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 9, 1, 'value09','title'      , 0,40,1);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (10, 1, 'value10','description', 0,45,1);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (11, 1, 'value11','',          0,0,0);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (12, 1, 'value12','',          0,0,0);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (13, 1, 'value13','',          0,0,0);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (14, 1, 'value14','',          0,0,0);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (15, 1, 'value15','',          0,0,0);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (16, 1, 'value16','',          0,0,0);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (17, 1, 'value17','',          0,0,0);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (18, 1, 'value18','',          0,0,0);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (19, 1, 'value19','',          0,0,0);");
					db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (20, 1, 'value20','',          0,0,0);");

					// Only slot 1 and its upper-case copy are filled; every other column takes its
					// table default.
					db.execSQL("insert into data1 (_id,dbs_id,value01,value01u) values "
							+ "( 1, 1, 'Boston Pizza','BOSTON PIZZA');");
				}
				// Reached only if every statement above succeeded; otherwise endTransaction
				// discards the whole block.
				db.setTransactionSuccessful();
			} catch (SQLException e) {

			} finally {
				db.endTransaction();
			}

			// Runs after the schema transaction has ended, because it opens its own transaction
			// and needs the help table to exist.
			refreshHelp(db);
		}

		/**
		 * Applies each schema step whose threshold lies above oldVersion and at or below
		 * newVersion, all in one transaction, then reloads help. A move from 7 to 16 runs both the
		 * version 8 and the version 15 steps. From 10 to 16 only the version 15 step runs. From 15
		 * to 16 neither runs and only the help is refreshed.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The outer test avoids opening a transaction when no step applies; the inner tests
			// choose which steps run.
			if ((oldVersion < 8 && newVersion >= 8)
					|| (oldVersion < 15 && newVersion >= 15)) {
				db.beginTransaction();
				try {
					if (oldVersion < 8 && newVersion >= 8) {
						// Version 8 added the barcode flag with default 0; the follow-up update
						// turns it on for every existing row whose column_type is 13.
						db.execSQL("alter table structure add column barcode integer not null default 0;");
						db.execSQL("update structure set barcode=1 where column_type=13;");
					}
					if (oldVersion < 15 && newVersion >= 15) {
						// Version 15 adds a precision per field, twenty real columns in data1 and,
						// further down, the two formula columns.
						db.execSQL("alter table structure add column column_precision integer not null default 0;");
						db.execSQL("alter table data1 add column value01r real not null default 0;");
						db.execSQL("alter table data1 add column value02r real not null default 0;");
						db.execSQL("alter table data1 add column value03r real not null default 0;");
						db.execSQL("alter table data1 add column value04r real not null default 0;");
						db.execSQL("alter table data1 add column value05r real not null default 0;");
						db.execSQL("alter table data1 add column value06r real not null default 0;");
						db.execSQL("alter table data1 add column value07r real not null default 0;");
						db.execSQL("alter table data1 add column value08r real not null default 0;");
						db.execSQL("alter table data1 add column value09r real not null default 0;");
						db.execSQL("alter table data1 add column value10r real not null default 0;");
						db.execSQL("alter table data1 add column value11r real not null default 0;");
						db.execSQL("alter table data1 add column value12r real not null default 0;");
						db.execSQL("alter table data1 add column value13r real not null default 0;");
						db.execSQL("alter table data1 add column value14r real not null default 0;");
						db.execSQL("alter table data1 add column value15r real not null default 0;");
						db.execSQL("alter table data1 add column value16r real not null default 0;");
						db.execSQL("alter table data1 add column value17r real not null default 0;");
						db.execSQL("alter table data1 add column value18r real not null default 0;");
						db.execSQL("alter table data1 add column value19r real not null default 0;");
						db.execSQL("alter table data1 add column value20r real not null default 0;");

						// Back-fills each new real column from its text twin. SQLite's cast keeps
						// the leading numeric part, so '12.5' becomes 12.5, '12kg' becomes 12.0
						// and text with no numeric prefix becomes 0.0.
						db.execSQL("update data1 set value01r=cast(value01 as real);");
						db.execSQL("update data1 set value02r=cast(value02 as real);");
						db.execSQL("update data1 set value03r=cast(value03 as real);");
						db.execSQL("update data1 set value04r=cast(value04 as real);");
						db.execSQL("update data1 set value05r=cast(value05 as real);");
						db.execSQL("update data1 set value06r=cast(value06 as real);");
						db.execSQL("update data1 set value07r=cast(value07 as real);");
						db.execSQL("update data1 set value08r=cast(value08 as real);");
						db.execSQL("update data1 set value09r=cast(value09 as real);");
						db.execSQL("update data1 set value10r=cast(value10 as real);");
						db.execSQL("update data1 set value11r=cast(value11 as real);");
						db.execSQL("update data1 set value12r=cast(value12 as real);");
						db.execSQL("update data1 set value13r=cast(value13 as real);");
						db.execSQL("update data1 set value14r=cast(value14 as real);");
						db.execSQL("update data1 set value15r=cast(value15 as real);");
						db.execSQL("update data1 set value16r=cast(value16 as real);");
						db.execSQL("update data1 set value17r=cast(value17 as real);");
						db.execSQL("update data1 set value18r=cast(value18 as real);");
						db.execSQL("update data1 set value19r=cast(value19 as real);");
						db.execSQL("update data1 set value20r=cast(value20 as real);");

						// The formula columns start empty, so no existing field has a formula
						// right after this step.
						db.execSQL("alter table structure add column column_formula text not null default '';");
						db.execSQL("alter table structure add column column_formula_rus text not null default '';");
					}
					db.setTransactionSuccessful();
				} catch (SQLException e) {

				} finally {
					db.endTransaction();
				}

			}
			// Called on every version change, even when no schema step ran. Raising
			// DATABASE_VERSION is therefore what brings edited help text to an existing file.
			refreshHelp(db);
		}

		/**
		 * Replaces the whole help table in one transaction: delete everything, then insert each
		 * line with its screen item, language code and numsort. getHelp reads one item and
		 * language ordered by numsort, so gaps such as 5, 10, 15 leave room for new lines between
		 * existing ones.
		 */
		private void refreshHelp(SQLiteDatabase db) {

			db.beginTransaction();
			try {
				// Without this delete, every upgrade would append another copy of each line.
				db.execSQL("delete from help");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','ru',5,'Перед Вами список Ваших баз данных (БД).');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','en',5,'You see the list of your databases (DB).');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','ru',10,'Для работы с конкретной БД сделайте ее в списке текущей (нажмите на ее название) и нажмите кнопку \"Корр.\" или выберите из меню \"Работа с БД\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','en',10,'To work with the database, select it in the list and then click the \"Edit\" button or select \"Edit DB\" from menu.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','ru',15,'Для корректировки структуры БД (удаление и добавление полей, изменение их типа) нажмите кнопку \"Стр.\" или выберите из меню пункт \"Корр. структуру БД\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','en',15,'To change the structure of the selected database (deleting and adding fields, changing their types), click the \"Structure\" button or select \"Design DB\" from menu.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','ru',20,'Для создания новой БД нажмите кнопку \"Доб.\". Появится меню из двух пунктов: \"Новая БД\" и \"Новая БД с той же структурой\". При выборе первого пункта программа создаст новую БД с одним только полем \"Объект\", при выборе второго создаст новую БД с той же структурой, что и \"текущая\" (выделенная в списке цветом). Вместо нажатия на кнопку можно выбрать \"Новая БД\" или \"Новая БД с той же структурой\" из меню.');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','en',20,'To create a new database, click the \"Add\" button, then select the item from the context menu (\"Create new DB\", \"Copy DB (structure)\"). Instead of pressing a button, you can just select \"Create a new DB\" or \"Copy database (structure)\" from the menu');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','ru',25,'Для удаления БД нажмите кнопку \"Удал.\" или выберите \"Удалить БД\" из меню.');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','en',25,'To delete the selected database, click the \"Del\" button or select \"Delete DB\" from menu.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','ru',40,'Для создания резервной копии всех Ваших БД выберите пункт меню \"Сохранение всех БД\". Программа сохранит все необходимые файлы (каталог \"Android/data/com.dravolio.dbs2/files\").');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','en',40,'To save (backup) all your databases select \"Backup all DBs\" from menu. All the necessary files will be stored in the subdirectory \"Android/data/com.dravolio.dbs2/files\".');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','ru',50,'Для восстановления всех Ваших БД из резервной копии выберите пункт меню \"Восстановление всех БД\". Программа восстановит все Ваши БД из каталога \"Android/data/com.dravolio.dbs2/files\". Не забывайте, что после этого содержимое всех БД станет то, что было на момент последнего сохранения.');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','en',50,'To restore all your databases select \"Restore all DBs\" from menu.');");

				// An empty line in each language sits, in numsort order, between the restore
				// paragraph and the device transfer steps.
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','ru',55,'');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','en',55,'');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','ru',60,'Для переноса всех Ваших БД с устройства А на устройство Б, сделайте следующее:');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','en',60,'To transfer all your databases from the device A to device B, follow the steps:');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','ru',65," +
						"' 1) На устройстве А создайте резервную копию (пункт меню \"Сохранение всех БД\").');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','en',65," +
						"' 1) Make backup on the device А (select \"Backup all DBs\" from menu).');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','ru',75," +
						"' 2) Все файлы из каталога \"Android/data/com.dravolio.dbs2/files\" на устройстве А скопируйте на ПК, например, в каталог \"dbs2_backup\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','en',75," +
						"' 2) Copy all files from the directory \"Android/data/com.dravolio.dbs2/files\" on the device A to your computer, e.g. into the directory \"dbs2_backup\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','ru',90," +
						"' 3) На устройстве Б удалите все файлы в каталоге \"Android/data/com.dravolio.dbs2/files\". Если данного каталога нет вообще, то, предварительно, сделайте \"Сохранение всех БД\" на устройстве Б, Каталог должен появиться.');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','en',90," +
						"' 3) On the device B remove all files in the directory \"Android/data/com.dravolio.dbs2/files\". If there is no such directory on the device B at all, make backup on the device B (select \"Backup all DBs\" from menu), this operation should create the directory.');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','ru',95," +
						"' 4) Скопируйте из каталога \"dbs2_backup\" на ПК все файлы в каталог \"Android/data/com.dravolio.dbs2/files\" на устройстве Б.');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','en',95," +
						"' 4) Copy all files from the directory \"dbs2_backup\" on your computer to the directory \"Android/data/com.dravolio.dbs2/files\" on the device B.');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','ru',100," +
						"' 5) На устройстве Б в приложении \"Мои базы данных\" в форме со списком БД выберите пункт меню \"Восстановление всех БД\". Программа восстановит все Ваши БД из каталога \"Android/data/com.dravolio.dbs2/files\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ListDbs','en',100," +
						"' 5) Restore all your databases on the device B (select \"Restore all DBs\").');");

				// Lines for the structure screen begin here; each item's numsort sequence starts
				// again at 5.
				db.execSQL("insert into help (item,lang,numsort,help0) values ('StructureDb','ru',5," +
						"'Форма определения структуры базы данных (БД).');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('StructureDb','en',5," +
						"'In this form you can edit the structure of the database.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('StructureDb','ru',10," +
						"'В верхней части формы выводится название БД. Для его изменения просто \"нажмите\" на него. Откроется форма корректировки.');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('StructureDb','en',10," +
						"'At the top you can see the title of this database. Click it to edit. The form of editing will open.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('StructureDb','ru',15," +
						"'Структура БД представлена в виде таблицы, в которой каждому реквизиту соответствует одна строка. " +
						"Всего может быть до 20 реквизитов. Для каждого реквизита выводятся его название, тип, " +
						"признак возможности считывания штрихкода. Для реквизитов типа \"Текст\" этот признак можно изменять.');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('StructureDb','en',15," +
						"'The structure of the database is presented in the table form, in which one row corresponds to one database field. There can be up to 20 fields.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('StructureDb','ru',20," +
						"'Для добавления реквизита в БД нажмите кнопку \"Доб.\" или выберите пункт меню \"Добавить реквизит\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('StructureDb','en',20," +
						"'To add a new field, click the \"Add\" button or select the \"Add field\" from menu.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('StructureDb','ru',22," +
						"'Для удаления реквизита из БД нажмите кнопку \"Удал.\" или выберите пункт меню \"Удалить реквизит\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('StructureDb','en',22," +
						"'To delete the field from the database, click the \"Del\" button or select the \"Delete field\" from menu.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('StructureDb','ru',25," +
						"'Для изменения названия реквизита сделайте \"долгое\" нажатие на ячейке \"Реквизит\". Откроется форма корректировки.');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('StructureDb','en',25," +
						"'To edit the name of the field, click and hold the corresponding cell in the column \"Field\".');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('StructureDb','ru',30," +
						"'Для изменения типа реквизита сделайте \"долгое\" нажатие на ячейке \"Тип\". Появится список возможных типов " +
						"(\"Текст\", \"Дата\", \"Фото\", \"Координаты\" и т.д.), из которого выберите нужный. " +
						"Если тип поля \"Вычислямое\", то в колонке \"f...\" выводится значок корректировки формулы (карандаш).');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('StructureDb','en',30," +
						"'To change the type of the field, click and hold the corresponding cell in the column \"Type\". After that " +
						"select type from the list (\"Text\", \"Date\", \"Integer\", \"Phone number\", \"Photo\", \"Location\", \"Website\", \"email\" ).');");

				// Positions 32 and 34 have only a Russian line, so the English list for this item
				// comes back two lines shorter.
				db.execSQL("insert into help (item,lang,numsort,help0) values ('StructureDb','ru',32," +
						"'Для изменения признака возможности считывания значения реквизита со штрихкода сделайте \"долгое\" нажатие на соответствующей ячейке. " +
						"Изменять этот признак можно только для реквизитов типа \"Текст\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('StructureDb','ru',34," +
						"'Для корректировки формулы вычисляемого поля сделайте \"долгое\" нажатие на соответствующей ячейке в колонке \"f...\".');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('StructureDb','ru',35," +
						"'Для изменения последовательности реквизитов используйте кнопки \"Вверх\" и \"Вниз\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('StructureDb','en',35," +
						"'To change the order of fields, use the button \"Up\" and the button \"Down\".');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('ShowDbGrid','ru',5," +
						"'В этой форме содержимое БД выводится в виде таблицы.');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ShowDbGrid','en',5," +
						"'This form shows database data in the table form.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('ShowDbGrid','ru',10," +
						"'Для сортировки по колонке нажмите заголовок соответствующей колонки.');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ShowDbGrid','en',10," +
						"'To sort by a column, click the appropriate column header.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('ShowDbGrid','ru',15," +
						"'Для корректировки содержимого ячейки осуществите \"долгое\" нажатие на этой ячейке "+
						"Откроется форма корректировки значения реквизита.');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ShowDbGrid','en',15," +
						"'To edit data in any cell, click and hold this cell.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('ShowDbGrid','ru',17," +
						"'Для корректировки всей записи \"в столбик\" нажмите кнопку \"Корр.\" "+
						"Откроется форма корректировки записи \"в столбик\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ShowDbGrid','en',17," +
						"'To edit the entire record, click the button \"Edit\".');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('ShowDbGrid','ru',20," +
						"'Для добавления новой записи нажмите кнопку \"Доб.\", затем выберите из появившегося меню пункт \"Создать новую пустую запись\" " +
						"или \"Копировать запись\". Запись добавится и сразу откроется форма корректировки записи \"в столбик\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ShowDbGrid','en',20," +
						"'To add a new record, click the \"Add\" button, after that select from context menu \"Create new empty record\" or \"Copy record\".');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('ShowDbGrid','ru',25," +
						"'Для удаления записи нажмите кнопку \"Удал.\"');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ShowDbGrid','en',25," +
						"'To delete the current (highlighted) record, click the \"Del\" button.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('ShowDbGrid','ru',30," +
						"'Для отбора записей по определенному условию (фильтр) нажмите кнопку \"Фильт\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ShowDbGrid','en',30," +
						"'To select records using filter, click the \"Filter\" button.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('ShowDbGrid','ru',35," +
						"'Для определения набора выводимых на экран колонок (не обязательно всегда выводить их все) нажмите кнопку \"Кол.\"');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ShowDbGrid','en',35," +
						"'To set some columns visible/invisible, click the \"Col.\" button.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('ShowDbGrid','ru',40," +
						"'Для просмотра карты с выбранными объектами нажмите кнопку \"Карта\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ShowDbGrid','en',40," +
						"'To see the map with selected objects, click the \"Map\" button');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('ShowDbGrid','ru',45," +
						"'Для экспорта полученной выборки в файл формата CSV выберите пункт меню \"Экспорт в файл CSV\", после чего введите " +
						"имя файла. Программа сохранит его в каталоге \"Android/data/com.dravolio.dbs2/files\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ShowDbGrid','en',45," +
						"'To write selected data to a CSV file, select \"Save into a CSV file\" from menu, then input the file name." +
						" This file will be stored in the subdirectory \"Android/data/com.dravolio.dbs2/files\".');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('ShowDbGrid','ru',50," +
						"'Для импорта данных из файла формата CSV выберите пункт меню \"Импорт из файла CSV\", после чего введите имя файла." +
						" Программа осуществит поиск файла в каталоге \"Android/data/com.dravolio.dbs2/files\" и, если найдет, добавит " +
						"из него все записи в текущую БД.');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ShowDbGrid','en',50," +
						"'To import data from a CSV file, select \"Import from a CSV file\" from menu, then input the file name. If this file found in the" +
						" subdirectory \"Android/data/com.dravolio.dbs2/files\", the programm will read it and the records will be added to the current database." +
						" Make sure that this file already exists in the subdirectory.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('SetFilter','ru',5," +
						"'Форма отбора записей (фильтр).');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('SetFilter','en',5," +
						"'This form allows to set filter for selecting records.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('SetFilter','ru',10," +
						"'Для поиска по текстовому реквизиту достаточно ввести фрагмент текста в соответствующую ячейку в колонке \"Значение\". " +
						"Знак для текстовых реквизитов вводить не надо (поиск по ним всегда идет на \"Содержит\"). " +
						"Например, для отбора всех записей со значением данного реквизита равным \"Дача\", достаточно ввести \"ач\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('SetFilter','en',10," +
						"'For text fields, you can simply type a fragment in the corresponding cell in the column \"Value\". " +
						"For example, to select all records with a value of \"Boston\", enter \"ost\".');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('SetFilter','ru',15," +
						"'Для реквизитов типа \"Целое число\" или \"Дата\" можно указать знак для поиска: \"=\" (равно), \">\" (больше), \"<\" (меньше). " +
						"Для смены знака нажмите на соответствующей ячейке в колонке \"Знак\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('SetFilter','en',15," +
						"'For fields of type \"Integer\" or \"Date\", you can specify a sign for the search: \"=\" (equal), \">\" (more), " +
						"\"<\" (less). To change the sign, click on the corresponding cell in the column \"Sign\".');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('SetFilter','ru',20," +
						"'Для сброса всех условий отбора нажмите кнопку \"Сброс\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('SetFilter','en',20," +
						"'To clear all the selection criteria, click \"Clear\".');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('SetFilter','ru',25," +
						"'Для применения фильтра нажмите кнопку \"Применить\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('SetFilter','en',25," +
						"'To apply the filter, click the \"Apply\" button.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('ShowDbRecord','ru',5," +
						"'В этой форме содержимое одной записи БД выводится \"в столбик\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ShowDbRecord','en',5," +
						"'This form shows one record of the database as a list.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('ShowDbRecord','ru',10," +
						"'Для корректировки значения любого реквизита нажмите на соответствующей ячейке " +
						"Откроется форма корректировки значения реквизита.');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('ShowDbRecord','en',10," +
						"'To edit data in any cell, click this cell.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('CorrValuePicture','ru',5," +
						"'Форма просмотра и корректировки реквизита типа \"Фото\"');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('CorrValuePicture','en',5," +
						"'In this form, you can see and change a field of type \"Photo\".');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('CorrValuePicture','ru',10," +
						"'Для выбора фото из галереи нажмите кнопку \"Выбрать\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('CorrValuePicture','en',10," +
						"'To select photo from gallery, click the \"Select\" button.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('CorrValuePicture','ru',15," +
						"'Для фотографирования объекта нажмите кнопку \"Фото\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('CorrValuePicture','en',15," +
						"'To photograph the object, click the \"Photo\" button.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('CorrValuePicture','ru',20," +
						"'Для сохранения сделанных изменений (смена фото) нажмите кнопку \"Сохр.\". " +
						"Программа предложит выбрать: сохранить фото в галерее или в базе данных');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('CorrValuePicture','en',20," +
						"'To save the photo, click the \"Save\" button. Then select the item from the context menu (\"Save to Database\", \"Save to Gallery\").');");

				// These rows share numsort 20 with the save lines above, so the query's ordering
				// does not fix which of the two comes first.
				db.execSQL("insert into help (item,lang,numsort,help0) values ('CorrValuePicture','ru',20," +
						"'Для удаления фото из базы данных нажмите кнопку \"Удал\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('CorrValuePicture','en',20," +
						"'To remove the photo from the database, click the \"Del\" button.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','ru',5," +
						"'Форма просмотра и корректировки реквизита типа \"Координаты\"');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','en',5," +
						"'In this form, you can edit a field of type \"Location\" and see this place on the map.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','ru',10," +
						"'Координаты можно ввести вручную, получить с помощью провайдера GPS или провайдера Network (сотовая связь).');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','en',10," +
						"'Coordinates can be entered manually, obtained using GPS provider or ISP Network (cellular).');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','ru',11," +
						"'Координаты можно ввести вручную двумя способами:');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','en',11," +
						"'The coordinates can be entered manually in two ways:');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','ru',12," +
						"'  а) если координаты Вам известны, их можно просто ввести в поля \"Широта\" и \"Долгота\";');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','en',12," +
						"'  a) enter their values in the \"Latitude\" and \"Longitude\" text fields;');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','ru',13," +
						"'  б) найти нужную точку на карте и осуществить на ней \"долгое\" нажатие.');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','en',13," +
						"'  b) find the point on the map, then click and hold it.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','ru',15," +
						"'Для получения координат с помощью GPS нажмите кнопку \"GPS\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','en',15," +
						"'To obtain the coordinates via GPS, click the \"GPS\" button.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','ru',20," +
						"'Для получения координат с помощью провайдера Network нажмите кнопку \"Сеть\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','en',20," +
						"'To obtain the coordinates via ISP Network, click the \"GPS\" button.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','ru',22," +
						"'Учтите, что получение координат от провайдеров может затянуться (особенно GPS, в помещении можно вообще, не дождаться). " +
						"Для прерывания процесса можно просто нажать стандартную клавишу Вашего устройства \"Назад\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','en',22," +
						"'Note that this process can be long (especially GPS indoors). To interrupt, just click \"Back\" on your device.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','ru',25," +
						"'Для изменения настроек режима определения местоположения нажмите кнопку \"Настр.\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','en',25," +
						"'To edit location settings on your device click the \"Set\" button.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','ru',30," +
						"'Для \"сброса\" координат (т.е. они не определены для данного объекта) нажмите кнопку \"Сброс\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','en',30," +
						"'To remove the coordinates (location is not defined for this object), click the \"Clear\" button.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','ru',35," +
						"'Для сохранения измененных координат в БД нажмите кнопку \"Сохр.\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','en',35," +
						"'To save the coordinates in the database click the \"Save\" button.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','ru',40," +
						"'Для посылки кому-нибудь координат с помощью SMS или Email нажмите кнопку \"Посл.\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','en',40," +
						"'To send coordinates via SMS or email, click the \"Send\" button.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','ru',45," +
						"'Для определения координат по адресу введите его в поле \"Адрес\" и нажмите кнопку \"Найти координаты по адресу\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','en',45," +
						"'To find the coordinates of an address, enter it in the \"Address\" field and click the \"Find the coordinates of the address\" button.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','ru',50," +
						"'Для запоминания адреса в буфере обмена выберите пункт меню \"Коп. адрес в буфер\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','en',50," +
						"'To copy the address to the clipboard select \"Copy Address to Clipboard\" from menu.');");

				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','ru',55," +
						"'Для заполнения поля \"Адрес\" из буфера обмена выберите пункт меню \"Взять адрес из буфера\".');");
				db.execSQL("insert into help (item,lang,numsort,help0) values ('MyLocation','en',55," +
						"'To paste the address from the clipboard select \"Paste Address from Clipboard\" from menu.');");

				// Only reached when every insert succeeded. On an SQLException the delete is
				// discarded along with the inserts, so the previous help rows stay.
				db.setTransactionSuccessful();
			} catch (SQLException e) {

			} finally {
				db.endTransaction();
			}
		}

	}

	// ---opens a SQLite database
	public DBAdapter open() throws SQLException {
		// The first call may run onCreate or onUpgrade before returning. Returning this lets a
		// caller chain open() with a query.
		db = DBHelper.getWritableDatabase();
		return this;
	}

	// ---opens a SQLite database for just reading
	public DBAdapter openForReadOnly() throws SQLException {
		// Uses the helper's readable path; intended for callers that only query.
		db = DBHelper.getReadableDatabase();
		return this;
	}

	// ---closes the database---
	public void close() {
		// Closes the connection through the helper. db still refers to the closed handle, so
		// open() must run again before any further call.
		DBHelper.close();
	}

	// ---get a list of databases
	public Cursor getDbs() {
		// Lists every database sorted by display name. The cursor is already moved to its first
		// row; with no databases the cursor is empty and that move fails, so callers should check
		// the count.
		StringBuilder sql = new StringBuilder();
		sql.append("select _id,name_rus");
		sql.append(" from dbs");
		sql.append(" order by name_rus");

		// No bind arguments are needed because the statement has no parameters. Sorting uses
		// SQLite's default binary collation, so upper-case Latin letters sort before lower-case
		// ones.
		Cursor cursor = db.rawQuery(sql.toString(), null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	// ---delete an database
	public void deleteDb(long dbs_id) {
		// Removes the database's records, its structure slots and its dbs row in one transaction,
		// then its photo files. Any Exception, not only SQLException, ends the transaction without
		// commit and is not passed on. Files deleted before such a failure stay deleted.
		db.beginTransaction();// Start transaction
		try {
			db.execSQL("delete from data1 where dbs_id=" + String.valueOf(dbs_id));
			db.execSQL("delete from structure where dbs_id=" + String.valueOf(dbs_id));
			db.execSQL("delete from dbs where _id=" + String.valueOf(dbs_id));

			// photo files are named "photo" + database id padded with zeros to 3 digits
			StringBuilder prefix = new StringBuilder();
			prefix.append("photo");
			String sDbsId = String.valueOf(dbs_id);
			int idLength = sDbsId.length();
			// 3 - idLength is zero or negative for ids of three or more digits, so nothing is
			// added. For id 7 the loop runs twice, giving photo007; for id 42 once, giving
			// photo042; id 1234 gives photo1234.
			for (int i = 1; i <= 3 - idLength; i++)
				prefix.append("0");
			prefix.append(sDbsId);
			// Runs inside the transaction, so an exception while listing or deleting files also
			// prevents the row deletions above from being committed.
			deletePhotos(prefix.toString());

			db.setTransactionSuccessful();// Commit transaction
		} catch (Exception ex) {

		} finally {
			db.endTransaction();
		}
	}

	// ---update an database name
	public void updateDb(long dbs_id, String nameRus) {
		// Renames one database. The name goes in as a ContentValues value, so quotes in it need no
		// escaping; an id that does not exist simply updates nothing.
		ContentValues cv = new ContentValues();
		cv.put("name_rus", nameRus);

		db.beginTransaction();// Start transaction
		try {
			db.update("dbs", cv, "_id=?", new String[] { String.valueOf(dbs_id) });

			db.setTransactionSuccessful();// Commit transaction
		} catch (SQLException e) {

		} finally {
			db.endTransaction();
		}
	}

	// ---create an database
	public long createDb() {
		// Creates a database with one active field, nineteen free slots and one empty record, all
		// in one transaction, and returns the id from the dbs insert. The default name and the
		// first field's label follow DbDescrColumns.langForHelp.
		String name_rus;
		long dbs_id = 0;
		db.beginTransaction();// Start transaction
		try {
			ContentValues cv = new ContentValues();

			if (DbDescrColumns.langForHelp.compareTo("ru") == 0)
				name_rus = "Новая база данных";
			else
				name_rus = "New Database";

			cv.put("name_rus", name_rus);
			// insert returns the new row id, or -1 if the row could not be inserted; that value is
			// reused as dbs_id in every statement below.
			dbs_id = db.insert("dbs", null, cv);

			String sDbsId = String.valueOf(dbs_id);
			StringBuilder sql = new StringBuilder("");
			sql.append("insert into structure");
			sql.append(" (dbs_id,column_name,column_rus_name,column_number_sort,column_used) values (");
			sql.append(sDbsId);
			sql.append(",'value01'");
			if (DbDescrColumns.langForHelp.compareTo("ru") == 0) {
				sql.append(",'Объект'");
			} else {
				sql.append(",'Object'");
			}
			// Sort 1 and column_used 1 make value01 the only active field of the new database.
			sql.append(",1,1);");
			db.execSQL(sql.toString());
			// The remaining slots rely on table defaults: inactive, type 0, empty label and a NULL
			// sort number. addStructureColumn later claims them one by one.
			db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value02');");
			db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value03');");
			db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value04');");
			db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value05');");
			db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value06');");
			db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value07');");
			db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value08');");
			db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value09');");
			db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value10');");
			db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value11');");
			db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value12');");
			db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value13');");
			db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value14');");
			db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value15');");
			db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value16');");
			db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value17');");
			db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value18');");
			db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value19');");
			db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value20');");

			// The new database starts with one record whose columns all hold their defaults.
			db.execSQL("insert into data1 (dbs_id) values (" + sDbsId + ");");

			db.setTransactionSuccessful();// Commit transaction
		} catch (SQLException e) {

		} finally {
			db.endTransaction();
		}
		return dbs_id;
	}

	// ---create a database with the structure of another one
	public long copyDb(long from_dbs_id) {
		String name_rus;
		long dbs_id = 0;

		// No ordering is given, so each slot keeps its source sort number rather than taking one
		// from query order.
		Cursor cursor = getStructure(from_dbs_id, "", false);
		if (cursor == null)
			dbs_id = createDb();
		else {
			db.beginTransaction();// Start transaction
			try {
				ContentValues cv = new ContentValues();

				if (DbDescrColumns.langForHelp.compareTo("ru") == 0)
					name_rus = "Новая база данных";
				else
					name_rus = "New Database";

				cv.put("name_rus", name_rus);
				dbs_id = db.insert("dbs", null, cv);
				// Each source row becomes a new structure row under the new dbs_id. _id is left
				// out so SQLite assigns fresh ids.
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					cv.clear();
					cv.put("dbs_id", dbs_id);
					cv.put("column_name", cursor.getString(cursor.getColumnIndex("column_name")));
					cv.put("column_type", cursor.getLong(cursor.getColumnIndex("column_type")));
					cv.put("column_rus_name", cursor.getString(cursor.getColumnIndex("column_rus_name")));
					cv.put("column_used", cursor.getLong(cursor.getColumnIndex("column_used")));
					cv.put("column_number_sort", cursor.getLong(cursor.getColumnIndex("column_number_sort")));
					cv.put("column_precision", cursor.getLong(cursor.getColumnIndex("column_precision")));
					cv.put("barcode", cursor.getLong(cursor.getColumnIndex("barcode")));
					cv.put("column_formula", cursor.getString(cursor.getColumnIndex("column_formula")));
					cv.put("column_formula_rus", cursor.getString(cursor.getColumnIndex("column_formula_rus")));
					db.insert("structure", null, cv);
				}

				// Closed as soon as the copy loop finishes; the finally block closes it only if an
				// exception skipped this line.
				cursor.close();

				db.setTransactionSuccessful();// Commit transaction
			} catch (SQLException e) {

			} finally {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
				db.endTransaction();
			}
		}
		return dbs_id;
	}

	// ---get a structure of database
	public Cursor getStructure(long dbs_id, String order_by, boolean onlyUsed) {
		// order_by is appended verbatim after the where clause, so it must start with a space, as
		// in " order by column_number_sort,column_rus_name", or be empty. With onlyUsed true only
		// active fields are returned. The cursor is moved to its first row when there is one.
		StringBuilder sql = new StringBuilder();
		sql.append("select _id,column_name,column_type,column_precision,column_rus_name,column_used,column_number_sort,barcode");
		sql.append(",column_formula,column_formula_rus");
		sql.append(" from structure");
		sql.append(" where dbs_id=");
		sql.append(String.valueOf(dbs_id));
		// Any nonzero flag counts as active, not just 1.
		if (onlyUsed)
			sql.append(" and column_used<>0");
		sql.append(order_by);

		Cursor cursor = db.rawQuery(sql.toString(), null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	// ---update a used flag in structure
	public void updateStructureColumnUsed(long _id, long used, String column_name, long dbs_id) {
		// Switches a slot's active flag and resets its label and type. Switching off also sets
		// sort 0. Switching on sets sort 99, so the field sorts after any field whose number is
		// below 99. Either way the slot's text and upper-case values are blanked in every record
		// of dbs_id; its real column is left unchanged.
		db.beginTransaction();// Start transaction
		try {

			String sql = "update structure set ";
			if (used == 0) {
				sql += "column_used=0,column_number_sort=0,column_rus_name='',column_type=0";
			} else {
				sql += "column_used=1,column_number_sort=99,column_rus_name='',column_type=0";
			}
			sql += " where _id=" + String.valueOf(_id);
			db.execSQL(sql);

			ContentValues cv = new ContentValues();
			// column_name is used directly as a column key, so it must be an existing slot name
			// such as value05; the upper-case column is found by appending u.
			cv.put(column_name, "");
			cv.put(column_name + "u", "");
			db.update("data1", cv, "dbs_id=?", new String[] { String.valueOf(dbs_id) });
			db.setTransactionSuccessful();// Commit transaction
		} catch (SQLException e) {

		} finally {
			db.endTransaction();
		}
	}

	// ---add a column to structure (takes the first unused one)
	public long addStructureColumn(long dbs_id, String column_rus_name, long column_type, long column_precision) {
		// Claims a free slot for a new field and returns its structure _id. Returns 0 when all
		// twenty slots are active or the structure query yields no cursor. The new field's sort
		// number is one above the highest among active fields: with active sorts 1, 5 and 10 it
		// gets 11.
		long _id = 0;
		String column_name = "";
		boolean isOk = true;
		long column_number_sort = 0;

		// Rows come in sort order with ties broken by label; in SQLite's ascending order, rows
		// whose sort is NULL or 0 come before rows with positive numbers.
		Cursor cursor = getStructure(dbs_id, " order by column_number_sort,column_rus_name", false);
		if (cursor == null)
			isOk = false;
		if (isOk) {
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				// One pass does two jobs: it tracks the largest sort number among active rows and
				// remembers the first inactive row in query order.
				if (cursor.getLong(cursor.getColumnIndex("column_used")) > 0) {
					if (column_number_sort < cursor.getLong(cursor.getColumnIndex("column_number_sort")))
						column_number_sort = cursor.getLong(cursor.getColumnIndex("column_number_sort"));
				} else {
					// _id still 0 means no free slot has been picked yet; SQLite autoincrement ids
					// start at 1, so 0 never matches a real row.
					if (_id == 0) {
						_id = cursor.getLong(cursor.getColumnIndex("_id"));
						column_name = cursor.getString(cursor.getColumnIndex("column_name"));
					}
				}
			}
			// When every slot was active, nothing is written and 0 is returned.
			if (_id == 0)
				isOk = false;
			else
				column_number_sort++;
			cursor.close();
		}

		if (isOk) {
			db.beginTransaction();// Start transaction
			try {
				ContentValues cv = new ContentValues();
				cv.put("column_used", 1);
				cv.put("column_number_sort", column_number_sort);
				cv.put("column_rus_name", column_rus_name);
				cv.put("column_type", column_type);
				cv.put("column_precision", column_precision);
				// The flag is written in both branches, so a reused slot never keeps its earlier
				// barcode setting.
				if (column_type == DbDescrColumns.TYPE_COLUMN_WEB_SITE)
					cv.put("barcode", 1);
				else
					cv.put("barcode", 0);
				db.update("structure", cv, "_id=?", new String[] { String.valueOf(_id) });
				cv.clear();
				// Blanks the claimed slot's text and upper-case values in every record, so
				// leftovers from an earlier field do not appear under the new one. The real column
				// is not touched here.
				cv.put(column_name, "");
				cv.put(column_name + "u", "");
				db.update("data1", cv, "dbs_id=?", new String[] { String.valueOf(dbs_id) });
				db.setTransactionSuccessful();// Commit transaction
			} catch (SQLException e) {

			} finally {
				db.endTransaction();
			}
		}
		return _id;
	}

	// ---delete a parameter of structure
	public void delStructureColumn(long _id, String column_name, long dbs_id) {
		// Marks a slot inactive with sort 0, empty label and type 0, then blanks its text and
		// upper-case values in every record of dbs_id. The slot's real values, precision, barcode
		// and formula are left as they are.
		db.beginTransaction();// Start transaction
		try {
			ContentValues cv = new ContentValues();
			cv.put("column_used", 0);
			cv.put("column_number_sort", 0);
			cv.put("column_rus_name", "");
			cv.put("column_type", 0);
			db.update("structure", cv, "_id=?", new String[] { String.valueOf(_id) });
			cv.clear();
			cv.put(column_name, "");
			cv.put(column_name + "u", "");
			db.update("data1", cv, "dbs_id=?", new String[] { String.valueOf(dbs_id) });
			db.setTransactionSuccessful();// Commit transaction
		} catch (SQLException e) {

		} finally {
			db.endTransaction();
		}
	}

	// ---move a parameter of structure
	public void moveStructureColumn(long _id, byte up_down, long dbs_id) {
		// Swaps an active field with its neighbour in display order: up_down 0 moves it up and 1
		// moves it down. First it rewrites the sort numbers of all active fields to 1..n in their
		// current order, which removes gaps and ties. Example: A, B, C with sorts 5, 10, 15 become
		// 1, 2, 3. Moving B up then gives A 2 and B 1. Moving C down changes nothing beyond the
		// renumbering.
		long n = 0;
		long n_max = 0;
		long number_sort = 0;
		long id;
		long prev_field_id = 0;
		long next_field_id = 0;
		long saved_field_id = 0;

		ContentValues cv = new ContentValues();
		boolean isOk = true;
		// Only active fields take part, so inactive slots keep whatever sort number they had.
		Cursor cursor = getStructure(dbs_id, " order by column_number_sort,column_rus_name", true);
		if (cursor == null)
			isOk = false;
		if (isOk) {
			db.beginTransaction();// Start transaction
			try {

				cv.put("column_number_sort", 1);

				// While renumbering, the loop records the target's new position, the id of the row
				// just before it and the id of the first row after it.
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					id = cursor.getLong(cursor.getColumnIndex("_id"));
					n++;
					if (_id == id) {
						number_sort = n;
						prev_field_id = saved_field_id;
					} else {
						// number_sort is still 0 before the target is reached, so next_field_id is
						// captured only once, for the row right after the target.
						if (number_sort > 0 && next_field_id == 0)
							next_field_id = id;
					}
					cv.clear();
					cv.put("column_number_sort", n);
					db.update("structure", cv, "_id=?", new String[] { String.valueOf(id) });
					// saved_field_id always trails by one row; it becomes prev_field_id when the
					// target is found.
					saved_field_id = id;
					n_max = n;
				}
				cursor.close();
				cv.clear();

				// Moving up needs a row above, so position 1 is left alone. Moving down needs a
				// row below, so position n_max is left alone.
				if (up_down == 0 && number_sort > 1) {
					cv.put("column_number_sort", number_sort);
					db.update("structure", cv, "_id=?", new String[] { String.valueOf(prev_field_id) });

					cv.clear();
					cv.put("column_number_sort", number_sort - 1);
					db.update("structure", cv, "_id=?", new String[] { String.valueOf(_id) });
				} else if (up_down == 1 && number_sort < n_max) {
					cv.put("column_number_sort", number_sort + 1);
					db.update("structure", cv, "_id=?", new String[] { String.valueOf(_id) });

					cv.clear();
					cv.put("column_number_sort", number_sort);
					db.update("structure", cv, "_id=?", new String[] { String.valueOf(next_field_id) });
				}
				db.setTransactionSuccessful();// Commit transaction
			} catch (SQLException e) {

			} finally {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
				db.endTransaction();
			}
		}
	}

	// ---update a column type in structure
	public String updateStructureColumnType(long _id, long column_type, String column_name, long dbs_id, long old_column_type,
			long column_precision) {
		// Changes a field's type and precision, converts the slot's stored values in every record
		// of dbs_id, then recomputes calculated fields that read this slot's real column. Returns
		// an empty string on success, or the SQLException message; in that case endTransaction
		// discards every change made here. The caller supplies old_column_type so the conversion
		// can be chosen.
		String stringReturn = "";
		Cursor cursor = null;
		ContentValues cv = new ContentValues();
		cv.put("column_type", column_type);
		cv.put("column_precision", column_precision);
		// The barcode flag is set for this type, left as it was for a text field and cleared for
		// every other type.
		if (column_type == DbDescrColumns.TYPE_COLUMN_WEB_SITE)
			cv.put("barcode", 1);
		else {
			if (column_type != DbDescrColumns.TYPE_COLUMN_TEXT)
				cv.put("barcode", 0);
		}
		// Any type other than calculated loses its formula, so a field changed away from
		// calculated keeps no stale expression.
		if (column_type != DbDescrColumns.TYPE_COLUMN_CALC) {
			cv.put("column_formula", "");
			cv.put("column_formula_rus", "");
		}

		db.beginTransaction();// Start transaction
		try {
			db.update("structure", cv, "_id=?", new String[] { String.valueOf(_id) });

			// When the type is unchanged, only the metadata written above changes, such as
			// precision; stored values are converted only on a real type change.
			if (column_type != old_column_type) {
				StringBuilder sql = new StringBuilder();
				String column_name_u = column_name + "u";
				String column_name_r = column_name + "r";

				// The branches form one if-else chain, so only the first match runs. Several later
				// tests are broader than earlier ones, so reordering them changes which conversion
				// applies.
				if (column_type == DbDescrColumns.TYPE_COLUMN_TEXT && (old_column_type == DbDescrColumns.TYPE_COLUMN_REAL || old_column_type == DbDescrColumns.TYPE_COLUMN_CALC))
				// real or calc field => текст
				{
					// Real or calculated to text writes the number as text into both the text and
					// upper-case columns, so 2.5 becomes '2.5'; the real column keeps its value.
					sql.append("update data1 set ");
					sql.append(column_name);
					sql.append("=cast(");
					sql.append(column_name_r);
					sql.append(" as text)");
					sql.append(",");
					sql.append(column_name_u);
					sql.append("=cast(");
					sql.append(column_name_r);
					sql.append(" as text)");
					sql.append(" where dbs_id=");
					sql.append(String.valueOf(dbs_id));

					db.execSQL(sql.toString());
				} else if (column_type == DbDescrColumns.TYPE_COLUMN_INTEGER && old_column_type == DbDescrColumns.TYPE_COLUMN_TEXT)// text => integer
				{
					// Text to integer first parses the leading integer part of the text into the
					// real column, then rewrites both text columns from that number. '12.7'
					// becomes 12 and '12'; text with no numeric prefix becomes 0 and '0'.
					sql.append("update data1 set ");
					sql.append(column_name_r);
					sql.append("=cast(");
					sql.append(column_name);
					sql.append(" as integer)");
					sql.append(" where dbs_id=");
					sql.append(String.valueOf(dbs_id));

					db.execSQL(sql.toString());

					sql.delete(0, sql.length());
					sql.append("update data1 set ");
					sql.append(column_name);

					sql.append("=cast(cast(");
					sql.append(column_name_r);
					sql.append(" as integer) as text)");
					sql.append(",");
					sql.append(column_name_u);

					sql.append("=cast(cast(");
					sql.append(column_name_r);
					sql.append(" as integer) as text)");
					sql.append(" where dbs_id=");
					sql.append(String.valueOf(dbs_id));

					db.execSQL(sql.toString());
				} else if (column_type == DbDescrColumns.TYPE_COLUMN_INTEGER && (old_column_type == DbDescrColumns.TYPE_COLUMN_REAL || old_column_type == DbDescrColumns.TYPE_COLUMN_CALC))// real or calc field
																								// => integer
				{
					// Real or calculated to integer rounds the real value, then rewrites the text
					// columns as its integer form: 2.6 rounds to 3.0 and the text becomes '3'.
					sql.append("update data1 set ");
					sql.append(column_name_r);
					sql.append("=ROUND(");
					sql.append(column_name_r);
					sql.append(")");
					sql.append(" where dbs_id=");
					sql.append(String.valueOf(dbs_id));

					db.execSQL(sql.toString());

					sql.delete(0, sql.length());
					sql.append("update data1 set ");
					sql.append(column_name);

					sql.append("=cast(cast(");
					sql.append(column_name_r);
					sql.append(" as integer) as text)");
					sql.append(",");
					sql.append(column_name_u);

					sql.append("=cast(cast(");
					sql.append(column_name_r);
					sql.append(" as integer) as text)");
					sql.append(" where dbs_id=");
					sql.append(String.valueOf(dbs_id));

					db.execSQL(sql.toString());
				} else if (column_type == DbDescrColumns.TYPE_COLUMN_INTEGER) {
					sql.append("update data1 set ");
					sql.append(column_name_r);
					sql.append("=0");
					sql.append(",");
					sql.append(column_name);
					sql.append("=''");
					sql.append(",");
					sql.append(column_name_u);
					sql.append("=''");
					sql.append(" where dbs_id=");
					sql.append(String.valueOf(dbs_id));

					db.execSQL(sql.toString());
				} else if (column_type == DbDescrColumns.TYPE_COLUMN_REAL && old_column_type == DbDescrColumns.TYPE_COLUMN_TEXT)// text => real
				{
					// Text to real fills the real column from the leading numeric part of the
					// text, so '3.75 m' gives 3.75; the text columns are kept.
					sql.append("update data1 set ");
					sql.append(column_name_r);
					sql.append("=cast(");
					sql.append(column_name);
					sql.append(" as real)");
					sql.append(" where dbs_id=");
					sql.append(String.valueOf(dbs_id));

					db.execSQL(sql.toString());
				} else if (column_type == DbDescrColumns.TYPE_COLUMN_REAL && !(old_column_type == DbDescrColumns.TYPE_COLUMN_INTEGER || old_column_type == DbDescrColumns.TYPE_COLUMN_CALC))// other => real
				{
					sql.append("update data1 set ");
					sql.append(column_name_r);
					sql.append("=0");
					sql.append(" where dbs_id=");
					sql.append(String.valueOf(dbs_id));

					db.execSQL(sql.toString());
				} else if (column_type == DbDescrColumns.TYPE_COLUMN_DATE)// => date
				{
					// A date never reuses earlier text, so both text columns are cleared whatever
					// the old type was.
					sql.append("update data1 set ");
					sql.append(column_name);
					sql.append("=''");
					sql.append(",");
					sql.append(column_name_u);
					sql.append("=''");
					sql.append(" where dbs_id=");
					sql.append(String.valueOf(dbs_id));

					db.execSQL(sql.toString());
				} else if (column_type == DbDescrColumns.TYPE_COLUMN_PHONE_NUMBER && !(old_column_type == DbDescrColumns.TYPE_COLUMN_TEXT || old_column_type == DbDescrColumns.TYPE_COLUMN_INTEGER))// => phone, values kept only from text or integer
				{
					sql.append("update data1 set ");
					sql.append(column_name);
					sql.append("=''");
					sql.append(",");
					sql.append(column_name_u);
					sql.append("=''");
					sql.append(" where dbs_id=");
					sql.append(String.valueOf(dbs_id));

					db.execSQL(sql.toString());
				} else if (column_type == DbDescrColumns.TYPE_COLUMN_LOCATION || column_type == DbDescrColumns.TYPE_COLUMN_PHOTO || column_type == DbDescrColumns.TYPE_COLUMN_BOOLEAN)// clear text values
				{
					sql.append("update data1 set ");
					sql.append(column_name);
					sql.append("=''");
					sql.append(",");
					sql.append(column_name_u);
					sql.append("=''");
					sql.append(" where dbs_id=");
					sql.append(String.valueOf(dbs_id));

					db.execSQL(sql.toString());
				} else if ((column_type == DbDescrColumns.TYPE_COLUMN_WEB_SITE || column_type == DbDescrColumns.TYPE_COLUMN_EMAIL || column_type == DbDescrColumns.TYPE_COLUMN_FILE) && old_column_type != DbDescrColumns.TYPE_COLUMN_TEXT)// clear text values
																												// unless converted from text
				{
					sql.append("update data1 set ");
					sql.append(column_name);
					sql.append("=''");
					sql.append(",");
					sql.append(column_name_u);
					sql.append("=''");
					sql.append(" where dbs_id=");
					sql.append(String.valueOf(dbs_id));

					db.execSQL(sql.toString());
				}

				// Every active calculated field whose formula mentions this slot's real column,
				// for example value04r, is recomputed for the whole database. The formula is
				// re-evaluated if the slot is now integer or real; otherwise that field's value
				// becomes 0. The match is a plain substring test on the formula text.
				cursor = getStructure(dbs_id, "", true);
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					if (cursor.getLong(cursor.getColumnIndex("column_type")) == DbDescrColumns.TYPE_COLUMN_CALC
							&& cursor.getString(cursor.getColumnIndex("column_formula")).contains(column_name_r)) {
						sql.delete(0, sql.length());
						sql.append("update data1 set ");
						sql.append(cursor.getString(cursor.getColumnIndex("column_name")));
						sql.append("r=");
						if (column_type == DbDescrColumns.TYPE_COLUMN_INTEGER || column_type == DbDescrColumns.TYPE_COLUMN_REAL) {
							sql.append(cursor.getString(cursor.getColumnIndex("column_formula")));
						} else {
							sql.append("0");
						}
						sql.append(" where dbs_id=");
						sql.append(String.valueOf(dbs_id));

						db.execSQL(sql.toString());
					}
				}

			}
			db.setTransactionSuccessful();// Commit transaction
		} catch (SQLException e) {
			// The message is returned instead of thrown, and endTransaction discards the structure
			// update together with the data conversion.
			stringReturn = e.getMessage();
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			db.endTransaction();
		}

		return stringReturn;

	}

	// ---проверка - используется ли в каком-нибудь вычисл.поле данное реквизит
	public String checkIsFieldInAnyFormula(String column_name, long dbs_id) {
		// Returns the display name of the first active calculated field whose formula contains
		// this slot's real column name, or an empty string when there is none. The test is plain
		// substring matching on the stored formula text.
		String nameCalcColumn = "";
		Cursor cursor = null;

		String column_name_r = column_name + "r";

		cursor = getStructure(dbs_id, "", true);
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			if (cursor.getLong(cursor.getColumnIndex("column_type")) == DbDescrColumns.TYPE_COLUMN_CALC
					&& cursor.getString(cursor.getColumnIndex("column_formula")).contains(column_name_r)) {
				nameCalcColumn = cursor.getString(cursor.getColumnIndex("column_rus_name"));
				break;
			}
		}
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		return nameCalcColumn;
	}

	// ---update a formula field in structure
	public String updateStructureColumnFormula(long _id, String column_name, long dbs_id, String formula, String formula_rus) {

		// Stores both formula texts. When formula is not blank, it also evaluates it as an SQL
		// expression into the slot's real column for every record of dbs_id, for example
		// value04r*value05r. If SQLite rejects the expression, the error message is returned and
		// the stored texts are rolled back with it, so this call leaves no formula behind that
		// failed here.
		String stringReturn = "";
		ContentValues cv = new ContentValues();
		cv.put("column_formula", formula);
		cv.put("column_formula_rus", formula_rus);

		db.beginTransaction(); // Start transaction
		try {
			db.update("structure", cv, "_id=?", new String[] { String.valueOf(_id) });
			// A blank formula is stored but not evaluated, so the real column keeps its previous
			// values.
			if (formula.trim().length() > 0) {
				// записать значения в реквизит
				String column_name_r = column_name + "r";
				String sDbsId = String.valueOf(dbs_id);
				// formula is spliced into the statement as raw SQL, so it must be a valid
				// expression over data1 columns.
				db.execSQL("update data1 set " + column_name_r + "=" + formula + " where dbs_id=" + sDbsId);
			}
			db.setTransactionSuccessful();// Commit transaction
		} catch (SQLException e) {
			stringReturn = e.getMessage();
		} finally {
			db.endTransaction();
		}
		return stringReturn;
	}

	// ---update a column_rus_name in structure
	public void updateStructureColumnRusName(long _id, String column_rus_name) {

		// Changes only the field's label; type, sort order and record values are untouched.
		ContentValues cv = new ContentValues();
		cv.put("column_rus_name", column_rus_name);

		db.beginTransaction();// Start transaction
		try {
			db.update("structure", cv, "_id=?", new String[] { String.valueOf(_id) });

			db.setTransactionSuccessful();// Commit transaction
		} catch (SQLException e) {

		} finally {
			db.endTransaction();
		}
	}

	// ---update a sort number in structure
	public void updateStructureColumnNumberForSort(long _id, long column_number_sort) {

		// Writes the given sort number as is. Unlike moveStructureColumn, it does not renumber
		// neighbours, so duplicates are possible.
		ContentValues cv = new ContentValues();
		cv.put("column_number_sort", column_number_sort);

		db.beginTransaction();// Start transaction
		try {
			db.update("structure", cv, "_id=?", new String[] { String.valueOf(_id) });

			db.setTransactionSuccessful();// Commit transaction
		} catch (SQLException e) {

		} finally {
			db.endTransaction();
		}

	}

	// ---update a barcode in structure
	public void updateStructureColumnBarcode(long _id, long barcode) {

		// Sets the barcode flag directly, without the type checks that addStructureColumn and
		// updateStructureColumnType apply.
		ContentValues cv = new ContentValues();
		cv.put("barcode", barcode);

		db.beginTransaction();// Start transaction
		try {
			db.update("structure", cv, "_id=?", new String[] { String.valueOf(_id) });

			db.setTransactionSuccessful();// Commit transaction
		} catch (SQLException e) {

		} finally {
			db.endTransaction();
		}

	}

	// ---update a text value
	public String updateValueText(long _id, String column_name, String value) {
		// Writes a text value and its upper-case copy for one record. toUpperCase uses the default
		// locale, so 'Main st' is stored as 'MAIN ST'. Calculated fields are not recomputed here.
		// Returns an empty string on success or the SQLException message.
		String stringReturn = "";
		db.beginTransaction();// Start transaction
		ContentValues cv = new ContentValues();
		cv.put(column_name, value);
		cv.put(column_name + "u", value.toUpperCase());

		try {
			db.update("data1", cv, "_id=?", new String[] { String.valueOf(_id) });

			db.setTransactionSuccessful();// Commit transaction
		} catch (SQLException e) {
			stringReturn = e.getMessage();
		} finally {
			db.endTransaction();
		}
		return stringReturn;
	}

	// ---update a real value
	public String updateValueReal(long _id, String column_name, double value) {
		// Stores a number in the slot's real column and empties its text and upper-case columns.
		// It then recomputes the record's calculated fields in the same transaction, so a failing
		// formula also rolls back the new value, and its message is returned.
		String stringReturn = "";
		db.beginTransaction();// Start transaction
		ContentValues cv = new ContentValues();
		cv.put(column_name, "");
		cv.put(column_name + "u", "");
		cv.put(column_name + "r", value);

		try {
			db.update("data1", cv, "_id=?", new String[] { String.valueOf(_id) });
			// Relies on DbDescrColumns.DbStructure describing the database this record belongs to.
			updateAllCalcFieldsForRecord(_id);
			db.setTransactionSuccessful();// Commit transaction
		} catch (SQLException e) {
			stringReturn = e.getMessage();
		} finally {
			db.endTransaction();
		}
		return stringReturn;
	}

	// ---update a integer value
	public String updateValueInteger(long _id, String column_name, String value, long longValue) {
		// Keeps the integer in three forms: the caller's text, its upper-case copy and the real
		// column. Text '42' with longValue 42 stores '42', '42' and 42.0. It then recalculates the
		// same way updateValueReal does.
		String stringReturn = "";
		double realValue = longValue;
		db.beginTransaction();// Start transaction
		ContentValues cv = new ContentValues();
		cv.put(column_name, value);
		cv.put(column_name + "u", value.toUpperCase());
		cv.put(column_name + "r", realValue);

		try {
			db.update("data1", cv, "_id=?", new String[] { String.valueOf(_id) });
			updateAllCalcFieldsForRecord(_id);
			db.setTransactionSuccessful();// Commit transaction
		} catch (SQLException e) {
			stringReturn = e.getMessage();
		} finally {
			db.endTransaction();
		}
		return stringReturn;
	}

	// update values of all calculated fields in one record
	public void updateAllCalcFieldsForRecord(long _id) {
		int i, countFields;
		DbDescrColumn dbDescrColumn;
		StringBuilder sql;

		// Re-evaluates, for one record, each calculated field that has a non-blank formula. It
		// reads the in-memory DbDescrColumns.DbStructure, not the structure table, so that list
		// must be loaded for the record's database. Updates run one statement at a time in list
		// order, so a formula reading another calculated field sees its new value only if that
		// field is earlier. Exceptions reach the caller, which owns the transaction.
		countFields = DbDescrColumns.DbStructure.size();
		sql = new StringBuilder();
		for (i = 0; i < countFields; i++) {
			dbDescrColumn = DbDescrColumns.DbStructure.get(i);
			if (dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_CALC && dbDescrColumn.column_formula.trim().length() > 0) {
				// записать значения в реквизит
				sql.delete(0, sql.length());
				sql.append("update data1 set ");
				sql.append(dbDescrColumn.column_name);
				sql.append("r=");
				sql.append(dbDescrColumn.column_formula);
				sql.append(" where _id=");
				sql.append(String.valueOf(_id));
				db.execSQL(sql.toString());
			}
		}
	}

	// update values of all calculated fields in all DB
	public void updateAllCalcFieldsForDb(long dbs_id) {
		int i;
		Cursor cursor = null;
		StringBuilder sql;

		DbDescrColumns.DbStructure.size();
		sql = new StringBuilder();
		// Recomputes every active calculated field for all records of dbs_id, reading formulas
		// from the structure table. It opens no transaction of its own, so each update stands
		// alone unless the caller has one open. The finally block closes the cursor even when an
		// update throws.
		cursor = getStructure(dbs_id, "", true);
		try {
			for (i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				if (cursor.getLong(cursor.getColumnIndex("column_type")) == DbDescrColumns.TYPE_COLUMN_CALC) {
					// записать значения в реквизит
					sql.delete(0, sql.length());
					sql.append("update data1 set ");
					sql.append(cursor.getString(cursor.getColumnIndex("column_name")));
					sql.append("r=");
					sql.append(cursor.getString(cursor.getColumnIndex("column_formula")));
					sql.append(" where dbs_id=");
					sql.append(String.valueOf(dbs_id));
					db.execSQL(sql.toString());
				}
			}
		} finally {
			cursor.close();
		}
	}

	// ---get a value of one column of a data record
	public String getValue(long dataId, String nameColumn) {
		Cursor cursor;
		String value = "";

		// nameColumn is placed into the SQL unquoted, so it must be an existing column name. An
		// empty string comes back when the record does not exist or reading fails, so a missing
		// record and an empty value look the same to the caller.
		String sql = "SELECT " + nameColumn + " FROM data1 WHERE _id=" + dataId;
		cursor = db.rawQuery(sql, null);
		try {
			if (cursor.moveToFirst()) {
				value = cursor.getString(0);
			}
		} catch (Exception ex) {

		} finally {
			cursor.close();
		}
		return value;
	}

	/**
	 * Runs caller-built SQL on the open handle with no transaction and no error handling.
	 */
	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	// ---insert an empty data record into the database---
	public long insertData(long dbs_id) {
		// Adds a record holding only dbs_id; every value column takes its default. Returns the new
		// _id, or -1 on failure. A thrown SQLException also leaves its message in
		// DbDescrColumns.textException.
		long newDataId;
		ContentValues cv = new ContentValues();
		cv.put("dbs_id", dbs_id);
		try {
			newDataId = db.insert("data1", null, cv);
		} catch (SQLException e) {
			newDataId = -1;
			DbDescrColumns.textException = e.getMessage();
		}
		return newDataId;
	}

	// ---copy a data record into the database
	public long copyData(long dataId, long dbs_id) {
		// Duplicates one record into dbs_id inside one transaction. It inserts an empty record,
		// reads the source's sixty value columns and writes them onto the new row. Returns the new
		// _id, or -1 with the message in DbDescrColumns.textException if anything throws. If the
		// source _id does not exist, the empty new record is still committed and its id returned.
		// Photo files are not copied.
		String sql;
		Cursor cursor = null;
		db.beginTransaction(); // Start transaction
		// insertData runs inside this transaction, so a later failure also removes the new empty
		// record.
		long newdataId = insertData(dbs_id);
		String sDataId = String.valueOf(dataId);
		sql = "SELECT value01,value02,value03,value04,value05"
				+ ",value06,value07,value08,value09,value10,value11"
				+ ",value12,value13,value14,value15,value16,value17"
				+ ",value18,value19,value20"
				+ ",value01u,value02u,value03u,value04u,value05u"
				+ ",value06u,value07u,value08u,value09u,value10u,value11u"
				+ ",value12u,value13u,value14u,value15u,value16u,value17u"
				+ ",value18u,value19u,value20u"
				+ ",value01r,value02r,value03r,value04r,value05r"
				+ ",value06r,value07r,value08r,value09r,value10r"
				+ ",value11r,value12r,value13r,value14r,value15r"
				+ ",value16r,value17r,value18r,value19r,value20r"
				+ " FROM data1 WHERE _id=" + sDataId;
		// Cursor indexes follow the select list: 0 to 19 are the text columns, 20 to 39 the
		// upper-case copies and 40 to 59 the real columns.
		cursor = db.rawQuery(sql, null);
		ContentValues cv = new ContentValues();

		try {
			if (cursor.moveToFirst()) {
				cv.put("value01", cursor.getString(0));
				cv.put("value02", cursor.getString(1));
				cv.put("value03", cursor.getString(2));
				cv.put("value04", cursor.getString(3));
				cv.put("value05", cursor.getString(4));
				cv.put("value06", cursor.getString(5));
				cv.put("value07", cursor.getString(6));
				cv.put("value08", cursor.getString(7));
				cv.put("value09", cursor.getString(8));
				cv.put("value10", cursor.getString(9));
				cv.put("value11", cursor.getString(10));
				cv.put("value12", cursor.getString(11));
				cv.put("value13", cursor.getString(12));
				cv.put("value14", cursor.getString(13));
				cv.put("value15", cursor.getString(14));
				cv.put("value16", cursor.getString(15));
				cv.put("value17", cursor.getString(16));
				cv.put("value18", cursor.getString(17));
				cv.put("value19", cursor.getString(18));
				cv.put("value20", cursor.getString(19));

				cv.put("value01u", cursor.getString(20));
				cv.put("value02u", cursor.getString(21));
				cv.put("value03u", cursor.getString(22));
				cv.put("value04u", cursor.getString(23));
				cv.put("value05u", cursor.getString(24));
				cv.put("value06u", cursor.getString(25));
				cv.put("value07u", cursor.getString(26));
				cv.put("value08u", cursor.getString(27));
				cv.put("value09u", cursor.getString(28));
				cv.put("value10u", cursor.getString(29));
				cv.put("value11u", cursor.getString(30));
				cv.put("value12u", cursor.getString(31));
				cv.put("value13u", cursor.getString(32));
				cv.put("value14u", cursor.getString(33));
				cv.put("value15u", cursor.getString(34));
				cv.put("value16u", cursor.getString(35));
				cv.put("value17u", cursor.getString(36));
				cv.put("value18u", cursor.getString(37));
				cv.put("value19u", cursor.getString(38));
				cv.put("value20u", cursor.getString(39));

				// Real columns are read with getDouble so numbers are copied as numbers rather
				// than through text.
				cv.put("value01r", cursor.getDouble(40));
				cv.put("value02r", cursor.getDouble(41));
				cv.put("value03r", cursor.getDouble(42));
				cv.put("value04r", cursor.getDouble(43));
				cv.put("value05r", cursor.getDouble(44));
				cv.put("value06r", cursor.getDouble(45));
				cv.put("value07r", cursor.getDouble(46));
				cv.put("value08r", cursor.getDouble(47));
				cv.put("value09r", cursor.getDouble(48));
				cv.put("value10r", cursor.getDouble(49));
				cv.put("value11r", cursor.getDouble(50));
				cv.put("value12r", cursor.getDouble(51));
				cv.put("value13r", cursor.getDouble(52));
				cv.put("value14r", cursor.getDouble(53));
				cv.put("value15r", cursor.getDouble(54));
				cv.put("value16r", cursor.getDouble(55));
				cv.put("value17r", cursor.getDouble(56));
				cv.put("value18r", cursor.getDouble(57));
				cv.put("value19r", cursor.getDouble(58));
				cv.put("value20r", cursor.getDouble(59));

				// Writes onto the freshly inserted row by its id; an insert that returned -1
				// matches no row.
				db.update("data1", cv, "_id=?", new String[] { String.valueOf(newdataId) });

			}
			db.setTransactionSuccessful();// Commit transaction
		} catch (Exception ex) {
			newdataId = -1;
			DbDescrColumns.textException = ex.getMessage();
		} finally {
			db.endTransaction();
		}

		// Closed only after the transaction has ended.
		cursor.close();
		return newdataId;
	}

	/**
	 * Deletes every file in the app's private files directory whose name starts with prefix;
	 * deleteDb passes photo plus the padded database id. File.delete reports failure by returning
	 * false, which is ignored here.
	 */
	private void deletePhotos(String prefix) {
		int i;
		String currentPathFilesDir = this.context.getFilesDir().getAbsolutePath();
		File currentFilesDir = new File(currentPathFilesDir);
		String children[] = currentFilesDir.list();
		for (i = 0; i < children.length; i++) {
			if (children[i].startsWith(prefix)) {
				File photoFile = new File(currentPathFilesDir, children[i]);
				if (photoFile.exists())
					photoFile.delete();
			}
		}
	}

	// ---delete a data record from the database
	public void deleteData(long dataId, long dbs_id) {
		// Deletes one record, then deletes each existing photo file for its twenty slots. Each
		// file name comes from SomeUsefulFunctions.createNamePhotoFile, with the database id taken
		// from DbDescrColumns.DataBaseId. The deleted files are not restored if the transaction
		// later fails.
		db.beginTransaction();// Start transaction
		String nameFile;
		File file;
		try {
			String sql = "delete from data1 where _id=" + String.valueOf(dataId);
			db.execSQL(sql);
			int countFields = 20;
			String pathDir = context.getFilesDir().getAbsolutePath();
			StringBuilder column_name = new StringBuilder();
			column_name.append("");
			// Builds value01 to value20 by padding one-digit numbers with a zero: 7 gives value07
			// and 12 gives value12.
			for (int i = 1; i <= countFields; i++) {
				column_name.delete(0, column_name.length());
				column_name.append("value");
				String sFieldNumber = String.valueOf(i);
				if (sFieldNumber.length() < 2)
					column_name.append("0");
				column_name.append(sFieldNumber);
				nameFile = SomeUsefulFunctions.createNamePhotoFile(DbDescrColumns.DataBaseId, dataId, column_name.toString());
				nameFile = pathDir + "/" + nameFile;
				file = new File(nameFile);
				if (file.exists())
					file.delete();
			}
			db.setTransactionSuccessful();// Commit transaction
		} catch (SQLException e) {

		} finally {
			db.endTransaction();
		}

	}

	// ---get a list of data as a list (value1+values1r)
	public Cursor getData1(long dbs_id, String order_by, String where) {

		// Selects _id, the twenty text columns and the twenty real columns of one database, 41
		// columns in that order; upper-case copies are left out. where and order_by are appended
		// raw after the dbs_id filter, so a non-empty where must begin with a connector, as in
		// "and value01u like '%OST%'". Both must be non-null. The cursor is moved to its first
		// row.
		StringBuilder sql = new StringBuilder();
		sql.append("select _id,");
		sql.append("value01,value02,value03,value04,");
		sql.append("value05,value06,value07,value08,value09,value10,");
		sql.append("value11,value12,value13,value14,value15,value16,");
		sql.append("value17,value18,value19,value20");
		sql.append(",value01r,value02r,value03r,value04r,");
		sql.append("value05r,value06r,value07r,value08r,value09r,value10r,");
		sql.append("value11r,value12r,value13r,value14r,value15r,value16r,");
		sql.append("value17r,value18r,value19r,value20r");
		sql.append(" from data1 where dbs_id=");
		sql.append(String.valueOf(dbs_id));
		if (where.length() > 0) {
			sql.append(" ");
			sql.append(where);
		}
		if (order_by.length() > 0) {
			sql.append(" ");
			sql.append(order_by);
		}

		Cursor cursor = db.rawQuery(sql.toString(), null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	// ---get a list of data as a list (user query)
	public Cursor getData2(long dbs_id, String select, String order_by, String where) {

		// Same shape as getData1, but the caller supplies the whole select clause, for example
		// "select _id,value01,value05r". The from clause and the dbs_id filter are always added
		// here.
		StringBuilder sql = new StringBuilder();
		sql.append(select);
		sql.append(" from data1 where dbs_id=");
		sql.append(String.valueOf(dbs_id));
		if (where.length() > 0) {
			sql.append(" ");
			sql.append(where);
		}
		if (order_by.length() > 0) {
			sql.append(" ");
			sql.append(order_by);
		}

		Cursor cursor = db.rawQuery(sql.toString(), null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Runs any caller-built query and moves the cursor to its first row when there is one.
	 */
	public Cursor getCustomCursor(String sql) {
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	// ---get help as a list
	public Cursor getHelp(String item, String lang) {

		// Bound parameters match item and lang exactly. Lines come back in numsort order with the
		// cursor on the first; an item with no lines in that language gives an empty cursor.
		Cursor cursor = db.rawQuery("select help0 from help" + " where item=? and lang=? order by numsort",
				new String[] { String.valueOf(item), String.valueOf(lang) });
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * File name of the single SQLite database that holds every user database.
	 */
	private static final String DATABASE_NAME = "MyDBs";
	/**
	 * Raising this triggers onUpgrade on the next open. onUpgrade runs schema steps for thresholds
	 * 8 and 15 and reloads help on any increase.
	 */
	private static final int DATABASE_VERSION = 16;
}
