package net.garvavex.zombieDefense.content;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.garvavex.monoHelper.XmlDocument;
import net.garvavex.monoHelper.XmlNode;
import net.garvavex.zombieDefense.businessLogic.Pair;
import net.garvavex.zombieDefense.ui.GameUI;

public class ContentManager {

	private final static String LEVEL_NODE = "level";
	private final static String STAGE_NODE = "stage";
	private final static String WEAPON_NODE = "weapon";
	private final static String LOOT_NODE = "loot";
	private final static String SPRITE_NODE = "sprite";
	private final static String ANIMATION_NODE = "animation";
	private final static String ATTACKER_NODE = "attacker";
	private final static String SHELF_NODE = "shelf";
	private final static String EFFECT_NODE = "effect";
	private final static String TALENT_NODE = "talent";
	private final GameUI m_gameUi;

	private final Map<String, WeaponTemplate> m_weaponTemplates;
	private final Map<String, LootTemplate> m_lootTemplates;
	private final Map<String, AttackerTemplate> m_attackerTemplates;
	private final Map<String, EffectTemplate> m_effectTemplates;
	private final Map<String, TalentTemplate> m_talentTemplates;
	private final List<StageTemplate> m_stageTemplates;

	/**
	 * Maps animation names in the XML to the integer type codes passed to registerSpriteAnimation.
	 */
	private static final Map<String, Integer> s_animationTypes = new HashMap<String, Integer>();

	static {
		s_animationTypes.put("idle", 6);
		s_animationTypes.put("dead", 8);
		s_animationTypes.put("kill", 4);
		s_animationTypes.put("walk", 5);
		s_animationTypes.put("attack", 9);
		s_animationTypes.put("take", 3);
		s_animationTypes.put("damage", 7);
		s_animationTypes.put("spawn", 1);
		s_animationTypes.put("despawn", 2);
	}

	public ContentManager(GameUI gameUI) {
		m_weaponTemplates = new HashMap<String, WeaponTemplate>();
		m_lootTemplates = new HashMap<String, LootTemplate>();
		m_attackerTemplates = new HashMap<String, AttackerTemplate>();
		m_effectTemplates = new HashMap<String, EffectTemplate>();
		m_talentTemplates = new HashMap<String, TalentTemplate>();
		m_stageTemplates = new ArrayList<StageTemplate>();
		m_gameUi = gameUI;
	}

	/**
	 * Returns the live internal list, so changes made by the caller affect this manager.
	 */
	public List<StageTemplate> getStages() {
		return m_stageTemplates;
	}

	public Collection<WeaponTemplate> getWeapons() {
		return m_weaponTemplates.values();
	}

	public Map<String, TalentTemplate> getTalents() {
		return m_talentTemplates;
	}

	public TalentTemplate getTalent(String id) {
		if (!m_talentTemplates.containsKey(id)) {
			m_gameUi.logMessage("Asked to retrieve invalid talent " + id);
			return null;
		}

		return m_talentTemplates.get(id);
	}

	public LootTemplate getLoot(String id) {
		if (!m_lootTemplates.containsKey(id)) {
			m_gameUi.logMessage("Asked to retrieve invalid loot " + id);
			return null;
		}

		return m_lootTemplates.get(id);
	}

	public WeaponTemplate getWeapon(String id) {
		if (!m_weaponTemplates.containsKey(id)) {
			m_gameUi.logMessage("Asked to retrieve invalid weapon " + id);
			return null;
		}

		return m_weaponTemplates.get(id);
	}

	public EffectTemplate getEffect(String id) {
		if (!m_effectTemplates.containsKey(id)) {
			m_gameUi.logMessage("Asked to retrieve invalid effect " + id);
			return null;
		}

		return m_effectTemplates.get(id);
	}

	/**
	 * Linear search by id; with duplicate ids the first stage added wins.
	 */
	public StageTemplate getStage(String id) {
		for (StageTemplate stage : m_stageTemplates) {
			if (stage.getId().equals(id)) {
				return stage;
			}
		}

		m_gameUi.logMessage("Asked to retrieve invalid stage " + id);
		return null;
	}

