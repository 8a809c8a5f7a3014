/*
 * Holds one record's values as public fields, each paired with a get/set accessor of the same
 * lower-case name, plus a constructor that fills every field except timers. The fields are public,
 * so callers can read or change them directly as well as through the accessors, and neither route
 * checks or converts anything. timers stays null after construction until settimers is called or
 * the field is assigned.
 */
package com.quavobex.ss01;

public class PersInfo {

    public String name;
    public String remoto;
    public int permisos;
    public String age;
    public int imageID;

    public int btn;
    public boolean press;
    public boolean fav;
    public String cvId;
    public String bgC;
    public String intDev;
    public int tipo;
    public String timers;

    public String getname() {
        return name;
    }
    public void setname(String name) {
        this.name = name;
    }

    public String getage() {
        return age;
    }
    public void setage(String age) {
        this.age=age;
    }

    public int getimageID() {
        return imageID;
    }
    public void setimageID(int imageID) {
        this.imageID=imageID;
    }

    public int getbtn() {
        return btn;
    }
    public void setbtn(int btn) {
        this.btn=btn;
    }

    public boolean getpress() {
        return press;
    }
    public void setpress(boolean press) {
        this.press=press;
    }

    public boolean getfav() {
        return fav;
    }
    public void setfav(boolean fav) {
        this.fav=fav;
    }

    public String getcvId() {
        return cvId;
    }
    public void setcvId(String cvId) {
        this.cvId=cvId;
    }

    public String getbgC() {
        return bgC;
    }
    public void setbgC(String bgC) {
        this.bgC=bgC;
    }

    public String getintDev() {
        return intDev;
    }
    public void setintDev(String intDev) {
        this.intDev=intDev;
    }

    public int gettipo() {
        return tipo;
    }
    public void settipo(int tipo) {
        this.tipo=tipo;
    }

    public String getremoto() {
        return remoto;
    }
    public void setremoto(String remoto) {
        this.remoto=remoto;
    }

    public int getpermisos() {
        return permisos;
    }
    public void setpermisos(int permisos) {
        this.permisos=permisos;
    }

    public String gettimers() {
        return timers;
    }
    public void settimers(String timers) {
        this.timers=timers;
    }

    /**
     * Copies each argument into the field of the same name, except atipo, which goes to tipo.
     * timers is not a parameter and keeps its default of null. Strings are stored as given, so
     * null arguments stay null.
     */
    public PersInfo(String name, String remoto, int permisos, String age, int imageID, int btn, boolean press,boolean fav, String cvId,String bgC, String intDev,int atipo) {
        this.name=name;
        this.remoto=remoto;
        this.permisos=permisos;
        this.age=age;
        this.imageID=imageID;
        this.btn=btn;
        this.press=press;
        this.fav=fav;
        this.cvId=cvId;
        this.bgC=bgC;
        this.intDev=intDev;
        this.tipo=atipo;
    }

}
