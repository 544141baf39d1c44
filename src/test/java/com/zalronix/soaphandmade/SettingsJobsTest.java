/*
 * Drives the app's screens under Robolectric as a user would. Each test starts from PreForm or
 * RecipeActivity and clicks views. It then reads the intent the screen started, builds that
 * activity from it and hands results back with receiveResult. Finally it checks database rows,
 * files and views. The tests share a RecipeDatabase opened before each one and the app's files
 * directory, and backupAndRestore also sets the static Storage.root that the document provider
 * reads. Loader threads and posted work only finish once a test joins the threads and idles the
 * main looper, so settle or idle must run after each action whose effect is checked.
 */
package com.zalronix.soaphandmade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.cache.db.RecipeDatabase;
import app.cache.db.RowListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Recipe photos, settings, backup and restore, and the review request, run on the screens as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Opened before every test; used to seed properties and to read back what the screens stored.
     */
    RecipeDatabase db;

    /**
     * Runs before any activity is built, so each screen a test opens reads PROP_VIEWED_DEMO as 1.
     */
    @Before
    public void noDemo() {
        db = new RecipeDatabase(RuntimeEnvironment.getApplication(), true);
        db.setIntProperty("PROP_VIEWED_DEMO", 1);
    }

    /**
     * Entries a test adds to owned are removed here, so the next test starts with an empty set.
     */
    @After
    public void unpaid() {
        b.a.a.a.d.owned.clear();
    }

    @Test
    public void recipePhotos() throws Exception {
        b.a.a.a.d.owned.add("g1");
        RecipeActivity recipe = start();
        // The photo view starts PhotoManagerActivity for a result; its request intent is kept so
        // the result can be routed back to the recipe at the end.
        recipe.findViewById(R.id.imageViewPhoto).performClick();
        IntentForResult open = shadowOf(recipe).getNextStartedActivityForResult();
        PhotoManagerActivity photos = Robolectric.buildActivity(PhotoManagerActivity.class, open.intent).setup().get();
        settle(photos);
        // Granted before the first add, so the add button goes on to start the capture intent read
        // on the next lines.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // a camera that answers OK but took no picture adds nothing
        photos.findViewById(R.id.buttonAdd).performClick();
        // Nothing is written to tmpphoto.jpg before this answer, so fileId(1) must stay 0: no
        // tbl_photos row exists for the first photo slot.
        shadowOf(photos).receiveResult(shadowOf(photos).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        settle(photos);
        assertEquals(0L, fileId(1));

        // Two photos of different shapes; the second, 200×400, is then the selected one, as
        // photoId 2 shows.
        shoot(photos, R.id.buttonAdd, 400, 300);
        shoot(photos, R.id.buttonAdd, 200, 400);
        assertEquals(2, photos.items.size());
        assertEquals(2, photos.photoId);
        long first = fileId(1), second = fileId(2);
        // The thumbnail file, with the "t" suffix, is 60 pixels wide, while the full file keeps
        // the camera's 200.
        assertEquals(60, BitmapFactory.decodeFile(file("photo-" + second + "t.jpg").getPath()).getWidth());
        assertEquals(200, BitmapFactory.decodeFile(file("photo-" + second + ".jpg").getPath()).getWidth());

        // buttonChange overwrites the selected photo's file under the same id: its width now reads
        // 300 and the list still holds two items.
        shoot(photos, R.id.buttonChange, 300, 100);
        assertEquals(300, BitmapFactory.decodeFile(file("photo-" + second + ".jpg").getPath()).getWidth());
        assertEquals(2, photos.items.size());

        // Deletion goes through a confirmation dialog; afterwards the second photo's row and both
        // of its files are gone and the selection falls back to photo 1.
        photos.findViewById(R.id.buttonDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(photos);
        assertEquals(0L, fileId(2));
        assertFalse(file("photo-" + second + ".jpg").exists() || file("photo-" + second + "t.jpg").exists());
        assertEquals(1, photos.items.size());
        assertEquals(1, photos.photoId);

        ImageView big = photos.findViewById(R.id.imageViewPhoto);
        // The large view now shows the remaining 400×300 photo at full width.
        assertEquals(400, ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth());
        // A one-finger drag from (10,10) to (40,30) moves the image matrix by the difference: 30
        // on X and 20 on Y.
        touch(big, MotionEvent.ACTION_DOWN, 10, 10);
        touch(big, MotionEvent.ACTION_MOVE, 40, 30);
        touch(big, MotionEvent.ACTION_UP, 40, 30);
        assertEquals(30f, value(big, Matrix.MTRANS_X), 0.01);
        assertEquals(20f, value(big, Matrix.MTRANS_Y), 0.01);
        // A second finger goes down 100 pixels from the first and then moves to 200 pixels away;
        // the distance doubles, so the scale reads 2.
        touch(big, MotionEvent.ACTION_DOWN, 0, 0);
        touch(big, MotionEvent.ACTION_POINTER_DOWN, 0, 0, 100, 0);
        touch(big, MotionEvent.ACTION_MOVE, 0, 0, 200, 0);
        assertEquals(2f, value(big, Matrix.MSCALE_X), 0.01);

        // Cancel finishes the manager and its result code is passed to the recipe. The recipe
        // reloads its thumbnail on photoLoaderThread, so that thread is joined and the looper
        // idled before the view is read.
        photos.findViewById(R.id.buttonCancel).performClick();
        assertTrue(photos.isFinishing());
        shadowOf(recipe).receiveResult(open.intent, shadowOf(photos).getResultCode(), null);
        recipe.photoLoaderThread.join();
        idle();
        ImageView thumb = recipe.findViewById(R.id.imageViewPhoto);
        // 45 is the height of a 400×300 picture scaled to the 60-pixel thumbnail width seen above:
        // 300 × 60 / 400.
        assertEquals(45, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getHeight());
        // The first photo's thumbnail file survives the other photo's deletion.
        assertTrue(file("photo-" + first + "t.jpg").exists());
    }

    @Test
    public void settingsLanguageSwitchesAndCountry() {
        // Adds Germany under id 276 so the country selector lists it.
        db.saveCountry(276, "Germany", "DE", "DEU");
        RecipeActivity recipe = start();
        assertEquals(View.GONE, recipe.findViewById(R.id.buttonOrders).getVisibility());
        recipe.findViewById(R.id.buttonGlobalFutures).performClick();
        GlobalFutures settings = opened(recipe, GlobalFutures.class);

        settings.findViewById(R.id.buttonChooseCountry).performClick();
        IntentForResult choose = shadowOf(settings).getNextStartedActivityForResult();
        SelectorCountryActivity countries = Robolectric.buildActivity(SelectorCountryActivity.class, choose.intent).setup().get();
        ListView list = countries.findViewById(R.id.listViewSelector);
        // Linear search for the Germany row; without one, get throws IndexOutOfBoundsException and
        // the test fails here.
        int germany = 0;
        while (!countries.items.get(germany).country.name.equals("Germany")) germany++;
        // The row view comes from the adapter, so the click listener receives a real view for that
        // position.
        list.performItemClick(list.getAdapter().getView(germany, null, list), germany, germany);
        assertTrue(countries.isFinishing());
        // The selector's result code and intent go back to the settings screen. That screen stores
        // the country id and shows its name on the button.
        shadowOf(settings).receiveResult(choose.intent, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertEquals(276L, db.getLongProperty("PROP_DEFAULT_COUNTRY"));
        assertEquals("Germany", text(settings, R.id.buttonChooseCountry));

        // Choosing radioButton2 finishes the settings screen and starts a fresh GlobalFutures,
        // which opened reads from the finishing one; its labels are now in Russian.
        settings.findViewById(R.id.radioButton2).performClick();
        assertTrue(settings.isFinishing());
        settings = opened(settings, GlobalFutures.class);
        assertTrue(((RadioButton) settings.findViewById(R.id.radioButton2)).isChecked());
        assertEquals("Сохранить рецепты в файл", text(settings, R.id.buttonReserveSave));

        ((CheckBox) settings.findViewById(R.id.checkBoxUseBuy)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.checkBoxUseSell)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.checkBoxUseIcons)).setChecked(true);
        // The three checked boxes take effect on the RecipeActivity that back starts: the icon
        // buttons and their group show, and the named group is gone.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        recipe = opened(settings, RecipeActivity.class);
        assertEquals("Новый рецепт", text(recipe, R.id.textViewRecipeName));
        assertEquals(View.VISIBLE, recipe.findViewById(R.id.buttonOrdersICON).getVisibility());
        assertEquals(View.VISIBLE, recipe.findViewById(R.id.buttonPublicICON).getVisibility());
        assertEquals(View.VISIBLE, recipe.findViewById(R.id.clButtonsIcons).getVisibility());
        assertEquals(View.GONE, recipe.findViewById(R.id.clButtonsNamed).getVisibility());
    }

    @Test
    public void backupAndRestore() throws Exception {
        b.a.a.a.d.owned.add("g2");
        b.a.a.a.d.owned.add("g3");
        RecipeActivity recipe = start();
        // Two saves under different names give two entries in the list ChooseRecipe shows, as the
        // size check confirms.
        recipe.recipe.name = "Lavender";
        db.saveRecipe(recipe.recipe);
        recipe.recipe.name = "Olive";
        recipe.recipe.fat = 7;
        db.saveRecipe(recipe.recipe);
        Map<String, String> saved = recipes(Robolectric.buildActivity(ChooseRecipe.class).setup().get());
        assertEquals(2, saved.size());
        // Storage reads this static root, so it is set before the provider is created; document
        // ids are paths under it.
        Storage.root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "storage");
        new File(Storage.root, "Documents").mkdirs();
        // The provider is registered under the external storage authority, with MANAGE_DOCUMENTS
        // for reads and writes, so DocumentsContract Uris built for that authority reach it.
        ProviderInfo info = new ProviderInfo();
        info.authority = Storage.AUTHORITY;
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Storage.class).create(info);
        Uri tree = DocumentsContract.buildTreeDocumentUri(Storage.AUTHORITY, "Documents");
        Uri document = DocumentsContract.buildDocumentUri(Storage.AUTHORITY, "Documents/soaprecipes.html");
        File html = new File(Storage.root, "Documents/soaprecipes.html");
        // The save is answered with the tree Uri and the load with the plain document Uri, so both
        // forms of the file's Uri get its streams.
        streams(DocumentsContract.buildDocumentUriUsingTree(tree, "Documents/soaprecipes.html"), html);
        streams(document, html);

        recipe.findViewById(R.id.buttonGlobalFutures).performClick();
        GlobalFutures settings = opened(recipe, GlobalFutures.class);
        // The save button starts a chooser whose wrapped EXTRA_INTENT asks for a folder.
        settings.findViewById(R.id.buttonReserveSave).performClick();
        IntentForResult folder = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ((Intent) folder.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Answering with the Documents tree makes the app write soaprecipes.html there; the file
        // is read back as UTF-8 and must hold both recipe names.
        shadowOf(settings).receiveResult(folder.intent, Activity.RESULT_OK, new Intent().setData(tree));
        String written = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
        assertTrue(written.contains("Lavender") && written.contains("Olive"));

        // Every recipe row is deleted straight from the table, so only the restore can bring the
        // recipes back.
        db.dbHelper.getWritableDatabase().delete("tbl_recipe", null, null);
        // A picker activity with an ACTION_OPEN_DOCUMENT filter for openable files of any type is
        // added to the package manager, so that intent has an activity to resolve to.
        ComponentName picker = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        IntentFilter openable = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT, "*/*");
        openable.addCategory(Intent.CATEGORY_DEFAULT);
        openable.addCategory(Intent.CATEGORY_OPENABLE);
        shadowOf(settings.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(settings.getPackageManager()).addIntentFilterForActivity(picker, openable);
        settings.findViewById(R.id.buttonReserveLoad).performClick();
        IntentForResult file = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) file.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Answering with the document Uri restores from the file written above. The toast counts
        // 2, and the list matches the one captured before the backup, name for name and content
        // for content.
        shadowOf(settings).receiveResult(file.intent, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals("Восстановлено рецептов: 2", ShadowToast.getTextOfLatestToast());
        assertEquals(saved, recipes(Robolectric.buildActivity(ChooseRecipe.class).setup().get()));
    }

    @Test
    public void reviewRequestOnEveryFifthStart() {
        // Ten plain starts of RecipeActivity; the log is cleared each time so only that start's
        // PlayCore lines count.
        for (int start = 1; start <= 10; start++) {
            ShadowLog.clear();
            RecipeActivity recipe = Robolectric.buildActivity(RecipeActivity.class).setup().get();
            idle();
            boolean asked = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlayCore")) asked |= item.msg.contains("requestInAppReview");
            // A review request appears on starts 5 and 10 and on no other; either way the screen
            // stays open and reviewInfo is null afterwards.
            assertEquals("start " + start, start % 5 == 0, asked);
            assertFalse(recipe.isFinishing());
            assertNull(recipe.reviewInfo);
        }
        // After ten starts, with a request on each fifth, the stored count reads 0.
        assertEquals(0L, db.getLongProperty("PROP_VIEW_MANAGER_VOTE_COUNT"));
    }

    /** The launcher entry, then its start button. */
    RecipeActivity start() {
        // PreForm is idled before its start button is clicked so work it posts on creation has
        // run; the returned screen comes from the intent that click started.
        PreForm intro = Robolectric.buildActivity(PreForm.class).setup().get();
        idle();
        intro.findViewById(R.id.buttonStart).performClick();
        return opened(intro, RecipeActivity.class);
    }

    /**
     * Takes the next activity the given screen started, checks its class and builds it from that
     * same intent, so extras reach the new screen. Each call consumes one started intent, so calls
     * must follow the clicks in order.
     */
    static <T extends Activity> T opened(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return screen;
    }

    /** The camera app: writes its picture to the EXTRA_OUTPUT Uri through the app's FileProvider and answers OK. */
    static void shoot(PhotoManagerActivity photos, int button, int width, int height) throws Exception {
        photos.findViewById(button).performClick();
        IntentForResult capture = shadowOf(photos).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The EXTRA_OUTPUT Uri must equal the FileProvider Uri of tmpphoto.jpg under the same
        // authority; only then does writing that file directly match what the camera app would
        // produce.
        assertEquals(output, FileProvider.getUriForFile(photos, output.getAuthority(), file("tmpphoto.jpg")));
        // The picture bytes come from ForumJobsTest.photo at the requested size. They are written
        // before the result so the app finds them when it handles RESULT_OK, which carries no data
        // intent.
        Files.write(file("tmpphoto.jpg").toPath(), ForumJobsTest.photo(width, height));
        shadowOf(photos).receiveResult(capture.intent, Activity.RESULT_OK, null);
        settle(photos);
    }

    /** Waits for the thumbnail strip and then the selected photo. */
    static void settle(PhotoManagerActivity photos) throws InterruptedException {
        // Each join is followed by an idle because work the loader threads post to the main looper
        // runs only then. The photo loader is read after the strip's results have run, in case
        // that work starts it.
        idle();
        if (photos.thumbLoaderThread != null) photos.thumbLoaderThread.join();
        idle();
        if (photos.photoLoaderThread != null) photos.photoLoaderThread.join();
        idle();
    }

    /**
     * Returns the tbl_photos row id for a photo slot of the unsaved recipe (recipeid 0), or 0 when
     * no such row exists; the cursor is closed before returning.
     */
    long fileId(long photoId) {
        Cursor c = db.dbHelper.getReadableDatabase().rawQuery("SELECT id FROM tbl_photos WHERE recipeid=0 AND photoid=?",
                new String[] {String.valueOf(photoId)});
        long id = c.moveToFirst() ? c.getLong(0) : 0;
        c.close();
        return id;
    }

    static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    /**
     * Builds one MotionEvent from x,y pairs, one pointer per pair with ids 0, 1 and so on; an odd
     * trailing value is ignored.
     */
    static void touch(View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The pointer index n-1 is folded into the action, so ACTION_POINTER_DOWN with two pairs
        // reports pointer 1 going down; with one pair the index is 0 and the action is unchanged.
        // The remaining arguments give no meta or button state and precision 1, with zero device,
        // edge flags, source and flags.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action | (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Reads one of the nine entries of the view's image matrix, indexed by Matrix constants such
     * as MTRANS_X.
     */
    static float value(ImageView v, int index) {
        float[] values = new float[9];
        v.getImageMatrix().getValues(values);
        return values[index];
    }

    /** The recipe list as ChooseRecipe shows it: name to content. */
    static Map<String, String> recipes(ChooseRecipe list) {
        // A TreeMap keyed by name makes the comparison in backupAndRestore independent of row
        // order; a repeated name keeps the last row's content.
        Map<String, String> byName = new TreeMap<>();
        for (RowListAdapter.Row r : list.recipeList.rows) byName.put(r.getValue("name"), r.getValue("content"));
        return byName;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The document's streams. On this JVM Robolectric cannot close a provider's file descriptor
     * (java.io is not opened to it), so the test hands out the document file's streams itself.
     */
    static void streams(Uri document, File f) {
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // Each open gets a new stream, and FileOutputStream truncates the file, so a save replaces
        // earlier contents. The suppliers cannot throw checked exceptions, so IOException is
        // wrapped.
        resolver.registerOutputStreamSupplier(document, () -> {
            try {
                return new FileOutputStream(f);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        resolver.registerInputStreamSupplier(document, () -> {
            try {
                return new FileInputStream(f);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    static void idle() {
        // Runs every task queued on the main looper whose time has come.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone's document storage as the system pickers hand it out: a folder tree on disk. */
    public static class Storage extends DocumentsProvider {
        /**
         * The same authority the tree and document Uris in backupAndRestore are built with.
         */
        static final String AUTHORITY = "com.android.externalstorage.documents";
        /**
         * Static because Robolectric constructs the provider itself; the test sets it before
         * create.
         */
        static File root;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            // No root rows, only the column header.
            return new MatrixCursor(new String[] {DocumentsContract.Root.COLUMN_ROOT_ID});
        }

        @Override
        public Cursor queryDocument(String id, String[] projection) {
            // A null projection gives just the id column, and MatrixCursor row builders skip
            // values for columns outside the projection. Directories report the directory MIME
            // type and allow creating children; files report text/html and allow writing.
            MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[] {Document.COLUMN_DOCUMENT_ID});
            File f = new File(root, id);
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                    .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "text/html")
                    .add(Document.COLUMN_FLAGS, f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE)
                    .add(Document.COLUMN_SIZE, f.length());
            return c;
        }

        @Override
        public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) {
            MatrixCursor c = new MatrixCursor(projection);
            // Each child id is the parent id, "/" and the file name, for example
            // Documents/soaprecipes.html.
            for (String name : new File(root, parent).list()) c.newRow().add(Document.COLUMN_DOCUMENT_ID, parent + "/" + name);
            return c;
        }

        @Override
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
            // A mode string such as "w" or "rw" is turned into ParcelFileDescriptor flags, and the
            // file under root is opened directly.
            return ParcelFileDescriptor.open(new File(root, id), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String createDocument(String parent, String mimeType, String name) throws FileNotFoundException {
            try {
                // An existing file is left as it is, since createNewFile then returns false, and
                // the returned id is the same parent/name path. IOException becomes
                // FileNotFoundException because that is what the overridden method declares.
                new File(root, parent + "/" + name).createNewFile();
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            return parent + "/" + name;
        }

        @Override
        public boolean isChildDocument(String parent, String id) {
            // A plain prefix test on path ids: Documents/soaprecipes.html is a child of Documents.
            return id.startsWith(parent + "/");
        }

        // Robolectric's resolver asks in the pre-O form; a phone's resolver hands every query on in the Bundle form.
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort, CancellationSignal signal) {
            // Forwards with an empty Bundle, so selection, arguments and sort order are dropped
            // and DocumentsProvider's Bundle-form query dispatches by Uri.
            return query(uri, projection, new Bundle(), signal);
        }
    }
}
