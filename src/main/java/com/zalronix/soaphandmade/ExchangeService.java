package com.zalronix.soaphandmade;

import app.cache.db.CryptoUtil;
import app.cache.db.DbObject;
import app.cache.db.RecipeDatabase;
import app.cache.db.Response;
import app.text.StringUtil;
import app.net.http.HttpQuery;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExchangeService extends Service {

    public PollingTask task;
    public ExecutorService executor;

    public ExchangeService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newFixedThreadPool(2);
        task = new PollingTask(this);
        task.running = true;
        executor.execute(task);
    }

    @Override
    public void onDestroy() {
        task.running = false;
        executor.shutdownNow();
        super.onDestroy();
    }

    public class PollingTask implements Runnable {
        public volatile boolean running = false;
        public RecipeDatabase db = null;
        public String clientTicket = "";
        public String serverTicket = "";

        public PollingTask(Context context) {
            db = new RecipeDatabase(context, true);
            clientTicket = CryptoUtil.randomToken(32L);
        }

        @Override
        public void run() {
            while (running) {
                try {
                    final String CPK = "PUBLICKEY,SIZE<#128,MODULUS<#ca6048b295ad73ae55bd93dbe472f4ed2c26a440936b0e65e0ab21f8db5666256a71bc5338610617789d42210ca6c997b9b7bd4cc39d6783c85120f33a8fea9a8867ec6e3c31638f31b37fac22f6aa23cd8036ee1b572c486708a9a1dc07d2074f7eb3d500569dfaecec6b3951a477cbbfb0f781aa1e899c56499241d5e1e207,PUBLICEXP<#010001";

                    CryptoUtil cryptUtil = new CryptoUtil();
                    cryptUtil.loadConfig(System.getProperty("soaphandmade.server.key", CPK));

                    String msg = "";
                    String dataContent = "";
                    CryptoUtil cryptClient = new CryptoUtil();
                    cryptClient.loadConfig(db.key);

                    String ola = "OLA,MODULUS<#" + cryptClient.config.modulus + ",PUBLICEXP<#" + cryptClient.config.publicExponent + ";";
                    msg = msg + "USEEXTENSION,NAME<#slavicmarketplace;";
                    msg = msg + db.buildOrdersUpload();
                    msg = msg + db.collectPricesForModeration("PRICE");
                    msg = msg + "GETUPDATES,DN<#COUNTRIES,MORETHAN<#" + db.getLongProperty("PROP_CURRENT_UPDATEID_COUNTRIES") + ";";
                    msg = msg + "GETUPDATES,DN<#SELLERS,MORETHAN<#" + db.getLongProperty("PROP_CURRENT_UPDATEID_SELLERS") + ";";
                    msg = msg + "GETUPDATES,DN<#PRICES,TYPES<" + Base64.encodeToString("1,12,13".getBytes(), Base64.NO_WRAP)
                            + ",MORETHAN<#" + db.getLongProperty("PROP_CURRENT_UPDATEID_PRICES") + ";";
                    msg = msg + "GETUPDATES,DN<#ORDERSSTATUS,MORETHAN<#" + db.getLongProperty("PROP_CURRENT_UPDATEID_ORDERS") + ";";

                    msg = msg + "PING;";
                    msg = msg + "UNUSEEXTENSION;";
                    db.getCountries();

                    if (msg.length() == 0) {
                        dataContent = "DATA,CONTENT<#;";
                    } else {
                        dataContent = "DATA,CONTENT<" + Base64.encodeToString(msg.getBytes(), Base64.NO_WRAP);
                    }

                    String encdata = "";
                    String headerdata = "HEADER,CONTENT<"
                            + cryptUtil.encryptRsa(("INIT,"
                            + "OLAMD5<#" + CryptoUtil.md5(ola)
                            + ",ENCRYPTEDDATAMD5<#" + CryptoUtil.md5(encdata)
                            + ",ENCRYPTEDDATALEN<#" + String.valueOf(encdata.length())
                            + ",DATAMD5<#" + CryptoUtil.md5(msg)
                            + ",DATALEN<#" + String.valueOf(msg.length())
                            + ",SERVERTICKET<#" + this.serverTicket
                            + ",CLIENTTICKET<#" + this.clientTicket
                            + ",REGISTRANT<#SOAPHANDMADE,CLIENTVERSION<#6"
                            + ",INFO<" + Base64.encodeToString((
                            "DTX,VR<#229" + ",VD<#13"
                                    + ",CL<#" + db.getLanguageCode()
                                    + ",SL<#" + db.getTextProperty("PROP_SYSTEM_LANGUAGE")
                                    + ",ICO<#" + db.getLongProperty("PROP_ENABLE_ICONS")

                                    + ",F_g1<#" + db.getFeatureLevel("OPEN_FUNC_g1")
                                    + ",F_g2<#" + db.getFeatureLevel("OPEN_FUNC_g2")
                                    + ",F_g3<#" + db.getFeatureLevel("OPEN_FUNC_g3")
                                    + ",F_g4<#" + db.getFeatureLevel("OPEN_FUNC_g4")
                                    + ",F_g9<#" + db.getFeatureLevel("OPEN_FUNC_g9")
                                    + ",F_ge1<#" + db.getFeatureLevel("OPEN_FUNC_ge1")
                                    + ",F_ge2<#" + db.getFeatureLevel("OPEN_FUNC_ge2")
                                    + ",F_gall<#" + db.getFeatureLevel("OPEN_FUNC_gall")
                                    + ";").getBytes(), Base64.NO_WRAP) + ";"
                            + db.exportLogs()).getBytes())
                            + ";";


                    Response reply = HttpQuery.post(
                            "https://data.example/server/6/exchsafe.php",
                            headerdata + ola + "ENCRYPTED,CONTENT<#;" + dataContent
                    );

                    if (reply.code == 0) {

                        boolean loggedToServer = false;
                        long serverLen = 0;
                        String serverMd5 = "";
                        int i = 0;
                        String[] msgarray = reply.message.split("\\;");

                        while (i < msgarray.length) {

                            ArrayList<RecipeDatabase.KeyValue> parsedMsg = RecipeDatabase.parseKeyValues(msgarray[i]);
                            String msgType = RecipeDatabase.getValue(parsedMsg, "");

                            if (msgType.equals("ENCRYPTED")) {

                                String[] encryptedMsgArray = cryptClient.decryptRsa(RecipeDatabase.getValue(parsedMsg, "CONTENT")).message.split("\\;");
                                int t = 0;

                                while (t < encryptedMsgArray.length) {
                                    ArrayList<RecipeDatabase.KeyValue> parsedEncryptedMsg = RecipeDatabase.parseKeyValues(encryptedMsgArray[t]);
                                    String msgEncryptedType = RecipeDatabase.getValue(parsedEncryptedMsg, "");

                                    if (msgEncryptedType.equals("TICKETWRONG")) {
                                        if (RecipeDatabase.getValue(parsedEncryptedMsg, "CLIENTTICKET").equals(clientTicket)) {
                                            serverTicket = RecipeDatabase.getValue(parsedEncryptedMsg, "SERVERTICKET");
                                        } else {
                                            break; // ticket of another client: stop reading this block
                                        }
                                    } else if (msgEncryptedType.equals("OLA!")) {
                                        String replyClientTicket = RecipeDatabase.getValue(parsedEncryptedMsg, "CLIENTTICKET");
                                        if (replyClientTicket.equals(clientTicket)) {
                                            long cloudId = RecipeDatabase.getLong(parsedEncryptedMsg, "YOU");
                                            db.setIntProperty("PROP_CURRENT_CLOUD_ID", cloudId);
                                            loggedToServer = true;
                                        } else {
                                            break; // ticket of another client: stop reading this block
                                        }
                                    } else if (loggedToServer == true) {     //cycle for LOGGED-DATA
                                        if (msgEncryptedType.equals("HEADER")) {
                                            try {
                                                serverLen = RecipeDatabase.getLong(parsedEncryptedMsg, "DATALEN");
                                            } catch (Exception e) {
                                                // unreadable length: go on with the next message
                                                t++;
                                                continue;
                                            }
                                            try {
                                                serverMd5 = RecipeDatabase.getValue(parsedEncryptedMsg, "DATAMD5");
                                            } catch (Exception e) {
                                            }
                                        }

                                    } else {
                                        break; // not logged in yet
                                    }
                                    t++;
                                } //END CYCLE FOR encryptedMsgArray

                            } else if (msgType.equals("MSG")) {
                            } else if (loggedToServer == true) {


                                if (msgType.equals("DATA")) {  //cycle for LOGGED-DATA
                                    String replyData = RecipeDatabase.getValue(parsedMsg, "CONTENT");

                                    if ((replyData.length() != 0) && (serverLen == replyData.length()) && (serverMd5.equals(CryptoUtil.md5(replyData)))) {
                                        String[] dataMsgArray = replyData.split("\\;");

                                        for (int t = 0; t < dataMsgArray.length; t++) {
                                            ArrayList<RecipeDatabase.KeyValue> parsedMsg2 = RecipeDatabase.parseKeyValues(dataMsgArray[t]);
                                            String msgType2 = RecipeDatabase.getValue(parsedMsg2, "");

                                            if ((msgType2.equals("PROFILEUPDATED")) || (msgType2.equals("PROFILEPHOTOUPDATED")) || (msgType2.equals("MESSAGESENDED"))) {
                                            } else if (msgType2.equals("CLOUDPOLLINGINTERVAL")) {
                                                long value = RecipeDatabase.getLong(parsedMsg2, "VALUE");
                                                db.setIntProperty("PROP_CLOUD_POLLING_INTERVAL", value);
                                            } else if (msgType2.equals("TESTUPDATED")
                                                    || msgType2.equals("USERPROFILE")
                                                    || msgType2.equals("INCOMINGMESSAGE")) {
                                            } else if (msgType2.equals("ENABLEGOOGLEPAY")) {
                                                db.setIntProperty("PROP_ENABLE_GOOGLE_PAY", RecipeDatabase.getLong(parsedMsg2, "VALUE"));
                                            } else if (msgType2.equals("SETFUNCOPEN")) {
                                                String fName = RecipeDatabase.getValue(parsedMsg2, "NAME");
                                                if (fName.length() > 10)
                                                    if (fName.substring(0, 10).equals("OPEN_FUNC_")) {
                                                        long currentLevel = db.getLongProperty(fName);
                                                        if (currentLevel == 0)
                                                            db.setIntProperty(fName, 1);
                                                    }
                                            } else if (msgType2.equals("PING_OK")) {
                                                db.setIntProperty("PROP_PING_OK", 1);

                                            } else if (msgType2.equals("COUNTRY")) {
                                                db.saveCountry(
                                                        Long.parseLong(RecipeDatabase.getValue(parsedMsg2, "ID")),
                                                        RecipeDatabase.getValue(parsedMsg2, "NAME"),
                                                        RecipeDatabase.getValue(parsedMsg2, "ALPHA2"),
                                                        RecipeDatabase.getValue(parsedMsg2, "ALPHA3")
                                                );
                                                db.setIntProperty("PROP_CURRENT_UPDATEID_COUNTRIES",
                                                        Long.parseLong(RecipeDatabase.getValue(parsedMsg2, "UPDATEID")));
                                            } else if (msgType2.equals("SELLER")) {
                                                db.saveSeller(
                                                        RecipeDatabase.getLong(parsedMsg2, "ID"),
                                                        RecipeDatabase.getValue(parsedMsg2, "PUBLICKEY"),
                                                        RecipeDatabase.getLong(parsedMsg2, "COUNTRYID"),
                                                        RecipeDatabase.getValue(parsedMsg2, "INN"),
                                                        RecipeDatabase.getValue(parsedMsg2, "NAME"),
                                                        RecipeDatabase.getValue(parsedMsg2, "OFFICIALNAME"),
                                                        RecipeDatabase.getValue(parsedMsg2, "POSTCODE"),
                                                        RecipeDatabase.getValue(parsedMsg2, "CITY"),
                                                        RecipeDatabase.getValue(parsedMsg2, "ADDR"),
                                                        RecipeDatabase.getValue(parsedMsg2, "PHONE"),
                                                        RecipeDatabase.getValue(parsedMsg2, "SITE"),
                                                        RecipeDatabase.getLong(parsedMsg2, "STATUS"),
                                                        RecipeDatabase.getValue(parsedMsg2, "DELIVERYTYPES"),
                                                        RecipeDatabase.getValue(parsedMsg2, "DELIVERYTEXT"),
                                                        RecipeDatabase.getValue(parsedMsg2, "PAYMENTTEXT"),
                                                        RecipeDatabase.getLong(parsedMsg2, "TRUSTLEVEL"),
                                                        RecipeDatabase.getLong(parsedMsg2, "INSURANCE"),
                                                        RecipeDatabase.getDouble(parsedMsg2, "SUMMADISCOUNT1"),
                                                        RecipeDatabase.getDouble(parsedMsg2, "SUMMADISCOUNT2"),
                                                        RecipeDatabase.getDouble(parsedMsg2, "DISCOUNT1"),
                                                        RecipeDatabase.getDouble(parsedMsg2, "DISCOUNT2")
                                                );
                                                db.setIntProperty("PROP_CURRENT_UPDATEID_SELLERS", Long.parseLong(RecipeDatabase.getValue(parsedMsg2, "UPDATEID")));
                                                db.deleteCountrySellers(Long.parseLong(RecipeDatabase.getValue(parsedMsg2, "ID")));

                                            } else if (msgType2.equals("COUNTRYSELLER")) {
                                                db.saveCountrySeller(
                                                        Long.parseLong(RecipeDatabase.getValue(parsedMsg2, "ID")),
                                                        RecipeDatabase.getLong(parsedMsg2, "COUNTRYID"),
                                                        RecipeDatabase.getLong(parsedMsg2, "SELLERID"),
                                                        RecipeDatabase.getValue(parsedMsg2, "DELIVERYTEXT")
                                                );
                                            } else if (msgType2.equals("SETOBJECT")) {

                                                DbObject price = DbObject.parse(
                                                        RecipeDatabase.getLong(parsedMsg2, "DV"),
                                                        RecipeDatabase.getLong(parsedMsg2, "ID"),
                                                        RecipeDatabase.getValue(parsedMsg2, "CONTENT")
                                                );
                                                db.savePrice(price);
                                            } else if (msgType2.equals("UPDATEORDERSTATUS")) {
                                                RecipeDatabase.DocumentQuery query = new RecipeDatabase.DocumentQuery(db, "document.order");
                                                RecipeDatabase.DocumentQuery.Document doc = query.loadDocument(0, RecipeDatabase.getLong(parsedMsg2, "ID"));
                                                doc.status = RecipeDatabase.getLong(parsedMsg2, "STATUS");
                                                doc.saveWithStatus(doc.status);
                                                db.setIntProperty("PROP_CURRENT_UPDATEID_ORDERS",
                                                        RecipeDatabase.getLong(parsedMsg2, "UPDATEID"));
                                            } else if (msgType2.equals("SETOBJATTR")) {
                                                RecipeDatabase.DocumentQuery query = new RecipeDatabase.DocumentQuery(db, RecipeDatabase.getValue(parsedMsg2, "OBJTYPE"));
                                                RecipeDatabase.DocumentQuery.Document doc = query.loadDocument(RecipeDatabase.getLong(parsedMsg2, "DV"), RecipeDatabase.getLong(parsedMsg2, "ID"));
                                                String atrType = RecipeDatabase.getValue(parsedMsg2, "TYPE");
                                                if (atrType.equals("STRING")) {
                                                    doc.setStringAttribute(
                                                            RecipeDatabase.getValue(parsedMsg2, "NAME"),
                                                            RecipeDatabase.getValue(parsedMsg2, "VALUE"));
                                                } else if (atrType.equals("LONG")) {
                                                    doc.setLongAttribute(
                                                            RecipeDatabase.getValue(parsedMsg2, "NAME"),
                                                            RecipeDatabase.getLong(parsedMsg2, "VALUE"));
                                                } else if (atrType.equals("DOUBLE")) {
                                                    doc.setDoubleAttribute(
                                                            RecipeDatabase.getValue(parsedMsg2, "NAME"),
                                                            RecipeDatabase.getDouble(parsedMsg2, "VALUE"));
                                                }
                                                doc.save();
                                            } else if (msgType2.equals("CLEARLOGS")) {
                                                db.deleteLogsUpTo(RecipeDatabase.getLong(parsedMsg2, "BEFORE"));
                                            }
                                        }
                                    }
                                    //END CYCLE for msgarray
                                }
                            } else {
                                break; // not logged in: ignore the rest of the reply
                            }


                            i++;
                        }
                    }

                } catch (Exception e) {
                    StringUtil.logError(e, StringUtil.newBuilder("ERR on service: "), "DBX");
                }

                long appletpolling = db.getLongProperty("PROP_CLOUD_POLLING_INTERVAL");
                if (appletpolling < 10000) {
                    appletpolling = 10000;
                } else if (appletpolling > 60 * 60 * 1000 * 24) {
                    appletpolling = 60 * 60 * 1000 * 24;
                }

                try {
                    Thread.sleep(appletpolling);
                } catch (InterruptedException e) {
                }
            }
        }

    }
}
