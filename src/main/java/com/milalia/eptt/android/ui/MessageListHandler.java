/*
 * Drives the message-list tab of MainActivity. It builds the context and options menus, dispatches
 * the chosen actions to the presenter and its service, and opens messages when a row is clicked or
 * a message id is requested. It also keeps the list's checked row in step with the presenter's
 * last selected message. Opening goes through loadMessage, which records the id in the presenter's
 * view-state holder; if the message store already has the message, loadMessage passes it to
 * onMessage, which shows it and clears the id. The state field is set to GETTING when a load
 * starts, and menu actions, pause, cancel and onMessage reset it to NONE.
 */
package com.milalia.eptt.android.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milalia.eptt.android.map.AppResources.ResourceIds;
import com.milalia.eptt.android.map.AppResources.ResourceStrings;
import com.milalia.eptt.android.ui.layout.PendingMessageState;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Implements the dialog cancel listener as well as AuthView, so that it can pass itself to
 * progress dialogs and have a cancel reset the pending load.
 */
public class MessageListHandler implements
	DialogInterface.OnCancelListener, AuthView {
	
	/**
	 * GETTING means a message load was started and not yet finished, cancelled or paused.
	 */
	enum MessageState {
		NONE,
		GETTING, 
	}
	
	/**
	 * Package-private and replaceable through setActivity. Most methods check it for null before
	 * use.
	 */
	MainActivity presenter;
	/**
	 * Metadata of the row last opened by a click, the view context action or showMessage.
	 * showMessage sets it to null when the store has no metadata for the id.
	 */
	private MessageMetaData selectedMessage;
    /**
     * Written by saveScrollPosition and pause from the list's first visible row.
     */
    private int firstVisiblePosition = 0;
    /**
     * Set to GETTING just before loadMessage. Menu actions, onMessage, pause and onCancel set it
     * back to NONE.
     */
    MessageState state = MessageState.NONE;
		
	public MessageListHandler(MainActivity presenter) {
		this.presenter = presenter;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo info) {
		// When messaging is disabled, no items are added and the menu stays empty.
		if (presenter != null && presenter.isFeatureMessagingEnabled()) {
			AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) info;
			int position = menuInfo.position;
			MessageMetaData meta = (MessageMetaData) presenter.getItemOfClass(
					presenter.getListView().getAdapter(), position, MessageMetaData.class);
			
			// Item ids 110 to 114 are the cases matched in onContextItemSelected. View and delete
			// are always offered, and the other three depend on the row's metadata.
			menu.add(0, 110, 0, ResourceStrings.view_message).setIcon(android.R.drawable.ic_menu_view);
			if (meta != null) {
				// Mark-as-read is offered only for a status of 0.
				if (meta.status == 0) {
					menu.add(0, 111, 0, ResourceStrings.mark_as_read).setIcon(android.R.drawable.ic_menu_edit);
				}
				// Reply is offered only when the sender is known and differs by name from the
				// configured username.
				if (meta.from != null && presenter.getServiceConfiguration() != null
						&& !meta.from.equals(presenter.getServiceConfiguration().username)) {
					menu.add(0, 112, 0, presenter.getString(ResourceStrings.reply_to) + " " + meta.from).setIcon(android.R.drawable.ic_menu_send);
				}
				// Reply-all is offered for group messages, or when the receivers include someone
				// other than the user. That means more than one receiver, or a single receiver who
				// is not the user. For example, a lone receiver matching the user gives no
				// reply-all item.
				if (meta.group != null || (meta.receiverContacts != null
						&& meta.receiverContacts.length > 0
						&& (meta.receiverContacts.length > 1 || !UserHelper.isSameMessageSender(meta.receiverContacts[0], presenter.getServiceConfiguration().userId, presenter.getServiceConfiguration().username)))) {
					menu.add(0, 113, 0, ResourceStrings.reply_to_all).setIcon(android.R.drawable.ic_menu_send);
				}
			}
			menu.add(0, 114, 0, ResourceStrings.delete_message).setIcon(android.R.drawable.ic_menu_delete);			
		}
	}	

	@Override
	public void populateMenu(Menu menu) {
		// Ids 115 to 117 are the cases handled in onOptionsItemSelected.
		menu.add(0, 115, 0, ResourceStrings.msg_order).setIcon(android.R.drawable.ic_menu_sort_by_size);
		menu.add(0, 116, 0, ResourceStrings.mark_as_read_title).setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, 117, 0, ResourceStrings.msg_delete_all).setIcon(android.R.drawable.ic_menu_delete);		
	}
	
	@Override
	public void updateEmptyState(TextView emptyLabel, Button btnCall) {
		if (presenter != null && emptyLabel != null && btnCall != null) {
			// The empty label is hidden whenever the presenter's message count is above zero.
			if (presenter.getMessageCount() > 0) {
				emptyLabel.setVisibility(View.GONE);
			} else {
				emptyLabel.setVisibility(View.VISIBLE);
				emptyLabel.setText(ResourceStrings.no_messages);
			}
			// The call button is hidden on this tab whatever the message count is.
			btnCall.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean pttButtonPressed() {
		Debugger.i("MVH", "pttButtonPressed");
		// Returning false leaves the push-to-talk press unhandled by this tab.
		return false;
	}
	
	@Override
	public void onTabEntered() {
		Debugger.i("MVH", "viewSelected: " + state);
		if (presenter != null) {
			ListView listView = presenter.getListView();
			if (listView != null) {
				// Single choice mode makes setItemChecked highlight exactly one row. The presenter
				// then receives row clicks in place of any scroll listener.
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				listView.setOnScrollListener(null);
				listView.setOnItemClickListener(presenter);
			    refreshSelection();
			}
			// Entering the tab shows the noContacts view and hides the tab container.
			View view = presenter.findViewById(ResourceIds.noContacts);
			if (view != null) {
				view.setVisibility(View.VISIBLE);
			}
			LinearLayout tabContainer = presenter.getTabContainer();
			if (tabContainer != null) {
				tabContainer.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (presenter == null) {
			return false;
		}
		// Resets state before the switch, so even an unknown item id ends any pending load marker.
		state = MessageState.NONE;
		switch (item.getItemId()) {
		case 115:
			Debugger.i("MVH", "getSortOrder: " + presenter.getSurveillanceLevel());
			presenter.showDialog(29);
			return true;
		case 116:
			// Both bulk actions ask first. Only the positive button runs the action, and the
			// second listener is null.
			presenter.showAlertDialog(38, presenter.getString(ResourceStrings.mark_as_read_title), 
					presenter.getString(ResourceStrings.mark_as_read_text), 
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							markAllAsRead();
						}
					}, null);
			return true;
		case 117:
			presenter.showAlertDialog(39, presenter.getString(ResourceStrings.delete_all_title), 
					presenter.getString(ResourceStrings.delete_all_text), 
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteAllMessages();
						}
					}, null);
			return true;
		}
		return false;
	}

	private void markAllAsRead() {
		if (presenter != null) {
			presenter.markAllMessagesAsRead();
		}
	}
	
	private void deleteAllMessages() {
		if (presenter != null) {
			presenter.goToDefaultView();
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item, AdapterContextMenuInfo info) {
		if (presenter == null) {
			return false;
		}
		state = MessageState.NONE;
		switch (item.getItemId()) {
		// Opening a message cancels notification 2 and shows a progress dialog whose cancel
		// reaches onCancel. It then marks the load as started before calling loadMessage.
		case 110:
			selectedMessage = (MessageMetaData) presenter.getItemOfClass(
					presenter.getListView().getAdapter(), info.position, MessageMetaData.class);
			if (selectedMessage != null) {
				NotificationManager notificationManager = (NotificationManager) presenter.getSystemService(
						Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(2);
				DialogHelper.showProgressDialog(presenter, 
						presenter.getString(ResourceStrings.getting_message), 
						this);
				state = MessageState.GETTING;
				loadMessage(selectedMessage.mid);
			} else {
				presenter.showContextMenuFailure();				
			}
			return true;
		case 111:
			MessageMetaData meta = (MessageMetaData) presenter.getItemOfClass(
					presenter.getListView().getAdapter(), info.position, MessageMetaData.class);
			if (meta != null) {
				// Code 1 is sent with the message id here. The same code is sent whenever a
				// message is opened or replied to.
				presenter.sendToService(meta.mid, 1);									
			} else {
				presenter.showContextMenuFailure();				
			}
			return true;
		case 112:
			MessageMetaData meta2 = (MessageMetaData) presenter.getItemOfClass(
					presenter.getListView().getAdapter(), info.position, MessageMetaData.class);
			if (meta2 != null) {
				String username = presenter.getServiceConfiguration().username;
				// Second guard against replying to one's own message. The menu already hides this
				// item when the sender is the user.
				if (meta2.from.equals(username)) {
					presenter.showToast(presenter, ResourceStrings.use_reply_all);
				} else {
					// Clears the compose context before the reply starts, then replies to the
					// sender as the only receiver.
					presenter.clearComposeContext();
					presenter.sendToService(meta2.mid, 1);
					presenter.setProgressVisible(false);
					presenter.sendReply(0, new MessageReceiver[] { new MessageReceiver(meta2.fromUid, meta2.from) });
				}
			} else {
				presenter.showContextMenuFailure();				
			}
			return true;
		case 113:
			presenter.clearComposeContext();
			MessageMetaData meta3 = (MessageMetaData) presenter.getItemOfClass(presenter.getListView().getAdapter(),
					info.position, MessageMetaData.class);
			if (meta3 != null ) {
				Debugger.s("MVH", "reply all: " + meta3);
				if (meta3.group != null) {
					// Group messages are answered to the whole group, without building a receiver
					// list.
					presenter.replyToGroup(1, meta3.gid, meta3.group, meta3.fromUid, meta3.from);
				} else {
					String username = presenter.getServiceConfiguration().username;
					int comId = presenter.getServiceConfiguration().userId;
					int length = meta3.receiverContacts != null ? 
							meta3.receiverContacts.length : 0;
					// Slots for reply-all: one for the original sender unless it is the current user,
					// plus every receiver, minus null receivers and receivers that are the current
					// user. For example, 3 receivers with one null and one being the user gives
					// 1 + 3 - 2 = 2.
					int count = UserHelper.isSameUser(comId, username, meta3.fromUid, meta3.from)
							? length : 1 + length;
					// The filling loop below must use the same tests as this counting loop. If the
					// two differ, the array size no longer matches the number of stored receivers.
					for (int i = 0; i < length; i++) {
						MessageReceiver receiver = meta3.receiverContacts[i];
						if (receiver == null) {
							count--;
						} else {
							if (UserHelper.isSameMessageSender(receiver, comId, username)) {
								count--;
							}
						}
					}

					// The array is sized from the count above.
					MessageReceiver[] ids = new MessageReceiver[count];
					int start = 0;
					// The original sender takes index 0 unless the sender is the current user, and
					// receivers fill the remaining slots in order.
					if (!UserHelper.isSameUser(comId, username, meta3.fromUid, meta3.from)) {
						ids[0] = new MessageReceiver(meta3.fromUid, meta3.from);
						start++;
					}
					for (int i = 0; i < length; i++) {
						MessageReceiver receiver = meta3.receiverContacts[i];
						if (receiver != null) {
							if (!UserHelper.isSameMessageSender(receiver, comId, username)) {
								ids[start++] = receiver;
							}
						}
					}
					presenter.sendReply(0, ids);					
				}
				// After either kind of reply, the message is sent with code 1 and the progress
				// indicator is hidden.
				presenter.sendToService(meta3.mid, 1);
				presenter.setProgressVisible(false);
			} else {
				presenter.showContextMenuFailure();				
			}
			return true;
		case 114:
			Debugger.i("MVH", "del: " + info.position + ", " + getSelectedPosition());
			MessageMetaData meta4 = (MessageMetaData) presenter.getItemOfClass(
					presenter.getListView().getAdapter(), info.position, MessageMetaData.class);
			if (meta4 != null) {
				presenter.showToast(presenter, ResourceStrings.deleting_msg);
				// The selection moves to the row above the deleted one, or stays at 0 for the
				// first row. For example, deleting row 3 selects row 2.
				final int position = info.position > 0 ? info.position - 1 : 0;
				setSelectionPosition(position);
				// Code 2 is the deletion request for this message id.
				presenter.sendToService(meta4.mid, 2);
				presenter.setLoading(false);
			} else {
				presenter.showContextMenuFailure();				
			}
			return true;
		}
		return false;
	}

	@Override
	public void onMessage(Message message) {
		Debugger.s("MVH", "message: " + state + ", " + message);
		if (presenter != null && !presenter.isFinishing()) {
			presenter.removeDialog(9);
			presenter.sendToService(message.mid, 1);
			presenter.setProgressVisible(false);
			presenter.clearComposeContext();
			// This local variable shadows the state field within this block. The assignment at the
			// end of the method therefore updates the field.
			PendingMessageState state = null;
			if (presenter != null) {
				state = presenter.getViewStateHolder();
			}
			// A message is shown only while an id is recorded as pending (0 or more). onCancel
			// sets the id to -1, so a message arriving after a cancelled load is not displayed.
			if (state != null && state.messageId >= 0) {
				Debugger.i("MVH", "message: mid: " + state.messageId);
				presenter.showMessage(message);
				state.messageId = -1;
			}
		}
		// Reset even when the presenter is null or finishing.
		state = MessageState.NONE;
	}

	@Override
	public void onMessageFailure(String reason) {
		// A failure is only logged, and no state or dialog is changed here.
		Debugger.w("MVH", "messageFailure: " + reason);
	}
	
	@Override
	public void onMessageCountChanged(int count) {
	}
	
	@Override
	public void showMessage(int mid) {
		// Null when there is no presenter or store, or when the store has no metadata for this id.
		selectedMessage = presenter != null && presenter.getMessageStore() != null ? 
				presenter.getMessageStore().getMetaData(mid) : null;
		Debugger.s("MVH", "getMessageByMid: " + mid + ": " + selectedMessage
				+ ", " + (presenter != null ? presenter.getMessageStore() : null)
				+ ", " + presenter);
		if (selectedMessage != null) {
			// The progress dialog appears only in split screen. The failure message appears only
			// outside split screen.
			if (presenter != null && presenter.isSplitScreen()) {			
				DialogHelper.showProgressDialog(presenter, 
						presenter.getString(ResourceStrings.getting_message), 
						this);
			}
			state = MessageState.GETTING;
			loadMessage(mid);
		} else if (presenter != null && !presenter.isSplitScreen()) {
			presenter.showContextMenuFailure();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Debugger.i("MVH", "Row clicked " + position);
		if (presenter == null) {
			return;
		}
		// The toolbar is updated from the list's current selection before the clicked row is
		// loaded.
		presenter.handleDefaultToolbarItems(ListViewHelper.getSelectedMessage(presenter.getListView()));
		
		selectedMessage = (MessageMetaData) presenter.getItemOfClass(
				presenter.getListView().getAdapter(), position, MessageMetaData.class);
		if (selectedMessage != null) {
			Debugger.i("MVH", "Row clicked mid: " + selectedMessage.mid);
			NotificationManager notificationManager = (NotificationManager) presenter.getSystemService(
					Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(2);
			DialogHelper.showProgressDialog(presenter, 
					presenter.getString(ResourceStrings.getting_message), 
					this);
			state = MessageState.GETTING;
			loadMessage(selectedMessage.mid);
		} else {
			presenter.showContextMenuFailure();
		}
	}
	
	@Override
	public void saveScrollPosition() {
		ListView listView = presenter != null ? presenter.getListView() : null;
		if (listView != null) {
			firstVisiblePosition = listView.getFirstVisiblePosition();
		}
	}
	
	@Override
	public void onHidden() {
	}

	@Override
	public boolean handleBack() {
		return false;
	}

	@Override
	public boolean isDialogShowing() {
		return false;
	}
	
	@Override
	public void refresh() {				
		Debugger.i("MVH", "onResume");
		
		refreshSelection();		
		// No reload here: MainActivity also calls this when the message list changes, which opening
		// a message does (its read status), and on a resume it reopens a pending message itself.
	}
	
	@Override
	public void pause() {
		ListView listView = (presenter != null ? presenter.getListView() : null);
		if (listView != null) {
			listView.setOnScrollListener(null);
			// Same capture as saveScrollPosition, and the scroll listener is also removed.
			firstVisiblePosition = listView.getFirstVisiblePosition();
		}
		state = MessageState.NONE;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Clearing the pending id keeps onMessage from showing a message that arrives after the
		// user cancelled.
		state = MessageState.NONE;
		if (presenter != null && presenter.getViewStateHolder() != null) {
			presenter.getViewStateHolder().messageId = -1;
		}
	}

	@Override
	public void setLayout(RelativeLayout layout) {
		if (presenter != null) {
			presenter.applyLayout(layout);
		}
	}

	/**
	 * Records the id before calling onMessage, so that onMessage's pending-id check passes. If the
	 * store has no message yet, the id stays recorded and a later onMessage call will show that
	 * message.
	 */
	private void loadMessage(int mid) {
		Debugger.i("MVH", "loadMessage: " + mid);
		Message message = presenter != null && presenter.getMessageStore() != null ? 
				presenter.getMessageStore().getMessage(mid) : null;
		if (presenter != null && presenter.getViewStateHolder() != null) {
			presenter.getViewStateHolder().messageId = mid;			
		}
		if (message != null) {
			onMessage(message);
		}		
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		Debugger.i("MVH", "onItemSelected: " + view + ", " + position);
		ListView listView = presenter != null ? presenter.getListView() : null;
		if (listView != null) {
			// Checking the row keeps single-choice highlighting in step with focus movement, and
			// the toolbar then follows it.
			listView.setItemChecked(position, true);
			presenter.handleDefaultToolbarItems(ListViewHelper.getSelectedMessage(listView));
		}
	}
	
	@Override
	public void refreshSelection() {
		ListView listView = (presenter != null ? presenter.getListView() : null);
		if (listView != null) {
			MessageMetaData lastSelectedMessage = presenter.getMessageMetaData();
			Debugger.i("MVH", "setSelection lastSelectedMessage: " + lastSelectedMessage);
			if (lastSelectedMessage != null) {
				// Scans every row for the matching message id. If no row matches, the current
				// selected position is kept.
				int count = listView.getCount();
				int position = listView.getSelectedItemPosition();
				Debugger.i("MVH", "setSelection position was: " + position);				
				// find the row of the last selected message, else keep the current selection
				for (int i = 0; i < count; i++) {
					MessageMetaData meta = (MessageMetaData) listView.getItemAtPosition(i);
					if (meta != null && meta.mid == lastSelectedMessage.mid) {
						position = i;
						break;
					}
				}

				// Returning here skips the first-row fallback below.
				setSelectionPosition(position);
				return;
			}
			
            // With no last selected message, the first row is selected. For an empty list, focus
            // goes to the tab host instead.
            if (listView.getCount() > 0) {
                listView.setSelection(0);
                listView.setItemChecked(0, true);
                listView.requestFocus();
            } else {
                presenter.getTabHost().requestFocus();
            }
		}
	}

	private void setSelectionPosition(final int position) {
		ListView listView = presenter != null ? presenter.getListView() : null;
		if (listView != null) {
			Debugger.i("MVH", "setSelectionPosition: " + position);
            // A negative position or an empty list falls through to selecting row 0, or to
            // focusing the tab host.
            if (position >= 0 && listView.getCount() > 0) {
            	listView.setItemChecked(position, true);
            	listView.smoothScrollToPosition(position);
            	// The hard selection and focus request are added only when this device flag is
            	// set. Otherwise the row is just checked and scrolled into view.
            	if (PermissionAwareActivity.hasDeviceFeatureW) {
            		Debugger.i("MVH", "setSelection setSelection: " + position);
            		listView.setSelection(position);
            		listView.setItemChecked(position, true);
            		listView.requestFocus();
            	}
           } else {
                 if (listView.getCount() > 0){
                      listView.setSelection(0);
                      listView.setItemChecked(0, true);
                      listView.requestFocus();
                 } else {
                 	presenter.getTabHost().requestFocus();
                 }
           }
		}
	}

	@Override
	public void setActivity(MainActivity presenter) {
		this.presenter = presenter;
	}

	/**
	 * Returns 0 for a missing or empty list, and otherwise returns the list's own selected
	 * position.
	 */
	private int getSelectedPosition() {
		ListView listView = presenter != null ? presenter.getListView() : null;
		return listView != null && listView.getCount() > 0 ? 
				listView.getSelectedItemPosition() : 0;
	}
	
	@Override
	public void notifySelectionChanged() {
		// Recomputes the toolbar items from whichever message the list currently has selected.
		presenter.handleDefaultToolbarItems(ListViewHelper.getSelectedMessage(presenter.getListView()));
	}
}
