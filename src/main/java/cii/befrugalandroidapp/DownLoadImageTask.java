package cii.befrugalandroidapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

class DownLoadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView imageView;
    ArrayList<DownLoadImageTask> taskList;

    public DownLoadImageTask(ImageView imageView, ArrayList<DownLoadImageTask> taskList){
        this.imageView = imageView;
        this.taskList = taskList;
    }

    /*
        doInBackground(Params... params)
            Override this method to perform a computation on a background thread.
     */
    protected Bitmap doInBackground(String...urls){
        String urlOfImage = urls[0];
        Bitmap logo = null;
        if (!Thread.interrupted()) {
            try {
                InputStream is = new URL(urlOfImage).openStream();
            /*
                decodeStream(InputStream is)
                    Decode an input stream into a bitmap. If the input stream is null, or
                    cannot be used to decode a bitmap, the function returns null.
             */
                logo = BitmapFactory.decodeStream(is);
            } catch (Exception e) { // Catch the download exception
                e.printStackTrace();
            }
        }
        return logo;
    }
    /*
        onPostExecute(Result result)
            Runs on the UI thread after doInBackground(Params...).
     */
    protected void onPostExecute(Bitmap result){
        if (!Thread.interrupted()){
            if (this.imageView != null) {
                this.imageView.setImageBitmap(result);
                this.imageView.setVisibility(View.VISIBLE);
            }
        }
        taskList.remove(this);
    }
}
