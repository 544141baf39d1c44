/*
 * Lets the user choose the main components of a recipe that arrives serialized in the
 * "recipeContent" extra. Every main substance is listed, and those already in the recipe start
 * selected. A tap toggles an enabled row. A long press opens ConsistFuturesActivity for that
 * substance, but only when the ge1 function is unlocked. Pressing back merges the selection into
 * the parsed recipe and returns it serialized with RESULT_OK.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.cache.db.Component;
import app.cache.db.RecipeDatabase;

import java.util.ArrayList;

/**
 * Without the ge1 function, only substances with a fixed set of ids are enabled.
 */
public class MainComponentsSelectorActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    public MainComponentsSelectorActivity() {
        new Handler() { public void handleMessage(Message message) {
                    int sender = message.getData().getInt("sender");
        }};
        settings = null;
        adapter = null;
        listView = null;
        components = new ArrayList<>();
        recipeParser = null;
        unlocked = false;
    }

    public RecipeDatabase settings;
    public ArrayAdapter adapter;
    public ListView listView;
    /**
     * Shared with ComponentAdapter; each entry pairs a substance with its selection flag.
     */
    public ArrayList<SelectableComponent> components;
    /**
     * The recipe parsed from the incoming extra; onBackPressed changes its mainComponents and then
     * serializes it.
     */
    public RecipeDatabase.Recipe recipeParser;
    /**
     * Set once in onCreate from OPEN_FUNC_ge1; it controls the long press and which rows are
     * enabled.
     */
    public boolean unlocked;

    /**
     * The adapter is attached while components is still empty; the list is filled only after
     * settings and the recipe are loaded.
     */
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_components_selector);

        listView = (ListView) findViewById(R.id.listViewComponents);

        adapter = new ComponentAdapter(this, R.layout.listelement_main_components_selector, components);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        settings = new RecipeDatabase(this, true);
        recipeParser = new RecipeDatabase.Recipe(settings);
        recipeParser.parseContent(getIntent().getStringExtra("recipeContent"), false);

        unlocked = settings.isFeatureAvailable("OPEN_FUNC_ge1");

        if (!unlocked) {
            ((TextView) findViewById(R.id.textViewPrompt2)).setVisibility(View.VISIBLE);
        }

        components.clear();

        // A substance starts selected when any main component of the recipe has the same id.
        for (Component substance : settings.mainSubstances) {
            SelectableComponent foo = new SelectableComponent(substance);

            boolean exists = false;
            for (RecipeDatabase.Recipe.MainComponent mc : recipeParser.mainComponents) {
                if (mc.substance.id != foo.component.id) {
                    continue;
                }
                exists = true;
                break;
            }
            foo.selected = exists;

            // Sets enabled to true on the Component object itself; this code never sets it back to
            // false.
            if (unlocked || foo.component.id == 3 || foo.component.id == 16 || foo.component.id == 26 || foo.component.id == 38 || foo.component.id == 59 || foo.component.id == 87) {
                foo.component.enabled = true;
            }
            components.add(foo);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        settings.loadSubstanceData(true);
        for (SelectableComponent sb : components) {
            sb.component = settings.findMainSubstance(sb.component.id);
            if (unlocked || sb.component.id == 3 || sb.component.id == 16 || sb.component.id == 26 || sb.component.id == 38 || sb.component.id == 59 || sb.component.id == 87) {
                sb.component.enabled = true;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * First removes recipe components whose substance is now deselected, then appends newly
     * selected ones. Components already in the recipe keep their existing entries.
     */
    public void onBackPressed() {

        ArrayList<RecipeDatabase.Recipe.MainComponent> removes = new ArrayList<>();

        // purge deselected
        for (RecipeDatabase.Recipe.MainComponent source : recipeParser.mainComponents) {
            boolean deselected = false;
            for (SelectableComponent item : components) {
                if (source.substance.id == item.component.id) {
                    deselected= !item.selected;
                    break;
                }
            }
            // Removals are collected first, because removing from mainComponents while iterating
            // over it would throw ConcurrentModificationException.
            if (deselected) {
                removes.add(source);
            }
        }
        for (RecipeDatabase.Recipe.MainComponent remove : removes) {
            recipeParser.mainComponents.remove(remove);
        }

        // include selected
        for (SelectableComponent source : components) {
            if (!source.selected) { // deselected objects were excluded
                continue;
            }
            // check if already exists
            boolean exists = false;
            for (RecipeDatabase.Recipe.MainComponent mc : recipeParser.mainComponents) {
                if (mc.substance.id != source.component.id) {
                    continue;
                }
                exists = true;
                break;
            }
            if (!exists) { // add the newly selected component
                // A newly selected substance joins the recipe with 0 as its second constructor
                // argument.
                recipeParser.mainComponents.add(new RecipeDatabase.Recipe.MainComponent(source.component,0));
            }
        }

        Intent result = new Intent();
        result.putExtra("recipeContent", recipeParser.serialize());
        setResult(RESULT_OK, result);

        finish();
    }

    /**
     * The position is shifted by the header count, so taps on headers are ignored; taps on
     * disabled rows are ignored too.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (adapterView.getId() == R.id.listViewComponents) {
            i -= listView.getHeaderViewsCount();
            if (i<0) {
                return;
            }
            SelectableComponent foo = components.get(i);
            if (!foo.component.enabled) {
                return;
            }
            foo.selected ^= true;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Always returns true, which consumes the long press so the regular click handler does not
     * also fire.
     */
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

        if (!unlocked) {
            Toast.makeText(this, R.string.MessageLongClickMain, Toast.LENGTH_LONG).show();
            return true;
        }
        i -= listView.getHeaderViewsCount();
        if (i<0) {
            return true;
        }
        Intent consistFuturesIntent = new Intent(this, ConsistFuturesActivity.class);
        // The substance id is narrowed to int for the "id" extra. Request code 1 is handled in
        // onActivityResult.
        consistFuturesIntent.putExtra("id", (int) components.get(i).component.id);
        startActivityForResult(consistFuturesIntent, 1);

        return true;
    }

    /**
     * Reuses convertView when given one. Disabled rows end up pink (#FFE0E0); enabled rows are
     * green (#A0FFA0) when selected and white otherwise, as set by the second background call.
     */
    public static class ComponentAdapter extends ArrayAdapter<SelectableComponent> {
        public int layoutResId;

        public ComponentAdapter(Context context, int layoutResourceId, ArrayList<SelectableComponent> items) {
            super(context, layoutResourceId, items);
            layoutResId = layoutResourceId;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            SelectableComponent item = getItem(position);
            View resultView = null;
            resultView = (convertView == null) ?
                    LayoutInflater.from(getContext()).inflate(layoutResId, null) :
                    convertView;

            ((ConstraintLayout) resultView.findViewById(R.id.clRow)).setBackgroundColor(item.selected ? Color.parseColor("#A0FFA0") : Color.parseColor("#FFFFFF"));

            ((ConstraintLayout) resultView.findViewById(R.id.clRow)).setBackgroundColor(item.component.enabled ? (item.selected ? Color.parseColor("#A0FFA0") : Color.parseColor("#FFFFFF")) : Color.parseColor("#FFE0E0"));

            ((TextView) resultView.findViewById(R.id.name)).setText(item.component.name);

            ((TextView) resultView.findViewById(R.id.hardness)).setText(String.valueOf(item.component.hd));

            ((TextView) resultView.findViewById(R.id.cleansingQualities)).setText(String.valueOf(item.component.cl));

            ((TextView) resultView.findViewById(R.id.emollientQualities)).setText(String.valueOf(item.component.em));

            ((TextView) resultView.findViewById(R.id.bubblingFoam)).setText(String.valueOf(item.component.bu));

            ((TextView) resultView.findViewById(R.id.creamyFoam)).setText(String.valueOf(item.component.cr));

            ((TextView) resultView.findViewById(R.id.iodineNumber)).setText(String.valueOf(item.component.io));

            return resultView;
        }
    }

    /**
     * Pairs a substance with the selection flag that the adapter colours and onBackPressed reads.
     */
    public static class SelectableComponent {
        public Component component;
        public boolean selected;

        public SelectableComponent(Component comp) {
            component = null;
            selected = false;
            component = comp;
        }
    }

}
