/*
 * Lists saved recipes and deletes the one the user confirms. onCreate loads rows from
 * RecipeDatabase into a RowListAdapter, turns each numeric quality into a star string, and wires
 * item clicks and a yes/no dialog to messageHandler. A tap posts sender 1 with the row position;
 * the handler stores it in selectedPos, fills in the question and shows the dialog. Yes posts
 * sender 4, which deletes that row from tbl_recipe and from the adapter. selectedPos is the only
 * state linking the two messages.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.cache.db.RecipeDatabase;
import app.cache.db.RowListAdapter;

public class DelRecipe extends AppCompatActivity {

    public RecipeDatabase dbHelper;
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Bundle bundle;
            bundle = message.getData();
            int sender = bundle.getInt("sender");
            if (sender == 1) {
                int pos = bundle.getInt("pos");
                selectedPos = pos;
                // pos is the clicked list position, so it indexes rows directly; the hidden id
                // column gives the database key.
                RowListAdapter.Row row = recipeAdapter.rows.get(pos);
                long recipeId = row.getLong("id");
                String recipeName = dbHelper.getRecipeName(recipeId);
                TextView questionText = dialogView.findViewById(R.id.textViewTitle);
                // The question is the delques text, a space, the recipe name and a question mark.
                questionText.setText(getResources().getString(R.string.delques) + " " + recipeName + "?");
                confirmDialog.show();
            } else if (sender == 4) {
                // selectedPos starts at -1, so a Yes before any tap deletes nothing.
                if (selectedPos > -1) {
                    try {
                        long recipeId = recipeAdapter.rows.get(selectedPos).getLong("id");
                        SQLiteDatabase writableDatabase = dbHelper.dbHelper.getWritableDatabase();
                        // The database row is deleted first; the adapter entry is removed only if
                        // that call returns without throwing.
                        writableDatabase.delete("tbl_recipe", "id=?", new String[]{String.valueOf(recipeId)});
                        writableDatabase.close();
                        RowListAdapter.Row elm = recipeAdapter.rows.get(selectedPos);
                        // The row is removed both through the adapter and from its rows list,
                        // because the handler reads positions from rows. The list is then redrawn.
                        recipeAdapter.remove(elm);
                        recipeAdapter.rows.remove(elm);
                        recipeAdapter.notifyDataSetChanged();
                    }
                    catch (Exception ignored) {}
                }
            }
        }
    };
    public RowListAdapter recipeAdapter = null;
    public AlertDialog.Builder dialogBuilder = null;
    public AlertDialog confirmDialog = null;
    /**
     * -1 means no row has been chosen yet.
     */
    public int selectedPos = -1;
    public View dialogView = null;

    @Override
    public void onBackPressed() {
        // Both the back path and onDestroy set RESULT_OK with an empty intent, so every exit of
        // this screen reports OK.
        setResult(RESULT_OK, new Intent());
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setResult(RESULT_OK, new Intent());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_del_recipe);

        dbHelper = new RecipeDatabase(this, true);
        recipeAdapter = new RowListAdapter(this, findViewById(R.id.listViewRecipes), R.layout.list_recipe_element);
        // Columns marked false are stored in each row but not displayed. id and quality are read
        // by the handler and the star mapping.
        recipeAdapter.viewColumns.add(new RowListAdapter.ViewColumn("id", 0, "", 0, false));
        recipeAdapter.viewColumns.add(new RowListAdapter.ViewColumn("name", R.id.name, "", 0, true));
        recipeAdapter.viewColumns.add(new RowListAdapter.ViewColumn("date", R.id.date, "", 0, true));
        recipeAdapter.viewColumns.add(new RowListAdapter.ViewColumn("quality", 0, "", 0, false));
        recipeAdapter.viewColumns.add(new RowListAdapter.ViewColumn("qualityview", R.id.quality, "", 0, true));
        recipeAdapter.viewColumns.add(new RowListAdapter.ViewColumn("content", 0, "", 0, false));
        dbHelper.fillRecipeTable(recipeAdapter);
        for (RowListAdapter.Row row: recipeAdapter.rows) {
            // Quality 1 to 5 maps to that many stars, and any other value, such as 0, shows "-".
            // For example, 3 gives "***".
            long longValue = row.getLong("quality");
            String strValue = longValue == 1 ? "*"
                : longValue == 2 ? "**"
                : longValue == 3 ? "***"
                : longValue == 4 ? "****"
                : longValue == 5 ? "*****"
                : "-";
            row.setValue("qualityview", strValue);
        }
        // Every row already has qualityview set when the adapter is attached to the list.
        recipeAdapter.attach();
        recipeAdapter.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                Bundle bundle = new Bundle();
                bundle.putInt("sender", 1);
                bundle.putInt("pos", position);
                Message message = messageHandler.obtainMessage();
                message.setData(bundle);
                messageHandler.sendMessage(message);
            }
        });

        // Not cancelable, so only Yes or No closes the dialog. No leaves both the database and the
        // list untouched.
        dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_yesno, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder
            .setCancelable(false)
            .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("sender", 4);
                    Message message = messageHandler.obtainMessage();
                    message.setData(bundle);
                    messageHandler.sendMessage(message);
                }
            })
            .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        confirmDialog = dialogBuilder.create();
    }
}
