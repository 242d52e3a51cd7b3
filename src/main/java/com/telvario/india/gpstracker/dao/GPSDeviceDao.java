/*
 * Maps GPSDevice entities to the GPSDEVICE table and back. bindValues writes an entity's fields
 * into statement slots 1 to 7, and the two readEntity methods read cursor columns starting at
 * offset in the same order. Inserts take the row id given by the database through
 * updateKeyAfterInsert. Alongside this, the class keeps a lazily built query that returns the
 * devices whose USER_ID matches a given value; this query serves a user's device list.
 */
package com.telvario.india.gpstracker.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

/**
 * DAO for table "GPSDEVICE"; column order is GPSDevice's full constructor's.
 */
public class GPSDeviceDao extends AbstractDao<GPSDevice, Long> {

    public static final String TABLENAME = "GPSDEVICE";

    /**
     * Properties of entity GPSDevice.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's ordinal; it must match both the CREATE column order
         * and the bind and read positions below, minus one for the 1-based bind slots.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SerialNumber = new Property(1, String.class, "SerialNumber", false, "SERIAL_NUMBER");
        public final static Property DisplayName = new Property(2, String.class, "DisplayName", false, "DISPLAY_NAME");
        public final static Property CustomPortrait = new Property(3, Boolean.class, "CustomPortrait", false, "CUSTOM_PORTRAIT");
        public final static Property CountryCode = new Property(4, String.class, "CountryCode", false, "COUNTRY_CODE");
        public final static Property PhoneNumber = new Property(5, String.class, "PhoneNumber", false, "PHONE_NUMBER");
        public final static Property UserId = new Property(6, long.class, "UserId", false, "USER_ID");
    }

    /**
     * Built once on first use and then reused, guarded by synchronized(this).
     */
    private Query<GPSDevice> user_GPSDeviceListQuery;

    public GPSDeviceDao(DaoConfig config) {
        super(config);
    }

    public GPSDeviceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // USER_ID is NOT NULL and the only primitive column; every other column may be NULL and is
        // read back as a Java null.
        db.execSQL("CREATE TABLE " + constraint + "\"GPSDEVICE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SERIAL_NUMBER\" TEXT," + // 1: SerialNumber
                "\"DISPLAY_NAME\" TEXT," + // 2: DisplayName
                "\"CUSTOM_PORTRAIT\" INTEGER," + // 3: CustomPortrait
                "\"COUNTRY_CODE\" TEXT," + // 4: CountryCode
                "\"PHONE_NUMBER\" TEXT," + // 5: PhoneNumber
                "\"USER_ID\" INTEGER NOT NULL );"); // 6: UserId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GPSDEVICE\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GPSDevice entity) {
        // Clearing is needed because the statement is reused: a null field simply skips its bind,
        // and without the clear it would keep the previous entity's value instead of being written
        // as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves slot 1 unbound, so on insert the AUTOINCREMENT key assigns a new
            // row id.
            stmt.bindLong(1, id);
        }

        String SerialNumber = entity.getSerialNumber();
        if (SerialNumber != null) {
            stmt.bindString(2, SerialNumber);
        }

        String DisplayName = entity.getDisplayName();
        if (DisplayName != null) {
            stmt.bindString(3, DisplayName);
        }

        Boolean CustomPortrait = entity.getCustomPortrait();
        if (CustomPortrait != null) {
            // Booleans are stored as INTEGER: true becomes 1 and false becomes 0, while null is
            // left as NULL.
            stmt.bindLong(4, CustomPortrait ? 1L : 0L);
        }

        String CountryCode = entity.getCountryCode();
        if (CountryCode != null) {
            stmt.bindString(5, CountryCode);
        }

        String PhoneNumber = entity.getPhoneNumber();
        if (PhoneNumber != null) {
            stmt.bindString(6, PhoneNumber);
        }
        // Always bound, because getUserId is a primitive long and the column cannot be NULL.
        stmt.bindLong(7, entity.getUserId());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column offset+0 holds _id; offset lets the read start part way through a row, for
        // example when the row is part of a wider joined result.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GPSDevice readEntity(Cursor cursor, int offset) {
        // Arguments must follow the constructor's parameter order, which is the column order 0 to
        // 6.
        GPSDevice entity = new GPSDevice( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // SerialNumber
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // DisplayName
                cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // CustomPortrait
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // CountryCode
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // PhoneNumber
                cursor.getLong(offset + 6) // UserId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GPSDevice entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSerialNumber(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDisplayName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCustomPortrait(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setCountryCode(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPhoneNumber(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUserId(cursor.getLong(offset + 6));
    }

    @Override
    protected Long updateKeyAfterInsert(GPSDevice entity, long rowId) {
        // Writes the new row id back into the entity, so the inserted object now has its key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GPSDevice entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query to resolve the "gPSDeviceList" to-many relationship of User. */
    public List<GPSDevice> _queryUser_GPSDeviceList(long UserId) {
        synchronized (this) {
            if (user_GPSDeviceListQuery == null) {
                QueryBuilder<GPSDevice> queryBuilder = queryBuilder();
                // The null is a placeholder parameter at index 0, filled on each call below, so a
                // single compiled query serves every user id.
                queryBuilder.where(Properties.UserId.eq(null));
                user_GPSDeviceListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a query instance for the calling thread, so setting a parameter
        // here does not interfere with callers on other threads.
        Query<GPSDevice> query = user_GPSDeviceListQuery.forCurrentThread();
        query.setParameter(0, UserId);
        return query.list();
    }

}
