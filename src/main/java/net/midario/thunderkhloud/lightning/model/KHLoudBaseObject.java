/*
 * Common base for model objects. It holds an id that JaVers uses as the identity, an entity name,
 * a deleted flag, and creation and change timestamps. It also offers a check for whether a child
 * array has live entries and a minimal JSON form.
 */
package net.midario.thunderkhloud.lightning.model;

import com.google.gson.JsonObject;

import java.util.Date;
import java.util.Map;

import org.javers.core.metamodel.annotation.Id;

public abstract class KHLoudBaseObject {

    /**
     * JaVers identifies and matches instances by this value when comparing objects.
     */
    @Id
    protected long id;

    protected String khEntityName;
    protected boolean isDeleted;
    protected Date timeChanged;
    protected Date timeCreated;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKhEntityName() {
        return khEntityName;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public Date getTimeChanged() {
        return timeChanged;
    }

    public Date getTimeCreated() {
        return timeCreated;
    }

    /**
     * Returns true only when the array is non-null, non-empty and holds at least one element that
     * is not deleted. The loop stops at the first such element. Examples: [deleted, live] gives
     * true, [deleted] gives false, and null or empty gives false. A null element throws
     * NullPointerException.
     */
    protected boolean KHLoudBaseObjectArrayHasNonDeletedObjects(KHLoudBaseObject[] objects) {
        boolean hasObjects = false;
        boolean foundNotDeleted = false;

        if (objects != null && objects.length > 0) {
            hasObjects = true;
            for (int i = 0; i < objects.length && !foundNotDeleted; i++) {
                if (!objects[i].isDeleted()) {
                    foundNotDeleted = true;
                }
            }
        }

        return hasObjects && foundNotDeleted;
    }

    /**
     * Only the id and the entity name are written. A null khEntityName becomes a JSON null
     * property.
     */
    public JsonObject toSimpleJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("id", id);
        jsonObject.addProperty("khEntityName", khEntityName);
        return jsonObject;
    }

    public abstract String getDisplayName();

    /**
     * Map from field name to that field's array values; null unless overridden.
     */
    public Map<String, Object[]> getFieldNameArrayMap() {
        return null;
    }
}
