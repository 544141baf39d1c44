/*
 * Exercises the forum screens' reply handling under Robolectric. Each test opens a screen with
 * open(), which builds it, waits and drains the main looper, then passes text replies straight to
 * its onResponse and checks views or fields. Replies are hand-built records: ';' ends a record,
 * ',' separates fields, and '<#' or '<' divides a field's name from its value. Ticket replies come
 * from the ForumServer's answer method, whose issued tickets can be looked up afterwards. Every
 * screen built by open() goes into a list so that close() can tear it down after each test.
 */
package com.zalronix.soaphandmade;

import static com.zalronix.soaphandmade.ForumJobsTest.b64;
import static com.zalronix.soaphandmade.ForumJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import app.cache.db.RecipeDatabase;
import forumserver.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The rules the forum screens rest on, fed the stand-in's own replies (the screens' requests go nowhere). */
@RunWith(RobolectricTestRunner.class)
public class ForumRulesTest {
    /**
     * Builds ticket replies locally through answer(), and its tickets map is later checked to
     * confirm that the lobby kept a ticket this server issued.
     */
    final ForumServer server = new ForumServer();
    /**
     * Only open() adds to this list, in opening order, and close() walks it after each test; JUnit
     * makes a new instance per test, so it starts empty each time.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void noServer() {
        // Points the server address property at port 1 of the loopback address before any screen
        // is built, so the screens' own requests get no answer and the replies a test checks are
        // the ones it passes to onResponse.
        System.setProperty("soaphandmade.server", "http://127.0.0.1:1");
    }

    @After
    public void close() {
        // Runs pause, stop and destroy in that order, the reverse of setup(), so that no screen
        // from this test is left running into the next.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        // Clears the property so it does not reach test classes run later in the same JVM.
        System.clearProperty("soaphandmade.server");
    }

    <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume with the given intent; the
        // controller is kept so that close() can destroy it.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        // Waits 300 ms and then runs everything queued on the main looper, so work the screen
        // posted back in that time has taken effect before the test reads its views.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** The stand-in's answer to this device's ticket request, for the session id the lobby sent. */
    String ticketReply(String session, String key) {
        // Parses the key text into name/value pairs and copies only its MODULUS and PUBLICEXP
        // values into a GETTICKET request with version 229, behind a session record carrying the
        // given id.
        ArrayList<RecipeDatabase.KeyValue> k = RecipeDatabase.parseKeyValues(key);
        return server.answer("SESSION,ID<#" + session + ";GETTICKET,VERSION<#229,MODULUS<#" + RecipeDatabase.getValue(k, "MODULUS")
                + ",PUBLICEXP<#" + RecipeDatabase.getValue(k, "PUBLICEXP") + ";");
    }

    static String ticketOf(String reply) {
        // Reads TICKET from the second ';'-separated record, the one after the session record: for
        // a reply "A;B;" that is B. A reply with no ';' throws ArrayIndexOutOfBoundsException.
        return RecipeDatabase.getValue(RecipeDatabase.parseKeyValues(reply.split(";")[1]), "TICKET");
    }

    @Test
    public void lobbyTakesOnlyItsOwnSessionAndATicketSealedToItsKey() throws Exception {
        ForumChooseLanguageActivity lobby = open(ForumChooseLanguageActivity.class, new Intent());
        // Holds the device's public key as the lobby keeps it, in the same name/value text that
        // ticketReply parses.
        String key = lobby.settings.key;
        String reply = ticketReply(lobby.sessionId, key);

        lobby.onResponse(reply.replace("SESSION,ID<#;", "SESSION,ID<#other;"));
        // Keeps only what follows the first ';', so this reply carries no session record at all.
        lobby.onResponse(reply.substring(reply.indexOf(';') + 1));
        // Removes the ticket's first four characters in place, leaving a ticket the server never
        // issued.
        lobby.onResponse(reply.replace(ticketOf(reply), ticketOf(reply).substring(4)));
        // Creates a fresh 2048-bit RSA key pair that the lobby does not hold. Its modulus and
        // exponent are sent as hex, so the server seals a well-formed ticket to the wrong key.
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        java.security.interfaces.RSAPublicKey otherKey = (java.security.interfaces.RSAPublicKey) generator.generateKeyPair().getPublic();
        lobby.onResponse(ticketReply("", "PUBLICKEY,MODULUS<#" + otherKey.getModulus().toString(16) + ",PUBLICEXP<#" + otherKey.getPublicExponent().toString(16)));
        // After all of the rejected replies, the OK button stays disabled and no ticket has been
        // stored.
        assertFalse(lobby.findViewById(R.id.buttonOK).isEnabled());
        assertEquals("", lobby.ticket);

        // The untouched reply is accepted: OK turns on, and the stored ticket is one the server
        // has on record.
        lobby.onResponse(reply);
        assertTrue(lobby.findViewById(R.id.buttonOK).isEnabled());
        assertTrue(server.tickets.containsKey(lobby.ticket));
    }

