/*
 * Keeps in-memory copies of the contact list, the group list and per-group member lists. It loads
 * them from local files through StorageApi, fetches newer versions from a server through
 * ListRequester, writes changed lists back, and keeps per-entry DnD flags in separate DnD files.
 * One state object at a time gates work: only IdleState starts a load, store, DnD load, DnD store
 * or fetch, and the matching busy state handles its completion, clears currentType/currentGid,
 * returns to IDLE and calls process() again. process() is the scheduler and decides which queued
 * request runs next. Storage callbacks are re-posted to the EventQueue before they reach the
 * state, while fetch callbacks call the state directly; listeners hear state changes, loaded lists
 * and numeric error codes.
 */
package com.milalia.eptt.core.listcache;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.events.EventQueue;
import com.milalia.eptt.core.listproc.ListRequester;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.internal.IdleCipher;
import com.milalia.eptt.core.internal.Processor;
import com.milalia.eptt.core.internal.StorageApi;
import com.milalia.eptt.core.internal.TimerScheduler;
import com.milalia.eptt.core.internal.WebserviceSerializer;
import com.milalia.eptt.core.protocol.ProtocolCodec.ListListener.ListRow;
import com.milalia.eptt.core.transaction.TransactionProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public final class ListCache {

    /**
     * State ids, returned by each state's getStateId() and passed to listeners through
     * onStateChanged; changeState maps each id to one of the preallocated state objects below.
     */
    private static final int IDLE = 0;
    private static final int LOAD = 1;
    private static final int STORE = 2;
    private static final int LOAD_DND = 3;
    private static final int STORE_DND = 4;
    private static final int FETCH = 5;

    /**
     * Queue on which storage completions and deferred list notifications run as events.
     */
    private EventQueue dispatcher = null;
    private Vector<ListCacheListener> listeners = new Vector<ListCacheListener>();

    /**
     * Each list stays null until it is loaded from file or fetched; stop() and reset() set them
     * back to null. adhocList is built lazily by processAdhocRows.
     */
    private ContactList contacts = null;
    private GroupList groups = null;
    private GroupMemberList adhocList = null;

    /**
     * Member lists keyed by group id; FlushTimerTask drops entries whose dirtyState is 0, so a
     * later request for that group must load it again.
     */
    private Hashtable<Integer, GroupMemberList> memberLists =
        new Hashtable<Integer, GroupMemberList>(3);

    /**
     * Ad hoc rows waiting for processAdhocRows, which drains this vector completely on each call.
     */
    private Vector<ListRow> adhocRows = new Vector<ListRow>();

    private IdleState idleState = new IdleState();
    private LoadState loadState = new LoadState();
    private StoreState storeState = new StoreState();
    private LoadDndState loadDndState = new LoadDndState();
    private StoreDndState storeDndState = new StoreDndState();
    private FetchState fetchState = new FetchState();

    /**
     * The current state; every public entry point and completion goes through it, so calls that
     * the current state does not override are logged and ignored.
     */
    private ListCacheState state = idleState;

    /**
     * Set by setNewToken and cleared by reset; reported through getStatus.
     */
    private int newToken = 0;
    private boolean tokenDirty = false;

    /**
     * Type and group id of the operation in flight. For types 0 and 1 the gid is set equal to the
     * type, and both fields are reset to -1 when the operation finishes or fails.
     */
    private int currentType = 0;
    private int currentGid = 0;

    /**
     * Set only by configure and cleared by stop; while false, process() stops after pending file
     * loads and does no fetches, DnD work, late user replies or stores.
     */
    private boolean configured = false;

    /**
     * userRequests hold callers waiting to hear about a list; loadRequests hold lists still to
     * read from file. For both, type 3 entries are matched on type and id, every other type on
     * type alone.
     */
    private Vector<QueuedRequest> userRequests = new Vector<QueuedRequest>(3);
    private Vector<QueuedRequest> loadRequests = new Vector<QueuedRequest>(3);

    /**
     * Pending flags: a DnD load waits until its list is in memory, and a DnD store waits until no
     * list is dirty.
     */
    private boolean contactDndLoadPending = false;
    private boolean contactDndStorePending = false;
    private boolean groupDndLoadPending = false;
    private boolean groupDndStorePending = false;

    /**
     * True while a DnD file for that list is believed to be on storage; reported by
     * hasContactDnd/hasGroupDnd.
     */
    private boolean contactDndStored = false;
    private boolean groupDndStored = false;

    private ListRequester listFetcher = null;
    /**
     * Below 4, DnD setters work and stored contact/group files have DnD cleared; at 5 and above,
     * member lists with version 0 are kept as is and checked for user ids.
     */
    private int protocolVersion = 3;
    /**
     * Server fetches still to run, each carrying the list version that triggered it.
     */
    private Vector<QueuedRequest> fetchRequests = new Vector<QueuedRequest>(3);

    private FlushTimerTask flushTask = new FlushTimerTask();

    private StorageApi db;
    private Processor sched;
    private TimerScheduler flushTimer;
    private WebserviceSerializer fileCodec;
    private TransactionProcessor connectionStatus;

    /**
     * Registers a DbObserver with storage and a FetchCallback with a new ListRequester, so the
     * storage and fetcher callbacks reach the state machine through those two adapters.
     */
    public ListCache(EventQueue dispatcher, StorageApi db, Processor sched, TimerScheduler flushTimer, IdleCipher cipher,
            WebserviceSerializer webServiceCodec, TransactionProcessor tpInterface) {
        this.dispatcher = dispatcher;
        this.db = db;
        this.sched = sched;
        this.flushTimer = flushTimer;
        this.fileCodec = webServiceCodec;
        this.connectionStatus = tpInterface;

        db.setCallback(new DbObserver());
        listFetcher = new ListRequester(webServiceCodec, cipher, tpInterface);
        listFetcher.setCallback(new FetchCallback());
    }

    
    /**
     * Queues file loads and user requests for contacts (0) and groups (1) and marks both DnD loads
     * pending, so each DnD file is applied once its list is in memory. process() then starts the
     * contacts load at once because it needs no configuration. Always returns true.
     */
    public boolean start() {
        DebugLog.debug0(8, "LC: start");
        loadRequests.clear();
        userRequests.clear();
        fetchRequests.clear();
        queueLoadRequest(0, 0);
        queueUserRequest(0, 0);
        contactDndLoadPending = true;
        queueLoadRequest(1, 0);
        queueUserRequest(1, 0);
        groupDndLoadPending = true;
        process();
        return true;
    }

    
    /**
     * Drops all lists, queues and pending flags and cancels the flush timer. contactDndStored,
     * groupDndStored and the token are left untouched. If a storage or fetch operation is still in
     * flight, its completion later reaches IdleState, which ignores it.
     */
    public void stop() {
        DebugLog.debug0(8, "LC: stop");
        configured = false;
        flushTimer.cancelTimer(flushTask);
        contacts = null;
        contactDndLoadPending = false;
        contactDndStorePending = false;
        groups = null;
        groupDndLoadPending = false;
        groupDndStorePending = false;
        adhocList = null;
        loadRequests.clear();
        userRequests.clear();
        memberLists.clear();
        fetchRequests.clear();
        adhocRows.removeAllElements();
        // Only switches when needed, so listeners are not told of an IDLE to IDLE change.
        if (getState() != IDLE) {
            changeState(IDLE);
        }
    }

    
    public void addListener(ListCacheListener listener) {
        listeners.add(listener);
    }

    
    /**
     * The base URL is always passed to the fetcher, but configured becomes true only when the URL
     * has more than 7 characters and the token is non-empty. A 7-character URL leaves configured
     * as it was, not reset to false. Once configured, process() runs any fetches that were
     * waiting.
     */
    public void configure(String configBaseUrl, String deviceToken) {
        listFetcher.setBaseUrl(configBaseUrl);
        if ((configBaseUrl != null)
            && (configBaseUrl.length() > 7)
            && (deviceToken != null)
            && (deviceToken.length() > 0)) {
            configured = true;
            process();
        }
    }

    
    /**
     * Clears in-memory lists, queues, token and pending stores, deletes list files, then queues
     * the same loads as start(). DnD files are not deleted, and configured keeps its value, so
     * fetches can run again straight after the reload.
     */
    public void reset(boolean deleteListFiles) {
        DebugLog.debug1(8, "LC: reset, deleteListFiles=", deleteListFiles);
        flushTimer.cancelTimer(flushTask);
        tokenDirty = false;
        newToken = 0;
        contacts = null;
        contactDndStorePending = false;
        groups = null;
        groupDndStorePending = false;
        adhocList = null;

        loadRequests.clear();
        userRequests.clear();
        memberLists.clear();
        fetchRequests.clear();
        adhocRows.removeAllElements();
        // delete the numbered list files
        for (int i = 0; i < 511; i++) {
            db.deleteFile(Integer.toString(i) + ".txt");
        }
        // Only when asked are the named list files removed, including every "members-<gid>" file.
        // Without them the reload that follows fails in LoadState and falls back to a server
        // fetch.
        if (deleteListFiles) {
            db.deleteFilesWithPrefix("members-");
            db.deleteFile("contacts.txt");
            db.deleteFile("groups.txt");
        }
        // Forced to IDLE even if an operation is in flight. Its later completion lands in
        // IdleState and is ignored, so the reload below can start at once.
        changeState(IDLE);
        queueLoadRequest(0, 0);
        queueUserRequest(0, 0);
        contactDndLoadPending = true;
        queueLoadRequest(1, 0);
        queueUserRequest(1, 0);
        groupDndLoadPending = true;
        process();

    }
    /**
     * Accepts types 0, 1 and 3 and rejects 2 (the ad hoc list, built only from rows) and anything
     * out of range. Queuing both a load and a user request means the first pass of process()
     * answers at once if the list is already in memory and drops the load; otherwise the file is
     * read and the caller is told afterwards.
     */
    public boolean loadList(int type, int id) {
        DebugLog.debug3(8, "LC: LoadList: ", Integer.toString(type), ":", Integer.toString(id));
        if ((type < 0) || (type > 3)) {
            return false;
        }
        if (type == 2) {
            return false;
        }
        queueLoadRequest(type, id);
        queueUserRequest(type, id);
        process();
        return true;
    }

    
    public GroupMemberList getAdhocList() {
        return adhocList;
    }

    
    /**
     * Only rows whose id is 2 are kept; others are logged and dropped. processAdhocRows runs only
     * if at least one row was accepted, so an empty array does nothing.
     */
    public void queueAdhocRows(ListRow[] rows) {
        boolean added = false;
        for (int i = 0; i < rows.length; i++) {
            DebugLog.debug9(8, "LC: QueueRow(", i, "): ", rows[i].id, ":", rows[i].status, ":",
                    rows[i].name, ", uid=", rows[i].timestamp);
            if (rows[i].id != 2) {
                DebugLog.debug1(1, "LC: Cannot process non adhoc rows: id=", rows[i].id);
            } else {
                adhocRows.addElement(rows[i]);
                added = true;
            }
        }
        if (added) {
            processAdhocRows();
        }
    }

    
    public void setNewToken(int newToken) {
        tokenDirty = true;
        this.newToken = newToken;
        process();
    }

    
    public boolean isAdhocQueueEmpty() {
        return adhocRows.isEmpty();
    }

    
    /**
     * A fetch of that type still queued counts as pending, and for lists 0 and 1 a pending DnD
     * load also counts. Because types other than 3 match on type alone, any queued contact fetch
     * makes isLoadPending(0) true.
     */
    public boolean isLoadPending(int listId) {
        QueuedRequest request = findFetchRequest(listId, listId);
        boolean result = request != null;
        if (listId == 0) {
            return result || contactDndLoadPending;
        }
        else if (listId == 1) {
            return result || groupDndLoadPending;
        }
        return result;
    }

    
    /**
     * Works only below protocol 4. When the entry's blocked flag differs from the requested state,
     * the flag is changed and a contact DnD store is marked pending, and process() writes the DnD
     * file. Listeners get the contact list through onListLoaded whenever contacts and dnd are
     * non-null, even if nothing changed or the entry was not found, and true is returned in those
     * cases too.
     */
    public boolean setContactDnd(DndState dnd) {
        if (protocolVersion < 4) {
            if ((contacts == null) || (dnd == null)) {
                DebugLog.debug0(2, "LC: Contact list null setting contact DnD ");
                return false;
            }
            ContactList.Entry entry = null;
            int entryIndex = contacts.getIndexOfEntry(dnd.entry.id);
            if (entryIndex >= 0) {
                entry = contacts.getEntry(entryIndex);
            }
            boolean mod = false;
            if (entry != null) {
                if (entry.isBlocked() != dnd.state) {
                    entry.setDndOn(dnd.state);
                    contactDndStorePending = true;
                    mod = true;
                }
            }
            else {
                DebugLog.debug1(32, "LC: Name not found setting contact DnD for ",
                        dnd.entry.getFullyQualifiedName());
            }
            if (mod) {
                process();
            }
            Iterator iter = listeners.iterator();
            while (iter.hasNext()) {
                ListCacheListener listener = (ListCacheListener)iter.next();
                listener.onListLoaded(contacts);
            }
            return true;
        }
        else {
            DebugLog.debug0(2, "LC: setContactDnd not supported in LSV4 and newer");
            return false;
        }
    }
    
    /**
     * Group counterpart of setContactDnd with the same rules: below protocol 4 only, a changed
     * flag marks a group DnD store pending, and listeners get the group list whenever groups and
     * dnd are non-null.
     */
    public boolean setGroupDnd(DndState dnd) {
        if (protocolVersion < 4) {
            if ((groups == null) || (dnd == null)) {
                DebugLog.debug0(1, "LC: No group list in setGroupDnd");
                return false;
            }
            GroupList.Entry entry = null;
            int entryIndex = groups.getIndexOfEntry(dnd.entry.id);
            if (entryIndex >= 0) {
                entry = groups.getEntry(entryIndex);
            }
            boolean mod = false;
            if (entry != null) {
                if (entry.isBlocked() != dnd.state) {
                    entry.setDndOn(dnd.state);
                    groupDndStorePending = true;
                    mod = true;
                }
            }
            else {
                DebugLog.debug1(32, "LC: Could not find entry for group ",
                        dnd.entry.getFullyQualifiedName());
            }
            if (mod) {
                process();
            }
            Iterator iter = listeners.iterator();
            while (iter.hasNext()) {
                ListCacheListener listener = (ListCacheListener)iter.next();
                listener.onListLoaded(groups);
            }
            return true;
        }
        else {
            DebugLog.debug0(2, "LC: setGroupDnd not supported in LSV4 and newer");
            return false;
        }
    }

    
    /**
     * Removes both DnD files and clears the stored flags; entry flags in memory and the pending
     * flags are left as they are.
     */
    public void clearAllDnd() {
        DebugLog.debug0(2, "LC: ClearAllContactAndGroupDnd");
        db.deleteFile("0-dnd.txt");
        contactDndStored = false;
        db.deleteFile("1-dnd.txt");
        groupDndStored = false;
    }

    
    public boolean hasContactDnd() {
        return contactDndStored;
    }

    
    public boolean hasGroupDnd() {
        return groupDndStored;
    }

    
    /**
     * The version is also passed to the fetcher, and it decides the DnD support and member-list
     * checks in this class.
     */
    public void setProtocolVersion(int version) {
        protocolVersion = version;
        listFetcher.setListVersion(version);
    }

    
    /**
     * Called with the version the list should have. If the list is missing or its version differs,
     * a fetch carrying that version is queued, and a file load is queued first when the list is
     * missing. Example: contacts v4 in memory with version 5 requested queues only a fetch. With
     * no contacts in memory, the file load runs first, and if the file holds v5 LoadState cancels
     * the fetch. Any listId other than 0 or 1 is handled as a member list keyed by gid.
     */
    public void refreshList(int listId, int gid, int version) {
        if (listId == 0) {
            if ((contacts == null) || (contacts.version != version)) {
                if (contacts == null) {
                    // The id passed here is ignored, because requests of types 0 and 1 are matched
                    // on type alone.
                    queueLoadRequest(listId, listId);
                }
                //ask the server for the list.
                DebugLog.debug1(8, "LC: Need to fetch contact list version=", version);
                queueFetchRequest(listId, gid, version);
                process();
            }
        }
        else if (listId == 1) {
            if ((groups == null) || (groups.version != version)) {
                if (groups == null) {
                    queueLoadRequest(listId, listId);
                }
                //ask the server for the list.
                DebugLog.debug1(8, "LC: Need to fetch group list version=", version);
                queueFetchRequest(listId, gid, version);
                process();
            }
        }
        else {
            GroupMemberList list = getMemberList(gid);
            if ((list == null) || (list.version != version)) {
                if (list == null) {
                    queueLoadRequest(listId, gid);
                }
                //ask the server for the list.
                DebugLog.debug3(8, "LC: Need to fetch group member list=", gid,
                        " version=", version);
                queueFetchRequest(listId, gid, version);
                process();
            }
        }
    }

    
    /**
     * Returns six name/value rows for display; the first row is a header with a null value.
     */
    public String[][] getStatus() {
        String[][] status = new String[6][2];
        status[0][0] = "ListCache";
        status[0][1] = null;
        status[1][0] = "State";
        status[1][1] = String.valueOf(getState());
        status[2][0] = "NewToken";
        status[2][1] = Integer.toString(newToken);
        status[3][0] = "TokenDirty";
        status[3][1] = "" + tokenDirty;
        status[4][0] = "CurrentType";
        status[4][1] = Integer.toString(currentType);
        status[5][0] = "CurrentGid";
        status[5][1] = Integer.toString(currentGid);
        return status;
    }

    public int getState() {
        return state.getStateId();
    }

    
    /**
     * An unknown id leaves the state unchanged but listeners are still notified. Listeners are
     * called synchronously, before the caller continues.
     */
    private void changeState(int newState) {
        DebugLog.debug3(4, "LC: StateChange: ", Integer.toString(getState()), "->",
                Integer.toString(newState));
        if (newState == IDLE) {
            state = idleState;
        }
        else if (newState == LOAD) {
            state = loadState;
        }
        else if (newState == STORE) {
            state = storeState;
        }
        else if (newState == LOAD_DND) {
            state = loadDndState;
        }
        else if (newState == STORE_DND) {
            state = storeDndState;
        }
        else if (newState == FETCH) {
            state = fetchState;
        }
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            ListCacheListener listener = (ListCacheListener)iter.next();
            listener.onStateChanged(newState);
        }
    }

    
    /**
     * The scheduler, called after every request and every completion. It first answers user
     * requests whose list is already in memory, then, only when idle, starts at most one operation
     * in priority order: file load, fetch once configured, DnD load, late user replies, list
     * store, DnD store. When it gets through without starting a list or DnD write, it finally
     * hands control to sched. Each started operation ends in a completion that calls process()
     * again, so the queues drain one operation at a time.
     */
    private void process() {
        DebugLog.debug0(8, "LC: process");
        //Service any outstanding user requests first.
        QueuedRequest[] requests = userRequests.toArray(new QueuedRequest[userRequests.size()]);
        for (int i = 0, len = requests.length; i < len; i++) {
            List list = null;
            boolean skip = false;
            QueuedRequest request = requests[i];
            if (request.type == 0) {
                list = contacts;
            }
            else if (request.type == 1) {
                list = groups;
            }
            else { //member list
                GroupMemberList member = getMemberList(request.id);
                // A member list that is not in memory but has a fetch queued gets a placeholder
                // named after its group, or "Unknown", with dirtyState 0. skip keeps the user
                // request queued so the caller hears again when the fetched list arrives.
                if ((member == null) && (findFetchRequest(request.type, request.id) != null)) {
                    DebugLog.debug0(8, "LC: create temp list for group members");
                    member = new GroupMemberList();
                    member.id = request.id;
                    skip = true;
                    if (groups != null) {
                        GroupList.Entry entry = groups.getEntryByGid(member.id);
                        if (entry != null) {
                            member.name = entry.name;
                        }
                        else {
                            member.name = "Unknown";
                        }
                    }
                    else {
                        member.name = "Unknown";
                    }
                    member.dirtyState = 0;
                    memberLists.put(request.id, member);
                }
                else if ((!skip) && (member != null) && (member.version == 0)) {
                    DebugLog.debug0(2, "LC: Bug7324 skip fake list");
                    member = null;
                }
                list = member;
            }
            if (list != null) {
                if (!skip) {
                    // The in-memory copy satisfies the request, so a file load for it is no longer
                    // needed.
                    if (hasLoadRequest(request.type, request.id)) {
                        removeLoadRequest(request.type, request.id);
                    }
                    //if this is a temporary member list, don't remove the user request yet
                    if (findFetchRequest(request.type, request.id) == null) {
                        userRequests.remove(request);
                    }
                }
                // Delivered later through the dispatcher, not during this call.
                dispatcher.post(new ListNotifier(list));
            }
        }
        // Everything below starts new work, which the state machine allows only from IDLE; the
        // completion of the current operation calls process() again.
        if (getState() != IDLE) {
            DebugLog.debug1(2, "LC: ListCache not idle: ", String.valueOf(getState()));
            return;
        }
        else if (loadRequests.size() > 0) {
            QueuedRequest request = loadRequests.firstElement();
            DebugLog.debug3(8, "LC: Need to load list ", request.type, ":", request.id);
            if (!state.loadList(request.type, request.id)) {
                DebugLog.debug0(1, "LC: Aieee! LC already busy!");
            }
            return;
        }
        else if (!configured) {
            DebugLog.debug0(8, "LC: no config yet.");
            return;
        }
        else if (fetchRequests.size() > 0) {
            DebugLog.debug0(8, "LC: process fetchRequests");
            //begin the fetching
            QueuedRequest request = fetchRequests.firstElement();
            if (!state.fetchList(request.type, request.id)) {
                DebugLog.debug0(1, "LC: Aieee! LC already busy!");
            }
            return;
        }
        else if ((contacts != null) && (contactDndLoadPending)) {
            if (state.loadDndStates(0)) {
                return;
            }
            DebugLog.debug0(1, "LC: Failed to load contact Dnd");
            contactDndLoadPending = false;
        }
        else if ((groups != null) && (groupDndLoadPending)) {
            if (state.loadDndStates(1)) {
                return;
            }
            DebugLog.debug0(1, "LC: Failed to load group Dnd");
            groupDndLoadPending = false;
        }
        // Reached only when no load or fetch is queued, so any user request still waiting gets its
        // final answer now: onListError(0, type, id) if the list is still missing or has version
        // 0, otherwise onListLoaded, both synchronously.
        QueuedRequest request = null;
        while (userRequests.size() > 0) {
            request = userRequests.firstElement();
            userRequests.remove(request);
            DebugLog.debug3(8, "LC: process userLoadRequest: ", request.type, ":", request.id);
            List target = null;
            if (request.type == 0) {
                target = contacts;
            }
            else if (request.type == 1) {
                target = groups;
            }
            else {
                target = getMemberList(request.id);
                if ((target != null) && (target.version == 0)) {
                    DebugLog.debug0(2, "LC: Bug7324 skip fake list");
                    target = null;
                }
            }
            if (target == null) {
                Iterator iter = listeners.iterator();
                while (iter.hasNext()) {
                    ListCacheListener listener = (ListCacheListener)iter.next();
                    listener.onListError(0, request.type, request.id);
                }
            }
            else {
                Iterator iter = listeners.iterator();
                while (iter.hasNext()) {
                    ListCacheListener listener = (ListCacheListener)iter.next();
                    listener.onListLoaded(target);
                }
            }
        }
        // Lists with dirtyState 1 are written back one per pass: contacts, then groups, then the
        // first dirty member list found. Lists marked 2 after a failed write are not picked again.
        if ((contacts != null) && (contacts.dirtyState == 1)) {
            if (!state.storeList(contacts)) {
                DebugLog.debug0(1, "LC: Aieee! LC already busy!");
            }
        }
        else if ((groups != null) && (groups.dirtyState == 1)) {
            if (!state.storeList(groups)) {
                DebugLog.debug0(1, "LC: Aieee! LC already busy!");
            }
        }
        else {
            Enumeration keys = memberLists.keys();
            while (keys.hasMoreElements()) {
                int gid = ((Integer)keys.nextElement()).intValue();
                List member = (List)memberLists.get(gid);
                if ((member != null) && (member.dirtyState == 1)) {
                    if (!state.storeList(member)) {
                        DebugLog.debug0(1, "LC: Aieee! LC already busy!");
                    }
                    return;
                }
            }
            // DnD files are written only after no list is dirty. storeDndStates returns true also
            // when there was nothing to store, after it has deleted the file and called process()
            // itself.
            if (contactDndStorePending) {
                if (state.storeDndStates(0)) {
                    return;
                }
                DebugLog.debug0(1, "LC: Failed to store contact Dnd");
                contactDndStorePending = false;
            }
            if (groupDndStorePending) {
                if (state.storeDndStates(1)) {
                    return;
                }
                DebugLog.debug0(1, "LC: Failed to store group Dnd");
                groupDndStorePending = false;
            }
            // Reached only when no list or DnD write was started in this pass.
            sched.process();
        }
    }

    
    /**
     * Creates the ad hoc list on first use, sized to the number of queued rows, with id 2. Each
     * row's status is used as the row index: type 0 rows are added and other types are only
     * logged. A waiting type 3 user request with id 2 is then removed, and listeners get the list
     * synchronously.
     */
    private void processAdhocRows() {
        DebugLog.debug0(8, "LC: processAdhocListRowQueue");
        if (adhocList == null) {
            int size = 1;
            if (adhocRows != null) {
                size = adhocRows.size();
            }
            adhocList = new GroupMemberList(size);
            adhocList.id = 2;
            adhocList.name = "Adhoc";
        }
        GroupMemberList list = adhocList;
        while (!adhocRows.isEmpty()) {
            ListRow row = adhocRows.firstElement();
            adhocRows.removeElement(row);
            int index = row.status;
            if (row.type == 0) {
                DebugLog.debug5(32, "LC: ProcessAdhocListRowAdd: ", row.status, ":", row.name,
                        ", uid=", row.timestamp);
                list.addRow(index, row.name, row.timestamp);
            }
            else {
                DebugLog.debug1(1, "LC: Got list row drop on adhoc list, index=",
                        Integer.toString(index));
            }
        }
        removeUserRequest(3, 2);
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            ListCacheListener listener = (ListCacheListener)iter.next();
            listener.onListLoaded(list);
        }
    }

    
    /**
     * Parses a DnD file written by storeDndStates: a sequence of writeUTF strings. A string that
     * parses to a positive int is looked up by id, otherwise by the string itself (for example
     * "17" by id, "abc" by string), and each match gets DnD on. An exception stops parsing but
     * keeps the entries already set. The method then clears the pending flag, queues a user
     * request so the updated list is reported, and sends onListError(4, listId, 0) to every
     * listener.
     */
    private boolean applyDndData(int listId, byte[] data) {
        List list = null;
        if (listId == 0) {
            list = contacts;
        }
        else if (listId == 1) {
            list = groups;
        }
        // Returns without touching the pending flag; process() starts a DnD load only after its
        // list is in memory.
        if (list == null) {
            DebugLog.debug1(1, "LC: No list to process DnD data for type=",
                    Integer.toString(listId));
            return true;
        }
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            while (dis.available() > 0) {
                int found = -1;
                String entryId = dis.readUTF();
                int id = -1;
                try {
                    id = Integer.parseInt(entryId);
                } catch (Exception ex) {
                }
                if (id > 0) {
                    found = list.getIndexOfEntry(id);
                }
                else {
                    found = list.getIndexOfEntry(entryId);
                }
                List.Entry entry = null;
                if (found >= 0) {
                    entry = list.getEntry(found);
                }
                if (entry != null) {
                    DebugLog.debug5(32, "LC: Set DnD for ", found, ":", entry.id,
                            ":", entry.getFullyQualifiedName());
                    entry.setDndOn(true);
                }
                else {
                    DebugLog.debug1(2, "LC: Could not find entry ", entryId);
                }
            }
        }
        catch (Exception ex) {
            DebugLog.debug0(2, "LC: exception processing dnd state data");
            DebugLog.exception(ex);
        }
        if (listId == 0) {
            contactDndLoadPending = false;
            queueUserRequest(0, 0);
        }
        else if (listId == 1) {
            groupDndLoadPending = false;
            queueUserRequest(1, 0);
        }
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            ListCacheListener listener = (ListCacheListener)iter.next();
            listener.onListError(4, listId, 0);
        }
        return true;
    }

    
    /**
     * Maps a type to a base file name, for example 0 to "contacts" and 3 with gid 42 to
     * "members-42". Callers append ".txt".
     */
    private String typeFileName(int listId, int gid) {
        if (listId == 0) {
            return "contacts";
        }
        else if (listId == 1) {
            return "groups";
        }
        else {
            return "members-" + gid;
        }
    }

    
    /**
     * Only GroupMemberList contributes its id. For contacts and groups typeFileName ignores the
     * gid, so 0 is passed.
     */
    private String listFileName(List list) {
        int gid = 0;
        if (list instanceof GroupMemberList) {
            GroupMemberList member = (GroupMemberList)list;
            gid = member.id;
        }
        return typeFileName(list.type, gid);
    }

    
    private GroupMemberList getMemberList(int gid) {
        return (GroupMemberList)memberLists.get(gid);
    }

    
    private void removeMemberList(int gid) {
        memberLists.remove(Integer.valueOf(gid));
    }

    
    /**
     * Adds a request only when hasUserRequest finds no match, so there is at most one per type, or
     * per type and id for type 3.
     */
    private void queueUserRequest(int type, int id) {
        if (!hasUserRequest(type, id)) {
            QueuedRequest request = new QueuedRequest();
            request.type = type;
            request.id = id;
            userRequests.add(request);
        }
    }

    /**
     * For types other than 3 the id is ignored. Example: (3,7) and (3,8) are different requests,
     * while (0,0) and (0,5) count as the same.
     */
    private boolean hasUserRequest(int type, int id) {
        Iterator iter = userRequests.iterator();
        while (iter.hasNext()) {
            QueuedRequest request = (QueuedRequest)iter.next();
            if (request.type == type) {
                if ((type != 3) || (request.id == id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes only the first match. The break also ends the iteration right after the Vector is
     * modified, so the iterator is not used again.
     */
    private void removeUserRequest(int type, int id) {
        Iterator iter = userRequests.iterator();
        while (iter.hasNext()) {
            QueuedRequest request = (QueuedRequest)iter.next();
            if (request.type == type) {
                if ((type != 3) || (request.id == id)) {
                    userRequests.remove(request);
                    break;
                }
            }
        }
    }

    /**
     * Same no-duplicate rule as queueUserRequest, applied to file loads.
     */
    private void queueLoadRequest(int type, int id) {
        if (!hasLoadRequest(type, id)) {
            QueuedRequest request = new QueuedRequest();
            request.type = type;
            request.id = id;
            loadRequests.add(request);
        }
    }

    /**
     * Same matching as hasUserRequest: type 3 compares ids, every other type matches on type
     * alone.
     */
    private boolean hasLoadRequest(int type, int id) {
        Iterator iter = loadRequests.iterator();
        while (iter.hasNext()) {
            QueuedRequest request = (QueuedRequest)iter.next();
            if (request.type == type) {
                if ((type != 3) || (request.id == id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes only the first matching load request and stops iterating at once.
     */
    private void removeLoadRequest(int type, int id) {
        Iterator iter = loadRequests.iterator();
        while (iter.hasNext()) {
            QueuedRequest request = (QueuedRequest)iter.next();
            if (request.type == type) {
                if ((type != 3) || (request.id == id)) {
                    loadRequests.remove(request);
                    break;
                }
            }
        }
    }

    /**
     * If a matching fetch is already queued it keeps its original version. Example: a fetch queued
     * with version 0 after a load error stays at 0 when refreshList later asks for version 5.
     */
    private void queueFetchRequest(int type, int id, int version) {
        if (findFetchRequest(type, id) == null) {
            QueuedRequest request = new QueuedRequest();
            request.type = type;
            request.id = id;
            request.version = version;
            fetchRequests.add(request);
        }
    }

    /**
     * Returns the request itself so LoadState can compare its version with the version loaded from
     * file.
     */
    private QueuedRequest findFetchRequest(int type, int id) {
        Iterator iter = fetchRequests.iterator();
        while (iter.hasNext()) {
            QueuedRequest request = (QueuedRequest)iter.next();
            if (request.type == type) {
                if ((type != 3) || (request.id == id)) {
                    return request;
                }
            }
        }
        return null;
    }

    /**
     * Removes only the first matching fetch request, with the same type/id matching rule.
     */
    private void removeFetchRequest(int type, int id) {
        Iterator iter = fetchRequests.iterator();
        while (iter.hasNext()) {
            QueuedRequest request = (QueuedRequest)iter.next();
            if (request.type == type) {
                if ((type != 3) || (request.id == id)) {
                    fetchRequests.remove(request);
                    break;
                }
            }
        }
    }

    
    /**
     * Default behaviour for every state: start methods refuse with false, and completion and error
     * callbacks are logged and dropped. Each state overrides only the calls it handles, so a
     * completion that arrives in another state, for example after stop(), has no effect.
     */
    private static abstract class ListCacheState {
        public boolean loadList(int type, int id) {
            DebugLog.debug5(2, "LC: State(", getStateId(), ") ignore loadList: ",
                    Integer.toString(type), ":", Integer.toString(id));
            return false;
        }

        public boolean storeList(List list) {
            DebugLog.debug2(2, "LC: State(", getStateId(), ") ignore storeList");
            return false;
        }

        public boolean loadDndStates(int type) {
            DebugLog.debug2(2, "LC: State(", getStateId(), ") ignore loadDndStates");
            return false;
        }

        public boolean storeDndStates(int type) {
            DebugLog.debug2(2, "LC: State(", getStateId(), ") ignore storeDndStates");
            return false;
        }

        public boolean fetchList(int type, int id) {
            DebugLog.debug2(2, "LC: State(", getStateId(), ") ignore fetchList");
            return false;
        }

        public void loadFileComplete(byte[] data) {
            DebugLog.debug2(8, "LC: State(", getStateId(),
                    ") ignore loadFileComplete");
        }

        public void storeFileComplete() {
            DebugLog.debug2(8, "LC: State(", getStateId(),
                    ") ignore storeFileComplete");
        }

        public void dbError(int errorCode, String errorMessage) {
            DebugLog.debug2(8, "LC: State(", getStateId(),
                    ") ignore dbError");
        }

        public void listFetched(List list) {
            DebugLog.debug2(8, "LC: State(", getStateId(),
                    ") ignore listFetched");
        }

        public void fetchError(int errorCode, String details) {
            DebugLog.debug2(8, "LC: State(", getStateId(),
                    ") ignore fetchError");
        }

        public abstract int getStateId();
    }

    /**
     * Storage callbacks are posted as events instead of being handled at once, so the state sees
     * them on the dispatcher after the call that started the operation has returned.
     */
    private final class DbObserver implements StorageApi.StorageCallback {
        @Override
        public void onError(int errorCode, String errorMessage) {
            DebugLog.debug3(2, "LC.DbObserver.error: ", String.valueOf(errorCode), ": ",
                    errorMessage);
            dispatcher.post(new DbErrorAction(errorCode, errorMessage));
        }

        @Override
        public void onLoadComplete(byte[] data) {
            dispatcher.post(new LoadCompleteAction(data));
        }

        @Override
        public void onStoreComplete() {
            dispatcher.post(new StoreCompleteAction());
        }
    }

    /**
     * The only state that starts operations. Each start method records currentType/currentGid,
     * switches to the busy state before calling storage or the fetcher, and returns true once the
     * operation has been handed off.
     */
    private final class IdleState extends ListCacheState {
        @Override
        public boolean loadList(int type, int id) {
            DebugLog.debug3(8, "LC: IdleState loadList: ", Integer.toString(type), ":",
                    Integer.toString(id));
            currentType = type;
            if ((type == 0) || (type == 1)) {
                currentGid = type;
            }
            else {
                currentGid = id;
            }
            changeState(LOAD);
            db.loadFile(typeFileName(type, id) + ".txt");
            return true;
        }

        @Override
        public boolean storeList(List list) {
            // Below protocol 4, a contact or group list is written from a clone whose entries have
            // DnD turned off, so DnD flags are kept only in the separate DnD files.
            String filename = listFileName(list);
            currentType = list.type;
            DebugLog.debug4(8, "LC: IdleState storeList: ", filename, "(", currentType, ")");
            List storingList = list;
            if (list instanceof GroupMemberList) {
                currentGid = ((GroupMemberList)list).id;
            }
            else {
                currentGid = list.type;
                if ((protocolVersion < 4)
                        && ((list.type == 0)
                        || (list.type == 1))) {
                    DebugLog.debug0(2, "LC: Bug6792 HACK");
                    storingList = list.clone();
                    List.ListIterator iter = storingList.iterator();
                    while (iter.hasNext()) {
                        List.Entry entry = iter.next();
                        entry.setDndOn(false);
                    }
                }
            }
            changeState(STORE);
            String data = fileCodec.packListFile(storingList);
            DebugLog.debug1(32, "LC: packed list data: ", data);
            // A null pack or a refused store sets dirtyState to 2, so process() does not try this
            // list again, and returns to IDLE at once.
            if ((data == null) || (!db.storeFile(filename + ".txt", data.getBytes()))) {
                DebugLog.debug0(1, "LC: Failed to packList");
                list.dirtyState = 2;
                currentType = -1;
                currentGid = -1;
                changeState(IDLE);
                return false;
            }
            return true;
        }

        /**
         * Type 0 reads "0-dnd.txt" and any other type reads "1-dnd.txt".
         */
        @Override
        public boolean loadDndStates(int type) {
            DebugLog.debug1(8, "LC: IdleState loadDndStates: ", Integer.toString(type));
            currentType = type;
            currentGid = type;
            String filename = (currentType == 0) ? "0-dnd"
                    : "1-dnd";
            changeState(LOAD_DND);
            db.loadFile(filename + ".txt");
            return true;
        }

        /**
         * Writes the id of each blocked entry as a UTF string, reading the list inside a lock on
         * the list object. With no blocked entries, the file is deleted, the pending and stored
         * flags are cleared, and process() runs again while still idle; true is returned in that
         * case too. A packing error returns false, and process() then clears the pending flag.
         */
        @Override
        public boolean storeDndStates(int type) {
            DebugLog.debug1(8, "LC: IdleState storeDndStates: ", Integer.toString(type));
            List list = null;
            if (type == 0) {
                list = contacts;
            }
            else if (type == 1) {
                list = groups;
            }
            else {
                return false;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int count = 0;
            try {
                DataOutputStream dos = new DataOutputStream(baos);
                synchronized (list) {
                    List.ListIterator iter = list.iterator();
                    while (iter.hasNext()) {
                        List.Entry entry = iter.next();
                        if (entry.isBlocked()) {
                            DebugLog.debug3(32, "LC: add to dnd file: ",
                                    entry.id, ":", entry.getFullyQualifiedName());
                            count++;
                            dos.writeUTF(Integer.toString(entry.id));
                        }
                    }
                }
            }
            catch (Exception ex) {
                DebugLog.debug1(1, "LC: error packing dnd states for listId=",
                        Integer.toString(type));
                return false;
            }
            String filename = (type == 0) ? "0-dnd.txt"
                    : "1-dnd.txt";
            if (count > 0) {
                currentType = type;
                currentGid = type;
                changeState(STORE_DND);
                // The stored flag is set as soon as storage accepts the write, before the
                // completion arrives.
                if (!db.storeFile(filename, baos.toByteArray())) {
                    currentType = -1;
                    currentGid = -1;
                    changeState(IDLE);
                    return false;
                }
                if (type == 0) {
                    contactDndStored = true;
                }
                else {
                    groupDndStored = true;
                }
            }
            else {
                DebugLog.debug1(8, "LC: no dnd to store. delete file ", filename);
                if (type == 0) {
                    contactDndStorePending = false;
                    contactDndStored = false;
                }
                else if (type == 1) {
                    groupDndStorePending = false;
                    groupDndStored = false;
                }
                db.deleteFile(filename);
                process();
            }
            return true;
        }

        /**
         * If the fetcher refuses the request, the state goes back to IDLE and false is returned.
         * The fetch request stays queued, so a later process() call tries it again.
         */
        @Override
        public boolean fetchList(int type, int id) {
            DebugLog.debug3(8, "LC: IdleState fetchList: ", Integer.toString(type), ":",
                    Integer.toString(id));
            currentType = type;
            if ((type == 0) || (type == 1)) {
                currentGid = type;
            }
            else {
                currentGid = id;
            }
            changeState(FETCH);
            if (!listFetcher.requestList(type, id)) {
                currentType = -1;
                currentGid = -1;
                changeState(IDLE);
                return false;
            }
            return true;
        }

        @Override
        public int getStateId() {
            return IDLE;
        }
    }

    /**
     * Handles a finished file read: the data is parsed as the list type being loaded, checked
     * against the expected type and gid, and installed. Then the state returns to IDLE and
     * process() runs so waiting requests are served.
     */
    private final class LoadState extends ListCacheState {
        @Override
        public void loadFileComplete(byte[] data) {
            List list = fileCodec.parseListFile(new String(data), currentType);
            // Unparseable data is replaced by a server fetch carrying version 0.
            if (list == null) {
                //bad file data, fetch the list from the server.
                removeLoadRequest(currentType, currentGid);
                queueFetchRequest(currentType, currentGid, 0);
                currentType = -1;
                currentGid = -1;
                changeState(IDLE);
                process();
                return;
            }
            // A parsed list of another type, or a member list for another group, is discarded
            // without queuing a fetch.
            if ((list.type != currentType)
                    || ((list.type == 3)
                    && (((GroupMemberList)list).id != currentGid))) {
                DebugLog.debug7(1, "LC: Got different list than we expected, type:",
                        list.type, "!=", currentType, ", gid:", (list.type == 3
                        ? ((GroupMemberList)list).id : list.type), "!=", currentGid);
                removeLoadRequest(currentType, currentGid);
                currentType = -1;
                currentGid = -1;
                changeState(IDLE);
                process();
                return;
            }
            removeLoadRequest(currentType, currentGid);
            //Check for a pre-existing request
            list.dirtyState = 0;

            // A fetch queued for exactly the version in the file is cancelled. Example: a fetch
            // for v5 and a file holding v5 cancels it; a file holding v4 leaves it queued.
            QueuedRequest request = findFetchRequest(currentType, currentGid);
            if ((request != null) && (request.version == list.version)) {
                DebugLog.debug5(8, "LC: Cancel fetchRequest for list ", currentType,
                        ":", currentGid, " because we loaded current version ", list.version);
                removeFetchRequest(currentType, currentGid);
            }
            int lid = currentType;
            boolean check = true;
            if ((currentType == 0) && (list instanceof ContactList)) {
                lid = currentType;
                contacts = (ContactList)list;
            }
            else if ((currentType == 1) && (list instanceof GroupList)) {
                lid = currentType;
                groups = (GroupList)list;
            }
            else {
                // Below protocol 5, version 0 is raised to 1, otherwise process() would treat the
                // member list as unavailable.
                if (list.version == 0) {
                    if (protocolVersion < 5) {
                        DebugLog.debug1(2, "LC: List is bad. Fix it. version==0, id=",
                                    currentGid);
                        list.version = 1;
                    }
                }
                GroupMemberList member = (GroupMemberList)list;
                lid = member.id;
                // At protocol 5 and above the list is kept if it is empty or its first entry has a
                // user id. If the first entry has user id 0, it is kept only when its group's
                // initiateType is 3. Otherwise the file is deleted and a new load and user request
                // are queued, and the parsed list is not kept.
                if (protocolVersion >= 5) {
                    GroupMemberList.Entry entry = member.getEntry(0);
                    if ((entry != null) && (entry.userId == 0)) {
                        if (groups != null) {
                            GroupList.Entry gEntry = groups.getEntryByGid(lid);
                            if ((gEntry != null) && (gEntry.initiateType == 3)) {
                                check = false;
                            }
                        }
                    }
                    else {
                        check = false;
                    }
                    if (check) {
                        DebugLog.debug2(2, "LC: No UserIDs in group member list, gid=",
                                lid, ". Dump and re-fetch");
                        db.deleteFile(listFileName(list) + ".txt");
                        queueLoadRequest(3, lid);
                        queueUserRequest(3, lid);
                    }
                    else {
                        memberLists.put(lid, member);
                    }
                }
                else {
                    memberLists.put(lid, member);
                }
            }
            DebugLog.debug5(32, "LC: ListData: ", list.name, "(", lid, "), version=",
                    list.version);
            // Loading a member list arms the flush timer for 300000 ms (five minutes), after which
            // clean member lists are dropped from memory.
            if (currentType == 3) {
                flushTimer.scheduleTimer(flushTask, 300000L);
            }
            currentType = -1;
            currentGid = -1;
            changeState(IDLE);
            process();
        }

        /**
         * Any storage error while loading is handled like unparseable data: the load is dropped
         * and a fetch with version 0 is queued.
         */
        @Override
        public void dbError(int errorCode, String errorMessage) {
            DebugLog.debug3(1, "LC: LoadState Error: ", Integer.toString(errorCode), ": ",
                    errorMessage);
            removeLoadRequest(currentType, currentGid);
            queueFetchRequest(currentType, currentGid, 0);
            currentType = -1;
            currentGid = -1;
            changeState(IDLE);
            process();
        }

        @Override
        public int getStateId() {
            return LOAD;
        }
    }

    /**
     * Handles completion or failure of a list file write for the list named by
     * currentType/currentGid.
     */
    private final class StoreState extends ListCacheState {
        @Override
        public void storeFileComplete() {
            DebugLog.debug3(8, "LC: storeFileComplete type=", currentType, ", gid=", currentGid);
            List list = null;
            if (currentType == 0) {
                if (contacts != null) {
                    contacts.dirtyState = 0;
                }
            }
            else if (currentType == 1) {
                if (groups != null) {
                    groups.dirtyState = 0;
                }
            }
            else {
                list = getMemberList(currentGid);
                if (list != null) {
                    list.dirtyState = 0;
                }
            }
            currentType = -1;
            currentGid = -1;
            changeState(IDLE);
            process();
        }

        /**
         * Marks the list 2 so process() does not retry the write. Only errorCode 1 is reported to
         * listeners, as onListError(2, type, gid).
         */
        @Override
        public void dbError(int errorCode, String errorMessage) {
            DebugLog.debug3(1, "LC: StoreState Error: ", Integer.toString(errorCode), ": ",
                    errorMessage);
            if ((currentType == 0) && (contacts != null)) {
                contacts.dirtyState = 2;
            }
            else if ((currentType == 1) && (groups != null)) {
                groups.dirtyState = 2;
            }
            else {
                GroupMemberList list = getMemberList(currentGid);
                if (list != null) {
                    list.dirtyState = 2;
                }
            }
            if (errorCode == 1) {
                Iterator iter = listeners.iterator();
                while (iter.hasNext()) {
                    ListCacheListener listener = (ListCacheListener)iter.next();
                    listener.onListError(2, currentType, currentGid);
                }
            }
            currentType = -1;
            currentGid = -1;
            changeState(IDLE);
            process();
        }

        @Override
        public int getStateId() {
            return STORE;
        }
    }

    /**
     * Handles completion or failure of a DnD file read for the list named by currentType.
     */
    private final class LoadDndState extends ListCacheState {
        @Override
        public void loadFileComplete(byte[] data) {
            // On success the matching stored flag is set, so hasContactDnd/hasGroupDnd report a
            // file on storage.
            if (!applyDndData(currentType, data)) {
                DebugLog.debug2(1, "LC: Failed to load Dnd states for ",
                        Integer.toString(currentType), ". Deleteing file.");
                //tried to parse the file and couldn't.  deleting it.
                db.deleteFile("0-dnd.txt");
                if (currentType == 0) {
                    contactDndStored = false;
                }
                else {
                    groupDndStored = false;
                }
            }
            else {
                if (currentType == 0) {
                    contactDndStored = true;
                }
                else {
                    groupDndStored = true;
                }
            }
            currentType = -1;
            currentGid = -1;
            changeState(IDLE);
            process();
        }

        /**
         * Clears the pending flag so the DnD load is not retried, and reports onListError(6, type,
         * 0). The stored flags are left unchanged.
         */
        @Override
        public void dbError(int errorCode, String errorMessage) {
            if (currentType == 0) {
                contactDndLoadPending = false;
            }
            else if (currentType == 1) {
                groupDndLoadPending = false;
            }
            Iterator iter = listeners.iterator();
            while (iter.hasNext()) {
                ListCacheListener listener = (ListCacheListener)iter.next();
                listener.onListError(6, currentType, 0);
            }
            currentType = -1;
            currentGid = -1;
            changeState(IDLE);
            process();
        }

        @Override
        public int getStateId() {
            return LOAD_DND;
        }
    }

    /**
     * Success and error both just clear the pending flag, so a failed DnD write is not retried
     * until a DnD setter marks it pending again.
     */
    private final class StoreDndState extends ListCacheState {
        @Override
        public void storeFileComplete() {
            if (currentType == 0) {
                contactDndStorePending = false;
            }
            else if (currentType == 1) {
                groupDndStorePending = false;
            }
            currentType = -1;
            currentGid = -1;
            changeState(IDLE);
            process();
        }

        @Override
        public void dbError(int errorCode, String errorMessage) {
            if (currentType == 0) {
                contactDndStorePending = false;
            }
            else if (currentType == 1) {
                groupDndStorePending = false;
            }
            currentType = -1;
            currentGid = -1;
            changeState(IDLE);
            process();
        }

        @Override
        public int getStateId() {
            return STORE_DND;
        }
    }

    /**
     * Handles the result of a server fetch: the list is checked against the request, installed in
     * memory and marked for writing to file, or the error is reported.
     */
    private final class FetchState extends ListCacheState {
        @Override
        public void listFetched(List list) {
            DebugLog.debug6(32, "LC: FetchState listFetched: ", list.name, " (", currentType,
                    ":", currentGid, ")");
            // A list that doesn't match the current request is discarded, and its fetch request is
            // removed.
            removeFetchRequest(currentType, currentGid);
            if (list.type != currentType) {
                DebugLog.debug3(2, "LC: Warning fetch list type does not match currentType: ",
                        list.type, " != ", currentType);
            }
            else if ((list.type == 3)
                    && (((GroupMemberList)list).id != currentGid)) {
                DebugLog.debug3(2, "LC: Warning fetch list id does not match currentGid: ",
                        ((GroupMemberList)list).id, " != ", currentGid);
            }
            else {
                // dirtyState 1 makes process() write the fresh list to file. Contacts and groups
                // also rearm their DnD load, so stored DnD flags are applied to the new list, and
                // the user request lets callers hear about it.
                queueUserRequest(currentType, currentGid);
                list.dirtyState = 1;
                if ((currentType == 0) && (list instanceof ContactList)) {
                    contacts = (ContactList)list;
                    contactDndLoadPending = true;
                }
                else if ((currentType == 1) && (list instanceof GroupList)) {
                    groups = (GroupList)list;
                    groupDndLoadPending = true;
                }
                else {
                    if (list.version == 0) {
                        if (protocolVersion < 5) {
                            DebugLog.debug1(2, "LC: List is bad. Fix it. version==0, id=",
                                        currentGid);
                            list.version = 1;
                        }
                    }
                    GroupMemberList member = (GroupMemberList)list;
                    GroupMemberList old = getMemberList(member.id);
                    // Any previous member list for the group, including a placeholder made by
                    // process(), is replaced by the fetched one.
                    if (old != null) {
                        removeMemberList(old.id);
                    }
                    memberLists.put(member.id, member);
                }
                if (currentType == 3) {
                    flushTimer.scheduleTimer(flushTask, 300000L);
                }
            }

            currentType = -1;
            currentGid = -1;
            changeState(IDLE);
            process();
        }

        /**
         * When the transaction processor state is neither 3 nor 2, which the log message describes
         * as pausing or paused, the fetch is dropped. If someone is waiting, their request is
         * removed and they get code 5, or 0 when errorCode is 5, the same code process() uses for
         * a missing list. In states 2 and 3 the fetch stays queued and is tried again on a later
         * process() call.
         */
        @Override
        public void fetchError(int errorCode, String details) {
            DebugLog.debug3(1, "LC: FetchError: ", Integer.toString(errorCode), ": ",
                    details);
            int connState = connectionStatus.getState();
            if ((connState != 3)
                    && (connState != 2)) {
                removeFetchRequest(currentType, currentGid);
                if (hasUserRequest(currentType, currentGid)) {
                    removeUserRequest(currentType, currentGid);
                    int evt = 5;
                    if (errorCode == 5) {
                        evt = 0;
                    }
                    Iterator iter = listeners.iterator();
                    while (iter.hasNext()) {
                        ListCacheListener listener = (ListCacheListener)iter.next();
                        listener.onListError(evt, currentType, currentGid);
                    }
                }
            }
            else {
                DebugLog.debug0(2,
                        "LC: TP pausing or paused in fetch error. ignore and wait for unpause");
            }
            currentType = -1;
            currentGid = -1;
            changeState(IDLE);
            process();
        }

        @Override
        public int getStateId() {
            return FETCH;
        }
    }

    /**
     * Applies the read data to whichever state is current when the event runs, not when storage
     * finished.
     */
    private final class LoadCompleteAction extends EventQueue.Event {
        private byte[] data;

        LoadCompleteAction(byte[] data) {
            this.data = data;
        }

        @Override
        public void execute() {
            state.loadFileComplete(data);
        }
    }

    /**
     * Passes a finished file write to whichever state is current when the event runs.
     */
    private final class  StoreCompleteAction extends EventQueue.Event {
        StoreCompleteAction() {
        }

        @Override
        public void execute() {
            state.storeFileComplete();
        }
    }

    /**
     * Carries a storage error to the state on the dispatcher, logging the state id first.
     */
    private final class DbErrorAction extends EventQueue.Event {
        private int errorCode;
        private String errorMessage;

        DbErrorAction(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        @Override
        public void execute() {
            DebugLog.debug3(8, "LC: State(", state.getStateId(), "): dbError: ", errorCode);
            state.dbError(errorCode, errorMessage);
        }
    }

    /**
     * When it fires, removes every member list whose dirtyState is 0, including placeholders;
     * lists still waiting to be stored stay in memory.
     */
    private final class FlushTimerTask extends TimerScheduler.TimerCallback {
        FlushTimerTask() {
            name = "Flush Timer";
        }

        @Override
        public void expired() {
            DebugLog.debug0(8, "LC: Flush list cache");
            Enumeration keys = memberLists.keys();
            while (keys.hasMoreElements()) {
                Integer key = (Integer)keys.nextElement();
                GroupMemberList list = (GroupMemberList)memberLists.get(key);
                if (list.dirtyState == 0) {
                    DebugLog.debug4(32, "LC: Flush list ", list.name, "(",
                            Integer.toString(list.id), ")");
                    memberLists.remove(key);
                } // if
            } // while
        }
    }

    /**
     * Fetch results go to the current state directly, on the fetcher's call, not through the
     * dispatcher.
     */
    private final class FetchCallback implements ListRequester.ListCallback {
        @Override
        public void onListError(int errorCode, String errorMessage) {
            state.fetchError(errorCode, errorMessage);
        }

        @Override
        public void onListReceived(List list) {
            state.listFetched(list);
        }
    }

    
    /**
     * Used by the first pass of process() so listeners get in-memory lists later, on the
     * dispatcher, not during process().
     */
    private final class ListNotifier extends EventQueue.Event {
        private List list = null;

        ListNotifier(List list) {
            this.list = list;
        }

        @Override
        public void execute() {
            Iterator iter = listeners.iterator();
            while (iter.hasNext()) {
                ListCacheListener listener = (ListCacheListener)iter.next();
                listener.onListLoaded(list);
            }
        }
    }

    /**
     * type and id follow the same matching rule as the queue helpers; version is set only for
     * fetch requests.
     */
    private static final class QueuedRequest {
        public int type;
        public int id;
        public int version;
    }

    /**
     * Callbacks for state changes, loaded lists and numeric error codes. Some calls come
     * synchronously from ListCache methods and others from dispatcher events.
     */
    public interface ListCacheListener {
        void onStateChanged(int newState);

        void onListLoaded(List list);

        void onListError(int error, int type, int id);
    }

}
