/*
 * Lets the user view and edit the stored values for one item, chosen by the integer "id" extra,
 * and writes them to the tbl_futures table. onCreate loads the main substance and any saved record
 * from RecipeDatabase, derives the editable fields and shows them through updateViews. Tapping one
 * of the eight numeric TextViews stores its id in selectedId, fills the shared input dialog and
 * opens it. On OK, the dialog posts a sender-3 message to messageHandler, which parses the typed
 * text into the matching field and refreshes the screen. The buttons either restore the
 * substance's own values, save and close, or just close.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.cache.db.Component;
import app.cache.db.ConsistRecord;
import app.cache.db.RecipeDatabase;

/**
 * Keeps the values being edited in public fields that onClick, messageHandler and updateViews
 * share; nothing reaches the database until the save button is pressed.
 */
public class ConsistFuturesActivity extends AppCompatActivity implements View.OnClickListener {

    public RecipeDatabase dbHelper;
    /**
     * Acts only on messages whose "sender" is 3, which the input dialog's OK button posts.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Bundle bundle;
            bundle = message.getData();
            if (bundle.getInt("sender") == 3) {
                String text = inputEdit.getText().toString();
                // Empty input becomes "0", so a cleared field stores zero instead of passing an
                // empty string to the parse calls.
                if (text.length() == 0) text = "0";

                // selectedId, set in onClick before the dialog opened, picks the target field. The
                // two multipliers keep a decimal, so typing 2.5 for textViewKNaOH stores 2.5; the
                // other six are longs and take its nearest whole number.
                if (selectedId == R.id.textViewKNaOH)
                    knaohValue = Double.parseDouble(text);
                else if (selectedId == R.id.textViewKKOH)
                    kkohValue = Double.parseDouble(text);
                else if (selectedId == R.id.textViewHd)
                    hdValue = Math.round(Double.parseDouble(text));
                else if (selectedId == R.id.textViewCl)
                    clValue = Math.round(Double.parseDouble(text));
                else if (selectedId == R.id.textViewEm)
                    emValue = Math.round(Double.parseDouble(text));
                else if (selectedId == R.id.textViewBu)
                    buValue = Math.round(Double.parseDouble(text));
                else if (selectedId == R.id.textViewCr)
                    crValue = Math.round(Double.parseDouble(text));
                else if (selectedId == R.id.textViewIo)
                    ioValue = Math.round(Double.parseDouble(text));

                // updateViews also rewrites the name and comment EditTexts from futureName and
                // comment, so the text typed there is read back first.
                futureName = ((EditText) findViewById(R.id.editTextName)).getText().toString();
                comment = ((EditText) findViewById(R.id.editTextComment)).getText().toString();
                updateViews();

                ((EditText) findViewById(R.id.editTextComment)).clearFocus();
            }
        }
    };
    /**
     * Taken from the launching intent and 0 when the extra is missing; used both to look up the
     * main substance and as the tbl_futures row key.
     */
    public int futureId = 0;
    public String futureName = "";
    public String comment = "";
    /**
     * The two multipliers scale the substance's nak and kak: saving stores the products,
     * and loading divides them back out.
     */
    public double kkohValue = 0;
    public double knaohValue = 0;
    /**
     * Written unchanged to the fld_ columns of the same names.
     */
    public long hdValue = 0;
    public long clValue = 0;
    public long emValue = 0;
    public long buValue = 0;
    public long crValue = 0;
    public long ioValue = 0;

    /**
     * Copied from the saved record in onCreate and written back unchanged on save; no control on
     * this screen edits them.
     */
    public String seller = "";
    public String link = "";
    public long price = 0;

