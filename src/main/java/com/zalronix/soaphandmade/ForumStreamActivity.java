/*
 * Shows a live stream of forum messages in a scrolling list and keeps it current by polling the
 * server. A background StreamPoller posts a tick to uiHandler on the main thread, and uiHandler
 * sends a stream request through requestSender whenever that sender is idle. onResponse parses
 * each reply into Comment objects in the shared comments list, asks for image thumbnails, and lets
 * CommentAdapter redraw the rows. Tapping a recipe message opens RecipeImportDialog, whose choice
 * returns the recipe to the calling activity through onDialogResult; tapping any other message
 * opens its detail screen. The poll interval backs off while the server keeps answering EMPTY and
 * drops back to one second on any other reply.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.db.CryptoUtil;
import app.cache.db.DislikeClickListener;
import app.cache.db.ForumDialogListener;
import app.cache.db.HttpRequestSender;
import app.cache.db.LikeClickListener;
import app.cache.db.RecipeDatabase;

import java.util.ArrayList;

/**
 * Forum comments stream
 */
public class ForumStreamActivity extends AppCompatActivity implements HttpRequestSender.ResponseListener, ForumDialogListener {
    /**
     * Record for one stream message, held in the same list by the activity and the adapter, so
     * fields changed in onResponse show after the next redraw. The type codes handled here are 0
     * plain text, 1 image whose thumbnail is still being fetched, 2 Base64 image data in text, 3
     * image with empty thumbnail data, 5 recipe and 100 deleted image. quoteType uses 0 for text,
     * 1 or 2 for an image and 5 for a recipe.
     */
    public static class Comment {
        public long id;
        public long topicId;
        public String title;
        public String text;
        public String author;
        public String date;
        public long type;
        public boolean moderating;
        public String remark;
        public boolean canAddComment;
        /**
         * Only the value 2 changes rendering: the author is then drawn in bold red.
         */
        public long highlight;
        /**
         * Zero means the message quotes nothing, and the quote card is hidden.
         */
        public long  quoteId;
        public long  quoteType;
        public String  quoteText;
        public long likes;
        public long dislikes;
        public boolean voteDisabled;

        // the author id is accepted but not stored
        public Comment(long pId, long pTopicID, String pTitle, String pText, String pAuthor, long pAuthorId, String pDate, long pType, boolean pModerating, String pRemark,
                  boolean pCanAddComment, boolean pVoteDisabled, long pHighlight, long pQuoteId, long pQuoteType, String pQuoteText, long pLikes, long pDislikes)
        {
            id = pId; topicId = pTopicID; title = pTitle; text = pText; author = pAuthor; date = pDate; type = pType;
            moderating = pModerating; remark = pRemark; canAddComment = pCanAddComment; voteDisabled = pVoteDisabled;
            highlight = pHighlight; quoteId = pQuoteId; quoteType = pQuoteType; quoteText = pQuoteText;
            likes = pLikes; dislikes = pDislikes;
        }
    }

    /**
     * Binds each Comment to a recycled row view. Rows are reused for other positions, so each
     * branch of onBindViewHolder sets or clears the text, image and visibility it touches, so that
     * values from an earlier message do not show through. The context must be a
     * ForumStreamActivity, because recipe rendering casts it to reach the activity's database.
     */
    public static class CommentAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        public class CommentViewHolder extends RecyclerView.ViewHolder {
            public TextView idText;
            public TextView authorText;
            public TextView remarkText;
            public TextView subjectText;
            public TextView dateText;
            public TextView commentText;
            public ImageView commentImage;
            public ImageView thumbUpButton;
            public ImageView thumbDownButton;
            public CardView quoteCard;
            public TextView quoteTitle;
            public TextView quoteText;
            public ImageView quoteImage;
            public TextView likesText;
            public TextView dislikesText;

