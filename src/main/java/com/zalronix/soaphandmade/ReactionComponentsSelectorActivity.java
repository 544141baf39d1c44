/*
 * Lets the user pick which reaction substances a recipe uses and returns the changed recipe to the
 * caller. The recipe comes in as serialized text in the "recipeContent" extra and is parsed into a
 * Recipe. Each known substance becomes a ComponentRow, marked selected if the recipe already has
 * it. Clicks toggle rows, with rows that share a positive group number acting as a group where only
 * one can be selected. Pressing back merges the selection into the recipe's component list and
 * returns the serialized recipe as the "recipeContent" result.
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

import app.cache.db.ReactionSubstance;
import app.cache.db.RecipeDatabase;

import java.util.ArrayList;

public class ReactionComponentsSelectorActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            msg.getData().getInt("sender");
        }
    };

    public RecipeDatabase db = null;

    public ArrayAdapter adapter = null;
    public ListView listView = null;
    /**
     * One row per entry in db.reactionSubstances, in the same order; the adapter shows this list
     * and onBackPressed reads the selection from it.
     */
    public ArrayList<ComponentRow> rows = new ArrayList<>();
    public RecipeDatabase.Recipe recipe = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reaction_components_selector);

        listView = (ListView) findViewById(R.id.listViewComponents);
        adapter = new ReactionComponentsSelectorActivity.ComponentAdapter(this, R.layout.listelement_reaction_components_selector, rows);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        db = new RecipeDatabase(this, true);

        recipe = new RecipeDatabase.Recipe(db);
        recipe.parseContent(getIntent().getStringExtra("recipeContent"), false);

        Log.d("DBX", getIntent().getStringExtra("recipeContent"));

        // When this feature is available, every substance is enabled. Otherwise each row keeps the
        // enabled value its ReactionSubstance already has.
        boolean openFunc = db.isFeatureAvailable("OPEN_FUNC_g4");

        for(ReactionSubstance substance : db.reactionSubstances)
        {
            ComponentRow cr = new ComponentRow(substance);

            RecipeDatabase.Recipe.ReactComponent rc = null;

            // Substances are matched to recipe components by id; a match marks the row as already
            // selected.
            for(RecipeDatabase.Recipe.ReactComponent crx : recipe.reactComponents)
            {
                if(crx.substance.id == substance.id)
                {
                    rc = crx;
                    break;
                }
            }

            if(rc != null)
                cr.selected = true;

            if(openFunc) {
                cr.component.enabled = true;
            }

            rows.add(cr);
        }
    }

    @Override
    public void onBackPressed() {

        ArrayList<RecipeDatabase.Recipe.ReactComponent> removes = new ArrayList<>();

        // Recipe components with no matching row are never marked, so they stay in the recipe
        // unchanged.
        for(RecipeDatabase.Recipe.ReactComponent crx : recipe.reactComponents)
        {
            boolean deselected = false;
            for(ComponentRow cr :rows)
            {
                if (crx.substance.id == cr.component.id)
                {
                    deselected = !cr.selected;
                    break;
                }
            }

            // components that were deselected are removed
            if(deselected)
            {
                removes.add(crx);
            }
        }

        // Removal is done in a second pass because removing from reactComponents while iterating
        // over it would throw ConcurrentModificationException.
        for (RecipeDatabase.Recipe.ReactComponent rr : removes)
            recipe.reactComponents.remove(rr);

        for(ComponentRow cr : rows)
        {
            if (cr.selected)
            {
                boolean found = false;
                for(RecipeDatabase.Recipe.ReactComponent crx : recipe.reactComponents) {
                    if (crx.substance.id == cr.component.id) {
                        found = true;
                        break;
                    }
                }

                // A newly selected substance is added with both numeric values 0; components that
                // were already present keep their values.
                if (!found)
                    recipe.reactComponents.add(new RecipeDatabase.Recipe.ReactComponent(cr.component, 0, 0));
            }
        }

        Intent intent = new Intent();
        // The caller gets the whole recipe back as text, not just the selection.
        intent.putExtra("recipeContent", recipe.serialize());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if(parent.getId() == R.id.listViewComponents)
        {
            position -= listView.getHeaderViewsCount();
            if(position < 0) return;

            ReactionComponentsSelectorActivity.ComponentRow selectedItem = rows.get(position);

            // Clicks on disabled rows do nothing, so their selection never changes here.
            if(!selectedItem.component.enabled)
                return;

            // Example: rows A and B both have group 2 and A is selected. Tapping B clears A
            // (and B), then the toggle selects B. Rows with group 0 toggle on their own.
            // Tapping a selected row just clears it.
            if(selectedItem.component.group > 0 && !selectedItem.selected)
                for(ReactionComponentsSelectorActivity.ComponentRow sr : rows)
                    if (selectedItem.component.group == sr.component.group)
                        sr.selected = false;


            selectedItem.selected = !selectedItem.selected;
            adapter.notifyDataSetChanged();
        }
    }

    public static class ComponentAdapter extends ArrayAdapter<ComponentRow> {
        public int layoutId;
        /**
         * -1 means not yet read. The first call records the name view's default text color so that
         * enabled rows can get it back when a view is reused for them.
         */
        public int textColor = -1;

        public ComponentAdapter(Context context, int resource, ArrayList<ComponentRow> items) {
            super(context, resource, items);
            this.layoutId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            ReactionComponentsSelectorActivity.ComponentRow item = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                LayoutInflater li = LayoutInflater.from(getContext());
                convertView = li.inflate(layoutId, null);
            }

            if(textColor == -1)
            {
                TextView name = (TextView) convertView.findViewById(R.id.name);
                textColor = name.getCurrentTextColor();
            }

            ConstraintLayout cl = (ConstraintLayout) convertView.findViewById(R.id.clRow);

            // Enabled rows show green when selected and white when not. Disabled rows get a pink
            // background and grey text, whatever their selection.
            if(item.component.enabled) {
                if (item.selected) {
                    cl.setBackgroundColor(Color.parseColor("#A0FFA0"));
                } else {
                    cl.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }
            }
            else
                cl.setBackgroundColor(Color.parseColor("#FFE0E0"));

            TextView name = (TextView) convertView.findViewById(R.id.name);
            name.setTextColor(item.component.enabled ? textColor : Color.parseColor("#A0A0A0"));

            name.setText(item.component.name);

            // Return the completed view to render on screen
            return convertView;
        }
    }

    /**
     * A substance paired with whether the user has it selected.
     */
    public static class ComponentRow {

        public ComponentRow(ReactionSubstance component) {
            this.component = component;
        }

        public ReactionSubstance component = null;
        public boolean selected = false;
    }
}
