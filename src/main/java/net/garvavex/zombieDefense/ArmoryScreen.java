/*
 * Builds the weapon shop inside the given parent view, after which init() stores the player and
 * the weapon list and clears the lists, and invalidate() refreshes the counters. When the first
 * list is empty, invalidate() also fills three category lists with one text item per enabled
 * weapon and opens on the active weapon. Every click goes through onClick(), which uses the view
 * id to decide what to do: select and preview a weapon, buy or equip it through MainActivity, go
 * back, or switch tabs. The screen registers for low-memory callbacks under its toString() key and
 * removes its content only while it is hidden and still.
 */
package net.garvavex.zombieDefense;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldaren.cowboyjed.R;

import java.io.IOException;
import java.util.Collection;

import net.garvavex.zombieDefense.businessLogic.Player;
import net.garvavex.zombieDefense.businessLogic.Utils;
import net.garvavex.zombieDefense.content.WeaponTemplate;

/**
 * Weapon shop. Enabled weapons are listed under three tabs by category 1, 2 and 3; the selected
 * one is previewed and bought or equipped through MainActivity.onBuyWeapon.
 */
public class ArmoryScreen implements View.OnClickListener, LowMemoryManager.LowMemoryReceiver {
    /** Shared view id of every weapon in the lists; the weapon travels in the view's tag. */
    private static final int ITEM_ID = 0x12700000;
    /** The preview asset is the weapon's iconId + ".png": one row of this many frames. */
    private static final int PREVIEW_FRAMES = 4;
    /**
     * Indexed like m_tabs and m_lists, where 0 is the standard tab, 1 the epic tab and 2 the
     * mythical tab; changeTab() gives the chosen tab its TAB_PRESS image and every other tab its
     * TAB_NORMAL image.
     */
    private static final int[] TAB_NORMAL = { R.drawable.standard_button_normal,
            R.drawable.epic_button_normal, R.drawable.mythical_button_normal };
    private static final int[] TAB_PRESS = { R.drawable.standard_button_press,
            R.drawable.epic_button_press, R.drawable.mythical_button_press };

    private final Context m_context;
    private final ViewGroup m_layout;
    private final ViewGroup[] m_lists;
    private final ImageView[] m_tabs;
    private final View m_previewFrame;
    private final ImageView m_preview;
    private final ImageButton m_buyButton;
    private final ImageButton m_backButton;
    private final TextView m_weaponName;
    private final TextView m_cashText;
    private final TextView m_killsText;
    private final TextView m_crystalsText;
    /**
     * This field owns the running preview. It is cleaned before a new preview replaces it and in
     * clean(), and it is null when there is no preview or the asset failed to load.
     */
    private AssetAnimationDrawable m_animation;
    private WeaponTemplate m_selected;

    /**
     * These stay null until init() runs; invalidate(), initCash() and the buy click all read
     * m_player, so init() has to come first.
     */
    private Player m_player;
    private Collection<WeaponTemplate> m_weapons;

