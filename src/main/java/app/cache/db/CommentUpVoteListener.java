/*
 * Vote-up handler for a comment row in a subject view. It sends VOTEUP for the comment, then a
 * CLEARLIST command and GETCOMMENTS for the activity's topicId, so the same request both votes and
 * asks for the topic's comments again.
 */
package app.cache.db;

import android.view.View;

import com.zalronix.soaphandmade.ForumViewSubjectActivity;

public class CommentUpVoteListener implements View.OnClickListener {
    public final ForumViewSubjectActivity.CommentAdapter adapter;
    public final int position;
    // ------------------------------------------------------------------
    public CommentUpVoteListener(ForumViewSubjectActivity.CommentAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }
    // ------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        ForumViewSubjectActivity context = (ForumViewSubjectActivity) adapter.inflater.getContext();
        try {
            // An out-of-range position throws here and is swallowed by the catch, so no request is
            // sent; a failure inside send is swallowed the same way.
            ForumViewSubjectActivity.Comment comment = context.comments.get(position);
            String session = CryptoUtil.randomToken(32L);
            context.httpSender.send("https://forum.example/forum.php",
                    "SESSION,ID<#" + session + ";USETICKET,TICKET<#" + context.ticket + ";VOTEUP,ID<#" + comment.id
                    + ";CLEARLIST;GETCOMMENTS,TOPICID<#" + context.topicId + ";", 0L);
        } catch (Exception e) {
            // Vote is skipped silently on failure
        }
    }
}
