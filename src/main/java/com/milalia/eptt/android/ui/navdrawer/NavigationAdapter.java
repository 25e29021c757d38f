/*
 * Holds the drawer rows as NavigationItem objects in insertion order, with a map from the caller's
 * id to the same objects, and builds each ListView row as a LinearLayout with an icon and then a
 * text view. Each item's index field mirrors its slot in the list; addItem and removeItem keep it
 * in step and notify the registered DataSetObservers so the list redraws. The id-based setters
 * change fields without notifying, so rows already on screen are patched by the caller.
 */
package com.milalia.eptt.android.ui.navdrawer;

import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.milalia.eptt.android.ui.MainActivity;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class NavigationAdapter implements ListAdapter
{
   private MainActivity activity;
   private static String TAG = "NDA";
   private ArrayList<NavigationItem> items;
   private HashMap<Integer, NavigationItem> itemsById;
   /**
    * Filled by the ListView through registerDataSetObserver; Vector synchronizes add and remove.
    */
   private Vector<DataSetObserver> observers = new Vector<DataSetObserver>();
   /**
    * Child slots inside each row layout, matching the order in which getView adds the image and
    * the text. The controller uses the same values to patch visible rows.
    */
   public static int iconIndex = 0;
   public static int textIndex = 1;

   public NavigationAdapter(MainActivity activity)
   {
      this.activity = activity;
      initLists();
   }

   @Override
   public boolean areAllItemsEnabled()
   {
      for (NavigationItem item : items)
      {
         if (!item.enabled)
         {
            return false;
         }
      }
      return true;
   }

   @Override
   public boolean isEnabled(int position)
   {
      NavigationItem item = items.get(position);
      return item != null && item.enabled;
   }

   @Override
   public synchronized int getCount()
   {
      return items == null ? 0 : items.size();
   }

   @Override
   public long getItemId(int position)
   {
      // Row ids are positions, which move when an item is removed, so hasStableIds reports false.
      return position;
   }

   @Override
   public synchronized Object getItem(int position)
   {
      return items != null && items.size() > position ? items.get(position) : null;
   }

   @Override
   public int getItemViewType(int position)
   {
      return 0;
   }

   @Override
   public synchronized View getView(int position, View convertView, ViewGroup parent)
   {
      LinearLayout view = null;
      // A recycled row already holds both children, so only its contents are reset below. The
      // padding is 10 raw pixels on each side.
      if (convertView == null)
      {
         view = new LinearLayout(activity);
         view.setGravity(Gravity.CENTER_VERTICAL);
         view.setPadding(10, 10, 10, 10);

         ImageView img = new ImageView(activity);
         TextView filling = new TextView(activity);

         view.addView(img);
         view.addView(filling);
      }
      else
      {
         view = (LinearLayout) convertView;
      }
      if (items != null)
      {
         NavigationItem item = null;
         try
         {
            item = items.get(position);
         }
         catch (IndexOutOfBoundsException e)
         {
            Debugger.e(TAG, "Something wrong with item list at " + position, e);
         }
         Debugger.i(TAG, "Position " + position + ", text " + item.text + ", ordinal " + item.id + ", index " + item.index);
         ((ImageView) view.getChildAt(iconIndex)).setImageResource(item.icon);
         ((TextView) view.getChildAt(textIndex)).setText(item.text);
      }
      return view;
   }

   @Override
   public int getViewTypeCount()
   {
      return 1;
   }

   @Override
   public synchronized boolean isEmpty()
   {
      return items == null || items.size() == 0;
   }

   @Override
   public void registerDataSetObserver(DataSetObserver observer)
   {
      Debugger.i(TAG, "RegisterDataSetObserver");
      observers.add(observer);
   }

   @Override
   public void unregisterDataSetObserver(DataSetObserver observer)
   {
      Debugger.i(TAG, "UnregisterDataSetObserver");
      observers.remove(observer);
   }

   @Override
   public boolean hasStableIds()
   {
      return false;
   }

   public void clearItems()
   {
      Debugger.i(TAG, "clearItems");
      items.clear();
      itemsById.clear();
      notifyObservers();
   }

   /**
    * Any item with the same id is removed first, so re-adding moves it to the end rather than
    * duplicating it. With ids 4 and 7 present, adding 4 again removes it (7 becomes index 0),
    * appends it and returns 1.
    */
   public int addItem(String text, int icon, int group, boolean enabled, int id)
   {
      NavigationItem item = new NavigationItem(text, icon, group, enabled, id);
      removeItem(id);
      items.add(item);
      itemsById.put(id, item);
      item.index = itemsById.size() - 1;
      Debugger.i(TAG, "addItem: " + id + ", " + item.index + ", " + text);
      notifyObservers();
      return item.index;
   }

   public void removeItem(int id)
   {
      NavigationItem item = itemsById.get(id);
      if (item != null)
      {
         Debugger.i(TAG, "removeItem: " + id + ", " + item.index + ", " + item.text);
         // The range check keeps a stale index from removing the wrong slot. After removal every
         // later item shifts down one, so its index is renumbered.
         if (item.index < items.size())
         {
            items.remove(item.index);
            for (int i = item.index; i < items.size(); i++)
            {
               items.get(i).index = i;
            }
         }
         itemsById.remove(id);
         notifyObservers();
      }
   }

   public void setItemIcon(int id, int icon)
   {
      NavigationItem item = itemsById.get(id);
      if (item != null)
      {
         item.setIcon(icon);
      }
   }

   public void setItemText(int id, String text)
   {
      NavigationItem item = itemsById.get(id);
      if (item != null)
      {
         item.setText(text);
      }
   }

   public void setItemVisibility(int id, int visibility)
   {
      NavigationItem item = itemsById.get(id);
   }

   public void setItemEnabled(int id, boolean enabled)
   {
      NavigationItem item = itemsById.get(id);
      if (item != null)
      {
         item.enabled = enabled;
      }
   }

   private void initLists()
   {
      // The initial capacity of 7 is only a sizing hint; both collections grow as needed.
      items = new ArrayList<NavigationItem>(7);
      itemsById = new HashMap<Integer, NavigationAdapter.NavigationItem>(7);
   }

   private void notifyObservers()
   {
      // Iterates over a copy, so an observer that registers or unregisters inside onChanged does
      // not disturb the loop.
      for (DataSetObserver observer : new ArrayList<DataSetObserver>(observers))
      {
         observer.onChanged();
      }
   }

   /**
    * Plain holder with public mutable fields. index is set by the adapter, not the constructor,
    * and changes as earlier items are removed.
    */
   public static final class NavigationItem
   {
      public String text;
      public int icon;
      public int group;
      public boolean enabled;
      public int id;
      public int index;

      public NavigationItem(String text, int icon, int group, boolean enabled, int id)
      {
         this.text = text;
         this.icon = icon;
         this.group = group;
         this.enabled = enabled;
         this.id = id;
      }

      public void setText(String text)
      {
         this.text = text;
      }

      public void setIcon(int icon)
      {
         this.icon = icon;
      }
   }
}
