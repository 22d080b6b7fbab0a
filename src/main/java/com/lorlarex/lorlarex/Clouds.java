package com.lorlarex.lorlarex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/*
 * Each Cloud is a task that prints its text char by char,
 * changing its members tek_cloud and scroll_y on the way.
 */
public class Clouds {

	private static float scal_x, scal_y;	
	
	private static final int BASE_MAX_WIDTH = 200; // max width cloud
	private static final int BASE_MAX_HEIGHT = 100;	// max height cloud
	private static final int BASE_BORDER = 2;	// border around
	private static final int BASE_FONT_SIZE = 18; // text size
	
	private static final int MAX_ROWS = 3;	// max rows in worked cloud
	
	private static final float ON_TOP_SCALE = 1.0f;
	
	protected static int col_clds;	// current count clouds
	
	private static final int[] 
			max_width = new int[2],
			max_height = new int[2],
			border = new int[2],
			font_size = new int[2];
	
	private static final Paint tmp_paint = new Paint();
	
	public static boolean need_move_cloud_task_start;
	
	/**
	 * Started by a Cloud when need_move_cloud_task_start is set,
	 * stops by itself when no Cloud moved
	 */
	public static final MainActivity.Task move_cloud_task = new MainActivity.Task(50, new Runnable() {

		// Eases every running cloud toward its target slot dx[m_pos][p_pos], dy[p_pos]. When no
		// running cloud moved this tick, the task stops itself, so a Cloud must restart it after
		// changing a target.
		public void run() {
			boolean any_cloud_move = false;
			for (int i = 0; i < col_clds; i++) {
				Cloud cds = clds[i];
				if(cds.runing()) {
					int fx = cds.dx[cds.m_pos][cds.p_pos];
					int fy = cds.dy[cds.p_pos];
					if(cds.tek_x == fx && cds.tek_y == fy) continue;	// это облачко уже в позиции
					int inv_x = fx - cds.tek_x,
						inv_y = fy - cds.tek_y,
						znak_x = inv_x < 0 ? -1 : 1,
						znak_y = inv_y < 0 ? -1 : 1;
					// Within min_sp of the target the cloud snaps onto it, so the motion always
					// ends exactly on fx.
					if(Math.abs(inv_x) < cds.min_sp) {
						cds.tek_x = fx;
					}
					else {
						// Each tick covers a tenth of the remaining distance, but never less than
						// min_sp. With min_sp 5, a gap of 200 gives a step of 20, and a gap of 30
						// gives 5 instead of 3.
						inv_x = inv_x / 10;
						if(Math.abs(inv_x) < cds.min_sp) {
							inv_x = znak_x*cds.min_sp;
						}
						cds.tek_x += inv_x;
					}
					if(Math.abs(inv_y) < cds.min_sp) {
						cds.tek_y = fy;
					}
					else {
						inv_y = inv_y/10;
						if(Math.abs(inv_y) < cds.min_sp) {
							inv_y = znak_y*cds.min_sp;
						}
						cds.tek_y += inv_y;
					}
					any_cloud_move = true;
				}
			}
			// если ни одно облачко не сдвинулось, то останавливаем
			// задачу
			if(!any_cloud_move) {
				move_cloud_task.Stop(false);
			}
		}
	});
	
	/**
	 * pool of clouds, the first col_clds are in use
	 */
	public static final Cloud[] clds = new Cloud[10];
	
	public static void InitClouds() {
		tmp_paint.setAntiAlias(true);
		scal_x = Game.picman_scal;
		scal_y = Game.picman_scal;
		
		max_width[0] = (int)(scal_x*BASE_MAX_WIDTH);
		max_height[0] = (int)(scal_y*BASE_MAX_HEIGHT);
		border[0] = (int)(scal_x*BASE_BORDER);
		if(border[0] < 1) border[0] = 1;
		font_size[0] = (int)(scal_x*BASE_FONT_SIZE);
		
		max_width[1] = (int)(MainActivity.width*1.0f);
		max_height[1] = (int)(MainActivity.height*0.3f);
		border[1] = (int)(border[0]*1.0f);
		if(border[1] < 2) border[1] = 2;
		font_size[1] = (int)(font_size[0]*1.0f);
	}
	
	public static void DrawClouds(Canvas canvas) {
		for (int i = 0; i < col_clds; i++) {
			Cloud cl = clds[i];
			if(cl.ip > -1 && cl.runing()) {
				// рисуем все активные облачка
				canvas.drawBitmap(cl.bmp, 0, 0, null);
			}
		}
	}
	
