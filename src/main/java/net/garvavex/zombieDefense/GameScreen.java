/*
 * Connects the zombie-defense game logic to an Android view. It loads HUD and spell-button bitmaps
 * sized against a 600×480 design grid, keeps the sprite templates the content code registers,
 * composes the level background, and runs an update loop by posting itself to the layout about 60
 * times a second. A GameManager built in start() drives play and calls back through the GameUI
 * methods (setCash, onShot, onDamage, onDead, onGameOver and others), which update HUD labels,
 * spawn effects and play sounds. onPreDraw, onDraw and onDrawHud are the drawing callbacks handed
 * to GameSurface. The expected order is initLevel, then startLevel, with onPause, onResume and
 * onStop toggling m_paused and GameTime, and clean() releasing the manager, player, level and
 * sprite data when memory runs low while the screen is hidden.
 */
package net.garvavex.zombieDefense;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zaldaren.cowboyjed.BuildSettings;
import com.zaldaren.cowboyjed.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.garvavex.monoHelper.PointF;
import net.garvavex.zombieDefense.businessLogic.DamageAction;
import net.garvavex.zombieDefense.businessLogic.EffectBase;
import net.garvavex.zombieDefense.businessLogic.GameManager;
import net.garvavex.zombieDefense.businessLogic.GameTime;
import net.garvavex.zombieDefense.businessLogic.LevelBase;
import net.garvavex.zombieDefense.businessLogic.ObjectBase;
import net.garvavex.zombieDefense.businessLogic.Player;
import net.garvavex.zombieDefense.businessLogic.SpellBase;
import net.garvavex.zombieDefense.content.AreaDamageSpell;
import net.garvavex.zombieDefense.content.AreaFreezeSpell;
import net.garvavex.zombieDefense.content.Brain;
import net.garvavex.zombieDefense.content.ChainDamageSpell;
import net.garvavex.zombieDefense.content.ContentManager;
import net.garvavex.zombieDefense.content.DamageSpell;
import net.garvavex.zombieDefense.content.EffectTemplate;
import net.garvavex.zombieDefense.content.FireSpell;
import net.garvavex.zombieDefense.content.FreezeSpell;
import net.garvavex.zombieDefense.content.Level;
import net.garvavex.zombieDefense.content.Loot;
import net.garvavex.zombieDefense.content.MineSpell;
import net.garvavex.zombieDefense.content.ShelfDamageSpell;
import net.garvavex.zombieDefense.content.ShelfFreezeSpell;
import net.garvavex.zombieDefense.content.TalentTemplate;
import net.garvavex.zombieDefense.content.WeaponTemplate;
import net.garvavex.zombieDefense.content.Zombie;
import net.garvavex.zombieDefense.ui.AndroidSprite;
import net.garvavex.zombieDefense.ui.AndroidSpriteTemplate;
import net.garvavex.zombieDefense.ui.GLHelper;
import net.garvavex.zombieDefense.ui.GameUI;
import net.garvavex.zombieDefense.ui.SpriteBase;

/**
 * Also serves as the Runnable that the layout runs for each update tick, and as the click listener
 * whose onClick handles the restart, next, armory and home buttons.
 */
public class GameScreen implements GameUI, GameSurface.OnDrawListener, Runnable, View.OnClickListener, LowMemoryManager.LowMemoryReceiver {
	private final ViewGroup m_layout;
	private final GameSurface m_surface;
	/**
	 * Horizontal scale against a 600-pixel-wide design, widthPixels / 600, so a 1200-pixel-wide
	 * screen gives 2.0; HUD positions and spell buttons are multiplied by it.
	 */
	private final float m_screenDensity;
	/**
	 * Scale supplied by the caller; it multiplies each sprite template's scale in
	 * registerSpriteTemplate and is separate from m_screenDensity.
	 */
	private final float m_density;

    // game logic
    private final Context m_context;
    /**
     * Null until start() runs, and null again after onStop() or clean(); most game callbacks
     * dereference it, so they only work while a level is running.
     */
    private GameManager m_gameManager;

    /**
     * Splash window in GameTime.Now units, set by splash(); onPreDraw and onDraw fade the color in
     * and out while Now is before m_splashEnd.
     */
    private long m_splashStart;
    private long m_splashEnd;
    private int m_splashColor;
    
    /**
     * Template of the gun in use; start() keeps it across restarts and replaces it only when the
     * player's active weapon id changes.
     */
    private WeaponTemplate m_weaponTemplate;
    
    private final Paint m_bitmapPaint;
    private final TextPaint m_fpsPaint, m_timePaint, m_textPaint, m_shadowPaint, m_spellTextPaint, m_spellShadowPaint;
    private final Bitmap m_killsIcon, m_moneyIcon, m_crystalsIcon, m_pauseIcon, m_clockBgIcon, m_clockFgIcon;
    private final Paint m_clockPaint;
    /**
     * Mutable 4×5 color matrix behind m_clockPaint; setTime rewrites entry 19, the alpha offset,
     * and rebuilds the filter from it.
     */
    private final float[] m_clockColorMatrix;

    private final Map<String, AndroidSpriteTemplate> m_spriteTemplates;
    private final ContentManager m_contentManager;
    private final SpellButton[] m_spellButtons;
    private LevelBase m_level;
    private Player m_player;

    private Bitmap m_backgroundBitmap;
    /**
     * Cache key bg + shelf for the composed background; clean() clears it so the next
     * setBackground rebuilds even for the same pair.
     */
    private String m_backgroundKey;
    /**
     * True only during the single retry after an OutOfMemoryError in setBackground, so a second
     * failure does not recurse again.
     */
    private boolean m_backgroundRetry;

    private PauseDialog m_pauseScreen;

    private boolean m_paused;
    /**
     * True while a run() is queued on the layout; update() checks it so at most one tick is ever
     * pending.
     */
    private boolean m_posted;

    private String m_cashLabel;
    private String m_killsLabel;
    private String m_crystalsLabel;
    /**
     * Last passed value in 100 ms steps; setTime skips all work while passed / 100 is unchanged.
     */
    private int m_timeValue;
    private String m_timeLabel;
    private Rect m_pauseRect;
    private String m_fpsLabel;

    private String m_levelId;
    private String m_stageId;
    /**
     * Threshold for the next warning sound in setTime; kept at 10000 while passed is 10 s or more.
     */
    private long m_nextClockAlertValue;
    /**
     * Shelf length in outer-width pixels, taken from the last shelf drawn by setBackground.
     */
    private float m_shelfLength;
    /**
     * Filled once in startLevel: eight freeze explosion pieces, hit splashes indexed 0 normal, 1
     * head and 2 crit, and the mine drag effect.
     */
    private List<EffectTemplate> m_freezeEffectExplosion;
	private List<EffectTemplate> m_hitEffect;
	private EffectTemplate m_mineDragEffect;

    public boolean isPaused() {
        return m_paused;
    }

    public boolean isPlaying() {
    	return m_gameManager != null && m_gameManager.isPlaying();
    }
    
    @Override
    public float getShelfLength() {
    	return m_shelfLength;
    }

	public ContentManager getContentManager() {
		return m_contentManager;
	}

	public String getLevelId() {
		return m_levelId;
	}

	public String getStageId() {
		return m_stageId;
	}

