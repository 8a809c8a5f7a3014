/*
 * Builds the rows of a device list from a list of PersInfo items, picking one of five row layouts
 * from each item's tipo: device rows, group header rows, offline device rows, scene rows and plain
 * header rows. getView binds the item's fields to the row and attaches click handlers each time
 * the row is drawn. Those handlers send on/off commands through MQTTService, read and write stored
 * settings through leeini, start other screens and finish the current one, or rebuild the list
 * through mBase.rearmar followed by updateResults. Favourite and delete actions edit slots named
 * dev00 to dev99, whose values begin with an "X" marker plus a flag character.
 */
package com.quavobex.ss01;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class customListAdapter extends BaseAdapter {

	/**
	 * Backing list for every row; getCount, getItemViewType and getView all index it by position,
	 * and updateResults swaps in a new list.
	 */
	List<PersInfo> _perInfoList = null;
    /**
     * The hosting activity, used to inflate rows, to read and save settings through leeini, to
     * build dialogs and toasts, and to start the next screen and then finish itself.
     */
    Activity _Context = null;
    /**
     * Sends the on/off commands and is passed to mBase.rearmar when the list is rebuilt.
     */
    MQTTService _tmpMQTT = null;
    /**
     * Topic segment used for an item whose remoto is empty, for both commands and timer targets.
     */
    String _devID = null;
    String xNombre = "";
    
    public customListAdapter(Activity context, List<PersInfo> PersonalInformationList, MQTTService tmpMQTT, String devID ) {
        _Context = context;
        _perInfoList = PersonalInformationList;
        _tmpMQTT = tmpMQTT;
        _devID = devID;
    }
 
    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the PersInfo, so a caller that needs the
        // item must read _perInfoList itself.
        return position;
    }
 
    @Override
    public long getItemId(int position) {
        return position;
    }
 
    @Override
    public int getCount() {
        return _perInfoList.size();
    }

    // Each tipo has its own row layout, so a row is recycled only for a row of the same tipo
    @Override
    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        // tipo must lie in 0 to 4 to fit the five view types declared above.
        return _perInfoList.get(position).tipo;
    }
    
    // Clears the scene slot and moves the following "X" entries down into the free slot
    private void borrarEsc( String intDev )   { 
    	
    	int k = 0, dev = -1;
    	String info = "";
    	try {
	    	// The slot number is read from characters 3 and 4, so "dev05" gives 5. A shorter or
	    	// non-numeric value throws here, the catch below swallows it, and nothing is changed.
	    	k = Integer.parseInt(intDev.substring(3, 5));
	    	// A two-character value such as "-1" parses, but it leaves dev at -1, so no slot is
	    	// cleared.
	    	if (k > -1)
	    		dev = Integer.parseInt(intDev.substring(3, 5));
	    	if (dev > -1) {
	    		
	    		// The number is zero-padded back into the slot key, so 5 becomes "dev05", and that
	    		// slot is emptied.
	    		leeini.saveset("dev" + String.format("%02d", dev), "", _Context );
	    		int libre = dev;
	    			        			    		
	    		// After the slot is cleared, each later entry that starts with "X" moves down into
	    		// the free slot and its old slot is emptied, so the gap travels upward. For example,
	    		// clearing dev05 moves dev06 to dev05, then dev07 to dev06. The scan stops at the
	    		// first null or empty slot, or after dev99.
	    		for ( int i = dev + 1; i < 100; i++ ) {
	    			
					info = leeini.retrieveset("dev" + String.format("%02d", i), _Context);
					if ( info == null || info.length() == 0 )
						break;
					// A non-empty slot that does not start with "X" stays where it is and libre
					// does not move. The next "X" entry therefore jumps over it into the gap: with
					// dev06 a non-X entry, clearing dev05 moves dev07 into dev05.
					if ( info.substring(0, 1).equals("X") ) {
						
					       leeini.saveset("dev" + String.format("%02d", libre), info, _Context );
					       
					       leeini.saveset("dev" + String.format("%02d", i), "", _Context );
					       libre = i;
					}
	    		}
	    	}
    	} catch ( Exception ex ) {
    		
    	}
    } 
 
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
    	final View result;
    	// Final so that each listener below captures the item bound at this call. Listeners are
    	// set again on every bind, so a recycled row never keeps the previous item's handlers.
    	final PersInfo x = _perInfoList.get(position);
 
        switch ( x.tipo ) {
        
        case 0: {
            // A recycled view is reused only when it is a LinearLayout; otherwise a fresh device
            // row is inflated.
            if (convertView == null || !(convertView instanceof LinearLayout)) {
                LayoutInflater inflater = _Context.getLayoutInflater();
                result = inflater.inflate(R.layout.custlistitem, parent, false);
            } else {
                result = convertView;
            }

            TextView txtName = result.findViewById(R.id.textName);
            TextView txtAge = result.findViewById(R.id.textAge);
            ImageView imgView = result.findViewById(R.id.IMG1);
            ImageButton btnView = result.findViewById(R.id.myButton);
            ImageButton btnErase = result.findViewById(R.id.eraseBtn);
            ImageButton btnConfig = result.findViewById(R.id.configBtn);
            ImageButton btnHist = result.findViewById(R.id.histBtn);
            final ImageButton btnFavo = result.findViewById(R.id.favoBtn);
            
            ImageButton btnTmr = result.findViewById(R.id.tmrBtn);
            
            RelativeLayout myRL = result.findViewById(R.id.RL1);
            // bgC must be a string that Color.parseColor accepts, such as "#RRGGBB", or this line
            // throws.
            myRL.setBackgroundColor(Color.parseColor(x.bgC));
            
            txtName.setText(x.getname(), TextView.BufferType.NORMAL);
            // Device rows show age after leeini.procHora, while header rows further down show age
            // as stored.
            txtAge.setText(leeini.procHora(x.age), TextView.BufferType.NORMAL);
            // Drawable names are built from item fields; for example imageID 3 gives "i3" and btn
            // 1 gives "b1", and each name is looked up by getIdentifier in this package.
            String imageID = "i" + x.imageID;
            String btnID = "b" + x.btn;
            // A null or empty timers value counts as "0". Only exactly "0" shows the "tmr1" icon;
            // any other value, for example "2", shows "tmr1b".
            String tmrID = (x.gettimers() != null && x.gettimers().length() > 0) ? x.gettimers() : "0" ;  
            String s = null;
            s = ( tmrID.equals("0") ) ? "tmr1" : "tmr1b"; 
            btnTmr.setImageResource(result.getResources().getIdentifier(s, "drawable", result.getContext().getPackageName() ));

            imgView.setImageResource(result.getResources().getIdentifier(imageID, "drawable", result.getContext().getPackageName() ));
            btnView.setImageResource(result.getResources().getIdentifier(btnID, "drawable", result.getContext().getPackageName() ));
            if ( x.fav ) 
                btnFavo.setImageResource(result.getResources().getIdentifier("star1", "drawable", result.getContext().getPackageName() ));

            else
            	btnFavo.setImageResource(result.getResources().getIdentifier("star", "drawable", result.getContext().getPackageName() ));
            // The pressed state is recomputed from btn on every bind, with btn 0 meaning not
            // pressed, and the play handler below reads it when clicked.
            if ( x.btn == 0 ) 
                x.setpress(false);
            else
                x.setpress(true);
                
            btnView.setTag(position);
            btnView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                	// A missing chkLocal setting becomes "" so that the equals check below is
                	// simply false.
                	String chkCmdL = leeini.retrieveset( "chkLocal" , _Context);
                	if ( chkCmdL == null ) 
                		chkCmdL = "";
                	
        			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                	if ( x.getpress() ) {
                		// The payload is a single state digit followed by the 14-digit timestamp,
                		// 15 characters in all. Pressed rows send the digit "0".
                		String zzID = "0" + sdf.format(new Date());
                								 
    					// Topics have the form cvONOFF/<target>/<cvId>/cmd, where the target is
    					// remoto when one is set and otherwise _devID. For a pressed row with a
    					// remoto, the command goes out only when chkLocal is "1".
    					if ( x.remoto.length() > 0 ) {               						                							
    						if ( chkCmdL.equals("1"))
    							_tmpMQTT.send("cvONOFF/"+x.remoto+"/"+x.getcvId()+"/cmd", zzID);
    					} else
    						_tmpMQTT.send("cvONOFF/"+_devID+"/"+x.getcvId()+"/cmd", zzID);
                	} else {
                		// Rows that are not pressed send the digit "1" and always send, whether
                		// the target is remote or local.
                		String zzID = "1" + sdf.format(new Date());
                		
                		if ( x.remoto.length() > 0 )
                			_tmpMQTT.send("cvONOFF/"+x.remoto+"/"+x.getcvId()+"/cmd", zzID);
                		else
                			_tmpMQTT.send("cvONOFF/"+_devID+"/"+x.getcvId()+"/cmd", zzID);
                	}
                }
            });

            btnTmr.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                	
                	String tmpRemoto = x.getremoto();
                	// Bit 2 of permisos gates timers; for example permisos 3 has it, while
                	// permisos 1 does not.
                	if ( ( x.getpermisos() & 2 ) == 2 ) {
                		
                		// The target is "<devID>/<cvId>", or "<remoto>/<cvId>" when remoto is
                		// non-empty, and it is handed to the timer screen through the xTmr setting
                		// rather than through intent extras.
                		String dsp = _devID + "/" + x.getcvId();
                		if ( tmpRemoto != null && tmpRemoto.length() > 0 )
                			dsp = tmpRemoto + "/" + x.getcvId();
                		
	                    leeini.saveset("xTmr", dsp , _Context );
	                    
	                    Bundle bConfig = new Bundle();
	                	Intent viewItem = new Intent(_Context.getBaseContext(), baseTimer.class );
	                	// The new screen is started and then this activity finishes, so the
	                	// adapter's activity is gone after the click.
	                	_Context.startActivity(viewItem);
	                	_Context.finish();
                	} else
                		Toast.makeText(_Context, "No tiene permisos para configurar Timers.", Toast.LENGTH_LONG).show();               	
                }
            });
            
            btnErase.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	AlertDialog.Builder anuladialog = new AlertDialog.Builder(_Context);
                	anuladialog.setTitle("Borrar");
                	anuladialog.setMessage("Desea borrar el dispositivo?");
                	anuladialog.setPositiveButton("Si",  new DialogInterface.OnClickListener() {
                		   public void onClick(DialogInterface dialog, int whichButton) {
                                // After confirmation, the device is removed through leeini and its
                                // "H"+cvId setting is emptied, and then the list screen mBase is
                                // started afresh.
                                leeini.borrardispo( _Context, x.getcvId() );
                                String tmpID = "H" + x.getcvId();
                                leeini.saveset( tmpID, "", _Context);
                                dialog.cancel();
        	                    Bundle bConfig = new Bundle();
        	                	Intent viewItem = new Intent(_Context.getBaseContext(), mBase.class );
        	                	_Context.startActivity(viewItem);
        	                	_Context.finish();
                             }
                	});
                	
                	anuladialog.setNegativeButton("No", new  DialogInterface.OnClickListener()
                	{
	                    public void onClick(DialogInterface dialog, int whichButton) 
	                    {
	                    	dialog.cancel();	                      
	                    }
                	});
                	anuladialog.create().show();                	
                }
            });
            
            btnConfig.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
	        		// Bit 1 of permisos gates the device settings screen, which receives the cvId
	        		// under "dispID".
	        		if ( ( x.getpermisos() & 1 ) == 1 ) {
	                    Bundle bConfig = new Bundle();
	                	Intent viewItem = new Intent(_Context.getBaseContext(), config08.class );
	                    bConfig.putString("dispID", x.getcvId());
	                	viewItem.putExtras(bConfig);
	                	_Context.startActivity(viewItem);
	        			_Context.finish();
	        		} else
	            		Toast.makeText(_Context, "No tiene permisos para configurar el dispositivo.", Toast.LENGTH_LONG).show();               	
                }
            });

            btnHist.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// History uses the same bit 1 check as configuration and passes cvId the same
                	// way.
                	if ( ( x.getpermisos() & 1 ) == 1 ) {
	                    Bundle bConfig = new Bundle();
	                    Intent viewItem = new Intent(_Context.getBaseContext(), history.class);
	                    bConfig.putString("dispID", x.getcvId());
	                    viewItem.putExtras(bConfig);
	        	        _Context.startActivity(viewItem);
	        		    _Context.finish();
                	} else
                		Toast.makeText(_Context, "Solo el propietario puede acceder al historial.", Toast.LENGTH_LONG).show();               	
                }
            });

            btnFavo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	
                	AlertDialog.Builder anuladialog = new AlertDialog.Builder(_Context);
                	anuladialog.setTitle("Favorito");
                	anuladialog.setMessage("Desea cambiar el estado de favorito de este dispositivo?");
                	anuladialog.setPositiveButton("Si",  new DialogInterface.OnClickListener() {
                		   public void onClick(DialogInterface dialog, int whichButton) {
                                procesar( x.getcvId(), btnFavo );
                                dialog.cancel();
                                mBase rearma = new mBase();
                                updateResults(_perInfoList);                	                	
                                if (x.getfav())
                                 	rearma.rearmar("+", "TODOS", _perInfoList, _Context, _tmpMQTT); 
                                else
                                	rearma.rearmar("+", "FAVORITOS", _perInfoList, _Context, _tmpMQTT); 
                             }
                	});
                	
                	anuladialog.setNegativeButton("No", new  DialogInterface.OnClickListener()
                	{
	                    public void onClick(DialogInterface dialog, int whichButton) 
	                    {
	                    	dialog.cancel();	                      
	                    }
                	});

                	anuladialog.create().show();                	
                }
            });


            break;
        }
        
        case 1:
            // Group header row. Its age field holds a "+" or "-" marker that is shown as text and
            // toggled on click.
            if (convertView == null || !(convertView instanceof LinearLayout)) {
                LayoutInflater inflater = _Context.getLayoutInflater();
                result = inflater.inflate(R.layout.cussep, parent, false);
            } else {
                result = convertView;
            }
            
            TextView txtName1 = result.findViewById(R.id.textName);
            TextView txtAge1 = result.findViewById(R.id.textAge);

            txtName1.setText(x.getname(), TextView.BufferType.NORMAL);
            txtAge1.setText(x.age, TextView.BufferType.NORMAL);
            
            
            RelativeLayout rlsep = result.findViewById(R.id.cusSep1);
       
            rlsep.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
 
                	// The marker is flipped first and the list is then rebuilt. "+" becomes "-"
                	// and calls rearmar with "+"; "-" becomes "+" and calls rearmar with "-". Any
                	// other marker only shows a toast that the group is empty.
                	if ( x.getage().equals("+")) {
                		x.setage("-");
		                // Llama para rearmar
		                mBase rearma = new mBase();
		                rearma.rearmar("+", x.getcvId(), _perInfoList, _Context, _tmpMQTT);
		                updateResults(_perInfoList);
                	} else if (x.getage().equals("-")) {
                		x.setage("+");
		                // Llama para rearmar
		                mBase rearma = new mBase();
		                rearma.rearmar("-", x.getcvId(), _perInfoList, _Context, _tmpMQTT);
		                updateResults(_perInfoList);                		
                	} else
                		Toast.makeText(_Context, "No hay dispositivos en este grupo", Toast.LENGTH_LONG).show();               		
                }
            });
            
            break;  
            
        case 2: {   
            // Offline device row. Play and settings only show a "must be connected" toast, while
            // delete works as on a connected device row.
            if (convertView == null || !(convertView instanceof LinearLayout)) {
                LayoutInflater inflater = _Context.getLayoutInflater();
                result = inflater.inflate(R.layout.cuslno, parent, false);
            } else {
                result = convertView;
            }
            
            TextView txtName2 = result.findViewById(R.id.textName);
            ImageView imgView2 = result.findViewById(R.id.IMG1);
            ImageButton btnView2 = result.findViewById(R.id.myButton);
            ImageButton btnErase2 = result.findViewById(R.id.eraseBtn);
            ImageButton btnConfig2 = result.findViewById(R.id.configBtn);
            txtName2.setText(x.getname(), TextView.BufferType.NORMAL);
            String imageID2 = "i" + x.imageID;
            imgView2.setImageResource(result.getResources().getIdentifier(imageID2, "drawable", result.getContext().getPackageName() ));
            
            btnView2.setTag(position);
            btnView2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	Toast.makeText(_Context, "Debe estar conectado", Toast.LENGTH_LONG).show();               		                	
                }
            });

            btnErase2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	AlertDialog.Builder anuladialog = new AlertDialog.Builder(_Context);
                	anuladialog.setTitle("Borrar");
                	anuladialog.setMessage("Desea borrar el dispositivo?");
                	anuladialog.setPositiveButton("Si",  new DialogInterface.OnClickListener() {
                		   public void onClick(DialogInterface dialog, int whichButton) {
                                leeini.borrardispo( _Context, x.getcvId() );
                                String tmpID = "H" + x.getcvId();
                                leeini.saveset( tmpID, "", _Context);
                                dialog.cancel();
        	                    Bundle bConfig = new Bundle();
        	                	Intent viewItem = new Intent(_Context.getBaseContext(), mBase.class );
        	                	_Context.startActivity(viewItem);
        	                	_Context.finish();
                             }
                	});
                	
                	anuladialog.setNegativeButton("No", new  DialogInterface.OnClickListener()
                	{
	                    public void onClick(DialogInterface dialog, int whichButton) 
	                    {
	                    	dialog.cancel();	                      
	                    }
                	});

                	anuladialog.create().show();                	
                }
            });

            btnConfig2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	Toast.makeText(_Context, "Debe estar conectado", Toast.LENGTH_LONG).show();               		                	
                }
            });

          break;
        }
        
        case 3: {
            // Scene row. It keeps the device row layout logic but always uses the "scene" drawable
            // and identifies the scene by its intDev slot key.
            if (convertView == null || !(convertView instanceof LinearLayout)) {
                LayoutInflater inflater = _Context.getLayoutInflater();
                result = inflater.inflate(R.layout.escena, parent, false);
            } else {
                result = convertView;
            }

            TextView txtName = result.findViewById(R.id.textName);
            TextView txtAge = result.findViewById(R.id.textAge);
            ImageView imgView = result.findViewById(R.id.IMG1);
            ImageButton btnView = result.findViewById(R.id.myButton);
            ImageButton btnErase = result.findViewById(R.id.eraseBtn);
            ImageButton btnConfig = result.findViewById(R.id.configBtn);
            final ImageButton btnFavo = result.findViewById(R.id.favoBtn);
            
            ImageButton btnTmr = result.findViewById(R.id.tmrBtn);
            
            RelativeLayout myRL = result.findViewById(R.id.RL1);
            myRL.setBackgroundColor(Color.parseColor(x.bgC));
            
            txtName.setText(x.getname(), TextView.BufferType.NORMAL);
            txtAge.setText(leeini.procHora(x.age), TextView.BufferType.NORMAL);
            String imageID = "scene";
            String btnID = "b" + x.btn;

            imgView.setImageResource(result.getResources().getIdentifier(imageID, "drawable", result.getContext().getPackageName() ));
            btnView.setImageResource(result.getResources().getIdentifier(btnID, "drawable", result.getContext().getPackageName() ));
            if ( x.fav )
            	btnFavo.setImageResource(result.getResources().getIdentifier("star1", "drawable", result.getContext().getPackageName() ));
            else
            	btnFavo.setImageResource(result.getResources().getIdentifier("star", "drawable", result.getContext().getPackageName() ));
   
            if ( x.btn == 0 ) 
                x.setpress(false);
            else
                x.setpress(true);
                
            btnView.setTag(position);
            // The play and timer buttons on scene rows get handlers that do nothing, which
            // replaces any handler left over from a recycled row.
            btnView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                }
            });

            btnTmr.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                }
            });
            
            btnErase.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	AlertDialog.Builder anuladialog = new AlertDialog.Builder(_Context);
                	anuladialog.setTitle("Borrar");
                	anuladialog.setMessage("Desea borrar el dispositivo?");
                	anuladialog.setPositiveButton("Si",  new DialogInterface.OnClickListener() {
                		   public void onClick(DialogInterface dialog, int whichButton) {
                                
                			// Scenes are deleted by clearing their slot and compacting the later
                			// "X" slots, not through borrardispo.
                			borrarEsc( x.getintDev());
                                
                                dialog.cancel();
        	                    Bundle bConfig = new Bundle();
        	                	Intent viewItem = new Intent(_Context.getBaseContext(), mBase.class );
        	                	_Context.startActivity(viewItem);
        	                	_Context.finish();
                             }
                	});
                	
                	anuladialog.setNegativeButton("No", new  DialogInterface.OnClickListener()
                	{
	                    public void onClick(DialogInterface dialog, int whichButton) 
	                    {
	                    	dialog.cancel();	                      
	                    }
                	});
                	anuladialog.create().show();                	
                }
            });
            
            btnConfig.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
	        		if ( ( x.getpermisos() & 1 ) == 1 ) {
	                    Bundle bConfig = new Bundle();
	                	Intent viewItem = new Intent(_Context.getBaseContext(), basescena2.class );
	                    // The scene editor receives the slot key intDev under "dispID", not cvId.
	                    bConfig.putString("dispID", x.getintDev());
	                	viewItem.putExtras(bConfig);
	                	_Context.startActivity(viewItem);
	        			_Context.finish();
	        		} else
	            		Toast.makeText(_Context, "No tiene permisos para configurar la escena.", Toast.LENGTH_LONG).show();               	
                }
            });

            btnFavo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	
                	AlertDialog.Builder anuladialog = new AlertDialog.Builder(_Context);
                	anuladialog.setTitle("Favorito");
                	anuladialog.setMessage("Desea cambiar el estado de favorito de esta escena?");
                	anuladialog.setPositiveButton("Si",  new DialogInterface.OnClickListener() {
                		   public void onClick(DialogInterface dialog, int whichButton) {
                                // Flips the X3/X4 prefix stored under the scene's slot key, then
                                // refreshes and rebuilds with "ESCENAS" or "FAVORITOS" depending
                                // on the item's fav flag.
                                favEsce( x.getintDev(), btnFavo );
                                dialog.cancel();
                                mBase rearma = new mBase();
                                updateResults(_perInfoList);                	                	
                                if (x.getfav())
                                 	rearma.rearmar("+", "ESCENAS", _perInfoList, _Context, _tmpMQTT); 
                                else
                                	rearma.rearmar("+", "FAVORITOS", _perInfoList, _Context, _tmpMQTT); 
                             }
                	});
                	
                	anuladialog.setNegativeButton("No", new  DialogInterface.OnClickListener()
                	{
	                    public void onClick(DialogInterface dialog, int whichButton) 
	                    {
	                    	dialog.cancel();	                      
	                    }
                	});

                	anuladialog.create().show();                	
                }
            });
            
        	break;
        }
        
        case 4: {   
        	
            // Plain header row, showing name and age as stored, with no click handling.
            if (convertView == null || !(convertView instanceof LinearLayout)) {
                LayoutInflater inflater = _Context.getLayoutInflater();
                result = inflater.inflate(R.layout.cusg, parent, false);
            } else {
                result = convertView;
            }
            
            TextView txtName3 = result.findViewById(R.id.textName);
            TextView txtAge3 = result.findViewById(R.id.textAge);

            txtName3.setText(x.getname(), TextView.BufferType.NORMAL);
            txtAge3.setText(x.age, TextView.BufferType.NORMAL);
            

          break;
        } 
        
        default:  {
            // A tipo outside 0 to 4 gets no binding and returns the recycled view as it was.
            result = convertView;
          break;
        }
        }
        return result;
        
    }
    
    /**
     * Replaces the backing list and tells the attached list to redraw, which calls getView again
     * for the visible rows.
     */
    public void updateResults(List<PersInfo> perInfoList){
        _perInfoList = perInfoList;
        notifyDataSetChanged();
    }

    // Toggles the scene favourite flag stored as prefix X3/X4
    private void favEsce ( String intDev, ImageButton btnFav) {
    	
    	// intDev is used directly as the settings key, such as "dev05", the same form that
    	// borrarEsc parses.
    	String info = leeini.retrieveset(intDev, _Context);
    	
    	// "X3" is the favourite state, shown with star1. "X3" turns into "X4" with the plain star,
    	// and any other two-character prefix turns into "X3".
    	if ( info.substring(0, 2).equals("X3")) {
    			info = "X4" + info.substring(2);
            	btnFav.setImageResource(_Context.getResources().getIdentifier("star", "drawable", _Context.getPackageName()));
    		} else { 
    			info = "X3" + info.substring(2);
            	btnFav.setImageResource(_Context.getResources().getIdentifier("star1", "drawable", _Context.getPackageName()));
    		}
    	
    	leeini.saveset(intDev, info, _Context);
    }
    
    // Toggles the device favourite flag stored as prefix X0/X1 in the matching slot
	private void procesar ( String chkID, ImageButton btnFav ) {

		String chkDev = null, info = null;
		
		// Slots dev00 to dev99 are scanned in order. Only the first "X" slot whose id, right after
		// the prefix, is chkID is toggled; later matches are left alone.
		for ( int i = 0; i < 100; i++ ) {
			
			chkDev = "dev" + String.format("%02d", i);
			info = leeini.retrieveset(chkDev, _Context);
			
			// A missing or empty slot becomes "111", which cannot start with "X". The substring
			// calls below stay in range and the slot is skipped.
			if ( info == null  || !( info instanceof String ) || info.length() == 0 )
				info = "111";
			// The id must start right after the two-character prefix and be followed by "|@". For
			// example "X012|@..." matches chkID "12", while "X0123|@..." does not, because "12|@"
			// is not found there.
			if ( info.substring(0, 1).equals("X") && ( info.indexOf(chkID + "|@") == 2 )) {
				
				// "X1" is the favourite state: it becomes "X0" with the plain star, and any other
				// "X" prefix becomes "X1" with star1.
				if ( info.substring(0, 2).equals("X1"))
				{
					info = "X0" + info.substring(2);
					btnFav.setImageResource(_Context.getResources().getIdentifier("star", "drawable", _Context.getPackageName()));
				} else {
					info = "X1" + info.substring(2);
					btnFav.setImageResource(_Context.getResources().getIdentifier("star1", "drawable", _Context.getPackageName()));
				}
				// Only the matched slot is saved, and the scan stops there.
				leeini.saveset(chkDev, info, _Context);
				break;
			}
		}
	}	
			
}
