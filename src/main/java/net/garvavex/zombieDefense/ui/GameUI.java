/*
 * Declares what the content and business logic ask of the screen: set the cash, time, kill,
 * crystal and spell counters; register, load and release sprite templates and animations by string
 * id and create SpriteBase objects from them; and react to loot, shots, damage, deaths, spell
 * casts and the end of the game. It also covers logging, setting the background and shelves, and
 * showing hints. Implementations decide how any of this is drawn.
 */
package net.garvavex.zombieDefense.ui;

import net.garvavex.monoHelper.PointF;
import net.garvavex.zombieDefense.businessLogic.ObjectBase;

/**
 * What the content and business logic ask of the screen
 */
public interface GameUI {
	float getShelfLength();

	void setCash(int cash);

	void setTime(int passed, int total);

	void setKills(int kills);

	void setCrystals(int crystals);

	void setSpell(String id, int charges, int max, int cd);

	SpriteBase createSprite(String id, PointF position);

	void registerSpriteTemplate(String id, float scale, float collisionX, float collisionY, String group, int detail);

	void registerSpriteAnimation(String id, int animationId, String resource, int frames, float speed, float px, float py);

	void loadSpriteData(String id);

	void releaseSpriteData(String id);

	void onLoot(int type);

	void onShot(int iteration, ObjectBase zombie, int strength, boolean head, boolean crit, String id);

	void onDamage(ObjectBase from, PointF position, ObjectBase zombie, int strength, boolean head, boolean crit, String id);

	void onDead(ObjectBase victim);

	void onGameOver(boolean win);

	void onSpellCast(String id);

	void logMessage(String message);

	void setBackground(String bg, String shelf, int outerWidth, int width, int height, PointF[] shelves);

	void showHint(String id, int color, PointF position);
}
