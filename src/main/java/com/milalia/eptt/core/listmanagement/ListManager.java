package com.milalia.eptt.core.listmanagement;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.events.EventQueue;
import com.milalia.eptt.core.internal.ConnectionManager;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.transaction.TransactionProcessor;

import java.util.Hashtable;

public final class ListManager extends BaseListManager {

	private ResponseHandler responseHandler = new ResponseHandler();

	public ListManager(EventQueue taskQueue, ConnectionManager lowerLayer, TransactionProcessor sessionManager) {
		super(taskQueue, lowerLayer, sessionManager);
	}

	// ListListener
	@Override
	public void onLmEntry(final ListManagementResponse.LmEntry result) {
		taskQueue.post(new EventQueue.Event() {
			@Override
			public void execute() {
				if (!contactsAllowed)
					listener.onListMessage(33, "addContact");
				else if (!lowerLayer.isLowerLayerUp(false))
					listener.onListMessage(19, null);
				else {
					Hashtable<String,String> userValues = new Hashtable<>(2);
					userValues.put("page", "addContact");
					userValues.put("name", result.name);
					session.submit(target, userValues, responseHandler);
				}
			}
		});
	}

	// ListListener
	@Override
	public void onLmEntries(final ListManagementResponse.LmEntry results[]) {
		taskQueue.post(new EventQueue.Event() {
			@Override
			public void execute() {
				if (!contactsAllowed)
					listener.onListMessage(33, "addContacts");
				else if (!lowerLayer.isLowerLayerUp(false))
					listener.onListMessage(19, null);
				else {
					String nameString = "";
					for (int i = 0; i < results.length; i++) {
						if (i > 0)
							nameString += ",";
						nameString += results[i].name;
					}

					Hashtable<String,String> userValues = new Hashtable<>(2);
					userValues.put("page", "addContact");
					userValues.put("name", nameString);
					session.submit(target, userValues, responseHandler);
				}
			}
		});
	}

	//ListListener
	@Override
	public void onContacts(final ContactList.Entry[] contacts) {
		taskQueue.post(new EventQueue.Event() {
			@Override
			public void execute() {
				if(!contactsAllowed)
					listener.onListMessage(33, "deleteContacts");
				else if (!lowerLayer.isLowerLayerUp(false))
					listener.onListMessage(19, null);
				else {
					Hashtable<String,String> userValues = new Hashtable<>(2);
					String nameString = "";
					for (int i = 0; i < contacts.length; i++) {
						if (i > 0)
							nameString += ",";
						nameString += contacts[i].getFullyQualifiedName();
					}
					userValues.put("page", "deleteContact");
					userValues.put("name", nameString);
					session.submit(target, userValues, responseHandler);
				}
			}
		});
	}

	// ListListener
	@Override
	public void onContactsFor(final String name, final ContactList.Entry[] results) {
		taskQueue.post(new EventQueue.Event() {
			@Override
			public void execute() {
				if (!groupsAllowed)
					listener.onListMessage(33, "createPersonalGroup");
				else if (!lowerLayer.isLowerLayerUp(false))
					listener.onListMessage(19, null);
				else {
					Hashtable<String,String> userValues = new Hashtable<>(3);
					userValues.put("page", "createPersonalGroup");
					userValues.put("name", name);
					if (results != null && results.length > 0) {
						String nameString = "";
						for (int i = 0; i < results.length; i++) {
							if (i > 0)
								nameString += ",";
							nameString += results[i].getFullyQualifiedName();
						}
						userValues.put("members", nameString);
					}
					session.submit(target, userValues, responseHandler);
				}
			}
		});
	}

	// ListListener
	@Override
	public void onContactsRemoved(final String name, final ContactList.Entry[] results) {
		taskQueue.post(new EventQueue.Event() {
			@Override
			public void execute() {
				if (!groupsAllowed)
					listener.onListMessage(33, "createMemberGroup");
				else if (!lowerLayer.isLowerLayerUp(false))
					listener.onListMessage(19, null);
				else {
					Hashtable<String,String> userValues = new Hashtable<>(3);
					userValues.put("page", "createMemberGroup");
					userValues.put("name", name);
					if (results != null && results.length > 0) {
						String nameString = "";
						for (int i = 0; i < results.length; i++) {
							if (i > 0)
								nameString += ",";
							nameString += results[i].getFullyQualifiedName();
						}
						userValues.put("members", nameString);
					}
					session.submit(target, userValues, responseHandler);
				}
			}
		});
	}