	/**
	 * Parses one content document. Only top-level elements named "root" are read, and unknown
	 * child elements are skipped. Entries are added to the existing registries, so calling this
	 * again adds to them, and a repeated id replaces the earlier map entry. Stages are appended to
	 * a list, so a repeated stage id ends up in the list twice.
	 */
	public boolean parseXml(String stageContent) {
		try {

			XmlDocument document = new XmlDocument();
			document.loadXml(stageContent);

			for (XmlNode root : document.childNodes()) {
				if (!root.name().equals("root"))
					continue;

				for (XmlNode tempnode : root.childNodes()) {
					if (tempnode.name().equals(SPRITE_NODE))
						loadSprite(tempnode);
					else if (tempnode.name().equals(WEAPON_NODE))
						loadWeapon(tempnode);
					else if (tempnode.name().equals(ATTACKER_NODE))
						loadAttacker(tempnode, true);
					else if (tempnode.name().equals(LOOT_NODE))
						loadLoot(tempnode, true);
					else if (tempnode.name().equals(STAGE_NODE))
						loadStage(tempnode);
					else if (tempnode.name().equals(EFFECT_NODE))
						loadEffect(tempnode);
					else if (tempnode.name().equals(TALENT_NODE))
						loadTalent(tempnode);
				}
			}
			// Reports success only if at least one stage exists, counting stages from earlier
			// calls. Content without stages returns false even when it parsed cleanly.
			return m_stageTemplates.size() > 0;

		} catch (Exception ex) {
			m_gameUi.logMessage("Exception loading xml content: " + ex);
			return false;
		}
	}

	private void loadSprite(XmlNode spriteNode) {
		String id = getAttribute(spriteNode, "id", null);
		if (id == null) {
			m_gameUi.logMessage("Attribute 'id' not found for sprite!");
			return;
		}

		// Unlike the helpers, scale is parsed from a string default, so a missing attribute yields
		// 1.0.
		float scale = Float.parseFloat(getAttribute(spriteNode, "scale", "1.0"));
		m_gameUi.logMessage("Registering sprite " + id);
		float minDistance = getFloatAttribute(spriteNode, "collisionx", 0.5f);
		float maxDistance = getFloatAttribute(spriteNode, "collisiony", 0.5f);
		// The value of "load" is parsed and discarded; only a malformed number matters here, since
		// its NumberFormatException aborts the whole parse.
		getIntAttribute(spriteNode, "load", 1);
		String group = getAttribute(spriteNode, "group", id);
		int detail = getIntAttribute(spriteNode, "detail", 0);
		
		m_gameUi.registerSpriteTemplate(id, scale, minDistance, maxDistance, group, detail);

		for (XmlNode tempnode : spriteNode.childNodes()) {
			if (tempnode.name().equals(ANIMATION_NODE)) {
				String type = getAttribute(tempnode, "type", null);
				if (type == null) {
					m_gameUi.logMessage("No animation type for sprite " + id);
					continue;
				}

				// An unknown or missing animation type skips only that animation, not the sprite.
				if (!s_animationTypes.containsKey(type)) {
					m_gameUi.logMessage("Unknown animation type " + type + " for sprite " + id);
					continue;
				}

				int animationType = s_animationTypes.get(type);

				String resourceId = getAttribute(tempnode, "resourceId", null);

				if (resourceId == null) {
					m_gameUi.logMessage("No resource type for sprite " + id + ", animation " + type);
					continue;
				}

				int length = (int) getIntAttribute(tempnode, "frames", 1);
				float speed = (float) getFloatAttribute(tempnode, "speed", 0.0f);
				float pivotX = (float) getFloatAttribute(tempnode, "pivotx", 0.0f);
				float pivotY = (float) getFloatAttribute(tempnode, "pivoty", 0.0f);

				m_gameUi.logMessage("Registering animation " + animationType + ", resourceId " + resourceId);
				m_gameUi.registerSpriteAnimation(id, animationType, resourceId, length, speed, pivotX, pivotY);
			}
		}
	}

