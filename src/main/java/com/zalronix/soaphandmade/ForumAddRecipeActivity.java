/*
 * Starts recipe selection as soon as it is created and keeps the chosen recipe. onCreate launches
 * ChooseRecipe with request code 4. onActivityResult parses the returned content into recipe and
 * copies its id and name, or closes this screen when nothing was chosen.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.os.Bundle;

import app.cache.db.RecipeDatabase;

import java.util.ArrayList;

public class ForumAddRecipeActivity  extends AppCompatActivity {
    public RecipeDatabase.Recipe recipe;
    private ArrayList recipeParts=new ArrayList();
    public String recipeContent="";
    public RecipeDatabase settings;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_add_recipe);
      settings =new RecipeDatabase(this,true);
        recipe =new RecipeDatabase.Recipe(settings );
        Intent intent=new Intent(this,ChooseRecipe.class);
        startActivityForResult(intent,4);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent localIntent){
        super.onActivityResult(requestCode, resultCode, localIntent);
        if(requestCode==4){
            // A cancel or missing intent finishes the screen at once, so recipe holds parsed data
            // only after a successful pick.
            if(resultCode==RESULT_OK && localIntent!=null){
                recipeContent=localIntent.getStringExtra("recipeContent");
                recipe.parseContent(recipeContent,false);
                recipe.id =localIntent.getLongExtra("recipeID",0);
                recipe.name =localIntent.getStringExtra("recipeName");
            }else{
                finish();
            }
        }
    }

}
