/*
 * Runs a full-screen game on a SurfaceView whose background DrawThread first draws a logo splash
 * and builds the Game, then loops: it sleeps one base tick, passes pending touch or key input to
 * the game, advances the scheduled Task list, runs ScriptManager scripts while no task waits, and
 * redraws the scene and UI regions. The UI thread only stores input in static fields and
 * interrupts the thread, which consumes and resets them. All tasks share one static array, and
 * Start and Stop throw while tasks_blocked is set, which covers compaction, drawing and sleeping.
 * The tick length is the greatest common divisor of the task periods.
 */
package com.lorlarex.lorlarex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Random;

//----------------------------------------------------------------------------------------------------------------------------------------------------
//MainActivity----------------------------------------------------------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------------------------------------------------------------------
public class MainActivity extends Activity {
    //Views
	public final static int ID_VIEW_SCENE = 1;
	/**
	 * Bit flags: tasks OR their id_views into the loop's draw_views, so 3 or 0xFF redraws both
	 * regions.
	 */
	public final static int ID_VIEW_UI_FORM = 2;

	//Assets
	public static AssetManager assets;

	//Screen
	public static int width, height;
	/**
	 * Result of the last script run; -1 makes the script loop fetch the next script first.
	 */
	public static int scr_res = -1;

	//Game
	public static SharedPreferences settings;
	static Game game;
	public static Random rnd;

	//MySurfaceView
	private static int delay, delay2, optimal_delay;
	private static boolean need_recalc_delays = false;
	public static MySurfaceView MSV;
	
	//Script mode to switch to after resetting all tasks (-1 = none)
	public static int reset_all_tasks = -1;

	//Controls
	private static final int MAX_TASKS = 20;
	/**
	 * Live tasks fill slots 0..col_tasks-1; Start_ appends at col_tasks, and Stop(false) leaves a
	 * null that the loop compacts away.
	 */
	private static final Task[] tasks = new Task[MAX_TASKS];
	private static int col_tasks = 0;
	/**
	 * Scratch copy of task periods, reduced in place by GreatestCommonDivisor.
	 */
	private static int rc_mass[] = new int[MAX_TASKS];
	public static final Runnable show_toast = new Runnable(){
		public void run(){
			if (toast_text!=null) { 
				Toast toast = Toast.makeText(context, toast_text, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0); 
				toast.show();
				toast_text = null;
			}
		}
	};
	public static String toast_text;
	public static Context context;
	/**
	 * Written by the UI thread and reset to -1 by the draw thread once read; a newer touch
	 * overwrites an unread one.
	 */
	public static int touch_act;
	public static int touch_x = -1;
	public static int touch_y = -1;
	public static int keyCode = -1;
	/**
	 * Non-null until the splash is drawn and Init is called; onPause treats null as the sign that
	 * the game exists.
	 */
	public static Sprite logo_img;
	/**
	 * Makes the loop rerun the script check; raised when a waiting task stops or is released.
	 */
	private static boolean need_check_wait = false;
	private static boolean tasks_blocked = false;

	//Consts
	public static final Bitmap.Config BMP_CONFIG_FORMAT = Bitmap.Config.ARGB_8888;
	public static int tmp_delay;
	
	//*************************************************************************************************************************************************
	class DrawThread extends Thread {
		/**
		 * pauseFlag makes the thread sleep in 5-second steps until an interrupt, such as the one
		 * from onResume, wakes it.
		 */
		public boolean runFlag = false;
		public boolean pauseFlag = false;
		private SurfaceHolder surfaceHolder;
		
		public DrawThread(SurfaceHolder surfaceHolder, Resources resources) {
			this.surfaceHolder = surfaceHolder;
		}
		
		/**
		 * The interrupt cuts any sleep short so run returns promptly.
		 */
		public void stp(){
			this.runFlag = false;
			interrupt();
		}
		