	private void loadWeapon(XmlNode weaponNode) {

		// read the weapon details
		String weaponName = getAttribute(weaponNode, "id", null);
		if (weaponName == null) {
			m_gameUi.logMessage("Attribute 'id' not found for weapon!");
			return;
		}

		String textureName = getAttribute(weaponNode, "spriteId", null);
		if (textureName == null) {
			m_gameUi.logMessage("Attribute 'spriteId' not found for weapon " + weaponName);
			return;
		}

		String iconName = getAttribute(weaponNode, "iconId", null);
		if (iconName == null) {
			m_gameUi.logMessage("Attribute 'iconId' not found for weapon " + weaponName);
			return;
		}

		String displayName = getAttribute(weaponNode, "name", weaponName);
		float delay = (float) getFloatAttribute(weaponNode, "speed", 1000.0f);
		// The minimum delay that attack-speed talents can bring the weapon down to, the delay itself by default.
		float effectiveDelay = (float) getFloatAttribute(weaponNode, "minSpeed", delay);

		int minDamage = (int) getIntAttribute(weaponNode, "minDamage", 0);
		int maxDamage = (int) getIntAttribute(weaponNode, "maxDamage", 1);
		int shotCount = (int) getIntAttribute(weaponNode, "shots", 1);
		int basePrice = (int) getIntAttribute(weaponNode, "price", 0);
		int baseKills = (int) getIntAttribute(weaponNode, "kills", 0);
		int category = (int) getIntAttribute(weaponNode, "category", 0);
		// Only the exact value 1 enables the weapon; any other integer, such as 2, disables it.
		boolean enabled = getIntAttribute(weaponNode, "enabled", 1) == 1;
		String shellName = getAttribute(weaponNode, "shell", null);
		float shellx = (float) getFloatAttribute(weaponNode, "shellx", 0.0f);
		float shelly = (float) getFloatAttribute(weaponNode, "shelly", 0.0f);
		String splashEffect = getAttribute(weaponNode, "splash", null);
		float splashx = (float) getFloatAttribute(weaponNode, "splashx", 0.0f);
		float splashy = (float) getFloatAttribute(weaponNode, "splashy", 0.0f);
		String colliderProjectile = getAttribute(weaponNode, "bullet", null);

		String soundEffect = getAttribute(weaponNode, "sound", null);
		// Any positive value turns on charging.
		int charging = getIntAttribute(weaponNode, "charging", 0);
		float critChance = (float) getFloatAttribute(weaponNode, "crit", 0.2f);
		float maxDistance = (float) getFloatAttribute(weaponNode, "distance", 10.0f);
		float impactForce = (float) getFloatAttribute(weaponNode, "push", 0.5f);
		String dartSpell = getAttribute(weaponNode, "spellId", null);
		String playerSprite = getAttribute(weaponNode, "playerId", null);

		m_gameUi.logMessage("Registering weapon " + weaponName);

		m_weaponTemplates.put(weaponName, new WeaponTemplate(weaponName, iconName, textureName, displayName, delay,
				minDamage, maxDamage, shotCount,
				basePrice, baseKills, category, soundEffect, shellName, shellx, shelly, splashEffect, splashx, splashy, colliderProjectile,
				charging > 0, maxDistance, impactForce, critChance,
				dartSpell, playerSprite, effectiveDelay, enabled));
	}

	private void loadEffect(XmlNode effectNode) {

		// read the effect details
		String effectName = getAttribute(effectNode, "id", null);
		if (effectName == null) {
			m_gameUi.logMessage("Attribute 'id' not found for effect!");
			return;
		}

		String textureName = getAttribute(effectNode, "spriteId", null);
		if (textureName == null) {
			m_gameUi.logMessage("Attribute 'spriteId' not found for effect " + effectName);
			return;
		}
		
		// 0 means no type given, so a type of 0 cannot be used for an effect.
		int type = getIntAttribute(effectNode, "type", 0);
		if (type == 0) {
			m_gameUi.logMessage("Attribute 'type' not found for effect " + effectName);
			return;
		}

		float effectiveSpeed = (float) getFloatAttribute(effectNode, "speed", 0.0f);
		float duration = (float) getFloatAttribute(effectNode, "duration", 0.0f);
		float fadeDuration = (float) getFloatAttribute(effectNode, "fade", 0.0f);
		int isAlive = getIntAttribute(effectNode, "alive", 0);

		m_gameUi.logMessage("Registering effect " + effectName);

		m_effectTemplates.put(effectName, new EffectTemplate(effectName, textureName, type, duration, effectiveSpeed, fadeDuration, isAlive == 1));
	}

