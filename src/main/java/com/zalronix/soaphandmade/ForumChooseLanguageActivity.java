/*
 * Registers the user's forum nickname and chosen forum language once a ticket has been obtained
 * from the forum server, then opens the forum or stream screen. onCreate restores the saved
 * language, wires the radio and action buttons and calls requestTicket, which sends the public key
 * from settings.key so the ticket can come back RSA-encrypted. onResponse accepts commands only
 * after a SESSION whose id matches sessionId: SETTICKET decrypts and stores the ticket and account
 * fields and enables the name field and buttons, and REGISTRED_OK opens ForumActivity. Whatever a
 * started screen returns is passed straight back as this screen's result.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.cache.db.CryptoUtil;
import app.cache.db.HttpRequestSender;
import app.cache.db.RecipeDatabase;

import java.util.ArrayList;

public class ForumChooseLanguageActivity  extends AppCompatActivity implements View.OnClickListener,HttpRequestSender.ResponseListener{
    public String nickname="";
    /**
     * Overwritten in onCreate from the saved property; an unrecognised saved code falls back to
     * "ru".
     */
    public String language="ru";
    public RecipeDatabase settings;
    public String ticket="";
    /**
     * Set when OK is tapped before any ticket exists, so that onResponse sends the registration
     * after the ticket reply.
     */
    public boolean registerPending=false;
    @Override
    public void onRequestStart(){
    }
    @Override
    public void onFinish(){
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forum_choose_language);
        settings=new RecipeDatabase(this,true);
        RadioButton rb;
        language=settings.getTextProperty("PROP_CURRENT_FORUM_LANGUAGE");
            // Maps the stored language code to its radio button; any other code selects the ru
            // button and resets language to match.
            if(language.equals("ru")){
            rb=(RadioButton)findViewById(R.id.radioButton2);
        } else if(language.equals("uk")){
            rb=(RadioButton)findViewById(R.id.radioButton3);
        }else if(language.equals("be")){
            rb=(RadioButton)findViewById(R.id.radioButton4);
        }else if(language.equals("en")){
            rb=(RadioButton)findViewById(R.id.radioButton5);
        }else if(language.equals("fr")){
            rb=(RadioButton)findViewById(R.id.radioButton6);
        }else if(language.equals("es")){
            rb=(RadioButton)findViewById(R.id.radioButton7);
        }else {
            rb=(RadioButton)findViewById(R.id.radioButton2);
            language="ru";
        }
        ((RadioButton)findViewById(R.id.radioButton2)).setOnClickListener(this);
        ((RadioButton)findViewById(R.id.radioButton3)).setOnClickListener(this);
        ((RadioButton)findViewById(R.id.radioButton4)).setOnClickListener(this);
        ((RadioButton)findViewById(R.id.radioButton5)).setOnClickListener(this);
        ((RadioButton)findViewById(R.id.radioButton6)).setOnClickListener(this);
        ((RadioButton)findViewById(R.id.radioButton7)).setOnClickListener(this);
        ((TextView)findViewById(R.id.buttonOK)).setOnClickListener(this);
        ((TextView)findViewById(R.id.buttonStream)).setOnClickListener(this);
        ((TextView)findViewById(R.id.buttonStreamPlus)).setOnClickListener(this);
        ((TextView)findViewById(R.id.buttonStreamPlus)).setText(getString(R.string.stream)+"+");
        // Only updates the UI; language already holds the code that matches this button.
        rb.setChecked(true);

        requestTicket();
    }
    /**
     * settings.key is parsed as tagged values whose unnamed value names the record type; for both
     * PUBLICKEY and PRIVATEKEY only the modulus and public exponent are sent. A missing or
     * non-numeric SIZE leaves keySize as it was.
     */
    public final void requestTicket(){
        CryptoUtil.RsaKeyPair pair=new CryptoUtil.RsaKeyPair();
        String keys=settings.key;
        ArrayList<CryptoUtil.TagEntry> vals= CryptoUtil.parseParams(keys);
        String ks= CryptoUtil.getParam(vals,"");
        if(ks.equals("PUBLICKEY"))     {
            try {
                pair.keySize=Integer.parseInt(CryptoUtil.getParam(vals,"SIZE"));
            }catch(Exception e){
            }
            pair.modulus=CryptoUtil.getParam(vals,"MODULUS");
            pair.publicExponent=CryptoUtil.getParam(vals,"PUBLICEXP");
        }else if(ks.equals("PRIVATEKEY"))    {
            try{
                pair.keySize = Integer.parseInt(CryptoUtil.getParam(vals, "SIZE"));
            }catch(Exception e){}
            pair.modulus=CryptoUtil.getParam(vals,"MODULUS");
            pair.publicExponent=CryptoUtil.getParam(vals,"PUBLICEXP");
            pair.privateExponent=CryptoUtil.getParam(vals,"PRIVATEEXP");
        }
        // The app's version code goes with the ticket request, and onResponse handles an
        // OLDVERSION reply; it stays 0 if the package lookup fails.
        int version=0;
        try{
            version=settings.context.getPackageManager().getPackageInfo(settings.context.getPackageName(),0).versionCode;
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        // Sends sessionId as it currently stands, which is empty on the call from onCreate; the
        // reply's SESSION id must equal it for onResponse to accept SETTICKET.
        StringBuilder param=new StringBuilder("SESSION,ID<#").append(sessionId).append(";GETTICKET,VERSION<#").append(version).append(",MODULUS<#").append(pair.modulus).append(",PUBLICEXP<#").append(pair.publicExponent);
        String q=param.append(";").toString();
        // A new sender is created on every call and kept in request, which onClick and onResponse
        // then use for later sends.
        request=new HttpRequestSender(this,true);
        request.send("https://forum.example/forum.php",q,0);
    }
    @Override
    public void onActivityResult(int requestCode,int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child screen's result, whether from the forum or a stream screen, is forwarded
        // unchanged and this screen closes.
        setResult(resultCode, data);
        finish();
    }
    public String sessionId="";
    @Override
    public void onClick(View view){
        int id=view.getId();
        // Radio clicks only change language in memory; it is saved when OK or one of the stream
        // buttons is tapped.
        if(id==R.id.radioButton2)language="ru";
        if(id==R.id.radioButton3)language="uk";
        if(id==R.id.radioButton4)language="be";
        if(id==R.id.radioButton5)language="en";
        if(id==R.id.radioButton6)language="fr";
        if(id==R.id.radioButton7)language="es";
        if(id==R.id.buttonOK){
            settings.setTextProperty("PROP_CURRENT_FORUM_LANGUAGE",language);
            nickname=((EditText)findViewById(R.id.editTextName)).getText().toString().trim();
            // An empty name or "**" is replaced by the public id wrapped in asterisks, e.g.
            // publicId "42" gives "*42*".
            if(nickname.length()==0 || nickname.equals("**")){
               nickname="*"+publicId+"*";
            }
            // The substituted name always has at least 2 characters, so only a typed one-character
            // name reaches this message.
            if(nickname.length()<2){
                Toast.makeText(this,getString(R.string.Name2symbNeed),Toast.LENGTH_SHORT).show();
            }else{
                // Without a ticket, a new one is requested and registration waits for the reply.
                if(ticket.length()==0) {
                    registerPending = true;
                    requestTicket();
                }else{
                     // A fresh session id for each registration, so onResponse accepts only the
                     // reply to this request.
                     sessionId= CryptoUtil.randomToken(32);
                    String param=new StringBuilder("SESSION,ID<#").append(sessionId).append(";USETICKET,TICKET<#").append(ticket).append(";REGNICK,NICK<").append(Base64.encodeToString(nickname.getBytes(),Base64.NO_WRAP)).append(";").toString();
                    request.send("https://forum.example/forum.php",param,0);
                }
            }
        }else if(id==R.id.buttonStream){
            settings.setTextProperty("PROP_CURRENT_FORUM_LANGUAGE",language);
            Intent intent=new Intent(this,ForumStreamActivity.class);
            intent.putExtra("ticket",ticket);
            intent.putExtra("moderatelevel",moderateLevel);
            intent.putExtra("myid",myId);
            intent.putExtra("publicid",publicId);
            intent.putExtra("lang",language);
            startActivityForResult(intent,0);
        }else if(id==R.id.buttonStreamPlus){
            settings.setTextProperty("PROP_CURRENT_FORUM_LANGUAGE",language);
            Intent intent=new Intent(this,ForumStreamActivity.class);
            intent.putExtra("ticket",ticket);
            intent.putExtra("moderatelevel",moderateLevel);
            intent.putExtra("myid",myId);
            intent.putExtra("publicid",publicId);
            intent.putExtra("lang","");
            startActivityForResult(intent,0);
        }
    }
    public String publicId="";
    /**
     * Defaults until SETTICKET supplies the real values; they are passed on to the forum and
     * stream screens.
     */
    public long moderateLevel=1;
    public long myId=0;
    public HttpRequestSender request;
    @Override
    public void onResponse(String Content){
        Log.d("DBX","content: "+Content);
        // Commands are handled in order, and each return stops the rest of the reply from being
        // processed.
        String[] commands=Content.split("\\;");
        boolean qualifySession=false;
        ArrayList<RecipeDatabase.KeyValue> params;
        String command;
        for(String string1:commands){
            params=RecipeDatabase.parseKeyValues(string1);
            command=RecipeDatabase.getValue(params,"");
            // BANNED and OLDVERSION are handled even before any SESSION; BANNED also closes the
            // screen.
            if(command.equals("BANNED")){
                long banlevel=RecipeDatabase.getLong(params,"LEVEL");
                Toast.makeText(this,getString(R.string.banned0),Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            if(command.equals("OLDVERSION")){
                Toast.makeText(this,getString(R.string.oldVersion),Toast.LENGTH_LONG).show();
                return;
            }
            // A SESSION with a different id aborts the whole reply, which also skips the pending
            // registration and the final message.
            if(command.equals("SESSION")){
                String s=RecipeDatabase.getValue(params,"ID");
                qualifySession=sessionId.equals(s);
                if(!qualifySession){
                    return;
                }
            }else{
                // commands are accepted only after a matching SESSION
                if(!qualifySession){
                    return;
                }
                if(command.equals("SETTICKET")){
                    try {
                        CryptoUtil crypt = new CryptoUtil();
                        crypt.loadConfig(settings.key);
                        // The ticket arrives RSA-encrypted for the key sent in requestTicket and
                        // is decrypted with the key loaded from settings.key; a nonzero result
                        // code skips this command and leaves the fields unchanged.
                        CryptoUtil.CryptoResult result = crypt.decryptRsa(RecipeDatabase.getValue(params, "TICKET"));
                        if(result.code==0) {
                            this.ticket = result.message;
                        }else{
                            continue;
                        }
                        moderateLevel=RecipeDatabase.getLong(params,"MODERATELEVEL");
                        publicId=RecipeDatabase.getValue(params,"PUBLICID");
                        myId=RecipeDatabase.getLong(params,"MYID");
                        String nick=RecipeDatabase.getValue(params,"NICKNAME").trim();
                        // Uses the same fallback as onClick, so the field shows "*publicId*" when
                        // the server has no nickname.
                        if(nick.length()==0 || nick.equals("**"))nick="*"+publicId+"*";
                        ((EditText)findViewById(R.id.editTextName)).setText(nick);
                        ((EditText)findViewById(R.id.editTextName)).setEnabled(true);
                        ((TextView)findViewById(R.id.buttonOK)).setEnabled(true);
                        ((TextView)findViewById(R.id.buttonStream)).setEnabled(true);
                        ((TextView)findViewById(R.id.buttonStreamPlus)).setEnabled(true);
                        // Saved under PROP_EXCHANGE_TICKET after the fields and buttons have been
                        // updated.
                        settings.setTextProperty("PROP_EXCHANGE_TICKET",this.ticket);
                        ((TextView)findViewById(R.id.buttonStream)).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.buttonStreamPlus)).setVisibility(View.VISIBLE);
                    }catch (Exception e){
                        Log.d("DBX",new StringBuilder("ERR: ").append(e.getMessage()).toString());
                    }
                    return;
                }
                // Any other command that arrives while no ticket is held closes the screen with
                // the busy message.
                if(this.ticket.length()==0)
                {
                    Toast.makeText(this,getString(R.string.forumBusy),Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                if(command.equals("REGISTRED_ERROR")){
                    Toast.makeText(this,this.getString(R.string.forumRegisterError),Toast.LENGTH_SHORT).show();
                    return;
                }else if(command.equals("REGISTRED_OK")){
                    settings.setTextProperty("PROP_CURRENT_FORUM_NAME",nickname);
                    Intent intent=new Intent(this,ForumActivity.class);
                    intent.putExtra("ticket",this.ticket);
                    intent.putExtra("moderatelevel",moderateLevel);
                    intent.putExtra("myid",myId);
                    intent.putExtra("publicid",publicId);
                    startActivityForResult(intent,0);
                    return;
                }else if(command.equals("REJECT")){
                    Log.d("DBX","rejected ticket");
                }else if(command.equals("ERR")){
                    Log.d("DBX",new StringBuilder("Error on server: ").append(RecipeDatabase.getValue(params,"TEXT")).toString());
                }
            }
        }
        // Reached only when no command returned early; the registration here carries the ticket as
        // a REGNICK field.
        if(registerPending){
            registerPending=false;
            String param=new StringBuilder("REGNICK,TICKET<#").append(this.ticket).append(",NICK<").append(Base64.encodeToString(nickname.getBytes(),Base64.NO_WRAP)).append(";").toString();
            request.send("https://forum.example/forum.php",param,0);
            return;
        }
        // Shown for replies that end without an early return and with no registration pending,
        // e.g. one holding only REJECT or ERR.
        Toast.makeText(this,getString(R.string.forumUnavailable),Toast.LENGTH_SHORT).show();

    }
}