	/**
	 * Reuses a pooled Cloud beyond col_clds if one exists, so returned clouds keep their old
	 * bitmap and field values until SetPars.
	 */
	public static Cloud getFreeCloud() {
		if(clds[col_clds] == null) {
			clds[col_clds] = new Cloud();
		}
		col_clds++;
		return clds[col_clds-1];
	}

	/**
	 * Swaps the freed cloud with the last active one so the first col_clds entries stay packed.
	 * The order of active clouds is not preserved. An unknown cloud throws.
	 */
	public static void freeCloud(Cloud cloud) {
		int index = -1;
		for (int i = 0; i < col_clds; i++) {
			if(clds[i] == cloud) {
				index = i;
				break;
			}
		}
		if(index == -1) throw new NullPointerException("ZOLTAN CLOUD NOT FOUND");
		if(index > -1 && index < col_clds - 1) {	// проверка хз нужна ли
			Cloud temp = clds[index];
			clds[index] = clds[col_clds - 1];
			clds[col_clds - 1] = temp;
		}
		col_clds--;
	}

	// Класс отображающий облачка выпавших слов объектов
	static class Cloud extends MainActivity.Task {

		/**
		 * Always sized from max_width[1] and max_height[1], so InitClouds must run before the
		 * first Cloud is created.
		 */
		final Bitmap bmp = Bitmap.createBitmap(max_width[1], max_height[1], MainActivity.BMP_CONFIG_FORMAT);
		final Canvas canv = new Canvas(bmp);
		private RectF rect;	
		private char[] chrs;	// текст облачка (после работы со специальными символами)
		private Paint font_paint = new Paint();	// шрифт для отображения текста
		int tek_cloud,	// нумер текущего облака (актуально после облачок с разделителем \1)
			scroll_y,	// с какой строки начинаем заполнять облачко
			col_s,		// количество символов в облаке
			col_rows[],	// в каком облачке какое количество строк
			max_col_rows,	// самое большое количество строк
			
			tek_x, tek_y;	// позиция в основном канвасе
		
		float coords_x[];	// позиция символов в облачке по X
		int coords_y[];		// позиция символов в облачке по Y
		int km[] = new int[2];	// кадры рта в процессе рассказа
		private boolean have_mic;	// у собственника этого облачка есть микрофон
		boolean after_wait;		// какой wait сделать, по окончанию рассказа
		int after_delay;	// какой после рассказа старт делей сделать
		
		private int last_cloud_split;	// на каком символе прошлый разделитель "следующее облако"
		
		int height, width,	// рабочие высота и ширина облачка
			v_height, v_width,	// высота и ширина на основном канвасе
			vid = 4,	// с каким индексом расчитаны были показатели ширины и высоты
			min_sp;		// минимальная скорость движения облачка
			
		/* смещение облачка по X для 3 вариантов позиции,
		[0] для обычного способа, [1] для зеркального
		*/
		int dx[][] = new int[2][3];
		/* смещение по Y для 3ех вариантов
		*/
		int dy[] = new int[3];
		
		// лучшая позиция куда выводим облачко относительно точки 0,0 рисовальщика
		int p_pos,
			m_pos;	// 0 или 1, нужный массив координат
				
		int padding;
		int cl_offset;
		
		/**
		 * Puts the cloud straight at its chosen slot, so the first appearance is not animated.
		 */
		public Runnable this_onFirstRun = new Runnable() {

			public void run() {
				RecalcPos();
				tek_x = dx[m_pos][p_pos];
				tek_y = dy[p_pos];
			}			
		};
		
