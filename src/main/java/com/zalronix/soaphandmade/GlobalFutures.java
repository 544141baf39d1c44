/*
 * Runs the settings screen: language radio buttons, three display checkboxes, backup and restore
 * of recipes through the Storage Access Framework, a default-country picker, and a list of
 * billable functions with their status. onCreate copies stored values into the widgets, and
 * onBackPressed writes them back, applies the chosen locale and opens RecipeActivity. onClick
 * starts pickers or BuyNomActivity with request codes 9999, 9998 or 2, and onActivityResult
 * branches on those same codes. onPostResume refills the shared items list from a new
 * BillingManager, and FunctionAdapter draws each entry with a status read from its feature level.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import app.cache.db.BillingManager;
import app.cache.db.RecipeDatabase;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as its own click, list-item and billing listener; of the billing callbacks, only
 * onProductsLoaded does anything (it refreshes the list), and the rest have empty bodies.
 */
public class GlobalFutures extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, BillingManager.BillingListener {

    /**
     * Opened in onCreate and null before that, so every handler that reads or writes a property
     * needs onCreate to have run first.
     */
    public RecipeDatabase settings;
    /**
     * Read from PROP_SYSTEM_LANGUAGE in onCreate; getSelectedLanguage returns it as is when the
     * first radio button is checked.
     */
    public String systemLanguage;

    public ArrayAdapter adapter;
    public ListView listView;
    /**
     * Backing list handed to the adapter in onCreate; onPostResume clears and refills this same
     * instance, because assigning a new list would leave the adapter showing the old one.
     */
    public ArrayList<FunctionEntry> items;
    /**
     * Replaced with a new BillingManager on each onPostResume; its products become the rows in
     * items.
     */
    public BillingManager catalog;

    public GlobalFutures() {
        settings = null;
        systemLanguage = "";
        adapter = null;
        listView = null;
        items = new ArrayList<FunctionEntry>();
        catalog = null;
    }

    /**
     * Saves each checkbox as 1 or 0. It then applies the selected locale, stores the language code
     * and opens RecipeActivity, so leaving this screen always leads to the recipe list.
     */
    public void onBackPressed() {
        super.onBackPressed();
        settings.setIntProperty("PROP_ENABLE_BUY", ((CheckBox)findViewById(R.id.checkBoxUseBuy)).isChecked() ? 1 : 0);
        settings.setIntProperty("PROP_ENABLE_SELL", ((CheckBox)findViewById(R.id.checkBoxUseSell)).isChecked() ? 1 : 0);
        settings.setIntProperty("PROP_ENABLE_ICONS", ((CheckBox)findViewById(R.id.checkBoxUseIcons)).isChecked() ? 1 : 0);

        // Yields an upper-case code such as "FR", or an empty string when no language button is
        // checked.
        String stringCurrentLocaleCode = getSelectedLanguage();
        RecipeDatabase.setLocale(this, stringCurrentLocaleCode);
        // A separate RecipeDatabase, built after setLocale, is the one that stores
        // PROP_CURRENT_LANGUAGE.
        RecipeDatabase temp = new RecipeDatabase(this, true);
        temp.setTextProperty("PROP_CURRENT_LANGUAGE", stringCurrentLocaleCode);
        Intent intent = new Intent(this, RecipeActivity.class);
        startActivity(intent);
    }

    /**
     * Checks buttons 1 to 7 in order and returns the code of the first checked one. It returns
     * upper-case codes, while onCreate compares lower-case codes from getLanguageCode.
     */
    public final String getSelectedLanguage() {
        if (((RadioButton)findViewById(R.id.radioButton1)).isChecked()) {
            return systemLanguage;
        }
        if (((RadioButton)findViewById(R.id.radioButton2)).isChecked()) {
            return "RU";
        }
        if (((RadioButton)findViewById(R.id.radioButton3)).isChecked()) {
            return "UK";
        }
        if (((RadioButton)findViewById(R.id.radioButton4)).isChecked()) {
            return "BE";
        }
        if (((RadioButton)findViewById(R.id.radioButton5)).isChecked()) {
            return "EN";
        }
        if (((RadioButton)findViewById(R.id.radioButton6)).isChecked()) {
            return "FR";
        }
        if (((RadioButton)findViewById(R.id.radioButton7)).isChecked()) {
            return "ES";
        }
        return "";
    }

