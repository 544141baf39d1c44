/*
 * Lets the user set target values and importance levels for six soap properties, searches for
 * whole-number ingredient weights for the recipe passed in the intent, and returns the result.
 * GenerateTask runs a depth-first enumeration on a worker thread and posts Bundle messages with
 * sender 5 to the handler. The handler moves the progress bar and, on success, prunes
 * zero-quantity additions, stores the recipe through RecipeDatabase and finishes with RESULT_OK.
 * The quantity and importance dialogs also post messages (sender 3 and 4), so the handler writes
 * the chosen value into the property picked by selectedId; onClick must set selectedId before
 * showing a dialog. Targets and importances are read from and written to the PROP_GEN_DATA
 * property as a comma-separated list.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.cache.db.RecipeDatabase;
import app.cache.db.RecipeDatabase.Recipe;

import java.util.Iterator;

/**
 * Acts as its own click listener for the property fields, the importance buttons and the generate
 * button, and as the change listener for checkBoxLK.
 */
public class RecipeGeneratorActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Holds a square array of doubles indexed values[row][column]; the constructor allocates it
     * with the given side and writes zero into the first six rows and columns.
     */
    public static class Matrix2 {
        public double[][] values = null;

        public Matrix2(int size) {
            values = new double[size][size];
            for (int i = 0; i < 6; i++)
                for (int j = 0; j < 6; j++)
                    values[i][j] = 0;
        }
    }

    /**
     * Search job run on its own Thread. The UI thread creates it, clears running to stop it and
     * polls finished to know whether a new run may start. Results go back only through handler
     * messages, and the chosen quantities are written straight into the shared recipe's
     * components.
     */
    public class GenerateTask implements Runnable {
        /**
         * Cleared by the UI thread to cancel; search checks it before every candidate, so a cancel
         * takes effect within one leaf evaluation. Volatile so the worker thread sees the write.
         */
        public volatile boolean running = true;
        /**
         * Set only at the end of run, before the final message is posted, so onClick treats the
         * task as busy until then.
         */
        public volatile boolean finished = false;
        /**
         * Snapshot of the lowest-scoring weights seen so far in the optimizing mode; run allocates
         * it with one slot per ingredient.
         */
        public double[] bestWeights;
        public int ingredientCount = 0;
        /**
         * Largest allowed distance between a weighted property average and its target; only the
         * non-optimizing branch of search reads it.
         */
        public double tolerance = 5;
        public boolean optimize = false;
        public Recipe recipe;
        /**
         * -1 means no combination has been scored yet; the first scored combination always
         * replaces it.
         */
        public double bestScore = -1;

        public GenerateTask(Recipe recipe, double tolerance, boolean optimize) {
            this.recipe = recipe;
            this.tolerance = tolerance;
            this.optimize = optimize;
            // Depth of the search tree: one weight position per recipe component, so a full walk
            // visits 10 to this power combinations, for example 1,000 for three components.
            ingredientCount = recipe.mainComponents.size();
        } // ctor

        /**
         * Depth-first enumeration that fills weights[index] through weights[ingredientCount-1]
         * with every candidate and evaluates each complete combination at the last position.
         * Returns true when cancelled or, in the non-optimizing mode, once a combination within
         * tolerance has been written into the recipe. Returns false after every combination under
         * the current prefix has been tried. In the optimizing mode it never stops early, so the
         * whole space is walked and the best result is kept in bestWeights and bestScore.
         */
        public final boolean search(int index, double[] weights) {
            // Ten allowed weights; the count matches the loop bound and the progress bar maximum
            // of 10 set in onCreate.
            double[] candidates = {0, 1, 2, 3, 5, 7, 11, 13, 17, 19};
            for (int i = 0; i < 10; i++) {
                if (!running)
                    return true;
                weights[index] = candidates[i];

                // Only the outermost position reports progress, once per candidate, so the bar
                // advances in ten steps as i goes from 0 to 9.
                if (index == 0) {
                    Bundle data = new Bundle();
                    data.putInt("sender", 5); // 5 - progress bar
                    // Result 2 marks a progress update; the handler only moves the bar and does
                    // not end the run.
                    data.putInt("result", 2);
                    data.putInt("i", i);
                    Message msg = handler.obtainMessage();
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                // Positions before the last one recurse; a true result from deeper levels (cancel
                // or success) is passed straight up without trying further candidates.
                if (index < ingredientCount - 1) {
                    if (search(index + 1, weights)) return true;
                } else {
                    // length reached
                    double weightSum = 0;
                    // Total weight, the divisor for every property average below.
                    for (int j = 0; j < ingredientCount; j++) {
                        weightSum += weights[j];
                    }
                    // An all-zero combination has no total weight, so it is skipped before any
                    // average divides by it; with two ingredients, (0, 0) is the first leaf and is
                    // skipped.
                    if (weightSum == 0) continue;

                    double sum;
                    // Optimizing mode scores every combination instead of accepting the first one
                    // within tolerance.
                    if (optimize) {
                        // process hardness
                        sum = 0;
                        // Weighted average of hardness: each component's hd times its weight,
                        // summed, then divided by weightSum. For hd values 60 and 30 with weights
                        // 1 and 2, the average is (60 + 60) / 3 = 40.
                        for (int j = 0; j < ingredientCount; j++) {
                            sum += recipe.mainComponents.get(j).substance.hd * weights[j];
                        }
                        double hdQuantityMin, hdQuantityMax;
                        double hdQuantityBalance = 0;
                        // Importance -1 switches from a target to an allowed range: an average
                        // inside the fixed bounds costs 0, and one outside costs a flat 100000.
                        // With the bounds 35 to 45 here, an average of 40 costs 0 and 46 costs
                        // 100000.
                        if (hdImportance == -1) { // into allowed quantity of hardness
                            hdQuantityMin = 35;
                            hdQuantityMax = 45;
                            if (sum / weightSum >= hdQuantityMin && sum / weightSum <= hdQuantityMax) hdQuantityBalance = 0; // sum ~= quantity
                            else hdQuantityBalance = 100000;
                        } else {
                            // Otherwise the cost is the squared distance from the target times the
                            // importance, so importance 0 drops the property from the score. With
                            // a target of 58, an average of 50 and importance 5, the cost is 8 * 5
                            // * 8 = 320.
                            hdQuantityBalance = Math.abs(sum / weightSum - hdQuantity);
                            hdQuantityBalance = hdQuantityBalance * hdImportance * hdQuantityBalance;
                        }

                        // process cleansing
                        sum = 0;
                        // The other five properties repeat the same average-then-cost steps, each
                        // with its own range for importance -1: cleansing 15 to 20, emollience 50
                        // to 70, bubbliness 15 to 30, creaminess 15 to 35 and iodine 0 to 60.
                        for (int j = 0; j < ingredientCount; j++) {
                            sum += recipe.mainComponents.get(j).substance.cl * weights[j];
                        }
                        double clQuantityMin, clQuantityMax;
                        double clQuantityBalance = 0;
                        if (clImportance == -1) { // into allowed quantity of cleansing
                            clQuantityMin = 15;
                            clQuantityMax = 20;
                            if (sum / weightSum >= clQuantityMin && sum / weightSum <= clQuantityMax) clQuantityBalance = 0; // sum ~= quantity
                            else clQuantityBalance = 100000;
                        } else {
                            clQuantityBalance = Math.abs(sum / weightSum - clQuantity);
                            clQuantityBalance = clQuantityBalance * clImportance * clQuantityBalance;
                        }

                        // process emollience
                        sum = 0;
                        for (int j = 0; j < ingredientCount; j++) {
                            sum += recipe.mainComponents.get(j).substance.em * weights[j];
                        }
                        double emQuantityMin, emQuantityMax;
                        double emQuantityBalance = 0;
                        if (emImportance == -1) { // into allowed quantity of emollience
                            emQuantityMin = 50;
                            emQuantityMax = 70;
                            if (sum / weightSum >= emQuantityMin && sum / weightSum <= emQuantityMax) emQuantityBalance = 0; // sum ~= quantity
                            else emQuantityBalance = 100000;
                        } else {
                            emQuantityBalance = Math.abs(sum / weightSum - emQuantity);
                            emQuantityBalance = emQuantityBalance * emImportance * emQuantityBalance;
                        }

                        // process bubbliness
                        sum = 0;
                        for (int j = 0; j < ingredientCount; j++) {
                            sum += recipe.mainComponents.get(j).substance.bu * weights[j];
                        }
                        double buQuantityMin, buQuantityMax;
                        double buQuantityBalance = 0;
                        if (buImportance == -1) { // into allowed quantity of bubbliness
                            buQuantityMin = 15;
                            buQuantityMax = 30;
                            if (sum / weightSum >= buQuantityMin && sum / weightSum <= buQuantityMax) buQuantityBalance = 0; // sum ~= quantity
                            else buQuantityBalance = 100000;
                        } else {
                            buQuantityBalance = Math.abs(sum / weightSum - buQuantity);
                            buQuantityBalance = buQuantityBalance * buImportance * buQuantityBalance;
                        }

                        // process creaminess
                        sum = 0;
                        for (int j = 0; j < ingredientCount; j++) {
                            sum += recipe.mainComponents.get(j).substance.cr * weights[j];
                        }
                        double crQuantityMin, crQuantityMax;
                        double crQuantityBalance = 0;
                        if (crImportance == -1) { // into allowed quantity of creaminess
                            crQuantityMin = 15;
                            crQuantityMax = 35;
                            if (sum / weightSum >= crQuantityMin && sum / weightSum <= crQuantityMax) crQuantityBalance = 0; // sum ~= quantity
                            else crQuantityBalance = 100000;
                        } else {
                            crQuantityBalance = Math.abs(sum / weightSum - crQuantity);
                            crQuantityBalance = crQuantityBalance * crImportance * crQuantityBalance;
                        }

                        // process iodine
                        sum = 0;
                        for (int j = 0; j < ingredientCount; j++) {
                            sum += recipe.mainComponents.get(j).substance.io * weights[j];
                        }
                        double ioQuantityMin, ioQuantityMax;
                        double ioQuantityBalance = 0;
                        if (ioImportance == -1) { // into allowed quantity of iodine
                            ioQuantityMin = 0;
                            ioQuantityMax = 60;
                            if (sum / weightSum >= ioQuantityMin && sum / weightSum <= ioQuantityMax) ioQuantityBalance = 0; // sum ~= quantity
                            else ioQuantityBalance = 100000;
                        } else {
                            ioQuantityBalance = Math.abs(sum / weightSum - ioQuantity);
                            ioQuantityBalance = ioQuantityBalance * ioImportance * ioQuantityBalance;
                        }
                        // Sum of the six property costs; lower is better, and when every
                        // importance is 0 each combination scores 0.
                        double totalScore = hdQuantityBalance + clQuantityBalance + emQuantityBalance + buQuantityBalance + crQuantityBalance + ioQuantityBalance;
                        // Only a strictly lower score replaces the best, so among equal scores the
                        // first combination in enumeration order is kept. The copy is needed
                        // because weights keeps changing as the search goes on.
                        if (bestScore != -1) {
                            if (bestScore > totalScore) {
                                bestScore = totalScore;
                                for (int k = 0; k < ingredientCount; k++) {
                                    bestWeights[k] = weights[k];
                                }
                            }
                        } else {
                            bestScore = totalScore;
                            for (int k = 0; k < ingredientCount; k++) {
                                bestWeights[k] = weights[k];
                            }
                        }
                    } else {
                        // process hardness
                        sum = 0;
                        // Non-optimizing mode: each property average must lie within tolerance of
                        // its target, checked in turn, and the first one outside moves on to the
                        // next candidate. With tolerance 1 and a hardness target of 58, an average
                        // of 57.5 passes and 59.2 does not.
                        for (int j = 0; j < ingredientCount; j++) {
                            sum += recipe.mainComponents.get(j).substance.hd * weights[j];
                        }
                        if (Math.abs(sum / weightSum - hdQuantity) > tolerance) continue;

                        // process cleansing
                        sum = 0;
                        for (int j = 0; j < ingredientCount; j++) {
                            sum += recipe.mainComponents.get(j).substance.cl * weights[j];
                        }
                        if (Math.abs(sum / weightSum - clQuantity) > tolerance) continue;

                        // process emollience
                        sum = 0;
                        for (int j = 0; j < ingredientCount; j++) {
                            sum += recipe.mainComponents.get(j).substance.em * weights[j];
                        }
                        if (Math.abs(sum / weightSum - emQuantity) > tolerance) continue;

                        // process bubbliness
                        sum = 0;
                        for (int j = 0; j < ingredientCount; j++) {
                            sum += recipe.mainComponents.get(j).substance.bu * weights[j];
                        }
                        if (Math.abs(sum / weightSum - buQuantity) > tolerance) continue;

                        // process creaminess
                        sum = 0;
                        for (int j = 0; j < ingredientCount; j++) {
                            sum += recipe.mainComponents.get(j).substance.cr * weights[j];
                        }
                        if (Math.abs(sum / weightSum - crQuantity) > tolerance) continue;

                        // process iodine
                        sum = 0;
                        for (int j = 0; j < ingredientCount; j++) {
                            sum += recipe.mainComponents.get(j).substance.io * weights[j];
                        }
                        if (Math.abs(sum / weightSum - ioQuantity) > tolerance) continue;

                        // success
                        for (int j = 0; j < ingredientCount; j++) {
                            // The first combination that passes all six checks is written into the
                            // recipe, each weight scaled by 10, so a weight of 7 becomes a
                            // quantity of 70; returning true then stops the search at every level.
                            recipe.mainComponents.get(j).quantity = (int) weights[j] * 10;
                        }
                        return true;
                    }
                }
            }

            // Every candidate at this position has been tried; in the optimizing mode this is how
            // the whole search normally ends, not only a miss.
            return false; // failure
        }

        /**
         * Allocates the working arrays, runs the search from position 0 and reports one final
         * result code: 0 means quantities were written, 1 means nothing within tolerance was
         * found, and 3 means the user stopped the search.
         */
        public void run() {
            int stopReason = 0;
            bestWeights = new double[ingredientCount];
            double[] weights = new double[ingredientCount];
            // search returns false only after a full walk that was not cancelled. In the
            // optimizing mode that is the normal end, and the best weights are scaled by 10 into
            // the recipe. In the other mode false means no combination met the tolerance.
            if (!search(0, weights)) {
                if (optimize) {
                    for (int k = 0; k < ingredientCount; k++) {
                        recipe.mainComponents.get(k).quantity = (int) bestWeights[k] * 10;
                        Log.d("DBX","----" + bestWeights[k]);
                    }
                } else {
                    stopReason = 1; // not found
                }
            }
            // A cancel overrides the reason; after a cancelled optimizing run the recipe
            // quantities stay as they were, because search returned true before any copy.
            if (!running)
                stopReason = 3;

            // Set before the message is posted, so once the handler resets the button, the next
            // click starts a new run instead of trying to stop this one.
            finished = true;

            Bundle data = new Bundle();
            data.putInt("sender", 5); // 5 - progress bar
            data.putInt("result", stopReason);
            Message msg = handler.obtainMessage();
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    public Thread generateThread;
    public GenerateTask generateTask;
    /**
     * Handles every message on the looper of the thread that created the activity, so the search
     * thread reaches the views only through it. sender 5 carries search progress or a result code,
     * while 3 and 4 come from the OK buttons of the quantity and importance dialogs; other senders
     * are ignored.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            int sender = data.getInt("sender");
            if (sender == 5) { // progress bar
                int res = data.getInt("result");
                // Any code other than 2 ends the run: the bar is filled and the button caption
                // returns to the generate label.
                if (res != 2) {
                    ((ProgressBar) findViewById(R.id.progressBar)).setProgress(10); // set max progress
                    ((TextView) findViewById(R.id.buttonGenerate)).setText(R.string.generate);
                }

                // Result 0 follows either a completed optimizing walk or a non-optimizing match;
                // both leave the new quantities in recipe.
                if (res == 0) {
                    ((TextView) findViewById(R.id.textViewGRemarkMessage)).setText(R.string.genRecFound);
                    Toast.makeText(RecipeGeneratorActivity.this, R.string.genRecFound, Toast.LENGTH_SHORT).show();

                    // Stores the values as six quantities followed by six importances, the
                    // 12-field layout that onCreate reads back.
                    prefs.setTextProperty("PROP_GEN_DATA", new StringBuilder().append(hdQuantity).append(",").append(clQuantity).append(",").append(emQuantity).append(",").append(buQuantity).append(",").append(crQuantity).append(",").append(ioQuantity).append(",").append(hdImportance).append(",").append(clImportance).append(",").append(emImportance).append(",").append(buImportance).append(",").append(crImportance).append(",").append(ioImportance).toString()); // PROP_GEN_DATA

                    // remove unused
                    boolean found = false;
                    // Removes components that have quantity 0 and are absent from baseRecipe,
                    // matched by substance id. Zero-weight substances added through checkBoxUF
                    // disappear, while zero quantities of original components stay. The list is
                    // changed inside a for-each, so each removal breaks out and the scan restarts
                    // until a full pass removes nothing.
                    do {
                        found = false;
                        for (Recipe.MainComponent currentComponent : recipe.mainComponents) {
                            if (currentComponent.quantity == 0) {
                                boolean componentFound = false;
                                for (Recipe.MainComponent baseComponent : baseRecipe.mainComponents) {
                                    if (currentComponent.substance.id == baseComponent.substance.id) {
                                        componentFound = true;
                                        break;
                                    }
                                }
                                if (!componentFound) {
                                    recipe.mainComponents.remove(currentComponent);
                                    found = true;
                                    break;
                                }
                            }
                        }
                    } while (found);

                    // The pruned recipe is saved under PROP_CURRENT_RECIPE, and the activity
                    // closes with RESULT_OK.
                    prefs.setTextProperty("PROP_CURRENT_RECIPE", recipe.serialize());

                    RecipeGeneratorActivity.this.setResult(RESULT_OK);
                    finish();
                }
                else
                if (res == 1) {
                    // The failure text depends on whether OPEN_FUNC_g9 is available; onCreate uses
                    // the same check to decide whether the importance buttons react to clicks.
                    if (prefs.isFeatureAvailable("OPEN_FUNC_g9")) {
                        ((TextView) findViewById(R.id.textViewGRemarkMessage)).setText(R.string.noGenRec);
                        Toast.makeText(RecipeGeneratorActivity.this, R.string.noGenRec, Toast.LENGTH_SHORT).show();
                    } else {
                        ((TextView) findViewById(R.id.textViewGRemarkMessage)).setText(R.string.noGenRecX);
                        Toast.makeText(RecipeGeneratorActivity.this, R.string.noGenRecX, Toast.LENGTH_SHORT).show();
                    }
                } else if (res == 2) {// working
                    int i = data.getInt("i");
                    ((ProgressBar) findViewById(R.id.progressBar)).setProgress(i);
                }
                // Search messages return here, so the quantity labels are refreshed only after a
                // dialog result.
                return;

            } else if (sender == 3) { // result from OK in quantity dialog
                // evaluate quantity value from user input
                String quantityRawValue = quantityInput.getText().toString();
                // An empty field counts as 0. The text is parsed as a decimal and rounded to the
                // nearest whole number, so 37.5 becomes 38.
                if (quantityRawValue.length() == 0) quantityRawValue = "0";

                // onClick set selectedId just before it showed the dialog; it decides which
                // property target receives the value.
                if (selectedId == R.id.textViewHd) {
                    hdQuantity = Math.round(Double.parseDouble(quantityRawValue));
                } else
                if (selectedId == R.id.textViewCl) {
                    clQuantity = Math.round(Double.parseDouble(quantityRawValue));
                } else
                if (selectedId == R.id.textViewEm) {
                    emQuantity = Math.round(Double.parseDouble(quantityRawValue));
                } else
                if (selectedId == R.id.textViewBu) {
                    buQuantity = Math.round(Double.parseDouble(quantityRawValue));
                } else
                if (selectedId == R.id.textViewCr) {
                    crQuantity = Math.round(Double.parseDouble(quantityRawValue));
                } else
                if (selectedId == R.id.textViewIo) {
                    ioQuantity = Math.round(Double.parseDouble(quantityRawValue));
                }
            } else if (sender == 4) { // result from OK in importance dialog
                // get check state from input RadioButtons
                long importanceLevel = radioNone.isChecked() ? 0 : radioOne.isChecked() ? 1 : radioTwo.isChecked() ? 2 : radioFive.isChecked() ? 5 : radioAll.isChecked() ? -1 : 0;

                // refresh button label
                if (selectedId == R.id.buttonHd) {
                    hdImportance = importanceLevel;
                    // field quantity can be hidden with refreshQuantities()
                } else if (selectedId == R.id.buttonCl) {
                    clImportance = importanceLevel;
                    // field quantity can be hidden with refreshQuantities()
                } else if (selectedId == R.id.buttonEm) {
                    emImportance = importanceLevel;
                    // field quantity can be hidden with refreshQuantities()
                } else if (selectedId == R.id.buttonBu) {
                    buImportance = importanceLevel;
                    // field quantity can be hidden with refreshQuantities()
                } else if (selectedId == R.id.buttonCr) {
                    crImportance = importanceLevel;
                    // field quantity can be hidden with refreshQuantities()
                } else if (selectedId == R.id.buttonIo) {
                    ioImportance = importanceLevel;
                    // field quantity can be hidden with refreshQuantities()
                }
                // Captions are refreshed here; refreshQuantities below then shows "-" for
                // properties whose importance became 0 or -1.
                refreshImportanceLabels();
            } else {
                return;
            }
            refreshQuantities();
        }
    };

    /**
     * Leaving through back stores the current targets and importances in the same 12-field
     * PROP_GEN_DATA format used after a successful run, so they are restored next time.
     */
    @Override
    public void onBackPressed() {
        prefs.setTextProperty("PROP_GEN_DATA", new StringBuilder().append(hdQuantity).append(",").append(clQuantity).append(",").append(emQuantity).append(",").append(buQuantity).append(",").append(crQuantity).append(",").append(ioQuantity).append(",").append(hdImportance).append(",").append(clImportance).append(",").append(emImportance).append(",").append(buImportance).append(",").append(crImportance).append(",").append(ioImportance).toString()); // PROP_GEN_DATA
        super.onBackPressed();
    }

    /**
     * Receives clicks on the quantity fields, the importance buttons and the generate button.
     */
    public void onClick(View v) {
        int id = v.getId();
        // Each quantity field records itself in selectedId and preloads the dialog input with its
        // current target before showing the dialog.
        if (id == R.id.textViewHd) {
            selectedId = R.id.textViewHd;
            quantityInput.setText(String.valueOf(hdQuantity));
            quantityDialog.show();
        } else if (id == R.id.textViewCl) {
            selectedId = R.id.textViewCl;
            quantityInput.setText(String.valueOf(clQuantity));
            quantityDialog.show();
        } else if (id == R.id.textViewEm) {
            selectedId = R.id.textViewEm;
            quantityInput.setText(String.valueOf(emQuantity));
            quantityDialog.show();
        } else if (id == R.id.textViewBu) {
            selectedId = R.id.textViewBu;
            quantityInput.setText(String.valueOf(buQuantity));
            quantityDialog.show();
        } else if (id == R.id.textViewCr) {
            selectedId = R.id.textViewCr;
            quantityInput.setText(String.valueOf(crQuantity));
            quantityDialog.show();
        } else if (id == R.id.textViewIo) {
            selectedId = R.id.textViewIo;
            quantityInput.setText(String.valueOf(ioQuantity));
            quantityDialog.show();

        } else if (id == R.id.buttonHd) {
            // Each importance button records itself in selectedId and checks the radio button for
            // its current level before showing the dialog.
            selectedId = R.id.buttonHd;
            checkImportance(hdImportance);
            importanceDialog.show();

        } else if (id == R.id.buttonCl) {
            selectedId = R.id.buttonCl;
            checkImportance(clImportance);
            importanceDialog.show();

        } else if (id == R.id.buttonEm) {
            selectedId = R.id.buttonEm;
            checkImportance(emImportance);
            importanceDialog.show();

        } else if (id == R.id.buttonBu) {
            selectedId = R.id.buttonBu;
            checkImportance(buImportance);
            importanceDialog.show();

        } else if (id == R.id.buttonCr) {
            selectedId = R.id.buttonCr;
            checkImportance(crImportance);
            importanceDialog.show();

        } else if (id == R.id.buttonIo) {
            selectedId = R.id.buttonIo;
            checkImportance(ioImportance);
            importanceDialog.show();

        } else if (id == R.id.buttonGenerate) {

            // Before the first run generateTask is null, so reading finished throws; that is taken
            // as stopped, and the click starts a search.
            boolean isStopped = false;
            try {
                isStopped = generateTask.finished;
            } catch (Exception ex) {
                isStopped = true;
            }

            if (isStopped) {
                ((ProgressBar) findViewById(R.id.progressBar)).setProgress(0);

                // When checkBoxUF is checked, substances from the fixed id list are added with
                // quantity 0. Each of the six passes adds the first listed id not already among
                // the components, so an id already present is not added again.
                if (((CheckBox) findViewById(R.id.checkBoxUF)).isChecked()) {
                    // add unused oils
                    for (int times = 0; times < 6; times++) {
                        int[] subs = new int[]{72, 26, 23, 69, 56, 40};
                        for (int z = 0; z < 6; z++) {
                            boolean found = false;
                            for (Recipe.MainComponent component : recipe.mainComponents) {
                                if (component.substance.id == subs[z]) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                continue;
                            }
                            // Inserting at index 0 puts the added substances first, so they fill
                            // the outermost search positions, including the one that drives the
                            // progress bar.
                            recipe.mainComponents.add(0, new Recipe.MainComponent(prefs.findMainSubstance(subs[z]), 0));
                            break;
                        }
                    }
                }

                // An empty recipe starts no search, and the button keeps its generate caption.
                if (recipe.mainComponents.size() > 0) {
                    // The tolerance is 10 with checkBoxDV checked and 1 otherwise; only the
                    // non-optimizing branch reads it, and this call always asks for optimizing.
                    generateTask = new GenerateTask(recipe,
                            ((CheckBox) findViewById(R.id.checkBoxDV)).isChecked() ? 10 : 1,
                            /** pick the best solution or the first if all is equal */ true);
                    generateThread = new Thread(generateTask);
                    generateThread.start();
                    ((TextView) findViewById(R.id.buttonGenerate)).setText(R.string.generateStop);
                }
            } else {
                // A click while a run is active clears running; the worker then returns from
                // search and posts result 3, which resets the button.
                try {
                    generateTask.running = false;
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Builds a 6 by 6 Matrix2 and keeps no reference to it.
     */
    public RecipeGeneratorActivity() {
        new Matrix2(6);
    }


    /** Database */
    public RecipeDatabase prefs = null;
    /** Base recipe */
    public Recipe baseRecipe = null;
    /** Recipe being generated */
    public Recipe recipe = null;

    /** Quantity input dialog */
    public AlertDialog.Builder quantityDialogBuilder = null;
    /**
     * Built once in onCreate and reused for all six properties; selectedId tells the handler which
     * property the dialog was opened for.
     */
    public AlertDialog quantityDialog = null;
    /** Quantity input in pop-up dialog */
    public EditText quantityInput = null;
    /** Importance selector dialog */
    public AlertDialog.Builder importanceDialogBuilder = null;
    public AlertDialog importanceDialog = null;
    /** Importance radio buttons */
    public RadioButton radioNone = null;
    public RadioButton radioOne = null;
    public RadioButton radioTwo = null;
    public RadioButton radioFive = null;
    public RadioButton radioAll = null;
    /** ID of button which user clicked */
    public int selectedId = 0;

    /**
     * Value of hardness.
     */
    public long hdQuantity = 58;
    /**
     * Value of cleansing.
     */
    public long clQuantity = 20;
    /**
     * Value of emollience.
     */
    public long emQuantity = 37;
    /**
     * Value of bubbliness.
     */
    public long buQuantity = 20;
    /**
     * Value of creaminess.
     */
    public long crQuantity = 37;
    /**
     * Value of iodine.
     */
    public long ioQuantity = 40;

    /**
     * Importance of hardness.
     */
    public long hdImportance = 5;
    /**
     * Importance of cleansing.
     */
    public long clImportance = 5;
    /**
     * Importance of emollience.
     */
    public long emImportance = 5;
    /**
     * Importance of bubbliness.
     */
    public long buImportance = 5;
    /**
     * Importance of creaminess.
     */
    public long crImportance = 5;
    /**
     * Importance of iodine.
     */
    public long ioImportance = 5;

    /**
     * Restores saved targets, parses the incoming recipe twice, builds both dialogs and wires the
     * listeners. The two refresh calls run last so the labels show the restored values.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipe_generator);

        // initialize database
        prefs = new RecipeDatabase(this, true);

        // PROP_GEN_DATA may hold six quantities only, or six quantities plus six importances; a
        // missing value or any other field count leaves the defaults. A parse error is swallowed:
        // fields assigned before the bad one keep their new values, and the rest keep their
        // defaults.
        try {
            String savedGenData = prefs.getTextProperty("PROP_GEN_DATA");
            if (savedGenData == null) ;
            else {
                String[] dataArray = savedGenData.split("\\,");
                if (dataArray.length == 6) {
                    hdQuantity = Integer.parseInt(dataArray[0]);
                    clQuantity = Integer.parseInt(dataArray[1]);
                    emQuantity = Integer.parseInt(dataArray[2]);
                    buQuantity = Integer.parseInt(dataArray[3]);
                    crQuantity = Integer.parseInt(dataArray[4]);
                    ioQuantity = Integer.parseInt(dataArray[5]);
                } else
                if (dataArray.length == 12) {
                    hdQuantity = Integer.parseInt(dataArray[0]);
                    clQuantity = Integer.parseInt(dataArray[1]);
                    emQuantity = Integer.parseInt(dataArray[2]);
                    buQuantity = Integer.parseInt(dataArray[3]);
                    crQuantity = Integer.parseInt(dataArray[4]);
                    ioQuantity = Integer.parseInt(dataArray[5]);
                    hdImportance = Integer.parseInt(dataArray[6]);
                    clImportance = Integer.parseInt(dataArray[7]);
                    emImportance = Integer.parseInt(dataArray[8]);
                    buImportance = Integer.parseInt(dataArray[9]);
                    crImportance = Integer.parseInt(dataArray[10]);
                    ioImportance = Integer.parseInt(dataArray[11]);
                }
            }
        } catch (Exception ex) {
        }

        // Both recipes are parsed from the same intent content. recipe is changed by the search,
        // while baseRecipe stays as the reference the handler uses to decide which zero-quantity
        // components to remove.
        baseRecipe = new Recipe(prefs);
        recipe = new Recipe(prefs);
        baseRecipe.parseContent(getIntent().getStringExtra("content"), false);
        recipe.parseContent(getIntent().getStringExtra("content"), false);

        // Only when OPEN_FUNC_g9 is available is textViewTitle2 hidden and do the importance
        // buttons get a click listener; otherwise importances stay at their loaded or default
        // values.
        if (prefs.isFeatureAvailable("OPEN_FUNC_g9")) {
            ((TextView) findViewById(R.id.textViewTitle2)).setVisibility(View.GONE);

            // set listeners
            ((TextView) findViewById(R.id.buttonHd)).setOnClickListener(this);
            ((TextView) findViewById(R.id.buttonCl)).setOnClickListener(this);
            ((TextView) findViewById(R.id.buttonEm)).setOnClickListener(this);
            ((TextView) findViewById(R.id.buttonBu)).setOnClickListener(this);
            ((TextView) findViewById(R.id.buttonCr)).setOnClickListener(this);
            ((TextView) findViewById(R.id.buttonIo)).setOnClickListener(this);
        }

        // create dialog for entering quantity
        quantityDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_quantity, null);
        quantityDialogBuilder.setView(dialogView);
        quantityInput = (EditText) dialogView.findViewById(R.id.editTextDialogQuantityInput);
        InputFilter filter = new RecipeActivity.DecimalInputFilter(2, 3);
        quantityInput.setFilters(new InputFilter[]{filter});

        // The OK button does not apply the value itself: it posts a sender 3 message, and the
        // handler reads quantityInput and selectedId. With setCancelable(false) the dialog closes
        // only through its buttons.
        quantityDialogBuilder.setCancelable(false).setPositiveButton(getResources().getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Bundle data = new Bundle();
                        data.putInt("sender", 3); // sender is quantity
                        Message msg = handler.obtainMessage();
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }).setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        quantityDialog = quantityDialogBuilder.create();

        // create dialog for selecting importance
        importanceDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        inflater = LayoutInflater.from(this);
        dialogView = inflater.inflate(R.layout.dialog_importance, null);
        importanceDialogBuilder.setView(dialogView);

        // The radio buttons stand for importance 0, 1, 2, 5 and -1 in this order, the mapping that
        // checkImportance and the handler both use.
        radioNone = (RadioButton) dialogView.findViewById(R.id.radioButton1);
        radioOne = (RadioButton) dialogView.findViewById(R.id.radioButton2);
        radioTwo = (RadioButton) dialogView.findViewById(R.id.radioButton3);
        radioFive = (RadioButton) dialogView.findViewById(R.id.radioButton4);
        radioAll = (RadioButton) dialogView.findViewById(R.id.radioButtonA);

        // Same pattern for importance: OK posts a sender 4 message, and the handler reads which
        // radio button is checked.
        importanceDialogBuilder.setCancelable(false).setPositiveButton(getResources().getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Bundle data = new Bundle();
                        data.putInt("sender", 4); // sender is importance
                        Message msg = handler.obtainMessage();
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }).setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        importanceDialog = importanceDialogBuilder.create();

        // set listeners
        ((TextView) findViewById(R.id.textViewHd)).setOnClickListener(this);
        ((TextView) findViewById(R.id.textViewCl)).setOnClickListener(this);
        ((TextView) findViewById(R.id.textViewEm)).setOnClickListener(this);
        ((TextView) findViewById(R.id.textViewBu)).setOnClickListener(this);
        ((TextView) findViewById(R.id.textViewCr)).setOnClickListener(this);
        ((TextView) findViewById(R.id.textViewIo)).setOnClickListener(this);

        ((TextView) findViewById(R.id.buttonGenerate)).setOnClickListener(this);
        ((CheckBox) findViewById(R.id.checkBoxLK)).setOnCheckedChangeListener(this);


        ((ProgressBar) findViewById(R.id.progressBar)).setMax(10);

        refreshQuantities();
        refreshImportanceLabels();
    }

    /**
     * Return importance level as caption when it present. It use importance indicator levels: 0 - don't care, 1 - low, 2 - average, 5 - great, -1 - allowed range.
     *
     * @param importance
     */
    public String importanceText(long importance) {
        // Maps each known level to its caption string; any value other than 0, 1, 2, 5 or -1 gets
        // the caption for 0.
        if (importance == 0)
            return getString(R.string.importance0);
        else
        if (importance == 1)
            return getString(R.string.importance1);
        else
        if (importance == 2)
            return getString(R.string.importance2);
        else
        if (importance == 5)
            return getString(R.string.importance5);
        else
        if (importance == -1)
            return getString(R.string.importanceA);
        else
        return getString(R.string.importance0);
    }

    /**
     * Refresh quantities in UI when it present.
     */
    public final void refreshQuantities() {
        ((TextView) findViewById(R.id.textViewHd)).setText(hdImportance == -1 || hdImportance == 0 ? "-" : String.valueOf(hdQuantity));
        ((TextView) findViewById(R.id.textViewCl)).setText(clImportance == -1 || clImportance == 0 ? "-" : String.valueOf(clQuantity));
        ((TextView) findViewById(R.id.textViewEm)).setText(emImportance == -1 || emImportance == 0 ? "-" : String.valueOf(emQuantity));
        ((TextView) findViewById(R.id.textViewBu)).setText(buImportance == -1 || buImportance == 0 ? "-" : String.valueOf(buQuantity));
        ((TextView) findViewById(R.id.textViewCr)).setText(crImportance == -1 || crImportance == 0 ? "-" : String.valueOf(crQuantity));
        ((TextView) findViewById(R.id.textViewIo)).setText(ioImportance == -1 || ioImportance == 0 ? "-" : String.valueOf(ioQuantity));
    }

    /**
     * Refresh importance in UI when it present.
     */
    public void refreshImportanceLabels() {
        ((TextView) findViewById(R.id.buttonHd)).setText(importanceText(hdImportance));
        ((TextView) findViewById(R.id.buttonCl)).setText(importanceText(clImportance));
        ((TextView) findViewById(R.id.buttonEm)).setText(importanceText(emImportance));
        ((TextView) findViewById(R.id.buttonBu)).setText(importanceText(buImportance));
        ((TextView) findViewById(R.id.buttonCr)).setText(importanceText(crImportance));
        ((TextView) findViewById(R.id.buttonIo)).setText(importanceText(ioImportance));
    }

    /**
     * Set radio buttons in UI when it present.
     */
    public void checkImportance(long importance) {
        // Checks exactly one radio button for a known level; any other value leaves the buttons as
        // they were, and the handler then reads whatever is still checked.
        if (importance == 0) {
            radioNone.setChecked(true);
            radioOne.setChecked(false);
            radioTwo.setChecked(false);
            radioFive.setChecked(false);
            radioAll.setChecked(false);
        } else if (importance == 1) {
            radioNone.setChecked(false);
            radioOne.setChecked(true);
            radioTwo.setChecked(false);
            radioFive.setChecked(false);
            radioAll.setChecked(false);
        } else if (importance == 2) {
            radioNone.setChecked(false);
            radioOne.setChecked(false);
            radioTwo.setChecked(true);
            radioFive.setChecked(false);
            radioAll.setChecked(false);
        } else if (importance == 5) {
            radioNone.setChecked(false);
            radioOne.setChecked(false);
            radioTwo.setChecked(false);
            radioFive.setChecked(true);
            radioAll.setChecked(false);
        } else if (importance == -1) {
            radioNone.setChecked(false);
            radioOne.setChecked(false);
            radioTwo.setChecked(false);
            radioFive.setChecked(false);
            radioAll.setChecked(true);
        }
    }

    /**
     * Disables checkBoxDV while checkBoxLK is checked.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ((CheckBox) findViewById(R.id.checkBoxDV)).setEnabled(!((CheckBox) findViewById(R.id.checkBoxLK)).isChecked());
    }
}
