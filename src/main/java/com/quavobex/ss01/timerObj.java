/*
 * Plain data holder for one timer entry: type, command, name, data, date, hour and an enabled
 * flag. All of them are given to the constructor and then read or replaced through lower-case
 * getters and setters. name, fecha, hora, habilitado and comando are public fields as well, while
 * datos and tipo are reachable only through their accessors.
 */
package com.quavobex.ss01;

public class timerObj {

    public String name;
    private String datos;
    public String fecha;
    public String hora;
    public boolean habilitado;
    private String tipo;
        public String getname() {
        return name;
    }

    public void setname(String name) {
        this.name = name;
    }

    public String getfecha() {
        return fecha;
    }

    public void setfecha(String fecha) {
        this.fecha = fecha;
    }

    public String gethora() {
        return hora;
    }

    public void sethora(String hora) {
        this.hora = hora;
    }

    public String getdatos() {
        return datos;
    }

    public void setdatos(String datos) {
        this.datos = datos;
    }

    public boolean gethabilitado() {
        return habilitado;
    }

    public void sethabilitado(boolean esta) {
        this.habilitado = esta;
    }

    public String comando;
    public String getcomando() {
        return comando;
    }

    public void setcomando(String comando) {
        this.comando = comando;
    }

    public String gettipo() {
        return tipo;
    }

    public void settipo(String tipo) {
        this.tipo = tipo;
    }
    /**
     * The parameter order (tipo, comando, name, datos, fecha, hora, habilitado) differs from the
     * field order, so callers must follow the signature.
     */
    public timerObj(String tipo, String comando,String name, String datos, String fecha, String hora, boolean habilitado) {
        this.name = name;
        this.datos = datos;
        this.fecha = fecha;
        this.hora = hora;
        this.habilitado = habilitado;
        this.tipo = tipo;
        this.comando = comando;
    }
}
