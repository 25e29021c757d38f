/*
 * Defines the fixed set of tab and view descriptors for the main screen, plus the static state
 * used to place them. Each instance carries label, icon and layout resource ids, along with a
 * mutable ordinal and priority. The ordinary tabs start at ordinal -1 until setOrdinal assigns a
 * position, while the special views keep fixed values from -100 to -104. getTabs picks one of two
 * ordered lists by the split-screen flag, and the label and ordinal lookups search that list.
 * Labels load lazily from the context passed to setContext, so it must be set before any label is
 * read.
 */
package com.milalia.eptt.android.ui;

import android.content.Context;

import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Vector;

/**
 * MainTab encapsulates the UI-side configuration of the tabs that comprise the
 * main interface of the application.
 */
public class MainTab {
    public static final int unreadTabIconResId = AppResources.DrawableRes.messages_unread_tab_icon;
    public static final int unreadTabIconDrawerResId = AppResources.DrawableRes.messages_unread_tab_icon_drawer;

    /**
     * The first constructor argument is the starting ordinal, and the third is the menu order,
     * which getFeatureKeyIndex also returns.
     */
    public static final MainTab contactsTab = new MainTab(-1, AppResources.ResourceStrings.contacts_label,
            11, AppResources.DrawableRes.contacts_tab_icon,
            AppResources.DrawableRes.contacts_disabled_tab_icon, AppResources.DrawableRes.contacts_tab_icon_drawer,
            AppResources.DrawableRes.contacts_tab_icon_drawer_disabled, AppResources.Id.listView);

    public static final MainTab groupsTab = new MainTab(-1, AppResources.ResourceStrings.groups_label,
            12, AppResources.DrawableRes.group_tab_icon,
            AppResources.DrawableRes.group_disabled_tab_icon, AppResources.DrawableRes.group_tab_icon_drawer,
            AppResources.DrawableRes.group_tab_icon_drawer_disabled, AppResources.Id.listView);

    public static final MainTab recentsTab = new MainTab(-1, AppResources.ResourceStrings.callrecents_label,
            13, AppResources.DrawableRes.recents_tab_icon,
            AppResources.DrawableRes.call_tab_icon, AppResources.DrawableRes.recents_tab_icon_drawer,
            AppResources.DrawableRes.call_tab_icon_drawer, AppResources.Id.listView);

    public static final MainTab messagesTab = new MainTab(-1, AppResources.ResourceStrings.messages_label,
            7, AppResources.DrawableRes.messages_tab_icon,
            AppResources.DrawableRes.messages_disabled_tab_icon, AppResources.DrawableRes.messages_tab_icon_drawer,
            AppResources.DrawableRes.messages_tab_icon_drawer_disabled, AppResources.Id.listView);

    public static final MainTab mapTab = new MainTab(-1, AppResources.ResourceStrings.maps_label,
            1, AppResources.DrawableRes.map_tab_icon,
            AppResources.DrawableRes.map_in_call_icon, AppResources.DrawableRes.map_tab_icon_drawer,
            AppResources.DrawableRes.map_tab_icon_drawer, AppResources.Id.leftViewMapLayout);

    public static final MainTab switchAppTab = new MainTab(-1, AppResources.ResourceStrings.switch_app_label,
            0, AppResources.DrawableRes.switch_app_tab_icon,
            AppResources.DrawableRes.switch_app_tab_icon, AppResources.DrawableRes.switch_app_drawer,
            AppResources.DrawableRes.switch_app_drawer, -1);

    /**
     * These views take fixed ordinals well apart from the -1 that the ordinary tabs start with;
     * their icon and layout ids are -1.
     */
    public static final MainTab splashTab = new MainTab(-100, AppResources.ResourceStrings.app_name,
            0, -1, -1, -1, -1, -1);

    public static final MainTab membersTab = new MainTab(-101, AppResources.ResourceStrings.view_group_members_short,
            0, -1, -1, -1, -1, -1);

    public static final MainTab sendMessageTab = new MainTab(-102, AppResources.ResourceStrings.messages_label,
            0, -1, -1, -1, -1, -1);

    /**
     * Default views that are no tab of their own: the split view and the full-screen map.
     */
    public static final MainTab SPLIT_VIEW = new MainTab(-103, AppResources.ResourceStrings.app_name,
            1, -1, -1, -1, -1, -1);

    public static final MainTab MAP_FULLSCREEN = new MainTab(-104, AppResources.ResourceStrings.maps_label,
            1, -1, -1, -1, -1, -1);

