/*
 * Runs a small widget layer: a task that owns a canvas clipped to its rectangle and an ordered
 * array of child views, which it draws in array order. onTouch picks the last matching visible,
 * enabled view and records the touch point relative to it. touch_task then calls that view's
 * OnClick with a growing counter, which buttons use to press and then release. All forms and views
 * share one static Paint and Matrix, and Init must set the line width and font before drawing.
 * Redraw draws through the canvas that setBmp attaches to the target bitmap.
 */
package com.lorlarex.lorlarex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;

public class UIForm extends MainActivity.Task {

    /**
     * Callback run by UIButton.OnClick with the button and the touch point relative to the
     * button's top-left corner.
     */
    public interface EventRunnable {
        void run(UIView view,
                          int x,
                          int y);
    }

    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * Target bitmap of canvas, attached by setBmp; draw style 0 clears it to transparent on every
     * Redraw.
     */
    private Bitmap bmp;
    /**
     * Background drawn at the canvas origin when draw style is 2.
     */
    public Bitmap bmp_fon;
    /**
     * Every view of this form draws through this canvas via form.canvas; setSize and setBmp clip
     * it to the form rectangle.
     */
    private final Canvas canvas=new Canvas();

    /**
     * Set by onTouch and read on each run of touch_task; once reset or free sets it back to null,
     * the task stops itself on its next run.
     */
    public UIView active_view=null;
    /**
     * 0 clears to transparent, 1 fills with color and draws a black top line, 2 draws bmp_fon; any
     * other value draws only the views.
     */
    private int draw_style;

    public int color=Color.LTGRAY;

    /**
     * One Paint for every form and view: each Draw sets the style, color and stroke it needs, and
     * anything it leaves unset carries over from the previous draw.
     */
    private static final Paint paint= new Paint();
    private static final Matrix tmp_matrix=new Matrix();

    /**
     * Set by Init as MainActivity.height/200 with a minimum of 1, e.g. a height of 1080 gives 5.
     */
    protected static int line_width;

    public boolean enabled;
    public MainActivity.Task touch_task;
    /**
     * Touch point minus the active view's top-left corner, passed to OnClick.
     */
    private int touch_x,touch_y;
    /**
     * Number of OnClick calls made since the last onTouch; the first call gets 0.
     */
    private int touch_ip=0;

    public UIForm(int draw_style) {
        init(draw_style);
    }
    public UIForm(int draw_style, int x, int y, int width, int height) {
        init(draw_style);
        setSize(x,y,width,height);
    }
    /**
     * Fixed capacity of 64; addView does no bounds check, so a 65th add throws
     * ArrayIndexOutOfBoundsException.
     */
    protected UIView[] views=new UIView[64];
    /**
     * Slots 0..col_views-1 hold the views in draw order: later views draw on top and onTouch tests
     * them first.
     */
    protected int col_views=0;


    /**
     * Style 0 uses id_views 3 and every other style uses MainActivity.ID_VIEW_UI_FORM, and the
     * value is copied to touch_task, so touch_task must already exist.
     */
    public void set_draw_style(int draw_style) {
        this.draw_style = draw_style;
        if (this.draw_style == 0) id_views = 3;
        else id_views = MainActivity.ID_VIEW_UI_FORM;
        touch_task.id_views = id_views;
    }

    /**
     * Each view drops its form link through its own free before its slot is cleared.
     */
    public void free() {
        active_view=null;
        for (int i=0;i<col_views;i++) if (views[i]!=null) {
            views[i].free();
            views[i]=null;
        }
    }
    /**
     * The touch task is created before set_draw_style because that method writes
     * touch_task.id_views.
     */
    private void init(int draw_style) {
        // Repeats the click on the active view; touch_ip counts the repetitions
        touch_task=new MainActivity.Task(new Runnable() {
            public void run() {
                if (active_view==null) {
                    touch_task.Stop(false);return;
                }
                active_view.OnClick(touch_ip,touch_x,touch_y);
                touch_ip++;
            }
        });
        vid = 5;
        set_draw_style(draw_style);
    }

    /**
     * REPLACE discards the previous clip, so after a move or resize drawing is limited to the new
     * rectangle only.
     */
    public void setSize(int x, int y, int width, int height) {
        this.x=x;this.y=y;
        this.width=width;this.height=height;
        canvas.clipRect(this.x,this.y,this.x+this.width,this.y+this.height, Region.Op.REPLACE);
    }

