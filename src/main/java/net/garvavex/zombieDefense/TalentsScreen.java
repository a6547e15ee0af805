/*
 * Builds and runs a talent upgrade screen. It inflates a layout into the parent and sizes its
 * views from the screen width. It lays out one grid of talent icons per tier, joined by
 * prerequisite lines. Tapping an icon shows its description and price, and the upgrade button is
 * enabled when the player can afford the talent and meets its prerequisites. The call order is:
 * construct, then init with the player and talents, then invalidate to build the grids. clean
 * forces a rebuild on the next invalidate, and release frees views and bitmaps while the screen is
 * hidden.
 */
package net.garvavex.zombieDefense;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldaren.cowboyjed.R;

import java.util.Map;

import net.garvavex.zombieDefense.businessLogic.Player;
import net.garvavex.zombieDefense.content.TalentTemplate;

/**
 * Handles clicks for the layout buttons and for every generated talent icon, and registers for low
 * memory notifications so it can free itself while hidden.
 */
public class TalentsScreen implements
        View.OnClickListener,
        LowMemoryManager.LowMemoryReceiver {
    /**
     * Every generated talent icon gets this same id, so onClick tells icons apart from layout
     * buttons by id and reads the talent from the view's tag.
     */
    private static final int ICON_ID = 0x12600000;
    /**
     * Loaded the first time a crystal price is shown, then reused; release recycles it and sets it
     * to null.
     */
    private Bitmap m_crystalIcon;
    private final Context m_context;
    private final ViewGroup m_layout;
    private final ViewGroup m_spellTalents;
    private final ViewGroup m_weaponTalents;
    private final ViewGroup m_previewFrame;
    private final ImageView m_title;
    private final ImageView m_spellButton;
    private final ImageView m_weaponsButton;
    /**
     * True while the weapons tab is shown. It starts true to match the weapons background and tier
     * set in the constructor.
     */
    private boolean m_weaponsSelected;
    private final ImageButton m_upgradeButton;
    private final TextView m_cashText;
    private final TextView m_crystalsText;
    private final TextView m_talentText;
    private final TextView m_talentPrice;
    private final TalentsBackView m_talentsBack;
    private final View m_talentsFrame;
    /**
     * Computed once from the screen width; invalidate reuses it for the grid height and for
     * vertical centering.
     */
    private int m_frameHeight;
    /**
     * The currently highlighted icon, whose filter is reset before another icon is highlighted;
     * clean sets it to null because the icons are removed.
     */
    private ImageView m_lastSelected;

    private Player m_player;
    /**
     * Keyed by talent id, so prerequisite ids can be looked up to draw connection lines.
     */
    private Map<String, TalentTemplate> m_talents;

    public TalentsScreen(Context context, ViewGroup parent) {
        parent.setDrawingCacheEnabled(false);
        m_context = context;
        ViewGroup inflated;
        try {
            inflated = (ViewGroup) LayoutInflater.from(context).inflate(
                    R.layout.talents, parent);
        } catch (InflateException e) {
            Log.w("ZombieDefense","Got inflate exception for TalentsScreen");
            // On an inflate failure, runs the low memory handling and retries once; a second
            // InflateException is not caught.
            LowMemoryManager.onLowMemory();
            inflated = (ViewGroup) LayoutInflater.from(context).inflate(
                    R.layout.talents, parent);
        }
        // With a non-null root, inflate attaches the layout to the parent and returns the parent
        // itself, so m_layout is the parent group.
        m_layout = inflated;
        m_spellTalents = (ViewGroup) m_layout.findViewById(R.id.spell_talents);
        m_weaponTalents = (ViewGroup) m_layout.findViewById(R.id.weapon_talents);
        m_previewFrame = (ViewGroup) m_layout.findViewById(R.id.talent_preview);
        m_title = (ImageView) m_layout.findViewById(R.id.title);
        m_spellButton = (ImageView) m_layout.findViewById(R.id.spell_button);
        m_weaponsButton = (ImageView) m_layout.findViewById(R.id.weapons_button);
        m_weaponsSelected = true;
        m_layout.findViewById(R.id.armory_button).setOnClickListener(this);
        m_upgradeButton = (ImageButton) m_layout.findViewById(R.id.upgrade_button);
        m_upgradeButton.setOnClickListener(this);
        m_layout.findViewById(R.id.back_button).setOnClickListener(this);
        m_spellButton.setOnClickListener(this);
        m_weaponsButton.setOnClickListener(this);
        m_cashText = (TextView) m_layout.findViewById(R.id.cash);
        m_crystalsText = (TextView) m_layout.findViewById(R.id.crystals);
        m_talentText = (TextView) m_layout.findViewById(R.id.description_text);
        m_talentPrice = (TextView) m_layout.findViewById(R.id.description_price);
        m_talentsBack = (TalentsBackView) m_layout.findViewById(R.id.talents_back);
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)m_context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        m_talentsFrame = m_layout.findViewById(R.id.talents_frame);
        // A scale relative to a 600-pixel-wide design, not dm.density; a 1200-pixel-wide screen
        // gives 2.0, so every size below doubles.
        final float screenDensity = dm.widthPixels / 600.0f;
        // Width minus 100 design units, divided by 1.66, with the width set to 1.6 times the
        // height. At 1200 px and scale 2: (1200-200)/1.66 = 602, and 602*1.6 = 963.
        m_frameHeight = (int)((dm.widthPixels - 100 * screenDensity) / 1.66f);
        final int frameWidth = (int)(m_frameHeight * 1.6f);
        Utils.setDimensions(m_talentsFrame, frameWidth, m_frameHeight);
        // The inner back view is inset by 23 and 53 design units; at scale 2 that is 963-46 = 917
        // wide and 602-106 = 496 high.
        Utils.setDimensions(m_talentsBack, frameWidth - (int)(23*screenDensity), m_frameHeight - (int)(53*screenDensity));
        Utils.setDimensions(m_weaponsButton, (int)(64*screenDensity), (int)(64*screenDensity));
        Utils.setDimensions(m_spellButton, (int)(64*screenDensity), (int)(64*screenDensity));
        Utils.setDimensions(m_layout.findViewById(R.id.buttons_panel), (int)(100*screenDensity), (int)(160*screenDensity));
        // The armory height uses dm.density, so it follows physical density, while its width
        // follows the screen width.
        Utils.setDimensions(m_layout.findViewById(R.id.armory_button), (int)(90 * screenDensity), (int)(45 * dm.density));
        Utils.setDimensions(m_layout.findViewById(R.id.talent_preview), (int)(250 * screenDensity), (int)(55 * screenDensity));
        Utils.setFLMargins(m_layout.findViewById(R.id.talent_preview), (int)(120*screenDensity), 0, 0, 0);
        Utils.setFLMargins(m_title, 0, (int)(5*screenDensity), 0, 0);
        Utils.setFLMargins(m_layout.findViewById(R.id.armory_button), (int)(10*screenDensity), 0, 0, (int)(5*screenDensity));
        Utils.setFLMargins(m_talentsBack, (int)(10*screenDensity), (int)(2*screenDensity), (int)(13*screenDensity), (int)(10*screenDensity));
        // The frame background is a bitmap decoded at exactly the frame size, in ARGB_4444.
        m_talentsFrame.setBackgroundDrawable(
                ((MainActivity)m_context).getCustomResources().getDrawable(
                        R.drawable.talents_frame,
                        frameWidth, m_frameHeight,
                        Bitmap.Config.ARGB_4444, false
                )
        );
        // Text scales with the height against 480 px. On density 1.0 screens of at least 1280x720
        // it uses the width scale instead: at 1280x720 that is 2.13 rather than 1.5, giving text
        // of about 29.9.
        float textDensity = dm.heightPixels / 480.0f;
        if (dm.density == 1.0f && dm.widthPixels >= 1280 && dm.heightPixels >= 720) {
            textDensity = screenDensity;
        }
        m_talentPrice.setTextSize(14 * textDensity);
        m_talentText.setTextSize(14 * textDensity);
        // The starting background and tier match m_weaponsSelected being true.
        m_talentsBack.setBackgroundImageResource(R.drawable.talents_weapons_back);
        m_talentsBack.setCurrentTier(TalentTemplate.TALENT_TIER_WEAPONS);
        // Registered under toString(); finalize unregisters under the same key.
        LowMemoryManager.registerReceiver(toString(), this);
    }

    @Override
    protected void finalize() throws Throwable {
        LowMemoryManager.unregisterReceiver(toString());
        super.finalize();
    }

    /**
     * Acts only when the layout is hidden and no animation is running, because release empties the
     * layout.
     */
    public void onLowMemory() {
        if (m_layout.getVisibility() != View.VISIBLE &&
                (m_layout.getAnimation() == null || m_layout.getAnimation().hasEnded())) {
            Log.d("ZombieDefense", "Cleaning talents screen");
            release();
        }
    }

    /**
     * Empties both grids and the preview and disables upgrading. invalidate rebuilds the grid only
     * when the weapon grid is empty, so this is what triggers a rebuild.
     */
    public void clean() {
        m_weaponTalents.removeAllViews();
        m_spellTalents.removeAllViews();
        m_talentText.setText("");
        m_talentPrice.setText("");
        m_previewFrame.setVisibility(View.GONE);
        m_upgradeButton.setEnabled(false);
        m_talentsBack.clean();
        m_lastSelected = null;
    }

    /**
     * Beyond clean, this drops both background images, removes every child of the layout (the
     * inflated content included), and recycles the crystal bitmap. The view fields still point at
     * the detached views afterwards.
     */
    public void release() {
        clean();
        m_talentsFrame.setBackgroundDrawable(null);
        m_talentsBack.setBackgroundImageResource(0);
        m_layout.removeAllViews();
        m_layout.destroyDrawingCache();
        if (m_crystalIcon != null) {
            m_crystalIcon.recycle();
            m_crystalIcon = null;
        }
    }

    // *********************************************************************************************
    // Event listeners
    // *********************************************************************************************
    public void onClick(View view) {
        // The click sound plays for every click, before dispatch.
        GameSound.playSound(m_context, "click2");
        switch (view.getId()) {
            case ICON_ID:
                selectTalent((TalentTemplate)view.getTag(), view);
                break;
            case R.id.back_button:
                ((MainActivity)m_context).onBack();
                break;
            case R.id.armory_button:
                ((MainActivity)m_context).onShowArmoryFromTalents();
                break;
            case R.id.spell_button: case R.id.weapons_button:
                changeTab(view.getId());
                break;
            case R.id.upgrade_button:
                // selectTalent sets this tag only when it enables the button, so it holds the
                // talent whose preview is shown.
                final TalentTemplate template = (TalentTemplate)view.getTag();
                final int points = m_player.getTalent(template.getId());
                // Clamped to the max level; for example, 3 points out of a max of 3 gives 3.
                int nextLevel = points + 1;
                if (nextLevel > template.getMaxLevel()) {
                    nextLevel = template.getMaxLevel();
                }
                // Nothing on screen changes when onBuyTalent returns false.
                if (((MainActivity)m_context).onBuyTalent(template, nextLevel)) {
                    // After a purchase the grid is cleared and rebuilt so the point counts and
                    // connection lines update. The rebuilt icon in the current tab is then
                    // selected again so the preview and price show the new level.
                    clean();
                    invalidate();
                    selectTalent(template, (m_weaponsSelected ? m_weaponTalents : m_spellTalents).findViewWithTag(template));
                }
                break;
        }
    }

    /**
     * True if the talent already has points, or if every prerequisite id that is set has at least
     * one point. A null id counts as met, so a talent with no prerequisites is always active.
     */
    private boolean isActive(TalentTemplate template) {
        return m_player.getTalent(template.getId()) > 0 || ((template.getReqId() == null ||
                m_player.getTalent(template.getReqId()) > 0) &&
                (template.getSecondReqId() == null || m_player.getTalent(template.getSecondReqId())
                        > 0));
    }

    /**
     * Restores the last icon's normal look: no filter, or greyscale when inactive, matching the
     * look that invalidate gives.
     */
    private void clearSelectedTalent() {
        if (m_lastSelected != null) {
            m_lastSelected.clearColorFilter();
            if (!isActive((TalentTemplate)m_lastSelected.getTag())) {
                final ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                m_lastSelected.setColorFilter(new ColorMatrixColorFilter(matrix));
            }
        }
    }

    /**
     * Highlights the icon, fills %value% in the description, and shows the price in cash or
     * crystals. It enables upgrading only when the talent is below max, affordable and has its
     * prerequisites met.
     */
    private void selectTalent(TalentTemplate talent, View view) {
        final String text = talent.getDescription();
        final int points = m_player.getTalent(talent.getId());
        int nextLevel = points + 1;
        if (nextLevel > talent.getMaxLevel()) {
            nextLevel = talent.getMaxLevel();
        }
        clearSelectedTalent();
        final ImageView imageView = (ImageView)view;
        imageView.clearColorFilter();
        // An inactive selection is shown grey with its red channel scaled by 2.5; an active one is
        // brightened.
        if (!isActive(talent)) {
            final ColorMatrix matrixR = new ColorMatrix();
            matrixR.setScale(2.5f, 1, 1, 1);
            final ColorMatrix matrixS = new ColorMatrix();
            matrixS.setSaturation(0);
            // setConcat applies its second matrix first, so the red scale works on the grey image.
            matrixS.setConcat(matrixR, matrixS);
            imageView.setColorFilter(new ColorMatrixColorFilter(matrixS));
        } else {
            // Multiplying by white keeps the colours, and adding 0x303030 raises each RGB channel
            // by 48.
            imageView.setColorFilter(new LightingColorFilter(0xffffffff, 0xff303030));
        }
        m_lastSelected = imageView;
        final SpannableStringBuilder builder = new SpannableStringBuilder(text);
        final int valuePos = text.indexOf("%value%");
        if (valuePos > -1) {
            // Shows the effect at the next level: start 5, value 2 and 1 point give nextLevel 2,
            // so 5+2*2 = 9. At max level it shows the max level's value.
            final String str = "" + (talent.getStart() + talent.getValue() * nextLevel);
            // 7 is the length of "%value%".
            builder.replace(valuePos, valuePos + 7, str);
            final ForegroundColorSpan color = new ForegroundColorSpan(0xffe4b81f);
            // The span end is one past the inserted number, so it includes the next character
            // (a percent sign), but no further than the end of the text.
            builder.setSpan(color, valuePos, Math.min(str.length() + valuePos + 1, builder.length()),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Maxed talents show no price and keep upgrading disabled.
        if (points < talent.getMaxLevel()) {
            final int price = talent.getPrice(nextLevel);
            // A negative price is a crystal cost of -price, and a positive one is cash. A price of
            // 0 is shown as cash, but it fails both affordability checks below, so it appears in
            // red with upgrading disabled.
            if (price < 0) {
                // The trailing " c" exists only to carry the image span, which replaces those last
                // two characters.
                final SpannableString spanText = new SpannableString(
                        net.garvavex.zombieDefense.businessLogic.Utils.formatNumber(-price) + " c"
                );
                // A 25 dp square icon, decoded once and kept for later selections.
                if (m_crystalIcon == null) {
                    final DisplayMetrics dm = new DisplayMetrics();
                    ((Activity)m_context).getWindowManager().getDefaultDisplay().getMetrics(dm);
                    m_crystalIcon = Utils.loadResourceBitmap(m_context,
                            R.drawable.crystal_icon_small,
                            (int)(dm.density * 25),
                            (int)(dm.density * 25),
                            Bitmap.Config.ARGB_4444
                    );
                }
                final ImageSpan crystal = new ImageSpan(m_crystalIcon, ImageSpan.ALIGN_BASELINE);
                spanText.setSpan(crystal, spanText.length() - 2, spanText.length(), 0);
                m_talentPrice.setText(spanText);
            } else {
                m_talentPrice.setText(net.garvavex.zombieDefense.businessLogic.Utils.formatCash(price));
            }
            if ((price > 0 && price <= m_player.getCash()) ||
                    (price < 0 && -price <= m_player.getCrystals())) {
                m_talentPrice.setTextColor(0xffe4b81f);
                // The same prerequisite rule as isActive, so an affordable talent stays locked
                // until its prerequisites have points.
                if (points > 0 || ((talent.getReqId() == null ||
                        m_player.getTalent(talent.getReqId()) > 0) &&
                        (talent.getSecondReqId() == null ||
                                m_player.getTalent(talent.getSecondReqId()) > 0))) {
                    m_upgradeButton.setEnabled(true);
                    m_upgradeButton.setTag(talent);
                } else {
                    m_upgradeButton.setEnabled(false);
                }
            } else {
                m_talentPrice.setTextColor(0xffe40000);
                m_upgradeButton.setEnabled(false);
            }
        } else {
            m_talentPrice.setText("");
            m_upgradeButton.setEnabled(false);
        }
        m_talentText.setText(builder);
        m_previewFrame.setVisibility(View.VISIBLE);
    }
    
    /**
     * Does nothing when the tapped tab is already selected. Otherwise it swaps the button images,
     * title, visible grid, background and tier, then hides the preview and un-highlights the
     * selection.
     */
    private void changeTab(int tab) {
        if (m_weaponsSelected != (tab == m_weaponsButton.getId())) {
            m_spellButton.setImageResource(
                    tab == m_spellButton.getId() ?
                            R.drawable.talents_spells_press :
                            R.drawable.talents_spells_normal
            );
            m_weaponsButton.setImageResource(
                    tab == m_weaponsButton.getId() ?
                            R.drawable.talents_weapons_press :
                            R.drawable.talents_weapons_normal
            );
            m_title.setImageResource(
                    tab == m_weaponsButton.getId() ? R.drawable.weapons_title : R.drawable.spells_title
            );
            m_weaponsSelected = (tab == m_weaponsButton.getId());
            m_spellTalents.setVisibility(tab == m_spellButton.getId() ? View.VISIBLE : View.GONE);
            m_weaponTalents.setVisibility(tab == m_weaponsButton.getId() ? View.VISIBLE : View.GONE);
            m_talentsBack.setBackgroundImageResource(
                    tab == m_weaponsButton.getId() ?
                            R.drawable.talents_weapons_back :
                            R.drawable.talents_spells_back
            );
            m_talentsBack.setCurrentTier(tab == m_weaponsButton.getId() ? TalentTemplate.TALENT_TIER_WEAPONS : TalentTemplate.TALENT_TIER_SPELLS);
            m_talentText.setText("");
            m_talentPrice.setText("");
            m_previewFrame.setVisibility(View.GONE);
            m_upgradeButton.setEnabled(false);
            clearSelectedTalent();
        }
    }

    /**
     * Must run before invalidate or initCash, which read m_player. Calling clean here makes the
     * next invalidate build the grids for the new data.
     */
    public void init(Player player, Map<String, TalentTemplate> allTalents) {
        m_player = player;
        m_talents = allTalents;
        clean();
    }

    /**
     * Always refreshes the counters, but builds the grids only while the weapon grid has no
     * children and talents are set.
     */
    public void invalidate() {
        initCash();
        if (m_weaponTalents.getChildCount() <= 0 && m_talents != null) {
            final DisplayMetrics dm = new DisplayMetrics();
            ((Activity)m_context).getWindowManager().getDefaultDisplay().getMetrics(dm);
            final float screenDensity = dm.widthPixels / 600.0f;
            // At 1200 px width (scale 2, frame height 602): grid 482 high and 914 wide, icon 120,
            // label 14, padding 20, column 152, row step (482-20)/3 = 154, and top shift
            // (602-480)/2 = 61.
            final int gridHeight = m_frameHeight - (int)(60*screenDensity);
            final int gridWidth = (int)(dm.widthPixels - 143*screenDensity);
            final int iconHeight = gridHeight / 4;
            final int labelSize = (int)(7*screenDensity);
            final int iconPadding = (int)(10*screenDensity);
            final int columnWidth = gridWidth / 6;
            final int buttonHeight = (gridHeight-iconPadding) / 3;
            final int topShift = (m_frameHeight - iconHeight * 4) / 2;
            for (TalentTemplate talent : m_talents.values()) {
                ViewGroup target = null;
                // Talents of any other tier get no target and are skipped.
                switch (talent.getTier()) {
                    case TalentTemplate.TALENT_TIER_WEAPONS:
                        target = m_weaponTalents;
                        break;
                    case TalentTemplate.TALENT_TIER_SPELLS:
                        target = m_spellTalents;
                        break;
                }
                if (target != null) {
                    final FrameLayout frame = new FrameLayout(m_context);
                    // Column and row can be fractional. The position is truncated after
                    // multiplying, so a column or row of 1.5 gives half a step more.
                    final AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
                            columnWidth,
                            3 * labelSize / 2 + iconHeight,
                            (int)(talent.getColumn() * columnWidth),
                            iconPadding + topShift + (int)(buttonHeight * talent.getRow())
                    );
                    // For column 2 and row 1 this gives x = 304 and y = 20+61+154 = 235, in a cell
                    // 152 wide and 21+120 = 141 high.
                    frame.setLayoutParams(params);
                    final int points = m_player.getTalent(talent.getId());
                    ImageView icon = new ImageView(m_context);
                    Drawable drawable = ((MainActivity)m_context).getCustomResources().getAssetDrawable(
                            talent.getIconId() + ".png", iconHeight, iconHeight,false
                    );
                    // Greyed when the talent has no points and a set prerequisite has none; this
                    // is the exact negation of isActive.
                    if (points <= 0 && ((talent.getReqId() != null &&
                            m_player.getTalent(talent.getReqId()) <= 0) ||
                            (talent.getSecondReqId() != null &&
                                    m_player.getTalent(talent.getSecondReqId()) <= 0))) {
                        final ColorMatrix matrix = new ColorMatrix();
                        matrix.setSaturation(0);
                        icon.setColorFilter(new ColorMatrixColorFilter(matrix));
                    }
                    // adding connection lines
                    if (talent.getReqId() != null && m_talents.containsKey(talent.getReqId())) {
                        // Lines run between cell centres in grid coordinates, without padding or
                        // top shift, and are marked active once the prerequisite has points. A
                        // prerequisite id missing from the map gets no line.
                        final TalentTemplate req = m_talents.get(talent.getReqId());
                        final PointF from = new PointF(
                                (req.getColumn() + 0.5f) * columnWidth,
                                (req.getRow() + 0.5f) * buttonHeight
                        );
                        final PointF to = new PointF(
                                (talent.getColumn() + 0.5f) * columnWidth,
                                (talent.getRow() + 0.5f) * buttonHeight
                        );
                        m_talentsBack.addConnection(from, to,
                                m_player.getTalent(talent.getReqId()) > 0, talent.getTier());
                    }
                    // adding second connection lines
                    if (talent.getSecondReqId() != null &&
                            m_talents.containsKey(talent.getSecondReqId())) {
                        final TalentTemplate req = m_talents.get(talent.getSecondReqId());
                        final PointF from = new PointF(
                                (req.getColumn() + 0.5f) * columnWidth,
                                (req.getRow() + 0.5f) * buttonHeight
                        );
                        final PointF to = new PointF(
                                (talent.getColumn() + 0.5f) * columnWidth,
                                (talent.getRow() + 0.5f) * buttonHeight
                        );
                        m_talentsBack.addConnection(from, to,
                                m_player.getTalent(talent.getSecondReqId()) > 0, talent.getTier());
                    }
                    icon.setImageDrawable(drawable);
                    FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
                            iconHeight, iconHeight
                    );
                    iconParams.gravity = Gravity.CENTER;
                    icon.setLayoutParams(iconParams);
                    // The shared id and the talent tag are what onClick uses to route a tap to
                    // selectTalent.
                    icon.setId(ICON_ID);
                    icon.setTag(talent);
                    icon.setOnClickListener(this);
                    frame.addView(icon);
                    final TextView top = new TextView(m_context);
                    FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                    );
                    topParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                    top.setPadding((int)(5*screenDensity), 0, (int)(5*screenDensity), 0);
                    // Categories other than these five are labelled "ALL".
                    switch (talent.getCategory()) {
                        case TalentTemplate.TALENT_CATEGORY_STD:
                            top.setText("STD");
                            break;
                        case TalentTemplate.TALENT_CATEGORY_EPIC:
                            top.setText("EPIC");
                            break;
                        case TalentTemplate.TALENT_CATEGORY_MYTHICAL:
                            top.setText("MYTH");
                            break;
                        case TalentTemplate.TALENT_CATEGORY_SPELL:
                            top.setText("SPELL");
                            break;
                        case TalentTemplate.TALENT_CATEGORY_MINE:
                            top.setText("MINE");
                            break;
                        default: top.setText("ALL"); break;
                    }
                    top.setTextAppearance(m_context, R.style.yellowText);
                    // This comes after setTextAppearance, so the style's colour is overridden with
                    // white.
                    top.setTextColor(0xffffffff);
                    top.setGravity(Gravity.CENTER);
                    top.setLayoutParams(topParams);
                    top.setBackgroundResource(R.drawable.talent_plate);
                    // Labels of three characters or fewer use the full size; longer ones use 80%,
                    // so 14 becomes 11.
                    top.setTextSize(top.length() <= 3 ? labelSize : 8 * labelSize / 10);
                    frame.addView(top);
                    final TextView bottom = new TextView(m_context);
                    FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                    );
                    bottomParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                    bottom.setPadding((int)(5*screenDensity), 0, (int)(5*screenDensity), 0);
                    // Shows spent points over the maximum, for example 2/5.
                    bottom.setText(points + "/" + talent.getMaxLevel());
                    bottom.setTextAppearance(m_context, R.style.yellowText);
                    bottom.setTextColor(0xffffffff);
                    bottom.setGravity(Gravity.CENTER);
                    bottom.setLayoutParams(bottomParams);
                    bottom.setBackgroundResource(R.drawable.talent_plate);
                    bottom.setTextSize(labelSize);
                    frame.addView(bottom);
                    target.addView(frame);
                }
            }
        }
    }

    /**
     * Fills both counters from m_player, so init must have set the player first.
     */
    public void initCash() {
        m_cashText.setText(net.garvavex.zombieDefense.businessLogic.Utils.formatCash(m_player.getCash()));
        m_crystalsText.setText(net.garvavex.zombieDefense.businessLogic.Utils.formatNumber(m_player.getCrystals()));
    }
}