    /**
     * The recents tab shows the current call while one is active; the other names of the tabs.
     */
    public static final MainTab CURRENT_CALL = recentsTab;
    /**
     * Each alias is the same instance as its tab, so setting an ordinal, label or priority through
     * one changes the other.
     */
    public static final MainTab callsHistoryTab = recentsTab;
    public static final MainTab appSwitchTab = switchAppTab;
    public static final MainTab groupMembersTab = membersTab;

    /**
     * The list of all normal tabs.
     */
    private static final Vector<MainTab> allTabs = new Vector<>();
    /**
     * nonSplitTabs holds the same tabs as allTabs without the map tab, and getTabs returns it
     * while split screen is set.
     */
    private static final Vector<MainTab> nonSplitTabs;
    private static final Vector<MainTab> splitTabs;
    static {
        // Arrange the tabs in the desired order
        allTabs.add(contactsTab);
        allTabs.add(groupsTab);
        allTabs.add(messagesTab);
        allTabs.add(mapTab);
        allTabs.add(recentsTab);
        allTabs.add(switchAppTab);

        nonSplitTabs = new Vector<>();
        nonSplitTabs.add(contactsTab);
        nonSplitTabs.add(groupsTab);
        nonSplitTabs.add(messagesTab);
        nonSplitTabs.add(recentsTab);
        nonSplitTabs.add(switchAppTab);

        splitTabs = new Vector<>();
        splitTabs.add(splashTab);
        splitTabs.add(mapTab);
        splitTabs.add(messagesTab);
        splitTabs.add(membersTab);
        splitTabs.add(sendMessageTab);
    }

    /**
     * Static state shared by every tab: the context used to load labels, the split flag read by
     * getTabs, the layout mode, and the highest ordinal recorded.
     */
    private static Context appContext;
    private static boolean splitScreen;
    private static int layoutMode;
    private static int maxOrdinal;

    /**
     * Resource index for the enabled icon.
     */
    final int iconResId;

    /**
     * Resource index for the disabled icon.
     */
    final int disabledIconResId;
    final int drawerIconResId;
    final int drawerDisabledIconResId;

    /**
     * The tab ordinal.
     */
    private int ordinal = 0;
    private int priority = 0;

    /** String resource of the tab label **/
    private int labelResId;
    private String label;
    private String drawerLabel;

    /**
     * Menu order of the tab.
     **/
    private int menuOrder;

    /**
     * Resource ID of the view shown for the tab.
     */
    final int layoutResId;

    public MainTab(int tabType, int labelId, int menuOrder, int iconId,
            int disabledIconId, int drawerIconId, int drawerDisabledIconId, int layoutResId) {
        this.ordinal = tabType;
        this.labelResId = labelId;
        this.menuOrder = menuOrder;
        this.iconResId = iconId;
        this.disabledIconResId = disabledIconId;
        this.drawerIconResId = drawerIconId;
        this.drawerDisabledIconResId = drawerDisabledIconId;
        this.layoutResId = layoutResId;
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    public static int getMaxOrdinal() {
        return maxOrdinal;
    }

    /**
     * Any mode other than 1 is stored as 0.
     */
    public static void setLayoutMode(int mode) {
        layoutMode = mode == 1 ? 1 : 0;
    }

    /**
     * Resets only the six ordinary tabs; the special views keep their fixed ordinals, and
     * maxOrdinal is left unchanged.
     */
    public static final void resetOrdinals() {
        Debugger.i("LVS", "resetOrdinals");
        contactsTab.ordinal = -1;
        groupsTab.ordinal = -1;
        recentsTab.ordinal = -1;
        messagesTab.ordinal = -1;
        mapTab.ordinal = -1;
        switchAppTab.ordinal = -1;
    }

    /**
     * Raises maxOrdinal only when the new value is higher and the tab is not the switch-app tab.
     * For example, starting from 0, ordinals 0 to 4 on the other tabs and 5 on the switch tab
     * leave maxOrdinal at 4. This method never lowers it; only setMaxOrdinal can. The log line
     * reads the labels, so the context must already be set.
     */
    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
        if (this != switchAppTab && ordinal > maxOrdinal) {
            maxOrdinal = ordinal;
        }
        Debugger.i("LVS", "setOrdinal: " + toString() + ", " + ordinal
                + ", " + getLabel() + ", " + getDrawerLabel());
    }

