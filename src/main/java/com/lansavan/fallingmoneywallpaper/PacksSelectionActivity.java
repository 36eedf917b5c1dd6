/*
 * Lists the coin packs. A tap stores the chosen density mode and applies it to CoinSprite, then
 * flags the renderer to re-place every coin and closes the screen.
 */
package com.lansavan.fallingmoneywallpaper;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import unnamed.CoinSprite;

/**
 * Lists the packs, the density modes 1 to 6 that pick the rows of the coin atlas; a tap chooses one.
 */
public class PacksSelectionActivity extends ListActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.packs)));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // List position 0 is mode 1, so the six items map to modes 1 to 6.
        int mode = position + 1;
        // Stored as a string, which AppState.create reads back through getInt on the next start.
        AppState.getInstance().settings.putString(AppState.keyPacks, String.valueOf(mode));
        CoinSprite.setDensity(mode);
        AppState.densityChanged = true;
        finish();
    }
}
