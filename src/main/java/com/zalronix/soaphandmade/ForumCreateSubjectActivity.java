/*
 * Creates a forum subject, or edits an existing one when launched with cmd "edit". In edit mode
 * onCreate requests the subject with GETSUBJECT, and onResponse fills the title and content fields
 * from the SETTOPIC reply and keeps its MSGID for the save. Save disables itself and sends
 * ADDSUBJECT or EDITSUBJECT with both fields Base64-encoded. onResponse closes the screen with
 * RESULT_OK on ADDED, shows ERR texts in a toast and otherwise re-enables Save. Cancel closes with
 * RESULT_CANCELED.
 */
package com.zalronix.soaphandmade;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.cache.db.CryptoUtil;
import app.cache.db.HttpRequestSender;
import app.cache.db.RecipeDatabase;

import java.util.ArrayList;

public class ForumCreateSubjectActivity extends AppCompatActivity implements View.OnClickListener, HttpRequestSender.ResponseListener {

    public String ticket ="";
    public long topicid = 0;
    /**
     * Stays 0 until a SETTOPIC reply sets it; EDITSUBJECT sends whatever value it holds at the
     * time of the save.
     */
    public long msgid = 0;

    public String lang = "";
    /**
     * The screen's mode, compared with "edit" in both onCreate and onClick to choose between the
     * fetch and save variants.
     */
    public String cmd = "";

    public HttpRequestSender forumClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.zalronix.soaphandmade.R.layout.activity_forum_create_subject);

        Intent intent = getIntent();
        ticket = intent.getStringExtra("ticket");
        topicid = intent.getLongExtra("topicid", 0);
        lang = intent.getStringExtra("lang");
        cmd = intent.getStringExtra("cmd");
        new RecipeDatabase(this, true);
        forumClient = new HttpRequestSender(this, true);
        ((TextView)findViewById(com.zalronix.soaphandmade.R.id.buttonSave)).setOnClickListener(this);
        ((TextView)findViewById(com.zalronix.soaphandmade.R.id.buttonCancel)).setOnClickListener(this);
        if(cmd.equals("edit"))
        {
            ((TextView)findViewById(R.id.textViewTitle)).setText(com.zalronix.soaphandmade.R.string.editSubject);

            // This local string shadows the cmd field, so the field still holds the mode that
            // onClick checks later.
            String cmd = "";
            String session = CryptoUtil.randomToken(32);
            cmd +="SESSION,ID<#";
            cmd += session;
            cmd += ";USETICKET,TICKET<#";
            cmd += ticket;
            cmd += ";GETSUBJECT,TOPICID<#";
            cmd += topicid;
            cmd += ";";
            forumClient.send("https://forum.example/app/forum.php", cmd, 0);
        }
        else
            ((TextView)findViewById(R.id.textViewTitle)).setText(com.zalronix.soaphandmade.R.string.createSubject);

    }

    @Override
    public void onResponse(String response) {
        Log.d("DBX", response);
        String[] commands = response.split("\\;");
        ArrayList<RecipeDatabase.KeyValue> kvl;
        ArrayList<String> items = new ArrayList<>();
        for(int i = 0; i < commands.length; i++)
        {
            kvl = RecipeDatabase.parseKeyValues(commands[i]);
            String cmd = RecipeDatabase.getValue(kvl, "");
            // ADDED is the only reply that closes the screen, with RESULT_OK.
            if(cmd.equals("ADDED"))
            {
                setResult(RESULT_OK);
                finish();
            }
            if(cmd.equals("SETTOPIC"))
            {
                String title = RecipeDatabase.getValue(kvl, "TITLE");
                String comment = RecipeDatabase.getValue(kvl, "COMMENT");
                // Keeps the message id of the subject's text, which EDITSUBJECT must send back
                // along with the topic id.
                msgid = RecipeDatabase.getLong(kvl, "MSGID");
                RecipeDatabase.getLong(kvl, "M");
                ((EditText)findViewById(R.id.editTextName)).setText(title);
                ((EditText)findViewById(R.id.editTextContent)).setText(comment);
            }
            // The server's error text is logged and shown in a toast; the screen stays open for
            // another try.
            if (cmd.equals("ERR")) {
                Log.d("DBX", "Error on server: " + RecipeDatabase.getValue(kvl, "TEXT"));
                Toast.makeText(this, RecipeDatabase.getValue(kvl, "TEXT"), Toast.LENGTH_LONG).show();
            }
        }
        // a reply without ADDED leaves the screen open, so Save can be tapped again
        if (!isFinishing()) ((TextView)findViewById(R.id.buttonSave)).setEnabled(true);
    }

    /**
     * Required by ResponseListener; no progress is shown while requests run.
     */
    @Override
    public void onRequestStart() {

    }
    @Override
    public void onFinish() {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Save is disabled at once to stop duplicate submissions while the request is in flight.
        if(id == R.id.buttonSave)
        {
            ((TextView)findViewById(R.id.buttonSave)).setEnabled(false);

            String cmd = "";
            String session = CryptoUtil.randomToken(32);
            cmd +="SESSION,ID<#";
            cmd += session;
            cmd += ";USETICKET,TICKET<#";
            cmd += ticket;
            // this.cmd reads the mode field, not the local command string being built.
            if(this.cmd.equals("edit")) {
                cmd += ";EDITSUBJECT,TOPICID<#";
                cmd += topicid;
                cmd += ",MSGID<#";
                cmd += msgid;
                cmd += ",TITLE<";
                // Text is encoded with the platform default charset, UTF-8 on Android. Base64
                // keeps commas, semicolons and line breaks typed by the user out of the command
                // syntax.
                cmd += Base64.encodeToString(((EditText)findViewById(R.id.editTextName)).getText().toString().getBytes(), Base64.NO_WRAP);
                cmd += ",CONTENT<";
                cmd += Base64.encodeToString(((EditText)findViewById(R.id.editTextContent)).getText().toString().getBytes(), Base64.NO_WRAP);
                forumClient.send("https://forum.example/app/forum.php", cmd + ";", 0);
            }
            else {
                // New subjects also send the language taken from the launch intent.
                cmd += ";ADDSUBJECT,TOPICID<#";
                cmd += topicid;
                cmd += ",LANG<#";
                cmd += lang;
                cmd += ",TITLE<";
                cmd += Base64.encodeToString(((EditText)findViewById(R.id.editTextName)).getText().toString().getBytes(), Base64.NO_WRAP);
                cmd += ",CONTENT<";
                cmd += Base64.encodeToString(((EditText)findViewById(R.id.editTextContent)).getText().toString().getBytes(), Base64.NO_WRAP);
                forumClient.send("https://forum.example/app/forum.php", cmd + ";", 0);
            }
        }
        // Cancel closes without any request, reporting RESULT_CANCELED to the caller.
        if(id == R.id.buttonCancel)
        {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
