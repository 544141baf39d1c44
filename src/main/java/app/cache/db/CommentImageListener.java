/*
 * Click handler that starts a camera capture for a comment. It first records on the activity which
 * comment was picked and of what type.
 */
package app.cache.db;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalronix.soaphandmade.ForumViewSubjectActivity;

public class CommentImageListener implements View.OnClickListener {
    public final ForumViewSubjectActivity.CommentAdapter adapter;
    public final int position;
    // ------------------------------------------------------------------
    public CommentImageListener(ForumViewSubjectActivity.CommentAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }
    // ------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        ForumViewSubjectActivity context = (ForumViewSubjectActivity) adapter.inflater.getContext();
        try {
            ForumViewSubjectActivity.Comment comment = context.comments.get(position);
            // Both values are stored before either branch runs, because neither the camera intent
            // nor the permission request carries the comment id, so the activity's fields are
            // where it survives to the later callback.
            context.quoteId = comment.id;
            context.quoteType = comment.type;
            // Open the camera when allowed, otherwise ask for the permission first
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // Request code 1000 identifies the capture result; the other path asks for the
                // CAMERA permission with code 1002, and no capture starts on that click.
                context.startActivityForResult(context.createPhotoChooser(context), 1000);
            } else {
                ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CAMERA}, 1002);
            }
        } catch (Exception e) {
            // Image attachment is skipped silently on failure
        }
    }
}