    /**
     * Builds the screen from stored settings. The function list stays empty here and is filled in
     * onPostResume.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_futures);
        settings = new RecipeDatabase(this, true);

        // The current locale code is compared in lower case below, for example "fr" selects
        // radioButton6.
        String stringCurrentLocaleCode = settings.getLanguageCode();
        systemLanguage = settings.getTextProperty("PROP_SYSTEM_LANGUAGE");
        // Button 1 (system language) is the default: it stays checked when the current code equals
        // the system language or matches none of the six codes below, for example "de".
        View checked = findViewById(R.id.radioButton1);
        if (!stringCurrentLocaleCode.equals(systemLanguage)) {

            if (stringCurrentLocaleCode.equals("ru")) {
                checked = findViewById(R.id.radioButton2);
            } else if (stringCurrentLocaleCode.equals("uk")) {
                checked = findViewById(R.id.radioButton3);
            } else if (stringCurrentLocaleCode.equals("be")) {
                checked = findViewById(R.id.radioButton4);
            } else if (stringCurrentLocaleCode.equals("en")) {
                checked = findViewById(R.id.radioButton5);
            } else if (stringCurrentLocaleCode.equals("fr")) {
                checked = findViewById(R.id.radioButton6);
            } else if (stringCurrentLocaleCode.equals("es")) {
                checked = findViewById(R.id.radioButton7);
            }

        }
        ((RadioButton)checked).setChecked(true);

        ((RadioButton)findViewById(R.id.radioButton1)).setOnClickListener(this);
        ((RadioButton)findViewById(R.id.radioButton2)).setOnClickListener(this);
        ((RadioButton)findViewById(R.id.radioButton3)).setOnClickListener(this);
        ((RadioButton)findViewById(R.id.radioButton4)).setOnClickListener(this);
        ((RadioButton)findViewById(R.id.radioButton5)).setOnClickListener(this);
        ((RadioButton)findViewById(R.id.radioButton6)).setOnClickListener(this);
        ((RadioButton)findViewById(R.id.radioButton7)).setOnClickListener(this);

        ((TextView)findViewById(R.id.buttonReserveSave)).setOnClickListener(this);
        ((TextView)findViewById(R.id.buttonReserveLoad)).setOnClickListener(this);
        ((TextView)findViewById(R.id.buttonChooseCountry)).setOnClickListener(this);

        // The adapter wraps the items field itself, so later changes to items show up after
        // notifyDataSetChanged.
        listView = (ListView) findViewById(R.id.listViewFunctions);
        adapter = new FunctionAdapter(this, R.layout.listelement_funcs, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        settings.getFeatureLevel("OPEN_FUNC_ge1");

        // Shows either the stored country name or the "select" prompt, depending on
        // PROP_DEFAULT_COUNTRY.
        updateCountryButton();

        ((CheckBox)findViewById(R.id.checkBoxUseBuy)).setChecked(settings.getLongProperty("PROP_ENABLE_BUY") == 1 ? true : false);
        ((CheckBox)findViewById(R.id.checkBoxUseSell)).setChecked(settings.getLongProperty("PROP_ENABLE_SELL") == 1 ? true : false);
        ((CheckBox)findViewById(R.id.checkBoxUseIcons)).setChecked(settings.getLongProperty("PROP_ENABLE_ICONS") == 1 ? true : false);
    }

    /**
     * Does nothing unless the result is RESULT_OK. 9999 means the user picked a backup folder,
     * 9998 a backup file to restore, and 2 a country. The feature-level query at the end runs for
     * every result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 9999) {

                // Write the recipes into soaprecipes.html inside the folder picked
                // through the Storage Access Framework, creating the file if needed.

                DocumentFile documentFile = null;
                try {
                    // A null result intent or a folder that cannot be resolved throws here and
                    // lands in the outer catch, which only logs.
                    Uri treeUri = data.getData();
                    DocumentFile folder = DocumentFile.fromTreeUri(this, treeUri);

                    // Reuses an existing soaprecipes.html in the chosen folder and creates it only
                    // when absent.
                    documentFile = folder.findFile("soaprecipes.html");
                    if (documentFile==null){
                        documentFile = folder.createFile("text/html", "soaprecipes.html");
                    }

                    // Mode "wt" truncates the file before writing, so a shorter new backup leaves
                    // no tail from the old one.
                    try (OutputStreamWriter outputStream = new OutputStreamWriter(getContentResolver().openOutputStream(documentFile.getUri(), "wt"))) {
                        outputStream.write(settings.buildRecipesHtml());
                        Log.d("DBX", "F: " + settings.buildRecipesHtml());
                    } catch (IOException e) {
                        Log.e("DBX", "File write failed: " + e.getMessage());
                    } catch (Exception e) {
                        Log.e("DBX", "Ошибка при записи файла: " + e.getMessage());
                    }

                } catch (Exception e) {
                    Log.e("DBX", "Ошибка при записи файла: " + e.getMessage());
                }

            } else
            if (requestCode == 9998) {
                // Stays 0 if opening, reading or parsing fails, so the toast still appears and
                // reports 0.
                int restored = 0;
                try (BufferedInputStream inputStream = new BufferedInputStream(getContentResolver().openInputStream(data.getData()))) {
                    // Reads in 100-byte chunks into the byte collector.
                    int bufferSize = 100;
                    byte[] buffer = new byte[bufferSize];
                    // collect the raw bytes first so characters split between reads decode correctly
                    ByteArrayOutputStream collected = new ByteArrayOutputStream();
                    int len;
                    do {
                        // read returns -1 at end of stream; the loop stops on any count that is
                        // not positive.
                        len = inputStream.read(buffer, 0, bufferSize);
                        if (len>0) { collected.write(buffer, 0, len); }
                    } while(len > 0);
                    // Decodes all collected bytes at once with the platform default charset.
                    String html = collected.toString();
                    try {
                        restored = 0;
                        // A backup carries serialized recipes inside an HTML comment wrapped in a
                        // VINTO element; the greedy group takes everything between the first
                        // opening marker and the last closing one.
                        Pattern p = Pattern.compile("<VINTO><!--([\\s\\S]+)--></VINTO>");
                        Matcher m = p.matcher(html);
                        if (m.find()) {

                            // "|" is escaped because a bare pipe is regex alternation. For example
                            // "<VINTO><!--a|b--></VINTO>" yields the two records "a" and "b".
                            for (String recipeSerial : m.group(1).split("\\|")) {
                                RecipeDatabase.Recipe parser = new RecipeDatabase.Recipe(settings);
                                parser.parseContent(recipeSerial, true);
                                // Only records whose saveRecipe result is positive are counted as
                                // restored.
                                long fileRecordId = settings.saveRecipe(parser);
                                if (fileRecordId > 0) {
                                    restored++;
                                }
                            }

                        }
                    } catch (Exception ex) {
                        Log.e("DBX", "Ошибка при чтении файла: " + ex.getMessage());
                    }

                } catch (IOException e) {
                    Log.e("DBX", "File read failed: " + e.getMessage());
                } catch (Exception e){
                    Log.e("DBX", "Ошибка при чтении файла: " + e.getMessage());
                }

                Toast.makeText(this, "Восстановлено рецептов: " + restored, Toast.LENGTH_SHORT).show();
            } else
            if (requestCode == 2) {
                if (data != null) {
                    // A missing countryid extra stores 0, which updateCountryButton shows as the
                    // "select" prompt.
                    settings.setIntProperty("PROP_DEFAULT_COUNTRY", data.getLongExtra("countryid", 0));
                    updateCountryButton();
                }
            }
        }
        settings.getFeatureLevel("OPEN_FUNC_ge1");
    }

    /**
     * Picks an intent and a request code for the tapped view, then launches it once at the bottom.
     * Language buttons restart the screen instead, and unknown views return early.
     */
    public void onClick(View view) {
        Intent intent=null;
        int activityResultCode = 0;

        int i = view.getId();
        // Any language button applies and stores the new locale right away. It then finishes this
        // activity and starts it again with its own intent, so the views are rebuilt under that
        // locale.
        if (i == R.id.radioButton1 ||
                i == R.id.radioButton2 ||
                i == R.id.radioButton3 ||
                i == R.id.radioButton4 ||
                i == R.id.radioButton5 ||
                i == R.id.radioButton6 ||
                i == R.id.radioButton7 ) {

            String stringCurrentLocaleCode = getSelectedLanguage();
            RecipeDatabase.setLocale(this, stringCurrentLocaleCode);
            RecipeDatabase temp = new RecipeDatabase(this, true);
            temp.setTextProperty("PROP_CURRENT_LANGUAGE", stringCurrentLocaleCode);
            Intent intent1 = getIntent();
            finish();
            startActivity(intent1);
            return;

        } else if (i == R.id.buttonReserveLoad) {
            Intent filePickIntent = null;
            // If function g3 is unavailable, the purchase screen opens for sku "g3" instead of the
            // file picker. Both paths use request code 9998.
            if (settings.isFeatureAvailable("OPEN_FUNC_g3")) {
                // ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file
                // browser.
                filePickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                // Filter to only show results that can be "opened", such as a
                // file (as opposed to a list of contacts or timezones)
                filePickIntent.addCategory(Intent.CATEGORY_OPENABLE);

                // Read access to the picked file; the grant may be persisted.
                filePickIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                filePickIntent.setType("text/*");

                String[] mimeTypes = {"text/html"};
                filePickIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

                // Gives up quietly, with only a log line, when no app can handle
                // ACTION_OPEN_DOCUMENT.
                if (filePickIntent.resolveActivity(getPackageManager()) == null) {
                    Log.d("DBX", "Unable to resolve Intent.ACTION_OPEN_DOCUMENT {}");
                    return;
                }
                intent = Intent.createChooser(filePickIntent, getString(R.string.ChooseFolder));
            } else {
                filePickIntent = new Intent(this, BuyNomActivity.class);
                filePickIntent.putExtra("sku", "g3");
                intent = filePickIntent;
            }

            activityResultCode = 9998;
        } else if (i == R.id.buttonReserveSave) {
            Intent openDocumentTree = null;
            // Folder selection for saving requires function g2; otherwise the purchase screen
            // opens for sku "g2". Both paths return with 9999.
            if (settings.isFeatureAvailable("OPEN_FUNC_g2")) {
                openDocumentTree = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                openDocumentTree.addCategory(Intent.CATEGORY_DEFAULT);
                intent = Intent.createChooser(openDocumentTree, getString(R.string.ChooseFolder));
            } else {
                openDocumentTree = new Intent(this, BuyNomActivity.class);
                openDocumentTree.putExtra("sku", "g2");
                intent = openDocumentTree;
            }

            activityResultCode = 9999;
        } else if (i == R.id.buttonChooseCountry) {
            intent = new Intent(this, SelectorCountryActivity.class);
            activityResultCode = 2;
        } else {
            return;
        }

        // The shared launch point for the load, save and country branches; intent is never null
        // here, because every other path has already returned.
        startActivityForResult(intent, activityResultCode);
    }

