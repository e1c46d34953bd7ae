/*
 * Build stage only: src/main/java/com/caldaza/CaldaZaSDK.java is still excluded from the compile,
 * but the api classes read its application context. This holds those members, copied from it.
 * (Kept outside a package folder so that the exclude of the real file does not match it.)
 * Delete this folder and its source root in pom.xml when CaldaZaSDK.java is taken into the compile.
 */
package com.caldaza;

import android.app.Activity;
import android.content.Context;

public class CaldaZaSDK {

    public static Activity activity;
    public static Activity currentActivity;
    public static Context applicationContext;

    public static Context getApplicationContext(){
        if(CaldaZaSDK.activity == null && CaldaZaSDK.applicationContext != null) {
            return CaldaZaSDK.applicationContext;
        } else if(null == CaldaZaSDK.activity && null != CaldaZaSDK.currentActivity) {
            return CaldaZaSDK.currentActivity.getApplicationContext();
        } else {
            return CaldaZaSDK.activity.getApplicationContext();
        }
    }
}
