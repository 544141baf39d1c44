/*
 * Stand-in for the shop's data server (the exchange ExchangeService polls), which cannot be
 * reached from here. It speaks the protocol as the app builds and parses it: the request's
 * HEADER is RSA-decrypted with this server's own private key, the
 * client is logged in by echoing its ticket inside a block encrypted to the key it sent in OLA,
 * and DATA is answered from the server's state: countries, sellers and prices of a small
 * marketplace, the orders clients uploaded with the statuses sellers set, prices sent for
 * moderation and client logs. Every change gets an update id that only grows, so a client asking
 * for updates MORETHAN its last id gets just what is new. It never opens a paid feature.
 *
 * Standalone: java stubs/dataserver/DataServer.java [port, 8091 if not given]
 * It prints the two JVM settings that point the app at it (soaphandmade.server and
 * soaphandmade.server.key). A seller moves an order on with
 *   curl 'http://127.0.0.1:PORT/seller?client=1&order=1&status=7&deliverysumma=300'
 * (status 3 or 7 after 2, 9 after 8 or 12, 4 after 9 with &tracknumber=..., 10 after 5 or 11);
 * GET /state shows what the server holds.
 */
package dataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

public class DataServer {

    public static final String EXCHANGE_PATH = "/server/6/exchsafe.php";

    public static class Country {
        public long id, updateId;
        public String name, alpha2, alpha3;
    }

    public static class Seller {
        public long id, countryId, trustLevel, insurance, updateId;
        public String inn, name, officialName, postcode, city, addr, phone, site, deliveryTypes, deliveryText, paymentText;
    }

    public static class Price {
        public long id, sellerId, subsType, subsId, unit, updateId;
        public String name, desc, packing;
        public double price;
    }

    public static class Order {
        public long id, status, sellerId, countryId;
        public double summa, paid;
        public String date, token, content;
    }

    /** One change of an order's status (and the attributes pushed with it), in update-id order. */
    public static class OrderUpdate {
        public long updateId, clientId, orderId, status;
        public List<String[]> attrs = new ArrayList<>();
    }

    public static class Client {
        public long id;
        public String modulus, exponent, info = "";
        public Map<Long, Order> orders = new LinkedHashMap<>();
        public Map<Long, String> moderation = new LinkedHashMap<>();
        public Map<Long, String[]> logs = new LinkedHashMap<>();
    }

    public final List<Country> countries = new ArrayList<>();
    public final List<Seller> sellers = new ArrayList<>();
    public final List<Price> prices = new ArrayList<>();
    public final List<OrderUpdate> orderUpdates = new ArrayList<>();
    public final Map<String, Client> clients = new LinkedHashMap<>();
    public final Map<String, String> sessions = new LinkedHashMap<>();
    public boolean enableGooglePay = true;
    public long lastUpdateId = 0;
    public volatile int requests = 0;

    private final KeyPair keyPair;
    private HttpServer http;

