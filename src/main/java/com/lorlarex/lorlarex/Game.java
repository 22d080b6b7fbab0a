/*
 * Holds the shared state and static helpers of an Android quiz game. Init loads the settings, the
 * image and sound packs, the UI, the menu background and one hidden persistent person, then puts
 * the script into main-menu mode. DrawScene draws either the scaled menu sprite or the prepared
 * game background followed by every visible person in GameAPI.mans, rebuilding their bitmaps only
 * when flagged. GameAPI moves people through tasks for walking, animation, speech clouds and
 * mood-driven faces, and MiscActionTask adds random blinks and glances on top of that. Sounds go
 * into a SoundPool straight from the packed asset and play only while the first saved setting
 * equals 1. Drawing, touch handling and sound all read statics that Init sets, so Init has to run
 * first.
 */
package com.lorlarex.lorlarex;

import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Random;

/**
 * Every member is static, so all callers share one copy of this state, and Init fills it once.
 */
public class Game {

    /**
     * Passed to the SoundPool constructor in InitSound as the limit on streams that can play at
     * the same time.
     */
    public static final int SOUND_POOL_MAX_STREAMS = 3;
    public static MainActivity app;
    /**
     * Screen size copied from the activity by Init, and used as the base for the scale factor and
     * the background bitmap.
     */
    public static int width, height;
    public static PackIMG pics;         //картинки в пакете
	/**
	 * InitSound sets this to null once it has read the file offsets it needs, so nothing may use
	 * it after sound setup.
	 */
	public static PackIMG snds;         //звуки в пакете
	/**
	 * One random source for walk animation choice, mood faces, anim picks in addMood and every
	 * decision MiscActionTask makes.
	 */
	public static final Random rnd = new Random();
    /**
     * Full-screen bitmap that generate_fon paints a question background into; DrawScene copies it
     * to the origin on every frame outside the main menu.
     */
    public static Bitmap fon_game_bmp;  //фон игры
    public static Typeface main_font;

    /**
     * Ratio of the screen height to a design height of 330 pixels; every person size, offset and
     * draw matrix is multiplied by it. Example: height 660 gives 2.0.
     */
    public static float picman_scal;

    public static Sprite fon_menu_spr;

    /**
     * Created when the class loads, and its constructor already queues a first delay of 1000 ms.
     */
    public static final MiscActionTask miscActionTask = new MiscActionTask();

	/**
	 * Scratch matrix and paint reused by generate_fon and DrawScene to avoid allocation per frame;
	 * each use resets them first, so they carry no state between calls.
	 */
	public static Matrix tmp_matrix = new Matrix();
    public static Paint tmp_paint = new Paint();
	/**
	 * Given antialiasing and bitmap filtering in Init, and used wherever a bitmap is drawn scaled,
	 * such as the menu sprite and generated backgrounds.
	 */
	static final Paint smooth_paint = new Paint();

    /**
     * The order of steps matters. Settings load first so the sound switch is known. PicMan is set
     * up before any pack, and pics exists before the menu image is read. snds must be built before
     * InitSound, which takes file offsets from it and then drops it. The persistent person is made
     * last because it needs PicMan's person table.
     */
    public static void Init(MainActivity app)
    {
        Game.app = app;
        width = app.width;
        height = app.height;
        // Example: height 320 gives about 0.97, which the next line snaps to 1.
        picman_scal = height * 1f / 330;
        
        // Scales within about 10% of 1 become exactly 1, so person bitmaps draw at their own size
        // on screens close to the design height.
        if (picman_scal >= 0.9f && picman_scal <= 1.1f) picman_scal = 1f;

        smooth_paint.setAntiAlias(true);
        smooth_paint.setFilterBitmap(true);

        // Runs before InitSound and before any playSound call, so main_stat[0] already holds the
        // saved sound switch.
        SaveState.load_game_settings();

        PicMan.Init(app);
        // PicMan's own pack is opened with the flag true, while the picture and sound packs use
        // false.
        PicMan.pimg = new PackIMG(app.assets, "IMG.bin", true);
        Game.pics = new PackIMG(app.assets, "PICS.bin", false);
        Game.snds = new PackIMG(app.assets, "SNDS.bin", false);
        
        // The menu background is read here but attached to its sprite only after the UI, clouds
        // and sound are ready.
        Bitmap[] bmps = Game.pics.getImages(new String[]{"mainmenu.jpg"}, false);
        UI.init_ui();
        UIForm.Init();

        Clouds.InitClouds();
        // With true, InitSound creates the pool, loads every named sound from the pack and raises
        // the volumes through edit_volume.
        InitSound(true);

        fon_menu_spr = new Sprite();
        fon_menu_spr.bmp = bmps[0];
        fon_menu_spr.setSize(app.width, app.height);

        // Same size as the screen and in the activity's bitmap config; it holds nothing until
        // generate_fon draws into it.
        fon_game_bmp = Bitmap.createBitmap(app.width, app.height, MainActivity.BMP_CONFIG_FORMAT);

        GameAPI.walk_tsk.vid = 1;
        PicMan.Person pers = PicMan.pers[1];
        // The persistent person uses person entry 1 with a random garb. It starts hidden and
        // without a shadow, and dont_free makes its free() return at once, so scene cleanup keeps
        // it.
        GameAPI.man = new GamePerson(pers, pers.RandomGarb(), null, null);
        GameAPI.man.show_shadow = false;
        GameAPI.man.visible = false;
        GameAPI.man.dont_free = true;

        // DrawScene checks this mode and, while it holds, draws only the menu sprite.
        ScriptManager.script_mode = ScriptManager.SCM_MAIN_MENU;         //режим главное меню
    }

    /**
     * Asks the activity for the kind-3 tasks attached to obj and treats each as an
     * ActiveAnimation. It returns false as soon as one of them uses any of the given tracks, and
     * true when getTasks returns null or none conflict. The loop stops at the first null entry, so
     * the returned array must end with a null.
     */
    public static boolean is_freeAnimTracks(GamePerson obj, int[] tracks)
	{
        MainActivity.Task[] tasks = app.getTasks(obj, 3);
        if (tasks == null) return true;
        for (int i = 0; tasks[i] != null; i++)
		{
            if (((PicMan.ActiveAnimation) tasks[i]).is_busy_tracks(tracks)) return false;
		}
        return true;
    }

    public static void onDestroy()
	{
        // The pool exists only after InitSound has reached its constructor, so the check skips
        // stopping sounds when sound setup never ran.
        if (sound_pool != null) stop_all_sounds();
    }

    /**
     * Only action code 0 is handled; any other returns false. When a kind-5 task exists and
     * UI.bmp_state is 2, y is shifted by UI.bmp_y into form space, and a touch inside the form is
     * passed on relative to the form's corner. Every other action-0 touch is consumed by returning
     * true.
     */
    public static boolean OnTouch(int x, int y, int action)
    {
        if (action != 0) return false;
        MainActivity.Task form_task = MainActivity.getFirstTasks(5);
        if (form_task != null && UI.bmp_state == 2)
        {
            UIForm form = (UIForm) form_task;
            // Example: y 250 with bmp_y 100 gives form_y 150, and for a form at (20, 100) the form
            // receives (x - 20, 50).
            int form_y = y - UI.bmp_y;
            if (form.contains(x, form_y)) return form.onTouch(x - form.x, form_y - form.y);
        }
        return true;
    }

    /**
     * During the game loop any key moves the script into stop mode, sets scr_res to -1 and
     * advances the script at once. In every other mode the key is reported as not handled.
     */
    public static boolean OnKey(int key)
    {
        //показ вопроса прерывается любой клавишей
        if (ScriptManager.script_mode == ScriptManager.SCM_GAME_LOOP)
        {
            ScriptManager.script_mode = ScriptManager.SCM_STOP_GAME;
            MainActivity.scr_res = -1;
            MainActivity.avar_next_scm();
            return true;
        }
        return false;
    }

	/*в 2 строки*/
	static class GamePerson
	{
        /**
         * Counter shared by all persons. Each new person takes the current value, then it rises by
         * 0.05 and wraps back to 1 once past 1.3, so consecutive people get slightly different
         * speech rates.
         */
        private static float var_say_sound_speed = 1f;
        public float say_sound_speed;

		/**
		 * Screen box of the person. set_position, add_x, add_y, recalc_wh and the walk task all
		 * keep x2 = x1 + width and y2 = y1 + height.
		 */
		public float x1, x2, y1, y2;
		/**
		 * Unscaled size, taken from the body image width, with height set to half of that width.
		 */
		public int width, height;
		public boolean visible = true;
		PicMan picman;
		/**
		 * Scaled copies of width and height, used only for the shadow oval in DrawScene.
		 */
		int scal_width, scal_height;
        int front;
		/**
		 * Reused for every shadow draw, so DrawScene allocates nothing per frame.
		 */
		private final RectF shadow_rect = new RectF();
        boolean show_shadow=true;
        /**
         * Unscaled offsets from the box corner to where the bitmap is drawn: draw_dx1 is used when
         * facing normally and draw_dx2 when mirrored.
         */
        public int draw_dy, draw_dx1, draw_dx2;
        int say_speed=50;
        int[] leg_sounds = new int[]{ -1,-1,-1 };
        /**
         * Kept in 0..4 by addMood and starting at 2; it indexes mood_mouth and mood_eyes.
         */
        private int mood;
        /**
         * When true, free() returns at once, so a person reused across scenes keeps its PicMan.
         */
        boolean dont_free=false;
         
        public GamePerson(PicMan.Person pers, PicMan.Garb garb, PicMan.ObjThing hand0_thing, PicMan.ObjThing hand1_thing)
        {
            // The PicMan must exist before init_, because recalc_wh reads its image sizes.
            picman = new PicMan(pers, garb, hand0_thing, hand1_thing);
            init_();
        }

        /**
         * Set by walk_to when the target lies to the left; DrawScene then flips the bitmap
         * horizontally.
         */
        boolean mirror=false;
        /**
         * Last cloud made by Say_ for this person, so a new line can stop the old one and
         * stop_all_clouds can find it.
         */
        Clouds.Cloud cloud=null;

        /**
         * Clamps to 0..4. Example: mood 3 plus 2 gives 4, and mood 1 minus 3 gives 0.
         */
        private void addMood(int m)
		{
            mood += m;
            mood = (mood < 0) ? 0 : (mood > 4) ? 4 : mood;
        }
		
