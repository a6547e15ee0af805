/*
 * Holds the fixed stats of one weapon type, read from its constructor arguments and never changed.
 * createWeapon builds a new Weapon on each call from a subset of them: id, category, sprites,
 * speeds, damage, shots, charging, distance, crit chance, spell and splash height. The shell,
 * splash X, bullet, sound, icon, price, kills, name, push-back and enabled values never reach the
 * Weapon and are exposed only through getters. Speed, minimum speed, crit chance and spell id have
 * no getter and are used only by createWeapon.
 */
package net.garvavex.zombieDefense.content;

import net.garvavex.zombieDefense.ui.GameUI;

final public class WeaponTemplate {

	final private String m_id;
	final private String m_playerId;
	final private String m_spriteId;
	final private String m_iconId;
	final private int m_price;
	final private int m_category;
	final private int m_kills;
	final private String m_name;
	final private int m_shots;
	final private String m_shell;
	final private float m_shellX;
	final private float m_shellY;
	final private String m_splash;
	final private float m_splashX;
	final private float m_splashY;
	final private String m_bullet;
	final private float m_speed;
	final private float m_minSpeed;
	final private int m_minDamage;
	final private int m_maxDamage;
	final private String m_sound;
	final private boolean m_charging;
	final private boolean m_enabled;
	final private float m_maxDistance;
	final private float m_pushBack;
	final private float m_critChance;
	final private String m_spellId;

	public String getId() {
		return m_id;
	}

	public String getPlayerId() {
		return m_playerId;
	}

	public String getSpriteId() {
		return m_spriteId;
	}

	public String getIconId() {
		return m_iconId;
	}

	public int getPrice() {
		return m_price;
	}

	public int getCategory() {
		return m_category;
	}

	public int getKills() {
		return m_kills;
	}

	public int getMinDamage() {
		return m_minDamage;
	}

	public int getMaxDamage() {
		return m_maxDamage;
	}

	public String getName() {
		return m_name;
	}

	public int getShots() {
		return m_shots;
	}

	public String getSound() {
		return m_sound;
	}

	public float getShellX() {
		return m_shellX;
	}

	public float getShellY() {
		return m_shellY;
	}

	public String getShell() {
		return m_shell;
	}

	public float getSplashX() {
		return m_splashX;
	}

	public float getSplashY() {
		return m_splashY;
	}

	public String getSplash() {
		return m_splash;
	}

	public String getBullet() {
		return m_bullet;
	}

	public boolean isCharging() {
		return m_charging;
	}

	public float getMaxDistance() {
		return m_maxDistance;
	}

	public float getPushBack() {
		return m_pushBack;
	}

	public boolean isEnabled() {
		return m_enabled;
	}

	/**
	 * The arguments are positional and in a different order from the fields, so each caller must
	 * match this exact order.
	 */
	public WeaponTemplate(String id, String iconId, String spriteId, String name, float speed, int minDamage, int maxDamage, int shots, int price, int kills, int category, String sound, String shell, float shellX,
			float shellY, String splash, float splashX, float splashY, String bullet, boolean charging, float maxDistance, float pushBack, float critChance, String spellId, String playerId, float minSpeed, boolean enabled) {
		m_id = id;
		m_minSpeed = minSpeed;
		m_enabled = enabled;
		m_iconId = iconId;
		m_spriteId = spriteId;
		m_name = name;
		m_speed = speed;
		m_minDamage = minDamage;
		m_maxDamage = maxDamage;
		m_shots = shots;
		m_price = price;
		m_kills = kills;
		m_category = category;
		m_sound = sound;
		m_shell = shell;
		m_shellX = shellX;
		m_shellY = shellY;
		m_splash = splash;
		m_splashX = splashX;
		m_splashY = splashY;
		m_bullet = bullet;
		m_charging = charging;
		m_maxDistance = maxDistance;
		m_pushBack = pushBack;
		m_critChance = critChance;
		m_spellId = spellId;
		m_playerId = playerId;
	}

	public Weapon createWeapon(GameUI gameUI) {
		// Talents are not applied here; the new Weapon keeps these base stats until its
		// initTalents runs. minSpeed becomes the Weapon's attack delay floor after being
		// multiplied by 1000.
		return new Weapon(gameUI, m_id, m_category, m_spriteId, m_speed, m_minSpeed, m_minDamage, m_maxDamage, m_shots, m_charging, m_maxDistance, m_critChance, m_spellId, m_playerId, m_splashY);
	}
}
