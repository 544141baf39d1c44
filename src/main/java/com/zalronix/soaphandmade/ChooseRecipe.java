/*
 * Lists saved recipes and returns the one the user taps. A RowListAdapter is given the columns to
 * read, and fillRecipeTable loads the rows. Each row then gets a star string built from its
 * quality, and only after that is the adapter attached to the list. A tap is posted as a message
 * to resultHandler. The handler puts the row's id, name, content and quality into the result
 * intent and finishes with RESULT_OK.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.cache.db.RecipeDatabase;
import app.cache.db.RowListAdapter;

public class ChooseRecipe extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_recipe);

        store = new RecipeDatabase(this, true);

        recipeList = new RowListAdapter(this, (ListView) findViewById(R.id.listViewRecipes), R.layout.list_recipe_element);

        // Columns given view id 0 have no view to fill. id, quality and content are still read
        // from the rows when the result is built.
        recipeList.viewColumns.add(new RowListAdapter.ViewColumn("id", 0, "", 0, false));
        recipeList.viewColumns.add(new RowListAdapter.ViewColumn("name", R.id.name, "", 0, true));
        recipeList.viewColumns.add(new RowListAdapter.ViewColumn("date", R.id.date, "", 0, true));
        recipeList.viewColumns.add(new RowListAdapter.ViewColumn("quality", 0, "", 0, false));
        recipeList.viewColumns.add(new RowListAdapter.ViewColumn("qualityview", R.id.quality, "", 0, true));
        recipeList.viewColumns.add(new RowListAdapter.ViewColumn("content", 0, "", 0, false));

        store.fillRecipeTable(recipeList);

        // qualityview is derived before attach, so it is already in the rows when they are first
        // drawn. Quality 1 to 5 becomes that many stars, so 3 gives "***"; any other value gives
        // "-".
        for(RowListAdapter.Row r  : recipeList.rows)
        {
            long q = r.getLong("quality");
            String qv = "-";
            if (q == 1)
                qv = "*";
            else if (q == 2)
                qv = "**";
            else if (q == 3)
                qv = "***";
            else if (q == 4)
                qv = "****";
            else if (q == 5)
                qv = "*****";
            r.setValue("qualityview", qv);

        }


        recipeList.attach();

        recipeList.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {

                // sender 1 marks a row tap. pos is the list position and is later used directly as
                // an index into recipeList.rows.
                Bundle b = new Bundle();
                b.putInt("sender", 1);
                b.putInt("pos", position);

                Message msg = resultHandler.obtainMessage();
                msg.setData(b);
                resultHandler.sendMessage(msg);
            }
        });

    }

    public RecipeDatabase store = null;
    public RowListAdapter recipeList = null;

    public Handler resultHandler = new Handler()
    {
        public void handleMessage(Message m)
        {
            Bundle b = m.getData();
            int snd = b.getInt("sender");

            // Only messages tagged as a row tap produce a result; any other sender value leaves
            // the screen open.
            if (snd == 1)
            {
                int pos = b.getInt("pos");
                Intent outerIntent = new Intent();

                // The caller receives the tapped row under the recipeID, recipeName, recipeContent
                // and recipeQuality extras.
                outerIntent.putExtra("recipeID", recipeList.rows.get(pos).getLong("id"));
                outerIntent.putExtra("recipeName", recipeList.rows.get(pos).getValue("name"));
                outerIntent.putExtra("recipeContent", recipeList.rows.get(pos).getValue("content"));
                outerIntent.putExtra("recipeQuality", recipeList.rows.get(pos).getLong("quality"));

                setResult(RESULT_OK, outerIntent);

                finish();
            }
        }
    };


}
