/*
 * Turns the phone into a Bluetooth game controller: accelerometer tilt and on-screen button
 * presses are packed into a 19-byte frame that a Timer task sends through BluetoothService every
 * 40 ms. onCreate picks a layout by screen height, wires the buttons, shows the warning or the
 * menu, and registers the sensor listener. It then asks for Bluetooth to be enabled and made
 * discoverable. onActivityResult chains those two requests and starts the service only after
 * discoverability is granted. The sensor and touch listeners write shared axis and button fields
 * under the activity's monitor, and the timer task reads them under the same lock.
 */
package GardeTia.SportsPP_Bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class SportsPP_Blue extends Activity
{
	// Intent request codes
	private static final int REQUEST_ENABLE_BLUETOOTH    = 2;
	private static final int REQUEST_DISCOVERABLE_BLUETOOTH  = 3;
	
	/**
	 * Gate for the timer task. It is cleared just before the task asks for discoverability again
	 * and set back to true when the discoverable reply arrives, so only one such request is
	 * outstanding at a time. Being static, it keeps its value across instances of the activity in
	 * the same process.
	 */
	private static boolean bNeedDisCoverable = true;
	
	private BluetoothAdapter _BluetoothAdapter = null;
	private BluetoothService _BluetoothService = null;
	
	private GameCtrlTouchListener _TouchListener = null;
	private GameCtrlClickListener _ClickListener = null;
	
	private final static boolean IsEmulator = false;
	
	/**
	 * Screen states handed to setupDisplayState, which records the current one in _DisplayState.
	 */
	public final static int DISPLAY_STATE_None  = 0;
	public final static int DISPLAY_STATE_Menu  = 1;
	public final static int DISPLAY_STATE_Play  = 2;
	public final static int DISPLAY_STATE_Help1 = 3;
	public final static int DISPLAY_STATE_Help2 = 4;
	public final static int DISPLAY_STATE_WARNING = 5;
	
	private int _DisplayState   = DISPLAY_STATE_None;
	private int _DisplayWidth   = 0;
	private int _DisplayHeight  = 0;
	
	/**
	 * Latest tilt per axis, scaled by the sensor listener from a clamped -4..4 g range; written
	 * under the activity's lock and read by the timer task under the same lock.
	 */
	private char _AxisX = 0;
	private char _AxisY = 0;
	private char _AxisZ = 0;
	
	/**
	 * Hex strings stored as view tags and parsed in base 16 by the touch listener, one bit per
	 * button; for example "00000010" becomes 0x10, bit 4.
	 */
	private final static String BUTTON_A_MASK     = "00000001";         // A 键
	private final static String BUTTON_B_MASK     = "00000002";         // B 键
	private final static String BUTTON_HOME_MASK  = "00000004";         // Home 键
	private final static String BUTTON_UP_MASK    = "00000008";         // 上 键
	private final static String BUTTON_DOWN_MASK  = "00000010";         // 下 键
	private final static String BUTTON_LEFT_MASK  = "00000020";         // 左 键
	private final static String BUTTON_RIGHT_MASK = "00000040";         // 右 键
	private final static String BUTTON_ONE_MASK   = "00000080";         // 1  键
	private final static String BUTTON_TWO_MASK   = "00000100";         // 2  键
	private final static String BUTTON_THREE_MASK = "00000200";         // 3  键
	private final static String BUTTON_FOUR_MASK  = "00000400";         // 4  键
	private final static String BUTTON_PLUS_MASK  = "00000800";         // Plus 键
	private final static String BUTTON_MINUS_MASK = "00001000";         // Minus 键
	
	/**
	 * Standard gravity in m/s², used to turn accelerometer readings into g.
	 */
	private final static float G  = 9.81f;
	   
	/**
	 * Four button bytes copied into the frame at offsets 10 to 13. The touch listener writes only
	 * the first two (the low and second byte of _NewButtonStates), so bytes 2 and 3 keep the 0 set
	 * in initButtons.
	 */
	private byte _OldButtonStates[]     = new byte[4];
	/**
	 * Bitmask of the play buttons currently held, updated on the UI thread by the touch listener.
	 */
	private int  _NewButtonStates       = 0;

    private Vibrator _Vibrator = null;
   
    private ImageButton mImgButtonA1     = null;
   	private ImageButton mImgButtonB1     = null;
	private ImageButton mImgButtonUp1    = null;
    private ImageButton mImgButtonDown1  = null;
    private ImageButton mImgButtonLeft1  = null;
   	private ImageButton mImgButtonRight1 = null;
    private ImageButton mImgButtonPlus1  = null;
   	private ImageButton mImgButtonMinus1 = null;
    private ImageButton mImgButtonHome1  = null;
    
    private CheckBox mCBIgnore = null;
    
    private SensorManager        _SensorManager  = null;
    private Sensor               _Sensor	        = null;
    private GameCtrlSensorListener   _SensorListener = null;
    
    private Timer              _Timer     = null;
    private GameCtrlTimerTask      _TimerTask = null;
    private Timer              mDiscoverTimer = null;
    
	/**
	 * Device details filled in onCreate: manufacturer and model are handed to BluetoothService,
	 * and all three are shown in a toast when help opens.
	 */
	private String manufacturer;
	private String model;
	private String platform;//安卓版本
	
    /**
     * Marker file whose existence means the user chose to skip the warning; the ignore button
     * creates it and onCreate checks it.
     */
    private File config = null;
    
    /**
     * 处理蓝牙服务发来的消息：振动或切换左右指示灯
     */
    private final Handler _Handler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		// Message codes come from BluetoothService: vibrate for 100 ms, light the left or the
    		// right indicator, or turn both off. The views are touched here because the Handler
    		// runs on the thread that created it.
    		switch (msg.what)
    		{
    		case BluetoothService.MESSAGE_VIBRATE:
    			_Vibrator.vibrate(100);
    			break;
    			
    		case BluetoothService.MESSAGE_SETLED1P:
    			findViewById(R.id.ib_light_l).setBackgroundResource(R.drawable.img_ib_light_l_1);
    			findViewById(R.id.ib_light_r).setBackgroundResource(R.drawable.img_ib_light_r_0);
    			break;
    			
    		case BluetoothService.MESSAGE_SETLED2P:
    			findViewById(R.id.ib_light_l).setBackgroundResource(R.drawable.img_ib_light_l_0);
    			findViewById(R.id.ib_light_r).setBackgroundResource(R.drawable.img_ib_light_r_1);
    			break;
    			
    		case BluetoothService.MESSAGE_SETLEDOFF:
    			findViewById(R.id.ib_light_l).setBackgroundResource(R.drawable.img_ib_light_l_0);
    			findViewById(R.id.ib_light_r).setBackgroundResource(R.drawable.img_ib_light_r_0);
    			break;
    		}
    	}
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState){
                    
    	super.onCreate(savedInstanceState);
    	
    	// Window features are requested before setContentView, as the platform requires.
    	requestWindowFeature(Window.FEATURE_NO_TITLE); 
    	requestWindowFeature(-2);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON , WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
   
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
		
        _DisplayWidth   = dm.widthPixels;
        _DisplayHeight  = dm.heightPixels;
        
        // Layout chosen by pixel height with strict comparisons: 540 px is above 530 but not 560,
        // so main_533 is used; exactly 470 px falls through to main_320.
        if (_DisplayHeight > 560)        	
    	    setContentView(R.layout.main_569);
        else if (_DisplayHeight > 530)
    	    setContentView(R.layout.main_533);     		
		else if (_DisplayHeight > 470)         
		    setContentView(R.layout.main_480);        	
		else
		    setContentView(R.layout.main_320);        	
   
        // initButtons and setupDisplayState look views up in the inflated layout, so they must run
        // after setContentView.
        initButtons();
        
        // 未选择忽略警告时显示warning，否则显示menu
        config=new File("/data/data/GardeTia.SportsPP_Bluetooth/isIgnoreWarning.txt");
        if(!config.exists()){
        	setupDisplayState(DISPLAY_STATE_WARNING);
        }else{
        	setupDisplayState(DISPLAY_STATE_Menu);
        }

 	    // Needed by the Handler's vibrate message and by the touch listener on every press.
 	    _Vibrator = (Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE);
	    
	    //下面获取系统信息，不用管
		String release 		 = Build.VERSION.RELEASE;
		
		this.manufacturer 	 = Build.MANUFACTURER;
		this.model 			 = Build.MODEL;
		
		// The SDK level arrives as a string and is parsed to an int to pick a label.
		String sdkstr  = Build.VERSION.SDK;
		int    sdk = Integer.valueOf(sdkstr);
		
		// Only SDK levels 1..8 have a name of their own; any other level shows its release number.
		switch (sdk)
		{
		    case 1:
			    platform = "Android1.1之前的版本";		
		    	break;
		    	
		    case 2:
			    platform = "Android1.1";		
		    	break;
		   
		    case 3:
		    	platform = "Android1.5";	
		    	break;
		    	
		    case 4:
		    	platform = "Android1.6";	
		    	break;	    	
		    	
	        case 5:
	        	platform = "Android2.0";
	            break;
	            
	        case 6:
	        	platform = "Android2.0.1";
	            break;
	            
	        case 7:
	        	platform = "Android2.1";
	            break;	 
	            
	        case 8:
	        	platform = "Android2.2";
	            break;        		         

	        default:
	        	platform = "Android" + release;
	            break;
		}		

		/*** 获取重力传感器信息，不用管 ***/
		_SensorManager        = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Sensor registration, Bluetooth setup and the send timer all depend on a sensor manager
		// being available.
		if (_SensorManager != null)
		{
			_Sensor = _SensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		    _SensorListener = new GameCtrlSensorListener();			   
            // SENSOR_DELAY_GAME delivers readings often enough for the 40 ms frames to carry fresh
            // tilt.
            _SensorManager.registerListener(_SensorListener, _Sensor, SensorManager.SENSOR_DELAY_GAME);    
		      		   
		    _BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		   
		    // Without an adapter the activity finishes and the timer is never scheduled.
		    if (_BluetoothAdapter == null)            // 检 测 蓝 牙 设 备
		    {
		    	Toast.makeText(this, "没有检测到蓝牙设备", Toast.LENGTH_LONG).show();
		        finish();
		    }
		    else
		    {	 
		        // If Bluetooth is already on, the app goes straight to discoverability. Otherwise
		        // the reply to the enable dialog in onActivityResult chains to it.
		        if(_BluetoothAdapter.isEnabled())        // 蓝 牙 开 关
		        {
		        	ensureBluetoothDiscoverable();    // 确 保 蓝 牙 可 见
		        }
		        else
		        {
			        enableBluetooth();                // 蓝 牙 开 启
		        }	
			    
			    // Starts with no delay and a 40 ms period. Until the service exists, the task
			    // skips the state check and the write, so frames are built but not sent.
			    _Timer     = new Timer();
			    _TimerTask = new GameCtrlTimerTask();
			    _Timer.schedule(_TimerTask, 0, 40);
		    }
		}
		else
		{
			// Without a sensor manager the activity finishes.
			Toast.makeText(this, "不支持重力感应，程序无法启动", 300);
			finish();
		}		
    }

    /**
     * Synchronized on the activity, the same monitor the sensor listener, touch listener and timer
     * task lock. It stops the service and unregisters the sensor listener.
     */
    @Override
    public synchronized void onDestroy()
    {
        super.onDestroy();
        
        // Stop the Bluetooth services
        if (_BluetoothService  != null)
        {
        	_BluetoothService.stopService();
        	_BluetoothService  = null;
        }
        
        if (_SensorManager != null)
		{
		    _SensorManager.unregisterListener(_SensorListener);
		    _SensorManager = null;
		}
        
        config=null;
        
    }

    /**
     * 蓝 牙 开 启
     */
    void enableBluetooth()
    {
    	// The system dialog's answer returns to onActivityResult under REQUEST_ENABLE_BLUETOOTH.
    	Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        
    	startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);		 
    }

    /**
     * 确保蓝牙可见
     */
    void ensureBluetoothDiscoverable()
    { 	
    	/**
    	 * 下面弹框，运行时让用户选择是否开启蓝牙可见性
    	 */
    	
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // Asks for 300 seconds of discoverability; the answer returns under
        // REQUEST_DISCOVERABLE_BLUETOOTH.
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
        startActivityForResult(discoverableIntent, REQUEST_DISCOVERABLE_BLUETOOTH);	
    }

    /**
     * 启动蓝牙服务
     */ 
    private void startBluetoothService()
    {
    	// The null check keeps a single service even when the timer task triggers further
    	// discoverable replies.
    	if (_BluetoothService == null)
    	{
    		// The Handler is passed so the service can post vibrate and indicator-light messages
    		// back to this activity.
    		_BluetoothService = new BluetoothService(this, _Handler, manufacturer, model);
    		_BluetoothService.startService();
    	}
    }
    
    /**
     * Cancelling either dialog ends the activity. An accepted enable request moves on to
     * discoverability. For the discoverable request, the platform reports success as the granted
     * duration rather than RESULT_OK, which is why the default branch is the success path.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case REQUEST_ENABLE_BLUETOOTH:                                    // 蓝 牙 开 启 返 回 码 定 义 
            switch (resultCode)
            {
            case Activity.RESULT_CANCELED:
            	{
                    Toast.makeText(this, "蓝牙未启用，程序无法运行", Toast.LENGTH_LONG).show();
                    finish();
            	}
            	break;
            	
            default:
            	{
            		ensureBluetoothDiscoverable();
            	}
            	break;
            }              
            break;
                
        case REQUEST_DISCOVERABLE_BLUETOOTH:                              // 蓝 牙 可 见 返 回 码 定 义 
        	// Reset before the result is checked, so the timer task may ask again whatever the
        	// user answered.
        	bNeedDisCoverable = true;       	
            switch (resultCode)
            {
            case Activity.RESULT_CANCELED:
            	{
            	    Toast.makeText(this, "蓝牙可见性未打开，程序无法运行", Toast.LENGTH_LONG).show();
                    finish();
            	}
            	break;
            	
            default:
            	{
            		startBluetoothService();
            	}
            	break;
            }     
        	break;
        }
    }
 
    /**
     * Sets up both listeners before any button uses them, attaches them, and clears the button
     * state that the frames carry.
     */
    void initButtons()
    {
    	_ClickListener = new GameCtrlClickListener();
    	_TouchListener = new GameCtrlTouchListener();
    	
    	// Menu, help, warning and back buttons get only the click listener; ids missing from the
    	// chosen layout are skipped.
    	setupCommonButtonAttr(R.id.ib_start);
    	setupCommonButtonAttr(R.id.ib_help);
    	setupCommonButtonAttr(R.id.ib_exit);
    	setupCommonButtonAttr(R.id.ib_back);
    	setupCommonButtonAttr(R.id.ib_help_prev);
    	setupCommonButtonAttr(R.id.ib_help_next);
    	setupCommonButtonAttr(R.id.ib_confirm);
    	setupCommonButtonAttr(R.id.ib_ignore);
    	
    
    	// Play buttons get the touch listener, the click listener, and the mask tag the touch
    	// listener parses.
    	setupPlayButtonAttr(R.id.ib_play_a,      BUTTON_A_MASK);    	
    	setupPlayButtonAttr(R.id.ib_play_b,      BUTTON_B_MASK);
    	setupPlayButtonAttr(R.id.ib_play_up,     BUTTON_UP_MASK);
    	setupPlayButtonAttr(R.id.ib_play_down,   BUTTON_DOWN_MASK);
    	setupPlayButtonAttr(R.id.ib_play_left,   BUTTON_LEFT_MASK);
    	setupPlayButtonAttr(R.id.ib_play_right,  BUTTON_RIGHT_MASK);
    	setupPlayButtonAttr(R.id.ib_play_home,   BUTTON_HOME_MASK);
    	setupPlayButtonAttr(R.id.ib_play_minus,  BUTTON_MINUS_MASK);
    	setupPlayButtonAttr(R.id.ib_play_plus,   BUTTON_PLUS_MASK);   	
    	
    	_OldButtonStates[0]  = 0;
    	_OldButtonStates[1]  = 0;
    	_OldButtonStates[2]  = 0;
    	_OldButtonStates[3]  = 0;
    	
    	_NewButtonStates = 0;
    	
    	 // The play buttons are looked up again and kept in fields; the touch listener set here is
    	 // the same one setupPlayButtonAttr already attached.
    	 mImgButtonA1     = (ImageButton) findViewById(R.id.ib_play_a);
    	 mImgButtonA1.setOnTouchListener(_TouchListener);
    	 mImgButtonB1     = (ImageButton) findViewById(R.id.ib_play_b);
    	 mImgButtonB1.setOnTouchListener(_TouchListener);
    	 mImgButtonUp1    = (ImageButton) findViewById(R.id.ib_play_up);
    	 mImgButtonUp1.setOnTouchListener(_TouchListener);
    	 mImgButtonDown1  = (ImageButton) findViewById(R.id.ib_play_down);
    	 mImgButtonDown1.setOnTouchListener(_TouchListener);
    	 mImgButtonLeft1  = (ImageButton) findViewById(R.id.ib_play_left);
    	 mImgButtonLeft1.setOnTouchListener(_TouchListener);
    	 mImgButtonRight1 = (ImageButton) findViewById(R.id.ib_play_right);
    	 mImgButtonRight1.setOnTouchListener(_TouchListener);
    	 mImgButtonPlus1  = (ImageButton) findViewById(R.id.ib_play_plus);
    	 mImgButtonPlus1.setOnTouchListener(_TouchListener);
    	 mImgButtonMinus1 = (ImageButton) findViewById(R.id.ib_play_minus);
    	 mImgButtonMinus1.setOnTouchListener(_TouchListener);
    	 mImgButtonHome1  = (ImageButton) findViewById(R.id.ib_play_home);
    	 mImgButtonHome1.setOnTouchListener(_TouchListener);
    }
    
    /**
     * Attaches the click listener only if the id exists in the current layout.
     */
    void setupCommonButtonAttr(int btn_id)
    {
    	ImageButton ib = (ImageButton)findViewById(btn_id);
    	if (ib != null)
    	{
    		ib.setOnClickListener(_ClickListener);
    	}
    }
    
    /**
     * The tag must be a hex string, because the touch listener casts it to String and parses it in
     * base 16.
     */
    void setupPlayButtonAttr(int btn_id, String mask_tag)
    {
    	ImageButton ib = (ImageButton)findViewById(btn_id);
    	if (ib != null)
    	{
    		ib.setOnTouchListener(_TouchListener);
    		ib.setOnClickListener(_ClickListener);
    		
    		ib.setTag(mask_tag);
    	}
    }
 
	/**
	 * Each group of views is made visible only for its own state and hidden otherwise, so one call
	 * fully defines the screen. The background is set by whichever state matches. For example,
	 * Help2 shows the help prev/next buttons, back and both lights, hides everything else, and
	 * sets img_bg_help2. The lights show in every state except None.
	 */
	public void setupDisplayState(int new_state)
    {
		boolean show_none = (new_state == DISPLAY_STATE_None);
		if (show_none == true)
		    findViewById(R.id.bgVert).setBackgroundResource(R.drawable.img_bg);

		findViewById(R.id.ib_light_l).setVisibility(show_none ? View.GONE : View.VISIBLE);
		findViewById(R.id.ib_light_r).setVisibility(show_none ? View.GONE : View.VISIBLE);
			
		boolean show_warning = (new_state == DISPLAY_STATE_WARNING);
		if (show_warning == true)
		    findViewById(R.id.bgVert).setBackgroundResource(R.drawable.img_bg_warning);

		findViewById(R.id.ib_confirm).setVisibility(show_warning ? View.VISIBLE : View.GONE);
		findViewById(R.id.ib_ignore).setVisibility(show_warning ? View.VISIBLE : View.GONE);
		
		boolean show_menu = (new_state == DISPLAY_STATE_Menu);
		if (show_menu == true)
		    findViewById(R.id.bgVert).setBackgroundResource(R.drawable.img_bg);

		findViewById(R.id.ib_start).setVisibility(show_menu ? View.VISIBLE : View.GONE);
		findViewById(R.id.ib_help).setVisibility( show_menu ? View.VISIBLE : View.GONE);
		findViewById(R.id.ib_exit).setVisibility( show_menu ? View.VISIBLE : View.GONE);
		
		boolean show_help1 = (new_state == DISPLAY_STATE_Help1);
		boolean show_help2 = (new_state == DISPLAY_STATE_Help2);
    	boolean show_help  = (show_help1 == true || show_help2 == true);
    	
    	if (show_help1 == true)
    	    findViewById(R.id.bgVert).setBackgroundResource(R.drawable.img_bg_help1);
    	else if (show_help2 == true)
    		findViewById(R.id.bgVert).setBackgroundResource(R.drawable.img_bg_help2);
    	
        findViewById(R.id.ib_help_prev).setVisibility(show_help ? View.VISIBLE : View.GONE);
        findViewById(R.id.ib_help_next).setVisibility(show_help ? View.VISIBLE : View.GONE);
       
		boolean show_play = (new_state == DISPLAY_STATE_Play);
		if (show_play == true)
		    findViewById(R.id.bgVert).setBackgroundResource(R.drawable.img_bg_play);

    	findViewById(R.id.ib_play_a).setVisibility(show_play      ? View.VISIBLE : View.GONE);
    	findViewById(R.id.ib_play_b).setVisibility(show_play      ? View.VISIBLE : View.GONE);
    	findViewById(R.id.ib_play_up).setVisibility(show_play     ? View.VISIBLE : View.GONE);
    	findViewById(R.id.ib_play_down).setVisibility(show_play   ? View.VISIBLE : View.GONE);
    	findViewById(R.id.ib_play_left).setVisibility(show_play   ? View.VISIBLE : View.GONE);
    	findViewById(R.id.ib_play_right).setVisibility(show_play  ? View.VISIBLE : View.GONE);
    	findViewById(R.id.ib_play_home).setVisibility(show_play   ? View.VISIBLE : View.GONE);
    	findViewById(R.id.ib_play_minus).setVisibility(show_play  ? View.VISIBLE : View.GONE);
    	findViewById(R.id.ib_play_plus).setVisibility(show_play   ? View.VISIBLE : View.GONE);
    
    	// Back appears on the help and play screens; the click listener returns to the menu only
    	// on a double tap.
    	boolean show_back_button = (show_help || show_play);
    	findViewById(R.id.ib_back).setVisibility(show_back_button ? View.VISIBLE : View.GONE);
    	
    	findViewById(R.id.bgVert).invalidate();
    	
    	_DisplayState = new_state;    	
    }
      
    /**
     * Returning true for every key without passing it on means hardware keys, including back, do
     * nothing here.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) 
    {
    	return true;
    }
    
    /*********************************************************************/

    private class GameCtrlSensorListener implements SensorEventListener
    {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) 
		{
		}

		/**
		 * Each axis is divided by G to get g, X and Y are sign-flipped, values are clamped to ±4
		 * g, and the result is mapped linearly onto a char.
		 */
		@Override
		public void onSensorChanged(SensorEvent event) 
		{
			float fX = - event.values[0] / G;
			float fY = - event.values[1] / G;
			float fZ =   event.values[2] / G;
		    
			if (fX > 4.0f)
			{
				fX = 4.0f;
			}
			else if (fX < -4.0f)
			{
				fX = -4.0f;
			}
			
			if (fY > 4.0f)
			{
				fY = 4.0f;
			}
			else if (fY < -4.0f)
			{
				fY = -4.0f;
			}
			
			if (fZ > 4.0f)
			{
				fZ = 4.0f;
			}
			else if (fZ < -4.0f)
			{
				fZ = -4.0f;
			}
			
			// Worked example: 1 g gives (1+4)*256/8 = 160, 0 g gives 128, and -4 g gives 0.
			char byX  = (char)(((fX + 4) * 256) / 8);
			char byY  = (char)(((fY + 4) * 256) / 8);
			char byZ  = (char)(((fZ + 4) * 256) / 8);
			
            // The three axes are stored together under the lock, so the timer task never sends a
            // mix of old and new axes.
            synchronized (SportsPP_Blue.this)
        	{
                _AxisX = byX;
                _AxisY = byY;
                _AxisZ = byZ;
        	}
		}
    }
    
    /**
     * Runs on the Timer's background thread each 40 ms. It may first re-request discoverability,
     * then builds one frame and sends it if the service exists.
     */
    private class GameCtrlTimerTask extends TimerTask
    {
    	@Override
        public void run() 
        {
    		if (_BluetoothService != null)
    		{
    			int nServiceState = _BluetoothService.getServiceState();
    			// Discoverability is requested again only when the service is not connected
    			// and the adapter is no longer connectable and discoverable.
    			if (nServiceState == BluetoothService.STATE_NONE || nServiceState == BluetoothService.STATE_LISTEN)
    			{
    			    int nAdapterState = _BluetoothAdapter.getScanMode();
    			    
    			    if (nAdapterState != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
    			    {
    			    	if (bNeedDisCoverable == true)
    			    	{
    			    		// Cleared before asking, so later ticks do not open more dialogs;
    			    		// onActivityResult sets it back.
    			    		bNeedDisCoverable    = false;    			    		
    			    		ensureBluetoothDiscoverable();
    			    	}
    			    }
    			}
    		}
    		
        	// Frame layout: bytes 0 to 9 are fixed header values, 10 to 13 the button bytes, 14 to
        	// 16 the X, Y and Z axes, and 17 to 18 a CR LF terminator.
        	byte[] OutputBuff = new byte[19];

        	OutputBuff[0]  = 0x2B;
        	OutputBuff[1]  = 0x2B;
        	OutputBuff[2]  = 0x06;
        	OutputBuff[3]  = 0x00;
        	OutputBuff[4]  = 0x0B;
        	OutputBuff[5]  = 0x00;
        	OutputBuff[6]  = 0x01;
        	OutputBuff[7]  = 0x00;
        	OutputBuff[8]  = 0x00;
        	OutputBuff[9]  = 0x00;
        	        	
        	// Buttons and axes are copied under the activity's lock, so one frame holds values
        	// from a single moment.
        	synchronized (SportsPP_Blue.this)
        	{
            	OutputBuff[10] = _OldButtonStates[0];
            	OutputBuff[11] = _OldButtonStates[1];
            	OutputBuff[12] = _OldButtonStates[2];
            	OutputBuff[13] = _OldButtonStates[3];
            	OutputBuff[14] = (byte)_AxisX;  // X
            	OutputBuff[15] = (byte)_AxisY;  // Y
            	OutputBuff[16] = (byte)_AxisZ;  // Z 
            }
        	
           	OutputBuff[17] = 0x0D;
           	OutputBuff[18] = 0x0A;
           	
           	// The write happens only once startBluetoothService has created the service.
           	if (_BluetoothService != null)
           	    _BluetoothService.write(OutputBuff); 	
        }
    }
    
    /**
     * Identifies the tapped button by comparing it with views looked up in the current layout.
     */
    private class GameCtrlClickListener implements View.OnClickListener 
    {		
    	/**
    	 * Time of the last unpaired back tap; 0 means no tap is pending.
    	 */
    	private long _PrevBackClickTime = 0;
    	
		@Override
		public void onClick(View view) 
		{
			if (view.equals(findViewById(R.id.ib_exit))) 
			{
				// Ends the whole process at once rather than finishing the activity.
				System.exit(0);
			}
			else if (view.equals(findViewById(R.id.ib_start)))
			{
				setupDisplayState(DISPLAY_STATE_Play);
			}
			else if (view.equals(findViewById(R.id.ib_help)))
			{
				setupDisplayState(DISPLAY_STATE_Help1);
				
				String strOpt;
				// Shows the screen size and device details gathered in onCreate.
				strOpt = "屏幕分辨率： " + _DisplayWidth + "×" + _DisplayHeight + "\n生产厂商：" + manufacturer;
			    strOpt += " 型号：" + model;
			    strOpt += "\n操作系统版本：" + platform + "     ";        
				
			    Toast.makeText(SportsPP_Blue.this, strOpt, Toast.LENGTH_LONG).show();
			}
			else if (view.equals(findViewById(R.id.ib_back)))
			{
				// Two back taps less than 500 ms apart return to the menu. For example, taps at
				// 1000 ms and 1300 ms differ by 300, so the menu opens and the time resets to 0,
				// and the next tap starts a new pair. A first tap only records its time.
				long cur_time = System.currentTimeMillis();
				
				if ((cur_time - _PrevBackClickTime) < 500)
				{
					_PrevBackClickTime  = 0;
				    setupDisplayState(DISPLAY_STATE_Menu);
				}
				else
				{
					_PrevBackClickTime = cur_time;
				}
			}
			else if (view.equals(findViewById(R.id.ib_help_prev)))
			{
				setupDisplayState(DISPLAY_STATE_Help1);
			}
			else if (view.equals(findViewById(R.id.ib_help_next)))
			{
				setupDisplayState(DISPLAY_STATE_Help2);
			}
			else if (view.equals(findViewById(R.id.ib_confirm)))
			{
				setupDisplayState(DISPLAY_STATE_Menu);
			}
			else if (view.equals(findViewById(R.id.ib_ignore)))
			{
				// Creates the marker file so later launches skip the warning. If creation fails,
				// the error is printed and the menu still opens, so the warning shows again on the
				// next launch.
				try {
					config.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				setupDisplayState(DISPLAY_STATE_Menu);
			}
		}  	
    }
    
    /**
     * Tracks press and release of play buttons and mirrors the held mask into the bytes the timer
     * task sends.
     */
    private class GameCtrlTouchListener implements View.OnTouchListener
    {     
		@Override
		public boolean onTouch(View view, MotionEvent event) 
		{		
			int mask = 0;
			if (view.getTag() != null)
			{
				// Views without a tag leave the mask at 0 and are ignored; "00000040" parses to
				// 0x40.
				mask = Integer.parseInt((String)(view.getTag()), 16);
			}
			
			if (mask != 0)
			{
		        switch (event.getAction())  
		        {  
		           case MotionEvent.ACTION_DOWN:  
		           	{
		           		_Vibrator.vibrate(40);

		           		// For example, with Right (0x40) and Minus (0x1000) both held, the mask is
		           		// 0x1040, so byte 0 becomes 0x40 and byte 1 becomes 0x10.
		           		_NewButtonStates |= mask;
		           		
		           		synchronized (SportsPP_Blue.this)
		           	    {
		                    _OldButtonStates[0] = (byte)(_NewButtonStates & 0xFF);
		                    _OldButtonStates[1] = (byte)((_NewButtonStates >> 8) & 0xFF);
		           		}
		           	}
		           	break;
		           	
		           case MotionEvent.ACTION_UP:
		           	{
		           		// Clears only this button's bit, so other buttons held at the same time
		           		// stay set.
		           		_NewButtonStates = _NewButtonStates & (~mask);
		           		
		           		synchronized (SportsPP_Blue.this)
		           	    {
		                    _OldButtonStates[0] = (byte)(_NewButtonStates & 0xFF);
		                    _OldButtonStates[1] = (byte)((_NewButtonStates >> 8) & 0xFF);
		           		}
		           	}
		            break;  
		        }
			}
			// Returning false leaves the event unconsumed, so the button still handles it
			// normally, including its pressed look and click.
			return false;  
		}     
   }
}
