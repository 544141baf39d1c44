/*
 * Vote-up button handler for a stream row. It looks up the row's entry and sends one request that
 * both votes for the entry and asks for the stream again, through the activity's request sender.
 */
package app.cache.db;

import android.view.View;

import com.zalronix.soaphandmade.ForumStreamActivity;

public class LikeClickListener implements View.OnClickListener {
    public final ForumStreamActivity.CommentAdapter adapter;
    public final int position;
    // ------------------------------------------------------------------
    public LikeClickListener(ForumStreamActivity.CommentAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }
    // ------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        // The cast runs before the try block, so an adapter whose inflater was not built from a
        // ForumStreamActivity throws out of onClick instead of being swallowed.
        ForumStreamActivity context = (ForumStreamActivity) adapter.inflater.getContext();
        try {
            ForumStreamActivity.Comment entry = context.comments.get(position);
            String session = CryptoUtil.randomToken(32L);
            // An out-of-range position or a failure inside send is caught and dropped, so the row
            // simply shows no reaction to the tap.
            context.requestSender.send("https://forum.example/forum.php",
                    "SESSION,ID<#" + session + ";USETICKET,TICKET<#" + context.ticket + ";VOTEUP,ID<#" + entry.id
                    + ";GETSTREAM,LANG<#" + context.language + ",FROMID<#" + context.lastUpdateId + ";", 0L);
        } catch (Exception e) {
            // Vote is skipped silently on failure
        }
    }
}