    /**
     * Builds paints, loads fixed-size HUD bitmaps and lays out the four spell buttons. The context
     * must be an Activity, because the display metrics are read through its window manager and the
     * cast throws otherwise.
     */
    public GameScreen(Context context, ViewGroup layout, float density) {
    	layout.setDrawingCacheEnabled(false);
    	
    	m_contentManager = new ContentManager(this);
    	m_spriteTemplates = new HashMap<String, AndroidSpriteTemplate>();
        m_context = context;
        m_density = density;
        m_layout = layout;

        m_bitmapPaint = new Paint();
        m_bitmapPaint.setColor(0xFFFFFFFF);
        m_bitmapPaint.setFilterBitmap(false);
        m_bitmapPaint.setDither(false);
        
        // m_bitmapPaint has to be configured before this line because the surface receives it.
        m_surface = new GameSurface(context, m_layout, this, m_bitmapPaint);
        m_paused = false;
        
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) m_context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The design grid is 600×480: a 1200×960 screen gives xdens 2 and ydens 2. Icons scale
        // with width, text sizes with height.
        float xdens = metrics.widthPixels / 600f;
        float ydens = metrics.heightPixels / 480f;

        m_screenDensity = xdens;

        m_fpsPaint = new TextPaint();
        m_fpsPaint.setColor(0xFF888888);

        m_clockPaint = new Paint(m_bitmapPaint);
        // Identity for RGB; alpha becomes 25 × alpha − 25 in 0–255 units, clamped, which turns the
        // soft edges of the clock foreground into a near-hard mask until setTime moves the offset.
        m_clockColorMatrix = new float[] {
        		1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 
        		0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 
        		0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 
        		0.0f, 0.0f, 0.0f, 25.0f, -25.0f
        };
        m_clockPaint.setColorFilter(new ColorMatrixColorFilter(m_clockColorMatrix));

        m_timePaint = new TextPaint();
        m_timePaint.setTextAlign(Paint.Align.LEFT);
        m_timePaint.setColor(0xFFFFFFFF);
        m_timePaint.setTypeface(Typeface.DEFAULT_BOLD);
        m_timePaint.setTextSize(20 * ydens);
        m_timePaint.setAntiAlias(true);

        m_textPaint = new TextPaint(m_timePaint);
        m_textPaint.setColor(0xFFE4B81F);
        // The shadow is the same text drawn as a 1.5-unit dark grey stroke; onDrawHud draws it
        // before the fill and skips it in slow mode.
        m_shadowPaint = new TextPaint(m_timePaint);
        m_shadowPaint.setStrokeWidth(1.5f * ydens);
        m_shadowPaint.setStyle(Paint.Style.STROKE);
        m_shadowPaint.setColor(0xFF343434);

        m_spellTextPaint = new TextPaint(m_textPaint);
        m_spellTextPaint.setColor(0xFFFFFFFF);
        m_spellTextPaint.setTextSize(15 * ydens);

        m_spellShadowPaint = new TextPaint(m_shadowPaint);
        m_spellShadowPaint.setTextSize(15 * ydens);
        
        // Icons are 40 design pixels and scale by width, so at xdens 2 they are 80 pixels square.
        int ICON_PX = (int) (40 * xdens);
        int PAUSE_PX = (int) (40 * xdens);
        m_killsIcon = Utils.loadResourceBitmap(context, R.drawable.kills_icon, ICON_PX, ICON_PX, Bitmap.Config.ARGB_4444);
        m_moneyIcon = Utils.loadResourceBitmap(context, R.drawable.money_icon, ICON_PX, ICON_PX, Bitmap.Config.ARGB_4444);
        m_crystalsIcon = Utils.loadResourceBitmap(context, R.drawable.crystal_icon, ICON_PX, ICON_PX, Bitmap.Config.ARGB_4444);

        // ICON_PX is reused at 48 design pixels for the spell buttons; the button rectangles below
        // use this value, not 40.
        ICON_PX = (int) (48 * xdens);
    	Bitmap spell1Icon = Utils.loadResourceBitmap(context, R.drawable.spell_nuke, ICON_PX, ICON_PX, Bitmap.Config.ARGB_4444);
    	Bitmap spell1IconDisabled = Utils.loadResourceBitmap(context, R.drawable.spell_nuke_disabled, ICON_PX, ICON_PX, Bitmap.Config.ARGB_4444);
    	Bitmap spell1IconLocked = Utils.loadResourceBitmap(context, R.drawable.spell_nuke_lock, ICON_PX, ICON_PX, Bitmap.Config.ARGB_4444);
    	Bitmap spell1IconBuy = Utils.loadResourceBitmap(context, R.drawable.spell_nuke_buy, ICON_PX, ICON_PX, Bitmap.Config.ARGB_4444);
    	Bitmap spell2Icon = Utils.loadResourceBitmap(context, R.drawable.spell_frost, ICON_PX, ICON_PX, Bitmap.Config.ARGB_4444);
    	Bitmap spell2IconDisabled = Utils.loadResourceBitmap(context, R.drawable.spell_frost_disabled, ICON_PX, ICON_PX, Bitmap.Config.ARGB_4444);
    	Bitmap spell2IconLocked = Utils.loadResourceBitmap(context, R.drawable.spell_frost_lock, ICON_PX, ICON_PX, Bitmap.Config.ARGB_4444);
    	Bitmap spell2IconBuy = Utils.loadResourceBitmap(context, R.drawable.spell_frost_buy, ICON_PX, ICON_PX, Bitmap.Config.ARGB_4444);
    	Bitmap spell3Icon = Utils.loadResourceBitmap(context, R.drawable.spell_bullets, ICON_PX, ICON_PX, Bitmap.Config.ARGB_4444);
    	Bitmap spell3IconDisabled = Utils.loadResourceBitmap(context, R.drawable.spell_bullets_disabled, ICON_PX, ICON_PX, Bitmap.Config.ARGB_4444);
    	Bitmap spell3IconLocked = Utils.loadResourceBitmap(context, R.drawable.spell_bullets_lock, ICON_PX, ICON_PX, Bitmap.Config.ARGB_4444);
    	Bitmap spell3IconBuy = Utils.loadResourceBitmap(context, R.drawable.spell_bullets_buy, ICON_PX, ICON_PX, Bitmap.Config.ARGB_4444);
    	Bitmap spell4Icon = Utils.loadResourceBitmap(context, R.drawable.spell_mine, ICON_PX, ICON_PX, Bitmap.Config.ARGB_4444);
    	Bitmap spell4IconDisabled = Utils.loadResourceBitmap(context, R.drawable.spell_mine_disabled, ICON_PX, ICON_PX, Bitmap.Config.ARGB_4444);
    	Bitmap spell4IconLocked = Utils.loadResourceBitmap(context, R.drawable.spell_mine_lock, ICON_PX, ICON_PX, Bitmap.Config.ARGB_4444);
    	Bitmap spell4IconBuy = Utils.loadResourceBitmap(context, R.drawable.spell_mine_buy, ICON_PX, ICON_PX, Bitmap.Config.ARGB_4444);

    	int CLOCK_PX = (int) (64 * xdens);
        m_clockBgIcon = Utils.loadResourceBitmap(context, R.drawable.clock_bg, CLOCK_PX, CLOCK_PX, Bitmap.Config.ARGB_4444);
        // The foreground keeps ARGB_8888 so its alpha has 256 levels for the matrix sweep in
        // setTime; ARGB_4444 keeps only 16.
        m_clockFgIcon = Utils.loadResourceBitmap(context, R.drawable.clock_fg, CLOCK_PX, CLOCK_PX, Bitmap.Config.ARGB_8888);

        m_pauseIcon = Utils.loadResourceBitmap(context, R.drawable.pause_button_normal, PAUSE_PX, PAUSE_PX, Bitmap.Config.ARGB_4444);
        // The pause hit area is the PAUSE_PX square in the bottom-right corner; onDrawHud draws
        // the icon at its top-left and onTouch tests taps against it.
        m_pauseRect = new Rect(metrics.widthPixels - PAUSE_PX, metrics.heightPixels - PAUSE_PX, metrics.widthPixels, metrics.heightPixels);

