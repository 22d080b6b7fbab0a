/*
 * Runs the game as step scripts. Each Script pairs a mode constant with a run() that branches on
 * the shared static step counter ip, advances it, and returns 0 to be called again. Before
 * returning -1 to finish, the menu and game scripts store the next mode in script_mode.
 * setNextScript then selects the Script with that vid and resets ip to 0. Steps and scripts pass
 * values to each other through tmp_int.
 */
package com.lorlarex.lorlarex;

import java.util.Random;

/**
 * Скрипты игры: каждый скрипт выполняется по шагам, номер шага хранится в ip.
 * run() возвращает -1, когда скрипт закончен.
 */
public class ScriptManager {
	private static Random rnd = new Random();
	public final static int SCM_INIT = 0;
	public final static int SCM_MAIN_MENU = 1;
	public final static int SCM_GAME_LOOP = 3;
	public final static int SCM_STOP_GAME = 4;
	private static Game.GameAPI gameApi; 

	/**
	 * Sets wait, starts the form if it is not running, and shows it; the menu and question steps
	 * call this right before returning 0.
	 */
	public static void show_form(UIForm frm) {
		frm.setWait(true);
		if (!frm.runing()) {
			frm.Start();
		}
		UI.showBmp(frm, true);
	}
	
	public interface intRunnable
	{
		public abstract int run();
	};
	
	/**
	 * Written by a finishing script and read by setNextScript to pick the next script.
	 */
	public static int script_mode;

	static class Script {
		public Script(int vid, intRunnable run) {
			this.vid = vid;
			this.run = run;
		}
		int vid;
		intRunnable run;
	}
	
