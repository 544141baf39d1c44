/*
 * Vote-down counterpart of the stream row handler. The request carries a fresh session token, the
 * activity's ticket, a VOTEDOWN for the row's entry and a GETSTREAM starting from the activity's
 * fromId, so one round trip both records the vote and reloads the stream.
 */
package app.cache.db;

import android.view.View;

import com.zalronix.soaphandmade.ForumStreamActivity;

public class DislikeClickListener implements View.OnClickListener {
    public final ForumStreamActivity.CommentAdapter adapter;
    public final int position;
    // ------------------------------------------------------------------
    public DislikeClickListener(ForumStreamActivity.CommentAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }
    // ------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        ForumStreamActivity context = (ForumStreamActivity) adapter.inflater.getContext();
        try {
            ForumStreamActivity.Comment entry = context.comments.get(position);
            String session = CryptoUtil.randomToken(32L);
            // Each ';'-ended command lists its parameters as KEY<#value, the same shape
            // CryptoUtil.parseParams reads, where '#' marks a plain value rather than Base64;
            // packing 0 sends the whole text as a Base64 multipart body.
            context.requestSender.send("https://forum.example/forum.php",
                    "SESSION,ID<#" + session + ";USETICKET,TICKET<#" + context.ticket + ";VOTEDOWN,ID<#" + entry.id
                    + ";GETSTREAM,LANG<#" + context.language + ",FROMID<#" + context.lastUpdateId + ";", 0L);
        } catch (Exception e) {
            // Vote is skipped silently on failure
        }
    }
}