	private void loadTalent(XmlNode talentNode) {
		String talentName = getAttribute(talentNode, "id", null);
		if (talentName == null) {
			m_gameUi.logMessage("Attribute 'id' not found for talent!");
			return;
		}

		String iconName = getAttribute(talentNode, "iconId", null);
		if (iconName == null) {
			m_gameUi.logMessage("Attribute 'iconId' not found for talent " + talentName);
			return;
		}
		
		String target = getAttribute(talentNode, "target", null);
		if (target == null) {
			m_gameUi.logMessage("Attribute 'target' not found for talent " + talentName);
			return;
		}
		
		// Type, tier and category treat 0 as missing, so none can be 0 for a talent.
		int type = (int) getIntAttribute(talentNode, "type", 0);
		if (type == 0) {
			m_gameUi.logMessage("Attribute 'type' not found for talent " + talentName);
			return;
		}
		
		int tier = (int) getIntAttribute(talentNode, "tier", 0);
		if (tier == 0) {
			m_gameUi.logMessage("Attribute 'tier' not found for talent " + talentName);
			return;
		}		

		int category = (int) getIntAttribute(talentNode, "category", 0);
		if (category == 0) {
			m_gameUi.logMessage("Attribute 'category' not found for talent " + talentName);
			return;
		}

		int value = getIntAttribute(talentNode, "value", 0);
		int start = getIntAttribute(talentNode, "start", 0);
		// Maximum points come from the "points" attribute, 20 when it is absent.
		int max = (int) getIntAttribute(talentNode, "points", 20);
		String requirement = getAttribute(talentNode, "req", null);
		String requirement2 = getAttribute(talentNode, "secondReq", null);
		float col = getFloatAttribute(talentNode, "column", 0.0f);
		float row = getFloatAttribute(talentNode, "row", 0.0f);

		// Price is a comma-separated list of integers, one entry per step; the default "0,1" gives
		// {0, 1}. Spaces or an empty entry make parseInt throw, which aborts the whole content
		// load.
		String priceText = getAttribute(talentNode, "price", "0,1");
		String[] priceComponents = priceText.split(",");
		int[] priceSteps = new int[priceComponents.length];
		for (int i = 0; i < priceSteps.length; ++i) {
			priceSteps[i] = Integer.parseInt(priceComponents[i]);
		}

		// The element's inner text becomes the description, with surrounding whitespace removed.
		String description = talentNode.innerText().trim();

		m_gameUi.logMessage("Registering talent " + talentName);

		m_talentTemplates.put(talentName, new TalentTemplate(talentName, iconName,
				type, tier, target, 
				start, 
				value, 
				category, 
				max, requirement, requirement2, col, row, priceSteps, description));
	}

	private void loadStage(XmlNode stageNode) {
		final StageTemplate stageTemplate;
		String id = getAttribute(stageNode, "id", null);
		if (id == null) {
			m_gameUi.logMessage("Attribute 'id' not found for stage!");
			return;
		}
		
		String levelIcon = getAttribute(stageNode, "levelIcon", null);
		String levelIconLock = getAttribute(stageNode, "levelIconLock", null);
		String stageIcon = getAttribute(stageNode, "stageIcon", null);
		String stageIconLock = getAttribute(stageNode, "stageIconLock", null);

		stageTemplate = new StageTemplate(id, stageIcon, stageIconLock, levelIcon, levelIconLock);

		for (XmlNode tempnode : stageNode.childNodes()) {
			if (tempnode.name().equals(LEVEL_NODE)) {
				// Passes the stage's current default level, which is null until a "template" level
				// has been read, so every fallback in loadLevel must handle null.
				LevelTemplate levelTemplate = loadLevel(tempnode, stageTemplate.getLevelTemplate());
				if (levelTemplate != null) {
					// A level with id "template" is not added as a playable level; it becomes the
					// stage's default that later levels inherit from, so it only affects level
					// elements that come after it.
					if(levelTemplate.getId().equals("template"))
						stageTemplate.setLevelTemplate(levelTemplate);
					else
						stageTemplate.addLevelTemplate(levelTemplate);
				}
			}
		}

		m_gameUi.logMessage("Registering stage " + id);
		m_stageTemplates.add(stageTemplate);
	}

