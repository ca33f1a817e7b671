/*
 * Loads the native library "mybrute" when the class is initialised and declares its entry points.
 * The renderer, the view and the activity call these through the static instance moi. The Java*
 * and AndroidSendEmail methods delegate to MainActivity.instance, and all except JavaFopen do
 * nothing when it is null.
 */
package com.vallenex.mybrute;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import com.prinenor.service.bulkyshop.BulkyShopMainActivity;

import java.io.FileDescriptor;

public class JNICall {
    /**
     * This field is not assigned here. It must be set before the surface is created, because every
     * native call from the view and the renderer goes through it.
     */
    public static JNICall moi;

    static {
        // On Android this loads libmybrute.so. If the library is missing, class initialisation
        // fails with UnsatisfiedLinkError.
        System.loadLibrary("mybrute");
    }

    //Native functions
    public native void nativeInit(boolean connected, int width, int height, String imei, String modele, String lang, String os, float longitude, float latitude, int checksum);
    public native void nativeResize(int w, int h);
    public native void nativeRender();
    public native void nativeDone();
    public native void nativeQuit();
    public native void nativeExit();
    public native void nativeSetVolume(float volume);
    public native boolean nativeIsContentDisabled(int content);
    public native void nativePause();
    public native void nativeResume();
    public native boolean nativeGetUnlockItem();
    public native boolean nativeIsUnlockRunning();
    /**
     * An asset inside the APK is a slice of a larger file, so native code needs the start offset
     * and length as well as the descriptor.
     */
    public native void nativeSetFile(FileDescriptor fd, long offset, long length);
    public native void nativeTouchEventDown(float x, float y);
    public native void nativeTouchEventDragged(float x, float y);
    public native void nativeTouchEventUp(float x, float y);
    public native void nativeSendTextValue(String value);
    public native void nativeSendBox(int count);
    public native void nativeKeyDown(int keyCode);
    public native void nativeUpdateHttpConnections(int count);
    public native void nativeUpdateUnlock(int count);
    public native void nativeUnlockItem(int item, int result, String otp, String purchasedata);
    
    public void JavaFopen(String strFilename)
    {
        // Names are relative to the assets' resources folder; for example, "a.png" opens
        // "resources/a.png".
        String strFullFilename = "resources/" + strFilename;
        AssetFileDescriptor afd = MainActivity.instance.openFd(strFullFilename);
        // If the descriptor is null, nativeSetFile is skipped and native code receives no file for
        // this request.
        if (afd != null)
        {
        	FileDescriptor fd = afd.getFileDescriptor();
            long offset = afd.getStartOffset();
            long length = afd.getLength();
            nativeSetFile(fd, offset, length);
        }
    }      

    public void JavaQuit() {
    	if (MainActivity.instance != null) {
    		// Finishing the activity ends the screen.
    		MainActivity.instance.finish();
    	}
    }

    public void JavaOpenShop() {
    	if (MainActivity.instance != null) {
    		// This is started from an activity, so unlike BroadcastVeille no
    		// FLAG_ACTIVITY_NEW_TASK is needed.
    		Intent intent = new Intent(MainActivity.instance.getApplicationContext(),  BulkyShopMainActivity.class);
    		MainActivity.instance.startActivity(intent);
    	}
    }

    public void JavaOpenPpySNS() {
    	Log.e("Info", "Open PPY SNS Now!");
    	if ( MainActivity.instance != null) {
    		MainActivity.instance.openPpySNS();
    	}
    }

    public void JavaShowKeyboard (String name) {
    	if (MainActivity.instance != null) {
    		MainActivity.instance.openKeyboard(name);
    	}
    }

    public void JavaMessageBox (String title, String button1, String button2) {
    	if (MainActivity.instance != null) {
    		MainActivity.instance.openMessageBox(title, button1, button2);
    	}
    }

    public void JavaStartMusic(String name) {
    	if (MainActivity.instance != null) {
    		MainActivity.instance.PlayMusic(name);
    	}
    }

    public void JavaStopMusic(String name) {
     	if (MainActivity.instance != null) {
    		MainActivity.instance.StopMusic(name);    			
    	}
   }
  
    public void AndroidSendEmail(String subject, String content) {
    	if ( MainActivity.instance != null) {
    		MainActivity.instance.SendEmail(subject, content);
    	}
    }
}
