/*
 * Builds the in-game pause/result dialog once, hidden, inside the given parent. show fills it with
 * the player's session and total cash and kills plus the star result, and styles it for completed,
 * failed or paused play. It slides in, and hide slides it out. Clicks play a sound, handle the
 * sound and music toggles locally and block a disabled next button. Every click that is not
 * blocked goes on to the listener.
 */
package net.garvavex.zombieDefense;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldaren.cowboyjed.R;

import net.garvavex.zombieDefense.businessLogic.Player;

public class PauseDialog implements View.OnClickListener {
    private final ViewGroup m_layout, m_window;
    private final TextView m_cashText, m_totalCashText,
            m_killsText, m_totalKillsText, m_levelText;
    private final ImageView m_title, m_stars, m_nextButton;
    private final ImageView m_musicButton, m_soundButton;
    private final ImageButton m_armoryButton;
    private final Player m_player;
    private final View.OnClickListener m_listener;

    public PauseDialog(Context context, ViewGroup parent, Player player, View.OnClickListener listener) {
        m_player = player;
        m_listener = listener;
        // Inflated without a root and then added by hand, so m_layout is the dialog's own root
        // rather than the parent.
        m_layout = (ViewGroup)LayoutInflater.from(context)
                .inflate(R.layout.dialog, null);
        parent.addView(m_layout);
        m_window = (ViewGroup)m_layout.findViewById(R.id.dialog_window);
        // Starts hidden; show makes it visible.
        m_layout.setVisibility(View.GONE);
        m_layout.setDrawingCacheEnabled(false);
        parent.setDrawingCacheEnabled(false);
        
        m_cashText = (TextView)m_layout.findViewById(R.id.cash);
        m_totalCashText = (TextView)m_layout.findViewById(R.id.total_cash);
        m_killsText = (TextView)m_layout.findViewById(R.id.kills);
        m_totalKillsText = (TextView)m_layout.findViewById(R.id.total_kills);
        m_levelText = (TextView)m_layout.findViewById(R.id.level);
        m_title = (ImageView)m_layout.findViewById(R.id.dialog_title);
        m_stars = (ImageView)m_layout.findViewById(R.id.stars);

        m_armoryButton = (ImageButton)m_layout.findViewById(R.id.armory_button);
        m_armoryButton.setOnClickListener(this);
        m_nextButton = (ImageView)m_layout.findViewById(R.id.next_button);
        m_nextButton.setOnClickListener(this);
        m_layout.findViewById(R.id.home_button).setOnClickListener(this);
        m_layout.findViewById(R.id.restart_button).setOnClickListener(this);
        m_soundButton = (ImageView)m_layout.findViewById(R.id.volume_button);
        m_musicButton = (ImageView)m_layout.findViewById(R.id.music_button);
        // The toggles are wired and their icons set from the current state only when sound works.
        // Otherwise both are removed from the layout and disabled, so they cannot be clicked.
        if (GameSound.isWorking()) {
            m_soundButton.setOnClickListener(this);
            boolean soundEnabled = GameSound.isEnabled();
            m_soundButton.setImageResource(soundEnabled ? R.drawable.pause_volume_button_normal : R.drawable.pause_volume_button_disabled);
            m_musicButton.setOnClickListener(this);
            boolean musicEnabled = GameSound.isMusicEnabled();
            m_musicButton.setImageResource(musicEnabled ? R.drawable.pause_music_button_normal : R.drawable.pause_music_button_disabled);
        } else {
            m_soundButton.setVisibility(View.GONE);
            m_soundButton.setEnabled(false);
            m_musicButton.setVisibility(View.GONE);
            m_musicButton.setEnabled(false);
        }
    }

    /**
     * The dialog must still be attached, because getParent is cast and used directly.
     */
    public void dismiss() {
        ((ViewGroup)m_layout.getParent()).removeView(m_layout);
    }
    
