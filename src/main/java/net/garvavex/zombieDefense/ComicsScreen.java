/*
 * Full-screen view that plays a stage's comic panels, each with subtitle lines, while slowly
 * panning the image. start() fills the panel list and base delay, then nextFrame() moves to the
 * next panel, sets its display time and a random pan, and calls run(). run() shifts the paint
 * rectangle and reposts itself every 15 ms until the panel's time is up. onDraw loads the panel
 * bitmap at view size through MainActivity's CustomResources and draws outlined, centred subtitles
 * near the bottom. After the last panel, MainActivity.onHideComics receives the stage id and
 * whether the game should start.
 */
package net.garvavex.zombieDefense;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zaldaren.cowboyjed.R;

import java.util.ArrayList;
import java.util.List;

import net.garvavex.zombieDefense.businessLogic.Pair;
import net.garvavex.zombieDefense.businessLogic.Utils;

public class ComicsScreen extends View implements Runnable
{
	private List<Pair<Integer, String>> m_comics;
	private String m_stageId;
	private boolean m_startGame;
	private int m_frame;
	private int m_delay;
	private int m_frameTime;
	private long m_frameStart;
	private long m_lastUpdate;
	private float m_animationX;
	private float m_animationY;
	private float m_speedX = 0.0f;
	private float m_speedY = 0.0f;
	private final Paint m_bitmapPaint;
	private final Paint m_textPaint;
	private final Paint m_shadowPaint;
	
	private Drawable m_drawable;
	private Rect m_paintRect;
	private final ViewGroup m_container;
	
	public ComicsScreen(Context context, ViewGroup container, float density)
	{
		super(context);
		m_container = container;
		m_frameTime = 1000;
		m_frame = -1;
		// The view adds itself to the given container as soon as it is constructed.
		m_container.addView(this);

		m_bitmapPaint = new Paint();
		m_bitmapPaint.setFilterBitmap(true);
		m_bitmapPaint.setDither(true);
		m_textPaint = new TextPaint();
		m_textPaint.setColor(Color.WHITE);
		m_textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		m_textPaint.setTextSize(20f * density);
		m_textPaint.setAntiAlias(true);
		// Copies the text settings and strokes them in dark grey; this stroke is drawn before the
		// white fill to outline each letter.
		m_shadowPaint = new TextPaint(m_textPaint);
		m_shadowPaint.setStrokeWidth(1.5f * density);
		m_shadowPaint.setStyle(Paint.Style.STROKE);
		m_shadowPaint.setColor(0xFF343434);
		m_paintRect = new Rect();
		
		this.setDrawingCacheEnabled(false);
		this.setBackgroundColor(Color.BLACK);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Backdates the panel start past its display time, so the next run() tick sees the time as
		// elapsed and moves to the next panel.
		m_frameStart = System.currentTimeMillis() - m_frameTime - 5;
		return super.onTouchEvent(event);
	}
	
	public void start(String stageId)
	{
		m_comics = new ArrayList<Pair<Integer, String>>();
		m_delay = 6000;
		m_startGame = true;
		// Comparing on stageId means a null stage id throws here.
		if (stageId.equals("desert"))
		{
			// Initialize comic scenes with images and subtitles
			m_comics.add(new Pair<Integer, String>(R.drawable.comics_000,
				"I’m a cowboy Jed and this is my little dragon…\nHe’ll grow up soon and then…"));
			m_comics.add(new Pair<Integer, String>(R.drawable.comics_001,
				"Hey, where do the strange sounds come from?!"));
			m_comics.add(new Pair<Integer, String>(R.drawable.comics_002,
				"OMG! Those nasty cosmozombies attack us!"));
			m_comics.add(new Pair<Integer, String>(R.drawable.comics_003,
				"They turned good citizens into creepy zombies!\nAnd now we're all doomed! Wait! Who is flying there? "));
			m_comics.add(new Pair<Integer, String>(R.drawable.comics_004,
				"This is Professor Sam! He’s being chased!\nI have to help him!"));
			m_comics.add(new Pair<Integer, String>(R.drawable.comics_005,
				"Everybody in the city turned into zombies.\nBut I found the way how to save the world! This\nartificial brain radiates the emissions that\ncan turn zombies into people again.\nYou must protect the brain and save the survived!"));
			m_comics.add(new Pair<Integer, String>(R.drawable.comics_006,
				"Bang!"));
			m_comics.add(new Pair<Integer, String>(R.drawable.comics_007,
				"They destroyed my rancho!\nI’m gonna go hunting!"));
		}
		else if (stageId.equals("collector"))
		{
			m_comics.add(new Pair<Integer, String>(R.drawable.end_comics_01,
				"I need to get to the city! But how?\nThere are dozens of them!…\nI’ve got an idea! I can make my way\nthrough the canalization!"));
			m_comics.add(new Pair<Integer, String>(R.drawable.end_comics_02,
				"It’s too quiet in here, it can be a trap!"));
			m_delay = 8000;
		}
		else if (stageId.equals("factory"))
		{
			m_comics.add(new Pair<Integer, String>(R.drawable.end_comics_03,
				"It wasn’t easy, but I’ve made it!\nLet’s see what’s going on upstairs."));
			m_comics.add(new Pair<Integer, String>(R.drawable.end_comics_04,
				"The factory keeps working.\nWhat does it produce?\nStrange smell…"));
			m_comics.add(new Pair<Integer, String>(R.drawable.end_comics_05,
				"Oh, my God! Those vicious zombie Martians\nmake mutagen that will turn everyone to zombie!\nI must stop them!"));
			m_delay = 7000;
		}
		else if (stageId.equals("space"))
		{
			m_comics.add(new Pair<Integer, String>(R.drawable.end_comics_06,
				"I defeated them and took their spaceship.\nBut this is not the end! I’m on my way\nto Mars to exterminate the evil\nthat threatens the Earth."));
			m_comics.add(new Pair<Integer, String>(R.drawable.end_comics_07,
				"Here I come! What’s up?\nDidn’t expect me?!\nGet ready to die from Jed’s weapon!"));
			m_delay = 8000;
		}
		else 
		{
			m_comics.add(new Pair<Integer, String>(R.drawable.end_comics_07,
				"Game over. You won!"));
			// Any other stage id shows a single closing panel for 20 s and reports that no game
			// should start.
			m_delay = 20000;
			m_startGame = false;
		}
		m_frameTime = m_delay;
		m_frame = -1;
		m_stageId = stageId;
		nextFrame();
	}
	
