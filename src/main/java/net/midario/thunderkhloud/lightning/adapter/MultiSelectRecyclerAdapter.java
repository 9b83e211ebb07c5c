/*
 * Multi-select adapter that tracks checked rows as a list of item ids, so a selection survives
 * re-sorting and item moves. Each check change updates the list, redraws the matching row and
 * notifies an optional listener. Selections can be read or replaced as ids or as objects, and a
 * replacement redraws every row.
 */
package net.midario.thunderkhloud.lightning.adapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.midario.thunderkhloud.lightning.adapter.viewholder.SelectableViewHolder;
import net.midario.thunderkhloud.lightning.model.KHLoudBaseObject;

/**
 * Contains some select methods for this adapter to track what checkboxes selected at any one time.
 */
public abstract class MultiSelectRecyclerAdapter<G extends KHLoudBaseObject, VH extends SelectableViewHolder> extends BaseSelectableRecyclerAdapter<G, VH> {
   /**
    * Holds item ids, not positions; it may include ids that are no longer in objects.
    */
   private List<Long> checkedList = new ArrayList<>();
   private MultiSelectRecyclerAdapterListener listener;

   public void setListener(MultiSelectRecyclerAdapterListener listener) {
      this.listener = listener;
   }

   public MultiSelectRecyclerAdapter(Class timelineComponentClass, Comparator comparator) {
      super(timelineComponentClass, comparator);
   }

   @Override
   protected void onItemChecked(long id, boolean checked) {
      // The contains check keeps each id from being added twice.
      if (checked && !checkedList.contains(id)) {
         checkedList.add(id);
      }
      else if (checkedList.contains(id) && !checked) {
         // id is a long, which cannot narrow to int, so this resolves to remove(Object) with a
         // boxed Long and removes by value.
         checkedList.remove(id);
      }

      // Only the first row with a matching id is redrawn; if no row matches, nothing is redrawn.
      for (int i = 0; i < objects.size(); i++) {
         if (objects.get(i).getId() == id) {
            notifyItemChanged(i);
            break;
         }
      }

      if (listener != null) {
         listener.onSelectionsChanged();

      }
   }

   @Override
   protected boolean getItemChecked(int position) {
      return checkedList.contains(objects.get(position).getId());
   }

   public List<Long> getSelectedIds() {
      // Returns the live list, so changes the caller makes to it change the selection directly.
      return checkedList;
   }

   public void setSelectedIds(List<Long> newIds) {
      // Keeps the caller's list itself, not a copy, so later edits to it show up here.
      checkedList = newIds;
      this.notifyDataSetChanged();
   }

   public List<G> getSelectedObjects() {
      ArrayList<G> ret = new ArrayList<>();
      for (int i = 0; i < objects.size(); i++) {
         if (checkedList.contains(objects.get(i).getId())) {
            ret.add(objects.get(i));
         }
      }
      return ret;
   }

   public void setSelectedObjects(List<G> newObjs) {
      List<Long> newIds = new ArrayList<>();
      for (G obj : newObjs) {
          // Duplicate objects give duplicate ids, which getItemChecked tolerates.
          newIds.add(obj.getId());
      }
      setSelectedIds(newIds);
   }

   public interface MultiSelectRecyclerAdapterListener {
      void onSelectionsChanged();
   }
}
