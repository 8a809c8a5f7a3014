package com.quavobex.ss01;

public class perCompa {

    public String devname;

    public String getname() {
        return devname;
    }

    public void setname(String name) {
        this.devname = name;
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
    public perCompa(String nombre, String ID , String email) {
        this.devname = nombre;
        this.ID = ID;
        this.email = email;
    }
}