	// ListListener
	@Override
	public void onLmEntryRemoved(final ListManagementResponse.LmEntry result) {
		taskQueue.post(new EventQueue.Event() {
			@Override
			public void execute() {
				if (!groupsAllowed)
					listener.onListMessage(33, "addGroup");
				else if (!lowerLayer.isLowerLayerUp(false))
					listener.onListMessage(19, null);
				else {
					Hashtable<String,String> userValues = new Hashtable<>(3);
					userValues.put("page", "addGroup");
					userValues.put("name", result.name);
					userValues.put("members", session.getUsername());
					session.submit(target, userValues, responseHandler);
				}
			}
		});
	}

	// ListListener
	@Override
	public void onGroupContacts(final GroupList.Entry group, final ContactList.Entry[] contacts) {
		taskQueue.post(new EventQueue.Event() {
			@Override
			public void execute() {
				if (!groupsAllowed)
					listener.onListMessage(33, "addMembersToGroup");
				else if (!lowerLayer.isLowerLayerUp(false))
					listener.onListMessage(19, null);
				else {
					Hashtable<String,String> userValues = new Hashtable<>(3);
					userValues.put("page", "addContactsToGroup");
					userValues.put("name", group.getFullyQualifiedName());
					if (contacts != null && contacts.length > 0) {
						String nameString = session.getUsername();
						nameString += ",";
						for (int i = 0; i < contacts.length; i++) {
							if (i > 0)
								nameString += ",";
							nameString += contacts[i].getFullyQualifiedName();
						}
						userValues.put("members", nameString);
					}
					session.submit(target, userValues, responseHandler);
				}
			}
		});
	}

	@Override
	public void onGroupAdded(final GroupList.Entry group) {
		taskQueue.post(new EventQueue.Event() {
			@Override
			public void execute() {
				if (!groupsAllowed)
					listener.onListMessage(33, "hideGroup");
				else if (!lowerLayer.isLowerLayerUp(false))
					listener.onListMessage(19, null);
				else {
					Hashtable<String,String> userValues = new Hashtable<>(2);
					userValues.put("page", "groupVisibleOff");
					userValues.put("name", group.getFullyQualifiedName());
					session.submit(target, userValues, responseHandler);
				}
			}
		});
	}

	// ListListener
	@Override
	public void onGroupRemoved(final GroupList.Entry group) {
		taskQueue.post(new EventQueue.Event() {
			@Override
			public void execute() {
				if (!groupsAllowed)
					listener.onListMessage(33, "hideGroup");
				else if (!lowerLayer.isLowerLayerUp(false))
					listener.onListMessage(19, null);
				else {
					Hashtable<String,String> userValues = new Hashtable<>(2);
					userValues.put("page", "removeGroup");
					userValues.put("name", group.getFullyQualifiedName());
					session.submit(target, userValues, responseHandler);
				}
			}
		});
	}

	// ListListener
	@Override
	public void onGroupUpdated(final GroupList.Entry group) {
		taskQueue.post(new EventQueue.Event() {
			@Override
			public void execute() {
				if (!groupsAllowed)
					listener.onListMessage(33, "deleteGroup");
				else if (!lowerLayer.isLowerLayerUp(false))
					listener.onListMessage(19, null);
				else {
					Hashtable<String,String> userValues = new Hashtable<>(2);
					userValues.put("page", "deleteGroup");
					userValues.put("name", group.getFullyQualifiedName());
					session.submit(target, userValues, responseHandler);
				}
			}
		});
	}

	// ListListener
	@Override
	public void onGroupMembers(final GroupList.Entry group, final GroupMemberList.Entry[] members) {
		taskQueue.post(new EventQueue.Event() {
			@Override
			public void execute() {
				if (!groupsAllowed)
					listener.onListMessage(33, "hideGroup");
				else if (!lowerLayer.isLowerLayerUp(false))
					listener.onListMessage(19, null);
				else {
					Hashtable<String,String> userValues = new Hashtable<>(3);
					userValues.put("page", "deleteMemberFromGroupMultiple");
					userValues.put("name", group.getFullyQualifiedName());
					if (members != null && members.length > 0) {
						String nameString = "";
						for (int i = 0; i < members.length; i++) {
							if (i > 0)
								nameString += ",";
							nameString += members[i].getFullyQualifiedName();
						}
						userValues.put("members", nameString);
					}
					session.submit(target, userValues, responseHandler);
				}
			}
		});
	}

