/*
 * Loads a binary asset of color themes, things, body parts, garbs, persons and animations into
 * static tables, and composes layered character pictures from them. A PicMan merges a Person and a
 * Garb into ten slots (bt9, cl9, dops). Its init_ loads and recolors their bitmaps and computes
 * part offsets and palm positions. RecalcCanvasSize_ONE_CALL_FROM_DRAW then sizes main_bmp and
 * marks the allowed arm frames, and Rebuild_ONE_CALL redraws head and body whenever frames or
 * animation offsets changed. Pooled ActiveAnimation tasks write kadrs, anim_dx and anim_dy frame
 * by frame, and GenerateMan fills a Person and Garb with weighted random parts that pass GFils
 * value filters. Init must run first, and pimg must be set before any picture or ObjThing is
 * built.
 */
package com.lorlarex.lorlarex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public class PicMan {

    /**
     * Bitmap config shared with MainActivity and used for every bitmap created here: enlarged part
     * pictures, composed arm-and-palm frames, the head buffer and main_bmp.
     */
    private final static Bitmap.Config PICMAN_BMP_CONFIG_FORMAT = MainActivity.BMP_CONFIG_FORMAT;
    /**
     * One body part record read by Init. nom is its index in bt_s, and tail8 picks its gener_ndx
     * row and its picture count in COL_BMPS8. pars is copied into tpars and read as offsets and as
     * a rotation pivot. The two bpars rows hold the values that generation filters and layout
     * test. dops lists extra overlay parts, each with its own dop_x/dop_y offset.
     */
    static class BodyTail {
        private int nom;
        String filename;
        byte tail8;
        int col_pars;
        byte[] pars;
        /**
         * bpars[0][3] indexes ctms for the part's color theme. Parts whose bpars[0][1] or
         * bpars[0][2] is zero are left out of the random generation lists.
         */
        final byte[][] bpars = new byte[2][];
        final byte[] col_bpars = new byte[2];

        int col_dops;
        byte[] dop_x;
        byte[] dop_y;
        BodyTail[] dops;
    }

    /**
     * A weighted palette: colors holds packed ARGB values, rgbs the same colors split into
     * components for distance checks, and rnd the weight of each color for rnd2.
     */
    static class ColorTheme {
        String name;
        byte col_colors;
        int[] colors;
        int[][] rgbs;
        int[] rnd;
        /**
         * Opaque black is the "no reference" value, so it draws from the whole palette. Any other
         * from_color keeps only colors whose summed absolute RGB difference is at least 100, then
         * draws among those with their original weights. From (200,150,100), a candidate
         * (180,140,60) differs by 20+10+40=70 and is dropped.
         */
        int GetRandomColor(int from_color) {
            if (from_color == 0xFF_00_00_00) {
                int ndx = PicMan.rnd2(rnd, col_colors);
                return colors[ndx];
            }
                int r = Color.red(from_color);
                int g = Color.green(from_color);
                int b = Color.blue(from_color);
                int []rgb = new int[]{r, g, b};

                // только цвета, заметно отличающиеся от исходного
                int [] new_rnd = new int[col_colors];
                // new_rnd is compacted, so num_color maps each surviving position back to its
                // index in colors.
                int [] num_color = new int[col_colors];
                int cl = 0;
                for (int i = 0; i < col_colors; i ++) {
                    int diff = 0;
                    for (int j = 0; j < 3; j ++)
                        diff = diff + Math.abs(rgbs[i][j] - rgb[j]);

                    if (diff >= 100) {
                       new_rnd[cl] = rnd[i];
                       num_color[cl] = i;
                       cl ++;
                    }
                }
                // Only the first cl compacted weights take part in the draw.
                int ndx = PicMan.rnd2(new_rnd, cl);
                return colors[num_color[ndx]];
        }
    }

    /**
     * A holdable item read by Init. fil is both the findThing key and the picture file stem.
     * pars[0][0] and pars[0][1] select ctm0 and ctm1, which stay null for index 0 because ctms[0]
     * is never filled. pars[0][2] becomes the ObjThing vid, pars[0][4] is the arm frame used while
     * the thing is held, and pars[1] holds the grip coordinates.
     */
    static class Thing {
        String fil;
        ColorTheme ctm0;
        ColorTheme ctm1;

        private String[] names;
        final byte[][] pars = new byte[2][];
        final byte[] col_pars = new byte[2];

        public String getShortName() {
            return names[0];
        }

        /**
         * names comes from a comma-split string. The first entry is the short name, and the long
         * name is drawn from the rest: with three names, nextInt(2)+1 gives index 1 or 2.
         */
        public String getLongName() {
            int l = names.length;
            if (l < 2)
                return names[0];

            int ndx = MainActivity.rnd.nextInt(l - 1) + 1;

            return names[ndx];
        }
    }

    /**
     * A concrete held item with its own recolored bitmap. x1, x2 and y are grip coordinates inside
     * that bitmap. owner and owner_hnd are set by SetThing_, and dx, dy are the offset from the
     * palm center computed there.
     */
    static class ObjThing {
        int x1 ;
        int x2 ;
        int y ;

        PicMan owner ;
        int owner_hnd; // 0 или 1 рука

        int dx, dy;

        Thing th;
        int vid;

        private Bitmap bmp;

        /**
         * need_rebuild alone does not redraw, because Rebuild_ONE_CALL draws only when some
         * old_kadrs entry differs from kadrs, so one old entry is also invalidated.
         */
        public void setBmp (Bitmap new_bmp) {
            bmp = new_bmp;
            if (owner != null ) {
                owner.need_rebuild = true;
                owner.old_kadrs[0] = -1; // чтобы перерисовалось с новой картинкой
            }
        }
        public Bitmap getBmp () {
            return bmp;
        }

        /**
         * Opaque black means "leave unchanged": ChangeColors skips that color and GetRandomColor
         * treats it as unconstrained.
         */
        int clr0 = 0xFF_00_00_00;
        int clr1 = 0xFF_00_00_00;

        /**
         * Each theme call starts from black, so clr1 is drawn independently of clr0.
         */
        public ObjThing(Thing par_th) {
            th = par_th;
            if (th.ctm0 != null)
                clr0 = th.ctm0.GetRandomColor(clr0);
            if (th.ctm1 != null)
                clr1 = th.ctm1.GetRandomColor(clr1);

            init_();
        }

        public ObjThing(Thing par_th, int par_clr0, int par_clr1) {
            th = par_th;
            clr0 = par_clr0;
            clr1 = par_clr1;
            init_();
        }

        /**
         * Produces "fil,clr0,clr1" with colors as signed decimals, so opaque black is written as
         * -16777216; ObjThing(String) parses this back.
         */
        @Override
        public String toString() {
            return th.fil + "," + String.valueOf(clr0) + "," + String.valueOf(clr1);
        }

        /**
         * The first field must name a loaded thing, since init_ reads th.pars straight away.
         */
        public ObjThing(String s) {
            String[] spl = s.split(",");
            th = PicMan.findThing(spl[0]);
            clr0 = Integer.valueOf(spl[1]);
            clr1 = Integer.valueOf(spl[2]);

            init_();
        }

        /**
         * For vid 9 (drawn once between both palms) pars[1] holds x1, x2 and y; for other kinds it
         * holds x1 and y. A fresh bitmap is loaded through pimg each time and recolored with clr0
         * as skin and clr1 as cloth.
         */
        private void init_() {
            vid = th.pars[0][2];
            x1 = th.pars[1][0];
            if (vid == 9) {
                x2 = th.pars[1][1];
                y = th.pars[1][2];
            } else {
                y = th.pars[1][1];
            }

            bmp = pimg.getImages(new String[]{th.fil + ".png"}, true)[0];

            ChangeColors(bmp, clr0, clr1);
        }

        /**
         * The bitmap is recycled first, and a thing that still has an owner makes the call throw,
         * so callers clear owner beforehand, as freeHandsThings does.
         */
        public void free() {
            recicleBmp(bmp);

            if (owner != null)
                throw new NullPointerException("VORAN ObjThing IN HAND");
        }
    }

    /**
     * Frames run from 0 to max_kadr. tracks[tr] names the slot that track drives, or 99 for a
     * sound track. kadrs holds -1 where a frame leaves the slot unchanged, and dx/dy hold
     * per-frame offsets. interval is ten times the value stored in the file.
     */
    static class Animation {
        String name;
        int interval;
        byte[] tracks;
        byte[][] kadrs;
        byte[][] dx;
        byte[][] dy;
        byte max_kadr;
        byte col_tracks;
        public boolean[] kadr_enbl;

        /**
         * A frame counts as enabled when at least one track sets a frame value or a nonzero offset
         * there. The task's run loop returns early on disabled frames, so they apply nothing.
         * kadr_enbl must hold max_kadr+1 entries.
         */
        public void CalcKadrsEnableds() {
            for (int k = 0; k < max_kadr + 1; k++) {
                kadr_enbl[k] = false;
                for (int tr = 0; tr < col_tracks; tr ++) {
                    if (kadrs[tr][k] != -1 || dx[tr][k] != 0 || dy[tr][k] != 0) {
                        kadr_enbl[k] = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * A task (vid 3) that plays a queue of up to MAX_ANIMS animations on the person set by Set.
     * Instances come from the static aanms pool through getFreeActiveAnimation, and Stop hands
     * them back.
     */
    static class ActiveAnimation extends MainActivity.Task {
        private static final int MAX_ANIMS = 20;
        private Animation anim;
        /**
         * anims[0] is filled by Set and later entries by nextAnim. repeats holds play counts,
         * where -1 loops for ever, and start_dls holds the delay given to StartDelay before each
         * queued animation.
         */
        private Animation[] anims = new Animation[MAX_ANIMS];
        private int tek_anim;
        private int repeat;
        private byte tek_kadr = -1;

        private int [] repeats = new int[MAX_ANIMS];
        private int [] start_dls = new int[MAX_ANIMS];
        private int col_anims;

        public boolean need_reset_kadrs = true;

        /**
         * Checks every queued animation, not only the playing one, and compares raw track numbers,
         * so sound track 99 can match too.
         */
        public boolean is_busy_tracks(int[] tracks) {
            for (int i = 0; i < col_anims; i ++)
                for (int j = 0; j < anims[i].col_tracks; j ++)
                    for (int k = 0; k < tracks.length; k ++)
                        if (anims[i].tracks[j] == tracks[k])
                            return true;

            return false;
        }


        /**
         * Uses the tracks of whatever anim currently holds. Slots with a defined default get it
         * back, and every body slot gets zero offsets; sound track 99 is skipped by the t <= 9
         * test.
         */
        private void resetKadrs() {
            for (int i = 0; i < anim.col_tracks; i++) {
                byte t = anim.tracks[i];
                if (t <= 9) {
                    int k = obj.picman.def_kadrs[t];
                    if (k > -1)
                        obj.picman.kadrs[t] = k;

                    obj.picman.anim_dx[t] = 0;
                    obj.picman.anim_dy[t] = 0;
                }
            }
        }

        /**
         * Appends after the entries set up by Set, which resets the count to 1, so Set must come
         * first.
         */
        public void nextAnim(Animation par_anim, int par_cols, int par_start_dl) {
            anims[col_anims] = par_anim;
            repeats[col_anims] = par_cols;
            start_dls[col_anims] = par_start_dl;
            col_anims ++;
        }

        /**
         * Starting a second animation on a running task throws. Set keeps the first queue entry
         * only and gives it no start delay.
         */
        public void Set(Game.GamePerson par_obj, Animation par_anim, int par_cols) {
            if (runing())
                throw new NullPointerException("VORAN ANIMATION ALREDY RUNIG");
            obj = par_obj;
            need_reset_kadrs = true;
            anim = anims[0] = par_anim;
            repeat = repeats[0] = par_cols;
            start_dls[0] = 0;
            col_anims = 1;
        }

        /**
         * The hook fires once, on the tick where tek_kadr first equals hook_kadr, and is then
         * cleared, so it never repeats on later loops.
         */
        private int hook_kadr = -1;
        private Runnable hook_run = null;

        public void setHook(int par_kadr, Runnable par_run) {
            hook_kadr = par_kadr;
            hook_run = par_run;
        }

        public ActiveAnimation() {
            vid = 3;
            run = new Runnable() {
                @Override
                public void run() {
                    // Start sets tek_kadr to -1, so the first tick shows frame 0.
                    tek_kadr ++;

                    if (tek_kadr == hook_kadr) {
                        hook_run.run();
                        hook_kadr = -1;
                        hook_run = null;
                    }

                    obj.picman.need_rebuild = true;
                    // Past the last frame, a finite repeat count is decremented. At zero the queue
                    // advances or the task stops; otherwise playback wraps to frame 0. With
                    // par_cols 2 and max_kadr 3, frames 0–3 play twice, and the tick that reaches
                    // 4 the second time ends the animation.
                    if (tek_kadr > anim.max_kadr) {
                        if (repeat > -1) {
                            repeat --;

                            if (repeat==0) {
                                tek_anim ++;
                                if (tek_anim == col_anims) {
                                    Stop(false);
                                } else {
                                    // resetKadrs runs while anim still refers to the finished
                                    // animation, so that animation's tracks are restored. tek_kadr
                                    // is set to -1 so the next tick starts the new one at frame 0.
                                    resetKadrs();
                                    TaskDelay(anim.interval);
                                    anim = anims[tek_anim];
                                    repeat = repeats[tek_anim];
                                    StartDelay(start_dls[tek_anim]);

                                    tek_kadr = -1;
                                }
                                // The transition tick applies no frame.
                                return;
                            }
                        }
                       tek_kadr = 0;
                    }

                    // need_rebuild was already set above, so a disabled frame still triggers a
                    // redraw check but changes nothing.
                    if (!anim.kadr_enbl[tek_kadr])
                        return;

                    for (int tr = 0; tr < anim.col_tracks; tr ++) {
                        byte tk = anim.tracks[tr];
                            byte tks = anim.kadrs[tr][tek_kadr];
                                // Sound track: values above 2 index animations_sounds and 0 to 2
                                // index obj.leg_sounds. Nothing plays unless main_stat[0] is 1 and
                                // the looked-up id is positive.
                                if (tk == 99) {
                                   // дорожка звуков
                                   if (tks >= 0 && Game.SaveState.main_stat[0] == 1) {
                                       int sl;
                                       if (tks > 2)
                                           sl = PicMan.animations_sounds[tks];
                                       else sl = obj.leg_sounds[tks];
                                       if (sl > 0)
                                           Game.playSound(sl, 0, 1.0F);
                                   }

                                } else {

                            // Offsets are written on every enabled frame, even when the frame
                            // value tks is -1.
                            obj.picman.anim_dx[tk] = anim.dx[tr][tek_kadr];
                            obj.picman.anim_dy[tk] = anim.dy[tr][tek_kadr];

                            if (tks >= 0) {
                                // Value 99 toggles mirroring instead of setting a frame. For slot
                                // 7, bits 5–6 choose what changes: 0 both, 1 pupil only, 2 eye
                                // only. For example, 38 (0b100110) gives selector 1 and pupil 2,
                                // while 68 (0b1000100) gives selector 2 and eye 1. Only the
                                // current frame changes, not the default.
                                if (tks == 99) {
                                    obj.mirror = !obj.mirror;
                                } else if (tk == 7) {
                                    int t = tks >>> 5;
                                    if (t == 0 || t == 1) {
                                        int v = tks & 0b011;
                                        obj.picman.setPupilKadr(false, (byte) v);
                                    }
                                    if (t == 0 || t == 2) {
                                        int v = (tks & 0b011100) >>> 2;
                                        obj.picman.setEyeKadr(false, (byte) v);
                                    }
                                } else obj.picman.kadrs[tk] = tks;
                            }

                        }
                    }
                }
            };
        }

        /**
         * wait is set only when the first queued animation has a finite repeat count. Set must
         * have run, since anim.interval is read.
         */
        @Override
        public void Start() {
            tek_kadr = -1;
            tek_anim = 0;
            wait = repeats[0] != -1;

            super.Start(anim.interval);
        }

        /**
         * With go_stop false the animated slots go back to their defaults when need_reset_kadrs
         * allows. The task then returns itself to the pool, so it must have come from
         * getFreeActiveAnimation, otherwise freeActiveAnimation throws.
         */
        @Override
        public void Stop(boolean go_stop) {
            if (!go_stop && need_reset_kadrs)
                resetKadrs();

            freeActiveAnimation(this);

            anim = null;
            obj = null;
            hook_kadr = -1;
            hook_run = null;
            super.Stop(go_stop);
        }
    }

    /**
     * Seven garment slots, indexed through TAIL6_TO_TAIL9 into the ten picture slots, with a
     * color, a default frame and two extra-part references each. colors6 entries are kept non-null
     * because Clear and GenerateMan write into them directly.
     */
    static class Garb {
        String name = null;
        final BodyTail []tails6 = new BodyTail[7];
        final PicColor []colors6 = new PicColor[7];
        final byte []def_kadrs = new byte[7];
        final BodyTail [][] dops = new BodyTail[7][2];
        private void init_() {
            for (int i = 0; i < 7; i ++)
                if (colors6[i] == null)
                    colors6[i] = new PicColor(null);
        }
        public Garb() {
            init_();
        }

        /**
         * Captures the current garment slots of a picture with fixed colors from cl9. For garb
         * slot 6 (slot 9), a given limit_hand_col skips parts whose bpars[1][1] differs.
         */
        public Garb(PicMan picman, int limit_hand_col) {
            init_();
            for (int i = 0; i < 7; i ++) {
                int tail_num = TAIL6_TO_TAIL9[i];
                if (picman.bt9[tail_num] == null)
                    continue;

                if (tail_num == 9) {
                    if (limit_hand_col != -1 &&
                            picman.bt9[tail_num].bpars[1][1] != limit_hand_col)
                        continue;
                }

                    tails6[i] = picman.bt9[tail_num];
                    colors6[i].value = picman.cl9[tail_num];
                    def_kadrs[i] = (byte)picman.def_kadrs[tail_num];
                    for (int j = 0; j < 2; j ++)
                        dops[i][j] = picman.dops[tail_num][j];
            }
        }

        /**
         * def_kadrs of -1 mean "no default"; PicMan.init_ copies entries 2 and 4 into arm slots 3
         * and 5.
         */
        public void Clear() {
            name = null;
            for (int i = 0; i < 7; i ++) {
                tails6[i] = null;
                colors6[i].Clear();
                for (int j = 0; j < 2; j ++)
                    dops[i][j] = null;
                def_kadrs[i] = -1;
            }
        }
    }


    /**
     * Resolution order: a from_tail9 link copies an already resolved cl9 entry (see
     * PicMan.GetColor), otherwise a theme draws a random color, otherwise the fixed value is used.
     */
    static class PicColor {
        public PicColor(ColorTheme color_theme){
            this.color_theme = color_theme;
        }

        private ColorTheme color_theme = null;
        private int value = 0xFF_00_00_00;
        private int from_tail9 = -1;
        int GetColor(int clr_from_tail9) {
            if (color_theme != null)
                return color_theme.GetRandomColor(clr_from_tail9);

            return value;
        }
        public void Clear() {
            color_theme = null;
            value = 0xFF_00_00_00;
            from_tail9 = -1;
        }
    }

    /**
     * Person-owned slots (head 2, and 7, 8, 9 via TAIL3_TO_TAIL9) with skin and hair colors, plus
     * a weighted list of garbs to dress in.
     */
    static class Person {
        public Person() {
            init_();
        }

        private boolean is_generated = false;
        String name = null;
        PicColor skin_color = null;
        PicColor hair_color = null;
        final BodyTail []tails3 = new BodyTail[4];
        final PicColor []colors3 = new PicColor[4];
        final byte []def_kadrs = new byte[4];
        final BodyTail [][] dops = new BodyTail[4][2];


        Garb [] garbs;
        int [] rnd_garbs;
        int col_garbs = 0;

        public int male = 0; // 1 - мужской, 2 - женский, 0 - не вычислено
        public String soc_str;

        /**
         * Reads bpars[0][1] of the head: 3 or 4 gives male 2, anything else gives 1, and l stays 0
         * when the row is absent. A headless person needs a non-null garbs array here.
         */
        public void calcMale () {
            int l = 0;
           BodyTail tail3_0 = tails3[0];
           if (tail3_0 == null) {
               tail3_0 = garbs[0].tails6[1];
           }
           if (tail3_0.bpars[0] != null)
                l = tail3_0.bpars[0][1];

           if (l == 3 || l == 4)
               male = 2;
           else male = 1;
        }

        /**
         * Draws a garb index with rnd_garbs as weights.
         */
        public Garb RandomGarb() {
            int ndx = PicMan.rnd2(rnd_garbs, col_garbs);
            return garbs[ndx];
        }

        private void init_() {
            if (skin_color == null)
                skin_color = new PicColor(null);
            if (hair_color == null)
                hair_color = new PicColor(null);

            for (int i = 0; i < 4; i ++)
                if (colors3[i] == null)
                    colors3[i] = new PicColor(null);
        }
        /**
         * Snapshot of a picture's person slots; colors are stored as fixed values from cl9, not
         * themes.
         */
        public Person(PicMan picman) {
            init_();
            skin_color.value = picman.skin_color;
            hair_color.value = picman.hair_color;
            for (int i = 0; i < 4; i ++) {
                int tail_num = TAIL3_TO_TAIL9[i];
                tails3[i] = picman.bt9[tail_num];
                colors3[i].value = picman.cl9[tail_num];

                def_kadrs[i] = (byte)picman.def_kadrs[tail_num];
                for (int j = 0; j < 2; j ++)
                    dops[i][j] = picman.dops[tail_num][j];
            }
        }
        public void Clear() {
            name = null;
            skin_color.Clear();
            hair_color.Clear();

            garbs = null;
            col_garbs = 0;

            for (int i = 0; i < 4; i ++) {
                tails3[i] = null;
                colors3[i].Clear();
                for (int j = 0; j < 2; j ++)
                    dops[i][j] = null;
                def_kadrs[i] = -1;
            }
        }
    }

    /**
     * Shared drawing tools. Every drawing step here sets the target bitmap and a REPLACE clip
     * before use, so drawing calls must not interleave.
     */
    private final static Canvas tmp_canv = new Canvas();
    private final static Paint tmp_paint = new Paint();
    private final static Matrix tmp_matrix = new Matrix();

    /**
     * Scratch for ReadString and for the 4-byte animation change records.
     */
    public final static byte[] init_buf = new byte[255];

    public final static int[] tmp_buf4 = new int[4];

    private final static Random rnd = new Random();

    public static MainActivity app;

    /**
     * Filter set for GenerateMan. Each entry names a slot (-1 means any slot) and a bpars cell by
     * row n1 and column n2, and zn lists the values accepted there. A candidate must pass every
     * entry that applies to its slot.
     */
    private static class GFils {
        int col;
        final int[] tail = new int[20];
        final int[] n1 = new int[20];
        final int[] n2 = new int[20];
        final int[] col_zn = new int[20];
        final int[][] zn = new int[20][20];
    }
    /**
     * Candidate list sized by col_bt when constructed, so Init must have set col_bt before
     * GenerateMan runs.
     */
    private static class TLS {
        int col;
        final PicMan.BodyTail[] tls = new PicMan.BodyTail[col_bt];
        final int[] rnd = new int[col_bt];
    }
    /**
     * Weighted pick over cumulative sums. Weights {10,30,60} give sums {10,40,100}; a draw of 0–9
     * returns 0, 10–39 returns 1 and 40–99 returns 2. col must be at least 1 and the weight total
     * positive.
     */
    public static int rnd2(int[]rnd, int col) {

        int [] r2 = new int[col];
        r2[0] = rnd[0];
        for (int i = 1; i < col; i ++) {
            r2[i] = rnd[i];
            r2[i] += r2[i - 1];
        }

        int summ = MainActivity.rnd.nextInt(r2[col - 1]);
        for (int i = 0; i < col; i++) {
            if (summ < r2[i])
                return i;
        }
        return col - 1;
    }
    /**
     * Finds or creates the entry for (tail, row, column), then adds val unless it is already
     * listed. Calling with values 1 then 3 gives one entry accepting {1,3}, and repeating 1
     * changes nothing. Capacity is 20 entries of 20 values each.
     */
    private static void AddGFils(GFils gfils, int tail_index, int tail_row, int tail_col, int val) {
        int jj = -1;
        for (int j = 0; j < gfils.col; j ++) {
            if (gfils.tail[j] == tail_index &&
                gfils.n1[j] == tail_row &&
                    gfils.n2[j] == tail_col) {
                jj = j;
                break;
            }
        }

        if (jj == -1) {
            jj = gfils.col;
            gfils.tail[jj] = tail_index;
            gfils.n1[jj] = tail_row;
            gfils.n2[jj] = tail_col;
            gfils.col_zn[jj] = 0;
            gfils.col ++;
        } else {
            for (int j = 0; j < gfils.col_zn[jj]; j ++) {
                if (val == gfils.zn[jj][j])
                    return;
            }
        }

        gfils.zn[jj][gfils.col_zn[jj]] = val;
        gfils.col_zn[jj] ++;
    }

    private static boolean FindInBTArray(BodyTail[] variants, int col, BodyTail val) {
        for (int i = 0; i < col; i ++) {
            if (variants[i] == val)
                return true;
        }

        return false;
    }

    /**
     * Null parts and parts already listed (compared by reference) are ignored. Survivors get
     * weight 255, so every candidate is equally likely.
     */
    private static void CheckAndAddToTls(PicMan.BodyTail tail, int tail_index, int level, TLS tls, GFils gfils) {
        if (tail == null)
            return;
        if (tls.col > 0 &&
                FindInBTArray(tls.tls, tls.col, tail))
            return; // уже есть
        boolean approved = true;
        for (int i = 0; i < gfils.col; i ++) { // все фильтры должны пропустить
            if (gfils.tail[i] == -1 || gfils.tail[i] == tail_index) {
                byte val = tail.bpars[gfils.n1[i]][gfils.n2[i]];
                boolean find = false;
                for (int j = 0; j < gfils.col_zn[i]; j++) {
                    if (val != gfils.zn[i][j])
                        continue;
                    find = true;
                    break;
                }
                if (!find) { // фильтр не пропустил
                    approved = false;
                    break;
                }
            }
        }
        if (!approved)
            return;
        tls.tls[tls.col] = tail;
        tls.rnd[tls.col] = 255;
        tls.col ++;
    }

    /**
     * Collects parts for tail_index that appear next to the given parent part in catalogue persons
     * (when both slots are person slots 2, 7, 8, 9) or catalogue garbs (when both are garment
     * slots). A mixed pair adds nothing. Index 0 of both catalogues is empty, hence the loops
     * start at 1.
     */
    private static void ListTailsFromGarb(int tail_num_, PicMan.BodyTail tail,
                                          int tail_index, TLS tls, GFils gfils, int level) {
        boolean it_is_here9 = tail_num_ == 2 || tail_num_ == 7 || tail_num_ == 8 || tail_num_ == 9;
        boolean it_is_here9_ = tail_index == 2 || tail_index == 7 || tail_index == 8 || tail_index == 9;
        if (it_is_here9 && it_is_here9_) { // обе части у персонажа
            int tail_num3 = PicMan.TAIL9_TO_TAIL3[tail_num_];
            int tail_index3 = PicMan.TAIL9_TO_TAIL3[tail_index];
            for (int i = 1; i < PicMan.col_pers; i ++) {
                if (PicMan.pers[i].tails3[tail_num3] != tail)
                    continue;
                CheckAndAddToTls(PicMan.pers[i].tails3[tail_index3], tail_index, level, tls, gfils);
            }
        }
        if (!it_is_here9 && !it_is_here9_) { // обе части в одежде
            int tail_num6 = PicMan.TAIL9_TO_TAIL6[tail_num_];
            int tail_index6 = PicMan.TAIL9_TO_TAIL6[tail_index];
            for (int i = 1; i < PicMan.col_garbs; i ++) {
                if (PicMan.garbs[i].tails6[tail_num6] != tail)
                    continue;
                CheckAndAddToTls(PicMan.garbs[i].tails6[tail_index6], tail_index, level, tls, gfils);
            }

        }
    }

    /**
     * Visits slots in GENERATE_ORDER9: the head first, then the other person slots, then the
     * torso, then the garment slots, so later filters and links can use earlier picks. num_pov 0
     * keeps the person and regenerates clothes only. level is capped at 3, and in this method it
     * only changes the slot 7 theme when it equals 1.
     */
    public static void GenerateMan(
            /*IN*/ int level,
            /*IN*/ int num_pov,
            /*OUT*/ PicMan.Person out_person,
            /*OUT*/ PicMan.Garb out_garb) {

        if (level > 3)
            level = 3;

        GFils gfils = new GFils();
        TLS tls = new TLS();

        // AddGFils merges the two calls, so num_pov 3 makes every part need bpars[0][1] in {1,3}.
        if (num_pov > 1) {
            AddGFils(gfils, -1, 0, 1, 1);
            AddGFils(gfils, -1, 0, 1, num_pov);
        }

        if (num_pov > 0) {
            out_person.Clear();
            out_person.is_generated = true;
        }
        out_garb.Clear();

        PicMan.BodyTail  body9_1 = null, body9_2 = null;

        for (int i = 0; i < 10; i ++) {
            int get_tail_num9 = PicMan.GENERATE_ORDER9[i];
            int get_tail_num8 = PicMan.TAIL9_TO_TAIL8[get_tail_num9];
            int get_tail_num3 = PicMan.TAIL9_TO_TAIL3[get_tail_num9];
            int get_tail_num6 = PicMan.TAIL9_TO_TAIL6[get_tail_num9];
            int parent_body_num9 = PicMan.TAIL9_PARENT[get_tail_num9];

            // The head is chosen from the generation list only when a person is generated. Its
            // bpars[1][3] selects the skin theme and bpars[0][3] the head theme. With no
            // candidate, body9_2 stays null and every person slot is skipped later.
            if (get_tail_num9 == 2) {

                if (num_pov != 0) {
                    tls.col = 0;
                    for (int ii = 0; ii < gener_col[get_tail_num8]; ii++) {
                        CheckAndAddToTls(gener_ndx[get_tail_num9][ii], get_tail_num9, level, tls, gfils);
                    }

                    if (tls.col < 1)
                        continue;

                    int ndx = PicMan.rnd2(tls.rnd, tls.col);
                    out_person.tails3[get_tail_num3] = tls.tls[ndx];

                    // обработка цвета
                    PicMan.BodyTail tail2 = out_person.tails3[get_tail_num3];
                    out_person.skin_color.color_theme = ctms[tail2.bpars[1][3]];
                    out_person.colors3[get_tail_num3].color_theme = ctms[tail2.bpars[0][3]];
                }

                // With num_pov 0 this is the kept person's head, which still gates the slots
                // below.
                body9_2 = out_person.tails3[get_tail_num3];

                if (body9_2 == null)
                    out_person.skin_color.color_theme = PicMan.default_skin_ctm;

                // When no num_pov filter was added, the chosen head supplies one the same way.
                if (num_pov < 2 && body9_2 != null) {
                    int n = body9_2.bpars[0][1];
                    if (n > 1) {
                        AddGFils(gfils, -1, 0, 1, 1);
                        AddGFils(gfils, -1, 0, 1, n);
                    }
                }

                continue;
            }

            // Person slots are skipped without a head. With num_pov 0, every person slot is
            // skipped except person slot 3 (slot 9) when the person lacks it; slot 9 also has a
            // garment mapping, so it is stored in the garb below.
            if (get_tail_num3 != -1 && (body9_2 == null || (num_pov == 0 && (get_tail_num3 != 3 || out_person.tails3[3] != null))))
                continue;

            // Such a head makes slot 9 candidates need bpars[1][1] equal to 1.
            if (get_tail_num3 == 3 && body9_2.bpars[1][4] == 2) {
                AddGFils(gfils, 9, 1, 1, 1);
            }

            // Head bpars[1][0], [1][1] and [1][2] set to zero switch off slots 7, 8 and 9
            // respectively.
            if (get_tail_num3 == 1 && body9_2.bpars[1][0] == 0 ||
               get_tail_num3 == 2 && body9_2.bpars[1][1] == 0 ||
               get_tail_num3 == 3 && body9_2.bpars[1][2] == 0
               )
                continue;

            // The torso comes before garment slots 0 and 2–6 in the order, so body9_1 is set by
            // then. Its bpars[1][3] or [1][4] equal to 1 leaves out the first or second
            // arm-and-palm pair.
            if ((get_tail_num6 == 2 || get_tail_num6 == 3) && body9_1.bpars[1][3] == 1 ||
                    (get_tail_num6 == 4 || get_tail_num6 == 5) && body9_1.bpars[1][4] == 1 )
                continue;

            // руку можем продублировать, а можем и не дублировать
            if (get_tail_num6 == 4 && out_garb.tails6[2].bpars[1][0] == 0 && MainActivity.rnd.nextInt(10) > 1) {
                // The copy happens when nextInt(10) returns 2 to 9, eight of its ten values. The
                // copied arm takes its color from slot 3.
                out_garb.tails6[4] = out_garb.tails6[2];
                out_garb.colors6[4].from_tail9 = 3;
                continue;
            }

            // Same for the second palm, which then takes its color from slot 4.
            if (get_tail_num6 == 5 && out_garb.tails6[3].bpars[1][0] == 0 && MainActivity.rnd.nextInt(10) > 1) {
                out_garb.tails6[5] = out_garb.tails6[3];
                out_garb.colors6[5].from_tail9 = 4;
                continue;
            }

            // Candidates come first from catalogue pairings with the slot's TAIL9_PARENT, then
            // from the general list; duplicates are ignored, so pairings get no extra weight.
            tls.col = 0;


            if (parent_body_num9 > 0) {

                int tail_num3_ = PicMan.TAIL9_TO_TAIL3[parent_body_num9];
                int tail_num6_ = PicMan.TAIL9_TO_TAIL6[parent_body_num9];
                ListTailsFromGarb(parent_body_num9, (
                        tail_num6_ > -1 ? out_garb.tails6[tail_num6_] : out_person.tails3[tail_num3_]),
                        get_tail_num9, tls, gfils, level);
            }

            // A first arm (or second arm) with bpars[1][1] equal to 1 limits its palm to catalogue
            // pairings and links the palm color to that arm.
            boolean individual_generate = false;
            if (
            (get_tail_num6 == 3 && out_garb.tails6[2].bpars[1][1] == 1) ||
            (get_tail_num6 == 5 && out_garb.tails6[4].bpars[1][1] == 1)
            ) {
                individual_generate = true;

                if (get_tail_num6 == 3)
                    out_garb.colors6[3].from_tail9 = 3;

                if (get_tail_num6 == 5)
                    out_garb.colors6[5].from_tail9 = 5;
            }

            if (!individual_generate)
                for (int ii = 0; ii < gener_col[get_tail_num8]; ii ++) {
                    CheckAndAddToTls(gener_ndx[get_tail_num8][ii], get_tail_num9, level, tls, gfils);
                }
            // No candidate leaves the slot empty.
            if (tls.col < 1)
                continue;
            PicMan.BodyTail tail2 = tls.tls[PicMan.rnd2(tls.rnd, tls.col)];

            // обработка цвета
            PicMan.ColorTheme ctm = ctms[tail2.bpars[0][3]];

            if (get_tail_num6 > -1) {
                out_garb.tails6[get_tail_num6] = tail2;
                out_garb.colors6[get_tail_num6].color_theme = ctm;
                // The garment in slot 6 (slot 9) also picks the hair theme, through its
                // bpars[1][0].
                switch(get_tail_num6) {
                   case 6:
                        if (num_pov > 0)
                            out_person.hair_color.color_theme = ctms[tail2.bpars[1][0]];
                       break;
                }

            } else {
                out_person.tails3[get_tail_num3] = tail2;
                // ctms[11] replaces the person theme of slot 7 at level 1.
                if (get_tail_num3 == 1 && ctm != null && level == 1)
                    ctm = PicMan.ctms[11];

                out_person.colors3[get_tail_num3].color_theme = ctm;
            }

            // Garb slot 0 takes the torso color when the torso's bpars[1][1] is 1.
            if (get_tail_num6 == 0 && out_garb.tails6[1].bpars[1][1] == 1)
                out_garb.colors6[0].from_tail9 = 1;

            // Torso rules constrain the later slots. With no filter yet, its bpars[0][1] (when
            // above 1) adds the {1,n} filter. bpars[1][2] equal to 1 requires arms with
            // bpars[1][2] of 1. bpars[1][1] limits slot 0's bpars[1][1] to {1} for 1, {0,1} for 2
            // and {2} for 3.
            if (get_tail_num6 == 1) {
                body9_1 = out_garb.tails6[get_tail_num6];
                if (gfils.col == 0) {
                    int n = body9_1.bpars[0][1];
                    if (n > 1) {
                        AddGFils(gfils, -1, 0, 1, 1);
                        AddGFils(gfils, -1, 0, 1, n);
                    }
                }
                if (body9_1.bpars[1][2] == 1) {
                    AddGFils(gfils, 3, 1, 2, 1);
                    AddGFils(gfils, 5, 1, 2, 1);
                }
                int v = body9_1.bpars[1][1];
                if (v > 0) {
                    if (v == 1)
                        AddGFils(gfils, 0, 1, 1, 1);
                    if (v == 2) {
                        AddGFils(gfils, 0, 1, 1, 0);
                        AddGFils(gfils, 0, 1, 1, 1);
                    }
                    if (v == 3)
                        AddGFils(gfils, 0, 1, 1, 2);
                }
            }
        }

        // After the loop, any arm or palm without a theme gets a link: arms to the torso, palms to
        // their arm. For a slot without a theme this replaces a link set inside the loop.
        if (out_garb.colors6[2].color_theme == null)
            out_garb.colors6[2].from_tail9 = 1;
        if (out_garb.colors6[4].color_theme == null)
            out_garb.colors6[4].from_tail9 = 1;
        if (out_garb.colors6[3].color_theme == null)
            out_garb.colors6[3].from_tail9 = 3;
        if (out_garb.colors6[5].color_theme == null)
            out_garb.colors6[5].from_tail9 = 5;

        // дополнительные дорожки
        gfils.col = 0;
        // Extra parts for the torso (k 1, stored in the garb) and the head (k 2, stored in the
        // person, skipped when the person is kept). Filters were cleared just above, so every
        // listed extra passes.
        for (int k = 1; k < 3; k ++) {
            if ((k == 2 && num_pov == 0) || body9_2 == null)
                continue;
            int th = PicMan.TAIL9_TO_TAIL3[k];
            int th6 = PicMan.TAIL9_TO_TAIL6[k];
            if (th == 0 && out_person.tails3[2] != null && out_person.tails3[2].bpars[1][0] == 1)
                continue;
            PicMan.BodyTail btl = null;
            if (th6 > 0)
                btl = out_garb.tails6[th6];
            else btl = out_person.tails3[th];

            tls.col = 0;
            for (int i = 0; i < btl.col_dops; i ++)
                CheckAndAddToTls(btl.dops[i], 8, level, tls, gfils);
            if (tls.col < 1) {
                continue;
            }

            // вариант "без дорожки" с максимальным весом
            int max_rnd = 0;
            for (int i = 0; i < tls.col; i ++) {
                if (tls.rnd[i] > max_rnd)
                    max_rnd = tls.rnd[i];
            }
            // A null "nothing extra" entry is added at the highest listed weight; all weights are
            // 255, so with two extras each of the three outcomes has equal weight.
            tls.tls[tls.col] = null;
            tls.rnd[tls.col] = max_rnd;
            tls.col ++;

            int ndx = PicMan.rnd2(tls.rnd, tls.col);
            PicMan.BodyTail tail2 = tls.tls[ndx];
            if (th6 > 0) {
                out_garb.dops[th6][0] = tail2;
            } else {
                out_person.dops[th][0] = tail2;
            }
        }

        // Defaults for a generated person. The eye default packs the eye frame into bits 2–4 and
        // the pupil into bits 0–1; when nextInt(4) returns 3, 1 to 3 more is added. For example
        // eye 1 and pupil 3 give 7, and adding 2 gives 9, which reads as eye 2, pupil 1.
        if (num_pov != 0) {

            if (out_person.tails3[1] != null) {
                int e = rnd2(tls_gen_def_kadr_eye_rnd, tls_gen_def_kadr_eye_rnd.length);
                int p = rnd2(tls_gen_def_kadr_pupil_rnd, tls_gen_def_kadr_pupil_rnd.length);

                out_person.def_kadrs[1] = (byte) (e << 2);
                out_person.def_kadrs[1] += p;
                if (MainActivity.rnd.nextInt(4) == 3)
                    out_person.def_kadrs[1] += MainActivity.rnd.nextInt(3) + 1;
            }

            // A head with bpars[1][4] equal to 2 keeps no mouth default.
            if (out_person.tails3[2] != null && out_person.tails3[0].bpars[1][4] != 2) {
                out_person.def_kadrs[2] = (byte)rnd2(tls_gen_def_kadr_mouth_rnd, tls_gen_def_kadr_mouth_rnd.length);
            }

            // The generated person gets this garb as its only outfit, which calcMale may read when
            // there is no head.
            out_person.garbs = new Garb[1];
            out_person.garbs[0] = out_garb;

            out_person.calcMale();
        }

        // Visits garb slots 2 and 4, the two arms; frame 0 has weight 50, and frames 1, 2 and 10
        // have 99 each.
        for (int i = 2; i < 5; i += 2) {
            int g = rnd2(tls_gen_def_kadr_hand_rnd, tls_gen_def_kadr_hand_rnd.length);
            out_garb.def_kadrs[i] = (byte) tls_gen_def_kadr_hand_ndx[g];
        }
    }

    /**
     * A from_tail9 link copies a cl9 value resolved earlier. init_ resolves garb slots in
     * GENERATE_ORDER6 (slots 1, 0, 3, 4, 5, 6, 9), so every link GenerateMan sets (to 1, 3, 4 or
     * 5) points to a slot resolved before it.
     */
    private int GetColor(PicColor pc, int clr_from_tail9) {
        if (pc.from_tail9 > -1)
            return cl9[pc.from_tail9];

        return pc.GetColor(clr_from_tail9);
    }

    public int getDefKadr(int tail_num) {
        return def_kadrs[tail_num];
    }
    /**
     * Negative frames are ignored. An arm frame not allowed for the current body frame is replaced
     * by the first frame in prior_zamen_hand_kadrs allowed for body frame 0; if none is allowed,
     * the requested frame is kept.
     */
    public void setDefKadr(int tail_num, int new_kadr) {
        if (new_kadr < 0)
            return;

        if (tail_num == 3 || tail_num == 5) {
            int hand = 0;
            if (tail_num == 5)
                hand = 1;

            boolean allowed = enbl_kadrs[kadrs[0]][hand][new_kadr];

            if (!allowed) {
                int value = -1;
                for (int i = 0; i < prior_zamen_hand_kadrs.length; i++) {
                    if (enbl_kadrs[0][hand][prior_zamen_hand_kadrs[i]]) {
                        value = prior_zamen_hand_kadrs[i];
                        break;
                    }
                }
                if (value != -1)
                    new_kadr = value;
            }
        }
        def_kadrs[tail_num] = new_kadr;
    }

    /**
     * Only the four person entries of bt9_cmp are written here; the other six stay null, so only
     * person slots can score.
     */
    public static boolean compare(Person p, BodyTail []tail9) {
        for (int i = 0; i < 4; i ++) {
            bt9_cmp[TAIL3_TO_TAIL9[i]] = p.tails3[i];
        }

        return compare(bt9_cmp, tail9);
    }


    /**
     * Sums BODY_TAILS_PTS over slots holding the same non-null part object. A shared head also
     * earns up to 7 bonus points, so a shared head with bpars[1][4] of 2 reaches 6 alone, while
     * shared slots 7 and 8 alone reach only 2 and do not count as similar.
     */
    public static boolean compare(BodyTail []tail9_1, BodyTail []tail9_2) {
        int score = 0;
        for (int i = 0; i < 10; i++) {
           if (tail9_1[i] != null && tail9_1[i] == tail9_2[i]) {
               score += BODY_TAILS_PTS[i];

               if (i == 2) {
                   if (tail9_1[i].bpars[1][4] == 2)
                       score += 4;
                   if (tail9_1[i].bpars[1][0] == 0)
                       score += 1;
                   if (tail9_1[i].bpars[1][1] == 0)
                       score += 1;
                   if (tail9_1[i].bpars[1][2] == 0)
                       score += 1;
               }
           }
        }

        return score >= 4;
    }

    public static int[] animations_sounds = {
        -1, -1, -1, -1, -1, -1, -1
    };

    /**
     * Maps between the ten picture slots and the seven garment or four person positions, with -1
     * where a slot has no position. Slot 9 maps into both groups.
     */
    public static final int[] TAIL6_TO_TAIL9 = {0, 1, 3, 4, 5, 6, 9};
    public static final int[] TAIL3_TO_TAIL9 = {2, 7, 8, 9};
    public static final int[] TAIL9_TO_TAIL6 = {0, 1, -1, 2, 3, 4, 5, -1, -1, 6};
    public static final int[] TAIL9_TO_TAIL3 = {-1, -1, 0, -1, -1, -1, -1, 1, 2, 3};

    private static final BodyTail[] bt9_cmp = new BodyTail[10];
    /**
     * Similarity points per picture slot for compare; the threshold there is 4.
     */
    private static final int[] BODY_TAILS_PTS = {1, 2, 2, 1, 0, 1, 0, 1, 1, 2};

    /**
     * Hand 0 is arm slot 3 and hand 1 is arm slot 5.
     */
    public static final int[] HAND2_TO_TAIL9 = {3, 5};

    /**
     * Base colors that part pictures are painted in, swapped by ChangeColors. Both branches of
     * each conditional give the same ARGB value.
     */
    private static final int bskin_col1 = Color.rgb(255, 255, 0);
    private static final int bskin_col2 =
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ?
                    Color.rgb(220, 220, 0) : 0xFF_DD_DD_00;
    private static final int bcloth_col1 = Color.rgb(255, 255, 255);
    private static final int bcloth_col2 =
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ?
                    Color.rgb(220, 220, 220) : 0xFF_DD_DD_DD;

    /**
     * Each count is the file count plus one, because index 0 of every table is left empty and
     * lookups start at 1.
     */
    public static int col_ctms, col_garbs, col_pers, col_things, col_bt, col_anims;
    protected static int col_aanms;

    public static ColorTheme default_skin_ctm; // значение по умолчанию
    public static ColorTheme []ctms;
    public static Garb []garbs;
    public static Person []pers;
    public static BodyTail []bt_s;
    public static Thing []things;
    public static Animation []anims;
    /**
     * Random generation candidates per tail8 row, filled in Init.
     */
    public static int []gener_col;
    public static BodyTail [][]gener_ndx;

    /**
     * Picture counts per part kind (tail8) and per picture slot.
     */
    public final static int [] COL_BMPS8 = {7, 1, 1, 5, 1, 5, 5, 1, 1};
    public final static int [] COL_BMPS9 = {7, 1, 1, 5, 1, 5, 1, 5, 5, 1};

    public static PackIMG pimg;

    /**
     * Palm centers for arm frames 1–4, as percentages of the arm frame's width and height. A 40×60
     * frame 1 gives (34,33).
     */
    public static final int[]palms_offs_x = {0, 85, 95, 100, 100};
    public static final int[]palms_offs_y = {0, 55, 85,  95, 40};
    public static final int[] HANDS_KADRS_BMPS = {0, 1, 2, 3, 4, 3, 4};

    public int center_x;
    public int eye_kadr;
    private boolean generated;
    public int hair_color;
    public Bitmap main_bmp;
    public int main_bmp_h;
    public int main_bmp_offset;
    public int main_bmp_w;
    public int male;
    private Bitmap mouth_img;
    private Rect mouth_rect;
    public boolean need_rebuild;
    public int pupil_kadr;
    public int skin_color;
    public final BodyTail[] bt9 = new BodyTail[10];
    public final BodyTail[][] dops = new BodyTail[10][2];
    public final int[] cl9 = new int[10];
    public final Bitmap[][] imgs = new Bitmap[10][], imgs_b = new Bitmap[10][];
    public final int[][] imgs_w = new int[10][], imgs_h = new int[10][];
    public final int[] half_palm_w = new int[2]; // полуширина ладошки
    public final int[] half_palm_h = new int[2];
    public final int[][] palm_x = new int[2][11];
    public final int[][] palm_y = new int[2][11];

    /**
     * Maps arm frames 0–10 to pictures 0–4; frames 5–10 reuse pictures 3 and 4 rotated. Frame 7
     * uses picture 3 turned (7-5)/2+1 = 2 quarter turns.
     */
    public static final int[] TKDR = {0, 1, 2, 3, 4, 3, 4, 3, 4, 3, 4};

    public final byte [] []tpars = new byte[10][];
    private final int[] def_kadrs = new int[10];

    public final int [] tails_dx = new int[10];
    public final int [] tails_dy = new int[10];

    /**
     * Current frame per slot; -1 until the first RecalcCanvasSize_ONE_CALL_FROM_DRAW fills it.
     * Slot 7 packs eye and pupil bits.
     */
    public final int[] kadrs = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * The last drawn values, compared by Rebuild_ONE_CALL; writing -1 into any entry forces a
     * redraw.
     */
    private final int[] old_kadrs = new int[10];
    public final int[] anim_dx = new int[10];
    public final int[] anim_dy = new int[10];
    private final int[] anim_odx = new int[10];
    private final int[] anim_ody = new int[10];
    /**
     * A vid 9 thing occupies both entries with the same object.
     */
    private final ObjThing[] hnds = new ObjThing[2];
    /**
     * Indexed by body frame, hand and arm frame, and filled by
     * RecalcCanvasSize_ONE_CALL_FROM_DRAW.
     */
    public final boolean[][][] enbl_kadrs = new boolean[COL_BMPS8[0]][2][11];
    protected int col_hands = 0;
    public boolean need_recalc_canvas = true;


    /**
     * With rube_is false, slot 0 keeps its frame; all other covered slots get their defaults,
     * where defined, and zero offsets.
     */
    public void ResetKadrsToDefs(boolean rube_is) {
        int k = 0;
        if (!rube_is)
            k = 1;
        for (int i = k; i < def_kadrs.length; i ++) {
            if (def_kadrs[i] > -1)
                kadrs[i] = def_kadrs[i];
            anim_dx[i] = 0;
            anim_dy[i] = 0;
        }
        need_rebuild = true;
    }

    /**
     * Palm center in picture coordinates, with y measured from the bottom of the body picture
     * whose frame index is the third argument.
     */
    public int [] GetCoordsPalm(int hand, int kadr, int level) {
        return new int[]{palm_x[hand][kadr] + half_palm_w[hand], palm_y[hand][kadr] + half_palm_h[hand] - imgs_h[0][level]};
    }

    /**
     * For rotated arm frames 5–10, the frame whose palm position is turned a further quarter turn:
     * 5 and 6 build on 3 and 4, 7 and 8 on 5 and 6, 9 and 10 on 7 and 8.
     */
    private final static int[]HAND_KADR_LINK = {0, 1, 2, 3, 4, 3,  4, 5, 6, 7, 8};

    /**
     * The order matters: GenerateMan needs the head before person slots and the torso before
     * garment slots, and init_ resolves torso color before the slots that link to it.
     */
    public final static int[]GENERATE_ORDER9 = {2, 7, 8, 9, 1, 0, 3, 4, 5, 6};
    public final static int[]GENERATE_ORDER6 = {1, 0, 2, 3, 4, 5, 6};

    public final static int[]TAIL9_TO_TAIL8 = {0, 1, 2, 3, 4, 3, 4, 5, 6, 7};

    /**
     * Parent slot paired with each slot when listing catalogue combinations; the head has none.
     */
    public final static int[]TAIL9_PARENT = {1, 2, -1, 1, 3, 1, 5, 2, 2, 2};

    /**
     * Weights for generated defaults: each array's position is the chosen value (eye 0–4, pupil
     * 0–3, mouth 0–4), except hands, whose positions map through tls_gen_def_kadr_hand_ndx.
     */
    private static final int[]tls_gen_def_kadr_eye_rnd = {4, 99, 40, 30, 30};

    private static final int[]tls_gen_def_kadr_pupil_rnd = {99, 20, 4, 10};

    private static final int[]tls_gen_def_kadr_mouth_rnd = {99, 4, 40, 30, 20 };
    private static final int[]tls_gen_def_kadr_hand_ndx = {0, 1, 2, 10};
    private static final int[]tls_gen_def_kadr_hand_rnd = {50, 99, 99, 99};

    /**
     * Search order for a substitute arm frame in setDefKadr.
     */
    public static final int []prior_zamen_hand_kadrs = {1, 2, 10, 0, 3, 4, 5, 6, 7, 8, 9};

    /**
     * Filled by name at the end of Init; an entry is null when that name is absent.
     */
    public static final PicMan.Animation[]walk_anim = new PicMan.Animation[3];

    /**
     * Pool whose first col_aanms entries are in use.
     */
    public static final ActiveAnimation[]aanms = new ActiveAnimation[20];

    /**
     * Swaps the freed task with the last active one and shrinks the count, so active entries
     * change order. A task not in the active part, for example one freed twice, makes the call
     * throw.
     */
    public static void freeActiveAnimation(ActiveAnimation a) {
        int a_ndx = -1;
        for (int i = 0; i < col_aanms; i ++) {
            if (aanms[i] == a) {
               a_ndx = i;
               break;
            }
        }
        if (a_ndx == -1)
            throw new NullPointerException("VORAN CLOUD NOT FOUND");

        if (a_ndx > -1 && a_ndx < col_aanms - 1) {
            ActiveAnimation a_old = aanms[a_ndx];
            aanms[a_ndx] = aanms[col_aanms - 1];
            aanms[col_aanms - 1] = a_old;
        }

        col_aanms --;
    }
    /**
     * Reuses the object just past the active part (freed tasks end up there), creating it on first
     * use.
     */
    public static ActiveAnimation getFreeActiveAnimation() {
        if (aanms[col_aanms] == null)
            aanms[col_aanms] = new ActiveAnimation();
        col_aanms ++;
        return aanms[col_aanms - 1];
    }

    /**
     * Returns the first match by name, or null.
     */
    public static Animation findAnimation(String name) {
        for (int i = 1; i < col_anims; i ++) {
            if (anims[i].name.equals(name))
                return anims[i];
        }
        return null;
    }

    /**
     * Quarter turns applied to a held thing for each arm frame, one row per vid 0–2; vid 9 things
     * are never looked up here. vid 1 at frame 8 gives -2, a 180° turn.
     */
    public final static int[]KADR_THING_ROTATE0 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public final static int[]KADR_THING_ROTATE1 = {0, 0, 0, 0, 0, 0, -1, -1, -2, -2, -3};
    public final static int[]KADR_THING_ROTATE2 = {0, 0, 0, 0, 0, 0, -1, -1, -3, -3, -3};
    public final static int [][]THING_ROTATES = {
            KADR_THING_ROTATE0,
            KADR_THING_ROTATE1,
            KADR_THING_ROTATE2
    };

    /**
     * Linear search by file stem; null when absent.
     */
    public static Thing findThing(String fil) {
        for (int i = 1; i < col_things; i ++) {
            if (things[i].fil.equals(fil))
                return things[i];
        }
        return null;
    }

    /**
     * Paint order of slots 0–6. ORDER_DRAW2, used for first-arm frames above 5, paints palm 4
     * right after arm 3, behind the torso and head.
     */
    public static final int[]ORDER_DRAW = {3, 0, 1, 2, 5, 4, 6};
    public static final int[]ORDER_DRAW2 = {3, 4, 0, 1, 2, 5, 6};

    /**
     * Reads an unsigned-short length and then that many bytes decoded as Cp1251; a zero length
     * gives null.
     */
    public static String ReadString(DataInputStream in) throws IOException {
        int len = in.readUnsignedShort();
        if (len == 0)
            return null;
        in.read(init_buf, 0, len);
        return new String(init_buf, 0, len, "Cp1251");
    }

    public static PicColor ReadPicColor(DataInputStream in) throws IOException {
        PicColor pc = new PicColor(null);

        // ctms must be loaded before any color that names a theme is read.
        tmp_buf4[0] = (byte) in.readUnsignedByte();
        // >0 - номер цветовой темы, иначе далее идет RGB

        if (tmp_buf4[0] > 0)
            pc.color_theme = ctms[tmp_buf4[0]];
        else {

            for (int k = 0; k < 3; k++)
                tmp_buf4[1 + k] = in.readUnsignedByte();

            pc.value = Color.rgb(tmp_buf4[1], tmp_buf4[2], tmp_buf4[3]);
        }

        return pc;
    }

    /**
     * Sections come in this order: themes, things, body parts, garbs, persons, animations. Each
     * starts with a count, and records fill from index 1. Things, parts, garbs and persons carry a
     * presence byte, and zero leaves that slot null. An IOException is only printed, leaving the
     * later tables as read so far.
     */
    public static void Init(MainActivity app) {
        PicMan.app = app;

        try {

            DataInputStream in = new DataInputStream(MainActivity.assets.open("PicMan.bin"));

            // ------------------------------------------------------------------

            col_ctms = in.readUnsignedShort() + 1;

            ctms = new ColorTheme[col_ctms];

            for (int izo = 1; izo < col_ctms; izo++) {
                ctms[izo] = new ColorTheme();
                ctms[izo].name = ReadString(in);
                int col_colors = in.readUnsignedByte();
                ctms[izo].col_colors = (byte)col_colors;
                ctms[izo].rnd = new int[col_colors];
                ctms[izo].colors = new int[col_colors];
                ctms[izo].rgbs = new int[col_colors][3];

                for (int clr = 0; clr < col_colors; clr ++) {
                    ctms[izo].rnd[clr] = in.readByte() ;
                    for (int i = 0; i < 3; i++)
                        ctms[izo].rgbs[clr][i] = in.readUnsignedByte();

                    ctms[izo].colors[clr] = Color.rgb(ctms[izo].rgbs[clr][0], ctms[izo].rgbs[clr][1],
                            ctms[izo].rgbs[clr][2]);
                }
            }

            // The first theme in the file is the skin fallback used when GenerateMan finds no
            // head.
            default_skin_ctm = ctms[1];

            // ------------------------------------------------------------------

            col_things = in.readUnsignedShort() + 1;

            things = new Thing[col_things];

            for (int izo = 1; izo < col_things; izo++) {
                if (in.readByte() != 0) {
                    things[izo] = new Thing();
                    things[izo].fil = ReadString(in);
                    things[izo].names = ReadString(in).split(",");

                    for (int k = 0; k < 2; k++) {
                        things[izo].col_pars[k] = in.readByte();
                        things[izo].pars[k] = new byte[things[izo].col_pars[k]];
                        in.read(things[izo].pars[k]);
                    }
                    // These pars bytes are theme indexes, so a thing file must come after the
                    // theme section.
                    things[izo].ctm0 = ctms[things[izo].pars[0][0]];
                    things[izo].ctm1 = ctms[things[izo].pars[0][1]];
                }
            }

            // ------------------------------------------------------------------

            col_bt = in.readUnsignedShort() + 1;

            bt_s = new BodyTail[col_bt];

            // Extra parts are referenced by index and may point to later records, so references
            // are resolved in a second pass once every part exists.
            int[][] bodytails_numbers = new int[col_bt][];
            for (int izo = 1; izo < col_bt; izo++) {
                if (in.readByte() != 0) {
                    bt_s[izo] = new BodyTail();
                    bt_s[izo].nom = izo;
                    bt_s[izo].filename = ReadString(in);

                    bt_s[izo].tail8 = in.readByte();

                    bt_s[izo].col_pars = in.readByte();
                    bt_s[izo].pars = new byte[bt_s[izo].col_pars];
                    in.read(bt_s[izo].pars);

                    for (int i = 0; i < 2; i ++) {
                        bt_s[izo].col_bpars[i] = in.readByte();
                        bt_s[izo].bpars[i] = new byte[bt_s[izo].col_bpars[i]];
                        in.read(bt_s[izo].bpars[i]);
                    }

                    bt_s[izo].col_dops = in.readUnsignedByte();
                    if (bt_s[izo].col_dops > 0) {
                        bodytails_numbers[izo] = new int[bt_s[izo].col_dops];
                        bt_s[izo].dops = new BodyTail[bt_s[izo].col_dops];
                        bt_s[izo].dop_x = new byte[bt_s[izo].col_dops];
                        bt_s[izo].dop_y = new byte[bt_s[izo].col_dops];

                        for (int i = 0; i < bt_s[izo].col_dops; i++) {
                            bodytails_numbers[izo][i] = in.readUnsignedShort();
                            bt_s[izo].dop_x[i] = in.readByte();
                            bt_s[izo].dop_y[i] = in.readByte();
                        }
                    }
                }
            }

            for (int izo = 1; izo < col_bt; izo++) {
                if (bt_s[izo] == null)
                    continue;
                for (int zo = 0; zo < bt_s[izo].col_dops; zo ++) {
                    bt_s[izo].dops[zo] = bt_s[bodytails_numbers[izo][zo]];
                }
            }

            // Each of the nine rows has a fixed capacity of col_bt/2 parts.
            gener_ndx = new BodyTail[9][col_bt /2];
            gener_col = new int[9];

            for (int izo = 1; izo < col_bt; izo++) {
                if (PicMan.bt_s[izo] == null)
                    continue;

                if (bt_s[izo].bpars[0][1] == 0 ||
                        bt_s[izo].bpars[0][2] == 0)
                    continue;

                int tail8 = PicMan.bt_s[izo].tail8;
                gener_ndx[tail8][gener_col[tail8]] = PicMan.bt_s[izo];
                gener_col[tail8]++;
            }

            // ------------------------------------------------------------------

            col_garbs = in.readUnsignedShort() + 1;

            garbs = new Garb[col_garbs];

            for (int izo = 1; izo < col_garbs; izo++) {
                if (in.readByte() != 0) {
                    garbs[izo] = new Garb();
                    garbs[izo].name = ReadString(in);
                    // Default frames for garb slots 2 and 4, the two arms.
                    garbs[izo].def_kadrs[2] = in.readByte();
                    garbs[izo].def_kadrs[4] = in.readByte();

                    for (int zo = 0; zo < 7; zo++) {
                        // An index of 0 marks an empty slot, and no color or extra-part fields
                        // follow it.
                        int nom = in.readUnsignedShort();
                        if (nom >= 1) {
                            garbs[izo].tails6[zo] = bt_s[nom];
                            garbs[izo].colors6[zo] = ReadPicColor(in);

                            for (int z = 0; z < 2; z ++) {
                                int n = in.readUnsignedShort();
                                if (n > 0)
                                    garbs[izo].dops[zo][z] = bt_s[n];
                            }
                        }
                    }


                }
            }

            // ------------------------------------------------------------------

            col_pers = in.readUnsignedShort() + 1;

            pers = new Person[col_pers];

            for (int izo = 1; izo < col_pers; izo++) {
                if (in.readByte() != 0) {
                    pers[izo] = new Person();

                    pers[izo].name = ReadString(in);

                    pers[izo].skin_color = ReadPicColor(in);
                    pers[izo].hair_color = ReadPicColor(in);

                    pers[izo].def_kadrs[1] = in.readByte();
                    pers[izo].def_kadrs[2] = in.readByte();

                    for (int zo = 0; zo < 4; zo++) {
                        int nom = in.readUnsignedShort();
                        if (nom >= 1) {
                            pers[izo].tails3[zo] = bt_s[nom];
                            pers[izo].colors3[zo] = ReadPicColor(in);

                            for (int z = 0; z < 2; z ++) {
                                int n = in.readUnsignedShort();
                                if (n > 0)
                                    pers[izo].dops[zo][z] = bt_s[n];
                            }
                        }
                    }

                    // Each garb reference is followed by its weight for RandomGarb.
                    pers[izo].col_garbs = in.readByte();
                    pers[izo].garbs = new Garb[pers[izo].col_garbs];
                    pers[izo].rnd_garbs = new int[pers[izo].col_garbs];
                    for (int i = 0; i < pers[izo].col_garbs; i++) {
                        int ndx = in.readUnsignedShort();
                        pers[izo].garbs[i] = garbs[ndx];
                        pers[izo].rnd_garbs[i] = in.readByte();
                    }

                    pers[izo].soc_str = ReadString(in);

                    // Garbs are read before persons, so a headless person can fall back to its
                    // first garb's torso.
                    pers[izo].calcMale();
                }
            }

            col_anims = in.readUnsignedShort() + 1;

            anims = new Animation[col_anims];

            for (int izo = 1; izo < col_anims; izo++) {
                anims[izo] = new Animation();
                anims[izo].name = ReadString(in);
                anims[izo].max_kadr = in.readByte();
                // An Animation's interval is ten times the stored value.
                anims[izo].interval = in.readUnsignedShort() * 10;
                anims[izo].col_tracks = in.readByte();

                anims[izo].tracks = new byte[anims[izo].col_tracks];

                anims[izo].kadrs = new byte[anims[izo].col_tracks][anims[izo].max_kadr + 1];
                anims[izo].dx = new byte[anims[izo].col_tracks][anims[izo].max_kadr + 1];
                anims[izo].dy = new byte[anims[izo].col_tracks][anims[izo].max_kadr + 1];

                anims[izo].kadr_enbl = new boolean[anims[izo].max_kadr + 1];

                in.read(anims[izo].tracks);

                // установка дефолтных значений
                for (int t = 0; t < anims[izo].col_tracks; t ++)
                    for (int kd = 0; kd < anims[izo].max_kadr + 1; kd ++)
                        anims[izo].kadrs[t][kd] = -1;

                // Each change is 4 bytes: frame, value, dx, dy; frames not listed keep -1 and zero
                // offsets.
                for (int t = 0; t < anims[izo].col_tracks; t ++) {
                    int col_changes = in.readUnsignedByte();

                    for (int k = 0; k < col_changes; k++) {
                        in.read(init_buf, 0, 4);

                        int kd = init_buf[0];
                        anims[izo].kadrs[t][kd] = init_buf[1];
                        anims[izo].dx[t][kd] = init_buf[2];
                        anims[izo].dy[t][kd] = init_buf[3];
                    }
                }

                anims[izo].CalcKadrsEnableds();
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        walk_anim [0] = findAnimation("WALK");
        walk_anim [1] = findAnimation("WALK2");
        walk_anim [2] = findAnimation("WALK+HANDS");
    }

    // -----------------------------------------------------------------------


    public static int GetDarkerColor(int color, int perc) {
        // Subtracts perc from each channel, clamping at 0, and returns an opaque color:
        // (200,20,100) with 30 gives (170,0,70).
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        r -= perc;
        g -= perc;
        b -= perc;

        if (r < 0)
            r = 0;
        if (g < 0)
            g = 0;
        if (b < 0)
            b = 0;

        return Color.rgb(r, g, b);
    }

    /**
     * Shared pixel scratch for ChangeColors; a bitmap's width times height must fit in it.
     */
    public static final int[] buf_pix = new int[160000];

    // заменяет базовые цвета кожи и одежды на заданные (и их затемненные варианты)
    public static void ChangeColors(Bitmap bitmap, int skin, int cloth) {
        // Opaque black, or a color equal to the base color, means no change for that group. Pixels
        // that are transparent or opaque black are never touched. Base colors map to the new
        // color, and darker base colors to the new color darkened by 30.
        boolean change_skin = skin != bskin_col1 && skin != 0xFF_00_00_00;
        boolean change_cloth = !(cloth == bcloth_col1 || cloth == 0xFF_00_00_00);
        if (!change_skin && !change_cloth)
            return;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int dark_skin = GetDarkerColor(skin, 30);
        int dark_cloth = GetDarkerColor(cloth, 30);
        bitmap.getPixels(buf_pix, 0, width, 0, 0, width, height);
        for (int x = 0; x < width; x ++) {
            for (int y = 0; y < height; y ++) {
                int p = y * width + x;
                int c = buf_pix[p];
                if (c == 0xFF_00_00_00 || c == 0)
                    continue;
                int nc = c;
                if (change_skin) {
                    if (c == bskin_col1)
                        nc = skin;
                    else if (c == bskin_col2)
                        nc = dark_skin;
                }
                // The cloth step only sees pixels the skin step left unchanged.
                if (change_cloth && nc == c) {
                    if (c == bcloth_col1)
                        nc = cloth;
                    else if (c == bcloth_col2)
                        nc = dark_cloth;
                }
                buf_pix[p] = nc;
            }
        }
        bitmap.setPixels(buf_pix, 0, width, 0, 0, width, height);
    }

    public PicMan(Person person, Garb garb, ObjThing hand0_thing, ObjThing hand1_thing) {
        init_(person, garb, hand0_thing, hand1_thing);
    }

    // строка в формате toString()
    public PicMan(String s, ObjThing hand0_thing, ObjThing hand1_thing) {
        // Parses the toString layout. Part 0 holds skin and hair colors; parts 1–6 hold garb slots
        // 0–5 and parts 7 onward hold person slots 0–3, each as "nom,color,frame[,extra,extra]". A
        // nom of 0 resolves to the empty bt_s[0]. Colors are restored as fixed values, so no theme
        // is redrawn.
        Person person = new Person();
        Garb garb = new Garb();
        String[] parts = s.split(";");
        int[] vals = new int[10];
        for (int i = 0; i < parts.length; i ++) {
            String[] spl = parts[i].split(",");
            for (int j = 0; j < spl.length; j ++)
                vals[j] = Integer.valueOf(spl[j]);

            // vals is reused across parts, but only the fields present in the current part are
            // read.
            if (i == 0) {
                person.skin_color.value = vals[0];
                person.hair_color.value = vals[1];
            } else if (i > 0 && i < 7) {
                int t = i - 1;
                garb.tails6[t] = bt_s[vals[0]];
                garb.colors6[t].value = vals[1];
                garb.def_kadrs[t] = (byte) vals[2];
                if (spl.length > 3)
                    garb.dops[t][0] = bt_s[vals[3]];
                if (spl.length > 4)
                    garb.dops[t][1] = bt_s[vals[4]];
            } else if (i >= 7) {
                int t = i - 7;
                person.tails3[t] = bt_s[vals[0]];
                person.colors3[t].value = vals[1];
                person.def_kadrs[t] = (byte) vals[2];
                if (spl.length > 3)
                    person.dops[t][0] = bt_s[vals[3]];
                if (spl.length > 4)
                    person.dops[t][1] = bt_s[vals[4]];
            }
        }
        // Without a head, calcMale reads the torso of the person's first garb.
        person.garbs = new Garb[]{garb};
        person.calcMale();
        init_(person, garb, hand0_thing, hand1_thing);
    }

    /**
     * Owners are cleared before free, which throws otherwise. A vid 9 thing sits in both hands, so
     * the loop stops after freeing it once.
     */
    public void freeHandsThings() {
        boolean changed = false;
        for (int h = 0; h < 2; h ++) {
            if (hnds[h] != null) {
                ObjThing thing = hnds[h];
                hnds[h] = null;
                thing.owner = null;
                thing.free();
                changed = true;
                if (thing.vid == 9) { // большая вещь в обеих руках
                    hnds[1] = null;
                    break;
                }
            }
        }
        if (changed)
            need_recalc_canvas = true;
    }

    /**
     * Several entries can share one Bitmap (arms, borrowed body frames, composed frame 0), so each
     * is checked with isRecycled before recycling.
     */
    public void free() {
        freeHandsThings();
        for (int i = 0; i < imgs.length; i ++) {
            if (imgs[i] != null) {
                for (int j = 0; j < imgs[i].length; j ++) {
                    if (imgs[i][j] != null && !imgs[i][j].isRecycled())
                        imgs[i][j].recycle();
                    imgs[i][j] = null;
                }
            }
        }
        for (int i = 0; i < imgs_b.length; i ++) {
            if (imgs_b[i] != null) {
                for (int j = 0; j < imgs_b[i].length; j ++) {
                    if (imgs_b[i][j] != null && !imgs_b[i][j].isRecycled())
                        imgs_b[i][j].recycle();
                    imgs_b[i][j] = null;
                }
            }
        }
        recicleBmp(main_bmp);
        main_bmp = null;
        if (mouth_img != null && !mouth_img.isRecycled())
            mouth_img.recycle();
        mouth_img = null;
        for (int i = 0; i < bt9.length; i ++)
            bt9[i] = null;
    }

    public static void recicleBmp(Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled())
            bmp.recycle();
    }

    /**
     * Persons similar by compare to any excluded part set are skipped, and the rest are equally
     * weighted; null when none remain.
     */
    public static Person RandomPerson(int level, BodyTail[][] exclude, int col_exclude) {
        int[] rnds = new int[col_pers];
        int[] ndxs = new int[col_pers];
        int cnt = 0;
        boolean same = false;
        for (int i = 1; i < col_pers; i ++) {
            Person person = pers[i];
            if (exclude != null) {
                for (int j = 0; j < col_exclude; j ++) {
                    same = compare(person, exclude[j]);
                    if (same)
                        break;
                }
                if (same)
                    continue;
            }
            rnds[cnt] = 255;
            ndxs[cnt] = i;
            cnt ++;
        }
        if (cnt == 0)
            return null;
        return pers[ndxs[rnd2(rnds, cnt)]];
    }

    // size_kind: 0 - любая, 1 - только маленькие, 2 - только большие (vid == 9)
    public static Thing RandomThing(int level, int size_kind, Thing[] exclude, int col_exclude) {
        // Exclusion is by reference; pars[0][2] is the thing's vid. Every qualifying thing has
        // equal weight.
        int[] rnds = new int[col_things];
        int[] ndxs = new int[col_things];
        int cnt = 0;
        for (int i = 1; i < col_things; i ++) {
            Thing thing = PicMan.things[i];
            if (exclude != null) {
                boolean found = false;
                for (int j = 0; j < col_exclude; j ++) {
                    if (thing == exclude[j]) {
                        found = true;
                        break;
                    }
                }
                if (found)
                    continue;
            }
            if (size_kind == 0 || size_kind == 1 && thing.pars[0][2] < 9 || size_kind == 2 && thing.pars[0][2] == 9) {
                rnds[cnt] = 255;
                ndxs[cnt] = i;
                cnt ++;
            }
        }
        if (cnt == 0)
            return null;
        return PicMan.things[ndxs[rnd2(rnds, cnt)]];
    }

    /**
     * The torso offset is added to arms 3 and 5 and to the head for this pass so they move with
     * the torso, and subtracted again at the end. Palms follow through the arm offsets used for
     * tails_dx. Both halves must stay paired, or offsets would accumulate.
     */
    public void BuildBody() {
        main_bmp.eraseColor(0);
        for (int t = 3; t <= 5; t += 2) {
            anim_dx[t] += anim_dx[1];
            anim_dy[t] += anim_dy[1];
        }
        anim_dx[2] += anim_dx[1];
        anim_dy[2] += anim_dy[1];

        boolean[] use_joined = {kadrs[3] > 2 && hnds[0] == null, hnds[1] == null};
        use_joined[0] = false;
        use_joined[1] = false;

        tmp_canv.setBitmap(main_bmp);
        tmp_canv.clipRect(0.0F, 0.0F, main_bmp_w, main_bmp_h, Region.Op.REPLACE);
        // Coordinates put the top of the current body frame at base_y, with its bottom on the
        // bitmap's bottom edge.
        int base_y = main_bmp_h - imgs_h[0][kadrs[0]];
        int[] order = kadrs[3] > 5 ? ORDER_DRAW2 : ORDER_DRAW;

        // A two-handed thing forces the normal order and makes the second arm copy the first arm's
        // frame and offsets.
        ObjThing big = hnds[0];
        if (big != null && big.vid == 9) {
            order = ORDER_DRAW;
            kadrs[5] = kadrs[3];
            anim_dx[5] = anim_dx[3];
            anim_dy[5] = anim_dy[3];
            use_joined[0] = false;
            use_joined[1] = false;
        }

        // ладони привязаны к кадру руки
        for (int t = 4; t < 7; t += 2) {
            int hand = t == 4 ? 0 : 1;
            int arm = t - 1;
            // palm_x/palm_y already give the palm's top-left for each arm frame, so palms follow
            // the arm frame plus the arm's animation offset.
            tails_dx[t] = palm_x[hand][kadrs[arm]] + anim_dx[arm];
            tails_dy[t] = palm_y[hand][kadrs[arm]] + anim_dy[arm];
        }

        for (int n = 0; n < 7; n ++) {
            int t = order[n];
            // Arm 3 and both palms are skipped when their arm is on frame 0; arm 5 is drawn on any
            // frame.
            if ((t != 4 || !use_joined[0] && kadrs[3] != 0) && (t != 6 || !use_joined[1] && kadrs[5] != 0)
                    && (t != 3 || kadrs[3] != 0) && imgs[t] != null) {
                tmp_matrix.reset();
                Bitmap bitmap;
                if (t != 3 && t != 5) {
                    if (t != 4 && t != 6) {
                        int x;
                        int y;
                        if (t == 0) {
                            // Body frames 4 and 5 are shifted left by tpars[0][0], matching the
                            // extra left margin in RecalcCanvasSize_ONE_CALL_FROM_DRAW.
                            x = kadrs[0] != 4 && kadrs[0] != 5 ? main_bmp_offset
                                    : main_bmp_offset - tpars[0][0];
                            y = base_y;
                        } else {
                            x = tails_dx[t] + main_bmp_offset + anim_dx[t];
                            y = anim_dy[t] + tails_dy[t] + base_y;
                        }
                        // The head slot draws the composed buffer from BuildHead, not the raw head
                        // picture.
                        bitmap = t == 2 ? imgs_b[2][0] : imgs[t][kadrs[t]];
                        tmp_matrix.setTranslate(x, y);
                    } else {
                        int hand = t == 4 ? 0 : 1;
                        int arm_kadr = kadrs[t - 1];
                        int x = tails_dx[t] + main_bmp_offset + anim_dx[t];
                        int y = tails_dy[t] + base_y + anim_dy[t];
                        bitmap = imgs[t][kadrs[t]];
                        ObjThing thing = hnds[hand];
                        int rotate;
                        // A one-handed thing is drawn before its palm, turned about its grip point
                        // by THING_ROTATES, then moved so the grip lands on the palm center
                        // through dx and dy.
                        if (thing != null) {
                            if (thing.vid != 9) {
                                rotate = THING_ROTATES[thing.vid][arm_kadr];
                                if (rotate != 0)
                                    tmp_matrix.setRotate(rotate * 90, thing.x1, thing.y);
                                tmp_matrix.postTranslate(thing.dx + x, thing.dy + y);
                                tmp_canv.drawBitmap(hnds[hand].bmp, tmp_matrix, null);
                                tmp_matrix.reset();
                            } else {
                                // большая вещь рисуется один раз посередине между ладонями
                                if (t == 4) {
                                    // The grip midpoint of a two-handed thing is placed between
                                    // the two palm centers: with x1 10 and x2 50 the grip center
                                    // is at 30.
                                    int cx = (tails_dx[4] + tails_dx[6]) / 2 + half_palm_w[hand];
                                    int cy = (tails_dy[4] + tails_dy[6]) / 2 + half_palm_h[hand];
                                    tmp_matrix.setTranslate(cx - ((thing.x2 - thing.x1) / 2 + thing.x1)
                                            + main_bmp_offset, cy - thing.y + base_y);
                                    tmp_canv.drawBitmap(hnds[hand].bmp, tmp_matrix, null);
                                    tmp_matrix.reset();
                                }
                                rotate = -1;
                            }
                        } else {
                            rotate = -1;
                        }
                        // Without a one-handed thing, the palm turns by the vid 1 row for the arm
                        // frame: frame 8 turns 180° about the palm center.
                        if (rotate < 0)
                            rotate = KADR_THING_ROTATE1[arm_kadr];
                        if (rotate != 0)
                            tmp_matrix.setRotate(rotate * 90, half_palm_w[hand], half_palm_h[hand]);
                        tmp_matrix.postTranslate(x, y);
                    }
                } else {
                    // Frames above 4 are drawn rotated about the part's pivot in pars[0], pars[1]:
                    // frame 10 gives (10-5)/2+1 = 3, that is -270°.
                    int hand = t == 3 ? 0 : 1;
                    int kadr = kadrs[t];
                    Bitmap[] bitmaps = use_joined[hand] ? imgs_b[t] : imgs[t];
                    int x = tails_dx[t] + main_bmp_offset + anim_dx[t];
                    int y = tails_dy[t] + base_y + anim_dy[t];
                    bitmap = bitmaps[TKDR[kadr]];
                    if (kadr > 4) { // повернутые кадры руки
                        kadr -= 5;
                        tmp_matrix.setRotate((kadr / 2 + 1) * -90, bt9[t].pars[0], bt9[t].pars[1]);
                        tmp_matrix.postTranslate(x, y);
                    } else {
                        tmp_matrix.setTranslate(x, y);
                    }
                }
                if (bitmap != null)
                    tmp_canv.drawBitmap(bitmap, tmp_matrix, null);
            }
        }

        for (int t = 3; t <= 5; t += 2) {
            anim_dx[t] -= anim_dx[1];
            anim_dy[t] -= anim_dy[1];
        }
        anim_dx[2] -= anim_dx[1];
        anim_dy[2] -= anim_dy[1];
    }

    // kadrs[7]: биты 0-1 - зрачки, биты 2-4 - глаза
    public int getPupilKadr(boolean def) {
        return (def ? def_kadrs : kadrs)[7] & 3;
    }

    /**
     * Does nothing while kadrs[7] is still unset (-1). The mask 0x1c keeps eye bits 2–4, so kadr
     * must be 0–3 to stay out of them.
     */
    public void setPupilKadr(boolean def, byte kadr) {
        if (kadrs[7] < 0)
            return;
        kadrs[7] &= 0x1c;
        kadrs[7] |= kadr;
        if (def) {
            def_kadrs[7] &= 0x1c;
            def_kadrs[7] |= kadr;
        }
        need_rebuild = true;
    }

    public int getEyeKadr(boolean def) {
        return (def ? def_kadrs : kadrs)[7] >>> 2;
    }

    /**
     * Also skipped while unset; the mask 3 keeps the pupil bits while the eye frame goes into bits
     * 2 and up.
     */
    public void setEyeKadr(boolean def, byte kadr) {
        if (kadrs[7] < 0)
            return;
        byte shifted = (byte) (kadr << 2);
        kadrs[7] &= 3;
        kadrs[7] |= shifted;
        if (def) {
            def_kadrs[7] &= 3;
            def_kadrs[7] |= shifted;
        }
        need_rebuild = true;
    }

    /**
     * The raw head already carries the slot 9 picture merged in init_. On top come the eye base
     * picture (frame 0 or 1), filled pupils, the eye overlay for frames above 1, and the mouth
     * frame. Pupil bytes start at tpars[7][3], 8 per eye: eye 1 with pupil 2 reads index 8+3+4 =
     * 15.
     */
    public void BuildHead() {
        Bitmap head = imgs_b[2][0];
        int width = head.getWidth();
        int height = head.getHeight();
        head.eraseColor(0);
        tmp_canv.setBitmap(head);
        tmp_canv.clipRect(0.0F, 0.0F, width, height, Region.Op.REPLACE);
        tmp_canv.drawBitmap(imgs[2][0], 0.0F, 0.0F, null);
        if (imgs[7] != null) {
            pupil_kadr = kadrs[7] & 3;
            // The pupil mask already yields 0–3; eye values above 4 fall back to frame 1.
            if (pupil_kadr < 0 || pupil_kadr > 3)
                pupil_kadr = 0;
            eye_kadr = kadrs[7] >>> 2;
            if (eye_kadr < 0 || eye_kadr > 4)
                eye_kadr = 1;
            int base_eye = eye_kadr > 1 ? 1 : eye_kadr;
            tmp_canv.drawBitmap(imgs[7][base_eye], tails_dx[7], tails_dy[7], null);
            if (eye_kadr > 0) {
                tmp_paint.setStyle(Paint.Style.FILL_AND_STROKE);
                tmp_paint.setColor(0xFF_00_00_00);
                for (int e = 0; e < 2; e ++) {
                    int p = e * 8 + 3 + pupil_kadr * 2;
                    byte px = tpars[7][p];
                    byte py = tpars[7][p + 1];
                    if (px != 0 && py != 0)
                        tmp_canv.drawCircle(px + tails_dx[7], py + tails_dy[7], tpars[7][2], tmp_paint);
                }
                if (eye_kadr > 1)
                    tmp_canv.drawBitmap(imgs[7][eye_kadr], tails_dx[7], tails_dy[7], null);
            }
        }
        if (imgs[8] != null)
            tmp_canv.drawBitmap(imgs[8][kadrs[8]], tails_dx[8] + anim_dx[8], tails_dy[8] + anim_dy[8], null);
        // A head with a cut-out mouth on mouth frame 1 draws a black rectangle over the mouth
        // area, then the cut piece 2 px lower.
        if (bt9[2].bpars[1][4] == 2 && kadrs[8] == 1) {
            tmp_paint.setColor(0xFF_00_00_00);
            tmp_paint.setStyle(Paint.Style.FILL_AND_STROKE);
            tmp_canv.drawRect(mouth_rect, tmp_paint);
            tmp_canv.drawBitmap(mouth_img, tails_dx[8], tails_dy[8] + 2, null);
        }
    }

    /**
     * Slots are scanned from 8 down, and the first changed slot decides: 7 or 8 rebuild head and
     * body, any other slot rebuilds the body only. Slot 8 counts as present when the head has a
     * cut-out mouth, and slots 7–8 count only with a head. Slot 9 is never compared.
     */
    public void Rebuild_ONE_CALL() {
        boolean need_body = false;
        boolean need_head = false;
        for (int t = 8; t > -1; t --) {
            boolean exists = bt9[t] != null || t == 8 && bt9[2] != null && bt9[2].bpars[1][4] == 2;
            if (exists
                    && (old_kadrs[t] != kadrs[t] || anim_odx[t] != anim_dx[t] || anim_ody[t] != anim_dy[t])
                    && (t <= 6 || bt9[2] != null)) {
                need_head = t == 8 || t == 7;
                need_body = true;
                break;
            }
        }
        // The current values are stored after the decision, whether or not anything is drawn.
        for (int t = 8; t > -1; t --) {
            old_kadrs[t] = kadrs[t];
            anim_odx[t] = anim_dx[t];
            anim_ody[t] = anim_dy[t];
        }
        if (need_head)
            BuildHead();
        if (need_body)
            BuildBody();
        need_rebuild = false;
    }

    /**
     * Invalidating one stored frame is enough, because Rebuild_ONE_CALL compares stored and
     * current values.
     */
    public void set_flag_rebuild() {
        need_rebuild = true;
        old_kadrs[0] = -1;
    }

    /**
     * A two-handed thing (vid 9) needs both arm slots.
     */
    public boolean canGetThing(Thing thing) {
        return col_hands == 2 || col_hands == 1 && thing.pars[0][2] != 9;
    }

    /**
     * Counts empty hand entries, whether or not an arm exists for them.
     */
    public int getColFreeHands() {
        int cnt = 0;
        if (hnds[0] == null)
            cnt = 1;
        return hnds[1] == null ? cnt + 1 : cnt;
    }

    public ObjThing getThing(int hand) {
        return hnds[hand];
    }

    /**
     * Slot 3 means hand 0; every other slot number means hand 1.
     */
    public ObjThing getThing9(int tail_num) {
        int hand = tail_num == 3 ? 0 : 1;
        return hnds[hand];
    }

    /**
     * An existing arm scores 10, an empty hand 5 and the preferred hand 1. With both arms present,
     * hand 0 busy and preference 0, the scores are 11 and 15, so hand 1 is returned.
     */
    public int getFreeHand(int prefer_hand) {
        int[] score = new int[2];
        if (bt9[3] != null)
            score[0] += 10;
        if (bt9[5] != null)
            score[1] += 10;
        if (hnds[0] == null)
            score[0] += 5;
        if (hnds[1] == null)
            score[1] += 5;
        score[prefer_hand] ++;
        if (score[0] > score[1])
            return 0;
        return 1;
    }

    public boolean have_big_thing() {
        return hnds[0] != null && hnds[0].vid == 9 || hnds[1] != null && hnds[1].vid == 9;
    }

    // возвращает вещи, выпавшие из рук
    public ObjThing[] SetThing(int hand, ObjThing thing) {
        // col_busy counts occupied entries, so a held two-handed thing counts as 2.
        int other = hand == 0 ? 1 : 0;
        ObjThing old = hnds[hand];
        ObjThing old_other = hnds[other];
        int col_busy = old != null ? 1 : 0;
        if (old_other != null)
            col_busy ++;
        ObjThing[] dropped = new ObjThing[2];
        // A two-handed newcomer drops whatever is held, once per object. A one-handed newcomer
        // moves the old item to the free other hand, and drops it if that hand has no palm. With
        // both hands full the old item is dropped, and a held two-handed item also releases the
        // other hand. When only the other hand is busy, it keeps its item.
        if (old != null || old_other != null && thing.vid == 9) {
            if (thing.vid == 9) {
                dropped[0] = hnds[0];
                if (hnds[1] != hnds[0])
                    dropped[1] = hnds[1];
            } else if (col_busy == 1) {
                if (!SetThing_(other, old))
                    dropped[0] = old;
            } else {
                dropped[0] = old;
                if (old.vid == 9)
                    hnds[other] = null;
            }
        }
        if (dropped[0] != null)
            dropped[0].owner = null;
        if (dropped[1] != null)
            dropped[1].owner = null;
        // The result is ignored, so a hand without a palm ends up holding nothing and the new
        // thing is not reported as dropped.
        SetThing_(hand, thing);
        return dropped;
    }

    /**
     * Detaches without freeing the bitmap; the arm's default becomes frame 1 or 2.
     */
    public void clearHand(int hand) {
        ObjThing thing = hnds[hand];
        if (thing == null)
            return;
        if (thing.vid == 9) {
            hnds[0] = null;
            hnds[1] = null;
        } else {
            hnds[hand] = null;
        }
        thing.owner = null;
        int arm = hand == 0 ? 3 : 5;
        def_kadrs[arm] = MainActivity.rnd.nextInt(2) + 1;
        need_recalc_canvas = true;
    }

    /**
     * Hand 0 needs palm slot 4 and hand 1 needs palm slot 6; a two-handed thing needs both. The
     * arm default becomes the thing's frame.
     */
    private boolean SetThing_(int owner_hnd, ObjThing thing) {
        if (bt9[4] == null && owner_hnd == 0)
            return false;
        if (bt9[6] == null && owner_hnd == 1)
            return false;
        if (thing.vid == 9) {
            if (bt9[6] == null || bt9[4] == null)
                return false;
            hnds[0] = thing;
            hnds[1] = thing;
        } else {
            hnds[owner_hnd] = thing;
        }
        // A thing freed with its former owner (a Chapter's is reused) gets its picture back.
        if (thing.bmp.isRecycled())
            thing.init_();
        thing.owner = this;
        thing.owner_hnd = owner_hnd;
        int arm = owner_hnd == 0 ? 3 : 5;
        def_kadrs[arm] = thing.th.pars[0][4];
        // The offsets place the grip point on the palm center: half palm width 6 and x1 10 give dx
        // -4.
        thing.dx = half_palm_w[owner_hnd] - thing.x1;
        thing.dy = half_palm_h[owner_hnd] - thing.y;
        need_recalc_canvas = true;
        return true;
    }

    // 0 - анимация допустима, иначе число запрещенных кадров рук (999/99 - особые случаи)
    public int testAnimation(Animation animation) {
        // Returns 0 when the animation has no arm track, 999 while enbl_kadrs is stale, and 99
        // while a two-handed thing is held. Otherwise it follows the body frame through the body
        // track, ignoring -1 and 99, and counts arm frames not allowed with it.
        int body_kadr = kadrs[0];
        boolean has_hands = false;
        int body_track = -1;
        for (int tr = 0; tr < animation.col_tracks; tr ++) {
            byte t = animation.tracks[tr];
            if (t == 0)
                body_track = tr;
            if (t == 3 || t == 5)
                has_hands = true;
        }
        if (!has_hands)
            return 0;
        if (need_recalc_canvas)
            return 999;
        ObjThing thing = getThing(0);
        if (thing != null && thing.vid == 9)
            return 99;
        int col_bad = 0;
        for (int k = 0; k < animation.max_kadr + 1; k ++) {
            if (body_track != -1) {
                byte b = animation.kadrs[body_track][k];
                if (b != -1 && b != 99)
                    body_kadr = b;
            }
            for (int tr = 0; tr < animation.col_tracks; tr ++) {
                byte t = animation.tracks[tr];
                if (t == 3 || t == 5) {
                    int hand = t == 3 ? 0 : 1;
                    byte hk = animation.kadrs[tr][k];
                    if (hk != -1 && hk != 99) {
                        if (!enbl_kadrs[body_kadr][hand][hk])
                            col_bad ++;
                        if (col_bad > 0)
                            break;
                    }
                }
            }
        }
        return col_bad;
    }

    /**
     * Writes "nom,color,frame" plus the nom of each present extra part; an empty slot becomes
     * "0,0,-1;", which the parser reads back as empty.
     */
    private String bodyTailtoString(int tail_num) {
        if (bt9[tail_num] == null)
            return "0,0,-1;";
        String s = String.valueOf(bt9[tail_num].nom) + "," + String.valueOf(cl9[tail_num]) + "," + String.valueOf(def_kadrs[tail_num]);
        for (int j = 0; j < 2; j ++) {
            if (dops[tail_num][j] != null)
                s = s + "," + String.valueOf(dops[tail_num][j].nom);
        }
        return s + ";";
    }

    @Override
    public String toString() {
        // Garb slots 0–5 (picture slots 0, 1, 3, 4, 5, 6) come first and person slots (2, 7, 8, 9)
        // after, so slot 9 is saved with the person, matching the parser's part layout. Colors are
        // the resolved cl9 values, so a restored picture keeps them.
        String s = String.valueOf(skin_color) + "," + String.valueOf(hair_color) + ";";
        for (int i = 0; i < TAIL6_TO_TAIL9.length - 1; i ++)
            s = s + bodyTailtoString(TAIL6_TO_TAIL9[i]);
        for (int i = 0; i < TAIL3_TO_TAIL9.length; i ++)
            s = s + bodyTailtoString(TAIL3_TO_TAIL9[i]);
        return s;
    }

    public boolean is_generated() {
        return generated;
    }

    private void init_(Person person, Garb garb, ObjThing hand0_thing, ObjThing hand1_thing) {
        // Skin and hair resolve first, and skin_color is the reference for theme draws of every
        // other slot. Garb slots resolve before person slots, and a person part overwrites a garb
        // part in the shared slot 9.
        generated = person.is_generated;
        male = person.male;
        skin_color = GetColor(person.skin_color, 0xFF_00_00_00);
        hair_color = GetColor(person.hair_color, 0xFF_00_00_00);
        for (int i = 0; i < 7; i ++) {
            int t6 = GENERATE_ORDER6[i];
            if (garb.tails6[t6] != null) {
                int t9 = TAIL6_TO_TAIL9[t6];
                bt9[t9] = garb.tails6[t6];
                cl9[t9] = GetColor(garb.colors6[t6], skin_color);
                for (int j = 0; j < 2; j ++)
                    dops[t9][j] = garb.dops[t6][j];
            }
        }
        for (int i = 0; i < 4; i ++) {
            if (person.tails3[i] != null) {
                int t9 = TAIL3_TO_TAIL9[i];
                bt9[t9] = person.tails3[i];
                cl9[t9] = GetColor(person.colors3[i], skin_color);
                for (int j = 0; j < 2; j ++)
                    dops[t9][j] = person.dops[i][j];
            }
        }
        // Slot 9 is dropped when the head switches it off, the same rule GenerateMan uses.
        if (bt9[9] != null && bt9[2].bpars[1][2] == 0) {
            bt9[9] = null;
            dops[9][0] = null;
            dops[9][1] = null;
        }

        // список файлов картинок
        int col_files = 0;
        // The file count must match the loop below: COL_BMPS8 pictures per part, plus one per
        // extra part.
        for (int t = 0; t < 10; t ++) {
            if (bt9[t] != null) {
                col_files += COL_BMPS8[bt9[t].tail8];
                for (int j = 0; j < 2; j ++)
                    if (dops[t][j] != null)
                        col_files ++;
            }
        }
        String[] files = new String[col_files];
        int f = 0;
        for (int t = 0; t < 10; t ++) {
            if (bt9[t] != null) {
                BodyTail tail = bt9[t];
                int col_bmps = COL_BMPS8[tail.tail8];
                imgs[t] = new Bitmap[col_bmps];
                // tpars is a copy because layout below adjusts it, and the shared part record must
                // stay unchanged.
                tpars[t] = tail.pars.clone();
                for (int k = 0; k < col_bmps; k ++) {
                    // Multi-picture parts use name_0.png, name_1.png and so on; single-picture
                    // parts use name.png.
                    String suffix = col_bmps > 1 ? "_" + String.valueOf(k) : "";
                    files[f] = tail.filename + suffix + ".png";
                    f ++;
                }
                if (dops[t] != null) {
                    for (int j = 0; j < 2; j ++) {
                        if (dops[t][j] != null) {
                            files[f] = dops[t][j].filename + ".png";
                            f ++;
                        }
                    }
                }
            }
        }

        // The second loop walks the slots in the same order, so index f matches the file list.
        Bitmap[] images = pimg.getImages(files, true);
        f = 0;
        for (int t = 0; t < 10; t ++) {
            if (bt9[t] != null) {
                BodyTail tail = bt9[t];
                int col_bmps = COL_BMPS8[tail.tail8];
                imgs_w[t] = new int[col_bmps];
                imgs_h[t] = new int[col_bmps];
                for (int k = 0; k < col_bmps; k ++) {
                    imgs[t][k] = images[f];
                    if (imgs[t][k] != null) {
                        imgs_w[t][k] = imgs[t][k].getWidth();
                        imgs_h[t][k] = imgs[t][k].getHeight();
                    }
                    f ++;
                }
                // дополнительные дорожки дорисовываются на первую картинку
                if (dops[t] != null) {
                    for (int j = 0; j < 2; j ++) {
                        if (dops[t][j] != null) {
                            int d;
                            // Finds the extra part in the part's own list by reference to get its
                            // offsets.
                            for (d = 0; d < tail.col_dops && tail.dops[d] != dops[t][j]; d ++) {}
                            byte dop_x = tail.dop_x[d];
                            int w = images[f].getWidth() + dop_x;
                            byte dop_y = tail.dop_y[d];
                            int h = images[f].getHeight() + dop_y;
                            Bitmap bitmap = imgs[t][0];
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();
                            if (width >= w)
                                w = width;
                            if (height >= h)
                                h = height;
                            // The first picture grows to fit the extra part at its offset.
                            if (w != bitmap.getWidth() || h != bitmap.getHeight()) {
                                // For a torso, tpars[1][1] grows by the added height so
                                // tails_dy[1] = -height + tpars[1][1] stays put: growing by 10
                                // raises both terms by 10.
                                if (tail.tail8 == 1)
                                    tpars[1][1] += h - bitmap.getHeight();
                                Bitmap bigger = Bitmap.createBitmap(w, h, PICMAN_BMP_CONFIG_FORMAT);
                                tmp_canv.setBitmap(bigger);
                                tmp_canv.clipRect(0.0F, 0.0F, w, h, Region.Op.REPLACE);
                                tmp_canv.drawBitmap(bitmap, 0.0F, 0.0F, null);
                                bitmap.recycle();
                                imgs[t][0] = bigger;
                                imgs_w[t][0] = w;
                                imgs_h[t][0] = h;
                                bitmap = bigger;
                            }
                            tmp_canv.setBitmap(bitmap);
                            tmp_canv.clipRect(0.0F, 0.0F, w, h, Region.Op.REPLACE);
                            tmp_canv.drawBitmap(images[f], dop_x, dop_y, null);
                            f ++;
                        }
                    }
                }

                // одинаковые руки не перекрашиваем второй раз
                boolean recolor = !(t == 5 && imgs[3] != null && imgs[5][0] == imgs[3][0]);
                // The identity check keeps a single Bitmap object from being recolored twice.
                if (t == 6 && imgs[4] != null && imgs[6][0] == imgs[4][0])
                    recolor = false;
                if (recolor) {
                    for (int k = 0; k < col_bmps; k ++) {
                        // Missing body frames 4, 5 and 6 borrow frames 5, 4 and 1, sharing the
                        // same objects, which is why free() checks isRecycled.
                        if (t == 0) {
                            if (k == 4 && imgs[0][4] == null) {
                                imgs[0][4] = imgs[0][5];
                                imgs_w[0][4] = imgs_w[0][5];
                                imgs_h[0][4] = imgs_h[0][5];
                                continue;
                            }
                            if (k == 5 && imgs[0][5] == null) {
                                imgs[0][5] = imgs[0][4];
                                imgs_w[0][5] = imgs_w[0][4];
                                imgs_h[0][5] = imgs_h[0][4];
                                continue;
                            }
                            if (k == 6 && imgs[0][6] == null) {
                                imgs[0][6] = imgs[0][1];
                                imgs_w[0][6] = imgs_w[0][1];
                                imgs_h[0][6] = imgs_h[0][1];
                                continue;
                            }
                        }
                        // A black color on the body, the arms or slot 9 falls back to the torso
                        // color. Slot 9 replaces its skin base color with the hair color.
                        if ((t == 0 || t == 3 || t == 5 || t == 9) && cl9[t] == 0xFF_00_00_00)
                            cl9[t] = cl9[1];
                        int skin = t == 9 ? hair_color : skin_color;
                        if (imgs[t][k] != null)
                            ChangeColors(imgs[t][k], skin, cl9[t]);
                    }
                }
            }
        }

        col_hands = 0;
        if (bt9[3] != null)
            col_hands ++;
        if (bt9[5] != null)
            col_hands ++;

        // Origin is the top-left of the body picture. The torso sits imgs_h above it, shifted by
        // tpars[1][0..1]. The head is centered over the torso (widths 40 and 30 give 5) plus head
        // and torso offsets.
        tails_dx[0] = 0;
        tails_dy[0] = 0;
        tails_dx[1] = tpars[1][0];
        tails_dy[1] = -imgs_h[1][0] + tpars[1][1];
        if (bt9[2] != null) {
            tails_dx[2] = tails_dx[1] + (imgs_w[1][0] - imgs_w[2][0]) / 2 + tpars[2][0] + tpars[1][6];
            tails_dy[2] = tails_dy[1] - imgs_h[2][0] + tpars[2][1] + tpars[1][7];
        }
        if (tpars[3] != null) {
            // Arm 3 attaches at the torso's right edge and arm 5 near its left; each subtracts its
            // own attach point in tpars.
            tails_dx[3] = tails_dx[1] + imgs_w[1][0] + tpars[1][3] - tpars[3][0];
            tails_dy[3] = tails_dy[1] + tpars[1][5] - tpars[3][1];
        }
        if (tpars[5] != null) {
            tails_dx[5] = tails_dx[1] + tpars[1][2] - tpars[5][0];
            tails_dy[5] = tails_dy[1] + tpars[1][4] - tpars[5][1];
        }

        // положения ладоней и картинки рук вместе с ладонью
        for (int arm = 3; arm < 6; arm += 2) {
            // Composes arm-plus-palm frames. Half palm size comes from palm picture 0. Frame 1 of
            // a 40×60 arm puts the palm center at (34,33), so a 12×10 palm is drawn at (28,28).
            // Frame 0 keeps the bare arm picture.
            if (imgs[arm] != null) {
                int palm = arm + 1;
                if (imgs[palm] != null) {
                    int hand = arm == 3 ? 0 : 1;
                    imgs_b[arm] = new Bitmap[imgs[arm].length];
                    imgs_b[arm][0] = imgs[arm][0];
                    half_palm_w[hand] = imgs_w[palm][0] / 2;
                    half_palm_h[hand] = imgs_h[palm][0] / 2;
                    for (int k = 1; k < imgs[arm].length; k ++) {
                        // Identical second arm and palm reuse the first arm's positions and
                        // composed frames.
                        if (arm == 5 && bt9[5] == bt9[3] && bt9[4] == bt9[6]) {
                            palm_x[hand][k] = palm_x[0][k];
                            palm_y[hand][k] = palm_y[0][k];
                            imgs_b[arm][k] = imgs_b[3][k];
                        } else {
                            palm_x[hand][k] = (int) (imgs_w[arm][k] * 1.0F * palms_offs_x[k] / 100.0F);
                            palm_y[hand][k] = (int) (imgs_h[arm][k] * 1.0F * palms_offs_y[k] / 100.0F);
                            int px = palm_x[hand][k] - half_palm_w[hand];
                            int py = palm_y[hand][k] - half_palm_h[hand];
                            int w = palm_x[hand][k] + half_palm_w[hand] + 1;
                            int h = palm_y[hand][k] + half_palm_h[hand] + 1 - Math.min(0, py);
                            if (py < 0)
                                py = 0;
                            if (w < imgs_w[arm][k])
                                w = imgs_w[arm][k];
                            if (h < imgs_h[arm][k])
                                h = imgs_h[arm][k];
                            imgs_b[arm][k] = Bitmap.createBitmap(w, h, PICMAN_BMP_CONFIG_FORMAT);
                            tmp_canv.setBitmap(imgs_b[arm][k]);
                            tmp_canv.clipRect(0.0F, 0.0F, w, h, Region.Op.REPLACE);
                            tmp_canv.drawBitmap(imgs[arm][k], 0.0F, 0.0F, null);
                            tmp_canv.drawBitmap(imgs[palm][0], px, py, null);
                        }
                    }
                    // повернутые кадры
                    for (int k = 5; k < 11; k ++) {
                        // A quarter turn about the pivot (px0,py0): x' = y - py0 + px0, y' = -(x -
                        // px0) + py0. Pivot (10,10) turns (34,33) into (33,-14). Frames 5–8 are
                        // computed before 7–10 read them.
                        int link = HAND_KADR_LINK[k];
                        palm_x[hand][k] = palm_y[hand][link] - bt9[arm].pars[1] + bt9[arm].pars[0];
                        palm_y[hand][k] = -(palm_x[hand][link] - bt9[arm].pars[0]) + bt9[arm].pars[1];
                    }
                }
            }
        }
        for (int arm = 3; arm < 6; arm += 2) {
            if (imgs[arm] != null) {
                int hand = arm == 3 ? 0 : 1;
                for (int k = 1; k < 11; k ++) {
                    // Shifts frames 1–10 into body coordinates and from the palm center to the
                    // palm's top-left corner.
                    palm_x[hand][k] += tails_dx[arm] - half_palm_w[hand];
                    palm_y[hand][k] += tails_dy[arm] - half_palm_h[hand];
                }
            }
        }

        // дорожка 9 рисуется прямо на голове
        int min_x;
        int min_y;
        // The head picture grows when slot 9 sits at a negative offset or is larger. min_x and
        // min_y move the head origin so the head stays in place, and eye and mouth positions below
        // add -min_x and -min_y.
        if (tpars[9] != null && bt9[2] != null) {
            min_x = Math.min(0, tpars[9][0]);
            min_y = Math.min(0, tpars[9][1]);
            int w = Math.max(imgs_w[2][0] - min_x, imgs_w[9][0]);
            int h = Math.max(imgs_h[2][0] - min_y, imgs_h[9][0]);
            if (w == imgs_w[2][0] && h == imgs_h[2][0]) {
                tmp_canv.setBitmap(imgs[2][0]);
                tmp_canv.clipRect(0.0F, 0.0F, imgs_w[2][0], imgs_h[2][0], Region.Op.REPLACE);
            } else {
                Bitmap bitmap = Bitmap.createBitmap(w, h, PICMAN_BMP_CONFIG_FORMAT);
                tmp_canv.setBitmap(bitmap);
                tmp_canv.clipRect(0.0F, 0.0F, w, h, Region.Op.REPLACE);
                tmp_canv.drawBitmap(imgs[2][0], -min_x, -min_y, null);
                imgs[2][0].recycle();
                imgs[2][0] = bitmap;
                tails_dx[2] += min_x;
                tails_dy[2] += min_y;
                imgs_w[2][0] = w;
                imgs_h[2][0] = h;
            }
            // Negative offsets were absorbed by growing the head, so drawing clamps them at 0.
            tmp_canv.drawBitmap(imgs[9][0], Math.max(tpars[9][0], 0), Math.max(tpars[9][1], 0), null);
        } else {
            min_x = 0;
            min_y = 0;
        }

        // The head buffer is sized to hold the head and every eye and mouth frame at their
        // offsets.
        if (bt9[2] != null) {
            int head_w = imgs_w[2][0];
            int head_h = imgs_h[2][0];
            if (tpars[7] != null) {
                tails_dx[7] = -min_x + tpars[2][2] - tpars[7][0];
                tails_dy[7] = -min_y + tpars[2][3] - tpars[7][1];
                int r = tails_dx[7] + imgs_w[7][1];
                if (head_w < r)
                    head_w = r;
                int b = tails_dy[7] + imgs_h[7][1];
                if (head_h < b)
                    head_h = b;
            }
            if (tpars[8] != null) {
                tails_dx[8] = -min_x + tpars[2][4] - tpars[8][0];
                tails_dy[8] = -min_y + tpars[2][5] - tpars[8][1];
                int col_bmps = COL_BMPS8[bt9[8].tail8];
                for (int k = 0; k < col_bmps; k ++) {
                    int r = tails_dx[8] + imgs_w[8][k];
                    if (head_w < r)
                        head_w = r;
                    int b = tails_dy[8] + imgs_h[8][k];
                    if (head_h < b)
                        head_h = b;
                }
            }
            if (bt9[2].bpars[1][4] == 2) { // рот вырезается из самой головы
                // The cut-out spans from the slot 7 anchor (tpars[2][2..3]) to the slot 8 anchor
                // (tpars[2][4..5]) of the head.
                int mw = tpars[2][4] - tpars[2][2];
                int mh = tpars[2][5] - tpars[2][3];
                tails_dx[8] = -min_x + tpars[2][2];
                tails_dy[8] = -min_y + tpars[2][3];
                mouth_rect = new Rect(tails_dx[8], tails_dy[8], tails_dx[8] + mw, tails_dy[8] + mh);
                mouth_img = Bitmap.createBitmap(imgs[2][0], tails_dx[8], tails_dy[8], mw, mh);
            }
            imgs_b[2] = new Bitmap[1];
            imgs_b[2][0] = Bitmap.createBitmap(head_w, head_h, PICMAN_BMP_CONFIG_FORMAT);
            // For each of the 8 pupil positions (two eyes, four pupil frames), the open-eye
            // picture takes the color of the pixel just above it.
            if (tpars[7] != null) {
                for (int p = 0; p < 8; p ++) {
                    int ndx = p * 2 + 3;
                    byte px = tpars[7][ndx];
                    byte py = tpars[7][ndx + 1];
                    if (px >= 0 && py >= 1)
                        imgs[7][1].setPixel(px, py, imgs[7][1].getPixel(px, py - 1));
                }
            }
        }
        // Mouth frames without a picture reuse frame 0, so any kadrs[8] value up to 4 has a
        // bitmap.
        if (imgs[8] != null) {
            for (int k = 1; k < COL_BMPS9[8]; k ++) {
                if (imgs[8][k] == null)
                    imgs[8][k] = imgs[8][0];
            }
        }

        need_recalc_canvas = true;
        // Only the body, arms, eyes and mouth get defaults; -1 elsewhere leaves kadrs untouched in
        // ResetKadrsToDefs and animation resets.
        for (int i = 1; i < def_kadrs.length; i ++)
            def_kadrs[i] = -1;
        def_kadrs[0] = 0;
        def_kadrs[3] = garb.def_kadrs[2];
        def_kadrs[5] = garb.def_kadrs[4];
        def_kadrs[7] = person.def_kadrs[1];
        def_kadrs[8] = person.def_kadrs[2];
        // Things are attached only now, because SetThing_ needs half_palm_w and half_palm_h.
        // A thing's arm frame replaces the garb's default set above.
        if (hand0_thing != null)
            SetThing(0, hand0_thing);
        if (hand1_thing != null)
            SetThing(1, hand1_thing);
        // Stored values of -1 make the first Rebuild_ONE_CALL redraw everything.
        for (int i = 0; i < 10; i ++) {
            old_kadrs[i] = -1;
            anim_odx[i] = -1;
            anim_ody[i] = -1;
        }
        // Rebuild_ONE_CALL builds the head only when slot 7 or 8 changes, so a head without them
        // is built once here.
        if (bt9[2] != null && bt9[7] == null && bt9[8] == null)
            BuildHead();
        need_rebuild = true;
    }

    public int getExestingNom9Hand(int tail_num) {
        // Returns the given arm slot when present, otherwise the other arm; any missing non-3 slot
        // maps to 3.
        if (bt9[tail_num] != null)
            return tail_num;
        if (tail_num == 3)
            return 5;
        return 3;
    }

    public void RecalcCanvasSize_ONE_CALL_FROM_DRAW() {
        // Frame 0 of an empty hand is allowed for every body frame only when body and torso have
        // bpars[1][0] of 1, there are no extras on either, and the arm's frame 0 has a picture.
        for (int i = 0; i < enbl_kadrs.length; i ++)
            for (int j = 0; j < enbl_kadrs[i].length; j ++)
                for (int k = 0; k < enbl_kadrs[i][j].length; k ++)
                    enbl_kadrs[i][j][k] = false;

        boolean simple = bt9[0].bpars[1][0] == 1 && bt9[1].bpars[1][0] == 1 && dops[0][0] == null && dops[1][0] == null;
        boolean[] free_hand = {simple && bt9[3] != null && imgs[3][0] != null && hnds[0] == null,
                simple && bt9[5] != null && imgs[5][0] != null && hnds[1] == null};
        for (int h = 0; h < 2; h ++) {
            if (free_hand[h]) {
                for (int b = 0; b < enbl_kadrs.length; b ++)
                    enbl_kadrs[b][h][0] = true;
            }
        }

        // Bounds start from the body frames, with frames 4 and 5 shifted left by tpars[0][0], then
        // widen for the torso and head.
        int min_x = -tpars[0][0];
        int max_x = 0;
        for (int k = 0; k < COL_BMPS9[0]; k ++) {
            if (imgs[0][k] != null)
                max_x = Math.max((k != 4 && k != 5 ? 0 : -tpars[0][0]) + imgs_w[0][k], max_x);
        }
        int min_y = 0;
        for (int t = 1; t < 3; t ++) {
            if (imgs[t] != null && imgs[t][0] != null) {
                min_x = Math.min(tails_dx[t], min_x);
                max_x = Math.max(tails_dx[t] + imgs_w[t][0], max_x);
                min_y = Math.min(tails_dy[t], min_y);
            }
        }

        // углы картинки вещи для 4 поворотов
        int[][] corners = null;
        // Corner tables are only needed when a one-handed thing is held.
        if ((hnds[0] != null || hnds[1] != null) && hnds[0] != hnds[1])
            corners = new int[4][8];

        for (int t = 4; t < 7; t += 2) {
            if (bt9[t] != null) {
                int hand = t == 4 ? 0 : 1;
                ObjThing thing = hnds[hand];
                if (thing != null && thing.vid != 9) {
                    // Corners of the thing's bitmap relative to its grip, listed clockwise; each
                    // next row turns them a quarter turn with (x,y) becoming (y,-x).
                    corners[0][0] = -thing.x1;
                    corners[0][1] = -thing.y;
                    corners[0][2] = -thing.x1 + thing.bmp.getWidth();
                    corners[0][3] = -thing.y;
                    corners[0][4] = corners[0][2];
                    corners[0][5] = -thing.y + thing.bmp.getHeight();
                    corners[0][6] = -thing.x1;
                    corners[0][7] = corners[0][5];
                    for (int r = 1; r < 4; r ++) {
                        for (int c = 0; c < 4; c ++) {
                            corners[r][c * 2] = corners[r - 1][c * 2 + 1];
                            corners[r][c * 2 + 1] = -corners[r - 1][c * 2];
                        }
                    }
                }
                for (int k = 1; k < 11; k ++) {
                    // With a two-handed thing, frames 7–9 are skipped and keep false.
                    if (thing == null || thing.vid != 9 || k <= 6 || k >= 10) {
                        int px = palm_x[hand][k];
                        min_x = Math.min(px, min_x);
                        max_x = Math.max(imgs_w[t][0] + px, max_x);
                        int py = palm_y[hand][k];
                        min_y = Math.min(py, min_y);
                        int bottom = imgs_h[t][0] + py;
                        if (thing != null) {
                            if (thing.vid == 9) {
                                if (t == 4) {
                                    int cx = (px + palm_x[1][k]) / 2 + half_palm_w[hand];
                                    int cy = (py + palm_y[1][k]) / 2 + half_palm_h[hand];
                                    int tx = cx - ((thing.x2 - thing.x1) / 2 + thing.x1);
                                    int ty = cy - thing.y;
                                    max_x = Math.max(thing.bmp.getWidth() + tx, max_x);
                                    min_x = Math.min(tx, min_x);
                                    min_y = Math.min(ty, min_y);
                                    bottom = Math.max(ty + thing.bmp.getHeight(), bottom);
                                }
                            } else {
                                // For turn r the top-left corner is corner r and the bottom-right
                                // is corner r+2 (mod 4): turn 1 reads corners 1 and 3.
                                int rot = -THING_ROTATES[thing.vid][k];
                                int c1 = rot * 2;
                                if (c1 >= 8)
                                    c1 -= 8;
                                int left = corners[rot][c1];
                                int top = corners[rot][c1 + 1];
                                int c2 = (rot + 2) * 2;
                                if (c2 >= 8)
                                    c2 -= 8;
                                int right = corners[rot][c2];
                                int down = corners[rot][c2 + 1];
                                max_x = Math.max(half_palm_w[hand] + px + right, max_x);
                                min_x = Math.min(px + half_palm_w[hand] + left, min_x);
                                min_y = Math.min(half_palm_h[hand] + py + top, min_y);
                                bottom = Math.max(py + half_palm_h[hand] + down, bottom);
                            }
                        }
                        // кадр руки допустим, если не опускается ниже тела
                        for (int b = 0; b < COL_BMPS8[0]; b ++)
                            enbl_kadrs[b][hand][k] = imgs_h[0][b] - bottom > 0;
                    }
                }
            }
        }

        // main_bmp_offset moves the leftmost extent to x 0. Height covers from the highest extent
        // down to the bottom of body frame 0, with 1 px spare each way. For the allowed-frame test
        // above, a body frame 50 high allows a palm bottom of 48 but not 50.
        main_bmp_offset = -min_x;
        int h = -min_y + imgs_h[0][0];
        int new_w = max_x - min_x + 1;
        int new_h = h + 1;
        boolean first = main_bmp == null;
        // The bitmap is recreated only when the size changes; center_x is the torso's horizontal
        // middle.
        if (new_w != main_bmp_w || new_h != main_bmp_h) {
            if (main_bmp != null)
                main_bmp.recycle();
            main_bmp_w = new_w;
            main_bmp_h = new_h;
            main_bmp = Bitmap.createBitmap(main_bmp_w, main_bmp_h, PICMAN_BMP_CONFIG_FORMAT);
            center_x = main_bmp_offset + tails_dx[1] + imgs_w[1][0] / 2;
            old_kadrs[0] = -1;
            need_rebuild = true;
        }
        // On the first call, unset slots and the eye slot take their defaults, or 0 when none is
        // defined.
        if (first) {
            for (int t = 0; t < def_kadrs.length; t ++) {
                if (kadrs[t] < 0 || t == 7) {
                    if (def_kadrs[t] > -1)
                        kadrs[t] = def_kadrs[t];
                    else kadrs[t] = 0;
                }
            }
            need_rebuild = true;
        }
        // Rechecks arm defaults against the new enbl_kadrs table.
        setDefKadr(3, def_kadrs[3]);
        setDefKadr(5, def_kadrs[5]);
        int body_kadr = kadrs[0];
        for (int t = 3; t <= 5; t += 2) {
            int hand = t == 3 ? 0 : 1;
            int k = kadrs[t];
            // Current arm frames step cyclically to the next allowed frame, at most 11 steps: from
            // 9, with 9 and 10 disallowed and 0 allowed, the result is 0. If none is allowed, the
            // frame reached after 11 steps is kept.
            for (int n = 0; !enbl_kadrs[body_kadr][hand][k] && n < 11; n ++) {
                if (++k > 10)
                    k = 0;
            }
            kadrs[t] = k;
        }
        need_recalc_canvas = false;
    }
}
