/*
 * Wraps one SQLite file as a process-wide SQLiteOpenHelper singleton whose tables come from a
 * supplied file, not from onCreate. copyOnlineDatabase overwrites that file with downloaded bytes
 * and clears update flags on InitService. The readers run raw SQL through executeQuery to load app
 * settings, poets, poetry types, languages and poems, each narrowing the one before by poet, type
 * and language ids. updateAppInfo writes settings back to app_info.
 */
package com.galverix.faceflag.dbms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galverix.faceflag.entities.AppInfo;
import com.galverix.faceflag.entities.Language;
import com.galverix.faceflag.entities.Poet;
import com.galverix.faceflag.entities.Poetry;
import com.galverix.faceflag.entities.PoetryType;
import com.galverix.faceflag.services.InitService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DatabaseFactory extends SQLiteOpenHelper {

    /**
     * Holds the one instance handed out by getInstance; the first caller's Context is the one
     * kept.
     */
    private static DatabaseFactory databaseFactory;
    private Context mContext;
    private static final String DATABASE_NAME = "faceflag.db";
    private static final int DATABASE_VERSION = 3;
    /**
     * Absolute path of the file that copyOnlineDatabase overwrites; it stays empty if looking up
     * the path throws.
     */
    private String DATABASE_PATH="";

    private List<Poetry> poetries=new ArrayList<>();

    public DatabaseFactory(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        try {
            this.mContext = context;
            DATABASE_PATH = mContext.getDatabasePath(DATABASE_NAME).getAbsolutePath();
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Synchronized so concurrent first calls cannot create two helpers on the same file; later
     * calls ignore their context argument.
     */
    public static synchronized DatabaseFactory getInstance(Context context){
        if(databaseFactory == null){
            databaseFactory = new DatabaseFactory(context);
        }
        return databaseFactory;
    }


    public boolean isTableExists(String tableName) {
        boolean isTableExists = false;
        try {
            // sqlEscapeString wraps the name in single quotes and doubles any quote inside it, so
            // the name is compared as a string literal.
            Cursor cursor = executeQuery("SELECT * FROM sqlite_master WHERE type='table' AND tbl_name = " + DatabaseUtils.sqlEscapeString(tableName));
            isTableExists = cursor.moveToFirst();
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // False both when no row matches and when the query fails for any reason.
        return isTableExists;
    }


    public void copyOnlineDatabase(byte[] databaseFile) {
        try {
            File outFile = new File(DATABASE_PATH);
            OutputStream outputStream = new FileOutputStream(outFile);
            // The helper's connection is opened and closed before the bytes are written, so the
            // next getReadableDatabase call opens a new connection on the replaced file.
            SQLiteDatabase db = this.getReadableDatabase();
            db.close();
            outputStream.write(databaseFile);
            outputStream.flush();
            outputStream.close();
            // The success message appears only for an update flagged by the user; both flags are
            // cleared afterwards either way.
            if(InitService.isUserDatabaseUpdated) {
                InitService.showShortMessage(mContext, "Universities list successfully updated");
            }

            InitService.isUserDatabaseUpdated = false;
            InitService.isDatabaseUpdating = false;

        } catch (IOException e) {
            e.printStackTrace();
            // On a write failure only the updating flag is cleared, and isUserDatabaseUpdated
            // keeps its value.
            InitService.isDatabaseUpdating = false;
        }
    }
    


    public AppInfo getAppInfo(){
        AppInfo appInfo;
        try{
            Cursor cursor = executeQuery("SELECT * FROM app_info;");
            if (cursor.moveToFirst()) {
                // The loop body returns after building one AppInfo, so only the first row of
                // app_info is ever read.
                do {
                    appInfo = new AppInfo(
                            cursor.getDouble(cursor.getColumnIndex("version")),
                            cursor.getString(cursor.getColumnIndex("package")),
                            cursor.getInt(cursor.getColumnIndex("is_first_run")),
                            cursor.getString(cursor.getColumnIndex("path")),
                            cursor.getString(cursor.getColumnIndex("about")),
                            cursor.getString(cursor.getColumnIndex("policy")),
                            cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getString(cursor.getColumnIndex("key")),
                            cursor.getString(cursor.getColumnIndex("tutorial_path")),
                            cursor.getString(cursor.getColumnIndex("feature")),
                            cursor.getString(cursor.getColumnIndex("last_update")),
                            cursor.getString(cursor.getColumnIndex("contact_us"))
                    );
                    cursor.close();
                    return appInfo;
                } while (cursor.moveToNext());
            }else{
                cursor.close();
                return null;
            }

        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }


    public void updateAppInfo(AppInfo appInfo){
        SQLiteDatabase writableDatabase = getWritableDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("version", appInfo.getVersion());
            contentValues.put("package", appInfo.getAppPackage());
            contentValues.put("is_first_run", appInfo.getIsFirstRun());
            contentValues.put("path", appInfo.getAppPath());
            contentValues.put("about", appInfo.getAbout());
            contentValues.put("policy", appInfo.getPolicy());
            contentValues.put("name", appInfo.getName());
            contentValues.put("key", appInfo.getKey());
            contentValues.put("tutorial_path", appInfo.getTutorialPath());
            contentValues.put("feature", appInfo.getFeature());
            contentValues.put("last_update", appInfo.getLastUpdate().toString());
            contentValues.put("contact_us", appInfo.getContactUs());
            // A null where clause applies these values to every row of app_info.
            writableDatabase.update("app_info", contentValues, null, null);
        } finally {
            writableDatabase.close();
        }
    }


    public List<Poet> getPoets(){
        List<Poet> poetList=new ArrayList<>();
        try {
            Cursor cursor = executeQuery("SELECT * FROM poet;");
            while (cursor.moveToNext()) {
                poetList.add(new Poet(
                        cursor.getInt(0),
                        cursor.getString(1)
                ));
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // Returning from finally hands back whatever rows were read so far and discards any
            // exception, so a failed query yields an empty or partial list.
            return poetList;
        }
    }

    public List<PoetryType> getPoetryType(Integer poetId){
        List<PoetryType> poetryTypeList=new ArrayList<>();
        try {
            // DISTINCT keeps one row per type that has at least one poem by this poet; e.g. three
            // poems of type 2 give a single entry for type 2.
            Cursor cursor = executeQuery("SELECT DISTINCT pt.id, pt.name FROM poetry_type pt INNER JOIN poetry p ON pt.id=p.poetry_type_id AND p.poet_id=" + poetId);
            while (cursor.moveToNext()) {
                poetryTypeList.add(new PoetryType(
                        cursor.getInt(0),
                        cursor.getString(1)
                ));
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            return poetryTypeList;
        }
    }

    public List<Language> getPoetryLanguage(Integer poetId, Integer poetryTypeId){
        List<Language> languageList=new ArrayList<>();
        try {
            // Same pattern as getPoetryType, narrowed further to languages that have poems of the
            // given type by the given poet.
            Cursor cursor = executeQuery("SELECT DISTINCT l.id, l.name FROM language l INNER JOIN poetry p ON l.id=p.language_id AND p.poetry_type_id="+poetryTypeId+" AND p.poet_id=" + poetId);
            while (cursor.moveToNext()) {
                languageList.add(new Language(
                        cursor.getInt(0),
                        cursor.getString(1)
                ));
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            return languageList;
        }
    }



    public List<Poetry> getPoetries(Integer poetId, Integer poetryTypeId, Integer languageId){
        List<Poetry> poetryList=new ArrayList<>();
        // This reader has no try block, so errors while reading rows reach the caller.
        Cursor cursor = executeQuery("SELECT * FROM poetry WHERE poet_id="+poetId+" AND poetry_type_id="+poetryTypeId+" AND language_id="+languageId);
        while (cursor.moveToNext()){
            // Columns are read by position, so the poetry table's column order must match this
            // constructor: four integer columns, then one text column.
            poetryList.add(new Poetry(
                    cursor.getInt(0),
                    cursor.getInt(1),
                    cursor.getInt(2),
                    cursor.getInt(3),
                    cursor.getString(4)
            ));
        }
        cursor.close();
        return poetryList;
    }


    public Cursor executeQuery(String sqlQuery){
        try{
            // With no selection arguments the SQL must be complete as passed; the callers
            // concatenate ids and names into it.
            return getReadableDatabase().rawQuery(sqlQuery, null);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Returns null when opening the database or running the query throws.
        return null;
    }



    /**
     * No tables are created here; the readers rely on tables present in the file written by
     * copyOnlineDatabase.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * A version change leaves the existing data untouched.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
