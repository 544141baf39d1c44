/*
 * Shows one forum comment, either as text or as an image fetched from the forum server, and lets a
 * moderator set its moderation result or ban its author, or lets the user replace the image.
 * onCreate reads the comment and the user's moderation rights from the launching intent, sets up
 * the views and, for image comments, requests a thumbnail. Every server request goes through
 * forumClient, and its replies arrive in onResponse. Replacing the image runs from onClick through
 * an app chooser to onActivityResult, which scales and uploads the picture.
 * onRequestPermissionsResult replays a gallery pick that had to wait for the storage permission.
 */
package com.zalronix.soaphandmade;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.cache.db.CryptoUtil;
import app.cache.db.HttpRequestSender;
import app.cache.db.RecipeDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Every request rebuilds its command from ticket and commentId, so these fields keep the launch
 * extras for the whole life of the screen.
 */
public class ForumCommentActivity extends AppCompatActivity implements View.OnClickListener, HttpRequestSender.ResponseListener {

    public String ticket ="";
    public long topicid = 0;
    public long commentId = 0;
    /**
     * 0 means a text comment and any other value is shown as an image; only 1 or 2, together with
     * cmd "edit", make the image tappable for replacement.
     */
    public long mtype;
    public String title;
    public String comment;

    public HttpRequestSender forumClient;
    /**
     * Together with ismoderating, decides whether the moderation panel is shown; above 1 it also
     * reveals the ban button.
     */
    public long moderatelevel = 0;
    public boolean ismoderating;
    public boolean canaddcomment;
    /** A gallery pick that waits for the storage permission. */
    public Intent pendingPick = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.zalronix.soaphandmade.R.layout.activity_forum_comment);

        Intent intent = getIntent();
        ticket = intent.getStringExtra("ticket");
        topicid = intent.getLongExtra("topicid", 0);
        commentId = intent.getLongExtra("id", 0);
        mtype = intent.getLongExtra("mtype", 0);
        title = intent.getStringExtra("title");
        comment = intent.getStringExtra("comment");
        moderatelevel= intent.getLongExtra("moderatelevel", 0);
        ismoderating = intent.getBooleanExtra("ismoderating", false);
        // The extra key is spelled canaddacomment, and onClick forwards the value under the same
        // key.
        canaddcomment = intent.getBooleanExtra("canaddacomment", false);

        String cmd = intent.getStringExtra("cmd");

        // Only image comments opened for editing get a click listener on the image, which is what
        // starts the photo picker in onClick.
        if(mtype == 1 || mtype == 2)
            if(cmd != null)
                if(cmd.equals("edit"))
                {
                    ImageView iv = (ImageView)findViewById(R.id.imageViewComment);
                    iv.setOnClickListener(this);
                }

        new RecipeDatabase(this, true);

        ((TextView)findViewById(com.zalronix.soaphandmade.R.id.buttonMod0)).setOnClickListener(this);
        ((TextView)findViewById(com.zalronix.soaphandmade.R.id.buttonMod1)).setOnClickListener(this);
        ((TextView)findViewById(com.zalronix.soaphandmade.R.id.buttonMod2)).setOnClickListener(this);
        boolean canOpenSubject = intent.getBooleanExtra("canopensubject", false);

        if(canOpenSubject)
            ((TextView)findViewById(R.id.textViewTitle)).setOnClickListener(this);

        // The panel is hidden when the level is below 2 and either the level is 0 or moderation is
        // off. For example, level 1 while moderating shows it, level 1 without moderating hides
        // it, and level 2 always shows it.
        if((moderatelevel == 0 || !ismoderating) && moderatelevel < 2)
        {
            ((TextView)findViewById(R.id.textViewModerateTitle)).setVisibility(TextView.GONE);
            ((ConstraintLayout)findViewById(R.id.clModerate)).setVisibility(TextView.GONE);
        }
        else
        {
            ((TextView)findViewById(R.id.textViewModerateTitle)).setVisibility(TextView.VISIBLE);
            ((ConstraintLayout)findViewById(R.id.clModerate)).setVisibility(TextView.VISIBLE);
        }
        if( moderatelevel > 1) ((TextView)findViewById(com.zalronix.soaphandmade.R.id.buttonMod2)).setVisibility(TextView.VISIBLE);
        ((TextView)findViewById(R.id.textViewTitle)).setText(this.getString(R.string.subject)+": "+title);

        forumClient = new HttpRequestSender(this);

        // Text comments show the comment string and hide the image. Any other mtype hides the text
        // and fetches the picture from the server.
        if(mtype == 0) {
            ((TextView) findViewById(com.zalronix.soaphandmade.R.id.textViewComment)).setText(comment);
            ((ImageView) findViewById(com.zalronix.soaphandmade.R.id.imageViewComment)).setVisibility(ImageView.GONE);
        }
        else {
            ((TextView)findViewById(com.zalronix.soaphandmade.R.id.textViewComment)).setVisibility(TextView.GONE);
            ((ImageView) findViewById(com.zalronix.soaphandmade.R.id.imageViewComment)).setVisibility(ImageView.VISIBLE);
            // Each request here has the same shape: semicolon-terminated commands, first SESSION
            // with a fresh randomToken(32) value, then USETICKET with the intent's ticket, then
            // the action itself.
            String thumbCommand = "SESSION,ID<#";
            String session = CryptoUtil.randomToken(32);
            thumbCommand += session;
            thumbCommand += ";USETICKET,TICKET<#";
            thumbCommand += ticket;
            thumbCommand += ";GETTHUMB,ID<#";
            thumbCommand += commentId;
            thumbCommand += ";";
            // onResponse handles a SETTHUMB reply by showing the thumbnail and then asking for the
            // full image.
            forumClient.send("https://forum.example/app/forum.php", thumbCommand, 0);
        }
    }

    // Adds a copy of the intent, bound to each activity that can handle it, to the list.
    public static List<Intent> addChooserIntents(Context context, List<Intent> intentList, Intent initIntent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(initIntent, 0);
        for (int i = 0; i < resolveInfos.size(); i++) {
            ResolveInfo resolveInfo = resolveInfos.get(i);
            String packageName = resolveInfo.activityInfo.packageName;
            Intent targetedIntent = new Intent(initIntent);
            // setPackage pins each copy to the app that resolved it, so each handler becomes its
            // own chooser entry. The list passed in is appended to and also returned.
            targetedIntent.setPackage(packageName);
            intentList.add(targetedIntent);
        }
        return intentList;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Mod0 maps to RESULT 1 and Mod1 to RESULT 0. The trailing semicolon in each value closes
        // the MODERATE_COMMENT command built at the end of this method.
        String resultParam = "";
        if(id == R.id.buttonMod0) {
            resultParam = ",RESULT<#1;";
        }
        if(id == R.id.buttonMod1) {
            resultParam = ",RESULT<#0;";
        }
        // The ban request is sent and the method returns at once; a BANNED_OK reply in onResponse
        // closes the screen.
        if(id == R.id.buttonMod2) {
            String cmd = "";
            String session = CryptoUtil.randomToken(32);
            cmd +="SESSION,ID<#";
            cmd += session;
            cmd += ";USETICKET,TICKET<#";
            cmd += ticket;
            cmd += ";BANBYCOMMENT,ID<#";
            cmd += commentId;
            cmd += ";";
            forumClient.send("https://forum.example/app/forum.php", cmd, 0);
            return;
        }
        // Uses request code 0. An OK result from the subject screen reaches onActivityResult,
        // which falls past its switch and closes this screen too.
        if(id == R.id.textViewTitle) {
            Intent intent = new Intent(this, ForumViewSubjectActivity.class);
            intent.putExtra("topicid", topicid);
            intent.putExtra("name", title);
            intent.putExtra("ticket", ticket);
            intent.putExtra("moderatelevel", moderatelevel);
            intent.putExtra("ismoderating", ismoderating);
            intent.putExtra("canaddacomment", canaddcomment);

            startActivityForResult(intent, 0);
            return;
        }
        if(id == R.id.imageViewComment) {
            Intent returnIntent = null;
            // Uses request code 1002. For this request pendingPick stays null, so a grant does
            // nothing in onRequestPermissionsResult and the next tap builds the chooser.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1002);
            }
            else {
                try {
                    File file = File.createTempFile("prefix", "extension", this.getCacheDir());
                    List<Intent> intentList = new ArrayList<Intent>();
                    Intent pickIntent = new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                    File sharePath = new File(getFilesDir(), "tmpforumphoto.jpg");
                    // This second put replaces the EXTRA_OUTPUT set just above. The camera
                    // therefore writes to tmpforumphoto.jpg in the files directory through the
                    // app's FileProvider authority, the same file onActivityResult reads back.
                    takePhotoIntent.putExtra (MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile (this, getPackageName() + ".provider", sharePath));
                    // Gallery handlers are added first and camera handlers last, which decides
                    // which intent becomes the chooser's main target below.
                    intentList = addChooserIntents(this, intentList, pickIntent);
                    intentList = addChooserIntents(this, intentList, takePhotoIntent);

                    if (intentList.size() > 0) {
                        // The last list entry becomes the chooser's target and the rest become
                        // initial intents. With one gallery app and one camera app, the list
                        // [pick, capture] makes capture the target and passes pick as the single
                        // extra entry.
                        returnIntent = Intent.createChooser(intentList.remove(intentList.size() - 1),
                                "Источник фото");
                        returnIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                                intentList.toArray(new Parcelable[intentList.size()]));
                    }
                    Log.d("DBX", "OK");
                }
                catch(Exception e)
                {
                    Log.d("DBX", "ERRf: " + e.toString());
                }
                // If no app handles either intent, or building the list threw, returnIntent stays
                // null and no picker is shown.
                if (returnIntent != null) startActivityForResult(returnIntent, 1000);
            }
            return;
        }
        // Only the two moderation buttons get past this point to send MODERATE_COMMENT.
        if(id != R.id.buttonMod0 && id != R.id.buttonMod1) return;
        String cmd = "";
        String session = CryptoUtil.randomToken(32);
        cmd +="SESSION,ID<#";
        cmd += session;
        cmd += ";USETICKET,TICKET<#";
        cmd += ticket;
        cmd += ";MODERATE_COMMENT,ID<#";
        cmd += commentId;
        // resultParam already carries the closing semicolon, so the command ends like
        // "...MODERATE_COMMENT,ID<#42,RESULT<#1;" for comment 42 and Mod0.
        cmd += resultParam;
        forumClient.send("https://forum.example/app/forum.php", cmd, 0);
    }


    @Override
    public void onResponse(String response) {
        // A reply may hold several semicolon-separated commands. Each is parsed into key/value
        // pairs, and the value under the empty key is the command name.
        String[] commands = response.split("\\;");
        ArrayList<RecipeDatabase.KeyValue> kvl;
        ArrayList<String> items = new ArrayList<>();

        for(int i = 0; i < commands.length; i++)
        {
            kvl = RecipeDatabase.parseKeyValues(commands[i]);
            String cmd = RecipeDatabase.getValue(kvl, "");
            if(cmd.equals("SETTHUMB")) {
                RecipeDatabase.getLong(kvl, "ID");
                String comment = RecipeDatabase.getValue(kvl, "COMMENT");
                if (comment.length() != 0) {
                    try {
                        byte[] decodedByteArray = Base64.decode(comment, 0);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Two-pass decode: the bounds-only pass returns no bitmap but fills
                        // outWidth and outHeight. calculateSampleSize then picks inSampleSize, and
                        // the second pass decodes the reduced image.
                        options.inJustDecodeBounds = true;
                        Bitmap bmp = BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.length, options);
                        options.inSampleSize = RecipeDatabase.calculateSampleSize(options, options.outWidth, options.outHeight);
                        options.inJustDecodeBounds = false;
                        bmp = BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.length, options);

                        ImageView iv = (ImageView) findViewById(com.zalronix.soaphandmade.R.id.imageViewComment);
                        iv.setImageBitmap(bmp);
                        // The full-image request sits inside the try, so it is only sent once the
                        // thumbnail decoded without throwing.
                        String imageCommand = "SESSION,ID<#";
                        String session = CryptoUtil.randomToken(32);
                        imageCommand += session;
                        imageCommand += ";USETICKET,TICKET<#";
                        imageCommand += ticket;
                        imageCommand += ";GETIMAGE,ID<#";
                        imageCommand += commentId;
                        imageCommand += ";";
                        forumClient.send("https://forum.example/app/forum.php", imageCommand, 0);
                    } catch (Exception e) {

                    }
                }
                continue;
            }
            // The full image replaces the thumbnail in the same view. An empty COMMENT leaves the
            // thumbnail in place.
            if(cmd.equals("SETIMAGE")) {
                RecipeDatabase.getLong(kvl, "ID");
                String comment = RecipeDatabase.getValue(kvl, "COMMENT");
                if (comment.length() != 0) {
                    try {
                        byte[] decodedByteArray = Base64.decode(comment, 0);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        Bitmap bmp = BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.length, options);
                        options.inSampleSize = RecipeDatabase.calculateSampleSize(options, options.outWidth, options.outHeight);
                        options.inJustDecodeBounds = false;
                        bmp = BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.length, options);

                        ImageView iv = (ImageView) findViewById(com.zalronix.soaphandmade.R.id.imageViewComment);
                        iv.setImageBitmap(bmp);
                    } catch (Exception e) {

                    }
                }
                continue;
            }
            // The loop goes on after finish, so later commands in the same reply are still
            // processed.
            if(cmd.equals("MODERATED")) {

                        setResult(RESULT_OK);
                        finish();

            }
            // No setResult is called here, so the caller gets the default RESULT_CANCELED. The
            // return skips any commands left in the reply.
            if(cmd.equals("BANNED_OK")) {

                finish();
                return;

            }



            // Server errors are only logged; the screen stays as it is.
            if (cmd.equals("ERR")) Log.d("DBX", "Error on server: " + RecipeDatabase.getValue(kvl, "TEXT"));
        }

    }

    /**
     * Both callbacks are part of ResponseListener; this screen shows no progress for requests.
     */
    @Override
    public void onRequestStart() {

    }
    @Override
    public void onFinish() {

    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed child results leave the screen open without setting a result.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case 1000:
                String path = null;
                Uri selectedImageUri = null;
                try {
                    // A null result intent counts as a camera capture. Otherwise the camera is
                    // assumed only when the returned action is ACTION_IMAGE_CAPTURE, and a null
                    // action means a gallery pick.
                    boolean camera = true;
                    if (data != null) {
                        String action = data.getAction();
                        if (action == null) {
                            camera = false;
                        }
                        else {
                            camera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                        }
                    }
                    if (camera) {
                        // A missing capture file returns without finishing, so the screen stays
                        // open.
                        File file = new File(this.getFilesDir(), "tmpforumphoto.jpg");
                        if (!file.exists()) {
                            return;
                        }
                        path = file.getPath();
                    }
                    else {
                        selectedImageUri = data == null ? null : data.getData();
                        if (selectedImageUri == null) {
                            return;
                        }
                        path = selectedImageUri.getPath();

                        // On API 32 and below, reading a gallery pick needs READ_EXTERNAL_STORAGE.
                        // The result intent is parked in pendingPick, and
                        // onRequestPermissionsResult replays it once the permission is granted.
                        if (Build.VERSION.SDK_INT <= 32 && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            pendingPick = data;
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1002);
                            return;
                        }
                    }

                    Bitmap src = null;
                    // Camera files use the same two-pass sampled decode as server images. Gallery
                    // picks are decoded straight from the content resolver stream without
                    // sampling.
                    if (camera) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, options);
                        options.inSampleSize = RecipeDatabase.calculateSampleSize(options, options.outWidth, options.outHeight);
                        options.inJustDecodeBounds = false;
                        src = BitmapFactory.decodeFile(path, options);
                    }
                    else {
                        try (java.io.InputStream in = this.getContentResolver().openInputStream(selectedImageUri)) {
                            src = BitmapFactory.decodeStream(in);
                        }
                    }
                    if (src != null) {
                        // The thumbnail is always 800 pixels wide with the aspect ratio kept; a
                        // 4000x3000 source gives 800x600.
                        Bitmap dst = Bitmap.createScaledBitmap(src, 800, 800 * src.getHeight() / src.getWidth(), false);
                        ByteArrayOutputStream streamOut = new ByteArrayOutputStream();
                        dst.compress(Bitmap.CompressFormat.JPEG, 50, streamOut);
                        byte[] image = streamOut.toByteArray();
                        // NO_WRAP keeps line breaks out, and the Base64 alphabet has no comma or
                        // semicolon, so the encoded data cannot split the command into extra pairs
                        // or commands.
                        String thumb = Base64.encodeToString(image, Base64.NO_WRAP);
                        dst.recycle();

                        // Only images wider than 1920 are scaled for the full upload. 4000x3000
                        // becomes 1920x1440, while 1600x1200 is compressed at its own size.
                        int resize = 1920;
                        dst = null;

                        streamOut = new ByteArrayOutputStream();
                        if (src.getWidth() > resize) {
                            dst = Bitmap.createScaledBitmap(src, resize, resize * src.getHeight() / src.getWidth(), false);
                            dst.compress(Bitmap.CompressFormat.JPEG, 50, streamOut);
                        } else src.compress(Bitmap.CompressFormat.JPEG, 50, streamOut);
                        image = streamOut.toByteArray();
                        String file = Base64.encodeToString(image, Base64.NO_WRAP);

                        // Both bitmaps are recycled only after their bytes have been turned into
                        // the thumb and file strings.
                        if (dst != null) dst.recycle();
                        src.recycle();

                        String editImageCommand = "SESSION,ID<#";
                        String session = CryptoUtil.randomToken(32);
                        editImageCommand += session;
                        editImageCommand += ";USETICKET,TICKET<#";
                        editImageCommand += ticket;

                        // EDITIMAGE carries the comment id plus both Base64 JPEGs, the 800-wide
                        // THUMB and the full CONTENT.
                        editImageCommand += ";EDITIMAGE,ID<#"+commentId+",THUMB<";
                        editImageCommand += thumb;
                        editImageCommand += ",CONTENT<";
                        editImageCommand += file;
                        editImageCommand += ";";

                        forumClient.send("https://forum.example/app/forum.php", editImageCommand, 0);
                    }
                } catch (Exception e) {
                    // Any failure while reading, scaling or encoding shows the message in a toast
                    // and returns, leaving the screen open.
                    Log.d("DBX", "BMerr: " + e.getMessage());
                    Toast toast = Toast
                            .makeText(this, "BMerr: "+e.getMessage(), Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
        }
        // Reached after an upload was sent, when decoding gave no bitmap, and for an OK result
        // from any other request code.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // pendingPick is cleared before the replay, so a later permission result cannot replay the
        // same pick again.
        Intent pick = pendingPick;
        pendingPick = null;
        // Only one permission is ever requested at a time, so checking grantResults[0] is enough.
        // The replay re-enters onActivityResult as an OK result for request code 1000.
        if (pick != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) onActivityResult(1000, RESULT_OK, pick);
    }

}