	private LevelTemplate loadLevel(XmlNode levelNode, LevelTemplate stageTemplate) {

		// read the attackers and shelves
		String id = getAttribute(levelNode, "id", null);
		if (id == null) {
			m_gameUi.logMessage("Attribute 'id' not found for level!");
			return null;
		}
		String backgroundId = getAttribute(levelNode, "backgroundId", stageTemplate == null ? null : stageTemplate.getBackgroundId());
		if (backgroundId == null) {
			m_gameUi.logMessage("Attribute 'backgroundId' not found for level!");
			return null;
		}
		String shelfId = getAttribute(levelNode, "shelfId", stageTemplate == null ? null : stageTemplate.getShelfId());
		if (shelfId == null) {
			m_gameUi.logMessage("Attribute 'shelfId' not found for level!");
			return null;
		}
		// Shelves without their own health take this value, so a shelf can inherit health from the
		// stage template through the level.
		int shelfHealth = (int) getIntAttribute(levelNode, "health", stageTemplate == null ? 0 : stageTemplate.getHealth());
		int duration = (int) getIntAttribute(levelNode, "time", stageTemplate == null ? 0 : stageTemplate.getTime());

		float distance = getFloatAttribute(levelNode, "spawnRate", stageTemplate == null ? 0 : stageTemplate.getSpawnRate());
		int bonus = (int) getIntAttribute(levelNode, "bonus", stageTemplate == null ? 0 : stageTemplate.getBrainBonus());
		int penalty = (int) getIntAttribute(levelNode, "penalty", stageTemplate == null ? 0 : stageTemplate.getBrainPenalty());
		int crystalPenalty = (int) getIntAttribute(levelNode, "crystals", stageTemplate == null ? 0 : stageTemplate.getCrystals());
		int killBonus = (int) getIntAttribute(levelNode, "killBonus", stageTemplate == null ? 0 : stageTemplate.getKillBonus());

		LevelTemplate levelTemplate = new LevelTemplate(id, backgroundId, shelfId,
				duration, shelfHealth, distance, bonus, penalty, crystalPenalty, killBonus);

		for (XmlNode tempnode : levelNode.childNodes()) {
			if (tempnode.name().equals(SHELF_NODE)) {
				ShelfTemplate shelfTemplate = loadShelf(tempnode, shelfHealth);
				if (shelfTemplate != null) {
					levelTemplate.addShelf(shelfTemplate);
				}
			}
			else if (tempnode.name().equals(ATTACKER_NODE)) {
				AttackerTemplate attackerTemplate = loadAttacker(tempnode, false);
				if (attackerTemplate != null) {
					levelTemplate.addAttacker(attackerTemplate);
				}
			}
		}

		// Shelves are inherited as a whole list, and only when the level declares none; declaring
		// a single shelf drops all inherited ones.
		if (levelTemplate.getShelves().size() == 0 && stageTemplate != null) {
			for (ShelfTemplate shelfTemplate : stageTemplate.getShelves()) {
				levelTemplate.addShelf(shelfTemplate);
			}
		}

		if (levelTemplate.getShelves().size() == 0) {
			m_gameUi.logMessage("Warning, level " + id + " has no shelves!");
		}

		// Attackers follow the same all-or-nothing rule as shelves. Only the template from each
		// stored pair is re-added, so whatever addAttacker derives for the first element is
		// computed again.
		if (levelTemplate.getAttackers().size() == 0 && stageTemplate != null) {
			for (Pair<Float, AttackerTemplate> attackerTemplate : stageTemplate.getAttackers()) {
				levelTemplate.addAttacker(attackerTemplate.Second);
			}
		}

		if (levelTemplate.getAttackers().size() == 0) {
			m_gameUi.logMessage("Warning, level " + id + " has no attackers!");
		}

		return levelTemplate;
	}

	private ShelfTemplate loadShelf(XmlNode shelfNode, int defaultHealth) {

		// read the shelf details
		String spriteId = getAttribute(shelfNode, "spriteId", null);
		if (spriteId == null) {
			m_gameUi.logMessage("Attribute 'spriteId' not found for shelf!");
			return null;
		}
		// -1 marks "not given", so a shelf cannot have a literal health of -1 and uses the level's
		// health instead.
		int health = (int) getIntAttribute(shelfNode, "health", -1);
		float posx = (float) getFloatAttribute(shelfNode, "posx", 0);
		float posy = (float) getFloatAttribute(shelfNode, "posy", 0);
		if (health == -1) {
			health = defaultHealth;
		}

		return new ShelfTemplate(posx, posy, spriteId, health);
	}

