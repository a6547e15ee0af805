/*
 * Runs the game's single activity, which swaps full-screen view groups from one layout instead of
 * starting other activities. onCreate measures the display, starts sound setup on a background
 * thread, builds the game, comics and select screens and loads the saved player from shared
 * preferences. init later parses the XML content and calls onLoaded, which moves from the loading
 * background to the start screen. Afterwards, button clicks, screen callbacks and the back key
 * drive switchScreen and the armory, talents and comics overlays, and each of these re-picks the
 * music through initMusic. Player progress is written back by savePreferences, either as a partial
 * save or as a full save.
 */
package net.garvavex.zombieDefense;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.flurry.android.FlurryAgent;
import com.zaldaren.cowboyjed.BuildSettings;
import com.zaldaren.cowboyjed.R;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.garvavex.zombieDefense.businessLogic.LevelHistory;
import net.garvavex.zombieDefense.businessLogic.Player;
import net.garvavex.zombieDefense.content.ContentManager;
import net.garvavex.zombieDefense.content.StageTemplate;
import net.garvavex.zombieDefense.content.TalentTemplate;
import net.garvavex.zombieDefense.content.WeaponTemplate;
import net.garvavex.zombieDefense.ui.TextureManager;

/**
 * Main activity class
 * 
 */
public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * Becomes true only in onLoaded; until then initMusic always chooses the menu track.
	 */
	private boolean m_loaded;
	/**
	 * View id of the top-level screen now shown. It stays 0 for a fresh instance until onCreate
	 * sets it to the game screen. The armory and talents overlays do not change it, but the comics
	 * screen does.
	 */
	private int m_currentScreen;
	private DisplayMetrics m_displayMetrics;
	private Context m_context;
	
	/**
	 * The game screen also owns the ContentManager that the rest of the activity reads templates
	 * from.
	 */
	private GameScreen m_gameScreen;
	private ComicsScreen m_comicsScreen;
	private StageSelectScreen m_stageSelectScreen;
	private LevelSelectScreen m_levelSelectScreen;
	private ArmoryScreen m_armoryScreen;
	private TalentsScreen m_talentsScreen;
	
	/**
	 * Built in onCreate from this activity, before any screen is created.
	 */
	private CustomResources m_customResources;
	
	public CustomResources getCustomResources() {
		return m_customResources;
	}
	
	private Player m_player;
	private ContentManager m_contentManager;
	
	/**
	 * Static, so the value from the last onCreate is shared by every instance. It stays true if
	 * onCreate never reaches the version check.
	 */
	public static boolean IsLegacyOS = true;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The display metrics are measured first because the cache, every screen and all the
        // button sizes below are derived from them.
        m_displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(m_displayMetrics);              
        Utils.initCache(this, m_displayMetrics);
        m_customResources = new CustomResources(this); 
        
        Log.d("ZombieDefense", "OnCreate called, saved state " + savedInstanceState);
        
        // A nonzero screen id means this instance was already set up, so it only returns to the
        // start screen instead of building everything again.
        if (m_currentScreen != 0) {
            switchScreen(R.id.start_screen, true);        	
        }
        else {
		    // The default of 3 stays if the SDK string does not parse, which makes the device
		    // count as legacy.
		    int version = 3;
		    try {
		    	version = Integer.parseInt(Build.VERSION.SDK);
		    }
		    catch(Exception ex) { }
		    IsLegacyOS = version <= 5;
		    
        	m_loaded = false;
        	
	    	final MainActivity activity = this;
	        // Sound setup runs off the UI thread so it does not hold up layout. On legacy devices,
	        // or when init fails, the game runs silent, but initMusic is still called.
	        Thread soundThread = new Thread() {
	        	public void run() {
	        		if (IsLegacyOS || !GameSound.init(activity)) {
	        			Log.e("ZombieDefense", "Failed to init sound. Running in silent mode");
	        		} else {
	        			setVolumeControlStream(AudioManager.STREAM_MUSIC);      	
	        		}    	

	        		initMusic();
	        	}
	        };
	        soundThread.start();
	        
            setContentView(R.layout.main);
            
            m_context = this;
            BuildSettings.Init(this);
    		
            // The game screen scales against a 1600-pixel-wide design, so an 800-pixel-wide
            // display gives 0.5.
            float density = m_displayMetrics.widthPixels / 1600f;
                    	    
    		Window window = getWindow();
    		window.setFormat(PixelFormat.RGB_565);
    		// The window keeps the screen on and dithers, matching the 16-bit RGB_565 format set
    		// above.
    		window.addFlags(WindowManager.LayoutParams.FLAG_DITHER | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);      
    		
    		// The game screen is created before the others because its ContentManager is read next
    		// and it shows the loading background.
    		m_gameScreen = new GameScreen(this, (ViewGroup)findViewById(R.id.game_screen), density);    
            m_contentManager = m_gameScreen.getContentManager();
            
            m_gameScreen.setBackground(m_displayMetrics.widthPixels, m_displayMetrics.heightPixels,
            		R.drawable.loading);
            
            m_comicsScreen = new ComicsScreen(this, (ViewGroup)findViewById(R.id.comics_screen), m_displayMetrics.density);
            m_player = new Player();
            // The Player must exist before loading, and loadPreferences fills it from the saved
            // values.
            loadPreferences();
                               
            // The menu buttons scale against a 600-pixel-wide design: at 480 pixels the factor is
            // 0.8, so the start button becomes 176 by 105.6.
            density = m_displayMetrics.widthPixels / 600f;
            View start = findViewById(R.id.start_button);
            View armory = findViewById(R.id.armory_button);
            View extra = findViewById(R.id.extra_button);
            View fb = findViewById(R.id.fb_button);
            View twit = findViewById(R.id.twit_button);
            View mail = findViewById(R.id.mail_button);
            Utils.setDimensions(start, 220*density, 132*density);
            Utils.setDimensions(armory, 220*density, 88*density);
            Utils.setDimensions(extra, 220*density, 129*density);
            Utils.setDimensions(fb, 48*density, 48*density);
            Utils.setDimensions(twit, 48*density, 48*density);
            Utils.setDimensions(mail, 48*density, 48*density);
            
            start.setOnClickListener(this);
            armory.setOnClickListener(this);        
            extra.setOnClickListener(this);
            fb.setOnClickListener(this); 
            twit.setOnClickListener(this); 
            mail.setOnClickListener(this); 
            
            // The game screen counts as current while it shows the loading image, so the first
            // switchScreen slides it out.
            m_currentScreen = R.id.game_screen;            
            
            m_stageSelectScreen = new StageSelectScreen(this, (ViewGroup)findViewById(R.id.stage_screen)); 
            m_levelSelectScreen = new LevelSelectScreen(this, (ViewGroup)findViewById(R.id.level_screen));                         
            
            Log.d("ZombieDefense", "Running on device with " + Runtime.getRuntime().maxMemory()
            		+ " max memory. Memory free " + Runtime.getRuntime().freeMemory() 
            		+ ", native heap " + Debug.getNativeHeapSize() + ", native heap used " + Debug.getNativeHeapAllocatedSize());
        }                 
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    /**
     * Parses talents and effects, then the main data, then loads the texture atlas. Only then does
     * it call onLoaded. Any exception on the way sends control to onProblem, which closes the
     * activity.
     */
    public void init() {
		long startTime = System.currentTimeMillis();
		String dataXml = null;
      
        String fileName="data.xml";
        try {
        	m_contentManager.parseXml(Utils.loadXmlAsset(m_context, "talents.xml"));
        	m_contentManager.parseXml(Utils.loadXmlAsset(m_context, "effects.xml"));

        	if (dataXml != null && dataXml.length() != 16927 && m_contentManager.parseXml(dataXml))
        		Log.d("ZombieDefense", "Loaded data from URL");
			else {
				dataXml = null;
				m_contentManager.parseXml(Utils.loadXmlAsset(m_context, fileName));
				Log.d("ZombieDefense", "Loaded internal data");
			}
        	
    		// Logs the time spent on the XML step alone, in milliseconds.
    		Log.d("ZombieDefense", "XML loading took " + (System.currentTimeMillis() - startTime));
    		
    		TextureManager.loadAtlasTexture();    		
    		onLoaded();
        } catch(Exception e) {
        	e.printStackTrace();
    		onProblem();
        }
    }
    
    /**
     * Fills m_player from shared preferences, using cash 5000, crystals 90 and kills 0 when a key
     * is absent. List values use '|' between entries and ':' between fields, which is the same
     * format savePreferences writes. An error outside the inner try blocks stops the rest of the
     * loading, but the hand-gun fallback at the end still runs.
     */
    private void loadPreferences() {
    	try {
    		SharedPreferences userPreferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
    		m_player.setKills(userPreferences.getInt("kills", 0));    		
    		m_player.setCash(userPreferences.getInt("cash", 5000));    		
    		m_player.setCrystals(userPreferences.getInt("crystals", 90));
    		GameSound.setEnabled(userPreferences.getBoolean("use_sound", true));
    		GameSound.setMusicEnabled(userPreferences.getBoolean("use_music", true));
    		    		
    		Log.d("ZombieDefense", "Weapons string: " + userPreferences.getString("weapons", ""));
    		// An absent key splits into one empty string, and the length check drops it.
    		String[] weapons = userPreferences.getString("weapons", "").split("\\|");
    		for (String w: weapons) {
    			if (w != null && w.length() > 0) {
    	    		m_player.addWeapon(w);
    			}
    		}
    		m_player.setActiveWeapon(userPreferences.getString("weapon", "hand_gun"));
    	        		
    		Map<String, ?> map = userPreferences.getAll();
    		for (Map.Entry<String, ?> entry : map.entrySet()) {
    		    String key = entry.getKey();
    		    // Keys look like "stage_<id>", and the 6-character prefix is cut off to get the
    		    // stage id.
    		    if (key.startsWith("stage_")) {
	    		    String stageId = key.substring(6);
	    		    try {
		    		    Log.d("ZombieDefense", "Stage " + stageId + " string: " + entry.getValue());
			    		String[] levelInfos = entry.getValue().toString().split("\\|");
			    		
			    		for (int levelIdx = 0; levelIdx < levelInfos.length; ++levelIdx) {
			    			String levelInfo = levelInfos[levelIdx];
			    			String[] data = levelInfo.split(":");
			    			// Each entry reads levelId:completed:kills:cash, but addLevelHistory
			    			// takes kills and cash before completed. So "3:2:40:150" gives level 3
			    			// with 40 kills, 150 cash and a result of 2.
			    			m_player.addLevelHistory(stageId, data[0], Integer.parseInt(data[2]), Integer.parseInt(data[3]), Integer.parseInt(data[1]));
			    		}		    		
	    		    }
	    		    catch(Exception ex) {
	    		    	// A bad entry skips only the rest of its own stage. Levels already added
	    		    	// from that stage are kept.
	    		    	Log.w("ZombieDefense", "Invalid stage data " + ex + ": " + entry.getValue());
	    		    }
    		    }
    		}
    		
    		String[] talents = userPreferences.getString("talents", "").split("\\|");
    		
    		for (String talentInfo : talents) {
    			try {
    				String[] talent = talentInfo.split(":");
    				// An absent talents key yields one empty entry. Reading talent[1] then throws,
    				// which is caught and logged below.
    				m_player.addTalent(talent[0], Integer.parseInt(talent[1]));
    			}
    			catch(Exception ex) {
    				Log.w("ZombieDefense", "Invalid talent data " + ex + ": " + talentInfo);
    			}
    		}
    	}
    	catch(Exception ex) {
    		ex.printStackTrace();
    		// ignore errors. Either parsing or missing preferences should not prevent loading
    	}
    	
    	// A player always owns at least the hand gun, even when loading failed.
    	if (m_player.getWeapons().size() == 0)
    		m_player.addWeapon("hand_gun");
    	
		Log.d("ZombieDefense", "Loaded player level " + m_player.getLevel() + 
				", stars " + m_player.getStars() + 
				", cash " + m_player.getCash() + 
				", kills " + m_player.getKills());
    }
    
    /**
     * With full false it stores only the scalar values and the active weapon, which is cheap
     * enough for onPause. With full true it also rebuilds the weapon list, every stage history and
     * the talent list. Each list is joined with '|', and the last separator is cut off.
     */
    public void savePreferences(boolean full) {
    	try {
    		SharedPreferences userPreferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
	    	SharedPreferences.Editor editor = userPreferences.edit();
	    	editor.putInt("kills", m_player.getKills());
	    	editor.putInt("cash", m_player.getCash());
	    	editor.putInt("crystals", m_player.getCrystals());
	    	editor.putBoolean("use_sound", GameSound.isEnabled());
	    	editor.putBoolean("use_music", GameSound.isMusicEnabled());
	    	editor.putString("weapon", m_player.getActiveWeapon());
	    	
	    	if (full) {
	    		StringBuilder weapons = new StringBuilder();
	    		for (int i=0; i<m_player.getWeapons().size(); ++i) {
	    			weapons.append(m_player.getWeapons().get(i));
	    			weapons.append('|');
	    		}
		    	// This relies on the weapon list being non-empty, which loadPreferences ensures.
		    	editor.putString("weapons", weapons.substring(0, weapons.length()-1));
	    		
		    	for (Entry<String, Map<String, LevelHistory>> entry : m_player.getHistoryRecord().entrySet()) {
		    		StringBuilder history = new StringBuilder();
		    		for (Entry<String, LevelHistory> levelEntry : entry.getValue().entrySet()) {
			    		LevelHistory levelHistory = levelEntry.getValue();
			    		history.append(levelHistory.getLevelId());
			    		history.append(':');
			    		history.append(levelHistory.getCompletedResult());
			    		history.append(':');
			    		history.append(levelHistory.getKills());
			    		history.append(':');
			    		history.append(levelHistory.getCash());
			    		history.append('|');
		    		}
		    		// One key is written per stage, using the same "stage_" prefix and the
		    		// levelId:completed:kills:cash order that loadPreferences reads back.
		    		editor.putString("stage_" + entry.getKey(), history.substring(0, history.length()-1));
		    	}  
		    	
		    	StringBuilder talents = new StringBuilder();
		    	for (Entry<String, Integer> entry : m_player.getTalentRecord().entrySet()) {
		    		talents.append(entry.getKey());
		    		talents.append(':');
		    		talents.append(entry.getValue());
		    		talents.append('|');
		    	}  
		    	// Without this guard an empty talent map would make substring(0, -1) throw and
		    	// lose the whole save.
		    	if (talents.length() > 0)
		    		editor.putString("talents", talents.substring(0, talents.length()-1));
	    	}
	    	
	        // commit writes to storage synchronously before it returns.
	        editor.commit();   
    	}
    	catch(Exception ex) {
    		ex.printStackTrace();
    		// ignore errors. Failing to save should not lead to crash
    	}
    }
    
    /** Process loading complete */
    private void onLoaded() {
    	// Marks loading as done, fills the stage list and slides to the start screen. After 500 ms
    	// it clears the loading background.
    	m_loaded = true;
    	m_stageSelectScreen.init(m_player, m_contentManager.getStages());
    	
    	switchScreen(R.id.start_screen, true);
    	
    	// Clear the loading background after a short delay
    	findViewById(m_currentScreen).postDelayed(new Runnable() {
			@Override
			public void run() {
				m_gameScreen.setBackground(m_displayMetrics.widthPixels, m_displayMetrics.heightPixels, 0);
	            Log.d("ZombieDefense", "Running on device with " + Runtime.getRuntime().maxMemory()
	            		+ " max memory. Memory free " + Runtime.getRuntime().freeMemory() 
	            		+ ", native heap " + Debug.getNativeHeapSize() + ", native heap used " + Debug.getNativeHeapAllocatedSize());
			}}, 500);
    	
    }
    
    /** Process loading problem */
    private void onProblem() {
    	finish();
    }
    
    @Override
	public void onLowMemory() {
		super.onLowMemory();
		
        // Drops the cached overlay screens whose containers are empty. showArmoryScreen and
        // showTalentsScreen then build them again on the next show.
        LowMemoryManager.onLowMemory();
        
		if (m_armoryScreen != null && ((ViewGroup)findViewById(R.id.armory_screen)).getChildCount() == 0) {
			m_armoryScreen = null;
		}
		
		if (m_talentsScreen != null && ((ViewGroup)findViewById(R.id.talents_screen)).getChildCount() == 0) {
			m_talentsScreen = null;
		}
	}
    
    public void initMusic()
    {
    	// Menu music plays unless loading is done, the game screen is current and both overlays
    	// are gone.
    	if (!m_loaded || m_currentScreen != R.id.game_screen || 
    			findViewById(R.id.armory_screen).getVisibility() != View.GONE ||
    			findViewById(R.id.talents_screen).getVisibility() != View.GONE) {
    		GameSound.setMusic(this, R.raw.music_menu);
    	}
    	else {
    		int mood = 0;
    		String levelString = m_gameScreen.getLevelId();
    		
    		int level = 0;
    		if (levelString != null) {
    			try {
    				level = Integer.parseInt(levelString);
    			}
    			catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    		// A numeric level id picks one of four tracks in turn: "6" gives 6 % 4 = 2, which is
    		// music_z3. A missing or non-numeric id counts as 0. A negative id gives a negative
    		// remainder, no case matches, and the track is left as it was.
    		mood = level%4;
    		
    		switch(mood) {
    		case 0: GameSound.setMusic(this, R.raw.music_z1); break;    		
    		case 1: GameSound.setMusic(this, R.raw.music_z2); break;    		
    		case 2: GameSound.setMusic(this, R.raw.music_z3); break;
    		case 3: GameSound.setMusic(this, R.raw.music_z4); break;
    		}
    	}
	}
    
	@Override
	public void  onClick(View view) {				
		// Every button click plays the click sound before it is dispatched.
		GameSound.playSound(this, "click1");
		
		switch(view.getId()) {
		case R.id.start_button:
		{
			switchScreen(R.id.stage_screen, true);
		}
		break;
		case R.id.armory_button:
		{
			onShowArmory();
		}
		break;
		case R.id.extra_button:
		{			
			onShowTalents();			
		}
		break;	
		case R.id.fb_button:
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/pages/example-studio")), "View FaceBook page"));
		break;
		case R.id.twit_button:
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/example_studio")), "View twitter"));
		break;
		case R.id.mail_button:
		{
			Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
					"mailto","support@studio.example", null));
			email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			StringBuilder messageText = new StringBuilder();
			messageText.append("<p>Hello, Example Studio!</p>");

			email.putExtra(Intent.EXTRA_TEXT,
					Html.fromHtml(messageText.toString()));
			startActivity(Intent.createChooser(email, "Send email"));
		}
		break;
		}
	}
		
	/**
	 * Slides the target screen in and the current one out, forward to the left or backward to the
	 * right. It does nothing when the target is already current. A game screen that is left gets
	 * onHide. The field is updated before initMusic so the track follows the new screen. Then the
	 * target's ads are set and its view is refreshed.
	 */
	private void switchScreen(int screen, boolean forward) {
		if (m_currentScreen == screen)
			return;
		
		View current = findViewById(m_currentScreen);
		View next = findViewById(screen);
		Animation slideInAnimation;
		
		slideInAnimation = AnimationUtils.loadAnimation(this, 
				forward ? R.anim.slide_in_right : R.anim.slide_in_left);
		next.startAnimation(slideInAnimation);
		next.setVisibility(View.VISIBLE);
		
		if (current != null) {
			Animation slideOutAnimation = AnimationUtils.loadAnimation(this, 
					forward ? R.anim.slide_out_left : R.anim.slide_out_right);

			current.startAnimation(slideOutAnimation);
			current.setVisibility(View.GONE); 
			
			if (m_currentScreen == R.id.game_screen) {
				m_gameScreen.onHide();
			}
		}
		
		m_currentScreen = screen;
		initMusic();
		
		switch(m_currentScreen) {
		case R.id.start_screen:{
			BuildSettings.ShowAd(true, true, false);
		}break;
		case R.id.stage_screen:
			BuildSettings.ShowAd(true, false, false);
			m_stageSelectScreen.invalidate();
			break;
		case R.id.level_screen:
			BuildSettings.ShowAd(true, false, false);
			m_levelSelectScreen.invalidate();
			break;
		case R.id.game_screen:
			BuildSettings.ShowAd(true, true, true);
			m_gameScreen.onShow(); break;
		}
	}
	
	/**
	 * Slides the armory in from the bottom over the current screen, or back out, without changing
	 * m_currentScreen. The ArmoryScreen is rebuilt when it is missing or when its container was
	 * emptied.
	 */
	private void showArmoryScreen(boolean show) {
		View current = findViewById(m_currentScreen);
		View armory = findViewById(R.id.armory_screen);
		 
		if (show) {
			BuildSettings.ShowAd(false, true, true);
			if (m_armoryScreen == null || ((ViewGroup)findViewById(R.id.armory_screen)).getChildCount() == 0) {
				m_armoryScreen = new ArmoryScreen(this, (ViewGroup)findViewById(R.id.armory_screen)); 
				m_armoryScreen.init(m_player, m_contentManager.getWeapons());
			}
		}
		
		Animation slideInAnimation = AnimationUtils.loadAnimation(this, 
				show ? R.anim.slide_in_bottom : R.anim.slide_out_bottom);
		armory.startAnimation(slideInAnimation);
		armory.setVisibility(show ? View.VISIBLE : View.GONE);
		
		Animation slideOutAnimation = AnimationUtils.loadAnimation(this,
				show ? R.anim.slide_out_top : R.anim.slide_in_top); 

		current.startAnimation(slideOutAnimation);
		current.setVisibility(show ? View.GONE : View.VISIBLE);
		
		if (show) {
			// The flag tells the armory whether it was opened from inside a game.
			m_armoryScreen.invalidate(m_currentScreen == R.id.game_screen);
		}
				
		initMusic();
	}
	
	/**
	 * Works the same way as showArmoryScreen, but for the talents overlay and TalentsScreen.
	 */
	private void showTalentsScreen(boolean show) {
		View current = findViewById(m_currentScreen);
		View talents = findViewById(R.id.talents_screen);
			
		if (show) {
			BuildSettings.ShowAd(false, true, true);
			if (m_talentsScreen == null || ((ViewGroup)findViewById(R.id.talents_screen)).getChildCount() == 0) {
				m_talentsScreen = new TalentsScreen(this, (ViewGroup)findViewById(R.id.talents_screen)); 
				m_talentsScreen.init(m_player, m_contentManager.getTalents());
			}
		}
		
		Animation slideInAnimation = AnimationUtils.loadAnimation(this, 
				show ? R.anim.slide_in_bottom : R.anim.slide_out_bottom);
		talents.startAnimation(slideInAnimation);
		talents.setVisibility(show ? View.VISIBLE : View.GONE);
		
		Animation slideOutAnimation = AnimationUtils.loadAnimation(this,
				show ? R.anim.slide_out_top : R.anim.slide_in_top); 

		current.startAnimation(slideOutAnimation);
		current.setVisibility(show ? View.GONE : View.VISIBLE);
		
		if (show) {
			m_talentsScreen.invalidate();
		}
				
		initMusic();
	}
	
	/** Show armory screen while keeping talents screen open */
	public void onShowArmoryFromTalents() {
		// Unlike showArmoryScreen, this hides the talents view rather than the current screen, so
		// m_currentScreen still names the screen beneath both overlays.
		View talents = findViewById(R.id.talents_screen);
		View armory = findViewById(R.id.armory_screen);
				
		Drawable drawable = m_customResources.getDrawable(R.drawable.armory_back, m_displayMetrics.widthPixels, m_displayMetrics.heightPixels, true);
		 
		if (m_armoryScreen == null || ((ViewGroup)findViewById(R.id.armory_screen)).getChildCount() == 0) {
			m_armoryScreen = new ArmoryScreen(this, (ViewGroup)findViewById(R.id.armory_screen)); 
			m_armoryScreen.init(m_player, m_contentManager.getWeapons());
		}
		
		BuildSettings.ShowAd(false, true, true);
				
		boolean show = true;
		Animation slideInAnimation = AnimationUtils.loadAnimation(this, 
				show ? R.anim.slide_in_bottom : R.anim.slide_out_bottom);
		armory.startAnimation(slideInAnimation);
		armory.setVisibility(show ? View.VISIBLE : View.GONE);
		
		Animation slideOutAnimation = AnimationUtils.loadAnimation(this,
				show ? R.anim.slide_out_top : R.anim.slide_in_top); 

		talents.startAnimation(slideOutAnimation);
		talents.setVisibility(show ? View.GONE : View.VISIBLE);
		
		if (show) {
			m_armoryScreen.invalidate(m_currentScreen == R.id.game_screen);
		}
				
		Log.d("ZombieDefense", "Releasing back drawable " + drawable);
	}
	
	/**
	 * Fades the comics in over the current screen and makes it current. The outgoing view is read
	 * before m_currentScreen changes.
	 */
	private void showComicsScreen(boolean show, String stageId) {
		View current = findViewById(m_currentScreen);
		View comics = findViewById(R.id.comics_screen);
		
		if (show) {						
			BuildSettings.ShowAd(true, true, true);
			m_comicsScreen.start(stageId);
		}
		
		m_currentScreen = R.id.comics_screen;
		
		Animation animation = AnimationUtils.loadAnimation(this, 
				show ? R.anim.fade_in : R.anim.fade_out);
		comics.startAnimation(animation);
		comics.setVisibility(show ? View.VISIBLE : View.GONE);
		
		Animation animationOut = AnimationUtils.loadAnimation(this,
				show ? R.anim.fade_out : R.anim.fade_in);
		current.startAnimation(animationOut);
		current.setVisibility(show ? View.GONE : View.VISIBLE);		
		
		initMusic();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Only a running game screen needs pausing. After that the music stops and the partial
		// state is saved.
		if (m_currentScreen == R.id.game_screen) {
			m_gameScreen.onPause();
		}
		
		GameSound.setMusic(this, 0);		
		BuildSettings.Pause();
		savePreferences(false);
		
		GameSound.setMusic(this, 0);
	}

	@Override
	protected void onStop() {
		// release playing resources
		GameSound.clean();				
		super.onStop();		
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		BuildSettings.Resume();
		// Starts again the track that suits whichever screen or overlay is visible.
		initMusic();
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// The menu key toggles pause during a game. On other screens it runs the same cleanup
			// as a low-memory callback.
			if (m_currentScreen == R.id.game_screen) {
				if (m_gameScreen.isPaused()) {
					m_gameScreen.onResume();
				}
				else {
					m_gameScreen.onPause();
				}
			}
			else {
				onLowMemory();
			}
			break;
		case KeyEvent.KEYCODE_BACK:
			// The key is consumed only when onBack handled it. Otherwise the default back handling
			// runs.
			if (onBack())
				return true;
		}
	    return super.onKeyDown(keyCode, event);
	}
		
	/**
	 * Open overlays are closed first, and then the screen steps back: level to stage to start, and
	 * comics to start. It returns false only on the start screen, so the default back handling can
	 * act there.
	 */
	public boolean onBack() {
		boolean handled = true;
		if (findViewById(R.id.armory_screen).getVisibility() == View.VISIBLE) {
			showArmoryScreen(false);
			// When the armory closes during a game, the level starts again only if it was already
			// being played.
			if (m_currentScreen == R.id.game_screen) {
				if (m_gameScreen.isPlaying()) {
					m_gameScreen.startLevel();
				}
			}
		}
		else if (findViewById(R.id.talents_screen).getVisibility() == View.VISIBLE) {
			showTalentsScreen(false);
			if (m_currentScreen == R.id.game_screen) {
    			// In a game, closing the talents always starts the level, which is how a level
    			// prepared by onNextLevel begins.
    			m_gameScreen.startLevel();
			}
		}
		else switch(m_currentScreen) {
		case R.id.start_screen:
			handled = false;
			break;
		case R.id.stage_screen:						
			switchScreen(R.id.start_screen, false);
			break;
		case R.id.level_screen:				
			switchScreen(R.id.stage_screen, false);
			break;
		case R.id.comics_screen:
			switchScreen(R.id.start_screen, false);
			break;
		case R.id.game_screen:									
			// A paused game resumes first. A second back stops it and returns to level select.
			if (m_gameScreen.isPaused()) {
				m_gameScreen.onResume();
			}
			else {
				m_gameScreen.onStop();
				switchScreen(R.id.level_screen, false);
			}
			break;
		}
		return handled;
	}
	
	public void onStageSelect(String stageId) {
    	// The level screen is set up for the stage before either path, so it is ready after the
    	// comics too.
    	m_levelSelectScreen.init(m_player, m_contentManager.getStage(stageId));
		// A stage with no progress shows its comics before its levels.
		if (m_player.getStageProgress(stageId) == 0) {
    		showComicsScreen(true, stageId);
    	}
    	else {
        	switchScreen(R.id.level_screen, true);
    	}		
	}

	public void onLevelSelect(String stageId, String levelId) {
		// The switch runs initMusic before initLevel sets the new level id, so initMusic is called
		// again at the end.
		switchScreen(R.id.game_screen, true);
		m_gameScreen.initLevel(m_player, 
				m_contentManager.getStage(stageId).createLevel(m_gameScreen, levelId, m_displayMetrics.widthPixels, m_displayMetrics.heightPixels), 
				stageId, levelId);
		m_gameScreen.startLevel();
		initMusic();
	}
		
	public void onLevelCompleted(String stageId, String levelId) {
		// A full save runs before the select screens are cleaned.
		savePreferences(true);
				
		m_levelSelectScreen.clean();
		m_stageSelectScreen.clean();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		if (m_currentScreen == R.id.game_screen) {
			return m_gameScreen.onTouch(motionEvent);
		}
		else {			
			return super.onTouchEvent(motionEvent);
		}
	}

	public void onShowArmory() {
		showArmoryScreen(true);
	}

	public void onShowComics(String stageId) {
		showComicsScreen(true, stageId);			
	}

	public void onHideComics(String stageId, boolean startGame) {
		// Late or repeated calls are ignored once the comics are no longer current.
		if (m_currentScreen != R.id.comics_screen)
			return;
		
		if (!startGame) {
			switchScreen(R.id.stage_screen, true);
			initMusic();
		}
		else { 
			switchScreen(R.id.game_screen, true);
			
			// Starting from the comics always begins with the stage's first level.
			StageTemplate stage = m_contentManager.getStage(stageId);
			String levelId = stage.getFirstLevelId();
			
			m_gameScreen.initLevel(m_player, 
					stage.createLevel(m_gameScreen, levelId, m_displayMetrics.widthPixels, m_displayMetrics.heightPixels), 
					stage.getId(), levelId);
			m_gameScreen.startLevel();
			initMusic();
		}
	}

	public void onShowTalents() {
		showTalentsScreen(true);		
	}	
	
	public void onHideTalents() {
		showTalentsScreen(false);		
	}

	/** Player tries to buy new weapon, return true on success */
	public boolean onBuyWeapon(WeaponTemplate weapon) {
		boolean success = true;

		List<String> weapons = m_player.getWeapons();
		
		for (String weaponId: weapons) {
			if (weaponId.equals(weapon.getId())) {
				m_player.setActiveWeapon(weaponId);
				savePreferences(false);
				return success;
			}
		}
		
		int price = weapon.getPrice();
		
		// A negative price passes the cash test, and a zero price passes every cost test and
		// changes nothing.
		if (price > m_player.getCash() || (price < 0 && -price > m_player.getCrystals()) ||
				weapon.getKills() > m_player.getKills())
		{
			success = false;
		}
		else {
			if (price > 0) {
				m_player.setCash(m_player.getCash() - price);
			} else {
				m_player.setCrystals(m_player.getCrystals() + price);
			}
			m_player.addWeapon(weapon.getId());
			savePreferences(true);
		}
		return success;
	}
	
	/** Player tries to buy new talent, return true on success */
	public boolean onBuyTalent(TalentTemplate talent, int level) {
		boolean success = false;
		if (level <= talent.getMaxLevel()) {
			int price = talent.getPrice(level);
			if (price <= m_player.getCash() && (price >= 0 || -price <= m_player.getCrystals())) {
				if (price > 0) {
					m_player.setCash(m_player.getCash() - price);
				} else {
					m_player.setCrystals(m_player.getCrystals() + price);
				}
				m_player.addTalent(talent.getId(), level);
				savePreferences(true);
				success = true;
			}			
		}
		return success;
	}

	/** Go to next level or to stage screen if this happens to be last level */
	public void onNextLevel(String stageId, String levelId) {
		// The armory is cleaned whether or not there is a next level.
		if (m_armoryScreen != null)
			m_armoryScreen.clean();
		
		StageTemplate stage = m_contentManager.getStage(stageId);
		String nextLevel = stage.getNextLevelId(levelId);			  		
		// After the last level the game returns to stage select. Otherwise the next level is
		// prepared but not started.
		if (nextLevel == null) {
			switchScreen(R.id.stage_screen, false);
		}
		else {
			m_gameScreen.initLevel(m_player, 
					stage.createLevel(m_gameScreen, nextLevel, m_displayMetrics.widthPixels, m_displayMetrics.heightPixels), 
					stageId, nextLevel);		
		}
		// The talents overlay opens over whichever screen is now current. Closing it with back
		// during a game starts the prepared level.
		showTalentsScreen(true);
		initMusic();
	}	
}