    /**
     * Both edges count as inside: a form at x=10 with width 100 accepts x from 10 through 110.
     */
    public boolean contains(int x, int y) {
        return (x>=this.x) && (x<=(this.x+this.width)) &&
                (y>=this.y) && (y<=(this.y+this.height));
    }

    /**
     * Resetting views before Redraw makes the first frame show every button unpressed; the form's
     * own task starts last, after the first frame is drawn.
     */
    public void Start() {
        touch_task.setWait(false);
        touch_task.Start(-1);
        enabled=true;
        reset();
        Redraw();
        super.Start();
    }
    /**
     * Both tasks are stopped before the bitmap is handed to UI.hideBmp, which also gets free_bmp.
     */
    public void hide(boolean free_bmp) {
        enabled=false;
        Stop(false);
        touch_task.Stop(false);
        UI.hideBmp(this,free_bmp);
    }
    public void setBmp(Bitmap bmp) {
        this.bmp=bmp;
        canvas.setBitmap(this.bmp);
        // The clip is applied again after attaching the bitmap, so drawing stays inside the form
        // rectangle.
        canvas.clipRect(x,y,x+width,y+height, Region.Op.REPLACE);
    }
    /**
     * Sums per-character advances measured with the paint's current typeface and size, so callers
     * set the paint up first; null or empty gives 0.
     */
    public static float getTextWidth(String str, Paint paint) {
        if (str==null||str.length()<1) return 0;
        float ret=0; float[] tmp=new float[str.length()];
        paint.getTextWidths(str,tmp);
        for (int i=0;i<str.length();i++) ret+=tmp[i];
        return ret;
    }
    /**
     * Corner radius is 10% of the rect height (a height of 50 gives 5). The fill is drawn first
     * and the outline over it, which leaves the paint in STROKE style with the stroke color.
     */
    public static void drawRoundRect(Canvas canvas,Paint paint,RectF rect,int stroke_color,int fill_color) {
        float round=(rect.bottom-rect.top)*0.1f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill_color);
        canvas.drawRoundRect(rect,round,round,paint);
        paint.setColor(stroke_color);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(rect,round,round,paint);
    }

    /**
     * Throws NullPointerException if the view already belongs to a form; otherwise appends it, so
     * it draws on top and is hit-tested first.
     */
    public void addView(UIView view) {
        if (view.form!=null) throw new NullPointerException("ZOLTAN VIEW HAVE FORM");
        view.form=this;
        views[col_views]=view;col_views++;
    }
    /**
     * Shifts the later views down to keep their order: deleting B from A,B,C leaves A,C, nulls
     * slot 2 and drops the count to 2.
     */
    public void deleteView(UIView view) {
        if (view.form!=this) throw new NullPointerException("ZOLTAN FORM NOT HAVE THIS VIEW");
        int j=-1;
        for (int i=0;i<col_views;i++) if (view==views[i]) {
            j=i;break;
        }
        if (j==-1) throw new NullPointerException("ZOLTAN FORM NOT HAVE THIS VIEW");
        for (int i=j;i<col_views-1;i++) views[i]=views[i+1];
        views[col_views-1]=null;
        col_views--;
        view.form=null;
    }
    /**
     * Repeated bubble passes until none swaps, sorting by ascending tab_index. Only strictly
     * greater neighbours swap, so equal indices keep their order. Draw and touch order change with
     * it.
     */
    public void sort_tab_index() {
        boolean is_sort=false;
        while (!is_sort) {
            is_sort=true;
            for (int i = 0; i < col_views - 1; i++) {
                if (views[i].tab_index>views[i+1].tab_index) {
                    UIView view;
                    view=views[i];
                    views[i]=views[i+1];
                    views[i+1]=view;
                    is_sort=false;
                }
            }
        }
    }

    /**
     * The background is chosen by draw style, then visible views draw in array order, offset by
     * the form's x and y.
     */
    public void Redraw() {
        if (draw_style==0) bmp.eraseColor(Color.TRANSPARENT);
        if (draw_style==1) {
            canvas.drawColor(color);
            // The line is centred on y+delta, so its whole thickness falls at or just below the
            // top edge rather than half above it.
            int delta=line_width/2;
            paint.setStrokeWidth(line_width);
            paint.setColor(Color.BLACK);
            canvas.drawLine(x,y+delta,x+width,y+delta,paint);
        }
        if (draw_style==2) canvas.drawBitmap(bmp_fon,0,0,null);
        for (int i=0;i<col_views;i++) if (views[i].visible) views[i].Draw(x, y);
    }

    /**
     * Scans from the last view so the topmost match wins, and returns true only when a view takes
     * the touch. touch_ip is reset to 0, so the next run of touch_task delivers ip 0 to that view.
     */
    public boolean onTouch(int x, int y) {
        for (int i=col_views-1;i>-1;i--) if (views[i].visible && views[i].enabled && views[i].contains(x, y)) {
            active_view = views[i];
            touch_x = x - views[i].x1;
            touch_y = y - views[i].y1;
            touch_task.TaskDelay(600);
            touch_ip = 0;
            return true;
        }
        return false;
    }
    /**
     * Clearing active_view also halts a pending touch_task run; each view resets itself, and
     * buttons become unpressed.
     */
    public void reset() {
        active_view=null;
        for (int i=0;i<col_views;i++) views[i].reset();
    }




    /**
     * Base widget: x2 and y2 always equal x1+width and y1+height, and Draw receives the form's
     * offset to add to them.
     */
    abstract static class UIView {
        public int tag,tab_index;
        boolean visible=true;
        boolean enabled=true;
        protected int x1,y1,x2,y2;
        protected int width,height;
        protected UIForm form;

        public void setSize(int x, int y, int width, int height) {
            this.x1 = x; this.y1 = y;
            this.width = width; this.height = height;
            this.x2 = x1 + this.width;
            this.y2 = y1 + this.height;
        }
        /**
         * Moves the view and keeps its size, updating the far corner to match.
         */
        public void setPosition(int x, int y) {
            x1=x;y1=y;
            x2=x1+width;y2=y1+height;
        }
        /**
         * Inclusive on all edges, like UIForm.contains.
         */
        public boolean contains(int x, int y) {
            return (x >= x1) && (x <= x2) &&
                    (y >= y1) && (y <= y2);
        }
        public void free() {
            form=null;
        }
        abstract void Draw(int dx, int dy);
        /**
         * ip is the form's touch_ip; x and y are relative to the view's top-left corner.
         */
        abstract void OnClick(int ip, int x, int y);
        public void reset() {
        }
    }
    /**
     * Draws one or more text lines, laid out on the first Draw after any change that sets
     * need_recal_text.
     */
    abstract static class UIViewText extends UIView {
        private String[] strs;
        public Typeface typeface;
        private float[] strs_pos_x,strs_pos_y;
        public int enabl_text_color=Color.BLACK,disabl_text_color= Color.LTGRAY;
        public int shadow_color=Color.BLACK;
        private float text_size=20;
        public float text_dx=2f;
        // 0 - left, 1 - center, 2 - right
        private int text_align=1;
        /**
         * Set by setSize, setText, setTextSize and setTextAlign, and cleared when Draw
         * recalculates.
         */
        private boolean need_recal_text=true;

        public boolean text_shodow=false;
        /**
         * Returns null when no text is set; the index is not range-checked.
         */
        public String getStr(int i) {
            if (strs==null) return null;
            return strs[i];
        }
        public UIViewText() {
            init_();
        }
        public UIViewText(int x, int y, int width, int height) {
            init_();
            setSize(x, y, width, height);
        }
        public UIViewText(String str, int x, int y, int width, int height) {
            init_();
            setText(new String[]{str});
            setSize(x, y, width, height);
        }
        public void free() {
            super.free();
            strs=null;
            strs_pos_x=null;strs_pos_y=null;
        }
        private void init_() {
            typeface=Game.main_font;
        }
        @Override
        public void setSize(int x, int y, int width, int height) {
            super.setSize(x, y, width, height);
            need_recal_text = true;
        }
        public void setText(String[] str) {
            strs=str;
            need_recal_text=true;
        }
        public String[] getText() {
            return strs;
        }
        public void setTextSize(float size) {
            text_size=size;
            text_dx=size/10f;
            need_recal_text=true;
        }
        public void setTextAlign(int align) {
            text_align=align;
            need_recal_text=true;
        }
        /**
         * Needs form to be set. Forms narrower than 800 fill glyphs only; wider ones also stroke
         * them with width 1, which thickens the text.
         */
        public void setPaintForText() {
            paint.setTypeface(typeface);
            paint.setStrokeWidth(1);
            if (form.width < 800) paint.setStyle(Paint.Style.FILL);
            else paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setTextSize(text_size);
        }
        /**
         * Line height is taken as 0.7 of the text size, with equal gaps d above, between and below
         * the lines. Example: height 100, size 20 and two lines give width1 14 and d
         * (100-28)/3=24, so baselines fall at 38 and 76. Widths use the shared paint, which is why
         * Draw calls setPaintForText first.
         */
        public void recalcText() {
            if (strs==null) return;
            if (strs_pos_x==null || strs_pos_x.length!=strs.length)
                strs_pos_x=new float[strs.length];
            if (strs_pos_y==null || strs_pos_y.length!=strs.length)
                strs_pos_y=new float[strs.length];
            float width1=text_size*0.7f;
            float d=(height-strs.length*width1)/(strs.length+1);
            for (int i=0;i<strs.length;i++) {
                // Align 0 starts at text_dx, 1 centres the line and 2 sets it flush right; a null
                // line measures 0.
                if (text_align== 0) strs_pos_x[i]=text_dx;
                else {
                    String str = strs[i];
                    float text_width=getTextWidth(str,paint);
                    if (text_align== 1) {
                        strs_pos_x[i] = (width - text_width) / 2f;
                    }
                    if (text_align== 2) strs_pos_x[i] = width - text_width;
                }
                strs_pos_y[i]=(d+width1)*(i+1);
            }
        }
        /**
         * Shadow lines are offset down and right by 10% of the text size, e.g. 2 px at size 20,
         * and drawn before the main text so the text covers them.
         */
        @Override
        public void Draw(int dx, int dy) {
            if (strs == null) return;
            setPaintForText();
            if (need_recal_text) {
                need_recal_text = false;
                recalcText();
            }
            if (text_shodow) {
                paint.setColor(shadow_color);
                int s=(int)(text_size*0.1f);
                for (int i=0;i<strs.length;i++)
                    if (strs[i]!=null) form.canvas.drawText(strs[i],x1+dx+strs_pos_x[i]+s,y1+dy+strs_pos_y[i]+s,paint);
            }
            if (enabled) paint.setColor(enabl_text_color); else paint.setColor(disabl_text_color);
            for (int i=0;i<strs.length;i++) if (strs[i]!=null) form.canvas.drawText(strs[i],x1+dx+strs_pos_x[i],y1+dy+strs_pos_y[i],paint);
        }
    }

    static class UIEdit extends UIViewText {
        public int max_length=10;
        public int color=Color.WHITE;
        public int border_color=Color.BLACK;
        private int cursor_color=Color.GRAY;
        private int cursor_x,cursor_w,cursor_h;
        public boolean cursor_visible=false;

        public UIEdit() {
            init_();
        }
        public UIEdit(int x, int y, int width, int height) {
            super(x, y, width, height);
            init_();
        }
        public UIEdit(String str, int x, int y, int width, int height) {
            super(str, x, y, width, height);
            init_();
        }
        private void init_() {
            setTextAlign(0);
        }
        /**
         * The cursor height comes from the current height, so set the size first: height 40 at
         * size 20 gives text_dx 2, cursor_h 36 and cursor_w 18.
         */
        public void setTextSize(float size) {
            super.setTextSize(size);
            cursor_h=(int)(height-text_dx*2);
            cursor_w=cursor_h/2;
        }
        /**
         * cursor_x is the text width plus text_dx, and Draw adds text_dx again, leaving a gap of
         * text_dx between the text and the cursor.
         */
        public void recalcText() {
            super.recalcText();
            cursor_x=(int)(getTextWidth(getStr(0),paint)+text_dx);
        }

        /**
         * Background and border come before super.Draw so the text lies on top; the cursor then
         * uses whatever style setPaintForText left.
         */
        @Override
        public void Draw(int dx, int dy) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            form.canvas.drawRect(x1 + dx, y1 + dy, x2 + dx, y2 + dy, paint);
            paint.setStrokeWidth(line_width);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(border_color);
            form.canvas.drawRect(x1 + dx, y1 + dy, x2 + dx, y2 + dy, paint);
            super.Draw(dx, dy);
            if (cursor_visible) {
                paint.setColor(cursor_color);
                int _x=(int)(dx+x1+cursor_x+text_dx);
                int _y=(int)(dy+y1+text_dx);
                form.canvas.drawRect(_x,_y,_x+cursor_w,_y+cursor_h,paint);
            }
        }
        /**
         * A whole append is refused if it would pass max_length: 9 characters plus "jk" gives 11,
         * which is more than 10, so nothing changes.
         */
        public void add(String str) {
            String oldStr=getStr(0);
            if (oldStr==null) oldStr="";
            if (oldStr.length()+str.length()>max_length) return;
            setText(new String[]{oldStr+str});
        }
        /**
         * Drops the last character, and does nothing on null or empty text.
         */
        public void del() {
            String oldStr=getStr(0);
            if (oldStr==null || oldStr.length()<1) return;
            setText(new String[]{oldStr.substring(0, oldStr.length() - 1)});
        }

        @Override
        void OnClick(int ip, int x, int y) {
        }

    }
    /**
     * Disabled so onTouch skips it, with the disabled color set to black so it still draws as
     * normal text.
     */
    static class UILabel extends UIViewText {
        public UILabel() {
            init_();
        }
        public UILabel(int x, int y, int width, int height) {
            super(x, y, width, height);
            init_();
        }
        public UILabel(String str, int x, int y, int width, int height) {
            super(str, x, y, width, height);
            init_();
        }
        private void init_() {
            enabled=false;
            disabl_text_color=Color.BLACK;
        }

        @Override
        void OnClick(int ip, int x, int y) {
        }

    }
    /**
     * Rounded-rect button with optional text and image; OnClick presses it, fires onClick0, then
     * releases it and fires onClick1.
     */
    static class UIButton extends UIViewText {
        private RectF rect_draw=new RectF();
        public boolean dont_free_sprite=false;
        private Sprite sprite;
        public boolean sprite_stech=true;
        private int sprite_margin;
        public EventRunnable onClick0,onClick1;
        private boolean pressed=false;
        public int color=Color.WHITE,border_color=Color.BLACK;
        private boolean need_recalc_sprite=true;
        public int click_anim_delay=200;
        public int sound_id=1;

        public UIButton() {
        }
        public UIButton(int x, int y, int width, int height) {
            super(x, y, width, height);
        }
        public UIButton(String str, int x, int y, int width, int height) {
            super(str, x, y, width, height);
        }

        public boolean pressed() {
            return pressed;
        }
        /**
         * Marks the sprite for recalculation because its margin depends on pressed.
         */
        public void set_pressed(boolean flag) {
            pressed = flag;
            need_recalc_sprite = true;
        }

        public void free() {
            super.free();
            rect_draw=null;
            // The null assignment is outside the if, so the reference is dropped even when
            // dont_free_sprite keeps the sprite.
            if (sprite!=null && !dont_free_sprite) sprite.free(); sprite=null;
            onClick0=onClick1=null;
        }
        public void reset() {
            pressed=false;
        }

        @Override
        public void setSize(int x, int y, int width, int height) {
            super.setSize(x, y, width, height);
            if (sprite != null) need_recalc_sprite = true;
        }

        /**
         * When pressed, text becomes outline-only unless a shadow is on.
         */
        public void setPaintForText() {
            super.setPaintForText();
            if (pressed) {
                if (!text_shodow) paint.setStyle(Paint.Style.STROKE);
                else paint.setStyle(Paint.Style.FILL_AND_STROKE);
            }
        }
        public boolean only_bmp_draw=false;
        /**
         * Insets the image 3% on each side (width 200 gives 6 px) unless only_bmp_draw, which also
         * skips the rounded rect. recalc_sprite resizes it again on the next Draw.
         */
        public void setBmp(Bitmap bmp, boolean free_old, boolean only_bmp_draw) {
            if (sprite==null) sprite=new Sprite();
            else if (free_old) sprite.free();
            sprite.bmp=bmp;
            this.only_bmp_draw=only_bmp_draw;
            float dx=0.03f*width,dy=0.03f*height;
            if (this.only_bmp_draw) {dx=0; dy=0;}
            sprite.x=(int)dx;sprite.y=(int)dy;
            sprite.setSize((int)(width-2*dx),(int)(height-2*dy));
            need_recalc_sprite=true;
        }

        /**
         * The margin is 2% of the width when pressed and 3% otherwise, so a pressed image grows
         * slightly. Stretch mode fills the inner area; otherwise one uniform scale, the smaller of
         * the two axis ratios, fits the bitmap and it is centred using the sprite size set by
         * setScale.
         */
        private void recalc_sprite() {
            sprite_margin=(int)((pressed?0.02f:0.03f)*width);
            if (sprite_stech) {
                sprite.setSize(width-2*sprite_margin,height-2*sprite_margin);
                sprite.x=sprite_margin;sprite.y=sprite_margin;
            } else {
                float scal_x=(width-2*sprite_margin)*1f/sprite.bmp.getWidth();
                float scal_y=(height-2*sprite_margin)*1f/sprite.bmp.getHeight();
                float scal=Math.min(scal_x,scal_y);
                sprite.setScale(scal, scal);
                sprite.x=(width-sprite.width)/2;
                sprite.y=(height-sprite.height)/2;
            }
        }
        /**
         * Order is background, text, then image on top; when pressed the rect grows 3% on each
         * side and fills yellow.
         */
        @Override
        public void Draw(int dx, int dy) {
            paint.setStrokeWidth(line_width);
            int _x1=x1+dx; int _y1=y1+dy;
            if (!only_bmp_draw) {
                int _x2 = x2 + dx; int _y2 = y2 + dy;
                int color_;
                if (pressed) {
                    float delta_x = width * 0.03f;
                    float delta_y = height * 0.03f;
                    rect_draw.set(_x1 - delta_x, _y1 - delta_y, _x2 + delta_x, _y2 + delta_y);
                    color_=Color.YELLOW;
                } else {
                    rect_draw.set(_x1, _y1, _x2, _y2);
                    color_=color;
                }
                drawRoundRect(form.canvas,paint,rect_draw,border_color,color_);
            }
            super.Draw(dx, dy);
            if (sprite!=null) {
                if (need_recalc_sprite) {
                    need_recalc_sprite=false;
                    recalc_sprite();
                }
                tmp_matrix.setScale(sprite.scal_x,sprite.scal_y);
                tmp_matrix.postTranslate(_x1+sprite.x,_y1+sprite.y);
                form.canvas.drawBitmap(sprite.bmp,tmp_matrix,paint);
            }
        }

        /**
         * The first run (ip 0) toggles pressed, fires onClick0, sets the next delay to
         * click_anim_delay and redraws. The second run (ip 1) releases the button, passes -1 to
         * TaskDelay, fires onClick1 and redraws. Later ip values do nothing.
         */
        @Override
        void OnClick(int ip, int x, int y) {
            if (ip == 0) {
                pressed = !pressed;
                form.touch_task.TaskDelay(click_anim_delay);
                if (onClick0 != null) {onClick0.run(this, x, y);}
                need_recalc_sprite=true;
                form.Redraw();
                return;
            }
            if (ip == 1) {
                pressed = false;
                form.touch_task.TaskDelay(-1);
                if (onClick1 != null) {onClick1.run(this, x, y);}
                need_recalc_sprite=true;
                form.Redraw();
                return;
            }
        }
    }
    /**
     * Image-only view, disabled so onTouch never selects it.
     */
    public static class UIImage extends UIView {
        private Sprite sprite=null;
        private boolean need_recalc=true;
        public UIImage() {
            init_();
        }
        public UIImage(int x, int y, int width, int height) {
            init_();
            setSize(x, y, width, height);
        }
        public UIImage(Bitmap bmp, int x, int y, int width, int height) {
            init_();
            setBmp(bmp);
            setSize(x,y,width,height);
        }
        private void init_() {
            sprite=new Sprite();
            enabled=false;
        }
        @Override
        public void setSize(int x, int y, int width, int height) {
            super.setSize(x, y, width, height);
            need_recalc=true;
        }
        /**
         * The previous sprite content is freed before the new bitmap is attached.
         */
        public void setBmp(Bitmap bmp) {
            sprite.free();
            sprite.bmp=bmp;
            need_recalc=true;
        }
        @Override
        void Draw(int dx, int dy) {
            // Sizing waits until a bitmap exists; without one nothing is drawn and the
            // recalculation is retried on later draws.
            if (need_recalc) {
                if (sprite.bmp!=null) {
                    sprite.setSize(width,height);
                    need_recalc=false;
                }
            }
            int _x1=dx+x1,_y1=dy+y1;
            tmp_matrix.setScale(sprite.scal_x,sprite.scal_y);
            tmp_matrix.postTranslate(_x1+sprite.x,_y1+sprite.y);
            if (sprite.bmp!=null) form.canvas.drawBitmap(sprite.bmp,tmp_matrix,paint);
        }

        @Override
        void OnClick(int ip, int x, int y) {
        }
    }


    /**
     * Must run before any form draws: it sets the shared line width (at least 1) and the paint's
     * font, anti-aliasing and bitmap filtering.
     */
    public static void Init() {
        line_width=MainActivity.height/200;
        if (line_width < 1) line_width = 1;
        paint.setTypeface(Game.main_font);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
    }

}