	private AttackerTemplate loadAttacker(XmlNode attackerNode, boolean global) {

		// read the attacker details
		String id = getAttribute(attackerNode, "id", null);
		if (id == null) {
			m_gameUi.logMessage("Attribute 'id' not found for attacker!");
			return null;
		}

		AttackerTemplate stageAttackerTemplate = null;

		// A nested (non-global) attacker must refer to an attacker already registered at root
		// level. Order in the file therefore matters: a root attacker defined after the stage that
		// uses it is not found.
		if (!global) {
			if (!m_attackerTemplates.containsKey(id)) {
				m_gameUi.logMessage("No attacker template " + id + " found for non-global loot");
				return null;
			}

			stageAttackerTemplate = m_attackerTemplates.get(id);
		}

		// Every field below falls back to the global template's value when the nested element
		// omits it. For a global attacker the defaults are fixed (0, or 1.0 for heights), and
		// spriteId is required.
		String spriteId = getAttribute(attackerNode, "spriteId", stageAttackerTemplate == null ? null : stageAttackerTemplate.getSpriteId());
		if (spriteId == null) {
			m_gameUi.logMessage("Attribute 'spriteId' not found for attacker " + id);
			return null;
		}
		int minDamage = (int) getIntAttribute(attackerNode, "minDamage", stageAttackerTemplate == null ? 0 : stageAttackerTemplate.getMinDamage());
		int maxDamage = (int) getIntAttribute(attackerNode, "maxDamage", stageAttackerTemplate == null ? 0 : stageAttackerTemplate.getMaxDamage());
		int health = (int) getIntAttribute(attackerNode, "health", stageAttackerTemplate == null ? 0 : stageAttackerTemplate.getHealth());
		// Boolean flags are read as integers and treated as true when greater than 0, so the
		// inherited boolean is turned back into 1 or 0 to serve as the default.
		int isBoss = (int) getIntAttribute(attackerNode, "boss", stageAttackerTemplate == null ? 0 : stageAttackerTemplate.isBoss() ? 1 : 0);
		int isMech = (int) getIntAttribute(attackerNode, "mech", stageAttackerTemplate == null ? 0 : stageAttackerTemplate.isMech() ? 1 : 0);
		int isSkimmer = (int) getIntAttribute(attackerNode, "horizontal", stageAttackerTemplate == null ? 0 : stageAttackerTemplate.isHorizontal() ? 1 : 0);
		float speed = (float) getFloatAttribute(attackerNode, "speed", stageAttackerTemplate == null ? 0.0f : stageAttackerTemplate.getSpeed());
		float attackRate = (float) getFloatAttribute(attackerNode, "attackSpeed", stageAttackerTemplate == null ? 0.0f : stageAttackerTemplate.getAttackSpeed());
		float spawnChance = (float) getFloatAttribute(attackerNode, "chance", stageAttackerTemplate == null ? 0.0f : stageAttackerTemplate.getChance());
		float height = getFloatAttribute(attackerNode, "height", stageAttackerTemplate == null ? 1.0f : stageAttackerTemplate.getMaxHeight());
		float headHeight = getFloatAttribute(attackerNode, "head", stageAttackerTemplate == null ? 1.0f : stageAttackerTemplate.getHeadHeight());

		AttackerTemplate attackerTemplate = new AttackerTemplate(id, spriteId, speed, attackRate, minDamage, maxDamage, health, isBoss > 0, isMech > 0, isSkimmer > 0, height, headHeight, spawnChance);

		for (XmlNode tempnode : attackerNode.childNodes()) {
			if (tempnode.name().equals(LOOT_NODE)) {
				LootTemplate lootTemplate = loadLoot(tempnode, false);
				if (lootTemplate != null) {
					attackerTemplate.addLoot(lootTemplate);
				}
			}
		}

		// Loot is inherited from the global attacker only if the nested attacker lists none of its
		// own.
		if (attackerTemplate.getLoot().size() == 0 && stageAttackerTemplate != null) {
			for (Pair<Float, LootTemplate> loot : stageAttackerTemplate.getLoot()) {
				attackerTemplate.addLoot(loot.Second);
			}
		}

		if (attackerTemplate.getLoot().size() == 0) {
			m_gameUi.logMessage("Warning, attacker " + id + " has no loot!");
		}

		if (global) {
			m_gameUi.logMessage("Registering attacker " + id);
		}
		else {
			m_gameUi.logMessage("Loaded derivative attacker " + id
					+ ", attack speed "
					+ attackRate
					+ ", minDamage "
					+ minDamage
					+ ", maxDamage "
					+ maxDamage);
		}

		// Only global attackers go into the registry. Nested variants are returned to the level
		// and never replace the base, so later stages still derive from the original.
		if (global)
			m_attackerTemplates.put(id, attackerTemplate);

		return attackerTemplate;
	}

