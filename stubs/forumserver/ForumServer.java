/*
 * Stands for the app's forum server (the forum.php the forum screens post to), which cannot be had.
 * Written from the client code alone: HttpRequestSender's multipart POST with a Base64 body, the
 * "CMD,KEY<value;" lines the screens build and parse, and the RSA ticket CryptoUtil decrypts. It keeps
 * its state in memory: a root category per forum language, categories and subjects, comments (text,
 * image with thumbnail, recipe), quotes, votes, moderation and bans, users known by their device key
 * with a public id, a nickname and a moderation level, and the tickets it issued.
 *
 * Standalone: java -cp target/classes forumserver.ForumServer [port] [public id of the moderator]
 */
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

public class ForumServer {
    public static final String[] LANGUAGES = {"ru", "uk", "be", "en", "fr", "es"};
    public static final String[] ROOT_TITLES = {"Форум", "Форум", "Форум", "Forum", "Forum", "Foro"};
    public static final int PENDING = 0, APPROVED = 1, REJECTED = 2;
    public static final int BAN_LEVEL = 10;

    public static class User {
        public long id;
        public String publicId;
        public String nickname = "";
        public int moderateLevel;
        public int banLevel;
        public String modulus, exponent;
        public String displayName() { return nickname.length() > 0 ? nickname : "*" + publicId + "*"; }
    }

    public static class Topic {
        public long id, parentId, authorId, firstMessageId;
        public String lang, title;
        public boolean isSubject;
        public int state;
        public Set<Long> judgedBy = new HashSet<Long>();
    }

    public static class Message {
        public long id, topicId, authorId, quoteId, updateId;
        public int type, quoteType, state;
        public String text = "", date;
        public byte[] thumb = new byte[0], image = new byte[0];
        public Map<Long, Integer> votes = new HashMap<Long, Integer>();
        public int likes, dislikes;
    }

    public final Map<Long, User> users = new LinkedHashMap<Long, User>();
    public final Map<String, User> tickets = new HashMap<String, User>();
    public final Map<Long, Topic> topics = new LinkedHashMap<Long, Topic>();
    public final Map<Long, Message> messages = new LinkedHashMap<Long, Message>();
    public final Map<String, Topic> roots = new HashMap<String, Topic>();
    public final Set<String> moderatorIds = new HashSet<String>();
    public int minVersion = 229;
    public long lastId = 0, lastUpdateId = 0;
    public HttpServer http;
    private final SecureRandom random = new SecureRandom();

    public ForumServer() {
        for (int i = 0; i < LANGUAGES.length; i++) {
            Topic root = new Topic();
            root.id = ++lastId;
            root.lang = LANGUAGES[i];
            root.title = ROOT_TITLES[i];
            root.state = APPROVED;
            topics.put(root.id, root);
            roots.put(root.lang, root);
        }
    }

    /** The user whose device key has this public id gets moderation level 2 (ban included). */
    public void addModerator(String publicId) {
        moderatorIds.add(publicId);
        for (User u : users.values()) if (u.publicId.equals(publicId)) u.moderateLevel = 2;
    }

    public static void main(String[] args) throws Exception {
        ForumServer server = new ForumServer();
        if (args.length > 1) server.addModerator(args[1]);
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Forum stand-in at " + server.url() + " (run the app with -Dsoaphandmade.server=" + server.url() + ")");
    }

