/*
 * Lets the user write a new forum comment or edit an existing one, then posts it to the forum
 * server, optionally showing the quoted comment above the editor. onCreate reads the ticket,
 * topic, quote and edit data from the launching intent, and if the quote is an image it asks for a
 * thumbnail tagged with a random id kept in sessionId. onClick builds an add or edit request with
 * the text Base64-encoded. onResponse walks the semicolon-separated reply: SETTHUMB is shown only
 * when the preceding SESSION id matches sessionId, ADDED closes the screen with RESULT_OK, and ERR
 * shows the server's text.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import app.cache.db.CryptoUtil;
import app.cache.db.HttpRequestSender;
import app.cache.db.RecipeDatabase;

import java.util.ArrayList;

public class ForumAddCommentActivity extends AppCompatActivity implements View.OnClickListener,HttpRequestSender.ResponseListener {
    public String ticket;
    public long topicId;
    public long quoteOf;
    /**
     * Zero means add mode; any other value makes onClick send an edit request for that comment id
     * instead.
     */
    public long editId=0;
    public String quoteComment;
    public HttpRequestSender request;
    /**
     * Chooses how the quote is shown: 0 as text, 1 or 2 as a thumbnail fetched from the server;
     * other values show only the card and its title.
     */
    public long quoteType;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_add_comment);
        Intent intent=getIntent();
        ticket=intent.getStringExtra("ticket");
        topicId=intent.getLongExtra("topicid",0);
        quoteOf=intent.getLongExtra("quoteof",0);
        quoteComment=intent.getStringExtra("quotecomment");
        quoteType=intent.getLongExtra("quotemtype",0);
        String cmd=intent.getStringExtra("cmd");
        // Edit mode applies only when the extra is exactly "edit"; cmd may be absent, hence the
        // null check. The existing comment text is preloaded into the editor.
        if(cmd!=null && cmd.equals("edit")){
            editId=intent.getLongExtra("id",0);
            EditText editText=(EditText)findViewById(R.id.editTextComment);
            editText.setText(intent.getStringExtra("comment"));
        }
        TextView textView=(TextView)findViewById(R.id.textViewSubject);
        textView.setText(getString(R.string.subject)+":"+intent.getStringExtra("title"));
        // Created before the quote branch because the thumbnail request below needs it; onClick
        // reuses the same sender.
        request=new HttpRequestSender(this,true);
        // A quoteOf of 0, which is also the default when the extra is missing, means there is no
        // quote and the card keeps its layout state.
        if(quoteOf>0){
            CardView cardView=(CardView)findViewById(R.id.cvQuote);
            cardView.setVisibility(View.VISIBLE);
            TextView textViewTitle=(TextView)findViewById(R.id.textViewQuoteTitle);
            textViewTitle.setVisibility(View.VISIBLE);

            if(quoteType==0){
                TextView textViewContent=(TextView)findViewById(R.id.textViewQuote);
                textViewContent.setVisibility(View.VISIBLE);
                textViewContent.setText(quoteComment);
            }else if(quoteType==1 || quoteType==2){
                ImageView imageView=(ImageView)findViewById(R.id.imageViewQuote);
                imageView.setVisibility(View.VISIBLE);
                // Kept in the field so onResponse can drop thumbnail replies whose SESSION id
                // differs from this one.
                sessionId= CryptoUtil.randomToken(32);
                // The request is a list of commands separated by ';', each a command name followed
                // by comma-separated fields.
                String param=new StringBuilder("SESSION,ID<#").append(sessionId).append(";USETICKET,TICKET<#").append(ticket).append(";GETTHUMB,ID<#").append(quoteOf).append(";").toString();
                request.send("https://forum.example/forum.php",param,0);
            }
        }
        RecipeDatabase settings=new RecipeDatabase(this,true);
        TextView textView1=((TextView)findViewById(R.id.buttonSave));
        textView1.setOnClickListener(this);
        ((TextView)findViewById(R.id.buttonCancel)).setOnClickListener(this);
    }
    /**
     * Stays empty unless a thumbnail was requested; the save request uses its own random id, not
     * this one.
     */
    public String sessionId="";
    @Override
    public void onClick(View view){
        int id=view.getId();
        if(id==R.id.buttonSave){
            TextView textView1=((TextView)findViewById(R.id.buttonSave));
            // Disabled to block a double submission while the request is pending.
            textView1.setEnabled(false);
            String randomSessionID= CryptoUtil.randomToken(32);
            StringBuilder tmp2= new StringBuilder("SESSION,ID<#").append(randomSessionID).append(";USETICKET,TICKET<#").append(ticket);
            String comment=null;
            if(editId==0){//add
                // In add mode the quote id and type are always sent, as 0 when there is no quote.
                tmp2.append(";ADDCOMMENT,TOPICID<#").append(topicId).append(",QUOTEID<#").append(this.quoteOf).append(",QUOTEMTYPE<#").append(this.quoteType).append(",COMMENT<");
                // Base64 output contains no ';' or ',', so the comment text cannot break the
                // request's separators; the bytes use the platform default charset.
                comment= Base64.encodeToString(((EditText)findViewById(R.id.editTextComment)).getText().toString().getBytes(),Base64.NO_WRAP);

            }else{//edit

                tmp2.append(";EDITCOMMENT,ID<#").append(editId).append(",COMMENT<");
                comment= Base64.encodeToString(((EditText)findViewById(R.id.editTextComment)).getText().toString().getBytes(),Base64.NO_WRAP);

            }
            String p=tmp2.append(comment).append(";").toString();
            request.send("https://forum.example/forum.php",p,0);

        }else if(id==R.id.buttonCancel){
            setResult(RESULT_CANCELED);
            finish();
        }
    }
    @Override
    public void onResponse(String Content){
        Log.d("DBX","C: "+Content);
        // Each piece is parsed into key/value pairs, and the value under the empty key is the
        // command name; SESSION sets the session id for the commands after it.
        String[] commands=Content.split("\\;");
        String session="";
        ArrayList<RecipeDatabase.KeyValue> params;
        String command;
        for(String string1:commands){
            params=RecipeDatabase.parseKeyValues(string1);
            command=RecipeDatabase.getValue(params,"");

            if(command.equals("SESSION")){
                session=RecipeDatabase.getValue(params,"ID");
            }else if(command.equals("SETTHUMB")){
                // The thumbnail is applied only when the latest SESSION id equals the id sent from
                // onCreate.
                if(!session.equals(sessionId))continue;
                long topicID=RecipeDatabase.getLong(params,"ID");
                String thumb=RecipeDatabase.getValue(params,"COMMENT");
                if(thumb.length()!=0){
                    // Any decoding failure is caught and leaves the quote image as it was.
                    try{
                        byte[] binMedia = Base64.decode(thumb, Base64.DEFAULT);

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Two passes: the first reads only the dimensions into options, and the
                        // second decodes the bitmap using the sample size computed from them.
                        options.inJustDecodeBounds = true;
                        //returns null, sizes are in the options variable
                        BitmapFactory.decodeByteArray(binMedia, 0, binMedia.length,options);
                        int width =options.outWidth;
                        int height =options.outHeight;
                        options.inSampleSize = RecipeDatabase.calculateSampleSize(options, width, height);
                        options.inJustDecodeBounds = false;
                        Bitmap bmp=BitmapFactory.decodeByteArray(binMedia, 0, binMedia.length,options );
                        ImageView imageView=(ImageView)findViewById(R.id.imageViewQuote);
                        imageView.setImageBitmap(bmp);
                    }catch (Exception e){

                    }
                }
            }else if(command.equals("ADDED")){
                // ADDED closes the screen for both add and edit requests; it is the only reply
                // that does.
                setResult(RESULT_OK);
                finish();
            } else if(command.equals("ERR")){
              // ERR leaves the screen open, so the user can change the text and save again.
              Log.d("DBX",new StringBuilder("Error on server: ").append(RecipeDatabase.getValue(params,"TEXT")).toString());
              Toast.makeText(this,RecipeDatabase.getValue(params,"TEXT"),Toast.LENGTH_LONG).show();
            }
        }
        // a reply without ADDED leaves the screen open, so Save can be tapped again
        if(!isFinishing())((TextView)findViewById(R.id.buttonSave)).setEnabled(true);
    }
    /**
     * Empty callbacks required by ResponseListener.
     */
    @Override
    public void onFinish(){

    }
    @Override
    public void onRequestStart(){

    }

}