        // Buttons sit PX above the bottom edge, each ICON_PX wide with one-icon gaps around the
        // center: at width 1200 and ICON_PX 96 their left edges are 312, 504, 696 and 888.
        int PX = (int)(5 * xdens);
        Rect NukeRC = new Rect(
        		metrics.widthPixels / 2 - ICON_PX * 3, 
        		metrics.heightPixels - ICON_PX - PX, 
        		metrics.widthPixels / 2 - ICON_PX * 2, 
        		metrics.heightPixels - PX);
        Rect FreezeRC = new Rect(
        		metrics.widthPixels / 2 - ICON_PX * 1, 
        		metrics.heightPixels - ICON_PX - PX, 
        		metrics.widthPixels / 2 + ICON_PX * 0, 
        		metrics.heightPixels - PX);
        Rect BulletsRC = new Rect(
        		metrics.widthPixels / 2 + ICON_PX * 1, 
        		metrics.heightPixels - ICON_PX - PX, 
        		metrics.widthPixels / 2 + ICON_PX * 2, 
        		metrics.heightPixels - PX);
        Rect MineRC = new Rect(
            	metrics.widthPixels / 2 + ICON_PX * 3, 
            	metrics.heightPixels - ICON_PX - PX, 
            	metrics.widthPixels / 2 + ICON_PX * 4, 
            	metrics.heightPixels - PX);
        // Index order is relied on by start() and onTouch: 0 nuke, 1 freeze, 2 fire, 3 mine. The
        // tags must equal the spell ids given to the GameManager so setSpell and castSpell match.
        m_spellButtons = new SpellButton[4];
        m_spellButtons[0] = new SpellButton(spell1Icon, spell1IconDisabled, spell1IconLocked, spell1IconBuy, NukeRC, m_screenDensity, "nuke");
        m_spellButtons[1] = new SpellButton(spell2Icon, spell2IconDisabled, spell2IconLocked, spell2IconBuy, FreezeRC, m_screenDensity, "freeze");
        m_spellButtons[2] = new SpellButton(spell3Icon, spell3IconDisabled, spell3IconLocked, spell3IconBuy, BulletsRC, m_screenDensity, "fire");
        m_spellButtons[3] = new SpellButton(spell4Icon, spell4IconDisabled, spell4IconLocked, spell4IconBuy, MineRC, m_screenDensity, "mine");