		/**
		 * Mood starts at 2, the middle of the 0..4 range, which maps to mouth frame 0 and eye
		 * frame 1.
		 */
		private void init_()
        {
            mood = 2;

            //картинка и ее размеры
            recalc_wh();
            
            say_sound_speed = var_say_sound_speed;
            var_say_sound_speed += 0.05f;
            if (var_say_sound_speed > 1.3f)
				var_say_sound_speed = 1f;
        }

        /**
         * After this the person has no PicMan, so it must not be drawn or given animations.
         * MiscActionTask checks for a null picman before touching one.
         */
        public void free()
        {
            if (dont_free) return;
            picman.free();
            picman = null;

            cloud = null;
        }
        
        /**
         * Recomputes geometry from the body image of track 1. draw_dy lifts the bitmap so its
         * bottom lines up at half the footprint height. The two x offsets put the bitmap's
         * center_x over the middle of the box in both facings. Example: width 80 and center_x 30
         * give dx1 10 and dx2 70. Unmirrored, pixel 30 lands at 10 + 30 = 40; mirrored, it lands
         * at 70 - 30 = 40.
         */
        private void recalc_wh()
        { 
        	width = picman.imgs_w[1][0];
			height = width/2;
			draw_dy = height / 2 - picman.main_bmp_h;
			draw_dx1 = width / 2 - picman.center_x;
			draw_dx2 = width / 2 + picman.center_x;
        	x2 = x1 + width;
        	y2 = y1 + height;
        	scal_width = (int) (width * picman_scal);
        	scal_height = (int) (height * picman_scal); 
        }
        
        /**
         * Called by DrawScene after PicMan resizes its canvas. Only the geometry is recomputed
         * from the current PicMan images, so the draw offsets match the new bitmap.
         */
        public void setBmp(Bitmap bmp)
        {
        	recalc_wh();
        }
        
        /**
         * Returns four unscaled values relative to the person box: the box centre x, the y of the
         * anchor point, the x just past the head's right edge (head width times 1.1), and the
         * anchor x. The head track is 2 when bt9[2] exists and 1 otherwise.
         */
        public int[] getCordsForTextCloud()
        {
          int[] cords = new int[4];
          int head_tail = 1;
          if (picman.bt9[2] == null) head_tail=1; else head_tail=2;
          int eye_x = (int)(picman.imgs_w[head_tail][0]*0.5f);
          int eye_y = (int)(picman.imgs_h[head_tail][0]*0.25f);
          //без рта облако привязывается к середине головы
          int tail_dx_2 = eye_x, tail_dy_2 = eye_y, tail_wr_2 = 0;
          // With a mouth image on track 8, the anchor takes the mouth's offsets, its y is pushed
          // down by twice the mouth height, and its x is pulled back by half the mouth width.
          if (picman.bt9[8] != null) { tail_dx_2 = picman.tails_dx[8]; tail_dy_2 = picman.tails_dy[8] + picman.imgs_h[8][0] * 2; tail_wr_2 = picman.imgs_w[8][0]; }
    					
  		  cords[0] = width / 2;
  		  // Starts from the top of the track-0 image and adds the head offset and the anchor y.
  		  cords[1] = height/2 - picman.imgs_h[0][0] + picman.tails_dy[head_tail] + tail_dy_2;
		  // Left edge of the head relative to the box. Because width equals the body image width,
		  // the first terms cancel. Example: width 80 gives 40 - t1 - 40 + t_head, which is 0 when
		  // the head track is 1.
		  int ourx = width/2 - picman.tails_dx[1] - picman.imgs_w[1][0]/2 + picman.tails_dx[head_tail];
  		  cords[2] = (int) (picman.imgs_w[head_tail][0]*1.1f) + ourx;
  		  cords[3] = ourx + tail_dx_2 - tail_wr_2/2;
  		  return cords;
        }
        
        /**
         * Sets the corner and moves x2/y2 with it; the add_ methods shift both edges by the same
         * amount.
         */
        public void set_position(float x, float y)
		{ 
    	  x1 = x; x2 = x1 + width;
    	  y1 = y; y2 = y1 + height;
        }
        public void add_x(float x)
		{  x1 += x; x2 += x;
        }
        public void add_y(float y)
		{  y1 += y; y2 += y;
        }
	}

	static class GameAPI
	{
		/**
		 * The persistent hidden person built in Init.
		 */
		public static GamePerson man;

		/**
		 * A single set of walk state: a new walk_to overwrites the mover and target of any walk
		 * still running.
		 */
		private static MainActivity.Task walk_aa;  //как идем
		private static GamePerson walk_man;        //кто идет
		private static float walk_need_x, walk_need_y, walk_speed;

		public static float[] ques_scen_pos = new float[]{ 0,0, 0.6f,0,  0,0, 0,0, 0,0, 0,0,  0,0, 0,0, 0,0, 0,0,  0.3f,0, 0,0, 0,0, 0,0,  0.5f,0, 0.8f,0.7f,  0.7f,0.8f };

