/*
 * Wires a DrawerLayout and its ListView of navigation rows to the host activity's action bar, and
 * forwards row taps to one registered NavigationListener. setUp must run after the activity's
 * layout holds the drawer views; until then the view fields are null and most methods do nothing.
 * Row data lives in a NavigationAdapter: the set* methods update the stored item and also patch
 * the row view if it is on screen. While the drawer is open the action bar shows drawerTitle, and
 * when it closes it shows the last selected row's text. The tab-named methods delegate to the
 * drawer methods, so the drawer rows can stand in for tabs.
 */
package com.milalia.eptt.android.ui.navdrawer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.ui.MainActivity;
import com.milalia.eptt.android.ui.navdrawer.NavigationAdapter.NavigationItem;
import com.milalia.eptt.jcommon.Debugger;

public class NavDrawerController
{
   /**
    * Source of the drawer views, the action bar and the starting title; also handed to the
    * adapter, which builds row views from it.
    */
   private MainActivity activity;
   private DrawerLayout drawerLayout;
   private ListView navigationList;
   private ActionBarDrawerToggle drawerToggle;
   /**
    * May be null; every callback site checks before calling it.
    */
   private NavigationListener listener;
   private NavigationAdapter adapter;

   /**
    * drawerTitle is shown while the drawer is open; title holds the selected row's text and is
    * restored on close.
    */
   private CharSequence drawerTitle;
   private CharSequence title;

   public NavDrawerController(MainActivity activity)
   {
      this.activity = activity;
      adapter = new NavigationAdapter(activity);
   }

   public void setNavigationListener(NavigationListener listener)
   {
      this.listener = listener;
   }

   public interface NavigationListener
   {
      void onDrawerClosed();
      void onDrawerOpened();
      void onNavigationItemClicked(int position, int id);
   }

   public void setUp(Bundle savedInstanceState)
   {
      // Both start as the activity's title, so before any selection opening and closing the drawer
      // show the same text.
      title = drawerTitle = activity.getTitle();

      // Obtain the views
      drawerLayout = (DrawerLayout) activity.findViewById(AppResources.Id.drawer_layout);
      // This list is the drawer view itself, and it is what open, close and isDrawerOpen are
      // given.
      navigationList = (ListView) activity.findViewById(AppResources.Id.left_drawer);

      // Set a custom shadow that overlays the main content when the drawer opens
      drawerLayout.setDrawerShadow(AppResources.DrawableRes.drawer_shadow, Gravity.START);

      // The adapter was created in the constructor, so items added before setUp appear once it is
      // attached here.
      navigationList.setAdapter(adapter);
      navigationList.setOnItemClickListener(new ItemClickListener());

      // These calls expect an action bar to be present, unlike the drawer callbacks below, which
      // check for null.
      getActionBar().setDisplayHomeAsUpEnabled(true);
      getActionBar().setHomeButtonEnabled(true);

      // ActionBarDrawerToggle ties together the proper interactions
      // between the sliding drawer and the action bar app icon
      drawerToggle = new ActionBarDrawerToggle(
              activity,                    /* host Activity */
              drawerLayout,                    /* DrawerLayout object */
              AppResources.ResourceStrings.drawer_open,  /* "open drawer" description for accessibility */
              AppResources.ResourceStrings.drawer_close  /* "close drawer" description for accessibility */
      )
      {
         // Drawer closed
         @Override
         public void onDrawerClosed(View view)
         {
            if (getActionBar() != null)
            {
               getActionBar().setTitle(title);
            }
            activity.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            if (listener != null)
            {
               listener.onDrawerClosed();
            }
         }

         // Drawer opened
         @Override
         public void onDrawerOpened(View drawerView)
         {
            if (getActionBar() != null)
            {
               getActionBar().setTitle(drawerTitle);
            }
            if (listener != null)
            {
               listener.onDrawerOpened();
            }
            activity.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
         }
      };
      // Registering the toggle as the drawer listener lets it animate the home indicator and run
      // the two overrides above.
      drawerLayout.setDrawerListener(drawerToggle);
      // On a fresh start the first row is selected: it is checked, its text becomes the title and
      // the drawer closes. On a restore no row is selected here.
      if (savedInstanceState == null)
      {
         selectNavigationItem(0);
      }
   }

   /**
    * Adds no entries; returning true lets the menu be shown. prepareMenu also ends up here.
    */
   public boolean onCreateOptionsMenu(Menu menu)
   {
      return true;
   }