    @Override
    public void onPurchaseCanceled() {
    }

    @Override
    public void onItemAlreadyOwned() {
    }

    @Override
    public void onBillingEvent(String productSku, int state) {
    }

    /**
     * Only entries whose feature level is 2 react to a tap, by opening the purchase screen for
     * that sku. Its request code 0 matches no branch in onActivityResult.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (adapterView.getId() == R.id.listViewFunctions) {
            Intent intent = null;
            FunctionEntry temp = items.get(i);
            if (settings.getFeatureLevel("OPEN_FUNC_"+temp.item.sku) == 2) {
                intent = new Intent(this, BuyNomActivity.class);
                intent.putExtra("sku", temp.item.sku);
                startActivityForResult(intent, 0);
            }
        }
    }

    /**
     * Rebuilds the function list every time the screen resumes, from whatever products the new
     * BillingManager holds at this point. onProductsLoaded refreshes the rows again later.
     */
    public void onPostResume() {
        super.onPostResume();

        items.clear();
        catalog = new BillingManager(this, this);
        for (BillingManager.BillingProduct bpi : catalog.products) {
            items.add(new FunctionEntry(bpi));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onProductPurchased(String sku) {
    }

    @Override
    public void onSetupFailed(int responseCode) {
    }

    @Override
    public void onBillingError(String tag, int responseCode) {
    }

    @Override
    public void onProductsLoaded() {
        adapter.notifyDataSetChanged();
    }

    /**
     * A stored id of 0 means no country is chosen yet and shows the "select" string; any other id
     * is shown through getCountryName.
     */
    public final void updateCountryButton() {
        long countryid = settings.getLongProperty("PROP_DEFAULT_COUNTRY");
        if (countryid == 0) {
            ((TextView)findViewById(R.id.buttonChooseCountry)).setText(getString(R.string.select));
        } else {
            ((TextView)findViewById(R.id.buttonChooseCountry)).setText(settings.getCountryName(countryid));
        }
    }

    /**
     * Wraps one billing product so it can serve as an adapter row.
     */
    public static class FunctionEntry {
        public BillingManager.BillingProduct item;

        public FunctionEntry(BillingManager.BillingProduct line) {
            item = null;
            item = line;
        }
    }

    /**
     * Keeps its own RecipeDatabase for reading feature levels, separate from the activity's
     * settings field.
     */
    public static class FunctionAdapter extends ArrayAdapter<FunctionEntry> {
        public Context context;
        public RecipeDatabase settings;
        public int layoutResId;

        public FunctionAdapter(Context context, int layoutResourceId, ArrayList<FunctionEntry> items) {
            super(context, layoutResourceId, items);
            this.context = context;
            settings = new RecipeDatabase(context, true);
            layoutResId = layoutResourceId;
        }

        /**
         * Inflates a new row on every call without reusing convertView. Errors inside the try are
         * logged, and the row is returned with whatever fields were already filled.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            FunctionEntry temp = getItem(position);
            View resultView = null;
            resultView = LayoutInflater.from(getContext()).inflate(layoutResId, null);
            String sku = "";

            try {
                ((TextView)resultView.findViewById(R.id.name)).setText(temp.item.name);
                ((TextView)resultView.findViewById(R.id.price)).setText(temp.item.details==null?"-":temp.item.details.b.optString("price"));

                sku = temp.item.sku;

                // Level 0 shows the "free" string, 1 shows "ap" and 2 shows "buy2"; any other
                // value leaves the status text empty.
                int featureLevel = settings.getFeatureLevel("OPEN_FUNC_" + sku);
                String stringStatus = "";
                if (featureLevel == 0) {
                    stringStatus = context.getString(R.string.free);
                } else if (featureLevel == 1 ) {
                    stringStatus = context.getString(R.string.ap);
                } else if (featureLevel == 2) {
                    stringStatus = context.getString(R.string.buy2);
                }
                ((TextView)resultView.findViewById(R.id.button)).setText(stringStatus);

            } catch (Exception ex) {
                Log.e("DBX", "ERR: " + ex.toString());
            }

            return resultView;
        }
    }
}
