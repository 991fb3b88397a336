/*
 * On a broadcast, asks InitService to update the database from the databasePath extra when the
 * intent carries one, and otherwise from the app path stored in app_info.
 */
package com.galverix.faceflag.dbms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galverix.faceflag.services.InitService;

public class DatabaseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent!=null && intent.getStringExtra("databasePath")!=null) {
            InitService.getInstance(context).updateDatabase(context, intent.getExtras().getString("databasePath"));
        }else{
            InitService.getInstance(context).updateDatabase(context, DatabaseFactory.getInstance(context).getAppInfo().getAppPath());
        }
    }
}