		/**
		 * One Chapter object shared by slots 2 and 3 of ques_chapters.
		 */
		static Chapter mayak = new Chapter(PicMan.pers[73], PicMan.garbs[26], null, null);
		/**
		 * One entry per question index, 34 in all. A null means the question has no extra
		 * character. Other entries bundle a person, a garb and up to two hand things.
		 */
		public static final Chapter[] ques_chapters = new Chapter[]{ null, null, GameAPI.mayak, GameAPI.mayak, null, null, null, null,
				null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null,
				new Chapter(PicMan.pers[74], PicMan.garbs[41], new PicMan.ObjThing(PicMan.things[192]), null),
				new Chapter(PicMan.pers[75], PicMan.garbs[26], null, null),
				new Chapter(PicMan.pers[76], PicMan.garbs[42], new PicMan.ObjThing(PicMan.things[82]), null),
				new Chapter(PicMan.pers[77], PicMan.garbs[26], null, null) };
		/**
		 * Background file per question index, 34 entries, with some files used by more than one
		 * index.
		 */
		public static String[] ques_files = new String[]{ "1.jpg", "2.jpg", "3.jpg", "4.jpg", "5.jpg", "6.jpg", "7.jpg", "8.jpg",
				"9.jpg", "10.jpg", "11.jpg", "12.jpg", "13.jpg", "14.jpg", "14.jpg", "16.jpg", "17.jpg", "18.jpg",
				"19.jpg", "20.jpg", "21.jpg", "22.jpg", "23.jpg", "24.jpg", "25.jpg", "26.jpg", "27.jpg", "28.jpg",
				"29.jpg", "30.jpg", "22.jpg", "31.jpg", "30.jpg", "30.jpg" };
		//номера вопросов по уровням
		public static final int[][] levels_quns = new int[][]{ {0, 1, 10, 30, 26, 13, 23, 2, 16, 28, 29},
				{15, 17, 18, 31, 4, 6, 7, 14, 32, 11, 20, 9}, {21, 25, 5, 3, 19, 12, 8, 33, 27, 22, 24} };
		/**
		 * Question texts, one for each index 0..33. levels_quns groups these indices into three
		 * levels of 11, 12 and 11, with each index used exactly once. The '#p' markers are part of
		 * the text. In anrs below, each question has four answer options, and each option is
		 * stored as one or two words.
		 */
		public static final String[] quns = new String[]{ "\u041d\u043e\u0432\u043e\u043a\u0443\u0437\u043d\u0435\u0446\u043a \u043e\u0441\u043d\u043e\u0432\u0430\u043d \u0432 1618\u0433. \u0432\u043e\u0437\u043b\u0435 \u0432\u043f\u0430\u0434\u0435\u043d\u0438\u044f \u0440.\u041a\u043e\u043d\u0434\u043e\u043c\u044b \u0432 \u0440.\u0422\u043e\u043c\u044c.#p \u0412 1620\u0433. \u0431\u044b\u043b \u043f\u0435\u0440\u0435\u043d\u0435\u0441\u0435\u043d \u043d\u0430 \u043c\u0435\u0441\u0442\u043e, \u0433\u0434\u0435 \u0442\u0435\u043f\u0435\u0440\u044c \u043d\u0430\u0445\u043e\u0434\u0438\u0442\u0441\u044f \u041a\u0443\u0437\u043d\u0435\u0446\u043a\u0430\u044f \u043a\u0440\u0435\u043f\u043e\u0441\u0442\u044c.#p \u041a\u0430\u043a \u043d\u0430\u0437\u044b\u0432\u0430\u043b\u043e\u0441\u044c \u0432 \u0442\u043e\u0442 \u043c\u043e\u043c\u0435\u043d\u0442 \u043f\u043e\u0441\u0435\u043b\u0435\u043d\u0438\u0435?",
				"\u0421\u043e\u0432\u0440\u0435\u043c\u0435\u043d\u043d\u044b\u0439 \u041d\u043e\u0432\u043e\u043a\u0443\u0437\u043d\u0435\u0446\u043a \u0431\u044b\u043b \u043e\u0431\u0440\u0430\u0437\u043e\u0432\u0430\u043d \u0432 \u043d\u0430\u0447\u0430\u043b\u0435 30-\u0445 \u0433\u043e\u0434\u043e\u0432, \u0432\u043e \u0432\u0440\u0435\u043c\u044f \u0441\u0442\u0440\u043e\u0438\u0442\u0435\u043b\u044c\u0441\u0442\u0432\u0430 \u041a\u041c\u041a.#p \u041a\u0430\u043a \u043d\u0430\u0437\u044b\u0432\u0430\u043b\u0441\u044f \u0433\u043e\u0440\u043e\u0434 \u0432 \u043f\u0435\u0440\u0438\u043e\u0434  1932-1961 \u0433\u043e\u0434\u043e\u0432?",
				"\u041c\u043e\u0438 \u0441\u043b\u043e\u0432\u0430 \u0432\u0441\u0442\u0440\u0435\u0447\u0430\u044e\u0442 \u043f\u0440\u0438\u0435\u0437\u0436\u0438\u0445 \u043d\u0430 \u0432\u043e\u043a\u0437\u0430\u043b\u0435 \u041d\u043e\u0432\u043e\u043a\u0443\u0437\u043d\u0435\u0446\u043a\u0430.#p \u041c\u043e\u0439 \u043f\u0430\u043c\u044f\u0442\u043d\u0438\u043a \u0441\u0442\u043e\u0438\u0442 \u043d\u0430 \u043f\u043b\u043e\u0449\u0430\u0434\u0438, \u043d\u0430\u0437\u0432\u0430\u043d\u043d\u043e\u0439 \u0432 \u0447\u0435\u0441\u0442\u044c \u043c\u0435\u043d\u044f.#p \u041d\u043e \u044f \u043d\u0438\u043a\u043e\u0433\u0434\u0430 \u043d\u0435 \u0431\u044b\u043b \u0432 \u041a\u0443\u0437\u0431\u0430\u0441\u0441\u0435.#p \u041a\u0442\u043e \u044f?",
				"\u0412 1957 \u043f\u043b\u043e\u0449\u0430\u0434\u044c \u043d\u0430 \u043f\u0435\u0440\u0435\u0441\u0435\u0447\u0435\u043d\u0438\u0438 \u043f\u0440\u043e\u0441\u043f\u0435\u043a\u0442\u0430 \u041c\u0435\u0442\u0430\u043b\u043b\u0443\u0440\u0433\u043e\u0432 \u0438 \u0443\u043b\u0438\u0446\u044b \u041e\u0440\u0434\u0436\u043e\u043d\u0438\u043a\u0438\u0434\u0437\u0435 \u043d\u0430\u0437\u0432\u0430\u043b\u0438 \u0432 \u0447\u0435\u0441\u0442\u044c \u043c\u0435\u043d\u044f.#p \u0410 \u0432 \u043a\u0430\u043a\u043e\u043c \u0433\u043e\u0434\u0443 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u043b\u0438 \u0437\u043d\u0430\u043c\u0435\u043d\u0438\u0442\u044b\u0439 \u043f\u0430\u043c\u044f\u0442\u043d\u0438\u043a? ",
				"\u0412 \u0447\u0435\u0441\u0442\u044c \u043d\u0435\u0433\u043e \u043d\u0430\u0437\u0432\u0430\u043d \u043e\u0434\u0438\u043d \u0438\u0437 \u043f\u0440\u043e\u0441\u043f\u0435\u043a\u0442\u043e\u0432 \u0433\u043e\u0440\u043e\u0434\u0430.#p \u041e\u043d \u043f\u0440\u043e\u0435\u043a\u0442\u0438\u0440\u043e\u0432\u0430\u043b \u041a\u041c\u041a, \u043d\u043e \u0438\u0437-\u0437\u0430 \u0441\u043c\u0435\u0440\u0442\u0438 (1920) \u043d\u0435 \u0437\u0430\u0441\u0442\u0430\u043b \u043d\u0430\u0447\u0430\u043b\u043e \u0441\u0442\u0440\u043e\u0438\u0442\u0435\u043b\u044c\u0441\u0442\u0432\u0430.#p \u042d\u0442\u0430 \u0440\u0430\u0431\u043e\u0442\u0430 \u0434\u043e\u0441\u0442\u0430\u043b\u0430\u0441\u044c \u0435\u0433\u043e \u0434\u0440\u0443\u0433\u0443 - \u0418.\u041f.\u0411\u0430\u0440\u0434\u0438\u043d\u0443.#p \u041e \u043a\u043e\u043c \u0440\u0435\u0447\u044c?",
				"\u0412 \u0447\u0435\u0441\u0442\u044c \u043d\u0435\u0433\u043e \u043d\u0430\u0437\u0432\u0430\u043d \u043e\u0434\u0438\u043d \u0438\u0437 \u043f\u0440\u043e\u0441\u043f\u0435\u043a\u0442\u043e\u0432 \u0433\u043e\u0440\u043e\u0434\u0430.#p \u0413\u043b\u0430\u0432\u043d\u044b\u0439 \u0438\u043d\u0436\u0435\u043d\u0435\u0440 \u041a\u0443\u0437\u043d\u0435\u0446\u043a\u0441\u0442\u0440\u043e\u044f \u0438 \u0434\u0440\u0443\u0433 \u041c.\u041a.\u041a\u0443\u0440\u0430\u043a\u043e.#p \u0420\u0443\u043a\u043e\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044c \u0441\u0442\u0440\u043e\u0438\u0442\u0435\u043b\u044c\u0441\u0442\u0432\u0430 \u041a\u041c\u041a (1929-1936), \u0438 \u0435\u0433\u043e \u0442\u0435\u0445\u043d\u0438\u0447\u0435\u0441\u043a\u0438\u0439 \u0434\u0438\u0440\u0435\u043a\u0442\u043e\u0440.#p \u041a\u0442\u043e \u044d\u0442\u043e?",
				"\u0417\u0421\u041c\u041a - \u043f\u044f\u0442\u044b\u0439 \u043f\u043e \u0432\u0435\u043b\u0438\u0447\u0438\u043d\u0435 \u043c\u0435\u0442\u0430\u043b\u043b\u0443\u0440\u0433\u0438\u0447\u0435\u0441\u043a\u0438\u0439 \u043a\u043e\u043c\u0431\u0438\u043d\u0430\u0442 \u0432 \u0420\u043e\u0441\u0441\u0438\u0438.#p \u0412 \u043a\u0430\u043a\u043e\u043c \u0433\u043e\u0434\u0443 \u043e\u043d \u0431\u044b\u043b \u0437\u0430\u043f\u0443\u0449\u0435\u043d?",
				"\u0412 \u0435\u0433\u043e \u0447\u0435\u0441\u0442\u044c \u043d\u0430\u0437\u0432\u0430\u043d\u0430 \u0443\u043b\u0438\u0446\u0430 \u0438 \u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u0432 \u041d\u043e\u0432\u043e\u043a\u0443\u0437\u043d\u0435\u0446\u043a\u0435.#p \u0414\u0438\u0440\u0435\u043a\u0442\u043e\u0440 \u0417\u0421\u041c\u041a (1962-1974).#p \u0415\u0433\u043e \u0431\u044e\u0441\u0442 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d \u0432\u043e\u0437\u043b\u0435 \u0432\u0445\u043e\u0434\u0430 \u0432 \u041a\u0443\u0437\u043d\u0435\u0446\u043a\u0438\u0439 \u0438\u043d\u0434\u0443\u0441\u0442\u0440\u0438\u0430\u043b\u044c\u043d\u044b\u0439 \u0442\u0435\u0445\u043d\u0438\u043a\u0443\u043c.#p \u041a\u0442\u043e \u044d\u0442\u043e?",
				"\u0412 \u043a\u0430\u043a\u043e\u043c \u0433\u043e\u0434\u0443 \u043f\u043e\u0441\u0442\u0440\u043e\u0435\u043d \u041a\u0443\u0437\u043d\u0435\u0446\u043a\u0438\u0439 \u0437\u0430\u0432\u043e\u0434 \u0444\u0435\u0440\u0440\u043e\u0441\u043f\u043b\u0430\u0432\u043e\u0432?",
				"\u041d\u043e\u0432\u043e\u043a\u0443\u0437\u043d\u0435\u0446\u043a\u0438\u0439 \u0430\u043b\u044e\u043c\u0438\u043d\u0438\u0435\u0432\u044b\u0439 \u0437\u0430\u0432\u043e\u0434 \u044f\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u043f\u044f\u0442\u044b\u043c \u043f\u043e \u0432\u0435\u043b\u0438\u0447\u0438\u043d\u0435 \u043f\u0440\u043e\u0438\u0437\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u0435\u043c \u0430\u043b\u044e\u043c\u0438\u043d\u0438\u044f \u0432 \u0420\u043e\u0441\u0441\u0438\u0438.#p \u0412 \u043a\u0430\u043a\u043e\u043c \u0433\u043e\u0434\u0443 \u043e\u043d \u0431\u044b\u043b \u0437\u0430\u043f\u0443\u0449\u0435\u043d?",
				"\u0421\u0442\u0440\u043e\u0439\u043a\u043e\u0439 \u041a\u041c\u041a \u0440\u0443\u043a\u043e\u0432\u043e\u0434\u0438\u043b \u0418.\u041f.\u0411\u0430\u0440\u0434\u0438\u043d.#p \u0421\u043e \u0434\u043d\u044f \u043d\u0430\u0447\u0430\u043b\u0430 \u0441\u0442\u0440\u043e\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0445 \u0440\u0430\u0431\u043e\u0442, \u0438 \u0434\u043e \u043c\u043e\u043c\u0435\u043d\u0442\u0430 \u0432\u044b\u043f\u0443\u0441\u043a\u0430 \u043f\u0435\u0440\u0432\u043e\u0439 \u043f\u0440\u043e\u0434\u0443\u043a\u0446\u0438\u0438 \u043f\u0440\u043e\u0448\u043b\u043e 1000 \u0434\u043d\u0435\u0439.#p \u0412 \u043a\u0430\u043a\u043e\u043c \u0433\u043e\u0434\u0443 \u043a\u043e\u043c\u0431\u0438\u043d\u0430\u0442 \u0431\u044b\u043b \u0437\u0430\u043f\u0443\u0449\u0435\u043d?",
				"\u0412 \u043a\u0430\u043a\u043e\u043c \u0433\u043e\u0434\u0443 \u0441\u043e\u0437\u0434\u0430\u043d \u0421\u0438\u0431\u0438\u0440\u0441\u043a\u0438\u0439 \u0433\u043e\u0441\u0443\u0434\u0430\u0440\u0441\u0442\u0432\u0435\u043d\u043d\u044b\u0439 \u0438\u043d\u0434\u0443\u0441\u0442\u0440\u0438\u0430\u043b\u044c\u043d\u044b\u0439 \u0443\u043d\u0438\u0432\u0435\u0440\u0441\u0438\u0442\u0435\u0442?",
				"\u0421\u043e\u0432\u0435\u0442\u0441\u043a\u0438\u0439 \u0443\u0447\u0451\u043d\u044b\u0439-\u043c\u0435\u0442\u0430\u043b\u043b\u043e\u0432\u0435\u0434, \u0434\u043e\u043a\u0442\u043e\u0440 \u0442\u0435\u0445\u043d\u0438\u0447\u0435\u0441\u043a\u0438\u0445 \u043d\u0430\u0443\u043a.#p \u0417\u0430\u0432\u0435\u0434\u0443\u044e\u0449\u0438\u0439 \u043a\u0430\u0444\u0435\u0434\u0440\u043e\u0439 \u0444\u0438\u0437\u0438\u043a\u0438 \u043c\u0435\u0442\u0430\u043b\u043b\u043e\u0432 \u0432 \u0421\u0438\u0431\u0413\u0418\u0423.#p \u0412 \u0435\u0433\u043e \u0447\u0435\u0441\u0442\u044c \u043d\u0430\u0437\u0432\u0430\u043d\u0430 \u0443\u043b\u0438\u0446\u0430 \u0432 \u041d\u043e\u0432\u043e\u043a\u0443\u0437\u043d\u0435\u0446\u043a\u0435 \u0432 1968 \u0433\u043e\u0434\u0443.#p \u041a\u0442\u043e \u044d\u0442\u043e?",
				"\u0421\u043a\u043e\u043b\u044c\u043a\u043e \u0440\u0430\u0439\u043e\u043d\u043e\u0432 \u0432 \u0433\u043e\u0440\u043e\u0434\u0435 \u041d\u043e\u0432\u043e\u043a\u0443\u0437\u043d\u0435\u0446\u043a\u0435?",
				"\u041a\u0430\u043a\u043e\u0439 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u043d\u044b\u0439 \u043a\u043e\u0434 \u0433\u043e\u0440\u043e\u0434\u0430 \u041d\u043e\u0432\u043e\u043a\u0443\u0437\u043d\u0435\u0446\u043a? ",
				"\u0412 \u043a\u0430\u043a\u043e\u043c \u0440\u0430\u0439\u043e\u043d\u0435 \u041d\u043e\u0432\u043e\u043a\u0443\u0437\u043d\u0435\u0446\u043a\u0430 \u043d\u0430\u0445\u043e\u0434\u0438\u0442\u0441\u044f \u0421\u043f\u0430\u0441\u043e-\u041f\u0440\u0435\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0441\u043a\u0438\u0439 \u0441\u043e\u0431\u043e\u0440?",
				"\u041a\u0443\u0437\u043d\u0435\u0446\u043a\u0430\u044f \u043a\u0440\u0435\u043f\u043e\u0441\u0442\u044c \u043f\u043e\u0441\u0442\u0440\u043e\u0435\u043d\u0430 \u0432 1800-1820 \u0433\u043e\u0434\u0430\u0445 \u043f\u043e \u0440\u0430\u0441\u043f\u043e\u0440\u044f\u0436\u0435\u043d\u0438\u044e \u0438\u043c\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u0430 \u041f\u0430\u0432\u043b\u0430 I,#p \u0434\u043b\u044f \u0437\u0430\u0449\u0438\u0442\u044b \u043e\u0442 \u041a\u0438\u0442\u0430\u0439\u0441\u043a\u043e\u0439 \u0443\u0433\u0440\u043e\u0437\u044b.#p \u0421\u043a\u043e\u043b\u044c\u043a\u043e \u0440\u0430\u0437 \u043e\u043d\u0430 \u0443\u0447\u0430\u0441\u0442\u0432\u043e\u0432\u0430\u043b\u0430 \u0432 \u0432\u043e\u0435\u043d\u043d\u044b\u0445 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044f\u0445? ",
				"\u0412 1870\u0433. \u043d\u0430 \u041a\u0443\u0437\u043d\u0435\u0446\u043a\u043e\u0439 \u043a\u0440\u0435\u043f\u043e\u0441\u0442\u0438 \u0431\u044b\u043b\u0430 \u0442\u044e\u0440\u044c\u043c\u0430 \u0422\u043e\u043c\u0441\u043a\u043e\u0439 \u0433\u0443\u0431\u0435\u0440\u043d\u0438\u0438 \u0434\u043b\u044f \u0443\u0433\u043e\u043b\u043e\u0432\u043d\u044b\u0445 \u043f\u0440\u0435\u0441\u0442\u0443\u043f\u043d\u0438\u043a\u043e\u0432.#p \u041f\u043e\u0437\u0436\u0435 \u043a\u0440\u0435\u043f\u043e\u0441\u0442\u044c \u0440\u0430\u0437\u0433\u0440\u0430\u0431\u0438\u043b\u0438 \u0438 \u0440\u0430\u0437\u0440\u0443\u0448\u0438\u043b\u0438 \u043d\u0430 \u0434\u043e\u043b\u0433\u0438\u0435 \u0433\u043e\u0434\u044b.#p \u0412 \u043a\u0430\u043a\u0438\u0445 \u0433\u043e\u0434\u0430\u0445 \u044d\u0442\u043e \u043f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u043e?",
				"\u0410 \u043a\u043e\u0433\u0434\u0430 \u043a\u0440\u0435\u043f\u043e\u0441\u0442\u044c \u0431\u044b\u043b\u0430 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0430, \u0438 \u043e\u0431\u0440\u0435\u043b\u0430 \u0441\u043e\u0432\u0440\u0435\u043c\u0435\u043d\u043d\u044b\u0439 \u0432\u0438\u0434?",
				"\u0414\u043e\u043c \u043a\u0443\u043f\u0446\u0430 \u0424\u043e\u043d\u0430\u0440\u0435\u0432\u0430 \u0431\u044b\u043b \u043f\u043e\u0441\u0442\u0440\u043e\u0435\u043d \u0432 \u0441\u0435\u0440\u0435\u0434\u0438\u043d\u0435 19 \u0432\u0435\u043a\u0430.#p \u0421\u0435\u0439\u0447\u0430\u0441 \u044d\u0442\u043e \u043c\u0443\u0437\u0435\u0439 \u0438 \u043f\u0430\u043c\u044f\u0442\u043d\u0438\u043a \u0430\u0440\u0445\u0438\u0442\u0435\u043a\u0442\u0443\u0440\u044b \u043c\u0443\u043d\u0438\u0446\u0438\u043f\u0430\u043b\u044c\u043d\u043e\u0433\u043e \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f.#p \u0413\u0434\u0435 \u043e\u043d \u043d\u0430\u0445\u043e\u0434\u0438\u0442\u0441\u044f? ",
				"\u0412 \u041a\u0443\u0437\u043d\u0435\u0446\u043a\u0435 \u0424\u0435\u0434\u043e\u0440 \u0414\u043e\u0441\u0442\u043e\u0435\u0432\u0441\u043a\u0438\u0439 \u043f\u0440\u043e\u0431\u044b\u043b \u043e\u043a\u043e\u043b\u043e 20 \u0434\u043d\u0435\u0439.#p \u0418\u043c\u0435\u043d\u043d\u043e \u0442\u0443\u0442, \u0432 \u041e\u0434\u0438\u0433\u0438\u0442\u0440\u0438\u0435\u0432\u0441\u043a\u043e\u0439 \u0446\u0435\u0440\u043a\u0432\u0438, \u0432 1857\u0433. \u043e\u043d \u043e\u0431\u0432\u0435\u043d\u0447\u0430\u043b\u0441\u044f \u0441 \u041c\u0430\u0440\u0438\u0435\u0439 \u0418\u0441\u0430\u0435\u0432\u043e\u0439.#p \u0413\u0434\u0435 \u043d\u044b\u043d\u0435 \u043d\u0430\u0445\u043e\u0434\u0438\u0442\u0441\u044f \u043c\u0443\u0437\u0435\u0439 \u0414\u043e\u0441\u0442\u043e\u0435\u0432\u0441\u043a\u043e\u0433\u043e? ",
				"\u0412 60-\u0445 \u0433. \u043d\u0430 \u043c\u0435\u0441\u0442\u0435 \u0414\u0432\u043e\u0440\u0446\u0430 \u0421\u043f\u043e\u0440\u0442\u0430 \u0431\u044b\u043b\u0430 \u0434\u0435\u0440\u0435\u0432\u044f\u043d\u043d\u0430\u044f \u043a\u043e\u0440\u043e\u0431\u043a\u0430, \u0431\u0435\u0437 \u0442\u0440\u0438\u0431\u0443\u043d.#p \u0412 1976 \u043d\u0430\u0447\u0430\u043b\u043e\u0441\u044c \u0441\u0442\u0440\u043e\u0438\u0442\u0435\u043b\u044c\u0441\u0442\u0432\u043e \u043a\u0440\u044b\u0442\u043e\u0433\u043e \u0441\u0442\u0430\u0434\u0438\u043e\u043d\u0430, \u0438 \u0437\u0430\u043a\u043e\u043d\u0447\u0438\u043b\u043e\u0441\u044c \u0432 1984\u0433.#p \u041a\u0430\u043a\u043e\u0432\u0430 \u0432\u043c\u0435\u0441\u0442\u0438\u043c\u043e\u0441\u0442\u044c \u0441\u0442\u0430\u0434\u0438\u043e\u043d\u0430?",
				"\u041d\u0430 \u0444\u043e\u0442\u043e \u043f\u0430\u043c\u044f\u0442\u043d\u0438\u043a \u0411\u0443\u043b\u0433\u0430\u043a\u043e\u0432\u0443 \u0438 \u0422\u043e\u043b\u0441\u0442\u043e\u043c\u0443.#p \u0427\u0442\u043e \u044d\u0442\u043e \u0437\u0430 \u0437\u0434\u0430\u043d\u0438\u0435, \u0432 \u041a\u0443\u0437\u043d\u0435\u0446\u043a\u043e\u043c \u0440\u0430\u0439\u043e\u043d\u0435 \u0433\u043e\u0440\u043e\u0434\u0430?",
				"\u0427\u0442\u043e \u043d\u0430 \u0444\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u0438?",
				"\u0412 \u0420\u043e\u0441\u0441\u0438\u0438 \u0446\u0438\u0440\u043a\u0438 \u0435\u0441\u0442\u044c \u0442\u043e\u043b\u044c\u043a\u043e \u0432 \u043e\u0431\u043b\u0430\u0441\u0442\u043d\u044b\u0445 \u0446\u0435\u043d\u0442\u0440\u0430\u0445.#p \u041d\u043e\u0432\u043e\u043a\u0443\u0437\u043d\u0435\u0446\u043a \u043e\u0434\u0438\u043d \u0438\u0437 \u0438\u0441\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0439.#p \u0412 1967\u0433. \u0437\u0430\u0431\u0438\u043b\u0438 \u043f\u0435\u0440\u0432\u0443\u044e \u0441\u0432\u0430\u044e, \u0430 \u0432 1974\u0433. \u0446\u0438\u0440\u043a \u0434\u0430\u043b \u043f\u0435\u0440\u0432\u043e\u0435 \u043f\u0440\u0435\u0434\u0441\u0442\u0430\u0432\u043b\u0435\u043d\u0438\u0435.#p \u041a\u0430\u043a\u043e\u0432\u0430 \u0435\u0433\u043e \u0432\u043c\u0435\u0441\u0442\u0438\u043c\u043e\u0441\u0442\u044c?",
				"\u0427\u0442\u043e \u043d\u0430 \u0444\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u0438?",
				"\u0427\u0442\u043e \u043d\u0430 \u0444\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u0438?",
				"\u041f\u0430\u043c\u044f\u0442\u043d\u0438\u043a \u043a 50-\u043b\u0435\u0442\u0438\u044e \u0421\u0421\u0421\u0420 \u043e\u0442\u043a\u0440\u044b\u0442 \u0432 1972\u0433.#p \u0428\u043f\u0438\u043b\u044c (24\u043c) \u043e\u043a\u0440\u0443\u0436\u0430\u044e\u0442 \u0431\u0435\u0442\u043e\u043d\u043d\u044b\u0435 \u043b\u0435\u043f\u0435\u0441\u0442\u043a\u0438.#p \u041a\u0430\u0436\u0434\u044b\u0439 \u0441\u0438\u043c\u0432\u043e\u043b\u0438\u0437\u0438\u0440\u0443\u0435\u0442 \u043e\u0434\u043d\u0443 \u0440\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0443 \u0421\u0421\u0421\u0420 \u0438 \u0438\u043c\u0435\u0435\u0442 \u0432\u044b\u043a\u043e\u0432\u0430\u043d\u043d\u044b\u0439 \u0432 \u043c\u0435\u0442\u0430\u043b\u043b\u0435 \u0435\u0435 \u0433\u0435\u0440\u0431.#p \u0421\u043a\u043e\u043b\u044c\u043a\u043e \u043b\u0435\u043f\u0435\u0441\u0442\u043a\u043e\u0432?",
				"\u0413\u0434\u0435 \u043d\u0430\u0445\u043e\u0434\u0438\u0442\u0441\u044f \u0421\u0418\u0417\u041e-2 (\u0442\u044e\u0440\u044c\u043c\u0430)?",
				"\u0427\u0442\u043e \u043d\u0430 \u0444\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u0438?",
				"\u042f \u0440\u043e\u0434\u0438\u043b\u0441\u044f \u0432 \u041d\u043e\u0432\u043e\u043a\u0443\u0437\u043d\u0435\u0446\u043a\u0435 \u0432 1988\u0433. \u0438 \u0432\u044b\u0440\u043e\u0441 \u0432 \u041d\u043e\u0432\u043e\u0438\u043b\u044c\u0438\u043d\u0441\u043a\u043e\u043c \u0440\u0430\u0439\u043e\u043d\u0435.#p \u0412 18 \u043b\u0435\u0442 \u0434\u0435\u0431\u044e\u0442\u0438\u0440\u043e\u0432\u0430\u043b \u0432 \u043e\u0441\u043d\u043e\u0432\u0435 \u00ab\u041c\u0435\u0442\u0430\u043b\u043b\u0443\u0440\u0433\u0430\u00bb.#p \u0421\u0435\u0439\u0447\u0430\u0441 \u044f \u0438\u0433\u0440\u043e\u043a \u043a\u043b\u0443\u0431\u0430 \u041d\u0425\u041b \u00ab\u041a\u043e\u043b\u0430\u043c\u0431\u0443\u0441\u00bb \u0438 \u0441\u0431\u043e\u0440\u043d\u043e\u0439 \u0420\u043e\u0441\u0441\u0438\u0438.#p \u041a\u0442\u043e \u044f?",
				"\u042f \u0440\u043e\u0434\u0438\u043b\u0441\u044f \u0432 1963\u0433. \u0433\u043e\u0434\u0443 \u0432 \u0422\u0443\u043b\u0435, \u043d\u043e \u0432\u044b\u0440\u043e\u0441 \u0432 \u041d\u043e\u0432\u043e\u043a\u0443\u0437\u043d\u0435\u0446\u043a\u0435.#p \u041d\u0430\u0440\u043e\u0434\u043d\u044b\u0439 \u0430\u0440\u0442\u0438\u0441\u0442 \u0420\u0424, \u0440\u0435\u0436\u0438\u0441\u0441\u0435\u0440 \u0442\u0435\u0430\u0442\u0440\u0430, \u0441\u0446\u0435\u043d\u0430\u0440\u0438\u0441\u0442.#p \u041c\u043e\u0439 \u043e\u0431\u0440\u0430\u0437 \u043f\u043e\u0441\u043b\u0443\u0436\u0438\u043b \u043f\u0440\u043e\u0442\u043e\u0442\u0438\u043f\u043e\u043c \u0433\u043b\u0430\u0432\u043d\u043e\u0433\u043e \u0433\u0435\u0440\u043e\u044f \u0438\u0433\u0440\u044b GTA 4.#p \u041a\u0442\u043e \u044f?",
				"\u042f \u0440\u043e\u0434\u0438\u043b\u0441\u044f \u0432 1969\u0433. \u0432 \u041a\u0438\u0441\u0435\u043b\u0435\u0432\u0441\u043a\u0435.#p \u0421 2010 \u0431\u044b\u043b \u0437\u0430\u043c. \u0433\u0443\u0431\u0435\u0440\u043d\u0430\u0442\u043e\u0440\u0430 \u041a\u0435\u043c\u0435\u0440\u043e\u0432\u0441\u043a\u043e\u0439 \u043e\u0431\u043b\u0430\u0441\u0442\u0438 \u043f\u043e \u043f\u0440\u043e\u043c\u044b\u0448\u043b\u0435\u043d\u043d\u043e\u0441\u0442\u0438 \u0438 \u0442\u0440\u0430\u043d\u0441\u043f\u043e\u0440\u0442\u0443.#p \u041d\u044b\u043d\u0435 \u0436\u0438\u0432\u0443 \u0438 \u0440\u0430\u0431\u043e\u0442\u0430\u044e \u0432 \u041d\u043e\u0432\u043e\u043a\u0443\u0437\u043d\u0435\u0446\u043a\u0435.#p \u041a\u0442\u043e \u044f?",
				"\u042f \u0440\u043e\u0434\u0438\u043b\u0441\u044f \u0432 1961\u0433. \u0432 \u0422\u0430\u0448\u0442\u0430\u0433\u043e\u043b\u0435.#p \u0421 1983 \u0436\u0438\u043b \u0438 \u0440\u0430\u0431\u043e\u0442\u0430\u043b \u0432 \u041d\u043e\u0432\u043e\u043a\u0443\u0437\u043d\u0435\u0446\u043a\u0435, \u0437\u0430\u043a\u043e\u043d\u0447\u0438\u043b \u0421\u0438\u0431\u0413\u0418\u0423.#p \u041d\u044b\u043d\u0435 - \u0440\u0443\u043a\u043e\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044c \u0444\u0440\u0430\u043a\u0446\u0438\u0438 \u00ab\u0415\u0434\u0438\u043d\u0430\u044f \u0420\u043e\u0441\u0441\u0438\u044f\u00bb \u0432 \u0413\u043e\u0441\u0443\u0434\u0430\u0440\u0441\u0442\u0432\u0435\u043d\u043d\u043e\u0439 \u0414\u0443\u043c\u0435 \u0420\u0424.#p \u041a\u0442\u043e \u044f?" };
		//варианты ответов, первый верный
		public static final String[][][] anrs = new String[][][]{ {{"\u041a\u0443\u0437\u043d\u0435\u0446\u043a\u0438\u0439",
				"\u043e\u0441\u0442\u0440\u043e\u0433"}, {"\u0429\u0435\u0433\u043b\u043e\u0432\u043a\u0430"},
				{"\u0421\u0438\u0431\u0438\u0440\u0441\u043a\u0430\u044f",
				"\u043a\u0440\u0435\u043f\u043e\u0441\u0442\u044c"},
				{"\u0422\u043e\u043c\u0441\u043a\u0438\u0439", "\u0432\u0430\u043b"}},
				{{"\u0421\u0442\u0430\u043b\u0438\u043d\u0441\u043a"}, {"\u041b\u0435\u043d\u0438\u043d\u0441\u043a"},
				{"\u0423\u043b\u044c\u044f\u043d\u043e\u0432\u0441\u043a"},
				{"\u0421\u043e\u0432\u0435\u0442\u0441\u043a"}},
				{{"\u041c\u0430\u044f\u043a\u043e\u0432\u0441\u043a\u0438\u0439"},
				{"\u0415\u0441\u0435\u043d\u0438\u043d"}, {"\u041f\u0443\u0448\u043a\u0438\u043d"},
				{"\u0414\u043e\u0441\u0442\u043e\u0435\u0432\u0441\u043a\u0438\u0439"}},
				{{"1967"}, {"1977"}, {"1987"}, {"1997"}},
				{{"\u041a\u0443\u0440\u0430\u043a\u043e"}, {"\u0415\u0440\u043c\u0430\u043a"},
				{"\u041f\u0438\u0440\u043e\u0433\u043e\u0432"}, {"\u041a\u0443\u0442\u0443\u0437\u043e\u0432"}},
				{{"\u0411\u0430\u0440\u0434\u0438\u043d"}, {"\u0421\u0443\u0432\u043e\u0440\u043e\u0432"},
				{"\u0425\u0438\u0442\u0430\u0440\u043e\u0432"}, {"\u041a\u0443\u0437\u043d\u0435\u0446\u043e\u0432"}},
				{{"1964"}, {"1955"}, {"1945"}, {"1976"}},
				{{"\u041a\u043b\u0438\u043c\u0430\u0441\u0435\u043d\u043a\u043e"},
				{"\u0411\u0435\u0440\u0435\u0437\u043a\u0438\u043d"},
				{"\u041a\u043b\u0438\u043c\u0435\u043d\u043a\u043e"},
				{"\u0418\u0436\u0435\u0432\u0441\u043a\u0438\u0439"}}, {{"1942"}, {"1931"}, {"1965"}, {"1953"}},
				{{"1943"}, {"1931"}, {"1955"}, {"1965"}}, {{"1932"}, {"1920"}, {"1945"}, {"1950"}},
				{{"1930"}, {"1922"}, {"1941"}, {"1950"}},
				{{"\u0413\u0440\u0434\u0438\u043d\u0430"}, {"\u041a\u0438\u0440\u043e\u0432"},
				{"\u0421\u0435\u0447\u0435\u043d\u043e\u0432"}, {"\u041a\u0443\u0442\u0443\u0437\u043e\u0432"}},
				{{"6"}, {"5"}, {"7"}, {"8"}}, {{"3843"}, {"3842"}, {"3844"}, {"3838"}},
				{{"\u041a\u0443\u0437\u043d\u0435\u0446\u043a\u0438\u0439"},
				{"\u0417\u0430\u0432\u043e\u0434\u0441\u043a\u043e\u0439"},
				{"\u041a\u0443\u0439\u0431\u044b\u0448\u0435", "\u0432\u0441\u043a\u0438\u0439"},
				{"\u041e\u0440\u0434\u0436\u043e\u043d\u0438\u043a\u0438",
				"\u0434\u0437\u0435\u0432\u0441\u043a\u0438\u0439"}},
				{{"\u041d\u0438 \u0440\u0430\u0437\u0443"}, {"\u041e\u0434\u0438\u043d"}, {"\u0414\u0432\u0430"},
				{"\u0427\u0435\u0442\u044b\u0440\u0435"}},
				{{"1920-\u0445"}, {"1900-\u0445"}, {"1940-\u0445"}, {"1960-\u0445"}},
				{{"2000"}, {"1990"}, {"1980"}, {"1970"}}, {{"1"}, {"2"}, {"3"}, {"4"}}, {{"1"}, {"2"}, {"3"}, {"4"}},
				{{"7533"}, {"5766"}, {"9500"}, {"12360"}},
				{{"\u0424\u0438\u043b\u0438\u0430\u043b", "\u043c\u0443\u0437\u0435\u044f"},
				{"\u0411\u0438\u0431\u043b\u0438\u043e\u0442\u0435\u043a\u0430"},
				{"\u041c\u0443\u0437\u044b\u043a\u0430\u043b\u044c\u043d\u0430\u044f", "\u0448\u043a\u043e\u043b\u0430"},
				{"\u0411\u0440\u043e\u0448\u0435\u043d\u043d\u044b\u0439", "\u0434\u043e\u043c"}},
				{{"\u041a\u0440\u0430\u0435\u0432\u0435\u0434.", "\u043c\u0443\u0437\u0435\u0439"},
				{"\u0425\u0443\u0434\u043e\u0436\u0435\u0441\u0442\u0432.", "\u043c\u0443\u0437\u0435\u0439"},
				{"\u041a\u0443\u0437\u043d\u0435\u0446\u043a\u0430\u044f",
				"\u043a\u0440\u0435\u043f\u043e\u0441\u0442\u044c"},
				{"\u0411\u0438\u0431\u043b\u0438\u043e\u0442\u0435\u043a\u0430",
				"\u0438\u043c. \u0413\u043e\u0433\u043e\u043b\u044f"}}, {{"1684"}, {"2988"}, {"3200"}, {"4540"}},
				{{"\u041f\u043b\u0430\u043d\u0435\u0442\u0430\u0440\u0438\u0439"},
				{"\u0411\u0438\u0431\u043b\u0438\u043e\u0442\u0435\u043a\u0430"}, {"\u0426\u0438\u0440\u043a"},
				{"\u041c\u0443\u0437\u0435\u0439"}},
				{{"\u0411\u0430\u0441\u0441\u0435\u0439\u043d"},
				{"\u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440.",
				"\u0417\u0430\u043f\u0441\u0438\u0431\u0430"},
				{"\u0422\u043e\u0440\u0433\u043e\u0432\u044b\u0439", "\u0446\u0435\u043d\u0442\u0440"},
				{"\u0410\u044d\u0440\u043e\u043f\u043e\u0440\u0442"}}, {{"15"}, {"12"}, {"18"}, {"20"}},
				{{"2"}, {"1"}, {"3"}, {"4"}},
				{{"\u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440.", "\u0433\u043e\u0440\u043e\u0434\u0430"},
				{"\u0411\u0430\u0441\u0441\u0435\u0439\u043d"}, {"\u041f\u043e\u0447\u0442\u0430\u043c\u0442"},
				{"\u0412\u043e\u0434\u043e\u043a\u0430\u043d\u0430\u043b"}},
				{{"\u0411\u043e\u0431\u0440\u043e\u0432\u0441\u043a\u0438\u0439"},
				{"\u0421\u043e\u0440\u043e\u043a\u0438\u043d"}, {"\u041e\u0440\u043b\u043e\u0432"},
				{"\u0422\u0435\u043b\u0435\u0433\u0438\u043d"}},
				{{"\u041c\u0430\u0448\u043a\u043e\u0432"}, {"\u041f\u0430\u043d\u0438\u043d"},
				{"\u041a\u0443\u0446\u0435\u043d\u043a\u043e"},
				{"\u0415\u0432\u0434\u043e\u043a\u0438\u043c\u043e\u0432"}},
				{{"\u041a\u0443\u0437\u043d\u0435\u0446\u043e\u0432"}, {"\u041c\u0430\u0440\u0442\u0438\u043d"},
				{"\u0422\u0443\u043b\u0435\u0435\u0432"}, {"\u0429\u0443\u043a\u0438\u043d"}},
				{{"\u041d\u0435\u0432\u0435\u0440\u043e\u0432"}, {"\u0412\u0435\u0440\u043e\u0432"},
				{"\u041b\u0430\u0432\u0440\u0438\u043a"}, {"\u041f\u0430\u0432\u043b\u043e\u0432"}} };

