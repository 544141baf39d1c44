/*
 * Lets the user view, add, retake and delete the photos of one recipe, with a horizontal thumbnail
 * strip and a large photo that can be dragged and pinch-zoomed. Worker runnables read thumbnails
 * and full photos from RecipeDatabase and post bundles to the shared handler, which acts on the
 * integer "sender" key: 8 adds a thumbnail, 9 ends the thumbnail scan and loads the selected
 * photo, 7 shows the loading panel after a delay, 6 shows the decoded photo, and 4 deletes the
 * selected photo. The field photoId holds the selection, with -1 meaning none. Photo files are
 * named after the table's id column, not after photoid.
 */
package com.zalronix.soaphandmade;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.db.Marker;
import app.cache.db.RecipeDatabase;
import app.cache.db.RecipeDatabase.Photo;
import app.text.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click and touch listener, and passes itself as the Marker to the adapter so that
 * a thumbnail click can reach selectPhoto.
 */
public class PhotoManagerActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener, Marker, View.OnTouchListener {
    /**
     * Hold only the most recently started runnables and threads. Each new start overwrites them,
     * so earlier threads are not tracked and may still post. Their late 6 and 7 messages are
     * dropped by the photoid check in the handler.
     */
    public ThumbnailLoader thumbLoader;
    public Thread thumbLoaderThread;
    public PhotoLoader photoLoader;
    public Thread photoLoaderThread;
    public PhotoDelayTask delayTask;
    public Thread delayThread;

