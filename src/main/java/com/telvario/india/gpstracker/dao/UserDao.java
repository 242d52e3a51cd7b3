/*
 * Maps User entities to the USER table and back, using column ordinals 0 to 8 for binding, reading
 * and the Properties. UserId, ClientType and LoginState are primitives, so they are always bound
 * and never read as null. When a DAO is built with a session, attachEntity gives each loaded or
 * stored entity that session, which User needs to load its device list lazily.
 */
package com.telvario.india.gpstracker.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "USER".
 */
public class UserDao extends AbstractDao<User, Long> {

    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, int.class, "UserId", false, "USER_ID");
        public final static Property UserName = new Property(2, String.class, "UserName", false, "USER_NAME");
        public final static Property Password = new Property(3, String.class, "Password", false, "PASSWORD");
        public final static Property Token = new Property(4, String.class, "Token", false, "TOKEN");
        public final static Property ClientType = new Property(5, int.class, "ClientType", false, "CLIENT_TYPE");
        public final static Property DisplayName = new Property(6, String.class, "DisplayName", false, "DISPLAY_NAME");
        public final static Property Email = new Property(7, String.class, "Email", false, "EMAIL");
        public final static Property LoginState = new Property(8, boolean.class, "LoginState", false, "LOGIN_STATE");
    }

    /**
     * Stays null when the DAO is built without a session, and entities attached then get a null
     * session.
     */
    private DaoSession daoSession;

    public UserDao(DaoConfig config) {
        super(config);
    }

    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        // Kept here because the entities need it in attachEntity; the base class gets it as well.
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"USER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"USER_ID\" INTEGER NOT NULL ," + // 1: UserId
                "\"USER_NAME\" TEXT," + // 2: UserName
                "\"PASSWORD\" TEXT," + // 3: Password
                "\"TOKEN\" TEXT," + // 4: Token
                "\"CLIENT_TYPE\" INTEGER NOT NULL ," + // 5: ClientType
                "\"DISPLAY_NAME\" TEXT," + // 6: DisplayName
                "\"EMAIL\" TEXT," + // 7: Email
                "\"LOGIN_STATE\" INTEGER NOT NULL );"); // 8: LoginState
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, User entity) {
        // Clearing is needed so that a null string field is written as NULL instead of the value
        // bound for the previous entity on this reused statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Primitive int, so it is bound on every call, matching the NOT NULL column.
        stmt.bindLong(2, entity.getUserId());

        String UserName = entity.getUserName();
        if (UserName != null) {
            stmt.bindString(3, UserName);
        }

        String Password = entity.getPassword();
        if (Password != null) {
            stmt.bindString(4, Password);
        }

        String Token = entity.getToken();
        if (Token != null) {
            stmt.bindString(5, Token);
        }
        stmt.bindLong(6, entity.getClientType());

        String DisplayName = entity.getDisplayName();
        if (DisplayName != null) {
            stmt.bindString(7, DisplayName);
        }

        String Email = entity.getEmail();
        if (Email != null) {
            stmt.bindString(8, Email);
        }
        // Stored as INTEGER 1 or 0, because SQLite has no boolean type.
        stmt.bindLong(9, entity.getLoginState() ? 1L : 0L);
    }

    @Override
    protected void attachEntity(User entity) {
        super.attachEntity(entity);
        // Without this session, getGPSDeviceList on the entity throws because the entity is
        // detached.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public User readEntity(Cursor cursor, int offset) {
        // Primitive columns are read without isNull checks; getInt and getShort would turn a NULL
        // into 0, which means false for LoginState.
        User entity = new User( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getInt(offset + 1), // UserId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // UserName
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // Password
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // Token
                cursor.getInt(offset + 5), // ClientType
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // DisplayName
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // Email
                cursor.getShort(offset + 8) != 0 // LoginState
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.getInt(offset + 1));
        entity.setUserName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPassword(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setToken(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setClientType(cursor.getInt(offset + 5));
        entity.setDisplayName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setEmail(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setLoginState(cursor.getShort(offset + 8) != 0);
    }

    @Override
    protected Long updateKeyAfterInsert(User entity, long rowId) {
        // Sets the id on the entity after insert, so saving it again later updates this row
        // instead of inserting a new one.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(User entity) {
        // A null entity gives a null key instead of throwing.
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

}
