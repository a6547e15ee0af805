/*
 * Shows the levels of one stage as a grid of tappable icons, built lazily by invalidate inside an
 * AbsoluteLayout. init stores the player and stage and clears the grid, so the next invalidate
 * rebuilds it from the player's level history. Levels with history show stars, the first level
 * after the last one with history glows and is clickable, and later levels show a lock. Clicks on
 * icons, back and armory go to MainActivity. A low-memory callback drops the icons while the
 * screen is hidden, and invalidate can build them again.
 */
package net.garvavex.zombieDefense;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldaren.cowboyjed.R;

import java.util.List;

import net.garvavex.zombieDefense.businessLogic.LevelHistory;
import net.garvavex.zombieDefense.businessLogic.Player;
import net.garvavex.zombieDefense.content.LevelTemplate;
import net.garvavex.zombieDefense.content.StageTemplate;

public class LevelSelectScreen implements View.OnClickListener, LowMemoryManager.LowMemoryReceiver {
    private final Context m_context;
    private final ViewGroup m_layout;
    private final AbsoluteLayout m_levelIcons;
    private StageTemplate m_stage;
    private ImageView m_glow;
    private Player m_player;

    /**
     * Every clickable level icon gets this same view id, so onClick can tell them apart from the
     * buttons. The level itself is read from the view's tag.
     */
    private static final int ICON_ID = 305135616;