    /**
     * Built with no Looper argument while the activity is constructed, so it handles messages on
     * the main thread. Worker threads therefore post here rather than touching views themselves.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
        Photo photo;
        Bitmap photoBitmap;
        Bundle bundle = message.getData();

        int sender = bundle.getInt("sender");

        // Finds the table row id for the selected (recipeId, photoId) pair, because the files on
        // disk are named after that id. A value of 0 means no row was found.
        if(sender == 4) { // delete photo
            long dbphotoid;
            SQLiteDatabase db = dbHelper.dbHelper.getReadableDatabase();
            Cursor cursor = db.query("tbl_photos", new String[]{"id"}, "recipeid=? AND photoid=?",
                    new String[]{String.valueOf(recipeId), String.valueOf(photoId)}, null, null, null, null);
            if(cursor != null) {
                if(cursor.moveToFirst())
                    dbphotoid = cursor.getLong(0);
                else
                    dbphotoid = 0;
                cursor.close();
            }
            else
                dbphotoid = 0;
            db.close();

            // Files and the row are removed only when a row was found. With row id 12, for
            // example, photo-12.jpg and photo-12t.jpg are deleted.
            if(dbphotoid != 0) {
                File photoFile = new File(dbHelper.context.getFilesDir(), "photo-" + String.valueOf(dbphotoid) + ".jpg");
                if(photoFile.exists())
                    photoFile.delete();
                File thumbFile = new File(dbHelper.context.getFilesDir(), "photo-" + String.valueOf(dbphotoid) + "t.jpg");
                if(thumbFile.exists())
                    thumbFile.delete();
                dbHelper.dbHelper.getReadableDatabase()
                        .delete("tbl_photos", "recipeid=? AND photoid=?",
                        new String[]{String.valueOf(recipeId), String.valueOf(photoId)});
            }
            // Clears the selection so that the first thumbnail delivered by the reload through
            // sender 8 becomes the new selection.
            photoId = -1;
            reloadPhotos();
        }
        else if(sender == 6 && photoId == bundle.getLong("photoid")) { // photo loaded
            // Set first so that a later sender-7 message for the same photo sees the photo as
            // loaded and does not hide it behind the loading panel.
            photoLoaded = true;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Two passes: the first reads only the dimensions, from which the sample size is
            // computed, and the second decodes at reduced size. An inSampleSize of 2, for example,
            // yields half the width and half the height.
            opts.inJustDecodeBounds = true;

            byte[] data = bundle.getByteArray("data");
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            opts.inSampleSize = RecipeDatabase.calculateSampleSize(opts, opts.outWidth, opts.outHeight);
            opts.inJustDecodeBounds = false;

            photoBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);

            ((ImageView)findViewById(R.id.imageViewPhoto)).setImageBitmap(photoBitmap);

            ((RelativeLayout)findViewById(R.id.loadingPanel)).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.imageViewPhoto)).setVisibility(View.VISIBLE);
        }
        else if(sender == 7 && photoId == bundle.getLong("photoid")) { // show progress
            // The delay task sends this one second after selection. The image is swapped for the
            // loading panel only if the photo has not arrived yet.
            if(!photoLoaded) {
                ((ImageView)findViewById(R.id.imageViewPhoto)).setVisibility(View.GONE);
                ((RelativeLayout)findViewById(R.id.loadingPanel)).setVisibility(View.VISIBLE);
            }
        }
        else if(sender == 8) { // put thumb into adapter
            // Reloads the thumbnail from the database by id instead of using the bundle's "data"
            // bytes. A thumbnail is appended only when it loads.
            photo = dbHelper.loadThumbnail(recipeId, bundle.getLong("photoid"));
            if(photo != null) {
                items.add(new PhotoItem(photo));
                adapter.notifyDataSetChanged();

                // When nothing is selected, the first thumbnail to arrive becomes the selection.
                // Because the scan walks upward from the main photo, that is normally the first
                // photo in the strip.
                if(photoId == -1)
                    photoId = photo.id;
            }
        }
        else if(sender == 9 && photoId > -1) { // thumbnail scan complete, load selected photo
            imageMatrix = new Matrix();
            savedMatrix = new Matrix();
            oldDist = 1f;
            photoLoaded = false;
            delayTask = new PhotoDelayTask(photoId);
            delayThread = new Thread(delayTask);
            delayThread.start();
            photoLoader = new PhotoLoader(PhotoManagerActivity.this, recipeId, photoId);
            photoLoaderThread = new Thread(photoLoader);
            photoLoaderThread.start();
        }
    }};

    public RecipeDatabase dbHelper = null;
    /**
     * recipeId comes from the launching intent and defaults to 0. photoId is the recipe-local
     * photoid of the selection, with -1 meaning none.
     */
    public long recipeId = 0, photoId = -1;
    public PhotoAdapter adapter = null;
    public ArrayList<PhotoItem> items = new ArrayList<>();
    public AlertDialog.Builder dialogBuilder = null;
    public AlertDialog dialog = null;
    public View dialogView = null;
    /**
     * savedMatrix is the snapshot taken when a gesture starts. Each move rebuilds imageMatrix from
     * it rather than adding to the last frame.
     */
    public Matrix imageMatrix = new Matrix(), savedMatrix = new Matrix();
    /**
     * Touch state: DRAG after one finger goes down, ZOOM after a second finger lands far enough
     * away, and NONE after a finger lifts.
     */
    public int mode = NONE;
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * startPoint is the first finger's position at ACTION_DOWN. midPoint is the centre between the
     * two fingers when a pinch starts and is the point the zoom scales about.
     */
    public PointF startPoint = new PointF();
    public PointF midPoint = new PointF();
    /**
     * Finger spacing at the start of a pinch; the zoom factor is each new spacing divided by this
     * value.
     */
    public float oldDist = 1f;