	public void nextFrame()
	{
		m_drawable = null;
		m_frameStart = System.currentTimeMillis();
		m_lastUpdate = System.currentTimeMillis();
		m_frame++;
		// Past the last panel the index is clamped to the last valid panel so onDraw can still
		// index the list. No run() is called here, so the 15 ms repost chain stops.
		if (m_frame >= m_comics.size())
		{
			// Hide comics screen
			m_frame = m_comics.size() - 1;
			((MainActivity)getContext()).onHideComics(m_stageId, m_startGame);
		}
		else
		{
			// Display time grows with the subtitle line count. Example: 4 lines at a 6000 ms delay
			// give 4*6000/2 = 12000 ms. A single line gives 3000 ms, which is raised to the 6000
			// ms minimum.
			m_frameTime = m_comics.get(m_frame).Second.split("\n").length * m_delay / 2;
			if (m_frameTime < m_delay)
				m_frameTime = m_delay;
			
			// Change animation
			if (Math.abs(m_speedY) > Math.abs(m_speedX))
			{
				m_speedX = (Utils.getChance(0.5f) ? 1 : -1) * Utils.getRandomInt(130, 170);
				m_speedY = 0;
			}
			else
			{
				m_speedY = (Utils.getChance(0.5f) ? 1 : -1) * Utils.getRandomInt(50, 100);
				m_speedX = 0;
			}
			// Converts the total pixel distance into pixels per millisecond. Example: 150 px over
			// 6000 ms is 0.025 px/ms.
			m_speedY /= m_frameTime;
			m_speedX /= m_frameTime;
			// Starts the offset back by speed times delay. Example: 0.025 px/ms with a 6000 ms
			// delay starts at -150 and reaches 0 once the delay has passed.
			m_animationX = -m_speedX * m_delay;
			m_animationY = -m_speedY * m_delay;
			
			// Load drawable
			invalidate();
			run();
		}
	}

	@Override
	public void run()
	{
		long curTime = System.currentTimeMillis();
		// Moves the offset by the milliseconds since the previous tick, so a late tick still
		// yields the right position.
		m_animationX += m_speedX * (curTime - m_lastUpdate);
		m_animationY += m_speedY * (curTime - m_lastUpdate);
		m_paintRect.left = (int)m_animationX;
		m_paintRect.top = (int)m_animationY;
		m_paintRect.right = m_paintRect.left + getWidth();
		m_paintRect.bottom = m_paintRect.top + getHeight();
		invalidate();
		m_lastUpdate = curTime;
		if (curTime - m_frameStart > m_frameTime)
			nextFrame();
		else
			this.postDelayed(this, 15);
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// nextFrame() clears the drawable, so the first draw of each panel loads its bitmap at the
		// current view size.
		if (m_drawable == null)
			m_drawable = ((MainActivity)getContext()).getCustomResources().getDrawable(
					m_comics.get(m_frame).First, getWidth(), getHeight(), true);
		
		if (m_drawable != null)
		{
			// The cast relies on CustomResources returning BitmapDrawable instances.
			Bitmap bitmap = ((BitmapDrawable)m_drawable).getBitmap();
	
			// If run() computed the rectangle while the view still had zero size, it is rebuilt
			// here from the current size.
			if (m_paintRect.width() == 0 || m_paintRect.height() == 0)
			{
				m_paintRect.left = (int)m_animationX;
				m_paintRect.top = (int)m_animationY;
				m_paintRect.right = m_paintRect.left + getWidth();
				m_paintRect.bottom = m_paintRect.top + getHeight();
			}
			
			canvas.drawBitmap(bitmap, null, m_paintRect, m_bitmapPaint);
		}
		
		String[] lines = m_comics.get(m_frame).Second.split("\n");
		// Sets the baseline of the first line so the last line sits half a text height above the
		// bottom. Example: text size 40 with 3 lines gives height - 2*50 - 20.
		int yPos = (int)(getHeight() - (m_textPaint.getTextSize() * 1.25f) * (lines.length - 1) -
				m_textPaint.getTextSize() * 0.50f); 
		for (String line : lines)
		{
			// Centres each line horizontally by its measured width.
			int xPos = (int)((getWidth() - m_textPaint.measureText(line))*.5f);
			canvas.drawText(line, xPos, yPos, m_shadowPaint);
			canvas.drawText(line, xPos, yPos, m_textPaint);
			yPos += (int)(m_textPaint.getTextSize() * 1.25f);
		}
	}
}