            /**
             * Looks up the row's views once per inflated row, so binding needs no lookups; the
             * thumb icons never change, so they are set here and not on each bind.
             */
            public CommentViewHolder(View itemView) {
                super(itemView);
                idText = itemView.findViewById(R.id.textViewCommentID);
                authorText = itemView.findViewById(R.id.textViewItemAuthor);
                remarkText = itemView.findViewById(R.id.textViewItemRemark);
                subjectText = itemView.findViewById(R.id.textViewItemSubject);
                dateText = itemView.findViewById(R.id.textViewItemDate);
                commentText = itemView.findViewById(R.id.textViewItemComment);
                remarkText = itemView.findViewById(R.id.textViewItemRemark);
                commentImage = itemView.findViewById(R.id.imageViewItemImage);
                thumbUpButton = itemView.findViewById(R.id.imageViewItemImageUp);
                thumbUpButton.setImageResource(R.drawable.ic_baseline_thumb_up_24);
                thumbDownButton = itemView.findViewById(R.id.imageViewItemImageDown);
                thumbDownButton.setImageResource(R.drawable.ic_baseline_thumb_down_24);
                quoteCard = itemView.findViewById(R.id.cvQuote);
                quoteTitle = itemView.findViewById(R.id.textViewQuoteTitle);
                quoteText = itemView.findViewById(R.id.textViewQuote);
                quoteImage = itemView.findViewById(R.id.imageViewQuote);
                likesText = itemView.findViewById(R.id.textViewItemLikes);
                dislikesText = itemView.findViewById(R.id.textViewItemDislikes);
            }
        }

        public ArrayList<Comment> comments;
        public LayoutInflater inflater;

        public Context context;

        /**
         * Loaded once in the constructor, so binding does not fetch resources for every row.
         */
        public String imageDeletedText,subjectPrefix,quoteLabel;

        public CommentAdapter(Context pContext, ArrayList<Comment> pComments) {
            context = pContext;
            inflater = LayoutInflater.from(pContext);
            comments = pComments;
            inflater.getContext().getString(R.string.loading);
            imageDeletedText = inflater.getContext().getString(R.string.imageDeleted);
            subjectPrefix = inflater.getContext().getString(R.string.subject)+": ";
            quoteLabel = inflater.getContext().getString(R.string.quote);
        }

