/*
 * On a broadcast, reads the version and path from the first app_info row and, when the version
 * differs case-insensitively from the literal it is compared against, asks InitService to update
 * the database from that stored path.
 */
package com.galverix.faceflag.dbms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.galverix.faceflag.services.InitService;

public class DatabaseCheckReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Cursor cursor = DatabaseFactory.getInstance(context).executeQuery("SELECT version, path FROM app_info");
        if (cursor.moveToFirst() && !cursor.getString(0).equalsIgnoreCase("1.04")) {
            InitService.getInstance(context).updateDatabase(context, cursor.getString(1));
        }
        cursor.close();
    }

}