		/**
		 * Reused Canvas that generate_fon points at fon_game_bmp before drawing.
		 */
		public static Canvas tmp_canvas = new Canvas();
		/**
		 * Two person slots. DrawScene draws them from the last index to the first, so mans[0] ends
		 * up on top. stop_all_clouds and MiscActionTask scan the same array.
		 */
		public static GamePerson[] mans = new GamePerson[2];

		/**
		 * Shared timer used by sleep(). Its body stops the task only when its ip field equals 1.
		 */
		public static MainActivity.Task sleep_task = new MainActivity.Task(new Runnable()
		{
			@Override
			public void run()
			{
				if (GameAPI.sleep_task.ip == 1)
					GameAPI.sleep_task.Stop(false); }});

		//шаг персонажа к цели по обеим осям
		private static final MainActivity.Task walk_tsk = new MainActivity.Task(new Runnable()
		{
			@Override
			public void run()
			{
				// Each tick moves the person one walk_speed step toward the target on any axis
				// still at least a step away. Once both axes are closer than a step, it snaps to
				// the target and stops both the walk animation and itself. Example: speed 7 from x
				// 100 to 120 gives 107, then 114. x then waits at 114 while y is still far, and
				// snaps to 120 when y arrives.
				float x1 = walk_man.x1;
				float y1 = walk_man.y1;
				float dx = x1 - walk_need_x;
				float dy = y1 - walk_need_y;
				float abs_dx = Math.abs(dx);
				float abs_dy = Math.abs(dy);
				if (abs_dx >= walk_speed)
				{
					if (dx < 0f) x1 += walk_speed; else x1 -= walk_speed;
				}
				if (abs_dy >= walk_speed)
				{
					if (dy < 0f) y1 += walk_speed; else y1 -= walk_speed;
				}
				if (abs_dx < walk_speed && abs_dy < walk_speed)
				{
					x1 = walk_need_x;
					y1 = walk_need_y;
					walk_aa.Stop(false);
					GameAPI.walk_tsk.Stop(false);
				}
				// The box is written back whole each tick so x2/y2 follow the moved corner.
				walk_man.x1 = x1;
				walk_man.x2 = x1 + walk_man.width;
				walk_man.y1 = y1;
				walk_man.y2 = y1 + walk_man.height;
			}
		});

