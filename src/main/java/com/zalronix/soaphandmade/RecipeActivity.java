/*
 * Runs the soap recipe editor screen. It shows a recipe's main, reaction and additive components
 * in a sectioned list, recomputes alkali, water, additive amounts and quality scores when
 * quantities or settings change, and opens the save, load, reset and other screens. Clicks, list
 * taps and dialog results change the shared recipe object; rebuildItems then rebuilds the list
 * rows from it, and recalculate derives totals from those rows, so rebuildItems must run first.
 * Messages keyed by an int sender number reach handleMessage on the main thread, including those
 * the background photo and hint threads post. The recipe, its id, name and rating are written to
 * database properties before the screen is left, and onCreate reads them back.
 */
package com.zalronix.soaphandmade;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.cache.db.CancelDialogListener;
import app.cache.db.CloseDialogListener;
import app.cache.db.CompletionListener;
import app.cache.db.DismissDialogListener;
import app.cache.db.RecipeCancelListener;
import app.cache.db.RecipeDatabase;
import app.cache.db.RecipeDatabase.Recipe;
import app.cache.db.FatOkListener;
import app.cache.db.SaveAsCurrentListener;
import app.cache.db.SaveAsNewListener;
import app.cache.db.QuantityOkListener;
import app.cache.db.WaterOkListener;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * The class is its own click, item-click, long-click and task listener, so one object handles all
 * screen input and the review result.
 */
