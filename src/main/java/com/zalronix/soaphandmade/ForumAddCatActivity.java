/*
 * Asks for the name of a new forum category and sends an ADDTOPIC request with the parent id,
 * language and ticket received from ForumActivity. Any reply closes the screen with RESULT_OK,
 * which makes ForumActivity reload its topic. Cancel returns RESULT_CANCELED, which ForumActivity
 * ignores.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.cache.db.CryptoUtil;
import app.cache.db.HttpRequestSender;
import app.cache.db.RecipeDatabase;

public class ForumAddCatActivity extends AppCompatActivity implements View.OnClickListener, HttpRequestSender.ResponseListener {
    public String ticket = "";
    public long parentId = 0;
    public String lang = "";
    public void onFinish(){

    }
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_add_cat);
        Intent l_Intent = getIntent();
        ticket = l_Intent.getStringExtra("ticket");
        parentId = l_Intent.getLongExtra("parentid", 0);
        lang = getIntent().getStringExtra("lang");

        RecipeDatabase db = new RecipeDatabase(this, true);

        ((TextView)findViewById(R.id.buttonSave)).setOnClickListener(this);
        ((TextView)findViewById(R.id.buttonCancel)).setOnClickListener(this);
    }
    public void onClick(View view) {
        int l_Id = view.getId();
        if(l_Id == R.id.buttonSave)
        {
            // Each save makes its own token and sender. The title is Base64-encoded from the
            // text's default-charset bytes with NO_WRAP, so it holds no line breaks and no ";" or
            // "," that would split the record.
            String sessionId = CryptoUtil.randomToken(32);
            HttpRequestSender req = new HttpRequestSender(this, true);
            req.send("https://forum-server.example/app/forum.php", "SESSION,ID<#" + sessionId + ";USETICKET,TICKET<#" + ticket + ";ADDTOPIC,PARENTID<#" + parentId + ",LANG<#" + lang + ",TITLE<" + Base64.encodeToString(((EditText) findViewById(R.id.editTextName)).getText().toString().getBytes(), Base64.NO_WRAP) + ";", 0);
        }
        else
            if(l_Id == R.id.buttonCancel)
            {
                setResult(RESULT_CANCELED);
                finish();
            }
    }

    /**
     * The reply's content is not examined; any response counts as success.
     */
    public void onResponse(String s_Data) {
        setResult(RESULT_OK);
        finish();
    }

    public void onError() {

    }
}
