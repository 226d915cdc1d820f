/*
 * Builds the home list from two string-array resources: the titles fill a simple list, and a tap
 * opens the activity whose class name sits at the same position in the class array.
 */
package com.mivorio.dev893577.app1071762;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the app's screens by title and opens the one tapped. */
public class HomeActivity extends MivorioActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two arrays must match by position and length; a tap on a title with no class entry
        // throws ArrayIndexOutOfBoundsException.
        final String[] classes = getResources().getStringArray(R.array.home_screen_classes);
        String[] titles = getResources().getStringArray(R.array.home_screen_titles);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Entries must be full class names of activities in the manifest, or startActivity
                // throws ActivityNotFoundException.
                startActivity(new Intent().setClassName(HomeActivity.this, classes[position]));
            }
        });
    }
}
