/*
 * Static UI state: one shared bitmap backs two button forms, a main menu with three level buttons
 * and a sound toggle, and a game form with a grid of up to four choice buttons. A click records
 * the button tag in user_choise. init_ui must run first, because it creates mm_btns, btns,
 * game_form and margin, which the other methods use. showBmp and hideBmp only set a target
 * bmp_end_y and bmp_state; misc_ui_task then calls iterMoveForm each tick to slide bmp_y toward
 * that target.
 */
package com.lorlarex.lorlarex;

import android.graphics.Bitmap;

@SuppressWarnings("ALL")
public class UI {
    public static Bitmap bmp_ui;

    public static UIForm menu_form;
    public static UIForm game_form;

    private static Game.GameAPI gameApi;

    public static int user_choise;

    private static final UIForm.EventRunnable btn_click0 = new UIForm.EventRunnable() {
        @Override
        public void run(UIForm.UIView view, int x, int y) {
            // The tag is the button index: 0–2 on the menu, 0–3 on the game grid.
            user_choise = view.tag;
            // Sound 0 plays in main-menu mode and sound 1 everywhere else.
            Game.playSound(ScriptManager.script_mode == ScriptManager.SCM_MAIN_MENU ? 0 : 1, 0, 1);
            view.form.hide(false);
        }
    };
    private static UIForm.UIButton[] btns = new UIForm.UIButton[4];

    private static UIForm.UIButton[] mm_btns = new UIForm.UIButton[4];

    public static int bmp_y, bmp_user_height;
    /**
     * bmp_state is 0 when idle or hidden, 1 while sliding in, 2 once shown and 3 while sliding
     * out.
     */
    public static int bmp_state;
    public static int bmp_end_y;
    public static int bmp_min_dy;

    protected static MainActivity.Task misc_ui_task = new MainActivity.Task(new Runnable() {
        @Override
        public void run() {
            if (bmp_state == 2) {
                misc_ui_task.Stop(false);
                return;
            }
            // iterMoveForm returns true once movement is over, so false means keep ticking. On
            // arrival bmp_y snaps to the target and a slide-in becomes state 2. A finished
            // slide-out is already state 0, so the task stops.
            if (!iterMoveForm()) return;
            bmp_y = bmp_end_y;
            if (bmp_state == 1) bmp_state = 2;
            if (bmp_state == 0) misc_ui_task.Stop(false);
        }
    });

    public static void reset() {
        // Starting one pixel below the screen means the bitmap starts out of view.
        bmp_y = MainActivity.height + 1;
        bmp_state = 0;
    }

    public static void set_sound_btn(boolean en) {
        mm_btns[3].setText(new String[]{"звук", en ? "вкл" : "выкл"});
        // The sound button text is black when sound is on and grey when it is off.
        mm_btns[3].enabl_text_color = en ? 0xFF000000 : 0xFF888888;
    }

    public static void prepare_main_menu() {
        String[] btns_names = new String[] {"УРОВЕНЬ 1", "УРОВЕНЬ 2", "УРОВЕНЬ 3"};
        for (int i = 0; i < btns_names.length; i++) {
            String[] text = null;
            int real_idx = i + 1;
            if (i < 3) {
                // сколько вопросов пройдено из общего числа
                int c = Game.SaveState.main_stat[real_idx];
                if (c > 0) {
                    int max_qns = Game.GameAPI.levels_quns[i].length;
                    if (c == max_qns) text = new String[] {btns_names[i], "завершен"};
                    else text = new String[] {btns_names[i], String.valueOf(c) + " из " + String.valueOf(max_qns)};
                }
            }
            if (text == null) text = new String[] {btns_names[i]};
            mm_btns[i].setText(text);
        }
        // кнопка звука
        set_sound_btn(Game.SaveState.main_stat[0] == 1);
    }