		@Override
		public void run() { 
			// A null canvas makes drawFonInit throw; this is swallowed and the splash is retried.
			// Init runs on this thread after the first successful draw.
			Canvas canvas = null;
			while (logo_img != null) {
				try {
					canvas = this.surfaceHolder.lockCanvas(null);
	        		synchronized (surfaceHolder) {
	        			drawFonInit(canvas);
	        			logo_img.free();
	        			logo_img = null;
	        		}
				}catch(NullPointerException e){
					
				}finally{
					if (canvas != null) {
						this.surfaceHolder.unlockCanvasAndPost(canvas);
	        		}
					if (logo_img == null) Init();
				}
			}
			// Clears the script result and all task waits so the main menu script loop starts
			// afresh. This check runs again in each new thread after the surface is recreated.
			if (ScriptManager.script_mode==ScriptManager.SCM_MAIN_MENU){
				scr_res = -1;
				UI.reset();
				avar_next_scm();
			}
			need_recalc_delays = true;
			
			long last_time, l;
			Rect ui_rect = new Rect();
			Rect scene_rect = null;
			last_time = System.currentTimeMillis();
			Paint p = new Paint();
			p.setColor(Color.GREEN);
			p.setTextSize(height*1f/25);
			// Placeholder tick: need_recalc_delays forces RecalcDelays_ on the first pass, and
			// draw_views 0xFF draws everything once.
			delay = 100;
			need_check_wait = true;
			int draw_views = 0xFF;
			int k;
			Task task;
			boolean do_loop, interrupted, check;
			while (runFlag) {
				delay2 = delay;
				// Sleeps out the rest of the tick: with delay 100 and 30 ms spent, it sleeps 70.
				// An interrupt that brings no work resets last_time, and the same 70 ms is slept
				// again from then. The loop ends on a plain timeout or when input or
				// need_check_wait needs a pass.
				do{
					try{
						if (delay2!=-1 && pauseFlag==false){
							l = System.currentTimeMillis()-last_time;
							if (l<delay2){
								delay2-=l;
								sleep(delay2);
							}
						}else{
							do{
								sleep(5000);
							}while (runFlag);
						}
						interrupted = false;
					}catch (InterruptedException e){
		        		e.printStackTrace();
		        		last_time = System.currentTimeMillis();
		        		interrupted = true;
		        	}
					if (runFlag==false) return;
					
					check = false;
					if (touch_x!=-1 && touch_y!=-1){
						check = game.OnTouch(touch_x, touch_y, touch_act);
						touch_x = -1;
						touch_y = -1;
					}
					// When both are pending, the key result replaces the touch result.
					if (keyCode!=-1){
						check = game.OnKey(keyCode);
						keyCode = -1;
					}
					if (check==false) check = need_check_wait;
				}while (interrupted && check==false);
				last_time = System.currentTimeMillis();
				
				tasks_blocked = false;
				
				//run tasks (only those started before this pass)
				int col_run = col_tasks;
				int col_active = 0;
				int col_ready = 0;
				for (k=0; k<col_run; k++) {
	    			task = tasks[k];
	    			// Tasks with dly -1 stay listed and can still hold scripts through wait, but
	    			// are never ticked here.
	    			if (task!=null && task.dly>=0){
	    				col_active++;
	    				// Counts down one tick per pass: 250 with delay 100 gives 150, 50, then
	    				// -50, so ticking begins on the third pass.
	    				if (task.start_delay>0){
	    					task.start_delay-=delay;
	    					if (task.start_delay>0) continue;
	    				}
	    				// Fires every col_tick ticks. Start_ sets ip to -1, so the first firing
	    				// makes it 0 and runs onFirstRun once.
	    				task.tick++;
	        			if (task.tick>=task.col_tick){
	        				task.ip++;
	        				if (task.ip==0 && task.onFirstRun!=null){
	        					task.onFirstRun.run();
	        					task.onFirstRun = null;
	        				}
	        				task.run.run();
	        				task.tick = 0;
	        				draw_views = task.id_views | draw_views;
	        			}
	        			if (task.tick==0 || task.prioritet>0) col_ready++;
	    			}
	    		}
				// A longer optimal tick is adopted only when every active task is at a boundary or
				// has prioritet, so partly counted periods are not stretched.
				if (optimal_delay!=delay && col_active==col_ready) need_recalc_delays = true;
				
				// Runs scripts until some task sets wait, carrying out a requested reset right
				// after the run that asked for it.
				if (need_check_wait){
					while (NeedWait()==false){
						if (scr_res==-1) ScriptManager.setNextScript();
						scr_res = ScriptManager.tek_script.run.run();
						if (reset_all_tasks!=-1) reset_all_tasks_and();
					}
					need_check_wait = false;
				}
				
				tasks_blocked = true;
				//check on null
				int col_tmp = 0;
				for (k=0; k<col_tasks; k++) if (tasks[k]==null) col_tmp++;
				
				if (col_tmp>0){
					// Each pass moves a task one slot left over a null until nothing moves: [A,
					// null, B, null] becomes [A, B, null, null], and col_tasks drops by 2.
					do{
						do_loop = true; 
						for (k=0; k<col_tasks-1; k++){ 
							if (tasks[k]==null && tasks[k+1]!=null){ 
								tasks[k] = tasks[k+1]; 
								tasks[k+1] = null;
								do_loop = false;
							} 
						} 
					}while (do_loop==false);
					col_tasks-=col_tmp;
					need_recalc_delays = true;
				}
				
				if (need_recalc_delays){
				    RecalcDelays_();
				    need_recalc_delays = false;
				}
				if (draw_views>0){
					// A single bit locks only its band, above or from UI.bmp_y; any mix locks the
					// whole surface.
					switch (draw_views){
						case ID_VIEW_SCENE: 
							scene_rect = ui_rect;
							ui_rect.set(0, 0, width, UI.bmp_y);
							break;
						case ID_VIEW_UI_FORM: 
							scene_rect = ui_rect;
							ui_rect.set(0, UI.bmp_y, width, height);
							break;
						default:
							scene_rect = null;
					}
					canvas = null;
					try {
						// A null canvas, as when the surface is going away, throws inside the
						// block; the frame is skipped.
						canvas = this.surfaceHolder.lockCanvas(scene_rect);
		        		synchronized (surfaceHolder) {
		        			if ((draw_views & ID_VIEW_SCENE) > 0){
		        				Game.DrawScene(canvas);
		        				
		        				if (Clouds.col_clds>0) Clouds.DrawClouds(canvas);
		        			}
		        			// Drawn only while the UI bitmap's top edge is on screen.
		        			if ((draw_views & ID_VIEW_UI_FORM) > 0) if (UI.bmp_y<height) canvas.drawBitmap(UI.bmp_ui, 0, UI.bmp_y, null);
		        		}
					}catch(NullPointerException e){
						
					}finally{
						if (canvas != null) {
							this.surfaceHolder.unlockCanvasAndPost(canvas);
		        		}
					}
					draw_views = 0;
				}
			}
		}
	}
	
