/*
 * Holds static integer values shared app-wide, some preset, others left at Java's default of zero.
 */
package com.quavobex.ss01;

public class GlobalVariables {
    public static int imgOn=1;
    public static int imgOff;
    public static int imgBombita;

    //ids de imagenes
    public static int imgLampara_techo=1;
    public static int imgLampara_pie=2;
    public static int imgVentilador=3;
    public static int imgDes=2;
    public static int imgNo=9;

}
