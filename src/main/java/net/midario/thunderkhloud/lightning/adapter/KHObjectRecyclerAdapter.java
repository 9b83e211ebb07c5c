package net.midario.thunderkhloud.lightning.adapter;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.midario.thunderkhloud.lightning.model.KHLoudBaseObject;

import org.javers.core.Javers;
import org.javers.core.JaversBuilder;

/**
 *
 * A {@link RecyclerView.Adapter} backed by a {@link SortedList} of {@link KHLoudBaseObject}s.
 *
 * @param <VH> The type of the ViewHolder.
 * @param <M> The type of KHLoudBaseObject.
 */
public abstract class KHObjectRecyclerAdapter<M extends KHLoudBaseObject, VH extends RecyclerView.ViewHolder>
      extends RecyclerView.Adapter<VH> {

   /**
    * Null when useJavers is false; content equality then falls back to id equality.
    */
   private Javers javers;

   /**
    * @param clazz The {@link KHLoudBaseObject} class object that is the M of your implementation.
    * @param comparator The {@link Comparator}.
    */
   public KHObjectRecyclerAdapter(Class<M> clazz, final Comparator<M> comparator) {

      mComparator = comparator;

      // Overridable hook, called from the constructor before subclass fields are initialised.
      if (useJavers()) {
         javers = JaversBuilder.javers().build();
      }

      objects = new SortedList<M>(clazz, new SortedList.Callback<M>() {
         @Override
         public int compare(M o1, M o2) {
            // mComparator is set before the list is made, because SortedList calls compare on
            // every insert.
            return mComparator.compare(o1, o2);
         }

         @Override
         public void onInserted(int position, int count) {
            notifyItemRangeInserted(position, count);
         }

         @Override
         public void onRemoved(int position, int count) {
            notifyItemRangeRemoved(position, count);
         }

         @Override
         public void onMoved(int fromPosition, int toPosition) {
            notifyItemMoved(fromPosition, toPosition);
         }

         @Override
         public void onChanged(int position, int count) {
            notifyItemRangeChanged(position, count);
         }

         @Override
         public boolean areContentsTheSame(M oldItem, M newItem) {
            return areItemContentsTheSame(oldItem, newItem);
         }

         @Override
         public boolean areItemsTheSame(M item1, M item2) {
            return KHObjectRecyclerAdapter.this.areItemsTheSame(item1, item2);
         }
      });
   }

   protected boolean areItemsTheSame(M item1, M item2) {
      // Ids compared with ==, which is right only while getId returns a primitive long.
      return item1.getId() == item2.getId();
   }

   protected boolean areItemContentsTheSame(M oldItem, M newItem) {
      if (javers != null) {
         // this potentially needs to be cached or handled better
         return javers.compare(oldItem, newItem).getChanges().size() == 0;
      }
      return areItemsTheSame(oldItem, newItem);
   }

   private final Comparator<M> mComparator;
   protected final SortedList<M> objects;

   private interface Action<M extends KHLoudBaseObject> {
      void perform(SortedList<M> list);
   }

   /**
    * Records actions and applies them in order in one batch on commit; an editor can be reused
    * after commit.
    */
   private class EditorImpl implements Editor<M> {

      private final List<Action<M>> mActions = new ArrayList<>();

      @Override
      public Editor<M> add(final M model) {
         mActions.add(new Action<M>() {
            @Override
            public void perform(SortedList<M> mList) {
               mList.add(model);
            }
         });
         return this;
      }

      @Override
      public Editor<M> add(final List<M> models) {
         mActions.add(new Action<M>() {
            @Override
            public void perform(SortedList<M> mList) {
               // Deleted objects are dropped; single add and replaceAll keep them.
               List<M> newObjects = filterIsDeleted(models);
               // Presorting lets SortedList merge in one pass instead of inserting item by item.
               Collections.sort(newObjects, mComparator);
               mList.addAll(newObjects);
            }
         });
         return this;
      }

      @Override
      public Editor<M> add(final M[] models) {
         mActions.add(new Action<M>() {
            @Override
            public void perform(SortedList<M> mList) {
               List<M> newObjects = filterIsDeleted(models);
               Collections.sort(newObjects, mComparator);
               mList.addAll(newObjects);
            }
         });
         return this;
      }

      @Override
      public Editor<M> remove(final M model) {
         mActions.add(new Action<M>() {
            @Override
            public void perform(SortedList<M> mList) {
               mList.remove(model);
            }
         });
         return this;
      }

      @Override
      public Editor<M> remove(final List<M> models) {
         mActions.add(new Action<M>() {
            @Override
            public void perform(SortedList<M> mList) {
               for (M model : models) {
                  mList.remove(model);
               }
            }
         });
         return this;
      }

      @Override
      public Editor<M> replaceAll(final List<M> models) {
         mActions.add(new Action<M>() {
            @Override
            public void perform(SortedList<M> mList) {
            // Removes items absent from the new list before adding, so matching items update in
            // place rather than churn.
            List<M> toDelete = filter(new Filter<M>() {
               @Override
               public boolean test(M item) {
                  return !models.contains(item);
               }
            });

            // Done backward so earlier removals do not shift later ones in the snapshot.
            for (int i = toDelete.size() - 1; i >= 0; i--) {
               mList.remove(toDelete.get(i));
            }

            mList.addAll(models);
            }
         });
         return this;
      }

      @Override
      public Editor<M> removeAll() {
         mActions.add(new Action<M>() {
            @Override
            public void perform(SortedList<M> mList) {
               mList.clear();
            }
         });
         return this;
      }

      @Override
      public void commit() {
         // Batching merges the action callbacks into fewer RecyclerView notifications.
         objects.beginBatchedUpdates();
         for (final Action<M> action : mActions) {
            action.perform(objects);
         }
         objects.endBatchedUpdates();
         // Cleared only after success; an exception leaves the actions queued.
         mActions.clear();
      }
   }

   /**
    * Returns an {@link Editor} instance that can be used to edit a list of models using the
    * {@link KHObjectRecyclerAdapter}.
    * <p>
    * The queued edits are applied to the {@link SortedList} as one batch on {@link Editor#commit()},
    * so the {@link RecyclerView} receives the matching insert, remove, move and change signals.
    *
    * @return An instance of {@link Editor}.
    */
   public final Editor<M> edit() {
      return new EditorImpl();
   }

   public final M getItem(int position) {
      return objects.get(position);
   }

   /**
    * {@inheritDoc}
    * <p>
    * Returns the number of objects in the {@link SortedList}.
    */
   @Override
   public final int getItemCount() {
      return objects.size();
   }

   public final List<M> filter(Filter<M> filter) {
      List<M> filteredObjects = new ArrayList<>();
      for (int i = 0, count = objects.size(); i < count; i++) {
         M model = objects.get(i);
         if (filter.test(model)) {
            filteredObjects.add(model);
         }
      }
      return filteredObjects;
   }

   /**
    * Returns the first match in sorted order, or null when none matches.
    */
   public final M filterOne(Filter<M> filter) {
      for (int i = 0, count = objects.size(); i < count; i++) {
         M model = objects.get(i);
         if (filter.test(model)) {
            return model;
         }
      }
      return null;
   }

   /**
    * Copy, so callers can change it without touching the adapter.
    */
   public List<M> getObjects() {
      ArrayList<M> ret = new ArrayList<>();
      for (int i = 0; i < objects.size(); i++) {
         ret.add(objects.get(i));
      }
      return ret;
   }

   private List<M> filterIsDeleted(M[] objects) {
      List<M> ret = new ArrayList<>();
      for (int i = 0; i < objects.length; i++) {
         if(objects[i].isDeleted()) {
            continue;
         }
         ret.add(objects[i]);
      }
      return ret;
   }

   private List<M> filterIsDeleted(List<M> objects) {
      List<M> ret = new ArrayList<>();
      for (M object : objects) {
         if(object.isDeleted()) {
            continue;
         }
         ret.add(object);
      }
      return ret;
   }

   public interface Filter<M> {

      boolean test(M item);
   }

   /**
    * Queues edits to the {@link KHObjectRecyclerAdapter} and applies them on {@link #commit()}.
    *
    * @param <M> The type of {@link KHLoudBaseObject}.
    */
   public interface Editor<M> {

      // region Addition Methods

      /**
       * Adds the item into the {@link KHObjectRecyclerAdapter}.
       *
       * @see SortedList#add(Object)
       */
      Editor<M> add(M model);

      /**
       * Adds the items into the {@link KHObjectRecyclerAdapter}.
       *
       * @see SortedList#addAll(java.util.Collection)
       */
      Editor<M> add(List<M> models);

      /**
       * Adds the items into the {@link KHObjectRecyclerAdapter}.
       *
       * @see SortedList#addAll(Object[])
       */
      Editor<M> add(M[] models);

      // endregion

      // region Removal Methods

      /**
       * Removes the item from {@link KHObjectRecyclerAdapter}.
       *
       * @see SortedList#remove(Object)
       */
      Editor<M> remove(M model);

      /**
       * Removes the items from {@link KHObjectRecyclerAdapter}.
       * @see SortedList#remove(Object)
       */
      Editor<M> remove(List<M> models);

      /**
       * Replaces all KHLoudBaseObjects
       */
      Editor<M> replaceAll(List<M> models);

      /**
       * Removes all items from the {@link KHObjectRecyclerAdapter}.
       *
       * @see SortedList#clear()
       */
      Editor<M> removeAll();

      // endregion

      /**
       * Commits all added actions to the {@link KHObjectRecyclerAdapter}.
       *
       * @see SortedList#beginBatchedUpdates()
       * @see SortedList#endBatchedUpdates()
       */
      void commit();
   }

   /**
    * Subclasses return false to skip Javers and compare by id alone.
    */
   protected boolean useJavers() {
      return true;
   }

}
