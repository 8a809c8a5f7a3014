/*
 * Holds one sharing record as three strings, a device id, an ID and an email, all set together by
 * the constructor. devID is also a public field, so it can be read or written without its
 * accessors.
 */
package com.quavobex.ss01;

public class perCompa {

    public String devID;

    public String getDevID() {
        return devID;
    }

    public void setDevID(String devID) {
        this.devID = devID;
    }

    private String ID;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    private String email;

    public  String getEmail() {
        return email;
    }
    public  void setemail(String email) {
        this.email = email;
    }
    public perCompa(String devID, String ID , String email) {
        this.devID = devID;
        this.ID = ID;
        this.email = email;
    }
}
