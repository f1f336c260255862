package GardeTia.SportsPP_Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothService {

    public static final int STATE_NONE        = 0;        // we're doing nothing  
    public static final int STATE_LISTEN      = 1;        // now listening for incoming connections  
    public static final int STATE_CONNECTED    = 2;      // connected to a device 
    public static final int MESSAGE_VIBRATE    =  1;
    public static final int MESSAGE_SETLED1P   =  2;
    public static final int MESSAGE_SETLED2P   =  3;
    public static final int MESSAGE_SETLEDOFF  =  4;
    
    private int mServiceState = STATE_NONE;                                    // Bluetooth Service State
    private BluetoothAdapter  mBluetoothAdapter = null;          // Local Bluetooth Adapter
    private Handler mHandler = null;                                            // Handler from the application  
    private AcceptThread mAcceptThread = null;                            // Thread for accepting connections
    private ConnectedThread mConnectedThread = null;                // Thread for managing the connected connection
    
    private final static String SERVICE_NAME =  "Sports++ Game Controller";           // UUID Service Name
    private final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");        // Serial Port Profile UUID

    private String CellphoneBrand,CellphoneModel;

    /** 
     * Init the Bluetooth Service 
     * @param context  The  application context  
     * @param handler   A  Handler to pass response Message back to the Activity  
     */ 
    public BluetoothService(Context context, Handler handler,String Brand,String Model) {   
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();  
        mHandler = handler;
        mServiceState = STATE_NONE;
        mAcceptThread = null;
        mConnectedThread = null;
        CellphoneBrand = Brand;
        CellphoneModel = Model;
    }
  
    /** 
     * Set the service  state 
     * @param nState  The new state to Set 
     */ 
    public synchronized  void  setServiceState(int nState)  { 
        mServiceState = nState;
    }
    
    /** 
     * @return Return the state the service current is in 
     */ 
    public synchronized int getServiceState() { 
        return mServiceState; 
    }

    /**
     * Start/Restart the service
     */
    public synchronized void startService() {   
        // Calling this again while an AcceptThread exists only resets the state to STATE_LISTEN.
        if (mAcceptThread == null)  {
            mAcceptThread = new AcceptThread();
            mAcceptThread. start();
        }
        setServiceState(STATE_LISTEN);
    }
    
    /** 
     * Stop all threads 
     */
    public synchronized  void  stopService()  { 
        // State goes to STATE_NONE before the connected thread is cancelled, so the read failure
        // caused by closing its socket finds onConnectionLost's state check false and listening is
        // not restarted.
        setServiceState(STATE_NONE);
        if (mConnectedThread != null) {mConnectedThread.cancle(); mConnectedThread = null;}
        if (mAcceptThread != null){ mAcceptThread.cancle(); mAcceptThread = null;}
    }
  
    /** 
     * Write to the ConnectedThread in an unsynchronized manner 
     * @param out The bytes to write 
     * @see ConnectedThread#write(byte []) 
     */ 
    public  void write(byte [] out) { 
        // Create temporary object  
        ConnectedThread temp;  
        // Copy the connected thread under the lock, then write outside it, so a blocking socket
        // write never holds the service lock that other callers need.
        synchronized (this) {  
            if (mServiceState != STATE_CONNECTED) return;
            temp = mConnectedThread;
        }
      
        // Perform the write  unsynchronized  
        if (temp != null)   temp.write(out); 
    }  
    
    /** 
     * Accept Bluetooth Device Connection 
     */
    private  class AcceptThread extends Thread  { 
        private BluetoothServerSocket  mServerSocket = null;
        
        public AcceptThread()  { 
            BluetoothServerSocket tempSocket = null; 
  
            // Create a new listening server socket  
            try  {
                tempSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord ( SERVICE_NAME, SPP_UUID );
            } catch  (IOException e)  {
            }
            mServerSocket = tempSocket;
        }  
      
        public  void  run()  {
            BluetoothSocket connectSocket;
            
            try  {
                // accept() blocks until a device connects; cancle() closing the server socket
                // makes it throw, ending the thread. A socket that could not be opened, as with
                // Bluetooth off, ends it at once.
                if (mServerSocket == null) return;
                connectSocket = mServerSocket.accept();
                if (connectSocket == null) return;
            } catch (IOException e) {
                return;
            }
            
            synchronized (BluetoothService .this )  {
                onConnected(connectSocket);
            } 
        }  
      
        public  void  cancle()  { 
            try  { 
                if (mServerSocket != null) mServerSocket.close(); 
            } catch (IOException e)  { 
            } 
        } 
    } 
  
    /** 
     * Called when a device is connected and accepted 
     */ 
    public synchronized  void  onConnected(BluetoothSocket socket)  { 
        setServiceState(STATE_CONNECTED);
        mConnectedThread  = new ConnectedThread(socket);
        mConnectedThread. start(); 
        // Only one controller is served at a time: the server socket is closed once a connection
        // is accepted and reopened only after that connection is lost.
        mAcceptThread .cancle(); mAcceptThread = null;
        mHandler.obtainMessage(MESSAGE_VIBRATE).sendToTarget();
    } 
  
    /** 
     * Called when connection is lost 
     */ 
    public synchronized  void  onConnectionLost()  { 
        // Under the service lock, listening restarts only from STATE_CONNECTED, so a read failure
        // and a write failure on the same connection start a single new AcceptThread, and none
        // starts after stopService.
        if (getServiceState() == STATE_CONNECTED)  {
            setServiceState(STATE_LISTEN);
            mAcceptThread  = new AcceptThread(); 
            mAcceptThread .start();  
            // The connected thread may be the caller here; closing its socket is safe because its
            // run loop breaks right after this returns.
            if (mConnectedThread != null) { mConnectedThread.cancle(); mConnectedThread = null; }
        }
        // This message is sent on every call, even when the state was not STATE_CONNECTED.
        mHandler.obtainMessage(MESSAGE_SETLEDOFF).sendToTarget();
    } 
  
    /** 
     * Managing the connected Bluetooth Controller connection 
     */ 
    private class ConnectedThread extends Thread  { 
        private BluetoothSocket mConnectSocket; 
        private InputStream mInputStream; 
        private OutputStream mOutputStream;         
      
        /** 
         * Create ConnectedThread for device socket 
         * @param socket Device socket 
         */
        public  ConnectedThread (BluetoothSocket  socket)  { 
            mConnectSocket = socket;
            InputStream  tempInputStream  = null; 
            OutputStream  tempOutputStream  = null; 
  
            try  { 
                tempInputStream  = mConnectSocket .getInputStream();tempOutputStream  =  mConnectSocket .getOutputStream(); 
            }  catch (IOException e)  {} 
  
            mInputStream  = tempInputStream ; mOutputStream  = tempOutputStream ; 
        } 
  
        /** 
         * Handle incoming data 
         */ 
        public void run()  { 
            byte[] buffer = new byte[1024];  
            int numBytes; 
  
            // Main loop keep listening to incoming messages. 
            while(true) { 
                try  { 
                    // Read from the Bluetooth Controller 
                    numBytes = mInputStream .read(buffer);
                    
                    // A frame is matched only when a single read returns exactly its length,
                    // starts with "++" and carries the frame id in byte 2; anything else is
                    // dropped.
                    if( (numBytes==15) && (buffer[0]=='+') && (buffer[1]=='+') &&(buffer[2]==4) ){
                        mHandler.obtainMessage(MESSAGE_VIBRATE).sendToTarget();
                    }else
                    if( (numBytes==9) && (buffer[0]=='+') && (buffer[1]=='+') &&(buffer[2]==5) ){
                    	// Byte 6 is a bit mask: bit 0 and bit 1 are tested separately, so both LED
                    	// messages can be sent for one frame.
                    	if((buffer[6]&0x01)!=0) mHandler.obtainMessage(MESSAGE_SETLED1P).sendToTarget();           
                    	if((buffer[6]&0x02)!=0) mHandler.obtainMessage(MESSAGE_SETLED2P).sendToTarget();           
                    }else
                    if( (numBytes==8) && (buffer[0]=='+') && (buffer[1]=='+') && (buffer[2]==0x00) ){
                		int lenB = CellphoneBrand.length();
                		byte[] b = CellphoneBrand.getBytes();
                		int lenM = CellphoneModel.length();
                		byte[] m = CellphoneModel.getBytes();
                		
                		// The 14 fixed bytes are the 10-byte header, one length byte each for
                		// brand and model, and the closing CR LF. Brand "ABC" with model "WXYZ"
                		// gives 14 + 3 + 4 = 21 bytes.
                		int total_len = 14 + lenB + lenM;
                		byte[] OutputBuff = new byte[total_len];
                		OutputBuff[0] = '+';
                		OutputBuff[1] = '+';
                		OutputBuff[2] = 0x00;//(payload id bit)&0x0F
                		OutputBuff[3] = 0x00;//(version/reserved bit)&0x0F
                		// The length field counts everything after the first 8 bytes, 13 in the
                		// 21-byte example; it is a single byte, so it wraps once total_len - 8
                		// exceeds 255.
                		OutputBuff[4] = (byte)(total_len-8);//payload len
                		OutputBuff[5] = 0x00;//(payload ver/seq bit)&&0x0F
                		
                		OutputBuff[6] = 0x01;//pre_payload_len[0]
                		OutputBuff[7] = 0x03;//pre_payload_len[1]
                		OutputBuff[8] = 0x00;//pre_payload_len[2]
                		OutputBuff[9] = 0x00;//pre_payload_len[3]
                		
                		/////Brand Name/////
                		OutputBuff[10] = (byte)lenB;
                		int i=0;
                		for(i=11;i<11+lenB;i++) OutputBuff[i] = b[i-11];
                		OutputBuff[11+lenB] = (byte)lenM;
                		// The model bytes begin just after the model length byte: i = 12 + lenB
                		// maps to m[0].
                		for(i=11+lenB+1;i<11+lenB+1+lenM;i++) OutputBuff[i] = m[i-12-lenB];
                		
                		// The last two bytes are always CR LF, right after the model bytes.
                		OutputBuff[14+lenB+lenM-2] = '\r';
                		OutputBuff[14+lenB+lenM-1] = '\n';
                		write(OutputBuff);
                    }
                }  catch (IOException e)  { 
                    onConnectionLost();
                    break; 
                } 
            } 
        } 
  
        /** 
         * Write to the connected OutStream 
         * @param buffer  The bytes to write 
         */ 
        public void write(byte[] buffer)  { 
            try  { 
                mOutputStream .write(buffer); 
                mOutputStream .flush(); 
            }  catch (IOException e)  { 
                onConnectionLost();
            } 
        } 
      
        public void cancle()  { 
            try  { 
                mConnectSocket.close(); mInputStream .close(); mOutputStream .close(); 
            }  catch (IOException e)  { 
            } 
        } 
    } 
}