	// ListListener
	@Override
	public void onListResult(final boolean isGroup, final String name, final int list) {
		taskQueue.post(new EventQueue.Event() {
			@Override
			public void execute() {
				if ((isGroup && !groupsAllowed) || (!isGroup && !contactsAllowed))
					listener.onListMessage(33, "search");
				else if (!lowerLayer.isLowerLayerUp(false))
					listener.onListMessage(19, null);
				else {
					Hashtable<String,String> userValues = new Hashtable<String,String>(4);
					if (isGroup)
						userValues.put("page", "searchGroups");
					else
						userValues.put("page", "searchContacts");
					userValues.put("itemsPerPage", Integer.toString(1000));
					currentPage = list;
					userValues.put("pageNumber", Integer.toString(list - 1));
					userValues.put("name", name);
					session.submit(target, userValues, responseHandler);
				}
			}
		});
	}

	final private class ResponseHandler implements TransactionProcessor.Listener {
        @Override
        public void onSucceeded(TransactionProcessor.Transaction request, byte data[]) {
            handleResponse(data);
        }

		@Override
		public void onFailed(TransactionProcessor.Transaction request, int errorCode, String errorMsg) {
            switch (errorCode) {
                case 6:
                    break;
                case 5:
                    listener.onListError(13);
                    break;
                case 3:
                case 4:
                case 7:
                    listener.onListError(2);
                    break;
                default:
                    listener.onListError(14);
                    break;
            }
		}
	}

	private void handleResponse(byte data[]) {
		int index;

		String resultString = Helpers.byteArrayToString(data);

		DebugLog.debug1(8, "LMv1: Result len: ", Integer.toString(resultString.length()));
		DebugLog.debug1(32, "LMv1: Result data: ", resultString);

		// The result code ends at the first ':', ' ', '\r' or '\n'
		index = resultString.indexOf(':');
		int t;
		t = resultString.indexOf(' ');
		if ((t > 0) && ((t < index) || (index < 0)))
			index = t;
		t = resultString.indexOf('\r');
		if ((t > 0) && ((t < index) || (index < 0)))
			index = t;
		t = resultString.indexOf('\n');
		if ((t > 0) && ((t < index) || (index < 0)))
			index = t;
		if (index < 0) {
			DebugLog.debug0(2, "LMv1: Could not find result code");
			listener.onListError(14);
		} else {
			DebugLog.debug3(8, "LMv1: Index: ", Integer.toString(index), ", substring: ", resultString.substring(0, index));

			int result;
			try {
				result = Integer.parseInt(resultString.substring(0, index));
			} catch (NumberFormatException nfe) {
				DebugLog.debug1(2, "LMv1: ", nfe.toString());
				result = -1;
			}

			DebugLog.debug1(8, "LMv1: Result Code: ", Integer.toString(result));
			switch (result) {
				case 7:
					index++;
					parseSearchResults(resultString.substring(index));
					break;

				case 1 :
				case 2 :
				case 4 :
				case 5 :
				case 9 :
				case 11 :
				case 13 :
				case 15 :
				case 17 :
				case 19 :
				case 34 :
				case 35 :
				case 40:
					listener.onListError(0);
					break;

				case 29:
					listener.onListError(12);
					break;

				case 47:
					listener.onListError(17);
					break;

				case 26:
					DebugLog.debug0(2, "Authentication Problem");
					listener.onListError(2);
					break;

				case 8:
					listener.onListError(13);
					break;
				case 10 :
				case 12 :
				case 14 :
				case 16 :
				case 18 :
				case 20 :
				case 21 :
					listener.onListError(3);
					break;
				case 22 :
					listener.onListError(9);
					break;
				case 23 :
					listener.onListError(7);
					break;
				case 24 :
					listener.onListError(11);
					break;
				case 25 :
					listener.onListError(8);
					break;
				case 32 :
					listener.onListError(10);
					break;
				case 33 :
					listener.onListError(15);
					break;
				case 38 :
					listener.onListError(16);
					break;

				case 0:
				case 3:
				default:
					listener.onListError(4);
			}
		}
	}

