/*
 * Checks two storage rules without any screen. First, devices are linked to the user who owns
 * them, and users can be looked up by name. Second, the JSON helpers return null when the text is
 * the other JSON type or not JSON at all. insertUser stores a user, then stores each serial number
 * as a device that carries the new user's id.
 */
package com.telvario.india.gpstracker;

import com.telvario.india.gpstracker.dao.DaoSession;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.dao.UserDao;
import com.telvario.india.gpstracker.utils.JSONUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {

    private static long insertUser(DaoSession session, String name, String... serialNumbers) {
        User user = new User();
        user.setUserName(name);
        // insert returns the new row id, which each device stores as its owner.
        long id = session.getUserDao().insert(user);
        for (String serialNumber : serialNumbers) {
            // A null id lets the DAO assign one; the serial number fills two fields.
            session.getGPSDeviceDao().insert(new GPSDevice(null, serialNumber, serialNumber, false, "91", "", id));
        }
        return id;
    }

    @Test
    public void devicesBelongToTheirUserAndUsersAreFoundByName() {
        DaoSession session = AppApplication.getNewSession();
        insertUser(session, "first", "A1", "A2");
        long second = insertUser(session, "second", "B1");

        // A new session runs the query, so the result comes from the database.
        List<User> found = AppApplication.getNewSession().getUserDao().queryBuilder()
                .where(UserDao.Properties.UserName.eq("second")).list();
        assertEquals(1, found.size());
        assertEquals(second, (long) found.get(0).getId());
        // The device list is found through the user id stored on each device.
        List<GPSDevice> devices = found.get(0).getGPSDeviceList();
        assertEquals(1, devices.size());
        assertEquals("B1", devices.get(0).getSerialNumber());
        // Relies on the first user's id being one below the second's, as the two are inserted one
        // after the other.
        assertEquals(2, session.getUserDao().load(second - 1).getGPSDeviceList().size());
    }

    /**
     * Callers tell an error object from a data array by which parse succeeds.
     */
    @Test
    public void textOfTheOtherJsonTypeParsesToNull() {
        // Object text fails as an array, and array text fails as an object, as does text that is
        // not JSON; each case gives null rather than throwing.
        assertNull(JSONUtil.string2JSONArray("{\"ErrorCode\":\"LogOut\"}"));
        assertNull(JSONUtil.string2JSONObject("[{\"SerialNumber\":\"1\"}]"));
        assertNull(JSONUtil.string2JSONObject("<html>"));
        assertEquals("LogOut", JSONUtil.string2JSONObject("{\"ErrorCode\":\"LogOut\"}").optString("ErrorCode"));
        assertEquals(1, JSONUtil.string2JSONArray("[{}]").length());
    }
}