    public int getOrdinal() {
        return ordinal;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Loads the label from labelResId on first use and caches it; after a load or a setLabel call,
     * labelResId is no longer consulted.
     */
    public String getLabel() {
        if (this.label == null) {
            this.label = appContext.getString(labelResId);
        }
        return this.label;
    }

    public void setDrawerLabel(String label) {
        this.drawerLabel = label;
    }
    /**
     * Cached separately from label so the drawer text can differ; until set, it loads from the
     * same labelResId.
     */
    public String getDrawerLabel() {
        if (this.drawerLabel == null) {
            this.drawerLabel = appContext.getString(labelResId);
        }
        return this.drawerLabel;
    }

    public int getMenuOrder() {
        return menuOrder;
    }

    public int getLayoutResId() {
        return layoutResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getDisabledIconResId() {
        return disabledIconResId;
    }

    public int getDrawerIconResId() {
        return drawerIconResId;
    }

    public int getDrawerDisabledIconResId() {
        return drawerDisabledIconResId;
    }

    @Override
    public String toString() {
        // The match is by identity, not ordinal, so tabs that share an ordinal (for example -1
        // after resetOrdinals) still print their own names.
        if (this == contactsTab) {
            return "CONTACT";
        } else if (this == groupsTab) {
            return "GROUP";
        } else if (this == recentsTab) {
            return "CALLRECENTS";
        } else if (this == messagesTab) {
            return "MESSAGES";
        } else if (this == mapTab) {
            return "MAP";
        } else if (this == switchAppTab) {
            return "SWITCH_APP";
        } else if (this == splashTab) {
            return "SPLASH";
        } else if (this == membersTab) {
            return "MEMBERS";
        } else if (this == sendMessageTab) {
            return "SEND_MESSAGE";
        }
        return "UNKNOWN";
    }

    public String debugString() {
        return "LVSDEBUG " + toString() + ", " + ordinal + ", " + getLabel() + ", " + getDrawerLabel();
    }

    /**
     * Returns the ordinal of the first tab in the current list whose label equals the given one,
     * or -1 when none matches. -1 is also the ordinal of an unplaced tab, so the two results look
     * the same. Every tab visited has its label loaded.
     */
    public static final int ordinalForLabel(String label) {
        for (MainTab tab : MainTab.getTabs()) {
            if (tab.getLabel().equals(label)) {
                return tab.ordinal;
            }
        }
        return -1;
    }

    /**
     * Returns the first tab in the current list with that ordinal, or null. After resetOrdinals
     * every ordinary tab is -1, so asking for -1 returns the contacts tab, which heads both lists.
     */
    public static MainTab forOrdinal(int ordinal) {
        MainTab tab = null;
        for (MainTab item : MainTab.getTabs()) {
            if (item.ordinal == ordinal) {
                tab = item;
                break;
            }
        }
        return tab;
    }

    public static void setSplitScreen(boolean split) {
        Debugger.i("LVS", "setSplitScreen: " + split);
        splitScreen = split;
    }

    /**
     * Every lookup in this class follows this choice, so in split screen the map tab cannot be
     * found by label or ordinal.
     */
    public static Vector<MainTab> getTabs() {
        return splitScreen ? nonSplitTabs : allTabs;
    }

    public static void setMaxOrdinal(int ordinal) {
        maxOrdinal = ordinal;
    }

    public static int indexOfTag(String tag) {
        return ordinalForLabel(tag);
    }

    // A tab is known to the TabHost by its label and placed at its ordinal.
    public String getTag() { return getLabel(); }
    public String getName() { return getLabel(); }
    public String getTitle() { return getLabel(); }
    public void setTitle(String title) { setLabel(title); }
    public String getDebugName() { return toString(); }
    public int getIndex() { return getOrdinal(); }
    public int getTabIndex() { return getOrdinal(); }
    /** The navigation drawer item the drawer gave the tab (its place in the tab bar stays the ordinal). */
    public void setIndex(int index) { setPriority(index); }
    public int getDrawerItemId() { return getPriority(); }

    /**
     * The configuration feature key that shows the tab is the number kept as its menu order.
     */
    public int getFeatureKeyIndex() { return menuOrder; }

    // The active icon is the enabled one; the drawer (tab bar) has its own pair.
    public int getActiveIconRes() { return iconResId; }
    /**
     * The plain icon is the disabled resource, while both tab-bar icons come from the drawer
     * fields.
     */
    public int getIconRes() { return disabledIconResId; }
    public int getActiveTabBarIconRes() { return drawerIconResId; }
    public int getTabBarIconRes() { return drawerDisabledIconResId; }

    /**
     * The requested tab is not consulted; the result is the map tab.
     */
    public static MainTab resolveTab(MainTab requested) {
        return mapTab;
    }
}
