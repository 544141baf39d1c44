/*
 * Vote-down handler for a comment row in a subject view, built the same way as the vote-up one but
 * sending VOTEDOWN. The request also clears the list and asks for the topic's comments again.
 */
package app.cache.db;

import android.view.View;

import com.zalronix.soaphandmade.ForumViewSubjectActivity;

public class CommentDownVoteListener implements View.OnClickListener {
    public final ForumViewSubjectActivity.CommentAdapter adapter;
    public final int position;
    // ------------------------------------------------------------------
    public CommentDownVoteListener(ForumViewSubjectActivity.CommentAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }
    // ------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        ForumViewSubjectActivity context = (ForumViewSubjectActivity) adapter.inflater.getContext();
        try {
            ForumViewSubjectActivity.Comment comment = context.comments.get(position);
            // A new random session token is made for every click, so each vote request has its own
            // SESSION ID; the ticket is taken from the activity and sent as it is.
            String session = CryptoUtil.randomToken(32L);
            context.httpSender.send("https://forum.example/forum.php",
                    "SESSION,ID<#" + session + ";USETICKET,TICKET<#" + context.ticket + ";VOTEDOWN,ID<#" + comment.id
                    + ";CLEARLIST;GETCOMMENTS,TOPICID<#" + context.topicId + ";", 0L);
        } catch (Exception e) {
            // Vote is skipped silently on failure
        }
    }
}