	//Скрипты программа, переходы между ними
	public final static Script[] scs = {
		//главное меню
		new Script(SCM_MAIN_MENU, 
			new intRunnable()
			{         
	            public int run() {
	            	if (ip == 0) {
					    //display core menu
					    UI.prepare_main_menu();
					    // The menu turns off waiting on the background task and stops it; the game
					    // loop starts it again at its first step.
					    Game.miscActionTask.setWait(false);
	            		if (Game.miscActionTask.runing()) Game.miscActionTask.Stop(false);
	            		show_form(UI.menu_form);
	            		ip += 10;
	            		return 0;
	            	}
	            	// Choice 3 ends the process, and any other choice becomes the level index in
	            	// tmp_int[0] for the game loop.
	            	if (ip == 10) {
	            		if (UI.user_choise == 3) {	// exit
	            			Game.onDestroy();
	            			System.exit(0);
	            			return 0;
	            		}
	            		tmp_int[0] = UI.user_choise;
	            		ip += 10;
	            		return 0;
	            	}
	            	// Reached on the call after ip becomes 20, so the menu ends one call after
	            	// storing the choice.
	            	script_mode = ScriptManager.SCM_GAME_LOOP;
	            	return -1;
	            }
			}
		),
		//игра
		new Script(SCM_GAME_LOOP, 
			new intRunnable()
			{         
	            public int run() {
	            	if (ip == 0) {
	            		// init in game
						if (!Game.miscActionTask.runing()) Game.miscActionTask.Start();
						// tmp_int[1] starts at -1 because step 10 increments it before use, so the
						// first question is position 0.
						tmp_int[1] = -1;
						tmp_int[4] = 0; //счет
						ip += 10;
						return 0;
					}
					if (ip == 10) {
						tmp_int[1] = tmp_int[1] + 1;
						// When the level's questions run out, the score is stored at level plus
						// one and saved before returning to the menu, so level 0 writes
						// main_stat[1].
						if (tmp_int[1] >= gameApi.levels_quns[tmp_int[0]].length) {
							//прошел уровень
							Game.SaveState.main_stat[tmp_int[0] + 1] = tmp_int[4];
							Game.SaveState.save_game_settings();
							script_mode = SCM_MAIN_MENU;
							return -1;
						}
						tmp_int[2] = gameApi.levels_quns[tmp_int[0]][tmp_int[1]];
						Game.Chapter ch = gameApi.ques_chapters[tmp_int[2]];
						// A question with a chapter builds its own person, which step 60 frees;
						// otherwise the shared gameApi.man is reused and not freed.
						if (ch != null) {
							gameApi.mans[0] = new Game.GamePerson(ch.pers, ch.garb, ch.ot0, ch.ot1);
							gameApi.mans[0].show_shadow = false;
						} else {
							gameApi.mans[0] = gameApi.man;
						}
						gameApi.mans[0].visible = true;
						gameApi.generate_fon(gameApi.ques_files[tmp_int[2]]);
						gameApi.mans[0].visible = true;
						float ddx = gameApi.mans[0].width * Game.picman_scal;
						// Starts one scaled width past the right edge and walks in. A screen width
						// of 800 and a scene position of 0.5 stop it at x 400, while 0 stops it
						// 1.1 scaled widths from the right edge.
						gameApi.mans[0].set_position(MainActivity.width + ddx, MainActivity.height * 0.93f);
	        			float dx_man = gameApi.ques_scen_pos[tmp_int[2]]; //где ставить мен: доля ширины экрана, 0 - у правого края
	        			gameApi.walk_to(gameApi.mans[0], dx_man != 0 ? MainActivity.width *dx_man : MainActivity.width - ddx * 1.1f, 
	        					gameApi.mans[0].y1, true, true);
						ip += 10;
						return 0;
					}
					if (ip == 20) {
						//вопрос:
						gameApi.Say_(gameApi.mans[0], Game.GameAPI.quns[tmp_int[2]], -1, false, true, true);
						ip += 10;
						return 0;
					}
					if (ip == 30) {
						//вставить ответы
						String[][] anr = gameApi.anrs[tmp_int[2]].clone();
						tmp_int[3] = 0;
	        			for (int i = 0; i < 4; i++) {
	    					// Each swap trades slot 0 with a random slot from 1 to length-1, and
	    					// tmp_int[3] follows the entry that started in slot 0. With four
	    					// answers and picks 2, 2, 3, 1 it goes 2, 0, 3, 3. At least two
	    					// answers are needed, since nextInt(0) throws.
	    					int od = rnd.nextInt(anr.length-1) + 1;
	    					String[] t = anr[0];
	    					anr[0] = anr[od];
	    					anr[od] = t;
	    					tmp_int[3] = (tmp_int[3] == 0 ? od : (tmp_int[3] == od ? 0 : tmp_int[3]));
	    				}
	        			UI.GF_generate_select(anr, 4);
						show_form(UI.game_form);
						// This phase steps by 5, going 30, 35, 40.
						ip += 5;
						return 0;
					}
					if (ip == 35) {
						//проверка результата
						Game.playSound((UI.user_choise == tmp_int[3]) ? 13 : 11, 0,  1f);
						// The answer counts as correct when the choice equals the tracked slot.
						if (UI.user_choise == tmp_int[3]) tmp_int[4] = tmp_int[4] + 1; // bingo 
						gameApi.sleep((UI.user_choise == tmp_int[3]) ? 700 : 400);
						ip += 5;
						return 0;
					}
					if (ip == 40) {
						gameApi.stop_all_clouds();
						gameApi.Say_(gameApi.mans[0], (UI.user_choise == tmp_int[3]) ? "В Е Р Н О" : "Н Е В Е Р Н О", -1, false, true, true);
						ip += 10;
						return 0;
					}
					if (ip == 50) {
						gameApi.walk_to(gameApi.mans[0], MainActivity.width, 
	        					gameApi.mans[0].y1, true, true);
						ip += 10;
						return 0;
					}
					if (ip == 60) {
						//освободить память
						gameApi.stop_all_clouds();
						if (gameApi.man != gameApi.mans[0]) gameApi.mans[0].free();
						gameApi.mans[0] = null; 
						// Loops back for the next question; the script finishes only through the
						// level-complete branch.
						ip = 10; //еще один вопрос
						return 0;
					}
					return -1;
	            }
			}
		),
		// остановка игры
		new Script(SCM_STOP_GAME, 
			new intRunnable()
			{         
	            public int run() {
	            	// First call releases people, clouds, sounds and the background task, then
	            	// resets the UI; the second call raises the global reset flag and ends without
	            	// setting script_mode.
	            	if (ip == 0) {
		        		//освободить память
		        		for (int i = 0; i < gameApi.mans.length; i++) {
		        			if (gameApi.mans[i] != null) {
		        				if (gameApi.mans[0] != gameApi.man) gameApi.mans[i].free();
		        				gameApi.mans[i] = null;
		        			}
		        		}
		        		gameApi.stop_all_clouds();
		        		if (Game.sound_pool != null) Game.stop_all_sounds();
		            	if (Game.miscActionTask.runing()) Game.miscActionTask.Stop(false);
		            	UI.reset();
		            	ip += 10;
			            return 0;
	            	}
            		MainActivity.reset_all_tasks = 1;
		            return -1;
	            }
			}
		),
	};
	/**
	 * Shared scratch: [0] level, [1] question position, [2] question id, [3] correct slot, [4]
	 * score.
	 */
	public final static int[] tmp_int = new int[10];
	
	public static Script tek_script;
	/**
	 * Step number within tek_script. It advances by 10 or 5, and setNextScript resets it to 0.
	 */
	public static int ip;
	
	//set next execute script
	public static void setNextScript() {
		//sync script mode
		{
			//тут нужно организовать поиск нужного скрипта
			for (int l = 0; l < scs.length; l++) {
				// There is no break, so the last script with a matching vid wins; if none matches,
				// tek_script keeps its old value while ip is still reset.
				if (script_mode == scs[l].vid) {
					tek_script = scs[l];
				}
			}
			ip = 0;
		}
	}
}
