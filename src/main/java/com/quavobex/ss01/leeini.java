package com.quavobex.ss01;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class leeini {
	
	
protected static void borrardispo (Context context, String devicename) 
{
	try {							   
		int i = 0;
		int desde = 100;
		
		// busco la posicion del dispositivo (su id va tras el prefijo, no dentro de una escena)
		for(i = 0; i < 100;i++){
			String tmp;
			tmp = leeini.retrieveset("dev"+String.format("%02d", i),context);
			if( tmp == null || tmp.length() == 0)
				break;
			
			int j = tmp.indexOf(devicename + "|@");
			if(j == 2) {
				desde = i;
				break;
			}
		}
		
		
		
		if(desde < 100) {
			// borro la entrada y corro al lugar libre las que empiezan con "X"
			leeini.saveset("dev"+String.format("%02d", desde),"",context);
			int libre = desde;
			
			for(i = desde+1; i < 100;i++){
				String tmp, temp;
				tmp = leeini.retrieveset("dev"+String.format("%02d", i),context);
				if( tmp == null || tmp.length() == 0)
					break;
				temp = tmp.substring(0,1);
				if(temp.equals("X")){
					leeini.saveset("dev"+String.format("%02d", libre),tmp,context);
					leeini.saveset("dev"+String.format("%02d", i),"",context);
					libre = i;
				}
			}
		}
		
		
		for(i = 0; i < 100;i++){
			String tmp;
			tmp = leeini.retrieveset("dev"+String.format("%02d", i),context);
			if( tmp == null || tmp.length() == 0)
				break;
			
			int j = tmp.indexOf(devicename);
			if(j > -1) {
				String temp = tmp.substring(0,2);
				if(temp.equals("X3")) {
					j = tmp.indexOf(devicename);
				}
			}
		}
		
	}
	catch (Exception e) 
	{	
	}
	
}

protected static boolean checkWriteExternalPermission(Context context, String permission){
    return (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
}

protected static void saveset(String seykey, String value,Context context){
	SharedPreferences pref = context.getSharedPreferences("IOT01", Activity.MODE_PRIVATE);
	Editor edita = pref.edit();
	edita.putString(seykey, value);
	edita.commit();

}
	
protected static String retrieveset(String seykey,Context context){
	SharedPreferences pref = context.getSharedPreferences("IOT01", Activity.MODE_PRIVATE);
	String variable = pref.getString(seykey,null);

	return variable;
}

public static int getWholeNumber(double number) {
    String str = Double.toString(number);
    int indexOfPeriod = str.indexOf(".");
    if (indexOfPeriod > 0) str = str.substring(0,str.indexOf("."));
    return Integer.parseInt(str) ;  
}


	public static String procHora(String fecha){
		// la fecha llega como string con formato yyyyMMddHHmmss

		String Hora = fecha;
		String MSG = "";
		
		if(Hora == null || Hora.length() == 0) Hora = "";
		
		if(Hora.length() > 0) {
			// transformo el String en Date nuevamente
			SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss",Locale.getDefault());
			try {
				Date date2 = simpledateformat.parse(Hora);
	
				// obtengo la fecha actual, le resto su valor en milisegundos
				// y lo divido para convertirlo en minutos (divido entre mil
				// y luego entre 60s para obtener minutos)
				long minutos = (new Date().getTime() - date2.getTime()) / 1000 / 60;
	
				// esto seria la parte larga del codigo, un if anidado por cada
				// caso.
				int casos = 0;
	
				
	
				if (minutos >= 86400){
					casos = 7;
				}else{
					if (minutos >= 43200){
						casos = 6;
					}else{
						if (minutos >= 2880){
							casos = 5;
						}else{
							if (minutos >= 1440){
								casos = 4;
							}else{
								if (minutos >= 120){
									casos = 3;
								} else{
									if (minutos >= 60){
										casos = 2;
									}else{
										if (minutos >= 1){
											casos = 1;
										}
									}
								}
							}
						}
					}
				}
	
				switch (casos) {
				case 0:
					MSG = "< 1 Minuto";
					break;
				case 1:
					MSG = "hace " + leeini.getWholeNumber(minutos) + " min.";
					break;
				case 2:
					MSG = "hace mas de 1 hora";
					break;
				case 3:
					MSG = "hace mas de " + leeini.getWholeNumber(minutos / 60) + " horas";
					break;
				case 4:
					MSG = "hace mas de 1 día";
					break;
				case 5:
					MSG = "hace mas de " + leeini.getWholeNumber(minutos / 1440) + " días";
					break;
				case 6:
					MSG = "hace mas de 1 mes";
					break;
				case 7:
					MSG = "hace mas de " + leeini.getWholeNumber(minutos / 43200) + " meses";
					break;
				}
			} catch (ParseException e) {
				// la fecha no fue ingresada correctamente
				MSG = "";
			}
		}

		return MSG;
	}
}
