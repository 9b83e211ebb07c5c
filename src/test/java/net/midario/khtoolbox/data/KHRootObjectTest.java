/*
 * Checks KHRootObject's typed getters through the minimal subclass Model, on JSON whose values are
 * all strings or null. The tests fix how strings become numbers and booleans, which defaults cover
 * missing, null and empty keys, and that unparseable text leaves getData null. The last test
 * round-trips a parsed date through GsonUTCDateAdapter.
 */
package net.midario.khtoolbox.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.midario.thunderkhloud.lightning.model.GsonUTCDateAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class KHRootObjectTest {

    static class Model extends KHRootObject {
        Model(String json) {
            super(json);
        }

        @Override
        public String getModelName() {
            return "Model";
        }
    }

    /**
     * Every value is a string, so each getter has to parse it. The id is larger than
     * Integer.MAX_VALUE, so only longValueForKey can return it whole.
     */
    private final Model model = new Model("{\"yes\":\"YES\",\"zero\":\"0\",\"empty\":\"\",\"nothing\":null,"
            + "\"price\":\"3.459\",\"count\":\"12\",\"id\":\"9000000000\",\"when\":\"2013-04-05T10:20:30Z\"}");

    @Test
    public void gettersReadLooseValuesAndFallBackToTheirDefaults() {
        assertEquals(3.459, model.doubleValueForKey("price"), 1e-9);
        assertEquals(12, model.intValueForKey("count"));
        assertEquals(9000000000L, model.longValueForKey("id"));
        assertEquals(7, model.intValueForKey("missing", 7));
        assertEquals("", model.stringValueForKey("nothing"));
        assertNull(model.jsonArrayForKey("missing"));
        assertNull(new Model("not json").getData());
    }

    @Test
    public void booleansKeepTheCallersDefaultOnlyWhenNoValueIsThere() {
        assertTrue(model.booleanValueForKey("yes"));
        // A value that is present, even zero or an empty string, overrides the true default. Only
        // a missing key or a JSON null falls back to it.
        assertFalse(model.booleanValueForKey("zero", true));
        assertFalse(model.booleanValueForKey("empty", true));
        assertTrue(model.booleanValueForKey("missing", true));
        assertTrue(model.booleanValueForKey("nothing", true));
        assertFalse(model.booleanValueForKey("missing"));
    }

    @Test
    public void utcDatesRoundTripBetweenTheModelsAndGson() {
        Date date = model.dateForKey("when");
        assertEquals(1365157230000L, date.getTime());
        GsonUTCDateAdapter adapter = new GsonUTCDateAdapter();
        assertEquals("2013-04-05T10:20:30Z", adapter.serialize(date, null, null).getAsString());
        // Serializing and then deserializing gives back an equal Date for this whole-second value.
        assertEquals(date, adapter.deserialize(adapter.serialize(date, null, null), null, null));
    }
}