        // creates a holder for one element of the data set
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row itself. This one adapter is
            // the click listener for every row, and the activity works out the position from the
            // clicked view.
            View view = inflater.inflate(R.layout.recycleelement_forum_view, parent, false);
            view.setOnClickListener(this);
            return new CommentViewHolder(view);
        }

        // It is called for each element in the data set. It binds TextView, ImageView and Buttons to data from the corresponding data element.
        // This method replaces the contents of the view
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CommentAdapter.CommentViewHolder vh = (CommentAdapter.CommentViewHolder) holder;
            Comment comment = comments.get(position);
            // For example, message id 57 shows as "#57".
            vh.idText.setText("#"+comment.id);
            vh.authorText.setText(comment.author);
            vh.dateText.setText(comment.date);
            // The remark is only non-empty for messages under moderation when moderateLevel is
            // non-zero, so most rows hide it.
            if (comment.remark.length() == 0) vh.remarkText.setVisibility(View.GONE);
              else {
                vh.remarkText.setVisibility(View.VISIBLE);
                vh.remarkText.setText(comment.remark);
              }
            if (comment.highlight == 2) {
                vh.authorText.setTypeface(null, Typeface.BOLD);
                vh.authorText.setTextColor(Color.parseColor("#FF0000"));
            } else {
                vh.authorText.setTypeface(null, Typeface.NORMAL);
                vh.authorText.setTextColor(Color.parseColor("#504030"));
            }
            if (comment.quoteId == 0) {
                vh.quoteCard.setVisibility(View.GONE);
            } else {
                vh.quoteCard.setVisibility(View.VISIBLE);
            }
            if (comment.title.length() == 0) {
                vh.subjectText.setVisibility(View.GONE);
            } else {
                vh.subjectText.setVisibility(View.VISIBLE);
                vh.subjectText.setText(subjectPrefix + comment.title);
            }
            // Zero counts show nothing, so rows without votes stay uncluttered; 3 likes and 2
            // dislikes show as "+3" and "-2".
            if (comment.likes == 0) vh.likesText.setText("");
            else vh.likesText.setText("+"+String.valueOf(comment.likes));
            if (comment.dislikes == 0) vh.dislikesText.setText("");
            else vh.dislikesText.setText("-"+String.valueOf(comment.dislikes));
            // A new listener is made on every bind, so each one carries the position the row has
            // at that moment.
            vh.thumbUpButton.setEnabled(!comment.voteDisabled);
            vh.thumbDownButton.setEnabled(!comment.voteDisabled);
            vh.thumbUpButton.setOnClickListener(new LikeClickListener(CommentAdapter.this, position));
            vh.thumbDownButton.setOnClickListener(new DislikeClickListener(CommentAdapter.this, position));
            // Reset on every bind because the recipe branch gives the row a different background,
            // and a reused row would otherwise keep it.
            vh.commentText.setBackgroundColor(Color.parseColor("#f0e0b0"));
            if (comment.type == 0) {
                vh.commentText.setText(comment.text);
                vh.commentImage.setImageBitmap(null);
            } else
                if (comment.type == 1) {
                    // A type 1 message shows the loading text until a SETTHUMB reply stores its
                    // image data and switches it to type 2.
                    vh.commentText.setText(R.string.loading);
                    vh.commentImage.setImageBitmap(null);
                } else
                    if (comment.type == 2) {
                        vh.commentText.setText("");
                        try {
                            // Two-pass decode: the first pass only reads the image's width and
                            // height into o, and the second decodes pixels with the sample size
                            // derived from them.
                            byte[] b = Base64.decode(comment.text, Base64.DEFAULT);
                            BitmapFactory.Options o = new BitmapFactory.Options();
                            o.inJustDecodeBounds = true;
                            Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length, o);
                            // RecipeDatabase.calculateSampleSize takes the measured bounds; with
                            // inJustDecodeBounds cleared, the next decode returns a bitmap scaled
                            // down by that factor.
                            o.inSampleSize = RecipeDatabase.calculateSampleSize(o, o.outWidth, o.outHeight);
                            o.inJustDecodeBounds = false;
                            bitmap = BitmapFactory.decodeByteArray(b, 0, b.length, o);
                            vh.commentImage.setImageBitmap(bitmap);
                        } catch (Exception ex) {
                            // Decode errors are only logged; the row's text stays empty.
                            Log.d("DBX","EX: "+ex.getMessage());
                        }
                    } else
                        if (comment.type == 5) { //recipe
                            try {
                                // The recipe text is parsed and shown as an HTML description built
                                // with localized labels. Any failure, including a context that is
                                // not this activity, leaves the text empty.
                                RecipeDatabase.Recipe r = new RecipeDatabase.Recipe(((ForumStreamActivity)context).database);
                                r.parseContent(comment.text,true);
                                vh.commentText.setText(HtmlCompat.fromHtml(
                                        r.buildDescription(
                                                context.getString(R.string.name),
                                                context.getString(R.string.mainComponentsTitle),
                                                context.getString(R.string.reactionComponentsTitle),
                                                context.getString(R.string.addComponentsTitle),
                                                context.getString(R.string.compNull),
                                                context.getString(R.string.gramm),
                                                context.getString(R.string.comment),
                                                context.getString(R.string.usingInSuperfat)
                                        ),0));
                                // The different background sets recipe rows apart from plain text
                                // rows.
                                vh.commentText.setBackgroundColor(Color.parseColor("#ffefe0"));
                            } catch (Exception ex) {
                                Log.d("DBX","ERR: "+ex.getMessage());
                                vh.commentText.setText("");
                            }
                            vh.commentImage.setImageBitmap(null);
                        } else {
                            vh.commentText.setText("");
                            vh.commentImage.setImageBitmap(null);
                            // Types 3, 100 and any other code show no image or text, except that
                            // 100 shows the deleted-image label.
                            if (comment.type == 100) vh.commentText.setText(imageDeletedText);
                        }
            // Quote content is shown only when the id is positive and the quote data is non-empty.
            // Otherwise only the header is set and both quote views are hidden.
            if (comment.quoteId > 0 && comment.quoteText.length() > 0) {
                vh.quoteTitle.setText(quoteLabel+" [#"+comment.quoteId+"]:");
                if (comment.quoteType == 0) {
                    vh.quoteText.setVisibility(View.VISIBLE);
                    vh.quoteImage.setVisibility(View.GONE);
                    vh.quoteText.setText(comment.quoteText);
                    vh.quoteImage.setImageBitmap(null);
                } else
                if (comment.quoteType == 1 || comment.quoteType == 2) {
                    vh.quoteText.setText("");
                    vh.quoteText.setVisibility(View.GONE);
                    vh.quoteImage.setVisibility(View.VISIBLE);
                    try {
                        byte[] b = Base64.decode(comment.quoteText, Base64.DEFAULT);
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inJustDecodeBounds = true;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length, o);
                        o.inSampleSize = RecipeDatabase.calculateSampleSize(o, o.outWidth, o.outHeight);
                        o.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeByteArray(b, 0, b.length, o);
                        vh.quoteImage.setImageBitmap(bitmap);
                    } catch (Exception ex) {
                        Log.d("DBX","EX: "+ex.getMessage());
                    }
                } else if (comment.quoteType == 5) {
                    // The raw quote text is shown first and then replaced by the recipe
                    // description on success, or cleared if parsing fails.
                    vh.quoteText.setVisibility(View.VISIBLE);
                    vh.quoteImage.setVisibility(View.GONE);
                    vh.quoteText.setText(comment.quoteText);
                    vh.quoteImage.setImageBitmap(null);
                    try {
                        RecipeDatabase.Recipe r = new RecipeDatabase.Recipe(((ForumStreamActivity)context).database);
                        r.parseContent(comment.quoteText,true);
                        vh.quoteText.setText(HtmlCompat.fromHtml(
                                r.buildDescription(
                                        context.getString(R.string.name),
                                        context.getString(R.string.mainComponentsTitle),
                                        context.getString(R.string.reactionComponentsTitle),
                                        context.getString(R.string.addComponentsTitle),
                                        context.getString(R.string.compNull),
                                        context.getString(R.string.gramm),
                                        context.getString(R.string.comment),
                                        context.getString(R.string.usingInSuperfat)
                                ),0));
                    } catch (Exception ex) {
                        Log.d("DBX","ERR: "+ex.getMessage());
                        vh.quoteText.setText("");
                    }
                }
            } else {
                // When quoteId is 0 the whole card is already hidden, so this header is only seen
                // for a quote whose data is empty.
                vh.quoteTitle.setText(quoteLabel+" [#"+comment.quoteId+"]:");
                vh.quoteText.setVisibility(View.GONE);
                vh.quoteImage.setVisibility(View.GONE);
            }
        }

        // determines the number of elements to display
        @Override
        public int getItemCount() { return comments.size(); }

        /**
         * The inflater was built from the same activity context, so the cast reaches the
         * activity's click handler.
         */
        @Override
        public void onClick(View view) { ((ForumStreamActivity)inflater.getContext()).onCommentClick(view); }

    }

    /**
     * Inner (non-static) class, so run can reach the activity's uiHandler. Each loop posts a tick
     * and then sleeps delaySeconds; the fields are volatile because other threads change them
     * while run reads them.
     */
    public class StreamPoller implements Runnable {
        public volatile long delaySeconds = 1;
        public volatile boolean running = true;

        public Context context;

        public StreamPoller(Context pContext) {
            context = pContext;
            new RecipeDatabase(pContext, true);
        }

        @Override
        public void run() {
            while (running) {
                // Sender value 3 marks a poller tick; handleMessage ignores any other value.
                Bundle data = new Bundle();
                data.putInt("sender", 3);
                Message msg = uiHandler.obtainMessage();
                msg.setData(data);
                uiHandler.sendMessage(msg);
                try {
                    // The delay is read after the tick is posted, so a change applies from the
                    // next sleep: if it drops from 8 to 1 during a sleep, that 8-second sleep
                    // still ends first. An interrupt only ends the sleep, and the loop then checks
                    // running again.
                    Thread.sleep(delaySeconds * 1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Static, so the dialog keeps no hidden link to the activity beyond its listener. All three
     * buttons share one click handler.
     */
    public static class RecipeImportDialog extends Dialog implements View.OnClickListener {
        public TextView buttonAsNew;
        public TextView buttonAsCurrent;
        public TextView buttonCancel;

        public ForumDialogListener listener;

        public RecipeImportDialog(Activity a, int pStyle, ForumDialogListener listener) {
            super(a,pStyle);
            this.listener = listener;
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_import_recipe);
            buttonAsNew = findViewById(R.id.buttonAsNew);
            buttonAsCurrent = findViewById(R.id.buttonAsCurrent);
            buttonCancel = findViewById(R.id.buttonCancel);
            buttonAsNew.setOnClickListener(this);
            buttonAsCurrent.setOnClickListener(this);
            buttonCancel.setOnClickListener(this);
        }
        @Override
        public void onClick(View v) {
            // Passes the raw view id and leaves its meaning to the listener; the dialog closes on
            // every button, cancel included.
            this.listener.onDialogResult(v.getId());
            dismiss();
        }
    }

    /**
     * Maps the tapped row back to its adapter position. A row with no position (-1) or an index
     * beyond the list, which can happen while the list is changing, is ignored.
     */
    public void onCommentClick(View view) {
        int position = commentList.getChildAdapterPosition(view);
        if (position < 0 || position >= comments.size()) return;
        Comment comment = comments.get(position);
        if (comment.type == 5) { // recipe
            // Kept for onDialogResult, because the dialog reports only which button was pressed,
            // not which message it was about.
            selectedComment = comment;
            importDialog.show();
        } else {
            // Non-recipe messages open the detail screen with the message's data and the session
            // ticket, using request code 0.
            Intent intent = new Intent(ForumStreamActivity.this, ForumCommentActivity.class);
            intent.putExtra("ticket", ticket);
            intent.putExtra("topicid", comment.topicId);
            intent.putExtra("id", comment.id);
            intent.putExtra("moderatelevel", moderateLevel);
            intent.putExtra("ismoderating", comment.moderating);
            intent.putExtra("mtype", comment.type);
            intent.putExtra("title", comment.title);
            intent.putExtra("comment", comment.text);
            intent.putExtra("canopensubject", true);
            intent.putExtra("canaddacomment", comment.canAddComment);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * A Handler made with no looper argument binds to the looper of the thread that creates it.
     * This field initializer runs while the activity is built on the main thread, so handleMessage
     * runs on the UI thread and may touch views.
     */
    public Handler uiHandler = new Handler() { // receives the stream poller messages inside the UI thread
        @Override
        public void handleMessage(Message inputMessage) {
            int sender = inputMessage.getData().getInt("sender");
            if (sender == 3) { // poller: resend request if needed
                // A tick that arrives while a request is still in flight is dropped, not queued.
                if (requestSender.finished) {
                    // A pending redraw uses up this tick instead of polling, so the next stream
                    // request goes out one tick later.
                    if (refreshPending) {
                        commentAdapter.notifyDataSetChanged();
                        refreshPending = false;
                    } else {
                        if (requestSender.finished) { // do not send more than one request at once
                            // Each request gets a fresh random 32-character session token. FROMID
                            // carries the highest update id seen so far, so the server only needs
                            // to send newer changes.
                            String session = CryptoUtil.randomToken(32);
                            requestSender.send("https://forum.example/forum.php",
                                    "SESSION,ID<#" + session + ";USETICKET,TICKET<#" + ticket + ";GETSTREAM,LANG<#" + language + ",FROMID<#" + lastUpdateId + ";", 0);
                        }
                    }
                }
            }
        }
    };

    public RecipeDatabase database;
    /**
     * requestSender carries stream polls and message thumbnails, and its idle state gates each
     * poll. quoteRequestSender carries quote thumbnails, so they do not hold polls back. Both
     * report to this activity's onResponse.
     */
    public HttpRequestSender requestSender, quoteRequestSender;

    public RecyclerView commentList;
    public CommentAdapter commentAdapter;
    public RecipeImportDialog importDialog;

    public String ticket = "";
    public long moderateLevel = 0;
    public ArrayList<Comment> comments = new ArrayList<Comment>();
    /**
     * Set when a thumbnail arrives and cleared by the next poller tick, which redraws the list.
     */
    public boolean refreshPending = false;
    /**
     * Highest UPDATEID received; it only grows.
     */
    public long lastUpdateId = 0;
    /**
     * Counts EMPTY replies towards the next back-off step; it is only reset when the delay is
     * doubled.
     */
    public long emptyPollCount = 0;
    public String language = "ru";

    public Thread pollThread;
    public StreamPoller streamPoller;

    /**
     * Message whose import dialog is open; set in onCommentClick and read in onDialogResult.
     */
    public ForumStreamActivity.Comment selectedComment = null;

    @Override
    public void onDialogResult(int viewId) { // "as current recipe" keeps the current recipe's id and name
        // Cancel and any other id do nothing; the selection is checked again in case it is missing
        // or no longer a recipe.
        if (viewId != R.id.buttonAsNew && viewId != R.id.buttonAsCurrent) return;
        if (selectedComment == null) return;
        if (selectedComment.type != 5) return;
        Intent intent = new Intent();
        // Parsing supplies the recipe's name and quality. If it fails, no result is set and the
        // activity stays open.
        RecipeDatabase.Recipe r; try {
            r = new RecipeDatabase.Recipe(this.database);
            r.parseContent(selectedComment.text, false);
        } catch (Exception e) {
            return;
        }
        // "As new" sends id 0. For example, with the current recipe at id 12, "as current" sends
        // 12 along with the current recipe's name.
        intent.putExtra("recipeID", viewId == R.id.buttonAsCurrent ? database.getLongProperty("PROP_CURRENT_RECIPE_ID") : 0);
        intent.putExtra("recipeName", viewId == R.id.buttonAsCurrent ? database.getTextProperty("PROP_CURRENT_RECIPE_NAME") : r.name);
        // The raw content is passed on unchanged, so the caller parses it again.
        intent.putExtra("recipeContent", selectedComment.text);
        intent.putExtra("recipeQuality", r.quality);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void onRequestFailed() {
    }

    /**
     * Nothing to do when a request ends: each poller tick reads requestSender.finished itself.
     */
    @Override
    public void onFinish() {
    }

    @Override
    public void onResponse(String response) {
        Log.d("DBX","STREAM: "+response);
        // A reply holds records separated by ';', and each is parsed into key/value pairs whose
        // command name picks the branch. Records are handled in order, so CLEARLIST followed by
        // SETCOMMENT records rebuilds the list from scratch.
        String[] records = response.split("\\;");
        boolean isEmpty = false;
        for (String rec : records) {
            ArrayList<RecipeDatabase.KeyValue> cmds = RecipeDatabase.parseKeyValues(rec);
            String cmd = RecipeDatabase.getValue(cmds, "");
            // The server confirmed an addition; the activity closes with RESULT_OK.
            if (cmd.equals("ADDED")) {
                setResult(Activity.RESULT_OK);
                finish();
            } else if (cmd.equals("CLEARLIST")) {
                comments.clear();
            } else if (cmd.equals("SETCOMMENT")) {
                long id = RecipeDatabase.getLong(cmds, "MSGID");
                long updateId = RecipeDatabase.getLong(cmds, "UPDATEID");
                long topicId = RecipeDatabase.getLong(cmds, "TOPICID");
                String title = RecipeDatabase.getValue(cmds, "TITLE");
                String commentText = RecipeDatabase.getValue(cmds, "COMMENT");
                String author = RecipeDatabase.getValue(cmds, "AUTHOR");
                long authorId = RecipeDatabase.getLong(cmds, "AUTHORID");
                String date = RecipeDatabase.getValue(cmds, "DATECR");
                long mt = RecipeDatabase.getLong(cmds, "MTYPE");
                boolean moderating = (RecipeDatabase.getLong(cmds, "M") == 1L);
                boolean canAddComment = (RecipeDatabase.getLong(cmds, "CAC") == 1L);
                boolean voteDisabled = (RecipeDatabase.getLong(cmds, "IV") == 1L);
                long highlight = RecipeDatabase.getLong(cmds, "AC");
                long quoteId = RecipeDatabase.getLong(cmds, "QID");
                long quoteType = RecipeDatabase.getLong(cmds, "QMT");
                String quoteText = RecipeDatabase.getValue(cmds, "QD");
                long likes = RecipeDatabase.getLong(cmds, "LIKES");
                long dislikes = RecipeDatabase.getLong(cmds, "DISLIKES");
                String moderatingRemark = "";
                // Authors without a name show their public id between asterisks, for example
                // "*42*".
                if (author.length() == 0) author = "*"+RecipeDatabase.getValue(cmds, "AUTHORPUBLICID")+"*";
                // Keeps the highest update id, so the next poll asks only for later changes.
                if (updateId > lastUpdateId) lastUpdateId = updateId;
                // find and remove old
                for (ForumStreamActivity.Comment cmt : comments) {
                    if (cmt.id != id) continue;
                    comments.remove(cmt);
                    break;
                }
                if (moderateLevel != 0 && moderating) moderatingRemark = "("+getString(R.string.onModeration)+")";
                // Inserted at index 0, so the newest message is on top and an edited message moves
                // up to the top.
                comments.add(0, new ForumStreamActivity.Comment(id, topicId, title, commentText, author, authorId, date, mt, moderating, moderatingRemark, canAddComment, voteDisabled, highlight, quoteId, quoteType, quoteText, likes, dislikes));
                // Type 1 means the image is not yet included; its thumbnail is requested by
                // message id and arrives as a SETTHUMB record.
                if (mt == 1) {
                    String session2 = CryptoUtil.randomToken(32);
                    requestSender.send("https://forum.example/forum.php",
                            "SESSION,ID<#" + session2 + ";USETICKET,TICKET<#" + ticket + ";GETTHUMB,ID<#" + id + ";", 0);
                }
                // Image quotes are fetched with TYPE QUOTE and the quoting message's id as MID, so
                // the reply can be attached to the quoting message and not to the quoted one.
                if (quoteId > 0 && (quoteType == 1 || quoteType == 2)) {
                    String session2 = CryptoUtil.randomToken(32);
                    quoteRequestSender.send("https://forum.example/forum.php",
                            "SESSION,ID<#" + session2 + ";USETICKET,TICKET<#" + ticket + ";GETTHUMB,ID<#" + quoteId + ",TYPE<#QUOTE,MID<#" + id + ";", 0);
                }
            } else if (cmd.equals("SETTHUMB")) {
                long id = RecipeDatabase.getLong(cmds, "ID");
                long mid = RecipeDatabase.getLong(cmds, "MID");
                String comment = RecipeDatabase.getValue(cmds, "COMMENT");
                boolean success = false;
                // A quote thumbnail goes into the quoting message's quoteText, matched by MID; if
                // no message matches, nothing changes.
                if (RecipeDatabase.getValue(cmds, "TYPE").equals("QUOTE")) {
                    for (ForumStreamActivity.Comment cmt : comments) {
                        if (cmt.id == mid) {
                            cmt.quoteText = comment;
                            cmt.quoteType = 2;
                            success = true;
                            break;
                        }
                    }
                } else {
                    for (ForumStreamActivity.Comment cmt : comments) {
                        if (cmt.id == id) {
                            cmt.text = comment;
                            // Empty data becomes type 3, which renders blank instead of going
                            // through image decoding.
                            cmt.type = (comment.length() == 0) ? 3 : 2;
                            success = true;
                            break;
                        }
                    }
                }
                // The redraw waits for the next poller tick instead of happening here.
                if (success) refreshPending = true;
            } else if (cmd.equals("EMPTY")) {
                // Back-off trace: starting from 1 second, every sixth EMPTY doubles the delay
                // while it is at most 30, so it goes 1, 2, 4, 8, 16, 32 and stops at 32 after 30
                // EMPTY replies.
                emptyPollCount++;
                isEmpty = true;
                if (emptyPollCount > 5) {
                    if (streamPoller.delaySeconds <= 30) streamPoller.delaySeconds *= 2;
                    emptyPollCount = 0;
                }
            } else if (cmd.equals("ERR")) {
                String error = RecipeDatabase.getValue(cmds, "TEXT");
                Log.d("DBX","Error on server: "+error);
            }

        }
        // Any reply without an EMPTY record drops the delay straight back to 1 second;
        // emptyPollCount keeps its value.
        if (!isEmpty) streamPoller.delaySeconds = 1; // reset delay
        // Redraws after every reply, whatever it contained.
        commentAdapter.notifyDataSetChanged();
    }

    // called when an object is first created
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_stream);

        // get startup parameters
        Intent intentStartup = getIntent();
        // The ticket goes into every request and is passed on to the detail screen.
        ticket = intentStartup.getStringExtra("ticket");
        moderateLevel = intentStartup.getLongExtra("moderatelevel", 0L);
        intentStartup.getBooleanExtra("ismoderating", false);
        // The "lang" extra replaces the default language sent with stream requests.
        language = intentStartup.getStringExtra("lang");

        // create the database and network requesters
        database = new RecipeDatabase(ForumStreamActivity.this, true);
        requestSender = new HttpRequestSender(ForumStreamActivity.this);
        quoteRequestSender = new HttpRequestSender(ForumStreamActivity.this);
        String session = CryptoUtil.randomToken(32);
        // The first stream request goes out at once with FROMID 0, so the full stream loads
        // without waiting for the first poller tick.
        requestSender.send("https://forum.example/forum.php",
                "SESSION,ID<#"+session+";USETICKET,TICKET<#"+ticket+";GETSTREAM,LANG<#"+language+",FROMID<#"+lastUpdateId+";",0);

        // Created once and shown again for each recipe tap.
        importDialog = new ForumStreamActivity.RecipeImportDialog(ForumStreamActivity.this, R.style.MyDialogTheme, this);

        // create recycler view with data
        commentList = findViewById(R.id.rvComments);
        LinearLayoutManager lm = new LinearLayoutManager(ForumStreamActivity.this, LinearLayoutManager.VERTICAL, false);
        commentList.setLayoutManager(lm);
        // The adapter gets the same list instance, so onResponse changes show after
        // notifyDataSetChanged without copying.
        commentAdapter = new CommentAdapter(ForumStreamActivity.this, comments);
        commentList.setAdapter(commentAdapter);

        commentAdapter.notifyDataSetChanged();

        // The null check makes sure only one poller thread starts.
        if (streamPoller == null) {
            streamPoller = new ForumStreamActivity.StreamPoller(ForumStreamActivity.this);
            pollThread = new Thread(streamPoller);
            pollThread.start();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // running is cleared before the interrupt, so the woken loop sees false and exits.
        streamPoller.running = false;
        pollThread.interrupt(); // wakes the poller from its back-off sleep, so it ends now
    }

}