    /**
     * needsReload lets onResume skip a reload that onActivityResult has just done itself.
     */
    public boolean photoLoaded = true, needsReload = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_manager);

        dbHelper = new RecipeDatabase(this, true);
        Intent intent = getIntent();
        recipeId = intent.getLongExtra("recipeid",  0);

        ((TextView) findViewById(R.id.buttonAdd)).setOnClickListener(this);
        ((TextView) findViewById(R.id.buttonChange)).setOnClickListener(this);
        ((TextView) findViewById(R.id.buttonDelete)).setOnClickListener(this);
        ((TextView) findViewById(R.id.buttonCancel)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.imageViewPhoto)).setOnTouchListener(this);

        RecyclerView recycleView = (RecyclerView) findViewById(R.id.recycleViewPhotos);
        // The adapter gets the same items list object, so clearing or appending items here changes
        // what the strip shows once the adapter is notified.
        adapter = new PhotoAdapter(R.layout.listelement_selector_photos, items, this);
        LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recycleView.setLayoutManager(manager);
        recycleView.setItemAnimator(new DefaultItemAnimator());
        recycleView.setAdapter(adapter);

        // The yes/no dialog is built once and reused. Only its title text is set again before each
        // show.
        dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_yesno, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Yes does not delete here. It posts sender 4, so deletion runs in the
                        // handler and is followed by a reload.
                        Bundle bundle  = StringUtil.bundleWithInt("sender", 4);
                        Message message = handler.obtainMessage();
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        dialog = dialogBuilder.create();


        needsReload = true;
    }

    /**
     * onActivityResult runs before onResume when the camera returns, so a capture it has already
     * reloaded clears needsReload and is not reloaded twice. Only onCreate sets the flag back to
     * true, so once it has been cleared, later resumes skip the reload.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("DBX", "RESUME");

        if(needsReload) {
            items.clear();
            reloadPhotos();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Add uses request 1000 (new photo) and Change uses 1001 (replace the selected photo).
        // Without camera permission, both ask for it with code 1002 instead.
        if(id == R.id.buttonAdd) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) // has camera permission
                launchCamera(1000);
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1002);
        }
        else if(id == R.id.buttonChange) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) // has camera permission
                launchCamera(1001);
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1002);
        }
        else if(id == R.id.buttonDelete) {
            // Delete does nothing while no photo is selected.
            if(photoId == -1)
                return;

            TextView tv = (TextView)dialogView.findViewById(R.id.textViewTitle);
            tv.setText(getResources().getString(R.string.delPhoto));
            dialog.show();
        }
        else if(id == R.id.buttonCancel) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The new photoid is one more than the recipe's current MAX(photoid). With photos 1, 2 and
        // 5, the new one gets 6.
        if(requestCode == 1000) { // added new photo
            if(resultCode != RESULT_OK || !new File(getFilesDir(), "tmpphoto.jpg").exists())
                return;

            long max;
            SQLiteDatabase readDb = dbHelper.dbHelper.getReadableDatabase();
            Cursor cursor = readDb.query("tbl_photos", new String[]{"MAX(photoid) AS maxid"}, "recipeid=?",
                    new String[]{String.valueOf(recipeId)}, null, null, null, null);
            if(cursor != null) {
                max = cursor.moveToFirst() ? cursor.getLong(0) : 0;
                cursor.close();
            }
            else
                max = 0;
            readDb.close();

            long dbphotoid = 0;
            max++;

            ContentValues values = new ContentValues();

            values.put("recipeid", recipeId);
            values.put("photoid", max);
            values.put("updateid", 0);
            values.put("updateidchecked", 0);

            SQLiteDatabase db = dbHelper.dbHelper.getWritableDatabase();
            // insert returns the new row's id, which names the photo file and thumbnail file
            // below.
            dbphotoid = db.insert("tbl_photos", null, values);
            db.close();

            File src = new File(getFilesDir(), "tmpphoto.jpg"); // captured photo file
            File dst = new File(getFilesDir(), "photo-" + String.valueOf(dbphotoid) + ".jpg");

            // The selection moves to the new photo, whose file the camera has left in tmpphoto.jpg.
            photoId = max;
            if(src.exists())
                src.renameTo(dst);
            else
                return;

            needsReload = false; // reloaded below, not on resume

            Photo photo = dbHelper.loadPhoto(recipeId, photoId);
            Bitmap bitmapsrc, bitmapdst;
            BitmapFactory.Options opts = new BitmapFactory.Options();

            bitmapsrc = BitmapFactory.decodeByteArray(photo.data, 0, photo.data.length, opts);
            // The thumbnail is 60 pixels wide and keeps the aspect ratio by integer division. A
            // 4000x3000 photo becomes 60x(60*3000/4000) = 60x45.
            bitmapdst = Bitmap.createScaledBitmap(bitmapsrc, 60, (60 * bitmapsrc.getHeight())/bitmapsrc.getWidth(), false);
            bitmapsrc.recycle();
            dst = new File(getFilesDir(), "photo-" + String.valueOf(dbphotoid) + "t.jpg");
            try {
                FileOutputStream out = new FileOutputStream(dst);
                // Saved as JPEG at quality 50 to the "t" suffixed file. Write errors are ignored,
                // and the image is then missing from the strip.
                bitmapdst.compress(Bitmap.CompressFormat.JPEG, 50, out);
                out.flush();
                out.close();
            } catch (IOException e) {}
            bitmapdst.recycle();
            reloadPhotos();
        }
        else if(requestCode == 1001) { // update selected photo
            if(resultCode != RESULT_OK)
                return;

            long dbphotoid;
            SQLiteDatabase readDb = dbHelper.dbHelper.getReadableDatabase();
            Cursor cursor = readDb.query("tbl_photos", new String[]{"id"}, "recipeid=? AND photoid=?",
                    new String[]{String.valueOf(recipeId), String.valueOf(photoId)}, null, null, null, null);
            if(cursor != null) {
                if(cursor.moveToFirst())
                    dbphotoid = cursor.getLong(0);
                else
                    dbphotoid = 0;
                cursor.close();
            }
            else
                dbphotoid = 0;
            readDb.close();

            if(dbphotoid == 0)
                return;

            File src = new File(getFilesDir(), "tmpphoto.jpg"); // captured photo file
            File dst = new File(getFilesDir(), "photo-" + String.valueOf(dbphotoid) + ".jpg");

            if(src.exists())
                src.renameTo(dst);
            else
                return;

            needsReload = false; // reloaded below, not on resume

            Photo photo = dbHelper.loadPhoto(recipeId, photoId);
            Bitmap bitmapsrc, bitmapdst;
            BitmapFactory.Options opts = new BitmapFactory.Options();

            bitmapsrc = BitmapFactory.decodeByteArray(photo.data, 0, photo.data.length, opts);
            bitmapdst = Bitmap.createScaledBitmap(bitmapsrc, 60, (60 * bitmapsrc.getHeight())/bitmapsrc.getWidth(), false);
            bitmapsrc.recycle();
            dst = new File(getFilesDir(), "photo-" + String.valueOf(dbphotoid) + "t.jpg");
            try {
                FileOutputStream out = new FileOutputStream(dst);
                bitmapdst.compress(Bitmap.CompressFormat.JPEG, 50, out);
                out.flush();
                out.close();
            } catch (IOException e) {}
            bitmapdst.recycle();
            reloadPhotos();
        }
        else if(requestCode == 1002) { // renew needed permissions and capture photo
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Не удалось установить разрешение на доступ к камере. Добавление фото невозможно", Toast.LENGTH_SHORT).show();
                return;
            }

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            startActivityForResult(takePictureIntent, 1001);
        }
    }

    /**
     * Switches the view to MATRIX scaling so that imageMatrix controls placement. It returns true
     * to consume the event, which keeps the rest of the gesture coming to this listener.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        ImageView imageView = (ImageView)view;
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        float scale;

        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:   // first finger down only
                savedMatrix.set(imageMatrix);
                startPoint.set(motionEvent.getX(), motionEvent.getY());
                Log.d("Touch", "mode=DRAG" );
                mode = DRAG;
                break;
            case MotionEvent.ACTION_UP:     // first finger lifted
            case MotionEvent.ACTION_POINTER_UP:  // second finger lifted
                mode = NONE;
                Log.d("Touch", "mode=NONE" );
                break;
            case MotionEvent.ACTION_POINTER_DOWN:   // first and second finger down
                // A pinch starts only when the fingers are more than 5 pixels apart. Closer
                // spacing would make the later divide by oldDist produce very large factors.
                oldDist = spacing(motionEvent);
                Log.d("Touch", "oldDist=" + oldDist);

                if (oldDist > 5f) {
                    savedMatrix.set(imageMatrix);
                    midPoint.set((motionEvent.getX(0) + motionEvent.getX(1)) / 2, (motionEvent.getY(0) + motionEvent.getY(1)) / 2);
                    mode = ZOOM;
                    Log.d("Touch", "mode=ZOOM" );
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    imageMatrix.set(savedMatrix);
                    // Translation is measured from the gesture start. A start at (100,200) with
                    // the finger now at (130,180) shifts the image by (30,-20) from the snapshot.
                    imageMatrix.postTranslate(motionEvent.getX() - startPoint.x, motionEvent.getY() - startPoint.y); // create the transformation in the matrix of points
                }
                else if(mode == ZOOM) {
                    float newDist = spacing(motionEvent);
                    Log.d("Touch", "newDist=" + newDist);
                    if (newDist > 5f) {
                        imageMatrix.set(savedMatrix);
                        // The factor is the ratio of spacings. Fingers that started 100 pixels
                        // apart and are now 150 apart give 1.5, applied about midPoint.
                        scale = newDist / oldDist;
                        imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                }
                else
                    break;
        }

        // Applied on every event, including down and up, which reapply the unchanged matrix.
        imageView.setImageMatrix(imageMatrix);
        return true;
    }

    /**
     * Euclidean distance between pointers 0 and 1. Points (0,0) and (30,40) give 50. The event
     * must carry at least two pointers.
     */
    public final float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    @Override
    public void onBackPressed() {
        // Clears the selection and reports RESULT_OK to the caller before leaving.
        photoId = -1;
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    /**
     *
     * reacts to a photo being selected in the thumbnail list
     *
     */
    public void selectPhoto(long id_photo) {
        imageMatrix = new Matrix();
        savedMatrix = new Matrix();
        oldDist = 1f;

        ((ImageView) findViewById(R.id.imageViewPhoto)).setScaleType(ImageView.ScaleType.FIT_CENTER);
        ((ImageView) findViewById(R.id.imageViewPhoto)).setImageResource(android.R.color.transparent);
        photoId = id_photo;
        photoLoaded = false;
        delayTask = new PhotoDelayTask(id_photo);
        delayThread = new Thread(delayTask);
        delayThread.start();
        photoLoader = new PhotoLoader(PhotoManagerActivity.this, recipeId, photoId);
        photoLoaderThread = new Thread(photoLoader);
        photoLoaderThread.start();
    }

    /**
     * Empties the strip and notifies the adapter before the new scan starts, so old thumbnails
     * vanish at once. They return one by one through sender-8 messages.
     */
    public void reloadPhotos() {
        items.clear();

        adapter.notifyDataSetChanged();

        thumbLoader = new ThumbnailLoader(PhotoManagerActivity.this, recipeId);
        thumbLoaderThread = new Thread(thumbLoader);
        thumbLoaderThread.start();
    }

    /**
     * The camera writes to tmpphoto.jpg through a FileProvider URI with authority packageName +
     * ".provider", and onActivityResult renames that file. Any exception is logged under the DBX
     * tag, and no activity is then started.
     */
    public final void launchCamera(int action_code) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            File photoFile = new File(getFilesDir(), "tmpphoto.jpg");
            Uri fileUri;
            fileUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                startActivityForResult(intent, action_code);
        } catch(Exception e) {
            StringUtil.logError(e, StringUtil.newBuilder("EXEP: "), "DBX");
        }
    }

    /**
     * Shows the activity's own items list, one thumbnail per PhotoItem.
     */
    public static class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public ArrayList<PhotoItem> items;
        public int layoutId;
        public Marker listener;

        public PhotoAdapter(int layoutId, ArrayList<PhotoItem> array, Marker listener) {
            this.layoutId = layoutId;
            items = array;
            this.listener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
            return new PhotoViewHolder(view, listener);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
            PhotoItem item = items.get(position);
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                Bitmap map = BitmapFactory.decodeByteArray(item.photo.data, 0, item.photo.data.length, opts);
                holder.photoView.setImageBitmap(map);
                holder.photoView.setTag(item);
            } catch(Exception e) {}
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public Marker listener;
        public ImageView photoView;

        public PhotoViewHolder(View view, Marker listener) {
            super(view);
            this.listener = listener;
            photoView = (ImageView)view.findViewById(R.id.photo);
            photoView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            try {
                PhotoItem item = (PhotoItem)view.getTag();
                ((PhotoManagerActivity) listener).selectPhoto(item.photo.id);
            } catch(Exception e) {}
        }
    }

    /**
     * Wraps a thumbnail Photo, whose id is the recipe-local photoid.
     */
    public static class PhotoItem {
        public Photo photo = null;

        public PhotoItem(Photo photo) {
            this.photo = photo;
        }
    }

    /**
     * Runs on a worker thread with its own RecipeDatabase. It walks the recipe's photos in
     * ascending photoid order, starting from getMainPhoto.
     */
    public class ThumbnailLoader implements Runnable {
        public Message message;
        public Bundle bundle;
        public long recipeId = 0;
        public RecipeDatabase dbHelper;

        public ThumbnailLoader(Context context, long id_recipe) {
            dbHelper = new RecipeDatabase(context, true);
            recipeId = id_recipe;
        }

        @Override
        public void run() {
            Photo photo = dbHelper.getMainPhoto(recipeId);
            // With no main photo, nothing is posted, not even the end-of-scan message 9.
            if(photo == null)
                return;

            do {
                // A placeholder with null data (see below) keeps the walk going but posts no
                // thumbnail.
                if(photo.data != null) { // photo found
                    bundle = new Bundle();
                    bundle.putInt("sender", 8);
                    bundle.putLong("photoid", photo.id);
                    bundle.putByteArray("data", photo.data);
                    message = handler.obtainMessage();
                    message.setData(bundle);
                    handler.sendMessage(message);
                }

                Log.d("DBX", "GET THUMB FOR " + photo.id + " IS: ");

                // The walk uses the activity's current recipeId, not this runnable's own field.
                long activityRecipeId = PhotoManagerActivity.this.recipeId;
                long currentPhotoId = photo.id;
                SQLiteDatabase db = dbHelper.dbHelper.getReadableDatabase();
                // First checks whether any photo has a higher photoid. If not, photo stays null
                // and the loop ends.
                Cursor cursor = db.query("tbl_photos", new String[]{"id"}, "recipeid=? AND photoid>?",
                        new String[]{String.valueOf(activityRecipeId), String.valueOf(currentPhotoId)}, null, null, null, null);
                boolean hasNext;
                if(cursor != null) {
                    hasNext = cursor.moveToFirst();
                    cursor.close();
                }
                else
                    hasNext = false;
                db.close();

                photo = null;
                if(hasNext) { // there is a further photo
                    SQLiteDatabase minDb = dbHelper.dbHelper.getReadableDatabase();
                    // The next photo is the smallest photoid above the current one. From 2, with
                    // photos 1, 2 and 5, the next is 5.
                    Cursor minCursor = minDb.query("tbl_photos", new String[]{"MIN(photoid) AS minphotoid"},
                            "recipeid=? AND photoid>?", new String[]{String.valueOf(activityRecipeId), String.valueOf(currentPhotoId)}, null, null,
                            null, null);
                    long nextPhotoId = 0;
                    if(minCursor != null) {
                        if(minCursor.moveToFirst())
                            nextPhotoId = minCursor.getLong(0);
                        minCursor.close();
                    }
                    minDb.close();

                    photo = dbHelper.loadThumbnail(activityRecipeId, nextPhotoId);
                    // A missing thumbnail becomes a data-less placeholder, so the walk continues
                    // past it instead of stopping.
                    if(photo == null)
                        photo = new Photo(nextPhotoId, null);
                }

                Log.d("DBX", photo == null ? "-----NULL" : "-----OK");
            } while(photo != null);

            // Posted after the walk so that the handler can load the selected photo.
            bundle = new Bundle();
            bundle.putInt("sender", 9);
            message = handler.obtainMessage();
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }


    /**
     * After one second, posts sender 7 for its photo. The handler shows the loading panel only if
     * that photo is still selected and not yet loaded.
     */
    public class PhotoDelayTask implements Runnable {
        public Message message;
        public Bundle bundle;
        public long photoId = 0;

        public PhotoDelayTask(long id_photo) {
            photoId = id_photo;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            bundle = new Bundle();
            bundle.putInt("sender", 7);
            bundle.putLong("photoid", photoId);
            message = handler.obtainMessage();
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    /**
     * Loads the full photo on a worker thread and posts its bytes with sender 6 and its photoid.
     * The handler drops the result if the selection has changed.
     */
    public class PhotoLoader implements Runnable {
        public Message message;
        public Bundle bundle;
        public long recipeId = 0, photoId = 0;
        public RecipeDatabase dbHelper;

        public PhotoLoader(Context context, long id_recipe, long id_photo) {
            dbHelper = new RecipeDatabase(context, true);
            recipeId = id_recipe;
            photoId = id_photo;
        }

        @Override
        public void run() {
            Photo photo = dbHelper.loadPhoto(recipeId, photoId);
            bundle = new Bundle();
            bundle.putInt("sender", 6);
            bundle.putLong("photoid", photoId);
            bundle.putByteArray("data", photo.data);
            message = handler.obtainMessage();
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }
}