		public Cloud() {
			prioritet = 1;
			font_paint.setTypeface(Game.main_font);
			font_paint.setStyle(Paint.Style.FILL);
			font_paint.setAntiAlias(true);
			// выводим по одному символу за вызов
			run = new Runnable() {

				public void run() {
					if(need_move_cloud_task_start) {
						need_move_cloud_task_start = false;
						if(!move_cloud_task.runing()) {
							move_cloud_task.wait = false;
							move_cloud_task.Start();
						}
					}
					// On the last symbol the after-story wait and delay are set. After_delay of -1
					// keeps the task at the last index, so the finished cloud stays drawn.
					if(ip == col_s - 1) {
						if(wait) setWait(after_wait);
						if(after_delay == -1) TaskDelay(-1);
						else start_delay = after_delay;
					}
					if(ip == col_s) {
						if(after_delay == -1) ip--;
						else Stop(false);
						return;
					}
					// пауза перед следующим облаком
					if(ip < col_s - 1 && chrs[ip+1] == '\1') start_delay = 1000;
					if(chrs[ip] == '\1') {
						last_cloud_split = ip;
						RedrawFonCloud();
						scroll_y = 0;
						tek_cloud++;
						RecalOffset();
						return;
					}
					if(chrs[ip] == '\2') return;
					if(chrs[ip] == '\3') {
						start_delay = 500;
						return;
					}
					// прокрутка на строку вверх, перерисовываем уже выведенные символы
					if(coords_y[ip] - scroll_y > MAX_ROWS) {
						scroll_y++;
						RedrawFonCloud();
						for (int i = last_cloud_split + 1; i < ip; i++) {
							if(chrs[i] > '\4') {
								int row = coords_y[i] - scroll_y;
								if(row > 0) {
									canv.drawText(chrs, i, 1, coords_x[i], padding + row*font_size[vid], font_paint);
								}
							}
						}
					}
					float vol = Game.sounds_vols[20];
					float rate = obj != null ? obj.say_sound_speed : 1.1f;
					if(Game.SaveState.main_stat[0] == 1) {
						Game.sound_pool.play(Game.sounds_id[20], vol, vol, 0, 0, rate);
					}
					canv.drawText(chrs, ip, 1, coords_x[ip],
							cl_offset + (coords_y[ip] - scroll_y)*font_size[vid], font_paint);
					// кадры рта в процессе рассказа
					if(obj != null && obj.picman.bt9[2] != null
							&& (obj.picman.bt9[8] != null || obj.picman.bt9[2].bpars[1][4] == 2)) {
						// Mouth frames alternate between km[0] and km[1] per symbol and rest on
						// km[0] during a pause.
						obj.picman.kadrs[8] = start_delay > 0 ? km[0] : km[ip%2];
						if(have_mic) {
							obj.picman.kadrs[3] = start_delay <= 999 ? 1 : 2;
						}
						obj.picman.need_rebuild = true;
					}
				}
			};
		}
				
		// выбираем позицию облачка относительно рисовальщика
		private void RecalcPos() {
			if(obj == null) return;
			// Picks the mirrored offset set for a mirrored owner.
			if(obj.mirror) m_pos = 1;
			else m_pos = 0;
			int index = 0;
			for (index = 0; index < 3; index++) {
				int fx = (int)(obj.x1+dx[m_pos][index]), fy = (int)(obj.y1+dy[index]);
				
				// Takes the first of the three slots that stays inside the screen width and below
				// its top edge. If none fits, slot 0 is used.
				if(fx >= 0 && fx + v_width <= Game.width && fy >= 0) {
					// позиция хорошая не вылазит за границы рисовальщика
					break;
				}
			}
			p_pos = index > 2 ? 0 : index;
		}
		
		public void Start() {
			last_cloud_split = 0;
			super.Start();
		}
		
		/**
		 * Frees the pool slot and unlinks the owner before the base stop.
		 */
		public void Stop(boolean force) {
			Clouds.freeCloud(this);
			if(obj != null) {
				obj.cloud = null;
				obj = null;
			}
			super.Stop(force);
		}
		
