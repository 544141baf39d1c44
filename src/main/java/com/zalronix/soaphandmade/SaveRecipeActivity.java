/*
 * Lets the user name, comment on and rate (0 to 5 stars) a recipe, then store it through
 * RecipeDatabase as a new record or over the record it was opened for. onCreate reads the id,
 * comment, rating and serialized content from the launching Intent. Star taps change recipeQuality
 * and redraw the stars through updateRatingStars. Either save button first rewrites recipeContent
 * with buildRecipeContent, so that its COMMENT and QUALITY entries match the screen. It then calls
 * upsertRecipe and returns the resulting id, comment and rating to the caller before closing.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.cache.db.RecipeDatabase;

import java.util.ArrayList;

public class SaveRecipeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Opened in onCreate before any click can arrive, so the save branches of onClick can rely on
     * it.
     */
    public RecipeDatabase recipeStore;
    /**
     * Star count from 0 to 5; it is also written into the content's QUALITY entry and returned in
     * the result.
     */
    public long recipeQuality = 0;
    /**
     * 0 means the recipe has no stored record yet; any other value is the record that the "save as
     * current" button overwrites.
     */
    public long recipeId = 0;
    /**
     * Semicolon-separated entry list handed in by the caller; it is replaced by the rebuilt text
     * just before saving.
     */
    public String recipeContent = "";



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_recipe);

        // A missing "recipeID" extra falls back to 0, which is treated below as a new, unsaved
        // recipe.
        recipeId = getIntent().getLongExtra("recipeID", 0);
        ((EditText)findViewById(R.id.editTextComment)).setText(getIntent().getStringExtra("recipeComment"));
        recipeQuality = getIntent().getLongExtra("recipeQuality", 0);
        // getStringExtra yields null when the extra is absent, and buildRecipeContent splits this
        // value, so callers are expected to pass it.
        recipeContent = getIntent().getStringExtra("recipeContent");

        ((ImageView)findViewById(R.id.imageViewRating1)).setOnClickListener(this);
        ((ImageView)findViewById(R.id.imageViewRating2)).setOnClickListener(this);
        ((ImageView)findViewById(R.id.imageViewRating3)).setOnClickListener(this);
        ((ImageView)findViewById(R.id.imageViewRating4)).setOnClickListener(this);
        ((ImageView)findViewById(R.id.imageViewRating5)).setOnClickListener(this);

        ((TextView)findViewById(R.id.buttonSaveRecipeAsNew)).setOnClickListener(this);
        ((TextView)findViewById(R.id.buttonSaveRecipeAsCurrent)).setOnClickListener(this);
        ((TextView)findViewById(R.id.buttonCancel)).setOnClickListener(this);

        // Created before the id check because the existing-recipe branch reads the stored name
        // from it.
        recipeStore = new RecipeDatabase(this, true);

        // With no stored record there is nothing to overwrite, so only "save as new" stays
        // visible.
        if(recipeId == 0) {
            ((TextView) findViewById(R.id.buttonSaveRecipeAsCurrent)).setVisibility(View.GONE);
        }
        else {
            String name = recipeStore.getRecipeName(recipeId);
            ((TextView) findViewById(R.id.editTextName)).setText(name);
        }


        // Draws the stars for the rating that was passed in; for example, 3 lights stars one to
        // three.
        updateRatingStars();
    }

    @Override
    public void onResume() {
        // Focus is cleared after super.onResume, so the name field does not start out focused each
        // time the screen resumes.
        super.onResume();
        ((EditText)findViewById(R.id.editTextName)).clearFocus();
    }

    // Replaces the COMMENT entry with the current comment and stores the rating as one QUALITY entry
    public String buildRecipeContent(String sourceContent) {
        // Set when any RATING or QUALITY entry is met; if none is met, one is appended at the end
        // instead.
        boolean qualityFound = false;
        String rebuiltContent = "";
        // Each segment is one entry, and its kind is read from the value stored under the empty
        // key.
        for (String keyValueText : sourceContent.split("\\;")) {
            ArrayList<RecipeDatabase.KeyValue> keyValues = RecipeDatabase.parseKeyValues(keyValueText);
            String key = RecipeDatabase.getValue(keyValues, "");
            if(key.equals("COMMENT")) {
                String comment = ((EditText)findViewById(R.id.editTextComment)).getText().toString();
                // The edited comment is stored as Base64 of its default-charset bytes; the Base64
                // output contains no ';', ',' or '<', so the comment text cannot split the entry.
                rebuiltContent += "COMMENT,VALUE<" + Base64.encodeToString(comment.getBytes(), Base64.DEFAULT);
            }
            else if(key.equals("RATING") || key.equals("QUALITY")) {
                qualityFound = true;
                // Old RATING and QUALITY entries are both rewritten as QUALITY with the current
                // star count, and the ';' is added here because continue skips the shared one
                // below. For example, kinds NAME, RATING, COMMENT with 4 stars keep NAME as it is,
                // turn RATING into "QUALITY,VALUE<#4;" and re-encode COMMENT. Every such entry is
                // rewritten, so two of them give two QUALITY entries.
                rebuiltContent += "QUALITY,VALUE<#" + String.valueOf(recipeQuality) + ";";
                continue;
            }
            else {
                // Entries of any other kind are copied verbatim.
                rebuiltContent += keyValueText;
            }
            // Restores the separator that split removed.
            rebuiltContent += ";";
        }

        if(!qualityFound) {
            // Content without a rating entry gains one at the end, so the saved text carries the
            // current rating.
            rebuiltContent += "QUALITY,VALUE<#" + String.valueOf(recipeQuality) + ";";
        }

        return rebuiltContent;
    }

    /**
     * Sets each star image on or off from recipeQuality: stars one to N are lit and the rest are
     * off. Levels 0 to 4 share the final statement that turns star five off, while level 5 lights
     * all five stars and returns before that statement.
     */
    public void updateRatingStars() {
        if(recipeQuality == 0) {
            ((ImageView) findViewById(R.id.imageViewRating1)).setImageResource(android.R.drawable.btn_star_big_off);
            ((ImageView) findViewById(R.id.imageViewRating2)).setImageResource(android.R.drawable.btn_star_big_off);
            ((ImageView) findViewById(R.id.imageViewRating3)).setImageResource(android.R.drawable.btn_star_big_off);
            ((ImageView) findViewById(R.id.imageViewRating4)).setImageResource(android.R.drawable.btn_star_big_off);
        }
        else if(recipeQuality == 1) {
            ((ImageView) findViewById(R.id.imageViewRating1)).setImageResource(android.R.drawable.btn_star_big_on);
            ((ImageView) findViewById(R.id.imageViewRating2)).setImageResource(android.R.drawable.btn_star_big_off);
            ((ImageView) findViewById(R.id.imageViewRating3)).setImageResource(android.R.drawable.btn_star_big_off);
            ((ImageView) findViewById(R.id.imageViewRating4)).setImageResource(android.R.drawable.btn_star_big_off);
        }
        else if(recipeQuality == 2) {
            ((ImageView) findViewById(R.id.imageViewRating1)).setImageResource(android.R.drawable.btn_star_big_on);
            ((ImageView) findViewById(R.id.imageViewRating2)).setImageResource(android.R.drawable.btn_star_big_on);
            ((ImageView) findViewById(R.id.imageViewRating3)).setImageResource(android.R.drawable.btn_star_big_off);
            ((ImageView) findViewById(R.id.imageViewRating4)).setImageResource(android.R.drawable.btn_star_big_off);
        }
        else if(recipeQuality == 3) {
            ((ImageView) findViewById(R.id.imageViewRating1)).setImageResource(android.R.drawable.btn_star_big_on);
            ((ImageView) findViewById(R.id.imageViewRating2)).setImageResource(android.R.drawable.btn_star_big_on);
            ((ImageView) findViewById(R.id.imageViewRating3)).setImageResource(android.R.drawable.btn_star_big_on);
            ((ImageView) findViewById(R.id.imageViewRating4)).setImageResource(android.R.drawable.btn_star_big_off);
        }
        else if(recipeQuality == 4) {
            ((ImageView) findViewById(R.id.imageViewRating1)).setImageResource(android.R.drawable.btn_star_big_on);
            ((ImageView) findViewById(R.id.imageViewRating2)).setImageResource(android.R.drawable.btn_star_big_on);
            ((ImageView) findViewById(R.id.imageViewRating3)).setImageResource(android.R.drawable.btn_star_big_on);
            ((ImageView) findViewById(R.id.imageViewRating4)).setImageResource(android.R.drawable.btn_star_big_on);
        }
        else if(recipeQuality == 5) {
            ((ImageView) findViewById(R.id.imageViewRating1)).setImageResource(android.R.drawable.btn_star_big_on);
            ((ImageView) findViewById(R.id.imageViewRating2)).setImageResource(android.R.drawable.btn_star_big_on);
            ((ImageView) findViewById(R.id.imageViewRating3)).setImageResource(android.R.drawable.btn_star_big_on);
            ((ImageView) findViewById(R.id.imageViewRating4)).setImageResource(android.R.drawable.btn_star_big_on);
            ((ImageView) findViewById(R.id.imageViewRating5)).setImageResource(android.R.drawable.btn_star_big_on);
            // Returning here keeps the star-five-off statement below from undoing the fifth star.
            return;
        }
        else {
            // ratings outside 0..5 leave the stars untouched
            return;
        }

        ((ImageView) findViewById(R.id.imageViewRating5)).setImageResource(android.R.drawable.btn_star_big_off);
    }

    @Override
    public void onClick(View view) {
        // Tapping star N sets the rating to exactly N, so tapping the same star again leaves the
        // rating unchanged.
        if(view.getId() == R.id.imageViewRating1) {
            recipeQuality = 1;
            updateRatingStars();
        }
        else if(view.getId() == R.id.imageViewRating2) {
            recipeQuality = 2;
            updateRatingStars();
        }
        else if(view.getId() == R.id.imageViewRating3) {
            recipeQuality = 3;
            updateRatingStars();
        }
        else if(view.getId() == R.id.imageViewRating4) {
            recipeQuality = 4;
            updateRatingStars();
        }
        else if(view.getId() == R.id.imageViewRating5) {
            recipeQuality = 5;
            updateRatingStars();
        }
        else if(view.getId() == R.id.buttonSaveRecipeAsNew) {
            // Rebuilt before saving so the stored content matches the comment field and the star
            // rating.
            recipeContent = buildRecipeContent(recipeContent);

            // Id 0 asks upsertRecipe for a new record even when the screen was opened for an
            // existing one; the returned id is reported below.
            long newRecipeId = recipeStore.upsertRecipe(0, ((TextView)findViewById(R.id.editTextName)).getText().toString(), ((TextView)findViewById(R.id.editTextComment)).getText().toString(), recipeContent, recipeQuality);
            // A returned id above 0 counts as success; otherwise the failure message is shown, but
            // the result is still sent with that id.
            Toast.makeText(this, newRecipeId > 0 ? getResources().getString(R.string.recipeSaveOK) : getResources().getString(R.string.recipeSaveNO), Toast.LENGTH_SHORT).show();

            Intent intent = new Intent();
            intent.putExtra("recipeID", newRecipeId);
            // The caller gets the comment back under "comment", not under the "recipeComment" key
            // it sent.
            intent.putExtra("comment", ((TextView)findViewById(R.id.editTextComment)).getText().toString());
            intent.putExtra("recipeQuality", recipeQuality);
            setResult(RESULT_OK, intent);

            finish();
        }
        else if(view.getId() == R.id.buttonSaveRecipeAsCurrent) {
            recipeContent = buildRecipeContent(recipeContent);

            // Passes the id from the Intent so that the existing record is written over; this
            // button is hidden when that id is 0.
            long newRecipeId = recipeStore.upsertRecipe(recipeId, ((TextView)findViewById(R.id.editTextName)).getText().toString(), ((TextView)findViewById(R.id.editTextComment)).getText().toString(), recipeContent, recipeQuality);
            Toast.makeText(this, newRecipeId > 0 ? getResources().getString(R.string.recipeSaveOK) : getResources().getString(R.string.recipeSaveNO), Toast.LENGTH_SHORT).show();

            Intent intent = new Intent();
            intent.putExtra("recipeID", newRecipeId);
            intent.putExtra("comment", ((TextView)findViewById(R.id.editTextComment)).getText().toString());
            intent.putExtra("recipeQuality", recipeQuality);
            setResult(RESULT_OK, intent);

            finish();
        }
        else if(view.getId() == R.id.buttonCancel) {
            // Leaves without setResult, so the caller receives the default canceled result with no
            // data.
            finish();
        }
    }
}
