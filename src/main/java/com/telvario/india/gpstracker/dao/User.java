package com.telvario.india.gpstracker.dao;

import java.util.List;

import de.greenrobot.dao.DaoException;

/**
 * Entity persisted through UserDao; its devices are the GPSDevice rows whose UserId is this row id.
 */
public class User {

    private Long id;
    private int UserId;
    private String UserName;
    private String Password;
    private String Token;
    private int ClientType;
    private String DisplayName;
    private String Email;
    private boolean LoginState;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private List<GPSDevice> gPSDeviceList;

    public User() {
    }

    public User(Long id) {
        this.id = id;
    }

    /**
     * Full constructor; parameter order must match what UserDao passes when reading a row.
     */
    public User(Long id, int UserId, String UserName, String Password, String Token, int ClientType, String DisplayName, String Email, boolean LoginState) {
        this.id = id;
        this.UserId = UserId;
        this.UserName = UserName;
        this.Password = Password;
        this.Token = Token;
        this.ClientType = ClientType;
        this.DisplayName = DisplayName;
        this.Email = Email;
        this.LoginState = LoginState;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int UserId) {
        this.UserId = UserId;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String UserName) {
        this.UserName = UserName;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String Password) {
        this.Password = Password;
    }

    public String getToken() {
        return Token;
    }

    public void setToken(String Token) {
        this.Token = Token;
    }

    public int getClientType() {
        return ClientType;
    }

    public void setClientType(int ClientType) {
        this.ClientType = ClientType;
    }

    public String getDisplayName() {
        return DisplayName;
    }

    public void setDisplayName(String DisplayName) {
        this.DisplayName = DisplayName;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String Email) {
        this.Email = Email;
    }

    public boolean getLoginState() {
        return LoginState;
    }

    public void setLoginState(boolean LoginState) {
        this.LoginState = LoginState;
    }

    /**
     * To-many relationship, resolved on first access (and after reset). Changes to to-many
     * relations are not persisted, make changes to the target entity.
     */
    public List<GPSDevice> getGPSDeviceList() {
        if (gPSDeviceList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GPSDeviceDao targetDao = daoSession.getGPSDeviceDao();
            List<GPSDevice> gPSDeviceListNew = targetDao._queryUser_GPSDeviceList(id);
            synchronized (this) {
                if (gPSDeviceList == null) {
                    gPSDeviceList = gPSDeviceListNew;
                }
            }
        }
        return gPSDeviceList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetGPSDeviceList() {
        gPSDeviceList = null;
    }

}
