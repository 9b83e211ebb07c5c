/*
 * Wraps a user record (first and last name, email, password) held as JSON by KHRootObject. It can
 * be built from a parsed object or from raw JSON text. It can also rebuild a fresh JSON body from
 * those four fields.
 */
package com.peldalio.fuelbookshared.model;

import net.midario.khtoolbox.data.KHRootObject;

import org.json.JSONException;
import org.json.JSONObject;

public class TMUser extends KHRootObject {

    /**
     * App has a field name here but no getter, and getJson leaves it out.
     */
    private enum Key {
        FirstName("firstName"),
        Email("email"),
        LastName("lastName"),
        Password("password"),
        App("app")
        ;

        private String _value;

        Key(String s) {
            _value = s;
        }

        public String getKeyValue() {
            return _value;
        }
    }

    public TMUser(JSONObject json) {
        super(json);
    }

    public TMUser(String rawJson) {
        super(rawJson);
    }

    public String getFirstName() {
        return stringValueForKey(Key.FirstName.getKeyValue());
    }

    public String getLastName() {
        return stringValueForKey(Key.LastName.getKeyValue());
    }

    public String getEmail() {
        return stringValueForKey(Key.Email.getKeyValue());
    }

    public String getPassword() {
        return stringValueForKey(Key.Password.getKeyValue());
    }

    /**
     * Copies the four readable fields into a new JSONObject, built separately from the wrapped
     * record. It returns null if any put raises JSONException.
     */
    public JSONObject getJson() {
        JSONObject root = new JSONObject();

        try {
            root.put(Key.FirstName.getKeyValue(), getFirstName());
            root.put(Key.Email.getKeyValue(), getEmail());
            root.put(Key.LastName.getKeyValue(), getLastName());
            root.put(Key.Password.getKeyValue(), getPassword());

        } catch (JSONException e) {
            root = null;
        }
        return root;
    }

    @Override
    public String getModelName() {
        return TMUser.class.getSimpleName();
    }
}
