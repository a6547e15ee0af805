/*
 * Builds and runs the stage selection screen. invalidate fills the icon strip with one icon and a
 * star count per stage, and locks every stage after the one following the highest fully completed
 * stage. init stores the player and stage list and empties the strip; invalidate rebuilds only
 * while the strip is empty. Clicks on the back button, the armory button and unlocked stage icons
 * are passed to the MainActivity that serves as the context. Under low memory the icons are
 * dropped while the screen is hidden, and the next invalidate rebuilds them.
 */
package net.garvavex.zombieDefense;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldaren.cowboyjed.R;

import java.util.List;

import net.garvavex.zombieDefense.businessLogic.Player;
import net.garvavex.zombieDefense.content.StageTemplate;

public class StageSelectScreen implements View.OnClickListener, LowMemoryManager.LowMemoryReceiver {
    /**
     * Shared view id for every unlocked stage icon; onClick uses it to recognize an icon and reads
     * the stage id from the view's tag.
     */
    private static final int ICON_ID = 0x12340000;

    private final Context m_context;
    private final ViewGroup m_layout;
    private final LinearLayout m_stageIcons;
    private Player m_player;
    private List<StageTemplate> m_stages;
    private Bitmap m_starBitmap;

    public StageSelectScreen(Context context, ViewGroup parent) {
        parent.setDrawingCacheEnabled(false);
        m_context = context;
        m_layout = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.stage_select, parent);

        m_layout.findViewById(R.id.back_button).setOnClickListener(this);
        m_layout.findViewById(R.id.armory_button).setOnClickListener(this);

        m_stageIcons = (LinearLayout)m_layout.findViewById(R.id.stage_icons);
        m_stageIcons.setDrawingCacheEnabled(false);
        // Registers under this object's toString value, the same key finalize uses to unregister.
        LowMemoryManager.registerReceiver(toString(), this);
    }

    protected void finalize() throws Throwable {
        LowMemoryManager.unregisterReceiver(toString());
        super.finalize();
    }

    @Override
    public void onClick(View view) {
        GameSound.playSound(m_context, "click2");
        switch(view.getId()) {
            case R.id.back_button:
                ((MainActivity)m_context).onBack();
                break;
            case R.id.armory_button:
                ((MainActivity)m_context).onShowArmory();
                break;
            case ICON_ID:
                ((MainActivity) m_context).onStageSelect(view.getTag().toString());
                break;
        }
    }

    public void clean() {
        m_stageIcons.removeAllViews();
    }

    public void init(Player player, List<StageTemplate> stages) {
        m_player = player;
        m_stages = stages;
        // Emptying the strip is what makes the next invalidate rebuild it for the new player and
        // stages.
        clean();
    }

    public void invalidate() {
        // Icons are built at most once per clean; with no stage list set nothing happens.
        if(m_stageIcons.getChildCount() <= 0 && m_stages != null) {
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity)m_context).getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Sizes are scaled against a 600 px wide layout: on a 1200 px wide screen density is
            // 2, giving a 450 by 400 icon.
            float density = dm.widthPixels / 600.0f;
            int iconWidth = (int)(225 * density);
            int iconHeight = (int)(200 * density);
            // Icons shrink to leave 140 density units of height free, keeping the 225:200 ratio:
            // on a 1200 by 600 screen the limit is 320, so the icon becomes 360 by 320.
            if(iconHeight > dm.heightPixels - 140 * density) {
                iconHeight = (int)(dm.heightPixels - 140 * density);
                iconWidth = iconHeight * 225 / 200;
            }

            int padding = (int)(2 * density);
            // The star bitmap is loaded once and reused across rebuilds.
            if(m_starBitmap == null)
                m_starBitmap = Utils.loadResourceBitmap(m_context,
                        R.drawable.star_big, (int)(36 * density), (int)(36*density), Bitmap.Config.ARGB_4444);
            int maxIndex = -1;
            for (int i =0; i < m_stages.size(); i++) {
                StageTemplate template = m_stages.get(i);
                LinearLayout stageIcon = new LinearLayout(m_context);
                stageIcon.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                stageIcon.setLayoutParams(params);
                stageIcon.setPadding(padding, padding, padding, padding);

                ImageView icon = new ImageView(m_context);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                        iconWidth, iconHeight);
                iconParams.gravity = Gravity.CENTER;
                icon.setLayoutParams(iconParams);
                int completedLevels = m_player.getFinishedLevels(template.getId());

                // maxIndex is the highest index so far whose levels are all finished, and only the
                // stage right after it stays open beyond it: with stages 0 and 1 complete,
                // maxIndex is 1, stage 2 is playable and stage 3 is locked.
                if(completedLevels == template.getLevels().size())
                    maxIndex = i;
                boolean locked = i > maxIndex + 1;

                String iconFile = locked ? template.getStageIconLock() : template.getStageIcon();
                // Locked icons get no id, tag or listener, so clicking them does nothing.
                if(!locked) {
                    icon.setTag(template.getId());
                    icon.setId(ICON_ID);
                    icon.setOnClickListener(this);
                }
                Drawable iconDrawable =
                    ((MainActivity)m_context).getCustomResources().getAssetDrawable(
                        iconFile + ".png", iconWidth, iconHeight,
                        Bitmap.Config.ARGB_8888, false);
                icon.setImageDrawable(iconDrawable);
                stageIcon.addView(icon);

                int stars = locked ? 0 : m_player.getStageProgress(template.getId());
                // The first leading space is replaced by the star image below, and the total
                // allows 3 stars per level, so a 5-level stage shows a total of 15.
                SpannableString stageText = new SpannableString(
                        "  " + stars + "/" + (template.getLevels().size() * 3));
                ImageSpan span = new ImageSpan(m_starBitmap, ImageSpan.ALIGN_BASELINE);
                stageText.setSpan(span, 0, 1, 0);

                TextView text = new TextView(m_context);
                text.setText(stageText);
                text.setTextAppearance(m_context, R.style.yellowText);
                int size = (int)(18 * density);
                text.setTextSize(size);
                text.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                textParams.gravity = Gravity.CENTER;
                text.setLayoutParams(textParams);
                // INVISIBLE rather than GONE keeps the text's space, so locked and unlocked icons
                // stay lined up.
                if(locked)
                    text.setVisibility(View.INVISIBLE);
                stageIcon.addView(text);

                m_stageIcons.addView(stageIcon);
            }
        }
    }

    @Override
    public void onLowMemory() {
        // Cleans only when the screen is hidden and no animation is still running on it, so icons
        // never vanish from a screen in view or in mid-transition.
        if(m_layout.getVisibility() != View.VISIBLE &&
            (m_layout.getAnimation() == null || m_layout.getAnimation().hasEnded())) {
            Log.d("ZombieDefense", "Cleaning stage select screen");
            clean();
        }
    }
}
