/*
 * Opens the add-comment screen set up to quote one comment, passing the topic, ticket and title
 * through intent extras.
 */
package app.cache.db;

import android.content.Intent;
import android.view.View;

import com.zalronix.soaphandmade.ForumAddCommentActivity;
import com.zalronix.soaphandmade.ForumViewSubjectActivity;

public class CommentQuoteListener implements View.OnClickListener {
    public final ForumViewSubjectActivity.CommentAdapter adapter;
    public final int position;
    // ------------------------------------------------------------------
    public CommentQuoteListener(ForumViewSubjectActivity.CommentAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }
    // ------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        // Reading the comment and starting the activity both happen inside the try, so a bad
        // position just drops the click.
        ForumViewSubjectActivity context = (ForumViewSubjectActivity) adapter.inflater.getContext();
        try {
            ForumViewSubjectActivity.Comment comment = context.comments.get(position);
            Intent intent = new Intent(context, ForumAddCommentActivity.class);
            intent.putExtra("topicid", context.topicId);
            intent.putExtra("ticket", context.ticket);
            intent.putExtra("title", context.subjectName);
            intent.putExtra("quoteof", comment.id);
            // Only plain text comments carry their text into the quote
            if (comment.type == 0L) {
                intent.putExtra("quotecomment", comment.text);
            }
            // quotemtype is sent for every comment type, while quotecomment is present only when
            // that type is 0.
            intent.putExtra("quotemtype", comment.type);
            // Request code 0 is the code this activity receives in its result callback when the
            // add-comment screen returns.
            context.startActivityForResult(intent, 0);
        } catch (Exception e) {
            // Quote is skipped silently on failure
        }
    }
}