        // Registered under this object's toString() value; finalize() unregisters with the same
        // key.
        LowMemoryManager.registerReceiver(toString(), this);
    }
    
    @Override
    protected void finalize() throws Throwable {
    	LowMemoryManager.unregisterReceiver(toString());
    	super.finalize();
    }

    /**
     * The double negation means a visible screen or a running game is never cleaned; it also waits
     * for any layout animation to end.
     */
    @Override
    public void onLowMemory() {
    	if (!((m_layout.getVisibility() == View.VISIBLE) || isPlaying()) && ((m_layout.getAnimation() == null) || m_layout.getAnimation().hasEnded())) {
        	Log.d("ZombieDefense", "Cleaning game screen");
        	clean();
        }
    }

    /**
     * Leaves the screen paused with no manager, player or level. initLevel must run again before
     * startLevel, since start() reads m_player and m_level.
     */
    public void clean() {
    	GameTime.pause();
    	m_paused = true;
        if (m_pauseScreen != null) {
            m_pauseScreen.dismiss();
            m_pauseScreen = null;
        }
        if ((m_backgroundBitmap != null) && !m_backgroundBitmap.isRecycled()) {
            m_backgroundBitmap.recycle();
            // Clearing the key forces setBackground to rebuild on its next call, because the
            // cached bitmap is now recycled.
            m_backgroundKey = null;
        }
        
        m_gameManager = null;

        // Templates stay registered and only their loaded data is released, so createSprite and
        // loadSpriteData can load them again later.
        for (AndroidSpriteTemplate template : m_spriteTemplates.values()) {
            template.release();
        }
        
    	m_player = null;
    	m_level = null;
    }
    
	@Override
	public void setCash(int cash) {
	    // Each HUD setter invalidates the HUD and stores a preformatted label, so onDrawHud only
	    // draws strings.
	    m_surface.invalidateHud();
	    m_cashLabel = net.garvavex.zombieDefense.businessLogic.Utils.formatCash(cash);
	}

	@Override
	public void setTime(int passed, int total) {
		// passed is in milliseconds. The label shows whole seconds (passed / 1000), but work is
		// done only when the 100 ms step changes.
		int time = passed / 100;
	    if (time != m_timeValue) {
		    m_surface.invalidateHud();
		    m_timeValue = time;
		    m_timeLabel = Integer.toString(passed / 1000);
	        // Integer math gives an offset of −6375 × passed / total. At passed 0 every pixel with
	        // nonzero alpha shows; at 30000 of 60000 the offset is −3187, so only pixels with
	        // stored alpha above about 127 stay; at passed equal to total, 25 × 255 − 6375 = 0
	        // hides all. total must be nonzero, and the product fits in an int only while passed
	        // is below about 336,860.
	        m_clockColorMatrix[19] = -255 * 25 * passed / total;
	        m_clockPaint.setColorFilter(new ColorMatrixColorFilter(m_clockColorMatrix));
	        
	        // Below 10 s this plays a sound each time passed reaches the threshold and lowers it
	        // by 1000: passed 9950 plays and sets 8950, then passed 8950 plays and sets 7950.
	        if (passed <= m_nextClockAlertValue) {
	        	m_nextClockAlertValue = passed - 1000;
	        	GameSound.playSound(m_context, "time_is_up_1sec");
	        }
	        
	        // Under 10 s the time text turns red; at 10 s or more it is white and the alert
	        // threshold is reset to 10000.
	        if (passed < 10 * 1000) {
	        	m_timePaint.setColor(0xFFFF2000);
	        } else {
	        	m_timePaint.setColor(0xFFFFFFFF);
	        	m_nextClockAlertValue = 10 * 1000;
	        }
	    }
	}

	@Override
	public void setKills(int kills) {
		m_surface.invalidateHud();
		m_killsLabel = net.garvavex.zombieDefense.businessLogic.Utils.formatNumber(kills);
	}

	@Override
	public void setCrystals(int crystals) {
		m_surface.invalidateHud();
		m_crystalsLabel = net.garvavex.zombieDefense.businessLogic.Utils.formatNumber(crystals);
	}
	
	@Override
	public void setSpell(String id, int charges, int max, int cd) {
		m_surface.invalidateHud();
    	for (SpellButton spell : m_spellButtons) {
    		if (id.equals(spell.getTag())) {
    			spell.setCharges(charges);
    			spell.setMaxCharges(max);
    			if (cd > 0) spell.cooldown(cd);
    		}
    	}
    	if (id.equals("mine_proc") && (cd > 0)) {
    		GameSound.playSound(m_context, "spell_fire1");
    	}
	}

	@Override
	public SpriteBase createSprite(String id, PointF position) {
		AndroidSprite sprite = null;
		AndroidSpriteTemplate template = m_spriteTemplates.get(id);
		if (template == null) {
			Log.e("ZombieDefense", "createSprite for invalid sprite " + id);
		} else {
			template.load(m_context);
			sprite = new AndroidSprite(template, position);
		}
		return sprite;
	}

	@Override
	public void registerSpriteTemplate(String id, float scale, float collisionX, float collisionY, String group, int detail) {
		// A template registered again under the same id replaces the earlier one. Its scale is
		// multiplied by m_density here.
		m_spriteTemplates.put(id, new AndroidSpriteTemplate(id, scale * m_density, collisionX, collisionY, detail));
	}

	@Override
	public void registerSpriteAnimation(String id, int animationId, String resource, int frames, float speed, float px, float py) {
		AndroidSpriteTemplate template = m_spriteTemplates.get(id);
		if (template == null) {
			Log.e("ZombieDefense", "Registering animation for invalid sprite " + id);
		} else {
			template.registerAnimation(m_context, animationId, resource, frames, speed, px, py);
		}
	}

	@Override
	public void loadSpriteData(String id) {
		AndroidSpriteTemplate template = m_spriteTemplates.get(id);
		if (template == null) {
			Log.e("ZombieDefense", "Registering animation for invalid sprite " + id);
		} else {
			template.load(m_context);
		}
	}

	@Override
	public void releaseSpriteData(String id) {
		AndroidSpriteTemplate template = m_spriteTemplates.get(id);
		if (template == null) {
			Log.e("ZombieDefense", "Releasing animation for invalid sprite " + id);
		} else {
			template.release();
		}
	}
    
    /**
     * Acts only when paused, so a second call does nothing. The dialog is hidden rather than
     * dismissed, so onPause can show the same instance again. update() restarts the tick loop that
     * stops while paused.
     */
    public void onResume() {
    	if (m_paused) {
        	if (m_gameManager != null) {
        		m_gameManager.onResume();
        	}
            GameTime.resume();
            m_paused = false;
		    m_surface.invalidateHud();
            if (m_pauseScreen != null) {
                m_pauseScreen.hide();
            }
            this.update();
    	}
    }
    
    /**
     * Drops the manager, so isPlaying() becomes false and onPause, onTouch and update do nothing
     * until startLevel builds a new one.
     */
    public void onStop() {
    	if (m_gameManager != null) {
    		m_gameManager.onPause();
    	}
    	m_gameManager = null;
        GameTime.pause();
        m_paused = true;
        this.onHide();
    }

    public void onPause() {
    	// Does nothing when already paused, so only one pause dialog is shown, or when no game is
    	// playing, so an ended game keeps its own dialog.
    	if (!m_paused && isPlaying()) {
        	if (m_gameManager != null) {
        		m_gameManager.onPause();
        	}
            GameTime.pause();
            m_paused = true;
		    m_surface.invalidateHud();
            m_surface.invalidate();
            if (m_pauseScreen == null) {
            	if (m_gameManager != null) {
                    m_pauseScreen = new PauseDialog(m_context, m_layout, m_gameManager.getPlayer(), this);
            	}
            }
            // m_pauseScreen may have survived a previous onStop, which drops the manager; with no
            // manager there is no level to show.
            if ((m_pauseScreen != null) && (m_gameManager != null)) {
            	m_pauseScreen.show(R.drawable.pause_paused, m_gameManager.getLevelId());
            }
    	}
    }

	@Override
	public void onPreDraw(Canvas canvas) {
		if (canvas == null) {
			// GL mode
		    if (GameTime.Now < m_splashEnd) {
		    	// progress runs from 1 at the splash start to 0 at its end, and 1 − |2p − 1| peaks
		    	// at the midpoint. With a duration of 1000 and 250 gone, p is 0.75 and the factor
		    	// is 0.5, so the nuke splash alpha 0xA0 (160) becomes 80. The Now < m_splashEnd
		    	// test keeps the divisor above zero.
		    	float progress = (float)(m_splashEnd - GameTime.Now) / (m_splashEnd - m_splashStart);
		    	int alpha = (int)(Color.alpha(m_splashColor) * (1.0f - Math.abs(2 * progress - 1)));
		    	// Each channel is scaled by alpha / 255, which premultiplies the tint color.
		    	GLHelper.setGlobalTint(Color.red(m_splashColor) * alpha / 0xFF, Color.green(m_splashColor) * alpha / 0xFF, Color.blue(m_splashColor) * alpha / 0xFF, alpha, true);
		    } else {
		    	// Outside a splash the tint goes back to opaque white with the flag off.
		    	GLHelper.setGlobalTint(0xFF, 0xFF, 0xFF, 0xFF, false);
		    }
		} else {
	    	if ((m_backgroundBitmap != null) && !m_backgroundBitmap.isRecycled()) {
			    // draw background
			    canvas.drawBitmap(m_backgroundBitmap, 0, 0, m_bitmapPaint);
		    }
		}
	}

    @Override
    public boolean onDraw(Canvas canvas) {
    	boolean result = false;
        if (m_gameManager != null) {
        	m_gameManager.onDraw(canvas);

        	if (canvas != null) {
			    if (GameTime.Now < m_splashEnd) {
			    	// Same triangular fade as onPreDraw, drawn here as a translucent color over
			    	// the finished frame.
			    	float progress = (float)(m_splashEnd - GameTime.Now) / (m_splashEnd - m_splashStart);
			    	int alpha = (int)(Color.alpha(m_splashColor) * (1.0f - Math.abs(2 * progress - 1)));
			    	
			        canvas.drawColor(Color.argb(alpha, Color.red(m_splashColor), Color.green(m_splashColor), Color.blue(m_splashColor)));
			    }
		    }
        	
        	if (canvas != null) {
                if (m_fpsLabel != null) {
                	this.onDrawHud(canvas);
                }
        	}
        	
        	result = true;
        }
        return result;
    }

    @Override
    public void onDrawHud(Canvas canvas) {
    	if (m_fpsLabel == null) return;

    	// At 15 draw fps or less the stroke shadows are skipped, which halves the text draws each
    	// frame.
    	boolean slowMode = m_gameManager.getDrawFps() <= 15;
    	
    	for (SpellButton spell : m_spellButtons) {
    		spell.draw(canvas, m_bitmapPaint, m_spellShadowPaint, m_spellTextPaint);
    	}

    	// X positions are in the 600-wide design grid (20, 170 and 290 times m_screenDensity). The
    	// text baseline sits two thirds of the way down each icon.
    	int X = (int)(20 * m_screenDensity);
    	int Y = 0;
    	canvas.drawBitmap(m_moneyIcon, X,Y, m_bitmapPaint);
    	if (!slowMode) canvas.drawText(m_cashLabel, X + m_moneyIcon.getWidth(), Y + m_moneyIcon.getHeight() * 2 / 3, m_shadowPaint);
    	canvas.drawText(m_cashLabel, X + m_moneyIcon.getWidth(), Y + m_moneyIcon.getHeight() * 2 / 3, m_textPaint);

    	X = (int)(170 * m_screenDensity);
    	Y = 0;
    	canvas.drawBitmap(m_killsIcon, X,Y, m_bitmapPaint);
    	if (!slowMode) canvas.drawText(m_killsLabel, X + m_killsIcon.getWidth(), Y + m_killsIcon.getHeight() * 2 / 3, m_shadowPaint);
    	canvas.drawText(m_killsLabel, X + m_killsIcon.getWidth(), Y + m_killsIcon.getHeight() * 2 / 3, m_textPaint);

    	X = (int)(290 * m_screenDensity);
    	Y = 0;
    	canvas.drawBitmap(m_crystalsIcon, X,Y, m_bitmapPaint);
    	if (!slowMode) canvas.drawText(m_crystalsLabel, X + m_crystalsIcon.getWidth(), Y + m_crystalsIcon.getHeight() * 2 / 3, m_shadowPaint);
    	canvas.drawText(m_crystalsLabel, X + m_crystalsIcon.getWidth(), Y + m_crystalsIcon.getHeight() * 2 / 3, m_textPaint);

    	int W = (int)(64 * m_screenDensity);
    	
    	// The clock is placed against the layout's right edge with a 5-unit margin, using the
    	// layout width rather than the display metrics.
    	X = m_layout.getWidth() - W - (int)(5 * m_screenDensity);
    	Y = 0;
    	canvas.drawBitmap(m_clockBgIcon, X, Y, m_bitmapPaint);
    	canvas.drawBitmap(m_clockFgIcon, X, Y, m_clockPaint);
    	Paint.FontMetrics metrics = new Paint.FontMetrics();
    	m_timePaint.getFontMetrics(metrics);
    	Rect bounds = new Rect();
    	if (m_timeLabel == null) m_timeLabel = "0";
    	m_timePaint.getTextBounds(m_timeLabel, 0, m_timeLabel.length(), bounds);
    	// Centers the digits on the clock: with W 128 and text bounds of 22×15 the text starts 53
    	// pixels from X and its baseline is 71 pixels down.
    	int x = X + W / 2 - bounds.width() / 2;
    	int y = Y + W / 2 + bounds.height() / 2;
    	if (!slowMode) canvas.drawText(m_timeLabel, x, y, m_shadowPaint);
    	canvas.drawText(m_timeLabel, x, y, m_timePaint);

    	X = m_pauseRect.left;
    	Y = m_pauseRect.top;
        // The two tests are exact opposites. A paused or ended game dims the whole canvas with a
        // 0xA0 black layer, and a running game shows the pause icon instead.
        if (m_paused || !isPlaying()) {
        	canvas.drawColor(0xA0000000);
        }
        if (!m_paused && isPlaying()) {
        	canvas.drawBitmap(m_pauseIcon, X,Y, m_bitmapPaint);
        }
    }
    
    public void splash(int color, int duration) {
    	// Only the window is stored. A zero or negative duration puts m_splashEnd at or before
    	// Now, so nothing draws and no division happens.
    	m_surface.invalidateHud();
        m_splashColor = color;
        m_splashStart = GameTime.Now;
        m_splashEnd = GameTime.Now + duration;
    }
    
    @Override
    public void onLoot(int type) {
        // Loot types not listed here make no sound.
        switch (type) {
        case Loot.LOOT_MONEY:
        case Loot.LOOT_SPELL_4_CHARGES:
        case Loot.LOOT_CRYSTALS:
            GameSound.playSound(m_context, "spells_collect2");
            break;
        case Loot.LOOT_SPELL_2_POWER:
        case Loot.LOOT_SPELL_3_POWER:
            GameSound.playSound(m_context, "spells_collect");
            break;
        }

    }

	@Override
	public void onShot(int iteration, ObjectBase zombie, int strength, boolean head, boolean crit, String id) {
        if ((iteration == 0) && (m_weaponTemplate.getSound() != null) && GameSound.isEnabled()) {
            GameSound.playSound(m_context, m_weaponTemplate.getSound());
        }
        
        if (m_gameManager.getDrawFps() > 15) {
            if (m_weaponTemplate.getShell() != null) {
                EffectTemplate shell = m_contentManager.getEffect(m_weaponTemplate.getShell());
                if (shell  != null) {
                	PointF p = m_gameManager.getGun().getSprite().getPoint(m_weaponTemplate.getShellX(), m_weaponTemplate.getShellY());
                    m_gameManager.addEffect(shell.createEffect(this, p, null));
                }
            }
        }

        if ((iteration == 0) && (m_weaponTemplate.getSplash() != null)) {
            EffectTemplate splash = m_contentManager.getEffect(m_weaponTemplate.getSplash());
        	PointF p = m_gameManager.getGun().getSprite().getPoint(m_weaponTemplate.getSplashX(), m_weaponTemplate.getSplashY());

        	if (splash != null) {
                m_gameManager.addEffect(splash.createEffect(this, p, m_gameManager.getGun()));
            }
        }
        
        int duration = 0;
    	// Each iteration offsets the y given to getPoint by 0.03 more than the one before, so
    	// iteration 2 uses getSplashY() + 0.06.
    	PointF p = m_gameManager.getGun().getSprite().getPoint(m_weaponTemplate.getSplashX(), m_weaponTemplate.getSplashY() + 0.03f * iteration);
        if (m_weaponTemplate.getBullet() != null) {
            EffectTemplate bullet = m_contentManager.getEffect(m_weaponTemplate.getBullet());
            EffectBase trace = bullet.createEffect(this,p,zombie);
            m_gameManager.addEffect(trace);
            duration = trace.getDuration();
        }
        
        // The trace's duration, floored at zero, goes into the DamageAction; with no bullet
        // template it stays 0.
        if (duration < 0) duration = 0;
        
        if (zombie != null) {
        	Zombie z = (Zombie) zombie;
        	// A hit that brings health to zero or below marks the zombie forceDead, unless id
        	// names a registered spell, in which case onDamage casts the spell instead of dealing
        	// weapon damage.
        	if (z.getHealth() <= strength) {
        		if ((id == null) || (m_gameManager.getSpell(id) == null)) {
    	        	z.setForceDead(true);
        		}
        	}
        	m_gameManager.addAction(new DamageAction(m_gameManager.getGun(), p, z, strength, head, crit, id, duration));
        }
	}

	@Override
    public void onDamage(ObjectBase from, PointF position, ObjectBase zombie, int strength, boolean head, boolean crit, String id) {
    	EffectTemplate splash = null;

    	if (head) {
    		splash = m_hitEffect.get(1);
    	} else if (crit) {
    		splash = m_hitEffect.get(2);
    	} else {
    		splash = m_hitEffect.get(0);
    	}
    	
    	if (zombie.getObjectType() == ObjectBase.BRAIN) {
    		// Brain hits place the splash at the sprite's collision point instead of the given
    		// position.
    		position = zombie.getSprite().getCollisionPoint();

    		Brain brain = (Brain) zombie;
    		brain.damage(m_gameManager, strength);
    		// With 30 of 100 health left, health is 0.3 and the sprite percent is set to 0.7, the
    		// share already lost.
    		float health = (float)brain.getHealth() / (float)brain.getMaxHealth();
            ((AndroidSprite)zombie.getSprite()).setPercent(1 - health);
    		GameSound.playSound(m_context, "zombie_eating");
		    m_surface.invalidateHud();
		    
    	} else {
    		// body
            position.X = zombie.getSprite().getPosition().X - zombie.getSprite().getPoint(0.05f, 0).X + zombie.getSprite().getPoint(0, 0).X; 

    		SpellBase spell = null;
        	if (id != null) {
        		spell = m_gameManager.getSpell(id);
        	}
    		// Plain weapon damage: head or crit hits force a loot drop, and the weapon's push-back
    		// is applied.
    		if (spell == null) {
        		Zombie zmb = (Zombie) zombie;
        		if (head || crit) zmb.setForceLoot(true);
        		zmb.damage(m_gameManager, strength, m_weaponTemplate.getPushBack(), head);
    		} else {
    			// A hit tagged with a registered spell id casts that spell at the zombie's X and
    			// the hit's Y instead of dealing weapon damage, and swaps the splash for the
    			// spell's effect, or none.
    			m_gameManager.castSpell(id, zombie.getPosition().X, position.Y);
    			
    			String effectId = spell.getEffectId();
    			if (effectId != null) {
    				splash = m_contentManager.getEffect(effectId);
    			} else {
    				splash = null;
    			}
    		}
    	}
    	
    	if (splash != null) {
    		m_gameManager.addEffect(splash.createEffect(this, position, zombie));
    	}
    }

	@Override
	public void onDead(ObjectBase victim) {
		Zombie zombie = (Zombie)victim;
		if (zombie.isFrozen()) {
			// explosion!
			PointF p = victim.getPosition();
			int step = 1;
			if (m_gameManager.getDrawFps() <= 20) step = 2;
			for (int i = 0; i < m_freezeEffectExplosion.size(); i += step) {
				m_gameManager.addEffect(m_freezeEffectExplosion.get(i).createEffect(this, p, victim));
			}
            GameSound.playSound(m_context, "spell_ice2");
		} else if (zombie.isMech()) {
			GameSound.playSound(m_context, "spell_fire1");
		} else {
			GameSound.playSound(m_context, "zombie_dead");
		}
	}

	@Override
	public void onGameOver(boolean win) {
		GameSound.setMusic(m_context, 0);
		GameSound.playSound(m_context, win ? "victory_2" : "fail");
		if (win) {
			((MainActivity)m_context).onLevelCompleted(m_gameManager.getStageId(), m_gameManager.getLevelId());
		}
        if (m_pauseScreen == null) {
            m_pauseScreen = new PauseDialog(m_context, m_layout, m_gameManager.getPlayer(), this);
        }
        m_pauseScreen.show(win ? R.drawable.pause_completed : R.drawable.pause_failed, m_gameManager.getLevelId());
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.restart_button:
            // Restart builds a new manager through startLevel, which first dismisses the dialog.
            this.startLevel();
            ((MainActivity) m_context).initMusic();
            break;
            
        case R.id.next_button:
        	// While the game still plays, the dialog is a mid-game pause, so next simply resumes.
        	if (m_gameManager.isPlaying()) {
        		onResume();
        		return;
        	}
        	// Releases all loaded sprite data before MainActivity moves on to the next level.
        	for (AndroidSpriteTemplate template : m_spriteTemplates.values()) {
        		template.release();
        	}
            ((MainActivity) m_context).onNextLevel(m_gameManager.getStageId(), m_gameManager.getLevelId());
            break;

        case R.id.armory_button:
            ((MainActivity) m_context).onBack();
            // onPause only acts if the game is running and not already paused, so opening the
            // armory from the pause dialog leaves the state as it was.
            onPause();
            ((MainActivity) m_context).onShowArmory();
        	break;
        
        case R.id.home_button:
        	// Clearing m_paused means a later onResume, which acts only when paused, does nothing.
        	m_paused = false;
        	((MainActivity) m_context).onBack();
            break;
        
        }
    }
    
    /**
     * Stores what start() needs. When a level was already set, its releaseSprites is also given
     * the incoming level.
     */
    public void initLevel(Player player, LevelBase level, String stageId, String levelId) {
    	if (m_level != null) {
    		((Level)m_level).releaseSprites(this, (Level)level);
        }
    	m_player = player;
    	m_level = level;
    	m_stageId = stageId;
        m_levelId = levelId;
    }

    public void startLevel() {
        if (m_pauseScreen != null) {
            m_pauseScreen.dismiss();
            m_pauseScreen = null;
        }

        // Both lists are filled on the first start only, and clean() does not clear them. The
        // order in m_hitEffect must match the indices onDamage picks.
        if ((m_freezeEffectExplosion == null) || (m_hitEffect == null)) {
	        m_freezeEffectExplosion = new ArrayList<EffectTemplate>();
	        m_freezeEffectExplosion.add(m_contentManager.getEffect("freeze_explode_1"));
	        m_freezeEffectExplosion.add(m_contentManager.getEffect("freeze_explode_2"));
	        m_freezeEffectExplosion.add(m_contentManager.getEffect("freeze_explode_3"));
	        m_freezeEffectExplosion.add(m_contentManager.getEffect("freeze_explode_4"));
	        m_freezeEffectExplosion.add(m_contentManager.getEffect("freeze_explode_5"));
	        m_freezeEffectExplosion.add(m_contentManager.getEffect("freeze_explode_6"));
	        m_freezeEffectExplosion.add(m_contentManager.getEffect("freeze_explode_7"));
	        m_freezeEffectExplosion.add(m_contentManager.getEffect("freeze_explode_8"));

	        m_hitEffect = new ArrayList<EffectTemplate>();
	        m_hitEffect.add(m_contentManager.getEffect("hit_splash"));
	        m_hitEffect.add(m_contentManager.getEffect("hit_splash_head"));
	        m_hitEffect.add(m_contentManager.getEffect("hit_splash_crit"));
	        m_mineDragEffect = m_contentManager.getEffect("mine_drag");
        }

        // m_paused must be false before start(), because the update() at its end returns at once
        // while paused.
        m_paused = false;
        GameTime.resume();
        this.start();
    }

    private void start() {
    	LowMemoryManager.onLowMemory();
    	
        try {
        	// The width is read once and scales the size arguments of the area spells (0.14 and
        	// 0.12 of it), so the layout must already be measured; a zero width gives them zero
        	// size.
        	int layoutWidth = m_layout.getWidth();

	        m_gameManager = new GameManager(m_player, this, m_level, m_stageId, m_levelId);
	        // Talents go in before the level builds its brains, which read the brain talent.
	        for (Map.Entry<String, Integer> pair : m_player.getTalentRecord().entrySet()) {
	        	if (pair.getValue() > 0) {
	        		TalentTemplate talent = m_contentManager.getTalent(pair.getKey());
	        		m_gameManager.addTalent(talent.getId(), talent.createTalent(pair.getValue()));
	        	}
	        }
        	// The level initializes against the new manager after the talents are added and before
        	// the spells and gun.
        	m_level.init(m_gameManager);
        	m_nextClockAlertValue = 10 * 1000;

	        m_timeValue = 0;

        	// Each spell gets 1 charge when playerLevel equals its unlock level and 3 from two
        	// levels above, capped at 3. Below the unlock level the count is zero or negative, so
        	// the button is hidden and the spell is not added.
        	int playerLevel = m_player.getLevel() + 1;
			int freezeCharges = Math.min(playerLevel - Player.FREEZE_LEVEL + 1, 3);
			int fireCharges = Math.min(playerLevel - Player.FIRE_LEVEL + 1, 3);
			int mineCharges = Math.min(playerLevel - Player.MINE_LEVEL + 1, 3);
	        Log.d("ZombieDefense", "Player level is " + playerLevel + ", freeze charges " + freezeCharges);
	        m_spellButtons[0].setVisible(true);
	        m_spellButtons[1].setVisible(freezeCharges > 0);
	        m_spellButtons[2].setVisible(fireCharges > 0);
	        m_spellButtons[3].setVisible(mineCharges > 0);

	        // init spells
	        m_gameManager.addSpell(new DamageSpell("nuke", SpellBase.TARGET_TYPE_ALL, 1, 20000, 1000, 1000, 1f, null, "spell_fire2", 0xA0FFFFFF, 1500));
	        
			if (freezeCharges > 0) m_gameManager.addSpell(new FreezeSpell("freeze", SpellBase.TARGET_TYPE_ALL_NO_BOSSES, m_contentManager, freezeCharges, 5 * 1000 * 2, 2000, "spell_ice3", 0x8036A9C9, 1000));
			if (fireCharges > 0) m_gameManager.addSpell(new FireSpell("fire", m_contentManager, fireCharges, 6 * 1000 * 2, 100, 100, 0.3f, "spell_fire1", 0x80C9A936, 1000));
			if (mineCharges > 0) m_gameManager.addSpell(new MineSpell("mine", "mine", mineCharges, 201, 5 * 1000));
			// mine_proc comes only with the mine; setSpell plays the fire sound when its cooldown
			// starts.
			if (mineCharges > 0) m_gameManager.addSpell(new AreaDamageSpell("mine_proc", m_contentManager, 1000, 1, 1000, 1000, 0.5f, 0.14f * layoutWidth, null, "spell_fire2", 0x00000000, 0));

	        // relics
	        m_gameManager.addSpell(new AreaDamageSpell("bazooka", m_contentManager, 100 * 1000, 1, m_contentManager.getWeapon("bazooka").getMinDamage(), m_contentManager.getWeapon("bazooka").getMaxDamage(), 0.5f, 0.12f * layoutWidth, "explosion", "spell_fire1", 0x00000000, 0));
	        m_gameManager.addSpell(new AreaDamageSpell("grenade", m_contentManager, 100 * 1000, 1, m_contentManager.getWeapon("launcher").getMinDamage(), m_contentManager.getWeapon("launcher").getMaxDamage(), 0.5f, 0.12f * layoutWidth, "explosion", "spell_fire1", 0x00000000, 0));
	        m_gameManager.addSpell(new AreaFreezeSpell("ice_ball", m_contentManager, 100 * 1000, 1, 1000 * 3, 100, 0.12f * layoutWidth, null, "spell_ice3", 0x00000000, 0));
	        m_gameManager.addSpell(new ShelfFreezeSpell("freeze_ray", m_contentManager, 100 * 1000, 1, 1000 * 5, m_contentManager.getWeapon("wand").getMaxDamage(), null, null, 0x00000000, 0));
	        m_gameManager.addSpell(new AreaFreezeSpell("soap_ball", m_contentManager, 100 * 1000, 1, 1000 * 1, 200, 0.12f * layoutWidth, null, "spell_ice3", 0x00000000, 0));
	        m_gameManager.addSpell(new ShelfDamageSpell("green_ray", m_contentManager, 100 * 1000, 1, m_contentManager.getWeapon("sonic").getMinDamage(), m_contentManager.getWeapon("sonic").getMaxDamage(), 0.5f, null, null, 0x00000000, 0, "hit_splash_green"));
	        m_gameManager.addSpell(new ChainDamageSpell("lightning", m_contentManager, 100 * 1000, 1, m_contentManager.getWeapon("electric").getMinDamage(), m_contentManager.getWeapon("electric").getMaxDamage(), 0.5f, null, null, 0x00000000, 0, "hit_splash_new"));

	        // The weapon is swapped only when none is set or the active weapon id differs,
	        // releasing the old sprite data first. Each weapon's sprite id must be registered,
	        // since get() is dereferenced directly.
	        if ((m_weaponTemplate == null) || !m_weaponTemplate.getId().equals(m_player.getActiveWeapon())) {
	        	if (m_weaponTemplate != null) {
	            	m_spriteTemplates.get(m_weaponTemplate.getSpriteId()).release();
	        	}
	        	m_weaponTemplate = m_contentManager.getWeapon(m_player.getActiveWeapon());
	        	m_spriteTemplates.get(m_weaponTemplate.getSpriteId()).load(m_context);
	        }
	        
	        ((Level)m_level).loadSprites(this);

            // Sprite data is loaded only for unlocked spells, matching the charge checks above.
            if (mineCharges > 0) {
            	loadSpriteData("mine_drag");
            	loadSpriteData("mine");
            	loadSpriteData("crate_mine");
            }
            if (freezeCharges > 0) {
            	loadSpriteData("freeze");
            	loadSpriteData("crate_frost");
            }
            if (fireCharges > 0) {
            	loadSpriteData("fire");
            	loadSpriteData("crate_fire");
            }
	
	        // The gun is added once its template is loaded. initTalents runs after every addTalent
	        // call and after the gun exists, and then the manager starts.
	        m_gameManager.addGun(m_weaponTemplate.createWeapon(this));
	        
	        m_gameManager.initTalents(); 

	        m_gameManager.start();
	
	        this.onResume();
	        
	        this.update();
        } catch (OutOfMemoryError err) {
        	for (AndroidSpriteTemplate template : m_spriteTemplates.values()) {
        		template.release();
        	}
			AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
			builder.setTitle("Not enough memory!").setMessage("Unfortunatelly your device has not enough memory for this level. Try restarting the game or device.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((MainActivity)m_context).onBack();
				}
			});
			builder.create().show();
        }
    }
    
    /**
     * One tick advances GameTime, steps the manager, redraws only when the manager reports
     * changes, ticks the button cooldowns, then posts itself again after 1000 / 60 = 16 ms. The
     * early return ends the loop when paused, with no manager, after the game ends, or when a tick
     * is already queued.
     */
    private void update() {
    	if ((m_posted || m_paused) || (m_gameManager == null) || !m_gameManager.isPlaying()) return;
    	
   		GameTime.updateNow();
   		
    	m_gameManager.onUpdate();
    			    	
		if (m_gameManager.hasChanges()) {
	    	m_fpsLabel = "FPS: " + (int)m_gameManager.getDrawFps() + "/" + (int)m_gameManager.getUpdateFps();
            m_surface.invalidate();
		}

        for (SpellButton spell : m_spellButtons) {
        	spell.update();
        }

        m_layout.postDelayed(this, 1000 / 60);
        m_posted = true;
    }

    @Override
    public void run() {
        // m_posted is cleared first, so this update can queue the next tick.
        m_posted = false;
        this.update();
    }

    @Override
    public void onSpellCast(String id) {
        // The id must be a registered spell, because its sound, color and duration are read
        // without a null check.
        SpellBase spell = m_gameManager.getSpell(id);
        String sound = spell.getSoundId();
	    int color = spell.getSplashColor();
	    int duration = spell.getSplashDuration();
        if (sound != null) GameSound.playSound(m_context, sound);
        if (duration > 0) {
	        this.splash(color, duration);
        }
    }
    
    public boolean onTouch(MotionEvent ev) {
        // A release inside the pause square pauses the game and consumes the event before any
        // pointer handling.
        if ((ev.getAction() == MotionEvent.ACTION_UP) && !m_paused && isPlaying() && m_pauseRect.contains((int)ev.getX(), (int)ev.getY())) {
            // pause
            this.onPause();
            return true;
        }
        
        if (m_gameManager == null) {
        	return false;
        }
        if (!m_gameManager.isPlaying()) {
        	return false;
        }
        
        if (!m_paused) {
        	MotionData.Pointer[] pointers;
        	// Both paths produce the same Pointer records with position, press and release flags
        	// and a pointer index.
        	if (MainActivity.IsLegacyOS) {
        		pointers = MotionData.Legacy.getPointers(ev);
        	} else {
        		pointers = MotionData.MultiTouch.getPointers(ev);
        	}
        	
        	for (int i = 0; i < pointers.length; ++i) {
        		float x = pointers[i].X;
        		float y = pointers[i].Y;
        		boolean up = pointers[i].Unpressed;
        		boolean down = pointers[i].Pressed;

                // direct spell pressed?
            	if (up && m_spellButtons[0].hitTest(x, y)) {
            		// Each pointer triggers at most one action: the else-if chain tests the
            		// buttons in order and otherwise falls through to the manager. An empty nuke
            		// button buys a charge for 1 crystal; if the purchase fails nothing happens.
            		// The hints show the cost at top right and +1 at top left.
            		if (m_spellButtons[0].getCharges() == 0) {
            			// 1 crystal for nuke
            			if (m_gameManager.consumeCrystals(1)) {
            				m_gameManager.addSpellPower(m_spellButtons[0].getTag(), 1);
            				// Alert
            				showHint("hint_minus_crystal", 0x00FFFFFF, m_spellButtons[0].getTopRight());
            				showHint("hint_plus1", 0x00FFFFFF, m_spellButtons[0].getTopLeft());
            			}
            		} else {
            			m_gameManager.castSpell(m_spellButtons[0].getTag(), x, y);
            		}
            	} else if (up && m_spellButtons[1].hitTest(x, y)) {
            		// Same purchase flow for freeze, priced at 1000 cash; buttons 0 to 2 act on
            		// release.
            		if (m_spellButtons[1].getCharges() == 0) {
            			// 1000 cash
            			if (m_gameManager.consumeCash(1000)) {
            				m_gameManager.addSpellPower(m_spellButtons[1].getTag(), 1);
            				// Alert
            				showHint("hint_minus$1000", 0x00FF3300, m_spellButtons[1].getTopRight());
            				showHint("hint_plus1", 0x0033AACC, m_spellButtons[1].getTopLeft());
            			}
            		} else {
            			m_gameManager.castSpell(m_spellButtons[1].getTag(), x, y);
            		}
            	} else if (up && m_spellButtons[2].hitTest(x, y)) {
            		if (m_spellButtons[2].getCharges() == 0) {
            			// 1000 cash
            			if (m_gameManager.consumeCash(1000)) {
            				m_gameManager.addSpellPower(m_spellButtons[2].getTag(), 1);
            				// Alert
            				showHint("hint_minus$1000", 0x00FF3300, m_spellButtons[2].getTopRight());
            				showHint("hint_plus1", 0x00EEBB11, m_spellButtons[2].getTopLeft());
            			}
            		} else {
            			m_gameManager.castSpell(m_spellButtons[2].getTag(), x, y);
            		}
                } else if (down && m_spellButtons[3].hitTest(x, y)) {
                	// The mine button acts on press, so a charged button can start a drag right
                	// away; an empty one buys a charge for 1000 cash.
                	if (m_spellButtons[3].getCharges() == 0) {
            			// 1000 cash
            			if (m_gameManager.consumeCash(1000)) {
            				m_gameManager.addSpellPower(m_spellButtons[3].getTag(), 1);
            				// Alert
            				showHint("hint_minus$1000", 0x00FF3300, m_spellButtons[3].getTopRight());
            				showHint("hint_plus1", 0x00EEEEEE, m_spellButtons[3].getTopLeft());
            			}
                	} else {
                		// drag mine
                		m_gameManager.startMineDrag(x, y, m_mineDragEffect.createEffect(this, new PointF(x, y), null), pointers[i].Index);
                    }
                	
                } else {
                	// Touches outside the spell buttons go to the manager along with the pointer
                	// index, so multiple pointers are tracked separately.
                	m_gameManager.onTouch(x, y, down, up, pointers[i].Index);
                }
                
            }
            // The event is consumed whenever the game is running and unpaused, even if nothing was
            // hit.
            return true;
        }
        
    	return false;
	}

    @Override
    public void logMessage(String message) {
        Log.d("ZombieDefense", message);
    }

    public void setBackground(int outerWidth, int outerHeight, int id) {
        // An id of 0 clears the surface's drawable; both overloads pass a null bitmap.
        m_surface.setBackground(null,
	        id == 0 ? null : ((MainActivity) m_context).getCustomResources().getDrawable(
	            id, outerWidth, outerHeight, false));
    }

    public void setBackground(int outerWidth, int outerHeight, String id) {
        // A null id clears the surface's drawable, as 0 does in the int overload.
        m_surface.setBackground(null,
	        id == null ? null : ((MainActivity) m_context).getCustomResources().getAssetDrawable(
	            id, outerWidth, outerHeight, false));
    }

	@Override
    public void setBackground(String bg, String shelf, int outerWidth, int width, int height, PointF[] shelves) {
    	String KEY = bg + shelf;
    	
    	// Rebuilds only when the key changed or the cached bitmap was recycled. m_backgroundBitmap
    	// is set whenever m_backgroundKey is, so the isRecycled call has a bitmap.
    	if ((m_backgroundKey == null) || !m_backgroundKey.equals(KEY) || m_backgroundBitmap.isRecycled()) {
    		Bitmap shelfBitmap = null;
    		Bitmap result = null;
	    	try {
	    		// RGB_565 has no alpha, so the canvas is filled black and the shelf PNG is drawn
	    		// over the background.
	    		result = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
	    		
	            Canvas canvas = new Canvas(result);
	            canvas.drawColor(0xFF000000);
	            
				Bitmap bitmap = Utils.loadAssetBitmap(m_context, bg + ".jpg", -1, -1, Bitmap.Config.RGB_565);
				
				if (bitmap == null) {
					Log.e("ZombieDefense", "Asked to set invalid background " + bg);
					result.recycle();
					return;
				}
				
				float bitmapRatio = (float)width / height;
				float backgroundRatio = (float)bitmap.getWidth() / bitmap.getHeight();
                Paint paint = new Paint();
                paint.setFilterBitmap(true);
                paint.setDither(true);
				// Scales to cover and crops the overflow evenly. For 800×480 (ratio 1.67) and a
				// 1024×768 image (1.33), newHeight is 600 and shift is 60, so the image is drawn
				// from y −60 to 540 and 60 rows are cut at the top and bottom.
				if (bitmapRatio > backgroundRatio) {
					int newHeight = (int) (width / backgroundRatio);
					int shift = (newHeight - height) / 2;
				    canvas.drawBitmap(bitmap, null, new Rect(0, -shift, width, height + shift), paint);
					Log.d("ZombieDefense", "Setting bitmap " + bg + " as bg with new height " + newHeight + ", shift " + shift);
				} else {
					int newWidth = (int) (height * backgroundRatio);
					int shift = (newWidth - width) / 2;
				    canvas.drawBitmap(bitmap, null, new Rect(-shift, 0, width + shift, height), paint);
					Log.d("ZombieDefense", "Setting bitmap " + bg + " as bg with new width " + newWidth + ", shift " + shift);
				}
				bitmap.recycle();

				shelfBitmap = Utils.loadAssetBitmap(m_context, shelf + ".png", -1, -1, Bitmap.Config.ARGB_8888);
				if (shelfBitmap == null) {
					Log.e("ZombieDefense", "Asked to set invalid shelf " + shelf);
					result.recycle();
					return;
				}
            
				for (int i = 0; i < shelves.length; ++i) {
					// Each shelf runs from its X fraction to the right edge, and its height keeps
					// the PNG's aspect ratio. With X 0.25 and width 800, w is 600; a 400×50 shelf
					// image gives h 75. m_shelfLength keeps the last shelf's value.
					int w = (int)(width * (1 - shelves[i].X));
		    		m_shelfLength = (int)(outerWidth * (1 - shelves[i].X)); 
					int h = (int) (shelfBitmap.getHeight() / (float)shelfBitmap.getWidth() * w);
					canvas.drawBitmap(shelfBitmap, null, new RectF(width * shelves[i].X, height * shelves[i].Y, width * shelves[i].X + w, height * shelves[i].Y + h), paint);
				}

				shelfBitmap.recycle();
				shelfBitmap = null;

				// Key and bitmap are stored together only after a full build; the early returns
				// above leave the previous pair in place.
				m_backgroundBitmap = result;
				m_backgroundKey = KEY;
	        
	        } catch (java.lang.OutOfMemoryError err) {
	        	err.printStackTrace();
	        	((Activity)m_context).onLowMemory();
	        	Log.e("ZombieDefense", "Reloading background");
				if ((shelfBitmap != null) && !shelfBitmap.isRecycled()) {
					shelfBitmap.recycle();
				}
				if ((result != null) && !result.isRecycled()) {
					result.recycle();
				}
	        	// After asking the activity to free memory, it retries once; a second OOM leaves
	        	// the background unset.
	        	if (!m_backgroundRetry) {
	        		m_backgroundRetry = true;
	        		setBackground(bg, shelf, outerWidth, width, height, shelves);
	        		m_backgroundRetry = false;
	        	}
	        	return;
	        }
	    	
    		// The surface is updated only after a fresh build; on a cache hit it keeps what it
    		// already has.
    		m_surface.setBackground(m_backgroundBitmap, null);
    	}
    }

    public void onHide() {
        m_surface.onHide();
    }

    public void onShow() {
        BuildSettings.ShowAd(true, true, true);
    	m_surface.onShow();
    }

	@Override
	public void showHint(String id, int color, PointF position) {
		EffectTemplate hint = m_contentManager.getEffect(id);
		if (hint != null) {
			EffectBase effect = hint.createEffect(this, position, null);
			effect.getSprite().colorTint(color);
			m_gameManager.addEffect(effect);
		}
	}
}