   public boolean onOptionsItemSelected(MenuItem item)
   {
      // True only when the toggle handled the home or icon press, and false before setUp, when
      // there is no toggle yet.
      return drawerToggle != null && drawerToggle.onOptionsItemSelected(item);
   }

   /**
    * Reached from row taps. A disabled row is ignored entirely, with no callback and no change to
    * the checked row. Otherwise the listener hears the position and the item's id first, then
    * selectNavigationItem checks the row, sets the title and closes the drawer.
    */
   private void selectItem(int position)
   {
      NavigationItem navItem = getNavigationItem(position);
      if (navItem != null)
      {
         Debugger.i("ND", "selectItem: " + position + ", " + navItem.text + ", " + navItem.enabled + ", " + navItem.id);
         if (!navItem.enabled)
         {
            return; // Do nothing if disabled
         }
      }
      if (listener != null)
      {
         listener.onNavigationItemClicked(position, navItem.id);
      }
      selectNavigationItem(position);
   }

   /**
    * Stored so that closing the drawer restores this text rather than drawerTitle.
    */
   public void setTitle(CharSequence title)
   {
      this.title = title;
      getActionBar().setTitle(title);
   }

   /**
    * The bundle is not read; this only aligns the toggle's indicator with the drawer's current
    * state, and it does nothing before setUp.
    */
   public void syncState(Bundle savedInstanceState)
   {
      if (drawerToggle != null)
      {
         drawerToggle.syncState();
      }
   }

   /**
    * Forwarded so the toggle can update for the new configuration; it does nothing before setUp.
    */
   public void onConfigurationChanged(Configuration newConfig)
   {
      if (drawerToggle != null)
      {
         drawerToggle.onConfigurationChanged(newConfig);
      }
   }

   private ActionBar getActionBar()
   {
      return activity.getActionBar();
   }

