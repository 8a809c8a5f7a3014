package com.quavobex.ss01;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

/** A user's steps through the account screens, shared by the tests. */
final class Usuario {
    private static int cuenta;

    private Usuario() {}

    /** A new email for each account, since the vendor's stand-in keeps its users for the JVM. */
    static String email() {
        return "u" + System.nanoTime() + "_" + (++cuenta) + "@correo.example";
    }

    static void escribir(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    /** From the launcher to ingreso. */
    static Activity ingreso() {
        Host.launch();
        Activity a = Host.next();
        assertEquals(ingreso.class, a.getClass());
        return a;
    }

    /** ccuenta from ingreso: email, the password twice, Grabar. */
    static void crear(Activity ingreso, String email, String clave, String clave2) {
        Host.click(ingreso, R.id.btnCrear);
        Activity cc = Host.next();
        assertEquals(ccuenta.class, cc.getClass());
        escribir(cc, R.id.txtEmail, email);
        escribir(cc, R.id.txtClave, clave);
        escribir(cc, R.id.txtClave2, clave2);
        Host.click(cc, R.id.btnGrabar);
    }

    /** Email and password in ingreso, btnLogin. */
    static void ingresar(Activity ingreso, String email, String clave, boolean recordar) {
        escribir(ingreso, R.id.txtEmail, email);
        escribir(ingreso, R.id.pswL, clave);
        ((CheckBox) ingreso.findViewById(R.id.chkData)).setChecked(recordar);
        Host.click(ingreso, R.id.btnLogin);
    }

    /** A new account, logged in: the screen the login leads to (nodisp, or mBase with devices). */
    static Activity nuevo(String email, String... registros) {
        Activity ing = ingreso();
        crear(ing, email, "clave1", "clave1");
        Activity alta = Host.next();
        Host.click(alta, R.id.btnContinuar);
        Host.next();
        Activity ing2 = Host.next();
        for (int i = 0; i < registros.length; i++) {
            leeini.saveset("dev" + String.format("%02d", i), registros[i], Host.app());
        }
        ingresar(ing2, email, "clave1", false);
        return Host.next();
    }
}