		//первый символ: '+' - сбрасывать кадры после анимации
		private static final String[] neg_anims = new String[]{ "-SIT_DOWN", "-DESPAIR", "-DESPAIR+HANDS", "+DONT-KNOW",
				"+\u041f\u041b\u0415\u0427\u0418", "+HAND_WIN" };
		/**
		 * The sign prefix is removed before the lookup, and animations on either list may show up
		 * on both.
		 */
		private static final String[] pos_anims = new String[]{ "+JUMP", "+JUMP2", "+JUMP+HANDS", "+\u041f\u041b\u0415\u0427\u0418",
				"+HAND_WIN" };
		/**
		 * Indexed by mood 0..4. mood_mouth gives the mouth frame for track 8. mood_eyes gives the
		 * eye frame, used only when there is no mouth.
		 */
		private static byte[] mood_mouth = new byte[]{ 4, 3, 0, 2, 2 };
		private static byte[] mood_eyes = new byte[]{ 3, 4, 1, 2, 2 };

		/*генерим фон*/
        public static void generate_fon(String file_name)
		{
            Sprite fon = new Sprite();
            fon.bmp = pics.getImages(new String[]{ file_name }, false)[0];
            fon.setSize(MainActivity.width, MainActivity.height);
            
            tmp_matrix.setScale(fon.scal_x, fon.scal_y);
            tmp_canvas.setBitmap(fon_game_bmp);
            tmp_canvas.clipRect(0f, 0f, fon_game_bmp.getWidth(), fon_game_bmp.getHeight(), Region.Op.REPLACE);
            tmp_canvas.drawBitmap(fon.bmp, tmp_matrix, smooth_paint);
			fon.free();
		}