   private class ItemClickListener implements AdapterView.OnItemClickListener
   {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
         selectItem(position);
      }
   }

   public void clearItems()
   {
      adapter.clearItems();
   }

   public int addItem(String text, int icon, int group, boolean enabled, int id)
   {
      return adapter.addItem(text, icon, group, enabled, id);
   }

   public void removeItem(int id)
   {
      adapter.removeItem(id);
   }

   /**
    * A negative index is ignored. The new icon is stored in the adapter for later getView calls,
    * then the row is patched in place if it is on screen.
    */
   public void setNavigationItemIcon(int index, int icon)
   {
      if (index > -1)
      {
         Debugger.i("ND", "setNavigationItemIcon: " + index + ", " + icon);
         adapter.setItemIcon(index, icon);

         LinearLayout view = null;
         if (navigationList != null)
         {
            // The ListView only holds views for visible rows, so the child index is offset by the
            // first visible position: index 5 with position 3 first on screen gives child 2. For
            // an off-screen row getChildAt returns null and nothing more is done.
            view = (LinearLayout) navigationList.getChildAt(index - navigationList.getFirstVisiblePosition());
         }
         if (view != null)
         {
            // The ImageView slot that getView fills first in each row.
            ImageView img = (ImageView) view.getChildAt(NavigationAdapter.iconIndex);
            if (img != null)
            {
               img.setImageResource(icon);
            }
         }
      }
   }

   public void setNavigationItemText(int index, String text)
   {
      if (index > -1)
      {
         Debugger.i("ND", "setNavigationItemText: " + index + ", " + text);
         adapter.setItemText(index, text);

         LinearLayout view = null;
         if (navigationList != null)
         {
            // Same visible-row offset as in setNavigationItemIcon.
            view = (LinearLayout) navigationList.getChildAt(index - navigationList.getFirstVisiblePosition());
         }
         if (view != null)
         {
            TextView filling = (TextView) view.getChildAt(NavigationAdapter.textIndex);
            if (filling != null)
            {
               filling.setText(text);
            }
         }
      }
   }

   /**
    * The description is not stored in the adapter, so only the row now on screen gets it. A row
    * view built later by getView does not carry it.
    */
   public void setNavigationItemContentDesc(int index, String text)
   {
      if (index > -1)
      {
         Debugger.i("ND", "setNavigationItemContentDesc: " + index + ", " + text);
         LinearLayout view = null;
         if (navigationList != null)
         {
            view = (LinearLayout) navigationList.getChildAt(index - navigationList.getFirstVisiblePosition());
         }
         if (view != null)
         {
            TextView filling = (TextView) view.getChildAt(NavigationAdapter.textIndex);
            if (filling != null)
            {
               filling.setContentDescription(text);
            }
         }
      }
   }

   /**
    * The visibility value is set on the row view currently on screen.
    */
   public void setNavigationItemVisibility(int index, int visibility)
   {
      if (index > -1)
      {
         Debugger.i("ND", "setNavigationItemVisibility: " + index + ", " + visibility);
         adapter.setItemVisibility(index, visibility);

         LinearLayout view = null;
         if (navigationList != null)
         {
            view = (LinearLayout) navigationList.getChildAt(index - navigationList.getFirstVisiblePosition());
         }
         if (view != null)
         {
            view.setVisibility(visibility);
         }
      }
   }

   /**
    * Only the adapter's flag changes, and the row is not redrawn; selectItem reads the flag on the
    * next tap and ignores the row if it is false.
    */
   public void setNavigationItemEnabled(int index, boolean enabled)
   {
      if (index > -1)
      {
         Debugger.i("ND", "setNavigationItemEnabled: " + index + ", " + enabled);
         adapter.setItemEnabled(index, enabled);
      }
   }

   /**
    * Needs both views from setUp; before that it does nothing.
    */
   public void closeDrawer()
   {
      if (drawerLayout != null && navigationList != null)
      {
         drawerLayout.closeDrawer(navigationList);
      }
   }

   public void openDrawer()
   {
      if (drawerLayout != null && navigationList != null)
      {
         drawerLayout.openDrawer(navigationList);
      }
   }

   /**
    * Reports false before setUp, when the views are not yet found.
    */
   public boolean isDrawerOpen()
   {
      boolean open = false;
      if (drawerLayout != null && navigationList != null)
      {
         open = drawerLayout.isDrawerOpen(navigationList);
      }
      return open;
   }

   /**
    * Returns null before setUp, and also past the end of the list, because the adapter's getItem
    * returns null there.
    */
   private NavigationItem getNavigationItem(int position)
   {
      NavigationItem item = null;
      if (navigationList != null)
      {
         item = (NavigationAdapter.NavigationItem) navigationList.getItemAtPosition(position);
      }
      return item;
   }

   /**
    * Negative positions are ignored. The steps run in order: check the row, take the title from
    * the item's text if there is one, then close the drawer.
    */
   public void selectNavigationItem(int position)
   {
      if (position > -1)
      {
         Debugger.i("ND", "selectNavigationItem: " + position);
         if (navigationList != null)
         {
            navigationList.setItemChecked(position, true);
         }

         NavigationItem item = getNavigationItem(position);
         if (item != null)
         {
            Debugger.i("ND", "selectNavigationItem: " + position + ", " + item.text);
            setTitle(item.text);
         }
         if (drawerLayout != null && navigationList != null)
         {
            drawerLayout.closeDrawer(navigationList);
         }
      }
   }

   // The tab bar calls of MainActivity: the drawer rows stand for the tabs.
   public void setTabIcon(int index, int icon) { setNavigationItemIcon(index, icon); }
   /**
    * Same effect as setTabTitle.
    */
   public void setTabTitle(int index, String text) { setNavigationItemText(index, text); }
   public void setItemLabel(int index, String text) { setNavigationItemText(index, text); }
   public void setTabContentDescription(int index, String text) { setNavigationItemContentDesc(index, text); }
   public void setTabVisibility(int index, int visibility) { setNavigationItemVisibility(index, visibility); }
   public void setTabEnabled(int index, boolean enabled) { setNavigationItemEnabled(index, enabled); }
   /**
    * Always returns true, since onCreateOptionsMenu adds nothing.
    */
   public boolean prepareMenu(Menu menu) { return onCreateOptionsMenu(menu); }

   public void setOpen(boolean open)
   {
      if (open) openDrawer(); else closeDrawer();
   }

   /**
    * Both focus modes are set together and focus is requested even when focusable is false;
    * requestFocus does not take effect on a view that cannot take focus.
    */
   public void setListFocusable(boolean focusable)
   {
      Debugger.i("ND", "setFocusable: " + focusable + ", " + navigationList);
      if (navigationList != null)
      {
         navigationList.setFocusable(focusable);
         navigationList.setFocusableInTouchMode(focusable);
         navigationList.requestFocus();
      }
   }
}
