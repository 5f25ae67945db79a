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

    private AlertDialog dialog;
    private Camera2sActivity camera2sActivity;

    public StitcherTask(Camera2sActivity camera2sActivity) {
        this.camera2sActivity=camera2sActivity;
        if (camera2sActivity.屏幕方向==0||camera2sActivity.屏幕方向==4) {
            camera2sActivity.界面布局.setVisibility(View.INVISIBLE);
            camera2sActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        try {
            showAutoConnectDialog();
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
            Thread.currentThread().sleep(3000);
            List<Bitmap> bitmap_list = params[0];
            Mat mat = new Mat();
            Mat[] dest=new Mat[24];
            long[] mat_list=new long[24];
            for (int i = 0; i <mat_list.length ; i++) {
                mat_list[i]=0;
            }
            for (int i = 0; i <bitmap_list.size(); i++) {
                Bitmap mBitmap=bitmap_list.get(i);
                dest[i]=new Mat();
                Utils.bitmapToMat(mBitmap, dest[i]);
                Imgproc.cvtColor(dest[i], dest[i], Imgproc.COLOR_RGBA2RGB);
                mat_list[i]=dest[i].getNativeObjAddr();
                mBitmap.recycle();
            }
            bitmap_list.clear();
            System.gc();
            int z=CMT.stitcher(mat.getNativeObjAddr(),mat_list[0],mat_list[1],mat_list[2],mat_list[3],mat_list[4],mat_list[5],mat_list[6],mat_list[7],mat_list[8],mat_list[9],mat_list[10],mat_list[11],
                    mat_list[12],mat_list[13],mat_list[14],mat_list[15],mat_list[16],mat_list[17],mat_list[18],mat_list[19],mat_list[20],mat_list[21],mat_list[22],mat_list[23]);
            if (z == -1) {
                return null;
            }else{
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
        if (bitmap == null) {
            Toast.makeText(camera2sActivity, camera2sActivity.getString(R.string.panorama_ps1), Toast.LENGTH_SHORT).show();
            camera2sActivity.界面布局.setVisibility(View.VISIBLE);
            camera2sActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else {
            String filePath =  Environment.getExternalStorageDirectory() + "/XCAM/Photo/" +System.currentTimeMillis() + ".jpg";
            BufferedOutputStream bos = null;
            try {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File file = new File(filePath);
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    bos = new BufferedOutputStream(new FileOutputStream(file));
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
                    bitmap.recycle();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            camera2sActivity.界面布局.setVisibility(View.VISIBLE);
            camera2sActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (new File(filePath).length() > 0) { //照片已写入
                PPhotoFilterActivity.startWithUri(camera2sActivity, filePath);
            }
        }
    }

    /***
     * 显示等待对话框
     */
    private void showAutoConnectDialog() {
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
