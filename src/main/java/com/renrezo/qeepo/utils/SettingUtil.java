/*
 * Keeps app settings in a properties file in the app's private files directory, loaded once into a
 * lazily created singleton. The constructor reads the file, or writes defaults when the file is
 * missing, is a directory, or lacks one of four keys, and then loads it again. Callers change
 * values in memory with setProperty and persist them with updateSettings, which rewrites the whole
 * file.
 */
package com.renrezo.qeepo.utils;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class SettingUtil {
    private static SettingUtil settingUtil;
    private Properties properties;
    private Activity activity;
    private SettingUtil(Activity activity) throws Exception{
        properties = new Properties();
        this.activity = activity;
        boolean needToSetDefault = false;
        String path = "setting.properties";
        File file = activity.getFileStreamPath(path);

        // A directory at this path is deleted and replaced by a file of defaults.
        if(file.exists()) {
            if(file.isDirectory()){
                file.delete();
                needToSetDefault  = true;
            }else{
                InputStream inputStream = new FileInputStream(file);
                properties.load(inputStream);
                inputStream.close();
                // user_id is not checked here, so a file missing only that key is loaded as it is.
                if(
                    getProperty("username") == null || getProperty("email") == null ||
                            getProperty("token") == null || getProperty("is_artist") == null){
                    needToSetDefault = true;
                }
            }
        }else{
            needToSetDefault = true;
        }

        if (needToSetDefault) {
            // Only the five default keys are overwritten; any other keys already loaded stay in
            // memory and are written to the file too.
            setDefaultValueProperties();
            OutputStream output = new FileOutputStream(file);
            properties.store(output,"qeepo Setting");
            output.close();
        }

        InputStream inputStream=new FileInputStream(file);
        properties.load(inputStream);
        inputStream.close();
    }

    public static SettingUtil getInstance(Activity act){
        // If the constructor throws, the trace is printed and null is returned, so the next call
        // tries to build the instance again.
        if(settingUtil == null){
            try
            {
                settingUtil = new SettingUtil(act);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return settingUtil;
    }

    public void setDefaultValueProperties(){
        properties.setProperty("username", "Guest");
        properties.setProperty("email", "");
        properties.setProperty("token","");
        properties.setProperty("is_artist", "");
        properties.setProperty("user_id", "");
    }


    public void updateSettings() throws Exception{
        String path = "setting.properties";
        File file = activity.getFileStreamPath(path);
        OutputStream output = new FileOutputStream(file);
        properties.store(output,"qeepo Setting");
        output.close();
    }

    public void setProperty(String key,String value){
        properties.setProperty(key,value);
    }

    public String getProperty(String key){
        return properties.getProperty(key);
    }
}