    public LevelSelectScreen(Context context, ViewGroup parent) {
        parent.setDrawingCacheEnabled(false);
        m_context = context;
        // With a non-null root, inflate attaches the layout to parent and returns parent itself,
        // so m_layout is the parent group.
        m_layout = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.level_select, parent);
        m_levelIcons = (AbsoluteLayout)m_layout.findViewById(R.id.level_icons);
        m_levelIcons.setDrawingCacheEnabled(false);
        m_layout.findViewById(R.id.back_button).setOnClickListener(this);
        m_layout.findViewById(R.id.armory_button).setOnClickListener(this);
        // The key is the default identity string, and finalize unregisters with the same key. The
        // manager holds this receiver only weakly, so registering does not keep the screen alive.
        LowMemoryManager.registerReceiver(toString(), this);
    }

    protected void finalize() throws Throwable {
        LowMemoryManager.unregisterReceiver(toString());
        super.finalize();
    }

    public void onClick(View view) {
        GameSound.playSound(m_context, "click2");
        switch( view.getId() ) {
        // The tag was set to the level's id when the icon was made clickable. Locked icons never
        // get this id or a listener.
        case ICON_ID:
            ((MainActivity)m_context).onLevelSelect(m_stage.getId(), view.getTag().toString());
            break;
        case R.id.back_button:
            ((MainActivity)m_context).onBack();
            break;
        case R.id.armory_button:
            ((MainActivity)m_context).onShowArmory();
            break;
        }    
    }
    
    /**
     * Stops the glow's infinite animation before removing its view. The stage and player stay set,
     * so invalidate can rebuild the grid.
     */
    public void clean() {
        if (m_glow != null)
            m_glow.clearAnimation();
        m_levelIcons.removeAllViews();
    }
    
    public void init(Player player, StageTemplate stage) {
        m_player = player;
        m_stage = stage;
        
        clean();
    }

    public void invalidate() {
        // A grid that is already built is kept as it is. With no stage yet there is nothing to lay
        // out.
        if (m_levelIcons.getChildCount() > 0 || m_stage == null)
            return;

        List<LevelTemplate> levels = m_stage.getLevels();
        
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)m_context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // For example, a screen 800 pixels wide gives densityX = 1.333.
        float densityX = dm.widthPixels / 600.0f; // Layout parameters scaled from a 600 pixel wide layout
        // With 12 levels there are 5 columns; with 9 or fewer there are 4.
        int columns = levels.size() >= 10 ? 5 : 4;
        
        //========= Measure layout
        int padding = (int)(10 * densityX);
        int sidePadding = 0;
        int containerWidth = (int)(dm.widthPixels - 60 * densityX);
        int containerHeight = (int)(dm.heightPixels - 140 * densityX);
        // Tile width is one column's share minus padding on both sides, and height keeps a 105:95
        // width-to-height ratio. At 800x480 with 12 levels: padding 13, container 720x293, so
        // width = 144 - 26 = 118 and height = 106.
        int width = containerWidth / columns - padding * 2;
        int height = width * 95 / 105;
        sidePadding = padding;
        int rows = (int)Math.ceil(levels.size() / (double)columns);
        int caption = (int)(18 * densityX);
        // If the rows plus their captions don't fit, the size is driven by height instead.
        // Continuing the example: caption 24, and (106+24+13)*3 = 429 > 293. So height = 97 - 24 -
        // 26 = 47, width = 51, and sidePadding = (144 - 51) / 2 = 46 centres each tile in its
        // column.
        if ((height + caption + padding) * rows > containerHeight) {
            height = containerHeight / rows - caption - padding * 2;
            width = height * 105 / 95;
            sidePadding = (containerWidth / columns - width) / 2;
        }
        // The glow extends this far beyond the icon on every side. For width 51 that is 3 pixels.
        int glowPadding = width * 8 / 105;

        // Ends up as the index of the last level, in list order, that has a history entry. It is
        // -1 while none has been seen.
        int unlockedLevel = -1;
        // One normal and one locked bitmap are loaded at tile size for each build and shared by
        // every icon.
        Bitmap iconBitmap = Utils.loadAssetBitmap(m_context, m_stage.getLevelIcon() + ".png",  width, height, Bitmap.Config.RGB_565);
        Bitmap iconLockBitmap = Utils.loadAssetBitmap(m_context, m_stage.getLevelIconLock() + ".png",  width, height, Bitmap.Config.RGB_565);
        
        for (int i = 0; i < levels.size(); i++) {
            int stars = 0;
            LevelHistory history = m_player.getLevelHistory(m_stage.getId(), levels.get(i).getId());
            if( history != null ) {
                // unlockedLevel is updated before the checks below, so a level with history counts
                // as unlocked in its own iteration.
                stars = history.getCompletedResult();
                unlockedLevel = i;
            }
            
            // Each column is sidePadding + width + sidePadding wide. Each row is padding + height
            // + caption tall, which leaves the caption strip under the icon for the stars.
            int x = ((i % columns) * (sidePadding + width + sidePadding)) + sidePadding;
            int y = ((i / columns) * (padding + height + caption)) + padding;
            
            // The tile just after the last one with history is the next playable level, and it
            // gets the glow.
            if (i == unlockedLevel + 1) {
                //==== Add glow to new icon
                m_glow = new ImageView(m_context);
                m_glow.setImageResource(R.drawable.level_icon_glow);
                m_glow.setScaleType(ImageView.ScaleType.FIT_XY);
                // The glow is added before the icon, so the icon is drawn on top of it. Its frame
                // is offset by glowPadding on each side so it surrounds the icon.
                AbsoluteLayout.LayoutParams layout = new AbsoluteLayout.LayoutParams(
                        glowPadding * 2 + width,
                        glowPadding * 2 + height,
                        x - glowPadding,
                        y - glowPadding);
                m_glow.setLayoutParams(layout);
                m_levelIcons.addView(m_glow);
                
                // Fades in and out forever, each half taking 800 ms, after a 1 s delay. clean
                // clears it.
                AlphaAnimation animation = new AlphaAnimation(0, 1);
                animation.setRepeatCount(Animation.INFINITE);
                animation.setRepeatMode(Animation.REVERSE);
                animation.setDuration(800);
                animation.setStartOffset(1000);
                m_glow.startAnimation(animation);
            }
            
            ImageView icon = new ImageView(m_context);
            AbsoluteLayout.LayoutParams iconLayout = new AbsoluteLayout.LayoutParams(width, height, x, y);
            icon.setLayoutParams(iconLayout);
            // Only tiles more than one step past the last level with history are locked. Every
            // other tile is clickable.
            if (i > unlockedLevel + 1) {
                icon.setImageBitmap(iconLockBitmap);
            } else {
                icon.setImageBitmap(iconBitmap);
                icon.setTag(levels.get(i).getId());
                icon.setId(ICON_ID);
                icon.setOnClickListener(this);
            }
            m_levelIcons.addView(icon);
            
            // Stars are shown only for levels with history, in the caption strip just below the
            // icon.
            if (i <= unlockedLevel) {
                //==== Add stars 
                ImageView starsIcon = new ImageView(m_context);
                // Any result above 3 shows the three-star image.
                switch( stars ) {
                case 0:
                    starsIcon.setImageResource(R.drawable.stars_0);
                    break;
                case 1:
                    starsIcon.setImageResource(R.drawable.stars_1);
                    break;
                case 2:
                    starsIcon.setImageResource(R.drawable.stars_2);
                    break;
                case 3:
                default:
                    starsIcon.setImageResource(R.drawable.stars_3);
                    break;
                }
                starsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                AbsoluteLayout.LayoutParams starsLayout = new AbsoluteLayout.LayoutParams(width, caption, x, y + height);
                starsIcon.setLayoutParams(starsLayout);
                m_levelIcons.addView(starsIcon);
            }
            
            if (i <= unlockedLevel + 1) {
                //==== Add levels
                TextView number = new TextView(m_context);
                number.setTextAppearance(m_context, R.style.yellowText);
                number.setText(levels.get(i).getId());
                // setTextSize with one argument uses scaled-pixel units, so the number scales with
                // the tile width. For width 51 it is 25.
                number.setTextSize(width / 2);
                number.setTextColor(0xB0808080);
                number.setGravity(Gravity.CENTER);
                // The number sits in the same box as the icon, raised by an eighth of the width.
                AbsoluteLayout.LayoutParams numberLayout = new AbsoluteLayout.LayoutParams(width, height, x, y - width / 8);
                number.setLayoutParams(numberLayout);
                m_levelIcons.addView(number);
            }
        }
    }

    public void onLowMemory() {
        // Clears only while the screen is hidden and no animation on it is still running, so a
        // running transition is not left with empty content.
        if (m_layout.getVisibility() != View.VISIBLE &&
                (m_layout.getAnimation() == null || m_layout.getAnimation().hasEnded())) {
            Log.d("ZombieDefense", "Cleaning level select screen");
            clean();
        }
    }
}
