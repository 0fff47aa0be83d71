/*
 * Lists blocked numbers in a RecyclerView and lets the user remove them. The items are loaded once
 * from BlockedNumbersStore in onCreate. onItemRemoved deletes an entry from both the adapter and
 * the store, so the visible list and the stored list change together.
 */
package com.lorsarix.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.lorsarix.utilities.BlockedNumbersStore;
import com.lorsarix.utilities.StringStore;
import com.lorsarix.ui.adapter.ItemAdapter;
import com.lorsarix.ui.callback.ItemRemovedListener;
import com.lorsarix.R;

import java.util.List;

public class BlockedNumbersActivity extends BaseAppCompatActivity implements ItemRemovedListener {

    private static final String TAG = "BlockedNumbersActivity";

    private StringStore blockedNumbersStore;

    private ItemAdapter blockedNumbersAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_numbers);

        RecyclerView rvItems = (RecyclerView) findViewById(R.id.list_blocked_rv);
        rvItems.setLayoutManager(new LinearLayoutManager(this));

        // Kept as a field because onItemRemoved needs it to delete entries later.
        this.blockedNumbersStore = new BlockedNumbersStore(this);
        List<String> items = this.blockedNumbersStore.getItems();

        blockedNumbersAdapter = new ItemAdapter(items, this);
        rvItems.setAdapter(blockedNumbersAdapter);
    }

    @Override
    public final void onItemRemoved(String item) {
        // Removed from the visible list first, then from the store.
        if (blockedNumbersAdapter != null) blockedNumbersAdapter.removeItem(item);
        this.blockedNumbersStore.removeItem(item);
    }
}
