package models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import customclasses.ClassCustomers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelCustomersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void currentCustomerKeepsItsPhotoBytesAndTakesAWholeUpdate() {
        ModelCustomers model = new ModelCustomers(context);
        model.InitiateCurrentCustomer();
        int id = model.InsertCurrentCustomerByStatement(new ClassCustomers(0, "Sadia Islam", "", "01711000000", "", "", "5", "1990-01-01",
                "", "", "", "", "", "", new byte[]{1, 2, 3}, "23.81", "90.41", 0, "", null));
        assertArrayEquals(new byte[]{1, 2, 3}, model.SelectCurrentCustomer(id).photo);

        model.UpdateCurrentCustomer(new ClassCustomers(id, "Nusrat Jahan", "nusrat.j", "01811000000", "R-2", "nusrat@example.com", "7",
                "1992-02-02", "N-9", "Teacher", "City College", "Music", "Dhaka", "Brand", new byte[]{4, 5}, "22.36", "91.78", 95, "no",
                "1700000000000"));
        assertFalse(model.db.isOpen());
        ClassCustomers updated = model.SelectCurrentCustomer(id);
        assertEquals("Nusrat Jahan", updated.full_name);
        assertEquals("1992-02-02", updated.dob);
        assertEquals("Dhaka", updated.last_place);
        assertArrayEquals(new byte[]{4, 5}, updated.photo);
        assertEquals("91.78", updated.longitude);
        assertEquals(95, updated.session_time);
        assertEquals("1700000000000", updated.timestamp);
    }

    @Test
    public void selectsCloseTheirCursorAndDatabase() {
        ModelCustomers model = new ModelCustomers(context);
        model.SelectObjects();
        assertTrue(model.c.isClosed());
        assertFalse(model.db.isOpen());
        model.SelectCurrentCustomer(1);
        assertTrue(model.c.isClosed());
        assertFalse(model.db.isOpen());
    }
}
