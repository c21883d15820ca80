/*
 * Keeps app settings in the private "config" SharedPreferences of the application instance held in
 * PlatformApplication.mApp, so every method needs PlatformApplication.onCreate to have run first.
 * Getters fall back to defaults: a fixed nickname, true for both visibility flags and an empty set
 * for recent files. Setters write with commit, which is synchronous. The recent-file list is
 * stored as a set of paths and rebuilt into FileSharingInformation objects when it is read.
 */
package com.obvirel.be2share.fileshare.app;

import android.content.SharedPreferences;

import com.obvirel.be2share.platform.DataManager.FileSharingInformation;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class ConfigData {
    public static boolean debugMode = false;
    public static String getNickName(){
        SharedPreferences pref = PlatformApplication.mApp.getSharedPreferences("config", 0);
        return pref.getString("nick", "닉네임1");
    }

    public static void setNickName(String nick){
        SharedPreferences.Editor edit = PlatformApplication.mApp.getSharedPreferences("config", 0).edit();
        edit.putString("nick", nick);
        edit.commit();
    }

    public static boolean isVisibleAdvice(){
        SharedPreferences pref = PlatformApplication.mApp.getSharedPreferences("config", 0);
        return pref.getBoolean("advice", true);
    }

    public static boolean isVisibleAdvertisement(){
        SharedPreferences pref = PlatformApplication.mApp.getSharedPreferences("config", 0);
        return pref.getBoolean("advertisement", true);
    }

    public static void setVisibleAdvice(boolean visible){
        SharedPreferences.Editor edit = PlatformApplication.mApp.getSharedPreferences("config", 0).edit();
        edit.putBoolean("advice", visible);
        edit.commit();
    }

    public static void setVisibleAdvertisement(boolean visible){
        SharedPreferences.Editor edit = PlatformApplication.mApp.getSharedPreferences("config", 0).edit();
        edit.putBoolean("advertisement", visible);
        edit.commit();
    }

    public static void putRecentSharedFileList(ArrayList<FileSharingInformation> listFile){
        SharedPreferences.Editor edit = PlatformApplication.mApp.getSharedPreferences("config", 0).edit();
        // Only paths are stored, so duplicate paths collapse into one entry. The LinkedHashSet
        // keeps first-seen order here, though the set read back from preferences need not keep
        // that order.
        Set<String> list = new LinkedHashSet<String>();
        for(int i=0;i<listFile.size();i++){
            list.add(listFile.get(i).path);
        }
        edit.putStringSet("recent_list", list);
        edit.commit();
    }

    public static ArrayList<FileSharingInformation> getRecentSharedFileList(){
        SharedPreferences pref = PlatformApplication.mApp.getSharedPreferences("config", 0);
        Set<String> list = new LinkedHashSet<String>();
        list = pref.getStringSet("recent_list", list);

        Iterator iter = list.iterator();
        ArrayList<FileSharingInformation> listFile = new ArrayList<FileSharingInformation>();
        while(iter.hasNext()){
            File f = new File((String)iter.next());
            // Paths whose file no longer exists are dropped. The returned list can therefore be
            // shorter than what was stored, and it is empty when nothing was saved.
            if(f.exists()) {
                FileSharingInformation info = new FileSharingInformation(f);
                listFile.add(info);
            }
        }

        return listFile;
    }
}