	//*************************************************************************************************************************************************
	public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {
		/**
		 * Created anew in each surfaceCreated; stopped and joined in surfaceDestroyed.
		 */
		private DrawThread drawThread;

		public MySurfaceView(Context context) {
			super(context);			
			SurfaceHolder holder = getHolder();
			holder.addCallback(this);
			holder.setFormat(PixelFormat.RGBA_8888);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			MainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			drawThread = new DrawThread(getHolder(), getResources());
			drawThread.runFlag = true;
			drawThread.start();
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			boolean retry = true;
			// Joins until the thread has ended, retrying if interrupted, so no drawing outlives
			// the surface; delay is zeroed meanwhile and then restored.
			int delay2 = delay;
			delay = 0;
			tmp_delay = 0;  
			drawThread.stp();
			
			while (retry) {
				try {
					drawThread.join();
					retry = false;
				} catch (InterruptedException e) {
					
				}
			}
			delay = delay2;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Only presses are recorded, with truncated coordinates; the interrupt wakes the
			// thread to handle them.
			if (event.getAction()==MotionEvent.ACTION_DOWN){
				touch_act = event.getAction();
				touch_x = (int)event.getX();
				touch_y = (int)event.getY();
				drawThread.interrupt();
			}
			return true;
		}
	}

	//MainActivity----------------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rnd = new Random();
		assets = getResources().getAssets();

