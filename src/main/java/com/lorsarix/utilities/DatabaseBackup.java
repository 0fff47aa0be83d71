/*
 * Copies an app database file between the app's database directory and a grooveip directory at the
 * root of external storage. backupDatabase writes the live file into that directory, and
 * restoreDatabase writes the saved copy back over the live file. Both copy the whole file in one
 * FileChannel.transferFrom call.
 */
package com.lorsarix.utilities;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class DatabaseBackup {

    public static void backupDatabase(String a_databaseFile, Context a_context) {
        // Both methods build the same directory path, so a restore finds the file a backup wrote
        // under the same name.
        String s = Environment.getExternalStorageDirectory() + File.separator +  "grooveip" + File.separator ;
        File f = new File(s);
        f.mkdirs();
        // only back up when the backup directory exists (or could be made)
        if(f.exists()) {
            File currentDB = a_context.getDatabasePath(a_databaseFile);
            File backupDB = new File(f, a_databaseFile);

            try {
                // A failure to open or copy is swallowed, leaving either no backup file or an
                // incomplete one.
                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();

            } catch (IOException e) {

            }
        }
    }

    public static void restoreDatabase(String a_databaseFile, Context a_context){
        String s = Environment.getExternalStorageDirectory() + File.separator +  "grooveip" + File.separator ;

        File backupDB = new File(s, a_databaseFile);
        if(!backupDB.exists()) {
            // nothing to restore
            return;
        }
        File currentDB = a_context.getDatabasePath(a_databaseFile);
        try {
            FileChannel src = new FileInputStream(backupDB).getChannel();
            // Opening this output stream truncates the live database before the copy starts.
            FileChannel dst = new FileOutputStream(currentDB).getChannel();
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
