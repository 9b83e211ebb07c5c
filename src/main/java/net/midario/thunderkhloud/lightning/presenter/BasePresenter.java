/*
 * Tracks edits to a model object for a presenter and turns them into a payload of changed fields
 * plus lists of ids added to or removed from collections. setModel commits a Javers snapshot as
 * the baseline. hasModelChanged commits again and reads the changes for the model's id. It fills
 * objectForPOST with value and reference changes, and fills changeSets through
 * processArrayChanges. The view is held weakly and may be absent, so endView and
 * dismissProgressDialog record pending actions that bindView replays, and updateView runs only
 * once both view and model are set.
 */
package net.midario.thunderkhloud.lightning.presenter;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.midario.thunderkhloud.R;
import net.midario.thunderkhloud.lightning.model.GsonUTCDateAdapter;
import net.midario.thunderkhloud.lightning.model.KHLoudBaseObject;
import net.midario.thunderkhloud.lightning.model.SuperClassExclusionStrategy;

import org.javers.core.Javers;
import org.javers.core.JaversBuilder;
import org.javers.core.diff.Change;
import org.javers.core.diff.changetype.ReferenceChange;
import org.javers.core.diff.changetype.ValueChange;
import org.javers.core.diff.changetype.container.ArrayChange;
import org.javers.core.diff.changetype.container.ContainerElementChange;
import org.javers.core.diff.changetype.container.ElementValueChange;
import org.javers.core.diff.changetype.container.ValueAdded;
import org.javers.core.diff.changetype.container.ValueRemoved;
import org.javers.core.metamodel.object.InstanceId;
import org.javers.repository.jql.QueryBuilder;

import timber.log.Timber;

/**
 * Subclasses supply updateView, updateModelFromView and saveModelChanges; M must provide getId for
 * the change lookup, and V supplies the Context used to build change-set names.
 */
public abstract class BasePresenter<M extends KHLoudBaseObject, V extends IBasePresenterView> {

    /**
     * Held weakly so the presenter, which can outlive an activity in PresenterManager's cache,
     * does not keep that activity reachable; null after unbindView.
     */
    private WeakReference<V> view;

    private static final String author = "presenter";

    /**
     * Replaced by resetState; the snapshots committed since then are the history that
     * hasModelChanged diffs.
     */
    protected Javers javers = JaversBuilder.javers().build();
    /**
     * Filled by subclasses: maps a reference property name to the object whose toSimpleJson is
     * sent when that reference changes.
     */
    protected HashMap<String, KHLoudBaseObject> fieldNameObjectMap = new HashMap<>();
    /**
     * Null until the first hasModelChanged call and recreated on each one; keys are prefixed
     * addTo/removeFrom names, values are the ids to add or remove.
     */
    protected HashMap<String, List<Long>> changeSets;
    /**
     * Last payload built; left untouched when hasModelChanged finds no changes.
     */
    protected JsonObject objectForPOST;
    protected M model;

    private Gson gson;

    public enum ChangeType {
        add, remove
    }

    /**
     * Set when endView or dismissProgressDialog runs with no view bound, then acted on by the next
     * bindView.
     */
    protected boolean shouldEndViewOnResume = false;
    protected boolean shouldDismissProgressOnResume = false;

    public M getModel() {
        return model;
    }

    public void setModel(M object) {
        setModel(object, true);
    }

    public void updateModel(M object) { setModel(object, false); }

    /**
     * Must run after hasModelChanged, which creates changeSets, and with a view bound for the name
     * prefix. Returns null when no list exists for the field and type; ids [3, 7] give "3,7" and
     * an empty list gives an empty string.
     */
    protected String getChangeSetAsCommaSeparatedString(String fieldName, ChangeType type) {
        String changeSetFieldName = "";
        if (type == ChangeType.add) {
            changeSetFieldName = getChangeSetAddNameForField(fieldName);
        } else {
            changeSetFieldName = getChangeSetRemoveNameForField(fieldName);
        }
        if (changeSets.containsKey(changeSetFieldName)) {
            return TextUtils.join(",", changeSets.get(changeSetFieldName));
        } else {
            return null;
        }
    }