    public static void init_ui() {
        bmp_min_dy = MainActivity.height / 80;
        if (bmp_min_dy < 1) bmp_min_dy = 1;
        margin = MainActivity.width * 0.01f;

        bmp_ui = Bitmap.createBitmap(MainActivity.width, (int)(MainActivity.height * 0.3f), MainActivity.BMP_CONFIG_FORMAT);

        menu_form = new UIForm(0, 0, 0, MainActivity.width, (int)(MainActivity.height * 0.25f));
        menu_form.setBmp(bmp_ui);

        final int btn_w = (int)(menu_form.width * 0.22f);
        // The leftover width is split into five equal gaps around the four buttons. For example,
        // width 1000 gives btn_w 220 and btn_dd (1000-880)/5 = 24.
        final int btn_dd = (menu_form.width - (btn_w * 4)) / 5;
        final int btn_h = menu_form.height - (btn_dd * 2);
        for(int i = 0; i < 4; i++) {
            mm_btns[i] = new UIForm.UIButton(btn_dd + i * (btn_w+btn_dd), btn_dd, btn_w, btn_h);
            if(i < 3) mm_btns[i].onClick1 = btn_click0;
            else {
                mm_btns[i].click_anim_delay = 100;
                // кнопка звука
                mm_btns[i].onClick0 = new UIForm.EventRunnable() {
                    @Override
                    public void run(UIForm.UIView view, int x, int y) {
                        // переключение и сохранение настройки звука
                        Game.SaveState.main_stat[0] = (Game.SaveState.main_stat[0] == 1) ? 0 : 1;
                        Game.SaveState.save_game_settings();
                        set_sound_btn(Game.SaveState.main_stat[0] == 1);
                        Game.playSound(1, 0, 1);
                    }
                };
            }
            mm_btns[i].setTextSize(btn_w * 0.2f);
            mm_btns[i].tag = i;
            menu_form.addView(mm_btns[i]);
        }

        // кнопочная форма юзер-игры
        game_form = new UIForm(0);
        game_form.setBmp(bmp_ui);
        for(int i = 0; i < btns.length; i++) {
            btns[i] = new UIForm.UIButton();
            btns[i].tag = i;
            game_form.addView(btns[i]);
        }
        GF_reset();
    }
    public static void GF_reset() {
        // Hiding, disabling and unhooking every button stops leftovers from an earlier layout from
        // showing or reacting to taps.
        for(int i = 0; i < game_form.col_views; i++) {
            game_form.views[i].visible = false;
            game_form.views[i].enabled = false;
        }
        for(int i = 0; i < btns.length; i++) {
            btns[i].onClick0 = null;
            btns[i].onClick1 = null;
        }
        game_form.TaskDelay(-1);
    }
    // добавляет кнопки по сетке. возвращает их общую высоту
    public static int GF_generate_btns(int y_offset, float size_relation, int columns, String[][] text, UIForm.EventRunnable onClick0,
                                       UIForm.EventRunnable onClick1, float text_size, float margin, int click_delay) {
        final int btn_w = (int)((MainActivity.width - ((columns+1) * margin)) * 1.0f / columns);
        // rows is the ceiling of entries/columns. For example, width 1000, margin 10 and 2 columns
        // give btn_w = (1000-30)/2 = 485. Three entries need 2 rows, so with ratio 0.5 btn_h is
        // 242 and the height returned is 484+30 = 514.
        int rows = (int)(text.length * 1.0f / columns);
        if(text.length * 1.0f / columns > rows) rows++;
        final int btn_h = (int)(btn_w * size_relation), space_h = (int)((btn_h * rows) + ((rows+1)*margin));
        if(text_size == 0) text_size = btn_w * 0.16f;

        // text must have no more entries than btns (4). A null entry leaves its grid cell empty
        // but still takes up the slot.
        for(int i = 0; i < text.length; i++) {
            if(text[i] == null) continue;
            final int dx = i % columns,
                    dy = i / columns;
            btns[i].setSize((int)(margin + (dx * (btn_w + margin))), (int)(margin + (dy * (btn_h + margin))) + y_offset, btn_w, btn_h);
            btns[i].visible = true;
            btns[i].enabled = true;
            btns[i].setTextSize(text_size);
            btns[i].setText(text[i]);
            btns[i].onClick0 = onClick0;
            btns[i].onClick1 = onClick1;
            btns[i].click_anim_delay = click_delay;
        }
        return space_h;
    }
    /**
     * margin is 1% of screen width, set in init_ui.
     */
    private static float margin;
    public static void GF_generate_select(String[][] tasks, int columns) {
        GF_reset();
        // The choice buttons use btn_click0 as their onClick1, so picking one records its tag and
        // hides the form. The form is then sized to the grid height.
        int size_y = GF_generate_btns(0, 0.5f, columns, tasks, null, btn_click0, 0, margin, 200);
        game_form.setSize(0, 0, MainActivity.width, size_y);
    }

    public static void showBmp(UIForm form, boolean play_sound) {
        bmp_y = MainActivity.height + 1;
        int offs = (form != null) ? form.y + form.height : bmp_user_height;
        // The target puts the form's bottom edge on the screen's bottom edge.
        bmp_end_y = MainActivity.height - offs;
        bmp_state = 1;
        misc_ui_task.id_views = form.id_views;
        misc_ui_task.wait = true;
        misc_ui_task.Start(10);
        // остановить, если он был запущен
        if(form.getTaskDelay() > 0 && Game.miscActionTask.runing()) {
            Game.miscActionTask.Stop(false);
        }
        Game.playSound(6, 0, 1);
    }
    public static void hideBmp(UIForm form, boolean play_sound) {
        int offs = (form != null) ? form.height : bmp_user_height;
        // The slide-out aims half the form height below the screen. iterMoveForm switches to state
        // 0 as soon as bmp_y passes the screen height.
        bmp_end_y = MainActivity.height + offs / 2;
        bmp_state = 3;
        misc_ui_task.id_views = 3;
        misc_ui_task.wait = true;
        // If the task is already running, only its delay is reset rather than starting it a second
        // time.
        if(!misc_ui_task.runing()) misc_ui_task.Start(10);
        else misc_ui_task.TaskDelay(10);
        if(Game.SaveState.main_stat[0] == 1) {
            if(play_sound) Game.playSound(7, 0, 1);
        }
    }

    public static boolean iterMoveForm() {
        int dy = bmp_end_y - bmp_y;
        if(dy == 0 || bmp_state == 0) return true;
        // Each step covers a tenth of the remaining distance, but never less than bmp_min_dy. For
        // example, height 800 gives a minimum of 10: from 801 toward 600 the first step is -20.
        // Near the end each step is -10, and overshooting below 600 returns true so the caller
        // snaps to the target.
        dy /= 10;
        if(Math.abs(dy) < bmp_min_dy) {
            if (bmp_state == 1) dy = -bmp_min_dy;
            if (bmp_state == 3) dy = bmp_min_dy;
        }
        bmp_y += dy;
        if (bmp_state == 1 && bmp_y < bmp_end_y) return true;
        if (bmp_state == 3 && bmp_y > MainActivity.height) bmp_state = 0;
        return false;
    }
}