    /** Listens on 127.0.0.1 (port 0 takes a free one); every path answers. */
    public ForumServer start(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) {
        try {
            int status = 200;
            String reply = "";
            if (!ex.getRequestMethod().equals("POST")) {
                status = 405;
            } else {
                String request = unpack(ex.getRequestHeaders().getFirst("Content-Type"), readAll(ex.getRequestBody()));
                if (request == null) status = 400;
                else reply = answer(request);
            }
            byte[] body = reply.getBytes(StandardCharsets.US_ASCII);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** The one form part "data" holds the message as Base64 text (with line breaks). */
    static String unpack(String contentType, byte[] body) {
        if (contentType == null || !contentType.startsWith("multipart/form-data") || !contentType.contains("boundary=")) return null;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n");
        int end = text.indexOf("--" + boundary + "--");
        if (!text.startsWith("--" + boundary) || start < 0 || end < start) return null;
        try {
            return new String(Base64.getMimeDecoder().decode(text.substring(start + 4, end).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------
    // One request: its commands run left to right, each adding its reply commands in that order.
    public synchronized String answer(String request) {
        StringBuilder out = new StringBuilder();
        User user = null;
        for (String line : request.split(";")) {
            Map<String, String> p = parse(line);
            String cmd = value(p, "");
            if (cmd.length() == 0) continue;
            if (cmd.equals("SESSION")) {
                out.append("SESSION,ID<#").append(value(p, "ID")).append(';');
            } else if (cmd.equals("GETTICKET")) {
                getTicket(p, out);
            } else if (cmd.equals("USETICKET") || (cmd.equals("REGNICK") && user == null && p.containsKey("TICKET"))) {
                user = tickets.get(value(p, "TICKET"));
                if (user == null) {
                    out.append("REJECT;");
                    break;
                }
                if (user.banLevel > 0) {
                    out.append("BANNED,LEVEL<#").append(user.banLevel).append(';');
                    break;
                }
                if (cmd.equals("REGNICK")) registerNick(user, p, out);
            } else if (user == null) {
                error(out, "no ticket");
            } else if (cmd.equals("CLEARLIST")) {
                out.append("CLEARLIST;");
            } else {
                command(user, cmd, p, out);
            }
        }
        return out.toString();
    }

    private void command(User user, String cmd, Map<String, String> p, StringBuilder out) {
        if (cmd.equals("REGNICK")) registerNick(user, p, out);
        else if (cmd.equals("FORUM")) forum(user, p, out);
        else if (cmd.equals("ADDTOPIC")) addTopic(user, number(p, "PARENTID"), value(p, "LANG"), value(p, "TITLE"), false, null, out);
        else if (cmd.equals("ADDSUBJECT")) addTopic(user, number(p, "TOPICID"), value(p, "LANG"), value(p, "TITLE"), true, value(p, "CONTENT"), out);
        else if (cmd.equals("GETSUBJECT")) getSubject(user, p, out);
        else if (cmd.equals("EDITSUBJECT")) editSubject(user, p, out);
        else if (cmd.equals("MODERATE_TOPIC")) moderateTopic(user, p, out);
        else if (cmd.equals("GETCOMMENTS")) getComments(user, p, out);
        else if (cmd.equals("ADDCOMMENT")) addMessage(user, p, 0, value(p, "COMMENT"), null, null, out);
        else if (cmd.equals("ADDIMAGE")) addMessage(user, p, 1, "", bytes(p, "THUMB"), bytes(p, "CONTENT"), out);
        else if (cmd.equals("ADDRECIPE")) addMessage(user, p, 5, value(p, "CONTENT"), null, null, out);
        else if (cmd.equals("EDITCOMMENT")) editMessage(user, p, out);
        else if (cmd.equals("EDITIMAGE")) editMessage(user, p, out);
        else if (cmd.equals("GETTHUMB")) getImage(user, p, true, out);
        else if (cmd.equals("GETIMAGE")) getImage(user, p, false, out);
        else if (cmd.equals("VOTEUP")) vote(user, p, 1, out);
        else if (cmd.equals("VOTEDOWN")) vote(user, p, -1, out);
        else if (cmd.equals("GETSTREAM")) getStream(user, p, out);
        else if (cmd.equals("MODERATE_COMMENT")) moderateComment(user, p, out);
        else if (cmd.equals("BANBYCOMMENT")) ban(user, p, out);
        else error(out, "unknown command " + cmd);
    }

    // ------------------------------------------------------------------
    // Login: the device key names the user; the ticket goes back encrypted to that key.
    private void getTicket(Map<String, String> p, StringBuilder out) {
        String modulus = value(p, "MODULUS").toLowerCase(), exponent = value(p, "PUBLICEXP").toLowerCase();
        if (number(p, "VERSION") < minVersion) {
            out.append("OLDVERSION;");
            return;
        }
        if (modulus.length() == 0 || exponent.length() == 0) {
            error(out, "no key");
            return;
        }
        User user = null;
        for (User u : users.values()) if (u.modulus.equals(modulus) && u.exponent.equals(exponent)) user = u;
        if (user == null) {
            user = new User();
            user.id = ++lastId;
            user.modulus = modulus;
            user.exponent = exponent;
            user.publicId = publicId(modulus);
            user.moderateLevel = moderatorIds.contains(user.publicId) ? 2 : 0;
            users.put(user.id, user);
        }
        if (user.banLevel > 0) {
            out.append("BANNED,LEVEL<#").append(user.banLevel).append(';');
            return;
        }
        String ticket = String.format("%032x", new BigInteger(128, random));
        String sealed;
        try {
            sealed = encrypt(ticket.getBytes(StandardCharsets.UTF_8), modulus, exponent);
        } catch (Exception e) {
            error(out, "bad key");
            return;
        }
        tickets.put(ticket, user);
        out.append("SETTICKET,TICKET<#").append(sealed).append(",MODERATELEVEL<#").append(user.moderateLevel)
                .append(",PUBLICID<#").append(user.publicId).append(",MYID<#").append(user.id)
                .append(",NICKNAME<").append(b64(user.nickname)).append(';');
    }

    /** RSA/ECB/OAEP with SHA-1 in 32-byte pieces, each one key-sized block, as CryptoUtil.encryptRsa does. */
    static String encrypt(byte[] data, String modulusHex, String exponentHex) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(modulusHex, 16), new BigInteger(exponentHex, 16))));
        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i += 32) {
            int n = Math.min(32, data.length - i);
            sealed.write(cipher.doFinal(data, i, n));
        }
        return Base64.getEncoder().encodeToString(sealed.toByteArray());
    }

    public static String publicId(String modulus) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(modulus.getBytes(StandardCharsets.US_ASCII));
            return String.format("%02X%02X%02X%02X", d[0], d[1], d[2], d[3]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void registerNick(User user, Map<String, String> p, StringBuilder out) {
        String nick = value(p, "NICK").trim();
        boolean own = nick.equals("*" + user.publicId + "*");
        boolean taken = nick.length() < 2 || (nick.startsWith("*") && nick.endsWith("*") && !own);
        for (User u : users.values()) if (u != user && u.displayName().equalsIgnoreCase(nick)) taken = true;
        if (taken) {
            out.append("REGISTRED_ERROR;");
            return;
        }
        user.nickname = own ? "" : nick;
        out.append("REGISTRED_OK;");
    }

    // ------------------------------------------------------------------
    // The tree. The client calls each language's root 0.
    private Topic topic(long wireId, String lang) {
        return wireId == 0 ? roots.get(lang) : topics.get(wireId);
    }

    private long wire(Topic t) { return roots.get(t.lang) == t ? 0 : t.id; }

    private boolean visible(User user, int state, long authorId) {
        return state == APPROVED || (state == PENDING && (user.moderateLevel > 0 || user.id == authorId));
    }

    private boolean visible(User user, Topic t) {
        for (Topic x = t; x != null; x = x.parentId == 0 ? null : topics.get(x.parentId))
            if (!visible(user, x.state, x.authorId)) return false;
        return true;
    }

    private boolean canWrite(User user, Topic t) {
        return t.state == APPROVED || user.moderateLevel > 0 || user.id == t.authorId;
    }

    private void forum(User user, Map<String, String> p, StringBuilder out) {
        Topic t = topic(number(p, "TOPICID"), value(p, "LANG"));
        if (t == null || t.isSubject || !visible(user, t)) {
            error(out, "no such category");
            return;
        }
        boolean write = canWrite(user, t);
        out.append("CURRENT_TOPIC,ID<#").append(wire(t)).append(",PARENTID<#").append(t.parentId == 0 ? 0 : wire(topics.get(t.parentId)))
                .append(",MODERATING<#").append(t.state == PENDING ? 1 : 0).append(",MODERATED<#").append(t.judgedBy.contains(user.id) ? 1 : 0)
                .append(",CANADDASUBJECT<#").append(write ? 1 : 0).append(",CANADDATOPIC<#").append(write ? 1 : 0).append(';');
        List<Topic> path = new ArrayList<Topic>();
        for (Topic x = t; x != null; x = x.parentId == 0 ? null : topics.get(x.parentId)) path.add(0, x);
        for (Topic x : path) out.append("PATH,ID<#").append(wire(x)).append(",TITLE<").append(b64(x.title)).append(';');
        for (Topic c : topics.values()) {
            if (c.parentId != t.id || !visible(user, c.state, c.authorId)) continue;
            out.append("TOPIC,ID<#").append(c.id).append(",PARENTID<#").append(wire(t)).append(",M<#").append(c.state == PENDING ? 1 : 0)
                    .append(",ISSUBJECT<#").append(c.isSubject ? 1 : 0).append(",T<").append(b64(c.title))
                    .append(",A<").append(b64(users.get(c.authorId).displayName())).append(",AID<#").append(c.authorId)
                    .append(",CAC<#").append(canWrite(user, c) ? 1 : 0).append(';');
        }
    }

    private void addTopic(User user, long parentWireId, String lang, String title, boolean isSubject, String content, StringBuilder out) {
        Topic parent = topic(parentWireId, lang);
        if (parent == null || parent.isSubject || !visible(user, parent) || !canWrite(user, parent)) {
            error(out, "no such category");
            return;
        }
        if (title.trim().length() == 0 || (isSubject && content.trim().length() == 0)) {
            error(out, "empty text");
            return;
        }
        Topic t = new Topic();
        t.id = ++lastId;
        t.parentId = parent.id;
        t.lang = parent.lang;
        t.title = title.trim();
        t.authorId = user.id;
        t.isSubject = isSubject;
        t.state = user.moderateLevel > 0 ? APPROVED : PENDING;
        topics.put(t.id, t);
        if (isSubject) t.firstMessageId = newMessage(user, t, 0, content).id;
        out.append("ADDED;");
    }

    private Topic subject(User user, long id, StringBuilder out) {
        Topic t = topics.get(id);
        if (t == null || !t.isSubject || !visible(user, t)) {
            error(out, "no such subject");
            return null;
        }
        return t;
    }

    private void getSubject(User user, Map<String, String> p, StringBuilder out) {
        Topic t = subject(user, number(p, "TOPICID"), out);
        if (t == null) return;
        Message first = messages.get(t.firstMessageId);
        out.append("SETTOPIC,TITLE<").append(b64(t.title)).append(",COMMENT<").append(b64(first.text))
                .append(",MSGID<#").append(first.id).append(",M<#").append(t.state == PENDING ? 1 : 0).append(';');
    }

    private void editSubject(User user, Map<String, String> p, StringBuilder out) {
        Topic t = subject(user, number(p, "TOPICID"), out);
        if (t == null) return;
        Message first = messages.get(number(p, "MSGID"));
        if (t.authorId != user.id || first == null || first.id != t.firstMessageId
                || value(p, "TITLE").trim().length() == 0 || value(p, "CONTENT").trim().length() == 0) {
            error(out, "cannot edit");
            return;
        }
        t.title = value(p, "TITLE").trim();
        first.text = value(p, "CONTENT");
        first.updateId = ++lastUpdateId;
        out.append("ADDED;");
    }

    private void moderateTopic(User user, Map<String, String> p, StringBuilder out) {
        Topic t = topics.get(number(p, "ID"));
        if (user.moderateLevel == 0 || t == null || roots.get(t.lang) == t) {
            error(out, "cannot moderate");
            return;
        }
        t.state = number(p, "RESULT") == 1 ? APPROVED : REJECTED;
        t.judgedBy.add(user.id);
        if (t.isSubject) {
            Message first = messages.get(t.firstMessageId);
            if (first.state == PENDING) first.state = t.state;
            first.updateId = ++lastUpdateId;
        }
        out.append("MODERATED;");
    }

    // ------------------------------------------------------------------
    // Comments
    private Message newMessage(User user, Topic subject, int type, String text) {
        Message m = new Message();
        m.id = ++lastId;
        m.topicId = subject.id;
        m.authorId = user.id;
        m.type = type;
        m.text = text;
        m.date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        m.state = user.moderateLevel > 0 ? APPROVED : PENDING;
        m.updateId = ++lastUpdateId;
        messages.put(m.id, m);
        return m;
    }

    private Message message(User user, long id) {
        Message m = messages.get(id);
        return m == null || !visible(user, m.state, m.authorId) || !visible(user, topics.get(m.topicId)) ? null : m;
    }

    private void addMessage(User user, Map<String, String> p, int type, String text, byte[] thumb, byte[] image, StringBuilder out) {
        Topic t = subject(user, number(p, "TOPICID"), out);
        if (t == null) return;
        boolean empty = type == 1 ? thumb.length == 0 || image.length == 0 : text.trim().length() == 0;
        if (!canWrite(user, t) || empty || (type == 5 && !(text.startsWith("RECIPE,") && text.contains("END;")))) {
            error(out, "cannot add");
            return;
        }
        Message quoted = message(user, number(p, "QUOTEID"));
        Message m = newMessage(user, t, type, text);
        if (type == 1) {
            m.thumb = thumb;
            m.image = image;
        }
        if (quoted != null) {
            m.quoteId = quoted.id;
            m.quoteType = quoted.type;
        }
        out.append("ADDED;");
    }

    private void editMessage(User user, Map<String, String> p, StringBuilder out) {
        Message m = message(user, number(p, "ID"));
        boolean image = p.containsKey("THUMB");
        byte[] thumb = bytes(p, "THUMB"), full = bytes(p, "CONTENT");
        if (m == null || m.authorId != user.id || m.likes + m.dislikes > 0 || m.type != (image ? 1 : 0)
                || (image ? thumb.length == 0 || full.length == 0 : value(p, "COMMENT").trim().length() == 0)) {
            error(out, "cannot edit");
            return;
        }
        if (image) {
            m.thumb = thumb;
            m.image = full;
        } else {
            m.text = value(p, "COMMENT");
        }
        m.updateId = ++lastUpdateId;
        out.append("ADDED;");
    }

    private void comment(User user, Message m, boolean stream, StringBuilder out) {
        User author = users.get(m.authorId);
        Message quoted = m.quoteId == 0 ? null : messages.get(m.quoteId);
        Topic t = topics.get(m.topicId);
        boolean own = m.authorId == user.id;
        out.append("SETCOMMENT,MSGID<#").append(m.id).append(",COMMENT<").append(m.type == 1 ? "" : b64(m.text))
                .append(",AUTHOR<").append(b64(author.nickname)).append(",AUTHORPUBLICID<#").append(author.publicId)
                .append(",AUTHORID<#").append(author.id).append(",DATECR<#").append(m.date).append(",MTYPE<#").append(m.type)
                .append(",M<#").append(m.state == PENDING ? 1 : 0).append(",IV<#").append(own || m.votes.containsKey(user.id) ? 1 : 0)
                .append(",AC<#").append(author.moderateLevel).append(",CE<#").append(own && m.likes + m.dislikes == 0 ? 1 : 0)
                .append(",QID<#").append(m.quoteId).append(",QMT<#").append(m.quoteType)
                .append(",QD<").append(quoted == null || quoted.type == 1 || !visible(user, quoted.state, quoted.authorId) ? "" : b64(quoted.text))
                .append(",LIKES<#").append(m.likes).append(",DISLIKES<#").append(m.dislikes);
        if (stream) {
            out.append(",UPDATEID<#").append(m.updateId).append(",TOPICID<#").append(t.id).append(",TITLE<").append(b64(t.title))
                    .append(",CAC<#").append(canWrite(user, t) ? 1 : 0);
        }
        out.append(';');
    }

    private void getComments(User user, Map<String, String> p, StringBuilder out) {
        Topic t = subject(user, number(p, "TOPICID"), out);
        if (t == null) return;
        for (Message m : messages.values())
            if (m.topicId == t.id && visible(user, m.state, m.authorId)) comment(user, m, false, out);
    }

    /** Messages newer than FROMID in the language's visible subjects (all languages when LANG is empty), oldest first. */
    private void getStream(User user, Map<String, String> p, StringBuilder out) {
        long from = number(p, "FROMID");
        String lang = value(p, "LANG");
        List<Message> found = new ArrayList<Message>();
        for (Message m : messages.values()) {
            Topic t = topics.get(m.topicId);
            if (m.updateId > from && (lang.length() == 0 || t.lang.equals(lang)) && visible(user, m.state, m.authorId) && visible(user, t)) {
                int i = found.size();
                while (i > 0 && found.get(i - 1).updateId > m.updateId) i--;
                found.add(i, m);
            }
        }
        if (found.size() > 100) found = found.subList(found.size() - 100, found.size());
        if (found.isEmpty()) out.append("EMPTY;");
        for (Message m : found) comment(user, m, true, out);
    }

    private void getImage(User user, Map<String, String> p, boolean thumb, StringBuilder out) {
        Message m = message(user, number(p, "ID"));
        byte[] data = m == null ? new byte[0] : thumb ? m.thumb : m.image;
        out.append(thumb ? "SETTHUMB" : "SETIMAGE").append(",ID<#").append(number(p, "ID"));
        if (value(p, "TYPE").equals("QUOTE")) out.append(",TYPE<#QUOTE,MID<#").append(number(p, "MID"));
        out.append(",COMMENT<#").append(Base64.getEncoder().encodeToString(data)).append(';');
    }

    private void vote(User user, Map<String, String> p, int vote, StringBuilder out) {
        Message m = message(user, number(p, "ID"));
        if (m == null || m.authorId == user.id || m.votes.containsKey(user.id)) {
            error(out, "cannot vote");
            return;
        }
        m.votes.put(user.id, vote);
        if (vote > 0) m.likes++;
        else m.dislikes++;
        m.updateId = ++lastUpdateId;
    }

    private void moderateComment(User user, Map<String, String> p, StringBuilder out) {
        Message m = message(user, number(p, "ID"));
        if (user.moderateLevel == 0 || m == null) {
            error(out, "cannot moderate");
            return;
        }
        m.state = number(p, "RESULT") == 1 ? APPROVED : REJECTED;
        m.updateId = ++lastUpdateId;
        out.append("MODERATED;");
    }

    private void ban(User user, Map<String, String> p, StringBuilder out) {
        Message m = message(user, number(p, "ID"));
        User author = m == null ? null : users.get(m.authorId);
        if (user.moderateLevel < 2 || author == null || author.moderateLevel >= user.moderateLevel) {
            error(out, "cannot ban");
            return;
        }
        author.banLevel = BAN_LEVEL;
        out.append("BANNED_OK;");
    }

    // ------------------------------------------------------------------
    // The line grammar: "CMD,KEY<#plain,KEY<base64"; the name is the first item without '<'. Values
    // are kept as sent and read as text or as binary by value and bytes.
    static Map<String, String> parse(String line) {
        Map<String, String> p = new HashMap<String, String>();
        for (String item : line.split(",")) {
            int lt = item.indexOf('<');
            String key = lt < 0 ? "" : item.substring(0, lt).trim();
            if (!p.containsKey(key)) p.put(key, lt < 0 ? "#" + item.trim() : item.substring(lt + 1));
        }
        return p;
    }

    static String value(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null) return "";
        if (v.startsWith("#")) return v.substring(1);
        return new String(bytes(p, key), StandardCharsets.UTF_8);
    }

    static long number(Map<String, String> p, String key) {
        try {
            return Long.parseLong(value(p, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A Base64 value as the bytes it holds (an image); a plain or bad value holds none. */
    static byte[] bytes(Map<String, String> p, String key) {
        String v = p.get(key);
        try {
            return v == null || v.startsWith("#") ? new byte[0] : Base64.getDecoder().decode(v.trim());
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static void error(StringBuilder out, String text) {
        out.append("ERR,TEXT<").append(b64(text)).append(';');
    }
}