		/**
		 * Stops every still-running cloud owned by the two scene slots; clouds without an owner
		 * are left alone.
		 */
		public static void stop_all_clouds()
		{
			for (int i = 0; i < mans.length; i++)
			{
				if (mans[i] != null && mans[i].cloud != null && mans[i].cloud.runing()) mans[i].cloud.Stop(false);
			}
		}

		/**
		 * Takes a free ActiveAnimation from PicMan's pool and binds it to the person, animation
		 * and track. When start is false, the caller must start it. The result is returned as a
		 * Task so callers can set its wait flag or stop it.
		 */
		public static MainActivity.Task SetAnimation(GamePerson obj, PicMan.Animation anim, int track, boolean start,
				boolean need_reset_kadrs)
		{
			PicMan.ActiveAnimation aa = PicMan.getFreeActiveAnimation();
			aa.Set(obj, anim, track);
			aa.need_reset_kadrs = need_reset_kadrs;
			if (start) aa.Start();
			return aa;
		}

		public static MainActivity.Task SetAnimation(GamePerson obj, PicMan.Animation anim, int track, boolean start)
		{
			// The shorter form always resets frames after the animation ends.
			return SetAnimation(obj, anim, track, start, true);
		}

		public static void reset_sleep()
		{
			// Cancels a pending sleep so the script does not wait for the rest of it.
			if (sleep_task.runing()) sleep_task.Stop(false);
		}