    /**
     * One dialog is built in onCreate and reused for every numeric field; selectedId tells the
     * handler which field the current input belongs to.
     */
    public AlertDialog.Builder dialogBuilder = null;
    public int selectedId = 0;
    public EditText inputEdit = null;
    public AlertDialog dialog = null;

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The eight numeric TextViews open the input dialog, and every other id is handled as a
        // button.
        if (id != R.id.textViewKNaOH && id != R.id.textViewKKOH && id != R.id.textViewHd &&
                id != R.id.textViewCl && id != R.id.textViewEm && id != R.id.textViewBu &&
                id != R.id.textViewCr && id != R.id.textViewIo) {
            if (id == R.id.buttonRecover) {
                // Restore resets name, both multipliers (to 1) and the six long values to the
                // substance's own figures. comment keeps the typed text, and nothing is saved at
                // this point.
                comment = ((EditText) findViewById(R.id.editTextComment)).getText().toString();
                Component substance = dbHelper.findMainSubstance(futureId);
                futureName = substance.name;
                knaohValue = 1;
                kkohValue = 1;
                hdValue = substance.hd;
                clValue = substance.cl;
                emValue = substance.em;
                buValue = substance.bu;
                crValue = substance.cr;
                ioValue = substance.io;
                Log.d("DBX", "HD: " + String.valueOf(substance.hd));
                updateViews();
                Toast messageToast = Toast.makeText(this,
                        R.string.restoreFuturesMessage, Toast.LENGTH_SHORT);
                messageToast.show();
            } else if (id == R.id.buttonSaveConsistAsCurrent) {
                // The name and comment EditTexts are read back into the fields just before the
                // row is built.
                futureName = ((EditText) findViewById(R.id.editTextName)).getText().toString();
                comment = ((EditText) findViewById(R.id.editTextComment)).getText().toString();
                Component substance = dbHelper.findMainSubstance(futureId);
                // Multipliers are stored as products. With nak 200 and knaohValue 1.5,
                // fld_nak gets 300, and onCreate later divides 300 by 200 to show 1.5 again.
                double nak = knaohValue * substance.nak;
                double kak = kkohValue * substance.kak;
                // update the existing futures row or insert a new one
                SQLiteDatabase readableDatabase = dbHelper.dbHelper.getReadableDatabase();
                // Fetches at most one id to decide between update and insert; a null cursor counts
                // as no existing row.
                Cursor cursor = readableDatabase.query("tbl_futures", new String[]{"id"}, "id=?",
                        new String[]{String.valueOf(futureId)}, null, null, null, "1");
                boolean exists = false;
                if (cursor != null) {
                    exists = cursor.moveToFirst();
                    cursor.close();
                }
                // The readable handle is closed before the writable one is opened.
                readableDatabase.close();
                SQLiteDatabase writableDatabase = dbHelper.dbHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("fld_newname", futureName);
                values.put("fld_nak", nak);
                values.put("fld_kak", kak);
                values.put("fld_hd", hdValue);
                values.put("fld_cl", clValue);
                values.put("fld_em", emValue);
                values.put("fld_bu", buValue);
                values.put("fld_cr", crValue);
                values.put("fld_io", ioValue);
                values.put("fld_seller", seller);
                values.put("fld_link", link);
                values.put("fld_price", price);
                values.put("fld_comment", comment);
                if (exists) {
                    writableDatabase.update("tbl_futures", values, "id=?", new String[]{String.valueOf(futureId)});
                } else {
                    // An insert sets id explicitly, so the new row is keyed by futureId and later
                    // lookups by that id find it.
                    values.put("id", futureId);
                    writableDatabase.insert("tbl_futures", null, values);
                }
                writableDatabase.close();
                // Only the save path sets RESULT_OK; cancel and restore do not set a result.
                setResult(RESULT_OK);
                finish();
            }
            else if (id == R.id.buttonCancel) {
                finish();
            }
        } else {
            // The field's current value is copied into the dialog input before it opens, so
            // pressing OK without editing writes the same value back.
            selectedId = id;
            if (id == R.id.textViewKNaOH)
                inputEdit.setText(String.valueOf(knaohValue));
            else if (id == R.id.textViewKKOH)
                inputEdit.setText(String.valueOf(kkohValue));
            else if (id == R.id.textViewHd)
                inputEdit.setText(String.valueOf(hdValue));
            else if (id == R.id.textViewCl)
                inputEdit.setText(String.valueOf(clValue));
            else if (id == R.id.textViewEm)
                inputEdit.setText(String.valueOf(emValue));
            else if (id == R.id.textViewBu)
                inputEdit.setText(String.valueOf(buValue));
            else if (id == R.id.textViewCr)
                inputEdit.setText(String.valueOf(crValue));
            else if (id == R.id.textViewIo)
                inputEdit.setText(String.valueOf(ioValue));
            dialog.show();
            ((EditText) findViewById(R.id.editTextComment)).clearFocus();
        }
    }

    /**
     * Copies every field into its view. No other method puts values on screen, so every field
     * change is followed by a call here.
     */
    public final void updateViews() {
        ((EditText) findViewById(R.id.editTextName)).setText(futureName);
        ((EditText) findViewById(R.id.editTextComment)).setText(comment);
        ((TextView) findViewById(R.id.textViewKNaOH)).setText(String.valueOf(knaohValue));
        ((TextView) findViewById(R.id.textViewKKOH)).setText(String.valueOf(kkohValue));
        ((TextView) findViewById(R.id.textViewHd)).setText(String.valueOf(hdValue));
        ((TextView) findViewById(R.id.textViewCl)).setText(String.valueOf(clValue));
        ((TextView) findViewById(R.id.textViewEm)).setText(String.valueOf(emValue));
        ((TextView) findViewById(R.id.textViewBu)).setText(String.valueOf(buValue));
        ((TextView) findViewById(R.id.textViewCr)).setText(String.valueOf(crValue));
        ((TextView) findViewById(R.id.textViewIo)).setText(String.valueOf(ioValue));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consist_futures);

        dbHelper = new RecipeDatabase(this, false);
        futureId = getIntent().getIntExtra("id", 0);

        // Without a main substance there is nothing to edit, so the activity shows a message and
        // finishes. The return keeps the rest of setup from running on a null.
        Component componentPart = dbHelper.findMainSubstance(futureId);
        if (componentPart == null) {
            Toast messageToast = Toast.makeText(this,
                R.string.futureNotAvailable, Toast.LENGTH_SHORT);
            messageToast.show();
            finish();
            return;
        }
        // A saved record, if present, overrides the substance. Without one, the name and the six
        // long values come from the substance, both multipliers start at 1, and seller, link and
        // price keep their empty defaults.
        ConsistRecord consistPart = dbHelper.getSubstanceInfo(futureId);
        futureName = consistPart == null ? componentPart.name : consistPart.name;
        comment = consistPart == null ? "" : consistPart.comment;

        if (consistPart == null) {
            knaohValue = 1;
            kkohValue = 1;
        } else {
            // Stored nak and kak are divided back into multipliers; a zero nak or kak on the
            // substance gives 0 instead of a division result. For example, nak 300 over 200 gives
            // 1.5.
            knaohValue = componentPart.nak == 0 ? 0 : consistPart.nak / componentPart.nak;
            kkohValue = componentPart.kak == 0 ? 0 : consistPart.kak / componentPart.kak;
            seller = consistPart.seller;
            link = consistPart.link;
            price = consistPart.price;
        }
        hdValue = consistPart == null ? componentPart.hd : consistPart.hd;
        clValue = consistPart == null ? componentPart.cl : consistPart.cl;
        emValue = consistPart == null ? componentPart.em : consistPart.em;
        buValue = consistPart == null ? componentPart.bu : consistPart.bu;
        crValue = consistPart == null ? componentPart.cr : consistPart.cr;
        ioValue = consistPart == null ? componentPart.io : consistPart.io;

        updateViews();

        ((TextView) findViewById(R.id.buttonRecover)).setOnClickListener(this);
        ((TextView) findViewById(R.id.buttonSaveConsistAsCurrent)).setOnClickListener(this);
        ((TextView) findViewById(R.id.buttonCancel)).setOnClickListener(this);

        ((TextView) findViewById(R.id.textViewKNaOH)).setOnClickListener(this);
        ((TextView) findViewById(R.id.textViewKKOH)).setOnClickListener(this);
        ((TextView) findViewById(R.id.textViewHd)).setOnClickListener(this);
        ((TextView) findViewById(R.id.textViewCl)).setOnClickListener(this);
        ((TextView) findViewById(R.id.textViewEm)).setOnClickListener(this);
        ((TextView) findViewById(R.id.textViewBu)).setOnClickListener(this);
        ((TextView) findViewById(R.id.textViewCr)).setOnClickListener(this);
        ((TextView) findViewById(R.id.textViewIo)).setOnClickListener(this);

        dialogBuilder = new AlertDialog.Builder(this);
        // The input layout is inflated once and its EditText is kept in inputEdit, so onClick can
        // fill it and the handler can read it.
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_quantity, null);
        dialogBuilder.setView(layout);
        inputEdit = layout.findViewById(R.id.editTextDialogQuantityInput);
        inputEdit.setFilters(new InputFilter[]{ new RecipeActivity.DecimalInputFilter(2, 3)});
        // Not cancelable, so the dialog closes only through OK or Cancel. Cancel discards the
        // typed text and leaves the field unchanged.
        dialogBuilder
            .setCancelable(false)
            .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                // OK does not touch the fields itself; it posts a sender-3 message so that the
                // handler does the parsing and the refresh.
                public void onClick(DialogInterface dialog, int id) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("sender", 3);
                    Message message = messageHandler.obtainMessage();
                    message.setData(bundle);
                    messageHandler.sendMessage(message);
                }
            })
            .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        dialog = dialogBuilder.create();

        ((EditText) findViewById(R.id.editTextName)).clearFocus();
    }
}