    /**
     * With reset a fresh Javers is used, so the new model's snapshot is the only baseline;
     * updateModel keeps the old snapshots, so later diffs still include edits made before the
     * update.
     */
    private void setModel(M object, boolean reset) {
        if (reset) {
            resetState();
        }
        model = object;
        if (model != null) {
            // This commit is the baseline that hasModelChanged compares against.
            javers.commit(author, model);
        }
        if (setupDone()) {
            updateView();
        }
    }

    protected void resetState() {
        javers = JaversBuilder.javers().build();
    }

    public void bindView(V view) {
        this.view = new WeakReference<>(view);
        // The flags are cleared once acted on, so a later bind does not repeat them.
        if (shouldDismissProgressOnResume) {
            view().dismissProgressDialog();
            shouldDismissProgressOnResume = false;
        }
        if (shouldEndViewOnResume) {
            view().dismissProgressDialog();
            view().endView();
            shouldEndViewOnResume = false;
        }
        // Covers a model that was set while no view was bound; updateView runs again on every
        // bind.
        if (setupDone()) {
            updateView();
        }
    }

    public void unbindView() {
        this.view = null;
    }

    /**
     * Returns null before the first bind, after unbindView, and once the weakly held view has been
     * collected.
     */
    protected V view() {
        return view == null ? null : view.get();
    }

