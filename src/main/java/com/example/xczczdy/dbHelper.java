/*
 * SQLiteOpenHelper for the local database: by default it opens "TestDB.db" at version 1, and the
 * other constructor takes any name and version. When the file is first created it builds the Users
 * and TestLogs tables and seeds a single admin row in Users.
 */
package com.example.xczczdy;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class dbHelper extends SQLiteOpenHelper {

    public dbHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    public dbHelper(Context context){
        super(context,"TestDB.db",null,1);
    }

    /**
     * Called only when the database file does not exist yet, so the admin row is seeded once and
     * is not added again on later opens.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //创建用户信息表
        db.execSQL("create table Users (_id integer primary key autoincrement,"
        + "user_id varchar,"
        + "user_name varchar,"
        + "password varchar,"
        + "level varchar,"
        + "remark varchar)");
        //创建操作日志表
        db.execSQL("create table TestLogs (_id integer primary key autoincrement,"
        + "clhp varchar,"
        + "hpzl varchar,"
        + "vin varchar,"
        + "zbzl int,"
        + "zzl int,"
        + "jcff varchar,"
        + "qyxs float,"
        + "mbqyl int,"
        + "bcsj int,"

        + "jcsjF datetime,"
        + "qylF int,"
        + "jcjgF varchar,"

        + "jcsjR datetime,"
        + "qylR int,"
        + "jcjgR varchar,"

        + "czy varchar,"

        + "by1 varchar,"
        + "by2 varchar,"
        + "by3 varchar)");

        //新建超级管理员
        ContentValues values = new ContentValues();
        values.put("user_id", "1");
        values.put("user_name", "admin");
        values.put("password", "1");
        values.put("level", "1");
        values.put("remark", "超级管理员");
        //插入数据
        long rowId = db.insert("Users", null, values);
        // insert returns -1 when it fails, so any id of zero or more counts as success; either
        // outcome is only logged.
        if(rowId >=0){
            Log.i("Test","默认用户信息插入成功");
        }else{
            Log.i("Test","默认用户信息插入失败");
        }
    }

    /**
     * Left empty, so raising the version passed to the constructor keeps the existing tables
     * exactly as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
