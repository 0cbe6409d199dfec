/*
 * Shared helper that opens or creates private SQLite databases through the Context, can reset a
 * fixed set of tables, and closes databases. createDatabase drops and recreates six tables on each
 * call, while openDatabase only opens or creates the file and adds no tables, so a fresh database
 * gets tables only through createDatabase.
 */
package com.fentalia.meikangpatient.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

/**
 * 本类是{@link SQLiteDatabase}的创立和获取的一个工具。
 */
public class SqliteDBGetter {
    //数据库存放路径。
    public static final String DATABASE_PATH = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/com.fentalia.meikangpatient/";
    /**
     * Created eagerly when the class loads; newInstance returns this same object on every call.
     */
    private static final SqliteDBGetter getter = new SqliteDBGetter();

    private SqliteDBGetter() {
    }

    /**
     * @return 本类的单例
     */
    public static SqliteDBGetter newInstance() {
        return getter;
    }

    /**
     * 创建数据库。
     */
    public SQLiteDatabase createDatabase(Context context, String database_name, SQLiteDatabase database1) {
        // Opens the named database in the app's private database folder, creating the file if it
        // does not exist.
        SQLiteDatabase database = context.openOrCreateDatabase(database_name, Context.MODE_PRIVATE, null);

        // Every table is dropped before its CREATE, so each call to createDatabase deletes all
        // existing rows in these six tables and starts them empty.
        database.execSQL("DROP TABLE IF EXISTS testreferencevalue");
        database.execSQL("CREATE TABLE IF NOT EXISTS testreferencevalue (id INTEGER PRIMARY KEY AUTOINCREMENT, testItemCode VARCHAR, testMaxValue float,testMinValue float, testMaxValueGirl float,testMinValueGirl float, unit VARCHAR,maxAge int, minAge int,maxAgeGirl int, minAgeGirl int)");
        database.execSQL("DROP TABLE IF EXISTS medications");
        database.execSQL("CREATE TABLE IF NOT EXISTS medications (id INTEGER PRIMARY KEY AUTOINCREMENT, medicationName VARCHAR, nameFastCode VARCHAR,enName VARCHAR, brand VARCHAR,brandFastCode VARCHAR, indication text,contraindication text, usageAndDosage text,adverseReactions text, pharmacology text,drugInteractions text, preparationAndSpecifications text,notes int, manufacturer VARCHAR)");
        database.execSQL("DROP TABLE IF EXISTS familyMembers");
        database.execSQL("CREATE TABLE IF NOT EXISTS familyMembers (id INTEGER PRIMARY KEY AUTOINCREMENT, patientId long,realName VARCHAR, relation VARCHAR,imageName VARCHAR, height VARCHAR, idcard VARCHAR)");
        database.execSQL("DROP TABLE IF EXISTS sportAdvices");
        database.execSQL("CREATE TABLE IF NOT EXISTS sportAdvices (id INTEGER PRIMARY KEY AUTOINCREMENT, disease VARCHAR,suggest VARCHAR)");
        database.execSQL("DROP TABLE IF EXISTS recipes");
        database.execSQL("CREATE TABLE IF NOT EXISTS recipes (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR,imgUrl VARCHAR,materialMain VARCHAR,materialAssist VARCHAR,practices VARCHAR)");
        database.execSQL("DROP TABLE IF EXISTS testProjectItem");
        database.execSQL("CREATE TABLE IF NOT EXISTS testProjectItem (id INTEGER PRIMARY KEY AUTOINCREMENT, testItemName VARCHAR,testItemCode VARCHAR,testKindCode VARCHAR)");
        // The returned database is open; the caller owns it and should release it through
        // closeDatabase.
        return database;
    }

    /**
     * 打开数据库并返回一个SQLiteDatabase实例。
     */
    public SQLiteDatabase openDatabase(Context context, String database_name) throws Exception {
        try {
            // If the file is missing an empty database is created, without any of the tables from
            // createDatabase.
            return context.openOrCreateDatabase(database_name, Context.MODE_PRIVATE, null);
        } catch (Exception e) {
            // The rethrown Exception carries only the message, so the original exception type and
            // stack trace are lost to callers.
            throw new Exception(e.getMessage());
        }
    }


    public void closeDatabase(SQLiteDatabase db) {
        db.close();
    }

}
