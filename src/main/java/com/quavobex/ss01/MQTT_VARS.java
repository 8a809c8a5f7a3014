/*
 * Holds a user name, a key and a user id, each starting empty.
 */
package com.quavobex.ss01;

public class MQTT_VARS {
    public String usuario ="";
    public String clave = "";
    public String idUsuario= "";

}