		/**
		 * Sets the wait flag, then delays the running timer by ms or starts it with ms. Every call
		 * works on the one shared sleep_task, so sleeps never run side by side.
		 */
		public static void sleep(int ms)
		{
		 sleep_task.wait = true;
		 if (sleep_task.runing()) sleep_task.TaskDelay(ms); else sleep_task.Start(ms);
		}

		/**
		 * Sets the shared walk state and mirrors the person when the target lies to the left.
		 * Speed is the screen width divided by 150 in integer arithmetic, so width 800 gives 5
		 * pixels per tick. With skip_first the animation index ranges over 1..length-1; without
		 * it, 0..length-2. Example: length 4 gives 1..3 or 0..2. Both the animation and the mover
		 * share the wait flag, and the mover is returned.
		 */
		public static MainActivity.Task walk_to(GamePerson man, float need_x, float need_y, boolean skip_first,
				boolean wait)
		{
			walk_man = man;
			walk_need_x = need_x;
			walk_need_y = need_y;
			walk_speed = MainActivity.width / 150;
			walk_man.mirror = need_x < walk_man.x1;
			int anims_count = PicMan.walk_anim.length - 1;
			PicMan.Animation anim = PicMan.walk_anim[rnd.nextInt(anims_count) + (skip_first ? 1 : 0)];
			walk_aa = SetAnimation(walk_man, anim, -1, true, true);
			walk_aa.setWait(wait);
			walk_tsk.setWait(wait);
			// The mover starts with 50 and then runs the step loop until it reaches the target.
			walk_tsk.Start(50);
			return walk_tsk;
		}

		public static void stop_walk()
		{
			// Checks both for running first, so calling it with no walk in progress does nothing.
			if (walk_aa != null && walk_aa.runing()) walk_aa.Stop(false);
			if (walk_tsk != null && walk_tsk.runing()) walk_tsk.Stop(false);
		}

		/**
		 * Say and SayW differ only in the final wait flag; both use a 500 ms after-delay with
		 * after_wait on and start at once.
		 */
		public static MainActivity.Task Say(GamePerson obj, String text)
		{
			return Say_(obj, text, 500, true, true, false);
		}

		public static MainActivity.Task SayW(GamePerson obj, String text)
		{
			return Say_(obj, text, 500, true, true, true);
		}

		/**
		 * Stops the person's previous cloud first, so each person shows at most one running cloud
		 * of its own. obj may be null, which gives a cloud with no owner that is not stored
		 * anywhere. The text is trimmed before use.
		 */
		public static MainActivity.Task Say_(GamePerson obj, String text, int after_delay, boolean after_wait, boolean start,
				boolean wait)
		{
			if (obj != null && obj.cloud != null && obj.cloud.runing()) obj.cloud.Stop(false);
			Clouds.Cloud cl = Clouds.getFreeCloud();
			cl.SetPars(obj, text.trim(), after_delay, after_wait);
			cl.wait = wait;
			if (start) cl.Start();
			if (obj != null) obj.cloud = cl;
			return cl;
		}

		//меняет настроение, выражение лица и при сильном изменении запускает анимацию
		public static void addMood(GamePerson obj, int delta, boolean animate)
		{
			// A zero delta changes nothing, not even the face.
			if (delta == 0) return;
			obj.addMood(delta);
			boolean has_mouth = obj.picman.bt9[8] != null;
			boolean has_eyes = obj.picman.bt9[7] != null;
			boolean reset_kadrs = false;
			if (has_mouth)
			{
				// Example of the mapping: mood 0 reads 4, which becomes 3 with an 8-in-10 chance
				// (nextInt(10) above 1); mood 1 gives 3, mood 2 gives 0, and moods 3 and 4 give 2.
				// When there is a mouth, the eyes get a random frame 1..4 instead of the mood
				// table.
				byte mouth = mood_mouth[obj.mood];
				SetKadr(obj, true, 8, mouth == 4 && rnd.nextInt(10) > 1 ? 3 : (int) mouth);
				if (has_eyes) obj.picman.setEyeKadr(true, (byte) (rnd.nextInt(4) + 1));
			}
			else if (has_eyes) obj.picman.setEyeKadr(true, mood_eyes[obj.mood]);
			if (has_eyes)
			{
				// Eye track 7 gets frame 0 as a default with a 1-in-100 chance, and at mood 0 the
				// pupil is set to frame 1 with a 1-in-3 chance.
				if (rnd.nextInt(100) == 1) SetKadr(obj, true, 7, 0);
				if (obj.mood < 1 && rnd.nextInt(3) == 1) obj.picman.setPupilKadr(true, (byte) 1);
			}
			if (!animate) return;
			// Only changes of more than one step play an animation. It starts on track 1 with wait
			// on, and only when testAnimation returns 0 for this person.
			if (Math.abs(delta) > 1)
			{
				String[] anims = delta > 0 ? pos_anims : neg_anims;
				String s = anims[rnd.nextInt(anims.length)];
				if (s.charAt(0) == '+') reset_kadrs = true;
				PicMan.Animation anim = PicMan.findAnimation(s.substring(1));
				if (obj.picman.testAnimation(anim) == 0)
				{
					PicMan.ActiveAnimation aa = (PicMan.ActiveAnimation) SetAnimation(obj, anim, 1, true);
					aa.setWait(true);
					aa.need_reset_kadrs = reset_kadrs;
				}
			}
		}

		/**
		 * Writes the frame for the track and, when as_default is true, also makes it the default.
		 * The rebuild flag makes the next DrawScene regenerate the bitmap.
		 */
		public static void SetKadr(GamePerson obj, boolean as_default, int track, int kadr)
		{
			obj.picman.kadrs[track] = kadr;
			if (as_default) obj.picman.setDefKadr(track, kadr);
			obj.picman.need_rebuild = true;
		}
	}

	/**
	 * A plain holder of the pieces needed to build a question character: person, garb and two
	 * optional hand things.
	 */
	static class Chapter
	{
		PicMan.Person pers;
		PicMan.Garb garb;
		PicMan.ObjThing ot0;
		PicMan.ObjThing ot1;

		public Chapter(PicMan.Person pers, PicMan.Garb garb, PicMan.ObjThing ot0, PicMan.ObjThing ot1)
		{
			this.pers = pers;
			this.garb = garb;
			this.ot0 = ot0;
			this.ot1 = ot1;
		}
	}

    public static class SaveState
    {
        /**
         * All settings live in one string under this key, as the four main_stat values joined by
         * commas.
         */
        private static final String KEY_SAVE_STATE = "SAVE_STATE";
        /**
         * main_stat[0] is the sound switch: playSound plays only when it equals 1.
         */
        public static final int[] main_stat = new int[4];
        private static final StringBuilder save_str = new StringBuilder(Game.SaveState.main_stat.length);

        public static void save_game_settings()
        {
            // delete clamps its end to the current length, so passing the capacity clears the
            // whole builder. Example: stat {1,0,2,0} is saved as "1,0,2,0".
            save_str.delete(0, save_str.capacity());
            for (int i = 0; i < Game.SaveState.main_stat.length; i++)
            {
                if (i != 0) save_str.append(",");
                save_str.append(String.valueOf(Game.SaveState.main_stat[i]));
            }
            SharedPreferences.Editor ed = MainActivity.settings.edit();
            ed.putString(KEY_SAVE_STATE, save_str.toString());
            // commit writes to storage synchronously before returning.
            ed.commit();
        }

        public static void load_game_settings()
		{
            // When nothing is stored, the default "1,0,0,0" turns sound on and zeroes the other
            // three values. A stored piece that is not an integer makes Integer.valueOf throw.
            String stored = MainActivity.settings.getString(KEY_SAVE_STATE, null);
            if (stored == null)
                stored = "1,0,0,0";
            String[] split = stored.split(",");
            for (int i = 0; i < split.length; i++)
                Game.SaveState.main_stat[i] = Integer.valueOf(split[i]);
        }
    }

	//случайные моргания и движения зрачков персонажей
	static class MiscActionTask extends MainActivity.Task
	{
		/**
		 * Number of valid entries in mns from the last getRandomPerson call.
		 */
		static int col_mns;
		/**
		 * Only the eye track is checked for clashes with running animations.
		 */
		private static final int[] eye_tracks = new int[]{ 7 };
		/**
		 * The two choices fed to PicMan.rnd2: 0 is a blink and 1 is a glance.
		 */
		static final int[] misc_rnds = new int[]{ 200, 40 };
		static GamePerson[] mns = new GamePerson[10];
		/**
		 * mode -1 means choose a new action. phase 0 starts the action and phase 1 undoes it after
		 * the hold delay.
		 */
		private int mode = -1;
		private int phase = 0;
		private int idle_delay;