		context = getApplicationContext();
		settings = getPreferences(MODE_PRIVATE);

		Display display = getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();

		logo_img = new Sprite();
		logo_img.bmp = Sprite.loadImage(assets, "logo.png");
		logo_img.setSize(width, height);

		MSV = new MySurfaceView(this);
		// Setting the view leads to surfaceCreated, which starts DrawThread.
		setContentView(MSV);
	}

	@Override
	public void onPause() {
		super.onPause();
		// While the splash is still pending, there is nothing to pause.
		if (logo_img==null) {
			if (MSV.drawThread!=null) MSV.drawThread.pauseFlag = true;
			if (Game.SaveState.main_stat[0]==1) 
				if (Game.sound_pool!=null) Game.sound_pool.autoPause();
		}
	}

	@Override
	public void onResume() {
		if (MSV.drawThread!=null){
			MSV.drawThread.pauseFlag = false;
			// Without the interrupt, the thread would stay in its 5-second sleep.
			MSV.drawThread.interrupt();
		}
		if (Game.SaveState.main_stat[0]==1) 
			if (Game.sound_pool!=null) Game.sound_pool.autoResume();
		super.onResume();
	}
	
	@Override
	protected void onDestroy(){
		if (MSV!=null){
			if (MSV.drawThread!=null){
				MSV.drawThread.stp();
				MSV.drawThread = null;
			}
		}
		
		Game.onDestroy();
		
		super.onDestroy();
		// Ends the process, so the static state here does not reach a later launch.
		System.exit(0);
	}
	
	@Override
	public boolean onKeyDown(int key_code, KeyEvent event) {
		switch (key_code){
			case KeyEvent.KEYCODE_BACK: 
				// Back is queued for the game except in SCM_INIT and SCM_MAIN_MENU, where default
				// handling applies.
				if (ScriptManager.script_mode!=ScriptManager.SCM_INIT && ScriptManager.script_mode!=ScriptManager.SCM_MAIN_MENU){
					MSV.drawThread.interrupt();
					keyCode = key_code;
					return true;
				}
		}
		return super.onKeyDown(key_code, event);
	}
	
	public static void drawFonInit(Canvas c){
		Matrix m = new Matrix();
		m.setScale(logo_img.scal_x, logo_img.scal_y);
		m.postTranslate(0, 0);
		c.drawBitmap(logo_img.bmp, m, null);
	}
	
	public void Init(){		
		Game.main_font = Typeface.createFromAsset(assets, "impact.ttf");
		
		game = new Game();
		game.Init(this);
	}
	
	// Static vars------------------------------------------------------------------------------------------------------------------------------------
	public static Task getFirstTasks(int vid){
		for (int k=0; k<col_tasks; k++){
			if (tasks[k]!=null) if (tasks[k].vid==vid) return tasks[k];
		}
		return null;
	}
	
	public static void setWaitFor(int vid, boolean wait){
		for (int k=0; k<col_tasks; k++){
			if (tasks[k]!=null) if (tasks[k].vid==vid) tasks[k].setWait(wait);
		}
	}
	
	/**
	 * Matches come first and nulls after, in an array of length col_tasks; null if none match. A
	 * negative vid matches any vid of that owner.
	 */
	public static Task[] getTasks(Game.GamePerson obj, int vid){
		int col_tmp = 0;
		Task[] t_mass = new Task[col_tasks];
		for (int k=0; k<col_tasks; k++){
			if (tasks[k]!=null) if (tasks[k].obj==obj && (vid<0 ? true : tasks[k].vid==vid)){
				t_mass[col_tmp] = tasks[k];
				col_tmp++;
			}
		}
		if (col_tmp>0) return t_mass;
		return null;
	}
	
	public static boolean NeedWait(){
		for (int l=0; l<col_tasks; l++) if (tasks[l]!=null) if (tasks[l].wait==true) return true;
		return false;
	}
	
	/**
	 * Unlinking nextTask and onStop means a later stop starts and runs nothing.
	 */
	public static void avar_next_scm(){
		for (int l=0; l<col_tasks; l++){
			tasks[l].wait = false;
			tasks[l].nextTask = null;
			tasks[l].onStop = null;
		}
		need_check_wait = true;
	}
	
	private static void reset_all_tasks_and(){
		for (int k=0; k<col_tasks; k++){
			if (tasks[k]!=null){
				// Stop(true) also stops the nextTask chain without running onStop, and skips the
				// tasks_blocked check.
				tasks[k].Stop(true);
				tasks[k] = null;
			}
		}
		col_tasks = 0;
		PicMan.col_aanms = 0;
		Clouds.col_clds = 0;
		ScriptManager.script_mode = reset_all_tasks;
		reset_all_tasks = -1;
		scr_res = -1;
		need_check_wait = true;
	}
	
	//Reduces the positive values of mass by repeated remainders and returns the smallest one left
	public static int GreatestCommonDivisor(int[] mass, int col){
		// Remainders keep the common divisor of the positive entries. For 300, 200, 500, min 200
		// gives 100, 200, 100; min 100 turns 200 into 0. Every changed entry now being 0 ends the
		// loop, returning 100. No positive entries gives 0.
		int min = Integer.MAX_VALUE;
		int col_changed, col_zero;
		do{
			for (int k=0; k<col; k++) if (min>mass[k] && mass[k]>0) min = mass[k];
			col_changed = 0;
			col_zero = 0;
			for (int k=0; k<col; k++){
				if (mass[k]!=min && mass[k]>0){
					col_changed++;
					mass[k] %= min;
					if (mass[k]==0) col_zero++;
				}
			}
		}while (col_changed!=col_zero);
		return min==Integer.MAX_VALUE ? 0 : min;
	}
	
	private static void RecalcDelays_(){
		int k;
		Task task;
		int col_tmp = 0;
		int prior_tasks = 0;
		for (k=0; k<col_tasks; k++) {
			task = tasks[k];
			if (task.dly>=0){
				if (task.tick==0 || task.prioritet>0) prior_tasks++;
				rc_mass[col_tmp] = task.dly;
				col_tmp++;
			}
		}
		// With no timed tasks, the thread sleeps until interrupted.
		if (col_tmp==0){
			delay = -1;
			return;
		}
	    if (col_tmp>1){
	    	optimal_delay = GreatestCommonDivisor(rc_mass, col_tmp);
	    }else optimal_delay = rc_mass[0];
	    // A shorter tick is taken at once; a longer one only when all timed tasks are ready.
	    if (optimal_delay<delay || prior_tasks==col_tmp) delay = optimal_delay;
	    // A zero tick, from all periods being 0, falls back to 500 ms and leaves the counters
	    // unscaled.
	    if (delay==0){
	    	delay = 500;
	    	return;
	    }
		for (k=0; k<col_tasks; k++) {
			task = tasks[k];
			if (task.dly>=0){
				// Rescales the counters: period 300 at tick 100 has col_tick 3, and with tick 2
				// and a new tick of 50, col_tick becomes 6 and tick round(2*6/3)=4. A new task
				// gives 0/0, a NaN that Math.round makes 0.
				col_tmp = task.col_tick;
				task.col_tick = task.dly/delay;
				task.tick = Math.round(1f*task.tick*task.col_tick/col_tmp);
				if (task.tick==task.col_tick) task.tick = 0;
			}
		}
	}
	
	static class Task{
		protected int vid = 0;
		/**
		 * Positive values count the task as ready when deciding to lengthen the tick.
		 */
		protected int prioritet = 0;
		protected int ip;
		/**
		 * Period in ms; -1 keeps the task out of timed ticking.
		 */
		private int dly = -1;
		private int tick = 0;
		private int col_tick = 0;
		private boolean runing = false;
		public boolean wait = true;
		public int start_delay;
		public Runnable onStop = null;
		public Runnable onFirstRun = null;
		public Runnable run;
		public Task nextTask = null;
		Game.GamePerson obj = null;
		/**
		 * addChild stops one short of the array size, so at most four children are kept; running
		 * children follow setWait and StartDelay.
		 */
		private Task[] childs = new Task[5];
		private int col_childs = 0;
		public int id_views = ID_VIEW_SCENE;
		
		public Task(Runnable run){
			this.run = run;
		}
		
		public Task(int Delay, Runnable run){
			this.dly = Delay;
			this.run = run;
		}
		
		public Task(){
			
		}
		
		public boolean runing(){
			return this.runing;
		}
		
		public void addChild(Task child_task){
			if (col_childs>=childs.length-1) return;
			childs[col_childs] = child_task;
			col_childs++;
		}
		
		public void setWait(boolean wait){
			// Releasing a wait makes the loop recheck whether scripts may advance.
			if (this.wait==true && wait==false) need_check_wait = true;
			this.wait = wait;
			for (int k=0; k<col_childs; k++) if (childs[k]!=null) if (childs[k].runing) childs[k].wait = wait;
		}
		
		public void StartDelay(int delay){
			this.start_delay = delay;
			for (int k=0; k<col_childs; k++) if (childs[k]!=null) if (childs[k].runing){
				childs[k].start_delay = delay;
			}
		}
		
		public void Start(int delay){
			this.dly = delay;
			Start_();
		}
		
		public void Start(){
			Start_();
		}
		
		public int getTaskDelay(){
			return dly;
		}
		
		private void Start_(){
			if (runing) throw new NullPointerException("ZOLTAN ALREDY RUNIG");
			if (tasks_blocked) throw new NullPointerException("ZOLTAN TASKS BLOCKED");
			this.runing = true;
			// start_delay set before Start is kept.
			this.ip = -1;
			this.tick = 0;
			tasks[col_tasks] = this;
			col_tasks++;
			need_recalc_delays = true;
		}

		public void Stop(boolean is_nextTask){
			// A normal stop frees the slot, runs onStop, then starts nextTask with this task's
			// wait flag.
			if (is_nextTask==false){
				if (runing==false) throw new NullPointerException("ZOLTAN ALREDY STOP");
				if (tasks_blocked) throw new NullPointerException("ZOLTAN TASKS BLOCKED");
				//stop tasks
				for (int k=0; k<col_tasks; k++){
					if (tasks[k]==this){
						tasks[k] = null;
						break;
					}
				}
				if (onStop!=null) onStop.run();
				//next task
				if (nextTask!=null){
					nextTask.wait = wait;
					nextTask.Start();
				}
			}else{
				// A cascade stop follows only the nextTask chain; the list slot is left to the
				// caller.
				if (nextTask!=null) nextTask.Stop(true);
			}
			this.runing = false;
			this.obj = null;
			this.onStop = null;
			this.nextTask = null;
			this.onFirstRun = null;
			if (wait) need_check_wait = true;
			this.start_delay = 0;
			for (int k=0; k<col_childs; k++) childs[k] = null;
			this.col_childs = 0;
		}
		
		public void TaskDelay(int delay){
			if (dly==delay) return;
			this.dly = delay;
			// -1 clears the counters; a running task triggers recalculation.
			if (dly==-1){
				col_tick = 0;
				tick = 0;
			}
			if (runing) need_recalc_delays = true;
		}
	}
}
