/*
 * Holds one database connection together with a DAO for GPSDevice and one for User. Each DAO gets
 * its own copy of the shared config, with an identity scope of the requested type, so entities
 * cached in one session are not seen by another.
 */
package com.telvario.india.gpstracker.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig gPSDeviceDaoConfig;
    private final DaoConfig userDaoConfig;

    private final GPSDeviceDao gPSDeviceDao;
    private final UserDao userDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold entries for both GPSDeviceDao and UserDao; a missing entry makes get
        // return null and clone throw a NullPointerException.
        gPSDeviceDaoConfig = daoConfigMap.get(GPSDeviceDao.class).clone();
        gPSDeviceDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        gPSDeviceDao = new GPSDeviceDao(gPSDeviceDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);

        // Registering maps each entity class to its DAO, so the session's generic entity methods
        // can find the right DAO for an object.
        registerDao(GPSDevice.class, gPSDeviceDao);
        registerDao(User.class, userDao);
    }
    
    /**
     * Empties both identity scopes, so the next query reads rows from the database again instead
     * of reusing cached entity instances.
     */
    public void clear() {
        gPSDeviceDaoConfig.getIdentityScope().clear();
        userDaoConfig.getIdentityScope().clear();
    }

    public GPSDeviceDao getGPSDeviceDao() {
        return gPSDeviceDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

}
