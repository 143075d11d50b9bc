/*
 * Runs interactive touch screen calibration. onCreate finds the tsc2013-input device, derives five
 * target points from its axis ranges and prepares an external shell script with the resolution as
 * arguments. Touch releases advance a static STEP counter: the first starts the script, the next
 * ones show the crosses, and a final one waits for the script and shows an exit or retry screen
 * according to its exit status.
 */
package com.belnozo.tscalibrator;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TSCalibrator extends Activity {
	private static String userinstruction;
	final static String CMDARRAY[] = {"/system/bin/sh", "/system/bin/run_calibration.sh", "1", "1"};
	private static int x_resolution = 0;
	private static int y_resolution = 0;
	private static int STEP=0;
	private static Process tslib_proc=null;
	private static ProcessBuilder tslib_builder;
	
	/**
	 * Full-screen view that paints a black background, a white cross at (X, Y) in screen
	 * coordinates, and the shared userinstruction text.
	 */
	private static class CalibrationView extends View
	{
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);				
		private final int r = 3;
		private final int R = 15;
		private int X;
		private int Y;
		
		public CalibrationView(Context context,int X, int Y)
		{			
			super(context);
			this.X=X;
			this.Y=Y;
			Log.d("TSCalibrator", "View Cross at X="+Integer.toString(X)+" Y="+Integer.toString(Y));
		}
		
		
		@Override
		protected void onDraw(Canvas canvas)
		{
			int[] loc=new int[2];
			this.getLocationOnScreen(loc);
			Log.d("TSCalibrator", String.format("DrawTextOn: %d %d", loc[0], loc[1]));
			// Shifting by the view's on-screen origin turns X and Y into absolute screen
			// positions, which matches the device axis ranges they were derived from.
			canvas.translate(-loc[0], -loc[1]);
			canvas.drawColor(Color.BLACK);			
		    paint.setColor(Color.WHITE);
		    // Each arm runs from r to R pixels away from the centre, leaving a small gap so that
		    // the exact target point stays unpainted.
		    canvas.drawLine(X+R,Y,X+r,Y, paint);
		    canvas.drawLine(X-R,Y,X-r,Y, paint);		    
		    canvas.drawLine(X,Y+R,X,Y+r, paint);
		    canvas.drawLine(X,Y-R,X,Y-r, paint);		    
            paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize((float)20.0);			
			canvas.drawText(userinstruction,canvas.getWidth()/2,canvas.getHeight()/4,paint);
		}
		
	}

	/**
	 * Targets are margins from each corner, plus the centre; onCreate adds the resolution to the
	 * negative entries. For 800 by 480 they become X [50,750,750,50,400] and Y
	 * [50,50,430,430,240].
	 */
	private int[] Xscreen = { 50, -50  , -50  ,  50 , 0};
    private int[] Yscreen = { 50,  50  , -50  , -50 , 0};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	    boolean inputFound=false;
	    int[] deviceIds = InputDevice.getDeviceIds();
 	    int i=0;
    	    for(i=0;i<deviceIds.length;i++){
	 	  if(InputDevice.getDevice(deviceIds[i]).getName().compareTo("tsc2013-input")==0) {
	 		 Log.d("TSCalibrator", "Device found: "+InputDevice.getDevice(deviceIds[i]).getName());
	 		 inputFound=true;
	 		 break;
      	     }
    	  }
	  if(inputFound){
	    x_resolution=Math.round(InputDevice.getDevice(deviceIds[i]).getMotionRange(MotionEvent.AXIS_X).getRange());
	    y_resolution=Math.round(InputDevice.getDevice(deviceIds[i]).getMotionRange(MotionEvent.AXIS_Y).getRange());
	    Log.d("TSCalibrator", "Width: "+Integer.toString( x_resolution )+" Height: "+Integer.toString( y_resolution ));
					
	    
		Xscreen[1]+=x_resolution;
		Xscreen[2]+=x_resolution;
	    Xscreen[4]=x_resolution/2;
	    Yscreen[2]+=y_resolution;
	    Yscreen[3]+=y_resolution;
	    Yscreen[4]=y_resolution/2;
	    Log.d("TSCalibrator", String.format("init Xscreen [%d %d %d %d %d]",Xscreen[0],Xscreen[1],Xscreen[2],Xscreen[3],Xscreen[4]));
	    Log.d("TSCalibrator", String.format("init Yscreen [%d %d %d %d %d]",Yscreen[0],Yscreen[1],Yscreen[2],Yscreen[3],Yscreen[4]));
	    
		// The script receives the resolution as its last two arguments; this writes into the
		// shared static array.
		CMDARRAY[2]=Integer.toString( x_resolution );
		CMDARRAY[3]=Integer.toString( y_resolution );
		tslib_builder = new ProcessBuilder(CMDARRAY);
		// Merging stderr into stdout lets the single reader at step 5 log all of the script's
		// output.
		tslib_builder.redirectErrorStream(true);
		userinstruction=getString(R.string.instruction);
		}
		else{
			Log.e("TSCalibrator", "Cannot find touch controller input device! Exiting application");
			this.finish();
		}
	}

    @Override
    public void onResume() {
        Log.d("TSCalibrator", "onResume");
		// Resuming always restarts the sequence with the entry screen, so the next release begins
		// at step 0.
		STEP=-1;
	    setContentView(R.layout.enter);
        super.onResume();
    }

	@Override
	public void onDestroy() {
		Log.d("TSCalibrator", "onDestroy");
		STEP=-1;
		if (tslib_proc !=null) {
			Log.d("TSCalibrator", "Killing ts_calibrate");
			tslib_proc.destroy();
			Log.d("TSCalibrator", "Killed ts_calibrate");	
		}
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		Log.d("TSCalibrator", "onPause");
		STEP=-1;
		// Pausing abandons the run: the script is killed and STEP is reset, so a half-finished
		// calibration is never continued after resuming.
		if (tslib_proc !=null) {
			Log.d("TSCalibrator", "Killing ts_calibrate");
			tslib_proc.destroy();
			Log.d("TSCalibrator", "Killed ts_calibrate");	
		}
		super.onPause();
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction()==MotionEvent.ACTION_UP)
		{
			// Only ACTION_UP advances the sequence. STEP -1 is the entry screen, 0 to 4 index the
			// five crosses, 5 collects the result, and values above 5 mean the exit screen is
			// showing.
			STEP++;
			if (STEP==0)
			{
                            try {
				tslib_proc=tslib_builder.start();
                            }
                            catch(IOException e) {
                                Log.e("TSCalibrator", "failed starting ts_calibrate");
                                e.printStackTrace();
                                STEP=-1;
                                return false;
                            }
				Log.d("TSCalibrator", "Start drawing calibration points");
                setContentView(new CalibrationView(this,Xscreen[STEP],Yscreen[STEP]));
			}
			else if (STEP==5)
			{
				// Moving past 5 immediately makes the next release take the quit branch once the
				// run has succeeded.
				STEP++;
				try {
					tslib_proc.waitFor();
					BufferedReader rd = new BufferedReader(new InputStreamReader(tslib_proc.getInputStream()));
					try {
						String msg;
		                while ((msg = rd.readLine())!=null ){Log.e("TSCalibrator_run_calibration.sh", msg);}
					}
					catch (IOException e) {}
					if(tslib_proc.exitValue() == 0) {
						setContentView(R.layout.exit);
						return true;
					}
				} catch (InterruptedException e) {}
				// A non-zero exit status or an interrupted wait ends up here; the retry screen is
				// shown, and the next release starts again from step 0.
				STEP=-1; // retry calibration
				setContentView(R.layout.retry);
				tslib_proc.destroy();
				return true;
			}
			else if (STEP>5)
			{
				Log.d("TSCalibrator", "Last touch. Going to quit");
				this.finish();
				return true;
			}
			setContentView(new CalibrationView(this,Xscreen[STEP],Yscreen[STEP]));
		}
		else
		{
			// Down and move events are only logged and consumed.
			Log.d("TSCalibrator", "TouchEvent X: "+Float.toString(event.getRawX())+"  Y: "+Float.toString(event.getRawY()));
		}
		return true;
    } 
	
}
