/*
 * Stitches up to 24 captured bitmaps into one panorama and hands it to the photo filter screen.
 * The constructor runs on the caller's thread and shows a non-cancelable wait dialog. When 屏幕方向 is
 * 0 or 4 it also hides 界面布局 and forces landscape. doInBackground turns each bitmap into an RGB
 * Mat, recycles the source and passes the native addresses to CMT.stitcher with an output Mat.
 * onPostExecute dismisses the dialog, restores 界面布局 and portrait, writes a JPEG under XCAM/Photo
 * and opens PPhotoFilterActivity only if the file has content.
 */
package com.velleto.xcam.task;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.velleto.xcam.R;
import com.velleto.xcam.activity.Camera2sActivity;
import com.velleto.xcam.activity.PPhotoFilterActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.opencv.xcam.cmt.CMT;

public class StitcherTask extends AsyncTask<List<Bitmap>, Integer, Bitmap> {

    /**
     * Created in the constructor and dismissed in onPostExecute, so the dialog spans the whole
     * task.
     */
    private AlertDialog dialog;
    private Camera2sActivity camera2sActivity;

    public StitcherTask(Camera2sActivity camera2sActivity) {
        this.camera2sActivity=camera2sActivity;
        // The constructor touches views and shows a dialog, so it must run on the UI thread.
        if (camera2sActivity.屏幕方向==0||camera2sActivity.屏幕方向==4) {
            camera2sActivity.界面布局.setVisibility(View.INVISIBLE);
            camera2sActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // If the dialog fails, dialog stays null. The dismiss in onPostExecute then throws, and
        // that exception is caught and logged there.
        try {
            showWaitDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Bitmap doInBackground(List<Bitmap>... params) {
        try {
            // Fixed 3-second pause before any conversion begins.
            Thread.sleep(3000);
            List<Bitmap> bitmap_list = params[0];
            Mat mat = new Mat();
            // Exactly 24 slots, matching the 24 inputs of CMT.stitcher. A 25th bitmap throws
            // ArrayIndexOutOfBoundsException, which is caught and returns null.
            Mat[] mats=new Mat[24];
            long[] matAddrs=new long[24];
            // Unused slots keep address 0. With 5 photos, for example, matAddrs[5] through
            // matAddrs[23] are 0.
            for (int i = 0; i <matAddrs.length ; i++) {
                matAddrs[i]=0;
            }
            for (int i = 0; i <bitmap_list.size(); i++) {
                Bitmap photo=bitmap_list.get(i);
                mats[i]=new Mat();
                Utils.bitmapToMat(photo, mats[i]);
                // bitmapToMat yields 4-channel RGBA; this converts it in place to 3-channel RGB.
                Imgproc.cvtColor(mats[i], mats[i], Imgproc.COLOR_RGBA2RGB);
                matAddrs[i]=mats[i].getNativeObjAddr();
                // Each source bitmap is recycled right after copying, so the caller's bitmaps are
                // unusable afterwards and the list is emptied below.
                photo.recycle();
            }
            bitmap_list.clear();
            System.gc();
            int result=CMT.stitcher(mat.getNativeObjAddr(),matAddrs[0],matAddrs[1],matAddrs[2],matAddrs[3],matAddrs[4],matAddrs[5],matAddrs[6],matAddrs[7],matAddrs[8],matAddrs[9],matAddrs[10],matAddrs[11],
                    matAddrs[12],matAddrs[13],matAddrs[14],matAddrs[15],matAddrs[16],matAddrs[17],matAddrs[18],matAddrs[19],matAddrs[20],matAddrs[21],matAddrs[22],matAddrs[23]);
            // -1 from the stitcher means failure; otherwise mat holds the panorama.
            if (result == -1) {
                return null;
            }else{
                // The output bitmap is sized from the stitched Mat, then filled by matToBitmap.
                Bitmap bitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(mat, bitmap);
                return bitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null means the stitch failed or threw. The UI is restored to portrait with no file
        // written.
        if (bitmap == null) {
            Toast.makeText(camera2sActivity, camera2sActivity.getString(R.string.panorama_ps1), Toast.LENGTH_SHORT).show();
            camera2sActivity.界面布局.setVisibility(View.VISIBLE);
            camera2sActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else {
            // A millisecond timestamp names the file, so successive panoramas don't overwrite each
            // other.
            String filePath =  Environment.getExternalStorageDirectory() + "/XCAM/Photo/" +System.currentTimeMillis() + ".jpg";
            BufferedOutputStream bos = null;
            try {
                // The file is written only when external storage is mounted; otherwise a toast is
                // shown and the write is skipped.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File file = new File(filePath);
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    bos = new BufferedOutputStream(new FileOutputStream(file));
                    // JPEG at quality 100.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                }else{
                    Toast.makeText(camera2sActivity, camera2sActivity.getString(R.string.no_memory_card), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (bos != null) {
                        bos.flush();
                        bos.close();
                    }
                    // The panorama bitmap is recycled once the write attempt ends, whether or not
                    // it succeeded.
                    bitmap.recycle();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            camera2sActivity.界面布局.setVisibility(View.VISIBLE);
            camera2sActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // A missing file has length 0, so the filter screen opens only when the JPEG actually
            // holds data.
            if (new File(filePath).length() > 0) { //照片已写入
                PPhotoFilterActivity.startWithUri(camera2sActivity, filePath);
            }
        }
    }

    /***
     * 显示等待对话框
     */
    private void showWaitDialog() {
        // Blocks interaction during stitching: neither back nor an outside touch can close the
        // dialog.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(camera2sActivity);
        alertDialog.setTitle(camera2sActivity.getString(R.string.panorama_ps2));
        alertDialog.setMessage(camera2sActivity.getString(R.string.panorama_ps5));
        View alertView = LayoutInflater.from(camera2sActivity).inflate(R.layout.wait_dialog, null);
        alertDialog.setView(alertView);
        dialog = alertDialog.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

}
