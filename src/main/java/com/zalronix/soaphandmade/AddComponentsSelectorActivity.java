/*
 * Lets the user mark which additive substances belong to a recipe and hands the edited recipe back
 * to the caller. onCreate parses the recipe text passed in the "recipeContent" extra. It then
 * builds one list row per additive known to the database and pre-marks those the recipe already
 * holds. A tap flips a row's mark and redraws the list. On back, the marks are merged into the
 * recipe's additive components, and the re-serialized recipe is returned under the same extra with
 * RESULT_OK before the activity finishes.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.cache.db.AdditiveSubstance;
import app.cache.db.RecipeDatabase;

import java.util.ArrayList;

public class AddComponentsSelectorActivity  extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_components_selector);

        listView = findViewById(R.id.listViewComponents);
        // The adapter works on the same items list the activity holds. Flipping item.selected and
        // calling notifyDataSetChanged is therefore enough to redraw a row.
        adapter = new ComponentAdapter(this, R.layout.listelement_reaction_components_selector, items);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        store = new RecipeDatabase(this, true);
        recipe = new RecipeDatabase.Recipe(store);
        recipe.parseContent(this.getIntent().getStringExtra("recipeContent"), false);
        Log.d("DBX", this.getIntent().getStringExtra("recipeContent"));

        for(AdditiveSubstance substance : store.additiveSubstances)
        {
            ComponentItem item = new ComponentItem(substance);
            // A row starts marked only when the parsed recipe already has an additive with that
            // substance id.
            item.selected = (recipe.findAdditive(substance.id) != null);
            items.add(item);
        }
        Log.d("DBX", "LEN: " + recipe.reactComponents.size());
    }

    @Override
    public void onBackPressed()
    {
        // First pass collects the recipe additives whose substance appears in the list but is
        // unmarked. Additives whose id matches no list row are kept. The removal waits for a
        // separate loop so the collection is not changed while it is being iterated.
        ArrayList<RecipeDatabase.Recipe.AddComponent> removes = new ArrayList<>();

        for (RecipeDatabase.Recipe.AddComponent existed : recipe.additiveComponents)
        {
            boolean existInList = false;
            boolean selected = false;

            for(ComponentItem item : items)
            {
                if (existed.substance.id == item.component.id)
                {
                    existInList = true;
                    selected = item.selected;
                    break;
                }
            }
            if (existInList)
            {
                if (!selected)
                    removes.add(existed);
            }
        }

        for(RecipeDatabase.Recipe.AddComponent item : removes)
        {
            recipe.additiveComponents.remove(item);
        }

        // Добавляем новые
        for(ComponentItem item : items)
        {
            // Second pass: each marked row whose substance is not yet in the recipe is appended as
            // a new component with both numbers set to 0. Components already present keep their
            // values. Example: the recipe holds A and B, and the user unmarks B and marks C. The
            // result is A, then C with zeros.
            final boolean marked = item.selected;
            if (!marked)
                continue;

            boolean found = false;

            for (RecipeDatabase.Recipe.AddComponent prev : recipe.additiveComponents)
            {
                final boolean prevMarked = (prev.substance.id == item.component.id);
                if (prevMarked)
                {
                    found = true;
                    break;
                }
            }

            if (!found)
                recipe.additiveComponents.add(new RecipeDatabase.Recipe.AddComponent(item.component, 0, 0));

        }

        // finish() replaces the default back handling, so leaving this screen by back always
        // returns RESULT_OK with the updated recipe.
        Intent intent = new Intent();
        intent.putExtra("recipeContent", recipe.serialize());
        setResult(RESULT_OK, intent);
        finish();
    }




        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            if (parent.getId() == R.id.listViewComponents)
            {
                // The click position is converted to an index into items by subtracting header
                // rows. A click on a header, which gives a negative index, is ignored.
                position = position - listView.getHeaderViewsCount();
                if (position < 0)
                    return;

                ComponentItem item = items.get(position);
                item.selected = !item.selected;
                adapter.notifyDataSetChanged();
            }
        }

    private Handler resultHandler = new Handler()
    {
        public void handleMessage(Message m)
        {
            Bundle b = m.getData();
            int snd = b.getInt("sender");
        }
    };

    public RecipeDatabase store = null;
    public ArrayAdapter adapter = null;
    public ListView listView = null;
    public ArrayList<ComponentItem> items = new ArrayList<>();
    public RecipeDatabase.Recipe recipe = null;

    /**
     * One list row: an additive substance and whether the user has it marked for the recipe.
     */
    public static class ComponentItem
    {
        public ComponentItem(AdditiveSubstance substance)
        {
            component = substance;
        }

        public AdditiveSubstance component = null;
        public boolean selected = false;
    }

    /**
     * Draws each row as the substance name on light green when marked and white otherwise. A
     * recycled row view is reused, and only its color and text are reset.
     */
    public static class ComponentAdapter  extends ArrayAdapter<ComponentItem>
    {
        public int layoutRes = 0;

        public ComponentAdapter(Context context, int layout, ArrayList<ComponentItem> items )
        {
            super(context, layout, items);
            layoutRes = layout;
        }

        public View getView(int pos, View convertView, ViewGroup parent)
        {
            ComponentItem item = getItem(pos);
            View v;

            if (convertView != null)
                v = convertView;
            else
            {
                v = LayoutInflater.from(getContext()).inflate(layoutRes, null);
            }

            ConstraintLayout cl = v.findViewById(R.id.clRow);
            cl.setBackgroundColor(Color.parseColor(item.selected ? "#A0FFA0" : "#FFFFFF"));

            TextView tv = v.findViewById(R.id.name);
            tv.setText(item.component.name);

            return v;
        }
    }


}