	private void parseSearchResults(String buf) {
		int location;
		int oldLocation;
		int resultsCount;
		int currentResultCount;
		int maxPageCount;
		int bufferSize;

		if (buf == null) // check for empty result list
			listener.onListPage(0, 0, null);
		else {
			location = buf.indexOf('\n');
			if (location < 0) {
				DebugLog.debug0(2, "LMv1: Could not find result count delimeter");
				listener.onListPage(0, 0, null);
			} else {
				try {
					resultsCount = Integer.parseInt(buf.substring(0, location).trim());
				} catch (NumberFormatException nfe) {
					DebugLog.debug1(2, "LMv1: ", nfe.toString());
					resultsCount = -1;
				}
				DebugLog.debug1(8, "LMv1: Result count: ", Integer.toString(resultsCount));

				if (resultsCount <= 0) {
					DebugLog.debug1(2, "LMv1: Results size error: ", Integer.toString(resultsCount));
					listener.onListPage(0, 0, null);
				} else {
					maxPageCount = resultsCount / 1000;
					if ((resultsCount % 1000) > 0)
						maxPageCount++;
					DebugLog.debug5(8, "LMv1: pages: ", Integer.toString(maxPageCount), ", results: ", Integer.toString(resultsCount), ", results/page: ", Integer.toString(1000));

					oldLocation = 0;

					bufferSize = resultsCount - (currentPage - 1) * 1000;
					if (bufferSize > 1000) {
						DebugLog.debug3(8, "LMv1: Reduce max ", Integer.toString(bufferSize), " -> ", Integer.toString(1000));
						bufferSize = 1000;
					}

					ListManagementResponse.LmEntry results[] = new ListManagementResponse.LmEntry[bufferSize];

					currentResultCount = 0;
					while ((location > 0) && (location < buf.length()) && (currentResultCount < bufferSize)) {
						location++;
						oldLocation = location;
						location = buf.indexOf(':', location);
						if (location < 0) {
							if (currentResultCount > 0) {
								DebugLog.debug7(8, "LMv1: SearchResults: Page ", Integer.toString(currentPage), "/", Integer.toString(maxPageCount), ", Count ", Integer.toString(currentResultCount), "/", Integer.toString(resultsCount));
								listener.onListPage(resultsCount, currentPage, results);
							} else {
								DebugLog.debug0(2, "LMv1: Could not find username");
								listener.onListPage(0, 0, null);
							}
							return;
						} else {
							results[currentResultCount] = new ListManagementResponse.LmEntry();
							results[currentResultCount].id = 0;
							results[currentResultCount].name = buf.substring(oldLocation, location);
							DebugLog.debug3(32, "LMv1: Name ", Integer.toString(currentResultCount), ": ", results[currentResultCount].name);

							// Eat the description
							location++;
							oldLocation = location;
							location = buf.indexOf('\u0009', location);
							if (location < 0) {
								if (currentResultCount > 0) {
									DebugLog.debug7(8, "LMv1: SearchResults: Page ", Integer.toString(currentPage), "/", Integer.toString(maxPageCount), ", Count ", Integer.toString(currentResultCount), "/", Integer.toString(resultsCount));
									listener.onListPage(resultsCount, currentPage, results);
								} else {
									DebugLog.debug0(2, "LMv1: Could not find description");
									listener.onListPage(0, 0, null);
								}
								return;
							} else
								DebugLog.debug5(8, "LMv1: loc: ", Integer.toString(location), ", ", Integer.toString(currentResultCount), ", ", Integer.toString(resultsCount));

							currentResultCount++;
						}
					}
					DebugLog.debug7(8, "LMv1: SearchResults: Page ", Integer.toString(currentPage), "/", Integer.toString(maxPageCount), ", Count ", Integer.toString(currentResultCount), "/", Integer.toString(resultsCount));
					listener.onListPage(resultsCount, currentPage, results);
				}
			}
		}
	}
}
