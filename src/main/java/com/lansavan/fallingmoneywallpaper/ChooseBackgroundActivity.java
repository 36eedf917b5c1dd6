/*
 * Shows the built-in backgrounds as a list of names, each with its picture beside it. A tap saves
 * the chosen index as a preference and also sets it in AppState. It then asks the renderer to
 * reload its textures and closes the screen.
 */
package com.lansavan.fallingmoneywallpaper;

import android.app.ListActivity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the built-in backgrounds, each with its picture; a tap chooses one.
 */
public class ChooseBackgroundActivity extends ListActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // R.array.backgrounds and R.array.background_names are read by the same position, so the
        // two arrays must keep the same order.
        final TypedArray pictures = getResources().obtainTypedArray(R.array.backgrounds);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.background_names)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // The drawable goes to the left of the text; a missing resource id gives 0, which
                // leaves no picture.
                view.setCompoundDrawablesWithIntrinsicBounds(pictures.getResourceId(position, 0), 0, 0, 0);
                view.setCompoundDrawablePadding(24);
                return view;
            }
        });
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Stored as a string, like a list preference, because AppState.Settings.getInt parses
        // strings.
        AppState.getInstance().settings.putString(AppState.keyBuiltInBackground, String.valueOf(position));
        AppState.backgroundSettings.index = position;
        // The index is set in memory before the flag is raised, so the renderer's next frame loads
        // the new picture.
        AppState.reloadTextures = true;
        finish();
    }
}