    public ArmoryScreen(Context context, ViewGroup parent) {
        parent.setDrawingCacheEnabled(false);
        m_context = context;
        // Because a root is passed, inflate() attaches the layout to the parent and returns the
        // parent itself, so m_layout is the caller's view group, and onLowMemory() checks and
        // empties that group.
        m_layout = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.armory, parent);
        m_lists = new ViewGroup[] { (ViewGroup)m_layout.findViewById(R.id.standard_weapons),
                (ViewGroup)m_layout.findViewById(R.id.epic_weapons),
                (ViewGroup)m_layout.findViewById(R.id.mythical_weapons) };
        m_tabs = new ImageView[] { (ImageView)m_layout.findViewById(R.id.standard_button),
                (ImageView)m_layout.findViewById(R.id.epic_button),
                (ImageView)m_layout.findViewById(R.id.mythical_button) };
        // The tab's tag is its index, the weapon category minus one.
        for (int i = 0; i < m_tabs.length; i++) {
            m_tabs[i].setTag(i);
            m_tabs[i].setOnClickListener(this);
        }
        m_previewFrame = m_layout.findViewById(R.id.preview_frame);
        m_preview = (ImageView)m_layout.findViewById(R.id.weapon_preview);
        m_buyButton = (ImageButton)m_layout.findViewById(R.id.preview_image);
        m_buyButton.setOnClickListener(this);
        m_backButton = (ImageButton)m_layout.findViewById(R.id.back_button);
        m_backButton.setOnClickListener(this);
        m_weaponName = (TextView)m_layout.findViewById(R.id.weapon_name);
        m_cashText = (TextView)m_layout.findViewById(R.id.cash);
        m_killsText = (TextView)m_layout.findViewById(R.id.kills);
        m_crystalsText = (TextView)m_layout.findViewById(R.id.crystals);
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)m_context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        m_layout.setBackgroundDrawable(((MainActivity)m_context).getCustomResources().getDrawable(
                R.drawable.armory_back, dm.widthPixels, dm.heightPixels, true));
        // Without its own toString(), the key is the class name plus the identity hash, so each
        // instance gets a separate entry; finalize() removes the entry under the same key.
        LowMemoryManager.registerReceiver(toString(), this);
    }

    protected void finalize() throws Throwable {
        LowMemoryManager.unregisterReceiver(toString());
        super.finalize();
    }

    public void onLowMemory() {
        // Only a hidden screen with no running animation is released. With no children left,
        // MainActivity drops this object and builds a new one next time.
        if (m_layout.getVisibility() != View.VISIBLE &&
                (m_layout.getAnimation() == null || m_layout.getAnimation().hasEnded())) {
            Log.d("ZombieDefense", "Cleaning armory screen");
            // clean() runs first so the lists and the preview drawable are released while the
            // views still exist; the background and children are dropped only after that.
            clean();
            m_layout.setBackgroundDrawable(null);
            m_layout.removeAllViews();
        }
    }

    /**
     * Empties the lists and the preview; the next invalidate() rebuilds them.
     */
    public void clean() {
        for (ViewGroup list : m_lists) {
            list.removeAllViews();
        }
        if (m_animation != null) {
            // The drawable is detached from the ImageView before it is cleaned, so the view is
            // never left holding a cleaned animation.
            m_preview.setImageDrawable(null);
            m_animation.clean();
            m_animation = null;
        }
        m_previewFrame.setVisibility(View.INVISIBLE);
        m_weaponName.setText("");
        m_selected = null;
    }

    public void onClick(View view) {
        // The click sound plays for every click, including a purchase that is refused.
        GameSound.playSound(m_context, "click2");
        switch (view.getId()) {
            case ITEM_ID:
                selectWeapon((WeaponTemplate)view.getTag());
                break;
            case R.id.preview_image:
                // This is read before the purchase because a successful buy adds the weapon; that
                // way the "buying" sound plays only for a new purchase and not when an owned
                // weapon is equipped.
                final boolean owned = m_player.getWeapons().contains(m_selected.getId());
                if (((MainActivity)m_context).onBuyWeapon(m_selected)) {
                    if (!owned) {
                        GameSound.playSound(m_context, "buying");
                    }
                    // After a success, the counters reflect the spent cash or crystals. Selecting
                    // the weapon again redraws its text and button, so a weapon that is now active
                    // shows EQUIPPED and its button is hidden.
                    initCash();
                    selectWeapon(m_selected);
                } else {
                    // Refused: the button greys out and the description turns red until the next
                    // selection.
                    m_buyButton.setEnabled(false);
                    m_weaponName.setTextColor(0xffff5050);
                }
                break;
            case R.id.back_button:
                ((MainActivity)m_context).onBack();
                break;
            case R.id.standard_button: case R.id.epic_button: case R.id.mythical_button:
                changeTab((Integer)view.getTag());
                break;
        }
    }

    private void changeTab(int index) {
        for (int i = 0; i < m_tabs.length; i++) {
            m_tabs[i].setImageResource(i == index ? TAB_PRESS[i] : TAB_NORMAL[i]);
            // Unselected lists are GONE, not INVISIBLE, so they take up no space in the layout.
            m_lists[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
    }

    private void selectWeapon(WeaponTemplate weapon) {
        m_selected = weapon;
        if (m_animation != null) {
            m_animation.clean();
        }
        try {
            // A new preview is built for each selection, even when the same weapon is selected
            // again after a purchase.
            m_animation = new AssetAnimationDrawable(m_context, weapon.getIconId() + ".png",
                    PREVIEW_FRAMES, PREVIEW_FRAMES, 8);
            m_preview.setImageDrawable(m_animation);
            m_animation.start();
        } catch (IOException e) {
            Log.w("ZombieDefense", "No preview for weapon " + weapon.getId());
            // A missing asset leaves the preview empty, but the description and the button below
            // are still set up.
            m_animation = null;
            m_preview.setImageDrawable(null);
        }
        // A negative price costs crystals, a positive one cash, as in MainActivity.onBuyWeapon.
        final int price = weapon.getPrice();
        final boolean active = weapon.getId().equals(m_player.getActiveWeapon());
        m_weaponName.setText(weapon.getName() +
                "\nDamage: " + weapon.getMinDamage() + "-" + weapon.getMaxDamage() +
                "\nPrice: " + (price < 0 ? Utils.formatNumber(-price) + " crystals" : Utils.formatCash(price)) +
                "\nKills needed: " + Utils.formatNumber(weapon.getKills()) +
                (active ? "\nEQUIPPED" : ""));
        m_weaponName.setTextColor(0xffffffff);
        // An owned weapon gets the equip image and any other weapon gets the buy image;
        // setEnabled(true) undoes the greying left by a refused purchase.
        m_buyButton.setImageResource(m_player.getWeapons().contains(weapon.getId()) ?
                R.drawable.armory_equip_button : R.drawable.armory_buy_button);
        m_buyButton.setEnabled(true);
        // The active weapon has nothing left to buy or equip, so its button is hidden; INVISIBLE
        // keeps its space so the layout does not shift.
        m_buyButton.setVisibility(active ? View.INVISIBLE : View.VISIBLE);
        m_previewFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Must be called before invalidate(). The lists are cleared so the next invalidate() builds
     * them from the new weapons.
     */
    public void init(Player player, Collection<WeaponTemplate> weapons) {
        m_player = player;
        m_weapons = weapons;
        clean();
    }

    /**
     * inGame tells whether the armory was opened over a running game; Back then shows as Play,
     * since closing the armory restarts the level.
     */
    public void invalidate(boolean inGame) {
        initCash();
        m_backButton.setImageResource(inGame ? R.drawable.armory_play_button : R.drawable.back_button);
        // An empty standard list is taken to mean the lists need building: init(), clean() and
        // onLowMemory() empty it, and any other call only refreshes the counters and the Back
        // image.
        if (m_lists[0].getChildCount() <= 0 && m_weapons != null) {
            WeaponTemplate active = null;
            for (WeaponTemplate weapon : m_weapons) {
                final int category = weapon.getCategory();
                // Weapons that are disabled, or whose category is outside 1..3, get no item.
                if (weapon.isEnabled() && category >= 1 && category <= 3) {
                    final TextView item = new TextView(m_context);
                    item.setTextAppearance(m_context, R.style.yellowText);
                    item.setText(weapon.getName());
                    item.setGravity(Gravity.CENTER);
                    item.setBackgroundResource(R.drawable.armory_small_button);
                    item.setId(ITEM_ID);
                    item.setTag(weapon);
                    item.setOnClickListener(this);
                    // The list index is the category minus one, so a category 2 weapon goes into
                    // the epic list.
                    m_lists[category - 1].addView(item, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    if (weapon.getId().equals(m_player.getActiveWeapon())) {
                        active = weapon;
                    }
                }
            }
            // The screen opens on the active weapon, in its own tab.
            if (active != null) {
                // When no listed weapon is the active one, the tabs and the selection stay as they
                // were.
                changeTab(active.getCategory() - 1);
                selectWeapon(active);
            }
        }
    }

    /**
     * This reads m_player, so it fails if init() has not run.
     */
    public void initCash() {
        m_cashText.setText(Utils.formatCash(m_player.getCash()));
        m_killsText.setText("Kills: " + Utils.formatNumber(m_player.getKills()));
        m_crystalsText.setText("Crystals: " + Utils.formatNumber(m_player.getCrystals()));
    }
}