	private LootTemplate loadLoot(XmlNode lootNode, boolean global) {
		// read the loot details
		String id = getAttribute(lootNode, "id", null);
		if (id == null) {
			m_gameUi.logMessage("Attribute 'id' not found for loot!");
			return null;
		}

		LootTemplate stageLootTemplate = null;

		// Nested loot, like nested attackers, needs a root loot entry with the same id that was
		// loaded earlier.
		if (!global) {
			if (!m_lootTemplates.containsKey(id)) {
				m_gameUi.logMessage("No loot template " + id + " found for non-global loot");
				return null;
			}

			stageLootTemplate = m_lootTemplates.get(id);
		}

		String spriteId = getAttribute(lootNode, "spriteId", stageLootTemplate == null ? null : stageLootTemplate.getSpriteId());
		if (spriteId == null) {
			m_gameUi.logMessage("Attribute 'spriteId' not found for loot " + id);
			return null;
		}

		int lifeTime = (int) getIntAttribute(lootNode, "lifeTime", stageLootTemplate == null ? 0 : stageLootTemplate.getLifeTime());
		int lootType = (int) getIntAttribute(lootNode, "lootType", stageLootTemplate == null ? 0 : stageLootTemplate.getLootType());
		int lootValue = (int) getIntAttribute(lootNode, "lootValue", stageLootTemplate == null ? 0 : stageLootTemplate.getLootValue());
		int minLevel = (int) getIntAttribute(lootNode, "level", stageLootTemplate == null ? 0 : stageLootTemplate.getMinLevel());
		float spawnChance = (float) getFloatAttribute(lootNode, "chance", stageLootTemplate == null ? 0.0f : stageLootTemplate.getChance());

		// With no template the hint defaults to an empty string rather than null.
		String hintId = (String) getAttribute(lootNode, "hint", stageLootTemplate == null ? "" : stageLootTemplate.getHintId());
		// Colour is parsed as hexadecimal without a prefix, so "FF0000" gives 16711680. A leading
		// "#" or "0x" throws and aborts the parse.
		int hintColor = (int) getColorAttribute(lootNode, "hintColor", stageLootTemplate == null ? 0 : stageLootTemplate.getHintColor());
		
		if (global) {
			m_gameUi.logMessage("Registering loot " + id);
		}
		else {
			m_gameUi.logMessage("Loaded derivative loot " + id);
		}

		LootTemplate lootTemplate = new LootTemplate(id, spriteId, lifeTime, lootType, lootValue, spawnChance, minLevel, hintId, hintColor);

		// Only global loot is registered; nested loot exists only inside its attacker.
		if (global)
			m_lootTemplates.put(id, lootTemplate);

		return lootTemplate;
	}

	/**
	 * Returns the default when the node has no attributes at all or lacks this one. A present but
	 * empty attribute returns "", not the default.
	 */
	private static String getAttribute(XmlNode node, String name, String defaultValue) {
		if (node.attributes() == null || node.attributes().getNamedItem(name) == null) {
			return defaultValue;
		}

		return node.attributes().getNamedItem(name).value();
	}

	/**
	 * A present attribute that is not a decimal integer throws NumberFormatException, which
	 * propagates up to parseXml.
	 */
	private static int getIntAttribute(XmlNode node, String name, int defaultValue) {
		if (node.attributes() == null || node.attributes().getNamedItem(name) == null) {
			return defaultValue;
		}

		return Integer.parseInt(node.attributes().getNamedItem(name).value());
	}

	private static int getColorAttribute(XmlNode node, String name, int defaultValue) {
		if (node.attributes() == null || node.attributes().getNamedItem(name) == null) {
			return defaultValue;
		}

		return Integer.parseInt(node.attributes().getNamedItem(name).value(), 16);
	}

	/**
	 * Float.parseFloat expects a period as the decimal separator whatever the locale, so "0,5"
	 * throws.
	 */
	private static float getFloatAttribute(XmlNode node, String name, float defaultValue) {
		if (node.attributes() == null || node.attributes().getNamedItem(name) == null) {
			return defaultValue;
		}

		return Float.parseFloat(node.attributes().getNamedItem(name).value());
	}
}