    /**
     * Requires a non-null model. Each call adds a snapshot and rebuilds changeSets from every
     * change since the last reset. It returns true whenever Javers reports any change, even when
     * only collections changed and objectForPOST is an empty object.
     */
    protected boolean hasModelChanged() {
        javers.commit(author, model);
        changeSets = new HashMap<>();
        List<Change> changes = javers.findChanges(QueryBuilder.byInstanceId(model.getId(), model.getClass()).build());
        if (changes.size() > 0) {
            JsonObject json = new JsonObject();
            for (Change change : changes) {
                if (change instanceof ValueChange) {
                    ValueChange vChange = (ValueChange) change;
                    // Only the first change listed for a property is kept; later ones with the
                    // same name are skipped.
                    if (!json.has(vChange.getPropertyName())) {
                        if (vChange.getRight() instanceof Boolean) {
                            json.addProperty(vChange.getPropertyName(), (Boolean) vChange.getRight());
                        } else if (vChange.getRight() instanceof Character) {
                            json.addProperty(vChange.getPropertyName(), (Character) vChange.getRight());
                        } else if (vChange.getRight() instanceof Number) {
                            json.addProperty(vChange.getPropertyName(), (Number) vChange.getRight());
                        } else if (vChange.getRight() instanceof String) {
                            json.addProperty(vChange.getPropertyName(), (String) vChange.getRight());
                        } else if (vChange.getRight() instanceof Date) {
                            json.add(vChange.getPropertyName(), new GsonUTCDateAdapter().serialize((Date) vChange.getRight(), null, null));
                        } else if (vChange.getRight() == null) {
                            json.addProperty(vChange.getPropertyName(), "");
                        }
                    }
                } else if (change instanceof ArrayChange) {
                    ArrayChange aChange = (ArrayChange) change;
                    processArrayChanges(aChange);
                } else if (change instanceof ReferenceChange) {
                    ReferenceChange rChange = (ReferenceChange) change;
                    // A present right side that is an InstanceId is sent as the matching
                    // fieldNameObjectMap entry; an absent one means the reference was cleared and
                    // is sent as an empty object.
                    if (rChange.getRightObject().isPresent()) {
                        if (rChange.getRightObject().get() instanceof InstanceId) {
                            if (fieldNameObjectMap.containsKey(rChange.getPropertyName())) {
                                json.add(rChange.getPropertyName(), fieldNameObjectMap.get(rChange.getPropertyName()).toSimpleJson());
                            } else {
                                Timber.e("No lookup in fieldNameObjectMap for field: %s", rChange.getPropertyName());
                            }
                        }
                    } else {
                        json.add(rChange.getPropertyName(), new JsonObject());
                    }
                }
            }
            objectForPOST = json;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each element is cast to InstanceId, so the collection is expected to hold entities; an
     * element replaced in place counts as a removal of the old id plus an addition of the new one.
     */
    private void processArrayChanges(ArrayChange change) {
        if (change.getChanges().size() > 0) {
            for (ContainerElementChange cChange : change.getChanges()) {
                if (cChange instanceof ValueAdded) {
                    InstanceId instance = (InstanceId) ((ValueAdded) cChange).getAddedValue();
                    addItemIdToChangeList(change.getPropertyName(), instance);
                } else if (cChange instanceof ValueRemoved) {
                    InstanceId instance = (InstanceId) ((ValueRemoved) cChange).getRemovedValue();
                    removeItemIdFromChangeList(change.getPropertyName(), instance);
                } else if (cChange instanceof ElementValueChange) {
                    InstanceId left = (InstanceId) ((ElementValueChange) cChange).getLeftValue();
                    removeItemIdFromChangeList(change.getPropertyName(), left);
                    InstanceId right= (InstanceId) ((ElementValueChange) cChange).getRightValue();
                    addItemIdToChangeList(change.getPropertyName(), right);
                }
            }
        }
    }

    protected abstract void updateView();
    public abstract boolean updateModelFromView();
    public abstract void saveModelChanges();

    /**
     * Builds the app prefix string, then addTo, then the capitalized field, so field tags gives
     * the prefix followed by addToTags; needs a bound view for its Context.
     */
    protected String getChangeSetAddNameForField(String field) {
        return String.format("%saddTo%s", view().getContext().getString(R.string.app_prefix), capitalize(field));
    }

    protected String getChangeSetRemoveNameForField(String field) {
        return String.format("%sremoveFrom%s", view().getContext().getString(R.string.app_prefix), capitalize(field));
    }

    /**
     * An add cancels a pending removal of the same id instead of recording both: removing id 5 and
     * then adding id 5 leaves 5 in neither list. List remove works by value here because getCdoId
     * returns an object.
     */
    private void addItemIdToChangeList(String field, InstanceId instance) {
        // Names built here match those from getChangeSetAsCommaSeparatedString because the name
        // builders capitalize again, which leaves an already capitalized word unchanged.
        field = capitalize(field);
        String addFieldName = getChangeSetAddNameForField(field);
        String removeFieldName = getChangeSetRemoveNameForField(field);
        if (!changeSets.containsKey(addFieldName)) {
            changeSets.put(addFieldName, new ArrayList<>());
        }
        if (changeSets.containsKey(removeFieldName) && changeSets.get(removeFieldName).contains(instance.getCdoId())) {
            changeSets.get(removeFieldName).remove(instance.getCdoId());
        } else {
            changeSets.get(addFieldName).add((Long) instance.getCdoId());
        }
    }

    /**
     * Mirror of addItemIdToChangeList: a removal cancels a pending add of the same id, and
     * otherwise the id joins the removeFrom list.
     */
    private void removeItemIdFromChangeList(String field, InstanceId instance) {
        field = capitalize(field);
        String addFieldName = getChangeSetAddNameForField(field);
        String removeFieldName = getChangeSetRemoveNameForField(field);
        if (!changeSets.containsKey(removeFieldName)) {
            changeSets.put(removeFieldName, new ArrayList<>());
        }
        if (changeSets.containsKey(addFieldName) && changeSets.get(addFieldName).contains(instance.getCdoId())) {
            changeSets.get(addFieldName).remove(instance.getCdoId());
        } else {
            changeSets.get(removeFieldName).add((Long) instance.getCdoId());
        }
    }

    /**
     * Expects a non-empty word; charAt(0) throws on an empty string.
     */
    private String capitalize(String word) {
        return String.format("%s%s", Character.toUpperCase(word.charAt(0)), word.substring(1));
    }

    /**
     * Built once per presenter and reused; the exclusion strategies apply both when reading and
     * when writing, and Dates go through the UTC adapter.
     */
    public Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder()
                    .addDeserializationExclusionStrategy(new SuperClassExclusionStrategy())
                    .addSerializationExclusionStrategy(new SuperClassExclusionStrategy())
                    .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                    .create();
        }
        return gson;
    }

    protected boolean setupDone() {
        return (view() != null && model != null);
    }

    protected boolean stringIsNotNullOrEmpty(String string) {
        return (string != null && string.length() > 0);
    }

    /**
     * With no view the request is deferred; the next bindView dismisses the progress dialog and
     * then ends the view.
     */
    protected void endView(){
        if (view() != null){
            view().endView();
        } else {
            shouldEndViewOnResume = true;
        }
    }

    protected void dismissProgressDialog(){
        if (view() != null){
            view().dismissProgressDialog();
        } else {
            shouldDismissProgressOnResume = true;
        }
    }
}
