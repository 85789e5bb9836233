/*
 * Lists blocked nicks using the removal behaviour inherited from PendingRemovalAdapter; its one
 * addition is that a committed removal deletes the nick from IgnoreStore.
 */
package chat.colombia.adapters;

import android.app.Activity;

import chat.colombia.prefs.IgnoreStore;

import java.util.ArrayList;

/**
 * The blocked users, removed like the favourites of PendingRemovalAdapter; a removed row unblocks
 * its user.
 */
public class BlockListAdapter extends PendingRemovalAdapter {

    private final Activity activity;

    public BlockListAdapter(Activity activity, ArrayList<String> items) {
        super(activity, items);
        this.activity = activity;
    }

    /**
     * The hook overridden from PendingRemovalAdapter; the stored activity serves only as
     * IgnoreStore's context.
     */
    @Override
    protected void removeStored(String item) {
        new IgnoreStore().removeIgnore(activity, item);
    }
}
