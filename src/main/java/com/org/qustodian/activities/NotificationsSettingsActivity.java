package com.org.qustodian.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewStub;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GcmRegistration;
import com.org.qustodian.activities.R;
import com.org.qustodian.classes.Constants;
import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.beans.ServerStatus;
import com.org.qustodian.model.utils.DiscreteRangeSeekBar;
import com.org.qustodian.model.utils.RangeSeekBar;

import java.util.logging.Level;

/**
 * 
 * Clase para las opciones de configuracion de las notificaciones
 *
 */
public class NotificationsSettingsActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
	private static LogManager logger 				= LogManager.getInstance();
	private ConnectivityManager conManag; 
	private ProgressDialog myProgressDialog;
	private SendUserDataThread sendUserDataThread;
	private ParseErrorThread	parseErrorThread;

	private View viewHintMin; 				// vista para el hint que muestra la hora seleccionada como minima
	private View viewHintMax; 				// vista para el hint que muestra la hora seleccionada como maxima
	private TextView hintTextMin; 			// vista del texto dentro de viewHintMin
	private TextView hintTextMax; 			// vista del texto dentro de viewHintMax
	String[] sHourArray;					// array que contiene todos los posibles datos de horas
	
	private ToggleButton toggleSound 		= null; 
	private ToggleButton toggleVibrate 		= null; 
	private ToggleButton toggleWeekday 		= null; 
	private ToggleButton toggleWeekend 		= null; 
	private Spinner spinnerFrequency 		= null;
	DiscreteRangeSeekBar<Integer> seekBarWeekday 		= null;
	DiscreteRangeSeekBar<Integer> seekBarWeekend 		= null;
	Button saveButton						= null;

	// las 4 opciones seleccionadas en pantalla
	private boolean bSound 					= false;	// opcion para activar /desactivar el sonido de las notificaciones
	private boolean bVibrate 				= false;	// opcion para activar /desactivar vibrar las notificaciones
	private boolean bWeekday 				= false;	// opcion para que SI/NO reciba notificaciones de lunes a viernes
	private boolean bWeekend 				= false;	// opcion para que SI/NO reciba notificaciones los fines de semana
	String sFrequency 						= "ONE_PER_WEEK_WEEKDAY";  // frecuencia con la que debe notificar
	int weekdayHourStart					= 10;		// hora seleccionada en el string del seekbar
	int weekdayHourEnd						= 20;		// hora seleccionada en el string del seekbar
	int weekendHourStart					= 10;		// hora seleccionada en el string del seekbar
	int weekendHourEnd						= 20;		// hora seleccionada en el string del seekbar

	private boolean bSoundDisabled			= false;	// para saber si la opcion sonido esta activa o no
	private boolean bVibrateDisabled		= false;	// para saber si la opcion vibracion esta activa o no
	private boolean bWeekdaySeekBarDisabled	= false;	// para saber si la opcion lunes a viernes esta activa o no
	private boolean bWeekendToggleDisabled	= false;	// para saber si la opcion fin de semana (toggle) esta activa o no
	private boolean bWeekendSeekBarDisabled	= false;	// para saber si la opcion fin de semana (seekbar) esta activa o no
	private boolean bFrequencyDisabled		= false;	// para saber si la opcion frecuencia esta activa o no
	
	
	/**
	 * Set by the day toggles, the seekbars and the frequency spinner. Cleared in onResume and
	 * after a successful send. Decides whether the back key shows the save prompt.
	 */
	boolean bChangesMade			= false; // para saber si se han hecho cambios en pantalla y el usuario quiere salir de la misma
	private boolean bDiscardChanges	= false; // el usuario ha elegido salir sin guardar
	
	private static final int	FREQUENCY_ALWAYS = 0;		// siempre
	private static final int	FREQUENCY_ONCE_PER_DAY = 1;	// una vez al dia
	private static final int	FREQUENCY_THREE_PER_WEEK = 2;// tres veces a la semana
	private static final int	FREQUENCY_ONCE_PER_WEEK = 3; // una vez a la semana
	
	private static final int SEEKBAR_MIN_VALUE =  0;
	/**
	 * Besides being the default start hour, this is the offset between a stored hour and a seekbar
	 * index: index = hour - 10. The saved hours 10 and 20 put the thumbs at indexes 0 and 10.
	 */
	private static final int SEEKBAR_DEFAULT_MIN_VALUE =  10;
	private static final int SEEKBAR_DEFAULT_MAX_VALUE =  20;
	/**
	 * This is the highest seekbar index, not an hour. With the offset above, the selectable hours
	 * run from 10 to 20.
	 */
	private static final int SEEKBAR_MAX_VALUE =  10;
	/**
	 * Number of discrete positions, indexes 0 to 10 inclusive. DrawHintsOnScreen divides the bar
	 * width by it.
	 */
	private static final int SEEKBAR_FRACTIONS =  SEEKBAR_MAX_VALUE+1;
	

	/** 
	 * clase para conectar e interactuar con el API
	 * Envia los datos del usuario al API de Qustodian
	 */
	private ActionExecute actionEx = new ActionExecute(this);
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.log(Level.INFO,"NotificationsSettingsActivity","onCreate","onCreate");

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // para que no rote la pantalla
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		setContentView(R.layout.notifications_settings);

		
		// leer las preferencias guardadas
		SharedPreferences preferences = getSharedPreferences("Qustodian", Context.MODE_PRIVATE);
		bSound  = preferences.getBoolean("conf_sound", true);
		bVibrate = preferences.getBoolean("conf_vibration", false);
		bWeekday = preferences.getBoolean("conf_toggle_weekday", false);
		bWeekend = preferences.getBoolean("conf_toggle_weekend", false);
		weekdayHourStart = preferences.getInt("conf_notif_weekday_hour_start", SEEKBAR_DEFAULT_MIN_VALUE);
		weekdayHourEnd = preferences.getInt("conf_notif_weekday_hour_end", SEEKBAR_DEFAULT_MAX_VALUE);
		weekendHourStart = preferences.getInt("conf_notif_weekend_hour_start", SEEKBAR_DEFAULT_MIN_VALUE);
		weekendHourEnd = preferences.getInt("conf_notif_weekend_hour_end", SEEKBAR_DEFAULT_MAX_VALUE);
		
		
		// y coger las notificaciones activas o no para saber si hay que mostrar al menos una de ellas activada:
		boolean bNotifications = preferences.getBoolean("conf_toggleNotif", true); // cogemos el ultimo valor guardado
		// With the default values (notifications on, no day stored) this branch runs, so a first
		// visit shows both day ranges switched on.
		if (bNotifications && !bWeekday && !bWeekend){ // notificaciones activas pero ningun dia marcado
			// lunes a viernes
			bWeekday = true; // hay que cambiar la configuración para acomodarla.
			
			// y el fin de semana
			bWeekend = true; // hay que cambiar la configuración para acomodarla.
        }
		
		
		// en funcion de todo lo anterior, se ponen los valores de los toggles a on o off. Y la frecuencia y el rango horario en el que quiere notificaciones
		
		// SeekBar entre las horas de HH:mm y HH:mm de lunes a viernes
		seekBarWeekday = new DiscreteRangeSeekBar<Integer>(SEEKBAR_MIN_VALUE, SEEKBAR_MAX_VALUE, 1, 0, this);
		// Both bars share the same two listeners, which tell them apart by reference.
		seekBarWeekday.setOnRangeSeekBarChangeListener(RangeSeekBarChangeListener);	
		seekBarWeekday.setOnTouchListener(RangeSeekbarTouchListener);	
		
		// añadir la barra seleccionadora de las horas en el layout
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		params.setMargins(15, 0, 15, 0);
		RelativeLayout layoutWeekday =(RelativeLayout) findViewById(R.id.range_monday_friday);
		seekBarWeekday.setLayoutParams(params);
		// alinearlo al centro en vertical
		layoutWeekday.setGravity(Gravity.CENTER_VERTICAL);
		layoutWeekday.addView(seekBarWeekday);
		
        // SeekBar entre las horas de HH:mm y HH:mm de fines de semana
		seekBarWeekend = new DiscreteRangeSeekBar<Integer>(SEEKBAR_MIN_VALUE, SEEKBAR_MAX_VALUE, 1, 0, this);
		seekBarWeekend.setOnRangeSeekBarChangeListener(RangeSeekBarChangeListener);
		seekBarWeekend.setOnTouchListener(RangeSeekbarTouchListener);	
		
		// y añadir la barra seleccionadora de las horas en el layout
		RelativeLayout layoutWeekend =(RelativeLayout) findViewById(R.id.range_weekend);
		// The same LayoutParams object is used for both bars, so changing it affects both.
		seekBarWeekend.setLayoutParams(params);
		layoutWeekend.setGravity(Gravity.CENTER_VERTICAL); 
		layoutWeekend.addView(seekBarWeekend);
		
        // fijar los dos seekbars a la posicion guardada en las preferences.
        seekBarWeekday.setSelectedMinValue(weekdayHourStart-SEEKBAR_DEFAULT_MIN_VALUE);
        // Stored hours are turned back into indexes with the same offset the touch listener uses.
        // A saved hour outside 10 to 20 gives an index outside the bar's range.
        seekBarWeekday.setSelectedMaxValue(weekdayHourEnd-SEEKBAR_DEFAULT_MIN_VALUE);
        seekBarWeekend.setSelectedMinValue(weekendHourStart-SEEKBAR_DEFAULT_MIN_VALUE);
        seekBarWeekend.setSelectedMaxValue(weekendHourEnd-SEEKBAR_DEFAULT_MIN_VALUE);

        
		// activar o desactivar la casilla del sonido (toggle button)
		toggleSound = (ToggleButton) findViewById(R.id.conf_sound);
        if (bSound){
        	toggleSound.setChecked(true);
        } else {
        	toggleSound.setChecked(false);
            
        }
        
		// activar o desactivar la casilla del vibrar (toggle button)
		toggleVibrate = (ToggleButton) findViewById(R.id.conf_vibrate);
        if (bVibrate){
        	toggleVibrate.setChecked(true);
        } else {
        	toggleVibrate.setChecked(false);
            
        }
        
        // ver que toggles deben activarse (si Lunes a Viernes y/o Fin de Semana):
        // activar o desactivar la casilla de lunes a viernes (toggle button) 
        toggleWeekday = (ToggleButton) findViewById(R.id.conf_monday_friday);
        if (bWeekday){
        	toggleWeekday.setChecked(true);
        	enableWeekdaySeekBar();
        } else {
        	toggleWeekday.setChecked(false);
        	disableWeekdaySeekBar();
        }
        
        // activar o desactivar la casilla del fin de semana (toggle button)
        toggleWeekend = (ToggleButton) findViewById(R.id.conf_weekend);
        if (bWeekend){
        	toggleWeekend.setChecked(true);
        	enableWeekendSeekBar();
        } else {
        	toggleWeekend.setChecked(false);
        	disableWeekendSeekBar();
        }
        
        // poner los listeners para detectar cualquier cambio en los botones. 
        toggleSound.setOnCheckedChangeListener(this);
        // These listeners are attached only after the toggles were set from the saved values
        // above. That way the restore does not run onCheckedChanged or set bChangesMade.
        toggleVibrate.setOnCheckedChangeListener(this);
        toggleWeekday.setOnCheckedChangeListener(this);
        toggleWeekend.setOnCheckedChangeListener(this);
        
        
        // frecuencia de notificaciones por parte del servidor (Spinner)
        sFrequency = preferences.getString("conf_notif_frequency", "ALWAYS"); // ALWAYS por defecto.
        spinnerFrequency = (Spinner) findViewById(R.id.notif_settings_frequency_spinner);
        ArrayAdapter<?> adaptFrequency = ArrayAdapter.createFromResource(this, R.array.notifications_frequency, R.layout.spinner_right_layout_small);
        adaptFrequency.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFrequency.setAdapter(adaptFrequency);
        // NOTE: el listener se pone con post para que la seleccion inicial hecha por codigo
        // no se trate como un cambio del usuario
        spinnerFrequency.post(new Runnable() {
			@Override
			public void run() {
		        spinnerFrequency.setOnItemSelectedListener(frequencySelectListener);
			}
        });
        // The position returned by getFrequency must follow the order of
        // R.array.notifications_frequency. The FREQUENCY_ constants and the listener's switch rely
        // on the same order.
        spinnerFrequency.setSelection(getFrequency()); // seleccionar la frecuencia guardada

        
        // boton de guardar
        saveButton = (Button) findViewById(R.id.userdata_save);
        // listener del boton Save
        saveButton.setOnClickListener(saveClickListener);


    	// para mostrar la hora seleccionada
		viewHintMin = ((ViewStub) findViewById(R.id.min_hour_hint)).inflate();
		viewHintMin.setVisibility(View.INVISIBLE);
		hintTextMin = (TextView) viewHintMin.findViewById(R.id.hintlayout_text);
    	// para mostrar la hora seleccionada
		viewHintMax = ((ViewStub) findViewById(R.id.max_hour_hint)).inflate();
		viewHintMax.setVisibility(View.INVISIBLE);
		hintTextMax = (TextView) viewHintMax.findViewById(R.id.hintlayout_text);
        
		sHourArray = getResources().getStringArray(R.array.time); // array de horas que necesitará el seekbar para pintar los hints al hacer click

		
		// comprobar la conectividad para poder pedir datos al API
		conManag = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE); 
		
	}

	
	/** 
	 * Listener del RangeSeekBar para las horas minimas y maximas (hh:mm) - Seleccion del rango horario
	 * Guarda los valores de las horas seleccionadas y muestra hints
	 */
   RangeSeekBar.OnRangeSeekBarChangeListener<Integer> RangeSeekBarChangeListener = 
		new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
        	public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
        		bChangesMade = true;
        		// LAS HORAS EMPIEZAN EN 10:00 y SE INCREMENTA 1 DE 1 EL NUMERO DE LA HORA O MINUTO AUNQUE ESTE SIEMPRE EN 00.
        		logger.log(Level.INFO,"NotificationsSettingsActivity","onCreate","User selected new range values: MIN=" + minValue + ", MAX=" + maxValue);
        		if (bar == seekBarWeekday){ // lunes a viernes
            		DrawHintsOnScreen(bar, minValue, maxValue);
        			// The stored values are hours read back from the hour strings, not the raw
        			// indexes. These hours are what saveSettings writes and what the API call
        			// sends.
        			weekdayHourStart = getHour(minValue);
        			weekdayHourEnd = getHour(maxValue);
        		} else if (bar == seekBarWeekend){ // fin de semana
            		DrawHintsOnScreen(bar, minValue, maxValue);
        			weekendHourStart = getHour(minValue);
        			weekendHourEnd = getHour(maxValue);
        		}
        	}
   };
   
   View.OnTouchListener RangeSeekbarTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
    		if (v == seekBarWeekday){ // lunes a viernes
        		// Redraws the hints from the last stored hours before the bar handles the touch.
        		// The change listener redraws them again once the thumbs actually move.
        		DrawHintsOnScreen((RangeSeekBar) v, weekdayHourStart-SEEKBAR_DEFAULT_MIN_VALUE, weekdayHourEnd-SEEKBAR_DEFAULT_MIN_VALUE);
    		} else if (v == seekBarWeekend){ // fin de semana
        		DrawHintsOnScreen((RangeSeekBar) v, weekendHourStart-SEEKBAR_DEFAULT_MIN_VALUE, weekendHourEnd-SEEKBAR_DEFAULT_MIN_VALUE);
    		}
			// eventos para mostrar/ocultar los hints relativos a las horas minima y maxima seleccionadas en el seekbar
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// mostrar indicador de la hora seleccionada
				Animation animIn = AnimationUtils.loadAnimation(getApplicationContext(),  R.anim.fade_in);
				// The same Animation instance is started on both hints so that they fade in
				// together.
				viewHintMin.startAnimation(animIn);
				viewHintMin.setVisibility(View.VISIBLE);
				viewHintMax.startAnimation(animIn);
				viewHintMax.setVisibility(View.VISIBLE);
				
				break;
				
			case MotionEvent.ACTION_UP: 
				// ocultar indicador de la hora seleccionada
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
				viewHintMin.startAnimation(anim);
				viewHintMin.setVisibility(View.INVISIBLE);
				viewHintMax.startAnimation(anim);
				viewHintMax.setVisibility(View.INVISIBLE);
				break;
			}

			// Returning false leaves the event unconsumed, so the seekbar still receives it and
			// can move its thumbs.
			return false;
		}
	};

	
   
	/** 
	 * Listener para la frequencia de las notificaciones
	 * 		- notificaciones en el rango horario (siempre)
	 * 		- una vez al dia
	 * 		- tres veces por semana
	 * 		- una vez por semana
	 */
	AdapterView.OnItemSelectedListener frequencySelectListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			bChangesMade = true;
			// The positions are spinner indexes. They match the FREQUENCY_ constants only while
			// the resource array keeps that order.
			switch (position){ 
			case FREQUENCY_ALWAYS: // siempre tienen habilitados los dos
				if (bWeekendToggleDisabled){
					enableWeekendToggle();
				}
				if (bWeekendSeekBarDisabled){
					enableWeekendSeekBar();
				}
				sFrequency = "ALWAYS";
				break;
			case FREQUENCY_ONCE_PER_DAY:  // habilitar el fin de semana
				if (bWeekendToggleDisabled){
					enableWeekendToggle();
				}
				if (bWeekendSeekBarDisabled){
					enableWeekendSeekBar();
				}
				sFrequency = "ONE_PER_DAY";
				break;
			case FREQUENCY_THREE_PER_WEEK:  // se deshabilita el fin de semana
				// deshabilitar/desactivar la seleccion del seekbar y el toggle del fin de semana
				if (!bWeekendSeekBarDisabled){
					disableWeekendSeekBar();
				}
				if (!bWeekendToggleDisabled){
					disableWeekendToggle();
				}
				sFrequency = "THREE_PER_WEEK";
				break;
			case FREQUENCY_ONCE_PER_WEEK:  // segun este activo lunes a viernes o no, se elige el rango de LxV o el de fin de semana
				// habilitar la seleccion del seekbar
				if (bWeekendToggleDisabled){
					enableWeekendToggle();
				}
				if (bWeekendSeekBarDisabled){
					enableWeekendSeekBar();
				}
				// The weekly option is stored as one of two strings. The weekend variant is chosen
				// only when Monday to Friday is off at the moment of selection; toggling the
				// weekday option afterwards does not change the stored string.
				if (!bWeekday){
					sFrequency = "ONE_PER_WEEK_WEEKEND";
				} else {
					sFrequency = "ONE_PER_WEEK_WEEKDAY";
				}
				break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};   
	
	
	
	/** 
	 * Listener del SAVE
	 */
	View.OnClickListener saveClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			setUserData();
		}
	};


	   
	/**
	 * Para los cambios en los check events
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// actualizar los valores segun el boton pulsado
		switch (buttonView.getId()) {
		// Sound and vibration changes do not set bChangesMade, so changing only these lets the
		// back key exit without the save prompt. They are still written to preferences in onPause.
		case R.id.conf_sound: // sonido on/off
			bSound = isChecked; // actualizar con el valor que el usuario ha cambiado al pulsar el boton.
			break;
		case R.id.conf_vibrate: // vibracion on/off
			bVibrate = isChecked; // actualizar con el valor que el usuario ha cambiado al pulsar el boton.
			break;
		case R.id.conf_monday_friday: // las notificaciones para los dias de lunes a viernes
			bChangesMade = true;
			bWeekday = isChecked; // actualizar con el valor que el usuario ha cambiado al pulsar el boton.
			
			// comprobar si deshabilitamos tb las otras opciones (sonido...) o no se puede tocar nada
			if (!bWeekday){ // se ha desactivado el lunes a viernes
				// desactivar el seekbar y, si tampoco hay fin de semana, el sonido, el vibrar y la frecuencia
				if (!bWeekdaySeekBarDisabled){ // si no estaba ya deshabilitado...
					disableWeekdaySeekBar();
				}
				// Once neither day group is on, sound, vibration and frequency are greyed out too.
				// Switching either day back on re-enables all of them. The Disabled flags stop
				// each enable or disable call from repeating.
				if (!bWeekend){ // ni Lunes a Viernes ni Fin de Semana estan activos y ya no se puede hacer nada con sonido, vibracion y frecuencia de las notificaciones
					// deshabilitar sonido, vibracion y frecuencia
					if (!bSoundDisabled){
						disableSound();
					}
					if (!bVibrateDisabled){
						disableVibration();
					}
					if (!bFrequencyDisabled){
						disableFrequency();
					}
				}
			} else {
				// habilitar el seekbar, el sonido, la vibracion y la frecuencia de notificaciones
				if (bWeekdaySeekBarDisabled){ 
					enableWeekdaySeekBar();
				}
				if (bSoundDisabled){ 
					enableSound();
				}
				if (bVibrateDisabled){ 
					enableVibration();
				}
				if (bFrequencyDisabled){ 
					enableFrequency();
				}
			}
			break;
		case R.id.conf_weekend:  // las notificaciones para los dias de fin de semana
			bChangesMade = true;
			bWeekend = isChecked;
			if (!bWeekend){ // se ha desactivado el fin de semana
				// desactivar el seekbar del fin de semana
				if (!bWeekendSeekBarDisabled){
					disableWeekendSeekBar();
				}
				if (!bWeekday){
					// deshabilitar tb las otras opciones (sonido...) o no se puede tocar nada
					if (!bSoundDisabled){
						disableSound();
					}
					if (!bVibrateDisabled){
						disableVibration();
					}
					if (!bFrequencyDisabled){
						disableFrequency();
					}
				}
			} else {
				if (bWeekendSeekBarDisabled){ 
					enableWeekendSeekBar();
				}
				if (bSoundDisabled){ 
					enableSound();
				}
				if (bVibrateDisabled){ 
					enableVibration();
				}
				if (bFrequencyDisabled){ 
					enableFrequency();
				}
			}
		default:
			break;
		}
		
	}

	/** 
	 * Muestra el hint de la hora seleccionada junto a cada una de las barras selectoras minimo y maximo
	 */
	private void DrawHintsOnScreen(RangeSeekBar<?> bar, int minValue, int maxValue){
	
		int x[] = new int[2];
		bar.getLocationOnScreen(x);
		float factorDensity = getResources().getDisplayMetrics().density; 		//densidad de pixeles del disp
		// Each of the SEEKBAR_FRACTIONS (11) positions gets an equal share of the bar width,
		// scaled back by the density using integer arithmetic. For a 660 px bar at density 2.0,
		// unitWidth is 660 / (int)(11 * 2.0) = 660 / 22 = 30, and the hint for index 3 then sits 3
		// * 30 * 2 = 180 px right of posX.
		int unitWidth = bar.getWidth() / (int) (SEEKBAR_FRACTIONS * factorDensity);  // anchura en px de cada posicion de la barseleccionadora
		int posX = (int) (x[0] - ((unitWidth-17) * factorDensity));				// posicion fija relativa al seekbar a la izq para mostrar el hint
		// Below density 1 the density scaling is dropped and the width is split straight into 11
		// parts. The marginX lines further down repeat the same test, so they also use unscaled
		// units.
		if (factorDensity < 1){
			unitWidth = bar.getWidth() / 11;
			posX = x[0] - unitWidth + 6;
		}
		int marginX = posX + (int) (minValue * unitWidth * factorDensity);   // margen izquierdo para mostrar el hint con la hora seleccionada en el seekbar relativa a la minima seleccionada
		if (factorDensity < 1){
			marginX = posX + minValue * unitWidth;   // margen izquierdo para mostrar el hint con la hora seleccionada en el seekbar
		}
		// The hint is placed two bar heights above the bar's top edge on screen. With a 40 px bar
		// whose top is at y = 500, the hint gets a top margin of 420.
		int marginY = x[1] - bar.getHeight()*2; 				// dos veces la altura del seekbar por arriba para mostrar el hint
		// crear el layout params para colocar el hint sobre el seekbar
		FrameLayout.LayoutParams lnewp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lnewp.setMargins(marginX, marginY, 0, 0);
		lnewp.gravity = Gravity.TOP;
		viewHintMin.setLayoutParams(lnewp);
		// minValue and maxValue are seekbar indexes, not hours. sHourArray therefore needs an
		// entry for every index from SEEKBAR_MIN_VALUE to SEEKBAR_MAX_VALUE, at least 11 strings,
		// or this throws.
		hintTextMin.setText(sHourArray[minValue]);
		
		// pintar el otro tb
		marginX = posX + (int) (maxValue * unitWidth * factorDensity);   // margen izquierdo para mostrar el hint con la hora seleccionada en el seekbar relativa a la maxima seleccionada
		if (factorDensity < 1){
			marginX = posX + maxValue * unitWidth;   // margen izquierdo para mostrar el hint con la hora seleccionada en el seekbar
		}
		FrameLayout.LayoutParams lnewpt = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lnewpt.setMargins(marginX, marginY, 0, 0);
		lnewpt.gravity = Gravity.TOP;
		viewHintMax.setLayoutParams(lnewpt);
		hintTextMax.setText(sHourArray[maxValue]);
	}
	
	/**
	 * A partir del String HH:mm devuelve un int con la parte de las Horas
	 * @return Devuelve un entero con la parte de las horas en formato de 24 horas 
	 */
	private int getHour(int index){
		// Only the first two characters of the hour string are read as the hour, so every entry of
		// R.array.time must start with a two-digit hour. An entry such as "14:00" gives 14; one
		// that does not start with two digits throws NumberFormatException.
		return Integer.parseInt(sHourArray[index].substring(0, 2));
	}
	
	
	/**
	 * Codifica la frecuencia con la que se mandan notificaciones para que salga marcada con un numero cuando recargamos la pantalla
	 * @return Devuelve un entero correspondiente a la opcion tipo spinner que hay que seleccionar segun la frecuencia de las notificaciones.
	 * 		- notificaciones en el rango horario (siempre)
	 * 		- una vez al dia
	 * 		- tres veces por semana
	 * 		- una vez por semana
	 */
	private int getFrequency(){
		// Both weekly strings map to the same spinner position. Any stored string not listed here
		// falls through to once per day.
		if (sFrequency.equalsIgnoreCase("ONE_PER_WEEK_WEEKDAY") || sFrequency.equalsIgnoreCase("ONE_PER_WEEK_WEEKEND")){
			return FREQUENCY_ONCE_PER_WEEK;
		} else if (sFrequency.equalsIgnoreCase("THREE_PER_WEEK")){
			return FREQUENCY_THREE_PER_WEEK;
		} else if (sFrequency.equalsIgnoreCase("ONE_PER_DAY")){
			return FREQUENCY_ONCE_PER_DAY;
		} else if (sFrequency.equalsIgnoreCase("ALWAYS")){
			return FREQUENCY_ALWAYS;
		}
		
		return FREQUENCY_ONCE_PER_DAY; // por defecto.
	}
	
	
	/** 
	 * Habilitar la vista del sonido y activa el toggle button
	 */
	private void enableSound(){
		// fondo habilitado
		RelativeLayout rLayout=(RelativeLayout)findViewById(R.id.settings_sound);
		rLayout.setBackgroundResource(R.drawable.button_grey);
		// al lado de las frases
		TextView soundTxt=(TextView)findViewById(R.id.text_sound);
		soundTxt.setTextColor(Color.parseColor("#000000")); // negro
		
		// volver a habilitar el campo sound para que pueda cambiarse
		toggleSound.setEnabled(true);
		
		bSoundDisabled = false;
	}
	
	/** 
	 * Habilitar la vista de la vibracion y activa el toggle button
	 */
	private void enableVibration(){
		// fondo habilitado
		RelativeLayout rLayout=(RelativeLayout)findViewById(R.id.settings_vib);
		rLayout.setBackgroundResource(R.drawable.button_grey);
		// al lado de las frases
		TextView soundTxt=(TextView)findViewById(R.id.text_vib);
		soundTxt.setTextColor(Color.parseColor("#000000")); // negro
		// volver a habilitar el campo vibrate para que pueda cambiarse
		toggleVibrate.setEnabled(true);

		bVibrateDisabled = false;
	}
	
	/*
	 * Habilitar la vista del fin de semana en el toggle button
	 */
	private void enableWeekendToggle(){
		// fondo habilitado
		RelativeLayout rLayout=(RelativeLayout)findViewById(R.id.settings_weekend);
		rLayout.setBackgroundResource(R.drawable.button_grey);
		// al lado de las frases
		TextView soundTxt=(TextView)findViewById(R.id.text_weekend);
		soundTxt.setTextColor(Color.parseColor("#000000")); // negro
		// volver a habilitar el campo fin de semana para que pueda cambiarse
		toggleWeekend.setEnabled(true);

		bWeekendToggleDisabled = false;
	}
	
	
	/**
	 * Habilitar la vista de la barra seleccionadora de horas
	 */
	private void enableWeekdaySeekBar(){
		// fondo habilitado
		RelativeLayout rLayout = (RelativeLayout) findViewById(R.id.range_monday_friday);
		rLayout.setBackgroundResource(R.drawable.button_grey);
		// habilitar acceso al seekbar
		seekBarWeekday.setEnabled(true);
		// cambiar el color de los puntos seleccionados
		seekBarWeekday.setActiveColor(RangeSeekBar.ORANGE_COLOR);
		
		bWeekdaySeekBarDisabled = false;
	}
	
	/**
	 * Habilitar la vista de la barra seleccionadora de horas del fin de semana
	 */
	private void enableWeekendSeekBar(){
		// fondo habilitado
		RelativeLayout rLayout= (RelativeLayout) findViewById(R.id.range_weekend);
		rLayout.setBackgroundResource(R.drawable.button_grey);
		// habilitar acceso al seekbar
		seekBarWeekend.setEnabled(true);
		// cambiar el color de los puntos seleccionados
		seekBarWeekend.setActiveColor(RangeSeekBar.ORANGE_COLOR);

		bWeekendSeekBarDisabled = false;
	}
	
	
	/**
	 * Habilitar la vista de la frecuencia seleccionada para que pueda cambiarse
	 */
	private void enableFrequency(){
		// fondo habilitado
		RelativeLayout rLayout=(RelativeLayout)findViewById(R.id.frequency);
		rLayout.setBackgroundResource(R.drawable.button_grey);
		// y texto a negro para que se lea mas basto
		TextView soundTxt=(TextView)findViewById(R.id.text_frequency);
		soundTxt.setTextColor(Color.parseColor("#000000")); // negro
		// volver a habilitar el campo frequency para que pueda cambiarse
		spinnerFrequency.setEnabled(true);
		
		bFrequencyDisabled = false;
	}
	 
	
	/** 
	 * Desactivar y poner la vista del sonido en gris para que no pueda cambiarse
	 */
	private void disableSound(){
		// fondo gris
		RelativeLayout rLayout=(RelativeLayout)findViewById(R.id.settings_sound);
		rLayout.setBackgroundResource(R.drawable.button_grey_disabled);
		// al lado de las frases
		TextView soundTxt=(TextView)findViewById(R.id.text_sound);
		soundTxt.setTextColor(Color.parseColor("#888888")); // gris
		
		// deshabilitar el campo SOUND para que no pueda cambiarse
		toggleSound.setEnabled(false);
		
		bSoundDisabled = true;
	}

	/** 
	 * Desactivar y poner la vista de la vibracion en gris para que no pueda cambiarse
	 */
	private void disableVibration(){
		// fondo gris
		RelativeLayout rLayout=(RelativeLayout)findViewById(R.id.settings_vib);
		rLayout.setBackgroundResource(R.drawable.button_grey_disabled);
		// al lado de las frases
		TextView soundTxt=(TextView)findViewById(R.id.text_vib);
		soundTxt.setTextColor(Color.parseColor("#888888")); // gris
		
		// deshabilitar el campo Vibrate para que no pueda cambiarse
		toggleVibrate.setEnabled(false);

		bVibrateDisabled = true;
	}
	
	
	/**
	 * Deshabilitar la vista de la barra seleccionadora de horas del rango de lunes a viernes
	 */
	private void disableWeekdaySeekBar(){
		// fondo gris
		RelativeLayout rLayout = (RelativeLayout) findViewById(R.id.range_monday_friday);
		rLayout.setBackgroundResource(R.drawable.button_grey_disabled);
		// deshabilitar acceso al seekbar
		seekBarWeekday.setEnabled(false);
		// cambiar el color de los puntos seleccionados
		seekBarWeekday.setActiveColor(RangeSeekBar.GREY_COLOR);
		
		bWeekdaySeekBarDisabled = true;
	}
	
	/*
	 * Deshabilitar la vista del fin de semana en el toggle button
	 */
	private void disableWeekendToggle(){
		// fondo gris
		RelativeLayout rLayout=(RelativeLayout)findViewById(R.id.settings_weekend);
		rLayout.setBackgroundResource(R.drawable.button_grey_disabled);
		// al lado de las frases
		TextView soundTxt=(TextView)findViewById(R.id.text_weekend);
		soundTxt.setTextColor(Color.parseColor("#888888")); // gris
		// deshabilitar el campo fin de semana para que no pueda cambiarse
		toggleWeekend.setEnabled(false);

		bWeekendToggleDisabled = true;
	}
	
	
	/**
	 * Deshabilitar la vista de la barra seleccionadora de horas del rango de fines de semana
	 */
	private void disableWeekendSeekBar(){
		// fondo gris
		RelativeLayout rLayout= (RelativeLayout) findViewById(R.id.range_weekend);
		rLayout.setBackgroundResource(R.drawable.button_grey_disabled);
		// deshabilitar acceso al seekbar
		seekBarWeekend.setEnabled(false);
		// cambiar el color de los puntos seleccionados
		seekBarWeekend.setActiveColor(RangeSeekBar.GREY_COLOR);

		bWeekendSeekBarDisabled = true;
	}

	
	/**
	 * Deshabilitar la vista de la frecuencia seleccionada para que NO pueda cambiarse
	 */
	private void disableFrequency(){
		// cambiar fondo a gris
		RelativeLayout rLayout=(RelativeLayout)findViewById(R.id.frequency);
		rLayout.setBackgroundResource(R.drawable.button_grey_disabled);
		// y texto a gris
		TextView soundTxt=(TextView)findViewById(R.id.text_frequency);
		soundTxt.setTextColor(Color.parseColor("#888888")); // gris
		// deshabilitar el campo frequency para que NO pueda cambiarse
		spinnerFrequency.setEnabled(false);
		
		bFrequencyDisabled = true;
	}
	
	
	/**
	 * Writes every option to the local preferences, and registers or unregisters the push id
	 * according to the day toggles. It runs on every onPause except after the discard choice in
	 * the back dialog, so it also runs after a successful send.
	 */
	private void saveSettings(){
		// guardar todo en la SharedPreferences de forma sincronizada
		SharedPreferences preferences = getSharedPreferences("Qustodian", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		// añadir el valor de toggle notifications: si alguno de los toggles en on, entonces le toca  a las notificaciones
		if (!bWeekday && !bWeekend){
			// no quiere notificaciones para ningun dia de la semana -> deshabilitar el registro para que no le lleguen notificaciones
	  		// y guardar el toggle a FALSE
			GcmRegistration gcmRes = new GcmRegistration(this);
			// With no day selected, the push registration is removed and conf_toggleNotif is
			// stored false. onCreate reads that value to decide whether to switch both days back
			// on.
			gcmRes.UnregisterIdGooglePush();
			editor.putBoolean("conf_toggleNotif", false);
		} else {
			// registrar al usuario para las notificaciones y guardar el toggle a TRUE
			GcmRegistration gcmRes = new GcmRegistration(this);
			gcmRes.RegisterIdGooglePush();
			editor.putBoolean("conf_toggleNotif", true);
		}
		
		// guardar las opciones seleccionadas para las notificaciones
		editor.putBoolean("conf_sound", bSound);
		editor.putBoolean("conf_vibration", bVibrate);
		editor.putBoolean("conf_toggle_weekday", bWeekday);
		editor.putBoolean("conf_toggle_weekend", bWeekend);
		editor.putInt("conf_notif_weekday_hour_start", weekdayHourStart);
		editor.putInt("conf_notif_weekday_hour_end", weekdayHourEnd);
    	editor.putInt("conf_notif_weekend_hour_start", weekendHourStart);
		editor.putInt("conf_notif_weekend_hour_end", weekendHourEnd);
		editor.putString("conf_notif_frequency", sFrequency);
		try{
			// A failed commit is only logged. The in-memory values stay as they are and the screen
			// carries on.
			editor.commit();
		} catch (Exception ex){
			logger.log(Level.SEVERE,"NotificationsSettingsActivity","saveSettings","Exception = " + ex.getMessage());
		}
		
	}  

	
	/** Para cuando pulsamos BACK, saber si el usuario ha hecho cambios y quiere SALIR o no.*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
    	if (keyCode == KeyEvent.KEYCODE_BACK){

    		// Without changes, the back key closes the screen at once.
    		if (!bChangesMade){ // no hay cambios realizados por el usuario en la pantalla
    			this.finish(); // salir fuera de la pantalla
    			return true;
    		}
    		
    		// hay cambios -> preguntar al usuario si quiere guardarlos antes de salir
    		try 
    		{
    			new AlertDialog.Builder(this)
    			.setTitle(getResources().getString(R.string.changes_made_title))
    			.setMessage(getResources().getString(R.string.changes_made_text))
    			.setNeutralButton(getResources().getString(R.string.changes_made_do_not_save),        
    					new DialogInterface.OnClickListener()
    					{
    						public void onClick(DialogInterface dialog, int which) 
    						{
    							dialog.dismiss(); 

    	    	    			bDiscardChanges = true;
    	    	    			finish(); // y salir de la pantalla
    						}               
    					}
    			).setPositiveButton(getResources().getString(R.string.changes_made_save),        
    					new DialogInterface.OnClickListener()
    					{
    						public void onClick(DialogInterface dialog, int which) 
    						{
    		    		    	// Saving goes through the server call. The screen closes from
    		    		    	// there only when the API answers 200 or 201.
    		    		    	setUserData(); // guardar los nuevos datos y cerrar la pantalla con SAVE
    		    		    	
    						}               
    					}
    			).show();  			
    		} 
    		catch (Exception e) 
    		{
    		}
    		
    		return true;
    	}

		return super.onKeyDown(keyCode, event);
	}
	

	
	/** 
	 * onResume
	 */
	@Override
	protected void onResume() 
	{ 
		logger.log(Level.INFO,"NotificationsSettingsActivity","onResume","onResume");
		// para flurry
		FlurryAgent.logEvent("NotificationsSettingsActivityResume");

		// guardar en las shared preferences que no está en background
		SharedPreferences preferences = getSharedPreferences("Qustodian", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Marks the app as in the foreground; onPause writes true to the same key.
		editor.putBoolean("isAppInBackground", false);
		try{ 
			editor.commit();
		} catch (Exception ex){
			logger.log(Level.INFO,"NotificationsSettingsActivity","onResume","Error guardando preferences:" + ex.getMessage());
		}

		
		// The change flag is reset every time the screen comes back. Values changed before a pause
		// were already written to preferences by onPause.
		bChangesMade = false;
		
    	super.onResume();
	}


	/**
	 * OnPause
	 *  
	 */
	@Override
	protected void onPause() {
		logger.log(Level.INFO,"NotificationsSettingsActivity","onPause", "saving settings...");
		// Settings are saved locally on every pause, unless the user chose not to save, and
		// before the background flag is set.
		if (!bDiscardChanges){
			saveSettings();
		}
		
		
		// guardar en las shared preferences que SI está en background
		SharedPreferences preferences = getSharedPreferences("Qustodian", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("isAppInBackground", true);
		try{ 
			editor.commit();
		} catch (Exception ex){
			logger.log(Level.INFO,"NotificationsSettingsActivity","onResume","Error guardando preferences:" + ex.getMessage());
		}
		
   		super.onPause();
	}

	
	/**
	 * OnStart
	 */
	public void onStart() {
		super.onStart();
    	// para flurry
    	FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	/**
	 * OnStop 
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
    	// para flurry
    	FlurryAgent.onEndSession(this);

		// si está el progress visible, cerrarlo
		if (myProgressDialog != null)
		{
			// Dismissing here covers the success path, where finish() is called without closing
			// the dialog first.
			myProgressDialog.dismiss();
			myProgressDialog = null;
		}
		
	}

	/**
	 * Para enviar los datos del usuario al API
	 */
	private void setUserData(){

		// para enviar los datos al API de Qustodian
		sendUserDataThread = new SendUserDataThread(this);
		// mostrar progress dialog
		myProgressDialog = new ProgressDialog(NotificationsSettingsActivity.this);
		myProgressDialog.setTitle("");
		myProgressDialog.setMessage(getResources().getString(R.string.app_loading));
		// The user cannot cancel this dialog. It is dismissed by the send thread on error, by
		// ParseErrorThread, or in onStop when the screen closes after success.
		myProgressDialog.setCancelable(false);
		myProgressDialog.show();
		
		// llamar a mandar datos a la BB.DD (con el api)... thread
		sendUserDataThread.start();
	}


	
	
	/**
	 * Construir el mensaje de error al usuario segun el tipo de error
	 */
	private String getErrorMessage(int apiStatus)
	{
		String error = "";
	
		// The codes match those set by SendUserDataThread: 8 is no connection and 7 is roaming.
		// Any other value gets the default message.
		switch (apiStatus){			
		case Constants.ERROR_NO_INTERNET: // sin conexion a internet
			error = getResources().getString(R.string.error_no_internet);
			break;
		case Constants.ERROR_ROAMING: // roaming
			error = getResources().getString(R.string.error_roaming);
			break;
	
		default:
			error = getResources().getString(R.string.error_default);
			break;
		}
	
		return error;
	}

	/**
	 * Muestra el error grave que no controlable
	 */
	public void showErrorMessageDialog(Context _context, String sErrorStatus)
	{
		try 
		{
		    // Any exception while building or showing the dialog is ignored, so the caller
		    // continues either way.
		    new AlertDialog.Builder(_context)
		    	.setTitle(getResources().getString(R.string.error_title))
		    	.setMessage(sErrorStatus)
		    	.setNeutralButton(getResources().getString(R.string.error_button),        
		    			new DialogInterface.OnClickListener(){
		    				public void onClick(DialogInterface dialog, int which) 
		    				{
		    					dialog.dismiss(); 
		    				}               
		    			}
		    	).show();  			
		} 
		catch (Exception e) 
		{
		}
	}


	
	
	// ------------------------------------------------ THREADs -----------------------------------
	
	/**
	 * Para recibir el error del servidor
	 */
	private class ParseErrorThread extends Thread 
	{
		/**
		 * A single ServerStatus is filled by parseError on this thread and then read on the UI
		 * thread.
		 */
		ServerStatus status = new ServerStatus(); //se crea solo 1 para todo el hilo
		Context _context = null;
		int errorCode;

		ParseErrorThread(Context context, int _httpCode)
		{
			_context = context;
			// The code is only reported to Flurry alongside the error; the message shown comes
			// from the parsed status.
			errorCode = _httpCode; // para enviar el error a Flurry
		}

		public void run()
		{
			logger.log(Level.INFO,"UserDataActivity.ParseErrorThread","run","run");

			// parsear el error para coger el mensaje en concreto y poder mostrarlo
			actionEx.parseError(status);

			logger.log(Level.INFO,"UserDataActivity.ParseErrorThread","run","ErrorId=" + status.getServerStatus());

			runOnUiThread(new Runnable() {
				
				public void run() {
		    		// cerrar el progress dialog
		    		if (myProgressDialog != null) {
		    			myProgressDialog.dismiss();
		    			myProgressDialog = null;
		    		}
		    		
					String sErrorDescription = status.getServerError();
					// A null or empty server message is replaced with the default error text, so
					// the dialog never shows a blank message.
					if (sErrorDescription == null || sErrorDescription.equals("")){
						sErrorDescription = getResources().getString(R.string.error_default);
					}
					// mostrar el error
					showErrorMessageDialog(_context, sErrorDescription);
					
					// registrar en Flurry el error recibido
					FlurryAgent.onError(Integer.toString(errorCode), sErrorDescription, "UserDataActivity::ParseErrorThread");
					
				}
			});
		}
	}
	
	
	
	/**
	 * Para enviar los datos del sharedpreferences con la hora seleccionada (hh:mm) y frecuencia
	 */
	public class SendUserDataThread extends Thread 
	{
	    /**
	     * httpCode stays 500 when setUserData throws, so an exception is handled as a server error
	     * and goes through ParseErrorThread.
	     */
	    int httpCode = 500; 	// valor por defecto si no se llega a recibir respuesta
		Context _context = null;

		SendUserDataThread(Context context)
		{
			_context = context;
		}

		public void run()
		{
			logger.log(Level.INFO,"NotificationsSettingsActivity.SendUserDataThread","run","run");

			// Only a null active network counts as offline; any active network goes on to the API
			// call.
			if (conManag.getActiveNetworkInfo() != null) // hay red
			{	
				try 
				{
					// The hours and frequency are read from the activity's fields on this
					// background thread, at the time of the call.
					httpCode = actionEx.setUserData(Integer.toString(weekdayHourStart), Integer.toString(weekdayHourEnd), Integer.toString(weekendHourStart), Integer.toString(weekendHourEnd), sFrequency); // para enviar los nuevos datos del usuario
				} 
				catch (Exception e1) 
				{
					Log.i("Qustodian", "NotificationsSettingsActivity.SendUserDataThread.run(): SessionExpiredException" );
				}
			}
			else // no hay red... (roaming?)
			{
				//si tiene ROAMING
				if (conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming() && !conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable())
				{
					// 7 and 8 are local codes for getErrorMessage, not HTTP statuses. Roaming is
					// reported only when the mobile
					// network is roaming and not available; every other offline case counts as no
					// connection.
					httpCode = Constants.ERROR_ROAMING; // roaming
				}
				else // si no hay OTRA red de momento (puede estar en modo avion)
				{
					httpCode = Constants.ERROR_NO_INTERNET; // sin conexion a internet
				}
			}
			
			logger.log(Level.INFO,"NotificationsSettingsActivity.SendUserDataThread","run","httpCode=" + httpCode);

			// cerrar el progress dialog y mostrar el error o salir de la pantalla
			runOnUiThread(new Runnable()  {
				public void run() {
					// Any status other than 200 or 201 is an error, including the local codes 7
					// and 8.
					if (httpCode != 200 && httpCode != 201) // ERROR (error grave: mostrar el mensaje de error)
					{
			    		// cerrar el progress dialog
			    		if (myProgressDialog != null) {
			    			myProgressDialog.dismiss();
			    			myProgressDialog = null;
			    		}

			    		// mostrar el tipo de error producido
			    		if( (httpCode == Constants.ERROR_ROAMING  ||
			    				httpCode == Constants.ERROR_NO_INTERNET ))
			    		{
			    			showErrorMessageDialog(_context, getErrorMessage(httpCode) );

			    		}
			    		else // error del servidor: parsearlo para mostrar su mensaje
			    		{
			    			// mostrar mensaje de error
			    			try 
			    			{
			    				// The progress dialog is already dismissed and null at this point,
			    				// so ParseErrorThread only shows the error.
			    				parseErrorThread = new ParseErrorThread(_context, httpCode);
			    				parseErrorThread.start();
			    			} 
			    			catch (Exception e) 
			    			{
			    			}
			    		}
			    	}
					else{ // status 200/201: OK -> salir de la pantalla
						FlurryAgent.logEvent("NotificationSettingsUpdated");
						// Cleared before finish() so that the back prompt no longer applies.
						bChangesMade = false;
						finish(); // salir de la pantalla
					}

				}
			});
			
 		    
		}		
	}
	
	
}