		public void SetPars(Game.GamePerson obj,
				String text, int after_delay, boolean after_wait) {
			this.obj = obj;
			TaskDelay(this.obj != null ? this.obj.say_speed : 100);
			this.after_delay = after_delay;
			this.after_wait = after_wait;
			
			this.vid = 1;// размеры облачка во всю ширину
			font_paint.setTextSize(font_size[this.vid]);
			
			int index_chrs_type[][] = new int[][] {
					new int[50],	// пробелы
					new int[10],	// разделитель облаков #c
					new int[20],	// разделитель строк #n и расчетные переносы
					new int[20] },	// пауза #p
				i_chrs_type[] = new int[4];
						
			// Ten spare slots take the line breaks inserted by wrapping.
			chrs = new char[text.length()+10];
			text.getChars(0, text.length(), chrs, 0);
			
			int off = 0;
			for (int i = 0; i < chrs.length; i++) {
				int type = -1;
				// "#n", "#c" and "#p" become codes 2, 1 and 3. The letter is removed by shifting
				// the rest left, and off counts removed characters.
				if(chrs[i] == '#') {
					switch (chrs[i+1]) {
						case 'n':	type = 2;	break;
						case 'c':	type = 1;	break;
						case 'p':	type = 3; break;
					}
					chrs[i] = (char)type;
					off++;
					for (int j = i+1; j < chrs.length - 1; j++) {
						chrs[j] = chrs[j+1];
					}

					chrs[text.length() - off] = 0;
				}
				if(chrs[i] == ' ')
					type = 0;
				if(type > -1) {
					index_chrs_type[type][i_chrs_type[type]] = i;
					i_chrs_type[type]++;
					// A cloud separator also ends a line, so the line split below breaks there
					// too.
					if(type == 1) {
						index_chrs_type[2][i_chrs_type[2]] = i;
						i_chrs_type[2]++;										
					}
				}
			}
			col_s = text.length() - off;
			
			float [] widths = new float[text.length()+10];
			
			font_paint.getTextWidths(chrs, 0, col_s, widths);
			
			// For example, border 2 gives padding 8, so the text may use max_width minus 16.
			padding = 4*border[this.vid];
			
			int c_width_text = max_width[this.vid]-2*padding;
			int pos = -1, b_pos = 0;	// b_pos - позиция последнего переноса
			float line_w = 0;
			while (pos < col_s) {
				pos++;
				// Explicit breaks only move the wrap limit. The fall-through below resets line_w
				// for a new line.
				if(chrs[pos] == '\1' || chrs[pos] == '\2') {
					b_pos = pos;
				}
				else {
					line_w += widths[pos];
					if(line_w < c_width_text) {
						continue;
					}
					// подкатываем к последнему пробелу!
					int k;
					// Wraps at the last space at or before pos that lies after the previous break.
					// The space becomes '\2' and measuring resumes after it.
					for (k = i_chrs_type[0]-1; k >= 0; k--) {
						if(index_chrs_type[0][k] <= pos) {
							break;
						}
					}
					if(k >= 0 && index_chrs_type[0][k] >= b_pos) {
						b_pos = index_chrs_type[0][k];
						// убираем этот пробел из списка
						for (; k < i_chrs_type[0]-1; k++) {
							index_chrs_type[0][k] = index_chrs_type[0][k+1];
						}
						i_chrs_type[0]--;
						pos = b_pos;
					}
					else {
						b_pos = -1;
					}
					
					// A word without a usable space gets a new '\2' inserted before pos.
					// Characters, widths and every recorded index after pos shift right by one.
					if(b_pos == -1) {
						// пробела нет, вставляем перенос перед текущим символом
						for (k = col_s; k > pos; k--) {
							chrs[k] = chrs[k-1];
							widths[k] = widths[k-1];
						}
						// нужно раздвинуть индексы других разделителей
						for (int kk = 0; kk < 4; kk++) {
							for (int j = 0; j < i_chrs_type[kk]; j++) {
								if(index_chrs_type[kk][j] > pos) {
									index_chrs_type[kk][j]++;
								}
							}
						}
						widths[pos] = 0;
						col_s++;
						b_pos = pos;
					}
					chrs[b_pos] = '\2';
					index_chrs_type[2][i_chrs_type[2]] = b_pos;
					i_chrs_type[2]++;
				}
				line_w = 0;
			}
			
			// сортировка списка
			for (boolean srt = false; !srt; ) {
				srt = true;
				for (int i = 0; i < i_chrs_type[2]-1; i++) {
					if(index_chrs_type[2][i] > index_chrs_type[2][i+1]) {
						srt = false;
						int temp = index_chrs_type[2][i];
						index_chrs_type[2][i] = index_chrs_type[2][i+1];
						index_chrs_type[2][i+1] = temp;
					}
				}
			}
			
			// распределим символы по строкам
			coords_x = new float[col_s];
			coords_y = new int[col_s];
			float [] tek_w = new float[i_chrs_type[2]+1];
			col_rows = new int[i_chrs_type[1]+1];
			tek_cloud = 0;
			max_col_rows = 0;
			float max_w = 0;
			for (int i = 0; i < i_chrs_type[2]+1; i++) {
				int first = i == 0 ? 0 : index_chrs_type[2][i-1]+1;
				int last = i == i_chrs_type[2] ? col_s : index_chrs_type[2][i];
				
				// Advances to the cloud owning this line. col_rows counts lines per cloud, and a
				// symbol's row is its 1-based line within that cloud.
				while(index_chrs_type[1][tek_cloud] < first && tek_cloud < i_chrs_type[1]) {
					if(col_rows[tek_cloud] > max_col_rows) max_col_rows = col_rows[tek_cloud];
					tek_cloud++;
					col_rows[tek_cloud] = 0;
				}
				col_rows[tek_cloud]++;
				tek_w[i] = 0;
				for (int j = first; j < last; j++) {
					if(chrs[j] > '\t') {
						tek_w[i] += widths[j];
						coords_y[j] = col_rows[tek_cloud];
						
					}
				}
				if(max_w < tek_w[i]) max_w = tek_w[i];
			}
			if(col_rows[tek_cloud] > max_col_rows) max_col_rows = col_rows[tek_cloud];
			
			if(this.vid == 1) {
				width = max_width[1];
			}
			else {
				width = (int)max_w+2*padding;
			}
			
			if(width > max_width[this.vid]) width = max_width[this.vid];
			if(max_col_rows > MAX_ROWS) max_col_rows = MAX_ROWS;
			
			// For example, 3 rows at font 18 with padding 8 give 54 + 24 = 78.
			height = max_col_rows*font_size[vid]+3*padding;
			
			if(width > max_width[this.vid]) width = max_width[this.vid];
			if(height > max_height[this.vid]) height = max_height[this.vid];
			
			// For example, width 400 gives a minimum step of 20.
			min_sp = width/20;// минимальная скорость так что бы прошла данное расстояние  за 20 циклов
			if(min_sp < 1) min_sp = 1;
			
			// Converts the bitmap size back to unscaled game units used by the offsets and by
			// RecalcPos.
			v_width = (int)(width/scal_x);
			v_height = (int)(height/scal_y);
			
			// выравниваем строки по центру
			for (int i = 0; i < i_chrs_type[2]+1; i++) {
				
				int first = i == 0 ? 0 : index_chrs_type[2][i-1]+1;
				int last = i == i_chrs_type[2] ? col_s : index_chrs_type[2][i];
				float tek_offset = (width - tek_w[i])/2;
				for (int j = first; j < last; j++) {
					if(chrs[j] > '\t') {
						coords_x[j] = tek_offset;
						tek_offset += widths[j];
					}		
				}
			}
			if(obj != null) {
				int[] cords = obj.getCordsForTextCloud();
				// Slot 0 is centered on cords[0] and ends at cords[1]. Slot 1 starts at cords[2], and
				// slot 2 ends at cords[3].
				dx[0][0] = cords[0] - v_width/2;
				dy[0] = cords[1] - v_height;
				
				dx[0][1] = cords[2];
				dy[1] = cords[1] - v_height/3;
				
				dx[0][2] = cords[3] - v_width;
				dy[2] = dy[1];
				
				// заполним зеркальные координаты
				for (int i = 0; i < 3; i++) {
					// Mirrored offsets reflect slot positions inside the owner's width.
					dx[1][i] = -dx[0][i] + this.obj.width-(int)(width/scal_x);
				}
			}
			
			int b_pd = border[this.vid]/2;
			// Inset by half the stroke so the border stays inside the bitmap.
			rect = new RectF(b_pd, b_pd, width-b_pd, height-b_pd);
			
			scroll_y = 0;
			tek_cloud = 0;
			RecalOffset();
			RedrawFonCloud();
			// кадры рта для рассказа
			if(obj != null) {
				km[0] = obj.picman.getDefKadr(8);
				if(km[0] != 1) {
					km[1] = 1;
				}
				else {
					km[1] = 0;
				}
				// микрофон
				PicMan.ObjThing thng = obj.picman.getThing(0);
				have_mic = (thng != null && thng.th == PicMan.things[1]);
			}
			
			onFirstRun = this_onFirstRun;
		}
		
		// вертикальное выравнивание строк текущего облака
		private void RecalOffset() {
			// Centers fewer rows vertically. With 3 rows maximum and 1 used, the text moves down
			// by one font height.
			float rows_max = Math.min(max_col_rows, MAX_ROWS);
			float rows = col_rows[tek_cloud];
			
			cl_offset = padding;

			if(rows < rows_max) {
				cl_offset += (int)((rows_max-rows)/2f*Clouds.font_size[this.vid]);
			}
		}
		
		private void RedrawFonCloud() {
			bmp.eraseColor(Color.TRANSPARENT);
			tmp_paint.setStrokeWidth(border[this.vid]);
			UIForm.drawRoundRect(canv, tmp_paint, rect, Color.BLACK, Color.YELLOW);
		}
	}
}