public class RecipeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
        OnCompleteListener<ReviewInfo>, AdapterView.OnItemLongClickListener
{

    /**
     * The activity object is constructed on the main thread, so this no-argument Handler binds to
     * that thread's looper and handleMessage runs there. PhotoLoader and HintTask post to it from
     * their own threads so that every view change below happens on the main thread. The int
     * "sender" in each message's data bundle picks the branch.
     */
    public Handler handler= new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            int sender;
            Bundle bundle= msg.getData();
            String input="";

            sender= bundle.getInt("sender");

            // Sender 1 applies the quantity dialog. An empty field counts as zero, so confirming a
            // blank dialog sets the quantity to 0 instead of failing in parseDouble.
            if( sender == 1 )
            {
                input= quantityDialog.quantityInput.getText().toString();
                if( input.length() == 0 ) input= "0";

                // A null selection means the dialog was opened by the total-weight button, so the
                // whole recipe is scaled to the entered total instead of one component being set.
                if( quantityDialog.selected == null )
                {
                    // Only recalculate sets totalMass, so while it is still 0 one pass runs first
                    // to give the ratio below a base.
                    if( totalMass == 0 )
                    {
                        recalculate( true );
                    }

                    if( totalMass > 0 )
                    {
                        // totalMass includes the alkali and added water, which recalculate derives
                        // in proportion to main mass, so scaling only the main components by
                        // input/totalMass makes the next recalculate land near the entered total.
                        // Example: totalMass 1470 and input 1000 give a ratio of about 0.68, so
                        // 1000 g of main components become 680 g. Quantities are truncated to
                        // whole units, and percents are cleared for recalculate to refill.
                        double ratio= Double.parseDouble( input ) / totalMass;
                        for( Recipe.MainComponent c: recipe.mainComponents )
                        {
                            c.quantity= (long) (c.quantity * ratio);
                            c.percent= 0;
                        }
                    }
                    else
                    {
                        // With no mass to scale from, the entered total is split evenly over the
                        // main components. When there are none the method returns without
                        // recalculating.
                        if( recipe.mainComponents.size() == 0 ) return;

                        for( Recipe.MainComponent c: recipe.mainComponents )
                        {
                            c.quantity= (long) (Double.parseDouble( input ) / recipe.mainComponents.size());
                            c.percent= 0;
                        }
                    }
                    recalculate( true );

                    // Targets from 1 to 29 get a long hint toast. The test uses the truncated
                    // entry, so 0.5 counts as 0 and shows nothing.
                    if( (long) Double.parseDouble( input ) > 0 && (long) Double.parseDouble( input ) < 30 )
                    {
                        Toast.makeText( RecipeActivity.this, R.string.roundMassHint, Toast.LENGTH_LONG ).show();
                    }
                }
                else
                {
                    // A single component takes the entered amount as it is. Only an edit to a main
                    // component lets recalculate overwrite reaction and additive quantities with
                    // new recommendations; editing one of those passes false, so the amount just
                    // typed is kept.
                    quantityDialog.selected.component.quantity= (long) Double.parseDouble( input );
                    recalculate( quantityDialog.selected.component.type.equals( "MAIN" ) );
                }
                return;
            }
            else if( sender == 2 )
            {
                // Sender 2 copies the checked fat button into recipe.fat, and the value stays as
                // it was if none is checked. This branch and the water branch do not return, so
                // they reach the rebuild and full recalculation at the end of the method.
                if( fatDialog.radioFat0.isChecked() )
                {
                    recipe.fat= 0;
                }
                else if( fatDialog.radioFat1.isChecked() )
                {
                    recipe.fat= 1;
                }
                else if( fatDialog.radioFat3.isChecked() )
                {
                    recipe.fat= 3;
                }
                else if( fatDialog.radioFat5.isChecked() )
                {
                    recipe.fat= 5;
                }
                else if( fatDialog.radioFat7.isChecked() )
                {
                    recipe.fat= 7;
                }
                else if( fatDialog.radioFat10.isChecked() )
                {
                    recipe.fat= 10;
                }
            }
            else if( sender == 3 )
            {
                // Sender 3 maps the checked water button to the water percentage in the same way.
                if( waterDialog.radioWater25.isChecked() )
                {
                    recipe.water= 25;
                }
                else if( waterDialog.radioWater30.isChecked() )
                {
                    recipe.water= 30;
                }
                else if( waterDialog.radioWater33.isChecked() )
                {
                    recipe.water= 33;
                }
                else if( waterDialog.radioWater38.isChecked() )
                {
                    recipe.water= 38;
                }
                else if( waterDialog.radioWater50.isChecked() )
                {
                    recipe.water= 50;
                }
            }
            else if( sender == 4 )
            {
                // Sender 4 saves the recipe as new. The id is zeroed before saveRecipe and then
                // replaced by the id it returns, and the comment is read from the field directly
                // because serializeRecipe is not used here.
                recipe.name= saveDialog.nameInput.getText().toString();
                recipe.id= 0;
                recipe.comment= ((EditText) findViewById( R.id.editTextComment )).getText().toString();
                recipe.id= database.saveRecipe( recipe );
                // photos taken for the unsaved recipe now belong to the saved one
                SQLiteDatabase db= database.dbHelper.getWritableDatabase();
                ContentValues values= new ContentValues();
                values.put( "recipeid", recipe.id );
                db.update( "tbl_photos", values, "recipeid=0", null );
                db.close();
                // refreshName finds the new row and shows the name, and startPhotoLoader then
                // loads the main photo under the new id.
                refreshName();
                startPhotoLoader();
                return;
            }
            else if( sender == 5 )
            {
                // Sender 5 saves over the current id. The return value of saveRecipe is not used,
                // so recipe.id stays as it was.
                recipe.name= saveDialog.nameInput.getText().toString();
                recipe.comment= ((EditText) findViewById( R.id.editTextComment )).getText().toString();
                database.saveRecipe( recipe );
                refreshName();
                return;
            }
            else if( sender == 8 )
            {
                // Sender 8 carries the PhotoLoader result. A photoid of -1 or missing bytes shows
                // the camera placeholder instead of a bitmap.
                long photoId= bundle.getLong( "photoid" );
                byte[] data= bundle.getByteArray( "data" );

                if( photoId > -1 && data != null )
                {
                    BitmapFactory.Options op= new BitmapFactory.Options();
                    // decodeByteArray returns null for bytes it cannot decode, and the image view
                    // is then left without a bitmap.
                    Bitmap bmp= BitmapFactory.decodeByteArray( data, 0, data.length, op );
                    ((ImageView) findViewById( R.id.imageViewPhoto )).setImageBitmap( bmp );
                }
                else
                {
                    ((ImageView) findViewById( R.id.imageViewPhoto )).setImageResource( R.drawable.ic_baseline_camera_alt_24 );
                }
                return;
            }
            else if( sender == 21 )
            {
                ((ConstraintLayout) findViewById( R.id.clButtonsNamed )).setVisibility( View.GONE );
                ((ConstraintLayout) findViewById( R.id.clButtonsIcons )).setVisibility( View.VISIBLE );
                // Senders 21 to 24 come from HintTask one second apart. They swap between the
                // named and the icon button rows twice and leave the named row visible.
                return;
            }
            else if( sender == 22 )
            {
                ((ConstraintLayout) findViewById( R.id.clButtonsNamed )).setVisibility( View.VISIBLE );
                ((ConstraintLayout) findViewById( R.id.clButtonsIcons )).setVisibility( View.GONE );
                return;
            }
            else if( sender == 23 )
            {
                ((ConstraintLayout) findViewById( R.id.clButtonsNamed )).setVisibility( View.GONE );
                ((ConstraintLayout) findViewById( R.id.clButtonsIcons )).setVisibility( View.VISIBLE );
                return;
            }
            else if( sender == 24 )
            {
                ((ConstraintLayout) findViewById( R.id.clButtonsNamed )).setVisibility( View.VISIBLE );
                ((ConstraintLayout) findViewById( R.id.clButtonsIcons )).setVisibility( View.GONE );
                // Marking the demo as viewed stops onCreate from starting HintTask again.
                database.setIntProperty( "PROP_VIEWED_DEMO", 1 );
                return;
            }
            else
            {
                // Any other sender number is ignored.
                return;
            }

            // Only senders 2 and 3 reach this point, after fat or water changed. Passing true lets
            // reaction and additive quantities follow the new recommendations.
            rebuildItems();
            recalculate( true );
        }
    };

    /**
     * Opened in onCreate, and every other method assumes it is set. PhotoLoader opens its own
     * instance for its thread.
     */
    public RecipeDatabase database= null;

    /**
     * Limits a numeric field by testing the text already in the field, not the proposed result.
     * When dest fails the pattern, the insertion is replaced by an empty string; otherwise null
     * keeps it unchanged.
     */
    public static class DecimalInputFilter implements InputFilter
    {
        public Pattern pattern;

        public DecimalInputFilter(int digitsBeforeDot)
        {
            // With 5 digits the pattern allows 0 to 4 digits in dest, so a fifth digit can still
            // be typed: dest "1234" matches and "12345" results, after which dest "12345" no
            // longer matches and further digits are dropped. The trailing + makes the quantifier
            // possessive.
            pattern= Pattern.compile( "[0-9]{0," + (digitsBeforeDot - 1) + "}+" );
        }

        public DecimalInputFilter(int digitsBeforeDot, int digitsAfterDot)
        {
            // Adds an optional dot followed by up to digitsAfterDot - 1 digits. The || splits the
            // regex into three alternatives, one of them empty, so an empty field or a lone dot
            // also passes.
            pattern= Pattern.compile( "[0-9]{0," + (digitsBeforeDot - 1) + "}+((\\.[0-9]{0," + (digitsAfterDot - 1) + "})?)||(\\.)?" );
        }

        @Override
        public CharSequence filter(
                CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            // Only insertions are blocked this way. A deletion has an empty source, so replacing
            // it with an empty string still lets the deletion through.
            if( !pattern.matcher( dest ).matches() ) return "";
            return null;
        }
    }

    /**
     * Shows the three kinds of ListItem with separate layouts: a title layout for section headers,
     * a placeholder layout for empty sections and the component layout.
     */
    public static class RecipeListAdapter extends ArrayAdapter<ListItem>
    {
        public int titleLayout;
        public int nullLayout;
        public int itemLayout;

        public RecipeListAdapter(Context context, int titleLayout, int layout, int nullLayout, ArrayList<ListItem> items)
        {
            // The item layout is handed to ArrayAdapter, but getView below inflates every row
            // itself and never calls super.getView.
            super( context, layout, items );

            this.titleLayout= titleLayout;
            this.itemLayout= layout;
            this.nullLayout= nullLayout;
        }

        /**
         * A new view is inflated on every call and convertView is not reused, so each row gets the
         * layout of its own kind even when the list recycles a row of another kind.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View currentListItem;
            ListItem itm= getItem( position );

            if( itm.kind.equals( "TITLE" ) )
            {
                currentListItem= LayoutInflater.from( getContext() ).inflate( titleLayout, null );
            }
            else if( itm.kind.equals( "NULL" ) )
            {
                currentListItem= LayoutInflater.from( getContext() ).inflate( nullLayout, null );
            }
            else
            {
                currentListItem= LayoutInflater.from( getContext() ).inflate( itemLayout, null );
            }

            // Any exception while the row is filled is swallowed, and the partly filled view is
            // still returned, so one bad component cannot stop the list from drawing.
            try
            {
                if( itm.kind.equals( "TITLE" ) )
                {
                    ((TextView) currentListItem.findViewById( R.id.text )).setText( itm.title );
                }
                else if( itm.kind.equals( "COMP" ) )
                {
                    // Flagged components get their name in red. One example is the water component
                    // when recalculate finds a water shortage.
                    if( itm.component.flagged )
                    {
                        ((TextView) currentListItem.findViewById( R.id.name )).setTextColor( Color.parseColor( "#FF0000" ) );
                    }
                    else
                    {
                        ((TextView) currentListItem.findViewById( R.id.name )).setTextColor( Color.parseColor( "#504030" ) );
                    }

                    String name= itm.component.getName();

                    // A main component marked used shows the superfat label and the factor
                    // computed by recalculate. Every other component hides both.
                    if( itm.component.used )
                    {
                        if( itm.component.type.equals( "MAIN" ) )
                        {
                            ((TextView) currentListItem.findViewById( R.id.usingInSuperFat )).setText( getContext().getString( R.string.usingInSuperfat ) );
                            ((TextView) currentListItem.findViewById( R.id.superFatMass )).setText( String.valueOf( itm.component.factor ) );
                            ((TextView) currentListItem.findViewById( R.id.superFatMass )).setVisibility( View.VISIBLE );
                        }
                        else
                        {
                            ((TextView) currentListItem.findViewById( R.id.usingInSuperFat )).setText( "" );
                            ((TextView) currentListItem.findViewById( R.id.superFatMass )).setText( "" );
                            ((TextView) currentListItem.findViewById( R.id.superFatMass )).setVisibility( View.GONE );
                        }
                    }
                    else
                    {
                        ((TextView) currentListItem.findViewById( R.id.usingInSuperFat )).setText( "" );
                        ((TextView) currentListItem.findViewById( R.id.superFatMass )).setText( "" );
                        ((TextView) currentListItem.findViewById( R.id.superFatMass )).setVisibility( View.GONE );
                    }

                    // Names longer than 20 characters drop one text size point.
                    if( name.length() > 20 )
                    {
                        ((TextView) currentListItem.findViewById( R.id.name )).setTextSize( 15 );
                    }
                    else
                    {
                        ((TextView) currentListItem.findViewById( R.id.name )).setTextSize( 16 );
                    }
                    ((TextView) currentListItem.findViewById( R.id.name )).setText( name );
                    ((TextView) currentListItem.findViewById( R.id.quantityRecommended )).setText( itm.component.getRecommendedText() );
                    ((TextView) currentListItem.findViewById( R.id.quantityFact )).setText( itm.component.getQuantityText() );
                    ((TextView) currentListItem.findViewById( R.id.percent )).setText( itm.component.getPercentText() );
                }
            }
            catch( Exception e )
            {
            }

            return (currentListItem);
        }
    }

    /**
     * One row of the list. kind is "TITLE" for a section header with its section number and text,
     * "COMP" for a component, and "NULL" for the placeholder of an empty section. Only COMP rows
     * carry a component.
     */
    public static class ListItem
    {
        public String kind= "";
        /**
         * rebuildItems sets 1, 2 or 3 for the main, reaction and additive sections. onItemClick
         * uses it to pick the selector screen and as the request code.
         */
        public int section;
        public String title= "";
        public Recipe.RecipeComponent component= null;

        public ListItem(int section, String title)
        {
            kind= "TITLE";
            this.section= section;
            this.title= title;
        }

        public ListItem(Recipe.RecipeComponent component)
        {
            kind= "COMP";
            this.component= component;
        }

        public ListItem()
        {
            kind= "NULL";
        }
    }

    public ListView listView= null;
    /**
     * recipeAdapter was given this same list, so rebuildItems refills it in place and
     * notifyDataSetChanged in recalculate redraws it. recalculate reads components from here, not
     * from recipe, so it sees only what the last rebuildItems added.
     */
    public ArrayList<ListItem> items= new ArrayList<>();
    public ArrayAdapter recipeAdapter= null;
    /**
     * Created once in onCreate. Loads, resets and selector results replace its content through
     * parseContent rather than replacing the object.
     */
    public Recipe recipe= null;

    /**
     * Fetches the main photo of one recipe on a worker thread and posts it to handler as a sender
     * 8 message with the photo id and bytes. It opens its own RecipeDatabase from the given
     * context instead of using the activity's.
     */
    public class PhotoLoader implements Runnable
    {
        public long recipeId= 0;
        public Bundle bundle;
        public Message message;
        public RecipeDatabase database;

        public PhotoLoader(Context context, long recipeId)
        {
            database= new RecipeDatabase( context, true );
            this.recipeId= recipeId;
        }

        @Override
        public void run()
        {
            // The lookup runs off the main thread; only the message below reaches the UI.
            RecipeDatabase.Photo photo= database.getMainPhoto( recipeId );

            bundle= new Bundle();
            bundle.putInt( "sender", 8 );

            if( photo == null )
            {
                // A photo id of -1 tells the handler to show the placeholder.
                bundle.putLong( "photoid", -1 );
                bundle.putByteArray( "data", null );
            }
            else
            {
                bundle.putLong( "photoid", photo.id );
                bundle.putByteArray( "data", photo.data );
            }

            // obtainMessage takes a pooled message already targeted at handler.
            message= handler.obtainMessage();
            message.setData( bundle );
            handler.sendMessage( message );
        }
    }

    /**
     * Replaced on every startPhotoLoader call. Earlier threads are not stopped, so each one still
     * posts its result.
     */
    public PhotoLoader photoLoader;
    public Thread photoLoaderThread;

    /**
     * Plays the first-run demo of the button bar. Four messages, senders 21 to 24, are posted one
     * second apart; they flip between the named and icon rows and finally mark the demo viewed.
     */
    public class HintTask implements Runnable
    {
        public Bundle bundle;
        public Message message;

        @Override
        public void run()
        {
            bundle= new Bundle();
            bundle.putInt( "sender", 21 );
            message= handler.obtainMessage();
            message.setData( bundle );
            handler.sendMessage( message );
            try
            {
                // An interrupted sleep is only logged, and the sequence goes on with the next
                // message.
                Thread.sleep( 1000 );
            }
            catch( InterruptedException e )
            {
                e.printStackTrace();
            }
            bundle= new Bundle();
            bundle.putInt( "sender", 22 );
            message= handler.obtainMessage();
            message.setData( bundle );
            handler.sendMessage( message );
            try
            {
                Thread.sleep( 1000 );
            }
            catch( InterruptedException e )
            {
                e.printStackTrace();
            }
            bundle= new Bundle();
            bundle.putInt( "sender", 23 );
            message= handler.obtainMessage();
            message.setData( bundle );
            handler.sendMessage( message );
            try
            {
                Thread.sleep( 1000 );
            }
            catch( InterruptedException e )
            {
                e.printStackTrace();
            }
            bundle= new Bundle();
            bundle.putInt( "sender", 24 );
            message= handler.obtainMessage();
            message.setData( bundle );
            handler.sendMessage( message );
        }
    }

    public HintTask hintTask;
    public Thread hintThread;

    /**
     * Holds a dialog and the builder that made it. Subclasses add the views the handler reads when
     * the dialog is confirmed.
     */
    public static class DialogHolder
    {
        public AlertDialog.Builder builder= null;
        public AlertDialog dialog= null;
    }

    public static class QuantityDialog extends DialogHolder
    {
        public EditText quantityInput= null;
        /**
         * The list row being edited. null selects the whole-recipe total-weight mode in the
         * handler.
         */
        public ListItem selected= null;
    }

    public QuantityDialog quantityDialog= new QuantityDialog();

    public static class WaterDialog extends DialogHolder
    {
        public RadioGroup radioGroup;
        public RadioButton radioWater25;
        public RadioButton radioWater30;
        public RadioButton radioWater33;
        public RadioButton radioWater38;
        public RadioButton radioWater50;
    }

    public WaterDialog waterDialog= new WaterDialog();

    public static class FatDialog extends DialogHolder
    {
        public RadioGroup radioGroup;
        public RadioButton radioFat0;
        public RadioButton radioFat1;
        public RadioButton radioFat3;
        public RadioButton radioFat5;
        public RadioButton radioFat7;
        public RadioButton radioFat10;
    }

    public FatDialog fatDialog= new FatDialog();

    public static class SaveDialog extends DialogHolder
    {
        public EditText nameInput= null;
    }

    public SaveDialog saveDialog= new SaveDialog();

    /**
     * Main components plus alkali plus added water from the last recalculate. It stays 0 until
     * recalculate runs on a recipe with main mass.
     */
    public double totalMass= 0;

    public ReviewManager reviewManager= null;
    public ReviewInfo reviewInfo= null;

    /**
     * recalculate sets this when the water percentage yields less water than the alkali already
     * contains.
     */
    public boolean waterShortage= false;

    /**
     * Derives alkali, water and additive recommendations, the percent and superfat share of each
     * main component, six weighted quality scores and three masses from the COMP rows in items,
     * then writes them to the views and the adapter. When updateQuantityRecommended is true,
     * reaction and additive quantities are set to their recommendations; when false, only the
     * recommendations change and the user's quantities stay.
     */
    public final void recalculate(boolean updateQuantityRecommended)
    {
        // The reaction component found for 2 supplies the alkali. Without it, no alkali, no alkali
        // water and no scores are computed, and all of them stay 0.
        Recipe.ReactComponent reactSoda= recipe.findReactComponent( 2 );
        double mass= 0;
        double addedWater= 0;
        double soda= 0;
        double water= 0;
        long cleansingQualities= 0;
        long bubblingFoam= 0;
        long emollientQualities= 0;
        long creamyFoam= 0;
        long hardness= 0;
        long iodineNumber= 0;

        // Main mass is summed first because every percent and score below is divided by it.
        for( ListItem item: items )
        {
            if( item.kind.equals( "COMP" ) )
            {
                if( item.component.type.equals( "MAIN" ) )
                {
                    mass+= item.component.quantity;
                }
            }
        }

        // The block is skipped when mass is 0, which keeps the divisions by mass below from
        // running on an empty recipe.
        if( reactSoda != null && mass > 0 )
        {
            // Alkali substance ids from 10 to 19 select the nak coefficient, and any other id
            // selects kak. rebuildItems uses the same range for the soap type button.
            boolean hardSoap= reactSoda.substance.id >= 10 && reactSoda.substance.id < 20;

            Recipe.MainComponent largestComponent= null;
            int totalPercent= 0;

            for( ListItem item: items )
            {
                if( item.kind.equals( "COMP" ) )
                {
                    if( item.component.type.equals( "MAIN" ) )
                    {
                        Recipe.MainComponent mc= (Recipe.MainComponent) item.component;

                        // Tracks the largest main component by quantity. Ties keep the first one,
                        // and zero-quantity components are never chosen.
                        if( mc.quantity > 0 && (largestComponent == null || mc.quantity > largestComponent.quantity) )
                        {
                            largestComponent= mc;
                        }
                        // Each score is summed as coefficient times quantity and later divided by
                        // mass. This gives a mass-weighted average truncated to a whole number.
                        hardness+= mc.substance.hd * mc.quantity;
                        cleansingQualities+= mc.substance.cl * mc.quantity;
                        emollientQualities+= mc.substance.em * mc.quantity;
                        bubblingFoam+= mc.substance.bu * mc.quantity;
                        creamyFoam+= mc.substance.cr * mc.quantity;
                        iodineNumber+= mc.substance.io * mc.quantity;

                        // components used in the superfat take only part of the alkali
                        double superFat= mc.used ? recipe.fat : 0.0;
                        if( hardSoap )
                        {
                            // Alkali is the coefficient times quantity, less the superfat share,
                            // then scaled up to the amount of product at its concentration
                            // percent. Example: coefficient 0.134, 500 g, superfat 5 and
                            // concentration 98 give 95 * 67 / 100 * 100 / 98, about 64.9 g.
                            soda+= (100.0 - superFat) * (mc.substance.nak * mc.quantity) / 100.0 * 100.0 / reactSoda.substance.concentration;
                        }
                        else
                        {
                            soda+= (100.0 - superFat) * (mc.substance.kak * mc.quantity) / 100.0 * 100.0 / reactSoda.substance.concentration;
                        }
                        // factor is this component's share of the superfat, rounded down to one
                        // decimal; anything above 0 but not above 0.1 becomes 0.1, so it never
                        // shows as 0. Example: at 5 percent, 330 g gives 16.5, 33 g gives 1.65
                        // shown as 1.6, and 1 g gives 0.05 shown as 0.1.
                        mc.factor= mc.quantity * superFat / 100.0;
                        if( mc.factor > 0.1 )
                        {
                            mc.factor= (long) (mc.factor * 10) / 10.0;
                        }
                        else if( mc.factor > 0 )
                        {
                            mc.factor= 0.1;
                        }
                        // percent is the share of main mass, and only its whole part goes into
                        // totalPercent.
                        item.component.percent= mc.quantity * 100.0 / mass;
                        totalPercent+= (int) item.component.percent;
                    }
                }
            }
            // Truncated percents sum to 100 or less, and the shortfall goes to the largest
            // component as a whole number so the list adds up to 100. Example: three equal
            // components are 33.33 each, totalPercent is 99, and the first of them becomes 100 -
            // 99 + 33 = 34.
            if( largestComponent != null )
            {
                if( totalPercent < 100 )
                {
                    largestComponent.percent= 100 - totalPercent + (int) largestComponent.percent;
                }
            }
            hardness= (long) (hardness / mass);
            cleansingQualities= (long) (cleansingQualities / mass);
            emollientQualities= (long) (emollientQualities / mass);
            bubblingFoam= (long) (bubblingFoam / mass);
            creamyFoam= (long) (creamyFoam / mass);
            iodineNumber= (long) (iodineNumber / mass);
        }
        if( reactSoda != null )
        {
            // water is the part of the alkali amount beyond its concentration. Example: 65 g at 98
            // percent holds 1.3 g.
            water= (100.0 - reactSoda.substance.concentration) * soda / 100.0;
        }
        // The water setting is a percentage of main mass, and the water already in the alkali is
        // subtracted from it. If the alkali holds more than the setting allows, added water is 0
        // and waterShortage flags the water component. Example: 1000 g at 33 gives 330 g, less 1.3
        // g, so 328.7 g is added.
        addedWater= recipe.water * mass / 100.0;
        if( addedWater < water )
        {
            waterShortage= true;
            addedWater= 0;
        }
        else
        {
            waterShortage= false;
            addedWater= addedWater - water;
        }
        // reactMass is the main mass less the superfat percentage, and it is only displayed.
        double reactMass= (100.0 - recipe.fat) * mass / 100.0;
        totalMass= mass + soda + addedWater;
        double additiveMass= 0;
        // An iodine score above 40 asks for an additive at 2 percent of the total; otherwise its
        // recommendation is 0. Example: a total of 1470 g gives 29.4, stored as 29.
        if( iodineNumber > 40 )
        {
            additiveMass= totalMass * 0.02;
        }
        // The reaction component found for 1 carries the added water. When the recipe has none, it
        // is created with the recommendation as its quantity, and rebuildItems runs so the new row
        // appears.
        Recipe.ReactComponent reactWater= recipe.findReactComponent( 1 );
        if( reactWater == null )
        {
            reactWater= new Recipe.ReactComponent( database.findReactionSubstance( 1 ), (long) addedWater, (long) addedWater );
            reactWater.flagged= waterShortage;
            recipe.reactComponents.add( reactWater );
            rebuildItems();
        }
        else
        {
            reactWater.recommendedQuantity= (long) addedWater;
            reactWater.flagged= waterShortage;
            if( updateQuantityRecommended )
            {
                reactWater.quantity= reactWater.recommendedQuantity;
            }
        }
        // The alkali recommendation is truncated to whole units, and it replaces the quantity only
        // when updateQuantityRecommended is true.
        if( reactSoda != null )
        {
            reactSoda.recommendedQuantity= (long) soda;
            if( updateQuantityRecommended )
            {
                reactSoda.quantity= reactSoda.recommendedQuantity;
            }
        }
        ((TextView) findViewById( R.id.textViewHardness )).setText( formatInt( hardness ) );
        // Each score is colored by whether it falls below, inside or above its range.
        colorByRange( R.id.textViewHardness, 35, 45, hardness );
        ((TextView) findViewById( R.id.textViewCleansingQualities )).setText( formatInt( cleansingQualities ) );
        colorByRange( R.id.textViewCleansingQualities, 15, 20, cleansingQualities );
        ((TextView) findViewById( R.id.textViewEmollientQualities )).setText( formatInt( emollientQualities ) );
        colorByRange( R.id.textViewEmollientQualities, 50, 70, emollientQualities );
        ((TextView) findViewById( R.id.textViewBubblingFoam )).setText( formatInt( bubblingFoam ) );
        colorByRange( R.id.textViewBubblingFoam, 15, 30, bubblingFoam );
        ((TextView) findViewById( R.id.textViewCreamyFoam )).setText( formatInt( creamyFoam ) );
        colorByRange( R.id.textViewCreamyFoam, 15, 35, creamyFoam );
        ((TextView) findViewById( R.id.textViewIodineNumber )).setText( formatInt( iodineNumber ) );
        // The iodine score uses its own bands. Values from 0 to 60 get the in-range color, values
        // above 60 get the color colorByRange uses below a range, and negative values get the one
        // it uses above.
        if( iodineNumber < 0 )
        {
            ((TextView) findViewById( R.id.textViewIodineNumber )).setTextColor( Color.parseColor( "#b0a000" ) );
        }
        else if( iodineNumber >= 0 && iodineNumber <= 60 )
        {
            ((TextView) findViewById( R.id.textViewIodineNumber )).setTextColor( Color.parseColor( "#00ff00" ) );
        }
        else if( iodineNumber > 60 )
        {
            ((TextView) findViewById( R.id.textViewIodineNumber )).setTextColor( Color.parseColor( "#ff2020" ) );
        }
        // The additive found for 7 receives the iodine-based amount. Like the water component
        // above, it is created and the list rebuilt when it is missing.
        Recipe.AddComponent additive= recipe.findAdditive( 7 );
        if( additive == null )
        {
            additive= new Recipe.AddComponent( database.findAdditiveSubstance( 7 ), (long) additiveMass, (long) additiveMass );
            recipe.additiveComponents.add( additive );
            rebuildItems();
        }
        else
        {
            additive.recommendedQuantity= (long) additiveMass;
            if( updateQuantityRecommended )
            {
                additive.quantity= additive.recommendedQuantity;
            }
        }
        ((TextView) findViewById( R.id.textViewCompMass )).setText( formatMass( mass ) );
        ((TextView) findViewById( R.id.textViewReacMass )).setText( formatMass( reactMass ) );
        ((TextView) findViewById( R.id.textViewTotalMass )).setText( formatMass( totalMass ) );

        // Percent, factor and quantity changes live in the row objects, so the adapter must be
        // told to redraw.
        recipeAdapter.notifyDataSetChanged();
    }

    /**
     * Refills items from the recipe as three sections in fixed order, each a title row followed by
     * its components or one placeholder row, then updates the soap type, fat and water buttons.
     * Call it before recalculate whenever the recipe's component lists change, since recalculate
     * reads only items.
     */
    public final void rebuildItems()
    {
        boolean hsoap;

        items.clear();
        items.add( new ListItem( 1, getString( R.string.mainComponentsTitle ) ) );
        if( recipe.mainComponents.size() == 0 )
        {
            items.add( new ListItem() );
        }
        else
        {
            for( Recipe.MainComponent r: recipe.mainComponents )
            {
                items.add( new ListItem( r ) );
            }
        }
        items.add( new ListItem( 2, getString( R.string.reactionComponentsTitle ) ) );
        if( recipe.reactComponents.size() == 0 )
        {
            items.add( new ListItem() );
        }
        else
        {
            for( Recipe.ReactComponent r: recipe.reactComponents )
            {
                items.add( new ListItem( r ) );
            }
        }
        items.add( new ListItem( 3, getString( R.string.addComponentsTitle ) ) );
        if( recipe.additiveComponents.size() == 0 )
        {
            items.add( new ListItem() );
        }
        else
        {
            for( Recipe.AddComponent a: recipe.additiveComponents )
            {
                items.add( new ListItem( a ) );
            }
        }
        // the first group-2 reaction component decides the soap type
        hsoap= true;
        // When no reaction component is in group 2, the button keeps the hSoap text.
        for( Recipe.ReactComponent r: recipe.reactComponents )
        {
            if( r.substance.group == 2 )
            {
                hsoap= r.substance.id >= 10 && r.substance.id < 20;
                break;
            }
        }
        ((TextView) findViewById( R.id.buttonSoapType )).setText( hsoap ? R.string.hSoap : R.string.lSoap );
        ((TextView) findViewById( R.id.buttonFat )).setText( String.valueOf( recipe.fat ) );
        ((TextView) findViewById( R.id.buttonWater )).setText( String.valueOf( recipe.water ) );
    }

    /**
     * Shows the recipe name only if a row with recipe.id still exists in tbl_recipe. The query
     * only tests for the row, and the shown name is the in-memory recipe.name. When the id is 0 or
     * the row is gone, the label shows the new-recipe text and the id is reset to 0, so the save
     * dialog then hides its save-as-current button.
     */
    public void refreshName()
    {
        boolean gotName= false;

        if( recipe.id != 0 )
        {
            SQLiteDatabase db= database.dbHelper.getReadableDatabase();
            Cursor c= db.query( "tbl_recipe", new String[] { "fld_name" }, "id=?", new String[] { String.valueOf( recipe.id ) }, null, null, null, "1" );
            if( c != null )
            {
                if( c.moveToFirst() )
                {
                    gotName= true;
                }
                c.close();
            }
            db.close();
        }
        if( gotName )
        {
            ((TextView) findViewById( R.id.textViewRecipeName )).setText( recipe.name );
        }
        else
        {
            ((TextView) findViewById( R.id.textViewRecipeName )).setText( getResources().getString( R.string.recipeNew ) );
            recipe.id= 0;
        }
    }

    /**
     * Handles the screens started with request codes 1 to 8. Each result that changes the recipe
     * parses the returned recipeContent into the existing recipe, then rebuilds and recalculates.
     * Request code 0, used to start GlobalFutures, has no branch here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult( requestCode, resultCode, intent );

        Log.d( "DBX", "REQUEST CODE: " + requestCode );

        // Code 1 is the main components selector. Substance data is reloaded and each main
        // component's substance is looked up again by id. recalculate(true) then lets alkali,
        // water and additive follow the new main components.
        if( requestCode == 1 && resultCode == RESULT_OK && intent != null )
        {
            database.loadSubstanceData( true );
            recipe.parseContent( intent.getStringExtra( "recipeContent" ), false );
            for( Recipe.MainComponent c: recipe.mainComponents )
            {
                c.substance= database.findMainSubstance( c.substance.id );
            }
            rebuildItems();
            recalculate( true );
        }
        else if( (requestCode == 2 && resultCode == RESULT_OK && intent != null) || (requestCode == 3 && resultCode == RESULT_OK && intent != null) )
        {
            // Codes 2 and 3 are the reaction and additive selectors, and recalculate(false) keeps
            // the quantities they returned.
            Log.d( "DBX", intent.getStringExtra( "recipeContent" ) );
            recipe.parseContent( intent.getStringExtra( "recipeContent" ), false );
            rebuildItems();
            recalculate( false );
        }
        else if( requestCode == 4 && resultCode == RESULT_OK && intent != null )
        {
            // Code 4 is ChooseRecipe. The id, name and rating come from extras, and the stars,
            // name, photo and comment are refreshed for the loaded recipe.
            recipe.parseContent( intent.getStringExtra( "recipeContent" ), false );
            Log.d( "DBX", "C: " + intent.getStringExtra( "recipeContent" ) );
            recipe.id= intent.getLongExtra( "recipeID", 0 );
            recipe.name= intent.getStringExtra( "recipeName" );
            recipe.quality= intent.getLongExtra( "recipeQuality", 0 );
            rebuildItems();
            recalculate( false );
            refreshRatings();
            refreshName();
            startPhotoLoader();
            showComment();
        }
        else if( requestCode == 8 && intent != null )
        {
            // Code 8 is the forum screen. Unlike the other branches, it needs only a non-null
            // intent, not RESULT_OK.
            recipe.parseContent( intent.getStringExtra( "recipeContent" ), false );
            Log.d( "DBX", "C from forum: " + intent.getStringExtra( "recipeContent" ) );
            recipe.id= intent.getLongExtra( "recipeID", 0 );
            recipe.name= intent.getStringExtra( "recipeName" );
            recipe.quality= intent.getLongExtra( "recipeQuality", 0 );
            rebuildItems();
            recalculate( false );
            refreshRatings();
            refreshName();
            startPhotoLoader();
            showComment();
        }
        else if( requestCode == 5 )
        {
            // Code 5 is DelRecipe. refreshName resets the id to 0 if the current recipe's row no
            // longer exists.
            refreshName();
        }
        else if( requestCode == 6 && resultCode == RESULT_OK )
        {
            // Code 6 comes from either the photo manager or the purchase screen, and the photo is
            // reloaded in both cases.
            startPhotoLoader();
        }
        else if( requestCode == 7 && resultCode == RESULT_OK )
        {
            // Code 7 is the generator. The recipe is read from the PROP_CURRENT_RECIPE property
            // rather than the intent and is treated as a new, unnamed, unrated recipe.
            recipe.parseContent( database.getTextProperty( "PROP_CURRENT_RECIPE" ), false );
            recipe.id= 0;
            recipe.name= "";
            recipe.quality= 0;
            rebuildItems();
            recalculate( false );
            refreshRatings();
            refreshName();
            startPhotoLoader();
            showComment();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Stores the four properties onCreate reads back before the dispatcher handles the back
        // press.
        database.setIntProperty( "PROP_CURRENT_RECIPE_ID", recipe.id );
        database.setTextProperty( "PROP_CURRENT_RECIPE_NAME", recipe.name );
        database.setIntProperty( "PROP_CURRENT_RECIPE_QUALITY", recipe.quality );
        database.setTextProperty( "PROP_CURRENT_RECIPE", serializeRecipe() );
        getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Every named button shares a branch with its ICON twin, so both button rows behave the
        // same. Buttons that leave the screen first store the recipe in properties so the next
        // onCreate can restore it.
        Intent intent;

        if( v.getId() == R.id.buttonSoapType )
        {
            intent= new Intent( this, ReactionComponentsSelectorActivity.class );
            intent.putExtra( "recipeContent", serializeRecipe() );
            startActivityForResult( intent, 2 );
        }
        else if( v.getId() == R.id.buttonFat )
        {
            // Clearing first means that a fat value other than the six options leaves no button
            // checked.
            fatDialog.radioGroup.clearCheck();

            if( recipe.fat == 0 )
            {
                fatDialog.radioFat0.setChecked( true );
            }
            else if( recipe.fat == 1 )
            {
                fatDialog.radioFat1.setChecked( true );
            }
            else if( recipe.fat == 3 )
            {
                fatDialog.radioFat3.setChecked( true );
            }
            else if( recipe.fat == 5 )
            {
                fatDialog.radioFat5.setChecked( true );
            }
            else if( recipe.fat == 7 )
            {
                fatDialog.radioFat7.setChecked( true );
            }
            else if( recipe.fat == 10 )
            {
                fatDialog.radioFat10.setChecked( true );
            }
            fatDialog.dialog.show();
        }
        else if( v.getId() == R.id.buttonWater )
        {
            waterDialog.radioGroup.clearCheck();
            if( recipe.water == 25 )
            {
                waterDialog.radioWater25.setChecked( true );
            }
            else if( recipe.water == 30 )
            {
                waterDialog.radioWater30.setChecked( true );
            }
            else if( recipe.water == 33 )
            {
                waterDialog.radioWater33.setChecked( true );
            }
            else if( recipe.water == 38 )
            {
                waterDialog.radioWater38.setChecked( true );
            }
            else if( recipe.water == 50 )
            {
                waterDialog.radioWater50.setChecked( true );
            }
            waterDialog.dialog.show();
        }
        else if( v.getId() == R.id.buttonSaveRecipe || v.getId() == R.id.buttonSaveRecipeICON )
        {
            // getButton returns the dialog's buttons only after show, so the save-as-current
            // button is hidden after showing when the recipe has no id. The catch ignores a
            // failure to reach it.
            saveDialog.nameInput.setText( recipe.name );
            saveDialog.dialog.show();
            try
            {
                saveDialog.dialog.getButton( AlertDialog.BUTTON_NEGATIVE ).setVisibility( recipe.id != 0 ? View.VISIBLE : View.GONE );
            }
            catch( Exception e )
            {
            }
        }
        else if( v.getId() == R.id.buttonLoadRecipe || v.getId() == R.id.buttonLoadRecipeICON )
        {
            intent= new Intent( this, ChooseRecipe.class );
            startActivityForResult( intent, 4 );
        }
        else if( v.getId() == R.id.buttonDelRecipe || v.getId() == R.id.buttonDelRecipeICON )
        {
            intent= new Intent( this, DelRecipe.class );
            startActivityForResult( intent, 5 );
        }
        else if( v.getId() == R.id.imageViewRating1 )
        {
            recipe.quality= 1;
        }
        else if( v.getId() == R.id.imageViewRating2 )
        {
            recipe.quality= 2;
        }
        else if( v.getId() == R.id.imageViewRating3 )
        {
            recipe.quality= 3;
        }
        else if( v.getId() == R.id.imageViewRating4 )
        {
            recipe.quality= 4;
        }
        else if( v.getId() == R.id.imageViewRating5 )
        {
            recipe.quality= 5;
        }
        else if( v.getId() == R.id.buttonReset || v.getId() == R.id.buttonResetICON )
        {
            // Reset loads a template with default settings, two reaction components and no main
            // components, and makes the recipe unsaved and unrated.
            recipe.parseContent( "RECIPE;CALCTYPE,VALUE<#1;SOAPTYPE,VALUE<#0;FAT,VALUE<#5;WATER,VALUE<#33;TOTALMASS,VALUE<#1000;COMMENT,VALUE<#;COMP,TYPE<#REACT,ID<#1,QUANTITYFACT<#0;COMP,TYPE<#REACT,ID<#10,QUANTITYFACT<#0;END;", false );
            recipe.id= 0;
            recipe.quality= 0;
            recipe.name= "";
            // drop photos attached to the unsaved recipe
            SQLiteDatabase db= database.dbHelper.getWritableDatabase();
            // These rows are the ones sender 4 would otherwise move to the next newly saved
            // recipe.
            db.delete( "tbl_photos", "recipeid=0", null );
            db.close();
            rebuildItems();
            recalculate( true );
            refreshRatings();
            refreshName();
            startPhotoLoader();
            showComment();
        }
        else if( v.getId() == R.id.buttonTotalWeight || v.getId() == R.id.buttonTotalWeightICON )
        {
            // A null selection puts the quantity dialog in whole-recipe mode, and 1000 is only the
            // prefilled value.
            quantityDialog.selected= null;
            quantityDialog.quantityInput.setText( "1000" );
            quantityDialog.dialog.show();
            ((EditText) findViewById( R.id.editTextComment )).clearFocus();
        }
        else if( v.getId() == R.id.buttonGlobalFutures || v.getId() == R.id.buttonGlobalFuturesICON )
        {
            database.setIntProperty( "PROP_CURRENT_RECIPE_ID", recipe.id );
            database.setTextProperty( "PROP_CURRENT_RECIPE_NAME", recipe.name );
            database.setIntProperty( "PROP_CURRENT_RECIPE_QUALITY", recipe.quality );
            database.setTextProperty( "PROP_CURRENT_RECIPE", serializeRecipe() );
            intent= new Intent( this, GlobalFutures.class );
            startActivityForResult( intent, 0 );
            // finish closes this screen right after GlobalFutures starts. The recipe was stored
            // first so that a new RecipeActivity can restore it.
            finish();
        }
        else if( v.getId() == R.id.buttonRecipeGenerator || v.getId() == R.id.buttonRecipeGeneratorICON )
        {
            database.setIntProperty( "PROP_CURRENT_RECIPE_ID", recipe.id );
            database.setTextProperty( "PROP_CURRENT_RECIPE_NAME", recipe.name );
            database.setIntProperty( "PROP_CURRENT_RECIPE_QUALITY", recipe.quality );
            database.setTextProperty( "PROP_CURRENT_RECIPE", serializeRecipe() );
            intent= new Intent( this, RecipeGeneratorActivity.class );
            // The generator gets the recipe both as the content extra and in the property, and its
            // result is read back from the property under code 7.
            intent.putExtra( "content", recipe.serialize() );
            startActivityForResult( intent, 7 );
        }
        else if( v.getId() == R.id.buttonOrders || v.getId() == R.id.buttonOrdersICON )
        {
            database.setIntProperty( "PROP_CURRENT_RECIPE_ID", recipe.id );
            database.setTextProperty( "PROP_CURRENT_RECIPE_NAME", recipe.name );
            database.setIntProperty( "PROP_CURRENT_RECIPE_QUALITY", recipe.quality );
            String content= serializeRecipe();
            database.setTextProperty( "PROP_CURRENT_RECIPE", content );
            // The payment info screen opens until PROP_DO_NOT_SHOW_PAYMENT_INFO becomes nonzero,
            // and both screens receive the same content.
            if( database.getLongProperty( "PROP_DO_NOT_SHOW_PAYMENT_INFO" ) == 0 )
            {
                intent= new Intent( this, SberbankInfoActivity.class );
            }
            else
            {
                intent= new Intent( this, OrdersActivity.class );
            }
            intent.putExtra( "content", content );
            this.startActivity( intent );
        }
        else if( v.getId() == R.id.buttonPublic || v.getId() == R.id.buttonPublicICON )
        {
            database.setIntProperty( "PROP_CURRENT_RECIPE_ID", recipe.id );
            database.setTextProperty( "PROP_CURRENT_RECIPE_NAME", recipe.name );
            database.setIntProperty( "PROP_CURRENT_RECIPE_QUALITY", recipe.quality );
            database.setTextProperty( "PROP_CURRENT_RECIPE", serializeRecipe() );
            intent= new Intent( this, PublishingActivity.class );
            intent.putExtra( "recipeid", recipe.id );
            intent.putExtra( "recipename", recipe.name );
            this.startActivity( intent );
        }
        else if( v.getId() == R.id.buttonForum || v.getId() == R.id.buttonForumICON )
        {
            database.setIntProperty( "PROP_CURRENT_RECIPE_ID", recipe.id );
            database.setTextProperty( "PROP_CURRENT_RECIPE_NAME", recipe.name );
            database.setIntProperty( "PROP_CURRENT_RECIPE_QUALITY", recipe.quality );
            database.setTextProperty( "PROP_CURRENT_RECIPE", serializeRecipe() );
            intent= new Intent( this, ForumChooseLanguageActivity.class );
            startActivityForResult( intent, 8 );
        }
        else if( v.getId() == R.id.imageViewPhoto )
        {
            // Without the OPEN_FUNC_g1 feature, the purchase screen for sku g1 opens instead. Both
            // use code 6, which reloads the photo.
            if( !database.isFeatureAvailable( "OPEN_FUNC_g1" ) )
            {
                intent= new Intent( this, BuyNomActivity.class );
                intent.putExtra( "sku", "g1" );
            }
            else
            {
                intent= new Intent( this, PhotoManagerActivity.class );
                intent.putExtra( "recipeid", recipe.id );
                intent.putExtra( "photoid", 0 );
            }
            startActivityForResult( intent, 6 );
        }
        // The star branches above only set recipe.quality, and the stars are redrawn here.
        if( v.getId() == R.id.imageViewRating1 || v.getId() == R.id.imageViewRating2 || v.getId() == R.id.imageViewRating3 || v.getId() == R.id.imageViewRating4 || v.getId() == R.id.imageViewRating5 )
        {
            refreshRatings();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the list with its header and footer and an adapter over items. It restores the
        // recipe from properties or a default template, wires the click listeners and four
        // dialogs, runs the first rebuild and calculation, picks the button row, and advances the
        // review and demo counter.
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_recipe );
        database= new RecipeDatabase( this, true );
        listView= (ListView) findViewById( R.id.listViewRecipe );
        View header= getLayoutInflater().inflate( R.layout.activity_recipe_header, null );
        // The header shifts list positions by one; onItemClick and onItemLongClick undo that with
        // getHeaderViewsCount.
        listView.addHeaderView( header );
        View footer= getLayoutInflater().inflate( R.layout.activity_recipe_footer, null );
        listView.addFooterView( footer );
        recipeAdapter= new RecipeListAdapter( this, R.layout.listelement_recipe_title, R.layout.listelement_recipe, R.layout.listelement_recipe_null, items );
        listView.setAdapter( recipeAdapter );
        listView.setOnItemClickListener( this );
        listView.setOnItemLongClickListener( this );
        recipe= new Recipe( database );
        String content= database.getTextProperty( "PROP_CURRENT_RECIPE" );
        // An empty stored recipe means a first start. A default template with three main
        // components is used, and id, name and rating keep their defaults.
        if( content.length() == 0 )
        {
            recipe.parseContent( "RECIPE;CALCTYPE,VALUE<#1;SOAPTYPE,VALUE<#0;FAT,VALUE<#5;WATER,VALUE<#33;TOTALMASS,VALUE<#1000;COMMENT,VALUE<#;COMP,TYPE<#MAIN,ID<#23,QUANTITYFACT<#50;COMP,TYPE<#MAIN,ID<#26,QUANTITYFACT<#30;COMP,TYPE<#MAIN,ID<#72,QUANTITYFACT<#10;COMP,TYPE<#REACT,ID<#1,QUANTITYFACT<#0;COMP,TYPE<#REACT,ID<#10,QUANTITYFACT<#0;END;", false );
        }
        else
        {
            recipe.id= database.getLongProperty( "PROP_CURRENT_RECIPE_ID" );
            recipe.name= database.getTextProperty( "PROP_CURRENT_RECIPE_NAME" );
            recipe.quality= database.getLongProperty( "PROP_CURRENT_RECIPE_QUALITY" );
            recipe.parseContent( content, false );
            // older recipes store fat and water as option indexes
            if( recipe.calcType == 0 )
            {
                // For calcType 0, fat indexes map to percents, for example index 2 to 3 and index
                // 4 to 7; indexes 0 and 1 equal their percent, and other values are kept. Water
                // indexes 0 to 3 become 25, 30, 33 and 38, and other values are kept.
                if( recipe.fat == 0 )
                {
                    recipe.fat= 0;
                }
                else if( recipe.fat == 1 )
                {
                    recipe.fat= 1;
                }
                else if( recipe.fat == 2 )
                {
                    recipe.fat= 3;
                }
                else if( recipe.fat == 3 )
                {
                    recipe.fat= 5;
                }
                else if( recipe.fat == 4 )
                {
                    recipe.fat= 7;
                }
                if( recipe.water == 0 )
                {
                    recipe.water= 25;
                }
                else if( recipe.water == 1 )
                {
                    recipe.water= 30;
                }
                else if( recipe.water == 2 )
                {
                    recipe.water= 33;
                }
                else if( recipe.water == 3 )
                {
                    recipe.water= 38;
                }
            }
        }
        ((TextView) findViewById( R.id.buttonSoapType )).setOnClickListener( this );
        ((TextView) findViewById( R.id.buttonFat )).setOnClickListener( this );
        ((TextView) findViewById( R.id.buttonWater )).setOnClickListener( this );
        ((TextView) findViewById( R.id.buttonSaveRecipe )).setOnClickListener( this );
        ((TextView) findViewById( R.id.buttonLoadRecipe )).setOnClickListener( this );
        ((TextView) findViewById( R.id.buttonDelRecipe )).setOnClickListener( this );
        ((TextView) findViewById( R.id.buttonReset )).setOnClickListener( this );
        ((TextView) findViewById( R.id.buttonGlobalFutures )).setOnClickListener( this );
        ((TextView) findViewById( R.id.buttonRecipeGenerator )).setOnClickListener( this );
        ((TextView) findViewById( R.id.buttonTotalWeight )).setOnClickListener( this );
        ((TextView) findViewById( R.id.buttonForum )).setOnClickListener( this );
        ((TextView) findViewById( R.id.buttonOrders )).setOnClickListener( this );
        ((TextView) findViewById( R.id.buttonPublic )).setOnClickListener( this );
        ((ImageView) findViewById( R.id.buttonSaveRecipeICON )).setOnClickListener( this );
        ((ImageView) findViewById( R.id.buttonLoadRecipeICON )).setOnClickListener( this );
        ((ImageView) findViewById( R.id.buttonDelRecipeICON )).setOnClickListener( this );
        ((ImageView) findViewById( R.id.buttonResetICON )).setOnClickListener( this );
        ((ImageView) findViewById( R.id.buttonGlobalFuturesICON )).setOnClickListener( this );
        ((ImageView) findViewById( R.id.buttonRecipeGeneratorICON )).setOnClickListener( this );
        ((ImageView) findViewById( R.id.buttonTotalWeightICON )).setOnClickListener( this );
        ((ImageView) findViewById( R.id.buttonOrdersICON )).setOnClickListener( this );
        ((ImageView) findViewById( R.id.buttonPublicICON )).setOnClickListener( this );
        ((ImageView) findViewById( R.id.buttonForumICON )).setOnClickListener( this );
        ((ImageView) findViewById( R.id.imageViewPhoto )).setOnClickListener( this );
        ((ImageView) findViewById( R.id.imageViewRating1 )).setOnClickListener( this );
        ((ImageView) findViewById( R.id.imageViewRating2 )).setOnClickListener( this );
        ((ImageView) findViewById( R.id.imageViewRating3 )).setOnClickListener( this );
        ((ImageView) findViewById( R.id.imageViewRating4 )).setOnClickListener( this );
        ((ImageView) findViewById( R.id.imageViewRating5 )).setOnClickListener( this );
        // The dialogs are built once here and reused; onClick and onItemClick only refill their
        // fields and call show.
        View dialogView= LayoutInflater.from( this ).inflate( R.layout.dialog_quantity, null );
        quantityDialog.builder= new AlertDialog.Builder( this, R.style.MyDialogTheme );
        quantityDialog.builder.setView( dialogView );
        quantityDialog.quantityInput= (EditText) dialogView.findViewById( R.id.editTextDialogQuantityInput );
        // The quantity field accepts up to five digits, as traced in DecimalInputFilter.
        quantityDialog.quantityInput.setFilters( new InputFilter[] { new DecimalInputFilter( 5 ) } );
        // setCancelable(false) means the dialog closes only through its buttons.
        quantityDialog.builder.setCancelable( false ).setPositiveButton( getResources().getString( R.string.OK ), new QuantityOkListener( this ) ).setNegativeButton( getResources().getString( R.string.cancel ), new DismissDialogListener( this ) );
        quantityDialog.dialog= quantityDialog.builder.create();
        dialogView= LayoutInflater.from( this ).inflate( R.layout.dialog_fat, null );
        fatDialog.builder= new AlertDialog.Builder( this, R.style.MyDialogTheme );
        fatDialog.builder.setView( dialogView );
        fatDialog.radioGroup= (RadioGroup) dialogView.findViewById( R.id.radioGroup );
        fatDialog.radioFat0= (RadioButton) dialogView.findViewById( R.id.radioButton1 );
        fatDialog.radioFat1= (RadioButton) dialogView.findViewById( R.id.radioButton2 );
        fatDialog.radioFat3= (RadioButton) dialogView.findViewById( R.id.radioButton3 );
        fatDialog.radioFat5= (RadioButton) dialogView.findViewById( R.id.radioButton4 );
        fatDialog.radioFat7= (RadioButton) dialogView.findViewById( R.id.radioButton5 );
        fatDialog.radioFat10= (RadioButton) dialogView.findViewById( R.id.radioButton6 );
        fatDialog.builder.setCancelable( false ).setPositiveButton( getResources().getString( R.string.OK ), new FatOkListener( this ) ).setNegativeButton( getResources().getString( R.string.cancel ), new RecipeCancelListener( this ) );
        fatDialog.dialog= fatDialog.builder.create();
        dialogView= LayoutInflater.from( this ).inflate( R.layout.dialog_water, null );
        waterDialog.builder= new AlertDialog.Builder( this, R.style.MyDialogTheme );
        waterDialog.builder.setView( dialogView );
        waterDialog.radioGroup= (RadioGroup) dialogView.findViewById( R.id.radioGroup );
        waterDialog.radioWater25= (RadioButton) dialogView.findViewById( R.id.radioButton1 );
        waterDialog.radioWater30= (RadioButton) dialogView.findViewById( R.id.radioButton2 );
        waterDialog.radioWater33= (RadioButton) dialogView.findViewById( R.id.radioButton3 );
        waterDialog.radioWater38= (RadioButton) dialogView.findViewById( R.id.radioButton4 );
        waterDialog.radioWater50= (RadioButton) dialogView.findViewById( R.id.radioButton5 );
        waterDialog.builder.setCancelable( false ).setPositiveButton( getResources().getString( R.string.OK ), new WaterOkListener( this ) ).setNegativeButton( getResources().getString( R.string.cancel ), new CancelDialogListener( this ) );
        waterDialog.dialog= waterDialog.builder.create();
        dialogView= LayoutInflater.from( this ).inflate( R.layout.dialog_saverecipe, null );
        saveDialog.builder= new AlertDialog.Builder( this, R.style.MyDialogTheme );
        saveDialog.builder.setView( dialogView );
        saveDialog.nameInput= (EditText) dialogView.findViewById( R.id.editTextDialogNameInput );
        saveDialog.builder.setCancelable( false ).setPositiveButton( getResources().getString( R.string.saveAsNew ), new SaveAsNewListener( this ) );
        saveDialog.builder.setNeutralButton( getResources().getString( R.string.cancel ), new CloseDialogListener( this ) );
        // Both branches attach the same save-as-current button, and onClick hides it when the
        // recipe has no id.
        if( recipe.id != 0 )
        {
            saveDialog.builder.setNegativeButton( getResources().getString( R.string.saveAsCurrent ), new SaveAsCurrentListener( this ) );
        }
        else
        {
            saveDialog.builder.setNegativeButton( getResources().getString( R.string.saveAsCurrent ), new SaveAsCurrentListener( this ) );
        }
        saveDialog.dialog= saveDialog.builder.create();
        // rebuildItems must come before recalculate because recalculate reads items, and false
        // keeps the stored quantities.
        rebuildItems();
        recalculate( false );
        refreshRatings();
        refreshName();
        startPhotoLoader();
        showComment();

        long longProperty;
        // A nonzero PROP_ENABLE_ICONS shows the icon button row instead of the named one.
        longProperty= database.getLongProperty( "PROP_ENABLE_ICONS" );
        if( longProperty != 0 )
        {
            ((ConstraintLayout) findViewById( R.id.clButtonsNamed )).setVisibility( View.GONE );
            ((ConstraintLayout) findViewById( R.id.clButtonsIcons )).setVisibility( View.VISIBLE );
        }
        else
        {
            ((ConstraintLayout) findViewById( R.id.clButtonsNamed )).setVisibility( View.VISIBLE );
            ((ConstraintLayout) findViewById( R.id.clButtonsIcons )).setVisibility( View.GONE );
        }

        reviewManager= ReviewManagerFactory.create( this );

        // The start counter runs from 1 to 5. At 5 a review flow is requested, its result comes to
        // onComplete, and the count is stored as 0.
        longProperty= database.getLongProperty( "PROP_VIEW_MANAGER_VOTE_COUNT" );
        longProperty++;
        if( longProperty == 5 )
        {
            // every fifth start asks for an in-app review and restarts the count
            reviewManager.requestReviewFlow().addOnCompleteListener( this );
            longProperty= 0;
        }
        else
        {
            // On the first counted start, with named buttons shown and the demo not yet viewed,
            // HintTask runs; its sender 24 then sets PROP_VIEWED_DEMO so it does not run again.
            if( longProperty == 1 && database.getLongProperty( "PROP_ENABLE_ICONS" ) == 0 )
            {
                if( database.getLongProperty( "PROP_VIEWED_DEMO" ) == 0 )
                {
                    hintTask= new HintTask();
                    hintThread= new Thread( hintTask );
                    hintThread.start();
                }
            }
        }
        database.setIntProperty( "PROP_VIEW_MANAGER_VOTE_COUNT", longProperty );
    }

    /**
     * Copies the comment field into the recipe first, so every stored or passed recipe carries the
     * text shown on screen.
     */
    public final String serializeRecipe()
    {
        recipe.comment= ((EditText) findViewById( R.id.editTextComment )).getText().toString();

        return (recipe.serialize());
    }

    /**
     * Truncates toward zero, so 45.9 shows as 45 and -0.5 as 0.
     */
    public String formatInt(double v)
    {
        return (String.valueOf( (int) v ));
    }

    /**
     * Below 10000 the value shows as whole grams; from 10000 it shows as kilograms truncated to
     * one decimal. Example: 12345 becomes 123 hundreds, then 12.3.
     */
    public String formatMass(double v)
    {
        if( v < 10000 )
        {
            return (String.valueOf( (int) v ) + " " + getResources().getString( R.string.gramm ));
        }
        else
        {
            return (String.valueOf( (((long) (v / 100)) / 10.0) ) + " " + getResources().getString( R.string.kgramm ));
        }
    }

    /**
     * Colors a view red below min, green from min to max inclusive, and yellowish above max. The
     * three tests cover every long value, so a color is always set.
     */
    public void colorByRange(int viewId, int min, int max, long val)
    {
        if( val < min )
        {
            ((TextView) findViewById( viewId )).setTextColor( Color.parseColor( "#ff2020" ) );
            return;
        }
        if( val >= min && val <= max )
        {
            ((TextView) findViewById( viewId )).setTextColor( Color.parseColor( "#00ff00" ) );
            return;
        }
        if( val > max )
        {
            ((TextView) findViewById( viewId )).setTextColor( Color.parseColor( "#b0a000" ) );
            return;
        }
    }

    /**
     * Puts recipe.comment back in the field, from which serializeRecipe later reads it.
     */
    public final void showComment()
    {
        ((EditText) findViewById( R.id.editTextComment )).setText( recipe.comment );
    }

    /**
     * Starts a new thread for the current recipe.id on each call without waiting for the previous
     * one, so when several are running the last message to arrive sets the image.
     */
    public final void startPhotoLoader()
    {
        photoLoader= new PhotoLoader( this, recipe.id );
        photoLoaderThread= new Thread( photoLoader );
        photoLoaderThread.start();
    }

    /**
     * Lights as many stars as recipe.quality, from 0 to 5. Any other value leaves the star images
     * unchanged.
     */
    public void refreshRatings()
    {
        if( recipe.quality == 0 )
        {
            ((ImageView) findViewById( R.id.imageViewRating1 )).setImageResource( android.R.drawable.btn_star_big_off );
            ((ImageView) findViewById( R.id.imageViewRating2 )).setImageResource( android.R.drawable.btn_star_big_off );
            ((ImageView) findViewById( R.id.imageViewRating3 )).setImageResource( android.R.drawable.btn_star_big_off );
            ((ImageView) findViewById( R.id.imageViewRating4 )).setImageResource( android.R.drawable.btn_star_big_off );
            ((ImageView) findViewById( R.id.imageViewRating5 )).setImageResource( android.R.drawable.btn_star_big_off );
        }
        else if( recipe.quality == 1 )
        {
            ((ImageView) findViewById( R.id.imageViewRating1 )).setImageResource( android.R.drawable.btn_star_big_on );
            ((ImageView) findViewById( R.id.imageViewRating2 )).setImageResource( android.R.drawable.btn_star_big_off );
            ((ImageView) findViewById( R.id.imageViewRating3 )).setImageResource( android.R.drawable.btn_star_big_off );
            ((ImageView) findViewById( R.id.imageViewRating4 )).setImageResource( android.R.drawable.btn_star_big_off );
            ((ImageView) findViewById( R.id.imageViewRating5 )).setImageResource( android.R.drawable.btn_star_big_off );
        }
        else if( recipe.quality == 2 )
        {
            ((ImageView) findViewById( R.id.imageViewRating1 )).setImageResource( android.R.drawable.btn_star_big_on );
            ((ImageView) findViewById( R.id.imageViewRating2 )).setImageResource( android.R.drawable.btn_star_big_on );
            ((ImageView) findViewById( R.id.imageViewRating3 )).setImageResource( android.R.drawable.btn_star_big_off );
            ((ImageView) findViewById( R.id.imageViewRating4 )).setImageResource( android.R.drawable.btn_star_big_off );
            ((ImageView) findViewById( R.id.imageViewRating5 )).setImageResource( android.R.drawable.btn_star_big_off );
        }
        else if( recipe.quality == 3 )
        {
            ((ImageView) findViewById( R.id.imageViewRating1 )).setImageResource( android.R.drawable.btn_star_big_on );
            ((ImageView) findViewById( R.id.imageViewRating2 )).setImageResource( android.R.drawable.btn_star_big_on );
            ((ImageView) findViewById( R.id.imageViewRating3 )).setImageResource( android.R.drawable.btn_star_big_on );
            ((ImageView) findViewById( R.id.imageViewRating4 )).setImageResource( android.R.drawable.btn_star_big_off );
            ((ImageView) findViewById( R.id.imageViewRating5 )).setImageResource( android.R.drawable.btn_star_big_off );
        }
        else if( recipe.quality == 4 )
        {
            ((ImageView) findViewById( R.id.imageViewRating1 )).setImageResource( android.R.drawable.btn_star_big_on );
            ((ImageView) findViewById( R.id.imageViewRating2 )).setImageResource( android.R.drawable.btn_star_big_on );
            ((ImageView) findViewById( R.id.imageViewRating3 )).setImageResource( android.R.drawable.btn_star_big_on );
            ((ImageView) findViewById( R.id.imageViewRating4 )).setImageResource( android.R.drawable.btn_star_big_on );
            ((ImageView) findViewById( R.id.imageViewRating5 )).setImageResource( android.R.drawable.btn_star_big_off );
        }
        else if( recipe.quality == 5 )
        {
            ((ImageView) findViewById( R.id.imageViewRating1 )).setImageResource( android.R.drawable.btn_star_big_on );
            ((ImageView) findViewById( R.id.imageViewRating2 )).setImageResource( android.R.drawable.btn_star_big_on );
            ((ImageView) findViewById( R.id.imageViewRating3 )).setImageResource( android.R.drawable.btn_star_big_on );
            ((ImageView) findViewById( R.id.imageViewRating4 )).setImageResource( android.R.drawable.btn_star_big_on );
            ((ImageView) findViewById( R.id.imageViewRating5 )).setImageResource( android.R.drawable.btn_star_big_on );
        }
    }

    @Override
    public void onDestroy()
    {
        // Stores the recipe as onBackPressed does, while the comment view that serializeRecipe
        // reads still exists.
        database.setIntProperty( "PROP_CURRENT_RECIPE_ID", recipe.id );
        database.setTextProperty( "PROP_CURRENT_RECIPE_NAME", recipe.name );
        database.setIntProperty( "PROP_CURRENT_RECIPE_QUALITY", recipe.quality );
        database.setTextProperty( "PROP_CURRENT_RECIPE", serializeRecipe() );

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId)
    {
        // Tapping a section title opens that section's selector, using the section number as the
        // request code. Tapping a component opens the quantity dialog for it, and placeholder rows
        // do nothing. selected is set on every tap, titles included.
        Intent intent;

        if( parent.getId() == R.id.listViewRecipe )
        {
            position-= listView.getHeaderViewsCount();
            // A negative position after the header offset means the header itself was tapped.
            if( position < 0 ) return;
            quantityDialog.selected= items.get( position );
            if( quantityDialog.selected.kind.equals( "TITLE" ) )
            {
                if( quantityDialog.selected.section == 1 )
                {
                    intent= new Intent( this, MainComponentsSelectorActivity.class );
                }
                else if( quantityDialog.selected.section == 2 )
                {
                    intent= new Intent( this, ReactionComponentsSelectorActivity.class );
                }
                else if( quantityDialog.selected.section == 3 )
                {
                    intent= new Intent( this, AddComponentsSelectorActivity.class );
                }
                else
                {
                    return;
                }
                intent.putExtra( "recipeContent", serializeRecipe() );
                startActivityForResult( intent, quantityDialog.selected.section );
            }
            else if( quantityDialog.selected.kind.equals( "COMP" ) )
            {
                // A zero quantity shows as an empty field, and the handler reads an empty field
                // back as 0.
                quantityDialog.quantityInput.setText( quantityDialog.selected.component.quantity == 0 ? "" : String.valueOf( quantityDialog.selected.component.quantity ) );
                quantityDialog.dialog.show();
                ((EditText) findViewById( R.id.editTextComment )).clearFocus();
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowId)
    {
        // A long press on a main component toggles whether it takes part in the superfat. If that
        // leaves no main component used, every other main component is flipped. Example: with A
        // used and B and C not, pressing A turns A off and B and C on. With a single main
        // component, it simply ends up unused.
        if( parent.getId() == R.id.listViewRecipe )
        {
            position-= listView.getHeaderViewsCount();
            if( position < 0 ) return (true);
            ListItem item= items.get( position );
            if( item.kind.equals( "COMP" ) && item.component.type.equals( "MAIN" ) )
            {
                item.component.used= !item.component.used;
                boolean hasUsed= false;
                for( ListItem entry: items )
                {
                    if( entry.kind.equals( "COMP" ) && entry.component.type.equals( "MAIN" ) && entry.component.used )
                    {
                        hasUsed= true;
                        break;
                    }
                }
                if( !hasUsed )
                {
                    for( ListItem entry: items )
                    {
                        if( entry.kind.equals( "COMP" ) && entry.component.type.equals( "MAIN" ) )
                        {
                            if( entry != item )
                            {
                                entry.component.used= !entry.component.used;
                                Log.d( "DBX", "comp[" + entry.component.getName() + "]: " + (entry.component.used ? "USE" : "UNUSE") );
                            }
                        }
                    }
                }
                // false keeps the entered quantities while the alkali recommendation and superfat
                // shares change.
                recalculate( false );
            }
            // Returning true consumes the long press, so no item click follows it.
            return (true);
        }
        return (true);
    }

    @Override
    public void onResume()
    {
        // The buy and sell properties are checked again on every resume, so changes made on other
        // screens show on return. Each property hides or shows both its named and icon button.
        super.onResume();

        long longProperty;
        TextView textView;

        longProperty= database.getLongProperty( "PROP_ENABLE_BUY" );
        textView= findViewById( R.id.buttonOrders );
        if( longProperty == 0 )
        {
            textView.setVisibility( View.GONE );
            ((ImageView) findViewById( R.id.buttonOrdersICON )).setVisibility( View.GONE );
        }
        else
        {
            textView.setVisibility( View.VISIBLE );
            ((ImageView) findViewById( R.id.buttonOrdersICON )).setVisibility( View.VISIBLE );
        }

        longProperty= database.getLongProperty( "PROP_ENABLE_SELL" );
        textView= findViewById( R.id.buttonPublic );
        if( longProperty == 0 )
        {
            textView.setVisibility( View.GONE );
            ((ImageView) findViewById( R.id.buttonPublicICON )).setVisibility( View.GONE );
        }
        else
        {
            textView.setVisibility( View.VISIBLE );
            ((ImageView) findViewById( R.id.buttonPublicICON )).setVisibility( View.VISIBLE );
        }
    }

    @Override
    public void onComplete(Task<ReviewInfo> task)
    {
        // Receives the requestReviewFlow result started in onCreate. On success, the review flow
        // is launched with the returned info; a failed task or any exception is ignored.
        if( task.isSuccessful() )
        {
            try
            {
                reviewInfo= task.getResult();
                reviewManager.launchReviewFlow( this, reviewInfo ).addOnCompleteListener( new CompletionListener( this ) );
            }
            catch( Exception e )
            {
            }
        }
    }
}
