/*
 * Lists message receivers sorted by username and reports a tapped one to the parent fragment,
 * which must implement RecipientSelectionListener. The parent is bound as listener in onCreate,
 * the list is shown once the view exists, and setContacts or refreshContacts replace it later. The
 * contacts field is the one list behind the adapter, and each show builds a new
 * ReceiverListAdapter from an array copy of it. onDetach drops the listener and, by reflection,
 * clears the base Fragment's child fragment manager field.
 */
package com.milalia.eptt.android.ui.compose;

import android.os.Bundle;
import android.app.Fragment;
import android.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;

import com.milalia.eptt.android.ui.ReceiverListAdapter;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.jcommon.Debugger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RecipientSelectionFragment extends ListFragment implements AdapterView.OnItemClickListener {

    /**
     * One stateless comparator shared by every instance of this fragment.
     */
    private static final ContactComparator contactComparator = new ContactComparator();
    /**
     * Current list; after the first non-null show it is kept and refilled in place rather than
     * replaced.
     */
    private ArrayList<MessageReceiver> contacts;

    private RecipientSelectionListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the parent fragment as listener; a parent not implementing
        // RecipientSelectionListener throws ClassCastException, while a null parent leaves the
        // listener null.
        onAttachFragment(getParentFragment());

    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        populateContacts(savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        // Positions past the end of the list are ignored; e.g. with 3 contacts, position 3 returns
        // here.
        if (position >= contacts.size()) {
            return;
        }
        Debugger.i("RSF", "onItemClick: " + contacts.get(position));
        // The listener always receives 0 as position, together with the tapped receiver.
        listener.onRecipientSelected(0, contacts.get(position));
    }

    @Override
    public void onDetach() {
        Debugger.i("RSF", "onDetach: " + listener);
        super.onDetach();
        listener = null;
        // clear the base fragment's private field "D" after detaching
        try {
            // Looks up mChildFragmentManager on android.app.Fragment and sets it to null on this
            // instance; a missing or inaccessible field is rethrown as RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void setContacts(ArrayList<MessageReceiver> contacts) {
        showContacts(contacts);
    }

    public void refreshContacts(ArrayList<MessageReceiver> contacts) {
        showContacts(contacts);
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        try {
            listener = (RecipientSelectionListener) childFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(childFragment.toString() + " must implement RecipientSelectionFragment.Listener");
        }
    }

    /**
     * savedInstanceState is not read. Passing the current list keeps and shows it, if any.
     */
    private void populateContacts(Bundle savedInstanceState) {
        showContacts(contacts);
    }

    private void showContacts(ArrayList<MessageReceiver> arraylist) {
        if (arraylist != null && arraylist.size() > 0) {
            // The caller's list is sorted in place, before it is copied or adopted.
            Collections.sort(arraylist, contactComparator);
        }
        // Trace: the first call with list A adopts A; a later call with list B clears A's contents
        // and copies B into it; a call with null empties the list; passing the current list keeps
        // it. An empty B makes addAll return false, which is logged as a warning.
        if (contacts != null && contacts != arraylist) {
            contacts.clear();
            if (arraylist != null) {
                if (!contacts.addAll(arraylist)) {
                    Debugger.w("RSF", "onCreate: Fail contactValues");
                }
            }
        } else if (arraylist != null) {
            contacts = arraylist;
        }
        // An empty or null list sets no adapter, so any adapter set earlier stays in place.
        if (contacts != null && contacts.size() > 0) {
            ReceiverListAdapter recentsAdapter = new ReceiverListAdapter(getContext(), contacts.toArray(new MessageReceiver[contacts.size()]));
            setListAdapter(recentsAdapter);
            getListView().setOnItemClickListener(this);
        }
    }

    public interface RecipientSelectionListener {
        void onRecipientSelected(int position, MessageReceiver recipient);
    }

    private static final class ContactComparator implements Comparator {

        @Override
        public int compare(Object a, Object b) {
            return compareByUsername((MessageReceiver) a, (MessageReceiver) b);
        }

        public int compareByUsername(MessageReceiver userA, MessageReceiver userB) {
            if (userA == null || userA.username == null || userB == null || userB.username == null) {
                // Null receivers and null usernames sort first: both null gives 0, only a null
                // gives -1, only b null gives +1.
                return (userA == null || userA.username == null) ? ((userB == null || userB.username == null) ? 0 : -1) : +1;
            }
            // Otherwise the order ignores case, e.g. "alice" sorts before "Bob".
            return userA.username.compareToIgnoreCase(userB.username);
        }
    }
}
