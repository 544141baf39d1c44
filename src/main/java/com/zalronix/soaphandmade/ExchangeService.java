/*
 * Runs a background loop that, while the service exists, periodically exchanges data with a remote
 * server and applies the server's replies to the local RecipeDatabase. onCreate starts one
 * PollingTask on an executor, and onDestroy stops it by clearing its running flag and interrupting
 * the pool. Each cycle builds a ';'-separated batch of upload and update-request records and sends
 * it Base64-wrapped, together with an RSA-encrypted INIT header and the client's public key. It
 * then walks the reply: an encrypted block must confirm the client ticket and give a length and
 * MD5, and only then is the DATA block checked and applied record by record. The stored update IDs
 * and polling interval in the database steer the next cycle, and the two tickets persist across
 * cycles in the task.
 */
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

    /**
     * The single polling task that onCreate starts; onDestroy reads it to clear its running flag.
     */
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
        // The pool is only ever given the one PollingTask, so one of its two threads runs the
        // loop.
        executor = Executors.newFixedThreadPool(2);
        task = new PollingTask(this);
        // The flag is set before execute so that the loop condition is already true when the
        // worker thread first checks it.
        task.running = true;
        executor.execute(task);
    }

    @Override
    public void onDestroy() {
        // Clearing the flag first means that after shutdownNow interrupts the sleep, the loop
        // re-checks running, finds it false and returns.
        task.running = false;
        executor.shutdownNow();
        super.onDestroy();
    }

    public class PollingTask implements Runnable {
        /**
         * Volatile because the service's thread writes it in onCreate and onDestroy while the
         * executor thread reads it on every loop pass.
         */
        public volatile boolean running = false;
        public RecipeDatabase db = null;
        /**
         * A random token created once per task and sent in every INIT header; a reply's
         * TICKETWRONG and OLA! records are acted on only when they carry this same value.
         */
        public String clientTicket = "";
        /**
         * Starts empty and is replaced only by a TICKETWRONG record addressed to this client; the
         * next cycle sends the new value in its INIT header.
         */
        public String serverTicket = "";

        public PollingTask(Context context) {
            db = new RecipeDatabase(context, true);
            // Generated once, so the ticket stays the same for every cycle until the service is
            // recreated.
            clientTicket = CryptoUtil.randomToken(32L);
        }

        @Override
        public void run() {
            // Each pass is one full exchange followed by a sleep; a failed exchange is logged and
            // the loop still goes on to sleep and retry.
            while (running) {
                try {
                    // Default server public-key config, used only when the soaphandmade.server.key
                    // system property is not set.
                    final String CPK = "PUBLICKEY,SIZE<#128,MODULUS<#ca6048b295ad73ae55bd93dbe472f4ed2c26a440936b0e65e0ab21f8db5666256a71bc5338610617789d42210ca6c997b9b7bd4cc39d6783c85120f33a8fea9a8867ec6e3c31638f31b37fac22f6aa23cd8036ee1b572c486708a9a1dc07d2074f7eb3d500569dfaecec6b3951a477cbbfb0f781aa1e899c56499241d5e1e207,PUBLICEXP<#010001";

                    CryptoUtil cryptUtil = new CryptoUtil();
                    // This instance holds the server's key and is used only to encrypt the INIT
                    // header.
                    cryptUtil.loadConfig(System.getProperty("soaphandmade.server.key", CPK));

                    String msg = "";
                    String dataContent = "";
                    CryptoUtil cryptClient = new CryptoUtil();
                    // The client's own key comes from the database; its modulus and public
                    // exponent go out in the OLA record, and the same instance decrypts the
                    // reply's ENCRYPTED blocks.
                    cryptClient.loadConfig(db.key);

                    // The OLA record is not part of msg: it is sent in plain beside the header,
                    // and only its MD5 is placed inside the encrypted INIT record.
                    String ola = "OLA,MODULUS<#" + cryptClient.config.modulus + ",PUBLICEXP<#" + cryptClient.config.publicExponent + ";";
                    // Records in msg are ';'-terminated and their fields comma-separated; the
                    // batch is opened by USEEXTENSION here and closed by UNUSEEXTENSION below.
                    msg = msg + "USEEXTENSION,NAME<#slavicmarketplace;";
                    msg = msg + db.buildOrdersUpload();
                    msg = msg + db.collectPricesForModeration("PRICE");
                    // Each GETUPDATES sends the last update ID stored for its stream, and the
                    // matching reply records advance that ID, so a later cycle asks only for newer
                    // entries; an ID of 0 requests everything above 0.
                    msg = msg + "GETUPDATES,DN<#COUNTRIES,MORETHAN<#" + db.getLongProperty("PROP_CURRENT_UPDATEID_COUNTRIES") + ";";
                    msg = msg + "GETUPDATES,DN<#SELLERS,MORETHAN<#" + db.getLongProperty("PROP_CURRENT_UPDATEID_SELLERS") + ";";
                    // The type list is Base64-encoded because its commas would otherwise be read
                    // as field separators of this record.
                    msg = msg + "GETUPDATES,DN<#PRICES,TYPES<" + Base64.encodeToString("1,12,13".getBytes(), Base64.NO_WRAP)
                            + ",MORETHAN<#" + db.getLongProperty("PROP_CURRENT_UPDATEID_PRICES") + ";";
                    msg = msg + "GETUPDATES,DN<#ORDERSSTATUS,MORETHAN<#" + db.getLongProperty("PROP_CURRENT_UPDATEID_ORDERS") + ";";

                    msg = msg + "PING;";
                    msg = msg + "UNUSEEXTENSION;";
                    db.getCountries();

                    if (msg.length() == 0) {
                        dataContent = "DATA,CONTENT<#;";
                    } else {
                        // msg is Base64-encoded with NO_WRAP so that its own ';' separators do not
                        // split the outer message into separate records.
                        dataContent = "DATA,CONTENT<" + Base64.encodeToString(msg.getBytes(), Base64.NO_WRAP);
                    }

                    String encdata = "";
                    // The INIT record carries MD5s and lengths of the OLA record and of msg, plus
                    // both tickets and an INFO field. The whole record, with the exported logs
                    // appended, is encrypted with the server key.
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


                    // The body is sent as HEADER, then OLA, then an empty ENCRYPTED record, then
                    // DATA.
                    Response reply = HttpQuery.post(
                            "https://data.example/server/6/exchsafe.php",
                            headerdata + ola + "ENCRYPTED,CONTENT<#;" + dataContent
                    );

                    // Only a code of 0 leads to parsing; any other code skips straight to the
                    // sleep.
                    if (reply.code == 0) {

                        // Login state is per reply, so every reply must contain its own OLA!
                        // record naming this client before any data from it is applied.
                        boolean loggedToServer = false;
                        // serverLen and serverMd5 are filled from the HEADER record inside an
                        // encrypted block and checked against the later DATA record. While
                        // serverLen is 0, every non-empty DATA record fails the check.
                        long serverLen = 0;
                        String serverMd5 = "";
                        int i = 0;
                        String[] msgarray = reply.message.split("\\;");

                        while (i < msgarray.length) {

                            // The value stored under the empty key is the record's leading type
                            // word, such as ENCRYPTED or DATA.
                            ArrayList<RecipeDatabase.KeyValue> parsedMsg = RecipeDatabase.parseKeyValues(msgarray[i]);
                            String msgType = RecipeDatabase.getValue(parsedMsg, "");

                            if (msgType.equals("ENCRYPTED")) {

                                // The ENCRYPTED record's CONTENT is decrypted with the client key,
                                // and its plaintext is again a ';'-separated list of records.
                                String[] encryptedMsgArray = cryptClient.decryptRsa(RecipeDatabase.getValue(parsedMsg, "CONTENT")).message.split("\\;");
                                int t = 0;

                                while (t < encryptedMsgArray.length) {
                                    ArrayList<RecipeDatabase.KeyValue> parsedEncryptedMsg = RecipeDatabase.parseKeyValues(encryptedMsgArray[t]);
                                    String msgEncryptedType = RecipeDatabase.getValue(parsedEncryptedMsg, "");

                                    // A TICKETWRONG record for this client adopts the server
                                    // ticket it carries, without logging in; processing then
                                    // continues with the next encrypted record.
                                    if (msgEncryptedType.equals("TICKETWRONG")) {
                                        if (RecipeDatabase.getValue(parsedEncryptedMsg, "CLIENTTICKET").equals(clientTicket)) {
                                            serverTicket = RecipeDatabase.getValue(parsedEncryptedMsg, "SERVERTICKET");
                                        } else {
                                            // A ticket mismatch stops reading this encrypted
                                            // block, but the outer loop continues with the next
                                            // reply record.
                                            break; // ticket of another client: stop reading this block
                                        }
                                    } else if (msgEncryptedType.equals("OLA!")) {
                                        String replyClientTicket = RecipeDatabase.getValue(parsedEncryptedMsg, "CLIENTTICKET");
                                        if (replyClientTicket.equals(clientTicket)) {
                                            // The YOU value is stored as the current cloud ID, and
                                            // from here on HEADER and DATA records are accepted in
                                            // this reply.
                                            long cloudId = RecipeDatabase.getLong(parsedEncryptedMsg, "YOU");
                                            db.setIntProperty("PROP_CURRENT_CLOUD_ID", cloudId);
                                            loggedToServer = true;
                                        } else {
                                            break; // ticket of another client: stop reading this block
                                        }
                                    } else if (loggedToServer == true) {     //cycle for LOGGED-DATA
                                        // Inside the block, only HEADER is handled once logged in;
                                        // any other record type is passed over.
                                        if (msgEncryptedType.equals("HEADER")) {
                                            try {
                                                serverLen = RecipeDatabase.getLong(parsedEncryptedMsg, "DATALEN");
                                            } catch (Exception e) {
                                                // unreadable length: go on with the next message
                                                t++;
                                                // The increment is needed here because continue
                                                // jumps past the t++ at the end of the loop body.
                                                continue;
                                            }
                                            try {
                                                // If DATAMD5 cannot be read, serverMd5 keeps its
                                                // previous value, which is empty on the first HEADER
                                                // of a reply.
                                                serverMd5 = RecipeDatabase.getValue(parsedEncryptedMsg, "DATAMD5");
                                            } catch (Exception e) {
                                            }
                                        }

                                    } else {
                                        // Any record other than TICKETWRONG or OLA! that arrives
                                        // before login ends this encrypted block.
                                        break; // not logged in yet
                                    }
                                    t++;
                                } //END CYCLE FOR encryptedMsgArray

                            } else if (msgType.equals("MSG")) {
                            } else if (loggedToServer == true) {


                                // MSG records are ignored in any state. Records other than DATA
                                // are ignored once logged in, and before login any such record
                                // ends parsing of the whole reply.
                                if (msgType.equals("DATA")) {  //cycle for LOGGED-DATA
                                    String replyData = RecipeDatabase.getValue(parsedMsg, "CONTENT");

                                    // DATA is applied only when it is non-empty and both its
                                    // length and MD5 match the HEADER. For example, if DATALEN is
                                    // 12 and CONTENT has 11 characters, the whole block is
                                    // silently dropped.
                                    if ((replyData.length() != 0) && (serverLen == replyData.length()) && (serverMd5.equals(CryptoUtil.md5(replyData)))) {
                                        String[] dataMsgArray = replyData.split("\\;");

                                        // Records are applied in reply order, and each one writes
                                        // to the database at once. An exception thrown partway
                                        // leaves the earlier records stored and skips the rest of
                                        // the reply.
                                        for (int t = 0; t < dataMsgArray.length; t++) {
                                            ArrayList<RecipeDatabase.KeyValue> dataMsg = RecipeDatabase.parseKeyValues(dataMsgArray[t]);
                                            String dataMsgType = RecipeDatabase.getValue(dataMsg, "");

                                            // These acknowledgement types need no local change.
                                            if ((dataMsgType.equals("PROFILEUPDATED")) || (dataMsgType.equals("PROFILEPHOTOUPDATED")) || (dataMsgType.equals("MESSAGESENDED"))) {
                                            } else if (dataMsgType.equals("CLOUDPOLLINGINTERVAL")) {
                                                long value = RecipeDatabase.getLong(dataMsg, "VALUE");
                                                // The stored interval is read after this cycle, and
                                                // it takes effect from the very next sleep once
                                                // clamped.
                                                db.setIntProperty("PROP_CLOUD_POLLING_INTERVAL", value);
                                            } else if (dataMsgType.equals("TESTUPDATED")
                                                    || dataMsgType.equals("USERPROFILE")
                                                    || dataMsgType.equals("INCOMINGMESSAGE")) {
                                            } else if (dataMsgType.equals("ENABLEGOOGLEPAY")) {
                                                db.setIntProperty("PROP_ENABLE_GOOGLE_PAY", RecipeDatabase.getLong(dataMsg, "VALUE"));
                                            } else if (dataMsgType.equals("SETFUNCOPEN")) {
                                                String fName = RecipeDatabase.getValue(dataMsg, "NAME");
                                                // The name must be longer than the 10-character
                                                // prefix and start with OPEN_FUNC_. Such a feature
                                                // at level 0 is raised to 1, while a higher level is
                                                // left unchanged; OPEN_FUNC_g1 at level 2 stays at
                                                // 2.
                                                if (fName.length() > 10)
                                                    if (fName.substring(0, 10).equals("OPEN_FUNC_")) {
                                                        long currentLevel = db.getLongProperty(fName);
                                                        if (currentLevel == 0)
                                                            db.setIntProperty(fName, 1);
                                                    }
                                            } else if (dataMsgType.equals("PING_OK")) {
                                                // Records that the server answered the PING sent in
                                                // msg.
                                                db.setIntProperty("PROP_PING_OK", 1);

                                            } else if (dataMsgType.equals("COUNTRY")) {
                                                // Long.parseLong throws on a missing or non-numeric
                                                // ID or UPDATEID, which aborts the rest of the reply
                                                // through the outer catch.
                                                db.saveCountry(
                                                        Long.parseLong(RecipeDatabase.getValue(dataMsg, "ID")),
                                                        RecipeDatabase.getValue(dataMsg, "NAME"),
                                                        RecipeDatabase.getValue(dataMsg, "ALPHA2"),
                                                        RecipeDatabase.getValue(dataMsg, "ALPHA3")
                                                );
                                                // Advances the countries stream so that the next
                                                // GETUPDATES asks only for later country entries.
                                                db.setIntProperty("PROP_CURRENT_UPDATEID_COUNTRIES",
                                                        Long.parseLong(RecipeDatabase.getValue(dataMsg, "UPDATEID")));
                                            } else if (dataMsgType.equals("SELLER")) {
                                                db.saveSeller(
                                                        RecipeDatabase.getLong(dataMsg, "ID"),
                                                        RecipeDatabase.getValue(dataMsg, "PUBLICKEY"),
                                                        RecipeDatabase.getLong(dataMsg, "COUNTRYID"),
                                                        RecipeDatabase.getValue(dataMsg, "INN"),
                                                        RecipeDatabase.getValue(dataMsg, "NAME"),
                                                        RecipeDatabase.getValue(dataMsg, "OFFICIALNAME"),
                                                        RecipeDatabase.getValue(dataMsg, "POSTCODE"),
                                                        RecipeDatabase.getValue(dataMsg, "CITY"),
                                                        RecipeDatabase.getValue(dataMsg, "ADDR"),
                                                        RecipeDatabase.getValue(dataMsg, "PHONE"),
                                                        RecipeDatabase.getValue(dataMsg, "SITE"),
                                                        RecipeDatabase.getLong(dataMsg, "STATUS"),
                                                        RecipeDatabase.getValue(dataMsg, "DELIVERYTYPES"),
                                                        RecipeDatabase.getValue(dataMsg, "DELIVERYTEXT"),
                                                        RecipeDatabase.getValue(dataMsg, "PAYMENTTEXT"),
                                                        RecipeDatabase.getLong(dataMsg, "TRUSTLEVEL"),
                                                        RecipeDatabase.getLong(dataMsg, "INSURANCE"),
                                                        RecipeDatabase.getDouble(dataMsg, "SUMMADISCOUNT1"),
                                                        RecipeDatabase.getDouble(dataMsg, "SUMMADISCOUNT2"),
                                                        RecipeDatabase.getDouble(dataMsg, "DISCOUNT1"),
                                                        RecipeDatabase.getDouble(dataMsg, "DISCOUNT2")
                                                );
                                                // The sellers update ID is stored before
                                                // deleteCountrySellers is called with this seller's
                                                // ID, and either step can throw on a non-numeric
                                                // value.
                                                db.setIntProperty("PROP_CURRENT_UPDATEID_SELLERS", Long.parseLong(RecipeDatabase.getValue(dataMsg, "UPDATEID")));
                                                db.deleteCountrySellers(Long.parseLong(RecipeDatabase.getValue(dataMsg, "ID")));

                                            } else if (dataMsgType.equals("COUNTRYSELLER")) {
                                                db.saveCountrySeller(
                                                        Long.parseLong(RecipeDatabase.getValue(dataMsg, "ID")),
                                                        RecipeDatabase.getLong(dataMsg, "COUNTRYID"),
                                                        RecipeDatabase.getLong(dataMsg, "SELLERID"),
                                                        RecipeDatabase.getValue(dataMsg, "DELIVERYTEXT")
                                                );
                                            } else if (dataMsgType.equals("SETOBJECT")) {

                                                // The object is built from its DV, ID and CONTENT
                                                // fields and then stored as a price.
                                                DbObject price = DbObject.parse(
                                                        RecipeDatabase.getLong(dataMsg, "DV"),
                                                        RecipeDatabase.getLong(dataMsg, "ID"),
                                                        RecipeDatabase.getValue(dataMsg, "CONTENT")
                                                );
                                                db.savePrice(price);
                                            } else if (dataMsgType.equals("UPDATEORDERSTATUS")) {
                                                RecipeDatabase.DocumentQuery query = new RecipeDatabase.DocumentQuery(db, "document.order");
                                                // Orders are always loaded with a DV of 0 and the ID
                                                // from the record; the new STATUS is stored through
                                                // saveWithStatus.
                                                RecipeDatabase.DocumentQuery.Document doc = query.loadDocument(0, RecipeDatabase.getLong(dataMsg, "ID"));
                                                doc.status = RecipeDatabase.getLong(dataMsg, "STATUS");
                                                doc.saveWithStatus(doc.status);
                                                // Advances the orders stream that the ORDERSSTATUS
                                                // request reports on.
                                                db.setIntProperty("PROP_CURRENT_UPDATEID_ORDERS",
                                                        RecipeDatabase.getLong(dataMsg, "UPDATEID"));
                                            } else if (dataMsgType.equals("SETOBJATTR")) {
                                                // The document type comes from OBJTYPE, so this
                                                // record can update any document kind the query
                                                // class accepts.
                                                RecipeDatabase.DocumentQuery query = new RecipeDatabase.DocumentQuery(db, RecipeDatabase.getValue(dataMsg, "OBJTYPE"));
                                                RecipeDatabase.DocumentQuery.Document doc = query.loadDocument(RecipeDatabase.getLong(dataMsg, "DV"), RecipeDatabase.getLong(dataMsg, "ID"));
                                                String atrType = RecipeDatabase.getValue(dataMsg, "TYPE");
                                                // TYPE selects the setter and how VALUE is parsed;
                                                // an unrecognised TYPE sets nothing, but the
                                                // document is still saved.
                                                if (atrType.equals("STRING")) {
                                                    doc.setStringAttribute(
                                                            RecipeDatabase.getValue(dataMsg, "NAME"),
                                                            RecipeDatabase.getValue(dataMsg, "VALUE"));
                                                } else if (atrType.equals("LONG")) {
                                                    doc.setLongAttribute(
                                                            RecipeDatabase.getValue(dataMsg, "NAME"),
                                                            RecipeDatabase.getLong(dataMsg, "VALUE"));
                                                } else if (atrType.equals("DOUBLE")) {
                                                    doc.setDoubleAttribute(
                                                            RecipeDatabase.getValue(dataMsg, "NAME"),
                                                            RecipeDatabase.getDouble(dataMsg, "VALUE"));
                                                }
                                                doc.save();
                                            } else if (dataMsgType.equals("CLEARLOGS")) {
                                                // Removes stored logs up to the BEFORE value, after
                                                // the server has received them through the logs
                                                // appended to the INIT header.
                                                db.deleteLogsUpTo(RecipeDatabase.getLong(dataMsg, "BEFORE"));
                                            }
                                        }
                                    }
                                    //END CYCLE for msgarray
                                }
                            } else {
                                // Before login, any record other than ENCRYPTED or MSG ends
                                // parsing of the entire reply.
                                break; // not logged in: ignore the rest of the reply
                            }


                            i++;
                        }
                    }

                } catch (Exception e) {
                    // Any failure in building, sending or applying is logged under the tag DBX and
                    // ends only the current cycle.
                    StringUtil.logError(e, StringUtil.newBuilder("ERR on service: "), "DBX");
                }

                // The server-set interval is clamped to between 10 seconds and 24 hours. A value
                // of 0 or 5000 sleeps 10000 ms, and 100,000,000 sleeps 86,400,000 ms.
                long appletpolling = db.getLongProperty("PROP_CLOUD_POLLING_INTERVAL");
                if (appletpolling < 10000) {
                    appletpolling = 10000;
                } else if (appletpolling > 60 * 60 * 1000 * 24) {
                    appletpolling = 60 * 60 * 1000 * 24;
                }

                try {
                    // An interrupt from shutdownNow ends the sleep early, and the loop then exits
                    // because running has already been cleared.
                    Thread.sleep(appletpolling);
                } catch (InterruptedException e) {
                }
            }
        }

    }
}
