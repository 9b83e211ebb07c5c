/*
 * Describes a syncable record: the controllers build URLs from its remote name and id string and
 * send its JSON form as the payload.
 */
package net.midario.khtoolbox.webservices.khloud;

import java.util.Date;

import org.json.JSONObject;

public interface KHLoudSyncableEntity {
	String getKHRemoteEntityName();
	String getKHSyncKey();
	String getFullNameWithPackage();
	void setKHSyncKey(long key);
    void updateFromJSON(JSONObject json);
    JSONObject toJSON();
    String toJSONString();
    boolean isPersistent();
    String getIdString();
    void setTimeCreated(Date date);
    void setTimeUpdated(Date date);
}
