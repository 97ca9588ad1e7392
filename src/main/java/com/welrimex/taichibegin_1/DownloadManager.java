/*
 * Tracks downloading and on-device videos for MovieItems. Each item has at most one DownloadTask
 * in mDownloadTasks, from download until onDownloadFinished or deleteLocalContent removes it or
 * stopAllDownloads clears the map. Files live in the external files directory as videoFile plus
 * ".mp4". isDownloaded verifies a finished file once by size and MD5, then stores a flag in
 * SharedPreferences so later checks only test that the file exists. Task progress and completion
 * are forwarded to MainActivity.CurrentInstance when it is set.
 */
package com.welrimex.taichibegin_1;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Hashtable;

public class DownloadManager {
    Context mContext;
    Hashtable<MovieItem, DownloadTask> mDownloadTasks = new Hashtable<>();

    public DownloadManager(Context context){
        mContext = context;
    }

    /**
     * Restores the verification flag, keyed by videoLink plus "_checked" and false when absent, so
     * isDownloaded can skip hashing.
     */
    public void updateChecked(MovieItem movieItem){
        SharedPreferences settings = mContext.getSharedPreferences("prefName", Context.MODE_PRIVATE);
        movieItem.checked = settings.getBoolean(movieItem.videoLink+"_checked",false);
    }

    private void setChecked(MovieItem movieItem) {
        SharedPreferences settings = mContext.getSharedPreferences("prefName", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(movieItem.videoLink+"_checked", true);
        // commit writes synchronously, so the flag survives even if the process ends right after.
        editor.commit();
        movieItem.checked = true;
    }

    /**
     * A partial file from a running task counts as not downloaded and is kept. A file that fails
     * the size or MD5 check is deleted so it can be fetched again.
     */
    public boolean isDownloaded(MovieItem movieItem) {
        if (isDownloading(movieItem)) {
            return false;
        }
        File videoFile = new File(getVideoFilePath(movieItem));
        if (!videoFile.exists()) {
            return false;
        }
        if (movieItem.checked) {
            return true;
        }
        if (videoFile.length()==movieItem.videoSize && checkMD5(movieItem.videoMD5, videoFile)){
            setChecked(movieItem);
            return true;
        }
        videoFile.delete();
        return false;

    }

    /**
     * Needs 100 KiB beyond videoSize: a 50000000-byte video needs more than 50102400 free bytes. A
     * null directory means external storage is unavailable.
     */
    public boolean hasSpaceFor(MovieItem movieItem) {
        File f = MainActivity.CurrentInstance.getExternalFilesDir(null);
        if (f==null){
            return false;
        }
        String path = f.getPath();
        StatFs stat = new StatFs(path);
        // Both factors become long before multiplying so large volumes do not overflow int.
        long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
        Log.i("JointLocks", "bytes available: "+bytesAvailable);
        if (bytesAvailable > movieItem.videoSize + 100*1024)
            return true;
        return false;
    }

    /**
     * Hashes the file in 8192-byte chunks; any exception, including a missing file, yields false.
     */
    private boolean checkMD5(String md5, File updateFile) {
        FileInputStream fis = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(updateFile);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = fis.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
            byte[] md5Bytes = digest.digest();
            // BigInteger drops leading zeros, so the hex is left-padded to 32 characters before
            // the case-insensitive compare.
            String calculatedDigest = String.format("%32s",( new BigInteger(1, md5Bytes)).toString(16)).replace(' ','0');
            Log.i("JointLocks","got md5: "+calculatedDigest+", should be: "+md5);
            return (calculatedDigest.equalsIgnoreCase(md5));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public int getDownloadPercentageFor(MovieItem movieItem) {
        DownloadTask task = mDownloadTasks.get(movieItem);
        if (task == null)
            return 0;
        return task.getPercentage();
    }

    public boolean isDownloading(MovieItem movieItem) {
        return (mDownloadTasks.get(movieItem)!=null);
    }
    /**
     * Registers the task before starting it so isDownloading is already true; execute gets the
     * source link and the target path.
     */
    public void download(MovieItem movieItem) {
        if (isDownloading(movieItem))
            return;
        DownloadTask downloadTask = new DownloadTask(MainActivity.CurrentInstance, this, movieItem);
        mDownloadTasks.put(movieItem, downloadTask);
        downloadTask.execute(movieItem.videoLink, getVideoFilePath(movieItem));
    }

    public void stopAllDownloads(){
        for (DownloadTask task:mDownloadTasks.values()){
            task.cancel(true);
        }
        mDownloadTasks.clear();
    }

    /**
     * Depends on MainActivity.CurrentInstance being set.
     */
    public String getVideoFilePath(MovieItem movieItem) {
        return MainActivity.CurrentInstance.getExternalFilesDir(null)+"/"+movieItem.videoFile+".mp4";
    }

    public void onDownloadProgressUpdate(MovieItem movieItem, int percentage) {
        if (MainActivity.CurrentInstance != null)
            MainActivity.CurrentInstance.setDownloadPercentageFor(movieItem, percentage);
    }

    /**
     * The task is removed whether or not errorMessage is set.
     */
    public void onDownloadFinished(MovieItem movieItem, String errorMessage) {
        mDownloadTasks.remove(movieItem);
        if (MainActivity.CurrentInstance != null)
            MainActivity.CurrentInstance.onDownloadFinished(movieItem);
    }

    public void deleteLocalContent(MovieItem movieItem) {
        // Cancels any running task first so it stops writing before the file is deleted.
        DownloadTask task = mDownloadTasks.get(movieItem);
        if (task != null){
            task.cancel(true);
            mDownloadTasks.remove(movieItem);
        }
        File f = new File(getVideoFilePath(movieItem));
        if (f.exists()){
            f.delete();
        }
    }
}