    static Intent screen(Class<?> cls, long moderateLevel, boolean moderating) {
        // Every screen gets the same extras apart from the level and the moderating flag; myid 9
        // is what the topic rows' AID<#9 is compared against later.
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("ticket", "t").putExtra("moderatelevel", moderateLevel)
                .putExtra("ismoderating", moderating).putExtra("myid", 9L).putExtra("lang", "ru").putExtra("title", "S").putExtra("comment", "c");
    }

    static String current(ForumActivity forum, long id, int moderating, int moderated) {
        // PARENTID 0 and CANADDASUBJECT and CANADDATOPIC at 1 are fixed; only the topic id and the
        // two moderation flags vary between calls.
        return "SESSION,ID<#" + forum.sessionId + ";CURRENT_TOPIC,ID<#" + id + ",PARENTID<#0,MODERATING<#" + moderating
                + ",MODERATED<#" + moderated + ",CANADDASUBJECT<#1,CANADDATOPIC<#1;";
    }

    static int shown(Activity a, int id) {
        // Returns the raw visibility constant, which the tests compare against View.VISIBLE or
        // View.GONE.
        return a.findViewById(id).getVisibility();
    }

    static void layout(View v) {
        // A ListView creates no child rows until it is measured and laid out, so a fixed 480 by
        // 800 frame gives it a height for scrolling and getChildAt to work with.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }

    @Test
    public void topicPanelShowsForAModeratorInAPendingTopicOfItsOwnSession() throws Exception {
        ForumActivity forum = open(ForumActivity.class, screen(ForumActivity.class, 1, false));
        // Level 1 in a topic that is being moderated and not yet moderated makes the panel appear.
        forum.onResponse(current(forum, 5, 1, 0));
        assertEquals(View.VISIBLE, shown(forum, R.id.constraintLayout));
        // Two replies that must be ignored follow: one from a stale session and one with no
        // session record, so the panel stays as it was.
        forum.onResponse(current(forum, 5, 0, 0).replace(forum.sessionId, "stale"));
        forum.onResponse(current(forum, 5, 0, 0).substring(current(forum, 5, 0, 0).indexOf(';') + 1));
        assertEquals(View.VISIBLE, shown(forum, R.id.constraintLayout));
        // A MODERATED record for the current session hides the panel.
        forum.onResponse("SESSION,ID<#" + forum.sessionId + ";MODERATED;");
        assertEquals(View.GONE, shown(forum, R.id.constraintLayout));
        // The panel then stays hidden for an already moderated topic, for topic id 0, and for a
        // level-0 user in the same pending topic.
        forum.onResponse(current(forum, 5, 1, 1));
        assertEquals(View.GONE, shown(forum, R.id.constraintLayout));
        forum.onResponse(current(forum, 0, 1, 0));
        assertEquals(View.GONE, shown(forum, R.id.constraintLayout));
        ForumActivity user = open(ForumActivity.class, screen(ForumActivity.class, 0, false));
        user.onResponse(current(user, 5, 1, 0));
        assertEquals(View.GONE, shown(user, R.id.constraintLayout));

        // Adds forty topic rows with ids 10 to 49 under topic 5. Here i / 20 makes M and ISSUBJECT
        // 0 for the first twenty and 1 for the last twenty, so row 39 is a subject on moderation;
        // its AID 9 equals the myid extra.
        StringBuilder rows = new StringBuilder(current(forum, 5, 0, 0));
        for (int i = 0; i < 40; i++)
            rows.append("TOPIC,ID<#").append(10 + i).append(",PARENTID<#5,M<#").append(i / 20).append(",ISSUBJECT<#").append(i / 20)
                    .append(",T<").append(b64("T" + i)).append(",A<").append(b64("Ann")).append(",AID<#9,CAC<#1;");
        forum.onResponse(rows.toString());
        ListView list = (ListView) forum.findViewById(R.id.listView);
        layout(list);
        // Sixty scrolls of 100 px reach the end of the list, so the last child is row 39, id 49.
        for (int i = 0; i < 60; i++) list.scrollListBy(100);
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals("T39", ((android.widget.TextView) last.findViewById(R.id.title)).getText().toString());
        // The test expects a row whose AID matches myid to show "Вы" in place of the author name
        // "Ann".
        assertEquals("Вы", ((android.widget.TextView) last.findViewById(R.id.author)).getText().toString());
        // M 1 gives the topic the on-moderation remark, wrapped in parentheses.
        assertEquals("(" + forum.getString(R.string.onModeration) + ")", forum.topics.get(39).remark);
    }

    @Test
    public void commentAndSubjectPanelsFollowLevelAndModerationState() throws Exception {
        ForumCommentActivity moderator = open(ForumCommentActivity.class, screen(ForumCommentActivity.class, 1, true));
        // Level 1 while moderating shows the moderation panel without the second button.
        assertEquals(View.VISIBLE, shown(moderator, R.id.clModerate));
        assertEquals(View.GONE, shown(moderator, R.id.buttonMod2));
        assertEquals("c", text(moderator, R.id.textViewComment));
        ForumCommentActivity approved = open(ForumCommentActivity.class, screen(ForumCommentActivity.class, 1, false));
        assertEquals(View.GONE, shown(approved, R.id.clModerate));
        // Level 2 shows the panel and the second button even when the comment is not being
        // moderated.
        ForumCommentActivity admin = open(ForumCommentActivity.class, screen(ForumCommentActivity.class, 2, false));
        assertEquals(View.VISIBLE, shown(admin, R.id.clModerate));
        assertEquals(View.VISIBLE, shown(admin, R.id.buttonMod2));

        // Of the three subject screens, only the one at level 1 with the moderating flag set shows
        // the panel.
        assertEquals(View.GONE, shown(open(ForumViewSubjectActivity.class, screen(ForumViewSubjectActivity.class, 0, true)), R.id.clModerate));
        assertEquals(View.GONE, shown(open(ForumViewSubjectActivity.class, screen(ForumViewSubjectActivity.class, 1, false)), R.id.clModerate));
        ForumViewSubjectActivity subject = open(ForumViewSubjectActivity.class, screen(ForumViewSubjectActivity.class, 1, true));
        assertEquals(View.VISIBLE, shown(subject, R.id.clModerate));

        // Sends two comments: the first from a named author with M 0, the second with an empty
        // AUTHOR, public id AB12 and M 1.
        subject.onResponse("SETCOMMENT,MSGID<#1,COMMENT<" + b64("a") + ",AUTHOR<" + b64("Boss") + ",AUTHORID<#2,MTYPE<#0,M<#0,AC<#2;"
                + "SETCOMMENT,MSGID<#2,COMMENT<" + b64("b") + ",AUTHOR<,AUTHORPUBLICID<#AB12,AUTHORID<#3,MTYPE<#0,M<#1,AC<#0;");
        // One holder is bound to row 0 and then to row 1, so the checks read row 1 and also show
        // that binding row 1 replaces what row 0 set.
        RecyclerView.ViewHolder row = subject.adapter.onCreateViewHolder(subject.commentList, 0);
        subject.adapter.onBindViewHolder(row, 0);
        subject.adapter.onBindViewHolder(row, 1);
        android.widget.TextView remark = row.itemView.findViewById(R.id.textViewItemRemark);
        android.widget.TextView author = row.itemView.findViewById(R.id.textViewItemAuthor);
        assertEquals(View.VISIBLE, remark.getVisibility());
        assertEquals("(" + subject.getString(R.string.onModeration) + ")", remark.getText().toString());
        // With AUTHOR empty, the name shown is the public id between asterisks.
        assertEquals("*AB12*", author.getText().toString());
        assertEquals(android.graphics.Color.parseColor("#504030"), author.getCurrentTextColor());
    }

    @Test
    public void streamBacksOffAfterEmptyPollsAndComesBackOnNews() throws Exception {
        ForumStreamActivity stream = open(ForumStreamActivity.class, screen(ForumStreamActivity.class, 0, false));
        // The delays are cumulative: each group of six EMPTY replies doubles the delay from 2 up
        // to 32 seconds, and the last group shows it stays at 32.
        for (long delay : new long[] {2, 4, 8, 16, 32, 32}) {
            for (int i = 0; i < 6; i++) stream.onResponse("EMPTY;");
            assertEquals(delay, stream.streamPoller.delaySeconds);
        }
        // A single record with news resets the delay to 1 second, stores its UPDATEID 12 as the
        // last seen, and puts the comment first in the list.
        stream.onResponse("SETCOMMENT,MSGID<#3,UPDATEID<#12,TOPICID<#2,TITLE<" + b64("T") + ",COMMENT<" + b64("new") + ",MTYPE<#0;");
        assertEquals(1, stream.streamPoller.delaySeconds);
        assertEquals(12, stream.lastUpdateId);
        assertEquals("new", stream.comments.get(0).text);
    }
}
