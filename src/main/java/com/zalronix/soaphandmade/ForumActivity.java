/*
 * Browses a tree of forum topics fetched from a remote server, showing the categories and subjects
 * of the current topic in a list. Each navigation step (start, list tap, back, return from a child
 * screen) clears the list, makes a fresh session token and sends one FORUM request for topicId.
 * onResponse parses the semicolon-separated reply and rebuilds the topics, the path line and the
 * visibility flags. The fields topicId, parentTopicId, sessionId and topics tie these callbacks
 * together. A reply whose SESSION token differs from the latest sessionId is dropped. Subjects
 * open ForumViewSubjectActivity or ForumCreateSubjectActivity, and new categories are made through
 * ForumAddCatActivity.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.cache.db.CryptoUtil;
import app.cache.db.HttpRequestSender;
import app.cache.db.RecipeDatabase;

import java.util.ArrayList;

public class ForumActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, HttpRequestSender.ResponseListener, View.OnClickListener, AdapterView.OnItemLongClickListener
{
    /**
     * Shared sender for every forum request. Navigation checks its finished flag before sending
     * FORUM, so a step taken while a request is pending only clears the list.
     */
    public HttpRequestSender serverRequest;
    public RecipeDatabase database = null;
    public ArrayAdapter adapter = null;
    public ListView listView = null;
    /**
     * Backing list of the adapter. A single null entry marks an empty topic; it is drawn with the
     * empty layout and ignored by clicks.
     */
    public ArrayList<TopicItem> topics = new ArrayList<TopicItem>();
    public String language = "ru";
    /**
     * Parent of the current topic, set on descent or by the last CURRENT_TOPIC record; going back
     * moves topicId here. A topicId of 0 means the root.
     */
    public long parentTopicId = 0;
    public long topicId = 0;
    public String ticket = "";
    public long moderateLevel = 1;
    /**
     * Token from CryptoUtil.randomToken(32), sent with each request. onResponse drops a reply
     * whose SESSION ID differs, so only the newest FORUM reply is applied.
     */
    public String sessionId = "";
    public long myId = 0;
    /**
     * True when the current topic awaits moderation and has not yet been moderated. Together with
     * a nonzero moderateLevel and a non-root topic it shows the moderation panel.
     */
    public boolean moderating = false;
    public boolean canAddSubject = false;
    public boolean canAddTopic = false;
    /**
     * Created on the activity's thread, so messages posted by ServerPollTask are handled there;
     * case 3 is the poll tick.
     */
    public Handler handler = new Handler()
    {
        public void handleMessage(Message p_Message)
        {
            Bundle l_DBundle = p_Message.getData();
            switch(l_DBundle.getInt("sender"))
            {
                case 3:
                    if(serverRequest.finished)
                    {

                    }
            }
        }
    };
    // Posts a "sender" = 3 message to the handler every two seconds while running
    public class ServerPollTask implements Runnable {
        /**
         * Volatile so that the false written by onDestroy on the main thread is seen by the loop
         * thread, which then ends after its current sleep of up to two seconds.
         */
        public volatile boolean running = true;
        public Context context;

        public ServerPollTask(Context context) {
            this.context = context;
            RecipeDatabase db = new RecipeDatabase(this.context, true);
        }

        public void run() {
            while(this.running){
                Bundle l_DBundle = new Bundle();
                l_DBundle.putInt("sender", 3);
                // obtainMessage reuses pooled Message objects; the "sender" key in the bundle lets
                // handleMessage recognise the poll tick.
                Message l_Message =  handler.obtainMessage();
                l_Message.setData(l_DBundle);
                handler.sendMessage(l_Message);
                try{
                    // An interrupt is only logged and the loop goes on, so the thread stops only
                    // through running.
                    Thread.sleep(2*1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    public ServerPollTask pollTask;
    public Thread pollThread;
    @Override
    public void onBackPressed()
    {
        // At the root, the system back action closes the activity. Inside a topic it goes up one
        // level, and the next CURRENT_TOPIC reply supplies the new parent, so repeated presses
        // climb to the root.
        if(topicId == 0)
            super.onBackPressed();
        else
        {
            topicId = parentTopicId;
            topics.clear();
            // Re-setting the adapter and notifying shows the emptied list at once while the reply
            // is awaited.
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // The request is sent only when no other is pending; otherwise the list stays empty
            // with topicId already moved.
            if(serverRequest.finished)
            {
                sessionId = CryptoUtil.randomToken(32);
                serverRequest.send("https://forum-server.example/app/forum.php", "SESSION,ID<#" + sessionId + ";USETICKET,TICKET<#" + ticket + ";FORUM,TOPICID<#" + topicId + ",LANG<#" + language + ";", 0);
            }
        }
    }
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_forum);

        database = new RecipeDatabase(this, true);
        Intent l_Intent = getIntent();
        // The ticket authorizes requests, and an empty one makes onResponse close with the busy
        // message. A moderatelevel of 0 hides moderation, and myid marks the user's own posts.
        ticket = l_Intent.getStringExtra("ticket");
        String l_PublicId = l_Intent.getStringExtra("publicid");
        moderateLevel = l_Intent.getLongExtra("moderatelevel", 0);
        myId = l_Intent.getLongExtra("myid", 0);
        // The forum language comes from a stored property rather than the intent, and is sent as
        // LANG in every FORUM request.
        language = database.getTextProperty("PROP_CURRENT_FORUM_LANGUAGE");

        listView = (ListView)findViewById(R.id.listView);

        // Category rows use the topic layout, subject rows the message layout, and the null
        // placeholder the null layout.
        adapter = new TopicListAdapter(this, R.layout.listelement_forum_topic, R.layout.listelement_forum_message, R.layout.listelement_forum_null, topics);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        serverRequest = new HttpRequestSender(this);
        {
            sessionId = CryptoUtil.randomToken(32);
            // The first load asks for topicId 0, the root. The request is a run of
            // "COMMAND,KEY<#value,...;" records, for example "FORUM,TOPICID<#0,LANG<#ru;".
            serverRequest.send("https://forum-server.example/app/forum.php", "SESSION,ID<#" + sessionId + ";USETICKET,TICKET<#" + ticket + ";FORUM,TOPICID<#" + topicId + ",LANG<#" + language + ";", 0);
        }

        // pollTask is null for each new instance, so one poll thread starts per created activity,
        // and onDestroy stops it.
        if(pollTask == null){
            pollTask = new ServerPollTask(this);
            pollThread = new Thread(pollTask);
            pollThread.start();
        }

        ((TextView)findViewById(R.id.textViewBack)).setOnClickListener(this);
        ((TextView)findViewById(R.id.textViewAddSubject)).setOnClickListener(this);
        ((TextView)findViewById(R.id.textViewAdd)).setOnClickListener(this);
        ((TextView)findViewById(R.id.buttonMod0)).setOnClickListener(this);
        ((TextView)findViewById(R.id.buttonMod1)).setOnClickListener(this);
    }
    public void onDestroy() {
        super.onDestroy();
        pollTask.running = false;
    }
    public final void updateVisibility()
    {
        // Example: moderateLevel 2, topicId 15 and moderating true show the moderation title and
        // button panel. Any one of moderateLevel 0, the root topic or moderating false hides both.
        if(moderateLevel == 0 || topicId == 0 || !moderating)
        {
            ((TextView)findViewById(R.id.textViewModerateTitle)).setVisibility(View.GONE);
            ((ConstraintLayout)findViewById(R.id.constraintLayout)).setVisibility(View.GONE);
        }
        else
        {
            ((TextView)findViewById(R.id.textViewModerateTitle)).setVisibility(View.VISIBLE);
            ((ConstraintLayout)findViewById(R.id.constraintLayout)).setVisibility(View.VISIBLE);
        }
        boolean l_IsRoot = topicId == 0;
        TextView l_TextView = (TextView)findViewById(R.id.textViewCurrentTopic);
        if(l_IsRoot)
            l_TextView.setVisibility(View.GONE);
        else
            l_TextView.setVisibility(View.VISIBLE);

        // The add buttons follow the CANADDASUBJECT and CANADDATOPIC flags of the last
        // CURRENT_TOPIC record.
        if(canAddSubject)
            ((TextView)findViewById(R.id.textViewAddSubject)).setVisibility(View.VISIBLE);
        else
            ((TextView)findViewById(R.id.textViewAddSubject)).setVisibility(View.GONE);
        if(canAddTopic)
            ((TextView)findViewById(R.id.textViewAdd)).setVisibility(View.VISIBLE);
        else
            ((TextView)findViewById(R.id.textViewAdd)).setVisibility(View.GONE);
    }
    public void onFinish()
    {

    }
    public void onResponse(String p_Data)
    {
        Log.d("DBX", "CNT: " + p_Data);
        // The reply is split into records on ";". Each record is parsed into key/value pairs whose
        // empty key holds the command name, for example "TOPIC,ID<#7,...".
        String[] l_Data = p_Data.split("\\;");
        // Path items are gathered only from this reply, and the path label is replaced only if at
        // least one PATH record arrived.
        ArrayList<TopicPathItem> l_Path = new ArrayList<TopicPathItem>();
        boolean l_HasPath = false;
        // Set once the SESSION record matches. Until then, any command other than BANNED and
        // MODERATED stops processing, so other records must come after SESSION.
        boolean l_SessionOk = false;
        for(String l_CurrentData : l_Data)
        {
            ArrayList<RecipeDatabase.KeyValue> l_Values = RecipeDatabase.parseKeyValues(l_CurrentData);
            String l_Command = RecipeDatabase.getValue(l_Values, "");
            if(!l_Command.equals("BANNED"))
            {
                if(l_Command.equals("MODERATED"))
                {
                    // A MODERATED record turns moderating off and hides the panel at once, even
                    // before the session check.
                    moderating = false;
                    updateVisibility();
                    continue;
                }
                else
                if(l_Command.equals("SESSION"))
                {
                    // A reply carrying another token is stale and is ignored entirely, including
                    // the records after it.
                    if(!sessionId.equals(RecipeDatabase.getValue(l_Values, "ID")))
                        return;
                    else
                    {
                        long l_StartVersion = RecipeDatabase.getLong(l_Values, "ID");
                        l_SessionOk = true;

                        // the server requires a newer client version
                        if(l_StartVersion > 229)
                        {
                            Toast toast = Toast.makeText(this, getString(R.string.criticalForumVersion), Toast.LENGTH_LONG);
                            toast.show();

                            finish();
                            return;
                        }
                    }
                }
                else
                if(!l_SessionOk)
                    return;
                else
                if(ticket.length() == 0)
                {
                    // With a matched session but an empty ticket, the first non-SESSION record
                    // shows the busy message and closes the screen.
                    Toast toast = Toast.makeText(this, getString(R.string.forumBusy), Toast.LENGTH_LONG);
                    toast.show();

                    finish();
                    return;
                }
                else
                if(l_Command.equals("CURRENT_TOPIC"))
                {
                    // Example: ID 15, PARENTID 3, MODERATING 1 and MODERATED 0 give topicId 15,
                    // parentTopicId 3 and moderating true. The list is cleared so that the TOPIC
                    // records that follow refill it.
                    topicId = RecipeDatabase.getLong(l_Values, "ID");
                    parentTopicId = RecipeDatabase.getLong(l_Values, "PARENTID");
                    moderating = RecipeDatabase.getLong(l_Values, "MODERATING") == 1 && RecipeDatabase.getLong(l_Values, "MODERATED") != 1;
                    canAddSubject = RecipeDatabase.getLong(l_Values, "CANADDASUBJECT") == 1;
                    canAddTopic = RecipeDatabase.getLong(l_Values, "CANADDATOPIC") == 1;
                    topics.clear();
                    listView.setAdapter(adapter);
                }
                else
                if(l_Command.equals("PATH"))
                {
                    long l_Id = RecipeDatabase.getLong(l_Values, "ID");
                    String l_Title = RecipeDatabase.getValue(l_Values, "TITLE");
                    l_Path.add(new TopicPathItem(l_Id, l_Title));
                    l_HasPath = true;
                }
                else
                if(l_Command.equals("TOPIC"))
                {
                    long l_Id = RecipeDatabase.getLong(l_Values, "ID");
                    long l_ParentId = RecipeDatabase.getLong(l_Values, "PARENTID");
                    boolean l_Moderating = RecipeDatabase.getLong(l_Values, "M") == 1;
                    boolean l_IsSubject = RecipeDatabase.getLong(l_Values, "ISSUBJECT") == 1;
                    String l_Title = RecipeDatabase.getValue(l_Values, "T");
                    String l_Author = RecipeDatabase.getValue(l_Values, "A");
                    long l_AuthorId = RecipeDatabase.getLong(l_Values, "AID");
                    boolean l_AddComment = RecipeDatabase.getLong(l_Values, "CAC") == 1;
                    // The user's own posts get a fixed label instead of the author name, matched
                    // by author id against myid from the intent.
                    if(l_AuthorId == myId)
                        l_Author = "Вы";
                    // A topic still under moderation gets the onModeration text in parentheses as
                    // its remark; any other topic gets an empty remark.
                    topics.add(new TopicItem(l_Id, l_ParentId, l_Title, l_Moderating ? "(" + getString(R.string.onModeration) + ")" : "", l_Author, l_IsSubject, l_AuthorId, l_AddComment, l_Moderating));
                }
                else
                if(l_Command.equals("ERR"))
                    Log.d("DBX", "Error on server: " + RecipeDatabase.getValue(l_Values, "TEXT"));
            }
            else
            {
                // BANNED ends the screen at once. With LEVEL 10 a short banned message is shown
                // first; any other level closes silently.
                if(RecipeDatabase.getLong(l_Values, "LEVEL") != 10)
                {
                    finish();
                    return;
                }
                else
                {
                    Toast l_Toast = Toast.makeText(this, getString(R.string.banned0), Toast.LENGTH_SHORT);
                    l_Toast.show();

                    finish();
                    return;
                }
            }
        }

        // UI
        boolean l_IsRoot = topicId == 0;
        ((TextView)findViewById(R.id.textViewBack)).setVisibility(l_IsRoot ? View.GONE : View.VISIBLE);
        // An empty topic gets one null row, so the adapter draws the empty layout instead of a
        // blank list.
        if(topics.size() == 0)
            topics.add(null);

        adapter.notifyDataSetChanged();

        if(l_HasPath)
        {
            String l_PathText = "";
            for(TopicPathItem l_TopicPathItem: l_Path)
            {
                // Titles are joined in arrival order; for example "Soap" then "Oils" gives "Soap
                // >>> Oils".
                l_PathText += (l_PathText.length() == 0 ? "" : " >>> ") + l_TopicPathItem.title;
            }
            ((TextView)findViewById(R.id.textViewCurrentTopic)).setText(l_PathText);
        }

        updateVisibility();
    }
    public void onError()
    {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled child screens, including ForumAddCatActivity's cancel, change nothing.
        if(resultCode == RESULT_CANCELED)
            return;
        // A child that sets "needreturn" has its result data passed up, and this screen closes
        // too.
        if(data != null && data.getBooleanExtra("needreturn", false))
        {
            setResult(RESULT_OK, data);
            finish();
            return;
        }

        // Otherwise the current topic is reloaded so that additions or edits appear.
        if(serverRequest.finished)
        {
            sessionId = CryptoUtil.randomToken(32);
            serverRequest.send("https://forum-server.example/app/forum.php", "SESSION,ID<#" + sessionId + ";USETICKET,TICKET<#" + ticket + ";FORUM,TOPICID<#" + topicId + ",LANG<#" + language + ";", 0);
        }
    }
    @Override
    public void onClick(View view)
    {
        int l_Id = view.getId();

        // Does the same as onBackPressed inside a topic; onResponse hides this button at the root.
        if(l_Id == R.id.textViewBack)
        {
            topicId = parentTopicId;
            topics.clear();
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            if(!serverRequest.finished)
                return;

            sessionId = CryptoUtil.randomToken(32);
            serverRequest.send("https://forum-server.example/app/forum.php", "SESSION,ID<#" + sessionId + ";USETICKET,TICKET<#" + ticket + ";FORUM,TOPICID<#" + topicId + ",LANG<#" + language + ";", 0);
            return;
        }
        else
            if(l_Id == R.id.textViewAddSubject)
            {
                // Child screens are started with request code 0, and their result drives the
                // reload in onActivityResult.
                Intent l_Intent = new Intent(this, ForumCreateSubjectActivity.class);
                l_Intent.putExtra("topicid", topicId);
                l_Intent.putExtra("lang", language);
                l_Intent.putExtra("ticket", ticket);
                l_Intent.putExtra("cmd", "create");
                startActivityForResult(l_Intent, 0);
                return;
            }
            else
                if(l_Id == R.id.textViewAdd)
                {
                    Intent l_Intent = new Intent(this, ForumAddCatActivity.class);
                    l_Intent.putExtra("parentid", topicId);
                    l_Intent.putExtra("lang", language);
                    l_Intent.putExtra("ticket", ticket);
                    startActivityForResult(l_Intent, 0);
                    return;
                }
                else
                    if(l_Id == R.id.buttonMod0)
                        serverRequest.send("https://forum-server.example/app/forum.php", "SESSION,ID<#" + sessionId + ";USETICKET,TICKET<#" + ticket + ";MODERATE_TOPIC,ID<#" + topicId + ",RESULT<#1;", 0);
                    else
                        if(l_Id == R.id.buttonMod1)
                            serverRequest.send("https://forum-server.example/app/forum.php", "SESSION,ID<#" + sessionId + ";USETICKET,TICKET<#" + ticket + ";MODERATE_TOPIC,ID<#" + topicId + ",RESULT<#0;", 0);
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        int l_Id = parent.getId();
        if(l_Id == R.id.listView)
        {
            // Positions include header views, so these are subtracted to index into topics; a tap
            // on a header gives a negative index and is ignored.
            position -= listView.getHeaderViewsCount();
            if(position < 0)
                return;
            TopicItem l_Topic = topics.get(position);
            if(l_Topic == null)
                return;

            // Subjects open the viewer with their moderation and comment flags; categories are
            // entered in place by reloading with their id.
            if(l_Topic.isSubject)
            {
                Intent l_Intent = new Intent(this, ForumViewSubjectActivity.class);
                l_Intent.putExtra("topicid", l_Topic.id);
                l_Intent.putExtra("name", l_Topic.title);
                l_Intent.putExtra("ticket", ticket);
                l_Intent.putExtra("moderatelevel", moderateLevel);
                l_Intent.putExtra("ismoderating", l_Topic.isModerating);
                l_Intent.putExtra("canaddacomment", l_Topic.canAddComment);
                l_Intent.putExtra("myid", myId);
                startActivityForResult(l_Intent, 0);
            }
            else
            {
                // The old topic becomes the parent, so going back returns here even before the
                // reply updates parentTopicId.
                parentTopicId = topicId;
                topicId = l_Topic.id;
                topics.clear();
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                if(serverRequest.finished)
                {
                    sessionId = CryptoUtil.randomToken(32);
                    serverRequest.send("https://forum-server.example/app/forum.php", "SESSION,ID<#" + sessionId + ";USETICKET,TICKET<#" + ticket + ";FORUM,TOPICID<#" + topicId + ",LANG<#" + language + ";", 0);
                }
            }
        }
    }
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        int l_Id = parent.getId();
        if(l_Id == R.id.listView)
        {
            position -= listView.getHeaderViewsCount();
            if(position < 0)
                return true;
            TopicItem l_Topic = topics.get(position);
            if(l_Topic == null)
                return true;

            if(l_Topic.isSubject)
            {
                Intent l_Intent;
                // A long press on one's own subject opens the editor in "edit" mode; on anyone
                // else's it opens the viewer as a tap would. Long presses on categories and on the
                // null row do nothing.
                if(l_Topic.authorId == myId)
                {
                    l_Intent = new Intent(this, ForumCreateSubjectActivity.class);
                    l_Intent.putExtra("topicid", l_Topic.id);
                    l_Intent.putExtra("lang", language);
                    l_Intent.putExtra("ticket", ticket);
                    l_Intent.putExtra("cmd", "edit");
                }
                else
                {
                    l_Intent = new Intent(this, ForumViewSubjectActivity.class);
                    l_Intent.putExtra("topicid", l_Topic.id);
                    l_Intent.putExtra("name", l_Topic.title);
                    l_Intent.putExtra("ticket", ticket);
                    l_Intent.putExtra("moderatelevel", moderateLevel);
                    l_Intent.putExtra("ismoderating", l_Topic.isModerating);
                    l_Intent.putExtra("canaddacomment", l_Topic.canAddComment);
                    l_Intent.putExtra("myid", myId);
                }
                startActivityForResult(l_Intent, 0);
            }
        }
        // Always consumes the long press, so no item click follows it.
        return true;
    }
    public void onResume()
    {
        super.onResume();
    }
    /**
     * One breadcrumb entry; only the title is kept, for the path label.
     */
    public static class TopicPathItem
    {
        public String title;
        public TopicPathItem(long p_Id, String p_Title)
        {
            title = p_Title;
        }
    }
    /**
     * One list row built from a TOPIC record; isSubject picks its layout and what a tap does.
     */
    public static class TopicItem
    {
        public long id;
        public String title;
        public String remark;
        public String author;
        public boolean isSubject;
        public boolean isModerating;
        public long authorId;
        public boolean canAddComment;
        public TopicItem(long p_Id, long p_ParentId, String p_Title, String p_Remark, String p_Author, boolean p_IsSubject, long p_AuthorId, boolean p_CanAddComment, boolean p_IsModerating)
        {
            id = p_Id;
            title = p_Title;
            remark = p_Remark;
            author = p_Author;
            isSubject = p_IsSubject;
            authorId = p_AuthorId;
            canAddComment = p_CanAddComment;
            isModerating = p_IsModerating;
        }
    }
    /**
     * Draws the three row kinds from the shared topics list.
     */
    public static class TopicListAdapter extends ArrayAdapter<TopicItem>
    {
        public int itemLayoutId;
        public int subjectLayoutId;
        public int nullLayoutId;
        public TopicListAdapter(Context context, int p_ItemLayoutId, int p_SubjectLayoutId, int p_NullLayoutId, ArrayList<TopicItem> items)
        {
            // getView is overridden, so the base class never inflates this layout; the three ids
            // are kept for getView.
            super(context, p_SubjectLayoutId, items);
            itemLayoutId = p_ItemLayoutId;
            subjectLayoutId = p_SubjectLayoutId;
            nullLayoutId = p_NullLayoutId;
        }
        // Category, subject and empty rows have their own layouts, so a row is reused only for its own kind
        @Override
        public int getViewTypeCount()
        {
            return 3;
        }
        @Override
        public int getItemViewType(int position)
        {
            // Example: null gives type 2, a subject 1 and a category 0, each below the count of 3
            // from getViewTypeCount, as ListView requires.
            TopicItem l_TopicItem = getItem(position);
            return l_TopicItem == null ? 2 : l_TopicItem.isSubject ? 1 : 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TopicItem l_TopicItem = getItem(position);
            View l_View;
            // The empty row is inflated anew each time instead of reusing convertView.
            if(l_TopicItem == null)
                l_View = LayoutInflater.from(getContext()).inflate(nullLayoutId, null);
            else
            {
                if(l_TopicItem.isSubject)
                {
                    // convertView is recycled only within the same view type, so a reused subject
                    // view already has the author field.
                    if(convertView == null)
                        convertView = LayoutInflater.from(getContext()).inflate(subjectLayoutId, null);
                    ((TextView)convertView.findViewById(R.id.title)).setText(l_TopicItem.title);
                    ((TextView)convertView.findViewById(R.id.remark)).setText(l_TopicItem.remark);
                    ((TextView)convertView.findViewById(R.id.author)).setText(l_TopicItem.author);
                }
                else
                {
                    if(convertView == null)
                        convertView = LayoutInflater.from(getContext()).inflate(itemLayoutId, null);
                    ((TextView)convertView.findViewById(R.id.title)).setText(l_TopicItem.title);
                    ((TextView)convertView.findViewById(R.id.remark)).setText(l_TopicItem.remark);
                }
                l_View = convertView;
            }
          return l_View;
        }
    }
}