    /**
     * type is a drawable resource id that both picks the styling case and becomes the title image.
     */
    public void show(int type, String levelId) {
        // A session result above 3 shows the extra stars_3_plus image.
        switch( m_player.getSessionResult() ) {
        case 0:
            m_stars.setImageResource(R.drawable.stars_0);
            break;
        case 1:
            m_stars.setImageResource(R.drawable.stars_1);
            break;
        case 2:
            m_stars.setImageResource(R.drawable.stars_2);
            break;
        case 3:
            m_stars.setImageResource(R.drawable.stars_3);
            break;
        default:
            m_stars.setImageResource(R.drawable.stars_3_plus);
            break;
        }
        
        // Next is disabled only for a failed level. For a completed level the title is hidden,
        // because the win frame is used instead. A type outside these cases leaves the button,
        // title visibility and frame as they were.
        switch( type ) {
        case R.drawable.pause_completed:
            m_armoryButton.setVisibility(View.VISIBLE);
            m_armoryButton.setEnabled(true);
            m_nextButton.setEnabled(true);

            m_window.setBackgroundResource(R.drawable.pause_frame_win);
            m_title.setVisibility(View.INVISIBLE);
            break;
        case R.drawable.pause_failed:
            m_armoryButton.setVisibility(View.VISIBLE);
            m_armoryButton.setEnabled(true);
            m_title.setVisibility(View.VISIBLE);
            m_nextButton.setEnabled(false);
            m_window.setBackgroundResource(R.drawable.pause_frame);
            break;
        case R.drawable.pause_paused:
            m_armoryButton.setVisibility(View.VISIBLE);
            m_armoryButton.setEnabled(true);
            m_title.setVisibility(View.VISIBLE);
            m_nextButton.setEnabled(true);
            m_window.setBackgroundResource(R.drawable.pause_frame);
            break;
        }
        // The title image is set even when the completed case has hidden it.
        m_title.setImageResource(type);

        m_cashText.setText(net.garvavex.zombieDefense.businessLogic.Utils.formatCash(m_player.getSessionCash()));
        m_totalCashText.setText(net.garvavex.zombieDefense.businessLogic.Utils.formatCash(m_player.getCash()));
        m_killsText.setText(net.garvavex.zombieDefense.businessLogic.Utils.formatNumber(m_player.getSessionKills()));
        m_totalKillsText.setText(net.garvavex.zombieDefense.businessLogic.Utils.formatNumber(m_player.getKills()));
        m_levelText.setText("Level " + levelId);
        
        // The animation starts before the view becomes visible, so the slide-in plays from its
        // first frame.
        Animation animation = AnimationUtils.loadAnimation(m_layout.getContext(), R.anim.slide_in_top);
        m_layout.startAnimation(animation);
        m_layout.setVisibility(View.VISIBLE);
    }

    /**
     * The view is set to GONE right after the slide-out starts. The parent still draws a child
     * while its animation is running, so the slide-out stays visible until it ends.
     */
    public void hide() {
        Animation animation = AnimationUtils.loadAnimation(m_layout.getContext(), R.anim.slide_out_top);
        m_layout.startAnimation(animation);
        m_layout.setVisibility(View.GONE);
    }
    
    public boolean isVisible() {
        return m_layout.getVisibility() == View.VISIBLE;
    }

    /**
     * The click sound plays before any toggle, so it plays even when sound is being switched off.
     */
    public void onClick(View view) {
        GameSound.playSound(m_layout.getContext(), "click2");
        switch( view.getId() ) {
        case R.id.volume_button:
            // The state is flipped from the current setting, and the icon changes before the
            // setting is stored.
            boolean soundEnabled = !GameSound.isEnabled();
            m_soundButton.setImageResource(soundEnabled ? R.drawable.pause_volume_button_normal : R.drawable.pause_volume_button_disabled);
            GameSound.setEnabled(soundEnabled);
            break;
        case R.id.music_button:
            boolean musicEnabled = !GameSound.isMusicEnabled();
            m_musicButton.setImageResource(musicEnabled ? R.drawable.pause_music_button_normal : R.drawable.pause_music_button_disabled);
            GameSound.setMusicEnabled(musicEnabled);
            // Turning music back on restarts the last track, because only the flag changes
            // otherwise.
            if (musicEnabled) {
                GameSound.setMusic(m_layout.getContext(), GameSound.getLastMusicId());
            }
            break;
        case R.id.next_button:
            // A disabled next button returns before the listener, so failed levels cannot move on.
            // Every other click, toggles included, reaches the listener.
            if( !m_nextButton.isEnabled() )
                return;
            break;
        }
        if( m_listener != null )
            m_listener.onClick(view);
    }
}
