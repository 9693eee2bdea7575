package midetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import customclasses.ClassCustomers;
import customclasses.ClassDistricts;

import models.ModelDistricts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void getDataReturnsTheStoredDistrictsOrNull() throws Exception {
        new ModelDistricts(context);
        assertNull(new APIDistricts(context).GetData());
        new APIDistricts(context).SetData(new JSONArray("[{\"id\": 7, \"title\": \"Cox's Bazar\", \"created_at\": \"a\", \"updated_at\": \"b\"},"
                + "{\"id\": 3, \"title\": \"Khulna\", \"created_at\": \"c\", \"updated_at\": \"d\"}]"));
        ClassDistricts[] districts = new APIDistricts(context).GetData();
        assertEquals(2, districts.length);
        assertEquals(7, districts[0].id);
        assertEquals("Cox's Bazar", districts[0].title);
        assertEquals("d", districts[1].updated_at);
    }

    @Test
    public void getJSONSendsTheDistrictIdAndPhotoAsADataUri() throws Exception {
        new APIDistricts(context).SetData(new JSONArray("[{\"id\": 12, \"title\": \"Rajshahi\", \"created_at\": \"a\", \"updated_at\": \"b\"}]"));
        ClassCustomers customer = new ClassCustomers(1, "Sadia Islam", "", "01711000000", "", "", "Rajshahi", "", "", "", "", "", "", "",
                new byte[]{(byte) 0xfb, (byte) 0xff}, "23.81", "90.41", 30, "yes", "1");
        JSONObject sent = new APICustomersStore(context).getJSON(customer).getJSONObject(0);
        assertEquals(12, sent.getInt("district_id"));
        assertEquals("data:image/png;base64,+/8=", sent.getString("photo"));
    }
}
