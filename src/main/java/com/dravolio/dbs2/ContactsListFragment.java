package com.dravolio.dbs2;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;

/**
 * Lists the device's contacts by display name. A tap passes the contact's URI to the host
 * activity, which shows the contact's phone numbers in ContactDetailFragment.
 */
public class ContactsListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private OnContactsInteractionListener mOnContactsInteractionListener; // The host activity

    private SimpleCursorAdapter mAdapter;

    private long mSelectedContactId = 0; // _id of the chosen contact, 0 when none is chosen

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_list_item_1, null,
                new String[] { Contacts.DISPLAY_NAME },
                new int[] { android.R.id.text1 }, 0);
        setListAdapter(mAdapter);

        getLoaderManager().initLoader(ContactsQuery.QUERY_ID, null, this);
    }

    /**
     * The cast happens here, as in ContactDetailFragment, so that a host without the listener
     * fails at attach time.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mOnContactsInteractionListener = (OnContactsInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnContactsInteractionListener");
        }
    }

    /**
     * The URI is the contact's row in Contacts.CONTENT_URI. ContactDetailFragment reads the name
     * from it and the phone rows from it with "/data" appended.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        mSelectedContactId = id;
        mOnContactsInteractionListener.onContactSelected(
                ContentUris.withAppendedId(Contacts.CONTENT_URI, id));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), Contacts.CONTENT_URI,
                ContactsQuery.PROJECTION, null, null, ContactsQuery.SORT_ORDER);
    }

    /**
     * A reload that no longer holds the chosen contact clears the choice, and the host is told so
     * that it stops showing that contact's numbers.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);

        if (mSelectedContactId != 0) {
            boolean found = false;
            if (data.moveToFirst()) {
                do {
                    found = data.getLong(ContactsQuery.ID) == mSelectedContactId;
                } while (!found && data.moveToNext());
            }
            if (!found) {
                mSelectedContactId = 0;
                mOnContactsInteractionListener.onSelectionCleared();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    // Constants of the contact list query
    public interface ContactsQuery {

        final static int QUERY_ID = 1;

        final static String[] PROJECTION = { Contacts._ID, Contacts.DISPLAY_NAME };

        // Index of the _id column
        final static int ID = 0;

        // Contacts in name order
        final static String SORT_ORDER = Contacts.DISPLAY_NAME;

    }

    /**
     * Event delegate interface. An activity holding ContactsListFragment must implement it.
     */
    public interface OnContactsInteractionListener {
        /**
         * Called when a contact is tapped in the list.
         *
         * @param contactUri URI of the chosen contact
         */
        public void onContactSelected(Uri contactUri);

        /**
         * Called when a reloaded list no longer holds the chosen contact.
         */
        public void onSelectionCleared();
    }

}
