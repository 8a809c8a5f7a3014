/*
 * Holds one selectable device entry (display name, command topic and picture number parsed from
 * its device line), with public fields also reachable through getters and setters.
 */
package com.quavobex.ss01;

public class botonObj {
    public String name;
    public String iD;
    public Integer img;

    public String getname() { return name; }
    public void setname(String name) { this.name = name; }

    public String getid() { return iD; }
    public void setid(String iD) { this.iD = iD; }

    public Integer getimg() { return img; }
    public void setimg(Integer img) { this.img = img; }

    public botonObj(String name, String iD, Integer img) {
        this.name = name;
        this.iD = iD;
        this.img = img;
    }
}
