/*
 * Shows one forum topic as a list of comments and lets the user post text, photos and recipes,
 * moderate the topic, and import a recipe found in a comment. Every server exchange is a
 * semicolon-separated command string sent through one of two HttpRequestSender instances, and
 * replies come back to onResponse, which rebuilds the comments list and asks for missing
 * thumbnails. CommentAdapter renders that same list object, so changes made in onResponse appear
 * after a notifyDataSetChanged. A background Poller posts a tick to messageHandler every two
 * seconds to redraw rows whose thumbnails have arrived. The recipe dialog's OK button goes through
 * the same handler to post the chosen recipe.
 */
package com.zalronix.soaphandmade;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.db.CommentDownVoteListener;
import app.cache.db.CommentImageListener;
import app.cache.db.CommentQuoteListener;
import app.cache.db.CommentUpVoteListener;
import app.cache.db.CryptoUtil;
import app.cache.db.ForumDialogListener;
import app.cache.db.HttpRequestSender;
import app.cache.db.RecipeDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the fixed buttons, the receiver of every HTTP reply, and the
 * result listener of the import dialog.
 */
public class ForumViewSubjectActivity extends androidx.appcompat.app.AppCompatActivity
        implements View.OnClickListener, HttpRequestSender.ResponseListener, ForumDialogListener {

    /**
     * Local recipe store opened in onCreate; the adapter uses it to parse recipe comments, and
     * onDialogResult reads the current recipe's id and name from it.
     */
    public RecipeDatabase database = null;
    /**
     * Sends the main commands: list loads, posts, moderation verdicts and comment thumbnails. Its
     * busy flag also gates the poller refresh in messageHandler.
     */
    public HttpRequestSender httpSender;
    /**
     * Used only for thumbnails of quoted images, so those requests go out apart from httpSender;
     * its replies still arrive in onResponse because both senders are built with this activity.
     */
    public HttpRequestSender quoteSender;
    public RecyclerView commentList;
    /**
     * Session ticket from the launching intent; every query carries it in a USETICKET command
     * right after the SESSION command.
     */
    public String ticket = "";
    public long topicId = 0;
    public String subjectName;
    /**
     * Non-zero when the user may moderate; together with moderating it shows the moderation panel
     * and the on-moderation remark on comments.
     */
    public long moderateLevel = 0;
    public boolean moderating;
    public boolean canAddComment;
    /**
     * Shared by reference with the adapter. A CLEARLIST reply, or a local reload, empties it, and
     * SETCOMMENT records refill it in server order.
     */
    public ArrayList<Comment> comments = new ArrayList<>();

    public CommentAdapter adapter;
    /**
     * Set when a SETTHUMB reply changed a comment; the next poller tick that finds httpSender busy
     * redraws the list and clears it.
     */
    public boolean needsRefresh = false;
    /**
     * Id of the current user. A long press compares it with a comment's authorId to choose between
     * editing and viewing.
     */
    public long myId;
    public Poller poller;
    public Thread pollerThread;
    /**
     * Quote fields sent with ADDIMAGE. The photo button resets quoteId to 0 before picking, while
     * quoteType keeps whatever value it had.
     */
    public long quoteId = 0;
    public long quoteType = 0;
    /** A gallery pick that waits for the storage permission. */
    public Intent pendingPick = null;

    /**
     * Shown when a recipe comment is tapped; its buttons lead to onDialogResult.
     */
    public ImportRecipeDialog importDialog;

    /**
     * Passed as the third argument of every send call in this activity.
     */
    public static final int DEFAULT_VALUE = 0;

    /**
     * Recipe picked through ChooseRecipe with request 1001. onActivityResult fills it, and message
     * 4 serialises it for posting, so the two steps must run in that order.
     */
    public RecipeDatabase.Recipe recipe = null;

    public ForumRecipeDialog recipeDialog = new ForumRecipeDialog();
    /**
     * Last state of the dialog checkboxes, passed to buildContent to choose which parts of the
     * recipe are sent with the post.
     */
    public boolean includeName = false;
    public boolean includeComponents = false;
    public boolean includeComment = false;


    /**
     * Recipe comment the import dialog acts on; only onCommentClick sets it, and only for type 5
     * comments.
     */
    public Comment selectedComment = null;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * ticks from the poller thread and the dialog's OK run there. The "sender" value picks the
     * action: 3 is a poller tick, 4 is the recipe dialog's OK.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int msgValue = msg.getData().getInt("sender");
            // A tick redraws only when httpSender reports busy and a SETTHUMB reply has marked the
            // list; in any other state the tick does nothing.
            if (msgValue == 3) {
                if (!httpSender.busy) {
                    return;
                }
                if (!needsRefresh) {
                    return;
                }
                {
                    adapter.notifyDataSetChanged();
                    needsRefresh = false;
                }
            } else {
                if (msgValue == 4) {
                    try {
                        // Read the three checkboxes; if any read throws, the include flags keep
                        // the values from the previous post.
                        includeName = recipeDialog.nameBox.isChecked();
                        includeComponents = recipeDialog.componentsBox.isChecked();
                        includeComment = recipeDialog.commentBox.isChecked();
                    } catch (Exception ignored) {
                    }
                    {
                        // The recipe text is Base64-encoded without line wraps so it travels as
                        // one CONTENT value inside the command string.
                        String postData = recipe.buildContent(true, includeName, includeComponents, includeComment);

                        final String sessionId = CryptoUtil.randomToken(32);
                        // One request adds the recipe, then CLEARLIST and GETCOMMENTS, so the
                        // reply replaces the whole list and already includes the new post.
                        StringBuilder query = new StringBuilder("SESSION,ID<#").append(sessionId).append(";USETICKET,TICKET<#")
                                .append(ticket)
                                .append(";ADDRECIPE,TOPICID<#").append(topicId)
                                .append(",CONTENT<").append(Base64.encodeToString(postData.getBytes(), Base64.NO_WRAP))
                                .append(";CLEARLIST;GETCOMMENTS,TOPICID<#");

                        httpSender.send("https://forum-server.example/app/forum.php", query.append(topicId).append(";").toString(), DEFAULT_VALUE);
                    }
                }
            }
        }
    };

    /**
     * Walks a reply record by record. The adapter is redrawn once at the end, after all records
     * have been applied.
     */
    @Override
    public void onResponse(String response) {
        Log.d("DBX", response);
        // Records are applied in order, so a CLEARLIST that comes before the SETCOMMENT records
        // empties the list before it is refilled.
        String[] commands = response.split("\\;");
        for (String record : commands) {
            ArrayList<RecipeDatabase.KeyValue> data = RecipeDatabase.parseKeyValues(record);
            // The command name of a record is read from the parsed pairs with an empty key;
            // unknown names are skipped.
            String cmd = RecipeDatabase.getValue(data, "");
            if (cmd.equals("ADDED")) {
                // nothing to update
            } else if (cmd.equals("CLEARLIST")) {
                comments.clear();
            } else if (cmd.equals("SETCOMMENT")) {
                String remark = "";
                long id = RecipeDatabase.getLong(data, "MSGID");
                String text = RecipeDatabase.getValue(data, "COMMENT");
                String author = RecipeDatabase.getValue(data, "AUTHOR");
                long authorId = RecipeDatabase.getLong(data, "AUTHORID");
                String date = RecipeDatabase.getValue(data, "DATECR");
                long mType = RecipeDatabase.getLong(data, "MTYPE");
                // Flags arrive as numbers and count as true only when they equal 1; any other
                // value, including a missing one, is false.
                boolean moderating = RecipeDatabase.getLong(data, "M") == 1;
                boolean voteDisabled = RecipeDatabase.getLong(data, "IV") == 1;
                long highlight = RecipeDatabase.getLong(data, "AC");
                boolean canEdit = RecipeDatabase.getLong(data, "CE") == 1;
                long quoteId = RecipeDatabase.getLong(data, "QID");
                long quoteType = RecipeDatabase.getLong(data, "QMT");
                String quoteData = RecipeDatabase.getValue(data, "QD");
                long likes = RecipeDatabase.getLong(data, "LIKES");
                long dislikes = RecipeDatabase.getLong(data, "DISLIKES");
                // Authors without a name are shown by their public id between asterisks, so public
                // id 42 is shown as *42*.
                if (author.length() == 0) {
                    author = new StringBuilder("*").append(RecipeDatabase.getValue(data, "AUTHORPUBLICID")).append("*").toString();
                }
                // The remark is filled only when the user is a moderator, meaning moderateLevel is
                // non-zero, and the comment is under moderation; otherwise it stays empty and the
                // adapter hides it.
                final Comment comment = new Comment(id, text, author, authorId, date, mType, moderating, moderateLevel != 0 && moderating ? new StringBuilder("(").append(getString(R.string.onModeration)).append(")").toString() : remark, voteDisabled, highlight, canEdit, quoteId, quoteType, quoteData, likes, dislikes);
                comments.add(comment);
                // Type 1 comments arrive without image data. The row shows the loading text until
                // a SETTHUMB reply for this id sets type 2 or 100.
                if (mType == 1) {
                    final String sessionId = CryptoUtil.randomToken(32);
                    StringBuilder query = new StringBuilder("SESSION,ID<#").append(sessionId).append(";USETICKET,TICKET<#")
                            .append(ticket)
                            .append(";GETTHUMB,ID<#").append(id).append(";");
                    httpSender.send("https://forum-server.example/app/forum.php", query.toString(), DEFAULT_VALUE);
                }
                // Quotes of image types need their own thumbnail. The request carries the quoted
                // id, TYPE QUOTE, and this comment's id as MID, so the reply can be matched back
                // to the quoting comment.
                if (quoteId > 0 && (quoteType == 1 || quoteType == 2)) {
                    final String sessionId = CryptoUtil.randomToken(32);
                    StringBuilder query = new StringBuilder("SESSION,ID<#").append(sessionId).append(";USETICKET,TICKET<#")
                            .append(ticket)
                            .append(";GETTHUMB,ID<#").append(quoteId).append(",TYPE<#QUOTE,MID<#").append(id).append(";");
                    quoteSender.send("https://forum-server.example/app/forum.php", query.toString(), DEFAULT_VALUE);
                }
            } else if (cmd.equals("SETTHUMB")) {
                // ID is the image comment's own id, and MID is the id of the quoting comment when
                // TYPE is QUOTE; the image data comes under the COMMENT key.
                long id = RecipeDatabase.getLong(data, "ID");
                long msgId = RecipeDatabase.getLong(data, "MID");
                String thumb = RecipeDatabase.getValue(data, "COMMENT");
                String type = RecipeDatabase.getValue(data, "TYPE");
                boolean needsUpdate = false;
                // For quotes, MID finds the quoting comment. Empty data makes the quote type 100,
                // which the adapter shows as a title only, and any data makes it type 2, an image.
                if (type.equals("QUOTE")) {
                    for (Comment j : comments) {
                        if (j.id == msgId) {
                            j.quoteText = thumb;
                            j.quoteType = thumb.length() == 0 ? 100 : 2;
                            needsUpdate = true;
                            break;
                        }
                    }
                } else {
                    // Otherwise ID is the image comment itself. Empty data sets type 100, so the
                    // row shows the image-deleted text, and any data sets type 2, so the row
                    // decodes the Base64 image. Only the first matching comment is updated.
                    for (Comment j : comments) {
                        if (j.id == id) {
                            j.text = thumb;
                            if (thumb.length() == 0) {
                                j.type = 100;
                            } else {
                                j.type = 2;
                            }
                            needsUpdate = true;
                            break;
                        }
                    }
                }
                // needsRefresh lets the poller redraw later as well as the notifyDataSetChanged at
                // the end of this method.
                if (needsUpdate) {
                    needsRefresh = true;
                }
            } else if (cmd.equals("ERR")) {
                // Server errors are only logged; the records before and after an ERR are still
                // applied.
                String error = RecipeDatabase.getValue(data, "TEXT");
                Log.d("DBX", "Error on server: " + error);
            }
        }
        // Redraws once after all records of the reply have been applied.
        adapter.notifyDataSetChanged();
    }

    public void onDataLoaded() {
    }

    public void onDataRefreshed() {
    }

    @Override
    public void onClick(View view) {
        // Handles the fixed buttons of the screen. Moderation buttons finish the activity, while
        // the three add buttons open a child screen and leave it running.
        int id = view.getId();

        // The moderation verdict applies to the whole topic: RESULT 1 for buttonMod0 and 0 for
        // buttonMod1. The code then falls through to setResult and finish, closing the screen
        // without waiting for the reply.
        if (id == R.id.buttonMod0) {
            final String sessionId = CryptoUtil.randomToken(32);
            StringBuilder query = new StringBuilder("SESSION,ID<#").append(sessionId).append(";USETICKET,TICKET<#")
                    .append(ticket)
                    .append(";MODERATE_TOPIC,ID<#");

            httpSender.send("https://forum-server.example/app/forum.php", query.append(topicId).append(",RESULT<#1;").toString(), DEFAULT_VALUE);
        } else if (id == R.id.buttonMod1) {
            final String sessionId = CryptoUtil.randomToken(32);
            StringBuilder query = new StringBuilder("SESSION,ID<#").append(sessionId).append(";USETICKET,TICKET<#")
                    .append(ticket)
                    .append(";MODERATE_TOPIC,ID<#");

            httpSender.send("https://forum-server.example/app/forum.php", query.append(topicId).append(",RESULT<#0;").toString(), DEFAULT_VALUE);
        } else {
            Intent intent = null;
            int requestCode = 0;
            // Adding a text comment uses request code 0, so an OK result reloads the list in
            // onActivityResult.
            if (id == R.id.buttonAddComment) {
                requestCode = 0;
                intent = new Intent(this, ForumAddCommentActivity.class);
                intent.putExtra("topicid", topicId);
                intent.putExtra("ticket", ticket);
                intent.putExtra("title", subjectName);
            } else if (id == R.id.buttonAddPhoto) {
                // Clear the quote so the photo is posted as a plain image comment.
                quoteId = 0;
                // Without camera permission only the permission request is made. The chooser is
                // not opened when the answer comes, so the user has to tap again.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1002);
                    return;
                }
                requestCode = 1000;
                // createPhotoChooser may return null; the null check before startActivityForResult
                // then skips the launch.
                intent = createPhotoChooser(this);
            } else if (id == R.id.buttonAddRecipe) {
                intent = new Intent(this, ChooseRecipe.class);
                intent.putExtra("topicid", topicId);
                intent.putExtra("ticket", ticket);
                intent.putExtra("title", subjectName);
                // Request code 1001 sends the picked recipe to the preview dialog in
                // onActivityResult.
                requestCode = 1001;
            } else if (id == R.id.buttonMod0) {
                final String sessionId = CryptoUtil.randomToken(32);
                StringBuilder query = new StringBuilder("SESSION,ID<#").append(sessionId).append(";USETICKET,TICKET<#")
                        .append(ticket)
                        .append(";MODERATE_TOPIC,ID<#");

                httpSender.send("https://forum-server.example/app/forum.php", query.append(topicId).append(",RESULT<#1;").toString(), DEFAULT_VALUE);
                return;
            } else if (id == R.id.buttonMod1) {
                final String sessionId = CryptoUtil.randomToken(32);
                StringBuilder query = new StringBuilder("SESSION,ID<#").append(sessionId).append(";USETICKET,TICKET<#")
                        .append(ticket)
                        .append(";MODERATE_TOPIC,ID<#");

                httpSender.send("https://forum-server.example/app/forum.php", query.append(topicId).append(",RESULT<#0;").toString(), DEFAULT_VALUE);
                return;
            } else {
                // Any other view id does nothing.
                return;
            }
            if (intent != null) startActivityForResult(intent, requestCode);
            return;
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Maps a tapped row to its comment by adapter position. A position outside the list, such as
     * -1 for a view no longer bound, is ignored.
     */
    public void onCommentClick(View view) {
        int pos = commentList.getChildAdapterPosition(view);
        if (pos < 0 || pos >= comments.size()) {
            return;
        }
        Comment comment = comments.get(pos);
        // Recipe comments open the import dialog instead of the detail screen; selectedComment
        // carries the comment to onDialogResult.
        if (comment.type == 5) {
            selectedComment = comment;
            importDialog.show();
            return;
        }
        // All other comments open the detail activity with request code 0, so returning OK reloads
        // the list.
        Intent intent = new Intent(this, ForumCommentActivity.class);
        intent.putExtra("ticket", ticket);
        intent.putExtra("topicid", topicId);
        intent.putExtra("id", comment.id);
        intent.putExtra("moderatelevel", moderateLevel);
        intent.putExtra("ismoderating", comment.moderating);
        intent.putExtra("mtype", comment.type);
        intent.putExtra("title", subjectName);
        intent.putExtra("comment", comment.text);
        startActivityForResult(intent, 0);
    }

    /**
     * Opens a comment for editing or viewing, depending on who wrote it and on its type.
     */
    public void onCommentLongClick(View view) {
        int pos = commentList.getChildAdapterPosition(view);
        if (pos < 0 || pos >= comments.size()) {
            return;
        }
        Comment comment = comments.get(pos);
        // The author of a comment the server marked not editable (CE other than 1) only gets a
        // toast.
        if (myId == comment.authorId && !comment.canEdit) {
            Toast.makeText(this, getString(R.string.cannoteditcommentvote), Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = null;
        // Own text comments (type 0) are edited in the compose screen. Own comments of other types
        // open the detail screen with cmd edit, and other people's comments open there without it.
        if (myId == comment.authorId && comment.type == 0) {
            intent = new Intent(this, ForumAddCommentActivity.class);
            intent.putExtra("cmd", "edit");
        } else {
            intent = new Intent(this, ForumCommentActivity.class);
            if (myId == comment.authorId) {
                intent.putExtra("cmd", "edit");
            }
        }
        intent.putExtra("ticket", ticket);
        intent.putExtra("topicid", topicId);
        intent.putExtra("id", comment.id);
        intent.putExtra("moderatelevel", moderateLevel);
        intent.putExtra("ismoderating", comment.moderating);
        intent.putExtra("mtype", comment.type);
        intent.putExtra("title", subjectName);
        intent.putExtra("comment", comment.text);
        startActivityForResult(intent, 0);
    }

    /**
     * Binds Comment objects to rows. It holds the activity's own list, so it sees every change
     * made there. Row clicks are passed back through the context, which therefore must be a
     * ForumViewSubjectActivity.
     */
    public static class CommentAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
        public Context context;
        public LayoutInflater inflater;
        public ArrayList<Comment> comments;

        public String noImageText;
        public String quoteLabel;

        /**
         * Caches the views of one row; the constructor also sets the four action icons once per
         * row rather than on every bind.
         */
        public class CommentViewHolder extends RecyclerView.ViewHolder {
            public TextView commentId;
            public TextView author;
            public TextView date;
            public TextView commentText;
            public TextView remark;
            public ImageView image;
            public ImageView upButton;
            public ImageView downButton;
            public ImageView quoteButton;
            public ImageView quoteImageButton;
            public CardView quoteCard;
            public TextView quoteTitle;
            public TextView quoteText;
            public ImageView quoteImage;
            public TextView likesView;
            public TextView dislikesView;

            public CommentViewHolder(View itemView) {
                super(itemView);
                commentId = itemView.findViewById(R.id.textViewCommentID);
                author = itemView.findViewById(R.id.textViewItemAuthor);
                date = itemView.findViewById(R.id.textViewItemDate);
                commentText = itemView.findViewById(R.id.textViewItemComment);
                remark = itemView.findViewById(R.id.textViewItemRemark);
                image = itemView.findViewById(R.id.imageViewItemImage);
                upButton = itemView.findViewById(R.id.imageViewItemImageUp);
                upButton.setImageResource(R.drawable.ic_baseline_thumb_up_24);
                downButton = itemView.findViewById(R.id.imageViewItemImageDown);
                downButton.setImageResource(R.drawable.ic_baseline_thumb_down_24);
                quoteButton = itemView.findViewById(R.id.imageViewItemImageQuote);
                quoteButton.setImageResource(R.drawable.ic_baseline_format_quote_24);
                quoteImageButton = itemView.findViewById(R.id.imageViewItemImageQuoteImage);
                quoteImageButton.setImageResource(R.drawable.ic_baseline_image_24);
                quoteCard = itemView.findViewById(R.id.cvQuote);
                quoteTitle = itemView.findViewById(R.id.textViewQuoteTitle);
                quoteText = itemView.findViewById(R.id.textViewQuote);
                quoteImage = itemView.findViewById(R.id.imageViewQuote);
                likesView = itemView.findViewById(R.id.textViewItemLikes);
                dislikesView = itemView.findViewById(R.id.textViewItemDislikes);
            }
        }

        public CommentAdapter(Context context, ArrayList<Comment> comments) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.comments = comments;
            inflater.getContext().getString(R.string.loading);
            // Text shown for type 100, where the server returned no image data.
            noImageText = inflater.getContext().getString(R.string.imageDeleted);
            quoteLabel = inflater.getContext().getString(R.string.quote);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.recycleelement_forum_view, parent, false);
            // One adapter instance listens to every row; the activity finds which comment was hit
            // from the row's position.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            return new CommentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            CommentViewHolder holder = (CommentViewHolder) viewHolder;
            Comment comment = comments.get(i);
            holder.commentId.setText(new StringBuilder("#").append(comment.id).toString());
            holder.author.setText(comment.author);
            // Highlight 2 shows the author in bold red. Any other value resets the style, which a
            // recycled row needs after showing a highlighted author.
            if (comment.highlight == 2) {
                holder.author.setTypeface(null, Typeface.BOLD);
                holder.author.setTextColor(Color.parseColor("#FF0000"));
            } else {
                holder.author.setTypeface(null, Typeface.NORMAL);
                holder.author.setTextColor(Color.parseColor("#504030"));
            }
            holder.date.setText(comment.date);
            if (comment.remark.length() == 0) {
                holder.remark.setVisibility(View.GONE);
            } else {
                holder.remark.setVisibility(View.VISIBLE);
                holder.remark.setText(comment.remark);
            }
            if (comment.quoteId == 0) {
                holder.quoteCard.setVisibility(View.GONE);
            } else {
                holder.quoteCard.setVisibility(View.VISIBLE);
            }
            // Zero counts show nothing; otherwise they are signed, so 3 likes and 1 dislike show
            // as +3 and -1.
            if (comment.likes == 0) {
                holder.likesView.setText("");
            } else {
                holder.likesView.setText(new StringBuilder("+").append(String.valueOf(comment.likes)).toString());
            }
            if (comment.dislikes == 0) {
                holder.dislikesView.setText("");
            } else {
                holder.dislikesView.setText(new StringBuilder("-").append(String.valueOf(comment.dislikes)).toString());
            }
            // Voting is disabled when the server sent IV equal to 1 for this comment.
            holder.upButton.setEnabled(!comment.voteDisabled);
            holder.downButton.setEnabled(!comment.voteDisabled);
            // Listeners are rebuilt on each bind with the row position, so a recycled row acts on
            // its new comment and not on the old one.
            holder.upButton.setOnClickListener(new CommentUpVoteListener(this, i));
            holder.downButton.setOnClickListener(new CommentDownVoteListener(this, i));
            holder.quoteButton.setOnClickListener(new CommentQuoteListener(this, i));
            holder.quoteImageButton.setOnClickListener(new CommentImageListener(this, i));
            // The background is reset on every bind because recipe rows change it.
            holder.commentText.setBackgroundColor(Color.parseColor("#f0e0b0"));
            switch ((int) comment.type) {
                case 0:
                    holder.commentText.setText(comment.text);
                    break;
                case 1:
                    holder.commentText.setText(R.string.loading);
                    break;
                case 2:
                    holder.commentText.setText("");
                    try {
                        // Two-pass decode: the first pass with inJustDecodeBounds reads only the
                        // width and height, calculateSampleSize picks a downscaling factor from
                        // them, and the second pass decodes the reduced bitmap. A failure is
                        // logged and leaves the ImageView unchanged.
                        byte[] decodedString = Base64.decode(comment.text, Base64.DEFAULT);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
                        options.inSampleSize = RecipeDatabase.calculateSampleSize(options, options.outWidth, options.outHeight);
                        options.inJustDecodeBounds = false;
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
                        holder.image.setImageBitmap(decodedByte);
                    } catch (Exception e) {
                        Log.d("DBX", "EX: " + e.getMessage());
                    }
                    break;
                case 5: {
                    try {
                        // Recipe content is parsed with parseContent(text, false) and shown as
                        // HTML built from localised section titles. A parse failure leaves the
                        // text empty.
                        RecipeDatabase.Recipe recipe = new RecipeDatabase.Recipe(((ForumViewSubjectActivity) context).database);
                        recipe.parseContent(comment.text, false);
                        holder.commentText.setText(HtmlCompat.fromHtml(recipe.buildDescription(
                                context.getString(R.string.name)
                                , context.getString(R.string.mainComponentsTitle)
                                , context.getString(R.string.reactionComponentsTitle)
                                , context.getString(R.string.addComponentsTitle)
                                , context.getString(R.string.compNull)
                                , context.getString(R.string.gramm)
                                , context.getString(R.string.comment)
                                , context.getString(R.string.usingInSuperfat)), 0));
                        holder.commentText.setBackgroundColor(Color.parseColor("#ffefe0"));
                    } catch (Exception ignored) {
                        holder.commentText.setText("");
                    }
                    break;
                }
                case 100:
                    holder.commentText.setText(noImageText);
                    break;
                default:
                    holder.commentText.setText("");
            }
            // decoded images keep their bitmap, every other type clears it
            if (comment.type != 2) {
                holder.image.setImageBitmap(null);
            }
            // The quote block is filled only when a quote id is set and its data has arrived. A
            // quote with empty data, such as an image quote still loading or one marked 100, shows
            // only the title.
            if (comment.quoteId > 0 && comment.quoteText.length() > 0) {
                holder.quoteTitle.setText(quoteLabel + " [#" + comment.quoteId + "]:");
                // Quote type 0 is plain text, 1 and 2 are Base64 images decoded in two passes as
                // above, and 5 is a recipe.
                if (comment.quoteType == 0) {
                    holder.quoteText.setVisibility(View.VISIBLE);
                    holder.quoteImage.setVisibility(View.GONE);
                    holder.quoteText.setText(comment.quoteText);
                } else if (comment.quoteType == 1 || comment.quoteType == 2) {
                    holder.quoteText.setVisibility(View.GONE);
                    holder.quoteImage.setVisibility(View.VISIBLE);
                    try {
                        byte[] decodedString = Base64.decode(comment.quoteText, Base64.DEFAULT);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
                        options.inSampleSize = RecipeDatabase.calculateSampleSize(options, options.outWidth, options.outHeight);
                        options.inJustDecodeBounds = false;
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
                        holder.quoteImage.setImageBitmap(decodedByte);
                    } catch (Exception e) {
                        Log.d("DBX", "EX: " + e.getMessage());
                    }
                } else if (comment.quoteType == 5) {
                    holder.quoteText.setVisibility(View.VISIBLE);
                    holder.quoteImage.setVisibility(View.GONE);
                    holder.quoteText.setText(comment.quoteText);
                    // Clears any bitmap left over from a recycled row that showed an image quote.
                    holder.quoteImage.setImageBitmap(null);
                    try {
                        RecipeDatabase.Recipe recipe = new RecipeDatabase.Recipe(((ForumViewSubjectActivity) context).database);
                        // Quoted recipes pass true as the second parseContent argument, while
                        // recipe comments pass false.
                        recipe.parseContent(comment.quoteText, true);
                        holder.quoteText.setText(HtmlCompat.fromHtml(recipe.buildDescription(
                                context.getString(R.string.name)
                                , context.getString(R.string.mainComponentsTitle)
                                , context.getString(R.string.reactionComponentsTitle)
                                , context.getString(R.string.addComponentsTitle)
                                , context.getString(R.string.compNull)
                                , context.getString(R.string.gramm)
                                , context.getString(R.string.comment)
                                , context.getString(R.string.usingInSuperfat)), 0));
                    } catch (Exception e) {
                        Log.d("DBX", "ERR: " + e.getMessage());
                        holder.quoteText.setText("");
                    }
                }
            } else {
                // Without quote data both views are hidden; the card itself was already hidden
                // above when quoteId is 0.
                holder.quoteTitle.setText(quoteLabel + " [#" + comment.quoteId + "]:");
                holder.quoteText.setVisibility(View.GONE);
                holder.quoteImage.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }

        @Override
        public void onClick(View view) {
            ((ForumViewSubjectActivity) inflater.getContext()).onCommentClick(view);
        }

        @Override
        public boolean onLongClick(View view) {
            ((ForumViewSubjectActivity) inflater.getContext()).onCommentLongClick(view);
            // Returning true consumes the long press, so the ordinary click does not fire as well.
            return true;
        }
    }

    /**
     * Data for one row, parsed from a SETCOMMENT record. type, text, quoteType and quoteText
     * change later when a thumbnail reply arrives.
     */
    public static class Comment {
        public long id;
        /**
         * Plain text for type 0, Base64 image data once type 2 has loaded, or serialised recipe
         * content for type 5.
         */
        public String text;
        public String author;
        public long authorId;
        public String date;
        /**
         * Content kind: 0 text, 1 image not yet loaded, 2 image data held in text, 5 recipe, 100
         * image without data.
         */
        public long type;
        public boolean moderating;
        /**
         * Moderation note; empty when there is none, and the adapter then hides it.
         */
        public String remark;
        public boolean voteDisabled;
        public long highlight;
        public boolean canEdit;
        public long quoteId;
        public long quoteType;
        /**
         * Quoted content, holding text, Base64 image data or recipe content according to
         * quoteType.
         */
        public String quoteText;
        public long likes;
        public long dislikes;

        public Comment(long id, String text, String author, long authorId, String date, long type, boolean moderating, String remark, boolean voteDisabled, long highlight, boolean canEdit, long quoteId, long quoteType, String quoteText, long likes, long dislikes) {
            this.id = id;
            this.text = text;
            this.author = author;
            this.authorId = authorId;
            this.date = date;
            this.type = type;
            this.moderating = moderating;
            this.remark = remark;
            this.voteDisabled = voteDisabled;
            this.highlight = highlight;
            this.canEdit = canEdit;
            this.quoteId = quoteId;
            this.quoteType = quoteType;
            this.quoteText = quoteText;
            this.likes = likes;
            this.dislikes = dislikes;
        }
    }

    /**
     * Stops the poller loop; its thread ends after the current sleep, which lasts up to two
     * seconds.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        poller.running = false;
    }

    /**
     * Adds one copy of the intent for each activity that can handle it, each pinned to its app
     * with setPackage, so the chooser lists every app as its own entry. It returns the same list
     * it was given.
     */
    public static List<Intent> addIntentsFor(Context context, List<Intent> list, Intent intent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent targetIntent = new Intent(intent);
            targetIntent.setPackage(packageName);
            list.add(targetIntent);
        }
        return list;
    }

    /**
     * Builds a chooser that offers gallery pick apps and camera apps together. The camera writes
     * to tmpforumphoto.jpg in the app files directory through a FileProvider whose authority is
     * the package name plus ".provider", and onActivityResult reads that same file. Returns null
     * if no app matches or any step throws.
     */
    public Intent createPhotoChooser(Context context) {
        Intent chooserIntent = null;
        try {
            File dir = context.getCacheDir();
            File file = File.createTempFile("prefix", "extension", dir);

            List<Intent> intentList = new ArrayList<>();

            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            File pictureFile = new File(getFilesDir(), "tmpforumphoto.jpg");
            Uri strictUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", pictureFile);
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, strictUri);

            // Gallery intents go in first and camera intents last, which decides which intent
            // becomes the chooser's main target below.
            intentList = addIntentsFor(context, intentList, pickIntent);
            intentList = addIntentsFor(context, intentList, takePhotoIntent);

            if (intentList.size() > 0) {
                // The last intent becomes the main target and the rest are passed as initial
                // intents. With two gallery apps and one camera app, the camera is the main target
                // and both gallery apps are extra entries.
                chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1),
                        "Источник фото");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[0]));
            }
            Log.d("DBX", "OK");
        } catch (Exception ex) {
            Log.d("DBX", "ERRf: " + ex.getMessage());
        }
        return chooserIntent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_view_subject);
        Intent i = getIntent();
        ticket = i.getStringExtra("ticket");
        topicId = i.getLongExtra("topicid", 0);
        subjectName = i.getStringExtra("name");
        moderateLevel = i.getLongExtra("moderatelevel", 0);
        // Defaults: the add buttons are shown unless the caller says otherwise, and the moderation
        // panel stays hidden.
        canAddComment = i.getBooleanExtra("canaddacomment", true);
        moderating = i.getBooleanExtra("ismoderating", false);
        myId = i.getLongExtra("myid", 0);

        database = new RecipeDatabase(this, true);

        // The moderation buttons get their listener even while the panel is hidden.
        TextView tv = findViewById(R.id.buttonMod0);
        tv.setOnClickListener(this);
        tv = findViewById(R.id.buttonMod1);
        tv.setOnClickListener(this);

        // This uses the same condition as the on-moderation remark in onResponse.
        if (moderateLevel != 0 && moderating) {
            tv = findViewById(R.id.textViewModerateTitle);
            tv.setVisibility(View.VISIBLE);
            ConstraintLayout cl = findViewById(R.id.clModerate);
            cl.setVisibility(View.VISIBLE);
        } else {
            tv = findViewById(R.id.textViewModerateTitle);
            tv.setVisibility(View.GONE);
            ConstraintLayout cl = findViewById(R.id.clModerate);
            cl.setVisibility(View.GONE);
        }

        tv = findViewById(R.id.textViewTitle);
        tv.setText(getString(R.string.subject) + ": " + subjectName);
        if (canAddComment) {
            tv = findViewById(R.id.buttonAddComment);
            tv.setVisibility(View.VISIBLE);
            tv = findViewById(R.id.buttonAddPhoto);
            tv.setVisibility(View.VISIBLE);
            tv = findViewById(R.id.buttonAddRecipe);
            tv.setVisibility(View.VISIBLE);

            tv = findViewById(R.id.buttonAddComment);
            tv.setOnClickListener(this);
            tv = findViewById(R.id.buttonAddPhoto);
            tv.setOnClickListener(this);
            tv = findViewById(R.id.buttonAddRecipe);
            tv.setOnClickListener(this);
        } else {
            tv = findViewById(R.id.buttonAddComment);
            tv.setVisibility(View.GONE);
            tv = findViewById(R.id.buttonAddPhoto);
            tv.setVisibility(View.GONE);
            tv = findViewById(R.id.buttonAddRecipe);
            tv.setVisibility(View.GONE);
        }

        // The dialog gets this activity as its listener, so its buttons lead to onDialogResult.
        importDialog = new ImportRecipeDialog(this, R.style.MyDialogTheme, this);

        httpSender = new HttpRequestSender(this);
        quoteSender = new HttpRequestSender(this);
        // The first load needs no CLEARLIST because the list is still empty.
        final String sessionId = CryptoUtil.randomToken(32);
        StringBuilder query = new StringBuilder("SESSION,ID<#").append(sessionId).append(";USETICKET,TICKET<#")
                .append(ticket)
                .append(";GETCOMMENTS,TOPICID<#");
        httpSender.send("https://forum-server.example/app/forum.php", query.append(topicId).append(";").toString(), DEFAULT_VALUE);

        commentList = findViewById(R.id.rvComments);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        commentList.setLayoutManager(layoutManager);
        // The adapter shares the comments list object with the activity, so updates made in
        // onResponse reach it without any copying.
        adapter = new CommentAdapter(this, comments);
        commentList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        recipe = new RecipeDatabase.Recipe(database);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_forum_recipe, null);

        // The recipe preview dialog is built once and reused for every pick. Its OK button posts
        // message 4 to the handler instead of sending directly.
        recipeDialog.builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        recipeDialog.builder.setView(dialogView);

        TextView tvDialogTitle = dialogView.findViewById(R.id.textViewName);

        recipeDialog.descriptionView = dialogView.findViewById(R.id.textViewDesc);

        recipeDialog.nameBox = dialogView.findViewById(R.id.checkBoxSendName);
        recipeDialog.componentsBox = dialogView.findViewById(R.id.checkBoxSendAddComp);
        recipeDialog.commentBox = dialogView.findViewById(R.id.checkBoxSendComment);

        // setCancelable(false) means only OK or Cancel closes the dialog.
        recipeDialog.builder
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("sender", 4);
                                Message msgObj = messageHandler.obtainMessage();
                                msgObj.setData(bundle);
                                messageHandler.sendMessage(msgObj);
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        recipeDialog.dialog = recipeDialog.builder.create();

        // The null check means only one poller thread starts per activity instance.
        if (poller == null) {
            poller = new Poller(this);
            pollerThread = new Thread(poller);
            pollerThread.start();
        }
    }

    /**
     * Runs on its own thread and sends a tick every 2000 ms until running is cleared; the work for
     * each tick happens on the handler's thread.
     */
    public class Poller implements Runnable {
        public Context context;
        /**
         * volatile so the poller thread sees the stop set from onDestroy.
         */
        public volatile boolean running = true;

        public Poller(Context context) {
            this.context = context;
            new RecipeDatabase(context, true);
        }

        @Override
        public void run() {
            while (running) {
                Bundle bundle = new Bundle();
                bundle.putInt("sender", 3);
                Message msgObj = messageHandler.obtainMessage();
                msgObj.setData(bundle);
                messageHandler.sendMessage(msgObj);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // An interruption is only printed; the loop goes on as long as running is
                    // true.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 1000) {
            try {
                // A null result intent, or one whose action is IMAGE_CAPTURE, means the photo came
                // from the camera and is in the temp file; otherwise the intent carries the
                // gallery Uri.
                boolean isCamera = true;
                if (data != null) {
                    String action = data.getAction();
                    isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                }
                Uri selectedImage;
                String filePath;
                if (isCamera) {
                    File pictureFile = new File(getFilesDir(), "tmpforumphoto.jpg");
                    // If the camera left no file, nothing is posted.
                    if (!pictureFile.exists()) {
                        return;
                    }
                    filePath = pictureFile.getPath();
                    selectedImage = null;
                } else {
                    selectedImage = (data == null ? null : data.getData());
                    if (selectedImage == null) {
                        return;
                    }
                    filePath = selectedImage.getPath();
                    // On API level 32 and lower, reading a gallery image needs
                    // READ_EXTERNAL_STORAGE. The result is kept in pendingPick and replayed once
                    // the user grants it.
                    if (Build.VERSION.SDK_INT <= 32 && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        pendingPick = data;
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1002);
                        return;
                    }
                }
                Bitmap bm = null;
                if (isCamera) {
                    // The camera file is decoded with the same two-pass sampling as the adapter,
                    // which limits memory for large photos.
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    bmOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(filePath, bmOptions);
                    bmOptions.inSampleSize = RecipeDatabase.calculateSampleSize(bmOptions, bmOptions.outWidth, bmOptions.outHeight);
                    bmOptions.inJustDecodeBounds = false;
                    bm = BitmapFactory.decodeFile(filePath, bmOptions);
                } else {
                    // A gallery image is decoded from a content stream without sampling;
                    // try-with-resources closes the stream even if decoding throws.
                    try (InputStream imageStream = getContentResolver().openInputStream(selectedImage)) {
                        bm = BitmapFactory.decodeStream(imageStream);
                    }
                }
                if (bm != null) {
                    // The thumbnail width is fixed at 800 and the height keeps the aspect ratio
                    // through integer division. A 4000 by 3000 photo gives an 800 by 600
                    // thumbnail, saved as JPEG at quality 50.
                    int w = 800;
                    int h = bm.getHeight() * w / bm.getWidth();
                    Bitmap tmpBm = Bitmap.createScaledBitmap(bm, w, h, false);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    tmpBm.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                    String thumb = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
                    tmpBm.recycle();
                    // The full image is scaled down only when it is wider than 1920. A 4000 by
                    // 3000 photo becomes 1920 by 1440, and a 1200-wide photo is compressed at its
                    // own size.
                    w = 1920;
                    stream = new ByteArrayOutputStream();
                    if (bm.getWidth() > 1920) {
                        tmpBm = Bitmap.createScaledBitmap(bm, w, bm.getHeight() * w / bm.getWidth(), false);
                        tmpBm.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                    } else {
                        bm.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                        tmpBm = null;
                    }
                    String content = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
                    if (tmpBm != null) {
                        tmpBm.recycle();
                    }
                    // The source bitmap is recycled only after both encodings have used it.
                    bm.recycle();
                    final String sessionId = CryptoUtil.randomToken(32);
                    // One request uploads the thumbnail and the full image together with the quote
                    // fields, then clears and reloads the list so the new post shows up.
                    StringBuilder query = new StringBuilder("SESSION,ID<#").append(sessionId).append(";USETICKET,TICKET<#")
                            .append(ticket)
                            .append(";ADDIMAGE,TOPICID<#").append(topicId)
                            .append(",QUOTEID<#").append(quoteId)
                            .append(",QUOTEMTYPE<#").append(quoteType)
                            .append(",THUMB<").append(thumb)
                            .append(",CONTENT<").append(content)
                            .append(";CLEARLIST;GETCOMMENTS,TOPICID<#");
                    httpSender.send("https://forum-server.example/app/forum.php", query.append(topicId).append(";").toString(), DEFAULT_VALUE);
                }
            } catch (Exception ex) {
                // Any failure is logged and shown in a toast with the exception message; nothing
                // is sent.
                Log.d("DBX", "BMerr: " + ex.getMessage());
                Toast.makeText(this, "BMerr: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The picked recipe's content, id, name and quality go into the shared recipe,
                // which the dialog previews and message 4 later posts.
                recipe.parseContent(data.getStringExtra("recipeContent"), false);
                recipe.id = data.getLongExtra("recipeID", 0);
                recipe.name = data.getStringExtra("recipeName");
                recipe.quality = data.getLongExtra("recipeQuality", 0);
                Log.d("DBX", new StringBuilder("C: ").append(data.getStringExtra("recipeContent")).toString());
                String desc = recipe.buildDescription(getString(R.string.name), getString(R.string.mainComponentsTitle), getString(R.string.reactionComponentsTitle), getString(R.string.addComponentsTitle), getString(R.string.compNull), getString(R.string.gramm), getString(R.string.comment), getString(R.string.usingInSuperfat));
                recipeDialog.descriptionView.setText(HtmlCompat.fromHtml(desc, 0));
                recipeDialog.dialog.show();
            }
        } else {
            // Any other request code, such as 0 from the compose or detail screens, reloads the
            // whole list. Clearing here empties the view at once, and CLEARLIST in the reply
            // clears the list again before it is refilled.
            comments.clear();
            adapter.notifyDataSetChanged();
            final String sessionId = CryptoUtil.randomToken(32);
            StringBuilder query = new StringBuilder("SESSION,ID<#").append(sessionId).append(";USETICKET,TICKET<#")
                    .append(ticket)
                    .append(";CLEARLIST;GETCOMMENTS,TOPICID<#");
            httpSender.send("https://forum-server.example/app/forum.php", query.append(topicId).append(";").toString(), DEFAULT_VALUE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Intent pick = pendingPick;
        pendingPick = null;
        if (pick != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) onActivityResult(1000, RESULT_OK, pick);
    }

    @Override
    public void onDialogResult(int id) {
        if (id == R.id.buttonAsNew) {
            if (selectedComment == null) {
                return;
            }
            if (selectedComment.type == 5) {
                RecipeDatabase.Recipe recipe = null;
                try {
                    recipe = new RecipeDatabase.Recipe(database);
                    recipe.parseContent(selectedComment.text, false);
                } catch (Exception e) {
                    return;
                }
                Intent resultIntent = new Intent();
                resultIntent.putExtra("needreturn", true);
                resultIntent.putExtra("recipeID", 0);
                resultIntent.putExtra("recipeName", recipe.name);
                resultIntent.putExtra("recipeContent", selectedComment.text);
                resultIntent.putExtra("recipeQuality", recipe.quality);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        } else if (id == R.id.buttonAsCurrent) {
            if (selectedComment == null) {
                return;
            }
            if (selectedComment.type == 5) {
                RecipeDatabase.Recipe recipe = null;
                try {
                    recipe = new RecipeDatabase.Recipe(database);
                    recipe.parseContent(selectedComment.text, false);
                } catch (Exception e) {
                    return;
                }
                Intent resultIntent = new Intent();
                resultIntent.putExtra("needreturn", true);
                resultIntent.putExtra("recipeID", database.getLongProperty("PROP_CURRENT_RECIPE_ID"));
                resultIntent.putExtra("recipeName", database.getTextProperty("PROP_CURRENT_RECIPE_NAME"));
                resultIntent.putExtra("recipeContent", selectedComment.text);
                resultIntent.putExtra("recipeQuality", recipe.quality);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        }
    }

    /**
     * Plain three-button dialog. Each button passes its view id to the listener, which decides
     * what the id means.
     */
    public static class ImportRecipeDialog extends Dialog implements View.OnClickListener {
        public TextView asNewButton;
        public TextView asCurrentButton;
        public TextView cancelButton;

        public ForumDialogListener listener;

        public ImportRecipeDialog(Activity a, int themeResId, ForumDialogListener listener) {
            super(a, themeResId);
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            // The listener runs before dismiss, with the id of the button that was pressed.
            listener.onDialogResult(view.getId());
            dismiss();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_import_recipe);
            asNewButton = findViewById(R.id.buttonAsNew);
            asCurrentButton = findViewById(R.id.buttonAsCurrent);
            cancelButton = findViewById(R.id.buttonCancel);
            asNewButton.setOnClickListener(this);
            asCurrentButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
        }
    }

    /**
     * Adds the preview text and the three send-option checkboxes to the inherited builder and
     * dialog fields that onCreate fills in.
     */
    public static class ForumRecipeDialog extends RecipeActivity.DialogHolder {
        public TextView descriptionView = null;
        public CheckBox nameBox = null;
        public CheckBox componentsBox = null;
        public CheckBox commentBox = null;
    }

}