    public DataServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keyPair = generator.generateKeyPair();
        seed();
    }

    // ------------------------------------------------------------------
    // The marketplace a fresh server holds: five countries, two sellers, six prices.
    private void seed() {
        addCountry(643, "Россия", "RU", "RUS");
        addCountry(112, "Беларусь", "BY", "BLR");
        addCountry(398, "Казахстан", "KZ", "KAZ");
        addCountry(804, "Украина", "UA", "UKR");
        addCountry(860, "Узбекистан", "UZ", "UZB");
        String types = deliveryType(1, 643, 1, "Самовывоз со склада") + deliveryType(2, 643, 2, "Почта России")
                + deliveryType(3, 112, 2, "Почта Беларуси");
        addSeller(1, 643, "7701234567", "Мыловар", "ООО \"Мыловар\"", "101000", "Москва", "ул. Мясницкая, 1",
                "+7 495 000-00-01", types, "Отправка в течение 3 дней", "Оплата картой", 10, 3);
        addSeller(2, 643, "7812345678", "Масляный сад", "ИП Петрова А.А.", "190000", "Санкт-Петербург", "Невский пр., 2",
                "+7 812 000-00-02", deliveryType(4, 643, 2, "Курьер СДЭК"), "Курьер по всей России", "Оплата при получении", 0, 0);
        addPrice(1, 1, 3, 166, "Масло оливковое", "Extra virgin, Испания", "1,5", 350.0);
        addPrice(1, 1, 16, 166, "Масло кокосовое", "Рафинированное", "1,5,10", 420.0);
        addPrice(1, 2, 10, 166, "Натр едкий", "Гранулы, 99 %", "1", 250.0);
        addPrice(2, 1, 3, 166, "Масло оливковое", "Pomace", "0.5,1", 330.0);
        addPrice(2, 1, 87, 166, "Масло ши", "Нерафинированное", "0.5,1", 900.0);
        addPrice(2, 3, 1, 112, "Глицерин", "Пищевой", "1", 280.0);
    }

    public synchronized void addCountry(long id, String name, String alpha2, String alpha3) {
        Country c = new Country();
        c.id = id; c.name = name; c.alpha2 = alpha2; c.alpha3 = alpha3; c.updateId = ++lastUpdateId;
        countries.add(c);
    }

    public static String deliveryType(long id, long countryFrom, long type, String text) {
        return "DELIVERYTYPE,ID<#" + id + ",COUNTRYFROM<#" + countryFrom + ",TYPE<#" + type + ",TEXT<" + b64(text) + ";";
    }

    public synchronized void addSeller(long id, long countryId, String inn, String name, String officialName, String postcode,
            String city, String addr, String phone, String deliveryTypes, String deliveryText, String paymentText,
            long trustLevel, long insurance) {
        Seller s = new Seller();
        s.id = id; s.countryId = countryId; s.inn = inn; s.name = name; s.officialName = officialName; s.postcode = postcode;
        s.city = city; s.addr = addr; s.phone = phone; s.site = ""; s.deliveryTypes = deliveryTypes;
        s.deliveryText = deliveryText; s.paymentText = paymentText; s.trustLevel = trustLevel; s.insurance = insurance;
        s.updateId = ++lastUpdateId;
        sellers.add(s);
    }

    public synchronized void addPrice(long sellerId, long subsType, long subsId, long unit, String name, String desc,
            String packing, double price) {
        Price p = new Price();
        p.id = prices.size() + 1; p.sellerId = sellerId; p.subsType = subsType; p.subsId = subsId; p.unit = unit;
        p.name = name; p.desc = desc; p.packing = packing; p.price = price; p.updateId = ++lastUpdateId;
        prices.add(p);
    }

    // ------------------------------------------------------------------
    // A seller moves an order on: 2 -> 3 or 7, 8 or 12 -> 9, 9 -> 4, 5 or 11 -> 10. The attribute
    // (deliverysumma, tracknumber or deliveryinfo) goes to the client with the new status.
    public synchronized boolean moveOrder(long clientId, long orderId, long status, String attrName, String attrValue) {
        Order order = findOrder(clientId, orderId);
        if (order == null) return false;
        long from = order.status & 127;
        boolean allowed = (from == 2 && (status == 3 || status == 7)) || ((from == 8 || from == 12) && status == 9)
                || (from == 9 && status == 4) || ((from == 5 || from == 11) && status == 10);
        if (!allowed) return false;
        order.status = status | 128;
        OrderUpdate update = recordUpdate(clientId, orderId, order.status);
        if (attrName != null && attrValue != null && attrValue.length() > 0)
            update.attrs.add(new String[] { attrName, attrName.equals("deliverysumma") ? "DOUBLE" : "STRING", attrValue });
        return true;
    }

    public synchronized Order findOrder(long clientId, long orderId) {
        for (Client c : clients.values()) if (c.id == clientId) return c.orders.get(orderId);
        return null;
    }

    private OrderUpdate recordUpdate(long clientId, long orderId, long status) {
        OrderUpdate u = new OrderUpdate();
        u.updateId = ++lastUpdateId; u.clientId = clientId; u.orderId = orderId; u.status = status;
        orderUpdates.add(u);
        return u;
    }

    // ------------------------------------------------------------------
    public String publicKey() {
        RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
        return "PUBLICKEY,SIZE<#128,MODULUS<#" + key.getModulus().toString(16) + ",PUBLICEXP<#"
                + pad(key.getPublicExponent().toString(16), 6);
    }

    /** Listens on 127.0.0.1 (port 0 takes a free one). */
    public synchronized DataServer start(int port) throws Exception {
        mount(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        http.start();
        return this;
    }

    /** Adds this server's paths to an HTTP server, e.g. one that already serves the forum on the same host. */
    public synchronized void mount(HttpServer server) {
        http = server;
        http.createContext(EXCHANGE_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String reply;
                try {
                    reply = exchange(readRequest(readAll(exchange.getRequestBody())));
                } catch (Exception e) {
                    reply = "MSG,TEXT<" + b64("Bad request: " + e) + ";";
                }
                send(exchange, 200, "text/plain; charset=utf-8", reply);
            }
        });
        http.createContext("/seller", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
                String attr = params.containsKey("deliverysumma") ? "deliverysumma" : params.containsKey("tracknumber") ? "tracknumber"
                        : params.containsKey("deliveryinfo") ? "deliveryinfo" : null;
                boolean moved;
                try {
                    moved = moveOrder(Long.parseLong(params.get("client")), Long.parseLong(params.get("order")),
                            Long.parseLong(params.get("status")), attr, attr == null ? null : params.get(attr));
                } catch (Exception e) {
                    moved = false;
                }
                send(exchange, moved ? 200 : 409, "text/plain; charset=utf-8", moved ? "moved\n" : "not allowed\n");
            }
        });
        http.createContext("/state", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                send(exchange, 200, "text/plain; charset=utf-8", state());
            }
        });
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized String state() {
        StringBuilder sb = new StringBuilder();
        for (Client c : clients.values()) {
            sb.append("client ").append(c.id).append(": ").append(c.info).append('\n');
            for (Order o : c.orders.values())
                sb.append("  order ").append(o.id).append(" status ").append(o.status & 127).append(" seller ").append(o.sellerId)
                        .append(" summa ").append(o.summa).append(" paid ").append(o.paid).append('\n');
            for (Map.Entry<Long, String> m : c.moderation.entrySet())
                sb.append("  price for moderation ").append(m.getKey()).append(": ").append(m.getValue()).append('\n');
            for (Map.Entry<Long, String[]> l : c.logs.entrySet())
                sb.append("  log ").append(l.getKey()).append(' ').append(l.getValue()[0]).append(": ").append(l.getValue()[1]).append('\n');
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------
    // One exchange: the request text (already unwrapped from its multipart frame) in, the reply out.
    public synchronized String exchange(String request) throws Exception {
        requests++;
        String headerText = null, olaLine = null, data = "";
        for (String line : request.split(";")) {
            Map<String, String> fields = parse(line);
            String command = fields.get("");
            if ("HEADER".equals(command)) headerText = decrypt(line.substring(line.indexOf('<') + 1));
            else if ("OLA".equals(command)) olaLine = line;
            else if ("DATA".equals(command)) data = fields.containsKey("CONTENT") ? fields.get("CONTENT") : "";
        }
        if (headerText == null || olaLine == null) return refuse("No HEADER or OLA");

        Map<String, String> init = null;
        List<Map<String, String>> logs = new ArrayList<>();
        for (String line : headerText.split(";")) {
            Map<String, String> fields = parse(line);
            if ("INIT".equals(fields.get(""))) init = fields;
            else if ("LOG".equals(fields.get(""))) logs.add(fields);
        }
        if (init == null) return refuse("No INIT");
        if (!md5(olaLine + ";").equals(init.get("OLAMD5"))) return refuse("OLA does not match the header");
        if (!String.valueOf(data.length()).equals(init.get("DATALEN")) || !md5(data).equals(init.get("DATAMD5")))
            return refuse("DATA does not match its length or digest");

        Map<String, String> ola = parse(olaLine);
        String clientTicket = value(init, "CLIENTTICKET");
        if (clientTicket.length() == 0) return refuse("No client ticket");
        Client client = clients.get(ola.get("MODULUS"));
        if (client == null) {
            client = new Client();
            client.id = clients.size() + 1;
            client.modulus = ola.get("MODULUS");
            client.exponent = ola.get("PUBLICEXP");
            clients.put(client.modulus, client);
        }
        client.info = value(init, "INFO");

        StringBuilder secret = new StringBuilder();
        String serverTicket = value(init, "SERVERTICKET");
        if (!clientTicket.equals(sessions.get(serverTicket))) {
            serverTicket = token();
            sessions.put(serverTicket, clientTicket);
            secret.append("TICKETWRONG,CLIENTTICKET<#").append(clientTicket).append(",SERVERTICKET<#").append(serverTicket).append(';');
        }
        secret.append("OLA!,CLIENTTICKET<#").append(clientTicket).append(",YOU<#").append(client.id).append(';');

        StringBuilder dataReply = new StringBuilder();
        dataReply.append("ENABLEGOOGLEPAY,VALUE<#").append(enableGooglePay ? 1 : 0).append(';');
        long lastLog = 0;
        for (Map<String, String> log : logs) {
            long id = Long.parseLong(value(log, "ID"));
            client.logs.put(id, new String[] { value(log, "TAG"), value(log, "INFO"), value(log, "DATE") });
            lastLog = Math.max(lastLog, id);
        }
        for (String line : data.split(";")) {
            Map<String, String> fields = parse(line);
            String command = value(fields, "");
            if (command.equals("UPLOADORDER")) {
                Order order = new Order();
                order.id = Long.parseLong(value(fields, "ID")); order.date = value(fields, "DATE"); order.summa = Double.parseDouble(value(fields, "SUMMA"));
                order.paid = Double.parseDouble(value(fields, "PAID")); order.status = Long.parseLong(value(fields, "STATUS"));
                order.sellerId = Long.parseLong(value(fields, "SELLERID")); order.token = value(fields, "TOKEN");
                order.countryId = Long.parseLong(value(fields, "COUNTRYID")); order.content = value(fields, "CONTENT");
                client.orders.put(order.id, order);
                order.status = order.status | 128;
                recordUpdate(client.id, order.id, order.status);
            } else if (command.equals("TOMODERATEPRICE")) {
                client.moderation.put(Long.parseLong(value(fields, "ID")), value(fields, "CONTENT"));
            } else if (command.equals("GETUPDATES")) {
                updates(dataReply, client, value(fields, "DN"), Long.parseLong(value(fields, "MORETHAN")));
            } else if (command.equals("PING")) {
                dataReply.append("PING_OK;");
            }
        }
        if (lastLog > 0) dataReply.append("CLEARLOGS,BEFORE<#").append(lastLog).append(';');

        String dataOut = dataReply.toString();
        secret.append("HEADER,DATALEN<#").append(dataOut.length()).append(",DATAMD5<#").append(md5(dataOut)).append(';');
        return "ENCRYPTED,CONTENT<#" + encrypt(secret.toString(), client.modulus, client.exponent) + ";DATA,CONTENT<" + b64(dataOut) + ";";
    }

    private void updates(StringBuilder dataReply, Client client, String set, long moreThan) {
        if (set.equals("COUNTRIES")) {
            for (Country c : countries) if (c.updateId > moreThan)
                dataReply.append("COUNTRY,ID<#").append(c.id).append(",NAME<").append(b64(c.name)).append(",ALPHA2<#").append(c.alpha2)
                        .append(",ALPHA3<#").append(c.alpha3).append(",UPDATEID<#").append(c.updateId).append(';');
        } else if (set.equals("SELLERS")) {
            for (Seller s : sellers) if (s.updateId > moreThan)
                dataReply.append("SELLER,ID<#").append(s.id).append(",PUBLICKEY<,COUNTRYID<#").append(s.countryId).append(",INN<").append(b64(s.inn))
                        .append(",NAME<").append(b64(s.name)).append(",OFFICIALNAME<").append(b64(s.officialName))
                        .append(",POSTCODE<").append(b64(s.postcode)).append(",CITY<").append(b64(s.city)).append(",ADDR<").append(b64(s.addr))
                        .append(",PHONE<").append(b64(s.phone)).append(",SITE<").append(b64(s.site)).append(",STATUS<#1")
                        .append(",DELIVERYTYPES<").append(b64(s.deliveryTypes)).append(",DELIVERYTEXT<").append(b64(s.deliveryText))
                        .append(",PAYMENTTEXT<").append(b64(s.paymentText)).append(",TRUSTLEVEL<#").append(s.trustLevel)
                        .append(",INSURANCE<#").append(s.insurance).append(",SUMMADISCOUNT1<#0,SUMMADISCOUNT2<#0,DISCOUNT1<#0,DISCOUNT2<#0")
                        .append(",UPDATEID<#").append(s.updateId).append(';');
        } else if (set.equals("PRICES")) {
            for (Price p : prices) if (p.updateId > moreThan) {
                String object = "OBJECT,TYPE<#PRICE;ATTR,NAME<#SELLERID,VALUE<#" + p.sellerId + ";ATTR,NAME<#SUBSTYPE,VALUE<#" + p.subsType
                        + ";ATTR,NAME<#SUBSID,VALUE<#" + p.subsId + ";ATTR,NAME<#NAME,VALUE<" + b64(p.name)
                        + ";ATTR,NAME<#DESC,VALUE<" + b64(p.desc) + ";ATTR,NAME<#UNIT,VALUE<#" + p.unit
                        + ";ATTR,NAME<#PACKING,VALUE<" + b64(p.packing) + ";ATTR,NAME<#PRICE,VALUE<#" + p.price
                        + ";ATTR,NAME<#RECIPEID,VALUE<#0;END;";
                dataReply.append("SETOBJECT,DV<#0,ID<#").append(p.id).append(",CONTENT<").append(b64(object)).append(';');
            }
        } else if (set.equals("ORDERSSTATUS")) {
            for (OrderUpdate u : orderUpdates) if (u.clientId == client.id && u.updateId > moreThan) {
                for (String[] a : u.attrs)
                    dataReply.append("SETOBJATTR,OBJTYPE<#document.order,DV<#0,ID<#").append(u.orderId).append(",TYPE<#").append(a[1])
                            .append(",NAME<#").append(a[0]).append(",VALUE<").append(a[1].equals("STRING") ? b64(a[2]) : "#" + a[2]).append(';');
                dataReply.append("UPDATEORDERSTATUS,ID<#").append(u.orderId).append(",STATUS<#").append(u.status)
                        .append(",UPDATEID<#").append(u.updateId).append(';');
            }
        }
    }

    private static String refuse(String why) {
        return "MSG,TEXT<" + b64(why) + ";";
    }

    // ------------------------------------------------------------------
    // Request frame: multipart/form-data with one part "data" holding Base64 text.
    public static String readRequest(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n");
        int end = text.lastIndexOf("--^^^^***^^^^--");
        if (start < 0 || end < start) throw new IllegalArgumentException("not a data form");
        return new String(Base64.getMimeDecoder().decode(text.substring(start + 4, end)), StandardCharsets.UTF_8);
    }

    // "NAME,KEY<#plain,KEY<base64,KEY<" as the app writes it; the command name has the key "".
    public static Map<String, String> parse(String line) {
        Map<String, String> fields = new LinkedHashMap<>();
        boolean first = true;
        for (String item : line.split(",")) {
            String[] pair = item.split("<", -1);
            if (first && pair.length == 1) {
                fields.put("", pair[0].trim());
            } else if (pair.length == 2) {
                String v = pair[1];
                fields.put(pair[0], v.startsWith("#") ? v.substring(1)
                        : new String(Base64.getMimeDecoder().decode(v), StandardCharsets.UTF_8));
            }
            first = false;
        }
        return fields;
    }

    private static String value(Map<String, String> fields, String key) {
        String v = fields.get(key);
        return v == null ? "" : v;
    }

    private String decrypt(String cipherB64) throws Exception {
        byte[] all = Base64.getMimeDecoder().decode(cipherB64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrivateKey key = keyPair.getPrivate();
        for (int i = 0; i + 128 <= all.length; i += 128) {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            out.write(cipher.doFinal(all, i, 128));
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String encrypt(String text, String modulusHex, String exponentHex) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(modulusHex, 16), new BigInteger(exponentHex, 16)));
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < plain.length; i += 200) {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            out.write(cipher.doFinal(plain, i, Math.min(200, plain.length - i)));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    public static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String token() {
        return new BigInteger(128, new SecureRandom()).toString(36);
    }

    private static String pad(String s, int len) {
        while (s.length() < len) s = "0" + s;
        return s;
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static Map<String, String> query(String raw) throws java.io.IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    public static void main(String[] args) throws Exception {
        DataServer server = new DataServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("Data server stand-in at " + server.url());
        System.out.println("Start the app with:");
        System.out.println("  -Dsoaphandmade.server=" + server.url());
        System.out.println("  '-Dsoaphandmade.server.key=" + server.publicKey() + "'");
    }
}