		public MiscActionTask()
		{
			// Kind 2 and priority 1 go to the base Task. The constructor also queues the first
			// idle delay.
			vid = 2;
			prioritet = 1;
			idle_delay = 1000;
			TaskDelay(idle_delay);
			run = new Runnable()
			{
				@Override
				public void run()
				{
					// If the chosen person has gone or has been freed between ticks, the current
					// action is dropped and a new one is picked, so a freed PicMan is never
					// touched.
					if (obj == null || obj.picman == null) mode = -1;
					if (mode == -1)
					{
						mode = PicMan.rnd2(misc_rnds, misc_rnds.length);
						phase = 0;
					}
					//моргание
					if (mode == 0)
					{
						// Closes the eyes on the current frame only, without changing the default,
						// and holds them for 200, 400 or 600 ms.
						if (phase == 0)
						{
							obj = getRandomPerson();
							if (obj == null) { mode = -1; return; }
							obj.picman.setEyeKadr(false, (byte) 0);
							obj.picman.need_rebuild = true;
							TaskDelay((rnd.nextInt(3) + 1) * 200);
							phase++;
							return;
						}
						if (phase == 1)
						{
							// Reopens the eyes by copying the default frame back, then falls
							// through to the idle delay and a fresh pick.
							obj.picman.setEyeKadr(false, (byte) obj.picman.getEyeKadr(true));
							obj.picman.need_rebuild = true;
						}
					}
					//взгляд в сторону
					if (mode == 1)
					{
						if (phase == 0)
						{
							obj = getRandomPerson();
							if (obj == null) { mode = -1; return; }
							int pupil_kadr = obj.picman.getPupilKadr(false);
							int new_kadr;
							do
							{
								// Draws pupil frames 0..3 until one differs from the current
								// frame, so the glance always changes something. It is held for
								// 600, 1200 or 1800 ms.
								new_kadr = rnd.nextInt(4);
							}
							while (new_kadr == pupil_kadr);
							obj.picman.setPupilKadr(false, (byte) new_kadr);
							obj.picman.need_rebuild = true;
							TaskDelay((rnd.nextInt(3) + 1) * 600);
							phase++;
							return;
						}
						// The pupil is restored only when the eyes are present, open and not in
						// use by an animation. Otherwise the glance stays until another change.
						if (phase == 1 && test(2, obj))
						{
							obj.picman.setPupilKadr(false, (byte) obj.picman.getPupilKadr(true));
							obj.picman.need_rebuild = true;
						}
					}
					// Every path that reaches here has finished an action, so the task idles and
					// picks again next time.
					TaskDelay(idle_delay);
					mode = -1;
				}
			};
		}

		@Override
		public void Stop(boolean force)
		{
			// Resets the state machine and drops the person, so a restart begins with a fresh
			// pick.
			mode = -1;
			phase = 0;
			obj = null;
			super.Stop(force);
		}

		/**
		 * Both modes apply the same check: the eye image exists, the current eye frame is not 0
		 * (closed), and no running animation uses the eye track.
		 */
		private static boolean test(int mode, GamePerson obj)
		{
			if (mode == 1)
				return obj.picman.bt9[7] != null && obj.picman.getEyeKadr(false) != 0
						&& Game.is_freeAnimTracks(obj, eye_tracks);
			if (mode == 2)
				return obj.picman.bt9[7] != null && obj.picman.getEyeKadr(false) != 0
						&& Game.is_freeAnimTracks(obj, eye_tracks);
			return false;
		}

		//случайный видимый персонаж с открытыми глазами в пределах экрана
		private GamePerson getRandomPerson()
		{
			// Rebuilds the shared mns list on each call. A person qualifies only when visible,
			// with an eye image and an open default eye frame, and lying fully inside the screen
			// width. Example: width 800, x1 760 and width 80 give x2 840, so that person is
			// skipped.
			col_mns = 0;
			for (int i = 0; i < GameAPI.mans.length; i++)
			{
				GamePerson p = GameAPI.mans[i];
				if (p != null && p.visible && p.picman.bt9[7] != null
						&& p.picman.getEyeKadr(true) != 0 && !(p.x2 > MainActivity.width)
						&& !(p.x1 + p.width < 0f))
				{
					mns[col_mns] = p;
					col_mns++;
				}
			}
			if (col_mns < 1) return null;
			return mns[rnd.nextInt(col_mns)];
		}
	}
    
    public static void InitSound(boolean edit_vol)
	{
		try
		{
            // openFd gives the asset's underlying file and its start offset, so each sound is
            // loaded from inside the packed file without copying it out.
            AssetFileDescriptor afd = app.assets.openFd("SNDS.bin");
			FileDescriptor fd = afd.getFileDescriptor();
            long fd_offset = afd.getStartOffset();
			if (edit_vol)
			{
				sound_pool = new SoundPool(SOUND_POOL_MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
				// One offset/size pair per entry in sound_files. Entries with a negative offset
				// are skipped, and their sounds_id slot stays 0.
				int[][] offsets_sizes = snds.get_offsets_and_sizes(sound_files);
				snds = null;
				//звуки грузятся прямо из SNDS.bin по смещениям файлов в пакете
                for (int i = 0; i < offsets_sizes.length; i++)
				{
                    if (offsets_sizes[i][0] > -1)
					{
                        sounds_id[i] = sound_pool.load(fd,
                                fd_offset + offsets_sizes[i][0], offsets_sizes[i][1], 1); } }
				// Marks the first 22 volume entries for edit_volume to scale.
				sounds_loaded = 22;
				edit_volume();
			}
			// The descriptor is closed once loading has been queued. With edit_vol false, the file
			// is only opened and closed. An IOException is printed, and the pool may then stay
			// null.
			afd.close();
        }
        catch(IOException e)    { e.printStackTrace(); }
	}

	/**
	 * Multiplies each of the first sounds_loaded volumes by 4 in place. Example: 0.10 becomes
	 * 0.40, and 0.50 becomes 2.0, which playSound later clamps to 1.
	 */
	private static void edit_volume()
	{
		for (int i=0; i<sounds_loaded; i++) sounds_vols[i]*= 4f;
	}
	
	/**
	 * In the main menu only the scaled menu sprite is drawn, with filtering except while
	 * UI.misc_ui_task is running. Otherwise the prepared background is copied, then each visible
	 * person is drawn from the last slot to the first with an optional shadow.
	 */
	public static void DrawScene(Canvas canv)
	{
		//рисуем фон
        if (ScriptManager.script_mode == ScriptManager.SCM_MAIN_MENU)
        {
            tmp_matrix.setScale(fon_menu_spr.scal_x, fon_menu_spr.scal_y);
            canv.drawBitmap(fon_menu_spr.bmp, tmp_matrix,
                    !UI.misc_ui_task.runing() ? smooth_paint : null);
            return;
        }
        
        else canv.drawBitmap(fon_game_bmp, 0, 0, null);
		
		for (int i=GameAPI.mans.length-1; i >= 0; i--)
		{
			GamePerson obj = GameAPI.mans[i];
			if (obj!=null && obj.visible)
			{
				if (obj.show_shadow)
				{
					// The shadow is an oval over the scaled footprint, placed at the box corner.
					obj.shadow_rect.set(obj.x1, obj.y1, obj.x1+obj.scal_width, obj.y1+obj.scal_height);
                    tmp_paint.setColor(Color.DKGRAY);
                    canv.drawOval(obj.shadow_rect, tmp_paint);
				}
				//перерисовать картинку, если нужно
				if (obj.picman.need_recalc_canvas)
				{
					// The canvas resize runs before the rebuild, because it can change main_bmp.
					// setBmp then refreshes the draw offsets before the rebuild draws into it.
					obj.picman.RecalcCanvasSize_ONE_CALL_FROM_DRAW();
					obj.setBmp(obj.picman.main_bmp);
				}
				if (obj.picman.need_rebuild)
				{
					obj.picman.Rebuild_ONE_CALL();
				}
				// The matrix scales by the person scale, negated on x when mirrored, then moves
				// the bitmap to the box corner plus the scaled offset. Example: scale 2, dx1 10
				// and x1 100 put the left edge at 120.
				float m = 1f, dx;
				if (obj.mirror)
				{ m = -1f; dx = obj.draw_dx2 * picman_scal; }
				else dx = obj.draw_dx1 * picman_scal;
                tmp_matrix.setScale(m*picman_scal, picman_scal);
				// The vertical position also adds anim_dy[0], the current animation's offset for
				// track 0, before scaling.
				tmp_matrix.postTranslate(obj.x1 + dx,
										obj.y1 + (obj.draw_dy + (obj.picman.anim_dy[0])
										) * picman_scal);
                canv.drawBitmap(obj.picman.main_bmp, tmp_matrix, null);
			}
		}
	}
	
	/**
	 * Stream id returned by the most recent play; stop_all_sounds counts back from it.
	 */
	public static int last_stream_id;
	
	public static SoundPool sound_pool;

	/**
	 * Pool ids indexed like sound_files and sounds_vols; slots with no file keep 0.
	 */
	public static final int[] sounds_id = new int[100];         //спецэффекты для игры

    /**
     * Base volume per sound index, 24 entries, raised by edit_volume during InitSound.
     */
    public static final float[] sounds_vols = new float[]            //громкости звуков
	{
		0.10f,
		0.50f,
		0.20f,
		0.010f,
		0.10f,
		0.050f,
		0.100f,
		0.100f,
		0.100f,
		0.100f,
		
		0.300f,
		0.100f,
		0.100f,
        0.100f,
        0.100f,
		
		0.100f,
		0.025f,
		0.100f,
		0.100f,
		0.100f,
		0.200f,
		0.200f,
		0.200f,
		0.200f,
	};
	
	/**
	 * Names looked up in the sound pack by index; null marks an index that has no sound loaded.
	 */
	private static final String[] sound_files = new String[]
	{
		"click0.mp3",
		"click1.mp3",
		"click2.ogg",
		null,
		null,
		null,
		"show_wind.mp3",
		"hide_wind.mp3",
		null,
		null,
		
		null,
		"wrong.mp3",
		null,
		"tada.mp3",
		null,
		null,
		null,
		null,
		null,
		null,
		
		"say.mp3",
		null,
		null,
		null,
	};
	
	//количество полученных звуков
	private static int sounds_loaded;

	/**
	 * Stops the four ids from last_stream_id down to last_stream_id - 3 and skips any that are not
	 * positive. Example: last id 10 stops 10, 9, 8 and 7; last id 2 stops only 2 and 1.
	 */
	public static void stop_all_sounds()
	{
	 for(int k = 0; k < 4; k++)
	 {
		 int stream_id = last_stream_id - k;
		 if (stream_id > 0) sound_pool.stop(stream_id);
	 }
	}
	
	/**
	 * Returns -1 without playing when sound is switched off. The volume is clamped to 1 and used
	 * for both channels, with priority 0.
	 */
	public static int playSound(int sound_id, int loop, float rate)
	{
	 if (SaveState.main_stat[0] != 1) return -1;
	 float vol = sounds_vols[sound_id];
	 if (vol > 1f) vol = 1f;	
	 // loop and rate go straight to SoundPool.play: loop -1 repeats forever, and rate is the
	 // playback rate. The returned stream id is kept for stop_all_sounds.
	 return (last_stream_id = sound_pool.play(sounds_id[sound_id], vol, vol, 0, loop, rate));
	}

}
