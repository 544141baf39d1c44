/*
 * Runs whole forum workflows end to end: a ForumServer is started for each test and its url() is
 * published in the soaphandmade.server system property, while the app's activities are built with
 * Robolectric and chained by hand. A screen's started-for-result intent is opened with next, which
 * records the request code, and once the child finishes, returnTo feeds its result back through
 * onActivityResult. await idles the main looper and polls until background requests report
 * finished. Users are switched by replacing PROP_THIS_KEY in the app's database, and send and the
 * server's fields set up and inspect server state directly.
 */
package com.zalronix.soaphandmade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** What a forum user does, each through the app's screens against the forum stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ForumJobsTest {
    /**
     * Recipe text in the calculator's format: olive oil (id 3) at 700 g, react 10 at 90 g and
     * react 1 at 230 g; tests store it locally or post it Base64-encoded with ADDRECIPE.
     */
    static final String RECIPE = "RECIPE,VER<#1;CALCTYPE,VALUE<#0;FAT,VALUE<#5;WATER,VALUE<#33;TOTALMASS,VALUE<#0;COMMENT,VALUE<#;"
            + "COMP,TYPE<#MAIN,ID<#3,QUANTITYFACT<#700,UNUSF<#0;COMP,TYPE<#REACT,ID<#10,QUANTITYFACT<#90;COMP,TYPE<#REACT,ID<#1,QUANTITYFACT<#230;END;";
    /**
     * A new server for each test, so topics, tickets and messages do not carry over between tests.
     */
    ForumServer server;
    /**
     * Every controller built by open, in order; stopServer destroys them, and a test that destroys
     * one itself removes it from here first.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * The request code each child screen was started with, filled by next and read by returnTo.
     */
    final Map<Activity, Integer> requestCodes = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        // FileProvider keeps each authority's roots in a static cache: forget the last test's data directory
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // start returns the server, whose url() is published in soaphandmade.server; stopServer
        // clears the property again.
        server = new ForumServer().start(0);
        System.setProperty("soaphandmade.server", server.url());
    }

    @After
    public void stopServer() {
        // Screens go through pause, stop and destroy before the property is cleared and the server
        // stops.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        System.clearProperty("soaphandmade.server");
        server.stop();
    }

    // ------------------------------------------------------------------
    static void await(Callable<Boolean> done) throws Exception {
        // Polls every 20 ms for up to 15 s; the looper is idled before each check, so results
        // posted to the main thread are applied first, and a timeout fails the test instead of
        // hanging it.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    ActivityController<?> controller(Activity a) {
        // Linear search of opened; null for an activity not opened through open.
        for (ActivityController<?> c : opened) if (c.get() == a) return c;
        return null;
    }

    <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume before it is recorded for
        // teardown.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** Opens the screen the activity started, as the system would. */
    <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivityForResult removes the intent from the parent's queue, so each
        // start can be followed only once; the peek variant used elsewhere leaves it in place.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), started);
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        T child = open(cls, started.intent);
        // Keyed by the child instance, so the same activity class opened twice keeps separate
        // codes.
        requestCodes.put(child, started.requestCode);
        return child;
    }

    /** Hands a finished screen's result to the screen that started it. */
    void returnTo(Activity parent, Activity child) throws Exception {
        // The child must already have called finish, so its result code and intent are final.
        assertTrue(child.getClass().getSimpleName() + " still open", child.isFinishing());
        answer(parent, requestCodes.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static void answer(Activity parent, int requestCode, int resultCode, Intent data) throws Exception {
        // onActivityResult is protected on Activity, so it is reached by reflection; it runs on
        // the test thread, and the idle afterwards lets whatever it posted finish before the
        // caller asserts.
        java.lang.reflect.Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        m.setAccessible(true);
        m.invoke(parent, requestCode, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(Activity a, int id) {
        // performClick returns true only when a click listener ran, so tapping a view without one
        // fails here.
        assertTrue(a.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(View v) {
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A fresh device key: the next lobby is another user. */
    static void newDevice() {
        new RecipeDatabase(RuntimeEnvironment.getApplication(), true).setTextProperty("PROP_THIS_KEY", "");
    }

    static String devicePublicId() {
        String key = new RecipeDatabase(RuntimeEnvironment.getApplication(), true).key;
        // The public id is what ForumServer derives from the MODULUS entry of the device key, so
        // lobby values and server records can be matched to a device.
        return ForumServer.publicId(RecipeDatabase.getValue(RecipeDatabase.parseKeyValues(key), "MODULUS"));
    }

    ForumChooseLanguageActivity lobby() throws Exception {
        return ready(open(ForumChooseLanguageActivity.class, new Intent()));
    }

    static ForumChooseLanguageActivity ready(ForumChooseLanguageActivity lobby) throws Exception {
        // An enabled OK button counts as the lobby being ready; after it, lobby.ticket and
        // publicId are compared with the server's records.
        await(() -> lobby.findViewById(R.id.buttonOK).isEnabled());
        return lobby;
    }

    /** Nickname, OK: the topic tree of the chosen language's root. */
    ForumActivity enter(ForumChooseLanguageActivity lobby, String nick) throws Exception {
        type(lobby, R.id.editTextName, nick);
        tap(lobby, R.id.buttonOK);
        // Registration is asynchronous, so the wait is on the lobby starting a screen, not on the
        // tap.
        await(() -> shadowOf(lobby).peekNextStartedActivityForResult() != null);
        ForumActivity forum = next(lobby, ForumActivity.class);
        settle(forum);
        return forum;
    }

    static void settle(ForumActivity forum) throws Exception {
        // serverRequest.finished is set while the request runs apart from the test; await re-reads
        // it after each idle.
        await(() -> forum.serverRequest.finished);
    }

    /** Waits for the replies, the thumbnails that image comments ask for with overlapping requests included. */
    static void settle(ForumViewSubjectActivity subject) throws Exception {
        await(() -> subject.httpSender.finished && subject.quoteSender.finished && subject.comments.stream().noneMatch(c -> c.type == 1));
    }

    /** Commands sent as the ticket's user straight to the server, to set the scene. */
    String send(String ticket, String commands) {
        // USETICKET makes the following commands run as that ticket's user; the server's reply
        // text is returned unparsed.
        return server.answer("USETICKET,TICKET<#" + ticket + ";" + commands);
    }

    long topic(String title) {
        // The first topic with an equal title in the map's iteration order; -1 when no title
        // matches.
        for (ForumServer.Topic t : server.topics.values()) if (t.title.equals(title)) return t.id;
        return -1;
    }

    static int bitmapWidth(Activity a, int id) {
        android.graphics.drawable.Drawable d = ((android.widget.ImageView) a.findViewById(id)).getDrawable();
        // 0 while nothing is shown, so await can poll for a given width; any drawable is expected
        // to be a BitmapDrawable.
        return d == null ? 0 : ((android.graphics.drawable.BitmapDrawable) d).getBitmap().getWidth();
    }

    static String b64(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    static String b64(String text) {
        // Padded standard Base64 of the UTF-8 bytes, as the command text expects for TITLE,
        // CONTENT and COMMENT values.
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    static String deviceKey() {
        // A key read here and put back later with useDevice lets a test return to an earlier user
        // after newDevice.
        return new RecipeDatabase(RuntimeEnvironment.getApplication(), true).key;
    }

    static void useDevice(String key) {
        new RecipeDatabase(RuntimeEnvironment.getApplication(), true).setTextProperty("PROP_THIS_KEY", key);
    }

    ForumViewSubjectActivity openSubject(ForumActivity forum, String title) throws Exception {
        // The title's row index serves as the click position.
        click((ListView) forum.findViewById(R.id.listView), row(forum, title), false);
        ForumViewSubjectActivity subject = next(forum, ForumViewSubjectActivity.class);
        settle(subject);
        return subject;
    }

    static int comment(ForumViewSubjectActivity subject, String text) {
        // Index of the first comment with exactly this text, -1 if none.
        for (int i = 0; i < subject.comments.size(); i++) if (subject.comments.get(i).text.equals(text)) return i;
        return -1;
    }

    /** A camera and a gallery app on the phone, for the photo chooser. */
    static void installCameraAndGallery() throws Exception {
        // Registers a camera activity for ACTION_IMAGE_CAPTURE and a gallery for ACTION_PICK on
        // content URIs, both with CATEGORY_DEFAULT so implicit intents resolve to them, and grants
        // CAMERA up front.
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        android.content.ComponentName camera = new android.content.ComponentName("com.example.camera", "com.example.camera.Capture");
        android.content.ComponentName gallery = new android.content.ComponentName("com.example.gallery", "com.example.gallery.Pick");
        pm.addActivityIfNotPresent(camera);
        pm.addActivityIfNotPresent(gallery);
        android.content.IntentFilter capture = new android.content.IntentFilter(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(camera, capture);
        android.content.IntentFilter pick = new android.content.IntentFilter(Intent.ACTION_PICK);
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        pick.addDataScheme("content");
        pm.addIntentFilterForActivity(gallery, pick);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
    }

    static byte[] photo(int width, int height) throws Exception {
        // A real JPEG of the given size, so the widths the server and image views end up with can
        // be checked against it.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(java.awt.Color.ORANGE);
        g.fillOval(width / 4, height / 4, width / 2, height / 2);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /** The camera app: takes the picture into the file the chooser's capture intent names, answers OK without data. */
    static void shoot(Activity from, int width, int height) throws Exception {
        // The app starts a chooser, and the capture intent travels inside it as EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent capture = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        android.net.Uri output = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The output Uri's last segment is taken as a file name in filesDir, and the assertion
        // checks that FileProvider maps that file back to the same Uri, so the JPEG written here
        // is the file the app reads.
        java.io.File file = new java.io.File(from.getFilesDir(), output.getLastPathSegment());
        assertEquals(output, androidx.core.content.FileProvider.getUriForFile(from, output.getAuthority(), file));
        java.nio.file.Files.write(file.toPath(), photo(width, height));
        // The camera's OK carries no data; the app has to read the picture from the file it named.
        answer(from, chooser.requestCode, Activity.RESULT_OK, null);
    }

    /** The gallery app: answers the chooser with a picked image's Uri. */
    static void pick(Activity from, int width, int height) throws Exception {
        ShadowActivity.IntentForResult chooser = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The width becomes the Uri's last segment, so photos of different sizes get different
        // Uris.
        android.net.Uri picked = android.net.Uri.parse("content://media/external/images/media/" + width);
        // The shadow content resolver hands these JPEG bytes to the app when it opens the picked
        // Uri.
        shadowOf(from.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(photo(width, height)));
        answer(from, chooser.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
    }

    static int row(ForumActivity forum, String title) {
        // topics can hold null entries, as position 0 of the root level does, so those are
        // skipped.
        for (int i = 0; i < forum.topics.size(); i++)
            if (forum.topics.get(i) != null && forum.topics.get(i).title.equals(title)) return i;
        return -1;
    }

    static void click(ListView list, int position, boolean longClick) {
        // A row view is built from the adapter and handed to the click; a long click calls the
        // listener directly with it.
        View row = list.getAdapter().getView(position, null, list);
        if (longClick) list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        else list.performItemClick(row, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of one bound row of a RecyclerView. */
    static View item(RecyclerView rv, int position) {
        // A RecyclerView binds holders only during layout, so it is measured and laid out at 480
        // by 4000 px first; a position without a bound holder gives null and the call throws.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    // ------------------------------------------------------------------
    @Test
    public void lobbyGivesTicketLanguageAndNickname() throws Exception {
        // The real entry path from the calculator's forum button; the photo loader is joined
        // first, so its posted work is done before the tap.
        RecipeActivity calculator = open(RecipeActivity.class, new Intent());
        calculator.photoLoaderThread.join();
        tap(calculator, R.id.buttonForum);
        ForumChooseLanguageActivity lobby = ready(next(calculator, ForumChooseLanguageActivity.class));
        assertEquals(lobby.publicId, devicePublicId());
        // The name field is prefilled with the public id between asterisks.
        assertEquals("*" + lobby.publicId + "*", text(lobby, R.id.editTextName));
        assertTrue(server.tickets.containsKey(lobby.ticket));
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.buttonStream).getVisibility());

        // radioButton5 picks the language later stored as en.
        tap(lobby, R.id.radioButton5);
        type(lobby, R.id.editTextName, "A");
        tap(lobby, R.id.buttonOK);
        // A one-character nickname is rejected locally, with a toast and no next screen.
        assertEquals(lobby.getString(R.string.Name2symbNeed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(lobby).peekNextStartedActivityForResult());

        // An empty nickname is accepted, and the server shows the prefilled *id* form as the
        // display name.
        type(lobby, R.id.editTextName, "");
        tap(lobby, R.id.buttonOK);
        await(() -> shadowOf(lobby).peekNextStartedActivityForResult() != null);
        ForumActivity forum = next(lobby, ForumActivity.class);
        assertEquals(lobby.ticket, forum.ticket);
        assertEquals("en", new RecipeDatabase(lobby, true).getTextProperty("PROP_CURRENT_FORUM_LANGUAGE"));
        assertEquals("*" + lobby.publicId + "*", server.tickets.get(lobby.ticket).displayName());
        settle(forum);
        assertEquals("en", forum.language);

        // Entering again from the same lobby renames the ticket's user to Anna.
        type(lobby, R.id.editTextName, "Anna");
        tap(lobby, R.id.buttonOK);
        await(() -> shadowOf(lobby).peekNextStartedActivityForResult() != null);
        assertEquals("Anna", server.tickets.get(lobby.ticket).nickname);
        // Consumes the second ForumActivity start so it does not remain in the queue.
        shadowOf(lobby).getNextStartedActivityForResult();

        newDevice();
        ForumChooseLanguageActivity other = lobby();
        // Another device asking for anna gets forumRegisterError, so nickname clashes ignore
        // letter case.
        type(other, R.id.editTextName, "anna");
        tap(other, R.id.buttonOK);
        await(() -> other.request.finished);
        assertEquals(other.getString(R.string.forumRegisterError), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(other).peekNextStartedActivityForResult());
    }

    @Test
    public void topicTreeCategoriesSubjectsAndTopicModeration() throws Exception {
        ForumActivity forum = enter(lobby(), "Boris");
        ListView list = (ListView) forum.findViewById(R.id.listView);
        // At the root, position 0 holds null and Back is hidden.
        assertNull(forum.topics.get(0));
        assertEquals(View.GONE, forum.findViewById(R.id.textViewBack).getVisibility());

        tap(forum, R.id.textViewAdd);
        ForumAddCatActivity cat = next(forum, ForumAddCatActivity.class);
        type(cat, R.id.editTextName, "Cold process");
        tap(cat, R.id.buttonSave);
        await(cat::isFinishing);
        returnTo(forum, cat);
        settle(forum);
        int i = row(forum, "Cold process");
        // A new category comes back with the onModeration remark until a moderator approves it.
        assertEquals("(" + forum.getString(R.string.onModeration) + ")", forum.topics.get(i).remark);

        click(list, i, false);
        settle(forum);
        assertEquals(View.VISIBLE, forum.findViewById(R.id.textViewBack).getVisibility());
        // The label shows the path from the root label to the open category.
        assertEquals("Форум >>> Cold process", text(forum, R.id.textViewCurrentTopic));
        tap(forum, R.id.textViewAddSubject);
        ForumCreateSubjectActivity create = next(forum, ForumCreateSubjectActivity.class);
        type(create, R.id.editTextName, "Lye safety");
        tap(create, R.id.buttonSave);
        // Saving with no content shows the server's empty text reply as a toast and leaves Save
        // enabled for another try.
        await(() -> create.forumClient.finished);
        assertEquals("empty text", ShadowToast.getTextOfLatestToast());
        assertTrue(create.findViewById(R.id.buttonSave).isEnabled());
        type(create, R.id.editTextContent, "Gloves and goggles.");
        tap(create, R.id.buttonSave);
        await(create::isFinishing);
        returnTo(forum, create);
        settle(forum);
        i = row(forum, "Lye safety");
        assertTrue(forum.topics.get(i).isSubject);
        // The user's own subject is listed with the author label Вы, not the nickname Boris.
        assertEquals("Вы", forum.topics.get(i).author);

        // A long click on an own subject opens the same editor, which fetches the content
        // asynchronously before it can be changed.
        click(list, i, true);
        ForumCreateSubjectActivity edit = next(forum, ForumCreateSubjectActivity.class);
        await(() -> text(edit, R.id.editTextContent).equals("Gloves and goggles."));
        type(edit, R.id.editTextName, "Lye safety first");
        tap(edit, R.id.buttonSave);
        await(edit::isFinishing);
        returnTo(forum, edit);
        settle(forum);
        // The rename replaces the row; no entry keeps the old title.
        assertEquals(-1, row(forum, "Lye safety"));
        assertTrue(row(forum, "Lye safety first") >= 0);
        tap(forum, R.id.textViewBack);
        settle(forum);
        // Back from the category returns to the root, topicId 0.
        assertEquals(0, forum.topicId);

        newDevice();
        // The moderator is registered on the server before its device enters, so its forum shows
        // the moderation controls.
        server.addModerator(devicePublicId());
        ForumActivity moderator = enter(lobby(), "Moder");
        click((ListView) moderator.findViewById(R.id.listView), row(moderator, "Cold process"), false);
        settle(moderator);
        assertEquals(View.VISIBLE, moderator.findViewById(R.id.constraintLayout).getVisibility());
        // buttonMod0 approves: the controls hide and the server's topic state becomes APPROVED.
        tap(moderator, R.id.buttonMod0);
        settle(moderator);
        assertEquals(View.GONE, moderator.findViewById(R.id.constraintLayout).getVisibility());
        assertEquals(ForumServer.APPROVED, server.topics.get(moderator.topicId).state);
    }

    @Test
    public void subjectCommentsQuotesVotesPhotosRecipeAndModeration() throws Exception {
        // The first device is made moderator and its key kept; its ticket posts Melt and pour
        // before newDevice switches to the user Vera.
        server.addModerator(devicePublicId());
        String moderatorKey = deviceKey();
        send(lobby().ticket, "ADDSUBJECT,TOPICID<#0,LANG<#ru,TITLE<" + b64("Melt and pour") + ",CONTENT<" + b64("Start here") + ";");
        newDevice();
        ForumChooseLanguageActivity lobby = lobby();
        // Questions is posted by the ordinary user and stays pending until the moderator approves
        // it at the end.
        send(lobby.ticket, "ADDSUBJECT,TOPICID<#0,LANG<#ru,TITLE<" + b64("Questions") + ",CONTENT<" + b64("Ask") + ";");
        ForumViewSubjectActivity subject = openSubject(enter(lobby, "Vera"), "Melt and pour");
        RecyclerView rv = subject.commentList;
        assertEquals("Start here", subject.comments.get(0).text);

        // Comment 0 is the subject's own content; voting it up disables the up arrow, so a second
        // vote cannot be sent.
        tap(item(rv, 0).findViewById(R.id.imageViewItemImageUp));
        settle(subject);
        assertEquals(1, subject.comments.get(0).likes);
        assertEquals("+1", ((TextView) item(rv, 0).findViewById(R.id.textViewItemLikes)).getText().toString());
        assertFalse(item(rv, 0).findViewById(R.id.imageViewItemImageUp).isEnabled());

        tap(subject, R.id.buttonAddComment);
        ForumAddCommentActivity add = next(subject, ForumAddCommentActivity.class);
        // Saving an empty comment shows the cannot add toast and keeps Save enabled.
        tap(add, R.id.buttonSave);
        await(() -> add.request.finished);
        assertEquals("cannot add", ShadowToast.getTextOfLatestToast());
        assertTrue(add.findViewById(R.id.buttonSave).isEnabled());
        type(add, R.id.editTextComment, "Use 5% superfat");
        tap(add, R.id.buttonSave);
        await(add::isFinishing);
        returnTo(subject, add);
        settle(subject);
        assertEquals(1, comment(subject, "Use 5% superfat"));

        // Quoting shows the quoted text in the editor, and the saved comment carries the quoted
        // comment's id and text.
        tap(item(rv, 0).findViewById(R.id.imageViewItemImageQuote));
        ForumAddCommentActivity quote = next(subject, ForumAddCommentActivity.class);
        assertEquals(View.VISIBLE, quote.findViewById(R.id.cvQuote).getVisibility());
        assertEquals("Start here", text(quote, R.id.textViewQuote));
        type(quote, R.id.editTextComment, "Agreed");
        tap(quote, R.id.buttonSave);
        await(quote::isFinishing);
        returnTo(subject, quote);
        settle(subject);
        ForumViewSubjectActivity.Comment agreed = subject.comments.get(comment(subject, "Agreed"));
        assertEquals(subject.comments.get(0).id, agreed.quoteId);
        assertEquals("Start here", agreed.quoteText);

        installCameraAndGallery();
        tap(subject, R.id.buttonAddPhoto);
        // A 1000 by 600 photo becomes comment 3 of type 2; the server keeps an 800 px wide
        // thumbnail beside the full 1000 px image.
        shoot(subject, 1000, 600);
        settle(subject);
        assertEquals(2, subject.comments.get(3).type);
        ForumServer.Message shot = server.messages.get(subject.comments.get(3).id);
        assertEquals(800, javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(shot.thumb)).getWidth());
        assertEquals(1000, javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(shot.image)).getWidth());

        // Quoting the image with a picked 640 by 480 picture gives an image comment with quoteType
        // 2, and the stored image keeps its 640 px width.
        tap(item(rv, 3).findViewById(R.id.imageViewItemImageQuoteImage));
        pick(subject, 640, 480);
        settle(subject);
        ForumViewSubjectActivity.Comment picked = subject.comments.get(4);
        assertEquals(2, picked.type);
        assertEquals(shot.id, picked.quoteId);
        assertEquals(2, picked.quoteType);
        assertEquals(640, javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(server.messages.get(picked.id).image)).getWidth());
        assertEquals(View.VISIBLE, item(rv, 4).findViewById(R.id.imageViewQuote).getVisibility());

        // upsertRecipe returns the id that the posted recipe text then carries in its ID field.
        long saved = new RecipeDatabase(subject, true).upsertRecipe(0, "Castile", "", RECIPE, 4);
        tap(subject, R.id.buttonAddRecipe);
        ChooseRecipe choose = next(subject, ChooseRecipe.class);
        click(choose.recipeList.listView, 0, false);
        returnTo(subject, choose);
        // Returning from ChooseRecipe opens a confirmation dialog; its positive button posts the
        // recipe as a comment of type 5.
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        tap(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        settle(subject);
        ForumViewSubjectActivity.Comment recipe = subject.comments.get(5);
        assertEquals(5, recipe.type);
        assertTrue(recipe.text.startsWith("RECIPE,VER<#1,ID<#" + saved + ",NAME<" + b64("Castile")));
        assertTrue(recipe.text.contains("COMP,TYPE<#MAIN,ID<#3,QUANTITYFACT<#700"));

        // A view taken before notifyDataSetChanged is stale: its long click starts nothing, while
        // the freshly bound view opens the editor on the comment's text.
        View refreshing = item(rv, 1);
        subject.adapter.notifyDataSetChanged();
        refreshing.performLongClick();
        assertNull(shadowOf(subject).peekNextStartedActivityForResult());
        assertTrue(item(rv, 1).performLongClick());
        ForumAddCommentActivity edit = next(subject, ForumAddCommentActivity.class);
        assertEquals("Use 5% superfat", text(edit, R.id.editTextComment));
        type(edit, R.id.editTextComment, "Use 6% superfat");
        tap(edit, R.id.buttonSave);
        await(edit::isFinishing);
        returnTo(subject, edit);
        settle(subject);
        assertEquals(1, comment(subject, "Use 6% superfat"));

        // Back on the moderator's key, the pending subject shows clModerate; buttonMod0 closes the
        // screen at once and the approval reaches the server afterwards, hence the wait on its
        // state.
        useDevice(moderatorKey);
        ForumActivity moderator = enter(lobby(), "Moder");
        ForumViewSubjectActivity pending = openSubject(moderator, "Questions");
        assertEquals(View.VISIBLE, pending.findViewById(R.id.clModerate).getVisibility());
        tap(pending, R.id.buttonMod0);
        assertTrue(pending.isFinishing());
        final long id = pending.topicId;
        await(() -> server.topics.get(id).state == ForumServer.APPROVED);
        returnTo(moderator, pending);
        settle(moderator);
        assertEquals("", moderator.topics.get(row(moderator, "Questions")).remark);
    }

    @Test
    public void commentFullImageReplaceModerateAndBan() throws Exception {
        server.addModerator(devicePublicId());
        String moderatorKey = deviceKey();
        send(lobby().ticket, "ADDSUBJECT,TOPICID<#0,LANG<#ru,TITLE<" + b64("Colours") + ",CONTENT<" + b64("Show your bars") + ";");
        newDevice();
        String userKey = deviceKey();
        ForumChooseLanguageActivity lobby = lobby();
        // As the user, one command text posts an image (800 px thumbnail, 1000 px content) and a
        // text comment to Colours.
        send(lobby.ticket, "ADDIMAGE,TOPICID<#" + topic("Colours") + ",QUOTEID<#0,QUOTEMTYPE<#0,THUMB<" + b64(photo(800, 480))
                + ",CONTENT<" + b64(photo(1000, 600)) + ";ADDCOMMENT,TOPICID<#" + topic("Colours") + ",QUOTEID<#0,QUOTEMTYPE<#0,COMMENT<" + b64("Buy cheap lye!") + ";");
        ForumViewSubjectActivity subject = openSubject(enter(lobby, "Vera"), "Colours");
        assertEquals(2, subject.comments.get(1).type);

        assertTrue(item(subject.commentList, 1).performLongClick());
        ForumCommentActivity own = next(subject, ForumCommentActivity.class);
        // The wait is on width 1000, so the full image must have loaded, not just the 800 px
        // thumbnail.
        await(() -> own.forumClient.finished && bitmapWidth(own, R.id.imageViewComment) == 1000);
        installCameraAndGallery();
        tap(own, R.id.imageViewComment);
        // After the camera answers, the screen finishes straight away while the 1200 px
        // replacement uploads; the wait is therefore on the server's stored width.
        shoot(own, 1200, 720);
        assertTrue(own.isFinishing());
        final long imageId = subject.comments.get(1).id;
        await(() -> server.messages.get(imageId).image.length > 0
                && javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(server.messages.get(imageId).image)).getWidth() == 1200);
        returnTo(subject, own);
        settle(subject);

        useDevice(moderatorKey);
        ForumViewSubjectActivity moderated = openSubject(enter(lobby(), "Moder"), "Colours");
        // To the moderator the user's image is marked onModeration; approving it from the
        // full-image screen clears the remark.
        assertEquals("(" + moderated.getString(R.string.onModeration) + ")", moderated.comments.get(1).remark);
        tap(item(moderated.commentList, 1));
        ForumCommentActivity image = next(moderated, ForumCommentActivity.class);
        assertEquals(View.VISIBLE, image.findViewById(R.id.clModerate).getVisibility());
        await(() -> bitmapWidth(image, R.id.imageViewComment) == 1200);
        tap(image, R.id.buttonMod0);
        await(image::isFinishing);
        assertEquals(ForumServer.APPROVED, server.messages.get(imageId).state);
        returnTo(moderated, image);
        settle(moderated);
        assertEquals("", moderated.comments.get(1).remark);

        tap(item(moderated.commentList, 2));
        ForumCommentActivity spam = next(moderated, ForumCommentActivity.class);
        assertEquals("Buy cheap lye!", text(spam, R.id.textViewComment));
        // buttonMod2 on the spam comment sets the author's ticket to BAN_LEVEL.
        assertEquals(View.VISIBLE, spam.findViewById(R.id.buttonMod2).getVisibility());
        tap(spam, R.id.buttonMod2);
        await(spam::isFinishing);
        assertEquals(ForumServer.BAN_LEVEL, server.tickets.get(lobby.ticket).banLevel);

        useDevice(userKey);
        // With the banned user's key back in place, the lobby finishes on its own and shows
        // banned0.
        ForumChooseLanguageActivity banned = open(ForumChooseLanguageActivity.class, new Intent());
        await(banned::isFinishing);
        assertEquals(banned.getString(R.string.banned0), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void streamPollsVotesAndOpensAnEntry() throws Exception {
        server.addModerator(devicePublicId());
        String moderator = lobby().ticket;
        // Two subjects in different languages, ru and en, posted from the moderator's ticket.
        send(moderator, "ADDSUBJECT,TOPICID<#0,LANG<#ru,TITLE<" + b64("Oils") + ",CONTENT<" + b64("Olive or coconut?") + ";"
                + "ADDSUBJECT,TOPICID<#0,LANG<#en,TITLE<" + b64("Hello") + ",CONTENT<" + b64("English corner") + ";");
        newDevice();
        ForumChooseLanguageActivity lobby = lobby();
        send(lobby.ticket, "ADDCOMMENT,TOPICID<#" + topic("Oils") + ",QUOTEID<#0,QUOTEMTYPE<#0,COMMENT<" + b64("Olive!") + ";");
        tap(lobby, R.id.buttonStream);
        ForumStreamActivity stream = next(lobby, ForumStreamActivity.class);
        // The plain stream lists newest first and leaves out the en subject: Olive! above the Oils
        // subject's content.
        await(() -> stream.comments.size() == 2);
        assertEquals("Olive!", stream.comments.get(0).text);
        assertEquals("Olive or coconut?", stream.comments.get(1).text);
        View top = item(stream.commentList, 0);
        assertEquals(stream.getString(R.string.subject) + ": Oils", ((TextView) top.findViewById(R.id.textViewItemSubject)).getText().toString());
        // After notifyDataSetChanged the earlier view is stale, so tapping it opens nothing.
        stream.commentAdapter.notifyDataSetChanged();
        tap(top);
        assertNull(shadowOf(stream).peekNextStartedActivityForResult());

        // A comment posted directly to the server appears at the top with no tap, delivered by the
        // stream's polling.
        send(moderator, "ADDCOMMENT,TOPICID<#" + topic("Oils") + ",QUOTEID<#0,QUOTEMTYPE<#0,COMMENT<" + b64("Coconut cleans") + ";");
        await(() -> stream.comments.size() == 3);
        assertEquals("Coconut cleans", stream.comments.get(0).text);

        tap(item(stream.commentList, 0).findViewById(R.id.imageViewItemImageUp));
        await(() -> stream.comments.get(0).likes == 1);
        assertEquals("+1", ((TextView) item(stream.commentList, 0).findViewById(R.id.textViewItemLikes)).getText().toString());
        // Index 2 is the Oils subject's entry; once disliked, it is found at index 0 with one
        // dislike.
        tap(item(stream.commentList, 2).findViewById(R.id.imageViewItemImageDown));
        await(() -> stream.comments.get(0).dislikes == 1);
        assertEquals("Olive or coconut?", stream.comments.get(0).text);

        // Tapping an entry opens it in ForumCommentActivity; its title then opens the whole
        // subject with all three messages.
        tap(item(stream.commentList, 0));
        ForumCommentActivity entry = next(stream, ForumCommentActivity.class);
        assertEquals("Olive or coconut?", text(entry, R.id.textViewComment));
        tap(entry, R.id.textViewTitle);
        ForumViewSubjectActivity subject = next(entry, ForumViewSubjectActivity.class);
        await(() -> subject.comments.size() == 3);
        assertEquals(topic("Oils"), subject.topicId);

        // buttonStreamPlus lists all four messages, with the en subject last.
        tap(lobby, R.id.buttonStreamPlus);
        ForumStreamActivity all = next(lobby, ForumStreamActivity.class);
        await(() -> all.comments.size() == 4);
        assertEquals("English corner", all.comments.get(3).text);

        for (int i = 0; i < 30; i++) stream.onResponse("EMPTY;");
        Thread.sleep(1500);
        Thread poller = stream.pollThread;
        ActivityController<?> c = controller(stream);
        // Taken out of opened before it is destroyed here, so stopServer does not destroy it a
        // second time; the poll thread must then end within 5 s.
        opened.remove(c);
        c.pause().stop().destroy();
        poller.join(5000);
        assertFalse(poller.isAlive());
    }

    @Test
    public void recipeFromSubjectAndStreamLandsInTheCalculator() throws Exception {
        server.addModerator(devicePublicId());
        String moderator = lobby().ticket;
        send(moderator, "ADDSUBJECT,TOPICID<#0,LANG<#ru,TITLE<" + b64("Recipes") + ",CONTENT<" + b64("Share yours") + ";");
        // The recipe comment's CONTENT is the Base64 of RECIPE.
        send(moderator, "ADDRECIPE,TOPICID<#" + topic("Recipes") + ",CONTENT<" + b64(RECIPE) + ";");
        newDevice();
        RecipeActivity calculator = open(RecipeActivity.class, new Intent());
        calculator.photoLoaderThread.join();
        tap(calculator, R.id.buttonForum);
        ForumChooseLanguageActivity lobby = ready(next(calculator, ForumChooseLanguageActivity.class));
        ForumActivity forum = enter(lobby, "Chef");
        ForumViewSubjectActivity subject = openSubject(forum, "Recipes");
        // Item 1 is the recipe comment; tapping it opens importDialog, and buttonAsNew starts the
        // import.
        tap(item(subject.commentList, 1));
        assertTrue(subject.importDialog.isShowing());
        tap(subject.importDialog.findViewById(R.id.buttonAsNew));
        // Each screen finishes in turn and its result is handed to its parent, so the recipe
        // travels subject, forum, lobby, calculator.
        returnTo(forum, subject);
        returnTo(lobby, forum);
        returnTo(calculator, lobby);
        // The calculator now holds RECIPE's 700 g of olive and 90 g of alkali.
        assertEquals(3, calculator.recipe.mainComponents.get(0).substance.id);
        assertEquals(700, calculator.recipe.mainComponents.get(0).quantity);
        assertEquals(90, calculator.recipe.findReactComponent(2).quantity);
        tap(calculator, R.id.buttonSaveRecipe);
        calculator.saveDialog.nameInput.setText("Forum soap");
        tap(calculator.saveDialog.dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        // Saving under a name gives the recipe a positive database id.
        long saved = calculator.recipe.id;
        assertTrue(saved > 0);

        // A second posted recipe with 500 g instead of 700 g, reached this time through the
        // stream, where it is the newest of three entries.
        send(moderator, "ADDRECIPE,TOPICID<#" + topic("Recipes") + ",CONTENT<" + b64(RECIPE.replace("#700", "#500")) + ";");
        tap(calculator, R.id.buttonForum);
        ForumChooseLanguageActivity again = ready(next(calculator, ForumChooseLanguageActivity.class));
        tap(again, R.id.buttonStream);
        ForumStreamActivity stream = next(again, ForumStreamActivity.class);
        await(() -> stream.comments.size() == 3);
        tap(item(stream.commentList, 0));
        assertTrue(stream.importDialog.isShowing());
        // buttonAsCurrent takes the quantities into the open recipe while it keeps its saved id
        // and name.
        tap(stream.importDialog.findViewById(R.id.buttonAsCurrent));
        returnTo(again, stream);
        returnTo(calculator, again);
        assertEquals(500, calculator.recipe.mainComponents.get(0).quantity);
        assertEquals(saved, calculator.recipe.id);
        assertEquals("Forum soap", calculator.recipe.name);
    }
}
